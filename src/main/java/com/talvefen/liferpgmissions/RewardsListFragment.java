/*
 * Shows the rewards of one category in a RecyclerView and lets the user sort, expand, claim, edit
 * and delete them, keeping the chosen sort order in the default shared preferences. The category
 * comes from the fragment arguments. onCreate restores the sort key, and onViewCreated opens a
 * DatabaseAdapter, builds a RewardsAdapter over the shared mRewards list and calls loadRewards,
 * which reads and sorts rows on an io thread and copies them into that list on the main thread.
 * Menu sort changes are saved and the parent RewardsSectionFragment is asked to resort the other
 * category fragments. The inner ViewHolder's buttons claim a reward, moving points, stock and
 * inventory in the background with an undo snackbar, or delete it with an undo that re-adds it
 * under its old id.
 */
package com.talvefen.liferpgmissions;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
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
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.florent37.viewanimator.ViewAnimator;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.listeners.ActionClickListener;
import com.nispok.snackbar.listeners.EventListenerAdapter;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import net.cachapa.expandablelayout.ExpandableLayout;

import org.joda.time.DateTime;
import org.ocpsoft.prettytime.PrettyTime;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * One instance per category; every instance shares the sort preference key, so a sort picked in
 * one tab is written where the others read it back.
 */
public class RewardsListFragment extends Fragment {

    /**
     * Bundle key for the category string set by newInstance and read back in onCreate; the value
     * is passed unchanged to getRewards, to the editor dialog and to the fragment result bundles.
     */
    private static final String ARG_CATEGORY = "arg_category";
    public static final String CATEGORY_ALL = "all";
    public static final String CATEGORY_NONE = "none";

    public static final String TAG = "RewardsList";

    /**
     * Sort keys double as the values stored under KEY_PREFERENCE_REWARD_LIST_SORT and as the cases
     * matched in sortRewardList, updateSortHeader and onBindViewHolder, so renaming one breaks
     * every saved preference holding the old string.
     */
    public static final String SORT_BY_NAME_ASC = "sortByNameAsc";
    public static final String SORT_BY_NAME_DESC = "sortByNameDesc";
    public static final String SORT_BY_COST_ASC = "sortByCostAsc";
    public static final String SORT_BY_COST_DESC = "sortByCostDesc";
    public static final String SORT_BY_DATE_CLAIMED_MOST_RECENT = "sortByDateClaimedMostRecent";
    public static final String SORT_BY_DATE_CLAIMED_LEAST_RECENT = "sortByDateClaimedLeastRecent";
    public static final String SORT_BY_CLAIM_COUNT_ASC = "sortByClaimCountAsc";
    public static final String SORT_BY_CLAIM_COUNT_DESC = "sortByClaimCountDesc";
    public static final String SORT_BY_SHUFFLE = "sortByShuffle";
    /**
     * Icon name used to build the adapter's fallback MissionIcon for rewards whose icon string is
     * empty.
     */
    public static final String ICON_REWARD_DEFAULT = "Gift.png";
    /**
     * Preference key for the shared sort order, written by saveSortOption and read in onCreate and
     * reloadSortOption.
     */
    public static final String KEY_PREFERENCE_REWARD_LIST_SORT = "com.talvefen.liferpgmissions.rewardListSortType";
    private MenuProvider mMenuProvider;

    public String mCategory;

    public Menu mMenu;
    /**
     * Maps each sort key to its menu item; the ascending and descending keys of one kind map to
     * the same MenuItem, so a lookup by the current key finds the right item whichever direction
     * is active.
     */
    private Map<String, MenuItem> mSortOptionsCheckBoxes = new HashMap<>();

    /**
     * Current sort key; it is set in onCreate only when mSharedPreferences is not null, and it is
     * read without a null check by the menu handler, loadRewards, updateSortHeader and
     * onBindViewHolder.
     */
    private String mSortOption;
    private TextView mSortOptionIndicatorTextView;


    private boolean mAreIconsEnabled;
    private boolean mIsIconPickerEnabled;
    /**
     * Snapshot of the player's points taken at each loadRewards call; onBindViewHolder compares it
     * against each cost to decide whether to draw the unavailable cage.
     */
    private int mRewardPoints;

    private SharedPreferences mSharedPreferences;

    public RewardsAdapter mRewardsAdapter;
    /**
     * This list object is handed to RewardsAdapter by reference, so its contents must be changed
     * in place (clear/addAll, or sorting that returns the same instance) for the adapter to see
     * updates.
     */
    public ArrayList<Reward> mRewards = new ArrayList<>();
    public LinearLayoutManager mLinearLayoutManager;
    public RecyclerView mRewardListRecyclerView;
    private DatabaseAdapter mDatabaseAdapter;
    private TextView mEmptyText;
    private MainActivity mMainActivity;
    private RewardsSectionFragment mRewardsSectionFragment;
    private Fragment mParentFragment;

    public RewardsListFragment() {
    }

