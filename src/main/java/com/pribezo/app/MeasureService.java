/*
 * Runs noise measurement as a foreground Android service: a NoiseAnalyzer built with this service
 * reports levels through the AnalyzerListener callbacks, and the service republishes them, plus
 * periodic LAeq averages, as local broadcasts named by the BROADCAST_ constants, with the payload
 * under BROADCAST_DATA. Clients either start it with the START_ extras read in onStartCommand or
 * bind to it and call its public methods through MeasureBinder. Timed work runs as self-reposting
 * runnables on one background HandlerThread, so those runnables run one at a time. startAnalyzer
 * and resetAnalyzer restart that schedule from a common start time, while stopAnalyzer and
 * onDestroy remove it.
 */
package com.pribezo.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obroro.decibel.sounddetector.noicedetector.soundmeter.R;

import java.util.ArrayList;
import java.util.Date;

public class MeasureService extends Service implements NoiseAnalyzer.AnalyzerListener {
    /**
     * Shared by startForeground and every notify call, so each update replaces the one ongoing
     * notification instead of adding another.
     */
    private static final int NOTIFICATION_ID = 777;
    public static final String CHANNEL_ID = "com.pribezo.app.measureservice.CHANNEL_ID";

    /**
     * Extra keys read by onStartCommand; each is applied only when present, except calibration,
     * which falls back to 0.
     */
    public static final String START_CALIBRATION = "com.pribezo.app.measureservice.CALIBRATION";
    public static final String START_TEMP_FILE_URI = "com.pribezo.app.measureservice.TEMP_FILE_URI";
    public static final String START_START_ANALYZER = "com.pribezo.app.measureservice.START_ANALYZER";
    public static final String START_WEIGHTING_MODE = "com.pribezo.app.measureservice.WEIGHTING_MODE";
    public static final String START_OUTPUT_MODE = "com.pribezo.app.measureservice.OUTPUT_MODE";
    public static final String START_RESET_MIN_MAX_TIMER = "com.pribezo.app.measureservice.RESET_MIN_MAX_TIMER";

    /**
     * Period in milliseconds of the tick, LAeq and notification runnables, the delay before
     * min/max tracking is enabled, and the window length for SLOW and PEAK update modes.
     */
    public static final int UPDATE_TIME = 1000;
    /**
     * Periods in milliseconds of the long and short average broadcasts; TickRunnable counts down
     * to them.
     */
    public static final int LONG_LAEQ_TIME = 60000;
    public static final int SHORT_LAEQ_TIME = 10000;
    /**
     * Elapsed seconds since mStartTime at which the confidence level steps up, so the level runs
     * from 0 to at most 5. For example, after 130 s it is 2, because the 10 and 120 thresholds
     * have been passed.
     */
    public static final int[] CONFIDENCE_LIMITS = new int[]{10, 120, 300, 600, 1800};
    /**
     * The two stop actions also back the notification's PendingIntents, which go out as system
     * broadcasts rather than through LocalBroadcastManager.
     */
    public static final String BROADCAST_CONFIDENCE = "com.pribezo.app.measureservice.BROADCAST_CONFIDENCE";
    public static final String BROADCAST_RECORDING_STOP = "com.pribezo.app.measureservice.BROADCAST_RECORDING_STOP";
    public static final String BROADCAST_MEASURING_STOP = "com.pribezo.app.measureservice.BROADCAST_MEASURING_STOP";
    public static final String BROADCAST_CURRENT = "com.pribezo.app.measureservice.BROADCAST_CURRENT";
    public static final String BROADCAST_CURRENT_AVERAGED = "com.pribezo.app.measureservice.BROADCAST_CURRENT_AVERAGED";
    public static final String BROADCAST_LONG_LAEQ = "com.pribezo.app.measureservice.BROADCAST_LONG_LAEQ";
    public static final String BROADCAST_SHORT_LAEQ = "com.pribezo.app.measureservice.BROADCAST_SHORT_LAEQ";
    public static final String BROADCAST_LAEQ = "com.pribezo.app.measureservice.BROADCAST_LAEQ";
    public static final String BROADCAST_MAX = "com.pribezo.app.measureservice.BROADCAST_MAX";
    public static final String BROADCAST_MINMAX_ENABLED = "com.pribezo.app.measureservice.BROADCAST_MINMAX_ENABLED";
    public static final String BROADCAST_MIN = "com.pribezo.app.measureservice.BROADCAST_MIN";
    /**
     * Payload key whose type depends on the action: double for current, averaged, max, min and
     * LAeq values, int for confidence and float[] for FFT.
     */
    public static final String BROADCAST_DATA = "com.pribezo.app.measureservice.INTENT_DATA";
    public static final String BROADCAST_TICK = "com.pribezo.app.measureservice.BROADCAST_TICK";
    /**
     * Extra keys on BROADCAST_TICK holding the seconds left until the next short and long average
     * broadcast.
     */
    public static final String BROADCAST_SHORT_LAEQ_TICK = "com.pribezo.app.measureservice.BROADCAST_SHORT_LAEQ_TICK";
    public static final String BROADCAST_LONG_LAEQ_TICK = "com.pribezo.app.measureservice.BROADCAST_LONG_LAEQ_TICK";
    public static final String BROADCAST_INITIALIZATION_FAILURE = "com.pribezo.app.measureservice.BROADCAST_INITIALIZATION_FAILURE";
    public static final String BROADCAST_FFT = "com.pribezo.app.measureservice.BROADCAST_FFT";

