package com.talvefen.liferpgmissions;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.RemoteViews;

/**
 * The mission stack widget. Its cards come from MissionStackWidgetService, filtered by the options
 * saved in MissionStackWidgetConfigureActivity; tapping a card opens StackWidgetActionsActivity.
 */
public class MissionStackWidget extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		for (int appWidgetId : appWidgetIds) {
			updateAppWidget(context, appWidgetManager, appWidgetId);
		}
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		// The widget's stored filters go with it.
		for (int appWidgetId : appWidgetIds) {
			MissionStackWidgetConfigureActivity.deleteCheckBoxPref(context, appWidgetId, MissionStackWidgetConfigureActivity.DUE_TODAY);
			MissionStackWidgetConfigureActivity.deleteCheckBoxPref(context, appWidgetId, MissionStackWidgetConfigureActivity.OVERDUE);
			MissionStackWidgetConfigureActivity.deleteCheckBoxPref(context, appWidgetId, MissionStackWidgetConfigureActivity.DUE_TOMORROW);
		}
	}

	static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
		// The widget id goes into the data URI too, so each widget gets its own factory.
		Intent serviceIntent = new Intent(context, MissionStackWidgetService.class);
		serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		serviceIntent.setData(Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME)));

		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.mission_stack_widget);
		views.setRemoteAdapter(R.id.missionStackView, serviceIntent);
		views.setEmptyView(R.id.missionStackView, R.id.missionStackEmptyView);

		// Each card fills in its mission id ("com.talvefen.liferpgmissions.stackWidgetItemId"),
		// so the template must stay mutable.
		Intent actionsIntent = new Intent(context, StackWidgetActionsActivity.class);
		actionsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		int flags = PendingIntent.FLAG_UPDATE_CURRENT;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
			flags |= PendingIntent.FLAG_MUTABLE;
		views.setPendingIntentTemplate(R.id.missionStackView,
				PendingIntent.getActivity(context, appWidgetId, actionsIntent, flags));

		appWidgetManager.updateAppWidget(appWidgetId, views);
		appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.missionStackView);
	}
}
