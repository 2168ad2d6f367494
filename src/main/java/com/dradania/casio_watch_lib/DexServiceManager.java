/*
 * Backs a Flutter method channel for date-based events. The birthday, the push notification flags
 * and an SMC rid live in the private preferences file PREF_NAME, while purchase days and delivered
 * notices go through the database helper mDBHelper. receiveMethod routes each call by name to a
 * handler that replies with a map, mostly under the Success or Result key. judgeEventType ranks
 * today's birthday, a purchase anniversary and pending notices, picks one EventType and stamps a
 * chosen notice as processed. getDexData turns that type's asset bitmap into a 77-byte frame.
 * mDBHelper is assigned only in getInstance, so database paths depend on having gone through it.
 */
package com.dradania.casio_watch_lib;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import io.flutter.plugin.common.MethodChannel;

import java.io.DataInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DexServiceManager {

    /**
     * Map and JSON keys shared with the Dart side. The AEM and SMC variants hold identical
     * strings, so both notice feeds use the same field names. Result is also the key of the yes/no
     * flag in determineAnniversary's map.
     */
    final String KEY_MAP_SUCCESS = "Success";
    final String KEY_MAP_RESULT = "Result";
    final String KEY_MAP_PURCHASES_DAY = "PurchasesDay";
    final String KEY_MAP_INCREMENT = "IncrementKey";
    final String KEY_MAP_IDENTIFIER = "Identifier";
    final String KEY_MAP_DATETIME = "DateTime";
    final String KEY_MAP_WATCHNAME = "WatchName";
    final String KEY_MAP_PUSHNOTIFICATION_CASIO_CONFIG = "PushNotificationCasioConfig";
    final String KEY_MAP_PUSHNOTIFICATION_WATCH_CONFIG = "PushNotificationWatchConfig";
    final String KEY_MAP_PUSHNOTIFICATION_APPINFO_CONFIG = "PushNotificationAppinfoConfig";
    final String KEY_MAP_BITMAP_TYPE = "BitmapType";
    final String KEY_MAP_AEM_NOTICE = "AEMNotice";
    final String KEY_MAP_AEM_NOTICE_Id = "NoticeId";
    final String KEY_MAP_AEM_TITLE = "Title";
    final String KEY_MAP_AEM_CATEGORY = "Category";
    final String KEY_MAP_AEM_PUBLISHED = "Published";
    final String KEY_MAP_AEM_UNPUBLISHED = "Unpublished";
    final String KEY_MAP_SMC_NOTICE_Id = "NoticeId";
    final String KEY_MAP_SMC_TITLE = "Title";
    final String KEY_MAP_SMC_CATEGORY = "Category";
    final String KEY_MAP_SMC_PUBLISHED = "Published";
    final String KEY_MAP_SMC_UNPUBLISHED = "Unpublished";
    /**
     * Keys inside the preferences file named by PREF_NAME. resetAllConfig clears that whole file,
     * so every value stored under these keys goes with it.
     */
    final String KEY_PREF_BIRTHDAY = "dex_bd";
    final String KEY_PREF_PURCHASEDAY = "dex_pd_";
    final String KEY_PREF_PUSHNOTIFICATION_CASIO_CONFIG = "dex_pncc";
    final String KEY_PREF_PUSHNOTIFICATION_WATCH_CONFIG = "dex_pnwc";
    final String KEY_PREF_PUSHNOTIFICATION_APPINFO_CONFIG = "dex_pnac";
    final String KEY_PREF_SMC_RID = "dex_smcrid";
    final String PREF_NAME = "DEX_SERVICE";
    /**
     * Each event type names the asset under the deximage folder that getDexData sends. NONE has no
     * file. judgeEventType maps notice categories 1 to 5 and the extra categories 100 and 101 onto
     * the other constants.
     */
    public enum EventType {
        NONE(null),
        TOUR("dotdesign_digitaltour.bmp"),
        DISCOVER("dotdesign_discover.bmp"),
        EVENT_INFO("dotdesign_hbd.bmp"),
        NEW_PRODUCT("dotdesign_product.bmp"),
        BIRTHDAY("dotdesign_birthday.bmp"),
        PURCHASE_ANNIVERSARY("dotdesign_anniversary.bmp"),
        SUSTAINABLE("dotdesign_green.bmp");

        private String mFileName;
        EventType(String fileName) {
            mFileName = fileName;
        }

        public String getFileName() {
            return mFileName;
        }
    }

    /**
     * Lazily created shared instance. The public constructor also allows separate objects, but all
     * of them share the static mDBHelper.
     */
    private static DexServiceManager instance;
    /**
     * Static, so every instance shares one helper, which is reassigned on each getInstance call
     * and stays null until the first such call.
     */
    private static CWLDBHelper mDBHelper;
    public DexServiceManager() {
    }

    /**
     * Creates the instance on first use, but re-fetches mDBHelper from CWLDBHelper.getInstance on
     * every call, not only the first.
     */
    public static DexServiceManager getInstance() {
        if (instance == null) {
            instance = new DexServiceManager();
        }
        mDBHelper = CWLDBHelper.getInstance(CasioWatchLibPlugin.getApplicationContext());
        return instance;
    }

    /**
     * Builds the frame for today's event. judgeEventType picks the type and also marks a chosen
     * notice as processed; then the type's bitmap is read from assets and converted. An empty
     * array means no frame: no context, NONE, no file name, or a bitmap file of 62 bytes or fewer.
     */
    public byte[] getDexData() {
        byte[] dexData = new byte[0];

        Context context = CasioWatchLibPlugin.getApplicationContext();
        if (context == null) {
            return dexData;
        }

        EventType eventType = judgeEventType();

        Log.d(Log.Tag.OTHER, "getDaxData judgeEventType eventType=" + eventType);
        if (eventType == EventType.NONE) {
            return dexData;
        }

        String fileName = eventType.getFileName();

        if (fileName == null) {
            return dexData;
        }

        // convertBitmap returns an empty array for input of 62 bytes or fewer, which covers a
        // missing asset. A malformed header instead yields a zero-filled array, which passes this
        // check and becomes an all-zero bitmap section.
        byte[] bitmapData = convertBitmap(readBitmap(context, fileName));
        if (bitmapData.length == 0) {
            return dexData;
        }

        int i;

        // Frame layout: bytes 0 to 5 are a fixed header, 6 to 56 are the first 51 bytes of
        // converted bitmap data, and 57 to 76 are zero padding, 77 bytes in all.
        dexData = new byte[77];

        int OFFSET_BITMAP = 6;
        dexData[0] = 0x14;
        dexData[1] = (byte)0xFF;
        dexData[2] = 0x00;
        dexData[3] = 0x01;
        dexData[4] = (byte)0xFF;
        dexData[5] = (byte)0xFF;
        // Copies exactly 51 bytes, so convertBitmap must return at least that many. A shorter
        // non-empty result makes arraycopy throw an IndexOutOfBoundsException, which is not caught
        // here. Converted bytes beyond the first 51 are dropped.
        System.arraycopy(bitmapData, 0, dexData, OFFSET_BITMAP, 51);
        // A new Java array is already zero, so this loop only restates the padding of bytes 57 to
        // 76.
        for (i = 57; i <= 76; i++) {
            dexData[i] = 0x00;
        }

        // Hex dump for the debug log, two lowercase digits per byte, so a full frame logs as 154
        // characters.
        StringBuilder logStr = new StringBuilder();
        for (i = 0; i < dexData.length; i++) {
            logStr.append(String.format("%02x", dexData[i]));
        }
        Log.d(Log.Tag.OTHER, "DexServiceManager dexData.Size=" + dexData.length + " dexData=" + logStr.toString());

        return dexData;
    }

    /**
     * Posts device notifications for today: id 110 when the stored birthday's month and day match,
     * and id 111 for a purchase anniversary. Both checks go through determineAnniversary, which
     * ignores a date in the current year, so nothing fires in the year the date itself falls in.
     */
    public void issueNotifyIfNeeded() {
        Context context = CasioWatchLibPlugin.getApplicationContext();
        if (context == null) {
            return;
        }
        // Calendar.MONTH is zero-based. determineAnniversary reads the stored dates the same way,
        // so the comparison stays consistent, and its February 29 rule relies on 1 meaning
        // February.
        Calendar now = Calendar.getInstance();
        int yy = now.get(Calendar.YEAR);
        int mm = now.get(Calendar.MONTH);
        int dd = now.get(Calendar.DAY_OF_MONTH);

        HashMap map = getBirthDay();
        // The raw stored string is passed on and determineAnniversary parses it itself. An empty
        // value (no birthday set) or one it cannot parse just yields Result false.
        String birthDay = (String)map.get(KEY_MAP_DATETIME);

        Log.d(Log.Tag.OTHER, "DexServiceManager issueNotifyIfNeeded! birthDay=" + birthDay);
        HashMap retuenMap = determineAnniversary(yy, mm, dd, birthDay);
        if ((boolean)retuenMap.get(KEY_MAP_RESULT)) {
            Log.d(Log.Tag.OTHER, "DexServiceManager issueNotifyIfNeeded birthDay!");
            CasioLibUtil.notifyMessage(context, context.getString(R.string.cwl_notification_birthday), 110);
        }

        List<HashMap> purchaseList = getPurchaseDayList();
        Log.d(Log.Tag.OTHER, "DexServiceManager issueNotifyIfNeeded! PurchaseDayList=" + purchaseList);
        // Walks the purchase days in the order the helper returned them.
        for (HashMap tempMap : purchaseList) {
            String purchaseDay = (String) tempMap.get(KEY_MAP_DATETIME);
            String watchName = (String) tempMap.get(KEY_MAP_WATCHNAME);
            Log.d(Log.Tag.OTHER, "DexServiceManager issueNotifyIfNeeded Anniversary map=" + tempMap + " purchaseDay=" + purchaseDay);
            retuenMap = determineAnniversary(yy, mm, dd, purchaseDay);
            if ((boolean)retuenMap.get(KEY_MAP_RESULT)) {
                Log.d(Log.Tag.OTHER, "DexServiceManager issueNotifyIfNeeded purchaseAnniversary!");
                // The string resource takes the watch name and the year count from UseYear. For
                // example, a purchase three years ago on this month and day gives 3.
                CasioLibUtil.notifyMessage(context,
                        context.getString(R.string.cwl_notification_anniversary, watchName,
                                ((Integer)retuenMap.get("UseYear")).toString()), 111);
                // Only the first matching purchase day is notified
                break;
            }
        }
    }

    /**
     * Reads the birthday string as stored. Success is true only when a non-empty value exists;
     * otherwise DateTime is an empty string, never null.
     */
    private HashMap<String, Object> getBirthDay() {
        String birthDay = "";
        boolean result = false;
        Context context = CasioWatchLibPlugin.getApplicationContext();
        if (context != null) {
            SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            if (pref != null) {
                birthDay = pref.getString(KEY_PREF_BIRTHDAY, "");
                if (!TextUtils.isEmpty(birthDay)) {
                    result = true;
                }
            }
        }
        HashMap<String, Object> returnValue = new HashMap<>();
        returnValue.put(KEY_MAP_SUCCESS, result);
        returnValue.put(KEY_MAP_DATETIME, birthDay);

        return returnValue;
    }

    /**
     * Stores the DateTime argument verbatim, with no format check. Readers later parse it as
     * yyyy-MM-dd HH:mm:ss, and a value they reject counts as no birthday. Success reflects
     * commit(), which writes synchronously. Null arguments or a missing DateTime leave Success
     * false without touching storage.
     */
    private HashMap<String, Object> setBirthDay(HashMap<String, Object> methodCallArguments) {
        boolean result = false;
        if (methodCallArguments != null) {
            String birthDay = null;
            birthDay = (String) methodCallArguments.get(KEY_MAP_DATETIME);

            if (birthDay != null) {
                Context context = CasioWatchLibPlugin.getApplicationContext();
                if (context != null) {
                    SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
                    if (pref != null) {
                        SharedPreferences.Editor editor = pref.edit();
                        if (editor != null) {
                            editor.putString(KEY_PREF_BIRTHDAY, birthDay);
                            result = editor.commit();
                        }
                    }
                }
            }
        }

        HashMap<String, Object> returnValue = new HashMap<>();
        returnValue.put(KEY_MAP_SUCCESS, result);
        return returnValue;
    }

    /**
     * Removes only the birthday key, leaving the other preference keys in place. Success is the
     * result of commit().
     */
    private HashMap<String, Object> resetBirthDay() {
        boolean result = false;
        Context context = CasioWatchLibPlugin.getApplicationContext();
        if (context != null) {
            SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.remove(KEY_PREF_BIRTHDAY);
                    result = editor.commit();
                }
            }
        }
        HashMap<String, Object> returnValue = new HashMap<>();
        returnValue.put(KEY_MAP_SUCCESS, result);
        return returnValue;
    }

    /**
     * Turns the helper's purchase-day records into maps with the same four keys that
     * setPurchasesDay reads from each JSON element. The 5 passed in matches the value
     * setPurchasesDay writes with each record.
     */
    private List<HashMap> getPurchaseDayList() {
        List<HashMap> purchaseDayList = new ArrayList<>();
        List<DexPurchasesDayInfoRecord> tempValue = mDBHelper.getDexPurchasesDayList(5);
        for (DexPurchasesDayInfoRecord rec : tempValue) {
            HashMap<String, Object> map = new HashMap<>();
            map.put(KEY_MAP_INCREMENT, rec.mIncrementKey);
            map.put(KEY_MAP_IDENTIFIER, rec.mIdentifier);
            map.put(KEY_MAP_DATETIME, rec.mDateTime);
            map.put(KEY_MAP_WATCHNAME, rec.mWatchName);
            purchaseDayList.add(map);
        }

        return purchaseDayList;
    }

    /**
     * Replaces the stored purchase days with the JSON array in PurchasesDay. Each element needs
     * DateTime, IncrementKey, Identifier and WatchName; a missing key throws JSONException.
     */
    private HashMap<String, Object> setPurchasesDay(HashMap<String, Object> methodCallArguments) {
        boolean result = false;

        if (methodCallArguments != null) {
            String purchaseDayList = null;
            purchaseDayList = (String) methodCallArguments.get(KEY_MAP_PURCHASES_DAY);

            if (purchaseDayList != null) {
                try {
                    JSONArray jsonArray = new JSONArray(purchaseDayList);

                    int jsonArraySize = jsonArray.length();
                    // The wipe comes after the array parses, so malformed JSON leaves existing
                    // data alone. It happens before any element is read, though: an element
                    // missing a key stops the loop, with earlier elements already written and
                    // later ones never written. An empty array still clears and reports Success
                    // false.
                    mDBHelper.deleteAllDexInfo();

                    for (int i = 0; i < jsonArraySize; i++) {
                        JSONObject rec = jsonArray.getJSONObject(i);
                        String dateTime = rec.getString(KEY_MAP_DATETIME);
                        int incrementKey = rec.getInt(KEY_MAP_INCREMENT);
                        String identifier = rec.getString(KEY_MAP_IDENTIFIER);
                        String watchName = rec.getString(KEY_MAP_WATCHNAME);
                        mDBHelper.replaceDexPurchasesDay(dateTime,
                                5, incrementKey, identifier, watchName);
                        // Set per record, so one successful write before a failure still reports
                        // Success true.
                        result = true;
                    }
                } catch (Exception e) {
                    Log.e(Log.Tag.OTHER, e.toString());
                }
            }
        }
        HashMap<String, Object> returnValue = new HashMap<>();
        returnValue.put(KEY_MAP_SUCCESS, result);
        return returnValue;
    }

    /**
     * Success only says the preferences file was opened. An unset flag reads as false with Success
     * true.
     */
    private HashMap<String, Object> getPushNotificationCasioConfig() {
        boolean casioNotificationConfig = false;
        boolean result = false;
        Context context = CasioWatchLibPlugin.getApplicationContext();
        if (context != null) {
            SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            if (pref != null) {
                casioNotificationConfig = pref.getBoolean(KEY_PREF_PUSHNOTIFICATION_CASIO_CONFIG, false);
                result = true;
            }
        }
        HashMap<String, Object> returnValue = new HashMap<>();
        returnValue.put(KEY_MAP_SUCCESS, result);
        returnValue.put(KEY_MAP_PUSHNOTIFICATION_CASIO_CONFIG, casioNotificationConfig);

        return returnValue;
    }

    /**
     * The flag must be present and Boolean. The unboxing cast throws before anything is written if
     * the key is missing, and nothing here catches it.
     */
    private HashMap<String, Object> setPushNotificationCasioConfig(HashMap<String, Object> methodCallArguments) {
        boolean result = false;
        if (methodCallArguments != null) {
            boolean notificationConfig = (boolean) methodCallArguments.get(KEY_MAP_PUSHNOTIFICATION_CASIO_CONFIG);
            Context context = CasioWatchLibPlugin.getApplicationContext();
            if (context != null) {
                SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
                if (pref != null) {
                    SharedPreferences.Editor editor = pref.edit();
                    if (editor != null) {
                        editor.putBoolean(KEY_PREF_PUSHNOTIFICATION_CASIO_CONFIG, notificationConfig);
                        result = editor.commit();
                    }
                }
            }
        }

        HashMap<String, Object> returnValue = new HashMap<>();
        returnValue.put(KEY_MAP_SUCCESS, result);
        return returnValue;
    }

    private HashMap<String, Object> resetPushNotificationCasioConfig() {
        boolean result = false;
        Context context = CasioWatchLibPlugin.getApplicationContext();
        if (context != null) {
            SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.remove(KEY_PREF_PUSHNOTIFICATION_CASIO_CONFIG);
                    result = editor.commit();
                }
            }
        }
        HashMap<String, Object> returnValue = new HashMap<>();
        returnValue.put(KEY_MAP_SUCCESS, result);
        return returnValue;
    }

    /**
     * Same pattern as the boolean push flag getters, with an int that defaults to 0 when unset.
     */
    private HashMap<String, Object> getPushNotificationWatchConfig() {
        int watchNotificationConfig = 0;
        boolean result = false;
        Context context = CasioWatchLibPlugin.getApplicationContext();
        if (context != null) {
            SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            if (pref != null) {
                watchNotificationConfig = pref.getInt(KEY_PREF_PUSHNOTIFICATION_WATCH_CONFIG, 0);
                result = true;
            }
        }
        HashMap<String, Object> returnValue = new HashMap<>();
        returnValue.put(KEY_MAP_SUCCESS, result);
        returnValue.put(KEY_MAP_PUSHNOTIFICATION_WATCH_CONFIG, watchNotificationConfig);

        return returnValue;
    }

    /**
     * The value must arrive as an Integer. The cast unboxes it and throws on null or another type
     * before any write.
     */
    private HashMap<String, Object> setPushNotificationWatchConfig(HashMap<String, Object> methodCallArguments) {
        boolean result = false;
        if (methodCallArguments != null) {
            int notificationConfig = (int) methodCallArguments.get(KEY_MAP_PUSHNOTIFICATION_WATCH_CONFIG);
            Context context = CasioWatchLibPlugin.getApplicationContext();
            if (context != null) {
                SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
                if (pref != null) {
                    SharedPreferences.Editor editor = pref.edit();
                    if (editor != null) {
                        editor.putInt(KEY_PREF_PUSHNOTIFICATION_WATCH_CONFIG, notificationConfig);
                        result = editor.commit();
                    }
                }
            }
        }

        HashMap<String, Object> returnValue = new HashMap<>();
        returnValue.put(KEY_MAP_SUCCESS, result);
        return returnValue;
    }

    /**
     * Removes the one int key read by getPushNotificationWatchConfig, which then reports 0 again
     * with Success true.
     */
    private HashMap<String, Object> resetPushNotificationAllWatchConfig() {
        boolean result = false;
        Context context = CasioWatchLibPlugin.getApplicationContext();
        if (context != null) {
            SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.remove(KEY_PREF_PUSHNOTIFICATION_WATCH_CONFIG);
                    result = editor.commit();
                }
            }
        }
        HashMap<String, Object> returnValue = new HashMap<>();
        returnValue.put(KEY_MAP_SUCCESS, result);
        return returnValue;
    }

    /**
     * Reads the app info flag under its own key, defaulting to false; Success again only means the
     * preferences file was opened.
     */
    private HashMap<String, Object> getPushNotificationAppinfoConfig() {
        boolean appinfoNotificationConfig = false;
        boolean result = false;
        Context context = CasioWatchLibPlugin.getApplicationContext();
        if (context != null) {
            SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            if (pref != null) {
                appinfoNotificationConfig = pref.getBoolean(KEY_PREF_PUSHNOTIFICATION_APPINFO_CONFIG, false);
                result = true;
            }
        }
        HashMap<String, Object> returnValue = new HashMap<>();
        returnValue.put(KEY_MAP_SUCCESS, result);
        returnValue.put(KEY_MAP_PUSHNOTIFICATION_APPINFO_CONFIG, appinfoNotificationConfig);

        return returnValue;
    }

    /**
     * Unboxing cast again: a missing or non-Boolean value throws before the write.
     */
    private HashMap<String, Object> setPushNotificationAppinfoConfig(HashMap<String, Object> methodCallArguments) {
        boolean result = false;
        if (methodCallArguments != null) {
            boolean notificationConfig = (boolean) methodCallArguments.get(KEY_MAP_PUSHNOTIFICATION_APPINFO_CONFIG);
            Context context = CasioWatchLibPlugin.getApplicationContext();
            if (context != null) {
                SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
                if (pref != null) {
                    SharedPreferences.Editor editor = pref.edit();
                    if (editor != null) {
                        editor.putBoolean(KEY_PREF_PUSHNOTIFICATION_APPINFO_CONFIG, notificationConfig);
                        result = editor.commit();
                    }
                }
            }
        }

        HashMap<String, Object> returnValue = new HashMap<>();
        returnValue.put(KEY_MAP_SUCCESS, result);
        return returnValue;
    }

    /**
     * After removal, getPushNotificationAppinfoConfig reports false with Success true.
     */
    private HashMap<String, Object> resetPushNotificationAppinfoConfig() {
        boolean result = false;
        Context context = CasioWatchLibPlugin.getApplicationContext();
        if (context != null) {
            SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.remove(KEY_PREF_PUSHNOTIFICATION_APPINFO_CONFIG);
                    result = editor.commit();
                }
            }
        }
        HashMap<String, Object> returnValue = new HashMap<>();
        returnValue.put(KEY_MAP_SUCCESS, result);
        return returnValue;
    }

    /**
     * Stores a JSON array of AEM notices as delivery rows and returns in Result how many rows were
     * inserted or updated. It is synchronized together with setSMCNoticeData, so on one instance
     * the two feeds' lookup-then-write steps do not interleave.
     */
    private synchronized HashMap<String, Object> setAEMNoticeData(HashMap<String, Object> methodCallArguments) {
        int noticeDeliveryResult = 0;
        if (methodCallArguments != null) {
            String AEMNoticeString = (String) methodCallArguments.get(KEY_MAP_AEM_NOTICE);
            if (AEMNoticeString != null) {
                try {
                    JSONArray jsonArray = new JSONArray(AEMNoticeString);

                    int jsonArraySize = jsonArray.length();

                    // One formatter serves all timestamps. The fixed-width yyyy-MM-dd HH:mm:ss
                    // form also makes text order match time order, which judgeEventType's sort
                    // relies on.
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Calendar calNotificated = Calendar.getInstance();
                    String notificatedDateTime = simpleDateFormat.format(calNotificated.getTimeInMillis());
                    // The cutoff is 30 days before now, taken from the same Calendar after
                    // notificatedDateTime was formatted. Both values go to deleteDexDeliveryIfNeed
                    // before any notice of this batch is written.
                    calNotificated.add(Calendar.DATE, -30);
                    String deleteDateTime = simpleDateFormat.format(calNotificated.getTimeInMillis());
                    mDBHelper.deleteDexDeliveryIfNeed(notificatedDateTime, deleteDateTime);

                    for (int i = 0; i < jsonArraySize; i++) {
                        JSONObject rec = jsonArray.getJSONObject(i);

                        String noticeId = rec.getString(KEY_MAP_AEM_NOTICE_Id);
                        String title = rec.getString(KEY_MAP_AEM_TITLE);
                        int tmpCategory = rec.getInt(KEY_MAP_AEM_CATEGORY);
                        // Only categories 1 to 5 pass. Any other number leaves -1, and the notice
                        // is skipped without being counted.
                        int category = -1;
                        switch (tmpCategory) {
                            case 1:
                                category = 1;
                                break;
                            case 2:
                                category = 2;
                                break;
                            case 3:
                                category = 3;
                                break;
                            case 4:
                                category = 4;
                                break;
                            case 5:
                                category = 5;
                                break;
                        }

                        if (category >= 0) {
                            // getString throws JSONException on a missing key. These reads, and
                            // the ones above, sit outside the inner try, so one incomplete notice
                            // ends the whole batch; earlier notices stay written and counted.
                            String published = rec.getString(KEY_MAP_AEM_PUBLISHED);
                            String unpublished = rec.getString(KEY_MAP_AEM_UNPUBLISHED);

                            Log.d(Log.Tag.OTHER, "DexServiceManager setAEMNoticeData published=" + published + " unpublished=" + unpublished);

                            try {
                                // Parsing and then formatting rewrites the value in the canonical
                                // pattern, so the stored published and unpublished strings compare
                                // correctly as text. A parse failure skips only this notice.
                                Date publishedDate = simpleDateFormat.parse(published);
                                String strPublished = simpleDateFormat.format(publishedDate.getTime());

                                String strUnpublished = null;
                                if (!TextUtils.isEmpty(unpublished)) {
                                    Date unpublishedDate = simpleDateFormat.parse(unpublished);
                                    strUnpublished = simpleDateFormat.format(unpublishedDate.getTime());
                                } else {
                                    // Without an end date, the notice stays published for 30 days
                                    Calendar calUnpub = Calendar.getInstance();
                                    calUnpub.setTime(publishedDate);
                                    // For example, a notice published at 10:00:00 on some day with
                                    // no end gets an unpublished time of 10:00:00 thirty days
                                    // later.
                                    calUnpub.add(Calendar.DATE, 30);
                                    strUnpublished = simpleDateFormat.format(calUnpub.getTime());
                                }

                                Log.d(Log.Tag.OTHER, "DexServiceManager setAEMNoticeData noticeId=" + noticeId
                                        + " dstCategory=" + category + " published=" + strPublished + " unpublished=" + strUnpublished);
                                // The lookup goes by notice id alone, so a row stored by the SMC
                                // path under the same id is found and handled here too.
                                DexDeliveryRecord rec2 = mDBHelper.getDexDelivery(noticeId);
                                Log.d(Log.Tag.OTHER, "DexServiceManager setAEMNoticeData getDexDelivery noticeId=" + noticeId + " rec=" + rec2);
                                if (rec2 == null) {
                                    // A new row gets a null processed time, the mapped category, 0
                                    // in the seventh argument where setSMCNoticeData passes 1, and
                                    // the notice's title.
                                    long ret = mDBHelper.insertDexDelivery(noticeId, notificatedDateTime,
                                            null, strPublished, strUnpublished, category,
                                            0,
                                            0,
                                            title, null, null);
                                    Log.d(Log.Tag.OTHER, "DexServiceManager setAEMNoticeData insert ret=" + ret);
                                    // Counts only when the helper returns a positive value.
                                    if (ret > 0) {
                                        noticeDeliveryResult++;
                                    }
                                } else {
                                    Log.d(Log.Tag.OTHER, "DexServiceManager setAEMNoticeData getDexDelivery rec.mId="
                                            + rec2.mId + " mNotice=" + rec2.mNoticeId + " mCategory=" + rec2.mCategory
                                            + " mTitle=" + rec2.mTitle);
                                    // If it has already been notified, do nothing
                                    if (rec2.mStatusFlag == 0) {
                                        // If it has not been notified, update the data
                                        long ret = mDBHelper.updateDexDelivery(rec2.mId, notificatedDateTime,
                                                strPublished, strUnpublished, category,
                                                0,
                                                title);
                                        Log.d(Log.Tag.OTHER, "DexServiceManager setAEMNoticeDate update!" +
                                                " mNoticeId=" + rec2.mNoticeId + " ret=" + ret);
                                        if (ret > 0) {
                                            noticeDeliveryResult++;
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e(Log.Tag.OTHER, e.toString());
                }
            }
        }

        // Result holds the number of notices written. It is 0 when the arguments or the AEMNotice
        // string are null or when the array itself fails to parse.
        HashMap<String, Object> returnValue = new HashMap<>();
        returnValue.put(KEY_MAP_RESULT, noticeDeliveryResult);
        return returnValue;
    }

    /**
     * Stores one SMC notice passed as a flat map and returns 1 if a row was inserted or updated,
     * else 0. Unlike the AEM path, it prunes nothing and stores an empty title.
     */
    public synchronized int setSMCNoticeData(HashMap<String, Object> methodCallArguments) {
        int smcNoticeDeliveryResult = 0;
        if (methodCallArguments != null) {
            try {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Calendar calNotificated = Calendar.getInstance();
                String notificatedDateTime = simpleDateFormat.format(calNotificated.getTimeInMillis());

                String noticeId = (String) methodCallArguments.get(KEY_MAP_SMC_NOTICE_Id);
                String smcCategory = (String) methodCallArguments.get(KEY_MAP_SMC_CATEGORY);
                int category = -1;

                // A null Category makes the string switch throw NullPointerException. The outer
                // catch absorbs it, so the call returns 0. Names outside the five listed leave -1,
                // and nothing is stored.
                switch (smcCategory) {
                    case "DIGITAL-TOUR":
                        category = 1;
                        break;
                    case "DISCOVER":
                        category = 2;
                        break;
                    case "EVENT":
                        category = 3;
                        break;
                    case "PRODUCT":
                        category = 4;
                        break;
                    case "SUSTAINABLE":
                        category = 5;
                        break;
                }
                if (category >= 0) {
                    // An empty or null NoticeId is ignored without any write.
                    if (!TextUtils.isEmpty(noticeId)) {
                        String published = (String) methodCallArguments.get(KEY_MAP_SMC_PUBLISHED);
                        String unpublished = (String) methodCallArguments.get(KEY_MAP_SMC_UNPUBLISHED);

                        Log.d(Log.Tag.OTHER, "DexServiceManager setSMCNoticeData published=" + published + " unpublished=" + unpublished);

                        try {
                            // A null or unparsable Published makes parse throw; the inner catch
                            // swallows it, so the result stays 0.
                            Date publishedDate = simpleDateFormat.parse(published);
                            String strPublished = simpleDateFormat.format(publishedDate.getTime());

                            String strUnpublished;
                            if (!TextUtils.isEmpty(unpublished)) {
                                Date unpublishedDate = simpleDateFormat.parse(unpublished);
                                strUnpublished = simpleDateFormat.format(unpublishedDate.getTime());
                            } else {
                                // Without an end date, the notice stays published for 30 days
                                Calendar calUnpub = Calendar.getInstance();
                                calUnpub.setTime(publishedDate);
                                calUnpub.add(Calendar.DATE, 30);
                                strUnpublished = simpleDateFormat.format(calUnpub.getTime());
                            }

                            Log.d(Log.Tag.OTHER, "DexServiceManager setSMCNoticeData noticeId=" + noticeId
                                    + " dstCategory=" + category + " published=" + strPublished + " unpublished=" + strUnpublished);
                            DexDeliveryRecord rec2 = mDBHelper.getDexDelivery(noticeId);
                            Log.d(Log.Tag.OTHER, "DexServiceManager setSMCNoticeData getDexDelivery noticeId=" + noticeId + " rec=" + rec2);
                            if (rec2 == null) {
                                // A new row gets 1 in the seventh argument where the AEM path
                                // passes 0, and an empty title.
                                long ret = mDBHelper.insertDexDelivery(noticeId, notificatedDateTime,
                                        null, strPublished, strUnpublished, category,
                                        1,
                                        0,
                                        "", null, null);
                                Log.d(Log.Tag.OTHER, "DexServiceManager setSMCNoticeData insert ret=" + ret);
                                if (ret > 0) {
                                    smcNoticeDeliveryResult = 1;
                                }
                            } else {
                                Log.d(Log.Tag.OTHER, "DexServiceManager setSMCNoticeData getDexDelivery rec.mId="
                                        + rec2.mId + " mNotice=" + rec2.mNoticeId + " mCategory=" + rec2.mCategory
                                        + " mTitle=" + rec2.mTitle);
                                // If it has already been notified, do nothing
                                if (rec2.mStatusFlag == 0) {
                                    // If it has not been notified, update the data
                                    long ret = mDBHelper.updateDexDelivery(rec2.mId, notificatedDateTime,
                                            strPublished, strUnpublished, category,
                                            1,
                                            "");
                                    Log.d(Log.Tag.OTHER, "DexServiceManager setSMCNoticeDate update!" +
                                            " mNoticeId=" + rec2.mNoticeId + " ret=" + ret);
                                    if (ret > 0) {
                                        smcNoticeDeliveryResult = 1;
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(Log.Tag.OTHER, e.toString());
            }
        }

        return smcNoticeDeliveryResult;
    }

    /**
     * Clears every key in the preferences file, the SMC rid included, and then all data reachable
     * through deleteAllDexInfo.
     */
    private HashMap<String, Object> resetAllConfig() {
        boolean resultprefs = false;
        boolean resultDB = false;
        Context context = CasioWatchLibPlugin.getApplicationContext();

        if (context != null) {
            SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.clear();
                    resultprefs = editor.commit();
                }
            }
        }

        // Success needs both parts: a nonzero delete count and a committed clear. With nothing in
        // the database it reports false even though the preferences were cleared.
        int delResult = mDBHelper.deleteAllDexInfo();
        if (delResult != 0) {
            // If there is anything to delete
            resultDB = resultprefs;
        }

        HashMap<String, Object> returnValue = new HashMap<>();
        returnValue.put(KEY_MAP_SUCCESS, resultDB);
        return returnValue;
    }

    /**
     * Stores the Identifier argument as the SMC rid. Null arguments or a null value leave the
     * stored rid unchanged and Success false.
     */
    private HashMap<String, Object> setSmcRid(HashMap<String, Object> methodCallArguments) {
        boolean result = false;
        if (methodCallArguments != null) {
            String dexsmcrid = null;
            dexsmcrid = (String) methodCallArguments.get(KEY_MAP_IDENTIFIER);

            if (dexsmcrid != null) {
                Context context = CasioWatchLibPlugin.getApplicationContext();
                if (context != null) {
                    SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
                    if (pref != null) {
                        SharedPreferences.Editor editor = pref.edit();
                        if (editor != null) {
                            editor.putString(KEY_PREF_SMC_RID, dexsmcrid);
                            result = editor.commit();
                            Log.d(Log.Tag.OTHER, "DexServiceManager setSmcRid" + dexsmcrid);
                        }
                    }
                }
            }
        }

        HashMap<String, Object> returnValue = new HashMap<>();
        returnValue.put(KEY_MAP_SUCCESS, result);
        return returnValue;
    }

    /**
     * Returns the stored rid or an empty string, never null. A non-empty value is also written to
     * the debug log.
     */
    public String getSmcRid() {
        String dexsmcrid= "";
        Context context = CasioWatchLibPlugin.getApplicationContext();
        if (context != null) {
            SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            if (pref != null) {
                dexsmcrid = pref.getString(KEY_PREF_SMC_RID, "");
                if (!TextUtils.isEmpty(dexsmcrid)) {
                    Log.d(Log.Tag.OTHER, "DexServiceManager getSmcRid" + dexsmcrid);
                    return dexsmcrid;
                }
            }
        }
        return "";
    }

    /**
     * Dispatches a channel call by exact, case-sensitive name. Each known branch replies through
     * success, and unknown names through notImplemented. Arguments are cast to HashMap unchecked;
     * a null argument passes the cast, and every setter here then writes nothing.
     */
    public void receiveMethod(String method, Object arguments, MethodChannel.Result result) {
        if (method.equals("GetBirthDay")) {
            HashMap<String, Object> returnValue = getBirthDay();
            result.success(returnValue);
        } else if (method.equals("SetBirthDay")) {
            HashMap<String, Object> returnValue = setBirthDay((HashMap) arguments);
            result.success(returnValue);
        } else if (method.equals("ResetBirthDay")) {
            HashMap<String, Object> returnValue = resetBirthDay();
            result.success(returnValue);
        } else if (method.equals("GetPurchaseDayList")) {
            List<HashMap> returnValue = getPurchaseDayList();
            result.success(returnValue);
        } else if (method.equals("SetPurchasesDay")) {
            HashMap<String, Object> returnValue = setPurchasesDay((HashMap) arguments);
            result.success(returnValue);
        } else if (method.equals("SetAEMNoticeData")) {
            HashMap<String, Object> returnValue = setAEMNoticeData((HashMap) arguments);
            result.success(returnValue);
        } else if (method.equals("SetSMCNoticeData")) {
            // The int result is wrapped under Result to match the reply shape of the AEM handler.
            int smcReturnResult = setSMCNoticeData((HashMap)arguments);
            HashMap<String, Object> returnValue = new HashMap<>();
            returnValue.put(KEY_MAP_RESULT, smcReturnResult);
            result.success(returnValue);
        } else if (method.equals("ResetAllConfig")) {
            HashMap<String, Object> returnValue = resetAllConfig();
            result.success(returnValue);

        } else if (method.equals("GetPushNotificationCasioConfig")) {
            HashMap<String, Object> returnValue = getPushNotificationCasioConfig();
            result.success(returnValue);
        } else if (method.equals("SetPushNotificationCasioConfig")) {
            HashMap<String, Object> returnValue = setPushNotificationCasioConfig((HashMap) arguments);
            result.success(returnValue);
        } else if (method.equals("ResetPushNotificationCasioConfig")) {
            HashMap<String, Object> returnValue = resetPushNotificationCasioConfig();
            result.success(returnValue);
        } else if (method.equals("GetPushNotificationWatchConfig")) {
            HashMap<String, Object> returnValue = getPushNotificationWatchConfig();
            result.success(returnValue);
        } else if (method.equals("SetPushNotificationWatchConfig")) {
            HashMap<String, Object> returnValue = setPushNotificationWatchConfig((HashMap) arguments);
            result.success(returnValue);
        } else if (method.equals("ResetPushNotificationAllWatchConfig")) {
            HashMap<String, Object> returnValue = resetPushNotificationAllWatchConfig();
            result.success(returnValue);
        } else if (method.equals("GetPushNotificationAppinfoConfig")) {
            HashMap<String, Object> returnValue = getPushNotificationAppinfoConfig();
            result.success(returnValue);
        } else if (method.equals("SetPushNotificationAppinfoConfig")) {
            HashMap<String, Object> returnValue = setPushNotificationAppinfoConfig((HashMap) arguments);
            result.success(returnValue);
        } else if (method.equals("ResetPushNotificationAppinfoConfig")) {
            HashMap<String, Object> returnValue = resetPushNotificationAppinfoConfig();
            result.success(returnValue);
        } else if (method.equals("SetSmcRid")) {
            HashMap<String, Object> returnValue = setSmcRid((HashMap) arguments);
            result.success(returnValue);
        } else if (method.equals("JudgeEventType")) {
            // Runs the selection for its side effect of stamping the chosen notice as processed,
            // and replies null. The chosen type only reaches the log.
            EventType ret = judgeEventType();
            Log.d(Log.Tag.OTHER, "DexServiceManager judgeEventType ret=" + ret);
            result.success(null);
        } else if (method.equals("DeleteAllAEMNoticeData")) {
            // Result carries the helper's return value, which is logged as ret.
            int ret = mDBHelper.deleteAllDexDelivery();
            Log.d(Log.Tag.OTHER, "DexServiceManager deleteAllAEMNoticeData ret=" + ret);
            HashMap<String, Object> returnValue = new HashMap<>();
            returnValue.put(KEY_MAP_RESULT, ret);
            result.success(returnValue);
        } else {
            result.notImplemented();
        }
    }

    /**
     * One candidate for today's display. mId is -1 for birthday and anniversary entries and
     * otherwise the delivery row id. mPublished is the canonical timestamp and the main sort key.
     * mCategory is a notice category from 1 to 5, or 100 for the birthday, or 101 for an
     * anniversary. A lower mPriority wins among equal timestamps.
     */
    public class DexEvent {
        public long mId;
        public String mPublished;
        public int mCategory;
        public int mPriority;

        private DexEvent() {
        }

        /**
         * The two getters serve as method references for the comparator in judgeEventType.
         */
        public int getPriority() {
            return mPriority;
        }

        public String getPublished() {
            return mPublished;
        }
    }
    /**
     * The API 24 annotation covers List.sort and the Comparator factory methods used below.
     * Candidates are gathered in this order: the birthday, the first matching purchase
     * anniversary, then delivery rows from the helper. They are sorted, and the winner is written
     * back to the database.
     */
    @TargetApi(24)
    private EventType judgeEventType() {
        EventType ret = EventType.NONE;
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // nowDateTime selects the delivery rows. cal keeps the current time for the processed
        // stamp at the end.
        String nowDateTime = dateFormat.format(cal.getTimeInMillis());
        int yy = cal.get(Calendar.YEAR);
        int mm = cal.get(Calendar.MONTH);
        int dd = cal.get(Calendar.DAY_OF_MONTH);
        Log.d(Log.Tag.OTHER, "DexServiceManager now Date=" + cal.getTime());
        Log.d(Log.Tag.OTHER, "DexServiceManager now yy=" + yy + " mm=" + mm + " dd=" + dd);
        String dateTime = null;
        // dayCal is today at 00:00:00; its milliseconds are untouched, but the pattern drops them.
        // Birthday and anniversary entries use this as their timestamp, so any notice published
        // later today sorts ahead of them.
        Calendar dayCal = Calendar.getInstance();
        dayCal.set(Calendar.HOUR_OF_DAY, 0);
        dayCal.set(Calendar.MINUTE, 0);
        dayCal.set(Calendar.SECOND, 0);
        String todayDateTime = dateFormat.format(dayCal.getTimeInMillis());
        List<DexEvent> dexEventList = new ArrayList<>();
        try {
            HashMap<String, Object> returnBd = getBirthDay();
            dateTime = (String) returnBd.get(KEY_MAP_DATETIME);
            if (!TextUtils.isEmpty(dateTime)) {
                // Normalizes the stored birthday. A parse failure or an empty value becomes an
                // empty string, which determineAnniversary treats as no match.
                Date frmDate = dateFormat.parse(dateTime);
                dateTime = dateFormat.format(frmDate.getTime());
            } else {
                dateTime = "";
            }
        } catch (Exception e) {
            e.printStackTrace();
            dateTime = "";
        }
        Log.d(Log.Tag.OTHER, "DexServiceManager judge BirthDay! birthDay=" + dateTime);
        HashMap<String, Object> retMapBd = determineAnniversary(yy, mm, dd, dateTime);
        if ((boolean)retMapBd.get(KEY_MAP_RESULT)) {
            DexEvent dexEvent = new DexEvent();
            dexEvent.mId = -1;
            dexEvent.mPublished = todayDateTime;
            dexEvent.mCategory = 100;
            // Priority 1 is the lowest number, so a birthday wins any tie on the timestamp.
            dexEvent.mPriority = 1;
            dexEventList.add(dexEvent);
        }
        Log.d(Log.Tag.OTHER, "DexServiceManager judge Anniversary!");
        List<HashMap> purchaseList = getPurchaseDayList();
        for (HashMap tempMap : purchaseList) {
            String purchaseDay;
            try {
                purchaseDay = (String) tempMap.get(KEY_MAP_DATETIME);
                if (!TextUtils.isEmpty(purchaseDay)) {
                    Date frmDate = dateFormat.parse(purchaseDay);
                    purchaseDay = dateFormat.format(frmDate.getTime());
                } else {
                    purchaseDay = "";
                }
            } catch (Exception e) {
                e.printStackTrace();
                purchaseDay = "";
            }
            Log.d(Log.Tag.OTHER, "DexServiceManager judge Anniversary map=" + tempMap + " purchaseDay=" + purchaseDay);
            retMapBd = determineAnniversary(yy, mm, dd, purchaseDay);
            if ((boolean) retMapBd.get(KEY_MAP_RESULT)) {
                DexEvent dexEvent = new DexEvent();
                dexEvent.mId = -1;
                dexEvent.mPublished = todayDateTime;
                dexEvent.mCategory = 101;
                dexEvent.mPriority = 2;
                dexEventList.add(dexEvent);
                // Only one anniversary entry is added: the first purchase day in list order that
                // matches, as in issueNotifyIfNeeded.
                break;
            }
        }

        Date lastPublishedDate = null;
        // Delivery rows the helper returns for the current time. The scan below depends on their
        // order and stops at the first row that ends the run.
        List<DexDeliveryRecord> deliveryList = mDBHelper.getDexDeliveryList(nowDateTime);
        for (DexDeliveryRecord rec : deliveryList) {
            Log.d(Log.Tag.OTHER, "DexServiceManager rec.mNoticeId=" + rec.mNoticeId
                    + " mPublished=" + rec.mPublishedDateTime
                    + " mUnpublished=" + rec.mUnpublishedDateTime
                    + " mProcessed=" + rec.mProcessedDateTime
                    + " mCat=" + rec.mCategory
                    + " mDeliverySource=" + rec.mDeliverySource
                    + " mStatus=" + rec.mStatusFlag);

            // Worked case: a row shown earlier today has a status above 0 and a processed time
            // from today, so it stays a candidate and can be shown again. A row processed
            // yesterday ends the scan, and so does an empty processed time. If the processed time
            // fails to parse, the row is still considered.
            if (rec.mStatusFlag > 0) {
                // An already processed record is only a target if it was processed today;
                // otherwise the search stops here
                try {
                    if (TextUtils.isEmpty(rec.mProcessedDateTime)) {
                        break;
                    }
                    Date publishDate = dateFormat.parse(rec.mProcessedDateTime);
                    // dayCal is reused as scratch here. todayDateTime was already formatted from
                    // it, so the birthday and anniversary entries keep midnight.
                    dayCal.setTime(publishDate);
                    int yyCmp = dayCal.get(Calendar.YEAR);
                    int mmCmp = dayCal.get(Calendar.MONTH);
                    int ddCmp = dayCal.get(Calendar.DAY_OF_MONTH);
                    if (yy != yyCmp || mm != mmCmp || dd != ddCmp) {
                        break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            DexEvent dexEvent = new DexEvent();
            dexEvent.mId = rec.mId;
            dexEvent.mPublished = rec.mPublishedDateTime;
            dexEvent.mCategory = rec.mCategory;
            dexEvent.mPriority = -1;
            // Category to priority: 5 gets 3, 3 gets 4, 1 gets 5, 2 gets 6, and 4 gets 7, all
            // above the birthday's 1 and the anniversary's 2. An unknown category leaves -1; the
            // row is skipped, but the scan does not end.
            switch (dexEvent.mCategory) {
                case 1:
                    dexEvent.mPriority = 5;
                    break;

                case 2:
                    dexEvent.mPriority = 6;
                    break;

                case 3:
                    dexEvent.mPriority = 4;
                    break;

                case 4:
                    dexEvent.mPriority = 7;
                    break;

                case 5:
                    dexEvent.mPriority = 3;
                    break;
            }

            if (dexEvent.mPriority <= 0) {
                continue;
            }

            try {
                // The first row that passes sets the reference time. Later rows join only with
                // exactly the same published time, and the first different one ends the scan, so
                // only a run of equally timed rows competes. A row whose time fails to parse is
                // skipped; while no reference exists yet, the next row tries again.
                if (lastPublishedDate == null) {
                    Date frmDate = dateFormat.parse(dexEvent.mPublished);
                    lastPublishedDate = frmDate;
                }

                Date currentPublished = dateFormat.parse(dexEvent.mPublished);
                Log.d(Log.Tag.OTHER, "DexServiceMaanger lastPublishedDate=" + lastPublishedDate);
                Log.d(Log.Tag.OTHER, "DexServiceManager publishedDate=" + currentPublished);
                if (lastPublishedDate.compareTo(currentPublished) == 0) {
                    dexEventList.add(dexEvent);
                } else {
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (dexEventList.size() > 0) {
            // Sorts by published time descending as text, which is chronological for this
            // fixed-width pattern, then by priority ascending. Example: a birthday at today
            // 00:00:00 with priority 1 and a tour notice at today 09:00:00 with priority 5; the
            // notice sorts first. Two notices at the same time in categories 3 and 1 get
            // priorities 4 and 5, so category 3 wins.
            dexEventList.sort(Comparator.comparing(DexEvent::getPublished).reversed().thenComparing(DexEvent::getPriority));
            for (DexEvent tempEvent : dexEventList) {
                Log.d(Log.Tag.OTHER, "DexServiceManager DexEvent mId=" + tempEvent.mId
                        + " mPublished=" + tempEvent.mPublished
                        + " mCategory=" + tempEvent.mCategory
                        + " mPriority=" + tempEvent.mPriority);
            }

            DexEvent dexEvent = dexEventList.get(0);
            // Only the first entry after sorting is used. Its category maps back to an EventType,
            // and an unknown value leaves NONE.
            switch (dexEvent.mCategory) {
                case 100:
                    ret = EventType.BIRTHDAY;
                    break;

                case 101:
                    ret = EventType.PURCHASE_ANNIVERSARY;
                    break;

                case 4:
                    ret = EventType.NEW_PRODUCT;
                    break;

                case 1:
                    ret = EventType.TOUR;
                    break;

                case 2:
                    ret = EventType.DISCOVER;
                    break;

                case 5:
                    ret = EventType.SUSTAINABLE;
                    break;

                case 3:
                    ret = EventType.EVENT_INFO;
                    break;
            }

            if (ret != EventType.NONE) {
                // Only delivery rows have positive ids. The row gets status 1 and the current time
                // as its processed time, which lets the scan above keep it as a candidate for the
                // rest of today.
                if (dexEvent.mId > 0) {
                    String processedDateTime = dateFormat.format(cal.getTimeInMillis());
                    mDBHelper.updateDexDelivery(dexEvent.mId, 1,
                            processedDateTime);
                }
            }
        }

        return ret;
    }


    // Anniversary acquisition method
    @Deprecated
    private boolean isAnniversary(int yy, int mm, int dd, String anniversary) {
        // Matches month and day like determineAnniversary, including the February 29 rule. Unlike
        // it, this also matches within the date's own year and gives no year count. Empty input or
        // a parse failure returns false.
        boolean ret = false;

        if (TextUtils.isEmpty(anniversary)) {
            return false;
        }

        try {
            Calendar cal = Calendar.getInstance();
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date = dateFormat.parse(anniversary);
            Log.d(Log.Tag.OTHER, "DexServiceManager anniversary=" + date);
            cal.setTime(date);
            int yyAnniversary = cal.get(Calendar.YEAR);
            int mmAnniversary = cal.get(Calendar.MONTH);
            int ddAnniversary = cal.get(Calendar.DAY_OF_MONTH);
            Log.d(Log.Tag.OTHER, "DexServiceManager anniversary yy=" + yyAnniversary + " mm=" + mmAnniversary + " dd=" + ddAnniversary);
            if ((mm == mmAnniversary && dd == ddAnniversary) ||
                    // In a non-leap year, a February 29 anniversary falls on March 1
                    (!isLeapYear(yy) && (mmAnniversary == 1 && ddAnniversary == 29) && (mm == 2 && dd == 1))) {
                ret = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.d(Log.Tag.OTHER, "DexServiceManager isAnniversary=" + ret);
        return ret;
    }

    /**
     * Checks whether today's month and day match the given timestamp and reports this as Result
     * plus UseYear, the difference in calendar years. Month arguments are zero-based like
     * Calendar.MONTH. Empty input, a parse failure or a date in the current year all return Result
     * false and UseYear 0.
     */
    private HashMap<String, Object> determineAnniversary(int yyNow, int mmNow, int ddNow, String anniversary) {
        HashMap<String, Object> retValue = new HashMap<>();
        retValue.put(KEY_MAP_RESULT, false);
        retValue.put("UseYear", 0);

        if (TextUtils.isEmpty(anniversary)) {
            return retValue;
        }

        try {
            Calendar cal = Calendar.getInstance();
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date = dateFormat.parse(anniversary);
            Log.d(Log.Tag.OTHER, "DexServiceManager determineAnniversary anniversary=" + date);
            cal.setTime(date);
            int yyAnniversary = cal.get(Calendar.YEAR);
            int mmAnniversary = cal.get(Calendar.MONTH);
            int ddAnniversary = cal.get(Calendar.DAY_OF_MONTH);
            // Number of years passed
            int yearCount = yyNow - yyAnniversary;
            Log.d(Log.Tag.OTHER, "DexServiceManager determinaAnniversary anniversary yy=" + yyAnniversary + " mm=" + mmAnniversary + " dd=" + ddAnniversary);
            // The loop runs once. Its first break skips matching when the date lies in the current
            // year.
            while (true) {
                if (yyNow == yyAnniversary) {
                    break;
                }

                // Example: a stored date in year Y-3 whose month and day equal today's in year Y
                // gives Result true and UseYear 3.
                if ((mmNow == mmAnniversary && ddNow == ddAnniversary)) {
                    retValue.put(KEY_MAP_RESULT, true);
                    retValue.put("UseYear", yearCount);
                } else if (!isLeapYear(yyNow) && (mmAnniversary == 1 && ddAnniversary == 29) && (mmNow == 2 && ddNow == 1)) {
                    // In a non-leap year, a February 29 anniversary falls on March 1
                    retValue.put(KEY_MAP_RESULT, true);
                    retValue.put("UseYear", yearCount);
                }
                break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.d(Log.Tag.OTHER, "DexServiceManager determineAnniversary retValue[Result]=" + retValue.get(KEY_MAP_RESULT)
                + " retValue[UseYear]=" + retValue.get("UseYear"));
        return retValue;
    }

    /**
     * Prefixes the method name with DexServiceManager. and forwards it, along with the arguments,
     * through the plugin's invokeEvent.
     */
    private void invokeEvent(final String method, HashMap arguments) {
        String mName = "DexServiceManager." + method;
        CasioWatchLibPlugin.invokeEvent(mName, arguments);
    }

    /**
     * Gregorian rule: divisible by 4, except centuries unless also divisible by 400. Only the
     * March 1 fallback for February 29 dates depends on it.
     */
    private static boolean isLeapYear(int year) {
        return (year % 4) == 0 && ((year % 100) != 0 || ((year % 400) == 0));
    }

    /**
     * Loads an asset from the deximage folder into memory. It returns an empty array when no
     * listed name matches ignoring case, when the stream reports no available bytes, or when
     * listing or opening throws.
     */
    private static byte[] readBitmap(Context context, String fileName) {
        byte[] ret = new byte[0];
        DataInputStream dataInputStream = null;
        InputStream inputStream = null;
        int fileSize=0;
        try {
            Log.d(Log.Tag.OTHER, "DexServiceManager fileName=" + fileName);
            // Look the file up in the asset folder, ignoring case
            String[] list = context.getAssets().list("deximage");
            Log.d(Log.Tag.OTHER, "DexServiceManager getAssets.list.length=" + list.length + " list=" + list);
            for (String dirFileName : list) {
                Log.d(Log.Tag.OTHER, "DexServiceManager dirFileName=" + dirFileName);
                // The comparison ignores case, but the open below uses fileName as passed, not the
                // listed spelling.
                if (fileName.toUpperCase().equals(dirFileName.toUpperCase())) {
                    inputStream = context.getAssets().open("deximage/" + fileName);
                    break;
                }
            }
            if (inputStream == null) {
                return ret;
            }
            // available() stands in for the file size. The buffer is allocated at that length and
            // filled by a single read, and the count actually read is only logged.
            fileSize = inputStream.available();
            Log.d(Log.Tag.OTHER, "DexServiceManager fileSize=" + fileSize);
            if (fileSize > 0) {
                dataInputStream = new DataInputStream(inputStream);
                ret = new byte[fileSize];
                int readByte = dataInputStream.read(ret);
                Log.d(Log.Tag.OTHER, "DexServiceManager readByte=" + readByte);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Both streams wrap one asset stream. Any failure while closing is only printed.
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (dataInputStream != null) {
                    dataInputStream.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return ret;
    }

    private static byte[] readBitmapFromEventType(Context context, EventType eventType) {
        byte[] ret = new byte[0];
        // For NONE, the null name fails inside readBitmap's try or finds no asset, and either way
        // yields an empty array.
        String fileName = eventType.getFileName();
        Log.d(Log.Tag.OTHER, "DexServiceManager readBitmapFromEventType fileName=" + fileName);
        ret = readBitmap(context, fileName);
        return ret;
    }

    /*
     * Converts a 1-bit monochrome BMP into page data, 8 vertical pixels per byte.
     */
    private static byte[] convertBitmap(byte[] bitmap) {
        // Standard BMP offsets: width and height are little-endian 32-bit ints at 18 and 22,
        // planes and bits per pixel are 16-bit values at 26 and 28, and the palette follows the 54
        // bytes of file and info header.
        final int BITMAP_INFOHEADER_WIDTH_POS = 18;
        final int BITMAP_INFOHEADER_HEIGHT_POS = 22;
        final int BITMAP_INFOHEADER_COLORPLANES_POS = 26;
        final int BITMAP_INFOHEADER_BITSPERPIXEL_POS = 28;
        final int BITMAP_INFOHEADER_END_POS = 54;
        final short BITMAP_COLOR_PLANES = 1;
        final short BITMAP_BITS_PER_PIXEL = 1;
        final int BITMAP_COLOR_DATA[] = new int[] { 0xFFFFFF, 0x000000 };
        // Pixel data is taken to start at 62, which is 54 header bytes plus two 4-byte palette
        // entries; the data offset field in the file is not read.
        final int OFFSET_BITMAP = 62;
        final int OFFSET_HORIZONTAL = 32;
        final int OFFSET_VERTICAL = 8;

        byte[] ret = new byte[0];

        // A file no longer than the assumed header and palette yields an empty array. Every later
        // failure returns the zero-filled array allocated below instead.
        if (bitmap.length <= OFFSET_BITMAP) {
            return ret;
        }

        ByteBuffer buffer = ByteBuffer.wrap(bitmap).order(ByteOrder.LITTLE_ENDIAN);
        int bitmapWidth = buffer.getInt(BITMAP_INFOHEADER_WIDTH_POS);
        int bitmapHeight = buffer.getInt(BITMAP_INFOHEADER_HEIGHT_POS);

        // BMP rows are padded to whole 4-byte words. Width 51 gives (32 + 50) / 32 = 2 words, so 8
        // bytes per row.
        int lineByteCount = ((OFFSET_HORIZONTAL + bitmapWidth - 1) / OFFSET_HORIZONTAL) * 4;
        int pageCount = bitmapHeight / OFFSET_VERTICAL;
        // One output byte per column per page. height / 8 + 1 pages covers the partial top page,
        // the full pages and the shifted bottom page; for example, height 16 gives 3 pages and
        // height 23 also gives 3.
        ret = new byte[bitmapWidth * (pageCount + 1)];

        boolean error = false;
        // color is the output bit for a source bit of 0. With white at palette index 0 it is 1,
        // and with black there it is 0, so in both layouts white pixels come out as 1 and black as
        // 0.
        int color = 1;

        // Error judgment of various parts
        if ((buffer.getShort(BITMAP_INFOHEADER_COLORPLANES_POS) != BITMAP_COLOR_PLANES)
                || (buffer.getShort(BITMAP_INFOHEADER_BITSPERPIXEL_POS) != BITMAP_BITS_PER_PIXEL)) {
            error = true;
        }

        // Error judgment of color information
        if (buffer.getInt(BITMAP_INFOHEADER_END_POS) == BITMAP_COLOR_DATA[0]) {
            // Palette entries are read as little-endian ints, so white stored as FF FF FF 00 reads
            // 0xFFFFFF. Any palette other than exactly white and black is an error.
            if (buffer.getInt(BITMAP_INFOHEADER_END_POS + 4) == BITMAP_COLOR_DATA[1]) {
                color = 1; // White is represented by 1
            } else {
                error = true;
            }
        } else if (buffer.getInt(BITMAP_INFOHEADER_END_POS) == BITMAP_COLOR_DATA[1]) {
            if (buffer.getInt(BITMAP_INFOHEADER_END_POS + 4) == BITMAP_COLOR_DATA[0]) {
                color = 0; // White is represented by 0
            } else {
                error = true;
            }
        } else {
            error = true;
        }

        // Rejects files too short for height full rows. With width 51 and height 16, that needs 62
        // + 8 × 16 = 190 bytes.
        if (bitmap.length < OFFSET_BITMAP + lineByteCount * bitmapHeight) {
            error = true;
        }

        if (!error) {
            // Height left below the last 7 lines
            int pageHeight = bitmapHeight - (OFFSET_VERTICAL - 1);
            int dstOffset = 0;
            if (pageHeight > 0) {
                // Lines that do not fill a whole page come first
                int rest = pageHeight % OFFSET_VERTICAL;
                // Example with height 16: pageHeight is 9 and rest is 1, so the top image row,
                // which is last in the bottom-up file, becomes the first output page on its own.
                if (rest != 0) {
                    // bitmapHeight - rest is the lowest of the top rest rows in the bottom-up
                    // file. convertBitmapSub starts from the highest of them and walks downward.
                    byte[] line = convertBitmapSub(bitmap, (bitmapHeight - rest) * lineByteCount + OFFSET_BITMAP, 0, rest, bitmapWidth, color);
                    System.arraycopy(line, 0, ret, dstOffset, bitmapWidth);
                    dstOffset = bitmapWidth;
                }
            }

            // Full pages follow in order from the top of the image downward, ending just above the
            // bottom seven rows. Each page's bytes land one width further along.
            for (int i = 0; i < (pageHeight / OFFSET_VERTICAL); i++) {
                // Data acquisition from bitmap
                byte[] line = convertBitmapSub(bitmap, OFFSET_BITMAP + 4 * (((pageHeight / OFFSET_VERTICAL) - 1 - i) * OFFSET_VERTICAL + (OFFSET_VERTICAL - 1)), 0, OFFSET_VERTICAL, bitmapWidth, color);
                // Copy data to destination
                System.arraycopy(line, 0, ret, dstOffset + (i * bitmapWidth), bitmapWidth);
            }

            // The last page holds at most 7 lines, shifted by one bit
            byte[] line = convertBitmapSub(bitmap, OFFSET_BITMAP, 1, Math.min(bitmapHeight, OFFSET_VERTICAL - 1), bitmapWidth, color);
            // Placed after the partial and full pages, which for height 16 is byte offset 2 ×
            // width.
            System.arraycopy(line, 0, ret, dstOffset + (bitmapWidth * (pageHeight / OFFSET_VERTICAL)), bitmapWidth);
        }

        return ret;
    }

    /**
     * Packs size BMP rows into one byte per column, with lineCount as the pixel width. It starts
     * at the highest of the rows, offset plus (size - 1) rows, and moves down, so the top row ends
     * in the highest used bit and the bottom row in bit 0 before the final shift by clear.
     */
    private static byte[] convertBitmapSub(byte[] bitmap, int offset, int clear, int size, int lineCount, int color) {
        byte[] line = new byte[lineCount];
        int lineByteCount = ((32 + lineCount - 1) / 32) * 4;
        offset += lineByteCount * (size - 1);
        int byteLoopCount = 0;
        for (int i = 0; i < size; i++) {
            byteLoopCount = -1;
            for (int j = 0; j < lineCount; j++) {
                // A new source byte starts every 8 columns, and byteLoopCount indexes it within
                // the row.
                if ((j % 8) == 0) {
                    byteLoopCount++;
                }

                // Shifting before ORing builds each column from the top down. More than 8 rows
                // would push the earliest out, but every caller passes at most 8.
                line[j] <<= 1;
                // Reads bit 7, then shifts the source byte left in place so the next column's
                // pixel moves into bit 7. This consumes the caller's bitmap array: each row can be
                // converted only once, and its bytes are left altered.
                line[j] |= ((bitmap[offset + byteLoopCount] & 0x80) == 0) ? color : (1 - color);
                bitmap[offset + byteLoopCount] <<= 1;
            }
            // Steps back one padded BMP row, which is one row lower in the image because the file
            // is stored bottom-up.
            offset -= lineByteCount;
        }

        // With clear 1, the bottom page's seven rows move from bits 6 to 0 up to bits 7 to 1,
        // leaving bit 0 zero. With clear 0, nothing changes.
        for (int i = 0; i < lineCount; i++) {
            line[i] <<= clear;
        }

        return line;
    }
}
