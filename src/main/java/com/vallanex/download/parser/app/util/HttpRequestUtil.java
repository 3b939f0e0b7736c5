/*
 * Fetches a playlist body as text through the shared OkHttp client, sending a random User-Agent
 * and a Referer only when one is given.
 */
package com.vallanex.download.parser.app.util;

import com.vallanex.download.tool.IOSUATool;
import com.vallanex.download.tool.NetWorkHelper;

import org.apache.commons.lang3.StringUtils;

import java.io.IOException;

import okhttp3.Request;
import okhttp3.Response;

public class HttpRequestUtil {

    /**
     * 取 m3u8 文本，请求失败（网络错误或非 2xx）返回 null，调用方据此重试
     */
    public static String getResponseM3U8String(String url, String referer) {
        Request.Builder builder = new Request.Builder().url(url).header("User-Agent", IOSUATool.getRandomUserAgent());
        if (StringUtils.isNotBlank(referer)) builder.header("Referer", referer);
        // try-with-resources closes the response on every path; string() reads the whole body into
        // memory.
        try (Response response = NetWorkHelper.getInstance().getOkHttpClient().newCall(builder.build()).execute()) {
            if (!response.isSuccessful() || response.body() == null) return null;
            return response.body().string();
        } catch (IOException e) {
            return null;
        }
    }
}
