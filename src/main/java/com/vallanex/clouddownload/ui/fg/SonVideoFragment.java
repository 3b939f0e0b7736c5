/*
 * Shows a preview of sniffed videos and starts their download. A "set_son_video" EventBus message
 * delivers a list of VideoInfo. The handler stores the list in mData and plays its first entry,
 * which it keeps in previewInfo. The cover frame is pulled in the background by GetImageTask. The
 * download button and the VideoSniffer callback both end in startDownload, which passes through
 * PayHelper before queuing the task with DownloadInit.downloadManager. initData registers with
 * EventBus and onDestroy unregisters, so the handler only receives messages between those two
 * calls.
 */
package com.vallanex.clouddownload.ui.fg;

import android.app.Activity;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.cardview.widget.CardView;

import butterknife.BindView;

import com.blankj.utilcode.util.ObjectUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.hjq.permissions.OnPermissionCallback;
import com.vallanex.clouddownload.R;
import com.vallanex.clouddownload.common.ImageParm;
import com.vallanex.clouddownload.common.VmMessageEvent;
import com.vallanex.clouddownload.inf.UserEvent;
import com.vallanex.clouddownload.ui.base.BaseFragment;
import com.vallanex.clouddownload.ui.dialog.LinkInfoDialog;
import com.vallanex.clouddownload.utils.CommonUtils;
import com.vallanex.clouddownload.utils.PayHelper;
import com.vallanex.download.DownloadInit;
import com.vallanex.download.model.Result;
import com.vallanex.download.parser.app.VideoSniffer;
import com.vallanex.download.parser.app.entity.DetectedVideoInfo;
import com.vallanex.download.parser.app.entity.VideoFormat;
import com.vallanex.download.parser.app.entity.VideoInfo;
import com.vallanex.download.parser.app.util.UUIDUtil;
import com.vallanex.download.tool.BaiduMTJUtils;
import com.vallanex.download.tool.DataParseTools;
import com.vallanex.download.tool.DouyinVideoHelper;
import com.vallanex.download.tool.NetWorkHelper;
import com.vallanex.download.tool.PermissionsUtils;
import com.vallanex.download.ui.LoadDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import xyz.doikki.videocontroller.StandardVideoController;
import xyz.doikki.videocontroller.component.PrepareView;
import xyz.doikki.videoplayer.player.VideoView;

@UserEvent
public class SonVideoFragment extends BaseFragment {

    @BindView(R.id.btnDown)
    Button btnDown;
    @BindView(R.id.videoContent)
    RelativeLayout videoContent;
    @BindView(R.id.player)
    VideoView videoView;
    @BindView(R.id.fg_download_hint_lin)
    LinearLayout fgDownloadHintLin;
    @BindView(R.id.acSearchLoadLin)
    LinearLayout acSearchLoadLin;
    @BindView(R.id.btnListB)
    Button btnListB;
    @BindView(R.id.btnList)
    CardView btnList;

    /**
     * Replaced whole by each "set_son_video" event and cleared on "video_destroy"; btnListB hands
     * this same list to LinkInfoDialog.
     */
    List<VideoInfo> mData = new ArrayList<>();
    /**
     * Not reset by "video_destroy", so after it the download button still targets the last
     * previewed entry.
     */
    VideoInfo previewInfo;
    private VideoSniffer mVideoSniffer;
    /**
     * Handed to the VideoSniffer built in initData; each info that sniffer reports is passed to
     * startDownload.
     */
    private LinkedBlockingQueue<DetectedVideoInfo> detectedTaskUrlQueue = new LinkedBlockingQueue<>();

    public static SonVideoFragment getInstance() {
        return new SonVideoFragment();
    }

