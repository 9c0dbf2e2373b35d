/*
 * Robolectric tests for the commands on a mission row in MainActivity: complete, fail, delete with
 * undo, reschedule, batch reschedule, and opening the right tab from a reminder intent. Seeding,
 * launching, settling and reading row titles come from MainActivityTest's static helpers. choose
 * opens a row's overflow popup and fires one menu item through the popup shadow's listener. After
 * each action the tests read the database through mDb. For delete and batch reschedule they also
 * advance the main looper's clock so the snackbar's undo, dismissal or timeout can run the
 * deferred work.
 */
package com.talvefen.liferpgmissions;

import static com.talvefen.liferpgmissions.MainActivityTest.addMission;
import static com.talvefen.liferpgmissions.MainActivityTest.row;
import static com.talvefen.liferpgmissions.MainActivityTest.settle;
import static com.talvefen.liferpgmissions.MainActivityTest.start;
import static com.talvefen.liferpgmissions.MainActivityTest.titles;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import com.evernote.android.job.JobManager;
import com.nispok.snackbar.Snackbar;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

/** The mission commands, through the rows' own buttons and popup menu. */
@RunWith(RobolectricTestRunner.class)
public class MissionCommandsTest {
    /**
     * Reset and reopened before each test; used to seed missions and to check what the commands
     * stored.
     */
    private DatabaseAdapter mDb;

    @Before
    public void openDatabase() {
        mDb = new DatabaseAdapter(RuntimeEnvironment.getApplication());
        mDb.resetDatabaseSingleton();
        mDb.open();
    }

    /**
     * Opens the row's overflow popup, takes the latest popup from ShadowPopupMenu and calls its
     * click listener directly with the chosen item; settle then lets the command's effects land.
     */
    private static void choose(MissionsFragment fragment, String title, int itemId) throws Exception {
        row(fragment, title).findViewById(R.id.missionRowOverflowButton).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        settle();
    }

    /**
     * Collects every mission from getAllMissions(false) whose title matches exactly, keeping
     * duplicates, which is how the next occurrence of a repeating mission is counted.
     */
    private ArrayList<Mission> open(String title) {
        ArrayList<Mission> missions = new ArrayList<>();
        for (Mission mission : mDb.getAllMissions(false)) if (mission.getTitle().equals(title)) missions.add(mission);
        return missions;
    }

    @Test
    public void completingARepeatingMissionRaisesXPAndPointsAndCreatesItsNextOccurrence() throws Exception {
        // 'Floss' is daily, due at the start of today, with a reward argument of 10; completing it
        // should mark it done, add XP and the 10 points, and leave one new 'Floss' due a day
        // later, while the tab still shows one row.
        long today = new DateTime().withTimeAtStartOfDay().getMillis();
        long floss = addMission(mDb, "Floss", 0, "Daily", today, 10);
        MainActivity activity = start();

        row(activity.currentFragment(), "Floss").findViewById(R.id.completeMissionButton).performClick();
        settle();

        assertEquals(1, mDb.getMission(floss).isCompleted());
        assertTrue(mDb.getTotalXP() > 0);
        assertEquals(10, mDb.getProfileInt("rewardPoints"));
        // The progress fragment's XP must match the database total, so completion also refreshes
        // it.
        assertEquals(mDb.getTotalXP(), activity.mProgressFragment.mTotalXP);
        ArrayList<Mission> next = open("Floss");
        assertEquals(1, next.size());
        assertEquals(1, next.get(0).daysUntilDue());
        assertEquals(1, titles(activity.currentFragment()).size());
    }

    @Test
    public void failingLowersThePointsNeverBelowZeroAndRollsTheDueDate() throws Exception {
        long today = new DateTime().withTimeAtStartOfDay().getMillis();
        long run = addMission(mDb, "Run", 0, "Once", today, 10);
        // Starting from 25 points, failing the 10-point mission leaves 15 and moves the due date
        // one day on; at 4 points a second failure gives 0, not -6.
        mDb.setProfileInt("rewardPoints", 25);
        MainActivity activity = start();

        choose(activity.currentFragment(), "Run", R.id.action_mission_fail);
        assertEquals(15, mDb.getProfileInt("rewardPoints"));
        assertEquals(1, mDb.getMission(run).daysUntilDue());

        mDb.setProfileInt("rewardPoints", 4);
        choose(activity.currentFragment(), "Run", R.id.action_mission_fail);
        assertEquals(0, mDb.getProfileInt("rewardPoints"));
    }

