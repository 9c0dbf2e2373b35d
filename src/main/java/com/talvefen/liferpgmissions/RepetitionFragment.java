/*
 * Shows an alert dialog where the user picks how a mission repeats: a spinner of seven options, an
 * interval field with plus and minus buttons and a plural unit label, and a row of weekday check
 * boxes shown only for weekly repetition. onCreateDialog builds the controls first; then, for a
 * positive mission id, it loads the mission from DatabaseAdapter and copies its continuity,
 * weekdays and interval into them. The spinner listener records the chosen position in a field
 * that the unit label and the OK handler both read. On OK the dialog either hands the mission to a
 * target fragment, or writes the choices back to the mission, saves it and notifies the hosting
 * activity.
 */
package com.talvefen.liferpgmissions;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * This is a dialog fragment used to set the repetition type for a mission.
 * Use the newInstance factory method to create an instance of this dialog fragment.
 */
public class RepetitionFragment extends DialogFragment {
    /**
     * Bundle key under which newInstance stores the mission id and onCreate reads it back.
     */
    private static final String ARG_MISSION_ID = "missionId";
    /**
     * When the target request code equals this value, OK passes the mission to the target fragment
     * without editing or saving it.
     */
    private static final int REQUEST_SET_REPETITION = 1;

    /**
     * Spinner positions. They must keep the order of REPETITION_OPTIONS and
     * mRepetitionOptionStrings, since one position indexes both the displayed label and the stored
     * value.
     */
    private static final int REPEAT_ONCE = 0;
    private static final int REPEAT_CONTINUOUS = 1;
    private static final int REPEAT_HOURLY = 2;
    private static final int REPEAT_DAILY = 3;
    private static final int REPEAT_WEEKLY = 4;
    private static final int REPEAT_MONTHLY = 5;
    private static final int REPEAT_YEARLY = 6;

    /**
     * Values written to the mission's continuity, in spinner order. They stay in English whatever
     * the locale, and loadRepetitionDetails matches a stored value against them ignoring case.
     */
    public static final String[] REPETITION_OPTIONS = {"Once", "Continuous", "Hourly", "Daily",
            "Weekly", "Monthly", "Yearly"};

    private View mView;
    private DatabaseAdapter mDatabaseAdapter;
    private Mission mMission;
    /**
     * Stays 0 when no arguments are set. Only a positive id makes the dialog load a mission;
     * otherwise mMission stays null.
     */
    private long mMissionId;
    private FlowLayout mWeekdaysLayout;
    /**
     * Sunday-first list of the seven weekday boxes. A box's index is the day number saved in the
     * repetition string.
     */
    private ArrayList<CheckBox> mWeekdayCheckBoxes;
    private Spinner mRepetitionOptionsSpinner;
    private LinearLayout mIntervalInputLayout;
    private EditText mIntervalInputEditText;
    private TextView mIntervalQuantityText;
    /**
     * Localized spinner labels, in the same order as REPETITION_OPTIONS.
     */
    private String[] mRepetitionOptionStrings;
    /**
     * Written only by the spinner listener and read by setIntervalQuantityText and the OK handler.
     * It starts at 0, the Once position.
     */
    private int mSelectedRepetitionOptionPosition;

    /**
     * Kept in a field so onDestroy can remove the same instance from the interval field.
     */
    private TextWatcher mIntervalEditTextWatcher;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param missionId missionId of the mission for which the repetition will be set
     * @return A new instance of fragment RepetitionFragment.
     */
    public static RepetitionFragment newInstance(long missionId) {
        RepetitionFragment fragment = new RepetitionFragment();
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
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());

        // Opened before the controls are filled, because loading the mission below reads through
        // this adapter.
        mDatabaseAdapter = new DatabaseAdapter(getActivity());
        mDatabaseAdapter.open();

        LayoutInflater inflater = getActivity().getLayoutInflater();
        mView = inflater.inflate(R.layout.fragment_repetition, null);

        String dialogTitle = getString(R.string.dialog_fragment_set_repetition_title);

        // Must be filled before setUpRepetitionControls, which hands this array to the spinner's
        // adapter.
        mRepetitionOptionStrings = new String[] {getString(R.string.once), getString(R.string.continuous),
                getString(R.string.hourly), getString(R.string.daily), getString(R.string.weekly),
                getString(R.string.monthly), getString(R.string.yearly)};

