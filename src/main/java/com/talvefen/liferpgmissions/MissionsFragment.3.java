package com.talvefen.liferpgmissions;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * Shows one tab's missions in a RecyclerView. It handles sorting, filtering, search and
 * energy-based priorities, and reports to a host that implements MissionListCallbacks.
 */
public class MissionsFragment extends Fragment implements BatchEnabledMissionPickerDialogFragment.OnParentMissionSelected {
    private String TAG = MissionsFragment.class.getSimpleName();

    public int mTabNumber;

    public ArrayList<Mission> mMissions = new ArrayList<>();

    private ArrayList<Mission> mFilterArrayList;
    protected String mSearchQuery = "";
    public String mSortOption;

    public boolean mViewCompletedFilter;

    HashMap<String, MenuItem> mSortOptionsCheckboxes = new HashMap<>();

    private Menu mMainMenu;
    private MenuItem mSearchMenuItem;
    private MenuItem mSortByCompletedDateOption;
    private MenuItem mViewEverythingMenuItem;
    private MenuItem mViewCompletedMenuItem;
    private MenuItem mViewDueTodayMenuItem;
    private MenuItem mViewOverdueMenuItem;
    private MenuItem mShowCompletedMenuItem;

    public SearchView mSearchView;
    boolean mSearchViewHasFocus;

    private boolean mViewDueTodayFilter;
    private boolean mViewOverdueFilter;
    private boolean mViewEverythingFilter;
    boolean mIsSearchViewExpanded = false;

    private MissionListCallbacks mCallbacks;
    public RecyclerView mMissionsRecyclerView;
    public LinearLayoutManager mLinearLayoutManager;
    public RecyclerViewMissionsAdapter mRecyclerViewMissionsAdapter;

    /**
     * 0 means no mission is waiting to be expanded.
     */
    long mFocusedMissionId = 0;
    private ActionMode mActionMode;
    SharedPreferences mSharedPreferences;
    MediaPlayer mMediaPlayer;
    boolean mShowOverflowMenuInRows;
    private boolean mShowColorsInMissionRows;

    Handler mUpdateDueTimesHandler = new Handler();

    Runnable mUpdateDueTimesRunnable = new Runnable() {
        @Override
        public void run() {
            // Redraws every row once a minute so that due times shown relative to now stay
            // current. The runnable reschedules itself, and onPause removes it.
            mRecyclerViewMissionsAdapter.notifyDataSetChanged();
            mUpdateDueTimesHandler.postDelayed(this, 60000L);
        }
    };

    Handler mUpdateMissionPrioritiesHandler = new Handler();
    private boolean mIsEnergyBarEnabled;
    private boolean mIsEnergySortingEnabled;

    private int mEnergyLevel;

    @Override
    public void onPause() {
        super.onPause();
        // Frees the player whenever the fragment leaves the foreground. It is set to null so the
        // check above stays valid next time.
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        mUpdateDueTimesHandler.removeCallbacks(mUpdateDueTimesRunnable);
    }

