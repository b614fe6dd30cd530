/*
 * Checks the main screen's first start against a playlist saved beforehand. The playlist shows one
 * row with its number, the tag's artist and title, and a formatted length. The help dialog then
 * appears, and it stays away on the next start once its opt-out box is ticked.
 */
package org.quanotro.flatplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void startListsSavedPlaylistAndShowsHelpUntilOptedOut() throws Exception {
        File song = Host.track(new File(tmp.getRoot(), "Band"), "song.mp3", "Artist", "Title");
        // A saved playlist is URI strings, each followed by the ##$$## separator, stored under
        // PLAYLIST in the MediaPlayerService preferences.
        Host.app().getSharedPreferences("MediaPlayerService", Context.MODE_PRIVATE).edit()
                .putString("PLAYLIST", Uri.fromFile(song) + "##$$##").commit();
        // The service is created and registered for binding before the activity starts, so the
        // activity's bind finds it.
        Host.service();

        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ListView list = activity.findViewById(R.id.playlistView);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("1.", text(row, R.id.trackNo));
        assertEquals("Artist", text(row, R.id.trackArtist));
        assertEquals("Title", text(row, R.id.trackTitle));
        // 125400 ms holds 125 whole seconds, which is shown as 02:05.
        assertEquals("02:05", text(row, R.id.trackDuration));

        Dialog help = ShadowDialog.getLatestDialog();
        assertTrue(help.isShowing());
        ((CheckBox) help.findViewById(R.id.doNotShowAgainCb)).setChecked(true);
        help.findViewById(R.id.acceptBtn).performClick();
        assertFalse(help.isShowing());

        // Clearing the shadow's record lets a null latest dialog prove that the second start
        // showed none.
        ShadowDialog.reset();
        Robolectric.setupActivity(MainActivity.class);
        assertEquals(null, ShadowDialog.getLatestDialog());
    }
}
