/*
 * Draws one input texture as a quad over the whole viewport with an OpenGL ES 2.0 program, and
 * holds the state its subclasses share. A subclass compiles its shaders in onInit, lays itself out
 * in onSizeChanged and may override the draw helpers. draw() runs clearFrame, useProgram,
 * applyMatrices, bindInputTexture, drawQuad and unbindTexture in that order. Work given to post()
 * waits in a local queue until a ChangeCallback runner is attached and init() has run, and is then
 * handed to the runner in arrival order. Exceptions caught in init, resize or draw go through
 * handleError, which latches hasError until release() resets it.
 */
package com.briroro.recorder;

import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Base for GL filters. Call init() and resize() on the GL thread before draw(). Any exception in
 * these steps sets hasError, and from then on the filter no longer draws or resizes until
 * release().
 */
public abstract class BaseFilter {
    /**
     * Program object created in initProgram. release() sets it to -1, so the program is only
     * deleted while the handle is positive.
     */
    protected int programHandle;
    /**
     * Locations are looked up by name in initProgram, so every shader pair must declare aPosition,
     * aTextureCoord, uMVPMatrix, uSTMatrix and sTexture.
     */
    protected int positionHandle;
    protected int texCoordHandle;
    protected int mvpMatrixHandle;
    protected int stMatrixHandle;
    protected int textureHandle;

    /**
     * Direct, native-order buffers that each hold four 2D points; drawQuad passes them to
     * glVertexAttribPointer.
     */
    protected FloatBuffer vertexBuffer;
    protected FloatBuffer textureBuffer;

    /**
     * Clip-space corners in triangle-strip order, so the two triangles of the strip cover the
     * whole viewport.
     */
    private static final float VERTEX_COORDS[] = {
            -1.0f, 1.0f,   // top left
            -1.0f, -1.0f,  // 左下
            1.0f,  1.0f,   // 右上
            1.0f,  -1.0f   // 右下
    };
    /**
     * Paired row by row with VERTEX_COORDS: the first vertex (-1, 1) samples (0, 0).
     */
    private static final float TEXTURE_COORDS[] = {
            0.0f, 0.0f,  // 左下
            0.0f, 1.0f,  // top left
            1.0f, 0.0f,  // 右下
            1.0f, 1.0f   // 右上
    };
    /**
     * The same corners with t replaced by 1 - t, which mirrors the sampled image vertically.
     * setFlipped(true) selects this table.
     */
    private static final float TEXTURE_COORDS_FLIPPED[] = {
            0.0f, 1.0f,  // top left
            0.0f, 0.0f,  // 左下
            1.0f, 1.0f,  // 右上
            1.0f, 0.0f   // 右下
    };

    private int textureTarget = GLES20.GL_TEXTURE_2D;
    /**
     * Added to GL_TEXTURE0 when binding, and passed to the sampler uniform so the shader reads the
     * same unit.
     */
    private int textureUnit = 0; // 0-31
    /**
     * Non-positive, so draw() refuses to draw until a real texture id is set.
     */
    private int textureId = -12345;
    /**
     * Vertex transform. It starts as identity and rotate() multiplies onto it, so successive
     * rotations add up.
     */
    private float[] mvpMatrix = new float[16];
    /**
     * Texture transform. updateTransform overwrites it as a whole.
     */
    private float[] stMatrix = new float[16];
    private boolean initialized = false;
    private boolean hasError;
    /**
     * Receives posted tasks and render requests. It is null until setRunner is called and again
     * after release().
     */
    private ChangeCallback runner;
    private ErrorListener errorListener;
    /**
     * Holds tasks posted before the filter is both initialized and attached to a runner.
     */
    private Deque<Runnable> taskQueue = new ArrayDeque<>();
    private Runnable currentTask;
    private boolean flipped;

    public BaseFilter() {
        Matrix.setIdentityM(mvpMatrix, 0);
        Matrix.setIdentityM(stMatrix, 0);
        // Buffer allocation is plain Java and needs no GL context, so it can run in the
        // constructor.
        initBuffers();
    }

    /**
     * Compiles and links both sources and looks up the shared locations. A zero program throws;
     * when called from onInit, init() catches that and sets the error state.
     */
    protected final void initProgram(String vertexShader, String fragmentShader) {
        programHandle = GlUtil.createProgram(vertexShader, fragmentShader);
        if (programHandle == 0) {
            throw new RuntimeException("failed creating program");
        } else {
            positionHandle = GLES20.glGetAttribLocation(programHandle, "aPosition");
            GlUtil.checkGlError("glGetAttribLocation aPosition");
            GlUtil.checkLocation(positionHandle, "aPosition");
            texCoordHandle = GLES20.glGetAttribLocation(programHandle, "aTextureCoord");
            GlUtil.checkGlError("glGetAttribLocation aTextureCoord");
            GlUtil.checkLocation(texCoordHandle, "aTextureCoord");
            mvpMatrixHandle = GLES20.glGetUniformLocation(programHandle, "uMVPMatrix");
            GlUtil.checkGlError("glGetUniformLocation uMVPMatrix");
            GlUtil.checkLocation(mvpMatrixHandle, "uMVPMatrix");
            stMatrixHandle = GLES20.glGetUniformLocation(programHandle, "uSTMatrix");
            GlUtil.checkGlError("glGetUniformLocation uSTMatrix");
            GlUtil.checkLocation(stMatrixHandle, "uSTMatrix");
            textureHandle = GLES20.glGetUniformLocation(programHandle, "sTexture");
            GlUtil.checkGlError("glGetUniformLocation sTexture");
            GlUtil.checkLocation(stMatrixHandle, "sTexture");
        }
    }

