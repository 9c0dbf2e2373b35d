/*
 * Holds one mission's stored fields plus values derived from them. XP and priority are computed
 * from difficulty, urgency and fear in the full constructors, and again only when updateXP or
 * updatePriority is called, because setDifficulty, setUrgency and setFear just store the numbers.
 * Due-date checks and repetition weekdays are worked out with Joda-Time against the device's
 * current date. Paired flags for children and for the ancestor path let callers fill a cached
 * answer lazily once, and tell "not yet looked up" apart from "looked up, none".
 */
package com.talvefen.liferpgmissions;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.LocalDate;

public class Mission {
    int mCompletedRate;
    /**
     * No constructor sets this, and setLatLng does not either, so callers that store coordinates
     * must raise it themselves before mLatitude and mLongitude mean anything.
     */
    public boolean mHasLocation = false;
    public String mDescription;
    public double mLatitude, mLongitude;
    /**
     * Until setChildCounts replaces it, getChildCounts returns this two-element array of zeros.
     */
    private int[] mMissionCounts = {0, 0};
    /**
     * Separates "children not yet looked up" from a looked-up answer of false in mHasChildren.
     */
    private boolean mCheckedHasChildren = false;
    public boolean mHasChildren = false;


    private boolean mCompleted;
    private long _id;
    private long mLastWorkedOn;
    private long mParentId;
    private String mTitle;
    private String mContinuity;
    private long mTimeCreated;
    private long mTimeUpdated;
    private int mDifficulty;
    private int mUrgency;
    private int mFear;
    private int mXP;
    private int mPriority;
    private long mTimeDue;
    private long mTimeCompleted;
    private String mRepetition;
    private String mIconFileName;
    private String mNotes;

    private String[] mSkills;
    private int mInterval;
    /**
     * Priority as computed from the three ratings. mPriority can later be overridden through
     * setPriority(int) while this keeps the computed figure, and updatePriority resets both.
     */
    private int mBasePriority;
    private int mDuration;
    private int mDurationUnits;
    private int mRewardPoints;
    private long mSeriesId;
    private long mRelativePosition;// the order number for viewing relative to siblings.
    private boolean mIsDueAtSpecificTime;
    private boolean mHasReminders;

    private int mLevelDone;
    /**
     * Records that the ancestor path was looked up, so a null mAncestorPath alone cannot show
     * whether the path is absent or just not fetched.
     */
    private boolean mWasCheckedForAncestors = false;
    private String mAncestorPath = null;

    public Mission(long id, long timeUpdated, boolean isCompleted, String title, String description, int diff, int urgency, int fear, long timeCreated, long timeDue, long timeDone, int interval, String severity, String repetition, String[] tags) {
        this._id = id;
        this.mParentId = 0;
        this.mCompleted = isCompleted;
        this.mTitle = title;
        this.mDescription = description;
        this.mContinuity = severity;
    }

    /**
     * Full constructor for a stored mission. XP and both priorities are derived from difficulty,
     * urgency and fear rather than passed in, and a zero timeUpdated falls back to timeCreated.
     */
    public Mission(long id, long parentId, boolean isCompleted, String title, String description, int diff, int urgency, int fear, long timeCreated, long timeUpdated, long timeDue, long timeDone, String severity, String repetition, String iconName, String notes, int interval, int duration, int durationUnits, int points, long seriesId, long relativePosition, boolean isDueAtSpecificTime, boolean enableReminders) {
        this._id = id;
        this.mParentId = parentId;
        this.mCompleted = isCompleted;
        this.mTitle = title;
        this.mDescription = description;
        this.mDifficulty = diff;
        this.mUrgency = urgency;
        this.mFear = fear;
        this.mTimeCreated = timeCreated;
        this.mTimeUpdated = (timeUpdated == 0) ? timeCreated : timeUpdated;
        this.mXP = setXP(diff, urgency, fear);
        this.mPriority = setPriority(diff, urgency, fear);
        this.mTimeDue = timeDue;
        this.mTimeCompleted = timeDone;
        this.mContinuity = severity;
        this.mRepetition = repetition;
        this.mIconFileName = iconName;
        this.mNotes = notes;
        this.mInterval = interval;
        // Copies the priority computed a few lines above, so it must stay after that assignment.
        this.mBasePriority = mPriority;
        this.mDuration = duration;
        this.mDurationUnits = durationUnits;
        this.mRewardPoints = points;
        this.mSeriesId = seriesId;
        this.mRelativePosition = relativePosition;
        this.mIsDueAtSpecificTime = isDueAtSpecificTime;
        this.mHasReminders = enableReminders;
    }

