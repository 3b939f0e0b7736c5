// Stands in for MNImageBrowser (com.maning.imagebrowserlibrary, not served): a full-screen dialog with a ViewPager of
// ImageViews loaded through the given ImageEngine, the custom shade view over it, and pull-down to close.
package com.maning.imagebrowserlibrary;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.maning.imagebrowserlibrary.listeners.OnClickListener;
import com.maning.imagebrowserlibrary.listeners.OnLongClickListener;
import com.maning.imagebrowserlibrary.listeners.OnPageChangeListener;
import com.maning.imagebrowserlibrary.model.ImageBrowserConfig;

import java.util.ArrayList;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public class MNImageBrowser {
    private static Dialog shown;
    private static ArrayList<String> shownList = new ArrayList<>();

    private final Context context;
    private boolean indicatorHide;
    private View customShadeView;
    private int currentPosition;
    private ImageEngine imageEngine;
    private ArrayList<String> imageList = new ArrayList<>();
    private OnClickListener onClickListener;
    private OnLongClickListener onLongClickListener;
    private OnPageChangeListener onPageChangeListener;
    private boolean fullScreen;
    private boolean pullDownToClose;

    private MNImageBrowser(Context context) {
        this.context = context;
    }

    public static MNImageBrowser with(Context context) {
        return new MNImageBrowser(context);
    }

    /** Transform_Default is the pager's own slide, so nothing is set. */
    public MNImageBrowser setTransformType(ImageBrowserConfig.TransformType type) {
        return this;
    }

    /** Indicator_Number is the only kind: an "n/total" text. */
    public MNImageBrowser setIndicatorType(ImageBrowserConfig.IndicatorType type) {
        return this;
    }

    public MNImageBrowser setIndicatorHide(boolean hide) {
        indicatorHide = hide;
        return this;
    }

    public MNImageBrowser setCustomShadeView(View view) {
        customShadeView = view;
        return this;
    }

    /** The app passes 0, which keeps the plain ProgressBar. */
    public MNImageBrowser setCustomProgressViewLayoutID(int layoutId) {
        return this;
    }

    public MNImageBrowser setCurrentPosition(int position) {
        currentPosition = position;
        return this;
    }

    public MNImageBrowser setImageEngine(ImageEngine engine) {
        imageEngine = engine;
        return this;
    }

    public MNImageBrowser setImageList(ArrayList<String> list) {
        imageList = list;
        return this;
    }

    /** Screenorientation_Default keeps the orientation the activity has. */
    public MNImageBrowser setScreenOrientationType(ImageBrowserConfig.ScreenOrientationType type) {
        return this;
    }

    public MNImageBrowser setOnClickListener(OnClickListener listener) {
        onClickListener = listener;
        return this;
    }

    public MNImageBrowser setOnLongClickListener(OnLongClickListener listener) {
        onLongClickListener = listener;
        return this;
    }

    public MNImageBrowser setOnPageChangeListener(OnPageChangeListener listener) {
        onPageChangeListener = listener;
        return this;
    }

    public MNImageBrowser setFullScreenMode(boolean fullScreen) {
        this.fullScreen = fullScreen;
        return this;
    }

    public MNImageBrowser setOpenPullDownGestureEffect(boolean open) {
        pullDownToClose = open;
        return this;
    }

    /** Shows the browser; view is the thumbnail that was tapped. */
    public void show(View view) {
        // MNImageBrowser opens its own activity and uses the tapped view for the opening
        // animation, but this stub ignores view and shows a Dialog over the caller's window
        // instead.
        finishImageBrowser();
        shownList = imageList;
        final Dialog dialog = new Dialog(context, fullScreen ? android.R.style.Theme_Black_NoTitleBar_Fullscreen
                : android.R.style.Theme_Black_NoTitleBar);
        final int slop = ViewConfiguration.get(context).getScaledTouchSlop();
        FrameLayout root = new FrameLayout(context) {
            private float downX, downY;

            @Override
            public boolean onInterceptTouchEvent(MotionEvent e) {
                if (e.getAction() == MotionEvent.ACTION_DOWN) {
                    downX = e.getRawX();
                    downY = e.getRawY();
                } else if (pullDownToClose && e.getAction() == MotionEvent.ACTION_MOVE) {
                    float dy = e.getRawY() - downY;
                    return dy > slop && dy > 2 * Math.abs(e.getRawX() - downX);
                }
                return false;
            }

            @Override
            public boolean onTouchEvent(MotionEvent e) {
                float dy = Math.max(0, e.getRawY() - downY);
                if (e.getAction() == MotionEvent.ACTION_MOVE) {
                    setTranslationY(dy);
                } else if (e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_CANCEL) {
                    if (dy > getHeight() / 4f) dialog.dismiss();
                    else setTranslationY(0);
                }
                return true;
            }
        };
        final TextView indicator = new TextView(context);
        indicator.setTextColor(Color.WHITE);
        ViewPager pager = new ViewPager(context);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return imageList.size();
            }

            @Override
            public boolean isViewFromObject(@NonNull View v, @NonNull Object o) {
                return v == o;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                FrameLayout page = new FrameLayout(context);
                ImageView image = new ImageView(context);
                page.addView(image, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
                View progress = new ProgressBar(context);
                page.addView(progress, new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER));
                String url = imageList.get(position);
                FragmentActivity activity = context instanceof FragmentActivity ? (FragmentActivity) context : null;
                if (onClickListener != null) {
                    image.setOnClickListener(v -> onClickListener.onClick(activity, image, position, url));
                }
                if (onLongClickListener != null) {
                    image.setOnLongClickListener(v -> {
                        onLongClickListener.onLongClick(activity, image, position, url);
                        return true;
                    });
                }
                imageEngine.loadImage(context, url, image, progress);
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object o) {
                container.removeView((View) o);
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                indicator.setText((position + 1) + "/" + imageList.size());
                if (onPageChangeListener != null) onPageChangeListener.onPageSelected(position);
            }
        });
        pager.setCurrentItem(currentPosition);
        indicator.setText((currentPosition + 1) + "/" + imageList.size());
        root.addView(pager, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        if (customShadeView != null) {
            if (customShadeView.getParent() != null) ((ViewGroup) customShadeView.getParent()).removeView(customShadeView);
            root.addView(customShadeView, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        }
        if (!indicatorHide) {
            int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
            indicator.setPadding(pad, pad, pad, pad);
            root.addView(indicator, new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        }
        dialog.setContentView(root);
        dialog.setOnDismissListener(d -> {
            if (shown == dialog) shown = null;
        });
        shown = dialog;
        dialog.show();
    }

    /**
     * This only dismisses the dialog this stub last showed, whereas MNImageBrowser finishes its
     * browser activity.
     */
    public static void finishImageBrowser() {
        if (shown != null) shown.dismiss();
    }

    public static ArrayList<String> getImageList() {
        return shownList;
    }
}
