/*
 * Supplies the rows of the mission stack widget. onCreate opens a DatabaseAdapter and makes an
 * empty list. onDataSetChanged refills that list from the database, using the due-date flags the
 * configure activity saved for this widget id. It can also rewrite each mission's priority from
 * the user's energy, and it sorts the list by priority, highest first. getViewAt, getCount and
 * getItemId all read that cached list, so they reflect the latest refresh. Two global preferences
 * read during the refresh decide whether rows show an icon area and a priority color strip.
 */
package com.talvefen.liferpgmissions;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import androidx.core.content.ContextCompat;

import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.apache.commons.lang3.StringUtils;

/**
 * This class populates the stack widget's items
 */

public class MissionStackWidgetRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {
	private Context mContext;
	/**
	 * Filled only in onDataSetChanged; it is empty after onCreate and after onDestroy.
	 */
	private ArrayList<Mission> mMissionStackWidgetItems;
	private DatabaseAdapter mDatabaseAdapter;
	private int mAppWidgetId;
	private boolean mShowDueToday = false;
	private boolean mShowOverdue = false;
	private boolean mShowDueTomorrow = false;
	/**
	 * Defaults used until the first refresh overwrites them from preferences.
	 */
	private boolean mIsRowColoringEnabled = true, mIsIconEnabled = false;

