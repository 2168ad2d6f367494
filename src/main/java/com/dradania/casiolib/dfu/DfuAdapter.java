/*
 * Runs Nordic BLE firmware updates for watches. It picks the firmware zip for the update step
 * stored in each watch's prefs, writes it to a temp file in the cache directory and hands it to
 * the Nordic DFU service. A singleton keeps a lock-guarded list of running tasks keyed by DFU
 * target address. Adding the first task registers a DFU progress listener and an air-data
 * interface on the GattClientService, and removing the last task unregisters both. Library
 * callbacks are matched back to tasks to report progress and to advance or reset the stored step.
 * Cancel requests abort the matching task's controller.
 */
package com.dradania.casiolib.dfu;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dradania.casiolib.airdata.AirData;
import com.dradania.casiolib.airdata.nordicblefirmware.NordicBleFirmData;
import com.dradania.casiolib.airdata.nordicblefirmware.NordicBleFirmOldapSetting;
import com.dradania.casiolib.airdata.nordicblefirmware.NordicBleFirmSetting;
import com.dradania.casiolib.airdata.nordicblefirmware.NordicBleFirmVersion;
import com.dradania.casiolib.ble.client.ConnectWatchClient;
import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.CasioLibWatchPrefs;
import com.dradania.casiolib.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceController;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

/**
 * Adapter to handle Nordic BLE DFU.
 */
public class DfuAdapter {

    /**
     * Per-update record linking the master watch device to the address the DFU library reports.
     * The controller and temp file start null and are filled in by start() once they exist.
     */
    public static class RunningTaskInfo {
        public RunningTaskInfo(@NonNull BluetoothDevice device, @NonNull BluetoothDevice dfuDevice,
                               @NonNull IDfuListener listener, boolean needNextUpdate) {
            this.mDevice = device;
            this.mDfuDevice = dfuDevice;
            this.mListener = listener;
            this.mNeedNextUpdate = needNextUpdate;
        }

        final @NonNull BluetoothDevice mDevice;
        final @NonNull BluetoothDevice mDfuDevice;
        final @NonNull IDfuListener mListener;
        final boolean mNeedNextUpdate;
        /**
         * Stays null until DfuServiceInitiator.start returns, so a cancel request that arrives
         * earlier is ignored.
         */
        @Nullable DfuServiceController mController = null;
        /**
         * Deleted when the update finishes or when start() hits an IOException, then the task is
         * dropped.
         */
        @Nullable File mTmpFile = null;
    }

    /**
     * Receives CONNECTING when the DFU device connects. It receives DISCONNECTED with the task's
     * needNextUpdate flag on disconnect, and DISCONNECTED with false when start() fails.
     */
    public interface IDfuListener {
        /**
         * Call when dfu device connection state has changed.
         *
         * @param state current state.
         * @param needNextUpdate Is there any next firmware update?
         */
        void onConnectionStateChange(@NonNull ConnectWatchClient.ConnectionState state,
                                     boolean needNextUpdate);
    }

    private static final DfuAdapter INSTANCE = new DfuAdapter();
    private static final String TEMP_ZIP_FILE_NAME_PREFIX = "dfu_tmp_";
    /**
     * Passed as scope to make start() skip setScope, so the library uses its default scope.
     */
    private static final int SCOPE_NOT_SET = -1;

    /**
     * Guards mRunningTaskInfoList and the set/clear of mGattClientService. The progress callbacks
     * read mGattClientService through getGattClientService without taking it.
     */
    private final @NonNull Object mLockObject = new Object();
    private final @NonNull List<RunningTaskInfo> mRunningTaskInfoList = new ArrayList<>();
    /**
     * Non-null only while at least one task is in the list, and it is the service given by the
     * first start() of that run.
     */
    private @Nullable GattClientService mGattClientService = null;

    private DfuAdapter() {
    }

    @NonNull
    public static DfuAdapter getInstance() {
        return INSTANCE;
    }

