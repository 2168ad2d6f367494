/*
 * Connects a Bluetooth GATT client service's watch-data callbacks to a Flutter method channel, in
 * both directions. A single lazily built instance registers itself with the service; each
 * overridden callback packs its arguments into a HashMap and sends it through the plugin's
 * invokeEvent, prefixed with the class's simple name. Calls from Dart enter through receiveMethod,
 * which dispatches on the method name to private helpers. Those helpers start transfers on the
 * connected watch's servers, query or delete stored data, schedule download work, and read or
 * write preferences. A successful transfer completion passes through writeCache, which for some
 * data types stores a cache row and may wait for a location fix before the completion event is
 * sent. The static key buffer and GPS status coordinate that wait across overlapping transfers.
 */
package com.dradania.casio_watch_lib;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import androidx.lifecycle.Observer;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.dradania.casiolib.airdata.cep.CEPData;
import com.dradania.casiolib.airdata.cep.CEPDownloadWorker;
import com.dradania.casiolib.airdata.course.CourseData;
import com.dradania.casiolib.airdata.lle.LLEData;
import com.dradania.casiolib.airdata.lle.LLEDownloadWorker;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.WatchDataManager.LLEType;
import com.dradania.casiolib.application.WatchDataManager.WatchDataInfo;
import com.dradania.casiolib.application.WatchDataManager.WatchDataType;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.ble.client.BleConfigurationServer;
import com.dradania.casiolib.ble.client.ConnectWatchClient;
import com.dradania.casiolib.ble.client.ConvoyDataReceiveServer;
import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.ble.client.LLEDataSyncServer;
import com.dradania.casiolib.ble.client.WatchConfigurations;
import com.dradania.casiolib.ble.client.WatchDataForLogReceiver;
import com.dradania.casiolib.ble.client.WatchDataForQW3475LogReceiver;
import com.dradania.casiolib.ble.client.WatchDataForQW3515LifelogReceiver;
import com.dradania.casiolib.ble.client.WatchDataForQW3515LogReceiver;
import com.dradania.casiolib.ble.client.WatchDataWriter;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.location.LocationClient;
import com.dradania.casiolib.util.CasioLibDBHelper;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Extending the service's user-interface base lets the constructor register this object, after
 * which the service delivers its on... callbacks here; every public callback either forwards an
 * event to Dart or does nothing.
 */
public class WatchDataManager extends GattClientService.WatchDataUserInterfaceBase {

    /**
     * Unit value meaning all data; startOperationLogDataTransmit always passes it as the fixed
     * second argument, and also as the third when all data is requested.
     */
    private static final int DRSP_UNIT_RECEIVE_ALL_DATA = 0;

    /**
     * Third argument of the operation-log transfer when the caller did not ask for all data, so
     * that only data not yet sent is requested.
     */
    private static final int DRSP_UNIT_RECEIVE_UNTRANSMITTED_DATA = 1;

    /**
     * Built on the first getInstance call and then kept for the process, so every callback and
     * channel call shares one object and one service registration.
     */
    private static WatchDataManager instance;
    /**
     * Static so that the location callback started in writeCache can reach it through
     * getDBHelper3; it is null until the first instance is built.
     */
    private static CWLDBHelper mDBHelper;
    /**
     * Creation times in milliseconds of cache rows written without a location; when the pending
     * GPS load ends, each listed row gets its delayed data rewritten and the list is cleared.
     * Adding, iterating and clearing all happen inside synchronized(mKeyBuff) blocks, so a row
     * added while a load runs is still patched.
     */
    private static List<Long> mKeyBuff;
    /**
     * GPS load state shared by writeCache and its location callback: 0 after construction, set to
     * 1 when a load starts and to 2 when its first result arrives. Volatile, so a value written on
     * one thread, such as the main-looper thread that delivers the location, is seen by the
     * others.
     */
    private static volatile int mGPSStatus;
    /**
     * Taken from the Library singleton at construction; every later service call in this class
     * goes through this reference.
     */
    GattClientService mService;

    /**
     * The service reference must be read before the registration that follows uses it. The static
     * helper, key buffer and status are reset here, and getInstance keeps this constructor from
     * running more than once while the instance is held.
     */
    private WatchDataManager() {
        mService = Library.getInstance().mService;
        mService.addWatchDataUserInterface(this);

        mDBHelper = CWLDBHelper.getInstance(CasioWatchLibPlugin.getApplicationContext());

        mKeyBuff = Collections.synchronizedList(new ArrayList<>());
        mGPSStatus = 0;

    }

    /**
     * Reports a download result as a WatchDataDownloaded event holding the enum name and the
     * success flag. It runs from the WorkManager observers through relayWatchDataDownloaded, and
     * runs directly with false for types that cannot be downloaded.
     */
    private void OnWatchDataDownloaded(WatchData watchData, boolean isSucceeded) {
        HashMap args = new HashMap();

        args.put("WatchData", watchData.toString());
        args.put("Success", isSucceeded);

        invokeEvent("WatchDataDownloaded", args);
    }

    /**
     * Static relay that the anonymous WorkManager observers in startDownloadWatchData call,
     * passing WatchDataManager.this explicitly as the target.
     */
    public static void relayWatchDataDownloaded(WatchDataManager self, WatchData watchData, boolean isSucceeded) {
        self.OnWatchDataDownloaded(watchData,isSucceeded);
    }
    /**
     * Static relay used by the location callback in writeCache to send the delayed completion
     * event for the transfer that started the GPS load.
     */
    public static void relayWatchDataTransmitCompleted(WatchDataManager self, Map delayDataMap, HashMap args) {
        self.callWatchDataTransmitCompleted(delayDataMap,args);
    }

    /**
     * Copies Latitude and Longitude from the delayed map into the caller's args map, changing that
     * map, and then sends the event. As a result, every success event sent through writeCache
     * carries coordinates, which are 0.0 when no location was used.
     */
    private void callWatchDataTransmitCompleted(Map delayDataMap, HashMap args) {
        args.put("Latitude", delayDataMap.get("Latitude"));
        args.put("Longitude", delayDataMap.get("Longitude"));

        invokeEvent("WatchDataTransmitCompleted", args);
    }

    /**
     * Builds the event name from the runtime simple class name, so for example
     * "WatchDataDownloaded" is sent as "WatchDataManager.WatchDataDownloaded".
     */
    private void invokeEvent(String aMethod, HashMap args) {
        CasioWatchLibPlugin.invokeEvent(getClass().getSimpleName() + "." + aMethod, args);
    }

    /**
     * Read by the location callback in writeCache to tell whether a load result has already been
     * handled.
     */
    public static int getGPSStatus() {
        return mGPSStatus;
    }

    /**
     * Set to 2 by the location callback once it handles a result.
     */
    public static void setGPSStatus(int GPSStatus) {
        mGPSStatus = GPSStatus;
    }

    /**
     * Returns the live shared list, not a copy; code that iterates it should hold its lock, as
     * writeCache does.
     */
    public static List getKeyBuff() {
        return mKeyBuff;
    }

    /**
     * Returns the static helper set in the constructor; null before getInstance has run once.
     */
    public static CWLDBHelper getDBHelper3() {
        return mDBHelper;
    }

    /**
     * Lazy creation: the first call builds the instance and registers it with the service, and
     * later calls return that same object.
     */
    public static WatchDataManager getInstance() {
        if ( instance == null ) {
            instance = new WatchDataManager();
        }
        return instance;
    }

    /**
     * Service type to channel enum, through WatchData.getWatchData; null when no constant maps to
     * the given type.
     */
    private WatchData convertWatchData( WatchDataType watchDataType ) {
        return WatchData.getWatchData( watchDataType );
    }

    /**
     * Channel enum to service type; each WatchData constant carries exactly one WatchDataType.
     */
    private WatchDataType convertWatchData( WatchData watchData ) {
        return watchData.getWatchDataType();
    }

    /**
     * Service LLE type to channel enum by linear search; null when no constant matches.
     */
    private LLEDataType convertLLEType( LLEType lleType ) {
        return LLEDataType.getLLEData( lleType );
    }

    /**
     * Translates the watch's mission-log command code, so 0x01 gives Start, 0x02 Continue and 0x03
     * Stop. Callers pass a byte widened to int, so a negative byte or any other code gives
     * NoFunction.
     */
    public static MissionLogCommand getMissionLogCommand(int aCommandId) {
        if ( aCommandId == 0x01 ) {
            return MissionLogCommand.Start;
        } else if ( aCommandId == 0x02 ) {
            return MissionLogCommand.Continue;
        } else if ( aCommandId == 0x03 ) {
            return MissionLogCommand.Stop;
        } else {
            return MissionLogCommand.NoFunction;
        }
    }

    /**
     * Maps a numeric transmit or delete result code to a reason name sent to Dart. For example, -3
     * gives NoData and 2 gives LowTemperature, while 0, which startDeleteWatchData passes, and any
     * other unlisted code give Unknown.
     */
    public static WatchDataCannotTransmitReason getWatchDataCannotTransmitReason(int aReason) {
        if ( aReason == -1 ) {
            return WatchDataCannotTransmitReason.Unknown;
        } else if ( aReason == -2 ) {
            return WatchDataCannotTransmitReason.CancelRequest;
        } else if ( aReason == -3 ) {
            return WatchDataCannotTransmitReason.NoData;
        } else if ( aReason == 1 ) {
            return WatchDataCannotTransmitReason.LowBattery;
        } else if ( aReason == 2 ) {
            return WatchDataCannotTransmitReason.LowTemperature;
        } else {
            return WatchDataCannotTransmitReason.Unknown;
        }
    }

    /**
     * The date string is built only for the debug log, and a null end time logs as an empty
     * string. Unlike the other callbacks, the event goes to BleManager.onMissionLogUpdated rather
     * than to invokeEvent.
     */
    @Override
    public void onMissionLogReceived(BluetoothDevice aDevice, byte aCommandId, Calendar aEndDateAndTime) {

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd:HH:mm:sss.sss");
        String ymdhms = (aEndDateAndTime != null) ? sdf.format(aEndDateAndTime.getTime()) : "";
        Log.d(Log.Tag.OTHER,"onMissionLogReceived aDevice="+aDevice+" aCommandId="+aCommandId+" ymdhms="+ymdhms+" aEndDateAndTime="+aEndDateAndTime);

        HashMap args = new HashMap();
        args.put( "Watch", BleManager.getInstance().watchMap(mService.getWatchInfo(aDevice)) );
        args.put( "MissionLogCommand", getMissionLogCommand(aCommandId).toString() );
        args.put( "EndDateAndTime", CasioWatchLibUtil.getStringForInvoke(aEndDateAndTime) );
        BleManager.getInstance().onMissionLogUpdated( args );
    }

    /**
     * The service calls this when a delete on the watch ends, and startDeleteWatchData also calls
     * it directly, with a null device and COURSE, to report a delete it could not start.
     */
    @Override
    public void onWatchDataDeleteCompleted(BluetoothDevice aDevice, WatchDataType aWatchDataType, boolean aSucceed, int aReason ) {
        HashMap args = new HashMap();
        args.put( "Watch", BleManager.getInstance().watchMap(mService.getWatchInfo(aDevice)) );
        args.put( "WatchData", convertWatchData(aWatchDataType).toString() );
        args.put( "Success", aSucceed );
        args.put( "Reason", getWatchDataCannotTransmitReason(aReason).toString() );

        invokeEvent("WatchDataDeleteCompleted", args);
    }
    /**
     * Empty: the request to transmit chosen log headers travels the other way, through
     * selectLogHeaderAndTransmit.
     */
    @Override
    public void onSelectLogHeaderAndTransmit(BluetoothDevice aDevice, List<Calendar> aCalendar) {
    }


    /**
     * Asks Dart whether the watch's offered data should be transmitted; the answer comes back
     * through the SetWatchDataTransmitAskResult channel method.
     */
    @Override
    public void onWatchDataTransmitAsked(BluetoothDevice aDevice, WatchDataType aWatchDataType) {
        HashMap args = new HashMap();
        args.put( "Watch", BleManager.getInstance().watchMap(mService.getWatchInfo(aDevice)) );
        args.put( "WatchData", convertWatchData(aWatchDataType).toString() );

        Log.d(Log.Tag.OTHER, "onWatchDataTransmitAsked aDevice=" + aDevice + " args=" + args);

        invokeEvent("WatchDataTransmitAsked", args);
    }

    /**
     * A cancel request from the watch produces no event here.
     */
    @Override
    public void onWatchDataTransmitCancelRequest(BluetoothDevice aDevice, WatchDataType aWatchDataType) {
    }

    /**
     * The overload without a total still sets WatchDataLifeLogCount, to 1, so listeners always
     * find the key.
     */
    @Override
    public void onWatchDataTransmitStarted(BluetoothDevice aDevice, WatchDataType aWatchDataType) {
        HashMap args = new HashMap();
        args.put( "Watch", BleManager.getInstance().watchMap(mService.getWatchInfo(aDevice)) );
        args.put( "WatchData", convertWatchData(aWatchDataType).toString() );
        args.put("WatchDataLifeLogCount", 1);

        Log.d(Log.Tag.OTHER, "onWatchDataTransmitStarted aDevice=" + aDevice + " args=" + args);

        invokeEvent("WatchDataTransmitStarted", args);
    }

