/*
 * Plays one video file full screen in a VideoView with CustomMediaControls, follows the device
 * tilt between landscape and reverse landscape, and keeps the playback position across pauses and
 * recreation. The path arrives through the arguments set by newInstance, is read in onCreate, and
 * is used in onCreateView to load the video and to give the controls its duration and file size.
 * onPause stores the position, and onResume seeks back to it once the player is prepared;
 * onSaveInstanceState stores it in the bundle that onCreateView reads back. onCreateView must run
 * before onPause or onResume, because both use the views and the listener it creates.
 */
package com.pribezo.app;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.hardware.SensorManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;

import com.obroro.decibel.sounddetector.noicedetector.soundmeter.R;

import java.io.File;
import java.io.IOException;

public class FullscreenVideoPlayerFragment extends Fragment implements View.OnClickListener {
    static final String KEY_VIDEO_PATH = "video_path";
    private String mPathToVideo;
    /**
     * Created in onCreateView and only enabled between onResume and onPause, so sensor callbacks
     * arrive only while the fragment is in the foreground.
     */
    private OrientationEventListener mOrientationEventListener;
    public enum Orientation {
        LANDSCAPE,
        REVERSE_LANDSCAPE
    }
    /**
     * Last orientation requested from the activity; comparing against it stops the same request
     * from repeating on every sensor reading.
     */
    private Orientation mOrientation;
    private VideoView mVideoView;
    private View mOverlay;
    private ImageView mPlayButton;
    private Animation mPlayButtonAnimation;
    private CustomMediaControls mControls;
    private ImageButton mFullscreenExitButton;
    private onFullscreenVideoPlayerFragmentInteractionListener mListener;
    /**
     * Playback position in milliseconds; 0 starts from the beginning.
     */
    private int mResumePosition;

    public FullscreenVideoPlayerFragment() {
        mOrientation = Orientation.LANDSCAPE;
        mResumePosition = 0;
    }

    public interface onFullscreenVideoPlayerFragmentInteractionListener {
        void onExitFullscreen();
    }

    public static FullscreenVideoPlayerFragment newInstance(String fullPathToVideo) {
        Log.d("PribeZo", "videoplayerfragment new instance");
        FullscreenVideoPlayerFragment fragment = new FullscreenVideoPlayerFragment();
        Bundle args = new Bundle();
        args.putString(KEY_VIDEO_PATH, fullPathToVideo);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mPathToVideo = getArguments().getString(KEY_VIDEO_PATH);
        }
    }

    @Override
    public void onPause() {
        mOrientationEventListener.disable();
        // The position is read before pausing so that onResume can restore it.
        mResumePosition = mVideoView.getCurrentPosition();
        mControls.pause();

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Seek to saved value
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mVideoView.seekTo(mResumePosition);
            }
        });

        mOrientationEventListener.enable();
    }

    @Override
    public void onAttach(Context context) {
        Log.d("PribeZo", "videoplayerfragment attach");
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        Log.d("PribeZo", "videoplayerfragment detach");
        super.onDetach();
    }

    @Override
    public void onClick(View v) {
        if (v == mFullscreenExitButton) {
            getActivity().onBackPressed();
        } else if (v == mOverlay) {
            // A tap while the controls are hidden only shows them and restarts their fade; a tap
            // while they are visible toggles playback.
            if (mControls.isHidden()) {
                mControls.setHidden(false);
                mControls.startFade();
            } else {
                if (mControls.isPlaying()) {
                    mControls.pause();
                } else {
                    mControls.play();
                }
            }
        }
    }

    public void setListener(onFullscreenVideoPlayerFragmentInteractionListener listener) {
        mListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d("PribeZo", "videoplayerfragment createview");
        // Restores the position written by onSaveInstanceState under "position", or 0 on a first
        // launch.
        if (savedInstanceState != null) {
            mResumePosition = savedInstanceState.getInt("position", 0);
        }
        RelativeLayout rl = (RelativeLayout) inflater.inflate(R.layout.fragment_video_player, container, false);
        mOrientationEventListener = new OrientationEventListener(getContext(), SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                // Readings are in degrees. For example, 90 requests reverse landscape and 270
                // requests landscape. Readings in the bands around 0 and 180, or the unknown value
                // -1, match neither range, so the screen stays in its current landscape direction.
                if (orientation > 45 && orientation < 135 && mOrientation != Orientation.REVERSE_LANDSCAPE) {
                    mOrientation = Orientation.REVERSE_LANDSCAPE;
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                } else if (orientation > 225 && orientation < 315 && mOrientation != Orientation.LANDSCAPE) {
                    mOrientation = Orientation.LANDSCAPE;
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
            }
        };
        mVideoView = rl.findViewById(R.id.video_player);
        mVideoView.setVideoPath(mPathToVideo);
        mPlayButton = rl.findViewById(R.id.video_play_button);
        mPlayButtonAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.play_icon_fade);
        // When the fade ends, the large play/pause icon is hidden, so it only flashes briefly.
        mPlayButtonAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mPlayButton.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        mControls = rl.findViewById(R.id.video_controls);
        mControls.setVideoView(mVideoView);
        mControls.setFadeEnabled(true);
        // Each play or pause flashes the matching large icon over the video, using the shared fade
        // animation.
        mControls.setListener(new CustomMediaControls.PlayPauseListener() {
            @Override
            public void onPlayerPlay() {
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
            public void onPlayerSeek(float position) {
            }
        });
        setDurationFilesize(mPathToVideo);
        mFullscreenExitButton = rl.findViewById(R.id.video_fullscreen_exit_button);
        mFullscreenExitButton.setOnClickListener(this);
        mFullscreenExitButton.setVisibility(View.VISIBLE);
        mOverlay = rl.findViewById(R.id.video_overlay);
        mOverlay.setOnClickListener(this);
        return rl;
    }

    /**
     * Reads the duration metadata, a decimal string in milliseconds ("125000" becomes 125000), and
     * the file's length in bytes, and passes both to the controls.
     */
    private void setDurationFilesize(String fullPathToFile) {
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        mmr.setDataSource(fullPathToFile);
        String duration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        try {
            // The retriever is released as soon as the duration string is read, because nothing
            // later needs it.
            mmr.release();
        } catch (IOException e) {
            Log.e("PribeZo", "metadata retriever release failed", e);
        }
        int milliseconds = Integer.parseInt(duration);
        mControls.setMediaFileSize((new File(fullPathToFile)).length());
        mControls.setMediaDuration(milliseconds);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Saves the current position so that a recreated fragment resumes at the same point.
        savedInstanceState.putInt("position", mVideoView.getCurrentPosition());
        super.onSaveInstanceState(savedInstanceState);
    }
}
