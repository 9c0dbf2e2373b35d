/*
 * Shows a dialog for picking a duration as a number plus a time unit, with a SeekArc, increment
 * and decrement buttons and an editable text field. The text field holds the value that is finally
 * used, and the arc writes into it whenever its progress changes. newInstance stores the mission
 * id, onCreate reads it back, and onCreateDialog builds the views and preloads an existing
 * mission. On OK the typed number and the spinner position go to an OnDurationSelectedListener,
 * which is the host activity or the target fragment; the mission is saved first only in the
 * activity case.
 */
package com.talvefen.liferpgmissions;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.triggertrap.seekarc.SeekArc;

public class DurationDialogFragment extends DialogFragment {
    private String TAG = "DurationDialogFragment";
    /**
     * These unit codes are spinner positions, so their order must match the indices of mTimeUnits
     * and of the switches in setArcRange and getDurationUnitString.
     */
    public static final int MINUTES = 0;
    public static final int HOURS = 1;
    public static final int DAYS = 2;
    public static final int WEEKS = 3;
    public static final int MONTHS = 4;
    public static final int YEARS = 5;
    /**
     * Compared with getTargetRequestCode(); a code of 0 means no target fragment was set and the
     * host activity receives the result.
     */
    public static final int REQUEST_DURATION = 1;
    public static final int REQUEST_REMINDER_AMOUNT = 2;
    public static final int[] mTimeUnits = {
            R.string.duration_minutes,
            R.string.duration_hours,
            R.string.duration_days,
            R.string.duration_weeks,
            R.string.duration_months,
            R.string.duration_years};
    private static final String ARG_MISSION_ID = "missionId";
    private SeekArc mSeekArc;
    private Spinner mTimeUnitsSpinner;
    private int mSelectedTimeUnit;
    private EditText mDurationEditText;
    private Mission mMission;
    private long mMissionId;
    private DatabaseAdapter mDatabaseAdapter;
    /**
     * Starting arc maximum, used until the spinner's first selection calls setArcRange.
     */
    private static final int SEEK_RANGE = 60;
    /**
     * Per-unit arc maximums; a larger value can still be typed, but it only lives in the text
     * field.
     */
    private static final int MAX_YEARS = 20;
    private static final int MAX_MONTHS = 12;
    private static final int MAX_WEEKS = 52;
    private static final int MAX_DAYS = 90;
    private static final int MAX_HOURS = 24;
    private static final int MAX_MINUTES = 60;

    public DurationDialogFragment() {
        // Required empty public constructor
    }

