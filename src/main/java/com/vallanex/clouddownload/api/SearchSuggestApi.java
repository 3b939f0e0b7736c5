/*
 * Fetches up to ten search suggestions for a keyword, asking Baidu first and falling back to 360
 * when Baidu fails, errors or returns nothing. fetch, fetch360 and cancel are synchronized and
 * share lastCall, which is reassigned with each request, so a new fetch cancels the one in flight.
 * Because of that check, a Baidu reply that is no longer current cannot start a fallback. Results,
 * including empty lists, reach the callback through the main-thread Handler, while cancelled
 * requests deliver nothing.
 */
package com.vallanex.clouddownload.api;

import android.os.Handler;
import android.os.Looper;

import com.vallanex.download.tool.IOSUATool;
import com.vallanex.download.tool.NetWorkHelper;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 搜索联想词API
 * - 优先百度（best effort，乱码时 GBK 解码）
 * - 百度失败/空时切 360（fallback）
 * - 回调切回 UI 线程
 */
public class SearchSuggestApi {

    private static final String BAIDU_URL =
            // 百度联想词接口（OpenSearch）
            "https://suggestion.baidu.com/su?action=opensearch&wd=";
    private static final String SO360_URL =
            // 360 JSON 接口（utf-8 双端），作为 fallback
            "https://sug.so.360.cn/suggest?encodein=utf-8&encodeout=utf-8&format=json&word=";

    /**
     * Caps both parsers: items past the tenth are dropped.
     */
    private static final int MAX_ITEMS = 10;

