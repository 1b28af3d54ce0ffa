/*
 * Shows one noise measurement, either freshly recorded or already stored: its decibel figures,
 * date, address, four effect levels, and audio or video playback with a measurement history graph.
 * The data, mode, type, file URIs and read permission arrive as arguments and can be replaced by
 * saved state; onCreate loads the measurement samples for audio, and onCreateView resolves the
 * media file and wires it to CustomMediaControls. The controls call back onPlayerPlay,
 * onPlayerPause, onPlayerCompletion and onPlayerSeek, which drive the play icon fade, the effect
 * icon animation and the history view. The host activity must implement
 * OnDetailsFragmentInteractionListener; it receives title edits, save, fullscreen and info
 * requests, and can switch the fragment to display mode through the set*Path methods.
 */
package com.pribezo.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.location.Location;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.ResultReceiver;
import android.provider.MediaStore;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.collection.ArrayMap;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.obroro.decibel.sounddetector.noicedetector.soundmeter.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Locale;

/**
 * Serves as the click listener for the play icon, the video overlay, the fullscreen button and the
 * four effect icons, as the save dialog's listener, and as the media controls' play and pause
 * listener.
 */
public class DetailsFragment extends Fragment implements View.OnClickListener,
    SaveEntryFragment.SaveEntryListener, CustomMediaControls.PlayPauseListener {

  /**
   * Title and file names are changed in place by onFinishEntry and the set*Path methods, and the
   * object is written back in onSaveInstanceState.
   */
  private NoiseData mData;

  /**
   * "mode_new" reads media and measurements from temp URIs, and "mode_display" resolves them from
   * the stored filenames; each set*Path call switches it to "mode_display".
   */
  private String mMode;
  /**
   * Either "data_type_audio" or "data_type_video"; equals is called on it in most lifecycle
   * methods, so it must be non-null after onCreate.
   */
  private String mDataType;
  private Uri mTempFileUri;

  private OnDetailsFragmentInteractionListener mListener;

  private CustomVideoView mVideoView;
  private ImageView mThumbnail;
  private ImageView mPlayButton;
  private Animation mPlayButtonAnimation;

  /**
   * Created only in the audio branch of onCreateView and released in onDetach; it stays null for
   * video.
   */
  private MediaPlayer mAudioPlayer = null;

  private ConfidenceStarsView mConfidenceView;
  private CustomMediaControls mControls;

  private SavedHistoryView mHistoryView;

  private ImageView mDisturbanceIcon, mCognitiveIcon, mHealthIcon, mHearingIcon;
  private TextView mDisturbanceText, mCognitiveText, mHealthText, mHearingText;
  /**
   * Each level indexes both mEffectsColors and mEffectsStrings, so it must lie in 0..4.
   */
  private int mDisturbanceLevel = 0, mCognitiveLevel = 0, mHealthLevel = 0, mHearingLevel = 0;

  /**
   * Loaded in onCreate for audio only; the history graph is fed only when there is more than one
   * sample.
   */
  private float mMeasurements[];
  private Uri mMeasurementsTempFileUri;

  /**
   * Set by setDurationFileSize and passed to onSave, so it stays 0 when no media file was found.
   */
  private long mFileSizeBytes = 0;

  /**
   * Cleared once the video has first been prepared; onResume installs its resume-seek listener
   * only after that.
   */
  private boolean mFirstPlay = true;
  private int mResumePosition;

  private File mVideoFile;

  private boolean mReadPermission;

  private Location mLastLocation = null;
  private TextView mLocationView;
  private AddressResultReceiver mAddressResultReceiver;

  /**
   * Set on completion so that the next play restarts the history animation at 0 rather than at the
   * player's end position; a seek or the next play clears it.
   */
  private boolean mPlayReset = false;

  /**
   * Indexed by effect level, ordered off, none, low, medium, high.
   */
  private int[] mEffectsColors;
  private String[] mEffectsStrings;
  private Animation mEffectsAnimation;

  /**
   * True when the default language code starts with "ar"; it decides which end of each decibel
   * string formatDecibelValue shrinks.
   */
  private boolean mRightToLeft = false;

  /**
   * Only the first URI (measurementsTempFileUri) is stored as the measurements file, and only for audio;
   * tempFileUri is the recorded media file. dataType must not be null, since equals is called on
   * it.
   */
  public static DetailsFragment newInstance(NoiseData data, Uri measurementsTempFileUri, String mode,
      String dataType, Uri tempFileUri, boolean hasReadPermission) {

    DetailsFragment fragment = new DetailsFragment();

    Bundle args = new Bundle();
    args.putParcelable("KEY_SINGLE_DATA", data);
    args.putString("KEY_DISPLAY_MODE", mode);
    args.putString("KEY_DATA_TYPE", dataType);

    // For video, or when no measurements URI is given, the key is left out and onCreate keeps
    // mMeasurementsTempFileUri null.
    if (dataType.equals("data_type_audio") && measurementsTempFileUri != null) {
      args.putParcelable("KEY_MEASUREMENTS_TEMP_FILE_URI", measurementsTempFileUri);
    }

    args.putParcelable("KEY_TEMP_FILE_URI", tempFileUri);

    args.putBoolean("KEY_HAS_READ_PERMISSION", hasReadPermission);

    fragment.setArguments(args);

    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The arguments are read first and a saved state bundle then overwrites them, so a mode
    // switched to display by set*Path survives recreation.
    Bundle args = getArguments();
    if (args != null) {
      mData = args.getParcelable("KEY_SINGLE_DATA");
      mMode = args.getString("KEY_DISPLAY_MODE");
      mDataType = args.getString("KEY_DATA_TYPE");
      // mMode must be non-null whenever the type is audio, because equals is called on it here.
      if (mDataType != null && mDataType.equals("data_type_audio")
          && mMode.equals("mode_new")) {
        mMeasurementsTempFileUri = args.getParcelable("KEY_MEASUREMENTS_TEMP_FILE_URI");
      }
      mTempFileUri = args.getParcelable("KEY_TEMP_FILE_URI");
      mReadPermission = args.getBoolean("KEY_HAS_READ_PERMISSION", false);
    }

    if (savedInstanceState != null) {
      mData = savedInstanceState.getParcelable("KEY_SINGLE_DATA");
      mMode = savedInstanceState.getString("KEY_DISPLAY_MODE");
      mDataType = savedInstanceState.getString("KEY_DATA_TYPE");
      // In display mode the temp URIs are not restored and keep whatever the arguments held.
      if (mMode.equals("mode_new")) {
        mTempFileUri = savedInstanceState.getParcelable("KEY_TEMP_FILE_URI");
        if (mDataType.equals("data_type_audio")) {
          mMeasurementsTempFileUri =
              savedInstanceState.getParcelable("KEY_MEASUREMENTS_TEMP_FILE_URI");
        }
      }
      mReadPermission = savedInstanceState.getBoolean("KEY_HAS_READ_PERMISSION", false);
    }

    // New mode reads the samples from the temp URI's path. Display mode reads them from the stored
    // measurements filename directly inside the app's files directory.
    if (mDataType.equals("data_type_audio")) {
      try {
        // Get measurements from file
        String measurementsFilePath = null;

        if (mMode.equals("mode_new")) {
          if (mMeasurementsTempFileUri != null) {
            measurementsFilePath = mMeasurementsTempFileUri.getPath();
          }
        } else {
          measurementsFilePath = getContext().getFilesDir().getAbsolutePath() +
              File.separator + mData.getMeasurementsFilename();
        }

        // A path stays null only in new mode without a measurements URI; mMeasurements then stays
        // null, and the graph and playback animation are skipped.
        if (measurementsFilePath != null) {
          mMeasurements = DataAccessActivity.loadMeasurements(
              new FileInputStream(measurementsFilePath));
        }
      } catch (IOException e) {
        // A missing or unreadable file only logs (FileNotFoundException is an IOException),
        // leaving mMeasurements null.
        Log.e("PribeZo", e.getMessage());
      }
    }

    String currentLanguage = Locale.getDefault().getLanguage();
    mRightToLeft = currentLanguage.startsWith("ar");

    // A null location skips the address lookup in onCreateView.
    mLastLocation = mData.getLocation();

    mEffectsColors = new int[5];
    mEffectsColors[0] = ContextCompat.getColor(getContext(), R.color.effectsOff);
    mEffectsColors[1] = ContextCompat.getColor(getContext(), R.color.effectsNone);
    mEffectsColors[2] = ContextCompat.getColor(getContext(), R.color.effectsLow);
    mEffectsColors[3] = ContextCompat.getColor(getContext(), R.color.effectsMedium);
    mEffectsColors[4] = ContextCompat.getColor(getContext(), R.color.effectsHigh);

    mEffectsStrings = new String[5];
    // Level 0 has no label, so setIcons sets null text and the label shows nothing.
    mEffectsStrings[0] = null;
    mEffectsStrings[1] = getResources().getString(R.string.effect_none);
    mEffectsStrings[2] = getResources().getString(R.string.effect_low);
    mEffectsStrings[3] = getResources().getString(R.string.effect_medium);
    mEffectsStrings[4] = getResources().getString(R.string.effect_high);

    mEffectsAnimation = AnimationUtils.loadAnimation(getContext(),
        com.amap.api.navi.R.attr.amap_navi_color_hint_search_header_input);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    ConstraintLayout layout = (ConstraintLayout) inflater.inflate(R.layout.fragment_details,
        container, false);

    TextView tvAverage = layout.findViewById(R.id.detail_average);
    TextView tvMax = layout.findViewById(R.id.detail_max_peak);
    TextView tvMin = layout.findViewById(R.id.detail_min_peak);
    TextView tvDate = layout.findViewById(R.id.detail_date);
    mLocationView = layout.findViewById(R.id.detail_location);

    // The address is fetched asynchronously. The placeholder text stays until
    // AddressResultReceiver replaces it, and the Handler created here on the main thread receives
    // that result.
    if (mLastLocation != null) {
      mLocationView.setText(R.string.finding_address);

      mAddressResultReceiver = new AddressResultReceiver(new Handler());

      startAddressIntentService();
    }

    mControls = layout.findViewById(R.id.detail_player_controls);
    mControls.setListener(this);

    mConfidenceView = layout.findViewById(R.id.detail_confidence_view);
    mConfidenceView.setBlinking(false);

    mPlayButton = layout.findViewById(R.id.detail_play_icon);
    mThumbnail = layout.findViewById(R.id.detail_thumbnail);
    mVideoView = layout.findViewById(R.id.detail_videoview);
    mHistoryView = layout.findViewById(R.id.detail_historyview);

    ImageButton btnFullscreen = layout.findViewById(R.id.detail_fullscreen_button);
    View videoOverlay = layout.findViewById(R.id.detail_video_overlay);

    mDisturbanceIcon = layout.findViewById(R.id.disturbance_icon);
    mDisturbanceIcon.setOnClickListener(this);
    mDisturbanceText = layout.findViewById(R.id.disturbance_text);
    mCognitiveIcon = layout.findViewById(R.id.cognitive_icon);
    mCognitiveIcon.setOnClickListener(this);
    mCognitiveText = layout.findViewById(R.id.cognitive_text);
    mHealthIcon = layout.findViewById(R.id.health_icon);
    mHealthIcon.setOnClickListener(this);
    mHealthText = layout.findViewById(R.id.health_text);
    mHearingIcon = layout.findViewById(R.id.hearing_icon);
    mHearingIcon.setOnClickListener(this);
    mHearingText = layout.findViewById(R.id.hearing_text);

    // The levels come from the average decibel value only. Each of the four keys must be present,
    // because unboxing a missing entry throws.
    ArrayMap<String, Integer> effects = NoiseAnalyzer.getEffects(mData.getAverage());
    mDisturbanceLevel = effects.get("Disturbance");
    mCognitiveLevel = effects.get("Cognitive");
    mHealthLevel = effects.get("Health");
    mHearingLevel = effects.get("Hearing");

    // The first draw is static; the warning icons start pulsing only when onPlayerPlay calls
    // setIcons(true).
    setIcons(false);

    tvAverage.setText(formatDecibelValue(getString(R.string.decibel_a_value, mData.getAverage())));
    tvMax.setText(formatDecibelValue(getString(R.string.decibel_a_value, mData.getMax())));
    tvMin.setText(formatDecibelValue(getString(R.string.decibel_a_value, mData.getMin())));

    DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.LONG);
    DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
    // Long date and short time are joined with the platform line separator, so they show on two
    // lines.
    String date = dateFormat.format(mData.getDate()) + System.getProperty("line.separator") +
        timeFormat.format(mData.getDate());
    tvDate.setText(date);

    if (mDataType.equals("data_type_audio")) {
      mThumbnail.setVisibility(View.GONE);
      mVideoView.setVisibility(View.GONE);
      btnFullscreen.setVisibility(View.GONE);
      // INVISIBLE keeps the icon's layout space; the icon appears only while the fade runs and is
      // hidden again when it ends.
      mPlayButton.setVisibility(View.INVISIBLE);
      videoOverlay.setVisibility(View.GONE);
      videoOverlay.setOnClickListener(null);

      mPlayButtonAnimation = AnimationUtils.loadAnimation(getContext(),
          R.anim.play_icon_fade);
      mPlayButtonAnimation.setAnimationListener(new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {}

        @Override
        public void onAnimationEnd(Animation animation) {
          mPlayButton.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {}
      });

      mAudioPlayer = new MediaPlayer();

      File file = null;

      // Filenames starting with "a" live under the app's internal "audio" directory. Others are
      // read from the public Music/PribeZo folder, and only with read permission and mounted
      // storage. Otherwise file stays null and playback controls are disabled.
      if (mMode.equals("mode_new")) {
        // In new mode the temp URI must be non-null, since its path is read directly.
        file = new File(mTempFileUri.getPath());
      } else if (mMode.equals("mode_display")) {
        if (mData.getAudioFilename().startsWith("a")) {
          file = new File(getContext().getFilesDir().getAbsolutePath() + File.separator +
              "audio" + File.separator + mData.getAudioFilename());
        } else {
          if (mReadPermission) {
            String storageState = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(storageState) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState)) {
              file = new File(Environment.getExternalStoragePublicDirectory(
                  Environment.DIRECTORY_MUSIC) + File.separator + "PribeZo" +
                  File.separator + mData.getAudioFilename());
            }
          }
        }
      }

      // Duration, size and player preparation all run synchronously here. If prepare throws, it is
      // only logged and the controls never receive the player.
      if (file != null && file.exists()) {
        setDurationFileSize(file);
        try {
          mAudioPlayer.setDataSource(file.getAbsolutePath());
          mAudioPlayer.prepare();
          mControls.setMediaPlayer(mAudioPlayer);
        } catch (IOException e) {
          Log.e("PribeZo", e.getMessage());
        }
      } else {
        mControls.setEnabled(false, false);
      }

      // A single sample is not enough for a graph, so the history view is left unset.
      if (mMeasurements != null && mMeasurements.length > 1) {
        mHistoryView.setMeasurements(mMeasurements);
      }
    } else if (mDataType.equals("data_type_video")) {
      final FrameLayout frameLayout = layout.findViewById(R.id.detail_video_wrapper);
      mHistoryView.setVisibility(View.GONE);

      mPlayButtonAnimation = AnimationUtils.loadAnimation(getContext(),
          R.anim.play_icon_fade);
      // Video fades the icon by alpha instead of visibility, ending fully transparent.
      mPlayButtonAnimation.setAnimationListener(new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
          mPlayButton.setAlpha(1.0f);
        }

        @Override
        public void onAnimationEnd(Animation animation) {
          mPlayButton.setAlpha(0.0f);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
      });

      if (mMode.equals("mode_new")) {
        // mVideoFile is what the fullscreen button passes on, so it must be set before that button
        // is enabled.
        mVideoFile = new File(mTempFileUri.getPath());
      } else if (mMode.equals("mode_display")) {
        // Same lookup as for audio: internal "video" directory for names starting with "a",
        // otherwise public Movies/PribeZo.
        if (mData.getVideoFilename().startsWith("a")) {
          mVideoFile = new File(getContext().getFilesDir().getAbsolutePath() + File.separator +
              "video" + File.separator + mData.getVideoFilename());
        } else {
          if (mReadPermission) {
            String storageState = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(storageState) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState)) {
              mVideoFile = new File(Environment.getExternalStoragePublicDirectory(
                  Environment.DIRECTORY_MOVIES) + File.separator + "PribeZo" +
                  File.separator + mData.getVideoFilename());
            }
          }
        }
      }

      // When the file is absent, none of these listeners are registered, so the overlay and
      // fullscreen button stay inert.
      if (mVideoFile != null && mVideoFile.exists()) {
        setDurationFileSize(mVideoFile);
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
          @Override
          public void onPrepared(MediaPlayer mp) {
            // Show the video wrapper shortly after the video is prepared
            new Handler().postDelayed(new Runnable() {
              @Override
              public void run() {
                mVideoView.seekTo(0);
                frameLayout.setVisibility(View.VISIBLE);
                mFirstPlay = false;
              }
            }, 200);
          }
        });
        mVideoView.setVideoPath(mVideoFile.getAbsolutePath());
        mControls.setVideoView(mVideoView);

        btnFullscreen.setOnClickListener(this);
        videoOverlay.setOnClickListener(this);

        // The thumbnail covers the video until onPlayerPlay hides it; a null bitmap keeps the
        // layout's default image.
        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(mVideoFile.getAbsolutePath(),
            MediaStore.Video.Thumbnails.MINI_KIND);
        if (bitmap != null) {
          mThumbnail.setImageBitmap(bitmap);
        }
      } else {
        mControls.setEnabled(false, true);
        btnFullscreen.setVisibility(View.GONE);
        // A missing video leaves the play icon dimmed to 40% opacity as the only visual cue.
        mPlayButton.setAlpha(0.4f);
      }
    }

    return layout;
  }

  @Override
  public void onPause() {
    if (mDataType.equals("data_type_video")) {
      // The position is read before the controls pause, so onResume can seek back to it.
      mResumePosition = mVideoView.getCurrentPosition();
    }

    // Pauses playback of either type whenever the fragment leaves the foreground.
    mControls.pause();

    super.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();

    if (mDataType.equals("data_type_video")) {
      // Seek back to the saved position once the video is prepared again
      if (!mFirstPlay) {
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
          @Override
          public void onPrepared(MediaPlayer mp) {
            mVideoView.seekTo(mResumePosition);
          }
        });
      }
    }
  }

  /**
   * Duration comes from the file's metadata in milliseconds, with the entry's stored length as the
   * fallback. Confidence is one plus the index of the last limit the duration in seconds reaches,
   * and 0 if it reaches none. For example, 12345 ms gives 12.345 s, which is compared against each
   * entry of CONFIDENCE_LIMITS.
   */
  private void setDurationFileSize(File file) {
    MediaMetadataRetriever durationRetriever = new MediaMetadataRetriever();
    durationRetriever.setDataSource(file.getAbsolutePath());
    String metaDuration = durationRetriever.
        extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
    try {
      // The retriever is released before any parsing, so the metadata string is the only thing
      // kept from it.
      durationRetriever.release();
    } catch (IOException e) {
      Log.e("PribeZo", "metadata retriever release failed", e);
    }
    int duration;
    if (metaDuration != null) {
      duration = Integer.parseInt(metaDuration);
    } else {
      duration = (int) mData.getLength();
    }

    mFileSizeBytes = file.length();
    mControls.setMediaFileSize(mFileSizeBytes);
    mControls.setMediaDuration(duration);

    float dur = (float) duration / 1000;
    int confidence = 0;
    for (int i = 0; i < MeasureService.CONFIDENCE_LIMITS.length; i++) {
      if (dur >= MeasureService.CONFIDENCE_LIMITS[i]) {
        confidence = i + 1;
      }
    }
    mConfidenceView.setLevel(confidence);
  }

  @Override
  public void onClick(View v) {
    int id = v.getId();
    // The play icon and the video overlay both toggle between play and pause based on the
    // controls' current state.
    if (id == R.id.detail_play_icon) {
      if (mControls.isPlaying()) {
        mControls.pause();
      } else {
        mControls.play();
      }
    } else if (id == R.id.detail_video_overlay) {
      if (mControls.isPlaying()) {
        mControls.pause();
      } else {
        mControls.play();
      }
    } else if (id == R.id.detail_fullscreen_button) {
      if (mListener != null) {
        // mVideoFile is non-null here because the fullscreen listener is only registered after the
        // file was found.
        mListener.onFullscreenPressed(mVideoFile.getAbsolutePath());
      }

    } else if (id == R.id.disturbance_icon) {
      if (mListener != null) {
        // Indexes 0 to 3 name disturbance, cognitive, health and hearing in that order, each sent
        // with its current level.
        mListener.openInfoDialog(0, mDisturbanceLevel);
      }
    } else if (id == R.id.cognitive_icon) {
      if (mListener != null) {
        mListener.openInfoDialog(1, mCognitiveLevel);
      }
    } else if (id == R.id.health_icon) {
      if (mListener != null) {
        mListener.openInfoDialog(2, mHealthLevel);
      }
    } else if (id == R.id.hearing_icon) {
      if (mListener != null) {
        mListener.openInfoDialog(3, mHearingLevel);
      }
    }
  }

  public void showTitleEntryFragment() {
    // The dialog opens with the current title and a false flag. Its result returns through
    // onFinishEntry via the target fragment, with request code 300.
    SaveEntryFragment saveDialog = SaveEntryFragment.newInstance(mData.getTitle(), false);
    saveDialog.setTargetFragment(this, 300);
    saveDialog.show(getFragmentManager(), "fragment_save_entry");
  }

  @Override
  public void onPlayerPlay() {
    mPlayButton.setImageResource(R.drawable.icon_play_large);
    mPlayButton.startAnimation(mPlayButtonAnimation);

    // On every play, icons at level 2 or above start pulsing again.
    setIcons(true);

    if (mDataType.equals("data_type_audio") && mMeasurements != null) {
      if (mPlayReset) {
        mPlayReset = false;
        mHistoryView.startPlaybackAnimation(0);
      } else {
        // Resumes the graph at the played fraction: for example, 30000 ms into a 120000 ms file
        // starts it at 0.25. After a completion it starts at 0 instead, since the player position
        // may still sit at the end.
        mHistoryView.startPlaybackAnimation((float) mAudioPlayer.getCurrentPosition() /
            mAudioPlayer.getDuration());
      }
    } else if (mDataType.equals("data_type_video")) {
      // Hides the thumbnail on play so the video surface shows.
      mThumbnail.setVisibility(View.INVISIBLE);
    }
  }

  @Override
  public void onPlayerPause() {
    mPlayButton.setImageResource(R.drawable.icon_pause_large);
    mPlayButton.startAnimation(mPlayButtonAnimation);

    if (mDataType.equals("data_type_audio")) {
      mHistoryView.stopPlaybackAnimation();
    }
  }

  @Override
  public void onPlayerCompletion() {
    if (mDataType.equals("data_type_audio")) {
      // This only records the completion; the graph restart happens on the next play.
      mPlayReset = true;
      mHistoryView.stopPlaybackAnimation();
    }
  }

  @Override
  public void onPlayerSeek(float percent) {
    if (mDataType.equals("data_type_audio")) {
      if (mPlayReset) {
        // Clearing the flag makes the next play continue from the seek position rather than from
        // 0.
        mPlayReset = false;
      }
      mHistoryView.setProgress(percent);
    }
  }

  // Save title when edited
  @Override
  public void onFinishEntry(String title, boolean titleOnly) {
    // The title changes locally even when no listener is attached. titleOnly chooses between a
    // rename and a full save, which also carries the file size.
    mData.setTitle(title);
    if (mListener == null) {
      return;
    }
    if (titleOnly) {
      mListener.onTitleChange(title);
    } else {
      // Trigger the save action
      mListener.onSave(title, mFileSizeBytes);
    }
  }

  @Override
  public void onFinishExportEntry(String title) {

  }

  @Override
  public void onAttach(Context context) {
    // Throws unless the host implements the listener, which onDetach relies on being non-null. The
    // host is told of both attach and detach.
    super.onAttach(context);

    // Lock orientation
    if (getActivity().getResources().getConfiguration().orientation !=
        ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
      getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    if (context instanceof OnDetailsFragmentInteractionListener) {
      mListener = (OnDetailsFragmentInteractionListener) context;
      mListener.onDetailsFragmentAttached(true);
    } else {
      throw new RuntimeException(context.toString()
          + " must implement OnDetailsFragmentInteractionListener");
    }
  }

  @Override
  public void onDetach() {
    super.onDetach();

    if (mAudioPlayer != null) {
      // This is the only place the player is released; after it, set*Path must not be called.
      mAudioPlayer.release();
    }

    mListener.onDetailsFragmentAttached(false);
    mListener = null;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // These keys mirror those read in onCreate; the temp URIs are written only in new mode.
    outState.putParcelable("KEY_SINGLE_DATA", mData);

    outState.putString("KEY_DISPLAY_MODE", mMode);
    outState.putString("KEY_DATA_TYPE", mDataType);
    if (mMode.equals("mode_new")) {
      outState.putParcelable("KEY_TEMP_FILE_URI", mTempFileUri);
      if (mDataType.equals("data_type_audio")) {
        outState.putParcelable("KEY_MEASUREMENTS_TEMP_FILE_URI", mMeasurementsTempFileUri);
      }
    }
    outState.putBoolean("KEY_HAS_READ_PERMISSION", mReadPermission);
  }

  /**
   * Implemented by the host activity, which onAttach enforces. onDetailsFragmentAttached receives
   * true on attach and false on detach.
   */
  public interface OnDetailsFragmentInteractionListener {
    void onDetailsFragmentAttached(boolean attached);

    void onTitleChange(String title);

    void onSave(String title, long filesize);

    void onFullscreenPressed(String videoFilePath);

    void openInfoDialog(int index, int level);
  }

  /**
   * Shrinks the unit part to 75% size. Left-to-right strings shrink their last six characters, so
   * a ten-character string is shrunk from index 4 to 10. Right-to-left strings shrink their first
   * five characters. The text must be at least six characters long, or the span start falls below
   * zero.
   */
  private SpannableStringBuilder formatDecibelValue(String formattedText) {
    SpannableStringBuilder builder = new SpannableStringBuilder(formattedText);

    if (mRightToLeft) {
      builder.setSpan(new RelativeSizeSpan(0.75f), 0, 5, 0);
    } else {
      builder.setSpan(new RelativeSizeSpan(0.75f), formattedText.length() - 6,
          formattedText.length(), 0);
    }
    return builder;
  }

  private void startAddressIntentService() {
    // Create an intent for passing to the intent service responsible for fetching the address.
    Intent intent = new Intent(getContext(), FetchAddressIntentService.class);
    intent.putExtra("com.pribezo.app.RECEIVER", mAddressResultReceiver);
    intent.putExtra("com.pribezo.app.LOCATION_DATA_EXTRA", mLastLocation);
    getContext().startService(intent);
  }

  /**
   * Ignores the result code and leaves the placeholder when no address string is returned; the
   * mLocationView null check covers results that arrive before the view is bound.
   */
  public class AddressResultReceiver extends ResultReceiver {
    AddressResultReceiver(Handler handler) {
      super(handler);
    }

    /**
     * Handles a callback from the task responsible for fetching the address given a
     * latitude and longitude.
     */
    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
      String addressOutput = resultData.getString("com.pribezo.app.RESULT_ADDRESS_STRING");

      if (addressOutput != null) {
        if (mLocationView != null) {
          mLocationView.setText(addressOutput);
        }
      }
    }
  }

  /**
   * Points the fragment at a stored video and switches it to display mode, pausing any playback
   * first. The thumbnail, duration and confidence are not recomputed.
   */
  public void setVideoPath(String path, String filename, boolean hasReadPermission) {
    mMode = "mode_display";

    mData.setVideoFilename(filename);

    if (mControls.isPlaying()) {
      mControls.pause();
    }

    mVideoView.setVideoPath(path);
    mVideoFile = new File(path);

    mReadPermission = hasReadPermission;
  }

  /**
   * Repoints the existing player at a stored audio file, so it must only be called on an audio
   * fragment, where mAudioPlayer exists. The reset is needed because MediaPlayer accepts
   * setDataSource only in its idle state.
   */
  public void setAudioPath(String path, String filename, boolean hasReadPermission) {
    mMode = "mode_display";

    mData.setAudioFilename(filename);
    if (mControls.isPlaying()) {
      mControls.pause();
    }

    mAudioPlayer.reset();
    try {
      mAudioPlayer.setDataSource(path);
      mAudioPlayer.prepare();
    } catch (IOException e) {
      // A failed prepare only logs, leaving the player unprepared.
      Log.e("PribeZo", e.getMessage());
    }

    mReadPermission = hasReadPermission;
  }

  /**
   * Only records the filename; samples already loaded are not reread until onCreate runs again.
   */
  public void setMeasurementsPath(String filename) {
    mMode = "mode_display";

    mData.setMeasurementsFilename(filename);
  }

  /**
   * Tints all four icons and sets their labels by level. Only the disturbance icon swaps its
   * drawable, choosing the "none" variant below level 2. With animate true, icons at level 2 or
   * above pulse and the others have their animation cleared.
   */
  private void setIcons(boolean animate) {
    mDisturbanceIcon.setColorFilter(mEffectsColors[mDisturbanceLevel]);
    mCognitiveIcon.setColorFilter(mEffectsColors[mCognitiveLevel]);
    mHealthIcon.setColorFilter(mEffectsColors[mHealthLevel]);
    mHearingIcon.setColorFilter(mEffectsColors[mHearingLevel]);

    if (mDisturbanceLevel < 2) {
      mDisturbanceIcon.setImageDrawable(getContext().getDrawable(R.drawable.disturbance_icon_none_alt));
    } else {
      mDisturbanceIcon.setImageDrawable(getContext().getDrawable(R.drawable.disturbance_icon_alt));
    }

    if (animate) {
      if (mDisturbanceLevel < 2) {
        mDisturbanceIcon.clearAnimation();
      } else {
        mDisturbanceIcon.startAnimation(mEffectsAnimation);
      }

      if (mCognitiveLevel < 2) {
        mCognitiveIcon.clearAnimation();
      } else {
        mCognitiveIcon.startAnimation(mEffectsAnimation);
      }

      if (mHealthLevel < 2) {
        mHealthIcon.clearAnimation();
      } else {
        mHealthIcon.startAnimation(mEffectsAnimation);
      }

      if (mHearingLevel < 2) {
        mHearingIcon.clearAnimation();
      } else {
        mHearingIcon.startAnimation(mEffectsAnimation);
      }
    }

    mDisturbanceText.setText(mEffectsStrings[mDisturbanceLevel]);
    mCognitiveText.setText(mEffectsStrings[mCognitiveLevel]);
    mHealthText.setText(mEffectsStrings[mHealthLevel]);
    mHearingText.setText(mEffectsStrings[mHearingLevel]);
  }
}
