package com.pribezo.splcam;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.obroro.decibel.sounddetector.noicedetector.soundmeter.R;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * The main level indicator drawn over the camera picture: the displayed level as a large number,
 * the weighting and the update mode beside it, and min, max and Leq below. The number follows the
 * display level with a lag set by the smoothing level. Its parts are the objects of
 * R.raw.indicator_mesh, textured from the numbers atlas. Setters may be called from any thread;
 * initGL, draw, updateTransform and deInitGL run on the render thread. GLHistoryIndicator extends
 * this class and replaces the drawing.
 */
public class GLDecibelIndicator {

    public enum SmoothingLevel {
        LOW,
        MED,
        HIGH;

        String getDescription(Context context) {
            switch (this) {
                case LOW:
                    return context.getString(R.string.gl_smoothing_low);
                case MED:
                    return context.getString(R.string.gl_smoothing_med);
                case HIGH:
                    return context.getString(R.string.gl_smoothing_high);
                default:
                    return "SmoothingLevel: no description";
            }
        }

        /**
         * Time constant in seconds with which the shown number approaches the display level.
         */
        float timeConstant() {
            switch (this) {
                case LOW:
                    return 0.05f;
                case HIGH:
                    return 0.5f;
                default:
                    return 0.2f;
            }
        }
    }

    /**
     * Reports where an indicator ends, as fractions of the view: the portrait distance of its left
     * edge from the right edge, its portrait bottom from the top (of the long side), and its
     * landscape bottom from the top as a fraction of the long and of the short side.
     */
    interface GLDecibelIndicatorListener {
        void decibelIndicatorSizeUpdated(float portraitX, float portraitBottomY,
                                         float landscapeBottomYOfWidth, float landscapeBottomYOfHeight);
    }

    /**
     * One named part of a mesh: its first vertex and vertex count in the vertex buffer.
     */
    static class ObjData {
        int startIndex;
        int drawCount;
        String objName;
    }

    // Layout in indicator units: the indicator is 1 wide and HEIGHT high, origin bottom left.
    private static final float HEIGHT = 0.40f;
    private static final float BIG_X = 0.02f, BIG_Y = 0.17f, BIG_H = 0.19f;
    private static final float LABEL_X = 0.75f, WEIGHTING_Y = 0.30f, MODE_Y = 0.21f, LABEL_H = 0.06f;
    private static final float SMALL_H = 0.055f, MIN_MAX_Y = 0.025f, LEQ_Y = 0.095f;
    private static final float MIN_X = 0.02f, MAX_X = 0.40f, LEQ_X = 0.02f, SMALL_GAP = 0.01f;
    // Glyph advance relative to glyph height, as in the mesh.
    private static final float ADVANCE = 0.75f;

    // Position and size as fractions of the view. Portrait uses the short side as width.
    private static final float PORTRAIT_X = 0.04f, PORTRAIT_Y = 0.07f, PORTRAIT_WIDTH = 0.92f;
    private static final float LANDSCAPE_X = 0.03f, LANDSCAPE_Y = 0.06f, LANDSCAPE_WIDTH = 0.42f;
    // Scale 0 still leaves the indicator at this fraction of its full size.
    private static final float MIN_SCALE = 0.4f;

    // Atlas row 0 holds the cells "0123456789.- ", each 24 of 512 pixels wide.
    private static final float CELL_U = 24f / 512f;
    private static final int CELL_DOT = 10, CELL_DASH = 11, CELL_BLANK = 12;

    private static final int COORDS_PER_VERTEX = 2;

    // Values, guarded by this. NaN means no value yet.
    private float mDisplayLevel = Float.NaN;
    private float mMaxLevel = Float.NaN;
    private float mMinLevel = Float.NaN;
    private float mLeqLevel = Float.NaN;
    private boolean mMinMaxEnabled = false;
    private boolean mPauseMode = false;
    private NoiseAnalyzer.UpdateMode mUpdateMode = NoiseAnalyzer.UpdateMode.FAST;
    private NoiseAnalyzer.WeightingMode mWeightingMode = NoiseAnalyzer.WeightingMode.A;
    private SmoothingLevel mSmoothingLevel = SmoothingLevel.MED;
    private float mScale = 1.0f;
    private volatile float mAlpha = 1.0f;

