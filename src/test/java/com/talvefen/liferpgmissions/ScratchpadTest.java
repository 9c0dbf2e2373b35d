/*
 * Drives the mission scratchpad screen under Robolectric against a freshly reset database that
 * holds one mission. It checks what the screen shows and also the newline-joined notes string
 * stored for that mission. Helpers open the screen with the mission id extra, type and submit a
 * note, read a row's text, and unwrap the app's adapter from the list's wrappers. Each helper
 * drains the main looper so that posted work has run before the assertions. One test reaches the
 * screen from the mission list's overflow menu, then reopens it to check persistence, swipe-delete
 * and undo. The other test covers moving, editing, promoting a note to a mission and clearing.
 */
package com.talvefen.liferpgmissions;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.h6ah4i.android.widget.advrecyclerview.swipeable.SwipeableItemConstants;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import jonathanfinerty.once.Once;

/** Mission notes: the scratchpad screen of one mission. */
@RunWith(RobolectricTestRunner.class)
public class ScratchpadTest {
    /**
     * Shared handle opened before each test; assertions read the stored notes through it to
     * confirm that the screen wrote through to the database.
     */
    private DatabaseAdapter mDb;
    /**
     * Id of the single mission created per test, sent as the "missionId" extra and used to look up
     * its notes.
     */
    private long mMissionId;

    @Before
    public void openDatabase() {
        mDb = new DatabaseAdapter(RuntimeEnvironment.getApplication());
        // Resetting the singleton before opening gives each test an empty database instead of
        // state left by an earlier test.
        mDb.resetDatabaseSingleton();
        mDb.open();
        mMissionId = mDb.addMission(new Mission(false, 0, "Plan the trip", "", 2, 2, 1,
                System.currentTimeMillis(), 0, 0, "", "", "", 0, 0, 0, 0, false, false));
    }

