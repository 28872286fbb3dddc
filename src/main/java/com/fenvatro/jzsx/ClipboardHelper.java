/*
 * Reads the system clipboard as trimmed text and returns null instead of throwing whenever the
 * service, the clip or the text is unavailable. getClipboardText chooses a path by SDK level. On
 * Android 10 and above it first checks the clip description for a plain text, HTML or URI-list
 * MIME type; older versions only check that a clip exists. Both paths end in getTextFromClipData,
 * which reads only the first item. getClipboardTextWithRetry calls getClipboardText in a loop and
 * blocks the calling thread between attempts.
 */
package com.fenvatro.jzsx;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

public class ClipboardHelper {

    /**
     * 获取剪贴板文本内容
     * @param context 上下文
     * @return 剪贴板中的文本，如果为空或者获取失败返回null
     */
    public static String getClipboardText(Context context) {
        // A null context returns null before any system service lookup is made.
        if (context == null) {
            return null;
        }

        try {
            ClipboardManager clipboardManager = (ClipboardManager)
                    context.getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboardManager == null) {
                Log.d("ClipboardHelper", "ClipboardManager is null");
                return null;
            }

            // Q is API level 29; devices at or above it take the stricter path, which checks the
            // description before the clip itself is read.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                return getClipboardTextForAndroid10Plus(clipboardManager, context);
            } else {
                return getClipboardTextLegacy(clipboardManager, context);
            }
        } catch (SecurityException e) {
            // An access denial is logged as a warning and any other failure as an error, but the
            // caller gets null in both cases, just as for an empty clipboard.
            Log.w("ClipboardHelper", "SecurityException - No clipboard access permission", e);
            return null;
        } catch (Exception e) {
            Log.e("ClipboardHelper", "Unexpected error getting clipboard text", e);
            return null;
        }
    }

    /**
     * Android 10+ 获取剪贴板文本
     * 需要检查前置条件以避免权限异常崩溃
     */
    private static String getClipboardTextForAndroid10Plus(ClipboardManager clipboardManager, Context context) {
        // 1. 检查是否有剪贴板内容
        if (!clipboardManager.hasPrimaryClip()) {
            // An empty clipboard stops here, before the description or the clip is read.
            Log.d("ClipboardHelper", "No primary clip on Android 10+");
            return null;
        }

        // 2. 检查描述信息
        ClipDescription description = clipboardManager.getPrimaryClipDescription();
        if (description == null) {
            Log.d("ClipboardHelper", "No clip description");
            return null;
        }

        // 3. 检查MIME类型是否为支持的文本类型
        if (!description.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)
                && !description.hasMimeType(ClipDescription.MIMETYPE_TEXT_HTML)
                && !description.hasMimeType(ClipDescription.MIMETYPE_TEXT_URILIST)) {
            // A clip that carries none of the three text MIME types, such as one holding only an
            // image, returns null without getPrimaryClip ever being called.
            Log.d("ClipboardHelper", "Clipboard doesn't contain text MIME types");
            return null;
        }

        // 4. 所有前置条件满足后获取实际内容
        return getTextFromClipData(clipboardManager, context);
    }

    /**
     * Android 9及以下版本获取剪贴板文本
     */
    private static String getClipboardTextLegacy(ClipboardManager clipboardManager, Context context) {
        // The legacy path has no MIME filter, so non-text clips reach getTextFromClipData and can
        // still produce text through coerceToText.
        if (!clipboardManager.hasPrimaryClip()) {
            Log.d("ClipboardHelper", "No primary clip on legacy Android");
            return null;
        }

        return getTextFromClipData(clipboardManager, context);
    }

    /**
     * 从ClipData中提取文本内容
     */
    private static String getTextFromClipData(ClipboardManager clipboardManager, Context context) {
        // This method has its own try block, so failures while reading ClipData are logged with
        // their own message; the result is still null.
        try {
            ClipData clipData = clipboardManager.getPrimaryClip();
            // The zero-count check keeps getItemAt(0) below from going out of range.
            if (clipData == null || clipData.getItemCount() == 0) {
                Log.d("ClipboardHelper", "ClipData is null or empty");
                return null;
            }

            // 获取第一个ClipData项目的文本内容
            ClipData.Item item = clipData.getItemAt(0);
            if (item == null) {
                Log.d("ClipboardHelper", "ClipData item is null");
                return null;
            }

            // 优先尝试直接获取文本
            CharSequence charSequence = item.getText();
            // Trimming means a whitespace-only clip returns an empty string, not null. The retry
            // wrapper treats that empty string as a failed attempt.
            if (charSequence != null) {
                String result = charSequence.toString().trim();
                Log.d("ClipboardHelper", "Successfully got clipboard text, length: " + result.length());
                return result;
            }

            // 如果直接获取文本失败，尝试使用coerceToText
            charSequence = item.coerceToText(context);
            // The context is passed so that the framework can turn a non-text item, such as a URI
            // or an intent, into text when getText returned null.
            if (charSequence != null) {
                String result = charSequence.toString().trim();
                Log.d("ClipboardHelper", "Got text via coerceToText, length: " + result.length());
                return result;
            }

            Log.d("ClipboardHelper", "No text content found in clipboard");
            return null;

        } catch (Exception e) {
            Log.e("ClipboardHelper", "Error extracting text from ClipData", e);
            return null;
        }
    }

    /**
     * 带重试机制的剪贴板文本获取
     * @param context 上下文
     * @param maxRetries 最大重试次数
     * @param retryDelayMs 重试间隔(毫秒)
     * @return 剪贴板文本内容
     */
    public static String getClipboardTextWithRetry(Context context, int maxRetries, long retryDelayMs) {
        // A maxRetries of zero or less runs no attempt and returns null at once. The worst-case
        // wait is (maxRetries - 1) × retryDelayMs, so 3 tries with a 500 ms delay can block for
        // 1000 ms; call this off the UI thread.
        for (int i = 0; i < maxRetries; i++) {
            String text = getClipboardText(context);
            if (text != null && !text.trim().isEmpty()) {
                Log.d("ClipboardHelper", "Got clipboard text on attempt " + (i + 1));
                return text;
            }

            // No sleep follows the last attempt, so a failed final try returns without waiting.
            if (i < maxRetries - 1) {
                try {
                    Log.d("ClipboardHelper", "Retry clipboard access in " + retryDelayMs + "ms");
                    Thread.sleep(retryDelayMs);
                } catch (InterruptedException e) {
                    // The interrupt flag is restored so that callers can see the interruption; the
                    // loop then stops early and the method returns null.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }

        Log.d("ClipboardHelper", "Failed to get clipboard text after " + maxRetries + " attempts");
        return null;
    }
}