    private GLDecibelIndicatorListener mListener;
    private volatile boolean mUpdateModelMatrix = true;
    private float mViewWidth = 1.0f, mViewHeight = 1.0f;
    private final float[] mModelMatrixPortrait = new float[16];
    private final float[] mModelMatrixLandscape = new float[16];

    // Render thread only.
    private float mShownLevel = Float.NaN;
    private long mLastDrawNanos;
    private final int[] mCells = new int[5];
    private final float[] mUVOffset = new float[8];
    private final float[] mPartMatrix = new float[16];
    private final float[] mTempMatrix = new float[16];
    private final HashMap<String, ObjData> mParts = new HashMap<>();
    private final int[] mGLVertexBuffer = {0};
    private int mGLModelMatrixHandle, mGLPositionHandle, mGLUVHandle, mGLIndexHandle;
    private int mGLTextureHandle, mGLAlphaHandle, mGLUVOffsetHandle, mGLMixHandle;
    private int mGLNumbersTextureId;

    GLDecibelIndicator() {
    }

    void setListener(GLDecibelIndicatorListener listener) {
        mListener = listener;
    }

    /**
     * The number shows the display level; the current level only feeds the graph.
     */
    void setCurrentLevel(float level) {
    }

    /**
     * The bottom of the indicator below the top edge, as a fraction of the view's long side.
     */
    float getBottomY(Camera2Fragment.Orientation orientation) {
        float[] bottomPt = {0, 0, 0, 1};
        float[] modelMatrix = orientation == Camera2Fragment.Orientation.PORTRAIT ? mModelMatrixPortrait : mModelMatrixLandscape;
        Matrix.multiplyMV(bottomPt, 0, modelMatrix, 0, bottomPt, 0);
        return (mViewWidth * 0.5f - bottomPt[1]) / mViewWidth;
    }

    /**
     * The indicator's own layout does not depend on the graph; a new report lets the listener lay
     * out around it again.
     */
    void graphVisibilityChanged(boolean visible) {
        mUpdateModelMatrix = true;
    }

    synchronized void setMaxLevel(float max) {
        mMaxLevel = max;
    }

    synchronized void setMinLevel(float min) {
        mMinLevel = min;
    }

    synchronized void setLeqLevel(float leq) {
        mLeqLevel = leq;
    }

    synchronized void setDisplayLevel(float displayLevel) {
        mDisplayLevel = displayLevel;
    }

    synchronized void setLevels(float max, float min, float leq, float display) {
        mMaxLevel = max;
        mMinLevel = min;
        mLeqLevel = leq;
        mDisplayLevel = display;
    }

    /**
     * Min, max and Leq show dashes until new values arrive.
     */
    synchronized void resetLevels() {
        mMaxLevel = Float.NaN;
        mMinLevel = Float.NaN;
        mLeqLevel = Float.NaN;
    }

    synchronized void setUpdateMode(NoiseAnalyzer.UpdateMode mode) {
        mUpdateMode = mode;
    }

    synchronized void setSmoothingLevel(SmoothingLevel level) {
        mSmoothingLevel = level;
    }

    /**
     * While disabled, min and max show dashes.
     */
    synchronized void setMinMaxEnabled(boolean enabled) {
        mMinMaxEnabled = enabled;
    }

    synchronized void setWeightingMode(NoiseAnalyzer.WeightingMode mode) {
        mWeightingMode = mode;
    }

    /**
     * 0 to 1, the size setting; 1 is the full size.
     */
    synchronized void setScale(float scale) {
        mScale = Math.max(0.0f, Math.min(1.0f, scale));
        mUpdateModelMatrix = true;
    }

    /**
     * In pause mode the update mode label reads PAUSE and the values stay as they are.
     */
    synchronized void setPauseMode(boolean pauseMode) {
        mPauseMode = pauseMode;
    }

