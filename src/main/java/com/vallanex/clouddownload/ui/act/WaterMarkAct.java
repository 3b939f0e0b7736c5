/*
 * Takes pasted share text, pulls out its first link and runs a background chain of resolvers to
 * find a playable video, falling back to an offer to open the link in a browser screen. Worker
 * results come back through a main-thread Handler, which broadcasts them over EventBus to the
 * video, photo and text child pages and rewrites the tab titles with counts. parseId, mImgList and
 * tabTitles are shared between the worker, the handler and the tab builder. initData must run
 * first to find the views and wire the input, and every parse starts by resetting the helper
 * singleton in startParseFromInput before parser runs.
 */
package com.vallanex.clouddownload.ui.act;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import butterknife.BindView;

import com.blankj.utilcode.util.KeyboardUtils;
import com.blankj.utilcode.util.ObjectUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.vallanex.clouddownload.R;
import com.vallanex.clouddownload.common.VmMessageEvent;
import com.vallanex.clouddownload.inf.UserEvent;
import com.vallanex.clouddownload.ui.base.BaseActivity;
import com.vallanex.clouddownload.ui.fg.SonPhotoFragment;
import com.vallanex.clouddownload.ui.fg.SonTextFragment;
import com.vallanex.clouddownload.ui.fg.SonVideoFragment;
import com.vallanex.clouddownload.ui.view.ScaleTransitionPagerTitleView;
import com.vallanex.clouddownload.utils.CommonUtils;
import com.vallanex.clouddownload.utils.MyFragmentPageAdapter;
import com.vallanex.clouddownload.utils.OSUtils;
import com.vallanex.clouddownload.utils.SPUtils;
import com.vallanex.clouddownload.utils.StatusBarUtil;
import com.vallanex.clouddownload.utils.ThemeUtils;
import com.vallanex.download.parser.app.entity.VideoInfo;
import com.vallanex.download.tool.BaiduMTJUtils;
import com.vallanex.download.tool.DialogUtils;
import com.vallanex.download.tool.DouyinVideoHelper;
import com.vallanex.download.tool.LogcatHelper;
import com.vallanex.download.tool.VideoExtractApi;
import com.vallanex.download.ui.CommonDialog;
import com.qmuiteam.qmui.layout.QMUILinearLayout;
import com.qmuiteam.qmui.widget.QMUIViewPager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.lucode.hackware.magicindicator.MagicIndicator;
import net.lucode.hackware.magicindicator.ViewPagerHelper;
import net.lucode.hackware.magicindicator.buildins.UIUtil;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.SimplePagerTitleView;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;

@UserEvent
public class WaterMarkAct   extends BaseActivity {

    @BindView(R.id.btnStart)
    TextView btnStart;
    @BindView(R.id.edName)
    EditText edName;
    /**
     * Holds the three tab titles in page order: video, photo, text. initMagicIndicator rebuilds it
     * on each call and first reads the old entry at index 1 so a photo count can survive.
     */
    List<String> tabTitles = new ArrayList<>();
    LinearLayout contentLayout;
    MagicIndicator magicIndicator;
    @BindView(R.id.histLin)
    QMUILinearLayout histLin;
    QMUIViewPager viewPager;
    @BindView(R.id.waterPAndCTv)
    TextView waterPAndCTv;
    @BindView(R.id.waterBack)
    ImageView waterBack;
    @BindView(R.id.checkIv)
    ImageView checkIv;
    /**
     * Written with the link being parsed each time parser runs.
     */
    private String mainUrl;
    /** Counts the parses started; a worker whose number is no longer current drops its results. */
    private volatile int parseId;

    /**
     * False once finish has begun or the activity is destroyed. The handler, the worker thread and
     * the dialog code check it before touching any UI.
     */
    private boolean isActivityAlive() {
        return !isFinishing() && !isDestroyed();
    }

    @Override
    public void initView() {

    }

