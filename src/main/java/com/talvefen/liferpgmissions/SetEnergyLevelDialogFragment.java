/*
 * Shows a dialog with a seek bar for setting the manual energy level, starting from the stored
 * preference value (100 if none). The seek bar listener and the save button share mEnergyLevel.
 * Each move stores the progress and relabels it as a percent plus a band name from
 * getEnergyLevelDescription. Saving writes the value to default shared preferences, passes it to
 * the target fragment through onActivityResult with RESULT_ENERGY_LEVEL_SET, and calls
 * MissionsFragment.updateCollectionWidgets; cancel just closes the dialog.
 */
package com.talvefen.liferpgmissions;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public class SetEnergyLevelDialogFragment extends DialogFragment {
    public static final int REQUEST_SET_ENERGY_LEVEL = 2;
    public static final String DATA_NEW_ENERGY_LEVEL = "newEnergyLevel";
    public static final int RESULT_ENERGY_LEVEL_SET = 1;
    public static final String PREFERENCE_MANUAL_ENERGY_VALUE = "manualEnergyValue";

    private int mEnergyLevel;

    public void SetEnergyLevelDialogFragment() {

    }

    public static SetEnergyLevelDialogFragment newInstance() {
        SetEnergyLevelDialogFragment fragment = new SetEnergyLevelDialogFragment();
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View rootView = getActivity().getLayoutInflater().inflate(R.layout.fragment_dialog_set_energy_level, null);
        builder.setView(rootView);
        builder.setTitle(R.string.fragment_dialog_set_energy_level);


        final TextView setEnergyLevelTextView = (TextView) rootView.findViewById(R.id.setEnergyLevelTextView);
        final SeekBar setEnergyLevelSeekBar = (SeekBar) rootView.findViewById(R.id.setEnergyLevelSeekBar);
        // The listener is attached before setProgress so the stored value also fills the label
        // when it differs from the bar's current progress.
        setEnergyLevelSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                String level = getEnergyLevelDescription(getActivity(), progress);
                setEnergyLevelTextView.setText(progress + "% " + level);
                mEnergyLevel = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        int energyLevel = preferences.getInt(PREFERENCE_MANUAL_ENERGY_VALUE, 100);
        setEnergyLevelSeekBar.setProgress(energyLevel);
        // Set directly as well, since setProgress does not call the listener when the progress is
        // unchanged.
        mEnergyLevel = energyLevel;

        builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                editor.putInt(PREFERENCE_MANUAL_ENERGY_VALUE, mEnergyLevel);
                // commit writes synchronously, so the value is stored before the target fragment
                // and widgets are updated.
                editor.commit();
                if (getActivity().getIntent() != null) {
                    // The host activity's own intent is reused as the result data, with the new
                    // level added as an extra.
                    Intent data = getActivity().getIntent();
                    data.putExtra(DATA_NEW_ENERGY_LEVEL, mEnergyLevel);
                    if (getTargetFragment() != null) {
                        getTargetFragment().onActivityResult(getTargetRequestCode(), RESULT_ENERGY_LEVEL_SET, data);
                    }
                }
                MissionsFragment.updateCollectionWidgets(getActivity());
            }
        });

        builder.setNegativeButton(R.string.cancel, null);
        return builder.create();
    }

    /**
     * Bands are upper-inclusive in steps of 20: 20 gives very_low, 21 low, 60 medium, 80 high and
     * 81 very_high; anything at or below 20, negatives included, is very_low.
     */
    public static String getEnergyLevelDescription(Context context, int energyLevel) {
        String levelDescription = "";

        if (energyLevel <= 20) {
            levelDescription = context.getString(R.string.very_low);
        } else if(energyLevel > 20 && energyLevel <= 40) {
            levelDescription = context.getString(R.string.low);
        } else if(energyLevel > 40 && energyLevel <= 60) {
            levelDescription = context.getString(R.string.medium);
        } else if(energyLevel > 60 && energyLevel <= 80) {
            levelDescription = context.getString(R.string.high);
        } else if(energyLevel > 80) {
            levelDescription = context.getString(R.string.very_high);
        }

        return levelDescription;
    }
}