    void initGL(Context context, int program, int textureId) {
        mGLNumbersTextureId = textureId;
        mGLPositionHandle = GLES20.glGetAttribLocation(program, "vPosition");
        mGLUVHandle = GLES20.glGetAttribLocation(program, "vUV");
        mGLIndexHandle = GLES20.glGetAttribLocation(program, "vIndex");
        mGLModelMatrixHandle = GLES20.glGetUniformLocation(program, "uModelMatrix");
        mGLTextureHandle = GLES20.glGetUniformLocation(program, "uTexture");
        mGLAlphaHandle = GLES20.glGetUniformLocation(program, "uAlpha");
        mGLUVOffsetHandle = GLES20.glGetUniformLocation(program, "uUVOffset");
        mGLMixHandle = GLES20.glGetUniformLocation(program, "uMix");

        GLObjectCollection obj = GLUtil.loadOBJ(context.getResources().openRawResource(R.raw.indicator_mesh));
        mParts.clear();
        for (GLObjectData objData : obj.objects) {
            ObjData o = new ObjData();
            o.startIndex = objData.startIndex;
            o.drawCount = objData.count;
            o.objName = objData.objectName;
            mParts.put(o.objName, o);
        }

        ArrayList<Float> vertexList = obj.getCombinedVertexList();
        ByteBuffer bb = ByteBuffer.allocateDirect(vertexList.size() * 4);
        bb.order(ByteOrder.nativeOrder());
        FloatBuffer fb = bb.asFloatBuffer();
        for (float v : vertexList) {
            fb.put(v);
        }
        ((Buffer) fb).position(0);

        GLES20.glGenBuffers(1, mGLVertexBuffer, 0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mGLVertexBuffer[0]);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vertexList.size() * 4, fb, GLES20.GL_STATIC_DRAW);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }

    void deInitGL() {
        mGLNumbersTextureId = 0;
        if (mGLVertexBuffer[0] != 0) {
            GLES20.glDeleteBuffers(1, mGLVertexBuffer, 0);
            mGLVertexBuffer[0] = 0;
        }
        mParts.clear();
    }

    void setAlpha(float alpha) {
        mAlpha = alpha;
    }

    /**
     * The size of the visible picture in view pixels, long side first. The matrices are rebuilt on
     * the next draw.
     */
    void updateTransform(float width, float height) {
        mViewWidth = width;
        mViewHeight = height;
        mUpdateModelMatrix = true;
    }

    void draw(int previewWidth, int previewHeight, Camera2Fragment.Orientation orientation,
              boolean expand, float alpha) {
        if (mUpdateModelMatrix) {
            updateModelMatrix();
        }

        float display, max, min, leq;
        boolean minMaxEnabled, pauseMode;
        NoiseAnalyzer.UpdateMode updateMode;
        NoiseAnalyzer.WeightingMode weightingMode;
        SmoothingLevel smoothingLevel;
        synchronized (this) {
            display = mDisplayLevel;
            max = mMaxLevel;
            min = mMinLevel;
            leq = mLeqLevel;
            minMaxEnabled = mMinMaxEnabled;
            pauseMode = mPauseMode;
            updateMode = mUpdateMode;
            weightingMode = mWeightingMode;
            smoothingLevel = mSmoothingLevel;
        }

        // The shown number moves toward the display level by the time passed since the last
        // draw, so drawing the same frame for the recording barely moves it again.
        long now = System.nanoTime();
        float dt = Math.min(1.0f, (now - mLastDrawNanos) / 1e9f);
        mLastDrawNanos = now;
        if (Float.isNaN(mShownLevel) || Float.isNaN(display)) {
            mShownLevel = display;
        } else {
            mShownLevel += (display - mShownLevel) * (1.0f - (float) Math.exp(-dt / smoothingLevel.timeConstant()));
        }

        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mGLNumbersTextureId);
        GLES20.glUniform1i(mGLTextureHandle, 2);
        GLES20.glUniform1f(mGLAlphaHandle, alpha * mAlpha);
        GLES20.glUniform1f(mGLMixHandle, 0.0f);
        Arrays.fill(mUVOffset, 0);
        GLES20.glUniform1fv(mGLUVOffsetHandle, 8, mUVOffset, 0);

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mGLVertexBuffer[0]);
        GLES20.glEnableVertexAttribArray(mGLPositionHandle);
        GLES20.glVertexAttribPointer(mGLPositionHandle, COORDS_PER_VERTEX, GLES20.GL_FLOAT, false,
                (COORDS_PER_VERTEX + 2) * 4, 0);
        GLES20.glEnableVertexAttribArray(mGLUVHandle);
        GLES20.glVertexAttribPointer(mGLUVHandle, 2, GLES20.GL_FLOAT, false,
                (COORDS_PER_VERTEX + 2) * 4, COORDS_PER_VERTEX * 4);
        // Every vertex takes its u offset from uUVOffset[0].
        GLES20.glVertexAttrib2f(mGLIndexHandle, 0, 0);

        float[] model = orientation == Camera2Fragment.Orientation.PORTRAIT ? mModelMatrixPortrait : mModelMatrixLandscape;

        drawPart("panel", model, 0, 0, 1.0f, HEIGHT);

        drawNumber(model, mShownLevel, BIG_X, BIG_Y, BIG_H);

        String weightingLabel;
        String leqLabel;
        switch (weightingMode) {
            case A:
                weightingLabel = "label_dba";
                leqLabel = "label_laeq";
                break;
            case C:
                weightingLabel = "label_dbc";
                leqLabel = "label_lceq";
                break;
            default:
                weightingLabel = "label_db";
                leqLabel = "label_leq";
                break;
        }
        String modeLabel;
        if (pauseMode) {
            modeLabel = "label_pause";
        } else if (updateMode == NoiseAnalyzer.UpdateMode.SLOW) {
            modeLabel = "label_slow";
        } else if (updateMode == NoiseAnalyzer.UpdateMode.PEAK) {
            modeLabel = "label_peak";
        } else {
            modeLabel = "label_fast";
        }
        drawPart(weightingLabel, model, LABEL_X, WEIGHTING_Y, LABEL_H, LABEL_H);
        drawPart(modeLabel, model, LABEL_X, MODE_Y, LABEL_H, LABEL_H);

        // Values start after the longest label of their kind: 3 characters for min and max,
        // 4 for Leq.
        float smallAdvance = SMALL_H * ADVANCE;
        drawPart("label_min", model, MIN_X, MIN_MAX_Y, SMALL_H, SMALL_H);
        drawNumber(model, minMaxEnabled ? min : Float.NaN, MIN_X + 3 * smallAdvance + SMALL_GAP, MIN_MAX_Y, SMALL_H);
        drawPart("label_max", model, MAX_X, MIN_MAX_Y, SMALL_H, SMALL_H);
        drawNumber(model, minMaxEnabled ? max : Float.NaN, MAX_X + 3 * smallAdvance + SMALL_GAP, MIN_MAX_Y, SMALL_H);
        drawPart(leqLabel, model, LEQ_X, LEQ_Y, SMALL_H, SMALL_H);
        drawNumber(model, leq, LEQ_X + 4 * smallAdvance + SMALL_GAP, LEQ_Y, SMALL_H);

        GLES20.glDisableVertexAttribArray(mGLPositionHandle);
        GLES20.glDisableVertexAttribArray(mGLUVHandle);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }

    /**
     * Draws one mesh part placed at (x, y) in indicator units and scaled by (sx, sy).
     */
    private void drawPart(String name, float[] model, float x, float y, float sx, float sy) {
        ObjData part = mParts.get(name);
        if (part == null) {
            return;
        }
        Matrix.setIdentityM(mPartMatrix, 0);
        Matrix.translateM(mPartMatrix, 0, x, y, 0);
        Matrix.scaleM(mPartMatrix, 0, sx, sy, 1.0f);
        Matrix.multiplyMM(mTempMatrix, 0, model, 0, mPartMatrix, 0);
        GLES20.glUniformMatrix4fv(mGLModelMatrixHandle, 1, false, mTempMatrix, 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, part.startIndex, part.drawCount);
    }

    /**
     * Draws a level as five glyphs, e.g. " 65.3" or "102.0", or "--.-" when there is no value.
     * Each glyph is the "digit" part with its u shifted to the wanted atlas cell.
     */
    private void drawNumber(float[] model, float value, float x, float y, float height) {
        if (Float.isNaN(value)) {
            mCells[0] = CELL_BLANK;
            mCells[1] = CELL_DASH;
            mCells[2] = CELL_DASH;
            mCells[3] = CELL_DOT;
            mCells[4] = CELL_DASH;
        } else {
            int tenths = Math.round(Math.max(0.0f, Math.min(199.9f, value)) * 10);
            mCells[0] = tenths >= 1000 ? (tenths / 1000) % 10 : CELL_BLANK;
            mCells[1] = tenths >= 100 ? (tenths / 100) % 10 : CELL_BLANK;
            mCells[2] = (tenths / 10) % 10;
            mCells[3] = CELL_DOT;
            mCells[4] = tenths % 10;
        }
        for (int i = 0; i < mCells.length; i++) {
            mUVOffset[0] = mCells[i] * CELL_U;
            GLES20.glUniform1fv(mGLUVOffsetHandle, 8, mUVOffset, 0);
            drawPart("digit", model, x + i * height * ADVANCE, y, height, height);
        }
        mUVOffset[0] = 0;
        GLES20.glUniform1fv(mGLUVOffsetHandle, 8, mUVOffset, 0);
    }

    /**
     * Same frame as GLHistoryIndicator: pixels around the view centre, portrait with the short
     * side (mViewHeight) across, landscape with the long side (mViewWidth) across.
     */
    private void updateModelMatrix() {
        mUpdateModelMatrix = false;
        float scale;
        synchronized (this) {
            scale = MIN_SCALE + (1.0f - MIN_SCALE) * mScale;
        }
        float portraitScale = mViewHeight * PORTRAIT_WIDTH * scale;
        float landscapeScale = mViewWidth * LANDSCAPE_WIDTH * scale;
        Matrix.setIdentityM(mModelMatrixPortrait, 0);
        Matrix.setIdentityM(mModelMatrixLandscape, 0);
        Matrix.translateM(mModelMatrixPortrait, 0, -mViewHeight * 0.5f + PORTRAIT_X * mViewHeight,
                mViewWidth * 0.5f - PORTRAIT_Y * mViewWidth - portraitScale * HEIGHT, 0.0f);
        Matrix.translateM(mModelMatrixLandscape, 0, -mViewWidth * 0.5f + LANDSCAPE_X * mViewWidth,
                mViewHeight * 0.5f - LANDSCAPE_Y * mViewHeight - landscapeScale * HEIGHT, 0.0f);
        Matrix.scaleM(mModelMatrixPortrait, 0, portraitScale, portraitScale, 1.0f);
        Matrix.scaleM(mModelMatrixLandscape, 0, landscapeScale, landscapeScale, 1.0f);

        if (mListener != null) {
            float[] portraitPt = {0, 0, 0, 1};
            Matrix.multiplyMV(portraitPt, 0, mModelMatrixPortrait, 0, portraitPt, 0);
            float[] landscapePt = {0, 0, 0, 1};
            Matrix.multiplyMV(landscapePt, 0, mModelMatrixLandscape, 0, landscapePt, 0);
            mListener.decibelIndicatorSizeUpdated((mViewHeight * 0.5f - portraitPt[0]) / mViewHeight,
                    (mViewWidth * 0.5f - portraitPt[1]) / mViewWidth,
                    (mViewWidth * 0.5f - landscapePt[1]) / mViewWidth,
                    (mViewHeight * 0.5f - landscapePt[1]) / mViewHeight);
        }
    }
}
