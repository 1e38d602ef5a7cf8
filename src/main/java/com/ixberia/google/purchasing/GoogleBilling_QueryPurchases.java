/*
 * Fetches the purchases Play holds for the user, both in-app and subscription, and hands each one
 * to a new GoogleBilling_HandlePurchase. Both queries add their results to queryAllPurchases and
 * call onQueryPurchasesOk. The second call sends either restore completion or query completion,
 * depending on isRestore, and then processes and clears the collected list. A failed query logs
 * the result and schedules both queries again after a growing delay.
 */
package com.ixberia.google.purchasing;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.ixberia.sdk.AppTools;

import java.util.ArrayList;
import java.util.List;

/**
 * GooglePlay 历史订单查询
 */
public class GoogleBilling_QueryPurchases
{
    /**
     * Set only by restoreTransactions and never cleared, so every later completion on this
     * instance is reported as a restore.
     */
    boolean isRestore = false;
    /**
     * Number of queries that have reported back in the current round; reaching 2 means both types
     * are in, after which it is reset to 0.
     */
    int queryPurchasesCount = 0;
    private List<Purchase> queryAllPurchases = new ArrayList<>();

    boolean isReQuerying = false;
    long reCount = 0;

    private void ReConnection()
    {
        // Keeps a second failure, while a retry is already waiting, from scheduling another.
        if (isReQuerying) return;
        isReQuerying = true;

        reCount++;
        // The delay grows by 1000 ms per failure: 1000 ms, then 2000 ms, and so on.
        long waitTime = reCount * 1000;
        ShowLog("等待 " + waitTime + "ms 后重新查询商品购买记录");

        AppTools.postDelayed(() ->
        {
            isReQuerying = false;
            ShowLog("重新查询商品购买记录");
            queryPurchasesAsync();
        }, waitTime);
    }

    private void ShowLog(String message)
    {
        GoogleBilling.getInstance().iBilling.ShowLog(message);
    }


    private void onQueryPurchasesOk()
    {
        queryPurchasesCount++;

        if (queryPurchasesCount >= 2)
        {
            ShowLog("查询商品订单完毕");

            // The notification goes out before the purchases are handled, so listeners hear of
            // completion while acknowledge, consume or verification calls may still be pending.
            if (isRestore)
            {
                new IBillingMainThread().OnRestoreTransactions();//恢复完成
            }
            else
            {
                new IBillingMainThread().OnQueryPurchasesOk();
            }

            for (int i = 0; i < queryAllPurchases.size(); i++)
            {
                Purchase purchase = queryAllPurchases.get(i);

                String s = " 商品ID:" + purchase.getProducts().get(0);
                s += " 购买时间:" + purchase.getPurchaseTime();
                s += " 是否验证:" + purchase.isAcknowledged();
                s += " 商品购买状态:" + purchase.getPurchaseState();
                s += " 是否自定续订:" + purchase.isAutoRenewing() + "\n";
                s += " 具体内容:" + purchase.getOriginalJson();
                ShowLog(s);

                // Each purchase gets its own handler instance, because the handler keeps
                // per-purchase state in its fields.
                new GoogleBilling_HandlePurchase().HandlePurchase(purchase);
            }
            // Clearing the list and the count lets the same instance run another round without
            // reprocessing old purchases.
            queryAllPurchases.clear();
            queryPurchasesCount = 0;
        }
    }

    /**
     * 查询-[消耗和非消耗]-已有商品购买记录(异步)
     */
    private void queryPurchasesInappAsync()
    {
        List<QueryProductDetailsParams.Product> products = GoogleBilling.getInstance().Inappproducts;
        // The query is skipped when no in-app products are configured, but the skip still counts
        // toward the two reports needed.
        if (!products.isEmpty())
        {
            ShowLog("查询[消耗和非消耗]购买记录");
            QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build();

            PurchasesResponseListener listener = new PurchasesResponseListener()
            {
                @Override
                public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases)
                {
                    int responseCode = billingResult.getResponseCode();
                    if (responseCode != BillingClient.BillingResponseCode.OK)
                    {
                        ShowLog(billingResult.toString());
                        // The retry reruns both queries, not only the one that failed.
                        ReConnection();
                    }
                    else
                    {
                        queryAllPurchases.addAll(purchases);
                        onQueryPurchasesOk();
                    }
                }
            };

            GoogleBilling.getInstance().billingClient.queryPurchasesAsync(queryPurchasesParams, listener);
        }
        else
        {
            ShowLog("没有[消耗和非消耗]购买项 跳过[购买记录]查询");
            onQueryPurchasesOk();
        }
    }

    /**
     * 查询-[订阅]-已有商品购买记录(异步)
     */
    private void queryPurchasesSubsAsync()
    {
        List<QueryProductDetailsParams.Product> products = GoogleBilling.getInstance().Subsproducts;
        if (!products.isEmpty())
        {
            ShowLog("查询[订阅]购买记录");

            QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build();

            PurchasesResponseListener listener = new PurchasesResponseListener()
            {
                @Override
                public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases)
                {
                    int responseCode = billingResult.getResponseCode();
                    if (responseCode != BillingClient.BillingResponseCode.OK)
                    {
                        ShowLog(billingResult.toString());
                        ReConnection();
                    }
                    else
                    {
                        queryAllPurchases.addAll(purchases);
                        onQueryPurchasesOk();
                    }
                }
            };

            GoogleBilling.getInstance().billingClient.queryPurchasesAsync(queryPurchasesParams, listener);
        }
        else
        {
            ShowLog("没有[订阅内购项]跳过[购买记录]查询");
            onQueryPurchasesOk();
        }
    }

    /**
     * 查询商品历史购买记录
     */
    public void queryPurchasesAsync()
    {
        queryPurchasesInappAsync(); //查询-[消耗和非消耗]-已有商品购买记录
        queryPurchasesSubsAsync(); //查询-[订阅]-已有商品购买记录
    }

    /**
     * 恢复购买
     */
    public void restoreTransactions()
    {
        isRestore = true;

        queryPurchasesInappAsync(); //查询-[消耗和非消耗]-已有商品购买记录
        queryPurchasesSubsAsync(); //查询-[订阅]-已有商品购买记录
    }
}
