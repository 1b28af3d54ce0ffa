/*
 * Applies an A- or C-weighting IIR filter to audio samples, either in blocks or one sample at a
 * time. The constructor chooses the weighting once and fills the numerator (mB) and denominator
 * (mA) coefficients from the sampling rate, using pre-warped bilinear-transform terms. run and
 * runOne then evaluate the same direct-form difference equation against input and output history
 * kept in fields. Both methods share that history, and it persists across calls, so consecutive
 * calls continue one signal; reset zeroes it before a new signal starts.
 */
package com.pribezo.app;

import android.util.Log;

public class NoiseFilter {
	/**
	 * Sampling rate in hertz. Each corner constant is divided by it, so a rate of zero gives
	 * Infinity, tan(Infinity) is NaN, and every coefficient becomes NaN.
	 */
	private int mSamplingFreq;
	/**
	 * Fixed at construction. It decides whether the coefficient arrays have 7 or 11 entries and
	 * which branch runOne takes, so the arrays and the branch always agree.
	 */
	private boolean mIsCWeighting = false;
	private double[] mB;
	private double[] mA;
	/**
	 * Reciprocal of mA[0]. Multiplying each output by it normalizes the denominator, so the
	 * leading coefficient acts as 1 without a division per sample.
	 */
	private double mA0Inv;
	/**
	 * Gain factor that runOne applies to every sample before it enters the recurrence.
	 */
	private double mG;
	/**
	 * preInK holds the input from K samples ago, so preIn1 is x[n-1] and preIn10 is x[n-10].
	 */
	private double preIn1;
	private double preIn2;
	private double preIn3;
	private double preIn4;
	private double preIn5;
	private double preIn6;
	private double preIn7;
	private double preIn8;
	private double preIn9;
	private double preIn10;
	/**
	 * preOutK holds the output from K samples ago; these are the feedback terms weighted by mA[K].
	 */
	private double preOut1;
	private double preOut2;
	private double preOut3;
	private double preOut4;
	private double preOut5;
	private double preOut6;
	private double preOut7;
	private double preOut8;
	private double preOut9;
	private double preOut10;
	private int mPrintCount = 20;

	/**
	 * Coefficients depend only on the sampling rate and the weighting, so they are computed once
	 * here and never change afterwards.
	 */
	NoiseFilter(int freq, boolean isCWeighting) {
		mSamplingFreq = freq;
		mIsCWeighting = isCWeighting;
		if(mIsCWeighting) {
			prepareCWeighting();
		} else {
			prepareAWeighting();
		}
	}

