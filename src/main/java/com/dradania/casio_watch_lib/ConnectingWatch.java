/*
 * Bridges one Bluetooth watch connection to a Flutter method channel: receiveMethod maps named
 * calls to local lookups or to GATT reads and writes, and their outcomes come back later as events
 * sent through invokeEvent. onConnectionStateUpdate attaches the feature-service and
 * time-adjustment listeners on Connected and detaches them on Disconnected, and the request paths
 * check that cached state before touching the watch. Each feature-service request first marks its
 * GattTarget as pending in RemoteWatchFeatureServiceListener, whose callbacks mostly forward a
 * reply only while that mark exists and then clear it. City queries prefer the live client's
 * values and fall back to the stored WatchInfo.
 */
package com.dradania.casio_watch_lib;

import android.bluetooth.BluetoothDevice;

import com.dradania.casiolib.airdata.dstinfo.CityInfo;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.DSTCityInfo;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.ble.client.CityReaderWriter;
import com.dradania.casiolib.ble.client.ConnectWatchClient;
import com.dradania.casiolib.ble.client.DstWatchStateValuesCreator;
import com.dradania.casiolib.ble.client.ExtendConnectingServer;
import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.ble.client.RemoteCasioWatchFeaturesService;
import com.dradania.casiolib.ble.client.RemoteImmediateAlertService;
import com.dradania.casiolib.ble.client.RemoteValueCache;
import com.dradania.casiolib.ble.common.BleConstants;
import com.dradania.casiolib.ble.common.IOnRemoteRssiChangedListener;
import com.dradania.casiolib.timeadjustment.TimeAdjustmentServerForAlwaysConnect;
import com.dradania.casiolib.util.Log;

import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * One instance wraps one ConnectWatchClient and the WatchInfo looked up for its device, and
 * registers itself with that client as its RSSI listener in the constructor.
 */
public class ConnectingWatch implements IOnRemoteRssiChangedListener {
    private static ConnectingWatch instance;
    /**
     * Shared service taken from the Library singleton; used for WatchInfo lookups, for saving the
     * nickname and by the CityReaderWriter calls.
     */
    GattClientService mService;
    ConnectWatchClient mConnectWatchClient;
    /**
     * Cached state that gates the request methods; it is seeded from the client in the constructor
     * and afterwards changed only by onConnectionStateUpdate, so it can lag the client's own state
     * between updates.
     */
    BleManager.ConnectionState mConnectionState;
    BleManager.KindOfConnection mKindOfConnection;
    /**
     * Stored per-device record behind the nickname, battery logs, city fallbacks and the event
     * Identifier; replaced by update().
     */
    WatchInfo mWatchInfo;
    /**
     * Created once per instance and reused across reconnects, so its pending-request maps survive
     * a disconnect; an entry left by an unanswered request stays until a matching callback
     * arrives.
     */
    RemoteWatchFeatureServiceListener mWatchFeatureServiceListener;
    /**
     * Non-null only between a Connected update and the next Disconnected update; the request
     * helpers test it and answer Failed while it is null.
     */
    RemoteCasioWatchFeaturesService mWatchFeatureService;
    TimeAdjustmentServerForAlwaysConnectListener mTimeAdjustmentServerForAlwaysConnectListener;
    /**
     * May stay null even while connected when the client offers no such server, which is why both
     * the attach and the detach steps check it.
     */
    TimeAdjustmentServerForAlwaysConnect mTimeAdjustmentServerForAlwaysConnect;

    /**
     * Resolves the client for the device through the library's shared service and delegates, so
     * Library must already hold that service.
     */
    public ConnectingWatch(BluetoothDevice device) {
        this(Library.getInstance().mService.getConnectWatchClient(device));
    }

    /**
     * mService must be assigned before getWatchInfo is called on it, and mWatchInfo must be set
     * before any event can be sent, since invokeEvent reads the device from it.
     */
    public ConnectingWatch(ConnectWatchClient client) {
        mConnectionState = BleManager.ConnectionState.Disconnected;
        mKindOfConnection = BleManager.KindOfConnection.Unknown;
        mWatchFeatureService = null;
        mTimeAdjustmentServerForAlwaysConnect = null;
        mService = Library.getInstance().mService;
        mConnectWatchClient = client;
        mWatchInfo = mService.getWatchInfo(client.getDevice());
        BleManager.getInstance();
        // Only the state is copied here; the feature service is not fetched, so a watch wrapped
        // while already connected answers feature requests with Failed until
        // onConnectionStateUpdate reports Connected.
        mConnectionState = BleManager.convertConnectionState(client.getConnectionState());
        mConnectWatchClient.addOnRemoteRssiChangedListener(this);
        mWatchFeatureServiceListener = new RemoteWatchFeatureServiceListener(this);
        mTimeAdjustmentServerForAlwaysConnectListener = new TimeAdjustmentServerForAlwaysConnectListener();
    }

    @Override
    public void onChangedRemoteRssi(int[] rssis) {
        // Only the first reading is forwarded and a null or empty array sends nothing. For example
        // {-58, -61} produces one ChangedRssiLevel event carrying Rssi -58.
        if ((rssis != null) && (rssis.length != 0)) {
            int rssi = rssis[0];
            HashMap hashMap = new HashMap();
            hashMap.put("Rssi", rssi);
            invokeEvent("ChangedRssiLevel", hashMap);
        }
    }

    /**
     * Re-reads the stored WatchInfo for the given device and leaves the client and connection
     * fields as they are; later nickname, battery and city answers use the new record.
     */
    public void update(BluetoothDevice device) {
        mWatchInfo = mService.getWatchInfo(device);
    }

    /**
     * Both values are stored first, so the ConnectionState and KindOfConnection queries report
     * them even for states other than Connected and Disconnected, which change nothing else.
     */
    public void onConnectionStateUpdate(BleManager.ConnectionState state, BleManager.KindOfConnection kindOfConnection) {
        mConnectionState = state;
        mKindOfConnection = kindOfConnection;
        if (state == BleManager.ConnectionState.Connected) {
            // The returned service is used without a null check, so the client must supply one
            // once connected; the listener added here receives every read, write and change
            // callback for this watch.
            mWatchFeatureService =  mConnectWatchClient.getCasioWatchFeaturesService();
            mWatchFeatureService.addListener(mWatchFeatureServiceListener);
            mTimeAdjustmentServerForAlwaysConnect = mConnectWatchClient.getTimeAdjustmentServerForAlwaysConnect();
            if (mTimeAdjustmentServerForAlwaysConnect != null) {
                mTimeAdjustmentServerForAlwaysConnect.addOnUpdateTimeListener(mTimeAdjustmentServerForAlwaysConnectListener);
                return;
            }
            return;
        }
        // Detaching clears both references, which makes the feature request helpers fail fast
        // until the next Connected update.
        if (state == BleManager.ConnectionState.Disconnected) {
            if (mWatchFeatureService != null) {
                mWatchFeatureService.removeListener(mWatchFeatureServiceListener);
                mWatchFeatureService = null;
            }
            if (mTimeAdjustmentServerForAlwaysConnect != null) {
                mTimeAdjustmentServerForAlwaysConnect.removeOnUpdateTimeListener(mTimeAdjustmentServerForAlwaysConnectListener);
                mTimeAdjustmentServerForAlwaysConnect = null;
            }
        }
    }

    /**
     * Each branch answers result exactly once. Query branches return data directly, while command
     * branches answer success(null) as soon as the request is started; the real outcome reaches
     * Flutter later as a WriteResponse, WriteCCCResponse or UpdatedResponse event. A name matching
     * no branch is answered with notImplemented.
     */
    public void receiveMethod(String invokeMethod, Object arguments, MethodChannel.Result result) {
        if (invokeMethod.equals("NickName")) {
            result.success(mWatchInfo.getName());
            return;
        }
        // arguments must be the new name as a String; the record is saved through the service so
        // the name outlives this instance.
        if (invokeMethod.equals("SetNickName")) {
            mWatchInfo.setName((String) arguments);
            mService.saveWatchInfo(mWatchInfo);
            result.success(null);
            return;
        }
        // Enum names are sent as plain strings, such as Connected or Disconnected.
        if (invokeMethod.equals("ConnectionState")) {
            result.success(mConnectionState.toString());
            return;
        }
        if (invokeMethod.equals("KindOfConnection")) {
            result.success(mKindOfConnection.toString());
            return;
        }
        // htCity may build its map from the device type's default city when neither the client nor
        // the record knows one.
        if (invokeMethod.equals("HTCity")) {
            result.success(htCity());
            return;
        }
        // wtCity returns null when no world-time city is known, so Flutter then receives a null
        // result.
        if (invokeMethod.equals("WTCity")) {
            result.success(wtCity());
            return;
        }
        // The map is keyed WTCity1 to WTCity5 and omits any slot with no known city.
        if (invokeMethod.equals("WT5CityInfo")) {
            result.success(wt5CityInfo());
            return;
        }
        // Reads only the stored record and never the live cache; BatteryLevelOfCache is the
        // variant that prefers the cached watch-condition value.
        if (invokeMethod.equals("BatteryLogLatest")) {
            result.success((int)(this.mWatchInfo.getBatteryLogLatest()));
            return;
        }
        if (invokeMethod.equals("BatteryLevelOfCache")) {
            result.success(batteryLevelOfCache());
            return;
        }
        // Each stored history byte becomes one signed int entry in the returned list.
        if (invokeMethod.equals("BatteryLogHistories")) {
            result.success(batteryLogHistories(mWatchInfo));
            return;
        }
        // The stored history object is returned as the record provides it, without conversion.
        if (invokeMethod.equals("TimeAdjustmentHistories")) {
            result.success(mWatchInfo.getAutoConnectHistory());
            return;
        }
        // arguments must be a Boolean; the call has no effect unless connected.
        if (invokeMethod.equals("SetEnableCheckConnectionProcess")) {
            setEnableCheckConnectionProcess((Boolean)arguments);
            result.success(null);
            return;
        }
        // arguments must be a map holding Target, an exact GattTarget name, and an Integer Unit;
        // Unit is consulted only by the unit-based targets.
        if (invokeMethod.equals("ReadCharacteristic")) {
            readCharacteristic((HashMap)arguments);
            result.success(null);
            return;
        }
        // arguments must carry Target, ActivityType, SubClass and SubClassUnit; only an
        // ActivityItem target is accepted.
        if (invokeMethod.equals("ReadCharacteristicForActivityItem")) {
            readCharacteristicForActivityItem((HashMap)arguments);
            result.success(null);
            return;
        }
        // arguments must carry Target and a byte[] Value.
        if (invokeMethod.equals("WriteCharacteristic")) {
            writeCharacteristic((HashMap)arguments);
            result.success(null);
            return;
        }
        // arguments must carry Target and a Boolean Enabled.
        if (invokeMethod.equals("WriteEnabledCCCDescriptor")) {
            writeEnabledCCCDescriptor((HashMap)arguments);
            result.success(null);
            return;
        }
        // Sends the alert-level write and reports it at once through a WriteResponse event for
        // LinkCheck.
        if (invokeMethod.equals("WriteLinkCheck")) {
            writeLinkCheck();
            result.success(null);
            return;
        }
        // arguments must be a CityData.DstSetting name given as a String.
        if (invokeMethod.equals("WriteHTCityDstSetting")) {
            writeHTCityDstSetting((String)arguments);
            result.success(null);
            return;
        }
        // arguments must carry an Integer CityNo and a DstSetting name.
        if (invokeMethod.equals("WriteWTCity")) {
            WriteWTCity((HashMap)arguments);
            result.success(null);
            return;
        }
        // arguments must map the slot keys WTCity1 to WTCity5 to per-city maps.
        if (invokeMethod.equals("WriteWT5City")) {
            WriteWT5City((HashMap)arguments);
            result.success(null);
            return;
        }
        // Uses the swap overload that takes no city number.
        if (invokeMethod.equals("WriteSwapHTWTCity")) {
            WriteSwapHTWTCity();
            result.success(null);
            return;
        }
        // Same target and reply as WriteSwapHTWTCity, but passes the CityNo taken from arguments.
        if (invokeMethod.equals("WriteSwapHTWTCityWithWTWatchNo")) {
            WriteSwapHTWTCity((HashMap)arguments);
            result.success(null);
            return;
        }
        // The outcome arrives as an UpdatedResponse event for WTCity with a null Value.
        if (invokeMethod.equals("ReadWTCity")) {
            readWTCity();
            result.success(null);
            return;
        }
        // Does nothing when disconnected or when the client has no extend-connecting server.
        if (invokeMethod.equals("KeepConnection")) {
            keepConnection();
            result.success(null);
            return;
        }
        // Always answers an empty list; no history is collected here.
        if (invokeMethod.equals("CityTimeHistories")) {
            result.success(new ArrayList());
            return;
        }
        result.notImplemented();
    }

    /**
     * Maps a raw status from the feature-service callbacks: 0 gives Success, 130 gives MovingHand
     * and every other code gives Failed, so a status of 133 reaches Flutter as Failed.
     */
    public GattResult convertGattResult(int statusInt) {
        if (statusInt == 0) {
            return GattResult.Success;
        }
        if (statusInt == 130) {
            return GattResult.MovingHand;
        }
        return GattResult.Failed;
    }

    /**
     * The three static senders only forward to the watch's private notify methods, giving the
     * inner listener classes and anonymous callbacks one entry point per event kind.
     */
    public static void sendWriteResponse(ConnectingWatch watch, GattResult result, GattTarget target) {
        watch.notifyOnWriteResponse(result, target);
    }

    public static void sendWriteCCCResponse(ConnectingWatch watch, GattResult result, GattTarget target) {
        watch.notifyOnWriteCCCResponse(result, target);
    }

    public static void sendUpdatedResponse(ConnectingWatch watch, GattResult result, GattTarget target, byte[] value) {
        watch.notifyOnUpdatedResponse(result, target, value);
    }

    /**
     * An extension is requested only when the cached state is Connected and the client returns a
     * server; nothing is reported back in either case.
     */
    private void keepConnection() {
        if (mConnectionState == BleManager.ConnectionState.Connected) {
            ExtendConnectingServer extendConnectingServer = mConnectWatchClient.getExtendConnectingServer();
            if (extendConnectingServer != null) {
                extendConnectingServer.requestExtention();
            }
        }
    }

    /**
     * Starts from the stored latest battery log and replaces it with the first byte of the cached
     * watch-condition characteristic when the cache holds a value. The byte is sign-extended, so a
     * stored 70 with a cached value starting with 62 yields 62, and a first byte of 0xC8 would
     * yield -56.
     */
    private Integer batteryLevelOfCache() {
        Integer result = (int)mWatchInfo.getBatteryLogLatest();
        RemoteValueCache cache = this.mConnectWatchClient.getRemoteValueCache();
        byte[] bytes = cache.get(BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE, BleConstants.GattUuid.CASIO_WATCH_CONDITION);
        if (bytes != null) {
            result = (int)bytes[0];
        }
        return result;
    }

