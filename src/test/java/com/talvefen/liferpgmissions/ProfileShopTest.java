/*
 * Robolectric tests that drive MainActivity through the profile section, the shop section and the
 * weekly points chart, checking both what the views show and what DatabaseAdapter has stored. Each
 * test starts from a database reset in openDatabase, launches the activity with MapTest.start,
 * switches sections through the navigation spinner and calls MapTest.settle so queued main-looper
 * work runs before any assertion. The type helper advances the clock past the profile's save
 * delay, so a delayed write has landed before the database is read. The shop tests build
 * ProductDetails by reflection and pass them, with a purchase list, straight into the activity's
 * billing callback instead of querying billing.
 */
package com.talvefen.liferpgmissions;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.github.mikephil.charting.charts.LineChart;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Constructor;
import java.time.Duration;
import java.util.Arrays;

/** The profile section, the shop with the billing state, and the weekly points chart. */
@RunWith(RobolectricTestRunner.class)
public class ProfileShopTest {
    /**
     * Reopened before each test; the tests read what the activity saved through it, so it must
     * reach the same storage the activity writes.
     */
    private DatabaseAdapter mDb;

    @Before
    public void openDatabase() {
        // Reset comes before open, so each test opens the database anew rather than reusing one
        // opened by an earlier test.
        mDb = new DatabaseAdapter(RuntimeEnvironment.getApplication());
        mDb.resetDatabaseSingleton();
        mDb.open();
    }

