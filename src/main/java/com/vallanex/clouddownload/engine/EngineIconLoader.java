/*
 * Sets a search engine's icon into an ImageView. Five known engines, matched first by display name
 * and then by site host, use bundled drawables. Any other site gets its apple-touch-icon.png
 * loaded through Glide, then favicon.ico if that fails, and finally a letter placeholder built
 * from the host or the fallback name. The local-drawable and no-host paths clear the view's Glide
 * request first, so a slower network load cannot overwrite the image later.
 */
package com.vallanex.clouddownload.engine;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.vallanex.clouddownload.R;
import com.vallanex.clouddownload.model.SearchEngineBean;
import com.vallanex.clouddownload.utils.LetterIconDrawable;

public final class EngineIconLoader {

    private EngineIconLoader() {
    }

    public static void load(Context context, SearchEngineBean e, ImageView target) {
        if (context == null || target == null) {
            return;
        }
        // A null engine shows a ? letter icon without touching Glide.
        if (e == null) {
            target.setImageDrawable(new LetterIconDrawable("?"));
            return;
        }
        // 0 means there is no bundled drawable for this engine, so the icon comes from the site.
        int localRes = localIconResForEngine(e);
        if (localRes != 0) {
            loadLocalRes(context, localRes, target);
            return;
        }
        loadByUrl(context, e.getSiteUrl(), e.getName(), target);
    }

    public static void loadByUrl(Context context, String url, String fallbackName,
                                 ImageView target) {
        if (context == null || target == null) {
            return;
        }
        String host = hostOf(url);
        // The placeholder serves as both the loading image and the final error image.
        Drawable placeholder = new LetterIconDrawable(fallbackLabelForHost(host, fallbackName));
        if (TextUtils.isEmpty(host)) {
            Glide.with(context).clear(target);
            target.setImageDrawable(placeholder);
            return;
        }
        // Both icon URLs use https and the host alone, dropping the scheme, port and path of the
        // given URL.
        String appleTouchIcon = "https://" + host + "/apple-touch-icon.png";
        String favicon = "https://" + host + "/favicon.ico";
        RequestOptions options = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .placeholder(placeholder)
                .dontAnimate()
                .circleCrop();
        // Built but not started: Glide runs this favicon request only if the apple-touch-icon
        // request fails, and it shows the placeholder if this one fails too.
        RequestBuilder<Drawable> fallback = Glide.with(context)
                .load(favicon)
                .apply(options)
                .error(placeholder);
        Glide.with(context)
                .load(appleTouchIcon)
                .apply(options)
                .error(fallback)
                .into(target);
    }

    private static void loadLocalRes(Context context, int res, ImageView target) {
        Glide.with(context).clear(target);
        target.setImageDrawable(null);
        target.setImageResource(res);
    }

    private static int localIconResForEngine(SearchEngineBean e) {
        if (e == null) {
            return 0;
        }
        // Exact display-name matches take precedence over the host checks below.
        String name = e.getName();
        if ("必应".equals(name)) {
            return R.drawable.ic_engine_bing;
        }
        if ("百度".equals(name)) {
            return R.drawable.ic_engine_baidu;
        }
        if ("抖音".equals(name)) {
            return R.drawable.ic_engine_douyin;
        }
        if ("360".equals(name)) {
            return R.drawable.ic_engine_so360;
        }
        if ("搜狗".equals(name)) {
            return R.drawable.ic_engine_sogou;
        }

        String host = hostOf(e.getSiteUrl());
        if (TextUtils.isEmpty(host)) {
            return 0;
        }
        String h = host.toLowerCase();
        if (h.contains("bing.com")) {
            return R.drawable.ic_engine_bing;
        }
        if (h.contains("baidu.com")) {
            return R.drawable.ic_engine_baidu;
        }
        if (h.contains("douyin.com")) {
            return R.drawable.ic_engine_douyin;
        }
        // This needs an exact or subdomain match, since contains would also accept hosts such as
        // also.com.
        if (h.equals("so.com") || h.endsWith(".so.com")) {
            return R.drawable.ic_engine_so360;
        }
        if (h.contains("sogou.com")) {
            return R.drawable.ic_engine_sogou;
        }
        return 0;
    }

    private static String hostOf(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        try {
            // Uri.parse does not validate. A string without a scheme, such as example.com, parses
            // as a path and yields a null host, which callers treat like an empty URL.
            Uri uri = Uri.parse(url);
            return uri.getHost();
        } catch (Exception e) {
            return null;
        }
    }

    private static String fallbackLabelForHost(String host, String fallbackName) {
        if (!TextUtils.isEmpty(host)) {
            String h = host.toLowerCase();
            if (h.startsWith("www.")) {
                h = h.substring(4);
            }
            String[] parts = h.split("\\.");
            for (String p : parts) {
                if (TextUtils.isEmpty(p)) {
                    continue;
                }
                if ("m".equals(p) || "wap".equals(p) || "mobile".equals(p)) {
                    continue;
                }
                return p;
            }
        }
        if (!TextUtils.isEmpty(fallbackName)) {
            return fallbackName;
        }
        return "?";
    }
}
