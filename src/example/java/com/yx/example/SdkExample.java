/*
 * Runs the SDK end to end in one Robolectric test against a local SdkServerStub, and prints what
 * each step returned. The steps are: set the server and build mode, store app credentials, request
 * and verify an SMS code, sync brand info into the contacts, connect the TCP service, load talk
 * user info into views, then log out. The order matters, because the TCP connect uses the ssid and
 * uid that a successful login stores. Callbacks that run on pool threads hand their answers to the
 * test thread through the results queue, and next() reads them off one per step. Work posted to
 * the main thread only runs while waitFor is pumping the main looper.
 */
package com.yx.example;

import android.app.Activity;
import android.app.Application;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.provider.ContactsContract;
import android.widget.ImageView;
import android.widget.TextView;

import com.yx.common.BuildManager;
import com.yx.common.brand.BrandInfoSync;
import com.yx.common.brand.TalkUserInfoLoader;
import com.yx.common.net.api.ApiUrls;
import com.yx.common.session.UserSessionManager;
import com.yx.login.LoginManager;
import com.yx.login.USDKIAppLoginCallback;
import com.yx.login.USDKLoginCallBack;
import com.yx.login.USDKRequestIdentifyCallBack;
import com.yx.network.tcp.USDKTcpProxy;
import com.yx.network.tcp.USDKTcpService;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import stubs.AndroidHost;
import stubs.SdkServerStub;

