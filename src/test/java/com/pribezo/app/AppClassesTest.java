/*
 * Robolectric tests of the A and C weighting filters and the two history views. gain drives a
 * filter with a unit sine and turns the settled output power into dB, checked against reference
 * points of each curve. A second test runs three biquad filters side by side to show that they
 * share no state. The view tests draw SavedHistoryView into a text-recording canvas, and count
 * HistoryView's redraws while it is detached and after it is attached again.
 */
package com.pribezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.widget.FrameLayout;

import com.pribezo.splcam.NoiseAnalyzer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The weighting filters and the history views of com.pribezo.app. */
@RunWith(RobolectricTestRunner.class)
public class AppClassesTest {

    /** Level in dB of a unit sine at freq through the filter over 50 to 150 ms, against input. */
    private static double gain(NoiseFilter filter, double freq) {
        // 6615 samples are 150 ms at 44100 Hz; the first 2205 (50 ms) are skipped so the filter
        // can settle, and 4410 samples are summed.
        double sum = 0;
        for (int i = 0; i < 6615; i++) {
            double out = filter.runOne(Math.sin(2 * Math.PI * freq * i / 44100));
            if (i >= 2205) {
                sum += out * out;
            }
        }
        // The mean square is divided by 0.5, the mean square of a unit sine, so unchanged
        // amplitude gives 10·log10(1) = 0 dB and half amplitude about -6 dB.
        return 10 * Math.log10(sum / 4410 / 0.5);
    }

    @Test
    public void weightingFiltersFollowTheirCurves() {
        // A-weighting: 0 dB at 1 kHz, -19.1 dB at 100 Hz. C-weighting: 0 dB at 1 kHz, -3 dB at
        // 31.5 Hz.
        assertEquals(0, gain(new NoiseFilter(44100, false), 1000), 0.5);
        // The bool picks the curve: false is checked against A values, true against C values, each
        // within 0.5 dB.
        assertEquals(-19.1, gain(new NoiseFilter(44100, false), 100), 0.5);
        assertEquals(0, gain(new NoiseFilter(44100, true), 1000), 0.5);
        assertEquals(-3.0, gain(new NoiseFilter(44100, true), 31.5), 0.5);
    }

    @Test
    public void biQuadFiltersKeepTheirOwnState() {
        double[] x = new double[400];
        for (int i = 0; i < x.length; i++) {
            x[i] = Math.sin(2 * Math.PI * 1000 * i / 44100);
        }
        // Reference output of a fresh A filter that runs alone over the same 400 samples of a 1
        // kHz sine.
        double[] expected = new NoiseFilterBiQuad(NoiseAnalyzer.WeightingMode.A).run(x, x.length);

        NoiseFilterBiQuad a = new NoiseFilterBiQuad(NoiseAnalyzer.WeightingMode.A);
        NoiseFilterBiQuad otherA = new NoiseFilterBiQuad(NoiseAnalyzer.WeightingMode.A);
        NoiseFilterBiQuad c = new NoiseFilterBiQuad(NoiseAnalyzer.WeightingMode.C);
        // The other A filter gets the negated input and the C filter the same input between a's
        // calls; any state shared among them would move a's output off the reference by more than
        // 1e-12.
        for (int i = 0; i < x.length; i++) {
            assertEquals(expected[i], a.runOne(x[i]), 1e-12);
            otherA.runOne(-x[i]);
            c.runOne(x[i]);
        }
    }

    @Test
    public void savedHistoryShowsMeasurementsThatArriveAfterLayout() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SavedHistoryView view = new SavedHistoryView(activity, null);
        // The view is measured and laid out at 400x300 before it has data, so the drawing covers
        // measurements set after layout.
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 400, 300);
        view.setMeasurements(new float[]{52, 61, 68, 64, 57});

        final List<String> texts = new ArrayList<>();
        // The canvas only records the strings passed to drawText; the test expects no "No data"
        // text and a "70" label among them.
        view.draw(new Canvas(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
            }
        });
        assertFalse(texts.toString(), texts.contains("No data"));
        assertTrue(texts.toString(), texts.contains("70"));
    }

    /** Counts the redraws that the pause blink asks for. */
    private static class CountingHistoryView extends HistoryView {
        int invalidations;

        CountingHistoryView(Activity activity) {
            super(activity, null);
        }

        @Override
        public void invalidate() {
            // Counted before the real invalidate, so every redraw request is seen, including ones
            // from the view's own blink timer.
            invalidations++;
            super.invalidate();
        }
    }

    @Test
    public void pausedHistoryBlinksOnlyWhileAttached() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        CountingHistoryView view = new CountingHistoryView(activity);
        root.addView(view);
        view.setPauseMode(true);

        // Idling once runs what was already posted, and the count is reset after it, so only the
        // next 2 s of a detached view are counted.
        root.removeView(view);
        ShadowLooper.idleMainLooper();
        view.invalidations = 0;
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(0, view.invalidations);

        // Once attached again, 2 s of looper time must bring at least 3 redraws.
        root.addView(view);
        ShadowLooper.idleMainLooper();
        view.invalidations = 0;
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(String.valueOf(view.invalidations), view.invalidations >= 3);
    }
}
