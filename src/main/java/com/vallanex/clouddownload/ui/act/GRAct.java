/*
 * Shows a web page under a custom title bar whose left icon closes the screen. It extends
 * AppCompatActivity directly rather than BaseActivity. onCreate therefore sets the ac_pri layout
 * itself, applies the status bar styling, and then calls initEvent to fill in the title and start
 * loading the page.
 */
package com.vallanex.clouddownload.ui.act;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.vallanex.clouddownload.R;
import com.vallanex.clouddownload.utils.StatusBarUtil;
import com.vallanex.clouddownload.utils.WebViewThemeUtils;

public class GRAct extends AppCompatActivity {

    WebView statementWv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getRootViewId());
        StatusBarUtil.applyTo(this);

        initEvent();
    }

    public void initEvent() {
        setTitle("个人信息清单");

        // The system dark theme is applied to the WebView before its settings change and before
        // the page loads.
        statementWv = findViewById(R.id.statement_wv);
        WebViewThemeUtils.applySystemWebViewDark(statementWv);
        WebSettings webSettings = statementWv.getSettings();
        //允许js代码
        webSettings.setJavaScriptEnabled(true);
        //允许定位
        webSettings.setGeolocationEnabled(true);
        statementWv.loadUrl("http://app-host.example:8080/pri_html/gr.html");
        //使用自带的跳转页面
        statementWv.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }
        });

    }

    /**
     * This is an overload that takes a String, so literal titles resolve here rather than to the
     * window title. It writes into title_name_tv and makes title_left_iv finish the activity, so
     * both views must exist in ac_pri.
     */
    public void setTitle(String titleName) {

        TextView titleNameTv = findViewById(R.id.title_name_tv);
        ImageView closeIv = findViewById(R.id.title_left_iv);

        titleNameTv.setText(titleName);
        closeIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    public int getRootViewId() {
        return R.layout.ac_pri;
    }
}
