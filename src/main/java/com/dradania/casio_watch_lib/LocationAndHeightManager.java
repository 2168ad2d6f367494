/*
 * Connects a method channel to the watch library's location and altitude features. receiveMethod
 * sends each named call to one of three kinds of work: database reads and writes, preference
 * toggles, or asynchronous requests to the connected watch's servers. It replies through
 * MethodChannel.Result. Asynchronous outcomes arrive later as callbacks: GPS fetch, altimeter
 * correction, run-mode changes and preservation-location completion. These are forwarded as events
 * named after the runtime class plus the event name. The constructor registers the single instance
 * with the GATT service and the library's location manager, so Library and BleManager must already
 * hold a service when getInstance is first called.
 */
package com.dradania.casio_watch_lib;

import android.bluetooth.BluetoothDevice;

import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.location.LocationAndHeightManager.IOnPreservationLocationListener;
import com.dradania.casiolib.location.LocationAndHeightManager.IRequestFinishListener;
import com.dradania.casiolib.location.LocationAndHeightManager.LocationResultInfo;
import com.dradania.casiolib.location.RunModeLocationServer;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 高度・位置のサービスに対する処理
 */
public class LocationAndHeightManager extends GattClientService.WatchDataUserInterfaceBase implements IOnPreservationLocationListener {
    /**
     * Created on the first getInstance call and reused for every later call.
     */
    private static LocationAndHeightManager instance;
    GattClientService mService;
    /**
     * Helper for the stamp cache, reassigned by the constructor. onPreservationLocationFinish
     * writes records through it and getEventCache reads and deletes them; location history goes
     * through the library's own DB helper instead.
     */
    private static CWLDBHelper mDBHelper = null;
    public LocationAndHeightManager() {
        mService = Library.getInstance().mService;
        // Registering here is what routes onRunModeLocationServerStateUpdated and
        // onWatchDataTransmitStarted to this object, and the next line routes
        // onPreservationLocationFinish.
        mService.addWatchDataUserInterface(this);
        BleManager.getInstance().mService.getLocationAndHeightManager().addListener(this);
        mDBHelper = CWLDBHelper.getInstance(CasioWatchLibPlugin.getApplicationContext());
    }

    /**
     * LocationAndHeightManager を取得
     */
    public static LocationAndHeightManager getInstance() {
        if (instance == null) {
            instance = new LocationAndHeightManager();
        }
        return instance;
    }

