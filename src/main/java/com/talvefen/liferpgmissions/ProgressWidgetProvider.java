/*
 * Fills each progress widget with the level, XP and level percentage cached in the default shared
 * preferences and with the reward points from the database profile. When nothing is cached, the
 * defaults are level 1, 0 XP and 0 percent. The database is read once per update, and that one
 * count is shared by every widget id in the call.
 */
package com.talvefen.liferpgmissions;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

/**
 * The progress widget: the level, XP and level progress that ProgressFragment caches in the
 * preferences, and the reward points from the database.
 */
public class ProgressWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        DatabaseAdapter databaseAdapter = new DatabaseAdapter(context);
        databaseAdapter.open();
        int rewardPoints = databaseAdapter.getProfileInt("rewardPoints");

        for (int appWidgetId : appWidgetIds) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.progress_widget);
            views.setTextViewText(R.id.progressWidgetLevelText, context.getString(R.string.level_indicator,
                    sp.getString(ProgressFragment.CACHE_DISPLAY_LEVEL, "1")));
            views.setTextViewText(R.id.progressWidgetXPText, context.getString(R.string.set_xp_counter,
                    sp.getString(ProgressFragment.CACHE_DISPLAY_XP, "0")));
            // The bar's maximum is 100, so the cached value works as a percentage: for example, 40
            // fills two fifths of the bar, with indeterminate mode off.
            views.setProgressBar(R.id.progressWidgetLevelProgressBar, 100,
                    sp.getInt(ProgressFragment.CACHE_PERCENTAGE_PROGRESS, 0), false);
            views.setTextViewText(R.id.progressWidgetRPText, context.getString(R.string.mission_reward_points_counter,
                    String.valueOf(rewardPoints)));
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }
}
