package org.quanotro.flatplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.media.audiofx.Equalizer;
import android.net.Uri;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * The host's part of the tests: what Android itself does on a device (see BUILD-NOTES.md), namely
 * knowing the media files, the equalizer's bands and creating the bound service.
 */
final class Host {
    static final int DURATION = 125400;
    static final int[] CENTER_FREQ_MHZ = {60000, 230000, 910000, 3600000, 14000000};

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Writes a music file, with an ID3v1 tag when artist is not null, and makes it known as media. */
    static File track(File dir, String name, String artist, String title) throws IOException {
        dir.mkdirs();
        File file = new File(dir, name);
        byte[] data = new byte[200];
        if (artist != null) {
            System.arraycopy("TAG".getBytes(), 0, data, 72, 3);
            System.arraycopy(title.getBytes("windows-1250"), 0, data, 75, title.length());
            System.arraycopy(artist.getBytes("windows-1250"), 0, data, 105, artist.length());
        }
        Files.write(file.toPath(), data);
        MediaInfo info = new MediaInfo(DURATION, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), info);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), Uri.fromFile(file)), info);
        return file;
    }

    /** Creates the service as Android does on startService and hands its binder to bindService. */
    static MediaPlayerService service() {
        final DataSource none = DataSource.toDataSource("");
        ShadowMediaPlayer.addMediaInfo(none, new MediaInfo(0, 0));
        // A device's fresh player answers 0 for its duration; the shadow's needs a data source.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            try {
                shadow.setDataSource(none);
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        });
        ServiceController<MediaPlayerService> controller = Robolectric.buildService(MediaPlayerService.class);
        ShadowMediaPlayer.setCreateListener(null);
        MediaPlayerService service = controller.create().get();

        equalize(ReflectionHelpers.getField(ReflectionHelpers.getField(service, "mEqualizer"), "mEqualizer"));
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), MediaPlayerService.class), service.onBind(null));
        return service;
    }

    /** A device's equalizer: a level range, centre frequencies and band levels of 0 dB. */
    static void equalize(Equalizer equalizer) {
        equalizer.setParameter(new int[] {Equalizer.PARAM_LEVEL_RANGE}, new short[] {-1500, 1500});
        for (short band = 0; band < equalizer.getNumberOfBands(); band++) {
            equalizer.setParameter(new int[] {Equalizer.PARAM_CENTER_FREQ, band}, new int[] {CENTER_FREQ_MHZ[band]});
            try {
                equalizer.getBandLevel(band);
            } catch (RuntimeException unset) {
                equalizer.setBandLevel(band, (short) 0);
            }
        }
    }

    static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null && !Files.isSymbolicLink(file.toPath())) {
            for (File child : children) deleteTree(child);
        }
        file.delete();
    }

    /** Lets the wait dialog's background work finish and its results reach the UI thread. */
    static void settle() {
        long end = System.currentTimeMillis() + 10000;
        boolean waiting;
        do {
            ShadowLooper.idleMainLooper();
            waiting = false;
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                waiting |= dialog.isShowing() && !shadowOf(dialog).isCancelable();
            }
            try {
                Thread.sleep(waiting ? 10 : 0);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        } while (waiting && System.currentTimeMillis() < end);
    }
}
