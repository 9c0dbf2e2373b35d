/*
 * Shows and edits the scratchpad of one mission, where each line of the mission's stored notes
 * becomes one ScratchpadItem in a RecyclerView that supports drag and swipe. onCreate opens the
 * database adapter and works out dialog margins. onViewCreated reads the mission id from the host
 * activity's intent, loads the notes into mItems, hands that list to the item adapter, and wraps
 * the adapter for drag-drop and then swipe. Adding, editing, removing, undoing and clearing each
 * change mItems, persist through saveItems, notify an adapter, and refresh the empty view and the
 * hint counter. A long-press can promote a note to a new mission, and that result is forwarded as
 * the host activity's result in onActivityResult.
 */
package com.talvefen.liferpgmissions;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.ShareActionProvider;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.h6ah4i.android.widget.advrecyclerview.animator.DraggableItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.animator.GeneralItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.RecyclerViewSwipeManager;
import com.h6ah4i.android.widget.advrecyclerview.touchguard.RecyclerViewTouchActionGuardManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.listeners.ActionClickListener;
import com.nispok.snackbar.listeners.EventListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.apache.commons.lang3.StringUtils;

public class ScratchpadFragment extends Fragment {

    /**
     * Extra key under which setResultNotesAddedOrRemoved puts mMissionId in the result intent it
     * sets on the host activity.
     */
    public static final String EDITED_MISSION_SCRATCHPAD_ID =
            "edited_mission_scratchpad_id";
    /**
     * Extra key read from the host activity's intent in onViewCreated; when it is absent,
     * mMissionId keeps its default of 0.
     */
    public static final String EXTRA_MISSION_ID = "missionId";
    /**
     * Both margins are converted from dp to pixels in onCreate (8dp vertical, 16dp horizontal) and
     * pad the text field in the edit dialog. For example, at a display density of 2.0 they become
     * 16 and 32 pixels.
     */
    int mDialogMarginPixelsVertical;
    int mDialogMarginPixelsHorizontal;
    private InputMethodManager mInputMethodManager;

    /**
     * Taken from the options menu; the share option gives it an intent only when there is at least
     * one item.
     */
    ShareActionProvider mShareActionProvider;
    /**
     * Items in display order. This same list object is passed to the item adapter in
     * onViewCreated, and every change to it is followed by an adapter notification and, except
     * when copying, by saveItems.
     */
    private ArrayList<ScratchpadItem> mItems = new ArrayList<>();

    // Position of currently checked item in the list of scratchpad items
    private int mCheckedItemPosition = ListView.INVALID_POSITION;
    private EditText mAddItemEditText;

    private LinearLayout mAddItemEditTextContainer;

    // Used to keep track of scratchpad items being removed so as to
    // properly adjust padding when multiple snackbars show in succession
    private Queue<Boolean> mScratchpadRemoveQueue = new LinkedList<>();
    private DatabaseAdapter mDatabaseAdapter;
    private TextView mEmptyView;
    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.Adapter mWrappedAdapter;
    private RecyclerViewDragDropManager mRecyclerViewDragDropManager;
    private RecyclerViewSwipeManager mRecyclerViewSwipeManager;
    private RecyclerViewTouchActionGuardManager mRecyclerViewTouchActionGuardManager;
    /**
     * Key used for loading and saving notes; set only from the intent extra in onViewCreated.
     */
    private long mMissionId;
    /**
     * Read from the "requestWidgetUpdate" intent extra; when true, a successful promotion also
     * refreshes the collection widgets.
     */
    private boolean mWidgetUpdateRequested;

    /**
     * Once this is true, setResultNotesAddedOrRemoved no longer replaces the activity result set
     * by onActivityResult after a promotion.
     */
    private boolean mWasNotePromoted = false;
    private TextWatcher mTextWatcher;
    /**
     * Mirrors the field's current line mode so the TextWatcher calls setSingleLine only when the
     * mode actually has to flip.
     */
    private boolean mIsAddItemEditTextSingleLine = true;