    /**
     * Returns watch data for Nordic ble dfu.<br/>
     * Returns the data for the next update according to the prefs.
     *
     * @param context Context.
     * @param device Watch device.
     * @param watchType Watch device type.
     * @return watch data(zip formatted).
     */
    @Nullable
    public static byte[] loadData(@NonNull Context context, @NonNull BluetoothDevice device, @NonNull final CasioLibUtil.DeviceType watchType) {
        NordicBleFirmVersion version = NordicBleFirmVersion.load(context, watchType);
        // Setting is only loaded when version exists, because it needs version.isUsePreset().
        NordicBleFirmSetting setting = version == null ? null : NordicBleFirmSetting.load(context, version.isUsePreset(), watchType);

        if (version == null || setting == null) {
            Log.w(Log.Tag.BLUETOOTH, "DfuAdapter loadData() version or setting is null.");
            return null;
        }

        final CasioLibWatchPrefs prefs = CasioLibWatchPrefs.getInstance(context, device.getAddress());
        // The step maps to a firmware part: 1 soft device, 2 bootloader, 3 application, 4 old-app
        // image. Any other value, such as 0, falls through both branches and the method returns
        // null.
        final int step = prefs.getNordicBleFirmStep();
        byte[] data = null;

        NordicBleFirmVersion.DataType type = null;
        switch (step) {
            case 1:
                type = NordicBleFirmVersion.DataType.SOFT_DEVICE;
                break;
            case 2:
                type = NordicBleFirmVersion.DataType.BOOTLOADER;
                break;
            case 3:
                type = NordicBleFirmVersion.DataType.APPLICATION;
                break;
        }

        if (type != null) {
            NordicBleFirmSetting.DataType settingDataType = type.getSettingDataType();
            // The file name comes from the setting for this part, and the same preset flag decides
            // where both the setting and the data are loaded from.
            NordicBleFirmData firmData = NordicBleFirmData.load(context, version.isUsePreset(), watchType, setting.getFileName(settingDataType));

            if (firmData == null) {
                Log.w(Log.Tag.BLUETOOTH, "DfuAdapter loadData() data is null. step=" + step + ", settingDataType=" + settingDataType + ", fileName=" + setting.getFileName(settingDataType));
            } else {
                data = firmData.getData();
            }
        } else if (step == 4) {
            // Old app update, chosen by the watch's soft device version.
            data = loadOldapData(context, watchType, prefs, version, step);
        }

        Log.d(Log.Tag.BLUETOOTH, "DfuAdapter loadData() step=" + step + ", return data len=" + (data == null ? -1 : data.length));

        return data;
    }

    /**
     * The file is chosen by the watch soft device version saved in prefs. The method returns null
     * if the old-app setting or the data file is missing; the step is only used in the log.
     */
    private static byte[] loadOldapData(@NonNull Context context, @NonNull CasioLibUtil.DeviceType watchType, @NonNull CasioLibWatchPrefs prefs, @NonNull NordicBleFirmVersion version, int step) {
        byte[] data = null;
        NordicBleFirmOldapSetting oldapSetting = NordicBleFirmOldapSetting.load(context, version.isUsePreset(), watchType);
        if (oldapSetting != null) {
            int watchSoftDeviceVer = prefs.getNordicBleFirmWatchSoftDeviceVerForOldapp();
            NordicBleFirmData oldapData = NordicBleFirmData.load(context, version.isUsePreset(), watchType, oldapSetting.getFileName(watchSoftDeviceVer));

            if (oldapData == null) {
                Log.w(Log.Tag.BLUETOOTH, "DfuAdapter loadData() oldapData is null. step=" + step + ", watchSoftdeviceVer=" + watchSoftDeviceVer + ", fileName=" + oldapSetting.getFileName(watchSoftDeviceVer));
            } else {
                data = oldapData.getData();
            }
        }
        return data;
    }

    /**
     * Maps the stored step to a DFU scope: step 1 gives 1, step 3 gives 2, steps 2 and 4 give
     * SCOPE_NOT_SET, and anything else gives 0. In the Nordic library, 1 and 2 are the
     * system-components and application scopes.
     */
    public static int getDfuScopeFromNordicBleFirmStep(@NonNull final Context context, @NonNull final BluetoothDevice device) {
        int scope;

        final CasioLibWatchPrefs prefs = CasioLibWatchPrefs.getInstance(context, device.getAddress());
        final int step = prefs.getNordicBleFirmStep();

        switch (step) {
            case 1:
                scope = 1;
                break;

            case 3:
                scope = 2;
                break;

            case 2:
            case 4:
                scope = SCOPE_NOT_SET;  // omit scope command.
                break;

            default:
                scope = 0;
        }
        return scope;
    }

