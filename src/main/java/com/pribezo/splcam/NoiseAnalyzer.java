/*
 * Measures sound level from the microphone on a background thread, and can also encode the same
 * samples to an AAC track in an MP4 file. start opens an AudioRecord and launches a worker thread
 * that runs readBuffer. The worker optionally weights each block of 16-bit samples through
 * NoiseFilterBiQuad, turns it into a calibrated level, folds that level into min, max and Leq, and
 * pushes it to the AnalyzerListener. Other threads reach the worker only through volatile flags.
 * prepareForRecording must succeed before startRecording, and stopRecording or stop ends encoding,
 * which the worker itself tears down.
 */
package com.pribezo.splcam;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Process;
import android.util.Log;

import com.obroro.decibel.sounddetector.noicedetector.soundmeter.R;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class NoiseAnalyzer {
    /**
     * Also used as the encoder's sample rate and to derive presentation timestamps.
     */
    static final int SAMPLE_RATE = 44100;
    /**
     * Window in milliseconds over which SLOW and PEAK modes gather levels before one display
     * update.
     */
    private static final int UPDATE_TIME = 1000;
    private static final int CHANNELS_IN = AudioFormat.CHANNEL_IN_MONO;
    /**
     * Samples per read; at 44100 Hz a full block spans about 46 ms.
     */
    static final int READ_SIZE = 2048;
    private static final int ENCODING = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * Timeout in microseconds for MediaCodec dequeues, so 10 ms.
     */
    private static final int ENCODER_TIMEOUT = 10000;
    /**
     * 128 × 1024 bits per second.
     */
    private static final int ENCODER_BITRATE = 131072;
    /**
     * Blocks kept out of min, max and Leq after start. The counter passes this limit on the 17th
     * block, which only enables them, so 17 blocks (about 0.8 s of full reads) are skipped.
     */
    private static final int MINMAX_SKIP_LIMIT = 16;

    private final AnalyzerListener mListener;
    /**
     * Twice the platform minimum, so the recorder can hold more audio between worker reads.
     */
    private final int mBufferSize;
    /**
     * Null while the mode has only ever been NONE; the worker checks for this and measures
     * unweighted.
     */
    private NoiseFilterBiQuad mFilter;
    public enum WeightingMode {NONE, A, C;
        String getDescription(Context context) {
            switch(this) {
                case A: return context.getString(R.string.settings_weighting_mode_a_long);
                case C: return context.getString(R.string.settings_weighting_mode_c_long);
                case NONE: return context.getString(R.string.settings_weighting_mode_none_long);
            }
            // Unreachable for the three constants; needed because the compiler does not treat the
            // switch as exhaustive.
            return "WeightingMode: no description";
        }
    }

    public enum UpdateMode {FAST, SLOW, PEAK;
        String getDescription(Context context) {
            switch(this) {
                case FAST: return context.getString(R.string.prefs_desc_update_fast);
                case SLOW: return context.getString(R.string.prefs_desc_update_slow);
                case PEAK: return context.getString(R.string.prefs_desc_update_peak);
            }
            // Unreachable for the three constants, kept for the same compiler reason.
            return "UpdateMode: no description";
        }
    }

    private WeightingMode mWeightingMode;
    private UpdateMode mUpdateMode;
    /**
     * Offset in dB added to every computed level.
     */
    private double mCalibration;
    private AudioRecord mRecorder;
    private Thread mMeasureThread;

    /**
     * Level of the last block; 0 when a block gave no usable samples.
     */
    private double mNoiseLevel;
    private double mMaxNoiseLevel;
    /**
     * Starts at 200 so the first nonzero level below it becomes the minimum.
     */
    private double mMinNoiseLevel;
    private boolean mMinMaxEnabled = false;
    private int mMinMaxSkipCount = 0;

    /**
     * Block count and running equivalent level, kept together so the energy sum can be rebuilt
     * from them.
     */
    private int mLeqCount = 0;
    private double mLeqLevel = 0;

    /**
     * Levels collected since the last SLOW or PEAK display update; only the worker touches it.
     */
    private final ArrayList<Double> mUpdateBuffer = new ArrayList<>();

    private long mPreviousUpdateTime;

    // Shared by the main thread and the worker, so each change is seen at the other's next check.
    private volatile boolean mStartRecording = false;
    private volatile boolean mStopRecording = false;
    private volatile boolean mIsMeasuring = false;
    private volatile boolean mIsRecording = false;
    /**
     * Set only by the worker once the muxer has a track and has started; teardown uses it to
     * decide whether mMuxer.stop is needed.
     */
    private boolean mMuxerStarted = false;
    private volatile boolean mSwitchWeightingMode = false;

    private MediaCodec mAudioCodec;
    private MediaCodec.BufferInfo mBufferInfo;
    private MediaMuxer mMuxer;
    private Date mRecordingDate;
    private Date mMeasurementStartDate;
    /**
     * Microsecond timestamp for the next input buffer, derived from the total samples queued.
     */
    private long mPresentationTime;
    private int mTrackIndex;
    private File mTempFile;
    /**
     * Bytes of PCM queued to the encoder since recording started.
     */
    private long mTotalBytesRead;

    /**
     * Value callbacks arrive on the worker thread. onFailedToInitializeAudioRecord comes from the
     * thread that calls start.
     */
    public interface AnalyzerListener {
        void onDisplayValueUpdated(double value);
        void onCurrentValueUpdated(double value);
        void onMaxValueUpdated(double value);
        void onMinValueUpdated(double value);
        void onFailedToInitializeAudioRecord();
    }

    /**
     * A null tempFileUri leaves no output file, so prepareForRecording fails until setTempFile is
     * called. Calibration starts at 0 dB.
     */
    NoiseAnalyzer(AnalyzerListener listener, Uri tempFileUri, WeightingMode weightingMode, UpdateMode updateMode) {
        mListener = listener;
        if (tempFileUri != null) {
            mTempFile = new File(tempFileUri.getPath());
        }
        mCalibration = 0;
        mBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNELS_IN, ENCODING) * 2;
        mWeightingMode = weightingMode;
        mUpdateMode = updateMode;

        if (weightingMode != WeightingMode.NONE) {
            mFilter = new NoiseFilterBiQuad(weightingMode);
        }
    }

    Date getRecordingDate() { return mRecordingDate; }
    Date getMeasurementStartDate() { return mMeasurementStartDate; }
    double getNoiseLevel() { return mNoiseLevel; }
    double getMaxNoiseLevel() { return mMaxNoiseLevel; }
    double getMinNoiseLevel() { return mMinNoiseLevel; }
    /**
     * Narrowed to float for callers.
     */
    synchronized float getLEq() { return (float)mLeqLevel; }

    static String getWeightingModeString(WeightingMode mode) {
        switch (mode) {
            case A: return "dB(A)";
            case C: return "dB(C)";
            case NONE:
            default:
                return "dB";
        }
    }

    static String getLeqModeString(WeightingMode mode) {
        switch (mode) {
            case A: return "LAeq";
            case C: return "LCeq";
            case NONE:
            default:
                return "Leq";
        }
    }

    boolean isMeasuring() {
        return mIsMeasuring;
    }

    public boolean isRecording() {return mIsRecording;}

    void setTempFile(Uri tempFileUri) {
        mTempFile = new File(tempFileUri.getPath());
    }

    void setCalibration(double calibration) {
        mCalibration = calibration;
    }

    void setUpdateMode(UpdateMode updateMode) { mUpdateMode = updateMode; }

    void setWeightingMode(WeightingMode weightingMode) {
        mWeightingMode = weightingMode;
        // For NONE nothing is rebuilt. The worker bypasses any existing filter because it tests
        // the mode before using mFilter.
        if (weightingMode != WeightingMode.NONE) {
            // Note: We can't change or create mFilter while the record thread is using it.
            // So we set a flag and change it in the isMeasuring loop.
            if (mIsMeasuring)
                mSwitchWeightingMode = true;
            else
                mFilter = new NoiseFilterBiQuad(weightingMode);
        }
    }

    // Called during the isMeasuring loop.
    private void switchWeightingMode() {
        // A new filter starts from zeroed state, so its output settles from rest after a switch.
        mFilter = new NoiseFilterBiQuad(mWeightingMode);
        mSwitchWeightingMode = false;
    }

    WeightingMode getWeightingMode() {
        return mWeightingMode;
    }

    /**
     * Restarts min, max, Leq and the SLOW/PEAK window timer without stopping measurement. The
     * startup skip count is not reset.
     */
    synchronized void resetValues() {
        mMaxNoiseLevel = 0d;
        mMinNoiseLevel = 200d;
        mLeqCount = 0;
        mLeqLevel = 0;
        mPreviousUpdateTime = System.currentTimeMillis();
        mMeasurementStartDate = new Date();
    }

    boolean isMinMaxEnabled() { return mMinMaxEnabled; }

    /**
     * Returns true when measuring is under way, including when it was already running. Returns
     * false after telling the listener that no recorder could be opened or read.
     */
    boolean start() {
        // Prevent this from being called twice.
        if (mIsMeasuring) return true;

        boolean initialized;
        // VOICE_RECOGNITION is tried first; DEFAULT is tried only if it fails to initialize.
        initialized = initRecorder(MediaRecorder.AudioSource.VOICE_RECOGNITION);
        if (!initialized)
            initialized = initRecorder(MediaRecorder.AudioSource.DEFAULT);
        if (!initialized) {
            if (mListener != null) mListener.onFailedToInitializeAudioRecord();
            return false;
        }

        mMinMaxSkipCount = 0;
        mMinMaxEnabled = false;
        mRecorder.startRecording();
        // Four 16-sample trial reads. One success is enough to proceed, so only a recorder that
        // fails every read counts as failure.
        short[] trial_buffer = new short[16];
        int read_failures = 0;
        for (int i = 0; i < 4; ++i) {
            int result = mRecorder.read(trial_buffer, 0, 16);
            if (result <= 0) {
                read_failures++;
            }
        }
        // Catch this case so we don't pretend to be measuring when we aren't.
        if (read_failures == 4) {
            mRecorder.stop();
            mRecorder.release();
            mRecorder = null;

            if (mListener != null) mListener.onFailedToInitializeAudioRecord();
            return false;
        }
        // Set before the worker starts, since readBuffer loops only while this is true.
        mIsMeasuring = true;
        mIsRecording = false;
        mMeasurementStartDate = new Date();
        mPreviousUpdateTime = System.currentTimeMillis();

        mMeasureThread = new Thread(() -> {
            Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
            readBuffer();
        }, "SPL Cam audio thread");
        mMeasureThread.start();
        return true;
    }

    /**
     * Creates and configures the encoder and, when a temp file is set, the muxer. Returns true
     * only if the muxer exists; must precede startRecording.
     */
    boolean prepareForRecording() {
        prepareAACEncoder();
        return mMuxer != null;
    }

    void startRecording() {
        // Ignored unless prepared and measuring. The worker starts the codec at the top of its
        // next loop.
        if (mMuxer == null || !mIsMeasuring) return;

        mRecordingDate = Calendar.getInstance().getTime();
        mStartRecording = true;
    }

    /**
     * Leaves mRecorder null on failure. On success it also clears min, max and Leq. Constructor
     * exceptions are only logged, and the state check below then decides the result.
     */
    private boolean initRecorder(int audioSource) {

        try {
            mRecorder = new AudioRecord(
                    audioSource,
                    SAMPLE_RATE,
                    CHANNELS_IN,
                    AudioFormat.ENCODING_PCM_16BIT,
                    mBufferSize);
        }
        catch (Exception e) {
            Log.e("SPLCam", e.getMessage());
        }
        if (mRecorder == null || mRecorder.getState() != AudioRecord.STATE_INITIALIZED) {
            Log.e("SPLCam", "AudioRecord not initialized, audio source: " + audioSource);
            // An AudioRecord that failed to initialize still holds native resources, so it is
            // released here.
            if (mRecorder != null) mRecorder.release();
            mRecorder = null;
            return false;
        }
        mMaxNoiseLevel = 0d;
        mMinNoiseLevel = 200d;
        mLeqCount = 0;
        mLeqLevel = 0;
        return true;
    }

    /**
     * Clearing mIsMeasuring ends the worker loop after its current block. Any open recording is
     * then finalized after that loop. The recorder is released only once the worker has ended, so
     * the worker never reads from a released recorder.
     */
    void stop() {
        if (!mIsMeasuring) return;
        mIsMeasuring = false;

        if (mRecorder != null) {
            mMeasureThread.interrupt();
            try {
                mMeasureThread.join();
            } catch (InterruptedException e) {
                // Restores the interrupt flag for the calling thread.
                Thread.currentThread().interrupt();
            }
            mRecorder.stop();
            mRecorder.release();
            mRecorder = null;
        }
    }

    /**
     * The worker closes the encoder and muxer after feeding the block it is on.
     */
    public void stopRecording() {
        mStopRecording = true;
    }


    /**
     * Each pass reads one block, computes its level and updates the statistics. It then feeds the
     * encoder if recording, handles a stop-recording request and notifies the listener.
     */
    private void readBuffer() {
        short[] short_buffer = new short[READ_SIZE];
        if (mRecorder == null) return;

        while (mIsMeasuring) {
            // Starting the codec here keeps every codec call on the worker thread.
            if (mStartRecording) {
                mAudioCodec.start();
                mTotalBytesRead = 0;
                mPresentationTime = 0;
                mStartRecording = false;
                mIsRecording = true;
            }
            // A zero or negative result leaves the loops below empty and gives level 0.
            int samples_read = mRecorder.read(short_buffer, 0, short_buffer.length);

            double rms_sum = 0;
            // A switch from NONE builds the first filter only after this block, so until then the
            // block is measured unweighted.
            if (mWeightingMode == WeightingMode.NONE || mFilter == null) {
                for (int i = 0; i < samples_read; i++) {
                    // Scales 16-bit samples to about −1..1; for example, −32768 becomes −1.0.
                    double amp = short_buffer[i] / 32768.0;
                    rms_sum += amp * amp;
                }
            } else {
                for (int i = 0; i < samples_read; i++) {
                    double amp_d = short_buffer[i] / 32768.0;
                    double filtered = mFilter.runOne(amp_d);
                    rms_sum += filtered * filtered;
                }
            }
            if (samples_read <= 0 || rms_sum <= 0.0 || Double.isNaN(rms_sum) || Double.isInfinite(rms_sum)) {
                mNoiseLevel = 0d;
            } else {
                double rms_avg = rms_sum / samples_read;
                rms_avg = Math.sqrt(rms_avg);
                // An RMS of 1.0 maps to 100 dB plus calibration. For example, RMS 0.01 gives 100 +
                // 20·(−2) = 60 dB. Results below 0 are clamped to 0.
                mNoiseLevel = Math.max(0, mCalibration + 100d + 20d * Math.log10(rms_avg));
            }
            // Done after the block, so the filter is never replaced while the sample loop uses it.
            if (mSwitchWeightingMode) {
                switchWeightingMode();
            }

            // Ignore the first few measurements
            // for min/max calculations.
            if (!mMinMaxEnabled) {
                mMinMaxSkipCount++;
                if (mMinMaxSkipCount > MINMAX_SKIP_LIMIT) {
                    mMinMaxEnabled = true;
                }
            }
            else {
                if (mNoiseLevel > mMaxNoiseLevel) {
                    mMaxNoiseLevel = mNoiseLevel;
                    if (mListener != null) mListener.onMaxValueUpdated(mNoiseLevel);
                }
                // Zero levels come from empty or silent blocks and are kept out of the minimum.
                if ((mNoiseLevel < mMinNoiseLevel) && (mNoiseLevel != 0.0)) {
                    mMinNoiseLevel = mNoiseLevel;
                    if (mListener != null) mListener.onMinValueUpdated(mNoiseLevel);
                }
                if (mLeqCount == 0) {
                    // Initialize with first measurement.
                    mLeqLevel = mNoiseLevel;
                }
                else {
                    // Add total sound energy to Leq energy sum,
                    double leqEnergy = mLeqCount * Math.pow(10.0, (mLeqLevel / 10.0));
                    leqEnergy += Math.pow(10.0, (mNoiseLevel / 10.0));

                    // then compute new Leq value.
                    leqEnergy /= (mLeqCount + 1);
                    // Energy average: Leq 60 dB over 1 block plus a new 70 dB block gives (10^6 +
                    // 10^7)/2 = 5.5·10^6, so Leq becomes about 67.4 dB.
                    mLeqLevel = 10 * Math.log10(leqEnergy);
                }

                // Increment the count for this sample.
                mLeqCount++;
            }

            if (mIsRecording) {
                // Queue up the samples we just read for encoding.
                int inputBufIndex = mAudioCodec.dequeueInputBuffer(ENCODER_TIMEOUT);
                // A negative index means no input buffer freed up within the timeout, so this
                // block is not encoded.
                if (inputBufIndex >= 0) {
                    ByteBuffer inputBuffer = mAudioCodec.getInputBuffer(inputBufIndex);
                    for (int i = 0; i < samples_read; i++) {
                        inputBuffer.putShort(short_buffer[i]);
                    }
                    mTotalBytesRead += samples_read * 2L;
                    mAudioCodec.queueInputBuffer(inputBufIndex, 0, samples_read * 2, mPresentationTime, 0);
                    // Timestamp for the following buffer. After one full block, 2048 samples give
                    // 1000000·2048/44100 = 46439 µs. The current buffer was queued with the
                    // previous value, so the first buffer starts at 0.
                    mPresentationTime = 1000000L * (mTotalBytesRead / 2) / SAMPLE_RATE;
                }
                // Now write any complete output samples to the mp4 file.
                int outputBufIndex;
                // Drains the encoded output that is ready, and stops when none arrives within the
                // timeout.
                while (true) {
                    outputBufIndex = mAudioCodec.dequeueOutputBuffer(mBufferInfo, ENCODER_TIMEOUT);
                    if (outputBufIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                        break;
                    } else if (outputBufIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        // The muxer can start only once the encoder reports its output format, so
                        // the track is added and the muxer started here.
                        MediaFormat newFormat = mAudioCodec.getOutputFormat();
                        mTrackIndex = mMuxer.addTrack(newFormat);
                        mMuxer.start();
                        mMuxerStarted = true;
                    } else if (outputBufIndex < 0) {
                        Log.e("SPLCam", "unexpected result from dequeueOutputBuffer");
                    } else {
                        ByteBuffer outputBuffer = mAudioCodec.getOutputBuffer(outputBufIndex);
                        // Codec config data travels in the track format, so it is not written as a
                        // sample.
                        if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                            mBufferInfo.size = 0;
                        }
                        if (mBufferInfo.size != 0) {
                            outputBuffer.position(mBufferInfo.offset);
                            outputBuffer.limit(mBufferInfo.offset + mBufferInfo.size);
                            mMuxer.writeSampleData(mTrackIndex, outputBuffer, mBufferInfo);
                        }
                        mAudioCodec.releaseOutputBuffer(outputBufIndex, false);
                        if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            break;
                        }
                    }
                }
            }
            // Checked after this block was fed, so teardown runs on the worker between codec
            // calls.
            if (mStopRecording) {
                mStopRecording = false;
                mIsRecording = false;
                mAudioCodec.stop();
                mAudioCodec.release();
                // A muxer that never started is only released, not stopped.
                if (mMuxerStarted) {
                    mMuxer.stop();
                    mMuxerStarted = false;
                }
                mMuxer.release();
                mMuxer = null;
            }


            if (mListener != null) {
                mListener.onCurrentValueUpdated(mNoiseLevel);
                switch (mUpdateMode) {
                    case FAST:
                        mListener.onDisplayValueUpdated(mNoiseLevel);
                        break;
                    case SLOW:
                        long currentTime = System.currentTimeMillis();
                        // The block that crosses the window boundary triggers the update and is
                        // not itself added to the buffer.
                        if (currentTime - mPreviousUpdateTime > UPDATE_TIME) {
                            // Updates display with average noise level.
                            double average = 0;
                            int size = mUpdateBuffer.size();
                            for (int i = 0; i < size; i++) {
                                average += mUpdateBuffer.get(i);
                            }
                            average = average / size;
                            mListener.onDisplayValueUpdated(average);
                            mUpdateBuffer.clear();
                            mPreviousUpdateTime = currentTime;
                        }
                        else {
                            mUpdateBuffer.add(mNoiseLevel);
                        }
                        break;
                    case PEAK:
                        currentTime = System.currentTimeMillis();
                        if (currentTime - mPreviousUpdateTime > UPDATE_TIME) {
                            // Updates with peak noise level.
                            int size = mUpdateBuffer.size();
                            // An empty window sends nothing but still restarts the timer.
                            if (size > 0) {
                                double peak = mUpdateBuffer.get(0);
                                for (int i = 1; i < size; i++) {
                                    if (mUpdateBuffer.get(i) > peak) {
                                        peak = mUpdateBuffer.get(i);
                                    }
                                }
                                mListener.onDisplayValueUpdated(peak);
                                mUpdateBuffer.clear();
                            }
                            mPreviousUpdateTime = currentTime;
                        }
                        else {
                            mUpdateBuffer.add(mNoiseLevel);
                        }
                        break;
                }
            }
        }
        // Closes a recording left open when measuring stopped.
        if (mIsRecording) {
            mIsRecording = false;
            mAudioCodec.stop();
            mAudioCodec.release();
            if (mMuxerStarted) {
                mMuxer.stop();
                mMuxerStarted = false;
            }
            mMuxer.release();
            mMuxer = null;
        }
    }

    /**
     * IOExceptions are only logged; prepareForRecording then sees whether a muxer exists.
     */
    private void prepareAACEncoder() {

        try {
            MediaFormat format = MediaFormat.createAudioFormat(
                    MediaFormat.MIMETYPE_AUDIO_AAC, SAMPLE_RATE, 1);
            format.setInteger(MediaFormat.KEY_AAC_PROFILE,
                    MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            format.setInteger(MediaFormat.KEY_BIT_RATE, ENCODER_BITRATE);
            // One 2048-sample block of 16-bit mono PCM is 4096 bytes.
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 4096);
            // Prefers a codec the device lists for this exact format, and otherwise falls back to
            // any AAC encoder.
            String name = new MediaCodecList(MediaCodecList.REGULAR_CODECS)
                    .findEncoderForFormat(format);
            if (name != null) {
                mAudioCodec = MediaCodec.createByCodecName(name);
            }
            else
                mAudioCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            mAudioCodec.configure(format, null, null,
                    MediaCodec.CONFIGURE_FLAG_ENCODE);
            mBufferInfo = new MediaCodec.BufferInfo();
            if (mTempFile != null) {
                mMuxer = new MediaMuxer(mTempFile.getAbsolutePath(),
                        MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                mMuxerStarted = false;
            }
        }
        catch (IOException e) {
            Log.e("SPLCam", "Prepare encoder exception", e);
        }
    }
}
