/*
 * Copies each request passing through the OkHttp chain, adds app, user and device identifiers as
 * headers taken from the shared UserReqBean instance, the device brand, the mobile IP and the
 * IMEI, then sends the copy on.
 */
package com.base.adsdk.api;

import android.os.Build;

import com.base.adsdk.ad.MacAddressUtil;
import com.base.adsdk.api.bean.UserReqBean;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Adds the common app, user and device headers to every outgoing request.
 */
public class AppGateWayHeaderInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request oldRequest = chain.request();

        // addHeader appends rather than replaces, so a header already on the request gets a second
        // value; method() carries over the original method and body.
        Request.Builder builder = oldRequest.newBuilder()
                .addHeader("product", UserReqBean.getInstance().product)
                .addHeader("authToken", UserReqBean.getInstance().userToken)
                .addHeader("channel", UserReqBean.getInstance().channel)
                .addHeader("oaid", UserReqBean.getInstance().oaid)
                .addHeader("sdkVersion", UserReqBean.getInstance().sdkVersion)
                .addHeader("appVersion", UserReqBean.getInstance().appVersion)
                .addHeader("brand", Build.BRAND)
                .addHeader("ipcl", MacAddressUtil.getMobileIp())
                .addHeader("bd_did", UserReqBean.getInstance().bdDid)
                .addHeader("imei", DeviceIdHelper.getDeviceIMEI())
                .addHeader("userId", UserReqBean.getInstance().userId)
                .addHeader("os", "android")
                .method(oldRequest.method(), oldRequest.body());

        // Only the rebuilt request goes down the chain, so later interceptors and the server see
        // the added headers.
        return chain.proceed(builder.build());
    }
}
