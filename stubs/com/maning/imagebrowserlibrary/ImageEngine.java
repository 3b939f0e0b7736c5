// Stands in for MNImageBrowser's image loader hook (com.maning.imagebrowserlibrary, not served).
package com.maning.imagebrowserlibrary;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

public interface ImageEngine {
    /** Loads url into imageView; progressView shows meanwhile and the engine hides it when loading ends. */
    void loadImage(Context context, String url, ImageView imageView, View progressView);
}
