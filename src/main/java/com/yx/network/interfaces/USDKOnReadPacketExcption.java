/*
 * Declares a callback that receives a ReadException.
 */
package com.yx.network.interfaces;

import com.yx.network.tcp.ReadException;

public interface USDKOnReadPacketExcption {
    void onReadPacketException(ReadException readException);
}
