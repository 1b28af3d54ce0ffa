/*
 * Playback controls view that drives either a MediaPlayer or a VideoView through a play button, a
 * seek bar, an elapsed/total time label and a file size label. The host attaches one player with
 * setMediaPlayer or setVideoView, then sets the duration and size. Play and pause switch between
 * three cross-fading button drawables, and while playing a handler polls the player position into
 * the seek bar and time label. If both players are set, the MediaPlayer wins in polling, clicks
 * and isPlaying, while the seek bar follows whichever setter ran last. With fading on, the
 * controls fade out after playback starts and come back on pause, drag or completion.
 */
package com.pribezo.app;

import android.animation.Animator;
import android.content.Context;
import android.graphics.drawable.TransitionDrawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.obroro.decibel.sounddetector.noicedetector.soundmeter.R;
import com.pribezo.splcam.MiscUtils;

public class CustomMediaControls extends ConstraintLayout implements View.OnClickListener {
    private ImageButton mPlayButton;
    private SeekBar mSeekBar;
    private TextView mTimeView;
    private TextView mFileSizeView;

    private PlayPauseListener mListener;

    /**
     * True only between setFadeEnabled(true) and setFadeEnabled(false); the guarded fade calls
     * below rely on it because the fade handler and runnable exist only while it is set.
     */
    private boolean mFadeEnabled = false;
    private Handler mFadeHandler;
    private Runnable mFadeRunnable;

    /**
     * Button icon transitions: startTransition moves each one from its first layer to its second,
     * and reverseTransition moves it back. The play/pause one is the button's own drawable; the
     * two replay ones are swapped in after completion.
     */
    private TransitionDrawable mPlayPauseDrawable;
    private TransitionDrawable mPlayReplayDrawable;
    private TransitionDrawable mPauseReplayDrawable;
    private MediaPlayer mMediaPlayer;
    private VideoView mVideoView;
    private Handler mSeekBarHandler = new Handler();
    /**
     * Copies the attached player's position into the seek bar and time label and reposts itself
     * every 500 ms until removed. Posting it with delay 0 starts polling and removeCallbacks stops
     * it; positions are in milliseconds, the seek bar's unit.
     */
    private Runnable mSeekBarRunnable = new Runnable() {
        @Override
        public void run() {
            int position = 0;
            if (mMediaPlayer != null) {
                position = mMediaPlayer.getCurrentPosition();
                mSeekBar.setProgress(position);
            } else if (mVideoView != null) {
                position = mVideoView.getCurrentPosition();
                mSeekBar.setProgress(position);
            }
            setTimePosition(position);
            mSeekBarHandler.postDelayed(this, 500);
        }
    };
    /**
     * Total-time suffix that setTimePosition appends; set by setMediaDuration.
     */
    private String mDurationString;
    private static final int TRANSITION_LENGTH = 400;
    private static final int FADE_DELAY = 1500;

    public CustomMediaControls(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflates into this view itself, so the returned root is this ConstraintLayout and the
        // lookups below find the inflated children.
        final ConstraintLayout layout = (ConstraintLayout) LayoutInflater.from(context).inflate(R.layout.custom_media_controls, this);
        mPlayButton = layout.findViewById(R.id.media_controls_play_button);
        mPlayButton.setOnClickListener(this);
        mSeekBar = layout.findViewById(R.id.media_controls_seekbar);
        mTimeView = layout.findViewById(R.id.media_controls_timeview);
        mFileSizeView = layout.findViewById(R.id.media_controls_filesizeview);

        // Cast assumes the layout gives the button a TransitionDrawable; cross-fade makes the old
        // icon fade out while the new one fades in.
        mPlayPauseDrawable = (TransitionDrawable) mPlayButton.getDrawable();
        mPlayPauseDrawable.setCrossFadeEnabled(true);

        mPlayReplayDrawable = (TransitionDrawable) getResources().getDrawable(R.drawable.play_to_replay_small_transition, getContext().getTheme());
        mPlayReplayDrawable.setCrossFadeEnabled(true);

        mPauseReplayDrawable = (TransitionDrawable) getResources().getDrawable(R.drawable.pause_to_replay_small_transition, getContext().getTheme());
        mPauseReplayDrawable.setCrossFadeEnabled(true);

    }

