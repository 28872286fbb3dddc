/*
 * Connects the app's WebView page to Android image storage. downloadImageToGallery fetches a URL
 * on a worker thread and saves it through MediaStore on Android 10+ or into a public Pictures
 * folder on older versions. It then reports back through a JavaScript callback on the UI thread.
 * chooseImage and openImagePicker launch the system picker and store the max count and callback id
 * on the shared MainActivity. getImageDataFromURI turns a picked image into a data URL capped at
 * 10,000 characters by subsampling, then lowering quality, then scaling down.
 */
package com.fenvatro.jzsx.jsbg;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.base.adsdk.api.SpUtils;
import com.fenvatro.jzsx.MainActivity;
import com.fenvatro.jzsx.utils.AlbumPickerRationaleDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;

public class ImageService {
    // 常量
    public static final int GALLERY_REQUEST_CODE = 1003;

    /**
     * 下载图片到相册
     * @param activity 上下文
     * @param imageUrl 图片URL
     * @param callbackId JavaScript回调ID
     */
    public static void downloadImageToGallery(MainActivity activity, String imageUrl, String callbackId) {
        // Network and disk work run on a new thread. Toasts and webView.loadUrl are posted back
        // with runOnUiThread because both need the main thread.
        new Thread(() -> {
            try {
                // The internal method returns null for each failure it handles (blank URL, a
                // status other than 200, a save error), so most errors take the else branch rather
                // than the catch.
                String result = downloadImageToGalleryInternal(activity, imageUrl);
                if (result != null) {
                    activity.runOnUiThread(() -> {
                        Toast.makeText(activity, "图片已保存到相册", Toast.LENGTH_SHORT).show();
                        if (callbackId != null && !callbackId.isEmpty()) {
                            String jsCode = "javascript:" + callbackId + "('success', '图片已保存到相册', '" +result+"')";
                            MainActivity.webView.loadUrl(jsCode);
                        }
                    });
                } else {
                    activity.runOnUiThread(() -> {
                        Toast.makeText(activity, "图片下载失败", Toast.LENGTH_SHORT).show();
                        if (callbackId != null && !callbackId.isEmpty()) {
                            String jsCode = "javascript:" + callbackId + "('error', '图片下载失败', '')";
                            MainActivity.webView.loadUrl(jsCode);
                        }
                    });
                }
            } catch (Exception e) {
                Log.e("ImageDownload", "下载图片失败", e);
                activity.runOnUiThread(() -> {
                    Toast.makeText(activity, "下载失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    if (callbackId != null && !callbackId.isEmpty()) {
                        String jsCode = "javascript:" + callbackId + "('error', '" + e.getMessage() + "', '')";
                        MainActivity.webView.loadUrl(jsCode);
                    }
                });
            }
        }).start();
    }

    // 图片数据类
    public static class ImageData {
        /**
         * Holds a complete data URL such as "data:image/jpeg;base64,...", not bare Base64, as
         * built by compressImageToMaxSize.
         */
        public String base64Data; // 完整的Base64 Data URL

        public ImageData(String base64Data) {
            this.base64Data = base64Data;
        }
    }

