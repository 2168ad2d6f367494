/*
 * Plays a looping sound on the phone whenever the watch reports that a synchronous buzzer has
 * started, and stops it when the watch reports a stop or a timer runs out. onFinishedConfiguration
 * registers the watch-event listener and close removes it. On a start event, playSound takes a
 * connection process token, gets or lazily creates one SoundPlayerInfo per buzzer type, plays the
 * sound from prefs or the default, notifies listeners and arms two stop timers. stopSound cancels
 * those timers and resets the player, and it releases the shared token once no type still has a
 * pending scheduled stop task. mSoundPlayerLock guards the player map and the token across watch
 * callbacks, timer callbacks and app calls.
 */
package com.dradania.casiolib.synchronousbuzzer;

import android.content.Context;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.dradania.casiolib.R;
import com.dradania.casiolib.ble.client.ConnectWatchClient;
import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.ble.client.RemoteCasioWatchFeaturesService;
import com.dradania.casiolib.ble.common.ICasioLibServer;
import com.dradania.casiolib.ble.common.ScheduledTaskService;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

/**
 * Holds at most one SoundPlayerInfo per buzzer type, keyed by the type byte in mSoundPlayers, and
 * one connection process token shared by all types.
 */
public class SynchronousBuzzerServer implements ICasioLibServer {

    /**
     * Sound player information
     */
    public static class SoundPlayerInfo {
        /**
         * mPlayer
         * Sound Player for playSound/stopSound
         */
        public final SynchronousBuzzerSoundPlayer mPlayer;

        /**
         * StopTask
         * Task that stops the sound
         */
        public final Runnable mStopTask;

        /**
         * Synchronous buzzer type
         */
        public final byte mType;

        /**
         * Constructor
         *
         * @param aContext Context
         * @param aStopTask Stop task
         * @param aType Type of the synchronous buzzer
         */
        public SoundPlayerInfo(Context aContext, Runnable aStopTask, byte aType) {
            // The player is built from the given context and its assets, and mStopTask is the
            // single runnable that both stop timers armed in playSound run.
            this.mPlayer = new SynchronousBuzzerSoundPlayer(
                    aContext, aContext.getAssets(), aType);
            this.mStopTask = aStopTask;
            this.mType = aType;
        }
    }

    /**
     * Play durations in milliseconds: type 1 sounds for 10000 ms, and every other type for 1000
     * ms.
     */
    private static final long PLAY_SOUND_TIME_FOR_SHORT = 1000L;
    private static final long PLAY_SOUND_TIME_FOR_LONG = 10000L;

    /**
     * Relationship between synchronous buzzer and its message.
     */
    private static final SparseIntArray PLAY_MESSAGE_RES_ID_ARRAY = new SparseIntArray();
    static {
        // Only type 1 has a message, so only that type posts and cancels the notification in
        // playSound and stopSound.
        PLAY_MESSAGE_RES_ID_ARRAY.put(
                1, R.string.lib_synchronous_buzzer_play_alarm);
    }

