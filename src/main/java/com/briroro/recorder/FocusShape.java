package com.briroro.recorder;

/**
 * Selects which MosaicFilter OverlayRenderer uses. Each constant gets its own cached slot, 0 to 2.
 */
public enum FocusShape {
	/**
	 * 矩形
	 */
	RECT,

	/**
	 * 模糊
	 */
	BLUR,

	/**
	 * 六边形
	 */
	HEXAGON,
}
