package com.vallanex.clouddownload.ui.fg;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import butterknife.BindView;

import com.blankj.utilcode.util.LogUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.kongzue.dialog.interfaces.OnDialogButtonClickListener;
import com.kongzue.dialog.util.BaseDialog;
import com.kongzue.dialog.v3.MessageDialog;
import com.vallanex.clouddownload.R;
import com.vallanex.clouddownload.api.SearchSuggestApi;
import com.vallanex.clouddownload.db.DBBrowserStarHelper;
import com.vallanex.clouddownload.db.DBHistoryHelper;
import com.vallanex.clouddownload.db.DbReportHelper;
import com.vallanex.clouddownload.db.DbWindowHelper;
import com.vallanex.clouddownload.engine.DownloadHistoryRepo;
import com.vallanex.clouddownload.engine.EngineIconLoader;
import com.vallanex.clouddownload.engine.EngineRepository;
import com.vallanex.clouddownload.engine.EngineSelectorDialog;
import com.vallanex.clouddownload.model.BrowWindowInfo;
import com.vallanex.clouddownload.model.DownloadHistoryBean;
import com.vallanex.clouddownload.model.HintData;
import com.vallanex.clouddownload.model.SearchEngineBean;
import com.vallanex.clouddownload.model.SearchHistoryBean;
import com.vallanex.clouddownload.ui.act.BrowAct;
import com.vallanex.clouddownload.ui.act.DownloadAct;
import com.vallanex.clouddownload.ui.act.RecordAct;
import com.vallanex.clouddownload.ui.act.ReportAct;
import com.vallanex.clouddownload.ui.act.SettingAct;
import com.vallanex.clouddownload.ui.act.StarAct;
import com.vallanex.clouddownload.ui.adapter.DownloadHistoryAdapter;
import com.vallanex.clouddownload.ui.adapter.SearchHintWordAdapter;
import com.vallanex.clouddownload.ui.adapter.StarAdapter;
import com.vallanex.clouddownload.ui.base.BaseFragment;
import com.vallanex.clouddownload.ui.dialog.BrowHintDialog;
import com.vallanex.clouddownload.ui.dialog.ItemSelectDialog;
import com.vallanex.clouddownload.ui.dialog.LinkInfoDialog;
import com.vallanex.clouddownload.ui.view.FlowLayout;
import com.vallanex.clouddownload.ui.view.ScaleTransitionPagerTitleView;
import com.vallanex.clouddownload.utils.BrowUtils;
import com.vallanex.clouddownload.utils.CommonUtils;
import com.vallanex.clouddownload.utils.PayHelper;
import com.vallanex.clouddownload.utils.PopHelper;
import com.vallanex.clouddownload.utils.SPUtils;
import com.vallanex.clouddownload.utils.ThemeUtils;
import com.vallanex.clouddownload.utils.WebVideoTool;
import com.vallanex.clouddownload.utils.WebVideoUrlBridge;
import com.vallanex.clouddownload.utils.WebViewThemeUtils;
import com.vallanex.download.db.DBYoutubeHelper;
import com.vallanex.download.model.Result;
import com.vallanex.download.parser.app.VideoSniffer;
import com.vallanex.download.parser.app.entity.DetectedVideoInfo;
import com.vallanex.download.parser.app.entity.VideoFormat;
import com.vallanex.download.parser.app.entity.VideoInfo;
import com.vallanex.download.parser.app.util.M3U8Util;
import com.vallanex.download.parser.app.util.VideoFormatUtil;
import com.vallanex.download.tool.BaiduMTJUtils;
import com.vallanex.download.tool.DataParseTools;
import com.vallanex.download.tool.DouyinVideoHelper;
import com.vallanex.download.tool.NetWorkHelper;
import com.vallanex.download.tool.ToastUtil;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.CookieManager;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebStorage;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.lucode.hackware.magicindicator.MagicIndicator;
import net.lucode.hackware.magicindicator.buildins.UIUtil;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator;

import org.apache.commons.lang3.StringUtils;
import org.litepal.LitePal;

public class BrowFg extends BaseFragment {



    public void setmBrowAct(BrowAct mBrowAct) {
        this.mBrowAct = mBrowAct;
    }

    public void setmBaseUrl(String mBaseUrl) {
        this.mBaseUrl = mBaseUrl;
    }

    /**
     * Id of this tab's record in DbWindowHelper. onPageFinished looks the record up by this id and
     * writes the page URL, title and icon back into it.
     */
    private int dbId = 0;

    /**
     * 创建浏览页，并上报打开链接的域名
     */
    public static BrowFg getFg(BrowAct act, String url, int dbId) {
        // new URL throws for text that is not an absolute URL, such as a bare search word. The
        // exception is only printed, so the report is skipped but the fragment is still created.
        try{
            BaiduMTJUtils.add(act,"index_open_url", new URL(url).getHost());
        }catch (Exception e){
            e.printStackTrace();
        }

        // Values are passed through setters, not fragment arguments. mBaseUrl is read later by
        // initWebView as the first page to load, and by onWebViewProgressUpdateEvent to tell
        // whether the WebView is on its home page.
        BrowFg fg = new BrowFg();
        fg.setmBaseUrl(url);
        fg.setmBrowAct(act);
        fg.setDbId(dbId);
        return fg;
    }

    public void setDbId(int dbId) {
        this.dbId = dbId;
    }

    public int getDbId() {
        return dbId;
    }

    /**
     * Owning activity. The long-press menu calls its addFg to open a link in another tab, passing
     * true for a background tab and false for a new foreground tab.
     */
    public BrowAct mBrowAct;
    @BindView(R.id.searchInputPage)
    RelativeLayout mHintSearchRe;
    @BindView(R.id.ac_hint_rv)
    RecyclerView acHintRv;
    @BindView(R.id.bottomGoBackButton)
    View mBackBtn;
    @BindView(R.id.fragmentPlaceHolder)
    FrameLayout mFl;
    private WebView mWv;
    @BindView(R.id.bottomHomeButton)
    View mMenuBtn;
    @BindView(R.id.bottomNewItemButton)
    View mForwardBtn;
    @BindView(R.id.bottomRefreshButton)
    View mWindowBtn;
    @BindView(R.id.searchInput)
    EditText mEdit;
    @BindView(R.id.headHintSearchIcon_iv)
    ImageView mFinishIv;
    @BindView(R.id.textView5)
    TextView mCancelTv;
    @BindView(R.id.brDlTabContentRv)
    RecyclerView mBrDlTabContentRv;
    @BindView(R.id.searchInputPageCancelButton)
    View searchInputPageCancelButton;

    @BindView(R.id.pageTitleButton)
    View pageTitleButton;
    @BindView(R.id.pageTitleView)
    TextView pageTitleView;
    @BindView(R.id.webViewProgressVIew)
    View webViewProgressVIew;

    ///////////////////////////////////////////////////////////////////////////
    // 地址栏引擎图标
    ///////////////////////////////////////////////////////////////////////////
    @BindView(R.id.imageView8)
    ImageView mSearchInputEngineIcon;

    ///////////////////////////////////////////////////////////////////////////
    // 搜索面板内快捷切换引擎条
    ///////////////////////////////////////////////////////////////////////////
    @BindView(R.id.engineQuickSwitchBar)
    HorizontalScrollView mEngineSwitchBar;
    @BindView(R.id.engineQuickSwitchContent)
    LinearLayout mEngineSwitchContent;
    @BindView(R.id.engineQuickSwitchDivider)
    View mEngineSwitchDivider;

    /** 记录最后一次搜索的关键词，用于在任意时刻根据当前引擎重新触发搜索（顶部切换时）。 */
    private String lastSearchKeyword;

    /**
     * 快捷切换条当前选中的引擎 ID（仅内存，-1 表示未选）。
     */
    private long quickSwitchEngineId = -1;

    /** 是否处于搜索结果页（用于决定是否显示顶部引擎切换栏）。 */
    private boolean isOnSearchResultsPage = false;

    /**
     * Written from WebView callbacks and read by the bridge lambda, enqueueDetectedTask and
     * publishDetectedVideo. volatile lets callbacks that run off the main thread see the latest
     * value. currentUrl is also the reference that isCurrentPageSource compares detections
     * against.
     */
    private volatile String currentTitle = "";
    private volatile String currentUrl = "";
    /**
     * Last favicon delivered to onReceivedIcon. onPageFinished copies it into the window record
     * only when it is not null.
     */
    private Bitmap currentLogo;

    ///////////////////////////////////////////////////////////////////////////
    // 搜索面板 - 浏览历史 Tab 化（下载历史 / 书签）
    ///////////////////////////////////////////////////////////////////////////
    private static final String BR_TAB_DOWNLOAD = "download";
    private static final String BR_TAB_BOOKMARK = "bookmark";
    /**
     * The history tab that is showing. It starts on the download tab, is changed only by the tab
     * title clicks, and is read by setupBrHistMagicIndicator to place the indicator at start.
     */
    private String currentBrHistTab = BR_TAB_DOWNLOAD;

    @BindView(R.id.brHistoryScroll)
    NestedScrollView mBrHistoryScroll;
    @BindView(R.id.brHistTabLin)
    LinearLayout mBrHistTabLin;
    @BindView(R.id.brHistMagic)
    MagicIndicator mBrHistMagic;
    @BindView(R.id.brBookmarkTabContentRv)
    RecyclerView mBrBookmarkTabContentRv;
    @BindView(R.id.brTabEmptyTv)
    TextView mBrTabEmptyTv;
    @BindView(R.id.brHistLin)
    LinearLayout mBrHistLin;
    @BindView(R.id.brTvClear)
    TextView mBrTvClear;
    @BindView(R.id.brTvEmptys)
    TextView mBrTvEmptys;
    @BindView(R.id.brHistChipGroup)
    FlowLayout mBrHistChipGroup;
    @BindView(R.id.brTabMoreBtn)
    TextView mBrTabMoreBtn;

    /**
     * brMagicSetUp makes the tab navigator build only once. Each Loaded flag means its list
     * already has an adapter. Each flag is reset to false when its list comes back empty, so a
     * later non-empty list installs a fresh adapter.
     */
    private boolean brMagicSetUp = false;
    private boolean brDownloadTabLoaded = false;
    private boolean brBookmarkTabLoaded = false;

    /**
     * applyUaForUrl and onResume pick among these agents. PC_UA is used in desktop mode and for
     * the hosts in shouldForcePcUaForUrl. IPHONE_UA is used in every other case that is not an
     * SM_CN host.
     */
    private static final String ANDROID_UA = "Mozilla/5.0 (Linux; Android 14; SM-A536B Build/UP1A.231005.007; wv) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.6099.231 Mobile Safari/537.36";
    private static final String IPHONE_UA = "Mozilla/5.0 (iPhone; CPU iPhone OS 16_5 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/16.5 Mobile/15E148 Safari/604.1";
    private static final String PC_UA = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/122.0.6261.95 Safari/537.36";
    /**
     * sm.cn 页面使用的 UA。
     */
    private static final String SM_CN_UA = "Mozilla/5.0 (Linux; Android 14; SM-A536B Build/UP1A.231005.007) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/122.0.6261.95 Mobile Safari/537.36";
    /**
     * URLs handed to CookieManager.getCookie in clearCookiesForSmCn to list the cookie names to
     * expire. Each of the five hosts appears once per scheme, giving ten entries.
     */
    private static final String[] SM_CN_COOKIE_URLS = new String[]{
            "https://m.sm.cn",
            "https://sm.cn",
            "https://www.sm.cn",
            "https://quark.sm.cn",
            "https://yz.m.sm.cn",
            "http://m.sm.cn",
            "http://sm.cn",
            "http://www.sm.cn",
            "http://quark.sm.cn",
            "http://yz.m.sm.cn"
    };
    /**
     * Origins passed one by one to WebStorage.deleteOrigin in clearSmCnWebStorage. This list
     * matches the cookie URL list but serves web storage rather than cookies.
     */
    private static final String[] SM_CN_WEB_ORIGINS = new String[]{
            "https://m.sm.cn",
            "https://sm.cn",
            "https://www.sm.cn",
            "https://quark.sm.cn",
            "https://yz.m.sm.cn",
            "http://m.sm.cn",
            "http://sm.cn",
            "http://www.sm.cn",
            "http://quark.sm.cn",
            "http://yz.m.sm.cn"
    };
    /**
     * Domain attribute values used by expireSmCnCookie. A cookie stored with a Domain attribute is
     * only replaced by a Set-Cookie naming the same domain, so each name is expired once for every
     * entry here.
     */
    private static final String[] SM_CN_COOKIE_DOMAINS = new String[]{
            ".sm.cn",
            "sm.cn",
            "m.sm.cn",
            "www.sm.cn",
            "quark.sm.cn",
            "yz.m.sm.cn"
    };
    @BindView(R.id.fg_brow_window_tv)
    TextView mWindowTv;
    /**
     * First address this tab loads. It is also the reference for the home-page check in
     * onWebViewProgressUpdateEvent, and its content selects the narrower request filter in
     * shouldInterceptRequest.
     */
    private String mBaseUrl = "";

