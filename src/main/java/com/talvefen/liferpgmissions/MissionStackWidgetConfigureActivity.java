/*
 * Lets the user choose, for each widget instance, which due-date groups the mission stack widget
 * shows: due today, overdue and due tomorrow. Each choice is stored as a boolean in the default
 * shared preferences, under a key built from a prefix, the widget id and a suffix. onCreate reads
 * the widget id from the launching intent, presets a cancelled result and loads earlier choices
 * into the checkboxes. The button listener saves the three flags, asks MissionStackWidget to
 * redraw that widget and returns the id with RESULT_OK. The static helpers are also called by the
 * widget's factory, so both sides build the same keys.
 */
package com.talvefen.liferpgmissions;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;

/**
 * The configuration screen for the {@link MissionStackWidget MissionStackWidget} AppWidget.
 */
public class MissionStackWidgetConfigureActivity extends Activity {

	public static final String PREFS_NAME = "com.talvefen.liferpgmissions.MissionStackWidget";
	/**
	 * Keys are this prefix, then the widget id, then a suffix; widget 42 with DUE_TODAY gives
	 * "appwidget_42_due_today".
	 */
	public static final String PREF_PREFIX_KEY = "appwidget_";

	public static final String DUE_TODAY = "_due_today";
	public static final String OVERDUE = "_overdue";
	public static final String DUE_TOMORROW = "_due_tomorrow";
	/**
	 * Stays INVALID_APPWIDGET_ID when the launching intent has no id, which makes onCreate finish
	 * at once.
	 */
	int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

	CheckBox mDueTodayCheckBox;
	CheckBox mOverdueCheckBox;
	CheckBox mDueTomorrowCheckBox;

	View.OnClickListener mOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			final Context context = MissionStackWidgetConfigureActivity.this;

			final boolean todayChecked = mDueTodayCheckBox.isChecked();
			final boolean overdueChecked = mOverdueCheckBox.isChecked();
			final boolean tomorrowChecked = mDueTomorrowCheckBox.isChecked();

			// Saved before the widget update below, so a reload of this widget's list reads the
			// new flags.
			saveCheckBoxPref(context, mAppWidgetId, DUE_TODAY, todayChecked);
			saveCheckBoxPref(context, mAppWidgetId, OVERDUE, overdueChecked);
			saveCheckBoxPref(context, mAppWidgetId, DUE_TOMORROW, tomorrowChecked);

			// It is the responsibility of the configuration activity to update the
			// app
			// widget
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			MissionStackWidget.updateAppWidget(context, appWidgetManager, mAppWidgetId);

			// Make sure we pass back the original appWidgetId
			Intent resultValue = new Intent();
			// The widget host needs the same id back in the result to match it to the widget being
			// placed.
			resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
			setResult(RESULT_OK, resultValue);
			finish();
		}
	};

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(LocaleHelper.onAttach(newBase));
	}


	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// Set first so that leaving by back or by the early finish below reports a cancelled
		// configuration.
		setResult(RESULT_CANCELED);
		setContentView(R.layout.mission_stack_widget_configure);
		mDueTodayCheckBox = findViewById(R.id.stackWidgetConfigurationOptionDueToday);
		mOverdueCheckBox = findViewById(R.id.stackWidgetConfigurationOptionOverdue);
		mDueTomorrowCheckBox = findViewById(R.id.stackWidgetConfigurationOptionDueTomorrow);
		findViewById(R.id.add_button).setOnClickListener(mOnClickListener);

		// Find the widget id from the intent.
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		}

		// If this activity was started with an intent without an app widget ID, finish with an error.
		if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			finish();
			return;
		}

		// A widget that was never configured has no keys yet, so every box starts unchecked.
		mDueTodayCheckBox.setChecked(loadCheckBoxPref(this, mAppWidgetId, DUE_TODAY));
		mOverdueCheckBox.setChecked(loadCheckBoxPref(this, mAppWidgetId, OVERDUE));
		mDueTomorrowCheckBox.setChecked(loadCheckBoxPref(this, mAppWidgetId, DUE_TOMORROW));
	}

	static void saveCheckBoxPref(Context context, int appWidgetId, String suffix, boolean value) {
		SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
		prefs.putBoolean(PREF_PREFIX_KEY + appWidgetId + suffix, value);
		// commit writes synchronously, so the value is stored before the widget update that
		// follows in the listener.
		prefs.commit();
	}

	static boolean loadCheckBoxPref(Context context, int appWidgetId, String suffix) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean(PREF_PREFIX_KEY + appWidgetId + suffix, false);
	}

	/**
	 * Removes one flag only; removing a widget's settings takes one call per suffix.
	 */
	static void deleteCheckBoxPref(Context context, int appWidgetId, String suffix) {
		SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
		prefs.remove(PREF_PREFIX_KEY + appWidgetId + suffix);
		prefs.commit();
	}
}
