/*
 * Test hooks that reach the billing library's static, package-visible state: reset empties the
 * catalog and owned purchases and turns payment off, sell lists a product, and pay makes later
 * purchases go through instead of being canceled.
 */
package com.android.billingclient.api;

/** Test-only control of the Play Billing stand-in: what it sells, and whether purchases are paid. */
public final class PlayStore {
    private PlayStore() {
    }

    public static void reset() {
        BillingClient.catalog.clear();
        BillingClient.owned.clear();
        BillingClient.paid = false;
    }

    public static void sell(String productId, String price, long micros, String currency) {
        // Listing the same id again replaces the earlier product.
        BillingClient.catalog.put(productId, new ProductDetails(productId, price, micros, currency));
    }

    public static void pay() {
        BillingClient.paid = true;
    }
}
