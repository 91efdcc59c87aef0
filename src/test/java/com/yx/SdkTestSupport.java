package com.yx;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.yx.common.net.api.ApiUrls;
import com.yx.common.session.UserSessionManager;
import com.yx.network.tcp.Heartbeat;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowLooper;

import stubs.AndroidHost;
import stubs.SdkServerStub;

/**
 * The host's part and the server stand-in around each test, as an app using the SDK has them.
 */
public abstract class SdkTestSupport {
    protected Application app;
    protected SdkServerStub server;
    protected UserSessionManager session = UserSessionManager.getInstance();

    @Before
    public void startHostAndServer() throws Exception {
        app = AndroidHost.setUp();
        server = new SdkServerStub();
        session.setContext(app);
        ApiUrls.setHttpServer(null);
        ApiUrls.setBaseUrl(app, server.url());
    }

    @After
    public void stopServer() {
        Heartbeat.getInstance().disconnect(app);
        server.close();
    }

    /** Waits up to ten seconds, running the main looper, until the condition holds. */
    protected static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }
}
