/*
 * Builds and posts a reminder notification for one mission when the scheduled job runs. onRunJob
 * reads the mission id from the job extras, loads the mission, chooses a due-time label and builds
 * the tap intent, then hands an asset icon to Picasso. Whichever Target callback fires draws the
 * icon, or a text fallback, onto a themed circle and calls getReminderNotification if the mission
 * is not completed. That method attaches postpone, edit, done and dismiss intents and posts the
 * notification. It also keeps a per-mission list of posted ids in shared preferences as JSON, so
 * each new reminder replaces that mission's older ones.
 */
package com.talvefen.liferpgmissions;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.TypedValue;

import androidx.annotation.NonNull;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.evernote.android.job.Job;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import net.danlew.android.joda.DateUtils;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.ocpsoft.prettytime.PrettyTime;

public class ReminderJob extends Job {

    public static final String TAG = "job_reminder_tag";

    /**
     * Shared-preferences key holding the JSON list of NotificationBundle entries that
     * getReminderNotification reads and rewrites on every run.
     */
    public static final String KEY_NOTIFICATION_BUNDLES = "key_notification_bundles";

    /**
     * Kept in a field because Picasso keeps only a weak reference to a Target, and a local would
     * leave the pending load free to be collected before a callback runs.
     */
    private Target mTarget;
    /**
     * Circle icon size and the inset subtracted from it for the loaded bitmap, both in pixels, set
     * in onRunJob before the Target is created.
     */
    private int mIconSize;
    private int mIconPadding;
    /**
     * Prefix for the dismiss intent's action; a timestamp is appended so each posted notification
     * gets its own action.
     */
    private static final String ACTION_NOTIFICATION_DELETED = "notification_deleted";


    /**
     * Posts the work to the main thread, which Picasso's into() requires, and returns without
     * waiting for it. The Result reflects only whether the job was cancelled by then: a cancelled
     * one-off job is rescheduled and a cancelled periodic job is marked failed.
     */
    @NonNull
    @Override
    protected Result onRunJob(final Params params) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                final long missionId = params.getExtras().getLong("missionId", 0);

                // A missing or non-positive id means there is no mission to remind about.
                if (missionId <= 0) return;

                DatabaseAdapter databaseAdapter = new DatabaseAdapter(getContext());
                databaseAdapter.open();
                final Mission mission = databaseAdapter.getMission(missionId);

                // A due time within one minute either side of now, for example 45000 ms late,
                // gives the "right now" text. Any other exact time gets a capitalised relative
                // span, and date-only missions get "today", "tomorrow" or a PrettyTime phrase.
                final String timeDueDisplay;
                if (mission.isDueAtSpecificTime()){
                    if (Math.abs(System.currentTimeMillis() - mission.getTimeDue())<60000){
                        timeDueDisplay = getContext().getString(R.string.reminder_right_now_notification);
                    }
                    else{
                        CharSequence relativeDueTime = DateUtils.getRelativeTimeSpanString(getContext(),new org.joda.time.DateTime(mission.getTimeDue()));
                        timeDueDisplay = StringUtils.capitalize(relativeDueTime.toString());
                    }
                }
                else if (mission.isDueToday()){
                    timeDueDisplay = getContext().getString(R.string.reminder_today_notification);
                }
                else if (mission.isDueTomorrow()){
                    timeDueDisplay = getContext().getString(R.string.reminder_tomorrow_notification);

                }
                else{
                    // Both ends are truncated to midnight so the phrase counts whole days from
                    // today rather than hours from now.
                    PrettyTime p = new PrettyTime(new org.joda.time.DateTime().withTimeAtStartOfDay().toDate());
                    timeDueDisplay = p.format(new org.joda.time.DateTime(mission.getTimeDue()).withTimeAtStartOfDay().toDate());
                }

                Intent missionActivity = new Intent(getContext(), MainActivity.class);
                missionActivity.putExtra("com.talvefen.liferpgmissions.stackWidgetItemId", mission.getId());
                // Setting the data to the intent's own URI form, which carries the extras, makes
                // intents for different missions unequal, so one mission's PendingIntent is not
                // reused for another.
                missionActivity.setData(Uri.parse(
                        missionActivity.toUri(Intent.URI_INTENT_SCHEME)));
                missionActivity.setAction("com.talvefen.liferpgmissions.actionJumpToMissionDue");

