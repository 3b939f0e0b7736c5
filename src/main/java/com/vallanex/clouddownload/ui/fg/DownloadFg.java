/*
 * A fragment with two pager tabs, downloading and completed, whose menu runs bulk actions on
 * stored download records. initView builds the ViewPager with a DownloadingFG and a CompleteFg,
 * then a MagicIndicator whose titles switch pages on click; a page listener feeds swipes back to
 * the indicator. The menu icon offers start all, pause all and delete all on the first tab, and
 * only delete all on the second. Each action reads records from DBDownloadHelper and acts through
 * DownloadInit.downloadManager. Bulk delete is wrapped for a confirm dialog and ends by posting an
 * EventBus message.
 */
package com.vallanex.clouddownload.ui.fg;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;

import com.vallanex.clouddownload.R;
import com.vallanex.clouddownload.ui.base.BaseActivity;
import com.vallanex.clouddownload.ui.base.BaseFragment;
import com.vallanex.clouddownload.ui.dialog.DeleteConfirmDialog;
import com.vallanex.clouddownload.ui.dialog.ItemSelectDialog;
import com.vallanex.clouddownload.ui.view.ScaleTransitionPagerTitleView;
import com.vallanex.clouddownload.utils.CommonUtils;
import com.vallanex.clouddownload.utils.StatusBarUtil;
import com.vallanex.clouddownload.utils.ThemeUtils;
import com.vallanex.download.DownloadInit;
import com.vallanex.download.db.table.DBDownloadHelper;
import com.vallanex.download.model.EventBusMessage;
import com.vallanex.download.parser.app.entity.DownloadInfo;
import com.vallanex.download.parser.app.util.FileUtil;
import com.vallanex.download.tool.NetWorkHelper;

import java.util.ArrayList;
import java.util.List;

import net.lucode.hackware.magicindicator.MagicIndicator;
import net.lucode.hackware.magicindicator.buildins.UIUtil;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.SimplePagerTitleView;

import org.greenrobot.eventbus.EventBus;

public class DownloadFg extends BaseFragment implements BaseActivity.OnBackListener {

    @BindView(R.id.fg_download_vp)
    ViewPager mVp;
    @BindView(R.id.fg_new_d_m_iv)
    ImageView mMenuIv;
    @BindView(R.id.title_left_iv)
    ImageView mBackIv;
    @BindView(R.id.magic_indicator6)
    MagicIndicator mMagicIndicator;

    /**
     * Created anew on each initVP call and held so the adapter can return them: position 0 is
     * mDownloadingFg, position 1 is mCompleteFg.
     */
    private DownloadingFG mDownloadingFg;
    private CompleteFg mCompleteFg;

    /**
     * Read only in initData, so setbShowBack must be called before the fragment's data setup runs
     * for the back icon to reflect it.
     */
    private boolean bShowBack = false;

    @Override
    protected int getContentId() {
        return R.layout.fg_download;
    }

    public void setbShowBack(boolean bShowBack) {
        this.bShowBack = bShowBack;
    }

    /**
     * Returns early when detached, since the color lookups need the activity. Otherwise the status
     * bar takes the theme's bgCard color and the isLightStatusBar flag, with true passed as the
     * fallback.
     */
    @Override
    public void applyStatusBarForThisFragment() {
        if (getActivity() == null) return;
        int color = ThemeUtils.color(getActivity(), R.attr.bgCard);
        StatusBarUtil.setStatusBarColor(getActivity(), color);
        StatusBarUtil.setStatusBarDarkTheme(getActivity(), ThemeUtils.bool(getActivity(), R.attr.isLightStatusBar, true));
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        if (bShowBack) {
            mBackIv.setVisibility(View.VISIBLE);
        } else {
            mBackIv.setVisibility(View.GONE);
        }
    }

    @Override
    public void initView() {
        initVP();
        initMagicIndicator();
    }

