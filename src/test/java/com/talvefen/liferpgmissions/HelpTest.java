/*
 * Opens the help screen from the main menu and checks where each of its options leads, then builds
 * the manual and credits screens directly. Started activities are read back from Robolectric's
 * shadow rather than launched, so each option click is checked by the intent it produces.
 */
package com.talvefen.liferpgmissions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import jonathanfinerty.once.Once;

/** The help screens: the options list, the manual, the credits. */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {

    @Test
    public void theMainMenuOpensHelpAndItsOptionsOpenEachScreen() {
        Once.markDone(MainActivity.ONCE_SHOW_ONBOARDING);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Clicking the menu item only records the intent; HelpActivity is then built from that
        // recorded intent.
        shadowOf(main).clickMenuItem(R.id.action_help);
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView options = help.findViewById(R.id.helpOptionsListView);

        String[] opened = new String[5];
        // Each click records the started intent: one aimed at an activity in the app gives its
        // short class name, one handled outside the app gives its action.
        for (int i = 0; i < 5; i++) {
            options.performItemClick(null, i, i);
            Intent intent = shadowOf(help).getNextStartedActivity();
            opened[i] = intent.getComponent() != null
                    ? intent.getComponent().getShortClassName() : intent.getAction();
        }
        // Options 1 to 3 open ACTION_VIEW intents and go outside the app; only the first and last
        // start screens of the app.
        assertArrayEquals(new String[]{".ManualActivity", Intent.ACTION_VIEW, Intent.ACTION_VIEW,
                Intent.ACTION_VIEW, ".LicensesActivity"}, opened);

        // The sixth option opens a dialog in place instead of starting an activity.
        options.performItemClick(null, 5, 5);
        TextView version = ShadowDialog.getLatestDialog().findViewById(R.id.versionInfoText);
        assertEquals("Version 2.3.5", version.getText().toString());

        help.onBackPressed();
        assertTrue(help.isFinishing());
    }

    @Test
    public void manualShowsThePageAndCreditsListTheLibraries() {
        ManualActivity manual = Robolectric.buildActivity(ManualActivity.class).setup().get();
        ViewGroup container = manual.findViewById(R.id.containerLayout);
        // The manual page is a WebView added as the first child of the container, not part of the
        // layout file.
        WebView page = (WebView) container.getChildAt(0);
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("https://docs.google.com/"));
        manual.onBackPressed();
        assertTrue(manual.isFinishing());

        LicensesActivity credits = Robolectric.buildActivity(LicensesActivity.class).setup().get();
        container = credits.findViewById(R.id.containerLayout);
        // The credits are a TextView wrapped in a ScrollView, also added as the container's first
        // child.
        TextView text = (TextView) ((ScrollView) container.getChildAt(0)).getChildAt(0);
        assertTrue(text.getText().toString().contains("Advanced RecyclerView, by Haruki Hasegawa"));
    }
}
