/*
 * Plays a looping buzzer sound through MediaPlayer on the notification stream, from an asset name,
 * a file URI or a content URI, and raises that stream's volume while it plays. A static controller
 * shared by every player records which types are sounding. It saves the system volume when the
 * first type starts, applies the prefs volume of the highest-priority sounding type, and restores
 * the saved volume when the last type stops. playSound always starts with reset, so each call ends
 * the previous playback and gives back its volume claim before taking a new one. Static helpers
 * map a type to its configured sound list and turn a stored sound setting into a display name or
 * check that it still exists.
 */
package com.dradania.casiolib.synchronousbuzzer;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * This is Synchronous Buzzer SoundPlayer.
 */
public final class SynchronousBuzzerSoundPlayer {

    /**
     * This is the max number of volume.
     */
    public static final int VOLUME_TOTAL_COUNT = 1000;

    /**
     * This is Synchronous Buzzer Restore Volume Controller
     */
    public static class SynchronousBuzzerRestoreVolumeController {
        /**
         * Types currently holding a volume claim; the first add and last remove decide when the
         * system volume is saved and restored.
         */
        private final Set<Byte> mPlayingTypes = new HashSet<>();
        /**
         * -1 means no system volume is saved.
         */
        private int mSystemVolume = -1;

        /**
         * Private, so VOLUME_CONTROLLER is the only instance.
         */
        private SynchronousBuzzerRestoreVolumeController() {
        }

        /**
         * Priority among sounding types is 2, then 0, then 1. The prefs value is clamped to
         * 0..1000 and scaled to the stream maximum with integer division; for example, a prefs
         * value of 500 with a stream maximum of 7 gives 7*500/1000 = 3.
         */
        private void updateVolume(Context aContext) {
            // Set volume
            final int volume;
            if (mPlayingTypes.contains((byte) 2)) {
                volume = CasioLibPrefs.getSynchronousBuzzerVolume(aContext, (byte) 2);
            } else if (mPlayingTypes.contains((byte) 0)) {
                volume = CasioLibPrefs.getSynchronousBuzzerVolume(aContext, (byte) 0);
            } else if (mPlayingTypes.contains((byte) 1)) {
                volume = CasioLibPrefs.getSynchronousBuzzerVolume(aContext, (byte) 1);
            } else {
                volume = 0;
            }

            final int displayedVolume = Math.min(Math.max(volume, 0), VOLUME_TOTAL_COUNT);
            final AudioManager audioManager = (AudioManager) aContext.getSystemService(Context.AUDIO_SERVICE);
            // Flags 0 change the volume without showing any volume UI.
            audioManager.setStreamVolume(STREAM_TYPE,
                    audioManager.getStreamMaxVolume(STREAM_TYPE) * displayedVolume / VOLUME_TOTAL_COUNT, 0);
        }

        /**
         * Returns false only when the ringer mode is not normal, no Bluetooth or wired output is
         * present, and no type is sounding. Once any type sounds, further types may play even in
         * silent mode.
         */
        public synchronized boolean isEnablePlaying(final Context aContext) {
            final AudioManager audioManager = (AudioManager) aContext.getSystemService(Context.AUDIO_SERVICE);
            final boolean sound = (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL);
            final AudioDeviceInfo[] infos = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            boolean externalSpeaker = false;
            for (AudioDeviceInfo info : infos) {
                int deviceType = info.getType();
                Log.d(Log.Tag.OTHER, "SynchronousBuzzerSoundPlayer isEnablePlaying() deviceType=" + deviceType);
                // Bluetooth and wired outputs count as an external speaker
                externalSpeaker |= (deviceType == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
                        || deviceType == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || deviceType == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                        || deviceType == AudioDeviceInfo.TYPE_WIRED_HEADSET);
            }
            Log.d(Log.Tag.OTHER, "SynchronousBuzzerSoundPlayer isEnablePlaying() isSoundsMode=" + sound + ", useExternalSpeaker="
                    + externalSpeaker + ", mPlayingTypes=" + mPlayingTypes);
            return (!sound && !externalSpeaker && mPlayingTypes.isEmpty()) ? false : true;
        }

        /**
         * Does nothing for a type that holds no claim, so repeated resets of the same type change
         * nothing. The saved volume is restored only when the last type leaves and a saved value
         * exists.
         */
        public synchronized void resetVolume(final Context aContext, byte aType) {
            if (!mPlayingTypes.contains(aType)) {
                return;
            }

            mPlayingTypes.remove(aType);
            if (mPlayingTypes.isEmpty() && (mSystemVolume >= 0)) {
                final AudioManager audioManager = (AudioManager) aContext.getSystemService(Context.AUDIO_SERVICE);
                audioManager.setStreamVolume(STREAM_TYPE, mSystemVolume, 0);
                mSystemVolume = -1;
            }
        }