	// 10th-order A-weighting filter: mA holds the denominator, mB the numerator coefficients.
	private void prepareAWeighting() {
		mA = new double[11];
		mB = new double[11];

		// 10^0.1 ≈ 1.2589, so runOne scales each A-weighted input up by about 26 percent.
		mG = Math.pow(10.0, 0.1);
		// Pre-warped corner frequencies for the bilinear transform
		double wuA = 2.0 * Math.tan(64.71365764651819 / mSamplingFreq);
		double wuB = 2.0 * Math.tan(338.2007743794732 / mSamplingFreq);
		double wuC = 2.0 * Math.tan(2318.062561129382 / mSamplingFreq);
		double wuD = 2.0 * Math.tan(38309.26254347977 / mSamplingFreq);

		// wu1 and wu2 are the squares of the lowest and highest terms. At 44100 Hz, wuA =
		// 2·tan(64.7137/44100) ≈ 2·0.0014674 ≈ 0.0029349, so wu1 ≈ 8.61e-6.
		double wu1 = wuA * wuA;
		double wu2 = wuD * wuD;
		// mA[k] is the coefficient of z^-k in the expanded denominator. It multiplies the output
		// from k samples back, so mA[0] only ever acts through mA0Inv.
		mA[0] = 16 * wuB * wuA * wuC + 64 + 4 * wuB * wu1 * wuC + 32 * wuB * wuA * wuD + 8 * wuB * wu1 * wuD + 32 * wuA * wuC * wuD + 16 * wuB * wuC * wuD + 64 * wuA + 32 * wuB + 32 * wuC + 64 * wuD + 32 * wuB * wuA + 8 * wuB * wu1 + 16 * wu1 + 16 * wuB * wuA * wuC * wuD + 4 * wuB * wu1 * wuC * wuD + 32 * wuA * wuC + 16 * wuB * wuC + 8 * wu1 * wuC + 64 * wuA * wuD + 32 * wuB * wuD + 32 * wuC * wuD + 16 * wu1 * wuD + 8 * wu1 * wuC * wuD + 16 * wu2 + 16 * wu2 * wuA + 4 * wu2 * wu1 + 4 * wu2 * wuA * wuB * wuC + wu2 * wu1 * wuB * wuC + 8 * wu2 * wuA * wuB + 2 * wu2 * wu1 * wuB + 8 * wu2 * wuB + 8 * wu2 * wuC + 8 * wu2 * wuA * wuC + 2 * wu2 * wu1 * wuC + 4 * wu2 * wuB * wuC;
		mA[1] = 64 * wuB * wuA * wuC - 128 + 24 * wuB * wu1 * wuC + 128 * wuB * wuA * wuD + 48 * wuB * wu1 * wuD + 128 * wuA * wuC * wuD + 64 * wuB * wuC * wuD + 64 * wuB * wuA + 32 * wuB * wu1 + 32 * wu1 + 96 * wuB * wuA * wuC * wuD + 32 * wuB * wu1 * wuC * wuD + 64 * wuA * wuC + 32 * wuB * wuC + 32 * wu1 * wuC + 128 * wuA * wuD + 64 * wuB * wuD + 64 * wuC * wuD + 64 * wu1 * wuD + 48 * wu1 * wuC * wuD + 32 * wu2 + 64 * wu2 * wuA + 24 * wu2 * wu1 + 32 * wu2 * wuA * wuB * wuC + 10 * wu2 * wu1 * wuB * wuC + 48 * wu2 * wuA * wuB + 16 * wu2 * wu1 * wuB + 32 * wu2 * wuB + 32 * wu2 * wuC + 48 * wu2 * wuA * wuC + 16 * wu2 * wu1 * wuC + 24 * wu2 * wuB * wuC;
		mA[2] = 48 * wuB * wuA * wuC - 192 + 52 * wuB * wu1 * wuC + 96 * wuB * wuA * wuD + 104 * wuB * wu1 * wuD + 96 * wuA * wuC * wuD + 48 * wuB * wuC * wuD - 320 * wuA - 160 * wuB - 160 * wuC - 320 * wuD - 96 * wuB * wuA + 24 * wuB * wu1 - 48 * wu1 + 208 * wuB * wuA * wuC * wuD + 108 * wuB * wu1 * wuC * wuD - 96 * wuA * wuC - 48 * wuB * wuC + 24 * wu1 * wuC - 192 * wuA * wuD - 96 * wuB * wuD - 96 * wuC * wuD + 48 * wu1 * wuD + 104 * wu1 * wuC * wuD - 48 * wu2 + 48 * wu2 * wuA + 52 * wu2 * wu1 + 108 * wu2 * wuA * wuB * wuC + 45 * wu2 * wu1 * wuB * wuC + 104 * wu2 * wuA * wuB + 54 * wu2 * wu1 * wuB + 24 * wu2 * wuB + 24 * wu2 * wuC + 104 * wu2 * wuA * wuC + 54 * wu2 * wu1 * wuC + 52 * wu2 * wuB * wuC;
		mA[3] = 512 - 128 * wuB * wuA * wuC + 32 * wuB * wu1 * wuC - 256 * wuB * wuA * wuD + 64 * wuB * wu1 * wuD - 256 * wuA * wuC * wuD - 128 * wuB * wuC * wuD - 256 * wuB * wuA - 64 * wuB * wu1 - 128 * wu1 + 128 * wuB * wuA * wuC * wuD + 192 * wuB * wu1 * wuC * wuD - 256 * wuA * wuC - 128 * wuB * wuC - 64 * wu1 * wuC - 512 * wuA * wuD - 256 * wuB * wuD - 256 * wuC * wuD - 128 * wu1 * wuD + 64 * wu1 * wuC * wuD - 128 * wu2 - 128 * wu2 * wuA + 32 * wu2 * wu1 + 192 * wu2 * wuA * wuB * wuC + 120 * wu2 * wu1 * wuB * wuC + 64 * wu2 * wuA * wuB + 96 * wu2 * wu1 * wuB - 64 * wu2 * wuB - 64 * wu2 * wuC + 64 * wu2 * wuA * wuC + 96 * wu2 * wu1 * wuC + 32 * wu2 * wuB * wuC;
		mA[4] = 128 - 224 * wuB * wuA * wuC - 56 * wuB * wu1 * wuC - 448 * wuB * wuA * wuD - 112 * wuB * wu1 * wuD - 448 * wuA * wuC * wuD - 224 * wuB * wuC * wuD + 640 * wuA + 320 * wuB + 320 * wuC + 640 * wuD + 64 * wuB * wuA - 112 * wuB * wu1 + 32 * wu1 - 224 * wuB * wuA * wuC * wuD + 168 * wuB * wu1 * wuC * wuD + 64 * wuA * wuC + 32 * wuB * wuC - 112 * wu1 * wuC + 128 * wuA * wuD + 64 * wuB * wuD + 64 * wuC * wuD - 224 * wu1 * wuD - 112 * wu1 * wuC * wuD + 32 * wu2 - 224 * wu2 * wuA - 56 * wu2 * wu1 + 168 * wu2 * wuA * wuB * wuC + 210 * wu2 * wu1 * wuB * wuC - 112 * wu2 * wuA * wuB + 84 * wu2 * wu1 * wuB - 112 * wu2 * wuB - 112 * wu2 * wuC - 112 * wu2 * wuA * wuC + 84 * wu2 * wu1 * wuC - 56 * wu2 * wuB * wuC;
		mA[5] = - 448 * wuB * wuA * wuC * wuD - 224 * wu1 * wuC * wuD + 384 * wuC * wuD - 112 * wuB * wu1 * wuC - 112 * wu2 * wu1 + 384 * wuA * wuC - 224 * wu2 * wuA * wuC + 192 * wuB * wuC - 224 * wuB * wu1 * wuD + 192 * wu1 + 252 * wu2 * wu1 * wuB * wuC + 384 * wuB * wuA - 768 - 224 * wu2 * wuA * wuB - 112 * wu2 * wuB * wuC + 384 * wuB * wuD + 192 * wu2 + 768 * wuA * wuD;
		mA[6] = 224 * wuB * wuA * wuC + 128 - 56 * wuB * wu1 * wuC + 448 * wuB * wuA * wuD - 112 * wuB * wu1 * wuD + 448 * wuA * wuC * wuD + 224 * wuB * wuC * wuD - 640 * wuA - 320 * wuB - 320 * wuC - 640 * wuD + 64 * wuB * wuA + 112 * wuB * wu1 + 32 * wu1 - 224 * wuB * wuA * wuC * wuD - 168 * wuB * wu1 * wuC * wuD + 64 * wuA * wuC + 32 * wuB * wuC + 112 * wu1 * wuC + 128 * wuA * wuD + 64 * wuB * wuD + 64 * wuC * wuD + 224 * wu1 * wuD - 112 * wu1 * wuC * wuD + 32 * wu2 + 224 * wu2 * wuA - 56 * wu2 * wu1 - 168 * wu2 * wuA * wuB * wuC + 210 * wu2 * wu1 * wuB * wuC - 112 * wu2 * wuA * wuB - 84 * wu2 * wu1 * wuB + 112 * wu2 * wuB + 112 * wu2 * wuC - 112 * wu2 * wuA * wuC - 84 * wu2 * wu1 * wuC - 56 * wu2 * wuB * wuC;
		mA[7] = 128 * wuB * wuA * wuC + 512 + 32 * wuB * wu1 * wuC + 256 * wuB * wuA * wuD + 64 * wuB * wu1 * wuD + 256 * wuA * wuC * wuD + 128 * wuB * wuC * wuD - 256 * wuB * wuA + 64 * wuB * wu1 - 128 * wu1 + 128 * wuB * wuA * wuC * wuD - 192 * wuB * wu1 * wuC * wuD - 256 * wuA * wuC - 128 * wuB * wuC + 64 * wu1 * wuC - 512 * wuA * wuD - 256 * wuB * wuD - 256 * wuC * wuD + 128 * wu1 * wuD + 64 * wu1 * wuC * wuD - 128 * wu2 + 128 * wu2 * wuA + 32 * wu2 * wu1 - 192 * wu2 * wuA * wuB * wuC + 120 * wu2 * wu1 * wuB * wuC + 64 * wu2 * wuA * wuB - 96 * wu2 * wu1 * wuB + 64 * wu2 * wuB + 64 * wu2 * wuC + 64 * wu2 * wuA * wuC - 96 * wu2 * wu1 * wuC + 32 * wu2 * wuB * wuC;
		mA[8] = - 192 - 48 * wuB * wuA * wuC + 52 * wuB * wu1 * wuC - 96 * wuB * wuA * wuD + 104 * wuB * wu1 * wuD - 96 * wuA * wuC * wuD - 48 * wuB * wuC * wuD + 320 * wuA + 160 * wuB + 160 * wuC + 320 * wuD - 96 * wuB * wuA - 24 * wuB * wu1 - 48 * wu1 + 208 * wuB * wuA * wuC * wuD - 108 * wuB * wu1 * wuC * wuD - 96 * wuA * wuC - 48 * wuB * wuC - 24 * wu1 * wuC - 192 * wuA * wuD - 96 * wuB * wuD - 96 * wuC * wuD - 48 * wu1 * wuD + 104 * wu1 * wuC * wuD - 48 * wu2 - 48 * wu2 * wuA + 52 * wu2 * wu1 - 108 * wu2 * wuA * wuB * wuC + 45 * wu2 * wu1 * wuB * wuC + 104 * wu2 * wuA * wuB - 54 * wu2 * wu1 * wuB - 24 * wu2 * wuB - 24 * wu2 * wuC + 104 * wu2 * wuA * wuC - 54 * wu2 * wu1 * wuC + 52 * wu2 * wuB * wuC;
		mA[9] = - 128 - 64 * wuB * wuA * wuC + 24 * wuB * wu1 * wuC - 128 * wuB * wuA * wuD + 48 * wuB * wu1 * wuD - 128 * wuA * wuC * wuD - 64 * wuB * wuC * wuD + 64 * wuB * wuA - 32 * wuB * wu1 + 32 * wu1 + 96 * wuB * wuA * wuC * wuD - 32 * wuB * wu1 * wuC * wuD + 64 * wuA * wuC + 32 * wuB * wuC - 32 * wu1 * wuC + 128 * wuA * wuD + 64 * wuB * wuD + 64 * wuC * wuD - 64 * wu1 * wuD + 48 * wu1 * wuC * wuD + 32 * wu2 - 64 * wu2 * wuA + 24 * wu2 * wu1 - 32 * wu2 * wuA * wuB * wuC + 10 * wu2 * wu1 * wuB * wuC + 48 * wu2 * wuA * wuB - 16 * wu2 * wu1 * wuB - 32 * wu2 * wuB - 32 * wu2 * wuC + 48 * wu2 * wuA * wuC - 16 * wu2 * wu1 * wuC + 24 * wu2 * wuB * wuC;
		mA[10] = 64 - 16 * wuB * wuA * wuC + 4 * wuB * wu1 * wuC - 32 * wuB * wuA * wuD + 8 * wuB * wu1 * wuD - 32 * wuA * wuC * wuD - 16 * wuB * wuC * wuD - 64 * wuA - 32 * wuB - 32 * wuC - 64 * wuD + 32 * wuB * wuA - 8 * wuB * wu1 + 16 * wu1 + 16 * wuB * wuA * wuC * wuD - 4 * wuB * wu1 * wuC * wuD + 32 * wuA * wuC + 16 * wuB * wuC - 8 * wu1 * wuC + 64 * wuA * wuD + 32 * wuB * wuD + 32 * wuC * wuD - 16 * wu1 * wuD + 8 * wu1 * wuC * wuD + 16 * wu2 - 16 * wu2 * wuA + 4 * wu2 * wu1 - 4 * wu2 * wuA * wuB * wuC + wu2 * wu1 * wuB * wuC + 8 * wu2 * wuA * wuB - 2 * wu2 * wu1 * wuB - 8 * wu2 * wuB - 8 * wu2 * wuC + 8 * wu2 * wuA * wuC - 2 * wu2 * wu1 * wuC + 4 * wu2 * wuB * wuC;
		// Taken after all of mA is filled, because every output is scaled by it.
		mA0Inv = 1 / mA[0];

		// The numerator is wu2 times a fixed integer pattern whose sum is zero
		// (16+32−48−128+32+192+32−128−48+32+16 = 0), which puts a zero of the response at DC. The
		// alternating sum is also zero, which blocks Nyquist.
		mB[0] = 16 * wu2;
		mB[1] = 32 * wu2;
		mB[2] = - 48 * wu2;
		mB[3] = - 128 * wu2;
		mB[4] = 32 * wu2;
		mB[5] = 192 * wu2;
		mB[6] = 32 * wu2;
		mB[7] = - 128 * wu2;
		mB[8] = - 48 * wu2;
		mB[9] = 32 * wu2;
		mB[10] = 16 * wu2;
	}

