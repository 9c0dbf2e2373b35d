/*
 * Shows a dialog with a searchable grid of mission icons read from the "icons" assets folder and
 * reports the tapped icon to the hosting activity. onCreateDialog builds the view and starts
 * loadMissionIcons. Its background task lists the asset names and keeps those that contain the
 * current filter text, then wraps them in an IconAdapter on the main thread. Text edits store the
 * filter in mIconFilterText and, once the adapter exists, pass it to the adapter's filter, so text
 * typed during loading is still applied when the icons arrive. A tap hides the keyboard, dismisses
 * the dialog and calls onMissionIconSelected with the mission id taken from the arguments.
 */
package com.talvefen.liferpgmissions;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.appcompat.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * Dialog for choosing a icon for the mission.
 */
public class MissionIconSelectDialogFragment extends DialogFragment {

    /**
     * Argument key for the dialog title; a blank or missing title leaves the dialog without one.
     */
    public static final String DATA_KEY_DIALOG_TITLE = "iconSelectDialogTitle";
    public static final String ICON_KEY_MISSION_ID = "selectIconMissionId";
    private static final String ASSETS_MISSION_ICONS_PATH = "icons";
    Activity mContext;
    GridView mIconGridView;
    IconAdapter mIconAdapter;
    ArrayList <MissionIcon> mMissionIcons;
    EditText mIconFilteringEditText;
    /**
     * Latest filter text, written on the main thread by the text watcher and read by the
     * background loader, hence volatile; it starts empty so the first load keeps every icon.
     */
    volatile String mIconFilterText = "";
    long mMissionId;

    /**
     * Puts the title and mission id into the fragment arguments so onCreateDialog can read them
     * back, also after the fragment is recreated.
     */
    public static MissionIconSelectDialogFragment newInstance(long missionId, String missionTitle){
        MissionIconSelectDialogFragment missionIconSelectDialogFragment = new MissionIconSelectDialogFragment();

        Bundle arguments = new Bundle();
        arguments.putString(DATA_KEY_DIALOG_TITLE, missionTitle);
        arguments.putLong(ICON_KEY_MISSION_ID, missionId);
        missionIconSelectDialogFragment.setArguments(arguments);

        return missionIconSelectDialogFragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        super.onCreateDialog(savedInstanceState);

        mContext = getActivity();
        AlertDialog.Builder iconSelectDialog = new AlertDialog.Builder(mContext);

        LayoutInflater inflater = mContext.getLayoutInflater();
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View dialogView = inflater.inflate(R.layout.dialog_icon_select, null);
        iconSelectDialog.setView(dialogView);

        mIconGridView = (GridView) dialogView.findViewById(R.id.iconGridView);

        mMissionIcons = new ArrayList<>();

        // Loading starts before the filter box and its listener exist; the loader only reads
        // mIconFilterText, which still holds its empty default at this point.
        loadMissionIcons();
        mIconFilteringEditText = (EditText) dialogView.findViewById(R.id.iconsFilterEditText);
        mIconFilteringEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Keeps the text as it is after this edit, for the name match in
                // loadMissionIcons.
                mIconFilterText = charSequence.toString();
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // To filter images on EditText change
                if (mIconAdapter != null) {
                    // Until the background load finishes, mIconAdapter is null and this is
                    // skipped; onPostExecute then applies the stored mIconFilterText instead.
                    mIconAdapter.getFilter().filter(editable.toString());
                }
            }
        });


        TextView noIcon = (TextView) dialogView.findViewById(R.id.iconGridViewEmptyText);
        // The empty text shows while the grid has no adapter yet or the filter leaves no icons.
        mIconGridView.setEmptyView(noIcon);

        mIconGridView.setFocusable(false);
        mIconGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Hide the keyboard
                InputMethodManager inputMethodManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputMethodManager.isActive()) {
                    inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                dismiss();

                // Notify the parent activity of selected item
                OnMissionIconSelectedListener parentActivity = (OnMissionIconSelectedListener) mContext;
                MissionIcon missionIcon = (MissionIcon) parent.getAdapter().getItem(position);
                parentActivity.onMissionIconSelected(mMissionId, missionIcon);
            }
        });

        iconSelectDialog.setNegativeButton(R.string.fragment_dialog_mission_select_icon_cancel, null);

        String title = getArguments().getString(DATA_KEY_DIALOG_TITLE, "");
        if(StringUtils.isNotBlank(title)) {
            iconSelectDialog.setTitle(title);
        }

        // A missing id reads as 0; it is used only later, when an icon is tapped.
        mMissionId = getArguments().getLong(ICON_KEY_MISSION_ID);


        // Create the AlertDialog from the Builder
        return iconSelectDialog.create();
    }

    private void loadMissionIcons() {
        new AsyncTask<Void, Void, ArrayList<MissionIcon>>(){

            @Override
            protected ArrayList<MissionIcon> doInBackground(Void... voids) {
                String[] assets = null;
                ArrayList <MissionIcon> missionIcons = new ArrayList<>();
                try {
                    assets = mContext.getAssets().list(ASSETS_MISSION_ICONS_PATH);
                    String filterText = mIconFilterText;
                    // Only load the required images
                    for(String asset : assets){
                        // An empty filter matches every asset; otherwise the test is a
                        // case-insensitive substring match, so the filter "star" keeps
                        // "Star_gold.png" but drops "sun.png".
                        if(filterText.matches("")
                                || asset.toLowerCase(Locale.getDefault())
                                .contains(filterText.toLowerCase(Locale.getDefault()))){
                            missionIcons.add(new MissionIcon(asset, ASSETS_MISSION_ICONS_PATH));
                        }
                    }
                } catch (IOException e) {
                    // If the folder can't be listed, no icons are added and an empty list is
                    // returned, leaving the grid on its empty view.
                    e.printStackTrace();
                }

                return missionIcons;
            }

            @Override
            protected void onPostExecute(ArrayList<MissionIcon> missionIcons) {
                super.onPostExecute(missionIcons);
                mMissionIcons.addAll(missionIcons);

                mIconAdapter = new IconAdapter(mContext, R.layout.icon_grid_item, mMissionIcons);

                mIconGridView.setAdapter(mIconAdapter);
                mIconAdapter.notifyDataSetChanged();
                // Applying the latest filter again covers text typed while the icons were loading,
                // because the watcher could not filter without an adapter then.
                mIconAdapter.getFilter().filter(mIconFilterText);
            }
        }.execute();
    }

    public interface  OnMissionIconSelectedListener {
        public void onMissionIconSelected(long missionId, MissionIcon missionIcon);
    }
}
