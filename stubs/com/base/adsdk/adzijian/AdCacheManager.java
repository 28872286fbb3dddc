// Stand-in for the ad SDK's rewarded video (not served here; ads are not rebuilt): it shows no
// ad, and reports on the main thread what a fully watched rewarded ad reports.
package com.base.adsdk.adzijian;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.base.adsdk.ad.ListienerBack;

public class AdCacheManager {
    private static final AdCacheManager INSTANCE = new AdCacheManager();
    /** No real ad is sold, so the reward carries an eCPM of 0. */
    private static final String ECPM = "0";

    public static AdCacheManager getInstance() {
        return INSTANCE;
    }

    public void showAd(Activity activity, ListienerBack listener, boolean isAct) {
        Handler main = new Handler(Looper.getMainLooper());
        main.post(() -> listener.onAdShow(""));
        main.post(() -> listener.onRewardArrived(true, ECPM));
        main.post(() -> listener.onClose(""));
    }
}
