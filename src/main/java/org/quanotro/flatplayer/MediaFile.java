/*
 * Holds a track's Uri plus its artist, title and length, all read once in the constructor. The
 * tags come from ID3, using the charset named in a string resource. The length comes from a
 * MediaPlayer prepared synchronously on the Uri's path and released afterwards.
 */
package org.quanotro.flatplayer;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.File;
import java.io.IOException;

class MediaFile {
    private String mArtist = "";
    private String mTitle = "";
    private long mDuration = 0;
    private final Context mContext;
    private final Uri mUri;

    public MediaFile(Context context, Uri uri) {
        this.mContext = context;
        this.mUri = uri;
        extractData();
    }

    public Uri getUri() {
        return mUri;
    }

    public String getArtist() {
        return mArtist;
    }

    public String getTitle() {
        return mTitle;
    }

    private void extractData() {
        ID3 id3 = new ID3(mContext.getString(R.string.windows_charset), new File(mUri.getPath()));
        mArtist = id3.getArtist();
        mTitle = id3.getTitle();

        MediaPlayer mp = new MediaPlayer();
        try {
            mp.setDataSource(mUri.getPath());
            mp.prepare();
            // getDuration is in milliseconds; the value is stored in whole seconds, and is 0 if
            // preparing fails with IOException.
            mDuration = mp.getDuration() / 1000;
        } catch (IOException e) {
            mDuration = 0;
        } finally {
            mp.release();
        }
    }

    public String getDurationString() {
        // 125 seconds gives "02:05"; minutes are not wrapped, so 6000 seconds gives "100:00".
        return String.format("%02d:%02d", mDuration / 60 , mDuration % 60);
    }
}
