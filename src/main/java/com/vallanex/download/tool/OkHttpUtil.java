/*
 * Runs blocking OkHttp downloads on the caller's thread through NetWorkHelper's shared client and
 * reports through an OkHttp Callback. One overload resumes a file from its current length with a
 * Range header. The other fetches a playlist segment and borrows a query string when the segment
 * URL has none. execute closes the response as soon as onResponse returns, so the callback must
 * read the body before returning.
 */
package com.vallanex.download.tool;

import org.apache.commons.lang3.StringUtils;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 同步下载：在调用线程上 execute，再在同一线程回调 onResponse；网络失败时回调 onFailure 后抛出
 */
public class OkHttpUtil {

    /**
     * 断点续传：从本地文件已有长度开始请求
     */
    public static void downloadFile(String url, String referer, File file, Callback callback) throws IOException {
        Request.Builder builder = new Request.Builder().url(url)
                .header("User-Agent", IOSUATool.getRandomUserAgent())
                .header("Range", "bytes=" + file.length() + "-");
        if (StringUtils.isNotBlank(referer)) builder.header("Referer", referer);
        execute(builder.build(), callback);
    }

    /**
     * 下载 m3u8 分片。分片地址没有参数时，带上同一主机的样例分片（tsFrag）或 m3u8 地址的参数（鉴权参数）
     */
    public static void downloadFile(String url, String m3u8Url, String tsFragUrl, String referer, Callback callback) throws IOException {
        // HttpUrl.get throws IllegalArgumentException for a malformed url before any callback
        // runs.
        HttpUrl httpUrl = HttpUrl.get(url);
        if (httpUrl.query() == null) {
            // The sample segment is tried before the playlist URL, and the first one on the same
            // host that has a query wins. For example, seg2.ts on host h with sample
            // h/seg1.ts?token=x becomes seg2.ts?token=x.
            for (String source : new String[]{tsFragUrl, m3u8Url}) {
                HttpUrl sourceUrl = source == null ? null : HttpUrl.parse(source);
                if (sourceUrl != null && sourceUrl.query() != null && sourceUrl.host().equals(httpUrl.host())) {
                    httpUrl = httpUrl.newBuilder().encodedQuery(sourceUrl.encodedQuery()).build();
                    break;
                }
            }
        }
        Request.Builder builder = new Request.Builder().url(httpUrl).header("User-Agent", IOSUATool.getRandomUserAgent());
        if (StringUtils.isNotBlank(referer)) builder.header("Referer", referer);
        execute(builder.build(), callback);
    }

    private static void execute(Request request, Callback callback) throws IOException {
        Call call = NetWorkHelper.getInstance().getOkHttpClient().newCall(request);
        Response response;
        try {
            response = call.execute();
        } catch (IOException e) {
            // The callback's onFailure runs and then the IOException is rethrown, so the caller
            // both gets the callback and sees the exception.
            callback.onFailure(call, e);
            throw e;
        }
        try {
            callback.onResponse(call, response);
        } finally {
            response.close();
        }
    }
}
