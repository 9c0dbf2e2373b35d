/*
 * Shows the scratchpad lines of one mission as a RecyclerView list, using the advrecyclerview
 * draggable and swipeable hooks. Rows can be reordered by dragging a handle and dismissed by
 * swiping left or right. The list passed in is kept by reference and bound row by row through
 * ViewHolder. Every move rewrites it in place and then saves all lines as the mission's notes,
 * through a DatabaseAdapter opened in the constructor. Swipes and long presses don't change the
 * list here; they only pass the row position to the EventListener, when one is set.
 */
package com.talvefen.liferpgmissions;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemConstants;
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.SwipeableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.SwipeableItemConstants;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultAction;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultActionRemoveItem;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableSwipeableItemViewHolder;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

public class ScratchpadRecyclerViewItemAdapter
        extends RecyclerView.Adapter<ScratchpadRecyclerViewItemAdapter.ViewHolder>
        implements DraggableItemAdapter<ScratchpadRecyclerViewItemAdapter.ViewHolder>,
        SwipeableItemAdapter<ScratchpadRecyclerViewItemAdapter.ViewHolder> {

    /**
     * Callbacks the owner registers through setEventListener; in this class only onItemRemoved
     * (after a swipe) and onItemLongPressed are ever invoked.
     */
    public interface EventListener {
        void onItemRemoved(int position);

        void onItemPinned(int position);

        void onItemViewClicked(View v, boolean pinned);

        void onItemLongPressed(int position);
    }

    private static final String TAG = "ScratchpadAdapter";
    Context mContext;
    ArrayList<ScratchpadItem> mData;
    long mMissionId;
    DatabaseAdapter mDatabaseAdapter;
    private EventListener mEventListener;

    public ScratchpadRecyclerViewItemAdapter(Context context, long missionId, ArrayList<ScratchpadItem> data) {
        mContext = context;
        mMissionId = missionId;

        mDatabaseAdapter = new DatabaseAdapter(mContext);
        mDatabaseAdapter.open();

        // The list is held by reference, not copied, so the caller's list and the adapter see the
        // same reordering.
        mData = data;

        // Stable ids come from each item's mScratchpadItemId, so two items sharing an id would
        // confuse row tracking.
        setHasStableIds(true);
    }

    @Override
    public long getItemId(int position) {
        return mData.get(position).mScratchpadItemId;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_scratchpad, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.mScratchpadText.setText(mData.get(position).toString());
        // Holders are recycled, so a row reused after a swipe would otherwise show at its old
        // slide offset.
        holder.setSwipeItemHorizontalSlideAmount(0);
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    public EventListener getEventListener() {
        return mEventListener;
    }

    public void setEventListener(EventListener eventListener) {
        mEventListener = eventListener;
    }

    /**
     * Joins each item's toString with "\n" (items a and b give "a\nb") and returns whether
     * saveNotes succeeded; moves pass mMissionId.
     */
    public boolean saveItems(long missionId) {
        String fullText = StringUtils.join(mData.toArray(), "\n");
        return mDatabaseAdapter.saveNotes(missionId, fullText);
    }

    @Override
    public boolean onCheckCanStartDrag(ViewHolder holder, int position, int x, int y) {
        // x, y --- relative from the itemView's top-left
        final View containerView = holder.mContainer;
        final View dragHandleView = holder.mDragHandle;

        // Moves the touch point from the item view's frame into the container's frame, subtracting
        // its left/top plus its rounded translation; e.g. left 16 and translationX 3.6 give 16 +
        // (int) 4.1 = 20, so a touch at x 50 is tested at 30 against the drag handle.
        final int offsetX = containerView.getLeft() + (int) (ViewCompat.getTranslationX(containerView) + 0.5f);
        final int offsetY = containerView.getTop() + (int) (ViewCompat.getTranslationY(containerView) + 0.5f);

        return Utils.hitTest(dragHandleView, x - offsetX, y - offsetY);
    }

    @Override
    public ItemDraggableRange onGetItemDraggableRange(ViewHolder holder, int position) {
        return null;
    }

    @Override
    public void onMoveItem(int fromPosition, int toPosition) {
        if (fromPosition == toPosition) {
            return;
        }
        ScratchpadItem item = mData.get(fromPosition);

        // Removing before inserting leaves the item at exactly toPosition: moving index 0 of [A,
        // B, C, D] to 2 gives [B, C, A, D].
        mData.remove(fromPosition);
        mData.add(toPosition, item);

        notifyItemMoved(fromPosition, toPosition);
        // Each step of a drag saves the whole text, so one long drag writes the notes several
        // times.
        saveItems(mMissionId);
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
        // A touch on the drag handle blocks horizontal swiping so the gesture can become a drag;
        // anywhere else the row swipes both ways.
        if (onCheckCanStartDrag(holder, position, x, y)) {
            return SwipeableItemConstants.REACTION_CAN_NOT_SWIPE_BOTH_H;
        } else {
            return SwipeableItemConstants.REACTION_CAN_SWIPE_BOTH_H;
        }
    }

    /**
     * Result action used for both swipe directions; it keeps the row position given when the swipe
     * finished.
     */
    public class SwipeHorizontalAction extends SwipeResultActionRemoveItem {

        private ScratchpadRecyclerViewItemAdapter scratchpadRecyclerViewItemAdapter;
        private int itemPosition;

        public SwipeHorizontalAction(ScratchpadRecyclerViewItemAdapter scratchpadRecyclerViewItemAdapter, int itemPosition) {
            this.scratchpadRecyclerViewItemAdapter = scratchpadRecyclerViewItemAdapter;
            this.itemPosition = itemPosition;
        }

        @Override
        protected void onPerformAction() {
            // Only the listener learns of the removal; mData is untouched here, so keeping the
            // list in step is left to the listener.
            super.onPerformAction();
            if (mEventListener != null) {
                mEventListener.onItemRemoved(itemPosition);
            }
        }

        @Override
        protected void onSlideAnimationEnd() {
            super.onSlideAnimationEnd();
        }

        @Override
        protected void onCleanUp() {
            super.onCleanUp();
            // clear the references
            scratchpadRecyclerViewItemAdapter = null;
        }
    }

    @Override
    public SwipeResultAction onSwipeItem(ViewHolder holder, int position, int result) {
        Log.d("Scratchpad", "Swiped something");
        // Left and right swipes get the same action; any other result returns null.
        switch (result) {
            // swipe right
            case SwipeableItemConstants.RESULT_SWIPED_RIGHT:
                return new SwipeHorizontalAction(this, position);
            // swipe left
            case SwipeableItemConstants.RESULT_SWIPED_LEFT:
                return new SwipeHorizontalAction(this, position);

            default:
                return null;
        }
    }

    @Override
    public void onSetSwipeBackground(ViewHolder holder, int position, int type) {
    }

    public class ViewHolder extends AbstractDraggableSwipeableItemViewHolder {

        public LinearLayout mContainer;
        public TextView mScratchpadText;
        public View mDragHandle;

        public ViewHolder(View v) {
            super(v);
            // The three ids must exist in row_scratchpad and the container must be a LinearLayout,
            // or construction fails.
            mContainer = (LinearLayout) v.findViewById(R.id.scratchpadItemContainer);
            mDragHandle = v.findViewById(R.id.scratchpadRowDragHandle);
            mScratchpadText = (TextView) v.findViewById(R.id.scratchpadRowText);
            mContainer.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (mEventListener != null) {
                        // getAdapterPosition can be RecyclerView.NO_POSITION while the row is
                        // being removed; returning true consumes the long press.
                        mEventListener.onItemLongPressed(getAdapterPosition());
                    }
                    return true;
                }
            });
        }

        @Override
        public View getSwipeableContainerView() {
            // This container is what slides during swipes and is also the frame used in the drag
            // offset math.
            return mContainer;
        }
    }

    private interface Swipeable extends SwipeableItemConstants {
    }

    private interface Draggable extends DraggableItemConstants {
    }

}
