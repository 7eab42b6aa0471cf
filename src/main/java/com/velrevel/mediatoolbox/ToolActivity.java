/*
 * Shows one tool fragment in the content area, chosen from the intent's tool id. It asks that
 * fragment whether a back press may leave the activity.
 */
package com.velrevel.mediatoolbox;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import com.velrevel.mediatoolbox.ui.DirectStreamFragment;
import com.velrevel.mediatoolbox.ui.ToolsFragment;
import com.velrevel.mediatoolbox.ui.VideoDownloadFragment;

/**
 * Hosts the tool picked on the dashboard and hands back presses to the tool first.
 */
public class ToolActivity extends AppCompatActivity {
    public static final String EXTRA_TOOL_ID = "tool_id";
    private Fragment tool;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a configuration change the fragment manager restores the tool, so it is looked up
        // first; adding it again would stack a second copy.
        tool = getSupportFragmentManager().findFragmentById(android.R.id.content);
        if (tool == null) {
            // Only TOOL_ID_SECOND opens the video downloader. A missing extra defaults to
            // TOOL_ID_FIRST, and it and any other id open the direct stream tool.
            if (getIntent().getIntExtra(EXTRA_TOOL_ID, ToolsFragment.TOOL_ID_FIRST) == ToolsFragment.TOOL_ID_SECOND) {
                tool = new VideoDownloadFragment();
                getSupportFragmentManager().beginTransaction().add(android.R.id.content, tool, VideoDownloadFragment.TAG).commit();
            } else {
                tool = new DirectStreamFragment();
                getSupportFragmentManager().beginTransaction().add(android.R.id.content, tool, DirectStreamFragment.TAG).commit();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The default back handling runs only when the tool returns true.
        boolean exit = tool instanceof DirectStreamFragment
                ? ((DirectStreamFragment) tool).onBackPressed()
                : ((VideoDownloadFragment) tool).handleBackPressed();
        if (exit) {
            super.onBackPressed();
        }
    }
}