    /**
     * Posts to the UI thread, so callers on any thread, such as the sniffer callback, can use it.
     * The task is logged and added to the download manager only when PayHelper's callback fires
     * for the info's source page URL.
     */
    public void startDownload(VideoInfo info) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PayHelper.getInstance().isThrough(false, (Activity) getContext(), "", info.getSourcePageUrl(), 1, new NetWorkHelper.ICallBack() {
                    @Override
                    public void onCallBack(Result result) throws Exception {
                        BaiduMTJUtils.add(getContext(), "qsy_tj", "下载视频");
                        DownloadInit.downloadManager.addTask(getActivity(), info);
                    }
                });
            }
        });
    }

    @Override
    protected int getContentId() {
        return R.layout.fragment_son_video;
    }

    @Override
    public void initView() {
    }

    @Override
    public void initListen() {
    }

    /**
     * Receives messages on the main thread and branches on the message text; each branch only
     * shows or hides views, except where the player is reloaded or released.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(VmMessageEvent event) {
        String message = event.getMessage();
        //检测
        if (ObjectUtils.equals(message, "set_son_video")) {//获取嗅探消息
            // For this message the payload must be a List<VideoInfo>.
            mData = (List<VideoInfo>) event.getObj();

            if (ObjectUtils.isEmpty(mData)) {
                //显示错误
                fgDownloadHintLin.setVisibility(View.VISIBLE);
                acSearchLoadLin.setVisibility(View.GONE);
                btnDown.setVisibility(View.GONE);
                videoView.pause();
                return;
            }
            // The list button is worth showing only when there are entries beyond the one being
            // previewed.
            if (mData.size() > 1) {
                btnList.setVisibility(View.VISIBLE);
            } else {
                btnList.setVisibility(View.GONE);
            }
            // Only the first entry is previewed, and it stays in previewInfo as the target of btnDown.
            previewInfo = mData.get(0);
            //检测视频是否可以播放
            if (ObjectUtils.isEmpty(previewInfo) || StringUtils.isBlank(previewInfo.getUrl())) {
                //显示错误
                fgDownloadHintLin.setVisibility(View.VISIBLE);
                acSearchLoadLin.setVisibility(View.GONE);
                btnDown.setVisibility(View.GONE);
                videoView.pause();
                return;
            }
            //解析视频后缀
            String suffix = CommonUtils.parseSuffix(previewInfo.getUrl());
            // This is a substring test, so any suffix that contains "mp3" counts as audio only and
            // the preview is refused.
            if (suffix.contains("mp3")) {
                //显示错误
                ToastUtils.showShort("链接无视频");
                fgDownloadHintLin.setVisibility(View.VISIBLE);
                acSearchLoadLin.setVisibility(View.GONE);
                btnDown.setVisibility(View.GONE);
                videoView.pause();
                return;
            }

            // The old player is released before a new controller and URL are set, so a previous
            // preview stops; a failure here is only logged.
            try {
                videoView.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            PrepareView prepareView = new PrepareView(getActivity());//准备播放界面
            prepareView.setClickStart();
            ImageView thumb = prepareView.findViewById(R.id.thumb); //封面图
            // Frame extraction is a network or disk read, so it runs off the main thread; the
            // result lands in the PrepareView's own thumb view.
            new GetImageTask().execute(new ImageParm(previewInfo.getUrl(), thumb));

            StandardVideoController controller = new StandardVideoController(getContext());
            controller.addDefaultControlComponent("视频播放", false);
            controller.addControlComponent(prepareView);
            videoView.setVideoController(controller); //设置控制器

            if (previewInfo.getUrl().contains("qqaku.com") || (previewInfo.getUrl().contains("video_id") && previewInfo.getUrl().contains("play")) || previewInfo.getUrl().contains("snssdk.com")) {
                videoView.setUrl(previewInfo.getUrl()); //设置视频地址
            } else {
                Map<String, String> headMap = DouyinVideoHelper.getInstance().getHeadMap(previewInfo.getUrl());
                videoView.setUrl(previewInfo.getUrl(), headMap); //设置视频地址
            }
            videoView.setTag("f");
            fgDownloadHintLin.setVisibility(View.GONE);
            acSearchLoadLin.setVisibility(View.GONE);
            btnDown.setVisibility(View.VISIBLE);
            videoContent.setVisibility(View.VISIBLE);
            videoView.setVisibility(View.VISIBLE);
            return;
        } else if (ObjectUtils.equals(message, "video_destroy")) {//释放
            // Acts only when the view is bound. It clears the list, stops playback and brings back
            // the loading panel.
            if (ObjectUtils.isNotEmpty(videoView)) {
                videoView.setTag("t");
                mData.clear();
                videoView.release();
                videoContent.setVisibility(View.GONE);
                fgDownloadHintLin.setVisibility(View.GONE);
                acSearchLoadLin.setVisibility(View.VISIBLE);
            }
        } else if (ObjectUtils.equals(message, "video_NULL")) {
            fgDownloadHintLin.setVisibility(View.VISIBLE);
            acSearchLoadLin.setVisibility(View.GONE);
        }
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        // Paired with unregister in onDestroy; EventBus rejects a second registration of the same
        // subscriber, so this must run once per instance.
        EventBus.getDefault().register(this);
        videoContent.setVisibility(View.GONE);
        fgDownloadHintLin.setVisibility(View.VISIBLE);
        videoContent.setVisibility(View.GONE);
        btnList.setVisibility(View.GONE);
        // Every video the sniffer reports is downloaded at once through startDownload, with no
        // preview step.
        mVideoSniffer = new VideoSniffer(detectedTaskUrlQueue, info -> {
            startDownload(info);
        });
        btnDown.setOnClickListener(view -> {
            // The dialog covers a fixed 2000 ms only; the Timer dismisses it if it is still
            // showing, whatever happens with the permission or the download.
            LoadDialog loadDialog = new LoadDialog(getContext());
            loadDialog.show();
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (loadDialog != null && loadDialog.isShowing()) {
                        loadDialog.dismiss();
                    }
                }
            }, 2000);
            // Everything below runs only from onGranted; this listener does nothing further when
            // the permission is refused.
            PermissionsUtils.reqManagePermissions(getContext(), new OnPermissionCallback() {
                @Override
                public void onGranted(List<String> permissions, boolean all) {

                    // previewInfo is null until a usable "set_son_video" event arrives.
                    if (ObjectUtils.isEmpty(previewInfo) || StringUtils.isBlank(previewInfo.getUrl())) {
                        ToastUtils.showShort("下载地址为空");
                        return;
                    }
                    try {
                        String videoName = previewInfo.getSourcePageTitle();
                        if (StringUtils.isBlank(videoName)) {
                            // A blank page title falls back to a random UUID, so the download
                            // always has a name.
                            videoName = UUIDUtil.genUUID();
                        }
                        String inputURL = previewInfo.getUrl();
                        // An "http" URL is downloaded as is. previewInfo itself is given the
                        // missing title and an "mp4" format, so later clicks reuse those values.
                        if (inputURL.startsWith("http")) {
                            if (StringUtils.isBlank(previewInfo.getSourcePageTitle())) {
                                previewInfo.setSourcePageTitle(videoName);
                            }
                            if (previewInfo.getVideoFormat() == null) {
                                previewInfo.setVideoFormat(new VideoFormat("mp4"));
                            }
                            startDownload(previewInfo);
                        } else {
                            // Any other URL text is read as a JSON VideoInfo; malformed JSON
                            // throws, the catch below logs it, and nothing is downloaded.
                            VideoInfo videoInfo = DataParseTools.gson.fromJson(inputURL, VideoInfo.class);
                            videoInfo.setSourcePageTitle(videoName);
                            startDownload(videoInfo);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        });

        btnListB.setOnClickListener(view -> {
            // Shows the whole current mData, including the entry already being previewed.
            new LinkInfoDialog(getContext(), mData, null).show();
        });
    }

    @Override
    public void processLogic() throws Exception {
    }

    /**
     * Times are in microseconds: 3000000 is 3 s, 30000000 is 30 s. The 30 s frame is tried
     * whenever the 3 s attempt yields null or throws. Returns null if both attempts fail. The
     * retriever is released before returning.
     */
    public Bitmap getVideoThumb(String path) {
        MediaMetadataRetriever media = new MediaMetadataRetriever();
        Bitmap bitmap = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                media.setDataSource(path, new HashMap<String, String>());
            else
                media.setDataSource(path);
            //取第3秒附近的帧
            bitmap = media.getFrameAtTime(3000000, MediaMetadataRetriever.OPTION_CLOSEST);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            if (bitmap == null) {
                //取第30秒附近的帧
                bitmap = media.getFrameAtTime(30000000, MediaMetadataRetriever.OPTION_CLOSEST);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            // Release sits in its own try, so a failure there still lets the bitmap obtained above
            // be returned.
            media.release();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Builds the preview cover. doInBackground runs getVideoThumb on a worker thread, and
     * onPostExecute puts the result on the ImageView on the main thread.
     */
    class GetImageTask extends AsyncTask<ImageParm, Integer, Bitmap> {

        ImageView thumbImageView;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onProgressUpdate(Integer... integers) {
        }

        @Override
        protected Bitmap doInBackground(ImageParm... params) {
            // Only the first parameter is used; the view is kept in a field because onPostExecute
            // receives only the bitmap.
            thumbImageView = params[0].getImageView();
            return getVideoThumb(params[0].getUrl());
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            // When both frame attempts fail, the thumb gets a black background instead of an
            // image.
            if (ObjectUtils.isEmpty(bitmap)) {
                thumbImageView.setBackgroundResource(R.color.black);
            } else {
                thumbImageView.setImageBitmap(bitmap);
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            //展示时执行的代码

            if (ObjectUtils.isNotEmpty(videoView)) {
                if (videoView.isPlaying()) {
                }
            }
        } else {
            if (ObjectUtils.isNotEmpty(videoView)) {
                videoView.pause();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The player is released before unregistering, and only when the view was bound.
        if (ObjectUtils.isNotEmpty(videoView)) {
            videoView.release();
        }
        EventBus.getDefault().unregister(this);
    }
}
