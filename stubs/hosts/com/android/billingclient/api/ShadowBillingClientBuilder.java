// Stand-in for Google Play's billing service: a Robolectric shadow of BillingClient.Builder, named in
// robolectric.properties, so that the library's own builder chain hands back the store stand-in,
// PlayStoreBillingClient, with the library's purchases listener.
package com.android.billingclient.api;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(BillingClient.Builder.class)
public class ShadowBillingClientBuilder {
    @RealObject
    private BillingClient.Builder realBuilder;
    private PurchasesUpdatedListener listener;

    @Implementation
    protected BillingClient.Builder setListener(PurchasesUpdatedListener listener) {
        this.listener = listener;
        return realBuilder;
    }

    /**
     * Unlike the real builder, build() checks nothing, so a missing listener throws no exception.
     */
    @Implementation
    protected BillingClient build() {
        return new PlayStoreBillingClient(listener);
    }
}
