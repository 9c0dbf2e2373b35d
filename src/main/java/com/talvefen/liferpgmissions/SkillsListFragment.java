/*
 * Shows the user's skills in a RecyclerView, optionally grouped under category heading rows, and
 * lets the user sort, expand, edit, delete, re-icon and annotate them. loadSkills reads skills on
 * an io thread and joins them with their stored details by case-insensitive name. It then sorts
 * them on the main thread into the single list mSkills, which the inner SkillsListAdapter also
 * holds by reference, so that list is changed in place rather than replaced. The chosen sort order
 * and the category toggle are kept in default shared preferences and restored in onCreate, which
 * runs before onViewCreated starts the first load. Dialogs and the notes editor report back
 * through the listener callbacks and onActivityResult, which either patch single rows or trigger a
 * full reload.
 */
package com.talvefen.liferpgmissions;

import android.animation.ArgbEvaluator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.cachapa.expandablelayout.ExpandableLayout;

import org.joda.time.DateTime;
import org.ocpsoft.prettytime.PrettyTime;

import rx.Subscriber;

/**
 * Serves as the list page for the category given in its arguments and as the receiver for
 * icon-picker, skill-editor and section callbacks, so edits made in those dialogs come back here
 * to update rows.
 */
public class SkillsListFragment extends Fragment
		implements SectionActions, IconSelectDialogFragment.OnSkillIconSelectedListener,
		SkillEditorDialogFragment.OnSkillSavedListener, SkillsSectionFragment.SkillActions {

	private static final String TAG = "SkillsListFragment";
	/**
	 * Bundle key under which newInstance stores the category and onCreate reads it back.
	 */
	private static final String ARG_CATEGORY = "arg_category";
	/**
	 * The eight sort keys are both the values saved under KEY_PREFERENCE_SKILLS_LIST_SORT and the
	 * cases switched on by the comparators and menu code, so changing a value would leave an
	 * already saved preference matching no case.
	 */
	private static final String SORT_BY_NAME_ASC = "sort_by_name_asc";
	private static final String SORT_BY_NAME_DESC = "sort_by_name_desc";
	private static final String SORT_BY_LEVEL_ASC = "sort_by_level_asc";
	private static final String SORT_BY_LEVEL_DESC = "sort_by_level_desc";
	private static final String SORT_BY_XP_UNTIL_NEXT_LEVEL_ASC = "sort_by_xp_until_next_level_asc";
	private static final String SORT_BY_XP_UNTIL_NEXT_LEVEL_DESC = "sort_by_xp_until_next_level_desc";
	private static final String SORT_BY_LEAST_RECENTLY_WORKED_ON = "sort_by_least_recently_worked_on";
	private static final String SORT_BY_MOST_RECENTLY_WORKED_ON = "sort_by_most_recently_worked_on";
	/**
	 * Preference key for whether category heading rows are shown; reads default to true when it is
	 * absent.
	 */
	public static final String KEY_SHOW_SKILL_CATEGORIES = "com.talvefen.liferpgmissions.showSkillCategories";
	/**
	 * Request code used when launching the notes editor and matched again in onActivityResult.
	 */
	public static final int REQUEST_EDIT_SKILL_NOTES = 31;

	/**
	 * Category this page is limited to, read from the arguments; when it is null and categories
	 * are shown, category entries are appended to the loaded skills.
	 */
	public String mCategory;
	public LinearLayoutManager mLinearLayoutManager;
	public SkillsListAdapter mSkillsListAdapter;

	private static final String KEY_PREFERENCE_SKILLS_LIST_SORT = "key_preference_skills_list_sort";
	private RecyclerView mSkillsListRecyclerView;
	private DatabaseAdapter mDatabaseAdapter;
	private Map<String, MenuItem> mSortOptionCheckBoxes = new HashMap<>();
	private TextView mSkillsListEmptyTextView;
	private ProgressBar mSkillsListLoadingProgress;
	private SharedPreferences mSharedPreferences;
	/**
	 * The one list backing the adapter: SkillsListAdapter keeps this same reference, so loads
	 * clear and refill it instead of assigning a new list.
	 */
	private ArrayList<Skill> mSkills = new ArrayList<>();
	/**
	 * Current sort key; set in onCreate from preferences and updated by sortList(String,
	 * MenuItem).
	 */
	private String mSortOption;
	/**
	 * Row display flags refreshed from preferences in onResume; both start false, so the first
	 * onResume redraws whenever either preference is true.
	 */
	private boolean mIsIconPickerEnabled;
	private boolean mAreIconsEnabled;
	private boolean mShowCategories = true;
	private TextView mSortOptionIndicatorTextView;
	private Fragment mParentFragment;
	/**
	 * Whether each skill's mTimeLastWorkedOn has been fetched since the last loadSkills, so the
	 * per-skill database lookups happen once per load.
	 */
	private boolean mAreTimesLastWorkedOnLoaded = false;

	public SkillsListFragment() {
		// Required empty public constructor
	}

	/**
	 * Instances should be created here, since onCreate reads the category from getArguments().
	 */
	public static SkillsListFragment newInstance(String category) {
		SkillsListFragment fragment = new SkillsListFragment();
		Bundle args = new Bundle();
		args.putString(ARG_CATEGORY, category);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mCategory = getArguments().getString(ARG_CATEGORY);

		// Initialising the database adapter object and opening the database
		mDatabaseAdapter = new DatabaseAdapter(getActivity());
		// The adapter is opened once here and used by every later database call, including those
		// made on io threads.
		mDatabaseAdapter.open();

		// Needed for onCreateOptionsMenu and onOptionsItemSelected to be called for this fragment.
		setHasOptionsMenu(true);

		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (mSharedPreferences != null) {
			String sortOption = mSharedPreferences
					.getString(KEY_PREFERENCE_SKILLS_LIST_SORT, null);
			// On first run there is no saved sort, so name A-Z is chosen and written back at once.
			if (sortOption != null) {
				mSortOption = sortOption;
			}
			else {
				mSortOption = SORT_BY_NAME_ASC;
				saveSortOption();
			}

			mShowCategories = mSharedPreferences.getBoolean(KEY_SHOW_SKILL_CATEGORIES, true);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.fragment_skills_list, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mSortOptionIndicatorTextView = (TextView) view
				.findViewById(R.id.skillsListSortOptionText);
		mSkillsListEmptyTextView = (TextView) view.findViewById(R.id.skillsListEmptyText);
		mSkillsListLoadingProgress = (ProgressBar) view.findViewById(R.id.skillsListLoadingCircle);

		// Setting up the skills list recycler view
		mSkillsListRecyclerView = (RecyclerView) view.findViewById(R.id.skillsListRecyclerView);
		mLinearLayoutManager = new LinearLayoutManager(getActivity());
		mSkillsListRecyclerView.setLayoutManager(mLinearLayoutManager);

		// Adding a divider below each item, including the last
		mSkillsListRecyclerView.addItemDecoration(
				new HorizontalDividerItemDecoration.Builder(getActivity())
						.showLastDivider()
						.positionInsideItem(true)
						.build());

		// The adapter is given mSkills itself, not a copy, so later in-place changes to mSkills
		// are what it shows.
		mSkillsListAdapter = new SkillsListAdapter(mSkills);
		mSkillsListRecyclerView.setAdapter(mSkillsListAdapter);

		// The first load starts only after the adapter exists, because loadSkills resets the
		// adapter's expanded row.
		loadSkills();
	}

	/**
	 * Reloads skills from the database off the main thread and rebuilds mSkills; it also runs on
	 * database change, on the category toggle, after merges and additions, and after a delay
	 * following a deletion.
	 */
	@Override
	public void loadSkills() {
		// Resetting the flag makes worked-on times be fetched again for the fresh Skill objects,
		// and clearing the expanded row stops whatever row lands at the old position from opening.
		mAreTimesLastWorkedOnLoaded = false;
		mSkillsListAdapter.mExpandedRow = -1;
		// The work in call runs on an io scheduler, and results are delivered on the main thread,
		// where the views and mSkills are touched.
		rx.Observable.create(new rx.Observable.OnSubscribe<ArrayList<Skill>>() {
			                     @Override
			                     public void call(Subscriber<? super ArrayList<Skill>> subscriber) {
				                     ArrayList<Skill> skills = mDatabaseAdapter
						                     .getAllSkills(mCategory);

				                     // All stored details are fetched once and matched to each
				                     // skill; the inner loop stops at the first case-insensitive
				                     // name match, so n skills and m details cost at most n times
				                     // m comparisons.
				                     ArrayList<Skill> skillDetails = mDatabaseAdapter
						                     .getAllSkillDetails();

				                     // Populate each Skill from Skill List with corresponding
				                     // details from Skills Details List
				                     for (Skill skill : skills) {
					                     for (Skill skillFromDetails : skillDetails) {
						                     if (skill.getName().equalsIgnoreCase(
								                     skillFromDetails.getName())) {
							                     skill.setDescription(
									                     skillFromDetails.getDescription());
							                     skill.setNotes(skillFromDetails.getNotes());
							                     skill.setIcon(skillFromDetails.getIcon()
									                     .getFilename());
							                     skill.setCategory(
									                     skillFromDetails.mCategory);
							                     break;
						                     }
					                     }
				                     }

				                     // Category entries are appended only when headings are on and
				                     // no single category is selected; the category pass in
				                     // sortList then puts an entry flagged mIsCategory ahead of
				                     // rows sharing its mCategory.
				                     if (mShowCategories && mCategory == null) {
					                     skills.addAll(
							                     mDatabaseAdapter.getSkillCategories());
				                     }

				                     subscriber.onNext(skills);
				                     subscriber.onCompleted();
			                     }
		                     })
				.subscribeOn(rx.schedulers.Schedulers.io())
				.observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
				.subscribe(new rx.Subscriber<ArrayList<Skill>>() {
					@Override
					public void onCompleted() {
						// getItemCount is called for its side effect of toggling the empty-list
						// text and the list's visibility before the full redraw.
						mSkillsListLoadingProgress.setVisibility(View.GONE);
						mSkillsListAdapter.getItemCount();
						mSkillsListAdapter.notifyDataSetChanged();
					}

					@Override
					public void onError(Throwable e) {
						// On failure the spinner is hidden and the error only logged; mSkills
						// keeps its previous contents.
						mSkillsListLoadingProgress.setVisibility(View.GONE);
						Log.e(TAG, String.valueOf(e.getLocalizedMessage()), e);
					}

					@Override
					public void onNext(ArrayList<Skill> skills) {
						// Sorting runs before the no-category heading is inserted, so that heading
						// stays at index 0; an empty category string compares lower than any other
						// string, so those skills sort to the top, just under it.
						skills = sortList(skills, mSortOption);

						// Add placeholder heading Skill for skills with no
						// category
						if (mShowCategories) {
							// The heading is added only when at least one skill has an empty or
							// whitespace-only category; a null category does not count.
							boolean hasSkillsWithNoCategory = false;
							for (Skill skill : skills) {
								if (skill.mCategory != null &&
										skill.mCategory.trim().matches("")) {
									hasSkillsWithNoCategory = true;
									break;
								}
							}

							if (hasSkillsWithNoCategory) {
								Skill skillSectionHeading = new Skill(
										getString(R.string.skill_section_no_category));
								skillSectionHeading.mIsCategory = true;
								skills.add(0, skillSectionHeading);
							}
						}

						// Refilling instead of replacing keeps the adapter's reference; the redraw
						// follows in onCompleted.
						mSkills.clear();
						mSkills.addAll(skills);

					}
				});
	}

	@Override
	public String getCategory() {
		return mCategory;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.actions_skills_list, menu);

		// Each menu item is stored under both of its sort keys, so looking up the current key,
		// ascending or descending, yields the same item to check.
		mSortOptionCheckBoxes.put(SORT_BY_NAME_ASC, menu.findItem(R.id.action_sort_by_name));
		mSortOptionCheckBoxes.put(SORT_BY_NAME_DESC, menu.findItem(R.id.action_sort_by_name));
		mSortOptionCheckBoxes.put(SORT_BY_LEVEL_ASC, menu.findItem(R.id.action_sort_by_level));
		mSortOptionCheckBoxes.put(SORT_BY_LEVEL_DESC, menu.findItem(R.id.action_sort_by_level));
		mSortOptionCheckBoxes.put(SORT_BY_LEAST_RECENTLY_WORKED_ON,
		                          menu.findItem(R.id.action_sort_by_date_worked_on));
		mSortOptionCheckBoxes.put(SORT_BY_MOST_RECENTLY_WORKED_ON,
		                          menu.findItem(R.id.action_sort_by_date_worked_on));
		mSortOptionCheckBoxes.put(SORT_BY_XP_UNTIL_NEXT_LEVEL_ASC,
		                          menu.findItem(R.id.action_sort_by_xp_until_next_level));
		mSortOptionCheckBoxes.put(SORT_BY_XP_UNTIL_NEXT_LEVEL_DESC,
		                          menu.findItem(R.id.action_sort_by_xp_until_next_level));

		// If the saved key matches no entry, get returns null, and selectSortOption then leaves
		// every checkable sort item unchecked.
		selectSortOption(mSortOptionCheckBoxes.get(mSortOption));

		MenuItem showSkillCategoriesMenuItem = menu.findItem(R.id.action_show_categories);
		// The show-categories item reflects the value restored from preferences in onCreate.
		showSkillCategoriesMenuItem.setChecked(mShowCategories);

		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Checkable items are flipped first, so for Show categories item.isChecked() below already
	 * holds the new state.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Checking toggle state of item and updating
		if (item.isCheckable()) { item.setChecked(!item.isChecked()); }


		switch (item.getItemId()) {
			// Item: Sort by Name
			case R.id.action_sort_by_name:
				// Tapping the current sort's item reverses its direction, and tapping another item
				// starts it ascending or least recently worked on first; e.g. from
				// SORT_BY_LEVEL_DESC a tap on Name gives SORT_BY_NAME_ASC, and a second tap gives
				// SORT_BY_NAME_DESC.
				if (mSortOption.equals(SORT_BY_NAME_ASC)) {
					sortList(SORT_BY_NAME_DESC, item);
				}
				else { sortList(SORT_BY_NAME_ASC, item); }
				return true;

			// Item: Sort by Level
			case R.id.action_sort_by_level:
				if (mSortOption.equals(SORT_BY_LEVEL_ASC)) {
					sortList(SORT_BY_LEVEL_DESC, item);
				}
				else { sortList(SORT_BY_LEVEL_ASC, item); }
				return true;

			// Item: Sort by XP until next level
			case R.id.action_sort_by_xp_until_next_level:
				if (mSortOption.equals(SORT_BY_XP_UNTIL_NEXT_LEVEL_ASC)) {
					sortList(SORT_BY_XP_UNTIL_NEXT_LEVEL_DESC, item);
				}
				else { sortList(SORT_BY_XP_UNTIL_NEXT_LEVEL_ASC, item); }
				return true;

			// Item: Sort by Date worked on
			case R.id.action_sort_by_date_worked_on:
				if (mSortOption.equals(SORT_BY_LEAST_RECENTLY_WORKED_ON)) {
					sortList(SORT_BY_MOST_RECENTLY_WORKED_ON, item);
				}
				else { sortList(SORT_BY_LEAST_RECENTLY_WORKED_ON, item); }
				return true;

			// Item: Show categories
			case R.id.action_show_categories:
				// The new toggle is persisted, then a full reload follows, because heading rows
				// are added or dropped at load time.
				mSharedPreferences.edit()
				                  .putBoolean(KEY_SHOW_SKILL_CATEGORIES, item.isChecked())
				                  .apply();
				mShowCategories = item.isChecked();
				loadSkills();
				return true;

			// Item: Add Skill
			case R.id.action_add_skill:
				((SkillsSectionFragment) getParentFragment()).addItem();
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Applies a sort chosen in the menu: it checks the menu item, persists the key only when it
	 * changed, re-sorts mSkills in place and redraws; with headings off the list scrolls back to
	 * the top, and with them on the scroll position is kept.
	 */
	private void sortList(String sortingType, MenuItem item) {
		if (item != null) { selectSortOption(item); }

		if (!sortingType.equals(mSortOption)) {
			mSortOption = sortingType;
			saveSortOption();
		}

		// The helper sorts the same list object and returns it, so this assignment leaves the
		// adapter's reference intact.
		mSkills = sortList(mSkills, sortingType);
		mSkillsListAdapter.notifyDataSetChanged();

		if (!mShowCategories) {
			mSkillsListRecyclerView.scrollToPosition(0);
		}
	}

	/**
	 * Re-sorts mSkills in place with the current key; no adapter notification is sent from here.
	 */
	public void resortList() {
		sortList(mSkills, mSortOption);
	}

	/**
	 * Sorts the given list in place in up to three passes, each relying on Collections.sort being
	 * stable: an XP pre-pass for level sorts, the main key, then category grouping when headings
	 * are shown. It returns the same list.
	 */
	private ArrayList<Skill> sortList(ArrayList<Skill> skills, final String sortingType) {
		// If sorting type is level, first sort by XP to go until next level, so that
		// skills on the same level keep that order after the stable sort by level
		if (sortingType.equals(SORT_BY_LEVEL_ASC) || sortingType.equals(SORT_BY_LEVEL_DESC)) {
			Collections.sort(skills, new Comparator<Skill>() {
				@Override
				public int compare(Skill skillOne, Skill skillTwo) {
					// For SORT_BY_LEVEL_ASC the pre-pass puts larger XP-to-go first, and for DESC
					// smaller first; e.g. two level 5 skills needing 40 and 10 XP come out 40 then
					// 10 when sorting ascending by level.
					switch (sortingType) {
						case SORT_BY_LEVEL_ASC:
							return skillTwo.getXPToGoUntilNextLevel()
							               .compareTo(skillOne.getXPToGoUntilNextLevel());

						case SORT_BY_LEVEL_DESC:
							return skillOne.getXPToGoUntilNextLevel()
							               .compareTo(skillTwo.getXPToGoUntilNextLevel());
						default:
							return 0;
					}

				}
			});
		}

		// If sorting by time last worked on, get time of last worked on for each
		// skill in list
		if ((sortingType.equals(SORT_BY_LEAST_RECENTLY_WORKED_ON) ||
				sortingType.equals(SORT_BY_MOST_RECENTLY_WORKED_ON)) &&
				!mAreTimesLastWorkedOnLoaded) {
			// One database query per list entry; times are cached on the Skill objects until
			// loadSkills resets the flag, so switching between the two worked-on orders reuses
			// them.
			for (Skill skill : skills) {
				Long timeSkillLastWorkedOn = mDatabaseAdapter
						.getTimeSkillLastWorkedOn(skill.getName());
				skill.mTimeLastWorkedOn = timeSkillLastWorkedOn;
			}

			mAreTimesLastWorkedOnLoaded = true;
		}

		// Sort list
		Collections.sort(skills, new Comparator<Skill>() {
			// Custom comparator
			@Override
			public int compare(Skill skillOne, Skill skillTwo) {
				switch (sortingType) {
					// Sort by name (A-Z)
					case SORT_BY_NAME_ASC:
						// String.compareTo is case sensitive, so every uppercase letter sorts
						// before every lowercase one, e.g. "Zen" comes before "art".
						return skillOne.getName().compareTo(skillTwo.getName());

					// Sort by name (Z-A)
					case SORT_BY_NAME_DESC:
						return skillTwo.getName().compareTo(skillOne.getName());

					case SORT_BY_LEVEL_ASC:
						// Level ties keep the order left by the XP pre-pass, because the sort is
						// stable.
						return skillOne.getLevel().compareTo(skillTwo.getLevel());

					case SORT_BY_LEVEL_DESC:
						return skillTwo.getLevel().compareTo(skillOne.getLevel());

					case SORT_BY_XP_UNTIL_NEXT_LEVEL_ASC:
						return skillOne.getXPToGoUntilNextLevel()
						               .compareTo(skillTwo.getXPToGoUntilNextLevel());

					case SORT_BY_XP_UNTIL_NEXT_LEVEL_DESC:
						return skillTwo.getXPToGoUntilNextLevel()
						               .compareTo(skillOne.getXPToGoUntilNextLevel());

					// Times are epoch milliseconds, as used by onBindViewHolder; a never-worked-on
					// time of zero or less sorts first here and last in the most-recent order.
					case SORT_BY_LEAST_RECENTLY_WORKED_ON:
						return skillOne.mTimeLastWorkedOn.compareTo(skillTwo.mTimeLastWorkedOn);

					case SORT_BY_MOST_RECENTLY_WORKED_ON:
						return skillTwo.mTimeLastWorkedOn.compareTo(skillOne.mTimeLastWorkedOn);
					default:
						return 0;
				}

			}
		});

		// Sort list by categories
		if (mShowCategories) {
			// Groups rows by category string, while stability keeps the main sort order inside
			// each group; within one category the entry flagged mIsCategory compares lower, so it
			// sits on top, e.g. heading "Fitness" before skill "Run" in "Fitness".
			Collections.sort(skills, new Comparator<Skill>() {
				@Override
				public int compare(Skill skillOne, Skill skillTwo) {
					if (skillOne.mCategory.compareTo(skillTwo.mCategory) == 0) {
						if (skillOne.mIsCategory) {
							return -1;
						}
						else if (skillTwo.mIsCategory) {
							return 1;
						}
					}

					return skillOne.mCategory.compareTo(skillTwo.mCategory);
				}
			});
		}

		return skills;
	}

	/**
	 * Checks the given item and unchecks every other checkable sort item, leaving non-checkable
	 * ones alone; each item appears under two keys, so it may be visited twice, with the same
	 * result.
	 */
	private void selectSortOption(MenuItem item) {
		if (mSortOptionCheckBoxes != null) {
			for (Map.Entry<String, MenuItem> entry : mSortOptionCheckBoxes.entrySet()) {
				MenuItem listItem = entry.getValue();

				if ((listItem == item) || !listItem.isCheckable()) {
					if ((listItem == item) && !listItem.isChecked()) { listItem.setChecked(true); }
				}
				else { listItem.setChecked(false); }
			}
		}
	}

	/**
	 * apply() updates the in-memory preferences at once and writes to disk in the background.
	 */
	private void saveSortOption() {
		SharedPreferences.Editor prefEditor = mSharedPreferences.edit();
		prefEditor.putString(KEY_PREFERENCE_SKILLS_LIST_SORT, mSortOption);
		prefEditor.apply();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	/**
	 * Finds the first row whose name matches ignoring case, shows the new icon at once, then saves
	 * the skill on an io thread; the subscriber does nothing with the result or an error.
	 */
	@Override
	public void onSkillIconSelected(final String skillName, final MissionIcon icon) {
		for (int i = 0; i < mSkills.size(); i++) {
			if (mSkills.get(i).getName().equalsIgnoreCase(skillName)) {
				final Skill editedSkill = mSkills.get(i);
				editedSkill.setIcon(icon.getFilename());

				mSkillsListAdapter.notifyItemChanged(i);

				rx.Observable.create(new rx.Observable.OnSubscribe<Boolean>() {
					@Override
					public void call(Subscriber<? super Boolean> subscriber) {
						// editSkill gets the existing name as the key together with the updated
						// object.
						subscriber.onNext(mDatabaseAdapter.editSkill(skillName, editedSkill));
						subscriber.onCompleted();
					}
				})
				                        .subscribeOn(rx.schedulers.Schedulers.io())
				                        .observeOn(rx.android.schedulers.AndroidSchedulers
						                                   .mainThread())
				                        .subscribe(new rx.Subscriber<Boolean>() {
					                        @Override
					                        public void onCompleted() {

					                        }

					                        @Override
					                        public void onError(Throwable e) {

					                        }

					                        @Override
					                        public void onNext(Boolean aBoolean) {

					                        }
				                        });

				break;
			}
		}
	}

	/**
	 * Applies the skill editor's result: a merge reloads everything, a known old name is either
	 * removed (when deleted) or patched in place, and an unknown old name means a new skill, which
	 * also reloads. The search has no break, so if several rows match oldName the last one is
	 * used.
	 */
	@Override
	public void onSkillSaved(String oldName, Skill skill, boolean hasMerged,
	                         boolean isDeleted, String newCategoryName) {
		// Get skill to edit
		Skill skillToEdit = null;
		int editedSkillPosition = -1;
		for (int i = 0; i < mSkills.size(); i++) {
			if (mSkills.get(i).getName().equalsIgnoreCase(oldName)) {
				skillToEdit = mSkills.get(i);
				editedSkillPosition = i;
			}
		}

		// If has merged
		if (hasMerged) {
			// Load all skills from db again
			loadSkills();

			Toast.makeText(getActivity(), R.string.merged_skill, Toast.LENGTH_SHORT).show();
		}
		// Else if updated
		else if (skillToEdit != null) {
			// If is deleted
			if (isDeleted) {
				Toast.makeText(getActivity(), R.string.skill_updated, Toast.LENGTH_SHORT)
				     .show();

				// The row is removed from mSkills here; the delayed reload replaces the whole
				// list 150 ms later.
				mSkills.remove(editedSkillPosition);
				mSkillsListAdapter.notifyItemRemoved(editedSkillPosition);

				// Reload skills, which removes the category if it is now empty
				mSkillsListRecyclerView.postDelayed(new Runnable() {
					@Override
					public void run() {
						loadSkills();
					}
				}, 150);
			}

			// Else update skill
			else {
				// Only name, description, icon and category are copied, and the row is not
				// re-sorted, so a renamed or recategorised row stays where it was until the next
				// sort or load.
				skillToEdit.setName(skill.getName());
				skillToEdit.setDescription(skill.getDescription());
				skillToEdit.setIcon(skill.getIconFileName());
				skillToEdit.setCategory(skill.mCategory);
				mSkillsListAdapter.notifyItemChanged(editedSkillPosition);

				((MainActivity) getActivity()).notifySkillChanged(oldName, skill);

				Toast.makeText(getActivity(), R.string.skill_updated, Toast.LENGTH_SHORT)
				     .show();
			}
		}
		// If skill to edit is null, then skill has been added
		else {
			// Load all skills again including new one
			loadSkills();

			((MainActivity) getActivity()).notifySkillChanged(oldName, skill);
		}
	}

	/**
	 * Re-reads the row icon preferences and redraws every row only when either value differs from
	 * what the rows were last bound with.
	 */
	@Override
	public void onResume() {
		super.onResume();

		boolean oldAreIconsEnabled = mAreIconsEnabled;
		boolean oldIsIconPickerEnabled = mIsIconPickerEnabled;
		mAreIconsEnabled = mSharedPreferences
				.getBoolean("com.talvefen.liferpgmissions.showMissionIconsInRows", true);
		mIsIconPickerEnabled = mSharedPreferences
				.getBoolean("com.talvefen.liferpgmissions.enableIconPickerInRows", true);

		if (mAreIconsEnabled != oldAreIconsEnabled ||
				mIsIconPickerEnabled != oldIsIconPickerEnabled) {
			mSkillsListAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Handles the notes editor result: status changes update the notes marker on the matching row,
	 * and results that report an added mission make MainActivity reload its tabs, plus progress in
	 * the combined case.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == REQUEST_EDIT_SKILL_NOTES) {
			if (resultCode == SkillNotesEditorFragment.RESULT_SKILL_NOTES_STATUS_CHANGED || resultCode == SkillNotesEditorFragment.RESULT_NOTE_STATUS_CHANGED_AND_MISSION_ADDED) {
				// Unlike the other lookups here, this match on skill name is case sensitive.
				String skillName = data.getStringExtra("key_skill");
				boolean hasNotes = data.getBooleanExtra("key_has_notes", false);

				// Find skill with this name, and set its hasNotes variable, then notify changed
				for (int i = 0; i < mSkills.size(); i++) {
					Skill skill = mSkills.get(i);

					if (skill.getName().equals(skillName)) {
						// The stored text is only a marker, non-empty when notes exist and empty
						// otherwise; the notes body itself is not loaded here.
						skill.setNotes(hasNotes ? "hasNotes" : "");
						mSkillsListAdapter.notifyItemChanged(i);
						break;
					}
				}

				if (resultCode == SkillNotesEditorFragment.RESULT_NOTE_STATUS_CHANGED_AND_MISSION_ADDED) {
					((MainActivity) getActivity()).loadAllTabs(true);
					((MainActivity) getActivity()).loadProgress();
				}
			}
			else if (resultCode == SkillNotesEditorFragment.RESULT_MISSION_ADDED) {
				((MainActivity) getActivity()).loadAllTabs(false);
			}
		}
	}

	/**
	 * A back press is consumed while a row is expanded, collapsing that row instead of leaving the
	 * screen; false otherwise lets the caller handle it.
	 */
	@Override
	public boolean onBackPressed() {
		if (mSkillsListAdapter.mExpandedRow != -1) {
			mSkillsListAdapter.resizeExpandedRowOnBackPress();
			return true;
		}

		return false;
	}

	@Override
	public void onDatabaseChanged() {
		loadSkills();
	}

	/**
	 * Returns false; the add-skill menu action goes through the parent SkillsSectionFragment
	 * instead.
	 */
	@Override
	public boolean addsItem() {
		return false;
	}

	@Override
	public void addItem() {

	}

	/**
	 * Renders mSkills as two row types, category headings and skill rows, and tracks the one
	 * expanded skill row in mExpandedRow. It reads the fragment's flags and sort key while
	 * binding, so changing them takes effect only after a notify call.
	 */
	public class SkillsListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
			implements RowResizer.ResizeOnBackPressAdapter {

		private final static int SKILL = 0;
		private final static int SECTION = 1;

		private ArrayList<Skill> mSkills;
		/**
		 * Adapter position of the expanded row, or -1 for none; loadSkills and deletions reset it
		 * to -1.
		 */
		int mExpandedRow = -1;
		/**
		 * Padding, number format and colors are filled in whenever a skill row holder is created
		 * and reused by every bind.
		 */
		private int mNoIconSkillDetailsContainerPadding;
		private int mNoIconActionButtonsContainerPadding;
		private NumberFormat mNumberFormat;
		private int mActionButtonsContainerDefaultPadding;
		private PrettyTime mPrettyTime = new PrettyTime();
		ArgbEvaluator mArgbEvaluator;
		int mSkillWorkedOnRecentlyColor;
		int mSkillNotWorkedOnRecentlyColor;

		public SkillsListAdapter(ArrayList<Skill> skills) {
			mSkills = skills;
		}

		/**
		 * Collapses the expanded row for a back press. If its holder is on screen, the row is
		 * animated with row equal to expandedRow, and setExpandedRow on that same row then toggles
		 * mExpandedRow to -1; if it is off screen, the state is just cleared.
		 */
		@Override
		public void resizeExpandedRowOnBackPress() {
			RecyclerView.ViewHolder expandedRowViewHolder = mSkillsListRecyclerView
					.findViewHolderForAdapterPosition(mExpandedRow);

			if (expandedRowViewHolder != null) {
				if (expandedRowViewHolder.itemView != null) {
					((RowResizer.ResizeableItemViewHolder) expandedRowViewHolder).resizeRow(
							mExpandedRow, mExpandedRow, new RowResizer.OnRowResizeListener() {
								@Override
								public void onRowResized() {
									setExpandedRow(mExpandedRow);
								}
							});
				}
			}
			else { setExpandedRow(-1); }
		}

		@Override
		public int getItemViewType(int position) {
			return mSkills.get(position).mIsCategory ? SECTION : SKILL;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View skillItemView;
			switch (viewType) {
				case SKILL:
					// 16 dp converted to pixels for this screen, e.g. 32 px at a density of 2;
					// used as left padding when icons are hidden.
					mNoIconSkillDetailsContainerPadding = (int) TypedValue.applyDimension(
							TypedValue.COMPLEX_UNIT_DIP, 16,
							getResources().getDisplayMetrics());
					mNoIconActionButtonsContainerPadding = mNoIconSkillDetailsContainerPadding;

					skillItemView = LayoutInflater.from(parent.getContext()).inflate(
							R.layout.row_skill_section, parent, false);

					// The layout's own left padding, read from a freshly inflated row, is restored
					// on rows that show icons.
					mActionButtonsContainerDefaultPadding = skillItemView.findViewById(
							R.id.skillActionButtonsContainer).getPaddingLeft();

					mNumberFormat = NumberFormat.getInstance(Locale.getDefault());

					// Start and end colors for the worked-on indicator, taken from the app theme's
					// attributes.
					mSkillWorkedOnRecentlyColor = Utils.getColorFromAttributes(getActivity(),
					                                                           R.style
							                                                           .AppTheme,
					                                                           R.attr
							                                                           .skillWorkedOnRecentlyIndicator);
					mSkillNotWorkedOnRecentlyColor = Utils.getColorFromAttributes(getActivity(),
					                                                              R.style
							                                                              .AppTheme,
					                                                              R.attr
							                                                              .skillNotWorkedOnRecentlyIndicator);
					mArgbEvaluator = new ArgbEvaluator();

					return new SkillViewHolder(skillItemView);
				case SECTION:
					skillItemView = LayoutInflater.from(parent.getContext()).inflate(
							R.layout.row_section_skill, parent, false);

					return new SectionViewHolder(skillItemView);
				default:
					// getItemViewType only yields SKILL or SECTION, so this branch is not reached
					// by those types.
					return null;
			}
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			// Reset the row height to wrap its content after any resizing
			ViewGroup.LayoutParams layoutParams = holder.itemView.getLayoutParams();
			layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			holder.itemView.setLayoutParams(layoutParams);

			Skill skillForThisRow = mSkills.get(position);

			// Category section
			if (skillForThisRow.mIsCategory) {
				((SectionViewHolder) holder).categoryText.setText(skillForThisRow.getName());
			}
			// Section skill
			else {
				// Both optional views are hidden first, so values from a recycled row never carry
				// over into this one.
				SkillViewHolder skillViewHolder = (SkillViewHolder) holder;
				skillViewHolder.xpToGoUntilNextLevelTextView.setVisibility(View.GONE);
				skillViewHolder.propertyIndicator.setVisibility(View.GONE);

				// If skill description is empty, hide the description text view
				if (skillForThisRow.getDescription() == null || skillForThisRow.getDescription()
				                                                               .trim()
				                                                               .isEmpty()) {
					skillViewHolder.skillDescription.setVisibility(View.GONE);
				}
				else {
					skillViewHolder.skillDescription.setVisibility(View.VISIBLE);
					skillViewHolder.skillDescription.setText(skillForThisRow.getDescription());
				}

				if (mAreIconsEnabled) {
					skillViewHolder.skillIconContainer.setVisibility(View.VISIBLE);
					skillViewHolder.skillIcon.setVisibility(View.VISIBLE);

					// Both branches set padding every time because holders are reused between rows
					// with and without the same settings.
					skillViewHolder.skillDetailsContainer.setPadding(0, 0, 0, 0);
					skillViewHolder.skillActionButtonsContainer
							.setPadding(mActionButtonsContainerDefaultPadding, 0, 0, 0);

					MissionIcon.loadObjectIcon(getActivity(), skillForThisRow.getIcon(),
					                           skillViewHolder.skillIcon,
					                           skillForThisRow.getName());
				}
				// Else hide icon container, set padding of the skillDetailsContainer to
				// nothing and increase padding of the action buttons container
				else {
					skillViewHolder.skillIcon.setVisibility(View.GONE);
					skillViewHolder.skillIconContainer.setVisibility(View.GONE);

					skillViewHolder.skillDetailsContainer
							.setPadding(mNoIconSkillDetailsContainerPadding, 0, 0, 0);
					skillViewHolder.skillActionButtonsContainer
							.setPadding(mNoIconActionButtonsContainerPadding, 0, 0, 0);
				}

				// Setting skill details
				skillViewHolder.skillName.setText(skillForThisRow.getName());
				skillViewHolder.skillProgressBar
						.setProgress(skillForThisRow.getPercentageProgressToNextLevel().intValue());
				skillViewHolder.skillLevelIndicator
						.setText(String.valueOf(skillForThisRow.getLevel()));

				// Resize row to be expanded
				boolean isRowExpanded = mExpandedRow == position;

				// While one row is expanded, every other skill row is dimmed to 30% opacity.
				holder.itemView.setAlpha((isRowExpanded || mExpandedRow == -1) ? 1.0f : 0.3f);

				// Passing false skips the animation, so rebinding after notifyDataSetChanged just
				// snaps each layout to its state.
				if (isRowExpanded) { skillViewHolder.expandableLayout.expand(false); }
				else { skillViewHolder.expandableLayout.collapse(false); }

				skillViewHolder.expandRowImageButton.setImageResource(
						isRowExpanded ? R.drawable.ic_keyboard_arrow_up_white_24dp : R.drawable
								.ic_keyboard_arrow_down_white_24dp);

				skillViewHolder.xpToGoUntilNextLevelTextView.setVisibility(View.VISIBLE);
				// The two format arguments are the XP still needed and level + 1, formatted for
				// the default locale, e.g. 1250 XP at level 7 become "1,250" and "8" in an English
				// locale.
				skillViewHolder.xpToGoUntilNextLevelTextView.setText(getString(
						R.string.xp_to_next_level,
						mNumberFormat.format(skillForThisRow.getXPToGoUntilNextLevel()),
						mNumberFormat.format(skillForThisRow.getLevel() + 1)));

				// Show hasNotes icon if skill has notes
				if (mSkills.get(position).hasNotes()) {
					// INVISIBLE rather than GONE keeps the icon's space while its row is expanded.
					skillViewHolder.skillHasNotesIcon
							.setVisibility(mExpandedRow != position ? View.VISIBLE : View.INVISIBLE);
				}
				else { skillViewHolder.skillHasNotesIcon.setVisibility(View.GONE); }

				// Check if sort option is worked on
				if (mSortOption.equals(SORT_BY_LEAST_RECENTLY_WORKED_ON) ||
						mSortOption.equals(SORT_BY_MOST_RECENTLY_WORKED_ON)) {
					// The worked-on label appears only under the two worked-on orders, which are
					// also the only orders that fetch the times.
					skillViewHolder.propertyIndicator.setVisibility(View.VISIBLE);

					String timeSkillLastWorkedOn;
					// If there is no time last worked on, set time as never worked on
					if (skillForThisRow.mTimeLastWorkedOn <= 0) {
						timeSkillLastWorkedOn = getString(R.string
								                                  .skill_never_worked_on_indicator);
					}
					// Else set time last worked on
					else {
						// PrettyTime gets the current moment as its reference on each bind, so the
						// relative text reflects when the row is drawn.
						timeSkillLastWorkedOn = mPrettyTime
								.setReference(new DateTime().toDate())
								.format(new DateTime(skillForThisRow.mTimeLastWorkedOn)
										        .toDate());
						timeSkillLastWorkedOn = getString(R.string
								                                  .skill_last_worked_on_time_ago,
						                                  timeSkillLastWorkedOn);
					}

					skillViewHolder.propertyIndicator.setText(timeSkillLastWorkedOn);

					// Set color and text color for date last worked on indicator
					if (mArgbEvaluator != null) {
						int colorEvaluation;
						long daysSinceWorkedOn = TimeUnit.MILLISECONDS.toDays(System
								                                                       .currentTimeMillis() -
								                                                       skillForThisRow.mTimeLastWorkedOn);

						// The color moves linearly from the recent color to the not-recent color
						// over 30 days: 15 days gives fraction 0.5, the midpoint, and 30 or more
						// days, including never-worked-on times of zero, use the not-recent color
						// outright.
						if (daysSinceWorkedOn < 30) {
							colorEvaluation = (Integer) mArgbEvaluator.evaluate(daysSinceWorkedOn / 30f,
							                                                mSkillWorkedOnRecentlyColor,
							                                                mSkillNotWorkedOnRecentlyColor);
						}
						else { colorEvaluation = mSkillNotWorkedOnRecentlyColor; }

						skillViewHolder.propertyIndicator.setBackgroundColor(colorEvaluation);

						// Text is black on backgrounds with relative luminance above 0.5 and white
						// otherwise, so the label stays readable across the fade.
						double luminance = ColorUtils.calculateLuminance(colorEvaluation);
						skillViewHolder.propertyIndicator
								.setTextColor(luminance > 0.5 ? Color.BLACK : Color.WHITE);
					}
				}
			}
		}

		/**
		 * Besides counting, toggles the empty-list message and the list itself on each call; an
		 * empty mSkills shows only the message.
		 */
		@Override
		public int getItemCount() {
			int numberOfSkills = mSkills.size();
			mSkillsListEmptyTextView.setVisibility(numberOfSkills == 0 ? View.VISIBLE : View.GONE);
			mSkillsListRecyclerView.setVisibility(numberOfSkills == 0 ? View.GONE : View.VISIBLE);

			return numberOfSkills;
		}

		/**
		 * Tapping the already expanded row collapses it back to -1, and any other row becomes the
		 * expanded one, e.g. expanded 3 then setExpandedRow(5) gives 5; a full redraw follows
		 * because every row's alpha and expansion depend on this value.
		 */
		public void setExpandedRow(int row) {
			// If row was tapped, collapse expanded row
			if (mExpandedRow == row) {
				mExpandedRow = -1;
			}
			// If new row to expand, expand it
			else { mExpandedRow = row; }
			notifyDataSetChanged();
		}

		/**
		 * Holds one skill row's views and wires its buttons; each handler reads the adapter
		 * position at click time, so it acts on whichever skill the holder currently shows.
		 */
		public class SkillViewHolder extends RecyclerView.ViewHolder
				implements RowResizer.ResizeableItemViewHolder {
			TextView propertyIndicator;
			FrameLayout skillIconContainer;
			ImageView skillIcon;
			LinearLayout skillDetailsContainer;
			TextView skillName;
			ProgressBar skillProgressBar;
			TextView skillLevelIndicator;
			TextView skillDescription;
			ImageButton expandRowImageButton;
			LinearLayout skillActionButtonsContainer;
			TextView xpToGoUntilNextLevelTextView;
			ImageButton skillHasNotesIcon;
			ExpandableLayout expandableLayout;
			private final View.OnClickListener expandRowOnClickListener;

			public SkillViewHolder(View itemView) {
				super(itemView);
				expandableLayout = (ExpandableLayout) itemView
						.findViewById(R.id.expandableLayout);
				propertyIndicator = (TextView) itemView
						.findViewById(R.id.shopItemPropertyIndicatorTextView);
				skillIconContainer = (FrameLayout) itemView.findViewById(R.id.skillIconContainer);
				skillIcon = (ImageView) itemView.findViewById(R.id.skillIconImageView);
				skillDetailsContainer = (LinearLayout) itemView
						.findViewById(R.id.skillDetailsLayout);
				skillName = (TextView) itemView.findViewById(R.id.skillNameTextView);
				skillProgressBar = (ProgressBar) itemView.findViewById(R.id.skillProgressBar);
				skillLevelIndicator = (TextView) itemView.findViewById(R.id.skillLevelIndicator);
				skillDescription = (TextView) itemView.findViewById(R.id.skillDescriptionTextView);
				expandRowImageButton = (ImageButton) itemView.findViewById(R.id.expandRowButton);
				skillActionButtonsContainer = (LinearLayout) itemView
						.findViewById(R.id.skillActionButtonsContainer);
				xpToGoUntilNextLevelTextView = (TextView) itemView
						.findViewById(R.id.skillXPToGoUntilNextLevelTextView);

				// When skill icon is clicked, show IconSelector DialogueFragment
				skillIcon.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (mIsIconPickerEnabled) {
							IconSelectDialogFragment iconSelectDialogFragment = IconSelectDialogFragment
									.newInstance(mSkills.get(getAdapterPosition()).getName());
							Bundle newArgs = iconSelectDialogFragment.getArguments();
							newArgs.putInt("request", 1);
							iconSelectDialogFragment.setArguments(newArgs);
							iconSelectDialogFragment
									.show(getActivity().getSupportFragmentManager(),
									      "select_icon_fragment");
						}
					}
				});

				// Start SkillNotesEditor Activity
				skillHasNotesIcon = (ImageButton) itemView
						.findViewById(R.id.skillHasNotesButton);
				skillHasNotesIcon.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						startSkillNotesEditor();
					}
				});

				// Resize row (click listener)
				expandRowOnClickListener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						resizeRow(getAdapterPosition(), mExpandedRow,
						          new RowResizer.OnRowResizeListener() {
							          @Override
							          public void onRowResized() {
								          final int position = getAdapterPosition();
								          setExpandedRow(position);
								          if (position + 1 == getItemCount()) {
									          mSkillsListRecyclerView.post(new Runnable() {
										          @Override
										          public void run() {
											          mSkillsListRecyclerView
													          .smoothScrollToPosition(position);
										          }
									          });
								          }
							          }
						          });
					}
				};

				itemView.setOnClickListener(expandRowOnClickListener);
				expandRowImageButton.setOnClickListener(expandRowOnClickListener);

				// Skill action buttons view all mission for skill
				ImageButton viewSkillMissionsButton = (ImageButton) itemView
						.findViewById(R.id.viewSkillMissionsButton);
				// Asks MainActivity to show the missions for this row's skill name.
				viewSkillMissionsButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Show Missions that have this skill
						((MainActivity) getActivity())
								.showMissionsForSkill(mSkills.get(getAdapterPosition()).getName());
					}
				});

				// Skill action buttons - Edit skill button
				ImageButton editSkillButton = (ImageButton) itemView
						.findViewById(R.id.editSkillButton);
				// Opens the editor for this skill by name; the save result comes back through
				// onSkillSaved.
				editSkillButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						SkillEditorDialogFragment skillEditorDialogFragment = SkillEditorDialogFragment
								.newInstance(mSkills
								.get(getAdapterPosition()).getName(), null);
						skillEditorDialogFragment
								.show(getActivity().getSupportFragmentManager(),
				                                                                     "skill_edit_dialog_fragment");
					}
				});

				// Skill action buttons - Delete skill button
				ImageButton deleteSkillButton = (ImageButton) itemView
						.findViewById(R.id.deleteSkillButton);
				// Asks for confirmation first; the positive button does the database delete, the
				// list update and the heading cleanup.
				deleteSkillButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AlertDialog.Builder deleteSkillAlertDialogBuilder = new AlertDialog
								.Builder(getActivity());

						// Get the skill for current position in list
						final Skill skillToDelete = mSkills.get(getAdapterPosition());
						deleteSkillAlertDialogBuilder
								.setTitle(getString(R.string.delete_skill_confirm, skillToDelete))
								.setNegativeButton(android.R.string.no, null)
								.setPositiveButton(android.R.string.yes,
								                   new DialogInterface.OnClickListener() {
									                   @Override
									                   public void onClick(DialogInterface dialog,
									                                       int id) {
										                   // Deleting the skill from database
										                   mDatabaseAdapter.deleteSkill(skillToDelete
								                                                        .getName());
										                   // Removing the skill from mSkills ArrayList
										                   mSkills.remove(getAdapterPosition());
										                   // Updating the list view
										                   mSkillsListAdapter
												                   .notifyItemRemoved(
										                   getAdapterPosition());
										                   // The expanded row is cleared because removal shifts
										                   // positions, and the whole list is redrawn.
										                   mExpandedRow = -1;
										                   mSkillsListAdapter.notifyDataSetChanged();

										                   // Check if category is now empty, if
										                   // so remove it
										                   // Uses case insensitive checking
										                   if (skillToDelete.mCategory != null &&
												                   mShowCategories) {
											                   // Deleting a skill can leave its category heading
											                   // with no skills under it, so the remaining rows are
											                   // scanned for that category.
											                   String categoryName = skillToDelete.mCategory;

											                   // If category name is "" then change
											                   // to No Category to match heading
											                   // name
											                   if (categoryName.trim()
											                                   .matches("")) {
												                   categoryName = getString(
														                   R.string
																                   .skill_section_no_category);
											                   }

											                   // Try to find other skills with the
											                   // same category
											                   boolean foundSkillWithSameCategory = false;
											                   // categoryToRemovePos records the heading's index,
											                   // and the scan stops once a remaining skill in the
											                   // category turns up. A row matches if its category
											                   // equals the name ignoring case, or if the name is
											                   // the no-category heading text and the row's
											                   // category is blank, because && binds tighter than
											                   // ||.
											                   int categoryToRemovePos = -1;
											                   for (int i = 0;
											                        i < mSkills.size(); i++) {
												                   if (mSkills.get(i).mIsCategory) {
													                   if (mSkills.get(i).getName()
													                                      .equalsIgnoreCase(
															                                      categoryName)) {
														                   categoryToRemovePos = i;
													                   }
												                   }
												                   else {
													                   if (mSkills.get(i).mCategory
															                   .equalsIgnoreCase(
															                   categoryName) ||
															                   categoryName
																	                   .equalsIgnoreCase(
																			                   getString(
																					                   R.string
																							                   .skill_section_no_category)) &&
																	                   mSkills.get(i).mCategory
																			                   .trim()
																			                   .matches("")) {
														                   foundSkillWithSameCategory = true;
														                   break;
													                   }
												                   }
											                   }

											                   // If none found, then remove the
											                   // category heading from list
											                   if (!foundSkillWithSameCategory &&
													                   categoryToRemovePos > -1) {
												                   // E.g. removing the only skill in "Fitness" leaves
												                   // the "Fitness" heading unmatched, so it is dropped
												                   // here.
												                   mSkills.remove(
														                   categoryToRemovePos);
											                   }
										                   }

										                   MainActivity mainActivity =
												                   (MainActivity) getActivity();

										                   Toast.makeText(mainActivity,
										                                  R.string.skill_deleted,
										                                  Toast.LENGTH_SHORT).show();
										                   // MainActivity then reloads its skills and, as the
										                   // next line's comment notes, its tabs for missions.
										                   mainActivity.loadSkills();
										                   // Notify missions changed
										                   mainActivity.loadAllTabs(false);

									                   }
								                   });
						deleteSkillAlertDialogBuilder.show();
					}
				});

				// Skill action buttons - Add/edit notes
				ImageButton setSkillNotes = (ImageButton) itemView
						.findViewById(R.id.setSkillNotesButton);
				setSkillNotes.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						startSkillNotesEditor();
					}
				});
			}

			/**
			 * Opens the notes editor for this row's skill by name; its result returns to
			 * onActivityResult under REQUEST_EDIT_SKILL_NOTES, and the overridden transition
			 * slides the editor in from the right.
			 */
			private void startSkillNotesEditor() {
				Intent skillNotesEditorIntent = new Intent(getActivity(), SkillNotesEditorActivity.class);
				skillNotesEditorIntent
						.putExtra("key_skill",
						          mSkills.get(getAdapterPosition()).getName());
				startActivityForResult(skillNotesEditorIntent, REQUEST_EDIT_SKILL_NOTES);

				getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.fade_out);
			}

			@Override
			public void resizeRow(int row, int expandedRow,
			                      RowResizer.OnRowResizeListener onRowResizeListener) {
				// A negative row, such as the -1 that getAdapterPosition returns for a holder with
				// no position, is ignored.
				if (row < 0) { return; }

				// A new RowResizer is built on each call around this row's action buttons,
				// expandable layout and arrow button.
				RowResizer rowResizer = new RowResizer(skillActionButtonsContainer, expandableLayout, expandRowImageButton);
				rowResizer.resizeRow(row, expandedRow, onRowResizeListener, null);
			}
		}

		/**
		 * Heading row that shows only the category text.
		 */
		public class SectionViewHolder extends RecyclerView.ViewHolder {
			TextView categoryText;

			public SectionViewHolder(View itemView) {
				super(itemView);
				categoryText = (TextView) itemView.findViewById(R.id.categoryText);
			}
		}
	}
}