    /**
     * メソッド呼び出しを処理
     */
    public void receiveMethod(String method, Object arguments, MethodChannel.Result result) {
        // Shadows the field with the same service taken from Library; the preference calls below
        // use this local.
        GattClientService mService = Library.getInstance().mService;

        if (method.equals("GetLocationAndHeightHistory")) { // 履歴取得
            HashMap map = (HashMap)arguments;
            String identifier = (String)map.get("Identifier");

            ArrayList<HashMap> ret = new ArrayList<>();
            List<LocationResultInfo> list = CasioLib.getInstance().getDBHelper().getLocationResultInfoList(identifier);
            for (LocationResultInfo info : list) {
                // Numbers entries from 1 in the order the DB helper returns them, so the third
                // record gets No 3.
                ret.add(createLocationResultInfoMap(info, ret.size() + 1));
            }

            result.success(ret);

        } else if (method.equals("ClearLocationAndHeightHistory")) { // 履歴削除
            HashMap map = (HashMap)arguments;
            String identifier = (String)map.get("Identifier");
            Integer eventNo = (Integer)map.get("EventNo");

            // A missing EventNo clears the whole history for the identifier; a given EventNo
            // deletes only that event's records through the two-argument overload.
            if (eventNo == null) {
                CasioLib.getInstance().getDBHelper().deleteAllLocationResultInfo(identifier);
            } else {
                CasioLib.getInstance().getDBHelper().deleteAllLocationResultInfo(identifier, eventNo);
            }

            result.success(null);
        } else if (method.equals("StartGetLocation")) { // 位置情報取得開始
            HashMap map = (HashMap)arguments;
            String identifier = (String)map.get("Identifier");

            // The reply is null at once. Completion arrives as the OnGetLocationCompleted event,
            // where Success is false exactly when the altitude is NaN, and Reason carries the
            // sequence path.
            IRequestFinishListener l = new IRequestFinishListener() {
                @Override
                public void onRequestGetLocationFinish(LocationResultInfo info) {
                    Map<String, Object> resultMap = new HashMap<>();
                    resultMap.put("Reason", ((com.dradania.casiolib.location.LocationAndHeightManager.LocationResultInfo) info).mSequencePath);
                    resultMap.put("Success", !Double.isNaN( ((com.dradania.casiolib.location.LocationAndHeightManager.LocationResultInfo) info).mAltitude) );
                    LocationAndHeightManager.dispatchInvokeEvent(LocationAndHeightManager.this, "OnGetLocationCompleted", (HashMap)resultMap );
                }
            };
            BleManager.getInstance().mService.getLocationAndHeightManager().requestGetLocationFromGps(identifier, 4, l);
            result.success(null);
        } else if (method.equals("SetLocation")) { // 位置情報設定
            // Builds a record from the arguments, with event 1 and the current corrected time,
            // then inserts it or replaces the existing write-watch record.
            LocationResultInfo info = setLocationResultInfo((HashMap)arguments);
            CasioLib.getInstance().getDBHelper().insertOrUpdateLocationResultInfoOnWriteWatch(info);
            result.success(null);
        } else if (method.equals("GetLocationAndHeightInfoOnPreservationLocation")) { // 位置情報（設定操作）取得
            HashMap map = (HashMap)arguments;
            String identifier = (String)map.get("Identifier");

            // Reads the write-watch record with kind 1, the same kind the delete branch below
            // removes, and reports it with No 1, or null when there is none.
            LocationResultInfo info = CasioLib.getInstance().getDBHelper().getLocationResultInfoOnWriteWatch(identifier, 1);
            result.success(info == null ? null: createLocationResultInfoMap(info, 1));

        } else if (method.equals("DeleteLocationAndHeightInfoOnPreservationLocation")) { // 位置情報（設定操作）削除
            HashMap map = (HashMap)arguments;
            String identifier = (String)map.get("Identifier");

            CasioLib.getInstance().getDBHelper().deleteLocationResultInfoOnWriteWatch(identifier, 1);

            result.success(null);

        } else if (method.equals("GetLocationAndHeightInfoOnAutoCorrectAltimeter")) { // 位置情報（自動補正取得）取得
            HashMap map = (HashMap)arguments;
            String identifier = (String)map.get("Identifier");

            // Same lookup with kind 3. GetLocationAndHeightInfo reads this record too but numbers
            // it -1.
            LocationResultInfo info = CasioLib.getInstance().getDBHelper().getLocationResultInfoOnWriteWatch(identifier, 3);
            result.success(info == null ? null: createLocationResultInfoMap(info, 1));

        } else if (method.equals("GetAutoCorrectAltimeter")) { // 自動補正 取得
            HashMap map = (HashMap)arguments;
            String identifier = (String)map.get("Identifier");

            // The flag is stored per identifier, with the service as the preference context.
            boolean useAutoCorrectAltitude = CasioLibPrefs.getLocationAndHeightUseAutoCorrectAltitude(mService, identifier);
            result.success(useAutoCorrectAltitude);

        } else if (method.equals("SetAutoCorrectAltimeter")) { // 自動補正 設定

            HashMap map = (HashMap)arguments;
            String identifier = (String)map.get("Identifier");
            Boolean auto = (Boolean)map.get("Auto");

            CasioLibPrefs.setLocationAndHeightUseAutoCorrectAltitude(mService, identifier, auto);
            result.success(null);

        } else if (method.equals("StartCorrectAltimeter")) { // 手動補正開始
            HashMap map = (HashMap)arguments;
            String identifier = (String)map.get("Identifier");
            Integer altitude = (Integer)map.get("Altitude");

            // If the watch is not connected or has no location server, an
            // OnCorrectAltimeterCompleted event goes out at once with an empty Identifier and
            // Success false, and the call still replies null.
            ConnectingWatch connectingWatch = BleManager.getInstance().getConnectingWatch(identifier);
            if (connectingWatch == null) {
                altimeterCompleted(null, false);
                result.success(null);
                return;
            }
            com.dradania.casiolib.location.LocationAndHeightServer locationAndHeightServer = connectingWatch.mConnectWatchClient.getLocationAndHeightServer();
            if (locationAndHeightServer == null) {
                altimeterCompleted(null, false);
                result.success(null);
                return;
            }
            // The outcome is reported later with the identifier from this call, through the static
            // notify helper.
            com.dradania.casiolib.location.LocationAndHeightServer.IOnCorrectAltimeterListener listener = new com.dradania.casiolib.location.LocationAndHeightServer.IOnCorrectAltimeterListener() {
                @Override
                public void onFinishCorrectAltimeter(boolean success) {
                    Log.d(Log.Tag.OTHER, "StartCorrectAltimeter success=" + success);
                    notifyAltimeterCompleted(LocationAndHeightManager.this, identifier, success);
                }
            };

            // Without Altitude the one-argument request is used; with it, the given value is
            // passed along to the server.
            if (altitude == null) {
                locationAndHeightServer.requestCorrectAltimeter(listener);
            } else {
                locationAndHeightServer.requestCorrectAltimeter(listener, altitude);
            }

            result.success(null);

        } else if (method.equals("GetLocationAndHeightInfo")) { // 位置情報（自動補正）取得
            HashMap map = (HashMap)arguments;
            String identifier = (String)map.get("Identifier");

            HashMap ret = getLocationAndHeightInfo(identifier);
            result.success(ret);

        } else if (method.equals("ExportLocationAndHeightHistory")) { // 履歴エクスポート
            HashMap map = (HashMap)arguments;
            String identifier = (String)map.get("Identifier");

            com.dradania.casiolib.location.LocationAndHeightManager locationAndHeightManager = BleManager.getInstance().mService.getLocationAndHeightManager();
            // Export is only started here; the reply is null whatever the export does.
            locationAndHeightManager.exportHistory(identifier);
            result.success(null);
        } else if (method.equals("GetEventCache")) { // イベントキャッシュ取得
            List<?> list = getEventCache((HashMap)arguments);
            result.success(list);
        } else if (method.equals("SetRunLocationDemoSwitch")) { // 位置情報デモスイッチ
            // This call's argument is the Boolean itself, not a map.
            Boolean bDemo = (Boolean)arguments;
            setRunLocationDemo(bDemo);
            result.success(null);
        } else if (method.equals("GetRunLocationDemoSwitch")) { // 位置情報デモスイッチ
            boolean bDemo = getRunLocationDemo();
            result.success(bDemo);
        } else if (method.equals("WriteRunningDistance")) { // ランニング距離
            // The reply is the demo switch value, not the write's outcome; failures surface only
            // as a WriteRunningDistanceResponse event.
            writeRunningDistance((HashMap)arguments);
            boolean bDemo = getRunLocationDemo();
            result.success(bDemo);
        } else {
            result.notImplemented();
        }
    }

