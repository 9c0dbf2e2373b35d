/*
 * Robolectric tests of the rewards section picked from the navigation spinner: adding a reward
 * from the floating button, claiming rewards into the inventory with point and stock checks,
 * undoing claims and deletes, sorting by cost, renaming a category tab, setting an icon, and
 * pressing back while categories are still loading. Rewards are seeded through DatabaseAdapter
 * before start launches MainActivity, open picks spinner position 2, and rows are found through
 * the fragment's mRewards list and its RecyclerView. Because the main looper only moves when told
 * to, settle and undo advance it in fixed rounds, and each step's results are read only after one
 * of them has run.
 */
package com.talvefen.liferpgmissions;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.nispok.snackbar.Snackbar;

import jonathanfinerty.once.Once;

import rx.plugins.RxJavaHooks;
import rx.schedulers.TestScheduler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

/** The rewards section of the navigation spinner: its pages, rows, claims and editor. */
@RunWith(RobolectricTestRunner.class)
public class RewardsTest {
    private DatabaseAdapter mDb;

    /**
     * Reset before open so each test starts from its own database.
     */
    @Before
    public void openDatabase() {
        mDb = new DatabaseAdapter(RuntimeEnvironment.getApplication());
        mDb.resetDatabaseSingleton();
        mDb.open();
    }

    /** Lets the database threads deliver, the views lay out and the animations run. */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /**
     * Sets the cost-increase flag and an increase of 10 together, or neither with 0; the category
     * is set only when one is given; returns the new row's id.
     */
    private long reward(String name, int cost, int quantity, boolean incrementBy10, boolean addsToInventory, String category) {
        Reward reward = new Reward(name, "", cost, quantity, "", incrementBy10, incrementBy10 ? 10 : 0, addsToInventory);
        if (category != null) reward.setCategory(RuntimeEnvironment.getApplication(), category);
        return mDb.addReward(reward);
    }

    /** Starts the launcher as Android does, past the first-start onboarding. */
    static MainActivity start() throws InterruptedException {
        Once.markDone(MainActivity.ONCE_SHOW_ONBOARDING);
        // setup takes the activity through create, start and resume before settle lets its loads
        // finish.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return activity;
    }

    /** Picks the spinner's section and returns the list page that shows. */
    static <T> T open(MainActivity activity, int section, int pagerId) throws InterruptedException {
        activity.mNavigationSpinner.setSelection(section);
        settle();
        return shown(activity, pagerId);
    }

    @SuppressWarnings("unchecked")
    static <T> T shown(MainActivity activity, int pagerId) {
        ViewPager pager = activity.findViewById(pagerId);
        // instantiateItem on a FragmentStatePagerAdapter hands back the fragment already made for
        // the current page when one exists, so this returns the page on screen.
        return (T) ((androidx.fragment.app.FragmentStatePagerAdapter) pager.getAdapter())
                .instantiateItem(pager, pager.getCurrentItem());
    }

