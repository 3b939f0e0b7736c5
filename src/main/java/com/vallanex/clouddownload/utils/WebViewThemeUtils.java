/*
 * Darkens web content when the context's configuration is in night mode, for the platform WebView
 * and for the X5 WebView. Both apply methods set the view background from the webContentBg theme
 * attribute, then try algorithmic darkening, then force-dark, and only when neither applies inject
 * a CSS style into the page. The X5 variant takes Object and calls everything by reflection.
 * Exceptions in the darkening steps are swallowed.
 */
package com.vallanex.clouddownload.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import com.vallanex.clouddownload.R;

/**
 * WebView 主题工具类：根据系统夜间模式决定是否对网页内容应用深色主题。
 */
public final class WebViewThemeUtils {

    private WebViewThemeUtils() {
    }

    /**
     * Masks uiMode to its night bits; NIGHT_NO and NIGHT_UNDEFINED both give false, as does a null
     * context.
     */
    public static boolean isNightMode(Context context) {
        if (context == null) {
            return false;
        }
        Configuration config = context.getResources().getConfiguration();
        return (config.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * 根据夜间模式调整系统内核 WebView
     */
    public static void applySystemWebViewDark(WebView webView) {
        if (webView == null) {
            return;
        }
        boolean nightMode = isNightMode(webView.getContext());
        WebSettings settings = webView.getSettings();
        webView.setBackgroundColor(ThemeUtils.color(webView.getContext(), R.attr.webContentBg,
                nightMode ? 0xFF1A1D22 : 0xFFFFFFFF));
        // 1) 优先 AndroidX.WebSettingsCompat 深色化接口
        try {
            // Each branch returns once its feature is supported and set, so later ways run only
            // when earlier ones are unsupported or throw.
            if (WebViewFeature.isFeatureSupported(WebViewFeature.ALGORITHMIC_DARKENING)) {
                WebSettingsCompat.setAlgorithmicDarkeningAllowed(settings, nightMode);
                return;
            }
        } catch (Throwable ignore) {
        }
        // 2) 其次 forceDark
        try {
            if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
                WebSettingsCompat.setForceDark(settings,
                        nightMode ? WebSettingsCompat.FORCE_DARK_ON : WebSettingsCompat.FORCE_DARK_OFF);
                return;
            }
        } catch (Throwable ignore) {
        }
        // 3) 兜底：通过 JS 给页面注入全局暗色样式
        injectDarkCss(webView, nightMode);
    }

    /**
     * Only ever adds the style: in day mode it returns at once, so a style added earlier stays on
     * the page.
     */
    private static void injectDarkCss(WebView webView, boolean nightMode) {
        if (!nightMode) {
            return;
        }
        try {
            // 简单注入一段全局暗色样式
            String css = "html{filter:invert(0.92) hue-rotate(180deg);background:#0F1115!important;}" +
                    "img,video,iframe,picture{filter:invert(0.92) hue-rotate(180deg);}";
            // The id check means a second call finds '__app_dark_css' and adds nothing. Media get
            // the same filter again, so the two inversions largely cancel for images and video.
            // The CSS holds no single quote, which keeps the quoted JS string intact.
            webView.evaluateJavascript("javascript:(function(){var s=document.getElementById('__app_dark_css');" +
                    "if(!s){s=document.createElement('style');s.id='__app_dark_css';s.innerHTML='" + css + "';" +
                    "document.head.appendChild(s);}})();", null);
        } catch (Throwable ignore) {
        }
    }

    /**
     * hack 方式应用深色主题到腾讯 X5 WebView
     */
    public static void applyX5WebViewDark(Object webView) {
        if (webView == null) {
            return;
        }
        try {
            // Every member is reached by name through reflection, so a missing method lands in the
            // outer catch and nothing further is done.
            Context context = (Context) webView.getClass().getMethod("getContext").invoke(webView);
            boolean nightMode = isNightMode(context);
            int bgColor = ThemeUtils.color(context, R.attr.webContentBg,
                    nightMode ? 0xFF1A1D22 : 0xFFFFFFFF);
            webView.getClass().getMethod("setBackgroundColor", int.class)
                    .invoke(webView, bgColor);
            Object settings = webView.getClass().getMethod("getSettings").invoke(webView);
            boolean applied = false;
            if (settings != null) {
                try {
                    // applied becomes true only if the invoke succeeds; a missing method leaves it
                    // false, so setForceDark is tried next.
                    settings.getClass().getMethod("setAlgorithmicDarkeningAllowed", boolean.class)
                            .invoke(settings, nightMode);
                    applied = true;
                } catch (Throwable ignore) {
                }
                if (!applied) {
                    try {
                        settings.getClass().getMethod("setForceDark", int.class).invoke(settings, nightMode ? WebSettingsCompat.FORCE_DARK_ON : WebSettingsCompat.FORCE_DARK_OFF);
                        applied = true;
                    } catch (Throwable ignore) {
                    }
                }
            }
            // 兜底 JS 注入
            if (!applied && nightMode) {
                String css = "html{filter:invert(0.92) hue-rotate(180deg);background:#0F1115!important;}" +
                        "img,video,iframe,picture{filter:invert(0.92) hue-rotate(180deg);}";
                try {
                    // evaluateJavascript is looked up with X5's ValueCallback as its second
                    // parameter type; passing null ignores the script's result.
                    Class<?> callbackCls = Class.forName("com.tencent.smtt.sdk.ValueCallback");
                    webView.getClass().getMethod("evaluateJavascript", String.class, callbackCls)
                            .invoke(webView, "javascript:(function(){var s=document.getElementById('__app_dark_css');" +
                                    "if(!s){s=document.createElement('style');s.id='__app_dark_css';s.innerHTML='" + css + "';" +
                                    "document.head.appendChild(s);}})();", null);
                } catch (Throwable ignore) {
                }
            }
        } catch (Throwable ignore) {
        }
    }
}