    /**
     * Demo run-location flag, kept in library preferences and accessed through the application
     * context.
     */
    public boolean getRunLocationDemo(){
        return CasioLibPrefs.isUseDemoRunLocation(mService.getApplicationContext());
    }
    public void setRunLocationDemo(boolean use){
        CasioLibPrefs.setUseDemoRunLocation(mService.getApplicationContext(), use);
    }

    /**
     * 位置情報（設定操作）取得完了
     *
     * @param identifier デバイスの ID
     * @param success 成功したら true
     * @param info 取得した高度・位置情報
     */
    @Override
    public void onPreservationLocationFinish(String identifier, boolean success, LocationResultInfo info) {
        // Sends the completion event first, then stores a JSON copy in the stamp cache under kind
        // 7 and a key naming the event, so GetEventCache can hand it over later. The cache
        // timestamp is taken after the event is sent.
        HashMap map = new HashMap();

        // The result is numbered 0 here, unlike the history (from 1) and the auto-correct read
        // (-1).
        HashMap<String, Object> resultInfoMap = createLocationResultInfoMap(info, 0);

        map.put("Identifier", identifier);
        map.put("Info", resultInfoMap);
        map.put("Success", success);

        invokeEvent("OnPreservationLocationCompleted", map);

        long timeStamp = System.currentTimeMillis();
        CasioWatchLibUtil.mapToJsonString(map);

            //create Map into json
            JSONObject jsonCasioResult =new JSONObject();
            JSONObject jsonResultInfoMap =new JSONObject();
            JSONObject jsonTimeStampList =new JSONObject();
            try {
                for (String key : resultInfoMap.keySet()) {
                    Object val = resultInfoMap.get(key);
                    // NaN values are stored as the string "NaN" because JSONObject rejects
                    // non-finite numbers with JSONException; an altitude of NaN marks a failed
                    // fetch.
                    if ((val instanceof Double && ((Double) val).isNaN()) || (val instanceof Float && ((Float) val).isNaN())) {
                        jsonResultInfoMap.put(key, "NaN");
                        continue;
                    }
                    jsonResultInfoMap.put(key, val);
                }
                // The loop copied TimeStampList as a raw map; here it is replaced by a JSON string
                // of its Length and StampN entries. When the list was null the key holds null and
                // this step is skipped.
                HashMap<String,Long> mapTimeStampList = (HashMap)resultInfoMap.get("TimeStampList");
                if (mapTimeStampList != null) {
                    for (String key : mapTimeStampList.keySet()) {
                        jsonTimeStampList.put(key, mapTimeStampList.get(key));
                    }
                    jsonResultInfoMap.put("TimeStampList", jsonTimeStampList.toString());
                }

                jsonCasioResult.put("Identifier", identifier);
                // Info is nested as a string rather than an object, so the cached record holds
                // JSON inside JSON, and TimeStampList is nested a further level inside Info.
                jsonCasioResult.put("Info", jsonResultInfoMap.toString());
                jsonCasioResult.put("Success", success);
            } catch (JSONException e) {
                // If JSON building fails, whatever was filled in so far is still written to the
                // cache.
                e.printStackTrace();
            }

            String strJsonCasioResult = jsonCasioResult.toString();
            mDBHelper.insertStampCache(timeStamp, 7, "LocationAndHeightManager.OnPreservationLocationCompleted", strJsonCasioResult, null);
    }

