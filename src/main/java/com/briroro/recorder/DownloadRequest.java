/*
 * Downloads one url to one file path and reports start, progress, success and failure through a
 * DownloadCallback. start registers the request with DownloadClient for progress updates and
 * enqueues the call. On a response, the body is written on a new thread into a temporary file that
 * is renamed to the target path. Results are posted through ThreadUtils, and release then clears
 * the callback and unregisters the listener.
 */
package com.briroro.recorder;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class DownloadRequest implements ProgressListener {

    private static final String TAG = "DownloadRequest";

    /**
     * Set in enqueue. Also checked while writing, so a call cancelled through
     * DownloadClient.cancelAll stops the copy.
     */
    private Call<ResponseBody> call;
    private boolean cancelled;

    private String url;
    private String path;
    private String tempPath;
    private DownloadCallback callback;

    /**
     * Set only once writing starts, so notifyFail deletes files only for failures during or after
     * writing.
     */
    private File targetFile;
    private File tempFile;

    public DownloadRequest(String url, String path, DownloadCallback callback) {
        this.url = url;
        this.path = path;
        this.tempPath = path + ".recf";
        this.callback = callback;
    }

    public void start() {
        notifyStart();
        DownloadClient.addListener(this);
        enqueue();
    }

    private void enqueue() {
        // An existing file at the target path is reported as success without any network call.
        if (fileExists(path)) {
            notifySuccess(path);
            return;
        }

        call = DownloadClient.getDownloadService().getByUrl(url);
        Callback<ResponseBody> tempCallback = new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                ResponseBody body = response.body();
                // Retrofit returns a null body for non-2xx responses, so HTTP errors fail here.
                if (body == null) {
                    notifyFail("body is null");
                    return;
                }

                // Retrofit on Android delivers callbacks on the main thread, so the blocking file
                // copy moves to a new thread.
                new Thread(() -> writeInBackground(body)).start();
            }

            private void writeInBackground(ResponseBody body) {
                writeResponseToFile(body);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                notifyFail(t.getMessage());
            }
        };
        call.enqueue(tempCallback);
    }

    private boolean fileExists(String path) {
        File file = new File(path);
        return file.exists();
    }

    // Writes into the temporary file and renames it to the target path when complete.
    private void writeResponseToFile(ResponseBody body) {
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
            while ((len = is.read(buffer)) != -1) {
                // Stops without any callback and leaves the partly written temporary file in
                // place.
                if (cancelled || call.isCanceled()) {
                    return;
                }
                fos.write(buffer, 0, len);
            }
            // The target appears only once the whole body is written, which the existence check in
            // enqueue relies on.
            if (tempFile.renameTo(targetFile)) {
                notifySuccess(path);
            }
            else {
                notifyFail("rename fail");
            }
        }
        catch (Exception e) {
            notifyFail(e.getMessage());
        }
        finally {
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

    @Override
    public void onProgressUpdate(String url, long bytesRead, long contentLength) {
        if (TextUtils.equals(this.url, url)) {
            // Example: 2,500 of 10,000 bytes gives 25; the value is posted rather than delivered
            // on the reading thread.
            int progress = (int) (1.0F * bytesRead / contentLength * 100);
            notifyProgress(progress);
        }
    }

    private void notifyStart() {
        Logger.log(TAG, "notifyDownloadStart");
        if (callback != null) {
            callback.onStart();
        }
    }

    private void notifyProgress(int progress) {
        Logger.log(TAG, "notifyProgressUpdate:" + progress);
        ThreadUtils.post(() -> dispatchProgress(progress));
    }

    private void dispatchProgress(int progress) {
        if (callback != null) {
            callback.onProgress(progress);
        }
    }

    private void notifySuccess(String path) {
        Logger.log(TAG, "notifySuccess:" + path);
        ThreadUtils.post(() -> onFileComplete(path));
    }

    private void onFileComplete(String path) {
        if (callback != null) {
            callback.onSuccess(path);
        }
        release();
    }

    private void notifyFail(String error) {
        Logger.log(TAG, "notifyFail:" + error);
        ThreadUtils.post(() -> finishWithError(error));

        // File cleanup runs immediately on the failing thread, while the callback is posted.
        if (targetFile != null) {
            FileUtils.delete(targetFile);
        }

        if (tempFile != null) {
            FileUtils.delete(tempFile);
        }
    }

    private void finishWithError(String error) {
        if (callback != null) {
            callback.onFail(error);
        }
        release();
    }

    /**
     * After release, posted progress and result events find a null callback and are dropped.
     */
    private void release() {
        callback = null;
        DownloadClient.removeListener(this);
    }
}