    /**
     * Widens each history byte to an Integer in order, keeping its sign: bytes {12, 40} become the
     * list [12, 40].
     */
    private ArrayList<Integer> batteryLogHistories(WatchInfo watchInfo) {
        ArrayList<Integer> result = new ArrayList();
        byte[] bytes = watchInfo.getBatteryLogHistory();
        for (int index = 0; index < bytes.length; index++) {
            result.add((int)bytes[index]);
        }
        return result;
    }

    /**
     * Result codes sent to Flutter by name in the Result field; MovingHand comes only from status
     * 130 in convertGattResult.
     */
    public enum GattResult {
        Success,
        Failed,
        MovingHand
    }

    /**
     * Names travel both ways as strings: incoming Target and SubClass values are parsed with
     * valueOf, which throws IllegalArgumentException for any name not listed, and outgoing events
     * use toString. Renaming a constant therefore changes the channel protocol.
     */
    public enum GattTarget {
        LinkCheck,
        HTCityDstSetting,
        WTCity,
        SwapHTWTCity,
        BLESetting,
        BasicSetting,
        AlarmSetting,
        TimerSetting,
        HandSetSetting,
        SettingForSTW,
        CityNameForHarbor,
        AirDataVersionInformation,
        STWTargetTimeSetting,
        ProgramTMRSetting,
        STWConnectionParameterSetting,
        STWControl,
        ExerciseSetting,
        TideData,
        TideDataQW3482TideSetting,
        TideDataQW3482User1,
        TideDataQW3482User2,
        TideDataQW3482User3,
        SensorSetting,
        ReminderName,
        ReminderSetting,
        STWTargetLastTimeSetting,
        CorrectSensor,
        NotificationManager,
        RunModeFaceSetting,
        CustomAlertSetting,
        ModeCustomizeSetting,
        ModeCustomize2Setting,
        ModeCustomize3Setting,
        RunMeasurementSetting,
        HeartRateMonitorSetting,
        NotificationMethodSetting,
        TargetValueSetting,
        TimerName,
        UserProfileSetting,
        MarkingNaviPointSetting,
        WatchCondition,
        CountDownAlarmName,
        CountDownAlarmSetting,
        ActivityItem,
        TrainingAlert,
        FormAlert,
        PaceGuideSetting,
        ActivityWidgetList,
        ActivitySettings,
        ActivityList,
        ActivityFace,
        PhysicalSettings,
        SmartAlarm,
        WatchFace,
        WidgetList,
        FishSetting,
        OperationLog,
        QxCode;
    }

    /**
     * Registered on the always-connect time-adjustment server while connected; forwards its
     * callbacks to the BleManager singleton tagged with this watch's current WatchInfo.
     */
    public class TimeAdjustmentServerForAlwaysConnectListener implements TimeAdjustmentServerForAlwaysConnect.IOnUpdateTimeListener {
        @Override
        public void onModifiedWatchStatus(boolean modifiedTWSettingFileStatus, boolean modifiedUSAASSettingFileStatus) {
            // Either modified flag counts: a change in only one of the two setting files still
            // reports true.
            BleManager.getInstance().notifyOnWatchTimeStateUpdated(mWatchInfo, modifiedTWSettingFileStatus || modifiedUSAASSettingFileStatus);
        }

        @Override
        public void onUpdateTime(boolean updated, TimeAdjustmentServerForAlwaysConnect.UpdateTimeResult result) {
            // The updated flag and the result object are passed through unchanged.
            BleManager.getInstance().notifyOnCurrentTimeStateUpdated(mWatchInfo, updated, result);
        }

        /**
         * Has no body, so this callback produces no event.
         */
        @Override
        public void onReadWatchConditionAfterUpdateTime() {
        }
    }

    /**
     * Looks up the home-time city in three steps: the live client, then the stored WatchInfo, then
     * the device type's default from DstWatchStateValuesCreator. Only the first two carry a DST
     * setting, so the map built from the default city has no DstSetting key.
     */
    private HashMap htCity() {
        ConnectWatchClient connectWatchClient = mConnectWatchClient;
        HashMap hashMap = null;
        DSTCityInfo dstCityInfo = CityReaderWriter.getHTCity(connectWatchClient);
        if (dstCityInfo == null) {
            dstCityInfo = CityReaderWriter.getHTCity(mWatchInfo);
        }
        if (dstCityInfo == null) {
            CityInfo cityInfo = DstWatchStateValuesCreator.getHTCityInfo(mService, mWatchInfo.getDeviceType());

            return CityData.getInstance().createCityMap(cityInfo);
        } else {
            DSTCityInfo.DSTSetting dstSetting = dstCityInfo.getDSTSetting();
            hashMap = CityData.getInstance().createCityMap(dstCityInfo.getCityInfo());
            // DstSetting is stored as the CityData enum name, the same form that
            // writeHTCityDstSetting accepts.
            hashMap.put("DstSetting", CityData.convertDstSetting(dstSetting).toString());
            return hashMap;
        }
    }

    /**
     * Same client-then-record lookup as htCity but with no default-city step: when neither source
     * knows the world-time city, null is returned.
     */
    private HashMap wtCity() {
        ConnectWatchClient connectWatchClient = mConnectWatchClient;
        DSTCityInfo dstCityInfo = CityReaderWriter.getWTCity(connectWatchClient);
        if (dstCityInfo == null) {
            dstCityInfo = CityReaderWriter.getWTCity(mWatchInfo);
        }
        if (dstCityInfo == null) {
            return null;
        }
        DSTCityInfo.DSTSetting dstSetting = dstCityInfo.getDSTSetting();
        HashMap map = CityData.getInstance().createCityMap(dstCityInfo.getCityInfo());
        HashMap hashMap = map;
        hashMap.put("DstSetting", CityData.convertDstSetting(dstSetting).toString());
        return hashMap;
    }

    /**
     * Answers readWTCity through UpdatedResponse rather than WriteResponse, with a null value; the
     * boolean only picks Success or Failed and no city data travels with the event.
     */
    public class CityReaderWriterWriteCallback implements CityReaderWriter.IWriteCallback {
        public CityReaderWriterWriteCallback() {
        }

        @Override
        public void onWrite(boolean result) {
            sendUpdatedResponse(ConnectingWatch.this, result ? GattResult.Success : GattResult.Failed, GattTarget.WTCity, null);
        }
    }

    /**
     * The read goes through CityReaderWriter rather than the feature service, so no pending mark
     * is set and only the callback answers.
     */
    private void readWTCity() {
        if (mConnectionState != BleManager.ConnectionState.Connected) {
            notifyOnUpdatedResponse(GattResult.Failed, GattTarget.WTCity, null);
            return;
        }
        CityReaderWriter.readWTCity(this.mService, this.mConnectWatchClient,
                                    new CityReaderWriterWriteCallback());
    }

    /**
     * Slots 1 and 2 are always looked up; slots 3 to 5 only when the device type does not use two
     * world-time cities. Each slot tries the live client first and the stored record second, and a
     * slot found in neither is left out of the map, so the result can be empty.
     */
    private HashMap wt5CityInfo() {
        ConnectWatchClient connectWatchClient = this.mConnectWatchClient;
        DSTCityInfo dstCityInfo1 = CityReaderWriter.getWTCity(connectWatchClient, 1);
        if (dstCityInfo1 == null) {
            dstCityInfo1 = CityReaderWriter.getWTCity(mWatchInfo, 1);
        }
        DSTCityInfo dstCityInfo2 = CityReaderWriter.getWTCity(connectWatchClient, 2);
        if (dstCityInfo2 == null) {
            dstCityInfo2 = CityReaderWriter.getWTCity(mWatchInfo, 2);
        }

        DSTCityInfo dstCityInfo3 = null;
        DSTCityInfo dstCityInfo4 = null;
        DSTCityInfo dstCityInfo5 = null;
        if (!mWatchInfo.getDeviceType().isUseWT2City()) {
            dstCityInfo3 = CityReaderWriter.getWTCity(connectWatchClient, 3);
            if (dstCityInfo3 == null) {
                dstCityInfo3 = CityReaderWriter.getWTCity(mWatchInfo, 3);
            }
            dstCityInfo4 = CityReaderWriter.getWTCity(connectWatchClient, 4);
            if (dstCityInfo4 == null) {
                dstCityInfo4 = CityReaderWriter.getWTCity(mWatchInfo, 4);
            }
            dstCityInfo5 = CityReaderWriter.getWTCity(connectWatchClient, 5);
            if (dstCityInfo5 == null) {
                dstCityInfo5 = CityReaderWriter.getWTCity(mWatchInfo, 5);
            }
        }

        // Each found slot becomes a city map with its DstSetting name, stored under WTCity plus
        // the slot number.
        HashMap<String, HashMap> hashMap = new HashMap();
        if (dstCityInfo1 != null) {
            DSTCityInfo.DSTSetting dstSetting = dstCityInfo1.getDSTSetting();
            HashMap item = CityData.getInstance().createCityMap(dstCityInfo1.getCityInfo());
            item.put("DstSetting",
                     CityData.convertDstSetting(dstSetting).toString());
            Log.d(Log.Tag.OTHER, "dstCityInfo1 item=" + item);
            hashMap.put("WTCity1", item);
        }
        if (dstCityInfo2 != null) {
            DSTCityInfo.DSTSetting dstSetting = dstCityInfo2.getDSTSetting();
            HashMap item = CityData.getInstance().createCityMap(dstCityInfo2.getCityInfo());
            item.put("DstSetting",
                     CityData.convertDstSetting(dstSetting).toString());
            Log.d(Log.Tag.OTHER, "dstCityInfo2 item=" + item);
            hashMap.put("WTCity2", item);
        }
        if (dstCityInfo3 != null) {
            DSTCityInfo.DSTSetting dstSetting = dstCityInfo3.getDSTSetting();
            HashMap item = CityData.getInstance().createCityMap(dstCityInfo3.getCityInfo());
            item.put("DstSetting",
                     CityData.convertDstSetting(dstSetting).toString());
            Log.d(Log.Tag.OTHER, "dstCityInfo3 item=" + item);
            hashMap.put("WTCity3", item);
        }
        if (dstCityInfo4 != null) {
            DSTCityInfo.DSTSetting dstSetting = dstCityInfo4.getDSTSetting();
            HashMap item = CityData.getInstance().createCityMap(dstCityInfo4.getCityInfo());
            item.put("DstSetting",
                     CityData.convertDstSetting(dstSetting).toString());
            Log.d(Log.Tag.OTHER, "dstCityInfo4 item=" + item);
            hashMap.put("WTCity4", item);
        }
        if (dstCityInfo5 != null) {
            DSTCityInfo.DSTSetting dstSetting = dstCityInfo5.getDSTSetting();
            HashMap item = CityData.getInstance().createCityMap(dstCityInfo5.getCityInfo());
            item.put("DstSetting",
                     CityData.convertDstSetting(dstSetting).toString());
            Log.d(Log.Tag.OTHER, "dstCityInfo5 item=" + item);
            hashMap.put("WTCity5", item);
        }
        return hashMap;
    }

    /**
     * true requests TX-power reads through readyReadTxPower and false through
     * readyReadTxPowerForLongInterval; when not connected the flag is dropped without any reply.
     */
    private void setEnableCheckConnectionProcess(boolean enabled) {
        if (mConnectionState != BleManager.ConnectionState.Connected) {
            return;
        }
        if (enabled) {
            this.mConnectWatchClient.readyReadTxPower();
        } else {
            this.mConnectWatchClient.readyReadTxPowerForLongInterval();
        }
    }

    /**
     * Target and Unit are parsed before the connection check, so a malformed Target throws even
     * while disconnected, and a disconnected read still names its target in the Failed
     * UpdatedResponse.
     */
    private void readCharacteristic(HashMap arguments) {
        GattTarget target = GattTarget.valueOf((String)arguments.get("Target"));
        int unit = (Integer)arguments.get("Unit");
        if (mConnectionState != BleManager.ConnectionState.Connected) {
            notifyOnUpdatedResponse(GattResult.Failed, target, null);
            return;
        }
        // Each case hands off to a request helper that answers later through the listener, or at
        // once with Failed when no feature service is attached.
        switch (target) {
            case BLESetting:
                requestReadBLESetting();
                break;
            case BasicSetting:
                requestReadBasicSetting();
                break;
            case AlarmSetting:
                requestReadAlarmSetting();
                break;
            case TimerSetting:
                requestReadTimerSetting();
                break;
            case STWTargetTimeSetting:
                requestReadSTWTargetTimeSetting();
                break;
            case STWTargetLastTimeSetting:
                requestReadSTWTargetLastTimeSetting();
                break;
            case ProgramTMRSetting:
                requestReadProgramTMRSetting();
                break;
            case STWConnectionParameterSetting:
                requestReadSTWConnectionParameterSetting();
                break;
            // The four QW3482 tide targets share one helper that turns the target into a unit byte
            // from 2 to 5.
            case TideDataQW3482TideSetting:
            case TideDataQW3482User1:
            case TideDataQW3482User2:
            case TideDataQW3482User3:
                requestReadTideData(target);
                break;
            case SensorSetting:
                requestReadSensorSetting();
                break;
            case ModeCustomizeSetting:
                requestReadModeCustomSetting();
                break;
            case ModeCustomize2Setting:
                requestReadModeCustom2Setting();
                break;
            case ModeCustomize3Setting:
                requestReadModeCustom3Setting();
                break;
            // Unit-based targets pass the caller's Unit on, and the helpers narrow it to a byte.
            case ReminderSetting:
                requestReadReminderSetting(unit);
                break;
            case ReminderName:
                requestReadReminderName(unit);
                break;
            case CountDownAlarmName:
                requestReadCountDownAlarmName(unit);
                break;
            case CountDownAlarmSetting:
                requestReadCountDownAlarmSetting(unit);
                break;
            case RunModeFaceSetting:
                requestReadRunModeFaceSetting();
                break;
            case CustomAlertSetting:
                requestReadCustomAlertSetting();
                break;
            case RunMeasurementSetting:
                requestReadRunMeasurementSetting();
                break;
            case HeartRateMonitorSetting:
                requestReadHeartRateMonitorSetting();;
                break;
            case NotificationMethodSetting:
                requestReadNotificationMethodSetting();
                break;
            case TargetValueSetting:
                requestReadTargetValueSetting();
                break;
            case TimerName:
                requestReadTimerName(unit);
                break;
            case UserProfileSetting:
                requestReadUserProfileSetting();
                break;
            case MarkingNaviPointSetting:
                requestReadMarkingNaviPointSetting();
                break;
            case TideData:
                requestReadTideData();
                break;
            case SettingForSTW:
                requestReadSettingForSTW();
                break;
            case STWControl:
                requestReadSTWControl();
                break;
            case ExerciseSetting:
                requestReadExerciseSetting();
                break;
            case FishSetting:
                requestReadFishSetting();
                break;
            case CityNameForHarbor:
                requestReadCityNameForHarbor();
                break;
            case AirDataVersionInformation:
                requestReadAirDataVersionInformation();
                break;
            case ActivityFace:
                requestReadActivityFace(unit);
                break;
            case WatchFace:
                requestReadWatchFace();
                break;
            case TrainingAlert:
                requestReadTrainingAlert();
                break;
            case WatchCondition:
                requestReadWatchCondition();
                break;
            case ActivityList:
                requestReadActivityList();
                break;
            case PhysicalSettings:
                requestReadPhysicalSettings();
                break;
            case OperationLog:
                requestReadOperationLog();
                break;
            case SmartAlarm:
                requestReadSmartAlarm();
                break;
            case ActivitySettings:
                requestReadActivitySettings();
                break;
            case FormAlert:
                requestReadFormAlert(unit);
                break;
            case PaceGuideSetting:
                requestReadPaceGuideSetting(unit);
                break;
            case ActivityWidgetList:
                requestReadActivityWidgetList(unit);
                break;
            case WidgetList:
                requestReadWidgetList();
                break;
            case QxCode:
                requestReadQxCode();
                break;
            // Targets with no read path here, such as HandSetSetting, ActivityItem or LinkCheck,
            // get an immediate Failed UpdatedResponse.
            default:
                notifyOnUpdatedResponse(GattResult.Failed, target, null);
                break;
        }
    }

