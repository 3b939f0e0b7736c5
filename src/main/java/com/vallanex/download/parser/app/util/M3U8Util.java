/*
 * Handles HLS encryption keys and media-scanner refreshes for downloaded segments. saveKeyByteFuc
 * fetches a playlist, getKey pulls the key URIs out of it, and getKeyByte resolves each key
 * through three layers: keyCache in memory, then the yq_key table via DBKeyHelper, then the
 * network, writing new keys to a file under keyLoc and into the table. decrypt goes through the
 * same getKeyByte path to decrypt AES-128 segments in CBC mode. The refMedia overloads hand one
 * file or the save directory's files to the media scanner.
 */
package com.vallanex.download.parser.app.util;

import android.media.MediaScannerConnection;
import android.util.Log;

import com.vallanex.download.DownloadInit;
import com.vallanex.download.db.DBKeyHelper;
import com.vallanex.download.model.KeyDataInfo;
import com.vallanex.download.tool.DataParseTools;
import com.vallanex.download.tool.NetWorkHelper;
import com.vallanex.download.tool.SPUtils;

import org.apache.commons.lang3.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Request;
import okhttp3.Response;

public class M3U8Util {

    /**
     * Non-greedy match up to URI="..." on a KEY tag; group 1 is the quoted URI as written, which
     * may be relative.
     */
    private static final Pattern KEY_URI = Pattern.compile("#EXT-X-KEY:.*?URI=\"([^\"]+)\"");

    // 内存中的密钥，DB 表 yq_key 是它的持久缓存
    private static final Map<String, byte[]> keyCache = new ConcurrentHashMap<>();

    /**
     * 通知媒体库扫描文件
     */
    public static void refMedia(String filePath) {
        MediaScannerConnection.scanFile(DownloadInit.globalContext, new String[]{filePath}, null, null);
    }

    /**
     * 扫描整个保存目录
     */
    public static void refMedia() {
        List<String> paths = new ArrayList<>();
        File[] files = new File(SPUtils.getSavePath()).listFiles();
        if (files == null) return;
        for (File file : files) {
            // Scans one level down: top-level files are added as they are, and each subdirectory
            // adds its direct children; deeper entries are not listed.
            File[] children = file.listFiles();
            if (children == null) {
                paths.add(file.getPath());
            } else {
                for (File child : children) paths.add(child.getPath());
            }
        }
        MediaScannerConnection.scanFile(DownloadInit.globalContext, paths.toArray(new String[0]), null, null);
    }

    /**
     * 分片是否已下载：下载的临时文件解密后会被删掉，所以看解密后的文件名（去掉 yqdata_de）
     */
    public static boolean isExistsFile(String path) {
        // Every occurrence of yqdata_de anywhere in the path is removed, not only in the name; an
        // empty file counts as not downloaded.
        File file = new File(path.replace("yqdata_de", ""));
        return file.exists() && file.length() > 0;
    }