        /**
         * The system volume is saved only when the set is empty, so a second sounding type does
         * not save the already raised volume as the system value. Re-adding a type that is already
         * present leaves the set unchanged but reapplies the volume.
         */
        public synchronized void setVolume(Context aContext, byte aType) {
            // Back up system volume
            if (mPlayingTypes.isEmpty()) {
                final AudioManager audioManager = (AudioManager) aContext.getSystemService(Context.AUDIO_SERVICE);
                mSystemVolume = audioManager.getStreamVolume(STREAM_TYPE);
            }

            mPlayingTypes.add(aType);

            updateVolume(aContext);
        }
    }

    /**
     * One controller for all players, so volume claims from every buzzer type and server instance
     * meet in one set.
     */
    private static final SynchronousBuzzerRestoreVolumeController VOLUME_CONTROLLER
            = new SynchronousBuzzerRestoreVolumeController();

    /**
     * StreamType for sound player.
     */
    private static final int STREAM_TYPE = AudioManager.STREAM_NOTIFICATION;

    /**
     * Context
     */
    private final Context mContext;

    /**
     * Type of the synchronous buzzer
     */
    private final byte mSynchronousBuzzerType;

    /**
     * mMediaPlayer
     */
    private MediaPlayer mMediaPlayer = null;

    /**
     * mAssetManager
     */
    private AssetManager mAssetManager = null;

    /**
     * Constructor
     */
    public SynchronousBuzzerSoundPlayer(
            final Context aContext, final AssetManager aAssetManager, final byte aType) {
        this.mContext = aContext;
        this.mSynchronousBuzzerType = aType;
        // Created eagerly and set to null by release, so isPlaying, reset and playSound must not
        // be called after release.
        this.mMediaPlayer = new MediaPlayer();
        this.mAssetManager = aAssetManager;
    }

    /**
     * Uses the first entry of the type's list. It returns null when the list is null or empty; for
     * example, an unknown type gets an empty array and so null.
     */
    public static String getDefaultSound(byte aType) {
        final String[] soundList = getSoundList(aType);
        if (soundList == null || soundList.length == 0) {
            return null;
        }
        return soundList[0];
    }

    /**
     * Strips the directory and the last extension: "sounds/alarm.ogg" gives "alarm", "a.b.mp3"
     * gives "a.b", and ".hidden" stays ".hidden" because a dot at index 0 is not treated as an
     * extension.
     */
    private static String getFileName(final String aFilePath) {
        final File file = new File(aFilePath);
        String fileName = file.getName();
        final int extensionRoot = fileName.lastIndexOf('.');
        if (extensionRoot <= 0) {
            // no extension, or the name starts with the dot
            return fileName;
        } else {
            return fileName.substring(0, extensionRoot);
        }
    }

    /**
     * Types 0, 2 and 1 read the config arrays mSynchronousBuzzerTimerSounds,
     * mSynchronousBuzzerAutoLapSounds and mSynchronousBuzzerAlarmSounds, which getDefaultSound
     * treats as possibly null. Any other type gets an empty array.
     */
    public static String[] getSoundList(final byte aType) {
        switch (aType) {
            case 0:
                return CasioLib.getInstance().getConfig().mSynchronousBuzzerTimerSounds;

            case 2:
                return CasioLib.getInstance().getConfig().mSynchronousBuzzerAutoLapSounds;

            case 1:
                return CasioLib.getInstance().getConfig().mSynchronousBuzzerAlarmSounds;

            default:
                return new String[0];
        }
    }