    /**
     * Same event as the overload above, with the watch-supplied Total passed as
     * WatchDataLifeLogCount.
     */
    @Override
    public void onWatchDataTransmitStarted(BluetoothDevice aDevice, WatchDataType aWatchDataType, int Total) {
        HashMap args = new HashMap();
        args.put( "Watch", BleManager.getInstance().watchMap(mService.getWatchInfo(aDevice)) );
        args.put( "WatchData", convertWatchData(aWatchDataType).toString() );
        args.put("WatchDataLifeLogCount", Total);

        Log.d(Log.Tag.OTHER, "onWatchDataTransmitStarted aDevice=" + aDevice + " args=" + args);

        invokeEvent("WatchDataTransmitStarted", args);
    }

    /**
     * Cancel takes priority, then progress below 100 means Transmitting and anything else means
     * Completed. For example, 40 with aCanceled gives Canceled, 40 without it gives Transmitting,
     * and 100 gives Completed.
     */
    @Override
    public void onWatchDataTransmitProgressUpdated(BluetoothDevice aDevice, WatchDataType aWatchDataType, int aProgress, boolean aCanceled) {
        WatchDataTransmitProgressState lState = aCanceled ? WatchDataTransmitProgressState.Canceled :
                ( aProgress < 100 ? WatchDataTransmitProgressState.Transmitting :
                        WatchDataTransmitProgressState.Completed );
        HashMap args = new HashMap();
        args.put( "Watch", BleManager.getInstance().watchMap(mService.getWatchInfo(aDevice)) );
        args.put( "WatchData", convertWatchData(aWatchDataType).toString() );
        args.put( "ProgressState", lState.toString() );
        args.put( "Progress", aProgress );
        args.put("WatchDataLifeLogCount", 1);

        Log.d(Log.Tag.OTHER, "onWatchDataTransmitProgressUpdated aDevice=" + aDevice + " args=" + args);

        invokeEvent( "WatchDataTransmitProgressUpdated", args );
    }

    /**
     * Same state logic as the overload above; the only difference is the Total count.
     */
    @Override
    public void onWatchDataTransmitProgressUpdated(BluetoothDevice aDevice, WatchDataType aWatchDataType, int aProgress, boolean aCanceled, int Total) {
        WatchDataTransmitProgressState lState = aCanceled ? WatchDataTransmitProgressState.Canceled :
                ( aProgress < 100 ? WatchDataTransmitProgressState.Transmitting :
                        WatchDataTransmitProgressState.Completed );
        HashMap args = new HashMap();
        args.put( "Watch", BleManager.getInstance().watchMap(mService.getWatchInfo(aDevice)) );
        args.put( "WatchData", convertWatchData(aWatchDataType).toString() );
        args.put( "ProgressState", lState.toString() );
        args.put( "Progress", aProgress );
        args.put("WatchDataLifeLogCount", Total);

        Log.d(Log.Tag.OTHER, "onWatchDataTransmitProgressUpdated aDevice=" + aDevice + " args=" + args);

        invokeEvent( "WatchDataTransmitProgressUpdated", args );
    }

    /**
     * Also sends the LLE satellite system name; the count is fixed at 1, as in the overload
     * without a total.
     */
    @Override
    public void onWatchDataTransmitProgressUpdated(BluetoothDevice aDevice, WatchDataType aWatchDataType, int aProgress, boolean aCanceled, LLEType aLLEType) {
        WatchDataTransmitProgressState lState = aCanceled ? WatchDataTransmitProgressState.Canceled :
                ( aProgress < 100 ? WatchDataTransmitProgressState.Transmitting :
                        WatchDataTransmitProgressState.Completed );
        HashMap args = new HashMap();
        args.put( "Watch", BleManager.getInstance().watchMap(mService.getWatchInfo(aDevice)) );
        args.put( "WatchData", convertWatchData(aWatchDataType).toString() );
        args.put( "LLEType", convertLLEType(aLLEType).toString() );
        args.put( "ProgressState", lState.toString() );
        args.put( "Progress", aProgress );
        args.put("WatchDataLifeLogCount", 1);

        Log.d(Log.Tag.OTHER, "onWatchDataTransmitProgressUpdated aDevice=" + aDevice + " args=" + args);

        invokeEvent( "WatchDataTransmitProgressUpdated", args );
    }

    /**
     * No event is sent when the watch reports it has no data of the type.
     */
    @Override
    public void onWatchDataTransmitNoData(BluetoothDevice aDevice, WatchDataType aWatchDataType) {
    }

    @Override
    public void onWatchDataTransmitAskResult(BluetoothDevice aDevice, WatchDataType aWatchDataType, boolean aTransmit) {
        // Do nothing. Use notifyWatchDataTransmitAskResult()
        // when you want to send result to watch.
    }

    /**
     * The WatchData label depends on the device model. For example, GBD_H1000 is reported as
     * ActivityAndGpsLogQW3475 and GBX_100 as ActivityAndGpsLogQW3481; for a model not listed, the
     * WatchData key is left out of the event. The six byte arrays are passed through unparsed.
     */
    @Override
    public void onActivityAndGpsLogReceived(BluetoothDevice aDevice, byte[] aActLogHeaderData, byte[] aActLogData, byte[] aActLapData,
                                            byte[] aActWalkOneMinuteLapData, byte[] aGpsLogHeaderData, byte[] aGpsLogData) {
        WatchInfo watchInfo = mService.getWatchInfo(aDevice);
        CasioLibUtil.DeviceType deviceType = watchInfo.getDeviceType();
        HashMap args = new HashMap();
        args.put( "Watch", BleManager.getInstance().watchMap(watchInfo) );
        switch (deviceType) {
            case GBD_H1000:
                args.put( "WatchData", WatchData.ActivityAndGpsLogQW3475.toString() );
                break;
            case GBD_100:
            case GBD_200:
            case GBD_300:
            case GBX_100:
            case GBA_900:
            case GDG_B100:
                args.put( "WatchData", WatchData.ActivityAndGpsLogQW3481.toString() );
                break;
            case GBD_H2000:
            case DW_H5600:
            case GM_H5600:
            case GPR_H1000:
            case GBX_H5600:
            case DW_GH5600:
                args.put( "WatchData", WatchData.ActivityAndGpsLogQW3515.toString() );
                break;
            default:
                break;
        }
        args.put( "ACTLogHeaderData", aActLogHeaderData );
        args.put( "ACTLogData", aActLogData );
        args.put( "ACTLapData", aActLapData );
        args.put( "ActWalkOneMinuteLapData", aActWalkOneMinuteLapData );
        args.put( "GPSLogHeaderData", aGpsLogHeaderData );
        args.put( "GPSLogData", aGpsLogData );

        invokeEvent("ActivityAndGpsLogReceived", args);
    }

    /**
     * Only logs; nothing is forwarded to Dart.
     */
    @Override
    public void onAnalyticsDEXDataReceived(BluetoothDevice aDevice) {
        Log.d(Log.Tag.OTHER, "onAnalyticsDEXDataReceived aDevice=" + aDevice);
    }

    /**
     * The watch asks for DEX data, and the answer route depends on the host app's package name. If
     * it equals the fixed example package, Dart is asked through a DEXDataRequested event and
     * answers with SetDEXData; otherwise the library's own DEX data is sent to the watch directly.
     */
    @Override
    public void onDEXDataRequested(BluetoothDevice aDevice) {
        WatchInfo watchInfo = mService.getWatchInfo(aDevice);
        HashMap args = new HashMap();
        args.put( "Watch", BleManager.getInstance().watchMap(watchInfo) );
        String identifier = watchInfo.getDevice().getAddress();

        Log.d(Log.Tag.OTHER, "onDEXDataRequested aDevice=" + aDevice + " identifier=" + identifier + " watchInfo=" + watchInfo );

        Context context = CasioWatchLibPlugin.getApplicationContext();
        String packageName = context.getPackageName();
        Log.d(Log.Tag.OTHER, "onDEXDataRequested packageName=" + packageName);
        if( "com.dradania.casio_watch_lib_example".equals(packageName) ) {

            invokeEvent("DEXDataRequested", args);
        }
        else {
            // Both branches below call setDEXData, so the watch receives an answer even when there
            // is no data: an empty array in that case.
            byte[] dexData = DexServiceManager.getInstance().getDexData();
            Log.d(Log.Tag.OTHER, "onDEXDataRequested dexData.length=" + dexData.length );
            if( dexData.length > 0 ) {
                mService.setDEXData(identifier, dexData);
            }
            else {
                byte[] bdata = new byte[0];
                mService.setDEXData(identifier, bdata);
            }
        }
    }

    /**
     * Life-log bytes, user profile and physical settings are forwarded to Dart as raw arrays.
     */
    @Override
    public void onLifeLogReceived(BluetoothDevice aDevice, byte[] aValue, byte[] aUserProfileData, byte[] aPhysicalSettingsData ) {
        WatchInfo watchInfo = mService.getWatchInfo(aDevice);
        HashMap args = new HashMap();
        args.put( "Watch", BleManager.getInstance().watchMap(watchInfo) );
        args.put( "Value", aValue );
        args.put( "UserProfileData", aUserProfileData );
        args.put( "PhysicalSettingsData", aPhysicalSettingsData );

        invokeEvent("LifeLogReceived", args);
    }

    /**
     * Each header becomes a map with its count, size and ISO-8601 time, and list order is kept.
     * Dart sends chosen headers back through SelectLogHeaderAndTransmit, which parses the same
     * DateTime field.
     */
    @Override
    public void onLogHeaderDataReceived(BluetoothDevice aDevice, List<LogHeaderDataInfo> aLogHeaderDateList) {
        List logHeaderDataList = new ArrayList();
        for (LogHeaderDataInfo wLogHeaderDataInfo : aLogHeaderDateList) {
            HashMap logHeaderData = new HashMap();
            logHeaderData.put( "DataCount", wLogHeaderDataInfo.mDataCount );
            logHeaderData.put( "DataSize", wLogHeaderDataInfo.mDataSize );
            logHeaderData.put( "DateTime", CasioWatchLibUtil.getIso8601StringForInvoke( wLogHeaderDataInfo.mDate ) );
            logHeaderDataList.add( logHeaderData );
        }
        HashMap args = new HashMap();
        // A null device gives a null Watch entry instead of a lookup.
        args.put( "Watch", aDevice == null ? null : BleManager.getInstance().watchMap(mService.getWatchInfo(aDevice)) );
        args.put( "LogHeaderDataList", logHeaderDataList );

        invokeEvent("LogHeaderDataReceived", args);
    }

    /**
     * Each list is put only when it is non-null and non-empty, so Dart sees a missing key, not an
     * empty list, for an absent kind.
     */
    @Override
    public void onLogAndPointMemoryDataReceived(BluetoothDevice aDevice, List<LogDataInfo> aLogDateList, List<PointMemoryDataInfo> aPointMemoryDataList) {
        HashMap args = new HashMap();
        args.put( "Watch", aDevice == null ? null : BleManager.getInstance().watchMap(mService.getWatchInfo(aDevice)) );
        if( aLogDateList != null && !aLogDateList.isEmpty() ) {
            List logList = new ArrayList();
            for( LogDataInfo wLogDataInfo : aLogDateList) {
                HashMap wData = new HashMap();
                wData.put("LogHeaderDateTime", CasioWatchLibUtil.getIso8601StringForInvoke(wLogDataInfo.mLogHeaderDate));
                wData.put( "DateTime", CasioWatchLibUtil.getIso8601StringForInvoke( wLogDataInfo.mDate ) );
                wData.put( "Latitude", wLogDataInfo.mLatitude );
                wData.put( "Longitude", wLogDataInfo.mLongitude );
                wData.put( "Altitude", wLogDataInfo.mAltitude );
                wData.put( "Pressure", wLogDataInfo.mPressure );
                wData.put( "Temperature", wLogDataInfo.mTemperature );
                logList.add(wData);
            }
            args.put( "LogDataList", logList );
        }

        if( aPointMemoryDataList != null && !aPointMemoryDataList.isEmpty() ) {
            List pointMemoryList = new ArrayList();
            for (PointMemoryDataInfo wPointMemoryDataInfo : aPointMemoryDataList) {
                HashMap wData = new HashMap();
                wData.put("DateTime", CasioWatchLibUtil.getIso8601StringForInvoke(wPointMemoryDataInfo.mDate));
                wData.put("Latitude", wPointMemoryDataInfo.mLatitude);
                wData.put("Longitude", wPointMemoryDataInfo.mLongitude);
                wData.put("Altitude", wPointMemoryDataInfo.mAltitude);
                wData.put("Pressure", wPointMemoryDataInfo.mPressure);
                wData.put("Temperature", wPointMemoryDataInfo.mTemperature);
                wData.put("IconID", wPointMemoryDataInfo.mIconID);
                pointMemoryList.add(wData);
            }
            args.put("PointMemoryDataList", pointMemoryList);
        }

        invokeEvent("LogAndPointMemoryDataReceived", args);
    }

    /**
     * A successful transfer is not reported here. The args map, serialized to JSON, goes to
     * writeCache as the cache event text, and writeCache sends the completion event, possibly
     * later, with coordinates added. A failure is reported at once, without coordinates.
     */
    @Override
    public void onWatchDataTransmitCompleted(BluetoothDevice aDevice, WatchDataType aWatchDataType, boolean aSucceed, boolean aShowPopup, int aReason, byte[] aValue ) {
        HashMap args = new HashMap();
        args.put( "Watch", BleManager.getInstance().watchMap(mService.getWatchInfo(aDevice)) );
        args.put( "WatchData", convertWatchData(aWatchDataType).toString() );
        args.put( "Success", aSucceed );
        args.put( "ShowPopup", aShowPopup );
        args.put( "Reason", getWatchDataCannotTransmitReason(aReason).toString() );
        args.put("WatchDataLifeLogCount", 1);
        args.put("Value", aValue);

        if (aSucceed) {
            writeCache(aDevice, aWatchDataType, CasioWatchLibUtil.mapToJsonString(args), aValue, args);
        }
        else {
            invokeEvent("WatchDataTransmitCompleted", args);
        }
        Log.d(Log.Tag.OTHER, "onWatchDataTransmitCompleted aDevice=" + aDevice + " args=" + args);
    }