    @Override
    public void onResume() {
        super.onResume();

        boolean showRowOverflowMenu = mSharedPreferences.getBoolean("showRowOverflowMenu", true);
        if(showRowOverflowMenu != mShowOverflowMenuInRows){
            mShowOverflowMenuInRows = showRowOverflowMenu;
            mRecyclerViewMissionsAdapter.mShowOverflowMenu = showRowOverflowMenu;
        }

        boolean showCompletionBar = mSharedPreferences.getBoolean("showMissionRowDifficultyMeter", true);
        mRecyclerViewMissionsAdapter.setShowCompletionBar(showCompletionBar);
        mShowColorsInMissionRows = mSharedPreferences.getBoolean("showMissionRowSuggestionColors", true);
        mRecyclerViewMissionsAdapter.mShowRowSuggestionColoring = mShowColorsInMissionRows;
        boolean enableIconSuggestionColoring = mSharedPreferences.getBoolean("com.talvefen.liferpgmissions.showMissionIconSuggestionColors", false);
        mRecyclerViewMissionsAdapter.mShowIconColoring = enableIconSuggestionColoring;

        boolean showLifeBar = mSharedPreferences.getBoolean("showLifeBar", false);
        boolean enableEnergySorting = mSharedPreferences.getBoolean("enableEnergySorting", false);

        // The comparison must run before the fields are overwritten below, because it detects a
        // change since the last resume. On the first resume both fields are false, so a reload
        // happens only if either preference is on.
        if ((mIsEnergySortingEnabled != enableEnergySorting) || (mIsEnergyBarEnabled != showLifeBar)) {
            loadMissions(4);
        }

        // Priorities are refreshed only while both the life bar and energy sorting are on and no
        // action mode is active. Otherwise any pending refresh is cancelled.
        if (showLifeBar && enableEnergySorting && mActionMode == null) {
            mUpdateMissionPrioritiesHandler.post(mUpdateMissionPrioritiesRunnable);
        } else {
            mUpdateMissionPrioritiesHandler.removeCallbacks(mUpdateMissionPrioritiesRunnable);
        }

        mIsEnergyBarEnabled = showLifeBar;
        mIsEnergySortingEnabled = enableEnergySorting;

        boolean shouldShowMissionIcons = mSharedPreferences.getBoolean("com.talvefen.liferpgmissions.showMissionIconsInRows", true);
        mRecyclerViewMissionsAdapter.mShowIcon = shouldShowMissionIcons;
        boolean shouldAllowChangingMissionIcons = mSharedPreferences.getBoolean("com.talvefen.liferpgmissions.enableIconPickerInRows", true);
        mRecyclerViewMissionsAdapter.mIsIconPickerEnabled = shouldAllowChangingMissionIcons;
        boolean showExactTimeDue = mSharedPreferences.getBoolean("com.talvefen.liferpgmissions.showExactTimeDue", false);
        mRecyclerViewMissionsAdapter.mIsShowingSpecificTimeDueToday = showExactTimeDue;

        // Runs the first redraw at once. onPause removed any earlier posting, so only one chain of
        // reschedules is active.
        mUpdateDueTimesHandler.post(mUpdateDueTimesRunnable);
    }

