/*
 * Helpers for the downloader: HLS master-playlist parsing for the best variant and a separate
 * audio track, muxing one video file and one audio file into MP4, regex wrappers, resolving a task
 * to its playable path, and handing files to the gallery, the share sheet or other apps. The share
 * and open helpers first run the media scanner and act in its callback, so they return before
 * anything is shown. The public gson instance is also used by M3U8Util to store key bytes.
 */
package com.vallanex.download.tool;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import com.google.gson.Gson;
import com.vallanex.clouddownload.db.DBZMHelper;
import com.vallanex.download.parser.app.entity.DownloadInfo;

import org.apache.commons.lang3.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DataParseTools {

    public static Gson gson = new Gson();

    /**
     * m3u8 中单独的音轨地址（#EXT-X-MEDIA:TYPE=AUDIO 的 URI），没有时返回 ""
     */
    public static String getAudioSouce(String m3u8Text) {
        if (m3u8Text == null) return "";
        // Lines are split on \n only; a trailing \r from CRLF text stays in the line, but the URI
        // regex stops at the closing quote, so the URI is unaffected.
        for (String line : m3u8Text.split("\n")) {
            if (line.startsWith("#EXT-X-MEDIA:") && line.contains("TYPE=AUDIO")) {
                String uri = getStringByRagular("URI=\"[^\"]+\"", line);
                // substring(5, length - 1) drops the five characters URI=" and the closing quote;
                // e.g. URI="a/b.m3u8" gives a/b.m3u8.
                if (StringUtils.isNotBlank(uri)) return uri.substring(5, uri.length() - 1);
            }
        }
        return "";
    }

    /**
     * 主 m3u8 中码率最高的子列表地址，没有时返回 ""
     */
    public static String getSouce(String m3u8Text) {
        String best = "";
        long bestBandwidth = -1;
        String[] lines = m3u8Text.split("\n");
        // Stops one line early because the URI of each STREAM-INF tag is on the following line.
        for (int i = 0; i < lines.length - 1; i++) {
            if (!lines[i].startsWith("#EXT-X-STREAM-INF")) continue;
            // The lookbehind rejects AVERAGE-BANDWIDTH=, and substring(10) drops the ten
            // characters BANDWIDTH=; e.g. BANDWIDTH=1280000 gives 1280000.
            String bw = getStringByRagular("(?<![-A-Z])BANDWIDTH=\\d+", lines[i]);
            long bandwidth = StringUtils.isBlank(bw) ? 0 : Long.parseLong(bw.substring(10));
            String uri = lines[i + 1].trim();
            // The comparison is strict, so the first variant wins on equal bandwidth; a tag
            // without BANDWIDTH counts as 0 and still beats the starting value of -1.
            if (!uri.isEmpty() && !uri.startsWith("#") && bandwidth > bestBandwidth) {
                bestBandwidth = bandwidth;
                best = uri;
            }
        }
        return best;
    }

    /**
     * 把音频轨合进视频（阻塞直到写完）
     */
    public static void VVMerege(String videoPath, String audioPath, String outPath) {
        MediaMuxer muxer = null;
        MediaExtractor video = new MediaExtractor();
        MediaExtractor audio = new MediaExtractor();
        try {
            video.setDataSource(videoPath);
            audio.setDataSource(audioPath);
            muxer = new MediaMuxer(outPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            // Both tracks must be added before muxer.start, and samples may be written only after
            // it; any exception, such as a file with no matching track, is logged and may leave
            // outPath incomplete.
            int videoTrack = selectTrack(video, "video/", muxer);
            int audioTrack = selectTrack(audio, "audio/", muxer);
            muxer.start();
            // The tracks are copied one after the other, the whole video track first.
            copyTrack(video, videoTrack, muxer);
            copyTrack(audio, audioTrack, muxer);
            muxer.stop();
        } catch (Exception e) {
            LogcatHelper.getInstance().log(e);
        } finally {
            // The extractors are released on every path; an exception from muxer.release is
            // swallowed.
            video.release();
            audio.release();
            if (muxer != null) {
                try {
                    muxer.release();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Takes the first track whose MIME starts with the prefix, selects it on the extractor,
     * registers its format with the muxer and returns the muxer's track index; throws when no
     * track matches, which VVMerege catches.
     */
    private static int selectTrack(MediaExtractor extractor, String mimePrefix, MediaMuxer muxer) {
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            if (format.getString(MediaFormat.KEY_MIME).startsWith(mimePrefix)) {
                extractor.selectTrack(i);
                return muxer.addTrack(format);
            }
        }
        throw new IllegalStateException("no " + mimePrefix + " track");
    }

    private static void copyTrack(MediaExtractor extractor, int track, MediaMuxer muxer) {
        // The buffer must hold the largest single sample; 2 MiB is used for both tracks.
        ByteBuffer buffer = ByteBuffer.allocate(2 * 1024 * 1024);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // readSampleData returns -1 at the end of the track, which ends the loop; each sample
        // keeps its own timestamp and flags, so the data is copied without re-encoding.
        while ((info.size = extractor.readSampleData(buffer, 0)) >= 0) {
            info.offset = 0;
            info.presentationTimeUs = extractor.getSampleTime();
            info.flags = extractor.getSampleFlags();
            muxer.writeSampleData(track, buffer, info);
            extractor.advance();
        }
    }

    /**
     * 第一个匹配，没有时返回 ""
     */
    public static String getStringByRagular(String regex, String text) {
        // The pattern is compiled on every call; null text is treated as empty and gives "".
        Matcher matcher = Pattern.compile(regex).matcher(text == null ? "" : text);
        return matcher.find() ? matcher.group() : "";
    }

    /**
     * 全部匹配，没有时返回 null
     */
    public static List<String> getListByRagular(String regex, String text) {
        List<String> list = new ArrayList<>();
        Matcher matcher = Pattern.compile(regex).matcher(text == null ? "" : text);
        while (matcher.find()) list.add(matcher.group());
        // Returns null rather than an empty list when nothing matches, so callers must check for
        // null.
        return list.isEmpty() ? null : list;
    }

    /**
     * 已完成的任务返回本地文件路径，其他返回原地址；字幕任务返回它所属的视频（bt_zm_tb 里记的路径）
     */
    public static String getUrlByTaskInfo(DownloadInfo info) {
        // Checked in order: isZm tasks first, whatever their status, then any status other than
        // complete returns the remote URL.
        if (info.isZm()) return DBZMHelper.getInstance().getVideoPath(info.getTaskId());
        if (!"complete".equals(info.getStatus())) return info.getUrl();
        String path = info.getFileSavePath();
        if (info.isM3U8()) {
            String title = info.getSourcePageTitle();
            // The merged HLS file is named after the page title with slashes replaced so it stays
            // one path segment, or after the file name when there is no title; e.g. title a/b in
            // directory D gives D/a_b.mp4.
            String name = StringUtils.isEmpty(title) ? info.getFileName() : title.replace('/', '_').replace('\\', '_');
            return path + File.separator + name + ".mp4";
        }
        if (info.isVV()) {
            // For isVV tasks the save path is a base name: path.mp4 is returned if it exists,
            // otherwise path1.mp4, which is not checked.
            return new File(path + ".mp4").exists() ? path + ".mp4" : path + "1.mp4";
        }
        return path;
    }

    /**
     * 需要用电脑版 UA 打开的网址
     */
    public static boolean isPcUa(String url) {
        // True when the URL contains the listed host but not the excluded one; it is a plain
        // substring test, so a match inside the query also counts.
        return url != null && url.contains("douyin.com") && !url.contains("iesdouyin.com");
    }

    /**
     * 把视频复制到系统相册，完成后执行 done（在调用线程上）
     */
    public static void saveVideoToGallery(Context context, File file, Runnable done) {
        try {
            // From Android Q the file is copied through MediaStore into DCIM/Camera; older
            // versions only have the media scanner index the file where it is.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Video.Media.DISPLAY_NAME, file.getName());
                values.put(MediaStore.Video.Media.MIME_TYPE, mimeType(file.getPath()));
                values.put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM + "/Camera");
                Uri uri = context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
                try (InputStream in = new FileInputStream(file); OutputStream out = context.getContentResolver().openOutputStream(uri)) {
                    byte[] buf = new byte[8192];
                    int len;
                    while ((len = in.read(buf)) != -1) out.write(buf, 0, len);
                }
            } else {
                MediaScannerConnection.scanFile(context, new String[]{file.getPath()}, null, null);
            }
        } catch (Exception e) {
            LogcatHelper.getInstance().log(e);
        }
        // done runs even when saving failed, so it does not signal success.
        if (done != null) done.run();
    }

    public static void shareText(Context context, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        context.startActivity(Intent.createChooser(intent, "分享"));
    }

    /**
     * 文件先经媒体库扫描拿到 content uri 再分享
     */
    public static void shareVideoFile(Context context, File file) {
        // The chooser starts inside the scan callback once a content uri exists; a null uri ends
        // it quietly, and FLAG_ACTIVITY_NEW_TASK lets a Context that is not an Activity start it.
        MediaScannerConnection.scanFile(context, new String[]{file.getPath()}, null, (path, uri) -> {
            if (uri == null) return;
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType(mimeType(path));
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(Intent.createChooser(intent, "分享").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        });
    }

    /**
     * 用其他应用打开文件
     */
    public static void openFileThirdApp(Context context, String filePath) {
        MediaScannerConnection.scanFile(context, new String[]{filePath}, null, (path, uri) -> {
            if (uri == null) return;
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, mimeType(path));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(Intent.createChooser(intent, "打开方式").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        });
    }

    /**
     * The extension is taken from the file URI; an unknown or missing extension falls back to
     * video/mp4.
     */
    private static String mimeType(String path) {
        String ext = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(path)).toString());
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        return mime == null ? "video/mp4" : mime;
    }
}
