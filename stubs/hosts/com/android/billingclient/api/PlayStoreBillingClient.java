// Stand-in for Google Play's billing service, which is not on this machine: a BillingClient that
// keeps the store's state for this device's account. It answers product details for the requested
// IDs, and keeps the purchases that a paid flow makes; acknowledge and consume change them. Like the
// store's, that state outlives one client. It answers unpaid: a launched flow ends USER_CANCELED,
// unless a test's own call to payNextFlow() has made the next one paid.
package com.android.billingclient.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayStoreBillingClient extends BillingClient {
    private record Owned(String productType, JSONObject json) {}

    /** Owned purchases by purchase token. */
    private static final Map<String, Owned> owned = new LinkedHashMap<>();
    private static boolean nextFlowPaid = false;
    private static boolean networkDown = false;
    private static int orders = 0;
    private static KeyPair signingKeys;

    private final PurchasesUpdatedListener listener;
    private int connectionState = ConnectionState.DISCONNECTED;

    PlayStoreBillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** A test's own call: the next launched flow is paid. */
    public static void payNextFlow() {
        nextFlowPaid = true;
    }

    /** A test's own call: while the network is down, product details can't be fetched. */
    public static void setNetworkDown(boolean down) {
        networkDown = down;
    }

    /** A test's own call: the account owns nothing and pays nothing, and the network is up. */
    public static void reset() {
        owned.clear();
        nextFlowPaid = false;
        networkDown = false;
    }

    public static boolean owns(String productId) {
        for (Owned purchase : owned.values()) {
            if (purchase.json().optString("productId").equals(productId)) return true;
        }
        return false;
    }

    private static BillingResult result(int responseCode, String debugMessage) {
        return BillingResult.newBuilder().setResponseCode(responseCode).setDebugMessage(debugMessage).build();
    }

    private static void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }

    private boolean connected() {
        return connectionState == ConnectionState.CONNECTED;
    }

    private static BillingResult disconnected() {
        return result(BillingResponseCode.SERVICE_DISCONNECTED, "Billing service is not connected");
    }

    /**
     * The key pair is made once per process and is not Google's, so checking these signatures
     * against the app's Play public key fails.
     */
    private static String sign(String json) throws Exception {
        if (signingKeys == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            signingKeys = generator.generateKeyPair();
        }
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(signingKeys.getPrivate());
        signature.update(json.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
    }

    private static ProductDetails details(String productId, String productType) throws JSONException {
        JSONObject json = new JSONObject()
                .put("productId", productId)
                .put("type", productType)
                .put("title", productId)
                .put("name", productId)
                .put("description", productId);
        // Every product gets the same fixed offer of 0.99 USD and its own ID as title, name and
        // description, while the real store returns what was set up for the product.
        JSONObject price = new JSONObject()
                .put("priceAmountMicros", 990000)
                .put("priceCurrencyCode", "USD")
                .put("formattedPrice", "$0.99");
        if (productType.equals(ProductType.SUBS)) {
            JSONObject offer = new JSONObject()
                    .put("offerIdToken", "offer-" + productId)
                    .put("basePlanId", "monthly")
                    .put("pricingPhases", new JSONArray().put(price.put("billingPeriod", "P1M").put("recurrenceMode", 1)))
                    .put("offerTags", new JSONArray());
            json.put("subscriptionOfferDetails", new JSONArray().put(offer));
        } else {
            json.put("oneTimePurchaseOfferDetails", price);
        }
        return new ProductDetails(json.toString());
    }

    private static Purchase purchase(JSONObject json) {
        try {
            String originalJson = json.toString();
            return new Purchase(originalJson, sign(originalJson));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void startConnection(BillingClientStateListener stateListener) {
        // Connects at once and always reports OK here, while the real client passes through
        // CONNECTING and can report a failed setup.
        connectionState = ConnectionState.CONNECTED;
        post(() -> stateListener.onBillingSetupFinished(result(BillingResponseCode.OK, "")));
    }

    @Override
    public void endConnection() {
        connectionState = ConnectionState.CLOSED;
    }

    @Override
    public boolean isReady() {
        return connected();
    }

    @Override
    public int getConnectionState() {
        return connectionState;
    }

    @Override
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener detailsListener) {
        BillingResult failure = !connected() ? disconnected()
                : networkDown ? result(BillingResponseCode.NETWORK_ERROR, "Network is down")
                : null;
        if (failure != null) {
            post(() -> detailsListener.onProductDetailsResponse(failure, QueryProductDetailsResult.create(new ArrayList<>(), new ArrayList<>())));
            return;
        }
        List<ProductDetails> detailsList = new ArrayList<>();
        try {
            for (Object requested : params.zza()) {
                QueryProductDetailsParams.Product product = (QueryProductDetailsParams.Product) requested;
                // Every requested ID gets details here, even one that the real store would leave
                // out as unknown.
                detailsList.add(details(product.zza(), product.zzb()));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        post(() -> detailsListener.onProductDetailsResponse(result(BillingResponseCode.OK, ""), QueryProductDetailsResult.create(detailsList, new ArrayList<>())));
    }

    @Override
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!connected()) return disconnected();
        if (!nextFlowPaid) {
            post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "The user closed the purchase screen"), null));
            return result(BillingResponseCode.OK, "");
        }
        // No ITEM_ALREADY_OWNED check is made, so a product that is still owned can be bought
        // again, and only the first product of the flow is bought.
        nextFlowPaid = false;
        ProductDetails productDetails = ((BillingFlowParams.ProductDetailsParams) params.zzk().get(0)).zza();
        String token = UUID.randomUUID().toString();
        JSONObject json;
        try {
            json = new JSONObject()
                    .put("orderId", "GPA.0000-0000-0000-" + (++orders))
                    .put("packageName", activity.getPackageName())
                    .put("productId", productDetails.getProductId())
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0)
                    .put("purchaseToken", token)
                    .put("quantity", 1)
                    .put("acknowledged", false)
                    .put("autoRenewing", productDetails.getProductType().equals(ProductType.SUBS))
                    .put("obfuscatedAccountId", params.zze());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        owned.put(token, new Owned(productDetails.getProductType(), json));
        List<Purchase> purchases = new ArrayList<>();
        purchases.add(purchase(json));
        post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.OK, ""), purchases));
        return result(BillingResponseCode.OK, "");
    }

    @Override
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener ackListener) {
        Owned purchase = owned.get(params.getPurchaseToken());
        if (!connected() || purchase == null) {
            post(() -> ackListener.onAcknowledgePurchaseResponse(connected() ? result(BillingResponseCode.ITEM_NOT_OWNED, "No such purchase") : disconnected()));
            return;
        }
        try {
            purchase.json().put("acknowledged", true);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        post(() -> ackListener.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK, "")));
    }

    @Override
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener consumeListener) {
        String token = params.getPurchaseToken();
        BillingResult answer = !connected() ? disconnected()
                : owned.remove(token) == null ? result(BillingResponseCode.ITEM_NOT_OWNED, "No such purchase")
                : result(BillingResponseCode.OK, "");
        post(() -> consumeListener.onConsumeResponse(answer, token));
    }

    @Override
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener purchasesListener) {
        List<Purchase> purchases = new ArrayList<>();
        for (Owned purchase : owned.values()) {
            // The owned purchases are listed even while disconnected, next to
            // SERVICE_DISCONNECTED, whereas the real client gives an empty list then.
            if (purchase.productType().equals(params.zza())) purchases.add(purchase(purchase.json()));
        }
        post(() -> purchasesListener.onQueryPurchasesResponse(connected() ? result(BillingResponseCode.OK, "") : disconnected(), purchases));
    }

    // Not called by the library.

    @Override
    public BillingResult isFeatureSupported(String feature) {
        // These throw here, whereas the real client answers them.
        throw new UnsupportedOperationException();
    }

    @Override
    public BillingResult showAlternativeBillingOnlyInformationDialog(Activity activity, AlternativeBillingOnlyInformationDialogListener dialogListener) {
        throw new UnsupportedOperationException();
    }

    @Override
    public BillingResult showExternalOfferInformationDialog(Activity activity, ExternalOfferInformationDialogListener dialogListener) {
        throw new UnsupportedOperationException();
    }

    @Override
    public BillingResult showInAppMessages(Activity activity, InAppMessageParams params, InAppMessageResponseListener messageListener) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void createAlternativeBillingOnlyReportingDetailsAsync(AlternativeBillingOnlyReportingDetailsListener detailsListener) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void createExternalOfferReportingDetailsAsync(ExternalOfferReportingDetailsListener detailsListener) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void getBillingConfigAsync(GetBillingConfigParams params, BillingConfigResponseListener configListener) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void isAlternativeBillingOnlyAvailableAsync(AlternativeBillingOnlyAvailabilityListener availabilityListener) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void isExternalOfferAvailableAsync(ExternalOfferAvailabilityListener availabilityListener) {
        throw new UnsupportedOperationException();
    }
}
