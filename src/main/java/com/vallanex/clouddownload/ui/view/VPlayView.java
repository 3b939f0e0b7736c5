/*
 * A VideoView subclass that exposes the URL it is playing.
 */
package com.vallanex.clouddownload.ui.view;

import android.content.Context;
import android.util.AttributeSet;

import xyz.doikki.videoplayer.player.VideoView;

/**
 * 播放器，记住当前播放地址
 */
public class VPlayView extends VideoView {

    public VPlayView(Context context) {
        super(context);
    }

    public VPlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returns the mUrl field inherited from VideoView.
     */
    public String getUrl() {
        return mUrl;
    }
}
