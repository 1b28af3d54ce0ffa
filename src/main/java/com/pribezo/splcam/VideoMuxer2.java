/*
 * Combines a video source and an audio source into one MPEG-4 file using the platform
 * MediaExtractor and MediaMuxer. Both extractors are opened with track 0 selected. The muxer then
 * receives both track formats and an optional rotation hint. Samples are copied one by one with
 * their timestamps and key-frame flags until both sources are exhausted. The early returns and the
 * muxing block release whatever was created before them.
 */
package com.pribezo.splcam;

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

final class VideoMuxer2 {

    private VideoMuxer2() {

    }

    /**
     * Copies track 0 of the video source and track 0 of the audio source into one MP4 at
     * outputFilename. Returns its file Uri, or null if a source or the output cannot be opened, a
     * source has no tracks or the muxing fails.
     */
    static Uri muxVideo(final String outputFilename,
                        final FileDescriptor videoFileDescriptor,
                        final FileDescriptor audioFileDescriptor,
                        final Camera2Fragment.Orientation orientation) {
        final MediaExtractor videoExtractor = new MediaExtractor();

        try {
            videoExtractor.setDataSource(videoFileDescriptor);
        } catch (IOException e) {
            Log.e("SPLCam", "muxer, videoExtractor setDataSource failed", e);
            // Each early return releases exactly the objects created up to that point.
            videoExtractor.release();
            return null;
        }
        
        if (videoExtractor.getTrackCount() <= 0) {
            Log.e("SPLCam", "video track count zero");
            videoExtractor.release();
            return null;
        }
        // Only track 0 is read, and any other tracks in the source are ignored.
        videoExtractor.selectTrack(0);

        final MediaExtractor audioExtractor = new MediaExtractor();

        try {
            audioExtractor.setDataSource(audioFileDescriptor);
        } catch (IOException e) {
            Log.e("SPLCam", "muxer, audioExtractor setDataSource failed", e);
            videoExtractor.release();
            audioExtractor.release();
            return null;
        }

        if (audioExtractor.getTrackCount() <= 0) {
            Log.e("SPLCam", "audio track count zero");
            videoExtractor.release();
            audioExtractor.release();
            return null;
        }
        audioExtractor.selectTrack(0);

        final MediaMuxer muxer;
        try {
            muxer = new MediaMuxer(outputFilename,
                    MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException e) {
            Log.e("SPLCam", "muxer creation failed", e);
            videoExtractor.release();
            audioExtractor.release();
            return null;
        }

        final MediaFormat videoFormat = videoExtractor.getTrackFormat(0);
        final MediaFormat audioFormat = audioExtractor.getTrackFormat(0);

        // Tracks must be added before start(). The returned indices route each sample to the right
        // output track.
        final int muxedVideoTrack = muxer.addTrack(videoFormat);
        final int muxedAudioTrack = muxer.addTrack(audioFormat);

        if (orientation == Camera2Fragment.Orientation.PORTRAIT) {
            // The hint must also be set before start(). It stores a 90-degree rotation for players
            // to apply, and landscape recordings get no hint.
            muxer.setOrientationHint(90);
        }

        // One sample is read at a time into this buffer, so it must hold the largest sample, 512 *
        // 1024 = 524,288 bytes.
        final ByteBuffer inputBuffer = ByteBuffer.allocate(512 * 1024);
        final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        try {
            muxer.start();

            // all video samples are written first, then all audio samples
            boolean isEnd = false;
            while (!isEnd) {

                boolean isAudioTrack = false;

                //TODO: need to sync track to their start times

                bufferInfo.offset = 0;
                // A negative size marks the end of a source, so audio is read only once the video
                // source returns one.
                bufferInfo.size = videoExtractor.readSampleData(inputBuffer, 0);

                if (bufferInfo.size < 0) {
                    bufferInfo.offset = 0;
                    bufferInfo.size = audioExtractor.readSampleData(inputBuffer, 0);
                    if (bufferInfo.size < 0) {
                        isEnd = true;
                        // Set to zero so no stale length remains, and nothing is written on the
                        // final pass.
                        bufferInfo.size = 0;
                    } else {
                        isAudioTrack = true;
                        bufferInfo.presentationTimeUs = audioExtractor.getSampleTime();

                        // Sync samples are flagged as key frames, and all other samples carry no
                        // flags.
                        if ((audioExtractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0) {
                            bufferInfo.flags = MediaCodec.BUFFER_FLAG_KEY_FRAME;
                        } else {
                            bufferInfo.flags = 0;
                        }
                    }
                } else {
                    bufferInfo.presentationTimeUs = videoExtractor.getSampleTime();

                    if ((videoExtractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0) {
                        bufferInfo.flags = MediaCodec.BUFFER_FLAG_KEY_FRAME;
                    } else {
                        bufferInfo.flags = 0;
                    }
                }

                if (!isEnd) {
                    muxer.writeSampleData(isAudioTrack ? muxedAudioTrack : muxedVideoTrack,
                            inputBuffer, bufferInfo);
                    if (isAudioTrack) {
                        // Advancing only after the write means the next read returns the next
                        // sample of the same source.
                        audioExtractor.advance();
                    } else {
                        videoExtractor.advance();
                    }
                }
            }

            muxer.stop();
        } catch (RuntimeException e) {
            Log.e("SPLCam", "muxing failed", e);
            return null;
        } finally {
            videoExtractor.release();
            audioExtractor.release();
            muxer.release();
        }
        // Reached only after stop() has succeeded.
        return Uri.fromFile(new File(outputFilename));
    }
}
