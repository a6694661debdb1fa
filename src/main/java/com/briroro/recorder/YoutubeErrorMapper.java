package com.briroro.recorder;

import android.content.Intent;
import android.text.TextUtils;

import com.briroro.recorder.module.live.platforms.youtube.exception.YouTubeJsonResponseException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class YoutubeErrorMapper {

    public static class ErrorResult {
        int code;
        String message;
        Intent intent;

        public ErrorResult(int code, String message) {
            this.code = code;
            this.message = message;
        }

        public int getCode() {
            return this.code;
        }

        public String getMessage() {
            return this.message;
        }

        public Intent getIntent() {
            return this.intent;
        }
    }

    private static boolean isQuotaExceeded(YoutubeErrorDetails e) {
        return 403 == e.getCode() && "quotaExceeded".equals(e.getReason());
    }

    public static boolean isLiveStreamingDisabled(YoutubeErrorDetails e) {
        return TextUtils.equals(e.getReason(), "liveStreamingNotEnabled") || TextUtils.equals(e.getReason(), "youtubeSignupRequired");
    }

    private static boolean isUserRecoverable(Exception e) {
        if (e instanceof UserRecoverableAuthIOException) {
            return true;
        }
        return false;
    }

    private static boolean isEmptyNameError(Exception e) {
        return e instanceof IllegalArgumentException && e.getMessage() != null && e.getMessage().contains("the name must not be empty");
    }

    public static ErrorResult toErrorResult(Exception e) {
        if (e instanceof YouTubeJsonResponseException) {
            YoutubeErrorDetails error = new YoutubeErrorDetails((YouTubeJsonResponseException) e);
            if(isQuotaExceeded(error)){
                return new ErrorResult(2001, null);
            }
            if(isLiveStreamingDisabled(error)){
                return new ErrorResult(2002, null);
            }
            if(isInternalError(error)) {
                return new ErrorResult(2003, null);
            }
            if(isInvalidTitle(error)) {
                return new ErrorResult(2004, error.getMessage());
            }
            if(isInvalidDescription(error)){
                return new ErrorResult(2005, error.getMessage());
            }
            if(isInvalidEndTime(error)) {
                return new ErrorResult(2009, error.getMessage());
            }
        } else if (e instanceof IOException) {
            IOException ioException = (IOException) e;
            if (isNetworkError(ioException)) {
                return new ErrorResult(2003, null);
            }
            if (isUserRecoverable(ioException)) {
                ErrorResult result = new ErrorResult(2006, null);
                result.intent = ((UserRecoverableAuthIOException) ioException).getIntent();
                return result;
            }
        } else if(e instanceof RuntimeException && isEmptyNameError(e)) {
                return new ErrorResult(2007, null);
            }
        return new ErrorResult(2008, null);
    }

    private static boolean isInternalError(YoutubeErrorDetails e){
        return 500 == e.getCode();
    }
    private static boolean isNetworkError(IOException e){
        String message = e.getMessage();
        return message != null && "NetworkError".equals(message.trim());
    }
    private static boolean isInvalidTitle(YoutubeErrorDetails e){
        return 400 == e.getCode() && "invalidTitle".equals(e.getReason());
    }
    private static boolean isInvalidDescription(YoutubeErrorDetails e) {
        return 400 == e.getCode() && "invalidDescription".equals(e.getReason());
    }

    private static boolean isInvalidEndTime(YoutubeErrorDetails e) {
        return 400 == e.getCode() && "invalidScheduledEndTime".equals(e.getReason());
    }

    public static String describeErrorKey(Exception e) {
        if (e instanceof YouTubeJsonResponseException) {
            YoutubeErrorDetails error = new YoutubeErrorDetails((YouTubeJsonResponseException) e);
            int errorCode = error.getCode();
            String errorMessage = error.getMessage();
            String errorResult = error.getReason();
            return String.valueOf(errorCode) + "_" + errorResult + "_" + errorMessage;
        }
        return null;
    }

    public static String describeError(Exception e) {
        if (e instanceof YouTubeJsonResponseException) {
            YoutubeErrorDetails error = new YoutubeErrorDetails((YouTubeJsonResponseException) e);
            String errorMessage = error.getMessage();
            String errorResult = error.getReason();
            StringBuilder sb = new StringBuilder();
            boolean hasResult = false;
            if (!TextUtils.isEmpty(errorResult) && !TextUtils.isEmpty(errorMessage)) {
                hasResult = true;
            }
            if (!TextUtils.isEmpty(errorResult)) {
                sb.append(errorResult);
            }
            if (hasResult) {
                sb.append(" : ");
            }
            if (!TextUtils.isEmpty(errorMessage)) {
                try {
                    Pattern replacePattern = Pattern.compile("\\s*|\u0009|\r|\n");
                    Matcher replaceMatcher = replacePattern.matcher(errorMessage);
                    errorMessage = replaceMatcher.replaceAll("");
                } catch (Exception ex) {

                }
                sb.append(errorMessage);
            }
            return sb.toString();
        }
        return e.getMessage();

    }
}
