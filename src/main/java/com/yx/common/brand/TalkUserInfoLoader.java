/*
 * Loads extra information about the other party of a call and shows it on the in-call screen.
 * loadTalkUserInfo calls TalkUserInfoBean.fetchUserInfo with the session's app id; on success it
 * keeps the result in talkUserInfo and posts to the activity's UI thread to fill the text view and
 * the avatar, while a failure is only logged and leaves the views as they are.
 */
package com.yx.common.brand;

import android.app.Activity;
import android.text.Html;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.yx.common.bean.TalkUserInfoBean;
import com.yx.common.imageloader.USDKImageloaderManager;
import com.yx.common.session.UserSessionManager;
import com.yx.contacts.Logger;
import com.yx.contacts.ResourceUtils;
import com.yx.usdk.call.USDKCallManager;

/**
 *
 * 通话中页面如果有资料 加载
 */
public class TalkUserInfoLoader {
    /**
     * Set on the fetch callback's thread before the UI update is posted; stays null until a fetch
     * succeeds.
     */
    public TalkUserInfoBean talkUserInfo;
    public static final int TYPE_0 = 0;
    public static final int TYPE_1 = 1;

    public void loadTalkUserInfo(final Activity activity, int type, String calledUid, String targetUid, final ImageView callee_head, final TextView showTextTV) {
        String appId = UserSessionManager.getInstance().getAppId(activity);
        TalkUserInfoBean.fetchUserInfo(activity, type, appId, targetUid, calledUid, new TalkUserInfoBean.USDKTalkUserInfoCallback() {
            @Override
            public void onSuccess(final TalkUserInfoBean result) {
                talkUserInfo = result;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A missing data object throws here and is caught below, so a malformed
                        // response only logs an error.
                        try {
                            String showText = result.data.showText;
                            if (!TextUtils.isEmpty(showText)) {
                                // showText is rendered as HTML, so markup from the server formats
                                // the label.
                                showTextTV.setText(Html.fromHtml(showText));
                            }

                            String avatarUrl = result.data.avatarUrl;
                            if (!TextUtils.isEmpty(avatarUrl)) {
                                try {
                                    // The placeholder drawable is looked up by resource name at
                                    // run time and passed to the image loader as the default
                                    // image.
                                    int callee_head_default = ResourceUtils.getDrawableId(UserSessionManager.getInstance().getContext(), "uxin_call_sdk_in_call_iv_head_default");
                                    USDKImageloaderManager.loadBitmap(avatarUrl, callee_head, callee_head_default);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } catch (Exception e) {

                            Logger.error(USDKCallManager.TAG_USDK, "Exception=" + e.getMessage());
                        }
                    }
                });
            }

            @Override
            public void onFailed(Object object) {
                Logger.info(USDKCallManager.TAG_USDK, "object=" + object);
            }
        });
    }
}