    /**
     * Same flow as the overload above, with the watch-supplied Total in WatchDataLifeLogCount.
     */
    @Override
    public void onWatchDataTransmitCompleted(BluetoothDevice aDevice, WatchDataType aWatchDataType, boolean aSucceed, boolean aShowPopup, int aReason, byte[] aValue, int Total ) {
        HashMap args = new HashMap();
        args.put( "Watch", BleManager.getInstance().watchMap(mService.getWatchInfo(aDevice)) );
        args.put( "WatchData", convertWatchData(aWatchDataType).toString() );
        args.put( "Success", aSucceed );
        args.put( "ShowPopup", aShowPopup );
        args.put( "Reason", getWatchDataCannotTransmitReason(aReason).toString() );
        args.put("WatchDataLifeLogCount", Total);
        args.put("Value", aValue);

        if (aSucceed) {
            writeCache(aDevice, aWatchDataType, CasioWatchLibUtil.mapToJsonString(args), aValue, args);
        }
        else {
            invokeEvent("WatchDataTransmitCompleted", args);
        }
        Log.d(Log.Tag.OTHER, "onWatchDataTransmitCompleted aDevice=" + aDevice + " args=" + args);
    }

    /**
     * Failure report raised inside this class rather than by the service. Its args lack ShowPopup,
     * Value and WatchDataLifeLogCount, and a null device gives a null Watch entry.
     */
    private void notifyOnWatchDataTransmitCompleted(BluetoothDevice aDevice, WatchData aWatchData, boolean aSucceed, WatchDataCannotTransmitReason aReason) {
        HashMap args = new HashMap();
        args.put( "Watch", aDevice == null ? null : BleManager.getInstance().watchMap(mService.getWatchInfo(aDevice)) );
        args.put( "WatchData", aWatchData.toString() );
        args.put( "Success", aSucceed );
        args.put( "Reason", aReason.toString() );

        invokeEvent("WatchDataTransmitCompleted", args);
    }

    /**
     * Expects Identifier, RouteHeaderData and RouteData in the args. An unknown watch gets an
     * immediate CourseDataAndPOI failure; otherwise a new writer with no callback sends the course
     * header and data.
     */
    private void sendRouteData( HashMap args ) {
        String identifier = (String) args.get("Identifier");
        byte[] rHeader = (byte[])args.get("RouteHeaderData");
        byte[] rData =(byte[])args.get("RouteData");

        ConnectingWatch connectingWatch = BleManager.getInstance().getConnectingWatch(identifier);
        if (connectingWatch == null) {
            notifyOnWatchDataTransmitCompleted(null, WatchData.CourseDataAndPOI, false, WatchDataCannotTransmitReason.Unknown);
            return;
        }
        WatchDataWriter wWatchDataWriter = new WatchDataWriter(BleManager.getInstance().mService, connectingWatch.mConnectWatchClient, null);
        wWatchDataWriter.writeCourseData( rHeader,rData) ;
    }

    /**
     * Lists stored items by type: CEP file names, course and POI files from the Group directory,
     * LLE entries, or, for other types, names from the library database.
     */
    private List<String> getTransmittedDataList( HashMap args ) {
        List<String> ret = new ArrayList<>();
        WatchData wWatchData = WatchData.valueOf( (String) args.get("WatchData") );
        String wDir = (String) args.get("Group");
        Log.d(Log.Tag.OTHER, "getTransmittedDataList() watchData="+wWatchData);
            if( wWatchData == WatchData.CEP ) {
                ret.addAll(CEPData.getCEPFileNames( mService ));
            } else
            if( wWatchData == WatchData.CourseDataAndPOI ) {
                for (File file : CourseData.getCourseAndPOIFiles(wDir)) {
                    ret.add(file.getName());
                }
            } else
            if( wWatchData == WatchData.LLE ) {
                List<String> wNameList = LLEData.getLLEFileName(mService);
                List<String> wTimeList = LLEData.getLLEFileTimeStamps(mService);
                // Names and timestamps are paired by index and stop at the shorter list. For
                // example, three names and two timestamps give two entries such as "name, time".
                for( int ii = 0;( ii < Math.min(wNameList.size(),wTimeList.size()) );ii++) {
                    ret.add(wNameList.get(ii)+", "+wTimeList.get(ii));
                }
            } else {
                WatchDataType watchDataType = convertWatchData( wWatchData );
                Log.d(Log.Tag.OTHER, "getTransmittedDataList() watchDataType="+watchDataType);
                if( watchDataType != null ) {
                    List<String> watchDataNameList = CasioLib.getInstance().getDBHelper().getWatchDataNameList(watchDataType);
                    Log.d(Log.Tag.OTHER, "getTransmittedDataList() watchDataNameList.size()="+watchDataNameList.size());
                    ret.addAll(watchDataNameList);
                }
            }
        Log.d(Log.Tag.OTHER, "getTransmittedDataList() ret.size()="+ret.size());
        return ret;
    }

    /**
     * Returns the same name and timestamp pairs as the LLE branch above, as maps with Filename and
     * TimestampStr keys, again cut to the shorter list.
     */
    private List<HashMap> getLLETransmittedDataList( HashMap args ) {
        List ret = new ArrayList();
        List<String> wNameList = LLEData.getLLEFileName(mService);
        List<String> wTimeList = LLEData.getLLEFileTimeStamps(mService);
        for( int ii = 0;( ii < Math.min(wNameList.size(),wTimeList.size()) );ii++) {
            HashMap wData = new HashMap();
            wData.put("Filename", wNameList.get(ii));
            wData.put("TimestampStr", wTimeList.get(ii));
            ret.add(wData);
        }

        Log.d(Log.Tag.OTHER, "getLLETransmittedDataList() ret.size()="+ret.size());
        return ret;
    }

    /**
     * CEP and LLE ignore FileName and delete all of their data. A course file is resolved against
     * CourseData.getDir(), not Group. Other types delete one database entry by name.
     */
    private void deleteTransmittedData( HashMap args ) {
        WatchData wWatchData = WatchData.valueOf( (String) args.get("WatchData") );
        String wFileName = (String) args.get("FileName");
        String wDir = (String) args.get("Group");
        if( wWatchData == WatchData.CEP ) {
            CEPData.deleteAllData(mService);
        } else
        if( wWatchData == WatchData.CourseDataAndPOI ) {
            CourseData.deleteData(new File(CourseData.getDir(), wFileName));
        } else
        if( wWatchData == WatchData.LLE ) {
            LLEData.deleteAllData(mService);
        } else {
            WatchDataType watchDataType = convertWatchData( wWatchData );
            Log.d(Log.Tag.OTHER, "deleteTransmittedData() watchDataType="+watchDataType);
            if( watchDataType != null ) {
                CasioLib.getInstance().getDBHelper().deleteWatchData( wFileName, watchDataType );
            }
        }
    }
    /**
     * For database-backed types, this reads every stored name first and then deletes them one at a
     * time; course data deletion uses the Group directory.
     */
    private void deleteAllTransmittedData( HashMap args ) {
        WatchData wWatchData = WatchData.valueOf( (String) args.get("WatchData") );
        String wDir = (String) args.get("Group");
        if( wWatchData == WatchData.CEP ) {
            CEPData.deleteAllData(mService);
        } else
        if( wWatchData == WatchData.CourseDataAndPOI ) {
            CourseData.deleteAllData(wDir);
        } else
        if( wWatchData == WatchData.LLE ) {
            LLEData.deleteAllData(mService);
        } else {
            WatchDataType watchDataType = convertWatchData( wWatchData );
            Log.d(Log.Tag.OTHER, "deleteAllTransmittedData() watchDataType="+watchDataType);
            if( watchDataType != null ) {
                List<String> watchList = CasioLib.getInstance().getDBHelper().getWatchDataNameList(watchDataType);
                for( String wName : watchList ) {
                    CasioLib.getInstance().getDBHelper().deleteWatchData( wName, watchDataType );
                }
            }
        }
    }
    /**
     * Only CourseDataAndPOI can be deleted on the watch, and its result is expected through the
     * service's delete callback. An unknown watch or any other type is reported as a failed COURSE
     * delete with code 0, which maps to Unknown.
     */
    private void startDeleteWatchData(HashMap args) {
        String identifier = (String) args.get("Identifier");
        WatchData watchData = WatchData.valueOf( (String) args.get("WatchData") );
        ConnectingWatch connectingWatch = BleManager.getInstance().getConnectingWatch(identifier);
        if (connectingWatch == null) {
            onWatchDataDeleteCompleted(null, WatchDataType.COURSE, false, 0);
            return;
        }
        if( watchData == WatchData.CourseDataAndPOI ) {
            Log.e(Log.Tag.OTHER, "deleteCourseData 1");
            WatchDataWriter wWatchDataWriter = new WatchDataWriter(BleManager.getInstance().mService, connectingWatch.mConnectWatchClient, null);
            wWatchDataWriter.deleteCourseData();
            Log.e(Log.Tag.OTHER, "deleteCourseData 2");
            return;
        }
        else {
            onWatchDataDeleteCompleted( null, WatchDataType.COURSE, false, 0 );
        }
    }

    /**
     * CEP and LLE enqueue a one-shot download worker and watch its WorkInfo LiveData until the
     * work finishes; any other type gets a failed WatchDataDownloaded event immediately. LiveData
     * requires observeForever to be called on the main thread.
     */
    private void startDownloadWatchData( String theWatchData ) {
        WatchData watchData = WatchData.valueOf( theWatchData );
        if( watchData == WatchData.CEP ) {
            UUID uuid = CEPDownloadWorker.enqueueOneShotWork(mService);
            Observer<WorkInfo> observer = new Observer<WorkInfo>() {
                @Override
                public void onChanged(WorkInfo workInfo) {
                    if (workInfo != null) {
                        Log.d(Log.Tag.OTHER, "WatchDataManager.startDownloadWatchData(" + watchData + ") => onChanged() workInfo.getState()=" + workInfo.getState());
                        // isFinished is true for SUCCEEDED, FAILED and CANCELLED. The observer
                        // reads the worker's Succeed output, which defaults to false, and then
                        // removes itself so it does not stay registered forever.
                        if (workInfo.getState().isFinished()) {
                            boolean succeed = workInfo.getOutputData().getBoolean("Succeed", false);
                            WorkManager.getInstance(mService).getWorkInfoByIdLiveData(uuid).removeObserver(this);
                            WatchDataManager.relayWatchDataDownloaded(WatchDataManager.this, watchData, succeed);
                        }
                    }
                }
            };
            WorkManager.getInstance(mService).getWorkInfoByIdLiveData(uuid).observeForever(observer);
            Log.d(Log.Tag.OTHER, "WatchDataManager.startDownloadWatchData(" + watchData + ") observeForever called.");
        } else
            if( watchData == WatchData.LLE ) {
                UUID uuid = LLEDownloadWorker.enqueueOneShotWork(mService);
                Observer<WorkInfo> observer = new Observer<WorkInfo>() {
                    @Override
                    public void onChanged(WorkInfo workInfo) {
                        if (workInfo != null) {
                            Log.d(Log.Tag.OTHER, "WatchDataManager.startDownloadWatchData(" + watchData + ") => onChanged() workInfo.getState()=" + workInfo.getState());
                            // Same completion handling as the CEP branch: a missing Succeed output
                            // counts as failure, and the observer removes itself before reporting.
                            if (workInfo.getState().isFinished()) {
                                boolean succeed = workInfo.getOutputData().getBoolean("Succeed", false);
                                WorkManager.getInstance(mService).getWorkInfoByIdLiveData(uuid).removeObserver(this);
                                WatchDataManager.relayWatchDataDownloaded(WatchDataManager.this, watchData, succeed);
                            }
                        }
                    }
                };
                WorkManager.getInstance(mService).getWorkInfoByIdLiveData(uuid).observeForever(observer);
                Log.d(Log.Tag.OTHER, "WatchDataManager.startDownloadWatchData(" + watchData + ") observeForever called.");

        }
        else {
            OnWatchDataDownloaded(watchData,false);

        }
    }


    /**
     * A new QW3515 life-log receiver is made per request; its finish listener does nothing, so the
     * result is not reported from here.
     */
    private void startLifeLogDataTransmit(ConnectWatchClient connectWatchClient) {
        WatchDataForQW3515LifelogReceiver mLifelogDataReceiver = new WatchDataForQW3515LifelogReceiver(mService,connectWatchClient, new WatchDataForQW3515LifelogReceiverFinishListener());
        mLifelogDataReceiver.loadLifelog();
    }