    /**
     * All four arguments are parsed before the connection check; SubClass must also be a
     * GattTarget name and is translated to a watch code in requestReadActivityItem.
     */
    private void readCharacteristicForActivityItem(HashMap arguments) {
        GattTarget target = GattTarget.valueOf((String)arguments.get("Target"));
        int activityUnit = (Integer)arguments.get("ActivityType");
        GattTarget subClass = GattTarget.valueOf((String)arguments.get("SubClass"));
        int subClassUnit = (Integer)arguments.get("SubClassUnit");
        if (mConnectionState != BleManager.ConnectionState.Connected) {
            notifyOnUpdatedResponse(GattResult.Failed, target, null);
            return;
        }
        switch (target) {
        case ActivityItem:
            requestReadActivityItem(activityUnit, subClass, subClassUnit);
            break;
        // Any other target is rejected with Failed, since only ActivityItem reads use the subclass
        // arguments.
        default:
            notifyOnUpdatedResponse(GattResult.Failed, target, null);
            break;
        }
    }

    /**
     * Value is passed to the helper unchanged except for CityNameForHarbor, which gets a unit
     * prefix. Failures before the write answer with a WriteResponse, not an UpdatedResponse.
     */
    private void writeCharacteristic(HashMap arguments) {
        GattTarget target = GattTarget.valueOf((String)arguments.get("Target"));
        byte[] value = (byte[])arguments.get("Value");
        if (mConnectionState != BleManager.ConnectionState.Connected) {
            notifyOnWriteResponse(GattResult.Failed, target);
            return;
        }
        switch (target) {
            // LinkCheck bypasses the feature service and ignores Value; writeLinkCheck sends its
            // own response.
            case LinkCheck:
                writeLinkCheck();
                break;
            case BLESetting:
                requestWriteBLESetting(value);
                break;
            case BasicSetting:
                requestWriteBasicSetting(value);
                break;
            case AlarmSetting:
                requestWriteAlarmSetting(value);
                break;
            case TimerSetting:
                requestWriteTimerSetting(value);
                break;
            case HandSetSetting:
                requestWriteHandSetSetting(value);
                break;
            case STWTargetTimeSetting:
                requestWriteSTWTargetTimeSetting(value);
                break;
            case STWTargetLastTimeSetting:
                requestWriteSTWTargetLastTimeSetting(value);
                break;
            case ProgramTMRSetting:
                requestWriteProgramTMRSetting(value);
                break;
            case STWConnectionParameterSetting:
                requestWriteSTWConnectionParameterSetting(value);
                break;
            // The QW3482 tide targets are written through the unit-based helper, mirroring the
            // read path.
            case TideDataQW3482TideSetting:
            case TideDataQW3482User1:
            case TideDataQW3482User2:
            case TideDataQW3482User3:
                requestWriteTideData(target, value);
                break;
            case SensorSetting:
                requestWriteSensorSetting(value);
                break;
            case ModeCustomizeSetting:
                requestWriteModeCustomSetting(value);
                break;
            case ModeCustomize2Setting:
                requestWriteModeCustom2Setting(value);
                break;
            case ModeCustomize3Setting:
                requestWriteModeCustom3Setting(value);
                break;
            case ReminderSetting:
                requestWriteReminderSetting(value);
                break;
            case ReminderName:
                requestWriteReminderName(value);
                break;
            case CountDownAlarmName:
                requestWriteCountDownAlarmName(value);
                break;
            case CountDownAlarmSetting:
                requestWriteCountDownAlarmSetting(value);
                break;
            case RunModeFaceSetting:
                requestWriteRunModeFaceSetting(value);
                break;
            case CustomAlertSetting:
                requestWriteCustomAlertSetting(value);
                break;
            case RunMeasurementSetting:
                requestWriteRunMeasurementSetting(value);
                break;
            case HeartRateMonitorSetting:
                requestWriteHeartRateMonitorSetting(value);
                break;
            case NotificationMethodSetting:
                requestWriteNotificationMethodSetting(value);
                break;
            case TargetValueSetting:
                requestWriteTargetValueSetting(value);
                break;
            case TimerName:
                requestWriteTimerName(value);
                break;
            case UserProfileSetting:
                requestWriteUserProfileSetting(value);
                break;
            case MarkingNaviPointSetting:
                requestWriteMarkingNaviPointSetting(value);
                break;
            case TideData:
                requestWriteTideData(value);
                break;
            case SettingForSTW:
                requestWriteSettingForSTW(value);
                break;
            case ExerciseSetting:
                requestWriteExerciseSetting(value);
                break;
            case FishSetting:
                requestWriteFishSetting(value);
                break;
            case CityNameForHarbor:
                requestWriteCityNameForHarbor(value);
                break;
            case ActivityFace:
                requestWriteActivityFace(value);
                break;
            case ActivityItem:
                requestWriteActivityItem(value);
                break;
            case WatchFace:
                requestWriteWatchFace(value);
                break;
            case TrainingAlert:
                requestWriteTrainingAlert(value);
                break;
            case ActivityList:
                requestWriteActivityList(value);
                break;
            case PhysicalSettings:
                requestWritePhysicalSettings(value);
                break;
            case SmartAlarm:
                requestWriteSmartAlarm(value);
                break;
            case FormAlert:
                requestWriteFormAlert(value);
                break;
            case ActivitySettings:
                requestWriteActivitySettings(value);
                break;
            case PaceGuideSetting:
                requestWritePaceGuideSetting(value);
                break;
            case ActivityWidgetList:
                requestWriteActivityWidgetList(value);
                break;
            case WidgetList:
                requestWriteWidgetList(value);
                break;
            // Targets that are read-only here, such as STWControl, WatchCondition or QxCode, get
            // an immediate Failed WriteResponse.
            default:
                notifyOnWriteResponse(GattResult.Failed, target);
        }
    }

    /**
     * Only HandSetSetting and STWControl have a descriptor path; every other target answers Failed
     * through WriteCCCResponse.
     */
    private void writeEnabledCCCDescriptor(HashMap arguments) {
        GattTarget target = GattTarget.valueOf((String)arguments.get("Target"));
        boolean enabled = (Boolean)arguments.get("Enabled");
        if (mConnectionState != BleManager.ConnectionState.Connected) {
            notifyOnWriteCCCResponse(GattResult.Failed, target);
            return;
        }
        switch (target) {
            case HandSetSetting:
                requestWriteHandSetSettingCCC(enabled);
                break;
            case STWControl:
                requestWriteSTWControllCCC(enabled);
                break;
            default:
                notifyOnWriteCCCResponse(GattResult.Failed, target);
        }
    }

    /**
     * The connection check comes before parsing, so an unknown DstSetting name throws only while
     * connected. The outcome is reported by the CityReaderWriter callback as a WriteResponse for
     * HTCityDstSetting.
     */
    private void writeHTCityDstSetting(String value) {
        if (mConnectionState != BleManager.ConnectionState.Connected) {
            notifyOnWriteResponse(GattResult.Failed, GattTarget.HTCityDstSetting);
            return;
        }
        CityReaderWriter.IWriteCallback callback = new CityReaderWriter.IWriteCallback() {
            @Override
            public void onWrite(boolean result) {
                ConnectingWatch.sendWriteResponse(ConnectingWatch.this, result ? GattResult.Success : GattResult.Failed, GattTarget.HTCityDstSetting);
            }
        };
        // Converts the channel's CityData name to the library's DSTSetting before the write.
        DSTCityInfo.DSTSetting dstSetting = CityData.convertDstSetting(CityData.DstSetting.valueOf(value));
        CityReaderWriter.writeHTDst(mService, mConnectWatchClient, callback, dstSetting);
    }

    /**
     * Reports Success as soon as writeAlertLevel is called, and Failed when disconnected or when
     * the client has no immediate-alert service; no completion callback is waited for.
     */
    private void writeLinkCheck() {
        GattResult result = GattResult.Failed;
        RemoteImmediateAlertService remoteImmediateAlertService = mConnectWatchClient.getImmediateAlertService();
        if (mConnectionState == BleManager.ConnectionState.Connected && remoteImmediateAlertService != null) {
            remoteImmediateAlertService.writeAlertLevel(BleConstants.AlertLevel.HIGH_ALERT);
            result = GattResult.Success;
        }
        notifyOnWriteResponse(result, GattTarget.LinkCheck);
    }

    /**
     * Swaps the home and world-time cities through CityReaderWriter; the anonymous callback
     * reports the outcome as a WriteResponse for SwapHTWTCity.
     */
    private void WriteSwapHTWTCity() {
        if (mConnectionState != BleManager.ConnectionState.Connected) {
            notifyOnWriteResponse(GattResult.Failed, GattTarget.SwapHTWTCity);
            return;
        }
        CityReaderWriter.IWriteCallback callback = new CityReaderWriter.IWriteCallback(){
            @Override
            public void onWrite(boolean result) {
                ConnectingWatch.sendWriteResponse(ConnectingWatch.this, result ? GattResult.Success : GattResult.Failed, GattTarget.SwapHTWTCity);
            }
        };
        CityReaderWriter.writeReplaceHTWT(mService, mConnectWatchClient, callback);
    }

    /**
     * Like the overload above but passes CityNo, so arguments must hold it as an Integer; the
     * number is read only after the connection check.
     */
    private void WriteSwapHTWTCity(HashMap arguments) {
        if (mConnectionState != BleManager.ConnectionState.Connected) {
            notifyOnWriteResponse(GattResult.Failed, GattTarget.SwapHTWTCity);
            return;
        }
        CityReaderWriter.IWriteCallback callback = new CityReaderWriter.IWriteCallback(){
            @Override
            public void onWrite(boolean result) {
                ConnectingWatch.sendWriteResponse(ConnectingWatch.this, result ? GattResult.Success : GattResult.Failed, GattTarget.SwapHTWTCity);
            }
        };
        int cityNo = (Integer)arguments.get("CityNo");
        CityReaderWriter.writeReplaceHTWT(mService, mConnectWatchClient, callback, cityNo);
    }

    /**
     * Finds the city by a linear search of the air-data city list for a matching city number, and
     * the first match wins. The DstSetting name is parsed before the connection check, so a bad
     * name throws even when disconnected, while an unknown city number gives a Failed
     * WriteResponse for WTCity.
     */
    private void WriteWTCity(HashMap arguments) {
        int cityNo = (Integer)arguments.get("CityNo");
        String dstStr = (String)arguments.get("DstSetting");
        CityInfo cityInfo = null;
        CasioLib casioLib = CasioLib.getInstance();
        List<CityInfo> cityInfoList = casioLib.getAirData().getDstInfo().getCityInfoList();
        for (CityInfo item : cityInfoList) {
            if (item.getCityNo() == cityNo) {
                cityInfo = item;
                break;
            }
        }
        DSTCityInfo.DSTSetting dstSetting = CityData.convertDstSetting(CityData.DstSetting.valueOf(dstStr));
        if (mConnectionState != BleManager.ConnectionState.Connected || cityInfo == null) {
            notifyOnWriteResponse(GattResult.Failed, GattTarget.WTCity);
            return;
        }
        CityReaderWriter.IWriteCallback callback = new CityReaderWriter.IWriteCallback(){
            @Override
            public void onWrite(boolean result) {
                ConnectingWatch.sendWriteResponse(ConnectingWatch.this, result ? GattResult.Success : GattResult.Failed, GattTarget.WTCity);
            }
        };
        CityReaderWriter.writeWTCity(mService, mConnectWatchClient, callback, cityInfo, dstSetting);
    }

