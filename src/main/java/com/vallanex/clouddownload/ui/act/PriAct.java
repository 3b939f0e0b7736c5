/*
 * Shows the privacy policy from a bundled HTML asset in a WebView, with a loading dialog that
 * closes when the page finishes.
 */
package com.vallanex.clouddownload.ui.act;

import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import butterknife.BindView;

import com.vallanex.clouddownload.R;
import com.vallanex.clouddownload.ui.base.BaseActivity;
import com.vallanex.clouddownload.utils.SPUtils;
import com.vallanex.clouddownload.utils.WebViewThemeUtils;
import com.vallanex.download.tool.DialogUtils;
import com.vallanex.download.ui.LoadDialog;

public class PriAct extends BaseActivity {
    @BindView(R.id.statement_wv)
    WebView statementWv;


    @Override
    protected int getContentId() {
        return R.layout.ac_pri;
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        // All setup happens in initData; the other lifecycle hooks are empty.
        setTitle("隐私政策");
        WebViewThemeUtils.applySystemWebViewDark(statementWv);

        LoadDialog dial = DialogUtils.getLoadDialog(PriAct.this, "加载中");
        dial.show();
        WebSettings webSettings = statementWv.getSettings();
        webSettings.setJavaScriptEnabled(true);
        //启用地理定位
        webSettings.setGeolocationEnabled(true);
        // The query passes the app name and the stored feedback_qq preference to the page, with a
        // fixed default used when that preference is unset.
        statementWv.loadUrl("file:///android_asset/l.html?n=" + getResources().getString(R.string.app_name) + "&q=" + SPUtils.getData("feedback_qq", "123456789"));
        // The dialog created above is dismissed from onPageFinished.
        statementWv.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                dial.dismiss();
            }
        });
    }

    @Override
    public void initView() {

    }

    @Override
    public void initListen() {

    }

    @Override
    public void processLogic() {

    }


}
