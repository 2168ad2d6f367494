/*
 * Answers Flutter method-channel calls about one registered watch. receiveMethod unpacks the map
 * argument into an Identifier address and an Arguments value, finds the WatchInfo whose device
 * address equals that identifier, and dispatches by method name to a private helper. The helpers
 * turn stored watch data into values the channel can carry: city maps built by CityData with a
 * DstSetting string, battery bytes widened to ints, history lists, and cached GATT characteristic
 * bytes. One shared instance keeps the GattClientService taken from Library and uses it for every
 * lookup, save and delete. Unknown method names are answered with notImplemented.
 */
package com.dradania.casio_watch_lib;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

import com.dradania.casiolib.airdata.dstinfo.CityInfo;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.DSTCityInfo;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.ble.client.CityReaderWriter;
import com.dradania.casiolib.ble.client.ConnectWatchClient;
import com.dradania.casiolib.ble.client.DstWatchStateValuesCreator;
import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.ble.client.RemoteCasioWatchFeaturesService;
import com.dradania.casiolib.ble.client.RemoteValueCache;
import com.dradania.casiolib.ble.common.BleConstants;
import com.dradania.casiolib.util.Log;

import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;

public class RegisteredWatch {

    /**
     * Created lazily by getInstance and reused for every later call.
     */
    private static RegisteredWatch instance;
    /**
     * Read once, when the single instance is constructed, so the instance keeps the service
     * reference Library held at that moment.
     */
    GattClientService mService = Library.getInstance().mService;

    /**
     * Private so that getInstance is the only way to obtain an object.
     */
    private RegisteredWatch() {
    }

    public static RegisteredWatch getInstance() {
        // インスタンスは一つだけ作る。
        if (instance == null) {
            instance = new RegisteredWatch();
        }
        return instance;
    }

    /**
     * GetDisplayBinaryData converts its argument with valueOf, so callers must send these constant
     * names exactly, case included. GoogleAnalytics is read from WatchInfo; the other three are
     * read from a cache of features-service characteristics.
     */
    public enum DisplayDataType {
        GoogleAnalytics,
        AirDataVersionInformation,
        ModuleID,
        QxCode,
    }

    /**
     * デバイスIDに該当するWatchInfoを取得します
     */
    private WatchInfo getWatchInfo(String deviceId) {
        // Matches by exact, case-sensitive equality of the Bluetooth address string. The first
        // match wins, and null means no registered watch has that address.
        for (WatchInfo watchInfo : mService.getAndUpdateWatchInfoList()) {
            if (watchInfo.getDevice().getAddress().equals(deviceId)) {
                return watchInfo;
            }
        }
        return null;
    }

    /**
     * HT City Informationの取得
     * 保持されている情報が無いときは時計の種類に応じたHT Cityを返す。
     */
    private HashMap htCity(WatchInfo watchInfo) {
        DSTCityInfo dstCityInfo = CityReaderWriter.getHTCity(watchInfo);
        if (dstCityInfo == null) {
            // In this fallback the default comes from the device type, and the returned map has no
            // DstSetting key, unlike the stored case below.
            CityInfo cityInfo = DstWatchStateValuesCreator.getHTCityInfo(mService, watchInfo.getDeviceType());
            return CityData.getInstance().createCityMap(cityInfo);
        }
        DSTCityInfo.DSTSetting dstSetting = dstCityInfo.getDSTSetting();
        HashMap cityMap =  CityData.getInstance().createCityMap(dstCityInfo.getCityInfo());
        // DstSetting is added as the string form of the converted setting, on top of whatever
        // fields createCityMap supplies.
        cityMap.put("DstSetting", CityData.convertDstSetting(dstSetting).toString());
        return cityMap;
    }

