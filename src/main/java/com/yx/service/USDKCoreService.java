/*
 * Android bound service whose binder lets a client start, restart, check and drop the TCP link
 * held by the Heartbeat singleton, and take queued messages. Messages arrive through the static
 * addMessage, which ServerOpHandler calls on the read side. They leave one at a time, oldest
 * first, through getYxMessage. Link setup goes through USDKCsAddressUtil, whose callback only logs
 * the outcome.
 */
package com.yx.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.yx.common.interfaces.USDKCallBack;
import com.yx.contacts.Logger;
import com.yx.network.http.USDKCsAddressUtil;
import com.yx.network.tcp.Heartbeat;
import com.yx.network.tcp.USDKCommunication;
import com.yx.network.tcp.USDKYxMessage;
import com.yx.usdk.call.USDKCallManager;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 核心服务: holds the TCP link to the CS and queues the messages that the app drains.
 */
public class USDKCoreService extends Service {
    public static final String START_ACTION = "com.yx.service.USDKCoreService.START";

    /**
     * Static and lock-free, so read-side producers and binder threads can add and poll
     * concurrently, and every instance of the service in the process shares this one queue.
     */
    private static final Queue<USDKYxMessage> messages = new ConcurrentLinkedQueue<USDKYxMessage>();

    public static void addMessage(USDKYxMessage message) {
        messages.add(message);
    }

    private final USDKCommunication.Stub binder = new USDKCommunication.Stub() {
        @Override
        public void setAc(String ac, String uid) {
            Logger.info(USDKCallManager.TAG_USDK, "setAc uid=" + uid);
            // A call while a link is open changes nothing; ac is not used, and uid is only logged.
            if (!Heartbeat.getInstance().isConnected()) {
                connect();
            }
        }

        @Override
        public void reTcpConnection() {
            // Unlike setAc, always drops the current link before connecting again.
            Heartbeat.getInstance().disconnect(USDKCoreService.this);
            connect();
        }

        @Override
        public boolean isTCPConnection() {
            return Heartbeat.getInstance().isConnected();
        }

        @Override
        public USDKYxMessage getYxMessage(boolean isLogined) {
            // isLogined is ignored; returns the oldest queued message, or null when the queue is
            // empty.
            return messages.poll();
        }

        @Override
        public void disTCPconnect() {
            Heartbeat.getInstance().disconnect(USDKCoreService.this);
        }
    };

    private void connect() {
        // Neither callback reports back to the binder caller, so a failed connect is visible only
        // in the log and through isTCPConnection.
        USDKCsAddressUtil.getCsAndConnectTcp(this, new USDKCallBack() {
            @Override
            public void onSuccess(Object result) {
                Logger.info(USDKCallManager.TAG_USDK, "连接CS成功 " + result);
            }

            @Override
            public void onFailed(Object result) {
                Logger.error(USDKCallManager.TAG_USDK, "连接CS失败 " + result);
            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