    /**
     * maxCount is recorded on the activity first, so it is set on both branches below.
     */
    public static void chooseImage(MainActivity activity, int maxCount, String callbackId) {
        // 保存最大数量和回调
        activity.currentMaxCount = maxCount;
        // 统一的打开相册方法
        Runnable openAlbum = () -> openImagePicker(activity, maxCount, callbackId);
        // 已同意相册说明则直接打开相册
        boolean accepted = SpUtils.getBoolean(activity.getApplication(), AlbumPickerRationaleDialog.PREF_KEY_ACCEPTED, false);
        // The flag is read through SpUtils under AlbumPickerRationaleDialog.PREF_KEY_ACCEPTED and
        // defaults to false, so a fresh install always shows the dialog first.
        if (accepted) {
            Log.d("Gallery", "chooseImage: 已同意相册说明，直接打开选择器");
            activity.runOnUiThread(openAlbum);
            return;
        }
        // 首次或未确认，显示说明弹窗
        Log.d("Gallery", "chooseImage: 首次或未确认，显示说明弹窗");
        // On this branch the dialog receives maxCount and callbackId, and this method does not
        // open the picker itself.
        activity.runOnUiThread(() -> {
            new AlbumPickerRationaleDialog(activity, maxCount, callbackId).show();
        });
    }
    /**
     * 内部方法：下载图片到相册
     * @param activity 上下文
     * @param imageUrl 图片URL
     * @return 保存后的URI字符串，如果失败返回null
     */
    public static String downloadImageToGalleryInternal(MainActivity activity, String imageUrl) {
        // Connects, reads and writes on the calling thread, so it has to run off the main thread,
        // as downloadImageToGallery arranges.
        try {
            // 验证URL
            if (imageUrl == null || imageUrl.trim().isEmpty()) {
                Log.e("ImageDownload", "图片URL为空");
                return null;
            }

            // 下载图片
            URL url = new URL(imageUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // Waits up to 10 seconds to connect and up to 30 seconds between reads. After that the
            // call throws and the catch returns null.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            connection.setDoInput(true);
            connection.connect();

            // 检查响应码
            int responseCode = connection.getResponseCode();
            // Any status other than 200 counts as a failure, including other 2xx codes such as 204
            // or 206.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                Log.e("ImageDownload", "HTTP错误: " + responseCode);
                connection.disconnect();
                return null;
            }

            // 获取输入流
            InputStream inputStream = connection.getInputStream();

            // 生成文件名
            String fileName = generateFileName(imageUrl);

            // 保存到相册
            String resultUri = saveImageToGallery(activity, inputStream, fileName);

            // 关闭流
            inputStream.close();
            // saveImageToGallery has already drained the stream before these close calls run.
            connection.disconnect();

            return resultUri;

        } catch (Exception e) {
            Log.e("ImageDownload", "下载图片异常", e);
            return null;
        }
    }

    /**
     * 生成文件名
     * @param imageUrl 图片URL
     * @return 文件名
     */
    private static String generateFileName(String imageUrl) {
        // The extension comes from the text after the URL's last dot. For example, ".../photo.PNG"
        // gives ".png", but ".../a.png?w=1" yields "png?w=1", which fails the pattern and keeps
        // ".jpg".
        String extension = ".jpg"; // 默认扩展名

        if (imageUrl.contains(".")) {
            String[] parts = imageUrl.split("\\.");
            if (parts.length > 0) {
                String lastPart = parts[parts.length - 1].toLowerCase();
                if (lastPart.matches("(jpg|jpeg|png|gif|webp)")) {
                    extension = "." + lastPart;
                }
            }
        }

        // 使用时间戳生成文件名
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
        String timestamp = sdf.format(new Date());
        // The name is "IMG_" plus a yyyyMMdd_HHmmss timestamp plus the extension, so it has
        // one-second resolution.
        return "IMG_" + timestamp + extension;
    }

