/*
 * Runs a tabbed browser in which each window is a BrowFg fragment added to one container, with
 * only the current one shown and the rest hidden. mFragmentList holds the windows in tab order and
 * mShowFg points at the visible one. Each window also has a row in DbWindowHelper keyed by a dbId,
 * and that table is emptied when the activity starts. Windows are added, removed and switched
 * through EventBus messages named "add", "delete" and "cut", and every change ends by asking each
 * BrowFg to refresh its window count.
 */
package com.vallanex.clouddownload.ui.act;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import butterknife.BindView;

import com.vallanex.clouddownload.R;
import com.vallanex.clouddownload.db.DbWindowHelper;
import com.vallanex.clouddownload.model.BrowWindowInfo;
import com.vallanex.clouddownload.model.MessageEvent;
import com.vallanex.clouddownload.ui.base.BaseActivity;
import com.vallanex.clouddownload.ui.fg.BrowFg;
import com.vallanex.clouddownload.ui.view.WindowInsetsFrameLayout;
import com.vallanex.clouddownload.utils.SPUtils;
import com.vallanex.download.tool.DataParseTools;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class BrowAct extends BaseActivity {

    @BindView(R.id.ac_brow_vp)
    WindowInsetsFrameLayout mVp;

    public BrowFg mShowFg;
    FragmentManager fragmentManager;
    List<Fragment> mFragmentList = new ArrayList<>();

    @Override
    public void initData(Bundle savedInstanceState) {
        // Registration here pairs with the unregister in onDestroy; while registered,
        // onWindowEvent receives window messages.
        EventBus.getDefault().register(this);
        fragmentManager = getSupportFragmentManager();
        // Clearing the window table first leaves only the windows opened in this activity in it.
        DbWindowHelper.getInstance().deleteData();
        Intent it = getIntent();
        addFg(it.getStringExtra("open_url"),false);
    }

    @Override
    public void initView() {

    }

    @Override
    public void initListen() {

    }

    @Override
    public void processLogic() {

    }
    @Override
    protected int getContentId() {
        return R.layout.ac_brow;
    }

    @Override
    public int getStatusBarColorAttr() {
        return R.attr.bgCard;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onWindowEvent(MessageEvent message) {
        switch (message.getMessage()) {
            case "delete":
                String ids = message.getObj().toString();
                // A delete payload is the tab index and the dbId joined by "%%%", so "2%%%7"
                // removes the window at index 2 whose dbId is 7.
                String[] idStrings = ids.split("%%%");
                removeFg(Integer.parseInt(idStrings[0]),Integer.parseInt(idStrings[1]));
                break;
            case "add":
                addFg(message.getObj().toString(),false);
                break;
            case "cut":
                // The cut payload is the tab index, unboxed to an int.
                cutFg((int)message.getObj());
                break;
        }
    }

    public static void startBrow(Context context, String url){
        Intent it = new Intent(context, BrowAct.class);
        it.putExtra("open_url",url);
        if (DataParseTools.isPcUa(url)) {
            it.putExtra("OPEN_PC_WEB",true);
        }
        context.startActivity(it);
    }

    public static void startBrow(Context context, String url,boolean pcWebFg){
        Intent it = new Intent(context, BrowAct.class);
        it.putExtra("open_url",url);
        it.putExtra("OPEN_PC_WEB",pcWebFg);
        context.startActivity(it);
    }

    public void addFg(String url,boolean pcWebFg){
        BrowWindowInfo info = new BrowWindowInfo();
        // New ids follow the largest stored one, so with windows 1 to 3 in the table the next
        // window gets id 4.
        int id = DbWindowHelper.getInstance().getMaxId() + 1;
        info.setId(id);
        info.setUrl(url);
        info.setTitle("加载中...");
        info.setLogo(null);
        DbWindowHelper.getInstance().addDataOrUpdate(info);
        BrowFg fg = BrowFg.getFg(this,url,id);
        mFragmentList.add(fg);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(R.id.ac_brow_vp, fg);
        // With pcWebFg set and a window already showing, the new window is added hidden behind the
        // current one; otherwise it becomes the shown window. Both call sites in this class pass
        // false.
        if (pcWebFg && mShowFg != null) {
            transaction.show(mShowFg);
            for (Fragment mFg : mFragmentList) {
                if (mFg != mShowFg)  {
                    transaction.hide(mFg);
                }
            }
        } else {
            transaction.show(fg);
            for (Fragment mFg : mFragmentList) {
                if (mFg != fg)  {
                    transaction.hide(mFg);
                }
            }
            mShowFg = fg;
        }
        transaction.commit();
        refreshWindowCount();
    }

    /**
     * 删除窗口并保持当前显示的窗口尽量不变；只有当删除的是当前窗口时，才显示相邻窗口。
     * 通过 dbId 校验要删除的窗口。
     */
    public void removeFg(int index, int dbId) {
        // With a single window left, closing it finishes the whole activity instead of leaving an
        // empty container.
        if (mFragmentList.size() == 1) {
            finish();
            return;
        }
        // The index from the caller may be stale, so the target is confirmed by dbId and searched
        // for again if it doesn't match; a window that can't be found is left alone.
        int target = findFragmentIndex(index, dbId);
        if (target < 0 || target >= mFragmentList.size()) return;

        Fragment removed = mFragmentList.remove(target);
        boolean isCurrent = (removed == mShowFg);
        DbWindowHelper.getInstance().deleteDataById(dbId);

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.remove(removed);

        if (isCurrent) {
            // The neighbour is the window that slid into the removed slot, or the new last one
            // when the last window was removed. Removing index 2 of 3 shows index 1, and removing
            // index 0 of 3 shows the former index 1, which is now at 0.
            int pick = Math.min(target, mFragmentList.size() - 1);
            mShowFg = (BrowFg) mFragmentList.get(pick);
        }
        if (mShowFg != null) transaction.show(mShowFg);
        for (Fragment mFg : mFragmentList) {
            if (mFg != mShowFg) transaction.hide(mFg);
        }
        transaction.commit();
        refreshWindowCount();
    }

    public void cutFg(int index){
        // Out-of-range indexes are ignored, so a stale switch request changes nothing.
        if (index < 0 || index >= mFragmentList.size()) return;
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment fg = mFragmentList.get(index);
        transaction.show(fg);
        for (Fragment mFg : mFragmentList) {
            if (mFg != fg)  {
                transaction.hide(mFg);
            }
        }
        transaction.commit();
        mShowFg = (BrowFg) fg;
        refreshWindowCount();
    }

    @Override
    public void onBackPressed() {
        if (mShowFg == null) {
            finish();
            return;
        }
        // When the shown fragment's dispatchKeyEvent returns true, the back press ends there.
        // Otherwise the current window is closed, and closing the last one finishes the activity.
        if (mShowFg.dispatchKeyEvent()) return;
        for (int i = 0; i < mFragmentList.size(); i ++){
            if (mShowFg == mFragmentList.get(i)) {
                int dbId = mShowFg.getDbId();
                removeFg(i, dbId);
                return;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mVp != null){
            SPUtils.isWW();
        }
    }

    private int findFragmentIndex(int hintIdx, int dbId) {
        // The hint index is tried first and accepted only if its fragment carries the same dbId.
        // Otherwise a linear scan returns the first match, and -1 means there is none.
        if (hintIdx >= 0 && hintIdx < mFragmentList.size()) {
            Fragment f = mFragmentList.get(hintIdx);
            if (f instanceof BrowFg && ((BrowFg) f).getDbId() == dbId) {
                return hintIdx;
            }
        }
        for (int i = 0; i < mFragmentList.size(); i ++) {
            Fragment f = mFragmentList.get(i);
            if (f instanceof BrowFg && ((BrowFg) f).getDbId() == dbId) {
                return i;
            }
        }
        return -1;
    }

    private void refreshWindowCount() {
        for (Fragment f : mFragmentList) {
            if (f instanceof BrowFg) {
                ((BrowFg) f).refreshWindowCount();
            }
        }
    }
}
