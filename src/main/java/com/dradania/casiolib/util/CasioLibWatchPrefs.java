/*
 * Stores per-watch settings in a private SharedPreferences file whose name is a fixed prefix plus
 * the pair string, so each pair string gets its own file. An instance holds only the context and
 * file name. Each getter reopens the preferences, and each setter writes through a fresh editor
 * and commits. Byte arrays are kept as hex strings through setBlob and getBlob.
 * getNotificationManagerValue also rewrites the language settings inside the stored
 * notification-manager bytes whenever the default locale differs from the one last recorded,
 * saving both the locale and the updated bytes before returning them.
 */
package com.dradania.casiolib.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.dradania.casiolib.ble.client.RemoteCasioWatchFeaturesService;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Storage utility backed by SharedPreferences.
 */
public final class CasioLibWatchPrefs {
  /**
   * Values stored under KEY_NORDIC_BLE_FIRM_STEP; 0 is also what getNordicBleFirmStep returns when
   * nothing has been stored.
   */
  public static final int NORDIC_BLE_FIRM_STEP_NO_UPDATE = 0; // 単に更新しない
  public static final int NORDIC_BLE_FIRM_STEP_SOFT_DEVICE = 1;
  public static final int NORDIC_BLE_FIRM_STEP_BOOTLOADER = 2;
  public static final int NORDIC_BLE_FIRM_STEP_APPLICATION = 3;
  public static final int NORDIC_BLE_FIRM_STEP_OLD_APPLICATION = 4;

  // SharedPreferences用のファイル名に使う接頭文字列
  private static final String FILE_NAME_PREFIX = "CasioLibWatchPrefs_";

  // データ書き込み用のキー文字列
  // nordic専用
  private static final String KEY_NORDIC_BLE_FIRM_STEP = "nordic_ble_firm_step";
  private static final String KEY_NORDIC_BLE_FIRM_WATCH_SOFT_DEVICE_VER_FOR_OLDAPP = "nordic_ble_firm_watch_soft_device_ver_for_oldapp";
  // 共通
  private static final String KEY_NOTIFICATION_MANAGER_LAST_UPDATE_WATCH_TIME = "notification_manager_last_update_watch_time";
  private static final String KEY_NOTIFICATION_MANAGER_VALUE = "notification_manager_value";
  private static final String KEY_NOTIFICATION_MANAGER_LANGUAGE_SETTING_LOCALE = "notification_manager_language_setting_locale";
  private static final String KEY_WRITE_WATCH_HT_DST_ON = "write_watch_ht_dst_on";

  private final Context mContext;
  // SharedPreferences用のファイル名
  private final String mFileName;

  private CasioLibWatchPrefs(Context context, String pairString) {
    mContext = context;
    // For example, pair string "X" gives the file "CasioLibWatchPrefs_X".
    mFileName = FILE_NAME_PREFIX + pairString;
  }

  /**
   * Builds a new object on every call. Two instances with the same pair string read and write the
   * same file.
   */
  public static CasioLibWatchPrefs getInstance(Context context, String pairString) {
    return new CasioLibWatchPrefs(context, pairString);
  }

  /**
   * Returns null when the key is absent; otherwise it decodes the space-free hex string written by
   * setBlob back into bytes.
   */
  private byte[] getBlob(String key) {
    String haxString = getSharedPreferences().getString(key, null);
    if (haxString == null) {
      return null;
    }

    return CasioLibUtil.toByteArrayFromHaxStringNoSpace(haxString);
  }

  private SharedPreferences.Editor getEditor() {
    return getSharedPreferences().edit();
  }

  /*
   * NORDIC
   */

  public int getNordicBleFirmStep() {
    // Defaults to NORDIC_BLE_FIRM_STEP_NO_UPDATE when the step was never saved.
    int step = getSharedPreferences().getInt(KEY_NORDIC_BLE_FIRM_STEP, NORDIC_BLE_FIRM_STEP_NO_UPDATE);
    return step;
  }

  public int getNordicBleFirmWatchSoftDeviceVerForOldapp() {
    // Returns -1 when no version was ever saved.
    int softDevice = getSharedPreferences().getInt(KEY_NORDIC_BLE_FIRM_WATCH_SOFT_DEVICE_VER_FOR_OLDAPP, -1);
    return softDevice;
  }

