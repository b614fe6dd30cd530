/*
 * Plays audio in a background service. One MediaPlayer plays entries of a MutablePlaylist by
 * index, and an equalizer tied to that player's audio session shapes the sound. Clients bind
 * through ServiceBinder, edit the playlist and control playback, and get events through a single
 * OnChangeListener; each playlist edit and each equalizer band change is written to shared
 * preferences, and onCreate reads both back. The buttons in the foreground notification send
 * broadcasts, and receivers registered in onCreate route them to the same previous, pause-toggle,
 * next and stop methods. Unplugging headphones or a ringing or active call pauses playback, and a
 * timer reports the position every 500 ms while playing.
 */
package org.quanotro.flatplayer;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.RemoteViews;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MediaPlayerService
        extends Service
        implements MediaPlayer.OnCompletionListener {
    private static final String LOG_TAG = "MEDIA_PLAYER_SERVICE";
    /**
     * These action strings are used twice: createRemoteViews attaches them to the notification
     * button broadcasts, and registerBroadcastReceivers filters on the same values, so both sides
     * must match.
     */
    private static final String PREW_BRECEIVER = "PREW_BRECEIVER";
    private static final String PAUSE_TOGGLE_BRECEIVER = "PAUSE_TOGGLE_BRECEIVER";
    private static final String NEXT_BRECEIVER = "NEXT_BRECEIVER";
    private static final String STOP_PLAYER_BRECEIVER = "STOP_PLAYER_BRECEIVER";
    private IBinder mBinder = new ServiceBinder();
    private MediaPlayer mMediaPlayer = new MediaPlayer();
    /**
     * -1 means no track is selected. stopPlayer resets it to -1, and isCurrentTrackValid rejects
     * that value.
     */
    private int mCurrentTrack = -1;
    //TODO moze usunac flage? wykorzystac IsPlaying()?
    private boolean mIsPlaying = false;
    private MutablePlaylist mPlaylist;
    /**
     * There is only one listener, and null means nobody is told; every call site checks for null
     * first.
     */
    private OnChangeListener mOnChangeListener;
    /**
     * Created in onCreate rather than here, bound to mMediaPlayer's audio session.
     */
    private MediaPlayerEqualizer mEqualizer;
    // Kept so that onDestroy can undo what onCreate and the constructor set up.
    private final List<BroadcastReceiver> mReceivers = new ArrayList<>();
    private PhoneStateListener mPhoneStateListener;
    /**
     * Created by the constructor and cancelled in onDestroy.
     */
    private Timer mTimer;

    public short getEqualizerBandsCount() {
        return mEqualizer.getBandsCount();
    }

    public short getLowerEqualizerBandLevelDb() {
        return mEqualizer.getLowerBandLevelDb();
    }

    public short getUpperEqualizerBandLevelDb() {
        return mEqualizer.getUpperBandLevelDb();
    }

    public int getEqualizerBandFreqHz(short band) {
        return mEqualizer.getBandFreqHz(band);
    }

    /**
     * Each band change is saved at once, on its own, without rewriting the playlist.
     */
    public void setEqualizerBandLevelDb(short band, short level) {
        mEqualizer.setBandLevelDb(band, level);
        saveEqualizerData();
    }

    public short getEqualizerBandLevelDb(short band) {
        return mEqualizer.getBandLevelDb(band);
    }

    /**
     * The position timer starts here, before onCreate. Its Handler binds to the looper of the
     * thread that builds the service, so the position callbacks run on that thread.
     */
    public MediaPlayerService() {
        mMediaPlayer.setOnCompletionListener(this);
        setupUpdatePositionChanged();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // mMediaPlayer must already exist, because the equalizer is bound to its audio session id.
        mEqualizer = new MediaPlayerEqualizer(mMediaPlayer.getAudioSessionId());
        mPlaylist = new MutablePlaylist(this);
        registerPlugUnplugHeadset();
        registerCallReceiver();
        // restoreData fills mPlaylist and mEqualizer, so it must come after both are created.
        restoreData();
        registerBroadcastReceivers();
        // The service starts without a foreground notification; the first successful start or
        // pause shows one.
        hideNotification();
    }

    @Override
    public void onDestroy() {
        // Undoes, in turn, the timer, every registered receiver and the call-state listener that
        // onCreate set up.
        mTimer.cancel();
        for (BroadcastReceiver receiver : mReceivers) {
            unregisterReceiver(receiver);
        }
        TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        mgr.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        mEqualizer.release();
        super.onDestroy();
    }

    private void registerPlugUnplugHeadset() {
        // The system sends AUDIO_BECOMING_NOISY when output is about to move to the loudspeaker,
        // for example when headphones are unplugged.
        IntentFilter receiverFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        BroadcastReceiver headsetStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action)) {
                    pause();
                }
            }
        };
        registerReceiver(headsetStateReceiver, receiverFilter);
        mReceivers.add(headsetStateReceiver);
    }

    private void registerCallReceiver() {
        // Ringing and off-hook both pause playback. Going back to idle does not resume it, so the
        // user must restart playback.
        mPhoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                if (state == TelephonyManager.CALL_STATE_RINGING) {
                    pause();
                } else if (state == TelephonyManager.CALL_STATE_IDLE) {
                    //nothing to do when idle
                } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                    pause();
                }
                super.onCallStateChanged(state, incomingNumber);
            }
        };
        TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        mgr.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    private void registerBroadcastReceivers() {
        // Each receiver only forwards to the matching playback method. Its action filter is what
        // ties it to a notification button.
        BroadcastReceiver br = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                playPrevious();
            }
        };
        registerReceiver(br, new IntentFilter(PREW_BRECEIVER));
        mReceivers.add(br);

        br = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                pauseToggle();
            }
        };
        registerReceiver(br, new IntentFilter(PAUSE_TOGGLE_BRECEIVER));
        mReceivers.add(br);

        br = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                playNext();
            }
        };
        registerReceiver(br, new IntentFilter(NEXT_BRECEIVER));
        mReceivers.add(br);
        br = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                stopPlayer();
            }
        };
        registerReceiver(br, new IntentFilter(STOP_PLAYER_BRECEIVER));
        mReceivers.add(br);
    }

    private void callPlaylistChanged() {
        if (mOnChangeListener != null) {
            // The current index goes with the playlist so a listener can mark the playing row.
            mOnChangeListener.onPlaylistChanged(this, mPlaylist, mCurrentTrack);
        }
    }

    public void clearPlaylist() {
        mPlaylist.clear();
        stopPlayer();
        callPlaylistChanged();
        saveData();
    }

    public void addUriArrayToPlaylist(Uri[] uris) {
        for (Uri uri : uris) {
            mPlaylist.addMediaUri(uri);
        }
        callPlaylistChanged();
        saveData();
    }

    public void addPlaylistToPlaylist(Playlist playlist) {
        for (int i = 0; i < playlist.getCount(); ++i) {
            mPlaylist.addMediaFile(playlist.getMediaFile(i));
        }
        callPlaylistChanged();
        saveData();
    }

    public void removeFromPlaylist(int posToDelete) {
        // Removing the playing track stops it first. stopPlayer sets mCurrentTrack to -1, so the
        // shift check below never fires in that case.
        if (mCurrentTrack == posToDelete) {
            stopPlayer();
        }
        mPlaylist.removeMediaUriAtIndex(posToDelete);
        // Removing an earlier entry moves the playing track down one place. For example, with
        // track 3 playing, removing 1 makes it 2.
        if (posToDelete < mCurrentTrack) {
            --mCurrentTrack;
        }
        callPlaylistChanged();
        saveData();
    }

    public void moveTrackInPlaylist(int from, int to) {
        // An invalid or no-op move returns early, leaving the index, the listener and the saved
        // data untouched.
        if (from == to || from < 0 || to < 0 || from >= mPlaylist.getCount() || to >= mPlaylist.getCount()) {
            return;
        }
        // The playing track's index follows the move: the moved track takes the new index, and a
        // playing track that the move crosses shifts by one, as in removeFromPlaylist.
        if (mCurrentTrack == from) {
            mCurrentTrack = to;
        } else if (from < mCurrentTrack && mCurrentTrack <= to) {
            --mCurrentTrack;
        } else if (to <= mCurrentTrack && mCurrentTrack < from) {
            ++mCurrentTrack;
        }
        // The entry is removed and then inserted at index to, which puts it exactly at to in both
        // directions. For example, ABCD with 0→2 becomes BCD, then BCAD.
        MediaFile mediaFile = mPlaylist.getMediaFile(from);
        mPlaylist.removeMediaUriAtIndex(from);
        mPlaylist.insertMediaUri(to, mediaFile);
        callPlaylistChanged();
        saveData();
    }

    private void setupUpdatePositionChanged() {
        final Handler handler = new Handler();
        mTimer = new Timer();
        TimerTask doAsynchronousTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        updatePositionChanged();
                    }
                });
            }
        };
        // The task runs on the timer's own thread. It posts to the handler, so the listener is
        // called on the handler's thread, first after 500 ms and then every 500 ms.
        mTimer.scheduleAtFixedRate(doAsynchronousTask, 500, 500);
    }

    private void updatePositionChanged() {
        // Ticks are sent only while the player reports playing, so paused or stopped playback
        // produces no position updates.
        if (mOnChangeListener != null && mMediaPlayer.isPlaying()) {
            int curpos = getCurrentPosition();
            int duration = getDuration();
            mOnChangeListener.onPositionChanged(this, mPlaylist, mCurrentTrack, curpos, duration);
        }
    }

    public void setOnChangeListener(OnChangeListener onChangeListener) {
        mOnChangeListener = onChangeListener;
    }

    /**
     * Any state other than playing leads to a start attempt. mediaPlayerStart does nothing unless
     * a valid track is selected.
     */
    public void pauseToggle() {
        if (mMediaPlayer.isPlaying()) {
            mediaPlayerPause();
        } else {
            mediaPlayerStart();
        }
    }

    public void pause() {
        if (mMediaPlayer.isPlaying()) {
            mediaPlayerPause();
        }
    }

    private void mediaPlayerStart() {
        if (isCurrentTrackValid() && !mMediaPlayer.isPlaying()) {
            // The flag records that playback was requested, which onCompletion checks. The
            // listener and the notification follow only if the player really started.
            mIsPlaying = true;
            mMediaPlayer.start();
            if (mMediaPlayer.isPlaying()) {
                if (mOnChangeListener != null) {
                    mOnChangeListener.onPlayTrack(this, mPlaylist, mCurrentTrack);
                }
                showNotification();
            }
        }
    }

    private void mediaPlayerPause() {
        if (mMediaPlayer.isPlaying()) {
            mIsPlaying = false;
            // Clearing the flag first keeps onCompletion from moving to the next track while
            // paused.
            mMediaPlayer.pause();
            if (mOnChangeListener != null) {
                mOnChangeListener.onStopTrack(this, mPlaylist, mCurrentTrack);
            }
            showNotification();
        }
    }

    public Playlist getPlaylist() {
        return mPlaylist;
    }

    public void playTrack(int pos) {
        // The index is stored before it is checked, so the branches below act on the requested
        // position.
        mCurrentTrack = pos;
        // An invalid index skips forward through playNext. An empty playlist has nothing to skip
        // to, so it stops instead.
        if (!isCurrentTrackValid()) {
            if (mPlaylist.isEmpty()) {
                stopPlayer();
            } else {
                playNext();
            }
            return;
        }
        try {
            // reset drops the previous source so setDataSource is allowed again. prepare is
            // synchronous and blocks until the file is ready.
            mMediaPlayer.reset();
            mMediaPlayer.setDataSource(this, mPlaylist.getMediaFile(pos).getUri());
            mMediaPlayer.prepare();
            mediaPlayerStart();
        } catch (Exception e) {
            // A source that fails to load is skipped by moving to the next track. On the last
            // track the player stops instead, so a run of failures ends at the end of the list
            // rather than wrapping back to the start.
            if (mCurrentTrack == mPlaylist.getCount() - 1) {
                stopPlayer();
            } else {
                playNext();
            }
        }
    }

    public int getDuration() {
        return mMediaPlayer.getDuration();
    }

    public int getCurrentPosition() {
        return mMediaPlayer.getCurrentPosition();
    }

    public void seekTo(int position) {
        mMediaPlayer.seekTo(position);
    }

    public int getCurrentTrack() {
        return mCurrentTrack;
    }

    public boolean isPlaying() {
        return mMediaPlayer.isPlaying();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after killing it.
        return START_STICKY;
    }

    private void showNotification() {
        // Every call uses the same id, so each start or pause replaces the one notification
        // instead of adding another.
        startForeground(6 * 128, buildForegroundNotification());
    }

    private void hideNotification() {
        stopForeground(true);
    }

    private Notification buildForegroundNotification() {
        RemoteViews remoteViews = createRemoteViews();

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.small_icon);
        Intent notifyIntent = new Intent(this, MainActivity.class);
        // Tapping the notification body opens MainActivity. FLAG_UPDATE_CURRENT reuses the
        // existing PendingIntent with new extras.
        PendingIntent notifyPendingIntent = PendingIntent.getActivity(
                this, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.setContentIntent(notifyPendingIntent);
        notificationBuilder.setContent(remoteViews);
        return notificationBuilder.build();
    }

    private RemoteViews createRemoteViews() {
        RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.notification);
        remoteViews.setTextViewText(R.id.notificationTrackName, getCurrentTrackDescriptionIfValid());
        // The play/pause icon shows the state at build time. It is correct because the
        // notification is rebuilt after every start and pause.
        remoteViews.setImageViewResource(R.id.notificationPlayPause,
                mMediaPlayer.isPlaying() ? R.drawable.pause : R.drawable.play);
        // Each button sends a broadcast with one of the action strings. The four intents differ
        // only by action, so they stay separate PendingIntents even though all use request code 0.
        PendingIntent pi = PendingIntent.getBroadcast(this, 0, new Intent(PREW_BRECEIVER), 0);
        remoteViews.setOnClickPendingIntent(R.id.notificationPlayPrew, pi);
        pi = PendingIntent.getBroadcast(this, 0, new Intent(PAUSE_TOGGLE_BRECEIVER), 0);
        remoteViews.setOnClickPendingIntent(R.id.notificationPlayPause, pi);
        pi = PendingIntent.getBroadcast(this, 0, new Intent(NEXT_BRECEIVER), 0);
        remoteViews.setOnClickPendingIntent(R.id.notificationPlayNext, pi);
        pi = PendingIntent.getBroadcast(this, 0, new Intent(STOP_PLAYER_BRECEIVER), 0);
        remoteViews.setOnClickPendingIntent(R.id.notificationStopPlayer, pi);
        return remoteViews;
    }

    private String getCurrentTrackDescriptionIfValid() {
        String ret;
        if (!isCurrentTrackValid()) {
            ret = "";
        } else {
            MediaFile media = mPlaylist.getMediaFile(mCurrentTrack);
            // The text is the artist and title joined by one space, for example "Artist Title".
            ret = media.getArtist() + " " + media.getTitle();
        }
        return ret;
    }

    private boolean isCurrentTrackValid() {
        // The value -1, an index at or past the end and a null entry all count as no current
        // track.
        return mPlaylist != null
                && mCurrentTrack != -1
                && mCurrentTrack < mPlaylist.getCount()
                && mPlaylist.getMediaFile(mCurrentTrack) != null;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // The player moves on only if playback was requested. Pause and stop clear mIsPlaying, so
        // a completion after either does not advance.
        if (mIsPlaying) {
            playNext();
        }
    }

    private void playNext() {
        // Playback wraps after the last track. With 3 entries and track 2 playing, it calls
        // playTrack(0); with mCurrentTrack at -1, it starts at 0.
        if (mPlaylist.getCount() > mCurrentTrack + 1) {
            playTrack(mCurrentTrack + 1);
        } else {
            playTrack(0);
        }
    }

    private void playPrevious() {
        // On the first track, "previous" restarts that same track.
        if (mCurrentTrack == 0) {
            playTrack(mCurrentTrack);
        } else {
            playTrack(mCurrentTrack - 1);
        }
    }

    void stopPlayer() {
        //TODO moze trzeba ominac blad jesli stop a player nie tworzony
        mCurrentTrack = -1;
        mIsPlaying = false;
        // stop is called only while playing; a paused player is left in its current state.
        if (mMediaPlayer.isPlaying()) {
            mMediaPlayer.stop();
        }

        // Listeners receive onStopTrack first, then onStopPlayer.
        if (mOnChangeListener != null) {
            mOnChangeListener.onStopTrack(this, mPlaylist, mCurrentTrack);
        }

        if (mOnChangeListener != null) {
            mOnChangeListener.onStopPlayer(this, mPlaylist);
        }
        hideNotification();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(LOG_TAG, "BINDING");
        return mBinder;
    }

    /**
     * Replaces the playlist with the first three .mp3 files that findMusic finds on external
     * storage. Each search skips files already in the playlist, so the three are different files.
     */
    private void initializeTestData() {
        //find a MP3 file on SD Card.
        File sdCardDirectory = Environment.getExternalStorageDirectory();
        File music;
        mPlaylist.clear();
        music = findMusic(sdCardDirectory);
        mPlaylist.addMediaUri(Uri.fromFile(music));
        music = findMusic(sdCardDirectory);
        mPlaylist.addMediaUri(Uri.fromFile(music));
        music = findMusic(sdCardDirectory);
        mPlaylist.addMediaUri(Uri.fromFile(music));
    }

    /**
     * Searches depth first in listing order and returns the first file whose name contains ".mp3"
     * anywhere and that is not yet in the playlist, or null if none is found.
     */
    private File findMusic(File dir) {
        for (File f : dir.listFiles()) {
            if (f.isDirectory()) {
                f = findMusic(f);
                if (f != null) {
                    return f;
                }
                continue;
            }
            if (f.getName().contains(".mp3") && !mPlaylist.contains(Uri.fromFile(f))) {
                return f;
            }
        }
        return null;
    }

    private void saveData() {
        // The playlist and the equalizer share one private preferences file under separate keys.
        // commit writes synchronously before returning.
        SharedPreferences sharedPref = getSharedPreferences("MediaPlayerService", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("PLAYLIST", mPlaylist.serialize());
        editor.commit();
        saveEqualizerData();
    }

    private void saveEqualizerData() {
        SharedPreferences sharedPref = getSharedPreferences("MediaPlayerService", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("EQUALIZER", mEqualizer.serialize());
        editor.commit();
    }

    private void restoreData() {
        SharedPreferences sharedPref = getSharedPreferences("MediaPlayerService", MODE_PRIVATE);
        // The saved entries are added to the new, empty playlist. Entries whose files no longer
        // exist are dropped during parsing.
        mPlaylist.deSerialize(sharedPref.getString("PLAYLIST", ""));
        restoreEqualizerData();
    }

    private void restoreEqualizerData() {
        SharedPreferences sharedPref = getSharedPreferences("MediaPlayerService", MODE_PRIVATE);
        mEqualizer.deserialize(sharedPref.getString("EQUALIZER", ""));
    }

    /**
     * The service uses this interface to report position ticks, playlist edits, track starts and
     * stops, and full stops.
     */
    public interface OnChangeListener {
        void onPositionChanged(MediaPlayerService mediaPlayerService,
                               Playlist playlist, int currentPlaylistIndex,
                               int currentPosition, int duration
        );

        void onPlaylistChanged(MediaPlayerService mediaPlayerService,
                               Playlist playlist, int currentPlaylistIndex
        );

        void onPlayTrack(MediaPlayerService mediaPlayerService,
                         Playlist playlist, int currentPlaylistIndex);

        void onStopTrack(MediaPlayerService mediaPlayerService,
                         Playlist playlist, int currentPlaylistIndex);

        void onStopPlayer(MediaPlayerService mediaPlayerService, Playlist playlist);
    }

    /**
     * This binder returns the service instance itself, so clients in the same process that bind to
     * it call its public methods directly.
     */
    public class ServiceBinder extends Binder {
        MediaPlayerService getService() {
            return MediaPlayerService.this;
        }
    }
}
