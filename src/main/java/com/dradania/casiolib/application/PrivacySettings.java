/*
 * Reads and stores the user's privacy choices as flags in CasioLibPrefs, and removes data when the
 * mandatory setting is turned off. setSettings is the entry point. With the mandatory flag on, it
 * saves the flags at once. With it off, it first asks the watch-serial service to delete personal
 * info for each paired watch in the DB history, one watch at a time. If every deletion succeeds,
 * it wipes the library's DB, preferences and upload files and then saves the new flags. The caller
 * learns the outcome once, through the given callback, after any flags are written.
 */
package com.dradania.casiolib.application;

import android.content.Context;

import com.dradania.casiolib.airdata.FileUploader;
import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.IOnResultCallback;
import com.dradania.casiolib.util.Log;

import java.util.Iterator;
import java.util.List;

/**
 * "プライバシー設定" のユーティリティクラス
 */
public class PrivacySettings {

  /**
   * "プライバシー設定" のデータ
   */
  public static class Settings {
    /**
     * 必須設定の有効/無効
     * true なら必須設定有効、サーバにデータを送信する。
     */
    public boolean mMandatory;

    /**
     * GoogleAnalytics有効/無効
     */
    public boolean mOptionGoogleAnalytics;

    /**
     * Adobe Analytics 有効/無効
     */
    public boolean mOptionAdobeAnalytics;

    /**
     * プライバシー設定を"終えている"かどうかのフラグを保持する
     */
    public boolean mIsAnswered;

    /**
     * デバッグ出力用に文字列化
     *
     * @return デバッグ用文字列
     */
    @Override
    public String toString() {
      return "{" +
              "Mandatory=" + mMandatory +
              ", GoogleAnalytics=" + mOptionGoogleAnalytics +
              ", AdobeAnalytics=" + mOptionAdobeAnalytics +
              '}';
    }
  }

  /**
   * 本クラスはUtilityとして機能するもので望まれない所からのインスタンス化を防ぐため
   * privateコンストラクタにする
   */
  private PrivacySettings() {
    // nop
  }

  /**
   * プライバシー設定の内容を取得する
   *
   * @param aContext コンテキスト
   */
  public static Settings getSettings(final Context aContext) {
    // Each flag is read with a default of false, so before any settings are saved the returned
    // object has all four flags false.
    Settings settings = new Settings();
    settings.mIsAnswered = CasioLibPrefs.isPrivacySettingAnswered(aContext);
    settings.mMandatory = PrivacySettings.isEnableMandatorySettings(aContext);
    settings.mOptionGoogleAnalytics = PrivacySettings.isEnableOptionGoogleAnalyticsSettings(aContext);
    settings.mOptionAdobeAnalytics = PrivacySettings.isEnableOptionAdobeAnalyticsSettings(aContext);
    return settings;
  }

  /**
   * プライバシー設定を変更する
   *
   * @param aGattClientService 通信クライアントサービス
   * @param aSettings          変更情報
   * @param aCallback          コールバック
   */
  public static void setSettings(final GattClientService aGattClientService, final Settings aSettings, final IOnResultCallback aCallback) {
    Log.d(Log.Tag.OTHER, "PrivacySettings setSettings() settings=" + aSettings);
    // Turning the mandatory setting off needs server-side and local data removed before the choice
    // is saved. Turning it on needs no removal, so it is saved directly with success.
    if (!aSettings.mMandatory) {
      deleteRequestForServerData(aGattClientService, new IOnResultCallback() {
        @Override
        public void onResult(boolean aSuccess) {
          if (aSuccess) {
            // The wipe clears all of CasioLibPrefs, so it must run before completeSettings writes
            // the new flags, or the flags just chosen would be erased.
            wipeLibraryData(aGattClientService);
          }
          // On failure the wipe is skipped and completeSettings writes nothing, so the stored
          // settings and local data stay as they were and the callback gets false.
          completeSettings(aGattClientService, aSettings, aCallback, aSuccess);
        }
      });
    } else {
      finishSettings(aGattClientService, aSettings, aCallback, true);
    }
  }