    /**
     * Maps the channel type to a convoy-server data type and starts the transfer, aborting on
     * timeout. If the server is missing or the type is unsupported, a failure event is sent and
     * nothing starts.
     */
    private void startExerciseDataTransmit(ConnectWatchClient connectWatchClient, WatchData aWatchData) {
        ConvoyDataReceiveServer wDataReceiveServer = connectWatchClient.getConvoyDataReceiveServer();

        if (wDataReceiveServer == null) {
            Log.w(Log.Tag.OTHER, "startExerciseDataTransmit() not found ConvoyDataReceiveServer.");
            notifyOnWatchDataTransmitCompleted(connectWatchClient.getDevice(), aWatchData, false, WatchDataCannotTransmitReason.Unknown);
            return;
        }

        ConvoyDataReceiveServer.DataType wDataType = null;

        switch ( aWatchData ) {
            case ExerciseQW5594:
                wDataType = ConvoyDataReceiveServer.DataType.EXERCISE_QW5594;
                break;
            case ExerciseQW5641:
                wDataType = ConvoyDataReceiveServer.DataType.EXERCISE_QW5641;
                break;
            case ExerciseQW3475:
                wDataType = ConvoyDataReceiveServer.DataType.EXERCISE_QW3475;
                break;
            case ExerciseQW5602:
                wDataType = ConvoyDataReceiveServer.DataType.EXERCISE_QW5602;
                break;
            case ExerciseQW3552:
                wDataType = ConvoyDataReceiveServer.DataType.EXERCISE_QW3552;
                break;
            case LifelogQW5736:
                wDataType = ConvoyDataReceiveServer.DataType.LIFELOG_QW5736;
                break;
            case Dive:
                wDataType = ConvoyDataReceiveServer.DataType.DIVE;
                break;
            case DiveV2:
                wDataType = ConvoyDataReceiveServer.DataType.DIVE_V2;
                break;
            case Exercise:
                wDataType = ConvoyDataReceiveServer.DataType.EXERCISE;
                break;
            default:
                Log.e(Log.Tag.OTHER, "startExerciseDataTransmit() unsupported data type=" + aWatchData);
                notifyOnWatchDataTransmitCompleted(connectWatchClient.getDevice(), aWatchData, false, WatchDataCannotTransmitReason.Unknown);
                return;
        }

        wDataReceiveServer.startDataTransfer(wDataType, ConvoyDataReceiveServer.TimeOutType.ABORT);
    }

    /**
     * The second argument is always the all-data unit. The third is all data when
     * aIsReceiveAllData is true and untransmitted data otherwise; a missing server sends an
     * OperationLog failure.
     */
    private void startOperationLogDataTransmit(ConnectWatchClient connectWatchClient, boolean aIsReceiveAllData) {
        ConvoyDataReceiveServer wDataReceiveServer = connectWatchClient.getConvoyDataReceiveServer();

        if (wDataReceiveServer == null) {
            Log.w(Log.Tag.OTHER, "startOperationLogDataTransmit() not found ConvoyDataReceiveServer.");
            notifyOnWatchDataTransmitCompleted(connectWatchClient.getDevice(), WatchData.OperationLog, false, WatchDataCannotTransmitReason.Unknown);
            return;
        }

        wDataReceiveServer.startDataTransfer(
                ConvoyDataReceiveServer.DataType.OPERATION_LOG,
                DRSP_UNIT_RECEIVE_ALL_DATA,
                aIsReceiveAllData ? DRSP_UNIT_RECEIVE_ALL_DATA : DRSP_UNIT_RECEIVE_UNTRANSMITTED_DATA,
                ConvoyDataReceiveServer.TimeOutType.ABORT
        );
    }

    /**
     * Writes CEP data to the watch; the callback only logs the outcome.
     */
    private void startCEPDataTransmit(ConnectWatchClient connectWatchClient) {
        WatchDataWriter wWatchDataWriter = new WatchDataWriter(mService, connectWatchClient, new WatchDataWriter.IWriteCallback() {
            @Override public void onFinish(boolean aSucceed) {
                Log.d(Log.Tag.OTHER,"startCEPDataTransmit onFinish. succeed=" + aSucceed);
            }
        });
        wWatchDataWriter.writeWatchData(WatchDataType.CEP);
    }


    /**
     * Looks the watch up by identifier and asks the service to cancel the transfer of the given
     * type.
     */
    private void cancelWatchDataTransmit(HashMap args) {
        String identifier = (String) args.get("Identifier");
        WatchData wWatchData = WatchData.valueOf((String) args.get("WatchData"));
        WatchInfo watchInfo = BleManager.getInstance().getWatchInfo(identifier);
        mService.notifyWatchDataTransmitCancelRequest( watchInfo.getDevice(),
                convertWatchData(wWatchData) );
    }

    /**
     * Used for both ActivityAndGpsLogQW3475 and ActivityAndGpsLogQW3481; its finish listener
     * ignores the result.
     */
    private void startActivityAndGpsLogDataTransmit(ConnectWatchClient connectWatchClient) {
        new WatchDataForQW3475LogReceiver( mService, connectWatchClient,
                new LogReceiverFinishListenerForQW3475() ).loadActAndGpsLog();
    }

    /**
     * QW3515 variant of the activity and GPS log load, again with a finish listener that does
     * nothing.
     */
    private void startActivityAndGpsLog3515DataTransmit(ConnectWatchClient connectWatchClient) {
        new WatchDataForQW3515LogReceiver( mService, connectWatchClient,
                new WatchDataForQW3515LogReceiverFinishListener() ).loadActAndGpsLog();
    }

    /**
     * Loads log and point-memory data.
     */
    private void startLogAndPointMemoryDataTransmit( ConnectWatchClient aConnectWatchClient ) {
        new WatchDataForLogReceiver( mService, aConnectWatchClient,
                new LogReceiverFinishListener() ).loadLogAndPointMemory();
    }

    /**
     * Two steps in order: writeGPSLLEData starts the write, and only when the watch's
     * configuration arrives does the callback start the LLE sync, using the transfer type that
     * configuration reports.
     */
    private void startLLEDataTransmit(ConnectWatchClient aConnectWatchClient) {
        WatchDataWriter wWatchDataWriter = new WatchDataWriter(mService, aConnectWatchClient, new WatchDataWriter.IWriteCallback() {
            @Override
            public void onConfigurationReceived(BluetoothDevice aBluetoothDevice, WatchConfigurations aWatchConfigurations) {
                LLEDataSyncServer wLLEDataSyncServer = aConnectWatchClient.getLLEDataSyncServer();
                int wLLETransferType = aWatchConfigurations.getLLETransferType();
                Log.d( Log.Tag.OTHER, "startLLEDataTransmit() wLLEDataSyncServer.startDataTransferAuto() call." );
                wLLEDataSyncServer.startDataTransferAuto( wLLETransferType );
            }

            @Override public void onFinish(boolean aSucceed) {
                Log.d(Log.Tag.OTHER,"startLLEDataTransfer onFinish. succeed=" + aSucceed);
            }
        });
        wWatchDataWriter.writeGPSLLEData();
    }


    /**
     * Lap transfer through the convoy server, aborting on timeout; a missing server sends a Lap
     * failure event.
     */
    private void startDataTransmitOnLapDataReceiveServer(ConnectWatchClient connectWatchClient) {
        ConvoyDataReceiveServer wDataReceiveServer = connectWatchClient.getConvoyDataReceiveServer();

        if (wDataReceiveServer == null) {
            Log.w(Log.Tag.OTHER, "StartDataTransmitOnLapDataReceiveServer() not found LapDataReceiveServer.");
            notifyOnWatchDataTransmitCompleted(connectWatchClient.getDevice(), WatchData.Lap, false, WatchDataCannotTransmitReason.Unknown);
            return;
        }

        wDataReceiveServer.startDataTransfer(ConvoyDataReceiveServer.DataType.LAP, ConvoyDataReceiveServer.TimeOutType.ABORT);
    }

    /**
     * LapSingle transfer through the same convoy server; a missing server sends a LapSingle
     * failure event.
     */
    private void startDataTransmitOnLapSingleDataReceiveServer(ConnectWatchClient connectWatchClient) {
        ConvoyDataReceiveServer wDataReceiveServer = connectWatchClient.getConvoyDataReceiveServer();

        if (wDataReceiveServer == null) {
            Log.w(Log.Tag.OTHER, "StartDataTransmitOnLapSingleDataReceiveServer() not found LapSingleDataReceiveServer.");
            notifyOnWatchDataTransmitCompleted(connectWatchClient.getDevice(), WatchData.LapSingle, false, WatchDataCannotTransmitReason.Unknown);
            return;
        }

        wDataReceiveServer.startDataTransfer(ConvoyDataReceiveServer.DataType.LAP_SINGLE, ConvoyDataReceiveServer.TimeOutType.ABORT);
    }

    /**
     * Split transfer through the convoy server; a missing server sends a Split failure event.
     */
    private void startDataTransmitOnSplitDataReceiveServer(ConnectWatchClient connectWatchClient) {
        ConvoyDataReceiveServer wDataReceiveServer = connectWatchClient.getConvoyDataReceiveServer();

        if (wDataReceiveServer == null) {
            Log.w(Log.Tag.OTHER, "StartDataTransmitOnSplitDataReceiveServer() not found SplitDataReceiveServer.");
            notifyOnWatchDataTransmitCompleted(connectWatchClient.getDevice(), WatchData.Split, false, WatchDataCannotTransmitReason.Unknown);
            return;
        }

        wDataReceiveServer.startDataTransfer(ConvoyDataReceiveServer.DataType.SPLIT, ConvoyDataReceiveServer.TimeOutType.ABORT);
    }

    /**
     * SplitSingle transfer through the convoy server; a missing server sends a SplitSingle failure
     * event.
     */
    private void startDataTransmitOnSplitSingleDataReceiveServer(ConnectWatchClient connectWatchClient) {
        ConvoyDataReceiveServer wDataReceiveServer = connectWatchClient.getConvoyDataReceiveServer();

        if (wDataReceiveServer == null) {
            Log.w(Log.Tag.OTHER, "StartDataTransmitOnSplitSingleDataReceiveServer() not found SplitSingleDataReceiveServer.");
            notifyOnWatchDataTransmitCompleted(connectWatchClient.getDevice(), WatchData.SplitSingle, false, WatchDataCannotTransmitReason.Unknown);
            return;
        }

        wDataReceiveServer.startDataTransfer(ConvoyDataReceiveServer.DataType.SPLIT_SINGLE, ConvoyDataReceiveServer.TimeOutType.ABORT);
    }

    /**
     * SplitQW5641 first needs the configuration server to report that log data is present. If
     * there is no configuration server, that check is skipped rather than failed.
     */
    private void startDataTransmitOnConvoyDataReceiveServer(ConnectWatchClient connectWatchClient, WatchData aWatchData) {
        BleConfigurationServer wBleConfigurationServer = connectWatchClient.getBleConfigurationServer();

        if (wBleConfigurationServer != null && aWatchData == WatchData.SplitQW5641 &&
                wBleConfigurationServer.isWatchConditionHasLogDataStatus() == false) {
            Log.w(Log.Tag.OTHER, "StartDataTransmitOnConvoyDataReceiveServer() not found WatchConditionHasLogData.");
            notifyOnWatchDataTransmitCompleted(connectWatchClient.getDevice(), aWatchData, false, WatchDataCannotTransmitReason.Unknown);
            return;
        }

        ConvoyDataReceiveServer wDataReceiveServer = connectWatchClient.getConvoyDataReceiveServer();

        if (wDataReceiveServer == null) {
            Log.w(Log.Tag.OTHER, "StartDataTransmitOnConvoyDataReceiveServer() not found ConvoyDataReceiveServer.");
            notifyOnWatchDataTransmitCompleted(connectWatchClient.getDevice(), aWatchData, false, WatchDataCannotTransmitReason.Unknown);
            return;
        }

        ConvoyDataReceiveServer.DataType wDataType = null;

        // Only these three types are accepted here, matching the group that startWatchDataTransmit
        // sends to this method.
        switch ( aWatchData ) {
            case SplitQW5641:           wDataType = ConvoyDataReceiveServer.DataType.SPLIT_QW5641; break;
            case ExerciseQW5641:        wDataType = ConvoyDataReceiveServer.DataType.EXERCISE_QW5641; break;
            case ExerciseQW3475:        wDataType = ConvoyDataReceiveServer.DataType.EXERCISE_QW3475; break;
            default:
                Log.w(Log.Tag.OTHER, "StartDataTransmitOnConvoyDataReceiveServer() unsupported WatchData type. type=" + aWatchData);
                notifyOnWatchDataTransmitCompleted(connectWatchClient.getDevice(), aWatchData, false, WatchDataCannotTransmitReason.Unknown);
                return;
        }

        wDataReceiveServer.startDataTransfer(wDataType, ConvoyDataReceiveServer.TimeOutType.ABORT);
    }

