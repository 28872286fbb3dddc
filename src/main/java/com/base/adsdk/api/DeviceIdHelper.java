package com.base.adsdk.api;

import android.content.Context;
import android.provider.Settings;

import com.base.adsdk.api.bean.UserReqBean;

public class DeviceIdHelper {

    /**
     * The id that the device gives this app (Settings.Secure.ANDROID_ID; apps may no longer read
     * the IMEI), or "" before UserReqBean.loadReqBean or where the device gives none.
     */
    public static String getDeviceIMEI() {
        Context context = UserReqBean.getInstance().context;
        if (context == null) {
            return "";
        }
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id != null ? id : "";
    }
}