    // Toggles the checked item and hides the keyboard
    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Clicking the checked row again clears the check, and clicking any other row moves
            // the check there.
            if (position == mCheckedItemPosition) {
                mCheckedItemPosition = ListView.INVALID_POSITION;
            } else {
                mCheckedItemPosition = position;
            }
            // Hides the keyboard using the window token of whatever view currently has focus in
            // the activity.
            if (mInputMethodManager.isActive()) {
                mInputMethodManager.hideSoftInputFromWindow(
                        getActivity().getCurrentFocus().getWindowToken(), 0);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDatabaseAdapter = new DatabaseAdapter(getActivity());
        // Opened once here; loadItems and copyScratchpadItems use this connection for the rest of
        // the fragment's life.
        mDatabaseAdapter.open();
        mInputMethodManager = (InputMethodManager)
                getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        mDialogMarginPixelsVertical = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 8, getResources()
                        .getDisplayMetrics());
        mDialogMarginPixelsHorizontal = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 16, getResources()
                        .getDisplayMetrics());
    }

    @Override
    public void onCreateOptionsMenu(
            Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.options_scratchpad, menu);
        // Fetch and store ShareActionProvider

        MenuItem shareItem = menu.findItem(R.id.option_scratchpad_share);
        mShareActionProvider =
                (ShareActionProvider) MenuItemCompat.getActionProvider(shareItem);
    }

    @Override
    public void onPause() {
        // Ends any drag in progress before the fragment pauses.
        mRecyclerViewDragDropManager.cancelDrag();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Teardown runs in this order: release each manager, detach the animator and adapter from
        // the RecyclerView, then release the whole wrapper chain built in onViewCreated through
        // WrapperAdapterUtils, and only then drop the remaining references.
        if (mRecyclerViewDragDropManager != null) {
            mRecyclerViewDragDropManager.release();
            mRecyclerViewDragDropManager = null;
        }

        if (mRecyclerViewSwipeManager != null) {
            mRecyclerViewSwipeManager.release();
            mRecyclerViewSwipeManager = null;
        }

        if (mRecyclerViewTouchActionGuardManager != null) {
            mRecyclerViewTouchActionGuardManager.release();
            mRecyclerViewTouchActionGuardManager = null;
        }

        if (mRecyclerView != null) {
            mRecyclerView.setItemAnimator(null);
            mRecyclerView.setAdapter(null);
            mRecyclerView = null;
        }

        if (mWrappedAdapter != null) {
            WrapperAdapterUtils.releaseAll(mWrappedAdapter);
            mWrappedAdapter = null;
        }
        mAdapter = null;
        mLayoutManager = null;

        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            // With nothing to clear only a toast appears. Otherwise a confirmation dialog is
            // shown, and Yes empties the list, saves, and refreshes the outermost adapter as a
            // whole because every row is gone.
            case R.id.option_scratchpad_clear:
                if (mItems.size() == 0) {
                    Toast toast = Toast.makeText(
                            getActivity(),
                            R.string.scratchpad_options_nothing_to_clear,
                            Toast.LENGTH_SHORT);
                    toast.show();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.delete_mission_notes);
                    builder.setNegativeButton(R.string.no, null);
                    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mItems.clear();
                            saveItems();
                            mWrappedAdapter.notifyDataSetChanged();
                            checkForEmptyView();
                            updateNoteCounter();
                        }
                    });
                    builder.show();
                }
                return true;
            case R.id.option_scratchpad_copy_to:
                // With no items a toast is shown; the option is reported as handled either way.
                if (mItems.size() == 0) {
                    Toast toast = Toast.makeText(
                            getActivity(),
                            R.string.nothing_to_copy,
                            Toast.LENGTH_SHORT);
                    toast.show();
                }
                return true;
            case R.id.option_scratchpad_share:
                // The share text joins each item's text with newlines through
                // ScratchpadItem.toString; for example, items "milk" and "eggs" give "milk\neggs".
                // The intent goes to the share provider and is not started here.
                if (mItems.size() == 0) {
                    Toast toast = Toast.makeText(
                            getActivity(),
                            R.string.nothing_to_share,
                            Toast.LENGTH_SHORT);
                    toast.show();
                } else {
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.putExtra(Intent.EXTRA_TEXT,
                            StringUtils.join(mItems, "\n"));
                    shareIntent.setType("text/plain");
                    mShareActionProvider.setShareIntent(shareIntent);
                }
                return true;
            default:
                return false;
        }
    }

    /**
     * Appends this scratchpad's lines to the stored notes of missionId. For example, stored "a"
     * plus items "b" and "c" gives "a\nb\nc". When the target is this mission, the list is rebuilt
     * from the merged text so that it matches storage.
     */
    private void copyScratchpadItems(long missionId) {
        String notes = mDatabaseAdapter.getNotes(missionId);
        String[] scratchpadItemsArray = new String[]{notes,
                StringUtils.join(mItems, "\n")};
        notes = StringUtils.join(scratchpadItemsArray, "\n");
        mDatabaseAdapter.saveNotes(missionId, notes);
        if (missionId == mMissionId) {
            // StringUtils.split treats adjacent newlines as one separator and drops empty tokens,
            // so blank lines in the merged notes never become items.
            List<String> arrayList = Arrays.asList(StringUtils.split(notes, "\n"));
            mItems.clear();
            for (String item : arrayList) {
                mItems.add(new ScratchpadItem(item));
            }
            mWrappedAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onActivityResult(
            int requestCode,
            int resultCode,
            Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1: a note was promoted to a mission
        if ((requestCode == MissionEditActivity.REQUEST_EDIT_MISSION &&
                (resultCode == Activity.RESULT_OK || resultCode == 2))) {
            Toast toast = Toast.makeText(
                    getActivity(),
                    R.string.mission_added,
                    Toast.LENGTH_SHORT);
            toast.show();
            mWasNotePromoted = true;
            getActivity().setResult(1, data);
            if (mWidgetUpdateRequested) {
                MissionsFragment.updateCollectionWidgets(getActivity().getApplicationContext());
            }
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        // The options menu is requested here and again in onViewCreated.
        setHasOptionsMenu(true);
        View v = inflater.inflate(
                R.layout.fragment_scratchpad,
                container,
                false);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Intent intent = getActivity().getIntent();
        // Without this extra, mMissionId stays 0 and the notes stored under id 0 are loaded.
        if (intent.hasExtra(EXTRA_MISSION_ID)) {
            mMissionId = intent.getExtras().getLong(EXTRA_MISSION_ID);
        }
        mWidgetUpdateRequested =
                intent.getBooleanExtra(
                        "requestWidgetUpdate",
                        false);

        mAddItemEditText = (EditText) view.findViewById(R.id.scratchpadNewItemEdit);

        setHasOptionsMenu(true);

        // This must run before the adapter is built, because the blank-notes branch of loadItems
        // replaces mItems with a new list, and the adapter receives whichever list mItems holds at
        // that point.
        loadItems();

        // An empty scratchpad puts focus straight into the input field.
        if (mItems.size() == 0) {
            mAddItemEditText.requestFocus();
        }

        mEmptyView = (TextView) view.findViewById(R.id.scratchpadEmptyTextView);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.scratchpadRecyclerView);
        mLayoutManager = new LinearLayoutManager(getActivity());

        mRecyclerViewTouchActionGuardManager = new RecyclerViewTouchActionGuardManager();
        mRecyclerViewTouchActionGuardManager.setInterceptVerticalScrollingWhileAnimationRunning(true);
        mRecyclerViewTouchActionGuardManager.setEnabled(true);

        mRecyclerViewDragDropManager = new RecyclerViewDragDropManager();

        // drag & drop manager configuration
        mRecyclerViewDragDropManager.setDraggingItemShadowDrawable(
                (NinePatchDrawable) ContextCompat.getDrawable(getActivity(), R.drawable.material_shadow_z3_xxhdpi));

        mRecyclerViewSwipeManager = new RecyclerViewSwipeManager();

        ScratchpadRecyclerViewItemAdapter scratchpadRecyclerViewItemAdapter =
                new ScratchpadRecyclerViewItemAdapter(
                        getActivity(),
                        mMissionId,
                        mItems);
        // The item adapter reports removals and long-presses back to this fragment; view clicks
        // and pins are ignored here.
        scratchpadRecyclerViewItemAdapter.setHasStableIds(true);
        scratchpadRecyclerViewItemAdapter.setEventListener(new ScratchpadRecyclerViewItemAdapter.EventListener() {
            @Override
            public void onItemRemoved(int position) {
                ScratchpadFragment.this.onItemRemoved(position);
            }

            @Override
            public void onItemViewClicked(View v, boolean pinned) {
            }

            @Override
            public void onItemLongPressed(int position) {
                ScratchpadFragment.this.onItemLongPressed(position);
            }

            @Override
            public void onItemPinned(int position) {
            }
        });
        mAdapter = scratchpadRecyclerViewItemAdapter;
        // The item adapter is wrapped first by the drag-drop manager and then by the swipe
        // manager. The outermost wrapper is what the RecyclerView shows and what onDestroyView
        // releases.
        mWrappedAdapter =
                mRecyclerViewDragDropManager.createWrappedAdapter(scratchpadRecyclerViewItemAdapter);
        mWrappedAdapter =
                mRecyclerViewSwipeManager.createWrappedAdapter(mWrappedAdapter);

        final GeneralItemAnimator animator = new DraggableItemAnimator();

        // With change animations off, the notifyItemChanged in editItem redraws the row without a
        // cross-fade.
        animator.setSupportsChangeAnimations(false);

        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(mWrappedAdapter);
        mRecyclerView.setItemAnimator(animator);

        // The managers are attached only after the layout manager, adapter and animator are set,
        // in the order touch guard, swipe, drag-drop.
        mRecyclerViewTouchActionGuardManager.attachRecyclerView(mRecyclerView);
        mRecyclerViewSwipeManager.attachRecyclerView(mRecyclerView);
        mRecyclerViewDragDropManager.attachRecyclerView(mRecyclerView);

        mAddItemEditTextContainer = (LinearLayout) view.findViewById(R.id.scratchpadEditTextContainer);

        checkForEmptyView();
        ImageView addItemButton = view.findViewById(R.id.scratchpadAddItemButton);
        addItemButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addScratchpadItem();
            }
        });

        // The field starts single-line with a Done action, so the keyboard shows Done instead of a
        // newline key.
        mAddItemEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        mAddItemEditText.setSingleLine();

        mTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Empty or whitespace-only text switches the field back to single-line. The first
                // non-blank character switches it to multi-line and puts the cursor back at the
                // end of the text.
                if (s.toString().trim().matches("")) {
                    if (!mIsAddItemEditTextSingleLine) {
                        mAddItemEditText.setSingleLine(true);
                        mIsAddItemEditTextSingleLine = true;
                    }
                } else {
                    if (mIsAddItemEditTextSingleLine) {
                        mAddItemEditText.setSingleLine(false);
                        mAddItemEditText.setSelection(s.length());
                        mIsAddItemEditTextSingleLine = false;
                    }
                }
            }
        };
        mAddItemEditText.addTextChangedListener(mTextWatcher);

        mAddItemEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Both the Done action and a hardware Enter key-down add the item. Enter key-up is
                // not handled, so one key press adds the item only once.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    addScratchpadItem();
                    handled = true;
                } else {
                    if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            addScratchpadItem();
                            handled = true;
                        }
                    }
                }
                return handled;
            }
        });
    }

    private void checkForEmptyView() {
        mEmptyView.setVisibility(mItems.size() == 0 ? View.VISIBLE : View.GONE);
    }

    public void onItemLongPressed(final int position) {
        // The positions in this array are the "which" values that the click handler switches on.
        String[] items = new String[2];
        items[0] = getString(R.string.edit);
        items[1] = getString(R.string.promote_to_mission);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0: // EDIT
                        showEditDialog(position);
                        break;
                    case 1: // PROMOTE TO MISSION
                        // Before opening MissionEditActivity, this marks the notes as changed in
                        // the activity result. The activity gets the item's text as shared plain
                        // text and this mission as the parent id. The note itself stays in the
                        // list.
                        setResultNotesAddedOrRemoved();
                        Intent intent = new Intent(
                                getActivity(),
                                MissionEditActivity.class);
                        intent.setAction(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(
                                "activeParentId",
                                mMissionId);
                        intent.putExtra(
                                Intent.EXTRA_TEXT,
                                mItems.get(position).toString());
                        startActivityForResult(
                                intent,
                                MissionEditActivity.REQUEST_EDIT_MISSION);
                        break;
                    default:
                        break;
                }
            }
        });
        builder.show();
    }

    public void onItemRemoved(int position) {
        // The removed item and its old position are handed to the undo snackbar so it can be put
        // back in the same place.
        ScratchpadItem item = mItems.remove(position);
        mAdapter.notifyItemRemoved(position);
        saveItems();
        showUndoSnackBar(item, position);
        checkForEmptyView();
        updateNoteCounter();
    }

    private void setResultNotesAddedOrRemoved() {
        // After a promotion has set the result, later saves leave it untouched. Otherwise result
        // code 3 carries the mission id under EDITED_MISSION_SCRATCHPAD_ID.
        if (!mWasNotePromoted) {
            Intent activityResultReturnIntent = new Intent();
            activityResultReturnIntent.putExtra(
                    EDITED_MISSION_SCRATCHPAD_ID,
                    mMissionId);
            getActivity().setResult(3, activityResultReturnIntent);
        }
    }

    public void addScratchpadItem() {
        String item = mAddItemEditText.getText().toString();
        // matches("") on the trimmed text is true only for empty or whitespace-only input.
        if (item.trim().matches("")) {
            // Nothing to add
            return;
        }

        // Check if there's a checked off item in order to keep our place in the list when scrolling
        if (mCheckedItemPosition > ListView.INVALID_POSITION) {
            // A checked row at index 3 moves to 4, and the list scrolls there before the new item
            // is appended.
            mCheckedItemPosition += 1;
            mRecyclerView.scrollToPosition(mCheckedItemPosition);
        }

        // Add item
        mItems.add(new ScratchpadItem(item));

        saveItems();

        // New items are always appended, so the inserted index is size minus 1; with 5 items
        // before the add, row 5 is inserted and scrolled to.
        mWrappedAdapter.notifyItemInserted(mItems.size() - 1);
        // Scroll the list all the way down
        mRecyclerView.scrollToPosition(mItems.size() - 1);

        // Now, finally, clear the text
        mAddItemEditText.setText("");
        // Clearing the text above also fires the TextWatcher, which returns the field to
        // single-line mode.
        checkForEmptyView();
        updateNoteCounter();
    }

    private void saveItems() {
        ((ScratchpadRecyclerViewItemAdapter) mAdapter).saveItems(mMissionId);
        setResultNotesAddedOrRemoved();
    }

    private void loadItems() {
        String missionScratchpadNotes = mDatabaseAdapter.getNotes(mMissionId);
        List<String> arrayList;
        // Null or blank notes give an empty list. Otherwise each non-empty line becomes one item;
        // for example, "buy milk\n\ncall" gives two items.
        if (StringUtils.isNotBlank(missionScratchpadNotes)) {
            // one scratchpad item per line of the stored notes
            arrayList = Arrays.asList(StringUtils.split(missionScratchpadNotes, "\n"));
            mItems.clear();
            for (String item : arrayList) {
                mItems.add(new ScratchpadItem(item));
            }
        } else {
            mItems = new ArrayList<>();
        }
        updateNoteCounter();
    }

    private void updateNoteCounter() {
        // Does nothing until the input field has been looked up. The hint shows the count only
        // when there are items, for example the base text followed by " (3)" for three notes.
        if(mAddItemEditText != null) {
            StringBuilder hint = new StringBuilder(
                    getString(R.string.scratchpad_enter_new_item));
            int noteCount = mItems.size();
            if (noteCount > 0) {
                hint.append(" (");
                hint.append(noteCount);
                hint.append(")");
            }
            mAddItemEditText.setHint(hint.toString());
        }
    }

    private void showEditDialog(final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.edit);
        final EditText input = new EditText(getActivity());
        input.setInputType(
                InputType.TYPE_CLASS_TEXT |
                InputType.TYPE_TEXT_FLAG_CAP_SENTENCES |
                InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        // The dialog field is prefilled with the item's current text and allows multiple lines
        // with sentence capitalisation.
        input.append(mItems.get(position).mScratchpadItemText);
        builder.setView(
                input,
                mDialogMarginPixelsHorizontal,
                mDialogMarginPixelsVertical,
                mDialogMarginPixelsHorizontal,
                mDialogMarginPixelsVertical);
        builder.setPositiveButton(
                R.string.save,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        editItem(input, position);
                    }
                });
        builder.setNegativeButton(R.string.cancel, null);

        final AlertDialog editDialog = builder.create();
        // The dialog opens with the soft keyboard visible so editing can start at once.
        editDialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        final InputMethodManager imm =
                (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);

        // Touches outside do not close the dialog, so only Save, Cancel or Enter end an edit.
        editDialog.setCanceledOnTouchOutside(false);

        editDialog.show();

        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(
                    TextView v,
                    int actionId,
                    KeyEvent event) {
                boolean handled = false;
                // An Enter key-down saves the edit and closes the dialog, the same as pressing
                // Save.
                if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    if(event.getAction() == KeyEvent.ACTION_DOWN){
                        editItem(input, position);
                        editDialog.dismiss();
                        handled = true;
                    }
                }
                return handled;
            }
        });
    }

    private void editItem(EditText input, int position) {
        // The existing ScratchpadItem object is updated in place, so its id stays the same. The
        // list is then saved, the row is rebound, and the list scrolls to it.
        String text = input.getText().toString();
        ScratchpadItem item = mItems.get(position);
        item.setText(text);
        mItems.set(position, item);
        saveItems();
        mAdapter.notifyItemChanged(position);
        mRecyclerView.smoothScrollToPosition(position);
    }

    private void showUndoSnackBar(
            final ScratchpadItem removedItem,
            final int position) {
        Snackbar.with(getActivity().getApplicationContext())
                .text(getString(R.string.removed_item, removedItem.toString()))
                .actionLabel(R.string.undo)
                .actionColor(ContextCompat.getColor(getActivity(), R.color.snackBarActionColor))
                .eventListener(new EventListener() {
                    @Override
                    public void onShow(Snackbar snackbar) {
                        // Each shown snackbar adds one entry and each dismissal removes one, so
                        // the padding returns to zero only after the last snackbar in a run is
                        // gone. For two removals in a row, the queue goes 1, 2, then 1 (padding
                        // kept), then 0 (padding cleared).
                        mScratchpadRemoveQueue.add(true);
                        // Add padding so the input field is not covered by the snackbar
                        mAddItemEditTextContainer.setPadding(0, 0, 0, snackbar.getHeight());
                    }

                    @Override
                    public void onDismiss(Snackbar snackbar) {
                        onDismissed(snackbar); // the served library never calls onDismissed itself
                    }

                    @Override
                    public void onDismissed(Snackbar snackbar) {
                        // A dismissal with no matching entry in the queue leaves the queue empty
                        // rather than failing.
                        if (!mScratchpadRemoveQueue.isEmpty()) {
                            mScratchpadRemoveQueue.remove();
                        }
                        if (mScratchpadRemoveQueue.isEmpty()) {
                            mAddItemEditTextContainer.setPadding(0, 0, 0, 0);
                        }
                    }

                    @Override
                    public void onShown(Snackbar snackbar) {
                    }

                    @Override
                    public void onShowByReplace(Snackbar snackbar) {
                    }

                    @Override
                    public void onDismissByReplace(Snackbar snackbar) {
                    }
                })
                .actionListener(new ActionClickListener() {
                    @Override
                    public void onActionClicked(Snackbar snackbar) {
                        // Add it back in
                        int addPosition = position;
                        // The list may have shrunk since the removal. If the old position is now
                        // past the end, the item is appended instead; for example, an item removed
                        // at 4 with 2 items left goes back at index 2. A position equal to the
                        // size also appends.
                        if (position > mItems.size()) {
                            mItems.add(removedItem);
                            addPosition = mItems.size() - 1;
                        } else {
                            mItems.add(position, removedItem);
                        }

                        // The inner adapter is notified before the restored list is saved and the
                        // hint and empty view are refreshed.
                        mAdapter.notifyItemInserted(addPosition);
                        saveItems();
                        updateNoteCounter();
                        checkForEmptyView();
                    }
                })
                .show(getActivity());
    }

}
