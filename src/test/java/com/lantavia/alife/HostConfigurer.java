/*
 * Keeps Robolectric's default instrumentation but leaves org.apache.http classes to the normal
 * class loader, so they come from the test classpath rather than the Android classes.
 */
package com.lantavia.alife;

import org.robolectric.config.AndroidConfigurer;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Interceptors;
import org.robolectric.internal.bytecode.ShadowProviders;

/**
 * Loads org.apache.http from httpclient, not from the old copies in android-all.
 */
public class HostConfigurer extends AndroidConfigurer {
    public HostConfigurer(ShadowProviders shadowProviders) {
        super(shadowProviders);
    }

    @Override
    public void configure(InstrumentationConfiguration.Builder builder, Interceptors interceptors) {
        super.configure(builder, interceptors);
        builder.doNotAcquirePackage("org.apache.http.");
    }
}