    @Override
    public Boolean isLightStatusBarOverride() {
        // Reads the theme attribute isLightStatusBar and uses true when the theme does not set it.
        return ThemeUtils.bool(this, R.attr.isLightStatusBar, true);
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        contentLayout = findViewById(R.id.contentLayout);
        magicIndicator = findViewById(R.id.magicIndicator);
        viewPager = findViewById(R.id.viewPager);
        applyImmersiveHeaderInsets();
        String NAVIGATION_KEY = SPUtils.getData("NAVIGATION_KEY");
        if (StringUtils.isBlank(NAVIGATION_KEY) || NAVIGATION_KEY.equals("null")) {
            histLin.setVisibility(View.GONE);
        }

        // Page order must match the title order built in initMagicIndicator (video, photo, text),
        // because a tapped title selects the page at the same index.
        List<Fragment> fragmentList = new ArrayList<>();
        fragmentList.add(SonVideoFragment.getInstance());
        fragmentList.add(SonPhotoFragment.getInstance());
        fragmentList.add(SonTextFragment.getInstance());
        MyFragmentPageAdapter myFragmentPageAdapter = new MyFragmentPageAdapter(getSupportFragmentManager(), fragmentList);
        initMagicIndicator(0, 0, 0);
        viewPager.setAdapter(myFragmentPageAdapter);
        // With only three pages, a limit of 3 keeps every page alive while the user swipes between
        // them.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setCurrentItem(0);
        OSUtils.showInput(edName);

        waterBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        edName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The label set here decides what the button does, because its click handler
                // compares this exact text: the paste label "粘贴" for an empty field, the clear
                // label "清空" otherwise.
                if (s.toString().isEmpty()) waterPAndCTv.setText("粘贴");
                else waterPAndCTv.setText("清空");
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        waterPAndCTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // Pasting fills the field, and the text watcher then flips the label to clear.
               // Clearing flips it back.
               if( waterPAndCTv.getText().equals("粘贴")){
                   String paste = com.vallanex.download.tool.SPUtils.paste();
                   edName.setText(paste);
               }else if( waterPAndCTv.getText().equals("清空")){
                   edName.setText("");
               }
            }
        });

        // The keyboard's search action takes the same path as the start button. Returning true
        // consumes the action, and any other action is left to the default handling.
        edName.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                startParseFromInput();
                return true;
            }
            return false;
        });

        btnStart.setOnClickListener(v -> startParseFromInput());
    }

    /**
     * Because fitsSystemWindows is false and the status bar is transparent, the header would sit
     * under the bar. It grows by the bar height in both top padding and height, so its inner area
     * keeps its size. For example, a bar of 24px with top padding 8px and height 56px becomes
     * padding 32px and height 80px. Nothing changes if the view is missing or the reported bar
     * height is zero or less.
     */
    private void applyImmersiveHeaderInsets() {
        View layoutName = findViewById(R.id.layoutName);
        if (layoutName == null) {
            return;
        }

        int statusBarHeight = StatusBarUtil.getStatusBarHeight(this);
        if (statusBarHeight <= 0) {
            return;
        }

        layoutName.setPadding(
                layoutName.getPaddingLeft(),
                layoutName.getPaddingTop() + statusBarHeight,
                layoutName.getPaddingRight(),
                layoutName.getPaddingBottom()
        );

        ViewGroup.LayoutParams layoutParams = layoutName.getLayoutParams();
        if (layoutParams != null) {
            layoutParams.height += statusBarHeight;
            layoutName.setLayoutParams(layoutParams);
        }
    }

    /**
     * Only the first element that extractUrls returns is parsed. Input with no link shows a toast
     * and stops. The helper singleton is destroyed and re-initialized with this activity before
     * each parse, so no state from a previous parse carries over. Any exception ends in a retry
     * toast.
     */
    private void startParseFromInput() {
        try {
            if (edName == null) {
                return;
            }
            List<String> list = CommonUtils.extractUrls(edName.getText().toString().trim());
            if (ObjectUtils.isEmpty(list)) {
                ToastUtils.showShort("解析内容不包含链接，请重新输入");
                return;
            }
            String url = list.get(0);
            DouyinVideoHelper.getInstance().Destroy();
            DouyinVideoHelper.getInstance().init(WaterMarkAct.this);
            parser(url);
        } catch (Exception e) {
            e.printStackTrace();
            LogcatHelper.getInstance().log(e);
            ToastUtils.showShort("解析失败，请重试");
        }
    }

    @Override
    public void initListen() {

    }

    @Override
    public void processLogic() {

    }

    @Override
    public boolean fitsSystemWindows() {
        return false;
    }
    @Override
    protected int getContentId() {
        return R.layout.fragment_water_mark;
    }
    @Override
    public boolean immersiveTransparentStatus() {
        return true;
    }



    /**
     * Built with the no-argument constructor during activity construction on the main thread, so
     * it runs on the main looper. It accepts three message kinds: a final video list, an empty
     * notice, and one image link at a time.
     */
    private final Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (!isActivityAlive()) {
                return;
            }
            try {
                  // Final result. Even an empty or null list is sent to the pages as
                  // "set_son_video" (after a "video_NULL" notice), so they always get a list. The
                  // helper is destroyed because the parse is over. The tabs are rebuilt with the
                  // video count and a text count of 1. The photo count is passed as 0, so the
                  // earlier photo title is kept: with three images already shown and one video,
                  // the titles become "视频(1)", "图片(3)", "文案(1)".
                  if (msg.what == DouyinVideoHelper.VIDEO_WHAT) {
                          if (contentLayout != null) {
                              contentLayout.setVisibility(android.view.View.VISIBLE);
                          }
                          if (histLin != null) {
                              histLin.setVisibility(android.view.View.GONE);
                          }
                          List list = null;
                          try {
                              // A wrongly typed obj leaves list null, and the check below then
                              // treats it like an empty result.
                              list = (List) msg.obj;
                          } catch (Exception e) {
                              e.printStackTrace();
                              LogcatHelper.getInstance().log(e);
                          }
                          VmMessageEvent vmMessageEvent = new VmMessageEvent();
                          vmMessageEvent.setMessage("set_son_video");

                          if (ObjectUtils.isEmpty(list)) {
                              list = new ArrayList();
                              EventBus.getDefault().post(new VmMessageEvent("video_NULL", null));
                          }
                          String textData = null;
                          try {
                              if (msg.getData() != null) {
                                  // Optional caption text rides in the message bundle under
                                  // "textData"; if absent, the first video's page title is the caption.
                                  textData = msg.getData().getString("textData");
                              }
                              if (textData == null && !list.isEmpty()) {
                                  textData = ((VideoInfo) list.get(0)).getSourcePageTitle();
                              }
                          } catch (Exception e) {
                              e.printStackTrace();
                          }
                          vmMessageEvent.setObj(list);
                          vmMessageEvent.setAttrs(textData);
                          EventBus.getDefault().post(vmMessageEvent);
                          try {
                              DouyinVideoHelper.getInstance().Destroy();
                          } catch (Exception e) {
                              e.printStackTrace();
                              LogcatHelper.getInstance().log(e);
                          }
                          LogcatHelper.getInstance().log("已经加载到内容");
                          initMagicIndicator(list.size(), 0, 1);
                  } else if (msg.what == DouyinVideoHelper.NULL_WHAT) {
                      EventBus.getDefault().post(new VmMessageEvent("video_NULL", null));
                  } else if (msg.what == DouyinVideoHelper.IMGAGE_WHAT) {
                      LogcatHelper.getInstance().log((String) msg.obj);
                      if (msg.obj != null) {
                          mImgList.add((String) msg.obj);
                      }
                      VmMessageEvent vmMessageEvent = new VmMessageEvent("set_son_IMG", mImgList);
                      EventBus.getDefault().post(vmMessageEvent);
                      initMagicIndicator(0, mImgList.size(), 0);
                  }
            } catch (Exception e) {
                e.printStackTrace();
                LogcatHelper.getInstance().log(e);
            }
        }
    };
    /**
     * Used only on the main thread. It is cleared when each parse starts and filled by the
     * IMGAGE_WHAT branch.
     */
    private List<String> mImgList = new ArrayList<>();


    /**
     * Releases the helper singleton. Worker threads still running then see isActivityAlive as
     * false and stop before they post anything.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            DouyinVideoHelper.getInstance().Destroy();
        } catch (Exception e) {
            e.printStackTrace();
            LogcatHelper.getInstance().log(e);
        }
    }

    public static WaterMarkAct getInstance() {
        return new WaterMarkAct();
    }

    /**
     * Resets the UI on the main thread (plain tab titles, empty image list, hidden keyboard and
     * history row), records a statistics event, takes a new parse number, passes the link to the
     * helper and tells the pages "video_destroy". A worker thread then tries, in order:
     * getUrlByHtml, getVideoUrl, VideoExtractApi.resolve, and finally the browser dialog. The
     * first and third results count only if isPlayableVideoUrl accepts their URL.
     */
    public void parser(String tmpUrl) {
        try {
            // Passing all zeros also resets the photo title, which initMagicIndicator would
            // otherwise keep from the previous parse.
            initMagicIndicator(0, 0, 0);
            mImgList.clear();
            if (edName != null) {
                edName.clearFocus();
            }
            if (histLin != null) {
                histLin.setVisibility(android.view.View.GONE);
            }
            try {
                KeyboardUtils.hideSoftInput(this);
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                BaiduMTJUtils.add(WaterMarkAct.this, "qsy_tj", "去水印解析");
            } catch (Exception e) {
                e.printStackTrace();
            }
            mainUrl = tmpUrl;
            // If the user starts a second parse before the first finishes, parseId becomes 2 while
            // the first worker still holds id 1. Every later check then makes that worker return
            // without posting anything.
            final int id = ++parseId;
            DouyinVideoHelper.getInstance().setTmpUrl(tmpUrl);
            EventBus.getDefault().post(new VmMessageEvent("video_destroy", null));
            // All network work runs off the main thread. Results reach the UI only through the
            // handler or runOnUiThread, each guarded by isActivityAlive so nothing touches a
            // finishing activity, and by the parse number so a later parse's helper and tabs are
            // left alone.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        VideoInfo videoInfo = null;
                        try {
                            videoInfo = DouyinVideoHelper.getInstance().getUrlByHtml(tmpUrl);
                        } catch (Exception e) {
                            e.printStackTrace();
                            LogcatHelper.getInstance().log(e);
                        }
                        // A first-stage result whose URL is, say, ".../cover.jpg?x=1" counts as an
                        // image, so the chain moves on to the next stage.
                        if (videoInfo != null && isPlayableVideoUrl(videoInfo.getUrl())) {
                            if (!isActivityAlive() || id != parseId) {
                                return;
                            }
                            Message message = Message.obtain();
                            message.what = DouyinVideoHelper.VIDEO_WHAT;
                            List<VideoInfo> objects = new ArrayList<>();
                            objects.add(videoInfo);
                            message.obj = objects;
                            handler.sendMessage(message);
                            return;
                        }
                        // Checked before the second stage starts, so a parse that has been
                        // replaced, or an activity that is closing, does no more network work.
                        if (!isActivityAlive() || id != parseId) {
                            return;
                        }
                        List<VideoInfo> results = null;
                        try {
                            // The handler is passed in, so this call may post its own messages
                            // (such as image links) while it runs. Any non-null result ends the
                            // chain, even an empty list; the VIDEO_WHAT branch then treats the empty
                            // list as "no video".
                            results = DouyinVideoHelper.getInstance().getVideoUrl(tmpUrl, WaterMarkAct.this, handler);
                        } catch (Exception e) {
                            e.printStackTrace();
                            LogcatHelper.getInstance().log(e);
                        }
                        if (results != null) {
                            if (!isActivityAlive() || id != parseId) {
                                return;
                            }
                            Message message = Message.obtain();
                            message.what = DouyinVideoHelper.VIDEO_WHAT;
                            message.obj = results;
                            handler.sendMessage(message);
                            return;
                        }
                        // Third stage. Its result goes through the same playable-URL filter as the
                        // first stage.
                        VideoInfo fallbackVideo = null;
                        try {
                            fallbackVideo = VideoExtractApi.resolve(tmpUrl);
                        } catch (Exception e) {
                            e.printStackTrace();
                            LogcatHelper.getInstance().log(e);
                        }
                        if (fallbackVideo != null && isPlayableVideoUrl(fallbackVideo.getUrl())) {
                            if (!isActivityAlive() || id != parseId) {
                                return;
                            }
                            Message message = Message.obtain();
                            message.what = DouyinVideoHelper.VIDEO_WHAT;
                            List<VideoInfo> objects = new ArrayList<>();
                            objects.add(fallbackVideo);
                            message.obj = objects;
                            handler.sendMessage(message);
                            return;
                        }
                        // All three stages failed. The pages are told there is no video, and the
                        // user is offered the browser.
                        if( !isActivityAlive() || id != parseId ) {
                            return;
                        }
                        EventBus.getDefault().post(new VmMessageEvent("video_NULL", null));
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Checked again on the UI thread, because the activity may
                                    // finish or a new parse may start between posting this
                                    // runnable and running it.
                                    if (!isActivityAlive() || id != parseId) {
                                        return;
                                    }
                                    // The first button does nothing. The second opens BrowAct with
                                    // the link being parsed.
                                    CommonDialog dialog = DialogUtils.getCommonDialog(WaterMarkAct.this, "#999999", true, false,
                                            "该视频需要跳转到网站解析，是否前往", "放弃", "继续", () -> {
                                            }, () -> {
                                                try {
                                                    BrowAct.startBrow(WaterMarkAct.this, tmpUrl, true);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                    LogcatHelper.getInstance().log(e);
                                                }
                                            });
                                    if (dialog != null && isActivityAlive()) {
                                        dialog.show();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    LogcatHelper.getInstance().log(e);
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        LogcatHelper.getInstance().log(e);
                        showBrowserFallback(tmpUrl);
                    }
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
            LogcatHelper.getInstance().log(e);
            showBrowserFallback(tmpUrl);
        }
    }

    /**
     * Posts "video_NULL", then shows the browser offer on the UI thread. Unlike the end of the
     * chain in parser, it checks only isActivityAlive and not the parse number.
     */
    private void showBrowserFallback(String tmpUrl) {
        try {
            if (!isActivityAlive()) {
                return;
            }
            EventBus.getDefault().post(new VmMessageEvent("video_NULL", null));
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (!isActivityAlive()) {
                            return;
                        }
                        CommonDialog dialog = DialogUtils.getCommonDialog(WaterMarkAct.this, "#999999", true, false,
                                "该视频需要跳转到网站解析，是否前往", "放弃", "继续", () -> {
                                }, () -> {
                                    try {
                                        BrowAct.startBrow(WaterMarkAct.this, tmpUrl, true);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        LogcatHelper.getInstance().log(e);
                                    }
                                });
                        if (dialog != null && isActivityAlive()) {
                            dialog.show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        LogcatHelper.getInstance().log(e);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            LogcatHelper.getInstance().log(e);
        }
    }

    public boolean isUrlEn(String url) {
        return StringUtils.isNotBlank(url) && (url.startsWith("http://") || url.startsWith("https://"));
    }

    /**
     * Used to filter the single video results: the link must be http(s) and must not look like an
     * image.
     */
    private boolean isPlayableVideoUrl(String url) {
        return isUrlEn(url) && !isKnownImageUrl(url);
    }

    private boolean isKnownImageUrl(String url) {
        if (StringUtils.isBlank(url)) {
            return false;
        }

        String lowerUrl = url.toLowerCase(Locale.ROOT);
        if (lowerUrl.contains("douyinpic.com")
                || lowerUrl.contains("toutiaoimg.com")
                || lowerUrl.contains("byteimg.com")
                || lowerUrl.contains("pstatp.com")) {
            return true;
        }

        int queryIndex = lowerUrl.indexOf('?');
        if (queryIndex >= 0) {
            lowerUrl = lowerUrl.substring(0, queryIndex);
        }
        return lowerUrl.endsWith(".jpg")
                || lowerUrl.endsWith(".jpeg")
                || lowerUrl.endsWith(".png")
                || lowerUrl.endsWith(".webp")
                || lowerUrl.endsWith(".gif")
                || lowerUrl.endsWith(".bmp")
                || lowerUrl.endsWith(".heic")
                || lowerUrl.endsWith(".heif");
    }

    /**
     * Tests a link by loading it as an image with Glide into checkIv on the UI thread, while the
     * caller waits on a latch for up to 15 seconds. The result is true only if the image loaded
     * before the wait ended. It must be called off the main thread, because Glide needs that
     * thread to run the load and deliver its callback.
     */
    public boolean isUrlEnLegacy(String url) {
        // A one-element array, because the anonymous classes below can capture only effectively
        // final locals. countDown before await returns makes the written value visible to the
        // waiting thread.
        final boolean[] valid = {false};
        if (!isActivityAlive()) {
            return false;
        }
        CountDownLatch latch = new CountDownLatch(1); // 同步计数器

        // 在主线程中执行 Glide 请求
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!isActivityAlive() || checkIv == null) {
                        latch.countDown();
                        return;
                    }
                    Activity activity = WaterMarkAct.this; // 获取上下文
                    Glide.with(activity)
                            .load(url)
                            .listener(new RequestListener<Drawable>() {
                                @Override
                                public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                    // Returning false lets Glide go on and put the error drawable
                                    // (or the image, below) into checkIv as usual.
                                    valid[0] = false;
                                    latch.countDown(); // 标识操作完成
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                    valid[0] = true;
                                    latch.countDown(); // 标识操作完成
                                    return false;
                                }
                            })
                            .error(R.drawable.def)
                            .into(checkIv);
                } catch (Exception e) {
                    e.printStackTrace();
                    LogcatHelper.getInstance().log(e);
                    valid[0] = false;
                    latch.countDown();
                }
            }
        });

        try {
            // Whether the wait timed out is ignored. On a timeout, valid[0] keeps whatever it
            // holds at that moment, which is false unless a callback has already run.
            latch.await(15, TimeUnit.SECONDS); // 等待加载完成
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return valid[0]; // 返回结果
    }

    /**
     * Builds the three titles and a new navigator on each call. A count of zero gives the plain
     * title, any other count is shown in brackets. A photo count of zero keeps the previous photo
     * title, unless all three counts are zero. For example, (0,3,0) gives "视频", "图片(3)", "文案";
     * then (1,0,1) gives "视频(1)", "图片(3)", "文案(1)"; then (0,0,0) gives plain titles. Exceptions
     * are printed and then ignored.
     */
    private void initMagicIndicator(int vSize, int pSize, int wSize) {
        String photoDisplay = "图片";
        try {
            if (pSize != 0) {
                photoDisplay = "图片(" + pSize + ")";
            } else if (tabTitles.size() > 1) {
                photoDisplay = tabTitles.get(1);
            }

            if (vSize + pSize + wSize == 0) {
                photoDisplay = "图片";
            }

            // The list is cleared only after the old photo title has been read from index 1,
            // because that read needs the old contents.
            tabTitles.clear();
            String display;
            if (vSize == 0) {
                display = "视频";
            } else {
                display = "视频(" + vSize + ")";
            }
            tabTitles.add(display);
            tabTitles.add(photoDisplay);

            String textDisplay;
            if (wSize == 0) {
                textDisplay = "文案";
            } else {
                textDisplay = "文案(" + wSize + ")";
            }
            tabTitles.add(textDisplay);

            CommonNavigator navigator = new CommonNavigator(this);
            navigator.setAdjustMode(true);
            navigator.setAdapter(new CommonNavigatorAdapter() {
                @Override
                public int getCount() {
                    // Reads the shared list each time, so it reflects the most recent rebuild.
                    return tabTitles == null ? 0 : tabTitles.size();
                }

                @Override
                public IPagerTitleView getTitleView(Context context, final int index) {


                    // Normal and selected colors are the same theme color, so color alone does not
                    // mark the selected tab.
                    SimplePagerTitleView simplePagerTitleView = new ScaleTransitionPagerTitleView(context);
                    simplePagerTitleView.setText(tabTitles.get(index));
                    simplePagerTitleView.setTextSize(20);
                    simplePagerTitleView.setNormalColor(ThemeUtils.color(context, R.attr.colorBrand));
                    simplePagerTitleView.setSelectedColor(ThemeUtils.color(context, R.attr.colorBrand));
                    // Tapping a title selects the page at the same index, which is why the page
                    // order and the title order must match.
                    simplePagerTitleView.setOnClickListener(v -> viewPager.setCurrentItem(index));

                    return simplePagerTitleView;
                }

                @Override
                public IPagerIndicator getIndicator(Context context) {
                    LinePagerIndicator indicator = new LinePagerIndicator(context);
                    indicator.setMode(LinePagerIndicator.MODE_EXACTLY);
                    // A fixed 12dp by 6dp line. A radius of 3dp, half the height, gives it fully
                    // rounded ends.
                    indicator.setLineHeight(UIUtil.dip2px(context, 6));
                    indicator.setLineWidth(UIUtil.dip2px(context, 12));
                    indicator.setRoundRadius(UIUtil.dip2px(context, 3));
                    indicator.setStartInterpolator(new AccelerateInterpolator());
                    indicator.setEndInterpolator(new DecelerateInterpolator(2.0f));
                    indicator.setColors(ThemeUtils.color(context, R.attr.colorBrand));
                    return indicator;
                }
            });
            // The navigator is set first, then synced to the pager's current page so the new
            // titles show the right selection, then bound so swipes move the indicator.
            magicIndicator.setNavigator(navigator);
            magicIndicator.onPageSelected(viewPager.getCurrentItem());
            ViewPagerHelper.bind(magicIndicator, viewPager);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
