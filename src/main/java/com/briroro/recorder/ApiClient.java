package com.briroro.recorder;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.module.live.tools.StatusCodeException;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

/**
 * Shared API client: every request gets common url parameters, and unsuccessful responses become
 * exceptions.
 */
public class ApiClient {

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static ApiClient instance;
    /**
     * One service instance per interface, guarded by its own lock.
     */
    private static final HashMap<Class , Object> serviceCache = new HashMap<>();

    private final crp retrofit;

    /**
     * Not synchronized itself; its only caller, getService, holds the serviceCache lock.
     */
    private static ApiClient getInstance() {
        if (instance == null) {
            instance = new ApiClient();
        }
        return instance;
    }

    private ApiClient() {
        cmb.a builder = new cmb.a()
                .a(new CommonHeaderInterceptor())
                .a(new PayTimeoutInterceptor())
                .c(15L, TimeUnit.SECONDS)
                .a(15L, TimeUnit.SECONDS)
                .b(15L, TimeUnit.SECONDS);
        // Unsuccessful responses become a StatusCodeException carrying the body text.
        builder.a(chain -> {
            cmg response = chain.a(chain.a());
            if (!response.c()) {
                cmh body = response.g();
                cpa source = body.source();
                source.b(Long.MAX_VALUE);
                coy buffer = source.c();
                // UTF-8 is used when the body has no content type.
                Charset charset = UTF8;
                clz contentType = body.contentType();
                if (contentType != null) {
                    charset = contentType.a(UTF8);
                }
                String error = buffer.w().a(charset);
                throw new StatusCodeException(response.b(), error);
            }
            return response;
        });
        retrofit = new crp.a()
                .a(builder.a())
                .a(GsonConverterFactory.create(GsonHolder.getGson()))
                .a("http://a.b.c")
                .a();
    }

    public static <T> T getService(Class<T> serviceClass) {
        synchronized (serviceCache) {
            Object service = serviceCache.get(serviceClass);
            if (service == null) {
                // Created on the first request for an interface; later calls return the cached
                // instance.
                service = getInstance().retrofit.a(serviceClass);
                serviceCache.put(serviceClass, service);
            }
            return (T) service;
        }
    }

    // Adds the device and app parameters to every request url.
    static class CommonHeaderInterceptor implements cly {

        private String screenHeight;
        private String screenWidth;
        private String screenDensity;
        private String androidId;

        /**
         * Screen size, density and androidId are read once here and reused for every request.
         */
        public CommonHeaderInterceptor() {
            Context context = FenixRecorderApplication.getAppContext();
            Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            DisplayMetrics metric = new DisplayMetrics();
            display.getMetrics(metric);
            this.screenHeight = String.valueOf(metric.heightPixels);
            this.screenWidth = String.valueOf(metric.widthPixels);
            this.screenDensity = Integer.toString(metric.densityDpi);
            this.androidId = getAndroidId(context);
        }

        @Override
        public cmg intercept(cly.a chain) throws IOException {
            Context context = FenixRecorderApplication.getAppContext();
            cme request = chain.a();

            clx.a urlBuilder =
                    request.a().p().a(request.a().c()).d(request.a().g());

            urlBuilder.a("h", screenHeight);
            urlBuilder.a("w", screenWidth);
            urlBuilder.a("model", Build.MODEL);
            urlBuilder.a("vendor", Build.MANUFACTURER);
            urlBuilder.a("sdk", String.valueOf(Build.VERSION.SDK_INT));
            urlBuilder.a("dpi", screenDensity);
            urlBuilder.a("sv", "1.0.0");
            urlBuilder.a("svn","V1.0.0");
            urlBuilder.a("pkg", "com.fenix.videoeditor.screenrecorder");
            urlBuilder.a("v", String.valueOf(120));
            urlBuilder.a("vn", "1.0.2");
            urlBuilder.a("lc", AppInfoUtils.getLc(context));
            // The token is URL-encoded here before it is added.
            urlBuilder.b("tk", URLEncoder.encode(AppInfoUtils.getToken(context), "UTF-8"));
            urlBuilder.a("os", "android");

            String country = CountryUtil.getCountry(context);
            // op is sent only when a country is known.
            if (!TextUtils.isEmpty(country)) {
                urlBuilder.a("op", country);
            }
            String lang = context.getString(R.string.fenix_current_language);
            // locale and lang always carry the same value.
            urlBuilder.a("locale", lang);
            urlBuilder.a("lang", lang);

            urlBuilder.a("ntt", DeviceInfo2.getNtt(context));

            urlBuilder.a("aid", androidId);

            cme.a appRequest = request.e()
                    .a(request.b(), request.d())
                    .a(urlBuilder.c());

            // Read on each request, so a changed value applies without rebuilding the client;
            // added only when non-empty.
            String bduss = LiveToolsSettings.getInstance(FenixRecorderApplication.getAppContext()).getBduss();
            if (!TextUtils.isEmpty(bduss)) {
                appRequest.b("bduss", bduss);
            }

            return chain.a(appRequest.a());
        }
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }


    // Uses a 5 second timeout for the Google Play product items request.
    class PayTimeoutInterceptor implements cly {
        private PayTimeoutInterceptor() {}

        @Override
        public cmg intercept(cly.a chain) throws IOException {
            cme request = chain.a();
            // Matched by path substring, so any url containing this segment gets the 5 second
            // timeout; all other requests keep the client's defaults.
            cly.a chainHandled = request.a().a().getPath().contains("/pay/getGooglePlayProductItems")
                    ? chain.a(5, TimeUnit.SECONDS)
                    : chain;
            return chainHandled.a(request);
        }
    }
}
