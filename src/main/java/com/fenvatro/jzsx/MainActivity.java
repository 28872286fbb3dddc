/*
 * Hosts the app's page in a WebView wired to native code. onCreate fills UserReqBean, sets up ads
 * and WeChat, adds JsBridge and UserFundInterface, loads the page, and asks for privacy consent on
 * first start. Requests that need another activity or a permission keep the page's callback name
 * in a field. onActivityResult or onRequestPermissionsResult later sends the result to that
 * callback through a javascript: URL. webView is static, so the tests reach it without the
 * activity.
 */
package com.fenvatro.jzsx;

import android.Manifest;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.base.adsdk.ad.AdService;
import com.base.adsdk.api.SpUtils;
import com.base.adsdk.api.bean.UserReqBean;
import com.fenvatro.jzsx.databinding.ActivityMainBinding;
import com.fenvatro.jzsx.jsbg.AdJsService;
import com.fenvatro.jzsx.jsbg.AudioPlayerService;
import com.fenvatro.jzsx.jsbg.ImageService;
import com.fenvatro.jzsx.jsbg.JsBridge;
import com.fenvatro.jzsx.jsbg.UserFundInterface;
import com.fenvatro.jzsx.jsbg.WxTixianService;
import com.fenvatro.jzsx.utils.LocationHelper;
import com.fenvatro.jzsx.utils.LocationPermissionRationaleDialog;
import com.fenvatro.jzsx.utils.PermissionExplanationDialog;
import com.fenvatro.jzsx.utils.PrivacyAgreementDialog;
import com.fenvatro.jzsx.wxutils.WeChat;

import org.json.JSONArray;

