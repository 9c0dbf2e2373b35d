/*
 * Holds one inventory item's stored values, with public fields that the editor dialog reads and
 * writes directly and a constructor taking every stored column. The full constructor and setIcon
 * keep the icon filename and its MissionIcon together, while the no-argument constructor leaves
 * mObjectIcon null. setCategory accepts only real category names and ignores the
 * pseudo-categories.
 */
package com.talvefen.liferpgmissions;

import android.content.Context;

public class InventoryItem {
    public long _id;
    public long mRewardId;
    public String mName;
    public String mDescription;
    public String mIcon;
    private MissionIcon mObjectIcon;
    public String mCategory;
    public int mQuantityAvailable;

    //Inventory-related usage fields
    public long mTimeCreated;
    public long mTimeUpdated;
    public boolean mIsConsumable;
    public  Long mTimeLastConsumed;
    public int mQuantityConsumed;
    private long mExpirationDate;
    private boolean mHasExpirationReminder;

    private long mRelativePosition;
    private int mValue;
    private int mValueUnits;
    private boolean mIsActive;

    public InventoryItem() {
        // Starts with an empty icon; the category is null and the numeric fields are zero.
        mIcon = "";
    }

    public InventoryItem(long _id, long rewardId, String name, String description, String icon, String category,
                         int quantityAvailable, long timeCreated, long timeUpdated, boolean isConsumable,
                         long timeLastConsumed, int quantityConsumed, long expirationDate,
                         boolean hasExpirationReminder, long relativePosition, int value, int valueUnits, boolean isActive) {
        this._id = _id;
        this.mRewardId = rewardId;
        this.mName = name;
        this.mDescription = description;
        this.mIcon = icon;
        mObjectIcon = new MissionIcon(icon);
        this.mCategory = category;
        this.mQuantityAvailable = quantityAvailable;
        this.mTimeCreated = timeCreated;
        this.mTimeUpdated = timeUpdated;
        this.mIsConsumable = isConsumable;
        // The long parameter is boxed, so this constructor never leaves the field null.
        this.mTimeLastConsumed = timeLastConsumed;
        this.mQuantityConsumed = quantityConsumed;
        this.mExpirationDate = expirationDate;
        this.mHasExpirationReminder = hasExpirationReminder;
        this.mRelativePosition = relativePosition;
        this.mValue = value;
        this.mValueUnits = valueUnits;
        this.mIsActive = isActive;
    }

    public String getName() {
        return mName;
    }

    public long getId() {
        return _id;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getIcon() {
        // A null icon is normalized to "" and stored, so callers can safely call isEmpty on the
        // result.
        if(mIcon == null) mIcon = "";
        return mIcon;
    }

    public MissionIcon getObjectIcon() {
        return mObjectIcon;
    }

    public Integer getQuantityAvailable() {
        return mQuantityAvailable;
    }

    public void setId(long inventoryItemId) {
        this._id = inventoryItemId;
    }

    public void setIcon(MissionIcon objectIcon) {
        this.mIcon = objectIcon.getFilename();
        this.mObjectIcon = objectIcon;
    }


    public void setCategory(Context context, String category) {
        // The category must not be null, since it is trimmed first. A trimmed name equal to any
        // pseudo-category, ignoring case, leaves mCategory unchanged: " All " is ignored, while "
        // Food " is stored as "Food".
        category = category.trim();
        if(!(category.equalsIgnoreCase(context.getString(R.string.all)))
                && !(category.equalsIgnoreCase(context.getString(R.string.none)))
                && !(category.equalsIgnoreCase(context.getString(R.string.misc)))
                && !(category.equalsIgnoreCase("all"))
                && !(category.equalsIgnoreCase("none"))) {
            mCategory = category;
        }
    }

    public String getCategory() {
        return mCategory;
    }
}
