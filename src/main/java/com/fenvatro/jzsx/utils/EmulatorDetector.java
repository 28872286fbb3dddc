/*
 * Decides whether the app is running on an emulator by chaining eight heuristics with a
 * short-circuit OR. The heuristics cover build strings, marker files, getprop output, telephony
 * values, hardware features, /proc/cpuinfo, ifconfig output and installed packages. The first
 * heuristic that returns true stops the rest, and each one logs what it matched. Probes that catch
 * an error log it and fall through to false, so an error inside a try block is not counted as a
 * detection. Three of the probes start external commands or read files and block while reading,
 * which makes isEmulator a blocking call for its caller.
 */
package com.fenvatro.jzsx.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * 模拟器检测工具类
 * 用于检测应用是否运行在模拟器环境中
 */
public class EmulatorDetector {

    private static final String TAG = "EmulatorDetector";

    /**
     * 综合检测是否为模拟器
     *
     * @param context 应用上下文
     * @return true-是模拟器，false-不是模拟器
     */
    public static boolean isEmulator(Context context) {
        // The order decides how much work is done. If checkDeviceInfo already matches, for
        // example, no getprop or ifconfig process is ever started.
        return checkDeviceInfo() ||
            checkEmulatorFiles() ||
            checkBuildProperties() ||
            checkTelephonyManager(context) ||
            checkSensors(context) ||
            checkCpuInfo() ||
            checkNetworkInterfaces() ||
            checkEmulatorPackages(context);
    }

    /**
     * 检查设备基本信息
     */
    private static boolean checkDeviceInfo() {
        // The four build fields are lowercased so they can be compared with the all-lowercase
        // keywords. A model "SDK built for x86" becomes "sdk built for x86", and it matches "sdk".
        String brand = Build.BRAND.toLowerCase();
        String manufacturer = Build.MANUFACTURER.toLowerCase();
        String model = Build.MODEL.toLowerCase();
        String product = Build.PRODUCT.toLowerCase();

        Log.d(TAG, "Device Info: brand=" + brand + ", manufacturer=" + manufacturer +
            ", model=" + model + ", product=" + product);

        // 常见模拟器品牌和型号关键词
        String[] emulatorKeywords = {
            "google_sdk", "android_x86", "sdk", "sdk_gphone64_x86_64",
            "emulator", "genymotion", "andy", "nox", "bluestacks",
            "youwave", "droid4x", "leapdroid", "mumu", "ldplayer",
            "tencent", "virtualbox", "vmware"
        };

        for (String keyword : emulatorKeywords) {
            // Matching is by substring, so a keyword anywhere inside any of the four fields is
            // enough.
            if (brand.contains(keyword) || manufacturer.contains(keyword) ||
                model.contains(keyword) || product.contains(keyword)) {
                Log.d(TAG, "检测到模拟器品牌: " + keyword);
                return true;
            }
        }

        return false;
    }

    /**
     * 检查模拟器特有文件
     */
    private static boolean checkEmulatorFiles() {
        String[] emulatorFiles = {
            "/system/lib/libc_malloc_debug_qemu.so",
            "/system/bin/qemu-props",
            "/dev/socket/qemud",
            "/dev/qemu_pipe",
            "/system/bin/qemu-system-arm",
            "/system/bin/androidemu",
            "/system/bin/touch_emulator",
            "/system/lib/libandroidemu.so",
            "/system/lib/libhoudini.so",
            "/system/lib/libndk_translation.so",
            "/system/lib64/libndk_translation.so",
            "/system/lib/libemulator.so",
            "/system/lib/libvbox.so",
            "/system/lib/libvboxjni.so",
            "/system/xbin/goldfish-logcat"
        };

        for (String file : emulatorFiles) {
            File f = new File(file);
            // Existence alone decides. The file is neither read nor checked for permissions.
            if (f.exists()) {
                Log.d(TAG, "检测到模拟器特有文件: " + file);
                return true;
            }
        }

        return false;
    }

