/*
 * Declares a callback that receives a TcpConnectionException.
 */
package com.yx.network.interfaces;

import com.yx.network.tcp.TcpConnectionException;

public interface USDKOnTcpConnectionException {
    void onTcpConnectionException(TcpConnectionException exception);
}
