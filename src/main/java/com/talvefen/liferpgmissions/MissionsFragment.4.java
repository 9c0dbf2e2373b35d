package com.talvefen.liferpgmissions;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import rx.Observable;
import rx.Subscriber;

public class MissionsFragment extends Fragment implements BatchEnabledMissionPickerDialogFragment.OnParentMissionSelected {

    // Stores which mission list tab this fragment represents.
    public int mTabNumber;
    // Stores the current text filter applied to the mission list.
    protected String mSearchQuery = "";
    // Stores the selected skill used to narrow visible missions.
    public String mSelectedSkill;
    // Stores the display string shown when all missions are included.
    private String mSkillAllString;
    // Stores the display string shown when no skill is selected.
    private String mSkillNoneString;
    // Shows the currently applied skill filter in the header area.
    private TextView mMissionListHeaderSkillText;
    // Stores the current sort option used by the mission list.
    public String mSortOption;
    // Reference to the adapter that renders mission rows.
    public RecyclerViewMissionsAdapter mRecyclerViewMissionsAdapter;
    // Stores whether the energy bar is enabled.
    private boolean mIsEnergyBarEnabled;
    // Stores whether missions should be sorted using energy levels.
    private boolean mIsEnergySortingEnabled;
    // Stores whether the completed-missions filter is active.
    public boolean mViewCompletedFilter;
    // Stores whether the due-today filter is active.
    private boolean mViewDueTodayFilter;
    // Stores whether overdue missions should be included in the result.
    private boolean mViewOverdueFilter;
    // Stores whether tomorrow's missions should be included in the result.
    private boolean mViewTomorrowFilter;
    // Stores whether the everything filter is active.
    private boolean mViewEverythingFilter;
    // Stores the currently selected parent mission when browsing descendants.
    long mSelectedParentId;
    // Stores the ancestor mission titles for the current parent path, root first.
    ArrayList<String> mAncestorPath;
    // Stores the visited node IDs so ancestor traversal does not loop forever.
    ArrayList<Long> mNodesAlreadyVisited;
    // Builds the breadcrumb-style ancestor path string.
    StringBuilder mAncestorPathStringBuilder;
    // Manages database reads and writes for mission data.
    private DatabaseAdapter mDatabaseAdapter;
    // Shows the loading spinner while missions are queried.
    private ProgressBar mProgressCircle;

    // Stores the checked item position.
    private int mCheckedItemPosition;
    // Stores the contextual action mode instance while it is active.
    private ActionMode mActionMode;
    // Indicates whether mission loading has completed.
    volatile boolean mMissionsLoaded = false;

