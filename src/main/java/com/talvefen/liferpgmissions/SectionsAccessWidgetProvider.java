package com.talvefen.liferpgmissions;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;

/**
 * The sections access widget (grid): one cell per section from Utils.getWidgetSections, through
 * SectionsAccessService. A tap opens MainActivity at that section.
 */
public class SectionsAccessWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds)
            appWidgetManager.updateAppWidget(appWidgetId, getSectionsViews(context,
                    R.layout.sections_access_widget, SectionsAccessService.class));
    }

    /**
     * The grid and the list widget share this: the collection view (id sectionsCollectionView)
     * gets its rows from the service, and each row fills in its section id
     * ("com.talvefen.liferpgmissions.EXTRA_SECTION") on the MainActivity intent.
     */
    static RemoteViews getSectionsViews(Context context, int layoutId, Class<?> serviceClass) {
        RemoteViews views = new RemoteViews(context.getPackageName(), layoutId);
        views.setRemoteAdapter(R.id.sectionsCollectionView, new Intent(context, serviceClass));

        Intent sectionIntent = new Intent(context, MainActivity.class);
        sectionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            flags |= PendingIntent.FLAG_MUTABLE;
        views.setPendingIntentTemplate(R.id.sectionsCollectionView,
                PendingIntent.getActivity(context, 0, sectionIntent, flags));
        return views;
    }
}