  /**
   * AWSサーバへの情報送信が有効かどうか
   *
   * @param aContext コンテキスト
   * @return true なら AWSサーバへの情報送信が有効
   */
  public static boolean isEnableSendAWSAnalytics(final Context aContext) {
    // Sending to the AWS server is controlled by the mandatory flag alone.
    return isEnableMandatorySettings(aContext);
  }

  /**
   * Google Analyticsへの送信が有効かどうか
   *
   * @param aContext コンテキスト
   * @return true なら Google Analyticsへの送信が有効
   */
  public static boolean isEnableSendGoogleAnalytics(final Context aContext) {
    return isEnableOptionGoogleAnalyticsSettings(aContext);
  }

  /**
   * 必須設定が有効かどうか
   *
   * @param aContext コンテキスト
   * @return trueなら必須設定が有効
   */
  private static boolean isEnableMandatorySettings(final Context aContext) {
    // Returns false when no value has been stored yet.
    return CasioLibPrefs.isEnablePrivacySettingMandatory(aContext, false);
  }

  /**
   * GoogleAnalytics設定が有効かどうか
   *
   * @param aContext コンテキスト
   * @return true ならGoogleAnalytics設定が有効
   */
  private static boolean isEnableOptionGoogleAnalyticsSettings(final Context aContext) {
    return CasioLibPrefs.isEnablePrivacySettingOptionGoogleAnalytics(aContext, false);
  }

  /**
   * Adobe Analytics設定が有効かどうか
   *
   * @param aContext コンテキスト
   * @return true ならAdobe Analytics設定が有効
   */
  private static boolean isEnableOptionAdobeAnalyticsSettings(final Context aContext) {
    return CasioLibPrefs.isEnablePrivacySettingOptionAdobeAnalytics(aContext, false);
  }

  /**
   * プライバシー設定を完了する
   *
   * @param aContext    コンテキスト
   * @param aSettings   プライバシー設定データ
   * @param aCallback   コールバック
   * @param aSuccess    成功かどうか
   */
  private static void finishSettings(final Context aContext, final Settings aSettings, final IOnResultCallback aCallback, final boolean aSuccess) {
    Log.d(Log.Tag.OTHER, "PrivacySettings finishSetting() settings=" + aSettings + ", aSuccess=" + aSuccess);
    // Prefs are written only on success. The answered flag is set together with the three choices,
    // so a later getSettings reports mIsAnswered as true.
    if (aSuccess) {
      // 実際の設定を反映
      CasioLibPrefs.setPrivacySettingAnswered(aContext, true);

      CasioLibPrefs.setEnablePrivacySettingMandatory(aContext, aSettings.mMandatory);
      CasioLibPrefs.setEnablePrivacySettingOptionGoogleAnalytics(aContext, aSettings.mOptionGoogleAnalytics);
      CasioLibPrefs.setEnablePrivacySettingOptionAdobeAnalytics(aContext, aSettings.mOptionAdobeAnalytics);
    }
    // The callback runs on both paths, after any prefs writes, so the caller can read the new
    // values inside onResult.
    aCallback.onResult(aSuccess);
  }

  /**
   * プライバシー設定を完了する
   *
   * @param aContext           コンテキスト
   * @param aSettings          プライバシー設定データ
   * @param aCallback          コールバック
   * @param aSuccess           成功かどうか
   */
  public static void completeSettings(final Context aContext, final Settings aSettings, final IOnResultCallback aCallback, final boolean aSuccess) {
    // Public entry to the same save-and-notify step, usable by code that runs its own deletion
    // flow.
    finishSettings(aContext, aSettings, aCallback, aSuccess);
  }

  /**
   * ライブラリの全データを消去する
   *
   * @param aContext コンテキスト
   */
  public static void wipeLibraryData(final Context aContext) {
    deleteLibraryAllData(aContext);
  }

