package com.talvefen.liferpgmissions;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.appcompat.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

/**
 * A dialog that contains a EditText and a ListView.
 * The ListView is initially filled with the all Missions.
 * The list of Missions being shown gets updated as the user types in the EditText.
 */
public class MissionSelectDialogFragment extends DialogFragment {

    public static final int REQUEST_SELECT_MISSION = 1;
    /**
     * This is the result code passed to the target fragment's onActivityResult on selection.
     */
    public static final int RESULT_USER_SELECTED_MISSION = 1;
    public static final String KEY_SELECTED_MISSION_ID = "selectedMissionId";
    public static final String KEY_SELECTED_MISSION_TITLE = "selectedMissionTitle";
    SimpleCursorAdapter mMissionsAdapter;
    ListView mMissionsListView;
    Cursor mMissionsCursor;
    DatabaseAdapter mDatabaseAdapter;


    /**
     * Callers must call setTargetFragment, because a click delivers its result through
     * getTargetFragment().
     */
    public static MissionSelectDialogFragment newInstance(String title) {
        MissionSelectDialogFragment frag = new MissionSelectDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        frag.setArguments(args);
        return frag;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String title = getArguments().getString("title");

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder missionSelectDialog = new AlertDialog.Builder(getActivity());

        // Get the layout inflater
        View missionSelectLayout = getActivity().getLayoutInflater().inflate(R.layout.dialog_parent_selector, null);
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        missionSelectDialog.setView(missionSelectLayout);

        mDatabaseAdapter = new DatabaseAdapter(getActivity());
        mDatabaseAdapter.open();

        EditText missionFilterEditText = (EditText) missionSelectLayout.findViewById(R.id.parentMissionFilterEditText);
        missionFilterEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean b) {
            }
        });
        missionFilterEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every change queries the database again and replaces the adapter with one on a
                // new cursor.
                loadMissions(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        mMissionsListView = (ListView) missionSelectLayout.findViewById(R.id.parentMissionFilterListView);
        // The first load uses an empty filter. It must come after mMissionsListView is assigned,
        // because loadMissions sets the adapter on it.
        loadMissions("");



        mMissionsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Move the cursor to the clicked row
                mMissionsCursor = (Cursor) mMissionsAdapter.getItem(position);
                // getItem returns the adapter's cursor moved to the clicked row.
                String missionTitle = mMissionsCursor
                        .getString(mMissionsCursor.getColumnIndex("title"));
                long missionId = mMissionsCursor
                        .getLong(mMissionsCursor.getColumnIndex("_id"));

                // This is the adapter's own cursor, so the list cannot be read after this point.
                // The dialog is dismissed right below.
                mMissionsCursor.close();
                // Return the values
                Intent i = getActivity().getIntent();
                // The extras are written into the activity's own intent, which is then passed as
                // the result data.
                i.putExtra(KEY_SELECTED_MISSION_ID, missionId);
                i.putExtra(KEY_SELECTED_MISSION_TITLE, missionTitle);
                // The result goes straight to the target fragment with the request code it was
                // registered under.
                getTargetFragment().onActivityResult(getTargetRequestCode(), RESULT_USER_SELECTED_MISSION, i);
                dismiss();
            }
        });

        missionSelectDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

            }
        });

        missionSelectDialog.setTitle(title);

        return missionSelectDialog.create();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Loads the missions to be displayed in the List View
     *
     * @param textFilter text the missions are filtered by
     */
    protected void loadMissions(String textFilter) {
        // The cursor needs an "_id" column for CursorAdapter, and its "title" and "description"
        // columns fill text1 and text2.
        Cursor oldCursor = mMissionsCursor;
        mMissionsCursor = mDatabaseAdapter.getFilteredMissions(textFilter);
        mMissionsAdapter = new SimpleCursorAdapter(getActivity(),
                android.R.layout.simple_list_item_2,
                mMissionsCursor,
                new String[]{"title", "description"},
                new int[]{android.R.id.text1, android.R.id.text2},
                SimpleCursorAdapter.FLAG_AUTO_REQUERY);
        mMissionsListView.setAdapter(mMissionsAdapter);
        if (oldCursor != null && oldCursor != mMissionsCursor) {
            oldCursor.close();
        }
    }
}
