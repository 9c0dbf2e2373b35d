/*
 * Three theme variants: dialog, activity, and dialog without action bar.
 */
package com.talvefen.liferpgmissions;

public enum ThemeType {
    DIALOG,
    ACTIVITY,
    DIALOG_NO_ACTION_BAR
}
