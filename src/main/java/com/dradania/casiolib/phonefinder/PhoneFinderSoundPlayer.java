/*
 * Plays a looping alert sound from a file URI, another content URI or an app asset, and can stop
 * it after a delay through a main-looper handler message. playSound resets the MediaPlayer and
 * saves the current music-stream volume. It then sets that stream to a level mapped from the
 * stored PhoneFinder volume, and prepares and starts playback. reset stops the player and puts the
 * saved volume back. The static helpers derive a display name for a sound and check whether a
 * chosen URI still points at playable media, both without touching the player.
 */
package com.dradania.casiolib.phonefinder;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;

import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * PhoneFinder/FindMeで鳴らす音を再生する。
 */
@SuppressWarnings("deprecation")
public final class PhoneFinderSoundPlayer {
    /**
     * This is the scale of the stored PhoneFinder volume; values are clamped to 0..1000 before
     * being mapped onto the stream range.
     */
    public static final int VOLUME_TOTAL_COUNT = 1000;
    private static final int MSG_STOPSOUND = 2;
    private final Handler mHandler;
    private MediaPlayer mMediaPlayer = null;
    private AssetManager mAssetManager = null;
    /**
     * This holds the music-stream volume saved before playback. A value of -1 means there is
     * nothing to restore, which keeps reset from writing the volume twice.
     */
    private int mSystemVolume = -1;

