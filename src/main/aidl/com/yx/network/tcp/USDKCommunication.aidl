package com.yx.network.tcp;

import com.yx.network.tcp.USDKYxMessage;

interface USDKCommunication {
    void setAc(String ac, String uid);

    void reTcpConnection();

    boolean isTCPConnection();

    USDKYxMessage getYxMessage(boolean isLogined);

    void disTCPconnect();
}