    /**
     * 保存图片到相册
     * @param activity 上下文
     * @param inputStream 图片输入流
     * @param fileName 文件名
     * @return 保存后的URI字符串，如果失败返回null
     */
    private static String saveImageToGallery(MainActivity activity, InputStream inputStream, String fileName) {
        try {
            // On Android 10 (Q) and above the image goes through MediaStore with a relative path.
            // Older versions write a real file under public Pictures and ask the media scanner to
            // index it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Android 10+ 使用MediaStore
                return saveImageWithMediaStore(activity, inputStream, fileName);
            } else {
                // Android 9及以下使用传统文件方式
                return saveImageWithFile(activity, inputStream, fileName);
            }
        } catch (Exception e) {
            Log.e("ImageDownload", "保存图片失败", e);
            return null;
        }
    }

    /**
     * 使用MediaStore保存图片（Android 10+）
     * @param activity 上下文
     * @param inputStream 图片输入流
     * @param fileName 文件名
     * @return 保存后的URI字符串，如果失败返回null
     */
    private static String saveImageWithMediaStore(MainActivity activity, InputStream inputStream, String fileName) {
        // The row is inserted first to obtain a URI, then the bytes are streamed into it in 8 KB
        // blocks.
        ContentResolver resolver = activity.getContentResolver();
        Uri uri = null;
        try {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            values.put(MediaStore.MediaColumns.MIME_TYPE, SaveImageService.getMimeTypeFromFileName(fileName));
            // Puts the image in an app-named folder under Pictures. The MIME type follows the
            // extension chosen by generateFileName, via SaveImageService.
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, "Pictures/滴选极速版");

            uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (uri != null) {
                try (OutputStream outputStream = resolver.openOutputStream(uri)) {
                    // If the stream is null, the return is skipped and control falls to the
                    // cleanup below, which deletes the inserted row.
                    if (outputStream != null) {
                        byte[] buffer = new byte[8192];
                        int bytesRead;
                        while ((bytesRead = inputStream.read(buffer)) != -1) {
                            outputStream.write(buffer, 0, bytesRead);
                        }
                        Log.d("ImageDownload", "图片已保存到相册: " + uri.toString());
                        return uri.toString();
                    }
                }
            }
        } catch (Exception e) {
            Log.e("ImageDownload", "MediaStore保存失败", e);
        }
        // 未写成的相册条目不保留
        if (uri != null) {
            // Runs on any failure after the insert and removes the empty gallery entry so it does
            // not appear as a broken image.
            resolver.delete(uri, null, null);
        }
        return null;
    }

    /**
     * 使用传统文件方式保存图片（Android 9及以下）
     * @param activity 上下文
     * @param inputStream 图片输入流
     * @param fileName 文件名
     * @return 保存后的文件路径，如果失败返回null
     */
    private static String saveImageWithFile(MainActivity activity, InputStream inputStream, String fileName) {
        try {
            // 获取Pictures目录
            File picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            File appDir = new File(picturesDir, "滴选极速版");

            // 创建目录
            if (!appDir.exists()) {
                // If the directory cannot be created, opening the FileOutputStream throws and the
                // outer catch returns null.
                appDir.mkdirs();
            }

            // 创建文件
            File imageFile = new File(appDir, fileName);
            try (FileOutputStream fos = new FileOutputStream(imageFile)) {
                // 写入文件
                byte[] buffer = new byte[8192];
                int bytesRead;
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    fos.write(buffer, 0, bytesRead);
                }
            } catch (IOException e) {
                // 不留下写了一半的文件
                imageFile.delete();
                // The partial file is deleted first, then rethrowing lets the outer catch log the
                // error and return null.
                throw e;
            }

            // 通知媒体库更新
            MediaScannerConnection.scanFile(activity,
                    new String[]{imageFile.getAbsolutePath()},
                    new String[]{SaveImageService.getMimeTypeFromFileName(fileName)},
                    null);

            Log.d("ImageDownload", "图片已保存到相册: " + imageFile.getAbsolutePath());
            // Returns a file path rather than a URI. scanFile runs asynchronously with no
            // callback, so the image can reach the gallery after this method returns.
            return imageFile.getAbsolutePath();

        } catch (Exception e) {
            Log.e("ImageDownload", "文件保存失败", e);
            return null;
        }
    }

    /**
     * 从URI获取图片数据转换为Base64
     * @param activity 上下文
     * @param uri 图片URI
     * @return ImageData对象（包含Base64数据），如果失败返回null
     */
    public static ImageData getImageDataFromURI(MainActivity activity, Uri uri) {
        // Reads the URI twice: a bounds-only pass for the dimensions, then a subsampled decode.
        // The resulting bitmap goes to compressImageToMaxSize with a 10,000-character data URL
        // limit.
        try {
            // 获取MIME类型
            String mimeType = activity.getContentResolver().getType(uri);
            // Unknown or non-image types are treated as JPEG. This also fixes the output format
            // and the data URL prefix.
            if (mimeType == null || !mimeType.startsWith("image/")) {
                mimeType = "image/jpeg";
            }

            // 打开输入流读取图片尺寸
            InputStream inputStream = activity.getContentResolver().openInputStream(uri);
            if (inputStream != null) {
                // 先解码为Bitmap以获取尺寸
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                // With inJustDecodeBounds the stream is consumed without allocating pixels, which
                // is why it is reopened for the real decode.
                BitmapFactory.decodeStream(inputStream, null, options);
                inputStream.close();

                // 计算缩放比例，降低采样率
                int originalWidth = options.outWidth;
                int originalHeight = options.outHeight;
                int targetWidth = 800;  // 目标宽度
                int targetHeight = 600; // 目标高度

                // For example, 4000x3000 against 800x600 yields 4, so the decode comes out at
                // about 1000x750.
                int inSampleSize = calculateSampleSize(originalWidth, originalHeight, targetWidth, targetHeight);

                // 重新打开输入流，使用采样后的尺寸解码
                inputStream = activity.getContentResolver().openInputStream(uri);
                options.inJustDecodeBounds = false;
                options.inSampleSize = inSampleSize;
                // RGB_565 uses two bytes per pixel instead of four and carries no alpha channel.
                options.inPreferredConfig = Bitmap.Config.RGB_565; // 使用更小的位图格式

                Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, options);
                inputStream.close();

                if (bitmap != null) {
                    // If compression returns null, dataUrl.length() throws, the catch logs it, and
                    // the method returns null.
                    String dataUrl = compressImageToMaxSize(bitmap, mimeType, 10000);
                    bitmap.recycle(); // 释放位图内存

                    Log.d("ImageData", "压缩后Data URL长度: " + dataUrl.length() + ", MIME类型: " + mimeType);

                    // 创建ImageData对象
                    return new ImageData(dataUrl);
                }
            }

        } catch (Exception e) {
            Log.e("ImageData", "获取图片数据失败", e);
        }

        return null;
    }

    /**
     * 计算图片采样率
     * @param originalWidth 原始宽度
     * @param originalHeight 原始高度
     * @param targetWidth 目标宽度
     * @param targetHeight 目标高度
     * @return 采样率
     */
    private static int calculateSampleSize(int originalWidth, int originalHeight, int targetWidth, int targetHeight) {
        // The loop doubles inSampleSize while both halved dimensions divided by it still meet the
        // targets. Trace for 4000x3000 to 800x600: the halves are 2000x1500; 1 passes, 2 passes
        // (1000x750), 4 fails (375<600), so the result is 4. An image already within both targets
        // gets 1.
        int inSampleSize = 1;

        if (originalHeight > targetHeight || originalWidth > targetWidth) {
            final int halfHeight = originalHeight / 2;
            final int halfWidth = originalWidth / 2;

            // 计算最大的inSampleSize值，该值是2的幂次方
            while ((halfHeight / inSampleSize) >= targetHeight
                    && (halfWidth / inSampleSize) >= targetWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * 将Bitmap压缩到指定大小以内
     * @param bitmap 位图
     * @param mimeType MIME类型
     * @param maxSize Data URL最大长度
     * @return 压缩后的完整Data URL
     */
    private static String compressImageToMaxSize(Bitmap bitmap, String mimeType, int maxSize) {
        try {
            // 计算Data URL中固定前缀的长度
            String dataUrlPrefix = "data:" + mimeType + ";base64,";
            int maxBase64Length = maxSize - dataUrlPrefix.length();

            int quality = 90; // 初始质量
            String resultDataUrl = null;

            // Tries quality 90, 80 and so on down to 20, which is eight attempts. If 20 is still
            // too large, quality drops to 10 and control passes to compressImageByScale instead of
            // encoding at 10.
            do {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // Any MIME type containing "png" is re-encoded as PNG. Everything else, including
                // GIF and WebP sources, is encoded as JPEG.
                if (mimeType.contains("png")) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, quality, baos);
                } else {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
                }

                byte[] imageBytes = baos.toByteArray();
                // java.util.Base64's basic encoder adds no line breaks, so the length check counts
                // exactly the characters placed in the data URL.
                String base64Data = Base64.getEncoder().encodeToString(imageBytes);
                String fullDataUrl = dataUrlPrefix + base64Data;

                Log.d("ImageCompression", "质量: " + quality + ", Base64长度: " + base64Data.length() +
                        ", 总长度: " + fullDataUrl.length());

                // 检查Base64数据是否在限制范围内
                if (base64Data.length() <= maxBase64Length) {
                    resultDataUrl = fullDataUrl;
                    break;
                } else {
                    quality -= 10;
                    if (quality < 20) {
                        // 质量太低，尝试缩放
                        resultDataUrl = compressImageByScale(bitmap, mimeType, maxSize);
                        break;
                    }
                }
            } while (quality >= 20);

            return resultDataUrl;

        } catch (Exception e) {
            Log.e("ImageCompression", "压缩图片失败", e);
            return null;
        }
    }

    /**
     * 通过缩放图片来压缩到指定大小
     * @param bitmap 位图
     * @param mimeType MIME类型
     * @param maxSize Data URL最大长度
     * @return 压缩后的完整Data URL
     */
    private static String compressImageByScale(Bitmap bitmap, String mimeType, int maxSize) {
        try {
            // Each attempt scales the original bitmap, not the previous result. It starts at 80%
            // and steps down by 0.1 while scale stays at least 0.3, always at quality 80.
            String dataUrlPrefix = "data:" + mimeType + ";base64,";
            int maxBase64Length = maxSize - dataUrlPrefix.length();

            float scale = 0.8f;
            String resultDataUrl = null;
            boolean success = false;

            do {
                // For example, 1000x750 at 0.8 gives 800x600. The (int) cast truncates any
                // fraction.
                int scaledWidth = (int) (bitmap.getWidth() * scale);
                int scaledHeight = (int) (bitmap.getHeight() * scale);

                Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                if (mimeType.contains("png")) {
                    scaledBitmap.compress(Bitmap.CompressFormat.PNG, 80, baos);
                } else {
                    scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
                }

                byte[] imageBytes = baos.toByteArray();
                String base64Data = Base64.getEncoder().encodeToString(imageBytes);
                String fullDataUrl = dataUrlPrefix + base64Data;

                Log.d("ImageScale", "缩放比例: " + scale + ", 尺寸: " + scaledWidth + "x" + scaledHeight +
                        ", Base64长度: " + base64Data.length() + ", 总长度: " + fullDataUrl.length());

                // The scaled copy is recycled right after encoding because only the Base64 string
                // is kept. The input bitmap is left for the caller to recycle.
                scaledBitmap.recycle();

                if (base64Data.length() <= maxBase64Length) {
                    resultDataUrl = fullDataUrl;
                    success = true;
                    break;
                } else {
                    scale -= 0.1f;
                }
            } while (scale >= 0.3f);

            // 如果缩放到30%还是太大，最后一次尝试
            if (!success) {
                // Fallback: 30% of the original size but never under 100 pixels per side, at
                // quality 50. The result is returned whatever its length.
                int scaledWidth = Math.max(100, (int) (bitmap.getWidth() * 0.3f));
                int scaledHeight = Math.max(100, (int) (bitmap.getHeight() * 0.3f));
                Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                if (mimeType.contains("png")) {
                    scaledBitmap.compress(Bitmap.CompressFormat.PNG, 50, baos);
                } else {
                    scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 50, baos);
                }

                byte[] imageBytes = baos.toByteArray();
                String base64Data = Base64.getEncoder().encodeToString(imageBytes);
                String fullDataUrl = dataUrlPrefix + base64Data;
                scaledBitmap.recycle();
                resultDataUrl = fullDataUrl;
            }

            return resultDataUrl;

        } catch (Exception e) {
            Log.e("ImageScale", "缩放压缩失败", e);
            return null;
        }
    }

    /**
     * 打开系统图片选择器
     * @param activity 上下文
     * @param maxCount 最大选择数量
     * @param callbackId JavaScript回调ID
     */

    public static void openImagePicker(MainActivity activity, int maxCount, String callbackId) {
        // Stores the callback id on the activity before launching, so it is in place when the
        // picker result comes back. maxCount only sets EXTRA_ALLOW_MULTIPLE and the chooser title;
        // the intent itself carries no count limit.
        try {
            // 保存回调ID

            activity.currentImageCallback = callbackId;

            // 创建图片选择Intent
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");

            // 根据最大数量决定是否支持多选
            if (maxCount > 1) {
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            } else {
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
            }

            // CATEGORY_OPENABLE restricts results to content that can be opened as a stream, which
            // getImageDataFromURI reads through openInputStream.
            intent.addCategory(Intent.CATEGORY_OPENABLE);

            // 启动图片选择器
            activity.startActivityForResult(
                    Intent.createChooser(intent, maxCount > 1 ? "选择图片（最多 " + maxCount + " 张）" : "选择图片"),
                    GALLERY_REQUEST_CODE
            );

            Log.d("Gallery", "打开相册选择器，最大选择数量: " + maxCount);

        } catch (Exception e) {
            // On failure the page gets the same three-argument error callback shape the download
            // path uses, with an empty third argument.
            Log.e("Gallery", "打开相册失败", e);
            Toast.makeText(activity, "打开相册失败", Toast.LENGTH_SHORT).show();

            if (callbackId != null && !callbackId.isEmpty()) {
                String jsCode = "javascript:" + callbackId + "('error', '打开相册失败', '')";
                MainActivity.webView.loadUrl(jsCode);
            }
        }
    }
}
