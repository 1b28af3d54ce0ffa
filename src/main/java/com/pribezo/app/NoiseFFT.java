/*
 * Computes the magnitude spectrum of a block of real samples with an in-place iterative radix-2
 * FFT. Buffers and tables are allocated once per size. The constructor precomputes per-stage
 * twiddle steps, a Hann window and a per-bin A-weighting gain. run bit-reverses the input, applies
 * log2(size) butterfly stages and writes the first size/2 magnitudes into a reused output array.
 */
package com.pribezo.app;

import android.util.Log;

import java.util.Arrays;

public class NoiseFFT {

    private final static String LOG_TAG = "PribeZo";

    private int mSize = 0;
    private final int mExp;
    private double[] mReal;
    private double[] mImg;
    private double[] mOut;

    // Precalculated data for speed improvement
    private double[] mCosTab;
    private double[] mSinTab;
    private double[] mHann;
    private double[] mWeighting;

    enum OutputMode {
        OCTAVE,
        OCTAVE_THIRD,
        FULL
    }

    public NoiseFFT(int size) {
        // mExp is log2(size), for example 10 for 1024; the index arithmetic assumes size is a
        // power of two.
        mExp = (int)(Math.log(size) / Math.log(2));
        mSize = size;

        mReal = new double[mSize];
        mImg = new double[mSize];
        mOut = new double[mSize/2];

        mCosTab = new double[mExp];
        mSinTab = new double[mExp];
        mHann = new double[mSize];

        for (int i=0; i<mExp; i++) {
            // THETA is PI / 2^i, the angle between twiddles in a stage spanning 2^(i+1) points.
            // The sine is negated for the forward transform.
            double THETA = Math.PI / ((1 << (i + 1)) >> 1);
            mCosTab[i] = Math.cos(THETA);
            mSinTab[i] = -Math.sin(THETA);
        }

        for (int i=0; i<mSize; i++) {
            // Symmetric Hann window, 0 at both ends and 1 at the middle.
            mHann[i] = 0.5D * (1.0D - Math.cos(Math.PI * 2 * i / (mSize - 1)));
        }

        mWeighting = new double[mSize/2];
        calculateAWeighting();
    }

    /**
     * samples serves as the real part and is overwritten in place, while mImg is zeroed because
     * the input is real. The same mOut array is returned each call, so its values change on the
     * next run.
     */
    public double[] run(double[] samples) {
        Arrays.fill(mImg, 0.0D);
        int n = mSize;
        int n2 = n >> 1;
        int nm1 = n - 1;
        // Bit-reversal reordering
        for (int i=1, j=n2; i < nm1; ++i) {
            if (i < j) {
                final double dReal = samples[j];
                final double dImg = mImg[j];
                samples[j] = samples[i];
                mImg[j] = mImg[i];
                samples[i] = dReal;
                mImg[i] = dImg;
            }

            int k = n2;
            while (k <= j) {
                j -= k;
                k >>= 1;
            }
            j += k;
        }
        // Butterfly stages
        for (int mE=1; mE<=mExp; mE++) {
            final int mEm1 = mE-1;
            final int mN = 1 << mE;
            final int mNo2 = mN >> 1;
            double wr = 1.0D;
            double wi = 0.0D;

            final double wpr = mCosTab[mEm1];
            final double wpi = mSinTab[mEm1];

            // The twiddle w starts at 1 and is rotated by complex multiplication after each m,
            // avoiding a cos/sin call per butterfly.
            for (int m=1; m<=mNo2; ++m) {
                for (int i=m-1; i<=mSize-1; i+=mN) {
                    final int j = i + mNo2;
                    final double dReal = (wr * samples[j]) - (wi * mImg[j]);
                    final double dImg = (wi * samples[j]) + (wr * mImg[j]);
                    samples[j] = samples[i] - dReal;
                    mImg[j] = mImg[i] - dImg;
                    samples[i] += dReal;
                    mImg[i] += dImg;
                }
                final double wNextr = wr * wpr - wi * wpi;
                final double wNexti = wr * wpi + wi * wpr;
                wr = wNextr;
                wi = wNexti;
            }
        }
        // Magnitude of the lower half of the spectrum
        for (int i=0; i<mSize/2; i++) {
            final double dy = mImg[i]*mImg[i];
            final double dx = samples[i]*samples[i];
            mOut[i] = Math.sqrt((dx+dy));
        }

        return mOut;
    }

    private void calculateAWeighting() {
        double freq = 0, freq2, y;
        // Bin spacing assumes a 44100 Hz sample rate; with size 1024, bin i sits at i*43.07 Hz.
        final double STEP = 44100 / (double)mSize;

        // Calculate AWeighting
        for (int i=0; i<mSize/2; i++) {
            freq2 = freq*freq;
            // A-weighting response curve, where the +2 dB offset brings the gain near 1 kHz to
            // about 0 dB.
            y =  (12194.0*12194.0 * freq2*freq2)/( (freq2 + 20.6*20.6) * Math.sqrt((freq2 + 107.7*107.7)*(freq2 + 737.9*737.9)) * (freq2 + 12194.0*12194.0));
            mWeighting[i] = 20 * Math.log10(y)+2;
            freq += STEP;
        }

        // The 0 Hz bin would otherwise be -Infinity
        mWeighting[0] = -100D;

        Log.d(LOG_TAG, "Weighting at "+String.valueOf((1.0F / (mSize/2-1) * 22050))+" Hz: "+String.valueOf(mWeighting[1]));
    }
}
