/*
 * Static helpers that turn product configuration into Play query entries. ParseProduct reads a
 * JSON object whose Datas array lists products. It records each one as a ProductDefinition in
 * GoogleBilling's productDefinitions and adds the matching query entry to Subsproducts or
 * Inappproducts, the lists that the detail and purchase queries read later. The lookups return
 * null for unknown product IDs.
 */
package com.ixberia.google.purchasing;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.QueryProductDetailsParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleBilling_Tools
{
    public static QueryProductDetailsParams.Product GetProduct(ProductDefinition productDefinition)
    {
        // Only Subscription maps to SUBS; consumables and non-consumables are both queried as
        // INAPP.
        String productType = (productDefinition.type == ProductType.Subscription) ? BillingClient.ProductType.SUBS : BillingClient.ProductType.INAPP;

        return QueryProductDetailsParams.Product.newBuilder()
                .setProductId(productDefinition.id)
                .setProductType(productType)
                .build();
    }

    public static QueryProductDetailsParams.Product GetProduct(String productID)
    {
        ProductDefinition productDefinition = GetProductDefinition(productID);
        if (productDefinition != null)
        {
            return GetProduct(productDefinition);
        }
        else
        {
            // Returns null, rather than throwing, when the ID is not in productDefinitions.
            return null;
        }
    }

    public static ProductDefinition GetProductDefinition(String productID)
    {
        if (GoogleBilling.getInstance().productDefinitions.containsKey(productID))
        {
            return GoogleBilling.getInstance().productDefinitions.get(productID);
        }
        else
        {
            return null;
        }
    }

    public static boolean ParseProduct(String jsonString)
    {
        try
        {
            JSONObject jsonObject = new JSONObject(jsonString);
            JSONArray dataArray = jsonObject.getJSONArray("Datas");

            for (int i = 0; i < dataArray.length(); i++)
            {
                JSONObject dataObject = dataArray.getJSONObject(i);
                // A missing ProductType defaults to 1, a consumable. Type 2, for example, is also
                // stored as Consumable and, not being 3, joins Inappproducts.
                int type = 1;
                if (dataObject.has("ProductType")) type = dataObject.getInt("ProductType");
                String productId = dataObject.getString("ProductId");

                // Entries with an empty ID are skipped. A missing ProductId key makes getString
                // throw, which ends parsing with false while entries already added stay in place.
                if (productId == null || productId.equals("")) continue;
                //0非消耗品, 1消耗品, 3订阅, 其余按消耗品处理
                ProductType productTypeEnum = ProductType.Consumable;
                if (type == 1) productTypeEnum = ProductType.Consumable; //消耗品
                else if (type == 0) productTypeEnum = ProductType.NonConsumable; //非消耗品
                else if (type == 3) productTypeEnum = ProductType.Subscription; //订阅

                ProductDefinition productDefinition = new ProductDefinition(productId, productTypeEnum);
                GoogleBilling.getInstance().productDefinitions.put(productId, productDefinition);

                QueryProductDetailsParams.Product product = GoogleBilling_Tools.GetProduct(productDefinition);
                if (type == 3) GoogleBilling.getInstance().Subsproducts.add(product); //订阅
                else GoogleBilling.getInstance().Inappproducts.add(product);
            }
            return true;
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return false;
    }
}
