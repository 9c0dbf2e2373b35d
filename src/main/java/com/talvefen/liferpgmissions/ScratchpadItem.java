/*
 * Holds one scratchpad line's text and an id taken from a static counter. Every construction
 * increments that counter, so items created in one process get distinct ids, even after their text
 * is edited.
 */
package com.talvefen.liferpgmissions;

public class ScratchpadItem {
    String mScratchpadItemText;
    static long mId = 0; // Used to identify specific items in the RecyclerViewAdapter
    long mScratchpadItemId;

    public ScratchpadItem(String str) {
        this.mScratchpadItemText = str;
        mScratchpadItemId = mId++;
    }

    public void setText(String str) {
        this.mScratchpadItemText = str;
    }

    @Override
    public String toString() {
        return this.mScratchpadItemText;
    }

    public long getId() {
        return this.mScratchpadItemId;
    }
}
