/*
 * Shows the user's rewards as swipeable pages, one per reward category, with an "All" page first
 * and a "Misc" page when the database has uncategorised entries. Categories are read from the
 * database on an IO thread when the view is created, and the pager adapter is built on the main
 * thread. In landscape a ListView mirrors the page titles and replaces the tab bar.
 * mRewardsListFragment tracks the visible page's list and is refreshed from the adapter's
 * reference map before most uses. Category renames, reward saves, icon changes and fragment-result
 * messages all lead back to reloading the categories or the list fragments.
 */
package com.talvefen.liferpgmissions;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.collection.SparseArrayCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentResultListener;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * The {@link Fragment} that shows the rewards, one tab per reward category.
 */
public class RewardsSectionFragment extends Fragment implements SectionActions,
		RewardEditorDialogFragment.OnRewardSavedListener, IconSelectDialogFragment.OnIconSelectedListener {

	/**
	 * TAB_ALL and TAB_MISC index TAB_TITLES; TAB_ALL is also the pager position of the All page,
	 * while Misc sits at position 1 only when uncategorised entries exist.
	 */
	public static final int TAB_ALL = 0, TAB_MISC = 1;
	public static final int[] TAB_TITLES = {R.string.all, R.string.misc};

	private static final String TAG = "RewardsFragment";
	private static final String TAG_FRAGMENT_REWARDS_LIST = "rewardsListFragmentTag";

	/**
	 * Created only once the categories have loaded, so it is null until then; onBackPressed checks
	 * for this.
	 */
	private RewardsListFragmentStatePagerAdapter mRewardsViewPagerAdapter;
	private DatabaseAdapter mDatabaseAdapter;
	/**
	 * May hold null or "" entries for uncategorised rewards; the pager adapter reads this list on
	 * every count, title and item call, so replacing it must be followed by notifyDataSetChanged.
	 */
	ArrayList<String> mRewardCategories;
	private TabLayout mRewardsTabLayout;
	private ViewPager mViewPager;
	/**
	 * Copied from the progress fragment when the view is created, then changed locally by the
	 * point listeners.
	 */
	public int rewardPoints;

	private ListView mLandscapeTabsListView;
	private ArrayList<String> mLandscapeTabs;
	private ArrayAdapter<String> mLandscapeTabsAdapter;

	/**
	 * List fragment of the current page; it is null when that page has not been instantiated yet.
	 */
	RewardsListFragment mRewardsListFragment;

	/**
	 * Keeps the current fragment and the landscape list's checked row in step with the pager; in
	 * portrait the list is hidden but still updated.
	 */
	ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

		@Override
		public void onPageSelected(int position) {
			mRewardsListFragment = mRewardsViewPagerAdapter.getFragment(position);
			mLandscapeTabsListView.setItemChecked(position, true);
			mLandscapeTabsListView.setSelection(position);
			mLandscapeTabsListView.smoothScrollToPosition(position);
		}

		@Override
		public void onPageScrollStateChanged(int state) { }
	};

	/**
	 * Re-binds the rows of the current page's list.
	 */
	Runnable mUpdatePointsRunnable = new Runnable() {
		@Override
		public void run() {
			mRewardsListFragment.mRewardsAdapter.notifyDataSetChanged();
		}
	};

	public static RewardsSectionFragment newInstance() {
		return new RewardsSectionFragment();
	}

	public RewardsSectionFragment() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Opened once and kept for the fragment's lifetime; both the initial category query and
		// loadCategories use it.
		mDatabaseAdapter = new DatabaseAdapter(getActivity());
		mDatabaseAdapter.open();
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_rewards, container, false);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onViewCreated(final View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The result bundle names a category whose list is left alone while every other
		// instantiated page reloads.
		getActivity().getSupportFragmentManager().setFragmentResultListener("reloadRewardListFragments", this, new FragmentResultListener() {

			@Override
			public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle result) {
				reloadAllFragmentsExcept(result.getString("rewardCategory"));
			}
		});

		getActivity().getSupportFragmentManager().setFragmentResultListener("setIcon", this, new FragmentResultListener() {

			@Override
			public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle result) {
				// The "setIcon" result carries the reward id and the icon filename.
				onIconSelected(result.getLong("id"), new MissionIcon(result.getString("icon")));
			}
		});

		// Requires the host activity to be MainActivity with its progress fragment already set.
		rewardPoints = ((MainActivity) getActivity()).mProgressFragment.mRewardPoints;

		mRewardsTabLayout = view.findViewById(R.id.rewardsTabLayout);
		mViewPager = view.findViewById(R.id.rewardsViewPager);
		mLandscapeTabsListView = view.findViewById(R.id.landscapeTabs);

		// subscribeOn runs the query on an IO thread, and observeOn delivers the list to the main
		// thread, where the views are touched.
		Observable<ArrayList<String>> getRewardCategoriesObservable = Observable.create(new Observable.OnSubscribe<ArrayList<String>>() {
			@Override
			public void call(Subscriber<? super ArrayList<String>> subscriber) {
				subscriber.onNext(mDatabaseAdapter.getRewardCategories());
				subscriber.onCompleted();
			}
		});

		getRewardCategoriesObservable
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Subscriber<ArrayList<String>>() {
					@Override
					public void onCompleted() {

					}

					@Override
					public void onError(Throwable e) {
						Log.e(TAG, String.valueOf(e.getLocalizedMessage()), e);
					}

					@Override
					public void onNext(ArrayList<String> rewardCategories) {
						// Must be assigned before the adapter is created, because the adapter's
						// getCount reads it.
						mRewardCategories = rewardCategories;

						// Null entries are treated as uncategorised by the adapter and produce the
						// Misc page.
						if(mRewardCategories.contains(null))
							Log.e(TAG, "Contains null category");

						mRewardsViewPagerAdapter = new RewardsListFragmentStatePagerAdapter(getChildFragmentManager());

						mViewPager.setAdapter(mRewardsViewPagerAdapter);
						mRewardsTabLayout.setupWithViewPager(mViewPager);
						mRewardsTabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
						mRewardsTabLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));

						mViewPager.addOnPageChangeListener(mOnPageChangeListener);

						// The pager may not have instantiated its pages yet, so this can leave
						// mRewardsListFragment null.
						getCurrentFragment();

						toggleTabVisibility();

						// Landscape uses the vertical list instead of the tab bar; clicking a row
						// moves the pager to that page.
						if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
							mRewardsTabLayout.setVisibility(View.GONE);

							mLandscapeTabs = new ArrayList<>();

							mLandscapeTabsAdapter = new ArrayAdapter<String>(getActivity(), R.layout.tabs_land,
									R.id.tabTextView, mLandscapeTabs);

							mLandscapeTabsListView.setAdapter(mLandscapeTabsAdapter);
							mLandscapeTabsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
									mViewPager.setCurrentItem(position, true);
								}
							});

							setUpLandscapeTabs();

							// Checks the row that matches the page the pager opened on.
							mLandscapeTabsListView.setItemChecked(mViewPager.getCurrentItem(), true);
						} else {
							// In portrait mLandscapeTabs stays null, so setUpLandscapeTabs does
							// nothing.
							mLandscapeTabsListView.setVisibility(View.GONE);
						}
					}
				});
	}

	/**
	 * Walks the TabLayout's child views: child 0 is taken as the tab strip, and each tab's child 1
	 * is cast to TextView. Tabs whose title matches All or Misc, ignoring case, get no listener,
	 * so only real categories can be renamed.
	 */
	private void setUpTabLongClickListeners() {
		LinearLayout tabStrip = (LinearLayout) mRewardsTabLayout.getChildAt(0);
		if (tabStrip != null) {
			for (int i = 0; i < tabStrip.getChildCount(); i++) {
				final String tabTitle = ((TextView) ((LinearLayout) tabStrip.getChildAt(i)).getChildAt(1)).getText().toString();
				if (!tabTitle.toLowerCase().equals(getString(R.string.all).toLowerCase()) && !tabTitle.toLowerCase().equals(getString(R.string.misc).toLowerCase()))
					tabStrip.getChildAt(i).setOnLongClickListener(new View.OnLongClickListener() {
						@Override
						public boolean onLongClick(View v) {
							renameRewardCategory(tabTitle);
							return true;
						}
					});
			}
		}
	}

	/**
	 * Opens a text dialog prefilled with the category; saving renames the category in the
	 * database.
	 */
	private void renameRewardCategory(final String category) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.edit_category);

		final EditText editCategoryEditText = new EditText(getActivity());
		final int dp = getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);

		editCategoryEditText.setPadding(dp, dp, dp, dp);
		editCategoryEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		editCategoryEditText.append(category);
		editCategoryEditText.setFocusable(true);

		// Converts 8dp and 16dp to pixels; at a display density of 2.0 this gives 16 and 32 px of
		// vertical and side spacing.
		int paddingDp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
		int paddingSideDp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
		builder.setView(editCategoryEditText, paddingSideDp, paddingDp, paddingSideDp, paddingDp);

		builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Commas are removed and the result trimmed, so " Home, Chores " becomes "Home
				// Chores".
				String newCategory = editCategoryEditText.getText().toString()
						.replaceAll(",", "").trim();

				// The pages are rebuilt only when the database reports that the rename took
				// effect.
				if (mDatabaseAdapter.editRewardCategory(category, newCategory))
					loadCategories();
			}
		});

		builder.setNegativeButton(R.string.cancel, null);

		builder.show();
	}
	/**
	 * Looks up the current pager position in the adapter's reference map; the result is null if
	 * that page is not instantiated.
	 */
	private void getCurrentFragment() {
		mRewardsListFragment = mRewardsViewPagerAdapter.getFragment(mViewPager.getCurrentItem());
	}

	/**
	 * Re-reads the categories synchronously on the calling thread and rebuilds every page, keeping
	 * the scroll position of the visible list if the same category ends up at the current
	 * position.
	 */
	public void loadCategories() {
		mRewardCategories = mDatabaseAdapter.getRewardCategories();

		try {
			getCurrentFragment();
			// The category and the scroll state are captured before notifyDataSetChanged, because
			// getItemPosition returns POSITION_NONE and every page fragment is recreated.
			final String currentCategory = mRewardsListFragment != null ? mRewardsListFragment.mCategory : null;
			final Parcelable recyclerViewState = mRewardsListFragment != null
					? mRewardsListFragment.mRewardListRecyclerView.getLayoutManager().onSaveInstanceState() : null;

			mRewardsViewPagerAdapter.notifyDataSetChanged();

			// Posting defers the work until the pager has processed the change, so
			// getCurrentFragment can see the new fragment; the scroll state is restored only if
			// its category matches, ignoring case.
			mViewPager.post(new Runnable() {
				@Override
				public void run() {
					toggleTabVisibility();

					getCurrentFragment();

					if (mRewardsListFragment != null && currentCategory != null && mRewardsListFragment.mCategory.equalsIgnoreCase(currentCategory))
						mRewardsListFragment.mRewardListRecyclerView.getLayoutManager().onRestoreInstanceState(recyclerViewState);
				}
			});

			setUpLandscapeTabs();

		} catch (Exception e) {
			// Any exception is logged instead of propagating, for example when this runs before
			// the pager adapter exists.
			Log.e(TAG, "Error reloading categories", e);
		}
	}

	/**
	 * With no categories only the All page exists, so the tab bar or list is hidden and the pager
	 * returns to page 0.
	 */
	private void toggleTabVisibility() {
		if(mRewardCategories.size() == 0) {
			mViewPager.setCurrentItem(0);
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				mLandscapeTabsListView.setVisibility(View.GONE);
			}
			else {
				mRewardsTabLayout.setVisibility(View.GONE);
			}
		} else {
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				mLandscapeTabsListView.setVisibility(View.VISIBLE);
			}
			else {
				mRewardsTabLayout.setVisibility(View.VISIBLE);
			}
			// Long-click listeners are attached again on each visible pass so that the current tab
			// views have them.
			setUpTabLongClickListeners();
		}
	}

	/**
	 * Rebuilds the landscape rows from the adapter's titles, so the rows line up with pager
	 * positions.
	 */
	private void setUpLandscapeTabs() {

		if (mLandscapeTabs != null) {
			mLandscapeTabs.clear();

			for (int i = 0; i < mRewardsViewPagerAdapter.getCount(); i++) {
				mLandscapeTabs.add(mRewardsViewPagerAdapter.getPageTitle(i).toString());
			}

			mLandscapeTabsAdapter.notifyDataSetChanged();

			mLandscapeTabsListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> adapterView, View view, int pos, long l) {
					String tabTitle = mLandscapeTabs.get(pos);

					// All and Misc consume the long press without opening the rename dialog.
					if (tabTitle.equalsIgnoreCase(getString(R.string.all) ) || tabTitle.equalsIgnoreCase(getString(R.string.misc)))
						return true;

					else {
						renameRewardCategory(mLandscapeTabs.get(pos));
						return true;
					}
				}
			});
		}
	}

	/**
	 * Delegates to the adapter, which only reaches pages that are currently instantiated.
	 */
	public void reloadAllFragmentsExcept(String category) {
		mRewardsViewPagerAdapter.reloadAllFragmentsExcept(category);
	}

	public void resortAllFragmentsExcept(String category) {
		mRewardsViewPagerAdapter.resortAllFragmentsExcept(category);
	}

	@Override
	public void onDestroy() {
		Log.e("RewardsSectionFragment", "onDestroy Called");
		// The listener is removed here, in onDestroy, rather than in onDestroyView.
		mViewPager.removeOnPageChangeListener(mOnPageChangeListener);
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDestroyOptionsMenu() {
		super.onDestroyOptionsMenu();
	}

	/**
	 * Builds a click listener that raises or lowers rewardPoints by one; lowering stops at zero,
	 * so a click on minus at 0 leaves 0. Afterwards the current list re-binds its rows.
	 */
	private View.OnClickListener getPointChangeListener(final boolean add) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (add)
					rewardPoints++;
				else {
					if(rewardPoints > 0)
						rewardPoints--;
				}

				mRewardsListFragment.mRewardsAdapter.notifyDataSetChanged();
			}
		};
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public boolean addsItem() {
		return true;
	}

	@Override
	public void addItem() {
		// The page fragment is re-read first, because the editor is opened with the visible page's
		// category.
		getCurrentFragment();
		// An id of -1 opens the editor for a new reward; the category is "all" or "none" on the
		// special pages.
		RewardEditorDialogFragment dialog = RewardEditorDialogFragment.newInstance(-1L,
				mRewardsListFragment.mCategory);
		dialog.show(getFragmentManager(), "dialog_fragment_edit_reward");
	}

	/**
	 * Returns false before the categories have loaded. Otherwise, if a row of the current list is
	 * expanded (mExpandedRow is not -1), it shrinks that row and consumes the back press.
	 */
	@Override
	public boolean onBackPressed() {
		if (mRewardsViewPagerAdapter == null)
			return false;
		getCurrentFragment();
		if(mRewardsListFragment != null && mRewardsListFragment.mRewardsAdapter.mExpandedRow != -1) {
			mRewardsListFragment.mRewardsAdapter.resizeExpandedRowOnBackPress();
			return true;
		}

		return false;
	}

	@Override
	public void onDatabaseChanged() {
		loadCategories();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if(id == R.id.action_add_reward) {
			addItem();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.actions_rewards_section, menu);

		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * When the saved reward's category matches the given one, ignoring case, the set of categories
	 * is unchanged, so only the lists reload. Otherwise the whole set of pages is rebuilt.
	 */
	@Override
	public void onRewardSaved(Reward savedReward, String category) {
		if(savedReward.getCategory().equalsIgnoreCase(category)) {
			getCurrentFragment();
			mRewardsListFragment.loadRewards();
			mRewardsViewPagerAdapter.reloadAllFragmentsExcept(mRewardsListFragment.mCategory);
		} else {
			loadCategories();
		}
	}

	@Override
	public void onIconSelected(final long rewardId, final MissionIcon icon) {
		// Loads the reward, sets the icon and saves it on an IO thread using a separate
		// DatabaseAdapter. The visible list and all other instantiated pages then reload on the
		// main thread in onCompleted.
		Observable.create(new Observable.OnSubscribe<Reward>() {
			@Override
			public void call(Subscriber<? super Reward> subscriber) {
				DatabaseAdapter dbAdapter = new DatabaseAdapter(getActivity());
				dbAdapter.open();

				Reward reward = dbAdapter.getReward(rewardId);
				reward.setIcon(icon.getFilename());
				dbAdapter.editReward(reward);
				subscriber.onNext(reward);
				subscriber.onCompleted();
			}
		}).subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Subscriber<Reward>() {
					@Override
					public void onCompleted() {
						getCurrentFragment();
						mRewardsListFragment.loadRewards();
						mRewardsViewPagerAdapter.reloadAllFragmentsExcept(mRewardsListFragment.mCategory);
					}

					@Override
					public void onError(Throwable e) {
						Log.e("RewardFragment", "Error setting icon: " + e.getLocalizedMessage());
					}

					@Override
					public void onNext(Reward reward) {

					}
				});

	}

	public void onButtonPressed(Uri uri) {}

	/**
	 * Maps pager positions to categories. Position 0 is always All. If the list has no null or ""
	 * entry, position p shows category p-1. Otherwise position 1 is Misc ("none"), and position
	 * p>1 shows entry p-2+offset, where offset counts the leading null or "" entries.
	 */
	public class RewardsListFragmentStatePagerAdapter extends FragmentStatePagerAdapter {

		/**
		 * Keyed by pager position and holding only instantiated pages; it is filled in
		 * instantiateItem and cleared in destroyItem.
		 */
		public SparseArrayCompat<RewardsListFragment> mPageReferenceMap = new SparseArrayCompat<>();

		public RewardsListFragmentStatePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		public RewardsListFragment getFragment(int key) {
			return mPageReferenceMap.get(key);
		}


		public void reloadAllFragments() {
			for(int i = 0; i < mPageReferenceMap.size(); i++)
				mPageReferenceMap.valueAt(i).loadRewards();
		}

		/**
		 * Categories are compared with equals here, so the match is case-sensitive.
		 */
		public void reloadAllFragmentsExcept(String category) {
			for(int i = 0; i < mPageReferenceMap.size(); i++)
				if(!mPageReferenceMap.valueAt(i).mCategory.equals(category))
					mPageReferenceMap.valueAt(i).loadRewards();
		}

		public void resortAllFragmentsExcept(String category) {
			for(int i = 0; i < mPageReferenceMap.size(); i++)
				if(!mPageReferenceMap.valueAt(i).mCategory.equals(category))
					mPageReferenceMap.valueAt(i).reloadSortOption();
		}

		public void updateReward(Reward reward) {
			Log.d("RewardsFragment", "Updating lists");
			for(int i = 0; i < mPageReferenceMap.size(); i++) {
				Log.d("RewardsFragment", "Reference map size: " + mPageReferenceMap.size());
				mPageReferenceMap.valueAt(i).updateReward(reward);
			}
		}


		@Override
		public Fragment getItem(int position) {
			RewardsListFragment rewardsListFragment = null;
			// Position 0 is always backed by the "all" list.
			if(position == TAB_ALL) rewardsListFragment = RewardsListFragment.newInstance("all");

			if(mRewardCategories.size() > 0) {
				if(!mRewardCategories.contains(null) && !mRewardCategories.contains("")) {
					if (position > 0)
						rewardsListFragment = RewardsListFragment.newInstance(mRewardCategories.get(position - 1));
				} else if (position == 1)
					rewardsListFragment = RewardsListFragment.newInstance("none");
				else if (position > 1) {
					// skip the uncategorised entries at the start of the list
					int offset = 0;
					while(offset < mRewardCategories.size() && (mRewardCategories.get(offset) == null|| mRewardCategories.get(offset).equals(""))) offset++;

					// With categories [null, "", "Food", "Games"], offset is 2, so position 2 maps
					// to index 2, "Food", and position 3 maps to "Games".
					rewardsListFragment = RewardsListFragment.newInstance(mRewardCategories.get(position - 2 + offset));
				}
			}

			// Each page gets this fragment as its parent.
			rewardsListFragment.setParentFragment(RewardsSectionFragment.this);

			return rewardsListFragment;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The superclass may return a restored fragment instead of calling getItem, so the
			// fragment is recorded here rather than in getItem.
			RewardsListFragment fragment = (RewardsListFragment) super.instantiateItem(container, position);
			mPageReferenceMap.put(position, fragment);
			return fragment;
		}
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);
			mPageReferenceMap.remove(position);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Titles follow the same position mapping as getItem, so tab labels match the page
			// contents.
			String title = "";
			if(position == TAB_ALL) title = getResources().getString(TAB_TITLES[TAB_ALL]);

			if(mRewardCategories.size() > 0) {
				if(!mRewardCategories.contains(null) && !mRewardCategories.contains("")) {
					if (position > 0)
						title = mRewardCategories.get(position - 1);
				} else if (position == 1) {
					title = getResources().getString(TAB_TITLES[TAB_MISC]);
				} else if (position > 1) {
					// skip the uncategorised entries at the start of the list
					int offset = 0;
					while(offset < mRewardCategories.size() && (mRewardCategories.get(offset) == null|| mRewardCategories.get(offset).equals(""))) offset++;

					title = mRewardCategories.get(position - 2 + offset);
				}
			}


			return title;
		}

		@Override
		public int getCount() {
			// With ["Food","Games"] the count is 3 (All plus two). With [null,"","Food","Games"]
			// it is 4+2-2 = 4: All, Misc, Food and Games. An empty list gives 1.
			if(mRewardCategories.size() > 0) {
				if(!mRewardCategories.contains(null) && !mRewardCategories.contains(""))
					return mRewardCategories.size() + 1;
				else {
					int offset = 0;
					for(int i = 0; i < mRewardCategories.size() && (mRewardCategories.get(i)== null || mRewardCategories.get(i).equals("")); i++)
						offset++;

					return mRewardCategories.size() + 2 - offset;
				}
			}
			return 1;
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes the pager recreate every page on notifyDataSetChanged, so
			// renamed, added or removed categories renumber correctly.
			return POSITION_NONE;
		}
	}
}
