/*
 * Base for the app's activities. It sets the content view, applies the dialog theme and status bar
 * styling, binds ButterKnife, then calls four subclass hooks in a fixed order. Overridable getters
 * describe status bar and navigation bar preferences. Shared helpers wire up a title bar and
 * schedule delayed work on a single Timer, which onDestroy cancels along with the ButterKnife
 * binding.
 */
package com.vallanex.clouddownload.ui.base;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.vallanex.clouddownload.R;
import com.vallanex.clouddownload.utils.StatusBarUtil;
import com.vallanex.clouddownload.utils.ThemeUtils;
import com.vallanex.download.tool.LogcatHelper;

import java.util.Timer;
import java.util.TimerTask;

public abstract class BaseActivity extends AppCompatActivity {


    private Unbinder unbinder;
    private static final int INVALID_VAL = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any exception during setup is logged through LogcatHelper and swallowed, so a failing
        // hook leaves the remaining hooks unrun without crashing the activity.
        try {
            //绑定layout布局
            setContentView(getContentId());
            Log.e("baseAct--->",getClass().getSimpleName());
            // Theme and status bar styling are applied only after setContentView has given the
            // window its content.
            ThemeUtils.applyDialogTheme(this);
            StatusBarUtil.applyTo(this);
            //绑定butterknife
            unbinder = ButterKnife.bind(this);
            //初始化数据、初始化view、初始化监听器、处理逻辑
            initData(savedInstanceState);
            initView();
            initListen();
            processLogic();
        } catch (Exception e) {
            LogcatHelper.getInstance().log(e);
            e.printStackTrace();
        }
    }

    /**
     * These defaults apply to every subclass that does not override them.
     */
    public boolean immersiveTransparentStatus() {
        return false;
    }

    /**
     * Returns a boxed Boolean so that null can be returned. This base returns null rather than
     * true or false.
     */
    public Boolean isLightStatusBarOverride() {
        return null;
    }

    public boolean fitsSystemWindows() {
        return true;
    }

    public int getStatusBarColorAttr() {
        return R.attr.statusBarColor;
    }

    public int getNavigationBarColorAttr() {
        return R.attr.navigationBarColor;
    }

    /**
     * Resolves a theme attribute through StatusBarUtil with Color.TRANSPARENT as the default
     * argument. resolveBoolAttr does the same with false.
     */
    protected int resolveColorAttr(int attr) {
        return StatusBarUtil.resolveColorAttr(this, attr, Color.TRANSPARENT);
    }

    protected boolean resolveBoolAttr(int attr) {
        return StatusBarUtil.resolveBoolAttr(this, attr, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // unbinder is still null if setup threw before ButterKnife.bind ran.
        if (null != unbinder) {
            //解绑 butterknife
            unbinder.unbind();
        }
        // mTimer exists only after either timer overload has been called at least once.
        if (null != mTimer) {
            mTimer.cancel();
        }
    }

    protected void startActivity(Class<? extends AppCompatActivity> clazz) {
        startActivity(new Intent(this, clazz));
    }

    protected abstract int getContentId();

    /**
     * 初始化数据
     */
    public abstract void initData(Bundle savedInstanceState);

    /**
     * 初始化view
     */
    public abstract void initView();

    /**
     * 初始化view的各种监听
     */
    public abstract void initListen();

    /**
     * 处理业务逻辑，状态恢复等操作
     */
    public abstract void processLogic();


    public interface OnBackListener {
        boolean onBackPressed();
    }

    /**
     * The layout must contain title_name_tv and title_left_iv, or findViewById returns null and
     * the following call fails. Tapping the left icon finishes this activity.
     */
    public void setTitle(String title) {
        TextView tv_title = findViewById(R.id.title_name_tv);
        tv_title.setText(title);
        ImageView iv = findViewById(R.id.title_left_iv);
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Makes the right-hand title view visible and runs the runnable on every tap, so runnable must
     * not be null.
     */
    public void setRight(String name, final Runnable runnable) {
        TextView iv = findViewById(R.id.title_right_iv);
        iv.setVisibility(View.VISIBLE);
        iv.setText(name);
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                runnable.run();
            }
        });
    }

    private Timer mTimer;

    /**
     * Runs the runnable once on the UI thread after 1000 ms. Every call schedules on the one
     * mTimer, so onDestroy cancels them all.
     */
    public void timer(Runnable runnable) {
        // The Timer is created lazily on first use and shared by both timer overloads.
        if (mTimer == null) mTimer = new Timer();
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the Timer's own thread, so the runnable is posted back to the
                // UI thread.
                runOnUiThread(runnable);
            }
        }, 1000);
    }

    /**
     * Same as timer(Runnable), but the delay in milliseconds comes from period. The task still
     * runs only once.
     */
    public void timer(final Runnable runnable, long period) {
        if (mTimer == null) mTimer = new Timer();
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(runnable);
            }
        }, period);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
}