    /**
     * ランモードの状態が更新された
     * @param device 状態を更新しているデバイス
     * @param state 状態
     */
    @Override
    public void onRunModeLocationServerStateUpdated(BluetoothDevice device, RunModeLocationServer.State state) {
        com.dradania.casiolib.application.WatchInfo watchInfo = BleManager.getInstance().getWatchInfo(device.getAddress());
        RunModeLocationServer.State oldState = CWLPrefs.getRunModeState(mService, device.getAddress());

        // STARTED_RESUMED that follows CANNOT_STARTED or STOPPED is saved and reported as STARTED.
        // For example, stored STOPPED plus incoming STARTED_RESUMED saves STARTED and emits
        // "Started"; after SUSPENDED it stays "Resumed".
        if (state == RunModeLocationServer.State.STARTED_RESUMED) {
            if (oldState == RunModeLocationServer.State.CANNOT_STARTED || oldState == RunModeLocationServer.State.STOPPED) {
                state = RunModeLocationServer.State.STARTED; // 開始した
            }
        }
        // The state is saved per device address so the next update can be compared against it.
        CWLPrefs.setRunModeState(mService, device.getAddress(), state);
        notifyRunModeStateUpdated(watchInfo, state);
    }


    /**
     * 腕時計とデータ通信処理を開始
     * @param device デバイス
     * @param watchDataType 送信するデータ種類
     */
    @Override
    public void onWatchDataTransmitStarted(BluetoothDevice device, com.dradania.casiolib.application.WatchDataManager.WatchDataType watchDataType) {
        com.dradania.casiolib.application.WatchInfo watchInfo = BleManager.getInstance().getWatchInfo(device.getAddress());
        // Only applies to this one device type and data type. Any stored run-mode state other than
        // CANNOT_STARTED or STOPPED is forced to STOPPED, saved and reported; otherwise nothing
        // changes and no event is sent.
        if (watchInfo.getDeviceType() == CasioLibUtil.DeviceType.GBA_900 && watchDataType == com.dradania.casiolib.application.WatchDataManager.WatchDataType.SPLIT_QW5641) {
            RunModeLocationServer.State oldState = CWLPrefs.getRunModeState(mService, device.getAddress());
            if (oldState != RunModeLocationServer.State.CANNOT_STARTED && oldState != RunModeLocationServer.State.STOPPED) {
                oldState = RunModeLocationServer.State.STOPPED; // 停止にする
                CWLPrefs.setRunModeState(mService, device.getAddress(), oldState);
                notifyRunModeStateUpdated(watchInfo, oldState);
            }
        }
    }

