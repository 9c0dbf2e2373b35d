/*
 * Robolectric tests of MissionEditActivity. They cover creating a mission through the date picker,
 * the repetition spinner, the skills field and the reminders dialog, and building a custom
 * reminder in the duration dialog. They also check that editing keeps a mission's id, its stored
 * weekly days and a cleared date and location. Each test opens a reset database and starts the
 * editor with an Intent that carries missionId when editing. It drives views and dialog fragments
 * found by their tags, then saves through the done button, which must finish the activity. Only
 * the main looper is idled, with no sleeps, and the assertions read the database, the result
 * intent and the job manager.
 */
package com.talvefen.liferpgmissions;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.evernote.android.job.JobManager;
import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class MissionEditorTest {
    /**
     * Reset and reopened before each test, so every count below starts from an empty mission list.
     */
    private DatabaseAdapter mDb;

    @Before
    public void setUp() {
        mDb = new DatabaseAdapter(RuntimeEnvironment.getApplication());
        mDb.resetDatabaseSingleton();
        mDb.open();
    }

    /**
     * Sets the editor class on whatever intent the test passes, so a bare Intent and one carrying
     * missionId both reach the editor.
     */
    private MissionEditActivity start(Intent intent) {
        ActivityController<MissionEditActivity> c = Robolectric.buildActivity(MissionEditActivity.class,
                intent.setClass(RuntimeEnvironment.getApplication(), MissionEditActivity.class)).setup();
        idle();
        return c.get();
    }

    /**
     * Runs only tasks already queued on the main looper, with no waiting, unlike the sleep-based
     * settle of the other test classes.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Saves through the action-bar done button; finishing is the sign the save went through, and
     * callers read the result and database afterwards.
     */
    private static void save(MissionEditActivity a) {
        a.findViewById(R.id.actionbar_done).performClick();
        idle();
        assertTrue(a.isFinishing());
    }

    @Test
    public void newMissionIsSavedWithDateWeeklyRepetitionSkillsAndReminder() {
        MissionEditActivity a = start(new Intent());
        ((EditText) a.findViewById(R.id.missionTitleEdit)).setText("Run 5k");
        ((EditText) a.findViewById(R.id.skillsMultiAutoComplete)).setText("Fitness, Health");

        // Due date through the date picker the date button opens: next year, March 3
        int year = Calendar.getInstance().get(Calendar.YEAR) + 1;
        // The date picker is the fragment tagged 'datePicker'; closing on a single tap makes the
        // day selection complete the dialog.
        a.findViewById(R.id.dateDueSelectButton).performClick();
        idle();
        DatePickerDialog picker = (DatePickerDialog) a.getSupportFragmentManager().findFragmentByTag("datePicker");
        picker.setCloseOnSingleTapDay(true);
        // March 3 of next year keeps the due date in the future whatever today is.
        picker.onDayOfMonthSelected(year, Calendar.MARCH, 3);
        idle();

        ((Spinner) a.findViewById(R.id.missionRepetitionSpinner)).setSelection(4); // Weekly
        // Spinner position 4 is the entry stored as 'Weekly', as the continuity checked below
        // shows.
        idle();

        // One reminder, an hour before, through the reminders dialog's menu and Save
        a.findViewById(R.id.remindersSelectButton).performClick();
        idle();
        // The reminders dialog's toolbar menu adds a one-hour reminder, and its positive button
        // hands the list back to the editor.
        RemindersDialogFragment reminders = (RemindersDialogFragment) a.getSupportFragmentManager()
                .findFragmentByTag("dialog_set_reminders");
        AlertDialog dialog = (AlertDialog) reminders.getDialog();
        Toolbar toolbar = dialog.findViewById(R.id.remindersToolbar);
        toolbar.getMenu().performIdentifierAction(R.id.action_add_reminder_1_hour, 0);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        save(a);
        // A due date set in the editor reports the mission as changed (2), which the list reloads on
        assertEquals(MissionEditActivity.REQUEST_EDIT_MISSION_FROM_APP_WIDGET, shadowOf(a).getResultCode());
        Intent result = shadowOf(a).getResultIntent();
        // Both completion extras default to true in the lookup, so reading false shows the editor
        // set them.
        assertFalse(result.getBooleanExtra("is_completed", true));
        assertFalse(result.getBooleanExtra("was_completed", true));

        ArrayList<Mission> missions = mDb.getAllMissions(false);
        assertEquals(1, missions.size());
        Mission m = missions.get(0);
        assertEquals("Run 5k", m.getTitle());
        // Read back in the default time zone, the due time is checked only for the date the picker
        // chose, not the time of day.
        Calendar due = Calendar.getInstance();
        due.setTimeInMillis(m.getTimeDue());
        assertEquals(year, due.get(Calendar.YEAR));
        assertEquals(Calendar.MARCH, due.get(Calendar.MONTH));
        assertEquals(3, due.get(Calendar.DAY_OF_MONTH));
        assertEquals("Weekly", m.getContinuity());
        // Weekly with no day ticked ticks today's weekday
        assertEquals(String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1), m.getRepetition());
        // Skills come back as one comma-separated string; splitting on a comma plus any spaces
        // lets both names be found in either order.
        ArrayList<String> skills = new ArrayList<>(Arrays.asList(mDb.getMissionSkills(m.getId()).split(",\\s*")));
        assertTrue(skills.contains("Fitness") && skills.contains("Health"));
        assertTrue(m.hasReminders());

        // The one saved reminder is one hour, and its job id must exist in the job manager under
        // the reminder tag.
        ArrayList<Reminder> saved = mDb.getReminders(Reminder.TYPE_MISSION, m.getId());
        assertEquals(1, saved.size());
        assertEquals(1, saved.get(0).getAmount());
        assertEquals(Reminder.HOURS, saved.get(0).getUnits());
        assertNotNull(JobManager.instance().getJobRequest(saved.get(0).getJobId()));
        assertEquals("job_reminder_tag", JobManager.instance().getJobRequest(saved.get(0).getJobId()).getTag());
    }

    @Test
    public void customReminderAmountComesFromTheDurationDialog() {
        MissionEditActivity a = start(new Intent());
        a.findViewById(R.id.remindersSelectButton).performClick();
        idle();
        RemindersDialogFragment reminders = (RemindersDialogFragment) a.getSupportFragmentManager()
                .findFragmentByTag("dialog_set_reminders");
        AlertDialog dialog = (AlertDialog) reminders.getDialog();
        ((Toolbar) dialog.findViewById(R.id.remindersToolbar)).getMenu()
                .performIdentifierAction(R.id.action_add_custom_reminder, 0);
        idle();
        // The custom item opens a second dialog tagged 'set_reminder_amount'; choosing DAYS,
        // typing 2 and confirming both dialogs gives the button text '2 days before'.
        DurationDialogFragment duration = (DurationDialogFragment) a.getSupportFragmentManager()
                .findFragmentByTag("set_reminder_amount");
        AlertDialog amount = (AlertDialog) duration.getDialog();
        ((Spinner) amount.findViewById(R.id.timeUnitsSpinner)).setSelection(DurationDialogFragment.DAYS);
        idle();
        EditText amountText = amount.findViewById(R.id.durationEditText);
        amountText.setText("2");
        amount.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("2 days before",
                ((android.widget.Button) a.findViewById(R.id.remindersSelectButton)).getText().toString());
    }

    @Test
    public void emptyTitleIsSavedAsAnEmptyMission() {
        MissionEditActivity a = start(new Intent());
        ((EditText) a.findViewById(R.id.missionTitleEdit)).setText("   ");
        save(a);
        // The editor has no title check: the mission is stored with a blank title, no date and
        // reminders
        ArrayList<Mission> missions = mDb.getAllMissions(false);
        assertEquals(1, missions.size());
        // Three spaces come back as '', so the title is trimmed; a due time of 0 is the
        // no-due-date value.
        assertEquals("", missions.get(0).getTitle());
        assertEquals(0L, (long) missions.get(0).getTimeDue());
        assertTrue(mDb.getReminders(Reminder.TYPE_MISSION, missions.get(0).getId()).isEmpty());
        // With no due date the result is RESULT_OK, unlike the changed code a due date gives in
        // the first test.
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }

    @Test
    public void editingAWeeklyMissionKeepsItsStoredDays() {
        // Calendar counts Sunday as 1, so subtracting 1 gives 0 to 6 with Sunday as 0, the form
        // the repetition string uses.
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
        // Two weekdays other than today in ascending order; for today = 5 they are 6 and 1, stored
        // as '1, 6'. Neither is today, so a save that put today's weekday in their place would
        // fail the check.
        String days = Math.min((today + 1) % 7, (today + 3) % 7) + ", " + Math.max((today + 1) % 7, (today + 3) % 7);
        long id = mDb.addMission(new Mission(false, 0, "Gym", "", 20, 30, 0, System.currentTimeMillis(),
                System.currentTimeMillis() + 86400000L, 0, "Weekly", days, null, 1, 0, 0, 0, false, false));
        // The mission is reopened and saved with no changes; its repetition string must come back
        // exactly as stored.
        save(start(new Intent().putExtra("missionId", id)));
        assertEquals(days, mDb.getAllMissions(false).get(0).getRepetition());
    }

    @Test
    public void editingAMissionKeepsItsId() {
        // Reward points 5 and the 'Reading' skill are set outside the editor, so the test checks
        // that an edit keeps fields it never shows changed and that the result intent carries
        // reward_points 5.
        long id = mDb.addMission(new Mission(false, 0, "Read", "A book", 20, 30, 0,
                System.currentTimeMillis(), 0, 0, "Once", "", null, 1, 0, 0, 5, false, false));
        mDb.saveSkills("Reading", id);
        MissionEditActivity a = start(new Intent().putExtra("missionId", id));
        EditText title = a.findViewById(R.id.missionTitleEdit);
        assertEquals("Read", title.getText().toString());
        title.setText("Read two books");
        save(a);

        ArrayList<Mission> missions = mDb.getAllMissions(false);
        assertEquals(1, missions.size());
        assertEquals(id, (long) missions.get(0).getId());
        assertEquals("Read two books", missions.get(0).getTitle());
        assertEquals("A book", missions.get(0).getDescription());
        assertEquals(5, (int) missions.get(0).getRewardPoints());
        assertEquals("Reading", mDb.getMissionSkills(id));
        assertEquals(5, shadowOf(a).getResultIntent().getIntExtra("reward_points", 0));
    }

    @Test
    public void aClearedDueDateAndLocationStayClearedAcrossARotation() {
        // Starts with a due date a day ahead and a location at (40.7, -74.0), both cleared in the
        // editor before it is recreated.
        Mission m = new Mission(false, 0, "Swim", "", 20, 30, 0, System.currentTimeMillis(),
                System.currentTimeMillis() + 86400000L, 0, "Once", "", null, 1, 0, 0, 0, false, false);
        m.mHasLocation = true;
        m.setLatLng(new LatLng(40.7, -74.0));
        long id = mDb.addMission(m);
        ActivityController<MissionEditActivity> c = Robolectric.buildActivity(MissionEditActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MissionEditActivity.class)
                        .putExtra("missionId", id)).setup();
        idle();
        // Both clears happen before the recreate, so the save after it shows they were carried
        // across rather than the stored values coming back.
        c.get().findViewById(R.id.dateDueClearImage).performClick();
        c.get().findViewById(R.id.locationClearImage).performClick();
        c.recreate(); // a rotation
        idle();
        save(c.get());
        Mission saved = mDb.getMission(id);
        assertEquals(0L, (long) saved.getTimeDue());
        assertFalse(saved.mHasLocation);
    }

    @Test
    public void aDoubleTapOnAReminderDeleteRemovesOneReminder() {
        MissionEditActivity a = start(new Intent());
        a.findViewById(R.id.remindersSelectButton).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ((RemindersDialogFragment) a.getSupportFragmentManager()
                .findFragmentByTag("dialog_set_reminders")).getDialog();
        Menu menu = ((Toolbar) dialog.findViewById(R.id.remindersToolbar)).getMenu();
        // Two reminders, one hour and one day, give two rows in the list.
        menu.performIdentifierAction(R.id.action_add_reminder_1_hour, 0);
        menu.performIdentifierAction(R.id.action_add_reminder_1_day, 0);
        idle();
        RecyclerView list = dialog.findViewById(R.id.remindersListRecyclerView);
        assertEquals(2, list.getChildCount());
        // Both taps go to the first row's delete view before any idle; the adapter must end with
        // one item, not zero.
        View delete = list.getChildAt(0).findViewById(R.id.reminderDeleteButton);
        delete.performClick();
        // The second tap comes before the removal is laid out, while the row has no position.
        delete.performClick();
        idle();
        assertEquals(1, list.getAdapter().getItemCount());
    }
}