    /**
     * Runs the tasks queued on the main looper. Without it, posted list binding, dialogs and
     * result updates would not have happened when the assertions run.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Activity openNotes() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScratchpadActivity.class)
                .putExtra("missionId", mMissionId);
        // setup() drives the activity through create, start and resume so that the list is laid
        // out and has view holders to query.
        Activity activity = Robolectric.buildActivity(ScratchpadActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private static void addNote(Activity notes, String text) {
        ((EditText) notes.findViewById(R.id.scratchpadNewItemEdit)).setText(text);
        notes.findViewById(R.id.scratchpadAddItemButton).performClick();
        idle();
    }

    private static String rowText(Activity notes, int position) {
        RecyclerView list = notes.findViewById(R.id.scratchpadRecyclerView);
        // findViewHolderForAdapterPosition gives null for a row that is not bound, so reading a
        // row that is not laid out fails here.
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        return ((TextView) row.findViewById(R.id.scratchpadRowText)).getText().toString();
    }

    private static ScratchpadRecyclerViewItemAdapter adapter(Activity notes) {
        RecyclerView list = notes.findViewById(R.id.scratchpadRecyclerView);
        // The RecyclerView's adapter is a chain of advrecyclerview wrappers, so the app's own
        // adapter is found by walking that chain before calling getItemCount or onSwipeItem on it.
        return WrapperAdapterUtils.findWrappedAdapter(list.getAdapter(), ScratchpadRecyclerViewItemAdapter.class);
    }

    @Test
    public void notesOpenedFromAMissionRowAreKeptAndADeletedOneComesBackOnUndo() throws Exception {
        // Marks the onboarding tag as done through the Once library before MainActivity is built.
        Once.markDone(MainActivity.ONCE_SHOW_ONBOARDING);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Sleeps and idles 40 times, about 600 ms in total, so that work on other threads can post
        // its results back to the main looper and be run.
        for (int i = 0; i < 40; i++) {
            Thread.sleep(15);
            idle();
        }
        RecyclerView missions = main.currentFragment().mMissionsRecyclerView;
        // Position 0 is the only mission in the database, the one created in openDatabase.
        missions.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.missionRowOverflowButton).performClick();
        // The overflow button shows a PopupMenu, and its item listener is called directly with the
        // scratchpad item, as a tap would do.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener()
                .onMenuItemClick(popup.getMenu().findItem(R.id.action_mission_scratchpad));
        // Nothing is started for real: the recorded intent is checked and then used to build the
        // scratchpad activity by hand.
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(ScratchpadActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(mMissionId, opened.getLongExtra("missionId", 0));

        Activity notes = Robolectric.buildActivity(ScratchpadActivity.class, opened).setup().get();
        idle();
        addNote(notes, "Book flights");
        addNote(notes, "Pack bags");
        // A whitespace-only note; after the reopen only two rows exist, so it was not stored.
        addNote(notes, "  ");
        // The screen sets result code 3 for its caller after notes were added.
        assertEquals(3, shadowOf(notes).getResultCode());
        // Finishing and then reopening with a new activity shows that the rows come from the
        // database, not from the old activity's state.
        notes.finish();

        notes = openNotes();
        assertEquals(2, adapter(notes).getItemCount());
        assertEquals("Book flights", rowText(notes, 0));
        assertEquals("Pack bags", rowText(notes, 1));

        RecyclerView list = notes.findViewById(R.id.scratchpadRecyclerView);
        // Calls the adapter's swipe callback for row 0 with a left-swipe result and runs the
        // returned action, as the swipe manager does after a completed swipe.
        adapter(notes).onSwipeItem((ScratchpadRecyclerViewItemAdapter.ViewHolder)
                        list.findViewHolderForAdapterPosition(0), 0,
                SwipeableItemConstants.RESULT_SWIPED_LEFT).performAction();
        idle();
        // The delete is written at once, before any undo: only "Pack bags" remains stored.
        assertEquals("Pack bags", mDb.getNotes(mMissionId));

        // The undo button belongs to the nispok Snackbar inside the activity window and is found
        // by that library's action view id.
        View undo = ((ViewGroup) notes.getWindow().getDecorView())
                .findViewById(com.nispok.snackbar.R.id.sb__action);
        undo.performClick();
        idle();
        // Undo restores the note at its old position, first in the joined string.
        assertEquals("Book flights\nPack bags", mDb.getNotes(mMissionId));
    }

    @Test
    public void notesCanBeEditedMovedClearedAndPromoted() {
        Activity notes = openNotes();
        addNote(notes, "Book flights");
        addNote(notes, "Pack bags");

        // Share is clicked with no check on what it starts; the move that follows still works on
        // the same two rows.
        shadowOf(notes).clickMenuItem(R.id.option_scratchpad_share);
        // Moving position 1 to position 0 is saved at once, so the stored string becomes "Pack
        // bags\nBook flights".
        adapter(notes).onMoveItem(1, 0);
        assertEquals("Pack bags\nBook flights", mDb.getNotes(mMissionId));

        RecyclerView list = notes.findViewById(R.id.scratchpadRecyclerView);
        // After the move, row 1 is "Book flights". Its long-press dialog lists actions, and item 1
        // promotes the note.
        list.findViewHolderForAdapterPosition(1).itemView
                .findViewById(R.id.scratchpadItemContainer).performLongClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        idle();
        Intent promote = shadowOf(notes).getNextStartedActivity();
        assertEquals(MissionEditActivity.class.getName(), promote.getComponent().getClassName());
        // The note goes to the mission editor as ACTION_SEND text, with the scratchpad's mission
        // as "activeParentId".
        assertEquals(Intent.ACTION_SEND, promote.getAction());
        assertEquals("Book flights", promote.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(mMissionId, promote.getLongExtra("activeParentId", 0));
        // Answering the editor with RESULT_OK makes the screen set result code 1 for its own
        // caller.
        shadowOf(notes).receiveResult(promote, Activity.RESULT_OK, new Intent());
        idle();
        assertEquals(1, shadowOf(notes).getResultCode());

        list.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.scratchpadItemContainer).performLongClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        idle();
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        // The edit dialog's text field is the first child of appcompat's custom frame.
        ViewGroup custom = edit.findViewById(androidx.appcompat.R.id.custom);
        ((EditText) custom.getChildAt(0)).setText("Pack two bags");
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The edit replaces the note in place and keeps its position ahead of "Book flights".
        assertEquals("Pack two bags\nBook flights", mDb.getNotes(mMissionId));

        shadowOf(notes).clickMenuItem(R.id.option_scratchpad_clear);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("", mDb.getNotes(mMissionId));
        assertEquals(View.VISIBLE, notes.findViewById(R.id.scratchpadEmptyTextView).getVisibility());
        // Once a note became a mission, later edits keep that result for the caller.
        assertEquals(1, shadowOf(notes).getResultCode());
    }
}
