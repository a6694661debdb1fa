package com.briroro.recorder;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Draws a FilterConfig's pictures with alpha blending over what the current GL frame holds,
 * each as a textured quad at its place, size and rotation. Runs on the GL thread.
 */
class FrameSink {
    private static final String VERTEX = "uniform mat4 uMatrix;\n"
            + "attribute vec4 aPosition;\n"
            + "attribute vec2 aTexCoord;\n"
            + "varying vec2 vTexCoord;\n"
            + "void main() {\n"
            + "  gl_Position = uMatrix * aPosition;\n"
            + "  vTexCoord = aTexCoord;\n"
            + "}\n";
    private static final String FRAGMENT = "precision mediump float;\n"
            + "varying vec2 vTexCoord;\n"
            + "uniform sampler2D uTexture;\n"
            + "void main() {\n"
            + "  gl_FragColor = texture2D(uTexture, vTexCoord);\n"
            + "}\n";
    private static final float[] QUAD = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
    private static final float[] TEX = {0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f};

    private final FilterConfig config;
    private final Map<TimelineEffect, Bitmap> loaded = new HashMap<>();
    private final Map<TimelineEffect, Integer> textures = new HashMap<>();
    private final float[] matrix = new float[16];
    private final FloatBuffer quad = floats(QUAD);
    private final FloatBuffer tex = floats(TEX);
    private int program;
    private int width;
    private int height;
    private boolean mirrored;

    FrameSink(FilterConfig config) {
        this.config = config;
    }

    void init(int width, int height) {
        setSize(width, height);
    }

    void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    void setMirrored(boolean mirrored) {
        this.mirrored = mirrored;
    }

    void onFrame(long timeNanos) {
        draw(timeNanos / 1000);
    }

    void draw(long timeUs) {
        if (width <= 0 || height <= 0) {
            return;
        }
        if (program == 0) {
            program = GlUtil.createProgram(VERTEX, FRAGMENT);
            if (program == 0) {
                return;
            }
        }
        List<TimelineEffect> effects = config.getEffects();
        GLES20.glUseProgram(program);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        int position = GLES20.glGetAttribLocation(program, "aPosition");
        int texCoord = GLES20.glGetAttribLocation(program, "aTexCoord");
        int matrixLoc = GLES20.glGetUniformLocation(program, "uMatrix");
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, quad);
        GLES20.glEnableVertexAttribArray(texCoord);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 0, tex);
        for (TimelineEffect effect : effects) {
            if (!effect.isActiveAt(timeUs)) {
                continue;
            }
            Bitmap bitmap = effect.getBitmap(timeUs);
            if (bitmap == null || bitmap.isRecycled()) {
                continue;
            }
            Integer texture = textures.get(effect);
            if (texture == null) {
                texture = GlUtil.createTexture(GLES20.GL_TEXTURE_2D);
                textures.put(effect, texture);
            }
            if (loaded.get(effect) != bitmap) {
                GlUtil.loadTexture(texture, bitmap, false);
                loaded.put(effect, bitmap);
            }
            placeQuad(effect);
            GLES20.glUniformMatrix4fv(matrixLoc, 1, false, matrix, 0);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(texCoord);
        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glUseProgram(0);
    }

    /**
     * Unit quad to the effect's box: scale to half its size in pixels, rotate, move to its centre,
     * then to clip space (y up, so the frame's top is anchorY 0).
     */
    private void placeQuad(TimelineEffect effect) {
        float halfW = effect.scale * width / 2f;
        float halfH = effect.aspectRatio > 0 ? halfW / effect.aspectRatio : halfW;
        float cx = effect.anchorX * width;
        float cy = effect.anchorY * height;
        Matrix.setIdentityM(matrix, 0);
        Matrix.scaleM(matrix, 0, (mirrored ? -2f : 2f) / width, -2f / height, 1f);
        Matrix.translateM(matrix, 0, cx - width / 2f, cy - height / 2f, 0f);
        Matrix.rotateM(matrix, 0, effect.rotation, 0f, 0f, 1f);
        Matrix.scaleM(matrix, 0, halfW, -halfH, 1f);
    }

    void release() {
        if (!textures.isEmpty()) {
            int[] ids = new int[textures.size()];
            int i = 0;
            for (Integer id : textures.values()) {
                ids[i++] = id;
            }
            GLES20.glDeleteTextures(ids.length, ids, 0);
            textures.clear();
        }
        loaded.clear();
        if (program != 0) {
            GLES20.glDeleteProgram(program);
            program = 0;
        }
        config.release();
    }

    private static FloatBuffer floats(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }
}
