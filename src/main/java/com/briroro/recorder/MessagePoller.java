/*
 * Runs repeating poll tasks by sending Handler messages, either on the main looper or on one
 * background thread that starts on first use. Each task is stored in a SparseArray under its id.
 * Each message carries that id in what and the payload in obj. On every message the handler looks
 * the task up and asks shouldStop. If the answer is false, it sends itself the same message again
 * after the task's delay. Posting a task removes any pending message with its id first, so posting
 * again restarts the timer.
 */
package com.briroro.recorder;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.SparseArray;

public class MessagePoller {
    private volatile Handler mainHandler;
    private volatile Handler backgroundHandler;
    private final SparseArray<PollTask> tasks = new SparseArray<>();
    private boolean stopped = false;

    /**
     * Synchronized so that concurrent first calls create only one handler of each kind.
     */
    private synchronized Handler getHandler(boolean onMain) {
        if (onMain) {
            if (mainHandler == null)
                mainHandler = createHandler(Looper.getMainLooper());

            return mainHandler;
        } else {
            if (backgroundHandler == null) {
                // The background thread is started before its looper is requested, and it is kept
                // for reuse by later background tasks.
                HandlerThread background = new HandlerThread("Poller");
                background.start();
                backgroundHandler = createHandler(background.getLooper());
            }

            return backgroundHandler;
        }
    }

    @SuppressLint("HandlerLeak")
    private Handler createHandler(Looper looper) {
        return new Handler(looper) {
            @Override
            public void handleMessage(Message msg) {
                int taskId = msg.what;
                PollTask task;
                // The task map is shared by the main and background handlers, so every access to
                // it is locked.
                synchronized (tasks) {
                    task = tasks.get(taskId);
                }
                // A removed task has no entry here, so any message already in flight ends quietly.
                if (task == null)
                    return;

                Object payload = msg.obj;
                if (task.shouldStop(payload)) {
                    this.removeMessages(taskId);
                } else {
                    Message message = Message.obtain();
                    message.what = taskId;
                    message.obj = payload;
                    // The delay is read again on every round, so setDelay takes effect from the
                    // next scheduling.
                    this.sendMessageDelayed(message, task.delay);
                }
            }
        };
    }

    /**
     * Defaults to the main thread, with the first run waiting one full delay.
     */
    public void post(PollTask task) {
        post(task, true, true);
    }

    public void post(PollTask task, boolean onMain, boolean delay) {
        if (task == null || stopped) return;

        Handler handler = getHandler(onMain);

        synchronized (tasks) {
            tasks.put(task.id, task);
        }

        // Clearing pending messages keeps one chain per id. Without it, posting twice would double
        // the polling rate.
        handler.removeMessages(task.id);

        Message message = Message.obtain();
        message.what = task.id;
        message.obj = task.payload;

        if (delay)
            handler.sendMessageDelayed(message, task.delay);
        else
            handler.sendMessage(message);
    }

    public void remove(PollTask task) {
        remove(task, true);
    }

    /**
     * onMain must match the value used in post, because each handler has its own message queue.
     */
    public void remove(PollTask task, boolean onMain) {
        if (task == null || stopped) return;

        Handler handler = getHandler(onMain);

        handler.removeMessages(task.id);

        synchronized (tasks) {
            tasks.remove(task.id);
        }
    }

    public static abstract class PollTask {
        /**
         * Milliseconds, as sendMessageDelayed expects.
         */
        private long delay;
        /**
         * Used as the message what and as the map key, so every live task needs a distinct id.
         */
        private int id;
        private Object payload;

        public PollTask(int delay, int id) {
            this.delay = delay;
            this.id = id;
        }

        public void setDelay(long delay) {
            this.delay = delay;
        }

        public abstract boolean shouldStop(Object payload);
    }
}
