package com.fenvatro.jzsx;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.base.adsdk.api.SpUtils;
import com.base.adsdk.api.bean.UserReqBean;
import com.fenvatro.jzsx.jsbg.JsBridge;
import com.fenvatro.jzsx.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import server.LocalBackend;

/**
 * Starts the app as Android would, with the local backend stand-in as its server, prints what it
 * shows and saves target/start-screen.png: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        LocalBackend backend = new LocalBackend(UserReqBean.getInstance().wchatAppId, "1900000001");
        backend.putSetting("342", "{\"corpId\":\"local-corp\",\"url\":\"https://work.weixin.qq.com/kfid/local\"}");
        ProductConst.hostUrl = backend.url();
        ProductConst.requestUrl = ProductConst.hostUrl + ProductConst.hostUrlMd;
        ProductConst.dxrequestUrl = ProductConst.hostUrl + "sqx_fast/";
        System.out.println("Backend stand-in at " + backend.url());

        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(BuildConfig.APPLICATION_ID);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog consent = ShadowDialog.getLatestDialog();
        System.out.println("Title: " + activity.getTitle());
        System.out.println("Page: " + shadowOf(MainActivity.webView).getLastLoadedUrl());
        printTexts(activity.getWindow().getDecorView());
        System.out.println("Dialog:");
        printTexts(consent.getWindow().getDecorView());
        saveScreen(activity.getWindow().getDecorView(), consent.getWindow().getDecorView());

        ((CheckBox) consent.findViewById(R.id.cb_agree)).setChecked(true);
        consent.findViewById(R.id.btn_agree).performClick();
        System.out.println("Agreed, remembered: "
                + SpUtils.getBoolean(activity, MainActivity.PREF_KEY_PRIVACY_ACCEPTED, false));

        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = "local-auth-code";
        entry.onResp(resp);
        for (int i = 0; i < 500 && !entry.isFinishing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("WeChat login -> page: " + shadowOf(MainActivity.webView).getLastLoadedUrl());
        System.out.println("User: " + UserReqBean.getInstance().userId + " " + UserReqBean.getInstance().userName);

        JsBridge bridge = (JsBridge) shadowOf(MainActivity.webView).getJavascriptInterface(JsBridge.NAME);
        System.out.println("Settings 342: " + bridge.getReq(ProductConst.dxrequestUrl + "app/common/type/342"));
        backend.stop();
    }

    private static void printTexts(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void saveScreen(View screen, View dialog) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        canvas.drawARGB(128, 0, 0, 0);
        canvas.translate((screen.getWidth() - dialog.getWidth()) / 2f, (screen.getHeight() - dialog.getHeight()) / 2f);
        dialog.draw(canvas);
        File file = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to " + file.getAbsolutePath());
    }
}
