package com.briroro.recorder;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.TimeUnit;

/**
 * Shared download client whose interceptor sends progress for every response to all registered
 * listeners, which filter by url.
 */
public class DownloadClient {

    private static String tag = "DownloadClient";

    private static  DownloadClient instance;

    private final cmb httpClient;
    private final crp retrofit;
    /**
     * Copy-on-write lets listeners be added or removed while a download thread is iterating in
     * dispatchProgress.
     */
    private static final Set<ProgressListener> listeners = new CopyOnWriteArraySet<>();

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
        cmb.a builder = new cmb.a()
                .c(15L, TimeUnit.SECONDS)
                .a(15L, TimeUnit.SECONDS)
                .b(15L, TimeUnit.SECONDS);
        // The lambda calls the static dispatchProgress, so listeners added after construction
        // still get reports.
        builder.a(new ResponseWrapInterceptor((url, bytesRead, contentLength) ->
                dispatchProgress(url, bytesRead, contentLength)));
        httpClient = builder.a();
        retrofit = new crp.a().a(httpClient).a("http://a.b.c").a();
    }

    private static void dispatchProgress(String url , long bytesRead , long contentLength) {
        for (ProgressListener listener : listeners) {
            listener.onProgressUpdate(url, bytesRead, contentLength);
        }
    }

    /**
     * Registering also creates the shared client on first use.
     */
    public static DownloadClient addListener(ProgressListener tProgressListener){
        listeners.add(tProgressListener);
        return getInstance();
    }

    public static DownloadClient removeListener(ProgressListener tProgressListener){
        listeners.remove(tProgressListener);
        return getInstance();
    }

    public static DownloadClient cancelAll(){
        getInstance().httpClient.t().b();
        return getInstance();
    }

    public static DynamicUrlApi getDownloadService() {
        return getInstance().retrofit.a(DynamicUrlApi.class);
    }
}
