/*
 * Loads a local agreement page into a WebView and shows a loading dialog until the page finishes.
 * All of the setup happens in initData, and the other lifecycle hooks are empty.
 */
package com.vallanex.clouddownload.ui.act;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.vallanex.clouddownload.R;
import com.vallanex.clouddownload.ui.base.BaseActivity;
import com.vallanex.clouddownload.utils.WebViewThemeUtils;
import com.vallanex.download.tool.DialogUtils;
import com.vallanex.download.ui.LoadDialog;

/**
 * Shows the user agreement from a bundled HTML asset in a WebView, like PriAct.
 */
public class StatementAct extends BaseActivity {
    WebView statementWv;

    @Override
    protected int getContentId() {
        return R.layout.ac_pri;
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        setTitle("用户协议");
        statementWv = findViewById(R.id.statement_wv);
        // Applies the app's dark styling to the system WebView before the page loads.
        WebViewThemeUtils.applySystemWebViewDark(statementWv);
        // Shown before loading starts. The client set below dismisses it in onPageFinished.
        LoadDialog dial = DialogUtils.getLoadDialog(this, "加载中");
        dial.show();
        statementWv.getSettings().setJavaScriptEnabled(true);
        // Appends the app name from the string resources as query parameter n of the asset URL.
        statementWv.loadUrl("file:///android_asset/s.html?n=" + getResources().getString(R.string.app_name));
        statementWv.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Closes the dialog once the page has loaded.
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
