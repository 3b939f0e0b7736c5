/*
 * Builds and shows a bottom-anchored popup that lists the stored browser windows plus a trailing
 * "new window" row, and also offers keyboard show and hide helpers. showSelectStylePop reads the
 * windows from DbWindowHelper, sizes the panel with calculatePanelHeight, inflates the layout and
 * wires installDragToDismiss before it shows the popup. Dragging works in two places: the header
 * drag area and handle share one listener from createDragListener, and the list uses an item touch
 * listener that takes over only when the list is scrolled to its top. Both paths end in
 * finishDrag, which either slides the panel out and dismisses it or springs it back.
 */
package com.vallanex.clouddownload.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.vallanex.clouddownload.R;
import com.vallanex.clouddownload.db.DbWindowHelper;
import com.vallanex.clouddownload.model.BrowWindowInfo;
import com.vallanex.clouddownload.ui.adapter.BrowWindowAdapter;

import java.util.List;

/**
 * 弹窗
 */
public class PopHelper {
    /**
     * Created eagerly; the class keeps no per-call state, so every caller shares this one
     * instance.
     */
    private static final PopHelper instance = new PopHelper();

    private PopHelper() {
    }

    public static PopHelper getInstance() {
        return instance;
    }

    /**
     * 新窗口
     */
    public PopupWindow showSelectStylePop(Activity context, int anchorViewResId) {
        // The display height is the space the panel is fitted into, and bottomMargin is the same
        // value later used as the y offset from the screen bottom, so the size and the position
        // agree.
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int bottomMargin = calculateBottomOffset(context, anchorViewResId);

        List<BrowWindowInfo> browWindowInfos = DbWindowHelper.getInstance().getAll();
        // Counted before the add row is appended, so the "个窗口" text and the height calculation
        // cover only the stored windows.
        int windowCount = browWindowInfos.size();
        int availableHeight = dm.heightPixels - bottomMargin;
        // For example, with 3 windows at density 2 on a 2000 px screen this gives 828 px (see
        // calculatePanelHeight); the width always matches the parent.
        int expandedHeight = calculatePanelHeight(context, windowCount, availableHeight);
        PopupWindow popupWindow = new PopupWindow(ViewGroup.LayoutParams.MATCH_PARENT, expandedHeight);

        // 添加按钮：新建窗口
        BrowWindowInfo browWindowInfo = new BrowWindowInfo();
        browWindowInfo.setUrl("__ADD_BROWSER_WINDOW__");// 本地伪地址
        browWindowInfo.setTitle("新建窗口");
        // Appended after the stored windows, so the add row is always the last item in the list.
        browWindowInfos.add(browWindowInfo);

        // Any adapter callback dismisses the popup; popupWindow is captured before it is shown,
        // which works because the callback only runs on later clicks.
        BrowWindowAdapter adapter = new BrowWindowAdapter(browWindowInfos, t -> popupWindow.dismiss());

        // 设置弹出的内容布局
        View contentView = LayoutInflater.from(context).inflate(R.layout.pop_brow_windows, null);
        RecyclerView windowList = contentView.findViewById(R.id.pop_brow_add_rv);
        TextView countView = contentView.findViewById(R.id.pop_brow_window_count);
        countView.setText(windowCount + " 个窗口");
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        windowList.setLayoutManager(layoutManager);//新建一个布方式
        windowList.setAdapter(adapter);
        // Runs before the popup is shown, so the first gesture is already handled; dragging moves
        // contentView by translation and does not move the popup window itself.
        installDragToDismiss(context, popupWindow, contentView, windowList);
        // 设置弹出的内容
        popupWindow.setContentView(contentView);

        // 设置窗口可获取焦点，这样点击其他地方的时候窗口就自动关闭了
        popupWindow.setFocusable(true);
        // 设置窗口触摸之外的地方可以退出
        popupWindow.setOutsideTouchable(true);
        // 设置一个背景
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setAnimationStyle(R.style.mypopwindow_anim_style);
        // Elevation exists only from API 21, so older devices show no shadow.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            popupWindow.setElevation(dp(context, 8));
        }
        // 设置窗口位置
        popupWindow.showAtLocation((View) context.findViewById(anchorViewResId), Gravity.BOTTOM, 0, bottomMargin);
        // Returned so the caller can dismiss the popup itself.
        return popupWindow;
    }

    /**
     * Focus is requested first because the input method shows the keyboard for the focused view;
     * SHOW_IMPLICIT makes this a request that the system may decline.
     */
    public void showInput(EditText editText, Context context) {
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    public void hideInput(Context context) {
        try {
            // The context is cast to Activity, so a non-Activity context throws
            // ClassCastException, which the catch below prints and swallows.
            InputMethodManager imm = (InputMethodManager) ((Activity) context).getSystemService(Context.INPUT_METHOD_SERVICE);
            View focus = ((Activity) context).getCurrentFocus();
            // With no focused view the decor view below still hides the keyboard.
            if (focus != null) imm.hideSoftInputFromWindow(focus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS); //隐藏键盘
            // HIDE_NOT_ALWAYS above leaves open a keyboard that was opened with SHOW_FORCED; this
            // second pass uses the decor view's token with flag 0, which closes it as well.
            InputMethodManager imm1 = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            //如果窗口上已经显示软键盘，则隐藏软键盘
            View view = ((Activity) context).getWindow().peekDecorView();
            // peekDecorView returns null before the window's decor exists, and then nothing more
            // is done.
            if (view != null) {
                imm1.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Converts dp to pixels at the current density and truncates the result, e.g. 86 dp at density
     * 2.625 is 225.75, which becomes 225 px.
     */
    private int dp(Context context, int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics());
    }

    /**
     * Sizes the panel as a header, one 86 dp row per window and the add row, kept between a 180 dp
     * floor and a ceiling. The ceiling is 72% of the screen height, further capped by
     * availableHeight minus 24 dp but never below the floor. At density 2, a 2000 px screen, 2000
     * px available and 3 windows: preferred 180+3*172+132=828, floor 360, ceiling min(1440,
     * 1952)=1440, result 828. With 10 windows the preferred 2032 is clamped to 1440.
     */
    private int calculatePanelHeight(Context context, int windowCount, int availableHeight) {
        int headerHeight = dp(context, 90);
        int itemHeight = dp(context, 86);
        int addButtonHeight = dp(context, 66);
        int preferredHeight = headerHeight + windowCount * itemHeight + addButtonHeight;
        int minHeight = dp(context, 180);
        int maxHeight = (int) (context.getResources().getDisplayMetrics().heightPixels * 0.72f);
        int safeMaxHeight = availableHeight - dp(context, 24);
        // The inner max stops a very small available height from pushing the ceiling below the
        // floor.
        maxHeight = Math.min(maxHeight, Math.max(minHeight, safeMaxHeight));
        return Math.max(minHeight, Math.min(preferredHeight, maxHeight));
    }

    private int calculateBottomOffset(Activity context, int anchorViewResId) {
        return 0;
    }

    /**
     * touchSlop keeps small jitters from starting a drag; the panel must be pulled 84 dp before a
     * release closes it.
     */
    private void installDragToDismiss(Context context, PopupWindow popupWindow, View contentView, RecyclerView recyclerView) {
        int touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        int dismissThreshold = dp(context, 84);
        View.OnTouchListener dragListener = createDragListener(popupWindow, contentView, touchSlop,
                dismissThreshold);
        // The drag area and the handle share one listener, and so share one set of down and drag
        // state.
        contentView.findViewById(R.id.pop_brow_window_drag_area).setOnTouchListener(dragListener);
        contentView.findViewById(R.id.pop_brow_window_handle).setOnTouchListener(dragListener);
        // The list needs its own interceptor because the RecyclerView would otherwise use vertical
        // moves for scrolling.
        recyclerView.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            // Raw screen Y at ACTION_DOWN; raw coordinates are used because the panel moves during
            // the drag, which would distort view-relative positions.
            private float downY;
            // Set once this gesture has become a panel drag; it is cleared on each down, up and
            // cancel.
            private boolean dragging;

            @Override
            public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        downY = event.getRawY();
                        dragging = false;
                        // The down event is never intercepted, so taps and flings still reach the
                        // list items.
                        return false;
                    case MotionEvent.ACTION_MOVE:
                        float delta = event.getRawY() - downY;
                        // The drag takes over only for a downward move past the touch slop while
                        // the list is already at its top; otherwise the list keeps scrolling.
                        // Returning true sends the rest of the gesture to onTouchEvent.
                        if (delta > touchSlop && !rv.canScrollVertically(-1)) {
                            dragging = true;
                            contentView.setTranslationY(delta);
                            return true;
                        }
                        return false;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        dragging = false;
                        return false;
                    default:
                        return false;
                }
            }

            @Override
            public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent event) {
                // Events are ignored unless this gesture was intercepted as a drag.
                if (!dragging) {
                    return;
                }
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_MOVE:
                        // Clamped at 0, so moving back above the start point cannot lift the panel
                        // upward.
                        contentView.setTranslationY(Math.max(0f, event.getRawY() - downY));
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // Decides between dismissing and springing back from the current
                        // translation, before the drag flag is reset.
                        finishDrag(popupWindow, contentView, dismissThreshold);
                        dragging = false;
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * State is kept in one-element arrays because a lambda can only capture effectively final
     * locals, and the arrays let each event update that state.
     */
    private View.OnTouchListener createDragListener(PopupWindow popupWindow, View contentView, int touchSlop,
                                                    int dismissThreshold) {
        final float[] downY = new float[1];
        final boolean[] dragging = new boolean[1];
        return (v, event) -> {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Stops a running spring-back or slide-out so the finger takes control of the
                    // translation.
                    contentView.animate().cancel();
                    downY[0] = event.getRawY();
                    dragging[0] = false;
                    // Returning true for the down event, as for every other event, claims the
                    // whole gesture; without it the later moves would not arrive.
                    return true;
                case MotionEvent.ACTION_MOVE:
                    float delta = Math.max(0f, event.getRawY() - downY[0]);
                    // Once a drag has started, moves are applied even below the slop, so the panel
                    // follows the finger all the way back to 0; before that, small moves are
                    // ignored.
                    if (delta > touchSlop || dragging[0]) {
                        dragging[0] = true;
                        contentView.setTranslationY(delta);
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // This also runs after a plain tap; the translation is then below the
                    // threshold, so the panel only animates back to rest.
                    finishDrag(popupWindow, contentView, dismissThreshold);
                    dragging[0] = false;
                    return true;
                default:
                    return true;
            }
        };
    }

    private void finishDrag(PopupWindow popupWindow, View contentView, int dismissThreshold) {
        // With the 84 dp threshold at density 2 (168 px), a release at 200 px slides the panel
        // out, while a release at 100 px springs it back to 0 at full opacity.
        if (contentView.getTranslationY() >= dismissThreshold) {
            contentView.animate()
                    .translationY(contentView.getHeight())
                    .alpha(0.85f)
                    .setDuration(140)
                    .withEndAction(() -> {
                        // Clearing the animation style keeps the popup's own exit animation from
                        // playing after the panel has already slid away.
                        popupWindow.setAnimationStyle(0);
                        popupWindow.dismiss();
                    })
                    .start();
        } else {
            contentView.animate()
                    .translationY(0)
                    .alpha(1f)
                    .setDuration(160)
                    .setInterpolator(new DecelerateInterpolator())
                    .start();
        }
    }
}
