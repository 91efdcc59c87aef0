/*
 * Robolectric test that checkPreventForceOut moves the HTTP server to the host the stub returns.
 * Later hosts and brand-info requests go there, and a second check without hosts keeps the moved
 * server.
 */
package com.yx.common.brand;

import static org.junit.Assert.assertEquals;

import com.yx.SdkTestSupport;
import com.yx.common.net.api.ApiUrls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.SdkServerStub;

@RunWith(RobolectricTestRunner.class)
public class PreventForceOutBizTest extends SdkTestSupport {
    @Test
    public void hostsMoveLaterRequestsAndNoHostsKeepTheServer() throws Exception {
        SdkServerStub moved = new SdkServerStub();
        try {
            // The original stub answers /api/hosts with the moved stub's URL.
            server.hostsServer = moved.url();
            PreventForceOutBiz.checkPreventForceOut(app, null);
            await(() -> moved.url().equals(ApiUrls.getHttpServer()));

            // The moved stub has no hostsServer set, so this check must leave the server where it
            // is.
            PreventForceOutBiz.checkPreventForceOut(app, null);
            await(() -> moved.requests.contains("/api/hosts"));
            BrandInfoSync.requestBrandInfo(app, null);
            await(() -> moved.requests.contains("/api/brand/info"));
            assertEquals(moved.url(), ApiUrls.getHttpServer());
            // The original stub saw only the first hosts request.
            assertEquals("[/api/hosts]", server.requests.toString());
        } finally {
            moved.close();
        }
    }
}