    protected final void initProgramFromRes(int vertexShaderRes, int fragmentShaderRes) {
        initProgram(FrameBufferUtil.loadShaderSource(vertexShaderRes), FrameBufferUtil.loadShaderSource(fragmentShaderRes));
    }

    protected void initBuffers() {
        // 32 bytes = 4 vertices × 2 floats × 4 bytes per float.
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(32);
        byteBuffer.order(ByteOrder.nativeOrder());
        vertexBuffer = byteBuffer.asFloatBuffer();
        // put() leaves the position at the end. It is rewound to 0 because glVertexAttribPointer
        // reads from the buffer's current position.
        vertexBuffer.put(VERTEX_COORDS);
        ((Buffer) vertexBuffer).position(0);

        byteBuffer = ByteBuffer.allocateDirect(32);
        byteBuffer.order(ByteOrder.nativeOrder());
        textureBuffer = byteBuffer.asFloatBuffer();
        textureBuffer.put(TEXTURE_COORDS);
        ((Buffer) textureBuffer).position(0);
    }

    protected abstract void onInit();

    /**
     * initialized is set before onInit runs, so a failing onInit leaves the filter initialized but
     * with hasError set, and shouldDraw then blocks drawing. Queued tasks are flushed here only if
     * a runner is already attached; otherwise setRunner flushes them later.
     */
    public final void init() {
        initialized = true;
        try {
            onInit();
        } catch (Exception e) {
            handleError("onInitialized", e);
        }
        if (runner != null) {
            runPendingTasks();
        }
    }

    protected abstract void onSizeChanged(int width, int height);

    public final void resize(int width, int height) {
        if (hasError()) {
            return;
        }
        try {
            onSizeChanged(width, height);
        } catch (Exception e) {
            handleError("onSizeChanged", e);
        }
    }

    protected void useProgram() {
        GLES20.glUseProgram(programHandle);
        GlUtil.checkGlError("glUseProgram:" + programHandle);
    }

