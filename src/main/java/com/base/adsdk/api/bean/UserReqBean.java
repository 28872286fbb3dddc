package com.base.adsdk.api.bean;

import android.content.Context;
import android.os.Build;

import com.base.adsdk.api.SpUtils;

/**
 * The app's, the device's and the logged-in user's values that requests carry. Every field that
 * AppGateWayHeaderInterceptor sends starts as a non-null ASCII string.
 */
public class UserReqBean {
    private static final UserReqBean INSTANCE = new UserReqBean();

    /**
     * The WeChat app id. ProductConst.wxAppid copies it when ProductConst loads; the real id goes
     * here.
     */
    public String wchatAppId = "wx0000000000000000";
    public String product = "";
    public String channel = "";
    public String appVersion = "";
    public String sdkVersion = String.valueOf(Build.VERSION.SDK_INT);
    public String oaid = "";
    public String bdDid = "";
    public String userToken = "";
    public String userId = "";
    public String userName = "";
    /** The application context, set by loadReqBean. */
    public Context context;

    public static UserReqBean getInstance() {
        return INSTANCE;
    }

    /**
     * Restores the user that updReqBean kept last time.
     */
    public void loadReqBean(Context context) {
        this.context = context.getApplicationContext();
        userToken = SpUtils.getString(this.context, "userToken", userToken);
        userId = SpUtils.getString(this.context, "userId", userId);
        userName = SpUtils.getString(this.context, "userName", userName);
    }

    /**
     * Keeps the logged-in user across a restart.
     */
    public void updReqBean() {
        SpUtils.setString(context, "userToken", userToken);
        SpUtils.setString(context, "userId", userId);
        SpUtils.setString(context, "userName", userName);
    }
}