  public void setNordicBleFirmStep(int val) {
    Log.d(Log.Tag.FILE, "setNordicBleFirmStep step=" + val);
    SharedPreferences.Editor editor = getEditor();
    editor.putInt(KEY_NORDIC_BLE_FIRM_STEP, val);
    // commit writes to storage synchronously before returning.
    editor.commit();
  }

  public void setNordicBleFirmWatchSoftDeviceVerForOldapp(int val) {
    Log.d(Log.Tag.FILE, "setNordicBleFirmWatchSoftDeviceVerForOldapp version=" + val);
    SharedPreferences.Editor editor = getEditor();
    editor.putInt(KEY_NORDIC_BLE_FIRM_WATCH_SOFT_DEVICE_VER_FOR_OLDAPP, val);
    editor.commit();
  }

  /*
   * Common
   */

  public long getNotificationManagerLastUpdateWatchTime() {
    // Returns 0 when no time was ever saved.
    return getSharedPreferences().getLong(KEY_NOTIFICATION_MANAGER_LAST_UPDATE_WATCH_TIME, 0);
  }

  public byte[] getNotificationManagerValue() {
    byte[] bytes = getBlob(KEY_NOTIFICATION_MANAGER_VALUE);
    // Returning here happens before the locale check, so with no stored value the current locale
    // is not recorded either.
    if (bytes == null) {
      return null;
    }

    Locale currentLocale = Locale.getDefault();

    // 必要ならNotificationManagerValueを更新して返す
    boolean isSameLanguageSettingLocale = currentLocale.equals(getNotificationManagerLanguageSettingLocale());
    if (!isSameLanguageSettingLocale) {
      setNotificationManagerLanguageSettingLocale(currentLocale);
    }

    // Setting 1 selects right-to-left Arabic only for language "ar". Setting 2 is an ordered
    // preference list of Chinese character sets chosen from the locale.
    if (!isSameLanguageSettingLocale) {

      // 言語設定1
      RemoteCasioWatchFeaturesService.setNotificationManagerLanguageSetting1(
              bytes,
              "ar".equals(currentLocale.getLanguage())
                      ? RemoteCasioWatchFeaturesService.NotificationManagerLanguageSetting1.ARABIC_FROM_THE_RIGHT
                      : RemoteCasioWatchFeaturesService.NotificationManagerLanguageSetting1.NOT_ARABIC);

      // 言語設定2
      List<RemoteCasioWatchFeaturesService.NotificationManagerLanguageSetting2> list =
              new ArrayList<>();
      // zh-TW and zh-HK put traditional first, then JIS, simplified and KS.
      if ("zh".equals(currentLocale.getLanguage())
              && ("TW".equals(currentLocale.getCountry()) || "HK".equals(currentLocale.getCountry()))) { // 繁体字
        list.add(RemoteCasioWatchFeaturesService.NotificationManagerLanguageSetting2.TRADITIONAL_CHINESE_CHARACTERS);
        list.add(RemoteCasioWatchFeaturesService.NotificationManagerLanguageSetting2.JIS_CHINESE_CHARACTERS);
        list.add(RemoteCasioWatchFeaturesService.NotificationManagerLanguageSetting2.SIMPLIFIED_CHINESE_CHARACTERS);
        list.add(RemoteCasioWatchFeaturesService.NotificationManagerLanguageSetting2.KS_CHINESE_CHARACTERS);
      } else if ("zh".equals(currentLocale.getLanguage()) && "CN".equals(currentLocale.getCountry())) { // 簡体字
        list.add(RemoteCasioWatchFeaturesService.NotificationManagerLanguageSetting2.SIMPLIFIED_CHINESE_CHARACTERS);
        list.add(RemoteCasioWatchFeaturesService.NotificationManagerLanguageSetting2.JIS_CHINESE_CHARACTERS);
        list.add(RemoteCasioWatchFeaturesService.NotificationManagerLanguageSetting2.TRADITIONAL_CHINESE_CHARACTERS);
        list.add(RemoteCasioWatchFeaturesService.NotificationManagerLanguageSetting2.KS_CHINESE_CHARACTERS);
      } else if ("ko".equals(currentLocale.getLanguage())) { // 朝鮮語
        list.add(RemoteCasioWatchFeaturesService.NotificationManagerLanguageSetting2.KS_CHINESE_CHARACTERS);
        list.add(RemoteCasioWatchFeaturesService.NotificationManagerLanguageSetting2.JIS_CHINESE_CHARACTERS);
        list.add(RemoteCasioWatchFeaturesService.NotificationManagerLanguageSetting2.TRADITIONAL_CHINESE_CHARACTERS);
        list.add(RemoteCasioWatchFeaturesService.NotificationManagerLanguageSetting2.SIMPLIFIED_CHINESE_CHARACTERS);
      } else { // other language
        list.add(RemoteCasioWatchFeaturesService.NotificationManagerLanguageSetting2.JIS_CHINESE_CHARACTERS);
        list.add(RemoteCasioWatchFeaturesService.NotificationManagerLanguageSetting2.TRADITIONAL_CHINESE_CHARACTERS);
        list.add(RemoteCasioWatchFeaturesService.NotificationManagerLanguageSetting2.SIMPLIFIED_CHINESE_CHARACTERS);
        list.add(RemoteCasioWatchFeaturesService.NotificationManagerLanguageSetting2.KS_CHINESE_CHARACTERS);
      }

      // Writes the list into the same byte array in place, and the updated array is then saved
      // under the same key.
      RemoteCasioWatchFeaturesService.setNotificationManagerLanguageSetting2List(bytes, list);

      // DB更新
      setBlob(KEY_NOTIFICATION_MANAGER_VALUE, bytes);
    }

    // The caller gets the same array that was read, already rewritten when the locale changed.
    return bytes;
  }

