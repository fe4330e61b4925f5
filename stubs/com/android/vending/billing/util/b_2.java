// Stand-in for the Google Play in-app billing helper (billing service, not served here): it answers unpaid unless a test sets a purchase.
package com.android.vending.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class b_2 {
    private static d_2 nextPurchase;

    public interface f_2 {
        void a(com.android.vending.billing.util.c_2 result);
    }

    public interface e_2 {
        void a(com.android.vending.billing.util.c_2 result, d_2 purchase);
    }

    public interface c_2 {
        void a(d_2 purchase, com.android.vending.billing.util.c_2 result);
    }

    public b_2(Context context, String base64PublicKey) {
    }

    /**
     * Only a test calls this: the next purchase flow then ends with this purchase.
     */
    public static void setNextPurchase(d_2 purchase) {
        nextPurchase = purchase;
    }

    public void g(boolean debug) {
    }

    public void r(f_2 listener) {
        listener.a(new com.android.vending.billing.util.c_2(0, "Setup successful."));
    }

    public void n(Activity activity, String sku, int requestCode, e_2 listener, String extraData) {
        d_2 purchase = nextPurchase;
        nextPurchase = null;
        if (purchase == null) {
            listener.a(new com.android.vending.billing.util.c_2(1, "User canceled."), null);
        } else {
            listener.a(new com.android.vending.billing.util.c_2(0, "Success"), purchase);
        }
    }

    public boolean m(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void d(d_2 purchase, c_2 listener) {
        listener.a(purchase, new com.android.vending.billing.util.c_2(0, "Successful consume of sku."));
    }

    public void f() {
    }
}
