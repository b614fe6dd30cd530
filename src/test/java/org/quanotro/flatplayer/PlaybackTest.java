/*
 * Drives playback through the main screen, the foreground notification and system broadcasts. It
 * checks the service's state against what the screen and the notification show. Most tests pick a
 * row to play, then advance the main looper's virtual clock so timers, completions and posted
 * updates run. The touch and notification helpers idle or settle after acting, so assertions see
 * the results.
 */
package org.quanotro.flatplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest extends ScreenTestBase {

    /**
     * Advances the main looper's clock by the given seconds and runs everything due by then; zero
     * only drains work already pending.
     */
    private static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * Sends a down, a move and an up at one point with one timestamp, forming a gesture that ends
     * where it began. It then runs whatever the handler posted.
     */
    private static void touch(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        }
        idleFor(0);
    }

    private static Object field(Object object, String name) {
        return ReflectionHelpers.getField(object, name);
    }

    private int drawable(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /** The foreground notification's view, as the status bar shows it. */
    private View notificationView() {
        // Applies the remote view of the last notification passed to startForeground, inflated
        // against the main activity, so its buttons fire their pending intents.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        return notification.contentView.apply(main, null);
    }

    private void tapNotification(int id) {
        notificationView().findViewById(id).performClick();
        // settle idles the main looper until no non-cancelable dialog is showing, so the button's
        // effect is in place before the next check.
        Host.settle();
    }

    @Test
    public void tapOnRowPlaysTrack() throws Exception {
        start("a.mp3", "b.mp3");
        // Position 1 is the second row, b.mp3; the expected rows mark the playing one with a star.
        playlistView().performItemClick(null, 1, 1);
        assertTrue(service.isPlaying());
        assertEquals(Arrays.asList("a.mp3", "*b.mp3"), rows());
        ProgressView progress = main.findViewById(R.id.mediaProgress);
        assertEquals("Artist", field(progress, "mPrimaryText"));
        assertEquals("b.mp3", field(progress, "mSecondaryText"));
        assertEquals(R.drawable.pause, drawable(main.findViewById(R.id.playPauseBtn)));
        assertFalse(shadowOf(service).isForegroundStopped());
        assertEquals("Artist b.mp3",
                ((TextView) notificationView().findViewById(R.id.notificationTrackName)).getText().toString());
    }

    @Test
    public void playPauseButtonTogglesPlayback() throws Exception {
        start("a.mp3");
        playlistView().performItemClick(null, 0, 0);
        // Each click swaps the main button's icon and the notification's play/pause icon together.
        click(main, R.id.playPauseBtn);
        assertFalse(service.isPlaying());
        assertEquals(R.drawable.play, drawable(main.findViewById(R.id.playPauseBtn)));
        assertEquals(R.drawable.play, drawable(notificationView().findViewById(R.id.notificationPlayPause)));
        click(main, R.id.playPauseBtn);
        assertTrue(service.isPlaying());
        assertEquals(R.drawable.pause, drawable(main.findViewById(R.id.playPauseBtn)));
        assertEquals(R.drawable.pause, drawable(notificationView().findViewById(R.id.notificationPlayPause)));
    }

    @Test
    public void barFollowsPositionAndTouchSeeks() throws Exception {
        start("a.mp3");
        playlistView().performItemClick(null, 0, 0);
        idleFor(10);
        Thread.sleep(600);
        idleFor(0);
        ProgressView bar = main.findViewById(R.id.mediaProgress);
        assertEquals(Host.DURATION, field(bar, "mMax"));
        // The bar's maximum is the track's 125400 ms, and its progress must equal the service's
        // position exactly.
        assertEquals(service.getCurrentPosition(), field(bar, "mProgress"));
        assertTrue(service.getCurrentPosition() >= 10000);

        // Half the bar's width maps to half the duration: 125400 / 2 = 62700 ms.
        touch(bar, bar.getWidth() / 2f, 1);
        assertEquals(Host.DURATION / 2, service.getCurrentPosition());
    }

    @Test
    public void completionPlaysNextSkippingUnplayableAndWraps() throws Exception {
        start("a.mp3", "bad.mp3", "c.mp3");
        // The error is registered under the context-and-Uri data source, the same form Host.track
        // registers, so opening bad.mp3 fails with this IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource(main, Uri.fromFile(new File(tmp.getRoot(), "bad.mp3"))),
                new IOException("unplayable"));
        playlistView().performItemClick(null, 0, 0);
        // 126 s passes the 125.4 s track length, so a.mp3 completes; bad.mp3 then fails and play
        // moves on to c.mp3 at index 2.
        idleFor(126);
        assertEquals(2, service.getCurrentTrack());
        assertEquals(Arrays.asList("a.mp3", "bad.mp3", "*c.mp3"), rows());
        // When the last playable track completes, play wraps to the first track and keeps going.
        idleFor(126);
        assertEquals(0, service.getCurrentTrack());
        assertTrue(service.isPlaying());
    }

    @Test
    public void unplayableLastTrackStops() throws Exception {
        start("a.mp3", "bad.mp3");
        ShadowMediaPlayer.addException(DataSource.toDataSource(main, Uri.fromFile(new File(tmp.getRoot(), "bad.mp3"))),
                new IOException("unplayable"));
        playlistView().performItemClick(null, 0, 0);
        // After a.mp3 ends, the only next track fails and there is none after it. Play therefore
        // stops with no current track (-1), no star and the foreground notification removed,
        // instead of wrapping.
        idleFor(126);
        assertFalse(service.isPlaying());
        assertEquals(-1, service.getCurrentTrack());
        assertEquals(Arrays.asList("a.mp3", "bad.mp3"), rows());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void equalizerBarsShowAndSetBandLevels() throws Exception {
        start();
        // Host.service gave the device a range of -1500..1500 millibels, that is -15..15 dB, and
        // five centre frequencies.
        click(main, R.id.equalizerBtn);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ViewGroup bars = (ViewGroup) ((ViewGroup) dialog.findViewById(R.id.equalizerFrameLayout)).getChildAt(0);
        assertEquals(5, bars.getChildCount());
        for (int band = 0; band < 5; band++) {
            ProgressView bar = (ProgressView) bars.getChildAt(band);
            // Each label is the centre value divided by 1000, so 60000 gives 60 Hz. The bar spans
            // 30 one-decibel steps, and 0 dB sits at step 15.
            assertEquals(Host.CENTER_FREQ_MHZ[band] / 1000 + " Hz", field(bar, "mPrimaryText"));
            assertEquals(30, field(bar, "mMax"));
            assertEquals(15, field(bar, "mProgress"));
        }
        ProgressView bar = (ProgressView) bars.getChildAt(1);
        assertTrue(bar.getHeight() > 0);
        // A touch a quarter down the vertical bar lies three quarters up its 30 steps, at 22.5.
        // With step 15 standing for 0 dB, the test expects +8 dB on band 1.
        touch(bar, 1, bar.getHeight() / 4f);
        assertEquals(8, service.getEqualizerBandLevelDb((short) 1));
        dialog.findViewById(R.id.acceptBtn).performClick();
        assertFalse(dialog.isShowing());
        // A newly created service still reports 8 dB, so the level outlives the service that set
        // it.
        assertEquals(8, Host.service().getEqualizerBandLevelDb((short) 1));
    }

    @Test
    public void notificationButtonsControlPlayback() throws Exception {
        start("a.mp3", "b.mp3", "c.mp3");
        playlistView().performItemClick(null, 0, 0);
        // Next and previous each move one row from the first track.
        tapNotification(R.id.notificationPlayNext);
        assertEquals(1, service.getCurrentTrack());
        tapNotification(R.id.notificationPlayPrew);
        assertEquals(0, service.getCurrentTrack());
        tapNotification(R.id.notificationPlayPause);
        assertFalse(service.isPlaying());
        tapNotification(R.id.notificationPlayPause);
        assertTrue(service.isPlaying());

        // Tapping the notification body starts the main screen, which is recorded as the next
        // started activity.
        shadowOf(service).getLastForegroundNotification().contentIntent.send();
        Intent started = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());

        tapNotification(R.id.notificationStopPlayer);
        assertFalse(service.isPlaying());
        assertEquals(-1, service.getCurrentTrack());
        assertTrue(shadowOf(service).isForegroundStopped());

        click(main, R.id.eraseBtn);
        // With the playlist erased, a next broadcast has no track to move to, and the current
        // track stays -1.
        main.sendBroadcast(new Intent("NEXT_BRECEIVER"));
        idleFor(0);
        assertEquals(-1, service.getCurrentTrack());
    }

    @Test
    public void noisyOutputAndCallsPause() throws Exception {
        start("a.mp3");
        playlistView().performItemClick(null, 0, 0);
        // Audio becoming noisy, as when headphones are unplugged, pauses playback.
        main.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idleFor(0);
        assertFalse(service.isPlaying());

        TelephonyManager phone = (TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE);
        // Ringing and off-hook each pause the playback that pauseToggle has just resumed.
        for (int state : new int[] {TelephonyManager.CALL_STATE_RINGING, TelephonyManager.CALL_STATE_OFFHOOK}) {
            service.pauseToggle();
            assertTrue(service.isPlaying());
            shadowOf(phone).setCallState(state);
            idleFor(0);
            assertFalse(service.isPlaying());
        }
        // A return to idle does not resume play.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        idleFor(0);
        assertFalse(service.isPlaying());
    }
}
