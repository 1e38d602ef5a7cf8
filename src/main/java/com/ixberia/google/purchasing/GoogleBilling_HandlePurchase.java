/*
 * Carries one Play purchase from delivery to completion. HandlePurchase stores the purchase and
 * calls handle, which adds the account ID and signature to the purchase JSON and dispatches
 * purchased items on their configured product type. Unacknowledged items are acknowledged first;
 * OnServerVerification then registers this instance in the shared handlePurchaseMap and sends the
 * JSON for verification. ConfirmPendingPurchase, called later on this same instance, consumes
 * consumables or acknowledges the rest and then reports completion through SendJson. The purchase,
 * originalJson and productsID fields are set in that order and read by every later step, so
 * HandlePurchase must run first.
 */
package com.ixberia.google.purchasing;

import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.ixberia.sdk.AppTools;

import java.util.Objects;

import org.json.JSONObject;

/**
 * GooglePlay 处理购买
 */
public class GoogleBilling_HandlePurchase
{
    /**
     * Purchase JSON. handle replaces it with a copy carrying serverOrderId, payload and signature,
     * and that copy is what is sent both for verification and on completion.
     */
    private String originalJson = "";
    private String productsID = "";

    /**
     * Set by HandlePurchase; every other method dereferences it, so none of them may run before
     * that call.
     */
    Purchase purchase;

    /**
     * 消耗品
     */
    private void HandleConsumable(String purchase_token)
    {
        // Consumables are only acknowledged here, not consumed; consumption happens in
        // ConfirmPendingPurchase.
        if (!purchase.isAcknowledged()) 
        {
            ShowLog(" 消耗品 先确认订单,然后再-验证订单");
            acknowledgePurchase(purchase_token, () -> OnServerVerification());
        }
        else 
        {
            OnServerVerification();
        }
    }

    /**
     * 非消耗品
     */
    private void HandleNonConsumable(String purchase_token)
    {
        if (!purchase.isAcknowledged()) 
        {
            // With resetNonConsumable set, the item is consumed so it can be bought again, and no
            // verification is requested; a toast on the UI thread reports success. The
            // acknowledged branch below does the same.
            if (GoogleBilling.getInstance().resetNonConsumable)
            {
                ShowLog("重置非消耗项[" + productsID + "]");
                consumeAsync(purchase_token, () -> {
                    AppTools.GetActivity().runOnUiThread(() -> Toast.makeText(AppTools.GetActivity(), "重置非消耗项[" + productsID + "]成功", Toast.LENGTH_SHORT).show());
                });
            }
            else
            {
                ShowLog(" 非消耗品-验证订单");
                acknowledgePurchase(purchase_token, () -> OnServerVerification());
            }
        }
        else 
        {
            if (GoogleBilling.getInstance().resetNonConsumable) 
            { //重置非消耗项
                ShowLog("重置非消耗项[" + productsID + "]");
                consumeAsync(purchase_token, () -> {
                    AppTools.GetActivity().runOnUiThread(() -> Toast.makeText(AppTools.GetActivity(), "重置非消耗项[" + productsID + "]成功", Toast.LENGTH_SHORT).show());
                });
            }
            else
            {
                OnServerVerification();
            }
        }
    }

    /**
     * 订阅类型
     */
    private void HandleSubscription(String purchase_token)
    {
        if (!purchase.isAcknowledged())
        {
            ShowLog(" 订阅类型-验证订单");
            acknowledgePurchase(purchase_token, () -> OnServerVerification());
        }
        else
        {
            OnServerVerification();
        }

    }

    /**
     * Failure count shared by every consume retry on this instance. Each failure raises the wait
     * by 1000 ms, so the first retry waits 1000 ms and the third waits 3000 ms.
     */
    long reCount_consumeAsync = 0;

