/*
 * Hosts the help screen. On creation it sets the action bar title and adds the help options
 * fragment to the container, unless a fragment with that tag already exists. Back presses are
 * offered first to the manual fragment field, and only fall through to the default handling if
 * that fragment does not consume them. Leaving the screen plays fade and slide-down animations.
 */
package com.talvefen.liferpgmissions;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class HelpActivity extends BaseActivity {
    private FragmentManager mFragmentManager;
    private WebViewFragment mManualFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set activity title
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.help);
        }
        loadHelpSection();
    }

    @Override
    public void overrideTransition() {
        super.overrideTransition();
        // The base transition runs first, then the fade-in entry and slide-down exit animations
        // are set.
        overridePendingTransition(R.anim.fade_in, R.anim.slide_down_to_bottom);
    }

    private void loadHelpSection() {
        // Get the fragment manager
        mFragmentManager = getSupportFragmentManager();
        // The fragment manager restores earlier fragments when the activity is recreated, for
        // example after rotation, so without this check a second options fragment would be
        // stacked.
        if (mFragmentManager.findFragmentByTag("help_options_fragment_tag") != null)
            return;
        // Start a new transaction
        FragmentTransaction transaction = mFragmentManager.beginTransaction();

        // Load main help options fragment
        transaction.add(R.id.containerLayout, HelpOptionsFragment.newInstance(), "help_options_fragment_tag");

        transaction.commit();
    }

    @Override
    public void onBackPressed() {
        boolean internalHandled = true;
        // Chain onBackPressed to manual fragment
        if (mManualFragment != null) {
            // A true result means the fragment consumed the press, and that suppresses the default
            // back handling.
            internalHandled = !mManualFragment.onBackPressed();
        }

        if (internalHandled) {
            super.onBackPressed();
        }
    }
}