	public MissionStackWidgetRemoteViewsFactory(Context context, Intent intent) {
		mContext = context;
		// Without the extra the id is INVALID_APPWIDGET_ID, and the flag lookups in
		// onDataSetChanged then find no keys and read false.
		mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
		                                  AppWidgetManager.INVALID_APPWIDGET_ID);
	}

	@Override
	public void onCreate() {
		mDatabaseAdapter = new DatabaseAdapter(mContext);
		mDatabaseAdapter.open();
		mMissionStackWidgetItems = new ArrayList<>();
	}

	@Override
	public RemoteViews getViewAt(int position) {
		// A position past the cached list gets the loading view, which is null, so the host uses
		// its default loading view.
		if (position >= getCount())
			return getLoadingView();

		RemoteViews rv = new RemoteViews(mContext.getPackageName(), R.layout.widget_item_mission);

		if (mMissionStackWidgetItems.size() == 0)
			return null;

		Mission missionRowItem = mMissionStackWidgetItems.get(position);

		rv.setTextViewText(R.id.stackWidgetMissionRowTitleText, missionRowItem.getTitle());
		rv.setTextViewText(R.id.stackWidgetMissionRowDescriptionText, missionRowItem.getDescription());

		final String missionTitle = missionRowItem.getTitle();
		String missionTitleFirstLetter;
		// Letter placeholder for the icon area: "Read book" gives "R", and a blank or null title
		// gives "?".
		if (StringUtils.isNotBlank(missionTitle)) {
			missionTitleFirstLetter = missionTitle.substring(0, 1);
		} else
			missionTitleFirstLetter = "?";

		// The letter is visible by default; it is replaced below only when icons are enabled and
		// the mission has an icon string.
		rv.setViewVisibility(R.id.stackWidgetNoMissionIconTextView, View.VISIBLE);
		rv.setTextViewText(R.id.stackWidgetNoMissionIconTextView, missionTitleFirstLetter);

		if (mIsIconEnabled) {
			try {
				final String iconEmojiString = missionRowItem.getIconFileName();
				if (iconEmojiString != null) {

					// Names ending in ".png" are loaded from the app's icons asset folder;
					// Picasso's get() loads the bitmap synchronously. Any other non-null string is
					// shown as emoji text.
					if (iconEmojiString.endsWith(".png")) {

						Bitmap bitmap = Picasso.with(mContext).load("file:///android_asset/icons/" + iconEmojiString).get();

						rv.setViewVisibility(R.id.stackWidgetNoMissionIconTextView, View.GONE);
						rv.setViewVisibility(R.id.stackWidgetMissionEmojiTextView, View.GONE);
						rv.setViewVisibility(R.id.stackWidgetMissionIconImage, View.VISIBLE);
						rv.setImageViewBitmap(R.id.stackWidgetMissionIconImage, bitmap);

					} else {// It's an emoji
						rv.setViewVisibility(R.id.stackWidgetNoMissionIconTextView, View.GONE);
						rv.setViewVisibility(R.id.stackWidgetMissionIconImage, View.GONE);
						rv.setViewVisibility(R.id.stackWidgetMissionEmojiTextView, View.VISIBLE);

						rv.setTextViewText(R.id.stackWidgetMissionEmojiTextView, iconEmojiString);
					}
				}

			} catch (IOException exception) {
				// If the image fails to load, the row falls back to the letter placeholder.
				rv.setViewVisibility(R.id.stackWidgetMissionIconImage, View.GONE);
				rv.setViewVisibility(R.id.stackWidgetMissionEmojiTextView, View.GONE);
				rv.setViewVisibility(R.id.stackWidgetNoMissionIconTextView, View.VISIBLE);
			}
		} else {
			// With icons disabled, all three views are hidden, so the letter is not shown either.
			rv.setViewVisibility(R.id.stackWidgetMissionEmojiTextView, View.GONE);
			rv.setViewVisibility(R.id.stackWidgetNoMissionIconTextView, View.GONE);
			rv.setViewVisibility(R.id.stackWidgetMissionIconImage, View.GONE);
		}

		if (mIsRowColoringEnabled) {
			ColorInterpolator colorInterpolator = new ColorInterpolator();
			colorInterpolator.setStartColor(ContextCompat.getColor(mContext, R.color.colorHighPriority));
			colorInterpolator.setEndColor(ContextCompat.getColor(mContext, R.color.colorLowPriority));

			int maxDaysBonus = 50;
			// Replaces the row's mission with the recomputed one, passing 50 as the maximum day
			// bonus; the fill-in intent below takes its id from this result.
			missionRowItem = MissionsFragment.updateMissionPriority(missionRowItem, maxDaysBonus, true);
			final int priority = missionRowItem.getPriority();

			int priorityColor = ContextCompat.getColor(mContext, R.color.colorHighPriority);
			// Priority maps to a color: 100 or more gives the high color, 1 to 99 is interpolated
			// between the two colors (for example 50), and 0 or below gives the low color.
			if (priority >= 100f) {
				// High priority
				priorityColor = ContextCompat.getColor(mContext, R.color.colorHighPriority);
			} else if (priority > 0 && priority < 100) {
				priorityColor = colorInterpolator.getInterpolatedColor(priority);
			} else {
				// Low priority
				priorityColor = ContextCompat.getColor(mContext, R.color.colorLowPriority);
			}

			rv.setViewVisibility(R.id.missionColorIndicator, View.VISIBLE);
			rv.setInt(R.id.missionColorIndicator, "setBackgroundColor", priorityColor);
		} else {
			rv.setViewVisibility(R.id.missionColorIndicator, View.GONE);
		}

		// Next, we set a fill-intent which will be used to fill-in the pending intent template
		// which is set on the collection view.
		Intent fillInIntent = new Intent();
		// The host merges this extra into the collection's pending-intent template, so a tap
		// carries this mission's id.
		fillInIntent.putExtra("com.talvefen.liferpgmissions.stackWidgetItemId", missionRowItem.getId());
		rv.setOnClickFillInIntent(R.id.stackWidgetMissionRowBackground, fillInIntent);

		return rv;
	}

	@Override
	public RemoteViews getLoadingView() {
		return null;
	}

	@Override
	public int getViewTypeCount() {
		// Every row uses the single widget_item_mission layout.
		return 1;
	}

	@Override
	public int getCount() {
		return mMissionStackWidgetItems.size();
	}

	@Override
	public boolean hasStableIds() {
		// Ids are stable because getItemId returns the mission's database id.
		return true;
	}

	@Override
	public void onDataSetChanged() {
		// refresh the cached data

		mMissionStackWidgetItems.clear();

		mShowDueToday = MissionStackWidgetConfigureActivity.loadCheckBoxPref(mContext, mAppWidgetId, MissionStackWidgetConfigureActivity.DUE_TODAY);
		mShowOverdue = MissionStackWidgetConfigureActivity.loadCheckBoxPref(mContext, mAppWidgetId, MissionStackWidgetConfigureActivity.OVERDUE);
		mShowDueTomorrow = MissionStackWidgetConfigureActivity.loadCheckBoxPref(mContext, mAppWidgetId, MissionStackWidgetConfigureActivity.DUE_TOMORROW);

		final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		mIsRowColoringEnabled = sharedPreferences.getBoolean("showMissionRowSuggestionColors", true);
		mIsIconEnabled = sharedPreferences.getBoolean("com.talvefen.liferpgmissions.showMissionIconsInRows", false);

		// The localized "all" string is passed to the query as the current filter.
		final String currentFilter = mContext.getResources().getString(R.string.all);
		final ArrayList<Mission> dbMissions = mDatabaseAdapter.getMissions(null, 0L, true, currentFilter,
		                                                                   false, mShowDueToday, mShowOverdue, mShowDueTomorrow);
		mMissionStackWidgetItems.addAll(dbMissions);

		// If energy sorting is enabled, adjust the priority according to the user's energy and the difficulty of the mission
		if (sharedPreferences.getBoolean("enableEnergySorting", false)) {
			// Worked example: energy 100 and difficulty 40 leave 60; floor(60×0.75) is 45, and
			// (100−45)×0.75 = 41.25 floors to 41. The priority is then the base priority plus 41.
			// When remaining energy is 0 or less, that negative value is added as is.
			int userEnergy = sharedPreferences.getInt("manualEnergyValue", 100);

			for (Mission mission : mMissionStackWidgetItems) {
				int priority = mission.getBasePriority();
				int energyRemaining = userEnergy - mission.getDifficulty();
				int bonusEnergyBoost = energyRemaining;
				if (energyRemaining > 0) {
					bonusEnergyBoost = (int) (Math.floor((100.0 - Math.floor(energyRemaining * 0.75)) * 0.75));
				}
				priority += bonusEnergyBoost;

				mission.setPriority(priority);
			}
		}
		// Sorts highest priority first, matching the color mapping in getViewAt.
		Collections.sort(mMissionStackWidgetItems, new Comparator<Mission>() {
			public int compare(Mission o1, Mission o2) {
				return (o2.getPriority()).compareTo(o1.getPriority());
			}
		});

		// Reset after the query; every refresh reloads these flags from preferences.
		mShowDueToday = mShowOverdue = mShowDueTomorrow = false;
	}

	@Override
	public long getItemId(int position) { // Mission id from the database
		// A position outside the list returns 0.
		return mMissionStackWidgetItems.size() > 0 && position < mMissionStackWidgetItems.size() ?
				mMissionStackWidgetItems.get(position).getId() : 0L;
	}

	@Override
	public void onDestroy() {
		mMissionStackWidgetItems.clear();
	}
}
