/*
 * Exercises building and keeping playlists. It picks files on the add screen and returns them to
 * the main screen, removes, reorders and clears rows, and saves, loads and deletes named
 * playlists. It also restores the playlist and equalizer in a new service. Folder tests work in a
 * storage root that storage empties first, so files from other tests cannot show up. Dialogs and
 * toasts are read through Robolectric's shadows, and ads are counted from log lines tagged
 * InterstitialAd.
 */
package org.quanotro.flatplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest extends ScreenTestBase {
    /** Names listed by the add screen, with a star on each ticked file. */
    private static List<String> files(ListView list) {
        // A row counts as ticked when its background is a ColorDrawable with a non-zero colour.
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            boolean ticked = row.getBackground() instanceof ColorDrawable
                    && ((ColorDrawable) row.getBackground()).getColor() != 0;
            names.add((ticked ? "*" : "") + ((TextView) row.findViewById(R.id.filelistText)).getText());
        }
        return names;
    }

    private void save(String name) {
        click(main, R.id.savePlaylistBtn);
        // The save dialog's custom view is the name field. The positive button submits the name,
        // and settle lets the save's background work finish.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
    }

    private Dialog openPlaylists() {
        // The reset comes first so that getLatestDialog returns the playlists dialog and not one
        // from earlier in the test.
        ShadowDialog.reset();
        click(main, R.id.playlistsBtn);
        return ShadowDialog.getLatestDialog();
    }

    private static void remove(DragSortListView list, int which) {
        list.removeItem(which);
        // Runs one second of main-looper time, so the work that the removal posts completes before
        // the assertions.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private int adsShown() {
        return ShadowLog.getLogsForTag("InterstitialAd").size();
    }

    /** The internal storage root, emptied; the external one made. */
    private static File storage() {
        // The root named by this variable serves as internal storage here; emptying it keeps
        // leftovers out of the listings.
        File internal = new File(System.getenv("EXTERNAL_STORAGE"));
        Host.deleteTree(internal);
        internal.mkdirs();
        new File(System.getenv("SECONDARY_STORAGE")).mkdirs();
        return internal;
    }

    @Test
    public void addTracksThroughTheAddScreen() throws Exception {
        File internal = storage();
        File band = new File(internal, "Band");
        Host.track(band, "a.mp3", "Artist", "Title");
        Host.track(band, "b.flac", null, null);
        Files.write(new File(band, "notes.txt").toPath(), new byte[200]);
        new File(band, "empty.mp3").createNewFile();
        Host.track(internal, "top.ogg", null, null);
        start();

        // Pausing before leaving and resuming after the result follow the main activity going to
        // the back while the add screen is open.
        controller.pause();
        click(main, R.id.addBtn);
        IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        // The add screen is built from the exact intent that the main activity started for a
        // result.
        AddActivity add = Robolectric.buildActivity(AddActivity.class, request.intent).setup().get();
        Dialog help = ShadowDialog.getLatestDialog();
        assertTrue(help.isShowing());
        assertEquals(add.getString(R.string.help_add),
                ((TextView) help.findViewById(R.id.helpText)).getText().toString());
        help.dismiss();

        ListView list = add.findViewById(R.id.filelist);
        assertEquals(Arrays.asList("External storage", "Internal storage"), files(list));
        tap(list, "Internal storage");
        assertEquals(Arrays.asList("Band", "top.ogg"), files(list));
        tap(list, "Band");
        // notes.txt is not a music file and empty.mp3 has no bytes, so only a.mp3 and b.flac are
        // listed inside Band.
        assertEquals(Arrays.asList("a.mp3", "b.flac"), files(list));
        click(add, R.id.checkAllBtn);
        assertEquals(Arrays.asList("*a.mp3", "*b.flac"), files(list));
        click(add, R.id.uncheckAllBtn);
        assertEquals(Arrays.asList("a.mp3", "b.flac"), files(list));
        // b.flac is tapped three times and a.mp3 once, so both end up ticked.
        tap(list, "b.flac");
        tap(list, "a.mp3");
        tap(list, "b.flac");
        tap(list, "b.flac");
        assertEquals(Arrays.asList("*a.mp3", "*b.flac"), files(list));
        click(add, R.id.backBtn);
        // Back climbs one folder at a time and ends at the two storage roots.
        assertEquals(Arrays.asList("Band", "top.ogg"), files(list));
        click(add, R.id.backBtn);
        assertEquals(Arrays.asList("External storage", "Internal storage"), files(list));
        tap(list, "Internal storage");
        // Ticks made inside Band survive leaving it, so three files go back: a.mp3, b.flac and
        // top.ogg.
        tap(list, "top.ogg");
        click(add, R.id.okBtn);
        assertTrue(add.isFinishing());

        // Hands the add screen's result code and intent to the main activity, as Android does on
        // return.
        shadowOf(main).receiveResult(request.intent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        controller.resume();
        Host.settle();
        assertEquals(3, service.getPlaylist().getCount());
        MediaFile tagged = service.getPlaylist().getMediaFile(0);
        MediaFile untagged = service.getPlaylist().getMediaFile(1);
        assertEquals("Artist Title 02:05", tagged.getArtist() + " " + tagged.getTitle() + " " + tagged.getDurationString());
        // Without a tag, the artist falls back to the folder name and the title to the file name.
        assertEquals("Band b.flac", untagged.getArtist() + " " + untagged.getTitle());
        assertEquals(Arrays.asList("Title", "b.flac", "top.ogg"), rows());
        assertEquals(1, adsShown());
    }

    @Test
    public void listingShowsFoldersFirstThenMusicFiles() throws Exception {
        File internal = storage();
        new File(internal, "a").mkdir();
        new File(internal, "B").mkdir();
        for (String name : new String[] {"z.MP3", "c.txt", "noext", "y.wma", "x.flac", "w.wav", "v.aac", "u.ogg"}) {
            Files.write(new File(internal, name).toPath(), new byte[1]);
        }
        // Only files with data and a music extension are kept, in any letter case. z.MP3 stays,
        // while c.txt, noext and the empty t.ogg are left out.
        new File(internal, "t.ogg").createNewFile();
        AddActivity add = Robolectric.setupActivity(AddActivity.class);
        ListView list = add.findViewById(R.id.filelist);
        tap(list, "Internal storage");
        click(add, R.id.checkAllBtn);
        // Folders come before files, and B comes before a, as in a case-sensitive order where
        // capitals sort first.
        assertEquals(Arrays.asList("B", "a", "*u.ogg", "*v.aac", "*w.wav", "*x.flac", "*y.wma", "*z.MP3"), files(list));
    }

    @Test
    public void unreadableFolderGivesToast() throws Exception {
        File internal = storage();
        // A folder that can't be listed, even by root: another process's fdinfo.
        Files.createSymbolicLink(new File(internal, "locked").toPath(), new File("/proc/1/fdinfo").toPath());
        AddActivity add = Robolectric.setupActivity(AddActivity.class);
        ListView list = add.findViewById(R.id.filelist);
        tap(list, "Internal storage");
        // Tapping the unreadable folder shows a toast and leaves the listing on its parent.
        tap(list, "locked");
        assertEquals(add.getString(R.string.cant_open_directory), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("locked"), files(list));
    }

    @Test
    public void removeKeepsThePlayingTrackMarked() throws Exception {
        start("a.mp3", "b.mp3", "c.mp3");
        playlistView().performItemClick(null, 2, 2);
        // Removing a row above the playing one shifts the playing track's index from 2 to 1
        // without interrupting play.
        remove(playlistView(), 0);
        assertEquals(Arrays.asList("b.mp3", "*c.mp3"), rows());
        assertTrue(service.isPlaying());
        assertEquals(1, service.getCurrentTrack());
    }

    @Test
    public void reorderChangesAndSavesTheOrder() throws Exception {
        start("a.mp3", "b.mp3", "c.mp3");
        playlistView().performItemClick(null, 2, 2);
        // Moving row 0 to the end gives b, c, a, and the playing c.mp3 keeps its star. settle lets
        // the new order reach the saved preferences.
        playlistView().moveItem(0, 2);
        Host.settle();
        assertEquals(Arrays.asList("b.mp3", "*c.mp3", "a.mp3"), rows());
        String saved = main.getSharedPreferences("MediaPlayerService", Context.MODE_PRIVATE).getString("PLAYLIST", "");
        assertTrue(saved, saved.matches(".*b\\.mp3.*c\\.mp3.*a\\.mp3.*"));
        // Moving the row back restores the first order and the current index, 2.
        playlistView().moveItem(2, 0);
        assertEquals(Arrays.asList("a.mp3", "b.mp3", "*c.mp3"), rows());
        assertEquals(2, service.getCurrentTrack());
    }

    @Test
    public void clearEmptiesTheListAndStops() throws Exception {
        start("a.mp3", "b.mp3");
        playlistView().performItemClick(null, 0, 0);
        // Erasing empties the list and also stops play, leaving no current track (-1).
        click(main, R.id.eraseBtn);
        assertEquals(0, rows().size());
        assertFalse(service.isPlaying());
        assertEquals(-1, service.getCurrentTrack());
    }

    @Test
    public void saveRefusesEmptyPlaylistAndEmptyName() throws Exception {
        start();
        // With nothing to save, only a toast appears and no dialog opens.
        click(main, R.id.savePlaylistBtn);
        assertEquals(main.getString(R.string.playlist_is_empty), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        service.addUriArrayToPlaylist(new Uri[] {Uri.fromFile(Host.track(tmp.getRoot(), "a.mp3", "A", "T"))});
        // An empty name is refused with a toast; the non-empty name Mix is saved and then is the
        // only name listed.
        save("");
        assertEquals(main.getString(R.string.name_is_empty), ShadowToast.getTextOfLatestToast());
        save("Mix");
        Dialog list = openPlaylists();
        ListView names = list.findViewById(R.id.savedPlaylistsList);
        assertEquals(1, names.getAdapter().getCount());
        assertEquals("Mix", names.getAdapter().getItem(0));
    }

    @Test
    public void loadAppendsSavedPlaylistAndDeleteForgetsIt() throws Exception {
        start("a.mp3", "b.mp3");
        click(main, R.id.playlistsBtn);
        // With nothing saved, the playlists button only shows a toast.
        assertEquals(main.getString(R.string.playlists_is_empty), ShadowToast.getTextOfLatestToast());
        save("One");
        save("Two");
        // Deleting b.mp3 after saving checks how a load treats entries whose files are gone.
        new File(tmp.getRoot(), "b.mp3").delete();

        Dialog dialog = openPlaylists();
        dialog.findViewById(R.id.cancelBtn).performClick();
        assertFalse(dialog.isShowing());

        dialog = openPlaylists();
        tap(dialog.findViewById(R.id.savedPlaylistsList), "One");
        assertFalse(dialog.isShowing());
        // Loading One appends to the current list and skips the deleted b.mp3, so only a.mp3 is
        // added. The b.mp3 row already on screen stays.
        assertEquals(Arrays.asList("a.mp3", "b.mp3", "a.mp3"), rows());

        dialog = openPlaylists();
        DragSortListView names = dialog.findViewById(R.id.savedPlaylistsList);
        // The saved names' order is not assumed, so the test finds which row holds One.
        int one = "One".equals(names.getAdapter().getItem(0)) ? 0 : 1;
        remove(names, one);
        assertEquals(1, names.getAdapter().getCount());
        assertEquals("Two", names.getAdapter().getItem(0));
        // A reopened dialog still shows only Two, so the deletion was stored.
        names = openPlaylists().findViewById(R.id.savedPlaylistsList);
        assertEquals(1, names.getAdapter().getCount());
        assertEquals("Two", names.getAdapter().getItem(0));
    }

    @Test
    public void newServiceRestoresPlaylistAndEqualizer() throws Exception {
        start("a.mp3", "b.mp3", "c.mp3");
        service.setEqualizerBandLevelDb((short) 1, (short) 6);
        service.setEqualizerBandLevelDb((short) 4, (short) -3);
        new File(tmp.getRoot(), "b.mp3").delete();

        // A freshly created service reads the saved playlist and levels. The deleted b.mp3 is
        // dropped, leaving c.mp3 at index 1, and band 0, never set, stays at 0 dB.
        MediaPlayerService restored = Host.service();
        assertEquals(2, restored.getPlaylist().getCount());
        assertEquals("c.mp3", restored.getPlaylist().getMediaFile(1).getTitle());
        assertEquals(6, restored.getEqualizerBandLevelDb((short) 1));
        assertEquals(-3, restored.getEqualizerBandLevelDb((short) 4));
        assertEquals(0, restored.getEqualizerBandLevelDb((short) 0));
    }

    @Test
    public void interstitialShowsOnFirstOfEveryThreeRequests() throws Exception {
        start("a.mp3");
        save("One");
        for (int load = 1; load <= 4; load++) {
            tap(openPlaylists().findViewById(R.id.savedPlaylistsList), "One");
            // The ad counts after loads one to four are 1, 1, 1 and 2, so the count reaches 2 only
            // on the fourth load.
            assertEquals(load == 1 || load == 2 || load == 3 ? 1 : 2, adsShown());
        }
        // One starting track plus four appended copies gives 5.
        assertEquals(5, service.getPlaylist().getCount());
    }
}
