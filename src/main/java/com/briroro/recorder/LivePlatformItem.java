/*
 * A plain data holder for one chooser cell, filled by LivePlatformDialog and read when each cell
 * is bound.
 */
package com.briroro.recorder;

public class LivePlatformItem {
    /**
     * 直播平台
     */
    public PlatformManager.PlatformType platform;
    /**
     * 直播平台icon
     */
    public int iconRes;
    /**
     * 直播平台名称
     */
    public String platformName;
    /**
     * 是否展示平台角标
     */
    public boolean showMark;

}