    /**
     * Returns whichever fragment fills the section container, or null when none does, so tests can
     * check which section a click or spinner pick brought up.
     */
    private static Fragment section(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.sectionContainer);
    }

    /**
     * Robolectric's main looper runs delayed posts only as its clock is moved, so without the 600
     * ms idle a pending save would never run and getProfileString would still return the old
     * value; 600 ms must stay longer than the app's save delay.
     */
    private static void type(MainActivity activity, int editText, String text) {
        ((EditText) activity.findViewById(editText)).setText(text);
        // Saves wait for a pause in typing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    /**
     * Tapping the avatar frame opens the profile section; typed text must reach both storage and
     * the header, and survive the section being rebuilt.
     */
    @Test
    public void nameAndTitleTypedInTheProfileAreSavedAndShownInTheHeader() throws Exception {
        MainActivity activity = MapTest.start();
        activity.findViewById(R.id.avatarFrameLayout).performClick();
        MapTest.settle();
        assertTrue(section(activity) instanceof UserDetailsFragment);

        type(activity, R.id.profileNameEditText, "Ada");
        type(activity, R.id.profileTitleEditText, "Explorer");
        assertEquals("Ada", mDb.getProfileString("name"));
        assertEquals("Explorer", mDb.getProfileString("title"));
        assertEquals("Ada", ((TextView) activity.findViewById(R.id.userNameDisplayText)).getText().toString());
        assertEquals("Explorer", ((TextView) activity.findViewById(R.id.userTitleDisplayText)).getText().toString());

        // Picking section 0 first makes the next pick a real change, so the profile section is
        // built again and its name field is filled from storage rather than from the old views.
        activity.mNavigationSpinner.setSelection(0);
        activity.mNavigationSpinner.setSelection(MainActivity.SECTION_PROFILE);
        MapTest.settle();
        assertEquals("Ada", ((EditText) activity.findViewById(R.id.profileNameEditText)).getText().toString());
    }

    /**
     * Checks that a pending name save is not lost when the title edit starts its own delay: only
     * one wait covers both edits.
     */
    @Test
    public void aNameTypedJustBeforeTheTitleIsSavedToo() throws Exception {
        MainActivity activity = MapTest.start();
        activity.mNavigationSpinner.setSelection(MainActivity.SECTION_PROFILE);
        MapTest.settle();

        // The title follows the name within the save delay.
        ((EditText) activity.findViewById(R.id.profileNameEditText)).setText("Ada");
        type(activity, R.id.profileTitleEditText, "Explorer");
        assertEquals("Ada", mDb.getProfileString("name"));
        assertEquals("Explorer", mDb.getProfileString("title"));
    }

    @Test
    public void textTypedJustBeforeLeavingTheProfileIsSaved() throws Exception {
        MainActivity activity = MapTest.start();
        activity.mNavigationSpinner.setSelection(MainActivity.SECTION_PROFILE);
        MapTest.settle();

        // The section is left at once, before the save delay ends.
        ((EditText) activity.findViewById(R.id.profileTitleEditText)).setText("Pilot");
        // The spinner moves on right after the edit, while its save is still delayed.
        activity.mNavigationSpinner.setSelection(0);
        MapTest.settle();
        // Idling after the section is gone lets any save still queued run; the assertion shows the
        // title is stored even though the profile views no longer show.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals("Pilot", mDb.getProfileString("title"));
    }

    @Test
    public void theAvatarComesFromTheIconGridWhileTheCustomPhotoStaysLocked() throws Exception {
        MainActivity activity = MapTest.start();
        activity.mNavigationSpinner.setSelection(MainActivity.SECTION_PROFILE);
        MapTest.settle();

        activity.findViewById(R.id.profileAvatarImageView).performClick();
        MapTest.settle();
        // The icon picker is a DialogFragment on the activity's manager, found by its tag.
        Dialog dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("select_icon_dialog")).getDialog();
        GridView grid = dialog.findViewById(R.id.iconGridView);
        // The first grid item's filename is read before the click so the assertion compares with
        // exactly what the grid offered.
        String icon = ((MissionIcon) grid.getAdapter().getItem(0)).getFilename();
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        MapTest.settle();
        assertEquals(icon, mDb.getProfileString("avatar"));
        // Picking an icon also ticks the show-avatar box.
        assertTrue(((UserDetailsFragment) section(activity)).mShowAvatarCheckBox.isChecked());

        // Billing is unavailable here, so the custom avatar is not owned: the photo picker stays shut.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_EXTERNAL_STORAGE);
        // Permissions are granted just before, so the refusal can only come from the item not
        // being owned, not from a missing permission.
        activity.findViewById(R.id.setCustomAvatarButton).performClick();
        MapTest.settle();
        assertEquals(activity.getString(R.string.item_not_owned), ShadowToast.getTextOfLatestToast());
        // No started activity means the photo picker intent was never sent.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * When the filter text matches no icon, the grid's empty view is what gets tapped, and that
     * tap stores the typed text itself as the avatar.
     */
    @Test
    public void anEmojiTypedInTheAvatarPickerBecomesTheAvatar() throws Exception {
        MainActivity activity = MapTest.start();
        activity.mNavigationSpinner.setSelection(MainActivity.SECTION_PROFILE);
        MapTest.settle();
        activity.findViewById(R.id.profileAvatarImageView).performClick();
        MapTest.settle();
        Dialog dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("select_icon_dialog")).getDialog();
        ((EditText) dialog.findViewById(R.id.iconsFilterEditText)).setText("\uD83D\uDE00");
        MapTest.settle();
        dialog.findViewById(R.id.iconGridViewEmptyText).performClick();
        MapTest.settle();
        assertEquals("\uD83D\uDE00", mDb.getProfileString("avatar"));
    }

    @Test
    public void withBillingUnavailableTheShopShowsNothingToBuy() throws Exception {
        MainActivity activity = MapTest.start();
        // Position 5 of the spinner is the shop section.
        activity.mNavigationSpinner.setSelection(5);
        MapTest.settle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.shopListEmptyText).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.shopListRecyclerView).getVisibility());
        // With billing unavailable neither paid feature flag is set.
        assertFalse(activity.mIsMapEnabled || activity.mIsCustomAvatarEnabled);
    }

    /**
     * Builds ProductDetails through its non-public String constructor, from JSON that uses the id
     * as productId, title and name and gives a one-time offer of 990000 micros, that is 0.99, in
     * EUR with the formatted text the shop row should show.
     */
    private static ProductDetails product(String id) throws Exception {
        Constructor<ProductDetails> constructor = ProductDetails.class.getDeclaredConstructor(String.class);
        constructor.setAccessible(true);
        return constructor.newInstance("{\"productId\":\"" + id + "\",\"type\":\"inapp\",\"title\":\"" + id
                + "\",\"name\":\"" + id + "\",\"description\":\"\",\"oneTimePurchaseOfferDetails\":"
                + "{\"priceAmountMicros\":990000,\"priceCurrencyCode\":\"EUR\",\"formattedPrice\":\"0,99 €\"}}");
    }

    @Test
    public void theShopMarksOnlyTheItemsAPurchaseOwns() throws Exception {
        MainActivity activity = MapTest.start();
        activity.mNavigationSpinner.setSelection(5);
        MapTest.settle();
        // The test's own purchase: the map is owned, the custom avatar is not.
        activity.mProductDetails = Arrays.asList(product("custom_avatar"), product("map"));
        // The callback is given an OK result and one purchase for the map only; the purchase JSON
        // is built inline and its signature is empty.
        activity.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
                Arrays.asList(new Purchase("{\"productId\":\"map\",\"purchaseState\":0,\"purchaseToken\":\"t\",\"acknowledged\":true}", "")));
        MapTest.settle();

        RecyclerView list = activity.findViewById(R.id.shopListRecyclerView);
        // Two products give two rows, in the order of mProductDetails: position 0 is the avatar,
        // position 1 the map.
        assertEquals(2, list.getAdapter().getItemCount());
        View avatarRow = list.findViewHolderForAdapterPosition(0).itemView;
        View mapRow = list.findViewHolderForAdapterPosition(1).itemView;
        // The row reads "Custom avatar" although the product title is custom_avatar, so the shown
        // name comes from the app's own text, not the product title.
        assertEquals("Custom avatar", ((TextView) avatarRow.findViewById(R.id.shopItemNameTextView)).getText().toString());
        // The ownership indicator shows only on the row whose product appears in a purchase.
        assertEquals(View.GONE, avatarRow.findViewById(R.id.shopItemPropertyIndicatorTextView).getVisibility());
        assertEquals(View.VISIBLE, mapRow.findViewById(R.id.shopItemPropertyIndicatorTextView).getVisibility());
        // The price shown is the offer's formattedPrice string as given.
        assertEquals("0,99 €", ((TextView) mapRow.findViewById(R.id.shopItemCostTextView)).getText().toString());
    }

    /**
     * Adds a completed one-time mission; timeDone fills two of the constructor's time arguments,
     * and the chart buckets points by the day it was done.
     */
    private long addCompleted(String title, int difficulty, int urgency, long timeDone) {
        return mDb.addMission(new Mission(true, 0, title, "", difficulty, urgency, 0, timeDone,
                0, timeDone, "Once", "", "", 1, 0, 0, 0, false, false));
    }

    @Test
    public void theChartShowsEachDaysPointsAndATappedDayListsItsMissions() throws Exception {
        long now = System.currentTimeMillis();
        // Missions are stored before the activity starts, so the chart reads them on its first
        // load.
        addCompleted("Run", 10, 20, now);   // 10 * 20 / 2 = 100 points
        addCompleted("Read", 20, 10, now);  // 100 points
        addCompleted("Cook", 10, 10, new DateTime(now).minusDays(1).getMillis()); // 50 points
        MainActivity activity = MapTest.start();
        activity.mNavigationSpinner.setSelection(7);
        MapTest.settle();

        LineChart chart = activity.findViewById(R.id.weeklyPointsLineChart);
        // Seven entries, one per day, with today last at index 6: Run and Read give 100 + 100 =
        // 200, and yesterday's Cook gives 50 at index 5.
        assertEquals(7, chart.getData().getDataSets().get(0).getEntries().size());
        assertEquals(200f, chart.getData().getDataSets().get(0).getEntries().get(6).getVal(), 0f);
        assertEquals(50f, chart.getData().getDataSets().get(0).getEntries().get(5).getVal(), 0f);

        long t = SystemClock.uptimeMillis();
        // An ACTION_UP at x = width - 1, y = 10 lands on the rightmost entry, today, and the
        // chart's tap opens the missions dialog in the section's child fragment manager.
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, chart.getWidth() - 1, 10, 0));
        MapTest.settle();
        Dialog dialog = ((DialogFragment) section(activity).getChildFragmentManager()
                .findFragmentByTag("tag_view_missions_dialog_fragment")).getDialog();
        ListView missions = dialog.findViewById(R.id.parentMissionFilterListView);
        // Only the two missions done today are listed; Cook, done yesterday, is left out.
        assertEquals(2, missions.getAdapter().getCount());
    }
}