    /**
     * Start of dfu.
     *
     * @param gattClientService GATT client service.
     * @param device Master device.
     * @param dfuDevice DFU target device.
     * @param deviceName Name of BLE device.
     * @param data zip formatted data.
     * @param scope DFU scope, or SCOPE_NOT_SET to omit it.
     * @param listener Interface to notify connection state change.
     */
    public void start(final @NonNull GattClientService gattClientService,
                      final @NonNull BluetoothDevice device,
                      final @NonNull BluetoothDevice dfuDevice,
                      final @NonNull String deviceName,
                      final @NonNull byte[] data,
                      final int scope,
                      final @NonNull IDfuListener listener) {
        // The whole start runs under the lock, so addRunningTaskInfo, which takes no lock of its
        // own, is only reached here. An old task for the same DFU address is replaced. If it was
        // the only task, the listeners are unregistered and then registered again by the add.
        synchronized (mLockObject) {
            if (hasRunningTaskInfoFromDufDeviceAddress(dfuDevice.getAddress())) {
                removeRunningTaskInfoFromDufDeviceAddress(dfuDevice.getAddress());
            }
            Log.d(Log.Tag.BLUETOOTH, "DfuAdapter start() dfuDevice=" + dfuDevice + ", dataLen=" + data.length + ", scope=" + scope);

            // The task is added before the temp file and controller exist, so callbacks can
            // already find it by DFU address.
            RunningTaskInfo runningTaskInfo = addRunningTaskInfo(gattClientService, device, dfuDevice, listener);
            final DfuServiceInitiator starter = new DfuServiceInitiator(dfuDevice.getAddress()).setDeviceName(deviceName);
            // Delay in milliseconds that the library waits before preparing each data object on
            // the target.
            starter.setPrepareDataObjectDelay(300L);

            try {
                // The name is the prefix plus the DFU address without colons. For example,
                // AA:BB:CC:DD:EE:FF gives "dfu_tmp_AABBCCDDEEFF", and createTempFile appends a
                // unique part before ".zip".
                final File tmpFile = File.createTempFile(
                        TEMP_ZIP_FILE_NAME_PREFIX + dfuDevice.getAddress().replace(":", ""),
                        ".zip",
                        gattClientService.getCacheDir());
                // Fallback cleanup in case neither the finish callback nor the catch block deletes
                // the file.
                tmpFile.deleteOnExit();
                runningTaskInfo.mTmpFile = tmpFile;
                final FileOutputStream fos = new FileOutputStream(tmpFile);
                // Closing in finally releases the stream even when the write throws; the
                // IOException still reaches the catch below.
                try {
                    fos.write(data);
                } finally {
                    fos.close();
                }
                starter.setZip(tmpFile.getPath());

                if (scope != SCOPE_NOT_SET) {
                    starter.setScope(scope);
                }

                // Launches DfuService. The controller is kept so that onAirDataUpdateCancelRequest
                // can abort this task.
                runningTaskInfo.mController = starter.start(gattClientService, DfuService.class);
            } catch (IOException e) {
                Log.w(Log.Tag.BLUETOOTH, "catch:", e);
                // Cleanup runs in this order. Delete the partial file, drop the task (which may
                // unregister the listeners), report that the air data cannot be updated, then tell
                // the caller the link is down with no next update.
                if (runningTaskInfo.mTmpFile != null) {
                    runningTaskInfo.mTmpFile.delete();
                }
                removeRunningTaskInfoFromDufDeviceAddress(dfuDevice.getAddress());
                gattClientService.notifyAirDataCannotUpdated(device, AirData.Type.NORDIC_BLE_FIRM, 0);
                listener.onConnectionStateChange(ConnectWatchClient.ConnectionState.DISCONNECTED, false);
            }
        }
    }

