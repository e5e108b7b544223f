/*
 * Runs Google Play Billing for one-time in-app products: it connects, fetches product details,
 * launches purchases, queries owned purchases and consumes them, reporting each outcome to the
 * purchase listener and logging failures to Crashlytics. A purchase or restore requested while
 * disconnected, or before the product's details are known, is queued as a Transaction. A
 * background thread polls that queue once a second and resumes or times out each entry. Connection
 * and detail queries that fail are retried on the Handler with doubling delays. The expected order
 * is getInstance, create, init, and only then purchase, queryPurchases or finish, because those
 * calls use the client and listener that create and init set up.
 */
package com.branozo.onesdk;

import android.app.Activity;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClient.ConnectionState;
import com.android.billingclient.api.BillingClient.SkuType;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.common.collect.ImmutableList;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Singleton that is its own purchase-update and connection-state listener, so results from the
 * library arrive in this object.
 */
public class MFBillingClient extends BillingClient implements PurchasesUpdatedListener, BillingClientStateListener {
    private static final String TAG = "MFBillingClient";
    private static final int RC_PLAY_SERVICE = 9002;
    /**
     * Static, so product ids added here survive destroy and are reused by a new instance; each
     * value is the INAPP query entry for its id.
     */
    private static final Map<String, QueryProductDetailsParams.Product> productMap = new HashMap<>();
    private static final long RECONNECT_TIMER_START_MILLISECONDS = 500L;
    /**
     * Cap for both backoff delays: 500, 1000, 2000 … 256000, then 300000 ms for every later retry.
     */
    private static final long RECONNECT_TIMER_MAX_TIME_MILLISECONDS = 5 * 60 * 1000L; // 5 mins
    /**
     * Cached product details are refetched one hour after the last successful fetch.
     */
    private static final long SKU_EXPIRED_TIME_INTERVAL = 60 * 60 * 1000L; //60min
    /**
     * A queued transaction that cannot proceed within 10 s of its creation is failed.
     */
    private final long TRANS_WAIT_LIMIT_MILLISECONDS = 10000L; //10s

    /**
     * Purchases already reported to the listener and not yet consumed; finish consumes entries and
     * removes them.
     */
    private final List<Purchase> _purchaseList = new ArrayList<>();
    /**
     * Touched by caller threads and by the checker thread, so every access locks the list itself.
     */
    private final List<Transaction> _pendingTransactions = new ArrayList<>();
    /**
     * Details fetched so far, keyed by product id; a billing flow can only be launched for an id
     * present here.
     */
    private final Map<String, ProductDetails> productDetailsMap = new HashMap<>();
    private final Activity activity;
    /**
     * Created in create on the calling thread's looper; retries and billing-flow launches run
     * there.
     */
    private Handler handler;
    private com.android.billingclient.api.BillingClient billingClient;
    private IUnityPurchase purchaseListener;

    /**
     * Current delay for the next reconnect; doubled after each retry is scheduled.
     */
    private long reconnectMilliseconds = RECONNECT_TIMER_START_MILLISECONDS;
    private long reQueryDetailsMilliseconds = RECONNECT_TIMER_START_MILLISECONDS;
    /**
     * Zero until the first successful details fetch, then the absolute time after which the cached
     * details count as expired.
     */
    private long SKU_EXPIRED_TIME = 0;
    /**
     * True from a billing-flow launch until 500 ms after its result; while true, resume and the
     * expiry refresh do not query.
     */
    private boolean billingInProcess = false;
    /**
     * 0 means no query requested, 1 means queries wait for the next successful setup, 3 means a
     * query or reconnect has already been issued, so setup alone will not query again.
     */
    private int queriedWhenInit = 0;
    /**
     * Product id of the latest purchase call; a purchase update for this id goes to
     * purchaseComplete, anything else to restoreComplete.
     */
    private String purchasingSKU = "";
    /**
     * Last setup and query errors, embedded in the timeout messages sent to the listener.
     */
    private String billingClientSetupErrMsg = "";
    private String billingClientQueryErrMsg = "";

    private volatile static MFBillingClient INSTANCE;

    private MFBillingClient(Activity activity){
        this.activity = activity;
    }

    /**
     * Double-checked locking on a volatile field; the activity is used only for the first
     * creation, and later calls return the existing instance whatever activity they pass.
     */
    public static MFBillingClient getInstance(Activity activity) {
        if(INSTANCE == null){
            synchronized(MFBillingClient.class){
                if(INSTANCE == null) INSTANCE = new MFBillingClient(activity);
            }
        }
        return INSTANCE;
    }

