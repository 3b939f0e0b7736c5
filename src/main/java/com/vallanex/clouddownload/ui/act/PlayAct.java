/*
 * Plays a single video URL and remembers the playback position for each URL. startAct passes the
 * URL as an extra, and initData reads it. initView gives the URL to the VideoView together with a
 * titled standard controller and a progress manager backed by DBPlayHelper, then starts playback.
 * The player is paused, resumed and released along with the activity lifecycle.
 */
package com.vallanex.clouddownload.ui.act;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import butterknife.BindView;

import com.vallanex.clouddownload.R;
import com.vallanex.clouddownload.db.DBPlayHelper;
import com.vallanex.clouddownload.ui.base.BaseActivity;

import xyz.doikki.videocontroller.StandardVideoController;
import xyz.doikki.videoplayer.player.ProgressManager;
import xyz.doikki.videoplayer.player.VideoView;

public class PlayAct extends BaseActivity {

    String mUrl;

    @BindView(R.id.player)
    VideoView videoView;

    @Override
    public Boolean isLightStatusBarOverride() {
        return false;
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        mUrl = getIntent().getStringExtra("url");
    }

    @Override
    public void initView() {
        if (mUrl.contains("qqaku.com")) {
            videoView.setUrl(mUrl);
        } else {
            videoView.setUrl(mUrl);
        }

        StandardVideoController controller = new StandardVideoController(this);
        controller.addDefaultControlComponent(
                "视频播放", false);
        videoView.setVideoController(controller);

        //设置进度管理器，保存播放进度
        videoView.setProgressManager(new ProgressManager() {
            @Override
            public void saveProgress(String url, long progress) {
                DBPlayHelper.getInstance().addDataOrUpdate(url, progress);
            }

            @Override
            public long getSavedProgress(String url) {
                return DBPlayHelper.getInstance().getProgressByUrl(url);
            }
        });
        videoView.start();
    }

    @Override
    public void initListen() {

    }

    @Override
    public void processLogic() {

    }

    @Override
    protected void onPause() {
        super.onPause();
        if (videoView != null) {
            videoView.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (videoView != null) {
            videoView.resume();
        }
    }

    @Override
    protected void onDestroy() {
        // Releasing the player here frees it when the screen is destroyed.
        if (videoView != null) {
            videoView.release();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The activity closes only when the player does not consume the back press itself.
        if (videoView != null && !videoView.onBackPressed()) {
            super.onBackPressed();
        }
    }
    public static void startAct(Context context, String url) {
        Log.e("debug_tag",url);
        Intent intent = new Intent(context, PlayAct.class);
        intent.putExtra("url", url);
        context.startActivity(intent);
    }

    @Override
    public boolean fitsSystemWindows() {
        return false;
    }

    @Override
    protected int getContentId() {
        return R.layout.ac_test;
    }

    /**
     * Together with fitsSystemWindows returning false, this lets the video be laid out behind a
     * transparent status bar.
     */
    @Override
    public boolean immersiveTransparentStatus() {
        return true ;
    }
}