    /**
     * Interface to notify progress of dfu.
     */
    private final @NonNull DfuProgressListener mDfuProgressListener = new DfuProgressListenerAdapter() {
        @Override
        public void onDeviceConnecting(String deviceAddress) {
            Log.d(Log.Tag.BLUETOOTH, "DfuAdapter - onDeviceConnecting() deviceAddress=" + deviceAddress);
        }

        @Override
        public void onDeviceDisconnecting(String deviceAddress) {
            Log.d(Log.Tag.BLUETOOTH, "DfuAdapter - onDeviceDisconnecting() deviceAddress=" + deviceAddress);
        }

        @Override
        public void onDeviceConnected(String deviceAddress) {
            Log.d(Log.Tag.BLUETOOTH, "DfuAdapter - onDeviceConnected() deviceAddress=" + deviceAddress);
            // The library reports the DFU target address, so lookup is by mDfuDevice rather than
            // the master device.
            RunningTaskInfo runningTaskInfo = getRunningTaskInfoForDfuDevice(DfuAdapter.this, deviceAddress);
            if (runningTaskInfo != null) {
                runningTaskInfo.mListener.onConnectionStateChange(ConnectWatchClient.ConnectionState.CONNECTING, false);
            }
        }

        @Override
        public void onDeviceDisconnected(String deviceAddress) {
            Log.d(Log.Tag.BLUETOOTH, "DfuAdapter - onDeviceDisconnected() deviceAddress=" + deviceAddress);
            RunningTaskInfo runningTaskInfo = getRunningTaskInfoForDfuDevice(DfuAdapter.this, deviceAddress);
            if (runningTaskInfo != null) {
                // Passes needNextUpdate so the caller can tell that a soft device update was
                // running and another step follows.
                runningTaskInfo.mListener.onConnectionStateChange(ConnectWatchClient.ConnectionState.DISCONNECTED, runningTaskInfo.mNeedNextUpdate);
            }
        }

        @Override
        public void onDfuProcessStarting(String deviceAddress) {
            Log.d(Log.Tag.BLUETOOTH, "DfuAdapter - onDfuProcessStarting() deviceAddress=" + deviceAddress);
        }

        @Override
        public void onDfuProcessStarted(String deviceAddress) {
            Log.d(Log.Tag.BLUETOOTH, "DfuAdapter - onDfuProcessStarted() deviceAddress=" + deviceAddress);
        }

        @Override
        public void onEnablingDfuMode(String deviceAddress) {
            Log.d(Log.Tag.BLUETOOTH, "DfuAdapter - onEnablingDfuMode() deviceAddress=" + deviceAddress);
        }

        @Override
        public void onProgressChanged(String deviceAddress, int percent, float speed, float avgSpeed, int currentPart, int partsTotal) {
            Log.d(Log.Tag.BLUETOOTH, "DfuAdapter - onProgressChanged() deviceAddress=" + deviceAddress + ", percent=" + percent + ", speed=" + speed + ", avgSpeed=" + avgSpeed + ", currentPart=" + currentPart + ", partsTotal=" + partsTotal);
            // Cap at 95%; 100% is reported when the DFU completes.
            if (percent > 95) {
                percent = 95;
            }
            RunningTaskInfo runningTaskInfo = getRunningTaskInfoForDfuDevice(DfuAdapter.this, deviceAddress);
            if (runningTaskInfo != null) {
                // Progress is reported against the master watch device, not the DFU target the
                // library names.
                getGattClientService(DfuAdapter.this).notifyAirDataProgressUpdated(runningTaskInfo.mDevice, AirData.Type.NORDIC_BLE_FIRM, percent, false);
            }
        }

        @Override
        public void onFirmwareValidating(String deviceAddress) {
            Log.d(Log.Tag.BLUETOOTH, "DfuAdapter - onFirmwareValidating() deviceAddress=" + deviceAddress);
        }

        @Override
        public void onDfuCompleted(String deviceAddress) {
            Log.d(Log.Tag.BLUETOOTH, "DfuAdapter - onDfuCompleted() deviceAddress=" + deviceAddress);
            onFinishDfuUpdate(deviceAddress, true);
        }

        @Override
        public void onDfuAborted(String deviceAddress) {
            Log.d(Log.Tag.BLUETOOTH, "DfuAdapter - onDfuAborted() deviceAddress=" + deviceAddress);
            onFinishDfuUpdate(deviceAddress, false);
        }

        @Override
        public void onError(String deviceAddress, int error, int errorType, String message) {
            Log.d(Log.Tag.BLUETOOTH, "DfuAdapter - onError() deviceAddress=" + deviceAddress);
            onFinishDfuUpdate(deviceAddress, false);
        }

        // Shared end path for completion, abort and error. It finds the task by DFU address,
        // updates the stored step, reports 100% or failure, deletes the temp file and removes the
        // task. An unknown address does nothing.
        private void onFinishDfuUpdate(String deviceAddress, boolean result) {
            RunningTaskInfo runningTaskInfo = getRunningTaskInfoForDfuDevice(DfuAdapter.this, deviceAddress);
            if (runningTaskInfo != null) {
                // Prefs are keyed by the master watch address, matching what loadData and
                // getDfuScopeFromNordicBleFirmStep read.
                final CasioLibWatchPrefs prefs = CasioLibWatchPrefs.getInstance(getGattClientService(DfuAdapter.this), runningTaskInfo.mDevice.getAddress());
                int step = prefs.getNordicBleFirmStep();
                // Only the soft device step moves on to a next step; any other step is reset.
                if (step != 1) {
                    prefs.setNordicBleFirmStep(0);
                } else {
                    // After the soft device step, success moves to step 3 (application) and
                    // failure moves to step 4 (old-app image chosen by soft device version).
                    prefs.setNordicBleFirmStep(result ? 3 : 4);
                }

                if (result) {
                    getGattClientService(DfuAdapter.this).notifyAirDataProgressUpdated(runningTaskInfo.mDevice, AirData.Type.NORDIC_BLE_FIRM, 100, false);
                } else {
                    getGattClientService(DfuAdapter.this).notifyAirDataCannotUpdated(runningTaskInfo.mDevice, AirData.Type.NORDIC_BLE_FIRM, 0);
                }
                if (runningTaskInfo.mTmpFile != null) {
                    runningTaskInfo.mTmpFile.delete();
                }
                // Runs last because removing the final task unregisters this listener and clears
                // mGattClientService, which the calls above still need.
                removeRunningTaskInfoFromDufDeviceAddress(deviceAddress);
            }
        }
    };

