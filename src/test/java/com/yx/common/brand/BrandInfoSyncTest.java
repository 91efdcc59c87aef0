/*
 * Robolectric tests that run brand syncing against the server stub and read the results back from
 * the contacts provider and UserSessionManager. The first sync must write the card as a raw
 * contact with name, phones and a downloaded avatar photo, and later syncs must rewrite that same
 * raw contact. The card must go when the server sends none or the record flag is off. Permission
 * getters must follow the stored brand info. BrandRecordSync must run only with the contact flag
 * and at most once per four hours, a throttle driven by writing its private static lastSyncTime
 * through reflection.
 */
package com.yx.common.brand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.yx.SdkTestSupport;
import com.yx.common.bean.BrandContacts;
import com.yx.common.interfaces.USDKCallBack;
import com.yx.common.session.UserSessionManager;
import com.yx.contacts.Digest;
import com.yx.usdk.call.USDKCallManager;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BrandInfoSyncTest extends SdkTestSupport {
    /**
     * Brand info data with callType 2 and the record, contact and callback flags at 1; tests
     * derive variants by replacing one flag.
     */
    private static final String INFO = "{\"info\":\"Shop\",\"callType\":2,\"record\":1,\"contact\":1,\"callback\":1}";

    @Before
    public void grantBrand() throws Exception {
        // Zeroing the throttle lets each test's first sync run.
        lastSync(0);
        server.brandInfo = INFO;
        server.brandCard = card("Shop A", "ff0000", "100", "101");
    }

    /**
     * The avatar URL is the stub's avatar path named by a hex colour; contact() later expects
     * ff0000 to read as red and 00ff00 as green.
     */
    private String card(String name, String colour, String... phones) throws Exception {
        return new JSONObject().put("bizname", name).put("avatarUri", server.url() + "avatar/" + colour + ".png")
                .put("phones", new JSONArray(Arrays.asList(phones))).toString();
    }

    /**
     * Writes BrandRecordSync's private static lastSyncTime; 0 makes any interval look elapsed.
     */
    private static void lastSync(long time) throws Exception {
        Field f = BrandRecordSync.class.getDeclaredField("lastSyncTime");
        f.setAccessible(true);
        f.setLong(null, time);
    }

    /** A sync as an app runs it once the interval has passed, until the stored card meets the condition. */
    private void sync(Callable<Boolean> done) throws Exception {
        // Resets the throttle, starts the sync, then polls for up to 10 s while running the main
        // looper.
        lastSync(0);
        BrandInfoSync.syncBrandInfo(app);
        await(done);
    }

    private Callable<Boolean> stored(final String text) {
        // True once the stored card JSON contains the text, for example Shop A.
        return () -> UserSessionManager.getBrandContacts(app).contains(text);
    }

    private List<String> rows(android.net.Uri uri, String column, String selection, String... args) {
        List<String> out = new ArrayList<String>();
        Cursor c = app.getContentResolver().query(uri, new String[] {column}, selection, args, null);
        while (c.moveToNext()) out.add(c.getString(0));
        c.close();
        return out;
    }

    /** The contact's name, its sorted phones and the red/green of its photo, read back from the provider. */
    private String contact(long id) {
        // Phones are sorted, so provider row order does not matter; the photo's pixel at (8, 8)
        // counts as red or green when that channel exceeds 200.
        List<String> phones = rows(Phone.CONTENT_URI, Phone.NUMBER, Phone.RAW_CONTACT_ID + "=?", "" + id);
        java.util.Collections.sort(phones);
        Cursor c = app.getContentResolver().query(Data.CONTENT_URI, new String[] {Photo.PHOTO},
                Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?", new String[] {"" + id, Photo.CONTENT_ITEM_TYPE}, null);
        assertTrue(c.moveToFirst());
        byte[] photo = c.getBlob(0);
        c.close();
        int pixel = BitmapFactory.decodeByteArray(photo, 0, photo.length).getPixel(8, 8);
        return rows(RawContacts.CONTENT_URI, RawContacts.DISPLAY_NAME_PRIMARY, "_id=?", "" + id) + " " + phones
                + (Color.red(pixel) > 200 ? " red" : Color.green(pixel) > 200 ? " green" : " other");
    }

    /**
     * After one sync the stored raw contact shows [Shop A] [100, 101] red, and the info field Shop
     * is stored. The avatar is cached in the contacts directory under Digest.hash of its URL.
     */
    @Test
    public void firstSyncWritesTheBrandCardWithItsAvatar() throws Exception {
        sync(stored("Shop A"));
        long id = BrandContacts.getStoredRawContactsId(app);
        assertEquals("[Shop A] [100, 101] red", contact(id));
        assertTrue(BrandContacts.queryContactExists(app, BrandContacts.parse(UserSessionManager.getBrandContacts(app))));
        assertEquals("Shop", UserSessionManager.getBrandInfoData(app));
        assertTrue(new File(USDKCallManager.getContactsDir(), Digest.hash(server.url() + "avatar/ff0000.png")).isFile());
    }

    @Test
    public void laterSyncUpdatesThatSameContact() throws Exception {
        // A contact made of two raw contacts, so the card's raw contact id and contact id differ.
        android.net.Uri first = app.getContentResolver().insert(RawContacts.CONTENT_URI, new ContentValues());
        ContentValues joined = new ContentValues();
        // Copies the first raw contact's contact id into a second raw contact, joining the two.
        joined.put(RawContacts.CONTACT_ID, rows(first, RawContacts.CONTACT_ID, null).get(0));
        app.getContentResolver().insert(RawContacts.CONTENT_URI, joined);
        sync(stored("Shop A"));
        long id = BrandContacts.getStoredRawContactsId(app);
        server.brandCard = card("Shop B", "00ff00", "101", "102");
        sync(stored("Shop B"));
        // The second sync reuses the raw contact id instead of inserting a new one.
        assertEquals(id, BrandContacts.getStoredRawContactsId(app));
        assertEquals("[Shop B] [101, 102] green", contact(id));
        // Exactly one name row remains, so the name is replaced, not appended.
        assertEquals(Arrays.asList("Shop B"), rows(Data.CONTENT_URI, Data.DATA1, Data.RAW_CONTACT_ID + "=? AND "
                + Data.MIMETYPE + "=?", "" + id, StructuredName.CONTENT_ITEM_TYPE));
        // Three raw contacts: the two joined ones made above plus the single card contact.
        assertEquals(3, rows(RawContacts.CONTENT_URI, "_id", null).size());
    }

    @Test
    public void cardGoesWhenTheServerHasNoneOrRecordPermissionGoes() throws Exception {
        sync(stored("Shop A"));
        server.brandCard = null;
        // With no card on the server, the stored card empties and every raw contact and data row
        // disappears, since this test made no others.
        sync(() -> UserSessionManager.getBrandContacts(app).isEmpty());
        assertTrue(rows(RawContacts.CONTENT_URI, "_id", null).isEmpty());
        assertTrue(rows(Data.CONTENT_URI, "_id", null).isEmpty());

        server.brandCard = card("Shop A", "ff0000", "100");
        sync(stored("Shop A"));
        // Record flag 0 removes the card even though the server still sends one.
        server.brandInfo = INFO.replace("\"record\":1", "\"record\":0");
        sync(() -> UserSessionManager.getBrandContacts(app).isEmpty());
        assertTrue(rows(RawContacts.CONTENT_URI, "_id", null).isEmpty());
    }

    @Test
    public void permissionReadsFollowTheStoredBrandInfo() throws Exception {
        // Capacity 2 holds one answer for each of the two requests.
        final BlockingQueue<String> answers = new ArrayBlockingQueue<String>(2);
        USDKCallBack cb = new USDKCallBack() {
            public void onSuccess(Object result) { answers.add("ok"); }
            public void onFailed(Object result) { answers.add("failed"); }
        };
        // Order: info data, callType, record, contact, callback, crm; with nothing stored the
        // defaults are null, 0 and false.
        assertEquals("null 0 false false false false", reads());
        // Renaming contact to crm turns the contact flag false and crm true, giving Shop 2 true
        // false true true.
        server.brandInfo = INFO.replace("\"contact\":1", "\"crm\":1");
        BrandInfoSync.requestBrandInfo(app, cb);
        assertEquals("ok", answers.poll(10, TimeUnit.SECONDS));
        assertEquals("Shop 2 true false true true", reads());

        // A failed request reports failed and leaves the stored info unchanged.
        server.brandInfo = null;
        BrandInfoSync.requestBrandInfo(app, cb);
        assertEquals("failed", answers.poll(10, TimeUnit.SECONDS));
        assertEquals("Shop 2 true false true true", reads());

        // Stored info with result 1 is treated as absent by the getters.
        UserSessionManager.setBrandInfo(app, "{\"result\":1,\"data\":" + INFO + "}");
        assertNull(UserSessionManager.getBrandInfoData(app));
        assertFalse(UserSessionManager.hasBrandRecordPermission(app) || UserSessionManager.hasBrandContactPermission(app));
        UserSessionManager.setBrandInfo(app, "{\"result\":0}");
        assertEquals("null 0 false false false false", reads());
    }

    private String reads() {
        return UserSessionManager.getBrandInfoData(app) + " " + UserSessionManager.getCallType(app) + " "
                + UserSessionManager.hasBrandRecordPermission(app) + " " + UserSessionManager.hasBrandContactPermission(app)
                + " " + UserSessionManager.hasCallbackPermission(app) + " " + UserSessionManager.hasCrmPermission(app);
    }

    @Test
    public void cardSyncsOnlyWithContactPermissionAndOnceInFourHours() throws Exception {
        // With contact 0, syncIfDue sends no request; with contact 1 and lastSyncTime 0, the next
        // call syncs.
        UserSessionManager.setBrandInfo(app, "{\"result\":0,\"data\":" + INFO.replace("\"contact\":1", "\"contact\":0") + "}");
        BrandRecordSync.syncIfDue(app);
        UserSessionManager.setBrandInfo(app, "{\"result\":0,\"data\":" + INFO + "}");
        BrandRecordSync.syncIfDue(app);
        await(stored("Shop A"));
        // Called right after a sync and again at 60 s short of four hours, so both calls are
        // skipped.
        BrandRecordSync.syncIfDue(app);
        lastSync(System.currentTimeMillis() - 4 * 3600 * 1000 + 60000);
        BrandRecordSync.syncIfDue(app);
        server.brandCard = card("Shop C", "ff0000", "100");
        // Exactly four hours ago already counts as due, so this call fetches Shop C.
        lastSync(System.currentTimeMillis() - 4 * 3600 * 1000);
        BrandRecordSync.syncIfDue(app);
        await(stored("Shop C"));
        // Two card requests prove that every skipped call stayed off the server.
        assertEquals(2, java.util.Collections.frequency(server.requests, "/api/brand/contacts"));
    }
}
