package com.talvefen.liferpgmissions;

import android.os.Bundle;

/**
 * Hosts SettingsFragment. The fragment sets result 5 when the missions changed.
 */
public class SettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle(R.string.settings);

        // SettingsFragment is a framework fragment, so the framework manager holds it.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.containerLayout, new SettingsFragment())
                    .commit();
        }
    }

    @Override
    public int getActivityIdentifier() {
        return ACTIVITY_SETTINGS;
    }
}
