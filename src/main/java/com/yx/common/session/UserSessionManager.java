/*
 * Holds the SDK's per-user session as a process-wide singleton and persists the app id, app key,
 * caller phone, ssid, uid, mode and brand data in the USDKUSER preferences file through
 * PreferencesHelper. Caller phone, ssid and uid are stored as
 * StringCodec.encode(Digest.encrypt(value)) and read back through the reverse pair, while empty
 * values are stored as they are. The no-Context overloads, getMode, setMode and getAppIdOrDemo use
 * the context saved by setContext, so setContext must be called first. Login state combines stored
 * credentials, a stored ssid and the Heartbeat connection, and each login callback fires once and
 * is then cleared. The static brand helpers parse the stored brand JSON again on every call.
 */
package com.yx.common.session;

import android.content.Context;
import android.text.TextUtils;

import com.yx.common.bean.BrandInfoBean;
import com.yx.common.codec.StringCodec;
import com.yx.common.interfaces.USDKAppCallback;
import com.yx.contacts.Digest;
import com.yx.contacts.Logger;
import com.yx.login.USDKIAppLoginCallback;
import com.yx.network.tcp.Heartbeat;
import com.yx.report.EventReporter;
import com.yx.usdk.call.USDKCallManager;

public class UserSessionManager {
    private static final String logTag = USDKCallManager.TAG_USDK;
    /**
     * These are the mode values stored under modeKey, but getMode returns -1, not either of them,
     * when no mode has been stored.
     */
    public static int MODE_DEFAULT = 0;
    public static int MODE_SECONDARY = 1;
    private USDKAppCallback appCallback;
    private USDKIAppLoginCallback loginCallback;

    private UserSessionManager() {}
    /**
     * The holder idiom creates INSTANCE when getInstance first loads SingletonHolder, and class
     * initialisation makes that creation thread-safe.
     */
    private static class SingletonHolder {
	    private static final UserSessionManager INSTANCE = new UserSessionManager();
    }
    
    public static UserSessionManager getInstance() {
		return SingletonHolder.INSTANCE;
    }
    
    private static String PREF_NAME = "USDKUSER";
    private String appIdKey = "KEY_APPID";
    private String appKeyKey = "KEY_APPKEY";
    private String callerPhoneKey = "KEY_CALLERPHONE";
    private String ssidKey = "KEY_SSID";
    private String uidKey = "KEY_UID";

    private String modeKey = "KEY_MODE";

    private static String brandInfoKey = "KEY_BRANDINFO";
    private static String brandContactsKey = "KEY_BRANDCONTACTS";

    /**
     * appId and appKey cache the last value read or written, and their getters refresh them from
     * preferences on each call, passing the cached value as the default.
     */
    private String appId = "";
    private String appKey = "";
    /**
     * This is set by setContext, and until then the no-Context methods pass null to
     * PreferencesHelper.
     */
    private Context context;
    private String defaultUid = "4278191363";//默认的UID

    private int mode = MODE_DEFAULT;

    public String getAppId(Context context) {
        // Falls back to the cached field when the key is absent, so a value set earlier in this
        // process is returned even if the preference is missing.
        appId = (String) PreferencesHelper.get(context, PREF_NAME, appIdKey, appId);
        return appId;
    }

    public String getAppIdOrDemo() {
        // Without a saved context this returns the fixed id "USDKdemo" instead of reading
        // preferences.
        if (context == null) {
            return "USDKdemo";
        } else {
            return getAppId(context);
        }
    }

    public void setAppId(Context context, String appId) {
         PreferencesHelper.put(context, PREF_NAME, appIdKey, appId);
         this.appId = appId;
    }
    public String getAppKey(Context context) {
        appKey = (String) PreferencesHelper.get(context, PREF_NAME, appKeyKey, appKey);
        return appKey;
    }
    