        // Runs before loadRepetitionDetails because it creates the spinner, check box list and
        // interval field that loading writes into.
        setUpRepetitionControls();

        if (mMissionId > 0) {
            mMission = mDatabaseAdapter.getMission(mMissionId);
            loadRepetitionDetails();

            // With a loaded mission, its title replaces the generic dialog title.
            dialogTitle = mMission.getTitle();
        }

        dialogBuilder.setTitle(dialogTitle)
                .setView(mView)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // With this request code, the mission goes unchanged to the target
                        // fragment, which must implement OnRepetitionSetListener; nothing is saved
                        // on this path.
                        if (getTargetRequestCode() == REQUEST_SET_REPETITION) {
                            OnRepetitionSetListener listener = (OnRepetitionSetListener) getTargetFragment();
                            listener.onRepetitionSet(mMission);

                        } else if (mMission != null) {
                            mMission.setTimeUpdated(System.currentTimeMillis());

                            // A blank field counts as 1, and any parsed value of 0 or less is
                            // raised to 1. So "0" saves an interval of 1 and "3" saves 3.
                            String intervalInputText = mIntervalInputEditText.getText().toString();
                            int i = 1;
                            if(!intervalInputText.trim().isEmpty()) {
                                intervalInputText = mIntervalInputEditText.getText().toString();
                                i = Integer.valueOf(intervalInputText);
                            }
                            final int interval = (i > 0) ? i : 1;

                            ArrayList<Integer> checkedWeekdays = new ArrayList<>();

                            // Collects the indexes of checked boxes, from 0 for Sunday through 6
                            // for Saturday.
                            for (int i1 = 0; i1 < mWeekdayCheckBoxes.size(); i1++) {
                                if (mWeekdayCheckBoxes.get(i1).isChecked()) {
                                    checkedWeekdays.add(i1);
                                }
                            }

                            String repetition = "";

                            // Weekdays are saved only for weekly repetition with at least one box
                            // checked; every other case stores an empty string. For Monday and
                            // Wednesday the list prints as "[1, 3]" and is stored as "1, 3", the
                            // form loadRepetitionDetails splits on ", ".
                            if (checkedWeekdays.size() != 0 &&
                                    mSelectedRepetitionOptionPosition == REPEAT_WEEKLY) {
                                String str = checkedWeekdays.toString();
                                // get rid of the enclosing brackets
                                repetition = str.substring(1, str.length() - 1);
                            }

                            // Stores the English option name for the spinner position, not the
                            // localized label.
                            mMission.setContinuity(REPETITION_OPTIONS[mSelectedRepetitionOptionPosition]);
                            mMission.setRepetition(repetition);
                            mMission.setInterval(interval);

                            mDatabaseAdapter.editMission(mMission);
                            // On this path the hosting activity, not a target fragment, must
                            // implement OnRepetitionSetListener.
                            OnRepetitionSetListener listener =
                                    (OnRepetitionSetListener) getActivity();
                            listener.onRepetitionSet(mMission);
                        }
                    }
                });

        return dialogBuilder.create();
    }

    /**
     * Copies the loaded mission into the controls. The spinner gets the position whose option name
     * matches the continuity ignoring case, or 0 (Once) when none matches. The saved weekday
     * indexes become checked boxes, and an interval below 1 is shown as 1.
     */
    private void loadRepetitionDetails() {
        String continuity = mMission.getContinuity();
        int defaultSelection = 0;
        for (int i = 0; i < REPETITION_OPTIONS.length; i++) {
            if (continuity.toLowerCase().equals(REPETITION_OPTIONS[i].toLowerCase())) {
                defaultSelection = i;
            }
        }
        mRepetitionOptionsSpinner.setSelection(defaultSelection);

        String repetition = mMission.getRepetition();

        if (repetition != null && !repetition.matches("")) {
            // Parses the day indexes written by the OK handler; for example "0, 6" checks Sunday
            // and Saturday. Each index must lie in 0 to 6 to address a box.
            String[] repetitionStrings = repetition.split(", ");
            int[] days = new int[repetitionStrings.length];
            for (int i = 0; i < repetitionStrings.length; i++) {
                days[i] = Integer.parseInt(repetitionStrings[i].trim());
            }

            for (int day : days) {
                mWeekdayCheckBoxes.get(day).setChecked(true);
            }
        }

        int i = mMission.getInterval();
        final int interval = (i > 0) ? i : 1;

        // Setting the text also fires the interval watcher, which refreshes the unit label as
        // well.
        mIntervalInputEditText.setText(String.valueOf(interval));
        setIntervalQuantityText();
    }

    /**
     * Looks up the controls in mView and attaches their behavior. mView must already be inflated
     * and mRepetitionOptionStrings filled.
     */
    private void setUpRepetitionControls() {
        // Set up mWeekdayCheckBoxes
        CheckBox sundayCheckBox = (CheckBox) mView.findViewById(R.id.sundayCheckbox);
        CheckBox mondayCheckBox = (CheckBox) mView.findViewById(R.id.mondayCheckbox);
        CheckBox tuesdayCheckBox = (CheckBox) mView.findViewById(R.id.tuesdayCheckbox);
        CheckBox wednesdayCheckBox = (CheckBox) mView.findViewById(R.id.wednesdayCheckbox);
        CheckBox thursdayCheckBox = (CheckBox) mView.findViewById(R.id.thursdayCheckbox);
        CheckBox fridayCheckBox = (CheckBox) mView.findViewById(R.id.fridayCheckbox);
        CheckBox saturdayCheckBox = (CheckBox) mView.findViewById(R.id.saturdayCheckbox);

        mWeekdayCheckBoxes = new ArrayList<>();
        mWeekdayCheckBoxes.add(sundayCheckBox);
        mWeekdayCheckBoxes.add(mondayCheckBox);
        mWeekdayCheckBoxes.add(tuesdayCheckBox);
        mWeekdayCheckBoxes.add(wednesdayCheckBox);
        mWeekdayCheckBoxes.add(thursdayCheckBox);
        mWeekdayCheckBoxes.add(fridayCheckBox);
        mWeekdayCheckBoxes.add(saturdayCheckBox);

        // Labels come from the default locale's short weekday names and are upper-cased in the
        // default locale.
        String[] shortDaysArray = DateFormatSymbols.getInstance().getShortWeekdays();

        for (int i = 0; i < mWeekdayCheckBoxes.size(); i++) {
            // The DateFormatSymbols short weekdays array is ordered from Sunday to Saturday,
            // with Sunday as the element at index 1. So simply mirror that ordering.
            mWeekdayCheckBoxes.get(i).setText(StringUtils.upperCase(shortDaysArray[i+1], Locale.getDefault()));
        }


        mRepetitionOptionsSpinner = (Spinner) mView.findViewById(R.id.missionRepetitionSpinner);
        ArrayAdapter<String> spinnerAdapter
                    = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1,
                                        android.R.id.text1, mRepetitionOptionStrings);
        mRepetitionOptionsSpinner.setAdapter(spinnerAdapter);

        mIntervalInputLayout = (LinearLayout) mView.findViewById(R.id.missionIntervalInputLayout);
        mIntervalInputEditText = (EditText) mView.findViewById(R.id.missionIntervalInputEditText);

        // Ignores an empty field, replaces a negative number with 0 and refreshes the unit label.
        // Calling setText here fires this watcher again with the new text, so "-2" becomes "0" and
        // the label is refreshed on both passes.
        mIntervalEditTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().isEmpty()) {
                    return;
                }

                int interval = Integer.valueOf(s.toString());

                if (interval < 0) {
                    // no negative repetition intervals allowed
                    mIntervalInputEditText.setText(String.valueOf(0));
                }

                setIntervalQuantityText();
            }
        };

        mIntervalInputEditText.addTextChangedListener(mIntervalEditTextWatcher);

        ImageButton increaseIntervalButton = (ImageButton)
                mView.findViewById(R.id.increaseIntervalImageButton);
        increaseIntervalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A blank field counts as 1 before the increment, so it becomes 2; otherwise 4
                // becomes 5.
                String input = mIntervalInputEditText.getText().toString();
                int interval = Integer.valueOf(input.trim().isEmpty() ? "1" : input);
                interval++;
                mIntervalInputEditText.setText(String.valueOf(interval));
                setIntervalQuantityText();
            }
        });

        ImageButton decreaseIntervalButton = (ImageButton)
                mView.findViewById(R.id.decreaseIntervalImageButton);
        decreaseIntervalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String input = mIntervalInputEditText.getText().toString();
                // A blank field counts as 1 and drops to 0. At 0 or below the button does nothing,
                // so it never takes the field below 0.
                int interval = Integer.valueOf(input.trim().isEmpty() ? "1" : input);

                if (interval < 1) {
                    return;
                }

                interval--;
                mIntervalInputEditText.setText(String.valueOf(interval));
                setIntervalQuantityText();
            }
        });

        mIntervalQuantityText = (TextView) mView.findViewById(R.id.missionIntervalQuantityText);


        mWeekdaysLayout = (FlowLayout) mView.findViewById(R.id.daysOfWeekLayout);

        // Records the position, then shows the interval row for every option except Once and
        // Continuous. The weekday boxes are shown only for Weekly.
        mRepetitionOptionsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                mSelectedRepetitionOptionPosition = position;

                switch (position) {
                case REPEAT_ONCE: case REPEAT_CONTINUOUS: {
                    mIntervalInputLayout.setVisibility(View.GONE);
                    break;
                }

                case REPEAT_WEEKLY: {
                    boolean noneChecked = true;
                    for (CheckBox checkBox : mWeekdayCheckBoxes) {
                        if (checkBox.isChecked()) {
                            noneChecked = false;
                        }
                    }

                    if (noneChecked) {
                        // if none are checked, default to current day of the week
                        int currentDayOfWeek =
                                Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
                        // Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so
                        // subtracting 1 gives the Sunday-first list index; on a Tuesday, 3 selects
                        // index 2.
                        mWeekdayCheckBoxes.get(currentDayOfWeek - 1).setChecked(true);
                    }

                    mIntervalInputLayout.setVisibility(View.VISIBLE);
                    setIntervalQuantityText();

                    break;
                }
                case REPEAT_HOURLY:
                case REPEAT_DAILY:
                case REPEAT_MONTHLY:
                case REPEAT_YEARLY:
                default: {
                    mIntervalInputLayout.setVisibility(View.VISIBLE);
                    setIntervalQuantityText();
                }
                }

                if (position == REPEAT_WEEKLY) {
                    mWeekdaysLayout.setVisibility(View.VISIBLE);
                } else {
                    mWeekdaysLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Writes the unit label for the current interval and repetition option. A blank field is first
     * set to "1", which fires the watcher and calls this method again; this outer call still holds
     * the old blank text and also uses 1. The count picks the plural form, so 1 with Daily takes
     * the one-day form of R.plurals.days. Once and Continuous match no case and leave the label
     * empty.
     */
    private void setIntervalQuantityText() {
        String inputString = mIntervalInputEditText.getText().toString();

        if (inputString.trim().isEmpty()) {
            // default to 1
            mIntervalInputEditText.setText(String.valueOf(1));
        }

        String intervalQuantityString = "";

        int intervalQuantity = Integer.valueOf((inputString.trim().isEmpty()) ? "1" : inputString);

        switch (mSelectedRepetitionOptionPosition) {
        case REPEAT_HOURLY: {
            intervalQuantityString = getResources().getQuantityString(R.plurals.hours, intervalQuantity);
            break;
        }

        case REPEAT_DAILY: {
            intervalQuantityString = getResources().getQuantityString(R.plurals.days, intervalQuantity);
            break;
        }

        case REPEAT_WEEKLY: {
            intervalQuantityString = getResources().getQuantityString(R.plurals.weeks_on, intervalQuantity);
            break;
        }

        case REPEAT_MONTHLY: {
            intervalQuantityString = getResources().getQuantityString(R.plurals.months, intervalQuantity);
            break;
        }

        case REPEAT_YEARLY: {
            intervalQuantityString = getResources().getQuantityString(R.plurals.years, intervalQuantity);
            break;
        }
        }

        mIntervalQuantityText.setText(intervalQuantityString);
    }

    @Override
    public void onDestroy() {
        // Removes the watcher registered in setUpRepetitionControls before the fragment goes away.
        mIntervalInputEditText.removeTextChangedListener(mIntervalEditTextWatcher);

        super.onDestroy();
    }

    /**
     * Receives the mission when OK is pressed. Either a target fragment or the host activity
     * implements it, depending on the request code.
     */
    public interface OnRepetitionSetListener {
        void onRepetitionSet(Mission mission);
    }
}
