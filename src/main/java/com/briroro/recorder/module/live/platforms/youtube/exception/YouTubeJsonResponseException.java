/*
 * Turns a failed HTTP response body into a YouTubeJsonError and wraps that error in a checked
 * exception. parseError never throws: a body it cannot read or parse becomes a placeholder error
 * holding the HTTP status and a fixed marker text. The resulting error is then passed to the
 * constructor, which keeps it for callers and uses its text as the exception message.
 */
package com.briroro.recorder.module.live.platforms.youtube.exception;

import com.briroro.recorder.BuildFlags;
import okhttp3.ResponseBody;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class YouTubeJsonResponseException extends Exception {

    private static final String ERROR = "error";
    private static final String ERROR_NULL = "NullError";
    private static final String ERROR_UNPARSE = "UnParseError";

    public static YouTubeJsonError parseError(int statusCode, ResponseBody errorBody) {
        try {
            JsonParser parser = new JsonParser();
            // string() reads the whole OkHttp body, which can be consumed only once, so the caller
            // must not have read it already.
            String json = errorBody.string();
            JsonElement element = parser.parse(json);
            // A body that is valid JSON but not an object throws here and falls to the
            // UnParseError branch.
            JsonObject body = element.getAsJsonObject();
            Gson gson = new Gson();
            JsonElement errorObject = body.get(ERROR);
            return gson.fromJson(errorObject, YouTubeJsonError.class);
        } catch (NullPointerException ex) {
            if (BuildFlags.DISABLED) {
                ex.printStackTrace();
            }
            return newJsonError(statusCode, ERROR_NULL);
        } catch (Exception ex) {
            if (BuildFlags.DISABLED) {
                ex.printStackTrace();
            }
            return newJsonError(statusCode, ERROR_UNPARSE);
        }
    }

    private static YouTubeJsonError newJsonError(int statusCode, String text) {
        YouTubeJsonError error = new YouTubeJsonError();
        error.setCode(statusCode);
        error.setMessage(text);
        return error;
    }

    private YouTubeJsonError mErrorDetails;

    /**
     * error must not be null, since its toString() becomes the message.
     */
    public YouTubeJsonResponseException(YouTubeJsonError error) {
        super(error.toString());
        mErrorDetails = error;
    }

    public YouTubeJsonError getErrorDetails() {
        return mErrorDetails;
    }
}
