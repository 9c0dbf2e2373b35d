/*
 * Covers the inventory section of the navigation spinner, which is at position 3: adding, using,
 * deleting and undoing items, the availability rules for the use button, sorting, and renaming a
 * category from its tab. Helpers such as start, open, dialog, type, shown, undo, tabs and settle
 * come in by static import from RewardsTest. Items are put into the database before the activity
 * starts, and after each action the test checks both the stored row and what the list shows.
 */
package com.talvefen.liferpgmissions;

import static com.talvefen.liferpgmissions.RewardsTest.*;
import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import rx.plugins.RxJavaHooks;
import rx.schedulers.TestScheduler;

/** The inventory section of the navigation spinner: its pages, rows and editor. */
@RunWith(RobolectricTestRunner.class)
public class InventoryTest {
    private DatabaseAdapter mDb;

    @Before
    public void openDatabase() {
        mDb = new DatabaseAdapter(RuntimeEnvironment.getApplication());
        mDb.resetDatabaseSingleton();
        mDb.open();
    }

    /**
     * Sets only the fields the tests care about on a default item; a null category leaves the item
     * out of any category tab.
     */
    private long item(String name, int quantity, boolean consumable, String category) {
        InventoryItem item = new InventoryItem();
        item.mName = name;
        item.mDescription = "";
        item.mQuantityAvailable = quantity;
        item.mIsConsumable = consumable;
        item.mCategory = category;
        return mDb.addInventoryItem(item);
    }

