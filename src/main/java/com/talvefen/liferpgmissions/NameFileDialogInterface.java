/*
 * Callback for reporting a file name chosen in a dialog.
 */
package com.talvefen.liferpgmissions;

public interface NameFileDialogInterface {

    void onReturnFileName(String returnFileName);

}
