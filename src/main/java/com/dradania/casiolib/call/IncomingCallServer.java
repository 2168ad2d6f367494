/*
 * Relays incoming phone calls to a connected watch and lets the watch silence the ringer once. The
 * telephony callback runs on the given handler's thread: a ringing call sends the caller's label
 * as a new alert, and any other call state restores a saved ringer mode. The watch's ringer
 * control point requests are also posted to that handler, so mRingerMode is only touched on one
 * thread. The watch listener is attached only in onFinishedConfiguration, and close detaches both
 * listeners and restores the ringer.
 */
package com.dradania.casiolib.call;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.dradania.casiolib.ble.client.ConnectWatchClient;
import com.dradania.casiolib.ble.client.RemoteCasioAlertNotificationService;
import com.dradania.casiolib.ble.client.RemoteCasioPhoneAlertStatusService;
import com.dradania.casiolib.ble.common.ICasioLibServer;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

public class IncomingCallServer implements ICasioLibServer {

    private static final String NOTIFY_STRING_IN_UNKNOWN_INCOMING_NUMBER = "Incoming call";
    /**
     * Sentinel meaning no ringer mode is saved; Android ringer modes are 0 to 2, so -1 cannot
     * clash with a real mode.
     */
    private static final int IDLE_RING_VALUE = -1;

    private final Context mContext;
    private final ConnectWatchClient mConnectWatchClient;
    private final TelephonyManager mTelephonyManager;
    private final AudioManager mAudioManager;
    private final Handler mRingerControlHandler;
    private final RemoteCasioPhoneAlertStatusService mPhoneAlertStatusService;

    private PhoneStateListener mPhoneStateListener = null;
    /**
     * Holds the user's ringer mode from before a watch-requested mute, or IDLE_RING_VALUE when
     * nothing needs restoring.
     */
    private int mRingerMode = IDLE_RING_VALUE;

    private IncomingCallServer(final Context context, final ConnectWatchClient connectWatchClient, final RemoteCasioPhoneAlertStatusService phoneAlertStatusService, final Handler handler) {
        mContext = context;
        mConnectWatchClient = connectWatchClient;
        mTelephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        mAudioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
        mRingerControlHandler = handler;
        mPhoneAlertStatusService = phoneAlertStatusService;
        initPhoneStateListener();
    }

    /**
     * Restores at most once per mute: resetting to the sentinel makes later non-ringing states do
     * nothing.
     */
    private void backMuteIfNeeded() {
        Log.d(Log.Tag.USER, "backMuteIfNeeded");
        if (mRingerMode != IDLE_RING_VALUE) {
            mAudioManager.setRingerMode(mRingerMode);
            Log.d(Log.Tag.USER, "back ringer mode " + mRingerMode);
            mRingerMode = IDLE_RING_VALUE;
        }
    }

    /**
     * Returns null when the watch lacks the phone alert status service, so callers must check the
     * result before use.
     */
    public static IncomingCallServer create(final Context context, final ConnectWatchClient connectWatchClient, final Handler handler) {
        RemoteCasioPhoneAlertStatusService pasService = connectWatchClient.getCasioPhoneAlertStatusService();
        if (pasService == null) return null;
        return new IncomingCallServer(context, connectWatchClient, pasService, handler);
    }