    private static View row(InventoryListFragment list, String name) throws InterruptedException {
        int position = -1;
        // Does not stop at the first match, so with duplicate names the last one wins.
        for (int i = 0; i < list.mInventoryItems.size(); i++) if (list.mInventoryItems.get(i).getName().equals(name)) position = i;
        // Scrolling first makes the RecyclerView bind the row, since it keeps view holders only
        // for rows that are laid out.
        list.mRecyclerView.scrollToPosition(position);
        settle();
        return list.mRecyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String count(View row) {
        return ((TextView) row.findViewById(R.id.inventoryItemQuantityTextView)).getText().toString();
    }

    @Test
    public void anItemAddedFromTheFabIsUsedUpOneByOneAndTheUseCanBeUndone() throws Exception {
        MainActivity activity = start();
        open(activity, 3, R.id.inventoryViewPager);

        activity.mFloatingActionButton.performClick();
        settle();
        AlertDialog editor = dialog(activity, "dialog_add_reward");
        type(editor, R.id.inventoryItemTitleEditText, "Potion");
        // The editor starts at a quantity of 1, so one tap on the increase button makes it 2.
        editor.findViewById(R.id.increaseInventoryItemQuantityImageButton).performClick();
        editor.findViewById(R.id.inventoryItemConsumableCheckBox).performClick();
        editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        InventoryItem potion = mDb.getInventoryItems("all").get(0);
        assertEquals(2, potion.mQuantityAvailable);
        InventoryListFragment list = shown(activity, R.id.inventoryViewPager);
        assertEquals("x2", count(row(list, "Potion")));

        row(list, "Potion").performClick();
        settle();
        // The row is clicked first so its action buttons are shown, and then the use button is
        // pressed.
        row(list, "Potion").findViewById(R.id.consumeInventoryButton).performClick();
        settle();
        InventoryItem used = mDb.getInventoryItem(potion.getId());
        assertEquals(1, used.mQuantityAvailable);
        assertEquals(1, used.mQuantityConsumed);
        // Using an item lowers the available count by one, raises the consumed count by one and
        // stamps the time.
        assertTrue(used.mTimeLastConsumed > 0);
        assertEquals("x1", count(row(list, "Potion")));

        undo(activity);
        settle();
        assertEquals(2, mDb.getInventoryItem(potion.getId()).mQuantityAvailable);
        // Undo restores the count and also clears the time of last use to 0.
        assertEquals(0, (long) mDb.getInventoryItem(potion.getId()).mTimeLastConsumed);
        assertEquals("x2", count(row(list, "Potion")));
    }

    @Test
    public void onlyAConsumableItemInStockCanBeUsed() throws Exception {
        long empty = item("Bottle", 0, true, null);
        item("Sword", 1, false, null);
        MainActivity activity = start();
        InventoryListFragment list = open(activity, 3, R.id.inventoryViewPager);

        // A non-consumable item cannot be used even when it is in stock.
        assertFalse(row(list, "Sword").findViewById(R.id.consumeInventoryButton).isEnabled());
        assertEquals(View.VISIBLE, row(list, "Bottle").findViewById(R.id.inventoryItemUnavailableCage).getVisibility());
        // A consumable with none left shows the unavailable overlay, and pressing its use button
        // changes neither count.
        row(list, "Bottle").findViewById(R.id.consumeInventoryButton).performClick();
        settle();
        assertEquals(0, mDb.getInventoryItem(empty).mQuantityAvailable);
        assertEquals(0, mDb.getInventoryItem(empty).mQuantityConsumed);
    }

    @Test
    public void aDeletedItemComesBackOnUndo() throws Exception {
        long shield = item("Shield", 1, false, null);
        MainActivity activity = start();
        InventoryListFragment list = open(activity, 3, R.id.inventoryViewPager);

        row(list, "Shield").findViewById(R.id.deleteinventoryButton).performClick();
        settle();
        assertNull(mDb.getInventoryItem(shield));
        // Deleting removes the row from the database and from the list's in-memory copy alike.
        assertTrue(list.mInventoryItems.isEmpty());

        undo(activity);
        settle();
        assertEquals("Shield", list.mInventoryItems.get(0).getName());
        // Undo puts the item back in both places.
        assertEquals(1, mDb.getInventoryItems("all").size());
    }

    @Test
    public void theSortMenuOrdersByQuantityAndALongPressedTabRenamesItsCategory() throws Exception {
        item("Arrow", 20, true, "Gear");
        item("Bow", 1, false, "Gear");
        item("Rope", 5, false, "Gear");
        MainActivity activity = start();
        InventoryListFragment list = open(activity, 3, R.id.inventoryViewPager);
        assertEquals(Arrays.asList("All", "Gear"), tabs(activity, R.id.inventoryTabLayout));

        org.robolectric.Shadows.shadowOf(activity).clickMenuItem(R.id.action_sort_by_quantity);
        // The quantity sort runs from highest to lowest: Arrow 20, Rope 5, Bow 1.
        assertEquals(Arrays.asList("Arrow", "Rope", "Bow"), Arrays.asList(list.mInventoryItems.get(0).getName(),
                list.mInventoryItems.get(1).getName(), list.mInventoryItems.get(2).getName()));
        assertEquals(activity.getString(R.string.inventory_sort_header_description_highest_quantity),
                ((TextView) list.getView().findViewById(R.id.inventoryListSortOptionText)).getText().toString());

        ((TabLayout) activity.findViewById(R.id.inventoryTabLayout)).getTabAt(1).view.performLongClick();
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) rename.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText("Kit");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        // The rename applies to every item in the category, so Gear no longer appears anywhere.
        assertEquals(Arrays.asList("Kit"), mDb.getInventoryCategories());
        assertEquals(Arrays.asList("All", "Kit"), tabs(activity, R.id.inventoryTabLayout));
    }

    @Test
    public void backBeforeTheCategoriesArriveIsPassedOn() throws Exception {
        MainActivity activity = start();
        TestScheduler io = new TestScheduler(); // holds the category query back
        RxJavaHooks.setOnIOScheduler(scheduler -> io);
        try {
            activity.mNavigationSpinner.setSelection(3);
            settle();
            assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.sectionContainer)
                    instanceof InventorySectionFragment);
            // Back pressed while the category query is still held returns to spinner position 0
            // and removes the inventory section.
            activity.onBackPressed();
            settle();
            assertEquals(0, activity.mNavigationSpinner.getSelectedItemPosition());
            assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.sectionContainer));
        } finally {
            RxJavaHooks.reset();
        }
    }
}
