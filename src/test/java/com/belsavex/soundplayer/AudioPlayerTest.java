/*
 * Tests AudioPlayer on Robolectric's ShadowMediaPlayer, which only opens data sources registered
 * beforehand, either with media info or with an exception. The tests expect setFileName to leave
 * the player ready, with the duration known at once. They also expect play, pause and seek to
 * work, and a file that cannot be opened not to stop the next one.
 */
package com.belsavex.soundplayer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {
    @Test
    public void aPreparedFilePlaysPausesAndSeeks() {
        // MediaInfo takes a duration of 3000 ms and a preparation delay of 0, so preparing
        // finishes at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sounds/beep.ogg"), new MediaInfo(3000, 0));
        AudioPlayer player = new AudioPlayer();
        player.setFileName("/sounds/beep.ogg");
        assertEquals(3000, player.getDuration());

        player.play();
        player.pause();
        player.setPos(1200);
        // The seek completes on the main looper, so getPos reads 1200 only after idling.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1200, player.getPos());
    }

    @Test
    public void aFileThatCannotBeOpenedIsCaughtAndTheNextOnePlays() {
        ShadowMediaPlayer.addException(DataSource.toDataSource("/sounds/broken.ogg"), new java.io.IOException("cannot open"));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sounds/beep.ogg"), new MediaInfo(3000, 0));
        AudioPlayer player = new AudioPlayer();
        player.setFileName("/sounds/broken.ogg");
        // The IOException of the broken file must be caught inside setFileName, and the same
        // player must then open the next file normally.
        player.setFileName("/sounds/beep.ogg");
        assertEquals(3000, player.getDuration());
    }
}
