/*
 * Serves a fixed list of fragments to a ViewPager, one page per list entry, in list order.
 */
package com.vallanex.clouddownload.utils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

/** ViewPager 的页面就是给定的 Fragment 列表 */
public class MyFragmentPageAdapter extends FragmentPagerAdapter {

    /**
     * Held by reference, not copied, so the page count follows later changes to the caller's list.
     */
    private List<Fragment> fragmentList;

    public MyFragmentPageAdapter(FragmentManager fm, List<Fragment> fragmentList) {
        // With this behavior only the visible page's fragment reaches the resumed state; the
        // others stop at started.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.fragmentList = fragmentList;
    }

    @Override
    public Fragment getItem(int position) {
        return fragmentList.get(position);
    }

    @Override
    public int getCount() {
        return fragmentList.size();
    }
}