    public PhoneFinderSoundPlayer(final Context aContext, AssetManager aAssetManager) {
        mMediaPlayer = new MediaPlayer();
        mAssetManager = aAssetManager;

        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                case MSG_STOPSOUND:
                    // release sets the player to null, so a stop that arrives afterwards is
                    // ignored.
                    if (mMediaPlayer != null) {
                        reset(aContext);
                    }
                    break;
                }
            }
        };
    }

    private static String getFileName(String aFileUrl) {
        // 拡張子を除いたファイル名を返却する。
        final File file = new File(aFileUrl);
        String name = file.getName();

        String baseName = name;
        // Only the last dot counts, and a leading dot is kept: "/music/a.b.mp3" gives "a.b", while
        // ".mp3" stays ".mp3".
        int i = name.lastIndexOf('.');
        if (i > 0) {
            baseName = name.substring(0, i);
        }
        return baseName;
    }

    public static String[] getSoundList() {
        return CasioLib.getInstance().getConfig().mPresetSoundFileNames;
    }

    public static String getSoundName(Context aContext, String aFileUrl, boolean aIsSoundList) {
        String soundName = "";
        try {
            if (CasioLibUtil.isUri(aFileUrl)) {
                // ユーザーが任意に選択した音楽ファイル
                Uri uri = Uri.parse(aFileUrl);
                // File URIs take their name from the path, and other URIs from the media TITLE
                // column. A query failure or an empty result leaves the name empty.
                if (uri.getScheme().equals("file")) {
                    // もし URI がファイルを指していたらファイル名を取得
                    soundName = PhoneFinderSoundPlayer.getFileName(uri.getPath());
                } else {
                    // もし URI がファイル以外を指していたらタイトル名を取得
                    String[] columns = new String[]{
                            MediaStore.Audio.Media.TITLE
                    };
                    Cursor cursor = null;
                    try {
                        cursor = aContext.getContentResolver().query(uri, columns, null, null, null);
                        if (cursor != null && cursor.moveToFirst()) {
                            soundName = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
                        }
                    } catch (Exception e) {
                        Log.e(Log.Tag.OTHER, "catch exception.", e);
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }
            } else {
                // プリセット音
                if (aIsSoundList) {
                    String[] soundList = PhoneFinderSoundPlayer.getSoundList();
                    // With aIsSoundList, a name that is not among the configured presets yields an
                    // empty string instead of its base name.
                    for (String sound : soundList) {
                        if (sound.equals(aFileUrl)) {
                            soundName = PhoneFinderSoundPlayer.getFileName(aFileUrl);
                            break;
                        }
                    }
                } else {
                    // 一覧と照合しないプリセット音
                    soundName = PhoneFinderSoundPlayer.getFileName(aFileUrl);
                }
            }
        } catch (Throwable th) {
            throw th;
        }
        return soundName;
    }


    public static boolean isValidMusicUri(Context aContext, String aFileUrl) {
        // Null and non-URI values count as valid, so preset asset names always pass.
        boolean valid = true;

        if (aFileUrl != null && CasioLibUtil.isUri(aFileUrl)) {
            Uri uri = Uri.parse(aFileUrl);
            if (uri.getScheme().equals("file")) {
                // もし URI がファイルを指していたらファイルの存在確認
                File file = new File(uri.getPath());
                valid = file.exists();
            } else {
                // Uriがファイル以外を指していた場合、有効な音楽ファイルかをquery()にて判断する。
                Cursor cursor = null;
                try {
                    cursor = aContext.getContentResolver().query(uri, null, null, null, null);

                    // Cursorが一件も得られない場合は無効とする。
                    if (cursor == null || !cursor.moveToFirst()) {
                        valid = false;
                    }
                } catch (Exception e) {
                    Log.e(Log.Tag.OTHER, "catch exception.", e);
                    // A query that throws is treated the same as an empty result.
                    valid = false;
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        }
        return valid;
    }

    public boolean isPlaying() {
        return this.mMediaPlayer.isPlaying();
    }

    public boolean playSound(Context aContext, String aFileUrl, long aPlaySecond) {
        AudioManager audioManager = (AudioManager) aContext.getSystemService(Context.AUDIO_SERVICE);

        mHandler.removeMessages(MSG_STOPSOUND);
        // Resetting first drops any earlier data source and restores a volume saved by an earlier
        // call. The value read next is therefore the user's own setting, not the alert level.
        reset(aContext);
        mMediaPlayer.setVolume(1.0f, 1.0f);
        mMediaPlayer.setLooping(true);

        // 設定音量を100%とし、変換を行う。
        // 単位の違うPhoneFinder独自のボリュームをフレームワークから得られるボリュームに変換する。
        mSystemVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int setVolume = CasioLibPrefs.getPhoneFinderVolume(aContext);

        setVolume = Math.max(setVolume, 0);
        setVolume = Math.min(setVolume, VOLUME_TOTAL_COUNT);
        int maxVolumeFromFramework = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int minVolumeFromFramework = 0;
        if (CasioLibUtil.isLargePhoneFinderVolume()) {
            // 定格大の場合、2/3を変化の最小の値とする。
            minVolumeFromFramework = maxVolumeFromFramework * 2 / 3;
        } else {
            // 定格中以下の場合、1/2を変化の最小の値とする。
            minVolumeFromFramework = maxVolumeFromFramework / 2;
        }
        // Maps 0..1000 linearly onto min..max using integer division. For example, a maximum of 15
        // with the normal floor gives a min of 7, and a stored 500 gives 8*500/1000+7 = 11, while
        // 0 gives 7 and 1000 gives 15.
        int targetVolume = (maxVolumeFromFramework - minVolumeFromFramework) * setVolume / VOLUME_TOTAL_COUNT + minVolumeFromFramework;
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, targetVolume, 0);

        boolean result = false;
        try {
            if (CasioLibUtil.isUri(aFileUrl)) {
                Uri uri = Uri.parse(aFileUrl);
                if (uri.getScheme().equals("file")) {
                    // もし URI がファイルを指していた場合
                    FileInputStream stream = null;
                    try {
                        stream = new FileInputStream(uri.getPath());
                        mMediaPlayer.setDataSource(stream.getFD());
                        mMediaPlayer.prepare();
                        mMediaPlayer.start();
                        result = true;
                    } catch (IOException e) {
                        Log.e(Log.Tag.OTHER, "catch exception.", e);
                    } finally {
                        try {
                            if (stream != null) {
                                stream.close();
                            }
                        } catch (IOException e) {
                            Log.e(Log.Tag.OTHER, "catch exception.", e);
                            // A close failure after a successful start still counts as a failure,
                            // so the player is reset below.
                            result = false;
                        }
                    }
                } else {
                    // An IOException from a content URI is not caught here but by the outer
                    // handler, which leaves result false.
                    mMediaPlayer.setDataSource(aContext, uri);
                    mMediaPlayer.prepare();
                    mMediaPlayer.start();
                    result = true;
                }
            } else {
                // もし URI でなかった場合（アセットのファイル名が指定された場合）
                AssetFileDescriptor filedescriptor = null;

                try {
                    filedescriptor = mAssetManager.openFd(aFileUrl);
                    mMediaPlayer.setDataSource(filedescriptor.getFileDescriptor(),
                            filedescriptor.getStartOffset(),
                            filedescriptor.getLength());
                    mMediaPlayer.prepare();
                    mMediaPlayer.start();
                    result = true;
                } catch (IOException e) {
                    Log.e(Log.Tag.OTHER, "catch exception.", e);
                } finally {
                    try {
                        if (filedescriptor != null) {
                            filedescriptor.close();
                        }
                    } catch (IOException e) {
                        Log.e(Log.Tag.OTHER, "catch exception.", e);
                    }
                }
            }
        } catch (IOException e) {
            Log.e(Log.Tag.OTHER, "catch exception.", e);
        }

        // aPlaySecond goes straight to sendEmptyMessageDelayed, which counts milliseconds. A
        // negative value leaves the sound looping until reset is called.
        if (result && aPlaySecond >= 0) {
            mHandler.sendEmptyMessageDelayed(MSG_STOPSOUND, aPlaySecond);
        }
        if (!result) {
            // Resetting on failure restores the volume raised above, so a failed start does not
            // leave the stream loud.
            reset(aContext);
        }
        return result;
    }

    public void release() {
        mMediaPlayer.release();
        // playSound, reset and isPlaying must not be called after release, since they use the
        // player without a null check.
        mMediaPlayer = null;
    }

    public void reset(Context aContext) {
        AudioManager audioManager = (AudioManager) aContext.getSystemService(Context.AUDIO_SERVICE);
        // Stopping the player here does not remove a queued stop message; playSound removes that
        // message itself before it starts.
        mMediaPlayer.reset();
        if (mSystemVolume >= 0) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mSystemVolume, 0);
            mSystemVolume = -1;
        }
    }
}
