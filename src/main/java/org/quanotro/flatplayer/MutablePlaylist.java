/*
 * Adds editing to Playlist for the service's playlist. Entries in the inherited list are appended,
 * inserted, removed by index or cleared, and deSerialize rebuilds entries from the string that
 * Playlist.serialize writes.
 */
package org.quanotro.flatplayer;

import android.content.Context;
import android.net.Uri;

import java.io.File;

class MutablePlaylist extends Playlist {
    private final Context mContext;
    public MutablePlaylist(Context context) {
        super();
        mContext = context;
    }

    public void addMediaUri(Uri uri) {
        // A new MediaFile is built from the URI with the stored context.
        mMediaFilesList.add(new MediaFile(mContext, uri));
    }

    public void addMediaFile(MediaFile media) {
        mMediaFilesList.add(media);
    }

    public void clear() {
        mMediaFilesList.clear();
    }

    public void removeMediaUriAtIndex(int pos) {
        // Removing an entry shifts every later entry down by one index.
        mMediaFilesList.remove(pos);
    }

    public void insertMediaUri(int pos, MediaFile mediaFile) {
        mMediaFilesList.add(pos, mediaFile);
    }

    public void deSerialize(String dataStr) {
        // The input is split on the same separator that serialize appends after each URI. A part
        // becomes an entry only if its path names an existing file, and new entries are appended
        // to any already present.
        String[] strings = dataStr.split("\\#\\#\\$\\$\\#\\#"); //TODO jak to sie robi?
        for (String str : strings) {
            try {
                Uri uri = Uri.parse(str);
                File file = new File(uri.getPath());
                if (file.exists()) {
                    mMediaFilesList.add(new MediaFile(mContext, Uri.parse(str)));
                }
            } catch (Exception e) {
                // An exception clears everything added so far, but parsing of the remaining parts
                // continues.
                clear();
            }
        }
    }
}