    /**
     * This is getting sound name.
     *
     * @param aContext           Specify context.
     * @param aSoundName         Specify sound name.
     * @param aNeedCheckSoundSet Specify need check sound set.
     * @param aType              Type of the synchronous buzzer
     * @return the sound name, or an empty string
     */
    public static String getSoundName(final Context aContext, final String aSoundName, final boolean aNeedCheckSoundSet, final byte aType) {
        // A file URI yields the file's base name. Any other URI yields the TITLE column of the
        // first row of a content query. A plain name yields its base name, but only if it is in
        // the type's sound list when aNeedCheckSoundSet is true.
        if (!TextUtils.isEmpty(aSoundName)) {
            if (CasioLibUtil.isUri(aSoundName)) {
                final Uri uri = Uri.parse(aSoundName);
                if (uri.getScheme().equals("file")) {
                    return getFileName(uri.getPath());
                } else {
                    final String[] columns = {MediaStore.Audio.Media.TITLE};
                    String name = "";
                    Cursor cursor = null;
                    try {
                        cursor = aContext.getContentResolver().query(uri, columns, null, null, null);
                        if (cursor != null && cursor.moveToFirst()) {
                            // A query that finds no row, or that throws, leaves the name empty.
                            name = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
                        }
                    } catch (Exception e) {
                        Log.e(Log.Tag.OTHER, "catch exception.", e);
                        name = "";
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                    return name;
                }
            } else if (!aNeedCheckSoundSet) {
                return getFileName(aSoundName);
            } else {
                final String[] soundList = getSoundList(aType);
                for (String sound : soundList) {
                    if (sound.equals(aSoundName)) {
                        return getFileName(aSoundName);
                    }
                }
            }
        }
        // Reached for an empty name or a plain name missing from the type's list.
        return "";
    }

    /**
     * Null and non-URI values such as asset names count as valid. A file URI is valid when the
     * file exists, and any other URI is valid when its content query returns at least one row.
     */
    public static boolean isValidMusicUri(Context aContext, final String aMusicUri) {
        if (aMusicUri == null || !CasioLibUtil.isUri(aMusicUri)) {
            return true;
        }
        boolean isValidMusicUri = true;
        Uri uri = Uri.parse(aMusicUri);
        if (uri.getScheme().equals("file")) {
            File file = new File(uri.getPath());
            isValidMusicUri = file.exists();
        } else {
            Cursor cursor = null;
            try {
                cursor = aContext.getContentResolver().query(
                        uri, null, null, null, null);
                if (cursor == null || !cursor.moveToFirst()) {
                    isValidMusicUri = false;
                }
            } catch (Exception e) {
                isValidMusicUri = false;
                Log.e(Log.Tag.OTHER, "catch exception.", e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return isValidMusicUri;
    }

    /**
     * Whether playing sound or not
     */
    public boolean isPlaying() {
        return this.mMediaPlayer.isPlaying();
    }

    /**
     * @param aSoundTag FileName or Uri
     * @return true when playSound is success
     */
    public boolean playSound(String aSoundTag) {
        // Reset returns the MediaPlayer to its idle state, which setDataSource requires, and gives
        // back any earlier volume claim for this type.
        this.reset();
        // Looping keeps the sound going until the server's stop task resets the player.
        this.mMediaPlayer.setLooping(true);
        this.mMediaPlayer.setAudioAttributes(
                new AudioAttributes.Builder().setLegacyStreamType(STREAM_TYPE).build());

        // Returns true without playing or raising the volume, so the server does not retry with
        // the default sound.
        if (!VOLUME_CONTROLLER.isEnablePlaying(mContext)) {
            return true;
        }

        // The volume claim is taken before the source is opened. If opening fails, the claim stays
        // until the next reset, and the server's fallback call to playSound begins with that
        // reset.
        VOLUME_CONTROLLER.setVolume(mContext, mSynchronousBuzzerType);

        try {
            // A value that is not a URI is treated as an asset path.
            if (!CasioLibUtil.isUri(aSoundTag)) {
                AssetFileDescriptor afd = null;
                try {
                    afd = this.mAssetManager.openFd(aSoundTag);
                    // Offset and length select the asset's bytes within the descriptor that openFd
                    // returns.
                    this.mMediaPlayer.setDataSource(
                            afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    this.mMediaPlayer.prepare();
                    this.mMediaPlayer.start();
                } catch (IOException e) {
                    Log.e(Log.Tag.OTHER, "catch exception.", e);
                    return false;
                } finally {
                    // The descriptor is closed on success and failure alike; a failed close is
                    // only logged.
                    if (afd != null) {
                        try {
                            afd.close();
                        } catch (IOException e) {
                            Log.e(Log.Tag.OTHER, "catch exception.", e);
                        }
                    }
                }
                return true;
            } else {
                final Uri uri = Uri.parse(aSoundTag);
                // Non-file URIs such as content URIs are opened through the context's content
                // resolver.
                if (!uri.getScheme().equals("file")) {
                    this.mMediaPlayer.setDataSource(this.mContext, uri);
                    this.mMediaPlayer.prepare();
                    this.mMediaPlayer.start();
                } else {
                    // The stream is closed by try-with-resources once playback has started or
                    // failed.
                    try (FileInputStream fileInputStream = new FileInputStream(uri.getPath())) {
                        mMediaPlayer.setDataSource(fileInputStream.getFD());
                        mMediaPlayer.prepare();
                        mMediaPlayer.start();
                    } catch (IOException e) {
                        Log.e(Log.Tag.OTHER, "catch exception.", e);
                        return false;
                    }
                }
            }
        } catch (IOException e) {
            Log.e(Log.Tag.OTHER, "catch exception.", e);
            return false;
        }
        return true;
    }

    /**
     * Release sound player resources
     */
    public void release() {
        // Frees the native player; the player must not be used afterwards.
        this.mMediaPlayer.release();
        this.mMediaPlayer = null;
    }

    /**
     * Reset sound player
     */
    public void reset() {
        // Stops playback and clears the source, then gives back this type's volume claim.
        this.mMediaPlayer.reset();

        VOLUME_CONTROLLER.resetVolume(mContext, mSynchronousBuzzerType);
    }
}
