/*
 * Shows the in-app store as an expandable list built from billing product details held by the
 * hosting MainActivity. onViewCreated wires the views and creates the adapter over a list it
 * shares with the fragment. It then hands the activity's product details to loadItemDetails, which
 * turns recognised product IDs into ShopItem rows marked owned or not and swaps the progress bar
 * for the list. ShopAdapter binds the rows and keeps at most one row expanded through
 * mExpandedRow. It also toggles the list and the empty text every time the item count is read, and
 * its buy button passes the row's SKU back to MainActivity.purchaseItem.
 */
package com.talvefen.liferpgmissions;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.ProductDetails;
import com.squareup.picasso.Picasso;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.cachapa.expandablelayout.ExpandableLayout;

public class ShopListFragment extends Fragment {

    /**
     * SKU's for the possible products being sold in the app.
     */
    public static final String SKU_CUSTOM_AVATAR = "custom_avatar";
    public static final String SKU_MAP = "map";
    /**
     * No branch in loadItemDetails matches this ID, so a product with it never becomes a row.
     */
    public static final String SKU_PURCHASE_TEST = "android.test.purchased";

    /**
     * Created in onViewCreated and null before that runs.
     */
    public ShopAdapter mShopAdapter;

    private RecyclerView mShopListRecyclerView;
    /**
     * The same list object the adapter holds, so rows appended by loadItemDetails appear once the
     * adapter is notified or re-attached.
     */
    private ArrayList<ShopItem> mShopItems;
    private TextView mEmptyText;
    private ProgressBar mItemsLoadingProgressBar;

    public static ShopListFragment newInstance() {
        return new ShopListFragment();
    }

    public ShopListFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View shopListLayout = inflater.inflate(R.layout.fragment_shop_list, container, false);

        return shopListLayout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.e("Billing", "ShopListFragment onViewCreated called");

        mEmptyText = (TextView) view.findViewById(R.id.shopListEmptyText);
        mShopListRecyclerView = (RecyclerView) view.findViewById(R.id.shopListRecyclerView);
        mItemsLoadingProgressBar = (ProgressBar) view.findViewById(R.id.itemsLoadingProgressBar);

        // Linear layout manager
        RecyclerView.LayoutManager mShopListLayoutManager = new LinearLayoutManager(getActivity());
        mShopListRecyclerView.setLayoutManager(mShopListLayoutManager);

        // Add horizontal dividers to the recycler view
        mShopListRecyclerView.addItemDecoration(new HorizontalDividerItemDecoration.Builder(getActivity())
                .showLastDivider()
                .positionInsideItem(true)
                .build());

        mShopItems = new ArrayList<>();

        // Must exist before loadItemDetails runs, since that method appends to mShopItems and
        // notifies this adapter. The adapter constructor also reads the theme through
        // getActivity(), so it can only be built once the fragment is attached.
        mShopAdapter = new ShopAdapter(mShopItems);
        mShopListRecyclerView.setAdapter(mShopAdapter);

        // This line and the next cast the host to MainActivity, so any other host activity makes
        // the cast throw ClassCastException.
        Log.e("Billing", "(ShopListFragment) Is billing service available: " +
                ((MainActivity) getActivity()).mIsBillingServiceAvailable);

