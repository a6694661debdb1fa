/*
 * Glide request manager whose builders and options are the app's AppRequestBuilder and
 * AppRequestOptions types. Each public Glide method is overridden to forward to a differently
 * named method. That method calls the superclass version and casts the result, so callers receive
 * the app types directly. The casts succeed because Glide's own typed and load methods obtain
 * their builders through as(), which is overridden here to construct AppRequestBuilder.
 */
package com.briroro.recorder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.net.URL;

public class AppRequestManager extends RequestManager {
    @Override
    public RequestManager applyDefaultRequestOptions(RequestOptions requestOptions) {
        return applyOptions(requestOptions);
    }

    @Override
    public <ResourceType> RequestBuilder<ResourceType> as(Class<ResourceType> resourceClass) {
        return asType(resourceClass);
    }

    @Override
    public AppRequestBuilder<Bitmap> asBitmap() {
        return bitmapRequest();
    }

    @Override
    public AppRequestBuilder<GifDrawable> asGif() {
        return gifRequest();
    }

    @Override
    public RequestBuilder<Drawable> asDrawable() {
        return drawableRequest();
    }

    @Override
    public RequestBuilder<File> asFile() {
        return fileRequest();
    }

    @Override
    public RequestBuilder<File> download(Object model) {
        return downloadRequest(model);
    }

    @Override
    public RequestBuilder<File> downloadOnly() {
        return downloadOnlyRequest();
    }

    @Override
    @Deprecated
    public RequestBuilder<Drawable> load(URL url) {
        return loadUrl(url);
    }

    @Override
    public RequestManager setDefaultRequestOptions(RequestOptions requestOptions) {
        return setOptions(requestOptions);
    }

    @Override
    public void setRequestOptions(RequestOptions requestOptions) {
        // Keeps the stored defaults as AppRequestOptions: an instance of that type is stored as
        // is, and anything else is first applied onto a new AppRequestOptions.
        if (requestOptions instanceof AppRequestOptions) {
            super.setRequestOptions(requestOptions);
        } else {
            super.setRequestOptions(new AppRequestOptions().apply(requestOptions));
        }
    }

    public AppRequestManager(Glide glide, Lifecycle lifecycle, RequestManagerTreeNode requestManagerTreeNode, Context context) {
        super(glide, lifecycle, requestManagerTreeNode, context);
    }

    public synchronized AppRequestManager applyOptions(RequestOptions requestOptions) {
        // Calls super rather than the overridden applyDefaultRequestOptions, which forwards here
        // and would recurse; the same rule holds for every forwarding pair in this class.
        // synchronized locks this manager for the update.
        return (AppRequestManager) super.applyDefaultRequestOptions(requestOptions);
    }

    public synchronized AppRequestManager setOptions(RequestOptions requestOptions) {
        return (AppRequestManager) super.setDefaultRequestOptions(requestOptions);
    }

    public <ResourceType> AppRequestBuilder<ResourceType> asType(Class<ResourceType> resourceClass) {
        // Raw-typed construction, so the type parameter is unchecked; the builder shares this
        // manager's Glide instance and context.
        return new AppRequestBuilder(this.glide, this, resourceClass, this.context);
    }

    public AppRequestBuilder<Bitmap> bitmapRequest() {
        return (AppRequestBuilder) super.asBitmap();
    }

    public AppRequestBuilder<GifDrawable> gifRequest() {
        return (AppRequestBuilder) super.asGif();
    }

    public AppRequestBuilder<Drawable> drawableRequest() {
        return (AppRequestBuilder) super.asDrawable();
    }

    @Override
    public AppRequestBuilder<Drawable> load(Bitmap bitmap) {
        // Glide's load methods start from asDrawable(), which reaches the overridden as(), so the
        // result is an AppRequestBuilder.
        return (AppRequestBuilder) super.load(bitmap);
    }

    @Override
    public AppRequestBuilder<Drawable> load(Drawable drawable) {
        return (AppRequestBuilder) super.load(drawable);
    }

    @Override
    public AppRequestBuilder<Drawable> load(String model) {
        return (AppRequestBuilder) super.load(model);
    }

    @Override
    public AppRequestBuilder<Drawable> load(Uri uri) {
        return (AppRequestBuilder) super.load(uri);
    }

    @Override
    public AppRequestBuilder<Drawable> load(File file) {
        return (AppRequestBuilder) super.load(file);
    }

    @Override
    public AppRequestBuilder<Drawable> load(Integer resourceId) {
        return (AppRequestBuilder) super.load(resourceId);
    }

    @Deprecated
    public AppRequestBuilder<Drawable> loadUrl(URL url) {
        return (AppRequestBuilder) super.load(url);
    }

    @Override
    public AppRequestBuilder<Drawable> load(byte[] model) {
        return (AppRequestBuilder) super.load(model);
    }

    @Override
    public AppRequestBuilder<Drawable> load(Object model) {
        return (AppRequestBuilder) super.load(model);
    }

    public AppRequestBuilder<File> downloadOnlyRequest() {
        // In Glide, downloadOnly and asFile build on as(File.class), and download(model) is
        // downloadOnly() loaded with the model, so each returns an AppRequestBuilder.
        return (AppRequestBuilder) super.downloadOnly();
    }

    public AppRequestBuilder<File> downloadRequest(Object model) {
        return (AppRequestBuilder) super.download(model);
    }

    public AppRequestBuilder<File> fileRequest() {
        return (AppRequestBuilder) super.asFile();
    }
}