    private void updateMissionPriorities() {
        if (mMissions != null) {
            for (Mission mission : mMissions) {
                int priority = mission.getBasePriority();
                // Priority bonus from how far the energy level lies above the mission's difficulty
                int momPenaltyPriorityBonus = mEnergyLevel - mission.getDifficulty();

                if (momPenaltyPriorityBonus > 0) {
                    // Positive gaps are turned into a bonus that shrinks as the gap grows. For
                    // example, energy 60 and difficulty 40 give a gap of 20, floor(20 * 0.75) =
                    // 15, and (100 - 15) * 0.75 = 63.75, which floors to 63. A gap of 1 gives the
                    // largest bonus, 75. From a gap of 134 on, the result is 0 or less. Zero and
                    // negative gaps skip this step and are added as they are, which lowers the
                    // priority.
                    momPenaltyPriorityBonus = (int) Math.floor((100 - Math.floor(momPenaltyPriorityBonus * 0.75)) * 0.75);
                }

                // With energy sorting off, priority is always the base priority, and the bonus is
                // computed but ignored.
                if (mIsEnergySortingEnabled)
                    priority = priority + momPenaltyPriorityBonus;
                mission.setPriority(priority);
            }
            // mSortOption must be non-null here. The list is re-sorted only for the "priority"
            // option, and every other option keeps its order.
            if (mSortOption.equals("priority")) {
                Collections.sort(mMissions, new Comparator<Mission>() {
                    public int compare(Mission m1, Mission m2) {
                        // m2 is compared against m1, so the highest priority comes first.
                        return m2.getPriority().compareTo(m1.getPriority());
                    }
                });
            }
            // A focused id is used once to expand its row and then reset to 0, so later refreshes
            // do not expand it again.
            if (mFocusedMissionId > 0) {
                mRecyclerViewMissionsAdapter.mExpandedRow = findPositionById(mFocusedMissionId);
                mFocusedMissionId = 0;
            }
            mRecyclerViewMissionsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Uses the same formula as the instance methods but takes the energy level and setting as
     * arguments. Keep all three in step. It changes and returns the same Mission object and does
     * no sorting.
     */
    public static Mission updateMissionPriority(Mission mission, int energyLevel, boolean isEnergySortingEnabled) {
        int priority = mission.getBasePriority();
        int momPenaltyPriorityBonus = energyLevel - mission.getDifficulty();

        if (momPenaltyPriorityBonus > 0) {
            momPenaltyPriorityBonus = (int) Math.floor((100 - Math.floor(momPenaltyPriorityBonus * 0.75)) * 0.75);
        }

        if (isEnergySortingEnabled)
            priority = priority + momPenaltyPriorityBonus;
        mission.setPriority(priority);
        return mission;
    }

    /**
     * Changes and sorts the given list in place and returns it. Unlike the no-argument version, it
     * does not touch the focused row or notify the adapter.
     */
    private ArrayList<Mission> updateMissionPriorities(ArrayList<Mission> missions) {

        if (missions != null) {
            for (Mission mission : missions) {
                int priority = mission.getBasePriority();
                int momPenaltyPriorityBonus = mEnergyLevel - mission.getDifficulty();

                if (momPenaltyPriorityBonus > 0) {
                    momPenaltyPriorityBonus = (int) Math.floor((100 - Math.floor(momPenaltyPriorityBonus * 0.75)) * 0.75);
                }

                if (mIsEnergySortingEnabled)
                    priority = priority + momPenaltyPriorityBonus;
                mission.setPriority(priority);
            }
            if (mSortOption.equals("priority")) {
                Collections.sort(missions, new Comparator<Mission>() {
                    public int compare(Mission m1, Mission m2) {
                        return m2.getPriority().compareTo(m1.getPriority());
                    }
                });
            }
        }
        return missions;
    }

    /**
     * Callback interface that all activities using this fragment must implement.
     */
    public interface MissionListCallbacks {
        void setFloatingActionButtonDefaultState();

        void showFAB();

        void toggleLayoutTop();

        void jumpToPlan(Mission mission);

        void loadAllTabs(boolean showNotification);

        void loadAllTabsExceptCurrent();

        void closeDrawer();

        boolean isDrawerOpen();

        void loadProgress();

        void showFABwithSnackbar(int message);

        void startScratchpadActivity(long missionId);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Activities containing this fragment must implement its callbacks.
        try {
            mCallbacks = (MissionListCallbacks) context;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }

    public void loadProgress() {
        // Defers the host callback to a later pass of the main thread's message loop.
        Handler handler = new Handler();

        handler.post(new Runnable() {

            @Override
            public void run() {
                mCallbacks.loadProgress();

            }
        });

    }

    public void reloadAllTabs() {
        mCallbacks.loadAllTabs(true);
        updateCollectionWidgets();
    }

    public void updateCollectionWidgets() {
        if (getActivity() != null) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getActivity());
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(getActivity(), MissionStackWidget.class));
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.missionStackView);
        }
    }

    public static void updateCollectionWidgets(Context context) {
        if (context != null) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, MissionStackWidget.class));
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.missionStackView);
        }
    }

    public void reloadAllTabsExceptCurrent() {
        updateHeaderViews();
        mCallbacks.loadAllTabsExceptCurrent();
        updateCollectionWidgets();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.actions_fragment_missions, menu);

        // While the drawer is open, the menu is inflated but none of the fields or listeners below
        // are bound.
        boolean isDrawerOpen = mCallbacks != null && mCallbacks.isDrawerOpen();
        if (!isDrawerOpen) {
            mMainMenu = menu;

            mViewEverythingMenuItem = menu.findItem(R.id.action_view_everything);
            mViewCompletedMenuItem = menu.findItem(R.id.action_view_completed);
            mViewDueTodayMenuItem = menu.findItem(R.id.action_view_due_today);
            mViewOverdueMenuItem = menu.findItem(R.id.action_view_overdue);
            mSortByCompletedDateOption = menu.findItem(R.id.action_sort_by_completed);
            // Ascending and descending variants of a sort share one menu item, so both keys tick
            // the same checkbox.
            mSortOptionsCheckboxes.put("priority", menu.findItem(R.id.action_sort_by_priority));
            mSortOptionsCheckboxes.put("dueDate", menu.findItem(R.id.action_sort_by_due_date));
            mSortOptionsCheckboxes.put("dueDateEarlier", menu.findItem(R.id.action_sort_by_due_date));
            mSortOptionsCheckboxes.put("name", menu.findItem(R.id.action_sort_by_name));
            mSortOptionsCheckboxes.put("nameDesc", menu.findItem(R.id.action_sort_by_name));
            mSortOptionsCheckboxes.put("timeCompleted", menu.findItem(R.id.action_sort_by_completed));
            mSortOptionsCheckboxes.put("timeCompletedEarlier", menu.findItem(R.id.action_sort_by_completed));
            mSortOptionsCheckboxes.put("timeCreated", menu.findItem(R.id.action_sort_by_created));
            mSortOptionsCheckboxes.put("timeCreatedEarlier", menu.findItem(R.id.action_sort_by_created));
            mSortOptionsCheckboxes.put("timeUpdated", menu.findItem(R.id.action_sort_by_updated));
            mSortOptionsCheckboxes.put("timeUpdatedEarlier", menu.findItem(R.id.action_sort_by_updated));
            mSortOptionsCheckboxes.put("durationAsc", menu.findItem(R.id.action_sort_by_duration));
            mSortOptionsCheckboxes.put("durationDesc", menu.findItem(R.id.action_sort_by_duration));
            mSortOptionsCheckboxes.put("xp", menu.findItem(R.id.action_sort_by_xp));
            mSortOptionsCheckboxes.put("xpAsc", menu.findItem(R.id.action_sort_by_xp));
            mSortOptionsCheckboxes.put("urgency", menu.findItem(R.id.action_sort_by_urgency));
            mSortOptionsCheckboxes.put("urgencyAsc", menu.findItem(R.id.action_sort_by_urgency));
            mSortOptionsCheckboxes.put("difficulty", menu.findItem(R.id.action_sort_by_difficulty));
            mSortOptionsCheckboxes.put(" difficultyDesc", menu.findItem(R.id.action_sort_by_difficulty));
            mSortOptionsCheckboxes.put("shuffle", menu.findItem(R.id.action_sort_by_shuffle));
            mSortOptionsCheckboxes.put("lastWorkedOn", menu.findItem(R.id.action_sort_by_last_worked_on));
            mSortOptionsCheckboxes.put("lastWorkedOnAsc", menu.findItem(R.id.action_sort_by_last_worked_on));
            mSortOptionsCheckboxes.put("sortByManualOrder", menu.findItem(R.id.action_sort_by_manual_order));
            mSortOptionsCheckboxes.put("sortByFearAsc", menu.findItem(R.id.action_sort_by_fear));
            mSortOptionsCheckboxes.put("sortByFearDesc", menu.findItem(R.id.action_sort_by_fear));
            mSortOptionsCheckboxes.put("sortByRewardAsc", menu.findItem(R.id.action_sort_by_reward_points));
            mSortOptionsCheckboxes.put("sortByRewardDesc", menu.findItem(R.id.action_sort_by_reward_points));
            // An option with no key in the map passes null.
            selectSortOption(mSortOptionsCheckboxes.get(mSortOption));
            mShowCompletedMenuItem = menu.findItem(R.id.action_view_completed);

            // Tabs 2 and 3 hide the completed view. Tab 2 also hides sorting by last worked on and
            // by manual order.
            if (mTabNumber == 2 || mTabNumber == 3) {
                mShowCompletedMenuItem.setVisible(false);
                if (mTabNumber == 2) {
                    menu.findItem(R.id.action_sort_by_last_worked_on).setVisible(false);
                    menu.findItem(R.id.action_sort_by_manual_order).setVisible(false);
                }
            }

            if (mSortOption.equals("timeCompleted") || mSortOption.equals("timeCompletedEarlier")) {
                mShowCompletedMenuItem.setChecked(true);
            }

            if (mViewEverythingFilter && !mViewEverythingMenuItem.isChecked()) {
                mViewEverythingMenuItem.setChecked(true);
            }

            // Sorting by completed date is offered only while completed missions are being shown.
            if (mViewCompletedFilter) {
                mViewCompletedMenuItem.setChecked(true);
                mSortByCompletedDateOption.setVisible(true);
            } else {
                mSortByCompletedDateOption.setVisible(false);
            }

            if (mViewDueTodayFilter) {
                mViewDueTodayMenuItem.setChecked(true);
            }

            if (mViewOverdueFilter) {
                mViewOverdueMenuItem.setChecked(true);
            }

            mSearchMenuItem = menu.findItem(R.id.action_search);
            mSearchView = (SearchView) MenuItemCompat.getActionView(mSearchMenuItem);
            MenuItemCompat.setOnActionExpandListener(mSearchMenuItem, new MenuItemCompat.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    mIsSearchViewExpanded = false;

                    Log.e(TAG, "SearchView collapsed");
                    // Collapse the current opened mission
                    if (mRecyclerViewMissionsAdapter.mExpandedRow > -1) {
                        mRecyclerViewMissionsAdapter.mExpandedRow = -1;
                        mRecyclerViewMissionsAdapter.notifyDataSetChanged();
                        return false;
                    }
                    mRecyclerViewMissionsAdapter.notifyDataSetChanged();
                    // Re-sorts 300 ms after the adapter refresh rather than at once.
                    mMissionsRecyclerView.postDelayed(new Runnable() {
                        public void run() {
                            sortList(mSortOption, null);
                        }
                    }, 300);
                    return true;
                }

                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    mIsSearchViewExpanded = true;

                    Log.e(TAG, "SearchView expanded");
                    // Saves a copy of the full list when search opens. It is given back to the
                    // adapter when the search view loses focus. Tab 2 skips both steps.
                    if (mTabNumber != 2) {
                        mFilterArrayList = new ArrayList<>(mMissions);
                        mRecyclerViewMissionsAdapter.updateAllMissions(mMissions);
                    }
                    return true;
                }
            });

            mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Nothing to do
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    mSearchQuery = newText;
                    // Filtering changes row positions, so the expanded row is cleared and the list
                    // is scrolled to the top before the new filter runs.
                    mRecyclerViewMissionsAdapter.mExpandedRow = -1;
                    mLinearLayoutManager.scrollToPosition(0);
                    mRecyclerViewMissionsAdapter.notifyDataSetChanged();
                    mRecyclerViewMissionsAdapter.getFilter().filter(newText);

                    if (newText.isEmpty()) {
                    }

                    // The filter may reorder rows, so energy-based priorities are applied again
                    // 300 ms after each query change.
                    if (mIsEnergyBarEnabled && mIsEnergySortingEnabled) {
                        mMissionsRecyclerView.postDelayed(new Runnable() {
                            public void run() {
                                updateMissionPriorities();
                            }
                        }, 300);
                    }

                    return true;
                }
            });

            mSearchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {

                    if (hasFocus) {
                        Log.e(TAG, "SearchView has focus");
                        mSearchViewHasFocus = true;
                        mRecyclerViewMissionsAdapter.mExpandedRow = -1;

                        ((MainActivity) mCallbacks).mWereTopViewsExpanded = ((MainActivity) mCallbacks).mTopViewsExpanded;
                        ((MainActivity) mCallbacks).collapseTopViews();

                    } else {
                        Log.e(TAG, "SearchView lost focus");
                        mSearchViewHasFocus = false;

                        if (mTabNumber != 2) {
                            mRecyclerViewMissionsAdapter.updateAllMissions(mFilterArrayList);
                        }

                        // The top views are re-expanded only if they were open when focus was
                        // gained.
                        boolean shouldExpandTopViews = ((MainActivity) mCallbacks).mWereTopViewsExpanded;
                        Log.e(TAG, "mWereTopViewExpanded: " + shouldExpandTopViews);
                        if (shouldExpandTopViews) {
                            ((MainActivity) mCallbacks).expandTopViews();
                        }
                    }

                }
            });

            String searchViewHint = "";
            // Tab numbers outside 0 to 4 leave the hint empty.
            switch (mTabNumber) {
                case 0:
                    searchViewHint = MainActivity.TAB_TITLES[0];
                    break;
                case 1:
                    searchViewHint = MainActivity.TAB_TITLES[1];
                    break;
                case 2:
                    searchViewHint = MainActivity.TAB_TITLES[2];
                    break;
                case 3:
                    searchViewHint = MainActivity.TAB_TITLES[3];
                    break;
                case 4:
                    searchViewHint = MainActivity.TAB_TITLES[4];
                    break;
            }
            mSearchView.setQueryHint(searchViewHint);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }
}
