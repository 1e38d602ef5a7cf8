/*
 * Exercises billing end to end through Purchasing, with PlayStoreBillingClient as the store and
 * UnityBilling recording what Unity would receive. Each test starts from a reset store and emptied
 * GoogleBilling collections, launches IxberiaActivity, parses three products and initializes.
 * Purchases then go through BuyProduct, verification, ConfirmPendingPurchase and restore, and the
 * tests check both Unity's answers and what the store says is owned.
 */
package com.ixberia.google.purchasing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.PlayStoreBillingClient;
import com.android.billingclient.api.PlayStoreTestRunner;
import com.ixberia.activity.IxberiaActivity;
import com.ixberia.example.UnityBilling;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

@RunWith(PlayStoreTestRunner.class)
public class PurchasingTest {
    /**
     * Replaced on every init, so answers from before a re-init are no longer visible.
     */
    private UnityBilling unity;

    @Before
    public void startGame() {
        // Resets the store between tests; the billing singleton keeps its maps, so they are
        // emptied too, along with the waiting purchases and the reset flag.
        PlayStoreBillingClient.reset();
        GoogleBilling billing = GoogleBilling.getInstance();
        billing.productDefinitions.clear();
        billing.Inappproducts.clear();
        billing.Subsproducts.clear();
        billing.handlePurchaseMap.clear();
        billing.resetNonConsumable = false;
        // Must come before init, because GoogleBilling builds its client on Unity's current
        // activity.
        Robolectric.buildActivity(IxberiaActivity.class).setup();
        GoogleBilling_Tools.ParseProduct("{\"Datas\":[{\"ProductId\":\"gems\",\"ProductType\":1},"
                + "{\"ProductId\":\"noads\",\"ProductType\":0},{\"ProductId\":\"vip\",\"ProductType\":3}]}");
        init();
    }

    private void init() {
        unity = new UnityBilling();
        // Init connects asynchronously, so the looper is idled to let the details answer arrive.
        Purchasing.Init(unity, "public-key", 0);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private JSONObject paidPurchase(String productID, String userId) throws Exception {
        // Only the next purchase flow is paid; without this call the purchase fails, as
        // unpaidAndUnregisteredPurchasesFail shows.
        PlayStoreBillingClient.payNextFlow();
        Purchasing.BuyProduct(productID, userId);
        idle();
        // A paid purchase reaches Unity as OnVerification, not OnPurchaseSuc; success is reported
        // only after ConfirmPendingPurchase.
        return new JSONObject(unity.last("OnVerification"));
    }

    @Test
    public void initAnswersTheDetailsOfBothLists() throws Exception {
        // OnInitSuc carries a JSON array whose items are themselves JSON strings, one per product
        // from both lists.
        JSONArray details = new JSONArray(unity.last("OnInitSuc"));
        Set<String> ids = new HashSet<>();
        for (int i = 0; i < details.length(); i++) {
            ids.add(new JSONObject(details.getString(i)).getString("productId"));
        }
        assertEquals(Set.of("gems", "noads", "vip"), ids);
    }

    @Test
    public void failedDetailsQueryAnswersInitFailedThenRetries() {
        PlayStoreBillingClient.setNetworkDown(true);
        init();
        assertTrue(unity.last("OnInitFailed").contains("NETWORK_ERROR"));
        assertNull(unity.last("OnInitSuc"));

        PlayStoreBillingClient.setNetworkDown(false);
        // Advancing the clock by one second lets the retry scheduled after the failure run, and
        // this time it succeeds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotNull(unity.last("OnInitSuc"));
    }

    @Test
    public void paidConsumableIsVerifiedThenConsumedOnConfirm() throws Exception {
        JSONObject verification = paidPurchase("gems", "user-42");
        assertEquals("gems", verification.getString("productId"));
        // The user ID passed to BuyProduct comes back in both serverOrderId and payload.
        assertEquals("user-42", verification.getString("serverOrderId"));
        assertEquals("user-42", verification.getString("payload"));
        assertFalse(verification.getString("signature").isEmpty());
        // Verification alone consumes nothing: the store still owns gems until the purchase is
        // confirmed.
        assertTrue(PlayStoreBillingClient.owns("gems"));

        Purchasing.ConfirmPendingPurchase("gems");
        idle();
        assertEquals("gems", new JSONObject(unity.last("OnPurchaseSuc")).getString("productId"));
        // Consumed on confirmation, so gems is no longer owned.
        assertFalse(PlayStoreBillingClient.owns("gems"));
    }

    @Test
    public void unpaidAndUnregisteredPurchasesFail() {
        Purchasing.BuyProduct("gems", "user-42");
        idle();
        // An unpaid flow and an ID missing from the parsed products both fail, with that ID first
        // in the answer.
        assertTrue(unity.last("OnPurchaseFailed").startsWith("gems, "));

        Purchasing.BuyProduct("coins", "user-42");
        idle();
        assertTrue(unity.last("OnPurchaseFailed").startsWith("coins, "));
        // Neither path reaches verification or leaves gems owned.
        assertNull(unity.last("OnVerification"));
        assertFalse(PlayStoreBillingClient.owns("gems"));
    }

    @Test
    public void restoreSendsEachOwnedPurchaseToVerification() throws Exception {
        paidPurchase("gems", "user-42");
        // A fresh init creates a new recorder, so the OnVerification checked below comes from the
        // restore, not from the purchase.
        init();

        Purchasing.RestoreTransactions();
        idle();
        assertNotNull(unity.last("OnRestoreTransactions"));
        assertEquals("user-42", new JSONObject(unity.last("OnVerification")).getString("payload"));
    }

    @Test
    public void resetNonConsumableConsumesItOnInit() throws Exception {
        // noads is paid but never confirmed, and the flag is set before re-init; the init's
        // purchase query then consumes it, answers OnQueryPurchasesOk and shows a toast naming the
        // product.
        paidPurchase("noads", "user-42");
        GoogleBilling.getInstance().resetNonConsumable = true;
        init();

        assertNotNull(unity.last("OnQueryPurchasesOk"));
        assertFalse(PlayStoreBillingClient.owns("noads"));
        assertEquals("重置非消耗项[noads]成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void nonConsumableAndSubscriptionAreAcknowledgedNotConsumedOnConfirm() throws Exception {
        // Both types stay owned after confirmation, unlike the consumable in
        // paidConsumableIsVerifiedThenConsumedOnConfirm.
        for (String productID : new String[] {"noads", "vip"}) {
            paidPurchase(productID, "user-42");
            Purchasing.ConfirmPendingPurchase(productID);
            idle();
            assertEquals(productID, new JSONObject(unity.last("OnPurchaseSuc")).getString("productId"));
            assertTrue(PlayStoreBillingClient.owns(productID));
        }
    }
}
