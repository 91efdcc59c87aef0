/*
 * Counts SDK usage events in a shared-preferences file and uploads the totals. increment and
 * addCount add to a per-event counter; reportEvents turns all positive counters plus device and
 * SDK metadata into one JSON object, sends it, and clears the whole file when the server answers
 * result 0. The counter update and the report build both hold the class lock, so they do not
 * interleave within one process.
 */
package com.yx.report;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.yx.common.net.api.ApiUrls;
import com.yx.common.net.interfaces.IUSDKHttpCallback;
import com.yx.common.session.UserSessionManager;
import com.yx.common.session.PreferencesHelper;
import com.yx.contacts.Logger;
import com.yx.usdk.call.USDKCallManager;

import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONObject;

/**
 统计事件计数器
 */
public class EventReporter {
    /**
     * Name of the preferences file; each key in it is an event name and each value its count.
     */
    private static final String REPORT_KEY = "EVENT_COMMON_REPORT";

    public static final String ICON_CHANGED_ACTION = "sdk_icon_changed";// 替换图标
    public static final String LOGOUT_ACTION = "sdk_logout";// 调用退出
    public static final String LOGIN_SHOW_ACTION = "sdk_login_show";// 调用登录页面
    public static final String GET_AUTH_CODE_ACTION = "sdk_get_auth_code";// 调用getAuthCode
    public static final String LOGIN_ACTION = "sdk_login";// 调用login
    public static final String LOGIN_CS_ACTION = "sdk_login_cs";

    private final String tag = EventReporter.class.getSimpleName();

    private EventReporter() {
    }

    /**
     * The holder class is initialized by the JVM on the first getInstance call, which creates the
     * single instance once.
     */
    private static class InstanceHolder {
        private static final EventReporter INSTANCE = new EventReporter();
    }

    public static EventReporter getInstance() { return InstanceHolder.INSTANCE; }



    public void increment(Context context, String event) {
        addCount(context, event, 1);
    }

    /**
     * Read, add and write run under the class lock so two concurrent calls cannot both read the
     * same old value and lose one update; count is not checked, so a negative value lowers the
     * total.
     */
    public void addCount(Context context, String event, int count) {
        synchronized (EventReporter.class) {
            try {
                int currr = (Integer) PreferencesHelper.get(context, REPORT_KEY, event, 0);
                currr += count;
                PreferencesHelper.put(context, REPORT_KEY, event, currr);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void reportEvents(final Context context) {
        synchronized (EventReporter.class) {
            try {
                String eventJson = buildEventJson(context);

                if (TextUtils.isEmpty(eventJson)) {
                    Logger.debug(tag, "don't report eventJson = " + eventJson);
                    return;
                }

                Logger.debug(tag, "eventJson = " + eventJson);

                ApiUrls.getInstance().reportEvents(context, eventJson, new IUSDKHttpCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        try {
                            String json = (String) result;
                            int reportResult = new JSONObject(json).getInt("result");
                            // Only result 0 clears the counters; any other result, a failed
                            // request, or a body that is not JSON with an integer result keeps
                            // them for the next report.
                            if (reportResult == 0) {
                                // 上报成功 清除已上报数据
                                PreferencesHelper.getInstance().clear(context, REPORT_KEY);
                                Logger.debug(tag, "event report success");
                            } else {
                                Logger.debug(tag, "event report fail reportResult = " + reportResult);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailed(Object result) {
                        Logger.debug(tag, "event report fail result = " + result);
                    }
                });
            } catch (Exception e) {
                Logger.debug(tag, " report eventJson异常 e= " + e.getLocalizedMessage());
            }
        }
    }

    /**
     * Counters of zero or less are left out, and a value that is not an Integer is skipped by the
     * inner catch; e.g. sdk_login=3 and sdk_logout=0 give sdk_login:3 plus the metadata fields. If
     * nothing positive remains, null is returned and reportEvents sends nothing.
     */
    private String buildEventJson(Context context) {
        try {
            Map<String, ?> eventMap = PreferencesHelper.getInstance().getAll(context, REPORT_KEY);
            JSONObject e = new JSONObject();
            boolean haveData = false;
            for (String event : eventMap.keySet()) {
                try {
                    int count = (Integer) eventMap.get(event);
                    if (count > 0) {
                        e.put(event, count);
                        haveData = true;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            if (!haveData) {
                return null;
            }

            e.put("pv", USDKCallManager.PV);
            try {
                // The OS release string is URL-encoded as UTF-8; if encoding throws, osv is simply
                // omitted.
                e.put("osv", URLEncoder.encode(Build.VERSION.RELEASE, "UTF-8"));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            e.put("appv", USDKCallManager.UXIN_CALL_SDK_VERSION);
            e.put("apiv", "1");
            e.put("appid", UserSessionManager.getInstance().getAppIdOrDemo());

            return e.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }
}