    /**
     * Static accessors let the anonymous listener classes reach the adapter's private state. The
     * service is null whenever no task is running.
     */
    public static GattClientService getGattClientService(@NonNull final DfuAdapter dfuAdapter) {
        return dfuAdapter.mGattClientService;
    }

    @Nullable
    public static RunningTaskInfo getRunningTaskInfoForDevice(@NonNull final DfuAdapter dfuAdapter, String address) {
        return dfuAdapter.getRunningTaskInfoFromDeviceAddress(address);
    }

    @Nullable
    public static RunningTaskInfo getRunningTaskInfoForDfuDevice(@NonNull final DfuAdapter dfuAdapter ,String address) {
        return dfuAdapter.getRunningTaskInfoFromDufDeviceAddress(address);
    }

    /**
     * Returns the first task whose master device address matches, or logs and returns null.
     */
    @Nullable
    private RunningTaskInfo getRunningTaskInfoFromDeviceAddress(String address) {
        synchronized (mLockObject) {
            for (final RunningTaskInfo taskInfo : mRunningTaskInfoList) {
                if (taskInfo.mDevice.getAddress().equals(address)) {
                    return taskInfo;
                }
            }
            Log.w(Log.Tag.BLUETOOTH, "DfuAdapter - getRunningTaskInfoFromDeviceAddress() not found. address=" + address);
            return null;
        }
    }

