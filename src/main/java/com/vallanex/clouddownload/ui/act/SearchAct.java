/*
 * Runs a search screen where the user types a query, sees debounced suggestions, taps past-search
 * chips, or picks from a two-tab panel showing the newest three download-history entries or
 * bookmarks. Each text change goes through setEdUI, which toggles the clear button and history
 * panel and then calls setSearchHint. setSearchHint rebuilds the hint list and posts a suggestion
 * fetch 280 ms later, keeping a reply only if the field still holds the same text. onResume reruns
 * the same refresh steps, so the chips, tab panel and engine icon reflect changes made on other
 * screens. Every search path ends in BrowAct.startBrow and usually also records the query through
 * CommonUtils.addHistory.
 */
package com.vallanex.clouddownload.ui.act;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import butterknife.BindView;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.ObjectUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.vallanex.clouddownload.R;
import com.vallanex.clouddownload.api.SearchSuggestApi;
import com.vallanex.clouddownload.db.DBBrowserStarHelper;
import com.vallanex.clouddownload.engine.DownloadHistoryRepo;
import com.vallanex.clouddownload.engine.EngineIconLoader;
import com.vallanex.clouddownload.engine.EngineRepository;
import com.vallanex.clouddownload.engine.EngineSelectorDialog;
import com.vallanex.clouddownload.model.BrowserStarInfo;
import com.vallanex.clouddownload.model.DownloadHistoryBean;
import com.vallanex.clouddownload.model.HintData;
import com.vallanex.clouddownload.model.SearchEngineBean;
import com.vallanex.clouddownload.model.SearchHistoryBean;
import com.vallanex.clouddownload.ui.adapter.DownloadHistoryAdapter;
import com.vallanex.clouddownload.ui.adapter.SearchHintWordAdapter;
import com.vallanex.clouddownload.ui.adapter.StarAdapter;
import com.vallanex.clouddownload.ui.base.BaseActivity;
import com.vallanex.clouddownload.ui.view.FlowLayout;
import com.vallanex.clouddownload.ui.view.ScaleTransitionPagerTitleView;
import com.vallanex.clouddownload.utils.CommonUtils;
import com.vallanex.clouddownload.utils.OSUtils;
import com.vallanex.clouddownload.utils.ThemeUtils;

import java.util.ArrayList;
import java.util.List;

import net.lucode.hackware.magicindicator.MagicIndicator;
import net.lucode.hackware.magicindicator.buildins.UIUtil;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator;

import org.apache.commons.lang3.StringUtils;
import org.litepal.LitePal;

public class SearchAct extends BaseActivity {

    @BindView(R.id.edit_search)
    EditText edit_search;
    @BindView(R.id.line_search)
    RelativeLayout line_search;
    @BindView(R.id.iv_search)
    ImageView ivEngineIcon;
    @BindView(R.id.ac_hint_rv)
    RecyclerView acHintRv;

    @BindView(R.id.ac_his_lin)
    View mHisLin;
    @BindView(R.id.historyChipGroup)
    FlowLayout historyChipGroup;
    @BindView(R.id.tvEmptys)
    TextView tvEmptys;
    @BindView(R.id.tvClear)
    TextView tvClear;

    // History tab section views
    @BindView(R.id.acHistTabLin)
    LinearLayout acHistTabLin;
    @BindView(R.id.acHistMagic)
    MagicIndicator acHistMagic;
    @BindView(R.id.acTabContentRv)
    RecyclerView acTabContentRv;
    @BindView(R.id.acBookmarkTabContentRv)
    RecyclerView acBookmarkTabContentRv;
    @BindView(R.id.acTabEmptyTv)
    TextView acTabEmptyTv;
    @BindView(R.id.acTabMoreBtn)
    TextView acTabMoreBtn;


    @BindView(R.id.deleteIV)
    ImageView deleteIV;

    private static final String TAB_DOWNLOAD = "download";
    private static final String TAB_BOOKMARK = "bookmark";

