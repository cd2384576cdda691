package com.baidu.zxl.herodemo;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;

public class Network {
    private static Api api;

    /**
     * The answer server's base URL comes from the system property answer.server; by default it is
     * this machine, where stubs/AnswerServer.java listens.
     */
    public static Api getApi() {
        if (api == null) {
            api = new Retrofit.Builder()
                    .baseUrl(System.getProperty("answer.server", "http://localhost:8765/"))
                    .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                    .build()
                    .create(Api.class);
        }
        return api;
    }
}
