/*
 * Shows a dialog that creates or edits one inventory item stored through DatabaseAdapter.
 * newInstance packs an item id and a category into the arguments, and onCreate reads them back and
 * opens the adapter. onCreateDialog then builds the form, prefills it from the passed category (id
 * -1) or from the stored item, and wires the quantity, icon and category controls. An icon chosen
 * through the "setIconFromEditor" fragment result or onIconSelected ends in loadIcon, which keeps
 * mIcon and the preview in step, and mIcon survives recreation through onSaveInstanceState. On OK
 * the form is written to the database, and the saved item and its previous category go to the
 * target fragment, or else the activity, through OnInventoryItemSavedListener.
 */
package com.talvefen.liferpgmissions;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentResultListener;

import java.util.ArrayList;

public class InventoryEditorDialogFragment extends DialogFragment
        implements IconSelectDialogFragment.OnIconSelectedListener {

    public String TAG = "InventoryEditorDialog";

    //Arguments
    private static final String ARG_INVENTORY_ID = "inventory_id";
    private static final String ARG_CATEGORY = "arg_category";
    /**
     * Bundle key for the chosen icon filename; it is the only form value this class saves itself.
     */
    private static final String STATE_ICON = "state_icon";

    /**
     * -1 means a new item; onCreateDialog branches on this value. Without arguments it stays 0 and
     * the edit branch runs with id 0.
     */
    private long mInventoryItemId;
    private String mCategory;

    private DatabaseAdapter mDatabaseAdapter;
    /**
     * Stays null for a new item or when the lookup finds nothing. The OK handler uses null to
     * choose insert over update, then points this at the inserted item so the listener receives
     * it.
     */
    private InventoryItem mInventoryItem;

    private TextView mItemNameEditText;
    private TextView mItemDescriptionEditText;
    private CheckBox mIsConsumableCheckBox;
    private TextView mQuantityEditText;
    private ImageView mIconImageView;
    private ImageView mClearIconImageView;
    /**
     * Filename of the selected icon, with the empty string meaning no icon; it is copied into the
     * item on save.
     */
    private String mIcon = "";
    private AutoCompleteTextView mCategoryAutoCompleteTextView;

    /**
     * Category before editing, handed to the listener. It stays null for a new item unless a
     * usable category was passed, in which case it becomes "".
     */
    private String mOldCategory;

    /**
     * Non-blank categories from the database, filled once per onCreateDialog; every category
     * adapter wraps this same list.
     */
    private ArrayList<String> mCategories;
    private ArrayAdapter<String> mCategoryAdapter;


    /**
     * Create a new instance of InventoryEditorDialogFragment.
     * Editor is opened with empty fields if inventoryItemId is -1
     */
    public static InventoryEditorDialogFragment newInstance(long inventoryItemId, String category) {
        // An id of -1 opens empty fields; the category only prefills the field for a new item.
        InventoryEditorDialogFragment fragment = new InventoryEditorDialogFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_INVENTORY_ID, inventoryItemId);
        args.putString(ARG_CATEGORY, category);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The target fragment, or else the hosting activity, must implement this, because the OK
     * handler casts to it without a check.
     */
    public interface OnInventoryItemSavedListener {
        void onInventoryItemSaved(InventoryItem mInventoryItem, String oldCategory);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // This is read back at the end of onCreateDialog, after prefilling, so a restored choice
        // overrides the stored item's icon.
        outState.putString(STATE_ICON, mIcon);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mInventoryItemId = getArguments().getLong(ARG_INVENTORY_ID);
            mCategory = getArguments().getString(ARG_CATEGORY);
        }
        mDatabaseAdapter = new DatabaseAdapter(getActivity());
        // The opened adapter serves the category query, the item lookup and the save in
        // onCreateDialog.
        mDatabaseAdapter.open();
    }

    private Dialog dialog;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Registered on the activity's fragment manager with this fragment as lifecycle owner. It
        // expects a long "id" and an icon filename under "icon", and routes them into the same
        // path as the direct callback.
        getActivity().getSupportFragmentManager().setFragmentResultListener("setIconFromEditor", this, new FragmentResultListener() {
            @Override
            public void onFragmentResult(String requestKey, Bundle result) {
                long id = result.getLong("id");
                MissionIcon icon = new MissionIcon(result.getString("icon"));
                onIconSelected(id, icon);
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_dialog_edit_inventory, null);
        mItemNameEditText = view.findViewById(R.id.inventoryItemTitleEditText);
        mItemDescriptionEditText = view.findViewById(R.id.inventoryItemDescriptionEditText);
        mQuantityEditText = view.findViewById(R.id.inventoryItemQuantityEditText);
        mIsConsumableCheckBox = view.findViewById(R.id.inventoryItemConsumableCheckBox);
        ImageButton increaseQuantityImageButton = view.findViewById(R.id.increaseInventoryItemQuantityImageButton);
        ImageButton decreaseQuantityImageButton = view.findViewById(R.id.decreaseInventoryItemQuantityImageButton);
        mIconImageView = view.findViewById(R.id.inventoryItemIconImageView);

        mIconImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String inventoryName = mItemNameEditText.getText().toString();
                // The picker title falls back to a string resource when the name is blank.
                // "request" and "source" are added to the Bundle that newInstance already set, so
                // getArguments is assumed non-null.
                IconSelectDialogFragment mIconSelectDialogFragment = IconSelectDialogFragment.newInstance(0,
                        inventoryName.trim().isEmpty()?  getString(R.string.select_reward_icon) : inventoryName);

                Bundle args = mIconSelectDialogFragment.getArguments();
                args.putInt("request", 1);
                args.putString("source", "editor");
                mIconSelectDialogFragment.setArguments(args);

                mIconSelectDialogFragment.show(getActivity().getSupportFragmentManager(), "select_icon_dialog");
            }
        });

        mClearIconImageView = view.findViewById(R.id.inventoryItemIconClearImageView);
        mClearIconImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mIcon = "";
                mClearIconImageView.setVisibility(View.GONE);
                // Resets to the placeholder at 54% alpha; loadIcon sets alpha back to 1.
                mIconImageView.setImageResource(R.drawable.ic_collections_white_36dp);
                mIconImageView.setAlpha(.54f);
            }
        });
        mClearIconImageView.setVisibility(View.GONE);

        //Set default item quantity values
        mQuantityEditText.append(String.valueOf(1));
        mQuantityEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {          //Refocus the field on click
                v.clearFocus();
                v.requestFocus();
            }
        });

        mQuantityEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);




        increaseQuantityImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String quantityString = mQuantityEditText.getText().toString();
                // A blank field counts as 0, so blank then plus gives 1, and "7" gives 8. The text
                // is cleared and rewritten with the new value.
                int quantityValue = Integer.valueOf(quantityString.trim().isEmpty()? "0" : quantityString);
                //Increase quantity
                mQuantityEditText.setText("");
                quantityValue++;
                mQuantityEditText.append(String.valueOf(quantityValue));
            }
        });

        decreaseQuantityImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String quantityString = mQuantityEditText.getText().toString();
                int quantityValue = Integer.valueOf(quantityString.trim().isEmpty()? "0" : quantityString);
                //Decrease quantity
                if(quantityValue > 0) {
                    mQuantityEditText.setText("");
                    quantityValue--;
                    mQuantityEditText.append(String.valueOf(quantityValue));
                }
            }
        });

        mCategoryAutoCompleteTextView = view.findViewById(R.id.inventoryItemCategoryAutoCompleteTextView);
        mCategoryAutoCompleteTextView.setImeOptions(EditorInfo.IME_ACTION_DONE);

        //Get array of inventory categories for autocompletion
        ArrayList<String> inventoryCategories = mDatabaseAdapter.getInventoryCategories();
        // Null and whitespace-only categories from the database are dropped before they reach
        // autocompletion.
        mCategories = new ArrayList<>();

        for(String category : inventoryCategories) {
            if(category != null && !category.trim().equals("")) {
                mCategories.add(category);
            }
        }

        //Set adapter for autocomplete
        mCategoryAdapter = getCategoryAdapter();
        // Suggestions appear after the first typed character.
        mCategoryAutoCompleteTextView.setThreshold(1);
        mCategoryAutoCompleteTextView.setAdapter(mCategoryAdapter);

        //Show list of categories
        ImageButton showCategoryDropDownButton = view.findViewById(R.id.showCategoriesButton);
        showCategoryDropDownButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new adapter over mCategories is set before showDropDown, so the list shows
                // every category rather than what earlier typing narrowed it to.
                mCategoryAdapter = getCategoryAdapter();
                mCategoryAutoCompleteTextView.setAdapter(mCategoryAdapter);
                mCategoryAutoCompleteTextView.showDropDown();
            }
        });

        ImageButton clearCategoryImageButton = view.findViewById(R.id.clearCategoryButton);
        clearCategoryImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mCategoryAutoCompleteTextView.setText("");
                mCategoryAdapter.notifyDataSetChanged();
            }
        });

        // A passed category prefills the field only if it is not "all", "none", or the localized
        // all or misc string. For example, "Food" is shown and mOldCategory becomes "".
        if (mInventoryItemId == -1) {   //Adding/creating a new inventory item
            if (mCategory != null && !mCategory.equalsIgnoreCase("all") && !mCategory.equalsIgnoreCase("none")
                && !mCategory.equalsIgnoreCase(getString(R.string.all)) && !mCategory.equalsIgnoreCase(getString(R.string.misc))) {
                mCategoryAutoCompleteTextView.setText(mCategory);
                mOldCategory = "";
            }

        }
        else {                          //Editing an existing inventory item
            // If no stored item is found, the fields keep their new-item defaults and OK inserts a
            // new item instead.
            mInventoryItem = mDatabaseAdapter.getInventoryItem(mInventoryItemId);
            if(mInventoryItem != null) {
                if(!mInventoryItem.getIcon().isEmpty()) {
                    loadIcon(mInventoryItem.getIcon());
                }
                mItemNameEditText.append(mInventoryItem.mName);
                mItemDescriptionEditText.setText(mInventoryItem.mDescription);
                // setText replaces the default "1" appended earlier.
                mQuantityEditText.setText(String.valueOf(mInventoryItem.mQuantityAvailable));
                mIsConsumableCheckBox.setChecked(mInventoryItem.mIsConsumable);
                mCategoryAutoCompleteTextView.setText(mInventoryItem.mCategory);
                mOldCategory = mInventoryItem.mCategory;
            }
        }

        // Restore the icon chosen before the dialog was recreated.
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_ICON)) {
            // An empty saved icon clicks the clear button, which undoes any icon loaded from the
            // stored item above.
            String savedIcon = savedInstanceState.getString(STATE_ICON, "");
            if (!savedIcon.isEmpty()) {
                loadIcon(savedIcon);
            }
            else {
                mClearIconImageView.performClick();
            }
        }

        //Set onclick actions
        builder.setView(view).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //Save changes
                String trimTitle = mItemNameEditText.getText().toString();
                String trimDescription = mItemDescriptionEditText.getText().toString();

                String quantityString = mQuantityEditText.getText().toString();
                int quantity;
                // An empty or whitespace-only field saves as 0; otherwise the text is parsed as
                // typed.
                if(!quantityString.trim().matches("")) {
                    quantity = Integer.valueOf(quantityString);
                }
                else {
                    quantity = 0;
                }
                boolean isConsumable = mIsConsumableCheckBox.isChecked();
                String category = mCategoryAutoCompleteTextView.getText().toString();

                if(mInventoryItem == null) {    //Adding/creating a new inventory item
                    InventoryItem inventoryItem = new InventoryItem();
                    inventoryItem.mName = trimTitle;
                    inventoryItem.mDescription = trimDescription;
                    inventoryItem.mIcon = mIcon;
                    inventoryItem.mQuantityAvailable = quantity;
                    inventoryItem.mIsConsumable = isConsumable;
                    inventoryItem.mCategory = category;

                    mDatabaseAdapter.addInventoryItem(inventoryItem);
                    Toast.makeText(getActivity(), R.string.inventory_item_added_notification, Toast.LENGTH_SHORT).show();
                    mInventoryItem = inventoryItem;
                }
                else {                          //Editing an existing inventory item
                    // Only edits set mTimeUpdated in this handler; new items leave the time fields
                    // at their defaults.
                    mInventoryItem.mTimeUpdated = System.currentTimeMillis();
                    mInventoryItem.mName = trimTitle;
                    mInventoryItem.mDescription = trimDescription;
                    mInventoryItem.mIcon = mIcon;
                    mInventoryItem.mCategory = category;
                    mInventoryItem.mQuantityAvailable = quantity;
                    mInventoryItem.mIsConsumable = isConsumable;
                    mDatabaseAdapter.editInventoryItem(mInventoryItem);
                    Toast.makeText(getActivity(), R.string.inventory_item_edited_notification, Toast.LENGTH_SHORT).show();
                }
                // A positive request code means a target fragment was set and receives the
                // callback; otherwise the activity does. Both receive the item and mOldCategory.
                if(getTargetRequestCode() > 0) {
                    //Update inventory UI
                    OnInventoryItemSavedListener mOnInventoryItemSavedListener =
                            (OnInventoryItemSavedListener) getTargetFragment();
                    mOnInventoryItemSavedListener.onInventoryItemSaved(mInventoryItem, mOldCategory);
                }
                else {
                    //Update inventory UI
                    OnInventoryItemSavedListener mOnInventoryItemSavedListener =
                            (OnInventoryItemSavedListener) getActivity();
                    mOnInventoryItemSavedListener.onInventoryItemSaved(mInventoryItem, mOldCategory);
                }
            }
        }).setNegativeButton(R.string.cancel, null);

        //Open soft keyboard explicitly for a new item
        AlertDialog alertDialog = builder.create();
        // Touches outside the dialog do not dismiss it, which keeps typed input from being lost.
        alertDialog.setCanceledOnTouchOutside(false);
        if(mInventoryItemId == -1) {
            // The keyboard opens on the name field only for a new item.
            Utils.showSoftKeyboard(alertDialog, mItemNameEditText);
        }

        return alertDialog;
    }

    private ArrayAdapter<String> getCategoryAdapter() {
        // Each adapter wraps mCategories directly rather than a copy.
        return new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, mCategories);
    }





    /**
     * Sets full opacity, loads the image through MissionIcon, records the filename in mIcon for
     * saving, and shows the clear button.
     */
    private void loadIcon(String filename) {
        mIconImageView.setAlpha(1f);
        MissionIcon.loadObjectIcon(getActivity(), new MissionIcon(filename), mIconImageView, "");
        mIcon = filename;
        mClearIconImageView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onIconSelected(long missionId, MissionIcon mObjectIcon) {
        // The id argument is ignored; only the filename is used.
        loadIcon(mObjectIcon.getFilename());
    }
}
