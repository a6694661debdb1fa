package com.briroro.recorder;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.ParcelFileDescriptor;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapDrawableDecoder;
import com.bumptech.glide.load.resource.bitmap.VideoBitmapDecoder;
import com.bumptech.glide.module.AppGlideModule;
import com.bumptech.glide.request.RequestOptions;

/**
 * 默认Glide配置.
 */
@GlideModule
public class GlobalGlideConfig extends AppGlideModule {

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        //设置支持原生Bitmap的解码
        Resources resources = context.getResources();
        BitmapPool bitmapPool = glide.getBitmapPool();
        // Prepended so these ParcelFileDescriptor decoders are tried before Glide's built-in ones
        // for the same source type.
        registry.prepend(Registry.BUCKET_BITMAP, ParcelFileDescriptor.class, Bitmap.class,
                new VideoBitmapDecoder(bitmapPool));
        registry.prepend(Registry.BUCKET_BITMAP_DRAWABLE, ParcelFileDescriptor.class, BitmapDrawable.class,
                new BitmapDrawableDecoder(resources, bitmapPool, new VideoBitmapDecoder(bitmapPool)));
    }

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        RequestOptions options = new RequestOptions();
        //改变解码方式
        options.format(DecodeFormat.PREFER_RGB_565);
        builder.setDefaultRequestOptions(options);
    }

    @Override
    public boolean isManifestParsingEnabled() {
        // Glide then ignores GlideModule entries declared in the manifest and uses only this
        // annotated module.
        return false;
    }

}
