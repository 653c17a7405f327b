package com.lormevio.accounting.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.lormevio.accounting.jz.BaseStateFragment;

/**
 * The main screen's tabs: one fragment per class name, in the given order. The selected page is
 * given focus (a BaseStateFragment inflates its content on its first focus); a page that a drag
 * brings into view for the first time is given focus as it appears.
 */
public class MainPagerAdapter extends FragmentPagerAdapter {

    private final Context context;
    private final String[] fragmentClassNames;
    private final Fragment[] fragments;

    public MainPagerAdapter(Context context, FragmentManager fm, String[] fragmentClassNames) {
        super(fm);
        this.context = context;
        this.fragmentClassNames = fragmentClassNames;
        this.fragments = new Fragment[fragmentClassNames.length];
    }

    @Override
    public Fragment getItem(int position) {
        return Fragment.instantiate(context, fragmentClassNames[position]);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The pager may hand back a fragment restored by the FragmentManager, so keep whichever
        // one it returns.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        fragments[position] = fragment;
        return fragment;
    }

    @Override
    public int getCount() {
        return fragmentClassNames.length;
    }

    public void onPageScrolled(int position, float offset) {
        // While dragging, the page right of position comes into view.
        if (offset > 0 && position + 1 < fragments.length) {
            Fragment next = fragments[position + 1];
            if (next instanceof BaseStateFragment && !((BaseStateFragment) next).isHadFocused()) {
                ((BaseStateFragment) next).setNowHasFocus(true);
            }
        }
    }

    public void onPageSelected(int position) {
        for (int i = 0; i < fragments.length; i++) {
            if (fragments[i] instanceof BaseStateFragment) {
                ((BaseStateFragment) fragments[i]).setNowHasFocus(i == position);
            }
        }
    }
}
