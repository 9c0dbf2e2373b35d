/*
 * Robolectric tests that schedule a reminder job for a new mission, run that job as the platform
 * job service would, and then act on the notification it posts: dismissing it, postponing through
 * the due-time action, and pressing Done. remindOfMission adds the mission, registers one
 * reminder, finds the pending JobRequest by ReminderJob.TAG, executes it and waits until one more
 * notification is shown, returning the notification matched by title. It also sets mMissionId,
 * which later assertions read, so the order of calls in a test decides which mission that field
 * names. waitFor polls both the paused main looper and real time because some of the work runs on
 * other threads.
 */
package com.talvefen.liferpgmissions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobProxy;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.JobCat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.Callable;

import jonathanfinerty.once.Once;

/** Reminder jobs, the notification they post, and its actions. */
@RunWith(RobolectricTestRunner.class)
public class RemindersTest {
    private Application mApp;
    private DatabaseAdapter mDb;
    private NotificationManager mNotificationManager;
    /**
     * Overwritten by every remindOfMission call with the newest mission's id, so a test that
     * reminds twice must copy it after each call.
     */
    private long mMissionId;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        mDb = new DatabaseAdapter(mApp);
        mDb.resetDatabaseSingleton();
        mDb.open();
        mNotificationManager = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Tries up to 200 rounds of 50 ms looper time plus 25 ms real sleep, about 10 s of simulated
     * time and 5 s of wall time, stopping as soon as the condition holds; the last assert fails
     * the test if it never does.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Picasso and the io scheduler work on their own threads and post back to the main looper;
        // Picasso's dispatcher also waits on the (paused) clock.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(25);
        }
        assertTrue(condition.call());
    }

    /** A mission due in ten minutes with a reminder five minutes before; runs its reminder job. */
    private Notification remindOfMission(String title) throws Exception {
        // 600000 ms puts the due time ten minutes ahead.
        return remindOfMission(title, System.currentTimeMillis() + 600000, true);
    }

    private Notification remindOfMission(String title, long timeDue, boolean atTime) throws Exception {
        // Counting the notifications first lets the wait look for exactly one new one even when an
        // earlier reminder's notification is still showing.
        int shown = shadowOf(mNotificationManager).size();
        // The 40 in this call is what the Done test later finds added to the profile's reward
        // points.
        mMissionId = mDb.addMission(new Mission(false, 0, title, "Before noon", 2, 2, 1,
                System.currentTimeMillis(), timeDue, 0, "Once", "", "", 0,
                0, 0, 40, atTime, true));
        Reminder.updateMissionReminders(mApp, mMissionId,
                new ArrayList<>(Collections.singletonList(new Reminder(5, Reminder.MINUTES))));

        // Takes the first request the job manager holds for the reminder tag and checks it carries
        // this mission's id in its extras.
        JobRequest request = JobManager.instance().getAllJobRequestsForTag(ReminderJob.TAG).iterator().next();
        assertEquals(mMissionId, request.getExtras().getLong("missionId", 0));
        // As the platform job service runs a due job.
        JobProxy.Common common = new JobProxy.Common(mApp, new JobCat("RemindersTest"), request.getJobId());
        // Runs the job at once under its own job id, without waiting for its scheduled time.
        common.executeJobRequest(common.getPendingRequest(true, true), null);
        waitFor(() -> shadowOf(mNotificationManager).size() == shown + 1);
        // Matches by title rather than taking the newest, since more than one notification may be
        // showing.
        for (Notification notification : shadowOf(mNotificationManager).getAllNotifications()) {
            if (title.equals(notification.extras.getString(Notification.EXTRA_TITLE))) return notification;
        }
        throw new AssertionError("no notification for " + title);
    }

    @Test
    public void reminderJobPostsTheMissionNotificationAndForgetsItWhenDismissed() throws Exception {
        Notification notification = remindOfMission("Water the plants");
        assertEquals("Water the plants", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(LifeRPG.CHANNEL_ID_REMINDERS, notification.getChannelId());
        assertEquals(3, notification.actions.length);
        // Index 2 is the Done action; the other tests rely on the same order, with the due-time
        // action at 0.
        assertEquals(mApp.getString(R.string.done), notification.actions[2].title.toString());
        // Posting stores the notification bundles as text in default shared preferences under
        // KEY_NOTIFICATION_BUNDLES.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(mApp)
                .getString(ReminderJob.KEY_NOTIFICATION_BUNDLES, "").contains("mNotificationIds"));

        // The notification's delete intent is handed straight to the receiver, as the system would
        // on a swipe, and the stored list becomes empty.
        Intent deleted = shadowOf(notification.deleteIntent).getSavedIntent();
        new NotificationDeletedReceiver().onReceive(mApp, deleted);
        assertEquals("[]", PreferenceManager.getDefaultSharedPreferences(mApp)
                .getString(ReminderJob.KEY_NOTIFICATION_BUNDLES, ""));
    }

    @Test
    public void dueTimeActionAndChannelReadAsWords() throws Exception {
        // Due one day ahead and not at a set time, the due-time action reads "Tomorrow".
        Notification notification = remindOfMission("Buy bread", System.currentTimeMillis() + 86400000L, false);
        assertEquals("Tomorrow", notification.actions[0].title.toString());
        NotificationChannel channel = mNotificationManager.getNotificationChannel(LifeRPG.CHANNEL_ID_REMINDERS);
        assertEquals("Mission reminders", channel.getName().toString());
    }

    @Test
    public void doneActionCompletesTheMissionAndClearsItsNotification() throws Exception {
        Notification notification = remindOfMission("Pay the rent");

        // The Done action opens StackWidgetActionsActivity; building it with that saved intent
        // does the completion.
        Intent done = shadowOf(notification.actions[2].actionIntent).getSavedIntent();
        assertEquals(StackWidgetActionsActivity.class.getName(), done.getComponent().getClassName());
        Robolectric.buildActivity(StackWidgetActionsActivity.class, done).setup();
        // Completing marks the mission done, clears every notification and adds the mission's 40
        // points.
        waitFor(() -> mDb.getMission(mMissionId).isCompleted() == 1
                && shadowOf(mNotificationManager).size() == 0);
        assertEquals(40, mDb.getProfileInt("rewardPoints"));
    }

    @Test
    public void theFirstDoneButtonStillCompletesItsMissionAfterASecondReminder() throws Exception {
        Notification first = remindOfMission("Pay the rent");
        long firstId = mMissionId;
        remindOfMission("Water the plants");
        long secondId = mMissionId;

        // The user taps Done on the first notification.
        first.actions[2].actionIntent.send();
        Robolectric.buildActivity(StackWidgetActionsActivity.class, shadowOf(mApp).getNextStartedActivity()).setup();
        waitFor(() -> mDb.getMission(firstId).isCompleted() == 1);
        // The second mission stays open, so the first notification's intent still names the first
        // mission after a later reminder.
        assertEquals(0, mDb.getMission(secondId).isCompleted());
    }

    @Test
    public void doneActionOverAnotherScreenKeepsTheNotificationAndEndsItself() throws Exception {
        // Onboarding is marked done so MainActivity opens straight onto its normal screen.
        Once.markDone(MainActivity.ONCE_SHOW_ONBOARDING);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(main).clickMenuItem(R.id.action_help);
        // HelpActivity is built from the intent the help menu item started, so a screen of the app
        // is showing when Done arrives.
        Robolectric.buildActivity(HelpActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        Notification notification = remindOfMission("Feed the cat");

        Intent done = shadowOf(notification.actions[2].actionIntent).getSavedIntent();
        StackWidgetActionsActivity actions =
                Robolectric.buildActivity(StackWidgetActionsActivity.class, done).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // With another screen showing, the Done activity finishes itself without completing the
        // mission, and the notification stays.
        assertTrue(actions.isFinishing());
        assertEquals(0, mDb.getMission(mMissionId).isCompleted());
        assertEquals(1, shadowOf(mNotificationManager).size());
    }

    @Test
    public void dueTimeActionOpensReschedulingAndKeepsTheNotification() throws Exception {
        Notification notification = remindOfMission("Call the bank");
        Intent postpone = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        // startCommand passes flags 0 and start id 1; the service handles the due-time action
        // without building an activity itself.
        Robolectric.buildService(NotificationActionsService.class, postpone).create().startCommand(0, 1);

        Intent started = shadowOf(mApp).getNextStartedActivity();
        assertEquals(StackWidgetActionsActivity.class.getName(), started.getComponent().getClassName());
        // The service starts the actions activity in reschedule mode, not complete mode, and
        // leaves the notification in place.
        assertTrue(started.getBooleanExtra("reschedule_mission", false));
        assertFalse(started.getBooleanExtra("complete_mission", false));
        assertEquals(1, shadowOf(mNotificationManager).size());

        // With no screen of the app visible, the rescheduling list opens on its own.
        Robolectric.buildActivity(StackWidgetActionsActivity.class, started).setup();
        assertEquals(1, shadowOf(mNotificationManager).size());
        ListView options = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The last list item is the remove-due-date choice; picking it sets the due time to 0 and
        // clears the notification.
        options.performItemClick(null, options.getCount() - 1, 0); // Remove due date
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, mDb.getMission(mMissionId).getTimeDue().longValue());
        assertEquals(0, shadowOf(mNotificationManager).size());
    }
}
