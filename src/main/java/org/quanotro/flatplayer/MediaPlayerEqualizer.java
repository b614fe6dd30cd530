/*
 * Wraps an android Equalizer attached to a given audio session. It converts the Equalizer's
 * millibel levels to whole decibels and its milliHertz centre frequencies to Hz. It can also save
 * or restore all band levels as one delimited string.
 */
package org.quanotro.flatplayer;

import android.media.audiofx.Equalizer;

class MediaPlayerEqualizer  {
    private Equalizer mEqualizer;

    public MediaPlayerEqualizer(int sessionId) {
        // Created with priority 0 and enabled at once, so it affects the session's audio
        // immediately.
        mEqualizer = new Equalizer(0, sessionId);
        mEqualizer.setEnabled(true);
    }

    public void release() {
        mEqualizer.release();
    }

    public short getBandsCount() { 
        return mEqualizer.getNumberOfBands(); 
    }

    public short getLowerBandLevelDb() { 
        // The range is in millibels, so [-1500, 1500] becomes -15 and 15 dB; integer division
        // drops any fraction.
        return (short)(mEqualizer.getBandLevelRange()[0] / 100);
    }

    public short getUpperBandLevelDb() { 
        return (short)(mEqualizer.getBandLevelRange()[1] / 100);
    }

    public int getBandFreqHz(short band) { 
        return mEqualizer.getCenterFreq(band) / 1000;
    }

    public void setBandLevelDb(short band, short db) { 
        mEqualizer.setBandLevel(band, (short)(db * 100)); 
    }

    public short getBandLevelDb(short band) { 
        return (short)(mEqualizer.getBandLevel(band) / 100); 
    }

    public String serialize() {
        String result = "";
        String delimiter = "##$$##";

        for (short i = 0; i < getBandsCount(); i++) {
            // Each level is followed by the delimiter, so three bands at 0, 3 and -2 give
            // "0##$$##3##$$##-2##$$##".
            result += getBandLevelDb(i) + delimiter;
        }
        return result;
    }

    public void deserialize(String data) {
        if (data != null ) {
            // split drops the trailing empty piece, and data with fewer pieces than bands is
            // ignored entirely.
            String[] spl = data.split("\\#\\#\\$\\$\\#\\#");
            if (spl.length >= getBandsCount()) {
                for (short i = 0; i < getBandsCount(); i++) {
                    setBandLevelDb(i, Short.parseShort(spl[i]));
                }
            }
        }
    }
}
