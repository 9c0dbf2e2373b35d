/*
 * Shows the app's help manual as a web page inside a WebViewFragment under a help-titled action
 * bar, and passes back presses to that fragment so in-page navigation is undone before the
 * activity closes.
 */
package com.talvefen.liferpgmissions;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class ManualActivity extends BaseActivity {
    private WebViewFragment mManualFragment;
    private FragmentManager mFragmentManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The action bar can be absent depending on the theme, so the title is set only when one
        // exists.
        if (getSupportActionBar() != null)
            getSupportActionBar().setTitle(R.string.help);

        loadHelpSection();
    }

    @Override
    public void overrideTransition() {
        super.overrideTransition();
    }

    private void loadHelpSection() {
        mFragmentManager = getSupportFragmentManager();
        // After a configuration change the fragment manager restores the earlier fragment under
        // this tag, and reusing it keeps a second copy from being stacked in the container.
        mManualFragment = (WebViewFragment) mFragmentManager.findFragmentByTag("manual_fragment_tag");
        if (mManualFragment != null)
            return;
        FragmentTransaction transaction = mFragmentManager.beginTransaction();
        mManualFragment = WebViewFragment.newInstance("https://docs.google.com/document/d/1jYxOkg6jTw6ZNnYK9foVYLUwCDDRflpSYrSUJNeLnkI/pub");
        transaction.add(R.id.containerLayout, mManualFragment, "manual_fragment_tag");

        transaction.commit();
    }

    @Override
    public void onBackPressed() {
        // Let the fragment handle back navigation first; leave only if it did not
        if(mManualFragment != null ? !mManualFragment.onBackPressed() : true)
            super.onBackPressed();
    }
}
