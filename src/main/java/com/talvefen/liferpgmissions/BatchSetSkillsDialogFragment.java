/*
 * Sets the same comma-separated skills on one or more missions whose IDs come in through the
 * fragment arguments. The text field autocompletes each comma token from a database cursor. A
 * button opens AbstractSkillSelectDialogFragment with this fragment as its target, and that
 * picker's choice comes back through onSkillsSelected, where it is merged with the typed skills.
 * On save, each mission gets the text stored as its skills and its update time stamped, and then
 * the host, cast to MainActivity, reloads its tabs and skills. The skills icon is dimmed to 0.54
 * alpha while the field is blank and fully opaque otherwise.
 */
package com.talvefen.liferpgmissions;

import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FilterQueryProvider;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

public class BatchSetSkillsDialogFragment extends DialogFragment implements AbstractSkillSelectDialogFragment.OnSkillsSelectedListener {

    /**
     * Request code passed with setTargetFragment when opening the skill picker.
     */
    public static final int REQUEST_SKILLS_SELECTION = 1;
    private DatabaseAdapter mDatabaseAdapter;
    /**
     * Skills that exist in the database when the dialog is created; they decide whether the picker
     * button is shown and, in onSkillsSelected, which typed skills are new.
     */
    private ArrayList<String> mDistinctSkills;
    private long[] mMissionIds;
    private MultiAutoCompleteTextView mMultiAutoCompleteTextView;
    private ImageView mSkillsImage;

    public static BatchSetSkillsDialogFragment newInstance(long[] mMissionIds) {

        BatchSetSkillsDialogFragment dialogFragment = new BatchSetSkillsDialogFragment();

        Bundle bundle = new Bundle();
        bundle.putLongArray("mission_ids", mMissionIds);

        dialogFragment.setArguments(bundle);

        return dialogFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        mMissionIds = getArguments().getLongArray("mission_ids");
        int numMissions = mMissionIds.length;

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.fragment_dialog_batch_set_skills, null);

        mMultiAutoCompleteTextView = (MultiAutoCompleteTextView) dialogView.findViewById(R.id.skillsMultiAutoComplete);
        // A threshold of 1 shows suggestions from the first typed character.
        mMultiAutoCompleteTextView.setThreshold(1);
        mDatabaseAdapter = new DatabaseAdapter(getActivity());
        mDatabaseAdapter.open();
        mDistinctSkills = mDatabaseAdapter.getDistinctSkills();
        mSkillsImage = (ImageView) dialogView.findViewById(R.id.skillsImage);

        mSkillsImage.setAlpha(0.54f);

        mMultiAutoCompleteTextView.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                float alpha = 0.54f;

                // After trim, matches("") is true only for an empty string, so text made only of
                // whitespace counts as blank.
                if (!s.toString().trim().matches("")) {

                    alpha = 1f;
                }

