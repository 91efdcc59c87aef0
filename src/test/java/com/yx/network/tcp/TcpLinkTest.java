/*
 * Runs the whole link against the test server. An SMS login gives an ssid, then USDKCsAddressUtil
 * fetches the CS address and opens the TCP connection, and the server records the version payload
 * and the login results. Frames the client receives are checked in UGoManager's received list by
 * type and op. The server then pushes ops after which the client sends a heartbeat, reconnects and
 * logs in again, or drops the link and the session. logIn and body are static so other tests can
 * reuse them.
 */
package com.yx.network.tcp;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.gl.softphone.UGoManager;
import com.yx.SdkTestSupport;
import com.yx.common.interfaces.USDKCallBack;
import com.yx.common.session.UserSessionManager;
import com.yx.login.LoginManager;
import com.yx.network.http.USDKCsAddressUtil;
import com.yx.usdk.call.USDKCallManager;

import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.SdkServerStub;

@RunWith(RobolectricTestRunner.class)
public class TcpLinkTest extends SdkTestSupport {
    private final List<byte[]> ugo = UGoManager.getInstance().received;

    /** An SMS-code login through LoginManager: the session then holds an ssid the stand-in issued. */
    public static void logIn(Context app, SdkServerStub server) throws Exception {
        server.loginKey = "key";
        // The phone is set first because the server issues the code keyed by it; the callbacks are
        // ignored and the waits below follow progress instead.
        UserSessionManager.getInstance().setCallerPhone(app, "13800000002");
        LoginManager.getInstance().reqeustIdentifyCode(app, server.url(), "key", "acc", "app1", r -> { });
        // The code request is asynchronous, so the code must be issued before it is used.
        await(() -> server.codes.containsKey("13800000002"));
        LoginManager.getInstance().userLogin(app, server.url(), "acc", "key", server.codes.get("13800000002"),
                "app1", r -> { });
        await(() -> UserSessionManager.getInstance().hasSsid(app));
    }

    /** Checks a frame handed to UGo (2-byte head and body lengths, JSON head, body); returns its body. */
    static String body(byte[] f, int type, int op) throws Exception {
        // Lengths are big-endian unsigned 16-bit values; masking keeps bytes above 127 from going
        // negative, so 0x01, 0x2C gives 300.
        int hl = (f[0] & 0xff) << 8 | f[1] & 0xff, bl = (f[2] & 0xff) << 8 | f[3] & 0xff;
        // The frame must hold exactly the two lengths plus the head and the body.
        assertEquals(4 + hl + bl, f.length);
        JSONObject head = new JSONObject(new String(f, 4, hl, UTF_8));
        assertEquals(type, head.getInt("type"));
        assertEquals(op, head.getInt("op"));
        return new String(f, 4 + hl, bl, UTF_8);
    }

    private void connect() throws Exception {
        logIn(app, server);
        BlockingQueue<Object> done = new ArrayBlockingQueue<Object>(1);
        USDKCsAddressUtil.getCsAndConnectTcp(app, new USDKCallBack() {
            public void onSuccess(Object o) { done.add("ok " + o); }
            public void onFailed(Object o) { done.add("failed " + o); }
        });
        // Success reports the address it connected to: loopback and the server's CS port.
        assertEquals("ok 127.0.0.1:" + server.csPort(), done.poll(10, TimeUnit.SECONDS));
        // Waits until the server has recorded the TCP login.
        await(() -> server.loginResults.size() == 1);
    }

    @Test
    public void linkLogsInAndHandsFramesToUGo() throws Exception {
        ugo.clear();
        connect();
        // The version payload the server got is the pb consult bytes.
        assertEquals(new String(USDKCallManager.getPbConsult(app), UTF_8), server.versionPayload);
        assertEquals(Integer.valueOf(0), server.loginResults.get(0));
        await(() -> ugo.size() == 2);
        // Type 0 op 5 carries a randcode, then type 0 op 1 carries the login answer, after which
        // systemState is 0.
        assertTrue(body(ugo.get(0), 0, 5).startsWith("{\"randcode\":"));
        assertEquals("{\"result\":0,\"msg\":\"login ok\"}", body(ugo.get(1), 0, 1));
        assertEquals(0, UGoManager.getInstance().systemState);

        // A pushed type 10 op 3 frame reaches UGo with its body unchanged.
        server.push(10, 3, "{\"call\":\"c1\"}");
        await(() -> ugo.size() == 3);
        assertEquals("{\"call\":\"c1\"}", body(ugo.get(2), 10, 3));
    }

    @Test
    public void serverOpsHeartbeatReconnectAndKickOut() throws Exception {
        connect();
        long before = Heartbeat.lastReceiveTime;
        // After op 8 the server counts one heartbeat and lastReceiveTime moves forward.
        server.push(0, 8, "");
        await(() -> server.heartbeats.get() == 1 && Heartbeat.lastReceiveTime > before);

        // Op 7 leads to a reconnect and a second login with result 0.
        server.push(0, 7, "");
        await(() -> server.loginResults.size() == 2 && Heartbeat.getInstance().isConnected());
        assertEquals(Integer.valueOf(0), server.loginResults.get(1));

        // Op 6 disconnects the link and clears the ssid and the caller phone.
        server.push(0, 6, "");
        await(() -> !Heartbeat.getInstance().isConnected() && !session.hasSsid(app)
                && session.getCallerPhone(app).isEmpty());
    }
}
