/*
 * Keeps one brand entry in the device address book in step with brand contact data from the
 * server. syncIfDue needs the brand contact permission and lets a run through at most once per
 * four hours in a process; startSync then calls syncBrandRecords with a callback that only logs.
 * syncBrandRecords, on a background task, checks the brand record permission, downloads the data,
 * and either deletes the stored brand contact or updates or inserts an address book entry, picking
 * the target from the JSON stored in the session, the stored raw contact id and searches by
 * display name.
 */
package com.yx.common.brand;

import android.content.Context;
import android.text.TextUtils;

import com.yx.common.bean.BrandContacts;
import com.yx.common.interfaces.USDKCallBack;
import com.yx.common.net.api.ApiUrls;
import com.yx.common.net.interfaces.IUSDKHttpCallback;
import com.yx.common.session.UserSessionManager;
import com.yx.common.session.TaskExecutor;
import com.yx.contacts.ContactsHelper;
import com.yx.contacts.Logger;
import com.yx.usdk.call.USDKCallManager;

import java.util.List;

public class BrandRecordSync {
    private static final String TAG = USDKCallManager.TAG_USDK;
    private static final String BRAND_TAG = "BrandC ";
    /**
     * 4 * 60 * 60 * 1000 = 14,400,000 ms, i.e. four hours between syncs.
     */
    private static long SYNC_INTERVAL = 4 * 60 * 60 * 1000; //时间间隔  单位 毫秒
    /**
     * Held in memory only: 0 means no sync has passed the check in this process, so the first call
     * after a restart always passes the time check.
     */
    private static long lastSyncTime = 0;

    public static void syncIfDue(Context context) {
        if (!shouldSync(context)) {
            return;
        }

        Logger.info(TAG, "条件满足，开始启动品牌通讯录业务处理");
        startSync(context);
    }

    /**
     * Returns false at once without the brand contact permission, leaving lastSyncTime untouched.
     * Otherwise the first call stamps the current time and passes; later calls pass only once at
     * least SYNC_INTERVAL has elapsed, and restamp. The stamp is taken when the check passes, not
     * when the sync finishes, so a failed sync still waits the full interval.
     */
    private static boolean shouldSync(Context context) {
        boolean result = UserSessionManager.hasBrandContactPermission(context);
        if (!result) {
            return false;
        }

        long timeDinstance = 0;
        if (lastSyncTime == 0) {
            Logger.info(TAG, "lastTime=" + lastSyncTime);

            lastSyncTime = System.currentTimeMillis(); //备份记录更新时间
            result = true;
        } else {
            long currentTime = System.currentTimeMillis();
            timeDinstance = currentTime - lastSyncTime;
            Logger.info(TAG, "timeDinstance=" + timeDinstance + "  lastTime=" + lastSyncTime + "  currentTime=" + currentTime);

            // Math.abs also lets a clock set backwards trigger a sync: with lastSyncTime at
            // 20,000,000 and the clock moved back to 5,000,000, the difference is -15,000,000,
            // whose magnitude exceeds 14,400,000.
            if (Math.abs(timeDinstance) >= SYNC_INTERVAL) {
                result = true;
                lastSyncTime = currentTime; //备份记录更新时间
            } else {
                result = false;
            }
        }

        return result;
    }


    /**
     * The result is only logged here, so this callback does nothing further on failure.
     */
    public static void startSync(Context context) {
        syncBrandRecords(context, new USDKCallBack() {
            @Override
            public void onSuccess(Object result) {
                Logger.info(TAG, "品牌通讯录业务处理成功 ");
            }

            @Override
            public void onFailed(final Object result) {
                Logger.info(TAG, "品牌通讯录业务处理失败 resule=" + result);
            }
        });
    }

