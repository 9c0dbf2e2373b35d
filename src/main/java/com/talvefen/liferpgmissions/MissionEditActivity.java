/*
 * Drives the screen for creating a new mission or editing a stored one, holding every field in
 * activity state until the Done button writes it out through DatabaseAdapter. onCreate reads the
 * launching intent (mission id, preselected parent, due-today or due-tomorrow hints, location,
 * skill, shared text), wires each row's views and listeners, and then either loads the stored
 * mission or applies the defaults. Pickers and dialogs report back through the listener interfaces
 * this class implements, and each callback sets both the field and its row's look, often through a
 * load…Details helper. Done inserts or updates the mission, saves its skills, reschedules its
 * reminder jobs and returns a result whose code tells the caller whether anything changed.
 * onSaveInstanceState and onRestoreInstanceState carry the dialog-chosen values across recreation.
 */
package com.talvefen.liferpgmissions;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.support.PersistableBundleCompat;
import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.sleepbot.datetimepicker.time.RadialPickerLayout;
import com.sleepbot.datetimepicker.time.TimePickerDialog;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.text.DateFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Activity for creating/editing a mission.
 */
public class MissionEditActivity extends AppCompatActivity implements
        IconSelectDialogFragment.OnIconSelectedListener,
        BatchEnabledMissionPickerDialogFragment.OnParentMissionSelected,
        AbstractSkillSelectDialogFragment.OnSkillsSelectedListener,
        DurationDialogFragment.OnDurationSelectedListener,
        RewardPointsDialogFragment.OnRewardSelectedListener,
        RemindersDialogFragment.OnRemindersSavedListener,
        ActivityIdentifier {

    public static final String TAG = "MissionEdit";
    /**
     * Alpha for an unset row's icon, clear button or text, while ALPHA_FILLED marks a set row; the
     * set and clear paths below switch between these two values, and getStateImageAlpha starts its
     * ramp at this same value for a progress of 0.
     */
    public static final float ALPHA_EMPTY = 0.54f;
    public static final float ALPHA_FILLED = 1f;
    /**
     * loadIcon puts this prefix in front of icon names ending in .png, so Picasso reads them from
     * the app's assets folder.
     */
    public static final String FILE_ASSET_ICONS = "file:///android_asset/icons/";
    /**
     * Intent extra that carries a parent id for a new mission; when it is present onCreate shows
     * that parent at once, and the non-zero mParentId turns off the due-today and due-tomorrow
     * defaults.
     */
    public static final String INTENT_ACTIVE_PARENT_ID = "activeParentId";
    public static final int REQUEST_EDIT_MISSION = 1;
    /**
     * Besides being a request code, this value is stored in resultCode whenever an edit happens
     * that the caller must hear about, and the cancel button passes it on as the activity result.
     */
    public static final int REQUEST_EDIT_MISSION_FROM_APP_WIDGET = 2;
    /**
     * Request code for LocationSelectionActivity; onActivityResult handles only this code and
     * reads the "lat" and "lng" extras from its result.
     */
    public static final int REQUEST_PLACE_PICKER = 3;
    /**
     * Abbreviated weekday, abbreviated month, day of month and year; since mSimpleDateFormat
     * applies it with Locale.US, the due-date button shows English names whatever the device
     * language.
     */
    private static final String DUE_DATE_FORMAT = "E, MMM d, y";
    /**
     * The REPEAT_ values are spinner positions, so they index both mRepetitionSpinnerStrings and
     * mRepetitionSpinnerOptions, and all three must keep the same order.
     */
    private static final int REPEAT_ONCE = 0;
    private static final int REPEAT_CONTINUOUS = 1;
    private static final int REPEAT_HOURLY = 2;
    private static final int REPEAT_DAILY = 3;
    private static final int REPEAT_WEEKLY = 4;
    private static final int REPEAT_MONTHLY = 5;
    private static final int REPEAT_YEARLY = 6;
    /**
     * Bundle keys used only by onSaveInstanceState and onRestoreInstanceState; KEY_REWARD_POINTS
     * is also put on the result intent by the Done button.
     */
    public static final String KEY_PARENT_MISSION_ID = "key_parent_mission_id";
    public static final String KEY_DUE_TIME = "key_due_time";
    public static final String KEY_ICON = "key_icon";
    public static final String KEY_REWARD_POINTS = "reward_points";
    public static final String KEY_MINUTE_OF_DAY = "key_minute_of_day";
    public static final String KEY_HOUR_OF_DAY = "key_hour_of_day";
    public static final String KEY_IS_DUE_AT_SPECIFIC_TIME = "key_is_due_at_specific_time";
    public static final String KEY_DURATION = "key_duration";
    public static final String KEY_DURATION_UNITS = "key_duration_units";
    public static final String KEY_REMINDERS = "key_reminders";
    /**
     * The latitude and longitude saved under the next two keys carry meaning only when this flag
     * is true; clearing the location stores false with 0 and 0.
     */
    public static final String KEY_HAS_LOCATION = "key_has_location";
    public static final String KEY_LATITUDE = "key_latitude";
    public static final String KEY_LONGITUDE = "key_longitude";
    /**
     * Intent extra whose text prefills the skills field when the screen opens.
     */
    public static final String EXTRA_SKILL = "extra_skill";
    /**
     * Mirrors the difficulty seekbar (0–100) and is written only by its listener; together with
     * mProductiveness and mFear it feeds the XP counter and the saved mission.
     */
    protected int mDifficulty;
    /**
     * Set only through loadLocationDetails, together with mLatitude and mLongitude; the Done
     * handler copies the coordinates to the mission only when it is true.
     */
    private boolean mHasLocation;
    /**
     * Loaded from the database when the intent carries "missionId"; it stays null while creating,
     * and the Done handler uses that null check to choose between insert and update.
     */
    Mission mMissionEditing;
    Button mParentMissionSelectButton;
    /**
     * Id of the chosen parent mission; 0 means none, both on restore and after the clear button.
     */
    long mParentId;
    ProgressBar mLoadingParentMissionsProgress;

    /**
     * Runs the platform teardown first and then removes the tint that onCreate put on the cancel
     * icon, which was applied without calling mutate() first.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clear the color filter set on the shared clear drawable
        ContextCompat.getDrawable(this, R.drawable.ic_clear_white_24dp)
                .setColorFilter(null);
    }

    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(LocaleHelper.onAttach(context));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt(KEY_REWARD_POINTS, mRewardPoints);
        outState.putInt(KEY_DURATION, mDuration);
        outState.putInt(KEY_DURATION_UNITS, mDurationUnits);
        outState.putString(KEY_ICON, mSelectedIconFileName);
        outState.putLong(KEY_PARENT_MISSION_ID, mParentId);
        outState.putLong(KEY_DUE_TIME, mDueTimeMillis);
        outState.putBoolean(KEY_IS_DUE_AT_SPECIFIC_TIME, mIsDueAtSpecificTime);
        outState.putInt(KEY_HOUR_OF_DAY, mHourDue);
        outState.putInt(KEY_MINUTE_OF_DAY, mMinuteDue);
        outState.putParcelableArrayList(KEY_REMINDERS, mReminders);
        outState.putBoolean(KEY_HAS_LOCATION, mHasLocation);
        outState.putDouble(KEY_LATITUDE, mLatitude);
        outState.putDouble(KEY_LONGITUDE, mLongitude);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if (savedInstanceState != null) {
            // Each load helper sets the field and refreshes its row, so the restored value and its
            // display stay in step.
            loadRewardDetails(savedInstanceState.getInt(KEY_REWARD_POINTS));
            loadDurationDetails(savedInstanceState.getInt(KEY_DURATION),
                    savedInstanceState.getInt(KEY_DURATION_UNITS));
            loadIcon(savedInstanceState.getString(KEY_ICON));
            loadLocationDetails(savedInstanceState.getBoolean(KEY_HAS_LOCATION),
                    savedInstanceState.getDouble(KEY_LATITUDE),
                    savedInstanceState.getDouble(KEY_LONGITUDE));
            long parentId = savedInstanceState.getLong(KEY_PARENT_MISSION_ID);
            // 0 means no parent and clears it. The same applies to a due time of 0 below.
            if (parentId > 0) {
                // Passing the id through the selection callback reloads the parent's title from
                // the database, and it also sets resultCode as though the user had picked it.
                onParentMissionSelected(parentId, null);
            } else {
                mParentId = 0;
                mParentMissionIcon.setAlpha(ALPHA_EMPTY);
                mClearParentMissionButton.setAlpha(ALPHA_EMPTY);
                mParentMissionSelectButton.setText("");
            }
            long dueTime = savedInstanceState.getLong(KEY_DUE_TIME);
            if (dueTime > 0) {
                // onDueDateSelected also shows the time and reminder rows and sets resultCode.
                onDueDateSelected(dueTime);
            } else {
                mDueTimeMillis = 0;
                mDateDueSelectButton.setText("");
                mDateDueIcon.setAlpha(ALPHA_EMPTY);
                mClearDateDueButton.setAlpha(ALPHA_EMPTY);
                // With no due date, the specific-time and reminder rows are hidden, just as when
                // the date is cleared.
                showSetTimeViews(false);
                showReminderViews(false);
                mHasReminders = false;
            }
            // setSpecificTimeDueState calls updateRemindersText before the saved reminders are put
            // back below; the call at the end then redraws the text with the restored list.
            if (savedInstanceState.getBoolean(KEY_IS_DUE_AT_SPECIFIC_TIME)) {
                setSpecificTimeDueState(savedInstanceState.getInt(KEY_HOUR_OF_DAY),
                        savedInstanceState.getInt(KEY_MINUTE_OF_DAY),
                        DateFormat.is24HourFormat(this));
            } else {
                mIsDueAtSpecificTime = false;
                mSpecificDueTimeButton.setText("");
                mSpecificTimeDueClearImage.setAlpha(ALPHA_EMPTY);
                mSpecificTimeDueIconImage.setAlpha(ALPHA_EMPTY);
            }
            // Reminders are restored last so their text uses the final mIsDueAtSpecificTime;
            // updateRemindersText sets mHasReminders back to true when the list is non-empty,
            // overriding the false set in the no-due-date branch.
            ArrayList<Reminder> reminders = savedInstanceState.getParcelableArrayList(KEY_REMINDERS);
            if (reminders != null) {
                mReminders = reminders;
                updateRemindersText();
            }
        }
    }

    /**
     * 0 while creating; the Done handler replaces it with the id returned by addMission, so the
     * skills and reminders saved after it point at the new row.
     */
    long mMissionId;
    private ImageView mDateDueIcon;
    private ImageButton mSkillSelectDialogButton;
    private Button mDateDueSelectButton;
    private ImageView mSkillsImage;
    private LinearLayout mSpecificTimeDueLayout;
    private TextView mSpecificTimeDueText;
    private ImageView mSpecificTimeDueClearImage;
    private ImageView mSpecificTimeDueIconImage;
    private Button mSpecificDueTimeButton;
    private ImageView mDurationIconImage;
    private Button mLocationSelectButton;
    private ImageView mLocationClearImage;
    private ImageView mLocationIconImage;
    SwitchCompat mMissionCompletedSwitch;
    private TextView mMissionCompleteText;
    private EditText mDescriptionEdit;
    private SeekBar mDifficultySeekBar;
    private SeekBar mProductivenessSeekBar;
    private SeekBar mFearSeekBar;
    /**
     * Milliseconds of the due date, where 0 means none; it also holds the time of day at which the
     * date was picked, until Done applies mHourDue and mMinuteDue.
     */
    private long mDueTimeMillis;
    /**
     * English repetition name from mRepetitionSpinnerOptions, stored with the mission; it stays
     * null until the spinner reports a selection, which the interval text watcher checks for.
     */
    private String mMissionContinue;
    private Button mDurationSelectButton;
    /**
     * Either the name of a .png asset or emoji text, as loadIcon tells them apart; null means no
     * icon.
     */
    private String mSelectedIconFileName;
    private DatabaseAdapter mDatabaseAdapter;
    private Spinner mMissionContinueSpinner;
    private TextView mXPcounter;
    /**
     * Read once in onCreate; it decides whether the skill dialog button is visible, and
     * onSkillsSelected uses it to tell dialog-offered skills from typed ones.
     */
    private ArrayList<String> mDistinctSkills;
    private Toolbar mToolbar;
    private ImageView mParentMissionIcon;
    private EditText mTitleEdit;
    private MultiAutoCompleteTextView mSkillsMultiAutoCompleteTextView;
    private ImageView mClearParentMissionButton;
    private ImageView mClearDateDueButton;
    private ImageView mClearDurationImage;
    /**
     * 0 means no duration; clearing sets this to 0 but leaves mDurationUnits as it was.
     */
    private int mDuration;
    private int mDurationUnits;
    private ImageView mIconSelectImage;
    private TextView mEmojiIconSelectImage;
    private ImageView mClearIconImage;
    /**
     * Starts at 0, which equals RESULT_CANCELED; edits set it to
     * REQUEST_EDIT_MISSION_FROM_APP_WIDGET, the completion switch can set it back, and Done turns
     * a remaining RESULT_CANCELED into RESULT_OK.
     */
    private int resultCode;
    /**
     * Five labels from none to extreme, indexed by getCriteriaDescription, so the order must match
     * its 0–4 return values.
     */
    private String[] mCriteriaDescriptions;
    private SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat(DUE_DATE_FORMAT, Locale.US);
    /**
     * Time of the last back press; starting at 0 makes the first press always show the warning
     * toast.
     */
    private long mBackPressed;
    private String[] mRepetitionSpinnerStrings;
    private LinearLayout mIntervalInputLayout;
    private EditText mIntervalInputEdit;
    private ImageButton mIntervalIncreaseImageButton, mIntervalDecreaseImageButton;
    private TextView mIntervalQuantityText;
    private CheckBox mSundayCheckBox, mMondayCheckBox, mTuesdayCheckBox,
            mWednesdayCheckBox, mThursdayCheckBox, mFridayCheckBox, mSaturdayCheckBox;
    /**
     * Names stored in the database rather than the translated spinner labels; loadMissionDetails
     * matches a stored name against them without regard to case.
     */
    private String[] mRepetitionSpinnerOptions = {"Once", "Continuous", "Hourly", "Daily",
            "Weekly", "Monthly", "Yearly"};
    private FlowLayout mDaysOfWeekLayout;
    private boolean[] mDaysOfWeekSelected = new boolean[7];
    /**
     * Index 0 is Sunday through index 6 Saturday; these indexes are what the saved days string
     * holds, and they equal Calendar.DAY_OF_WEEK minus 1.
     */
    private ArrayList<CheckBox> mDaysOfWeekCheckBoxes = new ArrayList<>(7);
    /**
     * Last spinner position; setIntervalQuantityText picks its plural from it and the Done handler
     * checks it for weekly repetition.
     */
    private int mRepetitionSpinnerPosition;
    /**
     * Set in onCreate from the viewingDueToday and viewingDueTomorrow extras; they decide the
     * default due date of a new mission and the day the repetition listener fills in.
     */
    private boolean mSetDueToday = false;
    private boolean mSetDueTomorrow = false;
    /**
     * True when the loaded mission was completed; it decides how the Done handler sets the
     * completion time and whether toggling the switch counts as a change.
     */
    private boolean mMissionWasAlreadyCompleted = false;
    /**
     * Five drawables indexed by getCriteriaDescription; the urgency and fear arrays below follow
     * the same order.
     */
    private int[] mDifficultyStateImageIds = new int[]{
            R.drawable.ic_difficulty_state_none_white_36dp,
            R.drawable.ic_difficulty_state_low2_white_36dp,
            R.drawable.ic_difficulty_state_medium_white_36dp,
            R.drawable.ic_difficulty_state_high_white_36dp,
            R.drawable.ic_difficulty_state_extreme1_white_36dp
    };
    private ImageView mDifficultyStateImage;
    private ImageView mUrgencyStateImage;
    private int[] mUrgencyStateImageIds = new int[]{
            R.drawable.ic_urgency_none_white_36dp,
            R.drawable.ic_urgency_low_white_36dp,
            R.drawable.ic_urgency_med_white_36dp,
            R.drawable.ic_urgency_high_36dp,
            R.drawable.ic_urgency_extreme_white_36dp
    };
    private int[] mFearStateImageIds = new int[]{
            R.drawable.ic_fear_none_white_36dp,
            R.drawable.ic_fear_low_white_36dp,
            R.drawable.ic_fear_med_white_36dp,
            R.drawable.ic_fear_high_white_36dp,
            R.drawable.ic_fear_extreme_white_36dp
    };
    private ImageView mFearStateImage;
    private boolean mIsDueAtSpecificTime = false;
    /**
     * -1 means no time has been chosen; clearing the time or the date leaves these values in
     * place, so the time picker reopens on the last choice.
     */
    private int mHourDue = -1, mMinuteDue = -1;
    private LinearLayout mRemindersDetailsLayout;
    private TextView mRemindersHeaderText;
    private ImageView mRemindersIconImage, mRemindersClearImage;
    private Button mRemindersSelectButton;
    /**
     * Reminders as edited in the dialog; nothing is scheduled until registerReminders runs on
     * Done.
     */
    private ArrayList<Reminder> mReminders = new ArrayList<>();
    protected int mProductiveness;
    protected int mFear;
    /**
     * Saved with the mission; updateRemindersText sets it to true for a non-empty list, and the
     * clear actions reset it.
     */
    private boolean mHasReminders = false;
    private double mLatitude, mLongitude;
    private ImageView mRewardIcon;
    private int mRewardPoints;
    private Button mRewardSelectButton;
    private ImageView mRewardClearImage;
    /**
     * From the requestWidgetUpdate extra; the Done handler refreshes the collection widgets only
     * on the update path.
     */
    private boolean mUpdateWidgets;

    /**
     * The order matters: string arrays, layout, database and intent flags first, then views and
     * listeners, and finally the stored mission or the defaults, so that loading a mission fires
     * the listeners already attached.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Utils.setNavigationBarColor(this);

        // initialise MapView
        Observable<Void> observable = Observable.fromCallable(new Callable<Void>() {
            @Override
            public Void call() {
                MapView mapView = new MapView(MissionEditActivity.this);
                mapView.onCreate(null);
                return null;
            }
        });
        observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Void>() {
            @Override
            public void call(Void aVoid) {
                Log.i("Google Maps", "Initialised Google Maps.");
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                Log.w("Google Maps", "[EXPECTED] Initialized Google Maps but got: " +
                        throwable.getMessage());
            }
        });

        // Set priority descriptions
        mCriteriaDescriptions = new String[]{getString(R.string.none), getString(R.string.low),
                getString(R.string.medium), getString(R.string.high), getString(R.string.extreme)};
        // Translated spinner labels, in REPEAT_ position order; only the English
        // mRepetitionSpinnerOptions at the same position is ever saved.
        mRepetitionSpinnerStrings = new String[]{getString(R.string.once),
                getString(R.string.continuous), getString(R.string.hourly), getString(R.string.daily),
                getString(R.string.weekly), getString(R.string.monthly), getString(R.string.yearly)};

        setContentView(R.layout.activity_mission_edit);
        mToolbar = ((Toolbar) findViewById(R.id.editMissionToolbar));
        setSupportActionBar(mToolbar);
        // Removes the navigation icon, so the custom done/cancel view set below is the only action
        // bar control.
        mToolbar.setNavigationIcon(null);

        // Declare database to find existing skills and save new skill from mission
        mDatabaseAdapter = new DatabaseAdapter(this);
        mDatabaseAdapter.open();

        // Intent extras decide the mode: "missionId" means editing, and the parent, location and
        // viewing flags shape the defaults of a new mission.
        Intent intent = getIntent();
        // Get mission ID, if it exists
        if (intent.hasExtra("missionId")) {
            //noinspection ConstantConditions
            mMissionId = getIntent().getExtras().getLong("missionId");
            // Clear any posted notifications for this mission if any
            NotificationDeletedReceiver.clearNotificationsForMission(getApplicationContext(),
                    mMissionId);
            // Collect relevant mission details from mission ID and create a mission
            mMissionEditing = mDatabaseAdapter.getMission(mMissionId);
            // When an existing mission opens, the soft keyboard starts hidden.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }

        // Read before the due-today check below, because a non-zero parent turns that check off.
        if (intent.hasExtra(INTENT_ACTIVE_PARENT_ID)) {
            mParentId = getIntent().getExtras().getLong(INTENT_ACTIVE_PARENT_ID);
        }

        // Check if mission can be due today or tomorrow
        if (!intent.hasExtra("location") && mParentId <= 0) {
            if (intent.hasExtra("viewingDueToday")) {
                mSetDueToday = true;
            } else if (intent.hasExtra("viewingDueTomorrow")) {
                mSetDueTomorrow = true;
            }
        }

        // Defaults to false, so widgets are refreshed only when the caller asks for it.
        mUpdateWidgets = intent.getBooleanExtra("requestWidgetUpdate", false);

        // set up the custom view in the action bar
        LayoutInflater inflater = (LayoutInflater) getSupportActionBar().getThemedContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View customDoneCancelView = inflater.inflate(R.layout.actionbar_custom_view_done_cancel,
                null);

        // Set up drawables for the custom view
        TextView doneText = customDoneCancelView.findViewById(R.id.actionbarDoneText);
        // mutate() gives the done icon its own drawable state, so the tint does not spread to
        // other uses of that resource.
        Drawable doneDrawable = ContextCompat.getDrawable(this, R.drawable.ic_done_white_24dp).mutate();
        // The done icon is tinted on its own mutated copy. The cancel icon is tinted in place, and
        // the cancel tint is removed again in onDestroy.
        doneDrawable.setColorFilter(ContextCompat.getColor(this, R.color.colorHighPriority),
                PorterDuff.Mode.SRC_ATOP);
        doneText.setCompoundDrawablesWithIntrinsicBounds(doneDrawable, null, null, null);

        TextView cancelText = customDoneCancelView.findViewById(R.id.actionBarCancelText);
        Drawable clearDrawable = ContextCompat.getDrawable(this, R.drawable.ic_clear_white_24dp);
        clearDrawable.setColorFilter(ContextCompat.getColor(this, R.color.colorLowPriority),
                PorterDuff.Mode.SRC_ATOP);
        cancelText.setCompoundDrawablesWithIntrinsicBounds(clearDrawable, null, null, null);

        // Done button press listener
        customDoneCancelView.findViewById(R.id.actionbar_done).setOnClickListener(
                new View.OnClickListener() {
                    // Days of the week the mission is repeated on
                    private String mDaysSelectedString;

                    @Override
                    public void onClick(View v) {
                        // Get interval/repetition field
                        String intervalString = mIntervalInputEdit.getText().toString();
                        int interval = (!intervalString.equals("")) ?
                                Integer.parseInt(intervalString) : 0;
                        if (interval <= 0) {
                            interval = 1;
                        }
                        // Create list of days mission is repeated
                        ArrayList<Integer> daysRepeatSelected = new ArrayList<>();
                        for (int i = 0; i < mDaysOfWeekCheckBoxes.size(); i++) {
                            if (mDaysOfWeekCheckBoxes.get(i).isChecked()) {
                                daysRepeatSelected.add(i);
                            }
                        }
                        // Get days mission is repeated as String,
                        // only if set to weekly repetition
                        if (daysRepeatSelected.size() != 0 && mRepetitionSpinnerPosition ==
                                REPEAT_WEEKLY) {
                            mDaysSelectedString = daysRepeatSelected.toString();
                            // Remove the '[' and ']' brackets surrounding the days
                            int length = mDaysSelectedString.length();
                            mDaysSelectedString = mDaysSelectedString.substring(1, length - 1);
                        }
                        // Get time completed
                        long timeCompleted;
                        // Three cases: completed on this screen takes the current time, already
                        // completed keeps the stored completion time, and not completed saves 0.
                        if (mMissionCompletedSwitch.isChecked() && !mMissionWasAlreadyCompleted) {
                            timeCompleted = System.currentTimeMillis();
                        } else if (mMissionCompletedSwitch.isChecked() && mMissionWasAlreadyCompleted) {
                            timeCompleted = mMissionEditing.getTimeCompleted();
                        } else {
                            timeCompleted = 0;
                        }

                        // Handle time due
                        if (mIsDueAtSpecificTime && mHourDue > -1 && mMinuteDue > -1) {
                            DateTime dueDateTime = new DateTime(mDueTimeMillis);
                            mDueTimeMillis = dueDateTime.withHourOfDay(mHourDue).withMinuteOfHour(mMinuteDue).getMillis();
                        }

                        // If creating a mission
                        if (mMissionEditing == null) {
                            // Create new mission
                            Mission newMission = new Mission(mMissionCompletedSwitch.isChecked(),
                                    mParentId, mTitleEdit.getText().toString().trim(),
                                    mDescriptionEdit.getText().toString().trim(), mDifficulty,
                                    mProductiveness, mFear, System.currentTimeMillis(), mDueTimeMillis,
                                    timeCompleted, mMissionContinue, mDaysSelectedString,
                                    mSelectedIconFileName, interval, mDuration, mDurationUnits,
                                    mRewardPoints, mIsDueAtSpecificTime, mHasReminders);

                            // Location fields are set on the object only when a location exists,
                            // so a mission without one keeps whatever the Mission constructor
                            // leaves there.
                            if (mHasLocation) {
                                newMission.mHasLocation = true;
                                newMission.mLatitude = mLatitude;
                                newMission.mLongitude = mLongitude;
                            }

                            // The new row id replaces mMissionId, which the skills and reminder
                            // steps below depend on.
                            mMissionId = mDatabaseAdapter.addMission(newMission);

                            int id = R.string.mission_added;
                            Toast.makeText(getApplicationContext(), id, Toast.LENGTH_SHORT).show();
                        } else { // Updating a mission
                            // Create mission object with new properties
                            Mission newMission = new Mission(mMissionEditing.getId(), mParentId,
                                    mMissionCompletedSwitch.isChecked(),
                                    mTitleEdit.getText().toString().trim(),
                                    mDescriptionEdit.getText().toString().trim(), mDifficulty,
                                    mProductiveness, mFear, System.currentTimeMillis(),
                                    mDueTimeMillis, timeCompleted, mMissionContinue,
                                    mDaysSelectedString, mSelectedIconFileName, interval,
                                    mDuration, mDurationUnits, mRewardPoints, mIsDueAtSpecificTime,
                                    mHasReminders);

                            if (mHasLocation) {
                                newMission.mHasLocation = true;
                                newMission.mLatitude = mLatitude;
                                newMission.mLongitude = mLongitude;
                            }

                            // The toast reports whether editMission returned true; the steps after
                            // it run either way.
                            boolean isUpdated = mDatabaseAdapter.editMission(newMission);

                            int message = isUpdated ? R.string.mission_updated : R.string.update_failed;
                            Toast.makeText(getApplicationContext(), message , Toast.LENGTH_SHORT).show();

                            // Only the update path refreshes the collection widgets.
                            if (mUpdateWidgets) {
                                MissionsFragment.updateCollectionWidgets(getApplicationContext());
                            }
                        }

                        // Save skills
                        mDatabaseAdapter.saveSkills(mSkillsMultiAutoCompleteTextView.getText().toString(),
                                mMissionId);

                        // Replace any existing reminders with the current ones
                        registerReminders();

                        // Return to the calling screen
                        if (resultCode == RESULT_CANCELED) {
                            // default result code
                            resultCode = RESULT_OK;
                        }
                        // The caller gets the final completion state, the state before editing and
                        // the reward points, enough to tell whether the mission was newly
                        // completed.
                        Intent intent = new Intent();
                        intent.putExtra("is_completed", mMissionCompletedSwitch.isChecked());
                        intent.putExtra("was_completed", mMissionWasAlreadyCompleted);
                        intent.putExtra(KEY_REWARD_POINTS, mRewardPoints);
                        setResult(resultCode, intent);

                        finish();
                        // Called right after finish() so that the fade-in and slide-out-right
                        // animations replace the default exit animation.
                        overrideTransition();
                    }
                });

        // Cancel button press listener
        customDoneCancelView.findViewById(R.id.actionbar_cancel).setOnClickListener(
                new View.OnClickListener() {
                    // No fields are written on cancel; only the result code differs, depending on
                    // whether a tracked change set resultCode.
                    @Override
                    public void onClick(View v) {
                        // Report changes that were already applied, otherwise cancel
                        if (resultCode == REQUEST_EDIT_MISSION_FROM_APP_WIDGET) {
                            setResult(resultCode);
                        } else {
                            setResult(RESULT_CANCELED);
                        }
                        finish();
                        overrideTransition();
                    }
                });

        // set the custom view on the action bar.
        // The layout contains a Save and a Cancel button
        ActionBar actionBar = getSupportActionBar();
        //noinspection ConstantConditions
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM |
                ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);

        actionBar.setCustomView(customDoneCancelView,
                new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));

        // Get share mission intent from other apps, if present
        getShareIntent();

        // Find and cache views
        mTitleEdit = (EditText) findViewById(R.id.missionTitleEdit);

        // Set input to title case if preference is enabled
        boolean useTitleCase = PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean("com.talvefen.liferpgmissions.useTitleCase", false);
        if (useTitleCase) {
            // Title case capitalises each word instead of each sentence; both modes keep the title
            // multi-line.
            int capsMode = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS |
                    InputType.TYPE_TEXT_FLAG_MULTI_LINE;
            mTitleEdit.setInputType(capsMode);
        } else { // Input text type mission title
            int inputType = (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES |
                    InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            mTitleEdit.setInputType(inputType);
        }

        // Set mission description
        mDescriptionEdit = (EditText) findViewById(R.id.missionDescriptionEdit);

        // Set mission XP
        mXPcounter = (TextView) findViewById(R.id.missionXPCounter);
        final TextView difficultyText = (TextView) findViewById(R.id.userNameText);
        final TextView difficultyDescriptionText = (TextView) findViewById(R.id.difficultyDescriptionText);
        mDifficultySeekBar = (SeekBar) findViewById(R.id.difficultySeekBar);
        // Example: moving the bar to 40 shows "40%", picks state 2 (medium) for the image and
        // label, sets alpha 0.54 + 40 × 0.0046 = 0.724, stores 40 in mDifficulty and redraws the
        // XP counter.
        mDifficultySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                difficultyText.setText(progress + "%");  // set seekbar progress percentage
                int points = getCriteriaDescription(progress);
                mDifficultyStateImage.setImageResource(mDifficultyStateImageIds[points]); // set state image
                mDifficultyStateImage.setAlpha(getStateImageAlpha(progress));
                difficultyDescriptionText.setText(mCriteriaDescriptions[points]); // set priority description
                mDifficulty = progress;
                updateXPcounter();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Initialise image views
        mDifficultyStateImage = (ImageView) findViewById(R.id.difficultyStateImage);

        final TextView productivenessText = (TextView) findViewById(R.id.missionEditorUrgencyPercentageText);
        final TextView productivenessDescriptionText = (TextView) findViewById(R.id.productivenessDescriptionText);
        mProductivenessSeekBar = (SeekBar) findViewById(R.id.productivenessSeekBar);
        // Same mapping as difficulty, written to mProductiveness; loadMissionDetails fills this
        // bar from the mission's urgency value.
        mProductivenessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                productivenessText.setText(progress + "%");
                int points = getCriteriaDescription(progress);
                mUrgencyStateImage.setImageResource(mUrgencyStateImageIds[points]); // set state image
                mUrgencyStateImage.setAlpha(getStateImageAlpha(progress));
                productivenessDescriptionText.setText(mCriteriaDescriptions[points]); // set description
                mProductiveness = progress;
                updateXPcounter();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Initialise image views
        mUrgencyStateImage = (ImageView) findViewById(R.id.urgencyStateImage);

        final TextView fearText = (TextView) findViewById(R.id.xpDisplay);
        final TextView fearDescriptionText = (TextView) findViewById(R.id.fearDescriptionText);
        mFearSeekBar = (SeekBar) findViewById(R.id.fearSeekBar);
        // Same mapping again, written to mFear, with the fear state images.
        mFearSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                fearText.setText(progress + "%");
                int points = getCriteriaDescription(progress);
                mFearStateImage.setImageResource(mFearStateImageIds[points]); // set state image
                mFearStateImage.setAlpha(getStateImageAlpha(progress));
                fearDescriptionText.setText(mCriteriaDescriptions[points]); // set description
                mFear = progress;
                updateXPcounter();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Initialise image views
        mFearStateImage = (ImageView) findViewById(R.id.fearStateImage);

        //Skills Auto Complete for Missions.
        mSkillsImage = (ImageView) findViewById(R.id.skillsImage);
        mSkillsMultiAutoCompleteTextView = (MultiAutoCompleteTextView) findViewById(R.id.skillsMultiAutoComplete);
        // Adapter for populating skills autocomplete
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(this,
                android.R.layout.simple_list_item_1, null, new String[]{"skill"},
                new int[]{android.R.id.text1}, SimpleCursorAdapter.FLAG_AUTO_REQUERY);
        // Turns the chosen suggestion row into the text placed in the field, taken from the
        // "skill" column.
        adapter.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
            public CharSequence convertToString(Cursor cursor) {
                return cursor.getString(cursor.getColumnIndex("skill"));
            }
        });
        // Each typed fragment becomes a skills query, run by the widget's filter on a worker
        // thread.
        adapter.setFilterQueryProvider(new FilterQueryProvider() {
            public Cursor runQuery(CharSequence constraint) {
                return mDatabaseAdapter.getSkillsCursor(constraint.toString());
            }
        });
        mSkillsMultiAutoCompleteTextView.setAdapter(adapter);
        // CommaTokenizer completes only the text after the last comma and adds ", " after the
        // inserted skill, matching the comma-separated format saveSkills receives.
        mSkillsMultiAutoCompleteTextView.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
        mSkillsMultiAutoCompleteTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String string = s.toString();
                // Change alpha of image view
                float alpha = (string == null || string.trim().matches("")) ?
                        ALPHA_EMPTY : ALPHA_FILLED;
                mSkillsImage.setAlpha(alpha);
            }
        });
        mSkillSelectDialogButton = (ImageButton) findViewById(R.id.skillSelectDialogButton);
        // Get distinct skills
        mDistinctSkills = mDatabaseAdapter.getDistinctSkills();
        // Only set visible if there are distinct skills
        mSkillSelectDialogButton.setVisibility(mDistinctSkills.size() > 0 ? View.VISIBLE :
                View.INVISIBLE);
        mSkillSelectDialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Launch SkillSelectDialog when users clicks on button and set up listener
                AbstractSkillSelectDialogFragment
                        .newInstance(mSkillsMultiAutoCompleteTextView.getText().toString())
                        .show(getSupportFragmentManager(), "select_skills_dialog");
            }
        });

        // Set after the text watcher is attached, so a prefilled skill also lights up the skills
        // icon.
        if (intent.hasExtra(EXTRA_SKILL)) {
            mSkillsMultiAutoCompleteTextView.setText(intent.getExtras().getString(EXTRA_SKILL));
        }

        // Set up parent mission button, icon, clear button
        mParentMissionIcon = (ImageView) findViewById(R.id.parentMissionIcon);
        mParentMissionSelectButton = (Button) findViewById(R.id.parentMissionSelectButton);
        mClearParentMissionButton = (ImageView) findViewById(R.id.parentMissionClearImage);
        // If creating a mission with a parent, set the parent
        // mission name on the button
        if (getIntent().hasExtra(INTENT_ACTIVE_PARENT_ID)) {
            Mission parent = mDatabaseAdapter.getMission(mParentId);
            String parentTitle = parent.getTitle();
            mParentMissionIcon.setAlpha(ALPHA_FILLED);
            mClearParentMissionButton.setAlpha(ALPHA_FILLED);
            mParentMissionSelectButton.setText(parentTitle);
        }
        // Set up click listener for parent mission button
        mParentMissionSelectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set up parent mission that can be selected
                BatchEnabledMissionPickerDialogFragment missionPickerDialog =
                        BatchEnabledMissionPickerDialogFragment.newInstance(new long[] {mMissionId});
                missionPickerDialog.show(getSupportFragmentManager(), "parent_mission_picker");
            }
        });
        // Set up parent mission clear button listener
        mClearParentMissionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mParentMissionIcon.setAlpha(ALPHA_EMPTY);
                mClearParentMissionButton.setAlpha(ALPHA_EMPTY);
                mParentMissionSelectButton.setText("");
                mParentId = 0;
                resultCode = REQUEST_EDIT_MISSION_FROM_APP_WIDGET;
            }
        });

        // Set up date due button, icon, clear button
        mDateDueIcon = (ImageView) findViewById(R.id.dateDueIcon);
        mDateDueSelectButton = (Button) findViewById(R.id.dateDueSelectButton);
        // Set up onClick lister for date due button
        mDateDueSelectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens on the current due date when one is set, and on today
                // otherwise.
                Calendar calendar = Calendar.getInstance();
                if (mDueTimeMillis > 0) {
                    calendar.setTimeInMillis(mDueTimeMillis);
                    mSpecificTimeDueLayout.setVisibility(View.VISIBLE);
                }
                final int year = calendar.get(Calendar.YEAR);
                final int month = calendar.get(Calendar.MONTH);
                final int day = calendar.get(Calendar.DAY_OF_MONTH);
                // Create and show an instance of a date picker
                DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePickerDialog dialog, int year, int month, int day) {
                                // A fresh Calendar keeps the current time of day and replaces only
                                // the year, month and day, so the due millis carry the time the
                                // date was picked.
                                Calendar calendar = Calendar.getInstance();
                                calendar.set(year, month, day);
                                // Set the due time to the date selected in the date picker
                                long millis = calendar.getTimeInMillis();
                                onDueDateSelected(millis);
                            }
                        }, year, month, day);

                datePickerDialog.show(getSupportFragmentManager(), "datePicker");
            }
        });
        // Set up click listener for date due clear image
        mClearDateDueButton = (ImageView) findViewById(R.id.dateDueClearImage);
        mClearDateDueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mClearDateDueButton.setAlpha(ALPHA_EMPTY);
                mDateDueIcon.setAlpha(ALPHA_EMPTY);
                mDateDueSelectButton.setText("");
                mDueTimeMillis = 0;
                mSpecificTimeDueText.setVisibility(View.GONE);
                mSpecificTimeDueLayout.setVisibility(View.GONE);
                mIsDueAtSpecificTime = false;
                mSpecificDueTimeButton.setText("");
                mSpecificTimeDueClearImage.setAlpha(ALPHA_EMPTY);
                mSpecificTimeDueIconImage.setAlpha(ALPHA_EMPTY);
                showReminderViews(false);
                activateReminderViews(false);
                mRemindersSelectButton.setText("");
                mReminders.clear();
                mHasReminders = false;
                resultCode = REQUEST_EDIT_MISSION_FROM_APP_WIDGET;
            }
        });

        // Find and cache views
        mSpecificTimeDueText = (TextView) findViewById(R.id.timeDueText);
        mSpecificTimeDueLayout = (LinearLayout) findViewById(R.id.specificTimeDueLayout);
        mSpecificTimeDueIconImage = (ImageView) findViewById(R.id.specificTimeDueIconImageView);
        // Set clear button click callback
        mSpecificTimeDueClearImage = (ImageView) findViewById(R.id.specificTimeDueClearImage);
        mSpecificTimeDueClearImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clear pick time fields
                mIsDueAtSpecificTime = false;
                mSpecificDueTimeButton.setText("");
                mSpecificTimeDueClearImage.setAlpha(ALPHA_EMPTY);
                mSpecificTimeDueIconImage.setAlpha(ALPHA_EMPTY);
                updateRemindersText();
            }
        });
        // Set select button click callback
        mSpecificDueTimeButton = (Button) findViewById(R.id.specificTimeDueSelectButton);
        mSpecificDueTimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker opens on the last chosen time, or on the current time if none was
                // chosen.
                Calendar now = Calendar.getInstance();
                int currentHour = now.get(Calendar.HOUR_OF_DAY);
                int currentMinute = now.get(Calendar.MINUTE);
                int hour = mHourDue > -1 ? mHourDue : currentHour;
                int minute = mMinuteDue > -1 ? mMinuteDue : currentMinute;

                final boolean is24Hour = DateFormat.is24HourFormat(MissionEditActivity.this);
                TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {
                        // The 24-hour setting is read when the picker opens and is reused for the
                        // button text.
                        setSpecificTimeDueState(hourOfDay, minute, is24Hour); // set button text, etc.
                    }
                }, hour, minute, is24Hour);

                timePickerDialog.show(getSupportFragmentManager(), "timePicker");
            }
        });

        mRemindersHeaderText = (TextView) findViewById(R.id.remindersHeaderText);
        mRemindersDetailsLayout = (LinearLayout) findViewById(R.id.remindersLayout);
        // Reminders stay hidden until a due date exists; onDueDateSelected, loadMissionDetails or
        // the repetition listener reveal them.
        showReminderViews(false);
        mRemindersIconImage = (ImageView) findViewById(R.id.remindersIconImageView);
        mRemindersSelectButton = (Button) findViewById(R.id.remindersSelectButton);
        mRemindersSelectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog gets the mission id, the specific-time flag and the current list, and
                // returns through onRemindersSet.
                RemindersDialogFragment.newInstance(mMissionId, mIsDueAtSpecificTime,
                        mReminders).show(getSupportFragmentManager(), "dialog_set_reminders");
            }
        });
        mRemindersClearImage = (ImageView) findViewById(R.id.remindersClearImage);
        mRemindersClearImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set views to inactive state
                activateReminderViews(false);
                // Clear reminders button text
                mRemindersSelectButton.setText("");
                mReminders.clear();
                mHasReminders = false;
            }
        });

        // Set up check boxes
        mSundayCheckBox = (CheckBox) findViewById(R.id.sundayCheckbox);
        mMondayCheckBox = (CheckBox) findViewById(R.id.mondayCheckbox);
        mTuesdayCheckBox = (CheckBox) findViewById(R.id.tuesdayCheckbox);
        mWednesdayCheckBox = (CheckBox) findViewById(R.id.wednesdayCheckbox);
        mThursdayCheckBox = (CheckBox) findViewById(R.id.thursdayCheckbox);
        mFridayCheckBox = (CheckBox) findViewById(R.id.fridayCheckbox);
        mSaturdayCheckBox = (CheckBox) findViewById(R.id.saturdayCheckbox);
        // Add them into array list
        mDaysOfWeekCheckBoxes.add(mSundayCheckBox);
        mDaysOfWeekCheckBoxes.add(mMondayCheckBox);
        mDaysOfWeekCheckBoxes.add(mTuesdayCheckBox);
        mDaysOfWeekCheckBoxes.add(mWednesdayCheckBox);
        mDaysOfWeekCheckBoxes.add(mThursdayCheckBox);
        mDaysOfWeekCheckBoxes.add(mFridayCheckBox);
        mDaysOfWeekCheckBoxes.add(mSaturdayCheckBox);

        // Set up text for days of the week
        String[] shortDays = DateFormatSymbols.getInstance().getShortWeekdays();
        // getShortWeekdays is indexed by Calendar day constants that start at SUNDAY = 1, hence i
        // + 1 for the Sunday-first list.
        for (int i = 0; i < mDaysOfWeekCheckBoxes.size(); i++) {
            mDaysOfWeekCheckBoxes.get(i).setText(
                    StringUtils.upperCase(shortDays[i + 1], Locale.getDefault()));
        }

        // Set up mission repetition spinner
        mMissionContinueSpinner = (Spinner) findViewById(R.id.missionRepetitionSpinner);
        // Shows the translated labels; the listener maps the chosen position back to the English
        // option name.
        ArrayAdapter<String> repetitionArrayAdapter =
                new ArrayAdapter<>(MissionEditActivity.this, R.layout.spinner_item,
                        R.id.spinnerText1, mRepetitionSpinnerStrings);
        mMissionContinueSpinner.setAdapter(repetitionArrayAdapter);
        // Find and cache views
        mIntervalInputLayout = (LinearLayout) findViewById(R.id.missionIntervalInputLayout);
        mIntervalInputEdit = (EditText) findViewById(R.id.missionIntervalInputEditText);
        // Redraws the unit text whenever the interval changes; empty text counts as 1, and nothing
        // is drawn until a repetition has been picked.
        mIntervalInputEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String string = s.toString();
                if (string.trim().isEmpty()) {
                    string = String.valueOf(1);
                }
                int quantity = Integer.valueOf(string);
                // Check if recurrence has been set
                if (mMissionContinue != null) {
                    setIntervalQuantityText(quantity);
                }
            }
        });
        mIntervalIncreaseImageButton = (ImageButton) findViewById(R.id.increaseIntervalImageButton);
        // Example: "3" becomes "4"; setText also fires the watcher above, so the unit text is
        // updated a second time.
        mIntervalIncreaseImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String interval = mIntervalInputEdit.getText().toString();
                // Treat an empty field as an interval of 1
                if (interval.trim().isEmpty()) {
                    interval = String.valueOf(1);
                }
                // Increase value in input field
                int intervalInt = Integer.valueOf(interval);
                intervalInt++;
                mIntervalInputEdit.setText(String.valueOf(intervalInt));
                setIntervalQuantityText(intervalInt);
            }
        });
        mIntervalDecreaseImageButton = (ImageButton) findViewById(R.id.decreaseIntervalImageButton);
        // The lowest interval is 1, so from "1" or an empty field nothing changes; "3" becomes
        // "2".
        mIntervalDecreaseImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String interval = mIntervalInputEdit.getText().toString();
                // Treat an empty field as an interval of 1
                if (interval.trim().isEmpty()) {
                    interval = String.valueOf(1);
                }
                int intervalInt = Integer.valueOf(interval);
                // Stop if the interval has reached 1
                if (intervalInt <= 1) {
                    return;
                }
                intervalInt--;
                mIntervalInputEdit.setText(String.valueOf(intervalInt));
                setIntervalQuantityText(intervalInt);
            }
        });
        mIntervalQuantityText = (TextView) findViewById(R.id.missionIntervalQuantityText);
        mDaysOfWeekLayout = (FlowLayout) findViewById(R.id.daysOfWeekLayout);
        // Set up image view
        final ImageView continueMissionSpinnerImage = (ImageView) findViewById(R.id.missionRecurrenceImage);
        // Besides user picks, Android's Spinner also reports its first position once laid out, and
        // loadMissionDetails triggers it through setSelection.
        mMissionContinueSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Change image view alpha
                float alpha = position > 0 ? ALPHA_FILLED : ALPHA_EMPTY;
                mMissionContinueSpinner.setAlpha(alpha);
                continueMissionSpinnerImage.setAlpha(alpha);

                mRepetitionSpinnerPosition = position;
                mMissionContinue = mRepetitionSpinnerOptions[position];

                // For interval-based repetition, set a due date
                // if none is currently set
                if (position != REPEAT_ONCE && position != REPEAT_CONTINUOUS) {
                    if (mDueTimeMillis == 0) {
                        mDueTimeMillis = System.currentTimeMillis();
                        if (mSetDueTomorrow) {
                            Calendar calendar = Calendar.getInstance();
                            calendar.add(Calendar.DATE, 1);
                            mDueTimeMillis = calendar.getTimeInMillis();
                        }
                        String currentDateTime = mSimpleDateFormat.format(mDueTimeMillis);
                        mDateDueIcon.setAlpha(ALPHA_FILLED);
                        mDateDueSelectButton.setText(currentDateTime);
                        mClearDateDueButton.setAlpha(ALPHA_FILLED);
                        showSetTimeViews(true);
                        showReminderViews(true);
                    }

                    // If weekly repetition, and no days are selected,
                    // select the current day
                    if (position == REPEAT_WEEKLY) {
                        boolean areAllUnchecked = true;
                        for (CheckBox cb : mDaysOfWeekCheckBoxes) {
                            if (cb.isChecked()) {
                                areAllUnchecked = false;
                            }
                        }
                        if (areAllUnchecked) {
                            Calendar calendar = Calendar.getInstance();
                            if (mSetDueTomorrow) {
                                calendar.add(Calendar.DATE, 1);
                            }
                            // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, so a Wednesday
                            // value of 4 ticks checkbox index 3.
                            int day = calendar.get(Calendar.DAY_OF_WEEK);
                            mDaysOfWeekCheckBoxes.get(day - 1).setChecked(true);
                        }
                    }

                    // Show interval views
                    mIntervalInputLayout.setVisibility(View.VISIBLE);
                    // If the interval box is empty, set the text as 1
                    String string = mIntervalInputEdit.getText().toString();
                    if (string.trim().isEmpty()) {
                        string = String.valueOf(1);
                        mIntervalInputEdit.setText(string);
                    }
                    // Make and set interval text
                    int quantity = Integer.valueOf(string);
                    setIntervalQuantityText(quantity);
                } else {
                    mIntervalInputLayout.setVisibility(View.GONE);
                }

                // Show flow layout if repetition is weekly
                if (position == REPEAT_WEEKLY) {
                    mDaysOfWeekLayout.setVisibility(View.VISIBLE);
                } else {
                    mDaysOfWeekLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Duration
        mDurationSelectButton = (Button) findViewById(R.id.durationSelectButton);
        mDurationSelectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog answers through onDurationSelected, which calls loadDurationDetails.
                DurationDialogFragment.newInstance(mMissionId)
                        .show(getSupportFragmentManager(), "dialog_set_duration");
            }
        });

        mDurationIconImage = (ImageView) findViewById(R.id.durationIconImageView);
        mClearDurationImage = (ImageView) findViewById(R.id.durationClearImage);
        mClearDurationImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the amount is reset; the units stay as they were.
                mDuration = 0;
                mDurationSelectButton.setText("");
                mClearDurationImage.setAlpha(ALPHA_EMPTY);
                mDurationIconImage.setAlpha(ALPHA_EMPTY);
            }
        });

        // Location
        mLocationSelectButton = (Button) findViewById(R.id.locationSelectButton);
        mLocationSelectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the current coordinates so the map can open on them; the choice returns
                // through onActivityResult under REQUEST_PLACE_PICKER.
                final Intent intent = new Intent(MissionEditActivity.this, LocationSelectionActivity.class);
                // if mission already has location, pass that to the map intent
                if (mHasLocation) {
                    intent.putExtra("lat", mLatitude);
                    intent.putExtra("lng", mLongitude);
                }
                startActivityForResult(intent, REQUEST_PLACE_PICKER);
            }
        });
        // cache view references
        mLocationIconImage = (ImageView) findViewById(R.id.locationIconImageView);
        mLocationClearImage = (ImageView) findViewById(R.id.locationClearImage);
        mLocationClearImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores no location with 0 and 0 as coordinates.
                loadLocationDetails(false, 0, 0);
            }
        });

        // If location intent is passed, load it
        if (intent.hasExtra("location")) {
            LatLng latLng = intent.getParcelableExtra("location");
            loadLocationDetails(true, latLng.latitude, latLng.longitude);
        }

        // Shop reward/gold
        mRewardIcon = (ImageView) findViewById(R.id.shopItemIconImageView);
        mRewardSelectButton = (Button) findViewById(R.id.rewardSelectButton);
        mRewardSelectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog answers through onRewardSelected.
                RewardPointsDialogFragment.newInstance(mMissionId)
                        .show(getSupportFragmentManager(), "dialog_set_reward");
            }
        });
        mRewardClearImage = (ImageView) findViewById(R.id.rewardClearImage);
        mRewardClearImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadRewardDetails(0);
            }
        });

        // Set up mission icon, icon select image view, and clear image view
        mIconSelectImage = ((ImageView) findViewById(R.id.iconSelectDialogImage));
        mEmojiIconSelectImage = (TextView) findViewById(R.id.emojiIconSelectImage);
        // The image and the emoji view open the same dialog with the mission id and the current
        // title text; only one of the two is visible at a time.
        mIconSelectImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager manager = getSupportFragmentManager();
                IconSelectDialogFragment iconSelectDialogFragment = IconSelectDialogFragment
                        .newInstance(mMissionId, mTitleEdit.getText().toString());

                iconSelectDialogFragment.show(manager, "dialog_fragment_select_icon");
            }
        });
        mEmojiIconSelectImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager manager = getSupportFragmentManager();
                IconSelectDialogFragment iconSelectDialogFragment = IconSelectDialogFragment
                        .newInstance(mMissionId, mTitleEdit.getText().toString());

                iconSelectDialogFragment.show(manager, "dialog_fragment_select_icon");
            }
        });
        mClearIconImage = ((ImageView) findViewById(R.id.iconClearImage));
        mClearIconImage.setOnClickListener(new View.OnClickListener() {
            // Puts back the placeholder image, drops the icon name and shows the image view
            // instead of the emoji view.
            @Override
            public void onClick(View v) {
                mIconSelectImage.setImageResource(R.drawable.ic_collections_white_36dp);
                mSelectedIconFileName = null;
                mIconSelectImage.setAlpha(ALPHA_EMPTY);
                mClearIconImage.setAlpha(ALPHA_EMPTY);
                mIconSelectImage.setVisibility(View.VISIBLE);
                mEmojiIconSelectImage.setVisibility(View.GONE);
            }
        });

        // Find switch
        mMissionCompleteText = (TextView) findViewById(R.id.missionCompleteText);
        mMissionCompletedSwitch = (SwitchCompat) findViewById(R.id.missionCompleteSwitch);
        // Changing the switch away from the loaded state counts as a change, and switching it back
        // resets resultCode to RESULT_CANCELED; example: a completed mission unticked and then
        // re-ticked ends at RESULT_CANCELED.
        mMissionCompletedSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (mMissionWasAlreadyCompleted && !isChecked) {
                    resultCode = REQUEST_EDIT_MISSION_FROM_APP_WIDGET;
                } else if (!mMissionWasAlreadyCompleted && isChecked) {
                    resultCode = REQUEST_EDIT_MISSION_FROM_APP_WIDGET;
                } else {
                    resultCode = RESULT_CANCELED;
                }
                float alpha = isChecked ? ALPHA_FILLED : ALPHA_EMPTY;
                mMissionCompleteText.setAlpha(alpha);
            }
        });

        // Load mission details if editing mission
        if (mMissionId > 0) {
            loadMissionDetails();
        } else if (mMissionId == 0) {
            if (mSetDueToday) {
                mDueTimeMillis = System.currentTimeMillis();
            } else if (mSetDueTomorrow) {
                // Tomorrow keeps the current time of day.
                Calendar calendar = Calendar.getInstance();
                calendar.add(Calendar.DATE, 1);
                mDueTimeMillis = calendar.getTimeInMillis();
            }

            if (mSetDueToday || mSetDueTomorrow) {
                String currentDateTime = mSimpleDateFormat.format(mDueTimeMillis);
                mDateDueSelectButton.setText(currentDateTime);
                mDateDueIcon.setAlpha(ALPHA_FILLED);
                mClearDateDueButton.setAlpha(ALPHA_FILLED);
                // Set due time visibility
                mSpecificTimeDueText.setVisibility(View.VISIBLE);
                mSpecificTimeDueLayout.setVisibility(View.VISIBLE);
                showReminderViews(true);
            }
        }
    }

    /**
     * Called when a new due date has been selected.
     *
     * @param dueTimeMillis the new due time, in millis since epoch
     */
    private void onDueDateSelected(long dueTimeMillis) {
        mDueTimeMillis = dueTimeMillis;
        String currentDateTime = mSimpleDateFormat.format(dueTimeMillis);
        mDateDueIcon.setAlpha(ALPHA_FILLED);
        mDateDueSelectButton.setText(currentDateTime);
        mClearDateDueButton.setAlpha(ALPHA_FILLED);
        // Set due time visibility
        mSpecificTimeDueText.setVisibility(View.VISIBLE);
        mSpecificTimeDueLayout.setVisibility(View.VISIBLE);
        showReminderViews(true);
        resultCode = REQUEST_EDIT_MISSION_FROM_APP_WIDGET;
    }

    /**
     * Set the text of the widget that displays the recurrence interval quantity unit.
     *
     * @param quantity the current interval quantity
     */
    private void setIntervalQuantityText(int quantity) {
        final String quantityText;
        // Create interval text
        switch (mRepetitionSpinnerPosition) {
            case REPEAT_HOURLY:
                quantityText = getResources().getQuantityString(R.plurals.hours, quantity);
                break;
            case REPEAT_DAILY:
                quantityText = getResources().getQuantityString(R.plurals.days, quantity);
                break;
            case REPEAT_WEEKLY:
                quantityText = getResources().getQuantityString(R.plurals.weeks_on, quantity);
                break;
            case REPEAT_MONTHLY:
                quantityText = getResources().getQuantityString(R.plurals.months, quantity);
                break;
            case REPEAT_YEARLY:
                quantityText = getResources().getQuantityString(R.plurals.years, quantity);
                break;
            default:
                quantityText = "";
                break;
        }

        mIntervalQuantityText.setText(quantityText);
    }

    /**
     * The label and the row are always shown or hidden together.
     */
    private void showSetTimeViews(boolean visible) {
        int visibility = visible ? View.VISIBLE : View.GONE;
        mSpecificTimeDueText.setVisibility(visibility);
        mSpecificTimeDueLayout.setVisibility(visibility);
    }

    /**
     * Sets the button text for user-selected time, and handles state of all views
     * related to the time selection.
     *
     * @param hourOfDay    the hour of the day, between 0 and 23.
     * @param minuteOfHour the minute of the hour, between 0 and 59.
     * @param is24Hour     whether the time is shown in 24-hour format
     */
    private void setSpecificTimeDueState(int hourOfDay, int minuteOfHour,
                                         boolean is24Hour) {
        DateTimeFormatter fmt =
                DateTimeFormat.forPattern(is24Hour ? "HH:mm" : "h:mm a")
                        .withLocale(Locale.getDefault());
        DateTime time = new DateTime()
                .withHourOfDay(hourOfDay)
                .withMinuteOfHour(minuteOfHour);
        String timeString = fmt.print(time);
        mSpecificDueTimeButton.setText(timeString);

        mHourDue = hourOfDay;
        mMinuteDue = minuteOfHour;
        mIsDueAtSpecificTime = true;

        // Show time views as active
        mSpecificTimeDueClearImage.setAlpha(ALPHA_FILLED);
        mSpecificTimeDueIconImage.setAlpha(ALPHA_FILLED);

        updateRemindersText();
    }

    /**
     * Used to override ordinary exit transition.
     */
    private void overrideTransition() {
        overridePendingTransition(R.anim.fade_in, R.anim.slide_out_right);
    }

    /**
     * Must run after every view and listener has been set up in onCreate, because loading relies
     * on the seekbar, spinner and switch listeners to update fields.
     */
    private void loadMissionDetails() {
        // Load name
        ((EditText) findViewById(R.id.missionTitleEdit)).append(mMissionEditing.getTitle());

        // Load description
        EditText descriptionEdit = (EditText) findViewById(R.id.missionDescriptionEdit);
        descriptionEdit.append(mMissionEditing.getDescription());
        // Focus on the description if the mission has no description
        if (mMissionEditing.getDescription().trim().matches("")) {
            descriptionEdit.requestFocus();
        }

        // Load seekbar progress
        mDifficultySeekBar.setProgress(mMissionEditing.getDifficulty());
        mProductivenessSeekBar.setProgress(mMissionEditing.getUrgency());
        mFearSeekBar.setProgress(mMissionEditing.getFear());
        updateXPcounter();

        // Load skills
        MultiAutoCompleteTextView skills = (MultiAutoCompleteTextView) findViewById(R.id.skillsMultiAutoComplete);
        skills.setText(mDatabaseAdapter.getMissionSkills(mMissionId));

        //Load parent mission
        long parentId = mMissionEditing.getParentId();
        // Only a positive parent id is looked up; otherwise mParentId keeps the value from the
        // intent, which is 0 when no parent extra came.
        if (parentId > 0) {
            Mission parent = mDatabaseAdapter.getMission(parentId);
            String parentTitle = parent.getTitle();
            mParentMissionIcon.setAlpha(1f);
            mClearParentMissionButton.setAlpha(1f);
            mParentMissionSelectButton.setText(parentTitle);
            mParentId = parentId;
        }

        // Load date due
        long timeDue = mMissionEditing.getTimeDue();
        if (timeDue > 0) {
            mDueTimeMillis = timeDue;
            String currentDateTime = mSimpleDateFormat.format(timeDue);
            mDateDueSelectButton.setText(currentDateTime);
            mDateDueIcon.setAlpha(1f);
            mClearDateDueButton.setAlpha(1f);
            // Set time due visibility
            mSpecificTimeDueText.setVisibility(View.VISIBLE);
            mSpecificTimeDueLayout.setVisibility(View.VISIBLE);
            showReminderViews(true);
        }

        // The hour and minute come from the stored due time itself, since no separate time field
        // is kept.
        if (mMissionEditing.isDueAtSpecificTime() && mDueTimeMillis > 0) {
            DateTime dateTime = new DateTime(mDueTimeMillis);
            int hour = dateTime.getHourOfDay();
            int minute = dateTime.getMinuteOfHour();
            boolean is24Hour = DateFormat.is24HourFormat(this);
            setSpecificTimeDueState(hour, minute, is24Hour);
        }

        if (mMissionEditing.hasReminders()) {
            mHasReminders = true;
            // Reminders are read only when the mission's reminder flag is set.
            mReminders = mDatabaseAdapter.getReminders(1, mMissionId);
            updateRemindersText();
        }

        // Set continuous spinner
        String continuity = mMissionEditing.getContinuity();
        // Example: a stored "weekly" matches "Weekly" at index 4; a name that matches nothing
        // leaves position 0, Once.
        if (continuity != null) {
            int mRepeatingSelected = 0;
            for (int i = 0; i < mRepetitionSpinnerOptions.length; i++) {
                if (continuity.toLowerCase().equals(mRepetitionSpinnerOptions[i].toLowerCase())) {
                    mRepeatingSelected = i;
                }
            }
            // Set days repeated check boxes
            String daysRepeat = mMissionEditing.getRepetition();
            if (daysRepeat != null && !daysRepeat.matches("")) {
                // Get array of strings from delimited repetition string
                String[] daysRepeatStringArray = daysRepeat.split(", ");
                int[] daysRepeatIntArray = new int[daysRepeatStringArray.length];
                for (int i = 0; i < daysRepeatStringArray.length; i++) {
                    // Create int array from days string array
                    daysRepeatIntArray[i] = Integer.parseInt(daysRepeatStringArray[i].trim());
                }
                for (int i : daysRepeatIntArray) {
                    // Set checkbox corresponding to selected days as checked
                    mDaysOfWeekCheckBoxes.get(i).setChecked(true);
                }
            }
            // This selection runs the spinner listener set in onCreate, which shows or hides the
            // interval and weekday rows and may fill in a due date; it ticks today only where the
            // stored days, ticked above, leave none.
            mMissionContinueSpinner.setSelection(mRepeatingSelected);
        }
        // A stored interval of 0 or less is shown as 1, the same floor the Done handler applies.
        int interval = mMissionEditing.getInterval();
        if (interval <= 0) {
            interval = 1;
        }
        mIntervalInputEdit.setText(String.valueOf(interval));

        // Load duration
        loadDurationDetails(mMissionEditing.getDuration(), mMissionEditing.getDurationUnits());

        // Load location
        loadLocationDetails(mMissionEditing.mHasLocation, mMissionEditing.mLatitude,
                mMissionEditing.mLongitude);

        // Load reward
        loadRewardDetails(mMissionEditing.getRewardPoints());

        // Load icon
        loadIcon(mMissionEditing.getIconFileName());

        // Set mission completed switch
        boolean isCompleted = (mMissionEditing.isCompleted() == 1);
        // Remember that the mission was already completed
        if (isCompleted) {
            // Must be set before setChecked below: the switch listener compares against it, and a
            // false value here would turn the load itself into a tracked change.
            mMissionWasAlreadyCompleted = true;
        }
        mMissionCompletedSwitch.setChecked(isCompleted);
    }

    private void loadIcon(String filename) {
        // A null name leaves the icon row untouched.
        if (filename != null) {
            mSelectedIconFileName = filename;
            // Names ending in .png are asset images; the row turns fully visible only when
            // Picasso's load succeeds, and a failed load shows the placeholder image.
            if (filename.endsWith(".png")) {
                mIconSelectImage.setVisibility(View.VISIBLE);
                mEmojiIconSelectImage.setVisibility(View.GONE);
                // App asset
                Picasso.with(this).load(FILE_ASSET_ICONS + mSelectedIconFileName)
                        .into(mIconSelectImage, new Callback() {
                            @Override
                            public void onSuccess() {
                                mIconSelectImage.setAlpha(ALPHA_FILLED);
                                mClearIconImage.setAlpha(ALPHA_FILLED);
                            }

                            @Override
                            public void onError() {
                                mIconSelectImage.setImageResource(R.drawable.ic_collections_white_36dp);
                            }
                        });
            } else {
                // Any other name is drawn as emoji text in the text view, at 32 dip.
                mEmojiIconSelectImage.setVisibility(View.VISIBLE);
                mIconSelectImage.setVisibility(View.GONE);
                // Emoji icons are shown at a fixed size
                int emojiSize = 32;
                mEmojiIconSelectImage.setTextSize(TypedValue.COMPLEX_UNIT_DIP, emojiSize);
                mEmojiIconSelectImage.setText(filename);
            }
        }
    }

    /**
     * Returns the last position whose item equals the string, or 0 if none does; example: a string
     * found at positions 1 and 3 gives 3.
     */
    public static int getIndex(Spinner spinner, String myString) {
        int index = 0;
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).equals(myString)) {
                index = i;
            }
        }
        return index;
    }

    public void updateXPcounter() {
        // Mission.setXP combines the three 0–100 values, and the locale's number format adds
        // grouping, so 1234 shows as "1,234" in an English locale.
        int xP = Mission.setXP(mDifficulty, mProductiveness, mFear);
        NumberFormat numberFormat = NumberFormat.getInstance(Locale.getDefault());

        String xPcounterText = String.format(getString(R.string.set_xp_counter),
                numberFormat.format(xP));
        mXPcounter.setText(xPcounterText);
    }

    //Share content from the ShareActivity Context to Missions by filling the EditText with Share Text.
    private void getShareIntent() {
        // Only ACTION_SEND intents with a MIME type are used; the shared text goes into the
        // description, and focus moves to the title.
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        if (Intent.ACTION_SEND.equals(action) && type != null) {
            String sharedTitle = intent.getStringExtra(Intent.EXTRA_TEXT);
            EditText mDescriptionEdit = (EditText) findViewById(R.id.missionDescriptionEdit);
            mDescriptionEdit.setText(sharedTitle);
            // Focus on the title
            View titleEdit = findViewById(R.id.missionTitleEdit);
            titleEdit.requestFocus();
        }
    }

    private void hideKeyboard() {
        // Only changes the window's soft input mode to hidden; it does not close a keyboard that
        // is already open.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    @SuppressWarnings("unused")
    public void hideSoftKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard for the window holding the given view only while the input method is
        // active.
        if (imm.isActive()) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @SuppressWarnings("unused")
    public void showSoftKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // Requests the keyboard for the given view only when isActive() returns false.
        if (!inputMethodManager.isActive()) {
            inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    @Override
    public void onBackPressed() {
        // Exits only when the previous press was less than 2000 ms ago; example: presses at 10000
        // and 11500 exit, while presses at 10000 and 12500 only show the toast again.
        if (mBackPressed + 2000 > System.currentTimeMillis()) {
            super.onBackPressed();
            overrideTransition();
        } else {
            Toast.makeText(this, R.string.press_back_again_to_cancel,
                    Toast.LENGTH_SHORT).show();
        }
        // Every press updates the timestamp, so each press starts a new window.
        mBackPressed = System.currentTimeMillis();
    }

    @Override
    public void onIconSelected(long missionId, MissionIcon missionIcon) {
        // loadIcon already stores the name and handles the view choice; the alpha here is raised
        // at once, without waiting for Picasso's success callback.
        String path = missionIcon.getFilename();
        loadIcon(path);
        mIconSelectImage.setAlpha(ALPHA_FILLED);
        mSelectedIconFileName = path;
        mClearIconImage.setAlpha(ALPHA_FILLED);
    }

    @Override
    public void onParentMissionSelected(long missionId, long[] excludeIds) {
        Mission parent = mDatabaseAdapter.getMission(missionId);
        String parentTitle = parent.getTitle();
        mParentId = parent.getId();
        mParentMissionIcon.setAlpha(1f);
        mClearParentMissionButton.setAlpha(1f);
        mParentMissionSelectButton.setText(parentTitle);
        resultCode = REQUEST_EDIT_MISSION_FROM_APP_WIDGET;
    }

    /**
     * Handles skills (Tags) selected from the {@link AbstractSkillSelectDialogFragment}.
     *
     * @param newSkills the skills in the dialog
     */
    @Override
    public void onSkillsSelected(ArrayList<String> newSkills) {
        // Get current skills
        String currentSkillsString = mSkillsMultiAutoCompleteTextView.getText().toString();
        // StringUtils.split treats runs of commas as one separator and gives an empty array for
        // empty text.
        String[] currentSkillsStringArray = StringUtils.split(currentSkillsString, ",");
        // Trim whitespace
        ArrayList<String> currentSkills = new ArrayList<>();
        for (int i = 0; i < currentSkillsStringArray.length; i++) {
            currentSkills.add(currentSkillsStringArray[i].trim());
        }
        // Loop through current skills to keep those not offered in the dialog
        for (String skill : currentSkills) {
            // Add back current skills that are not among the distinct skills
            if (!mDistinctSkills.contains(skill)) {
                // This appends to the list the dialog passed in.
                newSkills.add(skill);
            }
        }
        // Convert back to string
        String newSkillsString = StringUtils.join(newSkills, ", ");
        mSkillsMultiAutoCompleteTextView.setText(newSkillsString);
    }

    @Override
    public void onDurationSelected(Mission mission, int duration, int durationUnits) {
        loadDurationDetails(duration, durationUnits);
    }

    private void loadDurationDetails(int duration, int durationUnits) {
        mDuration = duration;
        mDurationUnits = durationUnits;

        StringBuilder stringBuilder = new StringBuilder();
        // Example: 30 shows "30 " followed by the unit word from DurationDialogFragment; 0 or less
        // shows empty text and fades the row.
        if (duration > 0) {
            stringBuilder.append((duration));
            stringBuilder.append(" ");
            String durationUnitString = DurationDialogFragment
                    .getDurationUnitString(this, mDuration, durationUnits);
            stringBuilder.append(durationUnitString);
            mClearDurationImage.setAlpha(ALPHA_FILLED);
            mDurationIconImage.setAlpha(ALPHA_FILLED);
        } else {
            stringBuilder.append("");
            mClearDurationImage.setAlpha(ALPHA_EMPTY);
            mDurationIconImage.setAlpha(ALPHA_EMPTY);
        }
        mDurationSelectButton.setText(stringBuilder.toString());
    }

    private void loadLocationDetails(boolean hasLocation, double latitude, double longitude) {
        // The single place where the three location fields change; its callers are restore, clear,
        // the location extra, loading a mission and the picker result.
        mHasLocation = hasLocation;
        mLatitude = latitude;
        mLongitude = longitude;
        mLocationIconImage.setAlpha(hasLocation ? ALPHA_FILLED : ALPHA_EMPTY);
        mLocationClearImage.setAlpha(!hasLocation ? ALPHA_EMPTY : ALPHA_FILLED);
        // Coordinates are shown in degrees-minutes-seconds form through Utils.convertLatLngToDMS;
        // no location shows empty text.
        String location = hasLocation ? Utils.convertLatLngToDMS(latitude, longitude) : "";
        mLocationSelectButton.setText(location);
    }

    private void loadRewardDetails(int rewardPoints) {
        // The button text is formatted even for 0, so a cleared reward still shows a zero count,
        // only faded.
        mRewardPoints = rewardPoints;
        mRewardIcon.setAlpha(rewardPoints > 0 ? ALPHA_FILLED : ALPHA_EMPTY);
        mRewardClearImage.setAlpha(rewardPoints <= 0 ? ALPHA_EMPTY : ALPHA_FILLED);
        mRewardSelectButton.setText(String.format(getString(R.string.mission_reward_points_counter),
                String.valueOf(mRewardPoints)));
    }

    @Override
    public void onRewardSelected(Mission mission, int rewardPoints) {
        // The mission argument is not used; only the points are applied.
        loadRewardDetails(rewardPoints);
    }

    private void showReminderViews(boolean shown) {
        // The header and the details row are always shown or hidden together.
        int visibility = shown ? View.VISIBLE : View.GONE;
        mRemindersHeaderText.setVisibility(visibility);
        mRemindersDetailsLayout.setVisibility(visibility);
    }

    @Override
    public void onRemindersSet(ArrayList<Reminder> reminders) {
        // The dialog's list replaces the current one, and the text is rebuilt from it.
        mReminders = reminders;
        updateRemindersText();
    }

    /**
     * Update the status/details text of the reminders details section.
     */
    private void updateRemindersText() {
        // Shows the first reminder's amount text and counts the others; example: three reminders
        // give the first one's text followed by " (+2)".
        if (mReminders.size() > 0) {
            mHasReminders = true;
            activateReminderViews(true);
            StringBuilder reminderText = new StringBuilder();
            reminderText.append(mReminders.get(0).getAmountString(this, mIsDueAtSpecificTime));
            if (mReminders.size() > 1) {
                reminderText.append(" (+");
                reminderText.append(mReminders.size() - 1);
                reminderText.append(")");
            }
            mRemindersSelectButton.setText(reminderText.toString());
        } else {
            // An empty list fades the row but leaves mHasReminders unchanged; the clear actions
            // reset it themselves.
            mRemindersSelectButton.setText("");
            activateReminderViews(false);
        }
    }

    private void activateReminderViews(boolean activate) {
        // Only the icon and clear button change alpha; the button text is set by the callers.
        float alpha = activate ? ALPHA_FILLED : ALPHA_EMPTY;
        mRemindersIconImage.setAlpha(alpha);
        mRemindersClearImage.setAlpha(alpha);
    }

    private void registerReminders() {
        // cancel any existing jobs
        mDatabaseAdapter.cancelAndDeleteReminders(1, mMissionId);

        if (mDueTimeMillis > 0) {
            // Without a specific time, reminders count back from the preferred wake time on the
            // due day; example: a wake time of 8:00 and a one-hour reminder fire at 7:00 that day.
            if (!mIsDueAtSpecificTime) {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
                int wakeHour = preferences.getInt("wakeHour", Reminder.DEFAULT_WAKE_HOUR);
                int wakeMinute = preferences.getInt("wakeMinutes", Reminder.DEFAULT_WAKE_MINUTES);
                mDueTimeMillis = new DateTime(mDueTimeMillis)
                        .withHourOfDay(wakeHour)
                        .withMinuteOfHour(wakeMinute)
                        .getMillis();
            }
            for (Reminder reminder : mReminders) {
                // Delay from now until the reminder moment; example: due at 10:00, reminder 30
                // minutes, now 9:00 gives 1,800,000 ms, and a moment already passed is scheduled
                // 1000 ms out.
                long millis = mDueTimeMillis - reminder.getAmountMillis() - System.currentTimeMillis();
                // if millis is negative, e.g. date is in the past, just set it to 1000
                if (millis <= 0) {
                    millis = 1000;
                }
                PersistableBundleCompat extras = new PersistableBundleCompat();
                extras.putLong("missionId", mMissionId);
                // Schedules one exact job per reminder, tagged job_reminder_tag and carrying the
                // mission id; the id returned for the job is stored with the reminder's amount and
                // units.
                int id = new JobRequest.Builder("job_reminder_tag")
                        .setExtras(extras)
                        .setExact(millis)
                        .setUpdateCurrent(false)
                        .build()
                        .schedule();
                Log.e("MissionEditor", "Reminder: in " + millis + ", job ID: " + id);
                // save reminder for this mission
                mDatabaseAdapter.saveReminder(1, mMissionId,
                        reminder.getAmount(), reminder.getUnits(), id);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the location picker result is handled, and only on RESULT_OK; missing coordinates
        // default to 0.
        switch (requestCode) {
            case REQUEST_PLACE_PICKER:
                if (resultCode == RESULT_OK) {
                    loadLocationDetails(true,
                            data.getDoubleExtra("lat", 0),
                            data.getDoubleExtra("lng", 0));
                }
                break;
        }
    }

    @Override
    public void onCompleteMissionFromNotification(long missionId) {
        // A mission completed from a notification counts as a tracked change, so even cancel
        // returns REQUEST_EDIT_MISSION_FROM_APP_WIDGET.
        resultCode = REQUEST_EDIT_MISSION_FROM_APP_WIDGET;
    }

    /**
     * Return priority description based on the current progress value.
     *
     * @param progress the current progress value, 0-100
     * @return the respective priority state: 0 for no, 1 for low, 2 for medium, 3 for high, 4 for extreme
     */
    private int getCriteriaDescription(int progress) {
        // 0%
        if (progress == 0) {
            return 0;
            //0-25%
        } else if (progress > 0 && progress <= 25) {
            return 1;
            //25-50%
        } else if (progress > 25 && progress <= 50) {
            return 2;
            //50-75%
        } else if (progress > 50 && progress <= 75) {
            return 3;
            //75-100%
        } else if (progress > 75 && progress <= 100) {
            return 4;
            //No valid percentage
        } else return 0;
    }

    /**
     * Return alpha for state image based on the progress value.
     *
     * @param progress the current progress value, 0-100
     */
    private float getStateImageAlpha(int progress) {
        // A straight ramp from ALPHA_EMPTY at 0 to 0.54 + 100 × 0.0046 = 1.0 at 100, so the state
        // image fades in as the value grows.
        return (progress * 0.0046f + 0.54f);
    }

    @Override
    public int getActivityIdentifier() {
        // Returns the ACTIVITY_EDIT constant.
        return ACTIVITY_EDIT;
    }

    @Override
    public void onEditMissionFromNotification(long missionId) {
    }
}
