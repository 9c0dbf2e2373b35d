/*
 * Shows the skills list inside a navigation drawer, loading skills from DatabaseAdapter on an IO
 * thread and delivering them to a RecyclerView on the main thread. After each load, mSkills starts
 * with two synthetic rows, All at index 0 and None at index 1, followed by the real skills in the
 * sort order stored in default SharedPreferences. The highlighted row is tracked both by index
 * (mSelectedSkillPosition) and by name (mCurrentSkillName), so a reload or re-sort can find it
 * again. Each reload compares the new list with the previous one and asks MainActivity to show a
 * notification for each skill whose level rose, unless onDatabaseChanged was called first. The
 * host activity must implement NavigationDrawerCallbacks, is cast to MainActivity, and must call
 * setUp before drawer events or configuration changes reach this fragment.
 */
package com.talvefen.liferpgmissions;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class SkillsDrawerFragment extends Fragment {

    /**
     * Remember the position of the selected item.
     */
    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";
    /**
     * Bundle key for mCurrentSkillName; onViewStateRestored restores the selection from this name
     * rather than from a position.
     */
    private static final String STATE_CURRENT_SKILL_NAME = "currentSkillName";
    /**
     * Stored values of KEY_SKILL_SORT_BY_OPTION; any other stored value sorts by name through the
     * comparators' default branch.
     */
    private static final String SKILL_SORT_BY_NAME = "name";
    private static final String SKILL_SORT_BY_LEVEL = "level";
    private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";
    /**
     * Default SharedPreferences key for the sort option; getLoadSkillsObservable reads it with
     * name as the default, and saveSkillSortByPreference writes it.
     */
    public static final String KEY_SKILL_SORT_BY_OPTION = "skillSortBy";

    /**
     * Margins around the rename dialog's EditText, converted from 8dp and 16dp to pixels in
     * onCreate; at a density of 2.0 they are 16 and 32 pixels.
     */
    private int mDialogMarginPixelsVertical;
    private int mDialogMarginPixelsHorizontal;

    /**
     * Row colours resolved in onCreateView. mSelectedRowColor is the progress tint for rows that
     * are not selected; the selected row gets white progress and white level text.
     */
    private int mSelectedRowColor;
    private int mRowNotSelectedBackgroundColor;
    private int mRowSelectedProgressColor;
    private int mRowNotSelectedLevelNumberColor;
    private int mSelectedRowLevelNumberColor;

    /**
     * A pointer to the current callbacks instance (the Activity).
     */
    private NavigationDrawerCallbacks mCallbacks;

    /**
     * Helper component that ties the action bar to the navigation drawer.
     */
    public ActionBarDrawerToggle mDrawerToggle;

    public DrawerLayout mDrawerLayout;
    private ProgressBar mDrawerEmptyView;
    private RecyclerView mSkillsDrawerRecyclerView;
    /**
     * The adapter keeps a reference to mSkills itself, so every change to mSkills must be followed
     * by a notify call on this adapter.
     */
    private RecyclerView.Adapter mRecyclerViewSkillsAdapter;
    private RecyclerView.LayoutManager mRecyclerViewLayoutManager;
    private LinearLayoutManager mLinearLayoutManager;
    private View mFragmentContainerView;

    /**
     * Index last passed to selectSkill or checkSkillRowByName; written to the state bundle.
     */
    private int mCurrentSelectedPosition = 0;
    /**
     * Name of the highlighted skill, or the All label. Reloads, sorts and deletions find the
     * highlighted row by this name, because indices shift when the list is re-sorted or reloaded.
     */
    String mCurrentSkillName;
    /**
     * Index in mSkills of the row drawn as selected. onBindViewHolder compares each position with
     * it, so after changing it both the old and the new positions must be re-notified.
     */
    public int mSelectedSkillPosition;
    private boolean mFromSavedInstanceState;

    /**
     * Backing list shown by the adapter: All at 0, None at 1, then the sorted real skills once a
     * load has finished; empty before that.
     */
    private ArrayList<Skill> mSkills = new ArrayList<>();
    /**
     * Snapshot of mSkills taken at the start of each reload and compared with the fresh list to
     * detect level increases; it stays empty until a first load has filled mSkills.
     */
    private ArrayList<Skill> mOldSkills = new ArrayList<>();
    /**
     * Skill last picked by selectSkill or checkSkillRowByName; after a reload its string is
     * compared with mCurrentSkillName to detect a rename of the selected skill.
     */
    private Skill mSelectedSkill;
    String mAllString;
    String mNoneString;
    /**
     * Contextual action mode for a long-pressed skill row, null when none is open; set in
     * onCreateActionMode and cleared in onDestroyActionMode.
     */
    private ActionMode mActionMode;

    private DatabaseAdapter mDatabaseAdapter;

    private Toolbar mToolbar;

    /**
     * Subscriptions for the running load and the level-increase scan, cancelled before each reload
     * and in onDestroy.
     */
    Subscription mLoadSkillsSubscription;
    Subscription mSkillIncreaseSubscription;
    /**
     * Set by onDatabaseChanged to skip level-increase notifications for the next completed load
     * only; that load's onCompleted resets it.
     */
    private boolean mDatabaseChanged = false;
    /**
     * Sort option last chosen from the toolbar, set by saveSkillSortByPreference before the
     * comparator in sortSkills reads it.
     */
    private String mSortOption;

    /**
     * First visible row and its top offset, captured at the start of loadSkills; onCompleted
     * scrolls back to mScrollPosition.
     */
    int mScrollPosition;
    int mTop;
    View mView;

    /**
     * Opens the database connection used by the loader and by delete and rename, and converts the
     * dialog margins from dp to pixels.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Opened here, before onCreateView starts the first load, which reads from it on an IO
        // thread.
        mDatabaseAdapter = new DatabaseAdapter(getActivity());
        mDatabaseAdapter.open();

        Resources resources = getResources();
        mDialogMarginPixelsVertical = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, resources.getDisplayMetrics());
        mDialogMarginPixelsHorizontal = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, resources.getDisplayMetrics());

        if (savedInstanceState != null) {
            mFromSavedInstanceState = true;
        }
    }

    @Override
    public void onDestroy() {
        // Cancelling both subscriptions stops pending results from touching views or the activity
        // after the fragment is destroyed.
        if (mSkillIncreaseSubscription != null) {
            mSkillIncreaseSubscription.unsubscribe();
        }
        if (mLoadSkillsSubscription != null) {
            mLoadSkillsSubscription.unsubscribe();
        }
        super.onDestroy();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Indicate that this fragment would like to influence the set of actions in the action bar.
        setHasOptionsMenu(true);
    }

    /**
     * Resolves colours and labels, wires the toolbar menu and the list, then starts the first
     * load. The adapter is attached before loadSkills because the load's onNext notifies it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_skills_drawer, container, false);

        mSelectedRowColor = ContextCompat.getColor(getActivity(), R.color.skillsDrawerProgressColor);
        mRowNotSelectedBackgroundColor = ContextCompat.getColor(getActivity(), R.color.transparent);
        mRowSelectedProgressColor = ContextCompat.getColor(getActivity(), R.color.white);
        mRowNotSelectedLevelNumberColor = ContextCompat.getColor(getActivity(), R.color.skillsDrawerRowNotSelectedLevelColor);
        mSelectedRowLevelNumberColor = ContextCompat.getColor(getActivity(), R.color.white);

        mAllString = getString(R.string.all);
        mNoneString = getString(R.string.none);

        // Defaults the selection to the All row; onViewStateRestored may replace it with a saved
        // name.
        mCurrentSkillName = mAllString;

        mToolbar = (Toolbar) view.findViewById(R.id.skillsToolbar);
        mToolbar.inflateMenu(R.menu.skills);
        mToolbar.setOnMenuItemClickListener(onMenuItemClickListener);
        mToolbar.setTitleTextAppearance(getActivity(), android.R.style.TextAppearance_Material_Medium);
        mToolbar.setNavigationIcon(null);
        mDrawerEmptyView = (ProgressBar) view.findViewById(R.id.navDrawerEmpty);
        mSkillsDrawerRecyclerView = (RecyclerView) view.findViewById(R.id.skillsDrawerRecyclerView);
        mSkillsDrawerRecyclerView.setHasFixedSize(true);
        // Both fields hold the same manager; loadSkills reads the first visible position through
        // the linear-typed one.
        mRecyclerViewLayoutManager = mLinearLayoutManager = new LinearLayoutManager(getActivity());
        mSkillsDrawerRecyclerView.setLayoutManager(mLinearLayoutManager);
        mRecyclerViewSkillsAdapter = new RecyclerViewSkillsAdapter(mSkills);
        mSkillsDrawerRecyclerView.setAdapter(mRecyclerViewSkillsAdapter);
        // Starts the first asynchronous load; the list stays empty and the progress spinner shows
        // until it delivers.
        loadSkills();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Emits each skill in the new mSkills whose level is higher than that of the same-named skill
     * in mOldSkills, then completes; with an empty snapshot it only completes. For example, old
     * Running at level 2 and new Running at level 3 emit the new Running once. Matching is by
     * name, so a renamed skill has no old counterpart and emits nothing. No subscribeOn is
     * applied, so the nested scan runs on the subscribing thread, which is the main thread inside
     * the load observer's onCompleted.
     */
    private Observable<Skill> getSkillIncreaseObservable() {
        return Observable.create(new Observable.OnSubscribe<Skill>() {
            @Override
            public void call(Subscriber<? super Skill> subscriber) {
                if (!mOldSkills.isEmpty()) {
                    for (int oldSkillIndex = 0; oldSkillIndex < mOldSkills.size(); oldSkillIndex++) {
                        Skill oldSkill = mOldSkills.get(oldSkillIndex);
                        for (int newSkillIndex = 0; newSkillIndex < mSkills.size(); newSkillIndex++) {
                            Skill skill = mSkills.get(newSkillIndex);
                            if (oldSkill.getName().equals(skill.getName())) {
                                if (skill.getLevel() > oldSkill.getLevel()) {
                                    subscriber.onNext(skill);
                                }
                            }
                        }
                    }
                }
                subscriber.onCompleted();
            }
        });
    }

    /**
     * Passes each increased skill to MainActivity's notification queue; completion and errors are
     * ignored.
     */
    private Observer<Skill> getSkillIncreaseObserver() {
        return new Observer<Skill>() {
            @Override
            public void onNext(Skill skill) {
                ((MainActivity) getActivity()).enqueueNotification(skill, AnimatedNotification.NOTIFY_SKILL_INCREASED, R.color.gray900, null);
            }

            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable throwable) {
            }
        };
    }

    /**
     * Marks the next completed load to skip level-increase notifications; that load clears the
     * flag again.
     */
    public void onDatabaseChanged() {
        mDatabaseChanged = true;
    }

    /**
     * Reloads all skills asynchronously. It remembers the scroll position and shows the spinner.
     * It also cancels any earlier load or scan, so an older result is not delivered after a newer
     * request. Finally it snapshots the current list for the level comparison. Called from
     * onCreateView, notifySkillChanged and after a delete or rename.
     */
    public void loadSkills() {
        mScrollPosition = mLinearLayoutManager.findFirstVisibleItemPosition();
        mView = mSkillsDrawerRecyclerView.getChildAt(0);
        mTop = (mView == null) ? 0 : mView.getTop();

        mDrawerEmptyView.setVisibility(View.VISIBLE);

        if (mSkillIncreaseSubscription != null) {
            mSkillIncreaseSubscription.unsubscribe();
        }
        if (mLoadSkillsSubscription != null) {
            mLoadSkillsSubscription.unsubscribe();
        }

        // Only a filled list replaces the snapshot. On the first load mOldSkills stays empty, so
        // skills that merely appear raise no notifications.
        if (!mSkills.isEmpty()) {
            mOldSkills = new ArrayList<>(mSkills);
        }

        // The query and sort run on an IO thread; the observer's callbacks run on the main thread,
        // where views may be touched.
        mLoadSkillsSubscription = getLoadSkillsObservable().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(getLoadSkillsObserver());
    }

    /**
     * Reads every skill, then sorts by the stored option. For level, two passes rely on
     * Collections.sort being stable: first by XP still needed, ascending, then by level,
     * descending, so skills with equal levels keep the XP order. Levels 3 (50 to go), 3 (10 to go)
     * and 5 end up as 5, 3 (10), 3 (50).
     */
    private Observable<ArrayList<Skill>> getLoadSkillsObservable() {
        return Observable.create(new Observable.OnSubscribe<ArrayList<Skill>>() {
            @Override
            public void call(Subscriber<? super ArrayList<Skill>> subscriber) {
                ArrayList<Skill> skillsList = new ArrayList<>();
                skillsList.addAll(mDatabaseAdapter.getAllSkills(null));

                // The option is read at load time, so a sort chosen from the toolbar also applies
                // to later reloads.
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
                final String sortOption = sharedPreferences.getString(KEY_SKILL_SORT_BY_OPTION, SKILL_SORT_BY_NAME);

                if (sortOption.equals(SKILL_SORT_BY_LEVEL)) {
                    Collections.sort(skillsList, new Comparator<Skill>() {
                        public int compare(Skill s1, Skill s2) {
                            return s1.getXPToGoUntilNextLevel().compareTo(s2.getXPToGoUntilNextLevel());
                        }
                    });
                }

                // Name order uses String.compareTo, which is case-sensitive, so uppercase initials
                // sort before lowercase ones.
                Collections.sort(skillsList, new Comparator<Skill>() {
                    public int compare(Skill s1, Skill s2) {
                        switch (sortOption) {
                            case SKILL_SORT_BY_NAME:
                                return s1.getName().compareTo(s2.getName());
                            case SKILL_SORT_BY_LEVEL:
                                return s2.getLevel().compareTo(s1.getLevel());
                            default:
                                return s1.getName().compareTo(s2.getName());
                        }
                    }
                });

                subscriber.onNext(skillsList);
                subscriber.onCompleted();

            }
        });
    }

    /**
     * Ignores both arguments and reloads the whole list.
     */
    public void notifySkillChanged(String oldSkillName, Skill skill) {
        loadSkills();
    }

    /**
     * Turns a loaded list into the displayed state: it refills the list, restores the highlight by
     * name, updates the title and reports a rename of the selected skill to MainActivity.
     */
    private Observer<ArrayList<Skill>> getLoadSkillsObserver() {
        return new Observer<ArrayList<Skill>>() {
            @Override
            public void onNext(ArrayList<Skill> skillsList) {
                // Refills the shared list in place rather than replacing it, because the adapter
                // holds a reference to this same list.
                mSkills.clear();
                mSkills.addAll(skillsList);

                // The two synthetic rows are re-added on every load, so real skills start at index
                // 2 and the toolbar count subtracts 2.
                mSkills.add(0, new Skill(getString(R.string.all)));
                mSkills.add(1, new Skill(getString(R.string.none)));
                // Re-notifies the old highlighted index, then finds the highlight again by name,
                // since sorting or deletion may have moved it; a name that is no longer present
                // falls back to index 0, the All row.
                if (mCurrentSkillName != null) {
                    mRecyclerViewSkillsAdapter.notifyItemChanged(mSelectedSkillPosition);
                    mSelectedSkillPosition = findSkillPositionByName(mCurrentSkillName);
                    mRecyclerViewSkillsAdapter.notifyItemChanged(mSelectedSkillPosition);
                }
                mRecyclerViewSkillsAdapter.notifyDataSetChanged();
                mDrawerEmptyView.setVisibility(View.GONE);
                updateSkillsToolbartitle();
                // After the selected skill is renamed in the edit dialog, mSelectedSkill still is
                // the old object while mCurrentSkillName holds the new name. When the two differ,
                // MainActivity is told to move from the old name to a Skill carrying the new one.
                if (mCurrentSkillName != null && mSelectedSkill != null) {
                    if (!mCurrentSkillName.equals(mSelectedSkill.toString())) {
                        ((MainActivity) mCallbacks).updateCurrentSkill(mSelectedSkill.toString(), new Skill(mCurrentSkillName));
                    }
                }
            }

            @Override
            public void onCompleted() {
                // Scrolls back to the earlier first visible row, then runs the level-increase scan
                // unless onDatabaseChanged flagged this load; the flag is cleared either way.
                mSkillsDrawerRecyclerView.scrollToPosition(mScrollPosition);
                if (!mDatabaseChanged) {
                    mSkillIncreaseSubscription = getSkillIncreaseObservable().observeOn(AndroidSchedulers.mainThread()).subscribe(getSkillIncreaseObserver());
                }
                mDatabaseChanged = false;
            }

            @Override
            public void onError(Throwable throwable) {
                // On a failed load only the spinner is hidden; mSkills and the list keep their
                // previous contents.
                mDrawerEmptyView.setVisibility(View.GONE);
            }
        };
    }

    /**
     * The title counts real skills only: seven entries including All and None show (5).
     */
    private void updateSkillsToolbartitle() {
        int skillCount = mSkills.size() - 2;
        mToolbar.setTitle(getString(R.string.skills_header) + " (" + skillCount + ")");
    }

    /**
     * Linear search comparing each entry's toString with name. It returns the first match, or 0
     * (the All row) when nothing matches, which includes a null name and an empty list.
     */
    public int findSkillPositionByName(String name) {
        int position = 0;
        for (int i = 0; i < mSkills.size(); i++) {
            if (mSkills.get(i).toString().equals(name)) {
                position = i;
                break;
            }
        }
        return position;
    }

    /**
     * False until setUp has supplied the drawer layout.
     */
    public boolean isDrawerOpen() {
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    /**
     * Users of this fragment must call this method to set up the navigation drawer interactions.
     *
     * @param fragmentId   The android:id of this fragment in its activity's layout.
     * @param drawerLayout The DrawerLayout containing this fragment's UI.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        // The toggle uses MainActivity's toolbar, so the host must be a MainActivity. A hardware
        // layer is enabled only while the drawer slides and is dropped once the drawer settles
        // open or closed.
        mDrawerToggle = new ActionBarDrawerToggle(getActivity(), mDrawerLayout, ((MainActivity) getActivity()).mToolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerClosed(View drawerView) {
                drawerView.setLayerType(View.LAYER_TYPE_NONE, null);
                super.onDrawerClosed(drawerView);
                if (!isAdded()) {
                    return;
                }
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                drawerView.setLayerType(View.LAYER_TYPE_NONE, null);
                super.onDrawerOpened(drawerView);
                if (!isAdded()) {
                    return;
                }
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                drawerView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                super.onDrawerSlide(drawerView, slideOffset);
                // Any drag of the drawer ends both the host's action mode and this fragment's
                // skill action mode.
                mCallbacks.finishActionMode();
                if (mActionMode != null) {
                    mActionMode.finish();
                }
            }
        };

        // syncState is posted to the layout's queue rather than called directly, so it runs after
        // work already queued there and the toggle icon matches the drawer's state.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
            }
        });

        mDrawerLayout.setDrawerListener(mDrawerToggle);
    }

    /**
     * Records the chosen row, closes the drawer if setUp has run, and reports the chosen name to
     * the host. It does not move the row highlight; callers update that separately.
     */
    private void selectSkill(int position) {
        mSelectedSkill = mSkills.get(position);
        mCurrentSelectedPosition = position;
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
        if (mCallbacks != null) {
            mCallbacks.onNavigationDrawerItemSelected(mSkills.get(position).toString());
        }
    }

    /**
     * Highlights the row whose name matches, or the All row if none does, and makes it the
     * selected skill; does nothing before the first load. The old highlighted index is notified
     * before it changes, so that row redraws unselected.
     */
    public void checkSkillRowByName(String name) {
        if (mSkills.size() > 0) {
            int position = findSkillPositionByName(name);
            mSelectedSkill = mSkills.get(position);
            // mCurrentSkillName takes the found row's getName(), so an unknown name ends up as the
            // All row's name.
            mCurrentSkillName = mSelectedSkill.getName();
            mCurrentSelectedPosition = position;
            mRecyclerViewSkillsAdapter.notifyItemChanged(mSelectedSkillPosition);
            mSelectedSkillPosition = position;
            mRecyclerViewSkillsAdapter.notifyItemChanged(position);
        }
    }

    /**
     * Moves only the highlight to position, re-notifying the old and new rows; the selected skill
     * and current name are left unchanged.
     */
    public void checkSkillRow(int position) {
        if (mSkills.size() > 0) {
            mRecyclerViewSkillsAdapter.notifyItemChanged(mSelectedSkillPosition);
            mSelectedSkillPosition = position;
            mRecyclerViewSkillsAdapter.notifyItemChanged(position);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails early if the host does not implement NavigationDrawerCallbacks, replacing the cast
        // error with a clearer message.
        try {
            mCallbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the host reference lets selectSkill skip the callback once the fragment is
        // detached.
        mCallbacks = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Both the position and the name are written; onViewStateRestored reads back the name
        // only.
        outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
        outState.putString(STATE_CURRENT_SKILL_NAME, mCurrentSkillName);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            // Runs after onCreateView, so a saved name replaces the All default set there.
            mCurrentSkillName = savedInstanceState.getString(STATE_CURRENT_SKILL_NAME);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        // mDrawerToggle exists only after setUp, so this relies on setUp having been called.
        super.onConfigurationChanged(configuration);
        // Forward the new configuration the drawer toggle component.
        mDrawerToggle.onConfigurationChanged(configuration);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Gives the drawer toggle the first chance at the item; it handles the home button by
        // opening or closing the drawer.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Hides the title in the action bar.
     */
    private void showGlobalContextActionBar() {
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
    }

    private ActionBar getActionBar() {
        return ((MainActivity) getActivity()).getSupportActionBar();
    }

    /**
     * Closes every drawer of the layout; requires setUp to have run.
     */
    public void closeDrawer() {
        mDrawerLayout.closeDrawers();
    }

    /**
     * Handles the toolbar's own menu. Both sort entries re-sort the loaded list and store the
     * choice. The chart entry opens a dialog that receives the host's profile strings and targets
     * this fragment. Every item, handled or not, is reported as consumed.
     */
    private Toolbar.OnMenuItemClickListener onMenuItemClickListener = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.action_sort_skill_by_name:
                    sortSkills(SKILL_SORT_BY_NAME);
                    break;
                case R.id.action_sort_skill_by_level:
                    sortSkills(SKILL_SORT_BY_LEVEL);
                    break;
                case R.id.skills_menu_chart:
                    FragmentManager fragmentManager = getFragmentManager();
                    SkillChartDialogFragment newFragment = SkillChartDialogFragment.newInstance();
                    Bundle args = new Bundle();
                    args.putStringArray("profile", mCallbacks.getProfileInfo());
                    newFragment.setArguments(args);
                    newFragment.setTargetFragment(SkillsDrawerFragment.this, 0);
                    newFragment.show(fragmentManager, "skill_chart");
                    break;
            }

            return true;
        }
    };

    /**
     * Callbacks interface that all activities using this fragment must implement.
     */
    public static interface NavigationDrawerCallbacks {
        /**
         * Called when an item in the navigation drawer is selected.
         */
        void onNavigationDrawerItemSelected(String skillName);

        /**
         * Called whenever the drawer slides, to end any action mode the host has open.
         */
        void finishActionMode();

        /**
         * Supplies the string array passed to the chart dialog under the "profile" argument.
         */
        String[] getProfileInfo();
    }

    /**
     * Adapter over the shared mSkills list. How a row looks depends on the fragment's
     * mSelectedSkillPosition and on the All and None labels. The click and long-press handlers
     * change the fragment's selection and list directly.
     */
    public class RecyclerViewSkillsAdapter extends RecyclerView.Adapter<RecyclerViewSkillsAdapter.ViewHolder> {
        private ArrayList<Skill> mSkillsArray;
        private NumberFormat mNumberFormat;

        public RecyclerViewSkillsAdapter(ArrayList<Skill> skillsArray) {
            mSkillsArray = skillsArray;
            // Formats XP and level numbers in the device's default locale; in English, 1234 is
            // shown as 1,234.
            mNumberFormat = NumberFormat.getNumberInstance(Locale.getDefault());
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_skill, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // The selected state comes from the fragment's index, so a row redraws as selected
            // only after notifyItemChanged for its position.
            holder.itemView.setSelected((mSelectedSkillPosition == position));
            Skill skill = mSkillsArray.get(position);
            String skillName = skill.getName();
            Integer skillLevel;

            // Rows are told apart by name: any entry whose name equals the All or None label gets
            // the plain single-text layout without level or progress.
            if (!skillName.equals(mAllString) && !skillName.equals(mNoneString)) {
                holder.levelText.setTextColor(mSelectedSkillPosition == position ? mSelectedRowLevelNumberColor : mRowNotSelectedLevelNumberColor);
                // mutate gives this row's progress drawable its own state, so tinting it does not
                // recolour other rows that share the drawable.
                holder.skillProgressBar.getProgressDrawable().mutate().setColorFilter((mSelectedSkillPosition == position ? mRowSelectedProgressColor : mSelectedRowColor), android.graphics.PorterDuff.Mode.SRC_IN);
                holder.xpToGoUntilNextLevelText.setAlpha(mSelectedSkillPosition == position ? 0.87f : 0.54f);

                holder.skillText.setText(skillName);
                skillLevel = skill.getLevel();
                String level = "";
                // A level of zero or below shows an empty level label.
                if (skillLevel > 0) {
                    level = "" + skillLevel;
                }
                holder.levelText.setText(level);

                holder.noDetailsSkillText.setVisibility(View.GONE);
                holder.skillDetailsGrid.setVisibility(View.VISIBLE);

                Integer percentage = skill.getPercentageProgressToNextLevel();
                holder.skillProgressBar.setProgress(percentage);

                int pointsToGoUntilNextLevel = skill.getXPToGoUntilNextLevel();
                String formattedPointsText = mNumberFormat.format(pointsToGoUntilNextLevel);
                String formattedNextLevelText = mNumberFormat.format(skill.getLevel() + 1);
                // The next level shown is the current level plus one; level 4 with 250 XP left
                // formats the string with 250 and 5.
                String pointsToGoText = getString(R.string.to_next_level, formattedPointsText, formattedNextLevelText);
                holder.xpToGoUntilNextLevelText.setText(pointsToGoText);

            } else {
                holder.noDetailsSkillText.setText(skillName);
                holder.noDetailsSkillText.setVisibility(View.VISIBLE);
                holder.skillDetailsGrid.setVisibility(View.GONE);
            }

        }

        @Override
        public int getItemCount() {
            return mSkillsArray.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            TextView noDetailsSkillText;
            GridLayout skillDetailsGrid;
            TextView skillText;
            TextView levelText;
            ProgressBar skillProgressBar;
            TextView xpToGoUntilNextLevelText;
            RelativeLayout skillRowBackground;

            public ViewHolder(final View view) {
                super(view);
                noDetailsSkillText = (TextView) view.findViewById(R.id.noDetailsSkillText);
                skillDetailsGrid = (GridLayout) view.findViewById(R.id.skillsListGridLayout);
                skillText = (TextView) view.findViewById(R.id.skillText);
                levelText = (TextView) view.findViewById(R.id.levelText);
                skillProgressBar = (ProgressBar) view.findViewById(R.id.skillProgressBar);
                xpToGoUntilNextLevelText = (TextView) view.findViewById(R.id.skillXPToGoUntilNextLevelText);
                skillRowBackground = (RelativeLayout) view.findViewById(R.id.skillRowBackground);

                view.setClickable(true);

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View caller) {
                        // The name is set before selectSkill, so later reloads reselect this row
                        // by name; then the old highlight is redrawn and the new index is
                        // highlighted.
                        int position = getAdapterPosition();
                        mCurrentSkillName = mSkillsArray.get(position).getName();
                        selectSkill(position);
                        notifyItemChanged(mSelectedSkillPosition);
                        mSelectedSkillPosition = position;
                        notifyItemChanged(position);
                    }
                });

                view.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View caller) {
                        // Starts a platform action mode for the long-pressed row; the long press
                        // is always reported as consumed.
                        getActivity().startActionMode(new ActionMode.Callback() {
                            @Override
                            public void onDestroyActionMode(ActionMode mode) {
                                mActionMode.setSubtitle("");
                                mActionMode = null;
                            }

                            @Override
                            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                                int position = getAdapterPosition();
                                // Returning false for positions 0 and 1, the All and None rows,
                                // cancels the action mode, so only real skills can be renamed or
                                // deleted.
                                if (position > 1) {
                                    mActionMode = mode;
                                    MenuInflater inflater = mode.getMenuInflater();
                                    inflater.inflate(R.menu.actions_skills, menu);
                                    mode.setSubtitle(R.string.skill);
                                    mode.setTitle(mSkills.get(position).toString());

                                    return true;
                                } else {
                                    return false;
                                }
                            }

                            @Override
                            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                                return false;
                            }

                            @Override
                            public boolean onActionItemClicked(final ActionMode actionMode, MenuItem menuItem) {
                                // The position is read when the item is tapped; this position and
                                // skill are captured for the dialog callbacks below.
                                final int position = getAdapterPosition();
                                int itemId = menuItem.getItemId();
                                final Skill skill = mSkills.get(position);
                                switch (itemId) {
                                    case R.id.action_skill_delete:
                                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                                        alertDialog.setTitle(getString(R.string.delete_skill_confirm, skill.toString()));
                                        alertDialog.setMessage(R.string.delete_skill_confirm_detail);
                                        alertDialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Ends the action mode and removes the row both
                                                // locally and, by name, from the database. If the
                                                // deleted skill was the current one, the selection
                                                // falls back to the All row, which is also reported
                                                // to the host. A full reload then re-syncs the list
                                                // with the database.
                                                actionMode.finish();
                                                mSkills.remove(position);
                                                mDatabaseAdapter.deleteSkill(skill.toString());
                                                notifyItemRemoved(position);
                                                if (mCurrentSkillName.equals(skill.toString())) {
                                                    mCurrentSkillName =  mAllString;
                                                    checkSkillRow(0);
                                                    selectSkill(0);
                                                }
                                                loadSkills();
                                                updateSkillsToolbartitle();
                                            }
                                        });
                                        alertDialog.setNegativeButton(R.string.no, null);
                                        alertDialog.show();
                                        return true;
                                    case R.id.action_skill_edit:
                                        final AlertDialog.Builder dialogAlertBuilder = new AlertDialog.Builder(getActivity());

                                        dialogAlertBuilder.setTitle(R.string.edit_skill);

                                        final EditText editSkillEditText = new EditText(getActivity());
                                        int padding = getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);
                                        editSkillEditText.setPadding(padding, padding, padding, padding);
                                        editSkillEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                                        editSkillEditText.append(skill.toString());
                                        editSkillEditText.setFocusable(true);
                                        dialogAlertBuilder.setView(editSkillEditText, mDialogMarginPixelsHorizontal, mDialogMarginPixelsVertical, mDialogMarginPixelsHorizontal, mDialogMarginPixelsVertical);

                                        dialogAlertBuilder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Commas are stripped from the new name, and a name
                                                // that is blank after trimming is ignored while the
                                                // dialog closes.
                                                String newSkill = editSkillEditText.getText().toString().replaceAll(",", "");
                                                if (!newSkill.trim().matches("")) {
                                                    // Only a successful database rename ends the action
                                                    // mode and reloads. If the renamed skill is the
                                                    // current one, the new name is kept, so the reload
                                                    // reselects it and reports the rename through
                                                    // updateCurrentSkill.
                                                    boolean updated = mDatabaseAdapter.editSkillName(skill.toString(), newSkill);
                                                    if (updated) {
                                                        mActionMode.finish();
                                                        if (mCurrentSkillName != null && mCurrentSkillName.equals(skill.toString())) {
                                                            mCurrentSkillName = newSkill;
                                                        }
                                                        loadSkills();
                                                    }
                                                }
                                            }
                                        });
                                        dialogAlertBuilder.setNegativeButton(R.string.cancel, null);
                                        dialogAlertBuilder.show();

                                        return true;
                                }

                                return true;
                            }
                        });
                        return true;
                    }
                });
            }

        }


    }

    /**
     * Re-sorts the loaded list in memory without a reload. All and None stay in front, and only
     * the rest is sorted, using the same two-pass stable order as the loader. The choice is stored
     * first, even when the list has fewer than two entries and the method returns early. The
     * highlight is then found again by name.
     */
    private void sortSkills(String sortOption) {
        saveSkillSortByPreference(sortOption);

        if (mSkills.size() < 2) {
            return;
        }

        ArrayList<Skill> addedSkills = new ArrayList<>(mSkills.subList(0, 2));
        ArrayList<Skill> skillsCopy = new ArrayList<>(mSkills.subList(2, mSkills.size()));


        if (sortOption.equals(SKILL_SORT_BY_LEVEL)) {
            Collections.sort(skillsCopy, new Comparator<Skill>() {
                public int compare(Skill s1, Skill s2) {
                    return s1.getXPToGoUntilNextLevel().compareTo(s2.getXPToGoUntilNextLevel());
                }
            });
        }

        Collections.sort(skillsCopy, new Comparator<Skill>() {
            public int compare(Skill s1, Skill s2) {
                // mSortOption was set by saveSkillSortByPreference at the start of this call, so
                // it equals sortOption here.
                switch (mSortOption) {
                    case SKILL_SORT_BY_NAME:
                        return s1.getName().compareTo(s2.getName());
                    case SKILL_SORT_BY_LEVEL:
                        return s2.getLevel().compareTo(s1.getLevel());
                    default:
                        return s1.getName().compareTo(s2.getName());
                }
            }
        });

        mSkills.clear();
        mSkills.addAll(addedSkills);
        mSkills.addAll(skillsCopy);

        mSelectedSkillPosition = findSkillPositionByName(mCurrentSkillName);

        mRecyclerViewSkillsAdapter.notifyDataSetChanged();
        mRecyclerViewSkillsAdapter.notifyItemChanged(mSelectedSkillPosition);

    }

    /**
     * Returns a new list of the real skills only, without All and None. It needs the first load to
     * have finished, since subList rejects a start index of 2 on a shorter list.
     */
    public ArrayList<Skill> getSkills() {
        return new ArrayList<>(mSkills.subList(2, mSkills.size()));
    }

    /**
     * Stores the option both in mSortOption, for the comparator in sortSkills, and in preferences,
     * for later loads; commit blocks until the write finishes.
     */
    private void saveSkillSortByPreference(String sortOption) {
        mSortOption = sortOption;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(KEY_SKILL_SORT_BY_OPTION, sortOption);
        editor.commit();
    }
}