    /**
     * Posting through this handler moves each onResult call onto the UI thread, even when it was
     * produced on an OkHttp worker thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private Call lastCall; // 用于取消上一次请求，避免错位

    public interface ICallback {
        void onResult(String keyword, List<String> suggestions);
    }

    /**
     * @param rawKeyword 原始关键字（自动编码）
     * @param cb         回调（在主线程）
     */
    public synchronized void fetch(String rawKeyword, ICallback cb) {
        // 取消上一个请求（只允许最新）
        cancel();

        final String kw = rawKeyword;
        if (kw == null || kw.isEmpty()) {
            // A null or empty keyword never reaches the network; the empty list is still posted
            // rather than returned inline, so the callback runs on the main thread.
            main.post(() -> cb.onResult(kw, Collections.emptyList()));
            return;
        }

        String encoded;
        try {
            // OkHttp 的 url() 只接受 ASCII，必须对中文关键词做 UTF-8 百分号编码
            encoded = URLEncoder.encode(kw, "UTF-8");
        } catch (Exception e) {
            main.post(() -> cb.onResult(kw, Collections.emptyList()));
            return;
        }

        // 百度 opensearch 接口
        final String url = BAIDU_URL + encoded;
        Request request = new Request.Builder()
                .url(url)
                .addHeader("User-Agent", IOSUATool.getRandomUserAgent())
                .build();

        // Kept under this object's lock so that fetch360 and cancel can tell which request is
        // current.
        lastCall = NetWorkHelper.getInstance().getOkHttpClient().newCall(request);
        lastCall.enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                // A cancelled request reports nothing, because a newer fetch has replaced it or
                // cancel was called.
                if (call.isCanceled()) return;
                fetch360(call, kw, encoded, cb);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    byte[] bytes = response.body().bytes();
                    String utf8 = new String(bytes, "UTF-8");

                    List<String> list;
                    // 先以 UTF-8 解码；若出现乱码再按 GBK 解码
                    if (utf8.indexOf(65533) >= 0) { // 解码出现替换字符，说明可能是 GBK
                        String gbk = new String(bytes, "GBK");
                        list = parseBaidu(gbk);
                    } else {
                        list = parseBaidu(utf8);
                    }

                    // A non-empty Baidu list is delivered directly; an empty list, such as from a
                    // body with no second array, goes to the 360 fallback just as a read or parse
                    // error does.
                    if (!list.isEmpty()) {
                        main.post(() -> cb.onResult(kw, list));
                    } else {
                        // 百度返回空，切 360
                        fetch360(call, kw, encoded, cb);
                    }
                } catch (Exception ex) {
                    fetch360(call, kw, encoded, cb);
                } finally {
                    try {
                        // Closing in finally releases the connection whether the body was read,
                        // parsing failed or the fallback was started.
                        response.close();
                    } catch (Exception ignored) {
                    }
                }
            }
        });
    }

    /**
     * Sends the same encoded keyword to 360 and makes that call the new lastCall; unlike the Baidu
     * step, a failure here ends the chain by posting an empty list, and only a cancel stays
     * silent.
     */
    private synchronized void fetch360(Call from, String kw, String encodedKeyword, ICallback cb) {
        // A newer fetch or a cancel has replaced the primary request: its fallback is not sent.
        if (from != lastCall || from.isCanceled()) return;
        final String url360 = SO360_URL + encodedKeyword;
        Request request = new Request.Builder()
                .url(url360)
                .addHeader("User-Agent", IOSUATool.getRandomUserAgent())
                .build();

        lastCall = NetWorkHelper.getInstance().getOkHttpClient().newCall(request);
        lastCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (call.isCanceled()) return;
                main.post(() -> cb.onResult(kw, Collections.emptyList()));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    String str = response.body().string();
                    List<String> list = parse360(str);
                    main.post(() -> cb.onResult(kw, list));
                } catch (Exception ex) {
                    main.post(() -> cb.onResult(kw, Collections.emptyList()));
                } finally {
                    try {
                        response.close();
                    } catch (Exception ignored) {
                    }
                }
            }
        });
    }

    /**
     * 由界面在关键词切换前调用，取消上一个在途请求
     */
    public synchronized void cancel() {
        // lastCall is not cleared, so a fallback from the cancelled call is still blocked by
        // fetch360's isCanceled check.
        if (lastCall != null && !lastCall.isCanceled()) {
            lastCall.cancel();
        }
    }

    /**
     * 百度 opensearch 返回：["关键词",["联想词",...]]
     */
    private static List<String> parseBaidu(String str) {
        // Example: for the body ["ab",["abc","","abd"]] the second array yields abc and abd, and
        // the empty string is skipped.
        List<String> res = new ArrayList<>();
        if (str == null) return res;
        try {
            // Cutting from the first [ to the last ] drops any text wrapped around the array.
            int start = str.indexOf('[');
            int end = str.lastIndexOf(']');
            if (start < 0 || end <= start) return res;
            JSONArray json = new JSONArray(str.substring(start, end + 1));
            // A reply holding only the keyword and no suggestion array yields an empty list, which
            // sends fetch on to 360.
            if (json.length() < 2) return res;
            JSONArray s = json.getJSONArray(1);
            for (int i = 0; i < s.length() && i < MAX_ITEMS; i++) {
                String item = s.optString(i);
                if (item != null && !item.isEmpty()) res.add(item);
            }
        } catch (Exception ignored) {
        }
        return res;
    }

    /**
     * 360 返回：{"status":0,"result":[{"word":"xxx"},...]}
     */
    private static List<String> parse360(String str) {
        // A parse error is swallowed and the empty list is returned.
        List<String> res = new ArrayList<>();
        if (str == null) return res;
        try {
            int start = str.indexOf('{');
            int end = str.lastIndexOf('}');
            if (start < 0 || end <= start) return res;
            String s = str.substring(start, end + 1);
            JSONObject json = new JSONObject(s);
            // A missing result array gives an empty list, and entries that are not objects or have
            // no word are skipped: {"status":0,"result":[{"word":"abc"},{}]} yields only abc.
            JSONArray arr = json.optJSONArray("result");
            if (arr == null) return res;
            for (int i = 0; i < arr.length() && i < MAX_ITEMS; i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                String w = o.optString("word");
                if (w != null && !w.isEmpty()) res.add(w);
            }
        } catch (Exception ignored) {
        }
        return res;
    }
}
