/*
 * A Retrofit GET to ans2, with the channel sent as the key query parameter.
 */
package com.baidu.zxl.herodemo;

import okhttp3.ResponseBody;

import retrofit2.http.GET;
import retrofit2.http.Query;

import rx.Observable;

public interface Api {
    @GET("ans2")
    Observable<ResponseBody> getAnswers(@Query("key") String key);
}
