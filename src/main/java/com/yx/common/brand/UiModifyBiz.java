/*
 * Checks once per SDK version whether the bundled logo drawable still matches a fixed digest, and
 * reports an icon-changed event when it does not. A preferences entry holds the SDK version last
 * checked. checkUiModify writes that entry before hashing, so later calls under the same version
 * return early.
 */
package com.yx.common.brand;

import android.content.Context;
import android.text.TextUtils;

import com.yx.common.session.PreferencesHelper;
import com.yx.contacts.BitmapUtils;
import com.yx.contacts.Logger;
import com.yx.contacts.Digest;
import com.yx.contacts.ResourceUtils;
import com.yx.report.EventReporter;
import com.yx.usdk.call.USDKCallManager;

/**
 * UI 修改检测
 */
public class UiModifyBiz {

	private static final String TAG = USDKCallManager.TAG_USDK;

	private static final String logPrefix = "BIZ_UIMODIFY ";

	private static final String spName = "USDKUIModifyBiz";

	// 存储图标相关State key
	private static final String spKeyLogo = "UI_LOGO";

	public static void checkUiModify(Context context) {
		boolean hasCheck = needsLogoCheck(context);

		Logger.debug(TAG, logPrefix, " hasCheck=" + hasCheck);

		if (!hasCheck) {
			return;
		}

		// Saved before hashing so that the check is not repeated under this SDK version, even if
		// hashing throws.
		saveLogoState(context, false);

		boolean hasModifyLogo = hasLogoModified(context);

		Logger.debug(TAG, logPrefix, " hasModifyLogo=" + hasModifyLogo);

		if (!hasModifyLogo) {
			return;
		}

		// 1) 埋点数据
		// 通知改了图标
		notifyIconChanged(context);
	}

	private static void saveLogoState(Context context, boolean hasCheck) {
		String sdkVersion = USDKCallManager.UXIN_CALL_SDK_VERSION;
		if (hasCheck) {
			PreferencesHelper.put(context, spName, spKeyLogo, "");
		} else {
			// The false branch stores the current SDK version, which marks this version as
			// checked. The true branch stores an empty string, which makes needsLogoCheck return
			// true again.
			PreferencesHelper.put(context, spName, spKeyLogo, sdkVersion);
		}
	}

	private static void notifyIconChanged(Context context) {
		EventReporter.getInstance().increment(context, EventReporter.ICON_CHANGED_ACTION);
	}

	private static boolean hasLogoModified(Context context) {
		boolean hasModify = false;

		try {
			String logoFileName = "uxin_logo";

			// 计算图标资源的 MD5
			String MD5Value = Digest.hash(BitmapUtils.toBytes(
					BitmapUtils.decodeResource(context, ResourceUtils.getDrawableId(context, logoFileName))));

			Logger.debug(TAG, logPrefix, "MD5Value =" + MD5Value);

			// Any digest other than the expected one counts as modified. An exception while
			// loading or hashing leaves the result false, so no event is sent.
			if ("c9d31b2e041f1ec6356b269aedcf1db9".equals(MD5Value)) {
				hasModify = false;
			} else {
				hasModify = true;
			}

		} catch (Exception e) {
			Logger.debug(TAG, logPrefix, "e=" + e.getLocalizedMessage());
		}

		return hasModify;
	}

	private static boolean needsLogoCheck(Context context) {
		boolean hasCheck = true;

		String preUIFlag = (String) PreferencesHelper.get(context, spName, spKeyLogo, "");

		// A missing or empty flag, or one saved under another SDK version, means the check is due.
		// When the stored flag equals the current version, the method returns false.
		if (TextUtils.isEmpty(preUIFlag)) {
			hasCheck = true;
		} else {
			String sdkVersion = USDKCallManager.UXIN_CALL_SDK_VERSION;
			if (sdkVersion.equals(preUIFlag)) {
				hasCheck = false;
			} else {
				hasCheck = true;
			}
		}

		return hasCheck;
	}

}
