package com.pribezo.splcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/** The measuring core as the program drives it: a microphone fed through ShadowAudioRecord. */
@RunWith(RobolectricTestRunner.class)
public class NoiseAnalyzerTest {

    @After
    public void clearSource() {
        ShadowAudioRecord.clearSource();
    }

    static double measure(double amplitude) throws InterruptedException {
        return measure(amplitude, NoiseAnalyzer.WeightingMode.A, null);
    }

    /**
     * Feeds a 1 kHz sine of the given amplitude (full scale 1.0) and returns the settled level;
     * whileMeasuring, if given, runs once the analyzer has started.
     */
    static double measure(double amplitude, NoiseAnalyzer.WeightingMode mode,
                          Consumer<NoiseAnalyzer> whileMeasuring) throws InterruptedException {
        final double[] phase = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                for (int i = 0; i < sizeInShorts; i++) {
                    audioData[offsetInShorts + i] = (short) Math.round(32767 * amplitude * Math.sin(phase[0]));
                    phase[0] += 2 * Math.PI * 1000 / NoiseAnalyzer.SAMPLE_RATE;
                }
                return sizeInShorts;
            }
        });
        LinkedBlockingQueue<Double> levels = new LinkedBlockingQueue<>();
        NoiseAnalyzer analyzer = new NoiseAnalyzer(new NoiseAnalyzer.AnalyzerListener() {
            @Override public void onDisplayValueUpdated(double value) { }
            @Override public void onCurrentValueUpdated(double value) { levels.add(value); }
            @Override public void onMaxValueUpdated(double value) { }
            @Override public void onMinValueUpdated(double value) { }
            @Override public void onFailedToInitializeAudioRecord() { }
        }, null, mode, NoiseAnalyzer.UpdateMode.FAST);
        assertTrue(analyzer.start());
        if (whileMeasuring != null) whileMeasuring.accept(analyzer);
        double level = 0;
        // The first blocks carry the filter's start-up; the tenth is settled.
        for (int i = 0; i < 10; i++) {
            Double value = levels.poll(10, TimeUnit.SECONDS);
            assertTrue("no level from the analyzer", value != null);
            level = value;
        }
        analyzer.stop();
        return level;
    }

    @Test
    public void louderToneReadsTwentyDecibelsHigherAndSilenceLowest() throws Exception {
        double quiet = measure(0.005);
        double loud = measure(0.05);
        double silent = measure(0);
        assertEquals(20.0, loud - quiet, 0.5);
        assertTrue(silent < quiet);
    }

    @Test
    public void anotherAnalyzersFilterAndASwitchFromNoneLeaveTheLevelAsItIs() throws Exception {
        double plain = measure(0.05);
        // A second analyzer, in the other weighting, is built while this one measures.
        assertEquals(plain, measure(0.05, NoiseAnalyzer.WeightingMode.A,
                a -> new NoiseAnalyzer(null, null, NoiseAnalyzer.WeightingMode.C, NoiseAnalyzer.UpdateMode.FAST)), 0.5);
        // Built without a filter, then switched to A while measuring; A is flat at 1 kHz.
        assertEquals(plain, measure(0.05, NoiseAnalyzer.WeightingMode.NONE,
                a -> a.setWeightingMode(NoiseAnalyzer.WeightingMode.A)), 0.5);
    }
}
