package com.talvefen.liferpgmissions;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

/**
 * Multi-choice dialog listing every skill by name. Checks start from the names saved under
 * PREFERENCES_KEY_SKILLS_RADAR_SELECTION. Pressing Ok saves the checked names again and reports
 * how many there are to the target fragment.
 */
@SuppressWarnings("WeakerAccess")
public class SkillSelectDialogFragment extends DialogFragment {

    public void SkillSelectDialogFragment() {
    }

    /*Request code constants to link requests and results*/
    public static final int REQUEST_SELECT_SKILLS = 1;

    /**
     * Result code returned when user presses the 'Ok' button on the dialog.
     */
    public static final int RESULT_USER_SELECTED_SKILLS = 1;

    /**
     * Integer extra to indicate to the {@link android.app.Activity} how many skills the user selected
     */
    public static final String EXTRA_NUM_SKILLS_SELECTED = "skillsChartNumberSelected";

    /**
     * {@link String} key for {@link SharedPreferences} which store the selected skills to be
     * plotted on the radar chart
     */
    public static final String PREFERENCES_KEY_SKILLS_RADAR_SELECTION = "selectedRadarChartSkills";

    private CharSequence[] mCharSequences;
    private boolean[] mAreChecked;
    private AlertDialog mSkillsDialog;
    private ArrayList<Skill> mSkills;
    private int mCheckedSkillsCount = 0;

    /**
     * Use this factory method to create a new instance of
     *
     * @param title the title of the dialog fragment
     * @return A new instance of fragment SkillSelectDialogFragment.
     */
    public static SkillSelectDialogFragment newInstance(String title) {
        // The title travels in the arguments bundle under the "title" key, which onCreateDialog
        // reads back.
        SkillSelectDialogFragment fragment = new SkillSelectDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String dialogTitle = getArguments().getString("title");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        DatabaseAdapter databaseAdapter = new DatabaseAdapter(getActivity());
        databaseAdapter.open();
        ArrayList<Skill> skills = databaseAdapter.getAllSkills(null);
        // This is the same list object as skills, so the name sort below also reorders mSkills.
        // Index i in mCharSequences, mAreChecked and mSkills therefore always names the same
        // skill.
        mSkills = skills;
        // All entries start false; only names found in the saved set are switched on below.
        mAreChecked = new boolean[mSkills.size()];
        int i = 0;

        // Sort the skills first on name
        Collections.sort(skills, new Comparator<Skill>() {
            @Override
            public int compare(Skill lhs, Skill rhs) {
                String l = lhs.getName();
                String r = rhs.getName();
                return l.compareToIgnoreCase(r);
            }
        });

        /*Get previously selected set of skills from SharedPreferences*/
        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(this.getActivity());
        // Null when nothing has been saved yet, in which case no item starts checked and the count
        // starts at 0.
        Set<String> selectedRadarChartSkills = sharedPreferences
                .getStringSet(PREFERENCES_KEY_SKILLS_RADAR_SELECTION, null);

        mCharSequences = new CharSequence[skills.size()];
        for (Skill s : skills) {
            String name = s.getName();
            mCharSequences[i] = name;
            // Matching is by exact name, and saved names with no current skill are ignored. For
            // example, saved {"Art", "Run"} with skills Art, Cook, Run checks indexes 0 and 2 and
            // sets the count to 2.
            if (selectedRadarChartSkills != null && selectedRadarChartSkills.contains(name)) {
                mAreChecked[i] = true;
                mCheckedSkillsCount++;
            }
            i++;
        }

        // Set the multiple choice items
        builder.setMultiChoiceItems(mCharSequences, mAreChecked,
                new DialogInterface.OnMultiChoiceClickListener() {
                    // indexSelected contains the index of item (of which checkbox checked)
                    @Override
                    public void onClick(DialogInterface dialog, int indexSelected,
                                        boolean isChecked) {
                        // The counter must stay equal to the number of true entries in
                        // mAreChecked, because the title displays it.
                        if (isChecked) {
                            // If the user checked the item, increase the counter
                            mCheckedSkillsCount++;
                        } else {
                            mCheckedSkillsCount--;
                        }
                        // Update the ArrayList
                        mAreChecked[indexSelected] = isChecked;
                        // mSkillsDialog is assigned before the dialog is returned, so it is set by
                        // the time a user can click.
                        mSkillsDialog.setTitle(getString(R.string.select_skills) + " (" +
                                mCheckedSkillsCount + ')');
                    }
                });
        /*The neutral button's click is configured in onStart()*/
        builder.setNeutralButton(R.string.deselect, new DialogInterface.
                OnClickListener() {
            // Left empty because onStart puts its own listener on this button. That listener
            // replaces the builder's dismissing click, so Deselect clears items without closing
            // the dialog.
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        // Set other dialog 'button'
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.ok, new DialogInterface
                .OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences sharedPreferences = PreferenceManager
                        .getDefaultSharedPreferences(getActivity());
                SharedPreferences.Editor editor = sharedPreferences.edit();

                /*Traverse through the mAreChecked boolean array and find out which skills were selected*/
                ArrayList<String> checkedSkillsList = new ArrayList<>();
                for (int i = 0; i < mSkills.size(); i++) {
                    if (mAreChecked[i]) {
                        checkedSkillsList.add(mSkills.get(i).getName());
                    }
                }
                // Duplicate skill names collapse to one entry, so the reported size can be below
                // the number of checked rows.
                Set<String> mSelected = new HashSet<>(checkedSkillsList.size());
                mSelected.addAll(checkedSkillsList);

                /*Store the selected skills*/
                editor.putStringSet(PREFERENCES_KEY_SKILLS_RADAR_SELECTION, mSelected);
                // commit() writes synchronously, so the saved set is in place before the target
                // redraws and reads it back.
                editor.commit();

                // The activity's own intent carries the extra; no new Intent is created.
                Intent i = getActivity().getIntent();
                i.putExtra(EXTRA_NUM_SKILLS_SELECTED, mSelected.size());
                // A target fragment must be set by the caller, or this throws. The radar chart
                // sets itself with REQUEST_SELECT_SKILLS.
                getTargetFragment().onActivityResult(getTargetRequestCode(), RESULT_USER_SELECTED_SKILLS, i);
            }
        });
        // The initial title shows the preloaded count, e.g. "(2)" when two saved names matched.
        builder.setTitle(getString(R.string.select_skills) + " (" + mCheckedSkillsCount + ')');
        mSkillsDialog = builder.create();
        return mSkillsDialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // AlertDialog buttons only exist once super.onStart() has shown the dialog, so the button
        // is looked up here rather than in onCreateDialog.
        if (mSkillsDialog != null) {
            Button deselectAllButton = mSkillsDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
            deselectAllButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Set checked status of each item
                    for (int i = 0; i < mCharSequences.length; i++) {
                        mAreChecked[i] = false;
                        // Both must be cleared: the array feeds the Ok handler and the list view
                        // draws the checkmarks.
                        mSkillsDialog.getListView().setItemChecked(i, false);
                    }
                    mCheckedSkillsCount = 0;
                    // Update the dialog title with selected item count
                    mSkillsDialog.setTitle(getString(R.string.select_skills) + " (" +
                            mCheckedSkillsCount + ')');
                }
            });
        }
    }
}
