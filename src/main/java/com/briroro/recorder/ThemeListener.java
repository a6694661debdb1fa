package com.briroro.recorder;

/**
 * 当主题皮肤包加载或者恢复默认样式时回调。
 *
 */
public interface ThemeListener {
    /**
     * 皮肤包切换
     */
    void onThemeChanged();
}
