/*
 * Sketch effect that gives the shader a one-texel step and a fixed strength of 0.5; onSizeChanged
 * recomputes the step and applyMatrices uploads both on every draw.
 */
package com.briroro.recorder;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

public class SketchFilter extends BaseFilter {

	private float[] offsetValues = new float[2];
	
	private int singleStepOffsetLocation;
	
	private int strengthLocation;
	
	@Override
	protected void onInit() {
		initProgramFromRes(ShaderRes.Shaders.base_vert, ShaderRes.Shaders.magic_sketch_frag);
		singleStepOffsetLocation = GLES20.glGetUniformLocation(programHandle, "singleStepOffset");
		strengthLocation = GLES20.glGetUniformLocation(programHandle, "strength");
	}

	@Override
	protected void onSizeChanged(int width, int height) {
		// One texel in texture coordinates, e.g. a width of 720 gives about 0.00139.
		offsetValues[0] = 1.0f / width;
		offsetValues[1] = 1.0f / height;
	}

	@Override
	protected void applyMatrices() {
		super.applyMatrices();
		GLES20.glUniform1f(strengthLocation, 0.5f);
		GLES20.glUniform2fv(singleStepOffsetLocation, 1, FloatBuffer.wrap(offsetValues));
	}

	@Override
	protected String getLogTag() {
		return getClass().getName();
	}
}
