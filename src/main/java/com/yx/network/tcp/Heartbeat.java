/*
 * Keeps one TCP link per process alive through a lazily created singleton. connect tears down any
 * earlier link and opens a SocketConnection with this instance as its exception listener. It then
 * sends a packType 1 message and starts a daemon Timer that sends a packType 2 message every
 * minute. sendHeartbeat arms a 20-second task on that same timer that drops the link, and
 * handleResponse disarms it. A disconnect call, a connection exception and an unanswered heartbeat
 * all end in the same teardown, which cancels the timer and closes the socket.
 */
package com.yx.network.tcp;

import android.content.Context;

import com.yx.contacts.Logger;
import com.yx.network.interfaces.USDKOnTcpConnectionException;
import com.yx.usdk.call.USDKCallManager;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 心跳: owns the SocketConnection to the CS, sends the version frame, then heartbeats on a timer,
 * and ends the link when a heartbeat gets no answer or the connection fails.
 */
public class Heartbeat implements USDKOnTcpConnectionException {
    private static final String TAG = USDKCallManager.TAG_USDK;
    /**
     * The first heartbeat goes out 60 000 ms after connect, then one goes out every 60 000 ms.
     */
    private static final long HEARTBEAT_INTERVAL = 60 * 1000;
    /**
     * If handleResponse is not called within 20 000 ms of sendHeartbeat, the link is dropped.
     */
    private static final long RESPONSE_TIMEOUT = 20 * 1000;
    /**
     * Passed to SocketConnection.connect; 180 000 ms spans three heartbeat intervals.
     */
    private static final int READ_TIMEOUT = 3 * 60 * 1000;

    public static long lastSendTime = 0;
    public static long lastReceiveTime = 0;

    private SocketConnection connection;
    private Timer timer;
    private TimerTask responseTimeout;

    private Heartbeat() {
    }

    /**
     * The holder class is initialized on the first getInstance call, so the instance is created
     * lazily, and the JVM runs that creation once even under concurrent first calls.
     */
    private static class SingletonHolder {
        private static final Heartbeat INSTANCE = new Heartbeat();
    }

    public static Heartbeat getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Replaces any current link. Blocks until connected or failed.
     */
    public synchronized boolean connect(Context context, String ip, int port) {
        // Runs first so a second connect leaves no old timer or socket running; if the connect
        // below fails, the instance stays disconnected.
        disconnect(context);
        SocketConnection conn = new SocketConnection();
        // Registered before connecting so that failures during the link's life reach
        // onTcpConnectionException.
        conn.setExceptionListener(this);
        if (!conn.connect(context, ip, port, READ_TIMEOUT)) {
            return false;
        }
        // Stored only after success, so isConnected and sendMessage never see a half-opened
        // connection.
        connection = conn;
        USDKYxMessage version = new USDKYxMessage();
        version.packType = 1;
        conn.sendMessage(version);
        // A daemon timer does not keep the JVM alive; its thread also runs the response-timeout
        // tasks.
        timer = new Timer(true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                handleHeartbeatTimeout();
            }
        }, HEARTBEAT_INTERVAL, HEARTBEAT_INTERVAL);
        return true;
    }

    public boolean isConnected() {
        // Read once, so the null check and the call use the same object even if disconnect clears
        // the field in between.
        SocketConnection conn = connection;
        return conn != null && conn.isSocketOpen();
    }

    public void sendMessage(USDKYxMessage message) {
        SocketConnection conn = connection;
        if (conn != null) {
            conn.sendMessage(message);
        }
    }

    /**
     * Synchronized with connect and the timeout methods; the context is not used here, which lets
     * the timer and exception paths pass null.
     */
    public synchronized void disconnect(Context context) {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        responseTimeout = null;
        SocketConnection conn = connection;
        // Cleared before close, so concurrent senders stop finding this connection.
        connection = null;
        if (conn != null) {
            Logger.info(TAG, "断开TCP连接");
            // Detached first, so this instance gets no more exception callbacks from the
            // connection being closed.
            conn.clearExceptionListener();
            conn.close();
        }
    }

    /**
     * Called by PacketWriter as a heartbeat goes out: the answer is awaited from now on.
     */
    public synchronized void sendHeartbeat() {
        // No timer means no live link, so no answer is awaited.
        if (timer == null) {
            return;
        }
        // Only one timeout stays pending, because a newer heartbeat restarts the 20 s wait.
        // Example: a heartbeat sent at 60 s and left unanswered drops the link at 80 s.
        if (responseTimeout != null) {
            responseTimeout.cancel();
        }
        responseTimeout = new TimerTask() {
            @Override
            public void run() {
                Logger.error(TAG, "心跳无应答, 断开连接");
                // A null context is accepted because disconnect does not use it.
                disconnect(null);
            }
        };
        timer.schedule(responseTimeout, RESPONSE_TIMEOUT);
    }

    /**
     * The server answered the heartbeat.
     */
    public synchronized void handleResponse() {
        if (responseTimeout != null) {
            responseTimeout.cancel();
            responseTimeout = null;
        }
    }

    /**
     * Sends a heartbeat now.
     */
    public void handleHeartbeatTimeout() {
        USDKYxMessage heartbeat = new USDKYxMessage();
        heartbeat.packType = 2;
        sendMessage(heartbeat);
    }

    @Override
    public void onTcpConnectionException(TcpConnectionException exception) {
        Logger.error(TAG, "TCP连接异常 code=" + exception.getCode());
        disconnect(null);
    }
}
