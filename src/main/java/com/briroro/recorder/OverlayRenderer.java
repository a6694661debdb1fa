/*
 * Draws a shape filter over the input texture, then uses an overlay bitmap as a mask so the mask
 * decides where the filtered image or the original shows. setBitmap uploads the bitmap into a
 * second texture and draws at once. Shape filters are MosaicFilter instances created lazily,
 * cached per FocusShape and released together in onRelease.
 */
package com.briroro.recorder;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.SparseArray;

public class OverlayRenderer extends BaseFilter {

	private Bitmap bitmap;
	private int textureId2;
	private SparseArray<BaseFilter> shapeFilters = new SparseArray<>();
	private IdentityFilter blendHelper;
	private int width, height;
	private FocusShape shape;

	public OverlayRenderer() {
		blendHelper = new IdentityFilter();
	}

	@Override
	protected void initBuffers() {
	}

	@Override
	protected void onSizeChanged(int width, int height) {
		// The stored size reaches a shape filter at that filter's first init in draw.
		// Filters already initialized are resized here.
		if(this.width != width || this.height!=height) {
			this.width = width;
			this.height = height;
			for (int i = 0; i < shapeFilters.size(); i++) {
				BaseFilter filter = shapeFilters.valueAt(i);
				if (filter.isInitialized()) {
					filter.resize(width, height);
				}
			}
		}
	}

	@Override
	protected void onInit() {
		textureId2 = GlUtil.createTexture(GLES20.GL_TEXTURE_2D);
		blendHelper.init();
	}

	@Override
	public boolean shouldDraw() {
		return bitmap != null && !bitmap.isRecycled();
	}

	@Override
	protected void onRelease() {
		blendHelper.release();
		for (int i = 0; i < shapeFilters.size(); i++) {
			shapeFilters.valueAt(i).release();
		}
		shapeFilters.clear();
		GLES20.glDeleteTextures(1,new int[]{textureId2},0);
	}

	public void setBitmap(Bitmap bitmap, FocusShape shape) {
		// The texture is re-uploaded only when a different non-null bitmap arrives; a null bitmap
		// makes shouldDraw false, so draw does nothing.
		if (this.bitmap != bitmap && bitmap != null) {
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId2);
			GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, GLES20.GL_NONE);
		}

		this.bitmap = bitmap;
		this.shape = shape;
		draw();
	}

	@Override
	public void draw() {
		if (!shouldDraw()) return;
		BaseFilter filter = getShapeFilter(shape);
		if (!filter.isInitialized()) {
			filter.init();
			filter.resize(width, height);
		}
		filter.setTextureId(getTextureId());
		filter.draw();

		// The first pass keeps dst*(1-mask): a mask value of 1 clears the filtered pixel to 0, a
		// value of 0 keeps it. The second pass adds input*(1-dst), so a cleared pixel becomes the
		// original input, while a kept mosaic value m becomes m + input*(1-m).
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glBlendFunc(GLES20.GL_ZERO, GLES20.GL_ONE_MINUS_SRC_COLOR);

		blendHelper.setTextureId(textureId2);
		// The flip is turned on only for the mask draw and reset so the later draw of the input
		// texture is unflipped.
		blendHelper.setFlipped(true);
		blendHelper.draw();
		blendHelper.setFlipped(false);

		GLES20.glBlendFunc(GLES20.GL_ONE_MINUS_DST_COLOR, GLES20.GL_ONE);

		blendHelper.setTextureId(getTextureId());
		blendHelper.draw();
		GLES20.glDisable(GLES20.GL_BLEND);
	}

	private BaseFilter getShapeFilter(FocusShape shape) {
		int id;
		switch (shape) {
			case RECT:
				id = 0;
				break;
			case BLUR:
				id = 1;
				break;
			case HEXAGON:
				id = 2;
				break;
			default:
				id = -1;
				break;
		}

		// Each FocusShape maps to its own key, so switching shapes reuses filters built earlier
		// instead of creating new ones.
		BaseFilter filter = shapeFilters.get(id);
		if (filter == null) {
			filter = new MosaicFilter(shape);
			shapeFilters.put(id, filter);
		}

		return filter;
	}

	@Override
	protected String getLogTag() {
		return OverlayRenderer.this.getClass().getName();
	}
}
