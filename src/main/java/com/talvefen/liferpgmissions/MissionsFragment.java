package com.talvefen.liferpgmissions;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import java.util.ArrayList;
import java.util.HashMap;
import rx.Subscription;
import android.graphics.PorterDuff;
import android.graphics.drawable.NinePatchDrawable;
import android.preference.PreferenceManager;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.ViewGroup;
import androidx.core.content.ContextCompat;
import com.h6ah4i.android.widget.advrecyclerview.animator.DraggableItemAnimator;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;
import java.text.SimpleDateFormat;
import java.util.Locale;
import org.joda.time.DateTime;
import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.util.Log;
import androidx.core.view.MenuItemCompat;
import java.util.Collections;
import java.util.Comparator;
import androidx.core.widget.TextViewCompat;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import net.danlew.android.joda.DateUtils;
import org.ocpsoft.prettytime.PrettyTime;
import rx.Observer;
import android.widget.Toast;
import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.support.PersistableBundleCompat;
import com.google.android.gms.maps.model.LatLng;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.listeners.ActionClickListener;
import com.nispok.snackbar.listeners.EventListenerAdapter;
import java.text.NumberFormat;
import java.util.Random;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.LocalDate;
import android.view.HapticFeedbackConstants;
import androidx.fragment.app.FragmentActivity;
import com.fourmob.datetimepicker.date.DatePickerDialog;
import java.util.Calendar;
import android.content.DialogInterface;
import android.widget.SeekBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;

/**
 * Implements the picker callback so that a batch move chosen in
 * BatchEnabledMissionPickerDialogFragment comes back to onParentMissionSelected; moveMissions
 * registers this fragment as the dialog's target for that purpose.
 */
