/*
 * Issues a GET to whatever full or relative URL the caller passes.
 */
package com.briroro.recorder;

import retrofit2.Call;
import okhttp3.ResponseBody;
import retrofit2.http.GET;
import retrofit2.http.Url;
import retrofit2.Call;

public interface DynamicUrlApi {

    @GET
    Call<ResponseBody> getByUrl(@Url String url);
}
