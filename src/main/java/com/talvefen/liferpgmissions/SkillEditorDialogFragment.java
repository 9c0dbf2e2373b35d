/*
 * Shows a dialog for adding or editing a skill, with fields for title, description, category and
 * icon. When a skill name is passed in, the fields are filled from the database adapter. A picked
 * icon comes back through the fragment result "setIconFromEditor" and is kept in mSkillIcon, which
 * is saved and restored when the dialog is recreated. On OK the handler works out whether the
 * typed name matches an existing skill and writes the result with editSkill. It then reports to
 * the target fragment or to the host activity through OnSkillSavedListener. The OK button is
 * enabled only while the title holds non-blank text.
 */
package com.talvefen.liferpgmissions;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentResultListener;

import java.util.ArrayList;

/**
 * Also implements the icon-picker callback, so both ways an icon can arrive end in loadIcon.
 */
public class SkillEditorDialogFragment extends DialogFragment implements IconSelectDialogFragment.OnSkillIconSelectedListener {
    public static final String TAG = "SkillEditor";
    private static final String ARG_SKILL = "arg_skill";
    private static final String ARG_CATEGORY = "arg_category";
    private static final String STATE_ICON = "state_icon";

    private EditText mSkillTitleEditText;
    private EditText mSkillDescriptionEditText;

    /**
     * A null mSkill means a new skill until the OK handler resolves it to a name. An empty
     * mSkillIcon means no icon.
     */
    private String mSkill, mSkillIcon = "";
    private ImageView mSkillIconImageView, mClearSkillIconImageView;
    private DatabaseAdapter mDatabaseAdapter;

    private ArrayList<String> mSkillCategories = new ArrayList<>();
    private AutoCompleteTextView mCategoryAutoCompleteTextView;
    private ArrayAdapter<String> mCategoryAdapter;

    private Dialog mDialog;

    /**
     * Holds the category stored before editing. On save it is compared with the field to detect a
     * change and is reported as previousCategory.
     */
    private String mCategory = "";
    private String mPreFilledCategory;
    private ViewTreeObserver.OnGlobalLayoutListener mOnGlobalLayoutListener;

