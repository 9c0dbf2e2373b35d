/*
 * Drives the header of the main screen, the skills drawer and the onboarding under Robolectric,
 * with missions put straight into the database before the activity starts. The header shows level,
 * XP, points and energy computed from those rows and from shared preferences. Background loads
 * finish on their own threads, so tests wait with settle, which lets real time pass and drains the
 * main looper. Tests that fix the Joda-Time clock, pause the Choreographer or swap the RxJava IO
 * scheduler put it back afterwards, since that state is static and would leak into the next test.
 */
package com.talvefen.liferpgmissions;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.junit.After;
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

import jonathanfinerty.once.Once;

import rx.plugins.RxJavaHooks;
import rx.schedulers.TestScheduler;

@RunWith(RobolectricTestRunner.class)
public class HeaderTest {
    private DatabaseAdapter mDb;

    @Before
    public void setUp() {
        mDb = new DatabaseAdapter(RuntimeEnvironment.getApplication());
        mDb.resetDatabaseSingleton();
        mDb.open();
    }

    @After
    public void tearDown() {
        // Undoes the fixed clock set by the energy test; otherwise later tests would all run at
        // 3:00.
        DateTimeUtils.setCurrentMillisSystem();
        // Undoes the pause set by the level-up test, so later tests get their frames again.
        ShadowChoreographer.setPaused(false);
    }

    /**
     * Missions are stored as already completed so their XP counts towards the header and the
     * skills.
     */
    private void addCompleted(String title, int difficulty, int urgency, String skills) {
        long id = mDb.addMission(new Mission(true, 0, title, "", difficulty, urgency, 0,
                0, 0, 0, "Once", "", null, 0, 0, 0, 0, false, false));
        if (skills != null) mDb.saveSkills(skills, id);
    }

