/*
 * Shows the user's skills as a list inside a navigation drawer and reports which one the user
 * picks to the hosting activity through NavigationDrawerCallbacks. loadSkills reads every skill
 * from DatabaseAdapter on an io thread, sorts it by the saved name or level preference, and on the
 * main thread rebuilds mSkills with the two fixed "All" and "None" rows at positions 0 and 1. The
 * adapter holds that same list, and the highlighted row is tracked both by index
 * (mSelectedSkillPosition) and by name (mCurrentSkillName), so a reload or re-sort can find it
 * again. After each load a second stream compares the previous list with the new one and announces
 * any level increase, unless onDatabaseChanged was called first. The host must call setUp before
 * drawer calls such as closeDrawer, onConfigurationChanged or onOptionsItemSelected, because they
 * use the layout and toggle that setUp stores.
 */
package com.talvefen.liferpgmissions;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.appcompat.widget.Toolbar;
import android.text.InputType;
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
import android.widget.Toast;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class NavigationDrawerFragment extends Fragment {

    /**
     * Preference key for the sort choice; the loader reads the same literal "skillSortBy", so both
     * must stay equal.
     */
    public static final String KEY_SKILL_SORT_BY_OPTION = "skillSortBy";
    private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";
    private static final String SKILL_SORT_BY_NAME = "name";
    private static final String SKILL_SORT_BY_LEVEL = "level";
    /**
     * Bundle key under which onSaveInstanceState stores mCurrentSelectedPosition.
     */
    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";
    /**
     * Bundle key for mCurrentSkillName, written in onSaveInstanceState and read back in
     * onViewStateRestored.
     */
    private static final String STATE_CURRENT_SKILL_NAME = "currentSkillName";
    /**
     * Name of the selected row; starts as the "All" string in onCreateView and is used to find the
     * row again after a reload or sort moves it.
     */
    String mCurrentSkillName;
    /**
     * Index in mSkills of the highlighted row; onBindViewHolder compares it with each position, so
     * code that changes it notifies both the old and the new index to rebind both rows.
     */
    public int mSelectedSkillPosition;
    private int mCurrentSelectedPosition = 0;
    private boolean mFromSavedInstanceState;
    /**
     * Set only when a long press opens the action mode on a real skill row; a drawer slide
     * finishes it and onDestroyActionMode clears it.
     */
    private ActionMode mActionMode;
    private ActionBarDrawerToggle mDrawerToggle;
    private View mFragmentContainerView;
    private DrawerLayout mDrawerLayout;
    private RecyclerView mSkillsDrawerRecyclerView;
    private RecyclerView.Adapter mRecyclerViewSkillsAdapter;
    private RecyclerView.LayoutManager mRecyclerViewLayoutManager;
    /**
     * First visible row and the top offset of the first child, captured just before a reload
     * replaces the list.
     */
    int mScrollPosition;
    int mTop;
    View mView;
    private androidx.appcompat.widget.Toolbar mToolbar;
    /**
     * The same instance is handed to the adapter, so every change here needs a matching notify
     * call; after a load it starts with the "All" and "None" rows.
     */
    private ArrayList<Skill> mSkills = new ArrayList<>();
    /**
     * Snapshot of the list shown before the latest reload; assigned on the io thread and read by
     * the level-increase check.
     */
    private ArrayList<Skill> mOldSkills = new ArrayList<>();
    private Skill mSelectedSkill;
    /**
     * Set only by saveSkillSortByPreference and read by the comparator in sortSkills.
     */
    private String mSortOption;
    private DatabaseAdapter mDatabaseAdapter;
    private NavigationDrawerCallbacks mCallbacks;
    private ProgressBar mDrawerEmptyView;
    private LinearLayoutManager mLinearLayoutManager;
    /**
     * When true, the next load completion skips the level-increase check and then resets the flag.
     */
    private boolean mDatabaseChanged = false;
    /**
     * Row colours resolved once in onCreateView so onBindViewHolder does not look them up for
     * every row.
     */
    private int mAccentColor;
    private int mRowNotSelectedLevelNumberColor;
    private int mRowNotSelectedBackgroundColor;
    private int mRowSelectedProgressColor;
    private int mSelectedRowLevelNumberColor;
    /**
     * Both subscriptions are unsubscribed in onDestroy.
     */
    Subscription mLoadSkillsSubscription;
    Subscription mSkillIncreaseSubscription;
    SoundFilePlayer mSoundFilePlayer;
    /**
     * Names of the two fixed rows; the adapter compares row names with them to decide whether to
     * show the detail grid.
     */
    String mAllString;
    String mNoneString;


    public NavigationDrawerFragment() {
    }

    /**
     * Opens the database here because onCreate runs before onCreateView, whose loadSkills call
     * queries it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mDatabaseAdapter = new DatabaseAdapter(getActivity());
        mDatabaseAdapter.open();

        if (savedInstanceState != null) {
            mFromSavedInstanceState = true;
        }
    }

    /**
     * Unsubscribing stops pending results from reaching the views and toasts after the fragment is
     * gone.
     */
    @Override
    public void onDestroy() {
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
        // Needed for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        View fragmentRootView = layoutInflater.inflate(R.layout.fragment_navigation_drawer, viewGroup, false);
        mAccentColor = getResources().getColor(R.color.colorAccent);
        mRowNotSelectedBackgroundColor = getResources().getColor(R.color.transparent);
        mRowSelectedProgressColor = getResources().getColor(R.color.white);
        mRowNotSelectedLevelNumberColor = getResources().getColor(R.color.colorAccent);
        mSelectedRowLevelNumberColor = getResources().getColor(android.R.color.white);
        mAllString = getString(R.string.all);
        mNoneString = getString(R.string.none);
        mCurrentSkillName = mAllString;

        // Initialize toolbar.
        mToolbar = (androidx.appcompat.widget.Toolbar) fragmentRootView.findViewById(R.id.skillsToolbar);
        mToolbar.inflateMenu(R.menu.skills);
        mToolbar.setOnMenuItemClickListener(onMenuItemClickListener);
        mToolbar.setTitleTextAppearance(getActivity(), android.R.style.TextAppearance_Material_Medium);

        mDrawerEmptyView = (ProgressBar) fragmentRootView.findViewById(R.id.navDrawerEmpty);
        mSkillsDrawerRecyclerView = (RecyclerView) fragmentRootView.findViewById(R.id.skillsDrawerRecyclerView);
        mSkillsDrawerRecyclerView.setHasFixedSize(true);
        mRecyclerViewLayoutManager = new LinearLayoutManager(getActivity());
        mLinearLayoutManager = (LinearLayoutManager) mRecyclerViewLayoutManager;
        mSkillsDrawerRecyclerView.setLayoutManager(mRecyclerViewLayoutManager);
        // Passing mSkills itself means the adapter sees the rows that loadSkills and sortSkills
        // put into that list.
        mRecyclerViewSkillsAdapter = new RecyclerViewSkillsAdapter(mSkills);
        mSkillsDrawerRecyclerView.setAdapter(mRecyclerViewSkillsAdapter);
        loadSkills();
        return fragmentRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The chart item opens a dialog with the profile data from the host activity and this fragment
     * as its target. The sort items re-sort the list in place and store the choice. Every item
     * returns true, so the click counts as handled.
     */
    private Toolbar.OnMenuItemClickListener onMenuItemClickListener = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            int itemID = item.getItemId();
            switch (itemID) {
                case (R.id.skills_menu_chart):
                    FragmentManager fragmentManager = getFragmentManager();
                    SkillChartDialogFragment skillChart = SkillChartDialogFragment.newInstance();
                    Bundle bundle = new Bundle();
                    bundle.putStringArray("profile", mCallbacks.getProfileInfo());
                    skillChart.setArguments(bundle);
                    skillChart.setTargetFragment(NavigationDrawerFragment.this, 0);
                    skillChart.show(fragmentManager, "skill_chart");
                    break;
                case (R.id.action_sort_skill_by_name):
                    sortSkills(SKILL_SORT_BY_NAME);
                    break;
                case (R.id.action_sort_skill_by_level):
                    sortSkills(SKILL_SORT_BY_LEVEL);
                    break;
            }
            return true;
        }
    };

    /**
     * Both lists are copied on the calling thread, the main thread in onCompleted, so the
     * computation thread works on fixed snapshots. Skills are paired by name, and the new skill is
     * emitted when its level is higher; for example, an old "Running" at level 3 and a new one at
     * 4 emit the new one once. With no previous snapshot, as after the first load, it only
     * completes.
     */
    private Observable<Skill> getSkillIncreaseObservable() {
        final ArrayList<Skill> oldSkills = new ArrayList<>(mOldSkills);
        final ArrayList<Skill> skills = new ArrayList<>(mSkills);
        return Observable.create(new Observable.OnSubscribe<Skill>() {
            @Override
            public void call(Subscriber<? super Skill> subscriber) {
                if (!oldSkills.isEmpty()) {
                    for (int i = 0; i < oldSkills.size(); i++) {
                        Skill oldSkill = oldSkills.get(i);
                        for (int j = 0; j < skills.size(); j++) {
                            Skill skill = skills.get(j);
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
     * For each raised skill, a sound plays when the "playSounds" preference is on (default off),
     * using the file path stored under "skillIncreasedSound". A toast such as "Running increased
     * to 4" is shown in every case.
     */
    private Observer<Skill> getSkillIncreaseObserver() {
        return new Observer<Skill>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onNext(Skill skill) {
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
                boolean playSounds = sharedPreferences.getBoolean("playSounds", false);
                if (playSounds){
                    String skillIncreaseSound = sharedPreferences.getString("skillIncreasedSound", "");
                    mSoundFilePlayer = new SoundFilePlayer(skillIncreaseSound);
                    mSoundFilePlayer.playSound();
                }
                Toast.makeText(getActivity(), skill.toString() + " increased to " + skill.getLevel(), Toast.LENGTH_SHORT).show();
            }
        };
    }

    /**
     * Marks the next reload so that its completion does not announce level increases.
     */
    public void onDatabaseChanged() {
        mDatabaseChanged = true;
    }

    /**
     * Saves the scroll state, shows the progress bar, and runs the query on an io thread with
     * results delivered on the main thread. It can be called again after edits to refresh the
     * list.
     */
    public void loadSkills() {
        // Save the scroll position.
        mScrollPosition = mLinearLayoutManager.findFirstVisibleItemPosition();
        mView = mSkillsDrawerRecyclerView.getChildAt(0);
        // With an empty list there is no child view, so the offset falls back to 0.
        mTop = (mView == null) ? 0 : (mView.getTop());

        mDrawerEmptyView.setVisibility(View.VISIBLE);
        mLoadSkillsSubscription =  getLoadSkillsObservable().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(getLoadSkillsObserver());
    }

    private Observable<ArrayList<Skill>> getLoadSkillsObservable() {
        // Copied here, before subscription, on the calling thread so the io thread never reads
        // mSkills while the main thread changes it.
        final ArrayList<Skill> currentSkills = new ArrayList<>(mSkills);
        return Observable.create(new Observable.OnSubscribe<ArrayList<Skill>>() {
            @Override
            public void call(Subscriber<? super ArrayList<Skill>> subscriber) {

                // This runs on an io thread. It keeps a copy of the list shown before this reload,
                // taken on the main thread, so the increase check can compare levels. On the first
                // load mSkills is empty, so mOldSkills stays empty and no increase is reported.
                if (!currentSkills.isEmpty()) {
                    mOldSkills = currentSkills;
                }

                ArrayList<Skill> skillsFromDatabase = new ArrayList<>();
                // Fills a fresh list so the shared mSkills is not touched off the main thread.
                skillsFromDatabase.addAll(mDatabaseAdapter.getAllSkills(null));

                // Get user preference for the sort order of the skills.
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
                // Falls back to name order when no choice has been saved yet.
                final String sortOption = sharedPreferences.getString("skillSortBy", SKILL_SORT_BY_NAME);

                // Pre-sort by XP left to the next level so skills of equal level keep that order.
                if (sortOption.equals(SKILL_SORT_BY_LEVEL)) {
                    Collections.sort(skillsFromDatabase, new Comparator<Skill>() {
                        @Override
                        public int compare(Skill lhs, Skill rhs) {
                            return (lhs.getXPToGoUntilNextLevel().compareTo(rhs.getXPToGoUntilNextLevel()));
                        }
                    });
                }

                // Sort skills by name or level.
                Collections.sort(skillsFromDatabase, new Comparator<Skill>() {
                    @Override
                    public int compare(Skill lhs, Skill rhs) {
                        int sortResult = 0;
                        switch (sortOption) {
                            case SKILL_SORT_BY_NAME:
                                // String.compareTo is case-sensitive, so every capitalised name
                                // sorts before every lower-case one, for example "Zen" before
                                // "art".
                                sortResult = lhs.getName().compareTo(rhs.getName());
                                break;
                            case SKILL_SORT_BY_LEVEL:
                                // Sorts from most to least.
                                sortResult = rhs.getLevel().compareTo(lhs.getLevel());
                                break;
                            // Covers any unexpected stored value by falling back to name order.
                            default:
                                sortResult = lhs.getName().compareTo(rhs.getName());
                                break;
                        }
                        return sortResult;
                    }
                });
                // Emits the whole sorted list once; the observer's onNext swaps it in and
                // onCompleted runs after that.
                subscriber.onNext(skillsFromDatabase);
                subscriber.onCompleted();
            }
        });
    }

    /**
     * onNext swaps in the rows and fixes the highlight and title. onCompleted restores the scroll
     * and starts the increase check. onError only hides the progress bar and shows a toast.
     */
    private Observer<ArrayList<Skill>> getLoadSkillsObserver() {
        return new Observer<ArrayList<Skill>>() {
            @Override
            public void onCompleted() {
                // Only the saved row index is restored; mTop is not applied here.
                mSkillsDrawerRecyclerView.scrollToPosition(mScrollPosition);
                if (!mDatabaseChanged) {
                    // Runs on the computation thread because it compares every old skill with
                    // every new one.
                    mSkillIncreaseSubscription = getSkillIncreaseObservable().subscribeOn(Schedulers.computation())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(getSkillIncreaseObserver());
                }
                // Reset every time, so one onDatabaseChanged call suppresses only one check.
                mDatabaseChanged = false;
            }

            @Override
            public void onError(Throwable e) {
                mDrawerEmptyView.setVisibility(View.GONE);
                Toast.makeText(getActivity(), "Skills could not be loaded", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onNext(ArrayList<Skill> fragmentSkills) {
                // The fixed rows are inserted after sorting, so they stay at positions 0 and 1
                // whatever the sort order.
                mSkills.clear();
                mSkills.addAll(fragmentSkills);
                mSkills.add(0, new Skill(getString(R.string.all)));
                mSkills.add(1, new Skill(getString(R.string.none)));

                if (mCurrentSkillName != null) {
                    // Rebinds the previously highlighted index, then finds the selected name in
                    // the new order and rebinds that row. A name that no longer exists maps to 0,
                    // the "All" row.
                    mRecyclerViewSkillsAdapter.notifyItemChanged(mSelectedSkillPosition);
                    mSelectedSkillPosition = findSkillPositionByName(mCurrentSkillName);
                    mRecyclerViewSkillsAdapter.notifyItemChanged(mSelectedSkillPosition);
                }

                mRecyclerViewSkillsAdapter.notifyDataSetChanged();
                mDrawerEmptyView.setVisibility(View.GONE);

                // Excludes the two fixed rows from the count; for example, 7 entries give a title
                // ending in "(5)".
                int skillsCount = mSkills.size() - 2;
                mToolbar.setTitle(getString(R.string.skills_header) + " (" + skillsCount + ")");

                // Load the same skill in MainActivity.
                if (mCurrentSkillName != null && mSelectedSkill != null) {
                    if (!mCurrentSkillName.equals(mSelectedSkill.toString())) {
                        mCallbacks.onNavigationDrawerItemSelected(mCurrentSkillName);
                    }
                }
            }
        };
    }

    /**
     * Linear scan that compares each row's toString with the name and returns the first match.
     * With no match or an empty list it returns 0, which after a load is the "All" row.
     */
    public int findSkillPositionByName(String skillName) {
        int skillPosition = 0;
        for (int i = 0; i < mSkills.size(); i++) {
            Skill skill = mSkills.get(i);
            if (skill.toString().equals(skillName)) {
                skillPosition = i;
                break;
            }
        }
        return skillPosition;
    }

    public boolean isDrawerOpen() {
        // Returns false until setUp has stored the drawer layout.
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    /**
     * Stores the drawer container and layout and builds the toggle tied to the toolbar of the
     * host, which must be MainActivity. Opening or closing rebuilds the options menu. Sliding ends
     * the activity's action mode and this fragment's own action mode.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        mDrawerToggle = new ActionBarDrawerToggle(getActivity(), mDrawerLayout,
                ((MainActivity) getActivity()).mToolbar, R.string.navigation_drawer_open,
                R.string.navigation_drawer_close) {

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // When the fragment is detached, getActivity returns null, so the menu cannot be
                // invalidated.
                if (!isAdded()) {
                    return;
                }
                getActivity().invalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (!isAdded()) {
                    return;
                }
                getActivity().invalidateOptionsMenu();
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                mCallbacks.finishActionMode();
                if (mActionMode != null) {
                    mActionMode.finish();
                }
            }
        };

        // Posted so that syncState runs after the current setup pass, once the drawer's open or
        // closed state is known, keeping the toggle icon in step with it.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
            }
        });

        mDrawerLayout.setDrawerListener(mDrawerToggle);
    }

    /**
     * Records the skill, closes the drawer and passes the row's name to the activity. It does not
     * move the highlight; the callers do that with their own notify calls.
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
     * Lets the activity move the highlight by name without calling it back. An unknown name maps
     * to row 0, and mCurrentSkillName takes that row's name, so the selection falls back to "All".
     * Nothing happens before the first load fills the list.
     */
    public void checkSkillRowByName(String skillName) {
        if (mSkills.size() > 0) {
            int skillPosition = findSkillPositionByName(skillName);
            mSelectedSkill = mSkills.get(skillPosition);
            mCurrentSkillName = mSelectedSkill.getName();
            mCurrentSelectedPosition = skillPosition;
            mRecyclerViewSkillsAdapter.notifyItemChanged(mSelectedSkillPosition);
            mSelectedSkillPosition = skillPosition;
            mRecyclerViewSkillsAdapter.notifyItemChanged(mSelectedSkillPosition);
        }
    }

    /**
     * Moves only the highlight. The index is not checked against the list size, and
     * mCurrentSkillName is left unchanged.
     */
    public void checkSkillRow(int skillPosition) {
        if (mSkills.size() > 0) {
            mRecyclerViewSkillsAdapter.notifyItemChanged(mSelectedSkillPosition);
            mSelectedSkillPosition = skillPosition;
            mRecyclerViewSkillsAdapter.notifyItemChanged(mSelectedSkillPosition);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mCallbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that no callback reaches an activity that has been detached.
        mCallbacks = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
        // Saving the name rather than just the index lets the row be found again after the list is
        // reloaded and possibly re-sorted.
        outState.putString(STATE_CURRENT_SKILL_NAME, mCurrentSkillName);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            // Runs after onCreateView, so the saved name replaces the "All" default before the
            // asynchronous load's onNext looks it up.
            mCurrentSkillName = savedInstanceState.getString(STATE_CURRENT_SKILL_NAME);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The global menu and app title are shown only while the drawer is open; closing the
        // drawer invalidates the menu so this runs again.
        if (mDrawerLayout != null && isDrawerOpen()) {
            inflater.inflate(R.menu.global, menu);
            showGlobalContextActionBar();
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Let the drawer toggle handle the item first.
        return mDrawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    private void showGlobalContextActionBar() {
        // Relies on MainActivity having a support action bar.
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(R.string.app_name_short);
    }

    private ActionBar getActionBar() {
        return ((MainActivity) getActivity()).getSupportActionBar();
    }

    public void closeDrawer() {
        // Needs setUp to have run, since mDrawerLayout is set only there.
        mDrawerLayout.closeDrawers();
    }

    /**
     * Implemented by the host activity, as onAttach requires.
     */
    public interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(String skillName);

        String[] getProfileInfo();

        void finishActionMode();
    }

    public ArrayList<Skill> getSkills() {
        // Returns a copy without the two fixed rows. It needs at least two entries, because
        // subList(2, size) throws IndexOutOfBoundsException when the list is shorter.
        return new ArrayList<>(mSkills.subList(2, mSkills.size()));
    }

    /**
     * The preference is saved first because the comparator below reads mSortOption, which that
     * call sets. The fixed rows are split off, the rest is sorted the same way the loader sorts,
     * and the list is rebuilt with the fixed rows in front.
     */
    private void sortSkills(String sortOption) {

        saveSkillSortByPreference(sortOption);

        // Before a load there are no fixed rows to split off, but the choice is already stored for
        // the next load.
        if (mSkills.size() < 2) {
            return;
        }

        // Get the first two skill objects in the array list - these will be "All" & "None".
        List<Skill> skillsStaticList = new ArrayList<>(mSkills.subList(0, 2));

        // Get the skills after the first two object.
        List<Skill> skillsSublist = new ArrayList<>(mSkills.subList(2, mSkills.size()));

        // Pre-sort by XP left to the next level so skills of equal level keep that order.
        if (sortOption.equals(SKILL_SORT_BY_LEVEL)) {
            Collections.sort(skillsSublist, new Comparator<Skill>() {
                @Override
                public int compare(Skill lhs, Skill rhs) {
                    return (lhs.getXPToGoUntilNextLevel().compareTo(rhs.getXPToGoUntilNextLevel()));
                }
            });
        }

        // Sort skills by name or level.
        Collections.sort(skillsSublist, new Comparator<Skill>() {
            @Override
            public int compare(Skill lhs, Skill rhs) {
                int sortResult = 0;
                switch (mSortOption) {
                    case SKILL_SORT_BY_NAME:
                        sortResult = lhs.getName().compareTo(rhs.getName());
                        break;
                    case SKILL_SORT_BY_LEVEL:
                        // Sorts from most to least.
                        sortResult = rhs.getLevel().compareTo(lhs.getLevel());
                        break;
                    default:
                        sortResult = lhs.getName().compareTo(rhs.getName());
                        break;
                }
                return sortResult;
            }
        });

        // Clear the skills array then add the "All" and "None" row as well as the
        // sorted skills.
        mSkills.clear();
        mSkills.addAll(skillsStaticList);
        mSkills.addAll(skillsSublist);

        // Rows have moved, so the highlight index is found again by name.
        int currentSkillRow = findSkillPositionByName(mCurrentSkillName);
        mSelectedSkillPosition = currentSkillRow;
        mRecyclerViewSkillsAdapter.notifyDataSetChanged();
        mRecyclerViewSkillsAdapter.notifyItemChanged(currentSkillRow);
    }

    /**
     * commit writes synchronously, so a load started right after this reads the new value.
     */
    private void saveSkillSortByPreference(String sortOption) {
        mSortOption = sortOption;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(KEY_SKILL_SORT_BY_OPTION, sortOption);
        editor.commit();
    }

    /**
     * Binds the shared skill list; the highlight, colours and fixed-row detection all come from
     * the enclosing fragment's fields.
     */
    public class RecyclerViewSkillsAdapter extends RecyclerView.Adapter<RecyclerViewSkillsAdapter.ViewHolder> {
        private ArrayList<Skill> mSkillsArray;

        public RecyclerViewSkillsAdapter(ArrayList<Skill> skillsArray) {
            mSkillsArray = skillsArray;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View skillRow = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_skill, parent, false);
            ViewHolder viewHolder = new ViewHolder(skillRow);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            holder.skillRowBackground.setBackgroundColor(mSelectedSkillPosition == position ?
                    mAccentColor : mRowNotSelectedBackgroundColor);
            Skill skill = mSkillsArray.get(position);
            String skillName = skill.getName();
            // The "All" and "None" rows show only their name; every other row shows level,
            // progress and XP left.
            if (!skillName.equals(mAllString) && !skillName.equals(mNoneString)) {
                holder.levelText.setTextColor(mSelectedSkillPosition == position ?
                        mSelectedRowLevelNumberColor : mRowNotSelectedLevelNumberColor);
                // mutate gives this row its own drawable state, so the colour filter does not
                // change other rows that share the same progress drawable.
                Drawable skillProgressBarDrawable = holder.skillProgressBar.getProgressDrawable().mutate();
                skillProgressBarDrawable.setColorFilter(mSelectedSkillPosition == position ?
                        mRowSelectedProgressColor : mAccentColor, PorterDuff.Mode.SRC_IN);
                // The selected row's XP text is drawn at 0.87 alpha and other rows at 0.54.
                holder.xpToGoUntilNextLevelText.setAlpha(mSelectedSkillPosition == position ? 0.87f : 0.54f);
                holder.skillText.setText(skillName);
                String skillLevel = "";
                // A level of 0 shows as an empty level label.
                if (skill.getLevel() > 0) {
                    skillLevel += skill.getLevel();
                }
                holder.levelText.setText(skillLevel);
                holder.noDetailsSkillText.setVisibility(View.GONE);
                holder.skillDetailsGrid.setVisibility(View.VISIBLE);
                holder.skillProgressBar.setProgress(skill.getPercentageProgressToNextLevel());
                // Numbers use the device locale; for example, 1500 XP at level 3 reads "1,500 to
                // 4" in an English locale.
                NumberFormat format = NumberFormat.getNumberInstance(Locale.getDefault());
                int skillPointsToGo = skill.getXPToGoUntilNextLevel();
                String skillPointsToGoText = format.format(skillPointsToGo);
                String nextLevelText = format.format(skill.getLevel() + 1);
                String xpToGoUntilNextLevelText = skillPointsToGoText + " to " + nextLevelText;
                holder.xpToGoUntilNextLevelText.setText(xpToGoUntilNextLevelText);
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

        /**
         * Looks up the row's child views once and attaches the click and long-click handlers.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            TextView skillText;
            TextView levelText;
            TextView noDetailsSkillText;
            ProgressBar skillProgressBar;
            TextView xpToGoUntilNextLevelText;
            GridLayout skillDetailsGrid;
            RelativeLayout skillRowBackground;

            public ViewHolder(View skillRow) {
                super(skillRow);
                noDetailsSkillText = (TextView) skillRow.findViewById(R.id.noDetailsSkillText);
                skillDetailsGrid = (GridLayout) skillRow.findViewById(R.id.skillsListGridLayout);
                skillText = (TextView) skillRow.findViewById(R.id.skillText);
                levelText = (TextView) skillRow.findViewById(R.id.levelText);
                skillProgressBar = (ProgressBar) skillRow.findViewById(R.id.skillProgressBar);
                xpToGoUntilNextLevelText = (TextView) skillRow.findViewById(R.id.skillXPToGoUntilNextLevelText);
                skillRowBackground = (RelativeLayout) skillRow.findViewById(R.id.skillRowBackground);

                skillRow.setClickable(true);

                skillRow.setOnClickListener(new View.OnClickListener() {
                    // Stores the clicked name so the highlight survives reloads, asks the activity
                    // to show the skill, and then moves the highlight by rebinding the old row and
                    // the new one.
                    @Override
                    public void onClick(View v) {
                        mSkillsDrawerRecyclerView.setSelected(true);
                        int skillPosition = getPosition();
                        mCurrentSkillName = mSkillsArray.get(skillPosition).getName();
                        selectSkill(skillPosition);
                        notifyItemChanged(mSelectedSkillPosition);
                        mSelectedSkillPosition = skillPosition;
                        notifyItemChanged(mSelectedSkillPosition);
                    }
                });

                skillRow.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        // The action mode is started from the activity; onCreateActionMode decides
                        // whether it opens.
                        getActivity().startActionMode(new ActionMode.Callback() {
                            @Override
                            public boolean onPrepareActionMode(ActionMode arg0, Menu arg1) {
                                return false;
                            }

                            @Override
                            public void onDestroyActionMode(ActionMode arg0) {
                                mActionMode.setSubtitle("");
                                mActionMode = null;
                            }

                            @Override
                            public boolean onCreateActionMode(final ActionMode actionMode, Menu menu) {

                                // Read when the mode is created so that the title names the skill
                                // that was long-pressed.
                                final int skillPosition = getPosition();

                                boolean canCreateActionMode = false;

                                // Only allow the skill to be edited or deleted if it's position is > 1.
                                // This prevents the "None" and "All" row from being edited or deleted.
                                if (skillPosition > 1) {

                                    // Stored so that a drawer slide or a successful rename can end
                                    // the mode.
                                    mActionMode = actionMode;
                                    MenuInflater inflater = actionMode.getMenuInflater();
                                    inflater.inflate(R.menu.actions_skills, menu);
                                    actionMode.setSubtitle("Skill");
                                    actionMode.setTitle(mSkills.get(skillPosition).toString());
                                    canCreateActionMode = true;
                                }

                                return canCreateActionMode;
                            }

                            @Override
                            public boolean onActionItemClicked(final ActionMode actionMode, MenuItem menuItem) {

                                // The row position is read again when an action is chosen, and
                                // both dialogs below use this skill.
                                final int skillPosition = getPosition();
                                final int menuItemId = menuItem.getItemId();
                                final Skill skill = mSkills.get(skillPosition);

                                switch (menuItemId) {
                                    case (R.id.action_skill_edit):
                                        AlertDialog.Builder editSkillDialog = new AlertDialog.Builder(getActivity());
                                        editSkillDialog.setTitle("Edit Skill");
                                        final EditText editSkillEditText = new EditText(getActivity());
                                        int padding = getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);
                                        editSkillEditText.setPadding(padding, padding, padding, padding);
                                        editSkillEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                                        editSkillEditText.setText(skill.toString());
                                        editSkillEditText.setFocusable(true);
                                        editSkillDialog.setView(editSkillEditText);
                                        editSkillDialog.setPositiveButton("Save", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Remove commas from the name of the skill to prevent errors.
                                                String skillName = editSkillEditText.getText().toString().replaceAll(",", "");

                                                // A name that is blank after commas are removed
                                                // changes nothing; the dialog just closes.
                                                if (!skillName.trim().matches("")) {
                                                    // Renames by the old name and goes on only when the
                                                    // adapter reports success.
                                                    boolean skillUpdated = mDatabaseAdapter.editSkillName(skill.toString(), skillName);
                                                    if (skillUpdated) {
                                                        mActionMode.finish();
                                                        // When the renamed skill is the selected one, the
                                                        // selection follows the new name.
                                                        if (mCurrentSkillName != null) {
                                                            if (mCurrentSkillName.equals(skill.toString())) {
                                                                mCurrentSkillName = skillName;
                                                            }
                                                        }
                                                        // Reloading puts the renamed skill in its sorted
                                                        // place.
                                                        loadSkills();
                                                    }
                                                }
                                            }
                                        });
                                        editSkillDialog.setNegativeButton("Cancel", null);
                                        editSkillDialog.show();
                                        break;
                                    case (R.id.action_skill_delete):
                                        AlertDialog.Builder deleteSkillDialog = new AlertDialog.Builder(getActivity());
                                        deleteSkillDialog.setTitle("Delete " + skill.toString());
                                        deleteSkillDialog.setMessage("Are you sure you want to remove this skill?");
                                        deleteSkillDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // The row is removed from the list and from the
                                                // database, and notifyItemRemoved lets the adapter
                                                // animate the removal.
                                                actionMode.finish();
                                                mSkills.remove(skillPosition);
                                                // Rows after the removed one move up by one, so the
                                                // highlight index follows; for example, a highlight
                                                // at 5 with row 3 deleted becomes 4.
                                                if (skillPosition < mSelectedSkillPosition) {
                                                    mSelectedSkillPosition--;
                                                }
                                                mDatabaseAdapter.deleteSkill(skill.toString());
                                                notifyItemRemoved(skillPosition);
                                                // Deleting the selected skill moves both the
                                                // highlight and the activity's view back to the
                                                // "All" row.
                                                if (mCurrentSkillName.equals(skill.toString())) {
                                                    mCurrentSkillName = mAllString;
                                                    checkSkillRow(0);
                                                    selectSkill(0);
                                                }
                                            }
                                        });
                                        deleteSkillDialog.setNegativeButton("No", null);
                                        deleteSkillDialog.show();
                                        break;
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
}
