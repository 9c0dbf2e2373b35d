/*
 * Supplies the rows of the sections list widget. onCreate reads the widget sections once through
 * Utils.getWidgetSections. getViewAt turns each section into a row with its title and an icon
 * loaded with Picasso, or the title's first letter if loading fails. Each row also gets a fill-in
 * intent carrying the section id. Ids are row positions, and one row layout is used.
 */
package com.talvefen.liferpgmissions;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;

class SectionsListRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {

    private Context mContext;
    /**
     * Starts empty so getCount returns 0 if asked before onCreate.
     */
    private ArrayList<WidgetSection> mSections = new ArrayList<WidgetSection>();
    private int mAppWidgetId;

    public SectionsListRemoteViewsFactory(Context context, Intent intent) {
        mContext = context;
        mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
    }

    @Override
    public void onCreate() {
        mSections = Utils.getWidgetSections(mContext);
    }

    @Override
    public void onDataSetChanged() {}

    @Override
    public void onDestroy() {
    }

    @Override
    public int getCount() {
        return mSections.size();
    }

    @Override
    public RemoteViews getViewAt(int position) {
        RemoteViews rv = new RemoteViews(mContext.getPackageName(),
                R.layout.sections_access_list_widget_item);
        final WidgetSection section = mSections.get(position);
        rv.setTextViewText(R.id.sectionNameTextView, section.mTitle);
        try {
            // get() blocks until the image is loaded, which getViewAt allows because the widget
            // host calls it off the main thread.
            Bitmap bmp = Picasso.with(mContext).load(section.mIcon).get();
            rv.setImageViewBitmap(R.id.sectionIconImageView, bmp);
            rv.setViewVisibility(R.id.sectionIconImageView, View.VISIBLE);
        } catch (IOException e) {
            e.printStackTrace();
            rv.setTextViewText(R.id.sectionNoIconTextView, section.mTitle.substring(0,1));
            rv.setViewVisibility(R.id.sectionNoIconTextView, View.VISIBLE);
        }

        Intent i = new Intent();
        // Only the section id is set here; the widget's pending-intent template supplies the rest
        // when the row background is tapped.
        i.putExtra("com.talvefen.liferpgmissions.EXTRA_SECTION", section.mSectionId);
        rv.setOnClickFillInIntent(R.id.rowBackground, i);
        return rv;
    }

    @Override
    public RemoteViews getLoadingView() {
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

}