    @Override
    protected int getContentId() {
        return R.layout.fg_brow;
    }

    @Override
    public void initView() {

    }

    /**
     * Desktop mode forced by the opening intent's OPEN_PC_WEB extra. Every use combines it as
     * bPcDef ? bPcDef : pref, which equals bPcDef || pref. So true from the intent always wins,
     * and false defers to the stored OPEN_PC_WEB preference.
     */
    boolean bPcDef = false;

    @Override
    public void initData(Bundle savedInstanceState) {

        bPcDef = getActivity().getIntent().getBooleanExtra("OPEN_PC_WEB", false);
    }

    @Override
    public void initListen() {
        // The same icon acts as exit or submit. With the search panel hidden, it finishes the
        // activity and returns before hideSearchPage. With the panel shown, it loads the typed
        // text and then closes the panel.
        mFinishIv.setOnClickListener(v -> {
            if (mHintSearchRe.getVisibility() == View.GONE) {
                getActivity().finish();
                return;
            } else {
                loadOrSearch(mEdit.getText().toString());
            }
            hideSearchPage(true);
        });


        mEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every edit runs setSearchHint, including the mEdit.setText calls made by
                // loadOrSearch and onWebViewProgressUpdateEvent. Those calls set a value starting
                // with http, which hides the suggestion list instead of fetching suggestions. An
                // empty text repopulates the history panels.
                setSearchHint(s.toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {
                LogUtils.d(editable);
            }
        });
    }

    @Override
    public void processLogic() {
        // mainInit creates the WebView, wires the buttons and starts loading mBaseUrl. After that,
        // setupEngineUI draws the engine icon and the quick-switch bar.
        mainInit();
        setupEngineUI();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
            // The helper is initialised with the activity on every resume, whenever the fragment
            // is attached.
            DouyinVideoHelper.getInstance().init(getActivity());
        }
        refreshWindowCount();
        // 引擎切换后回到前台时刷新地址栏图标 + 快捷切换条
        setupEngineUI();
        // 按当前 PC 模式同步 UA 与缩放，UA 变化时重新加载
        if (mWv != null) {
            boolean bPc = SPUtils.getData("OPEN_PC_WEB", false);
            boolean bNewPc = bPcDef ? bPcDef : bPc;
            String targetUa = bNewPc ? PC_UA : IPHONE_UA;
            String currentWebUrl = mWv.getUrl();
            if (isSmCnUrl(currentWebUrl)) {
                targetUa = SM_CN_UA;
            } else if (shouldForcePcUaForUrl(currentWebUrl)) {
                // The same agent applyUaForUrl gives these hosts.
                targetUa = PC_UA;
            }
            WebSettings settings = mWv.getSettings();
            String ua = settings.getUserAgentString();
            settings.setBuiltInZoomControls(bNewPc);
            settings.setSupportZoom(bNewPc);
            // The page reloads only when the agent really changes, so an ordinary resume does not
            // refetch it. For example, turning desktop mode on in settings and returning to a page
            // that is neither an SM_CN host nor a forced-desktop host swaps IPHONE_UA for PC_UA
            // and reloads.
            if (!ua.equals(targetUa)) {
                settings.setUserAgentString(targetUa);
                mWv.reload();
            }
        }
    }

    /**
     * The tab-count label shows the number of records in DbWindowHelper. The update is skipped
     * while mWindowTv is null.
     */
    public void refreshWindowCount() {
        if (mWindowTv != null)
            mWindowTv.setText(String.valueOf(DbWindowHelper.getInstance().getAll().size()));
    }

    private VideoSniffer videoSniffer;
    /**
     * Detected videos keyed by their URL, so the same link is stored once. It is a concurrent map
     * because WebView callbacks read it as well as the UI thread. mData is a list rebuilt from the
     * map whenever the result dialog is created or refreshed.
     */
    Map<String, VideoInfo> mDownloadLinkMap = new ConcurrentHashMap<>();
    private List<VideoInfo> mData = new ArrayList<>();

    private void mainInit() {
        initWebView();
        // clearMap runs before going back, so detections from the page being left are dropped.
        // When there is no history, only the button state is refreshed.
        mBackBtn.setOnClickListener(v -> {
            clearMap();
            if (mWv.canGoBack()) {
                mWv.goBack();
                refreshGoBackButtonStatus();
            } else {
                refreshGoBackButtonStatus();
            }
        });
        mLinkCheckBtn.setOnClickListener(v -> {
            // With detections present, the dialog receives a fresh copy of the map plus the
            // sniffer's image list and the current page URL and title. With none, BrowHintDialog
            // is shown with the image list alone.
            if (mDownloadLinkMap.size() != 0) {
                mData.clear();
                for (Map.Entry<String, VideoInfo> entry : mDownloadLinkMap.entrySet()) {
                    mData.add(entry.getValue());
                }
                mLinkInfoDialog = new LinkInfoDialog(getContext(), this.mData, videoSniffer.getmImageList(), currentUrl, currentWebTitle());
                mLinkInfoDialog.show();
            } else {
                new BrowHintDialog(getContext(), videoSniffer.getmImageList()).show();
            }
        });
        mWindowBtn.setOnClickListener(v -> {
            // The window button opens PopHelper's style popup anchored to the bottom bar.
            PopHelper.getInstance().showSelectStylePop(getActivity(), R.id.bottomLin);
        });
        mForwardBtn.setOnClickListener(v -> {
            // Going forward does not call clearMap here; onPageStarted clears the detections when
            // the next page begins loading.
            if (mWv.canGoForward()) {
                mWv.goForward();
                DBYoutubeHelper.getInstance().delete();
            }
        });

        // VideoSniffer consumes detectedTaskUrlQueue, the same queue that enqueueDetectedTask and
        // onPageStarted fill, and reports results through detectedResult. A non-null result is
        // passed to publishDetectedVideo together with the page URL and title recorded on it.
        // publishDetectedVideo does its own filtering and moves to the main thread.
        videoSniffer = new VideoSniffer(detectedTaskUrlQueue, new VideoSniffer.IDetectedDataCallBack() {
            @Override
            public void detectedResult(VideoInfo videoInfo) {
                if (videoInfo != null) {
                    publishDetectedVideo(videoInfo, videoInfo.getSourcePageUrl(), videoInfo.getSourcePageTitle());
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            VideoInfo oldData = mDownloadLinkMap.get(videoInfo.getUrl());
                            if (oldData != null) {
                                return;
                            }
                            if (videoInfo.getUrl().contains("c.it211.com")) {
                                if (mDownloadLinkMap.size() == 3) {
                                    return;
                                }
                            }
                            Log.e("LHHHH", "******成功检测到视频******" + videoInfo.getUrl());
                            //成功检测到视频
                            mDownloadLinkMap.put(videoInfo.getUrl(), videoInfo);
                            ColorStateList colorStateList = ContextCompat.getColorStateList(getContext().getApplicationContext(), R.color.app_def);
                            if (mLinkCheckBtn != null) {
                                mLinkCheckBtn.setBackgroundTintMode(PorterDuff.Mode.SRC_ATOP);
                                mLinkCheckBtn.setBackgroundTintList(colorStateList);
                                mLinkCheckBtn.setTag("1");
                            }
                            if (mDownloadLinkMap.size() != 0) {
                                mData.clear();
                                for (Map.Entry<String, VideoInfo> entry : mDownloadLinkMap.entrySet()) {
                                    VideoInfo value = entry.getValue();
                                    value.setTsFrag(SPUtils.getData(tsKey, ""));
                                    mData.add(value);
                                }
                                if (!SPUtils.getData("AUTO_SHOW_DIALOG_KEY", true)) {
                                    return;
                                }
                                if (mLinkInfoDialog != null && mLinkInfoDialog.isShowing()) {
                                    mLinkInfoDialog.setSource(currentUrl, currentWebTitle());
                                    mLinkInfoDialog.reload(mData, videoSniffer.getmImageList());
                                } else {
                                    mLinkInfoDialog = new LinkInfoDialog(getContext(), mData, videoSniffer.getmImageList(), currentUrl, currentWebTitle());
                                    if (!getActivity().isFinishing()) {
                                        mLinkInfoDialog.show();
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });
            }
        });
        pageTitleButton.setOnClickListener(v -> {
            // Tapping the page title opens the search panel; hideSearchPage(false) is the show
            // path.
            hideSearchPage(false);
        });
        searchInputPageCancelButton.setOnClickListener(view -> {
            hideSearchPage(true);
        });
        mCancelTv.setOnClickListener(v -> {
            // Besides closing the panel, this hides the keyboard using the focused view's window
            // token. getCurrentFocus can return null, and the resulting exception is swallowed.
            hideSearchPage(true);
            try {
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            } catch (Exception e) {
            }
        });
        mEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Submits on the IME Go action or on a hardware Enter key. Returning true keeps
                // the editor from also applying its default handling.
                if (actionId == EditorInfo.IME_ACTION_GO
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    loadOrSearch(v.getText().toString());
                    hideSearchPage(true);
                    return true; // Return true to consume the event
                }

                return false;

            }
        });
        //long press
        final int[] x = new int[1];
        final int[] y = new int[1];
        final float scale = getResources().getDisplayMetrics().density;
        mWv.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // elementFromPoint takes viewport coordinates, so the scroll offset is not added.
                    x[0] = (int) ((event.getX() - mWv.getLeft()) / scale);
                    y[0] = (int) ((event.getY() - mWv.getTop()) / scale);
                }
                // Returning false leaves the touch to the WebView, so scrolling and the long-press
                // detection still happen.
                return false;
            }
        });

        mWv.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Log.e("12311", x[0] + "**" + y[0]);
                // The script takes the element under the finger and looks for an href first on it
                // and then on up to four ancestors in turn. A press on an image or span nested
                // inside a link therefore still yields the link. The result arrives in
                // onReceiveValue as a JSON value, which is why quotes are stripped and the text
                // null is ignored.
                mWv.evaluateJavascript("(function() { \n" +
                        "                          var selectedLink = document.elementFromPoint(" + x[0] + ",  " + y[0] + ");\n" +
                        "                                    if (selectedLink) { \n" +
                        "                                        var link =  selectedLink.href; \n" +
                        "if (link == null || link.trim().length === 0){\n" +
                        "link = selectedLink.parentElement.href;\n" +
                        "}\n" +
                        "if (link == null || link.trim().length === 0){\n" +
                        "link = selectedLink.parentElement.parentElement.href;\n" +
                        "}\n" +
                        "if (link == null || link.trim().length === 0){\n" +
                        "link = selectedLink.parentElement.parentElement.parentElement.href;\n" +
                        "}\n" +
                        "if (link == null || link.trim().length === 0){\n" +
                        "link = selectedLink.parentElement.parentElement.parentElement.parentElement.href;\n" +
                        "}\n" +
                        "\n" +
                        "                              \t\treturn link;\n" +
                        "                                    } \n" +
                        "                                    return ''; \n" +
                        "                                })();", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        if (!StringUtils.isNotBlank(value) || value.equals("null")) {
                            return;
                        }
                        String finalHitResultExtra = value.replaceAll("\"", "");
                        Log.e("12311", finalHitResultExtra);
                        List<String> strings = new ArrayList<>();


                        strings.add("速下");
                        strings.add("后台打开网页");
                        strings.add("新标签打开网页");
                        // Three options are offered: quick download, open in a background tab, and
                        // open in a new tab. The two tab options call addFg with true and false.
                        // The tab count is refreshed after any choice because a tab may have been
                        // added.
                        new ItemSelectDialog(getContext(), strings, new NetWorkHelper.INetCallBack() {
                            @Override
                            public void onResponse(String text) throws Exception {
                                switch (text) {
                                    case "后台打开网页":
                                        mBrowAct.addFg(finalHitResultExtra, true);
                                        break;
                                    case "新标签打开网页":
                                        mBrowAct.addFg(finalHitResultExtra, false);
                                        break;
                                    case "速下": {
                                        // The quick-download steps run only inside
                                        // PayHelper.isThrough's callback. There the code records
                                        // the download_action event and asks WebVideoTool to
                                        // resolve a video from the link. A toast appears only when
                                        // the reply message carries VIDEO_WHAT.
                                        PayHelper.getInstance().isThrough(true, getActivity(), "", finalHitResultExtra, 1, new NetWorkHelper.ICallBack() {
                                            @Override
                                            public void onCallBack(Result result) throws Exception {
                                                BaiduMTJUtils.add(getContext(),"download_action", "sx");
                                                new WebVideoTool().getVideoUrl(finalHitResultExtra, new WebVideoTool.iCall() {
                                                    @Override
                                                    public void onCall(Message message) {
                                                        if (message.what == WebVideoTool.VIDEO_WHAT) {
                                                            ToastUtil.showToast(getContext(), "速下成功添加视频");
                                                        }
                                                    }
                                                });
                                                // While the suxia preference is 0, an explanatory
                                                // dialog is shown. Its cancel button, which carries
                                                // the last text, stores 1, so later uses show only a
                                                // short toast.
                                                if (SPUtils.getData("suxia", 0) == 0) {
                                                    MessageDialog.show((AppCompatActivity) getContext(), "成功添加到速下", "云雀将自动嗅探该子网页中的视频进行下载，不会开启一个新的网页。\n" +
                                                            "\n" +
                                                            "*部分网址可能无法保证精准性", "关闭", "不再提示").setOnCancelButtonClickListener(new OnDialogButtonClickListener() {
                                                        @Override
                                                        public boolean onClick(BaseDialog baseDialog, View v) {

                                                            SPUtils.putData("suxia", 1);
                                                            return false;
                                                        }
                                                    });
                                                } else {
                                                    ToastUtil.showToast(getContext(), "开始速下嗅探");
                                                }
                                            }
                                        });
                                    }
                                    break;

                                }
                                mWindowTv.setText("" + DbWindowHelper.getInstance().getAll().size());
                            }
                        }).show();
                    }
                });
                // The script above runs asynchronously, so this return value is decided
                // separately, from the WebView's own hit test. The long press is consumed only for
                // image and anchor hits; any other hit type, or a null result, lets default
                // handling continue.
                WebView.HitTestResult hitTestResult = mWv.getHitTestResult();
                if (hitTestResult == null) {
                    return false;
                }
                int hitType = hitTestResult.getType();
                Log.e("12311", hitType + "---" + hitTestResult.getExtra());
                // 图片类型（5）或链接类型（7）时消费长按事件
                if (hitType == WebView.HitTestResult.IMAGE_TYPE || hitType == WebView.HitTestResult.SRC_ANCHOR_TYPE) {
                    return true;
                }
                return false;
            }
        });
        mMenuBtn.setOnClickListener(v -> {

            // Menu options: reload, toggle bookmark, report the page, open downloads, and open
            // settings. The page-level actions act on mWv.getUrl() at the moment of the tap.
            List<String> strings = new ArrayList<>();


            strings.add("刷新网页");
            strings.add("收藏网页");

            strings.add("违规举报");
            strings.add("下载管理");
            strings.add("设置");
            new ItemSelectDialog(getContext(), strings, new NetWorkHelper.INetCallBack() {
                @Override
                public void onResponse(String text) throws Exception {
                    switch (text) {
                        case "收藏网页":
                            String url = mWv.getUrl();
                            // Toggles the bookmark: a URL that is already starred is removed;
                            // otherwise it is added with the WebView's current title.
                            if (DBBrowserStarHelper.getInstance().isStar(url)) {
                                DBBrowserStarHelper.getInstance().delete(url);
                                ToastUtil.showToast(getContext(), "取消书签成功");
                            } else {
                                DBBrowserStarHelper.getInstance().insertStar(mWv.getTitle(), url);
                                ToastUtil.showToast(getContext(), "成功添加书签");
                            }

                            break;
                        case "刷新网页":
                            DBYoutubeHelper.getInstance().delete();
                            mWv.reload();
                            break;

                        case "设置":
                            SettingAct.startAct(getContext());
                            break;
                        case "下载管理":
                            DownloadAct.startAct(getContext());
                            break;
                        case "违规举报":
                            ReportAct.startAct(BrowFg.this.getContext(), mWv.getUrl());
                            break;

                    }
                }
            }).show();
        });
        // The sniffer starts only after the queue and its callback are in place. Timers are
        // resumed and the WebView shown here because onDestroy pauses timers and hides it.
        if (videoSniffer != null)
            videoSniffer.startSniffer();
        if (mWv != null) {
            mWv.resumeTimers();
            mWv.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the WebView, configures it, attaches the clients and the AppVideoBridge object, adds
     * it to mFl and loads mBaseUrl. This is the only place mWv is assigned, so every other method
     * that uses mWv relies on it having run.
     */
    private void initWebView() {
        mWv = new WebView(getContext());
        WebViewThemeUtils.applyX5WebViewDark(mWv);
        // Each new tab begins with an empty cache; the app cache location and maximum size are set
        // further down.
        mWv.clearCache(true);
        mWv.getSettings().setAppCacheEnabled(true);
        WebSettings settings = mWv.getSettings();
        settings.setAllowFileAccessFromFileURLs(false);  // 不允许 file:// 页面通过脚本读取其它 file:// 资源
        settings.setAllowUniversalAccessFromFileURLs(false);  // 不允许 file:// 页面跨域请求
        boolean bPc = SPUtils.getData("OPEN_PC_WEB", false);
        // The initial agent follows the desktop rule: for example, an intent extra of false with
        // the preference true still gives PC_UA, because the preference decides when the extra is
        // false.
        boolean bNewPc = bPcDef ? bPcDef : bPc;
        if (bNewPc) {
            settings.setUserAgentString(PC_UA);
        } else {
            settings.setUserAgentString(IPHONE_UA);
        }
        if (bPcDef) {
            settings.setUserAgentString(PC_UA);
        }
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        mWv.requestFocus();
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        settings.setAllowFileAccess(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);

        settings.setBuiltInZoomControls(true);
        settings.setUseWideViewPort(true);
        settings.setSupportMultipleWindows(false);
        settings.setAppCacheEnabled(true);

        settings.setDomStorageEnabled(true);
        settings.setJavaScriptEnabled(true);
        settings.setGeolocationEnabled(true);
        settings.setAppCacheMaxSize(Long.MAX_VALUE);
        settings.setAppCachePath(getActivity().getDir("appcache", Context.MODE_PRIVATE).getPath());
        settings.setDatabasePath(getActivity().getDir("databases", Context.MODE_PRIVATE).getPath());
        settings.setPluginState(WebSettings.PluginState.ON_DEMAND);
        settings.setGeolocationDatabasePath(getActivity().getDir("geolocation", Context.MODE_PRIVATE).getPath());
        settings.setBlockNetworkImage(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // http  https 混合模式（0 = MIXED_CONTENT_ALWAYS_ALLOW）
            settings.setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        // These calls come after the earlier setBuiltInZoomControls(true), so zoom ends up enabled
        // only in desktop mode, matching what onResume applies later.
        settings.setBuiltInZoomControls(bNewPc);
        settings.setSupportZoom(bNewPc);
        applyWebViewForceDark(settings);
        // 注入视频 URL 桥，供页面 JS 回报检测到的视频地址
        WebVideoUrlBridge videoUrlBridge = new WebVideoUrlBridge((videoUrl, source) -> {
            try {
                if (videoUrl == null || !videoUrl.startsWith("http")) return;
                if (!VideoFormatUtil.isCheckUrl(videoUrl)) return;
                if (mDownloadLinkMap != null && mDownloadLinkMap.containsKey(videoUrl)) return;
                enqueueDetectedTask(videoUrl, currentUrl, currentTitle, "AppVideoBridge");
                Log.d("AppVideoBridge", "[" + source + "] " + videoUrl);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        });
        // The name AppVideoBridge is what page scripts, including the injected hook script, use to
        // reach this object.
        mWv.addJavascriptInterface(videoUrlBridge, "AppVideoBridge");
        MainXWalkResourceClient client = new MainXWalkResourceClient(mWv);
        mWv.setWebViewClient(client);
        mWv.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView webView, String title) {
                super.onReceivedTitle(webView, title);
                // The title is kept for labelling detections; onPageStarted resets it to empty for
                // each new page.
                currentTitle = title;
            }

            @Override
            public void onReceivedIcon(WebView webView, Bitmap bitmap) {
                super.onReceivedIcon(webView, bitmap);
                currentLogo = bitmap;
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                try {
                    String tmpUrl = view.getUrl();
                    if (StringUtils.isNotBlank(tmpUrl)) {
                        tmpUrl.contains("youtube");
                    }

                    // The last page URL lives in the getPageUrl preference, which onPageStarted
                    // also writes, and the key is shared by every tab. When the WebView's URL
                    // differs from the stored one, currentUrl is updated, detections are cleared
                    // and the new URL is stored before the progress bar is updated.
                    String savedUrl = SPUtils.getData("getPageUrl", currentUrl);
                    if (!savedUrl.equals(tmpUrl)) {
                        currentUrl = tmpUrl;
                        clearMap();
                        SPUtils.putData("getPageUrl", currentUrl);
                    }
                    onWebViewProgressUpdateEvent(newProgress);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        });
        // Loading starts only after the view is attached and both clients are set, so the first
        // page start is observed like any other.
        mFl.addView(mWv);
        loadOrSearch(mBaseUrl);
    }

    /**
     * Turns address-bar text into a page load. Empty text does nothing. Text that
     * BrowUtils.isHttpUrl accepts is loaded as it is; any other text is a search built from the
     * current engine. The method then resets per-page state, picks the agent and loads, or shows
     * the local wg.html page instead.
     */
    private void loadOrSearch(String keyWord) {
        try {
            if (TextUtils.isEmpty(keyWord)) {
                return;
            }
            // For pasted text that contains a link but does not start with one, the part matched
            // by the http-plus-non-space pattern replaces the whole text when the match is not
            // blank.
            if (!keyWord.startsWith("http") && keyWord.contains("http")) {
                String tmpUrl = DataParseTools.getStringByRagular("(http)\\S+", keyWord);
                if (StringUtils.isNotBlank(tmpUrl)) {
                    keyWord = tmpUrl;
                }
            }
            String currentUrl;
            if (BrowUtils.isHttpUrl(keyWord)) {
                currentUrl = keyWord;
            } else {
                // 真实触发一次搜索被调用，记录关键词用于后续切换引擎时复用
                this.lastSearchKeyword = keyWord;
                // -1 clears the quick-switch choice. onPageStarted sets it again from the engine
                // that the result URL matches.
                this.quickSwitchEngineId = -1;
                SearchEngineBean currentEngine = EngineRepository.getCurrent();
                currentUrl = buildSearchUrlForEngine(currentEngine, keyWord);
            }
            if (isSmCnUrl(currentUrl)) {
                // 搜索历史复用同一个 BrowFg/WebView，这里主动清 SM Cookie 与 WebStorage
                prepareSmCnForFreshSearch();
            }
            if (!currentUrl.startsWith("http")) {
                currentUrl = "http://" + currentUrl;
            }
            this.currentUrl = currentUrl;
            // The field is updated before loading so that detections arriving for the new page
            // pass the source check in publishDetectedVideo.
            DBYoutubeHelper.getInstance().delete();

            pageTitleView.setText(this.currentUrl);
            mEdit.setText(this.currentUrl);
            // The agent is set before loadUrl so that the very first request already uses the
            // agent chosen for that host.
            applyUaForUrl(this.currentUrl);
            // When DbReportHelper.urlExists is true for the URL, the page is not requested; the
            // bundled wg.html asset is shown instead.
            if (!DbReportHelper.urlExists(this.currentUrl)) {
                mWv.loadUrl(this.currentUrl);
            } else {
                mWv.loadUrl("file:///android_asset/wg.html");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * WebViewClient that applies per-host agents, blocks some navigations, records history and the
     * window record, and feeds request URLs into video detection. The constructor argument is not
     * kept.
     */
    class MainXWalkResourceClient extends WebViewClient {

        public MainXWalkResourceClient(final WebView view) {

        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            if (url != null) {
                Log.e("open_url_1", url);
                // Navigating into an SM_CN host switches to SM_CN_UA and expires that host's
                // cookies before the request goes out.
                if (isSmCnUrl(url)) {
                    applyUaForUrl(url);
                    clearCookiesForSmCn();
                }

                // Returning true cancels the navigation, so URLs for which
                // BrowUtils.isInterceptUrl is true are not opened at all.
                if (BrowUtils.isInterceptUrl(url)) {
                    return true;
                }

                // For URLs that DbReportHelper lists, the local wg.html page is loaded in place of
                // the target, and true stops the original navigation.
                if (DbReportHelper.urlExists(url)) {
                    mWv.loadUrl("file:///android_asset/wg.html");
                    return true;
                }

            }
            return super.shouldOverrideUrlLoading(webView, url);
        }
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
            try {
                String url = request != null && request.getUrl() != null ? request.getUrl().toString() : null;
                if (isSmCnUrl(url)) {
                    applyUaForUrl(url);
                    clearCookiesForSmCn();
                }
            } catch (Throwable ignored) {
            }
            return super.shouldOverrideUrlLoading(webView, request);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            // Per-page state resets here: the URL and the stored preference are updated, the title
            // is emptied, and clearMap drops the previous page's detections and dialog.
            BrowFg.this.currentUrl = url;
            BrowFg.this.currentTitle = "";
            SPUtils.putData("getPageUrl", url);
            clearMap();


            Log.d("MainActivity", "onPageLoadStarted url=" + url);

            Log.e("open_url_2", url);
            if (StringUtils.isNotBlank(url) && url.startsWith("http")) {
                // The page URL is queued directly, without the isCheckUrl filter used elsewhere,
                // so VideoSniffer also examines the page itself. currentTitle was just emptied, so
                // the page title stored with the task is empty.
                detectedTaskUrlQueue.add(new DetectedVideoInfo(url, url, currentTitle));
            }

            if (isSmCnUrl(url)) {
                applyUaForUrl(url);
                clearCookiesForSmCn();
            }

            // The visit is recorded through DBHistoryHelper, which receives the WebView along with
            // the URL.
            DBHistoryHelper.getInstance().addHistory(mWv, url);
            // URL 一变就刷新快捷引擎栏与注入
            updateSearchEngineStateForUrl(url);
            refreshQuickSwitchBar();
            injectVideoUrlHook();  // 注入视频 URL 钩子 JS
            applyUaForUrl(url);
        }

        /**
         * Sees each resource request and always returns super's response, so no content is
         * replaced. It only queues candidate video URLs and remembers the most recent URL
         * containing .ts under tsKey.
         */
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            Log.d("video_start_check", "check taskUrl=" + url);
            boolean bPc = SPUtils.getData("OPEN_PC_WEB", false);
            boolean bNewPc = bPcDef ? bPcDef : bPc;
            // With desktop mode on and a base URL containing the first host string, only request
            // URLs containing the second host string are examined. In every other case, all
            // requests are.
            if (bNewPc && mBaseUrl.contains("douyin.com")) {
                if (url.contains("douyinvod.com")) {
                    if (VideoFormatUtil.isCheckUrl(url)) {
                        // Before queuing, M3U8Util is given the URL and the referer that
                        // NetWorkHelper derives from the current page.
                        M3U8Util.saveKeyByteFuc(url, NetWorkHelper.getInstance().getReferer(currentUrl));
                        enqueueDetectedTask(url, currentUrl, currentTitle, "detectedTaskUrlQueue");
                    }

                    if (url.contains(".ts")) {
                        SPUtils.putData(tsKey, url);
                    }

                }
            } else {
                if (VideoFormatUtil.isCheckUrl(url)) {
                    M3U8Util.saveKeyByteFuc(url, NetWorkHelper.getInstance().getReferer(currentUrl));
                    enqueueDetectedTask(url, currentUrl, currentTitle, "detectedTaskUrlQueue");
                }

                if (url.contains(".ts")) {
                    SPUtils.putData(tsKey, url);
                }
            }
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // JavaScript is enabled again at every page finish, in addition to the setting made in
            // initWebView.
            view.getSettings().setJavaScriptEnabled(true);
            DBBrowserStarHelper.getInstance().isStar(url);
            updateSearchEngineStateForUrl(url);
            refreshQuickSwitchBar();
            // Copies the finished page's URL, title and latest icon into this tab's window record.
            // Each field is copied only when both the value and the record exist, then the record
            // is saved.
            BrowWindowInfo data = DbWindowHelper.getInstance().getDataById(dbId);
            if (mWv != null && mWv.getUrl() != null && data != null) {
                data.setUrl(mWv.getUrl());
            }

            if (mWv != null && mWv.getTitle() != null && data != null) {
                data.setTitle(mWv.getTitle());
            }
            if (currentLogo != null && data != null) {
                data.setLogo(currentLogo);
            }
            DbWindowHelper.getInstance().addDataOrUpdate(data);
        }
    }

    /**
     * Progress drives the bar's layout weight, progress / (100 - progress). For example, at 40 the
     * weight is 40 / 60, about 0.67. At 100 the remainder is 0, so 999999 is used instead of
     * dividing by zero, and the bar is hidden.
     */
    public void onWebViewProgressUpdateEvent(int progress) {
        if (progress == 100) {
            webViewProgressVIew.setVisibility(View.INVISIBLE);
        } else {
            webViewProgressVIew.setVisibility(View.VISIBLE);
        }
        int left = 100 - progress;
        float weight = (left > 0 ? (float) progress / left : 999999);
        webViewProgressVIew.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, weight));

        // The WebView counts as home when its URL equals mBaseUrl exactly. The title then shows
        // the placeholder text and the box is emptied; on any other page, the title falls back
        // from page title to URL to the placeholder.
        boolean isHome = mBaseUrl.equals(mWv.getUrl());
        // The open search panel keeps what the user is typing.
        boolean typing = mHintSearchRe.getVisibility() == View.VISIBLE;
        if (isHome) {
            pageTitleView.setText("搜索或输入网址");
            if (!typing) mEdit.setText("");
        } else {
            pageTitleView.setText(
                    TextUtils.isEmpty(currentTitle) ? (TextUtils.isEmpty(currentUrl) ? "搜索或输入网址" : currentUrl) : currentTitle
            );
            if (!typing) mEdit.setText(currentUrl);
        }

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hiding the tab pauses its WebView; showing it again resumes the WebView and refreshes
        // the tab count, which other tabs may have changed.
        if (hidden) {
            if (mWv != null) {
                mWv.onPause();
            }
        } else {
            refreshWindowCount();
            if (mWv != null) {
                mWv.onResume();
            }
        }
    }

    @Override
    public void onDestroy() {
        try {
            // The pending suggestion task and any in-flight request are cancelled first, so no
            // callback touches views after the WebView is destroyed. The WebView is paused and
            // hidden before destroy, then the sniffer is stopped.
            cancelHintPending();
            hintSuggestApi.cancel();
            hintDebounceHandler.removeCallbacksAndMessages(null);
            if (mWv != null) {
                mWv.pauseTimers();
                mWv.setVisibility(View.GONE);
                mWv.destroy();
            }
            if (videoSniffer != null) {
                videoSniffer.stopSniffer();
            }
            super.onDestroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * The button shows its second child when the WebView cannot go back and its first child when
     * it can. A null mWv counts as not able to go back.
     */
    private void refreshGoBackButtonStatus() {
        try {
            DBYoutubeHelper.getInstance().delete();

            if (mWv != null ? mWv.canGoBack() : false) {
                updateBottomButtonStatus(mBackBtn, false);
            } else {
                updateBottomButtonStatus(mBackBtn, true);
            }
            return;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The first child is shown when doGoBackAct is false and the second when it is true. Views
     * that are not ViewGroups, or that have fewer than two children, are left unchanged.
     */
    private void updateBottomButtonStatus(View button, boolean doGoBackAct) {
        if (!(button instanceof ViewGroup)) {
            return;
        }
        ViewGroup viewGroup = (ViewGroup) button;
        if (viewGroup.getChildCount() < 2) {
            return;
        }
        if (doGoBackAct) {
            viewGroup.getChildAt(0).setVisibility(View.INVISIBLE);
            viewGroup.getChildAt(1).setVisibility(View.VISIBLE);
        } else {
            viewGroup.getChildAt(0).setVisibility(View.VISIBLE);
            viewGroup.getChildAt(1).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Queue of candidate video URLs with their source page, filled on the UI thread and by WebView
     * callbacks and drained by VideoSniffer. clearMap empties it on each page change.
     */
    private LinkedBlockingQueue<DetectedVideoInfo> detectedTaskUrlQueue = new LinkedBlockingQueue<>(); //等待检测的视频
    /**
     * Preference key holding the last request URL that contained .ts. Its value is copied into
     * each VideoInfo through setTsFrag whenever mData is rebuilt.
     */
    private String tsKey = "tskey";


    /**
     * At most one result dialog is kept. publishDetectedVideo reloads it when it is already
     * showing, and clearMap dismisses it and sets the field to null.
     */
    private LinkInfoDialog mLinkInfoDialog;

    /**
     * Tag "1" and the app_def tint mark that a video was detected on this page. clearMap sets tag
     * "0" and the textTertiary tint back.
     */
    @BindView(R.id.ac_brow_link_btn)
    FloatingActionButton mLinkCheckBtn;

    /**
     * Suggestion state. The adapter is replaced on each keystroke. hintPendingTask holds the
     * delayed fetch, so only the most recent one can run. The handler posts on the main looper, so
     * the fetch always starts on the main thread.
     */
    private SearchHintWordAdapter hintCurrentAdapter;
    private Runnable hintPendingTask;
    private final Handler hintDebounceHandler = new Handler(Looper.getMainLooper());
    private final SearchSuggestApi hintSuggestApi = new SearchSuggestApi();

    /**
     * Updates the panel for the current text. Empty text shows the history panels. Text that
     * starts with http hides the suggestions. Any other text shows a new suggestion list and
     * schedules a debounced fetch.
     */
    public void setSearchHint(String key) {
        boolean bItemSelectWord = false;
        // bItemSelectWord ends up true only for non-blank text starting with http, such as a URL
        // just placed in the box by loadOrSearch.
        if (StringUtils.isBlank(key) || key.startsWith("http")) {
            if (StringUtils.isNotBlank(key)) {
                bItemSelectWord = true;
            }
        }

        boolean emptyKeyword = StringUtils.isBlank(key);


        // 浏览历史 Tab 化面板：仅当无关键词时显示，与 chipGroup 显隐逻辑解耦
        if (mBrHistoryScroll != null) {
            mBrHistoryScroll.setVisibility(
                    emptyKeyword ? View.VISIBLE : View.GONE
            );
        }

        if (emptyKeyword) {
            populateBrowserHistoryPanels();
        }


        // Both cases also cancel the scheduled fetch and any running request, so a late result
        // cannot refill a list that is now hidden.
        if (emptyKeyword || bItemSelectWord) {
            acHintRv.setVisibility(View.GONE);
            cancelHintPending();
            hintSuggestApi.cancel();
            return;
        }

        acHintRv.setVisibility(View.VISIBLE);
        hintCurrentAdapter = new SearchHintWordAdapter(getContext(), key, new SearchHintWordAdapter.ICallBack() {
            @Override
            public void onResponse(HintData hintData) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mEdit.getWindowToken(), 0);
                mHintSearchRe.setVisibility(View.GONE);
                // An item whose value is the open-URL label loads its key alone. Any other item is
                // searched as key, a space and value, and is added to the search history in the
                // same form.
                if (hintData.getValue().equals("打开网址")) {
                    CommonUtils.addHistory(hintData.getKey());
                    loadOrSearch(hintData.getKey());
                } else {
                    // 传递搜索词汇
                    CommonUtils.addHistory(hintData.getKey() + " " + hintData.getValue());
                    loadOrSearch(hintData.getKey() + " " + hintData.getValue());
                }
            }

            @Override
            public void onSuggestClick(String suggestion) {
                // Empty or null suggestions are ignored. Otherwise the box is cleared, the
                // suggestion is saved to history and searched, and the keyboard and panel are
                // closed.
                if (suggestion == null || suggestion.isEmpty()) {
                    return;
                }
                mEdit.setText("");
                CommonUtils.addHistory(suggestion);
                loadOrSearch(suggestion);
                try {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mEdit.getWindowToken(), 0);
                } catch (Throwable ignored) {
                }
                mHintSearchRe.setVisibility(View.GONE);
            }
        });

        // Vertical scrolling is turned off so the suggestion list does not scroll on its own
        // inside the panel.
        StaggeredGridLayoutManager manager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        };
        acHintRv.setLayoutManager(manager);
        acHintRv.setAdapter(hintCurrentAdapter);

        // The previous pending fetch and request are cancelled before scheduling, so fast typing
        // leaves only the last keystroke's fetch.
        cancelHintPending();
        hintSuggestApi.cancel();
        // 防抖：输入停顿后再请求联想词，返回时若输入已变化则丢弃
        hintPendingTask = () -> hintSuggestApi.fetch(key, (keyword, results) -> {
            // A reply is dropped unless the box still holds exactly the keyword it was fetched
            // for. For example, a reply for ab arriving after the text became abc is ignored.
            if (mEdit == null || !mEdit.getText().toString().equals(keyword)) {
                return;
            }
            if (hintCurrentAdapter != null) {
                hintCurrentAdapter.updateData(results);
            }
        });
        // The fetch runs 280 ms after the last keystroke; each keystroke inside that window
        // removes the earlier task and schedules a new one.
        hintDebounceHandler.postDelayed(hintPendingTask, 280L);

    }

    /**
     * Removes only the task still waiting in the handler; a request that has already started is
     * stopped separately by hintSuggestApi.cancel.
     */
    private void cancelHintPending() {
        if (hintPendingTask != null) {
            hintDebounceHandler.removeCallbacks(hintPendingTask);
        }
    }

    /**
     * true closes the panel and hides the keyboard; false opens it, focuses the box, forces the
     * keyboard open and refreshes the history. Each path returns early if the panel is already in
     * the target state.
     */
    private void hideSearchPage(boolean bUpdateWeb) {
        if (bUpdateWeb) {
            if (mHintSearchRe.getVisibility() != View.VISIBLE) {
                return;
            }
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mEdit.getWindowToken(), 0);
            mHintSearchRe.setVisibility(View.GONE);
        } else {
            if (mHintSearchRe.getVisibility() == View.VISIBLE) {
                return;
            }
            mHintSearchRe.setVisibility(View.VISIBLE);
            mEdit.requestFocus();
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(mEdit, InputMethodManager.SHOW_FORCED);
            populateBrowserHistoryPanels();
            // 重开搜索面板时按当前输入内容恢复显隐（空文本→显示历史 Tab）
            String curKw = mEdit.getText() != null ? mEdit.getText().toString() : "";
            setSearchHint(curKw);
        }
    }
    /**
     * 返回键分发。
     * <ol>
     *   <li>搜索面板（{@code searchInputPage}）可见：收起面板 + 收起键盘，不影响网页状态。</li>
     *   <li>WebView 可后退：WebView 后退 + 刷新底部按钮状态。</li>
     *   <li>都不可：返回 {@code false} 交给上层处理。</li>
     * </ol>
     */
    public boolean dispatchKeyEvent() {
        try {
            // clearMap runs even when Back only closes the search panel, so the current page's
            // detections are dropped in that case too. Returning false leaves Back to the caller
            // when there is neither a panel to close nor history to go back to.
            clearMap();
            if (mHintSearchRe.getVisibility() == View.VISIBLE) {
                hideSearchPage(true);
                return true;
            }
            if (mWv.canGoBack()) {
                mWv.goBack();
                refreshGoBackButtonStatus();
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Resets all detection state for a page: the queue, the map, the list, the dialog, the button
     * tag and tint, and the sniffer's image and page state. Any exception is printed so callers
     * never have to handle one.
     */
    public void clearMap() {
        try {
            detectedTaskUrlQueue.clear();
            mDownloadLinkMap.clear();
            mData.clear();

            if (mLinkInfoDialog != null && mLinkInfoDialog.isShowing()) {
                mLinkInfoDialog.dismiss();
            }
            mLinkInfoDialog = null;
            if (null != mLinkCheckBtn) {
                mLinkCheckBtn.setTag("0");
            }

            if (videoSniffer != null) {
                videoSniffer.clearImg();
                videoSniffer.clearPageState();
            }
            final ColorStateList colorStateList = ColorStateList.valueOf(ThemeUtils.color(getContext(), R.attr.textTertiary));
            if (mLinkCheckBtn != null) {
                mLinkCheckBtn.setBackgroundTintMode(PorterDuff.Mode.SRC_ATOP);
                mLinkCheckBtn.setBackgroundTintList(colorStateList);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Queues a URL only if it starts with http, passes VideoFormatUtil.isCheckUrl, and is not
     * already in the map. The from argument is used only as the log tag.
     */
    private void enqueueDetectedTask(String rawUrl, String sourcePageUrl, String sourcePageTitle, String from) {
        try {
            if (StringUtils.isBlank(rawUrl) || !rawUrl.startsWith("http")) {
                return;
            }
            if (!VideoFormatUtil.isCheckUrl(rawUrl)) {
                return;
            }
            if (mDownloadLinkMap != null && mDownloadLinkMap.containsKey(rawUrl)) {
                return;
            }
            detectedTaskUrlQueue.add(new DetectedVideoInfo(rawUrl, sourcePageUrl, sourcePageTitle));
            Log.d(from, "check taskUrl=" + rawUrl);
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }
    }

    /**
     * Filters one sniffer result and adds it to the visible list. The result is dropped if its URL
     * is not http(s) or looks like an image. It is also dropped if its source page is no longer
     * the current page, or if the URL is already in the map. Otherwise the map, the button and the
     * dialog are updated on the main thread.
     */
    private void publishDetectedVideo(VideoInfo videoInfo, String sourcePageUrl, String sourcePageTitle) {
        Log.d("dy_publish", "publish enter url=" + (videoInfo == null ? "null" : videoInfo.getUrl())
                + " sourcePageUrl=" + sourcePageUrl + " currentUrl=" + currentUrl);

        if (!hasUsableVideoInfo(videoInfo)) {
            Log.w("dy_publish", "DROP@1379 hasUsableVideoInfo=false, url=" + (videoInfo == null ? "null" : videoInfo.getUrl()));
            return;
        }

        // Defaults are filled before the source check, so a result without its own source page URL
        // is judged by the sourcePageUrl argument.
        ensureVideoInfoDefaults(videoInfo, sourcePageUrl, sourcePageTitle);

        // First check, before any thread hop; results from a page the user has already left are
        // dropped here.
        if (!isCurrentPageSource(videoInfo.getSourcePageUrl())) {
            Log.w("dy_publish", "DROP@1383 stale(bg) taskUrl=" + videoInfo.getUrl()
                    + " sourcePageUrl=" + videoInfo.getSourcePageUrl() + " currentUrl=" + currentUrl);
            return;
        }

        // This block runs on the main thread. It may run later than the code that created it, so
        // the context and the current page are checked again inside it.
        Runnable show = () -> {
            try {
                if (getContext() == null || getActivity() == null) {
                    Log.w("dy_publish", "DROP@1391 context/activity null, url=" + videoInfo.getUrl());
                    return;
                }

                // Second check, because currentUrl can change between posting and running. A
                // detection that arrives just as a new page starts is dropped here.
                if (!isCurrentPageSource(videoInfo.getSourcePageUrl())) {
                    Log.w("dy_publish", "DROP@1394 stale(ui) taskUrl=" + videoInfo.getUrl()
                            + " sourcePageUrl=" + videoInfo.getSourcePageUrl() + " currentUrl=" + currentUrl);
                    return;
                }

                VideoInfo oldData = mDownloadLinkMap.get(videoInfo.getUrl());
                if (oldData != null) {
                    Log.w("dy_publish", "DROP@1400 duplicate, url=" + videoInfo.getUrl());
                    return;
                }

                // For URLs containing this host string, no new entry is added once the map already
                // holds three.
                if (videoInfo.getUrl().contains("c.it211.com") && mDownloadLinkMap.size() == 3) {
                    Log.w("dy_publish", "DROP@1404 c.it211.com special case, url=" + videoInfo.getUrl());
                    return;
                }

                Log.e("LHHHH", "******成功检测到视频******" + videoInfo.getUrl());
                mDownloadLinkMap.put(videoInfo.getUrl(), videoInfo);

                ColorStateList colorStateList = ContextCompat.getColorStateList(getContext().getApplicationContext(), R.color.app_def);
                if (mLinkCheckBtn != null) {
                    mLinkCheckBtn.setBackgroundTintMode(PorterDuff.Mode.SRC_ATOP);
                    mLinkCheckBtn.setBackgroundTintList(colorStateList);
                    mLinkCheckBtn.setTag("1");
                }

                if (mDownloadLinkMap.size() == 0) {
                    Log.w("dy_publish", "DROP@1415 mDownloadLinkMap size==0 after put?! url=" + videoInfo.getUrl());
                    return;
                }

                // mData is rebuilt from the whole map, and each entry gets the latest .ts URL, so
                // the dialog always shows every detection for the page.
                mData.clear();
                for (Map.Entry<String, VideoInfo> entry : mDownloadLinkMap.entrySet()) {
                    VideoInfo value = entry.getValue();
                    value.setTsFrag(SPUtils.getData(tsKey, ""));
                    mData.add(value);
                }

                // With automatic dialogs turned off, the detection stays in the map and the button
                // is tinted; the user opens the list from the button instead.
                if (!SPUtils.getData("AUTO_SHOW_DIALOG_KEY", true)) {
                    Log.w("dy_publish", "DROP@1428 AUTO_SHOW_DIALOG_KEY=false (data added to map, no auto dialog) url=" + videoInfo.getUrl());
                    return;
                }

                // A missing sniffer gives an empty image list rather than null.
                List<String> imageList = videoSniffer == null ? new ArrayList<>() : videoSniffer.getmImageList();

                // A dialog that is already showing is given the new source and data instead of a
                // second dialog opening. A new dialog is created only when none is showing, and it
                // is shown only while the activity is not finishing.
                if (mLinkInfoDialog != null && mLinkInfoDialog.isShowing()) {
                    mLinkInfoDialog.setSource(currentUrl, currentWebTitle());
                    mLinkInfoDialog.reload(mData, imageList);
                    Log.d("dy_publish", "OK reload existing dialog, count=" + mData.size());
                } else {
                    mLinkInfoDialog = new LinkInfoDialog(getContext(), mData, imageList, currentUrl, currentWebTitle());
                    if (!getActivity().isFinishing()) {
                        mLinkInfoDialog.show();
                        Log.d("dy_publish", "OK show new dialog, count=" + mData.size());
                    } else {
                        Log.w("dy_publish", "DROP@1436 activity finishing, dialog not shown, url=" + videoInfo.getUrl());
                    }
                }
            } catch (Exception e) {
                Log.e("dy_publish", "DROP@catch exception in ui runnable, url=" + (videoInfo == null ? "null" : videoInfo.getUrl()), e);
            }
        };

        // Runs directly when already on the main thread. Otherwise it posts through the activity,
        // and drops the result when no activity is attached.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            show.run();
        } else if (getActivity() != null) {
            getActivity().runOnUiThread(show);
        } else {
            Log.w("dy_publish", "DROP@1448 getActivity()==null, runnable not posted, url=" + videoInfo.getUrl());
        }
    }

    /**
     * Fills only missing or URL-like fields. The title is the sourcePageTitle argument, else
     * currentTitle, and falls back to the current time in milliseconds when both are blank or look
     * like http(s) URLs. A missing format is detected from the URL with a video/mp4 hint, or set
     * to mp4.
     */
    private void ensureVideoInfoDefaults(VideoInfo videoInfo, String sourcePageUrl, String sourcePageTitle) {
        if (StringUtils.isBlank(videoInfo.getSourcePageUrl())) {
            videoInfo.setSourcePageUrl(sourcePageUrl);
        }
        String title = StringUtils.isBlank(sourcePageTitle) ? currentTitle : sourcePageTitle;
        if (StringUtils.isBlank(title) || isHttpUrlText(title)) {
            title = String.valueOf(System.currentTimeMillis());
        }
        if (StringUtils.isBlank(videoInfo.getSourcePageTitle()) || isHttpUrlText(videoInfo.getSourcePageTitle())) {
            videoInfo.setSourcePageTitle(title);
        }
        if (StringUtils.isBlank(videoInfo.getFileName()) || isHttpUrlText(videoInfo.getFileName())) {
            videoInfo.setFileName(title);
        }
        if (videoInfo.getVideoFormat() == null) {
            VideoFormat videoFormat = VideoFormatUtil.detectVideoFormat(videoInfo.getUrl(), "video/mp4");
            if (videoFormat == null) {
                videoFormat = new VideoFormat("mp4");
            }
            videoInfo.setVideoFormat(videoFormat);
        }
    }

    private boolean hasUsableVideoInfo(VideoInfo videoInfo) {
        return videoInfo != null && isPlayableVideoUrl(videoInfo.getUrl());
    }

    /**
     * Blank or null sources never match. Otherwise the source is normalised and compared with
     * currentUrl by isSamePageSource.
     */
    private boolean isCurrentPageSource(String sourcePageUrl) {
        String source = normalizePageCompareKey(sourcePageUrl);
        if (StringUtils.isBlank(source)) {
            return false;
        }
        return isSamePageSource(source, currentUrl);
    }

    /**
     * Checks in order: equal normalised keys; the same host and the same path when the path is not
     * the root; matching video ids between two hosts accepted by isDouyinHost; and finally the
     * short-link pairs in isSameKnownShortLinkPage. A parse error counts as no match.
     */
    private boolean isSamePageSource(String sourcePageUrl, String currentPageUrl) {
        String current = normalizePageCompareKey(currentPageUrl);
        if (StringUtils.isBlank(current)) {
            return false;
        }
        if (sourcePageUrl.equals(current)) {
            return true;
        }
        try {
            Uri sourceUri = Uri.parse(sourcePageUrl);
            Uri currentUri = Uri.parse(current);
            String sourceHost = sourceUri.getHost();
            String currentHost = currentUri.getHost();
            if (StringUtils.isBlank(sourceHost) || StringUtils.isBlank(currentHost)) {
                return false;
            }
            String sourceHostLowerCase = sourceHost.toLowerCase(Locale.ROOT);
            String currentHostLowerCase = currentHost.toLowerCase(Locale.ROOT);
            String sourcePath = normalizePagePath(sourceUri.getPath());
            String currentPath = normalizePagePath(currentUri.getPath());
            // Paths equal to / are excluded, so two home-page URLs that differ only in their query
            // are not treated as the same page by host and path alone.
            if (sourceHostLowerCase.equals(currentHostLowerCase)
                    && sourcePath.equals(currentPath)
                    && !"/".equals(sourcePath)) {
                return true;
            }
            if (isDouyinHost(sourceHostLowerCase) && isDouyinHost(currentHostLowerCase)) {
                String sourceAwemeId = extractDouyinAwemeIdFromPath(sourcePath);
                String currentAwemeId = extractDouyinAwemeIdFromPath(currentPath);
                if (StringUtils.isNotBlank(sourceAwemeId) && sourceAwemeId.equals(currentAwemeId)) {
                    return true;
                }
            }
            return isSameKnownShortLinkPage(sourceHostLowerCase, currentHostLowerCase);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Finds the first /video/ followed by 10 to 30 digits. For example, /video/1234567890123 gives
     * 1234567890123, while a nine-digit id or a path without /video/ gives an empty string.
     */
    private String extractDouyinAwemeIdFromPath(String path) {
        if (StringUtils.isBlank(path)) {
            return "";
        }
        Matcher matcher = Pattern.compile("/video/(\\d{10,30})").matcher(path);
        return matcher.find() ? matcher.group(1) : "";
    }

    /**
     * Builds a comparison key: it trims the text, cuts at the first #, then removes trailing
     * slashes but never shortens below one character. For example, /a/b//#top becomes /a/b, and /
     * stays /. null gives an empty string.
     */
    private String normalizePageCompareKey(String pageUrl) {
        if (pageUrl == null) {
            return "";
        }
        String normalized = pageUrl.trim();
        int fragmentIndex = normalized.indexOf('#');
        if (fragmentIndex >= 0) {
            normalized = normalized.substring(0, fragmentIndex);
        }
        while (normalized.endsWith("/") && normalized.length() > 1) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    /**
     * Blank paths become /, and trailing slashes are removed, so /a/ and /a compare equal while /
     * stays the root.
     */
    private String normalizePagePath(String path) {
        if (StringUtils.isBlank(path)) {
            return "/";
        }
        String normalized = path;
        while (normalized.endsWith("/") && normalized.length() > 1) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    /**
     * The short-link hosts redirect to other hosts, so their URLs cannot match by path. Between
     * two hosts accepted by isDouyinHost, a match needs either side to be the exact short host.
     * Between the two short-host families, a short host on one side and any domain of that family
     * on the other is enough.
     */
    private boolean isSameKnownShortLinkPage(String sourceHostLowerCase, String currentHostLowerCase) {
        if (isDouyinHost(sourceHostLowerCase) && isDouyinHost(currentHostLowerCase)) {
            return sourceHostLowerCase.equals("v.douyin.com") || currentHostLowerCase.equals("v.douyin.com");
        }
        if (isKuaishouShortHost(sourceHostLowerCase) && isKuaishouDomain(currentHostLowerCase)) {
            return true;
        }
        if (isKuaishouDomain(sourceHostLowerCase) && isKuaishouShortHost(currentHostLowerCase)) {
            return true;
        }
        return false;
    }

    /**
     * contains rather than an exact comparison, so every subdomain of the listed names is accepted
     * as well.
     */
    private boolean isDouyinHost(String hostLowerCase) {
        return hostLowerCase != null
                && (hostLowerCase.contains("douyin.com") || hostLowerCase.contains("iesdouyin.com"));
    }

    private boolean isKuaishouShortHost(String hostLowerCase) {
        return hostLowerCase != null
                && (hostLowerCase.equals("v.kuaishou.com")
                || hostLowerCase.equals("v.kuaishouapp.com")
                || hostLowerCase.equals("v.kwai.com"));
    }

    private boolean isKuaishouDomain(String hostLowerCase) {
        return hostLowerCase != null
                && (hostLowerCase.contains("kuaishou.com")
                || hostLowerCase.contains("kuaishouapp.com")
                || hostLowerCase.contains("gifshow.com")
                || hostLowerCase.contains("kwai.com")
                || hostLowerCase.contains("kw.ai"));
    }

    /**
     * A playable URL is any http or https URL that isKnownImageUrl rejects. Scheme checks ignore
     * case and surrounding spaces.
     */
    private boolean isPlayableVideoUrl(String url) {
        return isHttpUrlText(url) && !isKnownImageUrl(url);
    }

    private boolean isHttpUrlText(String value) {
        String text = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        return text.startsWith("http://") || text.startsWith("https://");
    }

    /**
     * Image hosts are matched anywhere in the lowercased URL. Otherwise only the part before ? is
     * checked for an image extension. For example, /a/B.JPG?x=1 gives /a/b.jpg and counts as an
     * image, while .mp4 does not.
     */
    private boolean isKnownImageUrl(String url) {
        if (StringUtils.isBlank(url)) {
            return false;
        }
        String lowerCaseUrl = url.toLowerCase(Locale.ROOT);
        if (lowerCaseUrl.contains("douyinpic.com")
                || lowerCaseUrl.contains("toutiaoimg.com")
                || lowerCaseUrl.contains("byteimg.com")
                || lowerCaseUrl.contains("pstatp.com")) {
            return true;
        }
        int queryIndex = lowerCaseUrl.indexOf('?');
        String pathOnly = queryIndex >= 0 ? lowerCaseUrl.substring(0, queryIndex) : lowerCaseUrl;
        return pathOnly.endsWith(".jpg")
                || pathOnly.endsWith(".jpeg")
                || pathOnly.endsWith(".png")
                || pathOnly.endsWith(".webp")
                || pathOnly.endsWith(".gif")
                || pathOnly.endsWith(".bmp")
                || pathOnly.endsWith(".heic")
                || pathOnly.endsWith(".heif");
    }

    ///////////////////////////////////////////////////////////////////////////
    // 地址栏引擎图标 + 顶部快捷切换引擎条
    ///////////////////////////////////////////////////////////////////////////

    /**
     * 首次进入页面或引擎变更后刷新 UI：地址栏图标 + 顶部快捷切换条（仅结果页 + 开关打开时可见）。
     */
    public void setupEngineUI() {
        try {
            refreshEngineIcon();
            // The listener is set again on every call, which replaces the previous one, so
            // repeated calls from onResume stay harmless.
            mSearchInputEngineIcon.setOnClickListener(v -> showEngineSelectorDialog());
            refreshQuickSwitchBar();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 刷新地址栏引擎 logo（清除 tint 显示原 logo）。 */
    private void refreshEngineIcon() {
        if (mSearchInputEngineIcon == null) {
            return;
        }
        mSearchInputEngineIcon.setImageTintList(null);
        SearchEngineBean current = EngineRepository.getCurrent();
        EngineIconLoader.load(getContext(), current, mSearchInputEngineIcon);
    }

    /** 刷新顶部快捷切换条内容；总开关关闭或非结果页时整体隐藏。 */
    private void refreshQuickSwitchBar() {
        // Rebuilds the bar from scratch on each call. For three engines it holds: name, separator,
        // name, separator, name, separator, gear, which is seven children. At density 2 each name
        // gets 32 px side padding, each separator is 2 by 28 px, and the gear is 44 + 2 * 28 = 100
        // px wide.
        if (mEngineSwitchBar == null) {
            return;
        }
        boolean enabled = EngineRepository.isQuickSwitchEnabled();
        // Shown only when the global switch is on and onPageStarted or onPageFinished has matched
        // the current URL to an engine template.
        boolean show = enabled && isOnSearchResultsPage;
        mEngineSwitchBar.setVisibility(show ? View.VISIBLE : View.GONE);
        mEngineSwitchDivider.setVisibility(show ? View.VISIBLE : View.GONE);
        if (!show) {
            return;
        }
        mEngineSwitchContent.removeAllViews();
        List<SearchEngineBean> engines = EngineRepository.getAll();
        long selectedId = getQuickSwitchSelectedEngineId();
        float density = getResources().getDisplayMetrics().density;
        int horizontalPadding = (int) (16 * density);
        int separatorWidth = Math.max(1, (int) density);
        int separatorHeight = (int) (14 * density);
        int separatorColor = 0x33888888;
        // 品牌色仅在选中状态点亮,未选中一律中性 textPrimary（深浅主题自适应）
        int highlightColor = ThemeUtils.color(getContext(), R.attr.colorBrand);
        int normalColor = ThemeUtils.color(getContext(), R.attr.textPrimary);
        for (int i = 0; i < engines.size(); i++) {
            SearchEngineBean engine = engines.get(i);
            TextView tv = new TextView(getContext());
            tv.setText(engine.getName());
            tv.setTextSize(15);
            tv.setPadding(horizontalPadding, 0, horizontalPadding, 0);
            tv.setGravity(android.view.Gravity.CENTER);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            tv.setLayoutParams(lp);
            tv.setBackgroundResource(android.R.color.transparent);
            // Only the engine returned by getQuickSwitchSelectedEngineId uses the brand colour; if
            // no engine resolves, that id is -1 and no name is highlighted.
            tv.setTextColor(engine.getId() == selectedId ? highlightColor : normalColor);
            // The id is copied into a local variable so each click listener keeps its own engine's
            // id.
            long id = engine.getId();
            tv.setOnClickListener(v -> onQuickSwitchPick(id));
            mEngineSwitchContent.addView(tv);
            if (i < engines.size() - 1) {
                View sep = new View(getContext());
                LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(separatorWidth, separatorHeight);
                sp.gravity = android.view.Gravity.CENTER_VERTICAL;
                sep.setLayoutParams(sp);
                sep.setBackgroundColor(separatorColor);
                mEngineSwitchContent.addView(sep);
            }
        }
        // A final separator divides the last engine name from the gear; with no engines there is
        // nothing to divide, so the gear alone is added.
        if (!engines.isEmpty()) {
            View sep = new View(getContext());
            LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(separatorWidth, separatorHeight);
            sp.gravity = android.view.Gravity.CENTER_VERTICAL;
            sep.setLayoutParams(sp);
            sep.setBackgroundColor(separatorColor);
            mEngineSwitchContent.addView(sep);
        }
        ImageView settings = new ImageView(getContext());
        int settingsSize = (int) (22 * density);
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(
                settingsSize + separatorHeight * 2,
                LinearLayout.LayoutParams.MATCH_PARENT);
        slp.gravity = android.view.Gravity.CENTER_VERTICAL;
        settings.setLayoutParams(slp);
        settings.setPadding(separatorHeight, 0, separatorHeight, 0);
        // The gear opens the same engine dialog as the address-bar icon.
        settings.setImageResource(R.drawable.ic_settings_gear);
        settings.setImageTintList(ColorStateList.valueOf(normalColor));
        settings.setBackgroundResource(android.R.color.transparent);
        settings.setOnClickListener(v -> showEngineSelectorDialog());
        mEngineSwitchContent.addView(settings);
    }

    /**
     * 快捷切换条项点击：
     * <ol>
     *   <li>更新当前选中引擎 ID（仅内存）。</li>
     *   <li>若有上次搜索关键词，按所选引擎立刻重新搜索。</li>
     * </ol>
     */
    private void onQuickSwitchPick(long engineId) {
        // The pick is drawn at once. With a previous keyword, the search is rebuilt for the chosen
        // engine and loaded as a URL, so loadOrSearch keeps this choice instead of resetting it.
        // An engine id that no longer exists gives null, which buildSearchUrlForEngine handles.
        this.quickSwitchEngineId = engineId;
        refreshQuickSwitchBar();
        if (!android.text.TextUtils.isEmpty(lastSearchKeyword)) {
            SearchEngineBean engine = findEngineById(engineId);
            String url = buildSearchUrlForEngine(engine, lastSearchKeyword);
            if (url != null && !android.text.TextUtils.isEmpty(url)) {
                loadOrSearch(url);
            }
        }
    }

    /** 打开引擎管理弹窗；从地址栏或快捷切换条齿轮进入。 */
    private void showEngineSelectorDialog() {
        // The dialog is a fragment shown through the activity's support fragment manager, so it is
        // skipped when the host is not a FragmentActivity.
        if (!(getActivity() instanceof FragmentActivity)) {
            return;
        }
        EngineSelectorDialog dialog = EngineSelectorDialog.newInstance();
        dialog.setListener(new EngineSelectorDialog.Listener() {
            @Override
            public void onEngineChanged(SearchEngineBean newEngine) {
                // A null engine clears the quick-switch selection to -1.
                quickSwitchEngineId = newEngine == null ? -1 : newEngine.getId();
                refreshEngineIcon();
                refreshQuickSwitchBar();
                // 搜索面板未打开且有上次关键词时，按新引擎重新搜索
                boolean searchPanelVisible = mHintSearchRe != null && mHintSearchRe.getVisibility() == View.VISIBLE;
                // The search is repeated only when the panel is closed, so a panel the user is
                // typing in is left alone. This calls loadOrSearch with the keyword, which uses
                // the current engine and resets quickSwitchEngineId to -1.
                if (!searchPanelVisible && !android.text.TextUtils.isEmpty(lastSearchKeyword)) {
                    loadOrSearch(lastSearchKeyword);
                }
            }

            @Override
            public void onQuickSwitchChanged(boolean enabled) {
                refreshQuickSwitchBar();
            }
        });
        dialog.show(getActivity().getSupportFragmentManager(), "EngineSelector");
    }


    /** 检测当前 URL 是否处于搜索结果页（按引擎搜索模板比对）；同时更新 UI 状态。 */
    private void updateSearchEngineStateForUrl(String url) {
        // isOnSearchResultsPage follows every URL. quickSwitchEngineId is updated only on a match,
        // so a non-result page keeps the last matched id.
        SearchEngineBean engine = findEngineForSearchUrl(url);
        this.isOnSearchResultsPage = engine != null;
        if (engine != null) {
            this.quickSwitchEngineId = engine.getId();
        }
    }

    /**
     * 检测给定 URL 是否匹配某个引擎搜索模板；
     * 匹配则返回该引擎，否则返回 null。
     */
    private SearchEngineBean findEngineForSearchUrl(String url) {
        // Returns the first engine, in EngineRepository.getAll order, whose template matches. URLs
        // that are empty, have no host or fail to parse give null.
        if (android.text.TextUtils.isEmpty(url)) {
            return null;
        }
        try {
            Uri u = Uri.parse(url);
            String host = u.getHost();
            if (android.text.TextUtils.isEmpty(host)) {
                return null;
            }
            for (SearchEngineBean engine : EngineRepository.getAll()) {
                if (urlMatchesEngineSearch(u, engine)) {
                    return engine;
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * 判断 URL 是否匹配某个引擎的搜索模板。
     * <p>比较策略：
     * <ol>
     *   <li>host 必须相同（忽略大小写）；</li>
     *   <li>path 必须匹配模板中占位符前后的部分；</li>
     *   <li>模板中带占位符的 query 参数，当前 URL 也必须包含。</li>
     * </ol></p>
     */
    private boolean urlMatchesEngineSearch(Uri u, SearchEngineBean engine) {
        if (u == null || engine == null) {
            return false;
        }
        try {
            String searchUrl = engine.getSearchUrl();
            if (android.text.TextUtils.isEmpty(searchUrl)) {
                return false;
            }
            // 用占位符替换 %s，拿到引擎搜索模板的 host 和 path
            final String keyword = "__engine_keyword__";
            String templateUrl = searchUrl.replace("%s", keyword);
            Uri templateUri = Uri.parse(templateUrl);
            String templateHost = templateUri.getHost();
            String curHost = u.getHost();
            if (curHost == null || templateHost == null
                    || !curHost.equalsIgnoreCase(templateHost)) {
                return false;
            }
            // 比对 path：当前 path 须以模板中占位符前的部分开头、以占位符后的部分结尾
            String tplPath = normalizeEnginePath(templateUri.getPath());
            String curPath = normalizeEnginePath(u.getPath());
            if (!pathMatchesEngineTemplate(curPath, tplPath, keyword)) {
                return false;
            }
            return queryMatchesEngineTemplate(u, templateUri, keyword);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Removes at most one trailing slash. For example, /s/ becomes /s, // becomes /, and /a//
     * becomes /a/.
     */
    private String normalizeEnginePath(String path) {
        if (android.text.TextUtils.isEmpty(path)) {
            return "/";
        }
        if (path.length() > 1 && path.endsWith("/")) {
            return path.substring(0, path.length() - 1);
        }
        return path;
    }

    /**
     * With the token in the template path, the current path must start with the text before the
     * token and end with the text after it. For example, /s/__engine_keyword__ accepts /s/cats,
     * and a template with no token needs an exact path match.
     */
    private boolean pathMatchesEngineTemplate(String curPath, String tplPath, String keyword) {
        int idx = tplPath.indexOf(keyword);
        if (idx >= 0) {
            String prefix = tplPath.substring(0, idx);
            String suffix = tplPath.substring(idx + keyword.length());
            return curPath.startsWith(prefix) && curPath.endsWith(suffix);
        }
        // template path 没有占位符：path 必须完全相等
        if (!curPath.equals(tplPath)) {
            return false;
        }
        return true;
    }

    /**
     * Only template parameters whose whole value is the token are required in the current URL;
     * fixed parameters and malformed pairs are skipped. For example, a template query
     * q=%s&ie=utf-8 needs only a q parameter present. A template without a query matches any
     * query.
     */
    private boolean queryMatchesEngineTemplate(Uri u, Uri templateUri, String keywordPlaceholder) {
        String templateQuery = templateUri.getQuery();
        if (android.text.TextUtils.isEmpty(templateQuery)) {
            return true;
        }
        for (String pairRaw : templateQuery.split("&")) {
            int eq = pairRaw.indexOf('=');
            if (eq <= 0) {
                continue;
            }
            String k = android.net.Uri.decode(pairRaw.substring(0, eq));
            String v = android.net.Uri.decode(pairRaw.substring(eq + 1));
            if (keywordPlaceholder.equals(v) && u.getQueryParameter(k) == null) {
                return false;
            }
        }
        return true;
    }

    /** 获取当前快捷切换条选中的引擎 ID；未选则返回当前默认引擎 ID。 */
    private long getQuickSwitchSelectedEngineId() {
        // An id that no longer resolves to an engine falls back to the current engine's id, or -1
        // when there is none.
        if (findEngineById(quickSwitchEngineId) != null) {
            return quickSwitchEngineId;
        }
        SearchEngineBean current = EngineRepository.getCurrent();
        return current == null ? -1 : current.getId();
    }

    private SearchEngineBean findEngineById(long id) {
        // Ids of 0 or less return null at once, so the -1 sentinel never matches an engine.
        if (id <= 0) return null;
        for (SearchEngineBean e : EngineRepository.getAll()) {
            if (e.getId() == id) return e;
        }
        return null;
    }

    /** 基于指定引擎生成搜索 URL（生成失败时回退到百度移动）。 */
    private String buildSearchUrlForEngine(SearchEngineBean engine, String keyword) {
        // When EngineRepository.buildSearchUrl returns null, a fixed search URL is used, with the
        // keyword appended as given.
        String url = EngineRepository.buildSearchUrl(engine, keyword);
        return url == null ? "https://m.baidu.com/from=844b/s?word=" + keyword : url;
    }

    /**
     * Matches the host itself or any subdomain of it, ignoring case. If parsing throws, a plain
     * substring test on the whole URL decides instead.
     */
    private boolean isSmCnUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        try {
            String host = Uri.parse(url).getHost();
            if (host == null) {
                return false;
            }
            host = host.toLowerCase();
            return host.equals("sm.cn") || host.endsWith(".sm.cn");
        } catch (Throwable ignored) {
            return url.contains("sm.cn");
        }
    }

    /**
     * Only in system night mode. setForceDark is looked up by reflection, so a settings class
     * without that method throws, and the error is ignored.
     */
    private void applyWebViewForceDark(WebSettings settings) {
        try {
            if ((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                    != Configuration.UI_MODE_NIGHT_YES) {
                return;
            }
            Method setForceDark = settings.getClass().getMethod("setForceDark", int.class);
            setForceDark.invoke(settings, 2);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Falls back to currentUrl when the WebView has no title, or when reading the title throws.
     */
    private String currentWebTitle() {
        try {
            String title = mWv != null ? mWv.getTitle() : null;
            return TextUtils.isEmpty(title) ? currentUrl : title;
        } catch (Throwable ignored) {
            return currentUrl;
        }
    }

    /**
     * 读取 assets 中的 video_url_hook.js（首次读取后缓存），并注入当前页面。
     */
    private String mCachedVideoHookJs;

    /**
     * Reads the asset once in 4096-byte chunks into a UTF-8 string, caches it, and evaluates it in
     * the current page on each call. A failed read leaves the cache null, so the next call tries
     * again.
     */
    private void injectVideoUrlHook() {
        try {
            if (mWv == null) return;
            if (mCachedVideoHookJs == null) {
                InputStream is = getResources().getAssets().open("video_url_hook.js");
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int n;
                while ((n = is.read(buf)) > 0) baos.write(buf, 0, n);
                is.close();
                mCachedVideoHookJs = baos.toString("UTF-8");
            }
            mWv.evaluateJavascript(mCachedVideoHookJs, null);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Hosts containing any listed name always get PC_UA, whatever the desktop setting. Empty,
     * unparsable or hostless URLs return false.
     */
    private boolean shouldForcePcUaForUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        try {
            String host = Uri.parse(url).getHost();
            if (host == null) {
                return false;
            }
            host = host.toLowerCase();
            return host.contains("kuaishou.com")
                    || host.contains("kuaishouapp.com")
                    || host.contains("gifshow.com")
                    || host.contains("xiaohongshu.com")
                    || host.contains("xhslink.com")
                    || host.contains("xhscdn.com")
                    || host.contains("pinduoduo.com")
                    || host.contains("yangkeduo.com")
                    || host.contains("pdd.com");
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Priority: SM_CN hosts get SM_CN_UA; then hosts from shouldForcePcUaForUrl get PC_UA; then
     * the desktop rule chooses between PC_UA and IPHONE_UA. onResume applies the same order when
     * it checks the agent on return.
     */
    private void applyUaForUrl(String url) {
        try {
            WebSettings settings = mWv.getSettings();
            if (isSmCnUrl(url)) {
                settings.setUserAgentString(SM_CN_UA);
                return;
            }
            if (shouldForcePcUaForUrl(url)) {
                settings.setUserAgentString(PC_UA);
                return;
            }
            boolean pcMode = SPUtils.getData("OPEN_PC_WEB", false);
            boolean useDesktopUa = bPcDef ? bPcDef : pcMode;
            settings.setUserAgentString(useDesktopUa ? PC_UA : IPHONE_UA);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Runs before a search loads an SM_CN URL. It expires the cookies, deletes web storage for
     * each origin, clears storage from inside the page if one is open, then clears the cache, form
     * data and SSL choices.
     */
    private void prepareSmCnForFreshSearch() {
        clearCookiesForSmCn();
        clearSmCnWebStorage();
        clearCurrentSmCnPageStorage();
        clearSmCnWebViewState();
    }

    /**
     * For each URL, the cookie header text is split on ; to get the names, and every name is
     * expired. removeExpiredCookie then drops the expired entries and flush writes the store. For
     * example, a=1; b=2 expires a and b.
     */
    private void clearCookiesForSmCn() {
        try {
            CookieManager cookieManager = CookieManager.getInstance();
            for (String url : SM_CN_COOKIE_URLS) {
                String cookieText = cookieManager.getCookie(url);
                if (TextUtils.isEmpty(cookieText)) {
                    continue;
                }
                String[] cookies = cookieText.split(";");
                for (String cookie : cookies) {
                    int idx = cookie.indexOf('=');
                    // Text with no = is taken whole as the name, and names that are blank after
                    // trimming are skipped.
                    String name = idx > 0 ? cookie.substring(0, idx) : cookie;
                    name = name.trim();
                    if (name.isEmpty()) {
                        continue;
                    }
                    expireSmCnCookie(cookieManager, url, name);
                }
            }
            cookieManager.removeExpiredCookie();
            cookieManager.flush();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Each name gets one host-only expiry plus one for each of the six domains, so seven setCookie
     * calls per name per URL. Max-Age=0 and a past Expires both mark the cookie as expired.
     */
    private void expireSmCnCookie(CookieManager cookieManager, String url, String name) {
        cookieManager.setCookie(url, name + "=; Path=/; Max-Age=0; Expires=Thu, 01 Jan 1970 00:00:00 GMT");
        for (String domain : SM_CN_COOKIE_DOMAINS) {
            cookieManager.setCookie(url, name + "=; Path=/; Domain=" + domain
                    + "; Max-Age=0; Expires=Thu, 01 Jan 1970 00:00:00 GMT");
        }
    }

    private void clearSmCnWebStorage() {
        try {
            WebStorage webStorage = WebStorage.getInstance();
            for (String origin : SM_CN_WEB_ORIGINS) {
                webStorage.deleteOrigin(origin);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * The page script clears localStorage, sessionStorage and every IndexedDB database the page
     * can list. It runs only while the WebView is showing an SM_CN page, since storage is per
     * origin. Each step has its own try, so one failure does not stop the rest.
     */
    private void clearCurrentSmCnPageStorage() {
        try {
            if (mWv == null || !isSmCnUrl(mWv.getUrl())) {
                return;
            }
            String js = "(function(){"
                    + "try{localStorage.clear();}catch(e){}"
                    + "try{sessionStorage.clear();}catch(e){}"
                    + "try{if(window.indexedDB&&indexedDB.databases){"
                    + "indexedDB.databases().then(function(dbs){dbs.forEach(function(db){try{indexedDB.deleteDatabase(db.name);}catch(e){}});});"
                    + "}}catch(e){}"
                    + "})();";
            mWv.evaluateJavascript(js, null);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private void clearSmCnWebViewState() {
        try {
            if (mWv == null) {
                return;
            }
            // These clear WebView-wide state, not only SM_CN data, so other sites' cache and form
            // data are cleared too.
            mWv.clearCache(true);
            mWv.clearFormData();
            mWv.clearSslPreferences();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // 搜索面板 - 浏览历史 Tab 化（下载历史 / 书签）
    ///////////////////////////////////////////////////////////////////////////

    /** 进入搜索面板时调用：根据当前 TAB 渲染对应内容（下载 / 书签） */
    private void populateBrowserHistoryPanels() {
        // Refreshes the tabs and the chips. The clear button is given a new listener each time; it
        // deletes every saved search-history row and redraws the chips.
        initBrowserHistoryTabSection();
        initBrHistChips();
        if (mBrTvClear != null) {
            mBrTvClear.setOnClickListener(v -> {
                LitePal.deleteAll(SearchHistoryBean.class);
                initBrHistChips();
            });
        }
    }

    /** 创建/刷新双 Tab，并按当前 TAB 渲染对应内容 */
    private void initBrowserHistoryTabSection() {
        // The navigator is built only on the first call; every call re-renders the content of the
        // current tab.
        if (mBrHistTabLin == null) {
            return;
        }
        mBrHistTabLin.setVisibility(View.VISIBLE);
        if (!brMagicSetUp) {
            setupBrHistMagicIndicator();
            brMagicSetUp = true;
        }
        populateBrHistTabContent();
    }

    /** 双 Tab 同高样式 */
    private void setupBrHistMagicIndicator() {
        // There is no pager; tab clicks drive the indicator by calling onPageSelected and
        // onPageScrolled with zero offset, then re-render the content for the chosen tab.
        final List<String> titles = new ArrayList<>();
        titles.add("下载历史");
        titles.add("书签");

        CommonNavigator navigator = new CommonNavigator(getContext());
        navigator.setAdapter(new CommonNavigatorAdapter() {
            @Override
            public int getCount() {
                return titles.size();
            }

            @Override
            public IPagerTitleView getTitleView(Context context, final int index) {
                ScaleTransitionPagerTitleView titleView = new ScaleTransitionPagerTitleView(context);
                titleView.setText(titles.get(index));
                // 20sp + padding 4/12
                titleView.setTextSize(20);
                titleView.setNormalColor(ThemeUtils.color(context, R.attr.textSecondary));
                titleView.setSelectedColor(ThemeUtils.color(context, R.attr.textPrimary));
                titleView.setPadding(UIUtil.dip2px(context, 4), 0, UIUtil.dip2px(context, 12), 0);
                titleView.setOnClickListener(v -> {
                    currentBrHistTab = (index == 0) ? BR_TAB_DOWNLOAD : BR_TAB_BOOKMARK;
                    mBrHistMagic.onPageSelected(index);
                    mBrHistMagic.onPageScrolled(index, 0, 0);
                    populateBrHistTabContent();
                });
                return titleView;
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
        mBrHistMagic.setNavigator(navigator);
        // 同步初始选中：强制刷一次 onPageSelected 让 indicator 位置正确
        int initIdx = BR_TAB_BOOKMARK.equals(currentBrHistTab) ? 1 : 0;
        mBrHistMagic.onPageSelected(initIdx);
        mBrHistMagic.onPageScrolled(initIdx, 0, 0);
    }

    /** 渲染当前 TAB 的内容区：每次 Tab 切换都刷新 */
    private void populateBrHistTabContent() {
        // The two lists share one empty label and one more button, so each loader sets that text
        // and that click action itself.
        if (BR_TAB_BOOKMARK.equals(currentBrHistTab)) {
            if (mBrDlTabContentRv != null) mBrDlTabContentRv.setVisibility(View.GONE);
            if (mBrBookmarkTabContentRv != null) mBrBookmarkTabContentRv.setVisibility(View.VISIBLE);
            loadBrBookmarksIntoTab();
        } else {
            if (mBrBookmarkTabContentRv != null) mBrBookmarkTabContentRv.setVisibility(View.GONE);
            if (mBrDlTabContentRv != null) mBrDlTabContentRv.setVisibility(View.VISIBLE);
            loadBrDownloadHistIntoTab();
        }
    }

    /** 加载下载历史至 mBrDlTabContentRv，最多 3 条；空态显示提示 + 更多历史入口 */
    private void loadBrDownloadHistIntoTab() {
        // Shows at most the first three entries. For example, five entries show three plus the
        // more-history button, and three show all with the button hidden. Once the adapter is set,
        // later calls update only the button until an empty list resets the flag.
        if (mBrDlTabContentRv == null || mBrTabEmptyTv == null || mBrTabMoreBtn == null) return;
        List<DownloadHistoryBean> list = DownloadHistoryRepo.getAll();
        if (list.isEmpty()) {
            mBrDlTabContentRv.setVisibility(View.GONE);
            mBrTabEmptyTv.setText("暂无下载历史");
            mBrTabEmptyTv.setVisibility(View.VISIBLE);
            mBrTabMoreBtn.setVisibility(View.GONE);
            brDownloadTabLoaded = false;
            return;
        }
        mBrTabEmptyTv.setVisibility(View.GONE);
        mBrDlTabContentRv.setVisibility(View.VISIBLE);
        boolean truncated = list.size() > 3;
        List<DownloadHistoryBean> displayList = truncated ? list.subList(0, 3) : list;
        // 已加载过则不重复 setAdapter
        if (!brDownloadTabLoaded) {
            DownloadHistoryAdapter adapter = new DownloadHistoryAdapter(displayList, data -> {
                hideSearchPage(true);
                // Picking an entry closes the panel and reopens the page the download came from.
                loadOrSearch(data.getPageUrl());
            }, false);
            LinearLayoutManager mgr = new LinearLayoutManager(getContext()) {
                @Override
                public boolean canScrollVertically() {
                    return false;
                }
            };
            mBrDlTabContentRv.setLayoutManager(mgr);
            mBrDlTabContentRv.setAdapter(adapter);
            brDownloadTabLoaded = true;
        }
        mBrTabMoreBtn.setVisibility(truncated ? View.VISIBLE : View.GONE);
        mBrTabMoreBtn.setText("更多历史 ›");
        mBrTabMoreBtn.setOnClickListener(v -> {
            Intent intent = new Intent(getContext(), RecordAct.class);
            intent.putExtra("default_tab", "download");
            startActivity(intent);
        });
    }

    /** 加载书签至 mBrBookmarkTabContentRv，最多 3 条；空态显示提示 + 全部书签入口（直接进 StarAct Activity） */
    private void loadBrBookmarksIntoTab() {
        // Works like the download tab, with bookmarks from DBBrowserStarHelper. null or an empty
        // list shows the empty text, and the more button opens StarAct.
        if (mBrBookmarkTabContentRv == null || mBrTabEmptyTv == null || mBrTabMoreBtn == null) return;
        List allStars = DBBrowserStarHelper.getInstance().getAllData();
        if (allStars == null || allStars.isEmpty()) {
            mBrBookmarkTabContentRv.setVisibility(View.GONE);
            mBrTabEmptyTv.setText("暂无书签");
            mBrTabEmptyTv.setVisibility(View.VISIBLE);
            mBrTabMoreBtn.setVisibility(View.GONE);
            brBookmarkTabLoaded = false;
            return;
        }
        mBrTabEmptyTv.setVisibility(View.GONE);
        mBrBookmarkTabContentRv.setVisibility(View.VISIBLE);
        boolean truncated = allStars.size() > 3;
        List displayStars = truncated ? allStars.subList(0, 3) : allStars;
        if (!brBookmarkTabLoaded) {
            StarAdapter adapter = new StarAdapter(displayStars, getContext(), false);
            LinearLayoutManager mgr = new LinearLayoutManager(getContext()) {
                @Override
                public boolean canScrollVertically() {
                    return false;
                }
            };
            mBrBookmarkTabContentRv.setLayoutManager(mgr);
            mBrBookmarkTabContentRv.setAdapter(adapter);
            brBookmarkTabLoaded = true;
        }
        mBrTabMoreBtn.setVisibility(truncated ? View.VISIBLE : View.GONE);
        mBrTabMoreBtn.setText("更多书签 ›");
        mBrTabMoreBtn.setOnClickListener(v ->
                startActivity(new Intent(getContext(), StarAct.class))
        );
    }

    /**
     * Chips come from search history, newest timestamp first, limited to 20 rows; rows with an
     * empty name are skipped without being replaced. No rows hides the clear button and shows the
     * empty label. Tapping a chip closes the panel and searches or loads its text.
     */
    private void initBrHistChips() {
        if (mBrHistChipGroup == null) return;
        mBrHistChipGroup.removeAllViews();
        List<SearchHistoryBean> historyList = LitePal.order("timestamp desc").find(SearchHistoryBean.class);
        if (historyList == null || historyList.isEmpty()) {
            if (mBrTvClear != null) {
                mBrTvClear.setVisibility(View.GONE);
            }
            if (mBrTvEmptys != null) {
                mBrTvEmptys.setVisibility(View.VISIBLE);
            }
            mBrHistChipGroup.setVisibility(View.GONE);
            return;
        }
        if (historyList.size() > 20) {
            historyList = historyList.subList(0, 20);
        }
        if (mBrTvEmptys != null) {
            mBrTvEmptys.setVisibility(View.GONE);
        }
        if (mBrTvClear != null) {
            mBrTvClear.setVisibility(View.VISIBLE);
        }
        mBrHistChipGroup.setVisibility(View.VISIBLE);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (SearchHistoryBean item : historyList) {
            String value = item.getName();
            if (value == null || value.isEmpty()) {
                continue;
            }
            TextView tv = (TextView) inflater.inflate(R.layout.item_history_pill, mBrHistChipGroup, false);
            tv.setText(value);
            tv.setOnClickListener(v -> {
                hideSearchPage(true);
                loadOrSearch(value);
            });
            mBrHistChipGroup.addView(tv);
        }
    }

}