	// 6th-order C-weighting filter: mA holds the denominator, mB the numerator coefficients.
	private void prepareCWeighting() {
		// Seven entries each, because the C curve needs a 6th-order filter; only runOne's C branch
		// reads within this size.
		mA = new double[7];
		mB = new double[7];

		// 10^-0.0031 ≈ 0.99289, a slight attenuation. The float literal 10.0f widens to exactly
		// 10.0.
		mG = Math.pow(10.0f, - 0.0031);
		// Pre-warped corner frequencies for the bilinear transform
		double wuA = 2.0 * Math.tan(64.71365764651819 / mSamplingFreq);
		double wuD = 2.0 * Math.tan(38309.26254347977 / mSamplingFreq);

		// Only the lowest and highest terms appear, so the C coefficients depend on just wuA and
		// wuD.
		double wu1 = wuA * wuA;
		double wu2 = wuD * wuD;
		mA[0] = 16 * wuD + 16 * wuA + 4 * wu1 + 16 * wuD * wuA + 4 * wuD * wu1 + wu2 * wu1 + 4 * wu2 + 16 + 4 * wu2 * wuA;
		mA[1] = 8 * wu2 - 32 + 6 * wu2 * wu1 + 32 * wuD * wuA + 16 * wuD * wu1 + 8 * wu1 + 16 * wu2 * wuA;
		mA[2] = 20 * wuD * wu1 - 16 - 48 * wuD - 4 * wu2 - 4 * wu1 + 15 * wu2 * wu1 - 48 * wuA + 20 * wu2 * wuA - 16 * wuD * wuA;
		mA[3] = 64 - 16 * wu1 - 64 * wuD * wuA + 20 * wu2 * wu1 - 16 * wu2;
		mA[4] = - 4 * wu1 + 15 * wu2 * wu1 - 4 * wu2 + 48 * wuA - 16 * wuD * wuA - 20 * wuD * wu1 - 16 - 20 * wu2 * wuA + 48 * wuD;
		mA[5] = 8 * wu2 - 16 * wu2 * wuA + 8 * wu1 + 32 * wuD * wuA - 16 * wuD * wu1 + 6 * wu2 * wu1 - 32;
		mA[6] = - 4 * wuD * wu1 + 16 * wuD * wuA + wu2 * wu1 - 4 * wu2 * wuA + 16 - 16 * wuA - 16 * wuD + 4 * wu2 + 4 * wu1;

		// As in the A case, the pattern sums to zero (4+8−4−16−4+8+4) and so does its alternating
		// sum, giving zeros at DC and Nyquist.
		mB[0] = 4 * wu2;
		mB[1] = 8 * wu2;
		mB[2] = - 4 * wu2;
		mB[3] = - 16 * wu2;
		mB[4] = - 4 * wu2;
		mB[5] = 8 * wu2;
		mB[6] = 4 * wu2;

		// Computed after mB here, which is harmless because the numerator does not use it.
		mA0Inv = 1 / mA[0];
	}