  /**
   * AWS上のデータの削除を開始する
   *
   * @param aGattClientService 通信クライアントサービス
   * @param aIterator          削除対象のペアリングデータリストのイテレータ
   * @param aCallback          コールバック
   */
  public static void startDeletingAWSData(final GattClientService aGattClientService, Iterator<WatchInfo> aIterator, final IOnResultCallback aCallback) {
    // サーバから対象データを削除
    deleteAWSServerData(aGattClientService, aIterator, aCallback);
  }

  /**
   * AWS上のデータを削除する
   *
   * @param aGattClientService 通信クライアントサービス
   * @param aIterator          削除対象のペアリングデータリストのイテレータ
   * @param aCallback          コールバック
   */
  private static void deleteAWSServerData(final GattClientService aGattClientService, Iterator<WatchInfo> aIterator, final IOnResultCallback aCallback) {
    // Walks the iterator recursively, one entry per call. An empty or exhausted iterator reports
    // true, so with no paired history the result is true at once.
    if (aIterator.hasNext()) {
      final WatchInfo watchInfo = aIterator.next();
      final String moduleId = watchInfo.getModuleId();
      final CasioLibUtil.DeviceType deviceType = watchInfo.getDeviceType();

      // Entries without a module id or device type, or whose device type does not send analytics
      // to AWS, need no server deletion and are passed over.
      if (moduleId == null || deviceType == null || !deviceType.isSendAnalyticsForAWS()) {
        // 対象外の端末はスキップする
        Log.d(Log.Tag.OTHER, "deleteAWSServerData() not target device. device=" + watchInfo.getDevice() + ", deviceType=" + deviceType);
        // Skipped entries recurse synchronously on the same thread. Only a server request moves
        // the walk into the request's callback.
        deleteAWSServerData(aGattClientService, aIterator, aCallback);
        return;
      }

      // The next entry is taken only after this request answers, so deletions are sent strictly
      // one after another, never in parallel.
      aGattClientService.getWatchSerialGetter().requestDeletePersonalInfo(moduleId, new IOnResultCallback() {
        @Override
        public void onResult(boolean aResult) {
          Log.d(Log.Tag.OTHER, "deleteAWSServerData() device=" + watchInfo.getDevice() + ", result=" + aResult);
          if (aResult) {
            deleteAWSServerData(aGattClientService, aIterator, aCallback);
          } else {
            // The first failed deletion stops the walk. The remaining entries are left untouched
            // and the callback gets false exactly once.
            aCallback.onResult(false);
          }
        }
      });
    } else {
      //すべて削除完了
      aCallback.onResult(true);
    }
  }

  /**
   * Clears the library DB, all CasioLibPrefs values and the FileUploader data. The privacy flags
   * live in CasioLibPrefs, so this resets them too.
   */
  private static void deleteLibraryAllData(final Context aContext) {
    // ライブラリのDBデータを削除
    CasioLib.getInstance().deleteDBData();
    // ライブラリのCasioLibPrefsの削除
    CasioLibPrefs.deleteAllData(aContext);
    FileUploader.deleteAllData(aContext);
  }

  private static void deleteRequestForServerData(final GattClientService aGattClientService, final IOnResultCallback aCallback) {
    // Uses the full paired-watch history from the DB, not just the current connection, so every
    // watch ever paired is covered.
    List orgWatchHistoryInfoList = CasioLib.getInstance().getDBHelper().getPairedWatchHistoryInfoList();
    Log.d(Log.Tag.OTHER, "deleteRequestForServerData() size=" + orgWatchHistoryInfoList.size());
    // With history present and no usable default network, it fails at once without contacting the
    // server. With an empty history the network is not checked and the result is true.
    if (!orgWatchHistoryInfoList.isEmpty() && (!aGattClientService.isEnableDefaultNetwork())) {
      aCallback.onResult(false);
      return;
    }
    // The wrapper passes the result through unchanged.
    deleteAWSServerData(aGattClientService, orgWatchHistoryInfoList.iterator(), new IOnResultCallback() {
      @Override
      public void onResult(boolean aResult) {
        aCallback.onResult(aResult);
      }
    });
  }
}
