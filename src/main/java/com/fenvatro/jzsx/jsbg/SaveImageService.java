/*
 * Reassembles a Base64 image the page sends in pieces and saves it. receiveChunk appends each
 * piece to a per-key buffer in a shared ConcurrentHashMap. On the last index it removes that
 * buffer and starts doSaveImage on a new thread. doSaveImage strips any data-URL header, decodes
 * the data and writes the bytes into the app's Pictures directory. It then copies them into the
 * system gallery through addImageToGallery. Results reach the caller only through NotifyCallback,
 * invoked on that worker thread.
 */
package com.fenvatro.jzsx.jsbg;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 分片保存图片：参数校验、Base64 解码、文件与 MediaStore 保存。
 */
public class SaveImageService {

    public static final int MAX_BASE64_LENGTH_SINGLE = 800 * 1024;

    /** 分片缓冲：callbackId（或文件名）-> 已收分片 */
    private static final Map<String, ChunkState> chunkStateMap = new ConcurrentHashMap<>();

    /**
     * Mutable buffer guarded by synchronizing on the instance in receiveChunk. chunkIndex and
     * totalChunks hold the last values seen; saving reads only data.
     */
    public static class ChunkState {
        public StringBuilder data = new StringBuilder();
        public int chunkIndex;
        public int totalChunks;
    }

    /** 保存结果回调 */
    public interface NotifyCallback {
        void onNotify(String callbackId, boolean success, String message);
    }

    /**
     * 接收一片；最后一片拼接后执行保存。
     */
    public static void receiveChunk(Activity activity, int chunkIndex, int totalChunks,
            String chunk, String filename, String callbackId, NotifyCallback notifyCallback) {
        // Uploads are keyed by callbackId, falling back to filename, so two concurrent uploads
        // with the same key append into one buffer.
        String key = callbackId != null ? callbackId : filename;
        ChunkState state = chunkStateMap.computeIfAbsent(key, k -> new ChunkState());
        // Locking the state serialises the appends and the final read-and-remove for each key
        // across bridge threads.
        synchronized (state) {
            state.chunkIndex = chunkIndex;
            state.totalChunks = totalChunks;
            if (chunk != null) {
                // Pieces are joined in arrival order, and chunkIndex is only compared to detect
                // the last one. For example, with totalChunks 3 the save starts when index 2
                // arrives.
                state.data.append(chunk);
            }
            if (chunkIndex != totalChunks - 1) {
                return;
            }
            String fullData = state.data.toString();
            // The entry is removed before saving, so a later upload reusing the key starts with an
            // empty buffer.
            chunkStateMap.remove(key);
            new Thread(() -> doSaveImage(activity, fullData, filename, callbackId, notifyCallback)).start();
        }
    }

    /**
     * 执行图片保存：校验、解码、写本地、写 MediaStore。
     */
    public static void doSaveImage(Activity activity, String base64Data, String filename,
            String callbackId, NotifyCallback notifyCallback) {
        if (activity == null || base64Data == null || base64Data.isEmpty() || filename == null) {
            if (notifyCallback != null) {
                notifyCallback.onNotify(callbackId != null ? callbackId : "", false, "参数无效");
            }
            return;
        }
        String base64 = base64Data;
        // Drops a data-URL header: "data:image/png;base64,iVBOR..." keeps only "iVBOR...". Input
        // without a comma is decoded as is.
        if (base64.contains(",")) {
            base64 = base64.substring(base64.indexOf(',') + 1).trim();
        }
        byte[] imageBytes;
        try {
            // android.util.Base64 throws IllegalArgumentException on malformed input, which is
            // reported here as a decode failure.
            imageBytes = Base64.decode(base64, Base64.NO_WRAP);
        } catch (Exception e) {
            Log.e("SaveImage", "Base64 decode error", e);
            if (notifyCallback != null) {
                notifyCallback.onNotify(callbackId != null ? callbackId : "", false, "Base64 解码失败");
            }
            return;
        }
        if (imageBytes == null || imageBytes.length == 0) {
            if (notifyCallback != null) {
                notifyCallback.onNotify(callbackId != null ? callbackId : "", false, "图片数据为空");
            }
            return;
        }
        String mimeType = getMimeTypeFromFileName(filename);
        // 保存到应用私有目录
        File picturesDir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // getExternalFilesDir returns null when shared storage is unavailable, and internal
        // files/Pictures is used in that case.
        if (picturesDir == null) {
            picturesDir = new File(activity.getFilesDir(), "Pictures");
        }
        if (!picturesDir.exists()) {
            picturesDir.mkdirs();
        }
        File imageFile = new File(picturesDir, filename);
        // The canonical-path check rejects names that resolve outside the directory, such as
        // "../x.png", and an empty name, which resolves to the directory itself.
        if (!isInsideDir(picturesDir, imageFile)) {
            if (notifyCallback != null) {
                notifyCallback.onNotify(callbackId != null ? callbackId : "", false, "参数无效");
            }
            return;
        }
        try {
            try (FileOutputStream fos = new FileOutputStream(imageFile)) {
                fos.write(imageBytes);
            }
            Log.d("SaveImage", "saved: " + imageFile.getAbsolutePath());
            Uri galleryUri = addImageToGallery(activity.getApplicationContext(), imageBytes, filename, mimeType);
            // The gallery URI is preferred. If the gallery insert fails, the private file path is
            // still reported as success.
            String resultPath = galleryUri != null ? galleryUri.toString() : imageFile.getAbsolutePath();
            if (notifyCallback != null) {
                notifyCallback.onNotify(callbackId != null ? callbackId : "", true, resultPath);
            }
        } catch (Exception e) {
            Log.e("SaveImage", "save error", e);
            if (notifyCallback != null) {
                notifyCallback.onNotify(callbackId != null ? callbackId : "", false, "保存失败: " + e.getMessage());
            }
        }
    }

    private static boolean isInsideDir(File dir, File file) {
        try {
            // Appending the separator stops a sibling such as "Pictures2" from passing as inside
            // "Pictures".
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * 根据文件名推断 MIME 类型。
     */
    public static String getMimeTypeFromFileName(String filename) {
        if (filename == null) return "image/jpeg";
        // Locale.ROOT keeps the lower-casing independent of the device language. ".jpg", ".jpeg",
        // unknown names and null all map to image/jpeg.
        String lower = filename.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".png")) return "image/png";
        if (lower.endsWith(".gif")) return "image/gif";
        if (lower.endsWith(".webp")) return "image/webp";
        return "image/jpeg";
    }

    /**
     * 将图片写入系统相册 MediaStore。
     */
    public static Uri addImageToGallery(Context context, byte[] imageData, String filename, String mimeType) {
        if (context == null || imageData == null || imageData.length == 0) {
            return null;
        }
        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, filename);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "image/jpeg");
        // RELATIVE_PATH exists only from Android 10, so older versions insert with just the name
        // and type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/合合麻将");
        }
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            return null;
        }
        try (OutputStream os = resolver.openOutputStream(uri)) {
            if (os != null) {
                os.write(imageData);
            }
        } catch (Exception e) {
            Log.e("SaveImage", "addImageToGallery error", e);
            // A failed write deletes the row so no empty entry is left in the gallery.
            resolver.delete(uri, null, null);
            return null;
        }
        return uri;
    }
}
