/*
 * Parses a creator's home page into a grid of media items and queues the chosen ones for download.
 * processLogic checks the URL and asks CreatorRouter for a matching parser, closing the page if
 * either is missing; the parser's success or error callback then fills the grid or shows the empty
 * view. Selection lives in CreatorBatchAdapter, which reports counts back to enable the download
 * button. dispatchDownload hands the selected items to CreatorBatchEnqueuer, shows its progress on
 * the button and finishes the activity once queuing completes.
 */
package com.vallanex.clouddownload.ui.act;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.kongzue.dialog.v3.TipDialog;
import com.kongzue.dialog.v3.WaitDialog;
import com.vallanex.clouddownload.R;
import com.vallanex.clouddownload.creator.CreatorBatchEnqueuer;
import com.vallanex.clouddownload.creator.CreatorParser;
import com.vallanex.clouddownload.creator.CreatorRouter;
import com.vallanex.clouddownload.creator.MediaItem;
import com.vallanex.clouddownload.ui.adapter.CreatorBatchAdapter;
import com.vallanex.clouddownload.ui.base.BaseActivity;
import com.vallanex.download.tool.ToastUtil;

import java.util.List;
import java.util.Locale;

/**
 * 创作者主页批量下载页。
 * <p>
 * 站点由 {@link CreatorRouter#findParser(String)} 识别，识别不到则直接关闭。
 */
public class CreatorBatchAct extends BaseActivity {

    public static final String EXTRA_URL = "creator_url";
    public static final String EXTRA_PARSER_NAME = "creator_parser_name";

    private static final String TAG = "CreatorBatch";

    private RecyclerView rv_grid;
    private LinearLayout empty_view;
    private TextView tv_count;
    private TextView btn_select_all;
    private TextView btn_invert;
    private TextView btn_download;
    private TextView tv_banner;
    private TextView tv_empty;

