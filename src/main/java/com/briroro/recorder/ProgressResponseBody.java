package com.briroro.recorder;

/**
 * Passes content type and length through from the wrapped body and counts bytes as they are read.
 */
public class ProgressResponseBody extends cmh {

    private cmh responseBody;
    private ProgressListener listener;

    private cpa bufferedSource;
    private String url;

    public ProgressResponseBody(String url, cmh responseBody, ProgressListener listener) {
        this.url = url;
        this.responseBody = responseBody;
        this.listener = listener;
    }

    @Override
    public clz contentType() {
        return responseBody.contentType();
    }

    @Override
    public long contentLength() {
        return responseBody.contentLength();
    }

    @Override
    public cpa source() {
        // The wrapped source is built once and reused, so bytesRead keeps growing across all reads
        // of this body.
        if (bufferedSource == null) {
            bufferedSource = cph.a(wrapSource(responseBody.source()));
        }
        return bufferedSource;
    }

    // Reports the bytes read so far to the listener on every read.
    private cpo wrapSource(cpo source) {
        return new cpd(source) {
            long bytesRead = 0;

            @Override
            public long a(coy sink, long byteCount) {
                long wrapBytesRead = super.a(sink, byteCount);
                // The -1 at end of stream adds nothing, so the last report repeats the final
                // total.
                bytesRead += (wrapBytesRead == -1 ? 0 : wrapBytesRead);
                if (listener != null) {
                    // Reported on every read, including the one at end of stream, on the reading
                    // thread.
                    listener.onProgressUpdate(url, bytesRead, responseBody.contentLength());
                }
                return wrapBytesRead;
            }
        };
    }
}
