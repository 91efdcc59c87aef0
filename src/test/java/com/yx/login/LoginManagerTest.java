/*
 * Drives LoginManager through the SMS-code login and the ssid refresh in AuthRequester against the
 * test server. Callback results are string codes collected in a queue: "0" for success, "2" when
 * the request carries another login key, "4" for a wrong code, and "1" for missing input or no
 * network, answered before any request is made. The server issues codes keyed by the caller phone
 * set in setUpApp and maps each ssid it issues to a uid.
 */
package com.yx.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.yx.SdkTestSupport;
import com.yx.login.net.AuthRequester;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginManagerTest extends SdkTestSupport {
    private static final String KEY = "login-key";
    /**
     * A capacity of 4 fits the four immediate answers in missingInputAnswersOneWithoutARequest.
     */
    private final BlockingQueue<String> answers = new ArrayBlockingQueue<String>(4);
    private final LoginManager login = LoginManager.getInstance();

    @Before
    public void setUpApp() {
        server.loginKey = KEY;
        session.setCallerPhone(app, "13800000001");
    }

    private void requestCode(String loginKey, String appId) {
        login.reqeustIdentifyCode(app, server.url(), loginKey, "acc1", appId, new USDKRequestIdentifyCallBack() {
            @Override
            public void identifyResult(String result) {
                answers.add(result);
            }
        });
    }

    private void userLogin(String accountId, String code) {
        login.userLogin(app, server.url(), accountId, KEY, code, "app1", new USDKLoginCallBack() {
            @Override
            public void loginResult(String result) {
                answers.add(result);
            }
        });
    }

    private String answer() throws InterruptedException {
        // Returns null if no answer comes within ten seconds, which then fails the caller's
        // equality check.
        return answers.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void wholeLoginStoresIssuedSsidAndUid() throws Exception {
        requestCode(KEY, "app1");
        assertEquals("0", answer());
        String code = server.codes.get("13800000001");
        // The issued code passes the "sms" check before it is used to log in.
        assertTrue(login.checkIdentifyCode(app, server.url(), "sms", code, "app1"));

        userLogin("acc1", code);
        assertEquals("0", answer());
        String ssid = session.getSsid(app);
        // The uid stored in the session is the one the server mapped to the stored ssid.
        assertEquals(server.ssids.get(ssid), session.getUid(app));
        assertTrue(session.hasSsid(app));
    }

    @Test
    public void wrongCodeAndBadSignAreRefused() throws Exception {
        requestCode("other-key", "app1");
        assertEquals("2", answer());
        assertNull(server.codes.get("13800000001"));

        requestCode(KEY, "app1");
        assertEquals("0", answer());
        // Picks a six-digit code that cannot equal the issued one.
        userLogin("acc1", "000000".equals(server.codes.get("13800000001")) ? "111111" : "000000");
        assertEquals("4", answer());
        assertFalse(session.hasSsid(app));
    }

    @Test
    public void missingInputAnswersOneWithoutARequest() throws Exception {
        requestCode("", "app1");
        requestCode(KEY, "");
        userLogin("", "123456");
        userLogin("acc1", "");
        for (int i = 0; i < 4; i++) {
            // poll has no timeout here, so each "1" must already be queued when the call returns.
            assertEquals("1", answers.poll());
        }
        assertTrue(server.requests.isEmpty());
        // A code containing a letter and an empty code are both rejected.
        assertFalse(login.checkIdentifyCode(app, server.url(), "sms", "12a4", "app1"));
        assertFalse(login.checkIdentifyCode(app, server.url(), "sms", "", "app1"));
    }

    @Test
    public void noNetworkAnswersOne() throws Exception {
        // Clearing the active network makes both calls answer "1" at once.
        org.robolectric.Shadows.shadowOf((android.net.ConnectivityManager) app.getSystemService(
                android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        requestCode(KEY, "app1");
        userLogin("acc1", "123456");
        assertEquals("1", answers.poll());
        assertEquals("1", answers.poll());
        assertTrue(server.requests.isEmpty());
    }

    @Test
    public void refreshTradesAKnownSsidOnly() throws Exception {
        requestCode(KEY, "app1");
        answer();
        userLogin("acc1", server.codes.get("13800000001"));
        answer();
        String old = session.getSsid(app);

        // Refreshing with the current ssid returns a new ssid mapped to the same uid.
        JSONObject fresh = AuthRequester.refreshSsid(app, server.url() + "ssid/refresh", "acc1", "app1", old, KEY);
        assertNotNull(fresh);
        assertEquals(0, fresh.getInt("result"));
        assertFalse(old.equals(fresh.getString("ssid")));
        assertEquals(session.getUid(app), server.ssids.get(fresh.getString("ssid")));

        JSONObject again = AuthRequester.refreshSsid(app, server.url() + "ssid/refresh", "acc1", "app1", old, KEY);
        // The old ssid was already traded, so a second refresh with it answers result 5.
        assertEquals(5, again.getInt("result"));
    }
}