    /**
     * Forty rounds of a 15 ms sleep and a looper drain, about 600 ms, give background queries real
     * time to finish and then run the results they post to the main thread.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            Thread.sleep(15);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private MainActivity start() throws InterruptedException {
        // Marking onboarding done first makes the activity skip the first-start slides.
        Once.markDone(MainActivity.ONCE_SHOW_ONBOARDING);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return activity;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Searches the view tree depth first and returns the first AnimatedNotification found, or null
     * if none.
     */
    private static AnimatedNotification findCard(View view) {
        if (view instanceof AnimatedNotification) return (AnimatedNotification) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                AnimatedNotification card = findCard(((ViewGroup) view).getChildAt(i));
                if (card != null) return card;
            }
        }
        return null;
    }

    @Test
    public void headerShowsLevelXpAndPointsFromDatabase() throws Exception {
        addCompleted("Run", 50, 40, null);
        addCompleted("Swim", 50, 40, null);
        mDb.setProfileInt("rewardPoints", 42);
        View header = start().mProgressFragment.getView();
        // The two missions together give 2,000 XP; level 2 starts at 1,000 and level 3 at 3,000,
        // so the display is 2,000/3,000 with 1,000 still to go.
        assertEquals("2", text(header, R.id.levelDisplayText));
        assertEquals("2,000/3,000", text(header, R.id.xpDisplay));
        assertEquals("1,000", text(header, R.id.xpUntilNextLevelDisplay));
        assertEquals("42", text(header, R.id.userRPDisplay));
    }

    @Test
    public void levelFormulaThresholds() {
        assertEquals(1, ProgressFragment.getCurrentLevel(0));
        assertEquals(1, ProgressFragment.getCurrentLevel(999));
        assertEquals(2, ProgressFragment.getCurrentLevel(1000));
        assertEquals(3, ProgressFragment.getCurrentLevel(3000));
        // 2,000 XP lies halfway from level 2's start at 1,000 to level 3's at 3,000, hence 50.
        assertEquals(50, ProgressFragment.getPercentageProgress(2000, 2));
        // The thresholds so far run 1,000, 3,000, 6,000, so each step grows by a further 1,000.
        assertEquals(6000, ProgressFragment.getNextLevelXP(3));
    }

    @Test
    public void levelUpShowsItsCard() throws Exception {
        // A single mission leaves the user at level 1 when the activity starts, so the next one
        // can cause the level-up.
        addCompleted("Walk", 50, 20, null);
        MainActivity activity = start();
        // Frames run only as the test moves the clock, so the card stays to be seen.
        ShadowChoreographer.setPaused(true);
        addCompleted("Run", 50, 40, null);
        activity.loadProgress();
        settle();
        AnimatedNotification card = null;
        // Polls up to 100 times with 30 ms of looper time each until the card has been added to
        // the window.
        for (int i = 0; i < 100 && card == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
            card = findCard(activity.getWindow().getDecorView());
        }
        assertNotNull(card);
        // Another 500 ms of looper time lets the card's fade-in run to full alpha before its views
        // are checked.
        for (int i = 0; i < 10; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertEquals("Level 2", text(card, R.id.levelUpIndicator));
        assertEquals(1f, card.findViewById(R.id.missionCompleteViews).getAlpha(), 0.01);
        assertEquals("2", text(activity.mProgressFragment.getView(), R.id.levelDisplayText));
    }

    @Test
    public void energyBarManualAndWakeRestModes() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("energyType", "energyTypeManual").putInt("manualEnergyValue", 30).commit();
        View header = start().mProgressFragment.getView();
        assertEquals(View.VISIBLE, header.findViewById(R.id.energySeekBar).getVisibility());
        assertEquals("30/100", text(header, R.id.energyLeftText));
        assertEquals("Low", text(header, R.id.energyRightText));

        // Wake/rest mode with the default times (wake 9:00, sleep 1:00): at 3:00 a quarter of the
        // rest has passed; a tap on the bar opens the sleep dialog.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("energyType", "energyTypeWakeRestTimes").commit();
        // The rest runs from 1:00 to 9:00, eight hours; at 3:00 two have passed, giving 25/100 and
        // an elapsed time of 02:00:00.
        DateTimeUtils.setCurrentMillisFixed(new DateTime().withTime(3, 0, 0, 0).getMillis());
        MainActivity activity = start();
        header = activity.mProgressFragment.getView();
        assertEquals("25/100", text(header, R.id.energyLeftText));
        assertEquals("Resting: 02:00:00", text(header, R.id.energyRightText));
        assertEquals(25, ProgressFragment.mEnergyLevel);
        header.findViewById(R.id.energyProgressBar).performClick();
        settle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("sleep_params_dialog");
        // The dialog shows the eight-hour rest as sleep and the other 16 of the 24 hours as awake.
        assertEquals("8h", text(dialog.getDialog().getWindow().getDecorView(), R.id.hoursAsleepText));
        assertEquals("16h", text(dialog.getDialog().getWindow().getDecorView(), R.id.hoursAwakeText));
    }

    @Test
    public void choosingSkillInDrawerReachesCallbackAndSorts() throws Exception {
        addCompleted("Draw", 10, 10, "Art");
        addCompleted("Run", 50, 40, "Fitness");
        MainActivity activity = start();
        View drawer = activity.findViewById(R.id.skillsDrawer);
        RecyclerView list = drawer.findViewById(R.id.skillsDrawerRecyclerView);
        // The toolbar title counts only the real skills, not the fixed rows above them.
        assertEquals("Skills (2)", ((Toolbar) drawer.findViewById(R.id.skillsToolbar)).getTitle().toString());
        // Rows 0 and 1 are fixed, so position 2 holds the first skill in the default order.
        assertEquals("Art", text(list.findViewHolderForAdapterPosition(2).itemView, R.id.skillText));

        ((Toolbar) drawer.findViewById(R.id.skillsToolbar)).getMenu()
                .performIdentifierAction(R.id.action_sort_skill_by_level, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // Sorting by level puts Fitness, from the 50/40 mission, ahead of Art.
        View fitnessRow = list.findViewHolderForAdapterPosition(2).itemView;
        assertEquals("Fitness", text(fitnessRow, R.id.skillText));
        assertEquals("2", text(fitnessRow, R.id.levelText));

        fitnessRow.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Fitness", activity.currentFragment().getSelectedSkill());
        // The click both passes the skill to the current missions fragment and marks the row as
        // selected in the drawer.
        assertTrue(list.findViewHolderForAdapterPosition(2).itemView.isSelected());
    }

    @Test
    public void renamingAndDeletingSkillInActionMode() throws Exception {
        addCompleted("Draw", 10, 10, "Art");
        MainActivity activity = start();
        RecyclerView list = activity.findViewById(R.id.skillsDrawerRecyclerView);
        list.findViewHolderForAdapterPosition(2).itemView.performLongClick();
        activity.findViewById(R.id.action_skill_edit).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ArrayList<View> fields = new ArrayList<>();
        dialog.getWindow().getDecorView().findViewsWithText(fields, "Art", View.FIND_VIEWS_WITH_TEXT);
        ((EditText) fields.get(0)).setText("Draw,ing");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("Drawing", mDb.getAllSkills(null).get(0).getName());
        assertEquals("Drawing", text(list.findViewHolderForAdapterPosition(2).itemView, R.id.skillText));

        list.findViewHolderForAdapterPosition(2).itemView.performLongClick();
        activity.findViewById(R.id.action_skill_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(mDb.getAllSkills(null).isEmpty());
        // With the only skill deleted, just the two fixed rows stay in the adapter.
        assertEquals(2, list.getAdapter().getItemCount());
    }

    @Test
    public void onboardingRunsThroughItsSlidesAndFinishes() throws Exception {
        // Onboarding is not marked done here, so the activity shows the slides on this start.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        View onboarding = activity.findViewById(R.id.onboardingContainerLayout);
        assertEquals("Plan your missions", text(onboarding, R.id.slideTitle));
        onboarding.findViewById(R.id.intro_btn_next).performClick();
        onboarding.findViewById(R.id.intro_btn_next).performClick();
        // Two clicks on Next reach the last slide, and the second of looper time lets the page
        // change settle before Next is found hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(View.GONE, onboarding.findViewById(R.id.intro_btn_next).getVisibility());
        onboarding.findViewById(R.id.intro_btn_finish).performClick();
        settle();
        assertNull(activity.findViewById(R.id.onboardingContainerLayout));
        assertTrue(Once.beenDone(Once.THIS_APP_INSTALL, MainActivity.ONCE_SHOW_ONBOARDING));
    }

    @Test
    public void sortingTheDrawerBeforeItsFirstLoadKeepsTheChoice() throws Exception {
        addCompleted("Draw", 10, 10, "Art");
        addCompleted("Run", 50, 40, "Fitness");
        // Actions queued on a TestScheduler only run on triggerActions, so the sort below happens
        // before the drawer has any data.
        TestScheduler io = new TestScheduler(); // holds the drawer's first load back
        RxJavaHooks.setOnIOScheduler(scheduler -> io);
        try {
            View drawer = start().findViewById(R.id.skillsDrawer);
            ((Toolbar) drawer.findViewById(R.id.skillsToolbar)).getMenu()
                    .performIdentifierAction(R.id.action_sort_skill_by_level, 0);
            // Once the held load runs, it must apply the earlier sort choice instead of the
            // default order.
            io.triggerActions();
            settle();
            RecyclerView list = drawer.findViewById(R.id.skillsDrawerRecyclerView);
            assertEquals("Fitness", text(list.findViewHolderForAdapterPosition(2).itemView, R.id.skillText));
            assertEquals("Art", text(list.findViewHolderForAdapterPosition(3).itemView, R.id.skillText));
        } finally {
            RxJavaHooks.reset();
        }
    }
}
