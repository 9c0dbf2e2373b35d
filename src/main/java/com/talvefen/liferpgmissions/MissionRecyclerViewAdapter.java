/*
 * Shows a list of missions in a RecyclerView as simple rows of title and description. The list is
 * held by reference, so callers that change it must notify the adapter before the rows refresh.
 */
package com.talvefen.liferpgmissions;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class MissionRecyclerViewAdapter extends RecyclerView.Adapter<MissionRecyclerViewAdapter.ViewHolder> {
    ArrayList<Mission> mMissions;

    public MissionRecyclerViewAdapter(ArrayList<Mission> missions) {
        mMissions = missions;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false because RecyclerView attaches the row itself. The parent is still
        // passed so the row's layout parameters apply.
        View view = layoutInflater.inflate(R.layout.simple_missions_row, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        final Mission mission = mMissions.get(position);
        viewHolder.missionTitle.setText(mission.getTitle());
        viewHolder.missionDescription.setText(mission.getDescription());
    }

    @Override
    public int getItemCount() {
        return mMissions.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView missionTitle;
        TextView missionDescription;

        /**
         * Looks up both text views once per row view, so binding does not repeat findViewById.
         */
        public ViewHolder(View itemView) {
            super(itemView);

            missionTitle = (TextView) itemView.findViewById(R.id.missionTitleText);
            missionDescription = (TextView) itemView.findViewById(R.id.missionDescriptionText);
        }
    }
}
