/*
 * Routes Bluetooth setting calls from a Flutter MethodChannel to CasioLibPrefs, storing or reading
 * the auto-connect flag, the scan mode and two auto-update flags, and answering each call through
 * the given Result. One lazily created instance keeps the context taken from Library's service
 * when it is first built. Unknown method names get notImplemented.
 */
package com.dradania.casio_watch_lib;

import android.content.Context;

import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.util.CasioLibPrefs;

import io.flutter.plugin.common.MethodChannel;

/**
 * Bluetooth API 設定の実装クラス
 */
public class BluetoothApiSettings {

  // Instance
  private static BluetoothApiSettings instance = null;

  // Library
  Context mContext = Library.getInstance().mService.getApplicationContext();
  /**
   * Field initializers run when the singleton is constructed, and the context line above calls
   * getApplicationContext on Library's mService, so that service must already be set before
   * getInstance is first called.
   */
  GattClientService mService = Library.getInstance().mService;

  /**
   * Constructor
   */
  private BluetoothApiSettings() {
  }

  /**
   * インスタンス取得
   * @return   instance.
   */
  public static BluetoothApiSettings getInstance() {
    // Built on the first call and reused, so the context and service captured at that moment are
    // not read again here.
    if (instance == null) {
      instance = new BluetoothApiSettings();
    }
    return instance;
  }

  /**
   * Method呼び出し
   * @param aMethod
   * @param aArgument
   * @param aResult
   */
  public void receiveMethod(String aMethod, Object aArgument, MethodChannel.Result aResult) {
    // 自動接続設定の保存
    if (aMethod.equals("SetUseAutoConnect")) {
      // The cast unboxes a Boolean, so a null or non-Boolean argument throws before anything is
      // saved.
      boolean aValue = ((Boolean)aArgument).booleanValue();
      CasioLibPrefs.setUseAutoConnect(mContext, aValue);
      aResult.success(null);

    // 自動接続設定の読み取り
    } else if (aMethod.equals("IsUseAutoConnect")) {
      boolean aValue = CasioLibPrefs.isUseAutoConnect(mContext);
      aResult.success(aValue);

    // ScanModeの保存
    } else if (aMethod.equals("SetScanMode")) {
      // The argument must arrive as an Integer for this cast to succeed.
      int aValue = ((Integer)aArgument).intValue();
      CasioLibPrefs.setScanMode(mContext, aValue);
      aResult.success(null);

    // ScanModeの取得
    } else if (aMethod.equals("GetScanMode")) {
      int aValue = CasioLibPrefs.getScanMode(mContext);
      aResult.success(aValue);

    // ConnectMode自動切り替えの有無
    } else if (aMethod.equals("SetEnableAutoUpdateConnectMode")) {
      boolean isAutoUpdate = (boolean) aArgument;
      CasioLibPrefs.setEnableAutoUpdateConnectMode(mContext, isAutoUpdate);
      aResult.success(null);

    // ConnectModeが自動切り替えのものかを取得
    } else if (aMethod.equals("IsEnableAutoUpdateConnectMode")) {
      boolean isAutoUpdate = CasioLibPrefs.isEnableAutoUpdateConnectMode(mContext);
      aResult.success(isAutoUpdate);

    // ScanMode自動切り替えの有無
    } else if (aMethod.equals("SetEnableAutoUpdateScanMode")) {
      boolean isAutoUpdate = (boolean) aArgument;
      CasioLibPrefs.setEnableAutoUpdateScanMode(mContext, isAutoUpdate);
      aResult.success(null);

    // ScanModeが自動切り替えのものかを取得
    } else if (aMethod.equals("IsEnableAutoUpdateScanMode")) {
      boolean isAutoUpdate = CasioLibPrefs.isEnableAutoUpdateScanMode(mContext);
      aResult.success(isAutoUpdate);

    // BLE設定のリセット
    } else if (aMethod.equals("ResetBluetoothApiSettings")) {
      CasioLibPrefs.resetBluetoothApiSettings(mContext);
      aResult.success(null);
    }
    else {
      // Any name not matched above ends here, so the Dart side gets notImplemented rather than no
      // reply.
      aResult.notImplemented();
    }
  }

}
