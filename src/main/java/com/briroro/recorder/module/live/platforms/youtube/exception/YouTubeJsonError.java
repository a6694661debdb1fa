package com.briroro.recorder.module.live.platforms.youtube.exception;

import java.util.List;

/**
 * The "error" object of a YouTube Data API error response: HTTP code, message and the list of
 * errors with their reasons.
 */
public class YouTubeJsonError {
    private int code;
    private String message;
    private List<ErrorInfo> errors;

    public static class ErrorInfo {
        private String domain;
        private String reason;
        private String message;

        public String getReason() {
            return reason;
        }
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<ErrorInfo> getErrors() {
        return errors;
    }

    @Override
    public String toString() {
        String reason = errors != null && !errors.isEmpty() && errors.get(0) != null ? errors.get(0).reason : null;
        return "{code=" + code + ", message=" + message + ", reason=" + reason + "}";
    }
}
