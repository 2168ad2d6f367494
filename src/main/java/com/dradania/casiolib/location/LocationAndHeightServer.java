/*
 * Serves one watch's location-indicator commands and altimeter corrections over the watch features
 * GATT service. A command the watch notifies or that is read from it goes through
 * processLocationIndicatorCommand: 0 takes a fresh GPS fix, 1 deletes the stored fix and 2
 * computes distance and azimuth to the stored fix. Every branch answers the watch through
 * writeCasioLocationIndicator. Altimeter correction runs the other way: requestCorrectAltimeter
 * gets an altitude, queues the caller's listener and writes the value, and
 * notifyOnCorrectAltimeterListener later drains that queue when the watch reports a result. Each
 * GPS fix runs under a partial wake lock with a TX power reader running beside it, and test
 * preferences can replace any fix with fixed values.
 */
package com.dradania.casiolib.location;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.PowerManager;

import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.ble.client.ConnectWatchClient;
import com.dradania.casiolib.ble.client.ConnectWatchClient.ConnectType;
import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.ble.client.RemoteCasioWatchFeaturesService;
import com.dradania.casiolib.ble.client.RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase;
import com.dradania.casiolib.ble.client.RemoteTxPowerService.TxPowerReader;
import com.dradania.casiolib.ble.common.ICasioLibServer;
import com.dradania.casiolib.location.LocationAndHeightManager.LocationResultInfo;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 距離が計算できたら、その距離を時計に送信
 * 高度を補正する
 *
 */
public class LocationAndHeightServer implements ICasioLibServer {

    // Member fields
    private final GattClientService mGattClientService;
    /**
     * Passed to the connected TxPowerReader; the constructor also takes the features service from
     * it.
     */
    private final ConnectWatchClient mConnectWatchClient;
    /**
     * The service's handler, on which notifyOnCorrectAltimeterListener runs database updates and
     * listener callbacks.
     */
    private final Handler mHandler;
    private final BluetoothDevice mDevice;
    /**
     * Null when the connect client had no features service; the constructor then registers no
     * listener.
     */
    private final RemoteCasioWatchFeaturesService mCasioWatchFeaturesService;

    /**
     * The device address, with its colons removed, is appended to this prefix, so each watch gets
     * its own wake-lock tag.
     */
    private static final String WAKE_LOCK_TAG_PREFIX = "location_and_height_wake_lock_";
    /**
     * In milliseconds; acquire(timeout) releases the lock by itself after one minute if the
     * location request never finishes.
     */
    private static final long WAKE_LOCK_TIMEOUT = 60000;

    /**
     * Long-lived listener added in the constructor and removed in close(); it routes unsolicited
     * notifications and reads from the watch.
     */
    private final RemoteWatchFeatureServiceListenerBase mRemoteWatchFeatureServiceListener
        = new RemoteWatchFeatureServiceListenerBase() {

        @Override
        public void onChangedCorrectSensor(byte[] value) {
            // Only altimeter correction notifications count; altimeterResult 0 leaves success
            // depending only on the watch's own result being 0.
            if (RemoteCasioWatchFeaturesService.isCorrectSensorForAltimeter(value)) {
                notifyOnCorrectAltimeterListener(
                        (byte) 0,
                        RemoteCasioWatchFeaturesService.getCorrectSensorResult(value));
            }
        }

        @Override
        public void onChangedLocationIndicator(int value) {
            // Notified values and read values both reach processLocationIndicatorCommand, so a
            // command is handled the same way either way.
            String deviceAddress = getDeviceAddress();
            if(deviceAddress != null) {
                processLocationIndicatorCommand(deviceAddress, value);
            }
        }

        @Override
        public void onReadLocationIndicator(int status, int value) {
            // A failed read is dropped, so the watch gets no reply for it.
            if(status == BluetoothGatt.GATT_SUCCESS) {
                String deviceAddress = getDeviceAddress();
                if (deviceAddress != null) {
                    processLocationIndicatorCommand(deviceAddress, value);
                }
            }
        }

        @Override
        public void onWriteCorrectSensor(int status, byte[] value) {
            Log.d(Log.Tag.BLUETOOTH, "LocationAndHeightServer onWriteCorrectSensor() status=" + status + ", value=" + CasioLibUtil.toHexString(value));

            // On write completion the pending corrections fail only if the write failed or the
            // watch returned 1; other successful writes leave them waiting for
            // onChangedCorrectSensor.
            boolean notifyResult = false;
            if(status == BluetoothGatt.GATT_SUCCESS) {
                int result = RemoteCasioWatchFeaturesService.getCorrectSensorResult(value);
                if (result == 1) {
                    notifyResult = true;
                }
            } else {
                // 失敗時
                notifyResult = true;
            }

            if (notifyResult) {
                // altimeterResult 1 makes success false whatever the watch said; -1 is what gets
                // stored as each record's mWatchResult.
                notifyOnCorrectAltimeterListener((byte) 1, (byte) -1);
            }
        }
    };

