/*
 * Fetches brand info from the server on a background task, keeps the raw JSON in the user session
 * when it parses as valid, and reports the outcome through a USDKCallBack. syncBrandInfo chains
 * this with BrandRecordSync.syncIfDue, which it calls after either outcome, so the brand contacts
 * sync is attempted even when the brand info request fails.
 */
package com.yx.common.brand;

import android.content.Context;
import android.text.TextUtils;

import com.yx.common.bean.BrandInfoBean;
import com.yx.common.interfaces.USDKCallBack;
import com.yx.common.net.api.ApiUrls;
import com.yx.common.net.interfaces.IUSDKHttpCallback;
import com.yx.common.session.UserSessionManager;
import com.yx.common.session.TaskExecutor;
import com.yx.contacts.Logger;
import com.yx.usdk.call.USDKCallManager;

/***
 * 品牌业务处理 1.品牌信息   2.品牌通讯录
 */
public class BrandInfoSync {
    private static final String TAG = USDKCallManager.TAG_USDK;

    /**
     * 同步品牌业务 接口请求
     * @param context
     */
    public static void syncBrandInfo(final Context context) {
        requestBrandInfo(context, new USDKCallBack() {
            @Override
            public void onSuccess(Object result) {
                Logger.info(TAG, "品牌信息业务处理成功 ");
                BrandRecordSync.syncIfDue(context); //品牌信息成功 然后品牌通讯录
            }

            @Override
            public void onFailed(Object result) {
                Logger.info(TAG, "品牌信息业务处理失败 resule=" + result);
                BrandRecordSync.syncIfDue(context);  //即便品牌信息失败 也需要品牌通讯录
            }
        });
    }

    /**
     * The callback may be null, so each outcome is checked before it is delivered. Failure is
     * reported for an empty body, a body that BrandInfoBean cannot parse or that is not valid, a
     * thrown exception, or a transport failure; only a valid bean leads to storing and success.
     */
    public static void requestBrandInfo(final Context context, final USDKCallBack callback) {
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Logger.info(TAG, "开始品牌信息业务处");
                ApiUrls.requestBrandInfo(context, new IUSDKHttpCallback() {
                    @Override
                    public void onSuccess(Object object) {
                        try {
                            String json = (String) object;
                            if (TextUtils.isEmpty(json)) {
                                if (callback != null) {
                                    callback.onFailed(object);
                                }
                                return;
                            }
                            BrandInfoBean bean = BrandInfoBean.parse(json);
                            if (bean == null || !bean.isValid()) {
                                if (callback != null) {
                                    callback.onFailed(object);
                                }
                                return;
                            }

                            Logger.info(TAG, "品牌业务处 bean=" + bean);

                            // The raw JSON, not the parsed bean, is stored, and only after
                            // validation, so an invalid response never overwrites earlier brand
                            // info.
                            UserSessionManager.setBrandInfo(context, json);
                            if (callback != null) {
                                callback.onSuccess(object);
                            }
                        } catch (Exception e) {
                            // Also reached when the response is not a String, since the cast
                            // throws; the original object is then passed to onFailed.
                            Logger.error(TAG, "品牌业务处理异常 e=" + e.getLocalizedMessage());
                            if (callback != null) {
                                callback.onFailed(object);
                            }
                        }
                    }

                    @Override
                    public void onFailed(Object object) {
                        String json = null;
                        try {
                            // If the failure payload is not a String the cast throws, json stays
                            // null and the callback receives null instead of the payload.
                            json = (String) object;
                            Logger.error(TAG, "品牌业务处失败 json=" + json);
                        } catch (Exception e) {
                            Logger.error(TAG, "品牌业务处理异常 e=" + e.getLocalizedMessage());
                        }

                        if (callback != null) {
                            callback.onFailed(json);
                        }
                    }
                });
            }
        });
    }
}