    /**
     * Builds one WT5CityInfo from the argument map and writes it in a single call. An empty map
     * fails at once; keys other than WTCity1 to WTCity5 are still looked up and parsed but are
     * then left out of the write.
     */
    private void WriteWT5City(HashMap<String, HashMap> arguments) {
        if (mConnectionState != BleManager.ConnectionState.Connected) {
            notifyOnWriteResponse(GattResult.Failed, GattTarget.WTCity);
            return;
        }
        // Rejected with the same Failed WriteResponse as the disconnected case.
        if (arguments.size() == 0) {
            notifyOnWriteResponse(GattResult.Failed, GattTarget.WTCity);
            return;
        }
        CityReaderWriter.IWriteCallback callback = new CityReaderWriter.IWriteCallback(){
            @Override
            public void onWrite(boolean result) {
                ConnectingWatch.sendWriteResponse(ConnectingWatch.this, result ? GattResult.Success : GattResult.Failed, GattTarget.WTCity);
            }
        };
        CityReaderWriter.WT5CityInfo cityInfo = new CityReaderWriter.WT5CityInfo();
        // HashMap iteration order does not matter here, because each key fills its own slot.
        for (String key : arguments.keySet()) {
            HashMap item = arguments.get(key);
            // Each item needs an Integer CityNo and a DstSetting name; a number found in the city
            // list selects that preset city.
            int cityNo = (Integer)item.get("CityNo");
            String dstStr = (String)item.get("DstSetting");
            DSTCityInfo.DSTSetting dstSetting = CityData.convertDstSetting(CityData.DstSetting.valueOf(dstStr));
            CityInfo cityInfoChild = null;
            // The city list is fetched again for every slot and searched linearly, as in
            // WriteWTCity.
            CasioLib casioLib = CasioLib.getInstance();
            List<CityInfo> cityInfoList = casioLib.getAirData().getDstInfo().getCityInfoList();
            for (CityInfo cityInfoTemp : cityInfoList) {
                if (cityInfoTemp.getCityNo() == cityNo) {
                    cityInfoChild = cityInfoTemp;
                    break;
                }
            }
            if (cityInfoChild == null) {
                // Not a preset city: build one from the supplied coordinates and time zone
                String cityName = (String)item.get("CityName");
                // The binary name CityNameBin is the form that reaches the new CityInfo.
                byte [] cityNameBin = (byte [])item.get("CityNameBin");
                // Latitude and Longitude must arrive as Double values; the cast unboxes, so an
                // Integer coming from the channel would throw ClassCastException.
                double lat = (double)item.get("Latitude");
                double lng  = (double)item.get("Longitude");
                Log.d(Log.Tag.OTHER, "ConnectingWatch WriteWT5City key=" + key + " lat=" + lat + " lng=" + lng);
                Log.d(Log.Tag.OTHER, "ConnectingWatch WriteWT5City dstSetting=" + dstSetting);
                // TimeZoneOnMinute must be an Integer; together with the name bytes and the
                // coordinates it is passed to createCityInfoFromTimezone.
                int timeZoneOnMinute = (int)item.get("TimeZoneOnMinute");
                Log.d(Log.Tag.OTHER, "ConnectingWatch WriteWT5City timeZoneOnMinute=" + timeZoneOnMinute);
                byte[] nameBinaryArray = cityNameBin;
                cityInfoChild = CityInfo.createCityInfoFromTimezone(nameBinaryArray, lat, lng, timeZoneOnMinute);
                // The values read here from the new CityInfo feed only the debug log below.
                int cityNoChild = cityInfoChild.getCityNo();
                String timeZoneId = cityInfoChild.getTimeZoneId();
                int timeZone = cityInfoChild.getTimeZone(null);
                int dstDiff = cityInfoChild.getDstDiff(null);
                int dstRule = cityInfoChild.getDstRule(null);
                String infoStr = "cityInfo cityNo=" + cityNoChild + " timeZoneId=" + timeZoneId + " timeZone=" + timeZone;
                infoStr += " dstDiff=" + dstDiff + " dstRule=" + dstRule;
                Log.d(Log.Tag.OTHER, "ConnectingWatch WriteWT5City " + infoStr);
            }
            // A recognised key puts its city and DST setting into the matching slot; an
            // unrecognised key sets nothing.
            if (key.equals("WTCity1")) {
                cityInfo.mCityInfo1 = cityInfoChild;
                cityInfo.mDSTSetting1 = dstSetting;
            } else if (key.equals("WTCity2")) {
                cityInfo.mCityInfo2 = cityInfoChild;
                cityInfo.mDSTSetting2 = dstSetting;
            } else if (key.equals("WTCity3")) {
                cityInfo.mCityInfo3 = cityInfoChild;
                cityInfo.mDSTSetting3 = dstSetting;
            } else if (key.equals("WTCity4")) {
                cityInfo.mCityInfo4 = cityInfoChild;
                cityInfo.mDSTSetting4 = dstSetting;
            } else if (key.equals("WTCity5")) {
                cityInfo.mCityInfo5 = cityInfoChild;
                cityInfo.mDSTSetting5 = dstSetting;
            }
        }
        // Slots not named in the arguments keep their initial WT5CityInfo values.
        CityReaderWriter.writeWTCity(mService, mConnectWatchClient, callback, cityInfo);
    }

    /**
     * Pattern shared by the read helpers: answer Failed at once without a feature service,
     * otherwise mark the target pending and issue the read; the listener's matching callback then
     * sends the UpdatedResponse. This one is answered by onReadSettingForBLE.
     */
    private void requestReadBLESetting() {
        GattTarget target = GattTarget.BLESetting;
        if (mWatchFeatureService == null) {
            notifyOnUpdatedResponse(GattResult.Failed, target, null);
            return;
        }
        // The mark is set before the read so that a callback arriving quickly still finds it;
        // notifyReadResponse drops any callback whose target is not marked.
        mWatchFeatureServiceListener.enableReadNotify(target);
        mWatchFeatureService.readCasioSettingForBLE();
    }

    /**
     * Answered by onReadSettingForBasic.
     */
    private void requestReadBasicSetting() {
        GattTarget target = GattTarget.BasicSetting;
        if (mWatchFeatureService == null) {
            notifyOnUpdatedResponse(GattResult.Failed, target, null);
            return;
        }
        mWatchFeatureServiceListener.enableReadNotify(target);
        mWatchFeatureService.readCasioSettingForBasic();
    }

    /**
     * Answered by onReadSettingForALM under the AlarmSetting target.
     */
    private void requestReadAlarmSetting() {
        GattTarget target = GattTarget.AlarmSetting;
        if (mWatchFeatureService == null) {
            notifyOnUpdatedResponse(GattResult.Failed, target, null);
            return;
        }
        mWatchFeatureServiceListener.enableReadNotify(target);
        mWatchFeatureService.readCasioSettingForALM();
    }

    /**
     * Answered by onReadSettingForTMR under the TimerSetting target.
     */
    private void requestReadTimerSetting() {
        GattTarget target = GattTarget.TimerSetting;
        if (mWatchFeatureService == null) {
            notifyOnUpdatedResponse(GattResult.Failed, target, null);
            return;
        }
        mWatchFeatureServiceListener.enableReadNotify(target);
        mWatchFeatureService.readCasioSettingForTMR();
    }


    /**
     * Answered by onReadSettingForSTWTargetTime.
     */
    private void requestReadSTWTargetTimeSetting() {
        GattTarget target = GattTarget.STWTargetTimeSetting;
        if (mWatchFeatureService == null) {
            notifyOnUpdatedResponse(GattResult.Failed, target, null);
            return;
        }
        mWatchFeatureServiceListener.enableReadNotify(target);
        mWatchFeatureService.readCasioSettingForSTWTargetTime();
    }

    /**
     * Answered by onReadSettingForSTWTargetLastTime.
     */
    private void requestReadSTWTargetLastTimeSetting() {
        GattTarget target = GattTarget.STWTargetLastTimeSetting;
        if (mWatchFeatureService == null) {
            notifyOnUpdatedResponse(GattResult.Failed, target, null);
            return;
        }
        mWatchFeatureServiceListener.enableReadNotify(target);
        mWatchFeatureService.readCasioSettingForSTWTargetLastTime();
    }

    /**
     * Answered by onReadSettingForProgramTMR.
     */
    private void requestReadProgramTMRSetting() {
        GattTarget target = GattTarget.ProgramTMRSetting;
        if (mWatchFeatureService == null) {
            notifyOnUpdatedResponse(GattResult.Failed, target, null);
            return;
        }
        mWatchFeatureServiceListener.enableReadNotify(target);
        mWatchFeatureService.readCasioSettingForProgramTMR();
    }

    /**
     * Answered by onReadSettingForSTWConnectionParameter.
     */
    private void requestReadSTWConnectionParameterSetting() {
        GattTarget target = GattTarget.STWConnectionParameterSetting;
        if (mWatchFeatureService == null) {
            notifyOnUpdatedResponse(GattResult.Failed, target, null);
            return;
        }
        mWatchFeatureServiceListener.enableReadNotify(target);
        mWatchFeatureService.readCasioSettingForSTWConnectionParameter();
    }

    /**
     * Read replies come through onReadSTWControl; change notifications for the same target are
     * handled separately by onChangedSTWControl once enabled.
     */
    private void requestReadSTWControl() {
        GattTarget target = GattTarget.STWControl;
        if (mWatchFeatureService == null) {
            notifyOnUpdatedResponse(GattResult.Failed, target, null);
            return;
        }
        mWatchFeatureServiceListener.enableReadNotify(target);
        mWatchFeatureService.readCasioSTWControl();
    }

    /**
     * Answered by onReadSettingForSTW, which ignores the unit it receives.
     */
    private void requestReadSettingForSTW() {
        GattTarget target = GattTarget.SettingForSTW;
        if (mWatchFeatureService == null) {
            notifyOnUpdatedResponse(GattResult.Failed, target, null);
            return;
        }
        mWatchFeatureServiceListener.enableReadNotify(target);
        mWatchFeatureService.readCasioSettingForSTW();
    }

    /**
     * Maps the four QW3482 tide targets to unit bytes 2 to 5, the inverse of the mapping in
     * onReadTideData, so TideDataQW3482User2 is read with unit 4 and a reply carrying unit 4 comes
     * back under the same target. Any other target returns without a reply.
     */
    private void requestReadTideData(GattTarget target) {
        int unit = 0;
        switch (target) {
            case TideDataQW3482TideSetting:
                unit = 2;
                break;
            case TideDataQW3482User1:
                unit = 3;
                break;
            case TideDataQW3482User2:
                unit = 4;
                break;
            case TideDataQW3482User3:
                unit = 5;
                break;
            default:
                return;
        }
        if (mWatchFeatureService == null) {
            notifyOnUpdatedResponse(GattResult.Failed, target, null);
            return;
        }
        mWatchFeatureServiceListener.enableReadNotify(target);
        mWatchFeatureService.readCasioTideData((byte)unit);
    }

    /**
     * Reads tide data without a unit; onReadTideData attributes replies with unit 0 or 1 to
     * TideData.
     */
    private void requestReadTideData() {
        GattTarget target = GattTarget.TideData;
        if (mWatchFeatureService == null) {
            notifyOnUpdatedResponse(GattResult.Failed, target, null);
            return;
        }
        mWatchFeatureServiceListener.enableReadNotify(target);
        mWatchFeatureService.readCasioTideData();
    }

    /**
     * Answered by onReadSettingForSensor.
     */
    private void requestReadSensorSetting() {
        GattTarget target = GattTarget.SensorSetting;
        if (mWatchFeatureService == null) {
            notifyOnUpdatedResponse(GattResult.Failed, target, null);
            return;
        }
        mWatchFeatureServiceListener.enableReadNotify(target);
        mWatchFeatureService.readCasioSettingForSensor();
    }

    /**
     * The three mode-customize helpers differ only in target and read call; each has its own
     * callback, so their pending marks do not interfere with one another.
     */
    private void requestReadModeCustomSetting() {
        GattTarget target = GattTarget.ModeCustomizeSetting;
        if (mWatchFeatureService == null) {
            notifyOnUpdatedResponse(GattResult.Failed, target, null);
            return;
        }
        mWatchFeatureServiceListener.enableReadNotify(target);
        mWatchFeatureService.readCasioSettingForModeCustomize();
    }

    /**
     * Answered by onReadSettingForModeCustomize2.
     */
    private void requestReadModeCustom2Setting() {
        GattTarget target = GattTarget.ModeCustomize2Setting;
        if (mWatchFeatureService == null) {
            notifyOnUpdatedResponse(GattResult.Failed, target, null);
            return;
        }
        mWatchFeatureServiceListener.enableReadNotify(target);
        mWatchFeatureService.readCasioSettingForModeCustomize2();
    }

    /**
     * Answered by onReadSettingForModeCustomize3.
     */
    private void requestReadModeCustom3Setting() {
        GattTarget target = GattTarget.ModeCustomize3Setting;
        if (mWatchFeatureService == null) {
            notifyOnUpdatedResponse(GattResult.Failed, target, null);
            return;
        }
        mWatchFeatureServiceListener.enableReadNotify(target);
        mWatchFeatureService.readCasioSettingForModeCustomize3();
    }

    /**
     * unit is narrowed to a byte, so only its low eight bits reach the watch: 300 would be sent as
     * 44.
     */
    private void requestReadReminderSetting(int unit) {
        GattTarget target = GattTarget.ReminderSetting;
        if (mWatchFeatureService == null) {
            notifyOnUpdatedResponse(GattResult.Failed, target, null);
            return;
        }
        mWatchFeatureServiceListener.enableReadNotify(target);
        mWatchFeatureService.readCasioSettingForReminder((byte)unit);
    }

    /**
     * Uses the same byte narrowing of unit as the reminder-setting read; answered by
     * onReadReminderName.
     */
    private void requestReadReminderName(int unit) {
        GattTarget target = GattTarget.ReminderName;
        if (mWatchFeatureService == null) {
            notifyOnUpdatedResponse(GattResult.Failed, target, null);
            return;
        }
        mWatchFeatureServiceListener.enableReadNotify(target);
        mWatchFeatureService.readCasioReminderName((byte)unit);
    }

    /**
     * Answered by onReadCountDownAlarmName; unit is narrowed to a byte.
     */
    private void requestReadCountDownAlarmName(int unit) {
        GattTarget target = GattTarget.CountDownAlarmName;
        if (mWatchFeatureService == null) {
            notifyOnUpdatedResponse(GattResult.Failed, target, null);
            return;
        }
        mWatchFeatureServiceListener.enableReadNotify(target);
        mWatchFeatureService.readCasioCountDownAlarmName((byte)unit);
    }

    /**
     * Answered by onReadSettingForCountDownAlarm; unit is narrowed to a byte.
     */
    private void requestReadCountDownAlarmSetting(int unit) {
        GattTarget target = GattTarget.CountDownAlarmSetting;
        if (mWatchFeatureService == null) {
            notifyOnUpdatedResponse(GattResult.Failed, target, null);
            return;
        }
        mWatchFeatureServiceListener.enableReadNotify(target);
        mWatchFeatureService.readCasioSettingForCountDownAlarm((byte)unit);
    }

    /**
     * Answered by onReadSettingForRunModeFace.
     */
    private void requestReadRunModeFaceSetting() {
        GattTarget target = GattTarget.RunModeFaceSetting;
        if (mWatchFeatureService == null) {
            notifyOnUpdatedResponse(GattResult.Failed, target, null);
            return;
        }
        mWatchFeatureServiceListener.enableReadNotify(target);
        mWatchFeatureService.readCasioSettingForRunModeFace();
    }

    /**
     * Answered by onReadSettingForCustomAlert.
     */
    private void requestReadCustomAlertSetting() {
        GattTarget target = GattTarget.CustomAlertSetting;
        if (mWatchFeatureService == null) {
            notifyOnUpdatedResponse(GattResult.Failed, target, null);
            return;
        }
        mWatchFeatureServiceListener.enableReadNotify(target);
        mWatchFeatureService.readCasioSettingForCustomAlert();
    }

    /**
     * Answered by onReadSettingForRunMeasurement.
     */
    private void requestReadRunMeasurementSetting() {
        GattTarget target = GattTarget.RunMeasurementSetting;
        if (mWatchFeatureService == null) {
            notifyOnUpdatedResponse(GattResult.Failed, target, null);
            return;
        }
        mWatchFeatureServiceListener.enableReadNotify(target);
        mWatchFeatureService.readCasioSettingForRunMeasurement();
    }

    /**
     * Answered by onReadSettingForHeartRateMonitor.
     */
    private void requestReadHeartRateMonitorSetting() {
        GattTarget target = GattTarget.HeartRateMonitorSetting;
        if (mWatchFeatureService == null) {
            notifyOnUpdatedResponse(GattResult.Failed, target, null);
            return;
        }
        mWatchFeatureServiceListener.enableReadNotify(target);
        mWatchFeatureService.readCasioSettingForHeartRateMonitor();
    }

    /**
     * Answered by onReadSettingForNotificationMethod.
     */
    private void requestReadNotificationMethodSetting() {
        GattTarget target = GattTarget.NotificationMethodSetting;
        if (mWatchFeatureService == null) {
            notifyOnUpdatedResponse(GattResult.Failed, target, null);
            return;
        }
        mWatchFeatureServiceListener.enableReadNotify(target);
        mWatchFeatureService.readCasioSettingForNotificationMethod();
    }