    public void setAppKey(Context context, String appKey) {
        this.appKey = appKey;
        PreferencesHelper.put(context, PREF_NAME, appKeyKey, appKey);
    }
    public String getCallerPhone() {
        return getCallerPhone(this.context);
    }
    public String getCallerPhone(Context context) {
        String _callerPhen = (String) PreferencesHelper.get(context, PREF_NAME, callerPhoneKey, "");
        // An empty value means no phone is stored or logout cleared it, so decoding is skipped and
        // "" is returned.
        if(TextUtils.isEmpty(_callerPhen)) {
            return "";
        } else {
            // Reverses setCallerPhone by calling StringCodec.decode first and Digest.decrypt
            // second. Unlike getSsid, there is no catch here, so decoding errors reach the caller.
            return Digest.decrypt(StringCodec.decode( _callerPhen));
        }
    }

    public void setCallerPhone(Context context, String callerPhone) {
        try {
            // Empty input clears the stored value instead of encoding it.
            if(TextUtils.isEmpty(callerPhone)) {
                PreferencesHelper.put(context, PREF_NAME, callerPhoneKey, "");
            } else {
                // The value is encrypted and then encoded, and getCallerPhone must undo these
                // steps in the reverse order.
                String xorCallerPhon = Digest.encrypt(callerPhone);
                String base64CallerPhone = StringCodec.encode(xorCallerPhon);
                PreferencesHelper.put(context, PREF_NAME, callerPhoneKey, base64CallerPhone);
            }
        } catch (Exception e) {
            Logger.error(logTag, "设置主叫手机号出错 e=" + e.getMessage());
        }
    }
    
    public boolean hasSsid(Context context) {
    	   if(TextUtils.isEmpty(getSsid(context))) {
               return false;
           } else {
               return true;
           }
    }


    public String getSsid() {
        return getSsid(this.context);
    }

    public String getSsid(Context context) {
        try {
            // Any decode or decrypt failure is logged and yields "", which hasSsid treats the same
            // as no session.
            String _ssidEncode = (String) PreferencesHelper.get(context, PREF_NAME, ssidKey, "");
            if(TextUtils.isEmpty(_ssidEncode)) {
                return "";
            } else {
                return Digest.decrypt(StringCodec.decode(_ssidEncode));
            }
        } catch (Exception e) {
            Logger.error(USDKCallManager.TAG_USDK, "error =" + e.getMessage());
        }

        return "";
    }


    public void setSsid(Context context, String ssid) {
        if(TextUtils.isEmpty(ssid)) {
            // An empty or null ssid is stored without encoding, and getSsid then reads it back as
            // "".
            PreferencesHelper.put(context, PREF_NAME, ssidKey, ssid);
        } else {
            String ssidEncode = StringCodec.encode(Digest.encrypt(ssid));
            PreferencesHelper.put(context, PREF_NAME, ssidKey, ssidEncode);
        }
    }


    public String getUid() {
        return getUid(this.context);
    }
    public String getUid(Context context) {
        try {
            String _uidEncode = (String) PreferencesHelper.get(context, PREF_NAME, uidKey, "");
            // When no uid is stored, this falls back to the decrypted caller phone, and it returns
            // "" when that is also empty.
            if(TextUtils.isEmpty(_uidEncode)) {
                String phone = getCallerPhone(context);
                if (TextUtils.isEmpty(phone)) {
                    return _uidEncode;
                } else {
                    return phone;
                }
            } else {
                return Digest.decrypt(StringCodec.decode(_uidEncode));
                
            }
        } catch (Exception e) {
            Logger.error(USDKCallManager.TAG_USDK, "error =" + e.getMessage());
        }
        return "";
    }
    
        public void setUid(Context context, String uid) {
    	// The uid is stored in the same encrypted-then-encoded form that getUid decodes.
    	String uidEncode = StringCodec.encode(Digest.encrypt(uid));
    	Logger.error("decodebase64uid", uidEncode);
    	defaultUid = uidEncode;
    	PreferencesHelper.put(context, PREF_NAME, uidKey, uidEncode);
        
    }

   

    public int getMode() {
        // Uses the saved context, and -1 means no mode has been stored. The int cast relies on
        // PreferencesHelper returning an Integer for an int default.
        mode = (int) PreferencesHelper.get(context, PREF_NAME, modeKey, -1);
        return mode;
    }