    /**
     * Handed to every binding client; getService gives direct access to this instance.
     */
    private final IBinder mBinder = new MeasureBinder();
    
    /**
     * Created in the first onStartCommand. getLevel, getLAeq, getWeightingMode, startRecording,
     * stopRecording, startAnalyzer and the timed runnables use it without a null check, so they
     * need a start command to have run first.
     */
    private NoiseAnalyzer mAnalyzer;
    /**
     * Targets of the notification action; mAction.actionIntent switches between them as recording
     * starts and stops.
     */
    private PendingIntent mStopIntent;
    private PendingIntent mRecordingIntent;
    private NotificationCompat.Action mAction;
    /**
     * Start of the current measurement, set by startAnalyzer and resetAnalyzer; the confidence
     * level and unlimited recording time count from here.
     */
    private long mStartTime;
    /**
     * Used only for the countdown of limited-length recordings.
     */
    private long mRecordingStartTime;
    private Uri mTempFileUri;
    /**
     * Last LAeq read by LAeqRunnable, cached so NotificationRunnable can show it without querying
     * the analyzer again.
     */
    private double mLAeq;
    /**
     * Number of CONFIDENCE_LIMITS thresholds passed so far, which is also the index of the next
     * one to check.
     */
    private int mConfidenceLevel = 0;
    /**
     * Labels derived from the weighting mode and shown in the notification text; both are
     * refreshed on every mode change.
     */
    private String mLeqString = "LAeq";
    private String mWeightingString = "dB(A)";

    private NotificationManager mNotificationManager;
    private NotificationCompat.Builder mNotificationBuilder;
    private HandlerThread mTimerHandlerThread;
    private Handler mTimerHandler;
    private NotificationRunnable mNotificationRunnable;
    private MinMaxRunnable mMinMaxRunnable;
    private LAeqRunnable mLAeqRunnable;
    private ShortAverageRunnable mShortAverageRunnable;
    private LongAverageRunnable mLongAverageRunnable;
    private TickRunnable mTickRunnable;

    /**
     * Set by startRecording for a positive length; cleared by stopRecording or once TickRunnable
     * finds the time is up.
     */
    private boolean mLimitedLengthRecording = false;
    private long mRecordingLengthMillis;

    /**
     * Deferred request for min/max tracking, consumed by the next successful startAnalyzer.
     */
    private boolean mResetMinMaxTimerOnStart = false;
    /**
     * FAST needs no buffer; mUpdateBuffer exists only after setUpdateMode has selected SLOW or
     * PEAK.
     */
    private UpdateMode mUpdateMode = UpdateMode.FAST;

    /**
     * Samples gathered during the current SLOW or PEAK window; null until one of those modes is
     * selected.
     */
    private ArrayList<Double> mUpdateBuffer;
    /**
     * Start of the current SLOW or PEAK window, in wall-clock milliseconds.
     */
    private long mPreviousUpdateTime;

