/*
 * Backs a view pager with an in-order list of fragments, where each page position returns the
 * fragment added at that index.
 */
package com.velrevel.mediatoolbox.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class FragmentTabsAdapter extends FragmentPagerAdapter {
    private final List<Fragment> fragments = new ArrayList<>();

    public FragmentTabsAdapter(FragmentManager manager) {super(manager); }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    /**
     * Appends to the end, so the order of calls sets the tab order; nothing here tells the pager
     * that the count changed.
     */
    public void addFragment(Fragment fragment) {
        fragments.add(fragment);
    }
}
