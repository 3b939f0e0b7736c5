/*
 * Loads a page in an off-screen X5 WebView, catches the first video request it makes, queues that
 * video for download and reports through iCall. getVideoUrl builds a fresh WebView and loads the
 * page on the UI thread. shouldInterceptRequest feeds candidate URLs into a queue shared with a
 * VideoSniffer, whose callback adds the download, sends VIDEO_WHAT and calls stopTask. An
 * eight-second Timer also calls stopTask, which tears everything down and sends END_WHAT once per
 * lookup. MainAct.context must be an Activity, since every callback is posted through
 * runOnUiThread on it.
 */
package com.vallanex.clouddownload.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;

import com.vallanex.clouddownload.MainAct;
import com.vallanex.download.DownloadInit;
import com.vallanex.download.db.DBYoutubeHelper;
import com.vallanex.download.parser.app.VideoSniffer;
import com.vallanex.download.parser.app.entity.DetectedVideoInfo;
import com.vallanex.download.parser.app.event.WebViewProgressUpdateEvent;
import com.vallanex.download.parser.app.util.M3U8Util;
import com.vallanex.download.parser.app.util.VideoFormatUtil;
import com.vallanex.download.tool.NetWorkHelper;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;

import org.greenrobot.eventbus.EventBus;
import org.xutils.common.util.LogUtil;

public class WebVideoTool {
    private WebView mWv;
    private Context mContext;
    private Bitmap currentLogo;
    boolean isReload = true;
    VideoSniffer videoSniffer;
    String tmpUrl;
    Timer timer = null;
    public String currentTitle = "";
    private String currentUrl = "";
    String endedUrl = "";
    /**
     * Message.what sent through iCall when a lookup ends, by a hit or by the timeout; after a hit
     * it arrives right after VIDEO_WHAT.
     */
    static final public int END_WHAT = 2153;
    /**
     * Message.what for a hit; msg.obj then holds the DetectedVideoInfo that was passed to the
     * download manager.
     */
    static final public int VIDEO_WHAT = 2184;

    /**
     * Every lookup gets a new WebView, because stopTask destroys the one from the previous lookup.
     */
    private void init(Context context) {
        mContext = context;
        mWv = new WebView(mContext);
        initWv(mWv);
    }

    private void initWv(WebView mWv) {
        WebViewThemeUtils.applyX5WebViewDark(mWv);
        mWv.clearCache(true);
        mWv.getSettings().setAppCacheEnabled(true);
        mWv.requestFocus();
        CookieManager.getInstance().setAcceptCookie(true);
        WebSettings settings = mWv.getSettings();
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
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
        settings.setAllowUniversalAccessFromFileURLs(false);
        // getDir creates each private directory if it is missing, so these paths exist on first
        // run.
        settings.setAppCachePath(mContext.getDir("appcache", Context.MODE_PRIVATE).getPath());
        settings.setDatabasePath(mContext.getDir("databases", Context.MODE_PRIVATE).getPath());
        settings.setGeolocationDatabasePath(mContext.getDir("geolocation", Context.MODE_PRIVATE).getPath());
        settings.setPluginState(WebSettings.PluginState.ON_DEMAND);
        settings.setBlockNetworkImage(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(0);
        }

        settings.setBuiltInZoomControls(false);
        settings.setSupportZoom(false);
    }