    /**
     * WT City Infromation の取得
     * 保持されている情報が無いときはUTC Cityを返す。
     */
    private HashMap wtCity(WatchInfo watchInfo) {
        DSTCityInfo dstCityInfo = CityReaderWriter.getWTCity(watchInfo);
        // 保持したデータが無いとき
        if (dstCityInfo == null) {
            // In the UTC fallback the map likewise has no DstSetting key.
            CityInfo cityInfo = CasioLib.getInstance().getAirData().getDstInfo().getUtcCityInfo();
            return CityData.getInstance().createCityMap(cityInfo);
        }
        DSTCityInfo.DSTSetting dstSetting = dstCityInfo.getDSTSetting();
        HashMap cityMap = CityData.getInstance().createCityMap(dstCityInfo.getCityInfo());
        cityMap.put("DstSetting", CityData.convertDstSetting(dstSetting).toString());
        return cityMap;
    }

    /**
     * WT City Information（WT5世代）の取得
     * WT2City の時計では 1, 2 番目の都市のみ取得する。
     */
    private HashMap wt5CityInfo(WatchInfo watchInfo) {
        // Slots are numbered from 1. For device types that use two WT cities, slots 3 to 5 stay
        // null and are never read.
        DSTCityInfo dstCityInfo1 = CityReaderWriter.getWTCity(watchInfo, 1);
        DSTCityInfo dstCityInfo2 = CityReaderWriter.getWTCity(watchInfo, 2);
        DSTCityInfo dstCityInfo3 = null;
        DSTCityInfo dstCityInfo4 = null;
        DSTCityInfo dstCityInfo5 = null;
        if (!watchInfo.getDeviceType().isUseWT2City()) {
            dstCityInfo3 = CityReaderWriter.getWTCity(watchInfo, 3);
            dstCityInfo4 = CityReaderWriter.getWTCity(watchInfo, 4);
            dstCityInfo5 = CityReaderWriter.getWTCity(watchInfo, 5);
        }
        // Only slots with stored data get a key. For example, a two-city watch with only slot 2
        // stored returns a map holding just WTCity2, and an empty map means no slot is stored.
        HashMap map = new HashMap();
        if (dstCityInfo1 != null) {
            DSTCityInfo.DSTSetting dstSetting = dstCityInfo1.getDSTSetting();
            HashMap cityMap = CityData.getInstance().createCityMap(dstCityInfo1.getCityInfo());
            cityMap.put("DstSetting", CityData.convertDstSetting(dstSetting).toString());
            map.put("WTCity1",cityMap);
        }
        if (dstCityInfo2 != null) {
            DSTCityInfo.DSTSetting dstSetting = dstCityInfo2.getDSTSetting();
            HashMap cityMap = CityData.getInstance().createCityMap(dstCityInfo2.getCityInfo());
            cityMap.put("DstSetting", CityData.convertDstSetting(dstSetting).toString());
            map.put("WTCity2",cityMap);
        }
        if (dstCityInfo3 != null) {
            DSTCityInfo.DSTSetting dstSetting = dstCityInfo3.getDSTSetting();
            HashMap cityMap = CityData.getInstance().createCityMap(dstCityInfo3.getCityInfo());
            cityMap.put("DstSetting", CityData.convertDstSetting(dstSetting).toString());
            map.put("WTCity3",cityMap);
        }
        if (dstCityInfo4 != null) {
            DSTCityInfo.DSTSetting dstSetting = dstCityInfo4.getDSTSetting();
            HashMap cityMap = CityData.getInstance().createCityMap(dstCityInfo4.getCityInfo());
            cityMap.put("DstSetting", CityData.convertDstSetting(dstSetting).toString());
            map.put("WTCity4",cityMap);
        }
        if (dstCityInfo5 != null) {
            DSTCityInfo.DSTSetting dstSetting = dstCityInfo5.getDSTSetting();
            HashMap cityMap = CityData.getInstance().createCityMap(dstCityInfo5.getCityInfo());
            cityMap.put("DstSetting", CityData.convertDstSetting(dstSetting).toString());
            map.put("WTCity5",cityMap);
        }
        return map;
    }

