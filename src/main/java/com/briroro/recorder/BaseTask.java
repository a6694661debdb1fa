package com.briroro.recorder;

/**
 * 任务基类，提供重置方法
 */

public abstract class BaseTask extends android.arch.lifecycle.ViewModel {
    /**
     * Does nothing by default; subclasses override it to clear their own state.
     */
    protected void reset() {
    }
}