        // Load the item details
        loadItemDetails(((MainActivity) getActivity()).mProductDetails);
    }

    /**
     * Once the items have been queried for, we build them into ShopItem objects and mark those the user owns already.
     */
    public void loadItemDetails(List<ProductDetails> productDetails) {

        // SKUs the user already bought, supplied by MainActivity. A product is flagged owned when
        // its ID appears in this list.
        ArrayList<String> purchasedItems = ((MainActivity) getActivity()).mPurchasedItems;

        Log.e("Billing", "(ShopListFragment) Loading Item details");
        Log.e("Billing", "(ShopListFragment) Products available: " + productDetails.size());

        // Product IDs other than SKU_CUSTOM_AVATAR and SKU_MAP are skipped. Each call appends to
        // mShopItems without clearing it, so rows from an earlier call remain.
        Iterator<ProductDetails> iterator = productDetails.iterator();

        while (iterator.hasNext()) {
            ProductDetails pd = iterator.next();

            if (pd.getProductId().equals(ShopListFragment.SKU_CUSTOM_AVATAR)) {
                // The price text comes preformatted from the one-time purchase offer, while the
                // icon file name, title and description are fixed for this SKU.
                ShopItem item = new ShopItem(
                        ShopListFragment.SKU_CUSTOM_AVATAR,
                        getString(R.string.shop_item_custom_avatar_title),
                        getString(R.string.shop_item_custom_avatar_description),
                        "Account.png",
                        pd.getOneTimePurchaseOfferDetails().getFormattedPrice(),
                        purchasedItems.contains(ShopListFragment.SKU_CUSTOM_AVATAR)
                );

                mShopItems.add(item);
                Log.e("Billing", "(ShopListFragment) Added avatar");
            } else if (pd.getProductId().equals(ShopListFragment.SKU_MAP)) {
                ShopItem item = new ShopItem(
                        ShopListFragment.SKU_MAP,
                        getString(R.string.shop_item_map_title),
                        getString(R.string.shop_item_map_description),
                        "World.png",
                        pd.getOneTimePurchaseOfferDetails().getFormattedPrice(),
                        purchasedItems.contains(ShopListFragment.SKU_MAP)
                );

                mShopItems.add(item);
                Log.e("Billing", "(ShopListFragment) Added map");
            }
        }

        Log.e("Billing", "(ShopListFragment) Looped through items");

        // Complete the UI for the items
        if (mItemsLoadingProgressBar.getVisibility() == View.VISIBLE) {
            mItemsLoadingProgressBar.setVisibility(View.GONE);
        }

        // The adapter is re-attached and notified only when the list was not already visible.
        // Re-attaching after rows were appended makes the RecyclerView read the new count.
        if (mShopListRecyclerView.getVisibility() != View.VISIBLE) {
            Log.e("Billing", "(ShopListFragment) Making RecycleView visible");
            mShopListRecyclerView.setVisibility(View.VISIBLE);
            mShopListRecyclerView.setAdapter(mShopAdapter);
            mShopAdapter.notifyDataSetChanged();
        }

        Log.e("Billing", "(ShopListFragment) End loadItemDetails");
    }

    /**
     * When the inventory isn't loaded successfully, hide the progress bar and let the adapter
     * show the empty message if there are no items.
     */
    public void onInventoryLoadingError() {
        // Shows the list, then reads the item count only for its side effect: getItemCount hides
        // the list again and shows the empty text when there are no rows.
        mItemsLoadingProgressBar.setVisibility(View.GONE);
        mShopListRecyclerView.setVisibility(View.VISIBLE);
        mShopAdapter.getItemCount();
    }

    /**
     * One product row: the SKU used for purchase, the display texts, an icon, the formatted price
     * and a public owned flag read by onBindViewHolder.
     */
    public class ShopItem {
        private long mID;
        private String mSKU;
        private String mName;
        private String mDescription;
        private MissionIcon mIcon;
        public boolean mIsOwned;
        private String mPrice;

        public ShopItem() {
        }

        public ShopItem(String name, String description, String price) {
            // Defaults for items built without billing data: an empty SKU, a generic shopping-bag
            // icon and not owned.
            this("", name, description, "Shopping Bag.png", price, false);
        }

        public ShopItem(String sku, String name, String description, String icon, String price, boolean isOwned) {

            mSKU = sku;

            mID += 1;

            mName = name;
            mDescription = description;
            mIcon = new MissionIcon(icon);
            mPrice = price;
            mIsOwned = isOwned;
        }

        public String getName() {
            return mName;
        }

        public String getDescription() {
            return mDescription;
        }

        public String getPrice() {
            return mPrice;
        }

        public void setIcon(String iconLocation) {
            mIcon = new MissionIcon(iconLocation);
        }

        public MissionIcon getIcon() {
            return mIcon;
        }

        public String getSKU() {
            return mSKU;
        }
    }

    /**
     * Create a ShopAdapter to populate the RecyclerView.
     */
    public class ShopAdapter extends RecyclerView.Adapter<ShopAdapter.ViewHolder>
            implements RowResizer.ResizeOnBackPressAdapter {

        private ArrayList<ShopItem> mShopItems;
        /**
         * Adapter position of the single expanded row, or -1 when none is expanded.
         */
        int mExpandedRow = -1;

        /**
         * Resolved once from the app theme, so every owned indicator chooses its text colour
         * against the same background colour.
         */
        int mItemOwnedIndicatorBackgroundColor;

        /**
         * Constructor for the view adapter.
         * Pass in the dataset.
         */
        public ShopAdapter(ArrayList<ShopItem> shopItems) {
            mShopItems = shopItems;

            // Set item propertyIndicatorTextView colors for owned items
            int itemOwnedIndicatorBackgroundAttr = R.attr.colorShopItemOwnedIndicator;

            mItemOwnedIndicatorBackgroundColor = Utils.getColorFromAttributes(
                    getActivity(),
                    R.style.AppTheme,
                    itemOwnedIndicatorBackgroundAttr
            );
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Create a new view.
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_shop_item, parent, false);
            // Set the view to the ViewHolder
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, final int position) {
            // Explicitly set the item layout object's size to wrap_content
            // (needed because when removing previous items their layout object may
            //  gets reused for a new item and may retain their 0 height and not be visible)
            ViewGroup.LayoutParams itemLayoutParams = viewHolder.itemView.getLayoutParams();
            itemLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            viewHolder.itemView.setLayoutParams(itemLayoutParams);

            boolean isItemExpanded = mExpandedRow == position;
            ShopItem item = this.mShopItems.get(position);

            // Holders are reused between rows, so both overlays are hidden here and shown again
            // only for rows that need them.
            viewHolder.propertyIndicatorTextView.setVisibility(View.GONE); // Will be visible if it is owned
            viewHolder.itemUnavailableCage.setVisibility(View.GONE);

            viewHolder.itemNameTextView.setText(item.getName());
            viewHolder.itemDescriptionTextView.setText(item.getDescription());
            viewHolder.itemCostTextView.setText(item.getPrice());

            // The icon path comes from MissionIcon. A null icon leaves whatever image the reused
            // holder last showed.
            if (item.getIcon() != null) {
                Picasso
                        .with(ShopListFragment.this.getActivity())
                        .load(item.getIcon().getIconPath())
                        .into(viewHolder.itemIconImageView);
            }

            // Update expanded area state
            if (isItemExpanded) viewHolder.expandableLayout.expand(false);
            else viewHolder.expandableLayout.collapse(false);

            // Update expansion icon
            viewHolder.expandItemButton.setImageResource(isItemExpanded ?
                    R.drawable.ic_keyboard_arrow_up_white_24dp :
                    R.drawable.ic_keyboard_arrow_down_white_24dp
            );

            // Add item owned indicator if item is owned
            if (item.mIsOwned) {
                // Only owned items show the indicator. Its text colour is picked from the
                // luminance of the theme colour so it contrasts with that background.
                viewHolder.propertyIndicatorTextView.setVisibility(View.VISIBLE);
                viewHolder.propertyIndicatorTextView.setText(R.string.shop_item_owned_indicator);
                int textColor = Utils.getTextColorForBackgroundLuminance(mItemOwnedIndicatorBackgroundColor);
                viewHolder.propertyIndicatorTextView.setTextColor(textColor);
            }
        }

        @Override
        public int getItemCount() {
            // Besides returning the size, this toggles visibility each time RecyclerView asks for
            // the count. With 3 rows the list shows and the empty text hides; with 0 rows it is
            // the reverse. isShopEmpty is true when there are items.
            int numberOfItems = mShopItems.size();
            boolean isShopEmpty = numberOfItems > 0;
            mShopListRecyclerView.setVisibility(isShopEmpty ? View.VISIBLE : View.GONE);
            mEmptyText.setVisibility(isShopEmpty ? View.GONE : View.VISIBLE);
            return numberOfItems;
        }

        // Provide a reference to the views for each data item
        // Complex data items may need more than one view per item, and
        // you provide access to all the views for a data item in a view holder
        public class ViewHolder extends RecyclerView.ViewHolder
                implements RowResizer.ResizeableItemViewHolder {

            ExpandableLayout expandableLayout;
            ImageButton expandItemButton;
            LinearLayout itemDetailsLayout;
            TextView propertyIndicatorTextView;
            ImageView itemIconImageView;
            ImageView itemUnavailableCage;
            TextView itemNameTextView;
            TextView itemDescriptionTextView;
            TextView itemCostTextView;
            LinearLayout itemActionsButtonLayout;
            ImageButton purchaseRewardButton;

            @Override
            public void resizeRow(int startPos, int endPos, RowResizer.OnRowResizeListener listener) {
                // getAdapterPosition returns a negative value (RecyclerView.NO_POSITION) when the
                // holder has no current position, so nothing is resized then.
                if (startPos < 0) return;

                RowResizer rowResizer = new RowResizer(
                        itemActionsButtonLayout,
                        expandableLayout,
                        expandItemButton
                );

                rowResizer.resizeRow(startPos, endPos, listener, null);
            }

            public ViewHolder(View itemView) {
                super(itemView);

                expandableLayout = (ExpandableLayout) itemView.findViewById(R.id.expandableLayout);
                expandItemButton = (ImageButton) itemView.findViewById(R.id.shopItemExpandButton);

                View.OnClickListener expandCollapseListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Resizes from this row's position against the currently expanded row. The
                        // expanded state changes only after RowResizer calls back onRowResized.
                        resizeRow(
                                getAdapterPosition(),
                                mExpandedRow,
                                new RowResizer.OnRowResizeListener() {
                                    @Override
                                    public void onRowResized() {
                                        int currentPosition = getAdapterPosition();
                                        // Toggles through setExpandedRow: clicking the expanded
                                        // row collapses it, and clicking any other row makes that
                                        // row the expanded one.
                                        setExpandedRow(currentPosition);

                                        // Smooth scroll end of list row on last position
                                        if (currentPosition + 1 == getItemCount()) {
                                            // Only the last row triggers a scroll, when
                                            // currentPosition + 1 equals the count; for example,
                                            // position 1 of 2 rows.
                                            mShopListRecyclerView.smoothScrollToPosition(currentPosition);
                                        }
                                    }
                                }
                        );
                    }
                };

                expandItemButton.setOnClickListener(expandCollapseListener);
                itemView.setOnClickListener(expandCollapseListener);

                itemDetailsLayout = (LinearLayout) itemView.findViewById(R.id.shopItemDetailsLayout);
                propertyIndicatorTextView = (TextView) itemView.findViewById(R.id.shopItemPropertyIndicatorTextView);
                itemIconImageView = (ImageView) itemView.findViewById(R.id.shopItemIconImageView);
                itemUnavailableCage = (ImageView) itemView.findViewById(R.id.shopItemUnavailableCage);
                itemNameTextView = (TextView) itemView.findViewById(R.id.shopItemNameTextView);
                itemDescriptionTextView = (TextView) itemView.findViewById(R.id.shopItemDescriptionTextView);
                itemCostTextView = (TextView) itemView.findViewById(R.id.shopItemCostTextView);
                itemActionsButtonLayout = (LinearLayout) itemView.findViewById(R.id.shopItemActionButtonsContainer);
                purchaseRewardButton = (ImageButton) itemView.findViewById(R.id.shopItemBuyButton);

                // Add buy item button behavior
                purchaseRewardButton.setOnClickListener(new View.OnClickListener() {
                    // Buys the SKU of the row at the holder's current adapter position through
                    // MainActivity.purchaseItem.
                    @Override
                    public void onClick(View view) {
                        // Buy the item when buy button is clicked
                        ShopItem item = mShopItems.get(getAdapterPosition());
                        ((MainActivity) getActivity()).purchaseItem(item.getSKU());
                    }
                });
            }
        }

        /**
         * Example: with row 2 expanded, passing 2 sets -1 and collapses it, while passing 4 makes
         * row 4 the expanded one.
         */
        public void setExpandedRow(int expandedRow) {

            // Collapse the currently expanded row if the user clicked on it
            if (mExpandedRow == expandedRow) {
                mExpandedRow = -1;
            } else {
                mExpandedRow = expandedRow;
            }

            // A full rebind lets onBindViewHolder expand the new row and collapse all others
            // without animation.
            notifyDataSetChanged();
        }

        @Override
        public void resizeExpandedRowOnBackPress() {
            // With no expanded row this looks up position -1. When no holder is found, for
            // instance because the row is off screen, the state is reset directly without
            // resizing.
            RecyclerView.ViewHolder viewHolder = mShopListRecyclerView.findViewHolderForAdapterPosition(mExpandedRow);

            if (viewHolder != null) {
                // Passes the expanded position as both start and end, then clears the expanded row
                // once the resize completes.
                if (viewHolder.itemView != null) {
                    ((RowResizer.ResizeableItemViewHolder) viewHolder)
                            .resizeRow(
                                    mExpandedRow, mExpandedRow,
                                    new RowResizer.OnRowResizeListener() {
                                        @Override
                                        public void onRowResized() {
                                            setExpandedRow(-1);
                                        }
                                    }
                            );
                }
            } else {
                setExpandedRow(-1);
            }
        }
    }
}
