/*
 * Plays named audio clips through a static map of MediaPlayer wrappers, keyed by a caller-chosen
 * audio id and set up from a JSON config. playAudio parses the config and replaces any player
 * already under that id. It then points the MediaPlayer at a URL or an asset, copying the asset to
 * a cache file if it cannot be opened directly, prepares it synchronously, starts it, registers it
 * and reports to the listener. The pause, resume, volume and status calls only look players up in
 * the map, while stopAudio disposes a player and removes its entry. The map and each player's
 * isPlaying/isPaused flags are shared state, and the completion and error callbacks also change
 * those flags.
 */
package com.fenvatro.jzsx.jsbg;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 音频播放服务类
 * 支持播放本地（assets）和网络音频流，支持音量控制和循环播放
 */
public class AudioPlayerService {
    private static final String TAG = "AudioPlayerService";
    
    // 音频播放器缓存，key 为 audioId
    private static Map<String, AudioPlayer> audioPlayers = new HashMap<>();
    
    /**
     * 音频播放器状态类
     */
    private static class AudioPlayer {
        String audioId;
        String source; // 音频源：assets 文件名或网络 URL
        /**
         * Set when playback starts and cleared by the completion and error callbacks; pauseAudio
         * needs it true and isPaused false.
         */
        boolean isPlaying;
        /**
         * Only resumeAudio checks this flag alone, so a paused player can be resumed even though
         * isPlaying stays true while it is paused.
         */
        boolean isPaused;
        /**
         * Holds the clamped value last applied to the MediaPlayer; playAudio and setVolume both
         * clamp before storing it.
         */
        float volume; // 0.0 - 1.0
        boolean loop;
        MediaPlayer mediaPlayer;
        /**
         * Set only when the asset could be opened by descriptor; dispose closes it.
         */
        AssetFileDescriptor assetFileDescriptor;
        /**
         * Set only on the copy fallback in playAudio; dispose deletes the file, so the copy lasts
         * as long as the player.
         */
        File tempFile; // 临时文件（如果从 assets 复制到缓存）
        AudioPlayerListener listener;
        
        /**
         * Starts at full volume, not looping, with both flags clear; playAudio then overwrites
         * volume and loop from the config.
         */
        AudioPlayer(String audioId, String source, AudioPlayerListener listener) {
            this.audioId = audioId;
            this.source = source;
            this.listener = listener;
            this.isPlaying = false;
            this.isPaused = false;
            this.volume = 1.0f;
            this.loop = false;
        }
        
