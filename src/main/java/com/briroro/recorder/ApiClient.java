/*
 * Builds one shared Retrofit instance whose OkHttp client appends device and app query parameters
 * to each request, shortens the connect timeout for one payment path, and turns every non-2xx
 * response into a StatusCodeException. Service proxies are created from that instance the first
 * time each interface is requested, then cached, and getService is the only public way in. The
 * client is created lazily inside getService's lock. Interceptors run in the order they are added,
 * so the error check sees the response to the already rewritten request.
 */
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

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;
import retrofit2.Retrofit;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public class ApiClient {

    /**
     * Fallback charset for decoding an error body whose Content-Type names no charset.
     */
    private static final Charset UTF8 = Charset.forName("UTF-8");
    /**
     * Created lazily and only touched under the serviceCache lock, because getService is the only
     * caller of getInstance.
     */
    private static ApiClient instance;
    /**
     * Maps each service interface to its Retrofit proxy; guarded by synchronizing on the map
     * itself.
     */
    private static final HashMap<Class , Object> serviceCache = new HashMap<>();

    private final Retrofit retrofit;

    /**
     * Not synchronized on its own; it relies on getService already holding the serviceCache lock.
     */
    private static ApiClient getInstance() {
        if (instance == null) {
            instance = new ApiClient();
        }
        return instance;
    }

    private ApiClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .addInterceptor(new CommonHeaderInterceptor())
                .addInterceptor(new PayTimeoutInterceptor())
                .writeTimeout(15L, TimeUnit.SECONDS)
                .connectTimeout(15L, TimeUnit.SECONDS)
                .readTimeout(15L, TimeUnit.SECONDS);
        // Unsuccessful responses become a StatusCodeException carrying the body text.
        builder.addInterceptor(chain -> {
            Response response = chain.proceed(chain.request());
            if (!response.isSuccessful()) {
                ResponseBody body = response.body();
                BufferedSource source = body.source();
                // Buffers the whole error body so it can be read as text; reading from a clone
                // leaves the buffered bytes in place.
                source.request(Long.MAX_VALUE);
                Buffer buffer = source.buffer();
                Charset charset = UTF8;
                MediaType contentType = body.contentType();
                if (contentType != null) {
                    // Uses the charset declared in Content-Type, for example charset=ISO-8859-1,
                    // and otherwise keeps UTF-8.
                    charset = contentType.charset(UTF8);
                }
                String error = buffer.clone().readString(charset);
                throw new StatusCodeException(response.code(), error);
            }
            return response;
        });
        retrofit = new Retrofit.Builder()
                .client(builder.build())
                .addConverterFactory(GsonConverterFactory.create(GsonHolder.getGson()))
                .baseUrl("http://a.b.c")
                .build();
    }

    /**
     * Returns the cached proxy for the interface, creating it on the first call, so later calls
     * with the same class get the same object. The unchecked cast holds because each entry is
     * created from its own key class.
     */
    public static <T> T getService(Class<T> serviceClass) {
        synchronized (serviceCache) {
            Object service = serviceCache.get(serviceClass);
            if (service == null) {
                service = getInstance().retrofit.create(serviceClass);
                serviceCache.put(serviceClass, service);
            }
            return (T) service;
        }
    }

    // Adds the device and app parameters to every request url.
    static class CommonHeaderInterceptor implements Interceptor {

        private String screenHeight;
        private String screenWidth;
        private String screenDensity;
        private String androidId;

        /**
         * Screen size, density and ANDROID_ID are read once, when the client is built, so a later
         * rotation or display change is not reflected in the h, w and dpi parameters.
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
        public Response intercept(Interceptor.Chain chain) throws IOException {
            Context context = FenixRecorderApplication.getAppContext();
            Request request = chain.request();

            HttpUrl.Builder urlBuilder =
                    request.url().newBuilder().scheme(request.url().scheme()).host(request.url().host());
            // The maker's backend (account.example, content.example) is reached at the base URL
            // this setting names, when it is set.
            HttpUrl apiBase = HttpUrl.parse(System.getProperty("fenix.api.base", ""));
            // HttpUrl.parse returns null when the property is not a valid http or https URL, and
            // the request then keeps its own scheme and host. Otherwise scheme, host and port are
            // all replaced, while path and query stay.
            if (apiBase != null) {
                urlBuilder.scheme(apiBase.scheme()).host(apiBase.host()).port(apiBase.port());
            }

            urlBuilder.addQueryParameter("h", screenHeight);
            urlBuilder.addQueryParameter("w", screenWidth);
            urlBuilder.addQueryParameter("model", Build.MODEL);
            urlBuilder.addQueryParameter("vendor", Build.MANUFACTURER);
            urlBuilder.addQueryParameter("sdk", String.valueOf(Build.VERSION.SDK_INT));
            urlBuilder.addQueryParameter("dpi", screenDensity);
            urlBuilder.addQueryParameter("sv", "1.0.0");
            urlBuilder.addQueryParameter("svn","V1.0.0");
            urlBuilder.addQueryParameter("pkg", "com.fenix.videoeditor.screenrecorder");
            urlBuilder.addQueryParameter("v", String.valueOf(120));
            urlBuilder.addQueryParameter("vn", "1.0.2");
            urlBuilder.addQueryParameter("lc", AppInfoUtils.getLc(context));
            // The token is URL-encoded here and added as already encoded, so OkHttp does not
            // encode it a second time.
            urlBuilder.addEncodedQueryParameter("tk", URLEncoder.encode(AppInfoUtils.getToken(context), "UTF-8"));
            urlBuilder.addQueryParameter("os", "android");

            String country = CountryUtil.getNetworkMcc(context);
            // The op parameter is left out when no network country code is available.
            if (!TextUtils.isEmpty(country)) {
                urlBuilder.addQueryParameter("op", country);
            }
            String lang = context.getString(R.string.fenix_current_language);
            urlBuilder.addQueryParameter("locale", lang);
            urlBuilder.addQueryParameter("lang", lang);

            urlBuilder.addQueryParameter("ntt", DeviceInfo.getNetworkType(context));

            urlBuilder.addQueryParameter("aid", androidId);

            // Rebuilds the request with the same method and body; only the url and the optional
            // header change.
            Request.Builder appRequest = request.newBuilder()
                    .method(request.method(), request.body())
                    .url(urlBuilder.build());

            String bduss = LiveToolsSettings.getInstance(FenixRecorderApplication.getAppContext()).getSsudb();
            // The bduss header is sent only when a stored value exists.
            if (!TextUtils.isEmpty(bduss)) {
                appRequest.addHeader("bduss", bduss);
            }

            return chain.proceed(appRequest.build());
        }
    }

    /**
     * Reads the device's Settings.Secure.ANDROID_ID through the content resolver.
     */
    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }


    // Uses a 5 second timeout for the Google Play product items request.
    class PayTimeoutInterceptor implements Interceptor {
        private PayTimeoutInterceptor() {}

        @Override
        public Response intercept(Interceptor.Chain chain) throws IOException {
            Request request = chain.request();
            // Matches by substring of the path, so any path containing this segment gets the 5
            // second connect timeout. Read and write timeouts stay at 15 seconds.
            Interceptor.Chain chainHandled = request.url().url().getPath().contains("/pay/getGooglePlayProductItems")
                    ? chain.withConnectTimeout(5, TimeUnit.SECONDS)
                    : chain;
            return chainHandled.proceed(request);
        }
    }
}