    /**
     * ランモードの状態が更新された通知
     * @param watchInfo 接続している腕時計情報
     * @param state 状態
     */
    private void notifyRunModeStateUpdated(com.dradania.casiolib.application.WatchInfo watchInfo, RunModeLocationServer.State state) {
        HashMap map = new HashMap();
        HashMap watchMap = BleManager.getInstance().watchMap(watchInfo);
        map.put("Watch", watchMap);

        map.put("RunModeState", convertRunModeState(state));
        invokeEvent("RunModeStateUpdated", map);
    }

    /**
     * ランモードの状態からメソッドの文字列を取得
     * @param state ランモード状態
     * @return メソッドの文字列
     */
    private String convertRunModeState(RunModeLocationServer.State state) {
        // STOPPED and any state not listed both map to "Stopped".
        switch (state) {
            case STARTED:
                return "Started";
            case CANNOT_STARTED:
                return "CannotStarted";
            case STARTED_RESUMED:
                return "Resumed";
            case SUSPENDED:
                return "Suspended";
            case STOPPED:
            default:
                return "Stopped";
        }
    }

    /**
     * LocationResultInfo を Map に変換
     *
     * @param info 位置情報
     * @param no 履歴番号
     * @return 生成した Map
     */
    private HashMap<String, Object> createLocationResultInfoMap(LocationResultInfo info, int no) {
        // Uses the same keys that setLocationResultInfo reads, except No, Event, DateTime and
        // TimeStampList, which only appear in output.
        HashMap<String, Object> map = new HashMap<>();

        map.put("No", no);
        map.put("Event", info.mEvent);
        // DateTime is formatted as a local-time string by the plugin utility.
        map.put("DateTime", CasioWatchLibUtil.getStringForInvokeInLocal(info.mCalendar));
        map.put("Latitude", info.mLatitude);
        map.put("Longitude", info.mLongitude);
        map.put("Altitude", info.mAltitude);
        map.put("GeoidHeight", info.mGeoidHeight);
        map.put("HorizontalAccuracy", info.mAccuracy);
        map.put("VerticalAccuracy", info.mVerticalAccuracy);
        map.put("Provider", info.mProvider);
        map.put("Sequence", info.mSequencePath);
        map.put("FailReason", info.mErrorMessage);
        map.put("WatchResult", info.mWatchResult);
        map.put("TimeStampList", putTimeStampList(info.mRequestTimeList));

        return map;
    }

    /**
     * イベントを通知する
     */
    public static void dispatchInvokeEvent(LocationAndHeightManager l, String method, HashMap data) {
        // Forwards to the instance's private invokeEvent so the listeners created in receiveMethod
        // can raise events.
        l.invokeEvent(method, data);
    }

