/*
 * Process-wide entry point for pipe values. The lazily created singleton keeps the application
 * context and forwards initialize and getPipeValue through PipeFacade to PipeConfig. initialize
 * registers the pipes, and getPipeValue reads whatever those registrations have stored.
 */
package com.briroro.recorder;

import android.content.Context;

public class PipeManager {
    private static volatile PipeManager sInstance;
    private Context appContext;

    private PipeManager(Context context) {
        this.appContext = context.getApplicationContext();
    }

    public static PipeManager getInstance(Context context) {
        if (sInstance == null) {
            synchronized (PipeManager.class) {
                if (sInstance == null) {
                    sInstance = new PipeManager(context);
                }
            }
        }
        return sInstance;
    }

    public void initialize() {
        PipeFacade.initPipes(this.appContext);
    }

    public String getPipeValue(int i) {
        return PipeFacade.getPipeValue(this.appContext, i);
    }
}
