/*
 * Tests that VideoMuxTask.doInBackground gives null once the context it holds weakly has been
 * cleared. Two one-byte files stand in for the recorded video and audio, and the shadow media
 * extractor gets one video track and one audio track keyed by their paths. The test then clears
 * the task's weak reference, as if the activity had been collected, and runs the task on open
 * descriptors of both files.
 */
package com.pribezo.app;

import static org.junit.Assert.assertNull;

import android.content.Context;
import android.media.MediaFormat;

import com.pribezo.splcam.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.lang.ref.WeakReference;
import java.nio.file.Files;

/** Muxing whose activity was closed and collected while the task ran. */
@RunWith(RobolectricTestRunner.class)
public class VideoMuxTaskTest {

    @Test
    public void muxingAfterTheActivityIsCollectedGivesNoResult() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File video = new File(app.getCacheDir(), "video.mp4");
        File audio = new File(app.getCacheDir(), "audio.m4a");
        // The bytes are never decoded; the extractor reads the tracks registered below under each
        // file's path.
        Files.write(video.toPath(), new byte[] {1});
        Files.write(audio.toPath(), new byte[] {2});
        // The task gets descriptors, while the shadow extractor knows data sources by path, so
        // descriptors are mapped back to paths through /proc/self/fd.
        AppHost.extractorFindsFilesByDescriptor();
        // The canonical path is used because the link read from /proc/self/fd is the file's
        // resolved path, and the two must match.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(video.getCanonicalPath()),
                MediaFormat.createVideoFormat("video/avc", 720, 480), new byte[] {1, 2, 3});
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(audio.getCanonicalPath()),
                MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1), new byte[] {4, 5});

        VideoMuxTask task = new VideoMuxTask(app, null);
        // mContext is private, so the reference is cleared through reflection before
        // doInBackground runs.
        ReflectionHelpers.<WeakReference<Context>>getField(task, "mContext").clear();
        try (FileInputStream v = new FileInputStream(video); FileInputStream a = new FileInputStream(audio)) {
            assertNull(task.doInBackground(v.getFD(), a.getFD()));
        }
    }
}
