/*
 * Entry point for consent: creates a ConsentDialogBuilder for a context and reads the stored uap
 * consent, which is false until saved.
 */
package com.briroro.recorder;

import android.content.Context;

public class ConsentHelper {

    public interface ConsentResultCallback {
        void onResult(boolean accepted);
    }

    public static ConsentDialogBuilder newConsentBuilder(Context context) {
        return new ConsentDialogBuilder(context);
    }

    public static boolean hasUapConsent(Context context) {
        return ConsentPreferences.getUapConsent(context);
    }
}