    /**
     * AES-128 解密一个分片。iv 为 0x 开头的十六进制，或分片序号（没有 IV 时按 HLS 规定用序号），失败返回 null
     */
    public static byte[] decrypt(byte[] data, int len, String keyUri, String iv, String method, String referer) {
        try {
            if (method == null || !method.contains("AES-128")) return null;
            byte[] key = getKeyByte(keyUri, referer);
            if (key == null) return null;
            byte[] ivBytes = new byte[16];
            // Quotes and whitespace are stripped first, so IV="0x1A" and 0x1A parse the same way.
            String ivStr = iv == null ? "" : iv.replaceAll("[\"\\s]", "");
            BigInteger ivNum = null;
            if (ivStr.toLowerCase().startsWith("0x")) {
                ivNum = new BigInteger(ivStr.substring(2), 16);
            } else if (ivStr.matches("\\d+")) {
                ivNum = new BigInteger(ivStr);
            }
            // The number is right-aligned into 16 big-endian bytes; e.g. sequence 5 gives fifteen
            // zero bytes followed by 0x05. toByteArray may add a leading sign byte, as with a full
            // 128-bit value whose top bit is set, and copying only the last n bytes drops it. If
            // the text is neither hex nor digits, ivBytes stays zero-filled.
            if (ivNum != null) {
                byte[] b = ivNum.toByteArray();
                int n = Math.min(16, b.length);
                System.arraycopy(b, b.length - n, ivBytes, 16 - n, n);
            }
            // PKCS5Padding strips the padding from the last block; a wrong key usually fails here
            // with a padding error, which the catch turns into null.
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(ivBytes));
            // Only the first len bytes of data are decrypted, so a partly filled read buffer can
            // be passed as it is.
            return cipher.doFinal(data, 0, len);
        } catch (Exception e) {
            Log.w("M3U8Util", "decrypt failed " + e);
            return null;
        }
    }

    /**
     * 取 m3u8 并把其中的密钥下载缓存起来（投屏时改写成本地地址）
     */
    public static void saveKeyByteFuc(String url, String referer) {
        // Only URLs that contain "m3u8" anywhere are fetched.
        if (url == null || !url.contains("m3u8")) return;
        try {
            String text = HttpRequestUtil.getResponseM3U8String(url, referer);
            if (StringUtils.isBlank(text)) return;
            for (String key : getKey(url, text)) {
                // Each key URI is resolved against the playlist URL; e.g. base .../a/b.m3u8 with
                // key k.key gives .../a/k.key.
                String keyUrl = new URL(new URL(url), key).toString();
                getKeyByte(keyUrl, referer);
                // After getKeyByte the resolved URL has a table row; when the raw URI differs from
                // it, the same key path and bytes are also stored under the raw URI, so a lookup
                // by the playlist's original text finds them.
                KeyDataInfo info = DBKeyHelper.getInstance().getData(keyUrl);
                if (info != null && !keyUrl.equals(key)) {
                    DBKeyHelper.getInstance().insert(key, info.getKeyPath(), info.getKeyByteJson());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * m3u8 文本中的密钥地址（按原文返回）
     */
    public static List<String> getKey(String m3u8Url, String m3u8Text) {
        // Returns URIs exactly as written, possibly relative; duplicates are dropped, keeping
        // first-seen order, and null text gives an empty list.
        List<String> list = new ArrayList<>();
        if (m3u8Text == null) return list;
        Matcher matcher = KEY_URI.matcher(m3u8Text);
        while (matcher.find()) {
            if (!list.contains(matcher.group(1))) list.add(matcher.group(1));
        }
        return list;
    }

    /**
     * 密钥只下载一次：先查内存，再查 yq_key 表，都没有才请求并写入密钥文件和表
     */
    private static synchronized byte[] getKeyByte(String keyUrl, String referer) throws Exception {
        // The method is synchronized on the class, so two callers asking for an uncached key
        // cannot download and store it twice; the network request also runs under this lock, so
        // other key lookups wait for it. keyCache is keyed by the exact URL string, so a relative
        // and a resolved form are separate entries, and entries are never removed.
        byte[] key = keyCache.get(keyUrl);
        if (key != null) return key;
        KeyDataInfo info = DBKeyHelper.getInstance().getData(keyUrl);
        if (info != null) {
            // The table stores the key bytes as a Gson JSON array of numbers, decoded back to
            // byte[] here.
            key = DataParseTools.gson.fromJson(info.getKeyByteJson(), byte[].class);
        } else {
            Request.Builder builder = new Request.Builder().url(keyUrl);
            if (StringUtils.isNotBlank(referer)) builder.header("Referer", referer);
            try (Response response = NetWorkHelper.getInstance().getOkHttpClient().newCall(builder.build()).execute()) {
                // A failed request returns null and caches nothing, so the next call tries again.
                if (!response.isSuccessful() || response.body() == null) return null;
                key = response.body().bytes();
            }
            // Each new key gets a random file name under keyLoc in the save directory; the table
            // row maps the URL to that path.
            File keyFile = new File(SPUtils.getSavePath() + File.separator + "keyLoc", UUIDUtil.genUUID() + ".key");
            keyFile.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(keyFile)) {
                out.write(key);
            }
            DBKeyHelper.getInstance().insert(keyUrl, keyFile.getPath(), DataParseTools.gson.toJson(key));
        }
        // The key is cached both when it is read from the table and when it has just been
        // downloaded.
        keyCache.put(keyUrl, key);
        return key;
    }
}
