package com.vallanex.download.tool;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.vallanex.download.model.Result;
import com.vallanex.download.ui.LoadDialog;

import org.apache.commons.lang3.StringUtils;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 网络请求：与后台接口（xUtils post，返回 Result json）以及 OkHttp 的通用请求
 */
public class NetWorkHelper {

    /**
     * Created eagerly when the class loads, so getInstance needs no locking.
     */
    private static NetWorkHelper instance = new NetWorkHelper();

    /**
     * One client is shared by every caller, including the OkHttpUtil downloads, so its timeouts
     * and redirect rules apply to all of them. requestByGoogle derives a shorter-timeout copy from
     * it.
     */
    private final OkHttpClient okHttpClient = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .followRedirects(true)
            .followSslRedirects(true)
            .build();

    public static NetWorkHelper getInstance() {
        return instance;
    }

    public OkHttpClient getOkHttpClient() {
        return okHttpClient;
    }

    public RequestParams getXParams(String url) {
        RequestParams params = new RequestParams(url);
        // This value is in milliseconds; only the connect timeout is set here.
        params.setConnectTimeout(15 * 1000);
        return params;
    }

    /**
     * 只有返回解析成功且 code 为 200 时回调（主线程）
     */
    public void requestByXutils(RequestParams params, ICallBackByString callBack) {
        // With callOnError false and no context, network failures and non-200 replies both end
        // silently, and no dialog is shown.
        post(params, null, true, result -> {
            if (result.isSuccess()) callBack.onCallBack(result);
        }, false);
    }

    /**
     * 同上，失败时提示返回的信息
     */
    public void requestByXutils(Context context, RequestParams params, ICallBack callBack) {
        // With callOnError true, a network failure arrives here as the synthetic code-500 Result,
        // so the user sees its "网络异常" message in the toast.
        post(params, null, true, result -> {
            if (result.isSuccess()) {
                callBack.onCallBack(result);
            } else {
                ToastUtil.showToast(context, StringUtils.isBlank(result.getMessage()) ? "网络异常" : result.getMessage());
            }
        }, true);
    }

    /**
     * 同 requestByXutils(RequestParams, ICallBackByString)，失败时提示返回的信息
     */
    public void requestByShowMessage(Context context, RequestParams params, ICallBackByString callBack) {
        // The method reference adapts ICallBackByString to ICallBack, since the two share one
        // signature.
        requestByXutils(context, params, callBack::onCallBack);
    }

    /**
     * 不检查 code，任何返回都回调；网络错误时回调一个非 200 的 Result
     */
    public void requestByXutilsNotCheckResult(RequestParams params, ICallBackByString callBack) {
        post(params, null, true, callBack::onCallBack, true);
    }

    public void requestByXutilsNotCheckResult(Context context, RequestParams params, boolean showProgress, ICallBackByString callBack) {
        // A non-Activity context passed with showProgress true still shows no dialog, because post
        // only builds one for an Activity.
        post(params, showProgress ? context : null, true, callBack::onCallBack, true);
    }

    /**
     * 会员校验，showProgress 时显示等待框（cancelable 决定能否取消），成功失败都回调
     */
    public void requestVIP(boolean showProgress, Activity activity, RequestParams params, boolean cancelable, ICallBack callBack) {
        post(params, showProgress ? activity : null, cancelable, callBack::onCallBack, true);
    }

    /**
     * callOnError decides whether a network error reaches the callback as a code-500 Result. The
     * dialog is shown before the request starts and dismissed in onFinished. A finishing Activity
     * gets no dialog, so no window is attached to a closing screen.
     */
    private void post(RequestParams params, Context progressContext, boolean cancelable, ICallBack callBack, boolean callOnError) {
        LoadDialog dialog = null;
        if (progressContext instanceof Activity && !((Activity) progressContext).isFinishing()) {
            dialog = new LoadDialog(progressContext);
            dialog.setCancelable(cancelable);
            dialog.show();
        }
        final LoadDialog loadDialog = dialog;
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String json) {
                Result result;
                try {
                    // A reply that is not valid JSON is logged and dropped, so the callback never
                    // runs for it, even in the callOnError variants.
                    result = DataParseTools.gson.fromJson(json, Result.class);
                } catch (Exception e) {
                    Log.e("NetWorkHelper", "返回解析失败 " + json);
                    return;
                }
                // Gson returns null for an empty body, and that case is dropped as well.
                if (result != null) call(callBack, result);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                Log.e("NetWorkHelper", "请求失败 " + params.getUri(), ex);
                // If callOnError is false, or xUtils flags the error as raised while handling a
                // callback, the error is only logged and no Result is delivered.
                if (!callOnError || isOnCallback) return;
                Result result = new Result();
                result.setCode(500);
                result.setMessage("网络异常");
                call(callBack, result);
            }

