package com.talvefen.liferpgmissions;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.Log;

import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.support.PersistableBundleCompat;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;

/**
 * Class which represents a {@link Mission} reminder
 */
public class Reminder implements Parcelable {
    // Reminder types
    public static final int TYPE_MISSION = 1;

    // Time units
    public static final int MINUTES = 0;
    public static final int HOURS = 1;
    public static final int DAYS = 2;
    public static final int WEEKS = 3;
    public static final int MONTHS = 4;
    public static final int YEARS = 5;

    // Wake times
    public static final int DEFAULT_WAKE_HOUR = 9;
    public static final int DEFAULT_WAKE_MINUTES = 0;

    private int mAmount;
    private int mJobId;
    private int mUnits;

    public Reminder(int amount, int units, int jobId) {
        this.mAmount = amount;
        this.mUnits = units;
        this.mJobId = jobId;
    }

    public static final Parcelable.Creator<Reminder> CREATOR
            = new Parcelable.Creator<Reminder>() {
        public Reminder createFromParcel(Parcel in) {
            return new Reminder(in);
        }

        public Reminder[] newArray(int size) {
            return new Reminder[size];
        }
    };

    /**
     * Fields are read in the same order writeToParcel writes them: amount, units, job ID. Changing
     * one order without the other mixes up the fields.
     */
    public Reminder(Parcel in) {
        mAmount = in.readInt();
        mUnits = in.readInt();
        mJobId = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mAmount);
        dest.writeInt(mUnits);
        dest.writeInt(mJobId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    // Constructor when job ID is not known
    public Reminder(int amount, int units) {
        // Job ID 0 stands for "not scheduled yet". The real ID comes from JobRequest.schedule() in
        // updateMissionReminders.
        this(amount, units, 0);
    }

    public int getAmount() {
        return mAmount;
    }

    public int getUnits() {
        return mUnits;
    }

    public int getJobId() {
        return mJobId;
    }

    /**
     * Get the reminder offset amount in milliseconds
     *
     * @return Exact reminder offset in milliseconds
     */
    public long getAmountMillis() {
        // Months count as 30 days and years as 365. For example, 2 weeks gives 14 days, which is
        // 1,209,600,000 ms. An unknown unit gives 0.
        switch (mUnits) {
            case MINUTES:
                return TimeUnit.MINUTES.toMillis(mAmount);
            case HOURS:
                return TimeUnit.HOURS.toMillis(mAmount);
            case DAYS:
                return TimeUnit.DAYS.toMillis(mAmount);
            case WEEKS:
                return TimeUnit.DAYS.toMillis(mAmount * 7);
            case MONTHS:
                return TimeUnit.DAYS.toMillis(mAmount * 30);
            case YEARS:
                return TimeUnit.DAYS.toMillis(mAmount * 365);
            default:
                return 0;
        }
    }

    /**
     * Get the reminder amount as a shortened string for displaying to the user
     *
     * @param context    Context of the activity
     * @param atTimeDue  Whether to account for time due (if true then append at time due, if false then append on date due) if reminder amount is 0
     * @return String of the reminder amount
     */
    public String getAmountString(Context context, boolean atTimeDue) {
        String amountString;
        Resources appResources = context.getResources();

        // An amount of 0, or a unit getAmountMillis doesn't know, is shown as the due-time or
        // due-date text, not "0 ... before".
        if (getAmountMillis() == 0) {
            if (atTimeDue) {
                amountString = appResources.getString(R.string.at_time_due);
            } else {
                amountString = appResources.getString(R.string.on_date_due);
            }
        } else {
            switch (mUnits) {
                case MINUTES:
                    // The plural form is chosen by mAmount, and mAmount is also formatted into the
                    // string.
                    amountString = appResources.getQuantityString(R.plurals.minutes_before, mAmount, mAmount);
                    break;
                case HOURS:
                    amountString = appResources.getQuantityString(R.plurals.hours_before, mAmount, mAmount);
                    break;
                case DAYS:
                    amountString = appResources.getQuantityString(R.plurals.days_before, mAmount, mAmount);
                    break;
                case WEEKS:
                    amountString = appResources.getQuantityString(R.plurals.weeks_before, mAmount, mAmount);
                    break;
                case MONTHS:
                    amountString = appResources.getQuantityString(R.plurals.months_before, mAmount, mAmount);
                    break;
                case YEARS:
                    amountString = appResources.getQuantityString(R.plurals.years_before, mAmount, mAmount);
                    break;
                default:
                    amountString = "";
                    break;
            }
        }

        return amountString;
    }

    /**
     * Get the exact reminder time offset in milliseconds before a due date - accounts for preferred wake-up hour
     *
     * @param context          Context
     * @param dueDate          Due date and time in epoch time milliseconds
     * @param dueAtSpecificTime Whether due date is at specific time or just date
     * @param reminder         Reminder
     * @return Exact reminder offset in milliseconds - accounts for preferred wake-up hour
     */
    public static long getExactOffset(Context context, long dueDate, boolean dueAtSpecificTime,
                                      Reminder reminder) {
        // A date-only due date is moved to the user's wake time on that day, which defaults to
        // 9:00. With a 1-hour reminder it fires at 8:00 that day.
        if (!dueAtSpecificTime) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            int wakeHour = sharedPreferences.getInt("wakeHour", DEFAULT_WAKE_HOUR);
            int wakeMinutes = sharedPreferences.getInt("wakeMinutes", DEFAULT_WAKE_MINUTES);
            dueDate = new DateTime(dueDate).withHourOfDay(wakeHour).withMinuteOfHour(wakeMinutes).getMillis();
        }

        // The result is a delay from now, not an absolute time. A reminder already in the past,
        // e.g. 1 hour before a due time 30 minutes away, is clamped to 1 second so it still fires.
        long exactOffset = dueDate - reminder.getAmountMillis() - System.currentTimeMillis();
        if (exactOffset <= 0) {
            // minimum reminder time is 1 second from now
            exactOffset = 1000;
        }

        return exactOffset;
    }

