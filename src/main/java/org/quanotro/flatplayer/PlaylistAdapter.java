/*
 * Supplies a Playlist to a list view. Each row shows the number, artist, title and duration of one
 * entry, and the row at mCurrent uses its own layout to mark the current track. The adapter reads
 * the shared playlist at draw time, so it shows edits once notified.
 */
package org.quanotro.flatplayer;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

class PlaylistAdapter extends BaseAdapter {
    private final Activity mActivity;
    private final Playlist mPlaylist;
    /**
     * -1 marks no row. setCurrent redraws the list so the highlight moves.
     */
    private int mCurrent = -1;

    public void setCurrent(int current) {
        mCurrent = current;
        notifyDataSetChanged();
    }

    public PlaylistAdapter(Activity activity, Playlist playlist) {
        super();
        mActivity = activity;
        mPlaylist = playlist;
    }

    @Override
    public int getCount() {
        return mPlaylist.getCount();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int pos, View view, ViewGroup viewGroup) {
        MediaFile mediaFile = mPlaylist.getMediaFile(pos);
        // A fresh row is inflated on every call and the recycled view is ignored, so each row
        // always gets the layout that matches its current state.
        if (pos == mCurrent) {
            view = mActivity.getLayoutInflater().inflate(R.layout.playlist_element_current, null);
        } else {
            view = mActivity.getLayoutInflater().inflate(R.layout.playlist_element, null);
        }

        // Numbers are one-based, so position 0 shows "1.".
        setTextViewText(view, R.id.trackNo, (pos + 1) + ".");
        setTextViewText(view, R.id.trackArtist, mediaFile.getArtist());
        setTextViewText(view, R.id.trackTitle, mediaFile.getTitle());
        setTextViewText(view, R.id.trackDuration, mediaFile.getDurationString());
        return view;
    }

    private void setTextViewText(View view, int id, String text) {
        TextView textView;
        // Each layout must contain all four text ids, or findViewById returns null here.
        textView = (TextView) view.findViewById(id);
        textView.setText(text);
    }
}
