package com.talvefen.liferpgmissions;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.appcompat.view.ActionMode;
import androidx.core.widget.TextViewCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import net.danlew.android.joda.DateUtils;
import org.joda.time.DateTime;
import org.ocpsoft.prettytime.PrettyTime;
import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Lists the missions of one tab, optionally narrowed to a parent mission's children or to
 * due-today, tomorrow, overdue or completed filters. A header above the list summarizes them.
 */
public class MissionsFragment extends Fragment
        implements BatchEnabledMissionPickerDialogFragment.OnParentMissionSelected {

    public boolean mViewCompletedFilter;

    private boolean mViewDueTodayFilter;
    private boolean mViewOverdueFilter;
    private boolean mViewTomorrowFilter;
    private ArrayList<Mission> mFilterArrayList;

    private DatabaseAdapter mDatabaseAdapter;

    public ArrayList<Mission> mMissions = new ArrayList<>();
    public RecyclerViewMissionsAdapter mRecyclerViewMissionsAdapter;
    public LinearLayoutManager mLinearLayoutManager;

    public int mTabNumber;
    public String mSortOption;

    public RecyclerView mMissionsRecyclerView;

    public String mSelectedSkill;
    protected String mSearchQuery = "";
    boolean mSearchViewHasFocus;
    private long mSelectedMissionId;
    long mSelectedParentId;
    private String mSelectedParentTitle;

    private String mSelectedParentDescription;

    private TextView mMissionListAncestorText;
    private TextView mMissionListTitleText;
    private TextView mMissionListDescriptionText;

    StringBuilder mAncestorPathStringBuilder;

    private TextView mListDateText;
    private TextView mListMissionCountText;

    private TextView mListViewEmptyText;

    private Animation mMoveForwardAnimation;
    private Animation mMoveBackAnimation;

    private MenuItem mShowCompletedMenuItem;

    volatile boolean mMissionsLoaded = false;
    /**
     * Scroll spots to return to, as {adapter position, pixel offset}. They are popped by backward
     * loads.
     */
    ArrayList<int[]> mNavigationPositions = new ArrayList<>();

    /**
     * Bound to the thread that creates the fragment.
     */
    Handler mUpdateMissionPrioritiesHandler = new Handler();

    private ActionMode mActionMode;

    LinearLayout mParentMissionProgressLayout;
    ProgressBar mParentMissionProgressBar;
    TextView mParentMissionProgressText;
    ImageView mParentMissionNotesImage;
    Subscription mLoadMissionsSubscription;
    /**
     * The header values last shown, compared so unchanged headers skip their fade.
     */
    int[] mLastParentMissionCounts;
    protected String mLastParentMissionTitle;
    protected String mLastParentMissionDescription;

    /**
     * The scroll position and top offset that loadExtras 4 restores.
     */
    int mScrollPos;
    int mTop;
    /**
     * A mission id to scroll to after a forward load, where 0 means none.
     */
    private long mMissionToJumpTo = 0L;

    private RecyclerViewDragDropManager mRecyclerViewDragDropManager;
    private RecyclerView.Adapter mWrappedRecyclerViewMissionsAdapter;

    private int mShortAnimationDuration;
    private boolean mIsEnergyBarEnabled;
    private boolean mIsEnergySortingEnabled;

    /**
     * Builds the observer for one load. loadExtras picks what happens after the list is replaced:
     * 1 slides forward and jumps to the pending mission, 2 slides back and restores the last saved
     * scroll spot, 3 scrolls to the top, 4 keeps the scroll spot cached when the load began. Any
     * other value replaces the list with no animation or scroll change.
     */
    private Observer<ArrayList<Mission>> getLoadMissionsObserver(final int
                                                                         loadExtras) {
        return new Observer<ArrayList<Mission>>() {

            @Override
            public void onCompleted() {
                // Set on the main thread. Being volatile lets reads on other threads see the
                // update.
                mMissionsLoaded = true;
                //On tabs 2 and 3, show the show completed menu item
                //only while a parent mission is selected
                if (mTabNumber == 2 || mTabNumber == 3) {
                    // The menu may not be inflated yet, so the item can be null.
                    if (mShowCompletedMenuItem != null) {
                        mShowCompletedMenuItem.setVisible(mSelectedParentId > 0);
                    }
                }
                updateHeaderViews();

                // A non-blank query with the search view focused needs a full refresh of the rows.
                if (mSearchQuery != null && !mSearchQuery.trim().matches("")) {
                    if (mSearchViewHasFocus) {
                        //Refresh the list while searching
                        mRecyclerViewMissionsAdapter.notifyDataSetChanged();
                    }
                }

                if (mIsEnergyBarEnabled) {
                    if (mIsEnergySortingEnabled) {
                        updateMissionPriorities();
                    }
                }

                showLoadingViews(false);
                mListViewEmptyText.setText(R.string.view_empty_no_missions);

                // Entries mapped to false are missions still waiting to be deleted. They are taken
                // out of the freshly loaded list so they don't reappear before the deletion
                // finishes. This casts the host activity to MainActivity, so it only works while
                // attached to one.
                Map<Long, Boolean> deletionMap = ((MainActivity)
                        getActivity()).mDeletionMap;
                if (deletionMap.size() > 0) {

                    for (Map.Entry<Long, Boolean> entry :
                            deletionMap.entrySet()) {
                        Long missionId = entry.getKey();
                        Boolean isDeleted = entry.getValue();
                        if (!isDeleted) {
                            //Mission has not yet been deleted
                            for (int i = 0; i < mMissions.size();
                                 i++) {
                                Mission mission = mMissions.get(i);
                                Long id = mission.getId();
                                if (id.equals(missionId)) {
                                    // Removing by index inside the loop is only sound because of
                                    // the break right after. At most one row is dropped per
                                    // pending id.
                                    mMissions.remove(i);
                                    mRecyclerViewMissionsAdapter.notifyDataSetChanged();
                                    break;
                                }
                            }
                        }
                    }
                }
            }

            @Override
            public void onError(Throwable e) {
                Log.e("LifeRPG", e.getMessage(), e);
            }

            @Override
            public void onNext(ArrayList<Mission> missions) {

                mRecyclerViewMissionsAdapter.mSortOption = mSortOption;
                updateSortHeader();

                // The list is replaced, not appended to, so the order of onNext calls doesn't pile
                // up duplicates.
                mMissions.clear();
                mMissions.addAll(missions);

                mRecyclerViewMissionsAdapter.updateAllMissions
                        (missions);

                showLoadingViews(false);

                // A separate copy, so filtering it leaves mMissions untouched.
                mFilterArrayList = new ArrayList<>(missions);

                //For tab 0, do not show the ancestor path
                if (mTabNumber == 0) {
                    mRecyclerViewMissionsAdapter.mShowAncestorPath = false;
                } else {
                    if (mSelectedParentId == 0) {
                        //Show the ancestor tree for top level missions
                        mRecyclerViewMissionsAdapter.mShowAncestorPath = true;
                    } else {
                        //Hide the ancestor tree for child missions
                        mRecyclerViewMissionsAdapter.mShowAncestorPath = false;
                    }
                }

                //For tabs 4 and 5, do not show the due date
                //when showing top level missions
                if (mTabNumber == 4 || mTabNumber == 5) {
                    if (mSelectedParentId == 0) {
                        mRecyclerViewMissionsAdapter.mShowDueDate = false;
                    } else {
                        mRecyclerViewMissionsAdapter.mShowDueDate = true;
                    }
                } else {
                    mRecyclerViewMissionsAdapter.mShowDueDate = true;
                }

                if (mSelectedSkill != null) {
                    setSkillDisplay(mSelectedSkill);
                }

                // Only loads 1 and 2 animate, and they are the only ones that skip the loading
                // views in loadMissions.
                if (loadExtras == 2) {
                    //Animate backward and restore the previous scroll position
                    mMoveBackAnimation.setAnimationListener(new
                                                                    Animation.AnimationListener() {
                                                                        @Override
                                                                        public void onAnimationStart(Animation animation) {
                                                                            // Posting defers the scroll until the view handles
                                                                            // its queue, after the new data has been handed to
                                                                            // the adapter.
                                                                            mMissionsRecyclerView.post(new Runnable() {
                                                                                @Override
                                                                                public void run() {
                                                                                    // mNavigationPositions works as a stack of
                                                                                    // {position, offset} pairs. Each backward load pops
                                                                                    // the top pair, and if the stack is empty the scroll
                                                                                    // is left alone.
                                                                                    if (mNavigationPositions.size() > 0) {
                                                                                        int[] position = mNavigationPositions.get(mNavigationPositions.size() - 1);
                                                                                        mLinearLayoutManager.scrollToPositionWithOffset(position[0], position[1]);
                                                                                        mNavigationPositions.remove(mNavigationPositions.size()
                                                                                                - 1);
                                                                                    }
                                                                                }
                                                                            });
                                                                        }

                                                                        @Override
                                                                        public void onAnimationEnd(Animation animation) {

                                                                        }

                                                                        @Override
                                                                        public void onAnimationRepeat(Animation animation) {

                                                                        }
                                                                    }
                    );
                    mMissionsRecyclerView.startAnimation(mMoveBackAnimation);

                } else if (loadExtras == 1) {
                    //Animate forward and jump to the pending mission at the
                    //animation end
                    mMoveForwardAnimation.setAnimationListener(new
                                                                       Animation
                                                                               .AnimationListener() {
                                                                           @Override
                                                                           public void onAnimationStart(Animation animation) {

                                                                           }

                                                                           @Override
                                                                           public void onAnimationEnd(Animation animation) {
                                                                               // 0 means no jump is pending. It is reset after use
                                                                               // so the jump happens only once.
                                                                               if (mMissionToJumpTo > 0) {
                                                                                   setListViewSelection(mMissionToJumpTo);
                                                                                   mMissionToJumpTo = 0;
                                                                               }
                                                                           }

                                                                           @Override
                                                                           public void onAnimationRepeat(Animation animation) {

                                                                           }
                                                                       }
                    );
                    mMissionsRecyclerView.startAnimation(mMoveForwardAnimation);

                } else if (loadExtras == 4) {
                    //Replace and keep the cached position
                    mLinearLayoutManager.scrollToPositionWithOffset(mScrollPos, mTop);
                    // The cached scroll is applied before the refresh, reusing the spot saved when
                    // the load began.
                    mRecyclerViewMissionsAdapter.notifyDataSetChanged();

                } else if (loadExtras == 3) {
                    //Replace and scroll to the top
                    mMissionsRecyclerView.scrollToPosition(0);

                    mRecyclerViewMissionsAdapter.notifyDataSetChanged();
                }
            }
        };
    }

    public void loadMissions(final int loadExtras) {
        // Collapses any expanded row first, since its adapter position will not match the new
        // list.
        if (mRecyclerViewMissionsAdapter != null) {
            mRecyclerViewMissionsAdapter.setExpandedRow(RecyclerView
                    .NO_POSITION);
        }

        //Remember list_view_offset
        cacheListViewPosition();

        // The empty-list message is blanked so it doesn't flash during loading. onCompleted sets
        // it back.
        mListViewEmptyText.setText("");
        if (loadExtras == 2 || loadExtras == 1) {
            //Animated loads keep the current views shown

        } else if (loadExtras == 3) {
            //Hide all views while the loader is loading
            showLoadingViews(true);

        } else if (loadExtras == 4) {
            //Hide all views while the loader is loading
            showLoadingViews(true);

        }

        // The scroll position was already cached above, before the list is emptied, so mScrollPos
        // and mTop describe the previous list that loadExtras 4 restores.
        mMissions.clear();
        mRecyclerViewMissionsAdapter.clearAll();

        // Cancels any earlier load still running, so a slower old result cannot overwrite a newer
        // one or run a second observer against the cleared list.
        if (mLoadMissionsSubscription != null) {
            mLoadMissionsSubscription.unsubscribe();
        }

        // The query runs on the io scheduler, and results arrive on the main thread because the
        // observer touches views and adapter state.
        mLoadMissionsSubscription = getLoadMissionsObservable()
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers
                        .mainThread()).subscribe(getLoadMissionsObserver
                        (loadExtras));
    }

    @Override
    public void onDestroy() {
        // Drops queued priority updates so none run after the views and adapter are released
        // below.
        mUpdateMissionPrioritiesHandler.removeCallbacks(mUpdateMissionPrioritiesRunnable);
        if (mLoadMissionsSubscription != null) {
            mLoadMissionsSubscription.unsubscribe();
        }

        // The drag manager is released before the adapter is detached and the wrapper chain
        // released.
        if (mRecyclerViewDragDropManager != null) {
            mRecyclerViewDragDropManager.release();
            mRecyclerViewDragDropManager = null;
        }

        // Detaching the adapter before the wrapped chain is released keeps the view from using a
        // released adapter.
        if (mMissionsRecyclerView != null) {
            mMissionsRecyclerView.setItemAnimator(null);
            mMissionsRecyclerView.setAdapter(null);
            mMissionsRecyclerView = null;
        }

        // Releases every wrapper layer around the base adapter.
        if (mWrappedRecyclerViewMissionsAdapter != null) {
            WrapperAdapterUtils.releaseAll(mWrappedRecyclerViewMissionsAdapter);
            mWrappedRecyclerViewMissionsAdapter = null;
        }
        mRecyclerViewMissionsAdapter = null;
        mLinearLayoutManager = null;
        super.onDestroy();
    }

    /**
     * Resets to the top level with no mission selected. 0 is the "none" value that other checks
     * test for.
     */
    public void clearMissions() {
        mSelectedMissionId = 0;
        mSelectedParentId = 0;
    }

    public void updateHeaderViews() {

        //Header for the children of a parent mission
        if (mSelectedParentId > 0) {
            // Only a positive id means a parent is selected, and 0 means the top-level list. The
            // returned mission is used without a null check.
            Mission mission = mDatabaseAdapter.getMission
                    (mSelectedParentId);
            mSelectedParentTitle = mission.getTitle();
            mSelectedParentDescription = mission.getDescription();

            //Hide Mission List Date Text View
            mListDateText.setVisibility(View.GONE);

            //Set ancestor path
            String ancestorPath = mAncestorPathStringBuilder.toString();
            if (!ancestorPath.matches("")) {
                //Update and show the ancestor path
                mMissionListAncestorText.setVisibility(View.VISIBLE);
                mMissionListAncestorText.setText(ancestorPath);
                TextViewCompat.setTextAppearance(mMissionListAncestorText,
                        R.style.MissionRowAncestorPathNoBackground);
            } else {
                //Hide the ancestor path if nothing to show
                mMissionListAncestorText.setVisibility(View.GONE);
            }

            // counts[0] is shown as the done count and counts[1] as the total, so "Title (3/8)"
            // gives 100*3/8 = 37.5, rounded to 38%.
            int[] counts = mDatabaseAdapter.getMissionChildrenCounts
                    (mSelectedParentId);
            // Title and progress only fade in again when the title or counts differ from what was
            // last shown. Arrays.equals treats a null previous value as different, so the first
            // header always animates.
            if (!mSelectedParentTitle.matches("")) {

                //Animate the text change if the title and/or completed
                //count is different from what it was last time
                if (!mSelectedParentTitle.equals(mLastParentMissionTitle) ||
                        !Arrays.equals(counts, mLastParentMissionCounts)) {
                    // Alpha is reset to 0 before the fade, so each change visibly fades in from
                    // blank.
                    mMissionListTitleText.setAlpha(0.0f);
                    mMissionListTitleText.setVisibility(View.VISIBLE);
                    // When counts[1] is 0 and counts[0] is 0, the float division gives NaN and
                    // Math.round returns 0, so an empty parent shows 0%.
                    int progress = (int) Math.round(100 *
                            (float) counts[0] / (float) counts[1]);

                    String title = mSelectedParentTitle + " (" + counts[0]
                            + "/" + counts[1] + ")";
                    mMissionListTitleText.setText(title);
                    mMissionListTitleText.animate().alpha(1.0f).setDuration
                            (mShortAnimationDuration);

                    //Show mission progress bar layout
                    mParentMissionProgressLayout.setVisibility(View.VISIBLE);

                    mParentMissionProgressBar.setAlpha(0.0f);
                    mParentMissionProgressBar.setVisibility(View.VISIBLE);
                    mParentMissionProgressBar.setProgress(progress);
                    mParentMissionProgressBar.animate().alpha(1.0f)
                            .setDuration(mShortAnimationDuration);

                    mParentMissionProgressText.setAlpha(0.0f);
                    mParentMissionProgressText.setVisibility(View.VISIBLE);
                    mParentMissionProgressText.setText(String.valueOf(progress) +
                            "%");
                    mParentMissionProgressText.animate().alpha(.75f).setDuration(mShortAnimationDuration);
                    // These remembered values are what stop every reload from re-running the fade.
                    mLastParentMissionTitle = mSelectedParentTitle;
                    mLastParentMissionCounts = counts;
                }
            } else {
                //Don't show the title and/or progress if the name is empty
                mMissionListTitleText.setVisibility(View.GONE);
                mParentMissionProgressBar.setVisibility(View.GONE);
                mParentMissionProgressText.setVisibility(View.GONE);
            }

            // Same rule as the title: the description only re-fades when its text changes.
            if (!mSelectedParentDescription.matches("")) {
                //Animate the text change if the description has changed since
                //the last time.
                if (!mSelectedParentDescription.equals
                        (mLastParentMissionDescription)) {

                    //Update mission description text view
                    mMissionListDescriptionText.setAlpha(0.0f);
                    mMissionListDescriptionText.setVisibility(View.VISIBLE);
                    mMissionListDescriptionText.setText
                            (mSelectedParentDescription);
                    mMissionListDescriptionText.animate().alpha(0.54f)
                            .setDuration(mShortAnimationDuration);

                    mLastParentMissionDescription = mSelectedParentDescription;
                }
            } else {
                //Don't show the description if the text is empty
                mMissionListDescriptionText.setVisibility(View.GONE);
            }

            // The listener reads mSelectedParentId when clicked, not when set, so it opens the
            // parent selected at that moment.
            if (mDatabaseAdapter.getMission(mSelectedParentId).hasNotes()) {
                //Show the scratchpad button
                mParentMissionNotesImage.setAlpha(0.0f);
                mParentMissionNotesImage.setVisibility(View.VISIBLE);
                mParentMissionNotesImage.animate().alpha(1.0f).setDuration
                        (mShortAnimationDuration);

                //Add an onClick function to the button
                mParentMissionNotesImage.setOnClickListener(new
                                                                    View.OnClickListener() {

                                                                        @Override
                                                                        public void onClick(View v) {
                                                                            ((MainActivity)
                                                                                    getActivity()).startScratchpadActivity(mSelectedParentId);
                                                                        }
                                                                    }
                );
            } else {
                //Hide the scratchpad button
                mParentMissionNotesImage.setVisibility(View.GONE);
            }
            mListMissionCountText.setVisibility(View.GONE);

        } else {
            //There is no parent mission
            mMissionListAncestorText.setVisibility(View.GONE);
            mMissionListTitleText.setVisibility(View.GONE);
            mMissionListDescriptionText.setVisibility(View.GONE);
            mParentMissionProgressLayout.setVisibility(View.GONE);
            mParentMissionProgressBar.setVisibility(View.GONE);
            mParentMissionProgressText.setVisibility(View.GONE);
            mParentMissionNotesImage.setVisibility(View.GONE);

            // Today and tomorrow both start at midnight in the default time zone. The header shows
            // weekday, month, day and year in the device locale.
            if (mViewDueTodayFilter || mViewTomorrowFilter) {
                mListDateText.setVisibility(View.VISIBLE);
                DateTime dateTime;
                if (mViewDueTodayFilter) {
                    dateTime = new DateTime().withTimeAtStartOfDay();
                } else {
                    dateTime = new DateTime().withTimeAtStartOfDay().plusDays
                            (1);
                }
                Date date = dateTime.toDate();
                SimpleDateFormat simpleDateFormat = new
                        SimpleDateFormat("EEE, MMM d yyyy", Locale
                        .getDefault());
                String formattedListDate = simpleDateFormat.format(date);
                mListDateText.setText(formattedListDate);
            } else {
                //Hide the date text view
                mListDateText.setVisibility(View.GONE);
            }

            if (mViewOverdueFilter || mViewDueTodayFilter || mViewTomorrowFilter) {

                //Calculate the mission count duration
                long duration = 0;
                // The total duration covers every listed mission, completed or not.
                for (Mission mission : mMissions) {
                    duration += mission.getDurationMillis();
                }
                // Hours come from whole-hour division and minutes from the remainder. For example,
                // 5,400,000 ms gives 1 hour and 30 minutes.
                String missionDurationFormatted = String.format(Locale
                                .getDefault(), getString(R.string
                                .duration_format),
                        duration / 3600000L,
                        duration / 60000L % 60);

                //Show the mission count duration text view
                mListMissionCountText.setVisibility(View.VISIBLE);

                StringBuilder headerText = new StringBuilder();
                if (mViewCompletedFilter) {
                    int completedCount = 0;
                    for (Mission mission : mMissions) {
                        if (mission.isCompleted() == 1) {
                            completedCount++;
                        }
                    }
                    int completedPercentage = 0;
                    if (mMissions.size() > 0) {
                        // Integer division rounds down, so 2 of 3 completed shows 66%. The size
                        // check avoids dividing by zero.
                        completedPercentage = completedCount * 100 /
                                mMissions.size();
                    }

                    // Due means listed but not completed.
                    int dueCount = mMissions.size() - completedCount;
                    headerText.append(getResources().getQuantityString(R.plurals
                                    .mission_list_header_viewing_completed_mission_count,
                            completedCount,
                            completedCount));
                    headerText.append(", ");
                    headerText.append(getResources().getQuantityString(R.plurals
                                    .mission_list_header_mission_due_count,
                            dueCount,
                            dueCount));

                    //Append completed percentage
                    if (mMissions.size() > 0) {
                        headerText.append(" (");
                        headerText.append(completedPercentage);
                        headerText.append("%)");
                    }

                } else {
                    if (mViewOverdueFilter) {
                        //Show the oldest due date among the overdue missions
                        if (mMissions.size() > 0) {
                            //Sort missions based on time
                            ArrayList<Mission> sortedMissions = new
                                    ArrayList<>(mMissions);
                            // Sorted ascending by due time, so index 0 is the oldest overdue
                            // mission. A copy is sorted so the displayed order is untouched.
                            Collections.sort(sortedMissions, new Comparator<Mission>() {
                                @Override
                                public int compare(Mission mission1, Mission mission2) {
                                    return mission1.getTimeDue().compareTo(mission2.getTimeDue());
                                }
                            });

                            // The relative text is measured from the start of today, not from the
                            // current time.
                            PrettyTime p = new PrettyTime(new
                                    DateTime().withTimeAtStartOfDay().toDate());
                            long timeDue = sortedMissions.get(0).getTimeDue();
                            String ago = p.format(new DateTime(timeDue
                            ).toDate());

                            String dueDate = DateUtils.formatDateTime(null,
                                    new DateTime(timeDue),
                                    DateUtils.FORMAT_ABBREV_ALL);

                            headerText.append(getString(R.string.overdue_since_duration,
                                    mMissions.size(),
                                    dueDate,
                                    ago));

                        } else {
                            // Reached only for an empty overdue list, so this always shows a count
                            // of 0.
                            headerText.append(getString(R.string
                                            .overdue_count,
                                    mMissions.size()));
                        }
                    } else {
                        //Assume it's due today or due tomorrow (upcoming)
                        headerText.append(getResources().getQuantityString
                                        (R.plurals
                                                .mission_list_header_mission_due_count,
                                        mMissions.size(),
                                        mMissions.size()));

                        // The duration is left off when the missions add up to no time.
                        if (duration > 0) {
                            headerText.append(" (");
                            headerText.append(missionDurationFormatted);
                            headerText.append(")");
                        }
                    }

                    // The completed-today bar uses a percentage from the database and appears at
                    // fixed alpha, without the fade used for parent headers.
                    if (mViewDueTodayFilter) {
                        //Show completed today progress bar (with percentage
                        // inside)
                        int percentageDoneToday = mDatabaseAdapter
                                .getCompletedTodayPercentage();

                        mParentMissionProgressLayout.setVisibility(View
                                .VISIBLE);
                        mParentMissionProgressBar.setVisibility(View
                                .VISIBLE);
                        mParentMissionProgressBar.setAlpha(0.85f);
                        mParentMissionProgressBar.setProgress
                                (percentageDoneToday);

                        mParentMissionProgressText.setVisibility(View
                                .VISIBLE);
                        mParentMissionProgressText.setAlpha(0.85f);
                        mParentMissionProgressText.setText(percentageDoneToday
                                + "%");
                    }
                }
                // For the overdue filter the summary goes in the date line and the count line
                // shows only the total duration. Otherwise the summary goes in the count line.
                if (mViewOverdueFilter) {
                    //Show date text view
                    mListDateText.setVisibility(View.VISIBLE);
                    mListDateText.setText(headerText.toString());
                    mListMissionCountText.setText(missionDurationFormatted);
                } else {
                    mListMissionCountText.setText(headerText.toString());
                }
            } else {
                //Hide the mission count text view
                mListMissionCountText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Does nothing when no action mode is active.
     */
    public void cancelActionMode() {
        if (mActionMode != null) {
            mActionMode.finish();
        }
    }

}
