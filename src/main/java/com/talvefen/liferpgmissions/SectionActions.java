/*
 * Callbacks a section implements for adding items, back presses and database changes.
 */
package com.talvefen.liferpgmissions;

public interface  SectionActions {
    public boolean addsItem();
    public boolean onBackPressed();
    public void addItem();
    public void onDatabaseChanged();
}