    /**
     * Feeds both attributes, draws the 4 vertices as a triangle strip, then disables the
     * attributes again so they are not left enabled for other draws.
     */
    protected void drawQuad() {
        // 顶点
        GLES20.glEnableVertexAttribArray(positionHandle);
        GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false,
                0, vertexBuffer);
        GlUtil.checkGlError("glVertexAttribPointer maPositionHandle");
        // 纹理坐标
        GLES20.glEnableVertexAttribArray(texCoordHandle);
        GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false,
                0, textureBuffer);
        GlUtil.checkGlError("glVertexAttribPointer maTextureHandle");

        // draw
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GlUtil.checkGlError("glDrawArrays");

        GLES20.glDisableVertexAttribArray(positionHandle);
        GLES20.glDisableVertexAttribArray(texCoordHandle);
    }

    protected void clearFrame() {
        // Clears to opaque black. Color and depth are cleared together.
        GLES20.glClearColor(0, 0, 0, 1);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
    }

    protected void applyMatrices() {
        GLES20.glUniformMatrix4fv(mvpMatrixHandle, 1, false, mvpMatrix, 0);
        GlUtil.checkGlError("glUniformMatrix4fv muMVPMatrixHandle");

        GLES20.glUniformMatrix4fv(stMatrixHandle, 1, false, stMatrix, 0);
        GlUtil.checkGlError("glUniformMatrix4fv muSTMatrixHandle");
    }

    protected void bindInputTexture() {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + getTextureUnit());
        GLES20.glBindTexture(getTextureTarget(), getTextureId());
        GLES20.glUniform1i(textureHandle, getTextureUnit());
        GlUtil.checkGlError("glUniform1i msTextureHandle");
    }

    /**
     * Returns with a log line if init() never ran or the texture id is still non-positive, and
     * returns silently if shouldDraw vetoes. clearFrame and useProgram run outside the try, so
     * only failures in the matrix, texture and quad steps reach handleError. unbindTexture runs
     * even after such a failure.
     */
    public void draw() {
        if (!isInitialized()) {
            Logger.error("BaseFilter", "filter unInitialized");
            return;
        }
        if (textureId<=0) {
            Logger.error("BaseFilter", "filter textureId unInitialized");
            return;
        }
        if (!shouldDraw()) return;
        clearFrame();
        useProgram();
        try {
            applyMatrices();
            bindInputTexture();
            drawQuad();
        } catch (Exception e) {
            handleError("onDraw", e);
        }
        unbindTexture();
    }

    /**
     * Subclasses add their own conditions and call super, so the error latch still blocks drawing.
     */
    public boolean shouldDraw() {
        return !hasError();
    }


    protected void unbindTexture() {
        GLES20.glBindTexture(textureTarget,0);
    }


    public BlendMode getFilterType() {
        return BlendMode.PARAM;
    }

    /**
     * Copies the SurfaceTexture's current transform into stMatrix, which applyMatrices uploads on
     * the next draw.
     */
    public void updateTransform(SurfaceTexture st) {
        st.getTransformMatrix(stMatrix);
    }

    /**
     * Rotates about the z axis by rot degrees, on top of the current matrix. For example,
     * rotate(90) twice equals rotate(180).
     */
    public void rotate(int rot){
        Matrix.rotateM(mvpMatrix, 0, rot, 0, 0, 1);
    }

    public int getTextureUnit() {
        return textureUnit;
    }

    public void setTextureTarget(int target) {
        this.textureTarget = target;
    }

    public void setTextureId(int textureId) {
        this.textureId = textureId;
    }

    public int getTextureId() {
        return textureId;
    }

    public int getTextureTarget() {
        return textureTarget;
    }

    /**
     * -1 means the filter has no texture of its own. Subclasses that render offscreen return
     * theirs.
     */
    public int getOutputTexture() {
        return -1;
    }

    public final boolean isInitialized() {
        return initialized;
    }

    public final boolean hasError() {
        return hasError;
    }

    /**
     * Builds the message from the subclass tag, the step name and the exception, latches hasError,
     * and forwards the same message to the listener if one is set.
     */
    protected void handleError(String tag, Exception e) {
        String msg = getLogTag() + " " + tag + " " + e.toString();
        Logger.error("BaseFilter", msg);
        hasError = true;
        if (errorListener != null) {
            errorListener.onError(msg);
        }
    }

    /**
     * Does nothing when the value is unchanged. clear() resets position to 0 and limit to capacity
     * so all 8 floats can be rewritten, and the position is rewound afterwards for drawQuad.
     */
    public void setFlipped(boolean flipped) {
        if (this.flipped == flipped) return;
        ((Buffer) textureBuffer).clear();
        textureBuffer.put(flipped ? TEXTURE_COORDS_FLIPPED : TEXTURE_COORDS);
        ((Buffer) textureBuffer).position(0);
        this.flipped = flipped;
    }

    protected abstract String getLogTag();

    protected void onRelease() {
    }

    /**
     * Resets initialized, hasError and runner, and drops queued tasks. After this, init() must run
     * and setRunner must be called again before posted tasks are delivered. onRelease runs last so
     * subclasses can free their own GL objects.
     */
    public final void release() {
        if (programHandle > 0) {
            GLES20.glDeleteProgram(programHandle);
        }
        programHandle = -1;
        initialized = false;
        hasError = false;
        runner = null;
        taskQueue.clear();
        onRelease();
    }

    public void requestRender() {
        if (runner != null) {
            runner.onChanged();
        }
    }

    /**
     * run() checks the state when the task executes, not when it was posted, so a task that
     * reaches the runner after release() or after an error does nothing.
     */
    public abstract class QueuedTask implements Runnable {
        public abstract void execute();

        @Override
        public void run() {
            if (isInitialized() && !hasError()) {
                execute();
            }
        }
    }

    /**
     * Sends the task straight to the runner once one is attached and init() has run; otherwise it
     * waits in taskQueue.
     */
    public void post(QueuedTask r) {
        if (runner != null && isInitialized()) {
            runner.post(r);
        } else {
            taskQueue.add(r);
        }
    }

    /**
     * Flushes the queue only if init() has already run; otherwise init() flushes it.
     */
    public void setRunner(ChangeCallback renderer) {
        this.runner = renderer;
        if (isInitialized()) {
            runPendingTasks();
        }
    }

    /**
     * Drains only the number of tasks present at entry, in FIFO order, and posts each one to the
     * runner rather than running it here. If runner is null, each polled task is discarded.
     */
    private void runPendingTasks() {
        int size = taskQueue.size();
        while (size > 0) {
            currentTask = taskQueue.poll();
            if (currentTask != null && runner != null) {
                runner.post(currentTask);
            }
            --size;
        }
        currentTask = null;
    }

    /**
     * The default does not consume the event.
     */
    public boolean onTouchEvent(FilterMotionEvent e) {
        return false;
    }

    public void setErrorListener(ErrorListener listener) {
        this.errorListener = listener;
    }
}