    /**
     * Returns a new instance of this fragment for the given category.
     */
    public static RewardsListFragment newInstance(String category) {
        RewardsListFragment fragment = new RewardsListFragment();
        Bundle args = new Bundle();
        args.putString(ARG_CATEGORY, category);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Each sort menu item toggles between two directions based on the current key, then
     * sortRewardList applies, saves and propagates it; unmatched items fall through to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Flips the checked state of checkable items before handling; selectSortOption later
        // forces the chosen item checked and clears the others.
        if (item.isCheckable()) {
            if (item.isChecked()) {
                item.setChecked(false);
            } else {
                item.setChecked(true);
            }
        }
        // Date and name start in the first direction listed and flip on a repeat tap, e.g. current
        // SORT_BY_NAME_ASC gives SORT_BY_NAME_DESC, and any other current key gives
        // SORT_BY_NAME_ASC.
        switch (item.getItemId()) {
            case R.id.action_sort_by_date_claimed:
                if (mSortOption.equals(SORT_BY_DATE_CLAIMED_MOST_RECENT)) {
                    sortRewardList(SORT_BY_DATE_CLAIMED_LEAST_RECENT, item);
                    return true;
                } else {
                    sortRewardList(SORT_BY_DATE_CLAIMED_MOST_RECENT, item);
                    return true;
                }
            case R.id.action_sort_by_cost:
                if (mSortOption.equals(SORT_BY_COST_ASC)) {
                    sortRewardList(SORT_BY_COST_DESC, item);
                    return true;
                } else {
                    sortRewardList(SORT_BY_COST_ASC, item);
                    return true;
                }
            case R.id.action_sort_by_name:
                if (mSortOption.equals(SORT_BY_NAME_ASC)) {
                    sortRewardList(SORT_BY_NAME_DESC, item);
                    return true;
                } else {
                    sortRewardList(SORT_BY_NAME_ASC, item);
                    return true;
                }
            // Claim count starts descending: only when the current key is already
            // SORT_BY_CLAIM_COUNT_DESC does a tap switch to ascending.
            case R.id.action_sort_by_claim_count:
                if (mSortOption.equals(SORT_BY_CLAIM_COUNT_DESC)) {
                    sortRewardList(SORT_BY_CLAIM_COUNT_ASC, item);
                    return true;
                } else {
                    sortRewardList(SORT_BY_CLAIM_COUNT_DESC, item);
                    return true;
                }
            // Shuffle has no direction, so each tap reshuffles the list again.
            case R.id.action_sort_by_shuffle:
                sortRewardList(SORT_BY_SHUFFLE, item);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Inflates the sort menu and fills the key-to-item map; this must happen before
     * selectSortOption, which walks that map to set the check marks.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        mMenu = menu;
        menuInflater.inflate(R.menu.actions_fragment_rewards_list, menu);
        mSortOptionsCheckBoxes.put(SORT_BY_NAME_ASC, menu.findItem(R.id.action_sort_by_name));
        mSortOptionsCheckBoxes.put(SORT_BY_NAME_DESC, menu.findItem(R.id.action_sort_by_name));
        mSortOptionsCheckBoxes.put(SORT_BY_COST_ASC, menu.findItem(R.id.action_sort_by_cost));
        mSortOptionsCheckBoxes.put(SORT_BY_COST_DESC, menu.findItem(R.id.action_sort_by_cost));
        mSortOptionsCheckBoxes.put(SORT_BY_DATE_CLAIMED_MOST_RECENT, menu.findItem(R.id.action_sort_by_date_claimed));
        mSortOptionsCheckBoxes.put(SORT_BY_DATE_CLAIMED_LEAST_RECENT, menu.findItem(R.id.action_sort_by_date_claimed));
        mSortOptionsCheckBoxes.put(SORT_BY_CLAIM_COUNT_ASC, menu.findItem(R.id.action_sort_by_claim_count));
        mSortOptionsCheckBoxes.put(SORT_BY_CLAIM_COUNT_DESC, menu.findItem(R.id.action_sort_by_claim_count));
        mSortOptionsCheckBoxes.put(SORT_BY_SHUFFLE, menu.findItem(R.id.action_sort_by_shuffle));

        // Marks the item for the restored sort key as checked, e.g. a saved SORT_BY_COST_DESC
        // checks the cost item.
        selectSortOption(mSortOptionsCheckBoxes.get(mSortOption));

        super.onCreateOptionsMenu(menu, menuInflater);
    }

    /**
     * Reads the category argument and restores the shared sort key before any view exists, so
     * loadRewards and updateSortHeader in onViewCreated have a key to use.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mCategory = getArguments().getString(ARG_CATEGORY);
        }
        setHasOptionsMenu(true);

        this.mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (mSharedPreferences != null) {
            String savedSortOption = mSharedPreferences.getString(KEY_PREFERENCE_REWARD_LIST_SORT, null);
            if (savedSortOption != null) {
                mSortOption = savedSortOption;
            } else {
                // First run with no saved key: default to most recent claim first and persist it,
                // so sibling fragments reading the preference get the same value.
                mSortOption = SORT_BY_DATE_CLAIMED_MOST_RECENT;
                saveSortOption();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_rewards_list, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        mRewardsSectionFragment = (RewardsSectionFragment) getParentFragment();

    }

    @Override
    public void onDestroyView() {
        requireActivity().removeMenuProvider(mMenuProvider);
        super.onDestroyView();
    }

    public void setParentFragment(Fragment parentFragment) {
        mParentFragment = parentFragment;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mMenuProvider = new MenuProvider() {

            @Override
            public boolean onMenuItemSelected(MenuItem item) {
                return false;
            }

            @Override
            public void onCreateMenu(Menu menu, MenuInflater menuInflater) {
                menuInflater.inflate(R.menu.actions_fragment_rewards_list, menu);
            }

        };

        // The host is cast to MainActivity, which supplies reward points, snackbar counting and
        // notifications; the database adapter is opened here and stays open for this fragment's
        // background calls.
        mMainActivity = (MainActivity) this.getActivity();
        mDatabaseAdapter = new DatabaseAdapter(mMainActivity);
        mDatabaseAdapter.open();
        mSortOptionIndicatorTextView = (TextView) view.findViewById(R.id.rewardListSortOptionText);
        mEmptyText = (TextView) view.findViewById(R.id.rewardsListEmptyText);

        mRewardListRecyclerView = (RecyclerView) view.findViewById(R.id.rewardsListRecyclerView);
        mLinearLayoutManager = new LinearLayoutManager(getActivity());
        mRewardListRecyclerView.setLayoutManager(mLinearLayoutManager);

        // Add dividers to recycler list view
        mRewardListRecyclerView.addItemDecoration(
                new HorizontalDividerItemDecoration.Builder(getContext())
                        .showLastDivider()
                        .positionInsideItem(true)
                        .build());

        // The adapter keeps a reference to mRewards itself, not a copy, so later in-place changes
        // to mRewards show up after a notify call.
        mRewardsAdapter = new RewardsAdapter(mRewards);
        mRewardListRecyclerView.setAdapter(mRewardsAdapter);

        // Loads rows first and then sets the header from mSortOption, which onCreate has already
        // restored.
        loadRewards();
        updateSortHeader();

    }

    /**
     * Reloads the category from the database: it snapshots the player's points, clears the
     * expanded row, and on an io thread fetches and sorts by mSortOption before delivering the
     * result on the main thread.
     */
    public void loadRewards() {
        mRewardPoints = mMainActivity.getRewardPoints();
        // reset expanded row
        mRewardsAdapter.mExpandedRow = -1;
        // The database read and sort run off the main thread; only the list swap and notify below
        // run on the main thread, where the adapter may touch views.
        Observable.create((Observable.OnSubscribe<ArrayList<Reward>>) subscriber -> {
            subscriber.onNext(sortRewardList(mDatabaseAdapter.getRewards(mCategory), mSortOption));
            subscriber.onCompleted();
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<ArrayList<Reward>>() {
                    @Override
                    public void onCompleted() {
                        // Called for its side effect: getItemCount toggles between the empty-text
                        // view and the list before the redraw.
                        mRewardsAdapter.getItemCount();
                        mRewardsAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onNext(ArrayList<Reward> rewardsArrayList) {
                        // Replaces the contents instead of reassigning mRewards, keeping the list
                        // instance shared with the adapter.
                        mRewards.clear();
                        mRewards.addAll(rewardsArrayList);
                    }
                });
    }

    /**
     * Applies a sort chosen from the menu: it checks the menu item, saves the key only if it
     * changed, sorts mRewards in place, redraws, scrolls to the top, updates the header and asks
     * the parent to resort every other category fragment.
     */
    private void sortRewardList(String sortType, MenuItem selectedSortOption) {
        if (selectedSortOption != null) {
            selectSortOption(selectedSortOption);
        }
        // Save selected sort type, if sort order was changed
        if (!sortType.equals(mSortOption)) {
            mSortOption = sortType;
            saveSortOption();
        }

        // Sort list using selected sort type
        mRewards = sortRewardList(mRewards, sortType);
        mRewardsAdapter.notifyDataSetChanged();
        this.mRewardListRecyclerView.scrollToPosition(0);

        // Refreshes the header text for the new key before the sibling fragments are told to
        // resort.
        updateSortHeader();
        ((RewardsSectionFragment)getParentFragment()).resortAllFragmentsExcept(mCategory);
    }

    /**
     * Same sort and redraw as the menu path, but without saving or calling the parent, so a
     * fragment resorted at a sibling's request does not send the request on again.
     */
    private void resortRewardList(String sortType) {
        mRewards = sortRewardList(mRewards, sortType);
        mRewardsAdapter.notifyDataSetChanged();
        this.mRewardListRecyclerView.scrollToPosition(0);
        updateSortHeader();
    }

    /**
     * Picks up the key another fragment has just saved and resorts this list with it.
     */
    public void reloadSortOption() {
        mSortOption = mSharedPreferences.getString(KEY_PREFERENCE_REWARD_LIST_SORT, null);
        resortRewardList(mSortOption);
    }

    /**
     * Finds the reward with the same id by linear search, replaces it in place and redraws that
     * one row; if no row matches, nothing changes.
     */
    public void updateReward(Reward reward) {
        Log.d(TAG, "Attempting to update reward, ID: " + reward.getId());
        for (int i = 0; i < mRewards.size(); i++) {
            if (mRewards.get(i).getId() == reward.getId()) {
                Log.d(TAG, "Reward found. Category: " + mCategory + ", position: " + i);
                mRewards.set(i, reward);
                mRewardsAdapter.notifyItemChanged(i);
                break;
            }
        }
    }

    /**
     * Shows a description of the active sort above the list; name sorts hide the header, and
     * because the header is made visible first, switching away from a name sort shows it again.
     */
    public void updateSortHeader() {
        mSortOptionIndicatorTextView.setVisibility(View.VISIBLE);
        int sortDescription = 0;
        switch (mSortOption) {
            case SORT_BY_DATE_CLAIMED_MOST_RECENT:
                sortDescription = R.string.sort_description_date_claimed_descending;
                break;
            case SORT_BY_DATE_CLAIMED_LEAST_RECENT:
                sortDescription = R.string.sort_description_date_claimed_ascending;
                break;
            case SORT_BY_NAME_ASC:
                mSortOptionIndicatorTextView.setVisibility(View.GONE);
                break;
            case SORT_BY_NAME_DESC:
                mSortOptionIndicatorTextView.setVisibility(View.GONE);
                break;
            case SORT_BY_COST_ASC:
                sortDescription = R.string.sort_description_cost_ascending;
                break;
            case SORT_BY_COST_DESC:
                sortDescription = R.string.sort_description_cost_descending;
                break;
            case SORT_BY_CLAIM_COUNT_ASC:
                sortDescription = R.string.least_purchased;
                break;
            case SORT_BY_CLAIM_COUNT_DESC:
                sortDescription = R.string.most_purchased;
                break;
            case SORT_BY_SHUFFLE:
                sortDescription = R.string.sort_description_shuffle;
                break;
        }
        // Zero means no description was chosen (name sorts or an unknown key), so the previous
        // text is left as is.
        if (sortDescription != 0) {
            mSortOptionIndicatorTextView.setText(sortDescription);
        }
    }

    /**
     * Writes mSortOption under the shared key; commit writes synchronously, so the value is stored
     * before sibling fragments reread it.
     */
    private void saveSortOption() {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(KEY_PREFERENCE_REWARD_LIST_SORT, mSortOption);
        editor.commit();
    }

    /**
     * Leaves only the given item checked. Because ascending and descending keys share one
     * MenuItem, the same item is visited twice; the second visit finds it already in the right
     * state and changes nothing.
     */
    private void selectSortOption(MenuItem selectedMenuItem) {
        if (mSortOptionsCheckBoxes != null) {
            for (Map.Entry<String, MenuItem> eachMenuItemEntry : mSortOptionsCheckBoxes.entrySet()) {
                MenuItem eachMenuItem = eachMenuItemEntry.getValue();
                if (eachMenuItem != selectedMenuItem && eachMenuItem.isChecked()) {
                    // Uncheck every other menu item
                    eachMenuItem.setChecked(false);
                } else if (eachMenuItem == selectedMenuItem && !eachMenuItem.isChecked()) {
                    // Check the selected menu item
                    eachMenuItem.setChecked(true);
                }
            }
        }
    }

    /**
     * Sorts the given list in place and returns that same instance, which is why callers can
     * assign the result back to mRewards without breaking the adapter's reference.
     */
    private ArrayList<Reward> sortRewardList(ArrayList<Reward> unsortedList, final String sortingType) {

        if (sortingType.equals(SORT_BY_SHUFFLE)) {
            // Shuffle ignores every comparator case and randomises the order in place.
            Collections.shuffle(unsortedList);
        } else {

            Collections.sort(unsortedList, new Comparator<Reward>() {
                @Override
                public int compare(Reward leftReward, Reward rightReward) {
                    switch (sortingType) {
                        case SORT_BY_DATE_CLAIMED_MOST_RECENT:
                            // Newest claim first; never-claimed rewards (time 0) compare lowest
                            // and so land last, e.g. times {0, 500, 200} sort to 500, 200, 0.
                            return rightReward.getTimeLastClaimed().compareTo(leftReward.getTimeLastClaimed());
                        case SORT_BY_DATE_CLAIMED_LEAST_RECENT:
                            // Oldest claim first, but a time of 0 is pushed to the end, so
                            // never-claimed rewards do not lead the list: {0, 500, 200} sorts to
                            // 200, 500, 0.
                            if (leftReward.getTimeLastClaimed() == 0) {
                                if (rightReward.getTimeLastClaimed() == 0) {
                                    return 0;
                                } else {
                                    return 1;
                                }
                            } else if (rightReward.getTimeLastClaimed() == 0) {
                                return -1;
                            } else {
                                return leftReward.getTimeLastClaimed().compareTo(rightReward.getTimeLastClaimed());
                            }
                        case SORT_BY_NAME_ASC:
                            return leftReward.getName().compareTo(rightReward.getName());
                        case SORT_BY_NAME_DESC:
                            return rightReward.getName().compareTo(leftReward.getName());
                        case SORT_BY_COST_ASC:
                            return leftReward.getCost().compareTo(rightReward.getCost());
                        case SORT_BY_COST_DESC:
                            return rightReward.getCost().compareTo(leftReward.getCost());
                        case SORT_BY_CLAIM_COUNT_ASC:
                            return leftReward.getClaimTotal().compareTo(rightReward.getClaimTotal());
                        case SORT_BY_CLAIM_COUNT_DESC:
                            return rightReward.getClaimTotal().compareTo(leftReward.getClaimTotal());
                        default:
                            // No sorting
                            return 0;
                    }
                }
            });
        }
        // Unknown keys reach the default branch, which returns 0 for every pair; the stable sort
        // then keeps the current order.
        return unsortedList;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }


    /**
     * Rereads the two row-display preferences, which default to true, and redraws only if either
     * value changed since the last resume; on the first resume the fields still hold false, so
     * true values force a redraw.
     */
    @Override
    public void onResume() {
        super.onResume();
        boolean oldAreIconsEnabled = this.mAreIconsEnabled;
        boolean oldIsIconPickerEnabled = this.mIsIconPickerEnabled;
        mAreIconsEnabled = mSharedPreferences.getBoolean("com.talvefen.liferpgmissions.showMissionIconsInRows", true);
        mIsIconPickerEnabled = mSharedPreferences.getBoolean("com.talvefen.liferpgmissions.enableIconPickerInRows", true);
        if (mAreIconsEnabled != oldAreIconsEnabled || mIsIconPickerEnabled != oldIsIconPickerEnabled) {
            this.mRewardsAdapter.notifyDataSetChanged();
        }
    }

    public void onButtonPressed(Uri uri) {
    }

    /**
     * Binds rewards to rows and tracks which single row is expanded to show its action buttons;
     * the row's buttons act on mRewards entries found by adapter position.
     */
    public class RewardsAdapter extends RecyclerView.Adapter<RewardsAdapter.ViewHolder>
            implements RowResizer.ResizeOnBackPressAdapter {


        int mRewardActionButtonsContainerDefaultPadding;
        int mNoIconRewardDetailsContainerPadding;
        int mNoIconRewardActionsButtonContainerPadding;
        /**
         * Position of the expanded row, or -1 when all rows are collapsed; onBindViewHolder
         * compares each position with it.
         */
        int mExpandedRow = -1;
        MissionIcon mDefaultIcon;
        PrettyTime mPrettyTime;
        private ArrayList<Reward> mRewards;

        /**
         * The given list becomes the backing list by reference; the fragment passes its own
         * mRewards.
         */
        public RewardsAdapter(ArrayList<Reward> rewards) {
            this.mRewards = rewards;
        }

        @Override
        public RewardsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Paddings are computed from display metrics on every holder creation; e.g. at density
            // 2.0, 16dp becomes 32px and 62dp becomes 124px.
            mPrettyTime = new PrettyTime();
            mDefaultIcon = new MissionIcon(ICON_REWARD_DEFAULT);
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            // With icons hidden, the details and action-button rows both get the same 16dp left
            // inset.
            mNoIconRewardActionsButtonContainerPadding =
                    mNoIconRewardDetailsContainerPadding =
                            (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, metrics);
            View view = LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.row_reward, parent, false);
            // With icons shown, the expandable action area is indented 62dp, while the details
            // container gets no padding.
            mRewardActionButtonsContainerDefaultPadding =
                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 62, metrics);
            return new RewardsAdapter.ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final RewardsAdapter.ViewHolder holder, final int position) {
            // Resets each bound row to wrap its content, so a fixed height left on a recycled view
            // does not carry over to another reward.
            ViewGroup.LayoutParams layoutParams = holder.itemView.getLayoutParams();
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            holder.itemView.setLayoutParams(layoutParams);

            int claimCount;
            int remainingQuantity;

            // Both the indicator and the purchase count are hidden first because recycled views
            // keep the visibility from their previous reward.
            final Reward reward = mRewards.get(position);

            // Set Property Indicator and its visibility
            holder.propertyIndicator.setVisibility(View.GONE);
            // Clear purchase count description. Will be filled if necessary for purchased rewards
            holder.rewardPurchaseCount.setVisibility(View.GONE);

            // Title the last time the reward was purchased
            if ((mSortOption.equals(SORT_BY_DATE_CLAIMED_MOST_RECENT)
                    || mSortOption.equals(SORT_BY_DATE_CLAIMED_LEAST_RECENT))
                    && reward.getTimeLastClaimed() > 0) {
                // Only date sorts show "purchased ... ago", and only for rewards claimed at least
                // once; PrettyTime is referenced to the current time at bind time.
                holder.propertyIndicator.setVisibility(View.VISIBLE);
                holder.propertyIndicator.setText(getString(R.string.purchased_time_ago, mPrettyTime
                        .setReference(new DateTime().toDate())
                        .format(new DateTime(reward.getTimeLastClaimed()).toDate())));
            }

            holder.rewardName.setText((reward.getName().isEmpty()) ?
                    getString(R.string.unknown_reward) : reward.getName());
            holder.rewardDescription.setText(reward.getDescription().isEmpty() ?
                    getString(R.string.no_description_available) : reward.getDescription());
            holder.rewardCost.setText(String.valueOf(reward.getCost()));

            // Display remaining quantity in stock
            StringBuilder remainingStockDescription = new StringBuilder();
            remainingQuantity = reward.getQuantityAvailable();
            // Reward.UNLIMITED is a sentinel compared before the zero check; any other positive
            // value is shown as a count in stock.
            if (remainingQuantity == Reward.UNLIMITED) {
                remainingStockDescription.append(getString(R.string.unlimited));
            } else if (remainingQuantity == 0) {
                remainingStockDescription.append(getString(R.string.out_of_stock));
            } else {
                remainingStockDescription.append(getString(R.string.quantity_in_stock, remainingQuantity));
            }
            holder.rewardQuantity.setText(remainingStockDescription.toString());

            if (mAreIconsEnabled) {
                holder.rewardIconContainer.setVisibility(View.VISIBLE);
                MissionIcon.loadObjectIcon(
                        getActivity(),
                        (reward.getIcon().isEmpty() ? mDefaultIcon : reward.getMIcon()),
                        holder.rewardIcon,
                        reward.getName());
                // Show cage over reward icon if its out of stock or out of reach
                holder.rewardUnavailableCage.setVisibility(
                        remainingQuantity == 0 || mRewardPoints - reward.getCost() < 0
                                ? View.VISIBLE
                                : View.INVISIBLE);
                // Icon layout: the cage covers the icon when stock is 0 or the reward costs more
                // than the snapshot points, e.g. 40 points and cost 50 give -10 and the cage is
                // shown.
                holder.expandableLayout.setPadding(mRewardActionButtonsContainerDefaultPadding, 0, 0, 0);
                holder.rewardDetailsContainer.setPadding(0, 0, 0, 0);
            } else {
                holder.rewardIconContainer.setVisibility(View.GONE);
                holder.rewardDetailsContainer.setPadding(mNoIconRewardDetailsContainerPadding, 0, 0, 0);
                holder.expandableLayout.setPadding(
                        mNoIconRewardActionsButtonContainerPadding, 0, 0, 0);
            }

            // Expand/Show Action Buttons container of reward row if expanded in view
            final boolean isCurrentRowExpanded = (mExpandedRow == position);
            // When one row is expanded, every other row is dimmed to 0.3 alpha; when no row is
            // expanded, all rows stay fully opaque.
            boolean isSomeOtherRowExpanded = (!isCurrentRowExpanded && mExpandedRow != -1);
            holder.itemView.setAlpha((isCurrentRowExpanded || !isSomeOtherRowExpanded) ? 1 : 0.3f);
            if (isCurrentRowExpanded) {
                // Expands or collapses without animation, so rebinding after notifyDataSetChanged
                // snaps each row to its state; RowResizer animates the transition before the
                // rebind.
                holder.expandableLayout.expand(false);
            } else {
                holder.expandableLayout.collapse(false);
            }

            // Show claim count for reward
            boolean hasClaims = (claimCount = reward.getClaimTotal()) > 0;
            if (hasClaims) {
                // Uses the plurals resource with the count passed both to choose the form and to
                // fill the text.
                String claimCountDescription = getResources().getQuantityString(R.plurals.purchased_times, claimCount, claimCount);
                holder.rewardPurchaseCount.setText(claimCountDescription);

            }
            holder.rewardPurchaseCount.setVisibility(hasClaims ? View.VISIBLE : View.GONE);

            // Set expand button icon based on view's expanded state
            holder.expandRowImageButton.setImageResource((isCurrentRowExpanded) ?
                    R.drawable.ic_keyboard_arrow_up_white_24dp
                    : R.drawable.ic_keyboard_arrow_down_white_24dp);
        }

        /**
         * Besides returning the size, this switches between the empty-text view and the list, so
         * any call to it refreshes that choice; loadRewards and the delete path call it for this
         * reason.
         */
        @Override
        public int getItemCount() {
            int rewardsCount = mRewards.size();
            mEmptyText.setVisibility(rewardsCount == 0 ? View.VISIBLE : View.GONE);
            mRewardListRecyclerView.setVisibility(rewardsCount == 0 ? View.GONE : View.VISIBLE);
            return rewardsCount;
        }

        /**
         * Toggles: passing the expanded position collapses it (back to -1), any other position
         * expands that row instead; e.g. expanded 3, tap 3 gives -1, tap 5 gives 5.
         */
        public void setExpandedRow(int position) {
            if (this.mExpandedRow == position) {
                this.mExpandedRow = -1; // hide button collapse else expand
            } else {
                this.mExpandedRow = position;
            }
            notifyDataSetChanged();
        }

        /**
         * Deletes the reward from the database right away, collapses its row and removes it from
         * the list on a posted runnable, then shows an undo snackbar.
         */
        private void removeReward(int rewardPosition) {
            Reward rewardToRemove = mRewards.get(rewardPosition);
            final long rewardToRemoveId = rewardToRemove.getId();
            mDatabaseAdapter.deleteReward(rewardToRemove.getId());
            // The delete button sits in the expanded row, so this call normally toggles that row
            // back to collapsed before it is removed.
            setExpandedRow(rewardPosition);
            // Removal is posted so it runs after the redraw queued by setExpandedRow, and the
            // rewardPosition captured now is the index removed then.
            mRewardListRecyclerView.post(new Runnable() {
                @Override
                public void run() {
                    mRewards.remove(rewardPosition);
                    notifyItemRemoved(rewardPosition);
                    getItemCount();
                }
            });


            final Context context = RewardsListFragment.this.getContext();
            final RewardsSectionFragment sectionFragment = (RewardsSectionFragment) RewardsListFragment.this.getParentFragment();
            // The snackbar keeps the deleted Reward object so that undo can write it back.
            final Snackbar rewardRedeemSnackbar = Snackbar.with(context)
                    .animation(true)
                    .text(getString(R.string.deleted_reward, rewardToRemove.getName()))
                    .actionLabel(R.string.undo)
                    .actionColor(ContextCompat.getColor(context, R.color.snackBarActionColor))
                    .eventListener(new EventListenerAdapter() {
                        @Override
                        public void onShow(Snackbar snackbar) {
                            // Registers the snackbar with the activity's count and tells the
                            // parent to reload every other category fragment, which no longer
                            // holds the deleted row.
                            mMainActivity.incrementSnackbarCount(snackbar);
                            ((RewardsSectionFragment) RewardsListFragment.this.getParentFragment()).reloadAllFragmentsExcept(mCategory);
                        }

                        @Override
                        public void onShown(Snackbar snackbar) {

                        }

                        @Override
                        public void onDismiss(Snackbar snackbar) {
                            onDismissed(snackbar); // the served library never calls onDismissed itself
                            // Reload the categories of the rewards section fragment
                            RewardsSectionFragment rewardsSectionFragment = (RewardsSectionFragment)
                                    mMainActivity
                                    .getSupportFragmentManager()
                                    .findFragmentByTag("rewards_fragment_tag");
                            // The rewards section is looked up by its tag and only reloaded when
                            // it is still attached, because the snackbar can be dismissed after
                            // the user has left this screen.
                            if (rewardsSectionFragment != null && rewardsSectionFragment.isAdded()) {
                                rewardsSectionFragment.loadCategories();
                            }
                        }

                        @Override
                        public void onDismissed(Snackbar snackbar) {
                            mMainActivity.decrementSnackbarCount();

                        }
                    }).actionListener(new ActionClickListener() {
                        @Override
                        public void onActionClicked(Snackbar snackbar) {
                            // Undo inserts the saved reward as a new row and then moves it back to
                            // its original id, so anything referring to that id keeps working.
                            long newId = mDatabaseAdapter.addReward(rewardToRemove);
                            mDatabaseAdapter.resetRewardId(newId, rewardToRemoveId);
                        }
                    });
            rewardRedeemSnackbar.show(mMainActivity);
        }

        /**
         * Collapses the expanded row on back press: if its holder is on screen the row is animated
         * shut and then toggled off; otherwise the state is set to -1 directly.
         */
        @Override
        public void resizeExpandedRowOnBackPress() {
            // Returns null when the position is -1 or the row is scrolled off screen, which sends
            // control to the else branch.
            RecyclerView.ViewHolder expandedRowAtPosition = mRewardListRecyclerView.findViewHolderForAdapterPosition(this.mExpandedRow);
            if (expandedRowAtPosition != null) {
                if (expandedRowAtPosition.itemView != null) {
                    RowResizer.ResizeableItemViewHolder expandedRowHolder = (RowResizer.ResizeableItemViewHolder) expandedRowAtPosition;
                    expandedRowHolder.resizeRow(mExpandedRow, mExpandedRow, new RowResizer.OnRowResizeListener() {
                        @Override
                        public void onRowResized() {
                            RewardsAdapter.this.setExpandedRow(RewardsAdapter.this.mExpandedRow);
                        }
                    });
                }
            } else {
                // setExpandedRow(-1) ends at -1 either way: from -1 it toggles to -1, and from any
                // other value it is assigned -1.
                RewardsAdapter.this.setExpandedRow(-1);
            }
        }

        /**
         * Holds a row's views and wires its click handlers once at creation; the handlers look up
         * their reward by getAdapterPosition at click time, so they follow whichever reward is
         * bound.
         */
        public class ViewHolder
                extends RecyclerView.ViewHolder
                implements RowResizer.ResizeableItemViewHolder {
            TextView propertyIndicator;
            LinearLayout rewardDetailsContainer;

            TextView rewardName;
            TextView rewardDescription;
            TextView rewardCost;
            FrameLayout rewardIconContainer;
            ImageView rewardIcon;
            ImageView rewardUnavailableCage;
            TextView rewardQuantity;
            TextView rewardPurchaseCount;

            LinearLayout rewardActionButtonsContainer;
            ExpandableLayout expandableLayout;
            ImageButton takeRewardButton;
            ImageButton editRewardButton;
            ImageButton deleteRewardButton;
            private final View.OnClickListener expandRowOnClickListener;
            ImageButton expandRowImageButton;

            @Override
            public void resizeRow(final int position, final int expandedRow, final RowResizer.OnRowResizeListener resizeListener) {
                // A negative position such as RecyclerView.NO_POSITION (-1) means the row is no
                // longer bound, so no resize is started.
                if (position < 0) {
                    return;
                }
                // Read before the animation starts, because the purchase count view is only
                // visible, and worth fading, for claimed rewards.
                final boolean wasClaimed = mRewards.get(position).getClaimTotal() > 0;

                // Rows are resized when a reward is expanded or collapsed
                RowResizer resizer = new RowResizer(rewardActionButtonsContainer, expandableLayout, expandRowImageButton);
                // The listener passed in runs when the resize ends, while the start listener here
                // runs when it begins; the caller updates mExpandedRow in the end listener.
                resizer.resizeRow(position, expandedRow, resizeListener, new RowResizer.OnResizeStartListener() {
                    @Override
                    public void onResizeStart() {
                        boolean isRowExpanding = (expandedRow == position);

                        // Fade the purchase count while the row resizes
                        if (wasClaimed) {
                            // Fades the purchase count over 150 ms: out from 1 to 0 when the row
                            // expands, back in from 0 to 1 when it collapses.
                            ViewAnimator.animate(rewardPurchaseCount)
                                    .alpha(isRowExpanding ? 1 : 0, isRowExpanding ? 0 : 1)
                                    .duration(150)
                                    .start();
                        }
                    }
                });
            }

            public ViewHolder(View v) {
                super(v);
                expandableLayout = (ExpandableLayout) v.findViewById(R.id.expandableLayout);
                propertyIndicator = (TextView) v.findViewById(R.id.rewardItemPropertyIndicatorTextView);
                rewardDetailsContainer = (LinearLayout) v.findViewById(R.id.rewardItemDetailsLayout);
                rewardName = (TextView) v.findViewById(R.id.rewardItemNameTextView);
                rewardDescription = (TextView) v.findViewById(R.id.rewardItemDescriptionTextView);
                rewardCost = (TextView) v.findViewById(R.id.rewardItemCostTextView);
                rewardQuantity = (TextView) v.findViewById(R.id.rewardItemQuantityTextView);
                rewardPurchaseCount = (TextView) v.findViewById(R.id.rewardItemPurchaseCountTextView);
                rewardIconContainer = (FrameLayout) v.findViewById(R.id.rewardItemIconLayout);
                rewardIcon = (ImageView) v.findViewById(R.id.rewardItemIconImageView);
                rewardIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping the icon does nothing unless the icon picker preference is
                        // enabled, as read in onResume.
                        if (mIsIconPickerEnabled) {

                            int rowPosition = getAdapterPosition();
                            Reward selectedReward = mRewards.get(rowPosition);
                            Log.e("RewardsListFragment", "Reward ID: " + selectedReward.getId());
                            IconSelectDialogFragment iconDialog = IconSelectDialogFragment.newInstance(selectedReward.getId(), selectedReward.getName());
                            Log.e(TAG, "Launching Icon Picker");

                            Bundle args = iconDialog.getArguments();
                            // Adds request code 1 to the arguments created by newInstance before
                            // showing the picker dialog.
                            args.putInt("request", 1);
                            iconDialog.setArguments(args);

                            iconDialog.show(getActivity().getSupportFragmentManager(), "select_reward_icon_dialog");

                        }

                    }
                });
                rewardUnavailableCage = (ImageView) v.findViewById(R.id.rewardItemUnavailableCage);


