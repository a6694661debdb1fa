/*
 * Singleton that queues video repair jobs by file path and runs them one at a time. repair adds a
 * task or reuses one with the same path, attaches the caller's listener, and starts the task
 * unless the repairing flag shows one is running. A task runs on a background thread through
 * ThreadUtils and creates a VideoRepairer that writes a new timestamped file. RepairCallback turns
 * each finish, error or stop into a listener event, removes the task, clears the flag and starts
 * the head of the queue. Every listener event is posted to the main thread; release stops all
 * repairers and empties the queue.
 */
package com.briroro.recorder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;

public class RepairManager {
    /**
     * volatile so that double-checked locking in getInstance never publishes a partly built
     * object.
     */
    private volatile static RepairManager instance;

    private Context appContext;
    private RepairManager(Context context){
        // Keeps the application context so the singleton does not hold on to a short-lived
        // Activity.
        appContext = context.getApplicationContext();
    }

    /**
     * The context only matters on the first call; later calls return the existing instance and
     * ignore it.
     */
    public static RepairManager getInstance(Context context){
        if(instance == null){
            synchronized (RepairManager.class){
                if(instance == null){
                    instance = new RepairManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * All RepairListener callbacks are posted through this handler, so listeners always run on the
     * main thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Pending and running tasks in arrival order; a task leaves the list when it ends, so the head
     * is the next one to run.
     */
    private LinkedList<RepairTask> repairTasks = new LinkedList<>();

    /**
     * A second call for a queued path reuses that task: its autoDelete and options stay as first
     * given, and only the listener is replaced. If a repair is already running, the task waits its
     * turn in the queue.
     */
    public void repair(String path, boolean autoDelete, VideoRepairer.Orientation options, RepairListener listener) {
        Logger.d("vdrm", "repair:" + path);
        RepairTask task = findTask(path);
        if (task == null) {
            task = new RepairTask();
            task.path = path;
            task.autoDelete = autoDelete;
            task.options = options;
            repairTasks.add(task);
        }
        task.setListener(listener);

        if (repairing) {
            Logger.d("vdrm", "Repairing: return");
            // Lets a listener that attaches to a task already in progress see the last reported
            // percentage at once, instead of waiting for the next report.
            if (task.progress >= 0) {
                task.notifyCurrentProgress();
            }
            return;
        }
        // Set here on the caller's thread, before the background start, so a second repair call
        // made in the meantime queues instead of starting a parallel job.
        repairing = true;
        task.startAsync();

    }

    /**
     * Unknown paths are ignored.
     */
    public void cancel(String path) {
        Logger.d("vdrm", "cancel:" + path);
        RepairTask task = findTask(path);
        if (task != null) {
            task.cancel();
        }
    }

    public boolean hasTask(String path) {
        return findTask(path) != null;
    }

    /**
     * Scans the whole list and keeps the last match; TextUtils.equals also treats two null paths
     * as equal.
     */
    private RepairTask findTask(String path) {
        RepairTask task = null;
        for (RepairTask o : repairTasks) {
            if (TextUtils.equals(o.path, path)) {
                task = o;
            }
        }
        return task;
    }

    /**
     * Called after the finished task has been removed, so the head is the next waiting task; an
     * empty queue leaves repairing false.
     */
    private void repairNext() {
        RepairTask next = repairTasks.peekFirst();
        if (next == null) {
            Logger.d("vdrm", "next is null");
            return;
        }
        Logger.d("vdrm", "repairNext:" + next.path);
        repairing = true;
        next.startAsync();
    }

    /**
     * Read and written from the caller's thread, worker threads and repairer callbacks, hence
     * volatile.
     */
    private volatile boolean repairing = false;

    class RepairTask {
        private RepairListener listener;
        private VideoRepairer repairer;
        private String path;
        private VideoRepairer.Orientation options;
        private boolean autoDelete;

        /**
         * -1 until the first progress report; repair uses this to tell whether there is anything
         * to replay to a new listener.
         */
        private int progress = -1;

        private RepairTask(){

        }

        private void setListener(RepairListener l){
            listener = l;
        }

        private void notifyStart(){
           mainHandler.post(new Runnable() {
               @Override
               public void run() {
                   Logger.d("vdrm", "notifyListenerOnStart:" + path);
                   if(listener != null)
                       listener.onStart();
               }
           });
        }

        /**
         * The field is written inside the posted runnable, on the main thread, the same thread on
         * which notifyCurrentProgress reads it.
         */
        private void notifyProgress(final int progress){
           mainHandler.post(new Runnable() {
               @Override
               public void run() {
                   RepairTask.this.progress = progress;
                   if(listener != null){
                       listener.onProgress(progress);
                   }
               }
           });
        }

        /**
         * Re-sends the stored progress to whichever listener is attached now.
         */
        private void notifyCurrentProgress(){
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if(listener != null){
                        listener.onProgress(progress);
                    }
                }
            });
        }

        private void notifyStop(final String outputPath){
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Logger.d("vdrm", "notifyListenerOnStop:" + outputPath);
                    if(listener != null){
                        listener.onStop(outputPath);
                    }
                }
            });
        }

        private void notifyError(final Exception e){
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Logger.d("vdrm", "notifyListenerOnError:" + path);
                    if(listener != null){
                        listener.onError(e);
                    }
                }
            });
        }

        private void notifyCancel(){
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Logger.d("vdrm", "notifyListenerOnCancel:" + path);
                    if(listener != null){
                        listener.onCancel();
                    }
                }
            });
        }

        private void startAsync(){
            ThreadUtils.runAsync(()->start());
        }

        /**
         * Runs on a background thread. A missing file or a missing output folder removes the task,
         * reports an error and moves on to the next task. The repairer is created only once per
         * task, so a repeated start does not launch a second repair.
         */
        private void start(){
            if (TextUtils.isEmpty(path) || !new File(path).exists()) {
                repairTasks.remove(this);
                notifyError(new FileNotFoundException("The broken video <" + path + "> is not exists"));
                repairing = false;
                repairNext();
                return;
            }
            String newVideoName = newOutputPath();
            if(newVideoName == null){
                repairTasks.remove(this);
                // No exception is available here, so the listener's onError receives null.
                notifyError(null);
                repairing = false;
                repairNext();
                return;
            }
            Logger.d("vdrm", "repairer start.");
            repairing = true;
            if(repairer == null) {
                VideoRepairer newRepairer = new VideoRepairer(appContext);
                newRepairer.setListener(new RepairCallback(this));
                newRepairer.setBrokenPath(path);
                newRepairer.setRepairedPath(newVideoName);
                newRepairer.setOrientation(options);
                newRepairer.start(autoDelete);
                repairer = newRepairer;
            }
        }

        /**
         * A running task is stopped through its repairer, and the removal and next start come
         * later via RepairCallback.onStop. A task that has not started yet is reported as
         * cancelled and removed at once.
         */
        private void cancel(){
            if(repairer != null){
                repairer.stop();
            }else{
                notifyCancel();
                repairTasks.remove(this);
            }
        }

        /**
         * Equality is by path; a task with a null path is equal to nothing, not even to itself.
         * hashCode below uses the same path, so the two agree.
         */
        @Override
        public boolean equals(Object obj) {
            if (path == null) {
                return false;
            }
            if (!(obj instanceof RepairTask)) {
                return false;
            }
            return path.equals(((RepairTask) obj).path);
        }

        @Override
        public int hashCode() {
            return path == null ? 0 : path.hashCode();
        }
    }

    /**
     * Connects one VideoRepairer to its task. Each ending event (finished, error, stop) notifies
     * the listener, removes the task, clears the repairing flag and starts the next queued task.
     */
    class RepairCallback implements VideoRepairer.Listener {

        RepairTask task;
        RepairCallback(RepairTask task){
            this.task = task;
        }

        @Override
        public void onStart(VideoRepairer videoRepairer) {
            repairing = true;
            task.notifyStart();
        }

        @Override
        public void onProgress(VideoRepairer videoRepairer, int i) {
            task.notifyProgress(i);
        }

        @Override
        public void onFinished(VideoRepairer videoRepairer, String s) {
            // The broken source file is deleted on success whatever autoDelete was, before the
            // output path is reported.
            FileUtils.delete(new File(task.path));
            task.notifyStop(s);
            repairTasks.remove(task);
            repairing = false;
            repairNext();
        }

        @Override
        public void onError(VideoRepairer videoRepairer, Exception e) {
            task.notifyError(e);
            repairTasks.remove(task);
            repairing = false;
            repairNext();
        }

        @Override
        public void onStop(VideoRepairer videoRepairer) {
            task.notifyCancel();
            repairTasks.remove(task);
            repairing = false;
            repairNext();
        }
    }

    /**
     * Time in milliseconds used for the previous file name, so the next name can be pushed past
     * that second.
     */
    private long lastNameTime = 0;
    /**
     * Returns null when storage gives no video folder. Example: the previous name used
     * 10:15:30.400 and now is 10:15:30.900; both fall in the same second, so current moves to
     * 10:15:31.900 and the name ends "_101531.mp4". Date and time use the device's default time
     * zone.
     */
    private String newOutputPath(){
        String parentPath = StoragePaths.instance.getVideoPath();
        if(parentPath == null){
            return null;
        }
        long current = System.currentTimeMillis();
        // avoid the same file name as the previous one within one second
        if(current / 1000 == lastNameTime / 1000){
            current += 1000;
        }
        lastNameTime = current;
        String newPath = parentPath + File.separator + "Repaired_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date(current)) + ".mp4";
        Logger.d("vdrm", "newVideoName:" + newPath);
        return newPath;
    }

    public interface RepairListener{
        void onStart();
        void onError(Exception e);
        void onStop(String outputPath);
        void onProgress(int progress);
        void onCancel();
    }

    /**
     * Detaches each repairer's listener before stopping it, so no callbacks fire and no next task
     * is started. Then the queue is cleared and the flag reset; the instance itself is kept for
     * later use.
     */
    public static void release(){
        if(instance == null){
            return;
        }
        synchronized (RepairManager.class){
            LinkedList<RepairTask> tasks = instance.repairTasks;
            for(RepairTask t: tasks){
                VideoRepairer r = t.repairer;
                if(r != null){
                    r.setListener(null);
                    r.stop();
                }
            }
            tasks.clear();
        }
        instance.repairing = false;
    }
}
