/*
 * Tests the home-screen widget providers through Robolectric's AppWidgetManager shadow and the
 * RemoteViews factories their services return. Each test resets the database and registers a
 * widget instance. It then either runs the configure or actions activity as a user would, or
 * writes the stored values directly. The result is read by refreshing a factory and collecting
 * item ids, or by applying the RemoteViews to a real view.
 */
package com.talvefen.liferpgmissions;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** The home-screen widget providers and the rows their services give. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    private Application mApp;
    private DatabaseAdapter mDb;
    /**
     * Shadow of the application's widget manager, used to register widget instances and read back
     * the views pushed to them.
     */
    private ShadowAppWidgetManager mWidgets;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        mDb = new DatabaseAdapter(mApp);
        mDb.resetDatabaseSingleton();
        mDb.open();
        mWidgets = shadowOf(AppWidgetManager.getInstance(mApp));
    }

    /**
     * The title and due time vary, with the other values fixed; the "Someday" mission passes 0 and
     * is expected to match none of the due-date options.
     */
    private long addMission(String title, long timeDue) {
        return mDb.addMission(new Mission(false, 0, title, "", 2, 2, 1, System.currentTimeMillis(),
                timeDue, 0, "Once", "", "", 0, 0, 0, 0, false, false));
    }

    /**
     * onDataSetChanged is called first because a factory loads its list there; getItemId gives the
     * mission ids, collected as a set because the row order is not checked.
     */
    private static Set<Long> rows(RemoteViewsService.RemoteViewsFactory factory) {
        factory.onDataSetChanged();
        Set<Long> ids = new HashSet<>();
        for (int i = 0; i < factory.getCount(); i++)
            ids.add(factory.getItemId(i));
        return ids;
    }

    @Test
    public void stackWidgetListsTheMissionsItsConfigurationSelects() {
        // Noon keeps each mission clear of midnight: three days back is overdue, one day ahead is
        // tomorrow, seven days ahead is next week.
        DateTime noon = new DateTime().withTimeAtStartOfDay().plusHours(12);
        long today = addMission("Today", noon.getMillis());
        long overdue = addMission("Overdue", noon.minusDays(3).getMillis());
        long tomorrow = addMission("Tomorrow", noon.plusDays(1).getMillis());
        addMission("Next week", noon.plusDays(7).getMillis());
        addMission("Someday", 0);

        int widgetId = mWidgets.createWidget(MissionStackWidget.class, R.layout.mission_stack_widget);
        Intent configure = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        ActivityController<MissionStackWidgetConfigureActivity> controller =
                Robolectric.buildActivity(MissionStackWidgetConfigureActivity.class, configure).setup();
        Activity activity = controller.get();
        // Here each context has its own widget manager; the widget is bound in the activity's too.
        shadowOf(AppWidgetManager.getInstance(activity)).addBoundWidget(widgetId, new AppWidgetProviderInfo());
        ((CheckBox) activity.findViewById(R.id.stackWidgetConfigurationOptionDueToday)).setChecked(true);
        ((CheckBox) activity.findViewById(R.id.stackWidgetConfigurationOptionOverdue)).setChecked(true);
        // The add button saves the checked options under this widget id, and the activity must
        // finish with RESULT_OK.
        activity.findViewById(R.id.add_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        Intent serviceIntent = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.buildService(MissionStackWidgetService.class)
                .create().get().onGetViewFactory(serviceIntent);
        factory.onCreate();
        // With Due today and Overdue checked, only those two missions are rows; tomorrow, next
        // week and the undated one are left out.
        assertEquals(new HashSet<>(Arrays.asList(today, overdue)), rows(factory));

        // A card shows its mission on the row layout.
        View card = factory.getViewAt(0).apply(mApp, new FrameLayout(mApp));
        String title = ((TextView) card.findViewById(R.id.stackWidgetMissionRowTitleText)).getText().toString();
        // Which of the two comes first is not fixed, so the card's title is checked against
        // whichever id sits at position 0.
        assertEquals(factory.getItemId(0), title.equals("Today") ? today : overdue);

        // Writing the options directly and refreshing again shows the factory rereads them on each
        // onDataSetChanged: now Overdue and Tomorrow, so the result is overdue and tomorrow.
        MissionStackWidgetConfigureActivity.saveCheckBoxPref(mApp, widgetId, MissionStackWidgetConfigureActivity.DUE_TODAY, false);
        MissionStackWidgetConfigureActivity.saveCheckBoxPref(mApp, widgetId, MissionStackWidgetConfigureActivity.DUE_TOMORROW, true);
        assertEquals(new HashSet<>(Arrays.asList(overdue, tomorrow)), rows(factory));
    }

    @Test
    public void stackWidgetCardOpensTheMissionActionsAndFailsIt() throws Exception {
        long start = System.currentTimeMillis();
        // Due two days before start, so the mission is already overdue when the actions run.
        long id = mDb.addMission(new Mission(false, 0, "Stretch", "", 2, 2, 1, start,
                start - 2 * 86400000L, 0, "Once", "", "", 0, 0, 0, 50, false, false));
        mDb.setProfileInt("rewardPoints", 30);

        // The card's fill-in on the provider's template intent.
        Intent tap = new Intent(mApp, StackWidgetActionsActivity.class)
                .putExtra("com.talvefen.liferpgmissions.stackWidgetItemId", id);
        Robolectric.buildActivity(StackWidgetActionsActivity.class, tap).setup();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Failing takes the points (never below zero) and moves an overdue mission to now.
        RemindersTest.waitFor(() -> mDb.getMission(id).getTimeDue() >= start);
        assertEquals(0, mDb.getProfileInt("rewardPoints"));
    }

    @Test
    public void progressWidgetShowsTheStoredLevelXPAndPoints() {
        int widgetId = mWidgets.createWidget(ProgressWidgetProvider.class, R.layout.progress_widget);
        // Level and XP come from ProgressFragment's cached display strings in the default
        // preferences, while points come from the profile; commit() writes them before the update
        // reads them.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit()
                .putString(ProgressFragment.CACHE_DISPLAY_LEVEL, "3")
                .putString(ProgressFragment.CACHE_DISPLAY_XP, "3,100/6,000").commit();
        mDb.setProfileInt("rewardPoints", 75);

        // Builds the RemoteViews for each progress widget; getViewFor then gives the shadow's view
        // for this instance.
        ProgressFragment.updateProgressWidgets(mApp);

        View widget = mWidgets.getViewFor(widgetId);
        assertEquals(mApp.getString(R.string.level_indicator, "3"),
                ((TextView) widget.findViewById(R.id.progressWidgetLevelText)).getText().toString());
        assertEquals(mApp.getString(R.string.set_xp_counter, "3,100/6,000"),
                ((TextView) widget.findViewById(R.id.progressWidgetXPText)).getText().toString());
        assertEquals(mApp.getString(R.string.mission_reward_points_counter, "75"),
                ((TextView) widget.findViewById(R.id.progressWidgetRPText)).getText().toString());
    }

    @Test
    public void sectionsWidgetsListEverySection() throws Exception {
        // Both section providers are registered, and each service's factory must list exactly the
        // sections Utils.getWidgetSections returns.
        mWidgets.createWidget(SectionsAccessWidgetProvider.class, R.layout.sections_access_widget);
        mWidgets.createWidget(SectionsAccessListWidgetProvider.class, R.layout.sections_access_list_widget);
        for (RemoteViewsService service : new RemoteViewsService[]{
                Robolectric.buildService(SectionsAccessService.class).create().get(),
                Robolectric.buildService(SectionsAccessListService.class).create().get()}) {
            RemoteViewsService.RemoteViewsFactory factory = service.onGetViewFactory(new Intent());
            factory.onCreate();
            assertEquals(Utils.getWidgetSections(mApp).size(), factory.getCount());
            // Rows load their icons synchronously, which Picasso allows only off the main thread.
            RemoteViews[] rowViews = new RemoteViews[1];
            // The one-element array lets the lambda pass its result out, and join() waits for it
            // so rowViews[0] is set before it is applied.
            Thread binder = new Thread(() -> rowViews[0] = factory.getViewAt(1));
            binder.start();
            binder.join();
            View row = rowViews[0].apply(mApp, new FrameLayout(mApp));
            assertEquals(Utils.getWidgetSections(mApp).get(1).mTitle,
                    ((TextView) row.findViewById(R.id.sectionNameTextView)).getText().toString());
        }
    }
}
