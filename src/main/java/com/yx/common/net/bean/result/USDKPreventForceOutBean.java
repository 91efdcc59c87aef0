/*
 * Reads the server's answer to the hosts request, keeping data.httpserver only when result is 0
 * and data is an object. Any other answer, including unparseable text, leaves the host null, and
 * hasHosts reports that.
 */
package com.yx.common.net.bean.result;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * 防踢服务器地址: {"result":0,"data":{"httpserver":"..."}}
 */
public class USDKPreventForceOutBean {
    private String httpserver;

    /**
     * Never null: unreadable text gives a bean without hosts.
     */
    public static USDKPreventForceOutBean getUSDKPreventForceOutBean(String json) {
        USDKPreventForceOutBean bean = new USDKPreventForceOutBean();
        try {
            JSONObject root = new JSONObject(json);
            JSONObject data = root.optJSONObject("data");
            if (root.optInt("result", -1) == 0 && data != null) {
                // The null fallback makes a missing key leave the host null.
                bean.httpserver = data.optString("httpserver", null);
            }
        } catch (Exception e) {
            // A parse failure only prints the stack trace; the bean is still returned, with no
            // host.
            e.printStackTrace();
        }
        return bean;
    }

    public boolean hasHosts() {
        // Both null and "" count as having no host.
        return !TextUtils.isEmpty(httpserver);
    }

    public String getHttpserver() {
        return httpserver;
    }
}
