/*
 * Chooses one of four build modes and applies it: modes 0 and 1 point the HTTP base URL at fixed
 * test servers, modes 2 and 3 keep or restore the default server, and only mode 3 turns logging
 * off. registerOnce applies the current in-memory mode only while its persisted launch counter is
 * still zero.
 */
package com.yx.common;

import android.content.Context;
import android.text.TextUtils;

import com.yx.common.net.api.ApiUrls;
import com.yx.common.session.PreferencesHelper;
import com.yx.contacts.Logger;
import com.yx.usdk.call.USDKCallManager;

public class BuildManager {
    private static String PREF_NAME = "USDKBuild";
    private static String KEY_REGISTER_COUNT = "SP_KEY_REGISTERCOUNT";

    public static final int BUILD_MODE_0 = 0;
    public static final int BUILD_MODE_1 = 1;
    public static final int BUILD_MODE_2 = 2;
    public static final int BUILD_MODE_3 = 3;

    private static final String TEST_URL_0 = "http://203.0.113.1:8384/";
    private static final String TEST_URL_1 = "http://203.0.113.2:8384/";

    private static int buildType = BUILD_MODE_3;//默认是线上正式环境


    /**
     * Later runs skip setBuild, so on them the counter only grows by one per call.
     */
    public static void registerOnce(Context context) {
        int registerCount = (Integer) PreferencesHelper.get(context, PREF_NAME, KEY_REGISTER_COUNT, 0);
        if (registerCount <= 0) {//第一次 默认一个环境的
            setBuild(context, BuildManager.getBuildType());
        }
        Logger.info(USDKCallManager.TAG_USDK, BIZ_TAG + "registerCount=" + registerCount);
        USDKCallManager.show(context);
        Logger.init(context);
        registerCount++;
        PreferencesHelper.put(context, PREF_NAME, KEY_REGISTER_COUNT, registerCount);
    }


    private static final String BIZ_TAG = "BIZ_BUILD ";

    /**
     * An out-of-range value throws before any state changes, so buildType, the base URL and the
     * log switch stay as they were.
     */
    public static void setBuild(Context context, int build) {
        if (build < BUILD_MODE_0 || build > BUILD_MODE_3) {
            throw new IllegalArgumentException("build is error =" + build);
        }
        buildType = build;
        applyServerUrl(context, build);
        applyLogSwitch(context, build);
    }

    /**
     * Records the mode only, without changing the base URL or the log switch as setBuild does.
     */
    public static void setBuildType(int build) {
        if (build < BUILD_MODE_0 || build > BUILD_MODE_3) {
            throw new IllegalArgumentException("build is error =" + build);
        }
        buildType = build;
    }

    public static int getBuildType() {
        return buildType;
    }

    public static void applyLogSwitch(Context context, int build) {
        if (build == BUILD_MODE_3) {//发布版本 关闭日志打印
            Logger.setEnabled(false);
        } else {//开发版本打开打印日志
            Logger.setEnabled(true);
        }
    }

    public static void applyServerUrl(Context context, int build) {
        if (build == BUILD_MODE_0) {//测试版
            ApiUrls.setBaseUrl(context, TEST_URL_0);
        } else if (build == BUILD_MODE_1) {//测试版
            ApiUrls.setBaseUrl(context, TEST_URL_1);
        } else { //未设置过请求地址或仍是测试地址时使用默认地址
            String baseUrl = ApiUrls.getBaseUrl(context);
            if (TextUtils.isEmpty(baseUrl) || baseUrl.equals(TEST_URL_0) || baseUrl.equals(TEST_URL_1)) {
                ApiUrls.setBaseUrl(context, "http://sdk.provider.example/");
            }
        }
    }
}
