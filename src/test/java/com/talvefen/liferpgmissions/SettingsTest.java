/*
 * Exercises the settings screen under Robolectric. Before each test the database is reset, storage
 * permissions are granted, and a SettingsActivity is built whose SettingsFragment is found in its
 * container. Preferences are clicked by calling their click listeners directly, and dialogs are
 * driven through their buttons or list items. Activities the screen would start are read back from
 * the shadow and either answered with receiveResult or built by hand. Some tests rebuild an
 * activity after a change, such as a restart for a new language or MainActivity after a row
 * setting, and check the effect there. Tests that wait on other threads sleep and idle in loops
 * before asserting.
 */
package com.talvefen.liferpgmissions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import jonathanfinerty.once.Once;

import java.io.File;

/** The settings screen: row display, energy, language, sounds, backup and restore, deleting missions. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private Application mApp;
    /**
     * Both fields are reassigned whenever a test rebuilds SettingsActivity, so the helpers act on
     * the current activity and fragment.
     */
    private SettingsActivity mActivity;
    private SettingsFragment mFragment;

    @Before
    public void openSettings() {
        mApp = RuntimeEnvironment.getApplication();
        // Grants both storage permissions before the activity is built, so permission checks in
        // setup and in the backup or restore tests pass.
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Only the singleton is reset here; tests open their own handles through db().
        new DatabaseAdapter(mApp).resetDatabaseSingleton();
        mActivity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The fragment is a framework fragment, so it is found through getFragmentManager and not
        // the support manager.
        mFragment = (SettingsFragment) mActivity.getFragmentManager().findFragmentById(R.id.containerLayout);
    }

    /**
     * A completed mission also gets the current time in its second time field; an open one gets 0
     * there.
     */
    private static long addMission(DatabaseAdapter db, String title, boolean completed) {
        return db.addMission(new Mission(completed, 0, title, "", 2, 2, 1, System.currentTimeMillis(), 0,
                completed ? System.currentTimeMillis() : 0, "", "", "", 0, 0, 0, 0, false, false));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(String key) {
        Preference preference = mFragment.findPreference(key);
        // Calls the listener directly rather than tapping the list row, then idles so that any
        // dialog or intent it posts is ready to inspect.
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        idle();
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static DatabaseAdapter db() {
        // Each call opens a new adapter, so reads made after a restore go through a handle opened
        // after it.
        DatabaseAdapter db = new DatabaseAdapter(RuntimeEnvironment.getApplication());
        db.open();
        return db;
    }

    /** Picks the file in the picker that the import preference opens. */
    private void pickDatabaseFile(File file) {
        click(SettingsFragment.KEY_IMPORT_DATABASE);
        // The file picker is never shown. Its result is delivered with receiveResult and a file
        // URI, as if the user had chosen that file.
        ShadowActivity.IntentForResult picker = shadowOf(mActivity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        shadowOf(mActivity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(file)));
        idle();
    }

    private static void settle() throws InterruptedException {
        // About 600 ms of sleeping and idling, so that results posted from other threads are run.
        for (int i = 0; i < 40; i++) {
            Thread.sleep(15);
            idle();
        }
    }

    @Test
    public void aRowSettingChosenFromTheMainMenuChangesTheList() throws Exception {
        addMission(db(), "Water plants", false);
        // Marks onboarding done through Once before MainActivity is built.
        Once.markDone(MainActivity.ONCE_SHOW_ONBOARDING);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        View row = main.get().currentFragment().mMissionsRecyclerView
                .findViewHolderForAdapterPosition(0).itemView;
        // Before the change, the row's overflow button is visible.
        assertEquals(View.VISIBLE, row.findViewById(R.id.missionRowOverflowButton).getVisibility());
        shadowOf(main.get()).clickMenuItem(R.id.action_settings);
        Intent opened = shadowOf(main.get()).getNextStartedActivity();
        mActivity = Robolectric.buildActivity(SettingsActivity.class, opened).setup().get();
        mFragment = (SettingsFragment) mActivity.getFragmentManager().findFragmentById(R.id.containerLayout);

        // Finds the overflow preference's position in the list by identity and clicks that row, so
        // the setting changes through the same path as a tap.
        ListView rows = mFragment.getView().findViewById(android.R.id.list);
        Preference overflow = mFragment.findPreference(SettingsFragment.PREFERENCE_SHOW_ROW_OVERFLOW);
        int position = 0;
        while (rows.getAdapter().getItem(position) != overflow) position++;
        rows.performItemClick(null, position, position);
        mActivity.finish();
        // Takes MainActivity through pause, stop, restart and resume, as when returning from
        // settings; the row rebound afterwards hides its overflow button.
        main.pause().stop().restart().start().resume();
        settle();

        row = main.get().currentFragment().mMissionsRecyclerView
                .findViewHolderForAdapterPosition(0).itemView;
        assertEquals(View.GONE, row.findViewById(R.id.missionRowOverflowButton).getVisibility());
    }

    @Test
    public void restoreReadsBackWhatTheBackupWrote() {
        addMission(db(), "Backed up", false);

        click(SettingsFragment.KEY_EXPORT_DATABASE);
        // The export dialog offers choices, and item 0 writes the backup file.
        ListView choices = latestDialog().getListView();
        choices.performItemClick(null, 0, 0);
        idle();
        String toast = ShadowToast.getTextOfLatestToast().toString();
        // The toast's text after its first newline is the backup's path, so the file is read from
        // there.
        File backup = new File(toast.substring(toast.indexOf('\n') + 1));
        assertTrue(backup.getName(), backup.getName().startsWith("LifeRPG - ") && backup.length() > 0);

        // A mission added after the backup must be gone once the backup is restored.
        addMission(db(), "Added later", false);
        pickDatabaseFile(backup);
        // Restoring asks for confirmation; the positive button replaces the current database with
        // the picked file.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // After a restore the screen sets result code 5 and finishes; a new handle then sees only
        // "Backed up".
        assertEquals(5, shadowOf(mActivity).getResultCode());
        assertTrue(mActivity.isFinishing());
        DatabaseAdapter restored = db();
        assertEquals(1, restored.getAllMissions(false).size());
        assertEquals("Backed up", restored.getAllMissions(false).get(0).getTitle());
    }

    @Test
    public void restoreRefusesFilesWithoutMissionsOrFromANewerVersion() {
        addMission(db(), "Kept", false);

        File noMissions = new File(mApp.getFilesDir(), "other.db");
        // A database file with no missions table; picking it shows the invalid-database warning as
        // the dialog message.
        SQLiteDatabase other = SQLiteDatabase.openOrCreateDatabase(noMissions, null);
        other.execSQL("CREATE TABLE notes (_id INTEGER PRIMARY KEY)");
        other.close();
        pickDatabaseFile(noMissions);
        TextView message = latestDialog().findViewById(android.R.id.message);
        assertEquals(mApp.getString(R.string.invalid_db_warning), message.getText().toString());

        // A file that has a missions table but user_version 99 gets past that check. Confirming it
        // then fails with the downgrade error toast, and "Kept" is still stored.
        File newer = new File(mApp.getFilesDir(), "newer.db");
        SQLiteDatabase future = SQLiteDatabase.openOrCreateDatabase(newer, null);
        future.execSQL("CREATE TABLE missions (_id INTEGER PRIMARY KEY)");
        future.setVersion(99);
        future.close();
        pickDatabaseFile(newer);
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(ShadowToast.getTextOfLatestToast().toString()
                .contains(mApp.getString(R.string.downgrade_db_error)));
        assertEquals("Kept", db().getAllMissions(false).get(0).getTitle());
    }

    private void confirmAndWait() throws InterruptedException {
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Polls up to 500 times, 10 ms apart (about 5 s), and stops early once the activity is
        // finishing, giving the delete time to complete.
        for (int i = 0; i < 500 && !mActivity.isFinishing(); i++) {
            Thread.sleep(10);
            idle();
        }
        // Each delete ends with the same result code 5 as a restore.
        assertEquals(5, shadowOf(mActivity).getResultCode());
    }

    @Test
    public void deletingCompletedMissionsLeavesTheOpenOnes() throws InterruptedException {
        DatabaseAdapter db = db();
        long open = addMission(db, "Open", false);
        long done = addMission(db, "Done", true);

        click(SettingsFragment.PREFERENCE_DELETE_COMPLETED);
        confirmAndWait();
        // getMission gives null for the deleted completed mission, while the open one is still
        // found.
        assertNull(db.getMission(done));
        assertNotNull(db.getMission(open));
    }

    @Test
    public void deletingAllMissionsAlsoResetsRewardPoints() throws InterruptedException {
        DatabaseAdapter db = db();
        addMission(db, "Open", false);
        // Reward points are set first so the reset to 0 can be seen.
        db.setProfileInt("rewardPoints", 40);

        click(SettingsFragment.PREFERENCE_DELETE_ALL);
        confirmAndWait();
        assertEquals(0, db.getAllMissions(false).size());
        assertEquals(0, db.getProfileInt("rewardPoints"));
    }

    @Test
    public void energyTypeDecidesWhichEnergyDialogOpens() {
        Preference level = mFragment.findPreference(SettingsFragment.PREFERENCE_SET_ENERGY_LEVEL);
        Preference wakeRest = mFragment.findPreference(SettingsFragment.PREFERENCE_KEY_SET_WAKE_REST_TIMES);
        // With the default energy type, the wake and rest times are enabled and the manual level
        // is disabled.
        assertTrue(wakeRest.isEnabled() && !level.isEnabled());

        ((ListPreference) mFragment.findPreference(SettingsFragment.PREFERENCE_ENERGY_TYPE))
                .setValue(SettingsFragment.ENERGY_TYPE_MANUAL);
        idle();
        // After the value is set on the ListPreference and the looper idles, the two enabled flags
        // swap.
        assertTrue(level.isEnabled() && !wakeRest.isEnabled());
        click(SettingsFragment.PREFERENCE_SET_ENERGY_LEVEL);
        // The level dialog is a support DialogFragment added under this tag.
        assertNotNull(mActivity.getSupportFragmentManager().findFragmentByTag("set_energy_level_dialog"));
    }

    private void chooseLanguage(String code) {
        click(SettingsFragment.PREFERENCE_LANGUAGE);
        ListView languages = latestDialog().getListView();
        int position = 0;
        while (!languages.getAdapter().getItem(position).toString().endsWith(code)) position++;
        languages.performItemClick(null, position, position);
        idle();
        // Choosing a language finishes the screen and starts a new SettingsActivity, which is
        // built here so later checks see the new locale.
        assertTrue(mActivity.isFinishing());
        Intent restart = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), restart.getComponent().getClassName());
        mActivity = Robolectric.buildActivity(SettingsActivity.class, restart).setup().get();
        mFragment = (SettingsFragment) mActivity.getFragmentManager().findFragmentById(R.id.containerLayout);
    }

    /**
     * Builds a new MainActivity on each call and returns the label of the tab at index 3, showing
     * that the language also reaches the main screen.
     */
    private static CharSequence overdueTab() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        return ((TabLayout) main.findViewById(R.id.missionsTabLayout)).getTabAt(3).getText();
    }

    @Test
    public void aChosenLanguageShowsInSettingsAndOnTheMainScreenUntilEnglishIsChosenBack() {
        chooseLanguage(" fr");
        assertEquals("Paramètres", mActivity.getSupportActionBar().getTitle());
        assertEquals("Langue", mFragment.findPreference(SettingsFragment.PREFERENCE_LANGUAGE).getTitle());
        assertEquals("En retard", overdueTab());

        chooseLanguage(" en_US");
        assertEquals("Settings", mActivity.getSupportActionBar().getTitle());
        assertEquals("Language", mFragment.findPreference(SettingsFragment.PREFERENCE_LANGUAGE).getTitle());
        assertEquals("Overdue", overdueTab());
    }

    @Test
    public void aPickedSoundIsStoredAndTheClearButtonRemovesIt() throws Exception {
        click(SettingsFragment.KEY_SOUND_LEVEL_UP);
        // The sound preference starts a chooser for result. An empty file is created and returned
        // as the chosen sound.
        ShadowActivity.IntentForResult chooser = shadowOf(mActivity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        File sound = new File(mApp.getFilesDir(), "fanfare.mp3");
        assertTrue(sound.createNewFile());
        shadowOf(mActivity).receiveResult(chooser.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(sound)));
        idle();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mApp);
        // The preference stores the file's path and shows only its name as the summary.
        assertEquals(sound.getPath(), prefs.getString(SettingsFragment.KEY_SOUND_LEVEL_UP, null));
        Preference levelUp = mFragment.findPreference(SettingsFragment.KEY_SOUND_LEVEL_UP);
        assertEquals("fanfare.mp3", levelUp.getSummary());

        // Builds the preference's row view so that its clear button can be clicked.
        View row = levelUp.getView(null, (ViewGroup) mFragment.getView().findViewById(android.R.id.list));
        row.findViewById(R.id.clearPreference).performClick();
        // Clearing asks for confirmation; confirming removes the key and resets the summary to the
        // no-sound text.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(prefs.getString(SettingsFragment.KEY_SOUND_LEVEL_UP, null));
        assertEquals(mApp.getString(R.string.no_sound_selected), levelUp.getSummary());

        // From Android O on, the reminder sound belongs to the notification channel's settings.
        click(SettingsFragment.KEY_SOUND_REMINDER_NOTIFICATION);
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS,
                shadowOf(mActivity).getNextStartedActivity().getAction());
    }
}
