package com.pribezo.app;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.ByteBuffer;

public final class VideoMuxer {

    private VideoMuxer() {};

    /**
     * Muxes video and audio together into one output video file. Does not re-encode.
     *
     * @param context context to use for getting a temporary directory for saving the resulting mux;
     *                null (a closed activity) gives null.
     * @param videoFileDescriptor video input
     * @param audioFileDescriptor audio input
     * @return Uri of the resulting file or null if nothing was written/failed
     */
    static Uri muxVideo(Context context, FileDescriptor videoFileDescriptor, FileDescriptor audioFileDescriptor) {
        if (context == null) {
            return null;
        }
        // setup video track
        MediaExtractor videoExtractor = new MediaExtractor();

        // read in beginning of video stream
        try {
            // A failed setDataSource is only logged, and the method carries on to the track count.
            videoExtractor.setDataSource(videoFileDescriptor);
        } catch (IOException e) {
            Log.e("PribeZo", e.getLocalizedMessage());
        }
        int videoTrackCount = videoExtractor.getTrackCount();
        if (videoTrackCount > 0) {
            // Only the first track of each input is used; any other tracks are left out of the
            // output.
            videoExtractor.selectTrack(0);
        } else {
            Log.e("PribeZo", "video track count zero");
            videoExtractor.release();
            return null;
        }

        // setup audio track from extractor
        MediaExtractor audioExtractor = new MediaExtractor();

        // read in audio stream
        try {
            audioExtractor.setDataSource(audioFileDescriptor);
        } catch (IOException e) {
            Log.e("PribeZo", e.getLocalizedMessage());
        }
        int audioTrackCount = audioExtractor.getTrackCount();
        if (audioTrackCount > 0) {
            audioExtractor.selectTrack(0);
        } else {
            Log.e("PribeZo", "audio track count zero");
            videoExtractor.release();
            audioExtractor.release();
            return null;
        }

        // keep muxing until all samples in audio and video are read
        boolean finished = false;

        // create temporary file for mixing video and audio to
        File muxedVideoTemp;
        try {
            // A unique temp name in the cache dir; only a failed muxer creation deletes it here, so
            // the caller owns the file returned.
            muxedVideoTemp = File.createTempFile("nmtempmuxed", ".mp4", context.getCacheDir());
        } catch (IOException e) {
            Log.e("PribeZo", "muxer temp file creation failed: " + e.getLocalizedMessage());
            return null;
        }

        // this is how we write the new file
        MediaMuxer muxer;
        try {
            muxer = new MediaMuxer(muxedVideoTemp.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException e) {
            Log.e("PribeZo", "muxer creation failed: " + e.getLocalizedMessage());
            videoExtractor.release();
            audioExtractor.release();
            muxedVideoTemp.delete();
            return null;
        }

        // get the audio and video track formats
        MediaFormat videoTrackFormat = videoExtractor.getTrackFormat(0);
        MediaFormat audioTrackFormat = audioExtractor.getTrackFormat(0);

        // connect the format of the outputs
        int writeVideoIndex = muxer.addTrack(videoTrackFormat);
        int writeAudioIndex = muxer.addTrack(audioTrackFormat);

        // All video samples are written first, then all audio samples; they don't need to get mixed here,
        // the muxer will put the contents of the samples to the output file according to the timestamp
        // (presentationTimeUs) of the samples
        // for preparing input of the samples:
        ByteBuffer inputBuffer = ByteBuffer.allocate(1024 * 512); // allocate 512 kb for buffer
        // The same 512 KiB buffer (524288 bytes) is reused for every sample, so each sample must
        // fit in it.
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

        boolean sampleFromAudio;
        muxer.start();

        // iterate through the samples
        while (!finished) {
            sampleFromAudio = false;
            bufferInfo.offset = 0;
            // A negative size means the video track has no samples left, which moves the loop on
            // to audio.
            bufferInfo.size = videoExtractor.readSampleData(inputBuffer, 0);

            if (bufferInfo.size < 0) {
                sampleFromAudio = true;
                bufferInfo.offset = 0;
                bufferInfo.size = audioExtractor.readSampleData(inputBuffer, 0);
                if (bufferInfo.size < 0) {
                    // Both tracks are exhausted, so nothing more is written and the loop ends.
                    bufferInfo.size = 0;
                    finished = true;
                } else {
                    bufferInfo.presentationTimeUs = audioExtractor.getSampleTime();
                    // Only the key-frame bit is carried over; all other sample flags are cleared.
                    if ((audioExtractor.getSampleFlags() & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0) {
                        bufferInfo.flags = MediaCodec.BUFFER_FLAG_KEY_FRAME;
                    } else {
                        bufferInfo.flags = 0;
                    }
                }
            } else {
                bufferInfo.presentationTimeUs = videoExtractor.getSampleTime();
                if ((videoExtractor.getSampleFlags() & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0) {
                    bufferInfo.flags = MediaCodec.BUFFER_FLAG_KEY_FRAME;
                } else {
                    bufferInfo.flags = 0;
                }
            }

            // just write the sample with whatever index
            if (!finished) {
                muxer.writeSampleData(sampleFromAudio ? writeAudioIndex : writeVideoIndex, inputBuffer, bufferInfo);
                if (sampleFromAudio) {
                    // Only the track just written advances, so the next read returns its following
                    // sample.
                    audioExtractor.advance();
                } else {
                    videoExtractor.advance();
                }
            }
        }

        // stop the muxer
        muxer.stop();

        // destroy these
        videoExtractor.release();
        audioExtractor.release();
        muxer.release();

        // A file Uri pointing at the temp file written above.
        return Uri.fromFile(muxedVideoTemp);
    }
}
