package com.briroro.recorder;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Opens "mailto:" links in the mail app. */
public class MailLinkHandler implements ReferrerHandler {
    @Override
    public boolean canHandle(String referrer) {
        return referrer.startsWith("mailto:");
    }

    @Override
    public void handle(Context context, String referrer) {
        if (canHandle(referrer)) {
            context.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse(referrer))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
