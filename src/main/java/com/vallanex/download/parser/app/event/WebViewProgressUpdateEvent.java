/*
 * Event carrying a WebView progress value fixed at construction.
 */
package com.vallanex.download.parser.app.event;

public class WebViewProgressUpdateEvent {
    private int progress;

    public WebViewProgressUpdateEvent(int progress) {
        this.progress = progress;
    }
}
