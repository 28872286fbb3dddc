/*
 * Hashes the app's first signing certificate through PackageManager and compares its SHA-256 hex
 * digest with a built-in expected value. validateSignature() and the three getAppSignature*
 * helpers each look up this package's signatures and pass the first one to getSignatureHash().
 * getSignatureHash() does the digest and the hex formatting. Failures are caught inside these
 * methods, so validation reports false and the helpers return null.
 */
package com.fenvatro.jzsx.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 签名验证工具类
 * 用于验证APK签名是否被篡改
 */
public class SignatureValidator {
    
    private static final String TAG = "SignatureValidator";
    
    // 正确的签名SHA256哈希值
    private static final String CORRECT_SIGNATURE_SHA256 = "8aaf349132f2b89bb648e689b0770c6546396b010c4b01d3075a1abc160fb2e8";
    
    /**
     * 验证应用签名是否正确
     * @param context 上下文
     * @return true表示签名验证通过，false表示签名可能被篡改
     */
    public static boolean validateSignature(Context context) {
        try {
            String packageName = context.getPackageName();
            Log.d(TAG, "应用包名: " + packageName);
            
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(
                    packageName, 
                    PackageManager.GET_SIGNATURES
            );
            
            Signature[] signatures = packageInfo.signatures;
            // A package with no readable signatures fails validation.
            if (signatures == null || signatures.length == 0) {
                Log.e(TAG, "未获取到应用签名");
                return false;
            }
            
            // 只取第一个签名
            Signature signature = signatures[0];
            String signatureHash = getSignatureHash(signature, "SHA256");
            
            Log.d(TAG, "应用签名SHA256: " + signatureHash);
            Log.d(TAG, "预定义签名SHA256: " + CORRECT_SIGNATURE_SHA256);
            
            // 预定义签名哈希值为空时跳过验证
            if (CORRECT_SIGNATURE_SHA256.isEmpty()) {
                Log.w(TAG, "预定义签名SHA256为空，跳过签名验证");
                return true;
            }
            
            // 比较签名哈希值
            return signatureHash.equalsIgnoreCase(CORRECT_SIGNATURE_SHA256);
            
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "获取应用信息失败", e);
            return false;
        } catch (Exception e) {
            Log.e(TAG, "验证签名失败", e);
            return false;
        }
    }
    
    /**
     * 获取签名的哈希值
     * @param signature 签名对象
     * @param algorithm 哈希算法（MD5, SHA1, SHA256等）
     * @return 签名的哈希值（十六进制字符串）
     */
    public static String getSignatureHash(Signature signature, String algorithm) 
            throws NoSuchAlgorithmException {
        
        // An algorithm name the providers do not know throws NoSuchAlgorithmException to the
        // caller.
        MessageDigest md = MessageDigest.getInstance(algorithm);
        byte[] signatureBytes = signature.toByteArray();
        byte[] digest = md.digest(signatureBytes);
        
        StringBuilder hexString = new StringBuilder();
        for (byte b : digest) {
            // Masking with 0xff turns the signed byte into 0 to 255. For example, -1 becomes "ff",
            // and 10 becomes "a", which is padded to "0a", so each byte yields two lowercase
            // characters.
            String hex = Integer.toHexString(0xff & b);
            if (hex.length() == 1) {
                hexString.append('0');
            }
            hexString.append(hex);
        }
        
        return hexString.toString();
    }
    
    /**
     * 获取应用签名的SHA256哈希值
     */
    public static String getAppSignatureSha256(Context context) {
        try {
            String packageName = context.getPackageName();
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(
                    packageName, 
                    PackageManager.GET_SIGNATURES
            );
            
            // The digest is computed only when at least one signature is present.
            if (packageInfo.signatures != null && packageInfo.signatures.length > 0) {
                return getSignatureHash(packageInfo.signatures[0], "SHA256");
            }
        } catch (Exception e) {
            Log.e(TAG, "获取应用签名SHA256失败", e);
        }
        // Null means no signature was found or the lookup or hashing failed.
        return null;
    }
    
    /**
     * 获取应用签名的SHA1哈希值
     */
    public static String getAppSignatureSha1(Context context) {
        try {
            String packageName = context.getPackageName();
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(
                    packageName, 
                    PackageManager.GET_SIGNATURES
            );
            
            if (packageInfo.signatures != null && packageInfo.signatures.length > 0) {
                return getSignatureHash(packageInfo.signatures[0], "SHA1");
            }
        } catch (Exception e) {
            Log.e(TAG, "获取应用签名SHA1失败", e);
        }
        return null;
    }
    
    /**
     * 获取应用签名的MD5哈希值
     */
    public static String getAppSignatureMd5(Context context) {
        try {
            String packageName = context.getPackageName();
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(
                    packageName, 
                    PackageManager.GET_SIGNATURES
            );
            
            if (packageInfo.signatures != null && packageInfo.signatures.length > 0) {
                return getSignatureHash(packageInfo.signatures[0], "MD5");
            }
        } catch (Exception e) {
            Log.e(TAG, "获取应用签名MD5失败", e);
        }
        return null;
    }
}
