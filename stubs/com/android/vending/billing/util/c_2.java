// Stand-in for the Google Play in-app billing helper (billing service, not served here): it answers unpaid unless a test sets a purchase.
package com.android.vending.billing.util;

public class c_2 {
    private final int response;
    private final String message;

    public c_2(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public String a() {
        return message;
    }

    public int b() {
        return response;
    }

    public boolean c() {
        return !d();
    }

    public boolean d() {
        return response == 0;
    }
}
