/*
 * Keeps named playlists in two private preference files: one holds the set of names under a single
 * key, and the other maps each name to that playlist's serialized string. savePlaylist asks for a
 * name in an alert dialog, adds the name to the set and stores the serialized content under it.
 * loadPlaylist lists the stored names in a drag-sort list, and removing a row deletes that name
 * from the set. Tapping a row deserializes the chosen entry on a background thread behind a
 * WaitDialog, then passes the result to the listener. That listener lives in a shared field, so
 * the most recently set one receives every later load.
 */
package org.quanotro.flatplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Toast;

import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

class PlaylistDialog {
    public interface OnPlaylistLoadedListener {
        void onPlaylistLoaded(PlaylistDialog sender, Playlist playlist);
    }
    private final static String PLAYLISTS_TAG = "PLAYLISTS";
    /**
     * Both preference files are opened private to the app.
     */
    private static int MODE = Context.MODE_PRIVATE;

    private final Activity mActivity;
    /**
     * The null check before the callback means a load with no listener set finishes without the
     * playlist going anywhere.
     */
    OnPlaylistLoadedListener mOnPlaylistLoadedListener;

    public PlaylistDialog(Activity activity) {
        mActivity = activity;
    }

    private SharedPreferences getPlaylistsSharedPreferences(){
        return mActivity.getSharedPreferences(PLAYLISTS_TAG, MODE);
    }
    private SharedPreferences getPlaylistSharedPreferences(){
        return mActivity.getSharedPreferences("PLAYLIST", MODE);
    }

    /**
     * When no name has been stored yet, this returns an empty set, and loadPlaylist reports that
     * case with a toast instead of a dialog.
     */
    private Set<String> getPlaylistsSet(){
        return getPlaylistsSharedPreferences().getStringSet(PLAYLISTS_TAG, new HashSet<String>());
    }

    public void setOnPlaylistLoadedListener(OnPlaylistLoadedListener onPlaylistLoadedListener) {
        mOnPlaylistLoadedListener = onPlaylistLoadedListener;
    }

    /**
     * The listener is stored first, so it stays in place even when there are no names and only the
     * toast appears.
     */
    public void loadPlaylist(OnPlaylistLoadedListener onPlaylistLoadedListener){
        setOnPlaylistLoadedListener(onPlaylistLoadedListener);
        final Set<String> nameSet = getPlaylistsSet();
        if(nameSet.isEmpty())
        {
            Toast.makeText(mActivity, R.string.playlists_is_empty, Toast.LENGTH_LONG).show();
        }
        else{
            // Copying the set into a list gives the adapter positions that a removed name can
            // leave; the order is the set's iteration order, not alphabetical.
            final ArrayAdapter<String> adapter = new ArrayAdapter<>(mActivity,
                    android.R.layout.simple_list_item_1, new ArrayList<>(nameSet));

            final Dialog dialog = new Dialog(mActivity);

            View dialogView = mActivity.getLayoutInflater().inflate(R.layout.playlists_dialog, null);
            final DragSortListView listView = (DragSortListView)dialogView.findViewById(R.id.savedPlaylistsList);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // This calls the private overload. The list dialog closes right away while
                    // loading goes on behind the wait dialog.
                    loadPlaylist(adapter.getItem(position));
                    dialog.dismiss();
                }
            });
            listView.setRemoveListener(new DragSortListView.RemoveListener() {
                @Override
                public void remove(int which) {
                    // The row leaves the list and the name the set; the serialized content stays
                    // under that name in the PLAYLIST preferences.
                    String playlistName = adapter.getItem(which);
                    adapter.remove(playlistName);
                    removePlaylist(playlistName);
                }
            });
            dialogView.findViewById(R.id.cancelBtn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(dialogView);
            dialog.show();

        }
    }

    /**
     * The whole names file is cleared before the reduced set is written back. The shown code only
     * ever writes the one names key to that file. Removing a name that is not present still
     * rewrites the same set. commit writes synchronously, here on the UI thread from the list's
     * remove callback.
     */
    private void removePlaylist(String playlistName) {
        SharedPreferences sharedPreferences = mActivity.getSharedPreferences(
                PLAYLISTS_TAG,
                MODE);
        Set<String> nameSet = sharedPreferences.getStringSet(
                PLAYLISTS_TAG, new HashSet<String>());
        nameSet.remove(playlistName);
        sharedPreferences
                .edit()
                .clear()
                .putStringSet(PLAYLISTS_TAG, nameSet)
                .commit();
    }

    /**
     * Each load fills a new MutablePlaylist. Reading and deSerialize run on the worker thread, and
     * the listener runs afterwards on the UI thread. A name with no stored content passes an empty
     * string to deSerialize.
     */
    private void loadPlaylist(final String playlistName) {
        final MutablePlaylist playlist =new MutablePlaylist(mActivity);
        WaitDialog waitDialog = new WaitDialog(mActivity);
        waitDialog.exec(new Runnable() {
            @Override
            public void run() {
                SharedPreferences sharedPreferences = getPlaylistSharedPreferences();
                final String str = sharedPreferences.getString(playlistName, "");
                playlist.deSerialize(str);
            }
        }, new Runnable() {
            @Override
            public void run() {
                if(mOnPlaylistLoadedListener != null) {
                    mOnPlaylistLoadedListener.onPlaylistLoaded(PlaylistDialog.this, playlist);
                }
            }
        });

    }

    /**
     * Cancel does nothing. OK passes the raw text, empty or not, to the private overload, which
     * does the checking. Focus is requested after show so the field is ready for typing.
     */
    public void savePlaylist(final Playlist playlist){
        final EditText editText = new EditText(mActivity);
        editText.setHint(R.string.enter_playlist_name);
        AlertDialog dialog = new AlertDialog.Builder(mActivity)
                .setTitle(R.string.save_playlist)
                .setView(editText)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String enteredName = editText.getText().toString();
                        savePlaylist(playlist, enteredName);
                    }
                })
                .create();
        dialog.show();
        editText.requestFocus();
    }

    /**
     * Only an empty string is rejected, so a name made of spaces is saved. Saving under an
     * existing name leaves the set unchanged but overwrites that name's stored content.
     */
    private void savePlaylist(Playlist playlist, String playlistName) {
        if(playlistName.isEmpty())
            Toast.makeText(mActivity, R.string.name_is_empty,Toast.LENGTH_LONG).show();
        else {
            Set<String> nameSet = getPlaylistsSet();
            nameSet.add(playlistName);
            getPlaylistsSharedPreferences().edit().clear().putStringSet(PLAYLISTS_TAG, nameSet).commit();
            getPlaylistSharedPreferences()
                    .edit()
                    .putString(playlistName, playlist.serialize())
                    .commit();
        }
    }
}
