package com.briroro.recorder;

import com.briroro.recorder.ResponseBody;
import retrofit2.http.GET;
import retrofit2.http.Url;
import retrofit2.Call;

public interface DynamicUrlApi {

    @GET
    Call<ResponseBody> getByUrl(@Url String url);
}