/**
 * The launcher: the app's H5 page in a WebView, with the native services on its JavaScript
 * bridge.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Key in SpUtils' file that becomes true once the user agrees. onCreate shows the consent
     * dialog while it is false or missing.
     */
    public static final String PREF_KEY_PRIVACY_ACCEPTED = "privacy_agreement_accepted";
    /**
     * These codes and ImageService.GALLERY_REQUEST_CODE must stay distinct, since onActivityResult
     * tells results apart by code alone.
     */
    private static final int REWARD_REQUEST_CODE = 1004;
    private static final int LOCATION_REQUEST_CODE = 1005;

    public static WebView webView;
    /**
     * The callback and limit of the pending image pick. sendPickedImages reads both when the
     * gallery returns.
     */
    public String currentImageCallback;
    public int currentMaxCount;
    /**
     * Only the latest request's callback is kept, so a second request made before the first
     * returns takes over the answer.
     */
    private String rewardCallback;
    private String locationCallback;
    private PermissionExplanationDialog locationExplanationDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityMainBinding binding = ActivityMainBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        UserReqBean userReqBean = UserReqBean.getInstance();
        userReqBean.product = ProductConst.product;
        userReqBean.channel = ProductConst.channel;
        userReqBean.appVersion = ProductConst.appversion;
        // loadReqBean also stores the application context that DeviceIdHelper needs, and restores
        // the saved user over the empty defaults.
        userReqBean.loadReqBean(this);
        AdService.getInstance().isDebug = ProductConst.isDebug;
        AdService.getInstance().application = getApplication();
        WeChat.getInstance().initialize(this);

        webView = binding.webView;
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        webView.setWebViewClient(new WebViewClient());
        webView.addJavascriptInterface(new JsBridge(this), JsBridge.NAME);
        webView.addJavascriptInterface(new UserFundInterface(), "UserFundInterface");
        webView.loadUrl(H5Activity.DEFAULT_URL);

        binding.btnCallUniapp.setOnClickListener(v -> startActivity(new Intent(this, H5Activity.class)));

        // No shown code stores false, so once the user agrees the dialog does not show again.
        // Disagree closes the activity.
        if (!SpUtils.getBoolean(getApplication(), PREF_KEY_PRIVACY_ACCEPTED, false)) {
            new PrivacyAgreementDialog(this)
                    .setPrivacyPolicyUrl(ProductConst.privacyPolicyUrl)
                    .setUserAgreementUrl(ProductConst.userAgreementUrl)
                    .setOnAgreeListener(() -> SpUtils.setBoolean(getApplication(), PREF_KEY_PRIVACY_ACCEPTED, true))
                    .setOnDisagreeListener(this::finish)
                    .show();
        }
    }

    /** Calls callback('status', 'message', 'data') on the page, on the main thread. */
    public void callPage(String callback, String status, String message, String data) {
        if (callback == null || callback.isEmpty()) {
            return;
        }
        // Only message and data go through escapeJsString; callback and status are inserted as
        // they are. For example, callPage("cb", "success", "", "x") loads javascript:cb('success',
        // '', 'x').
        String js = "javascript:" + callback + "('" + status + "', '" + WxTixianService.escapeJsString(message)
                + "', '" + WxTixianService.escapeJsString(data) + "')";
        // Bridge calls arrive off the main thread and loadUrl must run on it, so the load is
        // posted.
        runOnUiThread(() -> webView.loadUrl(js));
    }

    /** Opens RewardActivity; its result_key goes to callback. */
    public void openRewardActivity(String callback) {
        rewardCallback = callback;
        startActivityForResult(new Intent(this, RewardActivity.class), REWARD_REQUEST_CODE);
    }

    /** The last known location's JSON (or an error JSON) goes to callback, after the rationale and the permission. */
    public void getLocation(String callback) {
        locationCallback = callback;
        // Once the rationale has been accepted, its dialog is skipped. Otherwise the dialog leads
        // either to the permission request or straight to sendLocation.
        if (SpUtils.getBoolean(getApplication(), LocationPermissionRationaleDialog.PREF_KEY_ACCEPTED, false)) {
            runOnUiThread(this::requestLocationPermission);
        } else {
            new LocationPermissionRationaleDialog(this, this::requestLocationPermission, this::sendLocation).show();
        }
    }

    private void requestLocationPermission() {
        String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        // Kept in a field so that onRequestPermissionsResult can dismiss it when the system
        // answers.
        locationExplanationDialog = new PermissionExplanationDialog(this, getString(R.string.location_rationale_message))
                .setPermissionRequestAction(() -> ActivityCompat.requestPermissions(this, permissions, LOCATION_REQUEST_CODE));
        locationExplanationDialog.show();
    }

    private void sendLocation() {
        // The JSON goes in unquoted, so the page's callback receives an object, as in cb({...}).
        webView.loadUrl("javascript:" + locationCallback + "(" + LocationHelper.getLastKnownLocationJson(this) + ")");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == LOCATION_REQUEST_CODE) {
            // grantResults is not read: sendLocation runs whether or not the permission was
            // granted, and LocationHelper's JSON reports whatever it could get.
            locationExplanationDialog.dismiss();
            sendLocation();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A pick that did not return RESULT_OK is passed on as null, which sendPickedImages
        // reports as cancel.
        if (requestCode == ImageService.GALLERY_REQUEST_CODE) {
            sendPickedImages(resultCode == RESULT_OK ? data : null);
        } else if (requestCode == REWARD_REQUEST_CODE) {
            // success needs both RESULT_OK and a result_key extra. Anything else, such as a system
            // back that leaves RESULT_CANCELED, is reported as cancel.
            String result = resultCode == RESULT_OK && data != null ? data.getStringExtra("result_key") : null;
            if (result != null) {
                callPage(rewardCallback, "success", "", result);
            } else {
                callPage(rewardCallback, "cancel", "已取消", "");
            }
        }
    }

    /** Each picked image, as a data URL, goes to currentImageCallback in one JSON array. */
    private void sendPickedImages(Intent data) {
        if (data == null) {
            callPage(currentImageCallback, "cancel", "用户取消选择", "");
            return;
        }
        JSONArray images = new JSONArray();
        ClipData clipData = data.getClipData();
        // A multi-select answer comes as ClipData, a single pick as getData. The loop stops once
        // currentMaxCount images are kept: with a limit of 3 and 5 picked, it reads items until
        // three have converted, skipping any that fail.
        if (clipData != null) {
            for (int i = 0; i < clipData.getItemCount() && images.length() < currentMaxCount; i++) {
                addImage(images, clipData.getItemAt(i).getUri());
            }
        } else if (data.getData() != null) {
            addImage(images, data.getData());
        }
        // error is sent only when none of the picked images converted.
        if (images.length() > 0) {
            callPage(currentImageCallback, "success", "", images.toString());
        } else {
            callPage(currentImageCallback, "error", "获取图片失败", "");
        }
    }

    private void addImage(JSONArray images, Uri uri) {
        ImageService.ImageData imageData = ImageService.getImageDataFromURI(this, uri);
        if (imageData != null && imageData.base64Data != null) {
            images.put(imageData.base64Data);
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the audio players and stops the ad timer so that neither keeps running after
        // the activity is gone.
        AudioPlayerService.releaseAll(this);
        AdJsService.stopIstTimer();
        super.onDestroy();
    }
}
