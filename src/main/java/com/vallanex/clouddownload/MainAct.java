/*
 * Hosts a three-tab screen where radio buttons switch between an index, a download and a "my"
 * fragment that share one container, keeping each tab's top icon and the window status bar in step
 * with the visible fragment. The fragments are created on the first showFragment call and are then
 * only shown or hidden, so each keeps its state across tab switches. The activity registers with
 * the default EventBus in initData and unregisters in onDestroy, receiving toast events on the
 * main thread. Back presses go to two of the fragments first, then need a second press within two
 * seconds to end the process.
 */
package com.vallanex.clouddownload;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.View;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import butterknife.BindView;

import com.kongzue.dialog.v3.MessageDialog;
import com.vallanex.clouddownload.enums.FragmentEnum;
import com.vallanex.clouddownload.ui.base.BaseActivity;
import com.vallanex.clouddownload.ui.base.BaseFragment;
import com.vallanex.clouddownload.ui.dialog.PriDialog;
import com.vallanex.clouddownload.ui.fg.DownloadFg;
import com.vallanex.clouddownload.ui.fg.ExceptionFg;
import com.vallanex.clouddownload.ui.fg.MyFg;
import com.vallanex.clouddownload.utils.SPUtils;
import com.vallanex.clouddownload.utils.UpdateUtils;
import com.vallanex.download.parser.app.event.ShowToastMessageEvent;
import com.vallanex.download.tool.ToastUtil;

