/*
 * Shows the membership agreement page in a WebView with JavaScript and geolocation enabled. A
 * loading dialog covers the screen until the page finishes.
 */
package com.vallanex.clouddownload.ui.act;

import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.vallanex.clouddownload.R;
import com.vallanex.clouddownload.ui.base.BaseActivity;
import com.vallanex.clouddownload.utils.WebViewThemeUtils;
import com.vallanex.download.tool.DialogUtils;
import com.vallanex.download.ui.LoadDialog;

public class HintWebAct extends BaseActivity {
    WebView statementWv;
    @Override
    protected int getContentId() {
        return R.layout.ac_pri;
    }

    @Override
    public void initView() {

    }

    @Override
    public void initListen() {

    }

    @Override
    public void initData(Bundle savedInstanceState) {
        setTitle("会员协议");
        // The WebView is looked up here rather than in initView, and the dark theme is applied
        // before any setting changes or loading starts.
        statementWv = findViewById(R.id.statement_wv);
        WebViewThemeUtils.applySystemWebViewDark(statementWv);
        // The dialog is shown before loadUrl and dismissed only in onPageFinished, so it stays up
        // for the whole page load.
        LoadDialog load = DialogUtils.getLoadDialog(this, "加载中");
        load.show();
        WebSettings webSettings = statementWv.getSettings();
        //允许js代码
        webSettings.setJavaScriptEnabled(true);
        //允许定位
        webSettings.setGeolocationEnabled(true);
        statementWv.loadUrl("http://app-host.example:8080/pri_html/yqvip.html");
        //使用自带的跳转页面
        statementWv.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                load.dismiss();
            }

        });

    }

    @Override
    public void processLogic() {

    }


}
