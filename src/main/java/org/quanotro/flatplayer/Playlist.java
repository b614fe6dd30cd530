/*
 * Keeps an ordered list of MediaFile entries that subclasses edit through the protected field.
 * Reads are by index, lookup is by Uri, and serialize joins the URIs into one string.
 */
package org.quanotro.flatplayer;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

class Playlist {
    protected List<MediaFile> mMediaFilesList = new ArrayList<>();

    public int getCount() {
        return mMediaFilesList.size();
    }

    public MediaFile getMediaFile(int pos) {
        return mMediaFilesList.get(pos);
    }

    public boolean contains(Uri uri) {
        for (MediaFile mediaFile : mMediaFilesList) {
            if (mediaFile.getUri().equals(uri)) {
                return true;
            }
        }
        return false;
    }

    public String serialize() {
        String str = "";
        for (MediaFile mediaFiles : mMediaFilesList) {
            // Each URI is followed by the separator, including the last one, so two entries a and
            // b give "a##$$##b##$$##".
            str += mediaFiles.getUri().toString() + "##$$##"; //TODO jak to sie robi?
        }
        return str;
    }

    public boolean isEmpty() {
        return mMediaFilesList.isEmpty();
    }
}