    /**
     * Dispatches a transmit request by WatchData type. An unknown identifier fails at once with a
     * null device. Only the types named in the final branches reach startExerciseDataTransmit;
     * others, including Exercise, ExerciseQW5594 and ExerciseQW5602, end in the Unknown failure at
     * the bottom.
     */
    private void startWatchDataTransmit( HashMap args ) {
        String identifier = (String) args.get("Identifier");
        WatchData wWatchData = WatchData.valueOf((String) args.get("WatchData"));
        ConnectingWatch connectingWatch = BleManager.getInstance().getConnectingWatch(identifier);
        if (connectingWatch == null) {
            notifyOnWatchDataTransmitCompleted(null, wWatchData, false, WatchDataCannotTransmitReason.Unknown);
            return;
        }

        if (( wWatchData == WatchData.ActivityAndGpsLogQW3475 ) || ( wWatchData == WatchData.ActivityAndGpsLogQW3481 )){
            startActivityAndGpsLogDataTransmit(connectingWatch.mConnectWatchClient);
        } else
        if (( wWatchData == WatchData.ExerciseQW3475 ) || ( wWatchData == WatchData.SplitQW5641 ) || ( wWatchData == WatchData.ExerciseQW5641 )) {
            startDataTransmitOnConvoyDataReceiveServer(connectingWatch.mConnectWatchClient, wWatchData);
        } else if (wWatchData == WatchData.Lap) {
            startDataTransmitOnLapDataReceiveServer(connectingWatch.mConnectWatchClient);
        } else if (wWatchData == WatchData.LapSingle) {
            startDataTransmitOnLapSingleDataReceiveServer(connectingWatch.mConnectWatchClient);
        } else if (wWatchData == WatchData.Split) {
            startDataTransmitOnSplitDataReceiveServer(connectingWatch.mConnectWatchClient);
        } else if (wWatchData == WatchData.SplitSingle) {
            startDataTransmitOnSplitSingleDataReceiveServer(connectingWatch.mConnectWatchClient);
        } else if (wWatchData == WatchData.ActivityAndGpsLogQW3515) {
            startActivityAndGpsLog3515DataTransmit(connectingWatch.mConnectWatchClient);
        } else if( wWatchData == WatchData.LifeLog ) {
            startLifeLogDataTransmit(connectingWatch.mConnectWatchClient);
        } else
        if ( wWatchData == WatchData.LogAndPointMemory ) {
            startLogAndPointMemoryDataTransmit( connectingWatch.mConnectWatchClient );
        } else if( wWatchData == WatchData.LLE ) {
            startLLEDataTransmit(connectingWatch.mConnectWatchClient);
        }
        else {
            if ( wWatchData == WatchData.ExerciseQW3552 ) {
                startExerciseDataTransmit(connectingWatch.mConnectWatchClient, wWatchData);
            } else if ( wWatchData == WatchData.LifelogQW5736 ) {
                startExerciseDataTransmit(connectingWatch.mConnectWatchClient, wWatchData);
            } else if ( wWatchData == WatchData.OperationLog ) {
                // A missing or null IsReceiveAllData counts as false, so only untransmitted data
                // is requested.
                Boolean wIsReceiveAllData = (Boolean) args.get("IsReceiveAllData");
                startOperationLogDataTransmit(connectingWatch.mConnectWatchClient, wIsReceiveAllData != null && wIsReceiveAllData.booleanValue());
            } else if ( wWatchData == WatchData.Dive ) {
                startExerciseDataTransmit(connectingWatch.mConnectWatchClient, wWatchData);
            } else if ( wWatchData == WatchData.DiveV2 ) {
                startExerciseDataTransmit(connectingWatch.mConnectWatchClient, wWatchData);
            }else if (wWatchData == WatchData.CEP){
                startCEPDataTransmit(connectingWatch.mConnectWatchClient);
            }
            else {
                notifyOnWatchDataTransmitCompleted( connectingWatch.mWatchInfo.getDevice(), wWatchData, false,
                        WatchDataCannotTransmitReason.Unknown );
            }

        }
    }

    /**
     * Each entry's DateTime string, in the ISO-8601 form that onLogHeaderDataReceived sent, is
     * parsed back to a Calendar, and the list is handed to the service for the watch's device.
     */
    public void selectLogHeaderAndTransmit( HashMap args ) {
        String identifier = (String) args.get("Identifier");
        List logHeaderDataList = (List)args.get("LogHeaderDataList");
        List<Calendar> logHeaderDate = new ArrayList();
        for (Object logHeaderData : logHeaderDataList) {
            logHeaderDate.add(CasioWatchLibUtil.getCalendarFromIso8601String( (String)(((Map)logHeaderData).get("DateTime"))));
        }
        WatchInfo watchInfo = BleManager.getInstance().getWatchInfo(identifier);
        mService.notifySelectLogHeaderAndTransmit( watchInfo.getDevice(), logHeaderDate );
    }


    /**
     * Transmit must be present as a boolean, since unboxing a missing value throws into
     * receiveMethod's catch. An unknown identifier is silently ignored.
     */
    private void setWatchDataTransmitAskResult(HashMap args) {
        String identifier = (String) args.get("Identifier");
        WatchData wWatchData = WatchData.valueOf( (String) args.get("WatchData") );
        boolean transmit = (boolean) args.get("Transmit");
        WatchInfo watchInfo = BleManager.getInstance().getWatchInfo(identifier);
        if (watchInfo != null) {
            mService.notifyWatchDataTransmitAskResult( watchInfo.getDevice(),
                    convertWatchData(wWatchData), transmit );
        }
    }

    /**
     * Only CEP and LLE have an auto-download preference; any other name returns false.
     */
    private Boolean isEnabledAutoDownload( String theWatchData ) {
        Boolean ret = false;
        if (WatchData.CEP.toString().equals(theWatchData)) {
            ret = CasioLibPrefs.isCEPDataAutoDownloadEnabled(mService);
        }else
        if (WatchData.LLE.toString().equals(theWatchData)) {
            ret = CasioLibPrefs.isLLEDataAutoDownloadEnabled(mService);
        }

        return ret;
    }
    /**
     * Only LogAndPointMemory has an auto-transmit preference; any other name returns false.
     */
    private Boolean isEnabledAutoTransmit( String theWatchData ) {
        Boolean ret = false;
        if (WatchData.LogAndPointMemory.toString().equals(theWatchData)) {
            ret = CasioLibPrefs.isWatchDataLogAutoTransmitEnabled(mService);
        }

        return ret;
    }

    /**
     * Stores the flag only for LogAndPointMemory; other types are ignored without an error.
     */
    private void setEnabledAutoTransmit( HashMap args ) {
        WatchData watchData = WatchData.valueOf( (String) args.get("WatchData") );
        Boolean enable = (Boolean) args.get("Enable");

        if (WatchData.LogAndPointMemory == watchData) {
            CasioLibPrefs.setWatchDataLogAutoTransmitEnabled(mService, enable);
        }
    }

    /**
     * DataNo is read as Number because the channel may deliver it as an Integer or a Long;
     * longValue handles both.
     */
    public void deleteReceivedWatchData(HashMap args) {
        String identifier = (String) args.get("Identifier");
        WatchData watchData = WatchData.valueOf( (String) args.get("WatchData") );
        Number dataNo = (Number) args.get("DataNo");
        CasioLib.getInstance().getDBHelper().deleteReceivedWatchDataInfo( identifier, convertWatchData(watchData), dataNo.longValue() );
    }

    /**
     * Replaces the stored bytes of an existing database entry found by name and type; if no entry
     * exists, nothing is written.
     */
    private void updateWatchDataInfo(HashMap args) {
        byte[] data = (byte[])args.get("Value");
        String wName = (String)args.get("FileName");
        WatchData wWatchData = WatchData.valueOf( (String) args.get("WatchData") );
        String wDir = (String) args.get("Group");
        Log.d(Log.Tag.OTHER, "updateWatchDataInfo() watchData="+wWatchData);
        WatchDataType watchDataType = convertWatchData( wWatchData );
        WatchDataInfo temp = CasioLib.getInstance().getDBHelper().getWatchDataInfo( wName, watchDataType );
        if (temp != null) {
            temp.setData(data);
            CasioLib.getInstance().getDBHelper().insertOrUpdateWatchDataInfo(temp);
        }
    }

    /**
     * Looks up a stored entry by name and type and returns its bytes under a Value key.
     */
    private HashMap getWatchDataInfo( HashMap args ) {
        WatchData wWatchData = WatchData.valueOf( (String) args.get("WatchData") );
        String wName = (String)args.get("FileName");
        String wDir = (String) args.get("Group");
        Log.d(Log.Tag.OTHER, "getWatchDataInfo() watchData="+wWatchData);
        WatchDataType watchDataType = convertWatchData( wWatchData );
        WatchDataInfo temp = CasioLib.getInstance().getDBHelper().getWatchDataInfo( wName, watchDataType );
        return new _WatchDataInfo(temp.getData()).toHashMap();
    }

    /**
     * The activity and GPS log types are refused with IllegalArgumentException, because
     * getReceivedActivityAndGpsLogDataList serves them. Rows whose device address no longer maps
     * to a known watch are skipped, and a negative unit is sent as null.
     */
    public List<HashMap> getReceivedWatchDataList( HashMap<String,Object> theArgs ) {
        String identifier = (String) theArgs.get("Identifier");
        WatchData watchData = WatchData.valueOf((String) theArgs.get("WatchData"));
        List<HashMap> ret = new ArrayList<>();
        if (watchData == WatchData.ActivityAndGpsLogQW3475
                || watchData == WatchData.ActivityAndGpsLogQW3481
                || watchData == WatchData.ActivityAndGpsLogQW3515) {
            throw new IllegalArgumentException( watchData.toString() );
        }

        List<CasioLibDBHelper.ReceivedWatchDataInfo> dataList =
                CasioLib.getInstance().getDBHelper().getReceivedWatchDataInfoList(
                    identifier, convertWatchData(watchData) );
        for (CasioLibDBHelper.ReceivedWatchDataInfo data : dataList) {
            WatchInfo watchInfo = BleManager.getInstance().getWatchInfo(data.mDeviceAddress);
            if (watchInfo == null) {
                continue;
            }
            HashMap retValue = new HashMap();
            retValue.put("DataNo", data.mDataNo);
            retValue.put("Watch", BleManager.getInstance().watchMap(watchInfo));
            retValue.put("WatchData", watchData.toString());
            retValue.put("Unit", data.mUnit < 0 ? null : data.mUnit);
            retValue.put("Value", data.mData);
            retValue.put("UserProfile", data.mUserProfile);
            retValue.put("PhysicalSettings", data.mPhysicalSettings);

            ret.add(retValue);
        }

        return ret;
    }

    /**
     * The argument is a WatchData name, despite its parameter name, and only the three activity
     * and GPS types are accepted. QW3475 and QW3481 share a converter that has no walk-lap data,
     * so that key is null for them.
     */
    public List<HashMap> getReceivedActivityAndGpsLogDataList( String theIdentifier ) {
        Log.d(Log.Tag.OTHER, "getReceivedActivityAndGpsLogDataList " + theIdentifier);
        WatchData watchData = WatchData.valueOf(theIdentifier);
        List<HashMap> ret = new ArrayList<>();

        if ((watchData != WatchData.ActivityAndGpsLogQW3475)
                && (watchData != WatchData.ActivityAndGpsLogQW3481)
                && (watchData != WatchData.ActivityAndGpsLogQW3515)) {
            throw new IllegalArgumentException(theIdentifier);
        }

        List<CasioLibDBHelper.ReceivedWatchDataInfo> dataList =
                CasioLib.getInstance().getDBHelper().getReceivedWatchDataInfoList( convertWatchData(watchData) );
        for (CasioLibDBHelper.ReceivedWatchDataInfo data : dataList) {
            WatchInfo watchInfo = BleManager.getInstance().getWatchInfo(data.mDeviceAddress);
            if (watchInfo == null) {
                Log.w(Log.Tag.OTHER, "getReceivedActivityAndGpsLogDataList watchInfo == null. DeviceAddress=" + data.mDeviceAddress );
                continue;
            }
            HashMap retValue = new HashMap();
            retValue.put("DataNo", data.mDataNo);
            retValue.put("Watch", BleManager.getInstance().watchMap(watchInfo));
            retValue.put("WatchData", watchData.toString());


            if ((watchData == WatchData.ActivityAndGpsLogQW3475 )
                    || (watchData == WatchData.ActivityAndGpsLogQW3481 )) {
                WatchDataForQW3475LogReceiver.ActivityAndGpsLogInfo lActivityAndGpsLogInfo =
                        WatchDataForQW3475LogReceiver.convertReceivedActivityAndGpsLogInfo(data);
                retValue.put("ACTLogHeaderData", lActivityAndGpsLogInfo.mActLogHeaderData);
                retValue.put("ACTLogData", lActivityAndGpsLogInfo.mActLogData);
                retValue.put("ACTLapData", lActivityAndGpsLogInfo.mActLapData);
                retValue.put("ActWalkOneMinuteLapData", null);
                retValue.put("GPSLogHeaderData", lActivityAndGpsLogInfo.mGpsLogHeaderData);
                retValue.put("GPSLogData", lActivityAndGpsLogInfo.mGpsLogData);
            }
            else {
                WatchDataForQW3515LogReceiver.ActivityAndGpsLogInfo lActivityAndGpsLogInfo =
                        WatchDataForQW3515LogReceiver.convertReceivedActivityAndGpsLogInfo(data);
                retValue.put("ACTLogHeaderData", lActivityAndGpsLogInfo.mActLogHeaderData);
                retValue.put("ACTLogData", lActivityAndGpsLogInfo.mActLogData);
                retValue.put("ACTLapData", lActivityAndGpsLogInfo.mActLapData);
                retValue.put("ActWalkOneMinuteLapData", lActivityAndGpsLogInfo.mActWalkOneMinuteLapData);
                retValue.put("GPSLogHeaderData", lActivityAndGpsLogInfo.mGpsLogHeaderData);
                retValue.put("GPSLogData", lActivityAndGpsLogInfo.mGpsLogData);
            }

            ret.add(retValue);
        }

        return ret;
    }

    /**
     * The debug flag is stored per service data type; Debug must be present, or unboxing throws.
     */
    private void setDebugMode(HashMap args) {
        WatchData watchData = WatchData.valueOf( (String) args.get("WatchData") );
        boolean debug = (boolean) args.get("Debug");
        CasioLibPrefs.setWatchDataTransmitDebugMode(mService, convertWatchData(watchData),debug );
    }

    /**
     * The argument is a WatchData name and is converted to the service type before the preference
     * is read.
     */
    private boolean isDebugMode(String theIdentifier) {
        WatchData watchData = WatchData.valueOf(theIdentifier);
        return (CasioLibPrefs.isWatchDataTransmitDebugMode(mService, convertWatchData(watchData)) );
    }

