// Stand-in for Google Play's billing service: the Robolectric runner of the runs that reach it. It
// instruments BillingClient.Builder alone, so that ShadowBillingClientBuilder applies; the whole
// billing package can't be instrumented, as R8 left constructors in it that throw before calling
// super, and those fail the verifier once instrumented.
package com.android.billingclient.api;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

public class PlayStoreTestRunner extends RobolectricTestRunner {
    public PlayStoreTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .addInstrumentedClass(BillingClient.Builder.class.getName())
                .build();
    }
}