    /**
     * Handles command 0.
     */
    private void requestGetLocation() {

        String deviceAddress = getDeviceAddress();
        if (deviceAddress == null) {
            Log.w(Log.Tag.BLUETOOTH, "LocationAndHeightServer#requestGetLocation() deviceAddress is null.");
            // Result code 2 with no result info, so nothing is saved.
            writeCasioLocationIndicator(0, 2, 0, 0, null);
            return;
        }
        // Test mode builds a fake type-1 fix from the stored preference coordinates and sends it
        // as success, so it is saved and reported just like a real fix.
        if (CasioLibPrefs.getLocationAndHeightUseTestPreservationLocation(mGattClientService)) {
            Log.d(Log.Tag.BLUETOOTH, "LocationAndHeightServer#requestGetLocation() Use test preservation location.");
            Location newLoc = new Location("TEST");
            newLoc.setLatitude(CasioLibPrefs.getLocationAndHeightTestPreservationLocationLatitude(mGattClientService));
            newLoc.setLongitude(CasioLibPrefs.getLocationAndHeightTestPreservationLocationLongitude(mGattClientService));
            LocationResultInfo resultInfo = LocationResultInfo.create(deviceAddress,
                            1,
                            newLoc,
                            false,
                            null,
                            Collections.emptyList(),
                            null);
            writeCasioLocationIndicator(0, 0,
                    0, 0, resultInfo);
            return;
        }
        // A null result or one with an error message replies 1 and saves nothing; otherwise it
        // replies 0 with the info, which is saved once the watch acknowledges the write.
        requestGetLocation(deviceAddress, 1, new LocationAndHeightManager.IRequestFinishListener() {
            @Override
            public void onRequestGetLocationFinish(LocationResultInfo locationResultInfo) {
                if (   (locationResultInfo == null)
                    || (locationResultInfo.mErrorMessage != null)) {
                    // 現在座標取得失敗
                    writeCasioLocationIndicator(0, 1, 0, 0, null);
                } else {
                    writeCasioLocationIndicator(0, 0, 0, 0, locationResultInfo);
                }
            }
        });
    }

