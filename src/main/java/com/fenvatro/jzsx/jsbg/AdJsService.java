/*
 * Schedules interstitial ads, counts how many are open, and coordinates them with rewarded videos
 * whose events are reported back to the web page. All state is static and shared. One main-looper
 * Handler runs a repeating timer runnable and a delayed runnable that is armed when a rewarded
 * video closes or fails. showIst increments an open-interstitial counter, and its onClose and
 * onError callbacks decrement it. startIstTimer does nothing while a timer runnable exists, so
 * stopIstTimer must run first to restart the timing.
 */
package com.fenvatro.jzsx.jsbg;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.base.adsdk.ad.AdService;
import com.base.adsdk.ad.ListienerBack;
import com.base.adsdk.adzijian.AdCacheManager;
import com.base.adsdk.adzijian.ist.InsertCacheManager;
import com.fenvatro.jzsx.MainActivity;

import java.lang.reflect.Method;

public class AdJsService {

    /**
     * Gap between timer ticks: 30,000 ms.
     */
    private static final long IST_TIMER_INTERVAL_MS = 30 * 1000;
    /**
     * Wait after a rewarded video closes or errors before the interstitial flow resumes: 6,000 ms.
     */
    private static final long REWARD_TO_IST_DELAY_MS = 6 * 1000;
    /**
     * Upper bound on interstitials counted as open; showIst and the timer refuse to show more once
     * it is reached.
     */
    private static final int MAX_IST_ON_SCREEN = 8;
    /**
     * Bound to the main looper, so every posted runnable runs on the UI thread, and the static
     * fields are touched from that thread there.
     */
    private static final Handler istTimerHandler = new Handler(Looper.getMainLooper());
    /**
     * Non-null exactly while a timer runnable is scheduled; startIstTimer uses it as its
     * already-running guard.
     */
    private static Runnable istTimerRunnable;
    /**
     * Non-null while a delayed post-reward action is pending, so showRewardVideo can cancel it.
     */
    private static Runnable rewardCloseDelayedIstRunnable;
    /**
     * Set true by every startIstTimer call, including internal restarts, and cleared only by
     * stopIstTimerByUser.
     */
    private static boolean istTimerEnabledByUser = false;
    /**
     * Incremented before each SDK show and released by onClose or onError; it never goes below
     * zero.
     */
    private static int istOnScreenCount = 0;

    /**
     * The first tick fires one full interval after this call, not immediately.
     */
    public static void startIstTimer(MainActivity activity) {
        if (istTimerRunnable != null) {
            Log.d("AdJsService", "startIstTimer: 定时器已在执行中，忽略本次调用");
            return;
        }
        istTimerEnabledByUser = true;
        istTimerRunnable = new Runnable() {
            @Override
            public void run() {
                // A full screen still reschedules the runnable, so the timer keeps ticking and
                // retries 30 s later.
                if (istOnScreenCount >= MAX_IST_ON_SCREEN) {
                    Log.d("AdJsService", "istTimer: 当前屏幕上插屏已满 " + istOnScreenCount + "/" + MAX_IST_ON_SCREEN + "，本次跳过");
                    istTimerHandler.postDelayed(this, IST_TIMER_INTERVAL_MS);
                    return;
                }
                Log.d("AdJsService", "istTimer: 定时触发，准备调用 showIst (当前 " + istOnScreenCount + "/" + MAX_IST_ON_SCREEN + ")");
                try {
                    // The activity is captured when the timer starts; once it is finishing, each
                    // tick only logs, and the timer keeps rescheduling until stopIstTimer removes
                    // it.
                    if (activity != null && !activity.isFinishing()) {
                        showIst("", activity, false);
                    } else {
                        Log.w("AdJsService", "istTimer: Activity 已销毁，跳过本次插屏");
                    }
                } catch (Throwable e) {
                    Log.e("AdJsService", "istTimer: showIst 异常", e);
                }
                // Reschedules even after a caught exception, so one failed show does not end the
                // timer.
                istTimerHandler.postDelayed(this, IST_TIMER_INTERVAL_MS);
            }
        };
        istTimerHandler.postDelayed(istTimerRunnable, IST_TIMER_INTERVAL_MS);
        Log.d("AdJsService", "startIstTimer: 插屏定时器已开启，间隔 " + (IST_TIMER_INTERVAL_MS / 1000) + " 秒");
    }

