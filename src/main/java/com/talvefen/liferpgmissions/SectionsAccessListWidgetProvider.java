/*
 * Builds each list widget from the grid widget's shared views, passing only its own layout and row
 * service.
 */
package com.talvefen.liferpgmissions;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

/**
 * The sections access widget (list): one row per section, through SectionsAccessListService.
 */
public class SectionsAccessListWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Every widget id gets an identical view tree, since no per-widget data goes into it.
        for (int appWidgetId : appWidgetIds)
            appWidgetManager.updateAppWidget(appWidgetId, SectionsAccessWidgetProvider.getSectionsViews(
                    context, R.layout.sections_access_list_widget, SectionsAccessListService.class));
    }
}