    /**
     * Each subscription re-queries the database on the subscribing thread. It also changes
     * fragment state: filters, sort option and ancestor path.
     */
    private Observable<ArrayList<Mission>> getLoadMissionsObservable() {
        return Observable.create(new Observable.OnSubscribe<ArrayList<Mission>>() {
            @Override
            public void call(Subscriber<? super ArrayList<Mission>> subscriber) {
                // Cleared at the start of each load. The field is volatile so other threads see
                // the change.
                mMissionsLoaded = false;

                switch (mTabNumber) {
                    case 5:
                        // The day filters for tabs 3, 4 and 5 apply only at top level. Once a
                        // parent is selected they switch off, so all of that parent's descendants
                        // show regardless of due date.
                        mViewTomorrowFilter = mSelectedParentId <= 0;
                        break;
                    case 3:
                        mViewOverdueFilter = mSelectedParentId <= 0;
                        break;
                    case 4:
                        mViewDueTodayFilter = mSelectedParentId <= 0;
                        break;
                }

                // Completion-time sorts need completed missions in the result, so they turn the
                // completed filter on. Nothing here turns it back off.
                if ((mSortOption.equals("timeCompleted") || mSortOption.equals("timeCompletedEarlier")) && !mViewCompletedFilter) {
                    mViewCompletedFilter = true;
                }

                ArrayList<Mission> missions = mDatabaseAdapter.getMissions(mSearchQuery, mSelectedParentId, mViewEverythingFilter, mSelectedSkill, mViewCompletedFilter, mViewDueTodayFilter, mViewOverdueFilter, mViewTomorrowFilter);
                mRecyclerViewMissionsAdapter.refreshTotalMissions();
                // Priorities are adjusted before sorting so the priority order reflects due dates.
                updatePrioritiesForPlanView(missions);

                // Tab 2 always sorts by priority, descending via the default comparator branch.
                // The user's sort option is saved here and restored after calculateNextMissions,
                // so the override never outlives this load.
                final String savedSortOption = mSortOption;
                if (mTabNumber == 2) {
                    mSortOption = "priority";

                    if (mIsEnergyBarEnabled && mIsEnergySortingEnabled) {
                        missions = updateMissionPriorities(missions);
                    }
                }

                // The comparator reads this captured copy, not mSortOption, so restoring
                // mSortOption later cannot change an order already made. The locale is captured
                // once so every comparison lowercases titles by the same rules.
                final String currentSortOption = mSortOption;
                final Locale currentLocale = Locale.getDefault();

                // Shuffle and last-worked sorts bypass the main comparator.
                if (currentSortOption.equals("shuffle") || currentSortOption.equals("lastWorkedOn") || currentSortOption.equals("lastWorkedOnAsc")) {
                    if (currentSortOption.equals("lastWorkedOn") || currentSortOption.equals("lastWorkedOnAsc")) {
                        long start = System.currentTimeMillis();
                        // Last-worked times are refreshed from the database before they are sorted
                        // on.
                        missions = mDatabaseAdapter.updateTimeLastWorkedOn(missions);
                        long end = System.currentTimeMillis();
                        long timeTaken = end - start;
                        Collections.sort(missions, new Comparator<Mission>() {
                            @Override
                            public int compare(Mission m1, Mission m2) {
                                // lastWorkedOn puts the most recent first; lastWorkedOnAsc puts
                                // the oldest first.
                                if (currentSortOption.equals("lastWorkedOn")) {
                                    return m2.getLastWorkedOn().compareTo(m1.getLastWorkedOn());
                                } else {
                                    return m1.getLastWorkedOn().compareTo(m2.getLastWorkedOn());
                                }
                            }
                        });
                    } else {
                        Collections.shuffle(missions);
                    }
                } else {
                    Collections.sort(missions, new Comparator<Mission>() {
                        @Override
                        public int compare(Mission t1, Mission t2) {
                            switch (currentSortOption) {
                                case "name":
                                    return t1.getTitle().toLowerCase(currentLocale).compareTo(t2.getTitle().toLowerCase(currentLocale));

                                case "nameDesc":
                                    return t2.getTitle().toLowerCase(currentLocale).compareTo(t1.getTitle().toLowerCase(currentLocale));

                                case "timeCreated":
                                    return t2.getTimeCreated().compareTo(t1.getTimeCreated());

                                case "timeCreatedEarlier":
                                    return t1.getTimeCreated().compareTo(t2.getTimeCreated());

                                case "timeUpdated":
                                    return t2.getTimeUpdated().compareTo(t1.getTimeUpdated());

                                case "timeUpdatedEarlier":
                                    return t1.getTimeUpdated().compareTo(t2.getTimeUpdated());

                                case "timeCompleted":
                                    return t2.getTimeCompleted().compareTo(t1.getTimeCompleted());

                                case "timeCompletedEarlier":
                                    // Zero means not completed and sorts last. For example, times
                                    // 0, 5 and 3 order as 3, 5, 0.
                                    if (t1.getTimeCompleted() == 0) {
                                        if (t2.getTimeCompleted() == 0) {
                                            return 0;
                                        }

                                        return 1;
                                    }

                                    if (t2.getTimeCompleted() == 0) {
                                        return -1;
                                    }

                                    return t1.getTimeCompleted().compareTo(t2.getTimeCompleted());

                                case "dueDate":
                                    // On tabs 4 and 5, missions due at a specific time come before
                                    // those without one. Within each group the latest due time
                                    // comes first.
                                    if (mTabNumber == 4 || mTabNumber == 5) {
                                        if (t1.isDueAtSpecificTime()) {
                                            if (t2.isDueAtSpecificTime()) {
                                                return t2.getTimeDue().compareTo(t1.getTimeDue());
                                            }

                                            return -1;
                                        }

                                        if (t2.isDueAtSpecificTime()) {
                                            if (t1.isDueAtSpecificTime()) {
                                                return t2.getTimeDue().compareTo(t1.getTimeDue());
                                            }

                                            return 1;
                                        }

                                        return t2.getTimeDue().compareTo(t1.getTimeDue());
                                    }

                                    // On other tabs a due time of 0 means no due date and sorts
                                    // last. The rest go latest first; for example 0, 5 and 9 order
                                    // as 9, 5, 0.
                                    if (t1.getTimeDue() == 0) {
                                        if (t2.getTimeDue() == 0) {
                                            return 0;
                                        }

                                        return 1;
                                    }

                                    if (t2.getTimeDue() == 0) {
                                        return -1;
                                    }

                                    return t2.getTimeDue().compareTo(t1.getTimeDue());

                                case "dueDateEarlier":
                                    // Mirrors dueDate but earliest first, still keeping timed
                                    // missions first on tabs 4 and 5 and undated missions last
                                    // elsewhere.
                                    if (mTabNumber == 4 || mTabNumber == 5) {
                                        if (t1.isDueAtSpecificTime()) {
                                            if (t2.isDueAtSpecificTime()) {
                                                return t1.getTimeDue().compareTo(t2.getTimeDue());
                                            }

                                            return -1;
                                        }

                                        if (t2.isDueAtSpecificTime()) {
                                            if (t1.isDueAtSpecificTime()) {
                                                return t1.getTimeDue().compareTo(t2.getTimeDue());
                                            }

                                            return 1;
                                        }

                                        return t1.getTimeDue().compareTo(t2.getTimeDue());
                                    }

                                    if (t1.getTimeDue() == 0) {
                                        if (t2.getTimeDue() == 0) {
                                            return 0;
                                        }

                                        return 1;
                                    }

                                    if (t2.getTimeDue() == 0) {
                                        return -1;
                                    }


                                    return t1.getTimeDue().compareTo(t2.getTimeDue());

                                case "urgencyAsc":
                                    return t1.getUrgency().compareTo(t2.getUrgency());

                                case "urgency":
                                    return t2.getUrgency().compareTo(t1.getUrgency());

                                case "difficulty":
                                    return t1.getDifficulty().compareTo(t2.getDifficulty());

                                case " difficultyDesc":
                                    return t2.getDifficulty().compareTo(t1.getDifficulty());

                                case "durationAsc":
                                    // Zero duration sorts last, so 0, 30 and 10 order as 10, 30,
                                    // 0.
                                    if (t1.getDurationMillis() == 0) {
                                        if (t2.getDurationMillis() == 0) {
                                            return 0;
                                        }

                                        return 1;
                                    }

                                    if (t2.getDurationMillis() == 0) {
                                        return -1;
                                    }

                                    return t1.getDurationMillis().compareTo(t2.getDurationMillis());

                                case "durationDesc":
                                    return t2.getDurationMillis().compareTo(t1.getDurationMillis());

                                case "xpAsc":
                                    return t1.getXP().compareTo(t2.getXP());

                                case "xp":
                                    return t2.getXP().compareTo(t1.getXP());

                                case "sortByRewardAsc":
                                    return t1.getRewardPoints().compareTo(t2.getRewardPoints());

                                case "sortByRewardDesc":
                                    return t2.getRewardPoints().compareTo(t1.getRewardPoints());

                                case "sortByFearAsc":
                                    return t1.getFear().compareTo(t2.getFear());

                                case "sortByFearDesc":
                                    return t2.getFear().compareTo(t1.getFear());

                                case "sortByManualOrder":
                                    return t1.getRelativePosition().compareTo(t2.getRelativePosition());

                                // Covers "priority" and any unrecognised option: highest priority
                                // first.
                                default:
                                    return t2.getPriority().compareTo(t1.getPriority());
                            }
                        }
                    });
                }

                if (mTabNumber == 2) {
                    // The next missions are chosen from the priority-sorted list.
                    missions = calculateNextMissions(missions);
                    mSortOption = savedSortOption;
                }

                // Rebuilt on every load. It stays empty when no parent is selected.
                mAncestorPath = new ArrayList<String>();
                mAncestorPathStringBuilder = new StringBuilder();

                if (mSelectedParentId > 0) {
                    // Cleared per load so the cycle guard covers only this walk.
                    mNodesAlreadyVisited = new ArrayList<Long>();
                    getParentAncestors(mDatabaseAdapter.getMission(mSelectedParentId));
                }

                // Joins the titles with "/" and drops the trailing slash: ["A", "B"] becomes
                // "A/B".
                if (mAncestorPath != null) {
                    for (String title : mAncestorPath) {
                        mAncestorPathStringBuilder = mAncestorPathStringBuilder.append(title).append("/");
                    }

                    if (mAncestorPathStringBuilder.length() > 0) {
                        mAncestorPathStringBuilder.deleteCharAt(mAncestorPathStringBuilder.length() - 1);
                    }
                }

                // Emits exactly one list, then completes.
                subscriber.onNext(missions);
                subscriber.onCompleted();
            }
        });
    }

