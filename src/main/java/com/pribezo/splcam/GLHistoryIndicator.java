/*
 * Draws a scrolling sound-level history graph with OpenGL ES 2.0: a fixed background of grid lines
 * with decibel and time labels, plus a live polyline with a gradient fill beneath it.
 * setCurrentLevel merges incoming levels into one point per interval by taking their maximum,
 * drops points older than the time window, and hands the rest to PointData. PointData keeps
 * mitered line geometry and gradient vertices in ring buffers of shorts scaled by 32767. initGL
 * loads the label mesh, builds the background and creates both GL buffers. draw renders the
 * background, copies the ring buffers into the dynamic buffer through updateVertexBuffer after a
 * point was added, and draws the line under a scissor test. setCurrentLevel, reset, setVisibility
 * and updateVertexBuffer lock the instance because they share PointData, and positions from
 * updatePosition take effect at the next draw or updateTransform.
 */
package com.pribezo.splcam;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.obroro.decibel.sounddetector.noicedetector.soundmeter.R;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

/**
 * Graph indicator that plots recent levels over one of four fixed time windows; most of the base
 * class's level and mode callbacks are empty here.
 */
public class GLHistoryIndicator extends GLDecibelIndicator {
    /**
     * Length of history the graph shows; the constructor derives the visible time labels, the
     * point budget and the merge interval from it.
     */
    enum TimeRange {
        FIVE_SECONDS,
        FIFTEEN_SECONDS,
        THIRTY_SECONDS,
        SIXTY_SECONDS;

        /**
         * Returns the localized label for the range; all four constants have a case, so the
         * default branch only makes the switch return on every path.
         */
        String getDescription(Context context) {
            switch (this) {
                case FIVE_SECONDS:
                    return context.getString(R.string.prefs_desc_graph_five);
                case FIFTEEN_SECONDS:
                    return context.getString(R.string.prefs_desc_graph_fifteen);
                case THIRTY_SECONDS:
                    return context.getString(R.string.prefs_desc_graph_thirty);
                case SIXTY_SECONDS:
                    return context.getString(R.string.prefs_desc_graph_sixty);
                default:
                    return "TimeRange: no description";
            }
        }

        /**
         * Window length in seconds, used for point spacing and for the age cut-off in
         * setCurrentLevel; the trailing 15 is reached only by a constant without a case.
         */
        float asFloat() {
            switch (this) {
                case FIVE_SECONDS:
                    return 5;
                case FIFTEEN_SECONDS:
                    return 15;
                case THIRTY_SECONDS:
                    return 30;
                case SIXTY_SECONDS:
                    return 60;
            }
            return 15;
        }
    }

    /**
     * When false, setCurrentLevel drops every level and draw returns at once; setVisibility also
     * clears the history when it turns false.
     */
    private boolean mVisible;

    /**
     * One model matrix per screen orientation, rebuilt together in updateModelMatrix; draw and
     * getBottomY use the portrait one for PORTRAIT and the landscape one otherwise.
     */
    private final float[] mModelMatrixLandscape = new float[16];
    private final float[] mModelMatrixPortrait = new float[16];
    /**
     * Set by updatePosition and consumed by draw, so the matrices are rebuilt on the rendering
     * thread at the next frame rather than in the caller.
     */
    private boolean mUpdateModelMatrix = false;
    private GLDecibelIndicatorListener mListener;

    /**
     * Indicator placement as fractions of the view, stored by updatePosition; the model matrices
     * and the scissor rectangles are both computed from them.
     */
    private float mLandscapeXPosition, mLandscapeYPosition;
    private float mPortraitXPosition, mPortraitYPosition;

    /**
     * Indicator size in model units before the model matrix scales it; updateModelMatrix uses the
     * height to put the indicator's top at the requested position.
     */
    private static final float INDICATOR_WIDTH = 1.0f;
    private static final float INDICATOR_HEIGHT = INDICATOR_WIDTH * 0.45f;

    /**
     * Each vertex position is x and y only; both the float background buffer and the short line
     * buffer add two UV components after it.
     */
    private static final int COORDS_PER_VERTEX = 2;  // x,y

    /**
     * Fixed texture coordinates for the gradient's bottom vertices; being shorts, they are
     * normalized by glVertexAttribPointer, which divides them by 32767.
     */
    private static final short GRADIENT_U = 0x6e5f;
    private static final short GRADIENT_BOTTOM_V = 0x6fff;

    /**
     * U column followed by the two V values that addLine receives for the background lines.
     */
    private static final float[] BACKGROUND_LINE_UVV = {0.8623046875f, 0.875f, 1.0f};
    /**
     * Eight zeros for the uUVOffset uniform array, uploaded on each draw so no offset applies.
     */
    private static final float[] ZERO_UV_OFFSET = {0, 0, 0, 0, 0, 0, 0, 0};
    private static final float[] LINE_RECORD_UV_OFFSET = {-0.0254f, 0, 0, 0, 0, 0, 0, 0};

    /**
     * Starting at 1 keeps the divisions by the view size in getBottomY and updateModelMatrix
     * finite before updateTransform runs.
     */
    private float mViewWidth = 1.0f, mViewHeight = 1.0f;
    /**
     * Shader locations fetched in initGL from the program that draw renders with.
     */
    private int mGLModelMatrixHandle, mGLPositionHandle, mGLUVHandle, mGLIndexHandle;
    private int mGLTextureHandle, mGLAlphaHandle, mGLUVOffsetHandle, mGLMixHandle;
    private int mGLNumbersTextureId;

    // Vertex buffers.
    private static final int BACKGROUND_BUFFER = 0;
    /**
     * Indices into mGLVertexBuffers; a zero name there means the buffers were not created, which
     * deInitGL checks before deleting.
     */
    private static final int LINE_BUFFER = 1;
    private final int[] mGLVertexBuffers = {0, 0};

    // How many vertices each part of the graph has.
    private int mBackgroundLinesDrawOffset, mBackgroundLinesDrawCount;
    /**
     * Number of line vertices at the start of the dynamic buffer; the gradient vertices follow
     * them, so mLineGradientDrawOffset equals this value after each update.
     */
    private int mDrawCount;
    private int mLineGradientDrawOffset, mLineGradientDrawCount;

    // List of parts of the Wavefront OBJ mesh.
    private final ArrayList<ObjData> mDecibelLabelObjects = new ArrayList<>();
    /**
     * Time label meshes sorted by the number after their name prefix; mTimeLabelIndices picks
     * entries from this list.
     */
    private final ArrayList<ObjData> mTimeLabelObjects = new ArrayList<>();

    // Model matrixes for indicator parts.
    private float[][] mDecibelLabelMatrices;
    /**
     * One matrix per decibel label and one per shown time label, filled by initBackground; each
     * places a label mesh inside the indicator.
     */
    private float[][] mTimeLabelMatrices;

    private final TimeRange mTimeRange;
    /**
     * Position i is the slot counted from the right edge of the graph; the value at i is the index
     * of the mesh drawn in that slot.
     */
    private final int[] mTimeLabelIndices;

    // The vertex buffer is allocated once and then reused.
    private final int mMaxPoints;
    /**
     * Interleaved staging copy for the line buffer, four shorts per vertex: x, y, u, v.
     */
    private ShortBuffer mLineVertexBuffer;
    /**
     * Capacity of the dynamic GL buffer in bytes, against the part written by the last
     * updateVertexBuffer call.
     */
    private int mVertexBufferSizeBytes;
    private int mVertexBufferUpdateSizeBytes;
    private boolean mUpdateVertexBuffer = false;

    /**
     * Milliseconds between points; mCurrentInterval is the next wait, nudged by setCurrentLevel to
     * make up for late points.
     */
    private final int mTargetInterval;
    private int mCurrentInterval;
    /**
     * Levels received before the interval elapsed; the next point takes their maximum together
     * with its own level.
     */
    private final ArrayList<Float> mTempValues;
    /**
     * Graph box in model units with top above bottom. It stays null until initBackground runs, and
     * setCurrentLevel ignores levels until then.
     */
    private RectF mGraphRect;
    private final PointData mPointData;

