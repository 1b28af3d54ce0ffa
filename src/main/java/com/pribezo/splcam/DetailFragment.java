/*
 * Shows one sound measurement: its average, max and min values, and, in every mode except
 * NEW_DATA_ONLY, a recorded video with play, seek, fullscreen, save or rename, share and delete
 * controls. Each user action is forwarded to the host activity through DetailFragmentListener.
 * Playback state, position, size and file info come back through an activity-scoped
 * VideoUtilityViewModel, whose observers redraw the controls. onCreate must restore mData and
 * mMode before onCreateView, because both the layout choice and the view setup depend on them. The
 * host then reports saving through saveProgressUpdate, saveFailed and saveCompleted, and
 * saveCompleted may show an interstitial ad that onCreate preloaded.
 */
package com.pribezo.splcam;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.transition.AutoTransition;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.obroro.decibel.sounddetector.noicedetector.soundmeter.R;

import java.util.Locale;

public class DetailFragment extends Fragment implements
        View.OnClickListener,
        TextureView.SurfaceTextureListener {
    /**
     * Argument keys written by newInstance. ARG_PERSONALIZED_ADS is also reused as the saved-state
     * key for the same flag.
     */
    private static final String ARG_DATA_ITEM = "arg_data_item";
    private static final String ARG_MODE = "arg_mode";
    private static final String ARG_PERSONALIZED_ADS = "arg_personalized_ads";
    private static final String ARG_LOCATION_STRING = "arg_location_string";
    /**
     * Saved-state keys written in onSaveInstanceState. When saved state exists, onCreate reads
     * these instead of the arguments.
     */
    private static final String KEY_DATA_ITEM = "key_data_item";
    private static final String KEY_MODE = "key_mode";
    private static final String KEY_FULLSCREEN = "key_fullscreen";
    private static final String KEY_VIDEO_WAS_PLAYED = "key_video_was_played";

    private static final int TRANSITION_LENGTH = 400;
    private static final String INTERSTITIAL_AD_UNIT = "YOUR_INTERSTITIAL_AD_UNIT_ID";
    private static final String BANNER_AD_UNIT = "YOUR_BANNER_AD_UNIT_ID";

    /**
     * Host activity, set in onAttach and cleared in onDetach. The click, seek and surface
     * callbacks use it directly, so they only work while the fragment is attached.
     */
    private DetailFragmentListener mListener;
    private MeasurementData mData;
    private DataActivity.DisplayMode mMode;
    private ConstraintLayout mLayout;
    /**
     * Reused by fullscreenButtonPressed, which re-clones it from a layout resource on every
     * toggle, so no constraints carry over between toggles.
     */
    private final ConstraintSet mConstraintSet = new ConstraintSet();
    /**
     * Holds a suffix such as " / " plus the formatted total time. It is set by
     * setDurationAndFileSize and appended by updateTimeView on every position update.
     */
    private String mDurationString;
    /**
     * Video pixel size from the view model, used by setVideoTransform to fit the clip inside the
     * TextureView.
     */
    private int mVideoWidth;
    private int mVideoHeight;
    private TextureView mVideoTextureView;
    private ImageView mVideoIcon;
    private ImageButton mFullscreenButton;
    private ImageButton mVideoPlayButton;
    private SeekBar mVideoSeekBar;
    private TextView mPreparingVideoMessageView;
    /**
     * When true at onViewCreated, the preparing message is switched to the missing-video text and
     * the flag is cleared.
     */
    private boolean mSetVideoMissingOnViewCreated = false;
    private TextView mVideoTimeView;
    private TextView mVideoFileSizeView;
    private Animation mVideoIconAnimation;
    private View mSaveOverlay;
    private ProgressBar mSaveProgressBar;
    private TextView mSaveProgressLabel;
    private ImageButton mSaveButton;
    private ImageButton mShareButton;
    /**
     * False from onCreate until the end of onViewCreated.
     */
    private boolean mIsViewCreated = false;

    /**
     * The play button always shows one of these three two-layer drawables. startTransition(0)
     * jumps to the second layer, resetTransition returns to the first. The state observer and the
     * seek listener choose what to do by comparing the button's current drawable to these
     * instances by identity.
     */
    private TransitionDrawable mPlayPauseDrawable;
    private TransitionDrawable mPlayReplayDrawable;
    private TransitionDrawable mPauseReplayDrawable;

    /**
     * mVideoIsPlaying follows the last PLAYING, PAUSED or END_REACHED state. mVideoWasPlayed turns
     * true on the first PLAYING, is saved across recreation, and keeps the centre play icon hidden
     * after that.
     */
    private boolean mVideoIsPlaying = false;
    private boolean mVideoWasPlayed = false;

    /**
     * Saved across recreation so that onCreateView inflates the fullscreen layout directly.
     */
    private boolean mIsFullscreen = false;
    private Drawable mEnterFullscreenDrawable;
    private Drawable mExitFullscreenDrawable;

    private FrameLayout mBannerContainer;
    private AdView mBottomBanner;
    /**
     * Non-null only from a successful load until the ad is shown, dismissed or fails to show, so
     * each loaded ad can be shown at most once.
     */
    private InterstitialAd mInterstitialAd;
    private boolean mPersonalizedAds = false;

    private String mLocationString;

    /**
     * Pauses playback while the user drags the thumb and resumes it on release, but only if it was
     * playing when the drag began.
     */
    private final SeekBar.OnSeekBarChangeListener mVideoSeekBarListener = new SeekBar.OnSeekBarChangeListener() {
        boolean wasPlayingWhileScrubbing = false;

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // setProgress calls from updateVideoProgress also reach this method, with fromUser
            // false, so only real drags become seeks and position updates never feed back into the
            // player.
            if (fromUser) {
                mListener.detailFragmentSeekVideo(progress);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // The cast holds because onViewCreated and the state observer only ever put
            // TransitionDrawables on this button.
            TransitionDrawable drawable = (TransitionDrawable) mVideoPlayButton.getDrawable();

            // The host's play/pause call is a toggle, so calling it here pauses. The icon is set
            // to play first so the button matches before the PAUSED state arrives.
            if (mVideoIsPlaying) {
                if (drawable == mPauseReplayDrawable) {
                    mVideoPlayButton.setImageDrawable(mPlayPauseDrawable);
                }

                mPlayPauseDrawable.resetTransition();
                mListener.detailFragmentPlayPauseVideo();
                wasPlayingWhileScrubbing = true;
            } else {
                // Stopped at the end with the replay icon showing: the button is swapped to the
                // play-to-replay drawable at its first layer (play). After scrubbing away from the
                // end, the next press therefore reads as play rather than replay.
                if (drawable == mPauseReplayDrawable) {
                    mPlayReplayDrawable.startTransition(0);
                    mVideoPlayButton.setImageDrawable(mPlayReplayDrawable);
                    mPlayReplayDrawable.resetTransition();
                }
                wasPlayingWhileScrubbing = false;
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Toggles playback back on. The icon flips to pause at once instead of waiting for the
            // PLAYING state to come back through the view model.
            if (wasPlayingWhileScrubbing) {
                mPlayPauseDrawable.startTransition(0);
                mListener.detailFragmentPlayPauseVideo();
            }
        }
    };

    /**
     * A public no-argument constructor lets the framework recreate the fragment, and the state
     * then comes back from the arguments or saved Bundle.
     */
    public DetailFragment()
    {
    }

    /**
     * Create instance for a MeasurementData item in DataActivity.
     *
     * @param dataItem           MeasurementData item to show.
     * @param mode               Display mode of the fragment.
     * @param usePersonalizedAds Whether personalized ads may be requested.
     */
    public static DetailFragment newInstance(MeasurementData dataItem, DataActivity.DisplayMode mode, boolean usePersonalizedAds) {
        // Stores no location string, so in NEW_DATA_ONLY mode onViewCreated shows the no_location
        // text.
        DetailFragment fragment = new DetailFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_DATA_ITEM, dataItem);
        args.putSerializable(ARG_MODE, mode);
        args.putBoolean(ARG_PERSONALIZED_ADS, usePersonalizedAds);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Create instance for a MeasurementData item in DataActivity together with a location string.
     *
     * @param dataItem           MeasurementData item to show.
     * @param mode               Display mode of the fragment.
     * @param usePersonalizedAds Whether personalized ads may be requested.
     * @param locationString     Location string that will be shown in NEW_DATA_ONLY mode.
     */
    public static DetailFragment newInstance(MeasurementData dataItem, DataActivity.DisplayMode mode, boolean usePersonalizedAds, String locationString) {
        // Same as the overload above, but also stores the location text. onCreate only reads it
        // when the mode is NEW_DATA_ONLY.
        DetailFragment fragment = new DetailFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_DATA_ITEM, dataItem);
        args.putSerializable(ARG_MODE, mode);
        args.putBoolean(ARG_PERSONALIZED_ADS, usePersonalizedAds);
        args.putString(ARG_LOCATION_STRING, locationString);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mIsViewCreated = false;

        Bundle args = getArguments();

        // Saved state takes precedence because saveCompleted can change mData and mMode at
        // runtime. For example, a fragment created as NEW and then saved comes back as NEW_SAVED
        // with the stored record. Fullscreen and was-played can only come from saved state.
        if (savedInstanceState != null) {
            mPersonalizedAds = savedInstanceState.getBoolean(ARG_PERSONALIZED_ADS, false);
            mIsFullscreen = savedInstanceState.getBoolean(KEY_FULLSCREEN);
            mVideoWasPlayed = savedInstanceState.getBoolean(KEY_VIDEO_WAS_PLAYED);
            mData = savedInstanceState.getParcelable(KEY_DATA_ITEM);
            mMode = (DataActivity.DisplayMode) savedInstanceState.getSerializable(KEY_MODE);
        } else if (args != null) {
            mData = args.getParcelable(ARG_DATA_ITEM);
            mMode = (DataActivity.DisplayMode) args.getSerializable(ARG_MODE);
            mPersonalizedAds = args.getBoolean(ARG_PERSONALIZED_ADS, false);
        }

        // These checks use the possibly restored mMode. A fragment restored as NEW_SAVED therefore
        // skips the ad preload, and the location string is re-read from the arguments on every
        // creation since it is not saved.
        if (args != null) {
            if (mMode == DataActivity.DisplayMode.NEW_DATA_ONLY) {
                mLocationString = args.getString(ARG_LOCATION_STRING);
            } else if (mMode == DataActivity.DisplayMode.NEW) {
                // In NEW mode, once the save countdown has reached zero or below, an interstitial
                // is preloaded here so that saveCompleted can show it immediately.
                Context context = getContext();
                int saveAdCountdown = PreferencesUtil.getSaveInterstitialAdCountdown(context, context.getSharedPreferences("APP_PREFERENCES", Context.MODE_PRIVATE));
                if (saveAdCountdown <= 0) {
                    loadInterstitialAd();
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The layout depends on the mode, the fullscreen flag and the recording's orientation, not
        // the device's. Every branch except NEW_DATA_ONLY reads mData, so mData must be non-null
        // there.
        if (mMode == DataActivity.DisplayMode.NEW_DATA_ONLY) {
            mLayout = (ConstraintLayout) inflater.inflate(R.layout.activity_result_measurement, container, false);
        } else {
            if (mIsFullscreen) {
                if (mData.getOrientation() == Camera2Fragment.Orientation.PORTRAIT) {
                    mLayout = (ConstraintLayout) inflater.inflate(R.layout.activity_result_portrait_fullscreen, container, false);
                } else {
                    mLayout = (ConstraintLayout) inflater.inflate(R.layout.activity_result_landscape_fullscreen, container, false);
                }
            } else {
                if (mData.getOrientation() == Camera2Fragment.Orientation.PORTRAIT) {
                    mLayout = (ConstraintLayout) inflater.inflate(R.layout.activity_result_portrait, container, false);
                } else {
                    mLayout = (ConstraintLayout) inflater.inflate(R.layout.activity_result_landscape, container, false);

                }
            }
        }

        return mLayout;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Video, save, share and delete views exist only in the non-NEW_DATA_ONLY layouts. In
        // NEW_DATA_ONLY mode all of these fields stay null.
        if (mMode != DataActivity.DisplayMode.NEW_DATA_ONLY) {
            // setControlsEnabled later replaces or removes this click listener, depending on
            // whether the view model reports a video.
            mLayout.findViewById(R.id.video_texture_view).setOnClickListener(v -> playPressed());

            mVideoTextureView = mLayout.findViewById(R.id.video_texture_view);
            mVideoTextureView.setSurfaceTextureListener(this);

            mVideoIcon = mLayout.findViewById(R.id.video_play_icon);
            // After recreation, a video that has already been played shows no centre icon.
            if (mVideoWasPlayed) {
                mVideoIcon.setAlpha(0.0f);
            }

            mSaveButton = mLayout.findViewById(R.id.save_button);
            mSaveButton.setOnClickListener(this);

            // Save and share stay disabled until the video-info observer reports a playable video.
            setSaveEnabled(false);

            mShareButton = mLayout.findViewById(R.id.share_button);
            mShareButton.setOnClickListener(this);

            setShareEnabled(false);

            // The delete button is shown only in ARCHIVE_DETAIL and NEW_SAVED modes. In those
            // modes the item is already stored, so the save button becomes a rename button.
            if (mMode != DataActivity.DisplayMode.ARCHIVE_DETAIL && mMode != DataActivity.DisplayMode.NEW_SAVED) {
                View deleteButton = mLayout.findViewById(R.id.result_delete_button);
                deleteButton.setVisibility(View.GONE);
            } else {
                TextView saveTextView = mLayout.findViewById(R.id.save_button_label);
                saveTextView.setText(R.string.rename_video_button);

                // This is true for a non-portrait recording shown with the
                // device in landscape, which uses the 48px rename icon.
                boolean landscapeMode = mData.getOrientation() != Camera2Fragment.Orientation.PORTRAIT && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
                mSaveButton.setImageResource(landscapeMode ? R.drawable.rename_button_layer_list_48px : R.drawable.rename_button_layer_list);

                View deleteButton = mLayout.findViewById(R.id.result_delete_button);
                // mData is read at click time, so the ID matches whatever mData holds at that
                // moment.
                deleteButton.setOnClickListener(view1 -> mListener.detailFragmentDeletePressed(mData.getID()));
            }

            mSaveOverlay = mLayout.findViewById(R.id.save_overlay);
            mSaveProgressBar = mLayout.findViewById(R.id.save_progress_bar);
            mSaveProgressLabel = mLayout.findViewById(R.id.save_progress_label);

            mPreparingVideoMessageView = mLayout.findViewById(R.id.video_preparing_view);

            mFullscreenButton = mLayout.findViewById(R.id.video_fullscreen_button);
            mFullscreenButton.setOnClickListener(this);

            mVideoPlayButton = mLayout.findViewById(R.id.controls_play_button);
            mVideoPlayButton.setOnClickListener(this);

            mVideoSeekBar = mLayout.findViewById(R.id.controls_seek_bar);
            mVideoSeekBar.setOnSeekBarChangeListener(mVideoSeekBarListener);

            mVideoTimeView = mLayout.findViewById(R.id.controls_time_view);
            mVideoFileSizeView = mLayout.findViewById(R.id.controls_file_size_view);


            // The listener sets the icon fully visible when the animation starts and fully hidden
            // when it ends, so each run is a single flash that leaves the icon hidden.
            mVideoIconAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.play_icon_fade);
            mVideoIconAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    mVideoIcon.setAlpha(1.0f);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mVideoIcon.setAlpha(0.0f);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            Context context = getContext();

            // Cross-fade makes the first layer fade out while the second fades in. The button
            // starts on the play-to-pause drawable in its reset state, so it shows play.
            mPlayPauseDrawable = (TransitionDrawable) ContextCompat.getDrawable(context, R.drawable.play_to_pause_small_transition);
            if (mPlayPauseDrawable != null) {
                mPlayPauseDrawable.setCrossFadeEnabled(true);
            }
            mPlayReplayDrawable = (TransitionDrawable) ContextCompat.getDrawable(context, R.drawable.play_to_replay_small_transition);
            if (mPlayReplayDrawable != null) {
                mPlayReplayDrawable.setCrossFadeEnabled(true);
            }
            mPauseReplayDrawable = (TransitionDrawable) ContextCompat.getDrawable(context, R.drawable.pause_to_replay_small_transition);
            if (mPauseReplayDrawable != null) {
                mPauseReplayDrawable.setCrossFadeEnabled(true);
            }
            mVideoPlayButton.setImageDrawable(mPlayPauseDrawable);

            // These two drawables are swapped onto the fullscreen button by
            // fullscreenButtonPressed.
            mEnterFullscreenDrawable = ContextCompat.getDrawable(context, R.drawable.ic_twotone_fullscreen_24px);
            mExitFullscreenDrawable = ContextCompat.getDrawable(context, R.drawable.ic_fullscreen_exit_24px);
        }

        //setup banner
        mBannerContainer = mLayout.findViewById(R.id.detail_banner_container);

        // Posting defers ad setup until the container has been attached and laid out. The activity
        // check covers a fragment that was detached before the runnable ran.
        mBannerContainer.post(() -> {
            FragmentActivity activity = getActivity();
            if (activity == null) {
                return;
            }

            AdSize adSize;
            Configuration config = getResources().getConfiguration();

            // LARGE_BANNER is used for a non-portrait recording viewed on a landscape device, or
            // for the data-only screen in portrait. Any other case gets the size from
            // AdUtils.getAdSize.
            if ((mData.getOrientation() != Camera2Fragment.Orientation.PORTRAIT && config.orientation == Configuration.ORIENTATION_LANDSCAPE) ||
                    (mMode == DataActivity.DisplayMode.NEW_DATA_ONLY && config.orientation == Configuration.ORIENTATION_PORTRAIT)) {
                adSize = AdSize.LARGE_BANNER;
            } else {
                adSize = AdUtils.getAdSize(activity);
            }

            mBottomBanner = AdUtils.loadBannerAd(activity, mBannerContainer, adSize, BANNER_AD_UNIT, mPersonalizedAds);
        });

        TextView averageValue = mLayout.findViewById(R.id.average_value);
        // Each value is shown with one decimal in the default locale, so 72.36 shows as "72.4" (or
        // "72,4" in locales that use a decimal comma).
        averageValue.setText(String.format(Locale.getDefault(), "%.1f", mData.getAverage()));

        TextView maxValue = mLayout.findViewById(R.id.max_value);
        maxValue.setText(String.format(Locale.getDefault(), "%.1f", mData.getMax()));

        TextView minValue = mLayout.findViewById(R.id.min_value);
        minValue.setText(String.format(Locale.getDefault(), "%.1f", mData.getMin()));

        if (mMode == DataActivity.DisplayMode.NEW_DATA_ONLY) {
            TextView measurementTime = mLayout.findViewById(R.id.measurement_time_view);
            // The length is divided by 1000 and truncated to whole seconds before formatting, so
            // 65400 becomes 65.
            measurementTime.setText(MiscUtils.getTimeString((int) (mData.getLength() / 1000)));

            if (mLocationString == null) {
                TextView placeholderLocation = mLayout.findViewById(R.id.measurement_location_view);
                placeholderLocation.setText(R.string.no_location);
            } else {
                // In landscape the text is joined onto one line, for example "Street\nCity"
                // becomes "Street, City". The field itself is overwritten with the joined text.
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    mLocationString = mLocationString.replace("\n", ", ");
                }
                TextView locationText = mLayout.findViewById(R.id.measurement_location_view);
                locationText.setText(mLocationString);
            }
        }

        //back button
        View backButton = mLayout.findViewById(R.id.result_back_button);
        backButton.setOnClickListener(v -> mListener.detailFragmentBackPressed());

        if (mMode != DataActivity.DisplayMode.NEW_DATA_ONLY) {
            if (mSetVideoMissingOnViewCreated) {
                mSetVideoMissingOnViewCreated = false;
                mPreparingVideoMessageView.setText(R.string.missing_video_message);
            }

            // Scoped to the activity, so the host that runs the player shares this instance. The
            // observers are tied to the view lifecycle, so they stop before onDestroyView clears
            // the view fields.
            VideoUtilityViewModel model = new ViewModelProvider(requireActivity()).get(VideoUtilityViewModel.class);

            model.getVideoInfo().observe(getViewLifecycleOwner(), info -> {
                // Non-null info means a playable video: it fills in size and duration, then
                // enables the controls, save and share. Null hides the video and shows the
                // missing-video message.
                if (info != null) {
                    setDurationAndFileSize(info.fileSizeBytes, info.durationMillis);

                    mVideoTimeView.setVisibility(View.VISIBLE);
                    mVideoTextureView.setVisibility(View.VISIBLE);
                    mVideoIcon.setImageResource(R.drawable.ic_play_circle_rounded_24px);

                    setControlsEnabled(true);

                    setSaveEnabled(true);
                    setShareEnabled(true);

                    mVideoTextureView.invalidate();
                } else {
                    setControlsEnabled(false);

                    mVideoTimeView.setVisibility(View.INVISIBLE);
                    mVideoTextureView.setVisibility(View.INVISIBLE);
                    mPreparingVideoMessageView.setText(R.string.missing_video_message);
                }
            });

            // setVideoTransform returns without doing anything when the view has no size yet.
            // onSurfaceTextureSizeChanged calls it again once the view has one.
            model.getVideoSize().observe(getViewLifecycleOwner(), dimension -> {
                mVideoWidth = dimension.getWidth();
                mVideoHeight = dimension.getHeight();

                setVideoTransform();
            });
            model.getPlayerPosition().observe(getViewLifecycleOwner(), this::updateVideoProgress);

            model.getPlayerState().observe(getViewLifecycleOwner(), state -> {
                TransitionDrawable drawable = (TransitionDrawable) mVideoPlayButton.getDrawable();

                // Only these three states are handled. Any other value leaves the button as it is
                // and still reaches the centre-icon flash below.
                switch (state) {
                    case PAUSED:
                        mVideoIsPlaying = false;

                        // Coming from the end, the replay drawable is swapped back out. Resetting
                        // play-to-pause then shows play, and the centre icon is set to the pause
                        // glyph for the flash.
                        if (drawable == mPauseReplayDrawable) {
                            mVideoPlayButton.setImageDrawable(mPlayPauseDrawable);
                        }

                        mPlayPauseDrawable.resetTransition();

                        mVideoIcon.setImageResource(R.drawable.ic_pause_circle_outline_rounded_24px);
                        break;
                    case PLAYING:
                        mVideoIsPlaying = true;
                        mVideoWasPlayed = true;

                        // Three starting points: replay showing (restart after the end), where the
                        // reset returns to its first layer, the pause icon; play-to-replay showing
                        // (after scrubbing from the end), which is swapped and flipped to pause;
                        // otherwise a plain play-to-pause flip.
                        if (drawable == mPauseReplayDrawable) {
                            mPauseReplayDrawable.resetTransition();
                        } else if (drawable == mPlayReplayDrawable) {
                            mVideoPlayButton.setImageDrawable(mPlayPauseDrawable);
                            mPlayPauseDrawable.startTransition(0);
                        } else {
                            mPlayPauseDrawable.startTransition(0);
                        }

                        mVideoIcon.setImageResource(R.drawable.ic_play_circle_rounded_24px);
                        break;
                    // At the end the button shows pause-to-replay advanced to its replay layer,
                    // and no centre flash follows.
                    case END_REACHED:
                        mVideoIsPlaying = false;
                        mVideoPlayButton.setImageDrawable(mPauseReplayDrawable);
                        mPauseReplayDrawable.startTransition(0);
                        break;
                }

                // The first PLAYING sets mVideoWasPlayed just above, so that first play already
                // flashes, while states reported before any play do not.
                if (state != VideoUtilityViewModel.PlayerState.END_REACHED) {
                    if (mVideoWasPlayed) mVideoIcon.startAnimation(mVideoIconAnimation);
                }
            });
        }

        mIsViewCreated = true;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // The host activity must implement the listener. Any other host fails at attach time with
        // a RuntimeException.
        if (context instanceof DetailFragmentListener) {
            mListener = (DetailFragmentListener) context;
        } else {
            throw new RuntimeException(context + " must implement DetailFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        mListener = null;
        super.onDetach();
    }

    @Override
    public void onPause() {
        // Pause and resume are forwarded to the banner so it follows the fragment's visibility.
        if (mBottomBanner != null) {
            mBottomBanner.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mBottomBanner != null) {
            mBottomBanner.resume();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // View references are cleared here. After this, setSaveEnabled, setShareEnabled,
        // updateVideoProgress and saveCompleted must not be called until a new view exists.
        // saveProgressUpdate and saveFailed check for null and do nothing.
        mLayout = null;
        mVideoTextureView = null;
        mVideoIcon = null;
        mFullscreenButton = null;
        mVideoPlayButton = null;
        mVideoSeekBar = null;

        mPreparingVideoMessageView = null;
        mVideoTimeView = null;
        mVideoFileSizeView = null;

        mSaveButton = null;
        mShareButton = null;

        mSaveOverlay = null;
        mSaveProgressBar = null;
        mSaveProgressLabel = null;

        mBannerContainer = null;
    }

    @Override
    public void onDestroy() {
        // The banner is destroyed with the fragment, not with its view.
        if (mBottomBanner != null) {
            mBottomBanner.destroy();
            mBottomBanner = null;
        }
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // The location string is not saved here, because onCreate re-reads it from the arguments.
        outState.putBoolean(ARG_PERSONALIZED_ADS, mPersonalizedAds);
        outState.putBoolean(KEY_FULLSCREEN, mIsFullscreen);
        outState.putBoolean(KEY_VIDEO_WAS_PLAYED, mVideoWasPlayed);
        outState.putParcelable(KEY_DATA_ITEM, mData);
        outState.putSerializable(KEY_MODE, mMode);
    }

    @Override
    public void onClick(View v) {
        // Buttons are matched by identity. The texture, back and delete views use their own
        // lambdas instead of this method.
        if (v == mVideoPlayButton) {
            playPressed();
        } else if (v == mSaveButton) {
            mListener.detailFragmentSavePressed(mData.getTitle());
        } else if (v == mShareButton) {
            mListener.detailFragmentSharePressed(mData);
        } else if (v == mFullscreenButton) {
            fullscreenButtonPressed(v);
        }
    }

    private void loadInterstitialAd() {
        // Returns without loading while an ad is still held. The load callback stores the ad, and
        // each full-screen callback clears it again.
        if (mInterstitialAd == null) {
            AdRequest adRequest;

            if (!mPersonalizedAds) {
                // request non-personalized ads
                Bundle extras = new Bundle();
                extras.putString("npa", "1");

                adRequest = new AdRequest.Builder()
                        .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                        .build();
            } else {
                adRequest = new AdRequest.Builder().build();
            }

            Context context = getContext();
            if (context == null) return;

            InterstitialAd.load(context, INTERSTITIAL_AD_UNIT, adRequest, new InterstitialAdLoadCallback() {
                @Override
                public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                    super.onAdLoaded(interstitialAd);

                    mInterstitialAd = interstitialAd;
                    mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                        @Override
                        public void onAdShowedFullScreenContent() {
                            super.onAdShowedFullScreenContent();
                            mInterstitialAd = null;
                        }

                        @Override
                        public void onAdDismissedFullScreenContent() {
                            super.onAdDismissedFullScreenContent();

                            // Only a dismissal moves the save countdown. Showing or a failure to
                            // show just drops the ad. The context here is the one captured when
                            // the load began.
                            PreferencesUtil.decreaseSaveInterstitialAdCountdown(context, context.getSharedPreferences("APP_PREFERENCES", Context.MODE_PRIVATE));
                            mInterstitialAd = null;
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                            super.onAdFailedToShowFullScreenContent(adError);
                            mInterstitialAd = null;
                        }
                    });
                }

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    super.onAdFailedToLoad(loadAdError);
                    mInterstitialAd = null;
                }
            });
        }
    }

    void updateVideoProgress(int videoPosition) {
        // The position is in milliseconds, the same unit as the seek bar maximum, so it maps
        // directly: 42500 fills the bar up to 42.5 s and the label shows 42 s plus the duration
        // suffix.
        mVideoSeekBar.setProgress(videoPosition);

        updateTimeView(videoPosition);
    }

    private void updateTimeView(int position) {
        // Integer division truncates to whole seconds before formatting.
        mVideoTimeView.setText(MiscUtils.getTimeString(position / 1000) + mDurationString);
    }

    private void setControlsEnabled(boolean enabled) {
        // When disabled, controls are dimmed to half opacity and made unclickable. The centre icon
        // shows only when enabled and not yet played, and texture taps are removed.
        mPreparingVideoMessageView.setVisibility(enabled ? View.GONE : View.VISIBLE);
        mVideoIcon.setAlpha(enabled && !mVideoWasPlayed ? 1.0f : 0.0f);

        mFullscreenButton.setAlpha(enabled ? 1.0f : 0.5f);
        mFullscreenButton.setEnabled(enabled);

        mVideoPlayButton.setAlpha(enabled ? 1.0f : 0.5f);
        mVideoPlayButton.setEnabled(enabled);

        mVideoSeekBar.setAlpha(enabled ? 1.0f : 0.5f);
        mVideoSeekBar.setEnabled(enabled);

        mVideoTextureView.setOnClickListener(enabled ? (view -> playPressed()) : null);
    }

    void setSaveEnabled(boolean enabled) {
        mSaveButton.setAlpha(enabled ? 1.0f : 0.5f);
        mSaveButton.setEnabled(enabled);
    }

    void setShareEnabled(boolean enabled) {
        mShareButton.setAlpha(enabled ? 1.0f : 0.5f);
        mShareButton.setEnabled(enabled);
    }

    long getMeasurementId() {
        // Returns -1 when no data has been set.
        return mData != null ? mData.getID() : -1;
    }

    String getMeasurementTitle() {
        return mData != null ? mData.getTitle() : null;
    }

    MeasurementData getMeasurementData() {
        return mData;
    }

    /**
     * Moves between the normal and fullscreen layouts of the same orientation by applying the
     * target layout's constraints to the existing ConstraintLayout. The views, including the
     * TextureView and its surface, stay in place and the change animates over 200 ms.
     */
    public void fullscreenButtonPressed(View v) {
        ImageButton button = (ImageButton) v;

        Transition tr = new AutoTransition();
        tr.setDuration(200);

        if (mIsFullscreen) {
            mIsFullscreen = false;

            int layout = (mData.getOrientation() == Camera2Fragment.Orientation.PORTRAIT)
                    ? R.layout.activity_result_portrait
                    : R.layout.activity_result_landscape;

            mConstraintSet.clone(getContext(), layout);

            // Applying a cloned set takes alpha and visibility from the layout resource. The
            // played-video icon alpha and the NEW-mode delete-button visibility are set again here
            // so they match what onViewCreated set.
            if (mVideoWasPlayed) mConstraintSet.setAlpha(R.id.video_play_icon, 0.0f);
            if (mMode == DataActivity.DisplayMode.NEW) {
                mConstraintSet.setVisibility(R.id.result_delete_button, View.GONE);
            }

            button.setImageDrawable(mEnterFullscreenDrawable);
        } else {
            mIsFullscreen = true;

            int layout;

            if (mData.getOrientation() == Camera2Fragment.Orientation.PORTRAIT) {
                layout = R.layout.activity_result_portrait_fullscreen;
            } else {
                layout = R.layout.activity_result_landscape_fullscreen;
            }


            mConstraintSet.clone(getContext(), layout);

            if (mVideoWasPlayed) mConstraintSet.setAlpha(R.id.video_play_icon, 0.0f);

            button.setImageDrawable(mExitFullscreenDrawable);
        }

        // beginDelayedTransition must come before applyTo, so that the constraint change is
        // captured and animated.
        TransitionManager.beginDelayedTransition(mLayout, tr);

        mConstraintSet.applyTo(mLayout);
    }

    public void playPressed() {
        mListener.detailFragmentPlayPauseVideo();
    }

    private void setDurationAndFileSize(long bytes, int durationMillis) {
        // Kilobytes use integer division, and anything above 1024 KB is shown as MB. For example,
        // 5242880 bytes is 5120 KB and shows as 5.0 MB, while 800000 bytes shows as 781 KB.
        long fileSize = bytes / 1024;
        if (fileSize > 1024) {
            mVideoFileSizeView.setText(getString(R.string.file_size_mb, (fileSize / 1024.0f)));
        } else {
            mVideoFileSizeView.setText(getString(R.string.file_size_kb, fileSize));
        }

        int duration = durationMillis / 1000;

        // The seek bar maximum is in milliseconds to match the player positions. The label text
        // resets to the start.
        mVideoSeekBar.setMax(durationMillis);
        mDurationString = " / " + MiscUtils.getTimeString(duration);

        updateTimeView(0);
    }

    private void setVideoTransform() {
        float w = mVideoTextureView.getWidth();
        float h = mVideoTextureView.getHeight();
        // Before layout the view has no size. The size is published again once the surface is
        // available, and the transform is set then.
        if (w == 0 || h == 0) {
            return;
        }

        Matrix matrix = new Matrix();
        // A TextureView stretches its content to fill the view, so one axis is shrunk and centred
        // to restore the clip's aspect ratio. For example, a 1920x1080 clip in a 1000x1000 view
        // gives 1.778 against 1.0, scales y to 0.5625 and shifts it down by (1000 - 562.5) / 2 =
        // 218.75.
        float clipAspectRatio = (float) mVideoWidth / mVideoHeight;
        float viewAspectRatio = w / h;

        // A clip narrower than the view scales x instead. For example, 1080x1920 in 1000x1000
        // scales x to 0.5625 and shifts it right by 218.75.
        if (clipAspectRatio < viewAspectRatio) {
            float scale = clipAspectRatio / viewAspectRatio;

            matrix.setScale(scale, 1.0f);
            matrix.postTranslate((w - (h * clipAspectRatio)) * 0.5f, 0);
        } else {
            float scale = viewAspectRatio / clipAspectRatio;

            matrix.setScale(1.0f, scale);
            matrix.postTranslate(0, (h - (w / clipAspectRatio)) * 0.5f);
        }

        mVideoTextureView.setTransform(matrix);
        mVideoTextureView.invalidate();
    }

    void saveProgressUpdate(int progress) {
        // The overlay is revealed on the first progress update. Later updates only move the bar.
        if (mSaveOverlay != null && mSaveOverlay.getVisibility() != View.VISIBLE) {
            mSaveOverlay.setVisibility(View.VISIBLE);
            mSaveProgressBar.setVisibility(View.VISIBLE);
            mSaveProgressLabel.setVisibility(View.VISIBLE);
        }
        if (mSaveProgressBar != null) {
            mSaveProgressBar.setProgress(progress);
        }
    }

    void saveFailed() {
        if (mSaveOverlay != null) {
            mSaveOverlay.setVisibility(View.GONE);
            mSaveProgressBar.setVisibility(View.GONE);
            mSaveProgressLabel.setVisibility(View.GONE);
        }
    }

    void saveCompleted(MeasurementData data) {
        // From here the fragment treats the item as stored: the mode becomes NEW_SAVED, mData is
        // replaced by the record the host passes in, save becomes rename, and delete appears.
        mMode = DataActivity.DisplayMode.NEW_SAVED;
        this.mData = data;

        TextView saveTextView = mLayout.findViewById(R.id.save_button_label);
        saveTextView.setText(R.string.rename_video_button);

        boolean landscapeMode = mData.getOrientation() != Camera2Fragment.Orientation.PORTRAIT && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

        mSaveButton.setImageResource(landscapeMode ? R.drawable.rename_button_layer_list_48px : R.drawable.rename_button_layer_list);

        ImageButton deleteButton = mLayout.findViewById(R.id.result_delete_button);
        deleteButton.setVisibility(View.VISIBLE);
        deleteButton.setOnClickListener(view -> mListener.detailFragmentDeletePressed(mData.getID()));

        if (mSaveOverlay != null) {
            mSaveOverlay.setVisibility(View.GONE);
            mSaveProgressBar.setVisibility(View.GONE);
            mSaveProgressLabel.setVisibility(View.GONE);
        }

        // Ad pacing: above zero, each save lowers the countdown, so a countdown of 2 reaches 0
        // after two saves. At zero or below, a loaded interstitial is shown and its dismissal
        // lowers the countdown. If no ad is loaded, nothing changes.
        Context context = getContext();
        if (context != null) {
            SharedPreferences preferences = context.getSharedPreferences("APP_PREFERENCES", Context.MODE_PRIVATE);
            int saveAdCountdown = PreferencesUtil.getSaveInterstitialAdCountdown(context, preferences);

            if (saveAdCountdown <= 0) {
                if (mInterstitialAd != null) {
                    FragmentActivity activity = getActivity();
                    if (activity == null) {
                        return;
                    }

                    mInterstitialAd.show(activity);
                }
            } else {
                PreferencesUtil.decreaseSaveInterstitialAdCountdown(context, preferences);
            }
        }
    }

    void renameCompleted(String newTitle) {
        // The file name is derived from the title, so "Concert" becomes "Concert.mp4". mData must
        // be non-null.
        mData.setTitle(newTitle);
        mData.setVideoFilename(newTitle + ".mp4");
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // The surface is handed to the host, which renders playback onto it. The view model then
        // publishes the size that drives setVideoTransform.
        mListener.detailFragmentSurfaceTextureAvailable(surface);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        setVideoTransform();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning true lets the TextureView release the SurfaceTexture itself once the host has
        // been told to stop using it.
        mListener.detailFragmentSurfaceTextureDestroyed();

        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    /**
     * Callbacks the host activity must implement. The fragment forwards user actions and surface
     * lifetime through them, and never touches the player itself.
     */
    public interface DetailFragmentListener {
        void detailFragmentBackPressed();

        void detailFragmentSharePressed(MeasurementData dataItem);

        void detailFragmentSavePressed(String measurementTitle);

        void detailFragmentDeletePressed(long measurementId);

        void detailFragmentPlayPauseVideo();

        void detailFragmentSeekVideo(int videoPosition);

        void detailFragmentSurfaceTextureAvailable(SurfaceTexture surface);

        void detailFragmentSurfaceTextureDestroyed();
    }
}
