/*
 * Replaces only the per-test class-loading setup and keeps everything else from
 * RobolectricTestRunner.
 */
package org.zalmera.webclient;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric's runner, but the sandbox leaves org.apache.http to httpclient's jar: android-all's
 * old copies of those classes break DefaultHttpClient on https.
 */
public class AppTestRunner extends RobolectricTestRunner {

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Builds on the default configuration, and also keeps the runner class itself out of the
        // sandbox loader alongside the org.apache.http packages.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.")
                .doNotAcquireClass(AppTestRunner.class)
                .build();
    }
}