    public void setMode(int mode) {
        // The field is updated before the write, but getMode rereads preferences rather than
        // trusting the field.
        this.mode = mode;
        PreferencesHelper.put(context, PREF_NAME, modeKey, mode);
    }

    private boolean hasAppKey(Context context) {
        String appkey = getAppKey(context);
        if(TextUtils.isEmpty(appkey)) {
            return false;
        } else {
            return true;
        }
    }

    private boolean hasAppId(Context context) {
        String appid = getAppId(context);
        if(TextUtils.isEmpty(appid)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Both calls run even when the first returns false, and each one rereads preferences and
     * refreshes its cached field.
     */
    public boolean hasAppCredentials(Context context) {
        final boolean hasAppKey = hasAppKey(context);
        final boolean hasAppId = hasAppId(context);
        return hasAppKey && hasAppId;
    }

    public boolean isLoggedInAndConnected(Context context) {
        try {
            // The connection state is read first, and any exception from it or from the preference
            // checks is reported as not logged in.
            final boolean isConnected = Heartbeat.getInstance().isConnected();
            return hasAppCredentials(context) && hasSsid(context) && isConnected;
        } catch (Exception e) {
            return false;
        }
    }

	public void logout(Context context) {
		// The logout event is counted and reported before the session is cleared.
		EventReporter.getInstance().increment(context, EventReporter.LOGOUT_ACTION);
		EventReporter.getInstance().reportEvents(context);
	    // Only the ssid and caller phone are cleared. The app id, app key, uid and mode remain, so
	    // hasAppCredentials can still be true after logout.
	    setSsid(context, "");
	    setCallerPhone(context, "");
	}



    public USDKAppCallback getAppCallback() {
        return appCallback;
    }

    public void setAppCallback(USDKAppCallback appCallback) {
        this.appCallback = appCallback;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setLoginCallback(USDKIAppLoginCallback callback) {
        this.loginCallback = callback;
    }

    public void notifyLoginSuccess(Object object) {
        Logger.info(logTag, "登录成功回调 appLoginCallback="  + loginCallback);
        // Clearing the callback after the call makes each registered callback fire at most once,
        // for success or failure, and later notifications do nothing until setLoginCallback is
        // called again.
        if(loginCallback != null) {
            loginCallback.onSuccess(object);
            loginCallback = null;
        }
    }

    public void notifyLoginFailed(Object object) {
        Logger.error(logTag, "登录失败回调 appLoginCallback="  + loginCallback);
        if(loginCallback != null) {
            loginCallback.onFailed(object);
            loginCallback = null;
        }
    }

    public static void setBrandInfo(Context context, String brandInfo) {
        // null is stored as "", so a cleared value looks the same as the getters' "" default.
        if(brandInfo == null) {
            brandInfo = "";
        }
        PreferencesHelper.put(context, PREF_NAME, brandInfoKey, brandInfo);
    }

    public static boolean hasBrandRecordPermission(Context context) {
        try {
            String brandInfoJson = (String) PreferencesHelper.get(context, PREF_NAME, brandInfoKey, "");
            Logger.info(logTag, "获取品牌通讯录权限 json=" + brandInfoJson);

            // A null bean, null data or an unsuccessful response each give false, and only then is
            // the record permission checked.
            BrandInfoBean brandInfoBean =   BrandInfoBean.parse(brandInfoJson);
            Logger.info(logTag, "获取品牌通讯录权限 brandInfoBean=" + brandInfoBean);

            if(brandInfoBean == null) {
                Logger.info(logTag, "获取品牌通讯录权限 brandInfoBean=" + brandInfoBean);
                return false;
            }
            if(brandInfoBean.data == null) {
                Logger.info(logTag, "获取品牌通讯录权限 brandInfoBean.data =" + brandInfoBean.data);
                return false;
            }

            boolean success = brandInfoBean.isSuccess();
            if(!success) {
                Logger.info(logTag, "获取品牌通讯录权限 isSuccess =" + success);

                return false;
            }
            return brandInfoBean.hasRecordPermission();
        } catch (Exception e) {
            Logger.error(logTag, "获取品牌通讯录权限异常 e=" + e.getLocalizedMessage());
        }
        return false;
    }

    public static String getBrandContacts(Context context) {
        try {
            return (String) PreferencesHelper.get(context, PREF_NAME, brandContactsKey, "");
        }catch (Exception e){
            e.printStackTrace();
        }
        // Returns null only when the read throws, and "" when nothing is stored.
        return null;
    }

    public static void setBrandContacts(Context context, String brandContacts) {
        if (brandContacts == null) {
            brandContacts = "";
        }
        PreferencesHelper.put(context, PREF_NAME, brandContactsKey, brandContacts);
    }
    
    public static String         getBrandInfoData(Context context) {
        try {
            String brandInfoJson = (String) PreferencesHelper.get(context, PREF_NAME, brandInfoKey, "");

            BrandInfoBean brandInfoBean =   BrandInfoBean.parse(brandInfoJson);
            if(brandInfoBean == null) {
            	return null;
            }
            if(brandInfoBean.data == null) {
            	return null;
            }
            boolean success = brandInfoBean.isSuccess();
            if(!success) {
                return null;
            }
            // Uses the same guards as hasBrandRecordPermission but returns null instead of false,
            // and it swallows exceptions without logging.
            return brandInfoBean.getInfo();
        } catch (Exception e) {
        }
    	return null;
    }
    public static boolean hasCallbackPermission(Context context) {
        try {
            String brandInfoJson = (String) PreferencesHelper.get(context, PREF_NAME, brandInfoKey, "");
            BrandInfoBean brandInfoBean =   BrandInfoBean.parse(brandInfoJson);
            // Unlike the guarded methods, this has no null-data or success check, and any
            // exception, including one from a null parse result, is logged and yields false.
            return brandInfoBean.hasCallbackPermission();
        } catch (Exception e) {
            Logger.error(logTag, "获取回拨权限异常 e=" + e.getLocalizedMessage());
        }
        return false;
    }

    public static boolean hasCrmPermission(Context context) {
        try {
            String brandInfoJson = (String) PreferencesHelper.get(context, PREF_NAME, brandInfoKey, "");
            BrandInfoBean brandInfoBean =   BrandInfoBean.parse(brandInfoJson);
            return brandInfoBean.hasCrmPermission();
        } catch (Exception e) {
            Logger.error(logTag, "获取CRM权限异常 e=" + e.getLocalizedMessage());
        }
        return false;
    }
    
    public static int getCallType(Context context) {
        try {
            String brandInfoJson = (String) PreferencesHelper.get(context, PREF_NAME, brandInfoKey, "");
            BrandInfoBean brandInfoBean =   BrandInfoBean.parse(brandInfoJson);
            // Returns 0 whenever reading or parsing fails.
            return brandInfoBean.getCallType();
        } catch (Exception e) {
            Logger.error(logTag, "获取CallType异常 e=" + e.getLocalizedMessage());
        }
        return 0;
    }

    public static boolean hasBrandContactPermission(Context context) {
        try {
            String brandInfoJson = (String) PreferencesHelper.get(context, PREF_NAME, brandInfoKey, "");
            BrandInfoBean brandInfoBean =   BrandInfoBean.parse(brandInfoJson);
            if(brandInfoBean == null) {
                Logger.info(logTag, "获取品牌通讯录权限 brandInfoBean=" + brandInfoBean);
                return false;
            }
            if(brandInfoBean.data == null) {
                Logger.info(logTag, "获取品牌通讯录权限 brandInfoBean.data =" + brandInfoBean.data);
                return false;
            }

            boolean success = brandInfoBean.isSuccess();
            if(!success) {
                Logger.info(logTag, "获取品牌通讯录权限 isSuccess =" + success);

                return false;
            }
            // Runs the same guard sequence as hasBrandRecordPermission but ends by checking the
            // contact permission.
            return brandInfoBean.hasContactPermission();
        } catch (Exception e) {
            Logger.error(logTag, "获取品牌通讯录权限异常 e=" + e.getLocalizedMessage());
        }
        return false;
    }
}
