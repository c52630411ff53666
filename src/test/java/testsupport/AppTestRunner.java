package testsupport;

import localserver.AppServer;
import localserver.ProximityServer;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Runs the tests against the server stand-ins of stubs/, started once on free local ports before
 * any Application is made, and points the app at them through the settings it reads. Their classes
 * are shared with the sandbox, so a test sees the same servers.
 */
public class AppTestRunner extends RobolectricTestRunner {

    public static final AppServer APP_SERVER;

    public static final ProximityServer PROXIMITY_SERVER;

    static {
        try {
            APP_SERVER = AppServer.start(0);
            PROXIMITY_SERVER = ProximityServer.start(0);
        } catch (java.io.IOException e) {
            throw new ExceptionInInitializerError(e);
        }
        System.setProperty("emozioni.server", APP_SERVER.baseUrl());
        System.setProperty("zenvebex.server", PROXIMITY_SERVER.configurationEndpoint());
    }

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("localserver")
                .doNotAcquirePackage("testsupport")
                .build();
    }
}
