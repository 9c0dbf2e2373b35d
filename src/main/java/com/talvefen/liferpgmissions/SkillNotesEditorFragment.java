/*
 * Edits the free-text notes of one skill as a reorderable, swipe-to-delete list, with the skill
 * chosen by the hosting activity's "key_skill" extra. Notes are read from the skill once in
 * onViewCreated, split on newlines into ScratchpadItem rows held in mNotes, and every add, edit,
 * move, delete, undo or clear rewrites the whole newline-joined text through saveNotes. saveNotes
 * also refreshes the adapter's count, which recomputes mHasNotes, and then updateResult sets the
 * activity result from mHadNotes, mHasNotes and mAddedMission. A long press on a row can edit it
 * or hand its text to MissionEditActivity, whose result marks that a mission was added.
 */
package com.talvefen.liferpgmissions;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.ShareActionProvider;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.h6ah4i.android.widget.advrecyclerview.animator.SwipeDismissItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.RecyclerViewSwipeManager;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.SwipeableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.SwipeableItemConstants;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultAction;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultActionRemoveItem;
import com.h6ah4i.android.widget.advrecyclerview.touchguard.RecyclerViewTouchActionGuardManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableSwipeableItemViewHolder;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.listeners.ActionClickListener;
import com.nispok.snackbar.listeners.EventListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class SkillNotesEditorFragment extends Fragment {

	public static final String KEY_HAS_NOTES = "key_has_notes";
	public static final int RESULT_SKILL_NOTES_STATUS_CHANGED = 32;
	public static final int RESULT_NOTE_STATUS_CHANGED_AND_MISSION_ADDED = 35;
	public static final int RESULT_MISSION_ADDED = 34;
	private static final String TAG = "SkillNotesFragment";
	private EditText mAddNoteEditText;
	private RecyclerView mNotesRecyclerView;
	private RecyclerView.Adapter mWrappedAdapter;
	private RecyclerViewDragDropManager mRecyclerViewDragDropManager;
	private RecyclerViewTouchActionGuardManager mRecyclerViewTouchActionGuardManager;
	private RecyclerViewSwipeManager mRecyclerViewSwipeManager;
	private SkillNotesItemAdapter mNotesItemAdapter;
	private LinearLayoutManager mLinearLayoutManager;
	private ArrayList<ScratchpadItem> mNotes;
	private TextView mNoNotesTextView;
	private DatabaseAdapter mDatabaseAdapter;
	private Skill mSkill;
	private String mSkillKey;
	/**
	 * mHadNotes records whether the skill had non-blank notes when loaded; mHasNotes is rewritten
	 * on each getItemCount call, so the two differ only when the list has gone from empty to
	 * non-empty or the reverse.
	 */
	private boolean mHasNotes, mAddedMission, mHadNotes = false, mWasNotePromoted = false;
	private ShareActionProvider mShareActionProvider;
	/**
	 * Number of undo snackbars currently on screen; the input bar keeps its bottom padding until
	 * this drops back to zero.
	 */
	private int mSnackBarCount;
	private LinearLayout mInputEditorContainerLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new DatabaseAdapter(getActivity()).open();
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.options_scratchpad, menu);
		MenuItem item = menu.findItem(R.id.option_scratchpad_share);
		mShareActionProvider =
				(ShareActionProvider) MenuItemCompat.getActionProvider(item);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		// The view is only inflated here; all lookups and list wiring happen in onViewCreated.
		View v = inflater.inflate(R.layout.fragment_skill_notes_editor, container, false);
		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Intent myIntent = getActivity().getIntent();
		if (myIntent.hasExtra("key_skill")) {
			mSkillKey = myIntent.getExtras().getString("key_skill");
		}
		mNotes = new ArrayList<>();
		mDatabaseAdapter = new DatabaseAdapter(getActivity());
		mDatabaseAdapter.open();
		mSkill = mDatabaseAdapter.getSkillDetails(new Skill(mSkillKey));
		mInputEditorContainerLayout = (LinearLayout)view.findViewById(R.id.notesEditTextContainer);
		mAddNoteEditText = (EditText) view.findViewById(R.id.newNoteItemEditText);
		// Pressing Done on the keyboard adds a note; returning false leaves the event unconsumed
		// so default handling still runs.
		mAddNoteEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) addNote();
				return false;
			}
		});
		ImageView button = (ImageView) view.findViewById(R.id.addNewNoteButton);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				addNote();
			}
		});
		mNoNotesTextView = (TextView) view.findViewById(R.id.noNotesTextView);
		mNotesRecyclerView = (RecyclerView) view.findViewById(R.id.notesRecyclerView);
		// touch guard manager  (this class is required to suppress scrolling while swipe-dismiss animation is running)
		mRecyclerViewTouchActionGuardManager = new RecyclerViewTouchActionGuardManager();
		mRecyclerViewTouchActionGuardManager.setInterceptVerticalScrollingWhileAnimationRunning(true);
		mRecyclerViewTouchActionGuardManager.setEnabled(true);

		// drag & drop manager
		mRecyclerViewDragDropManager = new RecyclerViewDragDropManager();
		mRecyclerViewDragDropManager.setDraggingItemShadowDrawable(
				(NinePatchDrawable) ContextCompat.getDrawable(getActivity(), R.drawable.material_shadow_z3_xxhdpi));

		// swipe manager
		mRecyclerViewSwipeManager = new RecyclerViewSwipeManager();

		// The inner adapter reads and writes mNotes directly, so it must exist before loadNotes,
		// whose getItemCount call touches the views looked up above.
		mNotesItemAdapter = new SkillNotesItemAdapter();

		// The drag wrapper goes on first and the swipe wrapper around it; the outermost wrapper is
		// what the RecyclerView gets and what WrapperAdapterUtils releases later.
		mWrappedAdapter = mRecyclerViewDragDropManager.createWrappedAdapter(mNotesItemAdapter);      // wrap for dragging
		mWrappedAdapter = mRecyclerViewSwipeManager.createWrappedAdapter(mWrappedAdapter);      // wrap for swiping

		final SwipeDismissItemAnimator animator = new SwipeDismissItemAnimator();

		mNotesRecyclerView.setItemAnimator(animator);
		mLinearLayoutManager = new LinearLayoutManager(getActivity());
		mNotesRecyclerView.setLayoutManager(mLinearLayoutManager);
		mNotesRecyclerView.setAdapter(mWrappedAdapter);
		mRecyclerViewTouchActionGuardManager.attachRecyclerView(mNotesRecyclerView);
		mRecyclerViewSwipeManager.attachRecyclerView(mNotesRecyclerView);
		mRecyclerViewDragDropManager.attachRecyclerView(mNotesRecyclerView);
		// Loading runs only after every view and the adapter are assigned, because getItemCount
		// updates the empty label, list visibility and hint.
		loadNotes();
		// With no notes the input field takes focus so the user can type straight away.
		if (mNotes.size() == 0) mAddNoteEditText.requestFocus();
	}

	@Override
	public void onPause() {
		// Ends any drag still in progress so the list is not left mid-move while paused.
		mRecyclerViewDragDropManager.cancelDrag();
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		// Managers are released and nulled before the adapter is detached, then the wrapper chain
		// is released; everything is done before super so the views are still present.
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

		if (mNotesRecyclerView != null) {
			mNotesRecyclerView.setItemAnimator(null);
			mNotesRecyclerView.setAdapter(null);
			mNotesRecyclerView = null;
		}

		if (mWrappedAdapter != null) {
			WrapperAdapterUtils.releaseAll(mWrappedAdapter);
			mWrappedAdapter = null;
		}
		mNotesItemAdapter = null;
		mLinearLayoutManager = null;

		super.onDestroyView();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		super.onOptionsItemSelected(menuItem);
		switch (menuItem.getItemId()) {
			case R.id.option_scratchpad_clear:
				// Clearing an empty list only shows a toast; otherwise the list is emptied only
				// after the user confirms.
				if (mNotes.size() == 0) {
					Toast.makeText(getActivity(), R.string.scratchpad_options_nothing_to_clear, Toast.LENGTH_SHORT).show();
					return true;

				}
				new AlertDialog.Builder(getActivity())
						.setTitle(R.string.clear_out_all_notes)
						.setNegativeButton(android.R.string.no, null)
						.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int i) {
								// Clear, save, then a full refresh: the save stores an empty
								// string and its count refresh turns mHasNotes false.
								mNotes.clear();
								saveNotes();
								mNotesItemAdapter.notifyDataSetChanged();
							}
						}).show();
				return true;
			case R.id.option_scratchpad_share:
				if (mNotes.size() == 0) {
					Toast.makeText(getActivity(), R.string.nothing_to_share, Toast.LENGTH_SHORT).show();
					return true;
				}
				Intent intent = new Intent(Intent.ACTION_SEND);

				// StringUtils.join uses each item's toString, so the shared text matches what the
				// rows show, one note per line.
				String shareBody = StringUtils.join(mNotes, "\n");
				intent.putExtra(Intent.EXTRA_TEXT, shareBody);
				intent.setType("text/plain");
				// The share intent is set on the provider only when this item is selected, with
				// the notes as they stand at that moment.
				mShareActionProvider.setShareIntent(intent);
				return true;
			default:
				return false;
		}
	}

	private void addNote() {
		String description = mAddNoteEditText.getText().toString();
		// Whitespace-only input is ignored and the field is left as typed.
		if (description.trim().matches("")) return;
		mNotes.add(new ScratchpadItem(description));
		saveNotes();
		// New notes are always appended, so the inserted and scrolled-to position is the last
		// index: with 3 notes, the new one lands at 3.
		mWrappedAdapter.notifyItemInserted(mNotes.size() - 1);
		mNotesRecyclerView.scrollToPosition(mNotes.size() - 1);
		mAddNoteEditText.setText("");
	}

	/**
	 * Reads the skill's stored text once; StringUtils.split drops empty tokens, so "a\n\nb"
	 * becomes two notes, "a" and "b".
	 */
	private void loadNotes() {
		String notes = mSkill.getNotes();
		if (StringUtils.isNotBlank(notes)) {
			mHadNotes = true;
			List<String> stringList = Arrays.asList(StringUtils.split(notes, "\n"));
			mNotes.clear();
			for (String note : stringList) {
				mNotes.add(new ScratchpadItem(note));
			}
		}
		// Called only for its side effects: it sets mHasNotes and updates the empty label, list
		// visibility and input hint.
		mNotesItemAdapter.getItemCount();
	}

	private void saveNotes() {
		// Rewrites the whole notes text on each change; order in mNotes is the stored order.
		String notesText = StringUtils.join(mNotes.toArray(), "\n");
		mSkill.setNotes(notesText);
		mDatabaseAdapter.saveSkillNotes(mSkill);
		// The count call must come before updateResult because it is what brings mHasNotes up to
		// date.
		mNotesItemAdapter.getItemCount();
		updateResult();
	}

	/**
	 * Each call overwrites the activity's result, so the last change decides what the caller
	 * receives. Example: a skill loaded without notes gets one added, so mHadNotes is false and
	 * mHasNotes true, giving RESULT_SKILL_NOTES_STATUS_CHANGED (32) with KEY_HAS_NOTES true, or 35
	 * once a mission was also added; deleting that note again falls back to RESULT_OK or
	 * RESULT_MISSION_ADDED (34).
	 */
	private void updateResult() {
		if (mHadNotes != mHasNotes) {
			Intent intent = new Intent();
			intent.putExtra(KEY_HAS_NOTES, mHasNotes);
			intent.putExtra("key_skill", mSkillKey);
			getActivity().setResult(mAddedMission ? RESULT_NOTE_STATUS_CHANGED_AND_MISSION_ADDED : RESULT_SKILL_NOTES_STATUS_CHANGED, intent);
		} else {
			getActivity().setResult(mAddedMission ? RESULT_MISSION_ADDED : Activity.RESULT_OK);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			// Only results from the mission editor started by "promote to mission" are handled;
			// either of the two accepted result codes marks a mission as added and refreshes the
			// activity result and collection widgets.
			case MissionEditActivity.REQUEST_EDIT_MISSION:
				switch (resultCode) {
					case Activity.RESULT_OK:
					case 2:
						mAddedMission = true;
						updateResult();
						MissionsFragment.updateCollectionWidgets(getActivity().getApplicationContext());
				}
		}
	}

	public class SkillNotesItemAdapter extends RecyclerView.Adapter<SkillNotesItemAdapter.ViewHolder>
			implements DraggableItemAdapter<SkillNotesItemAdapter.ViewHolder>,
			SwipeableItemAdapter<SkillNotesItemAdapter.ViewHolder> {
		public SkillNotesItemAdapter() {
			// Stable ids come from each ScratchpadItem's id, which lets the drag and swipe
			// wrappers follow rows as they move.
			setHasStableIds(true);
		}

		@Override
		public long getItemId(int position) {
			return mNotes.get(position).getId();
		}

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
			View v = layoutInflater.inflate(R.layout.row_scratchpad, parent, false);
			return new ViewHolder(v);
		}

		@Override
		public void onBindViewHolder(ViewHolder holder, int position) {
			// Slide amount 0 places the swipeable container back at rest whenever a row is bound,
			// including recycled rows.
			holder.noteText.setText(mNotes.get(position).toString());
			// set swiping properties
			holder.setSwipeItemHorizontalSlideAmount(0);
		}

		@Override
		public int getItemCount() {
			// Besides reporting the size, this keeps the screen in step with the list. Example:
			// with 3 notes the list shows, the empty label hides, and the hint reads the
			// enter-item text followed by " (3)"; with 0 the hint has no count.
			int noteCount = mNotes.size();
			mHasNotes = (noteCount > 0);
			mNoNotesTextView.setVisibility((noteCount == 0) ? View.VISIBLE : View.GONE);
			mNotesRecyclerView.setVisibility((noteCount == 0) ? View.GONE : View.VISIBLE);
			mAddNoteEditText.setHint(noteCount > 0 ? getString(R.string.scratchpad_enter_new_item) + " (" + noteCount + ")" : getString(R.string.scratchpad_enter_new_item));
			return noteCount;
		}

		@Override
		public boolean onCheckCanStartDrag(ViewHolder holder, int position, int x, int y) {
			View containerView = holder.container;
			View dragHandleView = holder.dragHandle;

			// Touch coordinates arrive relative to the row, so the container's position plus its
			// current translation, rounded by adding 0.5, is subtracted first. Example: left 16
			// and translationX 10.4 give offset 16 + 10 = 26, so a touch at x 40 is tested at 14
			// inside the container.
			final int offsetX = containerView.getLeft() + (int) (ViewCompat.getTranslationX(containerView) + 0.5f);
			final int offsetY = containerView.getTop() + (int) (ViewCompat.getTranslationY(containerView) + 0.5f);

			return Utils.hitTest(dragHandleView, x - offsetX, y - offsetY);
		}

		@Override
		public ItemDraggableRange onGetItemDraggableRange(ViewHolder holder, int position) {
			return null;
		}

		@Override
		public SwipeResultAction onSwipeItem(ViewHolder holder, int position, int result) {
			Log.d("Skill notes", "Swiped something");
			// A swipe in either horizontal direction removes the note; any other result returns no
			// action.
			switch (result) {
				case SwipeableItemConstants.RESULT_SWIPED_RIGHT:
				case SwipeableItemConstants.RESULT_SWIPED_LEFT:
					return new SwipeHorizontalAction(this, position);
				default:
					return null;
			}
		}

		@Override
		public void onMoveItem(int fromPosition, int toPosition) {
			// Moves by removing then inserting at the target index. Example: [A, B, C] moving 0 to
			// 2 becomes [B, C] and then [B, C, A]; the new order is saved on every move.
			if (fromPosition == toPosition) return;
			ScratchpadItem item = mNotes.get(fromPosition);
			mNotes.remove(fromPosition);
			mNotes.add(toPosition, item);
			saveNotes();
			notifyItemMoved(fromPosition, toPosition);
		}

		@Override
		public boolean onCheckCanDrop(int draggingPosition, int dropPosition) {
			return false;
		}

		@Override
		public void onItemDragStarted(int position) {
		}

		@Override
		public void onItemDragFinished(int fromPosition, int toPosition, boolean result) {
		}

		@Override
		public void onSwipeItemStarted(ViewHolder holder, int position) {
		}

		@Override
		public int onGetSwipeReactionType(ViewHolder holder, int position, int x, int y) {
			// touching the drag handle disables swiping
			if (onCheckCanStartDrag(holder, position, x, y)) {
				return 0;
			} else {
				return 8194;
			}
		}

		@Override
		public void onSetSwipeBackground(ViewHolder holder, int position, int type) {

		}

		/**
		 * Removes the swiped note and offers an undo snackbar that puts it back.
		 */
		public class SwipeHorizontalAction extends SwipeResultActionRemoveItem {
			private SkillNotesItemAdapter itemAdapter;
			private int itemPosition;

			SwipeHorizontalAction(SkillNotesItemAdapter adapter, int position) {
				itemAdapter = adapter;
				itemPosition = position;
			}

			@Override
			protected void onPerformAction() {
				super.onPerformAction();
				// The item is captured before removal so the undo action can reinsert that same
				// object.
				final ScratchpadItem removedItem = mNotes.get(itemPosition);
				mNotes.remove(itemPosition);
				saveNotes();
				mNotesItemAdapter.notifyItemRemoved(itemPosition);
				Snackbar.with(getActivity())
						.text(getString(R.string.removed_item, removedItem.toString()))
						.actionLabel(getString(R.string.undo))
						.actionColor(ContextCompat.getColor(getActivity(), R.color.snackBarActionColor))
						.eventListener(new EventListener() {
							@Override
							public void onShow(Snackbar snackbar) {
								mSnackBarCount++;
								// The input bar is padded by the snackbar's height so the snackbar
								// does not cover it.
								mInputEditorContainerLayout.setPadding(0, 0, 0, snackbar.getHeight());
							}

							@Override
							public void onDismiss(Snackbar snackbar) {

							}

							@Override
							public void onDismissed(Snackbar snackbar) {
								mSnackBarCount--;
								// Padding is cleared only when the last of several overlapping
								// snackbars goes away.
								if (mSnackBarCount == 0) {
									mInputEditorContainerLayout.setPadding(0, 0, 0, 0);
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
								// The list may have shrunk since the removal, so an out-of-range
								// position appends instead. Example: removing index 4 from 5 notes
								// and then two more leaves 2; 4 > 2, so the note returns at index
								// 2. An index equal to the size is still valid for add and appends
								// too.
								int index = itemPosition;
								if (itemPosition > mNotes.size()) {
									mNotes.add(removedItem);
									index = mNotes.size() - 1;
								} else {
									mNotes.add(itemPosition, removedItem);
								}
								saveNotes();
								mNotesItemAdapter.notifyItemInserted(index);
							}
						})
						.show(getActivity());
			}

			@Override
			protected void onSlideAnimationEnd() {
				super.onSlideAnimationEnd();
			}

			@Override
			protected void onCleanUp() {
				super.onCleanUp();
				// Drops the adapter reference once the library has finished with this action.
				itemAdapter = null;
			}
		}


		/**
		 * Holds one row: the text, the drag handle used for hit tests, and the container that
		 * slides on swipe and opens the long-press menu.
		 */
		public class ViewHolder extends AbstractDraggableSwipeableItemViewHolder {
			public View dragHandle;
			ViewGroup container;
			TextView noteText;

			public ViewHolder(View v) {
				super(v);
				container = (ViewGroup) v.findViewById(R.id.scratchpadItemContainer);
				noteText = (TextView) v.findViewById(R.id.scratchpadRowText);
				dragHandle = v.findViewById(R.id.scratchpadRowDragHandle);
				container.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						// The order of these entries matches the cases below: 0 edits the note, 1
						// promotes it to a mission.
						String[] groupTypesArray = new String[]{
								getString(R.string.edit),
								getString(R.string.promote_to_mission)
						};
						AlertDialog.Builder multiChoiceDialogBuilder = new AlertDialog.Builder(getActivity())
								.setItems(groupTypesArray, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										switch (which) {
											case 0:
												AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
												builder.setTitle(R.string.edit);
												final EditText inputEditText = new EditText(getActivity());
												inputEditText.setInputType(
														InputType.TYPE_CLASS_TEXT |
																InputType.TYPE_TEXT_FLAG_CAP_SENTENCES |
																InputType.TYPE_TEXT_FLAG_MULTI_LINE);
												// The position is captured when the dialog is built,
												// and Save writes the new text to that same index.
												final int adapterPosition = getAdapterPosition();
												inputEditText.append(mNotes.get(adapterPosition).toString());
												// Converts 16 dp side margins and 8 dp top and
												// bottom padding to pixels for the current screen;
												// on a screen with density 2.0 that is 32 px and 16
												// px.
												int dialogMarginPx = (int) TypedValue.applyDimension(
														TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
												int dialogPaddingPx = (int) TypedValue.applyDimension(
														TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
												builder.setView(inputEditText, dialogMarginPx, dialogPaddingPx, dialogMarginPx, dialogPaddingPx);
												builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int which) {
														String replacement = inputEditText.getText().toString();
														mNotes.get(adapterPosition).setText(replacement);
														saveNotes();
														mNotesItemAdapter.notifyItemChanged(adapterPosition);
														mNotesRecyclerView.smoothScrollToPosition(adapterPosition);
													}
												});
												builder.setNegativeButton(R.string.cancel, null);
												final AlertDialog dialog1 = builder.create();
												// Asks for the keyboard to show with the dialog so
												// the note can be edited right away; touches outside
												// do not cancel it.
												dialog1.getWindow().setSoftInputMode(
														WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
												InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
														Context.INPUT_METHOD_SERVICE);
												imm.showSoftInput(inputEditText, InputMethodManager.SHOW_IMPLICIT);
												dialog1.setCanceledOnTouchOutside(false);
												dialog1.show();
												break;
											case 1:
												// Sends the note text as a plain-text share to the
												// mission editor along with the skill key; the
												// result returns to onActivityResult under
												// REQUEST_EDIT_MISSION.
												Intent intent = new Intent(getActivity(), MissionEditActivity.class);
												intent.setAction(Intent.ACTION_SEND);
												intent.setType("text/plain");
												intent.putExtra(Intent.EXTRA_TEXT, mNotes.get(getAdapterPosition()).toString());
												intent.putExtra("extra_skill", mSkillKey);
												startActivityForResult(intent, MissionEditActivity.REQUEST_EDIT_MISSION);
												break;
										}
									}
								});
						multiChoiceDialogBuilder.show();
						return true;
					}
				});
			}

			@Override
			public View getSwipeableContainerView() {
				return container;
			}
		}
	}

}