    /**
     * Calls the listener with false at once when there is no address or no location permission;
     * otherwise the result arrives later through notifyOnCorrectAltimeterListener.
     */
    public void requestCorrectAltimeter(final IOnCorrectAltimeterListener onCorrectListener) {
        final String deviceAddress = this.getDeviceAddress();
        if(deviceAddress == null) {
            Log.w(Log.Tag.BLUETOOTH, "LocationAndHeightServer#requestCorrectAltimeter() deviceAddress is null.");
            onCorrectListener.onFinishCorrectAltimeter(false);
            return;
        }
        // The test altitude is written as result 0 with type-3 info in which only the altitude is
        // set.
        if (CasioLibPrefs.getLocationAndHeightUseTestCorrectAltitude(mGattClientService)) {
            Log.d(Log.Tag.BLUETOOTH, "LocationAndHeightServer#requestCorrectAltimeter() Use test correct altitude.");
            Location newLoc = new Location("TEST");
            int rawAlt = CasioLibPrefs.getLocationAndHeightTestCorrectAltitude(mGattClientService);
            newLoc.setAltitude(rawAlt);
            LocationResultInfo resultInfo = LocationResultInfo.create(deviceAddress,
                    3,
                    newLoc,
                    false,
                    null,
                    Collections.emptyList(),
                    null);
            writeCasioCorrectAltimeter((byte) 0, rawAlt, resultInfo, onCorrectListener);
            return;
        }
        // Checked after the test branch, so the test altitude works even without permission.
        if (!mGattClientService.isLocationAccessPermitted()) {
            Log.w(Log.Tag.BLUETOOTH, "LocationAndHeightServer#requestCorrectAltimeter() FGS is not running.");
            onCorrectListener.onFinishCorrectAltimeter(false);
            return;
        }
        requestGetLocation(deviceAddress, 3, new LocationAndHeightManager.IRequestFinishListener() {
            @Override
            public void onRequestGetLocationFinish(LocationResultInfo resultInfo) {
                byte resultCast = 0;
                int rawAlt = 0;
                boolean failed = false;

                // The null check comes first so that mAltitude is never read from null; NaN means
                // the fix had no altitude.
                if (resultInfo == null) {
                    Log.d(Log.Tag.BLUETOOTH, "requestCorrectAltimeter() location is null.");
                    failed = true;
                } else if (Double.isNaN(resultInfo.mAltitude)) {
                    Log.d(Log.Tag.BLUETOOTH, "requestCorrectAltimeter() location altitude no data.");
                    failed = true;
                } else if (resultInfo.mErrorMessage != null) {
                    Log.d(Log.Tag.BLUETOOTH, "requestCorrectAltimeter() requestGetLocation is error. msg=" + resultInfo.mErrorMessage);
                    failed = true;
                } else {
                    // Math.round, then a cast to int: 123.5 becomes 124 and -0.5 becomes 0.
                    rawAlt = (int) Math.round(resultInfo.mAltitude);
                }

                // A failure is still written, as result 1 with altitude 0, so the watch always
                // gets an answer.
                if (failed) {
                    resultCast = (byte) 1;
                }

                writeCasioCorrectAltimeter(resultCast, rawAlt, resultInfo, onCorrectListener);
            }
        });
    }
    /**
     * Wraps the manager's GPS request: the wake lock and the TX power reader span the request, and
     * both are stopped before the caller's listener runs.
     */
    private void requestGetLocation(final String deviceAddress,
                                    final int locationType,
                                    final LocationAndHeightManager.IRequestFinishListener listener) {
        final TxPowerReader txPowerReader;
        // Type 4 uses the reader that needs no connect client; all other types read through the
        // connected client, with 3000 and 9999 as its timeout and data-count arguments.
        if (locationType == 4) {
            txPowerReader = new TxPowerReaderForDisconnected(mGattClientService, 3000, 9999);
        } else {
            txPowerReader = new TxPowerReader(mGattClientService, mConnectWatchClient, 3000, 9999);
        }

        final PowerManager powerManager = (PowerManager) mGattClientService.getSystemService(Context.POWER_SERVICE);
        // For example, "AA:BB:CC:DD:EE:FF" gives the tag suffix "AABBCCDDEEFF".
        final PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKE_LOCK_TAG_PREFIX + deviceAddress.replace(":", ""));
        wakeLock.acquire(WAKE_LOCK_TIMEOUT);

        // No timeout task is given, so TxPowerReaderForDisconnected posts nothing here.
        txPowerReader.startReadTxPower(null);