public class MissionsFragment extends Fragment
        implements BatchEnabledMissionPickerDialogFragment.OnParentMissionSelected {

    /**
     * Navigation modes passed to loadMissions and then to getLoadMissionsObserver, which uses them
     * to decide the animation and scroll position after the list is replaced. loadMissions also
     * shows the loading spinner only for NAV_RELOAD and NAV_REFRESH, keeping the old rows visible
     * for the animated forward and back modes.
     */
    public static final int NAV_FORWARD = 1;
    public static final int NAV_BACK = 2;
    public static final int NAV_RELOAD = 3;
    public static final int NAV_REFRESH = 4;

    /**
     * Tab indices; they equal the "num" argument given to newInstance and index both TAB_LISTING
     * and MainActivity.TAB_TITLES, so changing them changes which per-tab sort preference and
     * search hint a tab uses.
     */
    public static final int TAB_PLAN = 0;
    public static final int TAB_ALL = 1;
    public static final int TAB_NEXT = 2;
    public static final int TAB_OVERDUE = 3;
    public static final int TAB_TODAY = 4;
    public static final int TAB_TOMORROW = 5;

    /**
     * Suffixes for the per-tab preference key "sortOption" plus the tab name; there has to be an
     * entry for each tab index because saveSortOption, onViewCreated and the menu handlers index
     * this array directly with mTabNumber.
     */
    public static String[] TAB_LISTING = new String[]{"Plan", "All", "Next", "Overdue", "Today",
            "Tomorrow"};

    /**
     * Sort option keys held in mSortOption, saved in preferences and used as keys of
     * mSortOptionsCheckboxes. The comparators in getLoadMissionsObservable and sortList and the
     * switch in updateSortHeader compare against the same string literals rather than these
     * constants, so a changed value has to be changed in all those places. Paired keys such as
     * "name" and "nameDesc" map to one menu item whose second tap flips the direction.
     */
    public static final String SORT_BY_NAME = "name";
    public static final String SORT_BY_NAME_DESC = "nameDesc";
    public static final String SORT_BY_LAST_WORKED_ON = "lastWorkedOn";
    public static final String SORT_BY_LAST_WORKED_ON_ASC = "lastWorkedOnAsc";
    public static final String SORT_BY_XP = "xp";
    public static final String SORT_BY_XP_ASC = "xpAsc";
    public static final String SORT_BY_MANUAL_ORDER = "sortByManualOrder";
    public static final String SORT_BY_CREATED = "timeCreated";
    public static final String SORT_BY_CREATED_EARLIER = "timeCreatedEarlier";
    public static final String SORT_BY_DUE_DATE = "dueDate";
    public static final String SORT_BY_DUE_DATE_EARLIER = "dueDateEarlier";
    public static final String SORT_BY_DURATION_ASC = "durationAsc";
    public static final String SORT_BY_DURATION_DESC = "durationDesc";
    public static final String SORT_BY_DIFFICULTY = "difficulty";
    /**
     * This value begins with a space; the menu map, both comparators, updateSortHeader, the
     * difficulty menu handler and tuneMissionParametersFromList all use the same spaced literal,
     * and saved preferences may already hold it, so the space has to stay for those matches to
     * succeed.
     */
    public static final String SORT_BY_DIFFICULTY_DESC = " difficultyDesc";
    public static final String SORT_BY_COMPLETED_EARLIER = "timeCompletedEarlier";
    public static final String SORT_BY_COMPLETED = "timeCompleted";
    public static final String SORT_BY_UPDATED_EARLIER = "timeUpdatedEarlier";
    public static final String SORT_BY_UPDATED = "timeUpdated";
    public static final String SORT_BY_FEAR_ASC = "sortByFearAsc";
    public static final String SORT_BY_FEAR_DESC = "sortByFearDesc";
    public static final String SORT_BY_REWARD_ASC = "sortByRewardAsc";
    public static final String SORT_BY_REWARD_DESC = "sortByRewardDesc";
    public static final String SORT_BY_URGENCY = "urgency";
    public static final String SORT_BY_URGENCY_ASC = "urgencyAsc";
    /**
     * Priority is also the default sort for every tab except All, and the Next tab always loads
     * with it regardless of the saved choice.
     */
    public static final String SORT_BY_SUGGESTED = "priority";
    public static final String SORT_BY_SHUFFLE = "shuffle";

    /**
     * Actions for repositionMission: move the chosen row to the start or to the end of the list.
     */
    public static final int SEND_TO_TOP = 1;
    public static final int SEND_TO_BOTTOM = 2;

    /**
     * Units understood by the rescheduleMission overloads and rescheduleMissions. NEXT_REP ignores
     * the amount and asks calculateNextMissionRepetition instead; several checks compare the
     * reschedule option against the literal 5, which is this value.
     */
    public static final int DAYS = 1;
    public static final int WEEKS = 2;
    public static final int MONTHS = 3;
    public static final int YEARS = 4;

    public static final int NEXT_REP = 5;

    /**
     * Directions for animateRow and batchAnimateRow; ANIMATE_RIGHT selects mSlideOutRightAnimator
     * and any other value the left one. Reschedules pick right when the new due time is later than
     * the old one.
     */
    public static final int ANIMATE_RIGHT = 1;
    public static final int ANIMATE_LEFT = 2;

    public static final int REMOVE_ANIMATOR_DELAY = 500;
    public static final long ANIMATE_ROW_TRANSLATION_DURATION = 100;
    public static final long ANIMATE_ROW_HEIGHT_DURATION = 100;

    /**
     * Tab index read from the "num" argument in onCreate; it drives the filters, the default sort,
     * which menu entries are visible, how headers are drawn and how reschedules refresh the list.
     */
    public int mTabNumber;

    // Keys for outState argument in onSaveInstanceState()
    private static final String STATE_MISSIONS = "missions";
    /**
     * onViewCreated reads the saved bundle back with literal strings rather than these constants,
     * so those literals have to stay equal to these values.
     */
    private static final String STATE_NAV_POSITIONS = "navPositions";
    private static final String STATE_VIEW_EVERYTHING = "viewEverything";
    private static final String STATE_VIEW_DUE_TODAY = "viewDueToday";
    private static final String STATE_VIEW_OVERDUE = "viewOverdue";
    private static final String STATE_VIEW_COMPLETED = "viewCompleted";
    private static final String STATE_SORT_OPTION = "sortOption";
    private static final String STATE_RECYCLER_VIEW = "stateRecyclerView";
    private static final String STATE_SELECTED_SKILL = "selectedSkill";
    private static final String STATE_ACTIVE_PARENT_ID = "activeParentId";
    private static final String STATE_ACTIVE_PARENT_TITLE = "activeParentTitle";
    private static final String STATE_ACTIVE_PARENT_DESCRIPTION = "activeParentDescription";

    /**
     * Static time of the last back press that showed the exit toast; onBackPressed lets the
     * activity handle back only when the next press comes within 2000 ms of it. Being static, it
     * is shared by every tab instance.
     */
    private static long mBackPressed;
    /**
     * Platform short animation time set in onCreate and used for the header fade-ins; the other
     * field records the last menu built.
     */
    private int mShortAnimationDuration, mLastCreatedOptionsMenu;
    private Menu mMenu;
    private Animation mMoveForwardAnimation, mMoveBackAnimation, mSlideOutRightAnimation,
            mFadeOutAnimation;
    private Menu mMainMenu;
    SharedPreferences mSharedPreferences;
    SlideInOutLeftAnimator mSlideOutLeftAnimator;
    SlideInOutRightAnimator mSlideOutRightAnimator;
    private boolean mShowColorsInMissionRows;
    /**
     * Position picked by the random mission action; setSkill puts it back to 0 when the skill
     * filter changes.
     */
    private int mCheckedItemPosition;
    private Mission mSelectedMission;
    private String mSelectedParentDescription;
    private long mSelectedMissionId;
    /**
     * Non-null only while the contextual multi-select bar is shown: set in onCreateActionMode and
     * cleared in onDestroyActionMode. onResume only starts the energy re-ranking while it is null,
     * and several actions finish it before positions change.
     */
    private ActionMode mActionMode;

    private String mSkillAllString, mSkillNoneString;
    private boolean mIsEnergyBarEnabled;
    private boolean mIsEnergySortingEnabled;
    private ProgressBar mProgressCircle;

    private String TAG = "MissionsFragment";
    /**
     * The list the adapter shows; this instance is handed to the adapter's constructor in
     * onCreateView and is only ever cleared and refilled, never reassigned, so the adapter and
     * this fragment keep pointing at the same list.
     */
    public ArrayList<Mission> mMissions = new ArrayList<>();
    private MissionListCallbacks mCallbacks;
    protected String mLastParentMissionTitle;
    protected String mLastParentMissionDescription;
    /**
     * Current search text; passed into each database query and updated on every keystroke by
     * onQueryTextChange.
     */
    protected String mSearchQuery = "";
    private MenuItem mShowCompletedMenuItem;
    private MenuItem mViewCompletedMenuItem;
    private MenuItem mViewEverythingMenuItem;
    private MenuItem mViewDueTodayMenuItem;
    private MenuItem mViewOverdueMenuItem;
    private MenuItem mSearchMenuItem;
    public RecyclerView mMissionsRecyclerView;
    private DatabaseAdapter mDatabaseAdapter;
    /**
     * Built on the IO thread during each load by getParentAncestors: mAncestorPath holds ancestor
     * titles root first and the builder joins them with "/" for the header drawn by
     * updateHeaderViews.
     */
    StringBuilder mAncestorPathStringBuilder;
    ArrayList<String> mAncestorPath;
    LinearLayout mMissionListContainerLayout;
    boolean mShowParentName;
    private TextView mMissionListAncestorText;
    private TextView mMissionListTitleText;
    private TextView mMissionListDescriptionText;
    private TextView mListViewEmptyText;
    LinearLayout mParentMissionProgressLayout;
    TextView mParentMissionProgressText;
    ProgressBar mParentMissionProgressBar;
    ImageView mParentMissionNotesImage;
    private TextView mListMissionCountText;
    private TextView mMissionListHeaderSkillText;
    private TextView mMissionListHeaderSortText;
    private TextView mListDateText;
    int SDK = android.os.Build.VERSION.SDK_INT;
    int JELLY_BEAN = Build.VERSION_CODES.JELLY_BEAN;
    /**
     * Skill filter passed to the query; it is compared to mSkillAllString and mSkillNoneString to
     * decide the skill header. Null until onViewCreated sets it to the "all" string when nothing
     * was set earlier.
     */
    public String mSelectedSkill;
    public LinearLayoutManager mLinearLayoutManager;
    private RecyclerViewDragDropManager mRecyclerViewDragDropManager;
    /**
     * Id of the parent whose children are listed; 0 means the top level. It changes the query,
     * which date filters apply, the header layout and how back navigation behaves.
     */
    long mSelectedParentId;
    /**
     * When true, completed missions are included in the query and the completion-time sort entry
     * is shown; choosing a completion-time sort forces it on during the next load.
     */
    public boolean mViewCompletedFilter;
    private MenuItem mSortByCompletedDateOption;
    /**
     * Scroll position and pixel offset of the first visible row, written by cacheListViewPosition
     * and read back by NAV_REFRESH loads and restoreListViewPosition.
     */
    int mPosition;
    int mScrollPos;
    /**
     * Maps every sort key to its menu item; both keys of a pair point to one item. It is filled
     * only in onCreateOptionsMenu, so before the menu exists it is empty and selectSortOption
     * changes nothing.
     */
    HashMap<String, MenuItem> mSortOptionsCheckboxes = new HashMap<>();
    MediaPlayer mMediaPlayer;
    private String mSelectedParentTitle;
    /**
     * Current sort key; per-tab value from preferences unless instance state or a menu choice has
     * replaced it.
     */
    public String mSortOption;
    private boolean mViewEverythingFilter;
    private boolean mViewDueTodayFilter;
    private boolean mViewOverdueFilter;
    private boolean mViewTomorrowFilter;
    boolean mSortingByPriority;
    boolean mHideDueDateView;
    /**
     * Cleared on the IO thread at the start of each load and set on the main thread when the load
     * completes; volatile so both threads see the latest value. onBackPressed consumes back
     * presses while it is false.
     */
    volatile boolean mMissionsLoaded = false;

    /**
     * Ids already added to the ancestor path during one walk; getParentAncestors stops at a
     * repeated id so parent links that loop back cannot recurse forever.
     */
    ArrayList<Long> mNodesAlreadyVisited;
    int mTop;
    private long mLastPositionId;
    Handler mLoadMissionsHandler = new Handler();
    /**
     * Stack of {first visible position, top offset} pairs: openSublevel pushes one before going
     * down a level and a NAV_BACK load pops the last one to restore the scroll spot.
     * setParentMission clears it, and it is saved in the instance state as a Serializable.
     */
    ArrayList<int[]> mNavigationPositions = new ArrayList<>();
    /**
     * Latest energy level copied from ProgressFragment.mEnergyLevel by the polling runnable; it is
     * also the level used in every priority bonus computed here.
     */
    private int mEnergyLevel;
    boolean mSearchViewHasFocus;
    /**
     * Id of a row to keep expanded across a re-sort; updateMissionPriorities turns it back into
     * the row's new position and then resets it to 0, and 0 means there is nothing to restore.
     */
    long mFocusedMissionId = 0;
    /**
     * The running load; loadMissions unsubscribes the previous one before starting another so only
     * the newest load delivers its result, and onDestroy unsubscribes it.
     */
    Subscription mLoadMissionsSubscription;
    View mView;

    private int mPreviousEnergyLevel;
    private int mLongPressedPosition;
    public SearchView mSearchView;
    /**
     * Child counts last drawn in the header; together with mLastParentMissionTitle it decides
     * whether the title and progress bar are redrawn with a fade or left alone.
     */
    int[] mLastParentMissionCounts;
    /**
     * The drag-and-drop wrapper actually set on the RecyclerView; mRecyclerViewMissionsAdapter is
     * the inner adapter that holds the data and the row state such as mExpandedRow.
     */
    private RecyclerView.Adapter mWrappedRecyclerViewMissionsAdapter;
    public RecyclerViewMissionsAdapter mRecyclerViewMissionsAdapter;
    /**
     * True while the search action view is expanded; removeMissions then also prunes
     * mFilterArrayList, and onActivityResult collapses the search view.
     */
    boolean mIsSearchViewExpanded = false;
    boolean mShowOverflowMenuInRows;
    Handler mUpdateDueTimesHandler = new Handler();
    /**
     * Mission id to scroll to when the next NAV_FORWARD animation ends; 0 means none, and the
     * value is reset to 0 once used.
     */
    private long mMissionToJumpTo = 0;
    /**
     * Snapshot of the loaded list, taken after every load and when search expands; restored into
     * the adapter when the search view loses focus outside the Next tab.
     */
    private ArrayList<Mission> mFilterArrayList;

    static final int EDIT_MISSION = 1;
    static final int EDIT_NOTES = 2;
    static final int MISSION_EDITED = 1;
    static final int MISSION_MOVED = 2;
    static final int NOTES_EDITED = 3;

    /**
     * Redraws every row once a minute so relative due-time text stays current. onResume posts it
     * and onPause removes it, so it only repeats while the fragment is resumed.
     */
    Runnable mUpdateDueTimesRunnable = new Runnable() {
        @Override
        public void run() {
            mRecyclerViewMissionsAdapter.notifyDataSetChanged();

            // Schedule the next update to run again in 1 minute
            mUpdateDueTimesHandler.postDelayed(this, 60 * 1000);
        }
    };

    Handler mUpdateMissionPrioritiesHandler = new Handler();
    /**
     * Polls ProgressFragment.mEnergyLevel once a second and re-ranks the list when it changes. It
     * is posted from onResume only when the life bar and energy sorting are both on and no
     * contextual bar is open, removed in onCreateActionMode, posted again in onDestroyActionMode
     * and removed in onDestroy.
     */
    Runnable mUpdateMissionPrioritiesRunnable = new Runnable() {
        @Override
        public void run() {

            // Refresh the missions when the energy level changes
            mEnergyLevel = ProgressFragment.mEnergyLevel;
            // Comparing with the previous reading keeps most ticks cheap; work only happens when
            // the level changed, and each change also refreshes the home-screen widgets.
            if ((mEnergyLevel != mPreviousEnergyLevel)) {
                updateCollectionWidgets();

                // The Next tab reloads its missions, except on the first energy reading
                if (mTabNumber == TAB_NEXT && mPreviousEnergyLevel != 0) {
                    // Which missions the Next tab shows depends on priority order, so a change of
                    // energy needs a reload there. mPreviousEnergyLevel is still 0 before the
                    // first change is handled, so that first reading only re-ranks the current
                    // list in place.
                    loadMissions(NAV_REFRESH);
                } else {

                    // The expanded row is remembered by id because re-sorting moves it;
                    // updateMissionPriorities turns the id back into a position after sorting.
                    if (mRecyclerViewMissionsAdapter.mExpandedRow > -1) {
                        mFocusedMissionId =
                                mMissions.get(mRecyclerViewMissionsAdapter.mExpandedRow).getId();
                    }

                    updateMissionPriorities();
                }

                // Stored after the work so the next tick compares against the level just handled.
                mPreviousEnergyLevel = mEnergyLevel;
            }


            // Schedule the next update to run again in 1 second
            mUpdateMissionPrioritiesHandler.postDelayed(this, 1000);
        }
    };


    /**
     * Creates the fragment for one tab; the number is stored in the arguments bundle under "num"
     * so it survives recreation and is read again in onCreate.
     */
    static MissionsFragment newInstance(int num) {
        MissionsFragment f = new MissionsFragment();

        // Supply num input as an argument.
        Bundle args = new Bundle();
        args.putInt("num", num);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mShortAnimationDuration =
                getResources().getInteger(android.R.integer.config_shortAnimTime);
        mMoveForwardAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.move_forward);
        mMoveBackAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.move_back);
        mFadeOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
        mSlideOutRightAnimation =
                AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_right);
        mSkillAllString = getString(R.string.all);
        mSkillNoneString = getString(R.string.none);
        mSelectedParentId = 0L;
        mViewEverythingFilter = false;
        mViewCompletedFilter = false;
        mViewDueTodayFilter = false;
        mViewOverdueFilter = false;
        mViewTomorrowFilter = false;

        // Without arguments the fragment behaves as the All tab. Each tab then turns on the
        // filters it needs: Next views everything and narrows the list later in
        // calculateNextMissions, Overdue, Today and Tomorrow add their date filter, and Plan sets
        // none here.
        mTabNumber = getArguments() != null ? getArguments().getInt("num") : TAB_ALL;
        switch (mTabNumber) {

            case TAB_PLAN:
                break;

            case TAB_ALL:
                mViewEverythingFilter = true;
                // onViewCreated replaces this with the saved or default sort of the tab.
                mSortOption = SORT_BY_CREATED;
                break;

            case TAB_NEXT:
                mViewEverythingFilter = true;
                break;

            case TAB_OVERDUE:
                mViewEverythingFilter = true;
                mViewOverdueFilter = true;
                break;

            case TAB_TODAY:
                mViewEverythingFilter = true;
                mViewDueTodayFilter = true;
                break;

            case TAB_TOMORROW:
                mViewEverythingFilter = true;
                mViewTomorrowFilter = true;
                break;

        }



        // One database adapter is opened for the fragment's life; reads and writes here go through
        // it from both the main thread and RxJava IO threads.
        mDatabaseAdapter = new DatabaseAdapter(getActivity());
        mDatabaseAdapter.open();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the navigation level, parent texts, skill, the layout manager's scroll state, the
        // filters, the sort option and the back-navigation stack; onViewCreated and
        // onViewStateRestored read them back.
        outState.putLong(STATE_ACTIVE_PARENT_ID, mSelectedParentId);
        outState.putString(STATE_ACTIVE_PARENT_TITLE, mSelectedParentTitle);
        outState.putString(STATE_ACTIVE_PARENT_DESCRIPTION, mSelectedParentDescription);
        outState.putString(STATE_SELECTED_SKILL, mSelectedSkill);
        // The layout manager's own state object is used so the exact scroll position can be
        // restored later.
        outState.putParcelable(STATE_RECYCLER_VIEW,
                mMissionsRecyclerView.getLayoutManager().onSaveInstanceState());
        outState.putBoolean(STATE_VIEW_EVERYTHING, mViewEverythingFilter);
        outState.putBoolean(STATE_VIEW_DUE_TODAY, mViewDueTodayFilter);
        outState.putBoolean(STATE_VIEW_OVERDUE, mViewOverdueFilter);
        outState.putBoolean(STATE_VIEW_COMPLETED, mViewCompletedFilter);
        outState.putString(STATE_SORT_OPTION, mSortOption);
        // An ArrayList of int arrays is Serializable, so the back-navigation stack can travel in
        // the bundle.
        outState.putSerializable(STATE_NAV_POSITIONS, mNavigationPositions);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // Runs after onViewCreated, once the layout manager created in onCreateView exists, and
        // hands the saved scroll state back to it.
        if (savedInstanceState != null) {
            Parcelable mRecyclerViewState = savedInstanceState.getParcelable(STATE_RECYCLER_VIEW);
            (mMissionsRecyclerView.getLayoutManager()).onRestoreInstanceState(mRecyclerViewState);
        }
    }

    /**
     * Callback interface for the host of this fragment.
     */
    public interface MissionListCallbacks {
        public void closeDrawer();

        public boolean isDrawerOpen();

        /**
         * Reloads every tab; reloadAllTabs passes true for the scroll flag.
         */
        public void loadAllTabs(boolean shouldScrollToItem);

        public void loadAllTabsExceptCurrent();

        public void startScratchpadActivity(long missionId);

        public void loadProgress();

        public void setFloatingActionButtonDefaultState();

        public void showFAB();

        public void jumpToPlan(Mission mMission);

        public void showFABwithSnackbar(int point);

        public void toggleLayoutTop();
    }

    /**
     * Preference key for the per-row overflow menu; onResume reads the same key as a literal.
     */
    static final String PREF_KEY_SHOW_ROW_OVERFLOW_MENU = "showRowOverflowMenu";



    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState){

        // Builds the list screen: finds the header views, wires the RecyclerView with the
        // drag-and-drop wrapper and the click and long-click handlers, and reads the overflow menu
        // preference. setHasOptionsMenu makes the host call onCreateOptionsMenu for this fragment.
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
        // The dragged row is drawn with this nine-patch shadow; the cast requires the resource to
        // be a nine-patch drawable.
        mRecyclerViewDragDropManager.setDraggingItemShadowDrawable(
                (NinePatchDrawable) ContextCompat.getDrawable(getActivity(), R.drawable.material_shadow_z3_xxhdpi));
        mMissionsRecyclerView.setLayoutManager(mLinearLayoutManager);

        mMissionsRecyclerView.addItemDecoration(new HorizontalDividerItemDecoration.Builder(getActivity())
                .showLastDivider()
                .positionInsideItem(false)
                .build());

        // The adapter receives mMissions, the tab number and the RecyclerView, and gets
        // back-references to this fragment and the empty-text view. Stable ids are turned on
        // before the adapter is wrapped for dragging.
        mRecyclerViewMissionsAdapter = new RecyclerViewMissionsAdapter(getActivity(), mMissions, mTabNumber, mMissionsRecyclerView);
        mRecyclerViewMissionsAdapter.mMissionsFragment = this;
        mRecyclerViewMissionsAdapter.mEmptyTextView = mListViewEmptyText;
        mRecyclerViewMissionsAdapter.setHasStableIds(true);

        // wrap for dragging
        mWrappedRecyclerViewMissionsAdapter = mRecyclerViewDragDropManager.createWrappedAdapter(
                mRecyclerViewMissionsAdapter);

        // The wrapper, not the inner adapter, is what the RecyclerView binds rows through.
        mMissionsRecyclerView.setAdapter(mWrappedRecyclerViewMissionsAdapter);

        // Two item animators used only when a rescheduled row leaves the list; change animations
        // and add durations are turned off so only the slide-out shows. animateRow swaps one in
        // and a delayed task sets the animator back to null.
        mSlideOutRightAnimator = new SlideInOutRightAnimator(mMissionsRecyclerView);
        mSlideOutRightAnimator.setSupportsChangeAnimations(false);
        mSlideOutRightAnimator.setAddDuration(0);
        mSlideOutLeftAnimator = new SlideInOutLeftAnimator(mMissionsRecyclerView);
        mSlideOutLeftAnimator.setSupportsChangeAnimations(false);
        mSlideOutLeftAnimator.setAddDuration(0);

        mRecyclerViewDragDropManager.attachRecyclerView(mMissionsRecyclerView);

        // On drag start the row's expanded state is remembered and a draggable item animator is
        // set; on finish the animator is removed again and, if the row moved, mMissions is
        // reordered and the new order is saved.
        mRecyclerViewDragDropManager.setOnItemDragEventListener(new RecyclerViewDragDropManager.OnItemDragEventListener() {
            private DraggableItemAnimator draggableItemAnimator = new DraggableItemAnimator();
            boolean wasExpanded;

            @Override
            public void onItemDragStarted(int i) {
                // Carried from start to finish so applyNewRelativePosition can keep the row open
                // at its new position.
                wasExpanded = mRecyclerViewMissionsAdapter.mExpandedRow == i;
                mMissionsRecyclerView.setItemAnimator(draggableItemAnimator);
                MainActivity mainActivity = (MainActivity) getActivity();
                // The floating action button is hidden during the drag and shown again at the end,
                // but only while MainActivity says it should be showing.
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

                    // Selections in the contextual bar are kept by position, so the bar is closed
                    // before the positions shift.
                    if (mActionMode != null) {
                        mActionMode.finish();
                    }

                    // endMission is read before the list changes, so it is the mission that sat at
                    // the drop position. Example: dragging from 4 to 1 removes the mission at 4
                    // and inserts it at 1; endMission is the one that was at 1 and now sits at 2.
                    Mission startMission = mMissions.get(i);
                    Mission endMission = mMissions.get(i1);

                    mMissions.remove(i);
                    mMissions.add(i1, startMission);

                    // Only the move is reported to the adapter, so the other bound rows are not
                    // rebound.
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
                        if (position == -1) return;
                        // open the sublevel of a mission with children, otherwise expand/collapse the row
                        if (mMissions.get(position).mHasChildren) {

                            if (mActionMode != null) {
                                mActionMode.finish();
                            }

                            openSublevel(mMissions.get(position), v);
                        } else {
                            // getChildViewHolder gives the adapter's own ViewHolder, whose
                            // resizeRow toggles this row open or closed.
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

                        // The first long press both selects the row and starts the contextual bar;
                        // while the bar is open each long press toggles one more row and the title
                        // shows the selected count, and deselecting the last row closes the bar.
                        mRecyclerViewMissionsAdapter.toggleSelection(position);

                        if (mActionMode != null) {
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
                            // Status bar color from before the bar opened, so onDestroyActionMode
                            // can put it back.
                            private int initialStatusBarColor;

                            // Called when the action mode is created; startActionMode() was called
                            @Override
                            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                                // Inflate a menu resource providing context menu items

                                if (Build.VERSION.SDK_INT >= 21) {
                                    // The status bar color can only be read and set from API 21,
                                    // so older devices keep their color.
                                    initialStatusBarColor = getActivity().getWindow().getStatusBarColor();
                                    getActivity().getWindow().setStatusBarColor(Utils.getColorFromAttributes(getActivity(),
                                            R.style.AppTheme, R.attr.colorActionModeStatusBar));
                                }

                                // startSupportActionMode calls this before it returns, which the
                                // setTitle right after that call depends on.
                                mActionMode = mode;
                                MenuInflater inflater = mode.getMenuInflater();
                                inflater.inflate(R.menu.actions_multi, menu);
                                //If current tab is Today, do not show "Today" option in context menu
                                MenuItem todayItem = menu.findItem(R.id.reschedule_today);
                                todayItem.setVisible(mTabNumber != TAB_TODAY);
                                //If current tab is tomorrow, do not show "Tomorrow" option in context menu
                                MenuItem tomorrowItem = menu.findItem(R.id.reschedule_tomorrow);
                                tomorrowItem.setVisible(mTabNumber != TAB_TOMORROW);

                                //Stop mission energy sorted list from resorting while moving missions using context menu
                                if (mIsEnergyBarEnabled && mIsEnergySortingEnabled) {
                                    mUpdateMissionPrioritiesHandler.removeCallbacks(mUpdateMissionPrioritiesRunnable);
                                }

                                //Show day of week in context menu for Today and Tomorrow options
                                String todayTitle = todayItem.getTitle().toString();
                                String tomorrowTitle = tomorrowItem.getTitle().toString();
                                // "EE" gives the short weekday name in the device locale, so the
                                // entries read like "Today (Mon)" and "Tomorrow (Tue)".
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

                                // Selection is stored by position; walking mMissions in order
                                // makes the selected list follow display order, which the
                                // per-index undo arrays rely on.
                                SparseBooleanArray selectedItems = mRecyclerViewMissionsAdapter.mSelectedItems;


                                // Creating mission List to pass in method arguments
                                ArrayList<Mission> selectedMissions = new ArrayList<>();
                                for (int i = 0; i < mMissions.size(); i++) {
                                    if (selectedItems.get(i)) {
                                        selectedMissions.add(mMissions.get(i));
                                    }
                                }
                                // Ids are copied out for the dialogs that take an id array.
                                long[] missionIds = new long[selectedMissions.size()];
                                for(int i=0; i<selectedMissions.size(); i++){
                                    missionIds[i] = selectedMissions.get(i).getId();
                                }

                                switch (item.getItemId()) {
                                    // Remove date passes -1, which
                                    // rescheduleMission(Mission,int,int) turns into an empty due
                                    // time with the specific-time flag cleared.
                                    case R.id.reschedule_remove_date:
                                        rescheduleMissions(selectedMissions, DAYS, -1);
                                        return false;
                                    case R.id.reschedule_today:
                                        // Amounts are added to the start of today: 0 means today
                                        // and 1 with DAYS means tomorrow; 1 with WEEKS or MONTHS
                                        // is one week or one month from today.
                                        rescheduleMissions(selectedMissions, DAYS, 0);
                                        return true;
                                    case R.id.reschedule_tomorrow:
                                        rescheduleMissions(selectedMissions, DAYS, 1);
                                        return true;
                                    case R.id.reschedule_next_rep:
                                        // NEXT_REP ignores the amount and moves each mission to
                                        // its next repetition.
                                        rescheduleMissions(selectedMissions, NEXT_REP, 0);
                                        return true;
                                    case R.id.reschedule_one_week:
                                        rescheduleMissions(selectedMissions, WEEKS, 1);
                                        return true;
                                    case R.id.reschedule_one_month:
                                        rescheduleMissions(selectedMissions, MONTHS, 1);
                                        return true;

                                    // These entries open dialogs; the date dialog closes the
                                    // contextual bar itself once a date is picked.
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
                                // Cleared first so other code sees null as soon as the bar is
                                // gone.
                                mActionMode = null;

                                if (Build.VERSION.SDK_INT >= 21) {
                                    getActivity().getWindow().setStatusBarColor(initialStatusBarColor);
                                }

                                // Clearing selections and restarting the energy re-ranking are
                                // posted to run after this callback returns rather than during the
                                // bar's teardown.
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
                                // Returning false means the menu built in onCreateActionMode is
                                // left as it is.
                                return false;
                            }
                        });

                        mActionMode.setTitle(String.valueOf(mRecyclerViewMissionsAdapter.getSelectedItemCount()));

                        return true;
                    }
                });

        mParentMissionProgressBar = (ProgressBar) rootView.findViewById(R.id.parentMissionProgressBar);
        // mutate() gives this bar its own copy of the drawable, so the color filter does not tint
        // other views that share the same resource.
        mParentMissionProgressBar.getProgressDrawable().mutate().setColorFilter(ContextCompat.getColor(getActivity(), R.color.missionsListHeaderProgressBarColor), PorterDuff.Mode.SRC_IN);

        mParentMissionProgressText = (TextView) rootView.findViewById(R.id.parentMissionPercentageText);
        mParentMissionProgressLayout = (LinearLayout) rootView.findViewById(R.id.parentMissionProgressLayout);
        mParentMissionNotesImage = (ImageView) rootView.findViewById(R.id.missionListHeaderNotesImage);

        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Row overflow menus are on unless the preference was turned off.
        mShowOverflowMenuInRows = mSharedPreferences.getBoolean(PREF_KEY_SHOW_ROW_OVERFLOW_MENU, true);
        // The adapter reads this flag when binding rows; onResume updates it if the preference
        // changes later.
        mRecyclerViewMissionsAdapter.mShowOverflowMenu = mShowOverflowMenuInRows;

        return rootView;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (mSharedPreferences != null){
            // The sort choice is kept per tab under "sortOption" plus the tab name, for example
            // "sortOptionToday" on the Today tab. A missing value is replaced by the tab's default
            // and written back at once.
            String sortOption = mSharedPreferences.getString("sortOption" + TAB_LISTING[mTabNumber], null);

            if (sortOption == null) {
                //Default to priority, except time created for tab 1 (All missions)
                mSortOption = mTabNumber == TAB_ALL ? "timeCreated" : "priority"; //Set default sortOption
                saveSortOption();
            } else {
                mSortOption = sortOption;
            }
        }

        // A skill set before the view was created is kept; otherwise the list starts with all
        // skills and the skill header stays hidden.
        if (mSelectedSkill == null) {
            mSelectedSkill = mSkillAllString;
            mMissionListHeaderSkillText.setVisibility(View.GONE);
        }

        // Saved state overrides the preference values read above, including the sort option. The
        // parent is only restored when it is positive, so a saved 0 keeps the top level.
        if (savedInstanceState != null) {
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

            // Unchecked cast back to the type written by onSaveInstanceState.
            mNavigationPositions = (ArrayList<int[]>) savedInstanceState.getSerializable("navPositions");
        }

        // These flags are compared again in onResume to decide whether the settings changed and a
        // reload is needed.
        boolean isEnergyBarEnabled = mSharedPreferences.getBoolean("showLifeBar", false);
        boolean isEnergySortingEnabled = mSharedPreferences.getBoolean("enableEnergySorting", false);
        mIsEnergyBarEnabled = isEnergyBarEnabled;
        mIsEnergySortingEnabled = isEnergySortingEnabled;


        // Change padding of parent progress display if today is shown
        if (mViewDueTodayFilter) {
            int progessLayoutTopPadding = getResources().getDimensionPixelSize(R.dimen.view_today_completion_progress_bar_top_padding);
            mParentMissionProgressLayout.setPadding(0, progessLayoutTopPadding, 0, 0);
        } else {
            if (mTabNumber == TAB_TODAY) {
                if (mSelectedParentId > 0) {
                    mParentMissionProgressLayout.setPadding(0, 0, 0, 0);
                }
            }
        }
    }


    /**
     * Saves a moved mission's new order on an IO thread, then on the main thread passes copies to
     * MainActivity so the order is updated in its other lists, and finally keeps the row expanded
     * at its new position or clears the expanded row. Called after a drag and by
     * repositionMission.
     */
    private void applyNewRelativePosition(final Mission startMission, final Mission endMission, final
    int adapterPositionMoveTo, final boolean expandAfterMove) {

        // Read before the database update runs, so the activity is given the target's old relative
        // position as the moved mission's new one.
        final long newRelativePositionOfMissionStart = endMission.getRelativePosition();

        // Update relativePositions of the missions according to dragging changes
        Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {

                // DatabaseAdapter does the renumbering; running it here keeps that work off the
                // main thread.
                mDatabaseAdapter.updateRelativePosition(startMission, endMission);

                subscriber.onNext(true);
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Boolean>() {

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
                        // Only the id and relative position are copied, which is all
                        // updateMissionPositions reads.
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
     * Applies a move to this tab's in-memory relative positions so a later manual-order sort
     * matches the database. Missions between the two endpoints shift one step, then the moved
     * mission takes newRelativePosition. Example: start at 5 moved to end at 2 with new position
     * 2: missions at 2 to 5 become 3 to 6, then the moved one is set to 2.
     */
    public void updateMissionPositions(Mission startMission, Mission endMission, long newRelativePosition) {

        // Shift relative positions of the mission list items (mMissions) between the start and end of the move
        for (Mission mission : mMissions) {

            // A start above the end means the mission moved toward the front, so the range in
            // between shifts up by one; a move toward the back shifts the range down by one.
            if (startMission.getRelativePosition() > endMission.getRelativePosition()) {
                if (mission.getRelativePosition() >= endMission.getRelativePosition() &&
                        mission.getRelativePosition() <= startMission.getRelativePosition()) {
                    mission.setRelativePosition(mission.getRelativePosition() + 1);
                }
            } else {
                if (startMission.getRelativePosition() < endMission.getRelativePosition() &&
                        mission.getRelativePosition() >= startMission.getRelativePosition() &&
                        mission.getRelativePosition() <= endMission.getRelativePosition()) {

                    mission.setRelativePosition(mission.getRelativePosition() - 1);
                }
            }
            if (mission.getId().equals(startMission.getId())) {
                mission.setRelativePosition(newRelativePosition);
            }
        }
    }

    /**
     * The first load happens here, after onViewCreated has set the sort option, the skill and any
     * restored state that the query uses.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loadMissions(NAV_REFRESH);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releases the sound player and stops the per-minute redraw; the energy runnable is left
        // to onResume and onDestroy.
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        mUpdateDueTimesHandler.removeCallbacks(mUpdateDueTimesRunnable);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Display preferences are read on every resume, so changes made in settings apply as soon
        // as the user returns to the list.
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

        // A change to either energy setting changes the priority values, so the list is reloaded.
        if ((mIsEnergySortingEnabled != enableEnergySorting) || (mIsEnergyBarEnabled != showLifeBar)) {
            loadMissions(NAV_REFRESH);
        }

        // The energy poller runs only with both settings on and no contextual bar open; otherwise
        // any queued run is removed.
        if (showLifeBar && enableEnergySorting && mActionMode == null) {
            mUpdateMissionPrioritiesHandler.post(mUpdateMissionPrioritiesRunnable);
        } else {
            mUpdateMissionPrioritiesHandler.removeCallbacks(mUpdateMissionPrioritiesRunnable);
        }

        // Stored after the comparison so the next resume compares against these values.
        mIsEnergyBarEnabled = showLifeBar;
        mIsEnergySortingEnabled = enableEnergySorting;

        boolean shouldShowMissionIcons = mSharedPreferences.getBoolean("com.talvefen.liferpgmissions.showMissionIconsInRows", true);
        mRecyclerViewMissionsAdapter.mShowIcon = shouldShowMissionIcons;
        boolean shouldAllowChangingMissionIcons = mSharedPreferences.getBoolean("com.talvefen.liferpgmissions.enableIconPickerInRows", true);
        mRecyclerViewMissionsAdapter.mIsIconPickerEnabled = shouldAllowChangingMissionIcons;
        boolean showExactTimeDue = mSharedPreferences.getBoolean("com.talvefen.liferpgmissions.showExactTimeDue", false);
        mRecyclerViewMissionsAdapter.mIsShowingSpecificTimeDueToday = showExactTimeDue;

        // Starts the minute-by-minute redraw; the first run happens right away.
        mUpdateDueTimesHandler.post(mUpdateDueTimesRunnable);
    }

    /**
     * Recomputes each loaded mission's priority as its base priority plus an energy bonus,
     * re-sorts when sorting by priority, puts the expanded row back on the focused mission and
     * redraws. The gap is energy minus difficulty; a positive gap becomes floor((100 - floor(gap *
     * 0.75)) * 0.75), so a small gap gives the largest bonus. Example: energy 60, difficulty 40:
     * gap 20, floor(15) = 15, 85 * 0.75 = 63.75, bonus 63. A gap of 0 or less is added as it is,
     * lowering the priority.
     */
    private void updateMissionPriorities() {
        if (mMissions != null) {
            for (Mission mission : mMissions) {
                int priority = mission.getBasePriority();
                // Priority bonus from how far the energy level lies above the mission's difficulty
                int energyPriorityBonus = mEnergyLevel - mission.getDifficulty();

                if (energyPriorityBonus > 0) {
                    energyPriorityBonus = (int) Math.floor((100 - Math.floor(energyPriorityBonus * 0.75)) * 0.75);
                }

                // Without energy sorting the priority is simply reset to the base priority.
                if (mIsEnergySortingEnabled)
                    priority = priority + energyPriorityBonus;
                mission.setPriority(priority);
            }
            // Highest priority first; with any other sort option only the values change and the
            // order stays.
            if (mSortOption.equals("priority")) {
                Collections.sort(mMissions, new Comparator<Mission>() {
                    public int compare(Mission m1, Mission m2) {
                        return m2.getPriority().compareTo(m1.getPriority());
                    }
                });
            }
            // Looked up after sorting; if the id is no longer loaded, findPositionById gives -1
            // and no row is expanded.
            if (mFocusedMissionId > 0) {
                mRecyclerViewMissionsAdapter.mExpandedRow = findPositionById(mFocusedMissionId);
                mFocusedMissionId = 0;
            }
            mRecyclerViewMissionsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Same energy formula as updateMissionPriorities for one mission, with the level and setting
     * passed in so it works without a fragment; the mission is changed in place and also returned.
     */
    public static Mission updateMissionPriority(Mission mission, int energyLevel, boolean isEnergySortingEnabled) {
        int priority = mission.getBasePriority();
        int energyPriorityBonus = energyLevel - mission.getDifficulty();

        if (energyPriorityBonus > 0) {
            energyPriorityBonus = (int) Math.floor((100 - Math.floor(energyPriorityBonus * 0.75)) * 0.75);
        }

        if (isEnergySortingEnabled)
            priority = priority + energyPriorityBonus;
        mission.setPriority(priority);
        return mission;
    }

    /**
     * List form used during a load on the IO thread: same formula and priority sort, applied to
     * the freshly queried list before it reaches mMissions and without touching the adapter.
     * Returns the same list, or null when given null.
     */
    private ArrayList<Mission> updateMissionPriorities(ArrayList<Mission> missions) {

        if (missions != null) {
            for (Mission mission : missions) {
                int priority = mission.getBasePriority();
                int energyPriorityBonus = mEnergyLevel - mission.getDifficulty();

                if (energyPriorityBonus > 0) {
                    energyPriorityBonus = (int) Math.floor((100 - Math.floor(energyPriorityBonus * 0.75)) * 0.75);
                }

                if (mIsEnergySortingEnabled)
                    priority = priority + energyPriorityBonus;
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
     * Fails early with a ClassCastException when the host does not implement MissionListCallbacks;
     * many methods also cast the host straight to MainActivity.
     */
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
        // Cleared so the fragment holds no reference to the detached activity.
        mCallbacks = null;
    }

    /**
     * Posts the progress reload to the main thread queue, so it runs after the current work
     * instead of immediately.
     */
    public void loadProgress() {
        Handler handler = new Handler();

        handler.post(new Runnable() {

            @Override
            public void run() {
                mCallbacks.loadProgress();

            }
        });

    }

    /**
     * Asks the host to reload every tab, this one included, and then refreshes the home-screen
     * widgets.
     */
    public void reloadAllTabs() {
        mCallbacks.loadAllTabs(true);
        updateCollectionWidgets();
    }

    /**
     * Tells every MissionStackWidget instance that its collection changed so it re-reads its
     * missions; does nothing once the fragment has no activity.
     */
    public void updateCollectionWidgets() {
        if (getActivity() != null) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getActivity());
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(getActivity(), MissionStackWidget.class));
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.missionStackView);
        }
    }

    /**
     * Static form for callers that only have a Context; a null context does nothing.
     */
    public static void updateCollectionWidgets(Context context) {
        if (context != null) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, MissionStackWidget.class));
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.missionStackView);
        }
    }

    /**
     * Redraws this tab's header from the in-memory list and reloads only the other tabs; used
     * after in-place edits where this tab already shows the change.
     */
    public void reloadAllTabsExceptCurrent() {
        updateHeaderViews();
        mCallbacks.loadAllTabsExceptCurrent();
        updateCollectionWidgets();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // The menu is always inflated, but the items are looked up and wired only while the drawer
        // is closed; while it is open the fields set below keep their earlier values.
        inflater.inflate(R.menu.actions_fragment_missions, menu);

        boolean isDrawerOpen = mCallbacks != null && mCallbacks.isDrawerOpen();
        if (!isDrawerOpen) {
            mMainMenu = menu;

            mViewEverythingMenuItem = menu.findItem(R.id.action_view_everything);
            mViewCompletedMenuItem = menu.findItem(R.id.action_view_completed);
            mViewDueTodayMenuItem = menu.findItem(R.id.action_view_due_today);
            mViewOverdueMenuItem = menu.findItem(R.id.action_view_overdue);
            mSortByCompletedDateOption = menu.findItem(R.id.action_sort_by_completed);
            // Both keys of a pair point to one menu item, so either direction of a sort checks the
            // same radio entry.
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
            // Checks the entry for the current sort; a key missing from the map yields null, and
            // every entry is then unchecked.
            selectSortOption(mSortOptionsCheckboxes.get(mSortOption));
            mShowCompletedMenuItem = menu.findItem(R.id.action_view_completed);

            // Next and Overdue hide the completed filter at the top level, and
            // getLoadMissionsObserver shows it again when a parent is open. Next also hides
            // last-worked-on and manual order, as that tab always loads in priority order.
            if (mTabNumber == TAB_NEXT || mTabNumber == TAB_OVERDUE) {
                mShowCompletedMenuItem.setVisible(false);
                if (mTabNumber == TAB_NEXT) {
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

            // The completion-date sort is offered only while completed missions are shown.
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
            // Expanding search saves the current list so it can be put back when the search loses
            // focus; the Next tab skips this.
            MenuItemCompat.setOnActionExpandListener(mSearchMenuItem, new MenuItemCompat.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    // With a row expanded, collapsing only closes that row and returns false,
                    // which keeps the search view open; otherwise the list is redrawn, re-sorted
                    // 300 ms later, and the collapse goes ahead.
                    mIsSearchViewExpanded = false;

                    Log.e(TAG, "SearchView collapsed");
                    // Collapse the current opened mission
                    if (mRecyclerViewMissionsAdapter.mExpandedRow > -1) {
                        mRecyclerViewMissionsAdapter.mExpandedRow = -1;
                        mRecyclerViewMissionsAdapter.notifyDataSetChanged();
                        return false;
                    }
                    mRecyclerViewMissionsAdapter.notifyDataSetChanged();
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
                    if (mTabNumber != TAB_NEXT) {
                        // A copy, so later in-place changes to mMissions do not alter the
                        // snapshot.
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
                    // Each keystroke stores the query for later loads, collapses any expanded row,
                    // scrolls to the top and filters through the adapter's Filter; with energy
                    // sorting on, priorities are reapplied 300 ms later.
                    mSearchQuery = newText;
                    mRecyclerViewMissionsAdapter.mExpandedRow = -1;
                    mLinearLayoutManager.scrollToPosition(0);
                    mRecyclerViewMissionsAdapter.notifyDataSetChanged();
                    mRecyclerViewMissionsAdapter.getFilter().filter(newText);

                    if (newText.isEmpty()) {
                    }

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

            // Gaining focus records whether MainActivity's top views were expanded and collapses
            // them; losing focus expands them again if they were, and outside the Next tab puts
            // back the list saved when search opened.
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

                        if (mTabNumber != TAB_NEXT) {
                            // Restores the snapshot taken on expand or after the last load.
                            mRecyclerViewMissionsAdapter.updateAllMissions(mFilterArrayList);
                        }

                        boolean shouldExpandTopViews = ((MainActivity) mCallbacks).mWereTopViewsExpanded;
                        Log.e(TAG, "mWereTopViewExpanded: " + shouldExpandTopViews);
                        if (shouldExpandTopViews) {
                            ((MainActivity) mCallbacks).expandTopViews();
                        }
                    }

                }
            });

            // The hint is the current tab's title; the Tomorrow tab has no case and keeps the
            // empty hint.
            String searchViewHint = "";
            switch (mTabNumber) {
                case TAB_PLAN:
                    searchViewHint = MainActivity.TAB_TITLES[TAB_PLAN];
                    break;
                case TAB_ALL:
                    searchViewHint = MainActivity.TAB_TITLES[TAB_ALL];
                    break;
                case TAB_NEXT:
                    searchViewHint = MainActivity.TAB_TITLES[TAB_NEXT];
                    break;
                case TAB_OVERDUE:
                    searchViewHint = MainActivity.TAB_TITLES[TAB_OVERDUE];
                    break;
                case TAB_TODAY:
                    searchViewHint = MainActivity.TAB_TITLES[TAB_TODAY];
                    break;
            }
            mSearchView.setQueryHint(searchViewHint);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Builds the load that runs on the IO thread: it sets the date filters, queries the database,
     * recomputes priorities, sorts by the current option, narrows the Next tab to one mission per
     * parent and builds the ancestor path. It reads and writes fragment fields from that thread,
     * and emits the finished list once to getLoadMissionsObserver.
     */
    private Observable<ArrayList<Mission>> getLoadMissionsObservable() {
        return Observable.create(new Observable.OnSubscribe<ArrayList<Mission>>() {
            @Override
            public void call(Subscriber<? super ArrayList<Mission>> subscriber) {
                // Cleared on this background thread; onBackPressed consumes back presses until
                // onCompleted sets it again.
                mMissionsLoaded = false;

                // Inside a parent the Tomorrow, Overdue and Today tabs drop their date filter and
                // list all children; at the top level the filter is on.
                switch (mTabNumber) {
                    case TAB_TOMORROW:
                        mViewTomorrowFilter = mSelectedParentId <= 0;
                        break;
                    case TAB_OVERDUE:
                        mViewOverdueFilter = mSelectedParentId <= 0;
                        break;
                    case TAB_TODAY:
                        mViewDueTodayFilter = mSelectedParentId <= 0;
                        break;
                }

                // Completion-time sorting needs completed missions in the result, so it turns the
                // completed filter on.
                if ((mSortOption.equals("timeCompleted") || mSortOption.equals("timeCompletedEarlier")) && !mViewCompletedFilter) {
                    mViewCompletedFilter = true;
                }

                ArrayList<Mission> missions = mDatabaseAdapter.getMissions(mSearchQuery, mSelectedParentId, mViewEverythingFilter, mSelectedSkill, mViewCompletedFilter, mViewDueTodayFilter, mViewOverdueFilter, mViewTomorrowFilter);
                mRecyclerViewMissionsAdapter.refreshTotalMissions();
                // Plan tab priorities are rebuilt from due dates before sorting; other tabs are
                // left as loaded.
                updatePrioritiesForPlanView(missions);

                // The Next tab always loads in priority order; the user's option is kept here and
                // put back after calculateNextMissions.
                final String savedSortOption = mSortOption;
                if (mTabNumber == TAB_NEXT) {
                    mSortOption = "priority";

                    if (mIsEnergyBarEnabled && mIsEnergySortingEnabled) {
                        missions = updateMissionPriorities(missions);
                    }
                }

                // Final copies for the comparator, which also keeps it from seeing later changes
                // to mSortOption.
                final String currentSortOption = mSortOption;
                final Locale currentLocale = Locale.getDefault();

                // Shuffle and last-worked-on bypass the general comparator: last-worked-on first
                // needs the times filled in by updateTimeLastWorkedOn, and shuffle randomizes
                // instead of comparing.
                if (currentSortOption.equals("shuffle") || currentSortOption.equals("lastWorkedOn") || currentSortOption.equals("lastWorkedOnAsc")) {
                    if (currentSortOption.equals("lastWorkedOn") || currentSortOption.equals("lastWorkedOnAsc")) {
                        long start = System.currentTimeMillis();
                        missions = mDatabaseAdapter.updateTimeLastWorkedOn(missions);
                        long end = System.currentTimeMillis();
                        long timeTaken = end - start;
                        Collections.sort(missions, new Comparator<Mission>() {
                            @Override
                            public int compare(Mission m1, Mission m2) {
                                // "lastWorkedOn" puts the most recently worked missions first;
                                // "lastWorkedOnAsc" the least recent first.
                                if (currentSortOption.equals("lastWorkedOn")) {
                                    return m2.getLastWorkedOn().compareTo(m1.getLastWorkedOn());
                                } else {
                                    return m1.getLastWorkedOn().compareTo(m2.getLastWorkedOn());
                                }
                            }
                        });
                    } else {
                        // Every load gives a new random order.
                        Collections.shuffle(missions);
                    }
                } else {
                    // Each case compares ascending (t1 to t2) or descending (t2 to t1); keys
                    // without a case, "priority" included, fall to the default, which puts the
                    // highest priority first.
                    Collections.sort(missions, new Comparator<Mission>() {
                        @Override
                        public int compare(Mission t1, Mission t2) {
                            switch (currentSortOption) {
                                case "name":
                                    // Titles are lowercased in the device locale so case does not
                                    // affect the order.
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

                                // A completion time of 0 goes last in the earlier-first order.
                                // Example: 0, 300, 100 sorts to 100, 300, 0.
                                case "timeCompletedEarlier":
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

                                // On Today and Tomorrow, missions due at a set time come before
                                // all-day ones and each group runs latest first; on other tabs
                                // missions with no due date (0) go last and the rest run latest
                                // first.
                                case "dueDate":
                                    if (mTabNumber == TAB_TODAY || mTabNumber == TAB_TOMORROW) {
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

                                // Same grouping as "dueDate" but earliest first; off the Today and
                                // Tomorrow tabs undated missions still go last. Example: due 200,
                                // 0, 100 sorts to 100, 200, 0.
                                case "dueDateEarlier":
                                    if (mTabNumber == TAB_TODAY || mTabNumber == TAB_TOMORROW) {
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

                                // Missions with no duration go last and the rest run shortest
                                // first. "durationDesc" needs no special case, as 0 already sorts
                                // last when descending.
                                case "durationAsc":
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

                                // Relative position is the order saved by dragging and
                                // repositionMission.
                                case "sortByManualOrder":
                                    return t1.getRelativePosition().compareTo(t2.getRelativePosition());

                                default:
                                    return t2.getPriority().compareTo(t1.getPriority());
                            }
                        }
                    });
                }

                // calculateNextMissions relies on priority order, so the first mission kept for
                // each parent is its highest-priority one.
                if (mTabNumber == TAB_NEXT) {
                    missions = calculateNextMissions(missions);
                    mSortOption = savedSortOption;
                }

                // A fresh path is built every load; at the top level both stay empty.
                mAncestorPath = new ArrayList<String>();
                mAncestorPathStringBuilder = new StringBuilder();

                if (mSelectedParentId > 0) {
                    // Reset per load so the cycle guard only covers this walk.
                    mNodesAlreadyVisited = new ArrayList<Long>();
                    // Starts at the selected parent; getParentAncestors adds only its ancestors,
                    // not the parent itself, whose title the header shows separately.
                    getParentAncestors(mDatabaseAdapter.getMission(mSelectedParentId));
                }

                // Joins the titles with "/" and drops the trailing slash. Example: titles Home and
                // Garden become "Home/Garden".
                if (mAncestorPath != null) {
                    for (String title : mAncestorPath) {
                        mAncestorPathStringBuilder = mAncestorPathStringBuilder.append(title).append("/");
                    }

                    if (mAncestorPathStringBuilder.length() > 0) {
                        mAncestorPathStringBuilder.deleteCharAt(mAncestorPathStringBuilder.length() - 1);
                    }
                }

                // The whole result is emitted once before completing, so the observer's onNext
                // always runs before its onCompleted.
                subscriber.onNext(missions);
                subscriber.onCompleted();
            }
        });
    }

    /**
     * Changes the skill filter, reloads scrolled to the top and updates the skill header.
     */
    public void setSkill(String skill) {
        if (mCheckedItemPosition > 0) {
            mCheckedItemPosition = 0;
        }

        mSelectedSkill = skill;
        loadMissions(NAV_RELOAD);
        setSkillDisplay(skill);
    }

    /**
     * Hides the skill header for all skills, shows a no-skills label for the none choice and
     * otherwise shows the skill name; the argument must not be null.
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
     * Closes the contextual bar if it is open; onDestroyActionMode then clears the selections.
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
     * Walks parent links upward and inserts each ancestor's title at the front of mAncestorPath,
     * so the list ends up root first. Example: for C under B under A it adds B, then A in front,
     * giving A, B. It stops at a missing parent, an already visited one or the top level, and
     * always returns null; the filled list is the result.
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
     * Plan tab only: sets priorities from due dates and copies them to the base priority that the
     * energy bonus builds on. An open mission due today or overdue gains 100 per overdue day,
     * counting today as one: due today adds 100, two days overdue adds 300. An open mission due
     * later gets 100 minus the days left, 97 for three days. Completed dated missions keep their
     * priority, and undated ones recompute theirs with updatePriority.
     */
    private void updatePrioritiesForPlanView(ArrayList<Mission> missions) {
        if (mTabNumber == TAB_PLAN) {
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

    /**
     * Builds the observer for one load. navigationMode picks what happens after the list is replaced:
     * 1 slides forward and jumps to the pending mission, 2 slides back and restores the last saved
     * scroll spot, 3 scrolls to the top, 4 keeps the scroll spot cached when the load began. Any
     * other value replaces the list with no animation or scroll change.
     */
    private Observer<ArrayList<Mission>> getLoadMissionsObserver(final int
                                                                         navigationMode) {
        return new Observer<ArrayList<Mission>>() {

            @Override
            public void onCompleted() {
                // Runs after onNext: marks the load finished, fixes menu visibility, redraws the
                // header from the new list, reapplies energy priorities, hides the spinner and
                // restores the empty-list text.
                mMissionsLoaded = true;
                //On tabs 2 and 3, show the show completed menu item
                //only while a parent mission is selected
                if (mTabNumber == TAB_NEXT || mTabNumber == TAB_OVERDUE) {
                    // The menu may not have been created yet, so the item can be null.
                    if (mShowCompletedMenuItem != null) {
                        mShowCompletedMenuItem.setVisible(mSelectedParentId > 0);
                    }
                }
                updateHeaderViews();

                // matches("") is true only for the empty string, so this tests for a query that is
                // not blank after trimming.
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

                // MainActivity's deletion map lists missions being deleted; entries still marked
                // false are dropped from the freshly loaded list so a mission in the middle of
                // deletion does not reappear.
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
                // Errors are only logged.
                Log.e("LifeRPG", e.getMessage(), e);
            }

            @Override
            public void onNext(ArrayList<Mission> missions) {

                // The adapter gets the sort option before the data so rows bind knowing the
                // current order.
                mRecyclerViewMissionsAdapter.mSortOption = mSortOption;
                updateSortHeader();

                // The shared list is refilled in place, and the adapter is handed the same
                // missions.
                mMissions.clear();
                mMissions.addAll(missions);

                mRecyclerViewMissionsAdapter.updateAllMissions
                        (missions);

                showLoadingViews(false);

                // Snapshot put back when the search view loses focus.
                mFilterArrayList = new ArrayList<>(missions);

                //For tab 0, do not show the ancestor path
                if (mTabNumber == TAB_PLAN) {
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
                if (mTabNumber == TAB_TODAY || mTabNumber == TAB_TOMORROW) {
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

                // NAV_BACK pops the scroll spot saved by openSublevel and scrolls there once the
                // back animation starts; an empty stack leaves the scroll unchanged.
                if (navigationMode == NAV_BACK) {
                    //Animate backward and restore the previous scroll position
                    mMoveBackAnimation.setAnimationListener(new
                                                                    Animation.AnimationListener() {
                                                                        @Override
                                                                        public void onAnimationStart(Animation animation) {
                                                                            mMissionsRecyclerView.post(new Runnable() {
                                                                                @Override
                                                                                public void run() {
                                                                                    // The entry is removed after use, so each back step
                                                                                    // consumes exactly one saved spot.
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

                } else if (navigationMode == NAV_FORWARD) {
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
                                                                               // setMissionToJumpTo sets the target before a
                                                                               // forward load; it is used once and reset.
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

                } else if (navigationMode == NAV_REFRESH) {
                    //Replace and keep the cached position
                    mLinearLayoutManager.scrollToPositionWithOffset(mScrollPos, mTop);
                    mRecyclerViewMissionsAdapter.notifyDataSetChanged();

                } else if (navigationMode == NAV_RELOAD) {
                    //Replace and scroll to the top
                    mMissionsRecyclerView.scrollToPosition(0);

                    mRecyclerViewMissionsAdapter.notifyDataSetChanged();
                }
            }
        };
    }

    /**
     * Starts an asynchronous reload: collapses the expanded row, caches the scroll spot, clears
     * the list and adapter, shows the spinner for reload and refresh, cancels any running load,
     * and subscribes a new one that queries on an IO thread and delivers on the main thread.
     */
    public void loadMissions(final int navigationMode) {
        if (mRecyclerViewMissionsAdapter != null) {
            mRecyclerViewMissionsAdapter.setExpandedRow(RecyclerView
                    .NO_POSITION);
        }

        //Remember list_view_offset
        cacheListViewPosition();

        // Blanked during the load so the no-missions message does not flash; onCompleted sets it
        // again.
        mListViewEmptyText.setText("");
        // Forward and back keep the old rows on screen so the slide animation has something to
        // move.
        if (navigationMode == NAV_BACK || navigationMode == NAV_FORWARD) {
            //Animated loads keep the current views shown

        } else if (navigationMode == NAV_RELOAD) {
            //Hide all views while the loader is loading
            showLoadingViews(true);

        } else if (navigationMode == NAV_REFRESH) {
            //Hide all views while the loader is loading
            showLoadingViews(true);

        }

        // The scroll position was already cached above, before the list is emptied, so mScrollPos
        // and mTop describe the previous list that NAV_REFRESH restores.
        mMissions.clear();
        // Both the list and the adapter's own data are emptied before the query starts.
        mRecyclerViewMissionsAdapter.clearAll();

        // Unsubscribing drops the earlier load's delivery, so only the newest result reaches the
        // list.
        if (mLoadMissionsSubscription != null) {
            mLoadMissionsSubscription.unsubscribe();
        }

        mLoadMissionsSubscription = getLoadMissionsObservable()
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers
                        .mainThread()).subscribe(getLoadMissionsObserver
                        (navigationMode));
    }

    /**
     * Stops the energy poller and the running load, releases the drag manager, detaches the
     * adapter and releases the wrapper chain, then drops the inner adapter and layout manager.
     */
    @Override
    public void onDestroy() {
        mUpdateMissionPrioritiesHandler.removeCallbacks(mUpdateMissionPrioritiesRunnable);
        if (mLoadMissionsSubscription != null) {
            mLoadMissionsSubscription.unsubscribe();
        }

        if (mRecyclerViewDragDropManager != null) {
            mRecyclerViewDragDropManager.release();
            mRecyclerViewDragDropManager = null;
        }

        // Clearing the animator and adapter first lets the RecyclerView let go of its rows before
        // the wrappers are released.
        if (mMissionsRecyclerView != null) {
            mMissionsRecyclerView.setItemAnimator(null);
            mMissionsRecyclerView.setAdapter(null);
            mMissionsRecyclerView = null;
        }

        if (mWrappedRecyclerViewMissionsAdapter != null) {
            WrapperAdapterUtils.releaseAll(mWrappedRecyclerViewMissionsAdapter);
            mWrappedRecyclerViewMissionsAdapter = null;
        }
        mRecyclerViewMissionsAdapter = null;
        mLinearLayoutManager = null;
        super.onDestroy();
    }

    /**
     * Resets the selected mission and parent to the top level without reloading.
     */
    public void clearMissions() {
        mSelectedMissionId = 0;
        mSelectedParentId = 0;
    }

    /**
     * Draws the area above the list. Inside a parent it shows the ancestor path, the title with
     * its child count and progress bar, the description and a notes button, fading each in only
     * when it changed. At the top level it hides those and, for date filters, shows the date and a
     * summary of counts, durations and progress taken from mMissions.
     */
    public void updateHeaderViews() {

        //Header for the children of a parent mission
        if (mSelectedParentId > 0) {
            // The parent is read again so the header shows its current title and description.
            Mission mission = mDatabaseAdapter.getMission
                    (mSelectedParentId);
            mSelectedParentTitle = mission.getTitle();
            mSelectedParentDescription = mission.getDescription();

            //Hide Mission List Date Text View
            mListDateText.setVisibility(View.GONE);

            //Set ancestor path
            String ancestorPath = mAncestorPathStringBuilder.toString();
            // matches("") tests for the empty string.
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

            // The title shows these two counts as "first/second" and the progress bar shows their
            // ratio as a percentage.
            int[] counts = mDatabaseAdapter.getMissionChildrenCounts
                    (mSelectedParentId);
            if (!mSelectedParentTitle.matches("")) {

                //Animate the text change if the title and/or completed
                //count is different from what it was last time
                if (!mSelectedParentTitle.equals(mLastParentMissionTitle) ||
                        !Arrays.equals(counts, mLastParentMissionCounts)) {
                    // The title starts transparent and fades in over the short animation time.
                    mMissionListTitleText.setAlpha(0.0f);
                    mMissionListTitleText.setVisibility(View.VISIBLE);
                    // Example: 3 of 8 gives round(37.5) = 38 percent. With a total of 0 the float
                    // division yields NaN and Math.round returns 0.
                    int progress = Math.round(100 * (float) counts[0] / counts[1]);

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
                    // The percentage text fades only to 75 percent opacity.
                    mParentMissionProgressText.animate().alpha(.75f).setDuration(mShortAnimationDuration);
                    // Remembered so the next call skips the redraw if nothing changed.
                    mLastParentMissionTitle = mSelectedParentTitle;
                    mLastParentMissionCounts = counts;
                }
            } else {
                //Don't show the title and/or progress if the name is empty
                mMissionListTitleText.setVisibility(View.GONE);
                mParentMissionProgressBar.setVisibility(View.GONE);
                mParentMissionProgressText.setVisibility(View.GONE);
            }

            // Only a changed description is redrawn; setParentMission sets the remembered value to
            // "" so a non-empty description always counts as changed there.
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

            // Decides whether the notes button is shown; its click opens the scratchpad for this
            // parent.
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

            // Today shows today's start date and Tomorrow shows tomorrow's, formatted as "EEE, MMM
            // d yyyy" in the device locale.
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

            // The summary line exists only for the date filters. Durations are summed in
            // milliseconds and shown as hours and remaining minutes: 5,400,000 ms gives 1 and 30.
            if (mViewOverdueFilter || mViewDueTodayFilter || mViewTomorrowFilter) {

                //Calculate the mission count duration
                long duration = 0;
                for (Mission mission : mMissions) {
                    duration += mission.getDurationMillis();
                }
                String missionDurationFormatted = String.format(Locale
                                .getDefault(), getString(R.string
                                .duration_format),
                        duration / 3600000L,
                        duration / 60000L % 60);

                //Show the mission count duration text view
                mListMissionCountText.setVisibility(View.VISIBLE);

                StringBuilder headerText = new StringBuilder();
                // With completed missions shown, the line lists the completed and due counts and
                // the completed share by integer division: 2 of 3 gives 66.
                if (mViewCompletedFilter) {
                    int completedCount = 0;
                    for (Mission mission : mMissions) {
                        if (mission.isCompleted() == 1) {
                            completedCount++;
                        }
                    }
                    int completedPercentage = 0;
                    // The size check avoids a division by zero on an empty list.
                    if (mMissions.size() > 0) {
                        completedPercentage = completedCount * 100 /
                                mMissions.size();
                    }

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
                    // Overdue shows the count together with the earliest due date, both as a date
                    // and relative to today's start.
                    if (mViewOverdueFilter) {
                        //Show the oldest due date among the overdue missions
                        if (mMissions.size() > 0) {
                            //Sort missions based on time
                            ArrayList<Mission> sortedMissions = new
                                    ArrayList<>(mMissions);
                            // A copy sorted by due time, so mMissions keeps its display order; the
                            // first element has the oldest due date.
                            Collections.sort(sortedMissions, new Comparator<Mission>() {
                                @Override
                                public int compare(Mission mission1, Mission mission2) {
                                    return mission1.getTimeDue().compareTo(mission2.getTimeDue());
                                }
                            });

                            // The relative phrase is measured from today's start rather than from
                            // the current time.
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

                        // The duration is appended only when some mission has one.
                        if (duration > 0) {
                            headerText.append(" (");
                            headerText.append(missionDurationFormatted);
                            headerText.append(")");
                        }
                    }

                    // Today also shows the share of today's missions completed, as reported by the
                    // database.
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
                // For Overdue the summary goes in the date line and the count line shows only the
                // total duration.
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
     * Same effect as finishActionMode.
     */
    public void cancelActionMode() {
        if (mActionMode != null) {
            mActionMode.finish();
        }
    }

    /**
     * Sets the mission to scroll to after the next NAV_FORWARD load animation.
     */
    public void setMissionToJumpTo(long mMissionToJumpTo) {
        this.mMissionToJumpTo = mMissionToJumpTo;
    }

    /**
     * Scrolls so the mission's row sits 60 pixels below the top; the scroll is posted so it runs
     * after any pending layout.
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

    /**
     * Scrolls to the mission and toggles its row open unless it is already the expanded row. The
     * toggle only happens when the row's view is already bound; otherwise the list is just
     * scrolled.
     */
    public void setListViewSelectedItem(long missionId) {
        int position = findPositionById(missionId);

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
     * Records the first visible position and the top pixel offset of the first child, so
     * scrollToPositionWithOffset can return to the same spot. With no children the offset is 0.
     */
    public void cacheListViewPosition() {
        mScrollPos = mLinearLayoutManager.findFirstVisibleItemPosition();

        // Get metrics for the first visible view
        mView = mMissionsRecyclerView.getChildAt(0);
        // The offset is often negative when the first row is partly scrolled off, which
        // scrollToPositionWithOffset reproduces.
        mTop = (mView == null) ? 0 : (mView.getTop());
    }

    /**
     * Closes the expanded row: a bound row is toggled through its ViewHolder, and an off-screen
     * row is closed by clearing the index and redrawing.
     */
    public void collapseRow() {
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
     * Linear search of mMissions returning the first index with that id, or -1.
     */
    public int findPositionById(long missionId) {
        int position = -1;

        for (int i = 0; i < mMissions.size(); i++) {
            // getId() returns a Long, which is unboxed here for the numeric comparison with the
            // long argument.
            if (mMissions.get(i).getId() == missionId) {
                position = i;
                break;
            }
        }

        return position;
    }

    /**
     * Returns true when the fragment handled back and false to let the activity close. Steps in
     * order: consume while loading, close the drawer, collapse an expanded row, leave the
     * completed view, undo a toolbar swipe of the top layout, go up one level, clear the skill
     * filter, scroll to the top, and finally require a second press within two seconds.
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
            // Same collapse as collapseRow: a bound row animates closed, otherwise the index is
            // cleared and the list redrawn.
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
            // Leaving the completed view restores the tab's normal sort before the reload.
            resetViewCompletedState();

            loadMissions(NAV_RELOAD);

            Log.d(TAG, "Completed filter removed");
            return true;
        } else // Then control navigation back up
        {
            // If drawer top properties are swiped down currently after being toggled
            // from toolbar click, reset to original up state
            MainActivity mainActivity = (MainActivity) getActivity();

            if (mainActivity.mIsProgressAreaSwipedDownFromToolbar == true) {
                // Swaps the top layout back and clears the flag so the next press goes on to
                // navigation.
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
                if (selectedMission != null && selectedMission.getParentId() > 0 && mTabNumber == TAB_PLAN) {
                    // Only the Plan tab steps up to the grandparent; other tabs go straight back
                    // to the top level.
                    mSelectedParentId = selectedMission.getParentId();
                } else {
                    mSelectedParentId = 0;
                }

                // Reset last parent mission title and description
                mLastParentMissionTitle = null;
                // Clearing the remembered title and description makes updateHeaderViews redraw the
                // header at the new level.
                mLastParentMissionDescription = null;

                // Reset view completed state, if applicable
                resetViewCompletedState();

                // Load missions from new parent
                loadMissions(NAV_BACK);

                Log.d(TAG, "Navigate back");
            } else // When in main layer, check if All is selected or not
            {
                // At the top level a skill filter is cleared first, also checking the first skill
                // row in the drawer.
                if (!mSelectedSkill.equals(mSkillAllString)) {
                    ((MainActivity) mCallbacks).checkSkillRowByPosition(0);
                    setSkill(mSkillAllString);

                    Log.d(TAG, "Clear skill");
                } else {
                    // Scroll to the top if the list is not already there
                    if (mLinearLayoutManager.findFirstVisibleItemPosition() != 0 && mMissions.size() > 0) {
                        // Posted so the scroll runs after any pending layout.
                        mMissionsRecyclerView.post(new Runnable() {
                            @Override
                            public void run() {
                                mLinearLayoutManager.scrollToPosition(0);
                            }
                        });

                        Log.d(TAG, "Scrolled to top");
                    } else {
                        // Example: a press 1500 ms after the toast returns false and the activity
                        // closes; a press after 2500 ms shows the toast again and restarts the
                        // window.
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

            // Every path reaching here handled the press.
            Log.d(TAG, "Nothing happened");
            return true;
        }
    }

    /**
     * Turns the completed view off only if its menu item is checked, hides the completion sort and
     * restores the tab's saved sort, or the tab default. It reads menu items set in
     * onCreateOptionsMenu.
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
            if (mTabNumber != TAB_ALL) {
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

    /**
     * Checkable items flip their check state before the switch, so each case reads the new state
     * from isChecked.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Check off radio options and uncheck menu items manually
        if (item.isCheckable()) {
            // Manual toggling lets the view filters act as on/off switches.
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
                // randInt is inclusive at both ends, so any index from 0 to size - 1 can be
                // picked; that row is expanded and scrolled into view.
                if (mMissions.isEmpty()) return true;
                mCheckedItemPosition = randInt(0, mMissions.size() - 1);
                mRecyclerViewMissionsAdapter.mExpandedRow = mCheckedItemPosition;
                mRecyclerViewMissionsAdapter.notifyDataSetChanged();
                mLinearLayoutManager.scrollToPosition(mCheckedItemPosition);
                return true;

            case R.id.action_open_skills_drawer:
                ((MainActivity) (getActivity())).mDrawerLayout.openDrawer(getActivity().findViewById(R.id.skillsDrawer));
                return true;

            // View Options
            case R.id.action_view_everything:
                // Inside a parent the everything filter is ignored, although the item's check has
                // already flipped.
                if (mSelectedParentId > 0) return true;

                if (item.isChecked()) {
                    mViewEverythingFilter = true;
                } else {
                    mViewEverythingFilter = false;
                }
                // Each filter change reloads scrolled to the top.
                loadMissions(NAV_RELOAD);
                return true;

            case R.id.action_view_due_today:
                if (item.isChecked()) {
                    mViewDueTodayFilter = true;
                } else {
                    mViewDueTodayFilter = false;
                }
                loadMissions(NAV_RELOAD);
                return true;

            case R.id.action_view_overdue:
                if (item.isChecked()) {
                    mViewOverdueFilter = true;
                } else {
                    mViewOverdueFilter = false;
                }
                loadMissions(NAV_RELOAD);
                return true;

            case R.id.action_view_completed:
                // Show sort by completion date order in all views
                if (item.isChecked()) {
                    // Viewing completed switches to newest completion first without saving it as
                    // the tab's preference.
                    mViewCompletedFilter = true;
                    mSortByCompletedDateOption.setVisible(true);
                    mSortOption = "timeCompleted";
                    selectSortOption(mSortByCompletedDateOption);
                }
                // Hide it otherwise, and go back to User preferred sort option
                else {
                    mViewCompletedFilter = false;
                    mSortByCompletedDateOption.setVisible(false);

                    // Update sort option
                    String currentSortOption;
                    if (mTabNumber != TAB_ALL) {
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
                    // The fallback is saved so the tab does not come back to a completion-time
                    // sort.
                    saveSortOption();
                }
                loadMissions(NAV_RELOAD);
                return true;

            case R.id.action_sort_by_manual_order:
                sortList("sortByManualOrder", item);
                return true;

            case R.id.action_sort_by_priority:
                mLinearLayoutManager.scrollToPosition(0);
                sortList("priority", item);
                return true;

            case R.id.action_sort_by_difficulty:
                mLinearLayoutManager.scrollToPosition(0);

                // Tapping the current sort's entry again flips its direction; tapping it from
                // another sort starts with the direction in the else branch.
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

                // Due date starts earliest first and flips to latest first on a second tap.
                if (mSortOption.equals("dueDateEarlier")) {
                    sortList("dueDate", item);
                } else {
                    sortList("dueDateEarlier", item);
                }

                return true;

            // Last-worked-on starts least recent first and does not scroll to the top here;
            // sortList reloads the list for it.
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

    /**
     * Empties and collapses the search view only when a non-blank query is set.
     */
    private void clearSearchQuery() {
        if (!mSearchQuery.trim().matches("")) {
            mSearchView.setQuery("", false);
            MenuItemCompat.collapseActionView(mSearchMenuItem);
        }
    }

    /**
     * Re-sorts the loaded list with the current option.
     */
    public void resortList() {
        sortList(mSortOption, null);
    }

    /**
     * Applies a sort option to the loaded list in memory: checks the menu entry, saves a changed
     * option for this tab, refreshes Plan and energy priorities, collapses any expanded row, sorts
     * mMissions and redraws. Last-worked-on needs database times, so it starts a full reload
     * instead, and shuffle randomizes in place.
     */
    private void sortList(String sortOption, MenuItem item) {
        if (item != null) {
            selectSortOption(item);
        }

        // Store the new sort option
        if (!sortOption.equals(mSortOption)) {
            // Saved only when it changed, so re-sorting with the same option does not write
            // preferences.
            mSortOption = sortOption;
            saveSortOption();
        }

        // Priorities are refreshed first so a priority sort uses current values.
        updatePrioritiesForPlanView(mMissions);

        if (mIsEnergyBarEnabled && mIsEnergySortingEnabled) {
            updateMissionPriorities();
        }

        // Collapse expanded row
        mRecyclerViewMissionsAdapter.setExpandedRow(-1);

        // Construct comparator
        final Locale locale = Locale.getDefault();

        // Same orderings as the loader's comparator, but keyed on mSortOption, which is read each
        // time compare runs.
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
                        if (mTabNumber == TAB_TODAY || mTabNumber == TAB_TOMORROW) {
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
                    case "dueDateEarlier":
                        if (mTabNumber == TAB_TODAY || mTabNumber == TAB_TOMORROW) {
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
            // The reload sorts by last-worked-on in getLoadMissionsObservable, using the option
            // just stored.
            if (mSortOption.equals("lastWorkedOn") ||
                    mSortOption.equals("lastWorkedOnAsc")) {
                // Reload missions in their loaded order
                loadMissions(NAV_RELOAD);
            } else {
                // Shuffle changes only the in-memory order, without a reload.
                Collections.shuffle(mMissions);
            }
        } else if (mMissions != null) {
            // Sorts the shared list in place, which is the list the adapter shows.
            Collections.sort(mMissions, comparator);
        }

        // The adapter is told the option after sorting, before the redraw.
        mRecyclerViewMissionsAdapter.mSortOption = mSortOption;

        mRecyclerViewMissionsAdapter.notifyDataSetChanged();

        // Update the sort header
        updateSortHeader();
    }

    /**
     * Shows a short description of the current order above the list; priority and manual order
     * hide it. A key without a case leaves the header visible with its previous text.
     */
    private void updateSortHeader(){
        mMissionListHeaderSortText.setVisibility(View.VISIBLE);
        int sortTextResId = 0;
        switch (mSortOption){
            case "priority":
                mMissionListHeaderSortText.setVisibility(View.GONE);
                break;
            case "shuffle":
                sortTextResId = R.string.sort_description_shuffle;
                break;
            case "sortByFearDesc":
                sortTextResId = R.string.sort_description_most_fear;
                break;
            case "sortByFearAsc":
                sortTextResId = R.string.sort_description_least_fear;
                break;
            case "sortByRewardDesc":
                sortTextResId = R.string.sort_description_most_reward;
                break;
            case "sortByRewardAsc":
                sortTextResId = R.string.sort_description_least_reward;
                break;
            case "sortByManualOrder":
                mMissionListHeaderSortText.setVisibility(View.GONE);
                break;
            case "durationAsc":
                sortTextResId = R.string.sort_by_duration_asc;
                break;
            case "dueDateEarlier":
                sortTextResId = R.string.sort_description_due_date_earlier;
                break;
            case "urgency":
                sortTextResId = R.string.sort_description_urgency_most;
                break;
            case "urgencyAsc":
                sortTextResId = R.string.sort_description_urgency_least;
                break;
            case "difficulty":
                sortTextResId = R.string.sort_description_difficulty_easiest;
                break;
            case " difficultyDesc":
                sortTextResId = R.string.sort_description_difficulty_hardest;
                break;
            case "xpAsc":
                sortTextResId = R.string.sort_description_xp_lowest;
                break;
            case "xp":
                sortTextResId = R.string.sort_description_xp_highest;
                break;
            case "durationDesc":
                sortTextResId = R.string.sort_by_duration_desc;
                break;
            case "dueDate":
                sortTextResId = R.string.sort_description_due_date_later;
                break;
            case "timeCreated":
                sortTextResId = R.string.sort_description_added_recently;
                break;
            case "timeCreatedEarlier":
                sortTextResId = R.string.sort_description_added_earlier;
                break;
            case "lastWorkedOn":
                sortTextResId = R.string.last_worked_on;
                break;
            case "lastWorkedOnAsc":
                sortTextResId = R.string.earlier_worked_on;
                break;
            case "timeCompleted":
                sortTextResId = R.string.sort_description_completed_recently;
                break;
            case "timeCompletedEarlier":
                sortTextResId = R.string.sort_description_completed_earlier;
                break;
            case "timeUpdated":
                sortTextResId = R.string.sort_description_updated_recently;
                break;
            case "timeUpdatedEarlier":
                sortTextResId = R.string.sort_description_updated_earlier;
                break;
            case "name":
                sortTextResId = R.string.sort_description_alphabetical;
                break;
            case "nameDesc":
                sortTextResId = R.string.sort_description_alphabetical_reverse;
                break;
        }
        // No text is set when no description applies.
        if(sortTextResId > 0){
            mMissionListHeaderSortText.setText(sortTextResId);
        }
    }

    /**
     * Makes item the only checked sort entry. Paired keys hold the same MenuItem twice; both
     * visits leave it checked. A null item unchecks all entries.
     */
    private void selectSortOption(MenuItem item) {
        if (mSortOptionsCheckboxes != null) {
            for (HashMap.Entry<String, MenuItem> entry : mSortOptionsCheckboxes.entrySet()) {
                MenuItem menuItem = entry.getValue();
                // Identity comparison is enough, as each entry is the very MenuItem found in the
                // menu.
                if (menuItem != item && menuItem.isChecked()) {
                    menuItem.setChecked(false);
                }else if(menuItem == item && !menuItem.isChecked()){
                    menuItem.setChecked(true);
                }
            }
        }
    }

    /**
     * Writes the current option under this tab's key; commit writes synchronously on the calling
     * thread.
     */
    private void saveSortOption() {
        SharedPreferences.Editor sharedPreferencesEditor = mSharedPreferences.edit();
        sharedPreferencesEditor.putString("sortOption" + TAB_LISTING[mTabNumber], mSortOption);
        sharedPreferencesEditor.commit();
    }

    /**
     * Opens the editor for a new mission, with the current parent, a Today or Tomorrow hint and an
     * optional map location as extras; the result comes back to onActivityResult.
     */
    public void addMission(LatLng location) {
        Intent intent = new Intent(getActivity(), MissionEditActivity.class);
        if (mSelectedParentId > 0) {
            intent.putExtra("activeParentId", mSelectedParentId);
        }
        if (mViewDueTodayFilter) {
            intent.putExtra("viewingDueToday", true);
        } else if (mViewTomorrowFilter) {
            intent.putExtra("viewingDueTomorrow", true);
        }
        if (location != null) {
            intent.putExtra("location", location);
        }
        // The request code lets onActivityResult recognise the editor's result.
        startActivityForResult(intent, MissionEditActivity.REQUEST_EDIT_MISSION);
        overrideTransition();
    }

    /**
     * The editor slides in from the right while the list fades out.
     */
    private void overrideTransition() {
        getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.fade_out);
    }

    /**
     * Returns a value in [min, max] inclusive: nextInt(max - min + 1) gives 0 to max - min, then
     * min is added. Example: min 0, max 4 gives 0 to 4. max must be at least min, or nextInt
     * throws.
     */
    public static int randInt(int min, int max) {

        // NOTE: Usually this should be a field rather than a method
        // variable so that it is not re-seeded every call.
        Random rand = new Random();

        // nextInt is normally exclusive of the top value,
        // so add 1 to make it inclusive
        return rand.nextInt((max - min) + 1) + min;
    }

    /**
     * After the editor saves (RESULT_OK) or completes a mission (result 2): collapses search, adds
     * reward points for a newly completed mission, reloads progress and all tabs, clears ancestor
     * check flags while searching, and closes any selection.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result code 2: the mission was completed in the editor
        if (requestCode == MissionEditActivity.REQUEST_EDIT_MISSION && (resultCode == Activity.RESULT_OK || resultCode == 2)) {
            Log.e(TAG, "onActivityResult: SearchView has focus: " + mSearchViewHasFocus);
            Log.e(TAG, "onActivityResult: SearchView expanded: " + mIsSearchViewExpanded);
            Log.e(TAG, "Mission Edited");
            boolean wereTopViewsExpanded = ((MainActivity) mCallbacks).mWereTopViewsExpanded;
            Log.e(TAG, "mWereTopViewsExpanded: " + wereTopViewsExpanded);
            // Collapsing search hands the full list back before the reload.
            if (mIsSearchViewExpanded) {
                Log.e(TAG, "ATTEMPTING TO COLLAPSE SEARCHVIEW");
                MenuItemCompat.collapseActionView(mSearchMenuItem);
            }
            // Points are added only when the mission went from open to completed; the defaults
            // (not completed, was completed) mean missing extras add nothing. The new total is
            // ProgressFragment's current points plus the reward.
            if (resultCode == 2 && data != null) {
                boolean isCompleted = data.getBooleanExtra("is_completed", false);
                boolean wasCompleted = data.getBooleanExtra("was_completed", true);
                int rewardPoints = data.getIntExtra("reward_points", 0);
                if (isCompleted && !wasCompleted && rewardPoints > 0) {
                    int totalRewardPoints = ((MainActivity) getActivity()).mProgressFragment.mRewardPoints + rewardPoints;
                    mDatabaseAdapter.setProfileInt("rewardPoints", totalRewardPoints);
                }
            }
            // loadProgress only runs when the search view exists, which is after the menu was
            // built.
            String searchQuery = "";
            if (mSearchView != null) {
                loadProgress();
                searchQuery = mSearchView.getQuery().toString();
            }
            reloadAllTabs();
            if (searchQuery != null && StringUtils.isNotBlank(searchQuery)) {
                // 500 ms later every row's ancestor-check flag is cleared and the rows redrawn.
                mMissionsRecyclerView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        for (Mission m : mMissions) {
                            m.setWasCheckedForAncestors(false);
                        }
                        mRecyclerViewMissionsAdapter.notifyDataSetChanged();
                    }
                }, 500);
            }
            // Tab 2 is the "Next" tab
            if (resultCode == 2 || (mTabNumber == TAB_NEXT && mSelectedParentId == 0)) {
                // A completion, or an edit on the Next tab's top level, clears the expanded row
                // since the row may have moved or gone.
                mRecyclerViewMissionsAdapter.setExpandedRow(-1);
                if (mActionMode != null) {
                    mActionMode.finish();
                }
            }
            cancelActionMode();
            ((MainActivity) getActivity()).updateMap(false);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * When a mission is selected, sets the bar title to "Mission:" for a parent or to its XP, and
     * the subtitle to the mission's title.
     */
    public void updateActionMode() {
        String subtitle;
        String title;
        // Nothing happens without an open bar or with a selected id of 0.
        if (mActionMode != null && mSelectedMissionId != 0) {
            Mission mission = mDatabaseAdapter.getMission(mSelectedMissionId);
            boolean hasChildren = mDatabaseAdapter.checkMissionHasChildren(mission.getId(), false);
            title = mission.getTitle();
            if (hasChildren) {
                subtitle = "Mission:";
            } else {
                subtitle = NumberFormat.getInstance(Locale.getDefault()).format(mission.getXP()) + " XP";
            }
            mActionMode.setTitle(subtitle);
            mActionMode.setSubtitle(title);
        }
    }

    /**
     * Opens the editor for an existing mission with the Today or Tomorrow hint; onActivityResult
     * handles the result.
     */
    public void editMission(long missionId) {
        Intent intent = new Intent(getActivity(), MissionEditActivity.class);
        intent.putExtra("missionId", missionId);

        if (mViewDueTodayFilter) {
            intent.putExtra("viewingDueToday", true);
        } else if (mViewTomorrowFilter) {
            intent.putExtra("viewingDueTomorrow", true);
        }
        startActivityForResult(intent, MissionEditActivity.REQUEST_EDIT_MISSION);
        overrideTransition();
    }

    /**
     * Returns the visible child for a position, or asks the adapter to build a fresh, unattached
     * view when the position is off screen. Example: first visible 10 with 5 children covers 10 to
     * 14, so position 12 is child index 2.
     */
    public View getViewByPosition(int pos, ListView listView) {
        final int firstListItemPosition = listView.getFirstVisiblePosition();
        final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

        if (pos < firstListItemPosition || pos > lastListItemPosition) {
            return listView.getAdapter().getView(pos, null, listView);
        } else {
            final int childIndex = pos - firstListItemPosition;
            return listView.getChildAt(childIndex);
        }
    }

    /**
     * Removes one mission from the list with a slide left or right, then after 500 ms removes the
     * animator so later changes are not animated and collapses any expanded row. The mission must
     * be in mMissions.
     */
    public void animateRow(Mission mission, int direction) {
        int position = findPositionById(mission.getId());
        mMissionsRecyclerView.setItemAnimator((direction == ANIMATE_RIGHT) ? mSlideOutRightAnimator : mSlideOutLeftAnimator);
        mMissions.remove(position);
        mRecyclerViewMissionsAdapter.notifyItemRemoved(position);
        mMissionsRecyclerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                mMissionsRecyclerView.setItemAnimator(null);
                mRecyclerViewMissionsAdapter.setExpandedRow(-1);
            }
        }, 500);
    }

    /**
     * Same removal as animateRow without the delayed reset, so a caller removing several rows
     * schedules one reset afterwards.
     */
    public void batchAnimateRow(Mission mission, int direction) {
        int position = findPositionById(mission.getId());
        mMissionsRecyclerView.setItemAnimator((direction == ANIMATE_RIGHT) ? mSlideOutRightAnimator : mSlideOutLeftAnimator);
        mMissions.remove(position);
        mRecyclerViewMissionsAdapter.notifyItemRemoved(position);
    }

    /**
     * Moves one mission to the day of newTimeDue, keeping its hour and minute when it is due at a
     * set time, or clears the date when newTimeDue is not positive. It slides the row away when
     * the new date leaves this tab, saves and updates reminders on an IO thread, refreshes the
     * tabs and shows a Snackbar whose undo restores the old date and reminders.
     */
    public void rescheduleMission(Mission missionToReschedule, long newTimeDue, String snackBarMessage) {
        boolean isDueAtSpecificTime = false;
        long originalTimeDue = missionToReschedule.getTimeDue();
        DateTime newTimeDueDateTime = new DateTime(newTimeDue).withTimeAtStartOfDay();
        if (missionToReschedule.isDueAtSpecificTime()) {
            DateTime originalDateTime = new DateTime(originalTimeDue);
            newTimeDueDateTime = newTimeDueDateTime.withHourOfDay(originalDateTime.getHourOfDay()).withMinuteOfHour(originalDateTime.getMinuteOfHour());
        }
        PrettyTime prettyTime = new PrettyTime();
        // Relative text is measured from now for timed missions and from today's start for all-day
        // ones.
        Date referenceDate = missionToReschedule.isDueAtSpecificTime() ? new DateTime().toDate() : new LocalDate().toDate();
        prettyTime.setReference(referenceDate);
        String deadlinePretty = prettyTime.format(newTimeDueDateTime.toDate());
        // A non-positive time clears the date; the old specific-time flag is kept for the undo.
        if (newTimeDue > 0) {
            missionToReschedule.setTimeDue(newTimeDueDateTime.getMillis());
        } else {
            isDueAtSpecificTime = missionToReschedule.isDueAtSpecificTime();
            missionToReschedule.setIsDueAtSpecificTime(false);
            missionToReschedule.setTimeDue(0L);
        }
        // The update time marks the edit for the updated-time sorts.
        missionToReschedule.setTimeUpdated(System.currentTimeMillis());
        long millisMidnightToday = new DateTime().withTimeAtStartOfDay().getMillis();
        // Tabs: 3 = Overdue, 4 = Today, 5 = Tomorrow
        if (((mTabNumber == TAB_TODAY || mTabNumber == TAB_TOMORROW) && mSelectedParentId == 0)
                || (mTabNumber == TAB_OVERDUE
                && (missionToReschedule.getTimeDue() == 0 || missionToReschedule.getTimeDue() >= millisMidnightToday))) {
            // Today and Tomorrow at the top level always lose the row; Overdue loses it when the
            // date was cleared or is today or later. A later date slides right, an earlier or
            // cleared one left.
            animateRow(missionToReschedule, (missionToReschedule.getTimeDue() > originalTimeDue) ? ANIMATE_RIGHT : ANIMATE_LEFT);
        }
        // Effectively final copy for the undo listener.
        boolean finalIsDueAtSpecificTime = isDueAtSpecificTime;
        Observable.create(new Observable.OnSubscribe<ArrayList<Reminder>>() {
            @Override
            public void call(Subscriber<? super ArrayList<Reminder>> subscriber) {
                // Reminders are read before the edit so the undo can recreate them.
                ArrayList<Reminder> reminders = mDatabaseAdapter.getReminders(1, missionToReschedule.getId());
                if (mDatabaseAdapter.editMission(missionToReschedule)) {
                    Reminder.updateMissionReminders(getActivity(), missionToReschedule);
                }
                subscriber.onNext(reminders);
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<ArrayList<Reminder>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(final ArrayList<Reminder> reminders) {
                        // Tabs: 0 = Plan, 1 = All, 3 = Overdue, 4 = Today, 5 = Tomorrow
                        if (mTabNumber == TAB_PLAN || mTabNumber == TAB_ALL
                                || (mTabNumber == TAB_OVERDUE
                                && missionToReschedule.getTimeDue() != 0 && missionToReschedule.getTimeDue() < millisMidnightToday)) {
                            // Plan, All and Overdue with a still-past date keep the row, so the
                            // list is re-sorted in place and only the other tabs reload.
                            updatePrioritiesForPlanView(mMissions);
                            sortList(mSortOption, null);
                            reloadAllTabsExceptCurrent();
                        } else if (mTabNumber == TAB_TODAY || mTabNumber == TAB_TOMORROW
                                || (mTabNumber == TAB_OVERDUE && missionToReschedule.getTimeDue() == 0)
                                || missionToReschedule.getTimeDue() >= millisMidnightToday) {
                            // Tabs that slid the row away reload the other tabs after 200 ms and
                            // leave their own list as animated.
                            mMissionsRecyclerView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    reloadAllTabsExceptCurrent();
                                }
                            }, 200);
                        } else reloadAllTabs();
                        // Text is the caller's message, or one describing the new due time
                        // relatively; the show and dismiss callbacks keep MainActivity's snackbar
                        // count in step.
                        Snackbar snackbar = Snackbar.with(getActivity().getApplicationContext())
                                .animation(true)
                                .text(snackBarMessage != null ? snackBarMessage :
                                        String.format(getString(R.string.mission_moved_to_new_time_notification), deadlinePretty))
                                .actionLabel(R.string.undo)
                                .actionColor(ContextCompat.getColor(getActivity(), R.color.snackBarActionColor))
                                .eventListener(new EventListenerAdapter() {
                                    @Override
                                    public void onShow(Snackbar snackbar) {
                                        MainActivity mainActivity = ((MainActivity) getActivity());
                                        if (mainActivity != null) {
                                            mainActivity.incrementSnackbarCount(snackbar);
                                        }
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
                                        MainActivity mainActivity = ((MainActivity) getActivity());
                                        if (mainActivity != null) {
                                            mainActivity.decrementSnackbarCount();
                                        }
                                    }
                                }).actionListener(new ActionClickListener() {
                                    @Override
                                    public void onActionClicked(Snackbar snackbar) {
                                        // Undo restores the specific-time flag if clearing removed
                                        // it, then writes the old due time.
                                        if (finalIsDueAtSpecificTime) {
                                            missionToReschedule.setIsDueAtSpecificTime(true);
                                        }
                                        long timeDue = missionToReschedule.getTimeDue();
                                        missionToReschedule.setTimeDue(originalTimeDue);
                                        mDatabaseAdapter.editMission(missionToReschedule);
                                        // If the move cleared the date, each reminder for the
                                        // restored date is scheduled again as an exact job and
                                        // saved with its new job id; otherwise
                                        // updateMissionReminders recomputes them.
                                        if (timeDue == 0) {
                                            if (originalTimeDue > 0) {
                                                for (Reminder reminder : reminders) {
                                                    long newScheduledReminderOffset = Reminder.getExactOffset(
                                                            getActivity(),
                                                            missionToReschedule.getTimeDue(),
                                                            missionToReschedule.isDueAtSpecificTime(),
                                                            reminder
                                                    );
                                                    PersistableBundleCompat extras = new PersistableBundleCompat();
                                                    extras.putLong("missionId", missionToReschedule.getId());
                                                    int jobId = new JobRequest.Builder("job_reminder_tag")
                                                            .setExtras(extras)
                                                            .setExact(newScheduledReminderOffset)
                                                            .setUpdateCurrent(false)
                                                            .build()
                                                            .schedule();
                                                    Log.e("MissionFragment", "Reminder: in " + newScheduledReminderOffset + ", job ID: " + jobId);
                                                    mDatabaseAdapter.saveReminder(1,
                                                            missionToReschedule.getId(),
                                                            reminder.getAmount(),
                                                            reminder.getUnits(),
                                                            jobId);
                                                }
                                            }
                                        } else {
                                            Reminder.updateMissionReminders(getActivity(), missionToReschedule);
                                        }
                                        reloadAllTabs();
                                    }
                                });
                        snackbar.show(getActivity());
                    }
                });
    }

    /**
     * Reschedules one mission by a unit and amount counted from today's start, or to its next
     * repetition, keeping the time of day for timed non-hourly missions. Animation, asynchronous
     * save, tab refresh and undo follow the same pattern as the overload taking a time. Example:
     * WEEKS with 2 gives today's start plus 14 days.
     */
    public void rescheduleMission(final Mission missionToReschedule, int rescheduleOption,
                                  int reschedule, final String text) {
        final long originalTime = missionToReschedule.getTimeDue();
        // Every unit counts from the start of today, not from the old due date.
        DateTime rescheduledDateTime = new DateTime().withTimeAtStartOfDay();
        switch (rescheduleOption) {
            case DAYS:
                rescheduledDateTime = rescheduledDateTime.plusDays(reschedule);
                break;
            case WEEKS:
                rescheduledDateTime = rescheduledDateTime.plusWeeks(reschedule);
                break;
            case MONTHS:
                rescheduledDateTime = rescheduledDateTime.plusMonths(reschedule);
                break;
            case YEARS:
                rescheduledDateTime = rescheduledDateTime.plusYears(reschedule);
                break;
            case NEXT_REP:
                rescheduledDateTime = new DateTime(calculateNextMissionRepetition(missionToReschedule));
                break;
        }

        // Hourly missions are not given the old hour and minute.
        if (missionToReschedule.isDueAtSpecificTime() && !missionToReschedule
                .getContinuity().equals("Hourly")) {
            DateTime originalTimeDateTime = new DateTime(originalTime);
            rescheduledDateTime = rescheduledDateTime.withHourOfDay
                    (originalTimeDateTime.getHourOfDay()).withMinuteOfHour
                    (originalTimeDateTime.getMinuteOfHour());
        }

        // The update time marks the edit for the updated-time sorts.
        missionToReschedule.setTimeDue(rescheduledDateTime.getMillis());
        missionToReschedule.setTimeUpdated(System.currentTimeMillis());

        // Final for the callback; used to tell past dates from today or later.
        final long startOfDay = new DateTime().withTimeAtStartOfDay().getMillis();
        if (((mTabNumber == TAB_TODAY || mTabNumber == TAB_TOMORROW) && mSelectedParentId == 0)
                || (mTabNumber == TAB_OVERDUE && missionToReschedule.getTimeDue() >= startOfDay)) {
            // An hourly mission moved to its next repetition may still be due today, so its row
            // only leaves the list when the new time is after the start of tomorrow.
            if (missionToReschedule.getContinuity().equals("Hourly") && rescheduleOption == 5) {
                // hourly missions only animate when their next due time is after today
                if (missionToReschedule.getTimeDue() > new DateTime().withTimeAtStartOfDay().plusDays(1).getMillis()) {
                    animateRow(missionToReschedule,
                            (missionToReschedule.getTimeDue() > originalTime) ? ANIMATE_RIGHT : ANIMATE_LEFT);
                }
            } else {
                animateRow(missionToReschedule,
                        (missionToReschedule.getTimeDue() > originalTime) ? ANIMATE_RIGHT : ANIMATE_LEFT);
            }
        }

        final long rescheduledTime = rescheduledDateTime.getMillis();

        Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
                boolean updateSuccessful = mDatabaseAdapter.editMission
                        (missionToReschedule);
                if (updateSuccessful) {
                    Reminder.updateMissionReminders(getActivity(),
                            missionToReschedule);
                }
                subscriber.onNext(updateSuccessful);
                subscriber.onCompleted();
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Boolean>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(Boolean editSuccessful) {
                        final PrettyTime p = new PrettyTime();
                        // Relative text is measured from today's start.
                        p.setReference(new LocalDate().toDate());

                        if (mTabNumber == TAB_PLAN || mTabNumber == TAB_ALL ||
                                (mTabNumber == TAB_OVERDUE && missionToReschedule.getTimeDue() < startOfDay)) {
                            updatePrioritiesForPlanView(mMissions);
                            sortList(mSortOption, null);
                            reloadAllTabsExceptCurrent();
                        } else if (mTabNumber == TAB_TODAY || mTabNumber == TAB_TOMORROW
                                || (mTabNumber == TAB_OVERDUE && missionToReschedule.getTimeDue() >= startOfDay)) {
                            mMissionsRecyclerView.postDelayed
                                    (new Runnable() {
                                        public void run() {
                                            reloadAllTabsExceptCurrent();
                                        }
                                    }, 500);
                        } else {
                            reloadAllTabs();
                        }

                        // Next-repetition moves of timed missions show the exact time; everything
                        // else shows the start of the day.
                        Date time = (rescheduleOption == 5 &&
                                missionToReschedule.isDueAtSpecificTime()) ?
                                new Date(rescheduledTime)
                                : new DateTime(rescheduledTime).withTimeAtStartOfDay().toDate();

                        // Next-repetition moves of non-hourly missions get generated text;
                        // otherwise the caller's text is used.
                        Snackbar.with(getActivity().getApplicationContext())
                                .animation(true)
                                .text((rescheduleOption == 5 &&
                                        !missionToReschedule.getContinuity().equals("Hourly")) ?
                                        String.format(getString(R.string.mission_moved_to_new_time_notification),
                                                p.format(time)) : text)
                                .actionLabel(R.string.undo)
                                .actionColor(ContextCompat.getColor(getActivity(), R.color.snackBarActionColor))
                                .eventListener(new EventListenerAdapter() {
                                    @Override
                                    public void onShow(Snackbar snackbar) {
                                        MainActivity activity = (MainActivity) getActivity();
                                        if (activity != null) {
                                            activity.incrementSnackbarCount(snackbar);
                                        }
                                    }

                                    @Override
                                    public void onDismiss(Snackbar snackbar) {
                                        onDismissed(snackbar); // the served library never calls onDismissed itself

                                    }

                                    @Override
                                    public void onDismissed(Snackbar snackbar) {
                                        MainActivity activity = (MainActivity) getActivity();
                                        if (activity != null) {
                                            activity.decrementSnackbarCount();
                                        }
                                    }

                                    @Override
                                    public void onShown(Snackbar snackbar) {

                                    }
                                })
                                .actionListener(new ActionClickListener() {
                                    @Override
                                    public void onActionClicked(Snackbar snackbar) {
                                        // Undo restores only the due time, then recomputes
                                        // reminders for it.
                                        missionToReschedule.setTimeDue(originalTime);
                                        mDatabaseAdapter.editMission(missionToReschedule);
                                        Reminder.updateMissionReminders(getActivity(),
                                                missionToReschedule);
                                        reloadAllTabs();
                                    }
                                }).show(getActivity()); // activity where it is displayed
                    }
                });
    }

    /**
     * Synchronous form used by rescheduleMissions: computes the new due time, clears it along with
     * the specific-time flag when reschedule is -1, saves on the calling thread and returns the
     * new due time (0 when cleared). Example: DAYS with 1 gives tomorrow's start, plus the
     * mission's own hour and minute when timed.
     */
    public long rescheduleMission(Mission missionToReschedule, int rescheduleOption,
                                  int reschedule) {
        DateTime rescheduledDateTime = new DateTime().withTimeAtStartOfDay();

        switch (rescheduleOption) {
            case DAYS:
                rescheduledDateTime = rescheduledDateTime.plusDays(reschedule);
                break;
            case WEEKS:
                rescheduledDateTime = rescheduledDateTime.plusWeeks(reschedule);
                break;
            case MONTHS:
                rescheduledDateTime = rescheduledDateTime.plusMonths(reschedule);
                break;
            case YEARS:
                rescheduledDateTime = rescheduledDateTime.plusYears(reschedule);
                break;
            case NEXT_REP:
                rescheduledDateTime = new DateTime(calculateNextMissionRepetition(missionToReschedule));
                break;
        }

        // Clearing the flag before the time check below means a removed date keeps no time of day.
        if (reschedule == -1) {
            missionToReschedule.setIsDueAtSpecificTime(false);
        }

        if (missionToReschedule.isDueAtSpecificTime() && !missionToReschedule
                .getContinuity().equals("Hourly")) {
            DateTime originalTimeDateTime = new DateTime(missionToReschedule.getTimeDue());
            rescheduledDateTime = rescheduledDateTime.withHourOfDay
                    (originalTimeDateTime.getHourOfDay()).withMinuteOfHour
                    (originalTimeDateTime.getMinuteOfHour());
        }

        // -1 stores 0, the value the rest of the class treats as no due date.
        missionToReschedule.setTimeDue(reschedule == -1 ?
                0L : rescheduledDateTime.getMillis());
        missionToReschedule.setTimeUpdated(System.currentTimeMillis());

        // The edit is written before returning, so callers see the saved time.
        mDatabaseAdapter.editMission(missionToReschedule);

        return missionToReschedule.getTimeDue();
    }

    /**
     * Opens a parent's children after checking the database: clears the search, pushes the current
     * scroll spot on the back stack and loads with the forward animation. Nothing happens when the
     * database finds no children.
     */
    public void openSublevel(Mission clickedMission, View view) {
        if (mDatabaseAdapter.checkMissionHasChildren(clickedMission.getId(), true)) {
            view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            mCallbacks.showFAB();
            mRecyclerViewMissionsAdapter.setExpandedRow(-1);
            // Set before loading so the query targets the children.
            mSelectedParentId = clickedMission.getId();
            clearSearchQuery();
            // With the search view focused, the list and query are also cleared on the next frame.
            if (mSearchViewHasFocus) {
                mMissionsRecyclerView.post
                        (new Runnable() {
                            public void run() {
                                mMissions.clear();
                                mRecyclerViewMissionsAdapter.notifyDataSetChanged();
                                mSearchView.setQuery("", false);
                            }
                        });
            }

            // getChildAt(0) needs a row on screen, which holds when a row was just tapped.
            int[] currentPosition = {mLinearLayoutManager.findFirstVisibleItemPosition(),
                    mLinearLayoutManager.getChildAt(0).getTop()};
            // Popped again by the next NAV_BACK load.
            mNavigationPositions.add(currentPosition);
            loadMissions(NAV_FORWARD);
        }
    }

    /**
     * Opens a date picker preset to today, or tomorrow on the Tomorrow tab. The picked date is
     * applied to every selected mission, keeping each one's time of day when timed; then the list
     * is re-sorted or the rows slide away, and an undo Snackbar restores the saved due dates.
     */
    public void showSetDateDialog(final ArrayList<Mission> selectedMissions) {
        Calendar now = Calendar.getInstance();
        // Tomorrow presets the picker one day ahead.
        if (mTabNumber == TAB_TOMORROW) {
            now.add(Calendar.DAY_OF_YEAR, 1);
        }

        int initialYear = now.get(Calendar.YEAR);
        int initialMonth = now.get(Calendar.MONTH);
        int initialDay = now.get(Calendar.DAY_OF_MONTH);

        // Saved in selection order, matching the index loops used for animation and undo.
        final long[] originalMissionDueDates = new long[selectedMissions.size()];

        for (int j = 0; j < selectedMissions.size(); j++) {
            originalMissionDueDates[j] = selectedMissions.get(j).getTimeDue();
        }

        DatePickerDialog.newInstance(
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePickerDialog dialog,
                                          int year, int monthOfYear, int dayOfMonth) {

                        // The bar is closed before rows are changed.
                        mActionMode.finish();
                        Calendar calendar = Calendar.getInstance();
                        // Calendar.set keeps the current time of day, which withTimeAtStartOfDay
                        // drops below.
                        calendar.set(year, monthOfYear, dayOfMonth);
                        long chosenDate = calendar.getTimeInMillis();

                        for (Mission mission : selectedMissions) {
                            // Each mission gets the picked day, at its own time if it has one.
                            DateTime chosenTime = new DateTime(chosenDate)
                                    .withTimeAtStartOfDay();
                            if (mission.isDueAtSpecificTime()) {
                                DateTime dueTime = new DateTime(mission.getTimeDue());
                                chosenTime = chosenTime.withHourOfDay(dueTime.getHourOfDay()).
                                        withMinuteOfHour(dueTime.getMinuteOfHour());
                            }
                            if (chosenDate > 0) {
                                mission.setTimeDue(chosenTime.getMillis());
                            } else {
                                mission.setTimeDue(0L);
                            }
                            mission.setTimeUpdated(System.currentTimeMillis());

                            mDatabaseAdapter.editMission(mission);
                        }

                        // Tabs where rows stay are re-sorted in place; date tabs slide the rows
                        // away and reset the animator after 500 ms; any other case reloads all
                        // tabs.
                        if (mTabNumber == TAB_PLAN || mTabNumber == TAB_ALL ||
                                (mTabNumber == TAB_OVERDUE && chosenDate < new DateTime()
                                        .withTimeAtStartOfDay().getMillis())) {
                            updatePrioritiesForPlanView(mMissions);
                            sortList(mSortOption, null);
                            reloadAllTabsExceptCurrent();
                        } else if (mTabNumber == TAB_TODAY || mTabNumber == TAB_TOMORROW
                                || (mTabNumber == TAB_OVERDUE && chosenDate >= new DateTime()
                                .withTimeAtStartOfDay().getMillis())) {
                            // Direction per mission comes from comparing its new date with its
                            // saved one.
                            for (int k = 0; k < selectedMissions.size(); k++) {
                                batchAnimateRow(selectedMissions.get(k),
                                        selectedMissions.get(k).getTimeDue() > originalMissionDueDates[k] ? ANIMATE_RIGHT : ANIMATE_LEFT);
                            }

                            mMissionsRecyclerView.postDelayed
                                    (new Runnable() {
                                        public void run() {
                                            mMissionsRecyclerView.setItemAnimator(null);
                                            mRecyclerViewMissionsAdapter.setExpandedRow(-1);
                                        }
                                    }, 500);

                            reloadAllTabsExceptCurrent();
                        } else {
                            reloadAllTabs();
                        }

                        Snackbar.with(getActivity())
                                .animation(true)
                                .eventListener(new EventListenerAdapter() {
                                    @Override
                                    public void onShow(Snackbar snackbar) {
                                        ((MainActivity) getActivity()).showFABwithSnackbar
                                                (snackbar.getHeight());
                                    }

                                    @Override
                                    public void onDismiss(Snackbar snackbar) {
                                        onDismissed(snackbar); // the served library never calls onDismissed itself

                                    }

                                    @Override
                                    public void onDismissed(Snackbar snackbar) {
                                        ((MainActivity) getActivity()).showFABwithSnackbar(0);
                                        // Reminders are updated only when the Snackbar is
                                        // dismissed, from the dates the missions hold then, so an
                                        // undo before that leaves them based on the original
                                        // dates.
                                        for (Mission selectedMission : selectedMissions) {
                                            if (selectedMission.hasReminders()) {
                                                Reminder.updateMissionReminders(getActivity(),
                                                        selectedMission);
                                            }
                                        }
                                    }

                                    @Override
                                    public void onShown(Snackbar snackbar) {

                                    }
                                })
                                .text(String.format(getString(R.string.rescheduled_multiple_missions_notification), selectedMissions.size()))
                                .actionLabel(R.string.undo)
                                .actionColor(ContextCompat.getColor(getActivity(), R.color.snackBarActionColor))
                                .actionListener(new ActionClickListener() {
                                    @Override
                                    public void onActionClicked(Snackbar snackbar) {
                                        for (int i = 0; i < selectedMissions.size(); i++) {
                                            Mission mission = selectedMissions.get(i);
                                            mission.setTimeDue(originalMissionDueDates[i]);
                                            mDatabaseAdapter.editMission(mission);
                                        }
                                        reloadAllTabs();
                                    }
                                }).show(getActivity());
                    }
                },
                initialYear, initialMonth, initialDay
        )
                .show(getActivity().getSupportFragmentManager(),
                        "set_date_picker");
    }

    /**
     * Opens the batch skills dialog for the selected ids.
     */
    public void setMissionSkills(long[] selectedMissionIds) {
        BatchSetSkillsDialogFragment.newInstance(selectedMissionIds)
                .show(getParentFragmentManager(), "batch_set_skills_dialog_fragment");
    }

    public void setMissionDuration(long selectedId) {
        DurationDialogFragment.newInstance(selectedId).show
                (getParentFragmentManager(), "duration_dialog_fragment");
    }

    public void setMissionReward(long selectedMissionId) {
        RewardPointsDialogFragment.newInstance(selectedMissionId).show
                (getParentFragmentManager(), "reward_dialog_fragment");
    }

    public void setMissionRepetition(Long id) {
        RepetitionFragment.newInstance(id).show
                (getParentFragmentManager(), "repetition_dialog_fragment");
    }

    /**
     * Opens the parent picker with this fragment as target, so the choice comes back to
     * onParentMissionSelected.
     */
    public void moveMissions(long[] selectedIds) {
        BatchEnabledMissionPickerDialogFragment fragment = BatchEnabledMissionPickerDialogFragment
                .newInstance(selectedIds);
        fragment.setTargetFragment(this, BatchEnabledMissionPickerDialogFragment.REQUEST_PARENT_ID);
        fragment.show(getParentFragmentManager(), "batch_move_dialog_fragment");
    }

    /**
     * Batch reschedule from the contextual bar: closes it, saves each mission's old due date and
     * time flag, clears its notifications, reschedules each with the synchronous overload, and
     * refreshes according to the latest new date. Undo restores all dates and time flags;
     * reminders are updated when the Snackbar is dismissed.
     */
    public void rescheduleMissions(final ArrayList<Mission> selectedMissions, int rescheduleBy, int amount) {
        if (mActionMode != null) {
            mActionMode.finish();
        }

        // Arrays indexed like selectedMissions, for the animation direction and the undo.
        final long[] originalMissionDueDates = new long[selectedMissions.size()];
        final boolean[] isDueAtSpecificTime = new boolean[selectedMissions.size()];
        final long[] rescheduledTimes = new long[selectedMissions.size()];

        FragmentActivity context = getActivity();

        for (int j = 0; j < selectedMissions.size(); j++) {
            originalMissionDueDates[j] = selectedMissions.get(j).getTimeDue();
            isDueAtSpecificTime[j] = selectedMissions.get(j).isDueAtSpecificTime();
            // Notifications for each mission are cleared before it moves.
            NotificationDeletedReceiver.clearNotificationsForMission(context, (selectedMissions.get(j).getId()));
        }

        // The latest new date decides the refresh: Overdue keeps the rows only when even the
        // latest date is still in the past.
        long latestRescheduledTime = 0;

        for (int k = 0; k < selectedMissions.size(); k++) {
            rescheduledTimes[k] = rescheduleMission(selectedMissions.get(k), rescheduleBy, amount);
            if (rescheduledTimes[k] > latestRescheduledTime) {
                latestRescheduledTime = rescheduledTimes[k];
            }
        }

        if (mTabNumber == TAB_PLAN || mTabNumber == TAB_ALL ||
                (mTabNumber == TAB_OVERDUE && latestRescheduledTime != 0
                        && latestRescheduledTime < new DateTime().withTimeAtStartOfDay().getMillis())) {
            updatePrioritiesForPlanView(mMissions);
            sortList(mSortOption, null);
            reloadAllTabsExceptCurrent();
        } else if (mTabNumber == TAB_TODAY || mTabNumber == TAB_TOMORROW ||
                (mTabNumber == TAB_OVERDUE && latestRescheduledTime == 0)
                || latestRescheduledTime >= new DateTime().withTimeAtStartOfDay().getMillis()) {
            for (int k = 0; k < selectedMissions.size(); k++) {
                Mission currentMission = selectedMissions.get(k);
                findPositionById(currentMission.getId());
                // Hourly missions moved to their next repetition stay on the date tabs unless the
                // new time is after the start of tomorrow; every other mission slides away.
                if (!currentMission.getContinuity().equals("Hourly") || rescheduleBy != NEXT_REP) {
                    batchAnimateRow(selectedMissions.get(k),
                            selectedMissions.get(k).getTimeDue() > originalMissionDueDates[k] ? ANIMATE_RIGHT : ANIMATE_LEFT);
                } else if (rescheduledTimes[k] > new DateTime().withTimeAtStartOfDay().plusDays(1).getMillis()) {
                    batchAnimateRow(selectedMissions.get(k),
                            selectedMissions.get(k).getTimeDue() > originalMissionDueDates[k] ? ANIMATE_RIGHT : ANIMATE_LEFT);
                }
            }

            mMissionsRecyclerView.postDelayed
                    (new Runnable() {
                        public void run() {
                            mMissionsRecyclerView.setItemAnimator(null);
                            mRecyclerViewMissionsAdapter.setExpandedRow(-1);
                        }
                    }, 500);

            // Other tabs reload after the 500 ms slide window.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    reloadAllTabsExceptCurrent();
                }
            }, 500);
        } else {
            reloadAllTabs();
        }

        // Undo restores every saved date and time flag, then reloads all tabs.
        Snackbar.with(getActivity())
                .animation(true)
                .eventListener(new EventListenerAdapter() {
                    @Override
                    public void onShow(Snackbar snackbar) {
                        ((MainActivity) getActivity()).incrementSnackbarCount(snackbar);
                    }

                    @Override
                    public void onDismiss(Snackbar snackbar) {
                        onDismissed(snackbar); // the served library never calls onDismissed itself

                    }

                    @Override
                    public void onDismissed(Snackbar snackbar) {
                        ((MainActivity) getActivity()).decrementSnackbarCount();
                        for (Mission selectedMission : selectedMissions) {
                            if (selectedMission.hasReminders()) {
                                Reminder.updateMissionReminders(getActivity(),
                                        selectedMission);
                            }
                        }
                    }

                    @Override
                    public void onShown(Snackbar snackbar) {

                    }
                })
                .text(String.format(getString(R.string.rescheduled_multiple_missions_notification), selectedMissions.size()))
                .actionLabel(R.string.undo)
                .actionColor(ContextCompat.getColor(getActivity(), R.color.snackBarActionColor))
                .actionListener(new ActionClickListener() {
                    @Override
                    public void onActionClicked(Snackbar snackbar) {
                        for (int i = 0; i < selectedMissions.size(); i++) {
                            Mission mission = selectedMissions.get(i);
                            mission.setTimeDue(originalMissionDueDates[i]);
                            if (isDueAtSpecificTime[i]) {
                                mission.setIsDueAtSpecificTime(true);
                            }
                            mDatabaseAdapter.editMission(mission);
                        }
                        reloadAllTabs();
                    }
                }).show(getActivity());
    }


    /**
     * Moves each chosen mission under parentId (0 for the top level), keeping its old parent and
     * update time for the undo, reloads all tabs and shows a Snackbar naming the new parent.
     */
    @Override
    public void onParentMissionSelected(long parentId, final long[] ids) {

        cancelActionMode();

        // Arrays indexed like ids, for the undo.
        final long[] originalIds = new long[ids.length];
        final long[] oldTimeUpdated = new long[ids.length];

        for (int i = 0; i < ids.length; i++) {

            final long id = ids[i];
            Mission tempMission = mDatabaseAdapter.getMission(id);

            // The old parent is saved before it is overwritten.
            originalIds[i] = tempMission.getParentId();
            tempMission.setParentId(parentId);
            oldTimeUpdated[i] = tempMission.getTimeUpdated();
            tempMission.setTimeUpdated(System.currentTimeMillis());
            mDatabaseAdapter.editMission(tempMission);
        }

        reloadAllTabs();

        // String.format uses the parent Mission's toString for the name.
        Snackbar.with(getActivity())
                .text(parentId == 0 ?
                        getString(R.string.missions_moved_to_top_level) :
                        String.format(getString(R.string.missions_moved_to_new_parent),
                                mDatabaseAdapter.getMission(parentId)))
                .animation(true)
                .eventListener(new EventListenerAdapter() {
                    @Override
                    public void onShow(Snackbar snackbar) {

                        ((MainActivity) getActivity())
                                .showFABwithSnackbar(snackbar.getHeight());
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

                        ((MainActivity) getActivity()).showFABwithSnackbar(0);
                    }
                })
                .actionLabel(R.string.undo)
                .actionColor(ContextCompat.getColor(getActivity(), R.color.snackBarActionColor))
                .actionListener(new ActionClickListener() {
                    @Override
                    public void onActionClicked(Snackbar snackbar) {

                        // Undo reloads each mission from the database and restores its parent and
                        // update time.
                        for (int i = 0; i < ids.length; i++) {

                            long id = ids[i];
                            Mission tempMission = mDatabaseAdapter.getMission(id);
                            tempMission.setParentId(originalIds[i]);
                            tempMission.setTimeUpdated(oldTimeUpdated[i]);
                            mDatabaseAdapter.editMission(tempMission);
                        }
                        reloadAllTabs();
                    }
                })
                .show(getActivity());
    }

    /**
     * Handles potential deletions from the mMissions list depending on the mode
     *
     * @param deletedMission The mission that was just deleted or completed
     */
    public int removeCompletedMissionFromList(Mission deletedMission) {

        // While completed missions are shown, a completed mission stays in the list and -1 is
        // returned; otherwise it is removed like a deletion and its old position returned.
        if (!mViewCompletedFilter) {
            return removeDeletedMission(deletedMission);
        }

        return -1; // Return a negative index
    }


    /**
     * Calculates the time of the next repetition of the specified mission. If the mission is due
     * at a specific time, that time of day is kept for all but hourly missions.
     *
     * @return A long representing the mission's next time due.
     */
    public static long calculateNextMissionRepetition(Mission mission) {

        // "Once" returns the current time. Other continuities start from the due date when set
        // (for Daily and Hourly only while it is still ahead), otherwise from now.
        long newDate = 0;

        int hoursOfDay = 0;
        int minutesOfHour = 0;
        boolean preserveTimeOfDay = false;

        if (mission.isDueAtSpecificTime()) {

            // The original hour and minute are kept for restoring after the date moves.
            DateTime oldDate = new DateTime(mission.getTimeDue());
            hoursOfDay = oldDate.getHourOfDay();
            minutesOfHour = oldDate.getMinuteOfHour();
            preserveTimeOfDay = true;
        }

        String continuity = mission.getContinuity();
        int interval = mission.getInterval();
        // An interval of 0 or less counts as 1.
        if (interval <= 0) {
            interval = 1;
        }

        if (!continuity.equals("Once")) { // Not once

            long timeDue = mission.getTimeDue();

            if (continuity.equals("Daily")) { // Daily

                // Example for Daily with interval 2: a due date still ahead gives two days after
                // it; a past due date gives two days from now.
                if (timeDue > 0 && timeDue > System.currentTimeMillis()) { // Due date still in the future

                    newDate = new DateTime(timeDue).plusDays(interval).getMillis();

                } else { // Due date already passed or unset

                    // With interval 1 and a past date, a mission whose daysUntilDue is negative
                    // moves to now, one due earlier today moves to the same time tomorrow, and one
                    // with no date moves to tomorrow.
                    if (interval > 1) {
                        newDate = new DateTime().plusDays(interval).getMillis();
                    } else if (interval == 1) {
                        if (mission.getTimeDue() <= 0) {
                            newDate = new DateTime().plusDays(1).getMillis();
                        } else {
                            newDate = new DateTime()
                                    .plusDays(mission.daysUntilDue() < 0 ?
                                            0 : interval)
                                    .getMillis();
                        }
                    }

                }

            } else if (continuity.equals("Weekly")) { // Weekly

                // Repetition days use 0 for Sunday through 6, matching the conversion in loopDate.
                int[] days = mission.getRepetitionArray();
                DateTime time;

                // Counting starts from the due date when set, otherwise from now.
                if (timeDue > 0) {
                    time = new DateTime(timeDue);
                } else {
                    time = new DateTime();
                }

                // With listed weekdays, the next listed day is used; without them the date moves
                // by whole weeks.
                if (days.length > 0) { // Has days of the week
                    Calendar calendar = Calendar.getInstance(Locale.getDefault());
                    calendar.setTimeInMillis(time.getMillis());
                    int week = calendar.get(Calendar.WEEK_OF_YEAR);

                    // loopDate finds the first listed weekday after the base time, within the next
                    // seven days.
                    newDate = loopDate(days, time);

                    /* Skip the weeks of the interval once the next day falls into a later week */
                    calendar.setTimeInMillis(newDate);
                    // If that day falls in another calendar week, the extra weeks of the interval
                    // are skipped by searching again from interval - 1 weeks later. Example:
                    // interval 2, days {1}, base on a Wednesday: the next Monday is in the next
                    // week, so the search restarts one week later and returns the Monday after
                    // that.
                    if (calendar.get(Calendar.WEEK_OF_YEAR) != week) {
                        if (interval > 1) {
                            newDate = loopDate(days, time.plusWeeks(interval - 1));
                        }
                    }

                } else { // No days of the week

                    // The interval is at least 1 here, so this is always a later week.
                    newDate = time.plusWeeks(interval).getMillis();
                }

            } else if (continuity.equals("Monthly")) {

                if (timeDue > 0) {

                    // Monthly and Yearly add the interval to the due date, or to now when unset.
                    newDate = new DateTime(timeDue).plusMonths(interval).getMillis();

                } else {

                    newDate = new DateTime().plusMonths(interval).getMillis();

                }

            } else if (continuity.equals("Yearly")) {

                if (timeDue > 0) {

                    newDate = new DateTime(timeDue).plusYears(interval).getMillis();

                } else {

                    newDate = new DateTime().plusYears(interval).getMillis();

                }

            } else if (continuity.equals("Hourly")) {

                // A due time equal to now still counts as ahead for Hourly.
                if (timeDue > 0 && timeDue >= System.currentTimeMillis()) {
                    newDate = new DateTime(timeDue).plusHours(interval).getMillis();
                } else {
                    newDate = new DateTime().plusHours(interval).getMillis();
                }
            }

            // Hourly keeps its shifted time; others get back the original hour and minute, so a
            // Monthly mission due at 09:30 stays at 09:30 on the new day.
            if (preserveTimeOfDay) {
                if (!continuity.equals("Hourly")) {
                    newDate = new DateTime(newDate)
                            .withHourOfDay(hoursOfDay)
                            .withMinuteOfHour(minutesOfHour)
                            .getMillis();
                }
            }

        } else {
            // "Once" returns here without the time-of-day adjustment.
            return System.currentTimeMillis();
        }

        return newDate;
    }

    /**
     * Steps one day at a time for up to seven days after time and returns the first day whose
     * weekday is in days, keeping time's time of day. Returns 0 if days holds no value from 0 to
     * 6.
     */
    public static long loopDate(int[] days, DateTime time) {

        int dateNumber;
        for (int i = 0; i < 7; i++) {

            time = time.plusDays(1);
            // Joda numbers Monday 1 through Sunday 7.
            dateNumber = time.toLocalDate().getDayOfWeek();

            /* Joda time numbers Sunday as 7, not 0, so we transform the Joda time
            number to match the numbers in the repetition array */
            if (dateNumber == 7) {
                dateNumber = 0;
            }

            for (int i1 = 0; i1 < days.length; i1++) {
                if (dateNumber == days[i1]) {
                    return time.getMillis();
                }
            }

        }
        return 0;
    }

    /**
     * Opens the editor to add a child under parentId, with the Today hint when on Today.
     */
    public void breakDownMission(long parentId) {

        Intent intent = new Intent(getActivity(), MissionEditActivity.class);
        intent.putExtra("activeParentId", parentId);
        if (mViewDueTodayFilter) {
            intent.putExtra("viewingDueToday", true);
        }
        startActivityForResult(intent, MissionEditActivity.REQUEST_EDIT_MISSION);
        overrideTransition();
    }

    /**
     * Builds the Next list from a priority-sorted list: skips missions due in the future and
     * missions that have children, and keeps only the first remaining mission per parent id.
     * Example: priorities 90 and 70 under parent 5 and 80 under another parent give 90 and 80.
     */
    private ArrayList<Mission> calculateNextMissions(ArrayList<Mission> missions) {

        ArrayList<Mission> nextMissions = new ArrayList<>();
        ArrayList<Long> parents = new ArrayList<>();

        for (Mission m : missions) {

            // The parents check comes first, so a parent already taken skips the database lookup.
            if (parents.contains(m.getParentId()) || m.daysUntilDue() > 0 ||
                    mDatabaseAdapter.checkMissionHasChildren(m.getId(), false)) {
                continue;
            }

            nextMissions.add(m);
            parents.add(m.getParentId());
        }

        return nextMissions;
    }

    /**
     * Jumps straight to a parent's children: clears the back stack, marks the description as
     * changed and loads with the forward animation.
     */
    public void setParentMission(long id) {
        mSelectedParentId = id;
        mLastParentMissionDescription = "";
        mNavigationPositions.clear();
        loadMissions(NAV_FORWARD);
    }

    public String getSelectedSkill() {
        return mSelectedSkill;
    }

    /**
     * Updates a child mission's icon
     *
     * @param missionId the id of the updated mission
     * @param iconPath  the path of the updated icon mission
     */
    public void updateMissionIcon(long missionId, String iconPath) {
        // Writes the icon to the database only; refreshIcon updates the row on screen.
        Mission m = mDatabaseAdapter.getMission(missionId);
        m.setIconFileName(iconPath);
        mDatabaseAdapter.editMission(m);

    }


    /**
     * Updates the icon of the loaded mission with that id and redraws; ids not loaded in this tab
     * are ignored.
     */
    public void refreshIcon(long id, String iconPath) {

        for (int i = 0; i < mMissions.size(); i++) {

            Mission m = mMissions.get(i);
            if (m.getId() == id) {
                m.setIconFileName(iconPath);
                mRecyclerViewMissionsAdapter.notifyDataSetChanged();
                break;
            }
        }
    }


    /**
     * Removes an array of missions from this fragment
     *
     * @param missions an array of missions to be removed
     */
    public void removeMissions(ArrayList<Mission> missions) {

        // Removes the first match of each id from the shown list and, while searching, from the
        // search snapshot too, then redraws once and updates the header counts.
        for (Mission deleted : missions) {

            for (int i = 0; i < mMissions.size(); i++) {
                if (deleted.getId().equals(mMissions.get(i).getId())) {
                    mMissions.remove(i);
                    break;
                }
            }

            if (mIsSearchViewExpanded) { // If search is expanded also remove this mission from the filtered items

                Log.e(TAG, "Deleting missions while SearchView expanded");

                for (int i = 0; i < mFilterArrayList.size(); i++) {
                    if (deleted.getId().equals(mFilterArrayList.get(i).getId())) {
                        mFilterArrayList.remove(i);
                        break;
                    }
                }
            }
        }

        mRecyclerViewMissionsAdapter.notifyDataSetChanged();
        updateHeaderViews();

    }


    /**
     * Formats with the device locale's grouping, so 12345 becomes "12,345" in an English locale.
     */
    static String formatXP(int XP) {

        NumberFormat numberFormat = NumberFormat.getInstance(Locale.getDefault());
        return numberFormat.format(XP);
    }

    /**
     * Loads a {@link AlertDialog} used to quickly set the attributes of a mission
     *
     * @param mission the {@link Mission} to tune
     */

    public void tuneMissionParametersFromList(final Mission mission) {

        // Labels indexed by getMissionParameterDescriptionLevel, from 0 for none up to 4 for
        // extreme.
        final String[] missionParameterLevelDescriptions = {
                getString(R.string.none),
                getString(R.string.low),
                getString(R.string.medium),
                getString(R.string.high),
                getString(R.string.extreme)
        };

        AlertDialog.Builder quickEditDialogBuilder = new AlertDialog.Builder(getActivity());

        View root =
                LayoutInflater.from(getActivity()).inflate(R.layout.dialog_quick_edit, null);

        // Removing the navigation icon leaves the toolbar as a title and XP display only.
        final Toolbar toolbar = (Toolbar) root.findViewById(R.id.quickEditToolbar);
        toolbar.setNavigationIcon(null);

        final SeekBar difficultySeekBar =
                (SeekBar) root.findViewById(R.id.quickEditDifficultySeekBar);

        final TextView difficultyPercentageText =
                (TextView) root.findViewById(R.id.quickEditDifficultyPercentageText);

        final TextView difficultyDescriptionText =
                (TextView) root.findViewById(R.id.quickEditDifficultyDescriptionText);

        final SeekBar urgencySeekBar =
                (SeekBar) root.findViewById(R.id.quickEditUrgencySeekBar);

        final TextView urgencyPercentageText =
                (TextView) root.findViewById(R.id.quickEditUrgencyPercentageText);

        final TextView urgencyDescriptionText =
                (TextView) root.findViewById(R.id.quickEditUrgencyDescriptionText);

        final SeekBar fearSeekBar =
                (SeekBar) root.findViewById(R.id.quickEditFearSeekBar);

        final TextView fearPercentageText =
                (TextView) root.findViewById(R.id.quickEditFearPercentageText);

        final TextView fearDescriptionText =
                (TextView) root.findViewById(R.id.quickEditFearDescriptionText);

        toolbar.setTitle(mission.getTitle());
        toolbar.setSubtitle(formatXP(mission.getXP()) + " " + getString(R.string.xp_suffix));

        difficultyPercentageText.setText(mission.getDifficulty() + "%");
        urgencyPercentageText.setText(mission.getUrgency() + "%");
        fearPercentageText.setText(mission.getFear() + "%");

        // Each seek bar updates its percentage and label and recomputes XP from all three bars, so
        // the subtitle previews the XP before saving. Listeners are set before setProgress, so a
        // non-zero starting value fills in the label at once.
        difficultySeekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                        difficultyPercentageText
                                .setText(progress + "%");

                        difficultyDescriptionText.setText(missionParameterLevelDescriptions[
                                getMissionParameterDescriptionLevel(progress)
                                ]);

                        // Mission.setXP returns the XP for the three values without changing the
                        // mission.
                        int XP = Mission.setXP(difficultySeekBar.getProgress(),
                                urgencySeekBar.getProgress(),
                                fearSeekBar.getProgress());

                        toolbar.setSubtitle(formatXP(XP) + " " + getString(R.string.xp_suffix));
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });

        // Starting values come from the mission.
        difficultySeekBar.setProgress(mission.getDifficulty());

        urgencySeekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                        urgencyPercentageText.setText(progress + "%");

                        urgencyDescriptionText.setText(missionParameterLevelDescriptions[
                                getMissionParameterDescriptionLevel(progress)
                                ]);

                        int XP = Mission.setXP(difficultySeekBar.getProgress(),
                                urgencySeekBar.getProgress(),
                                fearSeekBar.getProgress());

                        toolbar.setSubtitle(formatXP(XP) + " " + getString(R.string.xp_suffix));
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });

        urgencySeekBar.setProgress(mission.getUrgency());

        fearSeekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {

                        fearPercentageText.setText(progress + "%");

                        fearDescriptionText.setText(missionParameterLevelDescriptions[
                                getMissionParameterDescriptionLevel(progress)
                                ]);

                        int XP = Mission.setXP(difficultySeekBar.getProgress(),
                                urgencySeekBar.getProgress(),
                                fearSeekBar.getProgress());

                        toolbar.setSubtitle(formatXP(XP) + " " + getString(R.string.xp_suffix));
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });

        fearSeekBar.setProgress(mission.getFear());

        quickEditDialogBuilder.setView(root);

        // Update writes the three values and the update time, then refreshes: Next reloads all
        // tabs because which missions it shows depends on them; other tabs re-sort in place, keep
        // the scroll spot and collapse the row when the sort depends on the edited values.
        quickEditDialogBuilder.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                mission.setDifficulty(difficultySeekBar.getProgress());
                mission.setUrgency(urgencySeekBar.getProgress());
                mission.setFear(fearSeekBar.getProgress());
                mission.setTimeUpdated(System.currentTimeMillis());

                mDatabaseAdapter.editMission(mission);

                if (mActionMode != null) {
                    mActionMode.finish();
                }

                if (mTabNumber == TAB_NEXT) {

                    reloadAllTabs();

                } else {

                    reloadAllTabsExceptCurrent();
                    // XP and priority are recomputed on the object so the in-memory sort sees the
                    // new values.
                    mission.updateXP();
                    mission.updatePriority();

                    // These sorts depend on the edited values, so the row may move and is
                    // collapsed.
                    if (mSortOption.equals("priority") ||
                            mSortOption.equals("difficulty") ||
                            mSortOption.equals(" difficultyDesc") ||
                            mSortOption.equals("urgency") ||
                            mSortOption.equals("urgencyAsc") ||
                            mSortOption.equals("sortByFearAsc") ||
                            mSortOption.equals("sortByFearDesc")) {
                        mFocusedMissionId = 0;
                        mRecyclerViewMissionsAdapter.mExpandedRow = -1;
                    }

                    // The scroll spot is saved before the sort and restored after it.
                    cacheListViewPosition();
                    sortList(mSortOption, null);
                    restoreListViewPosition();

                    Toast.makeText(getActivity(), R.string.mission_updated, Toast.LENGTH_SHORT).show();
                }

                if (mission.isCompleted() == 1) {
                    loadProgress();
                }

                updateCollectionWidgets();
                
                // Afterwards the edited mission's row is expanded again if it is on screen at its
                // new position.
                int position = findPositionById(mission.getId());
                int first = mLinearLayoutManager.findFirstVisibleItemPosition();
                int last = mLinearLayoutManager.findLastVisibleItemPosition();

                if (position >= first && position <= last) {

                    mRecyclerViewMissionsAdapter.mExpandedRow = position;
                    mRecyclerViewMissionsAdapter.notifyDataSetChanged();
                }
            }
        });

        quickEditDialogBuilder.setNegativeButton(R.string.cancel, null);

        quickEditDialogBuilder.show();
    }

    /**
     * Returns to the spot saved by cacheListViewPosition.
     */
    private void restoreListViewPosition() {

        mLinearLayoutManager.scrollToPositionWithOffset(mScrollPos, mTop);
    }

    /**
     * Moves the mission at pos to the top or bottom and saves the order through
     * applyNewRelativePosition, using the mission it passed as the target. A one-item list is left
     * alone. Example: moving position 3 of 5 to the bottom removes it, takes the last of the
     * remaining four as target, appends it and passes adapter position 4.
     */
    public void repositionMission(int pos, int action) {

        if (mMissions.size() == 1) {
            return;
        }

        Mission temp = mMissions.get(pos);
        int adapterPosition = 0;

        // The expanded state is read before removal shifts positions.
        boolean isExpanded = mRecyclerViewMissionsAdapter.mExpandedRow == pos;

        mMissions.remove(pos);
        Mission target = temp;

        switch (action) {

            // The old first mission becomes the target, and adapter position stays 0.
            case SEND_TO_TOP: { // Move to top

                target = mMissions.get(0);
                mMissions.add(0, temp);
                break;
            }

            case SEND_TO_BOTTOM: { // Move to bottom

                // Size is read after removal, so it is the new last index.
                adapterPosition = mMissions.size();
                target = mMissions.get(mMissions.size() - 1);
                mMissions.add(temp);
                break;
            }
        }

        mRecyclerViewMissionsAdapter.notifyDataSetChanged();

        // No database work when the relative positions are already equal.
        if (!temp.getRelativePosition().equals(target.getRelativePosition())) {

            applyNewRelativePosition(temp, target, adapterPosition, isExpanded);
        }
    }

    /**
     * Removes the given mission from the displayed list with an animation.
     *
     * @param deletedMission The mission to be deleted
     * @return the position the mission had in the list, or -1 if it was not found
     */

    public int removeDeletedMission(Mission deletedMission) {

        int position = findPositionById(deletedMission.getId());

        if (position == -1) {
            return -1;
        }

        // A default animator is set just for this removal and cleared 500 ms later, as the list
        // normally runs with no item animator.
        mMissionsRecyclerView.setItemAnimator(new DefaultItemAnimator());

        // Removal is reported by position so only this row animates.
        mMissions.remove(position);
        mRecyclerViewMissionsAdapter.notifyItemRemoved(position);

        mMissionsRecyclerView.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {

                        mMissionsRecyclerView.setItemAnimator(null);
                        mRecyclerViewMissionsAdapter.setExpandedRow(-1);
                    }
                }, 500);

        return position;
    }

    /**
     * This static method returns the description level of a mission parameter given its
     * percentage.
     *
     * @param progress The progress of the parameter's seekbar.
     * @return An integer representing the level. 0: None, 1: Low, 2: Medium, 3: High, 4: Extreme
     */

    static int getMissionParameterDescriptionLevel(int progress) {

        // Bands: 0 is none, 1 to 25 low, 26 to 50 medium, 51 to 75 high, 76 to 100 extreme; values
        // below 0 or above 100 also give 0. Example: 50 gives 2 and 51 gives 3.
        if (progress == 0) {
            return 0;
        } else if (progress > 0 && progress <= 25) {
            return 1;
        } else if (progress > 25 && progress <= 50) {
            return 2;
        } else if (progress > 50 && progress <= 75) {
            return 3;
        } else if (progress > 75 && progress <= 100) {
            return 4;
        }

        return 0;
    }
}
