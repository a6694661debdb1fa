/*
 * Downloads several files at once, one thread per missing file, and reports one combined result
 * through a DownloadCallback. start registers the request as a progress listener with
 * DownloadClient. Each FetchThread then executes its call synchronously and streams the body into
 * a temporary file, which is renamed to the target path. Per-url percentages are summed into an
 * overall percentage. Success, failure and cancel are posted through ThreadUtils, where the
 * completed count and failed flag decide the single final callback.
 */
package com.briroro.recorder;

import android.text.TextUtils;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class DownloadMultipleRequest implements ProgressListener {

    private boolean cancelled;
    private boolean failed;

    /**
     * Keys are target file paths; values are the urls they are downloaded from.
     */
    private Map<String, String> pathToUrl;
    /**
     * Latest percent per url; guarded by synchronizing on the map because updates arrive from
     * download threads.
     */
    private final Map<String, Integer> progressMap = new HashMap<>();
    private DownloadCallback callback;
    private int completedCount = 0;
    private int totalCount ;
    /**
     * totalCount * 100, the sum of all percentages once every file is complete.
     */
    private int maxProgress;

    /**
     * Guarded by synchronizing on the list; cancel() and FetchThread both lock it.
     */
    private ArrayList<Call<ResponseBody>> calls = new ArrayList<>();

    public DownloadMultipleRequest(Map<String, String> pathToUrl, DownloadCallback callback) {
        this.pathToUrl = pathToUrl;
        this.callback = callback;
    }

    public void start() {
        notifyStart();
        DownloadClient.addListener(this);
        enqueueDownloads();
    }

    /**
     * All paths are checked before any download starts, so one empty path fails the whole request
     * and nothing is fetched. Files that already exist count as completed without a download.
     */
    private void enqueueDownloads() {
        Set<String> pathList = pathToUrl.keySet();
        for (String path : pathList) {
            if (TextUtils.isEmpty(path)) {
                notifyFail("path is null");
                return;
            }
        }
        totalCount = pathList.size();
        // Example: 3 paths give maxProgress 300.
        maxProgress = totalCount * 100;
        for (String path : pathList) {
            if (fileExists(path)) {
                notifySuccess(path);
                continue;
            }
            String url = pathToUrl.get(path);

            new FetchThread(url, path).start();
        }
    }

    // Runs one download synchronously on its own thread.
    class FetchThread extends Thread {

        private String url;
        private String path;
        private String tempPath;

        public FetchThread(String url, String path) {
            this.url = url;
            this.path = path;
            tempPath = path + ".recf";
        }

        @Override
        public void run() {
            Call<ResponseBody> call = DownloadClient.getDownloadService().getByUrl(url);
            // Adding the call and checking cancelled under the same lock that cancel() uses means
            // each call is cancelled either by cancel()'s loop or here, never missed.
            synchronized (calls) {
                calls.add(call);
                if (cancelled) {
                    call.cancel();
                }
            }

            Response<ResponseBody> mainThreadResponse = null;
            try {
                // Blocks this thread until the response headers arrive.
                mainThreadResponse = call.execute();
            } catch (IOException e) {
                notifyFail("call execute error:" + e.getMessage());
                return;
            }
            ResponseBody body = mainThreadResponse.body();
            // Retrofit leaves the body null for non-2xx responses, so HTTP errors also end here.
            if (body == null) {
                notifyFail("body is null");
                return;
            }

            writeResponseToFile(call, path, tempPath, body);
        }
    }


    private boolean fileExists(String path) {
        File file = new File(path);
        return file.exists();
    }

    // Writes into the temporary file and renames it to the target path when complete.
    private void writeResponseToFile(Call<ResponseBody> call, String path, String tempPath, ResponseBody body) {
        File targetFile;
        File tempFile;

        targetFile = new File(path);
        tempFile = new File(tempPath);
        File folder = tempFile.getParentFile();
        if (!folder.exists()) {
            folder.mkdirs();
        }
        InputStream is = body.byteStream();
        FileOutputStream fos = null;
        try {
            byte[] buffer = new byte[1024 * 5];
            int len = 0;
            //noinspection IOResourceOpenedButNotSafelyClosed
            fos = new FileOutputStream(tempFile);
            // Cancellation is checked once per chunk of up to 5120 bytes. A cancelled download
            // deletes both files and reports nothing further.
            while ((len = is.read(buffer)) != -1) {
                if (cancelled || call.isCanceled()) {
                    FileUtils.delete(targetFile);
                    FileUtils.delete(tempFile);
                    return;
                }
                fos.write(buffer, 0, len);
            }
            // The target path appears only after the whole body has been written, so the existence
            // check in enqueueDownloads never treats a partial download as finished.
            if (tempFile.renameTo(targetFile)) {
                notifySuccess(path);
            }
            else {
                notifyFail("rename fail");
                FileUtils.delete(targetFile);
                FileUtils.delete(tempFile);
            }
        }
        catch (Exception e) {
            notifyFail(e.getMessage());
            FileUtils.delete(targetFile);
            FileUtils.delete(tempFile);
        }
        finally {
            // Errors while closing are ignored; the outcome has already been reported.
            try {
                is.close();
                if (fos != null) {
                    fos.flush();
                    fos.close();
                }
            } catch (IOException e) {
            }
        }
    }


    // Sums the percentages of all urls of this request.
    @Override
    public void onProgressUpdate(String url, long bytesRead, long contentLength) {
        // Example: 2,500 of 10,000 bytes gives 25.
        int percent = (int) (1.0F * bytesRead / contentLength * 100);
        int totalProgress = 0;
        // Ignores urls this request does not own, since DownloadClient sends every download's
        // progress to every listener.
        if (pathToUrl.values().contains(url)) {
            synchronized (progressMap) {
                progressMap.put(url, percent);
                Set<String> urlList = progressMap.keySet();
                for (String u : urlList) {
                    Integer progress = progressMap.get(u);
                    totalProgress += (progress == null ? 0 : progress);
                }
            }
            if (maxProgress > 0) {
                // Example: two files at 100 and 50 percent give 150 * 100 / 200 = 75.
                notifyProgress(totalProgress * 100 / maxProgress);
            }
        }
    }

    /**
     * Runs directly on the caller's thread, unlike the other notifications, which are posted.
     */
    private void notifyStart() {
        Logger.log("DownloadMultipleRequest", "notifyDownloadStart");
        if (callback != null) {
            callback.onStart();
        }
    }

    private void notifyProgress(int progress) {
        Logger.log("DownloadMultipleRequest", "notifyProgressUpdate:" + progress);
        ThreadUtils.post(() -> dispatchProgress(progress));
    }

    private void dispatchProgress(int progress) {
        if (callback != null) {
            callback.onProgress(progress);
        }
    }

    private void notifySuccess(String path) {
        Logger.log("DownloadMultipleRequest", "notifySuccess:" + path);
        ThreadUtils.post(() -> onFileComplete(path));
    }

    /**
     * Only the completion that reaches totalCount fires onSuccess, with that file's path. With 2
     * files, the second completion makes completedCount 2 and reports its own path.
     */
    private void onFileComplete(String path) {
        completedCount++;
        if (completedCount >= totalCount && !failed && !cancelled) {
            if (callback != null) {
                callback.onSuccess(path);
            }
            release();
        }
    }

    private void notifyFail(String error) {
        Logger.log("DownloadMultipleRequest", "notifyFail:" + error);
        ThreadUtils.post(() -> finishWithError(error));
    }

    /**
     * Only the first failure reaches the callback. failed is set afterwards, so any later failure
     * is ignored.
     */
    private void finishWithError(String error) {
        if (!failed && !cancelled) {
            if (callback != null) {
                callback.onFail(error);
            }
            release();
        }
        failed = true;
    }

    private void notifyCancel() {
        Logger.log("DownloadMultipleRequest", "notifyCancel");
        ThreadUtils.post(() -> dispatchCancel());
    }

    private void dispatchCancel() {
        if (!failed && callback != null) {
            callback.onCancel();
        }
    }

    /**
     * A second call returns at once. The first cancels every registered call, posts the cancel
     * notice and releases the request.
     */
    public void cancel() {
        if (cancelled) {
            return;
        }
        cancelled = true;
        synchronized (calls) {
            for (Call<ResponseBody> call : calls) {
                if (call != null) {
                    call.cancel();
                }
            }
        }
        notifyCancel();
        release();
    }

    /**
     * With the callback null, every later posted notification does nothing, and unregistering
     * stops progress updates.
     */
    private void release() {
        callback = null;
        DownloadClient.removeListener(this);
    }
}