    private CreatorBatchAdapter adapter;
    private String url;
    private String parserName;
    /**
     * Bound to the main looper, so anything posted here runs on the UI thread whichever thread the
     * parser or enqueuer calls back on; every callback goes through it before touching views.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    public static void start(Context ctx, String url, String parserName) {
        Intent it = new Intent(ctx, CreatorBatchAct.class);
        it.putExtra(EXTRA_URL, url);
        it.putExtra(EXTRA_PARSER_NAME, parserName);
        ctx.startActivity(it);
    }

    @Override
    protected int getContentId() {
        return R.layout.ac_creator_batch;
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        url = getIntent().getStringExtra(EXTRA_URL);
        parserName = getIntent().getStringExtra(EXTRA_PARSER_NAME);
        // A missing parser name becomes empty, so neither the title nor the enqueue call sees
        // null.
        if (parserName == null) parserName = "";
    }

    @Override
    public void initView() {
        setTitle("主页批量下载" + (parserName.isEmpty() ? "" : " · " + parserName));
        rv_grid = findViewById(R.id.rv_grid);
        empty_view = findViewById(R.id.empty_view);
        tv_count = findViewById(R.id.tv_count);
        btn_select_all = findViewById(R.id.btn_select_all);
        btn_invert = findViewById(R.id.btn_invert);
        btn_download = findViewById(R.id.btn_download);
        tv_banner = findViewById(R.id.tv_banner);
        tv_empty = findViewById(R.id.tv_empty);

        adapter = new CreatorBatchAdapter(this);
        rv_grid.setLayoutManager(new GridLayoutManager(this, 3));
        rv_grid.setAdapter(adapter);
        // Each selection change rewrites the counter and dims and disables the download button
        // while nothing is selected; for example, 0 of 40 shows "已选 0 / 40" at half opacity.
        adapter.setOnSelectionChangeListener(new CreatorBatchAdapter.OnSelectionChange() {
            @Override
            public void onChange(int selected, int total) {
                tv_count.setText(String.format(Locale.US, "已选 %d / %d", selected, total));
                btn_download.setEnabled(selected > 0);
                btn_download.setAlpha(selected > 0 ? 1f : 0.5f);
            }
        });
    }

    @Override
    public void initListen() {
        btn_select_all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adapter.selectAll();
            }
        });
        btn_invert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adapter.invertSelection();
            }
        });
        btn_download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dispatchDownload();
            }
        });
    }

    @Override
    public void processLogic() {
        // A missing URL or an unrecognised site shows a warning and closes the page before any
        // parsing starts.
        if (url == null || url.isEmpty()) {
            TipDialog.show(this, "无效链接", TipDialog.TYPE.WARNING);
            finish();
            return;
        }
        CreatorParser parser = CreatorRouter.findParser(url);
        if (parser == null) {
            TipDialog.show(this, "未识别该站点", TipDialog.TYPE.WARNING);
            finish();
            return;
        }
        startParse(parser);
    }

    private void startParse(CreatorParser parser) {
        Log.i(TAG, "[Act] startParse parser=" + parser.name() + " url=" + url);
        // Start time for the elapsed milliseconds logged by both callbacks.
        final long t0 = System.currentTimeMillis();
        WaitDialog.show(this, "解析中... (" + parser.name() + ")");
        parser.parse(this, url, new CreatorParser.ParseCallback() {
            @Override
            public void onSuccess(final List<MediaItem> items) {
                Log.i(TAG, "[Act] onSuccess items=" + (items == null ? 0 : items.size())
                        + " totalElapsed=" + (System.currentTimeMillis() - t0) + "ms");
                ui.post(new Runnable() {
                    @Override
                    public void run() {
                        WaitDialog.dismiss();
                        // An empty or null result swaps the grid for the empty view, with a hint
                        // that the link should be a home page rather than a single post.
                        if (items == null || items.isEmpty()) {
                            adapter.setData(items);
                            empty_view.setVisibility(View.VISIBLE);
                            tv_empty.setText("未找到可下载内容\n请确认链接是博主主页而非单个作品");
                            rv_grid.setVisibility(View.GONE);
                            return;
                        }
                        empty_view.setVisibility(View.GONE);
                        rv_grid.setVisibility(View.VISIBLE);
                        adapter.setData(items);
                        // The banner depends only on the count reaching 200; the list itself is
                        // passed to the adapter uncut.
                        if (items.size() >= 200) {
                            tv_banner.setVisibility(View.VISIBLE);
                            tv_banner.setText("主页内容较多，仅显示前 200 条");
                        }
                    }
                });
            }

            @Override
            public void onError(final String message, final Throwable t) {
                Log.w(TAG, "[Act] onError msg=" + message
                        + " totalElapsed=" + (System.currentTimeMillis() - t0) + "ms", t);
                ui.post(new Runnable() {
                    @Override
                    public void run() {
                        WaitDialog.dismiss();
                        // Errors reuse the empty view, showing the parser's message or a generic
                        // failure text when that message is null.
                        empty_view.setVisibility(View.VISIBLE);
                        rv_grid.setVisibility(View.GONE);
                        tv_empty.setText(message != null ? message : "解析失败");
                    }
                });
            }
        });
    }

    private void dispatchDownload() {
        final List<MediaItem> selected = adapter.getSelectedItems();
        // The button is normally disabled with nothing selected, but this check still blocks an
        // empty enqueue.
        if (selected.isEmpty()) {
            ToastUtil.showToast(this, "请先选择要下载的内容");
            return;
        }
        final int total = selected.size();
        Log.i(TAG, "[Act] dispatchDownload total=" + total + " parser=" + parserName);
        ToastUtil.showToast(this, "已加入下载队列（限速：并发 2 + 间隔 3-6s 防 IP 封）。" + total + " 条排队中");
        // The button stays disabled from here on, so one batch can't be queued twice; the activity
        // then closes in onComplete.
        btn_download.setEnabled(false);
        btn_download.setText("排队中...");
        // Passes the selection together with the parser name and the page URL; the enqueuer
        // reports progress and then final counts through the callback.
        CreatorBatchEnqueuer.get().enqueueAll(
                this,
                selected,
                parserName,
                url,
                new CreatorBatchEnqueuer.Callback() {
                    @Override
                    public void onProgress(final int ok, final int fail, final int totalN,
                                           final String lastFilename) {
                        ui.post(new Runnable() {
                            @Override
                            public void run() {
                                // Shows items handled so far against the total; for example, ok 3
                                // and fail 1 of 10 reads "已入队 4/10（成功 3 失败 1）".
                                btn_download.setText("已入队 " + (ok + fail) + "/" + totalN
                                        + "（成功 " + ok + " 失败 " + fail + "）");
                            }
                        });
                    }

                    @Override
                    public void onComplete(final int ok, final int fail, int total) {
                        ui.post(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtil.showToast(CreatorBatchAct.this,
                                        "批量下载入队完成：成功 " + ok + "，失败 " + fail);
                                // Finishing after the summary toast ends the page once the
                                // enqueuer reports completion.
                                finish();
                            }
                        });
                    }
                }
        );
    }
}
