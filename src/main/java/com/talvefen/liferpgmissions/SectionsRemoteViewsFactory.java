/*
 * Supplies the rows of the sections access widget: onCreate reads the widget sections once through
 * Utils.getWidgetSections. getViewAt builds each row from sections_access_widget_item with the
 * section title and an icon fetched through Picasso. When fetching throws, the title's first
 * letter shows instead. Tapping a row sends the section id through a fill-in intent. Row positions
 * double as ids, and there is a single view type.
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

class SectionsRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {

    private Context mContext;
    /**
     * Initialised empty so the count is 0 until onCreate loads the sections.
     */
    private ArrayList<WidgetSection> mSections = new ArrayList<WidgetSection>();
    private int mAppWidgetId;

    public SectionsRemoteViewsFactory(Context context, Intent intent) {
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
                R.layout.sections_access_widget_item);
        final WidgetSection section = mSections.get(position);
        rv.setTextViewText(R.id.sectionNameTextView, section.mTitle);
        try {
            // The blocking get() is acceptable because the host calls getViewAt on a background
            // thread rather than the main thread.
            Bitmap bmp = Picasso.with(mContext).load(section.mIcon).get();
            rv.setImageViewBitmap(R.id.sectionIconImageView, bmp);
            rv.setViewVisibility(R.id.sectionIconImageView, View.VISIBLE);
        } catch (IOException e) {
            e.printStackTrace();
            rv.setTextViewText(R.id.sectionNoIconTextView, section.mTitle.substring(0,1));
            rv.setViewVisibility(R.id.sectionNoIconTextView, View.VISIBLE);
        }

        Intent i = new Intent();
        // The fill-in intent carries only the section id and is merged into the widget's click
        // template for the row background.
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
