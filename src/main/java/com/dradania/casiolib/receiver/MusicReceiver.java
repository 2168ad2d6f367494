/*
 * Listens for music metadata and play-state broadcasts and forwards the current track title to
 * each connected watch through its More Alert Notification service. Each broadcast becomes a
 * WriteMoreAlertForLongTask. Under mTaskLock at most one task is current and one waits as next,
 * and a newer, different track replaces the waiting one. A task stays current until every watch it
 * wrote to answers, or until a later broadcast finds it older than five seconds; closing it starts
 * the waiting task.
 */
package com.dradania.casiolib.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BaseBundle;
import android.os.SystemClock;

import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.ble.client.ConnectWatchClient;
import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.ble.client.RemoteMoreAlertNotificationService;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import java.util.ArrayList;
import java.util.List;

public class MusicReceiver extends BroadcastReceiver {

    public static final String ACTION_MUSIC_METACHANGED = "com.android.music.metachanged";
    public static final String ACTION_MUSIC_PLAYSTATECHANGED = "com.android.music.playstatechanged";
    /**
     * Sent when there is no track, or when the converted track text contains a substitute
     * character.
     */
    private static final String DEFAULT_MUSIC_INFORMATION = "Music<";
    private static final String EXTRA_TRACK = "track";
    /**
     * Milliseconds after run() before a new broadcast may force-close the current task.
     */
    private static final long CANCEL_TASK_TIME = 5000L;
    private final GattClientService mGattClientService;
    private final String mMusicAppControlName;
    /**
     * Set only in notifyTrackChanged, so it holds the last track seen, and is null when the last
     * broadcast carried none.
     */
    private String mLastReceivedTrack = null;

    public MusicReceiver(GattClientService aConnectWatchService) {
        mGattClientService = aConnectWatchService;
        mMusicAppControlName = mGattClientService.getString(CasioLib.getInstance().getConfig().mNameOfApplicationResId);
    }

    /**
     * Guards mCurrentTask and mNextTask. close() takes it again while notifyTrackChanged may
     * already hold it, which works because Java monitors are reentrant.
     */
    private final Object mTaskLock = new Object();
    private WriteMoreAlertForLongTask mCurrentTask = null;
    private WriteMoreAlertForLongTask mNextTask = null;
    /**
     * A null last track is not re-sent, whether no broadcast has arrived yet or the last one had
     * no track.
     */
    public void notifyLastReceivedTrack() {
        if (mLastReceivedTrack != null) {
            notifyTrackChanged(mLastReceivedTrack);
        }
    }