    /**
     * 電池残量の最新値
     */
    private byte batteryLogLatest(WatchInfo watchInfo) {
        return watchInfo.getBatteryLogLatest();
    }   

    /**
     * 電池残量履歴
     */
    private ArrayList<Integer> batteryLogHistories(WatchInfo watchInfo) {
        byte[] batteryLogHistories = watchInfo.getBatteryLogHistory();
        ArrayList<Integer> batteryLogHistoriesList = new ArrayList<>();
        for (int i = 0; i < batteryLogHistories.length; i++) {
            // Each signed byte is widened with sign extension, so a stored 0x9C arrives as -100,
            // not 156.
            batteryLogHistoriesList.add((int)batteryLogHistories[i]);
        }
        return batteryLogHistoriesList;
    }

    /**
     * 自動時刻合わせを行う時間
     */
    private long timeAdjustmentTime(WatchInfo watchInfo) {
        return watchInfo.getAutoConnectTime();
    }
    /**
     * 接続履歴（新しい順）
     */
    private ArrayList<HashMap> connectionHistories(WatchInfo watchInfo) {
        ArrayList<HashMap> histroyList = new ArrayList<>();
        // Each entry becomes a one-key map under DumpLogs that holds the entry's toString text.
        for(WatchInfo.ConnectionHistory history:watchInfo.getConnectionHistory()){
            HashMap hashMap = new HashMap();
            hashMap.put(
                    "DumpLogs",
                    history.toString()
            );
            histroyList.add(hashMap);
        }
        // The reversal puts the last entry returned by getConnectionHistory first in the result.
        Collections.reverse(histroyList);
        return histroyList;
    }

    /**
     * 時刻合わせログ
     */
    private ArrayList<String> timeAdjustmentHistories(WatchInfo watchInfo) {
        Log.d(Log.Tag.OTHER, "timeAdjustmentHistories:");
        ArrayList<String> autoConnectHistoriesList = new ArrayList<>();
        // Copies every entry into a new list and logs each one as it goes.
        for (String history : watchInfo.getAutoConnectHistory()) {
            Log.d(Log.Tag.OTHER, "history:" + history);
            autoConnectHistoriesList.add(history);

        }
        return autoConnectHistoriesList;
    }
    /**
     * 最終時刻合わせ日時
     */
    private String lastAdjustmentTime(WatchInfo watchInfo) {

        long lastAdjustmentTime = TimeAdjustmentStatusManager.getLastAdjustmentTime(watchInfo);
        // A stored value of 0 means there is no adjustment to show, so an empty string is returned
        // instead of a formatted date.
        if (lastAdjustmentTime == 0) {
            Log.d(Log.Tag.OTHER, "lastAdjustmentTime ret=" + "");
            return "";
        }

        Calendar dateText = Calendar.getInstance();
        // The value is treated as epoch milliseconds in the default zone of Calendar.getInstance
        // before getStringForInvoke formats it.
        dateText.setTimeInMillis(lastAdjustmentTime);
        String ret = CasioWatchLibUtil.getStringForInvoke(dateText);

        Log.d(Log.Tag.OTHER, "lastAdjustmentTime ret=" + ret);
        return ret;
    }

    /**
     * Connection Ordered
     */
    private int connectedOrder(WatchInfo watchInfo) {
        return watchInfo.getConnectedOrder();
    }

    /**
     * 現在設定されているWatch Setting For Sensor Data (20byte)
     */
  private byte[] getLastestWatchSettingForSensorData(WatchInfo watchInfo) {
      RemoteValueCache valueCache = watchInfo.getRemoteValueCache();
      // Returns whatever the cache holds for the sensor-setting characteristic of the features
      // service. No length check happens here.
      return valueCache.get(BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE, BleConstants.GattUuid.CASIO_SETTING_FOR_SENSOR);
  }

