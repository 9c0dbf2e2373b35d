/*
 * Holds a widget section's resolved title text, an asset icon URI built from a bare file name, and
 * its id.
 */
package com.talvefen.liferpgmissions;

import android.content.Context;

class WidgetSection {

    String mTitle;
    String mIcon;
    int mSectionId;

    public WidgetSection(Context context, int titleId, String iconFileName, int sectionId){
        mTitle = context.getString(titleId);
        mIcon = "file:///android_asset/icons/" + iconFileName + ".png";
        mSectionId = sectionId;
    }

}