    @Test
    public void deletingRemovesTheMissionAndUndoBringsItBack() throws Exception {
        long run = addMission(mDb, "Run", 0, "Once", 0, 0);
        MainActivity activity = start();
        MissionsFragment plan = activity.currentFragment();

        // Delete hides the row at once; the snackbar's undo, followed by two seconds of looper
        // time, keeps the row in the database and brings it back to the list.
        choose(plan, "Run", R.id.action_mission_delete);
        assertTrue(titles(plan).isEmpty());
        snackbar(activity).findViewById(com.nispok.snackbar.R.id.sb__action).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        settle();
        assertNotNull(mDb.getMission(run));
        assertEquals(1, titles(plan).size());

        choose(plan, "Run", R.id.action_mission_delete);
        // Dismissing the snackbar instead of undoing is what lets the deletion reach the database.
        snackbar(activity).dismiss();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        settle();
        assertNull(mDb.getMission(run));
        assertTrue(titles(plan).isEmpty());
    }

    @Test
    public void reschedulingToTomorrowMovesTheDueDate() throws Exception {
        long run = addMission(mDb, "Run", 0, "Once", new DateTime().withTimeAtStartOfDay().getMillis(), 0);
        MainActivity activity = start();

        // Due at the start of today, the mission should move to exactly the start of tomorrow,
        // compared in milliseconds.
        choose(activity.currentFragment(), "Run", R.id.reschedule_tomorrow);

        assertEquals(new DateTime().withTimeAtStartOfDay().plusDays(1).getMillis(), (long) mDb.getMission(run).getTimeDue());
    }

    @Test
    public void batchReschedulingRebuildsTheRemindersOnceItsSnackbarGoes() throws Exception {
        // Due at noon today; the reminder five minutes before it gets a job id that is read before
        // rescheduling.
        long run = mDb.addMission(new Mission(false, 0, "Run", "", 50, 40, 10, System.currentTimeMillis(),
                new DateTime().withTimeAtStartOfDay().plusHours(12).getMillis(), 0, "Once", "", null, 1, 0, 0, 0, true, true));
        Reminder.updateMissionReminders(RuntimeEnvironment.getApplication(), run,
                new ArrayList<>(Arrays.asList(new Reminder(5, Reminder.MINUTES))));
        int oldJob = mDb.getReminders(Reminder.TYPE_MISSION, run).get(0).getJobId();
        MainActivity activity = start();

        // Rescheduling the one mission with arguments 1 and 1, then ten seconds of looper time,
        // lets the snackbar go; the old job must be gone and the reminder's new job id scheduled.
        activity.currentFragment().rescheduleMissions(new ArrayList<>(Arrays.asList(mDb.getMission(run))), 1, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        settle();
        assertNull(JobManager.instance().getJobRequest(oldJob));
        assertNotNull(JobManager.instance().getJobRequest(mDb.getReminders(Reminder.TYPE_MISSION, run).get(0).getJobId()));
    }

    @Test
    public void theReminderTapShowsTheMissionInTheTabOfItsDueDay() throws Exception {
        // 'Run' is due tomorrow; the undated 'Read' must not appear in the tab the intent opens.
        long tomorrow = new DateTime().withTimeAtStartOfDay().plusDays(1).getMillis();
        long run = addMission(mDb, "Run", 0, "Once", tomorrow, 0);
        addMission(mDb, "Read", 0, "Once", 0, 0);
        // As ReminderJob builds the notification's content intent.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .setAction("com.talvefen.liferpgmissions.actionJumpToMissionDue")
                .putExtra("com.talvefen.liferpgmissions.stackWidgetItemId", run);

        // Launched with the reminder's intent, the activity should open TAB_TOMORROW, listing only
        // 'Run'.
        MainActivity activity = start(intent);

        assertEquals(MissionsFragment.TAB_TOMORROW, activity.currentFragment().mTabNumber);
        assertEquals(Arrays.asList("Run"), titles(activity.currentFragment()));
    }

    /**
     * Searches the window's view tree for the first Snackbar view; returns null when none is
     * shown, so calling its methods then would throw NullPointerException.
     */
    private static Snackbar snackbar(MainActivity activity) {
        return find((ViewGroup) activity.getWindow().getDecorView());
    }

    private static Snackbar find(ViewGroup group) {
        // Children are checked in order, a direct match before descending into a child group, and
        // the first match found wins.
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof Snackbar) return (Snackbar) child;
            if (child instanceof ViewGroup && find((ViewGroup) child) != null) return find((ViewGroup) child);
        }
        return null;
    }
}