        LocationAndHeightManager aHMan = mGattClientService.getLocationAndHeightManager();
        aHMan.requestGetLocationFromGps(deviceAddress, locationType, new LocationAndHeightManager.IRequestFinishListener() {
            @Override
            public void onRequestGetLocationFinish(LocationResultInfo locationResultInfo) {
                // The timed lock may already have expired after 60 s, and releasing a lock that is
                // not held throws, hence the check.
                if (wakeLock.isHeld()) {
                    wakeLock.release();
                }
                txPowerReader.stopReadTxPower();
                // The listener runs even for a null or failed result; each caller checks it
                // itself.
                listener.onRequestGetLocationFinish(locationResultInfo);
            }
        });
    }

    /**
     * Writes an altitude supplied by the caller without GPS; with null info nothing is saved, but
     * the listener is still queued and notified.
     */
    public void requestCorrectAltimeter(final IOnCorrectAltimeterListener onCorrectListener, int casioAltitude)
    {
        final String deviceAddress = this.getDeviceAddress();
        if(deviceAddress == null) {
            Log.w(Log.Tag.BLUETOOTH, "LocationAndHeightServer#requestCorrectAltimeter() deviceAddress is null.");
            onCorrectListener.onFinishCorrectAltimeter(false);
            return;
        }

        writeCasioCorrectAltimeter((byte) 0, casioAltitude, null, onCorrectListener);
    }

    /**
     * Calculates the distance and azimuth from the current location to the preserved location
     * and writes them to the watch.
     */
    private void calcDistanceAzimuth() {
        // Handles command 2.
        final String deviceAddress = getDeviceAddress();
        if (deviceAddress == null) {
            Log.w(Log.Tag.BLUETOOTH, "LocationAndHeightServer#requestGetLocation() deviceAddress is null.");
            // Result code 2 with no info.
            writeCasioLocationIndicator(2, 2, 0, 0, null);
            return;

        }
        // Test mode sends success with a blank Location and the distance and azimuth taken from
        // preferences.
        if (CasioLibPrefs.getLocationAndHeightUseTestCalculatesLocation(mGattClientService)) {
            Log.d(Log.Tag.BLUETOOTH, "LocationAndHeightServer#calcDistanceAzimuth() Use test calculates location.");
            LocationResultInfo resultInfo = LocationResultInfo.create(deviceAddress,
                    2,
                    new Location("TEST"),
                    false,
                    null,
                    Collections.emptyList(),
                    null);
            writeCasioLocationIndicator(2,
                                        0,
                                        CasioLibPrefs.getLocationAndHeightTestCalculatesLocationDistance(mGattClientService),
                                        CasioLibPrefs.getLocationAndHeightTestCalculatesLocationAzimuth(mGattClientService),
                                        resultInfo);
            return;
        }

        // Looks up the type-1 record that is stored once the watch acknowledges a command 0 fix;
        // command 1 deletes it.
        final LocationResultInfo beforeLocation = CasioLib.getInstance().getDBHelper().getLocationResultInfoOnWriteWatch(deviceAddress, 1);

        // With no stored fix the reply is result 3, and no GPS request is made.
        if (beforeLocation == null) {
            writeCasioLocationIndicator(2, 3, 0, 0, null);
            return;
        }

        requestGetLocation(deviceAddress, 2, new LocationAndHeightManager.IRequestFinishListener() {
            @Override
            public void onRequestGetLocationFinish(LocationResultInfo locationResultInfo) {
                if ((locationResultInfo == null) || (locationResultInfo.mErrorMessage != null)) {
                    // 現在座標取得失敗
                    writeCasioLocationIndicator(2, 1, 0, 0, null);
                } else {
                    // From the current position to the stored one, so the azimuth points from the
                    // watch's position toward the saved spot.
                    DistanceAndAzimuthResult calc = calcDistanceAndAzimuth(
                            locationResultInfo.mLatitude,
                            locationResultInfo.mLongitude,
                            beforeLocation.mLatitude,
                            beforeLocation.mLongitude);
                    // Distance is rounded to whole metres as a long and azimuth to whole degrees,
                    // e.g. 111319.49 becomes 111319.
                    writeCasioLocationIndicator(2,
                            0,
                            Math.round(calc.mDistance),
                            (int) Math.round(calc.mAzimuth),
                            locationResultInfo);
                }
            }
        });
    }

    /**
     *
     * @param fromLatitude  origin latitude.      ( degree )
     * @param fromLongitude origin longitude.     ( degree )
     * @param toLatitude    destination latitude.  ( degree )
     * @param toLongitude   destination longitude. ( degree )
     * @return DistanceAndAzimuth. distance is unit meters. azimuth is unit degrees.
     */
    public static DistanceAndAzimuthResult calcDistanceAndAzimuth(double fromLatitude, double fromLongitude,
                                                                  double toLatitude, double toLongitude) {
        // 1. radians conversion form degrees.
        final double LAT_RAD  = Math.PI * fromLatitude / 180;
        // PHIO_RAD is the destination latitude; LON_RAD is the longitude difference, positive when
        // the destination lies east.
        final double PHIO_RAD = Math.PI * toLatitude / 180;
        final double LON_RAD  = Math.PI * toLongitude / 180 - Math.PI * fromLongitude / 180;

        // 3. Commonly use sin and cos
        final double SIN_LAT = Math.sin(LAT_RAD);
        final double SIN_PHIO = Math.sin(PHIO_RAD);
        final double COS_LAT = Math.cos(LAT_RAD);
        final double COS_PHIO = Math.cos(PHIO_RAD);
        // Used in the azimuth denominator cos(lat1)·tan(lat2) − sin(lat1)·cos(Δlon).
        final double TAN_PHIO = Math.tan(PHIO_RAD);
        final double SIN_LON = Math.sin(LON_RAD);
        final double COS_LON = Math.cos(LON_RAD);

        // 2. Caluculation Azimuth
        double azimuth = Math.atan2(SIN_LON, (COS_LAT *  TAN_PHIO - SIN_LAT * COS_LON)) * 180 / Math.PI;
        // 4. Calucuration Distance
        double distance = Math.acos(SIN_LAT * SIN_PHIO + COS_LAT * COS_PHIO * COS_LON) * 6378137;

        // atan2 gives degrees in (−180, 180]; this loop maps negatives into [0, 360), e.g. −90
        // (west) becomes 270. Worked case from (0,0) to (0,1): the denominator is 0, so atan2
        // gives 90 (east); distance is acos(cos 1°)·6378137 ≈ 111319 m by the spherical law of
        // cosines.
        while (azimuth < 0) {
            azimuth = azimuth + 360;
        }
        DistanceAndAzimuthResult result = new DistanceAndAzimuthResult();
        result.mDistance = distance;
        result.mAzimuth = azimuth;

        return result;
    }

    /**
     * listener on correct altimeter
     */
    public interface IOnCorrectAltimeterListener {
        /**
         * @param result false : 高度補正失敗
         *             : ※.regardless of the result of the correction, notify callback.
         */
        void onFinishCorrectAltimeter(boolean result);
    }

    /**
     * Mutable result holder: distance in metres, azimuth in degrees.
     */
    public static class DistanceAndAzimuthResult {
        public double mDistance;
        public double mAzimuth;
    }

    // Constructors

    public LocationAndHeightServer(GattClientService gattClientService, ConnectWatchClient uartApi, BluetoothDevice aDevice) {
        mGattClientService = gattClientService;
        mConnectWatchClient = uartApi;
        // Callbacks are later posted to this handler.
        mHandler = mGattClientService.getServiceHandler();
        mDevice = aDevice;

        RemoteCasioWatchFeaturesService casioWatchFeaturesService = mConnectWatchClient.getCasioWatchFeaturesService();
        mCasioWatchFeaturesService = casioWatchFeaturesService;
        // When the service is missing the field stays null and no listener is registered.
        if (casioWatchFeaturesService == null) {
            Log.d(Log.Tag.BLUETOOTH, "BleConfigurationServer CasioWatchFeaturesService is null.");
            return;
        }
        casioWatchFeaturesService.addListener(mRemoteWatchFeatureServiceListener);
    }

    // Private methods

    private String getDeviceAddress()
    {
        // Null when no device is set; callers then reply with a failure.
        if(mDevice == null) {
            return null;
        }
        return mDevice.getAddress();
    }

    /**
     * Completes every queued correction at once: the queue is copied and cleared under the lock,
     * so requests queued afterwards wait for the next result. Success needs both codes to be 0.
     */
    private void notifyOnCorrectAltimeterListener(final byte altimeterResult, final byte aWatchResult) {
        final List<CorrectAltimeterInfoAndListener> listeners;

        final boolean success;

        synchronized (mCorrectAltimeterInfoAndListenersLock) {
            listeners = new ArrayList<>(mCorrectAltimeterInfoAndListeners);
            mCorrectAltimeterInfoAndListeners.clear();

            if(   altimeterResult == 0
               && aWatchResult == 0 ) {
                success = true;
            } else {
                success = false;
            }
        }

        // Posted, so database work and callbacks run on the handler's thread rather than the
        // caller's.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for(CorrectAltimeterInfoAndListener listener : listeners) {

                    // Entries from a manually supplied altitude have null info; they skip the
                    // database but are still notified.
                    if(listener.mResultInfo != null) {
                        listener.mResultInfo.mWatchResult = aWatchResult;

                        // Every record is updated with the watch's result; only successful ones
                        // are also stored as the watch's current record.
                        CasioLib.getInstance().getDBHelper().updateLocationResultInfo(listener.mResultInfo);

                        if(success) {
                            CasioLib.getInstance().getDBHelper().insertOrUpdateLocationResultInfoOnWriteWatch(listener.mResultInfo);
                        }
                    }

                    if(listener.mListener != null) {
                        listener.mListener.onFinishCorrectAltimeter(success);
                    }
                }
            }
        });
    }

    /**
     * Observers are told first, for every command including unknown ones.
     */
    private void processLocationIndicatorCommand(final String deviceAddress, final int aCommand){
        for (IReceiveLocationIndicatorCommandListener listener : mReceiveLocationIndicatorCommandListeners) {
            listener.onReceiveLocationIndicatorCommand(aCommand);
        }
        // Commands 0 and 2 reply asynchronously; 1 and unknown commands reply at once.
        if (aCommand == 0) {
            // 現在座標取得
            requestGetLocation();
        } else if (aCommand == 1) {
            // 現在座標履歴削除
            CasioLib.getInstance().getDBHelper().deleteLocationResultInfoOnWriteWatch(deviceAddress, 1);
            // Result 0 with no info, so nothing is saved.
            writeCasioLocationIndicator(
                    aCommand,
                    0,
                    0, 0, null);
            return;
        } else if (aCommand == 2) {
            // 距離算出＆方位角算出
            calcDistanceAzimuth();
        } else {
            Log.w(Log.Tag.BLUETOOTH, "location indicator. unknown command=" + aCommand);
            // An unknown command is echoed back with result 2.
            writeCasioLocationIndicator(aCommand, 2, 0, 0, null);
            return;
        }
    }

    private void writeCasioCorrectAltimeter(byte result,
                                            int altitude,
                                            final LocationResultInfo aSaveResultInfo,
                                            final IOnCorrectAltimeterListener onCorrectAlimeterListener) {
        Log.d(Log.Tag.BLUETOOTH, "writeCasioCorrectAltimeter() result=" + result + ", altitude=" + altitude);

        if(aSaveResultInfo != null) {
            // One-shot listener: it removes itself on the first write completion and saves the
            // info only if the write succeeded, separately from the queue, which waits for the
            // watch's result.
            mCasioWatchFeaturesService.addListener(new RemoteWatchFeatureServiceListenerBase() {
                @Override
                public void onWriteCorrectSensor(int status, byte[] value) {
                    Log.d(Log.Tag.BLUETOOTH, "writeCasioCorrectAltimeter status=" + status);
                    mCasioWatchFeaturesService.removeListener(this);

                    if(status == BluetoothGatt.GATT_SUCCESS) {
                        CasioLib.getInstance().getDBHelper().insertOrUpdateLocationResultInfoOnWriteWatch(aSaveResultInfo);
                    }
                }
            });
        }

        // The entry is queued before the write, so an answer that arrives quickly still finds it.
        synchronized(mCorrectAltimeterInfoAndListenersLock) {
            CorrectAltimeterInfoAndListener listener = new CorrectAltimeterInfoAndListener();
            listener.mResultInfo = aSaveResultInfo;
            listener.mListener = onCorrectAlimeterListener;
            mCorrectAltimeterInfoAndListeners.add(listener);
        }

        // The features service builds the byte value from the result code and altitude.
        byte[] sensorValue = RemoteCasioWatchFeaturesService.createCorrectSensorValueForAltimeter(result, altitude);
        mCasioWatchFeaturesService.writeCasioCorrectSensor(sensorValue);
    }

    /**
     * Sends a command's result to the watch; non-null info is saved only after the write succeeds.
     */
    private void writeCasioLocationIndicator(int aCommand,
                                             int aResult,
                                             long distance,
                                             int azimuth,

                                             final LocationResultInfo aSaveResultInfo)
    {
        Log.d(Log.Tag.BLUETOOTH, "writeCasioLocationIndicator() command=" + aCommand + ", result=" + aResult + ", distance=" + distance + ", azimuth=" + azimuth);

        // Same self-removing one-shot pattern as in writeCasioCorrectAltimeter.
        if(aSaveResultInfo != null) {
            mCasioWatchFeaturesService.addListener(new RemoteWatchFeatureServiceListenerBase() {
                @Override
                public void onWriteLocationIndicator(int status) {
                    Log.d(Log.Tag.BLUETOOTH, "writeCasioLocationIndicator status=" + status);
                    mCasioWatchFeaturesService.removeListener(this);


                    if(status == BluetoothGatt.GATT_SUCCESS) {
                        CasioLib.getInstance().getDBHelper().insertOrUpdateLocationResultInfoOnWriteWatch(aSaveResultInfo);
                        // Only command 0 tells the manager that the preserved location finished,
                        // with success meaning aResult was 0.
                        if(aCommand == 0) {
                            mGattClientService.getLocationAndHeightManager()
                                            .notifyOnPreservationLocationFinish(getDeviceAddress(), (aResult == 0), aSaveResultInfo);
                        }
                    }
                }
            });
        }

        // Written whether or not there is info to save.
        mCasioWatchFeaturesService.writeCasioLocationIndicator(aCommand, aResult, distance, azimuth);
    }

    public interface IReceiveLocationIndicatorCommandListener {
        void onReceiveLocationIndicatorCommand(int aCommand);
    }

    /**
     * A concurrent set, so listeners can be added or removed while processLocationIndicatorCommand
     * iterates without ConcurrentModificationException; adding a listener twice keeps one copy.
     */
    private final Set<IReceiveLocationIndicatorCommandListener> mReceiveLocationIndicatorCommandListeners
        = Collections.newSetFromMap(new ConcurrentHashMap<IReceiveLocationIndicatorCommandListener, Boolean>());

    /**
     * Pending corrections in the order they were added, guarded by the lock below.
     */
    private final List<CorrectAltimeterInfoAndListener> mCorrectAltimeterInfoAndListeners = new ArrayList<>();
    private final Object mCorrectAltimeterInfoAndListenersLock = new Object();

    public void addReceiveLocationIndicatorCommandListener(final IReceiveLocationIndicatorCommandListener aListener) {
        mReceiveLocationIndicatorCommandListeners.add(aListener);
    }

    public void removeReceiveLocationIndicatorCommandListener(final IReceiveLocationIndicatorCommandListener aListener) {
        mReceiveLocationIndicatorCommandListeners.remove(aListener);
    }

    // Casio Library Interface

    @Override
    public void onFinishedConfiguration(final ConnectType aConnectType, final int aFailedCommand) {
    }

    @Override
    public void close() {

        // Only the long-lived listener is removed here.
        if(mCasioWatchFeaturesService != null) {
            mCasioWatchFeaturesService.removeListener(mRemoteWatchFeatureServiceListener);
        }
    }

    // Inner classes & interfaces

    public static class CorrectAltimeterInfoAndListener {
        /**
         * Null when the altitude came from the caller instead of a fix.
         */
        LocationResultInfo mResultInfo;
        /**
         * A null listener is skipped when results are delivered.
         */
        IOnCorrectAltimeterListener mListener;
    }

    /**
     * Reader for type 4: super gets no connect client, and start and stop are overridden without
     * calling super, so they only schedule or cancel the optional timeout task.
     */
    public static final class TxPowerReaderForDisconnected extends TxPowerReader {
        private final Handler mHandler;
        private Runnable mTimeoutTask = null;
        private final Object mTimeoutTaskLock = new Object();
        private final long mTimeout;

        public TxPowerReaderForDisconnected(GattClientService gattClientService, long timeout, int maxDataNum) {
            super(gattClientService, null, timeout, maxDataNum);
            mHandler = gattClientService.getServiceHandler();
            // timeout × maxDataNum; with the arguments used above, 3000 × 9999 = 29,997,000 ms.
            mTimeout = maxDataNum * timeout;
        }

        @Override
        public void startReadTxPower(final Runnable aTimeoutTask)
        {
            // The lock keeps stopReadTxPower from running between storing the task and posting it.
            synchronized (mTimeoutTaskLock) {
                mTimeoutTask = aTimeoutTask;

                if(aTimeoutTask != null) {
                    mHandler.postDelayed(aTimeoutTask, mTimeout);
                }
            }
        }

        @Override
        public void stopReadTxPower()
        {
            synchronized (mTimeoutTaskLock) {
                // Cancels the posted task and clears it; a second stop does nothing.
                if(mTimeoutTask != null) {
                    mHandler.removeCallbacks(mTimeoutTask);
                    mTimeoutTask = null;
                }
            }
        }
    }
}
