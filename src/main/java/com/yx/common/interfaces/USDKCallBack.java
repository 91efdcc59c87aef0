/*
 * Two-outcome callback; USDKCsAddressUtil passes "ip:port" to onSuccess and the raw answer or
 * error to onFailed.
 */
package com.yx.common.interfaces;

public interface USDKCallBack {
    void onSuccess(Object result);

    void onFailed(Object result);
}