    /**
     * The callback may be null; each branch ends by reporting through notifySuccess or
     * notifyFailed.
     */
    public static void syncBrandRecords(final Context context, final USDKCallBack callback) {
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Logger.info(TAG, "开始品牌通讯录业务处理");
                boolean hasPermission = UserSessionManager.hasBrandRecordPermission(context);
                if (hasPermission) {
                    ApiUrls.requestBrandContacts(context, new IUSDKHttpCallback() {
                        @Override
                        public void onSuccess(Object object) {
                            try {
                                String newJson = (String) object;
                                BrandContacts bean = BrandContacts.parse(newJson);
                                if (bean == null) {//数据不对
                                    notifyFailed(callback, "品牌通讯录业务处理解析数据失败 json=" + newJson);
                                    return;
                                }

                                if (!bean.isValid()) {
                                    // A response that is not valid and carries no data is treated
                                    // as the brand contacts being withdrawn: the local entry is
                                    // deleted and the run counts as a success. Invalid data that
                                    // is present only means the server reported failure, so local
                                    // state is left alone.
                                    if (!bean.hasData()) {//视为无品牌通讯录权限
                                        BrandContacts.deleteBrandContact(context);
                                        notifySuccess(callback, "品牌通讯录业务处理成功");
                                    } else { //只是isSuccess == false
                                        notifyFailed(callback, "品牌通讯录业务处理解析数据失败 isSuccess=false");
                                    }
                                    return;
                                }

                                String displayName = bean.getDisplayName();
                                boolean flag = false;
                                long updataId = -1;
                                // Whether this stored JSON is empty selects between the first-time
                                // path and the path that reuses the stored raw contact id.
                                String oldJson = UserSessionManager.getBrandContacts(context);


                                Logger.info(TAG, BRAND_TAG + "newJson=" + newJson);
                                Logger.info(TAG, BRAND_TAG + "oldJson=" + oldJson);

                                if (TextUtils.isEmpty(oldJson)) {//第一次插入品牌通讯录
                                    // On the first sync an address book entry with the same
                                    // display name is reused by updating the first matching id, so
                                    // a contact the user already has is overwritten instead of
                                    // duplicated; only when none matches is a new one inserted.
                                    List<Long> ids = ContactsHelper.findContactIds(context, displayName);
                                    if (ids != null && ids.size() > 0) {
                                        updataId = ids.get(0);
                                        flag = BrandContacts.updateContact(context, updataId, newJson, bean);
                                        Logger.info(TAG, BRAND_TAG + "id 存在 ids.size()=" + ids.size() + " updataId =" + updataId + "  isOK=" + flag);
                                        if (flag) {//插入成功
                                            notifySuccess(callback, "品牌通讯录业务处理插入成功");
                                        } else {
                                            notifyFailed(callback, "品牌通讯录业务处理插入失败");
                                        }
                                    } else {
                                        flag = BrandContacts.insertAndSave(context, bean, newJson);
                                        Logger.info(TAG, BRAND_TAG + "id 不存在 插入isOK=" + flag);
                                        if (flag) {//插入成功
                                            notifySuccess(callback, "品牌通讯录业务处理插入成功");
                                        } else {
                                            notifyFailed(callback, "品牌通讯录业务处理插入失败");
                                        }
                                    }
                                    return;
                                } else { //备份的版本号判断
                                    // The raw contact id recorded earlier is checked against the
                                    // contacts provider, since the entry may have been deleted
                                    // from the address book since the last sync.
                                    long oldRawContactId = BrandContacts.getStoredRawContactsId(context);
                                    boolean isExist = ContactsHelper.isExists(context, oldRawContactId);
                                    Logger.info(TAG, BRAND_TAG + "oldJson存在 rawContactsId=" + oldRawContactId + "  isExist=" + isExist);

                                    if (isExist) {//存在
                                        int oldVersion = BrandContacts.getStoredVersion(context);//获取备份数据的版本号
                                        int contactsVersion = ContactsHelper.getVersion(context, oldRawContactId);
                                        Logger.info(TAG, BRAND_TAG + "oldVersion=" + oldVersion + "  contactsVersion=" + contactsVersion);

                                        // 版本号不参与判断，始终按版本一致处理
                                        boolean isSameContacts = true;

                                        if (isSameContacts) { //版本号一致 比较文本内容
                                            BrandContacts lastBean = BrandContacts.parse(oldJson);
                                            bean.sameDataAs(lastBean);
                                            // 比较结果不使用，始终更新
                                            boolean issame = false;
                                            if (issame) {//版本号一致 数据完全一致 不处理
                                                Logger.info(TAG, BRAND_TAG + "新旧json相等");
                                                notifySuccess(callback, "品牌通讯录业务处理插入成功");
                                                return;
                                            } else {
                                                boolean isOK = BrandContacts.updateContact(context, oldRawContactId, newJson, bean);
                                                Logger.info(TAG, BRAND_TAG + "新旧json不相等，需要更新 isOK=" + isOK);
                                                if (isOK) {//更新成功
                                                    notifySuccess(callback, "品牌通讯录业务处理插入成功");
                                                } else {
                                                    notifyFailed(callback, "品牌通讯录业务处理插入失败");
                                                }
                                                return;
                                            }
                                        } else { //版本号不一致
                                            Logger.info(TAG, BRAND_TAG + "通讯录有变化  需要更新bean");
                                            boolean isOK = BrandContacts.updateContact(context, oldRawContactId, newJson, bean);
                                            if (isOK) {//插入成功
                                                notifySuccess(callback, "品牌通讯录业务处理插入成功");
                                            } else {
                                                notifyFailed(callback, "品牌通讯录业务处理插入失败");
                                            }
                                            return;
                                        }
                                    } else {//不存在    本地好像找不到
                                        // The stored id is gone, so the entry is searched for by
                                        // name, first the new display name, then the name in the
                                        // old JSON; e.g. if the brand was renamed from A to B and
                                        // the old id was deleted, the search for B finds nothing,
                                        // the search for A finds the old entry and it is updated,
                                        // and only when both miss is a new entry inserted.
                                        List<Long> ids = ContactsHelper.findContactIds(context, displayName);
                                        Logger.info(TAG, BRAND_TAG + "ids =" + ids);

                                        if (ids != null && ids.size() > 0) {
                                            updataId = ids.get(0);
                                            flag = BrandContacts.updateContact(context, updataId, newJson, bean);
                                            Logger.info(TAG, BRAND_TAG + "id可能存在 ids.size()=" + ids.size() + " updataId =" + updataId + "  isOK=" + flag);
                                            if (flag) {//插入成功
                                                notifySuccess(callback, "品牌通讯录业务处理插入成功");
                                            } else {
                                                notifyFailed(callback, "品牌通讯录业务处理插入失败");
                                            }
                                        } else {
                                            // Built directly from oldJson rather than through
                                            // parse; only its display name is used here.
                                            BrandContacts oldBean = new BrandContacts(oldJson);
                                            ids = ContactsHelper.findContactIds(context, oldBean.getDisplayName());
                                            if (ids != null && ids.size() > 0) {
                                                updataId = ids.get(0);
                                                flag = BrandContacts.updateContact(context, updataId, newJson, bean);
                                                Logger.info(TAG, BRAND_TAG + "id可能存在 ids.size()=" + ids.size() + " updataId =" + updataId + "  isOK=" + flag);
                                                if (flag) {//插入成功
                                                    notifySuccess(callback, "品牌通讯录业务处理插入成功");
                                                } else {
                                                    notifyFailed(callback, "品牌通讯录业务处理插入失败");
                                                }
                                                return;
                                            }

                                            flag = BrandContacts.insertAndSave(context, bean, newJson);
                                            Logger.info(TAG, BRAND_TAG + "id不存在 插入新的数据 isOK=" + flag);

                                            if (flag) {//插入成功
                                                notifySuccess(callback, "品牌通讯录业务处理插入成功");
                                            } else {
                                                notifyFailed(callback, "品牌通讯录业务处理插入失败");
                                            }
                                        }
                                        return;
                                    }
                                }
                            } catch (Exception e) {
                                // Any exception in parsing or contact writes, including a response
                                // that is not a String, is reported as an insert failure.
                                notifyFailed(callback, "品牌通讯录业务处理插入失败");
                            }
                        }

                        @Override
                        public void onFailed(Object object) {
                            // Transport failures pass no payload to the callback, only a fixed
                            // message.
                            notifyFailed(callback, "品牌通讯录业务处理 获取数据失败");
                        }
                    });
                } else {
                    Logger.info(TAG, BRAND_TAG + "没权限");
                    // Lacking the brand record permission removes the stored brand contact, yet
                    // the outcome is still reported as a failure.
                    BrandContacts.deleteBrandContact(context);
                    notifyFailed(callback, "没权限");
                }
            }
        });
    }

    /**
     * Both helpers tolerate a null callback so syncBrandRecords can be called without one.
     */
    private static void notifySuccess(USDKCallBack callback, Object result) {
        if (callback != null) {
            callback.onSuccess(result);
        }
    }

    private static void notifyFailed(USDKCallBack callback, Object result) {
        if (callback != null) {
            callback.onFailed(result);
        }
    }
}