    /**
     * Fields this variant does not take, such as creation time, notes, series id and relative
     * position, keep their defaults of 0 or null.
     */
    public Mission(long id, long parentId, boolean isCompleted, String title, String description, int diff, int urgency, int fear, long timeUpdated, long timeDue, long timeDone, String severity, String repetition, String iconName, int interval, int duration, int durationUnits, int points, boolean isDueAtSpecificTime, boolean enableReminders) {
        this._id = id;
        this.mParentId = parentId;
        this.mCompleted = isCompleted;
        this.mTitle = title;
        this.mDescription = description;
        this.mDifficulty = diff;
        this.mUrgency = urgency;
        this.mFear = fear;
        this.mTimeUpdated = timeUpdated;
        this.mXP = setXP(diff, urgency, fear);
        this.mPriority = setPriority(diff, urgency, fear);
        this.mTimeDue = timeDue;
        this.mTimeCompleted = timeDone;
        this.mContinuity = severity;
        this.mRepetition = repetition;
        this.mIconFileName = iconName;
        this.mInterval = interval;
        this.mDuration = duration;
        this.mDurationUnits = durationUnits;
        this.mRewardPoints = points;
        this.mIsDueAtSpecificTime = isDueAtSpecificTime;
        this.mHasReminders = enableReminders;
    }

    /**
     * Constructor for a mission that has not been stored yet: no id is given, so _id stays 0 until
     * setId assigns one.
     */
    public Mission(boolean isCompleted, long parentId, String title, String description, int diff, int urgency, int fear, long timeCreated, long timeDue, long timeDone, String severity, String repetition, String iconName, int interval, int duration, int durationUnits, int points, boolean isDueAtSpecificTime, boolean enableReminders) {
        this.mCompleted = isCompleted;
        this.mParentId = parentId;
        this.mTitle = title;
        this.mDescription = description;
        this.mDifficulty = diff;
        this.mUrgency = urgency;
        this.mFear = fear;
        this.mTimeCreated = timeCreated;
        this.mXP = setXP(diff, urgency, fear);
        this.mPriority = setPriority(diff, urgency, fear);
        this.mTimeDue = timeDue;
        this.mTimeCompleted = timeDone;
        this.mContinuity = severity;
        this.mRepetition = repetition;
        this.mIconFileName = iconName;
        this.mInterval = interval;
        this.mDuration = duration;
        this.mDurationUnits = durationUnits;
        this.mRewardPoints = points;
        this.mIsDueAtSpecificTime = isDueAtSpecificTime;
        this.mHasReminders = enableReminders;
    }

    /**
     * Delegates to the full constructor with zeros, nulls and false. The empty mission gets XP 0
     * (0 to the power 1) and priority round(200 / 3) = 67.
     */
    public Mission() {
        this(0, 0, false, null, null, 0, 0, 0, 0, 0, 0, 0, null, null, null, null, 0, 0, 0, 0, 0, 0, false, false);
    }

    /**
     * XP grows with the product of urgency and difficulty, and fear lifts the exponent above 1.
     * For difficulty 50 and urgency 40 the base is 50 * 40 / 2 = 1000: fear 0 gives 1000, and fear
     * 150 gives 1000 squared, 1,000,000.
     */
    public static int setXP(int difficulty, int urgency, int fear) {
        return (int)Math.round(Math.pow((urgency * difficulty) / 2.0, (fear / 150.0) + 1));
    }

    /**
     * Higher urgency raises priority, while higher difficulty and fear lower it, averaged over
     * three terms. Example: difficulty 50, urgency 40 and fear 20 give (50 + 40 + 80) / 3 = 56.67,
     * rounded to 57. It only returns the value; the constructors and updatePriority store it.
     */
    public int setPriority(int difficulty, int urgency, int fear) {
        return (int)Math.round((100 - difficulty + urgency + (100 - fear)) / 3.0);
    }

    /**
     * Call this after changing difficulty, urgency or fear. It overwrites any manual priority set
     * through setPriority(int) and resets the base to match.
     */
    public void updatePriority() {
        mPriority = setPriority(mDifficulty, mUrgency, mFear);
        mBasePriority = mPriority;
    }

    public void updateXP() {
        mXP = setXP(mDifficulty, mUrgency, mFear);
    }

    /**
     * Stores an adjusted priority while mBasePriority keeps the value computed from the ratings.
     */
    public void setPriority(int priority) {
        mPriority = priority;
    }

    public Long getId() {
        return _id;
    }

    public Long getParentId() {
        return mParentId;
    }

    public void setParentId(long parentId) {
        this.mParentId = parentId;
    }

