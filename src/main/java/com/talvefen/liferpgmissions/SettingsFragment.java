/*
 * Runs the settings screen. onCreate inflates the preference XML, keeps its SharedPreferences and
 * wires click handlers that open pickers, dialogs, database export and mission deletion. File
 * picks share one field, mCurrentFilePreference: startFilePicker(String) sets it, it persists
 * through any permission request routed back via onRequestPermissionsResult, and onActivityResult
 * reads it to choose between storing a sound path and checking then importing a database, clearing
 * it afterwards. Preference summaries are refreshed through updatePreference for every preference
 * up to one group deep in onResume, and for each changed key while resumed. Mission deletion runs
 * on a worker thread whose subscription onDestroy cancels.
 */
package com.talvefen.liferpgmissions;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.legacy.app.FragmentCompat;

import com.evernote.android.job.JobManager;
import com.tbruyelle.rxpermissions.RxPermissions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Listens to its own SharedPreferences only between onResume and onPause, so changes made while
 * another screen is in front are picked up by the full summary pass in onResume rather than by
 * onSharedPreferenceChanged.
 */
public class SettingsFragment extends PreferenceFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    public static final String KEY_IS_CUSTOM_AVATAR_ENABLED = "com.talvefen.liferpgmissions.isCustomAvatarEnabled";

    /**
     * onCreate calls setOnPreferenceClickListener directly on findPreference results with no null
     * check, so each key it wires must exist in R.xml.settings exactly as written here, prefix
     * included.
     */
    public static final String PREFERENCE_SET_ENERGY_LEVEL = "setEnergyLevel";
    public static final String PREFERENCE_KEY_SET_WAKE_REST_TIMES = "setWakeRestTimes";
    public static final String PREFERENCE_IS_SHOWING_EXACT_TIME_DUE = "com.talvefen.liferpgmissions.showExactTimeDue";
    public static final String PREFERENCE_KEY_SHOW_DIFFICULTY_METER = "showMissionRowDifficultyMeter";
    /**
     * The two values stored under PREFERENCE_ENERGY_TYPE that updateEnergyTypePreferences
     * recognises; the wake/rest value is the one it assumes when nothing is stored.
     */
    public static final String PREFERENCE_ENERGY_TYPE = "energyType";
    public static final String ENERGY_TYPE_WAKE_REST_TIMES = "energyTypeWakeRestTimes";
    public static final String ENERGY_TYPE_MANUAL = "energyTypeManual";
    public static final String PREFERENCE_SHOW_MISSION_ROW_SUGGESTION_COLORS = "showMissionRowSuggestionColors";
    public static final String PREFERENCE_SHOW_ICONS_IN_ROWS = "com.talvefen.liferpgmissions.showMissionIconsInRows";
    public static final String PREFERENCE_RATED_APP = "com.talvefen.liferpgmissions.ratedApp";
    public static final String PREFERENCE_SHOW_ROW_OVERFLOW = "showRowOverflowMenu";
    public static final String PREFERENCE_SHOW_ICON_COLORING = "com.talvefen.liferpgmissions.showMissionIconSuggestionColors";
    public static final String PREFERENCE_ENABLE_ICON_PICKER = "com.talvefen.liferpgmissions.enableIconPickerInRows";
    public static final String PREFERENCE_SHOW_TOP_PROGRESS_VIEWS = "com.talvefen.liferpgmissions.showTopProgressViews";
    public static final String PREFERENCE_SHOW_ENERGY_BAR = "showLifeBar";
    public static final String PREFERENCE_SHOW_AVATAR = "com.talvefen.liferpgmissions.showAvatar";
    public static final String PREFERENCE_DELETE_COMPLETED = "deleteCompleted";
    public static final String PREFERENCE_DELETE_ALL = "deleteAll";
    public static final String KEY_EXPORT_DATABASE = "exportDatabase";
    public static final String KEY_IMPORT_DATABASE = "importDatabase";
    public static final String PREFERENCE_LANGUAGE = "com.talvefen.liferpgmissions.language";

    /**
     * updatePreference treats any non-checkbox preference whose lowercased key contains "sound" as
     * a sound-file entry. Each key in this block qualifies, so KEY_PLAY_SOUNDS escapes the
     * file-name summary only if it is a CheckBoxPreference.
     */
    public static final String KEY_PLAY_SOUNDS = "playSounds";
    public static final String KEY_SOUND_LEVEL_UP = "levelUpSound";
    public static final String KEY_SOUND_MISSION_FAIL = "com.talvefen.liferpgmissions.missionFailSound";
    public static final String KEY_SOUND_MISSION_COMPLETE = "missionCompleteSound";
    public static final String KEY_SOUND_SKILL_INCREASED = "skillIncreasedSound";
    public static final String KEY_SOUND_REWARD_PURCHASED = "com.talvefen.liferpgmissions.rewardPurchasedSound";

    /**
     * On API 26 and later this entry opens the system channel settings instead of a file picker,
     * and updatePreference replaces its summary with a fixed text.
     */
    public static final String KEY_SOUND_REMINDER_NOTIFICATION = "com.talvefen.liferpgmissions.reminderNotificationSound";



    /**
     * Tell the two kinds of pick apart in onActivityResult. A database result is also acted on
     * only when mCurrentFilePreference is the import key. A sound result is acted on only when
     * that key is listed in mSoundFileKeys.
     */
    public static final int REQUEST_SOUND_FILE = 123;
    public static final int REQUEST_DATABASE = 124;
    
    /**
     * Taken from the preference screen in onCreate, so it is the same store the preference widgets
     * write to; every later read, write and listener registration in this class goes through it.
     */
    private SharedPreferences mSharedPreferences;

    /**
     * Kept so onDestroy can unsubscribe from a deletion that is still running.
     */
    private Subscription mDeleteMissionsSubscription;
    /**
     * Key of the preference whose file pick is pending. startFilePicker(String) sets it, and the
     * no-argument startFilePicker and onActivityResult read it. Most paths through
     * onActivityResult reset it to null, whatever the request code.
     */
    private String mCurrentFilePreference;
    /**
     * Checked in onActivityResult before a picked path is stored; a pick made for a key missing
     * from this list is discarded. Includes the reminder key, which reaches the picker only below
     * API 26.
     */
    ArrayList<String> mSoundFileKeys =
            new ArrayList<>(Arrays.asList(
                    KEY_SOUND_LEVEL_UP,
                    KEY_SOUND_MISSION_COMPLETE,
                    KEY_SOUND_MISSION_FAIL,
                    KEY_SOUND_SKILL_INCREASED,
                    KEY_SOUND_REWARD_PURCHASED,
                    KEY_SOUND_REMINDER_NOTIFICATION));

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Must run before getPreferenceScreen and every findPreference call below, which would
        // otherwise find no preferences.
        addPreferencesFromResource(R.xml.settings);

        // Used by the listener registration in onResume and by all reads below, including
        // updateEnergyTypePreferences a few steps later.
        mSharedPreferences = getPreferenceScreen().getSharedPreferences();

        findPreference(PREFERENCE_LANGUAGE).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                startLanguagePicker();
                return true;
            }
        });

        // Each sound entry passes its own key to startFilePicker so the picked path can later be
        // saved under that key.
        findPreference(KEY_SOUND_LEVEL_UP).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                startFilePicker(KEY_SOUND_LEVEL_UP);
                return true;
            }
        });

        findPreference(KEY_SOUND_MISSION_FAIL).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                startFilePicker(KEY_SOUND_MISSION_FAIL);
                return true;
            }
        });

        findPreference(KEY_SOUND_MISSION_COMPLETE).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                startFilePicker(KEY_SOUND_MISSION_COMPLETE);
                return true;
            }
        });

        findPreference(KEY_SOUND_SKILL_INCREASED).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                startFilePicker(KEY_SOUND_SKILL_INCREASED);
                return true;
            }
        });

        findPreference(KEY_SOUND_REWARD_PURCHASED).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                startFilePicker(KEY_SOUND_REWARD_PURCHASED);
                return true;
            }
        });

        findPreference(KEY_SOUND_REMINDER_NOTIFICATION).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // From API 26 a notification channel holds its own sound, so the reminder entry
                // opens that channel's system settings there. Older versions pick a file whose
                // path is kept in preferences like the other sounds.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    // Open the system settings of the reminders notification channel
                    Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                    // The system page can show a channel only if this ID matches one the app has
                    // created.
                    intent.putExtra(Settings.EXTRA_CHANNEL_ID, "CHANNEL_ID_REMINDERS");
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, getActivity().getPackageName());

                    startActivity(intent);
                }
                else {
                    startFilePicker(KEY_SOUND_REMINDER_NOTIFICATION);
                }
                 // Returning true marks the click as handled.
                 return true;
            }
        });

        findPreference(KEY_EXPORT_DATABASE).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                // which is the index of the tapped row in the two-row list built below: 0 only
                // saves, 1 saves and then opens a share chooser for the new file.
                final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, final int which) {
                        // Both storage permissions are requested on every tap. The callback gets a
                        // single boolean that is true only when all requested permissions are
                        // granted.
                        RxPermissions.getInstance(getActivity()).request(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_EXTERNAL_STORAGE)
                                .subscribe(new Action1<Boolean>() {
                            @Override
                            public void call(Boolean hasPermissions) {
                                if (hasPermissions) {
                                    // Returns null both when storage is not writable (no message)
                                    // and after an exception (exportDatabase has already shown the
                                    // error). In either case no success toast or share follows.
                                    String fileName = exportDatabase();
                                    if (fileName != null) {
                                        Toast.makeText(getActivity(), getString(R.string.database_backed_up_to) + "\n" + fileName, Toast.LENGTH_LONG).show();
                                        if (which == 1) {
                                            Intent shareIntent = new Intent();
                                            shareIntent.setAction(Intent.ACTION_SEND);
                                            // Shares the exported file through a file Uri built
                                            // from the absolute path exportDatabase returned.
                                            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(fileName)));
                                            shareIntent.setType("application/x-sqlite3");
                                            startActivity(Intent.createChooser(shareIntent, getString(R.string.send_database_to_share)));
                                        }
                                    }
                                }
                                else {
                                    Toast.makeText(getActivity(), R.string.storage_write_permission_denied, Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    }
                };

                builder.setTitle(R.string.back_up_ellipsis);

                // Each map is one row: "First" fills text1 with the title and "Second" fills text2
                // with the detail. The order of the rows fixes the which values the listener
                // checks.
                ArrayList<Map<String, String>> data = new ArrayList<Map<String, String>>();

                Map<String, String> firstMap = new HashMap<String, String>();
                firstMap.put("First", getString(R.string.save));
                firstMap.put("Second", getString(R.string.save_current_database));
                data.add(firstMap);

                Map<String, String> secondMap = new HashMap<String, String>();
                secondMap.put("First", getString(R.string.save_and_share));
                secondMap.put("Second", getString(R.string.send_share_db_copy));
                data.add(secondMap);

                builder.setAdapter(new SimpleAdapter(getActivity(), data, android.R.layout.simple_list_item_2,
                        new String[] {"First", "Second"}, new int[] {android.R.id.text1, android.R.id.text2}), listener);
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Do nothing.
                    }
                });
                builder.show();
                return true;
            }
        });

        // Unlike export, import goes through startFilePicker, which asks for read permission only.
        findPreference(KEY_IMPORT_DATABASE).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                startFilePicker(KEY_IMPORT_DATABASE);
                return true;
            }
        });

        // Casts the host to SettingsActivity, so the cast throws if this fragment is ever placed
        // in another activity. The dialog is shown through that activity's support
        // FragmentManager.
        findPreference(PREFERENCE_SET_ENERGY_LEVEL).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                FragmentManager fm = ((SettingsActivity)getActivity()).getSupportFragmentManager();
                SetEnergyLevelDialogFragment energyLevelDialogFragment = SetEnergyLevelDialogFragment.newInstance();
                energyLevelDialogFragment.show(fm, "set_energy_level_dialog");
                return true;
            }
        });

        // Same pattern as the energy level entry, with its own dialog tag.
        findPreference(PREFERENCE_KEY_SET_WAKE_REST_TIMES).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                FragmentManager fm = ((SettingsActivity)getActivity()).getSupportFragmentManager();
                SleepParamsDialogFragment sleepParamsDialogFragment = SleepParamsDialogFragment.newInstance();
                sleepParamsDialogFragment.show(fm, "wake_rest_times_dialog");
                return true;
            }
        });

        // Sets the enabled state of the two energy entries before the screen first appears. Later
        // energy type changes reach it through updatePreference.
        updateEnergyTypePreferences();

        // Both delete entries ask for confirmation and differ only in the flag passed to
        // deleteMissions.
        findPreference(PREFERENCE_DELETE_COMPLETED).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                builder.setTitle(R.string.confirm_delete_completed_missions)
                        .setMessage(R.string.delete_completed_missions_details)
                        .setNegativeButton(R.string.cancel, null)
                        .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                deleteMissions(true);
                            }
                        });
                builder.show();
                return true;
            }
        });

        findPreference(PREFERENCE_DELETE_ALL).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.delete_all_missions_confirm)
                        .setMessage(R.string.delete_all_mission_confirm_details)
                        .setNegativeButton(R.string.cancel, null)
                        .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                deleteMissions(false);
                            }
                        });
                builder.show();

                return true;
            }
        });
    }

    /**
     * Lists each locale in LifeRPG.mAvailableTranslations under its own-language name, sorted by
     * that name. On selection it saves the locale through LocaleHelper and restarts
     * SettingsActivity so the screen is rebuilt in the new language.
     */
    private void startLanguagePicker() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.select_language_dialog_title);
        final ArrayList<LanguageOption> languageOptions = new ArrayList<>();
        for (Locale locale : LifeRPG.mAvailableTranslations) {
            // getDisplayName(locale) names each language in that language; for example a German
            // locale shows as "Deutsch". LanguageOption then capitalises the first letter.
            languageOptions.add(new LanguageOption(locale, locale.getDisplayName(locale)));
        }
        // String.compareTo compares UTF-16 code units, case-sensitive and not locale-aware, so
        // names in Latin script sort before names in Cyrillic or Greek script.
        Collections.sort(languageOptions, new Comparator<LanguageOption>() {
            @Override
            public int compare(LanguageOption lType1, LanguageOption lType2) {
                return lType1.mDisplayName.compareTo(lType2.mDisplayName);
            }
        });

        ArrayAdapter<LanguageOption> languageOptionArrayAdapter = new ArrayAdapter<LanguageOption>(
                getActivity(), android.R.layout.simple_list_item_1, android.R.id.text1, languageOptions) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Overridden so each row shows only the display name. The default ArrayAdapter
                // text would come from toString, which appends the locale code.
                View view = super.getView(position, convertView, parent);
                TextView tv = (TextView) view.findViewById(android.R.id.text1);

                tv.setText(languageOptions.get(position).mDisplayName);

                return view;
            }
        };

        builder.setAdapter(languageOptionArrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which indexes the sorted list, in the same order as the adapter.
                Locale selectedLocale = languageOptions.get(which).mLocale;
                LocaleHelper.setLocale(getActivity(), selectedLocale);

                // The activity is finished and restarted with no transition animation, so the
                // switch to the new language looks immediate.
                Intent intent = new Intent(getActivity(), SettingsActivity.class);
                getActivity().finish();
                startActivity(intent);
                getActivity().overridePendingTransition(0, 0);
            }
        });
        builder.show();
    }

    @Override
    public void onDestroy() {
        // Unsubscribing keeps onCompleted, which calls getActivity(), from running after the
        // fragment is destroyed.
        if (mDeleteMissionsSubscription != null) {
            mDeleteMissionsSubscription.unsubscribe();
        }
        super.onDestroy();
    }

    /**
     * true deletes only the missions getAllMissions(true) returns. false deletes every mission,
     * sets the rewardPoints profile value to 0 and cancels all JobManager jobs. Both end by
     * closing the settings activity with RESULT_DATABASE_CHANGED and refreshing the collection
     * widgets.
     */
    private void deleteMissions(final boolean deletedCompletedOnly) {
        // Create a ProgressDialog while the missions are being deleted.
        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
        // Not cancelable: the dialog is dismissed only from onCompleted, after the work has
        // finished.
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getString(R.string.please_wait));
        progressDialog.show();

        // Prevent device rotation while the progress dialog is being shown.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
        } else {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
        }

        // Perform the deletions in the background.
        mDeleteMissionsSubscription = Observable.create(new Observable.OnSubscribe<Integer>() {
                @Override
                public void call(Subscriber<? super Integer> subscriber) {
                    // Runs on the new thread from subscribeOn, so the deletes do not block the UI
                    // thread.
                    DatabaseAdapter db = new DatabaseAdapter(getActivity());
                    db.open();

                    if (deletedCompletedOnly) {
                        // Deletes each mission in the set returned by getAllMissions(true)
                        // separately by its id, one call per mission.
                        List<Mission> completedMissions = db.getAllMissions(true);

                        for (Mission completedMission : completedMissions) {
                            db.deleteMission(completedMission.getId());
                        }
                    } else {
                        db.deleteAllMissions();
                        // The reward point total is reset only on a full wipe; deleting completed
                        // missions leaves it unchanged.
                        db.setProfileInt("rewardPoints", 0);

                        // Cancels every job known to JobManager and logs how many there were.
                        int cancelledJobCount = JobManager.instance().cancelAll();
                        Log.d("SettingsFragment", "Canceled Reminders: " + cancelledJobCount);
                    }
                    // No items are emitted, so onNext never runs; only onCompleted reaches the
                    // observer.
                    subscriber.onCompleted();
                }
            })
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Observer<Integer>() {
                @Override
                public void onCompleted() {
                    // Called on the main thread through observeOn, so the dialog, toast and
                    // activity calls here run on the UI thread.
                    progressDialog.dismiss();
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                    Toast.makeText(getActivity(),
                            deletedCompletedOnly ? getString(R.string.deleted_completed_missions) : getString(R.string.deleted_all_missions),
                            Toast.LENGTH_SHORT).show();
                    // setResult must come before finish for the caller to receive
                    // RESULT_DATABASE_CHANGED.
                    getActivity().setResult(MainActivity.RESULT_DATABASE_CHANGED);
                    getActivity().finish();
                    getActivity().overridePendingTransition(R.anim.fade_in, R.anim.slide_out_to_top);

                    // Uses getActivity() after finish; the activity object is still attached at
                    // this point.
                    MissionsFragment.updateCollectionWidgets(getActivity());
                }

                @Override
                public void onError(Throwable e) {

                }

                @Override
                public void onNext(Integer integer) {

                }
            });
    }

    /**
     * Imports a database file.
     *
     * @param strDBName The file path of the database.
     */
    private void importDatabase(String strDBName, int importDbVersion) {
        try {
            DatabaseAdapter db = new DatabaseAdapter(getActivity());
            SQLiteDatabase sqlDB = db.open();
            // Schema version of the installed database, compared with the version onActivityResult
            // read from the picked file.
            int currentDbVersion = sqlDB.getVersion();

            // A file with a newer schema is rejected; for example importDbVersion 9 against
            // currentDbVersion 8 throws. Equal or lower versions continue. The catch below shows
            // the thrown message in a toast.
            if (importDbVersion > currentDbVersion) {
                throw new Exception(getString(R.string.downgrade_db_error));
            } else {
                // Need to reset DatabaseAdapter singleton instance so that DatabaseAdapter recreates DatabaseHelper
                db.resetDatabaseSingleton();
            }

            // The destination is the app's own database file, which the copy overwrites in place.
            File dbfile = getActivity().getDatabasePath("LifeRPGMissions");

            File file = new File(strDBName);
            FileInputStream iStream = new FileInputStream(file);
            FileOutputStream oStream = new FileOutputStream(dbfile);

            FileChannel inChannel = iStream.getChannel();
            FileChannel outChannel = oStream.getChannel();

            // Opening FileOutputStream truncated dbfile. transferFrom then writes inChannel.size()
            // bytes from position 0, so the file holds exactly the imported bytes.
            outChannel.transferFrom(inChannel, 0, inChannel.size());
            inChannel.close();
            outChannel.close();

            // Opens the freshly copied file so the checks and reminder registration below read the
            // imported data.
            db.open(); // Reopen the new db
            Toast.makeText(getActivity(), R.string.database_imported, Toast.LENGTH_SHORT).show();
            getActivity().setResult(MainActivity.RESULT_DATABASE_CHANGED);
            getActivity().finish();
            getActivity().overridePendingTransition(R.anim.fade_in, R.anim.slide_out_to_top);

            MissionsFragment.updateCollectionWidgets(getActivity());

            // Jobs belonging to the old data are cancelled first, then registerExistingReminders
            // schedules reminders from the imported database. Reversing the order would cancel the
            // new reminders too.
            int cancelledJobCount = JobManager.instance().cancelAll();
            Log.d("SettingsFragment", "Imported database, canceled " + cancelledJobCount + " reminder(s)");

            db.registerExistingReminders(getActivity());

        } catch (Exception e) {
            // Any failure, including the version check, ends here with the exception text in a
            // long toast. The activity stays open because finish was not reached.
            Toast.makeText(getActivity(), "Error\n" + e.toString(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Exports the current database.
     *
     * @return The fileName that the database was exported as, null if exporting failed
     */
    private String exportDatabase() {
        String fileName = null;
        try {
            File sd = Environment.getExternalStorageDirectory();

            // If external storage cannot be written, the method returns null and shows no message.
            if (sd.canWrite()) {

                File currentDB = getActivity().getDatabasePath("LifeRPGMissions");

                // Backups go in a LifeRPG folder at the storage root. mkdir creates only that one
                // level, which is enough because sd already exists.
                File dir = new File(sd, "/LifeRPG");
                if(!dir.exists()) {
                    dir.mkdir();
                }

                DateTime dateTime = new DateTime();
                // In Joda, "YYYY" is year of era, and underscores separate hour, minute and
                // second. Names change only once per second, so two exports in the same second
                // target the same file.
                String backupDB = "/LifeRPG/LifeRPG - " + DateTimeFormat.forPattern("YYYY-MM-dd HH_mm_ss").print(dateTime) + ".db"; // Current database is exported as "LifeRPG - date time.db"

                File file = new File(sd, backupDB);
                FileInputStream iStream = new FileInputStream(currentDB);
                FileOutputStream oStream = new FileOutputStream(file);

                FileChannel inChannel = iStream.getChannel();
                FileChannel outChannel = oStream.getChannel();

                outChannel.transferFrom(inChannel, 0, inChannel.size());
                inChannel.close();
                outChannel.close();

                // sd joined with the relative path gives the absolute path the caller shows in its
                // toast and shares.
                fileName = sd + backupDB;

                // Run media scanner so the database file can be seen in external apps.
                MediaScannerConnection.scanFile(getActivity(), new String[] { file.toString() }, null, null);
            }
        } catch (Exception e) {
            Toast.makeText(getActivity(), "Error\n" + e.toString(), Toast.LENGTH_LONG).show();
        }
        return fileName;
    }

    /**
     * Records which preference the pick is for. Without READ_EXTERNAL_STORAGE it requests that
     * permission with code 7, and onRequestPermissionsResult reopens the picker if it is granted.
     * With the permission already granted it opens the picker at once.
     */
    private void startFilePicker(String preferenceKey) {
        mCurrentFilePreference = preferenceKey;

        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            FragmentCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    7);
        }
        else {
            startFilePicker();
        }
    }

    /**
     * Both branches ask ACTION_GET_CONTENT for any MIME type. The database branch sends the intent
     * directly under REQUEST_DATABASE, while sound picks go through a titled chooser under
     * REQUEST_SOUND_FILE. mCurrentFilePreference must be non-null here, or equals throws.
     */
    private void startFilePicker() {
        if (mCurrentFilePreference.equals(KEY_IMPORT_DATABASE)) {
            Intent importIntent = new Intent();
            importIntent.setType("*/*");
            importIntent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(importIntent, REQUEST_DATABASE);
        }
        else {
            Intent intent = new Intent();
            intent.setType("*/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(intent, getString(R.string.select_sound_file_chooser_title)), REQUEST_SOUND_FILE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // On denial nothing happens, and mCurrentFilePreference keeps its value until the next
        // pick overwrites it or an activity result clears it.
        if (requestCode == 7 && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startFilePicker();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_DATABASE) {
            if (resultCode == Activity.RESULT_OK) {
                if (mCurrentFilePreference != null
                        && mCurrentFilePreference.equals(KEY_IMPORT_DATABASE)) {
                    // Utils.getPath turns the returned Uri into a file path. A null path, or one
                    // not ending in ".db", stops the import silently. That early return also skips
                    // clearing mCurrentFilePreference and the super call at the end.
                    final String filePath = Utils.getPath(getActivity(), data.getData());
                    if (filePath == null || !filePath.endsWith(".db")) {
                        return;
                    }
                    SQLiteDatabase sqlDB = null;
                    try {
                        // Opened read-only, so probing the file does not change it. If the file
                        // cannot be opened, the catch shows the invalid-database dialog.
                        sqlDB = SQLiteDatabase.openDatabase(filePath, null, SQLiteDatabase.OPEN_READONLY);
                        // Read here and passed to importDatabase for its newer-schema check.
                        final int dbVersion = sqlDB.getVersion();

                        String[] columns = new String[] {
                                "_ID"
                        };

                        String limit = "1";

                        // Checks the file's structure: the query throws, and so shows the
                        // invalid-database dialog, if there is no missions table with an _ID
                        // column. LIMIT 1 keeps the check cheap, and an empty table still passes.
                        Cursor cursor = sqlDB.query("missions", columns, null, null, null, null, null, limit);

                        if (cursor != null) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle(R.string.warning);
                            builder.setMessage(R.string.database_import_warning);
                            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    importDatabase(filePath, dbVersion);
                                }
                            });
                            builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Do Nothing
                                }
                            });

                            // The probe connection is closed before the dialog appears, so
                            // importDatabase later copies a file this code no longer holds open.
                            cursor.close();
                            sqlDB.close();

                            builder.show();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        if (sqlDB != null && sqlDB.isOpen()) {
                            sqlDB.close();
                        }
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(R.string.error);
                        builder.setMessage(R.string.invalid_db_warning);
                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Do Nothing
                            }
                        });
                        builder.show();
                    }
                }
            }
        }
        else if (requestCode == REQUEST_SOUND_FILE) {
            if (resultCode == Activity.RESULT_OK) {
                // Only keys in mSoundFileKeys are stored, so a sound result that arrives while
                // another key is pending is dropped.
                if (mCurrentFilePreference != null
                        && mSoundFileKeys.contains(mCurrentFilePreference)) {
                    String soundFilePath = Utils.getPath(getActivity(), data.getData());

                    SharedPreferences.Editor editor = mSharedPreferences.edit();
                    // Saves the full path. updatePreference shows only the file name, and the
                    // summary pass in onResume picks it up. commit writes synchronously.
                    editor.putString(mCurrentFilePreference, soundFilePath);
                    editor.commit();
                }
            }     
        }

        // Cleared after every request code except the early return above, so a later unrelated
        // result cannot act on a stale key.
        mCurrentFilePreference = null;
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onResume() {
        super.onResume();

        // Removed again in onPause, so summary updates from changes happen only while the screen
        // is resumed.
        mSharedPreferences.registerOnSharedPreferenceChangeListener(this); // Set up a listener whenever a key changes.

        // Set up preferences summaries
        for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++) {
            Preference pref = getPreferenceScreen().getPreference(i); // Get each top level preference.
            if (pref instanceof PreferenceGroup) { // If the preference is a group, then loop through each item within the group.
                PreferenceGroup group = (PreferenceGroup) pref;
                for (int j = 0; j < group.getPreferenceCount(); j++) {
                    updatePreference(group.getPreference(j));
                }
            }
            else {
                updatePreference(pref);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mSharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPrefs, String key) {

        // Keys that have no preference on this screen skip the summary refresh but can still
        // trigger the widget update below.
        if (findPreference(key) != null) {
            updatePreference(findPreference(key));
        }

        // Only changes to these four keys refresh the collection widgets.
        if (key.equals(PREFERENCE_SHOW_ICONS_IN_ROWS)
            || key.equals(PREFERENCE_SHOW_MISSION_ROW_SUGGESTION_COLORS)
            || key.equals(PREFERENCE_SHOW_ENERGY_BAR)
            || key.equals(PREFERENCE_ENERGY_TYPE)) {
            MissionsFragment.updateCollectionWidgets(getActivity());
        }
    }

    /**
     * This updates the summaries and does extra modifications to the settings layout.
     *
     * @param pref The preference that is being updated
     */
    
    private void updatePreference(Preference pref) {
        // Checkbox preferences keep their XML summaries. Every other preference goes through each
        // check below; the checks are independent, so one key can match more than one.
        if (pref instanceof CheckBoxPreference) { // Checkboxes do not need these changes.
            
        } 
        else {
            // Show selected sound file name as the preference summary
            if (pref.getKey().toLowerCase().contains("sound")) {
                // The "no sound" string is both the default and a marker. A stored value equal to
                // it is shown unchanged; any other value is treated as a path and cut to its last
                // segment, for example "/sdcard/Sounds/ding.mp3" shows "ding.mp3".
                String defaultVal = getString(R.string.no_sound_selected);
                String soundFilePath = mSharedPreferences.getString(pref.getKey(), defaultVal);
                if (!soundFilePath.equals(defaultVal)) {
                    File soundFile = new File(soundFilePath);
                    soundFilePath = soundFile.getName();
                }
                pref.setSummary(soundFilePath);
            }

            // Checking the energy type here covers both the onResume pass and live changes while
            // resumed.
            if (pref.getKey().equals(PREFERENCE_ENERGY_TYPE)) {
                updateEnergyTypePreferences();
            }

            if (pref.getKey().equals(PREFERENCE_LANGUAGE)) {
                // Shows the saved locale, or the device default when none is saved, named in its
                // own language with a capital first letter.
                Locale defaultLocale = Locale.getDefault();
                Locale savedLocale = LocaleHelper.getSavedLocale(getActivity(), defaultLocale);
                pref.setSummary(StringUtils.capitalize(savedLocale.getDisplayName(savedLocale)));
            }

            // Runs after the sound branch, whose test also matches this key, so on API 26 and
            // later this fixed text replaces the file-name summary.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                if (pref.getKey().equals(KEY_SOUND_REMINDER_NOTIFICATION)) {
                    pref.setSummary("Change from system settings");
                }
            }
        }
    }

    /**
     * With the energy bar shown (default true), exactly one energy entry is enabled. Manual
     * enables the set-level entry; wake/rest times, also the default type, enables the times
     * entry. If the bar is hidden or the type has any other value, both entries keep their current
     * enabled state.
     */
    private void updateEnergyTypePreferences() {
        boolean lifeBarEnabled = mSharedPreferences.getBoolean(PREFERENCE_SHOW_ENERGY_BAR, true);
        Preference energyLevelPref = findPreference(PREFERENCE_SET_ENERGY_LEVEL);
        Preference wakeRestPref = findPreference(PREFERENCE_KEY_SET_WAKE_REST_TIMES);

        String energyType = mSharedPreferences.getString(PREFERENCE_ENERGY_TYPE, ENERGY_TYPE_WAKE_REST_TIMES);

        if (lifeBarEnabled) {
            if (energyType.equals(ENERGY_TYPE_MANUAL)) {
                energyLevelPref.setEnabled(true);
                wakeRestPref.setEnabled(false);
            }
            else if (energyType.equals(ENERGY_TYPE_WAKE_REST_TIMES)) {
                energyLevelPref.setEnabled(false);
                wakeRestPref.setEnabled(true);
            }
        }
    }

    /**
     * Pairs a locale with its capitalised display name. The adapter's getView shows only the name,
     * while toString adds the locale code, for example "Deutsch de".
     */
    public class LanguageOption {
        Locale mLocale;
        String mDisplayName;

        public LanguageOption(Locale locale, String displayName) {
            mLocale = locale;
            mDisplayName = StringUtils.capitalize(displayName);
        }

        @Override
        public String toString() {
            return mDisplayName + " " + mLocale.toString();
        }
    }
}