    private void initPhoneStateListener() {
        // The listener is built and registered on the handler thread, so callbacks and close's
        // unregister run in posting order on that thread.
        mRingerControlHandler.post(new Runnable() {
            @Override
            public void run() {
                mPhoneStateListener = new PhoneStateListener() {
                    @Override
                    public void onCallStateChanged(final int aState, final String aIncomingNumber) {
                        // Every state other than ringing, such as idle or off-hook, ends the
                        // call's mute and restores the saved mode.
                        mRingerControlHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (aState == TelephonyManager.CALL_STATE_RINGING) {
                                    onIncomingCall(aIncomingNumber);
                                } else {
                                    backMuteIfNeeded();
                                }
                            }
                        });
                    }
                };
                mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
            }
        });
    }

    private void onIncomingCall(final String aIncomingNumber) {
        Log.d(Log.Tag.USER, "onIncomingCall incomingNumber=" + aIncomingNumber);
        // When the preference is off, the watch gets no alert, but mute requests still work.
        if (!CasioLibPrefs.isEnabledIncomingCallAlertNotification(mContext)) {
            Log.d(Log.Tag.USER, "no notify incoming call. incoming call alert notification setting is false.");
            return;
        }
        String callerName = NOTIFY_STRING_IN_UNKNOWN_INCOMING_NUMBER;
        // Empty or hidden numbers keep the generic label; a negative contact id, or a null display
        // string, also keeps it.
        if (!TextUtils.isEmpty(aIncomingNumber)) {
            long contactId = CasioLibUtil.getContactIdFromPhoneNumber(mContext, aIncomingNumber);
            if (contactId >= 0L) {
                final CasioLibUtil.DeviceType deviceType = mConnectWatchClient.getDeviceType();
                // The contact's display string is built with 18 and the watch's device type as
                // arguments.
                final String displayString = CasioLibUtil.getDisplayStringFromContactId(mContext, contactId, 18, deviceType);
                if (displayString != null) {
                    callerName = displayString;
                }
            }
        }
        // If the watch has no alert notification service, the call is not reported.
        final RemoteCasioAlertNotificationService alertService = mConnectWatchClient.getCasioAlertNotificationService();
        if (alertService != null) {
            // alert category 3: incoming call
            alertService.writeNewAlert((byte)3, (byte)1, callerName);
        }
    }

    private final RemoteCasioPhoneAlertStatusService.IRemoteCasioPhoneAlertStatusServiceListener mPhoneAlertStatusServiceListener = new RemoteCasioPhoneAlertStatusService.IRemoteCasioPhoneAlertStatusServiceListener() {
        @Override
        public void onChangedRingerControlPoint(final byte aControlPoint) {
            // Only control point 2 acts; any other value is ignored.
            switch (aControlPoint) {
                case 2: // mute once
                    mRingerControlHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            requestMuteOnce();
                        }
                    });
                    break;
            }
        }

        @Override
        public void onWriteRingerControlPointCcc(final int aStatus, final boolean aEnable) {}
    };

    private void requestMuteOnce() {
        Log.d(Log.Tag.USER, "requestMuteOnce");
        // A mute request that arrives after ringing has stopped is dropped, so the ringer is not
        // left silent with nothing to restore it.
        if (mTelephonyManager.getCallState() != TelephonyManager.CALL_STATE_RINGING) {
            Log.d(Log.Tag.USER, "cancel mute request because call state is not ringing.");
            return;
        }
        // The mode is saved only when none is saved yet. Example: normal mode (2) is saved and the
        // ringer set silent; a second request during the same ring keeps 2 instead of saving
        // silent, so the restore still returns to normal.
        if (mRingerMode == IDLE_RING_VALUE) mRingerMode = mAudioManager.getRingerMode();
        mAudioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        Log.d(Log.Tag.USER, "set mute once.");
    }

    @Override
    public void close() {
        // The unregister is posted behind the registration post, so it runs after
        // mPhoneStateListener is set if registration was still pending.
        mRingerControlHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mPhoneStateListener != null) {
                    mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
                }
            }
        });

        mPhoneAlertStatusService.removeListener(mPhoneAlertStatusServiceListener);
        // Restoring after unregistering lets the ringer come back even if the call is still
        // ringing when the server closes.
        mRingerControlHandler.post(new Runnable() {
            @Override
            public void run() {
                backMuteIfNeeded();
            }
        });
    }

    @Override
    public void onFinishedConfiguration(final ConnectWatchClient.ConnectType connectType, final int aStatus) {
        // Mute requests from the watch reach this server only after the connection is configured.
        mPhoneAlertStatusService.addListener(mPhoneAlertStatusServiceListener);
    }
}
