// Stand-in for the listener of the native m3u8-to-mp4 library com.jeffmony.m3u8library (not served by Maven Central).
package com.jeffmony.m3u8library.listener;

public interface IVideoTransformListener {

    /**
     * progress in percent, 0 to 100
     */
    void onTransformProgress(float progress);

    void onTransformFailed(Exception e);

    void onTransformFinished();
}
