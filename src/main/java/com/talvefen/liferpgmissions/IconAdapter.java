/*
 * Backs the icon grid: each cell shows an icon's name and loads its image from the app's icons
 * asset folder, and a name filter narrows the shown list. The constructor keeps a full copy of the
 * icons. The list handed to the base adapter is the one the filter clears and refills, so the
 * grid's counts and positions follow the latest filter result.
 */
package com.talvefen.liferpgmissions;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class IconAdapter extends ArrayAdapter<MissionIcon> {

    private Context mContext;
    private int mLayoutResourceId;
    /**
     * This is the same list object passed to the base adapter, and from the dialog it is also the
     * dialog's own icon list, so clearing and refilling it changes what the grid counts and
     * returns for each position.
     */
    private ArrayList<MissionIcon> mCurrentMissionIcons;
    /**
     * This unfiltered copy is made at construction, and every filter pass searches it rather than
     * the shown list.
     */
    private ArrayList<MissionIcon> mAllMissionIcons;
    private Filter mIconFilter;

    public IconAdapter(Context context, int layoutResourceId, ArrayList<MissionIcon> missionIcons) {
        super(context, layoutResourceId, missionIcons);
        this.mContext = context;
        this.mLayoutResourceId = layoutResourceId;
        this.mAllMissionIcons = new ArrayList<>(missionIcons);
        this.mCurrentMissionIcons = missionIcons;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolder holder;

        if (row == null) {
            // The context must be an Activity, or this cast fails.
            LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
            row = inflater.inflate(mLayoutResourceId, parent, false);
            holder = new ViewHolder();
            holder.iconImage = (ImageView) row.findViewById(R.id.gridIcon);
            holder.iconTitleText = (TextView) row.findViewById(R.id.iconTitle);
            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }

        MissionIcon missionIcon = mCurrentMissionIcons.get(position);
        holder.iconTitleText.setText(missionIcon.getName());
        // The path is fixed to the icons asset folder, so the filename must be relative to it.
        Picasso.with(mContext).load("file:///android_asset/icons/" + missionIcon.getFilename()).into(holder.iconImage);
        return row;
    }

    @Override
    public Filter getFilter() {
        if (mIconFilter != null) {
            return mIconFilter;
        }
        mIconFilter = new Filter() {
            // Runs off the main thread and matches names by case-insensitive substring: query "OR"
            // keeps a name "Sword" and drops "Book". A null or empty query returns the full copy.
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                if (constraint == null || constraint.length() == 0) {
                    synchronized (this) {
                        filterResults.values = mAllMissionIcons;
                        filterResults.count = mAllMissionIcons.size();
                    }
                } else {
                    String query = constraint.toString().toLowerCase();
                    ArrayList<MissionIcon> tempResultList = new ArrayList<>();
                    for(MissionIcon missionIcon : mAllMissionIcons){
                        if(missionIcon.getName().toLowerCase().contains(query)){
                            tempResultList.add(missionIcon);
                        }
                    }
                    filterResults.values = tempResultList;
                    filterResults.count = tempResultList.size();
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the main thread. The full copy is a separate list, so this clear does
                // not empty the results about to be added back.
                mCurrentMissionIcons.clear();
                mCurrentMissionIcons.addAll((ArrayList<MissionIcon>) results.values);
                notifyDataSetChanged();
            }
        };
        return mIconFilter;
    }

    class ViewHolder {
        ImageView iconImage;
        TextView iconTitleText;
    }
}
