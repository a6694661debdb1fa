package com.briroro.recorder;

/**
 * 申请权限的回调
 */
public interface ContinueCallback {
    /**
     * 去申请敏感权限
     */
    void proceed();
}