	/**
	 * Clears all twenty history slots but keeps the coefficients. The next sample is then filtered
	 * as if it were the first after construction.
	 */
	public void reset() {
		preIn1 = 0.0; preIn2 = 0.0; preIn3 = 0.0; preIn4 = 0.0; preIn5 = 0.0; preIn6 = 0.0; preIn7 = 0.0; preIn8 = 0.0; preIn9 = 0.0; preIn10 = 0.0;
		preOut1 = 0.0; preOut2 = 0.0; preOut3 = 0.0; preOut4 = 0.0; preOut5 = 0.0; preOut6 = 0.0; preOut7 = 0.0; preOut8 = 0.0; preOut9 = 0.0; preOut10 = 0.0;
	}

	/**
	 * Filters the first length samples of input into output with the 10th-order recurrence,
	 * carrying history in from earlier calls and leaving it updated for the next one. Samples
	 * enter exactly as given, with no mG factor.
	 */
	public void run(double[] input, double[] output, int length) {
		int size = input.length;

		// Both arrays must hold at least length elements. A length of zero writes nothing and
		// leaves the history unchanged.
		for (int i = 0; i < length; i++) {
			// y[n] = (b0·x[n] + Σ bk·x[n−k] − Σ ak·y[n−k]) / a0 for k from 1 to 10, with the
			// history fields supplying every delayed term.
			output[i] = mA0Inv * (
				mB[0] * input[i] +
					mB[1] * preIn1 + mB[2] * preIn2 + mB[3] * preIn3 + mB[4] * preIn4 +
					mB[5] * preIn5 + mB[6] * preIn6 + mB[7] * preIn7 + mB[8] * preIn8 +
					mB[9] * preIn9 + mB[10] * preIn10 -
					mA[1] * preOut1 - mA[2] * preOut2 - mA[3] * preOut3 - mA[4] * preOut4 - mA[5] * preOut5 -
					mA[6] * preOut6 - mA[7] * preOut7 - mA[8] * preOut8 - mA[9] * preOut9 - mA[10] * preOut10);

			// The shift runs from the oldest slot to the newest, so each value moves exactly once.
			// Going the other way would copy preIn1 into every slot.
			preIn10 = preIn9; preIn9 = preIn8; preIn8 = preIn7; preIn7 = preIn6; preIn6 = preIn5; preIn5 = preIn4; preIn4 = preIn3; preIn3 = preIn2; preIn2 = preIn1;
			// input[i] is read again after output[i] has been written. If the same array is passed
			// for both, the history would take the filtered value instead of the input.
			preIn1 = input[i];
			preOut10 = preOut9; preOut9 = preOut8; preOut8 = preOut7; preOut7 = preOut6; preOut6 = preOut5; preOut5 = preOut4; preOut4 = preOut3; preOut3 = preOut2; preOut2 = preOut1;
			preOut1 = output[i];
		}
	}