    /**
     * Showing now and restarting the timer moves the next tick to 30 s after this show; called 20
     * s into an interval, the next tick comes 30 s later instead of 10 s later.
     */
    public static void showIstNowAndResetTimer(MainActivity activity) {
        if (activity == null || activity.isFinishing()) {
            Log.w("AdJsService", "showIstNowAndResetTimer: Activity 无效");
            return;
        }
        if (istOnScreenCount >= MAX_IST_ON_SCREEN) {
            Log.d("AdJsService", "showIstNowAndResetTimer: 当前屏幕上插屏已满 " + istOnScreenCount + "/" + MAX_IST_ON_SCREEN + "，不弹");
            return;
        }
        // Must come before startIstTimer; otherwise the guard sees the old runnable and the
        // interval is not reset.
        stopIstTimer();
        showIst("", activity, false);
        startIstTimer(activity);
        Log.d("AdJsService", "showIstNowAndResetTimer: 已弹插屏并重置 " + (IST_TIMER_INTERVAL_MS / 1000) + " 秒定时器");
    }

    /**
     * Nulling the reference after removeCallbacks lets a later startIstTimer schedule again; the
     * user flag is left unchanged.
     */
    public static void stopIstTimer() {
        if (istTimerRunnable != null) {
            istTimerHandler.removeCallbacks(istTimerRunnable);
            istTimerRunnable = null;
            Log.d("AdJsService", "stopIstTimer: 插屏定时器已暂停");
        }
    }

    public static void stopIstTimerByUser() {
        istTimerEnabledByUser = false;
        stopIstTimer();
    }

    public static boolean isIstTimerEnabledByUser() {
        return istTimerEnabledByUser;
    }

    /**
     * The zero floor means that if both onClose and onError fire for one ad, the count is not
     * pushed negative.
     */
    private static void decrementIstOnScreenCount() {
        if (istOnScreenCount > 0) {
            istOnScreenCount--;
            Log.d("AdJsService", "istOnScreenCount-- 当前 " + istOnScreenCount + "/" + MAX_IST_ON_SCREEN);
        }
    }


    /**
     * isLargeSplash is passed unchanged to the SDK's showAd.
     */
    public static void showIst(String data, MainActivity activity, boolean isLargeSplash) {
        Log.d("AdJsService", "showIst: 进入方法, isAct=" + isLargeSplash + " 当前 " + istOnScreenCount + "/" + MAX_IST_ON_SCREEN);
        if (activity == null || activity.isFinishing()) {
            Log.w("AdJsService", "showIst: mainActivity 无效，不展示插屏");
            return;
        }
        if (istOnScreenCount >= MAX_IST_ON_SCREEN) {
            Log.d("AdJsService", "showIst: 屏幕上插屏已满，不展示");
            return;
        }
        // Counts the slot before the SDK is asked to show, so a timer tick arriving meanwhile
        // already sees it taken; the slot is held until onClose or onError runs.
        istOnScreenCount++;
        ListienerBack listener = new ListienerBack() {
            @Override
            public void onClose(String data) {
                decrementIstOnScreenCount();
                Log.d("adSdk","onClose");
            }

            @Override
            public void onError() {
                decrementIstOnScreenCount();
                Log.d("adSdk","onError");
            }

            @Override
            public void onAdShow(String data) {
                Log.d("adSdk","onAdShow");
            }

            @Override
            public void onSuccessful(String msg1, String msg2, String msg3) {
                Log.d("adSdk",msg1+msg2+msg3);
            }

            @Override
            public void onRewardArrived(boolean isCheckReward, String ecpm) {
                Log.d("adSdk","onRewardArrived");
            }
        };
        InsertCacheManager.getInstance().showAd(activity, listener, isLargeSplash);
    }


