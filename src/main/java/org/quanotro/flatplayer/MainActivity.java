/*
 * Main player screen that connects the playlist list, progress bar, transport buttons and playlist
 * buttons to a MediaPlayerController, and redraws itself from the controller's callbacks. onCreate
 * builds the controller and registers this activity as its listener. The service binding arrives
 * later, so the screen first shows the controller's fallback values and is filled properly in
 * onReady through initializeForm. Playlist edits, seeks and equalizer changes go to the
 * controller. The controller reports back through onPlayTrack, onStopTrack, onStopPlayer,
 * onPlaylistChanged and onPositionChanged, which update the adapter, the play/pause icon and the
 * progress view, while onPause and onResume detach and reattach those callbacks.
 */
package org.quanotro.flatplayer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.mobeta.android.dslv.DragSortListView;

public class MainActivity extends Activity implements MediaPlayerController.OnChangeListener {

    /**
     * Request code used to start AddActivity; onActivityResult only processes results that carry
     * this code.
     */
    private static final int REQUEST_ADD = 1;
    private ImageButton mAddButton;
    private ImageButton mEraseButton;
    private PlaylistAdapter mPlaylistAdapter;
    private DragSortListView mPlaylistView;
    private MediaPlayerController mMediaPlayer;
    private ImageButton mEqualizerBtn;
    private ProgressView mMediaPlayerProgressView;
    private ImageButton mSavePlaylistBtn;
    private ImageButton mPlaylistsBtn;
    private ImageButton mPlayPauseButton;
    private Ads mAds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The controller starts and binds the service at once, but until the connection arrives
        // its getters return fallbacks: an empty playlist, track -1 and zero duration.
        mMediaPlayer = new MediaPlayerController(this);
        mMediaPlayer.setOnChangeListener(this);

