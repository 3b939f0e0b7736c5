/*
 * Shows two history lists on one screen, browse history from DBHistoryHelper and download history
 * from DownloadHistoryRepo, with tabs to switch between them. currentTab decides which list is
 * loaded: initData sets it from the launch intent, switchTab changes it, and reloadCurrentTab
 * sends each reload to the matching loader. Each loader also sets which RecyclerView or the empty
 * hint is visible. A loader creates its adapter on first use, then compares a text signature of
 * the rows so the adapter is refilled only when the data changed. The clear button deletes the
 * store of whichever tab is current.
 */
package com.vallanex.clouddownload.ui.act;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import com.kongzue.dialog.interfaces.OnDialogButtonClickListener;
import com.kongzue.dialog.util.BaseDialog;
import com.kongzue.dialog.v3.MessageDialog;
import com.vallanex.clouddownload.R;
import com.vallanex.clouddownload.db.DBHistoryHelper;
import com.vallanex.clouddownload.engine.DownloadHistoryRepo;
import com.vallanex.clouddownload.model.BrowserStarInfo;
import com.vallanex.clouddownload.model.DownloadHistoryBean;
import com.vallanex.clouddownload.ui.adapter.DownloadHistoryAdapter;
import com.vallanex.clouddownload.ui.adapter.HistoryActAdapter;
import com.vallanex.clouddownload.ui.base.BaseActivity;
import com.vallanex.clouddownload.utils.CommonUtils;
import com.vallanex.clouddownload.utils.ThemeUtils;

import java.util.List;

public class RecordAct extends BaseActivity {

    /**
     * Intent extra key read in initData; only the value TAB_DOWNLOAD opens the download tab.
     */
    public static final String EXTRA_DEFAULT_TAB = "default_tab";
    public static final String TAB_BROWSE = "browse";
    public static final String TAB_DOWNLOAD = "download";

    @BindView(R.id.fg_record_browse_rv)
    RecyclerView browseRv;

    @BindView(R.id.fg_record_download_rv)
    RecyclerView downloadRv;

    @BindView(R.id.fg_record_hint_lin)
    LinearLayout mNullLin;

    @BindView(R.id.recordTabBrowseContainer)
    FrameLayout tabBrowseContainer;

    @BindView(R.id.recordTabDownloadContainer)
    FrameLayout tabDownloadContainer;

    @BindView(R.id.recordTabBrowse)
    TextView tabBrowse;

    @BindView(R.id.recordTabDownload)
    TextView tabDownload;

    @BindView(R.id.recordTabBrowseIndicator)
    View tabBrowseIndicator;

    @BindView(R.id.recordTabDownloadIndicator)
    View tabDownloadIndicator;

    private HistoryActAdapter browseAdapter;
    private DownloadHistoryAdapter downloadAdapter;
    /**
     * Always TAB_BROWSE or TAB_DOWNLOAD; read by the clear dialog, applyTabUI and reloadCurrentTab
     * to pick the list, styling and store.
     */
    private String currentTab = TAB_BROWSE;
    /**
     * Signature of the rows last handed to browseAdapter, from buildBrowseSignature; stays empty
     * until the first non-empty browse load.
     */
    private String browseSignature = "";
    private String downloadSignature = "";

    @Override

    public void initData(Bundle savedInstanceState) {
        // A missing intent or extra gives null, and only an exact match with TAB_DOWNLOAD selects
        // downloads, so null, "browse" or any unknown value all start on the browse tab.
        String defaultTab = getIntent() != null ? getIntent().getStringExtra(EXTRA_DEFAULT_TAB) : null;
        currentTab = TAB_DOWNLOAD.equals(defaultTab) ? TAB_DOWNLOAD : TAB_BROWSE;
    }

    @Override
    public void initView() {
        setTitle("历史");
    }

    @Override
    public int getStatusBarColorAttr() {
        return R.attr.bgCard;
    }

    @Override
    public void initListen() {
        // Both the dialog text and the store that gets cleared follow currentTab at the moment of
        // the tap, not when this listener was set up.
        setRight("清空", () -> MessageDialog.show(this, "提示", TAB_DOWNLOAD.equals(currentTab) ? "是否清空下载历史？" : "是否清空浏览历史？", "确定", "取消")
                .setOnOkButtonClickListener(new OnDialogButtonClickListener() {
                    @Override
                    public boolean onClick(BaseDialog baseDialog, View v) {
                        if (TAB_DOWNLOAD.equals(currentTab)) {
                            DownloadHistoryRepo.deleteAll();
                        } else {
                            DBHistoryHelper.getInstance().deleteAll();
                        }
                        // Reload so the list or empty hint matches the store after deletion; an
                        // empty result returns early in the loader, hiding the RecyclerView
                        // without touching the old adapter or signature.
                        reloadCurrentTab();
                        return false;
                    }
                })
        );

        tabBrowseContainer.setOnClickListener(v -> switchTab(TAB_BROWSE));
        tabDownloadContainer.setOnClickListener(v -> switchTab(TAB_DOWNLOAD));
    }

    @Override
    public void processLogic() {
        // Draws the highlight for the tab picked in initData before its list is loaded.
        applyTabUI();
        reloadCurrentTab();
    }

    @Override
    protected int getContentId() {
        return R.layout.fg_history;
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every return to the screen, for example after a download row opened BrowAct,
        // so changes made elsewhere appear; an unchanged signature keeps this from refilling the
        // adapter.
        reloadCurrentTab();
    }

