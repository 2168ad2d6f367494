/*
 * Keeps watch connections pending according to a Mode. setMode stores the mode and an optional
 * device list under mLock, closes every GATT handle held so far, and starts or stops scanning.
 * When background connection is enabled and the companion path is not used, setMode also posts
 * mReconnectTask one second later. That task opens autoConnect GATT connections for paired,
 * disconnected watches, keeps the handles in mBluetoothGattList, and schedules a reload of the
 * scan connector shortly after an upcoming auto-connect time. getNewConnection and cancelReconnect
 * take single handles out of that list, and the list, mode and device list are all read and
 * written under mLock.
 */
package com.dradania.casiolib.ble.client;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.os.Build;
import android.os.Handler;

import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.DSTCityInfo;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class AutoScanConnector extends ScanConnectorBase {
    /**
     * Address given to getRemoteDevice for the extra connection request that the reconnect task
     * makes before the real ones when CasioLibUtil asks for it.
     */
    private static final String DUMMY_DEVICE_ADDRESS = "FF:FF:FF:FF:FF:FF";
    private final BluetoothGattCallback mGattCallback;
    /**
     * GATT handles opened by this class that are still owned here. closeAllBluetoothGatt empties
     * the list, and cancelReconnect or getNewConnection remove single entries from it.
     */
    private final List<BluetoothGatt> mBluetoothGattList = new ArrayList<>();
    private final Object mLock = new Object();
    private Mode mMode = Mode.STOP;
    /**
     * When null, the reconnect task targets every watch from getAndUpdateWatchInfoList; otherwise
     * it targets only these devices.
     */
    private List<BluetoothDevice> mEnableReconnectDeviceList = null;
    private final Runnable mReconnectTask = new Runnable() {
        // Opens an autoConnect GATT to the fixed address with a callback that only logs. The
        // handle is added to mBluetoothGattList so the next closeAllBluetoothGatt closes it along
        // with the rest. It is called only from run, which already holds mLock.
        private void requestConnectToDummy() {
            Log.Tag tag = Log.Tag.BLUETOOTH;
            Log.d(tag, "requestConnectToDummy() [in]");
            BluetoothAdapter bluetoothAdapter = CasioLibUtil.getBluetoothAdapter(AutoScanConnector.this.mGattClientService);
            if (bluetoothAdapter == null) {
                Log.w(tag, "requestConnectToDummy() adapter is null.");
                return;
            }
            BluetoothDevice remoteDevice = bluetoothAdapter.getRemoteDevice(AutoScanConnector.DUMMY_DEVICE_ADDRESS);
            if (remoteDevice == null) {
                Log.w(tag, "requestConnectToDummy() device is null.");
                return;
            }
            BluetoothGatt bluetoothGatt = null;
            // On API 31 and above a result other than 0 (PERMISSION_GRANTED) means
            // BLUETOOTH_CONNECT is missing, and connectGatt would throw a SecurityException, so no
            // request is made.
            if (Build.VERSION.SDK_INT >= 31 && AutoScanConnector.this.mGattClientService.checkSelfPermission("android.permission.BLUETOOTH_CONNECT") != 0) {
                Log.w(tag, "Need BLUETOOTH_CONNECT permission.");
            } else {
                bluetoothGatt = remoteDevice.connectGatt(AutoScanConnector.this.mGattClientService, true, new BluetoothGattCallback() {
                    @Override
                    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                        Log.d(Log.Tag.BLUETOOTH, "requestConnectToDummy - onConnectionStateChange() device=" + gatt.getDevice() + ", status=" + status + ", newState=" + newState);
                    }
                });
            }
            if (bluetoothGatt == null) {
                Log.w(tag, "requestConnectToDummy() bluetoothGatt is null.");
                return;
            }
            AutoScanConnector.this.mBluetoothGattList.add(bluetoothGatt);
            Log.d(tag, "requestConnectToDummy() [out]");
        }

        @Override
        public void run() {
            // The lock is held for the whole pass, so setMode cannot swap the mode or device list,
            // or close handles, while connections are being opened.
            synchronized (AutoScanConnector.this.mLock) {
                Mode mode = AutoScanConnector.this.getMode();
                // Skips STOP and SCAN, and does nothing while the adapter is off. Nothing
                // reschedules the task from here.
                if (mode != Mode.STOP && mode != Mode.SCAN && AutoScanConnector.this.isBluetoothAdapterEnabled()) {
                    // Drops handles from an earlier pass so repeated runs do not stack duplicate
                    // autoConnect requests for the same watch. It also cancels any pending reset
                    // task, which is scheduled again below.
                    AutoScanConnector.this.closeAllBluetoothGatt();
                    // A fresh mutable list is needed in the device-list case because WatchInfo
                    // entries are appended to it next.
                    List<WatchInfo> andUpdateWatchInfoList = AutoScanConnector.this.mEnableReconnectDeviceList == null ? AutoScanConnector.this.mGattClientService.getAndUpdateWatchInfoList() : new ArrayList<>();
                    if (AutoScanConnector.this.mEnableReconnectDeviceList != null) {
                        Log.d(Log.Tag.BLUETOOTH, "AutoScanConnector - reconnect enable device list. enableReconnectDeviceList=" + AutoScanConnector.this.mEnableReconnectDeviceList);
                        for (BluetoothDevice bluetoothDevice : AutoScanConnector.this.mEnableReconnectDeviceList) {
                            andUpdateWatchInfoList.add(AutoScanConnector.this.mGattClientService.getWatchInfo(bluetoothDevice));
                        }
                    }
                    boolean isNeedConnectToDummyOnConnectAuto = CasioLibUtil.isNeedConnectToDummyOnConnectAuto();
                    // The extra request is made only when there is at least one watch to try.
                    if (isNeedConnectToDummyOnConnectAuto && !andUpdateWatchInfoList.isEmpty()) {
                        requestConnectToDummy();
                    }
                    for (WatchInfo watchInfo : andUpdateWatchInfoList) {
                        // Watches that are unpaired, or whose client is not DISCONNECTED, are
                        // skipped, so a live connection is not duplicated.
                        if (watchInfo.isPaired() && AutoScanConnector.this.mGattClientService.getConnectWatchClient(watchInfo.getDevice()).getConnectionState() == ConnectWatchClient.ConnectionState.DISCONNECTED) {
                            if (Build.VERSION.SDK_INT >= 31 && AutoScanConnector.this.mGattClientService.checkSelfPermission("android.permission.BLUETOOTH_CONNECT") != 0) {
                                Log.w(Log.Tag.BLUETOOTH, "Need BLUETOOTH_CONNECT permission.");
                            } else {
                                Log.d(Log.Tag.BLUETOOTH, "connectGatt() auto. device=" + watchInfo.getDevice());
                                // autoConnect=true lets the stack wait for the watch to appear.
                                // Events go to the shared mGattCallback, and the handle waits in
                                // the list until getNewConnection claims it.
                                BluetoothGatt connectGatt = watchInfo.getDevice().connectGatt(AutoScanConnector.this.mGattClientService, true, AutoScanConnector.this.mGattCallback);
                                if (connectGatt != null) {
                                    AutoScanConnector.this.mBluetoothGattList.add(connectGatt);
                                }
                            }
                        }
                    }
                    if (CasioLibUtil.isNeedResetConnectAutoForAutoConnectTime() && !andUpdateWatchInfoList.isEmpty()) {
                        AutoScanConnector.this.resetConnectAutoForAutoConnectTimeTask(andUpdateWatchInfoList);
                    }
                }
            }
        }
    };

    public AutoScanConnector(GattClientService gattClientService, ScanConnectorBase.IScanCallback iScanCallback, Handler handler, BluetoothGattCallback bluetoothGattCallback) {
        super(gattClientService, iScanCallback, handler);
        this.mGattCallback = bluetoothGattCallback;
    }

    /**
     * Disconnects only while the adapter is enabled, but closes each handle whenever the
     * permission check passes. The list is cleared and the scheduled reset task is cancelled on
     * every path, including the early return for an empty list.
     */
    private void closeAllBluetoothGatt() {
        if (this.mBluetoothGattList.isEmpty()) {
            this.mGattClientService.cancel("private/reset_connect_auto_for_auto_connect_time");
            return;
        }
        boolean isBluetoothAdapterEnabled = isBluetoothAdapterEnabled();
        if (Build.VERSION.SDK_INT >= 31 && this.mGattClientService.checkSelfPermission("android.permission.BLUETOOTH_CONNECT") != 0) {
            Log.w(Log.Tag.BLUETOOTH, "Need BLUETOOTH_CONNECT permission.");
        } else {
            for (BluetoothGatt bluetoothGatt : this.mBluetoothGattList) {
                if (isBluetoothAdapterEnabled) {
                    bluetoothGatt.disconnect();
                }
                bluetoothGatt.close();
            }
        }
        this.mBluetoothGattList.clear();
        this.mGattClientService.cancel("private/reset_connect_auto_for_auto_connect_time");
    }

    /**
     * Linear search by device equality that returns the first match or null. Callers hold mLock.
     */
    private BluetoothGatt getBluetoothGatt(BluetoothDevice bluetoothDevice) {
        for (BluetoothGatt bluetoothGatt : this.mBluetoothGattList) {
            if (bluetoothGatt.getDevice().equals(bluetoothDevice)) {
                return bluetoothGatt;
            }
        }
        return null;
    }

    /**
     * Finds the earliest upcoming UTC instant that is 10 minutes before any auto-connect time of
     * any paired watch with a usable home city. It then schedules a scanner reload for one second
     * after that instant.
     */
    private void resetConnectAutoForAutoConnectTimeTask(List<WatchInfo> list) {
        Calendar currentCalendarUTC = TimeCorrectInfo.getInstance().currentCalendarUTC();
        Calendar commonCalendarUTC = TimeCorrectInfo.getCommonCalendarUTC();
        Log.d(Log.Tag.BLUETOOTH, "resetConnectAutoForAutoConnectTimeTask() current=" + CasioLibUtil.toString(currentCalendarUTC));
        // -1 means no candidate was found, so nothing is scheduled.
        long resetTime = -1;
        for (WatchInfo watchInfo : list) {
            if (watchInfo.isPaired()) {
                CasioLibUtil.DeviceType deviceType = watchInfo.getDeviceType();
                DSTCityInfo htCity = CityReaderWriter.getHTCity(watchInfo);
                if (htCity == null) {
                    Log.e(Log.Tag.BLUETOOTH, "resetConnectAutoForAutoConnectTimeTask() htDstCityInfo=null");
                } else if (htCity.getCityInfo() == null) {
                    Log.e(Log.Tag.BLUETOOTH, "resetConnectAutoForAutoConnectTimeTask() htDstCityInfo.getCityInfo()=null");
                } else {
                    int timeZone = htCity.getCityInfo().getTimeZone(deviceType);
                    // During summer time the city's DST difference is added to the zone offset, in
                    // the same minute units.
                    if (htCity.isSummerTime(currentCalendarUTC.getTimeInMillis(), deviceType)) {
                        timeZone += htCity.getCityInfo().getDstDiff(deviceType);
                    }
                    for (int autoConnectTime : RemoteCasioWatchFeaturesService.getAllAutoConnectTime(deviceType, watchInfo.getAutoConnectTime())) {
                        // UTC minute of the day, 10 minutes before the auto connect time
                        int minutes = (int) ((autoConnectTime - timeZone - 10) % TimeUnit.DAYS.toMinutes(1L));
                        // Calendar field 1 is YEAR, 2 is MONTH and 5 is DATE. Example:
                        // auto-connect 600 with zone 540 gives 600 - 540 - 10 = 50, i.e. 00:50 UTC
                        // today. Auto-connect 60 with zone 540 gives -490, which Java's % leaves
                        // negative, so hour -8 and minute -10 are set; a lenient Calendar rolls
                        // these back to 15:50 on the previous day.
                        commonCalendarUTC.set(currentCalendarUTC.get(1), currentCalendarUTC.get(2), currentCalendarUTC.get(5), minutes / 60, minutes % 60, 0);
                        // Moves forward one day at a time until the instant is not before now, so
                        // every candidate lies at or after the current time.
                        while (commonCalendarUTC.before(currentCalendarUTC)) {
                            commonCalendarUTC.add(5, 1);
                        }
                        Log.d(Log.Tag.BLUETOOTH, "resetConnectAutoForAutoConnectTimeTask() device=" + watchInfo.getDevice() + ", autoConnectBefore10MinTime=" + CasioLibUtil.toString(commonCalendarUTC));
                        // Keeps the smallest candidate across all watches and all their
                        // auto-connect times.
                        if (resetTime < 0 || commonCalendarUTC.getTimeInMillis() < resetTime) {
                            Log.d(Log.Tag.BLUETOOTH, "resetConnectAutoForAutoConnectTimeTask() update resetTime.");
                            resetTime = commonCalendarUTC.getTimeInMillis();
                        }
                    }
                }
            }
        }
        if (resetTime >= 0) {
            // The delay is measured from the device clock. The extra 1000 ms makes the reload fire
            // just after the target instant.
            this.mGattClientService.schedule("private/reset_connect_auto_for_auto_connect_time", new Runnable() {
                @Override
                public void run() {
                    Log.d(Log.Tag.BLUETOOTH, "resetConnectAutoForAutoConnectTimeTask - run()");
                    AutoScanConnector.this.mGattClientService.reloadScanConnector();
                }
            }, (resetTime - TimeCorrectInfo.getDeviceCurrentTimeMillis()) + 1000);
        }
    }

    @Override
    public void cancelReconnect(BluetoothDevice bluetoothDevice) {
        synchronized (this.mLock) {
            BluetoothGatt bluetoothGatt = getBluetoothGatt(bluetoothDevice);
            if (bluetoothGatt != null) {
                if (Build.VERSION.SDK_INT >= 31 && this.mGattClientService.checkSelfPermission("android.permission.BLUETOOTH_CONNECT") != 0) {
                    Log.w(Log.Tag.BLUETOOTH, "Need BLUETOOTH_CONNECT permission.");
                } else {
                    bluetoothGatt.disconnect();
                    bluetoothGatt.close();
                }
                this.mBluetoothGattList.remove(bluetoothGatt);
            }
        }
    }

    @Override
    public Mode getMode() {
        Mode mode;
        synchronized (this.mLock) {
            mode = this.mMode;
        }
        return mode;
    }

    @Override
    public BluetoothGatt getNewConnection(BluetoothDevice bluetoothDevice) {
        BluetoothGatt bluetoothGatt;
        synchronized (this.mLock) {
            bluetoothGatt = getBluetoothGatt(bluetoothDevice);
            if (bluetoothGatt != null) {
                this.mBluetoothGattList.remove(bluetoothGatt);
            }
        }
        return bluetoothGatt;
    }

    @Override
    public List<BluetoothDevice> getReconnectDeviceList() {
        List<BluetoothDevice> list;
        synchronized (this.mLock) {
            list = this.mEnableReconnectDeviceList;
        }
        return list;
    }

    @Override
    public String getScheduledTaskType() {
        return "private/scan";
    }

    @Override
    public void setMode(Mode mode, List<BluetoothDevice> list) {
        synchronized (this.mLock) {
            this.mMode = mode;
            this.mEnableReconnectDeviceList = list;
            closeAllBluetoothGatt();
            if (mode != Mode.STOP && mode != Mode.RECONNECT) {
                if (mode == Mode.SCAN) {
                    // SCAN marks the scan listener as pairing, while SCAN_AND_RECONNECT clears
                    // that flag before scanning.
                    this.onScanCallBackResultListener.setIsPairing(true);
                    Log.w(Log.Tag.BLUETOOTH, "AutoScanConnector setMode Mode.SCAN");
                    startScan();
                } else if (mode == Mode.SCAN_AND_RECONNECT) {
                    this.onScanCallBackResultListener.setIsPairing(false);
                    Log.w(Log.Tag.BLUETOOTH, "AutoScanConnector setMode Mode.SCAN_AND_RECONNECT");
                    startScan();
                }
            } else {
                stopScan();
            }
            // When isUseCompanion returns true, the reconnect task is neither removed nor posted,
            // and stopScan runs after any startScan above.
            if (!CasioLibUtil.isUseCompanion()) {
                if (CasioLib.getInstance().getConfig().mEnableBackgroundConnection) {
                    // Removing the task first leaves at most one run queued, however often setMode
                    // is called.
                    this.mCallScanHandler.removeCallbacks(this.mReconnectTask);
                    if (mode == Mode.RECONNECT || mode == Mode.SCAN_AND_RECONNECT) {
                        this.mCallScanHandler.postDelayed(this.mReconnectTask, 1000L);
                    }
                }
                return;
            }
            stopScan();
        }
    }
}