    /**
     * Derives the point budget and interval from the time range. For FIFTEEN_SECONDS, handled by
     * the default branch, framesPerPoint is 2, mMaxPoints is ceil(21.533203 / 2 * 15) + 8 = 162 +
     * 8 = 170, and mTargetInterval is (int) (2 * 0.04643991 * 1000) = 92 ms.
     */
    GLHistoryIndicator(boolean visible, TimeRange timeRange, float alpha) {
        mVisible = visible;
        setAlpha(alpha);
        mTimeRange = timeRange;
        // Number of level updates combined into one point.
        int framesPerPoint;
        // Longer ranges merge more updates per point and show different time label meshes; the
        // number of indices also sets how many evenly spaced time slots and vertical grid lines
        // initBackground creates.
        switch (mTimeRange) {
            case FIVE_SECONDS:
                mTimeLabelIndices = new int[]{0, 1, 2, 3, 4, 5};
                framesPerPoint = 1;
                break;
            case THIRTY_SECONDS:
                mTimeLabelIndices = new int[]{0, 5, 6, 7, 8, 9, 10};
                framesPerPoint = 3;
                break;
            case SIXTY_SECONDS:
                mTimeLabelIndices = new int[]{0, 6, 8, 10, 11, 12, 13};
                framesPerPoint = 6;
                break;
            default:
                mTimeLabelIndices = new int[]{0, 5, 6, 7};
                framesPerPoint = 2;
                break;
        }
        // We keep some extra points outside bounds.
        mMaxPoints = (int) Math.ceil(21.533203f / framesPerPoint * mTimeRange.asFloat()) + 8;
        // The cast truncates, so FIVE_SECONDS gets (int) 46.43991 = 46 ms.
        mTargetInterval = (int) (framesPerPoint * 0.04643991f * 1000.0f);
        mCurrentInterval = mTargetInterval;
        mTempValues = new ArrayList<>(framesPerPoint);
        // PointData sizes its ring buffers from mMaxPoints, and initGL sizes the GL buffer from
        // the same number, so both limits agree.
        mPointData = new PointData(mMaxPoints);
        mPointData.timeRange = mTimeRange.asFloat();
        // Offset of each line edge from the centre in graph units; getCornerVertices scales it by
        // the miter length at each corner.
        mPointData.lineWidth = 0.003f;
    }

    @Override
    void setListener(GLDecibelIndicatorListener listener) {
        mListener = listener;
    }

    /**
     * Drops the whole history and restores the nominal interval; the next point starts again at
     * the single-point case in pushPoint.
     */
    synchronized void reset() {
        mPointData.clear();
        mCurrentInterval = mTargetInterval;
    }

    /**
     * Turns incoming levels into graph points, at most one per mCurrentInterval. The first level
     * after a clear is stored at once; later ones are buffered until the interval has passed, and
     * then the largest of them becomes the point.
     */
    @Override
    synchronized void setCurrentLevel(float level) {
        if (!mVisible || mGraphRect == null) return;
        ArrayList<Long> times = mPointData.timesMillis;
        long now = System.currentTimeMillis();
        if (!times.isEmpty()) {
            // Milliseconds since the newest stored point, compared against the drift-adjusted
            // interval.
            int elapsed = (int) (now - times.get(times.size() - 1));
            if (elapsed < mCurrentInterval) {
                mTempValues.add(level);
                return;
            }
            // Find max value of all temp values.
            for (float v : mTempValues) {
                if (v > level) {
                    level = v;
                }
            }
            // Emptying the buffer starts a new interval, and the next wait shrinks by how late
            // this point is: with target 92, a current interval of 92 and 100 ms elapsed, the next
            // interval is 92 + (92 - 100) = 84; a result below 0 is clamped to 0.
            mTempValues.clear();
            // Try to adjust for time drift to hit the intended timing.
            mCurrentInterval = Math.max(0, mTargetInterval + (mCurrentInterval - elapsed));
        }
        // Age limit in milliseconds, 15000 for FIFTEEN_SECONDS.
        float timeWindow = mTimeRange.asFloat() * 1000;
        // Points older than the window are dropped from the front, except that one stale point
        // stays while its successor is inside, so the line still reaches the left edge; the
        // scissor test hides the part past it.
        while (!times.isEmpty() && now - times.get(0) > timeWindow) {
            // Keep the oldest point while the next one is still inside the window.
            if (times.size() > 1 && now - times.get(1) < timeWindow) {
                break;
            }
            mPointData.popPoint();
        }
        // When the budget is full the new level is discarded rather than replacing older points.
        if (times.size() < mMaxPoints) {
            // Using 16-bit short for coordinates, so push horizontal coordinates within [0-1].
            mPointData.pushPoint(now, level, mGraphRect);
            // Six or more shorts exist only once two points have built their corners, so a lone
            // point never sets the flag; draw uploads the geometry when it sees it.
            if (mPointData.lineVertices.size() >= 6) {
                mUpdateVertexBuffer = true;
            }
        }
    }

    /**
     * Maps the indicator's model origin, the bottom-left corner of its box, through the
     * orientation's matrix and turns its y into a fraction measured down from the top: with
     * mViewWidth 1000 and a transformed y of -200 it returns (500 + 200) / 1000 = 0.7.
     */
    @Override
    float getBottomY(Camera2Fragment.Orientation orientation) {
        float[] bottomPt = {0, 0, 0, 1};
        float[] modelMatrix = orientation == Camera2Fragment.Orientation.PORTRAIT ? mModelMatrixPortrait : mModelMatrixLandscape;
        Matrix.multiplyMV(bottomPt, 0, modelMatrix, 0, bottomPt, 0);
        return (mViewWidth * 0.5f - bottomPt[1]) / mViewWidth;
    }

    /**
     * This and the following empty overrides leave the graph unchanged; only levels passed to
     * setCurrentLevel reach it.
     */
    @Override
    void graphVisibilityChanged(boolean visible) {
    }

    @Override
    void setMaxLevel(float max) {
    }

    @Override
    void setMinLevel(float min) {
    }

    @Override
    void setLeqLevel(float leq) {
    }

    @Override
    void setDisplayLevel(float displayLevel) {
    }

    @Override
    void setLevels(float max, float min, float leq, float display) {
    }

    @Override
    void setUpdateMode(NoiseAnalyzer.UpdateMode mode) {
    }

    @Override
    void setSmoothingLevel(SmoothingLevel level) {
    }

    @Override
    void setMinMaxEnabled(boolean enabled) {
    }

    @Override
    void setWeightingMode(NoiseAnalyzer.WeightingMode mode) {
    }

    @Override
    void setScale(float scale) {
    }

    @Override
    void setPauseMode(boolean pauseMode) {
    }

