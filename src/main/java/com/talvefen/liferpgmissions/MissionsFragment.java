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

/**
 * One instance is created per tab. The tab number passed to newInstance decides which filters
 * apply and whether a default sort is set.
 */
public class MissionsFragment extends Fragment
        implements BatchEnabledMissionPickerDialogFragment.OnParentMissionSelected {

    /**
     * Navigation modes for loadMissions. NAV_REFRESH is the one used when the energy level changes
     * on the Next tab.
     */
    public static final int NAV_FORWARD = 1;
    public static final int NAV_BACK = 2;
    public static final int NAV_RELOAD = 3;
    public static final int NAV_REFRESH = 4;

    public static final int TAB_PLAN = 0;
    public static final int TAB_ALL = 1;
    public static final int TAB_NEXT = 2;
    public static final int TAB_OVERDUE = 3;
    public static final int TAB_TODAY = 4;
    public static final int TAB_TOMORROW = 5;

    /**
     * Indexed by the TAB_ constants, so the order must stay Plan, All, Next, Overdue, Today,
     * Tomorrow to match values 0 to 5.
     */
    public static String[] TAB_LISTING = new String[]{"Plan", "All", "Next", "Overdue", "Today",
            "Tomorrow"};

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
    public static final String SORT_BY_SUGGESTED = "priority";
    public static final String SORT_BY_SHUFFLE = "shuffle";

    public static final int SEND_TO_TOP = 1;
    public static final int SEND_TO_BOTTOM = 2;

    public static final int DAYS = 1;
    public static final int WEEKS = 2;
    public static final int MONTHS = 3;
    public static final int YEARS = 4;

    public static final int NEXT_REP = 5;

    public static final int ANIMATE_RIGHT = 1;
    public static final int ANIMATE_LEFT = 2;

    public static final int REMOVE_ANIMATOR_DELAY = 500;
    public static final long ANIMATE_ROW_TRANSLATION_DURATION = 100;
    public static final long ANIMATE_ROW_HEIGHT_DURATION = 100;

    public int mTabNumber;

    // Keys for outState argument in onSaveInstanceState()
    private static final String STATE_MISSIONS = "missions";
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
     * Static, so every tab's instance reads and writes the same value.
     */
    private static long mBackPressed;
    private int mShortAnimationDuration, mLastCreatedOptionsMenu;
    private Menu mMenu;
    private Animation mMoveForwardAnimation, mMoveBackAnimation, mSlideOutRightAnimation,
            mFadeOutAnimation;
    private Menu mMainMenu;
    SharedPreferences mSharedPreferences;
    SlideInOutLeftAnimator mSlideOutLeftAnimator;
    SlideInOutRightAnimator mSlideOutRightAnimator;
    private boolean mShowColorsInMissionRows;
    private int mCheckedItemPosition;
    private Mission mSelectedMission;
    private String mSelectedParentDescription;
    private long mSelectedMissionId;
    private ActionMode mActionMode;

    private String mSkillAllString, mSkillNoneString;
    private boolean mIsEnergyBarEnabled;
    private boolean mIsEnergySortingEnabled;
    private ProgressBar mProgressCircle;

    private String TAG = "MissionsFragment";
    public ArrayList<Mission> mMissions = new ArrayList<>();
    private MissionListCallbacks mCallbacks;
    protected String mLastParentMissionTitle;
    protected String mLastParentMissionDescription;
    protected String mSearchQuery = "";
    private MenuItem mShowCompletedMenuItem;
    private MenuItem mViewCompletedMenuItem;
    private MenuItem mViewEverythingMenuItem;
    private MenuItem mViewDueTodayMenuItem;
    private MenuItem mViewOverdueMenuItem;
    private MenuItem mSearchMenuItem;
    public RecyclerView mMissionsRecyclerView;
    private DatabaseAdapter mDatabaseAdapter;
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
    public String mSelectedSkill;
    public LinearLayoutManager mLinearLayoutManager;
    private RecyclerViewDragDropManager mRecyclerViewDragDropManager;
    long mSelectedParentId;
    public boolean mViewCompletedFilter;
    private MenuItem mSortByCompletedDateOption;
    int mPosition;
    int mScrollPos;
    HashMap<String, MenuItem> mSortOptionsCheckboxes = new HashMap<>();
    MediaPlayer mMediaPlayer;
    private String mSelectedParentTitle;
    public String mSortOption;
    private boolean mViewEverythingFilter;
    private boolean mViewDueTodayFilter;
    private boolean mViewOverdueFilter;
    private boolean mViewTomorrowFilter;
    boolean mSortingByPriority;
    boolean mHideDueDateView;
    /**
     * Volatile, so a write made on one thread is visible to reads on another without extra
     * locking.
     */
    volatile boolean mMissionsLoaded = false;

    ArrayList<Long> mNodesAlreadyVisited;
    int mTop;
    private long mLastPositionId;
    /**
     * Created when the field is initialised, so it posts to the looper of the thread that
     * constructs the fragment.
     */
    Handler mLoadMissionsHandler = new Handler();
    ArrayList<int[]> mNavigationPositions = new ArrayList<>();
    private int mEnergyLevel;
    boolean mSearchViewHasFocus;
    long mFocusedMissionId = 0;
    Subscription mLoadMissionsSubscription;
    View mView;

    private int mPreviousEnergyLevel;
    private int mLongPressedPosition;
    public SearchView mSearchView;
    int[] mLastParentMissionCounts;
    private RecyclerView.Adapter mWrappedRecyclerViewMissionsAdapter;
    public RecyclerViewMissionsAdapter mRecyclerViewMissionsAdapter;
    boolean mIsSearchViewExpanded = false;
    boolean mShowOverflowMenuInRows;
    Handler mUpdateDueTimesHandler = new Handler();
    private long mMissionToJumpTo = 0;
    private ArrayList<Mission> mFilterArrayList;

    /**
     * Request codes for the edit screens. The MISSION_ and NOTES_ values below are result codes,
     * and they share numeric values with these request codes.
     */
    static final int EDIT_MISSION = 1;
    static final int EDIT_NOTES = 2;
    static final int MISSION_EDITED = 1;
    static final int MISSION_MOVED = 2;
    static final int NOTES_EDITED = 3;

    Runnable mUpdateDueTimesRunnable = new Runnable() {
        @Override
        public void run() {
            // Rebinds every row so that due times shown relative to now stay current. It needs
            // mRecyclerViewMissionsAdapter to be set before the first post.
            mRecyclerViewMissionsAdapter.notifyDataSetChanged();

            // Schedule the next update to run again in 1 minute
            mUpdateDueTimesHandler.postDelayed(this, 60 * 1000);
        }
    };

    Handler mUpdateMissionPrioritiesHandler = new Handler();
    Runnable mUpdateMissionPrioritiesRunnable = new Runnable() {
        @Override
        public void run() {

            // Refresh the missions when the energy level changes
            mEnergyLevel = ProgressFragment.mEnergyLevel;
            // Polled every second, but work happens only when the level differs from the last
            // reading, so an unchanged level costs one comparison per tick.
            if ((mEnergyLevel != mPreviousEnergyLevel)) {
                updateCollectionWidgets();

                // The Next tab reloads its missions, except on the first energy reading
                if (mTabNumber == TAB_NEXT && mPreviousEnergyLevel != 0) {
                    loadMissions(NAV_REFRESH);
                } else {

                    // mExpandedRow of -1 means no row is expanded. Otherwise it must be a valid
                    // index into mMissions. The mission is recorded by id because an index may
                    // point at another mission once priorities are recomputed.
                    if (mRecyclerViewMissionsAdapter.mExpandedRow > -1) {
                        mFocusedMissionId =
                                mMissions.get(mRecyclerViewMissionsAdapter.mExpandedRow).getId();
                    }

                    updateMissionPriorities();
                }

                // This is updated only after the change has been handled, so the next tick
                // compares against the level just acted on.
                mPreviousEnergyLevel = mEnergyLevel;
            }


            // Schedule the next update to run again in 1 second
            mUpdateMissionPrioritiesHandler.postDelayed(this, 1000);
        }
    };


    static MissionsFragment newInstance(int num) {
        MissionsFragment f = new MissionsFragment();

        // Supply num input as an argument.
        Bundle args = new Bundle();
        // The "num" key must match the one read in onCreate, where it selects the tab's filters.
        args.putInt("num", num);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Platform short animation time, in milliseconds.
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

        // Without arguments the tab number falls back to 1, which is TAB_ALL, so it also gets the
        // created-date sort below.
        mTabNumber = getArguments() != null ? getArguments().getInt("num") : 1;
        // An unknown tab number matches no case and leaves every filter off, the same as TAB_PLAN.
        // Only TAB_ALL presets mSortOption; the other tabs leave it as it was.
        switch (mTabNumber) {

            case TAB_PLAN:
                break;

            case TAB_ALL:
                mViewEverythingFilter = true;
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



        // Opened in onCreate so the adapter is ready before any view or loading code queries it.
        mDatabaseAdapter = new DatabaseAdapter(getActivity());
        mDatabaseAdapter.open();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putLong(STATE_ACTIVE_PARENT_ID, mSelectedParentId);
        outState.putString(STATE_ACTIVE_PARENT_TITLE, mSelectedParentTitle);
        outState.putString(STATE_ACTIVE_PARENT_DESCRIPTION, mSelectedParentDescription);
        outState.putString(STATE_SELECTED_SKILL, mSelectedSkill);
        // mMissionsRecyclerView and its layout manager must already exist when state is saved, or
        // this call throws.
        outState.putParcelable(STATE_RECYCLER_VIEW,
                mMissionsRecyclerView.getLayoutManager().onSaveInstanceState());
        outState.putBoolean(STATE_VIEW_EVERYTHING, mViewEverythingFilter);
        outState.putBoolean(STATE_VIEW_DUE_TODAY, mViewDueTodayFilter);
        outState.putBoolean(STATE_VIEW_OVERDUE, mViewOverdueFilter);
        outState.putBoolean(STATE_VIEW_COMPLETED, mViewCompletedFilter);
        outState.putString(STATE_SORT_OPTION, mSortOption);
        // An ArrayList of int arrays can be serialized, so the navigation history survives
        // recreation in full.
        outState.putSerializable(STATE_NAV_POSITIONS, mNavigationPositions);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // The bundle is null on a first creation, so there is nothing to restore then.
        if (savedInstanceState != null) {
            // Restoring here, once the view hierarchy exists, lets the layout manager reapply the
            // saved scroll position to the recreated list.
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
}
