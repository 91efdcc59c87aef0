/*
 * Runs the SMS-code login steps off the caller's thread on TaskExecutor. Each step reads the
 * caller phone from the session, calls AuthRequester, and reduces the JSON answer to the text of
 * its result code. login stores the ssid and uid before it calls back, so the callback can already
 * read them from the session. checkIdentifyCode is a local format check and sends nothing.
 */
package com.yx.login.service;

import android.content.Context;
import android.text.TextUtils;

import com.yx.common.session.TaskExecutor;
import com.yx.common.session.UserSessionManager;
import com.yx.login.USDKLoginCallBack;
import com.yx.login.USDKRequestIdentifyCallBack;
import com.yx.login.net.AuthRequester;

import org.json.JSONObject;

/**
 * 短信验证码登录: 请求在后台线程执行，回调服务器返回的结果码
 */
public class LoginService {

    public static void requestIdentifyCode(final Context context, final String businessServerUrl,
            final String loginKey, final String accountId, final String appId,
            final USDKRequestIdentifyCallBack callBack) {
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // The phone is read when the task runs, so setCallerPhone must have been called
                // before this.
                String phone = UserSessionManager.getInstance().getCallerPhone(context);
                JSONObject result = AuthRequester.fetchIdentifyCode(context, businessServerUrl, loginKey,
                        accountId, appId, phone);
                callBack.identifyResult(resultCode(result));
            }
        });
    }

    /**
     * On result 0 the ssid and uid of the answer are stored in UserSessionManager.
     */
    public static void login(final Context context, final String businessServerUrl, final String accountId,
            final String loginKey, final String identifyCode, final String appId,
            final USDKLoginCallBack callBack) {
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                String phone = UserSessionManager.getInstance().getCallerPhone(context);
                JSONObject result = AuthRequester.verifyIdentifyCode(context, businessServerUrl, loginKey,
                        accountId, appId, phone, identifyCode);
                String code = resultCode(result);
                // Here result cannot be null, because a null answer yields "1", not "0".
                if ("0".equals(code)) {
                    UserSessionManager.getInstance().setSsid(context, result.optString("ssid"));
                    UserSessionManager.getInstance().setUid(context, result.optString("uid"));
                }
                // The callback comes after the session update and runs on the pool thread.
                callBack.loginResult(code);
            }
        });
    }

    /**
     * Whether the code is well formed: digits only.
     */
    public static boolean checkIdentifyCode(Context context, String businessServerUrl, String codeType,
            String identifyCode, String appId) {
        // "" gives false, "12a4" gives false and "1234" gives true; the other arguments do not
        // affect the answer.
        return !TextUtils.isEmpty(identifyCode) && TextUtils.isDigitsOnly(identifyCode);
    }

    private static String resultCode(JSONObject result) {
        // A null answer or a missing "result" both give "1", and a numeric result of 0 comes back
        // as "0".
        return result == null ? "1" : result.optString("result", "1");
    }
}
