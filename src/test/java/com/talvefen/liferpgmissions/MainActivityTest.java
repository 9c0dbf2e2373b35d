/*
 * Starts the main screen the way the launcher would and checks the plan tab, the skill filter from
 * the drawer, back navigation through sub-missions, and which purchases unlock features. Missions
 * are written straight into the database before the activity starts, and the tests then read the
 * fragment's mission list and recycler rows. The static helpers here are package-visible for reuse
 * by other tests.
 */
package com.talvefen.liferpgmissions;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import jonathanfinerty.once.Once;

/** The main screen as the launcher starts it: tabs, drawer, back, and the billing state. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private DatabaseAdapter mDb;

    @Before
    public void openDatabase() {
        mDb = new DatabaseAdapter(RuntimeEnvironment.getApplication());
        mDb.resetDatabaseSingleton();
        mDb.open();
    }

    /**
     * Missions are open (not completed); continuity, due time and reward points can be set, and
     * the rest stays fixed.
     */
    static long addMission(DatabaseAdapter db, String title, long parentId, String continuity, long timeDue, int rewardPoints) {
        return db.addMission(new Mission(false, parentId, title, "", 50, 40, 10, System.currentTimeMillis(),
                timeDue, 0, continuity, "", null, 1, 0, 0, rewardPoints, false, false));
    }

    /** Starts the launcher activity of the manifest, past the first-start onboarding. */
    static MainActivity start() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // Resolving the launch intent from the package manager checks the manifest's launcher
        // entry instead of naming the class by hand.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        return start(launch);
    }

    static MainActivity start(Intent intent) throws InterruptedException {
        // Marking onboarding done first makes the activity skip the first-start slides.
        Once.markDone(MainActivity.ONCE_SHOW_ONBOARDING);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        settle();
        return activity;
    }

    /**
     * Forty 15 ms sleeps, each followed by a drain of the main looper, give background loads time
     * to post their results and have them run.
     */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            Thread.sleep(15);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static ArrayList<String> titles(MissionsFragment fragment) {
        ArrayList<String> titles = new ArrayList<>();
        for (Mission mission : fragment.mMissions) titles.add(mission.getTitle());
        return titles;
    }

    static View row(MissionsFragment fragment, String title) {
        RecyclerView list = fragment.mMissionsRecyclerView;
        // Assumes the adapter shows missions in the same order as mMissions, so the list index of
        // the title is the row position.
        return list.findViewHolderForAdapterPosition(titles(fragment).indexOf(title)).itemView;
    }

    @Test
    public void startsOnThePlanTabWithTheTopLevelMissionsAndTheHeader() throws Exception {
        long move = addMission(mDb, "Move house", 0, "Once", 0, 0);
        addMission(mDb, "Pack books", move, "Once", 0, 0);
        addMission(mDb, "Run", 0, "Once", 0, 0);
        mDb.setProfileInt("rewardPoints", 42);

        MainActivity activity = start();

        MissionsFragment plan = activity.currentFragment();
        assertEquals(MissionsFragment.TAB_PLAN, plan.mTabNumber);
        // Pack books has a parent, so only the two top-level missions are listed; they are
        // compared as a set because their order is not the point here.
        assertEquals(new HashSet<>(Arrays.asList("Move house", "Run")), new HashSet<>(titles(plan)));
        // Both rows are actually laid out, not only held in the list.
        assertEquals(2, plan.mMissionsRecyclerView.getChildCount());
        assertEquals(42, activity.mProgressFragment.mRewardPoints);
        assertEquals(View.GONE, activity.findViewById(R.id.onboardingContainer).getVisibility());
    }

    @Test
    public void choosingASkillInTheDrawerFiltersTheMissions() throws Exception {
        mDb.saveSkills("Fitness", addMission(mDb, "Run", 0, "Once", 0, 0));
        addMission(mDb, "Read", 0, "Once", 0, 0);
        MainActivity activity = start();

        // Rows 0 and 1 are All and None; the skill follows.
        RecyclerView skills = activity.findViewById(R.id.skillsDrawerRecyclerView);
        // Position 2 is Fitness, the only skill, so the list keeps only the mission tagged with
        // it.
        skills.findViewHolderForAdapterPosition(2).itemView.performClick();
        settle();

        assertEquals(Arrays.asList("Run"), titles(activity.currentFragment()));
    }

    @Test
    public void backOnASubMissionLevelReturnsToItsParent() throws Exception {
        long move = addMission(mDb, "Move house", 0, "Once", 0, 0);
        addMission(mDb, "Pack books", move, "Once", 0, 0);
        MainActivity activity = start();
        MissionsFragment plan = activity.currentFragment();

        // Clicking a mission with children opens its level, listing only those children.
        row(plan, "Move house").performClick();
        settle();
        assertEquals(Arrays.asList("Pack books"), titles(plan));

        activity.onBackPressed();
        settle();
        // Back goes up one level to parent id 0 instead of leaving the activity.
        assertEquals(0, plan.mSelectedParentId);
        assertEquals(Arrays.asList("Move house"), titles(plan));
    }

    @Test
    public void onlyOwnedPurchasesUnlockTheMapAndTheCustomAvatar() throws Exception {
        MainActivity activity = start();
        // Under Robolectric the billing service is unavailable: nothing is owned.
        assertFalse(activity.mIsBillingServiceAvailable);
        assertTrue(activity.mPurchasedItems.isEmpty());
        assertFalse(activity.mIsMapEnabled || activity.mIsCustomAvatarEnabled);

        BillingResult ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();
        // With an OK result, only the purchased item counts: map is unlocked and the pending
        // custom avatar is not.
        activity.onPurchasesUpdated(ok, Arrays.asList(purchase("map", 0), purchase("custom_avatar", 4)));
        assertTrue(activity.mIsMapEnabled);
        assertFalse(activity.mIsCustomAvatarEnabled);
        assertEquals(Arrays.asList("map"), activity.mPurchasedItems);
    }

    /** In the Play purchase JSON, purchaseState 4 is pending and 0 purchased. */
    private static Purchase purchase(String product, int purchaseState) throws Exception {
        return new Purchase("{\"productId\":\"" + product + "\",\"purchaseState\":" + purchaseState
                + ",\"purchaseToken\":\"token-" + product + "\",\"acknowledged\":true}", "");
    }
}