import net.lucode.hackware.magicindicator.buildins.UIUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainAct extends BaseActivity {
    @BindView(R.id.new_main_0_rb) public RadioButton mRb0;
    @BindView(R.id.new_main_1_rb) RadioButton mRb1;
    @BindView(R.id.new_main_2_rb) RadioButton mRb2;

    /**
     * Each icon gets square bounds of mButtonSize in initView; setCompoundDrawables draws them at
     * those bounds, so an icon without bounds set would not appear.
     */
    Drawable mIndexIcon,mIndexIconChecked,mDownloadIcon,mDownloadIconChecked,mMyIcon,mMyIconChecked;

    /**
     * Edge of each tab icon in pixels, converted from 26dp; for example, 26dp on a screen with
     * density 3 gives 78 px. It stays 0 until initData runs.
     */
    int mButtonSize ;
    /** 退出app **/
    private boolean mIsExit;
    private BaseFragment mActiveFg;
    private FragmentTransaction transaction;
    public ExceptionFg mExceptionFg;
    public DownloadFg mDownloadFg;
    public MyFg mMyFg;
    /**
     * Static reference to the most recently initialised instance; onBackPressed finishes the
     * activity through it.
     */
    public static Context context;
    private PriDialog priDialog;

    @Override
    public void initData(Bundle savedInstanceState) {
        context = this;
        //初始化按钮大小
        mButtonSize = (int) UIUtil.dip2px(this,26);
        // Paired with the unregister in onDestroy; without this registration showToast would never
        // receive events.
        EventBus.getDefault().register(this);
        //初始化更新
        UpdateUtils.update(this);
        UpdateUtils.setQQ();
        SPUtils.isWW();
    }

    @Override
    public void initView() {
        // The bounds below use mButtonSize from initData; if this ran before initData, every icon
        // would get 0x0 bounds and be invisible.
        mIndexIcon = getResources().getDrawable(R.drawable.m1);
        mIndexIcon.setBounds(0,0,mButtonSize,mButtonSize);
        mIndexIconChecked = getResources().getDrawable(R.drawable.m1_t);
        mIndexIconChecked.setBounds(0,0,mButtonSize,mButtonSize);
        mDownloadIcon = getResources().getDrawable(R.drawable.m2);
        mDownloadIcon.setBounds(0,0,mButtonSize,mButtonSize);
        mDownloadIconChecked = getResources().getDrawable(R.drawable.m2_t);
        mDownloadIconChecked.setBounds(0,0,mButtonSize,mButtonSize);
        mMyIcon = getResources().getDrawable(R.drawable.m3);
        mMyIcon.setBounds(0,0,mButtonSize,mButtonSize);
        mMyIconChecked = getResources().getDrawable(R.drawable.m3_t);
        mMyIconChecked.setBounds(0,0,mButtonSize,mButtonSize);
        // Opening the index tab here also creates and adds all three fragments.
        showFragment(FragmentEnum.index);
    }

    @Override
    public void initListen() {
        mRb0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFragment(FragmentEnum.index);
            }
        });
        mRb1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFragment(FragmentEnum.download);
            }
        });
        mRb2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFragment(FragmentEnum.my);
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (intent != null) {
            // Lets a caller bring this instance to the download tab with the "open_download"
            // extra; when the extra is missing it reads as false and the current tab stays.
            boolean shouldOpenDownloadTab = intent.getBooleanExtra("open_download", false);
            if (shouldOpenDownloadTab) {
                showFragment(FragmentEnum.download);
            }
        }
    }

    /**
     * Only ids 0 to 2 are handled; any other id leaves the icons as they are. The selected tab
     * gets its checked "_t" icon, and the others get their plain icon.
     */
    public void setTabIcons(int id){
        switch (id){
            case 0:
                mRb0.setCompoundDrawables(null,mIndexIconChecked,null,null);
                mRb1.setCompoundDrawables(null,mDownloadIcon,null,null);
                mRb2.setCompoundDrawables(null,mMyIcon,null,null);
                break;
            case 1:
                mRb0.setCompoundDrawables(null,mIndexIcon,null,null);
                mRb1.setCompoundDrawables(null,mDownloadIconChecked,null,null);
                mRb2.setCompoundDrawables(null,mMyIcon,null,null);
                break;
            case 2:
                mRb0.setCompoundDrawables(null,mIndexIcon,null,null);
                mRb1.setCompoundDrawables(null,mDownloadIcon,null,null);
                mRb2.setCompoundDrawables(null,mMyIconChecked,null,null);
                break;
        }
    }
    public void showFragment(FragmentEnum fe) {
        // A new transaction is started on every call; the field only keeps the latest one.
        transaction = getSupportFragmentManager().beginTransaction();

        // A null mExceptionFg marks that no fragments exist yet; all three are created and added
        // together, so the show and hide calls below never receive null.
        if (mExceptionFg == null) {
            mExceptionFg = new ExceptionFg();
            mDownloadFg = new DownloadFg();
            mMyFg = new MyFg();
            transaction.add(R.id.ac_main_fg_fl, mExceptionFg);
            transaction.add(R.id.ac_main_fg_fl, mDownloadFg);
            transaction.add(R.id.ac_main_fg_fl, mMyFg);
        }
        // fg stays null only if fe matches no case; mActiveFg then becomes null and
        // applyActiveStatusBar returns without doing anything.
        BaseFragment fg = null;
        switch (fe) {
            case index:
                transaction.show(mExceptionFg);
                transaction.hide(mDownloadFg);
                transaction.hide(mMyFg);
                mRb0.setChecked(true);
                setTabIcons(0);
                fg = mExceptionFg;
                break;
            case download:

                transaction.hide(mExceptionFg);
                transaction.show(mDownloadFg);
                transaction.hide(mMyFg);
                mRb1.setChecked(true);
                setTabIcons(1);
                fg = mDownloadFg;
                break;
            case my:

                transaction.hide(mExceptionFg);
                transaction.hide(mDownloadFg);
                transaction.show(mMyFg);
                mRb2.setChecked(true);
                setTabIcons(2);
                fg = mMyFg;
                break;
        }
        // commit schedules the change instead of applying it at once, which is why
        // applyActiveStatusBar posts its work rather than running it here.
        transaction.commit();
        mActiveFg = fg;
        applyActiveStatusBar();
    }

    private void applyActiveStatusBar() {
        BaseFragment fg = mActiveFg;
        if (fg == null) {
            return;
        }
        // Posting defers the fragment's status bar call until pending main-thread work, such as
        // the committed transaction, has run; any Throwable it raises is swallowed so a tab switch
        // or resume cannot crash here.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                try {
                    fg.applyStatusBarForThisFragment();
                } catch (Throwable ignored) {
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reapplies the visible fragment's status bar each time the activity comes back to the
        // foreground.
        applyActiveStatusBar();
    }

    @Override
    public void onBackPressed() {
        try {
            // Either fragment can consume the back press first, and true from either stops here;
            // the download fragment is never asked.
            if(mExceptionFg.onBackPressed()) return;
            if(mMyFg.onBackPressed()) return;

            // On a second press inside the window, the activity is finished and then the process
            // is killed; System.exit is reached only if killProcess has not already ended it.
            if (mIsExit) {
                try {
                    ((Activity) context).finish();
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(this, "再按一次退出", Toast.LENGTH_SHORT).show();
                mIsExit = true;
                // Resets the flag after 2000 ms. For example, presses at 0 s and 1.5 s exit the
                // app, while presses at 0 s and 2.5 s show the toast twice.
                new Handler().postDelayed(() -> mIsExit = false, 2000);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void processLogic() {

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void showToast(ShowToastMessageEvent messageEvent){
        try {
                ToastUtil.showToast(this, messageEvent.getMessage());
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void onADBClick(View view) {
        // Vibrates briefly and then only shows a fixed message dialog; no connection is attempted.
        Vibrator vibrator= (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(30);//震动30ms
        MessageDialog.show(this,"提示","遥控暂未连接，请您先通过扫一扫与云雀TV版进行配对");
    }

    @Override
    public boolean fitsSystemWindows() {
        return false;
    }

    @Override
    protected int getContentId() {
        return R.layout.activity_mainact;
    }

    @Override
    public int getStatusBarColorAttr() {
        return R.attr.bgPage;
    }

}