        /**
         * Stops the MediaPlayer if it is playing, then releases it, closes the descriptor and
         * deletes the temp file. Each step catches its own exception so that one failure does not
         * skip the rest, and each field is nulled so a second call does nothing. It does not
         * remove the map entry or reset the flags; stopAudio removes the entry.
         */
        void dispose() {
            if (mediaPlayer != null) {
                try {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.stop();
                    }
                    mediaPlayer.release();
                } catch (Exception e) {
                    Log.e(TAG, "释放 MediaPlayer 失败: " + audioId, e);
                }
                mediaPlayer = null;
            }
            if (assetFileDescriptor != null) {
                try {
                    assetFileDescriptor.close();
                } catch (Exception e) {
                    Log.e(TAG, "关闭 AssetFileDescriptor 失败: " + audioId, e);
                }
                assetFileDescriptor = null;
            }
            if (tempFile != null && tempFile.exists()) {
                try {
                    tempFile.delete();
                } catch (Exception e) {
                    Log.e(TAG, "删除临时文件失败: " + tempFile.getPath(), e);
                }
                tempFile = null;
            }
        }
    }
    
    /**
     * 音频播放监听器
     */
    public interface AudioPlayerListener {
        /**
         * Called once, after the player has been started and put in the map.
         */
        void onPlayStart(String audioId);
        void onPlayComplete(String audioId);
        /**
         * audioId is an empty string when the failure happens before or outside the id checks,
         * such as a JSON parse error.
         */
        void onPlayError(String audioId, String errorMsg);
    }
    
    /**
     * 开始播放音频（同步方法）- 如已存在同 audioId 的播放器，先停止再新建
     * @param activity Activity 上下文（用于访问 AssetManager）
     * @param configJson 配置 JSON，包含 audioId、source、volume、loop
     *   - audioId: 音频 ID（必填）
     *   - source: 音频源，assets 文件名或网络 URL（必填）
     *   - volume: 音量 0.0-1.0（可选，默认 1.0）
     *   - loop: 是否循环播放（可选，默认 false）
     * @param listener 播放监听器
     * @return String 音频 ID，失败返回空字符串
     */
    public static String playAudio(Activity activity, String configJson, AudioPlayerListener listener) {
        try {
            JSONObject config = new JSONObject(configJson);
            
            String audioId = config.optString("audioId", "");
            String source = config.optString("source", "");
            // optDouble falls back to 1.0 when the key is missing or not a number; the value is
            // clamped later.
            float volume = (float) config.optDouble("volume", 1.0);
            boolean loop = config.optBoolean("loop", false);
            
            // A missing or empty id or source is reported to the listener and returns an empty
            // string without creating a MediaPlayer.
            if (audioId.isEmpty() || source.isEmpty()) {
                String error = "audioId 和 source 不能为空";
                Log.e(TAG, error);
                if (listener != null) {
                    listener.onPlayError(audioId, error);
                }
                return "";
            }
            
            // 如果已存在同名播放器，先停止并释放
            if (audioPlayers.containsKey(audioId)) {
                // The old player is disposed and removed first, so it fires no further callbacks.
                // If the new setup then fails, the id has no player at all.
                stopAudio(audioId);
            }
            
            // 创建新的播放器
            AudioPlayer player = new AudioPlayer(audioId, source, listener);
            // Clamps to 0..1, so for example 1.5 becomes 1.0 and -0.2 becomes 0.0.
            player.volume = Math.max(0f, Math.min(1f, volume));
            player.loop = loop;
            
            // 初始化 MediaPlayer
            player.mediaPlayer = new MediaPlayer();
            player.mediaPlayer.setLooping(loop);
            player.mediaPlayer.setVolume(player.volume, player.volume);
            
            // 设置监听器
            player.mediaPlayer.setOnCompletionListener(mp -> {
                // The player stays in the map after completion. With both flags clear, pauseAudio
                // and resumeAudio return false and isPlaying reports false until stopAudio removes
                // the entry.
                player.isPlaying = false;
                player.isPaused = false;
                if (player.listener != null) {
                    player.listener.onPlayComplete(audioId);
                }
            });
            
            player.mediaPlayer.setOnErrorListener((mp, what, extra) -> {
                player.isPlaying = false;
                player.isPaused = false;
                String errorMsg = "播放错误: what=" + what + ", extra=" + extra;
                Log.e(TAG, errorMsg);
                if (player.listener != null) {
                    player.listener.onPlayError(audioId, errorMsg);
                }
                // Because this returns true, MediaPlayer does not also invoke the completion
                // listener after an error, so the listener gets onPlayError but not
                // onPlayComplete.
                return true; // 返回 true 表示已处理错误
            });
            
            // 设置数据源
            if (source.startsWith("http://") || source.startsWith("https://")) {
                // 网络音频
                player.mediaPlayer.setDataSource(activity, Uri.parse(source));
            } else {
                // 本地 assets 文件
                try {
                    AssetManager assetManager = activity.getAssets();
                    AssetFileDescriptor afd = assetManager.openFd(source);
                    player.assetFileDescriptor = afd;
                    // Plays the asset's byte range inside the packed file rather than a separate
                    // file.
                    player.mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } catch (Exception e) {
                    // 如果 AssetFileDescriptor 方式失败（如压缩的 assets 无法 openFd），尝试复制到临时文件
                    Log.w(TAG, "使用 AssetFileDescriptor 失败，尝试复制到临时文件: " + source, e);
                    try {
                        // The id is passed in so that the cache copy's name is tied to this
                        // player.
                        File tempFile = copyAssetToTempFile(activity, source, audioId);
                        player.tempFile = tempFile;
                        player.mediaPlayer.setDataSource(tempFile.getAbsolutePath());
                        Log.d(TAG, "使用临时文件播放: " + tempFile.getAbsolutePath());
                    } catch (Exception e2) {
                        String errorMsg = "无法播放 assets 文件: " + source + ", " + e2.getMessage();
                        Log.e(TAG, errorMsg, e2);
                        // Releases the MediaPlayer and closes any descriptor opened before the
                        // failure. The player was never put in the map, so nothing else refers to
                        // it.
                        player.dispose();
                        if (listener != null) {
                            listener.onPlayError(audioId, errorMsg);
                        }
                        return "";
                    }
                }
            }
            
            // 准备并播放
            try {
                // prepare is synchronous, so the calling thread blocks until the source is ready,
                // including while a network stream buffers.
                player.mediaPlayer.prepare();
            } catch (IOException e) {
                String errorMsg = "准备播放失败: " + source + ", " + e.getMessage();
                Log.e(TAG, errorMsg, e);
                player.dispose();
                if (listener != null) {
                    listener.onPlayError(audioId, errorMsg);
                }
                return "";
            }
            
            // The player is put in the map only after start succeeds, so failed attempts leave no
            // entry.
            player.mediaPlayer.start();
            player.isPlaying = true;
            player.isPaused = false;
            
            // 缓存播放器
            audioPlayers.put(audioId, player);
            
            Log.d(TAG, "开始播放音频: audioId=" + audioId + ", source=" + source);
            
            if (listener != null) {
                // The player is already registered here, so the listener may call pauseAudio or
                // setVolume with this id straight away.
                listener.onPlayStart(audioId);
            }
            
            return audioId;
            
        } catch (JSONException e) {
            // Only parsing errors reach here; the id is not known yet, so an empty id is reported.
            String error = "JSON 配置解析失败: " + e.getMessage();
            Log.e(TAG, error, e);
            if (listener != null) {
                listener.onPlayError("", error);
            }
            return "";
        } catch (Exception e) {
            // Catches anything else thrown during setup, such as from setDataSource for a URL;
            // this is also reported with an empty id.
            String error = "播放音频失败: " + e.getMessage();
            Log.e(TAG, error, e);
            if (listener != null) {
                listener.onPlayError("", error);
            }
            return "";
        }
    }
    
    /**
     * 暂停音频播放（同步方法）
     * @param audioId 音频 ID
     * @return boolean 是否成功
     */
    public static boolean pauseAudio(String audioId) {
        AudioPlayer player = audioPlayers.get(audioId);
        if (player == null || player.mediaPlayer == null) {
            Log.w(TAG, "音频播放器不存在: " + audioId);
            return false;
        }
        
        try {
            // Pauses only a started, not-yet-paused player; a second pause, or a pause after
            // completion, returns false.
            if (player.isPlaying && !player.isPaused) {
                player.mediaPlayer.pause();
                player.isPaused = true;
                Log.d(TAG, "暂停音频: " + audioId);
                return true;
            }
            return false;
        } catch (Exception e) {
            Log.e(TAG, "暂停音频失败: " + audioId, e);
            return false;
        }
    }
    
    /**
     * 恢复播放音频（同步方法）
     * @param audioId 音频 ID
     * @return boolean 是否成功
     */
    public static boolean resumeAudio(String audioId) {
        AudioPlayer player = audioPlayers.get(audioId);
        if (player == null || player.mediaPlayer == null) {
            Log.w(TAG, "音频播放器不存在: " + audioId);
            return false;
        }
        
        try {
            // Calls start again on the paused MediaPlayer, which continues from the paused
            // position.
            if (player.isPaused) {
                player.mediaPlayer.start();
                player.isPlaying = true;
                player.isPaused = false;
                Log.d(TAG, "恢复播放音频: " + audioId);
                return true;
            }
            return false;
        } catch (Exception e) {
            Log.e(TAG, "恢复播放音频失败: " + audioId, e);
            return false;
        }
    }
    
    /**
     * 停止音频播放（同步方法）
     * @param audioId 音频 ID
     * @return boolean 是否成功
     */
    public static boolean stopAudio(String audioId) {
        // Returns false only for an unknown id; a player whose MediaPlayer is already null can
        // still be disposed and removed.
        AudioPlayer player = audioPlayers.get(audioId);
        if (player == null) {
            Log.w(TAG, "音频播放器不存在: " + audioId);
            return false;
        }
        
        try {
            player.dispose();
            audioPlayers.remove(audioId);
            Log.d(TAG, "停止音频: " + audioId);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "停止音频失败: " + audioId, e);
            return false;
        }
    }
    
    /**
     * 停止所有音频播放（同步方法）
     * @return int 停止的音频数量
     */
    public static int stopAllAudios() {
        // The count is taken before stopping, so it includes players that finished but were never
        // stopped.
        int count = audioPlayers.size();
        // 遍历副本，stopAudio 会从缓存中移除条目
        for (String audioId : new ArrayList<>(audioPlayers.keySet())) {
            stopAudio(audioId);
        }
        Log.d(TAG, "停止所有音频，共 " + count + " 个");
        return count;
    }
    
    /**
     * 设置音频音量（同步方法）
     * @param audioId 音频 ID
     * @param volume 音量 0.0 - 1.0
     * @return boolean 是否成功
     */
    public static boolean setVolume(String audioId, float volume) {
        AudioPlayer player = audioPlayers.get(audioId);
        if (player == null || player.mediaPlayer == null) {
            Log.w(TAG, "音频播放器不存在: " + audioId);
            return false;
        }
        
        try {
            // Uses the same clamp as playAudio and sets both channels to the same level.
            float clampedVolume = Math.max(0f, Math.min(1f, volume));
            player.mediaPlayer.setVolume(clampedVolume, clampedVolume);
            player.volume = clampedVolume;
            Log.d(TAG, "设置音量: " + audioId + ", volume=" + clampedVolume);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "设置音量失败: " + audioId, e);
            return false;
        }
    }
    
    /**
     * 获取音频状态（同步方法）
     * @param audioId 音频 ID
     * @return String 状态 JSON 字符串，包含 isPlaying、isPaused、volume、loop、source
     */
    public static String getAudioStatus(String audioId) {
        AudioPlayer player = audioPlayers.get(audioId);
        if (player == null) {
            // Unknown ids yield an empty string rather than JSON.
            return "";
        }
        
        try {
            JSONObject status = new JSONObject();
            // Reflects the flags, so a player that finished reports false for both isPlaying and
            // isPaused.
            status.put("isPlaying", player.isPlaying);
            status.put("isPaused", player.isPaused);
            status.put("volume", player.volume);
            status.put("loop", player.loop);
            status.put("source", player.source);
            return status.toString();
        } catch (JSONException e) {
            Log.e(TAG, "获取音频状态失败: " + audioId, e);
            return "";
        }
    }
    
    /**
     * 检查音频是否正在播放（同步方法）
     * @param audioId 音频 ID
     * @return boolean 是否正在播放
     */
    public static boolean isPlaying(String audioId) {
        AudioPlayer player = audioPlayers.get(audioId);
        // True only for a registered, started and unpaused player.
        return player != null && player.mediaPlayer != null && player.isPlaying && !player.isPaused;
    }
    
    /**
     * 释放所有资源
     */
    public static void releaseAll(Activity activity) {
        // Delegates to stopAllAudios, which empties the map.
        stopAllAudios();
        Log.d(TAG, "释放所有音频播放器资源");
    }
    
    /**
     * 将 assets 文件复制到临时目录
     * @param context 上下文
     * @param assetPath assets 文件路径（相对于 assets 目录）
     * @param audioId 音频 ID（用于生成唯一临时文件名）
     * @return 临时文件
     * @throws IOException 复制失败时抛出异常
     */
    private static File copyAssetToTempFile(Context context, String assetPath, String audioId) throws IOException {
        // Copies go under the app's cache directory.
        File cacheDir = context.getCacheDir();
        
        // 从 assets 路径提取文件名
        String fileName = assetPath;
        // Takes the part after the last slash: "sounds/a.mp3" with id "bg" gives "audio_bg_a.mp3".
        int lastSlash = assetPath.lastIndexOf('/');
        if (lastSlash >= 0) {
            fileName = assetPath.substring(lastSlash + 1);
        }
        // 如果文件名为空或只包含路径，使用默认名称
        if (fileName.isEmpty()) {
            // Applies to paths ending in a slash: "sounds/" with id "bg" gives "audio_bg.mp3", so
            // the file is named "audio_bg_audio_bg.mp3".
            fileName = "audio_" + audioId + ".mp3";
        }
        
        // 生成唯一的临时文件名
        File tempFile = new File(cacheDir, "audio_" + audioId + "_" + fileName);
        
        // 如果临时文件已存在，先删除
        if (tempFile.exists()) {
            // Removes a copy left over under the same name from an earlier play of this id.
            tempFile.delete();
        }
        
        // 从 assets 读取并写入临时文件
        InputStream is = null;
        FileOutputStream fos = null;
        try {
            is = context.getAssets().open(assetPath);
            fos = new FileOutputStream(tempFile);
            
            // Copies in 8 KB chunks until read returns -1.
            byte[] buffer = new byte[8192];
            int length;
            while ((length = is.read(buffer)) != -1) {
                fos.write(buffer, 0, length);
            }
            fos.flush();
            
            Log.d(TAG, "成功复制 assets 文件到临时文件: " + tempFile.getAbsolutePath());
        } finally {
            // Closing in finally runs on success and on failure. Close errors are swallowed, so an
            // exception from open, read or write is the one that propagates.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    // 忽略关闭错误
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    // 忽略关闭错误
                }
            }
        }
        
        // The caller records this file so that dispose deletes it.
        return tempFile;
    }
}
