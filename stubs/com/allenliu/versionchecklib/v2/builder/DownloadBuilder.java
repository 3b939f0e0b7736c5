// Stands in for AllenVersionChecker's mission (com.allenliu.versionchecklib, not served): POSTs the params to the
// URL, hands the body to the listener and, when it answers with UIData, shows an update dialog whose button opens the
// download URL. On a forced update the cancel button reads 退出 and calls the ForceUpdateListener.
package com.allenliu.versionchecklib.v2.builder;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.allenliu.versionchecklib.core.http.HttpParams;
import com.allenliu.versionchecklib.v2.callback.ForceUpdateListener;
import com.allenliu.versionchecklib.v2.callback.RequestVersionListener;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DownloadBuilder {
    private final String url;
    private final HttpParams params;
    private final RequestVersionListener listener;
    private ForceUpdateListener forceUpdateListener;

    DownloadBuilder(String url, HttpParams params, RequestVersionListener listener) {
        this.url = url;
        this.params = params;
        this.listener = listener;
    }

    public DownloadBuilder setForceUpdateListener(ForceUpdateListener listener) {
        forceUpdateListener = listener;
        return this;
    }

    public void executeMission(Context context) {
        FormBody.Builder form = new FormBody.Builder();
        for (Map.Entry<String, Object> e : params.entrySet()) {
            form.add(e.getKey(), String.valueOf(e.getValue()));
        }
        Request request = new Request.Builder().url(url).post(form.build()).build();
        Handler main = new Handler(Looper.getMainLooper());
        new OkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                main.post(() -> listener.onRequestVersionFailure(e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body = response.body().string();
                if (!response.isSuccessful()) {
                    main.post(() -> listener.onRequestVersionFailure("HTTP " + response.code()));
                    return;
                }
                main.post(() -> {
                    UIData uiData = listener.onRequestVersionSuccess(DownloadBuilder.this, body);
                    if (uiData != null) showDialog(context, uiData);
                });
            }
        });
    }

    /**
     * The download button only hands the URL to whatever app handles ACTION_VIEW, usually a
     * browser; AllenVersionChecker instead downloads the APK itself, shows its own progress and
     * then starts the install.
     */
    private void showDialog(Context context, UIData uiData) {
        new AlertDialog.Builder(context)
                .setTitle(uiData.getTitle())
                .setMessage(uiData.getContent())
                .setCancelable(false)
                .setPositiveButton("立即下载", (d, w) -> context.startActivity(
                        new Intent(Intent.ACTION_VIEW, Uri.parse(uiData.getDownloadUrl())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)))
                .setNegativeButton(forceUpdateListener != null ? "退出" : "取消", (d, w) -> {
                    if (forceUpdateListener != null) forceUpdateListener.onShouldForceUpdate();
                })
                .show();
    }
}