    /**
     * If several rewards share the name, the last match wins; with no match the position stays -1,
     * no view holder is found and the call fails.
     */
    private static View row(RewardsListFragment list, String name) throws InterruptedException {
        int position = -1;
        for (int i = 0; i < list.mRewards.size(); i++) if (list.mRewards.get(i).getName().equals(name)) position = i;
        // Scrolling first and settling gets the row bound and laid out, so a view holder exists
        // for it.
        list.mRewardListRecyclerView.scrollToPosition(position);
        settle();
        return list.mRewardListRecyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    static ArrayList<String> tabs(MainActivity activity, int tabsId) {
        TabLayout tabLayout = activity.findViewById(tabsId);
        ArrayList<String> titles = new ArrayList<>();
        for (int i = 0; i < tabLayout.getTabCount(); i++) titles.add(tabLayout.getTabAt(i).getText().toString());
        return titles;
    }

    /**
     * Finds the DialogFragment by tag on the activity's manager and casts its dialog to
     * AlertDialog.
     */
    static AlertDialog dialog(MainActivity activity, String tag) {
        return (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /**
     * Unlike the profile tests' helper, this sets the text without advancing the clock.
     */
    static void type(AlertDialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    /** Presses the undo action of the snackbar, once it shows. */
    static void undo(MainActivity activity) {
        // Polls up to 100 rounds of 50 ms looper time, 5 s in all, for a Snackbar anywhere under
        // the decor view, then clicks its action.
        Snackbar snackbar = null;
        for (int i = 0; i < 100 && snackbar == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            snackbar = find((ViewGroup) activity.getWindow().getDecorView());
        }
        snackbar.findViewById(com.nispok.snackbar.R.id.sb__action).performClick();
    }

    /**
     * Depth-first search in child order; returns the first Snackbar found, or null.
     */
    private static Snackbar find(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof Snackbar) return (Snackbar) child;
            if (child instanceof ViewGroup && find((ViewGroup) child) != null) return find((ViewGroup) child);
        }
        return null;
    }

    @Test
    public void aRewardAddedFromTheFabIsClaimedIntoTheInventoryAndTheClaimCanBeUndone() throws Exception {
        // Starts with 100 points so a 30-point claim can succeed.
        mDb.setProfileInt("rewardPoints", 100);
        MainActivity activity = start();
        open(activity, 2, R.id.rewardsViewPager);

        activity.mFloatingActionButton.performClick();
        settle();
        AlertDialog editor = dialog(activity, "dialog_fragment_edit_reward");
        type(editor, R.id.rewardTitleEditText, "Movie night");
        type(editor, R.id.rewardCostEditText, "30");
        type(editor, R.id.rewardQuantityEditText, "2");
        // The cost-increase and inventory checkboxes are clicked, so both options are on when the
        // editor is saved.
        editor.findViewById(R.id.increaseRewardCostCheckBox).performClick();
        type(editor, R.id.rewardCostIncreaseEditText, "10");
        editor.findViewById(R.id.addsToInventoryCheckBox).performClick();
        editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        RewardsListFragment list = shown(activity, R.id.rewardsViewPager);
        // The only reward in storage, read to get the id the later checks use.
        Reward reward = mDb.getRewards("all").get(0);
        assertEquals(1, list.mRewards.size());

        View row = row(list, "Movie night");
        assertEquals("30", ((TextView) row.findViewById(R.id.rewardItemCostTextView)).getText().toString());
        // The row is clicked first, and the take button is read from a freshly found row after
        // settling.
        row.performClick();
        settle();
        // Frames run only as the test moves the clock, so the card and its undo snackbar stay.
        ShadowChoreographer.setPaused(true);
        row(list, "Movie night").findViewById(R.id.takeRewardButton).performClick();
        settle();

        // The claim costs 30, leaving 70; stock goes from 2 to 1, the cost rises by 10 to 40, the
        // claim count becomes 1, and one item enters the inventory.
        assertEquals(70, mDb.getProfileInt("rewardPoints"));
        Reward claimed = mDb.getReward(reward.getId());
        assertEquals(1, claimed.getQuantityAvailable());
        assertEquals(40, (int) claimed.getCost());
        assertEquals(1, (int) claimed.getClaimTotal());
        InventoryItem item = mDb.getInventoryItemForReward(claimed);
        assertEquals("Movie night", item.getName());
        assertEquals(1, item.mQuantityAvailable);
        assertEquals("1 in stock", ((TextView) row(list, "Movie night").findViewById(R.id.rewardItemQuantityTextView)).getText().toString());

        // Undo puts back every value the claim changed: 100 points, 2 in stock, cost 30, no
        // claims.
        undo(activity);
        settle();
        assertEquals(100, mDb.getProfileInt("rewardPoints"));
        Reward restored = mDb.getReward(reward.getId());
        assertEquals(2, restored.getQuantityAvailable());
        assertEquals(30, (int) restored.getCost());
        assertEquals(0, (int) restored.getClaimTotal());
    }

    @Test
    public void aClaimIsRefusedWithoutEnoughPointsOrStock() throws Exception {
        mDb.setProfileInt("rewardPoints", 20);
        // Concert costs 30 against 20 points; Cake costs only 5 but has no stock.
        long concert = reward("Concert", 30, 1, false, true, null);
        long cake = reward("Cake", 5, 0, false, true, null);
        MainActivity activity = start();
        RewardsListFragment list = open(activity, 2, R.id.rewardsViewPager);

        row(list, "Concert").findViewById(R.id.takeRewardButton).performClick();
        settle();
        AlertDialog refusal = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.insufficient_reward_points),
                ((TextView) refusal.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // The first refusal is dismissed so the next latest dialog is Cake's.
        refusal.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        row(list, "Cake").findViewById(R.id.takeRewardButton).performClick();
        settle();
        assertEquals(activity.getString(R.string.out_of_stock),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());

        // Neither refusal changes points, stock, claim counts or the inventory.
        assertEquals(20, mDb.getProfileInt("rewardPoints"));
        assertEquals(1, mDb.getReward(concert).getQuantityAvailable());
        assertEquals(0, (int) mDb.getReward(concert).getClaimTotal());
        assertEquals(0, (int) mDb.getReward(cake).getClaimTotal());
        assertTrue(mDb.getInventoryItems("all").isEmpty());
    }

    @Test
    public void unlimitedStockStaysAndAgainClaimedRewardsAddToTheSameInventoryItem() throws Exception {
        mDb.setProfileInt("rewardPoints", 100);
        // Reward.UNLIMITED stock is not counted down by claims.
        long tea = reward("Tea", 10, Reward.UNLIMITED, false, true, null);
        MainActivity activity = start();
        RewardsListFragment list = open(activity, 2, R.id.rewardsViewPager);

        row(list, "Tea").findViewById(R.id.takeRewardButton).performClick();
        settle();
        row(list, "Tea").findViewById(R.id.takeRewardButton).performClick();
        settle();

        // Two claims of 10 leave 80; with no cost increase the cost stays 10, and both claims go
        // into one inventory item with quantity 2.
        assertEquals(80, mDb.getProfileInt("rewardPoints"));
        assertEquals(Reward.UNLIMITED, mDb.getReward(tea).getQuantityAvailable());
        assertEquals(10, (int) mDb.getReward(tea).getCost());
        assertEquals(1, mDb.getInventoryItems("all").size());
        assertEquals(2, mDb.getInventoryItemForReward(mDb.getReward(tea)).mQuantityAvailable);
    }

    @Test
    public void aDeletedRewardComesBackUnderItsIdOnUndo() throws Exception {
        long nap = reward("Nap", 5, 1, false, false, null);
        MainActivity activity = start();
        RewardsListFragment list = open(activity, 2, R.id.rewardsViewPager);

        // Deleting removes the row from storage and from the fragment's list at once.
        row(list, "Nap").findViewById(R.id.deleteRewardButton).performClick();
        settle();
        assertNull(mDb.getReward(nap));
        assertTrue(list.mRewards.isEmpty());

        undo(activity);
        settle();
        // Undo puts the reward back under the same id it had.
        assertEquals("Nap", mDb.getReward(nap).getName());
    }

    @Test
    public void theSortMenuOrdersByCostAndTurnsTheOrderOnASecondPick() throws Exception {
        reward("Book", 30, 1, false, false, null);
        reward("Snack", 10, 1, false, false, null);
        reward("Game", 20, 1, false, false, null);
        MainActivity activity = start();
        RewardsListFragment list = open(activity, 2, R.id.rewardsViewPager);

        // Book 30, Snack 10, Game 20: the first pick sorts ascending and the second pick reverses
        // it, storing the descending key in preferences.
        shadowOf(activity).clickMenuItem(R.id.action_sort_by_cost);
        assertEquals(Arrays.asList("Snack", "Game", "Book"), names(list));
        assertEquals(activity.getString(R.string.sort_description_cost_ascending),
                ((TextView) list.getView().findViewById(R.id.rewardListSortOptionText)).getText().toString());
        shadowOf(activity).clickMenuItem(R.id.action_sort_by_cost);
        assertEquals(Arrays.asList("Book", "Game", "Snack"), names(list));
        assertEquals(RewardsListFragment.SORT_BY_COST_DESC, android.preference.PreferenceManager
                .getDefaultSharedPreferences(activity).getString(RewardsListFragment.KEY_PREFERENCE_REWARD_LIST_SORT, null));
    }

    private static ArrayList<String> names(RewardsListFragment list) {
        ArrayList<String> names = new ArrayList<>();
        for (Reward reward : list.mRewards) names.add(reward.getName());
        return names;
    }

    @Test
    public void aLongPressedCategoryTabIsRenamedAndAPickedIconIsSaved() throws Exception {
        long kite = reward("Kite", 5, 1, false, false, "Toys");
        MainActivity activity = start();
        open(activity, 2, R.id.rewardsViewPager);
        assertEquals(Arrays.asList("All", "Toys"), tabs(activity, R.id.rewardsTabLayout));

        ((TabLayout) activity.findViewById(R.id.rewardsTabLayout)).getTabAt(1).view.performLongClick();
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = (EditText) ((ViewGroup) rename.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        name.setText("Games, toys ");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        // "Games, toys " is stored as "Games toys": the comma is removed and the trailing space
        // trimmed, and the tab shows the new name.
        assertEquals("Games toys", mDb.getReward(kite).getCategory());
        assertEquals(Arrays.asList("All", "Games toys"), tabs(activity, R.id.rewardsTabLayout));

        RewardsListFragment list = shown(activity, R.id.rewardsViewPager);
        row(list, "Kite").findViewById(R.id.rewardItemIconImageView).performClick();
        settle();
        // Tapping the icon opens the picker; the test then sends the picker's fragment result
        // directly.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("select_reward_icon_dialog"));
        Bundle pick = new Bundle();
        pick.putLong("id", kite);
        pick.putString("icon", "Trophy.png");
        // The "setIcon" result carries the reward id and icon file, and the reward with that id
        // gets the icon.
        activity.getSupportFragmentManager().setFragmentResult("setIcon", pick);
        settle();
        assertEquals("Trophy.png", mDb.getReward(kite).getIcon());
    }

    @Test
    public void backBeforeTheCategoriesArriveIsPassedOn() throws Exception {
        MainActivity activity = start();
        // The TestScheduler is never advanced, so any work sent to the io scheduler stays queued
        // for the whole test.
        TestScheduler io = new TestScheduler(); // holds the category query back
        // RxJavaHooks makes Schedulers.io return the held-back scheduler while this test runs.
        RxJavaHooks.setOnIOScheduler(scheduler -> io);
        try {
            activity.mNavigationSpinner.setSelection(2);
            settle();
            assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.sectionContainer)
                    instanceof RewardsSectionFragment);
            // With the categories still pending, back returns the spinner to section 0 and empties
            // the section container.
            activity.onBackPressed();
            settle();
            assertEquals(0, activity.mNavigationSpinner.getSelectedItemPosition());
            assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.sectionContainer));
        } finally {
            // Resetting the hooks in finally gives later tests the normal io scheduler even when
            // an assertion fails.
            RxJavaHooks.reset();
        }
    }
}
