/*
 * Holds one OkHttp client and one Retrofit instance for file downloads, and fans out the progress
 * reported through its ResponseWrapInterceptor to every registered ProgressListener. Download
 * requests register with addListener, filter updates by url and unregister with removeListener.
 * cancelAll stops every call on the shared dispatcher, not just one request's.
 */
package com.briroro.recorder;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.TimeUnit;

public class DownloadClient {

    private static String tag = "DownloadClient";

    private static volatile DownloadClient instance;

    private final OkHttpClient httpClient;
    private final Retrofit retrofit;
    /**
     * Static and copy-on-write, so listeners may register or unregister from any thread while
     * dispatchProgress iterates over a snapshot.
     */
    private static final Set<ProgressListener> listeners = new CopyOnWriteArraySet<>();

    /**
     * Double-checked locking; the volatile field makes the fully built instance visible to other
     * threads.
     */
    private static DownloadClient getInstance() {
        if (instance == null) {
            synchronized (DownloadClient.class) {
                if (instance == null) {
                    instance = new DownloadClient();
                }
            }
        }
        return instance;
    }

    private DownloadClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .writeTimeout(15L, TimeUnit.SECONDS)
                .connectTimeout(15L, TimeUnit.SECONDS)
                .readTimeout(15L, TimeUnit.SECONDS);
        // The lambda forwards each reported url, bytesRead and contentLength to dispatchProgress.
        builder.addInterceptor(new ResponseWrapInterceptor((url, bytesRead, contentLength) ->
                dispatchProgress(url, bytesRead, contentLength)));
        httpClient = builder.build();
        retrofit = new Retrofit.Builder().client(httpClient).baseUrl("http://a.b.c").build();
    }

    private static void dispatchProgress(String url , long bytesRead , long contentLength) {
        for (ProgressListener listener : listeners) {
            listener.onProgressUpdate(url, bytesRead, contentLength);
        }
    }

    public static DownloadClient addListener(ProgressListener tProgressListener){
        listeners.add(tProgressListener);
        return getInstance();
    }

    public static DownloadClient removeListener(ProgressListener tProgressListener){
        listeners.remove(tProgressListener);
        return getInstance();
    }

    public static DownloadClient cancelAll(){
        getInstance().httpClient.dispatcher().cancelAll();
        return getInstance();
    }

    /**
     * Creates a new proxy on each call. No converter factory is added, so the interface relies on
     * Retrofit's built-in ResponseBody handling.
     */
    public static DynamicUrlApi getDownloadService() {
        return getInstance().retrofit.create(DynamicUrlApi.class);
    }
}
