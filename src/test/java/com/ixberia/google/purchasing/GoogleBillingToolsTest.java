/*
 * Checks GoogleBilling_Tools.ParseProduct against the shared GoogleBilling instance: the product
 * definitions it records and how it splits products between the in-app and subscription query
 * lists.
 */
package com.ixberia.google.purchasing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GoogleBillingToolsTest {
    /**
     * The singleton outlives each test, so clearProducts empties its collections before every
     * test.
     */
    private final GoogleBilling billing = GoogleBilling.getInstance();

    @Before
    public void clearProducts() {
        billing.productDefinitions.clear();
        billing.Inappproducts.clear();
        billing.Subsproducts.clear();
    }

    @Test
    public void parseProductSortsTheThreeTypesIntoTheTwoLists() {
        // Of the three entries, two land in Inappproducts and one in Subsproducts, whose entry is
        // expected to carry BillingClient.ProductType.SUBS.
        assertTrue(GoogleBilling_Tools.ParseProduct("{\"Datas\":[{\"ProductId\":\"gems\",\"ProductType\":1},"
                + "{\"ProductId\":\"noads\",\"ProductType\":0},{\"ProductId\":\"vip\",\"ProductType\":3}]}"));

        assertEquals(ProductType.Consumable, billing.productDefinitions.get("gems").type);
        assertEquals(ProductType.NonConsumable, billing.productDefinitions.get("noads").type);
        assertEquals(ProductType.Subscription, billing.productDefinitions.get("vip").type);
        assertEquals(2, billing.Inappproducts.size());
        assertEquals(1, billing.Subsproducts.size());
        assertEquals(BillingClient.ProductType.SUBS, billing.Subsproducts.get(0).zzb());
        // GetProduct finds a product by the ID it was parsed with.
        assertEquals("vip", GoogleBilling_Tools.GetProduct("vip").zza());
    }

    @Test
    public void parseProductWithoutProductIdFails() {
        // The first entry, which has an ID, is recorded before the second, which lacks one, makes
        // the parse fail; a failed parse keeps whatever it had already added.
        assertFalse(GoogleBilling_Tools.ParseProduct("{\"Datas\":[{\"ProductId\":\"gems\"},{\"ProductType\":1}]}"));
        // An entry that gives no ProductType is recorded as Consumable.
        assertEquals(ProductType.Consumable, billing.productDefinitions.get("gems").type);
        assertEquals(1, billing.productDefinitions.size());
    }
}
