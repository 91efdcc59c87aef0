/*
 * Entry point for login operations: a lazily created singleton checks network availability and
 * required arguments, then hands the work to LoginService. A failed check reports "1" through the
 * caller's callback on the calling thread and returns without making any request.
 * checkIdentifyCode runs none of these checks and returns LoginService's answer directly.
 */
package com.yx.login;

import android.content.Context;
import android.text.TextUtils;

import com.yx.contacts.NetworkUtils;
import com.yx.login.service.LoginService;

public class LoginManager implements USDKLoginInterface {

	/**
	 * The holder class is loaded only on the first getInstance call, which creates the single
	 * instance once without explicit locking.
	 */
	private static class SingletonHolder {
		private static final LoginManager INSTANCE = new LoginManager();
	}

	public static LoginManager getInstance() {
		return SingletonHolder.INSTANCE;
	}

	@Override
	public void reqeustIdentifyCode(final Context context,
			String businessServerUrl, String loginKey, String accountId,
			String appId, USDKRequestIdentifyCallBack uSDKRequestIdentifyCallBack) {
		if (!NetworkUtils.isNetworkAvailable(context)) {
			uSDKRequestIdentifyCallBack.identifyResult("1");
			return;
		}
		// accountId is not checked here, while userLogin checks accountId and identifyCode but not
		// loginKey.
		if (TextUtils.isEmpty(loginKey) || TextUtils.isEmpty(appId)) {
			uSDKRequestIdentifyCallBack.identifyResult("1");
			return;
		}

		LoginService.requestIdentifyCode(context, businessServerUrl, loginKey, accountId, appId,
				uSDKRequestIdentifyCallBack);
	}

	@Override
	public void userLogin(final Context context, String businessServerUrl,
			final String accountId, String loginKey, String identifyCode,
			String appId, USDKLoginCallBack uSDKLoginCallBack) {
		if (!NetworkUtils.isNetworkAvailable(context)) {
			uSDKLoginCallBack.loginResult("1");
			return;
		}

		if (TextUtils.isEmpty(accountId)) {
			uSDKLoginCallBack.loginResult("1");
			return;
		}

		if (TextUtils.isEmpty(identifyCode)) {
			uSDKLoginCallBack.loginResult("1");
			return;
		}

		LoginService.login(context, businessServerUrl, accountId, loginKey,
				identifyCode, appId, uSDKLoginCallBack);
	}

	public boolean checkIdentifyCode(final Context context,
			String businessServerUrl, String codeType, String identifyCode,
			String appId) {
		return LoginService.checkIdentifyCode(context, businessServerUrl,
				codeType, identifyCode, appId);
	}

}
