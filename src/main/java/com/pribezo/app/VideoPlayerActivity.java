/*
 * Plays one video full screen from a file path. The path comes from the intent extra or, after
 * recreation, from saved state. CustomMediaControls drives playback, and its play/pause callbacks
 * flash a large icon over the video. Taps on the overlay first reveal the controls, then toggle
 * play and pause. onPause stores the playback position and onResume seeks back to it once the view
 * is prepared. The orientation listener runs only between onResume and onPause, flipping between
 * the two landscape modes as the device turns.
 */
package com.pribezo.app;

import android.content.pm.ActivityInfo;
import android.hardware.SensorManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.obroro.decibel.sounddetector.noicedetector.soundmeter.R;

import java.io.File;
import java.io.IOException;

public class VideoPlayerActivity extends AppCompatActivity implements View.OnClickListener {

    // intent extra key holding the path of the video to play
    static final String KEY_VIDEO_PATH = "video_path";

    private ImageButton mFullscreenExitButton;
    private CustomMediaControls mControls;
    private VideoView mVideoView;
    private String mPathToVideo;
    private ImageView mPlayButton;
    private Animation mPlayButtonAnimation;
    private OrientationEventListener mOrientationEventListener;
    /**
     * Holds the last orientation requested, so setRequestedOrientation is called only when the
     * device crosses into the other range. It starts as LANDSCAPE.
     */
    private Orientation mOrientation = Orientation.LANDSCAPE;
    /**
     * Playback position in milliseconds, taken in onPause and applied by the prepared listener set
     * in onResume. It is 0 on first launch.
     */
    private int mResumePosition = 0;
    private View mOverlay;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);

        mOrientationEventListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                // Angles from 46 to 134 choose reverse landscape, and 226 to 314 choose landscape.
                // Any other reading, including ORIENTATION_UNKNOWN (-1), keeps the current mode.
                // For example, 90 switches to reverse landscape unless that mode is already set.
                if (orientation > 45 && orientation < 135 && mOrientation != Orientation.REVERSE_LANDSCAPE) {
                    mOrientation = Orientation.REVERSE_LANDSCAPE;
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                } else if (orientation > 225 && orientation < 315 && mOrientation != Orientation.LANDSCAPE) {
                    mOrientation = Orientation.LANDSCAPE;
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
            }
        };

        // The saved-state value is written by onSaveInstanceState, so a recreated activity keeps
        // its video even when the intent no longer matters.
        if (savedInstanceState != null) {
            mPathToVideo = savedInstanceState.getString(KEY_VIDEO_PATH);
        } else {
            mPathToVideo = getIntent().getStringExtra(KEY_VIDEO_PATH);
        }

        mVideoView = findViewById(R.id.video_player);
        mVideoView.setVideoPath(mPathToVideo);

        mPlayButton = findViewById(R.id.video_play_button);

        mPlayButtonAnimation = AnimationUtils.loadAnimation(this,
                R.anim.play_icon_fade);
        mPlayButtonAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                // Hides the icon once the fade ends, so it does not stay on screen over the video.
                mPlayButton.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });

        mControls = findViewById(R.id.video_controls);

        mControls.setVideoView(mVideoView);
        mControls.setFadeEnabled(true);
        mControls.setListener(new CustomMediaControls.PlayPauseListener() {
            @Override
            public void onPlayerPlay() {
                // When playback starts, the play icon is flashed; when it pauses, the pause icon
                // is flashed. Both fade out through the shared animation.
                mPlayButton.setImageResource(R.drawable.icon_play_large);
                mPlayButton.startAnimation(mPlayButtonAnimation);
            }

            @Override
            public void onPlayerPause() {
                mPlayButton.setImageResource(R.drawable.icon_pause_large);
                mPlayButton.startAnimation(mPlayButtonAnimation);
            }

            @Override
            public void onPlayerCompletion() {

            }

            @Override
            public void onPlayerSeek(float pos) {
            }
        });
        // Must run after mControls is found and set up, because it passes the duration and size
        // into the controls.
        setDurationFilesize(mPathToVideo);

        mFullscreenExitButton = findViewById(R.id.video_fullscreen_exit_button);
        mFullscreenExitButton.setOnClickListener(this);
        mFullscreenExitButton.setVisibility(View.VISIBLE);

        mOverlay = findViewById(R.id.video_overlay);
        mOverlay.setOnClickListener(this);
    }

    @Override
    public void onPause() {
        mOrientationEventListener.disable();
        // The position is read before pausing so that onResume can seek back to it.
        mResumePosition = mVideoView.getCurrentPosition();
        mControls.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is replaced on every resume, and seekTo runs once the view reports it is
        // prepared.
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                mVideoView.seekTo(mResumePosition);
            }
        });
        // Enabled here and disabled in onPause, so sensor callbacks arrive only while the activity
        // is in the foreground.
        mOrientationEventListener.enable();
    }

    @Override
    public void onClick(View v) {
        if (v == mFullscreenExitButton) {
            onBackPressed();
        } else if (v == mOverlay) {
            // A tap on hidden controls only shows them and restarts their fade timer. Only a tap
            // while they are visible toggles playback.
            if (mControls.isHidden()) {
                mControls.setHidden(false);
                mControls.startFade();
            } else {
                if(mControls.isPlaying()) {
                    mControls.pause();
                } else {
                    mControls.play();
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putString(KEY_VIDEO_PATH, mPathToVideo);
    }

    public enum Orientation { LANDSCAPE, REVERSE_LANDSCAPE }

    /**
     * @param path Path to the video to get duration and file size of
     */
    private void setDurationFilesize(String path){
        // The retriever is released before parsing. The duration comes back as milliseconds in a
        // decimal string, and Integer.parseInt throws if it is null or not a number.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(path);
        String timeString = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        try {
            retriever.release();
        } catch (IOException e) {
            Log.e("PribeZo", "metadata retriever release failed", e);
        }
        int durationInMs = Integer.parseInt(timeString);
        File file = new File(path);
        // File.length gives 0 when the file does not exist.
        long fileSize = file.length();

        mControls.setMediaFileSize(fileSize);
        mControls.setMediaDuration(durationInMs);
    }
}
