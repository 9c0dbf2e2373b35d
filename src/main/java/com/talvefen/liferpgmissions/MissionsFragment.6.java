package com.talvefen.liferpgmissions;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

public class MissionsFragment extends Fragment
        implements BatchEnabledMissionPickerDialogFragment.OnParentMissionSelected {
    /**
     * Index matches mTabNumber (0 Plan, 1 All, 4 Today, 5 Tomorrow), and the tab name is appended
     * to "sortOption" to form the per-tab preference key, so renaming or reordering entries
     * orphans saved sort choices.
     */
    public static String[] TAB_LISTING = {"Plan", "All", "Next", "Overdue", "Today", "Tomorrow"};
    public LinearLayoutManager mLinearLayoutManager;
    public String mSortOption, mSelectedSkill;
    public int mTabNumber;
    public ArrayList<Mission> mMissions = new ArrayList<>();
    // Custom adapters
    public RecyclerViewMissionsAdapter mRecyclerViewMissionsAdapter;
    public SearchView mSearchView;
    public RecyclerView mMissionsRecyclerView;
    public boolean mViewCompletedFilter;
    HashMap<String, MenuItem> mSortOptionsCheckboxes = new HashMap<>();
    int mScrollPos, mTop;
    View mView;
    long mSelectedParentId;
    SharedPreferences mSharedPreferences;
    /**
     * Volatile so that a write made on another thread is seen by the back-press check on the UI
     * thread.
     */
    volatile boolean mMissionsLoaded = false;
    protected String mLastParentMissionTitle, mLastParentMissionDescription;
    protected String mSearchQuery = "";
    private String TAG = "MissionsFragment";
    private String mSkillAllString;
    private MissionListCallbacks mCallbacks;
    private int mCheckedItemPosition;
    private MenuItem mViewCompletedMenuItem, mSearchMenuItem, mSortByCompletedDateOption;
    private boolean mIsEnergyBarEnabled, mIsEnergySortingEnabled, mViewDueTodayFilter, mViewOverdueFilter, mViewEverythingFilter;
    private DatabaseAdapter mDatabaseAdapter;
    private long mLastPositionId;
    private long mMissionToJumpTo = 0L;
    // Time of the last back press, so that a second press within two seconds lets the app close.
    private static long mBackPressed;

    public void setMissionToJumpTo(long mMissionToJumpTo) {
        this.mMissionToJumpTo = mMissionToJumpTo;
    }

    /**
     * The position is resolved now, and the scroll is posted so it runs after any pending layout;
     * the row is placed 60 px below the top. An unknown id gives position -1.
     */
    public void setListViewSelection(long missionId) {
        final int position = findPositionById(missionId);

        mMissionsRecyclerView.post(new Runnable() {
            @Override
            public void run() {
                mLinearLayoutManager.scrollToPositionWithOffset(position, 60);
            }
        });
    }

    public void setListViewSelectedItem(long missionId) {
        int position = findPositionById(missionId);

        // resizeRow toggles a row, so calling it on the already expanded row would collapse it;
        // returning keeps it open.
        if (mRecyclerViewMissionsAdapter.mExpandedRow == position) {
            return;
        }

        mLinearLayoutManager.scrollToPosition(position);

        // Resize selected row
        RecyclerView.ViewHolder rowView = mMissionsRecyclerView.findViewHolderForAdapterPosition(position);
        if (rowView != null) {
            View itemView = rowView.itemView;
            if (itemView != null) {
                RecyclerViewMissionsAdapter.ViewHolder viewHolder = (RecyclerViewMissionsAdapter.ViewHolder) rowView;
                viewHolder.resizeRow(itemView);
            }
        }
    }

    /**
     * Stores the first visible index and its top offset in pixels so the list can be restored with
     * scrollToPositionWithOffset(mScrollPos, mTop). A row scrolled 40 px out of view gives mTop =
     * -40; an empty list gives 0.
     */
    public void cacheListViewPosition() {
        mScrollPos = mLinearLayoutManager.findFirstVisibleItemPosition();

        // Get metrics for the first visible view
        mView = mMissionsRecyclerView.getChildAt(0);
        mTop = (mView == null) ? 0 : (mView.getTop());
    }

    public void collapseRow() {
        // mExpandedRow is -1 when no row is expanded.
        if (mRecyclerViewMissionsAdapter.mExpandedRow > -1) {
            RecyclerView.ViewHolder rowView = mMissionsRecyclerView.findViewHolderForAdapterPosition(mRecyclerViewMissionsAdapter.mExpandedRow);

            if (rowView != null) {
                View itemView = rowView.itemView;
                // If row view exists (is at least partially visible), expand/collapse
                if (itemView != null) {
                    RecyclerViewMissionsAdapter.ViewHolder viewHolder = (RecyclerViewMissionsAdapter.ViewHolder) rowView;
                    viewHolder.resizeRow(itemView);
                }
            } else {
                // Otherwise, reset the flag to -1
                mRecyclerViewMissionsAdapter.mExpandedRow = -1;
                // And collapse the row
                mRecyclerViewMissionsAdapter.notifyDataSetChanged();
            }
            Log.d(TAG, "Row collapsed");
        }
    }

    /**
     * Linear scan returning the first match, or -1 when the id is not in the current list.
     */
    public int findPositionById(long missionId) {
        int position = -1;

        for (int i = 0; i < mMissions.size(); i++) {
            if (mMissions.get(i).getId() == missionId) {
                position = i;
                break;
            }
        }

        return position;
    }

    /**
     * Returns true when the press was consumed and false to let the activity handle it. Steps run
     * in priority order and each press performs at most one: loading, drawer, expanded row,
     * completed filter, toolbar-toggled top area, parent level, skill filter, scroll to top, then
     * the exit confirmation.
     */
    public boolean onBackPressed() {
        // If missions aren't loaded, consume the back press
        if (!mMissionsLoaded) {
            Log.d(TAG, "Missions not loaded");
            return true;
        } else if (mCallbacks.isDrawerOpen()) // 1. If slide out drawer is open, close it
        {
            mCallbacks.closeDrawer();
            Log.d(TAG, "Drawer closed");
            return true;
        } else if (mRecyclerViewMissionsAdapter.mExpandedRow > -1) // 2. Collapse expanded row
        {
            RecyclerView.ViewHolder rowView = mMissionsRecyclerView.findViewHolderForAdapterPosition(mRecyclerViewMissionsAdapter.mExpandedRow);

            if (rowView != null) {
                View itemView = rowView.itemView;
                // If row view exists (is at least partially visible), expand/collapse
                if (itemView != null) {
                    RecyclerViewMissionsAdapter.ViewHolder viewHolder = (RecyclerViewMissionsAdapter.ViewHolder) rowView;
                    viewHolder.resizeRow(itemView);
                }
            } else {
                // Otherwise, reset the flag to -1
                mRecyclerViewMissionsAdapter.mExpandedRow = -1;
                // And collapse the row
                mRecyclerViewMissionsAdapter.notifyDataSetChanged();
            }
            Log.d(TAG, "Row collapsed");
            return true;
        } else if (mViewCompletedFilter) // 3. If missions history is being viewed, close it
        {
            resetViewCompletedState();

            loadMissions(3);

            Log.d(TAG, "Completed filter removed");
            return true;
        } else // Then control navigation back up
        {
            // If drawer top properties are swiped down currently after being toggled
            // from toolbar click, reset to original up state
            MainActivity mainActivity = (MainActivity) getActivity();

            if (mainActivity.mIsProgressAreaSwipedDownFromToolbar == true) {
                mainActivity.toggleLayoutTop();
                mainActivity.mIsProgressAreaSwipedDownFromToolbar = false;

                Log.d(TAG, "Toggle top layout");
                return true;
            }

            // Remember the parent being left
            mLastPositionId = mSelectedParentId;

            // Otherwise allow back up navigation
            if (mSelectedParentId > 0) {
                // Remove set expanded row
                mRecyclerViewMissionsAdapter.setExpandedRow(-1);

                // Get the currently selected parent mission
                Mission selectedMission = mDatabaseAdapter.getMission(mSelectedParentId);

                // Move up to its own parent in Plan view, otherwise to the top level
                if (selectedMission != null && selectedMission.getParentId() > 0 && mTabNumber == 0) {
                    mSelectedParentId = selectedMission.getParentId();
                } else {
                    mSelectedParentId = 0;
                }

                // Reset last parent mission title and description
                mLastParentMissionTitle = null;
                mLastParentMissionDescription = null;

                // Reset view completed state, if applicable
                resetViewCompletedState();

                // Load missions from new parent
                loadMissions(2);

                Log.d(TAG, "Navigate back");
            } else // When in main layer, check if All is selected or not
            {
                if (!mSelectedSkill.equals(mSkillAllString)) {
                    ((MainActivity) mCallbacks).checkSkillRowByPosition(0);
                    setSkill(mSkillAllString);

                    Log.d(TAG, "Clear skill");
                } else {
                    // Scroll to the top if the list is not already there
                    if (mLinearLayoutManager.findFirstVisibleItemPosition() != 0 && mMissions.size() > 0) {
                        mMissionsRecyclerView.post(new Runnable() {
                            @Override
                            public void run() {
                                mLinearLayoutManager.scrollToPosition(0);
                            }
                        });

                        Log.d(TAG, "Scrolled to top");
                    } else {
                        // A second press within 2000 ms of the recorded one returns false so the
                        // app can close; otherwise the toast shows and the time is recorded.
                        if (mBackPressed + 2000 > System.currentTimeMillis()) {
                            Log.d(TAG, "Pressed back to minimize/close");
                            return false;
                        } else {
                            Toast.makeText(getActivity(), R.string.press_back_again_to_exit,
                                    Toast.LENGTH_SHORT).show();

                            mBackPressed = System.currentTimeMillis();
                        }
                    }
                }
            }

            // Reached by every path above that consumed the press, not only when nothing changed.
            Log.d(TAG, "Nothing happened");
            return true;
        }
    }

    /**
     * Does nothing unless the completed-view item is checked. Restores the tab's saved sort,
     * defaulting to "timeCreated" on the All tab and "priority" elsewhere.
     */
    public void resetViewCompletedState() {
        if (mViewCompletedMenuItem.isChecked()) {
            // Reset state
            mViewCompletedMenuItem.setChecked(false);
            mViewCompletedFilter = false;

            // Hide sort option
            mSortByCompletedDateOption.setVisible(false);

            // Update sort option accordingly
            String currentSortOption;
            if (mTabNumber != 1) {
                currentSortOption = "priority";
            } else {
                currentSortOption = "timeCreated";
            }

            mSortOption = mSharedPreferences.
                    getString("sortOption" + TAB_LISTING[mTabNumber], currentSortOption);

            // Update UI
            selectSortOption(mSortOptionsCheckboxes.get(mSortOption));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Check off radio options and uncheck menu items manually
        if (item.isCheckable()) {
            if (item.isChecked()) {
                item.setChecked(false);
            } else {
                item.setChecked(true);
            }
        }

        switch (item.getItemId()) {
            // Actions
            case R.id.action_mission_add:
                addMission(null);
                return true;

            case R.id.action_random_mission:
                mCheckedItemPosition = randInt(0, mMissions.size());
                return true;

            case R.id.action_open_skills_drawer:
                ((MainActivity) (getActivity())).mDrawerLayout.openDrawer(getActivity().findViewById(R.id.skillsDrawer));
                return true;

            // View Options
            case R.id.action_view_everything:
                // Has no effect while a parent mission is open, and the press is still reported as
                // handled.
                if (mSelectedParentId > 0) return true;

                if (item.isChecked()) {
                    mViewEverythingFilter = true;
                } else {
                    mViewEverythingFilter = false;
                }
                loadMissions(3);
                return true;

            case R.id.action_view_due_today:
                if (item.isChecked()) {
                    mViewDueTodayFilter = true;
                } else {
                    mViewDueTodayFilter = false;
                }
                loadMissions(3);
                return true;

            case R.id.action_view_overdue:
                if (item.isChecked()) {
                    mViewOverdueFilter = true;
                } else {
                    mViewOverdueFilter = false;
                }
                loadMissions(3);
                return true;

            case R.id.action_view_completed:
                // Show sort by completion date order in all views
                if (item.isChecked()) {
                    mViewCompletedFilter = true;
                    mSortByCompletedDateOption.setVisible(true);
                    // saveSortOption is not called on this path, so the tab's stored preference
                    // survives and is restored when the filter is turned off.
                    mSortOption = "timeCompleted";
                    selectSortOption(mSortByCompletedDateOption);
                }
                // Hide it otherwise, and go back to User preferred sort option
                else {
                    mViewCompletedFilter = false;
                    mSortByCompletedDateOption.setVisible(false);

                    // Update sort option
                    String currentSortOption;
                    if (mTabNumber != 1) {
                        currentSortOption = "priority";
                    } else {
                        currentSortOption = "timeCreated";
                    }

                    mSortOption = mSharedPreferences.
                            getString("sortOption" + TAB_LISTING[mTabNumber], currentSortOption);

                    // Completion time sorting is only offered with the completed filter
                    if (mSortOption.equals("timeCompleted") ||
                            mSortOption.equals("timeCompletedEarlier")) {
                        mSortOption = "priority";
                    }

                    // Update UI
                    selectSortOption(mSortOptionsCheckboxes.get(mSortOption));
                    saveSortOption();
                }
                loadMissions(3);
                return true;

            // Manual order, last worked on and duration keep the scroll position; the other sort
            // options jump to the top first.
            case R.id.action_sort_by_manual_order:
                sortList("sortByManualOrder", item);
                return true;

            case R.id.action_sort_by_priority:
                mLinearLayoutManager.scrollToPosition(0);
                sortList("priority", item);
                return true;

            case R.id.action_sort_by_difficulty:
                mLinearLayoutManager.scrollToPosition(0);

                // Choosing the active sort again reverses it. The key " difficultyDesc" carries a
                // leading space and must match the comparator case exactly.
                if (mSortOption.equals("difficulty")) {
                    sortList(" difficultyDesc", item);
                } else {
                    sortList("difficulty", item);
                }

                return true;

            case R.id.action_sort_by_fear:
                mLinearLayoutManager.scrollToPosition(0);

                if (mSortOption.equals("sortByFearDesc")) {
                    sortList("sortByFearAsc", item);
                } else {
                    sortList("sortByFearDesc", item);
                }

                return true;

            case R.id.action_sort_by_urgency:
                mLinearLayoutManager.scrollToPosition(0);

                if (mSortOption.equals("urgency")) {
                    sortList("urgencyAsc", item);
                } else {
                    sortList("urgency", item);
                }

                return true;

            case R.id.action_sort_by_xp:
                mLinearLayoutManager.scrollToPosition(0);

                if (mSortOption.equals("xp")) {
                    sortList("xpAsc", item);
                } else {
                    sortList("xp", item);
                }

                return true;

            case R.id.action_sort_by_reward_points:
                mLinearLayoutManager.scrollToPosition(0);

                if (mSortOption.equals("sortByRewardDesc")) {
                    sortList("sortByRewardAsc", item);
                } else {
                    sortList("sortByRewardDesc", item);
                }

                return true;

            case R.id.action_sort_by_name:
                mLinearLayoutManager.scrollToPosition(0);

                if (mSortOption.equals("name")) {
                    sortList("nameDesc", item);
                } else {
                    sortList("name", item);
                }

                return true;

            case R.id.action_sort_by_due_date:
                mLinearLayoutManager.scrollToPosition(0);

                // The first press sorts earliest due first; the second sorts latest first.
                if (mSortOption.equals("dueDateEarlier")) {
                    sortList("dueDate", item);
                } else {
                    sortList("dueDateEarlier", item);
                }

                return true;

            case R.id.action_sort_by_last_worked_on:
                if (mSortOption.equals("lastWorkedOnAsc")) {
                    sortList("lastWorkedOn", item);
                } else {
                    sortList("lastWorkedOnAsc", item);
                }

                return true;

            case R.id.action_sort_by_duration:
                if (mSortOption.equals("durationAsc")) {
                    sortList("durationDesc", item);
                } else {
                    sortList("durationAsc", item);
                }

                return true;

            case R.id.action_sort_by_created:
                mLinearLayoutManager.scrollToPosition(0);

                if (mSortOption.equals("timeCreated")) {
                    sortList("timeCreatedEarlier", item);
                } else {
                    sortList("timeCreated", item);
                }

                return true;

            case R.id.action_sort_by_updated:
                mLinearLayoutManager.scrollToPosition(0);

                if (mSortOption.equals("timeUpdated")) {
                    sortList("timeUpdatedEarlier", item);
                } else {
                    sortList("timeUpdated", item);
                }

                return true;

            case R.id.action_sort_by_completed:
                mLinearLayoutManager.scrollToPosition(0);

                if (mSortOption.equals("timeCompleted")) {
                    sortList("timeCompletedEarlier", item);
                } else {
                    sortList("timeCompleted", item);
                }

                return true;

            case R.id.action_sort_by_shuffle:
                mLinearLayoutManager.scrollToPosition(0);
                sortList("shuffle", item);

                return true;
        }
        return false;
    }

    private void clearSearchQuery() {
        // The trimmed query matches "" only when it is empty, so a blank or whitespace-only query
        // leaves the search view untouched.
        if (!mSearchQuery.trim().matches("")) {
            mSearchView.setQuery("", false);
            MenuItemCompat.collapseActionView(mSearchMenuItem);
        }
    }

    /**
     * Reapplies the current option; because it is unchanged, nothing is written to preferences.
     */
    public void resortList() {
        sortList(mSortOption, null);
    }

    /**
     * Order matters: the option is stored before the comparator is built, because the comparator
     * reads mSortOption rather than the parameter, and priorities are recalculated before sorting
     * so a priority sort uses fresh values.
     */
    private void sortList(String sortOption, MenuItem item) {
        if (item != null) {
            selectSortOption(item);
        }

        // Store the new sort option
        if (!sortOption.equals(mSortOption)) {
            mSortOption = sortOption;
            saveSortOption();
        }

        updatePrioritiesForPlanView(mMissions);

        if (mIsEnergyBarEnabled && mIsEnergySortingEnabled) {
            updateMissionPriorities();
        }

        // Collapse expanded row
        mRecyclerViewMissionsAdapter.setExpandedRow(-1);

        // Construct comparator
        final Locale locale = Locale.getDefault();

        // Every compared getter must return a non-null value; the == 0 checks and compareTo both
        // fail on null. Without a suffix, time-based keys sort newest first.
        Comparator<Mission> comparator = new Comparator<Mission>() {
            public int compare (Mission mission1, Mission mission2) {
                switch (mSortOption) {
                    case "name":
                        return mission1.getTitle().toLowerCase(locale)
                                .compareTo(mission2.getTitle().toLowerCase(
                                        locale));
                    case "nameDesc":
                        return mission2.getTitle().toLowerCase(locale)
                                .compareTo(mission1.getTitle().toLowerCase(
                                        locale));
                    case "timeCreated":
                        return mission2.getTimeCreated()
                                .compareTo(mission1.getTimeCreated());
                    case "timeCreatedEarlier":
                        return mission1.getTimeCreated()
                                .compareTo(mission2.getTimeCreated());
                    case "difficulty":
                        return mission1.getDifficulty()
                                .compareTo(mission2.getDifficulty());
                    case "sortByManualOrder":
                        return mission1.getRelativePosition().compareTo(mission2.getRelativePosition());
                    case " difficultyDesc":
                        return mission2.getDifficulty()
                                .compareTo(mission1.getDifficulty());
                    case "priority":
                        return mission2.getPriority()
                                .compareTo(mission1.getPriority());
                    case "sortByFearAsc":
                        return mission1.getFear()
                                .compareTo(mission2.getFear());
                    case "sortByFearDesc":
                        return mission2.getFear()
                                .compareTo(mission1.getFear());
                    case "sortByRewardAsc":
                        return mission1.getRewardPoints()
                                .compareTo(mission2.getRewardPoints());
                    case "sortByRewardDesc":
                        return mission2.getRewardPoints()
                                .compareTo(mission1.getRewardPoints());
                    case "timeUpdated":
                        return mission2.getTimeUpdated()
                                .compareTo(mission1.getTimeUpdated());
                    case "timeUpdatedEarlier":
                        return mission1.getTimeUpdated()
                                .compareTo(mission2.getTimeUpdated());
                    case "timeCompleted":
                        return mission2.getTimeCompleted()
                                .compareTo(mission1.getTimeCompleted());
                    case "timeCompletedEarlier":
                        // Missions with no completion time (0) go after completed ones.
                        if (mission1.getTimeCompleted() == 0) {
                            if (mission2.getTimeCompleted() ==
                                    0) {
                                return 0;
                            } else {
                                return 1;
                            }
                        } else if (mission2.getTimeCompleted() ==
                                0) {
                            return -1;
                        }

                        return mission1.getTimeCompleted()
                                .compareTo(mission2.getTimeCompleted());
                    case "urgency":
                        return mission2.getUrgency()
                                .compareTo(mission1.getUrgency());
                    case "urgencyAsc":
                        return mission1.getUrgency()
                                .compareTo(mission2.getUrgency());
                    case "xp":
                        return mission2.getXP()
                                .compareTo(mission1.getXP());
                    case "xpAsc":
                        return mission1.getXP()
                                .compareTo(mission2.getXP());
                    case "dueDate":
                        // On the Today and Tomorrow tabs, missions due at a specific time come
                        // before those that are not, then latest due first within each group.
                        if (mTabNumber == 4 || mTabNumber == 5) {
                            if (mission1.isDueAtSpecificTime()) {
                                if (mission2.isDueAtSpecificTime()) {
                                    return mission2.getTimeDue().compareTo(
                                            mission1.getTimeDue());
                                } else {
                                    return -1;
                                }
                            } else if (mission2.isDueAtSpecificTime()) {
                                if (mission1.isDueAtSpecificTime()) {
                                    return mission2.getTimeDue().compareTo(
                                            mission1.getTimeDue());
                                } else {
                                    return 1;
                                }
                            } else {
                                return mission2.getTimeDue().compareTo(
                                        mission1.getTimeDue());
                            }
                        } else {
                            // Elsewhere, missions with no due date (0) go last; the rest follow
                            // latest due first.
                            if (mission1.getTimeDue() == 0) {
                                if (mission2.getTimeDue() ==
                                        0) {
                                    return 0;
                                } else {
                                    return 1;
                                }
                            } else if (mission2.getTimeDue() ==
                                    0) {
                                return -1;
                            }

                            return mission2.getTimeDue()
                                    .compareTo(mission1.getTimeDue());
                        }
                    // Same grouping as dueDate but earliest first. Example outside tabs 4 and 5:
                    // due values 0, 500 and 200 sort as 200, 500, 0.
                    case "dueDateEarlier":
                        if (mTabNumber == 4 || mTabNumber == 5) {
                            if (mission1.isDueAtSpecificTime()) {
                                if (mission2.isDueAtSpecificTime()) {
                                    return mission1.getTimeDue().compareTo(
                                            mission2.getTimeDue());
                                } else {
                                    return -1;
                                }
                            } else if (mission2.isDueAtSpecificTime()) {
                                if (mission1.isDueAtSpecificTime()) {
                                    return mission1.getTimeDue().compareTo(
                                            mission2.getTimeDue());
                                } else {
                                    return 1;
                                }
                            } else {
                                return mission1.getTimeDue().compareTo(
                                        mission2.getTimeDue());
                            }
                        } else {
                            if (mission1.getTimeDue() == 0) {
                                if (mission2.getTimeDue() ==
                                        0) {
                                    return 0;
                                } else {
                                    return 1;
                                }
                            } else if (mission2.getTimeDue() ==
                                    0) {
                                return -1;
                            }

                            return mission1.getTimeDue()
                                    .compareTo(mission2.getTimeDue());
                        }
                    case "durationAsc":
                        // Zero durations go last, so durations 0, 30 and 10 sort as 10, 30, 0.
                        if (mission1.getDurationMillis() == 0) {
                            if (mission2.getDurationMillis() ==
                                    0) {
                                return 0;
                            } else {
                                return 1;
                            }
                        } else if (mission2.getDurationMillis() ==
                                0) {
                            return -1;
                        }

                        return mission1.getDurationMillis()
                                .compareTo(mission2.getDurationMillis());
                    case "durationDesc":
                        return mission2.getDurationMillis()
                                .compareTo(mission1.getDurationMillis());
                    // Any unrecognised key falls back to priority, highest first.
                    default:
                        return mission2.getPriority()
                                .compareTo(mission1.getPriority());
                }
            }
        };

        // Redraw view list
        if (mSortOption .equals("shuffle") ||
                mSortOption.equals("lastWorkedOn") ||
                mSortOption.equals("lastWorkedOnAsc")) {
            if (mSortOption.equals("lastWorkedOn") ||
                    mSortOption.equals("lastWorkedOnAsc")) {
                // Reload missions in their loaded order
                loadMissions(3);
            } else {
                // Shuffles in place with no stored order; each call produces a new random order.
                Collections.shuffle(mMissions);
            }
        } else if (mMissions != null) {
            Collections.sort(mMissions, comparator);
        }

        // The adapter receives the option before the rebind so rows are drawn for the new order.
        mRecyclerViewMissionsAdapter.mSortOption = mSortOption;

        mRecyclerViewMissionsAdapter.notifyDataSetChanged();

        // Update the sort header
        updateSortHeader();
    }

}