    public void setSkill(String skill) {
        if (mCheckedItemPosition > 0) {
            mCheckedItemPosition = 0;
        }

        mSelectedSkill = skill;
        loadMissions(3);
        setSkillDisplay(skill);
    }

    /**
     * The skill must be non-null. "All" hides the header, "none" shows the localized no-skills
     * text, and anything else shows the skill name.
     */
    public void setSkillDisplay(String skill) {
        if (skill.equals(mSkillAllString)) {
            mMissionListHeaderSkillText.setVisibility(View.GONE);
        } else if (skill.equals(mSkillNoneString)) {
            mMissionListHeaderSkillText.setVisibility(View.VISIBLE);
            mMissionListHeaderSkillText.setText(R.string.no_skills);
        } else {
            mMissionListHeaderSkillText.setVisibility(View.VISIBLE);
            mMissionListHeaderSkillText.setText(skill);
        }
    }

    /**
     * Safe to call when no action mode is active.
     */
    public void finishActionMode() {
        if (mActionMode != null) {
            mActionMode.finish();
        }
    }

    // Shows or hides the loading spinner.
    public void showLoadingViews(boolean show) {
        if (show) {
            mProgressCircle.setVisibility(View.VISIBLE);
        } else {
            mProgressCircle.setVisibility(View.GONE);
        }
    }

