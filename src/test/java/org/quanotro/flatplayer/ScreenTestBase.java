/*
 * Test fixture for Robolectric screen tests. start creates tracks in a temporary folder, adds
 * their file Uris to the service's playlist, then builds MainActivity and dismisses the latest
 * dialog. rows reads the playlist view back as text, and click and tap act on views and then call
 * Host.settle. Subclasses call start before reading service, controller or main.
 */
package org.quanotro.flatplayer;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** The main screen over a bound service, as the playback and playlist tests start it. */
abstract class ScreenTestBase {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    MediaPlayerService service;
    ActivityController<MainActivity> controller;
    MainActivity main;

    @Before
    public void setUp() {
        // Clears log entries captured by earlier tests so each test sees only its own.
        ShadowLog.clear();
    }

    /** Starts the service with the given tracks (made in a temp folder) and then the main screen. */
    void start(String... names) throws Exception {
        service = Host.service();
        Uri[] uris = new Uri[names.length];
        for (int i = 0; i < names.length; i++) {
            uris[i] = Uri.fromFile(Host.track(tmp.getRoot(), names[i], "Artist", names[i]));
        }
        service.addUriArrayToPlaylist(uris);
        // Tracks are added before the activity is built, so the screen opens with them already in
        // the playlist.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        ShadowDialog.getLatestDialog().dismiss();
        // Resetting the shadow's record means a later getLatestDialog returns only dialogs the
        // test itself opens.
        ShadowDialog.reset();
    }

    DragSortListView playlistView() {
        return main.findViewById(R.id.playlistView);
    }

    /** The main list as shown: each row's title, with a star on the row marked current. */
    List<String> rows() {
        ListView list = playlistView();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View title = list.getAdapter().getView(i, null, list).findViewById(R.id.trackTitle);
            // The row color sits on the title's grandparent view and must be a ColorDrawable. A
            // row whose color equals R.color.current gets a leading star, so current track "b"
            // reads "*b".
            int color = ((ColorDrawable) ((View) title.getParent().getParent()).getBackground()).getColor();
            boolean current = color == main.getResources().getColor(R.color.current);
            rows.add((current ? "*" : "") + ((TextView) title).getText());
        }
        return rows;
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        Host.settle();
    }

    static void tap(ListView list, String name) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            TextView text = row.findViewById(R.id.filelistText);
            // Falls back to the platform text1 id, so one lookup serves lists with either row
            // layout.
            if (text == null) text = row.findViewById(android.R.id.text1);
            if (name.equals(text.getText().toString())) {
                // The row index is passed as both position and id.
                list.performItemClick(row, i, i);
                Host.settle();
                return;
            }
        }
        // Fails the test when no row's text equals the name exactly.
        throw new AssertionError("no row " + name);
    }
}