            @Override
            public void onCancelled(CancelledException cex) {
            }

            @Override
            public void onFinished() {
                // The isShowing check skips a dialog that is already gone, for example one the
                // user cancelled.
                if (loadDialog != null && loadDialog.isShowing()) loadDialog.dismiss();
            }
        });
    }

    /**
     * Any exception from the handler is logged here instead of escaping into xUtils' callback
     * dispatch.
     */
    private static void call(ICallBack callBack, Result result) {
        try {
            callBack.onCallBack(result);
        } catch (Exception e) {
            LogcatHelper.getInstance().log(e);
        }
    }

    /**
     * 能否访问 google（短超时）
     */
    public void requestByGoogle(ICallBackByGoogle callBack) {
        // newBuilder keeps the main client's settings but sets both timeouts to 3 seconds, so the
        // check fails fast when the host is unreachable.
        OkHttpClient client = okHttpClient.newBuilder().connectTimeout(3, TimeUnit.SECONDS).readTimeout(3, TimeUnit.SECONDS).build();
        new Thread(() -> {
            try {
                // Any HTTP status, even an error status, counts as reachable and is passed as its
                // code string to onCallBack; only exceptions go to onCallFail. Both callbacks run
                // on this background thread, not the main thread.
                try (Response response = client.newCall(new Request.Builder().url("https://www.google.com").build()).execute()) {
                    callBack.onCallBack(String.valueOf(response.code()));
                }
            } catch (Exception e) {
                try {
                    callBack.onCallFail(String.valueOf(e.getMessage()));
                } catch (Exception ex) {
                    LogcatHelper.getInstance().log(ex);
                }
            }
        }).start();
    }

    /**
     * 后台线程 GET，回到主线程回调内容
     */
    public static void synNetByOkhttpGet(Context context, String url, INetCallBack callBack) {
        // The GET runs off the main thread. The body, which is "" on failure, is posted to the
        // main looper for the callback, and an exception there is logged and shown as a toast.
        new Thread(() -> {
            String body = getInstance().requestByOkhttpGet(url);
            new Handler(Looper.getMainLooper()).post(() -> {
                try {
                    callBack.onResponse(body);
                } catch (Exception e) {
                    LogcatHelper.getInstance().log(e);
                    ToastUtil.showToast(context, "请求失败");
                }
            });
        }).start();
    }

    /**
     * GET 请求，失败返回 ""
     */
    public String requestByOkhttpGet(String url) {
        // Each GET carries a freshly chosen random mobile user-agent.
        Request request = new Request.Builder().url(url).header("User-Agent", IOSUATool.getRandomUserAgent()).build();
        try (Response response = okHttpClient.newCall(request).execute()) {
            // Any failure returns "" instead of throwing. The status code is not checked, so an
            // error response still returns its body.
            return response.body() == null ? "" : response.body().string();
        } catch (Exception e) {
            LogcatHelper.getInstance().log(e);
            return "";
        }
    }

    /**
     * 来源页的站点地址，如 https://www.a.com/v/1 得到 https://www.a.com/
     */
    public String getReferer(String pageUrl) {
        try {
            URI uri = new URI(pageUrl);
            if (uri.getScheme() != null && uri.getHost() != null) {
                return uri.getScheme() + "://" + uri.getHost() + (uri.getPort() > 0 ? ":" + uri.getPort() : "") + "/";
            }
        } catch (Exception e) {
            Log.d("NetWorkHelper", "referer " + pageUrl);
        }
        // A URL that cannot be parsed, or one without a scheme or host, is returned unchanged.
        return pageUrl;
    }

    public Map<String, String> getHeadMap(String url) {
        Map<String, String> headers = new HashMap<>();
        // A fixed desktop user-agent, unlike the random mobile ones used for GETs and downloads.
        headers.put("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/97.0.4692.99 Safari/537.36");
        headers.put("Referer", getReferer(url));
        return headers;
    }

    /**
     * Both backend callback interfaces may throw; post's call wrapper logs whatever they throw.
     */
    public interface ICallBack {
        void onCallBack(Result result) throws Exception;
    }

    public interface ICallBackByString {
        void onCallBack(Result result) throws Exception;
    }

    public interface ICallBackByGoogle {
        void onCallBack(String result) throws Exception;

        void onCallFail(String result) throws Exception;
    }

    public interface INetCallBack {
        void onResponse(String result) throws Exception;
    }
}