  /*
   * private
   */

  private Locale getNotificationManagerLanguageSettingLocale() {
    String languageTag =
            getSharedPreferences().getString(KEY_NOTIFICATION_MANAGER_LANGUAGE_SETTING_LOCALE, null);
    if (languageTag == null) {
      return null;
    }

    // Restores the locale from the language tag saved by
    // setNotificationManagerLanguageSettingLocale.
    return Locale.forLanguageTag(languageTag);
  }

  private void setBlob(String key, byte[] value) {
    SharedPreferences.Editor editor = getEditor();

    // Stored without separators so getBlob can decode it with toByteArrayFromHaxStringNoSpace.
    String hexString = CasioLibUtil.toHexStringNoSpace(value);

    editor.putString(key, hexString);
    editor.commit();
  }

  private void setNotificationManagerLanguageSettingLocale(Locale locale) {
    Log.d(Log.Tag.FILE, "setNotificationManagerLanguageSettingLocale fileName=" + mFileName + ", locale=" + locale);
    SharedPreferences.Editor editor = getEditor();
    // Saved as a language tag so getNotificationManagerLanguageSettingLocale can rebuild it with
    // Locale.forLanguageTag.
    editor.putString(KEY_NOTIFICATION_MANAGER_LANGUAGE_SETTING_LOCALE, locale.toLanguageTag());
    editor.commit();
  }

  public SharedPreferences getSharedPreferences() {
    // MODE_PRIVATE keeps the file readable only by this app; it is created on first write if
    // absent.
    return mContext.getSharedPreferences(mFileName, Context.MODE_PRIVATE);
  }

  /*
   * Setter / Getter
   */

  public boolean isWriteWatchHTDstOn() {
    // Returns false when never saved.
    return getSharedPreferences().getBoolean(KEY_WRITE_WATCH_HT_DST_ON, false);
  }

  public void setNotificationManagerLastUpdateWatchTime(long time) {
    Log.d(Log.Tag.FILE, "setNotificationManagerLastUpdateWatchTime fileName=" + mFileName + ", time=" + time);
    SharedPreferences.Editor editor = getEditor();
    editor.putLong(KEY_NOTIFICATION_MANAGER_LAST_UPDATE_WATCH_TIME, time);
    editor.commit();
  }

  public void setNotificationManagerValue(byte[] value) {
    // Logs the full byte array as hex before it is saved.
    Log.d(Log.Tag.FILE, "setNotificationManagerValue fileName=" + mFileName + ", value=" + CasioLibUtil.toHexString(value));
    setBlob(KEY_NOTIFICATION_MANAGER_VALUE, value);
  }

  public void setWriteWatchHTDstOn(boolean val) {
    Log.d(Log.Tag.FILE, "setWriteWatchHTDstOn fileName=" + mFileName + ", dstOn=" + val);
    SharedPreferences.Editor editor = getEditor();
    editor.putBoolean(KEY_WRITE_WATCH_HT_DST_ON, val);
    editor.commit();
  }
}
