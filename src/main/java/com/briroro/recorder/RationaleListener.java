package com.briroro.recorder;

import android.content.Context;

/**
 * Implementations must call callback.proceed() to continue; otherwise the request never reports a
 * result.
 */
public interface RationaleListener<T> {
    /**
     * 显示对某些敏感权限的介绍.
     *
     * @param context 应用上下文
     * @param data needs data for UI
     * @param callback 去申请敏感的callback
     */
    void showRationale(Context context, T data, ContinueCallback callback);
}