    @Override
    public void create() {
        // The handler is created before connecting because setup failures post their retries to
        // it.
        handler = new Handler();
        billingClient = com.android.billingclient.api.BillingClient.newBuilder(activity)
                .setListener(this)
                .enablePendingPurchases()
                .build();

        //to start connection right now
        billingClient.startConnection(this);

        //begin pending thread
        startPendingThread();
    }

    private void startPendingThread(){
        // The loop has no exit: an interrupt is only printed and polling continues every second.
        Thread billingCheckerThread = new Thread(() -> {
            while (true) {
                try {
                    Thread.sleep(1000);
                    updateTransactions();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
        billingCheckerThread.setName("MergeBillingCheckerT");
        billingCheckerThread.start();
    }

    /**
     * Only the head of the queue is examined, and the loop advances only after the head is
     * removed. After the queue, the method refreshes expired product details.
     */
    private void updateTransactions(){
        synchronized (_pendingTransactions) {
            while (_pendingTransactions.size() > 0) {
                Transaction trans = _pendingTransactions.get(0);
                if(!billingClient.isReady()){
                    // For example, a transaction created at time t is failed at the first pass
                    // after t + 10000 ms.
                    if(System.currentTimeMillis() - trans.startTime > TRANS_WAIT_LIMIT_MILLISECONDS){
                        String error = String.format(Locale.US, "Waiting timeout: %s", billingClientSetupErrMsg);
                        // Restore transactions fail through restoreComplete with -100; purchase
                        // transactions fail through purchaseComplete with -99.
                        if (trans.type == TransType.INVENTORY) {
                            logBillingEvent(Stage.OPT_F, -100, "Connect Play Service timeout.");
                            purchaseListener.restoreComplete(-100, trans.productId, error, "", "");
                        }
                        else {
                            logBillingEvent(Stage.OPT_F, -99, "Connect Play Service timeout.");
                            purchaseListener.purchaseComplete(-99, trans.productId, error, "", "");
                        }
                        _pendingTransactions.remove(0);
                    }
                }
                else {
                    // The restore is handed to the asynchronous purchase query and the transaction
                    // is dropped; its result arrives through the query callback.
                    if (trans.type == TransType.INVENTORY) {
                        logBillingEvent(Stage.OPT, 0, "continue restore process");
                        queryPurchases(true);
                        _pendingTransactions.remove(0);
                    }
                    else if (!TextUtils.isEmpty(trans.productId)){
                        if (productDetailsMap.containsKey(trans.productId)) {
                            logBillingEvent(Stage.OPT, 0, "continue purchase process");
                            launchBillingFlow(productDetailsMap.get(trans.productId), trans.userId);
                            _pendingTransactions.remove(0);
                        }
                        else {
                            // The first pass starts a details query for this id and sets wait4sku,
                            // so later passes only wait for the details or for the 10 s limit.
                            if (!trans.wait4sku) {
                                trans.wait4sku = true;
                                logBillingEvent(Stage.OPT, 0, "continue get product info");
                                startQuerySkusNow(trans.productId);
                            }
                            else if (System.currentTimeMillis() - trans.startTime > TRANS_WAIT_LIMIT_MILLISECONDS) {
                                logBillingEvent(Stage.OPT_F, -100, "purchase fail(product info timeout)");
                                String error = String.format(Locale.US, "Waiting timeout: %s", billingClientQueryErrMsg);
                                purchaseListener.purchaseComplete(-99, trans.productId, error, "", "");
                                _pendingTransactions.remove(0);
                            }
                        }
                    }
                }
            }
        }
        // Runs outside the lock and never during an active purchase flow. For example, details
        // fetched at time T expire after T + 3600000 ms; clearing the cache makes querySkuDetails
        // request every id again.
        if(!billingInProcess && !productDetailsMap.isEmpty() && SKU_EXPIRED_TIME > 0
                && System.currentTimeMillis() > SKU_EXPIRED_TIME){
            productDetailsMap.clear();
            if(billingClient.isReady()){
                querySkuDetails();
            }
            else{
                startReconnectNow();
                // Set after startReconnectNow, which writes 3, so the value 1 survives and the
                // next successful setup reruns the queries.
                queriedWhenInit = 1;
            }
        }
    }

    @Override
    public void resume() {
        // Refreshes details for ids not yet cached, and purchases without restore reporting, but
        // only when connected and no flow is running.
        if(billingClient != null && billingClient.isReady() && !billingInProcess){
            querySkuDetails();
            queryPurchases(false);
        }
    }

    @Override
    public void destroy() {
        if (billingClient != null) {
            billingClient.endConnection();
        }
        // Clearing the singleton makes the next getInstance build a fresh instance; the static
        // productMap is kept.
        INSTANCE = null;
    }
    
    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        int code = billingResult.getResponseCode();
        String msg = billingResult.getDebugMessage();
        if (code == BillingResponseCode.OK) {
            //reset to start time
            reconnectMilliseconds = RECONNECT_TIMER_START_MILLISECONDS;
            // Queries that init requested before the connection was ready run here, once the
            // connection succeeds.
            if(queriedWhenInit == 1){
                querySkuDetails();
                queryPurchases(false);
            }
        } else {
            //failed
            billingClientSetupErrMsg = String.format(Locale.US, "%s(%d).", msg, code);
            logBillingEvent(Stage.SETUP, code, msg);
            recordException(Stage.SETUP);
            retryBillingServiceConnectionWithExponentialBackoff();
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        billingClientSetupErrMsg = "onBillingServiceDisconnected.";
        logBillingEvent(Stage.SETUP, 0, "onBillingServiceDisconnected.");
        retryBillingServiceConnectionWithExponentialBackoff();
    }

    /**
     * Schedules the reconnect with the current delay, then doubles the delay for the next failure.
     */
    private void retryBillingServiceConnectionWithExponentialBackoff() {
        handler.postDelayed(() -> {
            try{
                billingClient.startConnection(MFBillingClient.this);
            }
            catch (Exception e){
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }, reconnectMilliseconds);
        // double the delay, up to RECONNECT_TIMER_MAX_TIME_MILLISECONDS
        reconnectMilliseconds = Math.min(reconnectMilliseconds * 2, RECONNECT_TIMER_MAX_TIME_MILLISECONDS);
    }
    
    /**
     * Needs create first because it reads billingClient. For example "a,b,,a" registers a and b
     * once each, skipping the empty entry and the duplicate.
     */
    public void init(final String strSku, IUnityPurchase callback) {
        this.purchaseListener = callback;
        queriedWhenInit = 1;
        //make skus
        if(!TextUtils.isEmpty(strSku)) {
            String[] skus = strSku.split(",");
            for (String sku : skus) {
                if(!TextUtils.isEmpty(sku) && !productMap.containsKey(sku))
                    productMap.put(sku, QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(sku).setProductType(SkuType.INAPP).build());
            }
        }
        //see if ready
        if(billingClient.isReady())
            querySkuDetails();
    }

    /**
     * Requests details only for registered ids missing from the cache; if every id is cached, no
     * request is made. New results are merged into the cache, and only the newly returned entries
     * are sent to the listener.
     */
    private void querySkuDetails() {
        if(productMap.isEmpty())
            return;
        if(billingClient.isReady()) {
            queriedWhenInit = 3;
            List<String> target = new ArrayList<>();
            List<QueryProductDetailsParams.Product> list = new ArrayList<>();
            for(String id : productMap.keySet()){
                if(!productDetailsMap.containsKey(id)) {
                    list.add(productMap.get(id));
                    target.add(id);
                }
            }
            if(!list.isEmpty()) {
                QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(list).build();
                billingClient.queryProductDetailsAsync(params, (billingResult, productDetailsList) -> {
                    int code = billingResult.getResponseCode();
                    if (code == BillingResponseCode.OK) {
                        // A successful but empty answer is logged with the requested ids and is
                        // not retried.
                        if (productDetailsList.isEmpty()) {
                            billingClientQueryErrMsg = "skuDetailsList is null or empty.";
                            logBillingEvent(Stage.DETAIL, 10, TextUtils.join(",", target));
                        } else {
                            for (ProductDetails details : productDetailsList) {
                                productDetailsMap.put(details.getProductId(), details);
                            }

                            //notify unity
                            String productsJson = _getJsonStrOfProductDetailsList(productDetailsList);
                            purchaseListener.updateProducts(productsJson);
                            // The expiry clock starts only after a non-empty successful fetch.
                            SKU_EXPIRED_TIME = System.currentTimeMillis() + SKU_EXPIRED_TIME_INTERVAL;
                        }
                    } else {
                        //failed
                        String msg = billingResult.getDebugMessage();
                        billingClientQueryErrMsg = String.format(Locale.US, "%s(%d).", msg, code);
                        logBillingEvent(Stage.DETAIL, code, msg);
                        recordException(Stage.DETAIL);
                        // The retry delay is reset only by startReconnectNow and
                        // startQuerySkusNow, not by a later success.
                        retryQuerySkuDetailsWithExponentialBackoff();
                    }
                });
            }
        }
    }
    
    /**
     * Builds a JSON array with the one-time price fields of each product; any exception, such as a
     * product without one-time offer details, makes the whole result null.
     */
    private String _getJsonStrOfProductDetailsList(List<ProductDetails> skuDetailsList) {
        //storeProductsJson.value = {"productId":"","price":"","price_amount_micros":"","price_currency_code":""}
        try {
            JSONArray jsArr = new JSONArray();
            JSONObject jsO;
            for (ProductDetails pd : skuDetailsList) {
                jsO = new JSONObject();
                jsO.put("productId", pd.getProductId());
                jsO.put("price", pd.getOneTimePurchaseOfferDetails().getFormattedPrice());
                jsO.put("price_amount_micros", pd.getOneTimePurchaseOfferDetails().getPriceAmountMicros());
                jsO.put("price_currency_code", pd.getOneTimePurchaseOfferDetails().getPriceCurrencyCode());
                jsArr.put(jsO);
            }
            return jsArr.toString();
        } catch (Exception e) {
            Log.w(TAG, "_getJsonStrOfProductDetailsList error:" + e.getMessage());
            FirebaseCrashlytics.getInstance().recordException(e);
            return null;
        }
    }

    private void retryQuerySkuDetailsWithExponentialBackoff() {
        handler.postDelayed(this::querySkuDetails, reQueryDetailsMilliseconds);
        // double the delay, up to RECONNECT_TIMER_MAX_TIME_MILLISECONDS
        reQueryDetailsMilliseconds = Math.min(reQueryDetailsMilliseconds * 2, RECONNECT_TIMER_MAX_TIME_MILLISECONDS);
    }

    /**
     * Resets the details backoff and drops every callback and message queued on the handler,
     * including scheduled retries. It connects only when no attempt is already under way, so there
     * is never a second concurrent connect.
     */
    private void startReconnectNow(){
        queriedWhenInit = 3;
        reQueryDetailsMilliseconds = RECONNECT_TIMER_START_MILLISECONDS;
        handler.removeCallbacksAndMessages(null);
        if(billingClient.getConnectionState() != ConnectionState.CONNECTING){
            //to start connecting
            billingClient.startConnection(MFBillingClient.this);
        }
    }

    /**
     * An id missing from the static map is added, so it is queried now and at every later refresh.
     */
    private void startQuerySkusNow(String productId){
        if(!TextUtils.isEmpty(productId)) {
            // add the SKU if it was not in the initial list
            if(!productMap.containsKey(productId)){
                logBillingEvent(Stage.ERROR, 0, productId + " not in SKU list!");
                productMap.put(productId, QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(productId).setProductType(SkuType.INAPP).build());
            }
        }
        // Drops pending backoff retries so this query runs at once with a fresh 500 ms backoff.
        reQueryDetailsMilliseconds = RECONNECT_TIMER_START_MILLISECONDS;
        handler.removeCallbacksAndMessages(null);
        querySkuDetails();
    }

    /**
     * While disconnected, only a restore does anything: it reports -2 if Play services are
     * unavailable, otherwise it reconnects and queues an INVENTORY transaction. While connected,
     * owned INAPP purchases are queried asynchronously.
     */
    public void queryPurchases(final boolean isRestore) {
        if (!billingClient.isReady()) {
            if(isRestore) {
                int googlePlayStatus = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);
                if (googlePlayStatus != ConnectionResult.SUCCESS) {
                    logBillingEvent(Stage.RESTORE, googlePlayStatus, "Google Play services is not available");
                    recordException(Stage.RESTORE);
                    purchaseListener.restoreComplete(-2, "", String.format(Locale.US, "Google Play services" +
                            " is not available(%d).", googlePlayStatus), "", "");
                    return;
                } else {
                    startReconnectNow();
                    synchronized (_pendingTransactions) {
                        _pendingTransactions.add(new Transaction(TransType.INVENTORY));
                    }
                }
            }
        } else {
            queriedWhenInit = 3;
            // Query all purchases asynchronously
            billingClient.queryPurchasesAsync(SkuType.INAPP, (billingResult, purchases) -> {
                int code = billingResult.getResponseCode();
                String msg = billingResult.getDebugMessage();
                String errMsg;
                if(code == BillingResponseCode.OK){
                    if(purchases.isEmpty())
                        errMsg = "queryPurchases: purchase result empty or null.";
                    else{
                        // Non-empty results go through processPurchases as a restore, so each one
                        // is reported by restoreComplete.
                        processPurchases(purchases, true);
                        return;
                    }
                }
                else {
                    errMsg = String.format(Locale.US, "queryPurchases: %s(%d).", msg, code);
                    logBillingEvent(Stage.RESTORE, code, msg);
                    recordException(Stage.RESTORE);
                }
                // Empty or failed results reach the listener only for restore calls; otherwise
                // they are at most logged.
                if (isRestore)
                    purchaseListener.restoreComplete(-100, "", errMsg, "", "");
            });
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        int code = billingResult.getResponseCode();
        String msg = billingResult.getDebugMessage();
        if (code == BillingResponseCode.OK) {
            processPurchases(purchases, false);
        } else {
            // Handle any other error codes.
            if(purchaseListener != null) {
                msg = String.format(Locale.US, "onPurchasesUpdated: %s(%d).", msg, code);
                purchaseListener.purchaseComplete(code, "", msg, "", "");
                logBillingEvent(Stage.PURCHASE, code, msg);
                recordException(Stage.PURCHASE);
                handler.postDelayed(() -> billingInProcess = false, 500);
            }
        }
    }

    /**
     * Each purchase is recorded once for later consumption. For example, with purchasingSKU
     * "coin_10" and a non-restore purchase whose ids join to "coin_10", purchaseComplete fires; on
     * restore every purchase goes to restoreComplete.
     */
    private void processPurchases(List<Purchase> purchaseList, boolean isRestore) {
        if(purchaseListener != null && purchaseList != null){
            for (Purchase purchase : purchaseList) {
                if (!_purchaseList.contains(purchase)) {
                    _purchaseList.add(purchase);
                }
                final String targetSku = TextUtils.join(",", purchase.getSkus());
                if (!isRestore && purchasingSKU.equalsIgnoreCase(targetSku)) {
                    purchaseListener.purchaseComplete(0, targetSku, "", purchase.getOriginalJson(), purchase.getSignature());
                    handler.postDelayed(() -> billingInProcess = false, 500);
                }
                else
                    purchaseListener.restoreComplete(0, targetSku, "", purchase.getOriginalJson(), purchase.getSignature());
            }
        }
        else
            logBillingEvent(Stage.ERROR, 0, "processPurchases: no listener or with no purchases");
    }

    /**
     * Three paths: not connected queues the purchase and reconnects; no cached details queries
     * them and queues; otherwise the billing flow launches at once.
     */
    public void purchase(final String targetSKU, String uid) {
        // Check if Google Play Services is available and, if not, display an error dialog
        GoogleApiAvailability gAPI = GoogleApiAvailability.getInstance();
        int status = gAPI.isGooglePlayServicesAvailable(activity);
        if (status != ConnectionResult.SUCCESS) {
            if (gAPI.isUserResolvableError(status)) {
                gAPI.getErrorDialog(activity, status, RC_PLAY_SERVICE).show();
            }
            logBillingEvent(Stage.PURCHASE, status, "Google Play services is not available");
            recordException(Stage.PURCHASE);
            purchaseListener.purchaseComplete(-2, targetSKU, String.format(Locale.US, "Google Play services is not" +
                    " available(%d).", status), "", "");
        }
        else {
            // Recorded before every path, so the eventual purchase update can be matched to this
            // request.
            purchasingSKU = targetSKU;
            if(!billingClient.isReady()) {
                startReconnectNow();
                synchronized (_pendingTransactions) {
                    _pendingTransactions.add(new Transaction(targetSKU, uid));
                }
            }
            else if (!productDetailsMap.containsKey(targetSKU)) {
                startQuerySkusNow(targetSKU);
                synchronized (_pendingTransactions) {
                    Transaction trans = new Transaction(targetSKU, uid);
                    // The details query has already started, so wait4sku stops the checker from
                    // issuing a second one; it only waits for the details or the timeout.
                    trans.wait4sku = true;
                    _pendingTransactions.add(trans);
                }
            }
            else {
                launchBillingFlow(productDetailsMap.get(targetSKU), uid);
            }
        }
    }

    /**
     * Runs on the handler's thread; billingInProcess becomes true whether or not the launch
     * succeeded.
     */
    private void launchBillingFlow(ProductDetails skuDetails, String uid){
        handler.post(() -> {
            ImmutableList productDetailsParamsList = ImmutableList.of(
                BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(skuDetails).build()
            );
            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(productDetailsParamsList)
                    .setObfuscatedAccountId(uid)
                    .build();

            //launch
            BillingResult billingResult = billingClient.launchBillingFlow(activity, billingFlowParams);
            billingInProcess = true;
            int code = billingResult.getResponseCode();
            String msg = billingResult.getDebugMessage();
            if(code != BillingResponseCode.OK){
                logBillingEvent(Stage.PURCHASE, code, msg);
                recordException(Stage.PURCHASE);
            }
        });
    }

    /**
     * An empty sku consumes every recorded purchase; otherwise it consumes those whose
     * comma-joined id list contains sku anywhere.
     */
    public void finish(String sku) {
        if (billingClient.isReady() && !_purchaseList.isEmpty()) {
            for (int i = 0; i < _purchaseList.size(); i++) {
                Purchase purchase = _purchaseList.get(i);
                String targetSku = TextUtils.join(",", purchase.getSkus());
                if (TextUtils.isEmpty(sku) || targetSku.contains(sku)) {
                    ConsumeParams consumeParams = ConsumeParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken()).build();
                    billingClient.consumeAsync(consumeParams, (billingResult, purchaseToken) -> {
                        int code = billingResult.getResponseCode();
                        String msg = billingResult.getDebugMessage();
                        if(code != BillingResponseCode.OK){
                            logBillingEvent(Stage.CONSUME, code, msg);
                            recordException(Stage.CONSUME);
                        }
                    });
                    // The purchase is removed at once, without waiting for the consume result, and
                    // i-- keeps the index on the element that shifted into this slot; a failed
                    // consume is only logged.
                    _purchaseList.remove(purchase);
                    i--;
                }
            }
        }
        else
            logBillingEvent(Stage.ERROR, _purchaseList.size(), "consumeAsync: billingClient.isReady=" + billingClient.isReady());
    }

    /**
     * Each value is written into Crashlytics log lines as "mf_iap_<value>".
     */
    private enum Stage{
        SETUP("setup"),
        DETAIL("detail"),
        RESTORE("restore"),
        PURCHASE("purchase"),
        CONSUME("consume"),
        ERROR("error"),
        OPT("opt"),
        OPT_F("opt_f");

        private final String value;
        Stage(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Crashlytics failures are swallowed, so logging never interrupts a billing path.
     */
    private void logBillingEvent(Stage stage, int responseCode, String debugMsg) {
        try {
            FirebaseCrashlytics.getInstance().log("mf_iap_" + stage.getValue() + ": code=" + responseCode + ", msg=" + debugMsg);
        }
        catch (Exception ignored){}
    }

    private void recordException(Stage stage) {
        try {
            // Concatenating the enum uses its name, not getValue, giving messages such as
            // "mf_iap_SETUP error".
            MFIAPException e = new MFIAPException("mf_iap_" + stage + " error");
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        catch (Exception ignored){}
    }

    public class MFIAPException extends Exception {
        public MFIAPException(String message) {
            super(message);
        }
    }

    enum TransType{
        INVENTORY,
        PURCHASE,
    }

    /**
     * A queued request: the one-argument constructor makes an INVENTORY entry with an empty
     * product id, the two-argument one makes a PURCHASE entry; startTime is the creation time used
     * for the 10 s limit.
     */
    private class Transaction{
        TransType type = TransType.PURCHASE;
        String productId = "";
        String userId = "";
        /**
         * Set once a details query has been issued for productId, so the checker does not issue
         * another.
         */
        boolean wait4sku = false;
        long startTime = System.currentTimeMillis();

        Transaction(TransType type){
            this.type = type;
        }

        Transaction(String productId, String userId){
            this.productId = productId;
            this.userId = userId;
        }
    }
}
