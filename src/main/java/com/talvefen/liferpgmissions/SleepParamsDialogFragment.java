/*
 * Dialog for choosing a daily wake time and sleep time. It loads four hour and minute values from
 * the default shared preferences, with defaults of 9:00 wake and 1:00 sleep, and shows them on two
 * buttons that open time pickers. After every load or pick it recomputes and shows how long the
 * user is asleep and awake. The fields are working copies: nothing is stored until Save, which
 * rejects equal times, writes the preferences, cancels all scheduled jobs, registers the reminders
 * again from the database and then reports to the target fragment.
 */
package com.talvefen.liferpgmissions;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.evernote.android.job.JobManager;
import com.sleepbot.datetimepicker.time.RadialPickerLayout;
import com.sleepbot.datetimepicker.time.TimePickerDialog;

import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.Interval;
import org.joda.time.LocalTime;
import org.joda.time.Period;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

public class SleepParamsDialogFragment extends DialogFragment {

    /**
     * Request code for callers that start this dialog and result code passed to the target
     * fragment on save; both are 1.
     */
    public static final int REQUEST_SET_SLEEP_WAKE_TIMES = 1;
    public static final int RESULT_SLEEP_WAKE_TIMES_SET = 1;
    public static final String PREFERENCE_WAKE_HOUR = "wakeHour";
    public static final String PREFERENCE_WAKE_MINUTES = "wakeMinutes";
    public static final String PREFERENCE_SLEEP_HOUR = "sleepHour";
    public static final String PREFERENCE_SLEEP_MINUTES = "sleepMinutes";
    /**
     * With these defaults, sleep at 1:00 and wake at 9:00 give 8 hours asleep and 16 hours awake.
     */
    public static final int DEFAULT_WAKE_HOUR = 9;
    public static final int DEFAULT_WAKE_MINUTES = 0;
    public static final int DEFAULT_SLEEP_HOUR = 1;
    public static final int DEFAULT_SLEEP_MINUTES = 0;

    private String mLocalTimeFormatPattern;
    private boolean mIs24HourTime;
    private int mWakeHour;
    private int mWakeMinutes;
    private int mSleepHour;
    private int mSleepMinutes;

    private Button mWakeUpTimeButton;
    private Button mSleepTimeButton;
    private TextView mAwakeHoursText;
    private TextView mAsleepHoursText;
    private FragmentActivity mFragmentActivity;

    public static SleepParamsDialogFragment newInstance() {
        return new SleepParamsDialogFragment();
    }

    public void SleepParamsDialogFragment() {
    }

