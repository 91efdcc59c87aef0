package com.yx.common.bean;

import android.content.Context;

import com.yx.common.net.api.ApiUrls;
import com.yx.common.net.interfaces.IUSDKHttpCallback;
import com.yx.contacts.Logger;
import com.yx.usdk.call.USDKCallManager;

import org.json.JSONObject;

/**
 * 通话带用户信息的 接口 返回数据模型
 *
 */
public class TalkUserInfoBean {

	public String msg;

	public int result = -1;

	public UserInfoData data;

	/**
	 * Only result 0 counts as success.
	 */
	public boolean isSuccess() {
		if (result == 0) {
			return true;
		} else {
			return false;
		}
	}

	public static class UserInfoData {
		/**
		 * 头像Url
		 */
		public String avatarUrl;
		/**
		 * 显示的文案
		 */
		public String showText;

		@Override
		public String toString() {
			return "Data [avatarUrl=" + avatarUrl + ", showText=" + showText + "]";
		}

	}

	@Override
	public String toString() {
		return "TalkUserInfoBean [data=" + data + ", msg=" + msg + ", result=" + result + "]";
	}

	/**
	 * Returns null only when the text is not a JSON object, including null input. If a key is
	 * missing, parsing stops and a partly filled bean is returned. Fields not yet read keep their
	 * defaults: result -1, data null.
	 */
	public static TalkUserInfoBean parse(String json) {
		TalkUserInfoBean bean = null;
		try {
			JSONObject rootObject = new JSONObject(json);
			bean = new TalkUserInfoBean();

			String msg = rootObject.getString("msg");
			int result = rootObject.getInt("result");
			bean.msg = msg;
			bean.result = result;

			// Data obj
			UserInfoData data = new UserInfoData();
			JSONObject dataObj = rootObject.getJSONObject("data");
			String avatarUrl = dataObj.getString("avatarUrl");
			String showText = dataObj.getString("showText");
			data.avatarUrl = avatarUrl;
			data.showText = showText;

			bean.data = data;

		} catch (Exception e) {
			Logger.error(USDKCallManager.TAG_USDK, "Exception=" + e.getMessage());
		}
		return bean;
	}

	/**
	 * 通话带用户信息相关的接口,请求
	 *
	 * @param context
	 * @param type
	 * @param remoteNumber
	 * @param isManual
	 * @param callId
	 * @param callback
	 */
	public static void fetchUserInfo(Context context, int type, String remoteNumber, String isManual, String callId, final USDKTalkUserInfoCallback callback) {
		// With a null callback, both outcomes end up only logged.
		ApiUrls.requestTalkUserInfo(context, type, remoteNumber, isManual, callId, new IUSDKHttpCallback() {

			@Override
			public void onSuccess(Object result) {
				// A non-String result throws ClassCastException here and is passed raw to
				// onFailed. A null bean, or one whose result is not 0, is passed to onFailed as
				// the JSON text.
				try {
					String json = (String) result;
					TalkUserInfoBean bean = TalkUserInfoBean.parse(json);
					Logger.info(USDKCallManager.TAG_USDK, "bean=" + bean);
					if (bean != null && bean.isSuccess()) {
						callback.onSuccess(bean);
					} else {
						callback.onFailed(json);
					}

				} catch (Exception e) {
					Logger.error(USDKCallManager.TAG_USDK, "e=" + e.getMessage());
					if (callback != null) {
						callback.onFailed(result);
					}
				}
			}

			@Override
			public void onFailed(Object result) {
				if (callback != null) {
					callback.onFailed(result);
				}
			}
		});
	}

	/**
	 * Receives the outcome of fetchUserInfo.
	 */
	public interface USDKTalkUserInfoCallback {
		public void onSuccess(TalkUserInfoBean bean);

		public void onFailed(Object result);
	}

}
