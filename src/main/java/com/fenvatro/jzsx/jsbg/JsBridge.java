/*
 * Exposes native services to the page. Each @JavascriptInterface method forwards its arguments to
 * a static service or to MainActivity, and returns a value where the page needs one synchronously.
 * The WebView calls these methods on its own background thread. Calls that touch views or start
 * activities are therefore wrapped in activity.runOnUiThread, while the rest run on that thread.
 * Later results go back to the page through activity.callPage, using the callback name the page
 * passed.
 */
package com.fenvatro.jzsx.jsbg;

import android.webkit.JavascriptInterface;

import com.alibaba.fastjson.JSON;
import com.base.adsdk.rsp.WxPayReq;
import com.fenvatro.jzsx.ClipboardHelper;
import com.fenvatro.jzsx.MainActivity;
import com.fenvatro.jzsx.utils.EmulatorDetector;
import com.fenvatro.jzsx.utils.SignatureValidator;
import com.fenvatro.jzsx.wxapi.WxPayService;
import com.fenvatro.jzsx.wxutils.WeChat;

/**
 * The object that MainActivity puts on its WebView as window.Android: each method hands the
 * page's call to the service of the same name. Results reach the page as the services send them,
 * or as the return value.
 */
public class JsBridge {
    /**
     * The global name the page calls through. MainActivity registers the bridge under it, and the
     * tests look it up by it.
     */
    public static final String NAME = "Android";

    private final MainActivity activity;

    public JsBridge(MainActivity activity) {
        this.activity = activity;
    }

    // Ads

    @JavascriptInterface
    public void showRewardVideo(boolean isAct, String data, boolean noSecondIst) {
        AdJsService.showRewardVideo(activity, isAct, data, noSecondIst);
    }

    @JavascriptInterface
    public void showIst(String data, boolean isLargeSplash) {
        // Showing an interstitial touches views, so it is posted to the UI thread. The page's call
        // returns before the ad appears.
        activity.runOnUiThread(() -> AdJsService.showIst(data, activity, isLargeSplash));
    }

    @JavascriptInterface
    public void startIstTimer() {
        AdJsService.startIstTimer(activity);
    }

    @JavascriptInterface
    public void stopIstTimerByUser() {
        AdJsService.stopIstTimerByUser();
    }

    @JavascriptInterface
    public void showIstNowAndResetTimer() {
        activity.runOnUiThread(() -> AdJsService.showIstNowAndResetTimer(activity));
    }

    @JavascriptInterface
    public boolean isIstTimerEnabledByUser() {
        // Returned synchronously, so the page reads the user's timer choice at once.
        return AdJsService.isIstTimerEnabledByUser();
    }

    // Browser, update, reward page

    @JavascriptInterface
    public void openBrowser(String url) {
        activity.runOnUiThread(() -> AndroidCommonService.openBrowser(activity, url));
    }

    @JavascriptInterface
    public void checkAndDownloadApk(String version, String apkUrl, String callback) {
        activity.runOnUiThread(() -> AndroidCommonService.checkAndDownloadApk(activity, version, apkUrl, callback));
    }

    @JavascriptInterface
    public void openRewardActivity(String callback) {
        activity.runOnUiThread(() -> activity.openRewardActivity(callback));
    }

    // Audio: the listener's events go to callback as ('start' | 'complete' | 'error', message, audioId).

    @JavascriptInterface
    public String playAudio(String configJson, String callback) {
        // The string from AudioPlayerService.playAudio goes back to the page at once. The listener
        // reports later events through callPage, which posts to the UI thread, so those events may
        // fire on any thread.
        return AudioPlayerService.playAudio(activity, configJson, new AudioPlayerService.AudioPlayerListener() {
            @Override
            public void onPlayStart(String audioId) {
                activity.callPage(callback, "start", "", audioId);
            }

            @Override
            public void onPlayComplete(String audioId) {
                activity.callPage(callback, "complete", "", audioId);
            }

            @Override
            public void onPlayError(String audioId, String errorMsg) {
                // errorMsg goes in the message slot and the id stays in data, so audioId sits in
                // the same position in all three events.
                activity.callPage(callback, "error", errorMsg, audioId);
            }
        });
    }

    @JavascriptInterface
    public boolean pauseAudio(String audioId) {
        return AudioPlayerService.pauseAudio(audioId);
    }

    @JavascriptInterface
    public boolean resumeAudio(String audioId) {
        return AudioPlayerService.resumeAudio(audioId);
    }

    @JavascriptInterface
    public boolean stopAudio(String audioId) {
        return AudioPlayerService.stopAudio(audioId);
    }

    @JavascriptInterface
    public int stopAllAudios() {
        return AudioPlayerService.stopAllAudios();
    }

    @JavascriptInterface
    public boolean setVolume(String audioId, float volume) {
        return AudioPlayerService.setVolume(audioId, volume);
    }