                PendingIntent pIntentJumpToMission = null;
                // From Android S a PendingIntent must declare its mutability; this one is
                // cancelled and recreated on each run.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
                    pIntentJumpToMission = PendingIntent.getActivity(getContext(), 0, missionActivity, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
                }
                else{
                    pIntentJumpToMission = PendingIntent.getActivity(getContext(), 0, missionActivity, PendingIntent.FLAG_IMMUTABLE);
                }
                // The 40dp circle and 8dp inset are converted to pixels; at a density of 2.0 that
                // is 80 and 16, so Picasso loads a 64x64 icon.
                mIconSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getContext().getResources().getDisplayMetrics());
                mIconPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getContext().getResources().getDisplayMetrics());

                // Resolves the circle colour from the app theme attribute; resolveAttribute
                // overwrites the -1 starting value.
                int circleColor = -1;
                TypedValue typedValue = new TypedValue();
                ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(getContext(), R.style.AppTheme);
                Resources.Theme theme = contextThemeWrapper.getTheme();
                theme.resolveAttribute(R.attr.notificationCircleColor, typedValue, true);
                circleColor = typedValue.data;
                // Final copies so the anonymous Target can read them.
                final int circleColorF = circleColor;

                final PendingIntent finalPIntentJumpToMission = pIntentJumpToMission;
                mTarget = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        // Centres the loaded icon on the circle; with an 80px canvas and a 64px
                        // bitmap, left and top both come to (80-64)/2 = 8.
                        Bitmap resultBitmap = Bitmap.createBitmap(mIconSize, mIconSize, bitmap.getConfig());
                        Canvas canvas = new Canvas(resultBitmap);
                        Paint paint = new Paint();
                        paint.setAntiAlias(true);
                        paint.setColor(circleColorF);
                        // circle
                        canvas.drawCircle(mIconSize / 2, mIconSize / 2, mIconSize / 2, paint);

                        // draw icon bitmap in the center
                        int left = (canvas.getWidth() - bitmap.getWidth()) / 2;
                        int top = (canvas.getHeight() - bitmap.getHeight()) / 2;
                        canvas.drawBitmap(bitmap, left, top, null);

                        // The completion check uses the mission loaded above, so a completed
                        // mission gets no notification.
                        if (mission.isCompleted() == 0){
                            getReminderNotification(resultBitmap,mission, finalPIntentJumpToMission, timeDueDisplay);
                        }
                    }

                    // Runs when the asset is missing or cannot be decoded. It draws the emoji
                    // itself, or the title's first letter ("?" for a blank title), as text on the
                    // same circle.
                    @Override
                    public void onBitmapFailed(Drawable errorDrawable) {
                        //use font icon instead
                        MissionIcon missionIcon = new MissionIcon(mission.getIconFileName());
                        TextDrawable textDrawable = null;
                        if (missionIcon.isEmoji()){
                            textDrawable = new TextDrawable(getContext().getResources(), missionIcon.getFilename(), 1, 28);
                        }
                        else{
                            // Get initial letter
                            String title = mission.getTitle().trim().isEmpty() ? "?" : mission.getTitle().substring(0, 1);
                            textDrawable = new TextDrawable(getContext().getResources(), title, 1, 28);
                        }
                        // ARGB_8888 is fixed here because there is no loaded bitmap whose config
                        // could be copied.
                        Bitmap resultBitmap = Bitmap.createBitmap(mIconSize, mIconSize, Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(resultBitmap);
                        Paint paint = new Paint();
                        paint.setAntiAlias(true);
                        paint.setColor(circleColorF);
                        // circle
                        canvas.drawCircle(mIconSize / 2, mIconSize / 2, mIconSize / 2, paint);

                        int left = (canvas.getWidth() - resultBitmap.getWidth()) / 2;
                        int top = (canvas.getHeight() - resultBitmap.getHeight()) / 2;

                        // The text drawable is bounded by the whole canvas clip, which is the full
                        // square holding the circle.
                        textDrawable.setBounds(canvas.getClipBounds());
                        textDrawable.draw(canvas);

                        if (mission.isCompleted() == 0){
                            getReminderNotification(resultBitmap, mission, finalPIntentJumpToMission, timeDueDisplay);
                        }

                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {

                    }
                };

                // Loads from the app's assets folder, shrunk by the inset so the circle shows a
                // border around the icon.
                Picasso.with(getContext())
                        .load("file:///android_asset/icons/" + mission.getIconFileName())
                        .resize(mIconSize - mIconPadding, mIconSize - mIconPadding)
                        .into(mTarget);
            }
        });
        if (isCanceled()) {
            return params.isPeriodic() ? Result.FAILURE : Result.RESCHEDULE;
        }
        return Result.SUCCESS;
    }

    /**
     * Gson-serialised record pairing a mission id with the notification ids currently posted for
     * it.
     */
    class NotificationBundle{
        long mMissionId;
        Set<Integer> mNotificationIds = new HashSet<>();

        public NotificationBundle(long missionId) {
            mMissionId = missionId;
        }
    }

    /**
     * Builds the notification with four PendingIntents, each with its own request code and a
     * timestamped action so every posted notification keeps its own. The postpone and dismiss
     * intents also carry notifId.
     */
    private void getReminderNotification(Bitmap iconBitmap, final Mission mission, PendingIntent pIntentJumpToMission, String timeDueDisplay) {
        final Context context = getContext();
        int notifId = getUniqueId();

        Intent snoozePostponeReceiver = new Intent(context, NotificationActionsService.class);
        snoozePostponeReceiver.putExtra("mission_id", mission.getId());
        snoozePostponeReceiver.putExtra("notif_action", 3);
        snoozePostponeReceiver.putExtra("notif_id", notifId);
        // The unique action keeps this intent distinct from earlier ones, so FLAG_CANCEL_CURRENT
        // does not cancel a PendingIntent still attached to another posted notification.
        snoozePostponeReceiver.setAction("some_action" + System.currentTimeMillis());
        PendingIntent pIntentPostpone = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pIntentPostpone = PendingIntent.getService(context, 3, snoozePostponeReceiver, PendingIntent.FLAG_CANCEL_CURRENT|PendingIntent.FLAG_MUTABLE);
        }
        else{
            pIntentPostpone = PendingIntent.getService(context, 3, snoozePostponeReceiver, PendingIntent.FLAG_IMMUTABLE);
        }

        Intent completeIntentWidget = new Intent(context, StackWidgetActionsActivity.class);
        completeIntentWidget.putExtra("is_from_notif",true);
        completeIntentWidget.putExtra("edit_mission",true);
        completeIntentWidget.putExtra("mission_id",mission.getId());
        completeIntentWidget.setAction("some_action" + System.currentTimeMillis());
        PendingIntent pIntentEdit = null;
        // Edit and Done both open StackWidgetActionsActivity and differ only by their boolean
        // extra and by request code 1 or 2.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            pIntentEdit = PendingIntent.getActivity(context, 1, completeIntentWidget, PendingIntent.FLAG_CANCEL_CURRENT|PendingIntent.FLAG_IMMUTABLE);
        }
        else {
            pIntentEdit = PendingIntent.getActivity(context, 1, completeIntentWidget, PendingIntent.FLAG_IMMUTABLE);
        }

        Intent completeIntentDone = new Intent(context, StackWidgetActionsActivity.class);
        completeIntentDone.putExtra("is_from_notif",true);
        completeIntentDone.putExtra("complete_mission",true);
        completeIntentDone.putExtra("mission_id",mission.getId());
        completeIntentDone.setAction("some_action" + System.currentTimeMillis());
        PendingIntent pIntentDone = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            pIntentDone = PendingIntent.getActivity(context, 2, completeIntentDone, PendingIntent.FLAG_CANCEL_CURRENT|PendingIntent.FLAG_IMMUTABLE);
        }
        else {
            pIntentDone = PendingIntent.getActivity(context, 2, completeIntentDone, PendingIntent.FLAG_IMMUTABLE);
        }


        String description = mission.getDescription();

        Intent i = new Intent(context, NotificationDeletedReceiver.class);
        i.putExtra("mission_id", mission.getId());
        i.putExtra("notification_id", notifId);

        i.setAction(ACTION_NOTIFICATION_DELETED + System.currentTimeMillis());
        PendingIntent pendingIntentDismiss = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            pendingIntentDismiss = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_IMMUTABLE);
        }
        else{
            pendingIntentDismiss = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_IMMUTABLE);
        }

        // The custom tone is used only when sounds are enabled and a tone URI is stored.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        boolean wantSound = sp.getBoolean("playSounds", false);
        String notifTone = sp.getString("com.talvefen.liferpgmissions.reminderNotificationSound", null);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "CHANNEL_ID_REMINDERS");
        builder.setCategory(NotificationCompat.CATEGORY_ALARM)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setSmallIcon(R.drawable.ic_liferpg_48dp)
                .setContentTitle(mission.getTitle())
                .setColor(ContextCompat.getColor(context, R.color.lightBlueA400))
                .setContentText(mission.getDescription())
                .setContentIntent(pIntentJumpToMission)
                .setAutoCancel(false)
                .setDeleteIntent(pendingIntentDismiss)
                .setCategory(NotificationCompat.CATEGORY_REMINDER)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(description));
        // Before Android N the due label sits in the content info; from N on it becomes an action
        // button that fires the postpone service intent.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N){
            builder.setContentInfo(timeDueDisplay);
        }
        else{
            builder.addAction(0, timeDueDisplay, pIntentPostpone);
        }


        // With a custom tone the defaults leave out DEFAULT_SOUND, because that flag would make
        // the system sound replace the chosen tone.
        if (notifTone != null && wantSound) {
            builder.setSound(Uri.parse(notifTone)).setDefaults(NotificationCompat.DEFAULT_LIGHTS|NotificationCompat.DEFAULT_VIBRATE);
        }
        else{
            builder.setDefaults(NotificationCompat.DEFAULT_ALL);
        }
        
        builder.addAction(0, context.getString(R.string.edit),pIntentEdit);
        builder.addAction(0, getContext().getString(R.string.done), pIntentDone);
        if (iconBitmap != null){
            builder.setLargeIcon(iconBitmap);
        }

        // The notification is posted before the bundle update, so the cancel loop below works only
        // on ids recorded by earlier runs.
        final NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
        notificationManagerCompat.notify(notifId, builder.build());

        // Reads the stored bundles; an empty or blank string means none are stored yet, so Gson is
        // not asked to parse it.
        String notifIdBundleListString = sp.getString(KEY_NOTIFICATION_BUNDLES, "");
        ArrayList<NotificationBundle> notificationBundles = new ArrayList<>();
        Gson gson = new Gson();
        Type type = new TypeToken<ArrayList<NotificationBundle>>(){}.getType();
        if (!notifIdBundleListString.trim().isEmpty()){
            notificationBundles.addAll(gson.fromJson(notifIdBundleListString, type));
        }

        //Check if missionId->notifId exists
        long missionId = mission.getId();
        int bundleIndex = -1;
        for (int j = 0; j < notificationBundles.size(); j++) {
            NotificationBundle notificationBundle = notificationBundles.get(j);
            if (notificationBundle.mMissionId == missionId){
                bundleIndex = j;
                break;
            }
        }

        // If this mission already has a bundle, every recorded earlier notification is cancelled
        // and the set then holds only the new id. Otherwise a new bundle starts with the new id.
        if (bundleIndex > -1){
            Set<Integer> notifIds = notificationBundles.get(bundleIndex).mNotificationIds;
            //delete all older notifications
            for (Integer notifId2 : notifIds) {
                notificationManagerCompat.cancel(notifId2);
            }
            notifIds.clear();

            if (!notifIds.contains(notifId)){
                notifIds.add(notifId);
            }
        }
        else{
            NotificationBundle notificationBundle = new NotificationBundle(missionId);
            notificationBundle.mNotificationIds.add(notifId);
            notificationBundles.add(notificationBundle);
        }

        // commit writes synchronously, so the list is stored before this callback returns.
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(KEY_NOTIFICATION_BUNDLES,gson.toJson(notificationBundles));
        editor.commit();


    }

    /**
     * Takes the last five decimal digits of the current millisecond time, so a time ending in
     * 04321 yields 4321; results lie between 0 and 99999.
     */
    private int getUniqueId() {
        String s = String.valueOf(System.currentTimeMillis());
        return Integer.valueOf(s.substring(s.length() - 5));
    }
}
