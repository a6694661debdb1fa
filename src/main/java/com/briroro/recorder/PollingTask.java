/*
 * Runs a repeating fetch-then-process cycle on a dedicated HandlerThread. start stores the
 * callback and sends a first poll at once; each poll reschedules itself after interval until stop
 * clears the running flag, removes the queued messages, quits the thread and drops the callback.
 * postMessage delivers strings to onMessage on the same thread. Subclasses supply fetchData and
 * processData and may override the hooks.
 */
package com.briroro.recorder;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

public abstract class PollingTask<T> {
    protected static long defaultInterval = 30000;
    protected T data;
    private Handler handler;
    private boolean firstRun = true;
    private HandlerThread thread;
    /**
     * Copied from the static default when the task is built, so changing defaultInterval later
     * affects only new tasks; the field is read again at every poll, so setInterval takes effect
     * from the next scheduling.
     */
    protected long interval = defaultInterval;
    private boolean running;

    public void setInterval(long interval) {
        this.interval = interval;
    }

    public void start(T callback) {
        if (!running) {
            running = true;
            data = callback;
            // When a subclass returns false, the task is still marked running and notified, but no
            // thread or poll is started.
            if (shouldStartThread()) {
                thread = new HandlerThread("PollData");
                thread.start();
                handler = createHandler(thread.getLooper());
                handler.sendMessage(handler.obtainMessage(0));
            }
            // Passes true only on the first start of this task; firstRun is cleared after any
            // start call, even one made while already running.
            onStateChanged(firstRun);
        }
        if (firstRun) {
            firstRun = false;
        }
    }

    protected Handler createHandler(Looper looper) {
        return new Handler(looper) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        // poll once, then schedule the next poll
                        if (running) {
                            // Running is checked again here because a poll already being handled
                            // can still run after stop.
                            fetchData();
                            processData();
                            Message message = handler.obtainMessage(0);
                            handler.sendMessageDelayed(message, interval);
                        }
                        break;
                    case 1:
                        if (msg.obj instanceof String) {
                            onMessage((String) msg.obj);
                        }
                        break;
                }
            }
        };
    }

    protected void postMessage(String msg) {
        if (handler != null) {
            handler.obtainMessage(1, msg).sendToTarget();
        }
    }

    /**
     * Calling stop when the task is not running does nothing, so the onStop hook runs once per
     * start.
     */
    public void stop() {
        if (running) {
            running = false;
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }
            if (thread != null) {
                thread.quit();
            }
            onStop();
            data = null;
        }
    }

    public void close() {
        stop();
    }

    protected void onMessage(String msg) {
    }

    protected void onStateChanged(boolean first) {
    }

    protected void onStop() {
    }

    protected boolean shouldStartThread() {
        return true;
    }

    protected abstract void fetchData();

    protected abstract void processData();
}
