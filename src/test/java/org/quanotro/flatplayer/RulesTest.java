/*
 * Tests rules of single classes away from the screens. These cover reading ID3v1 tags with a
 * fallback to folder and file name, and playlist serialization. They also cover lookup by equality
 * in a list, the mapping of touches to progress, and the equalizer's unit conversion and
 * serialization. Objects are built directly on the Robolectric application, with Host writing
 * tagged tracks and giving the equalizer its device bands.
 */
package org.quanotro.flatplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.audiofx.Equalizer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void id3v1TagElseFolderAndFileName() throws Exception {
        File dir = new File(tmp.getRoot(), "Band");
        // Host.track puts the tag in the last 128 of 200 bytes, from offset 72: TAG first, then
        // the title at 75 and the artist at 105.
        ID3 tagged = new ID3("windows-1250", Host.track(dir, "a.mp3", "Artist", "Title"));
        assertEquals("Artist", tagged.getArtist());
        assertEquals("Title", tagged.getTitle());

        ID3 untagged = new ID3("windows-1250", Host.track(dir, "b.mp3", null, null));
        assertEquals("Band", untagged.getArtist());
        assertEquals("b.mp3", untagged.getTitle());

        // An 8-byte file is shorter than a 128-byte tag, so even though it starts with TAG it
        // falls back to folder and file name.
        File shortFile = new File(dir, "c.mp3");
        Files.write(shortFile.toPath(), "TAGTitle".getBytes());
        assertEquals("Band c.mp3", new ID3("windows-1250", shortFile).getArtist() + " " + new ID3("windows-1250", shortFile).getTitle());

        // Bytes that are no UTF-8 are read again in the given charset.
        ID3 polish = new ID3("windows-1250", Host.track(dir, "d.mp3", "Żółw", "Łódź"));
        assertEquals("Żółw", polish.getArtist());
        assertEquals("Łódź", polish.getTitle());
    }

    @Test
    public void playlistSerializeRoundTripDropsMissingAndRestartsOnBadEntry() throws Exception {
        MutablePlaylist playlist = new MutablePlaylist(Host.app());
        String[] uris = new String[4];
        for (int i = 0; i < 4; i++) {
            uris[i] = Uri.fromFile(Host.track(tmp.getRoot(), i + ".mp3", "A", "T")).toString();
            playlist.addMediaUri(Uri.parse(uris[i]));
        }
        MutablePlaylist copy = new MutablePlaylist(Host.app());
        copy.deSerialize(playlist.serialize());
        assertEquals(playlist.serialize(), copy.serialize());

        new File(tmp.getRoot(), "3.mp3").delete();
        copy = new MutablePlaylist(Host.app());
        // Reading starts over after the mailto entry, which drops uris[0] before it, and skips
        // uris[3] because its file is gone, leaving uris[1] and uris[2].
        copy.deSerialize(uris[0] + "##$$##mailto:x##$$##" + uris[1] + "##$$##" + uris[3] + "##$$##" + uris[2] + "##$$##");
        assertEquals(uris[1] + "##$$##" + uris[2] + "##$$##", copy.serialize());
        assertTrue(copy.contains(Uri.parse(uris[2])));
        assertFalse(copy.contains(Uri.parse(uris[3])));
    }

    @Test
    public void comparableListMatchesByEquals() {
        List<PlayerFile> list = new ComparableList<>();
        // The second entry equals the first because equality goes by path and not by shown name.
        // Each remove takes out one match, so the third remove finds none.
        list.add(new PlayerFile("/music/a.mp3", "shown name"));
        list.add(new PlayerFile("/music/a.mp3"));
        assertTrue(list.contains(new PlayerFile("/music/a.mp3")));
        assertFalse(list.contains(new PlayerFile("/music/b.mp3")));
        assertTrue(list.remove(new PlayerFile("/music/a.mp3", "other")));
        assertEquals(1, list.size());
        assertTrue(list.remove(new PlayerFile("/music/a.mp3")));
        assertFalse(list.remove(new PlayerFile("/music/a.mp3")));
    }

    /** Progress values the listener hears for each gesture, each a list of (action, x, y). */
    private static List<Integer> gestures(ProgressView view, float[][]... gestures) {
        List<Integer> heard = new ArrayList<>();
        // Collects each value the listener reports; idling after each gesture lets posted reports
        // arrive before the next gesture.
        view.setOnProgressChangedListener((sender, progress) -> heard.add(progress));
        long now = SystemClock.uptimeMillis();
        for (float[][] gesture : gestures) {
            for (float[] event : gesture) {
                view.onTouchEvent(MotionEvent.obtain(now, now, (int) event[0], event[1], event[2], 0));
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        return heard;
    }

    private static float[][] drag(float x1, float y1, float x2, float y2) {
        return new float[][] {{MotionEvent.ACTION_DOWN, x1, y1}, {MotionEvent.ACTION_MOVE, x2, y2}, {MotionEvent.ACTION_UP, x2, y2}};
    }

    @Test
    public void progressViewMapsTouchesToProgress() {
        ProgressView view = new ProgressView(Host.app());
        view.layout(0, 0, 300, 32);
        float[][] moveAndUpWithoutDown = {{MotionEvent.ACTION_MOVE, 30, 0}, {MotionEvent.ACTION_UP, 30, 0}};
        // The view is 300 wide with a range of 0..100, and each gesture reports once, at its end
        // point. A drag from 30 to 150 gives 50, -40 clamps to 0 and 900 to 100. A move and up
        // with no down report nothing, and a down at 60 followed by cancel reports 20.
        assertEquals(Arrays.asList(50, 0, 100, 20),
                gestures(view, drag(30, 0, 150, 0), drag(0, 0, -40, 0), drag(0, 0, 900, 0), moveAndUpWithoutDown,
                        new float[][] {{MotionEvent.ACTION_DOWN, 60, 0}, {MotionEvent.ACTION_CANCEL, 60, 0}}));

        view.setOrientation(ProgressView.Orientation.Vertical);
        view.layout(0, 0, 32, 200);
        // Vertically the top is full: y 50 of 200 gives 75, -20 clamps to 100 and 400 clamps to 0.
        assertEquals(Arrays.asList(75, 100, 0), gestures(view, drag(0, 0, 0, 50), drag(0, 0, 0, -20), drag(0, 0, 0, 400)));

        view.setActive(false);
        // An inactive view declines touches and reports nothing.
        assertFalse(view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0)));
        assertEquals(Arrays.asList(), gestures(view, drag(0, 0, 0, 50)));
    }

    @Test
    public void equalizerConvertsUnitsAndSerializes() {
        MediaPlayerEqualizer equalizer = new MediaPlayerEqualizer(0);
        Equalizer device = ReflectionHelpers.getField(equalizer, "mEqualizer");
        Host.equalize(device);
        // Host.equalize gave the device a range of -1500..1500 millibels, read as -15..15 dB. It
        // gave band 2 a centre of 910000 milliHertz, read as 910 Hz.
        assertEquals(-15, equalizer.getLowerBandLevelDb());
        assertEquals(15, equalizer.getUpperBandLevelDb());
        assertEquals(910, equalizer.getBandFreqHz((short) 2));
        // Decibels become millibels on the device, so -7 dB is stored as -700.
        equalizer.setBandLevelDb((short) 2, (short) -7);
        assertEquals(-700, device.getBandLevel((short) 2));
        assertEquals(-7, equalizer.getBandLevelDb((short) 2));
        // Serialization writes each of the five band levels followed by the separator.
        assertEquals("0##$$##0##$$##-7##$$##0##$$##0##$$##", equalizer.serialize());

        // Four levels for five bands change nothing; six levels apply the first five and ignore
        // the last.
        equalizer.deserialize("5##$$##5##$$##5##$$##5##$$##");
        assertEquals("0##$$##0##$$##-7##$$##0##$$##0##$$##", equalizer.serialize());
        equalizer.deserialize("1##$$##2##$$##3##$$##4##$$##5##$$##6##$$##");
        assertEquals("1##$$##2##$$##3##$$##4##$$##5##$$##", equalizer.serialize());
    }
}
