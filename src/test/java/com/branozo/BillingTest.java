/*
 * Drives MFBillingClient with Unity's IUnityPurchase callbacks against a billing library whose
 * store PlayStore configures. Each callback is recorded in arrival order as a list whose first
 * element names it, and tests pump the main looper until one arrives, because results come back
 * asynchronously. The tests cover product listing, canceled and paid purchases, restores repeating
 * until finish, missing Play services, and a purchase made before the billing connection is ready.
 */
package com.branozo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.PlayStore;
import com.branozo.onesdk.IUnityPurchase;
import com.branozo.onesdk.MFBillingClient;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Billing through MFBillingClient as Unity calls it, against the Play Billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    /**
     * Recorded callbacks, oldest first; next takes them from the front.
     */
    private final List<List<Object>> calls = new ArrayList<>();
    private final IUnityPurchase unity = new IUnityPurchase() {
        @Override
        public void purchaseComplete(int code, String sku, String msg, String json, String signature) {
            calls.add(Arrays.asList("purchase", code, sku, msg, json, signature));
        }

        @Override
        public void restoreComplete(int code, String sku, String msg, String json, String signature) {
            calls.add(Arrays.asList("restore", code, sku, msg, json, signature));
        }

        @Override
        public void updateProducts(String productsJson) {
            calls.add(Arrays.asList("products", productsJson));
        }
    };

    @Before
    public void store() {
        // The store is static and shared across tests, so it is emptied before the two products
        // are listed.
        PlayStore.reset();
        PlayStore.sell("gem_100", "$0.99", 990000L, "USD");
        PlayStore.sell("gem_500", "$4.99", 4990000L, "USD");
    }

    private MFBillingClient started(boolean playServices) throws InterruptedException {
        if (playServices) {
            Hosts.install("com.google.android.gms", 1);
        }
        Activity main = Hosts.start();
        MFBillingClient client = MFBillingClient.getInstance(main);
        // The id list has an empty entry and a duplicate, which init is expected to skip.
        client.init("gem_100,,gem_500,gem_100", unity);
        // Waits for the first callback that init causes, then drops it so each test sees only its
        // own callbacks.
        Hosts.idleUntil(() -> !calls.isEmpty());
        calls.clear();
        return client;
    }

    private List<Object> next(String kind) throws InterruptedException {
        // If the wrong kind arrives first, the kind check fails; if nothing arrives before
        // idleUntil gives up, remove throws on the empty list.
        Hosts.idleUntil(() -> !calls.isEmpty());
        List<Object> call = calls.remove(0);
        assertEquals(kind, call.get(0));
        return call;
    }

    @Test
    public void initSendsEachProductOnce() throws Exception {
        Hosts.install("com.google.android.gms", 1);
        MFBillingClient.getInstance(Hosts.start()).init("gem_100,,gem_500,gem_100", unity);
        // Four ids give two products, because the blank and the repeated gem_100 are dropped;
        // order is not asserted, so each entry is matched by its id.
        JSONArray products = new JSONArray((String) next("products").get(1));
        assertEquals(2, products.length());
        for (int i = 0; i < 2; i++) {
            JSONObject product = products.getJSONObject(i);
            boolean small = product.getString("productId").equals("gem_100");
            assertEquals(small ? "$0.99" : "$4.99", product.getString("price"));
            assertEquals(small ? 990000L : 4990000L, product.getLong("price_amount_micros"));
            assertEquals("USD", product.getString("price_currency_code"));
        }
    }

    @Test
    public void unpaidPurchaseIsCanceled() throws Exception {
        started(true).purchase("gem_100", "uid-1");
        // Without PlayStore.pay the library reports user canceled with code 1, and the client
        // forwards its debug text with empty sku, json and signature.
        assertEquals(Arrays.asList("purchase", 1, "",
                "onPurchasesUpdated: User canceled the purchase.(1).", "", ""), next("purchase"));
    }

    @Test
    public void paidPurchaseIsRestoredUntilFinished() throws Exception {
        PlayStore.pay();
        MFBillingClient client = started(true);
        client.purchase("gem_100", "uid-1");
        List<Object> bought = next("purchase");
        assertEquals(Arrays.asList(0, "gem_100", ""), bought.subList(1, 4));
        assertEquals("uid-1", new JSONObject((String) bought.get(4)).getString("obfuscatedAccountId"));
        assertFalse(((String) bought.get(5)).isEmpty());

        // A purchase that has not been finished stays owned, so a query reports it again with the
        // same JSON and signature.
        client.queryPurchases(true);
        List<Object> restored = next("restore");
        assertEquals(Arrays.asList(0, "gem_100", ""), restored.subList(1, 4));
        assertEquals(bought.subList(4, 6), restored.subList(4, 6));

        // After finish, the query finds no purchase and reports -100 with empty fields.
        client.finish("gem_100");
        client.queryPurchases(true);
        assertEquals(Arrays.asList("restore", -100, "", "queryPurchases: purchase result empty or null.", "", ""),
                next("restore"));
    }

    @Test
    public void purchaseWithoutPlayServicesFails() throws Exception {
        started(false).purchase("gem_100", "uid-1");
        // With no gms package, the client reports -2 with the sku and shows a dialog.
        assertEquals(Arrays.asList("purchase", -2, "gem_100",
                "Google Play services is not available(1).", "", ""), next("purchase"));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void purchaseBeforeConnectionIsQueued() throws Exception {
        PlayStore.pay();
        Hosts.install("com.google.android.gms", 1);
        // Main is only created, not set up through resume, so billing is not ready when purchase
        // is called.
        Main main = Hosts.launch(new Intent(Intent.ACTION_MAIN)).create().get();
        MFBillingClient client = MFBillingClient.getInstance(main);
        client.init("gem_100", unity);
        assertFalse(((BillingClient) Hosts.field(client, "billingClient")).isReady());
        client.purchase("gem_100", "uid-1");
        // The purchase waits for the connection instead of failing, so nothing has been reported
        // yet.
        assertTrue(calls.isEmpty());
        Hosts.idleUntil(() -> calls.stream().anyMatch(c -> c.get(0).equals("purchase")));
        // The products callback from the late connection can arrive around the purchase, so it is
        // removed before the purchase is checked.
        calls.removeIf(c -> c.get(0).equals("products"));
        assertEquals(Arrays.asList(0, "gem_100", ""), next("purchase").subList(1, 4));
    }
}
