/*
 * Holds one reward's name, description, cost, quantity, icon, claim count and timestamps,
 * cost-increment settings, inventory flag and category. The full constructor copies stored values
 * unchanged. The name-based constructor clamps its inputs and leaves the id, times and claim total
 * at 0 and the category null. Each constructor also wraps the icon string in a MissionIcon.
 * setCategory turns away reserved names, and the cost increment is reported only while
 * incrementing is on.
 */
package com.talvefen.liferpgmissions;

import android.content.Context;

public class Reward {
    /**
     * Quantity sentinel. The name-based constructor raises anything below it to this value, so -5
     * becomes -1.
     */
    public static final int UNLIMITED = -1;

    public long _id;
    private String mName;
    private String mDescription;
    private long mTimeCreated;
    private long mTimeUpdated;
    private long mTimeLastClaimed;
    private int mClaimTotal;
    private int mQuantityAvailable;
    private int mCost;
    private String mIcon;
    private MissionIcon mMIcon;

    private boolean mIsCostIncrementing = false;
    private int mCostIncrement = 0;
    private long[] mTimesClaimed;

    private boolean mAddsToInventory = false;

    private String mCategory;

    /**
     * Copies every value as given, without clamping, and builds mMIcon from the same icon string.
     */
    public Reward(long id, String name, String description, long timeCreated, long timeUpdated,
                  long timeLastClaimed, int claimTotal, int quantityAvailable, int cost,
                  String icon, boolean isCostIncrementing, int costIncrement,
                  boolean addsToInventory, String category) {

        _id = id;
        mName = name;
        mDescription = description;
        mTimeCreated = timeCreated;
        mTimeUpdated = timeUpdated;
        mTimeLastClaimed = timeLastClaimed;
        mClaimTotal = claimTotal;
        mQuantityAvailable = quantityAvailable;
        mCost = cost;
        mIcon = icon;
        mMIcon = new MissionIcon(icon);
        mIsCostIncrementing = isCostIncrementing;
        mCostIncrement = costIncrement;
        mAddsToInventory = addsToInventory;
        mCategory = category;
    }

    /**
     * Clamps cost and cost increment to at least 0 and quantity to at least UNLIMITED; for
     * example, cost -3 becomes 0 and quantity -2 becomes -1. The id, times, claim total and
     * category keep their field defaults.
     */
    public Reward(String name, String description, int cost, int quantityAvailable,
                  String icon, boolean isCostIncrementing, int costIncrement, boolean addsToInventory) {

        mName = name;
        mDescription = description;
        mCost = (cost < 0) ? 0 : cost;
        mQuantityAvailable = (quantityAvailable < UNLIMITED) ? UNLIMITED : quantityAvailable;
        mIcon = icon;
        mMIcon = new MissionIcon(icon);
        mIsCostIncrementing = isCostIncrementing;
        mCostIncrement = (costIncrement < 0) ? 0 : costIncrement;
        mAddsToInventory = addsToInventory;
    }

    /**
     * Delegates to the full constructor with zero times and claim total, no cost increment, no
     * inventory and an empty category.
     */
    public Reward(long id, String name, String description, int quantityAvailable, int cost, String icon) {
        this(id, name, description, 0, 0, 0, 0, quantityAvailable, cost, icon,
                false, 0, false, "");
    }

    public long getId() {
        return _id;
    }

    public String getName() {

        return mName;
    }

    public String getDescription() {
        return mDescription;
    }

    public long getTimeCreated() {
        return mTimeCreated;
    }

    public long getTimeUpdated() {
        return mTimeUpdated;
    }

    public void setTimeUpdated(long timeUpdated) {
        mTimeUpdated = timeUpdated;
    }

    public Long getTimeLastClaimed() {
        return mTimeLastClaimed;
    }

    public void setTimeLastClaimed(long mTimeLastClaimed) {
        this.mTimeLastClaimed = mTimeLastClaimed;
    }

    public int getQuantityAvailable() {
        return mQuantityAvailable;
    }

    public void setQuantityAvailable(int mQuantityAvailable) {
        this.mQuantityAvailable = mQuantityAvailable;
    }

    public Integer getCost() {
        return mCost;
    }

    public String getIcon() {
        return mIcon;
    }

    public MissionIcon getMIcon() {
        return mMIcon;
    }

    public void setClaimTotal(int claimTotal) {
        mClaimTotal = claimTotal;
    }

    public Integer getClaimTotal() {
        return mClaimTotal;
    }

    @Override
    public String toString() {
        String string = "Name: " + mName + ", " +
                        "Cost: " + mCost + ", " +
                        "Quantity: " + mQuantityAvailable;
        return string;
    }

    public void setName(String name) {
        mName = name;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public void setCost(int cost) {
        mCost = cost;
    }

    public void setIcon(String icon) {
        mIcon = icon;
    }

    public boolean isCostIncrementing() {
        return mIsCostIncrementing;
    }

    public void setIsCostIncrementing(boolean costIncrementing) {
        mIsCostIncrementing = costIncrementing;
    }

    /**
     * The stored increment is kept while incrementing is off, so turning it back on restores the
     * earlier value. Until then, callers get 0.
     */
    public int getCostIncrement() {
        return (mIsCostIncrementing) ? mCostIncrement : 0;
    }

    /**
     * A negative increment is stored as 0.
     */
    public void setCostIncrement(int costIncrement) {
        mCostIncrement = (costIncrement < 0) ? 0 : costIncrement;
    }

    public boolean addsToInventory() {
        return mAddsToInventory;
    }

    public void setAddsToInventory(boolean addsToInventory) {
        mAddsToInventory = addsToInventory;
    }

    /**
     * Trims the name first, then compares it ignoring case against the R.string.all, R.string.none
     * and R.string.misc texts, and exactly against "all" and "none". On a match mCategory keeps
     * its old value; otherwise "  Health " is stored as "Health".
     */
    public void setCategory(Context context, String category) {
        // get rid of extraneous whitespace
        category = category.trim();

        if (category.toLowerCase().equals(context.getString(R.string.all).toLowerCase()) ||
            category.toLowerCase().equals(context.getString(R.string.none).toLowerCase()) ||
            category.toLowerCase().equals(context.getString(R.string.misc).toLowerCase()) ||
            category.equals("all") || category.equals("none")) {
            // reserved category names are ignored

        } else {
            // set the category
            mCategory = category;
        }
    }

    public String getCategory() {
        return mCategory;
    }
}