    /**
     * Returns at once; results arrive later through iCall on the UI thread, at most one VIDEO_WHAT
     * followed by END_WHAT.
     */
    public void getVideoUrl(String url, iCall iCall) {
        init(MainAct.context);
        mWv.getSettings().setUserAgentString(getUa(url));
        DBYoutubeHelper.getInstance().delete();
        currentTitle = "";
        isReload = true;
        // A new lookup ends once more, even for the address of the previous one.
        endedUrl = "";
        // Written from shouldInterceptRequest and read by VideoSniffer, so it is a thread-safe
        // LinkedBlockingQueue.
        LinkedBlockingQueue<DetectedVideoInfo> detectedTaskUrlQueue = new LinkedBlockingQueue<>();
        // Seeding currentUrl with the requested address means the first progress event for that
        // page does not clear the queue; a redirect from "a/x" to "a/y" clears it and makes "a/y"
        // current.
        currentUrl = url;
        Log.e("test_ll", "开始");
        ((Activity) MainAct.context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mWv.setWebChromeClient(new WebChromeClient() {
                    @Override
                    public void onReceivedTitle(WebView v, String title) {
                        super.onReceivedTitle(v, title);
                        currentTitle = title;
                    }

                    @Override
                    public void onReceivedIcon(WebView view, Bitmap icon) {
                        super.onReceivedIcon(view, icon);
                        currentLogo = icon;
                    }

                    @Override
                    public void onProgressChanged(WebView view, int progress) {
                        String url = view.getUrl();
                        // A new page URL compared with this tool's current page drops candidates
                        // queued for the previous page (several tools run at once, so not the shared
                        // "getPageUrl" value, which BrowFg and DouyinVideoHelper also write).
                        if (!TextUtils.equals(currentUrl, url)) {
                            currentUrl = url;
                            detectedTaskUrlQueue.clear();
                            SPUtils.putData("getPageUrl", url);
                        }
                        EventBus.getDefault().post(new WebViewProgressUpdateEvent(progress));
                    }
                });

                mWv.setWebViewClient(new WebViewClient() {
                    @Override
                    public WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
                        // Only URLs that pass isCheckUrl and are not images become candidates;
                        // every request still loads normally through super.
                        if (!VideoFormatUtil.isCheckUrl(url)
                                || VideoFormatUtil.isImg(url)) {
                            return super.shouldInterceptRequest(webView, url);
                        }
                        M3U8Util.saveKeyByteFuc(url, NetWorkHelper.getInstance().getReferer(currentUrl));
                        // The candidate keeps the page URL and title as they are when the request
                        // is seen, so the title may still be empty if onReceivedTitle has not
                        // fired yet.
                        detectedTaskUrlQueue.add(new DetectedVideoInfo(url, currentUrl, currentTitle));
                        return super.shouldInterceptRequest(webView, url);
                    }

                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);
                        LogUtil.e(url);
                    }
                });
                mWv.loadUrl(url);
            }
        });
        // A one-element array lets the lambda set a flag; it is read and set only on the UI
        // thread, so only the first sniffer hit downloads and reports, and later hits return.
        final boolean[] videoReported = {false};
        videoSniffer = new VideoSniffer(detectedTaskUrlQueue, videoInfo -> {
            ((Activity) MainAct.context).runOnUiThread(() -> {
                if(videoReported[0])
                    return;
                videoReported[0] = true;
                // Failures in adding the task or in iCall are caught, so stopTask below still
                // runs.
                try {
                    DownloadInit.downloadManager.addTaskNotHint(MainAct.context, videoInfo);
                    Message msg = new Message();
                    msg.what = VIDEO_WHAT;
                    msg.obj = videoInfo;
                    if (iCall != null) {
                        iCall.onCall(msg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Log.e("test_ll", "ok--" + currentTitle);
                // Ending here cancels the timer; if its task was already posted, that stopTask
                // call with the same url returns at the endedUrl check.
                stopTask(url, detectedTaskUrlQueue, iCall);
            });
        });
        videoSniffer.startSniffer();
        // Timeout: eight seconds after start, stopTask runs on the UI thread whether or not a
        // video was found.
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                ((Activity) MainAct.context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        stopTask(url, detectedTaskUrlQueue, iCall);
                    }
                });
            }
        }, 8 * 1000);
    }

    /**
     * The sniffer hit and the timeout both call this. Only the first call of a lookup tears
     * down and sends END_WHAT. Later calls with the same url return silently.
     */
    public void stopTask(String url, LinkedBlockingQueue<DetectedVideoInfo> detectedTaskUrlQueue, iCall iCall) {
        try {
            // url is the address the lookup started with, not currentUrl, so redirects do not
            // affect the guard: a hit calls stopTask("u") and sets endedUrl to "u", then the
            // timer's stopTask("u") returns here.
            if (endedUrl.equals(url)) {
                return;
            }
            endedUrl = url;
            detectedTaskUrlQueue.clear();
            // Teardown errors are caught, so END_WHAT is still sent below.
            destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Message msg = new Message();
        msg.what = END_WHAT;
        if (iCall != null) {
            iCall.onCall(msg);
        }
    }

    /**
     * The null checks cover a call before any lookup has created the sniffer, WebView or timer.
     */
    private void destroy() {
        if (videoSniffer != null) {
            videoSniffer.stopSniffer();
        }
        if (mWv != null) {
            mWv.destroy();
        }
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * Receives each Message on the UI thread; msg.what is VIDEO_WHAT or END_WHAT.
     */
    public interface iCall {
        public void onCall(Message msg);
    }

    /**
     * iPhone Safari agent by default, desktop Chrome agent when the OPEN_PC_WEB preference is
     * true; an unset preference counts as false.
     */
    private String getUa(String url) {
        String tmpUa = "Mozilla/5.0 (iPhone; CPU iPhone OS 9_1 like Mac OS X) AppleWebKit/601.1.46 (KHTML, like Gecko) Version/9.0 Mobile/13B143 Safari/601.1";

        if (SPUtils.getData("OPEN_PC_WEB", false)) {
            tmpUa = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/100.0.9999.999 Safari/537.36";
        }
        return tmpUa;
    }
}
