/*
 * Reports rate dialog events to AnalyticsReporter. Each method sends a new bundle with page
 * "rate_dialog": either a "show" event, or a "click" event whose btn value names rate, feedback or
 * close.
 */
package com.briroro.recorder;

import android.os.Bundle;

public class RateDialogTracker {
    public static void sendRateShow() {
    	Bundle bundle = new Bundle();
		bundle.putString("page", "rate_dialog");
		AnalyticsReporter.logEvent("show", bundle);
    }

    public static void sendRateClick() {
    	Bundle bundle = new Bundle();
		bundle.putString("page", "rate_dialog");
		bundle.putString("btn", "rate_click");
		AnalyticsReporter.logEvent("click", bundle);
    }

    public static void sendFeedbackClick() {
    	Bundle bundle = new Bundle();
		bundle.putString("page", "rate_dialog");
		bundle.putString("btn", "feedback_click");
		AnalyticsReporter.logEvent("click", bundle);
    }

    /**
     * Closing is logged as a click, told apart from the others only by its btn value.
     */
    public static void sendRateClose() {
    	Bundle bundle = new Bundle();
		bundle.putString("page", "rate_dialog");
		bundle.putString("btn", "rate_close");
		AnalyticsReporter.logEvent("click", bundle);
    }
}
