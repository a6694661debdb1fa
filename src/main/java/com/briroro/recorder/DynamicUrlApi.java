package com.briroro.recorder;

import com.briroro.recorder.ResponseBody;
import retrofit2.http.GET;
import retrofit2.http.Url;

public interface DynamicUrlApi {

    @GET
    RetrofitCall<ResponseBody> getByUrl(@Url String url);
}
