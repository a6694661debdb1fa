/*
 * Reads the error code, message and first error's reason from a YouTube JSON response exception.
 * It returns 0 or null when the exception has no error details.
 */
package com.briroro.recorder;

import com.briroro.recorder.module.live.platforms.youtube.exception.YouTubeJsonError;
import com.briroro.recorder.module.live.platforms.youtube.exception.YouTubeJsonResponseException;

import java.util.List;

public class YoutubeErrorDetails {
	private YouTubeJsonResponseException exception;
	private YouTubeJsonError errorDetails;
	private YouTubeJsonError.ErrorInfo firstError;

	public YoutubeErrorDetails(YouTubeJsonResponseException e) {
		this.exception = e;
		// The details are read once here and may be null, which is why each getter checks for null
		// first.
		this.errorDetails = this.exception.getErrorDetails();
	}

	public int getCode() {
		return this.errorDetails != null ? this.errorDetails.getCode() : 0;
	}

	public String getMessage() {
		return this.errorDetails != null ? this.errorDetails.getMessage() : null;
	}

	public String getReason() {
		String reason = null;
		if (this.errorDetails != null) {
			List<YouTubeJsonError.ErrorInfo> errors = this.errorDetails.getErrors();
			if (errors != null && errors.size() > 0) {
				// Only the first entry is used. It is also cached in firstError as a side effect
				// of each call.
				this.firstError = errors.get(0);
				if (this.firstError != null) {
					reason = this.firstError.getReason();
				}
			}
		}
		return reason;
	}
}