/**
 * One short app run of the SDK on Robolectric against the server stand-in: what an app and its
 * host do, step by step, printing what each step returned. Run: mvn -B -Pexample test
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {
    private static final String APP_ID = "demo-app";
    private static final String LOGIN_KEY = "demo-login-key";
    private static final String PHONE = "13800000001";

    /**
     * Callbacks add their answers here from pool threads, and each step takes one out with next().
     * With a capacity of 8, add throws IllegalStateException if more than eight answers are left
     * unread.
     */
    private final BlockingQueue<String> results = new ArrayBlockingQueue<String>(8);

    @Test
    public void run() throws Exception {
        SdkServerStub server = new SdkServerStub();
        // The server and both login calls get the same login key.
        server.loginKey = LOGIN_KEY;
        Application app = AndroidHost.setUp();
        UserSessionManager session = UserSessionManager.getInstance();

        // The base URL is stored before any request, because ApiUrls.request reads it again on
        // every call. Paths such as api/brand/info are appended to it directly, so this URL is
        // expected to end with a slash.
        ApiUrls.setBaseUrl(app, server.url());
        BuildManager.setBuildType(BuildManager.BUILD_MODE_2);
        BuildManager.registerOnce(app);
        print("registerOnce", "server " + ApiUrls.getBaseUrl(app) + ", mode " + BuildManager.getBuildType());

        session.setContext(app);
        // Credentials and the caller phone must be stored before the login steps, because
        // LoginService reads the phone from the session when its task runs.
        session.setAppId(app, APP_ID);
        session.setAppKey(app, "demo-app-key");
        session.setCallerPhone(app, PHONE);
        print("credentials", "hasAppCredentials " + session.hasAppCredentials(app));

        LoginManager.getInstance().reqeustIdentifyCode(app, server.url(), LOGIN_KEY, "demo-account", APP_ID,
                new USDKRequestIdentifyCallBack() {
                    @Override
                    public void identifyResult(String result) {
                        results.add(result);
                    }
                });
        // next() blocks until identifyResult has queued the result code. server.codes maps the
        // phone the code was sent to onto the code it issued.
        print("reqeustIdentifyCode", "result " + next() + ", code sent to " + PHONE + ": " + server.codes.get(PHONE));
        // The code is looked up under PHONE because the request above sent the phone stored by
        // setCallerPhone.
        LoginManager.getInstance().userLogin(app, server.url(), "demo-account", LOGIN_KEY, server.codes.get(PHONE),
                APP_ID, new USDKLoginCallBack() {
                    @Override
                    public void loginResult(String result) {
                        results.add(result);
                    }
                });
        // The ssid and uid are only set when the login result was "0"; otherwise they print
        // whatever the session already held.
        print("userLogin", "result " + next() + ", ssid " + session.getSsid(app) + ", uid " + session.getUid(app));

        server.brandInfo = "{\"info\":\"Demo Brand\",\"callType\":1,\"record\":1,\"contact\":1}";
        server.brandCard = "{\"bizname\":\"Demo Brand\",\"phones\":[\"4000000001\",\"4000000002\"],"
                + "\"avatarUri\":\"" + server.url() + "avatar/1e88e5.png\"}";
        // The sync runs asynchronously, so the test polls the contacts provider until the card's
        // two phone numbers appear under the brand name.
        BrandInfoSync.syncBrandInfo(app);
        final Application context = app;
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return phonesOf(context, "Demo Brand") == 2;
            }
        });
        print("syncBrandInfo", "brand info " + UserSessionManager.getBrandInfoData(app) + ", contact card with "
                + phonesOf(app, "Demo Brand") + " phones");

        // The answer that arrives after the TCP connect comes through this callback, prefixed
        // "success " or "failed " so the printed line shows which way it went.
        session.setLoginCallback(new USDKIAppLoginCallback() {
            @Override
            public void onSuccess(Object result) {
                results.add("success " + result);
            }

            @Override
            public void onFailed(Object result) {
                results.add("failed " + result);
            }
        });
        final USDKTcpService proxy = new USDKTcpProxy();
        // It is given the ssid and uid that the login step stored.
        proxy.autoConnectTcpService(app, session.getSsid(app), session.getUid(app), null);
        // Each poll calls receiverMessage(true) first, then checks whether the login callback has
        // queued an answer.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                proxy.receiverMessage(true);
                return !results.isEmpty();
            }
        });
        print("autoConnectTcpService", "isConnecting " + proxy.isConnecting() + ", login answer " + next());

        // The key "callee-1" is the same remote number passed to loadTalkUserInfo below.
        server.talkInfo.put("callee-1", "{\"showText\":\"<b>Demo Brand</b> is calling\",\"avatarUrl\":\""
                + server.url() + "avatar/43a047.png\"}");
        // A set-up Activity supplies the context the TextView and ImageView need.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final TextView text = new TextView(activity);
        final ImageView image = new ImageView(activity);
        new TalkUserInfoLoader().loadTalkUserInfo(activity, TalkUserInfoLoader.TYPE_0, "callee-1", "target-1",
                image, text);
        // The && makes avatarWidth run only after the text is set, and the condition expects the
        // loaded avatar bitmap to be 16 px wide.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.getText().length() > 0 && avatarWidth(image) == 16;
            }
        });
        print("loadTalkUserInfo", "text \"" + text.getText() + "\", avatar " + avatarWidth(image) + " px wide");

        session.logout(app);
        proxy.discardTcpService();
        print("logout", "hasSsid " + session.hasSsid(app) + ", isConnecting " + proxy.isConnecting());
        server.close();
    }

    /**
     * Returns null if nothing arrives within 10 seconds, and the step then prints "null".
     */
    private String next() throws InterruptedException {
        return results.poll(10, TimeUnit.SECONDS);
    }

    private static void print(String step, String what) {
        System.out.println("[example] " + step + ": " + what);
    }

    /**
     * The view must hold a BitmapDrawable; any other drawable throws ClassCastException, and no
     * drawable throws NullPointerException.
     */
    private static int avatarWidth(ImageView image) {
        return ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth();
    }

    /**
     * Counts phone rows rather than contacts, so one contact with two numbers gives 2.
     */
    private static int phonesOf(Application app, String name) {
        Cursor cursor = app.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + "=?", new String[] {name}, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Polls until the condition is true or 10 seconds have passed. Each round runs the tasks
     * posted to the main looper, such as the Handler posts from USDKImageloaderManager, and then
     * sleeps 20 ms to let pool threads make progress.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            // The deadline is only checked after a false result, so a condition that is true on
            // its first call never times out.
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("step timed out");
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }
}
