/*
 * Exercises UserSessionManager, a singleton that keeps the session in the USDKUSER preferences.
 * Values read back as set, while their stored strings differ from them. Logout clears the ssid and
 * the caller phone but keeps the app id and key. A login callback receives only the first result.
 * setUp gives each test an app id and key before it runs.
 */
package com.yx.common.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.yx.login.USDKIAppLoginCallback;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserSessionManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same instance serves every test, so setUp binds it to this test's Application each time.
     */
    private final UserSessionManager session = UserSessionManager.getInstance();

    @Before
    public void setUp() {
        session.setContext(app);
        session.setAppId(app, "app1");
        session.setAppKey(app, "key1");
    }

    private String stored(String key) {
        return (String) PreferencesHelper.get(app, "USDKUSER", key, "");
    }

    @Test
    public void sessionValuesAreStoredCipheredAndReadBack() {
        // getUid(app) falls back to the caller phone: it is empty before a phone is set and
        // returns the phone after.
        assertEquals("", session.getUid(app));
        session.setCallerPhone(app, "13800000001");
        assertEquals("13800000001", session.getCallerPhone());
        assertEquals("13800000001", session.getUid(app));

        session.setSsid(app, "ssid-1");
        session.setUid(app, "u42");
        assertEquals("ssid-1", session.getSsid());
        assertEquals("u42", session.getUid());
        // Each key must hold a value, and the next checks show that the stored form is not the
        // plain text.
        for (String key : new String[] {"KEY_CALLERPHONE", "KEY_SSID", "KEY_UID"}) {
            assertFalse(stored(key).isEmpty());
        }
        assertNotEquals("ssid-1", stored("KEY_SSID"));
        assertNotEquals("u42", stored("KEY_UID"));

        // The mode reads -1 until it is set.
        assertEquals(-1, session.getMode());
        session.setMode(UserSessionManager.MODE_SECONDARY);
        assertEquals(UserSessionManager.MODE_SECONDARY, session.getMode());
    }

    @Test
    public void logoutDropsSsidAndPhoneButKeepsCredentials() {
        session.setCallerPhone(app, "13800000001");
        session.setSsid(app, "ssid-1");
        // The app id and key from setUp count as credentials; an ssid alone does not make
        // isLoggedInAndConnected true.
        assertTrue(session.hasAppCredentials(app));
        assertTrue(session.hasSsid(app));
        assertFalse(session.isLoggedInAndConnected(app));

        session.logout(app);
        assertFalse(session.hasSsid(app));
        assertEquals("", session.getCallerPhone(app));
        assertTrue(session.hasAppCredentials(app));
        // Logout also adds one to the sdk_logout report counter.
        assertEquals(1, PreferencesHelper.get(app, "EVENT_COMMON_REPORT", "sdk_logout", 0));

        session.setAppKey(app, "");
        assertFalse(session.hasAppCredentials(app));
    }

    @Test
    public void aLoginCallbackGetsOneResult() {
        final List<String> results = new ArrayList<String>();
        session.setLoginCallback(new USDKIAppLoginCallback() {
            @Override
            public void onSuccess(Object result) {
                results.add("ok " + result);
            }

            @Override
            public void onFailed(Object result) {
                results.add("failed " + result);
            }
        });
        // The failure is notified first and the later success is dropped, so only "failed 1"
        // arrives.
        session.notifyLoginFailed("1");
        session.notifyLoginSuccess("0");
        assertEquals(1, results.size());
        assertEquals("failed 1", results.get(0));
    }
}