    /**
     * Dart's answer to a DEXDataRequested event: the given bytes go to the watch with that
     * identifier.
     */
    private void setDEXData( HashMap args ) {
        String identifier = (String) args.get("Identifier");
        byte[] data = (byte[])args.get("Data");

        mService.setDEXData( identifier, data );
    }
    /**
     * WatchModel is turned into a device type by BleManager before both stores are written.
     */
    private void saveWatchData( HashMap args ) {
        String identifier = (String) args.get("Identifier");
        String watchModelStr = (String) args.get("WatchModel");
        WatchDataType watchDataType = convertWatchData(
                WatchData.valueOf( (String) args.get("WatchData") ) );
        byte[] data = (byte[])args.get("Value");

        saveWatchData( identifier, BleManager.deviceTypeFromString(watchModelStr), watchDataType, data );
    }

    /**
     * Saves the same bytes twice: as a new text data entry through the library's WatchDataManager,
     * which returns a name, and as a received-data database row, which returns a row id. Both
     * results are only logged.
     */
    private void saveWatchData( String identifier,
                                CasioLibUtil.DeviceType watchModel,
                                WatchDataType watchDataType,
                                byte[] data ) {
        String wName = com.dradania.casiolib.application.WatchDataManager.saveNewTextData( mService, data, watchModel, watchDataType );
        long rowId = CasioLib.getInstance().getDBHelper().insertReceivedWatchDataInfo( identifier, watchDataType, data );
        Log.d(Log.Tag.OTHER, "WatchDataManager.saveWatchData()"
                + " aIdentifier=" + identifier
                + ", aDeviceType=" + watchModel
                + ", aWatchDataType=" + watchDataType
                + ", aData(len)=" + data.length
                + " => name=" + wName
                + ", rowId=" + rowId);
    }

    /**
     * Returns the library database's log list for the selector value 1.
     */
    private List<String> cepAccessHistories() {
        return CasioLib.getInstance().getDBHelper().getLogList( 1 );
    }

    /**
     * Saves the preference, then either enqueues repeating work based on the common UTC calendar
     * or cancels the unique work. The names CEPDownload and LLEDownload must match those that
     * GetAutoDownloadNextAccessTime queries. Bad input is only logged, and the caller still gets
     * success.
     */
    private void setEnabledAutoDownload( HashMap args ) {
        WatchData watchData = WatchData.valueOf( (String) args.get("WatchData") );
        if ( args.containsKey("Enable") ) {
            Boolean enable = (Boolean) args.get("Enable");
            if (enable != null) {
                if ( WatchData.CEP == watchData ) {
                    CasioLibPrefs.setCEPDataAutoDownloadEnabled(mService, enable);
                    if ( enable ) {
                        Calendar wCalendar = TimeCorrectInfo.getCommonCalendarUTC();
                        CEPDownloadWorker.enqueueRepeatWork(mService, wCalendar, "setEnabledAutoDownload");
                    }
                    else {
                        WorkManager.getInstance(mService).cancelUniqueWork("CEPDownload");
                    }
                } else if ( WatchData.LLE == watchData ) {
                    CasioLibPrefs.setLLEDataAutoDownloadEnabled(mService, enable);
                    if ( enable ) {
                        Calendar wCalendar = TimeCorrectInfo.getCommonCalendarUTC();
                        LLEDownloadWorker.enqueueRepeatWork(mService, wCalendar, "setEnabledAutoDownload");
                    }
                    else {
                        WorkManager.getInstance(mService).cancelUniqueWork("LLEDownload");
                    }
                } else {
                    Log.e(Log.Tag.OTHER, "WatchDataManager.setEnabledAutoDownload() incorrect watchData=" + watchData);
                }
            } else {
                Log.e(Log.Tag.OTHER, "WatchDataManager.setEnabledAutoDownload() `Enable` is null");
            }
        } else {
            Log.e(Log.Tag.OTHER, "WatchDataManager.setEnabledAutoDownload() `Enable` arg is not found.");
        }
    }

    /**
     * LatestTime is always looked up when the service exists; UpdateTime only when an Identifier
     * is given. Either is an empty string when absent or unparsable.
     */
    private HashMap getLLEDataTime( HashMap args ) {
        String wLatestTime = "";
        String wUpdateTime = "";
        if( (mService != null) ) {
            wLatestTime = toUTCTime(LLEData.getLLEDataTime(mService));
            if( args != null ) {
                String identifier = (String) args.get("Identifier");
                if( identifier != null ) {
                    wUpdateTime = toUTCTime(LLEData.getLLEDataTransferTime(mService, identifier));
                }
            }
        }
        HashMap ret = new HashMap();
        ret.put("LatestTime", wLatestTime);
        ret.put("UpdateTime", wUpdateTime);

        return ret;
    }

    /**
     * Converts a string with weekday, month, day, time, zone and year fields into UTC. For
     * example, "Mar" becomes month "03", a 14:30:00 time in zone JST, which SHORT_IDS maps to
     * Asia/Tokyo, becomes 05:30:00, and the output takes the form yyyy-MM-dd HH:mm:ssZ. Fewer than
     * six fields, or a month-parse failure, give "".
     */
    private String toUTCTime(String aStr) {
        String ret = "";
        if( aStr != null ) {
            // Fields split on spaces: weekday, month, day, time, zone, year
            String[] lStrs = aStr.split(" ");
            if (6 <= lStrs.length) {
                // The English locale lets month abbreviations parse whatever the device language
                // is; the output format is used only to get the month as a number.
                SimpleDateFormat format = new SimpleDateFormat("MMM dd HH:mm:ss yyyy", Locale.ENGLISH);
                SimpleDateFormat outFormat = new SimpleDateFormat("MM dd HH:mm:ss yyy");
                String lStr;
                try {
                    lStr = outFormat.format(format.parse(lStrs[1] + " " + lStrs[2] + " " + lStrs[3] + " " + lStrs[5]));
                } catch (Exception e2) {
                    return "";
                }
                String[] lStrs2 = lStr.split(" ");
                if (4 <= lStrs2.length) {
                    // The day must already have two digits for LocalDateTime.parse to succeed.
                    // Errors here and in the zone lookup are not caught inside this method, so
                    // they reach receiveMethod's catch.
                    LocalDateTime lDateTime = LocalDateTime.parse(String.format("%s-%s-%sT%s.00", lStrs[5], lStrs2[0], lStrs[2], lStrs[3]));
                    // The inner lookup resolves a short zone abbreviation through
                    // ZoneId.SHORT_IDS, and its id is then used to build the zone.
                    ZonedDateTime zonedDateTime = lDateTime.atZone(ZoneId.of(ZoneId.of(lStrs[4], ZoneId.SHORT_IDS).getId()));
                    LocalDateTime lDateTimeUTC = zonedDateTime.withZoneSameInstant(ZoneId.of("UTC")).toLocalDateTime();
                    DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss'Z'");
                    ret = lDateTimeUTC.format(dtf);
                }
            }
        }
        return ret;
    }

    /**
     * Reads cache rows of kind 3, the only kind writeCache inserts, within a time range, and
     * deletes that same range afterwards, so each row is handed out once. Missing time bounds
     * default to 0.
     */
    private List<HashMap> getWatchDataTRCompEventCache( HashMap<String,Object> args ) {
        List<HashMap> ret = new ArrayList<>();
        long wFrom = 0;
        long wTo = 0;
        int wKind = 3;
        // The Flutter standard codec sends small integers as Integer and larger ones as Long, so
        // both are accepted.
        if( args.get("FromEventTime") instanceof Long ) {
            wFrom = (Long) args.get("FromEventTime");
        } else if( args.get("FromEventTime") instanceof Integer ) {
            wFrom = (Integer) args.get("FromEventTime");
        }
        if( args.get("ToEventTime") instanceof Long ) {
            wTo = (Long) args.get("ToEventTime");
        } else if( args.get("ToEventTime") instanceof Integer ) {
            wTo = (Integer) args.get("ToEventTime");
        }

        Log.d(Log.Tag.OTHER, "getWatchDataTRCompEventCache eventKind=" +wKind+ " fromEventTime=" +wFrom+ " toEventTime=" +wTo );

        List<WatchDataTRCompCacheRecord> records = new ArrayList<>();
        // A failure while reading is printed and an empty list is returned, so the delete below
        // does not run and the range is kept.
        try {
            records = mDBHelper.getWatchDataTRCompCacheList(wFrom, wTo, wKind);
            Log.d(Log.Tag.OTHER, "records.size=" +records.size()+" records=" + records );
            for(WatchDataTRCompCacheRecord  record : records) {
                String s = "mId=" + record.mId ;
                s += " mEventName=" + record.mEventName;
                s += " mDateTime=" + record.mDateTime;
                s += " mTextData=" + record.mTextData;
                s += " mDelayedData=" + record.mDelayedData;
                s += " mBinData=" + record.mBinData;
                Log.d(Log.Tag.OTHER,"record="+s);
            }
        }
        catch(Exception e){
            e.printStackTrace();
            return ret;
        }
        // TextData, which holds the completion event's args, and DelayedData, which holds Latitude
        // and Longitude, are turned back into maps from their stored JSON.
        for(WatchDataTRCompCacheRecord  record2 : records ) {
            HashMap retValue = new HashMap();
            retValue.put("Id", record2.mId);
            retValue.put("DateTime", record2.mDateTime);
            retValue.put("EventName", record2.mEventName);
            retValue.put("TextData", CasioWatchLibUtil.jsonStringToMap(record2.mTextData));

            retValue.put("DelayedData", CasioWatchLibUtil.jsonStringToMap(record2.mDelayedData));

            retValue.put("BinData", record2.mBinData);

            ret.add(retValue);
        }

        // The delete runs only after the result list is fully built. A row patched later by a
        // location update is still returned here if that update came before this call.
        int dret = mDBHelper.deleteWatchDataTRCompCache(wFrom, wTo, wKind);
        Log.d(Log.Tag.OTHER, "deleteWatchDataTRCompCache ret=" +dret );

        return ret;
    }