    /**
     * 最初のペア日時の取得
     */
    private long getFirstPairingDate(String deviceId) {
        // Repeats the address lookup of getWatchInfo. A match returns the stored pairing time, and
        // -1 means no watch matched.
        for (WatchInfo watchInfo : mService.getAndUpdateWatchInfoList()) {
            if (watchInfo.getDevice().getAddress().equals(deviceId)) {
                return watchInfo.getPairingTime();
            }
        }
        return -1;
    }

    /**
     * ウォッチ切替履歴
     */
    private ArrayList<String> cepWatchTransferHistories(String deviceId) {
        ArrayList<String> cepList = new ArrayList<>();
        // Reads log category 3 for this device id from the database helper and copies the entries
        // into a new list.
        for (String cepText : CasioLib.getInstance().getDBHelper().getLogList(3, deviceId)) {
            cepList.add(cepText);
        }

        return cepList;
    }
    /**
     * ニックネームを設定する
     */
    private void setNickName(WatchInfo watchInfo, String nickName) {
        watchInfo.setName(nickName);
        // The new name persists only because saveWatchInfo is called after the object is updated.
        mService.saveWatchInfo(watchInfo);
    }

    /**
     * 時計の削除
     */
    private void delete(BluetoothDevice device) {
        // Removes the stored watch through the service by its device.
        mService.deleteWatchInfo(device);
    }

    /**
     * Dispaly binary data
     */
    private byte[] getDisplayBinaryData(WatchInfo watchInfo, DisplayDataType displayDataType) {

        byte[] displayBinaryData = null;
        // GoogleAnalytics bypasses the cache and takes its data directly from WatchInfo.
        if (displayDataType == DisplayDataType.GoogleAnalytics) {
            displayBinaryData = watchInfo.getTransGoogleAnalyticsData();
        } else {

            // Read through getRemoteValueCacheForDisplay, not getRemoteValueCache, which the
            // sensor-setting lookup uses.
            RemoteValueCache remoteValueCache = watchInfo.getRemoteValueCacheForDisplay();

            // There is no default branch, because GoogleAnalytics is handled above and each
            // remaining constant has a case.
            switch (displayDataType) {
                case ModuleID:
                    displayBinaryData = remoteValueCache.get(BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE, BleConstants.GattUuid.CASIO_MODULE_ID);
                    break;
                case QxCode:
                    displayBinaryData = remoteValueCache.get(BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE, BleConstants.GattUuid.CASIO_QX_CODE);
                    break;
                case AirDataVersionInformation:
                    displayBinaryData = remoteValueCache.get(BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE, BleConstants.GattUuid.CASIO_VERSION_INFORMATION);
                    break;
            }
        }

        return displayBinaryData;
    }