    public static DurationDialogFragment newInstance(long missionId) {
        DurationDialogFragment fragment = new DurationDialogFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_MISSION_ID, missionId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mMissionId = getArguments().getLong(ARG_MISSION_ID);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        mDatabaseAdapter = new DatabaseAdapter(getActivity());
        mDatabaseAdapter.open();
        View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_duration_dialog, null);
        mDurationEditText = (EditText)view.findViewById(R.id.durationEditText);
        mDurationEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.clearFocus();
                view.requestFocus();
            }
        });
        mDurationEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        mDurationEditText.append(String.valueOf(0));
        mTimeUnitsSpinner = (Spinner)view.findViewById(R.id.timeUnitsSpinner);
        String[] dropDownItems = new String[mTimeUnits.length];
        int i = 0;
        while (i < mTimeUnits.length) {
            String timeUnit = getString(mTimeUnits[i]);
            dropDownItems[i] = timeUnit;
            i ++;
        }
        mTimeUnitsSpinner.setAdapter(new ArrayAdapter(getActivity(), android.R.layout.simple_list_item_1, android.R.id.text1, dropDownItems));
        // On a unit change, the arc is rescaled first and then moved to the typed quantity only if
        // it fits the new range. For example, with 30 typed and hours chosen, the maximum becomes
        // 24, the arc is left alone and the text keeps 30.
        mTimeUnitsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                mSelectedTimeUnit = i;
                String s = mDurationEditText.getText().toString();
                // Blank or whitespace-only text counts as 0 here.
                s = s.trim().isEmpty() ? "0" : s;
                int timeQuantity = Integer.valueOf(s);
                setArcRange(mSelectedTimeUnit);
                if (timeQuantity >= 0 && timeQuantity <= mSeekArc.getMax()) {
                    mSeekArc.setProgress(timeQuantity);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        mSeekArc = (SeekArc)view.findViewById(R.id.durationSeekArc);
        // Records the spinner's current position so mSelectedTimeUnit has a value before any
        // selection callback runs.
        mSelectedTimeUnit = mTimeUnitsSpinner.getSelectedItemPosition();
        mSeekArc.setMax(SEEK_RANGE);
        ImageButton decrementButton = (ImageButton)view.findViewById(R.id.decrementProgressButton);
        // At or above the arc maximum the arc can't show the value, so the text is edited
        // directly. Below it, the arc is moved and its change listener rewrites the text. For
        // example, with hours selected, 24 becomes 23 in the text while 10 becomes arc progress 9,
        // which then shows "9".
        decrementButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int duration = getDuration();
                if (duration >= mSeekArc.getMax()) {
                    mDurationEditText.setText("");
                    mDurationEditText.append(String.valueOf(duration - 1));
                } else {
                    mSeekArc.setProgress(duration - 1);
                }
            }
        });
        ImageButton incrementButton = (ImageButton)view.findViewById(R.id.incrementProgressButton);
        // Same split as the decrement button: with minutes selected, 60 becomes 61 as text only,
        // while 5 moves the arc to 6.
        incrementButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int duration = getDuration();
                if (duration >= mSeekArc.getMax()) {
                    mDurationEditText.setText("");
                    mDurationEditText.append(String.valueOf(duration + 1));
                } else {
                    mSeekArc.setProgress(duration + 1);
                }
            }
        });
        // Every progress change, including the setProgress calls made by the buttons and the
        // spinner listener, replaces the text with the arc's value.
        mSeekArc.setOnSeekArcChangeListener(new SeekArc.OnSeekArcChangeListener() {
            @Override
            public void onProgressChanged(SeekArc seekArc, int i, boolean b) {
                mDurationEditText.setText("");
                mDurationEditText.append(String.valueOf(i));
            }

            @Override
            public void onStartTrackingTouch(SeekArc seekArc) {

            }

            @Override
            public void onStopTrackingTouch(SeekArc seekArc) {

            }
        });
        String dialogTitle = getString(R.string.set_duration);
        // A positive id means an existing mission whose saved duration, unit and title are loaded
        // into the dialog.
        if (mMissionId > 0) {
            mMission = mDatabaseAdapter.getMission(mMissionId);
            mSeekArc.setProgress(mMission.getDuration());
            // A saved duration above the arc maximum is written to the text directly, so for
            // example 90 minutes shows "90" even though the arc range is 60.
            if (mMission.getDuration() > mSeekArc.getMax()) {
                mDurationEditText.setText("");
                mDurationEditText.append(String.valueOf(mMission.getDuration()));
            }
            // The saved unit is restored here; its selection listener then applies that unit's arc
            // range.
            mTimeUnitsSpinner.setSelection(mMission.getDurationUnits());
            dialogTitle = mMission.getTitle();
        }
        // A reminder-amount request sets a fixed title, even when a mission was loaded.
        if (getTargetRequestCode() == REQUEST_REMINDER_AMOUNT) {
            dialogTitle = getResources().getString(R.string.custom_notification);
        }
        builder.setTitle(dialogTitle)
                .setView(view)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        String s = mDurationEditText.getText().toString();
                        // Only an empty string is replaced by 0 here; the text is not trimmed
                        // before parsing.
                        s = s.isEmpty() ? "0" : s;
                        int durationTime = Integer.valueOf(s);
                        // With no target fragment, the mission is updated and saved when one was
                        // loaded, and the host activity is notified. When no mission was loaded,
                        // the listener receives a null mission.
                        if (getTargetRequestCode() == 0) {
                            if (mMission != null) {
                                mMission.setDuration(durationTime);
                                mMission.setDurationUnits(mTimeUnitsSpinner.getSelectedItemPosition());
                                mMission.setTimeUpdated(System.currentTimeMillis());
                                mDatabaseAdapter.editMission(mMission);
                            }
                            // The host activity must implement OnDurationSelectedListener, because
                            // this cast assumes it.
                            DurationDialogFragment.OnDurationSelectedListener activityListener = (DurationDialogFragment.OnDurationSelectedListener) getActivity();
                            activityListener.onDurationSelected(mMission, durationTime, mTimeUnitsSpinner.getSelectedItemPosition());
                        } else {
                            // A target fragment was set, so the result goes back to it
                            OnDurationSelectedListener activityListener = (OnDurationSelectedListener)getTargetFragment();
                            activityListener.onDurationSelected(mMission, durationTime, mTimeUnitsSpinner.getSelectedItemPosition());
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null);
        return builder.create();
    }

    /**
     * Maps a unit code to its arc maximum; a position outside the six codes keeps 100.
     */
    private void setArcRange(int timeUnitsSelectedItem) {
        int maxValue = 100;
        switch (timeUnitsSelectedItem) {
            case (HOURS):
                maxValue = MAX_HOURS;
                break;
            case (MINUTES):
                maxValue = MAX_MINUTES;
                break;
            case (DAYS):
                maxValue = MAX_DAYS;
                break;
            case (MONTHS):
                maxValue = MAX_MONTHS;
                break;
            case (WEEKS):
                maxValue = MAX_WEEKS;
                break;
            case (YEARS):
                maxValue = MAX_YEARS;
                break;
        }
        mSeekArc.setMax(maxValue);
    }

    /**
     * Picks the plural resource for the unit and lets the quantity choose its form, so duration 1
     * and duration 5 can give different words. An unknown unit leaves the resource id at 0.
     */
    public static String getDurationUnitString(Context context, int duration, int durationUnits) {
        int timeUnitPluralId = 0;
        switch (durationUnits) {
            case MINUTES:
                timeUnitPluralId = R.plurals.minutes;
                break;
            case HOURS:
                timeUnitPluralId = R.plurals.hours;
                break;
            case DAYS:
                timeUnitPluralId = R.plurals.days;
                break;
            case WEEKS:
                timeUnitPluralId = R.plurals.weeks;
                break;
            case MONTHS:
                timeUnitPluralId = R.plurals.months;
                break;
            case YEARS:
                timeUnitPluralId = R.plurals.years;
                break;
        }
        return context.getResources().getQuantityString(timeUnitPluralId, duration);
    }

    /**
     * Reads the current value for the increment and decrement buttons, treating empty text as 0.
     */
    private int getDuration() {
        String s = mDurationEditText.getText().toString();
        s = s.isEmpty() ? "0" : s;
        return Integer.valueOf(s);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Implemented by whoever receives the result. timeUnits is the spinner position, so it matches
     * the unit constants above, and mission can be null when the dialog was opened without a
     * positive mission id.
     */
    public interface OnDurationSelectedListener {
        void onDurationSelected(Mission mission, int duration, int timeUnits);
    }
}
