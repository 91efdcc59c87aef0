/*
 * Parses the brand contact JSON reply (msg, result and a data object with avatarUri, bizname and
 * phones) and mirrors it into the device address book as one raw contact. insertAndSave and
 * updateContact write the contact through ContactsHelper. They then store the raw contact id and
 * its version in the TAG_BIZ preferences and the raw JSON in UserSessionManager.
 * deleteLastInserted and deleteBrandContact read that stored state back to remove the contact.
 * Avatars come from a file in the contacts directory named by the hash of the URI, and are
 * downloaded and cached there when that file is absent.
 */
package com.yx.common.bean;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.yx.common.session.PreferencesHelper;
import com.yx.common.session.UserSessionManager;
import com.yx.contacts.BitmapDownloader;
import com.yx.contacts.BitmapUtils;
import com.yx.contacts.ContactsHelper;
import com.yx.contacts.Digest;
import com.yx.contacts.Logger;
import com.yx.usdk.call.USDKCallManager;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BrandContacts {
	/**
	 * TAG
	 */
	private static final String TAG = USDKCallManager.TAG_USDK;

	private static final String logPrefix = "CRM ";

	/**
	 * Stays null when the input is empty, fails to parse before the data key, or has no data key.
	 * In that case getAvatarUri returns null and getDisplayName returns an empty string.
	 */
	private BrandContactsData data = null;

	private String msg = null;

	/**
	 * 接口返回的数据是否正常
	 */
	private int result = -1;

	/**
	 * SP 文件名
	 */
	private static final String spName = "TAG_BIZ";
	// SP 中的 key

	private static final String spKeyVersion = "SP_KEY_VERSION";
	private static final String spKeyRawContactsId = "SP_KEY_RAWCONTACTSID";

	/**
	 * Set only after insertContact fully succeeds; otherwise it keeps the default 0.
	 */
	private long rawContactsId;

	/**
	 * Holds the data object of the reply. parsed becomes true only when the constructor reads
	 * every present key without an exception, and isValid requires it.
	 */
	class BrandContactsData {
		/**
		 * 店面号的头像路径
		 */
		private String avatarUri = null;

		/**
		 * 店面号的名称
		 */
		private String bizName = null;

		private List<String> phones = null;

		public boolean parsed = false;

		public BrandContactsData(JSONObject dataObj) {
			if (dataObj == null) {
				return;
			}
			try {
				if (dataObj.has("avatarUri")) {
					this.avatarUri = dataObj.getString("avatarUri");
				}
				if (dataObj.has("bizname")) {
					this.bizName = dataObj.getString("bizname");
				}
				// The list is created before the phones key is checked. A reply without phones
				// therefore yields an empty list and still counts as parsed; insertContact later
				// rejects it for having no numbers.
				phones = new ArrayList<String>();
				if (dataObj.has("phones")) {
					JSONArray phonesArr = dataObj.getJSONArray("phones");
					if (phonesArr == null) {
						return;
					}
					for (int i = 0; i < phonesArr.length(); i++) {
						String phone = phonesArr.getString(i);
						phones.add(phone);
					}
				}

				parsed = true;
			} catch (Exception e) {
				Logger.error(TAG, "e=" + e.getLocalizedMessage());
			}
		}

		public void setAvatarUri(String avatarUri) {
			this.avatarUri = avatarUri;
		}

		public String getAvatarUri() {
			return avatarUri;
		}

		public void setBizName(String bizName) {
			this.bizName = bizName;
		}

		public String getBizName() {
			return bizName;
		}

		public void setPhones(List<String> phones) {
			this.phones = phones;
		}

		public List<String> getPhones() {
			return phones;
		}

		public boolean isParsed() {
			return parsed;
		}

		public void setParsed(boolean parsed) {
			this.parsed = parsed;
		}

		@Override
		public String toString() {
			return "Data [avatarUri=" + avatarUri + ", bizname=" + bizName + ", phones="
					+ phones + "]";
		}

		/**
		 * Compares avatar, name and phone list in that order and stops at the first difference.
		 * Phone lists must match element by element in order, so [A,B] against [B,A] is different.
		 * A null field on this side throws inside the try, which yields false.
		 */
		public boolean isSameAs(BrandContactsData other) {
			if (other == null) {
				return false;
			}

			boolean result = false;

			try {
				result = this.avatarUri.equals(other.avatarUri);
				if (!result) {
					return result;
				}

				result = this.bizName.equals(other.bizName);
				if (!result) {
					return result;
				}

				result = this.phones.equals(other.phones);
				if (!result) {
					return result;
				}

			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}

			return result;
		}

	}

	/**
	 * Empty or null text leaves result at -1 and data null, so isValid is false. Keys are read in
	 * the order msg, result, data, and a JSON error partway keeps whatever was already set.
	 */
	public BrandContacts(String brandCntactsJson) {

		if(TextUtils.isEmpty(brandCntactsJson)){
			return;
		}

		try {
			JSONObject rootObject = new JSONObject(brandCntactsJson);

			if (rootObject.has("msg")) {
				this.msg = rootObject.getString("msg");
			}
			if (rootObject.has("result")) {
				this.result = rootObject.getInt("result");
			}

			if (rootObject.has("data")) {
				JSONObject dataObj = rootObject.getJSONObject("data");
				data = new BrandContactsData(dataObj);
			}

		} catch (Exception e) {
			Logger.error(TAG, "e=" + e.getLocalizedMessage());
		}

	}

	/**
	 * 是否有商家号数据
	 *
	 * @return
	 */
	public boolean hasData() {
		if (data != null) {
			return true;
		}
		return false;
	}

	/**
	 * 判断query返回的商家号数据是否一致
	 *
	 * @return
	 */
	public boolean sameDataAs(BrandContacts other) {

		if (other == null) {
			return false;
		}

		if (other.getData() == null) {
			return false;
		}

		boolean result = false;

		try {
			BrandContactsData otherData = other.getData();

			// If this object's data is null the call throws, and the catch leaves result false.
			result = this.data.isSameAs(otherData);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	public String getAvatarUri() {
		if (data == null) {
			return null;
		}
		return data.getAvatarUri();
	}

	public List<String> getPhones() {
		return data.getPhones();
	}

	/**
	 * 获取显示的文案
	 *
	 * @return
	 */
	public String getDisplayName() {
		if (data == null) {
			return "";
		}

		return data.getBizName();
	}

	/**
	 * 数据是否有效
	 *
	 * @return true 有效 false 无效
	 */
	public boolean isValid() {
		// Only result 0 counts as success from the server. Any other value, including the default
		// -1, rejects the reply before data is looked at.
		if (result != 0) {
			return false;
		}
		if (data == null) {
			return false;
		}
		return data.isParsed();
	}

	public void setData(BrandContactsData data) {
		this.data = data;
	}

	public BrandContactsData getData() {
		return data;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public String getMsg() {
		return msg;
	}

	public void setResult(int result) {
		this.result = result;
	}

	public int getResult() {
		return result;
	}

	@Override
	public String toString() {
		return "USDKBrandContacts [data=" + data + ", msg=" + msg + ", result="
				+ result + "]";
	}

	public long getRawContactsId() {
		return rawContactsId;
	}

	public void setRawContactsId(long rawContactsId) {
		this.rawContactsId = rawContactsId;
	}

	/**
	 * 解析 商家通讯录 为对象
	 *
	 * @param jsonStr
	 * @return
	 */
	public static BrandContacts parse(String jsonStr) {
		// Always returns a new object, even for empty or malformed text; callers use isValid to
		// tell whether it holds usable data.
		return new BrandContacts(jsonStr);
	}

	/**
	 * 插入通讯录 并 存储 通讯录ID versionId
	 *
	 * @param context
	 * @param contacts
	 * @return
	 */
	public static boolean insertAndSave(Context context, BrandContacts contacts, String brandCntactsJson) {
		// On success the raw contact id comes from the object that insertContact filled in. Its
		// version is read right after the write, so the stored version, id and JSON all describe
		// the same contact. Nothing is saved when insertion fails, and the previous stored state
		// stays in place.
		boolean isOk = insertContact(context, contacts);

		Logger.info(TAG, "BrandC id 不存在 插入商家号到通讯录 isOk=" + isOk);

		if (isOk) {
			long rawContactsId = contacts.getRawContactsId();
			final int version = ContactsHelper.getVersion(context, rawContactsId);
			Logger.info(TAG, "BrandC rawContactsId=" + rawContactsId + "  version=" + version);
			// 存储版本信息
			saveVersion(context, version);
			saveRawContactsId(context, rawContactsId);
			// 存储最新的商家号数据
			UserSessionManager.setBrandContacts(context, brandCntactsJson);
			return true;
		}

		return false;
	}

	/**
	 * 插入通讯录
	 *
	 * @param context
	 * @param contacts
	 * @return 是否插入成功
	 */
	public static boolean insertContact(Context context, BrandContacts contacts) {

		// Checks run in the order context, contacts, validity, name, phones. The raw contact is
		// created only after all of them pass, so rejected input leaves the address book
		// untouched.
		if (context == null) {
			return false;
		}

		if (contacts == null) {
			return false;
		}

		if (!contacts.isValid()) {
			return false;
		}

		String name = contacts.getDisplayName();

		if (TextUtils.isEmpty(name)) {
			Logger.verbose(TAG, "name=" + name);
			return false;
		}

		// 电话号码
		List<String> phones = contacts.getPhones();

		if (phones == null || phones.size() <= 0) {
			Logger.verbose(TAG, "phones=" + phones);
			return false;
		}

		// 新建一条联系人记录, 并且返回id
		long rawContactsId = ContactsHelper.createRawContact(context);

		// A negative id means no row was created. No cleanup is needed because nothing else has
		// been written yet.
		if (rawContactsId < 0) {
			// 插入失败
			Logger.error(TAG, "getNewId false =" + rawContactsId);
			return false;
		}

		Bitmap bitmap = null;

		try {
			String avatarUri = contacts.getAvatarUri();

			Logger.info(TAG, "通讯录头像地址=" + avatarUri);

			if (!TextUtils.isEmpty(avatarUri)) {

				String contactsDir = contacts.getContactsDir();

				// The cache file name is the hash of the URI, so the same URI always maps to the
				// same file and a new URI forces a download.
				File avatar = new File(contactsDir, Digest.hash(avatarUri));

				if (!avatar.exists()) {
					Logger.info(TAG, "通讯录头像来自网络");
					// 来自网络拉取头像 并且存储到本地
					bitmap = BitmapDownloader.download(avatarUri);
					// Any exception in this block is only logged. A bitmap already obtained is
					// still used; without one, the contact is saved with no photo.
					BitmapUtils.saveToFile(avatar, bitmap);
				} else {
					Logger.info(TAG, "通讯录头像来自本地");
					try (FileInputStream in = new FileInputStream(avatar)) {
						bitmap = BitmapFactory.decodeStream(in);
					}
				}

			}

		} catch (Exception e) {
			Logger.error(TAG, "bitmap 头像异常 e=" + e.getLocalizedMessage());
		}

		// 插入头像
		if (bitmap != null) {
			// A photo failure does not abort the insert, unlike the name and phone steps below;
			// its result is only logged.
			boolean isOk = ContactsHelper.insertPhoto(context, bitmap, rawContactsId);

			Logger.info(TAG, "插入头像 isOk=" + isOk);
		}

		boolean isOk = ContactsHelper.insertName(context, name, rawContactsId);
		if (!isOk) {
			// 插入失败
			Logger.error(TAG, "insertName false =");
			// Deletes the raw contact created above so that a failed insert leaves no half-written
			// entry behind.
			ContactsHelper.deleteRawContact(context, rawContactsId);
			return false;
		}

		isOk = ContactsHelper.insertPhones(context, phones, rawContactsId);
		if (!isOk) {
			// 插入失败
			Logger.error(TAG, "insertPhoneNumer false =");
			ContactsHelper.deleteRawContact(context, rawContactsId);
			return false;
		}
		// Recorded only when the whole insert succeeds; insertAndSave reads the id from here.
		contacts.setRawContactsId(rawContactsId);

		return true;

	}

	/**
	 * 删除通讯录
	 *
	 * @param context
	 * @param contacts
	 */
	public static boolean deleteContact(Context context, BrandContacts contacts) {
		try {
			if (context == null) {
				return false;
			}

			if (contacts == null) {
				return false;
			}

			if (!contacts.isValid()) {
				return false;
			}

			String name = contacts.getDisplayName();

			if (TextUtils.isEmpty(name)) {
				Logger.verbose(TAG, "name=" + name);
				return false;
			}

			// Deletion goes by the brand's display name rather than by a stored raw contact id.
			return ContactsHelper.deleteContactByName(context, name);

		} catch (Exception e) {
			Logger.error(TAG, "删除通讯录失败");
			return false;
		}
	}

	/**
	 * 删除通讯录
	 *
	 * @param context
	 * @param id
	 */
	public static boolean removeContact(Context context, int id, BrandContacts contacts) {
		try {
			if (context == null) {
				return false;
			}

			if (contacts == null) {
				return false;
			}

			if (!contacts.isValid()) {
				return false;
			}

			String name = contacts.getDisplayName();

			if (TextUtils.isEmpty(name)) {
				Logger.verbose(TAG, "name=" + name);
				return false;
			}

			return ContactsHelper.deleteContactByName(context, name);

		} catch (Exception e) {
			Logger.error(TAG, "删除通讯录失败");
			return false;
		}
	}

	/**
	 * 删除 上次添加的通讯录
	 *
	 * @param context
	 * @return
	 */
	public static boolean deleteLastInserted(Context context) {
		try {

			boolean isOK = false;

			// Rebuilds the object from the JSON last stored by insertAndSave or updateContact.
			// When the stored value is empty or unusable, the parsed object is invalid, nothing is
			// deleted and false is returned.
			BrandContacts oldBean = parse(UserSessionManager.getBrandContacts(context));

			Logger.info(TAG, "上次插入的 oldBean=" + oldBean);

			if (oldBean != null && oldBean.isValid()) {
				isOK = deleteContact(context, oldBean);
				Logger.info(TAG, "删除上次插入通讯录的数据 = " + isOK);
			}

			return isOK;

		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	////////////////////////// 更新通讯录的操作 ///////////////////////

	/**
	 * 查询通讯录是否存在
	 *
	 * @param context
	 * @param contacts
	 * @return
	 */
	public static boolean queryContactExists(Context context, BrandContacts contacts) {
		boolean exists = false;

		if (context == null || contacts == null) {
			Logger.info(TAG, "上下文或者bean = null");
			return false;
		}

		Cursor cursor = null;

		try {
			// 按名称查询
			final String[] projection = new String[]{ContactsContract.CommonDataKinds.Phone._ID, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
					ContactsContract.RawContacts.VERSION, ContactsContract.CommonDataKinds.Phone.NUMBER};
			String name = contacts.getDisplayName();
			final String selection = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + "=?";
			final String[] selectionArgs = new String[]{name};

			ContentResolver cr = context.getContentResolver();

			// Queries phone data rows whose display name equals the brand name, so a contact with
			// that name but no phone rows is not found. Only the first row's _id is read, and only
			// for logging.
			cursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, selection, selectionArgs, null);
			if (cursor == null) {
				return exists;
			}

			int id = -1;

			if (cursor.moveToFirst()) {

				// 获取试图里 _id 这一列的位置
				int columnId = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID);

				id = cursor.getInt(columnId);
				exists = true;

				Logger.info(TAG, "id=" + id);

			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return exists;
	}

	/**
	 * 通讯录头像的存储目录, 不存在则创建
	 *
	 * @return
	 */
	public String getContactsDir() {
		// Creates the directory on first use so that the avatar cache writes in insertContact and
		// loadAvatar have a parent directory.
		File dir = new File(USDKCallManager.getContactsDir());
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return USDKCallManager.getContactsDir();
	}

	/**
	 * 删除原始联系人
	 *
	 * @param context
	 * @param newId
	 * @return
	 */
	public static boolean deleteRawContact(Context context, long newId) {
		return ContactsHelper.deleteRawContact(context, newId);
	}

	/**
	 * 插入通讯录号码
	 *
	 * @param context
	 * @param contacts
	 * @param newId
	 * @return
	 */
	public static boolean insertPhones(Context context, BrandContacts contacts, long newId) {

		try {
			return ContactsHelper.insertPhones(context, contacts.getPhones(), newId);
		} catch (Exception e) {
			Logger.info(TAG, "异常 = " + e.getLocalizedMessage());
		}

		return false;
	}

	/**
	 * 更新 通讯录名称
	 *
	 * @param context
	 * @param contacts
	 * @param newId
	 * @return
	 */
	public static boolean updateName(Context context, BrandContacts contacts, long newId) {
		try {
			return ContactsHelper.updateDisplayName(context, contacts.getDisplayName(), newId);
		} catch (Exception e) {
			Logger.info(TAG, "异常 = " + e.getLocalizedMessage());
		}
		return false;
	}

	/**
	 * 更新号码
	 *
	 * @param context
	 * @param contacts
	 * @param rawContactId
	 * @return
	 */
	public static boolean updatePhones(Context context, BrandContacts contacts, long rawContactId) {

		// Starts as true so that an update with nothing to delete or insert counts as successful.
		boolean isOk = true;

		try {
			// 要插入的号码集合
			List<String> phones = new ArrayList<String>();

			// Copies the wanted numbers so that the removals below do not change the bean's own
			// list.
			phones.addAll(contacts.getPhones());

			List<String> deletePhones = new ArrayList<String>();

			Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;

			String selection = ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID + "=?";

			// 内容解析者
			ContentResolver resolver = context.getContentResolver();

			Cursor cursor = resolver.query(uri, null, selection, new String[]{rawContactId + ""}, null);

			String num;
			String numType;

			// Compares stored numbers with wanted ones as exact strings. A stored number that is
			// still wanted is struck from the to-insert list, and any other stored number is
			// queued for deletion. For example, wanted [A,B] and stored [B,C] give delete [C] and
			// insert [A].
			while (cursor.moveToNext()) {

				num = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

				if (phones.contains(num)) {
					phones.remove(num);
				} else {
					deletePhones.add(num);
				}

				numType = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));

				Logger.info(TAG, logPrefix + " num= " + num + "   numType=" + numType);
			}
			cursor.close();

			Logger.info(TAG, logPrefix + "要删除的数量 deletePhones.size()= " + deletePhones.size());

			if (deletePhones.size() > 0) {
				isOk = ContactsHelper.deletePhones(context, deletePhones, rawContactId);
			}

			Logger.info(TAG, logPrefix + "要插入的数量 phones.size()= " + phones.size());

			// Deletion runs before insertion. When both run, the returned isOk is the result of
			// the insertion.
			if (phones.size() > 0) {
				isOk = ContactsHelper.insertPhones(context, phones, rawContactId);
			}

		} catch (Exception e) {
			Logger.info(TAG, "异常 = " + e.getLocalizedMessage());
			return false;
		}

		return isOk;
	}

	/**
	 * 保存 头像
	 *
	 * @param context
	 * @param contacts
	 * @param newId
	 * @return
	 */
	public static boolean updateAvatar(Context context, BrandContacts contacts, long newId) {
		// Returns false when no bitmap can be loaded (empty URI, or the download or decode threw),
		// and leaves the existing photo untouched.
		Bitmap bitmap = loadAvatar(context, contacts);

		if (bitmap == null) {
			Logger.info(TAG, logPrefix + "插入头像 bitmap=" + bitmap);
			return false;
		}

		return ContactsHelper.savePhoto(context, bitmap, newId);
	}

	/**
	 * 刷新商家号头像
	 *
	 * @param context
	 * @param contacts
	 * @param newId
	 * @return
	 */
	public static boolean refreshAvatar(Context context, BrandContacts contacts, long newId) {
		return updateAvatar(context, contacts, newId);
	}

	/**
	 * Uses the same cache-or-download lookup as insertContact. Returns null for an empty URI, or
	 * when loading throws before a bitmap is obtained.
	 */
	private static Bitmap loadAvatar(Context context, BrandContacts contacts) {
		Bitmap bitmap = null;
		try {
			String avatarUri = contacts.getAvatarUri();

			Logger.info(TAG, logPrefix + "通讯录头像地址=" + avatarUri);

			if (!TextUtils.isEmpty(avatarUri)) {

				String contactsDir = contacts.getContactsDir();

				File avatar = new File(contactsDir, Digest.hash(avatarUri));

				if (!avatar.exists()) {
					Logger.info(TAG, logPrefix + "通讯录头像来自网络");
					// 来自网络拉取头像 并且存储到本地
					bitmap = BitmapDownloader.download(avatarUri);
					BitmapUtils.saveToFile(avatar, bitmap);
				} else {
					Logger.info(TAG, logPrefix + "通讯录头像来自本地");
					try (FileInputStream in = new FileInputStream(avatar)) {
						bitmap = BitmapFactory.decodeStream(in);
					}
				}

			}

		} catch (Exception e) {
			Logger.error(TAG, logPrefix + "bitmap 头像异常 e=" + e.getLocalizedMessage());
		}

		return bitmap;
	}

	/**
	 * 获得版本号
	 *
	 * @param context
	 * @param name
	 * @return
	 */
	public static int getVersionFor(Context context, String name) {
		return 0;
	}

	////////////////////// 数据本地存储 通讯录、版本id 记录 ////////////////////////

	/**
	 * 保存版本号
	 */
	public static void saveVersion(Context context, int versionId) {
		PreferencesHelper.put(context, spName, spKeyVersion, versionId);
	}

	public static int getStoredVersion(Context context) {
		// Returns -1 when no version has been saved. The Integer cast relies on saveVersion
		// storing an int under this key.
		return (Integer) PreferencesHelper.get(context, spName, spKeyVersion, -1);
	}

	/**
	 * 保存通讯录 id
	 */
	public static void saveRawContactsId(Context context, long rawConcatsId) {
		PreferencesHelper.put(context, spName, spKeyRawContactsId, rawConcatsId);
	}

	public static long getStoredRawContactsId(Context context) {
		// Returns 0 when no id has been saved. saveRawContactsId stores a long, so the Long cast
		// matches.
		return (Long) PreferencesHelper.get(context, spName, spKeyRawContactsId, 0L);
	}

	public static boolean updateContact(Context context, long rawContactId, String rawJson, BrandContacts bean) {

		boolean isOK = false;

		try {

			// 刷新头像
			refreshAvatar(context, bean, rawContactId);

			isOK = updatePhones(context, bean, rawContactId);

			updateName(context, bean, rawContactId);

			// The version is read after all three updates so that the stored value reflects them.
			// It is saved only when the phone update succeeded.
			final int version = ContactsHelper.getVersion(context, rawContactId);
			Logger.info(TAG, "BrandC updataId=" + rawContactId + "  isOK=" + isOK + " version=" + version);

			if (!isOK) {
				return false;
			}

			// 存储版本信息
			saveVersion(context, version);
			saveRawContactsId(context, rawContactId);
			// 存储最新的商家号数据
			UserSessionManager.setBrandContacts(context, rawJson);
			return true;

		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * 商家号在通讯录里则删除
	 * 
	 * @param context
	 * @return
	 */
	public static boolean deleteBrandContact(Context context) {
		boolean isOk = false;

		// Uses the id saved by insertAndSave or updateContact; with none saved it is 0.
		long rawContactsId = getStoredRawContactsId(context);

		boolean rawContactsExisted = ContactsHelper.isExists(context, rawContactsId);

		if (rawContactsExisted) {
			// 存在 则直接删除掉
			isOk = ContactsHelper.deleteRawContact(context, rawContactsId);

			Logger.info(TAG, "BrandC 删除联系人BIZ isOK=" + isOk);

			// On success the stored JSON is cleared, so deleteLastInserted later finds nothing
			// valid. If the delete fails, only the numbers are cleared from the raw contact and
			// false is still returned.
			if (isOk) {
				UserSessionManager.setBrandContacts(context, "");
			} else {
				ContactsHelper.clearPhones(context, rawContactsId);
			}
		}

		return isOk;
	}

}
