/*
 * Lets the user add a custom search engine. Tapping save reads the name and URL fields and checks
 * them in order. It then turns the keyword placeholder into a format template and passes it, with
 * a site root taken from the URL, to EngineRepository.insert before closing the screen. The back
 * and save listeners are set in initListen, and the three fields are injected by the generated
 * binding class.
 */
package com.vallanex.clouddownload.ui.act;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;

import com.blankj.utilcode.util.ToastUtils;
import com.vallanex.clouddownload.R;
import com.vallanex.clouddownload.engine.EngineRepository;
import com.vallanex.clouddownload.ui.base.BaseActivity;

/**
 * 添加自定义搜索引擎
 */
public class AddEngineAct extends BaseActivity {

    @BindView(R.id.addEngineName) EditText etName;
    @BindView(R.id.addEngineUrl)  EditText etUrl;
    @BindView(R.id.addEngineSave) TextView tvSave;

    @Override
    protected int getContentId() {
        return R.layout.ac_add_engine;
    }

    @Override
    public void initData(Bundle savedInstanceState) {}

    @Override
    public void initView() {}

    @Override
    public void initListen() {
        findViewById(R.id.addEngineBack).setOnClickListener(v -> finish());
        tvSave.setOnClickListener(v -> save());
    }

    @Override
    public void processLogic() {}

    /**
     * Each check returns right after its toast, so only the first failing rule is reported and
     * nothing is stored.
     */
    private void save() {
        String name = etName.getText().toString().trim();
        String url  = etUrl.getText().toString().trim();

        if (TextUtils.isEmpty(name)) {
            ToastUtils.showShort("请输入搜索引擎名称");
            return;
        }
        if (TextUtils.isEmpty(url)) {
            ToastUtils.showShort("请输入搜索 URL");
            return;
        }
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            ToastUtils.showShort("搜索 URL 须以 http:// 或 https:// 开头");
            return;
        }
        if (!url.contains("abc")) {
            ToastUtils.showShort("搜索 URL 需包含占位符 abc（关键词位置）");
            return;
        }

        // Convert the last abc (the keyword's place; a host or path may hold the letters too) → %s,
        // which EngineRepository.buildSearchUrl replaces; store the converted template
        int at = url.lastIndexOf("abc");
        // For a URL ending in ?q=abc, at points at that abc and the template ends in ?q=%s; the 3
        // skips over the placeholder's length.
        String urlFormat = url.substring(0, at) + "%s" + url.substring(at + 3);
        String site      = deriveSite(url);
        EngineRepository.insert(name, site, urlFormat);

        ToastUtils.showShort("已添加");
        finish();
    }

    /**
     * Reduces the URL to scheme plus host, using https when no scheme is present; if no host can
     * be read or parsing throws, the whole URL becomes the site.
     */
    private static String deriveSite(String url) {
        try {
            Uri uri = Uri.parse(url);
            String host   = uri.getHost();
            String scheme = uri.getScheme();
            if (TextUtils.isEmpty(host)) return url;
            return (TextUtils.isEmpty(scheme) ? "https" : scheme) + "://" + host;
        } catch (Exception e) {
            return url;
        }
    }
}
