/*
 * Drives Google Play billing through one shared instance. initialize builds the BillingClient with
 * this object as its purchase listener and, once connected, starts the product details query.
 * BuyProduct looks up a registered product, queries its details and launches the purchase screen
 * on the UI thread, and onPurchasesUpdated hands each returned purchase to a new
 * GoogleBilling_HandlePurchase. The product maps and lists are filled before initialize, and
 * handlePurchaseMap holds purchases waiting for confirmation, keyed by product ID. initialize must
 * run before any other call, because logging and the client both depend on it.
 */
package com.ixberia.google.purchasing;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.ixberia.sdk.AppTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * GooglePlay 支付 <br>
 * Google Play billing: connection, purchase flow and purchase updates
 */
public class GoogleBilling implements PurchasesUpdatedListener
{
    /**
     * Created on the first getInstance call and kept for the whole process, which is why the tests
     * empty its collections between runs.
     */
    private static GoogleBilling instance;

    public static GoogleBilling getInstance()
    {
        if (instance == null) instance = new GoogleBilling();
        return instance;
    }

    /**
     * Set by initialize; ShowLog calls through it, so any log written before initialize fails with
     * a NullPointerException.
     */
    public IBilling iBilling;
    public BillingClient billingClient;
    /**
     * 重置非消耗项, 由Unity在初始化前设置
     */
    public boolean resetNonConsumable = false;
    /**
     * Keyed by product ID. The tests show GoogleBilling_Tools.ParseProduct filling this map
     * together with Inappproducts and Subsproducts, and GetProduct reading them, so products must
     * be parsed before anything is bought.
     */
    public final Map<String, ProductDefinition> productDefinitions = new HashMap<>();
    public final List<QueryProductDetailsParams.Product> Inappproducts = new ArrayList<>();
    public final List<QueryProductDetailsParams.Product> Subsproducts = new ArrayList<>();
    /**
     * 等待确认的订单, 以商品ID为键
     */
    public final Map<String, GoogleBilling_HandlePurchase> handlePurchaseMap = new HashMap<>();

    /**
     * 正在购买的商品ID, 购买失败时回调
     */
    private String buyingProductID = "";

    private void ShowLog(String message)
    {
        iBilling.ShowLog(message);
    }

    /**
     * Logs the failure, then hands it to IBillingMainThread.OnPurchaseFailed. It is reached from
     * BuyProduct's checks, from its query callback, from a failed launch and from
     * onPurchasesUpdated.
     */
    public void OnPurchaseFailed(String productID, String failureReason)
    {
        ShowLog("OnPurchaseFailed:[" + productID + "] " + failureReason);
        new IBillingMainThread().OnPurchaseFailed(productID, failureReason);
    }