    @JavascriptInterface
    public String getAudioStatus(String audioId) {
        return AudioPlayerService.getAudioStatus(audioId);
    }

    @JavascriptInterface
    public boolean isPlaying(String audioId) {
        return AudioPlayerService.isPlaying(audioId);
    }

    // Images

    @JavascriptInterface
    public void downloadImageToGallery(String imageUrl, String callback) {
        ImageService.downloadImageToGallery(activity, imageUrl, callback);
    }

    @JavascriptInterface
    public void chooseImage(int maxCount, String callback) {
        // The picked images come back through MainActivity.onActivityResult under
        // ImageService.GALLERY_REQUEST_CODE and reach the page through sendPickedImages.
        ImageService.chooseImage(activity, maxCount, callback);
    }

    /** The saved image's address, or the failure, goes to callback as ('success' | 'error', message, path). */
    @JavascriptInterface
    public void receiveChunk(int chunkIndex, int totalChunks, String chunk, String filename, String callback) {
        // The lambda turns SaveImageService's (callbackId, success, message) answer into a page
        // call. On success, message holds the path: it moves to data, and a fixed text becomes the
        // message. On failure, message stays as the message and data is empty. So success with
        // "/a.png" gives callback('success', fixed text, '/a.png').
        SaveImageService.receiveChunk(activity, chunkIndex, totalChunks, chunk, filename, callback,
                (callbackId, success, message) -> activity.callPage(callbackId, success ? "success" : "error",
                        success ? "图片已保存" : message, success ? message : ""));
    }

    // WeChat

    @JavascriptInterface
    public void wxLogin() {
        WeChat.getInstance().wxLogin(activity);
    }

    @JavascriptInterface
    public void wxTixian(double amt) {
        WxTixianService.wxTixian(activity, amt);
    }

    @JavascriptInterface
    public void sendWxPay(String payJson) {
        // fastjson binds the page's JSON onto WxPayReq by property name. Malformed JSON makes
        // parseObject throw before WxPayService is reached.
        WxPayService.sendWxPay(JSON.parseObject(payJson, WxPayReq.class), activity);
    }

    @JavascriptInterface
    public void openWeChatCustomerService(String corpId, String url) {
        // Posted to the UI thread because it starts another app's screen. openWxKfu below runs on
        // the bridge thread.
        activity.runOnUiThread(() -> WxInterface.openWeChatCustomerService(activity, corpId, url));
    }

    @JavascriptInterface
    public void openWxKfu() {
        WxInterface.openWxKfu(activity);
    }

    @JavascriptInterface
    public String getReq(String url) {
        // The page's JavaScript waits for this synchronous call until WxInterface returns the
        // string.
        return WxInterface.getReq(url);
    }

    // Device checks

    @JavascriptInterface
    public boolean isAppInstalled(String packageName) {
        // This check and those below only return a boolean or a string and touch no views, so they
        // run directly on the bridge thread.
        return WxTixianService.isAppInstalled(activity, packageName);
    }

    @JavascriptInterface
    public boolean openApp(String packageName) {
        return WxTixianService.openApp(activity, packageName);
    }

    @JavascriptInterface
    public boolean isUsbDebugEnabled() {
        return WxTixianService.isUsbDebugEnabled(activity);
    }

    @JavascriptInterface
    public boolean isRooted() {
        return WxTixianService.isRooted();
    }

    @JavascriptInterface
    public boolean isRootedByPackage() {
        return WxTixianService.isRootedByPackage(activity);
    }

    @JavascriptInterface
    public boolean isEmulator() {
        return EmulatorDetector.isEmulator(activity);
    }

    @JavascriptInterface
    public boolean validateSignature() {
        return SignatureValidator.validateSignature(activity);
    }

    @JavascriptInterface
    public String getAppSignatureSha256() {
        return SignatureValidator.getAppSignatureSha256(activity);
    }

    @JavascriptInterface
    public String getAppSignatureSha1() {
        return SignatureValidator.getAppSignatureSha1(activity);
    }

    @JavascriptInterface
    public String getAppSignatureMd5() {
        return SignatureValidator.getAppSignatureMd5(activity);
    }

    // Location and clipboard

    /** The location JSON, or {"error": code}, goes to callback(json). */
    @JavascriptInterface
    public void getLocation(String callback) {
        // MainActivity.getLocation may show dialogs, so it is posted. The callback is kept until
        // the permission answer arrives.
        activity.runOnUiThread(() -> activity.getLocation(callback));
    }

    @JavascriptInterface
    public String getClipboardText() {
        return ClipboardHelper.getClipboardText(activity);
    }

    @JavascriptInterface
    public String getClipboardTextWithRetry(int maxRetries, long retryDelayMs) {
        // The page's script waits for the whole call, every retry and delay included.
        return ClipboardHelper.getClipboardTextWithRetry(activity, maxRetries, retryDelayMs);
    }
}