    /**
     * Pass a null skill to add a new one. The category, if given, is written into the category
     * field.
     */
    public static SkillEditorDialogFragment newInstance(String skill, String category) {
        SkillEditorDialogFragment fragment = new SkillEditorDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_SKILL, skill);
        args.putString(ARG_CATEGORY, category);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mSkill = getArguments().getString(ARG_SKILL);
            mPreFilledCategory = getArguments().getString(ARG_CATEGORY);
        }
        // Opened here so it is ready before onCreateDialog queries categories and skill details.
        mDatabaseAdapter = new DatabaseAdapter(getActivity());
        mDatabaseAdapter.open();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps an icon choice that has not been saved yet. An empty string is stored after
        // clearing, and onCreateDialog turns it back into a cleared view.
        outState.putString(STATE_ICON, mSkillIcon);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View mDialogView = inflater.inflate(R.layout.fragment_dialog_skill_edit, null);

        // The activity's fragment manager delivers the result, with this fragment as lifecycle
        // owner. The "icon" string is wrapped in a MissionIcon; the "skill" value is passed on but
        // not used by loadIcon.
        getActivity().getSupportFragmentManager().setFragmentResultListener("setIconFromEditor", this, new FragmentResultListener() {
            @Override
            public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle bundle) {
                onSkillIconSelected(bundle.getString("skill"), new MissionIcon(bundle.getString("icon")));
            }
        });

        mSkillIconImageView = mDialogView.findViewById(R.id.skillIconImageView);
        mSkillIconImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new skill has no name yet, so the picker gets an empty string.
                IconSelectDialogFragment iconSelectDialogFragment = IconSelectDialogFragment.newInstance(mSkill == null ? "" : mSkill);
                // The extra keys are added to the bundle newInstance already created, so that
                // bundle must be non-null.
                Bundle args = iconSelectDialogFragment.getArguments();
                args.putInt("request", 1);
                args.putString("source", "editor");
                iconSelectDialogFragment.setArguments(args);
                iconSelectDialogFragment.show(getActivity().getSupportFragmentManager(), "icon_select_dialog_fragment");
            }
        });

        mClearSkillIconImageView = mDialogView.findViewById(R.id.skillIconClearImageView);
        mClearSkillIconImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Resets to the placeholder at 0.54 alpha and hides the clear button. loadIcon
                // undoes each of these steps.
                mSkillIcon = "";
                mSkillIconImageView.setImageResource(R.drawable.ic_collections_white_36dp);
                mSkillIconImageView.setAlpha(0.54f);
                mClearSkillIconImageView.setVisibility(View.GONE);
            }
        });
        // Hidden at first; only loadIcon makes it visible.
        mClearSkillIconImageView.setVisibility(View.GONE);

        mSkillTitleEditText = (EditText) mDialogView.findViewById(R.id.skillTitleEditText);
        mSkillDescriptionEditText = (EditText) mDialogView.findViewById(R.id.skillDescriptionEditText);
        mCategoryAutoCompleteTextView = (AutoCompleteTextView) mDialogView.findViewById(R.id.skillCategoryInput);
        ImageButton mShowCategoriesImageButton = (ImageButton) mDialogView.findViewById(R.id.showCategoriesButton);
        ImageButton mClearCategoryImageButton = (ImageButton) mDialogView.findViewById(R.id.clearCategoryButton);
        mCategoryAutoCompleteTextView.setImeOptions(EditorInfo.IME_ACTION_DONE);
        ArrayList<Skill> skillCategories = mDatabaseAdapter.getSkillCategories();
        for(Skill category : skillCategories) {
            mSkillCategories.add(category.getName());
        }

        mCategoryAdapter = getCategoryAdapter();
        // A threshold of 1 shows suggestions after the first typed character.
        mCategoryAutoCompleteTextView.setThreshold(1);
        mCategoryAutoCompleteTextView.setAdapter(mCategoryAdapter);
        mShowCategoriesImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A fresh adapter carries no filter from earlier typing, so the drop-down lists
                // every category.
                mCategoryAdapter = getCategoryAdapter();
                mCategoryAutoCompleteTextView.setAdapter(mCategoryAdapter);
                mCategoryAutoCompleteTextView.showDropDown();
            }
        });
        mClearCategoryImageButton.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("NotifyDataSetChanged")
            @Override
            public void onClick(View view) {
                mCategoryAutoCompleteTextView.setText("");
                mCategoryAdapter.notifyDataSetChanged();
            }
        });
        mClearCategoryImageButton.getDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);

        if (mPreFilledCategory != null) mCategoryAutoCompleteTextView.append(mPreFilledCategory);

        String title = getString(R.string.add_skill);
        // A non-blank name switches to edit mode and fills the fields from the stored details.
        if (mSkill != null && !mSkill.trim().isEmpty()) {
            title = getString(R.string.edit_skill);
            mSkillTitleEditText.append(mSkill.trim());
            Skill skillDetails = mDatabaseAdapter.getSkillDetails(new Skill(mSkill));
            // The title is already filled, so focus goes to the description.
            mSkillDescriptionEditText.requestFocus();
            String description = skillDetails.getDescription();
            if (description != null) mSkillDescriptionEditText.append(description);
            String iconFileName = skillDetails.getIconFileName();
            // The icon is loaded only when the stored file name is non-blank.
            if (iconFileName != null && !iconFileName.trim().equals("")) {
                loadIcon(skillDetails.getIcon());
            }
            String category = skillDetails.mCategory;
            if (category != null) {
                mCategoryAutoCompleteTextView.append(category);
                // Recorded so that the OK handler can tell whether the category was changed.
                mCategory = category;
            }
        }

        // The icon picked before the dialog was recreated replaces the stored one.
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_ICON)) {
            // This runs after the database values are loaded, so the saved icon wins. An empty
            // saved value means the icon was cleared; clicking the clear button resets the view to
            // match.
            if (savedInstanceState.getString(STATE_ICON).isEmpty()) mClearSkillIconImageView.performClick();
            else loadIcon(new MissionIcon(savedInstanceState.getString(STATE_ICON)));
        }

        b.setView(mDialogView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A new skill whose name matches an existing one, ignoring case, becomes
                        // an edit of that skill. For example, typing "running" when "Running"
                        // exists sets mSkill to "Running" and loads its category.
                        if(mSkill == null) {
                            ArrayList<Skill> allSkills = mDatabaseAdapter.getAllSkills(null);
                            boolean addingNewSkill = true;
                            String skillTextField = mSkillTitleEditText.getText().toString().trim();
                            for (Skill skill : allSkills) {
                                if (skill.getName().equalsIgnoreCase(skillTextField)) {
                                    addingNewSkill = false;
                                    Toast.makeText(getActivity(), R.string.editing_existing_skill_notification, Toast.LENGTH_SHORT).show();
                                    mSkill = skill.getName();
                                    Skill existingDetails = mDatabaseAdapter.getSkillDetails(new Skill(mSkill));
                                    if (existingDetails.mCategory != null) mCategory = existingDetails.mCategory;
                                    break;
                                }
                            }
                            if(addingNewSkill) {
                                Toast.makeText(getActivity(), R.string.adding_new_skill_notification, Toast.LENGTH_SHORT).show();
                                // No match was found, so the typed text becomes the key passed to
                                // editSkill.
                                mSkill = skillTextField;
                            }

                        }
                        // A blank key saves nothing.
                        if (mSkill != null && !mSkill.trim().matches("")) {
                            // Commas are removed from the title, so "Read, write" is stored as
                            // "Read write". A title made only of commas becomes blank, and the
                            // handler returns without saving.
                            String titleText = mSkillTitleEditText.getText().toString().trim().replaceAll(",", "");
                            if (titleText.trim().matches("")) {
                                return;
                            }

                            Skill skill = new Skill(titleText);
                            skill.setDescription(mSkillDescriptionEditText.getText().toString());

                            skill.setIcon(mSkillIcon);

                            // The category is taken as typed, without trimming.
                            String category = mCategoryAutoCompleteTextView.getText().toString();
                            skill.setCategory(category);

                            boolean categoryChanged = false;
                            // The comparison ignores case, so changing "fitness" to "Fitness" does
                            // not count as a change.
                            if (!category.equalsIgnoreCase(mCategory)) {
                                categoryChanged = true;
                            }

                            // Renaming onto a name that already has details drops the old skill's details
                            boolean skillNameChanged = false;
                            // The flag is set only when the new title differs from the old one
                            // ignoring case and some details row already uses the new title. The
                            // old skill's details are then deleted, and the flag is the result of
                            // that delete. Renaming to an unused name leaves the flag false.
                            if (!titleText.equalsIgnoreCase(mSkill)) {
                                for (Skill skillDetailItem : mDatabaseAdapter.getAllSkillDetails()) {
                                    if (skillDetailItem.getName().equalsIgnoreCase(titleText)) {
                                        skillNameChanged = mDatabaseAdapter.deleteSkillDetail(mSkill);
                                        break;
                                    }
                                }
                            }

                            // The old name identifies the record; skill carries the new title,
                            // description, icon and category.
                            mDatabaseAdapter.editSkill(mSkill, skill);

                            // A positive target request code sends the result to the target
                            // fragment. Otherwise the activity is cast, so it must implement
                            // OnSkillSavedListener or a ClassCastException is thrown.
                            if(getTargetRequestCode() > 0) {
                                ((OnSkillSavedListener) getTargetFragment()).onSkillSaved(mSkill, skill, skillNameChanged, categoryChanged, mCategory);
                            } else ((OnSkillSavedListener) getActivity()).onSkillSaved(mSkill, skill, skillNameChanged, categoryChanged, mCategory);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null);
        // Kept in a field so the text watcher and onResume can reach its positive button.
        mDialog = b.create();

        // The watcher is added after the prefill appends, so filling the fields does not trigger
        // it before the dialog's buttons exist.
        mSkillTitleEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                Button positiveButton = ((AlertDialog) mDialog).getButton(AlertDialog.BUTTON_POSITIVE);
                positiveButton.setEnabled(!editable.toString().trim().matches(""));
            }
        });

        // Stops a stray tap outside the dialog from throwing away unsaved input.
        mDialog.setCanceledOnTouchOutside(false);

        // The keyboard opens only when adding, because the title field is then empty.
        if (mSkill == null) Utils.showSoftKeyboard(mDialog, mSkillTitleEditText);
        return mDialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The buttons exist only once the dialog is shown, so the first enabled state is set here.
        // Editing "Running" starts enabled; adding starts disabled.
        Button positiveButton = ((AlertDialog) mDialog).getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setEnabled(!mSkillTitleEditText.getText().toString().trim().matches(""));
    }

    @Override
    public void onSkillIconSelected(String parentName, MissionIcon missionIcon) {
        loadIcon(missionIcon);
    }

    /**
     * Shows the icon at full alpha, records its file name for saving and saved state, and reveals
     * the clear button.
     */
    private void loadIcon(MissionIcon missionIcon) {
        mSkillIconImageView.setAlpha(1.0f);
        MissionIcon.loadObjectIcon(getActivity(), missionIcon, mSkillIconImageView, "");
        mSkillIcon = missionIcon.getFilename();
        mClearSkillIconImageView.setVisibility(View.VISIBLE);
    }

    /**
     * Backed by the shared mSkillCategories list, which onCreateDialog fills.
     */
    private ArrayAdapter<String> getCategoryAdapter() {
        return new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, mSkillCategories);
    }

    /**
     * skillName is the name before saving, and skillDetail holds the saved values.
     * previousCategory is the category stored before the edit.
     */
    public interface OnSkillSavedListener {
        void onSkillSaved(String skillName, Skill skillDetail, boolean isSkillRenamed, boolean categoryChanged, String previousCategory);
    }
}