    /**
     * Bound to the main looper so the debounced fetch is started on the UI thread; onDestroy
     * clears every message it still holds.
     */
    private final Handler debounceHandler = new Handler(Looper.getMainLooper());
    private final SearchSuggestApi suggestApi = new SearchSuggestApi();
    /**
     * Holds only the most recently scheduled fetch; cancelPending removes it from the handler
     * before a new one replaces it.
     */
    private Runnable pendingTask;
    /**
     * Replaced on each non-blank text change; a suggestion reply updates whichever adapter is
     * current when it arrives.
     */
    private SearchHintWordAdapter currentAdapter;

    /**
     * Chooses which tab populateHistTabContent fills; since the field outlives onResume, coming
     * back shows the tab the user last picked.
     */
    private String currentHistTab = TAB_DOWNLOAD;
    /**
     * initHistoryTabSection runs from both initListen and onResume, so this flag keeps the
     * navigator from being built more than once.
     */
    private boolean magicSetUp = false;

    // Cached adapters so refreshes update data without rebinding.
    private DownloadHistoryAdapter acDownloadHistoryAdapter;

    private StarAdapter acBookmarkAdapter;

    // Signature keys used to short-circuit redundant updates on onResume().
    private String acDownloadHistorySignature = "";

    private String acBookmarkSignature = "";

    @Override
    public int getStatusBarColorAttr() {
        return R.attr.bgCard;
    }

    Activity mActivity;

    @Override
    protected int getContentId() {
        return R.layout.ac_search;
    }



    @Override
    public void initView() {

    }

    @Override
    public void initData(Bundle data) {


    }

