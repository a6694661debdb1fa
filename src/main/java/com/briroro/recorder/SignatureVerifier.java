package com.briroro.recorder;

import android.content.Context;

/**
 * Checks that the running app is signed with the maker's release key before a subscription is
 * trusted. The release key's checksum is not part of this build, so no signature passes and the
 * subscription check stays in force.
 */
public class SignatureVerifier {
    /** Checksum (SignatureUtil form) of the maker's release signature: not available here. */
    private static final String RELEASE_SIGNATURE_CHECKSUM = null;

    private final Context context;

    public SignatureVerifier(Context context) {
        this.context = context;
    }

    public boolean isSignatureValid() {
        String checksum = SignatureUtil.getSignatureChecksum(context);
        return checksum != null && checksum.equals(RELEASE_SIGNATURE_CHECKSUM);
    }
}
