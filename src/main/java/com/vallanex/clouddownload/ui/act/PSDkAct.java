/*
 * Shows the SDK and information-sharing list in a WebView. onCreate sets the layout from
 * getRootViewId and applies the status bar style. It then calls initEvent, which sets the screen
 * title and loads the list page with JavaScript and geolocation enabled.
 */
package com.vallanex.clouddownload.ui.act;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.vallanex.clouddownload.R;
import com.vallanex.clouddownload.utils.StatusBarUtil;
import com.vallanex.clouddownload.utils.WebViewThemeUtils;

public class PSDkAct extends AppCompatActivity  {
    WebView statementWv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getRootViewId());
        StatusBarUtil.applyTo(this);
        initEvent();
    }

    /**
     * Sets the header text and makes the left header icon close the screen.
     */
    public void setTitle(String titleName) {

        ((TextView) findViewById(R.id.title_name_tv)).setText(titleName);
        findViewById(R.id.title_left_iv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    public void initEvent() {
        setTitle("SDK及信息共享清单");

        statementWv = findViewById(R.id.statement_wv);
        // The dark theme is applied to the WebView before its settings are changed and the page is
        // loaded.
        WebViewThemeUtils.applySystemWebViewDark(statementWv);
        WebSettings webSettings = statementWv.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setGeolocationEnabled(true);
        statementWv.loadUrl("http://docs.example:8080/pri_html/psdk.html");
        //使用WebView加载显示url
        //设置不用系统浏览器打开,直接显示在当前Webview
        statementWv.setWebViewClient(new WebViewClient() {
            // Setting a WebViewClient keeps link navigation inside this WebView instead of an
            // external browser; this override adds nothing to the default behaviour.
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

            }});

    }

    public int getRootViewId() {
        return R.layout.ac_pri;
    }


}