    /**
     * 消耗订单
     */
    private void consumeAsync(String purchase_token, Runnable callBack)
    {
        ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase_token).build();
        GoogleBilling.getInstance().billingClient.consumeAsync(consumeParams, new ConsumeResponseListener()
        {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken)
            {
                // Any response code other than OK reschedules the whole consume call with the same
                // token and callback rather than reporting a failure.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                {
                    if (callBack != null) callBack.run();
                }
                else
                {
                    reCount_consumeAsync++;
                    long waitTime = reCount_consumeAsync * 1000;
                    ShowLog("消耗购买失败-等待 " + waitTime + "ms 后重试  " + billingResult.toString());
                    AppTools.postDelayed(() -> consumeAsync(purchase_token, callBack), waitTime);
                }
            }
        });
    }

    /**
     * Counts acknowledge failures on this instance, separately from the consume counter; each
     * retry waits count × 1000 ms.
     */
    long reCount_acknowledgePurchase = 0;

    /**
     * 确认订单
     */
    private void acknowledgePurchase(String purchase_token, Runnable callBack)
    {
        AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase_token).build();

        AcknowledgePurchaseResponseListener acknowledge_listener = new AcknowledgePurchaseResponseListener()
        {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult)
            {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                {
                    if (callBack != null) callBack.run();
                }
                else
                {
                    reCount_acknowledgePurchase++;
                    long waitTime = reCount_acknowledgePurchase * 1000;
                    ShowLog("确认购买失败-等待 " + waitTime + "ms 后重试  " + billingResult.toString());
                    AppTools.postDelayed(() -> acknowledgePurchase(purchase_token, callBack), waitTime);
                }
            }
        };
        ShowLog("开始确认购买(acknowledgePurchase):[" + productsID + "]");
        GoogleBilling.getInstance().billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledge_listener);
    }

    /**
     * 服务器进行验证
     */
    private void OnServerVerification()
    {
        // Registers this instance under its product ID before verification is requested, so the
        // same object can be found again by product ID.
        GoogleBilling.getInstance().handlePurchaseMap.put(productsID, this);

        ShowLog("OnVerification:[" + productsID + "]");
        new IBillingMainThread().OnVerification(originalJson);//服务器进行验证
    }

    /**
     * 通知订单已完成
     */
    private void SendJson()
    {
        // Sends the enriched JSON as a completed order. It is reached only from
        // ConfirmPendingPurchase, either after consume or acknowledge succeeds or directly when
        // the purchase was already acknowledged.
        new IBillingMainThread().OnPurchaseSuc(originalJson);//调用订单已完成接口
    }

    private void ShowLog(String message)
    {
        GoogleBilling.getInstance().iBilling.ShowLog(message);
    }

    /**
     * 处理购买
     * GooglePlay处理购买
     */
    private void handle()
    {
        originalJson = purchase.getOriginalJson();
        String signature = purchase.getSignature();
        // requireNonNull sits outside the try, so a purchase without account identifiers throws
        // NullPointerException out of HandlePurchase before any JSON is changed.
        String payload = Objects.requireNonNull(purchase.getAccountIdentifiers()).getObfuscatedAccountId();//accountId
        ShowLog("DeveloperPayload:" + payload);

        try
        {
            JSONObject new_jsonObject = new JSONObject(originalJson);
            new_jsonObject.put("serverOrderId", payload); //订单ID
            new_jsonObject.put("payload", payload); //订单ID
            new_jsonObject.put("signature", signature); //验签
            originalJson = new_jsonObject.toString();
        }
        catch (Exception ignored)
        {

        }

        // Purchases in any other state, such as pending, are left untouched here.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
        {
            try
            {
                // Only the first product ID is used, so a purchase holding several products is
                // handled as its first one.
                productsID = purchase.getProducts().get(0); //当前购买的商品ID
                String purchase_token = purchase.getPurchaseToken(); //购买凭证
                ProductDefinition productDefinition = GoogleBilling.getInstance().productDefinitions.get(productsID);
                // A product ID missing from productDefinitions yields a null definition; the
                // resulting exception is caught below and reported as a failed purchase.
                if (productDefinition.type == ProductType.Consumable)
                {
                    HandleConsumable(purchase_token);
                }
                else if (productDefinition.type == ProductType.NonConsumable)
                {
                    HandleNonConsumable(purchase_token);
                }
                else if (productDefinition.type == ProductType.Subscription)
                {
                    HandleSubscription(purchase_token);
                }
            }
            catch (Exception e)
            {
                GoogleBilling.getInstance().OnPurchaseFailed(purchase.getProducts().get(0), e.getMessage());
            }
        }
    }

    //________________________________ API ______________________________

    public void ConfirmPendingPurchase()
    {
        try
        {
            // Re-parses originalJson, which after handle already holds the signature, and writes
            // the account ID again; a failure here only prints the stack trace.
            String payload = Objects.requireNonNull(purchase.getAccountIdentifiers()).getObfuscatedAccountId();//accountId

            JSONObject new_jsonObject = new JSONObject(originalJson);
            new_jsonObject.put("serverOrderId", payload); //订单ID
            new_jsonObject.put("payload", payload); //订单ID
            originalJson = new_jsonObject.toString();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        try
        {
            String productId = purchase.getProducts().get(0); //当前购买的商品ID
            String purchase_token = purchase.getPurchaseToken(); //购买凭证
            ProductDefinition productDefinition = GoogleBilling.getInstance().productDefinitions.get(productId);
            // Consumables are always consumed here, whether acknowledged or not. The other two
            // types only need acknowledgement, and SendJson runs as soon as that succeeds, or at
            // once when it was already done.
            if (productDefinition.type == ProductType.Consumable)
            {
                consumeAsync(purchase_token, () -> SendJson());
            }
            else if (productDefinition.type == ProductType.NonConsumable)
            {
                if (!purchase.isAcknowledged())
                {
                    acknowledgePurchase(purchase_token, () -> SendJson());
                }
                else
                {
                    SendJson();
                }
            }
            else if (productDefinition.type == ProductType.Subscription)
            {
                if (!purchase.isAcknowledged())
                {
                    acknowledgePurchase(purchase_token, () -> SendJson());
                }
                else
                {
                    SendJson();
                }
            }
        }
        catch (Exception e)
        {
            // Uses the productsID field set in handle, not the local productId, so it is empty if
            // handle never reached that assignment.
            GoogleBilling.getInstance().OnPurchaseFailed(productsID, e.getMessage());
        }
    }

    /**
     * Entry point: stores the purchase and processes it straight away on the calling thread.
     */
    public void HandlePurchase(Purchase purchase)
    {
        this.purchase = purchase;
        handle();
    }
}
