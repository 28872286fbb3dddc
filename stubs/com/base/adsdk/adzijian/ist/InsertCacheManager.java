// Stand-in for the ad SDK's interstitials (not served here; ads are not rebuilt): it shows no
// ad, reports each one shown, and keeps it open until closeAd().
package com.base.adsdk.adzijian.ist;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.base.adsdk.ad.ListienerBack;

import java.util.ArrayList;
import java.util.List;

public class InsertCacheManager {
    private static final InsertCacheManager INSTANCE = new InsertCacheManager();
    private final List<ListienerBack> open = new ArrayList<>();

    public static InsertCacheManager getInstance() {
        return INSTANCE;
    }

    public void showAd(Activity activity, ListienerBack listener, boolean isLargeSplash) {
        synchronized (open) {
            open.add(listener);
        }
        new Handler(Looper.getMainLooper()).post(() -> listener.onAdShow(""));
    }

    /** Closes every interstitial still open. */
    public void closeAd() {
        List<ListienerBack> closing;
        synchronized (open) {
            closing = new ArrayList<>(open);
            open.clear();
        }
        for (ListienerBack listener : closing) {
            listener.onClose("");
        }
    }
}