    /**
     * Completes a successful transfer. Types not in the list below get the event at once with 0.0
     * coordinates. Listed types are stored as a cache row of kind 3, keyed by the current time,
     * before the event; only Dive, Fish and DiveV2 try to add a location.
     */
    private void writeCache( BluetoothDevice device, WatchDataType watchDataType, String eventName, byte[] binData, HashMap args ) {
        Log.d(Log.Tag.OTHER,"writeCache aDevice="+device+" jsonData="+eventName);
        // Used both as the row's time and as the key that the location callback later uses to
        // update the row.
        final long timeMil = System.currentTimeMillis();
        WatchData wWatchData = convertWatchData(watchDataType);
        HashMap watchMap = BleManager.getInstance().watchMap(mService.getWatchInfo(device));
        Map delayedDataMap = new HashMap();
        delayedDataMap.put("Latitude", 0.0);
        delayedDataMap.put("Longitude", 0.0);

        Log.d(Log.Tag.OTHER,"writeCache watchData="+wWatchData);
        if ((wWatchData != WatchData.Lap) &&
                (wWatchData != WatchData.Dive) &&
                (wWatchData != WatchData.Altitude) &&
                (wWatchData != WatchData.ExerciseQW5594) &&
                (wWatchData != WatchData.Exercise) &&
                (wWatchData != WatchData.LapSingle) &&
                (wWatchData != WatchData.Split) &&
                (wWatchData != WatchData.SplitSingle) &&
                (wWatchData != WatchData.Fish) &&
                (wWatchData != WatchData.ExerciseQW5602) &&
                (wWatchData != WatchData.ExerciseQW3552) &&
                (wWatchData != WatchData.LifelogQW5736) &&
                (wWatchData != WatchData.DiveV2)) {
            callWatchDataTransmitCompleted(delayedDataMap, args);
            return;
        }
        Log.d(Log.Tag.OTHER,"writeCache!! watchModel="+(String)watchMap.get("WatchModel"));

        if( (wWatchData == WatchData.Dive) || (wWatchData == WatchData.Fish) || (wWatchData == WatchData.DiveV2) ) {
            Context context = CasioWatchLibPlugin.getApplicationContext();

            // String resource id for the notification title, chosen by type; it is also captured
            // as resId for the notification in the callback.
            int reason = (wWatchData == WatchData.Dive || wWatchData == WatchData.DiveV2) ? R.string.cwl_location_access_fallback_title_diving : R.string.cwl_location_access_fallback_title_fish_log;

            // Without location permission, the user is notified, the row is stored with zeros, and
            // the event is sent at once.
            if (mService.isLocationAccessPermitted() == false) {
                String title = mService.getString(reason);
                String text = mService.getString(com.dradania.casiolib.R.string.lib_location_access_fallback_text);
                CasioLibUtil.notifyMessage(mService, title, text, 14);

                String jSonData = CasioWatchLibUtil.mapToJsonString(delayedDataMap);
                mDBHelper.insertWatchDataTRCompCache(timeMil,3, wWatchData.toString(), eventName, jSonData, binData );

                callWatchDataTransmitCompleted(delayedDataMap, args);
                return;
            }

            // Takes a last known location only if it is at most 300 seconds old; otherwise the
            // result is null and a fresh load is started.
            Location location = LocationClient.getLastKnownLocation(context, TimeUnit.SECONDS.toMillis(300L));

            // With no recent location, the row is stored with zeros now and its key is buffered,
            // so the coordinates can be filled in when the load ends.
            if (location == null) {
                Log.d(Log.Tag.OTHER, "writeCache No GPS Cache! mGPSStatus=" + mGPSStatus);
                String jSonData = CasioWatchLibUtil.mapToJsonString(delayedDataMap);
                mDBHelper.insertWatchDataTRCompCache(timeMil, 3, wWatchData.toString(), eventName, jSonData, binData );

                synchronized (mKeyBuff) {
                    mKeyBuff.add(timeMil);
                    // Only one load runs at a time. If one is already running (status 1), this
                    // transfer's event goes out at once with zeros, while its buffered key still
                    // gets the coordinates written into its row later.
                    if( mGPSStatus != 1 ) { // 1 = GPS getting, 2 = GPS loaded.
                        mGPSStatus = 1;

                        PowerManager wPowerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
                        PowerManager.WakeLock wWakeLock = wPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WatchDataManager:ReceivingGPS");
                        // Holds the CPU awake for at most 60 seconds while the location loads;
                        // onLoad releases it earlier, and the timeout releases it if onLoad never
                        // runs.
                        wWakeLock.acquire(60000);

                        // Handler on the main looper passed to LocationClient for its location
                        // work.
                        final Handler handler = new Handler(Looper.getMainLooper());
                        Log.d(Log.Tag.OTHER, "writeCache getting GPS!");
                        LocationClient locationClient = new LocationClient(context, handler);
                        int resId = reason;
                        // The two arguments are 30 and 300 seconds in milliseconds.
                        locationClient.loadLocation(new LocationClient.IOnGpsLoadListener() {
                            @Override public void onLoad( Location aLocation) {
                                synchronized (mKeyBuff) {
                                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddhhmmss");
                                    String ymdhms = sdf.format(timeMil);
                                    Log.d(Log.Tag.OTHER, "writeCache onLoad timeMil=" + ymdhms + " mGPSStatus=" + getGPSStatus() + " Location=" + aLocation );
                                    // The first result for a load wins: it sets status 2, and any
                                    // later onLoad call for the same load does nothing.
                                    if( getGPSStatus() != 2 ) {
                                        setGPSStatus(2);
                                        double lat = 0.0;
                                        double lng = 0.0;
                                        // A null location still ends the wait, but with 0.0
                                        // coordinates.
                                        if( aLocation != null ) {
                                            lat = aLocation.getLatitude();
                                            lng = aLocation.getLongitude();
                                        }
                                        delayedDataMap.put("Latitude", lat);
                                        delayedDataMap.put("Longitude", lng);

                                        // If location settings are off, the user is notified and
                                        // the stored and sent coordinates are reset to zero.
                                        if( mService.getLocationSettings().isEnabled() == false ) {
                                            String title = mService.getString(resId);
                                            String text = mService.getString(R.string.cwl_about_location_information_text);
                                            CasioLibUtil.notifyMessage(mService, title, text, 14);
                                            delayedDataMap.put("Latitude", 0.0);
                                            delayedDataMap.put("Longitude", 0.0);
                                        }

                                        Log.d(Log.Tag.OTHER, "writeCache onLoad lat=" + lat + " lng=" + lng);

                                        String jSonData = CasioWatchLibUtil.mapToJsonString(delayedDataMap);
                                        // Updates every buffered row, including rows added by
                                        // transfers that arrived during this load, then clears the
                                        // buffer and releases the wake lock.
                                        for (long key : mKeyBuff) {
                                            getDBHelper3().updateWatchDataTRCompCache(key, jSonData);
                                        }
                                        mKeyBuff.clear();
                                        wWakeLock.release();
                                        // Sends the delayed event for the transfer that started
                                        // this load, using the args map it captured.
                                        relayWatchDataTransmitCompleted(WatchDataManager.this, delayedDataMap,args);
                                    }
                                }
                            }
                        }, TimeUnit.SECONDS.toMillis(30L), TimeUnit.SECONDS.toMillis(300L) );
                    }
                    else {
                        callWatchDataTransmitCompleted(delayedDataMap, args);
                    }
                }
            }
            else {
                // A recent enough cached location is used directly: it is stored in the row and
                // the event is sent with no wait.
                delayedDataMap.put("Latitude", location.getLatitude());
                delayedDataMap.put("Longitude", location.getLongitude());
                Log.d(Log.Tag.OTHER, "writeCache Location cache lat=" + location.getLatitude() + " lng=" + location.getLongitude());
                String jSonData = CasioWatchLibUtil.mapToJsonString(delayedDataMap);
                mDBHelper.insertWatchDataTRCompCache(timeMil, 3, wWatchData.toString(), eventName, jSonData, binData );

                callWatchDataTransmitCompleted(delayedDataMap, args);
            }
        }
        else {
                // Cached types other than Dive, Fish and DiveV2 are stored and reported with zero
                // coordinates.
                delayedDataMap.put("Latitude", 0.0);
                delayedDataMap.put("Longitude", 0.0);
                String jSonData = CasioWatchLibUtil.mapToJsonString(delayedDataMap);
                mDBHelper.insertWatchDataTRCompCache(timeMil,3, wWatchData.toString(), eventName, jSonData, binData);

            callWatchDataTransmitCompleted(delayedDataMap, args);
        }
    }

    /**
     * Formats bytes as unsigned two-digit hex separated by spaces, after a length prefix. For
     * example, {0x0A, (byte)0xFF} gives "[Hex length=2]0A FF", and null gives "null".
     */
    public static String toHexString(final byte[] value) {
        if (value == null) {
            return "null";
        }

        StringBuilder ret = new StringBuilder();
        ret.append("[Hex length=")
                .append(value.length)
                .append("]");
        boolean isFirst = true;
        for (byte b : value) {
            if (isFirst) {
                ret.append(String.format("%02X", b));
                isFirst = false;
            } else {
                ret.append(String.format(" %02X", b));
            }
        }
        return ret.toString();
    }


    /**
     * Each constant's name is the string Dart sends (read with valueOf) and receives (sent with
     * toString), so renaming a constant changes the channel protocol. Each constant wraps one
     * service data type.
     */
    public enum WatchData {
        LogAndPointMemory( WatchDataType.LOG_AND_POINT_MEMORY ),
        CEP(WatchDataType.CEP),
        CourseDataAndPOI( WatchDataType.COURSE ),
        Split(WatchDataType.SPLIT),
        SplitSingle(WatchDataType.SPLIT_SINGLE),
        Lap(WatchDataType.LAP),
        LapSingle(WatchDataType.LAP_SINGLE),
        SplitQW5641(WatchDataType.SPLIT_QW5641),
        Exercise( WatchDataType.EXERCISE ),
        ExerciseQW5594(WatchDataType.EXERCISE_QW5594),
        ExerciseQW3475(WatchDataType.EXERCISE_QW3475),
        ExerciseQW5602(WatchDataType.EXERCISE_QW5602),
        Altitude(WatchDataType.ALTITUDE),
        ActivityAndGpsLogQW3475( WatchDataType.ACTIVITY_AND_GPS_LOG_QW3475 ),
        ActivityAndGpsLogQW3481( WatchDataType.ACTIVITY_AND_GPS_LOG_QW3481 ),
        Dive(WatchDataType.DIVE),
        Fish(WatchDataType.FISH),
        ExerciseQW5641(WatchDataType.EXERCISE_QW5641),
        QRCode(WatchDataType.QR_CODE),
        LLE( WatchDataType.LLE ),
        ActivityAndGpsLogQW3515( WatchDataType.ACTIVITY_AND_GPS_LOG_QW3515 ),
        LifeLog(WatchDataType.LIFELOG),
        ExerciseQW3552(WatchDataType.EXERCISE_QW3552),
        LifelogQW5736( WatchDataType.LIFELOG_QW5736 ),
        OperationLog( WatchDataType.OPERATION_LOG ),
        DiveV2(WatchDataType.DIVE_V2);

        private WatchDataType watchDataType;

        WatchData(WatchDataType watchDataType) {
            this.watchDataType = watchDataType;
        }

        public WatchDataType getWatchDataType() {
            return watchDataType;
        }
        /**
         * Linear search returning the first constant whose wrapped type matches; null if none
         * does.
         */
        public static WatchData getWatchData( WatchDataType watchDataType ) {
            WatchData ret = null;
            for( WatchData watchData : WatchData.values() ) {
                if( watchData.watchDataType == watchDataType ) {
                    ret = watchData;
                    break;
                }
            }
            return ret;
        }
    }

    /**
     * Channel names for the LLE satellite systems, each wrapping one service LLEType; the names
     * are sent to Dart as strings.
     */
    public enum LLEDataType {
        GPS(LLEType.GPS),
        QZSS(LLEType.QZSS),
        Galileo(LLEType.Galileo),
        GLONASS(LLEType.GLONASS),
        BeiDou( LLEType.BeiDou);

        private LLEType lleType;

        LLEDataType( LLEType lleType ) {
            this.lleType = lleType;
        }

        public LLEType getLLEType() {
            return lleType;
        }

        /**
         * Linear search returning the first match; null when no constant wraps the given type.
         */
        public static LLEDataType getLLEData( LLEType lleType ) {
            LLEDataType ret = null;
            for( LLEDataType lleData : LLEDataType.values() ) {
                if( lleData.lleType == lleType ) {
                    ret = lleData;
                    break;
                }
            }
            return ret;
        }
    }

    /**
     * Results of getMissionLogCommand; the constant names are what Dart receives.
     */
    public enum MissionLogCommand {
        NoFunction,
        Start,
        Continue,
        Stop
    }


    /**
     * Results of getWatchDataCannotTransmitReason, plus values set directly by local failure
     * reports; the names are sent as the Reason field.
     */
    public enum WatchDataCannotTransmitReason {
        Unknown,
        LowBattery,
        LowTemperature,
        CancelRequest,
        NoData
    }

    /**
     * Derived from the canceled flag and the percentage in the progress callbacks.
     */
    public enum WatchDataTransmitProgressState {
        Transmitting, Completed, Canceled
    }




    /**
     * Wraps a stored entry's bytes so getWatchDataInfo can return them as a one-key map.
     */
    public class _WatchDataInfo {
        private byte[] mValue;

        public _WatchDataInfo( byte[] value ) {
            mValue = value;
        }

        public HashMap toHashMap() {
            HashMap ret = new HashMap();

            ret.put("Value", mValue);

            return ret;
        }
    }

    /**
     * The receivers need a finish listener; each of these listeners ignores the result.
     */
    public class LogReceiverFinishListenerForQW3475 implements WatchDataForQW3475LogReceiver.IOnFinishListener {
        private LogReceiverFinishListenerForQW3475() {}

        @Override public void onFinish( boolean aSucceed)  {   }
    }

    public class WatchDataForQW3515LogReceiverFinishListener implements WatchDataForQW3515LogReceiver.IOnFinishListener {
        private WatchDataForQW3515LogReceiverFinishListener() {}

        @Override public void onFinish( boolean aSucceed)  {   }
    }

    public class LogReceiverFinishListener implements WatchDataForLogReceiver.IOnFinishListener {
        private LogReceiverFinishListener() {}

        @Override public void onFinish( boolean aSucceed)  {   }
    }

    public class WatchDataForQW3515LifelogReceiverFinishListener implements WatchDataForQW3515LifelogReceiver.IOnFinishListener {
        private WatchDataForQW3515LifelogReceiverFinishListener() {}

        @Override public void onFinish( boolean aSucceed)  {   }
    }

    /**
     * Writer callback whose onFinish does nothing.
     */
    public class WatchDataWriterListener implements WatchDataWriter.IWriteCallback {
        private WatchDataWriterListener() {}

        @Override public void onFinish( boolean aSucceed)  {   }
    }

