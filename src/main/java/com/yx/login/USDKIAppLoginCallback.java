/*
 * Two-outcome callback passed to UserSessionManager.setLoginCallback; SdkExample waits for its
 * answer after autoConnectTcpService.
 */
package com.yx.login;

public interface USDKIAppLoginCallback {
    void onSuccess(Object result);

    void onFailed(Object result);
}