    private void switchTab(String tab) {
        // Tapping the tab already shown does nothing, so there is no restyle or reload.
        if (tab.equals(currentTab)) return;
        currentTab = tab;
        applyTabUI();
        reloadCurrentTab();
    }

    /**
     * Styles the selected tab with primary color, bold text and a visible indicator, and the other
     * with secondary color, normal text and an INVISIBLE indicator, which still keeps its layout
     * space.
     */
    private void applyTabUI() {
        boolean browseSelected = TAB_BROWSE.equals(currentTab);
        ThemeUtils.color(this, R.attr.colorBrand);
        int secondaryColor = ThemeUtils.color(this, R.attr.textSecondary);
        int primaryColor = ThemeUtils.color(this, R.attr.textPrimary);

        tabBrowse.setTextColor(browseSelected ? primaryColor : secondaryColor);
        tabBrowse.setTypeface(null, browseSelected
                ? android.graphics.Typeface.BOLD
                : android.graphics.Typeface.NORMAL);
        tabBrowseIndicator.setVisibility(browseSelected ? View.VISIBLE : View.INVISIBLE);

        tabDownload.setTextColor(browseSelected ? secondaryColor : primaryColor);
        tabDownload.setTypeface(null, browseSelected
                ? android.graphics.Typeface.NORMAL
                : android.graphics.Typeface.BOLD);
        tabDownloadIndicator.setVisibility(browseSelected ? View.INVISIBLE : View.VISIBLE);
    }

    private void reloadCurrentTab() {
        if (TAB_DOWNLOAD.equals(currentTab)) {
            loadDownloadHistory();
        } else {
            loadBrowseHistory();
        }
    }

    /**
     * Each loader sets all three views, so only its own list or the hint is visible; a signature
     * is built only for a non-empty list.
     */
    private void loadBrowseHistory() {
        List<BrowserStarInfo> list = DBHistoryHelper.getInstance().getAllData();
        // A null result counts as empty, the same as an empty list.
        boolean empty = list == null || list.isEmpty();
        mNullLin.setVisibility(empty ? View.VISIBLE : View.GONE);
        browseRv.setVisibility(empty ? View.GONE : View.VISIBLE);
        downloadRv.setVisibility(View.GONE);
        if (empty) return;
        String signature = buildBrowseSignature(list);
        // The first non-empty load creates the adapter and layout manager once; later loads reuse
        // them.
        if (browseAdapter == null) {
            browseAdapter = new HistoryActAdapter(list, this);
            LinearLayoutManager llm = new LinearLayoutManager(this);
            llm.setOrientation(RecyclerView.VERTICAL);
            browseRv.setLayoutManager(llm);
            browseRv.setAdapter(browseAdapter);
            browseSignature = signature;
        } else if (!signature.equals(browseSignature)) {
            browseAdapter.reload(list);
            browseSignature = signature;
        } else if (browseRv.getAdapter() == null) {
            browseRv.setAdapter(browseAdapter);
        }
    }

    private void loadDownloadHistory() {
        List<DownloadHistoryBean> list = DownloadHistoryRepo.getAll();
        // Unlike the browse loader, a null list is not treated as empty here, so this path needs
        // getAll to return a list.
        boolean empty = list.isEmpty();
        mNullLin.setVisibility(empty ? View.VISIBLE : View.GONE);
        browseRv.setVisibility(View.GONE);
        downloadRv.setVisibility(empty ? View.GONE : View.VISIBLE);
        if (empty) return;
        String signature = buildDownloadSignature(list);
        if (downloadAdapter == null) {
            // Tapping a download row records its page URL through CommonUtils.addHistory and then
            // opens that page in BrowAct.
            downloadAdapter = new DownloadHistoryAdapter(list, bean -> {
                CommonUtils.addHistory(bean.getPageUrl());
                BrowAct.startBrow(this, bean.getPageUrl());
            });
            LinearLayoutManager llm = new LinearLayoutManager(this);
            llm.setOrientation(RecyclerView.VERTICAL);
            downloadRv.setLayoutManager(llm);
            downloadRv.setAdapter(downloadAdapter);
            downloadSignature = signature;
        } else if (!signature.equals(downloadSignature)) {
            downloadAdapter.setData(list);
            downloadSignature = signature;
        } else if (downloadRv.getAdapter() == null) {
            downloadRv.setAdapter(downloadAdapter);
        }
    }

    /**
     * Joins id, name and URL of each non-null row as "id|name|url;", so a change in any of these
     * fields, in row order or in row count gives a different string; a list of only null items
     * gives "".
     */
    private String buildBrowseSignature(List<BrowserStarInfo> list) {
        StringBuilder builder = new StringBuilder();
        if (list == null) return "";
        for (BrowserStarInfo item : list) {
            if (item == null) continue;
            builder.append(item.getId()).append('|')
                    .append(item.getWebsiteName()).append('|')
                    .append(item.getWebsiteUrl()).append(';');
        }
        return builder.toString();
    }

    private String buildDownloadSignature(List<DownloadHistoryBean> list) {
        StringBuilder builder = new StringBuilder();
        if (list == null) return "";
        for (DownloadHistoryBean item : list) {
            if (item == null) continue;
            builder.append(item.getId()).append('|')
                    .append(item.getPageUrl()).append('|')
                    .append(item.getPageTitle()).append('|')
                    .append(item.getVideoCount()).append('|')
                    .append(item.getImageCount()).append('|')
                    .append(item.getTimestamp()).append(';');
        }
        return builder.toString();
    }
}
