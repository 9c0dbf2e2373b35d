/*
 * Shows a multi-choice dialog of the distinct skills read from the database and pre-checks those
 * named in a comma-separated string argument. The title shows how many skills are checked and
 * updates as items are toggled. On the select button, the checked skills go to the target fragment
 * when the target request code is 1, and otherwise to the host activity.
 */
package com.talvefen.liferpgmissions;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

public class AbstractSkillSelectDialogFragment extends DialogFragment
{
	public interface OnSkillsSelectedListener
	{
		void onSkillsSelected(ArrayList<String> skill);
	}

	public static AbstractSkillSelectDialogFragment newInstance(String skillsEntered)
	{
		AbstractSkillSelectDialogFragment abstractSkillSelectDialogFragment = new AbstractSkillSelectDialogFragment();
		Bundle args = new Bundle();
		args.putString("skills_entered", skillsEntered);
		abstractSkillSelectDialogFragment.setArguments(args);
		return abstractSkillSelectDialogFragment;
	}

	private ArrayList<String> mSkills;
	private AlertDialog mDialog;
	private int mCheckedSkillsCount = 0;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// Entries are trimmed after splitting, so "Run, Swim" pre-checks "Run" and "Swim". Split
		// returns null for a null argument, hence the check below.
		String[] skillsList = StringUtils.split(getArguments().getString
                ("skills_entered"), ",");
		final ArrayList<String> mSkillsEntered = new ArrayList<>();
		if (skillsList != null)
		{
			for (String aSkillsList : skillsList)
			{
				mSkillsEntered.add(aSkillsList.trim());
			}
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		DatabaseAdapter mDatabaseAdapter = new DatabaseAdapter(getActivity());
		mDatabaseAdapter.open();
		mSkills = mDatabaseAdapter.getDistinctSkills();
		final CharSequence[] mSkillsCharSequence = new CharSequence[mSkills.size()];
		final boolean[] checkedSkills = new boolean[mSkills.size()];
		for (int i = 0; i < mSkills.size(); i++)
		{
			mSkillsCharSequence[i] = mSkills.get(i);
			// Matching is exact and case-sensitive, and results come only from database skills, so
			// an entered name with no match is not returned.
			if (mSkillsEntered.contains(mSkills.get(i)))
			{
				checkedSkills[i] = true;
				mCheckedSkillsCount++;
			}
		}
		
		builder.setMultiChoiceItems(mSkillsCharSequence, checkedSkills,
				new DialogInterface.OnMultiChoiceClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which, boolean isChecked)
					{
						// The counter starts from the pre-checked count computed above and tracks
						// each toggle, so the title updates without a recount.
						if (isChecked)
						{
							mCheckedSkillsCount++;
						}
						else
						{
							mCheckedSkillsCount--;
						}
						// This is the same array given to the builder, and the select handler
						// reads it to build the result.
						checkedSkills[which] = isChecked;
						mDialog.setTitle(getString(R.string.skills_selected_count, mCheckedSkillsCount));
					}
				});
		builder.setPositiveButton(R.string.select,
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						ArrayList<String> skillsChecked = new ArrayList<>();
						for (int i = 0; i < mSkills.size(); i++)
						{
							if (checkedSkills[i])
							{
								skillsChecked.add(mSkills.get(i));
							}
						}
						// Whichever receiver is chosen must implement OnSkillsSelectedListener, or
						// the cast throws.
						if (getTargetRequestCode() == 1)
						{
							OnSkillsSelectedListener onSkillsSelectedListener = (OnSkillsSelectedListener)getTargetFragment();
							onSkillsSelectedListener.onSkillsSelected(skillsChecked);
						}
						else
						{
							OnSkillsSelectedListener onSkillsSelectedListener = (OnSkillsSelectedListener)getActivity();
							onSkillsSelectedListener.onSkillsSelected(skillsChecked);
						}
					}
				});
		builder.setNegativeButton(R.string.cancel, null);
		builder.setTitle(getString(R.string.skills_selected_count, mCheckedSkillsCount));
		// Kept so the item listener can retitle the open dialog.
		mDialog = builder.create();
		return mDialog;
	}
}
