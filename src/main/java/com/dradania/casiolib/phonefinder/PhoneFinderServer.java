/*
 * Connects the watch's immediate alert service to the phone-side Find Me alert. Alert level
 * changes and watch-name write results arrive as listener callbacks and are posted to the supplied
 * handler, so the three state flags are read and written on that handler's thread. A high alert
 * starts Find Me once the watch name has been written, and starts it at once for devices that need
 * no name write. After onFinishedConfiguration, any later high alert or successful name write
 * starts it. No alert hides it, and close detaches both listeners.
 */
package com.dradania.casiolib.phonefinder;

import android.bluetooth.BluetoothGatt;
import android.os.Handler;

import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.ble.client.ConnectWatchClient;
import com.dradania.casiolib.ble.client.RemoteCasioImmediateAlertService;
import com.dradania.casiolib.ble.client.RemoteCasioWatchFeaturesService;
import com.dradania.casiolib.ble.common.BleConstants;
import com.dradania.casiolib.ble.common.ICasioLibServer;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

/**
 * FindMe機能をサポートする。
 */
public final class PhoneFinderServer implements ICasioLibServer {
    private final RemoteCasioImmediateAlertService.IRemoteCasioImmediateAlertServiceListener mImmediateAlertServiceListener
            = new RemoteCasioImmediateAlertService.IRemoteCasioImmediateAlertServiceListener() {

        @Override
        public void onChangedAlertLevel(final BleConstants.AlertLevel aLevel) {
            mPlaySoundHandler.post(new Runnable() {
                @Override
                public void run() {
                    switch (aLevel) {
                        case HIGH_ALERT:
                            onRequestHighAlert();
                            break;
                        case NO_ALERT:
                            onRequestNoAlert();
                            break;
                        default:
                            break;
                    }
                }
            });
        }

        @Override
        public void onWriteAlertLevelCcc(int aStatus, boolean aIsEnabled) {
            // nop.
        }
    };
    private final RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase mWatchFeatureServiceListener
            = new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
        @Override
        public void onWriteWatchName(final int aStatus) {
            mPlaySoundHandler.post(new Runnable() {
                @Override
                public void run() {
                    // A failed write leaves mWaitingForWriteWatchName set, so high alerts stay
                    // ignored until a later successful write or the end of configuration.
                    if (aStatus == BluetoothGatt.GATT_SUCCESS) {
                        onFinishWriteWatchName();
                    }
                }
            });
        }
    };
    private final Handler mPlaySoundHandler;
    private final RemoteCasioImmediateAlertService mImmediateAlertService;
    private final RemoteCasioWatchFeaturesService mWatchFeaturesService;
    private final CasioLibUtil.DeviceType mDeviceType;
    private boolean mWaitingForWriteWatchName;
    private boolean mRequestingHighAlert;
    private boolean mFinishConfiguration;

    private PhoneFinderServer(ConnectWatchClient aClient, RemoteCasioImmediateAlertService aImmediateAlertService, Handler aHandler) {
        mPlaySoundHandler = aHandler;
        mImmediateAlertService = aImmediateAlertService;
        mImmediateAlertService.addListener(mImmediateAlertServiceListener);
        // WatchFeaturesServiceが取得できない場合もある。
        mWatchFeaturesService = aClient.getCasioWatchFeaturesService();
        if (mWatchFeaturesService != null) {
            mWatchFeaturesService.addListener(mWatchFeatureServiceListener);
        }
        mDeviceType = aClient.getDeviceType();
        // Only devices that use all features must wait for the watch-name write before a high
        // alert can show Find Me; a null device type never waits.
        mWaitingForWriteWatchName = (mDeviceType != null) && mDeviceType.isUseAllFeatures();
        mFinishConfiguration = false;
    }

    public static PhoneFinderServer create(ConnectWatchClient aClient, Handler aHandler) {
        final RemoteCasioImmediateAlertService immediateAlertService = aClient.getCasioImmediateAlertService();
        if (immediateAlertService == null) {
            // Without the immediate alert service there is nothing to listen to, so callers must
            // handle a null server.
            return null;
        }

        return new PhoneFinderServer(aClient, immediateAlertService, aHandler);
    }

    private void onFinishWriteWatchName() {
        Log.d(Log.Tag.USER, "onFinishWriteWatchName()");

        // Clearing the flag and then re-checking lets a high alert that arrived before the name
        // write start Find Me now.
        mWaitingForWriteWatchName = false;
        requestShowFindMeIfNeeded();
    }

    private void onRequestHighAlert() {
        Log.d(Log.Tag.USER, "onRequestHighAlert()");

        mRequestingHighAlert = true;
        requestShowFindMeIfNeeded();
    }

    private void onRequestNoAlert() {
        Log.d(Log.Tag.USER, "onRequestNoAlert()");

        mRequestingHighAlert = false;
        // Hiding is requested on every NO_ALERT, whether or not Find Me is showing.
        CasioLib.getInstance().hideFindMe();
    }

    private void requestShowFindMeIfNeeded() {

        Log.d(Log.Tag.USER,
                "requestShowFindMeIfNeeded() waitWatchName="
                        + mWaitingForWriteWatchName
                        + ", request=" + mRequestingHighAlert
                        + ", finishConfiguration=" + mFinishConfiguration);

        // 以下のいずれかの場合Find Meを発動する
        // ・「AlertLevel」が「HIGH ALERT」となったことを通知する
        //   (AlertLevel「HIGH ALERT」、「NO ALERT」以外の値の場合は何もしない)
        // ・端末と時計の接続設定が完了したことを通知する
        if ((!mWaitingForWriteWatchName && mRequestingHighAlert)
                || mFinishConfiguration) {

            // PartTimeLinkの場合はFindMe機能の動作を30秒に設定する。
            boolean isPartTimeLink = mDeviceType != null && mDeviceType.isPartTimeLink();

            // The flag passed is true unless the device type is known and reports part-time link,
            // so a null device type gets true.
            CasioLib.getInstance().showFindMe(!isPartTimeLink);
        }
    }

    @Override
    public void close() {
        mImmediateAlertService.removeListener(mImmediateAlertServiceListener);
        // The features service may have been absent at construction, so it is null-checked here
        // just as when the listener was added.
        if (mWatchFeaturesService != null) {
            mWatchFeaturesService.removeListener(mWatchFeatureServiceListener);
        }
    }

    @Override
    public void onFinishedConfiguration(ConnectWatchClient.ConnectType aConnectType, int aRssi) {
        // This only records the flag and shows nothing itself. The next high alert or successful
        // watch-name write then passes the check regardless of the other two flags.
        mFinishConfiguration = true;
    }
}
