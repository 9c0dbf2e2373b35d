/*
 * Tracks which notification ids are showing for each mission, as a Gson-encoded list of
 * ReminderJob.NotificationBundle stored in the default SharedPreferences under
 * "key_notification_bundles". onReceive handles one notification being dismissed: it removes that
 * id from its mission's bundle and drops the bundle once it is empty. clearNotificationsForMission
 * cancels every stored notification of a mission and drops its bundle. Both read the whole list,
 * change it and write the whole list back.
 */
package com.talvefen.liferpgmissions;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Set;

public class NotificationDeletedReceiver extends BroadcastReceiver {

    public static final String TAG = "NotifDeleteReceiver";

    public NotificationDeletedReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Extras are read under "mission_id" and "notification_id", each defaulting to -1.
        long missionId = intent.getLongExtra("mission_id", -1);
        int notificationId = intent.getIntExtra("notification_id", -1);
        Log.e(TAG, "called onReceive() in NotificationDeletedReceiver");
        StringBuilder summaryText = new StringBuilder();
        summaryText.append("MissionId: ").append(missionId).append("\n")
                .append("NotificationId: ")
                .append(notificationId).append("\n");
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        ArrayList<ReminderJob.NotificationBundle> notificationBundles = new ArrayList<>();
        String notifBundlesString = sharedPreferences.getString("key_notification_bundles", "");
        // A missing or blank preference skips parsing, and the list starts empty.
        if (!notifBundlesString.trim().isEmpty()) {
            // The TypeToken carries the generic element type, so Gson builds NotificationBundle
            // objects rather than maps.
            Type type = new TypeToken<ArrayList<ReminderJob.NotificationBundle>>() {
            }.getType();
            notificationBundles.addAll(new Gson().<ArrayList<ReminderJob.NotificationBundle>>fromJson(notifBundlesString, type));
        }
        int j = -1;
        //Find notifications for the relevant missionId
        for (int i = 0; i < notificationBundles.size(); i++) {
            if (notificationBundles.get(i).mMissionId == missionId) {
                j = i;
                break;
            }
        }
        // Example: a bundle for mission 5 holding {11, 12}; dismissing 11 leaves {12}, and
        // dismissing 12 afterwards empties the set and removes the bundle, so "Missions remaining"
        // drops by one.
        if (j > -1) {
            Set<Integer> notifications = notificationBundles.get(j).mNotificationIds;
            if (notifications.contains(notificationId)) {
                notifications.remove(Integer.valueOf(notificationId));
                summaryText.append("Removed notif, remaining notifications = ").append(notifications.size());
            }
            // Also drops a bundle that was already empty, even when the dismissed id was not in
            // it.
            if (notifications.isEmpty()) {
                notificationBundles.remove(j);
            }
        }
        summaryText.append("\nMissions remaining: ").append(notificationBundles.size());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // The list is written back even when nothing changed. commit writes synchronously before
        // onReceive returns.
        editor.putString("key_notification_bundles", new Gson().toJson(notificationBundles));
        editor.commit();
        Log.e(TAG, summaryText.toString());
    }

    /**
     * Cancels each notification id stored for the mission through NotificationManager, removes its
     * bundle and saves the list with apply, which writes asynchronously. If the mission has no
     * bundle, the list is saved unchanged.
     */
    public static void clearNotificationsForMission(Context context, long missionId) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        ArrayList<ReminderJob.NotificationBundle> notificationBundles = new ArrayList<>();
        String notifBundlesString = sharedPreferences.getString("key_notification_bundles", "");
        if (!notifBundlesString.trim().isEmpty()) {
            Type type = new TypeToken<ArrayList<ReminderJob.NotificationBundle>>() {
            }.getType();
            notificationBundles.addAll(new Gson().<ArrayList<ReminderJob.NotificationBundle>>fromJson(notifBundlesString, type));
        }
        int j = -1;
        //Find notifications for the relevant missionId
        for (int i = 0; i < notificationBundles.size(); i++) {
            if (notificationBundles.get(i).mMissionId == missionId) {
                j = i;
                break;
            }
        }
        if (j > -1) {
            Set<Integer> notifications = notificationBundles.get(j).mNotificationIds;
            //Cancel each of the mission's notifications
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            for (int id : notifications) {
                manager.cancel(id);
            }
            notificationBundles.remove(j);
        }
        sharedPreferences.edit().putString("key_notification_bundles", new Gson().toJson(notificationBundles)).apply();
    }
}