    /**
     * Same search keyed by the DFU target address; used by the progress callbacks and by removal.
     */
    @Nullable
    private RunningTaskInfo getRunningTaskInfoFromDufDeviceAddress(String address) {
        synchronized (mLockObject) {
            for (final RunningTaskInfo taskInfo : mRunningTaskInfoList) {
                if (taskInfo.mDfuDevice.getAddress().equals(address)) {
                    return taskInfo;
                }
            }
            Log.w(Log.Tag.BLUETOOTH, "DfuAdapter - getRunningTaskInfoFromDufDeviceAddress() not found. address=" + address);
            return null;
        }
    }

    @NonNull
    private RunningTaskInfo addRunningTaskInfo(@NonNull GattClientService gattClientService,
                                               @NonNull BluetoothDevice device,
                                               @NonNull BluetoothDevice dfuDevice,
                                               @NonNull IDfuListener listener) {
        // The flag is fixed at creation and is true only when the stored step is 1 (soft device).
        // It does not change even after onFinishDfuUpdate rewrites the step.
        final boolean needNextUpdate = (CasioLibWatchPrefs.getInstance(gattClientService, device.getAddress()).getNordicBleFirmStep() == 1);
        RunningTaskInfo runningTaskInfo = new RunningTaskInfo(device, dfuDevice, listener, needNextUpdate);

        mRunningTaskInfoList.add(runningTaskInfo);

        // Registration happens only on the empty-to-one transition, so the listener and interface
        // are never added twice while tasks overlap.
        if (mRunningTaskInfoList.size() == 1) {
            mGattClientService = gattClientService;
            DfuServiceListenerHelper.registerProgressListener(mGattClientService, mDfuProgressListener);
            mGattClientService.addAirDataUserInterface(mAirDataUserInterface);
        }
        return runningTaskInfo;
    }

    /**
     * Takes the lock itself, and the lock is re-entrant for callers already holding it in start().
     * An address with no task only logs a warning from the lookup.
     */
    private void removeRunningTaskInfoFromDufDeviceAddress(String address) {
        synchronized (mLockObject) {
            RunningTaskInfo removeTask = getRunningTaskInfoFromDufDeviceAddress(address);
            if (removeTask != null) {
                mRunningTaskInfoList.remove(removeTask);
                // The last removal undoes the first add's registration and clears the service
                // reference.
                if (mRunningTaskInfoList.size() == 0) {
                    DfuServiceListenerHelper.unregisterProgressListener(mGattClientService, mDfuProgressListener);
                    mGattClientService.removeAirDataUserInterface(mAirDataUserInterface);
                    mGattClientService = null;
                }
            }
        }
    }

    /**
     * Unlike the lookup methods, this one logs nothing when the address is missing, so start() can
     * check for an old task without a warning.
     */
    private boolean hasRunningTaskInfoFromDufDeviceAddress(String address) {
        synchronized (mLockObject) {
            for (final RunningTaskInfo taskInfo : mRunningTaskInfoList) {
                if (taskInfo.mDfuDevice.getAddress().equals(address)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Registered on the service only while tasks exist, so cancel requests are handled only during
     * a running update.
     */
    private final @NonNull GattClientService.AirDataUserInterfaceBase mAirDataUserInterface = new GattClientService.AirDataUserInterfaceBase() {
        @Override
        public void onAirDataUpdateCancelRequest(BluetoothDevice device, AirData.Type type) {
            Log.d(Log.Tag.BLUETOOTH, "DfuAdapter - onAirDataUpdateCancelRequest() device=" + device + ", type=" + type);
            // Requests for other air-data types are ignored. The task is found by master device
            // address, since the service names the watch, not the DFU target.
            if (type == AirData.Type.NORDIC_BLE_FIRM) {
                RunningTaskInfo taskInfo = getRunningTaskInfoForDevice(DfuAdapter.this, device.getAddress());
                if (taskInfo != null) {
                    if (taskInfo.mController != null) {
                        Log.d(Log.Tag.BLUETOOTH, "DfuAdapter - onAirDataUpdateCancelRequest() abort request.");
                        // The abort outcome reaches the progress listener's abort or error
                        // callbacks, which run the normal onFinishDfuUpdate cleanup.
                        taskInfo.mController.abort();
                    }
                }
            }
        }
    };
}
