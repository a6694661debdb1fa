package com.briroro.recorder;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Opens web links (http, https) in the browser. */
public class WebLinkHandler implements ReferrerHandler {
    @Override
    public boolean canHandle(String referrer) {
        return referrer.startsWith("http://") || referrer.startsWith("https://");
    }

    @Override
    public void handle(Context context, String referrer) {
        if (canHandle(referrer)) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(referrer))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
