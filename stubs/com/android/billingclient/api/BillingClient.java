// Stand-in for Play Billing's client (the Play Store's billing service is not on this device).
// It sells the products registered in `catalog` and answers unpaid: a billing flow ends in
// USER_CANCELED unless `paid` is set, which only test code does. Paid purchases stay owned until
// consumed. Every answer arrives on the main looper.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {
    public interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_NOT_OWNED = 8;
    }

    public interface ConnectionState {
        int DISCONNECTED = 0;
        int CONNECTING = 1;
        int CONNECTED = 2;
        int CLOSED = 3;
    }

    public interface SkuType {
        String INAPP = "inapp";
    }

    static final Map<String, ProductDetails> catalog = new LinkedHashMap<>();
    static final List<Purchase> owned = new ArrayList<>();
    static boolean paid = false;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final String packageName;
    private final PurchasesUpdatedListener listener;
    private volatile int state = ConnectionState.DISCONNECTED;

    private BillingClient(Builder builder) {
        packageName = builder.context.getPackageName();
        listener = builder.listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public void startConnection(BillingClientStateListener stateListener) {
        state = ConnectionState.CONNECTING;
        main.post(() -> {
            if (state == ConnectionState.CONNECTING) {
                state = ConnectionState.CONNECTED;
                // Setup always succeeds here and onBillingServiceDisconnected is never called,
                // unlike the real client, which can report setup errors and later loss of the
                // service.
                stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
            }
        });
    }

    public void endConnection() {
        state = ConnectionState.CLOSED;
    }

    public boolean isReady() {
        return state == ConnectionState.CONNECTED;
    }

    public int getConnectionState() {
        return state;
    }

    private BillingResult notReady() {
        return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Billing service is not connected.");
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        main.post(() -> {
            List<ProductDetails> found = new ArrayList<>();
            if (!isReady()) {
                responseListener.onProductDetailsResponse(notReady(), found);
                return;
            }
            for (QueryProductDetailsParams.Product product : params.productList) {
                // Products are matched by id alone and productType is ignored, while the real
                // client queries Play for the given product type.
                if (catalog.containsKey(product.productId)) {
                    found.add(catalog.get(product.productId));
                }
            }
            responseListener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), found);
        });
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!isReady()) {
            return notReady();
        }
        ProductDetails details = params.productDetailsParamsList.get(0).productDetails;
        // The activity is ignored and no purchase screen appears, unlike the real client, which
        // opens Play's purchase screen over it.
        main.post(() -> {
            if (!paid) {
                listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, "User canceled the purchase."), null);
                return;
            }
            Purchase purchase = Purchase.create(details.getProductId(), params.obfuscatedAccountId, packageName);
            owned.add(purchase);
            listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK, ""), Collections.singletonList(purchase));
        });
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public void queryPurchasesAsync(String skuType, PurchasesResponseListener responseListener) {
        main.post(() -> responseListener.onQueryPurchasesResponse(
                isReady() ? new BillingResult(BillingResponseCode.OK, "") : notReady(), new ArrayList<>(owned)));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        main.post(() -> {
            for (Purchase purchase : owned) {
                if (purchase.getPurchaseToken().equals(params.purchaseToken)) {
                    owned.remove(purchase);
                    responseListener.onConsumeResponse(new BillingResult(BillingResponseCode.OK, ""), params.purchaseToken);
                    return;
                }
            }
            responseListener.onConsumeResponse(new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned."), params.purchaseToken);
        });
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            // Records nothing, unlike the real builder, which turns on support for pending
            // purchases.
            return this;
        }

        public BillingClient build() {
            return new BillingClient(this);
        }
    }
}
