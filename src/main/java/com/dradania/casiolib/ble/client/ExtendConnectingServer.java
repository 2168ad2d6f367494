/*
 * Keeps a watch connection alive by periodically reading a Casio settings characteristic from the
 * watch. requestExtention drops calls made within 1000 ms of the last accepted request or while an
 * extension task is already queued. It reads at once if two minutes have passed since the last
 * read, and otherwise schedules mTask for the remaining time under a per-device
 * "private/extend_connecting" task type. onFinishedConfiguration enables requests only for a
 * NORMAL connection, and close cancels the task and disables them.
 */
package com.dradania.casiolib.ble.client;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Build;
import android.os.SystemClock;

import com.dradania.casiolib.ble.common.ICasioLibServer;
import com.dradania.casiolib.ble.common.ScheduledTaskService;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

/**
 * 接続維持サーバー
 */
public class ExtendConnectingServer implements ICasioLibServer {

    public ExtendConnectingServer(GattClientService gattClientService, ConnectWatchClient watchClient, CasioLibUtil.DeviceType deviceType) {
        mGattClientService = gattClientService;
        mConnectWatchClient = watchClient;
        mWatchFeaturesService = watchClient.getCasioWatchFeaturesService();
        mDeviceType = deviceType;
    }

    // タスク実行
    public static void runExtentionTask(ExtendConnectingServer server) {
        server.executeExtention();
    }

    // 接続維持延長処理
    private void executeExtention() {
        // Stamped before the null check, so the interval restarts even when there is no feature
        // service to read.
        mLastWriteTime = SystemClock.elapsedRealtime();
        if (mWatchFeaturesService == null) {
            return;
        }

        // A null device type falls through to the BLE settings read.
        if (mDeviceType != null && mDeviceType.isUseSTWOnExtendConnecting()) {
            mWatchFeaturesService.readCasioSettingForSTW();
        } else {
            mWatchFeaturesService.readCasioSettingForBLE();
        }
    }

    public void cancelExtentionTask() {
        mLastRequestTime = SystemClock.elapsedRealtime();
        // With the write time at 0, timeFromWrite becomes the time since boot, so after two
        // minutes of uptime the next accepted request reads at once. Setting mLastRequestTime
        // above also blocks requests for the next 1000 ms.
        mLastWriteTime = 0L;
        mGattClientService.cancel(ScheduledTaskService.getType("private/extend_connecting", mConnectWatchClient.getDevice()));
    }

    @Override
    public void close() {
        mGattClientService.cancel(ScheduledTaskService.getType("private/extend_connecting", mConnectWatchClient.getDevice()));
        mIsEnable = false;
    }

    @Override
    public void onFinishedConfiguration(ConnectWatchClient.ConnectType connectType, int gattStatus) {
        mIsEnable = connectType == ConnectWatchClient.ConnectType.NORMAL;
    }

    public void requestExtention() {
        if (!mIsEnable) {
            return;
        }
        // Allows at most one queued extension per device; a pending task already covers this
        // request.
        if (mGattClientService.hasTask(ScheduledTaskService.getType("private/extend_connecting", mConnectWatchClient.getDevice()))) {
            // 既にタスクが存在している
            return;
        }

        final long requestTime = SystemClock.elapsedRealtime();
        if (requestTime - mLastRequestTime < SERIAL_REQUEST_PROTECT_TIME) {
            // リクエスト過多の防止
            return;
        }
        // Updated only after both guards pass, so dropped requests do not push the throttle window
        // forward.
        mLastRequestTime = requestTime;
        final long timeFromWrite = requestTime - mLastWriteTime;

        Log.d(Log.Tag.BLUETOOTH, "requestExtention() timeFromWrite=" + timeFromWrite);
        if (timeFromWrite >= WRITE_INTERVAL) {
            executeExtention();
            return;
        }

        long delay;
        // From Android 12 the exact-alarm permission can be missing; then the shorter 100 s
        // interval is used. Example: last read 30 s ago gives a delay of 90000 ms with exact
        // alarms and 70000 ms without.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            AlarmManager am = (AlarmManager) mGattClientService.getSystemService(Context.ALARM_SERVICE);
            if (am.canScheduleExactAlarms()) {
                delay = WRITE_INTERVAL - timeFromWrite;
            } else {
                delay = WRITE_INTERVAL_INEXACT - timeFromWrite;
            }
        } else {
            delay = WRITE_INTERVAL - timeFromWrite;
        }

        mGattClientService.schedule(ScheduledTaskService.getType("private/extend_connecting", mConnectWatchClient.getDevice()), mTask, delay);
    }

    private boolean mIsEnable = false;

    private final GattClientService mGattClientService;
    private final ConnectWatchClient mConnectWatchClient;
    private final RemoteCasioWatchFeaturesService mWatchFeaturesService;
    private final CasioLibUtil.DeviceType mDeviceType;
    private long mLastRequestTime = 0L;
    private long mLastWriteTime = 0L;
    // 1000ms以内のリクエストを防止
    private static final long SERIAL_REQUEST_PROTECT_TIME = 1000L;
    private static final long WRITE_INTERVAL = 2 * 60 * 1000L;
    private static final long WRITE_INTERVAL_INEXACT = 100 * 1000L;

    /**
     * One Runnable is reused for every schedule, and it routes through the static helper into
     * executeExtention.
     */
    private final Runnable mTask = new Runnable() {
        @Override
        public void run() {
            runExtentionTask(ExtendConnectingServer.this);
        }
    };
}