    /**
     * 高度補正処理完了の通知
     * @param identifier デバイスの ID
     * @param success 成功したら true
     */
    public static void notifyAltimeterCompleted(LocationAndHeightManager l, String identifier, boolean success) {
        l.altimeterCompleted(identifier, success);
    }

    /**
     * 高度補正処理完了の通知
     * @param identifier デバイスの ID
     * @param success 成功したら true
     */
    private void altimeterCompleted(String identifier, boolean success) {
        HashMap map = new HashMap();
        // A null identifier becomes "", so the event always carries an Identifier string; the
        // early-failure paths of StartCorrectAltimeter rely on this.
        if (identifier == null) {
            identifier = "";
        }
        map.put("Identifier", identifier);
        map.put("Success", success);

        invokeEvent("OnCorrectAltimeterCompleted", map);
    }

    private HashMap getLocationAndHeightInfo(String identifier) {
        LocationResultInfo info = CasioLib.getInstance().getDBHelper().getLocationResultInfoOnWriteWatch(identifier, 3);
        return info == null ? null: createLocationResultInfoMap(info, -1);
    }

    private void invokeEvent(String eventName, HashMap eventData) {
        // The event name is the runtime class's simple name plus the event, for example
        // "LocationAndHeightManager.OnCorrectAltimeterCompleted".
        CasioWatchLibPlugin.invokeEvent(this.getClass().getSimpleName() + "." + eventName, eventData);
    }

    /**
     * Flattens the list into Length plus Stamp0 to Stamp(n-1). For example, [100, 250] becomes
     * {Length: 2, Stamp0: 100, Stamp1: 250}. A null list gives null, and an empty list gives
     * {Length: 0}.
     */
    private HashMap putTimeStampList(List<Long> list) {
        if (list == null) {
            return null;
        }

        HashMap ret = new HashMap();
        int length = list.size();
        ret.put("Length", length);
        for (int i = 0; i < length; i++) {
            ret.put("Stamp" + i, list.get(i));
        }

        return ret;
    }

    private void writeRunningDistance(HashMap map) {
        String identifier = (String)map.get("Identifier");
        HashMap<String,Object> runLocationLatLng = (HashMap)map.get("RunLocationLatLng");
        // Each of the four coordinates must arrive as a Double for the cast and unboxing to
        // succeed.
        double latThis = (double)runLocationLatLng.get("LatitudeThisTime");
        double lonThis = (double)runLocationLatLng.get("LongitudeThisTime");
        double latLast = (double)runLocationLatLng.get("LatitudeLastTime");
        double lonLast = (double)runLocationLatLng.get("LongitudeLastTime");

        ConnectingWatch connectingWatch = BleManager.getInstance().getConnectingWatch(identifier);
        if (connectingWatch == null) {
            // When the watch is not connected, the failure event uses watch info looked up by the
            // identifier itself.
            notifyWriteRunningDistanceResponse(BleManager.getInstance().getWatchInfo(identifier), false);
            return;
        }
        RunModeLocationServer runModeLocationServer = connectingWatch.mConnectWatchClient.getRunModeLocationServer();
        if (runModeLocationServer == null) {
            notifyWriteRunningDistanceResponse(connectingWatch.mWatchInfo, false);
            return;
        }
        // Sends this time's and last time's positions to the watch. No success event is raised
        // from this method.
        runModeLocationServer.requestWriteWfsLocationServiceForRunModeRunningDistanceFromApp(
            latThis, lonThis,
            latLast, lonLast
        );
    }