    /**
     * Answered by onReadSettingForTargetValue.
     */
    private void requestReadTargetValueSetting() {
        GattTarget target = GattTarget.TargetValueSetting;
        if (mWatchFeatureService == null) {
            notifyOnUpdatedResponse(GattResult.Failed, target, null);
            return;
        }
        mWatchFeatureServiceListener.enableReadNotify(target);
        mWatchFeatureService.readCasioSettingForTargetValue();
    }

    /**
     * Checks the client's remote-value cache first: a cached name for this unit is answered at
     * once with Success and no read is sent, so no pending mark is set. Only a cache miss reads
     * from the watch and waits for onReadTimerName.
     */
    private void requestReadTimerName(int unit) {
        GattTarget target = GattTarget.TimerName;
        if (mWatchFeatureService == null) {
            notifyOnUpdatedResponse(GattResult.Failed, target, null);
            return;
        }
        RemoteValueCache remoteValueCache = mConnectWatchClient.getRemoteValueCache();
        byte[] value = remoteValueCache.getTimerNameValue((byte)unit);
        if (value == null) {
            mWatchFeatureServiceListener.enableReadNotify(target);
            mWatchFeatureService.readCasioTimerName((byte)unit);
            return;
        }
        notifyOnUpdatedResponse(GattResult.Success, target, value);
    }

    /**
     * Answered by onReadSettingForUserProfile.
     */
    private void requestReadUserProfileSetting() {
        GattTarget target = GattTarget.UserProfileSetting;
        if (mWatchFeatureService == null) {
            notifyOnUpdatedResponse(GattResult.Failed, target, null);
            return;
        }
        mWatchFeatureServiceListener.enableReadNotify(target);
        mWatchFeatureService.readCasioSettingForUserProfile();
    }

    /**
     * Answered by onReadSettingForMarkingNaviPoint.
     */
    private void requestReadMarkingNaviPointSetting() {
        GattTarget target = GattTarget.MarkingNaviPointSetting;
        if (mWatchFeatureService == null) {
            notifyOnUpdatedResponse(GattResult.Failed, target, null);
            return;
        }
        mWatchFeatureServiceListener.enableReadNotify(target);
        mWatchFeatureService.readCasioSettingForMarkingNaviPoint();
    }

    /**
     * Always reads city-name unit 16; onReadCityName later strips the first byte of the reply
     * before reporting it as CityNameForHarbor.
     */
    private void requestReadCityNameForHarbor() {
        GattTarget target = GattTarget.CityNameForHarbor;
        byte unit = 16;
        if (mWatchFeatureService == null) {
            notifyOnUpdatedResponse(GattResult.Failed, target, null);
            return;
        }
        mWatchFeatureServiceListener.enableReadNotify(target);
        mWatchFeatureService.readCasioCityName((byte)unit);
    }

    /**
     * Answered by onReadVersionInformation under the AirDataVersionInformation target.
     */
    private void requestReadAirDataVersionInformation() {
        GattTarget target = GattTarget.AirDataVersionInformation;
        if (mWatchFeatureService == null) {
            notifyOnUpdatedResponse(GattResult.Failed, target, null);
            return;
        }
        mWatchFeatureServiceListener.enableReadNotify(target);
        mWatchFeatureService.readCasioVersionInformation();
    }

    private void requestReadQxCode() {
        GattTarget target = GattTarget.QxCode;
        if (mWatchFeatureService == null) {
            notifyOnUpdatedResponse(GattResult.Failed, target, null);
            return;
        }
        mWatchFeatureServiceListener.enableReadNotify(target);
        mWatchFeatureService.readCasioQxCode();
    }

    /**
     * Answered by onReadSettingForExercise.
     */
    private void requestReadExerciseSetting() {
        GattTarget target = GattTarget.ExerciseSetting;
        if (mWatchFeatureService == null) {
            notifyOnUpdatedResponse(GattResult.Failed, target, null);
            return;
        }
        mWatchFeatureServiceListener.enableReadNotify(target);
        mWatchFeatureService.readCasioSettingForExercise();
    }

    /**
     * Answered by onReadSettingForFish.
     */
    private void requestReadFishSetting() {
        GattTarget target = GattTarget.FishSetting;
        if (mWatchFeatureService == null) {
            notifyOnUpdatedResponse(GattResult.Failed, target, null);
            return;
        }
        mWatchFeatureServiceListener.enableReadNotify(target);
        mWatchFeatureService.readCasioSettingForFish();
    }

    /**
     * Pattern shared by the write helpers: answer Failed through WriteResponse without a feature
     * service, otherwise mark the target with enableWriteNotify and write the caller's bytes
     * unchanged; onWriteSettingForBLE later sends the WriteResponse.
     */
    private void requestWriteBLESetting(byte[] value) {
        GattTarget target = GattTarget.BLESetting;
        if (mWatchFeatureService == null) {
            notifyOnWriteResponse(GattResult.Failed, target);
            return;
        }
        mWatchFeatureServiceListener.enableWriteNotify(target);
        mWatchFeatureService.writeCasioSettingForBLE(value);
    }

    /**
     * Answered by onWriteSettingForBasic.
     */
    private void requestWriteBasicSetting(byte[] value) {
        GattTarget target = GattTarget.BasicSetting;
        if (mWatchFeatureService == null) {
            notifyOnWriteResponse(GattResult.Failed, target);
            return;
        }
        mWatchFeatureServiceListener.enableWriteNotify(target);
        mWatchFeatureService.writeCasioSettingForBasic(value);
    }

    /**
     * Answered by onWriteSettingForALM under the AlarmSetting target.
     */
    private void requestWriteAlarmSetting(byte[] value) {
        GattTarget target = GattTarget.AlarmSetting;
        if (mWatchFeatureService == null) {
            notifyOnWriteResponse(GattResult.Failed, target);
            return;
        }
        mWatchFeatureServiceListener.enableWriteNotify(target);
        mWatchFeatureService.writeCasioSettingForALM(value);
    }

    /**
     * Answered by onWriteSettingForTMR under the TimerSetting target.
     */
    private void requestWriteTimerSetting(byte[] value) {
        GattTarget target = GattTarget.TimerSetting;
        if (mWatchFeatureService == null) {
            notifyOnWriteResponse(GattResult.Failed, target);
            return;
        }
        mWatchFeatureServiceListener.enableWriteNotify(target);
        mWatchFeatureService.writeCasioSettingForTMR(value);
    }

    /**
     * The write reply comes from onWriteSettingForHandSet; the separate indication switch for this
     * characteristic goes through requestWriteHandSetSettingCCC.
     */
    private void requestWriteHandSetSetting(byte[] value) {
        GattTarget target = GattTarget.HandSetSetting;
        if (mWatchFeatureService == null) {
            notifyOnWriteResponse(GattResult.Failed, target);
            return;
        }
        mWatchFeatureServiceListener.enableWriteNotify(target);
        mWatchFeatureService.writeCasioSettingForHandSet(value);
    }

    /**
     * Answered by onWriteSettingForSTWTargetTime.
     */
    private void requestWriteSTWTargetTimeSetting(byte[] value) {
        GattTarget target = GattTarget.STWTargetTimeSetting;
        if (mWatchFeatureService == null) {
            notifyOnWriteResponse(GattResult.Failed, target);
            return;
        }
        mWatchFeatureServiceListener.enableWriteNotify(target);
        mWatchFeatureService.writeCasioSettingForSTWTargetTime(value);
    }

    /**
     * Answered by onWriteSettingForSTWTargetLastTime.
     */
    private void requestWriteSTWTargetLastTimeSetting(byte[] value) {
        GattTarget target = GattTarget.STWTargetLastTimeSetting;
        if (mWatchFeatureService == null) {
            notifyOnWriteResponse(GattResult.Failed, target);
            return;
        }
        mWatchFeatureServiceListener.enableWriteNotify(target);
        mWatchFeatureService.writeCasioSettingForSTWTargetLastTime(value);
    }

    /**
     * Answered by onWriteSettingForProgramTMR.
     */
    private void requestWriteProgramTMRSetting(byte[] value) {
        GattTarget target = GattTarget.ProgramTMRSetting;
        if (mWatchFeatureService == null) {
            notifyOnWriteResponse(GattResult.Failed, target);
            return;
        }
        mWatchFeatureServiceListener.enableWriteNotify(target);
        mWatchFeatureService.writeCasioSettingForProgramTMR(value);
    }

    /**
     * Answered by onWriteSettingForSTWConnectionParameter.
     */
    private void requestWriteSTWConnectionParameterSetting(byte[] value) {
        GattTarget target = GattTarget.STWConnectionParameterSetting;
        if (mWatchFeatureService == null) {
            notifyOnWriteResponse(GattResult.Failed, target);
            return;
        }
        mWatchFeatureServiceListener.enableWriteNotify(target);
        mWatchFeatureService.writeCasioSettingForSTWConnectionParameter(value);
    }

    /**
     * Uses the same target-to-unit mapping as the read helper; the unit travels as its own
     * argument beside value, and onWriteTideData maps the reply's unit back to the target.
     */
    private void requestWriteTideData(GattTarget target, byte[] value) {
        int unit = 0;
        switch (target) {
            case TideDataQW3482TideSetting:
                unit = 2;
                break;
            case TideDataQW3482User1:
                unit = 3;
                break;
            case TideDataQW3482User2:
                unit = 4;
                break;
            case TideDataQW3482User3:
                unit = 5;
                break;
            default:
                return;
        }
        if (mWatchFeatureService == null) {
            notifyOnWriteResponse(GattResult.Failed, target);
            return;
        }
        mWatchFeatureServiceListener.enableWriteNotify(target);
        mWatchFeatureService.writeCasioTideData((byte)unit, value);
    }

    /**
     * Writes without a unit; onWriteTideData attributes replies with unit 0 or 1 to TideData.
     */
    private void requestWriteTideData(byte[] value) {
        GattTarget target = GattTarget.TideData;
        if (mWatchFeatureService == null) {
            notifyOnWriteResponse(GattResult.Failed, target);
            return;
        }
        mWatchFeatureServiceListener.enableWriteNotify(target);
        mWatchFeatureService.writeCasioTideData(value);
    }

    /**
     * Answered by onWriteSettingForSensor.
     */
    private void requestWriteSensorSetting(byte[] value) {
        GattTarget target = GattTarget.SensorSetting;
        if (mWatchFeatureService == null) {
            notifyOnWriteResponse(GattResult.Failed, target);
            return;
        }
        mWatchFeatureServiceListener.enableWriteNotify(target);
        mWatchFeatureService.writeCasioSettingForSensor(value);
    }

    /**
     * Answered by onWriteSettingForSTW.
     */
    private void requestWriteSettingForSTW(byte[] value) {
        GattTarget target = GattTarget.SettingForSTW;
        if (mWatchFeatureService == null) {
            notifyOnWriteResponse(GattResult.Failed, target);
            return;
        }
        mWatchFeatureServiceListener.enableWriteNotify(target);
        mWatchFeatureService.writeCasioSettingForSTW(value);
    }

    /**
     * Only records the change-notification choice and replies Success at once; no descriptor write
     * is sent through the feature service, and because isNotifyWriteCcc is false no CCC callback
     * reply is awaited. Once enabled, onChangedSTWControl forwards every change as an
     * UpdatedResponse.
     */
    private void requestWriteSTWControllCCC(boolean enabled) {
        GattTarget target = GattTarget.STWControl;
        if (mWatchFeatureService == null) {
            notifyOnWriteCCCResponse(GattResult.Failed, target);
            return;
        }
        mWatchFeatureServiceListener.enableWriteCccNotify(target, false, enabled);
        notifyOnWriteCCCResponse(GattResult.Success, target);
    }

    /**
     * Answered by onWriteSettingForRunModeFace.
     */
    private void requestWriteRunModeFaceSetting(byte[] value) {
        GattTarget target = GattTarget.RunModeFaceSetting;
        if (mWatchFeatureService == null) {
            notifyOnWriteResponse(GattResult.Failed, target);
            return;
        }
        mWatchFeatureServiceListener.enableWriteNotify(target);
        mWatchFeatureService.writeCasioSettingForRunModeFace(value);
    }

    /**
     * Answered by onWriteSettingForCustomAlert.
     */
    private void requestWriteCustomAlertSetting(byte[] value) {
        GattTarget target = GattTarget.CustomAlertSetting;
        if (mWatchFeatureService == null) {
            notifyOnWriteResponse(GattResult.Failed, target);
            return;
        }
        mWatchFeatureServiceListener.enableWriteNotify(target);
        mWatchFeatureService.writeCasioSettingForCustomAlert(value);
    }

    /**
     * Answered by onWriteSettingForModeCustomize.
     */
    private void requestWriteModeCustomSetting(byte[] value) {
        GattTarget target = GattTarget.ModeCustomizeSetting;
        if (mWatchFeatureService == null) {
            notifyOnWriteResponse(GattResult.Failed, target);
            return;
        }
        mWatchFeatureServiceListener.enableWriteNotify(target);
        mWatchFeatureService.writeCasioSettingForModeCustomize(value);
    }

    /**
     * Answered by onWriteSettingForModeCustomize2.
     */
    private void requestWriteModeCustom2Setting(byte[] value) {
        GattTarget target = GattTarget.ModeCustomize2Setting;
        if (mWatchFeatureService == null) {
            notifyOnWriteResponse(GattResult.Failed, target);
            return;
        }
        mWatchFeatureServiceListener.enableWriteNotify(target);
        mWatchFeatureService.writeCasioSettingForModeCustomize2(value);
    }

    /**
     * Answered by onWriteSettingForModeCustomize3.
     */
    private void requestWriteModeCustom3Setting(byte[] value) {
        GattTarget target = GattTarget.ModeCustomize3Setting;
        if (mWatchFeatureService == null) {
            notifyOnWriteResponse(GattResult.Failed, target);
            return;
        }
        mWatchFeatureServiceListener.enableWriteNotify(target);
        mWatchFeatureService.writeCasioSettingForModeCustomize3(value);
    }

    /**
     * Answered by onWriteSettingForRunMeasurement.
     */
    private void requestWriteRunMeasurementSetting(byte[] value) {
        GattTarget target = GattTarget.RunMeasurementSetting;
        if (mWatchFeatureService == null) {
            notifyOnWriteResponse(GattResult.Failed, target);
            return;
        }
        mWatchFeatureServiceListener.enableWriteNotify(target);
        mWatchFeatureService.writeCasioSettingForRunMeasurement(value);
    }

    /**
     * Answered by onWriteSettingForHeartRateMonitor.
     */
    private void requestWriteHeartRateMonitorSetting(byte[] value) {
        GattTarget target = GattTarget.HeartRateMonitorSetting;
        if (mWatchFeatureService == null) {
            notifyOnWriteResponse(GattResult.Failed, target);
            return;
        }
        mWatchFeatureServiceListener.enableWriteNotify(target);
        mWatchFeatureService.writeCasioSettingForHeartRateMonitor(value);
    }