    /**
     * Binds shader locations, loads the label mesh, builds the static background and creates both
     * vertex buffers. It needs a current GL context and must run before draw, which relies on the
     * label matrices and buffers set here.
     */
    @Override
    void initGL(Context context, int program, int textureId) {
        // Vertex shader attributes.
        mGLNumbersTextureId = textureId;
        mGLPositionHandle = GLES20.glGetAttribLocation(program, "vPosition");
        mGLUVHandle = GLES20.glGetAttribLocation(program, "vUV");
        mGLIndexHandle = GLES20.glGetAttribLocation(program, "vIndex");
        // Vertex shader uniforms.
        mGLModelMatrixHandle = GLES20.glGetUniformLocation(program, "uModelMatrix");
        // Fragment shader uniforms.
        mGLTextureHandle = GLES20.glGetUniformLocation(program, "uTexture");
        mGLAlphaHandle = GLES20.glGetUniformLocation(program, "uAlpha");
        mGLUVOffsetHandle = GLES20.glGetUniformLocation(program, "uUVOffset");
        mGLMixHandle = GLES20.glGetUniformLocation(program, "uMix");

        // The mesh supplies label shapes whose names begin with graph_db or graph_time; objects
        // with other names are skipped.
        GLObjectCollection obj = GLUtil.loadOBJ(context.getResources().openRawResource(R.raw.graph_mesh));
        // initGL may run again after deInitGL, so the labels of the last run are dropped first.
        mDecibelLabelObjects.clear();
        mTimeLabelObjects.clear();
        // Each substring drops the prefix plus one following character; what remains must parse as
        // an integer, or the sort below throws NumberFormatException.
        for (GLObjectData objData : obj.objects) {
            ObjData o = new ObjData();
            o.startIndex = objData.startIndex;
            o.drawCount = objData.count;
            if (objData.objectName.startsWith("graph_db")) {
                o.objName = objData.objectName.substring(9);
                mDecibelLabelObjects.add(o);
            } else if (objData.objectName.startsWith("graph_time")) {
                o.objName = objData.objectName.substring(11);
                mTimeLabelObjects.add(o);
            }
        }
        // Orders labels by their numeric suffix, so index 0 holds the smallest number.
        Comparator<ObjData> comparator = (o1, o2) -> Integer.parseInt(o1.objName) - Integer.parseInt(o2.objName);
        Collections.sort(mDecibelLabelObjects, comparator);
        Collections.sort(mTimeLabelObjects, comparator);

        // Mesh vertices followed by the background lines.
        ArrayList<Float> vertexList = obj.getCombinedVertexList();
        final int meshFloatCount = obj.getCombinedVertexFloatCount();

        // initBackground appends grid lines to vertexList after the mesh vertices and reads the
        // label count, so it must follow the sort.
        initBackground(vertexList);

        // Each vertex has four floats (x, y, u, v), so float counts divide by 4 to give vertex
        // indices: a 4800-float mesh puts the grid lines at vertex 1200.
        mBackgroundLinesDrawOffset = meshFloatCount / (COORDS_PER_VERTEX + 2);
        mBackgroundLinesDrawCount = (vertexList.size() - meshFloatCount) / (COORDS_PER_VERTEX + 2);

        // Four bytes per float; GL reads the direct buffer in native byte order.
        ByteBuffer bb = ByteBuffer.allocateDirect(vertexList.size() * 4);
        bb.order(ByteOrder.nativeOrder());
        FloatBuffer fb = bb.asFloatBuffer();
        for (float v : vertexList) {
            fb.put(v);
        }
        ((Buffer) fb).position(0);

        // Sized to the ring buffers' capacity: up to 6 line vertices per point at 4 shorts of 2
        // bytes (48 bytes) plus 2 gradient vertices per point (16 bytes). For 170 points that is
        // 8160 + 2720 = 10880 bytes.
        mVertexBufferSizeBytes =
                mMaxPoints * 12 * COORDS_PER_VERTEX * 2 + // Line vertices
                mMaxPoints * 8 * 2; // Gradient
        ByteBuffer lineBytes = ByteBuffer.allocateDirect(mVertexBufferSizeBytes);
        lineBytes.order(ByteOrder.nativeOrder());
        mLineVertexBuffer = lineBytes.asShortBuffer();
        ((Buffer) mLineVertexBuffer).position(0);

        // The background buffer is static; the line buffer is dynamic and gets its first contents
        // from the freshly allocated staging buffer, later overwritten with glBufferSubData in
        // draw.
        GLES20.glGenBuffers(mGLVertexBuffers.length, mGLVertexBuffers, 0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mGLVertexBuffers[BACKGROUND_BUFFER]);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vertexList.size() * 4, fb, GLES20.GL_STATIC_DRAW);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mGLVertexBuffers[LINE_BUFFER]);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, mVertexBufferSizeBytes, mLineVertexBuffer, GLES20.GL_DYNAMIC_DRAW);

        // Unbinding leaves GL_ARRAY_BUFFER clear for other drawing code.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }

    /**
     * Buffer names are deleted only if they exist and are then zeroed, so a repeated call or one
     * before initGL leaves GL buffers alone; the label lists are rebuilt by the next initGL.
     */
    @Override
    void deInitGL() {
        mGLNumbersTextureId = 0;
        if (mGLVertexBuffers[BACKGROUND_BUFFER] != 0) {
            GLES20.glDeleteBuffers(mGLVertexBuffers.length, mGLVertexBuffers, 0);
            Arrays.fill(mGLVertexBuffers, 0);
        }
    }

    @Override
    void setAlpha(float alpha) {
    }

    /**
     * Stores the view size and rebuilds both model matrices at once on the calling thread, unlike
     * updatePosition, which defers the rebuild to draw.
     */
    @Override
    void updateTransform(float width, float height) {
        mViewWidth = width;
        mViewHeight = height;
        updateModelMatrix();
    }

    /**
     * Scratch matrix reused for each label, so draw allocates no matrices per frame.
     */
    private final float[] mTempMatrix = new float[16];

    /**
     * Renders in a fixed order: background lines and labels from the float buffer, then the
     * gradient and the line from the short buffer under a scissor test. The attribute pointers are
     * set again between the two because the buffers differ in type and stride.
     */
    @Override
    void draw(int previewWidth, int previewHeight, Camera2Fragment.Orientation orientation,
              boolean expand, float alpha) {
        if (!mVisible) return;
        // The scissor rects depend on the positions too; setting viewportWidth to -1 makes the
        // size check below fail, so they are rebuilt on this frame.
        if (mUpdateModelMatrix) {
            // Force the scissor rects to be recomputed.
            if (mPreviewScissorRect != null) {
                mPreviewScissorRect.viewportWidth = -1;
            }
            if (mRecordingScissorRect != null) {
                mRecordingScissorRect.viewportWidth = -1;
            }
            updateModelMatrix();
        }

        // The label texture sits on texture unit 2, and the sampler uniform is pointed at that
        // unit.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mGLNumbersTextureId);
        GLES20.glUniform1i(mGLTextureHandle, 2);

        GLES20.glUniform1fv(mGLUVOffsetHandle, 8, ZERO_UV_OFFSET, 0);
        GLES20.glUniform1f(mGLAlphaHandle, alpha);

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mGLVertexBuffers[BACKGROUND_BUFFER]);
        GLES20.glEnableVertexAttribArray(mGLPositionHandle);
        // Stride 16 bytes: two position floats, then two UV floats at byte offset 8.
        GLES20.glVertexAttribPointer(mGLPositionHandle, COORDS_PER_VERTEX, GLES20.GL_FLOAT, false,
                (COORDS_PER_VERTEX + 2) * 4, 0);
        GLES20.glEnableVertexAttribArray(mGLUVHandle);
        GLES20.glVertexAttribPointer(mGLUVHandle, 2, GLES20.GL_FLOAT, false,
                (COORDS_PER_VERTEX + 2) * 4, COORDS_PER_VERTEX * 4);
        // vIndex is not read from a buffer; a constant 0,0 is supplied while its array is
        // disabled.
        GLES20.glVertexAttrib2f(mGLIndexHandle, 0, 0);

        float[] modelMatrix = orientation == Camera2Fragment.Orientation.PORTRAIT ? mModelMatrixPortrait : mModelMatrixLandscape;
        GLES20.glUniformMatrix4fv(mGLModelMatrixHandle, 1, false, modelMatrix, 0);
        // Only the grid lines are drawn here; the mesh's own vertices are drawn per label below,
        // each with its own matrix.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, mBackgroundLinesDrawOffset, mBackgroundLinesDrawCount);

        for (int i = 0; i < mDecibelLabelObjects.size(); i++) {
            // The label matrix is applied first and the orientation matrix second, so labels
            // follow the indicator's placement and scale.
            Matrix.multiplyMM(mTempMatrix, 0, modelMatrix, 0, mDecibelLabelMatrices[i], 0);
            GLES20.glUniformMatrix4fv(mGLModelMatrixHandle, 1, false, mTempMatrix, 0);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, mDecibelLabelObjects.get(i).startIndex, mDecibelLabelObjects.get(i).drawCount);
        }

        // Slot i takes its position from mTimeLabelMatrices[i] and its mesh from mTimeLabelObjects
        // at index mTimeLabelIndices[i].
        for (int i = 0; i < mTimeLabelIndices.length; i++) {
            int ix = mTimeLabelIndices[i];
            Matrix.multiplyMM(mTempMatrix, 0, modelMatrix, 0, mTimeLabelMatrices[i], 0);
            GLES20.glUniformMatrix4fv(mGLModelMatrixHandle, 1, false, mTempMatrix, 0);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, mTimeLabelObjects.get(ix).startIndex,
                    mTimeLabelObjects.get(ix).drawCount);
        }

        GLES20.glDisableVertexAttribArray(mGLPositionHandle);
        GLES20.glDisableVertexAttribArray(mGLUVHandle);

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mGLVertexBuffers[LINE_BUFFER]);
        // The flag is cleared before the copy; updateVertexBuffer holds the instance lock, so
        // setCurrentLevel cannot change the ring buffers mid-copy. Only the bytes written are
        // uploaded.
        if (mUpdateVertexBuffer) {
            mUpdateVertexBuffer = false;
            updateVertexBuffer();
            GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, 0, mVertexBufferUpdateSizeBytes, mLineVertexBuffer);
        }

        // Draw the gradient and the line.
        GLES20.glEnableVertexAttribArray(mGLPositionHandle);
        // Normalized shorts map 32767 to 1.0, which undoes PointData's scaling back to model
        // units; the stride is 8 bytes with UV at byte offset 4.
        GLES20.glVertexAttribPointer(mGLPositionHandle, COORDS_PER_VERTEX, GLES20.GL_SHORT, true,
                (COORDS_PER_VERTEX + PointData.SHORT_UV_SIZE) * 2, 0);
        GLES20.glEnableVertexAttribArray(mGLUVHandle);
        GLES20.glVertexAttribPointer(mGLUVHandle, PointData.SHORT_UV_SIZE, GLES20.GL_SHORT, true,
                (COORDS_PER_VERTEX + PointData.SHORT_UV_SIZE) * 2, COORDS_PER_VERTEX * 2);
        GLES20.glVertexAttrib2f(mGLIndexHandle, 0, 0);

        modelMatrix = orientation == Camera2Fragment.Orientation.PORTRAIT ? mModelMatrixPortrait : mModelMatrixLandscape;
        // The label loop left a combined matrix in the uniform, so the plain orientation matrix is
        // loaded again.
        GLES20.glUniformMatrix4fv(mGLModelMatrixHandle, 1, false, modelMatrix, 0);

        // Recording output and preview use separate cached scissor rects, each rebuilt only when
        // the target size differs from the one it was made for.
        if (expand) {
            if (mRecordingScissorRect == null ||
                    mRecordingScissorRect.viewportWidth != previewWidth ||
                    mRecordingScissorRect.viewportHeight != previewHeight) {
                mRecordingScissorRect = updateScissorRect(true, previewWidth, previewHeight);
            }
            mRecordingScissorRect.setScissor(orientation);
        } else {
            if (mPreviewScissorRect == null ||
                    mPreviewScissorRect.viewportWidth != previewWidth ||
                    mPreviewScissorRect.viewportHeight != previewHeight) {
                mPreviewScissorRect = updateScissorRect(false, previewWidth, previewHeight);
            }
            mPreviewScissorRect.setScissor(orientation);
        }
        GLES20.glEnable(GLES20.GL_SCISSOR_TEST);

        // The gradient goes first so the line is drawn over it; its strip alternates a bottom and
        // a top vertex per point. uMix is 1 for the line only and is set back to 0 before other
        // drawing.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, mLineGradientDrawOffset, mLineGradientDrawCount);
        GLES20.glUniform1f(mGLMixHandle, 1.0f);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, mDrawCount);
        GLES20.glUniform1f(mGLMixHandle, 0.0f);

        GLES20.glDisable(GLES20.GL_SCISSOR_TEST);

        GLES20.glDisableVertexAttribArray(mGLPositionHandle);
        GLES20.glDisableVertexAttribArray(mGLUVHandle);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }

    /**
     * Hiding also discards the history, so showing the graph again starts from an empty line.
     */
    synchronized void setVisibility(boolean visible) {
        mVisible = visible;
        if (!visible) {
            mPointData.clear();
        }
    }

    boolean isVisible() {
        return mVisible;
    }

    /**
     * Positions are fractions of the view, and portrait and landscape values are kept apart
     * because each orientation has its own matrix; the rebuild happens in the next draw.
     */
    void updatePosition(float xPos, float yPos, float landscapeXPos, float landscapeYPos) {
        this.mPortraitXPosition = xPos;
        this.mPortraitYPosition = yPos;
        this.mLandscapeXPosition = landscapeXPos;
        this.mLandscapeYPosition = landscapeYPos;
        mUpdateModelMatrix = true;
    }

    /**
     * Scales the indicator so it runs from its x position to the far edge of the view, then
     * translates it so its top sits at the y position. In landscape with a 1000-wide view and x
     * 0.1, the scale is 900 and the left edge lands at 500 - 900 = -400, which is 0.1 of the width
     * in from the left in centre-based coordinates. Portrait swaps the roles of width and height.
     */
    private void updateModelMatrix() {
        float landscapeScale = 1.0f * mViewWidth * (1.0f - mLandscapeXPosition) / INDICATOR_WIDTH;
        float portraitScale = 1.0f * mViewHeight * (1.0f - mPortraitXPosition) / INDICATOR_WIDTH;
        Matrix.setIdentityM(mModelMatrixLandscape, 0);
        Matrix.setIdentityM(mModelMatrixPortrait, 0);
        Matrix.translateM(mModelMatrixPortrait, 0, -mViewHeight * 0.5f + mPortraitXPosition * mViewHeight,
                mViewWidth * 0.5f - mPortraitYPosition * mViewWidth - portraitScale * INDICATOR_HEIGHT, 0.0f);
        Matrix.translateM(mModelMatrixLandscape, 0, mViewWidth * 0.5f - (1.0f - mLandscapeXPosition) * mViewWidth,
                mViewHeight * 0.5f - mLandscapeYPosition * mViewHeight - INDICATOR_HEIGHT * landscapeScale, 0.0f);
        // Because scaleM follows translateM, vertices are scaled first and then moved, so the
        // translation is in view units.
        Matrix.scaleM(mModelMatrixLandscape, 0, landscapeScale, landscapeScale, 1.0f);
        Matrix.scaleM(mModelMatrixPortrait, 0, portraitScale, portraitScale, 1.0f);

        mUpdateModelMatrix = false;
        // The listener gets the indicator's transformed origin, for both orientations, as half the
        // view size minus the coordinate, divided by the view size.
        if (mListener != null) {
            float[] portraitPt = {0, 0, 0, 1};
            float[] modelMatrix = mModelMatrixPortrait;
            Matrix.multiplyMV(portraitPt, 0, modelMatrix, 0, portraitPt, 0);
            float[] landscapePt = {0, 0, 0, 1};
            modelMatrix = mModelMatrixLandscape;
            Matrix.multiplyMV(landscapePt, 0, modelMatrix, 0, landscapePt, 0);
            mListener.decibelIndicatorSizeUpdated((mViewHeight * 0.5f - portraitPt[0]) / mViewHeight,
                    (mViewWidth * 0.5f - portraitPt[1]) / mViewWidth,
                    (mViewWidth * 0.5f - landscapePt[1]) / mViewWidth,
                    (mViewHeight * 0.5f - landscapePt[1]) / mViewHeight);
        }
    }

    /**
     * Holds the history points and the geometry derived from them. Line and gradient coordinates
     * are graph positions times 32767 cast to shorts. Older vertices are shifted left on each push
     * rather than recomputed.
     */
    private static final class PointData {
        static final int SHORT_UV_SIZE = 2;

        /**
         * Parallel lists: timesMillis[i] and values[i] describe point i, oldest first.
         */
        ArrayList<Long> timesMillis = new ArrayList<>();
        ArrayList<Float> values = new ArrayList<>();
        ArrayList<Byte> vertexCounts = new ArrayList<>();  // One value per point
        float timeRange;
        /**
         * Timestamp mapped to x position 0; pushPoint sets it to the newest time minus the window,
         * so the newest point lands at position 1.
         */
        long timeLeftEdge;
        float lineWidth;

        /**
         * Ring buffers: lineVertices holds x,y pairs, lineUvs one v per line vertex,
         * gradientVertices an x, y and v triple per point.
         */
        VertexCircularArray lineVertices, lineUvs, gradientVertices;

        PointData(int maxPoints) {
            // Twelve shorts per point cover the larger of the two shapes getCornerVertices can
            // add; the UV buffer needs half as many.
            lineVertices = new VertexCircularArray(maxPoints * (4 + 8));
            lineUvs = new VertexCircularArray(maxPoints * (2 + 4));

            // x, y and v for each point.
            gradientVertices = new VertexCircularArray(maxPoints * 3);
        }

        void clear() {
            timesMillis.clear();
            values.clear();
            vertexCounts.clear();
            lineVertices.clear();
            lineUvs.clear();
            gradientVertices.clear();
        }

        /**
         * lineUvs holds one short per vertex, so it loses half as many entries as lineVertices,
         * which holds two. Every point with geometry owns exactly 3 gradient shorts.
         */
        void popPoint() {
            timesMillis.remove(0);
            values.remove(0);
            // A lone point has no geometry yet, so nothing else belongs to it.
            if (vertexCounts.isEmpty()) return;
            // The count is in shorts, 4 or 12, which is 2 or 6 line vertices.
            byte numRemoved = vertexCounts.remove(0);
            for (int i = 0; i < numRemoved; i++) {
                lineVertices.popFront();
            }
            for (int i = 0; i < numRemoved / 2; i++) {
                lineUvs.popFront();
            }
            for (int i = 0; i < 3; i++) {
                gradientVertices.popFront();
            }
        }

        /**
         * Appends one point and its geometry. The first point only records time and value. The
         * second builds both corners at once using invented neighbours 1 s before and after it.
         * Each later point replaces the previous end cap, shifts stored x values left by the
         * elapsed time, and adds the real corner at the previous point, a new end cap at the
         * newest one and one gradient triple.
         */
        void pushPoint(long timeMillis, float value, RectF graphRect) {
            timeLeftEdge = timeMillis - (long) (timeRange * 1000);
            if (timesMillis.isEmpty()) {
                timesMillis.add(timeMillis);
                values.add(value);
                return;
            }

            // Time since the previous point, used below to slide the stored geometry left.
            long duration = timeMillis - timesMillis.get(timesMillis.size() - 1);
            timesMillis.add(timeMillis);
            values.add(value);

            float boxWidth = graphRect.width();
            float boxHeight = Math.abs(graphRect.height());  // top > bottom
            int times = timesMillis.size();
            int vs = values.size();

            // Only two points exist here: both get corners, with flat lead-in and tail segments at
            // their own heights, and both get gradient triples.
            if (lineVertices.size() == 0) {
                // Fake the first vertex.
                float x1 = timeToPosition(timesMillis.get(times - 2) - 1000) * boxWidth +
                        graphRect.left;
                float y1 = graphRect.bottom + valueToYPosition(values.get(vs - 2)) * boxHeight;
                float x2 = timeToPosition(timesMillis.get(times - 2)) * boxWidth + graphRect.left;
                float x3 = timeToPosition(timesMillis.get(times - 1)) * boxWidth + graphRect.left;
                float y3 = graphRect.bottom + valueToYPosition(values.get(vs - 1)) * boxHeight;
                float x4 = timeToPosition(timesMillis.get(times - 1) + 1000) * boxWidth +
                        graphRect.left;
                // The first corner joins a horizontal lead-in to the segment toward the new point;
                // the second joins that segment to a horizontal tail past the right edge.
                byte numVerticesAdded = getCornerVertices(x1, y1, x2, y1, x3, y3, lineVertices,
                        lineUvs, lineWidth);
                vertexCounts.add(numVerticesAdded);
                numVerticesAdded = getCornerVertices(x2, y1, x3, y3, x4, y3, lineVertices,
                        lineUvs, lineWidth);
                vertexCounts.add(numVerticesAdded);

                // Gradient.
                // First point in sequence.
                short startX = (short) (32767f * (graphRect.left +
                        timeToPosition(timesMillis.get(times - 2)) * boxWidth));
                float yPositionPercent = valueToYPosition(values.get(vs - 2));
                // Clamp in case values are out of range.
                yPositionPercent = Math.min(1.0f, yPositionPercent);
                short startY = (short) (32767f * (graphRect.bottom + yPositionPercent * boxHeight));
                gradientVertices.push(startX);
                gradientVertices.push(startY);
                // V grows linearly with height, from 0.875 at the bottom to 0.875 + 0.123046875 at
                // the top, scaled to a short.
                gradientVertices.push((short) (32767 * (yPositionPercent * 0.123046875f + 0.875f)));

                // Second point in sequence.
                short centerX = (short) (32767f * (graphRect.left +
                        timeToPosition(timesMillis.get(times - 1)) * boxWidth));
                yPositionPercent = valueToYPosition(values.get(vs - 1));
                yPositionPercent = Math.min(1.0f, yPositionPercent);
                short centerY = (short) (32767f * (graphRect.bottom + yPositionPercent * boxHeight));
                gradientVertices.push(centerX);
                gradientVertices.push(centerY);
                gradientVertices.push((short) (32767 * (yPositionPercent * 0.123046875f + 0.875f)));
                return;
            }

            // Remove the vertices of the previous end point.
            for (int i = 0; i < 4; i++) {
                // The end cap joins the last segment to a horizontal tail heading right. When the
                // newest point is later than the one before, that turn is under 90 degrees, so the
                // miter stays below about 1.41 and the cap took the 4-short branch, which is why 4
                // shorts and 2 UVs come off here.
                lineVertices.popBack();
            }
            lineUvs.popBack();
            lineUvs.popBack();

            // Add new midpoint.
            shiftVertices(duration, boxWidth);
            // Both shifts move stored x values left by the elapsed time's share of the box width,
            // matching the positions computed below against the new timeLeftEdge.
            shiftGradientVertices(duration, boxWidth);
            float x1 = timeToPosition(timesMillis.get(times - 3)) * boxWidth + graphRect.left;
            float y1 = graphRect.bottom + valueToYPosition(values.get(vs - 3)) * boxHeight;
            float x2 = timeToPosition(timesMillis.get(times - 2)) * boxWidth + graphRect.left;
            float y2 = graphRect.bottom + valueToYPosition(values.get(vs - 2)) * boxHeight;
            float x3 = timeToPosition(timesMillis.get(times - 1)) * boxWidth + graphRect.left;
            float y3 = graphRect.bottom + valueToYPosition(values.get(vs - 1)) * boxHeight;
            float x4 = timeToPosition(timesMillis.get(times - 1) + 1000) * boxWidth +
                    graphRect.left;
            byte vAddedCount = getCornerVertices(x1, y1, x2, y2, x3, y3, lineVertices,
                    lineUvs, lineWidth);
            // Only the corner at the previous point is counted in vertexCounts; the end cap is
            // taken off by the fixed pops on the next push instead.
            vertexCounts.add(vAddedCount);
            getCornerVertices(x2, y2, x3, y3, x4, y3, lineVertices, lineUvs, lineWidth);

            // Gradient for the last point.
            float yPositionPercent = valueToYPosition(values.get(vs - 1));
            yPositionPercent = Math.min(1.0f, yPositionPercent);
            short topX = (short) (32767f * (graphRect.left +
                    timeToPosition(timesMillis.get(times - 1)) * boxWidth));
            short topY = (short) (32767f * (graphRect.bottom + yPositionPercent * boxHeight));
            gradientVertices.push(topX);
            gradientVertices.push(topY);
            gradientVertices.push((short) (32767 * (yPositionPercent * 0.123046875f + 0.875f)));
        }

        /**
         * Converts elapsed time to a share of the window times the box width, in short units: 92
         * ms over 15000 ms with a box width of about 0.894 gives (short) 179.7 = 179. The loop
         * visits even indices only, the x of each pair.
         */
        void shiftVertices(long timediff, float boxWidth) {
            short shiftPixels = (short) (32767 * (timediff / (timeRange * 1000) * boxWidth));
            for (int i = 0; i < lineVertices.size() - 1; i += 2) {
                lineVertices.set(i, (short) (lineVertices.get(i) - shiftPixels));
            }
        }

        /**
         * Same shift for the gradient triples, stepping by 3 so only each x changes.
         */
        void shiftGradientVertices(long timediff, float boxWidth) {
            short shiftPixels = (short) (32767 * (timediff / (timeRange * 1000) * boxWidth));
            for (int i = 0; i < gradientVertices.size() - 1; i += 3) {
                gradientVertices.set(i, (short) (gradientVertices.get(i) - shiftPixels));
            }
        }

        /**
         * Fraction across the window: timeLeftEdge gives 0 and the newest point 1, while later
         * times such as the tail 1000 ms ahead fall past 1 and are cut off by the scissor test.
         */
        float timeToPosition(long timePoint) {
            return (timePoint - timeLeftEdge) / (timeRange * 1000);
        }

        /**
         * Maps levels linearly onto the box height and clamps: 20 gives 0, 70 gives 0.5, and 120
         * or more gives 1.
         */
        float valueToYPosition(float value) {
            return Math.min(1, Math.max(0, (value - 20) / 100));
        }

        /**
         * Builds the line outline at corner (x2, y2) between segments ab and bc. The tangent
         * bisects the two directions, cosH is the cosine between the corner normal and ab's
         * normal, and 1 / cosH is how far out each edge must sit along that normal to stay
         * lineWidth from both segments. Returns the number of shorts pushed, 12 or 4, with half as
         * many UVs.
         */
        private byte getCornerVertices(float x1, float y1, float x2, float y2, float x3, float y3,
                                       VertexCircularArray lineVertices, VertexCircularArray lineUvs, float lineWidth) {
            float[] ab = normalized(x2 - x1, y2 - y1);
            float[] bc = normalized(x3 - x2, y3 - y2);
            float[] tangent = normalized(ab[0] + bc[0], ab[1] + bc[1]);
            float cosH = dotProduct(-tangent[1], tangent[0], -ab[1], ab[0]);
            float miterLength = 1 / cosH;

            // If the miter would get too long.
            if (miterLength > 2) {
                float offsetLength = miterLength * lineWidth;
                // Determines if this line is heading up or down.
                float crossProduct = crossProduct(x1, y1, x2, y2, x3, y3);
                // Use bevel miters.
                short minY;
                // Positive means the path turns counter-clockwise. In each branch vertex a is the
                // miter tip, with y set to the lowest (or highest) of the tip and both neighbours;
                // b, c and d are the half-width point and the two side offsets that close the
                // bevel.
                if (crossProduct > 0) {  // Pointed up.
                    short x2a = (short) (32767 * (x2 - tangent[1] * offsetLength));
                    minY = (short) (32767 * Math.min(Math.min(y2 + tangent[0] * offsetLength, y1), y3));
                    short x2b = (short) (32767 * (x2 - tangent[1] * lineWidth * 0.5f));
                    short y2b = (short) (32767 * (y2 + tangent[0] * lineWidth * 0.5f));
                    short x2c = (short) (32767 * (x2 + ab[1] * lineWidth));
                    short y2c = (short) (32767 * (y2 - ab[0] * lineWidth));
                    short x2d = (short) (32767 * (x2 + bc[1] * lineWidth));
                    short y2d = (short) (32767 * (y2 - bc[0] * lineWidth));
                    lineVertices.push(x2a);
                    lineVertices.push(minY);
                    lineVertices.push(x2c);
                    lineVertices.push(y2c);
                    lineVertices.push(x2b);
                    lineVertices.push(y2b);
                    lineVertices.push(x2d);
                    lineVertices.push(y2d);
                    lineVertices.push(x2a);
                    lineVertices.push(minY);
                    lineVertices.push(x2d);
                    lineVertices.push(y2d);

                    // The extreme values normalize to 1 and -1 and mark opposite edges; vertex b,
                    // half a width out, gets 0. The order matches the six vertices above.
                    lineUvs.push((short) 32767);
                    lineUvs.push((short) -32768);
                    lineUvs.push((short) 0);
                    lineUvs.push((short) -32768);
                    lineUvs.push((short) 32767);
                    lineUvs.push((short) -32768);
                } else {  // Pointed down.
                    short x2a = (short) (32767 * (x2 + tangent[1] * offsetLength));
                    short maxY = (short) (32767 * Math.max(Math.max(y2 - tangent[0] * offsetLength, y1), y3));
                    short x2b = (short) (32767 * (x2 + tangent[1] * lineWidth * 0.5f));
                    short y2b = (short) (32767 * (y2 - tangent[0] * lineWidth * 0.5f));
                    short x2c = (short) (32767 * (x2 - ab[1] * lineWidth));
                    short y2c = (short) (32767 * (y2 + ab[0] * lineWidth));
                    short x2d = (short) (32767 * (x2 - bc[1] * lineWidth));
                    short y2d = (short) (32767 * (y2 + bc[0] * lineWidth));
                    lineVertices.push(x2c);
                    lineVertices.push(y2c);
                    lineVertices.push(x2a);
                    lineVertices.push(maxY);
                    lineVertices.push(x2c);
                    lineVertices.push(y2c);
                    lineVertices.push(x2b);
                    lineVertices.push(y2b);
                    lineVertices.push(x2d);
                    lineVertices.push(y2d);
                    lineVertices.push(x2a);
                    lineVertices.push(maxY);

                    lineUvs.push((short) 32767);
                    lineUvs.push((short) -32768);
                    lineUvs.push((short) 32767);
                    lineUvs.push((short) 0);
                    lineUvs.push((short) 32767);
                    lineUvs.push((short) -32768);
                }
                return 12;
            } else {
                // Two vertices per corner, one on each side along the miter normal; consecutive
                // corners form the triangle strip that draw renders.
                float offsetLength = miterLength * lineWidth;
                short x2a = (short) (32767 * (x2 - tangent[1] * offsetLength));
                short y2a = (short) (32767 * (y2 + tangent[0] * offsetLength));
                lineVertices.push(x2a);
                lineVertices.push(y2a);
                short x2d = (short) (32767 * (x2 + tangent[1] * offsetLength));
                short y2d = (short) (32767 * (y2 - tangent[0] * offsetLength));
                lineVertices.push(x2d);
                lineVertices.push(y2d);

                // The two sides get the extreme UVs, which normalize to 1 and -1.
                lineUvs.push((short) 32767);
                lineUvs.push((short) -32768);

                return 4;
            }
        }

        /**
         * Unit vector of (x, y); coincident points give length 0 and NaN components.
         */
        private float[] normalized(float x, float y) {
            float length = (float) Math.sqrt(x * x + y * y);
            return new float[]{x / length, y / length};
        }

        /**
         * z component of (p1 - p0) × (p2 - p0), positive when p0, p1, p2 turn counter-clockwise.
         */
        private float crossProduct(float p0x, float p0y, float p1x, float p1y, float p2x, float p2y) {
            return (p1x - p0x) * (p2y - p0y) - (p1y - p0y) * (p2x - p0x);
        }

        /**
         * Plain 2D dot product; for unit vectors it is the cosine between them.
         */
        private float dotProduct(float p0x, float p0y, float p1x, float p1y) {
            return (p0x) * (p1x) + (p0y * p1y);
        }
    }

    /**
     * Fixed-size ring of shorts addressed relative to mStart. mStart == mEnd means empty, so it
     * holds at most length - 1 entries; push does not check capacity, and a push that makes mEnd
     * reach mStart makes size report 0.
     */
    private static final class VertexCircularArray {
        private final short[] mVertices;
        private int mStart, mEnd;

        VertexCircularArray(int length) {
            mVertices = new short[length];
            mStart = 0;
            mEnd = 0;
        }

        /**
         * Handles wrap-around: with length 10, mStart 8 and mEnd 3, size is 3 + 10 - 8 = 5.
         */
        int size() {
            return mEnd >= mStart ? mEnd - mStart : mEnd + mVertices.length - mStart;
        }

        void push(short vertex) {
            mVertices[mEnd] = vertex;
            mEnd = (mEnd + 1) % mVertices.length;
        }

        /**
         * Index counts from the oldest entry; there is no bounds check against size.
         */
        void set(int index, short vertex) {
            mVertices[(mStart + index) % mVertices.length] = vertex;
        }

        void popFront() {
            mStart = (mStart + 1) % mVertices.length;
        }

        /**
         * Adding the length before subtracting keeps the modulo non-negative when mEnd is 0.
         */
        void popBack() {
            mEnd = (mEnd + mVertices.length - 1) % mVertices.length;
        }

        short get(int index) {
            return mVertices[(mStart + index) % mVertices.length];
        }

        /**
         * Resets the indices only; old shorts stay in the array until later pushes overwrite them.
         */
        void clear() {
            mStart = 0;
            mEnd = 0;
        }
    }

    /**
     * Appends grid lines to the mesh vertex list and computes placement matrices for the labels,
     * all in model units around a fixed graph box. Horizontal lines run from the box's left edge
     * to just past its right edge, where the decibel labels sit; vertical lines start slightly
     * below the bottom, above the time labels.
     */
    private void initBackground(ArrayList<Float> vertices) {
        // Locate the general box.
        mGraphRect = new RectF();
        // Top is above bottom, so RectF.height() is negative and every use here takes its absolute
        // value.
        mGraphRect.top = 0.41888887f;
        mGraphRect.right = 0.9195f;
        mGraphRect.bottom = 0.0412425f;
        mGraphRect.left = 0.025312498f;

        // Layout lines.
        addLine(vertices, mGraphRect.left, mGraphRect.top - 0.0015f, mGraphRect.right + 0.007f, mGraphRect.top + 0.0015f, BACKGROUND_LINE_UVV[0], BACKGROUND_LINE_UVV[2], BACKGROUND_LINE_UVV[2], false);
        // Frame lines are 0.003 thick and extend 0.007 past the right edge; the two vertical frame
        // lines use swap, so their V runs along their height.
        addLine(vertices, mGraphRect.left, mGraphRect.bottom - 0.0015f, mGraphRect.right + 0.007f, mGraphRect.bottom + 0.0015f, BACKGROUND_LINE_UVV[0], BACKGROUND_LINE_UVV[2], BACKGROUND_LINE_UVV[2], false);
        addLine(vertices, mGraphRect.left - 0.0015f, mGraphRect.bottom - 0.0074925f, mGraphRect.left + 0.0015f, mGraphRect.top, BACKGROUND_LINE_UVV[0], BACKGROUND_LINE_UVV[2], BACKGROUND_LINE_UVV[2], true);
        addLine(vertices, mGraphRect.right - 0.0015f, mGraphRect.bottom - 0.0074925f, mGraphRect.right + 0.0015f, mGraphRect.top, BACKGROUND_LINE_UVV[0], BACKGROUND_LINE_UVV[2], BACKGROUND_LINE_UVV[2], true);

        // Layout db labels.
        mDecibelLabelMatrices = new float[mDecibelLabelObjects.size()][];
        // Half the gap between decibel labels: with six labels, 0.3776 / 5 * 0.5 is about 0.0378.
        // The line just after is the half-step line above the bottom label, drawn with a smaller
        // second V.
        float halfLabelSpacing = Math.abs(mGraphRect.height()) / (mDecibelLabelMatrices.length - 1) * 0.5f;
        addLine(vertices, mGraphRect.left, mGraphRect.bottom + halfLabelSpacing - 0.0015f, mGraphRect.right, mGraphRect.bottom + halfLabelSpacing + 0.0015f, BACKGROUND_LINE_UVV[0], BACKGROUND_LINE_UVV[1], BACKGROUND_LINE_UVV[2] - 0.0625f, false);
        for (int i = 0; i < mDecibelLabelMatrices.length; i++) {
            // Labels are evenly spaced from the box bottom at i = 0 to its top at the last index.
            float yPos = mGraphRect.bottom + Math.abs(mGraphRect.height()) / (mDecibelLabelMatrices.length - 1) * i;
            float scale = 0.062222224f;
            float[] matrix = new float[16];
            Matrix.setIdentityM(matrix, 0);
            // scaleM then translateM yields scale * (v + offset), so dividing the offset by scale
            // puts the label origin exactly at the intended point while the mesh shrinks by scale.
            Matrix.scaleM(matrix, 0, scale, scale, 1.0f);
            Matrix.translateM(matrix, 0, (mGraphRect.right + 0.007f) / scale, yPos / scale, 0);
            mDecibelLabelMatrices[i] = matrix;
            // Interior labels get a full grid line at their height and a half-step line above it;
            // the top and bottom labels already sit on frame lines.
            if (i > 0 && i < mDecibelLabelMatrices.length - 1) {
                addLine(vertices, mGraphRect.left, yPos - 0.0015f, mGraphRect.right + 0.007f, yPos + 0.0015f, BACKGROUND_LINE_UVV[0], BACKGROUND_LINE_UVV[1], BACKGROUND_LINE_UVV[2], false);
                addLine(vertices, mGraphRect.left, yPos + halfLabelSpacing - 0.0015f, mGraphRect.right, yPos + halfLabelSpacing + 0.0015f, BACKGROUND_LINE_UVV[0], BACKGROUND_LINE_UVV[1], BACKGROUND_LINE_UVV[2] - 0.0625f, false);
            }
        }

        // Layout time labels.
        mTimeLabelMatrices = new float[mTimeLabelIndices.length][];
        for (int i = 0; i < mTimeLabelMatrices.length; i++) {
            // Slot 0 is at the right edge and later slots step left by width / (count - 1);
            // FIVE_SECONDS has 6 slots, width / 5 apart.
            float xPos = mGraphRect.right - (mGraphRect.width() / (mTimeLabelMatrices.length - 1)) * i;
            float scale = 0.044999998f;
            float[] matrix = new float[16];
            Matrix.setIdentityM(matrix, 0);
            Matrix.scaleM(matrix, 0, scale, scale, 1.0f);
            Matrix.translateM(matrix, 0, xPos / scale, (mGraphRect.bottom - 0.0074925f) / scale, 0);
            mTimeLabelMatrices[i] = matrix;
            // Interior slots get a vertical grid line; the outermost ones coincide with the frame.
            if (i > 0 && i < mTimeLabelMatrices.length - 1) {
                addLine(vertices, xPos - 0.0015f, mGraphRect.bottom - 0.0074925f, xPos + 0.0015f, mGraphRect.top, BACKGROUND_LINE_UVV[0], BACKGROUND_LINE_UVV[1] + 0.0625f, BACKGROUND_LINE_UVV[1] + 0.0625f, true);
            }
        }
    }

    /**
     * Copies the ring buffers into the staging buffer, every line vertex first and then two
     * vertices per gradient point, and records how much to upload and draw. The lock keeps
     * setCurrentLevel from changing PointData during the copy.
     */
    private synchronized void updateVertexBuffer() {
        ((Buffer) mLineVertexBuffer).position(0);
        // Draw the polygons.
        for (int i = 0; i < mPointData.lineVertices.size() - 1; i += 2) {
            // Each line vertex is x, y, a u of 0, then its stored v; index i / 2 pairs the UV list
            // with the vertex pairs.
            mLineVertexBuffer.put(mPointData.lineVertices.get(i));
            mLineVertexBuffer.put(mPointData.lineVertices.get(i + 1));
            mLineVertexBuffer.put((short) 0);
            mLineVertexBuffer.put(mPointData.lineUvs.get(i / 2));
        }

        // Now add the gradient.
        short bottom = (short) (32767 * mGraphRect.bottom);
        // Each gradient point yields a vertex on the box floor and one at the point, the
        // alternating pattern the triangle strip needs.
        for (int i = 0; i < mPointData.gradientVertices.size() - 1; i += 3) {
            mLineVertexBuffer.put(mPointData.gradientVertices.get(i));  // X
            mLineVertexBuffer.put(bottom);  // Y
            mLineVertexBuffer.put(GRADIENT_U);
            mLineVertexBuffer.put(GRADIENT_BOTTOM_V);

            mLineVertexBuffer.put(mPointData.gradientVertices.get(i));  // X
            mLineVertexBuffer.put(mPointData.gradientVertices.get(i + 1));  // Y
            mLineVertexBuffer.put(GRADIENT_U);  // U
            mLineVertexBuffer.put(mPointData.gradientVertices.get(i + 2));  // V
        }

        // The position counts shorts, so doubling gives bytes; the min keeps the upload within the
        // GL buffer size.
        mVertexBufferUpdateSizeBytes = Math.min(mLineVertexBuffer.position() * 2, mVertexBufferSizeBytes);
        ((Buffer) mLineVertexBuffer).position(0);

        // Two shorts make one line vertex, and three gradient shorts make two strip vertices: 30
        // gradient shorts give 10 points and 20 vertices.
        mDrawCount = mPointData.lineVertices.size() / COORDS_PER_VERTEX;
        mLineGradientDrawOffset = mDrawCount;
        mLineGradientDrawCount = mPointData.gradientVertices.size() / 3 * 2;
    }

    /**
     * Adds an axis-aligned rectangle as two triangles, six vertices of x, y, u, v. With swap false
     * V changes along x (v1 at x1, v2 at x2); with swap true it changes along y (v1 at y1, v2 at
     * y2).
     */
    private void addLine(ArrayList<Float> vertices, float x1, float y1, float x2, float y2,
                         float u, float v1, float v2, boolean swap) {
        vertices.add(x1);
        vertices.add(y1);
        vertices.add(u);
        vertices.add(v1);

        vertices.add(x2);
        vertices.add(y1);
        vertices.add(u);
        vertices.add(swap ? v1 : v2);

        vertices.add(x1);
        vertices.add(y2);
        vertices.add(u);
        vertices.add(swap ? v2 : v1);

        vertices.add(x2);
        vertices.add(y1);
        vertices.add(u);
        vertices.add(swap ? v1 : v2);

        vertices.add(x2);
        vertices.add(y2);
        vertices.add(u);
        vertices.add(v2);

        vertices.add(x1);
        vertices.add(y2);
        vertices.add(u);
        vertices.add(swap ? v2 : v1);
    }

    /**
     * Cached scissor rects for the preview and for recording; draw rebuilds each when its target
     * size changes or the positions move.
     */
    private ScissorRect mPreviewScissorRect, mRecordingScissorRect;

    /**
     * Converts the graph box to pixel rectangles for each orientation at one target size.
     * Recording uses the preview size directly, while the preview branch also corrects for the
     * aspect difference between the view and the preview. The Rect constructor takes left, top,
     * right, bottom, so each local value lands in the slot of its argument position.
     */
    private ScissorRect updateScissorRect(boolean forRecording, int previewWidth, int previewHeight) {
        Rect portraitRect, landscapeRect, reverseLandscapeRect;
        if (forRecording) {
            float portraitScale = 1.0f * previewHeight * (1.0f - mPortraitXPosition) / INDICATOR_WIDTH;
            int top = (int) Math.ceil(previewWidth * mPortraitYPosition + portraitScale * (INDICATOR_HEIGHT - mGraphRect.top));
            int bottom = (int) Math.ceil(previewWidth * mPortraitYPosition + portraitScale * (INDICATOR_HEIGHT - mGraphRect.bottom));
            int right = (int) Math.ceil(previewHeight * mPortraitXPosition + mGraphRect.left * portraitScale);
            int left = (int) Math.ceil(previewHeight * mPortraitXPosition + mGraphRect.right * portraitScale);
            portraitRect = new Rect(top, left, bottom, right);

            float landscapeScale = 1.0f * previewWidth * (1.0f - mLandscapeXPosition) / INDICATOR_WIDTH;
            top = (int) Math.ceil(previewWidth * mLandscapeXPosition + mGraphRect.left * landscapeScale);
            bottom = (int) Math.ceil(previewWidth * mLandscapeXPosition + mGraphRect.right * landscapeScale);
            right = (int) Math.ceil(previewHeight * (1 - mLandscapeYPosition) - INDICATOR_HEIGHT * landscapeScale + mGraphRect.bottom * landscapeScale);
            left = (int) Math.ceil(previewHeight * (1 - mLandscapeYPosition) - INDICATOR_HEIGHT * landscapeScale + mGraphRect.top * landscapeScale);
            landscapeRect = new Rect(top, left, bottom, right);

            reverseLandscapeRect = new Rect(landscapeRect);
        } else {
            // Aspect adjustment between the view and the preview.
            double portraitScaleAdjust;
            // The adjustment depends on whether the view height, truncated to int, equals the
            // preview width.
            if ((int) mViewHeight == previewWidth) {
                portraitScaleAdjust = previewHeight / mViewWidth;
            } else {
                portraitScaleAdjust = mViewHeight / previewWidth;
            }
            float previewScale = 1.0f * previewWidth * (1.0f - mPortraitXPosition) / INDICATOR_WIDTH;
            int top = (int) Math.ceil(previewWidth * mPortraitXPosition + mGraphRect.left * previewScale);
            int bottom = (int) Math.ceil(previewWidth * mPortraitXPosition + mGraphRect.right * previewScale);
            int right = (int) Math.ceil(previewHeight * (1 - mPortraitYPosition) + (mGraphRect.bottom + -INDICATOR_HEIGHT) * previewScale * portraitScaleAdjust);
            int left = (int) Math.ceil(previewHeight * (1 - mPortraitYPosition) + (mGraphRect.top + -INDICATOR_HEIGHT) * previewScale * portraitScaleAdjust);
            portraitRect = new Rect(top, left, bottom, right);

            double landscapeScaleAdjust = 1;
            if ((int) mViewHeight == previewWidth) {
                landscapeScaleAdjust = previewHeight / mViewWidth;
            }
            previewScale = 1.0f * mViewWidth * (1.0f - mLandscapeXPosition) / INDICATOR_WIDTH;
            top = (int) Math.ceil(previewWidth * (1 - mLandscapeYPosition + (mGraphRect.bottom + -INDICATOR_HEIGHT) * previewScale / mViewHeight));
            bottom = (int) Math.ceil(previewWidth * (1 - mLandscapeYPosition + (mGraphRect.top + -INDICATOR_HEIGHT) * previewScale / mViewHeight));
            right = (int) Math.ceil((1 - mGraphRect.right) * previewScale * landscapeScaleAdjust);
            left = (int) Math.ceil((1 - mGraphRect.left) * previewScale * landscapeScaleAdjust);
            landscapeRect = new Rect(top, left, bottom, right);

            top = (int) Math.ceil(previewWidth * (mLandscapeYPosition + (INDICATOR_HEIGHT - mGraphRect.top) * previewScale / mViewHeight));
            bottom = (int) Math.ceil(previewWidth * (mLandscapeYPosition + (INDICATOR_HEIGHT - mGraphRect.bottom) * previewScale / mViewHeight));
            right = (int) Math.ceil(previewHeight * mLandscapeXPosition + mGraphRect.left * previewScale * landscapeScaleAdjust);
            left = (int) Math.ceil(previewHeight * mLandscapeXPosition + previewScale * mGraphRect.right * landscapeScaleAdjust);
            reverseLandscapeRect = new Rect(top, left, bottom, right);
        }

        return new ScissorRect(previewWidth, previewHeight, portraitRect, landscapeRect,
                reverseLandscapeRect);
    }

    /**
     * A computed set of rects plus the viewport size they were made for; draw compares that size
     * to decide whether to rebuild.
     */
    private static final class ScissorRect {
        int viewportWidth, viewportHeight;
        Rect portraitRect, landscapeRect, reverseLandscapeRect;

        ScissorRect(int viewWidth, int viewHeight, Rect p, Rect l, Rect r) {
            viewportWidth = viewWidth;
            viewportHeight = viewHeight;
            portraitRect = p;
            landscapeRect = l;
            reverseLandscapeRect = r;
        }

        /**
         * glScissor takes the lower-left corner, width and height, and the height here is the
         * stored Rect's top minus its bottom. Orientations other than portrait and landscape use
         * the reverse landscape rect.
         */
        void setScissor(Camera2Fragment.Orientation orientation) {
            if (orientation == Camera2Fragment.Orientation.PORTRAIT) {
                GLES20.glScissor(portraitRect.left, portraitRect.bottom, portraitRect.width(),
                        portraitRect.top - portraitRect.bottom);
            } else if (orientation == Camera2Fragment.Orientation.LANDSCAPE) {
                GLES20.glScissor(landscapeRect.left, landscapeRect.bottom, landscapeRect.width(),
                        landscapeRect.top - landscapeRect.bottom);
            } else {
                GLES20.glScissor(reverseLandscapeRect.left, reverseLandscapeRect.bottom,
                        reverseLandscapeRect.width(),
                        reverseLandscapeRect.top - reverseLandscapeRect.bottom);
            }
        }
    }
}
