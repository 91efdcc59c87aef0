/*
 * Checks that TalkUserInfoLoader fetches a caller card for a call id from the test server, shows
 * its text in a TextView with the markup removed and its avatar in an ImageView, and reuses a
 * downloaded avatar from the bitmap cache. Each load registers the card JSON on the server, starts
 * the loader and waits for the text to arrive. The avatar checks then look at a bitmap pixel, the
 * cache directory, the server's request log and this process's open file descriptors.
 */
package com.yx.common.brand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.yx.SdkTestSupport;
import com.yx.contacts.Digest;
import com.yx.contacts.ResourceUtils;
import com.yx.usdk.call.USDKCallManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TalkUserInfoLoaderTest extends SdkTestSupport {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final TextView text = new TextView(activity);

    private ImageView load(String callId, String avatar) throws Exception {
        server.talkInfo.put(callId, "{\"avatarUrl\":\"" + server.url() + "avatar/" + avatar
                + "\",\"showText\":\"<b>Shop</b> calling " + callId + "\"}");
        ImageView image = new ImageView(activity);
        // Clearing the shared TextView first makes the wait below end only when this call's card
        // arrives, not on text left by an earlier load.
        text.setText("");
        new TalkUserInfoLoader().loadTalkUserInfo(activity, TalkUserInfoLoader.TYPE_0, callId, "u2", image, text);
        // The card's showText holds <b>Shop</b>, so matching "Shop calling call-1" also shows that
        // the tags do not reach the displayed string.
        await(() -> text.getText().toString().equals("Shop calling " + callId));
        return image;
    }

    private static boolean green(ImageView image) {
        if (!(image.getDrawable() instanceof BitmapDrawable)) return false;
        // Samples one pixel of the bitmap: green above 200 with red below 50 counts as the
        // expected avatar; any drawable that is not a BitmapDrawable is false.
        int pixel = ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(8, 8);
        return Color.green(pixel) > 200 && Color.red(pixel) < 50;
    }

    @Test
    public void callerCardShowsTextAndAvatarThenLoadsItFromCache() throws Exception {
        final ImageView first = load("call-1", "00ff00.png");
        await(() -> green(first));
        String url = server.url() + "avatar/00ff00.png";
        // The cache file is named by Digest.hash of the full avatar URL, so the same URL from
        // another call maps to the same file.
        assertTrue(new File(USDKCallManager.getBitMapCacheDir(), Digest.hash(url)).isFile());

        ImageView second = load("call-2", "00ff00.png");
        // There is no wait here: load returned as soon as the text showed, so the avatar must
        // already be in place by then.
        assertTrue(green(second));
        // A single avatar request across both calls means the second avatar came from the cache.
        assertEquals(1, Collections.frequency(server.requests, "/avatar/00ff00.png"));
        assertFalse("cache file left open", openHere(new File(USDKCallManager.getBitMapCacheDir(), Digest.hash(url))));
    }

    /** Whether a descriptor of this process still has the file open. */
    private static boolean openHere(File file) throws Exception {
        // Resolving symlinks first lets the comparison match the real paths that the /proc/self/fd
        // links point to.
        Path real = file.toPath().toRealPath();
        try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
            for (Path fd : fds) {
                try {
                    // A descriptor closed between listing and reading throws, and it is skipped.
                    if (Files.readSymbolicLink(fd).equals(real)) return true;
                } catch (IOException closedMeanwhile) {
                }
            }
        }
        return false;
    }

    @Test
    public void defaultHeadStaysWhenTheAvatarFailsAndNoCardChangesNothing() throws Exception {
        ImageView image = load("call-3", "none.png");
        await(() -> server.requests.contains("/avatar/none.png"));
        // After the none.png request the image still holds the drawable created from the default
        // head resource.
        assertEquals(ResourceUtils.getDrawableId(app, "uxin_call_sdk_in_call_iv_head_default"),
                shadowOf(image.getDrawable()).getCreatedFromResId());

        // TYPE_1 with a call id the server has no card for; waiting for the second info request
        // and then checking the text shows that call-3's text stays.
        new TalkUserInfoLoader().loadTalkUserInfo(activity, TalkUserInfoLoader.TYPE_1, "unknown", "u2", image, text);
        await(() -> Collections.frequency(server.requests, "/api/talk/info") == 2);
        assertEquals("Shop calling call-3", text.getText().toString());
    }
}