    /**
     * 连接GooglePlay, 成功后查询商品详情
     */
    public void initialize(String publicKey, IBilling iBilling, int demoGameType)
    {
        // Stored first so the connection callbacks below can log through ShowLog.
        this.iBilling = iBilling;
        // The client is bound to Unity's current activity, so initialize must run after that
        // activity exists; enablePendingPurchases lets one-time products be bought with a payment
        // that is still pending.
        billingClient = BillingClient.newBuilder(AppTools.GetActivity())
                .setListener(this)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .build();

        // Asynchronous: initialize returns before the setup result arrives, and only an OK result
        // goes on to the details query.
        billingClient.startConnection(new BillingClientStateListener()
        {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult)
            {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                {
                    ShowLog("连接GooglePlay成功");
                    // The tests show this path answering OnInitSuc with the details of both lists,
                    // or answering OnInitFailed and then retrying a second later.
                    new GoogleBilling_QueryDetails().QueryDetails();
                }
                else
                {
                    ShowLog("连接GooglePlay失败:" + billingResult.toString());
                    new IBillingMainThread().OnInitFailed(billingResult.toString());
                }
            }

            @Override
            public void onBillingServiceDisconnected()
            {
                // Only logged; the client is not reconnected here.
                ShowLog("GooglePlay连接断开");
            }
        });
    }

    /**
     * 查询商品详情, 然后拉起支付, 用户ID作为混淆账号ID
     */
    public void BuyProduct(String productID, String userId)
    {
        // Recorded before any check, so onPurchasesUpdated can still name the product when the
        // store reports a failure that carries no purchases.
        buyingProductID = productID;
        // Null when the ID was not among the parsed products; buying coins in PurchasingTest shows
        // this answers OnPurchaseFailed with that ID.
        QueryProductDetailsParams.Product product = GoogleBilling_Tools.GetProduct(productID);
        if (product == null)
        {
            OnPurchaseFailed(productID, "商品ID未注册");
            return;
        }

        QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder().setProductList(List.of(product)).build();
        // Asynchronous; from this point on, every failure is reported from inside the callback.
        billingClient.queryProductDetailsAsync(queryProductDetailsParams, (billingResult, queryProductDetailsResult) ->
        {
            List<ProductDetails> detailsList = queryProductDetailsResult.getProductDetailsList();
            // An error code and an empty list both fail here, so get(0) below always has an
            // element.
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || detailsList.isEmpty())
            {
                OnPurchaseFailed(productID, "查询商品详情失败:" + billingResult.toString());
                return;
            }

            ProductDetails productDetails = detailsList.get(0);
            BillingFlowParams.ProductDetailsParams.Builder detailsParams = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails);
            // Subscriptions need an offer token, and the first offer's token is used; one-time
            // products return null here, so no token is set for them.
            List<ProductDetails.SubscriptionOfferDetails> offers = productDetails.getSubscriptionOfferDetails();
            if (offers != null && !offers.isEmpty()) detailsParams.setOfferToken(offers.get(0).getOfferToken());

            // The user ID is attached to the purchase as its account ID; PurchasingTest expects it
            // back in the receipt's serverOrderId and payload.
            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(List.of(detailsParams.build()))
                    .setObfuscatedAccountId(userId)
                    .build();
            // launchBillingFlow opens the purchase screen on the activity, so it is posted to the
            // UI thread. Its result only tells whether the screen opened; the outcome of the
            // purchase arrives later in onPurchasesUpdated.
            AppTools.GetActivity().runOnUiThread(() ->
            {
                BillingResult launchResult = billingClient.launchBillingFlow(AppTools.GetActivity(), billingFlowParams);
                if (launchResult.getResponseCode() != BillingClient.BillingResponseCode.OK)
                {
                    OnPurchaseFailed(productID, launchResult.toString());
                }
            });
        });
    }

    /**
     * The BillingClient calls this for every purchase outcome, because initialize registered this
     * object as its listener.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases)
    {
        // A cancel, an error, or an OK with a null list all fail under the last product passed to
        // BuyProduct; for example, an unpaid purchase of gems reaches Unity as OnPurchaseFailed
        // starting with "gems, ".
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null)
        {
            for (Purchase purchase : purchases)
            {
                // Each purchase gets its own handler. PurchasingTest shows a paid purchase
                // answering OnVerification and then waiting for ConfirmPendingPurchase.
                new GoogleBilling_HandlePurchase().HandlePurchase(purchase);
            }
        }
        else
        {
            OnPurchaseFailed(buyingProductID, billingResult.toString());
        }
    }

    /**
     * 确认以商品ID等待的订单: 消耗品消耗, 其余确认
     */
    public void OnConfirmPendingPurchase(String productID, boolean removePending)
    {
        // The map is keyed by product ID, so the lookup finds at most one waiting purchase per
        // product.
        GoogleBilling_HandlePurchase handlePurchase = handlePurchaseMap.get(productID);
        if (handlePurchase == null)
        {
            ShowLog("没有等待确认的订单:[" + productID + "]");
            return;
        }
        // When removePending is false the entry stays in the map, so a later call confirms the
        // same purchase again.
        if (removePending) handlePurchaseMap.remove(productID);
        // The tests show the outcome: gems is consumed and no longer owned, while noads and vip
        // are acknowledged and still owned; each one answers OnPurchaseSuc.
        handlePurchase.ConfirmPendingPurchase();
    }

    /**
     * 恢复购买
     */
    public void RestoreTransactions()
    {
        // PurchasingTest shows this answering OnRestoreTransactions and sending each owned
        // purchase to OnVerification.
        new GoogleBilling_QueryPurchases().restoreTransactions();
    }
}