    /**
     * Stores the picked wake time, shows it in the current display pattern and recomputes both
     * spans.
     */
    TimePickerDialog.OnTimeSetListener onWakeTimeSetListener
            = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {
            // Keep track of the set time
            mWakeHour = hourOfDay;
            mWakeMinutes = minute;

            LocalTime localTime = new LocalTime(hourOfDay, minute);
            String formattedTime = localTime.toString(mLocalTimeFormatPattern, Locale.getDefault());
            mWakeUpTimeButton.setText(formattedTime);
            calculateSleepWakeHours();
        }
    };

    /**
     * Same steps as the wake listener, applied to the sleep time.
     */
    TimePickerDialog.OnTimeSetListener onSleepTimeSetListener
            = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {
            // Keep track of the set time
            mSleepHour = hourOfDay;
            mSleepMinutes = minute;

            LocalTime localTime = new LocalTime(hourOfDay, minute);
            String formattedTime = localTime.toString(mLocalTimeFormatPattern, Locale.getDefault());
            mSleepTimeButton.setText(formattedTime);
            calculateSleepWakeHours();
        }
    };

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog returned by super is not used; the one from the builder is returned instead.
        super.onCreateDialog(savedInstanceState);
        mFragmentActivity = getActivity();

        AlertDialog.Builder builder = new AlertDialog.Builder(mFragmentActivity);
        LayoutInflater inflater = mFragmentActivity.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.fragment_dialog_sleep_parameters, null);
        builder.setView(dialogView);
        builder.setTitle(R.string.sleep_params_dialog_title);

        mWakeUpTimeButton = (Button) dialogView.findViewById(R.id.wakeUpTimeButton);
        mSleepTimeButton = (Button) dialogView.findViewById(R.id.sleepTimeButton);
        mAwakeHoursText = (TextView) dialogView.findViewById(R.id.hoursAwakeText);
        mAsleepHoursText = (TextView) dialogView.findViewById(R.id.hoursAsleepText);
        mIs24HourTime = DateFormat.is24HourFormat(getActivity());
        // The 24-hour setting picks the pattern, so 13:05 shows as "13:05" or as "1:05 PM".
        mLocalTimeFormatPattern = mIs24HourTime ? "HH:mm" : "h:mm a";

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        mWakeHour = sharedPreferences.getInt(PREFERENCE_WAKE_HOUR, DEFAULT_WAKE_HOUR);
        mWakeMinutes = sharedPreferences.getInt(PREFERENCE_WAKE_MINUTES, DEFAULT_WAKE_MINUTES);
        mSleepHour = sharedPreferences.getInt(PREFERENCE_SLEEP_HOUR, DEFAULT_SLEEP_HOUR);
        mSleepMinutes = sharedPreferences.getInt(PREFERENCE_SLEEP_MINUTES, DEFAULT_SLEEP_MINUTES);
        // Must follow the findViewById calls, because calculateSleepWakeHours writes into both
        // text views.
        calculateSleepWakeHours();

        Locale defaultLocale = Locale.getDefault();

        LocalTime wakeTime = new LocalTime(mWakeHour, mWakeMinutes);
        mWakeUpTimeButton.setText(wakeTime.toString(mLocalTimeFormatPattern, defaultLocale));

        LocalTime sleepTime = new LocalTime(mSleepHour, mSleepMinutes);
        mSleepTimeButton.setText(sleepTime.toString(mLocalTimeFormatPattern, defaultLocale));

        // Set up listeners
        mWakeUpTimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Show time picker
                TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(
                        onWakeTimeSetListener, mWakeHour, mWakeMinutes, mIs24HourTime);
                timePickerDialog.show(
                        getFragmentManager(), "set_wake_time_picker_dialog");
            }
        });

        mSleepTimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Show time picker
                TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(
                        onSleepTimeSetListener, mSleepHour, mSleepMinutes, mIs24HourTime);
                timePickerDialog.show(
                        getFragmentManager(), "set_sleep_time_picker_dialog");
            }
        });

        // Set up save button
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Equal times would give zero-length spans, so they are refused with a toast and
                // nothing is stored; the dialog still closes, as an AlertDialog button does.
                if (mWakeHour == mSleepHour && mWakeMinutes == mSleepMinutes) {
                    Toast.makeText(getActivity(), R.string.error_saving_times, Toast.LENGTH_LONG)
                            .show();
                } else {
                    SharedPreferences sharedPreferences =
                            PreferenceManager.getDefaultSharedPreferences(mFragmentActivity);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putInt(PREFERENCE_WAKE_HOUR, mWakeHour);
                    editor.putInt(PREFERENCE_WAKE_MINUTES, mWakeMinutes);
                    editor.putInt(PREFERENCE_SLEEP_HOUR, mSleepHour);
                    editor.putInt(PREFERENCE_SLEEP_MINUTES, mSleepMinutes);
                    // commit writes the values synchronously before the jobs are cancelled and
                    // registered again.
                    editor.commit();
                    // Clear all pending jobs
                    JobManager.instance().cancelAll();
                    // Re-register jobs
                    DatabaseAdapter databaseAdapter = new DatabaseAdapter(getActivity());
                    databaseAdapter.open();
                    databaseAdapter.registerExistingReminders(getActivity());

                    // The target fragment gets the activity's own intent as data, and only when
                    // that intent is not null and a target has been set.
                    if (mFragmentActivity.getIntent() != null) {
                        // Notify caller of change
                        Intent intent = mFragmentActivity.getIntent();
                        if (getTargetFragment() != null) {
                            getTargetFragment().onActivityResult(
                                    getTargetRequestCode(), RESULT_SLEEP_WAKE_TIMES_SET, intent);
                        }
                    }
                }
            }
        });

        // Create the Dialog
        return builder.create();
    }

    /**
     * Places both times on today's date. If sleep is later than wake, sleep moves back a day, so
     * sleep 23:00 and wake 7:00 give 8 hours asleep. After that step sleep is before wake unless
     * the two are equal, and awake time runs from wake to sleep plus one day: 7:00 to 23:00 gives
     * 16 hours. The defaults of sleep 1:00 and wake 9:00 give 8 hours asleep and 16 hours awake.
     * Equal times give two zero-length spans.
     */
    private void calculateSleepWakeHours() {
        // Get hours and minutes of sleep and wake times
        DateTime wakeDateTime = new DateTime().withTime(mWakeHour, mWakeMinutes, 0, 0);
        DateTime sleepDateTime = new DateTime().withTime(mSleepHour, mSleepMinutes, 0, 0);
        // Subtract a day if the sleep time is after the wake time
        if (sleepDateTime.isAfter(wakeDateTime)) {
            sleepDateTime = sleepDateTime.minusDays(1);
        }
        // Compute the time span and show it
        Interval interval = new Interval(sleepDateTime, wakeDateTime);
        // Prints hours with a singular or plural suffix and then minutes, leaving out zero fields,
        // so 8 hours 0 minutes shows only the hour part; both spans are under a day, so no day
        // field is needed.
        PeriodFormatter formatter = new PeriodFormatterBuilder()
                .printZeroNever()
                .appendHours().appendSuffix(
                        getString(R.string.formatter_suffix_hour),
                        getString(R.string.formatter_suffix_hours))
                .appendMinutes().appendSuffix(getString(R.string.formatter_suffix_minutes)).toFormatter();
        Period period = interval.toPeriod();
        String sleepHoursString = period.toString(formatter);
        // Awake span runs from the wake time to the next sleep time
        DateTime awakeStartDateTime;
        if (sleepDateTime.isBefore(wakeDateTime)) {
            awakeStartDateTime = sleepDateTime.plusDays(1);
        } else {
            awakeStartDateTime = sleepDateTime;
        }
        Interval awakeInterval = new Interval(wakeDateTime, awakeStartDateTime);
        String awakeHoursString = awakeInterval.toPeriod().toString(formatter);
        // Display values
        mAwakeHoursText.setText(awakeHoursString);
        mAsleepHoursText.setText(sleepHoursString);
    }

}
