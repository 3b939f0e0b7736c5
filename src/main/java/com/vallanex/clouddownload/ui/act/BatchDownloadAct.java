/*
 * Hosts the batch-download pages in a ViewPager under a tab indicator in the title bar. Titles and
 * fragments live in two lists that initData fills together. The pager adapter reads the fragment
 * list and the indicator adapter reads the title list, so position i in one list must match
 * position i in the other. ViewPagerHelper then keeps the indicator and the pager on the same page
 * whichever one the user moves.
 */
package com.vallanex.clouddownload.ui.act;

import android.content.Context;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;

import com.vallanex.clouddownload.R;
import com.vallanex.clouddownload.ui.base.BaseActivity;
import com.vallanex.clouddownload.ui.fg.BatchWebFg;
import com.vallanex.clouddownload.utils.ThemeUtils;

import java.util.ArrayList;
import java.util.List;

import net.lucode.hackware.magicindicator.MagicIndicator;
import net.lucode.hackware.magicindicator.ViewPagerHelper;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.SimplePagerTitleView;

/**
 * 批量下载：标题栏的页签切换下面的页（网页批量 BatchWebFg）。
 */
public class BatchDownloadAct extends BaseActivity {
    @BindView(R.id.magic_indicator6)
    MagicIndicator mMagicIndicator;
    @BindView(R.id.fg_batch_vp)
    ViewPager mVp;
    @BindView(R.id.title_left_iv)
    ImageView mBackIv;

    /**
     * Parallel to mFragments. Add a title and its fragment together, or the tabs and pages fall
     * out of step.
     */
    private final List<String> mTitles = new ArrayList<>();
    private final List<Fragment> mFragments = new ArrayList<>();

    @Override
    protected int getContentId() {
        return R.layout.ac_batch_download;
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        mTitles.add("网页批量");
        mFragments.add(new BatchWebFg());
    }

    @Override
    public void initView() {
        // Both adapters read the lists when asked for counts and items, so the lists must already
        // be filled when this runs.
        mVp.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Returns the instance created in initData instead of building a new fragment on
                // each call.
                return mFragments.get(position);
            }

            @Override
            public int getCount() {
                return mFragments.size();
            }
        });
        // Builds one title view for each entry and a line indicator under the selected title.
        CommonNavigator commonNavigator = new CommonNavigator(this);
        commonNavigator.setAdapter(new CommonNavigatorAdapter() {
            @Override
            public int getCount() {
                return mTitles.size();
            }

            @Override
            public IPagerTitleView getTitleView(Context context, int index) {
                SimplePagerTitleView titleView = new SimplePagerTitleView(context);
                titleView.setText(mTitles.get(index));
                // The colors come from theme attributes, so they follow the current theme.
                titleView.setNormalColor(ThemeUtils.color(context, R.attr.textSecondary));
                titleView.setSelectedColor(ThemeUtils.color(context, R.attr.textPrimary));
                // Tapping a tab moves the pager. The captured index is that tab's own position.
                titleView.setOnClickListener(v -> mVp.setCurrentItem(index));
                return titleView;
            }

            @Override
            public IPagerIndicator getIndicator(Context context) {
                LinePagerIndicator indicator = new LinePagerIndicator(context);
                // The line takes the brand color from the theme.
                indicator.setColors(ThemeUtils.color(context, R.attr.colorBrand));
                return indicator;
            }
        });
        mMagicIndicator.setNavigator(commonNavigator);
        // Forwards pager scrolls and page changes to the indicator, so swiping also moves the tab
        // highlight.
        ViewPagerHelper.bind(mMagicIndicator, mVp);
    }

    @Override
    public void initListen() {
        // The back arrow only closes this screen.
        mBackIv.setOnClickListener(v -> finish());
    }

    @Override
    public void processLogic() {

    }
}