    @Override
    public void onReceive(Context context, Intent aIntent) {
        if (aIntent == null) {
            return;
        }
        String tmpStr = aIntent.getAction();
        Log.d(Log.Tag.USER, "Receive intent. action=" + tmpStr);
        if (!ACTION_MUSIC_PLAYSTATECHANGED.equals(tmpStr) && !ACTION_MUSIC_METACHANGED.equals(tmpStr)) {
            return;
        }
        String track = null;
        BaseBundle bundle = aIntent.getExtras();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                Log.d(Log.Tag.USER, "Key = " + key + ", value = " + bundle.getString(key));
            }
            // A missing track extra leaves track null, which later sends
            // DEFAULT_MUSIC_INFORMATION.
            track = bundle.getString(EXTRA_TRACK);
        }

        notifyTrackChanged(track);
    }

    private void notifyTrackChanged(String aTrack) {
        Log.d(Log.Tag.USER, "notifyMusicPlayStateChanged. aTrack=" + aTrack);
        mLastReceivedTrack = aTrack;
        WriteMoreAlertForLongTask task  = new WriteMoreAlertForLongTask(aTrack);
        synchronized (mTaskLock) {
            // A current task older than five seconds is closed first. Closing may promote and run
            // the waiting task, which then becomes mCurrentTask for the checks below.
            if (mCurrentTask != null) {
                mCurrentTask.closeIfNeeded();
            }

            if (mCurrentTask == null) {
                mCurrentTask = task;
                mCurrentTask.run();
            } else {
                // Example: A is current, B arrives and waits, then C arrives and replaces B. If A
                // arrives again while A is still current, the waiting task is dropped because A is
                // already being sent.
                if (mCurrentTask.equalsTrack(aTrack)) {
                    mNextTask = null;
                } else {
                    mNextTask = task;
                }

            }
        }
    }

    public class WriteMoreAlertForLongTask {
        private final String mTrack;
        private final List<RemoteMoreAlertNotificationServiceListener> mServiceListenerList = new ArrayList<>();
        private boolean mClosed = false;
        /**
         * Set by run() and read by closeIfNeeded; it stays 0 until the task runs.
         */
        private long mTimeOnRun = 0L;

        public WriteMoreAlertForLongTask(String aTrack) {
            mTrack = aTrack;
        }

        /**
         * mClosed makes repeat calls do nothing. The first call detaches every listener still
         * waiting, then hands mCurrentTask to the waiting task or clears it.
         */
        private void close() {
            if (mClosed) {
                return;
            }
            mClosed = true;
            for (RemoteMoreAlertNotificationServiceListener listener : mServiceListenerList) {
                listener.mService.removeListener(listener);
            }
            mServiceListenerList.clear();
            synchronized (mTaskLock) {
                if (mNextTask == null) {
                    mCurrentTask = null;
                } else {
                    mCurrentTask = mNextTask;
                    mNextTask = null;
                    mCurrentTask.run();
                }
            }
        }

        public void closeIfNeeded() {
            long tempTime = SystemClock.elapsedRealtime();
            if ((tempTime - mTimeOnRun) > CANCEL_TASK_TIME) {
                close();
            }
        }

        public boolean equalsTrack(String aTrack) {
            if (mTrack == null) {
                return aTrack == null;
            }
            return mTrack.equals(aTrack);
        }

        public void run() {
            mTimeOnRun = SystemClock.elapsedRealtime();
            // Listeners are all registered before any write is sent after the loop, so an empty
            // list means no watch qualified.
            for (ConnectWatchClient eachConnectWatchClient : mGattClientService.getConnectWatchClientList()) {
                if (eachConnectWatchClient.getConnectionState() != ConnectWatchClient.ConnectionState.CONNECTED) {
                    Log.d(Log.Tag.OTHER, "MusicReceiver - Not connected.");
                    continue;
                }

                CasioLibUtil.DeviceType tempDeviceType = eachConnectWatchClient.getDeviceType();
                // Only the two GSHOCK_TYPE_B types skip the app-control check; every other type
                // needs the saved name to match this app's name.
                if (tempDeviceType != CasioLibUtil.DeviceType.GSHOCK_TYPE_B_2KEY && tempDeviceType != CasioLibUtil.DeviceType.GSHOCK_TYPE_B_3KEY) {
                    String tempStr = CasioLibPrefs.getAppControlName(mGattClientService);
                    if (!mMusicAppControlName.equals(tempStr)) {
                        Log.d(Log.Tag.OTHER, "MusicReceiver - Not app control mode " + mMusicAppControlName + ". mode=" + tempStr);
                        continue;
                    }
                }
                RemoteMoreAlertNotificationService service = eachConnectWatchClient.getMoreAlertNotificationService();
                if (service == null) {
                    Log.d(Log.Tag.OTHER, "MusicReceiver - More Alert Notification Service is not found.");
                    continue;
                }
                String tmpStr;
                if (mTrack != null) {
                    tmpStr = CasioLibUtil.convertToDisplayString(mTrack, tempDeviceType);
                    // A non-negative index from getIndexOfSubstituteChar replaces the converted
                    // title with the default text.
                    if (CasioLibUtil.getIndexOfSubstituteChar(tmpStr, 17) >= 0) {
                        tmpStr = DEFAULT_MUSIC_INFORMATION;
                    }
                } else {
                    tmpStr = DEFAULT_MUSIC_INFORMATION;
                }
                RemoteMoreAlertNotificationServiceListener listener = new RemoteMoreAlertNotificationServiceListener(service, tmpStr);
                service.addListener(listener);
                mServiceListenerList.add(listener);
            }
            if (mServiceListenerList.isEmpty()) {
                // With no listener to wait for, the task closes at once so that any waiting task
                // can run.
                close();
                return;
            }
            for (RemoteMoreAlertNotificationServiceListener listener : mServiceListenerList) {
                listener.writeRequest();
            }
        }

        public class RemoteMoreAlertNotificationServiceListener implements RemoteMoreAlertNotificationService.IRemoteMoreAlertNotificationServiceListener {
            private final RemoteMoreAlertNotificationService mService;
            private final String mInformation;

            public RemoteMoreAlertNotificationServiceListener(RemoteMoreAlertNotificationService aRemoteService, String anInformation) {
                mService = aRemoteService;
                mInformation = anInformation;
            }

            /**
             * Each answer removes its own listener, and the last answer closes the task.
             */
            @Override
            public void onWriteMoreAlertForLong(int aValue) {
                mService.removeListener(this);
                mServiceListenerList.remove(this);
                if (mServiceListenerList.isEmpty()) {
                    close();
                }
            }

            /**
             * Sends this watch's text with the two fixed byte arguments; the answer arrives in
             * onWriteMoreAlertForLong.
             */
            public void writeRequest() {
                mService.writeMoreAlertForLong((byte) 0x0a, (byte) 0x01, mInformation);
            }
        }
    }
}