    private void notifyWriteRunningDistanceResponse(WatchInfo watchInfo, boolean result) {
        HashMap map = new HashMap();
        HashMap watchMap = BleManager.getInstance().watchMap(watchInfo);
        map.put("Watch", watchMap);
        map.put("Success", result);
        invokeEvent("WriteRunningDistanceResponse", map);
    }
    private List<Map<?, ?>> getEventCache(HashMap map)
    {
        // FromEventTime:Integerで受け取る型と、Longで渡される型の2種類がある
        long fromEventTime = 0;
        long toEventTime = 0;
        // Each bound accepts Long or Integer; any other type or a missing key leaves it at 0.
        if (map.get("FromEventTime") instanceof Long){
            fromEventTime = (Long)map.get("FromEventTime");
        } else if (map.get("FromEventTime") instanceof Integer){
            fromEventTime = (Integer)map.get("FromEventTime");
        }
        if (map.get("ToEventTime") instanceof Long) {
            toEventTime = (Long) map.get("ToEventTime");
        } else if (map.get("ToEventTime") instanceof Integer) {
            toEventTime = (Integer) map.get("ToEventTime");
        }

        // EventKind is required; a missing key makes the unboxing throw.
        int eventKind = (Integer)map.get("EventKind");
        Log.d(Log.Tag.OTHER, "getEventCache eventKind=" + eventKind + " fromEventTime=" + fromEventTime + " toEventTime=" + toEventTime);

        List<StampCacheRecord> records = new ArrayList<>();
        // If the query throws, an empty list is returned and the range is not deleted.
        try {
            records = mDBHelper.getStampCacheList(fromEventTime, toEventTime, eventKind);
            Log.d(Log.Tag.OTHER, "records.size=" + records.size() + " records=" + records);
        } catch (Exception e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
        List<Map<?, ?>> ret = new ArrayList<>();
        for (StampCacheRecord sc : records){
            // Each cached record's stored JSON string is parsed back into a map. For kind 7
            // records that gives Identifier, Success and Info, where Info is still a JSON string.
            ret.add(CasioWatchLibUtil.jsonStringToMap(sc.mOriginalData));
        }

        // Records are consumed. The same range and kind are deleted after reading, so repeating
        // the call with the same bounds returns only records cached since.
        int deleted = mDBHelper.deleteStampCache(fromEventTime, toEventTime, eventKind);
        Log.d(Log.Tag.OTHER, "deleteStampCache ret=" + deleted);

        return ret;
    }
    /**
     * LocationResultInfo を生成
     * @param map 生成に必要なデータを格納したマップ
     * @return 生成した LocationResultInfo
     */
    private LocationResultInfo setLocationResultInfo(HashMap<String, Object> map) {
        final LocationResultInfo info = new LocationResultInfo();
        info.mDeviceAddress = (String)map.get("Identifier");
        // Event is fixed at 1, and the timestamp is the corrected current time as a UTC calendar.
        info.mEvent = 1;
        info.mCalendar = TimeCorrectInfo.getCommonCalendarUTC( TimeCorrectInfo.getInstance().currentTimeMillis() );
        // Absent or null keys leave the field at LocationResultInfo's default; present values must
        // have the cast type.
        if (map.get("Latitude") != null) {
            info.mLatitude = (Double) map.get("Latitude");
        }
        if (map.get("Longitude") != null) {
            info.mLongitude = (Double) map.get("Longitude");
        }
        if (map.get("Altitude") != null) {
            info.mAltitude = (Double) map.get("Altitude");
        }
        if (map.get("GeoidHeight") != null) {
            info.mGeoidHeight = (Double) map.get("GeoidHeight");
        }
        if (map.get("HorizontalAccuracy") != null) {
            // Accuracies arrive as Double and are narrowed to float, so very precise values lose
            // digits.
            info.mAccuracy = (float) ((Double) map.get("HorizontalAccuracy")).doubleValue();
        }
        if (map.get("VerticalAccuracy") != null) {
            info.mVerticalAccuracy = (float) ((Double) map.get("VerticalAccuracy")).doubleValue();
        }
        if (map.get("Provider") != null) {
            info.mProvider = (String) map.get("Provider");
        }
        if (map.get("Sequence") != null) {
            info.mSequencePath = (String) map.get("Sequence");
        }
        if (map.get("FailReason") != null) {
            info.mErrorMessage = (String) map.get("FailReason");
        }
        if (map.get("WatchResult") != null) {
            // WatchResult must arrive as an Integer.
            info.mWatchResult = (Integer) map.get("WatchResult");
        }

        return info;
    }
}
