package com.briroro.recorder;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;

/**
 * The app's Glide request builder: the request options the screens chain (placeholder, format,
 * cache ...) are applied on the builder itself, as Glide's generated API does.
 */
public class AppRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType> {

    AppRequestBuilder(Glide glide, RequestManager requestManager, Class<TranscodeType> transcodeClass,
                      Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    @Override
    public AppRequestBuilder<TranscodeType> apply(RequestOptions options) {
        return (AppRequestBuilder<TranscodeType>) super.apply(options);
    }

    @Override
    public AppRequestBuilder<TranscodeType> listener(RequestListener<TranscodeType> listener) {
        return (AppRequestBuilder<TranscodeType>) super.listener(listener);
    }

    @Override
    public AppRequestBuilder<TranscodeType> load(String model) {
        return (AppRequestBuilder<TranscodeType>) super.load(model);
    }

    @Override
    public AppRequestBuilder<TranscodeType> load(Integer model) {
        return (AppRequestBuilder<TranscodeType>) super.load(model);
    }

    public AppRequestBuilder<TranscodeType> placeholder(int resId) {
        return apply(new RequestOptions().placeholder(resId));
    }

    public AppRequestBuilder<TranscodeType> placeholder(Drawable drawable) {
        return apply(new RequestOptions().placeholder(drawable));
    }

    public AppRequestBuilder<TranscodeType> signature(com.bumptech.glide.load.Key key) {
        return apply(new RequestOptions().signature(key));
    }

    public AppRequestBuilder<TranscodeType> error(int resId) {
        return apply(new RequestOptions().error(resId));
    }

    public AppRequestBuilder<TranscodeType> diskCacheStrategy(DiskCacheStrategy strategy) {
        return apply(new RequestOptions().diskCacheStrategy(strategy));
    }

    public AppRequestBuilder<TranscodeType> skipMemoryCache(boolean skip) {
        return apply(new RequestOptions().skipMemoryCache(skip));
    }

    public AppRequestBuilder<TranscodeType> format(DecodeFormat format) {
        return apply(new RequestOptions().format(format));
    }

    public AppRequestBuilder<TranscodeType> override(int width, int height) {
        return apply(new RequestOptions().override(width, height));
    }

    public AppRequestBuilder<TranscodeType> centerCrop() {
        return apply(new RequestOptions().centerCrop());
    }

    public AppRequestBuilder<TranscodeType> dontAnimate() {
        return apply(new RequestOptions().dontAnimate());
    }
}
