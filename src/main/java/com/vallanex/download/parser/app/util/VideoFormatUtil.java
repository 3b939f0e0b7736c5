/*
 * Classifies URLs and MIME types for sniffing. extension takes the suffix of the last path
 * segment, detectVideoFormat and isImg compare it with fixed lists, and isCheckUrl uses looser
 * substring tests to decide whether a request is worth recording.
 */
package com.vallanex.download.parser.app.util;

import com.vallanex.download.parser.app.entity.VideoFormat;

import java.util.Locale;

public class VideoFormatUtil {

    private static final String[] VIDEO_EXT = {"m3u8", "mp4", "flv", "webm", "mov", "mkv", "m4v", "mp3", "m4a"};
    private static final String[] IMG_EXT = {"jpg", "jpeg", "png", "gif", "webp", "bmp"};

    /**
     * 先看地址后缀，再看 mime，都识别不了返回 null
     */
    public static VideoFormat detectVideoFormat(String url, String mime) {
        String ext = extension(url);
        for (String e : VIDEO_EXT) {
            if (e.equals(ext)) return new VideoFormat(e);
        }
        // Catches playlists whose last segment ends in another suffix; e.g. a.m3u8.php has
        // extension php but still counts as m3u8.
        if (url != null && url.toLowerCase(Locale.ROOT).contains(".m3u8")) return new VideoFormat("m3u8");
        // The MIME fallbacks are tried in order; mpegurl covers both application/vnd.apple.mpegurl
        // and application/x-mpegurl.
        String m = mime == null ? "" : mime.toLowerCase(Locale.ROOT);
        if (m.contains("mpegurl")) return new VideoFormat("m3u8");
        if (m.contains("video/mp4")) return new VideoFormat("mp4");
        if (m.contains("flv")) return new VideoFormat("flv");
        if (m.contains("webm")) return new VideoFormat("webm");
        if (m.contains("quicktime")) return new VideoFormat("mov");
        if (m.contains("audio/mpeg")) return new VideoFormat("mp3");
        if (m.contains("audio/mp4")) return new VideoFormat("m4a");
        return null;
    }

    public static boolean isImg(String url) {
        String ext = extension(url);
        for (String e : IMG_EXT) {
            if (e.equals(ext)) return true;
        }
        return false;
    }

    /**
     * 地址值得嗅探：看起来是音视频，或是图片（嗅探时收进图片列表）
     */
    public static boolean isCheckUrl(String url) {
        if (url == null) return false;
        if (isImg(url)) return true;
        String u = url.toLowerCase(Locale.ROOT);
        for (String e : VIDEO_EXT) {
            // This is a substring test anywhere in the URL, query included, so it is looser than
            // extension; e.g. page?f=a.mp4 matches.
            if (u.contains("." + e)) return true;
        }
        return u.contains("mime_type=video") || u.contains("video_mp4");
    }

    /**
     * 地址路径最后一段的后缀（小写，不含点），没有时返回 ""
     */
    public static String extension(String url) {
        if (url == null) return "";
        // Query and fragment are cut off first, and a dot only counts after the last slash; e.g.
        // /v/a.MP4?x=1 gives mp4, while /v.d/a gives "".
        String path = url.split("[?#]")[0];
        int slash = path.lastIndexOf('/');
        int dot = path.lastIndexOf('.');
        return dot > slash ? path.substring(dot + 1).toLowerCase(Locale.ROOT) : "";
    }
}
