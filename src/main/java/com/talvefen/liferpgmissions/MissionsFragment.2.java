package com.talvefen.liferpgmissions;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.appcompat.view.ActionMode;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.h6ah4i.android.widget.advrecyclerview.animator.DraggableItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import org.joda.time.DateTime;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class MissionsFragment extends Fragment
        implements BatchEnabledMissionPickerDialogFragment.OnParentMissionSelected {

    /**
     * Indexed by mTabNumber. It also names the per-tab sort preference: tab 4 is "Today", so its
     * key is "sortOptionToday". Code elsewhere tests tabs 1, 4 and 5 by these indices.
     */
    public static String[] TAB_LISTING = {"Plan", "All", "Next", "Overdue", "Today", "Tomorrow"};

    static final String PREF_KEY_SHOW_ROW_OVERFLOW_MENU = "showRowOverflowMenu";

    LinearLayout mMissionListContainerLayout;
    public LinearLayoutManager mLinearLayoutManager;
    public RecyclerView mMissionsRecyclerView;
    public RecyclerViewMissionsAdapter mRecyclerViewMissionsAdapter;
    private RecyclerViewDragDropManager mRecyclerViewDragDropManager;
    private ActionMode mActionMode;
    private RecyclerView.Adapter mWrappedRecyclerViewMissionsAdapter;
    SlideInOutRightAnimator mSlideOutRightAnimator;
    SlideInOutLeftAnimator mSlideOutLeftAnimator;
    public ArrayList<Mission> mMissions = new ArrayList<>();
    private DatabaseAdapter mDatabaseAdapter;
    private TextView mMissionListAncestorText;
    private TextView mMissionListTitleText;
    private TextView mMissionListDescriptionText;
    private TextView mMissionListHeaderSkillText;
    private TextView mMissionListHeaderSortText;
    private TextView mListDateText;
    private TextView mListMissionCountText;
    private ProgressBar mProgressCircle;
    SharedPreferences mSharedPreferences;
    ProgressBar mParentMissionProgressBar;
    TextView mParentMissionProgressText;
    LinearLayout mParentMissionProgressLayout;
    ImageView mParentMissionNotesImage;
    private String mSelectedParentTitle;
    long mSelectedParentId;
    private String mSelectedParentDescription;
    boolean mShowOverflowMenuInRows;
    private boolean mIsEnergySortingEnabled;
    private boolean mIsEnergyBarEnabled;
    public String mSortOption;

    public boolean mViewCompletedFilter;
    private boolean mViewOverdueFilter;
    private boolean mViewDueTodayFilter;
    private boolean mViewEverythingFilter;

    private TextView mListViewEmptyText;
    public int mTabNumber;
    public String mSelectedSkill;
    private String mSkillAllString;

    /**
     * Bound to the looper of the thread that constructs the fragment. It is used to pause and
     * resume energy resorting around action mode.
     */
    Handler mUpdateMissionPrioritiesHandler = new Handler();

    /**
     * Saved and restored under "navPositions".
     */
    ArrayList<int[]> mNavigationPositions = new ArrayList<>();



    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState){

        View rootView = inflater.inflate(R.layout.fragment_missions, container, false);
        setHasOptionsMenu(true);

        mMissionListContainerLayout = (LinearLayout) rootView.findViewById(R.id.missionsListContainerLayout);
        mMissionListAncestorText = (TextView) rootView.findViewById(R.id.missionListParentAncestorsText);
        mMissionListTitleText = (TextView) rootView.findViewById(R.id.missionListTitleText);
        mMissionListDescriptionText = (TextView) rootView.findViewById(R.id.missionListDescriptionText);
        mMissionListHeaderSkillText = (TextView) rootView.findViewById(R.id.missionListSkillText);
        mMissionListHeaderSortText = (TextView) rootView.findViewById(R.id.missionListSortText);
        mListDateText = (TextView) rootView.findViewById(R.id.listDateText);
        mListMissionCountText = (TextView) rootView.findViewById(R.id.listMissionCount);
        mListViewEmptyText = (TextView) rootView.findViewById(R.id.emptyTextView);
        mProgressCircle = (ProgressBar) rootView.findViewById(R.id.missionsProgressCircle);


        // setup RecyclerView
        mMissionsRecyclerView = (RecyclerView) rootView.findViewById(R.id.missionsRecyclerView);
        //setting to null to prevent even the change related item animations
        mMissionsRecyclerView.setItemAnimator(null);

        mLinearLayoutManager = new LinearLayoutManager(getActivity());
        // drag and drop manager
        mRecyclerViewDragDropManager = new RecyclerViewDragDropManager();
        mRecyclerViewDragDropManager.setDraggingItemShadowDrawable(
                (NinePatchDrawable) ContextCompat.getDrawable(getActivity(), R.drawable.material_shadow_z3_xxhdpi));
        mMissionsRecyclerView.setLayoutManager(mLinearLayoutManager);

        mMissionsRecyclerView.addItemDecoration(new HorizontalDividerItemDecoration.Builder(getActivity())
                .showLastDivider()
                .positionInsideItem(false)
                .build());

        // The adapter takes mTabNumber here, so the tab must be set before the view is created.
        mRecyclerViewMissionsAdapter = new RecyclerViewMissionsAdapter(getActivity(), mMissions, mTabNumber, mMissionsRecyclerView);
        mRecyclerViewMissionsAdapter.mMissionsFragment = this;
        mRecyclerViewMissionsAdapter.mEmptyTextView = mListViewEmptyText;
        // The drag-and-drop wrapper expects stable ids from the wrapped adapter.
        mRecyclerViewMissionsAdapter.setHasStableIds(true);

        // wrap for dragging
        mWrappedRecyclerViewMissionsAdapter = mRecyclerViewDragDropManager.createWrappedAdapter(
                mRecyclerViewMissionsAdapter);

        // The list is given the wrapped adapter, not the raw one, so drag events reach the drag
        // manager.
        mMissionsRecyclerView.setAdapter(mWrappedRecyclerViewMissionsAdapter);

        mSlideOutRightAnimator = new SlideInOutRightAnimator(mMissionsRecyclerView);
        mSlideOutRightAnimator.setSupportsChangeAnimations(false);
        // Zero add duration means inserted rows appear at once. Only removals slide.
        mSlideOutRightAnimator.setAddDuration(0);
        mSlideOutLeftAnimator = new SlideInOutLeftAnimator(mMissionsRecyclerView);
        mSlideOutLeftAnimator.setSupportsChangeAnimations(false);
        mSlideOutLeftAnimator.setAddDuration(0);

        // Attached after the wrapped adapter is set on the list.
        mRecyclerViewDragDropManager.attachRecyclerView(mMissionsRecyclerView);

        mRecyclerViewDragDropManager.setOnItemDragEventListener(new RecyclerViewDragDropManager.OnItemDragEventListener() {
            private DraggableItemAnimator draggableItemAnimator = new DraggableItemAnimator();
            boolean wasExpanded;

            @Override
            public void onItemDragStarted(int i) {
                // Recorded at drag start because the expanded row index no longer matches once
                // rows move. onCompleted uses it to put the expansion on the new position.
                wasExpanded = mRecyclerViewMissionsAdapter.mExpandedRow == i;
                // The drag animator is active only while dragging. onItemDragFinished sets the
                // animator back to null, so other list changes stay unanimated.
                mMissionsRecyclerView.setItemAnimator(draggableItemAnimator);
                MainActivity mainActivity = (MainActivity) getActivity();
                // The FAB is hidden for the whole drag and shown again only if it was being shown.
                if (mainActivity.mIsShowingFAB){
                    mainActivity.mFloatingActionButton.hide(true);
                }
            }

            @Override
            public void onItemDragPositionChanged(int i, int i1) {

            }

            @Override
            public void onItemDragMoveDistanceUpdated(int i, int i1) {

            }

            @Override
            public void onItemDragFinished(int i, int i1, boolean b) {
                mMissionsRecyclerView.setItemAnimator(null);

                // Changing relative position only when moved to different position
                if (i != i1) {

                    // Selections are kept by adapter position, so any open action mode is closed
                    // before positions change.
                    if (mActionMode != null) {
                        mActionMode.finish();
                    }

                    // Both missions are read before the list is changed, so endMission is whatever
                    // sat at the drop position before the move.
                    Mission startMission = mMissions.get(i);
                    Mission endMission = mMissions.get(i1);

                    // Removing first and then inserting at i1 gives the same order RecyclerView
                    // expects from notifyItemMoved(i, i1). For example, A,B,C,D with 0 to 2
                    // becomes B,C,A,D.
                    mMissions.remove(i);
                    mMissions.add(i1, startMission);

                    mRecyclerViewMissionsAdapter.notifyItemMoved(i, i1);

                    // Update relativePositions of the missions in database according to dragging changes
                    applyNewRelativePosition(startMission, endMission, i1, wasExpanded);
                }
                MainActivity mainActivity = (MainActivity) getActivity();
                if (mainActivity.mIsShowingFAB){
                    mainActivity.mFloatingActionButton.show(true);
                }
            }
        });

        ItemClickSupport.addTo(mMissionsRecyclerView).setOnItemClickListener(
                new ItemClickSupport.OnItemClickListener() {
                    @Override
                    public void onItemClicked(RecyclerView recyclerView, int position, View v) {
                        // -1 means the clicked view no longer has an adapter position.
                        if (position == -1) return;
                        // open the sublevel of a mission with children, otherwise expand/collapse the row
                        if (mMissions.get(position).mHasChildren) {

                            if (mActionMode != null) {
                                mActionMode.finish();
                            }

                            openSublevel(mMissions.get(position), v);
                        } else {
                            RecyclerViewMissionsAdapter.ViewHolder viewHolder = (RecyclerViewMissionsAdapter.ViewHolder)
                                    recyclerView.getChildViewHolder(v);
                            // since it has no children expand/collapse mission row
                            viewHolder.resizeRow(v);
                        }
                    }
                });

        // Setup long click listener
        ItemClickSupport.addTo(mMissionsRecyclerView).setOnItemLongClickListener(
                new ItemClickSupport.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClicked(RecyclerView recyclerView, int position, View v) {

                        // The selection is toggled before the count is checked, so the count
                        // already includes this long click.
                        mRecyclerViewMissionsAdapter.toggleSelection(position);

                        if (mActionMode != null) {
                            // While a mode is active, a long click only toggles a row. Deselecting
                            // the last row ends the mode.
                            if (mRecyclerViewMissionsAdapter.getSelectedItemCount() == 0) {
                                mActionMode.finish();
                            } else {
                                mActionMode.setTitle(String.valueOf(
                                        mRecyclerViewMissionsAdapter.getSelectedItemCount()));
                            }
                            return true;
                        }

                        // Start the CAB; mActionMode is set in onCreateActionMode()
                        ((MainActivity) (getActivity())).startSupportActionMode(new ActionMode.Callback() {
                            private int initialStatusBarColor;

                            // Called when the action mode is created; startActionMode() was called
                            @Override
                            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                                // Inflate a menu resource providing context menu items

                                if (Build.VERSION.SDK_INT >= 21) {
                                    // The current status bar color is saved so onDestroyActionMode
                                    // can restore it. The status bar color API exists only from
                                    // API 21.
                                    initialStatusBarColor = getActivity().getWindow().getStatusBarColor();
                                    getActivity().getWindow().setStatusBarColor(Utils.getColorFromAttributes(getActivity(),
                                            R.style.AppTheme, R.attr.colorActionModeStatusBar));
                                }

                                mActionMode = mode;
                                MenuInflater inflater = mode.getMenuInflater();
                                inflater.inflate(R.menu.actions_multi, menu);
                                //If current tab is Today, do not show "Today" option in context menu
                                MenuItem todayItem = menu.findItem(R.id.reschedule_today);
                                todayItem.setVisible(mTabNumber != 4);
                                //If current tab is tomorrow, do not show "Tomorrow" option in context menu
                                MenuItem tomorrowItem = menu.findItem(R.id.reschedule_tomorrow);
                                tomorrowItem.setVisible(mTabNumber != 5);

                                //Stop mission energy sorted list from resorting while moving missions using context menu
                                if (mIsEnergyBarEnabled && mIsEnergySortingEnabled) {
                                    mUpdateMissionPrioritiesHandler.removeCallbacks(mUpdateMissionPrioritiesRunnable);
                                }

                                //Show day of week in context menu for Today and Tomorrow options
                                String todayTitle = todayItem.getTitle().toString();
                                String tomorrowTitle = tomorrowItem.getTitle().toString();
                                // "EE" gives the short weekday name in the device locale, appended
                                // to the Today and Tomorrow titles.
                                SimpleDateFormat simpleDateformat = new SimpleDateFormat("EE", Locale.getDefault());

                                DateTime nowDateTime = new DateTime();
                                String todayDay = simpleDateformat.format(nowDateTime.getMillis());
                                String tomorrowDay = simpleDateformat.format(nowDateTime.plusDays(1).getMillis());

                                todayItem.setTitle(todayTitle + " (" + todayDay + ")");
                                tomorrowItem.setTitle(tomorrowTitle + " (" + tomorrowDay + ")");


                                return true;
                            }

                            // Called when user selects a contextual menu item
                            @Override
                            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

                                // Keyed by adapter position. Positions that were never set read as
                                // false.
                                SparseBooleanArray selectedItems = mRecyclerViewMissionsAdapter.mSelectedItems;


                                // Creating mission List to pass in method arguments
                                ArrayList<Mission> selectedMissions = new ArrayList<>();
                                // Walking mMissions keeps selectedMissions and missionIds in list
                                // order.
                                for (int i = 0; i < mMissions.size(); i++) {
                                    if (selectedItems.get(i)) {
                                        selectedMissions.add(mMissions.get(i));
                                    }
                                }
                                long[] missionIds = new long[selectedMissions.size()];
                                for(int i=0; i<selectedMissions.size(); i++){
                                    missionIds[i] = selectedMissions.get(i).getId();
                                }

                                switch (item.getItemId()) {
                                    case R.id.reschedule_remove_date:
                                        rescheduleMissions(selectedMissions, 1, -1);
                                        return false;
                                    case R.id.reschedule_today:
                                        rescheduleMissions(selectedMissions, 1, 0);
                                        return true;
                                    case R.id.reschedule_tomorrow:
                                        rescheduleMissions(selectedMissions, 1, 1);
                                        return true;
                                    case R.id.reschedule_next_rep:
                                        rescheduleMissions(selectedMissions, 5, 0);
                                        return true;
                                    case R.id.reschedule_one_week:
                                        rescheduleMissions(selectedMissions, 2, 1);
                                        return true;
                                    case R.id.reschedule_one_month:
                                        rescheduleMissions(selectedMissions, 3, 1);
                                        return true;

                                    case R.id.reschedule_set_date:
                                        showSetDateDialog(selectedMissions);
                                        return true;
                                    case R.id.action_set_skills:
                                        setMissionSkills(missionIds);
                                        return true;
                                    case R.id.action_reparent:
                                        moveMissions(missionIds);
                                        return true;
                                    case R.id.action_reschedule:
                                        //schedule missions action menu item clicked
                                        return true;
                                    default:
                                        return false;
                                }

                            }

                            // Called when the user exits the action mode
                            @Override
                            public void onDestroyActionMode(ActionMode mode) {
                                // Cleared first so the next long click starts a new action mode
                                // instead of toggling inside a finished one.
                                mActionMode = null;

                                if (Build.VERSION.SDK_INT >= 21) {
                                    getActivity().getWindow().setStatusBarColor(initialStatusBarColor);
                                }

                                // The selection clear and the energy resort are posted, so they
                                // run after this destroy callback returns rather than inside it.
                                new Handler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        mRecyclerViewMissionsAdapter.clearSelections();

                                        //Resume mission energy list resort after menu use
                                        if (mIsEnergyBarEnabled && mIsEnergySortingEnabled) {
                                            mUpdateMissionPrioritiesHandler.post(mUpdateMissionPrioritiesRunnable);
                                        }
                                    }
                                });

                            }

                            @Override
                            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                                // Returning false tells the framework the menu was not changed.
                                return false;
                            }
                        });

                        // mActionMode is non-null here only because onCreateActionMode assigns it
                        // while startSupportActionMode runs.
                        mActionMode.setTitle(String.valueOf(mRecyclerViewMissionsAdapter.getSelectedItemCount()));

                        return true;
                    }
                });

        mParentMissionProgressBar = (ProgressBar) rootView.findViewById(R.id.parentMissionProgressBar);
        // mutate() keeps the color filter off other progress bars that share this drawable's
        // state.
        mParentMissionProgressBar.getProgressDrawable().mutate().setColorFilter(ContextCompat.getColor(getActivity(), R.color.missionsListHeaderProgressBarColor), PorterDuff.Mode.SRC_IN);

        mParentMissionProgressText = (TextView) rootView.findViewById(R.id.parentMissionPercentageText);
        mParentMissionProgressLayout = (LinearLayout) rootView.findViewById(R.id.parentMissionProgressLayout);
        mParentMissionNotesImage = (ImageView) rootView.findViewById(R.id.missionListHeaderNotesImage);

        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Row overflow menus are off unless the preference was set.
        mShowOverflowMenuInRows = mSharedPreferences.getBoolean(PREF_KEY_SHOW_ROW_OVERFLOW_MENU, false);

        return rootView;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (mSharedPreferences != null){
            // The sort option is stored per tab, keyed by the tab's name.
            String sortOption = mSharedPreferences.getString("sortOption" + TAB_LISTING[mTabNumber], null);

            if (sortOption == null) {
                //Default to priority, except time created for tab 1 (All missions)
                mSortOption = mTabNumber == 1 ? "timeCreated" : "priority"; //Set default sortOption
                saveSortOption();
            } else {
                mSortOption = sortOption;
            }
        }

        if (mSelectedSkill == null) {
            mSelectedSkill = mSkillAllString;
            mMissionListHeaderSkillText.setVisibility(View.GONE);
        }

        // Saved instance state overrides the preference-derived sort option and the skill set just
        // above.
        if (savedInstanceState != null) {
            // A parent is restored only for ids above 0. getLong returns 0 when the key is absent,
            // which leaves the top-level list.
            if (savedInstanceState.getLong("activeParentId") > 0) {
                mSelectedParentId = savedInstanceState.getLong("activeParentId");
                mSelectedParentTitle = savedInstanceState.getString("activeParentTitle");
                mSelectedParentDescription = savedInstanceState.getString("activeParentDescription");
            }
            mViewEverythingFilter = savedInstanceState.getBoolean("viewEverything");
            mViewDueTodayFilter = savedInstanceState.getBoolean("viewDueToday");
            mViewOverdueFilter = savedInstanceState.getBoolean("viewOverdue");
            mViewCompletedFilter = savedInstanceState.getBoolean("viewCompleted");
            mSelectedSkill = savedInstanceState.getString("selectedSkill");
            mSortOption = savedInstanceState.getString("sortOption");

            // Restores the list saved under "navPositions". The cast is unchecked.
            mNavigationPositions = (ArrayList<int[]>) savedInstanceState.getSerializable("navPositions");
        }

        // mSharedPreferences is assigned in onCreateView, which runs before this method.
        boolean isEnergyBarEnabled = mSharedPreferences.getBoolean("showLifeBar", false);
        boolean isEnergySortingEnabled = mSharedPreferences.getBoolean("enableEnergySorting", false);
        mIsEnergyBarEnabled = isEnergyBarEnabled;
        mIsEnergySortingEnabled = isEnergySortingEnabled;


        // Change padding of parent progress display if today is shown
        if (mViewDueTodayFilter) {
            int progessLayoutTopPadding = getResources().getDimensionPixelSize(R.dimen.view_today_completion_progress_bar_top_padding);
            mParentMissionProgressLayout.setPadding(0, progessLayoutTopPadding, 0, 0);
        } else {
            if (mTabNumber == 4) {
                if (mSelectedParentId > 0) {
                    mParentMissionProgressLayout.setPadding(0, 0, 0, 0);
                }
            }
        }
    }


    private void applyNewRelativePosition(final Mission startMission, final Mission endMission, final
    int adapterPositionMoveTo, final boolean expandAfterMove) {

        // Read before the database update is queued, so onNext hands over the value endMission had
        // when the drop happened.
        final long newRelativePositionOfMissionStart = endMission.getRelativePosition();

        // Update relativePositions of the missions according to dragging changes
        Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {

                // Runs on the io scheduler. The callbacks below run on the main thread.
                mDatabaseAdapter.updateRelativePosition(startMission, endMission);

                subscriber.onNext(true);
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Boolean>() {

                    // Runs after onNext and only if the update emitted no error. In that case
                    // onCompleted is skipped and the expanded row is left unchanged.
                    @Override
                    public void onCompleted() {
                        // Once the relativePositions are updated, keep the row expanded if it was expanded before
                        if (expandAfterMove) {
                            // Notify adapter that this row was expanded and has now changed position
                            mRecyclerViewMissionsAdapter.setExpandedRow(adapterPositionMoveTo);
                        } else {
                            // row has not been expand, so reset mExpandedRow value
                            mRecyclerViewMissionsAdapter.setExpandedRow(-1);
                        }


                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(Boolean updateSuccess) {
                        // Pass copies of the moved missions so the activity can keep list item positions in sync
                        Mission startMissionCopy = new Mission();
                        startMissionCopy.setId(startMission.getId());
                        startMissionCopy.setRelativePosition(startMission.getRelativePosition());
                        Mission endMissionCopy = new Mission();
                        endMissionCopy.setId(endMission.getId());
                        endMissionCopy.setRelativePosition(endMission.getRelativePosition());
                        ((MainActivity) getActivity()).updateMissionPositions(startMissionCopy, endMissionCopy, newRelativePositionOfMissionStart);

                    }
                });
    }

    /**
     * Shifts the cached relative positions so mMissions matches the database after a drag. The
     * bounds are read from startMission and endMission on every pass of the loop, so they must not
     * be objects held in mMissions, or the first shift would move the range mid-loop.
     */
    public void updateMissionPositions(Mission startMission, Mission endMission, long newRelativePosition) {

        // Shift relative positions of the mission list items (mMissions) between the start and end of the move
        for (Mission mission : mMissions) {

            // Moving up, e.g. start 5 and end 2: items at 2..5 become 3..6, then the start item
            // gets newRelativePosition. When both values are equal, neither branch shifts
            // anything.
            if (startMission.getRelativePosition() > endMission.getRelativePosition()) {
                if (mission.getRelativePosition() >= endMission.getRelativePosition() &&
                        mission.getRelativePosition() <= startMission.getRelativePosition()) {
                    mission.setRelativePosition(mission.getRelativePosition() + 1);
                }
            } else {
                // Moving down, e.g. start 2 and end 5: items at 2..5 become 1..4, then the start
                // item gets newRelativePosition.
                if (startMission.getRelativePosition() < endMission.getRelativePosition() &&
                        mission.getRelativePosition() >= startMission.getRelativePosition() &&
                        mission.getRelativePosition() <= endMission.getRelativePosition()) {

                    mission.setRelativePosition(mission.getRelativePosition() - 1);
                }
            }
            // This runs after the shift on purpose, so the moved mission ends on
            // newRelativePosition whatever the shift did to it. getId() is compared with equals,
            // not ==.
            if (mission.getId().equals(startMission.getId())) {
                mission.setRelativePosition(newRelativePosition);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loadMissions(4);
    }



}
