/*
 * Robolectric tests of BuildManager. Registration must keep a base URL set beforehand, count calls
 * in the USDKBuild preferences, toast the SDK version only outside mode 3 and switch logging by
 * mode. setBuild must pick the default base URL in mode 3 and reject modes outside 0 to 3.
 */
package com.yx.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.yx.common.net.api.ApiUrls;
import com.yx.common.session.PreferencesHelper;
import com.yx.contacts.Logger;
import com.yx.usdk.call.USDKCallManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BuildManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Logs the text and then looks for it in ShadowLog, so the result is true only if Logger
     * actually emitted it, which probes whether logging is on.
     */
    private static boolean logs(String text) {
        Logger.info("BuildManagerTest", text);
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BuildManagerTest")) {
            if (item.msg.equals(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void registrationKeepsTheGivenServerCountsAndSwitchesLogs() {
        // Set before registering, so the assertion below shows that registration leaves an
        // existing base URL alone.
        ApiUrls.setBaseUrl(app, "http://127.0.0.1:1/");
        BuildManager.setBuildType(BuildManager.BUILD_MODE_2);
        BuildManager.registerOnce(app);

        assertEquals("http://127.0.0.1:1/", ApiUrls.getBaseUrl(app));
        // The first registerOnce stores count 1 under SP_KEY_REGISTERCOUNT in the USDKBuild file.
        assertEquals(1, PreferencesHelper.get(app, "USDKBuild", "SP_KEY_REGISTERCOUNT", 0));
        assertTrue(ShadowToast.getTextOfLatestToast().contains(USDKCallManager.UXIN_CALL_SDK_VERSION));
        assertTrue(logs("debug build"));

        // After switching to release mode 3, registering again raises the count to 2 but adds no
        // toast, so the total stays 1.
        BuildManager.setBuild(app, BuildManager.BUILD_MODE_3);
        BuildManager.registerOnce(app);
        assertEquals(2, PreferencesHelper.get(app, "USDKBuild", "SP_KEY_REGISTERCOUNT", 0));
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("http://127.0.0.1:1/", ApiUrls.getBaseUrl(app));
        // In mode 3 the probe text never reaches the log.
        assertTrue(!logs("release build"));
    }

    @Test
    public void releaseModeWithoutServerOrAfterTestModeTakesTheDefaultAndUnknownModesAreRefused() {
        // With no base URL set, mode 3 takes the default, and passing through test mode 1 does not
        // change that.
        BuildManager.setBuild(app, BuildManager.BUILD_MODE_3);
        assertEquals("http://sdk.provider.example/", ApiUrls.getBaseUrl(app));
        BuildManager.setBuild(app, BuildManager.BUILD_MODE_1);
        BuildManager.setBuild(app, BuildManager.BUILD_MODE_3);
        assertEquals("http://sdk.provider.example/", ApiUrls.getBaseUrl(app));
        // -1 and 4 lie just outside the valid range; both setters must throw
        // IllegalArgumentException.
        for (int mode : new int[] {-1, 4}) {
            try {
                BuildManager.setBuild(app, mode);
                fail("mode " + mode);
            } catch (IllegalArgumentException expected) {
            }
            try {
                BuildManager.setBuildType(mode);
                fail("mode " + mode);
            } catch (IllegalArgumentException expected) {
            }
        }
        // The refused calls leave the last accepted mode, 3, in place.
        assertEquals(BuildManager.BUILD_MODE_3, BuildManager.getBuildType());
    }
}
