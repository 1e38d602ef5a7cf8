/*
 * Loads Play product details for the configured in-app and subscription lists and reports them
 * once both are in. QueryDetails starts both queries. Each query appends the JSON of every
 * returned product to productDetailsjsonArray and then removes its marker from listQueryState
 * through OnInitSuc. The second removal sends the collected array as one JSON string and, with
 * resetNonConsumable set, starts a purchase-history query. A failed query reports the error and
 * schedules a full re-query, with a delay that grows by one second per attempt.
 */
package com.ixberia.google.purchasing;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.ixberia.sdk.AppTools;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;

/**
 * GooglePlay 查询商品详情
 */
public class GoogleBilling_QueryDetails
{
    JSONArray productDetailsjsonArray = new JSONArray();
    private final String queryStateInapp = "queryInapp";
    private final String queryStateSubs = "querySubs";
    /**
     * Pending-query markers. Initialization counts as done when both are removed, whichever order
     * the two responses arrive in.
     */
    private ArrayList<String> listQueryState = new ArrayList<>(List.of(queryStateInapp, queryStateSubs));

    private void OnInitFailed(String error)
    {
        ShowLog("OnInitFailed:" + error);
        new IBillingMainThread().OnInitFailed(error);//初始化失败
        ReConnection();
    }

    private void OnInitSuc(String state)
    {
        // Once the list is empty, later calls do nothing, so success is reported at most once per
        // instance even if a re-query completes again.
        if (!listQueryState.isEmpty())
        {
            listQueryState.remove(state);
            if (listQueryState.isEmpty())
            {
                String json = productDetailsjsonArray.toString();
                new IBillingMainThread().OnInitSuc(json);

                // With resetNonConsumable set, a fresh GoogleBilling_QueryPurchases runs right
                // after init success, which passes owned purchases to GoogleBilling_HandlePurchase
                // where non-consumables get consumed.
                if (GoogleBilling.getInstance().resetNonConsumable)
                {
                    new GoogleBilling_QueryPurchases().queryPurchasesAsync(); //查询历史订单
                }
            }
        }
    }

    /**
     * Set while a re-query is scheduled, so that both queries failing together schedule only one
     * retry.
     */
    boolean isReQuerying = false;
    long reCount = 0;

    private void ReConnection()
    {
        if (isReQuerying) return;
        isReQuerying = true;

        reCount++;
        // reCount is never lowered, so waits grow 1000, 2000, 3000 ms across failures on this
        // instance.
        long waitTime = reCount * 1000;
        ShowLog("等待 " + waitTime + "ms 后重新查询商品详情");

        AppTools.postDelayed(() ->
        {
            // Cleared before QueryDetails runs so that a failure in the new attempt can schedule
            // the next retry.
            isReQuerying = false;
            ShowLog("重新查询商品详情");
            QueryDetails();
        }, waitTime);
    }

    private void ShowLog(String message)
    {
        GoogleBilling.getInstance().iBilling.ShowLog(message);
    }

    /**
     * 查询普通购买项的详情
     */
    private void queryProductDetailsInappAsync()
    {
        List<QueryProductDetailsParams.Product> products = GoogleBilling.getInstance().Inappproducts;

        // An empty list still counts as done, so an app with no in-app products reports success
        // from the subscription query alone.
        if (!products.isEmpty())
        {
            ShowLog("开始查询普通购买项详情");
            QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder().setProductList(products).build();

            ProductDetailsResponseListener listener = new ProductDetailsResponseListener()
            {
                @Override
                public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult queryProductDetailsResult)
                {
                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK)
                    {
                        ShowLog("查询普通购买项详情失败:" + billingResult.toString());
                        OnInitFailed(billingResult.toString());
                    }
                    else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                    {
                        // Each product's JSON is added as a string element, so the reported array
                        // holds strings, not nested objects.
                        List<ProductDetails> detailsList = queryProductDetailsResult.getProductDetailsList();
                        for (ProductDetails productDetails : detailsList)
                        {
                            // Takes the raw product JSON from ProductDetails.toString() as the
                            // text between jsonString=' and ', parsedJson=. A product whose string
                            // lacks that shape is left out of the array.
                            String pattern = "(?<=jsonString=').*?(?=', parsedJson=)";
                            Pattern regex = Pattern.compile(pattern);
                            Matcher matcher = regex.matcher(productDetails.toString());

                            if (matcher.find())
                            {
                                String result = matcher.group(0);
                                productDetailsjsonArray.put(result);
                            }
                        }

                        ShowLog("普通购买项详情查询成功");
                        OnInitSuc(queryStateInapp); //查询完成
                    }
                }
            };
            GoogleBilling.getInstance().billingClient.queryProductDetailsAsync(queryProductDetailsParams, listener);
        }
        else
        {
            ShowLog("没有普通购买项跳过查询");
            OnInitSuc(queryStateInapp);
        }
    }

    /**
     * 查询订阅购买项的详情
     */
    private void queryProductDetailsSubsAsync()
    {
        List<QueryProductDetailsParams.Product> products = GoogleBilling.getInstance().Subsproducts;

        if (!products.isEmpty())
        {
            ShowLog("开始查询订阅购买项详情");
            QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder().setProductList(products).build();

            ProductDetailsResponseListener listener = new ProductDetailsResponseListener()
            {
                @Override
                public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult queryProductDetailsResult)
                {
                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK)
                    {
                        ShowLog("查询订阅购买项详情失败:" + billingResult.toString());
                        OnInitFailed(billingResult.toString());
                    }
                    else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                    {
                        List<ProductDetails> detailsList = queryProductDetailsResult.getProductDetailsList();
                        for (ProductDetails productDetails : detailsList)
                        {
                            String pattern = "(?<=jsonString=').*?(?=', parsedJson=)";
                            Pattern regex = Pattern.compile(pattern);
                            Matcher matcher = regex.matcher(productDetails.toString());

                            if (matcher.find())
                            {
                                String result = matcher.group(0);
                                productDetailsjsonArray.put(result);
                            }
                        }

                        ShowLog("订阅购买项查询详情成功");
                        OnInitSuc(queryStateSubs); //查询完成
                    }
                }
            };

            GoogleBilling.getInstance().billingClient.queryProductDetailsAsync(queryProductDetailsParams, listener);
        }
        else
        {
            ShowLog("没有订阅购买项跳过查询");
            OnInitSuc(queryStateSubs);
        }
    }

    /**
     * 开始查询
     */
    public void QueryDetails()
    {
        // Both requests go out at once and their responses may arrive in either order, so
        // OnInitSuc tracks markers rather than call order.
        queryProductDetailsInappAsync();//查询普通购买项的详情
        queryProductDetailsSubsAsync(); //查询订阅的详情
    }


}
