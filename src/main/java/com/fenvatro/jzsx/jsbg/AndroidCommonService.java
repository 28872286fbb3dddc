/*
 * Serves requests from the web page: it opens a URL in an external app, and it runs a self-update.
 * The self-update compares a version code from the server with the installed one and downloads the
 * package on a worker thread. It then checks the package against the installed app's package name
 * and signatures and launches the system installer. Progress goes to a page-supplied JavaScript
 * function as a status ('no_update', 'error' or 'installing'), a message and an empty third
 * argument, together with a toast. Network and file work run off the main thread; installing and
 * error reporting after the download are posted back with runOnUiThread.
 */
package com.fenvatro.jzsx.jsbg;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.fenvatro.jzsx.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;

public class AndroidCommonService {


    // 打开浏览器
    public static void openBrowser(MainActivity activity, String data) {
        // Any exception, including a malformed URI or a failed launch, ends in a log and a toast,
        // not a crash.
        try {
            // 检查URL是否有效
            if (data == null || data.trim().isEmpty()) {
                Toast.makeText(activity, "网址不能为空", Toast.LENGTH_SHORT).show();
                return;
            }
            // 处理URL格式
            String url = data;
            // 如果URL不是以http://、https://、weixin://或mqqopensdkapi://开头，自动添加http://
            if (!url.startsWith("http://") && !url.startsWith("https://") && !url.startsWith("weixin://") && !url.startsWith("mqqopensdkapi://")) {
                url = "http://" + url;
            }
            // 创建Intent，尝试打开浏览器
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            // Needed because the target app is started as a separate task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // 检查是否有应用可以处理这个Intent
            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivity(intent);
                Log.d("Browser", "打开浏览器: " + url);
            } else {
                Toast.makeText(activity, "没有找到可以打开网页的应用", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Log.e("Browser", "打开浏览器失败", e);
            Toast.makeText(activity, "打开浏览器失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }


    // 相册请求码
    private static final int GALLERY_REQUEST_CODE = 1003;

    /**
     * 检查并下载APK：先检查版本，如果服务器版本更高则下载新版本
     *
     * @param activity 主Activity
     * @param data     服务器版本号字符串（JS会传递过来）
     * @param apk      APK下载地址
     * @param callback JS回调函数名，用于返回下载状态和结果
     */
    public static void checkAndDownloadApk(MainActivity activity, String data, String apk, String callback) {
        try {
            // 1. 获取当前版本号
            int currentVersionCode = getCurrentVersionCode(activity);

            // 2. 获取服务器版本号（将DATA转换为整数）
            int serverVersionCode = Integer.parseInt(data);

            Log.d("APKUpdate", "当前版本: " + currentVersionCode + ", 服务器版本: " + serverVersionCode);

            // 3. 比较版本号
            if (serverVersionCode > currentVersionCode) {
                // 服务器版本更高，开始下载
                downloadApk(activity, apk, callback);
            } else {
                // 无更新版本，无需下载
                if (callback != null && !callback.isEmpty()) {
                    // The callback name is placed into the script verbatim and called as a
                    // function.
                    String jsCode = "javascript:" + callback + "('no_update', '已是最新版本', '')";
                    MainActivity.webView.loadUrl(jsCode);
                }
                Toast.makeText(activity, "已是最新版本", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Log.e("APKUpdate", "检查版本失败", e);
            if (callback != null && !callback.isEmpty()) {
                String jsCode = "javascript:" + callback + "('error', '检查版本失败', '')";
                MainActivity.webView.loadUrl(jsCode);
            }
            Toast.makeText(activity, "检查版本失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 下载APK文件
     */
    public static void downloadApk(MainActivity activity, String apkUrl, String callback) {
        // 在后台线程中下载
        try {
            // The download runs on a new plain thread, so each call starts its own independent
            // download.
            new Thread(() -> {
            try {
                Log.d("APKUpdate", "开始下载APK: " + apkUrl);

                // 创建URL连接
                URL url = new URL(apkUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                // A 10 s connect timeout and a 30 s per-read timeout; either one raises an
                // exception that reaches the 'error' path.
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(30000);

                // 获取输入流
                InputStream inputStream = connection.getInputStream();

                // 创建目标文件及其所在目录
                File apkFile = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "update.apk");
                if (!apkFile.getParentFile().exists()) {
                    apkFile.getParentFile().mkdirs();
                }

                // 写入文件
                FileOutputStream outputStream = new FileOutputStream(apkFile);
                // The finally block closes the file, the stream and the connection even when a
                // read or write fails midway.
                try {
                    byte[] buffer = new byte[8192];
                    int bytesRead;
                    while ((bytesRead = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, bytesRead);
                    }
                } finally {
                    outputStream.close();
                    inputStream.close();
                    connection.disconnect();
                }

                Log.d("APKUpdate", "APK下载完成: " + apkFile.getAbsolutePath());

                // Checked only after the file is complete; on a mismatch the file is deleted and
                // the SecurityException is reported through the same 'error' callback.
                if (!isSignedAsCurrentApp(activity, apkFile)) {
                    apkFile.delete();
                    throw new SecurityException("安装包校验失败");
                }

                // 在主线程中安装APK
                activity.runOnUiThread(() -> {
                    installApk(activity, apkFile, callback);
                });

            } catch (Exception e) {
                Log.e("APKUpdate", "下载APK失败", e);
                activity.runOnUiThread(() -> {
                    if (callback != null && !callback.isEmpty()) {
                        String jsCode = "javascript:" + callback + "('error', '下载失败: " + e.getMessage() + "', '')";
                        MainActivity.webView.loadUrl(jsCode);
                    }
                    Toast.makeText(activity, "下载失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                });
            }
            }).start();
        } catch (Exception e) {
            Log.e("APKUpdate", "下载APK异常", e);
            Toast.makeText(activity, "下载失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 安装APK文件
     */
    private static void installApk(MainActivity activity, File apkFile, String callback) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The authority must match the FileProvider declared for this app, and the
            // read-permission flag lets the installer open the content URI.
            Uri apkUri = FileProvider.getUriForFile(activity, "com.fenvatro.jzsx.fileprovider", apkFile);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // 'installing' is reported once the installer screen is launched, not when
            // installation finishes.
            activity.startActivity(intent);
            Log.d("APKUpdate", "开始安装APK");

            // 通知JavaScript安装开始
            if (callback != null && !callback.isEmpty()) {
                String jsCode = "javascript:" + callback + "('installing', '正在安装', '')";
                MainActivity.webView.loadUrl(jsCode);
            }

            Toast.makeText(activity, "开始安装新版本", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Log.e("APKUpdate", "安装APK失败", e);
            if (callback != null && !callback.isEmpty()) {
                String jsCode = "javascript:" + callback + "('error', '安装失败: " + e.getMessage() + "', '')";
                MainActivity.webView.loadUrl(jsCode);
            }
            Toast.makeText(activity, "安装失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 确认安装包与当前应用包名和签名一致
     */
    @SuppressWarnings("deprecation")
    private static boolean isSignedAsCurrentApp(MainActivity activity, File apkFile) {
        PackageManager pm = activity.getPackageManager();
        // Rejects a package whose archive cannot be parsed, whose package name differs from this
        // app's, or that has no signatures.
        PackageInfo archiveInfo = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (archiveInfo == null || !activity.getPackageName().equals(archiveInfo.packageName)
                || archiveInfo.signatures == null || archiveInfo.signatures.length == 0) {
            return false;
        }
        try {
            PackageInfo installedInfo = pm.getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
            if (installedInfo.signatures == null || installedInfo.signatures.length == 0) {
                return false;
            }
            // Compares as sets, so order and duplicates do not matter, but the signer sets must be
            // exactly equal; a package with one extra signer fails.
            return new HashSet<>(Arrays.asList(installedInfo.signatures))
                    .equals(new HashSet<>(Arrays.asList(archiveInfo.signatures)));
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("APKUpdate", "获取签名失败", e);
            return false;
        }
    }

    /**
     * 获取当前应用版本号
     */
    private static int getCurrentVersionCode(MainActivity activity) {
        try {
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("APKUpdate", "获取版本号失败", e);
            // Returns 0 on failure, so any positive server version code then triggers a download.
            return 0;
        }
    }
}
