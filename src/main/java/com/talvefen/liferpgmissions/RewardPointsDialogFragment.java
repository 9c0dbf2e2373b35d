/*
 * A dialog lets the user choose a mission's reward points with a circular SeekArc capped at
 * SEEK_RANGE, plus and minus buttons, and a text field that can hold larger amounts. The arc's
 * change listener copies each progress value into the text field, so the field holds the amount
 * that the buttons and the OK button read. When newInstance is given a positive mission id,
 * onCreateDialog loads that mission and shows its points. On OK the amount goes to a target
 * fragment registered with REQUEST_REWARD, or else the loaded mission is saved and the hosting
 * activity is told; either receiver must implement OnRewardSelectedListener.
 */
package com.talvefen.liferpgmissions;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.triggertrap.seekarc.SeekArc;

public class RewardPointsDialogFragment extends DialogFragment {

    /**
     * Target request code that makes OK report to the target fragment without writing the mission
     * to the database.
     */
    public static final int REQUEST_REWARD = 1;

    private static final String ARG_MISSION_ID = "missionId";
    /**
     * Arc maximum; at or above it the plus and minus buttons edit the text field instead of moving
     * the arc.
     */
    private static final int SEEK_RANGE = 100;
    private String TAG = "RewardDialogFragment";

    /**
     * Stays 0 when no arguments were set, and any value of 0 or below leaves mMission null.
     */
    private long mMissionId;
    private Mission mMission;
    private SeekArc mSeekArc;
    private EditText mRewardEditText;
    private DatabaseAdapter mDatabaseAdapter;

    /**
     * The id is kept in the arguments bundle so onCreate can read it back, even after the fragment
     * is recreated.
     */
    public static RewardPointsDialogFragment newInstance(long missionId) {
        RewardPointsDialogFragment fragment = new RewardPointsDialogFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_MISSION_ID, missionId);
        fragment.setArguments(args);
        return fragment;
    }

    public RewardPointsDialogFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mMissionId = getArguments().getLong(ARG_MISSION_ID);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        mDatabaseAdapter = new DatabaseAdapter(getActivity());
        // The same open adapter loads the mission below and saves it when OK is pressed.
        mDatabaseAdapter.open();

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.fragment_dialog_reward_points_edit, null);

        mRewardEditText = (EditText) view.findViewById(R.id.rewardEditText);
        // Appending rather than setting text leaves the cursor after the digits.
        mRewardEditText.append(String.valueOf(0));
        mRewardEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.clearFocus();
                v.requestFocus();
            }
        });
        mRewardEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);

        mSeekArc = (SeekArc) view.findViewById(R.id.rewardSeekArc);
        mSeekArc.setMax(SEEK_RANGE);

        ImageButton decrementButton = (ImageButton) view.findViewById(R.id.decrementProgressButton);
        decrementButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Below the arc's range the typed amount is stepped through the arc, so typing 50
                // while the arc shows 20 and pressing minus gives 49.
                int currentProgress = getReward();
                // Values beyond the arc's range are edited directly in the text field
                if(currentProgress >= mSeekArc.getMax()) {
                    mRewardEditText.setText("");
                    mRewardEditText.append(String.valueOf(--currentProgress));
                } else {
                    mSeekArc.setProgress(currentProgress - 1);
                }

            }
        });

        ImageButton incrementButton = (ImageButton) view.findViewById(R.id.incrementProgressButton);
        incrementButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int currentProgress = getReward();
                // For example, text 100 with max 100 becomes 101 directly, while text 99 moves the
                // arc to 100 and its listener writes 100.
                if(currentProgress >= mSeekArc.getMax()) {
                    mRewardEditText.setText("");
                    mRewardEditText.append(String.valueOf(++currentProgress));
                } else {
                    mSeekArc.setProgress(currentProgress + 1);
                }
            }
        });

        mSeekArc.setOnSeekArcChangeListener(new SeekArc.OnSeekArcChangeListener() {
            @Override
            public void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser) {
                // Clearing and then appending replaces the text and keeps the cursor at the end.
                mRewardEditText.setText("");
                mRewardEditText.append(String.valueOf(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekArc seekArc) {

            }

            @Override
            public void onStopTrackingTouch(SeekArc seekArc) {

            }
        });

        String title = getString(R.string.set_reward_points);
        if(mMissionId > 0) {
            mMission = mDatabaseAdapter.getMission(mMissionId);
            // This also fills the text field through the arc's listener.
            mSeekArc.setProgress(mMission.getRewardPoints());
            // An amount above the arc's maximum is written straight into the field so the stored
            // value is shown as it is.
            if(mMission.getRewardPoints() > mSeekArc.getMax()) {
                mRewardEditText.setText("");
                mRewardEditText.append(String.valueOf(mMission.getRewardPoints()));
            }
            title = mMission.getTitle();
        }

        builder.setTitle(title)
                .setView(view)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        String rewardString = mRewardEditText.getText().toString();
                        // An empty field counts as 0, as in getReward.
                        if(rewardString.isEmpty())
                            rewardString = "0";
                        int rewardPts = Integer.valueOf(rewardString);

                        // The target fragment receives mMission unchanged, which is null when no
                        // mission id was given.
                        if(getTargetRequestCode() == REQUEST_REWARD) {
                            ((OnRewardSelectedListener) getTargetFragment())
                                    .onRewardSelected(mMission, rewardPts);
                        } else {
                            // Without a loaded mission nothing is saved, and the activity gets a
                            // null mission with the chosen points.
                            if(mMission != null) {
                                mMission.setRewardPoints(rewardPts);
                                mMission.setTimeUpdated(System.currentTimeMillis());
                                mDatabaseAdapter.editMission(mMission);
                            }
                            ((OnRewardSelectedListener) getActivity())
                                    .onRewardSelected(mMission, rewardPts);

                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null);

        return builder.create();
    }

    /**
     * Reads the amount currently in the field, treating empty as 0, so the buttons step from a
     * typed value.
     */
    private int getReward() {
        String rewardString = mRewardEditText.getText().toString();
        if(rewardString.isEmpty()) {
            rewardString = "0";
        }
        return Integer.valueOf(rewardString);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Implemented by the target fragment or the activity, depending on which path the OK button
     * takes.
     */
    public interface OnRewardSelectedListener {
        void onRewardSelected(Mission mission, int rewardPoints);
    }
}