    /**
     * Encodes the flag as 1 for completed and 0 otherwise.
     */
    public int isCompleted() {
        return mCompleted ? 1 : 0;
    }

    public String getContinuity() {
        return mContinuity;
    }

    public void setContinuity(String currentCat) {
        this.mContinuity = currentCat;
    }

    /**
     * Completing stamps the current wall-clock time, and un-completing clears the timestamp to 0,
     * so a 0 completion time goes with the not-done state.
     */
    public void setCompletionState(boolean isCompleted) {
        this.mCompleted = isCompleted;
        if (isCompleted) {
            mTimeCompleted = System.currentTimeMillis();
        } else {
            mTimeCompleted = 0;
        }
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public String getDescription() {
        return mDescription;
    }

    public Integer getDifficulty() {
        return mDifficulty;
    }

    public Integer getUrgency() {
        return mUrgency;
    }

    public Integer getFear() {
        return mFear;
    }

    public Long getTimeCreated() {
        return mTimeCreated;
    }

    public void setTimeCreated(long timeCreated) {
        this.mTimeCreated = timeCreated;
    }

    public Long getTimeUpdated() {
        return mTimeUpdated;
    }

    public void setTimeUpdated(long timeUpdated) {
        this.mTimeUpdated = timeUpdated;
    }

    public Integer getXP() {
        return mXP;
    }

    public Integer getPriority() {
        return mPriority;
    }

    @Override
    public String toString() {
        return this.getTitle();
    }

    public Long getTimeDue() {
        return mTimeDue;
    }

    public void setTimeDue(long timeDue) {
        this.mTimeDue = timeDue;
    }

    public Long getTimeCompleted() {
        return mTimeCompleted;
    }

    public void setTimeCompleted(long timeCompleted) {
        this.mTimeCompleted = timeCompleted;
    }

    public boolean isDueToday() {
        return (daysUntilDue() == 0);
    }

    public boolean isDueTomorrow() {
        return (daysUntilDue() == 1);
    }

    /**
     * Counts whole calendar days between today's local date and the due date's local date in the
     * default time zone, ignoring time of day. A due time of 00:05 tomorrow gives 1 even when it
     * is only minutes away. Overdue missions give negative values, and a due time of 0 (the epoch)
     * gives a large negative count.
     */
    public int daysUntilDue() {
        DateTime dueDate = new DateTime(mTimeDue);
        LocalDate today = new DateTime().toLocalDate();

        return Days.daysBetween(today, dueDate.toLocalDate()).getDays();
    }

    public String getRepetition() {
        return mRepetition;
    }

    public void setRepetition(String repetition) {
        this.mRepetition = repetition;
    }

    /**
     * The stored repetition is a list of day numbers separated by ", ", such as "1, 3, 5", which
     * parses to {1, 3, 5}. A token that is not an integer throws NumberFormatException. With no
     * stored list it falls back to the single weekday of the due date, or of now when no due date
     * is set.
     */
    public int[] getRepetitionArray() {
        if(mRepetition != null && !mRepetition.isEmpty()) {
            String[] repititionStrings = mRepetition.split(", ");
            int[] repetitionDays = new int[repititionStrings.length];
            for (int i = 0; i < repititionStrings.length; i++) {
                repetitionDays[i] = Integer.parseInt(repititionStrings[i]);
            }

            return repetitionDays;
        } else {
            Calendar cal = Calendar.getInstance();
            if(mTimeDue > 0)
                cal.setTimeInMillis(mTimeDue);
            else
                cal.setTimeInMillis(System.currentTimeMillis());
            DateTime startDate = new DateTime(cal.getTimeInMillis());
            int startingDayOfWeek = startDate.toLocalDate().getDayOfWeek();
            // Joda numbers Monday 1 through Sunday 7. Sunday is remapped to 0, so the result runs
            // from 0 (Sunday) to 6 (Saturday); for example, a due date on Sunday gives {0} and one
            // on Wednesday gives {3}.
            return new int[]{(startingDayOfWeek == 7) ? 0 : startingDayOfWeek};
        }
    }

    public String getIconFileName() {
        return mIconFileName;
    }

    public void setIconFileName(String iconFileName) {
        this.mIconFileName = iconFileName;
    }

    public String getNotes() {
        return mNotes;
    }

    public boolean hasNotes() {
        // matches("") is true only for an empty string, so after trimming, notes made only of
        // whitespace count as no notes.
        return mNotes != null && !mNotes.trim().matches("");
    }

    public void setNotes(String notes) {
        this.mNotes = notes;
    }

    /**
     * Keeps the caller's array itself, so later changes to that array show through getChildCounts.
     */
    public void setChildCounts(int[] childrenLevels) {
        this.mMissionCounts = childrenLevels;
    }

    public int[] getChildCounts() {
        return mMissionCounts;
    }

    public boolean wasCheckedForChildren() {
        return mCheckedHasChildren;
    }

    public void setWasCheckedForChildren(boolean wasCheckedForChildren) {
        this.mCheckedHasChildren = wasCheckedForChildren;
    }

    public void setHasChildren(boolean hasSubMissions) {
        this.mHasChildren = hasSubMissions;
    }

    public boolean hasChildren()  {
        return mHasChildren;
    }

    public String getAncestorPath() {
        return mAncestorPath;
    }

    public void setAncestorPath(String ancestorPath) {
        this.mAncestorPath = ancestorPath;
    }

    public boolean wasCheckedForAncestors() {
        return mWasCheckedForAncestors;
    }

    public void setWasCheckedForAncestors(boolean wasCheckedForAncestors) {
        this.mWasCheckedForAncestors = wasCheckedForAncestors;
    }

    public void setInterval(int i) {
        this.mInterval = i;
    }

    public int getInterval() {
        return mInterval;
    }

    public int getBasePriority() {
        return this.mBasePriority;
    }

    public void setBasePriority(int newPriority) {
        this.mBasePriority = newPriority;
    }

    public void setDifficulty(int difficulty) {
        mDifficulty = difficulty;
    }

    public void setUrgency(int urgency) {
        mUrgency = urgency;
    }

    public void setFear(int fear) {
        mFear = fear;
    }

    public void setLastWorkedOn(long lastWorkedOn) {
        mLastWorkedOn = lastWorkedOn;
    }

    public Long getLastWorkedOn() {
        return mLastWorkedOn;
    }

    public void setId(long id) {
        this._id = id;
    }

    public int getDuration() {
        return mDuration;
    }

    public int getDurationUnits() {
        return mDurationUnits;
    }

    public void setDuration(int duration) {
        mDuration = duration;
    }

    public void setDurationUnits(int durationUnits) {
        mDurationUnits = durationUnits;
    }

    /**
     * Joins the count with a unit word from DurationDialogFragment, which is given both the count
     * and the unit code.
     */
    public String getDurationString(Context context) {
        return String.valueOf(mDuration) + " " +
                DurationDialogFragment.getDurationUnitString(context, mDuration, mDurationUnits);
    }

    /**
     * Unit codes 0 to 5 mean minutes, hours, days, weeks, months and years, with a month taken as
     * 30 days and a year as 365 days. Any other code gives 0. Example: duration 2 with unit 3 is
     * 14 days, or 1,209,600,000 ms.
     */
    public Long getDurationMillis() {
        switch (mDurationUnits) {
            case 0:
                return TimeUnit.MINUTES.toMillis(mDuration);
            case 1:
                return TimeUnit.HOURS.toMillis(mDuration);
            case 2:
                return TimeUnit.DAYS.toMillis(mDuration);
            case 3:
                return TimeUnit.DAYS.toMillis(mDuration * 7);
            case 4:
                return TimeUnit.DAYS.toMillis(mDuration * 30);
            case 5:
                return TimeUnit.DAYS.toMillis(mDuration * 365);
            default:
                return 0L;
        }
    }

    public void setCompletedRate(int averageFrequency) {
        this.mCompletedRate = averageFrequency;
    }

    public Integer getRewardPoints() {
        return mRewardPoints;
    }

    public void setRewardPoints(int points) {
        this.mRewardPoints = points;
    }

    public void setSeriesId(long id) {
        this.mSeriesId = id;
    }

    public long getSeriesId() {
        return mSeriesId;
    }

    public void setRelativePosition(long position) {
        this.mRelativePosition = position;
    }

    public Long getRelativePosition() {
        return mRelativePosition;
    }

    public void setIsDueAtSpecificTime(boolean isSpecific) {
        this.mIsDueAtSpecificTime = isSpecific;
    }

    public boolean isDueAtSpecificTime() {
        return mIsDueAtSpecificTime;
    }

    public void setHasReminders(boolean hasReminders) {
        this.mHasReminders = hasReminders;
    }

    public boolean hasReminders() {
        return mHasReminders;
    }

    /**
     * Copies both coordinates out of the LatLng, and a null argument throws NullPointerException.
     * mHasLocation is left unchanged.
     */
    public void setLatLng(LatLng latLng) {
        mLatitude = latLng.latitude;
        mLongitude = latLng.longitude;
    }
}
