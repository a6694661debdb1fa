/*
 * Rating look for a RateStarItem; Star is the only constant.
 */
package com.briroro.recorder;

public enum RateStyle {
	Star
}