    /**
     * Message listener for watch feature
     */
    private final RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase mWatchFeaturesServiceListener
            = new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
        // The prefs check gates both directions: when the type is disabled in prefs, neither a
        // start nor a stop event from the watch is acted on.
        @Override
        public void onChangedSynchronousBuzzer(final byte[] aValue) {
            final byte type = RemoteCasioWatchFeaturesService.getSynchronousBuzzerType(aValue);
            final boolean enabled = CasioLibPrefs.isSynchronousBuzzerEnabled(mGattClientService, type);
            final boolean start = RemoteCasioWatchFeaturesService.isSynchronousBuzzerStart(aValue);
            Log.d(Log.Tag.BLUETOOTH, "SynchronousBuzzerServer onChangedSynchronousBuzzer() type=" + type
                    + ", enabled=" + enabled + ", start=" + start);
            if (enabled) {
                if (start) {
                    playSound(type);
                } else {
                    stopSound(type);
                }
            }
        }
    };

    /**
     * Guards mSoundPlayers and mConnectionProcessToken. playSound calls stopSound while holding
     * it, which works because Java monitors are reentrant.
     */
    private final Object mSoundPlayerLock = new Object();
    /**
     * mSoundPlayers
     * Sound Players for playSound/stopSound
     */
    private final SparseArray<SynchronousBuzzerServer.SoundPlayerInfo> mSoundPlayers;

    private final GattClientService mGattClientService;

    private final ConnectWatchClient mConnectWatchClient;

    /**
     * mWatchFeaturesService
     */
    private final RemoteCasioWatchFeaturesService mWatchFeaturesService;

    /**
     * token for lock connection process instance
     */
    private ConnectWatchClient.ConnectionProcessToken mConnectionProcessToken = null;

    /**
     * Constructor
     *
     * @param aGattClientService mGattClientService
     * @param aConnectWatchClient ConnectWatchClient
     */
    public SynchronousBuzzerServer(final GattClientService aGattClientService,
            final ConnectWatchClient aConnectWatchClient) {
        this.mGattClientService = aGattClientService;
        this.mConnectWatchClient = aConnectWatchClient;
        // Fetched once here. The null checks in close, onFinishedConfiguration and
        // requestStopAtApp cover a client that returns no features service.
        this.mWatchFeaturesService = aConnectWatchClient.getCasioWatchFeaturesService();
        this.mSoundPlayers = new SparseArray<>();
    }

    /**
     * The key combines the type with the device, so each type on each device has its own stop
     * timer; for example type 1 uses "private/synchronous_buzzer_stop_timer_1" for this client's
     * device.
     */
    private String getStopTimerScheduleType(final byte aType) {
        return ScheduledTaskService.getType("private/synchronous_buzzer_stop_timer_" + aType,
                mConnectWatchClient.getDevice());
    }

    /**
     * Returns true if any type that has a player still has a scheduled stop task. stopSound calls
     * it after cancelling its own type's task, so that type no longer counts.
     */
    private boolean hasPlayingSoundTask() {
        for (int i = 0; i < mSoundPlayers.size(); i++) {
            final String type = getStopTimerScheduleType(mSoundPlayers.valueAt(i).mType);
            if (mGattClientService.hasTask(type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Play sound
     *
     * @param aType Type of the synchronous buzzer
     */
    private void playSound(final byte aType) {
        synchronized (mSoundPlayerLock) {
            Log.d(Log.Tag.BLUETOOTH, "SynchronousBuzzerServer playSound() type=" + aType);
            final String scheduleType = getStopTimerScheduleType(aType);
            // Replaying a type that is already sounding first stops it, so the old timer and
            // player state are cleared before the new start, and a token that stop released is
            // acquired again below.
            if (mGattClientService.hasTask(scheduleType)) {
                stopSound(aType);
            }

            // One token serves all types and is taken only when none is held. If the client
            // returns none, nothing plays, no player is created and no timer is armed.
            if (mConnectionProcessToken == null) {
                mConnectionProcessToken =
                        mConnectWatchClient.getConnectionProcessTokenForSynchronousBuzzerIfEnable();
                if (mConnectionProcessToken == null) {
                    Log.d(Log.Tag.BLUETOOTH, "SynchronousBuzzerServer playSound() can not play sound. nothing connection process token.");
                    return;
                }
            }

            // Get sound player from array if none then create player
            SoundPlayerInfo soundPlayerInfo = this.mSoundPlayers.get(aType);
            // The stop task captures aType, so when either timer fires it stops exactly this type.
            if (soundPlayerInfo == null) {
                soundPlayerInfo =
                        new SoundPlayerInfo(this.mGattClientService, new Runnable() {
                            @Override
                            public void run() {
                                stopSound(aType);
                            }
                        }, aType);
                this.mSoundPlayers.put(aType, soundPlayerInfo);
            }
            // Play the sound set in the prefs.
            // When there is no sound setting in the prefs or playing it fails, use default.
            final String soundSetting =
                    CasioLibPrefs.getSynchronousBuzzerSoundName(mGattClientService, aType);
            // The default is tried when prefs hold no sound name or the player reports failure.
            // The player returns true when the ringer silences playback, so no fallback happens in
            // that case, and the default's own result is ignored.
            if (soundSetting == null || !soundPlayerInfo.mPlayer.playSound(soundSetting)) {
                // Check if default setting is valid string
                final String defaultSetting =
                        SynchronousBuzzerSoundPlayer.getDefaultSound(aType);
                if (defaultSetting != null) {
                    soundPlayerInfo.mPlayer.playSound(defaultSetting);
                }
            }

            // notify message and sound.
            if (PLAY_MESSAGE_RES_ID_ARRAY.indexOfKey(aType) >= 0) {
                // Notification id 7 is the same id that stopSound cancels.
                CasioLibUtil.notifyMessage(
                        mGattClientService,
                        mGattClientService.getString(PLAY_MESSAGE_RES_ID_ARRAY.get(aType)),
                        7);
            }

            // Listeners are told the type started even when the player stayed silent because of
            // the ringer mode.
            this.mGattClientService.notifyOnSynchronousBuzzerStateChanged(
                    mConnectWatchClient.getDevice(), true, aType);

            // Stop task
            final long stopTime =
                    (aType == 1) ?
                            PLAY_SOUND_TIME_FOR_LONG : PLAY_SOUND_TIME_FOR_SHORT;
            // Two timers run the same task: the scheduled task, which hasTask and isPlayingSound
            // see, and a handler post. Whichever fires first calls stopSound, which cancels the
            // other. For example, type 1 arms both timers for 10000 ms.
            this.mGattClientService.schedule(scheduleType, soundPlayerInfo.mStopTask, stopTime);
            this.mGattClientService.getServiceHandler().postDelayed(soundPlayerInfo.mStopTask, stopTime);
        }
    }

    /**
     * Stop sound
     *
     * @param aType Type of the synchronous buzzer
     */
    private void stopSound(final byte aType) {
        // Safe to call for a type that never played: the schedule is cancelled by key, and the
        // player steps are skipped when no player exists.
        synchronized (mSoundPlayerLock) {
            Log.d(Log.Tag.BLUETOOTH, "SynchronousBuzzerServer stopSound() type=" + aType);
            SoundPlayerInfo soundPlayerInfo = mSoundPlayers.get(aType);
            mGattClientService.cancel(getStopTimerScheduleType(aType));
            if (soundPlayerInfo != null) {
                mGattClientService.getServiceHandler().removeCallbacks(soundPlayerInfo.mStopTask);
                // Reset stops the MediaPlayer and gives back this type's volume claim, which
                // restores the system volume when it was the last one.
                soundPlayerInfo.mPlayer.reset();
            }
            // The token is released only after the last pending stop timer is gone, so one type
            // stopping does not drop the connection token another type still uses.
            if (!hasPlayingSoundTask() && mConnectionProcessToken != null) {
                mConnectionProcessToken.releaseToken();
                mConnectionProcessToken = null;
            }

            // stop message.
            if (PLAY_MESSAGE_RES_ID_ARRAY.indexOfKey(aType) >= 0) {
                CasioLibUtil.cancelNotifyMessage(mGattClientService,
                        7);
            }

            // Listeners get a stopped notice on every call, including repeated stops of the same
            // type.
            this.mGattClientService.notifyOnSynchronousBuzzerStateChanged(
                    mConnectWatchClient.getDevice(), false, aType);
        }
    }

    // --------------------------------
    // Override
    // --------------------------------

    /**
     * Dispose resources
     */
    @Override
    public void close() {
        // Removes the listener first, then resets and releases every player and empties the map; a
        // later playSound would create fresh players.
        if (this.mWatchFeaturesService != null) {
            this.mWatchFeaturesService.removeListener(this.mWatchFeaturesServiceListener);
        }
        synchronized (mSoundPlayerLock) {
            // Dispose SoundPlayer
            for (int i = 0; i < mSoundPlayers.size(); i++) {
                final SynchronousBuzzerSoundPlayer player = mSoundPlayers.valueAt(i).mPlayer;
                player.reset();
                player.release();
            }
            mSoundPlayers.clear();
        }
    }

    /**
     * Whether playing sound or not
     *
     * @param aType of the synchronous buzzer
     * @return true if playing sound
     */
    public boolean isPlayingSound(final byte aType) {
        // Judges "playing" by the pending scheduled stop task, not by MediaPlayer state. It is
        // true for up to 1000 ms or 10000 ms after a start, even if the ringer kept the player
        // silent.
        synchronized (mSoundPlayerLock) {
            final String scheduleType = getStopTimerScheduleType(aType);
            final boolean ret = mGattClientService.hasTask(scheduleType);
            Log.d(Log.Tag.BLUETOOTH, "SynchronousBuzzerServer isPlayingSound() type=" + aType + ", ret=" + ret);
            return ret;
        }
    }

    @Override
    public void onFinishedConfiguration(final ConnectWatchClient.ConnectType aConnectType, final int aStatus) {
        // Registers regardless of connect type or status.
        if (this.mWatchFeaturesService != null) {
            this.mWatchFeaturesService.addListener(this.mWatchFeaturesServiceListener);
        }
    }

    /**
     * Stops locally without the prefs check that watch events go through, then writes the type's
     * stop value to the watch.
     */
    public void requestStopAtApp(final byte aType) {
        Log.d(Log.Tag.BLUETOOTH, "SynchronousBuzzerServer requestStopAtApp() type=" + aType);

        stopSound(aType);

        if (this.mWatchFeaturesService != null) {
            this.mWatchFeaturesService.writeCasioSynchronousBuzzer(
                    RemoteCasioWatchFeaturesService.getSynchronousBuzzerStopValue(aType));
        }
    }
}
