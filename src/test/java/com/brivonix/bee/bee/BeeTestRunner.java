package com.brivonix.bee.bee;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric's runner, loading the stand-in server (package server) outside the test sandboxes,
 * so that one server and its state serve every test of the run; org.json too, so that tests can
 * pass the server's rows to and from it.
 */
public class BeeTestRunner extends RobolectricTestRunner {

    public BeeTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("server.")
                .doNotAcquirePackage("org.json.")
                .build();
    }
}
