/*
 * Checks that UiModifyBiz counts a changed logo in the sdk_icon_changed report counter once per
 * SDK version. The version last counted is stored under UI_LOGO, a repeat call with the same
 * version adds nothing, and a different stored value makes the next call count again.
 */
package com.yx.common.brand;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.yx.common.session.PreferencesHelper;
import com.yx.usdk.call.USDKCallManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UiModifyBizTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private int iconChanged() {
        return (Integer) PreferencesHelper.get(app, "EVENT_COMMON_REPORT", "sdk_icon_changed", 0);
    }

    @Test
    public void changedLogoIsCountedOncePerSdkVersion() {
        UiModifyBiz.checkUiModify(app);
        assertEquals(1, iconChanged());
        UiModifyBiz.checkUiModify(app);
        assertEquals(1, iconChanged());
        assertEquals(USDKCallManager.UXIN_CALL_SDK_VERSION, PreferencesHelper.get(app, "USDKUIModifyBiz", "UI_LOGO", ""));

        // Setting UI_LOGO to another version makes the next check count once more.
        PreferencesHelper.put(app, "USDKUIModifyBiz", "UI_LOGO", "0.9");
        UiModifyBiz.checkUiModify(app);
        assertEquals(2, iconChanged());
    }
}