    /**
     * Walks up from the given mission, inserting each ancestor title at the front so the root ends
     * up first. The given mission's own title is not added. The walk stops at a missing parent, a
     * parent id of 0 or less, or an id already visited, which guards against cycles. Requires
     * mNodesAlreadyVisited to be set and the mission to be non-null. The result is accumulated in
     * mAncestorPath.
     */
    protected String getParentAncestors(Mission mission) {
        if (mission.getParentId() > 0) {
            Mission parentMission = mDatabaseAdapter.getMission(mission.getParentId());
            if (parentMission != null && !mNodesAlreadyVisited.contains(parentMission.getId())) {
                mAncestorPath.add(0, parentMission.getTitle());
                mNodesAlreadyVisited.add(parentMission.getId());
                if (parentMission.getParentId() > 0) {
                    return getParentAncestors(parentMission);
                }
            }
        }

        return null;
    }

    /**
     * This applies only on tab 0. An uncompleted mission due today or earlier gains 100 per
     * overdue day, with today counting as 1: due today adds 100, two days late adds 300. One due
     * in 3 days gets priority 97. Completed missions with a due date keep their priority. Base
     * priority records the result in every case.
     */
    private void updatePrioritiesForPlanView(ArrayList<Mission> missions) {
        if (mTabNumber == 0) {
            for (Mission mission : missions) {
                if (mission.getTimeDue() > 0) {
                    int daysUntilDue = mission.daysUntilDue();
                    if (daysUntilDue <= 0 && mission.isCompleted() == 0) {
                        int daysOverdue = 1;
                        if (daysUntilDue < 0) {
                            daysOverdue += Math.abs(daysUntilDue);
                        }
                        mission.setPriority(mission.getPriority() + (100 * daysOverdue));
                    } else if (daysUntilDue > 0 && mission.isCompleted() == 0) {
                        mission.setPriority(100 - daysUntilDue);
                    }

                    mission.setBasePriority(mission.getPriority());
                } else if (mission.getTimeDue() <= 0) {
                    mission.updatePriority();
                    mission.setBasePriority(mission.getPriority());
                }
            }
        }
    }

}
