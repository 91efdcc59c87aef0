/*
 * Sends GET requests to the SDK server for each endpoint, one TaskExecutor task per request. The
 * base URL is kept in the SharedPreferences file "USDKApi" through PreferencesHelper, and a
 * non-empty httpServer set by setHttpServer replaces it. Every URL carries appid, uid and ssid
 * read from UserSessionManager when the task runs, followed by the endpoint's own parameters. The
 * outcome goes to an IUSDKHttpCallback on the pool thread.
 */
package com.yx.common.net.api;

import android.content.Context;
import android.text.TextUtils;

import com.yx.common.net.interfaces.IUSDKHttpCallback;
import com.yx.common.session.PreferencesHelper;
import com.yx.common.session.TaskExecutor;
import com.yx.common.session.UserSessionManager;
import com.yx.contacts.Logger;
import com.yx.login.net.AuthRequester;
import com.yx.usdk.call.USDKCallManager;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * SDK 服务器 HTTP 接口
 */
public class ApiUrls {
    private static final String PREF_NAME = "USDKApi";
    private static final String KEY_BASE_URL = "KEY_BASE_URL";

    /**
     * 业务服务器: 获取验证码 / 验证验证码
     */
    public static final String REQUEST_IDENTIFY_CODE = "sms/code";
    public static final String VERIFY_IDENTIFY_CODE = "sms/verify";

    private static final String TALK_USER_INFO = "api/talk/info";
    private static final String BRAND_INFO = "api/brand/info";
    private static final String BRAND_CONTACTS = "api/brand/contacts";
    private static final String PREVENT_FORCE_OUT = "api/hosts";
    private static final String REPORT_EVENTS = "api/events";
    private static final String CS_ADDRESS = "api/cs";

    /**
     * This is static and shared by every request; null or "" means the stored base URL is used.
     */
    private static String httpServer;

    private static final ApiUrls INSTANCE = new ApiUrls();

    public static ApiUrls getInstance() {
        return INSTANCE;
    }

    public static void setBaseUrl(Context context, String url) {
        PreferencesHelper.put(context, PREF_NAME, KEY_BASE_URL, url);
    }

    public static String getBaseUrl(Context context) {
        // Returns "" when no base URL was ever stored.
        return (String) PreferencesHelper.get(context, PREF_NAME, KEY_BASE_URL, "");
    }

    /**
     * Once set, requests go to this server instead of the base URL.
     */
    public static void setHttpServer(String server) {
        httpServer = server;
    }

    public static String getHttpServer() {
        return httpServer;
    }

    public static void requestTalkUserInfo(Context context, int type, String remoteNumber, String isManual,
            String callId, IUSDKHttpCallback callback) {
        // Each value is URL-encoded and each pair starts with "&", because the query already
        // begins with "?appid=". For example, a remoteNumber of "a b" is sent as
        // "&remotenumber=a+b".
        request(context, TALK_USER_INFO, "&type=" + type + "&remotenumber=" + encode(remoteNumber)
                + "&ismanual=" + encode(isManual) + "&callid=" + encode(callId), callback);
    }

    public static void requestBrandInfo(Context context, IUSDKHttpCallback callback) {
        // With empty params, the URL ends right after the ssid.
        request(context, BRAND_INFO, "", callback);
    }

    public static void requestBrandContacts(Context context, IUSDKHttpCallback callback) {
        request(context, BRAND_CONTACTS, "", callback);
    }

    public static void requestPreventForceOut(Context context, IUSDKHttpCallback callback) {
        request(context, PREVENT_FORCE_OUT, "", callback);
    }

    public static void requestCsAddress(Context context, IUSDKHttpCallback callback) {
        request(context, CS_ADDRESS, "", callback);
    }

    public void reportEvents(Context context, String eventJson, IUSDKHttpCallback callback) {
        // This one is an instance method, reached through getInstance. The JSON is encoded so that
        // its braces and quotes survive in the query.
        request(context, REPORT_EVENTS, "&events=" + encode(eventJson), callback);
    }

    private static String encode(String value) {
        try {
            // null is sent as an empty value, for example "&uid=" before login.
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * GET on the task pool with the app id, uid and ssid; onSuccess gets the body text, onFailed
     * an error text.
     */
    private static void request(final Context context, final String path, final String params,
            final IUSDKHttpCallback callback) {
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                String result = null;
                String error = null;
                HttpURLConnection conn = null;
                try {
                    // The server is chosen when the task runs, not when it is queued, so a later
                    // setHttpServer also affects requests that are already queued.
                    String server = TextUtils.isEmpty(httpServer) ? getBaseUrl(context) : httpServer;
                    UserSessionManager session = UserSessionManager.getInstance();
                    String url = server + path + "?appid=" + encode(session.getAppId(context))
                            + "&uid=" + encode(session.getUid(context)) + "&ssid=" + encode(session.getSsid(context))
                            + params;
                    Logger.info(USDKCallManager.TAG_USDK, "请求 url=" + url);
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    // A connect or read timeout throws, and the exception text becomes the error.
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);
                    int code = conn.getResponseCode();
                    // Only 200 reads the body; a 404, for example, yields the error "http 404".
                    if (code == 200) {
                        result = AuthRequester.readStream(conn.getInputStream());
                    } else {
                        error = "http " + code;
                    }
                } catch (Exception e) {
                    error = e.toString();
                } finally {
                    // The connection is disconnected on every path, including after an exception.
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
                Logger.info(USDKCallManager.TAG_USDK, "请求结果 path=" + path + " result=" + result + " error=" + error);
                try {
                    // Exactly one of the two callback methods runs per request, and error takes
                    // precedence.
                    if (error != null) {
                        callback.onFailed(error);
                    } else {
                        callback.onSuccess(result);
                    }
                } catch (Exception e) {
                    Logger.error(USDKCallManager.TAG_USDK, "回调异常 path=" + path + " e=" + e.getMessage());
                }
            }
        });
    }
}