    /**
     * AirVersionデータを読み出す。
     */
    private void readAirDataVersionBinaryData(WatchInfo watchInfo) {

        // With no connection or no features service this returns without a read, and a failed
        // finished notification is sent.
        ConnectWatchClient connectWatchClient =  mService.getConnectWatchClient(watchInfo.getDevice());
        if (connectWatchClient == null) {
            mService.notifyOnFinishedReadAirVersion(false);
            return;
        }
        final RemoteCasioWatchFeaturesService service = connectWatchClient.getCasioWatchFeaturesService();
        if (service == null) {
            mService.notifyOnFinishedReadAirVersion(false);
            return;
        }
        // Points the watch's cache reference at the connection's cache before the read starts.
        watchInfo.setRemoteValueCache(connectWatchClient.getRemoteValueCache());
        // The listener is one-shot. On the first version-information callback it unregisters
        // itself and reports success only for GATT_SUCCESS. The value read is logged, not stored
        // here.
        RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase listener = new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onReadVersionInformation(int status, byte[] value) {
                Log.d(Log.Tag.BLUETOOTH, "onReadVersionInformation value=" + Arrays.toString(value));
                service.removeListener(this);
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    mService.notifyOnFinishedReadAirVersion(true);
                } else {
                    mService.notifyOnFinishedReadAirVersion(false);
                }

            }
        };
        // The listener is attached before the read is issued, so the callback for this read finds
        // it already registered.
        service.addListener(listener);
        service.readCasioVersionInformation();
    }

    /**
     * メソッドの受け口
     */
    public void receiveMethod(String method, Object args , MethodChannel.Result result) {
        // args must be a HashMap. Its Identifier string holds the device address, and its
        // Arguments value is read only by SetNickName and GetDisplayBinaryData.
        HashMap hashMap = (HashMap)args;
        String idString = (String)hashMap.get("Identifier");
        String deviceId = idString;
        Object argument = hashMap.get("Arguments");
        // The lookup runs for every call, including CEPWatchTransferHistories and
        // FirstPairingDate, which use only deviceId.
        WatchInfo watchInfo = getWatchInfo(deviceId);
        if (method.equals("NickName")) {
            // name
            result.success(watchInfo.getName());
        } else if (method.equals("SetNickName")) {
            // name
            setNickName(watchInfo,(String)argument);
            // SetNickName, Delete and ReadAirDataVersionBinaryData answer with null once their
            // work has been started.
            result.success(null);
        } else if (method.equals("HTCity")) {
            // ht city
            result.success(htCity(watchInfo));
        } else if (method.equals("WTCity")) {
            // wt city
            result.success(wtCity(watchInfo));
        } else if (method.equals("WT5CityInfo")) {
            // wt city
            result.success(wt5CityInfo(watchInfo));
        } else if (method.equals("BatteryLogLatest")) {
            // 電池残量の最新値
            result.success((int)batteryLogLatest(watchInfo));
        } else if (method.equals("BatteryLogHistories")) {
            // 電池残量の過去値
            result.success(batteryLogHistories(watchInfo));
        } else if (method.equals("TimeAdjustmentTime")) {
            // 自動接続を行う時間
            result.success(timeAdjustmentTime(watchInfo));
        } else if (method.equals("ConnectionHistories")) {
            // 接続ログ
            result.success(connectionHistories(watchInfo));
        } else if (method.equals("TimeAdjustmentHistories")) {
            // 時刻あわせログ
            result.success(timeAdjustmentHistories(watchInfo));
        } else if (method.equals("LastAdjustmentTime")) {
            // 時刻合わせ最終日時
            result.success(lastAdjustmentTime(watchInfo));
        } else if (method.equals("ConnectedOrder")) {
            // Passes on the stored connection order unchanged.
            result.success(connectedOrder(watchInfo));
        } else if (method.equals("Delete")) {
            // Deletes by the device taken from the looked-up WatchInfo.
            delete(watchInfo.getDevice());
            result.success(null);
        } else if (method.equals("LastestWatchSettingForSensorData")) {
            // The cached bytes are sent as they are, or null if the cache returns nothing.
            result.success(getLastestWatchSettingForSensorData(watchInfo));
        } else if (method.equals("GetDisplayBinaryData")) {
            // valueOf throws IllegalArgumentException for any name outside DisplayDataType.
            // Otherwise the byte array, or null, is sent back.
            result.success(getDisplayBinaryData(watchInfo, DisplayDataType.valueOf((String)argument)));
        } else if (method.equals("CityTimeHistories")) {
            // Always answers with an empty list, and no watch data is read.
            result.success(new ArrayList<>());
        } else if (method.equals("CEPWatchTransferHistories")) {
            // Uses the raw identifier rather than the looked-up WatchInfo.
            ArrayList<String> histories = cepWatchTransferHistories(deviceId);
            result.success(histories);
        } else if (method.equals("FirstPairingDate")) {
            // Sends -1 when the address matches no registered watch.
            result.success(getFirstPairingDate(deviceId));
        }else if (method.equals("ReadAirDataVersionBinaryData")) {
            // Success is sent at once, before the asynchronous read finishes. The outcome of the
            // read arrives separately through notifyOnFinishedReadAirVersion.
            readAirDataVersionBinaryData(watchInfo);
            result.success(null);
        } else {
            // Any method name not listed above is reported back as not implemented.
            result.notImplemented();
        }

    }

}
