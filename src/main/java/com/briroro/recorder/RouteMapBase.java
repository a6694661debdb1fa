package com.briroro.recorder;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

/**
 * Opens the activity mapped to a route such as "/HomeActivity?key_tab=tools"; the query
 * parameters become string extras.
 */
public class RouteMapBase implements ReferrerHandler {
    protected final Map<String, Class<?>> routes = new HashMap<>();

    private Class<?> target(String referrer) {
        return routes.get(Uri.parse(referrer).getPath());
    }

    @Override
    public boolean canHandle(String referrer) {
        return referrer.startsWith("/") && target(referrer) != null;
    }

    @Override
    public void handle(Context context, String referrer) {
        if (!canHandle(referrer)) {
            return;
        }
        Uri uri = Uri.parse(referrer);
        Intent intent = new Intent(context, target(referrer));
        for (String name : uri.getQueryParameterNames()) {
            intent.putExtra(name, uri.getQueryParameter(name));
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
