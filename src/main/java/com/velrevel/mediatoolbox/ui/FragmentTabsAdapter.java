package com.velrevel.mediatoolbox.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.r;
import android.support.v4.app.u;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages are served in the order they are added; add them all before the adapter is attached.
 */
public class FragmentTabsAdapter extends u {
    private final List<Fragment> fragments = new ArrayList<>();

    public FragmentTabsAdapter(r manager) {super(manager); }

    @Override
    public Fragment a(int position) {
        return fragments.get(position);
    }

    @Override
    public int b() {
        return fragments.size();
    }

    public void addFragment(Fragment fragment) {
        fragments.add(fragment);
    }
}
