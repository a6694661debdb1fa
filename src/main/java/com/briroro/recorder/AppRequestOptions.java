package com.briroro.recorder;

import com.bumptech.glide.request.RequestOptions;

/** The app's Glide request options (the generated-API options type). */
public final class AppRequestOptions extends RequestOptions {
}
