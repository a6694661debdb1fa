package com.briroro.recorder;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class ResponseWrapInterceptor implements Interceptor {
    private ProgressListener reporter;

    public ResponseWrapInterceptor(ProgressListener reporter) {
        this.reporter = reporter;
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request req = chain.request();
        Response resp = chain.proceed(req);
        // The status and headers are kept; only the body is wrapped so the reporter receives
        // progress keyed by the request URL.
        return resp.newBuilder()
                .body(new ProgressResponseBody(req.url().toString(), resp.body(), this.reporter))
                .build();
    }
}