    @Override
    public void onCreate() {
        super.onCreate();
        // A single background looper for all timed runnables; onDestroy quits it after removing
        // their callbacks.
        mTimerHandlerThread = new HandlerThread("com.pribezo.app.MeasureServiceHandlerThread");
        mTimerHandlerThread.start();
        mTimerHandler = new Handler(mTimerHandlerThread.getLooper());

        // Each runnable is created once and reused, because removeCallbacks cancels pending posts
        // by object identity.
        mShortAverageRunnable = new ShortAverageRunnable();
        mLongAverageRunnable = new LongAverageRunnable();
        mTickRunnable = new TickRunnable();

        mLAeqRunnable = new LAeqRunnable();
        mNotificationRunnable = new NotificationRunnable();
        mMinMaxRunnable = new MinMaxRunnable();

        // Tapping the notification opens the activity as a new task.
        Intent notIntent = new Intent(this, Main3Activity.class);
        notIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // All three PendingIntents use request code 0 and flags 0; the two broadcast ones differ
        // by action, so the system keeps them distinct.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                notIntent, 0);

        Intent stopRecordingIntent = new Intent(BROADCAST_RECORDING_STOP);
        mRecordingIntent = PendingIntent.getBroadcast(this, 0,
                stopRecordingIntent, 0);

        Intent stopMeasuringIntent = new Intent(BROADCAST_MEASURING_STOP);
        mStopIntent = PendingIntent.getBroadcast(this, 0,
                stopMeasuringIntent, 0);

        // A single Action object that is later mutated in place; the changes appear only after the
        // builder is rebuilt and notify is called.
        mAction = new NotificationCompat.Action(R.drawable.baseline_stop_black_24, getString(R.string.notification_action_stop_measuring),
                mStopIntent);

        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Create the notification channel (Oreo+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.notification_channel_name);
            String description = getString(R.string.notification_channel_description);
            // Low importance, no vibration and setOnlyAlertOnce keep the once-per-second refreshes
            // silent.
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);
            channel.enableVibration(false);
            mNotificationManager.createNotificationChannel(channel);
        }

        // The initial notification shows the paused title and 0.0; startForeground in
        // onStartCommand posts it.
        mNotificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(getString(R.string.notification_content_title_paused))
                .setContentText("0.0 " + mWeightingString)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOnlyAlertOnce(true)
                .setSmallIcon(R.drawable.notification_icon)
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .addAction(mAction);
    }

    /**
     * A null intent stops the service; the analyzer is still set up with default modes.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Defaults used when the intent is null or the extra is absent.
        float calibration = 0;
        boolean startAnalyzer = true;
        NoiseAnalyzer.WeightingMode weightingMode = NoiseAnalyzer.WeightingMode.A;
        NoiseFFT.OutputMode fftMode = NoiseFFT.OutputMode.OCTAVE_THIRD;
        if (intent != null) {
            calibration = intent.getFloatExtra(START_CALIBRATION, 0f);
            if (intent.hasExtra(START_TEMP_FILE_URI))
                mTempFileUri = Uri.parse(intent.getStringExtra(START_TEMP_FILE_URI));
            if (intent.hasExtra(START_START_ANALYZER))
                startAnalyzer = intent.getBooleanExtra(START_START_ANALYZER, true);
            if (intent.hasExtra(START_WEIGHTING_MODE))
                weightingMode = (NoiseAnalyzer.WeightingMode) intent.getSerializableExtra(START_WEIGHTING_MODE);
            if (intent.hasExtra(START_OUTPUT_MODE))
                fftMode = (NoiseFFT.OutputMode) intent.getSerializableExtra(START_OUTPUT_MODE);
            if (intent.hasExtra(START_RESET_MIN_MAX_TIMER))
                mResetMinMaxTimerOnStart = intent.getBooleanExtra(START_RESET_MIN_MAX_TIMER, true);
        } else {
            stopForeground(true);
            stopSelf();
        }
        // Labels are updated on every start command, even when the analyzer already exists.
        mWeightingString = NoiseAnalyzer.getWeightingModeString(weightingMode);
        mLeqString = NoiseAnalyzer.getLeqModeString(weightingMode);
        // The first start builds the analyzer and applies calibration before any start. Later
        // starts only reconfigure it, and restart and reset it only when it is not measuring, so a
        // running measurement keeps its accumulated values.
        if (mAnalyzer == null) {
            mAnalyzer = new NoiseAnalyzer(this, mTempFileUri, weightingMode, fftMode);
            mAnalyzer.setCalibration(calibration);
            if (startAnalyzer) {
                startAnalyzer();
            }
        } else {
            mAnalyzer.setWeightingMode(weightingMode);
            mAnalyzer.setFFTMode(fftMode);
            mAnalyzer.setCalibration(calibration);
            if (startAnalyzer) {
                if (!mAnalyzer.isMeasuring()) {
                    // A reset after a successful restart clears the old values; resetAnalyzer
                    // removes before it reposts, so the runnables scheduled by startAnalyzer are
                    // not duplicated.
                    if (startAnalyzer()) {
                        resetAnalyzer();
                    }
                }
            }
        }

        // Called on every start command, so the service stays in the foreground with the current
        // notification.
        startForeground(NOTIFICATION_ID, mNotificationBuilder.build());

        // With START_STICKY the system may recreate the service with a null intent, which takes
        // the else branch above.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        // Each pending runnable is removed before the thread quits; quitSafely would otherwise
        // still run messages that are already due.
        mTimerHandler.removeCallbacks(mTickRunnable);
        mTimerHandler.removeCallbacks(mMinMaxRunnable);
        mTimerHandler.removeCallbacks(mLAeqRunnable);
        mTimerHandler.removeCallbacks(mNotificationRunnable);
        mTimerHandler.removeCallbacks(mShortAverageRunnable);
        mTimerHandler.removeCallbacks(mLongAverageRunnable);
        mTimerHandlerThread.quitSafely();

        // cancelAll removes every notification this app posted, not only NOTIFICATION_ID.
        mNotificationManager.cancelAll();

        if (mAnalyzer != null)
            mAnalyzer.stop();
        mAnalyzer = null;

        super.onDestroy();
    }

    /**
     * Enabling rebuilds and sets the tap target. Disabling clears both the tap target and the
     * action's intent, and enabling restores only the tap target. Either way the notification is
     * reposted at once.
     */
    public void setContentIntentEnabled(boolean enable) {
        if (enable) {
            Intent notIntent = new Intent(this, Main3Activity.class);
            notIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                    notIntent, 0);
            mNotificationBuilder.setContentIntent(contentIntent);
        } else {
            mAction.actionIntent = null;
            mNotificationBuilder.setContentIntent(null);
        }

        mNotificationManager.notify(NOTIFICATION_ID, mNotificationBuilder.build());
    }

    /**
     * Storing the URI lets an analyzer created later in onStartCommand pick it up too.
     */
    public void setAnalyzerTempFile(Uri tempFileUri) {
        mTempFileUri = tempFileUri;
        if (mAnalyzer != null) {
            mAnalyzer.setTempFile(tempFileUri);
        }
    }

    /**
     * Labels change even without an analyzer and show on the next notification refresh.
     */
    public void setWeightingMode(NoiseAnalyzer.WeightingMode mode) {
        if (mAnalyzer != null) {
            mAnalyzer.setWeightingMode(mode);
        }
        mWeightingString = NoiseAnalyzer.getWeightingModeString(mode);
        mLeqString = NoiseAnalyzer.getLeqModeString(mode);
    }

    /**
     * Requires the analyzer to exist.
     */
    public NoiseAnalyzer.WeightingMode getWeightingMode() {
        return mAnalyzer.getWeightingMode();
    }

    /**
     * Choosing SLOW or PEAK starts a fresh empty buffer. Every switch restarts the window from
     * now, so the first averaged value arrives more than UPDATE_TIME later.
     */
    public void setUpdateMode(UpdateMode mode) {
        if (mode == UpdateMode.SLOW || mode == UpdateMode.PEAK)
            mUpdateBuffer = new ArrayList<>();

        mPreviousUpdateTime = System.currentTimeMillis();
        mUpdateMode = mode;
    }

    public void setCalibration(double calibration) {
        if (mAnalyzer != null)
            mAnalyzer.setCalibration(calibration);
    }

    public void setRunFFT(boolean runFFT) {
        if (mAnalyzer != null)
            mAnalyzer.setRunFFT(runFFT);
    }

    public void setFFTMode(NoiseFFT.OutputMode outputMode) {
        if (mAnalyzer != null)
            mAnalyzer.setFFTMode(outputMode);
    }

    /**
     * Clears analyzer values and restarts confidence, window times and every periodic runnable
     * except min/max. The tick runs at once, so the BROADCAST_TICK countdowns restart from 10 and
     * 60 seconds.
     */
    public void resetAnalyzer() {
        if (mAnalyzer != null) {
            mAnalyzer.resetValues();
        }

        mConfidenceLevel = 0;

        mStartTime = mPreviousUpdateTime = mShortAverageStartTime = mLongAverageStartTime = System.currentTimeMillis();

        mTimerHandler.removeCallbacks(mTickRunnable);
        // Removing before posting keeps exactly one pending instance of each self-reposting
        // runnable.
        mTimerHandler.postDelayed(mTickRunnable, 0);
        mTimerHandler.removeCallbacks(mLAeqRunnable);
        mTimerHandler.postDelayed(mLAeqRunnable, UPDATE_TIME);
        mTimerHandler.removeCallbacks(mShortAverageRunnable);
        mTimerHandler.postDelayed(mShortAverageRunnable, SHORT_LAEQ_TIME);
        mTimerHandler.removeCallbacks(mLongAverageRunnable);
        mTimerHandler.postDelayed(mLongAverageRunnable, LONG_LAEQ_TIME);
        mTimerHandler.removeCallbacks(mNotificationRunnable);
        mTimerHandler.postDelayed(mNotificationRunnable, UPDATE_TIME);
    }

    /**
     * False when no analyzer exists yet; isRecording and isMinMaxEnabled follow the same rule.
     */
    public boolean isMeasuring() {
        boolean measuring = false;

        if (mAnalyzer != null)
            measuring = mAnalyzer.isMeasuring();

        return measuring;
    }

    public boolean isRecording() {
        boolean recording = false;

        if (mAnalyzer != null)
            recording = mAnalyzer.isRecording();

        return recording;
    }

    public boolean isMinMaxEnabled() {
        boolean minMaxEnabled = false;

        if (mAnalyzer != null)
            minMaxEnabled = mAnalyzer.isMinMaxEnabled();

        return minMaxEnabled;
    }

    /**
     * False without an analyzer; otherwise whatever the analyzer reports.
     */
    public boolean prepareForRecording() {
        boolean preparedForRecording = false;

        if (mAnalyzer != null)
            preparedForRecording = mAnalyzer.prepareForRecording();

        return preparedForRecording;
    }

    /**
     * Acts only while measuring. A positive length arms the countdown checked by TickRunnable, and
     * zero or less records without a limit. The notification action then switches to stopping the
     * recording.
     */
    public void startRecording(long lengthMillis) {
        if (mAnalyzer.isMeasuring()) {
            if (lengthMillis > 0) {
                mLimitedLengthRecording = true;
                mRecordingLengthMillis = lengthMillis;
                mRecordingStartTime = System.currentTimeMillis();
            }
            mAnalyzer.startRecording();
            mNotificationBuilder.setContentTitle(getString(R.string.notification_content_title_recording));
            mAction.actionIntent = mRecordingIntent;
            mAction.title = getString(R.string.notification_action_stop_recording);
            mNotificationManager.notify(NOTIFICATION_ID, mNotificationBuilder.build());
        }
    }

    /**
     * Restores the measuring title and the stop-measuring action, then turns min/max tracking off
     * for the next recording.
     */
    public void stopRecording() {
        mLimitedLengthRecording = false;
        mNotificationBuilder.setContentTitle(getString(R.string.notification_content_title_measuring));
        mAction.actionIntent = mStopIntent;
        mAction.title = getString(R.string.notification_action_stop_measuring);
        mNotificationManager.notify(NOTIFICATION_ID, mNotificationBuilder.build());

        mAnalyzer.stopRecording();

        mAnalyzer.setMinMaxEnabled(false);
    }

    /**
     * Falls back to the current time when no analyzer exists.
     */
    public Date getRecordingDate() {
        Date recordingDate = new Date();
        if (mAnalyzer != null) {
            recordingDate = mAnalyzer.getRecordingDate();
        }

        return recordingDate;
    }

    public double getLevel() {
        return mAnalyzer.getNoiseLevel();
    }

    public float getLAeq() {
        return mAnalyzer.getLAEq();
    }

    /**
     * getMax and getMin return 0 when no analyzer exists.
     */
    public double getMax() {
        double max = 0;
        if (mAnalyzer != null)
            max = mAnalyzer.getMaxNoiseLevel();

        return max;
    }

    public double getMin() {
        double min = 0;
        if (mAnalyzer != null)
            min = mAnalyzer.getMinNoiseLevel();

        return min;
    }

    /**
     * Returns an empty array rather than null when no analyzer exists.
     */
    public float[] getMeasurements() {
        float[] measurements = new float[0];
        if (mAnalyzer != null)
            measurements = mAnalyzer.getMeasurements();

        return measurements;
    }

    public long getStartTime() {
        return mStartTime;
    }

    /**
     * Only after a successful start does it re-arm the schedule from one shared timestamp: the
     * tick at once, LAeq and notification after 1 s, and the short and long averages after 10 s
     * and 60 s. It also broadcasts confidence 0 so listeners reset their indicator. On failure it
     * returns false and leaves the timers untouched.
     */
    public boolean startAnalyzer() {
        boolean started = mAnalyzer.start();
        if (started) {
            mTimerHandler.removeCallbacks(mShortAverageRunnable);
            mTimerHandler.removeCallbacks(mLongAverageRunnable);
            mTimerHandler.postDelayed(mShortAverageRunnable, SHORT_LAEQ_TIME);
            mTimerHandler.postDelayed(mLongAverageRunnable, LONG_LAEQ_TIME);

            mStartTime = mPreviousUpdateTime = mShortAverageStartTime = mLongAverageStartTime = System.currentTimeMillis();

            mTimerHandler.removeCallbacks(mTickRunnable);
            mTimerHandler.removeCallbacks(mLAeqRunnable);
            mTimerHandler.removeCallbacks(mNotificationRunnable);
            mTimerHandler.postDelayed(mTickRunnable, 0);
            mTimerHandler.postDelayed(mLAeqRunnable, UPDATE_TIME);
            mTimerHandler.postDelayed(mNotificationRunnable, UPDATE_TIME);

            // A deferred min/max request is served one UPDATE_TIME after start, then cleared so it
            // fires once.
            if (mResetMinMaxTimerOnStart) {
                mTimerHandler.postDelayed(mMinMaxRunnable, UPDATE_TIME);
                mResetMinMaxTimerOnStart = false;
            }

            mNotificationBuilder.setContentTitle(getString(R.string.notification_content_title_measuring));
            mNotificationManager.notify(NOTIFICATION_ID, mNotificationBuilder.build());

            mConfidenceLevel = 0;
            Intent intent = new Intent(BROADCAST_CONFIDENCE);
            intent.putExtra(BROADCAST_DATA, mConfidenceLevel);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        }

        return started;
    }

    /**
     * Stops the timed broadcasts and the analyzer but keeps the instance, so a later startAnalyzer
     * reuses its settings.
     */
    public void stopAnalyzer() {
        mTimerHandler.removeCallbacks(mShortAverageRunnable);
        mTimerHandler.removeCallbacks(mLongAverageRunnable);
        mTimerHandler.removeCallbacks(mTickRunnable);
        mTimerHandler.removeCallbacks(mLAeqRunnable);
        mTimerHandler.removeCallbacks(mNotificationRunnable);

        if (mAnalyzer != null) {
            mAnalyzer.stop();
            mAnalyzer.setMinMaxEnabled(false);
        }
    }

    /**
     * Enables min/max tracking after one UPDATE_TIME; with no analyzer yet, the request waits for
     * the next successful startAnalyzer.
     */
    public void resetMinMaxTimer() {
        if (mAnalyzer != null) {
            mTimerHandler.postDelayed(mMinMaxRunnable, UPDATE_TIME);
        } else {
            mResetMinMaxTimerOnStart = true;
        }
    }

    /**
     * Times of the last short and long average broadcasts; TickRunnable derives its countdowns
     * from them.
     */
    private long mShortAverageStartTime;
    private long mLongAverageStartTime;

    @Override
    public void onCurrentValueUpdated(double value) {
        Intent intent = new Intent(BROADCAST_CURRENT);
        intent.putExtra(BROADCAST_DATA, value);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        long currentTime;

        switch (mUpdateMode) {
            case FAST:
                Intent intent2 = new Intent(BROADCAST_CURRENT_AVERAGED);
                intent2.putExtra(BROADCAST_DATA, value);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent2);
                break;

            case SLOW:
                // The value that closes a window is broadcast in its place only when the buffer is
                // empty, and is never added to it. For example, with samples every 250 ms, those
                // at 250, 500, 750 and 1000 ms are buffered, and the one at 1250 ms triggers the
                // mean of those four.
                currentTime = System.currentTimeMillis();
                if (currentTime - mPreviousUpdateTime > UPDATE_TIME) {
                    double sum = 0;
                    int bufferSize = mUpdateBuffer.size();
                    for (int i = 0; i < bufferSize; i++) {
                        sum += mUpdateBuffer.get(i);
                    }
                    Intent intent3 = new Intent(BROADCAST_CURRENT_AVERAGED);
                    // Mean of the samples buffered in the window, e.g. 60, 62 and 64 give 62.0. The
                    // buffer may be empty after a pause longer than the update interval.
                    intent3.putExtra(BROADCAST_DATA, bufferSize == 0 ? value : sum / bufferSize);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent3);
                    mUpdateBuffer.clear();
                    mPreviousUpdateTime = currentTime;
                } else {
                    mUpdateBuffer.add(value);
                }
                break;

            case PEAK:
                currentTime = System.currentTimeMillis();
                if (currentTime - mPreviousUpdateTime > UPDATE_TIME) {
                    // The buffer may be empty after a pause longer than the update interval
                    double highest = mUpdateBuffer.isEmpty() ? value : mUpdateBuffer.get(0);
                    double temp;
                    int bufferSize = mUpdateBuffer.size();
                    for (int i = 0; i < bufferSize; i++) {
                        temp = mUpdateBuffer.get(i);
                        if (temp > highest) {
                            highest = temp;
                        }
                    }
                    Intent intent3 = new Intent(BROADCAST_CURRENT_AVERAGED);
                    // For example, a buffer of 58, 71 and 64 gives 71.
                    intent3.putExtra(BROADCAST_DATA, highest);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent3);
                    mUpdateBuffer.clear();
                    mPreviousUpdateTime = currentTime;
                } else {
                    mUpdateBuffer.add(value);
                }
                break;
        }
    }

    @Override
    public void onMaxValueUpdated(double value) {
        Intent intent = new Intent(BROADCAST_MAX);
        intent.putExtra(BROADCAST_DATA, value);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onMinValueUpdated(double value) {
        Intent intent = new Intent(BROADCAST_MIN);
        intent.putExtra(BROADCAST_DATA, value);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Forwards the analyzer's array as the broadcast payload.
     */
    public void onFFTUpdated(float[] result) {
        Intent intent = new Intent(BROADCAST_FFT);
        intent.putExtra(BROADCAST_DATA, result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onFailedToInitializeAudioRecord() {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_INITIALIZATION_FAILURE));
    }

    /**
     * Bound clients call getService to reach the public methods of the running instance.
     */
    class MeasureBinder extends Binder {
        public MeasureService getService() {
            return MeasureService.this;
        }
    }

    /**
     * Once per UPDATE_TIME, refreshes mLAeq, broadcasts it and reposts itself until removed.
     */
    public class LAeqRunnable implements Runnable {
        private LAeqRunnable() {
        }

        @Override
        public void run() {
            mLAeq = mAnalyzer.getLAEq();

            Intent intent = new Intent(BROADCAST_LAEQ);
            intent.putExtra(BROADCAST_DATA, mLAeq);
            LocalBroadcastManager.getInstance(MeasureService.this).sendBroadcast(intent);

            mTimerHandler.postDelayed(this, UPDATE_TIME);
        }
    }

    public class NotificationRunnable implements Runnable {
        private NotificationRunnable() {
        }

        @Override
        public void run() {
            // For a limited recording the title shows the time left, counted from
            // mRecordingStartTime; otherwise it shows the time elapsed since mStartTime. For
            // example, a 30000 ms limit with 12400 ms elapsed gives 17600 / 1000 = 17 s after
            // integer division.
            if (mAnalyzer.isRecording()) {
                String recordingTimeString;
                if (mLimitedLengthRecording) {
                    recordingTimeString = MiscUtils.getTimeString((int) ((mRecordingLengthMillis - (System.currentTimeMillis() - mRecordingStartTime)) / 1000));
                } else {
                    recordingTimeString = MiscUtils.getTimeString((int) ((System.currentTimeMillis() - mStartTime) / 1000));
                }
                mNotificationBuilder.setContentTitle(getString(R.string.notification_content_title_recording, recordingTimeString));
            } else {
                mNotificationBuilder.setContentTitle(getString(R.string.notification_content_title_measuring));
            }
            // Format arguments in order: current level, weighting label, Leq label, cached LAeq,
            // weighting label again.
            mNotificationBuilder.setContentText(getString(R.string.notification_content_text,
                    mAnalyzer.getNoiseLevel(), mWeightingString, mLeqString, mLAeq, mWeightingString));
            mNotificationManager.notify(NOTIFICATION_ID, mNotificationBuilder.build());
            mTimerHandler.postDelayed(this, UPDATE_TIME);
        }
    }

    /**
     * Runs once per post and does not repost; it enables tracking and tells listeners it is on.
     */
    public class MinMaxRunnable implements Runnable {
        private MinMaxRunnable() {
        }

        @Override
        public void run() {
            if (mAnalyzer != null)
                mAnalyzer.setMinMaxEnabled(true);
            LocalBroadcastManager.getInstance(MeasureService.this).sendBroadcast(new Intent(BROADCAST_MINMAX_ENABLED));
        }
    }

    public class ShortAverageRunnable implements Runnable {
        private ShortAverageRunnable() {
        }

        /**
         * Broadcasts the analyzer's short LAeq and restarts the countdown that TickRunnable
         * reports.
         */
        @Override
        public void run() {
            Intent intent = new Intent(BROADCAST_SHORT_LAEQ);
            intent.putExtra(BROADCAST_DATA, mAnalyzer.getShortLAeq());
            LocalBroadcastManager.getInstance(MeasureService.this).sendBroadcast(intent);
            mShortAverageStartTime = System.currentTimeMillis();
            mTimerHandler.postDelayed(this, SHORT_LAEQ_TIME);
        }
    }

    public class LongAverageRunnable implements Runnable {
        private LongAverageRunnable() {
        }

        @Override
        public void run() {
            Intent intent = new Intent(BROADCAST_LONG_LAEQ);
            // Sends the same getLAEq value that LAeqRunnable reads, cast to double, but only every
            // LONG_LAEQ_TIME.
            intent.putExtra(BROADCAST_DATA, (double) (mAnalyzer.getLAEq()));
            LocalBroadcastManager.getInstance(MeasureService.this).sendBroadcast(intent);
            mLongAverageStartTime = System.currentTimeMillis();
            mTimerHandler.postDelayed(this, LONG_LAEQ_TIME);
        }
    }

    public class TickRunnable implements Runnable {
        private TickRunnable() {
        }

        @Override
        public void run() {
            long currentTime = System.currentTimeMillis();

            // At most one level step per tick. The length check comes first, so the array is never
            // indexed past its last threshold.
            if (mConfidenceLevel < CONFIDENCE_LIMITS.length &&
                    (currentTime - mStartTime) / 1000f >= CONFIDENCE_LIMITS[mConfidenceLevel]) {
                mConfidenceLevel++;
                Intent confidenceIntent = new Intent(BROADCAST_CONFIDENCE);
                confidenceIntent.putExtra(BROADCAST_DATA, mConfidenceLevel);
                LocalBroadcastManager.getInstance(MeasureService.this).sendBroadcast(confidenceIntent);
            }

            if (mLimitedLengthRecording) {
                if (mAnalyzer.isRecording()) {
                    // Fires once the remaining time turns negative. It only broadcasts
                    // BROADCAST_RECORDING_STOP locally and clears the flag so the stop goes out
                    // once; the recording itself is not stopped here.
                    if (mRecordingLengthMillis - (currentTime - mRecordingStartTime) < 0) {
                        LocalBroadcastManager.getInstance(MeasureService.this).
                                sendBroadcast(new Intent(BROADCAST_RECORDING_STOP));
                        mLimitedLengthRecording = false;
                    }
                }
            }

            Intent intent = new Intent(BROADCAST_TICK);
            // For example, 3500 ms after a short average broadcast this gives (10000 - 3500) /
            // 1000 = 6.5 seconds.
            intent.putExtra(BROADCAST_SHORT_LAEQ_TICK, (SHORT_LAEQ_TIME - (currentTime - mShortAverageStartTime)) / 1000f);
            intent.putExtra(BROADCAST_LONG_LAEQ_TICK, (LONG_LAEQ_TIME - (currentTime - mLongAverageStartTime)) / 1000f);
            LocalBroadcastManager.getInstance(MeasureService.this).sendBroadcast(intent);

            mTimerHandler.postDelayed(this, UPDATE_TIME);
        }
    }

    /**
     * Chooses how onCurrentValueUpdated derives the BROADCAST_CURRENT_AVERAGED value.
     */
    public enum UpdateMode {FAST, SLOW, PEAK}
}