    /**
     * Disabled means the media file is missing: the button drops to 40% alpha, the time label
     * shows the video or audio missing message chosen by isVideo, and the size label leaves the
     * layout. Enabling resets the label to position 0.
     */
    public void setEnabled(boolean enabled, boolean isVideo) {
        mPlayButton.setEnabled(enabled);
        if (enabled) {
            mPlayButton.setAlpha(1f);
            setTimePosition(0);
            mFileSizeView.setVisibility(View.VISIBLE);
        } else {
            mPlayButton.setAlpha(0.4f);
            if (isVideo) {
                mTimeView.setText(getContext().getString(R.string.video_file_missing));
            } else {
                mTimeView.setText(getContext().getString(R.string.audio_file_missing));
            }
            mFileSizeView.setVisibility(View.GONE);
        }
        mSeekBar.setEnabled(enabled);
    }

    /**
     * Enabling creates a new handler and a runnable that fades the controls out; disabling cancels
     * any pending fade and drops both.
     */
    public void setFadeEnabled(boolean enabled) {
        mFadeEnabled = enabled;
        if (enabled) {
            // Create the handler for fading out the controls
            mFadeHandler = new Handler();
            mFadeRunnable = new Runnable() {
                @Override
                public void run() {
                    setHidden(true);
                }
            };
        } else {
            if (mFadeHandler != null) {
                mFadeHandler.removeCallbacks(mFadeRunnable);
            }
            mFadeRunnable = null;
            mFadeHandler = null;
        }
    }

