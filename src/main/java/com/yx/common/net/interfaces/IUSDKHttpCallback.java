/*
 * Receives ApiUrls results; both methods are called on the TaskExecutor pool thread, not the main
 * thread.
 */
package com.yx.common.net.interfaces;

public interface IUSDKHttpCallback {
    void onSuccess(Object result);

    void onFailed(Object result);
}
