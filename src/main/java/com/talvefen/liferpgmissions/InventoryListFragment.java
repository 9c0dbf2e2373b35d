/*
 * Shows one category's inventory items in a RecyclerView, loading them from the database on a
 * background thread and ordering them by a sort option kept in shared preferences. Rows expand to
 * show delete, consume and edit buttons. The stored sort option drives the loader, the menu
 * checkmarks, the header text and each row's last-used badge. Picking a sort from the menu saves
 * it and asks the parent InventorySectionFragment to re-sort the other category lists. The
 * fragment and its inner adapter share one item list and one expanded-row index. Consume and
 * delete write to the database, post a "reloadInventoryListFragments" fragment result and offer an
 * undo snackbar that reverses the write.
 */
package com.talvefen.liferpgmissions;

import android.animation.ArgbEvaluator;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.listeners.ActionClickListener;
import com.nispok.snackbar.listeners.EventListenerAdapter;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import net.cachapa.expandablelayout.ExpandableLayout;

import org.joda.time.DateTime;
import org.ocpsoft.prettytime.PrettyTime;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class InventoryListFragment extends Fragment {

    /**
     * Bundle key that newInstance writes the category under and onCreate reads it back from.
     */
    private static final String ARG_CATEGORY = "arg_category";

    /**
     * Category this fragment lists. It is passed as is to getInventoryItems, to the editor dialog
     * and into every reload bundle, and it is the value the parent is given so it can skip this
     * fragment when re-sorting the others.
     */
    String mCategory;

    public static final String CATEGORY_ALL = "all";
    public static final String CATEGORY_NONE = "none";

    /**
     * Both display flags start false and are loaded in onResume. Because the preferences default
     * to true, the first onResume usually sees a change and rebinds every row.
     */
    private boolean mAreIconsEnabled;

    /**
     * Gates the row icon click; when false, tapping an icon does nothing.
     */
    private boolean mIsIconPickerEnabled;

    private SharedPreferences mSharedPreferences;

    /**
     * Used when no sort is stored yet. It equals SORT_BY_NAME_ASC, so a fresh install sorts by
     * name in ascending order.
     */
    private static final String DEFAULT_SORT = "sortByNameAsc";

    /**
     * Each ascending/descending pair below shares one menu item, and tapping that item toggles
     * between the two directions.
     */
    private static final String SORT_BY_NAME_ASC = "sortByNameAsc";
    private static final String SORT_BY_NAME_DESC = "sortByNameDesc";

    private static final String SORT_BY_QUANTITY_DESC = "sortByQtyDesc";
    private static final String SORT_BY_QUANTITY_ASC = "sortByQtyAsc";

    private static final String SORT_BY_USED_MOST_RECENT = "sortByUsedMostRecent";
    private static final String SORT_BY_USED_LEAST_RECENT = "sortByUsedLeastRecent";

    /**
     * Shuffle has no menu entry and no header string: sortInventoryList randomizes the order, and
     * updateSortHeader leaves the previous header text in place.
     */
    public static final String SORT_BY_SHUFFLE = "sortByShuffle";
    /**
     * Preference key holding the current sort. Every instance of this fragment reads and writes
     * the same key, which is how reloadSortOption picks up a choice made in a sibling list.
     */
    public static final String KEY_INVENTORY_LIST_SORT = "com.talvefen.liferpgmissions.inventoryListSortOption";
    private String mSortOption;
    private TextView mSortOptionIndicatorTextView;

    /**
     * Item counter, shown only while the list has items and filled in by updateSortHeader.
     */
    private TextView mInventoryCounter;

    /**
     * Sort key to menu item. Two keys point to each item, so the six keys map to three distinct
     * items. The map is filled in onCreateOptionsMenu.
     */
    private Map<String, MenuItem> mSortOptionsCheckBoxes = new HashMap<>();

    RecyclerView mRecyclerView;
    public InventoryAdapter mInventoryAdapter;
    public LinearLayoutManager mLinearLayoutManager;
    /**
     * One list object shared by reference with the adapter. Loading fills it in place, and sorting
     * returns this same object, so the adapter never loses sight of it.
     */
    ArrayList<InventoryItem> mInventoryItems = new ArrayList<>();

    /**
     * Made visible by the adapter's getItemCount when there are zero rows.
     */
    private TextView mEmptyText;

    private DatabaseAdapter mDatabaseAdapter;

    /**
     * Puts the category in the fragment arguments, so the value is still there when the fragment
     * is recreated from its arguments.
     */
    public static InventoryListFragment newInstance(String category) {
        InventoryListFragment fragment = new InventoryListFragment();
        Bundle args = new Bundle();
        args.putString(ARG_CATEGORY, category);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mCategory = getArguments().getString(ARG_CATEGORY);
        }
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true);

        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        if (mSharedPreferences != null) {
            //get the inventory list sort option from settings
            String sortOption = mSharedPreferences.getString(KEY_INVENTORY_LIST_SORT, null);
            if (sortOption != null) {
                mSortOption = sortOption;
            }
            else {
                mSortOption = DEFAULT_SORT;//if sort prefs are not found (such as after a fresh install/options reset)
                // Stores the default right away, so later reads of the key, such as
                // reloadSortOption in a sibling fragment, find a value.
                saveSortOption();//save the default (sort by name)
            }

        }


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_inventory_list, container, false);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The database adapter is opened before anything uses it; the background loader, consume,
        // delete and both undo paths all go through it.
        mDatabaseAdapter = new DatabaseAdapter(getActivity());
        mDatabaseAdapter.open();

        mSortOptionIndicatorTextView = view.findViewById(R.id.inventoryListSortOptionText);
        mInventoryCounter = view.findViewById(R.id.inventoryListItemCounterText);

        mEmptyText = view.findViewById(R.id.inventoryListEmptyText);

        mRecyclerView = view.findViewById(R.id.inventoryListRecyclerView);

        mLinearLayoutManager = new LinearLayoutManager(getActivity());


        mRecyclerView.setLayoutManager(mLinearLayoutManager);

        // Draws a divider between rows and also after the last row, inside each item's own bounds.
        mRecyclerView.addItemDecoration(new HorizontalDividerItemDecoration.Builder(getActivity())
                .showLastDivider()
                .positionInsideItem(true)
                .build());

        // The adapter gets the shared list before loading starts, because the load callbacks
        // notify this adapter.
        mInventoryAdapter = new InventoryAdapter(mInventoryItems);
        mRecyclerView.setAdapter(mInventoryAdapter);
        loadInventory();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.actions_fragment_inventory_list, menu);

        // Both directions map to one item, so the same checkmark shows whichever direction is
        // active.
        mSortOptionsCheckBoxes.put(SORT_BY_NAME_ASC, menu.findItem(R.id.action_sort_by_name));
        mSortOptionsCheckBoxes.put(SORT_BY_NAME_DESC, menu.findItem(R.id.action_sort_by_name));

        mSortOptionsCheckBoxes.put(SORT_BY_QUANTITY_ASC, menu.findItem(R.id.action_sort_by_quantity));
        mSortOptionsCheckBoxes.put(SORT_BY_QUANTITY_DESC, menu.findItem(R.id.action_sort_by_quantity));

        mSortOptionsCheckBoxes.put(SORT_BY_USED_MOST_RECENT, menu.findItem(R.id.action_sort_by_time_last_used));
        mSortOptionsCheckBoxes.put(SORT_BY_USED_LEAST_RECENT, menu.findItem(R.id.action_sort_by_time_last_used));

        // Checks the item for the stored option; for example, a stored "sortByQtyAsc" checks the
        // quantity item. For shuffle the map has no entry, get returns null, and selectSortOption
        // then unchecks every item.
        selectSortOption(mSortOptionsCheckBoxes.get(mSortOption));

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.isCheckable()) {
            if (item.isChecked()) item.setChecked(false);
            else item.setCheckable(true);
        }

        // Each sort item picks its direction from the current option. Name gives descending only
        // when ascending is already active, and ascending otherwise. Quantity starts at highest
        // first, and last used starts at most recent first.
        switch (item.getItemId()) {


            case R.id.action_sort_by_name:


                if (mSortOption.equals(SORT_BY_NAME_ASC)) {
                    sortInventoryList(SORT_BY_NAME_DESC, item);
                } else sortInventoryList(SORT_BY_NAME_ASC, item);
                return true;

            case R.id.action_sort_by_quantity:


                if (mSortOption.equals(SORT_BY_QUANTITY_DESC)) {
                    sortInventoryList(SORT_BY_QUANTITY_ASC, item);
                } else sortInventoryList(SORT_BY_QUANTITY_DESC, item);
                return true;

            case R.id.action_sort_by_time_last_used:

                if (mSortOption.equals(SORT_BY_USED_MOST_RECENT)) {
                    sortInventoryList(SORT_BY_USED_LEAST_RECENT, item);
                }
                else sortInventoryList(SORT_BY_USED_MOST_RECENT, item);
                return true;


        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Keeps the old flags so a full rebind happens only when a display preference has actually
        // changed, for example after returning from settings.
        boolean oldAreIconsEnabled = mAreIconsEnabled;
        boolean oldIsIconPickerEnabled = mIsIconPickerEnabled;
        //load the option to enable/disable icons on mission rows
        mAreIconsEnabled = mSharedPreferences.getBoolean("com.talvefen.liferpgmissions.showMissionIconsInRows", true);
        mIsIconPickerEnabled = mSharedPreferences.getBoolean("com.talvefen.liferpgmissions.enableIconPickerInRows", true);
        if (mAreIconsEnabled != oldAreIconsEnabled || mIsIconPickerEnabled != oldIsIconPickerEnabled) {
            mInventoryAdapter.notifyDataSetChanged();
        }
    }

    public void loadInventory() {
        // The fetch and the sort run on the io scheduler, and the results arrive on the main
        // thread. onNext swaps them into the shared list before onCompleted notifies the adapter.
        Observable.create(new Observable.OnSubscribe<ArrayList<InventoryItem>>() {
            @Override
            public void call(Subscriber<? super ArrayList<InventoryItem>> subscriber) {
                // mSortOption is read when the background work runs, so it uses whatever option is
                // current at that moment.
                ArrayList<InventoryItem> inventoryItems = mDatabaseAdapter.getInventoryItems(mCategory);
                inventoryItems = sortInventoryList(inventoryItems, mSortOption);
                subscriber.onNext(inventoryItems);
                subscriber.onCompleted();
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<ArrayList<InventoryItem>>() {
                    @Override
                    public void onCompleted() {
                        // Called for its side effect, which is to switch between the empty text
                        // and the list depending on the new row count.
                        mInventoryAdapter.getItemCount();
                        mInventoryAdapter.notifyDataSetChanged();
                        // Runs after the list is filled, so the counter shows the loaded count.
                        updateSortHeader();
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(ArrayList<InventoryItem> inventoryItems) {
                        // Changes the list in place instead of assigning a new one, because the
                        // adapter holds this exact object.
                        mInventoryItems.clear();
                        mInventoryItems.addAll(inventoryItems);
                    }
                });
    }

    /**
     * Applies a sort chosen from the menu. It checks the item, saves the option if it changed,
     * sorts, scrolls to the top and refreshes the header. It then asks the parent to re-sort every
     * other category fragment, so all tabs share the order. The parent must be an
     * InventorySectionFragment for the cast at the end to succeed.
     */
    public void sortInventoryList(String sortOption, MenuItem item) {
        // A null item leaves the menu checkmarks untouched.
        if (item != null) selectSortOption(item);

        if (!sortOption.equals(mSortOption)) {
            //sort option name has changed
            mSortOption = sortOption;
            saveSortOption();
        }
        // The list is sorted in place and the same object comes back, so this assignment keeps the
        // adapter's reference valid.
        mInventoryItems = sortInventoryList(mInventoryItems, sortOption);
        mInventoryAdapter.notifyDataSetChanged();
        mRecyclerView.scrollToPosition(0);
        updateSortHeader();
        InventorySectionFragment sectionFragment = (InventorySectionFragment) getParentFragment();
        sectionFragment.resortAllFragmentsExcept(mCategory);
    }

    /**
     * Re-sorts without touching the menu, the preferences or the sibling fragments; the consume
     * flow, its undo and reloadSortOption use it. The scroll check reads the stored mSortOption,
     * not the argument. Under either last-used order the scroll position is kept, and any other
     * order jumps to the top.
     */
    public void resortInventoryList(String sortOption) {
        mInventoryItems = sortInventoryList(mInventoryItems, sortOption);
        mInventoryAdapter.notifyDataSetChanged();
        if (!mSortOption.equals(SORT_BY_USED_LEAST_RECENT) && !mSortOption.equals(SORT_BY_USED_MOST_RECENT)) {
            mRecyclerView.scrollToPosition(0);
        }
        updateSortHeader();
    }

    /**
     * Picks up the option another fragment saved under the shared key and re-sorts this list with
     * it.
     */
    public void reloadSortOption() {
        mSortOption = mSharedPreferences.getString(KEY_INVENTORY_LIST_SORT, null);
        resortInventoryList(mSortOption);
    }

    /**
     * Checks the given item and unchecks all the others. Each item is reached twice through its
     * two keys, and the isChecked tests make the second visit change nothing. A null or unmapped
     * item ends with everything unchecked.
     */
    public void selectSortOption(MenuItem selectedItem) {
        if (mSortOptionsCheckBoxes != null) {
            for (Map.Entry<String, MenuItem> menuItemEntry : mSortOptionsCheckBoxes.entrySet()) {
                MenuItem item = menuItemEntry.getValue();
                if (item != selectedItem && item.isChecked()) item.setChecked(false);
                else if (item == selectedItem && !item.isChecked()) item.setChecked(true);
            }
        }
    }

    /**
     * Shuffles or sorts the given list in place and returns that same list. Collections.sort is
     * stable, so items that compare equal keep their earlier order. An unknown option compares
     * everything as 0, which leaves the order unchanged.
     */
    public ArrayList<InventoryItem> sortInventoryList(ArrayList<InventoryItem> inventoryItems, final String sortingOption) {
        if (sortingOption.equals(SORT_BY_SHUFFLE)) {
            Collections.shuffle(inventoryItems);
        }
        else {
            Collections.sort(inventoryItems, new Comparator<InventoryItem>() {
                @Override
                public int compare(InventoryItem o1, InventoryItem o2) {
                    switch (sortingOption) {
                        case SORT_BY_NAME_ASC:
                            // String.compareTo is case-sensitive, so "Zinc" sorts before "apple"
                            // because uppercase letters have lower code values.
                            return o1.getName().compareTo(o2.getName());

                        case SORT_BY_NAME_DESC:
                            return o2.getName().compareTo(o1.getName());

                        case SORT_BY_QUANTITY_ASC:
                            return o1.getQuantityAvailable().compareTo(o2.getQuantityAvailable());

                        case SORT_BY_QUANTITY_DESC:
                            return o2.getQuantityAvailable().compareTo(o1.getQuantityAvailable());

                        case SORT_BY_USED_LEAST_RECENT:
                            if (o1.mTimeLastConsumed == 0) {//if this inventory item has an unknown time since last use
                                if (o2.mTimeLastConsumed == 0) {//and if the second item also has an unknown time since last use
                                    return 0;//inventory items are the same in terms of sorting (retain their positions)
                                }
                                return 1;//place this inventory item after the known time-last-used of the second item
                            }//...if the first item has a known time-last-used
                            else if (o2.mTimeLastConsumed == 0) {//but the second item has an unknown time-last-used
                                return -1;//then the first item takes priority ahead of second item
                            }//... if both items have known times for the last time since used, sort by longest time ago
                            // For example, last-consumed times 500, 0 and 200 sort to 200, 500, 0,
                            // so items with no recorded use always come last.
                            return o1.mTimeLastConsumed.compareTo(o2.mTimeLastConsumed);

                        case SORT_BY_USED_MOST_RECENT:
                            // A plain descending timestamp. The times come from currentTimeMillis,
                            // so 0 is the smallest and unused items fall to the end: 500, 0, 200
                            // becomes 500, 200, 0.
                            return o2.mTimeLastConsumed.compareTo(o1.mTimeLastConsumed);

                        default: return 0;
                    }
                }
            });
        }
        return inventoryItems ;
    }

    /**
     * Makes the header visible, sets its text from the current option, then shows and fills the
     * counter only when the list has items. isAdded guards getResources, because the load callback
     * can arrive after the fragment has detached.
     */
    public void updateSortHeader() {
        mSortOptionIndicatorTextView.setVisibility(View.VISIBLE);
        // 0 means no matching string, so shuffle or an unknown option keeps the header's previous
        // text.
        int formatString = 0;
        switch (mSortOption) {

            case SORT_BY_NAME_ASC:
                formatString = R.string.inventory_sort_header_name;
                break;

            case SORT_BY_NAME_DESC:
                formatString = R.string.inventory_sort_header_name_reverse;
                break;

            case SORT_BY_QUANTITY_ASC:
                formatString = R.string.inventory_sort_header_description_lowest_quantity;
                break;

            case SORT_BY_QUANTITY_DESC:
                formatString = R.string.inventory_sort_header_description_highest_quantity;
                break;
            case SORT_BY_USED_MOST_RECENT:
                formatString = R.string.inventory_sort_header_description_most_recently_used;
                break;
            case SORT_BY_USED_LEAST_RECENT:
                formatString = R.string.inventory_sort_header_least_recently_used;
                break;
        }

        if (formatString != 0) {
            mSortOptionIndicatorTextView.setText(formatString);
        }

        mInventoryCounter.setVisibility(mInventoryItems.size() > 0 ? View.VISIBLE : View.GONE);

        if (mInventoryItems.size() > 0  && isAdded()) {
            // The plural form is chosen by the count, and the count is also passed as the format
            // argument, so 1 gives the singular wording and 3 the plural.
            String counterString = getResources().getQuantityString(R.plurals.inventory_item, mInventoryItems.size(), mInventoryItems.size());
            mInventoryCounter.setText(counterString);
        }
    }

    public void saveSortOption() {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(KEY_INVENTORY_LIST_SORT, mSortOption);
        // commit writes to storage before returning, so a sibling that reloads right after sees
        // the new value.
        editor.commit();
    }

    /**
     * Replaces the entry whose id matches, at its current position, and rebinds only that row. If
     * no id matches, nothing changes. The list is not re-sorted here.
     */
    public void updateInventoryItem(InventoryItem inventoryItem) {
        for (int i = 0; i < mInventoryItems.size(); i++) {
            if (mInventoryItems.get(i).getId() == inventoryItem.getId()) {
                Log.e("InventoryList", "Old icon: " + inventoryItem.mIcon + ", New icon: " +inventoryItem.mIcon);
                mInventoryItems.set(i, inventoryItem);
                mInventoryAdapter.notifyItemChanged(i);
                break;
            }
        }
    }

    /**
     * Same replacement, but matching on the _id field. An item that is not found is ignored.
     */
    public void replaceItem(InventoryItem item) {
        boolean isItemFound = false;
        int itemPosition = 0;
        for (int i = 0; i < mInventoryItems.size(); i++) {
            if (mInventoryItems.get(i)._id == item._id) {
                itemPosition = i;
                isItemFound = true;
                break;
            }
        }

        if (isItemFound) {
            mInventoryItems.set(itemPosition, item);
            mInventoryAdapter.notifyItemChanged(itemPosition);
        }
    }

    /**
     * Adapter over the shared list. It keeps at most one expanded row in mExpandedRow, fades the
     * other rows while one is open, and provides the back-press hook that closes the open row.
     */
    public class InventoryAdapter extends RecyclerView.Adapter<InventoryAdapter.ViewHolder> implements RowResizer.ResizeOnBackPressAdapter {

        private ArrayList<InventoryItem> mInventoryItems;

        /**
         * Built once from the default icon name and used for every item that has no custom icon.
         */
        MissionIcon mDefaultIcon;

        /**
         * One formatter for the whole adapter; each bind resets its reference time to now, so the
         * "ago" text is current.
         */
        PrettyTime mPrettyTime;

        static final String ICON_INVENTORY_DEFAULT = "Package.png";

        /**
         * Position of the expanded row, or NO_POSITION when every row is collapsed. Positions
         * change after re-sorts, which is why consume and undo find the item again by id before
         * expanding it.
         */
        int mExpandedRow = RecyclerView.NO_POSITION;

        /**
         * Left padding in dp for the details and buttons when icons are hidden; the constructor
         * converts it to pixels.
         */
        static final int NO_ICON_BUTTON_CONTAINER_PADDING = 16; // in dp
        /**
         * Taken from each newly inflated row and put back on the button container whenever icons
         * are shown.
         */
        int mActionButtonContainerDefaultPadding;
        int mNoIconDetailsContainerPadding;
        int mNoIconActionButtonContainerPadding;

        /**
         * Number of days over which the badge color fades from the recently-used color to the
         * long-ago color.
         */
        public static final int MAX_DAYS_CONSUMED_LONG_AGO = 7;
        private final int mUsedRecentlyColor;
        private final int mUsedLongAgoColor;
        private final ArgbEvaluator mArgbEvaluator;

        /**
         * Row holder. Its listeners read getAdapterPosition at click time, so they act on the
         * row's current position rather than the one it was bound at.
         */
        public class ViewHolder extends RecyclerView.ViewHolder implements RowResizer.ResizeableItemViewHolder {


            TextView itemName;
            TextView itemDescription;
            ImageView itemUnavailableCage;
            FrameLayout iconContainer;
            ImageView icon;
            TextView itemQuantity;
            TextView propertyIndicator;
            ImageButton expandRowImageButton;
            ImageButton deleteItemButton;
            ImageButton consumeItemButton;
            ImageButton editItemButton;

            LinearLayout detailsContainer;
            LinearLayout buttonsContainer;

            @Override
            public void resizeRow(int currentExpandedPosition, int newlyClickedPosition, RowResizer.OnRowResizeListener listener) {
                // A negative first position, such as NO_POSITION for a row that is not laid out,
                // returns here without calling RowResizer or the listener.
                if (currentExpandedPosition < 0) return;
                // RowResizer gets this row's button container, expandable layout and arrow button,
                // and the listener is passed on to it.
                new RowResizer(buttonsContainer, expandableLayout, expandRowImageButton)
                        .resizeRow(currentExpandedPosition, newlyClickedPosition, listener, null);
            }

            ExpandableLayout expandableLayout;
            View.OnClickListener expandRowOnClickListener;

            public ViewHolder(View itemView) {
                super(itemView);

                expandableLayout = itemView.findViewById(R.id.expandableLayout);

                itemName = itemView.findViewById(R.id.inventoryItemNameTextView);
                itemDescription = itemView.findViewById(R.id.inventoryItemDescriptionTextView);
                itemUnavailableCage = itemView.findViewById(R.id.inventoryItemUnavailableCage);
                iconContainer = itemView.findViewById(R.id.inventoryItemIconLayout);
                icon = itemView.findViewById(R.id.inventoryItemIconImageView);
                icon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // When the picker is enabled, opens the icon dialog with the item's id and
                        // name, plus a "request" entry of 1 added to the dialog's existing
                        // arguments.
                        if (mIsIconPickerEnabled) {
                            InventoryItem inventoryItem = mInventoryItems.get(getAdapterPosition());

                            IconSelectDialogFragment iconSelectDialogFragment = IconSelectDialogFragment.newInstance(inventoryItem.getId(), inventoryItem.getName());
                            Bundle args = iconSelectDialogFragment.getArguments();
                            args.putInt("request", 1);
                            iconSelectDialogFragment.setArguments(args);
                            iconSelectDialogFragment.show(getActivity().getSupportFragmentManager(), "select_inventory_icon_dialog");
                        }
                    }
                });
                propertyIndicator = itemView.findViewById(R.id.inventoryItemPropertyIndicatorTextView);

                expandRowImageButton = itemView.findViewById(R.id.inventoryItemExpandButton);

                expandRowOnClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The clicked position is passed as the first argument and the expanded
                        // row as the second.
                        int clickedPosition = getAdapterPosition();
                        resizeRow(clickedPosition, mExpandedRow, new RowResizer.OnRowResizeListener() {
                            @Override
                            public void onRowResized() {
                                // The position is read again after the resize. setExpandedRow then
                                // collapses the row if it was the expanded one, and otherwise
                                // moves the expansion to it.
                                final int clickedPosition = getAdapterPosition();
                                setExpandedRow(clickedPosition);
                                // With 5 rows, a click on position 4 matches this test. The scroll
                                // is posted so it runs after the current work, letting the last
                                // row's expanded content come into view.
                                if (clickedPosition + 1 == getItemCount()) {
                                    mRecyclerView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                        mRecyclerView.smoothScrollToPosition(clickedPosition);
                                        }
                                    });
                                }
                            }
                        });
                    }
                };

                // Both the arrow button and the whole row toggle expansion through one listener.
                expandRowImageButton.setOnClickListener(expandRowOnClickListener);
                itemView.setOnClickListener(expandRowOnClickListener);

                buttonsContainer = itemView.findViewById(R.id.inventoryItemActionButtonsContainer);
                itemQuantity = itemView.findViewById(R.id.inventoryItemQuantityTextView);
                detailsContainer = itemView.findViewById(R.id.inventoryItemDetailsLayout);
                deleteItemButton = itemView.findViewById(R.id.deleteinventoryButton);
                deleteItemButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = getAdapterPosition();
                        // A click on a row that is not bound or is being removed has no position,
                        // so it is ignored.
                        if (position == RecyclerView.NO_POSITION) {
                            return;
                        }
                        removeItem(position);

                    }
                });

                consumeItemButton = itemView.findViewById(R.id.consumeInventoryButton);
                consumeItemButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = getAdapterPosition();
                        final InventoryItem inventoryItem = mInventoryItems.get(position);
                        // Only items with at least one unit in stock can be consumed; at zero the
                        // click does nothing.
                        if (inventoryItem.mQuantityAvailable > 0) {
                            inventoryItem.mQuantityAvailable--;
                            inventoryItem.mQuantityConsumed++;

                            // Kept so that undo can restore the previous last-consumed time.
                            final long oldConsumeTime = inventoryItem.mTimeLastConsumed;
                            inventoryItem.mTimeLastConsumed = System.currentTimeMillis();
                            // Saved before the snackbar appears, so the change stays unless undo
                            // is tapped.
                            mDatabaseAdapter.editInventoryItem(inventoryItem);

                            final MainActivity mainActivity = (MainActivity) getActivity();

                            Snackbar.with(mainActivity)
                                    .actionLabel(R.string.undo)
                                    .actionColor(ContextCompat.getColor(getActivity(), R.color.snackBarActionColor))
                                    .text(String.format(getString(R.string.inventory_item_consumed), inventoryItem.mName))
                                    .eventListener(new EventListenerAdapter() {
                                        @Override
                                        public void onShow(Snackbar snackbar) {
                                            mainActivity.incrementSnackbarCount(snackbar);
                                        }

                                        @Override
                                        public void onDismiss(Snackbar snackbar) {
                                            onDismissed(snackbar); // the served library never calls onDismissed itself

                                        }

                                        @Override
                                        public void onDismissed(Snackbar snackbar) {
                                            mainActivity.decrementSnackbarCount();
                                        }

                                        @Override
                                        public void onShown(Snackbar snackbar) {

                                        }
                                    })
                                    .actionListener(new ActionClickListener() {
                                        @Override
                                        public void onActionClicked(Snackbar snackbar) {
                                            // Undo reverses the counts and the timestamp on the
                                            // same object, saves it, tells the other lists to
                                            // reload, re-sorts this list and expands the row
                                            // wherever the item now sits.
                                            inventoryItem.mTimeLastConsumed = oldConsumeTime;
                                            inventoryItem.mQuantityAvailable++;
                                            inventoryItem.mQuantityConsumed--;
                                            mDatabaseAdapter.editInventoryItem(inventoryItem);
                                            Bundle bundle = new Bundle();
                                            bundle.putString("inventoryCategory", mCategory);
                                            getActivity().getSupportFragmentManager()
                                                    .setFragmentResult("reloadInventoryListFragments", bundle);
                                            resortInventoryList(mSortOption);

                                            long id = inventoryItem.getId();
                                            for (int i = 0; i < mInventoryItems.size(); i++) {
                                                if (mInventoryItems.get(i).getId() == id) {
                                                    setExpandedRow(i);
                                                    break;
                                                }
                                            }
                                        }
                                    })
                                    .show(getActivity());
                            // Rebinds the row at its old position first so the new quantity shows.
                            notifyItemChanged(position);
                            // Other inventory lists listening for this result key can reload; the
                            // category is sent with it.
                            Bundle bundle = new Bundle();
                            bundle.putString("inventoryCategory", mCategory);
                            getActivity().getSupportFragmentManager()
                                    .setFragmentResult("reloadInventoryListFragments", bundle);
                            // Cleared first so that setExpandedRow below expands the item's row
                            // instead of toggling it off. For example, under most-recent order an
                            // item at position 2 moves to 0, and row 0 is then expanded.
                            mExpandedRow = RecyclerView.NO_POSITION;
                            resortInventoryList(mSortOption);

                            long id = inventoryItem.getId();
                            // The item is looked up by id because re-sorting may have moved it.
                            for (int i = 0; i < mInventoryItems.size(); i++) {
                                if (mInventoryItems.get(i).getId() == id) {
                                    setExpandedRow(i);
                                    break;
                                }
                            }
                        }
                    }
                });

                editItemButton = (itemView.findViewById(R.id.editinventoryButton));
                editItemButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int adapterPosition = getAdapterPosition();
                        InventoryItem inventoryItem = mInventoryItems.get(adapterPosition);
                        // The editor dialog receives the item's _id and this fragment's category.
                        InventoryEditorDialogFragment.newInstance(inventoryItem._id, mCategory).show(getActivity().getSupportFragmentManager(), "inventory_edit_dialog");
                    }
                });
            }
        }

        /**
         * Resolves pixel sizes and theme colors once. getResources and getActivity are used here,
         * so the adapter must be built while the fragment is attached.
         */
        public InventoryAdapter(ArrayList<InventoryItem> inventoryItems) {
            mInventoryItems = inventoryItems;
            mPrettyTime = new PrettyTime();
            mDefaultIcon = new MissionIcon(ICON_INVENTORY_DEFAULT);

            // Both no-icon paddings get the same converted value; 16 dp on a screen with density
            // 2.0 gives 32 pixels.
            mNoIconDetailsContainerPadding = mNoIconActionButtonContainerPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, NO_ICON_BUTTON_CONTAINER_PADDING, getResources().getDisplayMetrics());
            mUsedRecentlyColor = Utils.getColorFromAttributes(getActivity(), R.style.AppTheme, R.attr.colorItemUsedRecently);
            mUsedLongAgoColor = Utils.getColorFromAttributes(getActivity(), R.style.AppTheme, R.attr.colorItemUsedLongAgo);
            mArgbEvaluator = new ArgbEvaluator();
        }

        @Override
        public InventoryAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            View view = layoutInflater.inflate(R.layout.row_inventory, parent, false);
            // Read from the row layout's own left padding each time a holder is inflated.
            mActionButtonContainerDefaultPadding = view.findViewById(R.id.inventoryItemActionButtonsContainer).getPaddingLeft();
            ViewHolder viewHolder = new ViewHolder(view);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(InventoryAdapter.ViewHolder viewHolder, int position) {

            // The height goes back to wrap content on every bind, so a recycled row does not keep
            // a height set on it earlier.
            ViewGroup.LayoutParams layoutParams = viewHolder.itemView.getLayoutParams();
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            viewHolder.itemView.setLayoutParams(layoutParams);

            InventoryItem inventoryItem = mInventoryItems.get(position);

            boolean isThisRowExpanded = mExpandedRow == position;

            // While one row is expanded, every other row is drawn at 30 percent opacity; with none
            // expanded, all rows are fully opaque.
            viewHolder.itemView.setAlpha(isThisRowExpanded || mExpandedRow == RecyclerView.NO_POSITION ? 1.0f : 0.3f);

            // Each bind first resets the badge, cage and consume button to their defaults, because
            // recycled holders keep earlier state. The conditions below then turn these on as
            // needed.
            viewHolder.propertyIndicator.setVisibility(View.GONE);
            viewHolder.itemName.setText(
                    inventoryItem.getName().isEmpty() ? getString(R.string.inventory_item_unknown) : inventoryItem.getName());
            viewHolder.itemDescription.setText(
                    inventoryItem.getDescription().isEmpty() ? getString(R.string.no_description_available) : inventoryItem.getDescription());
            viewHolder.itemUnavailableCage.setVisibility(View.INVISIBLE);
            viewHolder.consumeItemButton.setAlpha(0.45f);
            viewHolder.consumeItemButton.setEnabled(false);

            // The badge appears only under a last-used order, for consumable items with a recorded
            // time. Its text is the relative time from PrettyTime, such as "3 days ago". Its color
            // is interpolated by age across MAX_DAYS_CONSUMED_LONG_AGO days, and the text color is
            // picked for contrast with it.
            if ((mSortOption.equals(SORT_BY_USED_LEAST_RECENT) || mSortOption.equals(SORT_BY_USED_MOST_RECENT))
                    && inventoryItem.mTimeLastConsumed > 0 && inventoryItem.mIsConsumable) {
                viewHolder.propertyIndicator.setVisibility(View.VISIBLE);
                viewHolder.propertyIndicator.setText(
                        getString(R.string.inventory_item_used_time_ago,
                                mPrettyTime
                                        .setReference(new DateTime().toDate())
                                        .format(new DateTime(inventoryItem.mTimeLastConsumed).toDate())));
                //get the background color for the property indicator based on how long ago the item was last used
                int backgroundColor = Utils.interpolateColorForDaysAgo(inventoryItem.mTimeLastConsumed, MAX_DAYS_CONSUMED_LONG_AGO, mArgbEvaluator,
                        mUsedRecentlyColor, mUsedLongAgoColor);
                viewHolder.propertyIndicator.setBackgroundColor(backgroundColor);
                viewHolder.propertyIndicator.setTextColor(Utils.getTextColorForBackgroundLuminance(backgroundColor));
            }

            if (mAreIconsEnabled) {
                viewHolder.iconContainer.setVisibility(View.VISIBLE);

                MissionIcon missionIcon;
                // An empty icon name falls back to the shared default icon.
                if (inventoryItem.getIcon().isEmpty()) {
                    //if user does not have custom icon, then use default icon
                    missionIcon = mDefaultIcon;
                }
                else {
                    //get the icon associated with this item
                    missionIcon = inventoryItem.getObjectIcon();
                }

                MissionIcon.loadObjectIcon(getActivity(), missionIcon, viewHolder.icon,inventoryItem.getName());

                // With icons shown, the buttons get the layout's default left padding and the
                // details get none. With icons hidden, both get the dp padding in place of the
                // hidden icon container.
                viewHolder.buttonsContainer.setPadding(mActionButtonContainerDefaultPadding, 0, 0, 0);
                viewHolder.detailsContainer.setPadding(0,0,0,0);
            }
            else {
                viewHolder.iconContainer.setVisibility(View.GONE);
                viewHolder.detailsContainer.setPadding(mNoIconDetailsContainerPadding,0,0,0);
                viewHolder.buttonsContainer.setPadding(mNoIconActionButtonContainerPadding,0,0,0);
            }

            if (isThisRowExpanded) {
                // Passing false sets the expanded or collapsed state without animating it during
                // the bind.
                viewHolder.expandableLayout.expand(false);
            }
            else {
                viewHolder.expandableLayout.collapse(false);
            }

            viewHolder.expandRowImageButton.setImageResource(
                    isThisRowExpanded ? R.drawable.ic_keyboard_arrow_up_white_24dp : R.drawable.ic_keyboard_arrow_down_white_24dp);

            viewHolder.itemQuantity.setText(String.format(getString(R.string.inventory_item_count_prefix), inventoryItem.getQuantityAvailable()));

            // Only consumable items enable the consume button; all others keep the disabled, 45
            // percent alpha state set above.
            if (inventoryItem.mIsConsumable) {
                viewHolder.consumeItemButton.setAlpha(1.0f);
                viewHolder.consumeItemButton.setEnabled(true);
            }

            // The cage overlay appears when no units remain.
            if (inventoryItem.mQuantityAvailable < 1) {
                viewHolder.itemUnavailableCage.setVisibility(View.VISIBLE);
            }

        }


        @Override
        public int getItemCount() {
            // Besides returning the count, this switches between the empty message and the list.
            // RecyclerView calls it, and the fragment also calls it directly for that switch.
            int numberOfRows = mInventoryItems.size();
            mEmptyText.setVisibility(numberOfRows == 0 ? View.VISIBLE : View.GONE);
            mRecyclerView.setVisibility(numberOfRows == 0 ? View.GONE : View.VISIBLE);
            return numberOfRows;
        }

        /**
         * Toggles expansion: the same position collapses and any other position expands. The full
         * rebind is needed because every row's opacity depends on which row is expanded.
         */
        public void setExpandedRow(int rowPosition) {
            if (mExpandedRow == rowPosition) {
                mExpandedRow = RecyclerView.NO_POSITION;
            }
            else mExpandedRow = rowPosition;
            notifyDataSetChanged();

        }

        /**
         * Deletes the database row at once, then toggles expansion for this position, which
         * collapses it if it was the expanded row. The list entry is removed in a posted runnable,
         * after the current work. Undo re-inserts the kept item object and reloads the whole list
         * from the database.
         */
        public void removeItem(final int position) {
            final InventoryItem inventoryItem = mInventoryItems.get(position);
            mDatabaseAdapter.deleteInventoryItem(inventoryItem.getId());
            setExpandedRow(position);
            mRecyclerView.post(new Runnable() {
                @Override
                public void run() {
                    // Uses the position captured when delete was clicked.
                    mInventoryItems.remove(position);
                    notifyItemRemoved(position);
                    // Refreshes the empty text and list visibility after the removal.
                    getItemCount();
                }
            });

            final MainActivity mainActivity = (MainActivity) getActivity();
            final InventorySectionFragment inventorySectionFragment = (InventorySectionFragment) getParentFragment();

            Snackbar
                    .with(mainActivity)
                    .animation(true)
                    .text(String.format(getString(R.string.inventory_item_deleted_notification), inventoryItem.getName()))
                    .actionLabel(R.string.undo)
                    .actionColor(ContextCompat.getColor(mainActivity, R.color.snackBarActionColor))
                    .eventListener(new EventListenerAdapter() {
                        @Override
                        public void onShow(Snackbar snackbar) {
                            // The other lists are told to reload when the snackbar appears, which
                            // is after the database delete.
                            mainActivity.incrementSnackbarCount(snackbar);
                            Bundle bundle = new Bundle();
                            bundle.putString("inventoryCategory", mCategory);
                            getActivity().getSupportFragmentManager()
                                            .setFragmentResult("reloadInventoryListFragments", bundle);
                        }

                        @Override
                        public void onDismiss(Snackbar snackbar) {
                            onDismissed(snackbar); // the served library never calls onDismissed itself

                        }

                        @Override
                        public void onDismissed(Snackbar snackbar) {
                            mainActivity.decrementSnackbarCount();
                            // After the snackbar is dismissed, the parent reloads its categories.
                            inventorySectionFragment.loadCategories();
                        }

                        @Override
                        public void onShown(Snackbar snackbar) {

                        }
                    })
                    .actionListener(new ActionClickListener() {
                        @Override
                        public void onActionClicked(Snackbar snackbar) {
                            // Re-adds the same object that was deleted, then reloads this list so
                            // its position follows the current sort.
                            mDatabaseAdapter.addInventoryItem(inventoryItem);
                            loadInventory();
                        }
                    })
                    .show(getActivity());

        }

        /**
         * On back press, if the expanded row's holder is on screen, it is animated closed through
         * its resizeRow and then toggled off. If no holder is found, for example when the row is
         * off screen or nothing is expanded, the expansion is simply cleared.
         */
        @Override
        public void resizeExpandedRowOnBackPress() {
            RecyclerView.ViewHolder viewHolder = mRecyclerView.findViewHolderForAdapterPosition(mExpandedRow);
            if (viewHolder != null) {
                if (viewHolder.itemView != null){
                    ((RowResizer.ResizeableItemViewHolder)viewHolder).resizeRow(mExpandedRow, mExpandedRow, new RowResizer.OnRowResizeListener() {
                        @Override
                        public void onRowResized() {
                            // Passing the currently expanded position toggles that row off.
                            setExpandedRow(mExpandedRow);
                        }
                    });
                }
            }
            else setExpandedRow(RecyclerView.NO_POSITION);
        }
    }
}
