// Stand-in for the Google Play in-app billing helper (billing service, not served here): it answers unpaid unless a test sets a purchase.
package com.android.vending.billing.util;

public class d_2 {
    private final String developerPayload;
    private final String token;

    public d_2(String developerPayload, String token) {
        this.developerPayload = developerPayload;
        this.token = token;
    }

    public String a() {
        return developerPayload;
    }

    public String c() {
        return token;
    }
}
