package com.yx.network.tcp;

import org.json.JSONObject;

/**
 * JSON 消息体
 */
public class USDKJsonBodyModel {
    private JSONObject json = new JSONObject();

    /**
     * Text that is not a JSON object leaves the model empty.
     */
    public void ResponseBody(String text) {
        try {
            json = new JSONObject(text);
        } catch (Exception e) {
            json = new JSONObject();
        }
    }

    public String getRandcode() {
        return json.optString("randcode");
    }
}