                mSkillsImage.setAlpha(alpha);
            }
        });

        if (mMissionIds.length == 1) {

            // For a single mission the field is filled with its current skills; with several
            // missions it starts empty.
            mMultiAutoCompleteTextView.append(mDatabaseAdapter.getMissionSkills(mMissionIds[0]));

            float alpha = 0.54f;

            if (!mMultiAutoCompleteTextView.getText().toString().trim().matches("")) {

                alpha = 1f;
            }

            mSkillsImage.setAlpha(alpha);
        }

        // Starts with no cursor; the query provider supplies one for each typed token, and the
        // "skill" column fills text1.
        SimpleCursorAdapter autoCompleteCursorAdapter = new SimpleCursorAdapter(
                getActivity(),
                android.R.layout.simple_list_item_1,
                null,
                new String[]{"skill"},
                new int[]{android.R.id.text1}, SimpleCursorAdapter.FLAG_AUTO_REQUERY
        );

        autoCompleteCursorAdapter.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
            @Override
            public CharSequence convertToString(final Cursor cursor) {

                // Inserts the skill name itself, not the cursor row's default string, when a
                // suggestion is picked.
                final int columnIndex = cursor.getColumnIndex("skill");
                return cursor.getString(columnIndex);

            }
        });

        autoCompleteCursorAdapter.setFilterQueryProvider(new FilterQueryProvider() {

            @Override
            public Cursor runQuery(CharSequence constraint) {

                // The constraint is the current token as split out by the tokenizer, so typing
                // "run, sw" queries with "sw".
                return mDatabaseAdapter.getSkillsCursor(constraint.toString());
            }
        });

        mMultiAutoCompleteTextView.setAdapter(autoCompleteCursorAdapter);
        // CommaTokenizer splits the text on commas and adds ", " after a chosen suggestion.
        mMultiAutoCompleteTextView.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());

        ImageButton skillSelectDialogButton = (ImageButton) dialogView.findViewById(R.id.skillSelectDialogButton);
        // INVISIBLE rather than GONE, so the button keeps its space when no skills exist yet.
        skillSelectDialogButton.setVisibility(mDistinctSkills.size() > 0 ? View.VISIBLE : View.INVISIBLE);
        skillSelectDialogButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                AbstractSkillSelectDialogFragment dialogFragment =
                        AbstractSkillSelectDialogFragment.newInstance(
                                mMultiAutoCompleteTextView.getText().toString()
                        );
                // Sets this fragment as the target so that the picker can call onSkillsSelected.
                dialogFragment.setTargetFragment(BatchSetSkillsDialogFragment.this, REQUEST_SKILLS_SELECTION);
                dialogFragment.show(getFragmentManager(), "set_skills_skill_selector");
            }
        });

        String title;
        if (mMissionIds.length == 1) {

            Mission mission = mDatabaseAdapter.getMission(mMissionIds[0]);
            // The mission is used without a null check, so the single ID must refer to an existing
            // mission.
            title = String.format(getString(R.string.set_skills_for_mission),
                    mission.getTitle());
        } else {
            title =
                    String.format(getString(R.string.set_skills_for_multiple_missions),
                            numMissions);
        }

        dialogBuilder.setView(dialogView)
                .setTitle(title)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // The save handler assumes the host activity is MainActivity and ends its
                        // action mode before writing.
                        MainActivity activity = (MainActivity) getActivity();

                        activity.cancelActionMode();

                        long time = System.currentTimeMillis();

                        // Every mission receives the identical text; each is then reloaded, given
                        // a fresh update time and written back.
                        for (long missionId : mMissionIds) {

                            mDatabaseAdapter.saveSkills(mMultiAutoCompleteTextView.getText().toString(), missionId);

                            Mission mission = mDatabaseAdapter.getMission(missionId);
                            mission.setTimeUpdated(System.currentTimeMillis());
                            mDatabaseAdapter.editMission(mission);
                        }

                        long timeSpent = System.currentTimeMillis() - time;

                        activity.loadAllTabs(false);
                        activity.loadSkills();

                        Toast.makeText(activity, R.string.mission_updated, Toast.LENGTH_SHORT).show();
                    }
                });

        return dialogBuilder.create();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // getDialog() is non-null here because onCreateDialog has already run; focusing the field
        // and asking for a visible soft input opens the keyboard.
        mMultiAutoCompleteTextView.requestFocus();

        getDialog().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();
    }

    /**
     * Keeps typed skills that the picker could not list. For example, with the text "Cooking,
     * Yoga", where only Cooking already exists, and a picker result of [Cooking, Reading], the
     * field becomes "Cooking, Reading, Yoga". StringUtils.split drops the empty tokens between
     * adjacent commas.
     */
    @Override
    public void onSkillsSelected(ArrayList<String> selectedSkills) {

        String[] value = StringUtils.split(mMultiAutoCompleteTextView.getText().toString(), ",");
        ArrayList<String> textSkills = new ArrayList<>();
        for (int i = 0; i < value.length; i++) {
            textSkills.add(value[i].trim());
        }

        for (String skill : textSkills) {

            if (!mDistinctSkills.contains(skill)) {

                selectedSkills.add(skill);
            }
        }

        String result = StringUtils.join(selectedSkills, ", ");

        mMultiAutoCompleteTextView.getText().clear();
        // The threshold is raised while the text is set in code so that no suggestion popup opens,
        // then restored to 1.
        mMultiAutoCompleteTextView.setThreshold(Integer.MAX_VALUE);
        mMultiAutoCompleteTextView.append(result);
        mMultiAutoCompleteTextView.setThreshold(1);
    }
}
