/*
 * Shows the inventory as a set of swipeable pages, one item list per category, with an "All" page
 * first and a "Misc" page when some items have no category. Category names are read from
 * DatabaseAdapter on an IO thread and handed to the main thread, where they are stored in
 * mInventoryCategories. The nested pager adapter derives its page count, titles and page fragments
 * from that list, so the list must be set before the adapter is asked anything. In portrait a
 * TabLayout drives the ViewPager, and in landscape a ListView of the same titles does.
 * Long-pressing a user category opens a rename dialog, while fragment results, database changes
 * and saved items trigger reloads of the categories or of single pages.
 */
package com.talvefen.liferpgmissions;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Parcelable;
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

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.collection.SparseArrayCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentResultListener;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Serves as the section behind the SectionActions callbacks (addItem, onBackPressed,
 * onDatabaseChanged) and receives icon choices both directly and through the "setIcon" fragment
 * result.
 */
public class InventorySectionFragment extends Fragment implements SectionActions, IconSelectDialogFragment.OnIconSelectedListener {

    private static final String TAG = "InventorySection";
    /**
     * Fixed page positions: 0 is always All. Position 1 is Misc only when the category list holds
     * a null or empty entry; otherwise it is the first named category.
     */
    private static final int TAB_ALL = 0;
    private static final int TAB_MISC = 1;
    @StringRes
    private static final int TAB_TITLES[] = new int[]{R.string.all, R.string.misc};
    /**
     * Category names as returned by the database, possibly including null or empty entries for
     * uncategorized items. It stays null until the first load finishes, and every adapter method
     * reads it.
     */
    ArrayList<String> mInventoryCategories;
    /**
     * Page currently in view, refreshed by getCurrentFragment; it can be null when the pager has
     * not instantiated that position.
     */
    InventoryListFragment mCurrentInventoryListFragment;
    private DatabaseAdapter mDatabaseAdapter;
    private TabLayout mTabLayout;
    private InventoryListFragmentStatePagerAdapter mInventoryPagerAdapter;
    private ViewPager mViewPager;
    private ArrayAdapter<String> mLandscapeTabsAdapter;
    private ArrayList<String> mLandscapeTabs;
    private ListView mLandscapeTabsListView;
    ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int i, float v, int i1) {

        }

        @Override
        public void onPageScrollStateChanged(int i) {

        }

        @Override
        public void onPageSelected(int i) {
            // Keeps the current-page reference and the landscape list selection in step with
            // swipes; in portrait the list view is hidden but is still updated.
            mCurrentInventoryListFragment = mInventoryPagerAdapter.getFragment(i);
            mLandscapeTabsListView.setItemChecked(i, true);
            mLandscapeTabsListView.smoothScrollToPosition(i);
        }
    };

    public InventorySectionFragment() {

    }

    public static InventorySectionFragment newInstance() {
        InventorySectionFragment fragment = new InventorySectionFragment();

        return fragment;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Opened once here and used by every database call in this fragment, including the calls
        // made on IO threads.
        mDatabaseAdapter = new DatabaseAdapter(getActivity());
        mDatabaseAdapter.open();

        // Needed so onCreateOptionsMenu and onOptionsItemSelected are called for the add-item
        // action.
        setHasOptionsMenu(true);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Log.d(TAG, "onCreateView called in Inventory");

        View rootView = inflater.inflate(R.layout.fragment_inventory_section, container, false);

        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // These listeners are registered on the activity's fragment manager with this fragment as
        // lifecycle owner, so results posted there under these keys are delivered only while the
        // fragment is at least started.
        getActivity().getSupportFragmentManager().setFragmentResultListener("reloadInventoryListFragments", this, new FragmentResultListener() {
            @Override
            public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle bundle) {
                // Reloads every live page whose category differs, ignoring case, from the one
                // named in the bundle.
                reloadAllFragmentsExcept(bundle.getString("inventoryCategory"));
            }
        });
        getActivity().getSupportFragmentManager().setFragmentResultListener("setIcon", this, new FragmentResultListener() {
            @Override
            public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle bundle) {
                // Sends the result through the same path as a direct onIconSelected call.
                onIconSelected(bundle.getLong("id"), new MissionIcon(bundle.getString("icon")));
            }
        });

        mTabLayout = (TabLayout) view.findViewById(R.id.inventoryTabLayout);
        mViewPager = (ViewPager) view.findViewById(R.id.inventoryViewPager);
        mLandscapeTabsListView = (ListView) view.findViewById(R.id.landscapeTabs);
        // The pager adapter is created only after the first category list arrives, because its
        // getCount, getItem and getPageTitle all read mInventoryCategories.
        loadCategories(new Subscriber<ArrayList<String>>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                Log.e(TAG, String.valueOf(e.getLocalizedMessage()), e);
            }

            @Override
            public void onNext(ArrayList<String> inventoryCategories) {
                mInventoryCategories = inventoryCategories;
                mInventoryPagerAdapter = new InventoryListFragmentStatePagerAdapter(getChildFragmentManager());
                mViewPager.setAdapter(mInventoryPagerAdapter);
                mTabLayout.setupWithViewPager(mViewPager);
                mTabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
                mTabLayout.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.colorPrimary));
                mViewPager.addOnPageChangeListener(mOnPageChangeListener);

                // Must run after setAdapter so the adapter exists; toggleTabVisibility then hides
                // or shows the tab control that suits the orientation.
                getCurrentFragment();
                toggleTabVisibility();

                if (getResources().getConfiguration().orientation
                        == Configuration.ORIENTATION_LANDSCAPE) {
                    // In landscape the side ListView replaces the TabLayout, and tapping a row
                    // moves the pager to that position.
                    mTabLayout.setVisibility(View.GONE);
                    mLandscapeTabs = new ArrayList<>();
                    mLandscapeTabsAdapter = new ArrayAdapter<String>(getActivity(), R.layout.tabs_land, R.id.tabTextView, mLandscapeTabs);
                    mLandscapeTabsListView.setAdapter(mLandscapeTabsAdapter);
                    mLandscapeTabsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(final AdapterView<?> parent, final View view, int position, long id) {
                            mViewPager.setCurrentItem(position, true);
                        }
                    });

                    setUpLandscapeTabs();
                    // Marks the current page in the side list, since onPageSelected only fires on
                    // later page changes.
                    mLandscapeTabsListView.setItemChecked(mViewPager.getCurrentItem(), true);
                } else {
                    mLandscapeTabsListView.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Rebuilds the side-list titles from the adapter so they match its pages. It does nothing in
     * portrait, where mLandscapeTabs stays null. A long press renames any title except All and
     * Misc, which are compared, ignoring case, with the localized strings.
     */
    private void setUpLandscapeTabs() {
        if (mLandscapeTabs != null) {
            mLandscapeTabs.clear();

            for (int i = 0; i < mInventoryPagerAdapter.getCount(); i++)
                mLandscapeTabs.add(mInventoryPagerAdapter.getPageTitle(i).toString());
            mLandscapeTabsAdapter.notifyDataSetChanged();

            mLandscapeTabsListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    String inventoryCategory = mLandscapeTabs.get(position);
                    if (!inventoryCategory.equalsIgnoreCase(getString(R.string.all)) &&
                            !inventoryCategory.equalsIgnoreCase(getString(R.string.misc)))
                        renameInventoryCategory(mLandscapeTabs.get(position));
                    return true;
                }
            });
        }
    }

    /**
     * With no categories the adapter has a single All page, so the tab control is hidden and the
     * pager is reset to page 0. Otherwise the control is shown and long-press rename listeners are
     * attached to the tabs.
     */
    private void toggleTabVisibility() {
        if (mInventoryCategories.size() == 0) {
            mViewPager.setCurrentItem(0);
            if (getResources().getConfiguration().orientation
                    == Configuration.ORIENTATION_LANDSCAPE)
                mLandscapeTabsListView.setVisibility(View.GONE);
            else
                mTabLayout.setVisibility(View.GONE);
        } else {
            if (getResources().getConfiguration().orientation
                    == Configuration.ORIENTATION_LANDSCAPE)
                mLandscapeTabsListView.setVisibility(View.VISIBLE);
            else
                mTabLayout.setVisibility(View.VISIBLE);
            setUpTabLongClickListeners();
        }
    }

    /**
     * Leaves the field null when the page at the current position is not tracked in
     * mPageReferenceMap.
     */
    public void getCurrentFragment() {
        mCurrentInventoryListFragment = mInventoryPagerAdapter.getFragment(mViewPager.getCurrentItem());
    }

    /**
     * Reloads categories after data changes and tries to keep the scroll position of the page in
     * view.
     */
    public void loadCategories() {
        loadCategories(new Subscriber<ArrayList<String>>() {
            public void onCompleted() {

            }

            public void onError(Throwable e) {
                Log.e(TAG, String.valueOf(e.getLocalizedMessage()), e);
            }

            public void onNext(final ArrayList<String> inventoryCategories) {
                mInventoryCategories = inventoryCategories;
                try {
                    getCurrentFragment();
                    // The category and scroll state must be captured before notifyDataSetChanged,
                    // because getItemPosition returns POSITION_NONE and all pages are rebuilt.
                    final String category = mCurrentInventoryListFragment.mCategory;
                    final Parcelable recyclerViewState = mCurrentInventoryListFragment
                            .mRecyclerView.getLayoutManager().onSaveInstanceState();

                    mInventoryPagerAdapter.notifyDataSetChanged();

                    // Posted so it runs after the pager has laid out the rebuilt pages, when
                    // getCurrentFragment can find the new page fragment.
                    mViewPager.post(new Runnable() {
                        @Override
                        public void run() {
                            toggleTabVisibility();

                            getCurrentFragment();
                            // If the list changed so that a different category now sits at this
                            // position, the saved scroll state is not applied.
                            if (mCurrentInventoryListFragment.mCategory.equalsIgnoreCase(category)) {
                                mCurrentInventoryListFragment.mRecyclerView.getLayoutManager()
                                        .onRestoreInstanceState(recyclerViewState);
                            }
                        }
                    });
                    setUpLandscapeTabs();
                } catch (Exception e) {
                    Log.e(TAG, "Reloading categories failed", e);
                    if (mInventoryPagerAdapter != null) {
                        mInventoryPagerAdapter.notifyDataSetChanged();
                        toggleTabVisibility();
                        setUpLandscapeTabs();
                    }
                }

            }
        });
    }

    /**
     * Runs the database read on an IO thread and delivers exactly one list followed by completion
     * on the main thread; callers decide what to do with the list.
     */
    public void loadCategories(Subscriber subscriber) {
        Observable.create(new Observable.OnSubscribe<ArrayList<String>>() {
            @Override
            public void call(Subscriber<? super ArrayList<String>> subscriber) {
                subscriber.onNext(mDatabaseAdapter.getInventoryCategories());
                subscriber.onCompleted();
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.actions_inventory_section, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_add_inventory_item:
                addItem();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void onResume() {
        super.onResume();
    }

    public void onPause() {
        super.onPause();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
    }

    public void onDetach() {
        super.onDetach();
    }

    @Override
    public boolean addsItem() {
        return true;
    }

    /**
     * Opens the item editor with id -1L and the category of the page in view.
     */
    public void addItem() {
        getCurrentFragment();
        InventoryEditorDialogFragment.newInstance(-1L, mCurrentInventoryListFragment.mCategory).show(getFragmentManager(), "dialog_add_reward");

    }

    /**
     * Consumes Back only to collapse an expanded row on the visible page. It returns false before
     * the adapter exists or when no row is expanded, which leaves Back to the caller.
     */
    @Override
    public boolean onBackPressed() {
        boolean eventHandled = false;
        if (mInventoryPagerAdapter == null)
            return false;
        getCurrentFragment();
        if (mCurrentInventoryListFragment != null
                && mCurrentInventoryListFragment.mInventoryAdapter.mExpandedRow != RecyclerView.NO_POSITION) {
            eventHandled = true;
            mCurrentInventoryListFragment.mInventoryAdapter.resizeExpandedRowOnBackPress();
        }
        return eventHandled;
    }

    @Override
    public void onDatabaseChanged() {
        loadCategories();
    }

    @Override
    public void onDestroy() {
        // Removes the listener added in onViewCreated so the pager no longer calls into this
        // fragment.
        mViewPager.removeOnPageChangeListener(mOnPageChangeListener);
        super.onDestroy();
    }

    /**
     * Both forwarding methods need the first category load to have built the adapter.
     */
    public void reloadAllFragmentsExcept(String exception) {
        mInventoryPagerAdapter.reloadAllFragmentsExcept(exception);
    }

    public void resortAllFragmentsExcept(String exception) {
        mInventoryPagerAdapter.resortAllFragmentsExcept(exception);
    }

    @Override
    public void onIconSelected(final long objectId, final MissionIcon selectedIcon) {
        Observable.create(new Observable.OnSubscribe<InventoryItem>() {
            @Override
            public void call(Subscriber<? super InventoryItem> subscriber) {
                InventoryItem inventoryItem = mDatabaseAdapter.getInventoryItem(objectId);
                inventoryItem.setIcon(selectedIcon);
                mDatabaseAdapter.editInventoryItem(inventoryItem);
                subscriber.onNext(inventoryItem);
                subscriber.onCompleted();
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<InventoryItem>() {
                    @Override
                    public void onCompleted() {
                        mInventoryPagerAdapter.reloadAllFragmentsExcept(mCurrentInventoryListFragment.mCategory);
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(InventoryItem inventoryItem) {
                        getCurrentFragment();
                        mCurrentInventoryListFragment.replaceItem(inventoryItem);
                    }
                });
    }

    /**
     * When the category is unchanged (ignoring case), only page contents are stale, so the visible
     * page and the other pages reload. A changed category may add or empty a category, so the
     * whole category list is reloaded instead.
     */
    public void onInventoryItemSaved(InventoryItem item, String originalCategory) {
        if (item.getCategory().equalsIgnoreCase(originalCategory)) {
            getCurrentFragment();
            mCurrentInventoryListFragment.loadInventory();
            mInventoryPagerAdapter.reloadAllFragmentsExcept(mCurrentInventoryListFragment.mCategory);
        } else
            loadCategories();
    }

    /**
     * Relies on the TabLayout's first child being the strip of tab views and each tab's second
     * child being its title TextView. Tabs titled All or Misc get no listener, so they cannot be
     * renamed.
     */
    private void setUpTabLongClickListeners() {
        LinearLayout tabStrip = ((LinearLayout) mTabLayout.getChildAt(0));
        if (tabStrip != null) {
            for (int i = 0; i < tabStrip.getChildCount(); i++) {
                String category = ((TextView) ((LinearLayout) tabStrip.getChildAt(i)).getChildAt(1)).getText().toString();
                if (!category.equalsIgnoreCase(getString(R.string.all)) &&
                        !category.equalsIgnoreCase(getString(R.string.misc)))
                    tabStrip.getChildAt(i).setOnLongClickListener(new View.OnLongClickListener() {

                        @Override
                        public boolean onLongClick(View v) {
                            renameInventoryCategory(category);
                            return true;
                        }
                    });
            }
        }
    }

    /**
     * Shows an edit dialog filled with the current name; append leaves the cursor at the end. On
     * save, commas are removed and whitespace is trimmed, so " Tools, Kit " is stored as "Tools
     * Kit". Categories reload only when editInventoryCategory returns true.
     */
    private void renameInventoryCategory(final String category) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.edit_category);

        final EditText editCategoryEditText = new EditText(getActivity());
        int padding = getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);
        editCategoryEditText.setPadding(padding, padding, padding, padding);
        editCategoryEditText.setInputType(InputType.TYPE_CLASS_TEXT |
                InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        editCategoryEditText.append(category);
        editCategoryEditText.setFocusable(true);

        // Converts 8dp and 16dp to pixels for the spacing around the field, with 16dp on the left
        // and right and 8dp on the top and bottom. On a screen with density 2.0 this gives 16px
        // and 32px.
        int paddingDp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                getResources().getDisplayMetrics());
        int paddingDpLeftRight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                getResources().getDisplayMetrics());
        builder.setView(editCategoryEditText, paddingDpLeftRight, paddingDp, paddingDpLeftRight, paddingDp);

        builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String text = editCategoryEditText.getText().toString().replaceAll(",", "").trim();
                if (mDatabaseAdapter.editInventoryCategory(category, text)) {
                    loadCategories();
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    /**
     * Maps pager positions to categories from mInventoryCategories and keeps references to the
     * page fragments currently instantiated, keyed by position.
     */
    public class InventoryListFragmentStatePagerAdapter extends FragmentStatePagerAdapter {

        public SparseArrayCompat<InventoryListFragment> mPageReferenceMap;

        public InventoryListFragmentStatePagerAdapter(FragmentManager fm) {
            super(fm);
            mPageReferenceMap = new SparseArrayCompat<>();
        }

        /**
         * Returns null for positions that are not currently instantiated.
         */
        public InventoryListFragment getFragment(int position) {
            return mPageReferenceMap.get(position);
        }

        public void reloadAllFragments() {
            for (int i = 0; i < mPageReferenceMap.size(); i++) {
                mPageReferenceMap.valueAt(i).loadInventory();
            }
        }

        /**
         * Skips pages whose category equals the argument, ignoring case.
         */
        public void reloadAllFragmentsExcept(String exception) {
            for (int i = 0; i < mPageReferenceMap.size(); i++) {
                if (!mPageReferenceMap.valueAt(i).mCategory.equalsIgnoreCase(exception))
                    mPageReferenceMap.valueAt(i).loadInventory();
            }
        }

        public void resortAllFragmentsExcept(String exception) {
            for (int i = 0; i < mPageReferenceMap.size(); i++) {
                if (!mPageReferenceMap.valueAt(i).mCategory.equalsIgnoreCase(exception))
                    mPageReferenceMap.valueAt(i).reloadSortOption();
            }
        }

        public void updateInventoryItem(InventoryItem itemToUpdate) {
            for (int i = 0; i < mPageReferenceMap.size(); i++) {
                mPageReferenceMap.valueAt(i).updateInventoryItem(itemToUpdate);
            }
        }

        /**
         * Position 0 is the "all" page. When a null or empty entry exists, position 1 is the
         * "none" page and later positions skip the leading null or empty entries. For [null,
         * "Food", "Tools"], nullTabs is 1, so position 2 maps to index 1, "Food". Without such
         * entries, position p maps to index p - 1. Returns null when no case matches.
         */
        public Fragment getItem(int position) {
            InventoryListFragment fragment = null;
            if (position == TAB_ALL)
                fragment = InventoryListFragment.newInstance("all");

            if (mInventoryCategories.size() > 0) {
                if (mInventoryCategories.contains(null) || (mInventoryCategories.contains(""))) {
                    if (position == TAB_MISC)
                        fragment = InventoryListFragment.newInstance("none");
                    else if (position > TAB_MISC) {
                        // Counts null or empty entries from the start of the list and stops at the
                        // first named category.
                        int nullTabs = 0;
                        for (int i = 0; i < mInventoryCategories.size(); i++) {
                            if (mInventoryCategories.get(i) == null || mInventoryCategories.get(i).equals(""))
                                nullTabs++;
                            else
                                break;
                        }
                        fragment = InventoryListFragment.newInstance(mInventoryCategories.get(position - 2 + nullTabs));
                    }
                } else {
                    if (position > TAB_ALL)
                        fragment = InventoryListFragment.newInstance(mInventoryCategories.get(position - 1));
                }
            }

            return fragment;
        }

        public Object instantiateItem(ViewGroup container, int position) {
            Object fragment = super.instantiateItem(container, position);

            // save the appropriate reference depending on position
            mPageReferenceMap.put(position, (InventoryListFragment) fragment);
            return fragment;
        }

        /**
         * Dropping the reference keeps getFragment from returning a page the adapter has
         * destroyed.
         */
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            mPageReferenceMap.remove(position);
        }

        /**
         * Uses the same position mapping as getItem but returns the localized All and Misc titles
         * in place of the "all" and "none" keys; unmatched positions get an empty title.
         */
        public CharSequence getPageTitle(int position) {
            String pageTitle = "";

            if (position == TAB_ALL)
                pageTitle = getResources().getString(TAB_TITLES[TAB_ALL]);

            if (mInventoryCategories.size() > 0) {
                if (mInventoryCategories.contains(null) || (mInventoryCategories.contains(""))) {
                    if (position == TAB_MISC)
                        pageTitle = getResources().getString(TAB_TITLES[TAB_MISC]);
                    else if (position > TAB_MISC) {
                        int nullTabs = 0;
                        for (int i = 0; i < mInventoryCategories.size(); i++) {
                            if (mInventoryCategories.get(i) == null || mInventoryCategories.get(i).equals(""))
                                nullTabs++;
                            else
                                break;
                        }
                        pageTitle = mInventoryCategories.get(position - 2 + nullTabs);
                    }
                } else {
                    if (position > TAB_ALL) {
                        pageTitle = mInventoryCategories.get(position - 1);
                    }
                }
            }
            return pageTitle;
        }

        /**
         * Counts one page for All, one per named category, and one for Misc when null or empty
         * entries exist. [null, "Food", "Tools"] gives 3 + 2 - 1 = 4 (All, Misc, Food, Tools),
         * ["Food", "Tools"] gives 3, and an empty list gives 1.
         */
        public int getCount() {
            int count = 1;
            if (mInventoryCategories.size() > 0) {
                if (mInventoryCategories.contains(null) || (mInventoryCategories.contains(""))) {
                    int nullTabs = 0;
                    for (int i = 0; i < mInventoryCategories.size(); i++) {
                        if (mInventoryCategories.get(i) == null || mInventoryCategories.get(i).equals(""))
                            nullTabs++;
                        else
                            break;
                    }
                    count = mInventoryCategories.size() + 2 - nullTabs;
                } else {
                    count += mInventoryCategories.size();
                }
            }
            return count;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes every notifyDataSetChanged destroy and recreate all pages, so
            // renamed or removed categories do not keep a stale page.
            return PagerAdapter.POSITION_NONE;
        }
    }
}
