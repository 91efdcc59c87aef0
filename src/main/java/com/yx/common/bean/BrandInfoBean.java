/*
 * Turns the brand-info JSON answer into a bean holding result, msg and a nested BrandInfoData. The
 * record, contact, callback and crm flags arrive as ints and become booleans. The getters read the
 * nested data directly, so callers check isValid first.
 */
package com.yx.common.bean;

import org.json.JSONObject;

/**
 * 品牌信息: {"result":0,"msg":"","data":{"info":"...","callType":1,"record":1,"contact":1,"callback":0,"crm":0}}
 */
public class BrandInfoBean {
    /**
     * -1 means "no result yet", so a bean without a result field is not a success.
     */
    public int result = -1;

    public String msg;

    public BrandInfoData data;

    /**
     * Holds the fields of the "data" object; each permission flag is true only when the JSON value
     * was exactly 1.
     */
    public static class BrandInfoData {
        public String info;
        public int callType;
        public boolean record;
        public boolean contact;
        public boolean callback;
        public boolean crm;

        @Override
        public String toString() {
            return "Data [info=" + info + ", callType=" + callType + ", record=" + record + ", contact=" + contact
                    + ", callback=" + callback + ", crm=" + crm + "]";
        }
    }

    /**
     * Null when the text is not a JSON object.
     */
    public static BrandInfoBean parse(String json) {
        try {
            JSONObject root = new JSONObject(json);
            BrandInfoBean bean = new BrandInfoBean();
            // A missing result becomes -1, so isSuccess is false.
            bean.result = root.optInt("result", -1);
            bean.msg = root.optString("msg");
            // This is null when "data" is missing or is not an object; the bean is still returned,
            // with data left null.
            JSONObject dataObj = root.optJSONObject("data");
            if (dataObj != null) {
                BrandInfoData data = new BrandInfoData();
                // The null fallback keeps a missing info as null rather than an empty string.
                data.info = dataObj.optString("info", null);
                data.callType = dataObj.optInt("callType");
                // For example, {"record":1,"contact":2} gives record true and contact false, and
                // an absent callType reads as 0.
                data.record = dataObj.optInt("record") == 1;
                data.contact = dataObj.optInt("contact") == 1;
                data.callback = dataObj.optInt("callback") == 1;
                data.crm = dataObj.optInt("crm") == 1;
                bean.data = data;
            }
            return bean;
        } catch (Exception e) {
            return null;
        }
    }

    public boolean isSuccess() {
        return result == 0;
    }

    public boolean isValid() {
        // Every getter below needs this to be true: with a null data they throw
        // NullPointerException.
        return isSuccess() && data != null;
    }

    public String getInfo() {
        return data.info;
    }

    public int getCallType() {
        return data.callType;
    }

    public boolean hasRecordPermission() {
        return data.record;
    }

    public boolean hasContactPermission() {
        return data.contact;
    }

    public boolean hasCallbackPermission() {
        return data.callback;
    }

    public boolean hasCrmPermission() {
        return data.crm;
    }

    @Override
    public String toString() {
        return "BrandInfoBean [data=" + data + ", msg=" + msg + ", result=" + result + "]";
    }
}
