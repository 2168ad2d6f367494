/*
 * Checks Find Me through CasioLib: showFindMe(true) makes FindMeHandler play with the music volume
 * raised, and hideFindMe stops it and restores the earlier volume. The media info provider gives
 * every source a 1000 ms duration with no preparation delay, so playback can start in the
 * Robolectric shadow. LibService.idle lets each step finish before it is checked.
 */
package com.dradania.casiolib.phonefinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;

import com.dradania.casiolib.LibService;
import com.dradania.casiolib.application.CasioLib;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Find Me: the phone plays the preset sound louder, and stops and restores the volume. */
@RunWith(RobolectricTestRunner.class)
public class FindMeTest {

    @Test
    public void findMePlaysAndStops() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        LibService lib = new LibService();
        AudioManager audio = (AudioManager) lib.app.getSystemService(Context.AUDIO_SERVICE);
        // A low starting volume of 1 makes both the raise and the restore visible.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
        FindMeHandler findMe = CasioLib.getInstance().getFindMeHandler();

        CasioLib.getInstance().showFindMe(true);
        LibService.idle();
        assertTrue(findMe.isPlaying());
        // Playing raises the volume to at least half of the stream's maximum.
        assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC) >= audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2);

        CasioLib.getInstance().hideFindMe();
        LibService.idle();
        assertFalse(findMe.isPlaying());
        // Stopping puts back the volume of 1 set before playback.
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }
}
