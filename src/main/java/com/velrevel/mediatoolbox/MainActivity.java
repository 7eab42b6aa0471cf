/*
 * Builds the main screen as three swipeable pages in a ViewPager linked to a TabLayout, then
 * labels the tabs from a string array. It also receives tool picks from ToolsFragment and starts
 * ToolActivity, passing the picked id as an extra.
 */
package com.velrevel.mediatoolbox;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import com.velrevel.mediatoolbox.ui.FragmentTabsAdapter;
import com.velrevel.mediatoolbox.ui.HistoriesFragment;
import com.velrevel.mediatoolbox.ui.SettingsFragment;
import com.velrevel.mediatoolbox.ui.ToolsFragment;

/**
 * Launcher: tabs with the tools dashboard, the history and the settings. A picked tool opens in
 * ToolActivity.
 */
public class MainActivity extends AppCompatActivity implements ToolsFragment.OnActionToolSelectedListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        FragmentTabsAdapter adapter = new FragmentTabsAdapter(getSupportFragmentManager());
        adapter.addFragment(ToolsFragment.newInstance());
        adapter.addFragment(HistoriesFragment.newInstance());
        adapter.addFragment(SettingsFragment.newInstance());
        ViewPager pager = findViewById(R.id.pager);
        // A limit of 2 keeps all three pages alive from any position, so swiping never rebuilds a
        // page's fragment views.
        pager.setOffscreenPageLimit(2);
        pager.setAdapter(adapter);
        TabLayout tabs = findViewById(R.id.tabs);
        tabs.setupWithViewPager(pager);
        // Titles are set after setupWithViewPager, which fills the tabs from the adapter. The
        // array must have no more entries than the three tabs, because getTabAt returns null past
        // the last tab.
        String[] titles = getResources().getStringArray(R.array.tab_titles);
        for (int i = 0; i < titles.length; i++) {
            tabs.getTabAt(i).setText(titles[i]);
        }
    }

    @Override
    public void onSelectedTool(int toolId) {
        startActivity(new Intent(this, ToolActivity.class).putExtra(ToolActivity.EXTRA_TOOL_ID, toolId));
    }
}
