/*
 * Handles the system's reports that an associated companion watch has come into or left range. On
 * appearance it reads the library's GattClientService, asks for library initialisation and stops
 * if that service is missing, then resolves the BluetoothDevice from the MAC address. It then
 * checks BLUETOOTH_CONNECT, logs connection and bond state, and calls connect, which posts to the
 * library service's handler and connects only while the app is in the background. The
 * address-based callbacks act only below Android 13. The AssociationInfo appearance callback
 * limits connects per address to one every 30 s through the shared
 * GattClientService.mLastAppearedTime map. Disappearance callbacks only log state.
 */
package com.dradania.casio_watch_lib;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.companion.AssociationInfo;
import android.companion.CompanionDeviceService;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.MacAddress;
import android.os.Build;
import android.util.Log;

import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.gts.TimeCorrectInfo;

/**
 * コンパニオンデバイス経由の接続要求受信を実現する
 */
public class CasioCompanionDeviceService extends CompanionDeviceService {

  public static final String TAG = "Companion";
  /**
   * Read from Library in onCreate and again on each appearance.
   */
  private GattClientService mService;
  /**
   * Last device resolved by an appearance callback; connect() reads it at the moment it is called.
   */
  private BluetoothDevice mBluetoothDevice;

  /**
   * コンパニオンデバイス出現時に実行（Android12以下）
   */
  @Override
  public void onDeviceAppeared(String address) {
    // Without the library service, it requests initialisation and drops this event without
    // connecting.
    // Read again here: the library may have bound its service after onCreate.
    mService = Library.getInstance().mService;
    // The event is dropped after initialisation is requested, so only a later appearance can
    // trigger a connect.
    if(mService == null){
      CasioWatchLibPlugin.initLibrary(getApplicationContext());
      Log.d(TAG, "[Companion] onDeviceAppeared mService is null");
      return;
    }
    Log.d(TAG, "[Companion] onDeviceAppeared" + address);
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
      // デバイス取得
      BluetoothManager mBluetoothManager =
          (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
      // The address is upper-cased because getRemoteDevice accepts only upper-case hexadecimal
      // addresses.
      BluetoothDevice device = mBluetoothManager.getAdapter().getRemoteDevice(address.toUpperCase());
      // Kept for connect(), which takes it when called.
      mBluetoothDevice = device;
      // 権限確認

      if (checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT) !=
          PackageManager.PERMISSION_GRANTED) {
        Log.d(TAG,"[Companion] onDeviceAppeared: BLUETOOTH_CONNECT is not granted.");
        return;
      }

      Log.d(TAG, "[Companion] onDeviceAppeared: getConnectionState:" +
          getConnectionStateString(mBluetoothManager.getConnectionState(mBluetoothDevice,
              BluetoothProfile.GATT)) +
          " / " + mBluetoothDevice.getAddress());
      Log.d(TAG, "[Companion] onDeviceAppeared: getBondState:" +
          getBondStateString(mBluetoothDevice.getBondState()) + " / " +
          mBluetoothDevice.getAddress());
      // Reached only with BLUETOOTH_CONNECT granted; this path has no 30-second limit on repeat
      // connects.
      connect();
    }
  }

  /**
   *  コンパニオンデバイス消失時に実行（Android 12以下）
   */
  @Override
  public void onDeviceDisappeared(String address){
    Log.d(TAG, "[Companion] onDeviceDisappeared:" + address);
    // Below Android 13 this only logs; nothing is disconnected or cleared.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
      BluetoothManager mBluetoothManager =
          (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
      BluetoothDevice device = mBluetoothManager.getAdapter().getRemoteDevice(address.toUpperCase());
      if (checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT) !=
          PackageManager.PERMISSION_GRANTED) {
        Log.d(TAG,"[Companion] onDeviceDisappeared: BLUETOOTH_CONNECT is not granted.");
        return;
      }
      Log.d(TAG, "[Companion] onDeviceDisappeared: getConnectionState:" +
        getConnectionStateString(mBluetoothManager.getConnectionState(device,
          BluetoothProfile.GATT)) +
        " / " + device.getAddress());
      Log.d(TAG, "[Companion] onDeviceDisappeared: getBondState:" +
        getBondStateString(device.getBondState()) + " / " +
        device.getAddress());
    }
  }



  /**
   * コンパニオンデバイス出現時に実行（Android13）
   */
  @Override
  public void onDeviceAppeared(AssociationInfo info) {
    // Read again here: the library may have bound its service after onCreate.
    mService = Library.getInstance().mService;
    if(mService == null){
      CasioWatchLibPlugin.initLibrary(getApplicationContext());
      Log.d(TAG, "[Companion] onDeviceAppeared mService is null");
      return;
    }
    int id = info.getId();
    CharSequence name = info.getDisplayName();
    MacAddress address = info.getDeviceMacAddress();

    String message = "onDeviceAppeared(33):ID=" + id + " / " + name + " - " + address;

    Log.d(TAG, "[Companion] " + message);

    // デバイス取得
    BluetoothManager mBluetoothManager =
        (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
    // The MAC in AssociationInfo can be null, and it must be checked before the toString call
    // below.
    if (address == null) {
        Log.d(TAG, "[Companion] onDeviceAppeared(33):deviceMacAddress:null");
        return;
    }
    String macAddress = address.toString().toUpperCase();
    BluetoothDevice device = mBluetoothManager.getAdapter().getRemoteDevice(macAddress);
    mBluetoothDevice = device;

    // パーミッション許可されていない場合は処理を抜ける for tiramisu
    if(checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT) !=
        PackageManager.PERMISSION_GRANTED){
      return;
    }

    if (address == null) {
        Log.d(TAG, "[Companion] onDeviceAppeared(33):deviceMacAddress:null");
        return;
    }

    if(checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT) !=
        PackageManager.PERMISSION_GRANTED) {
      Log.d(TAG,
          "[Companion] onDeviceAppeared(33): BLUETOOTH_CONNECT is not granted.");
    } else {
      Log.d(TAG, "[Companion] onDeviceAppeared(33): getConnectionState:" +
          getConnectionStateString(mBluetoothManager.getConnectionState(device,
              BluetoothProfile.GATT)));
      Log.d(TAG, "[Companion] onDeviceAppeared(33): getBondState:" +
          getBondStateString(device.getBondState()));
      Log.d(TAG, "[Companion] onDeviceAppeared(33): getName:" +device.getName());
      Log.d(TAG, "[Companion] onDeviceAppeared(33): bluetoothDevice:" +device);
      // 接続
      // 最終更新時間が無い
      long currentTime = TimeCorrectInfo.getDeviceCurrentTimeMillis();
      if(!GattClientService.mLastAppearedTime.containsKey(macAddress)){
        // Keys are upper-cased MAC strings in a static map on GattClientService, so entries last
        // as long as that class and are shared with it.
        GattClientService.mLastAppearedTime.put(macAddress,currentTime);
        connect();
      }else{
        // 最終更新時間はあるが、更新30秒以上の場合は接続処理する
        if(currentTime - GattClientService.mLastAppearedTime.get(macAddress) > 1000 * 30){
          GattClientService.mLastAppearedTime.put(macAddress,currentTime);
          connect();
        }
      }
    }
  }

  /**
   * コンパニオンデバイス消失時に実行（Android13）
   */
  @Override
  public void onDeviceDisappeared(AssociationInfo info) {
    int id = info.getId();
    CharSequence name = info.getDisplayName();
    MacAddress address = info.getDeviceMacAddress();

    String message = "onDeviceDisappeared(33):ID=" + id + " / " + name + " - " + address;

    Log.d(TAG, "[Companion] " + message);

    if (address == null) {
      Log.d(TAG, "[Companion] onDeviceDisappeared(33):deviceMacAddress:null");
      return;
    }
    // デバイス取得
    BluetoothManager mBluetoothManager =
        (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
    BluetoothDevice device = mBluetoothManager.getAdapter()
        .getRemoteDevice(address.toString().toUpperCase());

    // パーミッション許可されていない場合は処理を抜ける
    if(checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT) !=
        PackageManager.PERMISSION_GRANTED){
      Log.d(TAG,"[Companion] onDeviceDisappeared(33): BLUETOOTH_CONNECT is not granted.");
      return;
    }
    Log.d(TAG, "[Companion] onDeviceDisappeared: getConnectionState:" +
        getConnectionStateString(mBluetoothManager.getConnectionState(device,
            BluetoothProfile.GATT)) +
        " / " + device.getAddress());
    Log.d(TAG, "[Companion] onDeviceDisappeared: getBondState:" +
        getBondStateString(device.getBondState()) + " / " +
        device.getAddress());
  }

  /**
   * Static accessors that take the instance; connect() reads its fields through them.
   */
  public static BluetoothDevice getBluetoothDevice(CasioCompanionDeviceService singletonObj) {

    return singletonObj.mBluetoothDevice;
  }

  public static GattClientService getGattClientService(CasioCompanionDeviceService singletonObj) {
    return singletonObj.mService;
  }


  /**
   * アプリが開いていない場合に接続
   */
  private void connect(){
    // The device is read before posting, so the Runnable connects to the device from this
    // appearance even if a newer appearance replaces the field first.
    final BluetoothDevice targetDevice = getBluetoothDevice(this);
    // Posting uses Library's current service handler, so the foreground check and the connect run
    // on that handler's thread.
    Library.getInstance().mService.getServiceHandler().post(new Runnable() {
      @Override public void run() {
        boolean isForeground =
            CasioLib.getInstance().getActivityLifecycleCallbacks().isApplicationInForeground();
        // 接続処理を行う（アプリが開いている場合は何もしない）
        if (!isForeground) {
          // Connects through this.mService, which the appearance callback set just before calling
          // connect().
          Log.d(TAG, "connect() from companion");

          // The device is taken when connect() is called, so a newer appearance before then does
          // not change the target.
          getGattClientService(CasioCompanionDeviceService.this).connect(targetDevice);
        }
      }
    });
  }

  private String getBondStateString(int bondState) {
    switch (bondState) {
      case BluetoothDevice.BOND_BONDING:
        return "BOND_BONDING";
      case BluetoothDevice.BOND_BONDED:
        return "BOND_BONDED";
      case BluetoothDevice.BOND_NONE:
        return "BOND_NONE";
      default:
    }
    // Values that match no case fall through the empty default and are shown with their number.
    return "Unknown(" + bondState + ")";
  }

  private String getConnectionStateString(int connectionState) {
    switch (connectionState) {
      case BluetoothProfile.STATE_CONNECTED:
        return "STATE_CONNECTED";
      case BluetoothProfile.STATE_CONNECTING:
        return "STATE_CONNECTING";
      case BluetoothProfile.STATE_DISCONNECTED:
        return "STATE_DISCONNECTED";
      case BluetoothProfile.STATE_DISCONNECTING:
        return "STATE_DISCONNECTING";
      default:
    }
    // Connection states outside the four listed come back with their raw number.
    return "Unknown(" + connectionState + ")";
  }

  /**
   * コンパニオンデバイスサービスが開始された場合に実行
   */
  @Override
  public void onCreate() {
    super.onCreate();
    Log.d(TAG, "[Companion] onCreate");
    // Library's service is read here and again on each appearance.
    mService = Library.getInstance().mService;
    //　シングルトン破棄されている場合
    if(mService == null){
      // Initialisation is requested; onDeviceAppeared reads mService again.
      CasioWatchLibPlugin.initLibrary(getApplicationContext());
      // Initialisation is only requested here, and each appearance reads the field again before
      // using it.
      Log.d(TAG, "[Companion] onCreate() mService is null");
    }
  }

  /**
   * コンパニオンデバイスサービスが終了された場合に実行
   */
  @Override
  public void onDestroy(){
    Log.d(TAG, "[Companion] onDestroy");
    super.onDestroy();
  }


}
