/*
 * Checks USDKTcpProxy driving USDKCoreService through the USDKCommunication binder interface. It
 * covers binding, the TCP login, passing the login answer to the session callback through
 * receiverMessage, closing, reconnecting, discarding and a dropped service connection. It also
 * checks that USDKYxMessage survives a Parcel round trip and that a proxy never bound does
 * nothing.
 */
package com.yx.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ServiceConnection;
import android.os.Parcel;

import com.yx.SdkTestSupport;
import com.yx.login.USDKIAppLoginCallback;
import com.yx.network.tcp.Heartbeat;
import com.yx.network.tcp.TcpLinkTest;
import com.yx.network.tcp.USDKCommunication;
import com.yx.network.tcp.USDKTcpProxy;
import com.yx.network.tcp.USDKYxMessage;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CoreServiceTest extends SdkTestSupport {
    private final USDKTcpProxy proxy = new USDKTcpProxy();

    @Test
    public void proxyBindsConnectsDeliversLoginAnswerAndDiscards() throws Exception {
        // Robolectric creates the service; onBind returns its binder, and asInterface wraps it as
        // the interface.
        USDKCommunication service = USDKCommunication.Stub.asInterface(
                Robolectric.buildService(USDKCoreService.class).get().onBind(null));
        while (service.getYxMessage(true) != null) { } // answers queued by earlier runs
        TcpLinkTest.logIn(app, server);
        List<Object> answers = new CopyOnWriteArrayList<Object>();
        session.setLoginCallback(new USDKIAppLoginCallback() {
            public void onSuccess(Object o) { answers.add(o); }
            public void onFailed(Object o) { answers.add("failed " + o); }
        });

        // Connecting is asynchronous, so the next line waits on isConnecting.
        proxy.autoConnectTcpService(app, session.getSsid(app), session.getUid(app), null);
        await(proxy::isConnecting);
        // Each poll calls receiverMessage, which is how the login answer reaches the session
        // callback.
        await(() -> {
            proxy.receiverMessage(true);
            return !answers.isEmpty();
        });
        assertEquals("{\"result\":0,\"msg\":\"login ok\"}", answers.get(0));

        // Closing drops the connection, and reconnecting makes the server record a second login.
        proxy.closeTcpConnect();
        assertFalse(proxy.isConnecting());
        proxy.reconnectTcp();
        await(() -> server.loginResults.size() == 2 && proxy.isConnecting());
        // Discarding stops the heartbeat, clears mCommunication and unbinds exactly one service
        // connection.
        proxy.discardTcpService();
        assertFalse(Heartbeat.getInstance().isConnected());
        assertNull(proxy.mCommunication);
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());

        proxy.autoConnectTcpService(app, session.getSsid(app), session.getUid(app), null);
        await(proxy::isConnecting);
        ServiceConnection bound = shadowOf(app).getBoundServiceConnections().get(0);
        // Simulates the service going away; the link stops and the ssid is cleared, so the session
        // is no longer logged in and connected.
        bound.onServiceDisconnected(null);
        assertFalse(Heartbeat.getInstance().isConnected());
        assertFalse(session.hasSsid(app));
        assertFalse(session.isLoggedInAndConnected(app));
    }

    private static USDKYxMessage roundTrip(USDKYxMessage message) {
        Parcel parcel = Parcel.obtain();
        message.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        USDKYxMessage copy = USDKYxMessage.CREATOR.createFromParcel(parcel);
        // createFromParcel must consume every byte written, so writer and reader agree on the
        // layout.
        assertEquals(parcel.dataSize(), parcel.dataPosition());
        parcel.recycle();
        return copy;
    }

    @Test
    public void messageSurvivesParcelWithAndWithoutBodyAndWithAnEstimatedLength() {
        byte[] head = {'{', '}'}, body = {1, 2, 3};
        USDKYxMessage copy = roundTrip(new USDKYxMessage(head, body, 2, 3));
        assertArrayEquals(head, copy.getHeadbyte());
        assertArrayEquals(body, copy.getBodybyte());
        assertEquals(3, copy.getBodyLength());
        // A body length given as an estimate, and a packet type, cross as they are.
        copy = roundTrip(new USDKYxMessage(head, body, null, 2, 10, 7));
        assertArrayEquals(body, copy.getBodybyte());
        assertEquals(7, copy.getPacketType());

        // A null body crosses as null, not as an empty array.
        copy = roundTrip(new USDKYxMessage(head, null, 2, 0));
        assertArrayEquals(head, copy.getHeadbyte());
        assertNull(copy.getBodybyte());
        assertEquals(2, copy.getHeadLength());
    }

    @Test
    public void unboundProxyCallsDoNothing() {
        // With no binding, every call returns without effect: no bound connections, no requests
        // and no heartbeat.
        proxy.reconnectTcp();
        proxy.closeTcpConnect();
        proxy.receiverMessage(true);
        proxy.discardTcpService();
        assertFalse(proxy.isConnecting());
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        assertTrue(server.requests.isEmpty());
        assertFalse(Heartbeat.getInstance().isConnected());
    }
}