    /**
     * Answered by onWriteSettingForNotificationMethod.
     */
    private void requestWriteNotificationMethodSetting(byte[] value) {
        GattTarget target = GattTarget.NotificationMethodSetting;
        if (mWatchFeatureService == null) {
            notifyOnWriteResponse(GattResult.Failed, target);
            return;
        }
        mWatchFeatureServiceListener.enableWriteNotify(target);
        mWatchFeatureService.writeCasioSettingForNotificationMethod(value);
    }

    /**
     * Unlike the read, no unit argument is passed here; only value is written. Answered by
     * onWriteSettingForReminder.
     */
    private void requestWriteReminderSetting(byte[] value) {
        GattTarget target = GattTarget.ReminderSetting;
        if (mWatchFeatureService == null) {
            notifyOnWriteResponse(GattResult.Failed, target);
            return;
        }
        mWatchFeatureServiceListener.enableWriteNotify(target);
        mWatchFeatureService.writeCasioSettingForReminder(value);
    }

    /**
     * Answered by onWriteReminderName.
     */
    private void requestWriteReminderName(byte[] value) {
        GattTarget target = GattTarget.ReminderName;
        if (mWatchFeatureService == null) {
            notifyOnWriteResponse(GattResult.Failed, target);
            return;
        }
        mWatchFeatureServiceListener.enableWriteNotify(target);
        mWatchFeatureService.writeCasioReminderName(value);
    }

    /**
     * Answered by onWriteCountDownAlarmName.
     */
    private void requestWriteCountDownAlarmName(byte[] value) {
        GattTarget target = GattTarget.CountDownAlarmName;
        if (mWatchFeatureService == null) {
            notifyOnWriteResponse(GattResult.Failed, target);
            return;
        }
        mWatchFeatureServiceListener.enableWriteNotify(target);
        mWatchFeatureService.writeCasioCountDownAlarmName(value);
    }

    /**
     * Answered by onWriteSettingForCountDownAlarm.
     */
    private void requestWriteCountDownAlarmSetting(byte[] value) {
        GattTarget target = GattTarget.CountDownAlarmSetting;
        if (mWatchFeatureService == null) {
            notifyOnWriteResponse(GattResult.Failed, target);
            return;
        }
        mWatchFeatureServiceListener.enableWriteNotify(target);
        mWatchFeatureService.writeCasioSettingForCountDownAlarm(value);
    }

    /**
     * Answered by onWriteSettingForTargetValue.
     */
    private void requestWriteTargetValueSetting(byte[] value) {
        GattTarget target = GattTarget.TargetValueSetting;
        if (mWatchFeatureService == null) {
            notifyOnWriteResponse(GattResult.Failed, target);
            return;
        }
        mWatchFeatureServiceListener.enableWriteNotify(target);
        mWatchFeatureService.writeCasioSettingForTargetValue(value);
    }

    /**
     * Answered by onWriteTimerName.
     */
    private void requestWriteTimerName(byte[] value) {
        GattTarget target = GattTarget.TimerName;
        if (mWatchFeatureService == null) {
            notifyOnWriteResponse(GattResult.Failed, target);
            return;
        }
        mWatchFeatureServiceListener.enableWriteNotify(target);
        mWatchFeatureService.writeCasioTimerName(value);
    }

    /**
     * Answered by onWriteSettingForUserProfile.
     */
    private void requestWriteUserProfileSetting(byte[] value) {
        GattTarget target = GattTarget.UserProfileSetting;
        if (mWatchFeatureService == null) {
            notifyOnWriteResponse(GattResult.Failed, target);
            return;
        }
        mWatchFeatureServiceListener.enableWriteNotify(target);
        mWatchFeatureService.writeCasioSettingForUserProfile(value);
    }

    /**
     * Answered by onWriteSettingForMarkingNaviPoint.
     */
    private void requestWriteMarkingNaviPointSetting(byte[] value) {
        GattTarget target = GattTarget.MarkingNaviPointSetting;
        if (mWatchFeatureService == null) {
            notifyOnWriteResponse(GattResult.Failed, target);
            return;
        }
        mWatchFeatureServiceListener.enableWriteNotify(target);
        mWatchFeatureService.writeCasioSettingForMarkingNaviPoint(value);
    }

    /**
     * Copies value behind one leading unit byte of 16, the same unit the harbor read uses;
     * onWriteCityName reports only unit-16 replies as CityNameForHarbor.
     */
    private void requestWriteCityNameForHarbor(byte[] value) {
        GattTarget target = GattTarget.CityNameForHarbor;
        byte unit = 16;
        if (mWatchFeatureService == null) {
            notifyOnWriteResponse(GattResult.Failed, target);
            return;
        }
        // Prefix the payload with the harbor city-name unit
        byte[] newValue = new byte[value.length + 1];
        // For value {0x41, 0x42} the written array is {16, 0x41, 0x42}, one byte longer than the
        // input.
        newValue[0] = unit;
        System.arraycopy(value, 0, newValue, 1, value.length);
        mWatchFeatureServiceListener.enableWriteNotify(target);
        mWatchFeatureService.writeCasioCityName(newValue);
    }

    /**
     * Answered by onWriteSettingForExercise.
     */
    private void requestWriteExerciseSetting(byte[] value) {
        GattTarget target = GattTarget.ExerciseSetting;
        if (mWatchFeatureService == null) {
            notifyOnWriteResponse(GattResult.Failed, target);
            return;
        }
        mWatchFeatureServiceListener.enableWriteNotify(target);
        mWatchFeatureService.writeCasioSettingForExercise(value);
    }

    /**
     * Answered by onWriteSettingForFish.
     */
    private void requestWriteFishSetting(byte[] value) {
        GattTarget target = GattTarget.FishSetting;
        if (mWatchFeatureService == null) {
            notifyOnWriteResponse(GattResult.Failed, target);
            return;
        }
        mWatchFeatureServiceListener.enableWriteNotify(target);
        mWatchFeatureService.writeCasioSettingForFish(value);
    }

    /**
     * Sets both marks: isNotifyWriteCcc true makes the next onWriteWfsSettingForHandSetCcc send a
     * WriteCCCResponse, and enabled decides whether onChangedWfsSettingForHandSet changes are
     * forwarded. The change flag is updated before the descriptor write is confirmed.
     */
    private void requestWriteHandSetSettingCCC(boolean enabled) {
        GattTarget target = GattTarget.HandSetSetting;
        if (mWatchFeatureService == null) {
            notifyOnWriteCCCResponse(GattResult.Failed, target);
            return;
        }
        mWatchFeatureServiceListener.enableWriteCccNotify(target, true, enabled);
        mWatchFeatureService.writeEnabledCasioSettingForHandSetIndication(enabled);
    }

    /**
     * Rejects unsupported subclasses with Failed before any read is sent; a supported one is
     * turned into a one-byte code and read together with the activity and subclass units.
     */
    private void requestReadActivityItem(int activityUnit, GattTarget subClass, int subClassUnit) {
        GattTarget target = GattTarget.ActivityItem;
        if (mWatchFeatureService == null) {
            notifyOnUpdatedResponse(GattResult.Failed, target, null);
            return;
        }
        // Subclass code sent to the watch for each supported sub-target
        int subClassByteValue = 0;
        switch (subClass) {
        case SensorSetting:
            subClassByteValue = 47;
            break;
        case RunMeasurementSetting:
            subClassByteValue = 64;
            break;
        case HeartRateMonitorSetting:
            subClassByteValue = 65;
            break;
        case MarkingNaviPointSetting:
            subClassByteValue = 70;
            break;
        case TrainingAlert:
            subClassByteValue = 85;
            break;
        case FormAlert:
            subClassByteValue = 86;
            break;
        case PaceGuideSetting:
            // The code is written as -128, which already fits a signed byte, so the cast below
            // leaves it unchanged.
            subClassByteValue = -128;
            break;
        default:
            notifyOnUpdatedResponse(GattResult.Failed, target, null);
            return;
        }
        // This mark has no effect on the reply: onReadActivityItem forwards replies without
        // consulting the pending-read map.
        mWatchFeatureServiceListener.enableReadNotify(target);
        // activityUnit and subClassUnit are narrowed to bytes like the other unit-based reads.
        mWatchFeatureService.readCasioActivityItem((byte)activityUnit, 
                                                   (byte)subClassByteValue, (byte)subClassUnit);
    }

    /**
     * Answered by onWriteActivityItem, which does honour the write mark.
     */
    private void requestWriteActivityItem(byte[] value) {
        GattTarget target = GattTarget.ActivityItem;
        if (mWatchFeatureService == null) {
            notifyOnWriteResponse(GattResult.Failed, target);
            return;
        }
        mWatchFeatureServiceListener.enableWriteNotify(target);
        mWatchFeatureService.writeCasioActivityItem(value);
    }

    /**
     * activityUnit comes from the channel's Unit and is narrowed to a byte; answered by
     * onReadActivityFace.
     */
    private void requestReadActivityFace(int activityUnit) {
        GattTarget target = GattTarget.ActivityFace;
        if (mWatchFeatureService == null) {
            notifyOnUpdatedResponse(GattResult.Failed, target, null);
            return;
        }
        mWatchFeatureServiceListener.enableReadNotify(target);
        mWatchFeatureService.readCasioActivityFace((byte)activityUnit);
    }

    /**
     * Answered by onWriteActivityFace.
     */
    private void requestWriteActivityFace(byte[] value) {
        GattTarget target = GattTarget.ActivityFace;
        if (mWatchFeatureService == null) {
            notifyOnWriteResponse(GattResult.Failed, target);
            return;
        }
        mWatchFeatureServiceListener.enableWriteNotify(target);
        mWatchFeatureService.writeCasioActivityFace(value);
    }

    /**
     * Answered by onReadWatchFace.
     */
    private void requestReadWatchFace() {
        GattTarget target = GattTarget.WatchFace;
        if (mWatchFeatureService == null) {
            notifyOnUpdatedResponse(GattResult.Failed, target, null);
            return;
        }
        mWatchFeatureServiceListener.enableReadNotify(target);
        mWatchFeatureService.readCasioWatchFace();
    }

    /**
     * Answered by onWriteWatchFace.
     */
    private void requestWriteWatchFace(byte[] value) {
        GattTarget target = GattTarget.WatchFace;
        if (mWatchFeatureService == null) {
            notifyOnWriteResponse(GattResult.Failed, target);
            return;
        }
        mWatchFeatureServiceListener.enableWriteNotify(target);
        mWatchFeatureService.writeCasioWatchFace(value);
    }

    /**
     * Answered by onReadTrainingAlert.
     */
    private void requestReadTrainingAlert() {
        GattTarget target = GattTarget.TrainingAlert;
        if (mWatchFeatureService == null) {
            notifyOnUpdatedResponse(GattResult.Failed, target, null);
            return;
        }
        mWatchFeatureServiceListener.enableReadNotify(target);
        mWatchFeatureService.readCasioTrainingAlert();
    }

    /**
     * Answered by onWriteTrainingAlert.
     */
    private void requestWriteTrainingAlert(byte[] value) {
        GattTarget target = GattTarget.TrainingAlert;
        if (mWatchFeatureService == null) {
            notifyOnWriteResponse(GattResult.Failed, target);
            return;
        }
        mWatchFeatureServiceListener.enableWriteNotify(target);
        mWatchFeatureService.writeCasioTrainingAlert(value);
    }

    /**
     * Answered by onReadWatchCondition; WatchCondition has no write path in writeCharacteristic.
     */
    private void requestReadWatchCondition() {
        GattTarget target = GattTarget.WatchCondition;
        if (mWatchFeatureService == null) {
            notifyOnUpdatedResponse(GattResult.Failed, target, null);
            return;
        }
        mWatchFeatureServiceListener.enableReadNotify(target);
        mWatchFeatureService.readCasioWatchCondition();
    }

    /**
     * Answered by onReadActivityList.
     */
    private void requestReadActivityList() {
        GattTarget target = GattTarget.ActivityList;
        if (mWatchFeatureService == null) {
            notifyOnUpdatedResponse(GattResult.Failed, target, null);
            return;
        }
        mWatchFeatureServiceListener.enableReadNotify(target);
        mWatchFeatureService.readCasioActivityList();
    }

    /**
     * Answered by onWriteActivityList.
     */
    private void requestWriteActivityList(byte[] value) {
        GattTarget target = GattTarget.ActivityList;
        if (mWatchFeatureService == null) {
            notifyOnWriteResponse(GattResult.Failed, target);
            return;
        }
        mWatchFeatureServiceListener.enableWriteNotify(target);
        mWatchFeatureService.writeCasioActivityList(value);
    }

    /**
     * Answered by onReadPhysicalSettings.
     */
    private void requestReadPhysicalSettings() {
        GattTarget target = GattTarget.PhysicalSettings;
        if (mWatchFeatureService == null) {
            notifyOnUpdatedResponse(GattResult.Failed, target, null);
            return;
        }
        mWatchFeatureServiceListener.enableReadNotify(target);
        mWatchFeatureService.readCasioPhysicalSettings();
    }

    /**
     * Answered by onWritePhysicalSettings.
     */
    private void requestWritePhysicalSettings(byte[] value) {
        GattTarget target = GattTarget.PhysicalSettings;
        if (mWatchFeatureService == null) {
            notifyOnWriteResponse(GattResult.Failed, target);
            return;
        }
        mWatchFeatureServiceListener.enableWriteNotify(target);
        mWatchFeatureService.writeCasioPhysicalSettings(value);
    }

    /**
     * OperationLog is read-only here; answered by onReadOperationLog.
     */
    private void requestReadOperationLog() {
        GattTarget target = GattTarget.OperationLog;
        if (mWatchFeatureService == null) {
            notifyOnUpdatedResponse(GattResult.Failed, target, null);
            return;
        }
        mWatchFeatureServiceListener.enableReadNotify(target);
        mWatchFeatureService.readCasioOperationLog();
    }

    /**
     * Answered by onReadSmartAlarm.
     */
    private void requestReadSmartAlarm() {
        GattTarget target = GattTarget.SmartAlarm;
        if (mWatchFeatureService == null) {
            notifyOnUpdatedResponse(GattResult.Failed, target, null);
            return;
        }
        mWatchFeatureServiceListener.enableReadNotify(target);
        mWatchFeatureService.readCasioSmartAlarm();
    }

    /**
     * Answered by onWriteSmartAlarm.
     */
    private void requestWriteSmartAlarm(byte[] value) {
        GattTarget target = GattTarget.SmartAlarm;
        if (mWatchFeatureService == null) {
            notifyOnWriteResponse(GattResult.Failed, target);
            return;
        }
        mWatchFeatureServiceListener.enableWriteNotify(target);
        mWatchFeatureService.writeCasioSmartAlarm(value);
    }

