/*
 * Represents a mission icon that is either a PNG file name under the bundled icon assets or a
 * short emoji string, and loads it into an ImageView through Picasso with a text placeholder.
 * getIconPath uses isEmoji to choose between the two, and loadObjectIcon branches on whether that
 * path ends in ".png".
 */
package com.talvefen.liferpgmissions;

import android.content.Context;
import android.content.res.Resources;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

public class MissionIcon {
    public static final String PATH_ASSET_ICONS = "file:///android_asset/icons/";
    private static final String ICON_EXTENSION_PNG = ".png";

    private String mFilename;
    private String mPath = "";

    public MissionIcon(String filename) {
        mFilename = filename;
    }

    public MissionIcon(String filename, String path) {
        mFilename = filename;
        mPath = path;
    }

    public String getFilename() {
        return mFilename;
    }

    public String getName() {
        // "run.png" gives "run", while a name without the suffix, such as an emoji, gives an empty
        // string.
        return mFilename.endsWith(ICON_EXTENSION_PNG) ? mFilename.substring(0, mFilename.length() - ICON_EXTENSION_PNG.length()) : "";
    }

    public String getPath() {
        return mPath;
    }

    public String getIconPath() {
        return isEmoji() ? mFilename : PATH_ASSET_ICONS + mFilename;
    }

    public boolean isEmoji() {
        if(mFilename != null && !mFilename.trim().isEmpty()) {
            char c = this.mFilename.charAt(0);
            //TODO: Improvise more. May not always work.
            int typeOfChar = Character.getType(c);
            // Emoji usually start with a symbol character or a surrogate half. The cap of 4 counts
            // UTF-16 units, so a single surrogate-pair emoji of 2 units passes. Null or blank
            // names count as not emoji.
            return (typeOfChar == Character.OTHER_SYMBOL || typeOfChar == Character.SURROGATE) && mFilename.length() <= 4;
        } else {
            return false;
        }
    }

    public static void loadObjectIcon(final Context context, MissionIcon missionIcon, ImageView imageView, String title) {
        String iconPath = missionIcon.getIconPath();
        if(iconPath.endsWith(ICON_EXTENSION_PNG)) {
            imageView.setPadding(0, 0, 0, 0);
            Resources resources = context.getResources();
            // The title's first character, or "?" for a blank title, is shown while loading and if
            // the asset fails.
            TextDrawable td = new TextDrawable(resources, title.trim().isEmpty() ? "?" : title.substring(0, 1), 1, 48);
            Picasso.with(context).load(iconPath).error(td).placeholder(td).into(imageView, new Callback() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onError() {

                }
            });
        } else {
            Resources resources = context.getResources();
            // For paths without ".png", the placeholder shows the emoji itself, or else the
            // title's first character.
            TextDrawable td = new TextDrawable(resources, missionIcon.isEmoji() ? missionIcon.getFilename() : (title.trim().isEmpty() ? "?" : title.substring(0, 1)), 1, 48);
            Picasso.with(context).load(iconPath).placeholder(td).into(imageView);
        }
    }
}
