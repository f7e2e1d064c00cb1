/*
 * Builds one shared Retrofit client at class load and hands out ChatApi proxies that parse JSON
 * with Gson and return RxJava Observables.
 */
package cn.galrator.oldchat.network;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClient {

    /**
     * Built once for the whole process; the base URL comes from the system property
     * "oldchat.api.url" when set, otherwise the built-in default.
     */
    private static Retrofit retrofit = new Retrofit.Builder()
            .baseUrl(System.getProperty("oldchat.api.url", "http://203.0.113.10:7002/"))
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
            .build();

    /**
     * Each call makes a new proxy, but all proxies share the same Retrofit configuration.
     */
    public static ChatApi getApi() {
        return retrofit.create(ChatApi.class);
    }
}
