/*
 * Bridges the activity to a MediaPlayerService. It starts and binds the service, forwards
 * playback, playlist and equalizer calls to it, and relays the service's change events to a single
 * OnChangeListener. Until the binding connects, and after it drops, calls are skipped and getters
 * return fallbacks such as an empty playlist, track -1 or 0. Once connected, it raises onReady and
 * installs a forwarding listener on the service. The host must call onPauseActivity and
 * onResumeActivity to detach and reattach that listener.
 */
package org.quanotro.flatplayer;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.IBinder;

class MediaPlayerController implements ServiceConnection {

    private final Context mContext;
    private MediaPlayerService mService;
    /**
     * The single receiver of relayed events; if it is still null when the service connects,
     * onReady is not delivered.
     */
    private OnChangeListener mOnChangeListener;

    /**
     * Events relayed from the service, each carrying this controller instead of the service as the
     * first argument; onReady is raised here once the binding connects.
     */
    public interface OnChangeListener {
        void onReady(MediaPlayerController mediaPlayerController);
        void onPlayTrack(MediaPlayerController mediaPlayerController, Playlist playlist, int track);
        void onStopTrack(MediaPlayerController mediaPlayerController, Playlist playlist, int track);
        void onStopPlayer(MediaPlayerController mediaPlayerController, Playlist playlist);
        void onPlaylistChanged(MediaPlayerController mediaPlayerController, Playlist playlist, int track);
        void onPositionChanged(MediaPlayerController mediaPlayerController, Playlist playlist, int track, int position, int duration);
    }

    public MediaPlayerController(Context context) {
        this.mContext = context;
        initService();
    }

    public void setOnChangeListener(OnChangeListener listener) { 
        this.mOnChangeListener = listener; 
    }

    private void initService() {
        // Starting the service before binding keeps it running apart from this binding. With flags
        // 0, bindService does not create the service itself and connects once it is running.
        Intent serviceIntent = new Intent(mContext, MediaPlayerService.class);
        mContext.startService(serviceIntent);
        mContext.bindService(serviceIntent, this, 0);
    }
    
    public void pauseToggle() { 
        if (mService != null) mService.pauseToggle();
    }

    public void clearPlaylist() { 
        if (mService != null) mService.clearPlaylist();
    }

    public void addUriArrayToPlaylist(Uri[] uriArray) { 
        if (mService != null) mService.addUriArrayToPlaylist(uriArray);
    }

    public void addPlaylistToPlaylist(Playlist playlistSrc) { 
        if (mService != null) mService.addPlaylistToPlaylist(playlistSrc);
    }

    public void removeFromPlaylist(int position) { 
        if (mService != null) mService.removeFromPlaylist(position);
    }

    public void moveTrackInPlaylist(int from, int to) { 
        if (mService != null) mService.moveTrackInPlaylist(from, to);
    }

    public Playlist getPlaylist() { 
        // A new empty Playlist is returned while unbound, so edits made to it never reach the
        // service.
        return mService != null ? mService.getPlaylist() : new Playlist();
    }

    public void playTrack(int position) { 
        if (mService != null) mService.playTrack(position);
    }

    public int getDuration() { 
        return mService != null ?  mService.getDuration() : 0;
    }

    public int getCurrentPosition() { 
        return mService != null ? mService.getCurrentPosition() : 0;
    }

    public void seekTo(int msec) { 
        if (mService != null) mService.seekTo(msec);
    }

    public int getCurrentTrack() { 
        // -1 means no current track.
        return mService != null ? mService.getCurrentTrack() : -1;
    }

    public boolean isPlaying() { 
        return mService != null ? mService.isPlaying() : false;
    }

    public short getEqualizerBandsCount() { 
        return mService != null ? mService.getEqualizerBandsCount() : 0;
    }

    public short getLowerEqualizerBandLevelDb() { 
        return mService != null ? mService.getLowerEqualizerBandLevelDb() : 0;
    }

    public short getUpperEqualizerBandLevelDb() { 
        return mService != null ? mService.getUpperEqualizerBandLevelDb() : 0;
    }

    public int getEqualizerBandFreqHz(short band) { 
        return mService != null ? mService.getEqualizerBandFreqHz(band) : 0;
    }

    public void setEqualizerBandLevelDb(short band, short db) { 
        if (mService != null) mService.setEqualizerBandLevelDb(band, db);
    }

    public short getEqualizerBandLevelDb(short band) { 
        return mService != null ? mService.getEqualizerBandLevelDb(band) : 0;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // The binder must be the service's ServiceBinder; any other IBinder makes this cast throw.
        mService = ((MediaPlayerService.ServiceBinder) service).getService();
        // onReady runs before the forwarding listener is installed on the service, so service
        // events raised during onReady are not relayed.
        if (mOnChangeListener != null) mOnChangeListener.onReady(this);
        updateServiceChangeListener();
    }

    private void updateServiceChangeListener() {
        if (mService != null) {
            // Each callback checks mOnChangeListener again at event time, so changing or clearing
            // it later takes effect without reinstalling this listener.
            mService.setOnChangeListener(new MediaPlayerService.OnChangeListener() {
                @Override
                public void onPlayTrack(MediaPlayerService mediaPlayerService, Playlist playlist, int track) {
                    if (mOnChangeListener != null) {
                        mOnChangeListener.onPlayTrack(MediaPlayerController.this, playlist, track);
                    }
                }

                @Override
                public void onStopTrack(MediaPlayerService mediaPlayerService, Playlist playlist, int track) {
                    if (mOnChangeListener != null) {
                        mOnChangeListener.onStopTrack(MediaPlayerController.this, playlist, track);
                    }
                }

                @Override
                public void onStopPlayer(MediaPlayerService mediaPlayerService, Playlist playlist) {
                    if (mOnChangeListener != null) {
                        mOnChangeListener.onStopPlayer(MediaPlayerController.this, playlist);
                    }
                }

                @Override
                public void onPlaylistChanged(MediaPlayerService mediaPlayerService, Playlist playlist, int track) {
                    if (mOnChangeListener != null) {
                        mOnChangeListener.onPlaylistChanged(MediaPlayerController.this, playlist, track);
                    }
                }

                @Override
                public void onPositionChanged(MediaPlayerService mediaPlayerService, Playlist playlist, int track, int position, int duration) {
                    if (mOnChangeListener != null) {
                        mOnChangeListener.onPositionChanged(MediaPlayerController.this, playlist, track, position, duration);
                    }
                }
            });
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) { 
        // After a disconnect, calls fall back to their defaults, and onServiceConnected runs again
        // if the binding reconnects.
        mService = null; 
    }

    public void onPauseActivity() {
        // Clearing the service listener stops event delivery while the activity is paused.
        if (mService != null)
            mService.setOnChangeListener(null);
    }

    public void onResumeActivity() {
        // Does nothing if the service is not bound yet; in that case onServiceConnected installs
        // the listener.
        updateServiceChangeListener();
    }
}
