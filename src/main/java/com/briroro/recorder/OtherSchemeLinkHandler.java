package com.briroro.recorder;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Opens other scheme links (market://, intent targets of other apps) with the app that claims them. */
public class OtherSchemeLinkHandler implements ReferrerHandler {
    @Override
    public boolean canHandle(String referrer) {
        String scheme = Uri.parse(referrer).getScheme();
        return scheme != null && !scheme.startsWith("http") && !"mailto".equals(scheme);
    }

    @Override
    public void handle(Context context, String referrer) {
        if (canHandle(referrer)) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(referrer))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
