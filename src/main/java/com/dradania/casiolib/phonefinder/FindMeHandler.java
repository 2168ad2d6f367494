/*
 * Runs the Find Me alert on the main looper. showFindMe posts a message whose what field carries
 * the play duration in milliseconds, plus a delayed message with what 0 that ends the alert.
 * handleMessage turns a positive value into playback and zero into stopping. Playback goes through
 * PhoneFinderSoundPlayer, which uses the saved sound and falls back to the default. Each change of
 * mFindMePlaying is reported to the registered listeners.
 */
package com.dradania.casiolib.phonefinder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * @hide
 */
public class FindMeHandler extends Handler {

    /** 【Developer Only】拡張サービスコンテンツ：Find Me 発生状態変更 */
    public interface IFindMeStateListener {
        /**
         * <p>【Developer Only】</p>
         * <p>Raises when the state of FindMe changed.</p>
         * @param isPlaying Indicates that the state of FindMe whether playing.
         */
        void onChangedFindMeState(boolean isPlaying);
    }

    /**
     * These durations double as message what codes, so they must stay positive and distinct from
     * MSG_HIDE_FIND_ME.
     */
    private static final int MSG_SHOW_FIND_ME_60SEC = 60 * 1000; /* [ms] * 60 seconds. */
    private static final int MSG_SHOW_FIND_ME_30SEC = 30 * 1000; /* [ms] * 30 seconds. */
    private static final int MSG_HIDE_FIND_ME = 0;

    private final Context mContext;
    private final String mDefaultSoundFileName;
    private final List<IFindMeStateListener> mListeners;
    private final PhoneFinderSoundPlayer mSoundPlayer;
    private boolean mFindMePlaying = false;


    public FindMeHandler(Context ctx, String aDefaultSoundFileName) {
        super(Looper.getMainLooper());
        mContext = ctx;
        mDefaultSoundFileName = aDefaultSoundFileName;
        mListeners = new ArrayList<>();
        mSoundPlayer = new PhoneFinderSoundPlayer(ctx, ctx.getAssets());
    }

    public void addListener(IFindMeStateListener listener) {
        mListeners.add(listener);
    }

    public String getDefaultSoundFileName() {
        return mDefaultSoundFileName;
    }

    @Override
    public void handleMessage(Message msg) {
        final int msec = msg.what;
        if (msec <= 0) {
            hideFindMeInternal();
        } else {
            showFindMeInternal(msec);
        }
    }

    public void hideFindMe() {
        // Dropping queued what-0 messages cancels the timed stop that showFindMe posted, so only
        // this immediate stop runs.
        removeMessages(MSG_HIDE_FIND_ME);
        sendEmptyMessage(MSG_HIDE_FIND_ME);
    }

    public boolean isPlaying() {
        return mFindMePlaying;
    }

    public void removeListener(IFindMeStateListener listener) {
        mListeners.remove(listener);
    }

    public void showFindMe(boolean aIsNormal) {

        // The flag is set only when the show message is handled, so this keeps an alert that is
        // already sounding from restarting.
        if (isPlaying()) {
            return;
        }

        final int msec;
        if (aIsNormal) {
            msec = MSG_SHOW_FIND_ME_60SEC;
        } else {
            msec = MSG_SHOW_FIND_ME_30SEC;
        }
        sendEmptyMessage(msec);
        // The sound player also stops itself after msec. This message flips the playing state and
        // notifies listeners at the same time; in normal mode both happen after 60000 ms.
        sendEmptyMessageDelayed(MSG_HIDE_FIND_ME, msec);
    }


    private void hideFindMeInternal() {
        stopPhoneFinderSound();

        // The player is reset even when nothing is playing, but listeners hear false only on a
        // real change from true to false.
        if (mFindMePlaying) {
            mFindMePlaying = false;
            notifyOnChangedFindMeState(false);
        }
    }

    private void notifyOnChangedFindMeState(boolean isPlaying) {

        Log.d(Log.Tag.OTHER, "notifyOnChangedFindMeState() playing=" + isPlaying);

        // Iterating over a copy lets a listener add or remove itself inside its callback without
        // disturbing the loop.
        List<IFindMeStateListener> listenerClones = new ArrayList<>(mListeners);
        Iterator<IFindMeStateListener> iterator = listenerClones.iterator();
        while (iterator.hasNext()) {
            iterator.next().onChangedFindMeState(isPlaying);
        }
    }

    private void playPhoneFinderSound(int aMsec) {

        String soundName = CasioLibPrefs.getPhoneFinderSoundName(mContext);
        if (soundName == null) {
            soundName = mDefaultSoundFileName;
        }

        // 端末で音を鳴らす
        if (!mSoundPlayer.playSound(mContext, soundName, aMsec)) {
            // When the saved sound fails to play, the default sound is tried once with the same
            // duration, and its result is not checked.
            mSoundPlayer.playSound(mContext, mDefaultSoundFileName, aMsec);
        }
    }

    private void showFindMeInternal(int aMsec) {

        // 音を鳴らす
        playPhoneFinderSound(aMsec);

        mFindMePlaying = true;
        notifyOnChangedFindMeState(true);
    }

    private void stopPhoneFinderSound() {
        mSoundPlayer.reset(mContext);
    }
}