                rewardActionButtonsContainer = (LinearLayout) v.findViewById(R.id.rewardItemActionButtonsContainer);
                expandRowImageButton = (ImageButton) v.findViewById(R.id.rewardItemExpandButton);

                // Set on-click listener to make rows expandable and expand/collapse icon button responsive to the same event
                expandRowOnClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Starts the resize from the current expanded row; only after the
                        // animation finishes does setExpandedRow toggle the state and rebind.
                        resizeRow(getAdapterPosition(), RewardsAdapter.this.mExpandedRow, new RowResizer.OnRowResizeListener() {
                            @Override
                            public void onRowResized() {
                                // The position is read again when the resize finishes, because it
                                // may have moved while the animation ran.
                                final int rewardPosition = getAdapterPosition();
                                RewardsAdapter.this.setExpandedRow(rewardPosition);
                                // Smooth scroll to last position if it is the last element
                                if (rewardPosition + 1 == (getItemCount())) {
                                    // For the last row, scrolling is posted so it runs after the
                                    // layout pass triggered by setExpandedRow and can reveal the
                                    // newly opened buttons.
                                    mRewardListRecyclerView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            mRewardListRecyclerView.smoothScrollToPosition(rewardPosition);
                                        }
                                    });
                                }
                            }
                        });
                    }
                };

                v.setOnClickListener(expandRowOnClickListener);
                expandRowImageButton.setOnClickListener(expandRowOnClickListener);

                takeRewardButton = (ImageButton) v.findViewById(R.id.takeRewardButton);
                takeRewardButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Claims the reward in this row: it checks points and stock, updates the
                        // in-memory reward, writes points, reward and inventory on an io thread,
                        // then reloads and offers undo on the main thread.
                        int rowPosition = getAdapterPosition();

                        final Reward selectedReward = mRewards.get(rowPosition);
                        final int rewardQuantity = selectedReward.getQuantityAvailable();
                        // Points are read live from the activity, not from the mRewardPoints
                        // snapshot, e.g. 100 points and cost 30 leave 70, which passes the check.
                        int playerPoints = mMainActivity.getRewardPoints();
                        final int claimedRewardCost = selectedReward.getCost();
                        int updatedPlayerPoints = playerPoints - claimedRewardCost;
                        final long originalTimeLastClaimed = selectedReward.getTimeLastClaimed();
                        // Only an affordable reward goes on; a cost larger than the player's
                        // points shows the insufficient points dialog instead.
                        if (updatedPlayerPoints >= 0) {
                            // Check that the reward is in stock or unlimited
                            if (rewardQuantity > 0 || rewardQuantity == Reward.UNLIMITED) {
                                // The reward object is changed before the background write; these
                                // are the values editReward stores.
                                selectedReward.setTimeLastClaimed(System.currentTimeMillis());
                                selectedReward.setClaimTotal(selectedReward.getClaimTotal() + 1);
                                if (rewardQuantity != Reward.UNLIMITED) {
                                    selectedReward.setQuantityAvailable(selectedReward.getQuantityAvailable() - 1);
                                }

                                // Old and new totals are kept as finals for the counter animation
                                // after the write.
                                final int oldPlayerPoints = mMainActivity.getRewardPoints();
                                final int newPlayerPoints = oldPlayerPoints - claimedRewardCost;

                                // Increase cost of reward based on increment value, if enabled
                                if (selectedReward.isCostIncrementing() && selectedReward.getCostIncrement() > 0) {
                                    // After a claim an incrementing reward costs more next time,
                                    // e.g. cost 30 with increment 5 becomes 35; the player has
                                    // already been charged the old 30.
                                    int newRewardCost = selectedReward.getCost() + selectedReward.getCostIncrement();
                                    selectedReward.setCost(newRewardCost);
                                }

                                // Database writes run on an io thread; only onNext and onCompleted
                                // touch views, on the main thread.
                                Observable.create((Observable.OnSubscribe<Reward>) subscriber -> {
                                    // Subtract claimed reward cost from current reward points
                                    mDatabaseAdapter.setProfileInt("rewardPoints", newPlayerPoints);
                                    mMainActivity.updateRewardPoints();
                                    mDatabaseAdapter.editReward(selectedReward);

                                    // Update the quantity of the reward in the inventory or add item to inventory
                                    if (selectedReward.addsToInventory()) {
                                        InventoryItem updatedInventoryItem;
                                        // An existing inventory entry for this reward is counted
                                        // up by one; otherwise a new consumable entry with
                                        // quantity 1 is copied from the reward's fields.
                                        InventoryItem respectiveInventoryItem = mDatabaseAdapter.getInventoryItemForReward(selectedReward);
                                        // Inventory item exists and needs to be updated
                                        if (respectiveInventoryItem != null) {
                                            respectiveInventoryItem.mQuantityAvailable++;
                                            respectiveInventoryItem.mTimeUpdated = System.currentTimeMillis();
                                            mDatabaseAdapter.editInventoryItem(respectiveInventoryItem);
                                        } else {
                                            // New inventory item
                                            updatedInventoryItem = new InventoryItem();
                                            updatedInventoryItem.mRewardId = selectedReward.getId();
                                            updatedInventoryItem.mName = selectedReward.getName();
                                            updatedInventoryItem.mDescription = selectedReward.getDescription();
                                            updatedInventoryItem.mIcon = selectedReward.getIcon();
                                            updatedInventoryItem.mCategory = selectedReward.getCategory();
                                            updatedInventoryItem.mQuantityAvailable = 1;
                                            updatedInventoryItem.mIsConsumable = true;
                                            mDatabaseAdapter.addInventoryItem(updatedInventoryItem);
                                        }
                                    }
                                    subscriber.onNext(selectedReward);
                                    subscriber.onCompleted();
                                }).subscribeOn(Schedulers.io())
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribe(new Subscriber<Reward>() {
                                            @Override
                                            public void onCompleted() {
                                                // Posts a "reloadRewardListFragments" fragment
                                                // result carrying this category; it runs after
                                                // onNext, once the claim has been written.
                                                Bundle result = new Bundle();
                                                result.putString("rewardCategory", mCategory);
                                                getActivity()
                                                        .getSupportFragmentManager()
                                                        .setFragmentResult("reloadRewardListFragments", result);
                                            }

                                            @Override
                                            public void onError(Throwable e) {
                                            }

                                            @Override
                                            public void onNext(final Reward claimedReward) {
                                                // Collapses rows and reloads from the database so
                                                // the list shows the new claim count, stock and
                                                // cost.
                                                RewardsAdapter.this.mExpandedRow = -1;
                                                loadRewards();

                                                // Animate reward points counter
                                                mMainActivity.animateRewardPointsCounter(oldPlayerPoints, newPlayerPoints);
                                                // Animate notification, with an Undo button
                                                mMainActivity.enqueueNotification(claimedReward, AnimatedNotification.NOTIFY_REWARD_CLAIMED, R.color.snackBarGray, new AnimatedNotification.OnAppearListener() {
                                                    // The undo snackbar is shown only once the claim
                                                    // notification has appeared.
                                                    @Override
                                                    public void onAppeared() {
                                                        // Show snackbar with Undo option
                                                        Snackbar rewardRedeemSnackbar = Snackbar.with(mMainActivity)
                                                                .actionLabel(R.string.undo)
                                                                .actionColor(ContextCompat.getColor(mMainActivity, R.color.snackBarActionColor))
                                                                .text(getString(R.string.purchased_reward, claimedReward.getName()))
                                                                .eventListener(new EventListenerAdapter() {
                                                                    @Override
                                                                    public void onShow(Snackbar snackbar) {
                                                                        mMainActivity.incrementSnackbarCount(snackbar);
                                                                    }

                                                                    @Override
                                                                    public void onShown(Snackbar snackbar) {

                                                                    }

                                                                    @Override
                                                                    public void onDismiss(Snackbar snackbar) {
                                                                        onDismissed(snackbar); // the served library never calls onDismissed itself

                                                                    }

                                                                    @Override
                                                                    public void onDismissed(Snackbar snackbar) {
                                                                        mMainActivity.decrementSnackbarCount();
                                                                    }
                                                                })
                                                                .actionListener(new ActionClickListener() {
                                                                    // Undo rolls the claim back on an io thread, working
                                                                    // on the same Reward object that was claimed.
                                                                    @Override
                                                                    public void onActionClicked(Snackbar snackbar) {
                                                                        // Undo the reward purchase
                                                                        Observable.create((Observable.OnSubscribe<Integer[]>) subscriber -> {
                                                                            // Reset time last claimed
                                                                            claimedReward.setTimeLastClaimed(originalTimeLastClaimed);
                                                                            // Decrement the claimed count
                                                                            claimedReward.setClaimTotal(claimedReward.getClaimTotal() - 1);
                                                                            // Stock is given back only for limited rewards,
                                                                            // matching the decrement done at claim time.
                                                                            if (rewardQuantity != Reward.UNLIMITED) {
                                                                                claimedReward.setQuantityAvailable(claimedReward.getQuantityAvailable() + 1);
                                                                            }
                                                                            // Reset the reward cost
                                                                            if (claimedReward.isCostIncrementing()) {
                                                                                // The cost is restored before the refund, so the
                                                                                // refund equals the price paid, e.g. 35 goes back to
                                                                                // 30 and 70 points become 100.
                                                                                int restoredRewardCost = claimedReward.getCost() - claimedReward.getCostIncrement();
                                                                                claimedReward.setCost(restoredRewardCost);
                                                                            }
                                                                            mDatabaseAdapter.editReward(claimedReward);

                                                                            // Restore player points and return previous and updated points through an array
                                                                            int currentPlayerPoints = mDatabaseAdapter.getProfileInt("rewardPoints");
                                                                            // The refund is added to the points stored in the
                                                                            // database now, not to a remembered total, so points
                                                                            // earned since the claim are kept.
                                                                            int updatedPlayerPoints = currentPlayerPoints + claimedReward.getCost();
                                                                            // The previous and new totals travel as a
                                                                            // two-element array, index 0 before and index 1
                                                                            // after, to drive the counter animation.
                                                                            Integer[] oldAndNewPlayerPoints = new Integer[]{currentPlayerPoints, updatedPlayerPoints};
                                                                            mDatabaseAdapter.setProfileInt("rewardPoints", updatedPlayerPoints);
                                                                            mMainActivity.updateRewardPoints();

                                                                            subscriber.onNext(oldAndNewPlayerPoints);
                                                                            subscriber.onCompleted();
                                                                        }).subscribeOn(Schedulers.io())
                                                                                .observeOn(AndroidSchedulers.mainThread())
                                                                                .subscribe(new Subscriber<Integer[]>() {
                                                                                    @Override
                                                                                    public void onCompleted() {
                                                                                        Bundle result = new Bundle();
                                                                                        result.putString("rewardCategory", mCategory);
                                                                                        getActivity()
                                                                                                .getSupportFragmentManager()
                                                                                                .setFragmentResult("reloadRewardListFragments", result);
                                                                                    }

                                                                                    @Override
                                                                                    public void onError(Throwable e) {
                                                                                    }

                                                                                    @Override
                                                                                    public void onNext(Integer[] oldAndNewPlayerPoints) {
                                                                                        // Reloads so the row shows the restored values
                                                                                        // before the counter animates.
                                                                                        loadRewards();
                                                                                        mMainActivity.animateRewardPointsCounter(oldAndNewPlayerPoints[0], oldAndNewPlayerPoints[1]);

                                                                                    }
                                                                                });
                                                                    }
                                                                });
                                                        rewardRedeemSnackbar.show(mMainActivity);
                                                    }

                                                    @Override
                                                    public void onAppear() {

                                                    }
                                                });

                                            }
                                        });
                            } else {
                                // Can't buy out of stock rewards
                                if (rewardQuantity == 0) {
                                    // This dialog appears only for a quantity of exactly 0; any
                                    // other quantity that is neither positive nor UNLIMITED skips
                                    // it.
                                    new AlertDialog.Builder(getContext())
                                            .setTitle(R.string.out_of_stock)
                                            .setPositiveButton(R.string.ok, null)
                                            .show();
                                }
                            }
                        } else {
                            // Shown when the cost is larger than the player's current points.
                            new AlertDialog.Builder(getContext())
                                    .setTitle(R.string.insufficient_reward_points)
                                    .setPositiveButton(R.string.ok, null)
                                    .show();
                        }
                    }
                });
                editRewardButton = (ImageButton) v.findViewById(R.id.editRewardButton);
                editRewardButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the editor for this row's reward id in this fragment's category.
                        RewardEditorDialogFragment rewardEditorDialogFragment = RewardEditorDialogFragment.newInstance(mRewards.get(getAdapterPosition()).getId(), mCategory);

                        rewardEditorDialogFragment.show(getActivity().getSupportFragmentManager(), "reward_edit_dialog");

                    }
                });
                deleteRewardButton = (ImageButton) v.findViewById(R.id.deleteRewardButton);
                deleteRewardButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final int rewardPosition = getAdapterPosition();
                        // A row being removed or not yet laid out reports NO_POSITION, and
                        // indexing mRewards with it would fail, so the click is ignored.
                        if (rewardPosition == RecyclerView.NO_POSITION) {
                            return;
                        }
                        // Hands the position to the adapter, which deletes the reward in the
                        // database and offers undo.
                        RewardsAdapter.this.removeReward(rewardPosition);
                    }
                });
            }
        }
    }
}