	/**
	 * Dumps both histories at debug level, newest first. After C-weighted runOne calls, slots 7–10
	 * keep whatever they last held, which is zero after construction or reset.
	 */
	public void prevToLog() {
		Log.d("PribeZo", "prevIn: " + String.valueOf(preIn1) + ", " + String.valueOf(preIn2) + ", " + String.valueOf(preIn3) + ", " + String.valueOf(preIn4) + ", " + String.valueOf(preIn5) + ", " + String.valueOf(preIn6) + ", " + String.valueOf(preIn7) + ", " + String.valueOf(preIn8) + ", " + String.valueOf(preIn9) + ", " + String.valueOf(preIn10));
		Log.d("PribeZo", "prevOut: " + String.valueOf(preOut1) + ", " + String.valueOf(preOut2) + ", " + String.valueOf(preOut3) + ", " + String.valueOf(preOut4) + ", " + String.valueOf(preOut5) + ", " + String.valueOf(preOut6) + ", " + String.valueOf(preOut7) + ", " + String.valueOf(preOut8) + ", " + String.valueOf(preOut9) + ", " + String.valueOf(preOut10));
	}

	public double runOne(double input) {
		// The scaled value, not the raw input, is what gets stored in preIn1. The history
		// therefore stays consistent with the gain-adjusted signal.
		double inValue = input * mG;
		double outValue;

		// Each branch indexes only as far as its coefficient arrays reach: six delays for C
		// weighting and ten for A weighting.
		if(mIsCWeighting) {
			outValue = mA0Inv * (
				mB[0] * inValue +
					mB[1] * preIn1 + mB[2] * preIn2 + mB[3] * preIn3 + mB[4] * preIn4 +
					mB[5] * preIn5 + mB[6] * preIn6 - mA[1] * preOut1 - mA[2] * preOut2 -
					mA[3] * preOut3 - mA[4] * preOut4 - mA[5] * preOut5 - mA[6] * preOut6);

			// Only six input and output slots shift here. preIn7–10 and preOut7–10 stay as they
			// were.
			preIn6 = preIn5; preIn5 = preIn4; preIn4 = preIn3; preIn3 = preIn2; preIn2 = preIn1;
			preIn1 = inValue;
			preOut6 = preOut5; preOut5 = preOut4; preOut4 = preOut3; preOut3 = preOut2; preOut2 = preOut1;
			preOut1 = outValue;
		} else {
			outValue = mA0Inv * (
				mB[0] * inValue +
					mB[1] * preIn1 + mB[2] * preIn2 + mB[3] * preIn3 + mB[4] * preIn4 +
					mB[5] * preIn5 + mB[6] * preIn6 + mB[7] * preIn7 + mB[8] * preIn8 +
					mB[9] * preIn9 + mB[10] * preIn10 -
					mA[1] * preOut1 - mA[2] * preOut2 - mA[3] * preOut3 - mA[4] * preOut4 - mA[5] * preOut5 -
					mA[6] * preOut6 - mA[7] * preOut7 - mA[8] * preOut8 - mA[9] * preOut9 - mA[10] * preOut10);

			preIn10 = preIn9; preIn9 = preIn8; preIn8 = preIn7; preIn7 = preIn6; preIn6 = preIn5; preIn5 = preIn4; preIn4 = preIn3; preIn3 = preIn2; preIn2 = preIn1;
			preIn1 = inValue;
			preOut10 = preOut9; preOut9 = preOut8; preOut8 = preOut7; preOut7 = preOut6; preOut6 = preOut5; preOut5 = preOut4; preOut4 = preOut3; preOut3 = preOut2; preOut2 = preOut1;
			preOut1 = outValue;
		}
		// The returned value is also kept as preOut1, so the next call feeds it back through
		// mA[1].
		return outValue;
	}
}
