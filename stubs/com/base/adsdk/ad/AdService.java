// Stand-in for the ad SDK (not served here): its settings object.
package com.base.adsdk.ad;

import android.app.Application;

public class AdService {
    private static final AdService INSTANCE = new AdService();

    public boolean isDebug;
    public Application application;

    public static AdService getInstance() {
        return INSTANCE;
    }
}
