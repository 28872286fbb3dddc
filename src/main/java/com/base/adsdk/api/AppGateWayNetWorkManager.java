package com.base.adsdk.api;

import com.fenvatro.jzsx.ProductConst;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

/**
 * Builds the Retrofit that every call to the app's server goes through.
 */
public class AppGateWayNetWorkManager {
    private static final AppGateWayNetWorkManager INSTANCE = new AppGateWayNetWorkManager();

    private final OkHttpClient client = new OkHttpClient.Builder()
            .addInterceptor(new AppGateWayHeaderInterceptor())
            .build();

    public static AppGateWayNetWorkManager getWayNetWorkManage() {
        return INSTANCE;
    }

    /**
     * ProductConst.hostUrl is read on each call, so a changed host reaches later calls.
     */
    public Retrofit initRetrofit() {
        return new Retrofit.Builder()
                .baseUrl(ProductConst.hostUrl)
                .client(client)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
    }
}
