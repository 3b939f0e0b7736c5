/*
 * Plays a downloaded video in ExoPlayer along with a SubRip subtitle file that belongs to it, and
 * a button switches the screen orientation. The task id from the intent is looked up in the
 * download database, and its local path gives the video. SRTHelper.srtPath gives the subtitle
 * path. Both are turned into file URIs and merged into one media source, so the subtitle track
 * plays in step with the video. isPortrait tracks the current orientation so the button can
 * request the opposite one, and onDestroy releases the player.
 */
package com.vallanex.clouddownload.ui.act;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MergingMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.SingleSampleMediaSource;
import com.google.android.exoplayer2.ui.CaptionStyleCompat;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.Util;
import com.vallanex.clouddownload.R;
import com.vallanex.clouddownload.ai.SRTHelper;
import com.vallanex.clouddownload.ui.base.BaseActivity;
import com.vallanex.download.db.table.DBDownloadHelper;
import com.vallanex.download.parser.app.entity.DownloadInfo;
import com.vallanex.download.tool.DataParseTools;

import java.io.File;

public class TestAct extends BaseActivity {

     /**
      * Set in initData from the resource configuration, where any orientation other than landscape
      * counts as portrait. onConfigurationChanged updates it afterwards.
      */
     boolean isPortrait;
    
    public  static void startAct(Context context,String taskId){
        Intent intent=new Intent(context,TestAct.class);
        intent.putExtra("taskId",taskId);
        context.startActivity(intent);
    }
    
    /**
     * Android calls this only when the activity handles orientation changes itself. Otherwise the
     * activity is recreated and initData recomputes isPortrait.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            isPortrait = false;
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            isPortrait = true;
        }
    }

    @Override
    protected int getContentId() {
        return R.layout.ac_test1;
    }

    @Override
    public void initView() {

    }

    @Override
    public void initData(Bundle savedInstanceState) {
        isPortrait = getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
        PlayerView mPlayerView = findViewById(R.id.player_view);
        findViewById(R.id.ac_te1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Requests the orientation opposite to the one recorded, so each tap flips between
                // portrait and landscape.
                if (isPortrait) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            }
        });
        mPlayerView.setPlayer(player);
        String taskId = getIntent().getStringExtra("taskId");
        DownloadInfo dataById = DBDownloadHelper.getInstance().getDataById(taskId);
        String videoPath=DataParseTools.getUrlByTaskInfo(dataById);
        String srtFile=SRTHelper.srtPath(videoPath);
        String videoUrl = "file://"+videoPath;
        String subtitleUrl = "file://"+srtFile;
        // The player is created and attached to the view before the media source is set. onDestroy
        // releases it.
        player=new SimpleExoPlayer.Builder(this).build();
        mPlayerView.setPlayer(player);
        // 设置视频和字幕链接
        Uri videoUri = Uri.parse(videoUrl);
        Uri subtitleUri = Uri.parse(subtitleUrl);
        
        // 创建数据源工厂
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this, Util.getUserAgent(this, "your-application-name"));

        // 设置视频 MediaItem
        MediaItem videoMediaItem = new MediaItem.Builder()
                .setUri(videoUri)
                .build();

        // 设置字幕 MediaItem
        MediaItem.Subtitle subtitleMediaItem = new MediaItem.Subtitle(subtitleUri, MimeTypes.APPLICATION_SUBRIP, "zh", C.SELECTION_FLAG_DEFAULT);

        // Reads the video progressively from the local file through the default data source
        // factory.
        MediaSource videoSource = new ProgressiveMediaSource.Factory(dataSourceFactory)
                .createMediaSource(videoMediaItem);

        // The subtitle is loaded as a single sample with duration C.TIME_UNSET, so it covers the
        // whole video. Its track is flagged as the default, with language "zh".
        MediaSource subtitleSource = new SingleSampleMediaSource.Factory(dataSourceFactory)
                .createMediaSource(subtitleMediaItem, C.TIME_UNSET);
        
        // Merging lets the video and subtitle sources play on one shared timeline.
        MergingMediaSource mediaSource = new MergingMediaSource(videoSource, subtitleSource);
        int textColor = Color.WHITE;
        int backgroundColor = Color.TRANSPARENT;
        int windowColor = 0;
        int edgeType = CaptionStyleCompat.EDGE_TYPE_OUTLINE;
        int edgeColor = Color.BLACK;
        // White text with a black outline on a transparent background. A window colour of 0 is
        // fully transparent, and the null typeface keeps the default font.
        CaptionStyleCompat captionStyle = new CaptionStyleCompat(
                textColor,
                backgroundColor,
                windowColor,
                edgeType,
                edgeColor,
                null
        );
        mPlayerView.getSubtitleView().setStyle(captionStyle);
        // A padding fraction of 0 places the captions at the very bottom of the player view.
        mPlayerView.getSubtitleView().setBottomPaddingFraction(0);
        player.setMediaSource(mediaSource);
        player.prepare();
        player.play();
    }

    @Override
    public void initListen() {

    }


    private SimpleExoPlayer player;
    private PlayerView playerView;

    @Override
    public void processLogic() {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check covers the case where initData never got far enough to build the player.
        if (player != null) player.release();
    }
}