    /**
     * 检查系统属性
     */
    private static boolean checkBuildProperties() {
        try {
            // 检查QEMU相关属性
            Process process = Runtime.getRuntime().exec("getprop");
            try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(process.getInputStream()))) {

                String line;
                while ((line = reader.readLine()) != null) {
                    // The test only needs the property name and the character "1" somewhere on the
                    // same line. "[ro.kernel.qemu]: [1]" therefore matches.
                    if (line.contains("ro.kernel.qemu") && line.contains("1")) {
                        Log.d(TAG, "检测到模拟器系统属性: ro.kernel.qemu=1");
                        return true;
                    }
                    if (line.contains("ro.product.model") &&
                        (line.contains("sdk") || line.contains("emulator") ||
                            line.contains("android_x86"))) {
                        Log.d(TAG, "检测到模拟器系统属性: " + line);
                        return true;
                    }
                }
            } finally {
                // destroy runs in finally, so the child process is ended even when the loop
                // returns early on a match.
                process.destroy();
            }
        } catch (IOException e) {
            Log.e(TAG, "读取系统属性失败", e);
        }

        return false;
    }

    /**
     * 检查TelephonyManager信息
     */
    private static boolean checkTelephonyManager(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager)
                context.getSystemService(Context.TELEPHONY_SERVICE);

            if (tm != null) {
                String deviceId = tm.getDeviceId();
                // 仅 Wi-Fi 的平板没有 IMEI
                if (deviceId == null ? tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE :
                    deviceId.equals("000000000000000") ||
                    deviceId.equals("123456789012345") ||
                    deviceId.equals("861234567890123")) {
                    Log.d(TAG, "检测到模拟器IMEI: " + deviceId);
                    return true;
                }

                // 检查网络类型（无 SIM 卡的真机同样是未知网络）
                int networkType = tm.getNetworkType();
                // An unknown network type counts only together with a ready SIM. Without a SIM,
                // real devices also report an unknown network.
                if (networkType == TelephonyManager.NETWORK_TYPE_UNKNOWN &&
                    tm.getSimState() == TelephonyManager.SIM_STATE_READY) {
                    Log.d(TAG, "检测到未知网络类型");
                    return true;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "检查TelephonyManager失败", e);
        }

        return false;
    }

    /**
     * 检查传感器数量和类型
     */
    private static boolean checkSensors(Context context) {
        try {
            PackageManager pm = context.getPackageManager();

            // 检查加速度计
            boolean hasAccelerometer = pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER);
            // 检查陀螺仪
            boolean hasGyroscope = pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE);
            // 检查指南针
            boolean hasCompass = pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS);
            // 检查相机
            boolean hasCamera = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);

            Log.d(TAG, "传感器检测: 加速度计=" + hasAccelerometer +
                ", 陀螺仪=" + hasGyroscope + ", 指南针=" + hasCompass +
                ", 相机=" + hasCamera);

            // 如果缺少加速度计或相机，可能是模拟器
            if (!hasAccelerometer || !hasCamera) {
                Log.d(TAG, "检测到传感器数量不足");
                return true;
            }
        } catch (Exception e) {
            Log.e(TAG, "检查传感器失败", e);
        }

        return false;
    }

    /**
     * 检查CPU信息
     */
    private static boolean checkCpuInfo() {
        try {
            File cpuInfoFile = new File("/proc/cpuinfo");
            if (cpuInfoFile.exists()) {
                // The file is read line by line until the first match or the end of the file.
                // try-with-resources closes the reader on both paths.
                try (BufferedReader reader = new BufferedReader(new FileReader(cpuInfoFile))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // 检查CPU型号，模拟器通常使用特定的CPU信息
                        if (line.contains("vendor_id") && line.contains("GenuineIntel")) {
                            // Intel CPU在移动设备上通常是模拟器
                            Log.d(TAG, "检测到Intel CPU，可能是模拟器");
                            return true;
                        }
                        // These comparisons are case-sensitive. "Intel" matches "Intel(R) Core",
                        // for instance, but a lowercase "intel" does not.
                        if (line.contains("model name") &&
                            (line.contains("Intel") || line.contains("Virtual CPU") ||
                                line.contains("QEMU") || line.contains("VMware"))) {
                            Log.d(TAG, "检测到模拟器CPU: " + line);
                            return true;
                        }
                    }
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "读取CPU信息失败", e);
        }

        return false;
    }

    /**
     * 检查网络接口
     */
    private static boolean checkNetworkInterfaces() {
        try {
            Process process = Runtime.getRuntime().exec("ifconfig");
            try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(process.getInputStream()))) {

                String line;
                while ((line = reader.readLine()) != null) {
                    // 检查虚拟网络接口
                    if (line.contains("tap") || line.contains("vnic") ||
                        line.contains("vmnet") || line.contains("virbr") ||
                        line.contains("docker") || line.contains("lxc")) {
                        Log.d(TAG, "检测到模拟器网络接口: " + line);
                        return true;
                    }
                }
            } finally {
                // As with getprop, the process is destroyed whether or not a match returned early.
                process.destroy();
            }
        } catch (IOException e) {
            Log.e(TAG, "读取网络接口失败", e);
        }

        return false;
    }

    /**
     * 检查常见的模拟器应用包
     */
    private static boolean checkEmulatorPackages(Context context) {
        try {
            PackageManager pm = context.getPackageManager();

            String[] emulatorPackages = {
                "com.android.emulator",
                "com.genymotion",
                "com.bluestacks",
                "com.nox.app.player",
                "com.bignox.app.store",
                "com.andyroid",
                "com.droid4x",
                "com.leapdroid",
                "com.mumu.launcher",
                "com.ldmnq.ldplayer",
                "com.tencent.mm.helper",
                "com.virtualbox",
                "com.vmware.player"
            };

            // Finding any single package is enough. Missing packages throw NameNotFoundException,
            // which is caught per package so the scan continues.
            for (String pkg : emulatorPackages) {
                try {
                    pm.getPackageInfo(pkg, PackageManager.GET_ACTIVITIES);
                    Log.d(TAG, "检测到模拟器应用包: " + pkg);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    // 包不存在，继续检查下一个
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "检查模拟器应用包失败", e);
        }

        return false;
    }
}
