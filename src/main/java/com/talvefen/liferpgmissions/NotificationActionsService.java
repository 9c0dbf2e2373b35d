/*
 * Handles taps on a mission notification's action buttons (edit, complete, reschedule), each
 * delivered as an intent carrying a mission id, an action code and a notification id. When no app
 * activity is in front, it starts the activity for that action through launchActivities. Otherwise
 * it takes the first app-focus value and acts according to which activity is visible. The
 * notification is then cancelled, together with the mission's stored notification ids, unless the
 * flag says to keep it. Finally the service stops itself.
 */
package com.talvefen.liferpgmissions;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.ixtalio.rxappfocus.AppFocusProvider;

import rx.Observable;
import rx.functions.Action1;

public class NotificationActionsService extends Service {

    /**
     * Action codes read from KEY_NOTIF_ACTION; a missing extra reads as 0, which matches none of
     * them.
     */
    public static final int NOTIF_ACTION_EDIT = 1;
    public static final int NOTIF_ACTION_COMPLETE = 2;
    public static final int NOTIF_ACTION_RESCHED = 3;
    /**
     * Intent extra keys. KEY_NOTIF_ID is the id passed to NotificationManager.cancel.
     */
    public static final String KEY_NOTIF_ACTION = "notif_action";
    public static final String KEY_MISSION_ID = "mission_id";
    public static final String KEY_NOTIF_ID = "notif_id";
    public static final String TAG = "NotifActionsServ";

    public NotificationActionsService() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "Called onStartCommand");
        // A missing mission id reads as -1 and a missing action reads as 0.
        final long missionId = intent.getLongExtra(KEY_MISSION_ID, -1);
        final int notificationAction = intent.getIntExtra(KEY_NOTIF_ACTION, 0);
        // When this static provider is null, nothing is launched or dispatched and only the
        // cancellation step below runs.
        final AppFocusProvider appFocusProvider = LifeRPG.mAppFocusProvider;
        //Cancel notification by default, setting false only where it's specifically needed.
        final boolean[] cancelNotification = {true};
        //Keep the notification for the reschedule action
        if (notificationAction == NOTIF_ACTION_RESCHED)
            cancelNotification[0] = false;
        if (appFocusProvider != null) {
            Observable<Boolean> appFocusObservable = appFocusProvider.getAppFocus();
            if (appFocusProvider.getVisibleActivity() == null) {
                Log.d(TAG, "Visible activity Is NULL");
                // No activity is in front, so a fresh task is started for the action.
                launchActivities(missionId, notificationAction);
            } else
                appFocusObservable
                        .first()
                        .subscribe(new Action1<Boolean>() {
                            @Override
                            public void call(Boolean isVisible) {
                                Activity activity = appFocusProvider.getVisibleActivity();
                                // The cast requires every activity that can be visible to
                                // implement ActivityIdentifier.
                                ActivityIdentifier identifier = (ActivityIdentifier) activity;
                                int activityIdentifier = identifier.getActivityIdentifier();
                                if (activityIdentifier == ActivityIdentifier.ACTIVITY_MAIN) {
                                    final MainActivity mainActivity = (MainActivity) activity;
                                    // If the main activity exists but is not visible, nothing is
                                    // done, and the notification is still cancelled by default.
                                    if (isVisible) {
                                        Log.d(TAG, "Running isVisible");
                                        if (notificationAction == NOTIF_ACTION_COMPLETE) {
                                            mainActivity.completeMissionById(missionId);
                                        } else if (notificationAction == NOTIF_ACTION_EDIT) {
                                            mainActivity.editMission(missionId);
                                        } else if (notificationAction == NOTIF_ACTION_RESCHED) {
                                            mainActivity.getCurrentMissionsFragment();
                                            // Scrolls to the mission first, then opens its
                                            // rescheduling menu for the same id.
                                            mainActivity.jumpToMissionDue(missionId);
                                            mainActivity.openReschedulingSubmenu(missionId);
                                        }
                                    }
                                } else if (activityIdentifier == ActivityIdentifier.ACTIVITY_EDIT) {
                                    // While the edit screen is in front the notification is kept,
                                    // except in the case handled just below.
                                    cancelNotification[0] = false;
                                    if (notificationAction == NOTIF_ACTION_COMPLETE)
                                        identifier.onCompleteMissionFromNotification(missionId);
                                    // If the mission that was supposed to be completed doesn't match the mission
                                    // currently being edited by the activities. Start/pass an intent to
                                    // StackWidgetActionsActivity to complete that mission.
                                    if (notificationAction == NOTIF_ACTION_COMPLETE && ((MissionEditActivity) identifier).mMissionId != missionId) {
                                        cancelNotification[0] = true;
                                        Intent intent = new Intent(NotificationActionsService.this, StackWidgetActionsActivity.class);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                        intent.putExtra("is_from_notif", true);
                                        intent.putExtra(KEY_MISSION_ID, missionId);
                                        NotificationActionsService.this.startActivity(intent);
                                    }
                                }
                                else if (activityIdentifier > 0) {
                                    cancelNotification[0] = false;
                                    //Do nothing
                                }
                                // For all other activities
                                else {
                                    // Identifiers of zero or below fall back to starting a fresh
                                    // task for the action.
                                    launchActivities(missionId, notificationAction);
                                }
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {

                            }
                        });
        }
        // Cancels the tapped notification (id 0 if the extra is missing), then cancels and forgets
        // every stored notification id for this mission.
        if (cancelNotification[0]) {
            NotificationManager notificationManager =
                    (NotificationManager) getApplicationContext()
                            .getSystemService(NOTIFICATION_SERVICE);
            int notificationId = intent.getIntExtra(KEY_NOTIF_ID, 0);
            notificationManager.cancel(notificationId);
            NotificationDeletedReceiver.clearNotificationsForMission(getApplicationContext(), missionId);
        }
        Log.d(TAG, "Stopping service");
        // The service stops as soon as dispatch has been started. START_NOT_STICKY means it is not
        // restarted with a null intent after being killed.
        stopSelf();
        Log.d(TAG, "Returning");
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service only handles start commands.
        return null;
    }

    /**
     * Maps the action code to an activity intent. FLAG_ACTIVITY_NEW_TASK is needed to start an
     * activity from a Service context, and CLEAR_TASK replaces any existing task. Codes other than
     * the three known ones start nothing.
     */
    private void launchActivities(long id, int notificationAction) {
        if (notificationAction == NOTIF_ACTION_COMPLETE) {
            Intent intent = new Intent(NotificationActionsService.this,
                    StackWidgetActionsActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_NO_ANIMATION
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("is_from_notif", true);
            intent.putExtra("complete_mission", true);
            intent.putExtra(KEY_MISSION_ID, id);
            startActivity(intent);
        } else if (notificationAction == NotificationActionsService.NOTIF_ACTION_EDIT) {
            Intent intent = new Intent(NotificationActionsService.this,
                    MissionEditActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // MissionEditActivity reads the id under "missionId", not under KEY_MISSION_ID.
            intent.putExtra("missionId", id);
            intent.putExtra("requestWidgetUpdate", true);
            startActivity(intent);
        } else if (notificationAction == NotificationActionsService.NOTIF_ACTION_RESCHED) {
            Intent intent = new Intent(NotificationActionsService.this,
                    StackWidgetActionsActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_NO_ANIMATION
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("is_from_notif", true);
            intent.putExtra("reschedule_mission", true);
            intent.putExtra(KEY_MISSION_ID, id);
            startActivity(intent);
        }
    }
}
