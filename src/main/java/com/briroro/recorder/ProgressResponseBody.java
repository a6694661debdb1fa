/*
 * Wraps a ResponseBody so that every read from its source reports the running byte count and
 * content length for a url to a ProgressListener. Content type and length pass through unchanged
 * from the wrapped body.
 */
package com.briroro.recorder;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

public class ProgressResponseBody extends ResponseBody {

    private ResponseBody responseBody;
    private ProgressListener listener;

    /**
     * Created on the first source() call and reused, so all reads share one counter; a second
     * wrapper would restart counting at zero.
     */
    private BufferedSource bufferedSource;
    private String url;

    public ProgressResponseBody(String url, ResponseBody responseBody, ProgressListener listener) {
        this.url = url;
        this.responseBody = responseBody;
        this.listener = listener;
    }

    @Override
    public MediaType contentType() {
        return responseBody.contentType();
    }

    @Override
    public long contentLength() {
        return responseBody.contentLength();
    }

    @Override
    public BufferedSource source() {
        if (bufferedSource == null) {
            bufferedSource = Okio.buffer(wrapSource(responseBody.source()));
        }
        return bufferedSource;
    }

    // Reports the bytes read so far to the listener on every read.
    private Source wrapSource(Source source) {
        return new ForwardingSource(source) {
            long bytesRead = 0;

            @Override
            public long read(Buffer sink, long byteCount) throws IOException {
                long wrapBytesRead = super.read(sink, byteCount);
                // End of stream returns -1 and adds nothing, but the listener is still called once
                // more with the final total.
                bytesRead += (wrapBytesRead == -1 ? 0 : wrapBytesRead);
                if (listener != null) {
                    // OkHttp reports -1 here when the response carries no length.
                    listener.onProgressUpdate(url, bytesRead, responseBody.contentLength());
                }
                return wrapBytesRead;
            }
        };
    }
}