        mPlaylistView = (DragSortListView) findViewById(R.id.playlistView);
        mPlaylistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The clicked row position is used directly as the track index, so list order and
                // playlist order must match.
                mMediaPlayer.playTrack(i);
            }
        });

        mPlaylistView.setRemoveListener(new DragSortListView.RemoveListener() {
            @Override
            public void remove(int i) {
                // After the controller removes the track, the list scrolls to the row that now
                // sits where the removed one was.
                mMediaPlayer.removeFromPlaylist(i);
                mPlaylistView.setSelection(i);
            }
        });

        mPlaylistView.setDropListener(new DragSortListView.DropListener() {
            @Override
            public void drop(int from, int to) {
                // A drag-sort drop moves the track in the service playlist, then scrolls so the
                // row at its new index stays visible.
                mMediaPlayer.moveTrackInPlaylist(from, to);
                mPlaylistView.setSelection(to);
            }
        });

        mMediaPlayerProgressView = (ProgressView) findViewById(R.id.mediaProgress);
        mMediaPlayerProgressView.setOnProgressChangedListener(new ProgressView.OnProgressChangedListener() {
            @Override
            public void onProgressChanged(ProgressView progressView, int progress) {
                // The view's max comes from getDuration and its progress from getCurrentPosition,
                // so the dragged value is passed to seekTo in those same units.
                mMediaPlayer.seekTo(progress);
            }
        });

        mPlayPauseButton = (ImageButton) findViewById(R.id.playPauseBtn);
        mPlayPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mMediaPlayer.pauseToggle();
            }
        });

        mEqualizerBtn = (ImageButton) findViewById(R.id.equalizerBtn);
        mEqualizerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { showEqualizerDialog(); }
        });

        mAddButton = (ImageButton) findViewById(R.id.addBtn);
        mAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, AddActivity.class);
                startActivityForResult(intent, REQUEST_ADD);
            }
        });

        mEraseButton = (ImageButton) findViewById(R.id.eraseBtn);
        mEraseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mMediaPlayer.clearPlaylist();
            }
        });

        mSavePlaylistBtn = (ImageButton) findViewById(R.id.savePlaylistBtn);
        mSavePlaylistBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                savePlaylist();
            }
        });

        mPlaylistsBtn = (ImageButton) findViewById(R.id.playlistsBtn);
        mPlaylistsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadPlaylist();
            }
        });

        HelpDialog helper = new HelpDialog(this);
        helper.requestMainScreenHelp();

        mAds = new Ads(this);
    }

    private void savePlaylist() {
        // An empty playlist is refused with a toast instead of opening the save dialog.
        if (!mMediaPlayer.getPlaylist().isEmpty()) {
            PlaylistDialog dlg = new PlaylistDialog(this);
            dlg.savePlaylist(mMediaPlayer.getPlaylist());
        } else {
            ToastError(R.string.playlist_is_empty);
        }
    }

    private void loadPlaylist() {
        final PlaylistDialog dlg = new PlaylistDialog(this);
        dlg.loadPlaylist(new PlaylistDialog.OnPlaylistLoadedListener() {
            @Override
            public void onPlaylistLoaded(PlaylistDialog manager, Playlist playlist) {
                // Loaded tracks are appended to the current playlist rather than replacing it, and
                // an ad request follows.
                mMediaPlayer.addPlaylistToPlaylist(playlist);
                showAds();
            }
        });
    }

    private void ToastError(int res) {
        Toast.makeText(this, res, Toast.LENGTH_LONG).show();
    }

    private void initializeForm() {
        initializePlaylist();
        // Only the pause icon is set here; when nothing is playing, the button keeps whatever icon
        // it already has.
        if (mMediaPlayer.isPlaying()) mPlayPauseButton.setImageResource(R.drawable.pause);
        updateMediaPlayerProgressTitle();
        updateMediaPlayerProgress();
    }

    private View createEqualizerView() {
        // One ProgressView per equalizer band, laid side by side in a LinearLayout.
        LinearLayout equalizerLayout = new LinearLayout(this);
        for (short i = 0; i < mMediaPlayer.getEqualizerBandsCount(); i++) {
            // The loop index is copied into a final local so that each listener keeps its own band
            // number.
            final short finalI = i;
            // Band levels are shifted by the lower bound so the bar range starts at zero. With a
            // range of -15..15 dB, max is 30, a band at 3 dB shows 18, and moving the bar to 10
            // sets -5 dB.
            final int lower = mMediaPlayer.getLowerEqualizerBandLevelDb();
            int max = mMediaPlayer.getUpperEqualizerBandLevelDb() - lower;

            ProgressView progress = (ProgressView) getLayoutInflater().inflate(R.layout.equalizer_item_layout, null);
            progress.setPrimaryText(mMediaPlayer.getEqualizerBandFreqHz(i) + " Hz");
            progress.setProgress(mMediaPlayer.getEqualizerBandLevelDb(i) - lower);
            progress.setMax(max);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    getResources().getDimensionPixelSize(R.dimen.equalizer_height));
            params.setMargins(5, 0, 5, 0);
            equalizerLayout.addView(progress, params);

            progress.setOnProgressChangedListener(new ProgressView.OnProgressChangedListener() { @Override
            public void onProgressChanged(ProgressView progressView, int progress) {
                mMediaPlayer.setEqualizerBandLevelDb(finalI, (short)(lower + progress));
            }
            });
        }
        return equalizerLayout;
    }

    private void showEqualizerDialog() {
        // The bars are built from the service's current levels, and each bar applies its change
        // immediately, so the accept button only closes the dialog.
        final Dialog dialog = new Dialog(this);

        View equalizerView = getLayoutInflater().inflate(R.layout.equalizer_dialog, null);
        FrameLayout equalizerFrameLayout = (FrameLayout) equalizerView.findViewById(R.id.equalizerFrameLayout);
        equalizerFrameLayout.addView(createEqualizerView());

        Button acceptButton = (Button) equalizerView.findViewById(R.id.acceptBtn);
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        // requestWindowFeature has to come before setContentView, and the order here keeps that.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(equalizerView);
        dialog.show();
    }

    public void initializePlaylist() {
        Playlist playlist = mMediaPlayer.getPlaylist();
        // A new adapter is built on the controller's current Playlist each time, with the playing
        // track marked; before the service connects, this is an empty list.
        mPlaylistAdapter = new PlaylistAdapter(MainActivity.this, playlist);
        mPlaylistAdapter.setCurrent(mMediaPlayer.getCurrentTrack());
        mPlaylistView.setAdapter(mPlaylistAdapter);
    }

    private void updateMediaPlayerProgressTitle() {
        Playlist playlist = this.mMediaPlayer.getPlaylist();
        int currentTrack = this.mMediaPlayer.getCurrentTrack();
        // -1 is the controller's value for no current track, and it is also what the controller
        // returns before the service is bound.
        if (currentTrack != -1) {
            MediaFile media =  playlist.getMediaFile(currentTrack);
            mMediaPlayerProgressView.setPrimaryText(media.getArtist());
            mMediaPlayerProgressView.setSecondaryText(media.getTitle());
            mMediaPlayerProgressView.setActive(true);
        } else {
            // The texts are cleared, but the view is not deactivated here; onStopPlayer does that.
            mMediaPlayerProgressView.setPrimaryText("");
            mMediaPlayerProgressView.setSecondaryText("");
        }
    }

    private void updateMediaPlayerProgress() {
        // Both values come straight from the service, and each is 0 while the service is unbound.
        mMediaPlayerProgressView.setMax(mMediaPlayer.getDuration());
        mMediaPlayerProgressView.setProgress(mMediaPlayer.getCurrentPosition());
    }

    @Override
    public void onPlayTrack(MediaPlayerController mediaPlayerController, Playlist playlist, int track) {
        updateMediaPlayerProgressTitle();
        // Highlights the newly playing row in the existing adapter without rebuilding it.
        mPlaylistAdapter.setCurrent(track);
        mPlayPauseButton.setImageResource(R.drawable.pause);
        mMediaPlayerProgressView.setActive(true);
    }

    @Override
    public void onStopTrack(MediaPlayerController mediaPlayerController, Playlist playlist, int track) {
        mPlayPauseButton.setImageResource(R.drawable.play);
    }

    @Override
    public void onStopPlayer(MediaPlayerController mediaPlayerController, Playlist playlist) {
        updateMediaPlayerProgressTitle();
        // -1 clears the highlighted row, matching the no-track value used elsewhere.
        mPlaylistAdapter.setCurrent(-1);
        mMediaPlayerProgressView.setActive(false);
    }

    @Override
    public void onReady(MediaPlayerController mediaPlayerController) {
        // This is the first point at which the service is bound, so the whole screen is filled
        // from real state here.
        initializeForm();
    }

    @Override
    public void onPlaylistChanged(MediaPlayerController mediaPlayerController, Playlist playlist, int track) {
        // The adapter is rebuilt through runOnUiThread, so the list view is touched on the UI
        // thread whichever thread reports the change.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                initializePlaylist();
            }
        });
    }

    @Override
    public void onPositionChanged(MediaPlayerController mediaPlayerController, Playlist playlist, int track, int position, int duration) {
        // Position and duration are read again from the controller rather than taken from the
        // arguments.
        updateMediaPlayerProgress();
    }

    @Override
    protected void onActivityResult(int requestCode, final int resultCode, final Intent data) {
        // Cancelled results and results without data are ignored.
        if (data != null && resultCode == RESULT_OK) {
            if (requestCode == REQUEST_ADD) {
                WaitDialog dialog = new WaitDialog(MainActivity.this);
                // The URIs are parsed and added inside the Runnable passed to WaitDialog.exec;
                // showAds posts the ad request to the UI thread.
                dialog.exec(new Runnable() {
                    @Override
                    public void run() {
                        // The selection arrives as a string array under the SELECTED_URIS extra.
                        String[] uris = data.getStringArrayExtra("SELECTED_URIS");
                        mMediaPlayer.addUriArrayToPlaylist(getUriArrayFromStringArray(uris));
                        showAds();
                    }
                }, null);

                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    private void showAds() {
        // Posted through runOnUiThread because showAds is also called from the WaitDialog task and
        // from the playlist-loaded callback.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAds.showRequest();
            }
        });
    }

    private Uri[] getUriArrayFromStringArray(String[] stringArray) {
        // Keeps the input order, with one parsed Uri per string; an empty array yields an empty
        // array.
        Uri[] uriArray = new Uri[stringArray.length];
        int i = 0;
        for (String encodedUri: stringArray) {
            uriArray[i++] = Uri.parse(encodedUri);
        }
        return uriArray;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Detaches the service callbacks so a paused screen receives no updates.
        mMediaPlayer.onPauseActivity();
    }

    @Override
    protected void onResume() {
        // Reattaches the callbacks before redrawing title, progress and list from the service. On
        // first start the service may not be bound yet, and onReady repeats this work once it is.
        mMediaPlayer.onResumeActivity();
        updateMediaPlayerProgressTitle();
        updateMediaPlayerProgress();
        initializePlaylist();
        super.onResume();
    }
}