    // 通过反射依次尝试调用插屏管理器上可能存在的关闭方法
    public static void closeIstIfShowing() {
        try {
            InsertCacheManager mgr = InsertCacheManager.getInstance();
            // getMethod finds only public no-argument methods, including inherited ones; the first
            // name that exists is invoked and the loop returns, so later names are never tried.
            String[] closeMethodNames = { "closeAd", "close", "dismiss", "destroy" };
            for (String name : closeMethodNames) {
                try {
                    Method m = mgr.getClass().getMethod(name);
                    m.invoke(mgr);
                    Log.d("AdJsService", "closeIstIfShowing: 已调用 " + name);
                    return;
                } catch (NoSuchMethodException ignored) { }
            }
        } catch (Throwable t) {
            Log.w("AdJsService", "closeIstIfShowing: " + t.getMessage());
        }
    }

    public static void showRewardVideo(MainActivity activity, boolean isAct, String data, boolean noSecondIst) {
        if (!noSecondIst) {
            stopIstTimer();
            closeIstIfShowing();
            if (rewardCloseDelayedIstRunnable != null) {
                istTimerHandler.removeCallbacks(rewardCloseDelayedIstRunnable);
                rewardCloseDelayedIstRunnable = null;
                Log.d("AdJsService", "showRewardVideo: 已取消「关闭后 5 秒弹插屏」");
            }
        }
        // In debug mode, the raw data argument is shown as a toast.
        if(AdService.getInstance().isDebug){
            Toast.makeText(AdService.getInstance().application, data, Toast.LENGTH_SHORT).show();
        }
        ListienerBack listener = new ListienerBack() {
            @Override
            public void onClose(String data) {
                Log.e("AdJsService", "onClose " + data);
                String msg = data != null ? data : "";
                // The message goes into a single-quoted JavaScript string literal exactly as
                // received.
                MainActivity.webView.loadUrl("javascript:rewardHuidiao('onClose','" + msg + "')");
                if (noSecondIst) {
                    return;
                }
                // Replaces any earlier pending reference; after the delay it shows one
                // interstitial and restarts the timer, so the next timed show is 30 s after that.
                rewardCloseDelayedIstRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // Cleared first, so a later showRewardVideo does not try to cancel a
                        // runnable that has already run.
                        rewardCloseDelayedIstRunnable = null;
                        if (activity != null && !activity.isFinishing()) {
                            AdJsService.showIst("", activity, false);
                            AdJsService.startIstTimer(activity);
                            Log.d("AdJsService", "激励广告关闭 5 秒后已弹插屏并重置定时器");
                        }
                    }
                };
                istTimerHandler.postDelayed(rewardCloseDelayedIstRunnable, REWARD_TO_IST_DELAY_MS);
            }

            @Override
            public void onError() {
                Log.e("AdJsService", "onError ");
                if (noSecondIst) {
                    return;
                }
                // On error, no interstitial is shown right away; the timer only restarts, so the
                // first timed show comes about 6 s + 30 s = 36 s after the error.
                rewardCloseDelayedIstRunnable = new Runnable() {
                    @Override
                    public void run() {
                        rewardCloseDelayedIstRunnable = null;
                        if (activity != null && !activity.isFinishing()) {
                            AdJsService.startIstTimer(activity);
                            Log.d("AdJsService", "激励广告错误，5 秒后恢复插屏定时器");
                        }
                    }
                };
                istTimerHandler.postDelayed(rewardCloseDelayedIstRunnable, REWARD_TO_IST_DELAY_MS);
            }

            @Override
            public void onAdShow(String data) {

            }

            @Override
            public void onSuccessful(String s, String s1, String s2) {

            }

            @Override
            public void onRewardArrived(boolean isCheckReward, String mEcpm) {
                Log.e("AdJsService", "onRewardArrived isRewardValid=" + isCheckReward + " mEcpm=" + mEcpm);
                String msg = mEcpm != null ? mEcpm : "";
                MainActivity.webView.loadUrl("javascript:rewardHuidiao('onRewardArrived','" + msg + "')");
            }
        };
        // Posts the SDK call to the UI thread, so this method may be called from a non-UI thread;
        // the listener and data are captured at call time.
        activity.runOnUiThread(() ->
            AdCacheManager.getInstance().showAd(activity, listener, isAct));
    }
}