    /**
     * Answered by onReadActivitySettings.
     */
    private void requestReadActivitySettings() {
        GattTarget target = GattTarget.ActivitySettings;
        if (mWatchFeatureService == null) {
            notifyOnUpdatedResponse(GattResult.Failed, target, null);
            return;
        }
        mWatchFeatureServiceListener.enableReadNotify(target);
        mWatchFeatureService.readCasioActivitySettings();
    }

    /**
     * Answered by onWriteActivitySettings.
     */
    private void requestWriteActivitySettings(byte[] value) {
        GattTarget target = GattTarget.ActivitySettings;
        if (mWatchFeatureService == null) {
            notifyOnWriteResponse(GattResult.Failed, target);
            return;
        }
        mWatchFeatureServiceListener.enableWriteNotify(target);
        mWatchFeatureService.writeCasioActivitySettings(value);
    }

    /**
     * Reads form alerts for the activity given by Unit, narrowed to a byte; answered by
     * onReadFormAlert.
     */
    private void requestReadFormAlert(int activityUnit) {
        GattTarget target = GattTarget.FormAlert;
        if (mWatchFeatureService == null) {
            notifyOnUpdatedResponse(GattResult.Failed, target, null);
            return;
        }
        mWatchFeatureServiceListener.enableReadNotify(target);
        mWatchFeatureService.readCasioFormAlert((byte)activityUnit);
    }

    /**
     * Answered by onWriteFormAlert.
     */
    private void requestWriteFormAlert(byte[] value) {
        GattTarget target = GattTarget.FormAlert;
        if (mWatchFeatureService == null) {
            notifyOnWriteResponse(GattResult.Failed, target);
            return;
        }
        mWatchFeatureServiceListener.enableWriteNotify(target);
        mWatchFeatureService.writeCasioFormAlert(value);
    }

    /**
     * Same activity-unit narrowing as the form-alert read; answered by onReadSettingForPaceGuide.
     */
    private void requestReadPaceGuideSetting(int activityUnit) {
        GattTarget target = GattTarget.PaceGuideSetting;
        if (mWatchFeatureService == null) {
            notifyOnUpdatedResponse(GattResult.Failed, target, null);
            return;
        }
        mWatchFeatureServiceListener.enableReadNotify(target);
        mWatchFeatureService.readCasioSettingForPaceGuide((byte)activityUnit);
    }

    /**
     * Answered by onWriteSettingForPaceGuide.
     */
    private void requestWritePaceGuideSetting(byte[] value) {
        GattTarget target = GattTarget.PaceGuideSetting;
        if (mWatchFeatureService == null) {
            notifyOnWriteResponse(GattResult.Failed, target);
            return;
        }
        mWatchFeatureServiceListener.enableWriteNotify(target);
        mWatchFeatureService.writeCasioSettingForPaceGuide(value);
    }

    /**
     * Same activity-unit narrowing as the form-alert read; answered by onReadActivityWidgetList.
     */
    private void requestReadActivityWidgetList(int activityUnit) {
        GattTarget target = GattTarget.ActivityWidgetList;
        if (mWatchFeatureService == null) {
            notifyOnUpdatedResponse(GattResult.Failed, target, null);
            return;
        }
        mWatchFeatureServiceListener.enableReadNotify(target);
        mWatchFeatureService.readCasioActivityWidgetList((byte)activityUnit);
    }

    /**
     * Answered by onWriteActivityWidgetList.
     */
    private void requestWriteActivityWidgetList(byte[] value) {
        GattTarget target = GattTarget.ActivityWidgetList;
        if (mWatchFeatureService == null) {
            notifyOnWriteResponse(GattResult.Failed, target);
            return;
        }
        mWatchFeatureServiceListener.enableWriteNotify(target);
        mWatchFeatureService.writeCasioActivityWidgetList(value);
    }

    /**
     * Answered by onReadWidgetList.
     */
    private void requestReadWidgetList() {
        GattTarget target = GattTarget.WidgetList;
        if (mWatchFeatureService == null) {
            notifyOnUpdatedResponse(GattResult.Failed, target, null);
            return;
        }
        mWatchFeatureServiceListener.enableReadNotify(target);
        mWatchFeatureService.readCasioWidgetList();
    }

    /**
     * Answered by onWriteWidgetList.
     */
    private void requestWriteWidgetList(byte[] value) {
        GattTarget target = GattTarget.WidgetList;
        if (mWatchFeatureService == null) {
            notifyOnWriteResponse(GattResult.Failed, target);
            return;
        }
        mWatchFeatureServiceListener.enableWriteNotify(target);
        mWatchFeatureService.writeCasioWidgetList(value);
    }

    /**
     * Builds the WriteResponse payload with Result and Target as enum names and sends it through
     * invokeEvent; every WriteResponse event in this class, success or failure, passes through
     * here.
     */
    private void notifyOnWriteResponse(GattResult result, GattTarget target) {
        Log.d(Log.Tag.OTHER, "notifyOnWriteResponse " + target.toString());
        HashMap dict = new HashMap();
        dict.put("Result", result.toString());
        dict.put("Target", target.toString());
        invokeEvent("WriteResponse", dict);
    }

    /**
     * Same payload as a WriteResponse but sent under the WriteCCCResponse event name.
     */
    private void notifyOnWriteCCCResponse(GattResult result, GattTarget target) {
        Log.d(Log.Tag.OTHER, "notifyOnWriteCCCResponse " + target.toString());
        HashMap dict = new HashMap();
        dict.put("Result", result.toString());
        dict.put("Target", target.toString());
        invokeEvent("WriteCCCResponse", dict);
    }

    /**
     * Carries the read or changed bytes under Value; failures and the WTCity read reply put null
     * there. Unlike the two write notifiers, this one does not log.
     */
    private void notifyOnUpdatedResponse(GattResult result, GattTarget target, byte[] value) {
        HashMap dict = new HashMap();
        dict.put("Result", result.toString());
        dict.put("Target", target.toString());
        dict.put("Value", value);
        invokeEvent("UpdatedResponse", dict);
    }

    /**
     * Wraps the payload with the device's Bluetooth address as Identifier and names the event
     * after the runtime class, giving names such as ConnectingWatch.WriteResponse or
     * ConnectingWatch.UpdatedResponse. Because getClass is used, a subclass instance would send a
     * different prefix.
     */
    private void invokeEvent(String invokeMethod, HashMap arguments) {
        String identifier = mWatchInfo.getDevice().getAddress();
        HashMap hashMap = new HashMap();
        hashMap.put("Identifier", identifier);
        hashMap.put("Arguments", arguments);
        CasioWatchLibPlugin.invokeEvent(getClass().getSimpleName() + "." + invokeMethod, hashMap);
    }

    /**
     * Receives every feature-service callback for this watch and decides which ones reach Flutter,
     * using per-target flags set by the request helpers.
     */
    public class RemoteWatchFeatureServiceListener extends RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase {
        /**
         * Targets with a read in flight; one entry per target, removed by the first matching
         * reply.
         */
        private final HashMap<GattTarget, Boolean> mReadNotifyMap;
        private final ConnectingWatch mConnectingWatch;
        /**
         * Targets whose unsolicited change notifications are forwarded; unlike the other maps, its
         * entries stay until notifications are disabled.
         */
        private final HashMap<GattTarget, Boolean> mChangeNotifyMap;
        /**
         * Targets awaiting a descriptor-write reply; only requestWriteHandSetSettingCCC sets an
         * entry here.
         */
        private final HashMap<GattTarget, Boolean> mWriteCccNotifyMap;
        /**
         * Targets with a write in flight; each entry is removed by the first matching reply.
         */
        private final HashMap<GattTarget, Boolean> mWriteNotifyMap;

        public RemoteWatchFeatureServiceListener(ConnectingWatch watch) {
            mReadNotifyMap = new HashMap<GattTarget, Boolean>();
            mWriteNotifyMap = new HashMap<GattTarget, Boolean>();
            mWriteCccNotifyMap = new HashMap<GattTarget, Boolean>();
            mChangeNotifyMap = new HashMap<GattTarget, Boolean>();
            mConnectingWatch = watch;
        }

        /**
         * Marking the same target twice leaves one entry, so two overlapping reads of one target
         * get only one forwarded reply.
         */
        public void enableReadNotify(GattTarget target) {
            mReadNotifyMap.put(target, true);
        }

        public void enableWriteNotify(GattTarget target) {
            mWriteNotifyMap.put(target, true);
        }

        /**
         * isNotifyWriteCcc adds a one-shot descriptor-reply mark, left alone if already present;
         * enabled adds or removes the lasting change-notification mark. Calling with enabled false
         * for a target never enabled leaves the maps unchanged.
         */
        public void enableWriteCccNotify(GattTarget target, boolean isNotifyWriteCcc, boolean enabled) {
            if (isNotifyWriteCcc) {
                if (!mWriteCccNotifyMap.containsKey(target)) {
                    mWriteCccNotifyMap.put(target, true);
                }
            }
            if (!enabled) {
                if (mChangeNotifyMap.containsKey(target)) {
                    mChangeNotifyMap.remove(target);
                }
            } else if (!mChangeNotifyMap.containsKey(target)) {
                mChangeNotifyMap.put(target, true);
            }
        }

        /**
         * Forwards a write reply only when the target is marked and clears the mark first, so each
         * write request yields at most one WriteResponse. For example, two BasicSetting writes
         * sent before any reply share one mark: the first onWriteSettingForBasic is forwarded and
         * the second is dropped.
         */
        private void notifyWriteResponse(int status, GattTarget target) {
            if (!mWriteNotifyMap.containsKey(target)) {
                return;
            }
            mWriteNotifyMap.remove(target);
            ConnectingWatch.sendWriteResponse(mConnectingWatch, convertGattResult(status), target);
        }

        /**
         * One-shot in the same way as notifyWriteResponse, but for descriptor replies and
         * WriteCCCResponse events.
         */
        private void notifyWriteCccResponse(int status, GattTarget target) {
            if (!mWriteCccNotifyMap.containsKey(target)) {
                return;
            }
            mWriteCccNotifyMap.remove(target);
            ConnectingWatch.sendWriteCCCResponse(mConnectingWatch, convertGattResult(status), target);
        }

        /**
         * One-shot read reply: a read callback arriving without a mark, such as a second reply to
         * a single request, produces no event.
         */
        private void notifyReadResponse(int status, GattTarget target, byte[] value) {
               if (!mReadNotifyMap.containsKey(target)) {
                return;
            }
            mReadNotifyMap.remove(target);
            ConnectingWatch.sendUpdatedResponse(mConnectingWatch, convertGattResult(status), target, value);
        }

        @Override
        public void onReadSettingForBLE(int status, byte[] value, boolean isBondingSetting) {
            notifyReadResponse(status, GattTarget.BLESetting, value);
        }


        /**
         * isBondingSetting is ignored here as well.
         */
        @Override
        public void onWriteSettingForBLE(int status, boolean isBondingSetting) {
            notifyWriteResponse(status, GattTarget.BLESetting);
        }

        @Override
        public void onReadSettingForBasic(int status, byte[] value) {
            notifyReadResponse(status, GattTarget.BasicSetting, value);
        }

        @Override
        public void onWriteSettingForBasic(int status) {
            notifyWriteResponse(status, GattTarget.BasicSetting);
        }

        @Override
        public void onReadSettingForALM(int status, byte[] value) {
            notifyReadResponse(status, GattTarget.AlarmSetting, value);
        }

        @Override
        public void onWriteSettingForALM(int status) {
            notifyWriteResponse(status, GattTarget.AlarmSetting);
        }

        @Override
        public void onReadSettingForTMR(int status, byte[] value) {
            notifyReadResponse(status, GattTarget.TimerSetting, value);
        }

        @Override
        public void onWriteSettingForTMR(int status) {
            notifyWriteResponse(status, GattTarget.TimerSetting);
        }

        /**
         * The reported enabled value is not used; the WriteCCCResponse depends only on the status
         * and the one-shot mark.
         */
        @Override
        public void onWriteWfsSettingForHandSetCcc(int status, boolean enabled) {
            notifyWriteCccResponse(status, GattTarget.HandSetSetting);
        }

        @Override
        public void onWriteSettingForHandSet(int status) {
            notifyWriteResponse(status, GattTarget.HandSetSetting);
        }

        /**
         * Change notifications are not one-shot: each one is sent with Success while
         * HandSetSetting stays in the change map.
         */
        @Override
        public void onChangedWfsSettingForHandSet(byte[] value) {
            if (mChangeNotifyMap.containsKey(GattTarget.HandSetSetting)) {
                ConnectingWatch.sendUpdatedResponse(mConnectingWatch, GattResult.Success, GattTarget.HandSetSetting, value);
            }
        }

        /**
         * The unit from the callback is ignored, so every reply goes to SettingForSTW.
         */
        @Override
        public void onReadSettingForSTW(int status, int unit, byte[] value) {
            notifyReadResponse(status, GattTarget.SettingForSTW, value);
        }

        @Override
        public void onWriteSettingForSTW(int status) {
            notifyWriteResponse(status, GattTarget.SettingForSTW);
        }

        @Override
        public void onReadActivityFace(int status, byte[] value) {
            notifyReadResponse(status, GattTarget.ActivityFace, value);
        }

        @Override
        public void onWriteActivityFace(int status) {
            notifyWriteResponse(status, GattTarget.ActivityFace);
        }

        /**
         * Unlike the other read callbacks, this one skips the pending-read map: every
         * activity-item read reply is forwarded, and the mark set by requestReadActivityItem is
         * not cleared here.
         */
        @Override
        public void onReadActivityItem(int status, byte[] value) {
            ConnectingWatch watch = ConnectingWatch.this;
            ConnectingWatch.sendUpdatedResponse(watch, watch.convertGattResult(status), GattTarget.ActivityItem, value);
        }

        @Override
        public void onWriteActivityItem(int status) {
            notifyWriteResponse(status, GattTarget.ActivityItem);
        }

        @Override
        public void onReadSettingForSTWTargetTime(int status, byte[] value) {
            notifyReadResponse(status, GattTarget.STWTargetTimeSetting, value);
        }

        @Override
        public void onWriteSettingForSTWTargetTime(int status) {
            notifyWriteResponse(status, GattTarget.STWTargetTimeSetting);
        }

        @Override
        public void onReadSettingForSTWTargetLastTime(int status, byte[] value) {
            notifyReadResponse(status, GattTarget.STWTargetLastTimeSetting, value);
        }

        @Override
        public void onWriteSettingForSTWTargetLastTime(int status) {
            notifyWriteResponse(status, GattTarget.STWTargetLastTimeSetting);
        }

        @Override
        public void onReadSettingForProgramTMR(int status, byte[] value) {
            notifyReadResponse(status, GattTarget.ProgramTMRSetting, value);
        }

        @Override
        public void onWriteSettingForProgramTMR(int status) {
            notifyWriteResponse(status, GattTarget.ProgramTMRSetting);
        }

        @Override
        public void onReadSettingForSTWConnectionParameter(int status, byte[] value) {
            notifyReadResponse(status, GattTarget.STWConnectionParameterSetting, value);
        }

