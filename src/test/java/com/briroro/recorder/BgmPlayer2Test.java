package com.briroro.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Background music in the editor plays a chosen range of the track: seeks wrap inside the range
 * when looping, and past its end without looping the music completes and refuses to start.
 */
@RunWith(RobolectricTestRunner.class)
public class BgmPlayer2Test {
    private static final String PATH = "/sdcard/Music/song.mp3";

    @Before
    public void registerTrack() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(PATH), new ShadowMediaPlayer.MediaInfo(10000, 0));
    }

    private BgmPlayer2 prepared(boolean looping) {
        BgmPlayer2 player = new BgmPlayer2();
        player.setPath(PATH);
        player.setRange(2000, 5000);
        player.setLooping(looping);
        assertTrue(player.prepare());
        return player;
    }

    @Test
    public void loopingSeekWrapsInsideTheRange() {
        BgmPlayer2 player = prepared(true);
        assertEquals(3000, player.getDuration());
        assertEquals(3000, player.seekTo(7000));
        assertEquals(2500, player.seekTo(500));
    }

    @Test
    public void seekPastTheEndCompletesWithoutLooping() {
        BgmPlayer2 player = prepared(false);
        assertEquals(3000, player.seekTo(7000));
        player.start();
        assertFalse(player.isPlaying());
        player.seekTo(1000);
        player.start();
        assertTrue(player.isPlaying());
    }

    @Test
    public void unreadableTrackDoesNotPrepare() {
        BgmPlayer2 player = new BgmPlayer2();
        player.setPath("/sdcard/Music/missing.mp3");
        assertFalse(player.prepare());
    }
}