    @Override
    public void initListen() {
        mActivity = this;
        initHistoryTabSection();
        initHistRv();
        refreshEngineIcon();
        ivEngineIcon.setOnClickListener(v -> showEngineSelector());
        // Clearing the text fires onTextChanged with an empty string, which hides this button,
        // shows the history panel and hides the hint list.
        deleteIV.setOnClickListener(v -> {
            edit_search.setText("");
        });
        // Acts as the search button: an empty field shows a prompt toast, any other text,
        // including only spaces, is searched as typed.
        findViewById(R.id.line_back).setOnClickListener(v -> {
            String s = edit_search.getText().toString();
            if (ObjectUtils.isEmpty(s)) {
                ToastUtils.showShort("请您输入搜索内容");
            } else {
                startSearch(s);
            }
        });
        // Deletes every stored search-history row, then initHistRv finds none and switches to the
        // empty state.
        tvClear.setOnClickListener(v -> {
            LitePal.deleteAll(SearchHistoryBean.class);
            initHistRv();
            ToastUtils.showShort("已清除");
        });
        findViewById(R.id.ivLeft).setOnClickListener(v -> finish());
        // Only sets the close icon when focus arrives with text present; nothing here switches the
        // icon back.
        edit_search.setOnFocusChangeListener((v, hasFocus) -> {
            String s = edit_search.getText().toString();
            if (hasFocus && !ObjectUtils.isEmpty(s))
                deleteIV.setImageResource(R.drawable.ic_baseline_close_24);
        });
        edit_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Also runs for text set in code, such as the setText("") calls before leaving the
                // screen, so those reset the UI too.
                setEdUI(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
                LogUtils.d(s);
            }
        });
        edit_search.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                String s = edit_search.getText().toString();
                // Like the search button: an empty field shows a toast instead of searching.
                if (ObjectUtils.isEmpty(s)) {
                    ToastUtils.showShort("请您输入搜索内容");
                } else {
                    startSearch(s);
                }
                // The search action is reported as handled whether or not a search started; other
                // actions return false so default handling applies.
                return true;
            }
            return false;
        });
    }

    /**
     * Empty text shows the history panel and hides the clear button, any other text does the
     * reverse. onResume passes trimmed text but onTextChanged passes raw text, so a field of "  "
     * shows history after a resume yet hides it while typing; hints stay hidden either way because
     * setSearchHint tests isBlank.
     */
    public void setEdUI(String content) {
        if (content.isEmpty()) {
            deleteIV.setVisibility(View.GONE);
            mHisLin.setVisibility(View.VISIBLE);
        } else {
            mHisLin.setVisibility(View.GONE);
            deleteIV.setVisibility(View.VISIBLE);
        }
        setSearchHint(content);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Any exception is printed and ends the block, so a failure in an early step, such as
        // showInput, also skips the refreshes after it.
        try {
            OSUtils.showInput(edit_search);
            setEdUI(edit_search.getText().toString().trim());
            initHistoryTabSection();
            initHistRv();
            refreshEngineIcon();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void processLogic() {

    }

    public interface OnBackPressListener {
        boolean onBackPress(int keyCode, KeyEvent event);
    }

    private OnBackPressListener mOnBackPressListener;

    public void setmOnBackPressListener(OnBackPressListener mOnBackPressListener) {
        this.mOnBackPressListener = mOnBackPressListener;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // When a listener is set it receives every key, not just back, and its result is returned
        // without calling super, so default key handling, including finishing on back, runs only
        // if nothing is registered.
        if (mOnBackPressListener != null)
            return mOnBackPressListener.onBackPress(keyCode, event);
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Blank text hides the list and cancels both the queued task and any running request.
     * Otherwise a new adapter and layout manager are made for each change, and the network fetch
     * is scheduled only after the 280 ms delay.
     */
    public void setSearchHint(String text) {
        if (StringUtils.isBlank(text)) {
            acHintRv.setVisibility(View.GONE);
            cancelPending();
            suggestApi.cancel();
            return;
        }
        acHintRv.setVisibility(View.VISIBLE);
        currentAdapter = new SearchHintWordAdapter(this, text, new SearchHintWordAdapter.ICallBack() {
            @Override
            public void onResponse(HintData data) {
                // Clearing the field first means the screen shows the history panel again if the
                // user returns.
                edit_search.setText("");
                // A hint whose value is the open-address marker opens its key as is; any other
                // hint joins key and value with a space, so key "foo" and value "bar" is both
                // recorded and opened as "foo bar".
                if (data.getValue().equals("打开网址")) {
                    CommonUtils.addHistory(data.getKey());
                    BrowAct.startBrow(SearchAct.this, data.getKey());
                } else {
                    CommonUtils.addHistory(data.getKey() + " " + data.getValue());
                    BrowAct.startBrow(SearchAct.this, data.getKey() + " " + data.getValue());
                }
            }

            @Override
            public void onSuggestClick(String query) {
                edit_search.setText("");
                startSearch(query);
            }
        });
        // A single vertical column with scrolling turned off, so the hint list does not scroll by
        // itself.
        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        };
        acHintRv.setLayoutManager(layoutManager);
        acHintRv.setAdapter(currentAdapter);
        // Debounce: tear down any pending task and schedule a new one
        cancelPending();
        suggestApi.cancel();
        pendingTask = () -> suggestApi.fetch(text, (query, suggestions) -> {
            // Drops any reply whose query no longer equals the exact field text, so a slow answer
            // for "ab" cannot overwrite hints after the user has typed "abc". A reply that arrives
            // after the screen is closed, when the field is unbound, is dropped too.
            if (edit_search == null || !edit_search.getText().toString().equals(query)) return;
            if (currentAdapter != null) {
                currentAdapter.updateData(suggestions);
            }
        });
        // Typing "a", "b" and "c" less than 280 ms apart removes the first two tasks, so only the
        // fetch for "abc" is sent.
        debounceHandler.postDelayed(pendingTask, 280);
    }

    /**
     * Removes the runnable from the handler but leaves the field set; removing a task that already
     * ran or was removed has no effect.
     */
    private void cancelPending() {
        if (pendingTask != null) {
            debounceHandler.removeCallbacks(pendingTask);
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels the queued fetch and the request before the activity is torn down, so no reply
        // handling is started afterward.
        cancelPending();
        suggestApi.cancel();
        debounceHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Returns early while the chip group is unbound; the chip list is always rebuilt from scratch.
     */
    private void initHistRv() {
        if (historyChipGroup == null) return;
        historyChipGroup.removeAllViews();
        // Newest first, so the first 20 rows are the 20 most recent searches.
        List<SearchHistoryBean> allData = LitePal.order("timestamp desc").find(SearchHistoryBean.class);
        if (ObjectUtils.isEmpty(allData)) {
            tvClear.setVisibility(View.GONE);
            tvEmptys.setVisibility(View.VISIBLE);
            historyChipGroup.setVisibility(View.GONE);
            return;
        }
        // With 35 rows only the first 20 are considered; rows with null or empty names are
        // skipped, so fewer chips may appear, and if all are empty the group is shown with no
        // chips while the clear button stays visible.
        List<SearchHistoryBean> displayList = allData.size() > 20
                ? allData.subList(0, 20) : allData;
        tvEmptys.setVisibility(View.GONE);
        tvClear.setVisibility(View.VISIBLE);
        historyChipGroup.setVisibility(View.VISIBLE);
        LayoutInflater inflater = LayoutInflater.from(this);
        for (SearchHistoryBean bean : displayList) {
            String text = bean.getName();
            if (text == null || text.isEmpty()) continue;
            TextView chip = (TextView) inflater.inflate(R.layout.item_history_pill, historyChipGroup, false);
            chip.setText(text);
            // Tapping a chip searches its text again, which also records it through startSearch.
            chip.setOnClickListener(v -> startSearch(text));
            historyChipGroup.addView(chip);
        }
    }

    // =====================================================================
    // History tab section
    // =====================================================================

    private void initHistoryTabSection() {
        // The section only appears once its container is bound; each call repopulates the current
        // tab.
        if (acHistTabLin == null) return;
        acHistTabLin.setVisibility(View.VISIBLE);
        if (!magicSetUp) {
            setupHistMagicIndicator();
            magicSetUp = true;
        }
        populateHistTabContent();
    }

    /**
     * Builds two fixed titles, index 0 for download history and 1 for bookmarks. No pager is
     * attached, so selection is driven by calling onPageSelected and onPageScrolled on the
     * indicator directly.
     */
    private void setupHistMagicIndicator() {
        List<String> mTitleDataList = new ArrayList<>();
        mTitleDataList.add("下载历史");
        mTitleDataList.add("书签");
        CommonNavigator commonNavigator = new CommonNavigator(this);
        commonNavigator.setAdapter(new CommonNavigatorAdapter() {
            @Override
            public int getCount() {
                return mTitleDataList.size();
            }

            @Override
            public IPagerTitleView getTitleView(Context context, final int index) {
                ScaleTransitionPagerTitleView title = new ScaleTransitionPagerTitleView(context);
                title.setText(mTitleDataList.get(index));
                title.setTextSize(20);
                title.setNormalColor(ThemeUtils.color(context, R.attr.textSecondary));
                title.setSelectedColor(ThemeUtils.color(context, R.attr.textPrimary));
                title.setPadding(UIUtil.dip2px(context, 4), 0, UIUtil.dip2px(context, 12), 0);
                title.setOnClickListener(v -> {
                    // Only index 0 maps to the download tab; any other index selects bookmarks,
                    // then the panel is refilled for the new tab.
                    currentHistTab = (index == 0) ? TAB_DOWNLOAD : TAB_BOOKMARK;
                    acHistMagic.onPageSelected(index);
                    acHistMagic.onPageScrolled(index, 0, 0);
                    populateHistTabContent();
                });
                return title;
            }

            @Override
            public IPagerIndicator getIndicator(Context context) {
                LinePagerIndicator indicator = new LinePagerIndicator(context);
                indicator.setMode(LinePagerIndicator.MODE_EXACTLY);
                indicator.setLineHeight(UIUtil.dip2px(context, 6));
                indicator.setLineWidth(UIUtil.dip2px(context, 12));
                indicator.setRoundRadius(UIUtil.dip2px(context, 3));
                indicator.setStartInterpolator(new AccelerateInterpolator());
                indicator.setEndInterpolator(new DecelerateInterpolator(2.0f));
                indicator.setColors(ThemeUtils.color(context, R.attr.colorBrand));
                return indicator;
            }
        });
        acHistMagic.setNavigator(commonNavigator);
        // Starts the indicator on the tab stored in currentHistTab, which is the download tab
        // unless bookmarks were picked earlier.
        int initialTab = TAB_BOOKMARK.equals(currentHistTab) ? 1 : 0;
        acHistMagic.onPageSelected(initialTab);
        acHistMagic.onPageScrolled(initialTab, 0, 0);
    }

    private void populateHistTabContent() {
        // Only the list for the chosen tab is made visible; the loader may hide it again if that
        // tab has no data.
        if (TAB_BOOKMARK.equals(currentHistTab)) {
            if (acTabContentRv != null) acTabContentRv.setVisibility(View.GONE);
            if (acBookmarkTabContentRv != null) acBookmarkTabContentRv.setVisibility(View.VISIBLE);
            loadBookmarksIntoTab();
        } else {
            if (acBookmarkTabContentRv != null) acBookmarkTabContentRv.setVisibility(View.GONE);
            if (acTabContentRv != null) acTabContentRv.setVisibility(View.VISIBLE);
            loadDownloadHistIntoTab();
        }
    }

    private void loadDownloadHistIntoTab() {
        List<DownloadHistoryBean> all = DownloadHistoryRepo.getAll();
        // With no entries both lists and the more button are hidden and the empty text names the
        // download tab.
        if (all.isEmpty()) {
            acTabContentRv.setVisibility(View.GONE);
            if (acBookmarkTabContentRv != null) {
                acBookmarkTabContentRv.setVisibility(View.GONE);
            }
            acTabEmptyTv.setText("暂无下载历史");
            acTabEmptyTv.setVisibility(View.VISIBLE);
            acTabMoreBtn.setVisibility(View.GONE);
            return;
        }
        acTabEmptyTv.setVisibility(View.GONE);
        acTabContentRv.setVisibility(View.VISIBLE);
        if (acBookmarkTabContentRv != null) {
            acBookmarkTabContentRv.setVisibility(View.GONE);
        }

        // Five entries show the first three plus the more button; exactly three show all three
        // with no button.
        boolean showMore = all.size() > 3;
        List<DownloadHistoryBean> data = showMore ? all.subList(0, 3) : all;
        String signature = buildDownloadHistorySignature(data);

        // The adapter is made once; later loads call setData only when the signature changed, and
        // otherwise only reattach the adapter if the list has none.
        if (acDownloadHistoryAdapter == null) {
            acDownloadHistoryAdapter = new DownloadHistoryAdapter(data, item -> {
                CommonUtils.addHistory(item.getPageUrl());
                BrowAct.startBrow(this, item.getPageUrl());
            }, false);
            LinearLayoutManager lm = new LinearLayoutManager(this) {
                @Override
                public boolean canScrollVertically() {
                    return false;
                }
            };
            acTabContentRv.setLayoutManager(lm);
            acTabContentRv.setAdapter(acDownloadHistoryAdapter);
            acDownloadHistorySignature = signature;
        } else if (!signature.equals(acDownloadHistorySignature)) {
            acDownloadHistoryAdapter.setData(data);
            acDownloadHistorySignature = signature;
        } else if (acTabContentRv.getAdapter() == null) {
            acTabContentRv.setAdapter(acDownloadHistoryAdapter);
        }

        acTabMoreBtn.setVisibility(showMore ? View.VISIBLE : View.GONE);
        acTabMoreBtn.setText("更多历史 ›");
        // The more button's listener is reassigned on every load, so its target follows whichever
        // tab was populated last.
        acTabMoreBtn.setOnClickListener(v -> {
            Intent intent = new Intent(this, RecordAct.class);
            // Opens the record screen with its download tab chosen.
            intent.putExtra(RecordAct.EXTRA_DEFAULT_TAB, RecordAct.TAB_DOWNLOAD);
            startActivity(intent);
        });
    }

    private void loadBookmarksIntoTab() {
        // With the bookmark list unbound nothing changes, so the views keep what the previous tab
        // showed.
        if (acBookmarkTabContentRv == null) return;

        List<BrowserStarInfo> all = DBBrowserStarHelper.getInstance().getAllData();
        // Null and empty results both show the bookmark empty state.
        if (all == null || all.isEmpty()) {
            acTabContentRv.setVisibility(View.GONE);
            acBookmarkTabContentRv.setVisibility(View.GONE);
            acTabEmptyTv.setText("暂无书签");
            acTabEmptyTv.setVisibility(View.VISIBLE);
            acTabMoreBtn.setVisibility(View.GONE);
            return;
        }

        acTabEmptyTv.setVisibility(View.GONE);
        acTabContentRv.setVisibility(View.GONE);
        acBookmarkTabContentRv.setVisibility(View.VISIBLE);

        // Same limit as download history: the first three bookmarks show, with the more button
        // only when there are four or more.
        boolean showMore = all.size() > 3;
        List<BrowserStarInfo> data = showMore ? all.subList(0, 3) : all;
        String signature = buildBookmarkSignature(data);

        // Built once, refreshed with reload only when the signature differs, and reattached if the
        // list lost its adapter.
        if (acBookmarkAdapter == null) {
            acBookmarkAdapter = new StarAdapter(data, this, false);
            LinearLayoutManager lm = new LinearLayoutManager(this) {
                @Override
                public boolean canScrollVertically() {
                    return false;
                }
            };
            acBookmarkTabContentRv.setLayoutManager(lm);
            acBookmarkTabContentRv.setAdapter(acBookmarkAdapter);
            acBookmarkSignature = signature;
        } else if (!signature.equals(acBookmarkSignature)) {
            acBookmarkAdapter.reload(data);
            acBookmarkSignature = signature;
        } else if (acBookmarkTabContentRv.getAdapter() == null) {
            acBookmarkTabContentRv.setAdapter(acBookmarkAdapter);
        }

        acTabMoreBtn.setVisibility(showMore ? View.VISIBLE : View.GONE);
        acTabMoreBtn.setText("更多书签 ›");
        acTabMoreBtn.setOnClickListener(v -> startActivity(new Intent(this, StarAct.class)));
    }

    /**
     * Joins id, address, title, video count, image count and timestamp per entry, e.g.
     * "7|url|T|2|1|ts;". Null items are skipped, and a null list gives "", the same as an empty
     * one. A change in any other field leaves the signature equal and does not refresh the list.
     */
    private String buildDownloadHistorySignature(List<DownloadHistoryBean> data) {
        StringBuilder sb = new StringBuilder();
        if (data == null) return "";
        for (DownloadHistoryBean item : data) {
            if (item == null) continue;
            sb.append(item.getId()).append('|')
                    .append(item.getPageUrl()).append('|')
                    .append(item.getPageTitle()).append('|')
                    .append(item.getVideoCount()).append('|')
                    .append(item.getImageCount()).append('|')
                    .append(item.getTimestamp()).append(';');
        }
        return sb.toString();
    }

    /**
     * Covers only id, site name and address, so a change in any other bookmark field does not
     * trigger a reload.
     */
    private String buildBookmarkSignature(List<BrowserStarInfo> data) {
        StringBuilder sb = new StringBuilder();
        if (data == null) return "";
        for (BrowserStarInfo item : data) {
            if (item == null) continue;
            sb.append(item.getId()).append('|')
                    .append(item.getWebsiteName()).append('|')
                    .append(item.getWebsiteUrl()).append(';');
        }
        return sb.toString();
    }


    /**
     * Opens the browser screen first and then records the keyword.
     */
    public void startSearch(String keyWord) {
        BrowAct.startBrow(this, keyWord);
        CommonUtils.addHistory(keyWord);
    }

    /**
     * Loads the icon of the currently selected engine; it runs on setup, on resume and after the
     * selector reports a change.
     */
    private void refreshEngineIcon() {
        EngineIconLoader.load(this, EngineRepository.getCurrent(), ivEngineIcon);
    }

    private void showEngineSelector() {
        EngineSelectorDialog dlg = EngineSelectorDialog.newInstance();
        // Only engine changes matter here; the quick-switch callback is left empty.
        dlg.setListener(new EngineSelectorDialog.Listener() {
            @Override
            public void onEngineChanged(SearchEngineBean engine) {
                refreshEngineIcon();
            }
            @Override
            public void onQuickSwitchChanged(boolean enabled) {
            }
        });
        dlg.show(getSupportFragmentManager(), "EngineSelector");
    }

}
