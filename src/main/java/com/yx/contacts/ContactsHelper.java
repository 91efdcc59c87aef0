/*
 * Static helpers that read and write one raw contact's rows in the Android contacts provider,
 * keyed by the id that createRawContact returns. Name, phone and photo rows are added to or
 * changed in the Data table under that id. The save and update paths first read the current state,
 * such as the photo id or the stored name, and use it to choose between insert and update.
 * queryContactId maps the raw id to its aggregate contact id and feeds the existence, version and
 * display-name paths. Most methods catch exceptions and report failure as false or -1, but
 * hasPhoneNumbers and clearPhones let query errors propagate.
 */
package com.yx.contacts;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.provider.ContactsContract.RawContactsEntity;

import com.yx.usdk.call.USDKCallManager;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class ContactsHelper {
	
	/**
	 * Same value as USDKCallManager.TAG_USDK, so log lines from methods using either one share a
	 * tag.
	 */
	private static final String logTag = USDKCallManager.TAG_USDK;

	/**
	 * The empty ContentValues makes the provider create a bare raw contact, and parseId reads the
	 * new row id from the returned URI. Any exception, including a null URI reaching parseId,
	 * yields -1, so callers must check for a negative id before passing it on.
	 */
	public static long createRawContact(Context context) {
		try {
			ContentValues values = new ContentValues();
			
			ContentResolver resolver = context.getContentResolver();
			Uri uri = resolver.insert(RawContacts.CONTENT_URI, values);
			return ContentUris.parseId(uri);
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}
	
	
	/**
	 * 更新手机信息
	 * 
	 * @param values
	 * @param rawContactsId
	 * @return 是否更新成功
	 */
	public static boolean updatePhone(Context context, long rawContactsId,
			ContentValues values) {
		// The where clause matches every phone row of this raw contact, so with two numbers
		// stored, both rows receive the same values.
		boolean isSucc = false;

		try {
			// 更新的where条件
			String where = Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE
					+ "=?";
			// 更新的条件
			String[] phoneWhereParams = new String[] { rawContactsId+"",
					Phone.CONTENT_ITEM_TYPE };

			int num = context.getContentResolver().update(Data.CONTENT_URI,
					values, where, phoneWhereParams);

			Logger.info(USDKCallManager.TAG_USDK, "BrandC 更新联系人 num="+num);

			// Success means only that update did not throw; num may be 0 when the raw contact has
			// no phone rows, and true is still returned.
			isSucc = true;
		} catch (Exception e) {
			Logger.info(USDKCallManager.TAG_USDK, "BrandC 更新联系人异常"
					+ e.getLocalizedMessage());
		}

		return isSucc;
	}
	
	
	/**
	 * 插入电话
	 * 
	 * @param context
	 * @param ph
	 * @param rawContactsId
	 * @return 是否插入成功
	 */
	public static boolean insertPhone(Context context, String ph,
			long rawContactsId) {
		// True whenever insert does not throw, even if the provider returns a null URI; no phone
		// type column is set, only the number.
		boolean isInsertPhone = false;
		try {
			ContentValues values = new ContentValues();
			values.clear();
			values.put(Data.RAW_CONTACT_ID, rawContactsId);
			values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
			values.put(Phone.NUMBER, ph);
			context.getContentResolver().insert(Data.CONTENT_URI, values);
			isInsertPhone = true;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return isInsertPhone;
	}

	public static boolean insertPhones(Context context,
			List<String> phones, long rawContactsId) {
		// Stops at the first failed insert and returns false, leaving the earlier numbers
		// inserted. An empty list returns true; a null list throws inside the loop and ends as
		// false.
		boolean isAllsucc = false;
		try {
			for (String phone : phones) {
				isAllsucc = insertPhone(context, phone, rawContactsId);
				if (!isAllsucc) {
					return false;
				}
			}
			isAllsucc = true;
		} catch (Exception e) {
			e.printStackTrace();
			isAllsucc = false;
		}
		return isAllsucc;
	}

	/**
	 * 插入头像
	 * 
	 * @param context
	 * @param bmp
	 * @param rawContactsId
	 * @return 是否插入成功
	 */
	public static boolean insertPhoto(Context context, Bitmap bmp,
			long rawContactsId) {
		boolean isInsertPhoto = false;
		ByteArrayOutputStream baos = null;
		try {
			baos = new ByteArrayOutputStream();
			ContentValues values = new ContentValues();
			values.clear();
			values.put(Data.RAW_CONTACT_ID, rawContactsId + "");
			values.put(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
			// JPEG at quality 100, so the stored bytes are the largest JPEG encoding of the
			// bitmap; a null bitmap throws here and the method returns false.
			bmp.compress(CompressFormat.JPEG, 100, baos);
			values.put(Photo.PHOTO, baos.toByteArray());
			Uri uri = context.getContentResolver().insert(Data.CONTENT_URI,
					values);
			Logger.info(USDKCallManager.TAG_USDK, "BrandC 插入头像 uri="+uri);
			isInsertPhoto = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isInsertPhoto;
	}
	
	
	// 查询头像ID，多行时取最后一行
	public static long getPhotoId(Context context, long rawContactsId) {
		// Queries the aggregate Contacts table by NAME_RAW_CONTACT_ID, so a row is found only when
		// this raw contact supplies its contact's name. The loop overwrites photoId on each row,
		// keeping the last; no rows or an error leave -1.
		long photoId = -1;
		String selection = ContactsContract.Contacts.NAME_RAW_CONTACT_ID
				+ "=?";
		String[] projection = new String[] { ContactsContract.Contacts.PHOTO_ID };
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(
					Contacts.CONTENT_URI, projection, selection,
					new String[] { rawContactsId + "" }, null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					// This inner loop only logs the column names and does not affect the result.
					int columnCount = cursor.getColumnCount();
					for(int i =0; i<columnCount; i++){
						String name = cursor.getColumnName(i);
						Logger.info(USDKCallManager.TAG_USDK, "BrandC name="+ name);
					}
					
					photoId = cursor.getLong(cursor
							.getColumnIndex(ContactsContract.Contacts.PHOTO_ID));
					Logger.info(USDKCallManager.TAG_USDK, "BrandC 查找头像ID photo_id="+photoId+" rawContactsId="+rawContactsId);
				}
			}
		} catch (Exception e) {
			Logger.info(USDKCallManager.TAG_USDK, "BrandC 查找contactsID e="+e.getLocalizedMessage());
		} finally {
			if (cursor != null) {
				try {
					cursor.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		return photoId;
	}
	
	public static boolean hasPhoto(Context context, long rawContactsId) {
		long photoId = getPhotoId(context, rawContactsId);
		// Only a positive id counts as a photo; both -1 (not found) and 0 give false.
		if (photoId > 0) {
			return true;
		}
		return false;
	}
	
	
	/*
	 * 更新头像信息
	 */
	private static boolean updatePhotoRow(Context context, Bitmap photo,
			long rawContactsId) {
		int result = -1;
		// A null photo is rejected before any query, so savePhoto on an existing photo with a null
		// bitmap returns false without touching the provider.
		if (photo == null) {
			Logger.info(USDKCallManager.TAG_USDK, "BrandC do更新头像 photo="+photo);
			return false;
		}

		// The MIME type is embedded as a quoted literal, so the selection has a single placeholder
		// and the args array below holds only the raw id.
		String selection = android.provider.ContactsContract.Data.RAW_CONTACT_ID
				+ "=? AND "
				+ android.provider.ContactsContract.Data.MIMETYPE
				+ " ='" + Photo.CONTENT_ITEM_TYPE + "'";
		ContentResolver resolver = context.getContentResolver();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			ContentValues values = new ContentValues();
			values.clear();
			values.put(Data.RAW_CONTACT_ID, rawContactsId + "");
			values.put(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
			photo.compress(CompressFormat.JPEG, 100, baos);
			byte[] photoByte = baos.toByteArray();
			values.put(Photo.PHOTO, photoByte);

			result = resolver.update(android.provider.ContactsContract.Data.CONTENT_URI,
					values, selection,
					new String[] { rawContactsId + "" });
			Logger.info(USDKCallManager.TAG_USDK, "BrandC do更新头像 result="+result);
			// Returns true only if at least one photo row was rewritten; zero matched rows falls
			// through to false.
			if(result > 0){
				return true;
			}
		} catch (Exception e) {
			Logger.debug(USDKCallManager.TAG_USDK, "BrandC 查找contactsID e="+e.getLocalizedMessage());
		}

		return false;
	}
	
	
	public static boolean savePhoto(Context context, Bitmap bmp,
			long rawContactsId) {
		boolean isSucc = false;
		// Insert or update is chosen from the aggregate's photo id. Example: a new raw contact has
		// no contact row yet, getPhotoId returns -1, and insertPhoto adds the first photo row.
		boolean hasHeadImg = hasPhoto(context, rawContactsId);
		
		Logger.info(USDKCallManager.TAG_USDK, "BrandC 更新头像  hasHeadImg="+hasHeadImg+" rawContactsId="+rawContactsId);
		if (hasHeadImg) {
			isSucc = updatePhotoRow(context, bmp, rawContactsId);
		} else {
			isSucc = insertPhoto(context, bmp, rawContactsId);
		}

		return isSucc;
	}
	
	
	/**
	 * Each call inserts a further name row; calling it twice for the same id leaves two
	 * StructuredName rows, which updateName and getDisplayName then see.
	 */
	public static boolean insertName(Context context, String name,
			long rawContactsId) {
		boolean isInsertName = false;
		try {
			ContentValues values = new ContentValues();
			values.clear();
			values.put(Data.RAW_CONTACT_ID, rawContactsId);
			values.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
			values.put(StructuredName.DISPLAY_NAME, name);
			Uri uri = context.getContentResolver().insert(Data.CONTENT_URI,
					values);
			
			Logger.info(logTag, "BrandC 插入联系人 uri="+uri);
			isInsertName = true;
		} catch (Exception e) {
			Logger.info(logTag, "BrandC 插入联系人异常 e="+e.getLocalizedMessage());
		}

		return isInsertName;
	}
	
	
	
	/**
	 * 更新名称
	 * 
	 * @param context
	 * @param name
	 * @param rawContactsId
	 * @return 是否更新成功
	 */
	public static boolean updateName(Context context, String name,
			long rawContactsId) {
		boolean isChange = false;
		// A null here means either no name row or a query error, and both lead to the insert
		// branch below.
		String displayName = getDisplayName(context, rawContactsId);
		if (displayName != null) {
			// An unchanged name counts as success with no write.
			if(displayName.equals(name)){
				//名称没有修改
				isChange = true;
			} else{
				try {
					ContentValues values = new ContentValues();
					values.clear();
					values.put(Data.RAW_CONTACT_ID, rawContactsId);
					values.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
					values.put(StructuredName.DISPLAY_NAME, name);
					// 更新的where条件
					String where = Data.RAW_CONTACT_ID + "=? and "
							+ Data.MIMETYPE + " =? and " + Data.DATA1
							+ "=?";
					// 更新的条件
					String[] nameWhereParams = new String[] {
							rawContactsId + "",
							StructuredName.CONTENT_ITEM_TYPE, displayName };
					int num = context.getContentResolver().update(
							Data.CONTENT_URI, values, where, nameWhereParams);
					
					Logger.info(logTag, "BrandC 更新联系人名称 num="+num);
					if (num > 0) {
						isChange = true;
					}
				} catch (Exception e) {
					Logger.info(logTag, "BrandC 插入联系人异常 e="+e.getLocalizedMessage());
				}
			}
			
		}else{
			isChange = insertName(context, name, rawContactsId);
		}
		
		return isChange;
	}
	
	
	
	/**
	 * Returns DATA1 of the last matching name row, or null when there is none, the cursor is null
	 * or the query throws.
	 */
	private static String getDisplayName(Context context, long rawContactsId) {
		String displayName = null;
		Cursor cursor = null;
		try {
			// 查询的where条件
			String where = Data.RAW_CONTACT_ID + "=? and " + Data.MIMETYPE + " =?";
			// 查询的条件
			String[] nameWhereParams = new String[] { rawContactsId + "",
					StructuredName.CONTENT_ITEM_TYPE };
			String[] nameProjection = new String[]{
			Data.DATA1};
			
			cursor = context.getContentResolver().query(Data.CONTENT_URI, nameProjection, where, nameWhereParams, null);
			if(cursor == null){
				return displayName;
			}
			
			while (cursor.moveToNext()) {
				displayName = cursor.getString(cursor.getColumnIndex(Data.DATA1));
			}
		} catch (Exception e) {
			Logger.info(logTag, "BrandC 插入联系人异常 e="+e.getLocalizedMessage());
			return null;
		} finally{
			if(cursor != null){
				cursor.close();
			}
		}
		return displayName;
	}
	
	/**
	 * 更新名称
	 * 
	 * @param context
	 * @param name
	 * @param rawContactsId
	 * @return 是否更新成功
	 */
	public static boolean updateDisplayName(Context context, String name,
			long rawContactsId) {
		// The updateName result is ignored; the return value reflects only the second step below.
		updateName(context, name, rawContactsId);
		long id = -1;
		try {
			id = queryContactId(context, rawContactsId);
			if(id < 0){
				return false;
			}
			
			String[] contactsIdWhereframs = new String[]{""+id};
			String displayNameWhere = RawContacts.CONTACT_ID +"=?";
			ContentResolver resolver = context.getContentResolver();
			ContentValues values = new ContentValues();
			values.clear();
			values.put(Contacts.DISPLAY_NAME, name);
			values.put(Contacts.DISPLAY_NAME_ALTERNATIVE, name);
			// Writes the name columns into every raw contact that belongs to the same aggregate
			// contact, not only rawContactsId. True requires at least one changed row.
			int result = resolver.update(RawContacts.CONTENT_URI, values, displayNameWhere, contactsIdWhereframs);
			Logger.info(USDKCallManager.TAG_USDK, "BrandC 更新名称 num="+result);
			if (result > 0) {
				return true;
			}

		} catch (Exception e) {
			Logger.info(USDKCallManager.TAG_USDK, "BrandC 查找版本异常 e="+e.getLocalizedMessage());
			return false;
		}

		return false;
	}
	
	
	
	/**
	 * 删除联系人
	 * 
	 * @param rawContactsId
	 * @param context
	 * @return 是否删除联系人
	 */

	public static boolean deleteRawContact(Context context, long rawContactsId) {
		// The id is appended to the RawContacts URI, so no selection is needed; true only when at
		// least one row is deleted.
		try {
			ContentResolver contentResolver = context.getContentResolver();
			
			Uri uri = ContentUris.withAppendedId(RawContacts.CONTENT_URI,
					rawContactsId);
			int deleteNum = contentResolver.delete(uri, null, null);
			
			if (deleteNum > 0) {
				return true;
			}
		} catch (Exception e) {
			Logger.info(logTag, "BrandC 删除联系人异常 e="+e.getLocalizedMessage());
		}

		return false;
	}
	
	public static boolean deleteContactByName(Context context, String name) {
		int rawContactId = -1;
		try{ 
			// Uses literal provider URIs and column names instead of the contract constants.
			Uri rawContactUri = Uri.parse("content://com.android.contacts/raw_contacts"); 
			ContentResolver resolver = context.getContentResolver(); 
			Cursor cursor = resolver.query(rawContactUri, new String[] { "_id" }, 
					"display_name=?", new String[] { name }, null);
			// Only the first matching raw contact's id is used for the Data delete, while the
			// raw_contacts delete removes every raw contact with that display name. With no match
			// nothing is deleted and true is still returned.
			if (cursor.moveToFirst()) 
			{ 
				rawContactId= cursor.getInt(0); 
				resolver.delete(rawContactUri, "display_name=?", new String[] { name }); 
				Uri uri = Uri.parse("content://com.android.contacts/data"); 
				resolver.delete(uri, "raw_contact_id=?", new String[]{rawContactId +""}); } 
			// A null cursor throws at moveToFirst and the method returns false.
			cursor.close();
		} catch (Exception e) 
		{ 
			e.printStackTrace();
			return false;
		} 
	
		return true;
		} 

	
	
	public static List<Long> findContactIds(Context context, String name){
		// One entry per matching phone row, so a contact with two numbers appears twice and a
		// contact with no number never appears. An empty list means no match or an error.
		List<Long> contactIds = new ArrayList<Long>();
		Cursor cursor = null;
		long contactId = -1;
		try {
			String[] projection = new String[]{
					ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
					ContactsContract.CommonDataKinds.Phone.NUMBER,  
					ContactsContract.CommonDataKinds.Phone.PHOTO_ID,  
					ContactsContract.CommonDataKinds.Phone.CONTACT_ID,  
					ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY
					};
			
			String selection = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME +"=?";
			ContentResolver resolver = context.getContentResolver();
			cursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, selection, new String[]{name}, null);
			if(cursor != null){
				while(cursor.moveToNext()){
					String phoneNum = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
					contactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
					
					Logger.info(USDKCallManager.TAG_USDK, "BrandC id="+contactId+"  phoneNumber="+phoneNum);
					contactIds.add(contactId);
				}
				// Returning inside try still runs the finally block, so the cursor is closed on
				// this path too.
				return contactIds;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			if(cursor != null)cursor.close();
		}
		
		return contactIds;
	} 
	
	
	/**
	 * 删除手机信息
	 * 
	 * @param context
	 * @param phones
	 * @param rawContactsId
	 * @return 是否删除成功
	 */
	public static boolean deletePhones(Context context,
			List<String> phones, long rawContactsId) {
		boolean isDel = false;
		// An empty or null list counts as success without any query.
		if(phones == null || phones.size()<=0){
			return true;
		}
		
		// Every phone is attempted, but only the last call's result is returned; an earlier
		// failure followed by a success gives true.
		for (String phone : phones) {
			isDel = deletePhone(context, phone, rawContactsId);
		}
		return isDel;
	}

	

	/**
	 * 删除手机信息
	 * 
	 * @param context
	 * @param phone
	 * @param rawContactsId
	 * @return 是否删除成功
	 */
	public static boolean deletePhone(Context context, String phone,
			long rawContactsId) {
		boolean isDel = false;
		try {
			// 删除的where条件
			String where = Data.RAW_CONTACT_ID + "=? and " + Data.MIMETYPE
					+ "=? and " + Data.DATA1 + "=?";

			String[] phoneWhereParams = new String[] {
					rawContactsId + "",
					Phone.CONTENT_ITEM_TYPE, phone };

			int num = context.getContentResolver().delete(Data.CONTENT_URI,
					where, phoneWhereParams);
			
			Logger.info(logTag, "BrandC 删除联系人电话 num="+num);

			if (num > 0) {
				isDel = true;
			}
		} catch (Exception e) {
			Logger.info(logTag, "BrandC 删除联系人电话异常 e="+e.getLocalizedMessage());
		}
		return isDel;
	}
	
	
	public static int getVersion(Context context, long rawContactsId){
		return queryVersion(context, rawContactsId);
	}
	
	
	/**
	 * Looks up the aggregate contact id first, then reads VERSION from every raw contact in that
	 * contact. The loop keeps the last row, so with two linked raw contacts the value may belong
	 * to the other one. -1 when no contact is found or on error.
	 */
	public static int queryVersion(Context context, long rawContactsId) {
		int version = -1;
		Cursor cursor = null;

		try {
			long contactId = queryContactId(context, rawContactsId);
			if(contactId < 0){
				return -1;
			}
			
			String[] projection = new String[]{RawContacts.VERSION};
			ContentResolver resolver = context.getContentResolver();
			cursor = resolver.query(
					RawContacts.CONTENT_URI,
					projection,
					RawContactsEntity.CONTACT_ID+"=?", new String[]{contactId+""}, null);

			Logger.info(USDKCallManager.TAG_USDK, "BrandC 查找版本 cursor="+cursor+" rawContactsId="+rawContactsId);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					version = cursor
							.getInt(cursor
									.getColumnIndex(RawContacts.VERSION));
					Logger.info(USDKCallManager.TAG_USDK, "BrandC version="+version);
				}
			}
		} catch (Exception e) {
			Logger.info(USDKCallManager.TAG_USDK, "BrandC 查找版本异常 e="+e.getLocalizedMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return version;
	}
	
	
	// 按 raw contact ID 查询所属联系人ID，只取第一行
	private static long queryContactId(Context context, long rawContactsId) {
		// Like getPhotoId, this matches only when the raw contact supplies its aggregate's name.
		// The break keeps the first row; -1 when nothing matches or the query fails.
		long contactsId = -1;
		String selection = ContactsContract.Contacts.NAME_RAW_CONTACT_ID
				+ "=?";
		String[] projection = new String[] { ContactsContract.Contacts._ID };
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(
					Contacts.CONTENT_URI, projection, selection,
					new String[] { rawContactsId + "" }, null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					int columnCount = cursor.getColumnCount();
					for(int i =0; i<columnCount; i++){
						String name = cursor.getColumnName(i);
						Logger.info(USDKCallManager.TAG_USDK, "BrandC name="+ name);
					}
					
					contactsId = cursor.getLong(cursor
							.getColumnIndex(ContactsContract.Contacts._ID));
					Logger.info(USDKCallManager.TAG_USDK, "BrandC 查找contactsID contactId="+contactsId+" rawContactsId="+rawContactsId);
					break;
				}
			}
		} catch (Exception e) {
			Logger.info(USDKCallManager.TAG_USDK, "BrandC 查找contactsID e="+e.getLocalizedMessage());
		} finally {
			if (cursor != null) {
				try {
					cursor.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		return contactsId;
	}
	
	
	public static boolean isExists(Context context, long rawContactId) {
		return contactExists(context, rawContactId);
	}
	
	
	public static boolean contactExists(Context context, long rawContactId) {
		long contactId = queryContactId(context, rawContactId);
		// A contact id of 0 is treated as absent along with -1.
		if(contactId <=0){
			return false;
		}
		return true;
	}
	
	
	/**
	 * 返回raw_contact 是否有手机电话
	 * @param context
	 * @param rawContactsId
	 * @return
	 */
	private static boolean hasPhoneNumbers(Context context, long rawContactsId){
		// A null projection loads every column even though only the row count is read; a null
		// cursor counts as no phones.
		Cursor cursor = context.getContentResolver().query(Phone.CONTENT_URI, null, Phone.RAW_CONTACT_ID+"=?", new String[]{rawContactsId +""}, null);
		if(cursor == null){
			return false;
		}
		
		int count = cursor.getCount();
		cursor.close();
		Logger.info(USDKCallManager.TAG_USDK, "BrandC id是否存在rawContactsId = "+rawContactsId+" count="+count);
		
		if(count > 0){
			return true;
		}
		
		return false;
	}
	
	
	/**
	 * Query errors and a null cursor are not caught here and reach the caller.
	 */
	public static boolean clearPhones(Context context, long rawContactsId){
		boolean isAllsucc = false;
		List<String> phones = new ArrayList<String>();
		Cursor cursor = null;
		
		cursor = context.getContentResolver().query(Phone.CONTENT_URI, null, Phone.RAW_CONTACT_ID+"=?", new String[]{rawContactsId +""}, null);
		// Collects every stored number first, so the deletes run after the cursor is closed.
		while(cursor.moveToNext()){
			String phone = cursor.getString(cursor.getColumnIndex(Phone.NUMBER));
			phones.add(phone);
		}
		cursor.close();
		
		// With no phone rows the result is false, unlike deletePhones, which returns true for an
		// empty list. If two rows hold the same number, the first delete removes both, the second
		// finds none, and false is returned.
		if(phones.size() > 0){
			isAllsucc = deletePhones(context, phones, rawContactsId);
		}
		
		return isAllsucc;
	}
	

}