    @Override
    public void initListen() {
        mBackIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishes the whole host activity, not just this fragment.
                getActivity().finish();
            }
        });
        mMenuIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<String> list = new ArrayList<>();
                // currentItem is captured here and reused in the delete Runnable. The delete
                // therefore targets the tab that was open when the menu was tapped, even if the
                // pager moves afterwards.
                int currentItem = mVp.getCurrentItem();
                if (currentItem == 0) {
                    list.add("全部开始");
                    list.add("全部暂停");
                    list.add("全部删除");
                } else {
                    list.add("全部删除");
                }

                // The dialog hands back the chosen label. The switch below matches it against the
                // same literals added to list, so the two sets of strings must stay identical.
                new ItemSelectDialog(getContext(), list, new NetWorkHelper.INetCallBack() {
                    @Override
                    public void onResponse(String blockInfo) throws Exception {
                        // Reads every stored download regardless of tab. Start all and pause all
                        // act on this full list, and delete all on tab 0 uses it too.
                        List<DownloadInfo> downloadData = DBDownloadHelper.getInstance().getDownloadData();
                        switch (blockInfo) {
                            case "全部开始":
                                // Only records whose status is exactly "pause" are moved to
                                // "loading" and re-queued. Records in any other status are left
                                // alone.
                                for (DownloadInfo info : downloadData) {
                                    if (info.getStatus().equals("pause")) {
                                        info.setStatus("loading");
                                        DownloadInit.downloadManager.addTask(info);
                                    }
                                }
                                break;
                            case "全部暂停":
                                pauseAll(downloadData);
                                break;
                            case "全部删除":
                                // The deletion work is wrapped in this Runnable and handed to
                                // DeleteConfirmDialog with a title and message, so none of it runs
                                // inside the menu callback itself.
                                DeleteConfirmDialog.show(getContext(), "全部删除", "将删除当前列表中的任务记录和本地文件。", new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            List<DownloadInfo> deleteList;
                                            // On tab 0, every stored record is deleted and the
                                            // manager's tasks are dropped first. On tab 1, only
                                            // getCompleteData's records are deleted and the
                                            // manager is not called.
                                            if (currentItem == 0) {
                                                deleteList = downloadData;
                                                DownloadInit.downloadManager.deleteAllTask();
                                            } else {
                                                deleteList = DBDownloadHelper.getInstance().getCompleteData();
                                            }

                                            for (DownloadInfo delinfo : deleteList) {
                                                // A subtitle task keeps its video's save path: it goes as
                                                // its row's delete does, the video stays.
                                                if (delinfo.isZm()) {
                                                    CommonUtils.UIDelete(delinfo);
                                                    continue;
                                                }
                                                // Each ordinary record loses its database row by
                                                // task id first, then its file at getFileSavePath.
                                                DBDownloadHelper.getInstance().delete(delinfo.getTaskId());
                                                FileUtil.deleteFile(delinfo.getFileSavePath());
                                            }
                                            // Posts code 1101 once after the loop, not once per
                                            // record, so subscribers see one event for the whole
                                            // batch.
                                            EventBus.getDefault().post(new EventBusMessage(1101));
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                                break;
                            default:
                                break;
                        }
                    }
                }).show();
            }
        });
    }

    /**
     * Titles must stay in the same order as fragmentList in initVP, because a title's index is
     * passed straight to setCurrentItem.
     */
    private void initMagicIndicator() {
        List<String> mDataList = new ArrayList<>();
        mDataList.add("下载中");
        mDataList.add("已完成");
        mMagicIndicator.setBackgroundColor(ThemeUtils.color(getContext(),R.attr.bgCard));

        CommonNavigator commonNavigator = new CommonNavigator(getContext());
        commonNavigator.setAdapter(new CommonNavigatorAdapter() {
            @Override
            public int getCount() {
                return mDataList == null ? 0 : mDataList.size();
            }

            @Override
            public IPagerTitleView getTitleView(Context context, final int index) {
                SimplePagerTitleView simplePagerTitleView = new ScaleTransitionPagerTitleView(context);
                simplePagerTitleView.setText(mDataList.get(index));
                simplePagerTitleView.setTextSize(24);
                simplePagerTitleView.setNormalColor(ThemeUtils.color(context, R.attr.textSecondary));
                simplePagerTitleView.setSelectedColor(ThemeUtils.color(context, R.attr.textPrimary));
                simplePagerTitleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mVp.setCurrentItem(index);
                    }
                });
                return simplePagerTitleView;
            }

            @Override
            public IPagerIndicator getIndicator(Context context) {
                LinePagerIndicator indicator = new LinePagerIndicator(context);
                // MODE_EXACTLY draws the line at the fixed 12dp width below rather than the
                // title's width. With a 6dp height and a 3dp radius, half the height, the ends are
                // fully rounded into a pill.
                indicator.setMode(LinePagerIndicator.MODE_EXACTLY);
                indicator.setLineHeight(UIUtil.dip2px(context, 6));
                indicator.setLineWidth(UIUtil.dip2px(context, 12));
                indicator.setRoundRadius(UIUtil.dip2px(context, 3));
                indicator.setStartInterpolator(new AccelerateInterpolator());
                indicator.setEndInterpolator(new DecelerateInterpolator(2.0f));
                indicator.setColors(ThemeUtils.color(context, R.attr.colorBrand));
                return indicator;
            }
        });
        mMagicIndicator.setNavigator(commonNavigator);
    }

    @Override
    public void processLogic() throws Exception {

    }

    /**
     * Builds new child fragments on each call and hands them to a FragmentPagerAdapter on the
     * child fragment manager, so the pages belong to this fragment rather than to the activity.
     */
    public void initVP() {
        final List<Fragment> fragmentList = new ArrayList<>();
        mDownloadingFg = new DownloadingFG();
        mCompleteFg = new CompleteFg();
        fragmentList.add(mDownloadingFg);
        fragmentList.add(mCompleteFg);
        FragmentPagerAdapter adapter = new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return fragmentList.get(position);
            }

            @Override
            public int getCount() {
                return fragmentList.size();
            }
        };
        mVp.setAdapter(adapter);
        // setOnPageChangeListener holds a single listener and replaces any earlier one. The
        // indicator follows swipes only through this forwarding.
        mVp.setOnPageChangeListener(new MyPageChangeListener());
    }


    @Override
    public boolean onBackPressed() {
        // Never consumes the back press itself.
        return false;
    }

    /**
     * Skips tasks already paused, and subtitle tasks, which the server makes and which have no
     * pause. The paused status is saved after cancelTask, which leaves the task's thread no later
     * save, so the stored record reads pause once the task stops.
     */
    public void pauseAll(List<DownloadInfo> data) {
        for (DownloadInfo info : data) {
            if (!info.getStatus().equals("pause") && !info.isZm()) {
                info.setStatus("pause");
                DownloadInit.downloadManager.cancelTask(info.getTaskId());
                DBDownloadHelper.getInstance().addOrUpdate(info);
            }
        }
    }


    /**
     * Passes each of the three ViewPager callbacks unchanged to mMagicIndicator, so the indicator
     * tracks drags, settled pages and scroll state. Title clicks go the other way, through
     * setCurrentItem.
     */
    public class MyPageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            mMagicIndicator.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }

        @Override
        public void onPageSelected(int position) {
            mMagicIndicator.onPageSelected(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            mMagicIndicator.onPageScrollStateChanged(state);
        }
    }
}
