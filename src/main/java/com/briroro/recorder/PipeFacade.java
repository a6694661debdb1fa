/*
 * Static pass-through that forwards pipe registration and index lookups straight to PipeConfig.
 */
package com.briroro.recorder;

import android.content.Context;

class PipeFacade {
    static void initPipes(Context context) {
        PipeConfig.registerAll();
    }

    static String getPipeValue(Context context, int i) {
        return PipeConfig.getPipeValue(i);
    }
}
