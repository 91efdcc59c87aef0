/*
 * Declares the calls an implementation provides to start, reconnect, check, close and discard the
 * TCP link and to handle received messages.
 */
package com.yx.network.tcp;

import android.content.Context;

import com.yx.common.interfaces.USDKCallBack;

/**
 * App side of the core service's TCP link.
 */
public interface USDKTcpService {
    void autoConnectTcpService(Context context, String ac, String uid, USDKCallBack callBack);

    void reconnectTcp();

    boolean isConnecting();

    void closeTcpConnect();

    void receiverMessage(boolean isLogined);

    void discardTcpService();
}