        @Override
        public void onWriteSettingForSTWConnectionParameter(int status) {
            notifyWriteResponse(status, GattTarget.STWConnectionParameterSetting);
        }

        @Override
        public void onReadSTWControl(int status, byte[] value) {
            notifyReadResponse(status, GattTarget.STWControl, value);
        }

        /**
         * Forwarded only while STWControl notifications are enabled through
         * requestWriteSTWControllCCC.
         */
        @Override
        public void onChangedSTWControl(byte[] value) {
            HashMap<GattTarget, Boolean> map = mChangeNotifyMap;
            GattTarget target = GattTarget.STWControl;
            if (map.containsKey(target)) {
                ConnectingWatch.sendUpdatedResponse(mConnectingWatch, GattResult.Success, target, value);
            }
        }

        @Override
        public void onReadSettingForExercise(int status, byte[] value) {
            notifyReadResponse(status, GattTarget.ExerciseSetting, value);
        }

        @Override
        public void onWriteSettingForExercise(int status) {
            notifyWriteResponse(status, GattTarget.ExerciseSetting);
        }

        @Override
        public void onReadSettingForFish(int status, byte[] value) {
            notifyReadResponse(status, GattTarget.FishSetting, value);
        }

        @Override
        public void onWriteSettingForFish(int status) {
            notifyWriteResponse(status, GattTarget.FishSetting);
        }

        /**
         * Maps the reply's unit back to a target: 0 and 1 to TideData and 2 to 5 to the QW3482
         * targets, so unit 3 answers TideDataQW3482User1. Any other value, including negative
         * bytes, falls to the default branch.
         */
        @Override
        public void onReadTideData(int status, byte unit, byte[] value) {
            GattTarget target = null;
            switch (unit) {
                case 0:
                case 1:
                    target = GattTarget.TideData;
                    break;
                case 2:
                    target = GattTarget.TideDataQW3482TideSetting;
                    break;
                case 3:
                    target = GattTarget.TideDataQW3482User1;
                    break;
                case 4:
                    target = GattTarget.TideDataQW3482User2;
                    break;
                case 5:
                    target = GattTarget.TideDataQW3482User3;
                    break;
                // Picks the first marked tide read in a fixed order, TideData first; if none is
                // marked, the reply is logged and dropped.
                default:
                    // Unknown unit: fall back to whichever tide request is pending
                    if (mReadNotifyMap.containsKey(GattTarget.TideData)) {
                        target = GattTarget.TideData;
                    } else if (mReadNotifyMap.containsKey(GattTarget.TideDataQW3482TideSetting)) {
                        target = GattTarget.TideDataQW3482TideSetting;
                    } else if (mReadNotifyMap.containsKey(GattTarget.TideDataQW3482User1)) {
                        target = GattTarget.TideDataQW3482User1;
                    } else if (mReadNotifyMap.containsKey(GattTarget.TideDataQW3482User2)) {
                        target = GattTarget.TideDataQW3482User2;
                    } else if (mReadNotifyMap.containsKey(GattTarget.TideDataQW3482User3)) {
                        target = GattTarget.TideDataQW3482User3;
                    } else {
                        target = null;
                    }
                    Log.w(Log.Tag.OTHER, "AndroidConnectingWatch OnReadTideData() unknown unit=" + (int)unit + ", target=" + target);
                    if (target == null) {
                        return;
                    }
                    break;
            }
            // The chosen target must still be marked for notifyReadResponse to forward it.
            notifyReadResponse(status, target, value);
        }

        /**
         * Write-side twin of onReadTideData, with the same unit mapping and the write marks
         * consulted in the default branch.
         */
        @Override
        public void onWriteTideData(int status, byte unit) {
            GattTarget target = null;
            switch (unit) {
                case 0:
                case 1:
                    target = GattTarget.TideData;
                    break;
                case 2:
                    target = GattTarget.TideDataQW3482TideSetting;
                    break;
                case 3:
                    target = GattTarget.TideDataQW3482User1;
                    break;
                case 4:
                    target = GattTarget.TideDataQW3482User2;
                    break;
                case 5:
                    target = GattTarget.TideDataQW3482User3;
                    break;
                // Falls back to the first marked tide write in the same fixed order, or logs and
                // drops the reply when none is marked.
                default:
                    // Unknown unit: fall back to whichever tide request is pending
                    if (mWriteNotifyMap.containsKey(GattTarget.TideData)) {
                        target = GattTarget.TideData;
                    } else if (mWriteNotifyMap.containsKey(GattTarget.TideDataQW3482TideSetting)) {
                        target = GattTarget.TideDataQW3482TideSetting;
                    } else if (mWriteNotifyMap.containsKey(GattTarget.TideDataQW3482User1)) {
                        target = GattTarget.TideDataQW3482User1;
                    } else if (mWriteNotifyMap.containsKey(GattTarget.TideDataQW3482User2)) {
                        target = GattTarget.TideDataQW3482User2;
                    } else if (mWriteNotifyMap.containsKey(GattTarget.TideDataQW3482User3)) {
                        target = GattTarget.TideDataQW3482User3;
                    } else {
                        target = null;
                    }
                    Log.w(Log.Tag.OTHER, "AndroidConnectingWatch OnWriteTideData() unknown unit=" + (int)unit + ", target=" + target);
                    if (target == null) {
                        return;
                    }
                    break;
            }
            notifyWriteResponse(status, target);
        }

        @Override
        public void onReadSettingForSensor(int status, byte[] value) {
            notifyReadResponse(status, GattTarget.SensorSetting, value);
        }

        @Override
        public void onWriteSettingForSensor(int status) {
            notifyWriteResponse(status, GattTarget.SensorSetting);
        }

        @Override
        public void onReadSettingForModeCustomize(int status, byte[] value) {
            notifyReadResponse(status, GattTarget.ModeCustomizeSetting, value);
        }

        @Override
        public void onWriteSettingForModeCustomize(int status) {
            notifyWriteResponse(status, GattTarget.ModeCustomizeSetting);
        }

        @Override
        public void onReadSettingForModeCustomize2(int status, byte[] value) {
            notifyReadResponse(status, GattTarget.ModeCustomize2Setting, value);
        }

        @Override
        public void onWriteSettingForModeCustomize2(int status) {
            notifyWriteResponse(status, GattTarget.ModeCustomize2Setting);
        }

        @Override
        public void onReadSettingForModeCustomize3(int status, byte[] value) {
            notifyReadResponse(status, GattTarget.ModeCustomize3Setting, value);
        }

        @Override
        public void onWriteSettingForModeCustomize3(int status) {
            notifyWriteResponse(status, GattTarget.ModeCustomize3Setting);
        }

        @Override
        public void onReadSettingForReminder(int status, byte[] value) {
            notifyReadResponse(status, GattTarget.ReminderSetting, value);
        }

        @Override
        public void onWriteSettingForReminder(int status) {
            notifyWriteResponse(status, GattTarget.ReminderSetting);
        }

        @Override
        public void onReadReminderName(int status, byte[] value) {
            notifyReadResponse(status, GattTarget.ReminderName, value);
        }

        @Override
        public void onWriteReminderName(int status) {
            notifyWriteResponse(status, GattTarget.ReminderName);
        }

        @Override
        public void onReadCountDownAlarmName(int status, byte[] value) {
            notifyReadResponse(status, GattTarget.CountDownAlarmName, value);
        }

        @Override
        public void onWriteCountDownAlarmName(int status) {
            notifyWriteResponse(status, GattTarget.CountDownAlarmName);
        }

        @Override
        public void onReadSettingForCountDownAlarm(int status, byte[] value) {
            notifyReadResponse(status, GattTarget.CountDownAlarmSetting, value);
        }

        @Override
        public void onWriteSettingForCountDownAlarm(int status) {
            notifyWriteResponse(status, GattTarget.CountDownAlarmSetting);
        }

        @Override
        public void onReadSettingForRunModeFace(int status, byte[] value) {
            notifyReadResponse(status, GattTarget.RunModeFaceSetting, value);
        }

        @Override
        public void onWriteSettingForRunModeFace(int status) {
            notifyWriteResponse(status, GattTarget.RunModeFaceSetting);
        }

        @Override
        public void onReadSettingForCustomAlert(int status, byte[] value) {
            notifyReadResponse(status, GattTarget.CustomAlertSetting, value);
        }

        @Override
        public void onWriteSettingForCustomAlert(int status) {
            notifyWriteResponse(status, GattTarget.CustomAlertSetting);
        }

        @Override
        public void onReadSettingForRunMeasurement(int status, byte[] value) {
            notifyReadResponse(status, GattTarget.RunMeasurementSetting, value);
        }

        @Override
        public void onWriteSettingForRunMeasurement(int status) {
            notifyWriteResponse(status, GattTarget.RunMeasurementSetting);
        }

        @Override
        public void onReadSettingForHeartRateMonitor(int status, byte[] value) {
            notifyReadResponse(status, GattTarget.HeartRateMonitorSetting, value);
        }

        @Override
        public void onWriteSettingForHeartRateMonitor(int status) {
            notifyWriteResponse(status, GattTarget.HeartRateMonitorSetting);
        }

        @Override
        public void onReadSettingForNotificationMethod(int status, byte[] value) {
            notifyReadResponse(status, GattTarget.NotificationMethodSetting, value);
        }

        @Override
        public void onWriteSettingForNotificationMethod(int status) {
            notifyWriteResponse(status, GattTarget.NotificationMethodSetting);
        }

        @Override
        public void onReadSettingForTargetValue(int status, byte[] value) {
            notifyReadResponse(status, GattTarget.TargetValueSetting, value);
        }

        @Override
        public void onWriteSettingForTargetValue(int status) {
            notifyWriteResponse(status, GattTarget.TargetValueSetting);
        }

        @Override
        public void onReadTimerName(int status, byte[] value) {
            notifyReadResponse(status, GattTarget.TimerName, value);
        }

        @Override
        public void onWriteTimerName(int status) {
            notifyWriteResponse(status, GattTarget.TimerName);
        }

        @Override
        public void onReadSettingForUserProfile(int status, byte[] value) {
            notifyReadResponse(status, GattTarget.UserProfileSetting, value);
        }

        @Override
        public void onWriteSettingForUserProfile(int status) {
            notifyWriteResponse(status, GattTarget.UserProfileSetting);
        }

        @Override
        public void onReadSettingForMarkingNaviPoint(int status, byte[] value) {
            notifyReadResponse(status, GattTarget.MarkingNaviPointSetting, value);
        }

        @Override
        public void onWriteSettingForMarkingNaviPoint(int status) {
            notifyWriteResponse(status, GattTarget.MarkingNaviPointSetting);
        }

        /**
         * Drops the first byte regardless of its value and reports the rest as CityNameForHarbor:
         * a reply {16, 0x41, 0x42} becomes {0x41, 0x42}. Replies for other city-name units are
         * reported the same way whenever a CityNameForHarbor read is marked.
         */
        @Override
        public void onReadCityName(int status, byte[] value) {
            // Drop the leading unit byte
            byte[] bData = new byte[value.length - 1];
            System.arraycopy(value, 1, bData, 0, value.length - 1);
            notifyReadResponse(status, GattTarget.CityNameForHarbor, bData);
        }

        /**
         * Units 0 to 11 are accepted without a reply, unit 16 completes the harbor write, and any
         * other unit is only logged.
         */
        @Override
        public void onWriteCityName(int status, byte unit) {
            switch (unit) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                    break;
                case 16:
                    notifyWriteResponse(status, GattTarget.CityNameForHarbor);
                    break;
                default:
                    Log.w(Log.Tag.OTHER, "AndroidConnectingWatch OnWriteCityName() unknown unit=" + (int)unit);
                    break;
            }
        }

        /**
         * Version information is read-only here; replies go to AirDataVersionInformation.
         */
        @Override
        public void onReadVersionInformation(int status, byte[] value) {
            notifyReadResponse(status, GattTarget.AirDataVersionInformation, value);
        }

        @Override
        public void onReadWatchFace(int status, byte[] value) {
            notifyReadResponse(status, GattTarget.WatchFace, value);
        }

        @Override
        public void onWriteWatchFace(int status) {
            notifyWriteResponse(status, GattTarget.WatchFace);
        }

        @Override
        public void onReadTrainingAlert(int status, byte[] value) {
            notifyReadResponse(status, GattTarget.TrainingAlert, value);
        }

        @Override
        public void onWriteTrainingAlert(int status) {
            notifyWriteResponse(status, GattTarget.TrainingAlert);
        }

        @Override
        public void onReadWatchCondition(int status, byte[] value) {
            notifyReadResponse(status, GattTarget.WatchCondition, value);
        }

        @Override
        public void onReadActivityList(int status, byte[] value) {
            notifyReadResponse(status, GattTarget.ActivityList, value);
        }

        @Override
        public void onWriteActivityList(int status) {
            notifyWriteResponse(status, GattTarget.ActivityList);
        }

        @Override
        public void onReadPhysicalSettings(int status, byte[] value) {
            notifyReadResponse(status, GattTarget.PhysicalSettings, value);
        }

        @Override
        public void onWritePhysicalSettings(int status) {
            notifyWriteResponse(status, GattTarget.PhysicalSettings);
        }

        @Override
        public void onReadOperationLog(int status, byte[] value) {
            notifyReadResponse(status, GattTarget.OperationLog, value);
        }

        @Override
        public void onReadSmartAlarm(int status, byte[] value) {
            notifyReadResponse(status, GattTarget.SmartAlarm, value);
        }

        @Override
        public void onWriteSmartAlarm(int status) {
            notifyWriteResponse(status, GattTarget.SmartAlarm);
        }

        @Override
        public void onReadActivitySettings(int status, byte[] value) {
            notifyReadResponse(status, GattTarget.ActivitySettings, value);
        }

        @Override
        public void onWriteActivitySettings(int status) {
            notifyWriteResponse(status, GattTarget.ActivitySettings);
        }

        @Override
        public void onReadFormAlert(int status, byte[] value) {
            notifyReadResponse(status, GattTarget.FormAlert, value);
        }

        @Override
        public void onWriteFormAlert(int status) {
            notifyWriteResponse(status, GattTarget.FormAlert);
        }

        @Override
        public void onReadSettingForPaceGuide(int status, byte[] value) {
            notifyReadResponse(status, GattTarget.PaceGuideSetting, value);
        }

        @Override
        public void onWriteSettingForPaceGuide(int status) {
            notifyWriteResponse(status, GattTarget.PaceGuideSetting);
        }

        @Override
        public void onReadActivityWidgetList(int status, byte[] value) {
            notifyReadResponse(status, GattTarget.ActivityWidgetList, value);
        }

        @Override
        public void onWriteActivityWidgetList(int status) {
            notifyWriteResponse(status, GattTarget.ActivityWidgetList);
        }

        @Override
        public void onReadWidgetList(int status, byte[] value) {
            notifyReadResponse(status, GattTarget.WidgetList, value);
        }

        @Override
        public void onWriteWidgetList(int status) {
            notifyWriteResponse(status, GattTarget.WidgetList);
        }
    }

}
