/*
 * Asks the server through ApiUrls for an alternative host and, when the reply lists hosts,
 * switches the HTTP server that ApiUrls uses for later requests. The request is asynchronous, so
 * the switch happens in the success callback. A failure is only logged and leaves the current
 * server unchanged.
 */
package com.yx.common.brand;

import android.content.Context;

import com.yx.common.interfaces.USDKCallBack;
import com.yx.common.net.api.ApiUrls;
import com.yx.common.net.bean.result.USDKPreventForceOutBean;
import com.yx.common.net.interfaces.IUSDKHttpCallback;
import com.yx.contacts.Logger;
import com.yx.usdk.call.USDKCallManager;

public class PreventForceOutBiz {

	protected static final String TAG = USDKCallManager.TAG_USDK;

	protected static final String logPrefix = "BIZ_PFO ";

	public static void checkPreventForceOut(final Context context, final USDKCallBack callback) {
		IUSDKHttpCallback httpCallback = new IUSDKHttpCallback() {
			@Override
			public void onSuccess(Object result) {
				if (result != null) {
					// The reply is cast to String. A null reply is skipped and the server stays as
					// it is.
					USDKPreventForceOutBean preventForceOutBean = USDKPreventForceOutBean.getUSDKPreventForceOutBean(
							(String) result);
					if (preventForceOutBean.hasHosts()) {
						String httpserver = preventForceOutBean.getHttpserver();
						ApiUrls.setHttpServer(httpserver);
						Logger.info(TAG, logPrefix + "Httpserver = " + ApiUrls.getHttpServer());
					}
				}
			}

			@Override
			public void onFailed(Object result) {
				Logger.info(TAG, logPrefix + "result=" + result);
			}
		};

		ApiUrls.requestPreventForceOut(context, httpCallback);
	}
}