    /**
     * Attaches an audio player: on completion the button morphs from pause to replay, polling
     * stops and the seek bar snaps to the final position before the listener is told. Replaces any
     * seek bar listener set by setVideoView.
     */
    public void setMediaPlayer(MediaPlayer mediaPlayer) {
        mMediaPlayer = mediaPlayer;
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                mPlayButton.setImageDrawable(mPauseReplayDrawable);
                mPauseReplayDrawable.startTransition(TRANSITION_LENGTH);
                mSeekBarHandler.removeCallbacks(mSeekBarRunnable);

                mSeekBar.setProgress(mMediaPlayer.getCurrentPosition());

                if (mListener != null) {
                    mListener.onPlayerCompletion();
                }
            }
        });


        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Remembers during one drag whether playback was running when the touch began, so
            // release resumes only in that case.
            boolean wasPlaying = false;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromuser) {
                if (fromuser) {
                    setTimePosition(progress);
                    mMediaPlayer.seekTo(progress);
                    if(mListener != null) {
                        mListener.onPlayerSeek((float) progress/(float) mSeekBar.getMax());
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                TransitionDrawable drawable = (TransitionDrawable) mPlayButton.getDrawable();

                if (mMediaPlayer.isPlaying()) {
                    if (drawable == mPauseReplayDrawable) {
                        mPlayButton.setImageDrawable(mPlayPauseDrawable);
                    }
                    mSeekBarHandler.removeCallbacks(mSeekBarRunnable);
                    mPlayPauseDrawable.reverseTransition(TRANSITION_LENGTH);
                    mMediaPlayer.pause();
                    wasPlaying = true;

                } else {
                    if (drawable == mPauseReplayDrawable) {
                        mPlayReplayDrawable.startTransition(0);
                        mPlayButton.setImageDrawable(mPlayReplayDrawable);
                        mPlayReplayDrawable.reverseTransition(TRANSITION_LENGTH);
                    }
                    wasPlaying = false;
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (wasPlaying) {
                    mPlayPauseDrawable.startTransition(TRANSITION_LENGTH);
                    mMediaPlayer.start();
                    mSeekBarHandler.postDelayed(mSeekBarRunnable, 0);

                }
            }
        });
    }

    /**
     * Video counterpart of setMediaPlayer; it also cancels a pending fade and shows the controls
     * on completion and during a drag, and rearms the fade when a drag resumes playback. Seeks are
     * not reported to the listener here.
     */
    public void setVideoView(VideoView videoView) {
        mVideoView = videoView;
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                mPlayButton.setImageDrawable(mPauseReplayDrawable);
                mPauseReplayDrawable.startTransition(TRANSITION_LENGTH);
                mSeekBarHandler.removeCallbacks(mSeekBarRunnable);

                mSeekBar.setProgress(mVideoView.getCurrentPosition());

                if (mListener != null) {
                    mListener.onPlayerCompletion();
                }

                if (mFadeEnabled) {
                    // Stop the fade runnable
                    mFadeHandler.removeCallbacks(mFadeRunnable);
                    setHidden(false);
                }
            }
        });

        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            boolean wasPlaying = false;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromuser) {
                if (fromuser) {
                    setTimePosition(progress);
                    mVideoView.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                TransitionDrawable drawable = (TransitionDrawable) mPlayButton.getDrawable();

                if (mVideoView.isPlaying()) {
                    if (drawable == mPauseReplayDrawable) {
                        mPlayButton.setImageDrawable(mPlayPauseDrawable);
                    }
                    mSeekBarHandler.removeCallbacks(mSeekBarRunnable);
                    mPlayPauseDrawable.reverseTransition(TRANSITION_LENGTH);
                    mVideoView.pause();
                    wasPlaying = true;
                    if (mFadeEnabled) {
                        // Stop the fade runnable
                        mFadeHandler.removeCallbacks(mFadeRunnable);
                        setHidden(false);
                    }
                } else {
                    if (drawable == mPauseReplayDrawable) {
                        mPlayReplayDrawable.startTransition(0);
                        mPlayButton.setImageDrawable(mPlayReplayDrawable);
                        mPlayReplayDrawable.reverseTransition(TRANSITION_LENGTH);

                    }
                    wasPlaying = false;
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (wasPlaying) {
                    mPlayPauseDrawable.startTransition(TRANSITION_LENGTH);
                    mVideoView.start();
                    mSeekBarHandler.postDelayed(mSeekBarRunnable, 0);
                    if (mFadeEnabled) {
                        mFadeHandler.postDelayed(mFadeRunnable, FADE_DELAY);
                    }
                }
            }
        });
    }


    /**
     * Duration in milliseconds becomes the seek bar max; the suffix uses whole seconds, so 65500
     * ms gives getTimeString(65).
     */
    public void setMediaDuration(int duration) {
        mSeekBar.setMax(duration);
        mDurationString = " / " + MiscUtils.getTimeString(duration / 1000);
        setTimePosition(0);
    }

    /**
     * Integer division gives whole KiB, and MB is used only above 1024 KiB: 3145728 bytes gives
     * 3072 KiB and 3.0 for the MB string, while exactly 1048576 bytes stays 1024 in the KB string.
     */
    public void setMediaFileSize(long size) {
        size = size / 1024;
        if (size > 1024) {
            float mb = size / 1024f;
            mFileSizeView.setText(getResources().getString(R.string.file_size_mb, mb));
        } else {
            mFileSizeView.setText(getResources().getString(R.string.file_size_kb, size));
        }
    }

    /**
     * Truncates to whole seconds, so 12999 ms shows as 12 seconds.
     */
    private void setTimePosition(int position) {
        mTimeView.setText(MiscUtils.getTimeString(position / 1000) + mDurationString);
    }

    /**
     * Uses the handler and runnable that exist only after setFadeEnabled(true).
     */
    public void startFade() {
        mFadeHandler.postDelayed(mFadeRunnable, FADE_DELAY);
    }

    /**
     * Fades over 400 ms, only when alpha is not already at the target. Fading out removes the
     * click listener and hides the view at the end, so taps on hidden controls do nothing. Fading
     * in shows the view at the start and restores clicks only once it is fully shown.
     */
    public void setHidden(boolean hidden) {
        if (hidden && getAlpha() > 0) {
            animate().alpha(0f).setDuration(400).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    mPlayButton.setOnClickListener(null);
                    setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        } else if (!hidden && getAlpha() < 1) {
            animate().alpha(1f).setDuration(400).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    mPlayButton.setOnClickListener(CustomMediaControls.this);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        }
    }

    /**
     * True for any alpha below 1, including during a fade in either direction.
     */
    public boolean isHidden() {
        return getAlpha() < 1f;
    }

    public void setListener(PlayPauseListener listener) {
        mListener = listener;
    }

    public boolean isPlaying() {
        if (mMediaPlayer != null) {
            return mMediaPlayer.isPlaying();
        } else if (mVideoView != null) {
            return mVideoView.isPlaying();
        } else {
            return false;
        }
    }

    @Override
    public void onClick(View view) {
        if (mMediaPlayer == null) {
            if (mVideoView == null) {
                return;
            }
            if (mVideoView.isPlaying()) {
                pause();
            } else {
                play();
            }
        } else {
            if (mMediaPlayer.isPlaying()) {
                pause();
            } else {
                play();
            }
        }
    }

    @Override
    public void onDetachedFromWindow() {
        // Stops polling so the runnable does not keep reposting after the view leaves the window.
        mSeekBarHandler.removeCallbacks(mSeekBarRunnable);
        super.onDetachedFromWindow();
    }

    /**
     * The listener is told first. After completion, pause/replay is reversed back to pause,
     * play/replay is replaced by play/pause moving to pause, and otherwise play/pause moves to
     * pause. Then the player starts, polling starts, and with fading on the fade-out is scheduled.
     */
    public void play() {
        if (mListener != null) {
            mListener.onPlayerPlay();
        }

        TransitionDrawable drawable = (TransitionDrawable) mPlayButton.getDrawable();
        if (drawable == mPauseReplayDrawable) {
            mPauseReplayDrawable.reverseTransition(TRANSITION_LENGTH);
        } else if (drawable == mPlayReplayDrawable) {
            mPlayButton.setImageDrawable(mPlayPauseDrawable);
            mPlayPauseDrawable.startTransition(TRANSITION_LENGTH);
        } else {
            mPlayPauseDrawable.startTransition(TRANSITION_LENGTH);
        }

        if (mMediaPlayer != null) {
            mMediaPlayer.start();
        } else if (mVideoView != null) {
            mVideoView.start();
        }

        mSeekBarHandler.postDelayed(mSeekBarRunnable, 0);

        if (mFadeEnabled) {
            mFadeHandler.postDelayed(mFadeRunnable, FADE_DELAY);
        }
    }

    public void pause() {
        // Does nothing unless something is playing. Polling stops before the player pauses, and
        // with fading on the pending fade is cancelled and the controls are shown.
        if (isPlaying()) {

            if (mListener != null) {
                mListener.onPlayerPause();
            }

            TransitionDrawable drawable = (TransitionDrawable) mPlayButton.getDrawable();
            if (drawable == mPauseReplayDrawable) {
                mPlayButton.setImageDrawable(mPlayPauseDrawable);
            }
            mPlayPauseDrawable.reverseTransition(TRANSITION_LENGTH);

            mSeekBarHandler.removeCallbacks(mSeekBarRunnable);


            if (mMediaPlayer != null) {
                mMediaPlayer.pause();
            } else if (mVideoView != null) {
                mVideoView.pause();
            }

            if (mFadeEnabled) {
                // Stop the fade runnable
                mFadeHandler.removeCallbacks(mFadeRunnable);
                setHidden(false);
            }
        }
    }


    /**
     * onPlayerSeek takes a 0 to 1 fraction of the duration and is raised only by the MediaPlayer
     * seek bar.
     */
    public interface PlayPauseListener {
        void onPlayerPlay();

        void onPlayerPause();

        void onPlayerCompletion();

        void onPlayerSeek(float position);
    }
}
