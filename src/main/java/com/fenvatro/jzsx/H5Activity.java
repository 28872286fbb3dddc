/*
 * Shows a full-screen WebView page. onCreate hides the action bar, makes the status bar
 * transparent, inflates activity_h5 and logs any extras it was given. initWebView then sets up the
 * WebView and loads the "url" extra, or DEFAULT_URL when that extra is absent. Back presses step
 * through the WebView history before leaving the screen, and onDestroy releases the WebView.
 */
package com.fenvatro.jzsx;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

public class H5Activity extends AppCompatActivity {
    static final String DEFAULT_URL = "http://www.pages.example/dx/indexa.html";
    public WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The action bar and the status bar are adjusted before super.onCreate and setContentView
        // run.
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        // 设置状态栏为透明
        getWindow().setStatusBarColor(android.graphics.Color.TRANSPARENT);
        super.onCreate(savedInstanceState);
        // 加载布局
        setContentView(R.layout.activity_h5);
        // 获取 Intent
        Intent intent = getIntent();
        // The key_string and key_int extras are only logged; key_int falls back to 0 when it is
        // absent.
        if (intent != null) {
            String receivedString = intent.getStringExtra("key_string");
            int receivedInt = intent.getIntExtra("key_int", 0);

            // 处理接收到的数据
            Log.d("H5Activity", "Received: " + receivedString + ", " + receivedInt);
        }

        // 初始化 WebView（假设布局中已有 WebView 控件）
        webView = findViewById(R.id.webView);
        // This must run after findViewById, because initWebView uses webView straight away.
        initWebView();

    }

    private void initWebView() {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);  // 启用 JavaScript

        // 其他可选配置
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setDomStorageEnabled(true);
        // File and content-provider access are both turned off for pages loaded in this WebView.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);

        // 加载页面（默认加载在线 URL）
        String receivedUrl = getIntent().getStringExtra("url");

        // 优先加载 receivedUrl，为空时才使用默认 URL
        String urlToLoad = (receivedUrl != null && !receivedUrl.isEmpty())
                ? receivedUrl
                : DEFAULT_URL;

        // A "url" extra that is null or empty is treated as missing, so DEFAULT_URL is loaded in
        // its place.
        loadRemoteUrl(urlToLoad);

        webView.setWebViewClient(new WebViewClient()); // 防止跳转到系统浏览器
    }

    // 加载在线 URL
    private void loadRemoteUrl(String url) {
        webView.loadUrl(url);
    }

    // 加载本地 HTML 文件
    private void loadLocalHtml(String fileName) {
        webView.loadUrl("file:///android_asset/" + fileName);
    }


    @Override
    public void onBackPressed() {
        // Each back press goes back one page in the WebView history. The activity only closes once
        // there is no earlier page to return to.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Setting the field to null after destroy means a second pass through onDestroy cannot
        // call destroy on the released instance.
        if (webView != null) {
            webView.destroy(); // 销毁 WebView
            webView = null;
        }

    }
}