    /**
     * Dispatches each channel call by name and replies exactly once, as a Flutter Result requires.
     * Any exception, such as a bad cast, an unknown WatchData name in valueOf, or an interrupted
     * WorkManager query, becomes an error reply carrying the exception message.
     */
    public void receiveMethod(String method, Object arguments, MethodChannel.Result result ) {
        try {
            if( method.equals("IsEnabledAutoDownload")) {
                result.success( isEnabledAutoDownload((String)arguments) );
            } else if( method.equals("SetEnabledAutoDownload")) {
                this.setEnabledAutoDownload((HashMap<String,Object>)arguments);
                result.success(null);
            } else if( method.equals("GetAutoDownloadBaseTime")) {
                WatchData watchData = WatchData.valueOf((String) (String) arguments);
                if ( WatchData.LLE == watchData ) {
                    int wHour = CasioLibPrefs.getLLEDataServerAccessTime(mService);
                    // A cleared setting is stored as -1 and reported as 0.
                    int wRet = Integer.max(0,wHour);
                    result.success(wRet);
                } else if ( WatchData.CEP == watchData ) {
                    int wHour = CasioLibPrefs.getCEPDataServerAccessTime(mService);
                    int wRet = Integer.max(0,wHour);
                    result.success(wRet);
                } else {
                    result.error("", watchData+" is not supported.", "");
                }
            } else if( method.equals("SetAutoDownloadBaseTime")) {
                Map wArgs = (Map)arguments;
                WatchData watchData = WatchData.valueOf((String) wArgs.get("WatchData"));
                if ( WatchData.LLE == watchData ) {
                    Integer value = (Integer)wArgs.get("Value");
                    Log.d(Log.Tag.OTHER, "lledata SetAutoDownloadBaseTime value="+value);
                    if( value == null ) {
                        result.error("", "Value is null.", "");
                    }
                    else {
                        // Stores the value modulo TimeUnit.DAYS.toMillis(1), which is 86,400,000.
                        // For example, 9 stays 9 and 90,000,000 becomes 3,600,000.
                        CasioLibPrefs.setLLEDataServerAccessTime(mService, value.intValue() % (int)TimeUnit.DAYS.toMillis(1));
                        result.success(null);
                    }
                } else if ( WatchData.CEP == watchData ) {
                    Integer value = (Integer)wArgs.get("Value");
                    Log.d(Log.Tag.OTHER, "lledata SetAutoDownloadBaseTime value="+value);
                    if( value == null ) {
                        result.error("", "Value is null.", "");
                    }
                    else {
                        CasioLibPrefs.setCEPDataServerAccessTime(mService, value.intValue() % (int)TimeUnit.DAYS.toMillis(1));
                        result.success(null);
                    }
                } else {
                    result.error("", watchData+" is not supported.", "");
                }
            } else if( method.equals("ClearAutoDownloadBaseTime")) {
                WatchData watchData = WatchData.valueOf((String) (String) arguments);
                if ( WatchData.LLE == watchData ) {
                    // -1 marks the setting as cleared; the getter then reports 0.
                    CasioLibPrefs.setLLEDataServerAccessTime(mService, -1);
                    result.success(null);
                } else if ( WatchData.CEP == watchData ) {
                    CasioLibPrefs.setCEPDataServerAccessTime(mService, -1);
                    result.success(null);
                } else {
                    result.error("", watchData+" is not supported.", "");
                }
            } else if( method.equals("GetAutoDownloadNextAccessTime")) {
                WatchData watchData = WatchData.valueOf((String) (String) arguments);
                if ( WatchData.LLE == watchData ) {
                    // get() blocks until WorkManager returns the unique-work list. The reply is
                    // the next schedule time of the first ENQUEUED entry, or 0 when there is none.
                    List<WorkInfo> wWorkInfooo = WorkManager.getInstance(mService).getWorkInfosForUniqueWork("LLEDownload").get();

                    Log.d(Log.Tag.OTHER, "WatchDataManager.receiveMethod(GetAutoDownloadNextAccessTime("+watchData+")) workInfos="+wWorkInfooo);
                    if (wWorkInfooo != null && !wWorkInfooo.isEmpty()) {
                        boolean found = false;
                        for (WorkInfo workInfo : wWorkInfooo) {
                            Log.d(Log.Tag.OTHER, "WatchDataManager.receiveMethod(GetAutoDownloadNextAccessTime("+watchData+")) workInfo="+workInfo);
                            WorkInfo.State workState = workInfo.getState();
                            if (workState == WorkInfo.State.ENQUEUED) {
                                long nextScheduleTimeMillis = workInfo.getNextScheduleTimeMillis();
                                Log.d(Log.Tag.OTHER, "WatchDataManager.receiveMethod(GetAutoDownloadNextAccessTime("+watchData+")) nextScheduleTimeMillis="+nextScheduleTimeMillis);
                                result.success(nextScheduleTimeMillis);
                                found = true;
                                break;
                            }
                        }
                        Log.d(Log.Tag.OTHER, "WatchDataManager.receiveMethod(GetAutoDownloadNextAccessTime("+watchData+")) found="+found);
                        if (!found) {
                            result.success(0);
                        }

                    } else {
                        result.success(0);
                    }
                } else if ( WatchData.CEP == watchData ) {
                    // Same lookup as the LLE branch, for the CEPDownload unique work that
                    // setEnabledAutoDownload enqueues or cancels.
                    List<WorkInfo> wWorkInfooo = WorkManager.getInstance(mService).getWorkInfosForUniqueWork("CEPDownload").get();

                    Log.d(Log.Tag.OTHER, "WatchDataManager.receiveMethod(GetAutoDownloadNextAccessTime("+watchData+")) workInfos="+wWorkInfooo);
                    if (wWorkInfooo != null && !wWorkInfooo.isEmpty()) {
                        boolean found = false;
                        for (WorkInfo workInfo : wWorkInfooo) {
                            Log.d(Log.Tag.OTHER, "WatchDataManager.receiveMethod(GetAutoDownloadNextAccessTime("+watchData+")) workInfo="+workInfo);
                            WorkInfo.State workState = workInfo.getState();
                            if (workState == WorkInfo.State.ENQUEUED) {
                                long nextScheduleTimeMillis = workInfo.getNextScheduleTimeMillis();
                                Log.d(Log.Tag.OTHER, "WatchDataManager.receiveMethod(GetAutoDownloadNextAccessTime("+watchData+")) nextScheduleTimeMillis="+nextScheduleTimeMillis);
                                result.success(nextScheduleTimeMillis);
                                found = true;
                                break;
                            }
                        }
                        Log.d(Log.Tag.OTHER, "WatchDataManager.receiveMethod(GetAutoDownloadNextAccessTime("+watchData+")) found="+found);
                        if (!found) {
                            result.success(0);
                        }
                    } else {
                        result.success(0);
                    }
                } else {
                    result.error("", watchData+" is not supported.", "");
                }
            } else if( method.equals("GetServerLastAccessTime")) {
                WatchData watchData = WatchData.valueOf((String) (String) arguments);
                if ( WatchData.LLE == watchData ) {
                    long wMillis = CasioLibPrefs.getLLEDataServerLastAccessTime(mService);
                    // A cleared value (-1) is reported as 0.
                    long wRet = Long.max(0,wMillis);
                    result.success(wRet);
                } else if ( WatchData.CEP == watchData ) {
                    long wMillis = CasioLibPrefs.getCEPDataServerLastAccessTime(mService);
                    long wRet = Long.max(0,wMillis);
                    result.success(wRet);
                } else {
                    result.error("", watchData+" is not supported.", "");
                }
            } else if( method.equals("SetServerLastAccessTime")) {
                Map wArgs = (Map)arguments;
                WatchData watchData = WatchData.valueOf((String) wArgs.get("WatchData"));
                if ( WatchData.LLE == watchData ) {
                    // The cast needs a Long; if the value arrives as an Integer, the cast fails
                    // and the catch below sends an error reply.
                    Long value = (Long)wArgs.get("Value");
                    if( value == null ) {
                        result.error("", "Value is null.", "");
                    }
                    else {
                        CasioLibPrefs.setLLEDataServerLastAccessTime(mService, value);
                        result.success(null);
                    }
                } else if ( WatchData.CEP == watchData ) {
                    Long value = (Long)wArgs.get("Value");
                    if( value == null ) {
                        result.error("", "Value is null.", "");
                    }
                    else {
                        CasioLibPrefs.setCEPDataServerLastAccessTime(mService, value);
                        result.success(null);
                    }
                } else {
                    result.error("", watchData+" is not supported.", "");
                }
            } else if( method.equals("ClearServerLastAccessTime")) {
                WatchData watchData = WatchData.valueOf((String) (String) arguments);
                if ( WatchData.LLE == watchData ) {
                    // -1 marks the last access time as cleared.
                    CasioLibPrefs.setLLEDataServerLastAccessTime(mService, -1);
                    result.success(null);
                } else if ( WatchData.CEP == watchData ) {
                    CasioLibPrefs.setCEPDataServerLastAccessTime(mService, -1);
                    result.success(null);
                } else {
                    result.error("", watchData+" is not supported.", "");
                }
            } else if( method.equals("GetExpirationTime")) {
                WatchData watchData = WatchData.valueOf((String) (String) arguments);
                if ( WatchData.LLE == watchData ) {
                    long wMillis = CasioLibPrefs.getLLEDataExpirationTime(mService);
                    // A cleared expiration time (-1) is reported as 0.
                    long wRet = Long.max(0,wMillis);
                    result.success(wRet);
                } else if ( WatchData.CEP == watchData ) {
                    long wMillis = CasioLibPrefs.getCEPDataExpirationTime(mService);
                    long wRet = Long.max(0,wMillis);
                    result.success(wRet);
                } else {
                    result.error("", watchData+" is not supported.", "");
                }
            } else if( method.equals("SetExpirationTime")) {
                Map wArgs = (Map)arguments;
                WatchData watchData = WatchData.valueOf((String) wArgs.get("WatchData"));
                if ( WatchData.LLE == watchData ) {
                    // As with SetServerLastAccessTime, Value must arrive as a Long.
                    Long value = (Long)wArgs.get("Value");
                    if( value == null ) {
                        result.error("", "Value is null.", "");
                    }
                    else {
                        CasioLibPrefs.setLLEDataExpirationTime(mService, value);
                        result.success(null);
                    }
                } else if ( WatchData.CEP == watchData ) {
                    Long value = (Long)wArgs.get("Value");
                    if( value == null ) {
                        result.error("", "Value is null.", "");
                    }
                    else {
                        CasioLibPrefs.setCEPDataExpirationTime(mService, value);
                        result.success(null);
                    }
                } else {
                    result.error("", watchData+" is not supported.", "");
                }
            } else if( method.equals("ClearExpirationTime")) {
                WatchData watchData = WatchData.valueOf((String) (String) arguments);
                if ( WatchData.LLE == watchData ) {
                    // -1 marks the expiration time as cleared.
                    CasioLibPrefs.setLLEDataExpirationTime(mService, -1);
                    result.success(null);
                } else if ( WatchData.CEP == watchData ) {
                    CasioLibPrefs.setCEPDataExpirationTime(mService, -1);
                    result.success(null);
                } else {
                    result.error("", watchData+" is not supported.", "");
                }
            } else if( method.equals("StartWatchDataTransmit")) {
                // Success only means the request was dispatched; the outcome comes later as
                // WatchDataTransmit... events.
                this.startWatchDataTransmit((HashMap<String,Object>)arguments);
                result.success(null);
            } else if( method.equals("SetWatchDataTransmitAskResult")) {
                this.setWatchDataTransmitAskResult((HashMap<String,Object>)arguments);
                result.success(null);
            } else if( method.equals("CancelWatchDataTransmit")) {
                this.cancelWatchDataTransmit((HashMap<String,Object>)arguments);
                result.success(null);
            } else if( method.equals("GetTransmittedDataList")) {
                List<String> wList = this.getTransmittedDataList((HashMap<String,Object>)arguments);
                result.success(wList);
            } else if( method.equals("GetLLETransmittedDataList")) {
                List<HashMap> wList = this.getLLETransmittedDataList((HashMap<String,Object>)arguments);
                result.success(wList);
            } else if( method.equals("DeleteTransmittedData")) {
                this.deleteTransmittedData((HashMap<String,Object>)arguments);
                result.success(null);
            } else if( method.equals("DeleteAllTransmittedData")) {
                this.deleteAllTransmittedData((HashMap<String,Object>)arguments);
                result.success(null);
            } else if( method.equals("StartDownloadWatchData")) {
                // The argument is a WatchData name; the download result arrives later as a
                // WatchDataDownloaded event.
                this.startDownloadWatchData((String)arguments);
                result.success(null);
            } else if( method.equals("StartDeleteWatchData")) {
                this.startDeleteWatchData((HashMap<String,Object>)arguments);
                result.success(null);
            } else if( method.equals("SendRouteData")) {
                this.sendRouteData((HashMap<String,Object>)arguments);
                result.success(null);
            } else if( method.equals("IsDebugMode")) {
                result.success( this.isDebugMode((String)arguments) );
            } else if( method.equals("SetDebugMode")) {
                this.setDebugMode((HashMap<String,Object>)arguments);
                result.success(null);
            } else if( method.equals("CEPAccessHistories")) {
                result.success( this.cepAccessHistories() );
            } else if( method.equals("GetReceivedWatchDataList")) {
                result.success( this.getReceivedWatchDataList((HashMap<String,Object>)arguments) );
            } else if( method.equals("GetReceivedActivityAndGpsLogDataList")) {
                result.success( this.getReceivedActivityAndGpsLogDataList((String)arguments) );
            } else if( method.equals("DeleteReceivedWatchData")) {
                this.deleteReceivedWatchData((HashMap<String,Object>)arguments);
                result.success(null);
            } else if( method.equals("GetWatchDataTRCompEventCache")) {
                // Reading the cache also deletes the rows it returns.
                result.success(this.getWatchDataTRCompEventCache((HashMap<String,Object>)arguments));
            } else if( method.equals("SetDEXData")) {
                this.setDEXData((HashMap<String,Object>)arguments);
                result.success(null);
            } else if( method.equals("SelectLogHeaderAndTransmit")) {
                this.selectLogHeaderAndTransmit((HashMap<String,Object>)arguments);
                result.success(null);
            } else if( method.equals("IsEnabledAutoTransmit")) {
                result.success( this.isEnabledAutoTransmit((String)arguments) );
            } else if( method.equals("SetEnabledAutoTransmit")) {
                this.setEnabledAutoTransmit((HashMap<String,Object>)arguments);
                result.success(null);
            } else if( method.equals("GetLLEDataTime")) {
                result.success( this.getLLEDataTime((HashMap<String,Object>)arguments) );
            } else if( method.equals("GetWatchDataInfo")) {
                result.success( this.getWatchDataInfo((HashMap<String,Object>)arguments) );
            } else if( method.equals("UpdateWatchDataInfo")) {
                this.updateWatchDataInfo((HashMap<String,Object>)arguments);
                result.success(null);
            } else if( method.equals("SaveWatchData")) {
                this.saveWatchData((HashMap<String,Object>)arguments);
                result.success(null);
            }
            else {
                Log.d(Log.Tag.OTHER, "Unknown method:"+method);
                result.notImplemented();
            }
        }
        catch (Exception e) {
            // The error code is an empty string and the message comes from the exception.
            result.error("", e.getMessage(), null);
        }
    }
}
