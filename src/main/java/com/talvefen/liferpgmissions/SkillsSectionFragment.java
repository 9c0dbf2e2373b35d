/*
 * Hosts a swipeable set of skill pages: a list of every skill at page 0, a radar chart at page 1,
 * then one list page for each category read from the database. In portrait the pages get tabs from
 * a TabLayout; in landscape the TabLayout is hidden and a ListView built from the same adapter
 * titles takes its place. The inner pager adapter records each live page by position, and
 * getCurrentFragment, onDatabaseChanged, onSkillSaved and the icon result listener reach pages
 * through that record. Renaming a category from a long-pressed tab writes to the database and then
 * calls loadCategories, which rebuilds the pages, tab listeners and landscape list. onCreate must
 * run before the view is set up, because the adapter sizes itself from mSkillCategories.
 */
package com.talvefen.liferpgmissions;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.collection.SparseArrayCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentResultListener;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Set;

public class SkillsSectionFragment extends Fragment implements
        SectionActions,
        SkillEditorDialogFragment.OnSkillSavedListener {

    public static final String TAG = "SkillSection";

    /**
     * Number of fixed pages ahead of the category pages; getItem and getPageTitle subtract it to
     * index mSkillCategories, so page 3 maps to category index 1.
     */
    private static final int START_PAGE_COUNT = 2;
    private static final int POS_ALL = 0;
    private static final int POS_RADAR = 1;

    public ViewPager mSkillsSectionViewPager;
    /**
     * Raw list of categories from the database; entries are turned into titles and page arguments
     * with toString, and loadCategories replaces the whole list.
     */
    private ArrayList mSkillCategories;
    private SkillSectionFragmentStatePagerAdapter mSkillSectionFragmentStatePagerAdapter;
    private ListView mLandscapeTabsListView;
    /**
     * Stays null outside landscape, which makes setUpLandscapeTabs do nothing in portrait.
     */
    private ArrayList<String> mLandscapeTabs;
    private ArrayAdapter<String> mLandscapeTabsAdapter;
    private DatabaseAdapter mDatabaseAdapter;
    private TabLayout mSkillsSectionTabLayout;
    private SharedPreferences mSharedPreferences;
    /**
     * Cached visible page, reloaded by getCurrentFragment before each use; it is null when the
     * pager has not yet created the current page.
     */
    private SectionActions mCurrentFragment;

    /**
     * Use this factory method to create a new instance of
     * this fragment
     *
     * @return A new instance of fragment SkillsSectionFragment.
     */
    public static SkillsSectionFragment newInstance() {
        return new SkillsSectionFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);/* Add items to action bar */

        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // Open the DatabaseAdapter
        mDatabaseAdapter = new DatabaseAdapter(getActivity());
        // One opened adapter serves both the category reads and the renames made in this fragment.
        mDatabaseAdapter.open();

        // Load skill categories
        mSkillCategories = mDatabaseAdapter.getSkillCategories();
    }

    /**
     * Counts the names stored under the radar chart selection key, with 0 when nothing is stored;
     * a count above 2 switches the radar tab title to the selected text.
     */
    private int getSelectedSkillCount() {
        Set<String> selectedSkillNames =
                mSharedPreferences.getStringSet("selectedRadarChartSkills", null);
        return selectedSkillNames != null ? selectedSkillNames.size() : 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_section_skills, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Registered on the activity's fragment manager with this fragment as lifecycle owner, so
        // results only arrive while this fragment's lifecycle is active; it expects the visible
        // page to be a skills list page, since that is the cast it makes.
        getActivity().getSupportFragmentManager().setFragmentResultListener("setIcon", this, new FragmentResultListener() {
            @Override
            public void onFragmentResult(String requestKey, Bundle result) {
                Log.e("SkillsSectionFragment", "onFragmentResult: " + result.getString("skill") );
                getCurrentFragment();
                ((SkillsListFragment)mCurrentFragment).
                        onSkillIconSelected(result.getString("skill"), new MissionIcon(result.getString("icon")));
            }
        });

        mSkillsSectionTabLayout = (TabLayout) view.findViewById(R.id.skillsSectionTabLayout);
        mSkillsSectionTabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);

        // When swiping between pages, select the corresponding tab.
        mSkillsSectionViewPager = (ViewPager) view.findViewById(R.id.skillsSectionViewPager);
        // Keeps the landscape list and the floating button in step with swipes; the list view is
        // assigned later in this method but before any page can change, and it is updated even
        // when it is hidden.
        mSkillsSectionViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Select corresponding tab in landscape mode
                mLandscapeTabsListView.setSelection(position);
                mLandscapeTabsListView.setItemChecked(position, true);
                mLandscapeTabsListView.smoothScrollToPosition(position);
                MainActivity mainActivity = (MainActivity) getActivity();
                // The radar page hides the button; other pages bring it back only if the activity
                // says it is meant to be showing.
                if (position == POS_RADAR) {
                    mainActivity.mFloatingActionButton.hide(false);
                } else {
                    // Show FAB if hidden
                    if (mainActivity.mIsShowingFAB) {
                        mainActivity.showFAB();
                    }
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Add skill type fragments
        mSkillSectionFragmentStatePagerAdapter = new SkillSectionFragmentStatePagerAdapter(getChildFragmentManager());
        // The child fragment manager makes the pages belong to this fragment rather than to the
        // activity.
        mSkillsSectionViewPager.setAdapter(mSkillSectionFragmentStatePagerAdapter);
        // Tabs are created from getPageTitle, so their order and text follow the adapter.
        mSkillsSectionTabLayout.setupWithViewPager(mSkillsSectionViewPager);

        // Set default tab color
        mSkillsSectionTabLayout.setBackgroundColor(ContextCompat.getColor(getActivity(),
                R.color.colorPrimary));

        // Set click listeners for tab title editing
        setUpTabLongClickListeners();

        // Setup tabs in left navigation drawer for landscape mode
        mLandscapeTabsListView = (ListView)view.findViewById(R.id.landscapeTabs);
        // In landscape the TabLayout is hidden and the list view is filled with the same titles; a
        // tap on an entry moves the pager to that position.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mSkillsSectionTabLayout.setVisibility(View.GONE);
            // Set selection listener
            mLandscapeTabs = new ArrayList<>();
            mLandscapeTabsAdapter = new ArrayAdapter<>(getActivity(),
                    R.layout.tabs_land, R.id.tabTextView, mLandscapeTabs);
            mLandscapeTabsListView.setAdapter(mLandscapeTabsAdapter);
            mLandscapeTabsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    mSkillsSectionViewPager.setCurrentItem(position, true);
                }
            });
            setUpLandscapeTabs();
            // Checks the entry for the page the pager is already on, so the highlight matches
            // after a rotation.
            mLandscapeTabsListView.setItemChecked(mSkillsSectionViewPager.getCurrentItem(),
                    true);
        } else {
            mLandscapeTabsListView.setVisibility(View.GONE);
        }
    }

    /**
     * Walks the TabLayout's first child, expected to be a LinearLayout whose children are the tab
     * views, each with its title TextView at index 1. Long-press rename is attached only from
     * index 2 on, so the All and radar tabs cannot be renamed. It does nothing if the TabLayout
     * has no children yet.
     */
    private void setUpTabLongClickListeners() {
        // Get first tab
        LinearLayout firstTabLayout = (LinearLayout) mSkillsSectionTabLayout.getChildAt(0);
        if (firstTabLayout != null) {
            for (int iTab=0; iTab<firstTabLayout.getChildCount(); iTab++) {
                LinearLayout tabView = (LinearLayout) firstTabLayout.getChildAt(iTab);
                TextView tabTextView = (TextView) tabView.getChildAt(1);
                // Set long click listener for tabs other than the first two
                final String category = tabTextView.getText().toString();
                if (iTab > 1) {
                    firstTabLayout.getChildAt(iTab).setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            renameCategory(category);
                            return true;
                        }
                    });
                }
            }
        }
    }

    /**
     * Shows a text dialog pre-filled with the current name. On save the new name has commas
     * removed and is trimmed, so " Work, Home " becomes "Work Home". The categories are reloaded
     * only if the database adapter reports that the edit succeeded.
     */
    private void renameCategory(final String category) {
        // Rename tab title
        AlertDialog.Builder categoryAlertDialogBuilder = new AlertDialog.Builder(getActivity());
        categoryAlertDialogBuilder.setTitle(R.string.edit_category);
    /*
     * Add a text field to allow user to enter category name
	 */
        final EditText editCategoryEditText = new EditText(getActivity());
        int padding = getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);
        editCategoryEditText.setPadding(padding, padding, padding, padding);
        editCategoryEditText
                .setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        editCategoryEditText.append(category);
        editCategoryEditText.setFocusable(true);
        // Add margins to match those of the title and message
        int marginTopDP = 8;
        int marginSidesDP = 16;
        // Converts dp to pixels for the current display; at a density of 2.0, 8dp becomes 16px and
        // 16dp becomes 32px.
        int marginTopPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                marginTopDP, getResources().getDisplayMetrics());
        int marginSidesPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                marginSidesDP, getResources().getDisplayMetrics());
        categoryAlertDialogBuilder.setView(editCategoryEditText, marginSidesPixels, marginTopPixels,
                marginSidesPixels, marginTopPixels);
        categoryAlertDialogBuilder.setPositiveButton(R.string.save,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        String editCategoryName = editCategoryEditText.getText().toString();
                        // Remove any commas
                        editCategoryName = editCategoryName.replaceAll(",", "");
                        editCategoryName = editCategoryName.trim();
                        // Reload categories if the rename succeeded
                        if (mDatabaseAdapter.editSkillCategory(category, editCategoryName)) {
                            loadCategories();
                        }
                    }
                });
        // A null listener means Cancel only closes the dialog.
        categoryAlertDialogBuilder.setNegativeButton(R.string.cancel, null);
        // Show alert dialog
        categoryAlertDialogBuilder.show();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);/* Initialize the contents of the Activity's standard options menu.  */
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Opens the skill editor with no existing skill, preset to the visible page's category, and
     * shows it in this fragment's parent manager; it casts the page to a skills list page, so it
     * expects a list page to be visible.
     */
    @Override
    public void addItem() {
        // Show add dialog fragment
        getCurrentFragment();
        String category = ((SkillsListFragment) mCurrentFragment).mCategory;
        SkillEditorDialogFragment skillEditorDialogFragment = SkillEditorDialogFragment
                .newInstance(null, category);
        skillEditorDialogFragment.show(getFragmentManager(), "add_skill_dialog_fragment");
    }

    /**
     * Looks up the current pager position in the adapter's page record; the result is null if that
     * page has not been created.
     */
    private void getCurrentFragment() {
        mCurrentFragment = (SectionActions)mSkillSectionFragmentStatePagerAdapter
                .
                        getFragment(mSkillsSectionViewPager.getCurrentItem());
    }

    @Override
    public boolean addsItem() {
        return true;
    }

    @Override
    public boolean onBackPressed() {
        // Back handling is passed to the visible page, so its answer decides whether the press is
        // consumed.
        getCurrentFragment();
        return mCurrentFragment.onBackPressed();
    }

    /**
     * Only the All page and the radar page are told to reload here; each is null-checked because
     * the pager may have destroyed it.
     */
    @Override
    public void onDatabaseChanged() {
        // Reload stats list
        SectionActions allSkillsListFragment = (SectionActions) mSkillSectionFragmentStatePagerAdapter
                .getFragment(POS_ALL);
        if (allSkillsListFragment != null) {
            allSkillsListFragment.onDatabaseChanged();
        }
        // Reload radar chart
        SectionActions skillsRadarChartFragment = (SectionActions) mSkillSectionFragmentStatePagerAdapter
                .getFragment(POS_RADAR);
        if (skillsRadarChartFragment != null) {
            skillsRadarChartFragment.onDatabaseChanged();
        }
    }

    /*
     * Text for Top Stats tab can change depending on whether stats are selected
     * or not
     */
    public void updateRadarChartTab() {
        TabLayout.Tab radarChartTab = mSkillsSectionTabLayout.getTabAt(POS_RADAR);
        if (radarChartTab != null) {
            radarChartTab.setText(getString(getSelectedSkillCount() > 2 ? R.string.selected
                    : R.string.top_skills_tab_title));
        }
    }

    /**
     * Passes the save to the visible page, then reloads every other live page whose category
     * differs from it, ignoring case. The category list and tabs are rebuilt only when the skill's
     * category no longer matches the old one, again ignoring case.
     */
    @Override
    public void onSkillSaved(String skillOldName, Skill skill, boolean categoryChanged, boolean statsSelectionChanged, String oldCategory) {

        getCurrentFragment();
        SkillsListFragment currentFragment = (SkillsListFragment)mCurrentFragment;

        // Update stats list fragment
        if(currentFragment!= null) {
            currentFragment
                    .onSkillSaved(skillOldName, skill, categoryChanged, statsSelectionChanged,
                            oldCategory);
            // For the tab from which the update was not done
            mSkillSectionFragmentStatePagerAdapter.reloadAllFragmentsExcept(currentFragment.mCategory);
        }

        // Update categories list
        if (skill.mCategory.equalsIgnoreCase(oldCategory)) {
            Log.d(TAG, "Category unchanged");
        } else {
            loadCategories();
        }
    }

    /**
     * The order matters. Notifying the adapter recreates every page, because getItemPosition
     * returns POSITION_NONE. That yields new tab views, so long-click listeners are attached again
     * afterwards. The current page is looked up again after the pager has laid out. Any exception
     * ends the refresh and is logged.
     */
    public void loadCategories() {
        // The list has to be replaced before notifyDataSetChanged, since getCount and getItem read
        // it.
        mSkillCategories = mDatabaseAdapter.getSkillCategories();
        try {
            getCurrentFragment();
            mSkillSectionFragmentStatePagerAdapter.notifyDataSetChanged();
            setUpTabLongClickListeners();
            mSkillsSectionViewPager.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            getCurrentFragment();
                        }
                    }
            );
            setUpLandscapeTabs();
        } catch (Exception e) {
            Log.e(TAG, "loadCategories failed", e);
        }
    }

    /**
     * Rebuilds the landscape titles from the adapter and resets the long-press listener. Positions
     * 0 and 1 return false so that the press is not consumed and no rename starts; any later
     * position opens the rename dialog for that title.
     */
    private void setUpLandscapeTabs() {
        if (mLandscapeTabs != null) {
            mLandscapeTabs.clear();
            // Add tabs to landscape tabs adapter
            for (int i = 0; i < mSkillSectionFragmentStatePagerAdapter.getCount(); i++) {
                CharSequence title = mSkillSectionFragmentStatePagerAdapter.getPageTitle(i);
                mLandscapeTabs.add(title.toString());
            }
            mLandscapeTabsAdapter.notifyDataSetChanged();
            mLandscapeTabsListView
                    .setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                        @Override
                        public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
                                                       long id) {
                            // Edit category title if not the first two
                            if (position <= 1) {
                                return false;
                            } else {
                                String category = mLandscapeTabs.get(position);
                                renameCategory(category);
                            }
                            return true;
                        }
                    });
        }
    }

    /**
     * Brings the floating button back on destroy if the activity wants it shown, because the radar
     * page may have hidden it.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Show FAB if visible
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity.mIsShowingFAB) {
            mainActivity.showFAB();
        }
    }

    /**
     * Contract that reloadAllFragmentsExcept uses to ask each live page for its category and to
     * make it reload.
     */
    public interface SkillActions {
        void loadSkills();
        String getCategory();
    }

    /**
     * Inner class, so it can read mSkillCategories and call getString on the enclosing fragment.
     */
    public class SkillSectionFragmentStatePagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Maps position to live page: an entry is added in instantiateItem and removed in
         * destroyItem, so it holds only the pages the pager currently keeps.
         */
        public SparseArrayCompat<Object> mPageRefs;

        public SkillSectionFragmentStatePagerAdapter(FragmentManager fm) {
            super(fm);
            mPageRefs = new SparseArrayCompat<Object>();
        }

        public Object getFragment(int position) {
            return mPageRefs.get(position);
        }
        /**
         * Casts every recorded page to SkillActions; pages whose category is null are skipped, and
         * so is the page matching the given category, ignoring case.
         */
        public void reloadAllFragmentsExcept(String category) {
            // Reload stats in the corresponding page if found
            for (int i = 0; i < mPageRefs.size(); i++) {
                SkillActions skillActions = (SkillActions)mPageRefs.valueAt(i);
                String skillActionsCategory = skillActions.getCategory();
                if(skillActionsCategory != null && !skillActionsCategory.equalsIgnoreCase(category)){
                    skillActions.loadSkills();
                }
            }
        }

        // returns the instance of the page fragment in the specified position.
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object ret = super.instantiateItem(container, position);
            // Records the instance the base class returns, which may be a restored page rather
            // than a new one, so later lookups by position reach it.
            mPageRefs.put(position, ret);
            return ret;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            mPageRefs.remove(position);
        }

        /**
         * Returning POSITION_NONE for every page makes notifyDataSetChanged destroy and recreate
         * all pages, which lets renamed or removed categories show.
         */
        @Override
        public int getItemPosition(Object object) {
            // The tabs will be refreshed upon calling notifyDataSetChanged()
            return POSITION_NONE;
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case POS_ALL:
                    return SkillsListFragment.newInstance(null);
                case POS_RADAR:
                    return SkillsRadarChartFragment.newInstance();
                default:
                    // A category page gets the category name at its offset past the two fixed
                    // pages.
                    String category = mSkillCategories.get(position - START_PAGE_COUNT).toString();
                    return SkillsListFragment.newInstance(category);
            }
        }

        @Override
        public int getCount() {
            // Increase page count by 2 to accommodate the first two tabs - All and Top Stats
            return mSkillCategories.size() + START_PAGE_COUNT;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case POS_ALL:
                    return getString(R.string.all);
                case POS_RADAR:
                    int resId = getSelectedSkillCount() > 2 ? R.string.selected
                            : R.string.top_skills_tab_title;
                    return getString(resId);
                default:
                    return mSkillCategories.get(position - START_PAGE_COUNT).toString();
            }
        }
    }
}
