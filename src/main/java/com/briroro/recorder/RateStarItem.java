/*
 * Holds a rating item's checked and unchecked drawable resource ids with its RateStyle, all set
 * once in the constructor and only read afterwards.
 */
package com.briroro.recorder;

public class RateStarItem {
	private int checkedRes;
	private int uncheckedRes;
	private RateStyle style;

	public RateStarItem(int checkedRes, int uncheckedRes, RateStyle style) {
		this.checkedRes = checkedRes;
		this.uncheckedRes = uncheckedRes;
		this.style = style;
	}

	public int getUncheckedRes() {
		return uncheckedRes;
	}

	public int getCheckedRes() {
		return checkedRes;
	}

	public RateStyle getStyle() {
		return style;
	}
}
