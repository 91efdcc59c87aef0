/*
 * The two SMS-code login steps: first ask for a code for the account, then log in with it; each
 * step reports back through its callback.
 */
package com.yx.login;

import android.content.Context;

public interface USDKLoginInterface {
    void reqeustIdentifyCode(Context context, String businessServerUrl, String loginKey, String accountId,
            String appId, USDKRequestIdentifyCallBack uSDKRequestIdentifyCallBack);

    void userLogin(Context context, String businessServerUrl, String accountId, String loginKey,
            String identifyCode, String appId, USDKLoginCallBack uSDKLoginCallBack);
}
