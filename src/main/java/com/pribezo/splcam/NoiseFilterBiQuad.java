/*
 * Applies weighting as a cascade of second-order IIR sections whose state carries over between
 * calls, so consecutive samples must pass in order through one instance. Mode A uses three
 * coefficient rows, and every other mode uses two.
 */
package com.pribezo.splcam;

// Cascaded, transposed-form-II biquads.
class NoiseFilterBiQuad {
    private int mSectionCount = 2;
    private double[][] mCoeff, mState;

    NoiseFilterBiQuad(NoiseAnalyzer.WeightingMode mode) {
        reset(mode);
    }

    /**
     * Each row holds five coefficients, which runSection uses as b0, b1, b2, a1, a2. New state
     * arrays start at zero, so reset also clears the filter memory.
     */
    void reset(NoiseAnalyzer.WeightingMode mode) {
        if (mode == NoiseAnalyzer.WeightingMode.A) {
            mSectionCount = 3;
            mCoeff = new double[][]{
                    {9.5616638497e-1, -1.31960414122, 3.63437756250e-1, -1.31861375911, 3.2059452332e-1},
                    {0.9431713858, -1.8863427716, 0.9431713858, -1.8855860742, 0.8870994690},
                    {6.9736775447e-1, -4.255276992e-1, -2.7184005527e-1, -1.31859445445, 3.2058831623e-1}
            };
            mState = new double[3][2];
        } else {
            mSectionCount = 2;
            mCoeff = new double[][]{
                    {0.520887642770056, -0.359730172216377, -0.161157470280377, -0.351671323860089, 0.0309181800063770},
                    {1.000000000000000, -1.000000110024688, 0, -1.994138601281743, 0.994147190280475}
            };
            mState = new double[2][2];
        }
    }

    /**
     * Filters the first `count` values of a copy of x as consecutive samples through one shared
     * state. Values past that index are returned unchanged.
     */
    double[] run(double[] x, int count) {
        double[] y;
        y = x.clone();
        for (int i = 0; i < count; i++) {
            for (int sec = 0; sec < mSectionCount; sec++) {
                y[i] = runSection(y[i], sec);
            }
        }
        return y;
    }

    /**
     * Passes one sample through each section in turn, with each section's output feeding the next.
     */
    double runOne(double x) {
        double y = x;
        for (int sec = 0; sec < mSectionCount; sec++) {
            y = runSection(y, sec);
        }
        return y;
    }

    /**
     * Output is b0·x plus the first stored state. Both state slots are then updated from the input
     * and that output, giving transposed direct form II.
     */
    private double runSection(double x, int sec) {
        double stage_result;
        stage_result = mCoeff[sec][0] * x + mState[sec][0];
        mState[sec][0] = mState[sec][1] + mCoeff[sec][1]*x - mCoeff[sec][3]*stage_result;
        mState[sec][1] = mCoeff[sec][2]*x - mCoeff[sec][4]*stage_result;
        return stage_result;
    }
}