    /**
     * Update a mission's reminder(s) using a mission object
     *
     * @param context Context
     * @param mission Mission to update reminders for
     */
    public static void updateMissionReminders(Context context, Mission mission) {
        DatabaseAdapter databaseAdapter = new DatabaseAdapter(context);
        databaseAdapter.open();
        // The saved reminders must be read before cancelAndDeleteReminders removes them. The 1
        // here is the value of TYPE_MISSION.
        ArrayList<Reminder> reminders = databaseAdapter.getReminders(1, mission.getId());

        Log.d("Reminder", "Reminder count for mission \"" + mission.getTitle() + "\": " + reminders.size() + ", is due at specific time: " + mission.isDueAtSpecificTime());

        // Cancel and delete reminders for this mission
        databaseAdapter.cancelAndDeleteReminders(TYPE_MISSION, mission.getId());

        // A mission with no due time (0 or less) loses all its reminders and gets none back.
        if (mission.getTimeDue() > 0) {
            // Recreate new reminders
            for (Reminder reminder : reminders) {
                long exactOffset = getExactOffset(context, mission.getTimeDue(), mission.isDueAtSpecificTime(), reminder);

                PersistableBundleCompat extras = new PersistableBundleCompat();
                // The job carries only the mission ID, so it needs the mission to still be stored
                // when it runs.
                extras.putLong("missionId", mission.getId());
                // With updateCurrent false, scheduling does not cancel the other jobs sharing this
                // tag. That lets each reminder, for any mission, keep its own job.
                JobRequest reminderJobRequest = new JobRequest.Builder("job_reminder_tag")
                        .setExtras(extras)
                        .setExact(exactOffset)
                        .setUpdateCurrent(false)
                        .build();

                // The new job ID is saved with the reminder so cancelAndDeleteReminders can cancel
                // this job later.
                int jobId = reminderJobRequest.schedule();
                Log.d("Reminder", "Reminder: in " + exactOffset + ", job ID: " + jobId + " for mission ID " + mission.getId());

                // Save reminder
                databaseAdapter.saveReminder(Reminder.TYPE_MISSION, mission.getId(), reminder.getAmount(), reminder.getUnits(), jobId);
            }
        }
    }

    /**
     * Update a mission's reminder(s) using a list of reminder objects for a mission
     *
     * @param context   Context
     * @param missionId The ID of the mission to update reminders for
     * @param reminders A list of reminders to update the mission with
     */
    public static void updateMissionReminders(Context context, long missionId, ArrayList<Reminder> reminders) {
        // This overload takes the reminder list from the caller rather than the database, and
        // loads the mission only for its due time.
        DatabaseAdapter databaseAdapter = new DatabaseAdapter(context);
        databaseAdapter.open();
        Mission mission = databaseAdapter.getMission(missionId);

        Log.d("Reminder", "Reminder count for mission \"" + mission.getTitle() + "\": " + reminders.size());

        // Cancel and delete reminders for this mission
        databaseAdapter.cancelAndDeleteReminders(TYPE_MISSION, mission.getId());

        if (mission.getTimeDue() > 0) {
            // Recreate new reminders
            for (Reminder reminder : reminders) {
                long exactOffset = getExactOffset(context, mission.getTimeDue(), mission.isDueAtSpecificTime(), reminder);

                PersistableBundleCompat extras = new PersistableBundleCompat();
                extras.putLong("missionId", mission.getId());
                final JobRequest reminderJobRequest = new JobRequest.Builder("job_reminder_tag")
                        .setExtras(extras)
                        .setExact(exactOffset)
                        .setUpdateCurrent(false)
                        .build();
                int jobId = reminderJobRequest.schedule();
                Log.d("MissionEditor", "Reminder: in " + exactOffset + ", job ID: " + jobId);

                // Save reminder
                databaseAdapter.saveReminder(Reminder.TYPE_MISSION, mission.getId(), reminder.getAmount(), reminder.getUnits(), jobId);
            }
        }
    }
}
