package com.pribezo.app;

import com.pribezo.splcam.NoiseAnalyzer;

public class NoiseFilterBiQuad {

    // Number of sections in filter
    private int mSectionCount = 2;

    // Filter coefficients, one row per section: b0, b1, b2, a1, a2
    private double[][] mCoeff;

    // Filter states, one pair of states for each section
    private double[][] mState;

    /**
     * Each instance has its own coefficients and states, so constructing or resetting one leaves
     * the others as they are.
     */
    NoiseFilterBiQuad(final NoiseAnalyzer.WeightingMode mode) {
        reset(mode);
    }

    /**
     * The new state arrays start at zero, which discards any filter history.
     */
    public void reset(final NoiseAnalyzer.WeightingMode mode) {
        if (mode == NoiseAnalyzer.WeightingMode.A) {
            mSectionCount = 3;
            mCoeff = new double[][]{
                    {0.95616638497, -1.31960414122, 0.36343775625, -1.31861375911, 0.32059452332},
                    {0.9431713858, -1.8863427716, 0.9431713858, -1.8855860742, 0.887099469},
                    {0.69736775447, -0.4255276992, -0.27184005527, -1.31859445445, 0.32058831623}
            };
            mState = new double[3][2];
        } else {
            mSectionCount = 2;
            mCoeff = new double[][]{
                    {0.520887642770056, -0.359730172216377, -0.161157470280377, -0.351671323860089, 0.030918180006377},
                    {1.000000000000000, -1.000000110024688, 0, -1.994138601281743, 0.994147190280475 }
            };
            mState = new double[2][2];
        }
    }

    /**
     * Filters the first length samples of a copy, and the rest are returned unchanged. State
     * carries over between calls, so consecutive blocks act as one continuous signal.
     */
    public double[] run(final double[] x, final int length) {

        int s;
        int i;

        // Make copy of the original data
        // (what else to do with the portion of length not filtered)
        double x1[] = x.clone();

        // Filter
        for (i=0; i<length; i++) {
            // Run input data through sections
            for (s=0; s<mSectionCount; s++) {
                x1[i] = runSection(x1[i], s);
            }
        }

        return x1;
    }

    public double runOne(double x) {

        int s;

        // Run input data through sections
        for (s=0; s<mSectionCount; s++) {
            x = runSection(x, s);
        }

        return x;
    }

    /**
     * This is one transposed direct form II section. a1 and a2 enter with a minus sign, i.e. the
     * denominator is 1 + a1 z^-1 + a2 z^-2.
     */
    private double runSection(final double x1, final int s) {
        final double y1;

        y1 = mState[s][0] + mCoeff[s][0]*x1;

        mState[s][0] = mState[s][1] + mCoeff[s][1]*x1 - mCoeff[s][3]*y1;
        mState[s][1] = mCoeff[s][2]*x1 - mCoeff[s][4]*y1;

        return y1;
    }
}
