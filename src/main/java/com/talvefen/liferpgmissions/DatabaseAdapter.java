/*
 * Stores and queries the app's missions, skills, rewards, reminders, inventory items and profile
 * settings in one SQLite database. A caller creates an adapter and calls open(), which lazily gets
 * a writable database from a process-wide DatabaseHelper; every other method then reads or writes
 * through that handle. Query methods turn cursor rows into Mission, Skill, Reward, InventoryItem
 * and Reminder objects, and write methods turn those objects back into ContentValues. Missions
 * form a tree through their parent column, skills attach to missions by name through a link table,
 * and reminder rows keep the job ids that are cancelled through JobManager. DatabaseHelper creates
 * the version 20 schema on a fresh install and upgrades older databases step by step.
 */
package com.talvefen.liferpgmissions;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.util.Pair;

import com.evernote.android.job.JobManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

import net.danlew.android.joda.JodaTimeAndroid;

import org.joda.time.DateTime;
import org.joda.time.Days;

/**
 * The helper is static and shared by every adapter, while each adapter caches its own
 * SQLiteDatabase in mDatabase once open() has run. Query and update methods dereference mDatabase
 * directly, so open() must be called on an instance before any other method, or they throw a
 * NullPointerException. Most methods close their cursors themselves; getPossibleParents,
 * getFilteredMissions and getSkillsCursor return their cursor open, and the caller must close it.
 */
public class DatabaseAdapter {

    /**
     * Log tag used by the reminder methods when they report how many jobs were cancelled, deleted
     * or registered.
     */
    private static final String TAG = "DatabaseAdapter";

    public static final String KEY_PARENT_ID = "parent";
    public static final String KEY_COMPLETED = "completed";
    public static final String KEY_TITLE = "title";
    public static final String KEY_DESCRIPTION = "description";
    public static final String KEY_DIFFICULTY = "difficulty";
    /**
     * addMission and editMission write the value of Mission.getUrgency() into this column, and the
     * XP code reads it back as the second argument to Mission.setXP.
     */
    public static final String KEY_PRODUCTIVENESS = "productiveness";
    public static final String KEY_FEAR = "fear";
    public static final String KEY_TIME_CREATED = "timeCreated";
    public static final String KEY_TIME_UPDATED = "timeUpdated";
    public static final String KEY_LEVEL_CREATED = "levelCreated";
    public static final String KEY_LEVEL_DONE = "levelDone";
    public static final String KEY_TIME_DUE = "timeDue";
    public static final String KEY_TIME_COMPLETED = "timeCompleted";
    public static final String KEY_CONTINUOUS = "continuous";
    public static final String KEY_REPETITION = "repetition";
    public static final String KEY_ICON_ASSET = "iconAsset";
    public static final String KEY_NOTES = "notes";
    public static final String KEY_INTERVAL = "interval";
    public static final String KEY_DURATION = "duration";
    public static final String KEY_DURATION_UNITS = "durationUnits";
    public static final String KEY_REWARD_POINTS = "rewardPoints";
    public static final String KEY_ID = "_id";
    public static final String KEY_SERIES_ID = "seriesId";
    public static final String KEY_RELATIVE_POSITION = "relativePosition";
    public static final String KEY_IS_DUE_AT_SPECIFIC_TIME =
            "isDueAtSpecificTime";
    public static final String KEY_HAS_REMINDERS = "hasReminders";
    public static final String KEY_HAS_LOCATION = "hasLocation";
    public static final String KEY_LATITUDE = "latitude";
    public static final String KEY_LONGITUDE = "longitude";

    public static final String KEY_SKILL = "skill";
    public static final String KEY_MISSION_ID = "missionId";
    public static final String KEY_STARTING_XP = "startingXP";

    public static final String KEY_REMINDER_AMOUNT = "reminderAmount";
    public static final String KEY_REMINDER_UNITS = "reminderUnits";
    public static final String KEY_JOB_ID = "jobId";

    public static final String KEY_NAME = "name";
    public static final String KEY_CLAIM_TOTAL = "claimTotal";
    public static final String KEY_COST = "cost";
    /**
     * The constant's name differs from its column name: it resolves to "timeLastUpdated", so
     * hand-written SQL against the rewards table must use that column name.
     */
    public static final String KEY_TIME_LAST_CLAIMED = "timeLastUpdated";
    public static final String KEY_QUANTITY_AVAILABLE = "quantityAvailable";

    public static final String KEY_REWARD_ID = "rewardId";
    public static final String KEY_ICON = "icon";
    public static final String KEY_CATEGORY = "category";
    public static final String KEY_IS_CONSUMABLE = "isConsumable";
    public static final String KEY_TIME_LAST_CONSUMED = "timeLastConsumed";
    public static final String KEY_QUANTITY_CONSUMED = "quantityConsumed";
    public static final String KEY_EXPIRATION_DATE = "expirationDate";
    public static final String KEY_HAS_EXPIRATION_REMINDER =
            "hasExpirationReminder";
    public static final String KEY_ITEM_VALUE_UNITS = "valueUnits";
    /**
     * This and the private KEY_VALUE both resolve to "value". One is a column of the inventory
     * table and the other a column of the profile table, so they never meet in the same table.
     */
    public static final String KEY_ITEM_VALUE = "value";
    public static final String KEY_IS_ACTIVE = "isActive";

    public static final String KEY_OBJECT_TYPE = "objectType";
    public static final String KEY_OBJECT_ID = "objectId";

    public static final String KEY_IS_COST_INCREMENTING =
            "isCostIncrementing";
    public static final String KEY_COST_INCREMENT = "costIncrement";
    public static final String KEY_ADDS_TO_INVENTORY = "addsToInventory";

    /**
     * The profile table is a key-value store: KEY_SETTING names an entry and KEY_VALUE holds it as
     * TEXT, including the numeric entries read by getProfileInt.
     */
    private static final String KEY_SETTING = "setting";
    private static final String KEY_VALUE = "value";

    public static final String DATABASE_NAME = "LifeRPGMissions";
    /**
     * SQLiteOpenHelper compares this against the stored version and calls onUpgrade when it is
     * higher. Raising it needs a matching new case in DatabaseHelper.onUpgrade, and the CREATE
     * statements must change too, so that fresh installs and upgraded installs end up with the
     * same columns.
     */
    private static final int DATABASE_VERSION = 20;

    private static final String TABLE_MISSIONS = "missions";
    private static final String TABLE_PROFILE = "profile";
    private static final String TABLE_SKILLS = "skills";
    private static final String TABLE_REWARDS = "rewards";
    private static final String TABLE_REMINDERS = "reminders";
    private static final String TABLE_SKILL_DETAILS = "skillDetails";
    private static final String TABLE_INVENTORY = "inventory";

    /**
     * Filter codes accepted by getMissionIds: every mission, completed only, or not completed
     * only.
     */
    public static final int MISSION_IDS_ALL = 0;
    public static final int MISSION_IDS_COMPLETED = 1;
    public static final int MISSION_IDS_NOT_COMPLETED = 2;

    /**
     * Link table with no key. Each row ties one skill name to one mission id, and a mission with
     * three skills has three rows. Skill names are matched as plain text by every query that uses
     * this table, so a rename must update the rows here as well as in skillDetails.
     */
    private static final String CREATE_TABLE_SKILLS =
            "CREATE TABLE " + TABLE_SKILLS + "(" +
                    KEY_SKILL + " TEXT," +
                    KEY_MISSION_ID + " INTEGER" +
                    ")";

    /**
     * The parent column holds another mission's _id, with 0 meaning top level; getDescendants,
     * getMissionChildrenCounts and deleteMission rely on this. Times are stored as epoch
     * milliseconds, because they are compared against System.currentTimeMillis() and Joda DateTime
     * millis. A time of 0 means unset: getMissions treats a zero due time as no due date.
     */
    private static final String CREATE_TABLE_MISSIONS =
            "CREATE TABLE " + TABLE_MISSIONS + "(" +
                    KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    KEY_PARENT_ID + " INTEGER," +
                    KEY_COMPLETED + " INTEGER NOT NULL," +
                    KEY_TITLE + " TEXT," +
                    KEY_DESCRIPTION + " TEXT," +
                    KEY_DIFFICULTY + " INTEGER NOT NULL," +
                    KEY_PRODUCTIVENESS + " INTEGER NOT NULL," +
                    KEY_FEAR + " INTEGER NOT NULL," +
                    KEY_TIME_CREATED + " INTEGER NOT NULL," +
                    KEY_TIME_UPDATED + " INTEGER," +
                    KEY_TIME_DUE + " INTEGER," +
                    KEY_TIME_COMPLETED + " INTEGER," +
                    KEY_LEVEL_CREATED + " INTEGER," +
                    KEY_LEVEL_DONE + " INTEGER," +
                    KEY_CONTINUOUS + " INTEGER," +
                    KEY_REPETITION + " TEXT," +
                    KEY_ICON_ASSET + " TEXT," +
                    KEY_NOTES + " TEXT," +
                    KEY_INTERVAL + " INTEGER," +
                    KEY_DURATION + " INTEGER," +
                    KEY_DURATION_UNITS + " INTEGER," +
                    KEY_REWARD_POINTS + " INTEGER," +
                    KEY_SERIES_ID + " INTEGER," +
                    KEY_RELATIVE_POSITION + " INTEGER," +
                    KEY_IS_DUE_AT_SPECIFIC_TIME + " INTEGER," +
                    KEY_HAS_REMINDERS + " INTEGER," +
                    KEY_HAS_LOCATION + " INTEGER," +
                    KEY_LATITUDE + " REAL," +
                    KEY_LONGITUDE + " REAL" +
                    ")";

    /**
     * onCreate seeds this table with five rows: name, title, avatar, description and rewardPoints.
     * setProfileString and setProfileInt only update rows, so a setting missing from this table is
     * never created by them.
     */
    private static final String CREATE_TABLE_PROFILE =
            "CREATE TABLE " + TABLE_PROFILE + "(" +
                    KEY_SETTING + " TEXT NOT NULL," +
                    KEY_VALUE + " TEXT" +
                    ")";

    /**
     * The columns must stay in step with REWARD_COLUMNS and with the upgrade path:
     * UPGRADE_CREATE_TABLE_REWARDS plus the later ALTER statements build the same set of columns.
     */
    private static final String CREATE_TABLE_REWARDS =
            "CREATE TABLE " + TABLE_REWARDS +
                    " (" +
                    KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    KEY_NAME + " TEXT," +
                    KEY_DESCRIPTION + " TEXT," +
                    KEY_QUANTITY_AVAILABLE + " INTEGER," +
                    KEY_CLAIM_TOTAL + " INTEGER," +
                    KEY_COST + " INTEGER," +
                    KEY_TIME_CREATED + " INTEGER," +
                    KEY_TIME_UPDATED + " INTEGER," +
                    KEY_TIME_LAST_CLAIMED + " INTEGER," +
                    KEY_ICON_ASSET + " TEXT," +
                    KEY_IS_COST_INCREMENTING + " INTEGER," +
                    KEY_COST_INCREMENT + " INTEGER," +
                    KEY_ADDS_TO_INVENTORY + " INTEGER," +
                    KEY_CATEGORY + " TEXT" +
                    ")";

    /**
     * A reminder row belongs to an owner identified by objectType and objectId; the methods in
     * this class use objectType 1 for missions. jobId is the id passed to
     * JobManager.instance().cancel when the reminder is cancelled.
     */
    private static final String CREATE_TABLE_REMINDERS =
            "CREATE TABLE " + TABLE_REMINDERS +
                    " (" +
                    KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    KEY_OBJECT_TYPE + " INTEGER," +
                    KEY_OBJECT_ID + " INTEGER," +
                    KEY_REMINDER_AMOUNT + " INTEGER," +
                    KEY_REMINDER_UNITS + " INTEGER," +
                    KEY_JOB_ID + " INTEGER" +
                    ")";

    /**
     * Optional per-skill metadata, keyed by the skill's name text rather than by any id. A skill
     * can appear here without any mission linked to it, which is why getAllSkills,
     * getDistinctSkills and getSkillsCursor combine this table with skills.
     */
    private static final String CREATE_TABLE_SKILL_DETAILS =
            "CREATE TABLE " + TABLE_SKILL_DETAILS + " (" +
                    KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    KEY_SKILL + " TEXT," +
                    KEY_DESCRIPTION + " TEXT," +
                    KEY_CATEGORY + " TEXT," +
                    KEY_ICON + " TEXT," +
                    KEY_STARTING_XP + " INTEGER," +
                    KEY_NOTES + " TEXT" +
                    ")";

    /**
     * rewardId points back at the rewards row the item came from, and getInventoryItemForReward
     * looks items up by it. relativePosition is filled from this table's AUTOINCREMENT sequence by
     * addInventoryItem.
     */
    private static final String CREATE_TABLE_INVENTORY =
            "CREATE TABLE " + TABLE_INVENTORY +
                    " (" +
                    KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    KEY_REWARD_ID + " INTEGER," +
                    KEY_NAME + " TEXT," +
                    KEY_DESCRIPTION + " TEXT," +
                    KEY_ICON + " TEXT," +
                    KEY_CATEGORY + " TEXT," +
                    KEY_QUANTITY_AVAILABLE + " INTEGER," +
                    KEY_TIME_CREATED + " INTEGER," +
                    KEY_TIME_UPDATED + " INTEGER," +
                    KEY_IS_CONSUMABLE + " INTEGER," +
                    KEY_TIME_LAST_CONSUMED + " INTEGER," +
                    KEY_QUANTITY_CONSUMED + " INTEGER," +
                    KEY_EXPIRATION_DATE + " INTEGER," +
                    KEY_HAS_EXPIRATION_REMINDER + " INTEGER," +
                    KEY_RELATIVE_POSITION + " INTEGER," +
                    KEY_ITEM_VALUE + " INTEGER," +
                    KEY_ITEM_VALUE_UNITS + " INTEGER," +
                    KEY_IS_ACTIVE + " INTEGER" +
                    ")";

    /**
     * Projection used by every full mission query. Order matters: duplicateMission skips index 0
     * because it must be _id, and copies the remaining columns by name. A new mission column has
     * to be added here, in CREATE_TABLE_MISSIONS and as an ALTER step in onUpgrade, or it will be
     * missing from queries and from duplicated missions.
     */
    public static final String[] mMissionColumns = {
            KEY_ID,
            KEY_PARENT_ID,
            KEY_COMPLETED,
            KEY_TITLE,
            KEY_DESCRIPTION,
            KEY_DIFFICULTY,
            KEY_PRODUCTIVENESS,
            KEY_FEAR,
            KEY_TIME_CREATED,
            KEY_TIME_UPDATED,
            KEY_TIME_DUE,
            KEY_TIME_COMPLETED,
            KEY_LEVEL_CREATED,
            KEY_LEVEL_DONE,
            KEY_CONTINUOUS,
            KEY_REPETITION,
            KEY_ICON_ASSET,
            KEY_NOTES,
            KEY_INTERVAL,
            KEY_DURATION,
            KEY_DURATION_UNITS,
            KEY_REWARD_POINTS,
            KEY_SERIES_ID,
            KEY_RELATIVE_POSITION,
            KEY_IS_DUE_AT_SPECIFIC_TIME,
            KEY_HAS_REMINDERS,
            KEY_HAS_LOCATION,
            KEY_LATITUDE,
            KEY_LONGITUDE
    };

    /**
     * Projection for reward queries. The Reward constructor calls in getRewards and getReward read
     * these columns by name, so the order only matters for readability.
     */
    public static final String[] REWARD_COLUMNS = {
            KEY_ID,
            KEY_NAME,
            KEY_DESCRIPTION,
            KEY_QUANTITY_AVAILABLE,
            KEY_CLAIM_TOTAL,
            KEY_COST,
            KEY_TIME_CREATED,
            KEY_TIME_UPDATED,
            KEY_TIME_LAST_CLAIMED,
            KEY_ICON_ASSET,
            KEY_IS_COST_INCREMENTING,
            KEY_COST_INCREMENT,
            KEY_ADDS_TO_INVENTORY,
            KEY_CATEGORY
    };

    /**
     * Projection listing every reminders column, kept with the other column arrays.
     */
    public static final String[] REMINDER_COLUMNS = {
            KEY_ID,
            KEY_OBJECT_TYPE,
            KEY_OBJECT_ID,
            KEY_REMINDER_AMOUNT,
            KEY_REMINDER_UNITS,
            KEY_JOB_ID
    };

    /**
     * Projection for skill detail queries; getAllSkillDetails and getSkillDetails read
     * description, notes, icon and category from it.
     */
    public static final String[] SKILL_DETAILS_COLUMNS = {
            KEY_ID,
            KEY_SKILL,
            KEY_DESCRIPTION,
            KEY_CATEGORY,
            KEY_ICON,
            KEY_STARTING_XP,
            KEY_NOTES
    };

    /**
     * Projection for inventory queries; the three InventoryItem constructor calls read every one
     * of these columns, so a column added here must also be passed to them.
     */
    public static final String[] INVENTORY_COLUMNS = {
            KEY_ID,
            KEY_REWARD_ID,
            KEY_NAME,
            KEY_DESCRIPTION,
            KEY_ICON,
            KEY_CATEGORY,
            KEY_QUANTITY_AVAILABLE,
            KEY_TIME_CREATED,
            KEY_TIME_UPDATED,
            KEY_IS_CONSUMABLE,
            KEY_TIME_LAST_CONSUMED,
            KEY_QUANTITY_CONSUMED,
            KEY_EXPIRATION_DATE,
            KEY_HAS_EXPIRATION_REMINDER,
            KEY_RELATIVE_POSITION,
            KEY_ITEM_VALUE,
            KEY_ITEM_VALUE_UNITS,
            KEY_IS_ACTIVE
    };

    /**
     * Used to initialise Joda-Time, to look up the localized "all" and "none" strings in
     * getMissions and saveSkills, and by getInstance, which keeps only the application context.
     */
    private final Context mContext;
    /**
     * Static so that every adapter in the process shares one helper. DatabaseHelper.getInstance
     * assigns it lazily, and resetDatabaseSingleton clears it.
     */
    private static DatabaseHelper mDatabaseHelper;
    /**
     * Null until open() runs on this instance; it is the handle behind every query and write
     * below.
     */
    SQLiteDatabase mDatabase;
    /**
     * Scratch list filled by getDescendants and read, sorted and cleared by updateTimeLastWorkedOn
     * for each mission in turn. Both methods use this one field, so they share state on the
     * instance.
     */
    ArrayList<Long[]> mDescendants;

    public DatabaseAdapter(Context context) {
        this.mContext = context;
    }

    /**
     * Synchronized so that two threads calling open() on the same adapter cannot both create the
     * handle. After the first call, later calls return the cached handle without touching the
     * helper.
     */
    public synchronized SQLiteDatabase open() throws SQLException {
        if (mDatabase == null) {
            // Joda-Time on Android has to be initialised before any DateTime is built, and
            // getMissions, getXPforDay and getCompletedTodayPercentage build DateTime objects.
            JodaTimeAndroid.init(mContext);
            mDatabaseHelper = DatabaseHelper.getInstance(mContext);
            mDatabase = mDatabaseHelper.getWritableDatabase();
        }
        return mDatabase;
    }

    /**
     * Drops the shared helper and this adapter's handle without closing anything, so the next
     * open() creates a new DatabaseHelper and reopens the database. Other adapter instances keep
     * the handle they already hold.
     */
    public void resetDatabaseSingleton() {
        mDatabaseHelper = null;
        mDatabase = null;
    }

    public void close() {
    }

    /**
     * For each skill name, sums the XP of the completed missions linked to it, derives a level
     * from that sum, and returns one Skill per name. With a null category the names come from both
     * tables; otherwise only skills whose skillDetails row has that category are listed, so skills
     * that exist only in mission links are excluded.
     */
    public ArrayList<Skill> getAllSkills(String category) {
        ArrayList<Skill> skills = new ArrayList<>();
        // UNION merges the names from both tables and removes duplicates, so a skill that both has
        // missions and has details is listed once.
        String sqlStatement = "SELECT skill FROM " + TABLE_SKILLS +
                " UNION SELECT " + KEY_SKILL + " FROM " + TABLE_SKILL_DETAILS;
        String[] selectionArgs = null;

        if (category != null) {
            sqlStatement = "SELECT skill FROM " + TABLE_SKILL_DETAILS +
                    " WHERE " + KEY_CATEGORY + " = ?";
            selectionArgs = new String[]{category};
        }

        Cursor c = mDatabase.rawQuery(sqlStatement, selectionArgs);

        int level;
        double totalXP;
        while (c.moveToNext()) {

            // Runs once per skill name, so the number of queries grows with the number of skills.
            // IN (?) with a single argument behaves as an equality test on the skill name.
            sqlStatement = "SELECT m.* FROM " + TABLE_MISSIONS + " m, " +
                    TABLE_SKILLS + " s" +
                    " WHERE s." + KEY_MISSION_ID + " = "
                    + "m." + KEY_ID + " AND " +
                    "(s." + KEY_SKILL + " IN (?)) " +
                    "AND " + KEY_COMPLETED + " = 1";

            Cursor d = mDatabase.rawQuery(sqlStatement,
                    new String[]{c.getString(c.getColumnIndex(KEY_SKILL))});

            totalXP = 0;
            while (d.moveToNext()) {
                totalXP += Mission.setXP(
                        d.getInt(d.getColumnIndex(KEY_DIFFICULTY)),
                        d.getInt(d.getColumnIndex(KEY_PRODUCTIVENESS)),
                        d.getInt(d.getColumnIndex(KEY_FEAR)));
            }
            d.close();

            // The level rises as the square root of XP. With 0 XP, sqrt(0/125 + 1) = 1 and (1 +
            // 1)/2 = 1, so the level is 1. With 1000 XP, sqrt(8 + 1) = 3 and (3 + 1)/2 = 2, so
            // level 2. With 3000 XP, sqrt(24 + 1) = 5 and 6/2 = 3, so level 3. Level n begins at
            // 500·n·(n−1) XP.
            level = (int) Math.floor((Math.sqrt(totalXP / 125.0 + 1.0) + 1.0) / 2.0);

            // XP is truncated to int when it is stored on the Skill; the level was already
            // computed from the double sum.
            skills.add(new Skill(
                    c.getString(c.getColumnIndex(KEY_SKILL)),
                    level,
                    (int) totalXP
            ));
        }
        c.close();

        return skills;
    }

    /**
     * Returns every skill name found in either table, sorted by name. UNION already removes
     * duplicates across both halves of the query, and DISTINCT removes them within the skills
     * table.
     */
    public ArrayList<String> getDistinctSkills() {
        ArrayList<String> distinctSkills = new ArrayList<>();
        String sql = "SELECT DISTINCT " + KEY_SKILL + " FROM " + TABLE_SKILLS +
                " UNION SELECT " + KEY_SKILL + " FROM " + TABLE_SKILL_DETAILS +
                " ORDER BY " + KEY_SKILL;
        Cursor c = mDatabase.rawQuery(sql, null);

        while (c.moveToNext()) {
            distinctSkills.add(c.getString(c.getColumnIndex(KEY_SKILL)));
        }
        c.close();

        return distinctSkills;
    }

    /**
     * Builds pseudo-Skill entries, one per distinct category in skillDetails, flagged with
     * mIsCategory so callers can show them as headings. Query order is ascending by category name.
     */
    public ArrayList<Skill> getSkillCategories() {
        ArrayList<Skill> skillCategories = new ArrayList<>();

        Cursor c = mDatabase.query(
                true,
                TABLE_SKILL_DETAILS,
                new String[]{KEY_CATEGORY},
                null, null, null, null, KEY_CATEGORY, null);

        while (c.moveToNext()) {
            String categoryName = c.getString(c.getColumnIndex(KEY_CATEGORY));
            // Skips null categories and categories that are empty or only whitespace: after
            // trim(), matches("") is true only for the empty string.
            if (categoryName != null && !categoryName.trim().matches("")) {
                Skill category = new Skill(categoryName);
                category.mIsCategory = true;
                category.setCategory(categoryName);
                skillCategories.add(category);
            }
        }

        c.close();
        return skillCategories;
    }

    /**
     * Fetches every mission with the requested completion state. Unlike getMission and
     * getMissions, it does not read the location columns, so the returned missions keep Mission's
     * default location fields.
     */
    public ArrayList<Mission> getAllMissions(boolean isComplete) {
        ArrayList<Mission> missions = new ArrayList<>();
        StringBuilder whereClause = new StringBuilder();

        whereClause.append(KEY_COMPLETED + "=");

        if (isComplete) {
            whereClause.append("1");
        } else {
            whereClause.append("0");
        }

        Cursor c = mDatabase.query(TABLE_MISSIONS, mMissionColumns,
                whereClause.toString(), null, null, null, null);
        Mission mission;
        while (c.moveToNext()) {
            mission = new Mission(
                    c.getLong(c.getColumnIndex(KEY_ID)),
                    c.getLong(c.getColumnIndex(KEY_PARENT_ID)),
                    c.getInt(c.getColumnIndex(KEY_COMPLETED)) == 1,
                    c.getString(c.getColumnIndex(KEY_TITLE)),
                    c.getString(c.getColumnIndex(KEY_DESCRIPTION)),
                    c.getInt(c.getColumnIndex(KEY_DIFFICULTY)),
                    c.getInt(c.getColumnIndex(KEY_PRODUCTIVENESS)),
                    c.getInt(c.getColumnIndex(KEY_FEAR)),
                    c.getLong(c.getColumnIndex(KEY_TIME_CREATED)),
                    c.getLong(c.getColumnIndex(KEY_TIME_UPDATED)),
                    c.getLong(c.getColumnIndex(KEY_TIME_DUE)),
                    c.getLong(c.getColumnIndex(KEY_TIME_COMPLETED)),
                    c.getString(c.getColumnIndex(KEY_CONTINUOUS)),
                    c.getString(c.getColumnIndex(KEY_REPETITION)),
                    c.getString(c.getColumnIndex(KEY_ICON_ASSET)),
                    c.getString(c.getColumnIndex(KEY_NOTES)),
                    c.getInt(c.getColumnIndex(KEY_INTERVAL)),
                    c.getInt(c.getColumnIndex(KEY_DURATION)),
                    c.getInt(c.getColumnIndex(KEY_DURATION_UNITS)),
                    c.getInt(c.getColumnIndex(KEY_REWARD_POINTS)),
                    c.getLong(c.getColumnIndex(KEY_SERIES_ID)),
                    c.getLong(c.getColumnIndex(KEY_RELATIVE_POSITION)),
                    c.getInt(c.getColumnIndex(KEY_IS_DUE_AT_SPECIFIC_TIME)) > 0,
                    c.getInt(c.getColumnIndex(KEY_HAS_REMINDERS)) > 0
            );
            missions.add(mission);
        }
        c.close();
        return missions;
    }

    /**
     * Clears the missions table, the skill links and the skill details. Rewards, inventory,
     * profile and reminder rows stay, and no scheduled jobs are cancelled here.
     */
    public void deleteAllMissions() {
        mDatabase.delete(TABLE_MISSIONS, null, null);
        mDatabase.delete(TABLE_SKILLS, null, null);
        mDatabase.delete(TABLE_SKILL_DETAILS, null, null);
    }

    /**
     * Returns mission ids in ascending _id order, filtered by one of the MISSION_IDS_* codes.
     */
    public ArrayList<Long> getMissionIds(int filterCode) {
        ArrayList<Long> missionIds = new ArrayList<>();

        StringBuilder queryCondition = null;
        // A code other than the three known ones leaves the builder empty. Android's query builder
        // treats an empty selection as no WHERE clause, so every id is returned in that case.
        if (filterCode != MISSION_IDS_ALL) {
            queryCondition = new StringBuilder();
            switch (filterCode) {
                case MISSION_IDS_COMPLETED:
                    queryCondition.append(KEY_COMPLETED + "=1");
                    break;
                case MISSION_IDS_NOT_COMPLETED:
                    queryCondition.append(KEY_COMPLETED + "=0");
                    break;
            }
        }

        Cursor c = mDatabase.query(TABLE_MISSIONS,
                new String[]{KEY_ID, KEY_COMPLETED},
                queryCondition != null ? queryCondition.toString() : null,
                null, null, null, KEY_ID + " ASC");

        while (c.moveToNext()) {
            long id = c.getLong(c.getColumnIndex(KEY_ID));
            missionIds.add(id);
        }

        c.close();
        return missionIds;
    }

    /**
     * Sets each given mission's "last worked on" time to the newest completion time found among
     * all of its descendants, or to its creation time when it has none. One query loads a (id,
     * parent, timeCompleted) triple for every mission, and the tree walk then runs in memory for
     * each mission in the list. The list passed in is updated in place and also returned.
     */
    public ArrayList<Mission> updateTimeLastWorkedOn(ArrayList<Mission> missions) {
        // The rows must be ordered by parent ascending, because getDescendants binary-searches
        // this list by the parent value. The secondary order by timeCompleted is not relied on,
        // since the descendants are sorted again afterwards.
        Cursor c = mDatabase.query(
                TABLE_MISSIONS,
                new String[]{KEY_ID, KEY_PARENT_ID, KEY_COMPLETED,
                        KEY_TIME_COMPLETED},
                null, null, null, null,
                KEY_PARENT_ID + " ASC, " + KEY_TIME_COMPLETED + " DESC");

        long missionId, parentId, timeCompleted;
        Long[] missionBasics;
        ArrayList<Long[]> missionBasicsList = new ArrayList<>();
        mDescendants = new ArrayList<>();
        while (c.moveToNext()) {
            missionId = c.getLong(c.getColumnIndex(KEY_ID));
            parentId = c.getLong(c.getColumnIndex(KEY_PARENT_ID));
            timeCompleted = c.getLong(c.getColumnIndex(KEY_TIME_COMPLETED));

            missionBasics = new Long[]{missionId, parentId, timeCompleted};
            missionBasicsList.add(missionBasics);
        }

        c.close();

        Mission mission;
        for (int i = 0; i < missions.size(); i++) {
            mission = missions.get(i);
            // getDescendants removes every row it visits, so each mission gets a fresh shallow
            // copy of the full snapshot. Reusing one list would hide shared descendants from later
            // missions.
            ArrayList<Long[]> tempMissionBasicList =
                    new ArrayList<>(missionBasicsList);
            getDescendants(mission.getId(), tempMissionBasicList);
            // Sorts newest completion first. Incomplete descendants are included with their stored
            // timeCompleted, so if every descendant has a time of 0, the result is 0 rather than
            // the creation time.
            Collections.sort(mDescendants, new Comparator<Long[]>() {
                @Override
                public int compare(Long[] o1, Long[] o2) {
                    return o2[2].compareTo(o1[2]);
                }
            });
            if (mDescendants.size() > 0) {
                mission.setLastWorkedOn(mDescendants.get(0)[2]);
            } else {
                mission.setLastWorkedOn(mission.getTimeCreated());
            }
            // Cleared here because mDescendants is shared instance state, and the next mission's
            // walk appends to it.
            mDescendants.clear();

        }
        missionBasicsList.clear();
        return missions;
    }

    /**
     * Depth-first walk that appends every direct and indirect child of parentId to mDescendants.
     * For a tree 1 → 2 → 4 and 1 → 3, calling it with 1 finds 2, recurses and finds 4, returns and
     * finds 3, so mDescendants ends up holding the rows for 2, 4 and 3. The list must be sorted by
     * parent for the binary search to work.
     */
    private void getDescendants(
            long parentId, ArrayList<Long[]> missionBasics) {
        // Search key: only index 1, the parent id, is compared by the comparator, so the other
        // slots are placeholders.
        Long[] childInfo = new Long[]{0L, 0L, 0L};
        childInfo[1] = parentId;
        int childIndex = 0;
        while (childIndex >= 0) {

            // binarySearch returns the index of some row with this parent, not necessarily the
            // first one, and a negative value once none are left, which ends the loop. Repeating
            // the search after each removal finds every child eventually.
            childIndex = Collections.binarySearch(
                    missionBasics, childInfo, new Comparator<Long[]>() {
                        @Override
                        public int compare(Long[] o1, Long[] o2) {
                            return o1[1].compareTo(o2[1]);
                        }
                    });

            if (childIndex >= 0) {
                Long[] child = missionBasics.get(childIndex);
                mDescendants.add(child);
                //Remove so not reused for future parents
                missionBasics.remove(childIndex);
                // Recursion depth equals the depth of the mission tree. Because each row is
                // removed before it is visited, even rows whose parents point at each other are
                // visited at most once, and the walk ends.
                getDescendants(child[0], missionBasics);
            }
        }
    }

    /**
     * Loads one mission by id, including location when its hasLocation flag is set; returns null
     * when no row has that id.
     */
    public Mission getMission(long missionId) {
        Mission mission = null;
        String whereClause = KEY_ID + "=" + missionId;
        Cursor c = mDatabase.query(TABLE_MISSIONS,
                mMissionColumns,
                whereClause, null, null, null, null, "1");

        if (c.getCount() > 0) {
            c.moveToNext();
            mission = new Mission(
                    c.getLong(c.getColumnIndex(KEY_ID)),
                    c.getLong(c.getColumnIndex(KEY_PARENT_ID)),
                    c.getInt(c.getColumnIndex(KEY_COMPLETED)) > 0,
                    c.getString(c.getColumnIndex(KEY_TITLE)),
                    c.getString(c.getColumnIndex(KEY_DESCRIPTION)),
                    c.getInt(c.getColumnIndex(KEY_DIFFICULTY)),
                    c.getInt(c.getColumnIndex(KEY_PRODUCTIVENESS)),
                    c.getInt(c.getColumnIndex(KEY_FEAR)),
                    c.getLong(c.getColumnIndex(KEY_TIME_CREATED)),
                    c.getLong(c.getColumnIndex(KEY_TIME_UPDATED)),
                    c.getLong(c.getColumnIndex(KEY_TIME_DUE)),
                    c.getLong(c.getColumnIndex(KEY_TIME_COMPLETED)),
                    c.getString(c.getColumnIndex(KEY_CONTINUOUS)),
                    c.getString(c.getColumnIndex(KEY_REPETITION)),
                    c.getString(c.getColumnIndex(KEY_ICON_ASSET)),
                    c.getString(c.getColumnIndex(KEY_NOTES)),
                    c.getInt(c.getColumnIndex(KEY_INTERVAL)),
                    c.getInt(c.getColumnIndex(KEY_DURATION)),
                    c.getInt(c.getColumnIndex(KEY_DURATION_UNITS)),
                    c.getInt(c.getColumnIndex(KEY_REWARD_POINTS)),
                    c.getLong(c.getColumnIndex(KEY_SERIES_ID)),
                    c.getLong(c.getColumnIndex(KEY_RELATIVE_POSITION)),
                    c.getInt(c.getColumnIndex(KEY_IS_DUE_AT_SPECIFIC_TIME)) > 0,
                    c.getInt(c.getColumnIndex(KEY_HAS_REMINDERS)) > 0
            );

            // Latitude and longitude are read only when the flag is set; otherwise the Mission
            // keeps its default location fields.
            if (c.getInt(c.getColumnIndex(KEY_HAS_LOCATION)) > 0) {
                mission.mHasLocation = true;
                mission.mLatitude = c.getDouble(c.getColumnIndex(KEY_LATITUDE));
                mission.mLongitude = c.getDouble(c.getColumnIndex(KEY_LONGITUDE));
            }
        }
        c.close();

        return mission;
    }

    /**
     * Returns missions whose completion time falls in [startTime, endTime], with both ends
     * inclusive. Completion state is not checked: a row with timeCompleted 0 matches whenever
     * startTime is 0 or less.
     */
    public ArrayList<Mission> getMissionsForTimeRange(
            long startTime, long endTime) {
        ArrayList<Mission> missions = new ArrayList<>();
        Cursor c = mDatabase.query(TABLE_MISSIONS,
                mMissionColumns,
                KEY_TIME_COMPLETED + ">=" + startTime + " AND " +
                        KEY_TIME_COMPLETED + " <= " + endTime,
                null, null, null, null);

        Mission mission;
        while (c.moveToNext()) {
            mission = new Mission(
                    c.getLong(c.getColumnIndex(KEY_ID)),
                    c.getLong(c.getColumnIndex(KEY_PARENT_ID)),
                    c.getInt(c.getColumnIndex(KEY_COMPLETED)) == 1,
                    c.getString(c.getColumnIndex(KEY_TITLE)),
                    c.getString(c.getColumnIndex(KEY_DESCRIPTION)),
                    c.getInt(c.getColumnIndex(KEY_DIFFICULTY)),
                    c.getInt(c.getColumnIndex(KEY_PRODUCTIVENESS)),
                    c.getInt(c.getColumnIndex(KEY_FEAR)),
                    c.getLong(c.getColumnIndex(KEY_TIME_CREATED)),
                    c.getLong(c.getColumnIndex(KEY_TIME_UPDATED)),
                    c.getLong(c.getColumnIndex(KEY_TIME_DUE)),
                    c.getLong(c.getColumnIndex(KEY_TIME_COMPLETED)),
                    c.getString(c.getColumnIndex(KEY_CONTINUOUS)),
                    c.getString(c.getColumnIndex(KEY_REPETITION)),
                    c.getString(c.getColumnIndex(KEY_ICON_ASSET)),
                    c.getString(c.getColumnIndex(KEY_NOTES)),
                    c.getInt(c.getColumnIndex(KEY_INTERVAL)),
                    c.getInt(c.getColumnIndex(KEY_DURATION)),
                    c.getInt(c.getColumnIndex(KEY_DURATION_UNITS)),
                    c.getInt(c.getColumnIndex(KEY_REWARD_POINTS)),
                    c.getLong(c.getColumnIndex(KEY_SERIES_ID)),
                    c.getLong(c.getColumnIndex(KEY_RELATIVE_POSITION)),
                    c.getInt(c.getColumnIndex(KEY_IS_DUE_AT_SPECIFIC_TIME)) > 0,
                    c.getInt(c.getColumnIndex(KEY_HAS_REMINDERS)) > 0);
            missions.add(mission);
        }
        c.close();
        return missions;
    }

    /**
     * Builds the mission list from three layers. The SQL picks a skill filter (all, none, or one
     * named skill), a parent filter and optional hiding of completed missions. The rows are then
     * filtered in memory by the due-date flags. The SQL is assembled as text, with the skill name
     * and the LIKE pattern bound as arguments in the order their placeholders appear.
     */
    public ArrayList<Mission> getMissions(String searchText, long parentId,
                                          boolean isSearchAll, String missionsSkill, boolean showCompletedMissions,
                                          boolean hasDueDateToday, boolean isDueTomorrow, boolean isDueNextWeek) {

        String none = mContext.getResources().getString(R.string.none);
        ArrayList<Mission> missions = new ArrayList<>();

        // One argument for the single LIKE placeholder; "%%" matches any non-null text, so this
        // pattern does not narrow the results.
        String[] whereArgs = new String[]{
                "%%"
        };

        StringBuilder sqlStatement = new StringBuilder();

        // Both the localized "all" string and the literal "All" mean no skill filter and fall
        // through to the plain SELECT in the else branch.
        if (!missionsSkill.equals(
                mContext.getResources().getString(R.string.all)) &&
                !missionsSkill.equals("All")) {

            // The localized "none" selects missions that have no row at all in the skills table.
            if (missionsSkill.equals(none)) {
                sqlStatement.append(" SELECT * FROM ")
                        .append(TABLE_MISSIONS)
                        .append(" WHERE ")
                        .append(KEY_ID + " NOT IN (SELECT " + KEY_MISSION_ID +
                                " FROM " + TABLE_SKILLS + ") " + " AND ");

            } else if (!missionsSkill.equals(none)) {
                // Any other name joins missions to their skill links. whereArgs is replaced so
                // that the skill name binds to the first placeholder and the pattern to the
                // second, matching their order in the SQL.
                sqlStatement.append(" SELECT m.* FROM ")
                        .append(TABLE_MISSIONS + " m, " + TABLE_SKILLS + " s" +
                                " WHERE s." + KEY_MISSION_ID + "=m." + KEY_ID +
                                " AND (s." + KEY_SKILL + " IN (?)) AND ");

                whereArgs = new String[]{
                        missionsSkill,
                        "%%"
                };
            }

        } else {
            sqlStatement.append(" SELECT * FROM ")
                    .append(TABLE_MISSIONS)
                    .append(" WHERE ");
        }


        // Each branch above ends with "WHERE" or "AND", so this clause completes whichever
        // statement was started.
        sqlStatement.append("title || ' ' || description LIKE ? ");

        // parentId above 0 lists that mission's direct children. Otherwise, when not searching
        // everything, only top-level missions (parent 0) are listed. With isSearchAll and parentId
        // 0 or less, missions at any depth are returned.
        String additionalClause = "AND parent = " + parentId + " ";

        if (parentId > 0) {
            sqlStatement.append(additionalClause);
        } else if (!isSearchAll) {
            additionalClause = "AND parent = 0 ";
            sqlStatement.append(additionalClause);
        }

        if (!showCompletedMissions) {
            sqlStatement.append(" AND completed = 0");
        }

        Cursor c = mDatabase.rawQuery(sqlStatement.toString(), whereArgs);
        DateTime today;
        DateTime dueDate;

        Mission mission;
        while (c.moveToNext()) {

            //date filters only apply when at least one of them is selected
            if (hasDueDateToday || isDueTomorrow || isDueNextWeek) {
                long timeDue = c.getLong(c.getColumnIndex(KEY_TIME_DUE));
                dueDate = new DateTime(timeDue);
                today = new DateTime(System.currentTimeMillis());
                //compare only the date, not the time
                today = today.withTimeAtStartOfDay();
                dueDate = dueDate.withTimeAtStartOfDay();
                // days counts whole calendar days from today to the due date in the default time
                // zone: due tomorrow at 09:00 gives 1, due today at 23:00 gives 0, due yesterday
                // gives −1.
                int days = Days.daysBetween(today.toLocalDate(), dueDate.toLocalDate()).getDays();

                //missions without a due date are left out by any date filter
                boolean filteredOut = false;
                // Each combination of the three flags keeps one range of day offsets. Today alone
                // keeps only days == 0. Today plus tomorrow keeps days ≤ 0. All three keep days ≤
                // 1, so a mission due yesterday (days = −1) is kept with all three flags set but
                // dropped with only today set.
                if (timeDue == 0) {
                    filteredOut = true;
                } else if (hasDueDateToday && !isDueTomorrow && !isDueNextWeek) {
                    filteredOut = (days != 0);
                } else if (hasDueDateToday && isDueTomorrow && !isDueNextWeek) {
                    filteredOut = (days > 0);
                } else if (hasDueDateToday && isDueTomorrow && isDueNextWeek) {
                    filteredOut = (days > 1);
                } else if (!hasDueDateToday && isDueTomorrow && !isDueNextWeek) {
                    filteredOut = (days >= 0);
                } else if (!hasDueDateToday && isDueTomorrow && isDueNextWeek) {
                    filteredOut = ((days > 1) || (days == 0));
                } else if (!hasDueDateToday && !isDueTomorrow && isDueNextWeek) {
                    filteredOut = (days != 1);
                } else if (hasDueDateToday && !isDueTomorrow && isDueNextWeek) {
                    filteredOut = ((days < 0) || (days > 1));
                }

                if (filteredOut) {
                    continue;
                }
            }

            mission = new Mission(
                    c.getLong(c.getColumnIndex(KEY_ID)),
                    c.getLong(c.getColumnIndex(KEY_PARENT_ID)),
                    c.getInt(c.getColumnIndex(KEY_COMPLETED)) > 0,
                    c.getString(c.getColumnIndex(KEY_TITLE)),
                    c.getString(c.getColumnIndex(KEY_DESCRIPTION)),
                    c.getInt(c.getColumnIndex(KEY_DIFFICULTY)),
                    c.getInt(c.getColumnIndex(KEY_PRODUCTIVENESS)),
                    c.getInt(c.getColumnIndex(KEY_FEAR)),
                    c.getLong(c.getColumnIndex(KEY_TIME_CREATED)),
                    c.getLong(c.getColumnIndex(KEY_TIME_UPDATED)),
                    c.getLong(c.getColumnIndex(KEY_TIME_DUE)),
                    c.getLong(c.getColumnIndex(KEY_TIME_COMPLETED)),
                    c.getString(c.getColumnIndex(KEY_CONTINUOUS)),
                    c.getString(c.getColumnIndex(KEY_REPETITION)),
                    c.getString(c.getColumnIndex(KEY_ICON_ASSET)),
                    c.getString(c.getColumnIndex(KEY_NOTES)),
                    c.getInt(c.getColumnIndex(KEY_INTERVAL)),
                    c.getInt(c.getColumnIndex(KEY_DURATION)),
                    c.getInt(c.getColumnIndex(KEY_DURATION_UNITS)),
                    c.getInt(c.getColumnIndex(KEY_REWARD_POINTS)),
                    c.getLong(c.getColumnIndex(KEY_SERIES_ID)),
                    c.getLong(c.getColumnIndex(KEY_RELATIVE_POSITION)),
                    c.getInt(c.getColumnIndex(KEY_IS_DUE_AT_SPECIFIC_TIME)) > 0,
                    c.getInt(c.getColumnIndex(KEY_HAS_REMINDERS)) > 0
            );

            if (c.getInt(c.getColumnIndex(KEY_HAS_LOCATION)) > 0) {
                mission.mHasLocation = true;
                mission.mLatitude = c.getDouble(c.getColumnIndex(KEY_LATITUDE));
                mission.mLongitude = c.getDouble(c.getColumnIndex(KEY_LONGITUDE));
            }
            missions.add(mission);
        }
        c.close();
        return missions;
    }

    /**
     * Sums Mission.setXP over every completed mission, with no time or skill restriction.
     */
    public int getTotalXP() {
        int totalXP = 0;
        Cursor c = mDatabase.query(TABLE_MISSIONS,
                new String[]{KEY_DIFFICULTY, KEY_PRODUCTIVENESS, KEY_FEAR},
                KEY_COMPLETED + "=1", null, null, null, null);

        while (c.moveToNext()) {
            totalXP += Mission.setXP(
                    c.getInt(c.getColumnIndex(KEY_DIFFICULTY)),
                    c.getInt(c.getColumnIndex(KEY_PRODUCTIVENESS)),
                    c.getInt(c.getColumnIndex(KEY_FEAR)));
        }
        c.close();
        return totalXP;
    }

    /**
     * Reports whether any row names missionId as its parent. Unless archived missions are being
     * shown, completed children are ignored. LIMIT 1 suffices because only the presence of a row
     * matters.
     */
    public boolean checkMissionHasChildren(long missionId, boolean isArchivedMissions) {
        String queryCondition = KEY_PARENT_ID + "=" + missionId;

        if (!isArchivedMissions) {
            queryCondition += " AND " + KEY_COMPLETED + "<>1";
        }

        Cursor c = mDatabase.query(TABLE_MISSIONS, mMissionColumns,
                queryCondition, null, null, null, null, "1");

        boolean hasChildren = c.getCount() > 0;
        c.close();
        return hasChildren;
    }

    /**
     * Returns the parent's own parent id together with the parent's title, so a caller can step
     * one level up the tree. When no mission has parentId, the result is (0, "").
     */
    public Pair<Long, String> getMissionParentName(long parentId) {
        Cursor c = mDatabase.query(TABLE_MISSIONS,
                new String[]{KEY_TITLE, KEY_PARENT_ID},
                KEY_ID + "=" + parentId, null, null, null, null, "1");
        String title = "";
        long ppId = 0;
        if (c.getCount() > 0) {
            c.moveToFirst();
            title = c.getString(c.getColumnIndex(KEY_TITLE));
            ppId = c.getLong(c.getColumnIndex(KEY_PARENT_ID));
        }
        c.close();
        return new Pair<>(ppId, title);
    }

    /**
     * Returns {completed children, all children} for direct children of missionId only. Index 0
     * holds the completed count and index 1 the total, e.g. {2, 5} when two of five children are
     * done.
     */
    public int[] getMissionChildrenCounts(long missionId) {
        int[] counts = new int[2];
        StringBuilder sqlStatement = new StringBuilder();

        sqlStatement.append("SELECT count(" + KEY_ID + ") FROM ")
                .append(TABLE_MISSIONS + " WHERE " + KEY_PARENT_ID + "=")
                .append(missionId);

        Cursor c = mDatabase.rawQuery(sqlStatement.toString(), null);
        c.moveToFirst();

        counts[1] = c.getInt(c.getColumnIndex("count(" + KEY_ID + ")"));
        c.close();

        // Reuses the builder, so the second query is the first with the completed condition
        // appended, which keeps both counts over the same set of children.
        sqlStatement.append(" AND " + KEY_COMPLETED + "=1");

        c = mDatabase.rawQuery(sqlStatement.toString(), null);
        c.moveToFirst();

        counts[0] = c.getInt(c.getColumnIndex("count(" + KEY_ID + ")"));

        c.close();
        return counts;
    }

    /**
     * Candidate parents for missionId whose title and description contain the constraint, sorted
     * by title. Completed missions and the mission itself are excluded. The inner condition also
     * drops direct children of missionId: for mission 7, a row with parent 7 is excluded, but a
     * grandchild is not. The cursor is returned open.
     */
    public Cursor getPossibleParents(String constraint, long missionId) {

        String whereClause = "title" + " || ' ' || " + KEY_DESCRIPTION
                + " LIKE ?";

        String[] whereArgs = new String[]{
                "%" + constraint + "%"
        };

        String sqlStatement = "SELECT * FROM " +
                "(SELECT * FROM " + TABLE_MISSIONS +
                " WHERE " + KEY_PARENT_ID + " <> " + missionId +
                " OR " + KEY_PARENT_ID + " = " + 0 + ") " +
                "WHERE " + KEY_COMPLETED + " <> 1" +
                " AND " + KEY_ID + " <> " + missionId +
                " AND " + whereClause + " ORDER BY " + KEY_TITLE + " ASC";

        Cursor c = mDatabase.rawQuery(sqlStatement, whereArgs);
        return c;

    }

    /**
     * Incomplete missions whose title or description contains the constraint, sorted by title. The
     * same pattern is bound to both placeholders. The cursor is returned open for the caller to
     * close.
     */
    public Cursor getFilteredMissions(String constraint) {

        String whereClause = "(" + KEY_TITLE + " LIKE ?"
                + " OR " + KEY_DESCRIPTION + " LIKE ?"
                + ") AND " + KEY_COMPLETED + " = 0";

        String[] whereArgs = new String[]{
                "%" + constraint + "%",
                "%" + constraint + "%"
        };
        Cursor c = mDatabase.query(
                TABLE_MISSIONS,
                new String[]{
                        KEY_ID, KEY_TITLE,
                        KEY_DESCRIPTION, KEY_COMPLETED},
                whereClause, whereArgs, null, null, KEY_TITLE + " ASC");
        return c;
    }

    /**
     * Skill names containing the constraint, for a suggestion list. The first half takes names
     * from the mission links, grouped so each appears once. The second half adds names that exist
     * only in skillDetails. _ROWID_ is exposed as _id because Android's CursorAdapter needs that
     * column. Both arguments carry the same pattern, one per LIKE.
     */
    public Cursor getSkillsCursor(String constraint) {

        String whereClause = "s." + KEY_SKILL + " LIKE ?";

        String[] whereArgs = new String[]{
                "%" + constraint + "%",
                "%" + constraint + "%"
        };

        String sqlStatement = "SELECT " +
                "s." + KEY_SKILL + " as " + KEY_SKILL + ", " +
                "s." + "_ROWID_" + " as " + KEY_ID +
                " FROM " + TABLE_SKILLS + " s" +
                " WHERE " + whereClause +
                " GROUP BY s." + KEY_SKILL +
                " UNION SELECT " +
                "d." + KEY_SKILL + " as " + KEY_SKILL + ", " +
                "d." + "_ROWID_" + " as " + KEY_ID +
                " from " + TABLE_SKILL_DETAILS + " d" +
                " WHERE d." + KEY_SKILL + " NOT IN " +
                "(SELECT DISTINCT " + KEY_SKILL +
                " FROM " + TABLE_SKILLS + ")" +
                " AND d." + KEY_SKILL + " LIKE ?" +
                " GROUP BY d." + KEY_SKILL;

        Cursor c = mDatabase.rawQuery(sqlStatement, whereArgs);

        return c;

    }

    /**
     * Joins a mission's skill names with ", ", e.g. "Cooking, Fitness"; returns an empty string
     * when the mission has no skills. No ORDER BY is given, so the order is whatever SQLite
     * returns.
     */
    public String getMissionSkills(long missionId) {
        Cursor c = mDatabase.query(
                TABLE_SKILLS,
                new String[]{KEY_SKILL},
                KEY_MISSION_ID + "=" + missionId, null, null, null, null);

        StringBuilder sb = new StringBuilder();
        int index = 0;
        while (c.moveToNext()) {
            if (index > 0) {
                sb.append(", ");
            }
            sb.append(c.getString(c.getColumnIndex(KEY_SKILL)));
            index++;
        }
        c.close();

        return sb.toString();

    }

    /**
     * Replaces a mission's skill links with the names in a comma-separated string. Old links are
     * deleted first only for ids above 0. Names are trimmed, and empty entries and the words All
     * and None (literal or localized, any case) are dropped. For " Fitness, fitness ,All,Cooking,
     * Cooking" the rows saved are Fitness, fitness and Cooking.
     */
    public void saveSkills(String allSkills, long missionId) {

        if (missionId > 0) {
            String whereClause = KEY_MISSION_ID + "=" + missionId;
            mDatabase.delete(TABLE_SKILLS, whereClause, null);
        }

        String[] skills = allSkills.split(",");
        String skill;
        ArrayList<String> saveSkills = new ArrayList<>();
        for (String skill1 : skills) {
            skill = skill1.trim();

            if (!skill.matches("") &&
                    !skill.equalsIgnoreCase("All") &&
                    !skill.equalsIgnoreCase(
                            mContext.getString(R.string.all)) &&
                    !skill.equalsIgnoreCase("None") &&
                    !skill.equalsIgnoreCase(
                            mContext.getString(R.string.none))) {
                saveSkills.add(skill);
            }
        }
        // Removes exact duplicates through a HashSet. The comparison is case-sensitive, and the
        // insertion order afterwards follows the set's iteration order, not the input order.
        Set<String> uniqueSkills = new HashSet<>();
        uniqueSkills.addAll(saveSkills);
        saveSkills.clear();
        saveSkills.addAll(uniqueSkills);

        ContentValues values;
        for (String eachSkill : saveSkills) {
            values = new ContentValues();
            values.put(KEY_SKILL, eachSkill);
            values.put(KEY_MISSION_ID, missionId);

            mDatabase.insert(TABLE_SKILLS, null, values);
        }
    }

    /**
     * Loads the reminders stored for one owner and builds a Reminder from each row's amount, units
     * and job id; the list is empty when there are none.
     */
    public ArrayList<Reminder> getReminders(int objectType, long objectId) {
        ArrayList<Reminder> reminders = new ArrayList<>();

        String whereClause = KEY_OBJECT_TYPE + "=" + objectType + " AND "
                + KEY_OBJECT_ID + "=" + objectId;

        Cursor c = mDatabase.query(TABLE_REMINDERS, new String[]{
                        KEY_REMINDER_AMOUNT, KEY_REMINDER_UNITS,
                        KEY_OBJECT_ID, KEY_OBJECT_TYPE, KEY_JOB_ID
                },
                whereClause, null, null, null, null);

        Reminder r;
        int reminderAmount;
        int reminderUnits;
        int jobId;

        while (c.moveToNext()) {
            reminderAmount = c.getInt(c.getColumnIndex(KEY_REMINDER_AMOUNT));
            reminderUnits = c.getInt(c.getColumnIndex(KEY_REMINDER_UNITS));
            jobId = c.getInt(c.getColumnIndex(KEY_JOB_ID));

            r = new Reminder(reminderAmount, reminderUnits, jobId);

            reminders.add(r);
        }

        c.close();
        return reminders;
    }

    /**
     * Cancels the scheduled job behind each stored reminder and then deletes the reminder rows.
     * Jobs are cancelled first because the job ids are only known from these rows. The log text
     * says "mission ID" whatever objectType is.
     */
    public void cancelAndDeleteReminders(int objectType, long objectId) {

        String whereClause = KEY_OBJECT_TYPE + "=" + objectType + " AND "
                + KEY_OBJECT_ID + "=" + objectId;

        int jobId;
        int reminderCount = 0;

        Cursor c = mDatabase.query(
                TABLE_REMINDERS,
                new String[]{KEY_OBJECT_TYPE, KEY_OBJECT_ID, KEY_JOB_ID},
                whereClause, null, null, null, null
        );

        while (c.moveToNext()) {
            jobId = c.getInt(c.getColumnIndex(KEY_JOB_ID));
            // cancel returns true only when a matching job was cancelled, so the logged count can
            // be lower than the number of rows.
            if (JobManager.instance().cancel(jobId)) {
                reminderCount++;
            }
        }

        c.close();
        Log.d(TAG, "Reminders canceled: " + reminderCount +
                " for mission ID " + objectId);


        // The rows are deleted whether or not each job cancel succeeded, and the count is reused
        // to log how many rows went.
        reminderCount = mDatabase.delete(TABLE_REMINDERS,
                whereClause,
                null);

        Log.d(TAG, "Reminders deleted: " + reminderCount +
                " for mission ID " + objectId);
    }


    /**
     * Same cancellation as cancelAndDeleteReminders, but the reminder rows stay, so the reminders
     * can be registered again later from the stored settings.
     */
    public void cancelReminders(int objectType, long objectId) {

        String whereClause = KEY_OBJECT_TYPE + "=" + objectType + " AND "
                + KEY_OBJECT_ID + "=" + objectId;

        int jobId;
        int reminderCount = 0;

        Cursor c = mDatabase.query(
                TABLE_REMINDERS,
                new String[]{KEY_OBJECT_TYPE, KEY_OBJECT_ID, KEY_JOB_ID},
                whereClause, null, null, null, null
        );

        while (c.moveToNext()) {
            jobId = c.getInt(c.getColumnIndex(KEY_JOB_ID));
            if (JobManager.instance().cancel(jobId)) {
                reminderCount++;
            }
        }

        c.close();
        Log.d(TAG, "Reminders canceled: " + reminderCount +
                " for mission ID " + objectId);

    }

    /**
     * Stores one reminder row for an owner; the return value is the new row id, or −1 if the
     * insert failed, as SQLiteDatabase.insert reports.
     */
    public long saveReminder(int objectType, long objectId,
                             int reminderAmount, int reminderUnits, int jobId) {

        ContentValues values = new ContentValues();
        values.put(KEY_OBJECT_TYPE, objectType);
        values.put(KEY_OBJECT_ID, objectId);
        values.put(KEY_REMINDER_AMOUNT, reminderAmount);
        values.put(KEY_REMINDER_UNITS, reminderUnits);
        values.put(KEY_JOB_ID, jobId);

        return mDatabase.insert(TABLE_REMINDERS, null, values);
    }

    /**
     * Re-registers reminders for every incomplete mission flagged with reminders whose due time is
     * not yet past. For each mission only id, title, due time and the specific-time flag are
     * loaded into a bare Mission before it is handed to Reminder.updateMissionReminders. The
     * logged count is of missions, not of individual reminders.
     */
    public void registerExistingReminders(Context context) {

        Cursor c = mDatabase.query(TABLE_MISSIONS,
                mMissionColumns,
                KEY_COMPLETED + "=0 AND "
                        + KEY_HAS_REMINDERS + "=1", null,
                null, null, null);
        long missionId;
        String missionTitle;
        long timeDue;
        boolean isDueAtSpecificTime;

        Mission m;
        int reminderCount = 0;
        while (c.moveToNext()) {
            missionId = c.getLong(c.getColumnIndex(KEY_ID));
            missionTitle = c.getString(c.getColumnIndex(KEY_TITLE));
            timeDue = c.getLong(c.getColumnIndex(KEY_TIME_DUE));
            isDueAtSpecificTime = c.getInt(
                    c.getColumnIndex(KEY_IS_DUE_AT_SPECIFIC_TIME)) > 0;

            m = new Mission();
            m.setId(missionId);
            m.setTitle(missionTitle);
            m.setTimeDue(timeDue);
            m.setIsDueAtSpecificTime(isDueAtSpecificTime);

            //only missions due in the future get their reminders registered
            if (timeDue >= System.currentTimeMillis()) {
                Reminder.updateMissionReminders(context, m);
                reminderCount++;
            }
        }

        c.close();
        Log.d(TAG, "Reminders registered: " + reminderCount);
    }

    /**
     * Copies a mission with a single INSERT … SELECT, then copies its skill links and reminders to
     * the new id. The new row is reset to not completed with timeCompleted 0, and both created and
     * updated times set to now. Every other column, including parent, series and relative
     * position, is copied as is. The generated SQL looks like "INSERT INTO missions (parent,
     * completed, …) SELECT parent, 0, …".
     */
    public long duplicateMission(Context c, long missionId) {
        StringBuilder sb = new StringBuilder();

        sb.append("INSERT INTO " + TABLE_MISSIONS + " (");

        // Starts at index 1 to leave out _id, so AUTOINCREMENT assigns the copy a new id; this is
        // why mMissionColumns must start with _id.
        for (int i = 1; i < mMissionColumns.length; i++) {
            sb.append(mMissionColumns[i]);
            if (i < mMissionColumns.length - 1) {
                sb.append(", ");
            }
        }

        sb.append(") SELECT ");
        // The SELECT list has the same length and order as the column list above, so a replacement
        // value must take the place of its column rather than be added.
        for (int i = 1; i < mMissionColumns.length; i++) {
            if (mMissionColumns[i].equals(KEY_COMPLETED)) {
                sb.append(0);
            } else if (mMissionColumns[i].equals(KEY_TIME_CREATED) ||
                    mMissionColumns[i].equals(KEY_TIME_UPDATED)) {
                sb.append(System.currentTimeMillis());
            } else if (mMissionColumns[i].equals(KEY_TIME_COMPLETED)) {
                sb.append(0);
            } else {
                sb.append(mMissionColumns[i]);
            }

            if (i < mMissionColumns.length - 1) {
                sb.append(", ");
            }
        }

        sb.append(" FROM " + TABLE_MISSIONS + " WHERE " +
                KEY_ID + " = " + missionId);

        mDatabase.execSQL(sb.toString());

        // Reads the largest _id as the new mission's id. This matches the row just inserted as
        // long as nothing else inserts a mission between the two statements.
        Cursor cursor = mDatabase.rawQuery(
                "SELECT max(" + KEY_ID + ")" + " FROM " + TABLE_MISSIONS, null);
        cursor.moveToFirst();

        long newMissionId = cursor.getLong(cursor.getColumnIndex(
                "max(" + KEY_ID + ")"));

        // The copied reminders are looked up under objectType 1, the type this class uses for
        // missions.
        duplicateSkills(missionId, newMissionId);
        Reminder.updateMissionReminders(c, newMissionId,
                getReminders(1, missionId));
        cursor.close();
        return newMissionId;
    }

    /**
     * Copies every skill link of missionId to toMissionId in one INSERT … SELECT; existing links
     * of the target are left in place.
     */
    public void duplicateSkills(long missionId, long toMissionId) {

        String sql = "INSERT INTO " + TABLE_SKILLS +
                " (" + KEY_SKILL + ", " + KEY_MISSION_ID + ") " +
                " SELECT " + KEY_SKILL + ", " + toMissionId +
                " FROM " + TABLE_SKILLS + " WHERE " +
                KEY_MISSION_ID + " = " + missionId;

        mDatabase.execSQL(sql);
    }

    /**
     * Inserts a reward and returns its row id. A created or updated time of 0 or less is replaced
     * by the current time, so callers may leave them unset.
     */
    public long addReward(Reward r) {
        ContentValues values = new ContentValues();

        values.put(KEY_NAME, r.getName());
        values.put(KEY_DESCRIPTION, r.getDescription());
        values.put(KEY_QUANTITY_AVAILABLE, r.getQuantityAvailable());
        values.put(KEY_CLAIM_TOTAL, r.getClaimTotal());
        values.put(KEY_COST, r.getCost());
        values.put(KEY_TIME_CREATED,
                r.getTimeCreated() > 0 ?
                        r.getTimeCreated() : System.currentTimeMillis());
        values.put(KEY_TIME_UPDATED,
                r.getTimeUpdated() > 0 ?
                        r.getTimeUpdated() : System.currentTimeMillis());
        // A last-claimed time that is not positive is stored as 0, which keeps negative values out
        // of the table.
        values.put(KEY_TIME_LAST_CLAIMED,
                r.getTimeLastClaimed() > 0 ?
                        r.getTimeLastClaimed() : 0);
        values.put(KEY_ICON_ASSET, r.getIcon());
        values.put(KEY_IS_COST_INCREMENTING, r.isCostIncrementing() ? 1 : 0);
        values.put(KEY_COST_INCREMENT, r.getCostIncrement());
        values.put(KEY_ADDS_TO_INVENTORY, r.addsToInventory() ? 1 : 0);
        values.put(KEY_CATEGORY, r.getCategory());

        return mDatabase.insert(TABLE_REWARDS, null, values);
    }

    /**
     * Returns each distinct reward category in ascending order. A null or empty category is
     * returned as an entry of its own rather than being skipped.
     */
    public ArrayList<String> getRewardCategories() {
        ArrayList<String> categories = new ArrayList<>();
        Cursor c = mDatabase.query(
                true,
                TABLE_REWARDS,
                new String[]{KEY_CATEGORY},
                null, null,
                KEY_CATEGORY, null, KEY_CATEGORY +
                        " ASC", null);

        while (c.moveToNext()) {
            categories.add(c.getString(c.getColumnIndex(KEY_CATEGORY)));
        }
        c.close();
        return categories;
    }

    /**
     * Renames a reward category on every reward that has it; returns true when at least one row
     * changed.
     */
    public boolean editRewardCategory(String category, String newCategory) {
        ContentValues values = new ContentValues();
        values.put(KEY_CATEGORY, newCategory);
        String whereClause = KEY_CATEGORY + " = ?";
        String[] whereArgs = new String[]{
                category
        };
        return mDatabase.update(TABLE_REWARDS,
                values, whereClause, whereArgs) > 0;

    }

    /**
     * "none" (any case) selects rewards with a null or empty category, "all" (any case) applies no
     * filter, and any other text must equal the category exactly. For example, "None" returns
     * uncategorised rewards, while "Books" returns only rewards in Books.
     */
    public ArrayList<Reward> getRewards(String category) {
        ArrayList<Reward> rewards = new ArrayList<>();
        String[] groupArgs = null;
        String groupClause = null;

        if (category.toLowerCase().equals("none")) {
            groupClause = KEY_CATEGORY + " IS NULL OR "
                    + KEY_CATEGORY + " = ''";
        } else if (!category.toLowerCase().equals("all")) {
            groupClause = KEY_CATEGORY + " = ?";
            groupArgs = new String[]{category};
        }

        Cursor c = mDatabase.query(
                TABLE_REWARDS, REWARD_COLUMNS,
                groupClause,
                groupArgs,
                null, null, null);

        Reward r;

        while (c.moveToNext()) {
            r = new Reward(
                    c.getLong(c.getColumnIndex(KEY_ID)),
                    c.getString(c.getColumnIndex(KEY_NAME)),
                    c.getString(c.getColumnIndex(KEY_DESCRIPTION)),
                    c.getLong(c.getColumnIndex(KEY_TIME_CREATED)),
                    c.getLong(c.getColumnIndex(KEY_TIME_UPDATED)),
                    c.getLong(c.getColumnIndex(KEY_TIME_LAST_CLAIMED)),
                    c.getInt(c.getColumnIndex(KEY_CLAIM_TOTAL)),
                    c.getInt(c.getColumnIndex(KEY_QUANTITY_AVAILABLE)),
                    c.getInt(c.getColumnIndex(KEY_COST)),
                    c.getString(c.getColumnIndex(KEY_ICON_ASSET)),
                    c.getInt(c.getColumnIndex(KEY_IS_COST_INCREMENTING)) == 1,
                    c.getInt(c.getColumnIndex(KEY_COST_INCREMENT)),
                    c.getInt(c.getColumnIndex(KEY_ADDS_TO_INVENTORY)) == 1,
                    c.getString(c.getColumnIndex(KEY_CATEGORY))
            );

            rewards.add(r);
        }

        c.close();
        return rewards;
    }

    /**
     * Loads one reward by id, or returns null when none matches; LIMIT 1 means the loop body runs
     * at most once.
     */
    public Reward getReward(long id) {
        Reward r = null;
        Cursor c = mDatabase.query(true, TABLE_REWARDS,
                REWARD_COLUMNS, KEY_ID + "=" + id,
                null, null, null, null, "1");

        while (c.moveToNext()) {
            r = new Reward(
                    c.getLong(c.getColumnIndex(KEY_ID)),
                    c.getString(c.getColumnIndex(KEY_NAME)),
                    c.getString(c.getColumnIndex(KEY_DESCRIPTION)),
                    c.getLong(c.getColumnIndex(KEY_TIME_CREATED)),
                    c.getLong(c.getColumnIndex(KEY_TIME_UPDATED)),
                    c.getLong(c.getColumnIndex(KEY_TIME_LAST_CLAIMED)),
                    c.getInt(c.getColumnIndex(KEY_CLAIM_TOTAL)),
                    c.getInt(c.getColumnIndex(KEY_QUANTITY_AVAILABLE)),
                    c.getInt(c.getColumnIndex(KEY_COST)),
                    c.getString(c.getColumnIndex(KEY_ICON_ASSET)),
                    c.getInt(c.getColumnIndex(KEY_IS_COST_INCREMENTING)) == 1,
                    c.getInt(c.getColumnIndex(KEY_COST_INCREMENT)),
                    c.getInt(c.getColumnIndex(KEY_ADDS_TO_INVENTORY)) == 1,
                    c.getString(c.getColumnIndex(KEY_CATEGORY))
            );
        }

        c.close();
        return r;
    }

    /**
     * Overwrites every stored field of the reward whose id matches r.getId(), taking times as
     * given. Unlike addReward, zero times are not replaced; returns true when a row was updated.
     */
    public boolean editReward(Reward r) {
        ContentValues values = new ContentValues();
        values.put(KEY_NAME, r.getName());
        values.put(KEY_DESCRIPTION, r.getDescription());
        values.put(KEY_QUANTITY_AVAILABLE, r.getQuantityAvailable());
        values.put(KEY_CLAIM_TOTAL, r.getClaimTotal());
        values.put(KEY_COST, r.getCost());
        values.put(KEY_TIME_CREATED, r.getTimeCreated());
        values.put(KEY_TIME_UPDATED, r.getTimeUpdated());
        values.put(KEY_TIME_LAST_CLAIMED, r.getTimeLastClaimed());
        values.put(KEY_ICON_ASSET, r.getIcon());
        values.put(KEY_IS_COST_INCREMENTING, r.isCostIncrementing() ? 1 : 0);
        values.put(KEY_COST_INCREMENT, r.getCostIncrement());
        values.put(KEY_ADDS_TO_INVENTORY, r.addsToInventory() ? 1 : 0);
        values.put(KEY_CATEGORY, r.getCategory());

        return mDatabase.update(TABLE_REWARDS, values,
                KEY_ID + "=" + r.getId(), null) > 0;
    }

    /**
     * Changes a reward's primary key from originalId to newId. It returns false when no reward has
     * originalId.
     */
    public boolean resetRewardId(Long originalId, long newId) {
        ContentValues values = new ContentValues();
        values.put(KEY_ID, newId);

        return mDatabase.update(TABLE_REWARDS, values,
                KEY_ID + "=" + originalId, null) > 0;
    }

    /**
     * Deletes only the reward row; inventory items that name it in rewardId are left as they are.
     */
    public boolean deleteReward(long id) {
        return mDatabase.delete(TABLE_REWARDS,
                KEY_ID + "=" + id, null) > 0;
    }

    /**
     * Inserts an inventory item. Expiration, value fields and reminder flag start at 0, the item
     * starts active, and its relative position is derived from the inventory table's AUTOINCREMENT
     * sequence. Zero or negative created and updated times are replaced by the current time.
     */
    public long addInventoryItem(InventoryItem i) {
        ContentValues values = new ContentValues();
        values.put(KEY_REWARD_ID, i.mRewardId);
        values.put(KEY_NAME, i.mName);
        values.put(KEY_DESCRIPTION, i.mDescription);
        values.put(KEY_ICON, i.mIcon);
        values.put(KEY_CATEGORY, i.mCategory);
        values.put(KEY_QUANTITY_AVAILABLE, i.mQuantityAvailable);
        values.put(KEY_TIME_CREATED, i.mTimeCreated > 0 ? i.mTimeCreated : System.currentTimeMillis());
        values.put(KEY_TIME_UPDATED, i.mTimeUpdated > 0 ? i.mTimeUpdated : System.currentTimeMillis());
        values.put(KEY_IS_CONSUMABLE, i.mIsConsumable ? 1 : 0);
        values.put(KEY_TIME_LAST_CONSUMED, i.mTimeLastConsumed);
        values.put(KEY_QUANTITY_CONSUMED, i.mQuantityConsumed);
        values.put(KEY_EXPIRATION_DATE, 0);
        values.put(KEY_HAS_EXPIRATION_REMINDER, 0);
        values.put(KEY_RELATIVE_POSITION,
                getNewRelativePosition(TABLE_INVENTORY));
        values.put(KEY_ITEM_VALUE, 0);
        values.put(KEY_ITEM_VALUE_UNITS, 0);
        values.put(KEY_IS_ACTIVE, 1);

        return mDatabase.insert(TABLE_INVENTORY, null, values);
    }

    /**
     * Distinct inventory categories in ascending order; null or empty categories are returned as
     * entries, as in getRewardCategories.
     */
    public ArrayList<String> getInventoryCategories() {
        ArrayList<String> categories = new ArrayList<>();

        Cursor c = mDatabase.query(
                true,
                TABLE_INVENTORY,
                new String[]{KEY_CATEGORY},
                null, null,
                KEY_CATEGORY, null, KEY_CATEGORY + " ASC", null);

        while (c.moveToNext()) {
            categories.add(c.getString(c.getColumnIndex(KEY_CATEGORY)));
        }
        c.close();
        return categories;
    }

    /**
     * Renames an inventory category on every item that has it; returns true when at least one row
     * changed.
     */
    public boolean editInventoryCategory(String category, String newCategory) {
        ContentValues values = new ContentValues();
        values.put(KEY_CATEGORY, newCategory);
        String whereClause = KEY_CATEGORY + " = ?";
        String[] whereArgs = new String[]{
                category
        };
        return mDatabase.update(TABLE_INVENTORY,
                values, whereClause, whereArgs) > 0;

    }

    /**
     * Renames a skill category in skillDetails only; the skills link table has no category column.
     */
    public boolean editSkillCategory(String category, String newCategory) {
        ContentValues values = new ContentValues();
        values.put(KEY_CATEGORY, newCategory);
        String whereClause = KEY_CATEGORY + " = ?";
        String[] whereArgs = new String[]{
                category
        };
        return mDatabase.update(TABLE_SKILL_DETAILS,
                values, whereClause, whereArgs) > 0;

    }

    /**
     * Same category rules as getRewards: "none" selects null or empty categories, "all" applies no
     * filter, anything else must match exactly. The comparison with "none" and "all" ignores case.
     */
    public ArrayList<InventoryItem> getInventoryItems(String category) {
        ArrayList<InventoryItem> items = new ArrayList<>();
        String[] args = null;
        String clause = null;
        if (category.equalsIgnoreCase("none")) {
            clause = KEY_CATEGORY + " IS NULL OR " + KEY_CATEGORY + " = ''";
        } else if (!category.equalsIgnoreCase("all")) {
            clause = KEY_CATEGORY + " = ?";
            args = new String[]{category};
        }

        Cursor c = mDatabase.query(TABLE_INVENTORY,
                INVENTORY_COLUMNS, clause, args,
                null, null, null);

        InventoryItem i;
        while (c.moveToNext()) {
            i = new InventoryItem(
                    c.getLong(c.getColumnIndex(KEY_ID)),
                    c.getLong(c.getColumnIndex(KEY_REWARD_ID)),
                    c.getString(c.getColumnIndex(KEY_NAME)),
                    c.getString(c.getColumnIndex(KEY_DESCRIPTION)),
                    c.getString(c.getColumnIndex(KEY_ICON)),
                    c.getString(c.getColumnIndex(KEY_CATEGORY)),
                    c.getInt(c.getColumnIndex(KEY_QUANTITY_AVAILABLE)),
                    c.getLong(c.getColumnIndex(KEY_TIME_CREATED)),
                    c.getLong(c.getColumnIndex(KEY_TIME_UPDATED)),
                    c.getInt(c.getColumnIndex(KEY_IS_CONSUMABLE)) == 1,
                    c.getLong(c.getColumnIndex(KEY_TIME_LAST_CONSUMED)),
                    c.getInt(c.getColumnIndex(KEY_QUANTITY_CONSUMED)),
                    c.getLong(c.getColumnIndex(KEY_EXPIRATION_DATE)),
                    c.getInt(c.getColumnIndex(KEY_HAS_EXPIRATION_REMINDER)) == 1,
                    c.getLong(c.getColumnIndex(KEY_RELATIVE_POSITION)),
                    c.getInt(c.getColumnIndex(KEY_ITEM_VALUE)),
                    c.getInt(c.getColumnIndex(KEY_ITEM_VALUE_UNITS)),
                    c.getInt(c.getColumnIndex(KEY_IS_ACTIVE)) == 1
            );
            items.add(i);
        }

        c.close();
        return items;
    }

    /**
     * Returns the first inventory item whose rewardId equals the reward's id, or null when the
     * reward has never been added to the inventory.
     */
    public InventoryItem getInventoryItemForReward(Reward r) {
        InventoryItem item = null;
        String whereClause = KEY_REWARD_ID + " = " + r.getId();
        Cursor c = mDatabase.query(true, TABLE_INVENTORY, INVENTORY_COLUMNS,
                whereClause, null, null, null, null, "1");

        while (c.moveToNext()) {
            item = new InventoryItem(
                    c.getLong(c.getColumnIndex(KEY_ID)),
                    c.getLong(c.getColumnIndex(KEY_REWARD_ID)),
                    c.getString(c.getColumnIndex(KEY_NAME)),
                    c.getString(c.getColumnIndex(KEY_DESCRIPTION)),
                    c.getString(c.getColumnIndex(KEY_ICON)),
                    c.getString(c.getColumnIndex(KEY_CATEGORY)),
                    c.getInt(c.getColumnIndex(KEY_QUANTITY_AVAILABLE)),
                    c.getLong(c.getColumnIndex(KEY_TIME_CREATED)),
                    c.getLong(c.getColumnIndex(KEY_TIME_UPDATED)),
                    c.getInt(c.getColumnIndex(KEY_IS_CONSUMABLE)) == 1,
                    c.getLong(c.getColumnIndex(KEY_TIME_LAST_CONSUMED)),
                    c.getInt(c.getColumnIndex(KEY_QUANTITY_CONSUMED)),
                    c.getLong(c.getColumnIndex(KEY_EXPIRATION_DATE)),
                    c.getInt(c.getColumnIndex(KEY_HAS_EXPIRATION_REMINDER)) == 1,
                    c.getLong(c.getColumnIndex(KEY_RELATIVE_POSITION)),
                    c.getInt(c.getColumnIndex(KEY_ITEM_VALUE)),
                    c.getInt(c.getColumnIndex(KEY_ITEM_VALUE_UNITS)),
                    c.getInt(c.getColumnIndex(KEY_IS_ACTIVE)) == 1
            );
        }

        c.close();
        return item;
    }

    /**
     * Loads one inventory item by id, or null when none matches.
     */
    public InventoryItem getInventoryItem(long id) {
        InventoryItem item = null;
        String whereClause = KEY_ID + "=" + id;
        Cursor c = mDatabase.query(true, TABLE_INVENTORY, INVENTORY_COLUMNS,
                whereClause, null, null, null, null, "1");

        while (c.moveToNext()) {
            item = new InventoryItem(
                    c.getLong(c.getColumnIndex(KEY_ID)),
                    c.getLong(c.getColumnIndex(KEY_REWARD_ID)),
                    c.getString(c.getColumnIndex(KEY_NAME)),
                    c.getString(c.getColumnIndex(KEY_DESCRIPTION)),
                    c.getString(c.getColumnIndex(KEY_ICON)),
                    c.getString(c.getColumnIndex(KEY_CATEGORY)),
                    c.getInt(c.getColumnIndex(KEY_QUANTITY_AVAILABLE)),
                    c.getLong(c.getColumnIndex(KEY_TIME_CREATED)),
                    c.getLong(c.getColumnIndex(KEY_TIME_UPDATED)),
                    c.getInt(c.getColumnIndex(KEY_IS_CONSUMABLE)) == 1,
                    c.getLong(c.getColumnIndex(KEY_TIME_LAST_CONSUMED)),
                    c.getInt(c.getColumnIndex(KEY_QUANTITY_CONSUMED)),
                    c.getLong(c.getColumnIndex(KEY_EXPIRATION_DATE)),
                    c.getInt(c.getColumnIndex(KEY_HAS_EXPIRATION_REMINDER)) == 1,
                    c.getLong(c.getColumnIndex(KEY_RELATIVE_POSITION)),
                    c.getInt(c.getColumnIndex(KEY_ITEM_VALUE)),
                    c.getInt(c.getColumnIndex(KEY_ITEM_VALUE_UNITS)),
                    c.getInt(c.getColumnIndex(KEY_IS_ACTIVE)) == 1
            );
        }

        c.close();
        return item;
    }

    /**
     * Updates only the editable fields. Reward id, created time, expiration fields, position,
     * value fields and active flag stay as stored. The caller supplies the updated time; it is not
     * set here.
     */
    public boolean editInventoryItem(InventoryItem i) {
        ContentValues values = new ContentValues();
        values.put(KEY_TIME_UPDATED, i.mTimeUpdated);
        values.put(KEY_NAME, i.mName);
        values.put(KEY_DESCRIPTION, i.mDescription);
        values.put(KEY_ICON, i.mIcon);
        values.put(KEY_CATEGORY, i.mCategory);
        values.put(KEY_QUANTITY_AVAILABLE, i.mQuantityAvailable);
        values.put(KEY_IS_CONSUMABLE, i.mIsConsumable ? 1 : 0);
        values.put(KEY_TIME_LAST_CONSUMED, i.mTimeLastConsumed);
        values.put(KEY_QUANTITY_CONSUMED, i.mQuantityConsumed);

        return mDatabase.update(TABLE_INVENTORY, values,
                KEY_ID + "=" + i._id, null) > 0;
    }

    public boolean deleteInventoryItem(long id) {
        return mDatabase.delete(TABLE_INVENTORY,
                KEY_ID + "=" + id, null) > 0;
    }

    /**
     * Moves a mission to the target's position and shifts the missions in between by one. Moving
     * from 10 to 4: positions 4–10 become 5–11 (the moved row included), then the moved row is set
     * to 4. Moving from 4 to 10: positions 4–10 drop by one, then the moved row is set to 10. The
     * shift covers the whole table, not only siblings under one parent.
     */
    public void updateRelativePosition(Mission originalItem,
                                       Mission targetItem) {
        if (originalItem.getRelativePosition() >
                targetItem.getRelativePosition()) {

            mDatabase.execSQL("UPDATE " + TABLE_MISSIONS + " SET " +
                    KEY_RELATIVE_POSITION + "=" +
                    KEY_RELATIVE_POSITION + "+1" + " WHERE " +
                    KEY_RELATIVE_POSITION + ">=" +
                    targetItem.getRelativePosition() +
                    " AND " + KEY_RELATIVE_POSITION +
                    "<=" + originalItem.getRelativePosition());
        } else if (originalItem.getRelativePosition() <
                targetItem.getRelativePosition()) {

            mDatabase.execSQL("UPDATE " + TABLE_MISSIONS + " SET " +
                    KEY_RELATIVE_POSITION + "=" +
                    KEY_RELATIVE_POSITION + "-1" + " WHERE " +
                    KEY_RELATIVE_POSITION + ">=" +
                    originalItem.getRelativePosition() +
                    " AND " + KEY_RELATIVE_POSITION +
                    "<=" + targetItem.getRelativePosition());
        }

        // Runs last because the shift above also moved the original row; this puts it exactly at
        // the target position. When both positions are equal, only this step runs.
        mDatabase.execSQL("UPDATE " + TABLE_MISSIONS + " SET " +
                KEY_RELATIVE_POSITION + "=" + targetItem.getRelativePosition()
                + " WHERE " + KEY_ID + "=" + originalItem.getId());
    }

    /**
     * Inserts a new mission and returns its row id. Relative position is not taken from the
     * Mission but set to the next value of the AUTOINCREMENT sequence, so new missions sort after
     * existing ones. Latitude and longitude are written only when the mission has a location.
     */
    public long addMission(Mission mission) {
        ContentValues values;
        values = new ContentValues();
        values.put(KEY_COMPLETED, mission.isCompleted());
        values.put(KEY_PARENT_ID, mission.getParentId());
        values.put(KEY_TITLE, mission.getTitle());
        values.put(KEY_DESCRIPTION, mission.getDescription());
        values.put(KEY_DIFFICULTY, mission.getDifficulty());
        values.put(KEY_PRODUCTIVENESS, mission.getUrgency());
        values.put(KEY_FEAR, mission.getFear());
        values.put(KEY_TIME_CREATED, mission.getTimeCreated());
        values.put(KEY_TIME_UPDATED, mission.getTimeUpdated());
        values.put(KEY_TIME_DUE, mission.getTimeDue());
        values.put(KEY_TIME_COMPLETED, mission.getTimeCompleted());
        values.put(KEY_CONTINUOUS, mission.getContinuity());
        values.put(KEY_REPETITION, mission.getRepetition());
        values.put(KEY_ICON_ASSET, mission.getIconFileName());
        values.put(KEY_NOTES, mission.getNotes());
        values.put(KEY_INTERVAL, mission.getInterval());
        values.put(KEY_DURATION, mission.getDuration());
        values.put(KEY_DURATION_UNITS, mission.getDurationUnits());
        values.put(KEY_REWARD_POINTS, mission.getRewardPoints());
        values.put(KEY_SERIES_ID, mission.getSeriesId());
        values.put(KEY_RELATIVE_POSITION, getNewRelativePosition());
        values.put(KEY_IS_DUE_AT_SPECIFIC_TIME,
                mission.isDueAtSpecificTime() ? 1 : 0);
        values.put(KEY_HAS_REMINDERS,
                mission.hasReminders() ? 1 : 0);
        values.put(KEY_HAS_LOCATION, mission.mHasLocation ? 1 : 0);

        if (mission.mHasLocation) {
            values.put(KEY_LATITUDE, mission.mLatitude);
            values.put(KEY_LONGITUDE, mission.mLongitude);
        }

        return mDatabase.insert(TABLE_MISSIONS, null, values);
    }

    /**
     * Returns the last id SQLite's AUTOINCREMENT handed out for missions plus one, i.e. normally
     * the id the next inserted mission will get. With a stored seq of 41 it returns 42. This
     * agrees with the upgrade step that sets relativePosition equal to _id for existing rows.
     */
    private long getNewRelativePosition() {
        long relativePositionNumber;
        String sqlStatement = "SELECT seq FROM sqlite_sequence WHERE name=\""
                + TABLE_MISSIONS + "\"";
        Cursor c = mDatabase.rawQuery(sqlStatement, null);
        if (c.getCount() > 0) {
            c.moveToFirst();
            relativePositionNumber = c.getLong(0);
        } else {
            // sqlite_sequence has no row for a table that has never had an insert, so the counter
            // starts from 1 and the first position returned is 2.
            relativePositionNumber = 1;
        }

        c.close();

        relativePositionNumber += 1;
        return relativePositionNumber;
    }

    /**
     * Same calculation as the no-argument version, for any table declared with AUTOINCREMENT;
     * addInventoryItem uses it for the inventory table.
     */
    private long getNewRelativePosition(String tableName) {
        long relativePositionNumber;
        String sqlStatement = "SELECT seq FROM sqlite_sequence WHERE name=\""
                + tableName + "\"";
        Cursor c = mDatabase.rawQuery(sqlStatement, null);
        if (c.getCount() > 0) {
            c.moveToFirst();
            relativePositionNumber = c.getLong(0);
        } else {
            relativePositionNumber = 1;
        }

        c.close();

        relativePositionNumber += 1;
        return relativePositionNumber;
    }

    /**
     * Writes new coordinates and a current update time without touching hasLocation, so it affects
     * queries only for missions already flagged as having a location.
     */
    public boolean updateMissionLocation(Mission mission) {
        ContentValues values = new ContentValues();
        values.put(KEY_TIME_UPDATED, System.currentTimeMillis());
        values.put(KEY_LATITUDE, mission.mLatitude);
        values.put(KEY_LONGITUDE, mission.mLongitude);

        return mDatabase.update(TABLE_MISSIONS, values,
                KEY_ID + "=" + mission.getId(), null) > 0;

    }

    /**
     * Updates a mission from the given object. Created time, notes, series id and relative
     * position are not written, so they keep their stored values. When hasLocation is false only
     * the flag is cleared, and the old coordinates remain in the row.
     */
    public boolean editMission(Mission mission) {
        ContentValues values;
        values = new ContentValues();
        values.put(KEY_COMPLETED, mission.isCompleted());
        values.put(KEY_PARENT_ID, mission.getParentId());
        values.put(KEY_TITLE, mission.getTitle());
        values.put(KEY_DESCRIPTION, mission.getDescription());
        values.put(KEY_DIFFICULTY, mission.getDifficulty());
        values.put(KEY_PRODUCTIVENESS, mission.getUrgency());
        values.put(KEY_FEAR, mission.getFear());
        values.put(KEY_TIME_UPDATED, mission.getTimeUpdated());
        values.put(KEY_TIME_DUE, mission.getTimeDue());
        values.put(KEY_TIME_COMPLETED, mission.getTimeCompleted());
        values.put(KEY_CONTINUOUS, mission.getContinuity());
        values.put(KEY_REPETITION, mission.getRepetition());
        values.put(KEY_ICON_ASSET, mission.getIconFileName());
        values.put(KEY_INTERVAL, mission.getInterval());
        values.put(KEY_DURATION, mission.getDuration());
        values.put(KEY_DURATION_UNITS, mission.getDurationUnits());
        values.put(KEY_REWARD_POINTS, mission.getRewardPoints());
        values.put(KEY_IS_DUE_AT_SPECIFIC_TIME,
                mission.isDueAtSpecificTime() ? 1 : 0);
        values.put(KEY_HAS_REMINDERS,
                mission.hasReminders() ? 1 : 0);

        values.put(KEY_HAS_LOCATION, mission.mHasLocation ? 1 : 0);

        if (mission.mHasLocation) {
            values.put(KEY_LATITUDE, mission.mLatitude);
            values.put(KEY_LONGITUDE, mission.mLongitude);
        }

        return mDatabase.update(TABLE_MISSIONS, values,
                KEY_ID + "=" + mission.getId(), null) > 0;

    }

    /**
     * Loads every skillDetails row as a Skill carrying name, description, notes, icon and
     * category; level and XP are not computed here.
     */
    public ArrayList<Skill> getAllSkillDetails() {
        ArrayList<Skill> details = new ArrayList<>();
        Cursor c = mDatabase.query(TABLE_SKILL_DETAILS,
                SKILL_DETAILS_COLUMNS, null, null, null, null, null);

        while (c.moveToNext()) {
            Skill s = new Skill(
                    c.getString(c.getColumnIndex(KEY_SKILL))
            );
            s.setDescription(
                    c.getString(c.getColumnIndex(KEY_DESCRIPTION)));
            s.setNotes(
                    c.getString(c.getColumnIndex(KEY_NOTES)));
            s.setIcon(
                    c.getString(c.getColumnIndex(KEY_ICON)));
            s.setCategory(
                    c.getString(c.getColumnIndex(KEY_CATEGORY)));
            details.add(s);
        }
        c.close();
        return details;
    }

    /**
     * Fills the given Skill in place from its skillDetails row, matched by name, and returns the
     * same object. When there is no row the Skill is returned unchanged.
     */
    public Skill getSkillDetails(Skill s) {
        Cursor c = mDatabase.query(true, TABLE_SKILL_DETAILS,
                SKILL_DETAILS_COLUMNS,
                KEY_SKILL + "=?",
                new String[]{s.getName()},
                null, null, null, "1");

        while (c.moveToNext()) {
            s.setDescription(
                    c.getString(c.getColumnIndex(KEY_DESCRIPTION)));
            s.setIcon(
                    c.getString(c.getColumnIndex(KEY_ICON)));
            s.setNotes(
                    c.getString(c.getColumnIndex(KEY_NOTES)));
            s.setCategory(
                    c.getString(c.getColumnIndex(KEY_CATEGORY)));
        }

        c.close();
        return s;
    }

    /**
     * Returns the newest completion time among completed missions linked to the skill, or 0 when
     * there are none.
     */
    public long getTimeSkillLastWorkedOn(String skill) {
        long timeCompleted = 0;
        String sqlStatement = "SELECT m." + KEY_TIME_COMPLETED +
                " FROM " + TABLE_MISSIONS + " m, " + TABLE_SKILLS + " s" +
                " WHERE s." + KEY_MISSION_ID + " = m." + KEY_ID +
                " AND s." + KEY_SKILL + " = ? AND " + KEY_COMPLETED + " = 1" +
                " ORDER BY " + KEY_TIME_COMPLETED + " DESC LIMIT 1";

        Cursor c = mDatabase.rawQuery(sqlStatement,
                new String[]{skill});

        while (c.moveToNext()) {
            timeCompleted = c.getLong(c.getColumnIndex(KEY_TIME_COMPLETED));
        }
        c.close();

        return timeCompleted;
    }

    /**
     * Renames a skill in skillDetails and in the mission links. The returned flag reflects only
     * the links update, so it is false for a skill that has details but no missions.
     */
    public boolean editSkillName(String originalName, String skill) {
        ContentValues values = new ContentValues();
        values.put(KEY_SKILL, skill);
        String whereClause = KEY_SKILL + " =?";
        String[] whereArgs = new String[]{
                originalName
        };
        mDatabase.update(TABLE_SKILL_DETAILS, values,
                whereClause, whereArgs);

        values = new ContentValues();
        values.put(KEY_SKILL, skill);
        whereClause = KEY_SKILL + " = ?";
        whereArgs = new String[]{
                originalName
        };
        return mDatabase.update(TABLE_SKILLS,
                values, whereClause, whereArgs) > 0;

    }

    /**
     * Saves notes for a skill, matched by name: it updates the existing skillDetails row, or
     * inserts a row holding just the name and notes. LIMIT 1 keeps recordCount at 0 or 1.
     */
    public void saveSkillNotes(Skill s) {
        Cursor c = mDatabase.query(
                true,
                TABLE_SKILL_DETAILS,
                new String[]{KEY_SKILL},
                KEY_SKILL + "=?",
                new String[]{s.getName()},
                null, null, null, "1");
        int recordCount = 0;

        while (c.moveToNext()) {
            recordCount++;
        }

        c.close();

        ContentValues values = new ContentValues();
        values.put(KEY_NOTES, s.getNotes());

        if (recordCount == 1) {
            String whereClause = KEY_SKILL + " =?";
            String[] whereArgs = new String[]{
                    s.getName()
            };
            mDatabase.update(TABLE_SKILL_DETAILS, values, whereClause, whereArgs);
        } else {
            values.put(KEY_SKILL, s.getName());
            mDatabase.insert(TABLE_SKILL_DETAILS, null, values);
        }
    }

    /**
     * Saves a skill's details and renames its mission links from originalName to the skill's
     * current name. s.getIcon() must not be null, because its file name is read unconditionally.
     * The returned flag reflects only the mission links update.
     */
    public boolean editSkill(String originalName, Skill s) {
        boolean success = false;

        Cursor c = mDatabase.query(
                true,
                TABLE_SKILL_DETAILS,
                new String[]{KEY_SKILL},
                KEY_SKILL + "=?",
                new String[]{originalName},
                null, null, null, "1");
        int recordCount = 0;

        while (c.moveToNext()) {
            recordCount++;
        }
        c.close();

        ContentValues values = new ContentValues();
        values.put(KEY_SKILL, s.getName());
        values.put(KEY_DESCRIPTION, s.getDescription());
        values.put(KEY_ICON, s.getIcon().getFilename());
        values.put(KEY_CATEGORY, s.mCategory);

        if (recordCount == 1) {
            String whereClause = KEY_SKILL + " =?";
            String[] whereArgs = new String[]{
                    originalName
            };
            mDatabase.update(TABLE_SKILL_DETAILS, values, whereClause, whereArgs);
        } else {
            // Without an existing details row, a new one is inserted only when the name is
            // unchanged (ignoring case). Renaming "Run" to "Running" with no details row therefore
            // only renames the mission links.
            if (originalName.equalsIgnoreCase(s.getName())) {
                mDatabase.insert(TABLE_SKILL_DETAILS, null, values);
            }
        }

        values = new ContentValues();
        values.put(KEY_SKILL, s.getName());
        String whereClause = KEY_SKILL + " = ?";
        String[] whereArgs = new String[]{
                originalName
        };
        success = mDatabase.update(TABLE_SKILLS,
                values, whereClause, whereArgs) > 0;

        return success;

    }

    /**
     * Removes a skill's details and all its mission links; the result is true only when at least
     * one mission link was deleted.
     */
    public boolean deleteSkill(String s) {
        boolean successful;
        String whereClause = KEY_SKILL + "=?";
        String[] whereArgs = new String[]{
                s
        };
        mDatabase.delete(TABLE_SKILL_DETAILS,
                whereClause, whereArgs);
        successful = mDatabase.delete(TABLE_SKILLS,
                whereClause, whereArgs) > 0;

        return successful;
    }

    /**
     * Removes only the skill's details row; missions keep their links to the skill name.
     */
    public boolean deleteSkillDetail(String skill) {
        boolean success = false;

        String whereClause = KEY_SKILL + "=?";
        String[] whereArgs = new String[]{
                skill
        };

        success = mDatabase.delete(TABLE_SKILL_DETAILS,
                whereClause, whereArgs) > 0;

        return success;
    }

    /**
     * Marks the mission completed with completion and update times of now. The two
     * currentTimeMillis calls can differ by a millisecond.
     */
    public boolean completeMission(Mission mission) {
        ContentValues values;
        values = new ContentValues();
        values.put(KEY_COMPLETED, 1);
        values.put(KEY_TIME_COMPLETED, System.currentTimeMillis());
        values.put(KEY_TIME_UPDATED, System.currentTimeMillis());
        return mDatabase.update(TABLE_MISSIONS, values,
                KEY_ID + "=" + mission.getId(), null) > 0;
    }

    /**
     * Detaches children, removes skill links, cancels and deletes reminders, then deletes the
     * mission row; returns true when the mission row existed.
     */
    public boolean deleteMission(long missionId) {

        //set parent to zero for all child mission
        ContentValues values;
        values = new ContentValues();
        values.put(KEY_PARENT_ID, 0);
        // Children are moved to the top level rather than deleted, so the subtree stays and its
        // missions become roots.
        mDatabase.update(TABLE_MISSIONS, values, "parent=" + missionId, null);

        //delete skills for mission
        String whereClause = KEY_MISSION_ID + "=" + missionId;
        mDatabase.delete(TABLE_SKILLS, whereClause, null);

        //cancel reminders
        cancelAndDeleteReminders(1, missionId);

        return mDatabase.delete(TABLE_MISSIONS,
                KEY_ID + "=" + missionId, null) > 0;
    }

    /**
     * Replaces a mission's notes and stamps the update time; returns false when no mission has
     * that id.
     */
    public boolean saveNotes(long missionId, String notes) {
        ContentValues values;
        values = new ContentValues();
        values.put(KEY_NOTES, notes);
        values.put(KEY_TIME_UPDATED, System.currentTimeMillis());
        return mDatabase.update(TABLE_MISSIONS, values,
                KEY_ID + "=" + missionId, null) > 0;
    }

    /**
     * The mission must exist: moveToFirst is not checked, and reading from an empty cursor throws.
     */
    public String getNotes(long missionId) {
        Cursor c = mDatabase.query(TABLE_MISSIONS,
                new String[]{KEY_NOTES}, KEY_ID + "=" + missionId,
                null, null, null, null, "1");

        c.moveToFirst();
        String notes = c.getString(c.getColumnIndex(KEY_NOTES));
        c.close();

        return notes;
    }

    /**
     * Sums the XP of missions completed during the calendar day containing date, in the default
     * time zone. For a date at 15:30 the window runs from that day's 00:00 through the next day's
     * 00:00, with both ends inclusive.
     */
    public Integer getXPforDay(long date) {
        int totalXP = 0;
        DateTime dt = new DateTime(date);
        dt = dt.withTimeAtStartOfDay();
        long startTimeOfDay = dt.getMillis();
        long endTimeOfDay = dt.plusDays(1).withTimeAtStartOfDay().getMillis();

        String whereClause = KEY_COMPLETED + "=1 AND (" +
                KEY_TIME_COMPLETED + ">=" + startTimeOfDay +
                " AND " + KEY_TIME_COMPLETED + "<=" + endTimeOfDay + ")";
        Cursor c = mDatabase.query(
                TABLE_MISSIONS,
                new String[]{
                        KEY_DIFFICULTY,
                        KEY_PRODUCTIVENESS,
                        KEY_FEAR},
                whereClause,
                null, null, null, null);

        while (c.moveToNext()) {
            totalXP += Mission.setXP(
                    c.getInt(c.getColumnIndex(KEY_DIFFICULTY)),
                    c.getInt(c.getColumnIndex(KEY_PRODUCTIVENESS)),
                    c.getInt(c.getColumnIndex(KEY_FEAR)));
        }
        c.close();

        return totalXP;
    }

    /**
     * Returns the profile value for a setting, "" when the setting has no row, or null when the
     * row's value is NULL.
     */
    public String getProfileString(String setting) {
        String value = "";
        Cursor c = mDatabase.query(true, TABLE_PROFILE,
                new String[]{KEY_VALUE}, KEY_SETTING + "=?",
                new String[]{setting}, null, null, null, "1");

        while (c.moveToNext()) {
            value = c.getString(c.getColumnIndex(KEY_VALUE));
        }
        c.close();
        return value;
    }

    /**
     * Returns the profile value converted to int by the cursor, or 0 when the setting has no row.
     */
    public int getProfileInt(String setting) {
        int value = 0;
        Cursor c = mDatabase.query(true, TABLE_PROFILE,
                new String[]{KEY_VALUE}, KEY_SETTING + "=?",
                new String[]{setting}, null, null, null, "1");

        while (c.moveToNext()) {
            value = c.getInt(c.getColumnIndex(KEY_VALUE));
        }
        c.close();
        return value;
    }

    /**
     * Updates an existing setting only; a setting name not seeded in onCreate or onUpgrade is
     * silently not stored.
     */
    public void setProfileString(String setting, String value) {
        ContentValues values = new ContentValues();
        values.put(KEY_VALUE, value);
        mDatabase.update(TABLE_PROFILE, values,
                KEY_SETTING + "=?", new String[]{setting});
    }

    /**
     * Stores the int in the TEXT value column through an update of an existing row only, as
     * setProfileString does.
     */
    public void setProfileInt(String setting, int value) {
        ContentValues values = new ContentValues();
        values.put(KEY_VALUE, value);
        mDatabase.update(TABLE_PROFILE, values,
                KEY_SETTING + "=?", new String[]{setting});
    }

    /**
     * Percentage of missions due today that are completed, judged by due time rather than
     * completion time. The first query counts the completed ones and the second counts all of
     * them.
     */
    public int getCompletedTodayPercentage() {
        Cursor c = mDatabase.rawQuery("SELECT Count(*) FROM "
                + TABLE_MISSIONS + " WHERE " + KEY_COMPLETED + " = 1"
                + " AND " + KEY_TIME_DUE + " >= "
                + new DateTime().withTimeAtStartOfDay().getMillis()
                + " AND " + KEY_TIME_DUE + " < " +
                new DateTime()
                        .withTimeAtStartOfDay()
                        .plusDays(1).getMillis(), null);

        int finishedToday = 0;
        while (c.moveToNext()) {
            finishedToday = c.getInt(0);
        }

        c.close();

        c = mDatabase.rawQuery("SELECT Count(*) FROM "
                + TABLE_MISSIONS +
                " WHERE " + KEY_TIME_DUE + " >= "
                + new DateTime().withTimeAtStartOfDay().getMillis()
                + " AND " + KEY_TIME_DUE +
                " < " + new DateTime()
                .withTimeAtStartOfDay()
                .plusDays(1).getMillis(), null);

        int missionsTotalToday = 0;
        while (c.moveToNext()) {
            missionsTotalToday = c.getInt(0);
        }

        c.close();

        // Float division before rounding: 3 of 4 gives 75, 1 of 3 gives 33.33 → 33, 2 of 3 gives
        // 66.67 → 67. With nothing due today the expression is 0/0 = NaN, and Math.round(NaN)
        // returns 0.
        return Math.round((float) (finishedToday * 100) / missionsTotalToday);
    }

    /**
     * Ids of the not-yet-completed missions that share a series id.
     */
    public ArrayList<Long> getIncompleteMissionIdsInSeries(long seriesId) {
        ArrayList<Long> ids = new ArrayList<>();
        Cursor c = mDatabase.query(
                TABLE_MISSIONS,
                new String[]{KEY_ID},
                KEY_SERIES_ID + "=" + seriesId + " AND " +
                        KEY_COMPLETED + "=0",
                null, null, null, null);

        while (c.moveToNext()) {
            ids.add(c.getLong(c.getColumnIndex(KEY_ID)));
        }

        c.close();
        return ids;

    }

    /**
     * Incomplete missions that have a location. Their location fields are set unconditionally,
     * since the query already requires the flag.
     */
    public ArrayList<Mission> getMissionLocations() {
        ArrayList<Mission> missions = new ArrayList<>();

        Cursor c = mDatabase.query(TABLE_MISSIONS,
                mMissionColumns,
                KEY_HAS_LOCATION + "=1 AND " +
                        KEY_COMPLETED + "=0",
                null,
                null, null, null
        );
        Mission m;

        while (c.moveToNext()) {
            m = new Mission(
                    c.getLong(c.getColumnIndex(KEY_ID)),
                    c.getLong(c.getColumnIndex(KEY_PARENT_ID)),
                    c.getInt(c.getColumnIndex(KEY_COMPLETED)) > 0,
                    c.getString(c.getColumnIndex(KEY_TITLE)),
                    c.getString(c.getColumnIndex(KEY_DESCRIPTION)),
                    c.getInt(c.getColumnIndex(KEY_DIFFICULTY)),
                    c.getInt(c.getColumnIndex(KEY_PRODUCTIVENESS)),
                    c.getInt(c.getColumnIndex(KEY_FEAR)),
                    c.getLong(c.getColumnIndex(KEY_TIME_CREATED)),
                    c.getLong(c.getColumnIndex(KEY_TIME_UPDATED)),
                    c.getLong(c.getColumnIndex(KEY_TIME_DUE)),
                    c.getLong(c.getColumnIndex(KEY_TIME_COMPLETED)),
                    c.getString(c.getColumnIndex(KEY_CONTINUOUS)),
                    c.getString(c.getColumnIndex(KEY_REPETITION)),
                    c.getString(c.getColumnIndex(KEY_ICON_ASSET)),
                    c.getString(c.getColumnIndex(KEY_NOTES)),
                    c.getInt(c.getColumnIndex(KEY_INTERVAL)),
                    c.getInt(c.getColumnIndex(KEY_DURATION)),
                    c.getInt(c.getColumnIndex(KEY_DURATION_UNITS)),
                    c.getInt(c.getColumnIndex(KEY_REWARD_POINTS)),
                    c.getLong(c.getColumnIndex(KEY_SERIES_ID)),
                    c.getLong(c.getColumnIndex(KEY_RELATIVE_POSITION)),
                    c.getInt(c.getColumnIndex(KEY_IS_DUE_AT_SPECIFIC_TIME)) > 0,
                    c.getInt(c.getColumnIndex(KEY_HAS_REMINDERS)) > 0
            );
            m.mHasLocation = true;
            m.mLatitude = c.getDouble(c.getColumnIndex(KEY_LATITUDE));
            m.mLongitude = c.getDouble(c.getColumnIndex(KEY_LONGITUDE));

            missions.add(m);
        }

        c.close();
        return missions;
    }

    /**
     * Owns schema creation and migration. getInstance keeps a single helper in the outer static
     * field, built on the application context so no Activity is held.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        /**
         * Statements used only by onUpgrade. Some deliberately build older table shapes that later
         * ALTER steps complete.
         */
        private static final String UPGRADE_CREATE_TABLE_PROFILE =
                "CREATE TABLE " + TABLE_PROFILE + "(" +
                        KEY_SETTING + " TEXT NOT NULL," +
                        KEY_VALUE + " TEXT" +
                        ")";

        /**
         * Rewards as first created at upgrade step 9. Steps 15 and 16 add the cost-increment,
         * inventory and category columns, giving the same columns as CREATE_TABLE_REWARDS.
         */
        private static final String UPGRADE_CREATE_TABLE_REWARDS =
                "CREATE TABLE " + TABLE_REWARDS + " (" +
                        KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                        KEY_NAME + " TEXT," +
                        KEY_DESCRIPTION + " TEXT," +
                        KEY_QUANTITY_AVAILABLE + " INTEGER," +
                        KEY_CLAIM_TOTAL + " INTEGER," +
                        KEY_COST + " INTEGER," +
                        KEY_TIME_CREATED + " INTEGER," +
                        KEY_TIME_UPDATED + " INTEGER," +
                        KEY_TIME_LAST_CLAIMED + " INTEGER," +
                        KEY_ICON_ASSET + " TEXT" +
                        ")";

        private static final String UPGRADE_CREATE_TABLE_REMINDERS =
                "CREATE TABLE " + TABLE_REMINDERS + " (" +
                        KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                        KEY_OBJECT_TYPE + " INTEGER," +
                        KEY_OBJECT_ID + " INTEGER," +
                        KEY_REMINDER_AMOUNT + " INTEGER," +
                        KEY_REMINDER_UNITS + " INTEGER," +
                        KEY_JOB_ID + " INTEGER" +
                        ")";

        private static final String UPGRADE_CREATE_TABLE_SKILL_DETAILS =
                "CREATE TABLE " + TABLE_SKILL_DETAILS + " (" +
                        KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                        KEY_SKILL + " TEXT," +
                        KEY_DESCRIPTION + " TEXT," +
                        KEY_CATEGORY + " TEXT," +
                        KEY_ICON + " TEXT," +
                        KEY_STARTING_XP + " INTEGER," +
                        KEY_NOTES + " TEXT" +
                        ")";

        private static final String UPGRADE_CREATE_TABLE_INVENTORY =
                "CREATE TABLE " + TABLE_INVENTORY +
                        " (" +
                        KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                        KEY_REWARD_ID + " INTEGER," +
                        KEY_NAME + " TEXT," +
                        KEY_DESCRIPTION + " TEXT," +
                        KEY_ICON + " TEXT," +
                        KEY_CATEGORY + " TEXT," +
                        KEY_QUANTITY_AVAILABLE + " INTEGER," +
                        KEY_TIME_CREATED + " INTEGER," +
                        KEY_TIME_UPDATED + " INTEGER," +
                        KEY_IS_CONSUMABLE + " INTEGER," +
                        KEY_TIME_LAST_CONSUMED + " INTEGER," +
                        KEY_QUANTITY_CONSUMED + " INTEGER," +
                        KEY_EXPIRATION_DATE + " INTEGER," +
                        KEY_HAS_EXPIRATION_REMINDER + " INTEGER," +
                        KEY_RELATIVE_POSITION + " INTEGER," +
                        KEY_ITEM_VALUE + " INTEGER," +
                        KEY_ITEM_VALUE_UNITS + " INTEGER," +
                        KEY_IS_ACTIVE + " INTEGER" +
                        ")";

        private static final String ALTER_ADD_NOTES =
                "ALTER TABLE " + TABLE_MISSIONS + " ADD COLUMN " +
                        KEY_NOTES + " TEXT";

        private static final String ALTER_ADD_ICON_ASSET =
                "ALTER TABLE " + TABLE_MISSIONS + " ADD COLUMN " +
                        KEY_ICON_ASSET + " TEXT";

        private static final String ALTER_ADD_INTERVAL =
                "ALTER TABLE " + TABLE_MISSIONS + " ADD COLUMN " +
                        KEY_INTERVAL + " INTERVAL";

        private static final String ALTER_ADD_DURATION =
                "ALTER TABLE " + TABLE_MISSIONS + " ADD COLUMN " +
                        KEY_DURATION + " INTEGER";

        private static final String ALTER_ADD_DURATION_UNITS =
                "ALTER TABLE " + TABLE_MISSIONS + " ADD COLUMN " +
                        KEY_DURATION_UNITS + " INTEGER";

        private static final String ALTER_ADD_REWARD_POINTS =
                "ALTER TABLE " + TABLE_MISSIONS + " ADD COLUMN " +
                        KEY_REWARD_POINTS + " INTEGER";

        private static final String ALTER_ADD_REL_POS_COLUMN =
                "ALTER TABLE " + TABLE_MISSIONS + " ADD COLUMN " +
                        KEY_RELATIVE_POSITION + " INTEGER";

        /**
         * Seeds positions for existing rows from their ids, the same numbering
         * getNewRelativePosition continues for new missions.
         */
        private static final String INIT_REL_POS_COLUMN =
                "UPDATE " + TABLE_MISSIONS + " SET " +
                        KEY_RELATIVE_POSITION + " = " + KEY_ID;

        private static final String ALTER_ADD_SPECIFIC_TIME_COLUMN =
                "ALTER TABLE " + TABLE_MISSIONS + " ADD COLUMN " +
                        KEY_IS_DUE_AT_SPECIFIC_TIME + " INTEGER";

        private static final String ALTER_ADD_HAS_REMINDERS_COLUMN =
                "ALTER TABLE " + TABLE_MISSIONS + " ADD COLUMN " +
                        KEY_HAS_REMINDERS + " INTEGER";

        private static final String ALTER_ADD_SERIES_ID =
                "ALTER TABLE " + TABLE_MISSIONS + " ADD COLUMN " +
                        KEY_SERIES_ID + " INTEGER";

        private static final String REWARDS_ALTER_ADD_COLUMN_IS_COST_INCREMENTING =
                "ALTER TABLE " + TABLE_REWARDS + " ADD COLUMN " +
                        KEY_IS_COST_INCREMENTING + " INTEGER";

        private static final String REWARDS_ALTER_ADD_COLUMN_COST_INCREMENT =
                "ALTER TABLE " + TABLE_REWARDS + " ADD COLUMN " +
                        KEY_COST_INCREMENT + " INTEGER";

        private static final String REWARDS_ALTER_ADD_COLUMN_ADDS_TO_INVENTORY =
                "ALTER TABLE " + TABLE_REWARDS + " ADD COLUMN " +
                        KEY_ADDS_TO_INVENTORY + " INTEGER";

        private static final String ALTER_REWARDS_ADD_COLUMN_CATEGORY =
                "ALTER TABLE " + TABLE_REWARDS + " ADD COLUMN " +
                        KEY_CATEGORY + " TEXT";

        private static final String ALTER_ADD_COL_HAS_LOCATION =
                "ALTER TABLE " + TABLE_MISSIONS + " ADD COLUMN " +
                        KEY_HAS_LOCATION + " INTEGER";

        private static final String ALTER_ADD_COL_HAS_LATITUDE =
                "ALTER TABLE " + TABLE_MISSIONS + " ADD COLUMN " +
                        KEY_LATITUDE + " REAL";

        private static final String ALTER_ADD_COL_HAS_LONGITUDE =
                "ALTER TABLE " + TABLE_MISSIONS + " ADD COLUMN " +
                        KEY_LONGITUDE + " REAL";

        /**
         * Kept for the version 5 upgrade step, which reads default SharedPreferences.
         */
        Context context;

        private DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            this.context = context;
        }

        /**
         * Reuses the outer static helper when set. After resetDatabaseSingleton clears it, the
         * next call builds a new one.
         */
        public static DatabaseHelper getInstance(Context context) {
            if (mDatabaseHelper == null) {
                mDatabaseHelper = new DatabaseHelper(
                        context.getApplicationContext());
            }
            return mDatabaseHelper;
        }

        /**
         * Runs only when the database file does not exist yet. It creates all seven tables in
         * their current shape and seeds the profile rows that the setProfile methods expect to
         * find.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_TABLE_SKILLS);
            db.execSQL(CREATE_TABLE_MISSIONS);
            db.execSQL(CREATE_TABLE_PROFILE);
            db.execSQL(CREATE_TABLE_REWARDS);
            db.execSQL(CREATE_TABLE_REMINDERS);
            db.execSQL(CREATE_TABLE_SKILL_DETAILS);
            db.execSQL(CREATE_TABLE_INVENTORY);

            //add default profile values
            String query = "INSERT INTO " + TABLE_PROFILE + " VALUES (?, ?)";

            db.execSQL(query, new String[]{
                    "name",
                    ""
            });

            db.execSQL(query, new String[]{
                    "title",
                    ""
            });

            db.execSQL(query, new String[]{
                    "avatar",
                    ""
            });

            db.execSQL(query, new String[]{
                    "description",
                    ""
            });

            db.execSQL(query, new String[]{
                    KEY_REWARD_POINTS,
                    "0"
            });
        }

        /**
         * The cases have no breaks, so an upgrade starts at the old version's case and runs every
         * later step through 19. From version 17, for example, it creates skillDetails and
         * inventory and then adds the three location columns. The last step brings the schema to
         * version 20.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion,
                              int newVersion) {
            switch (oldVersion) {
                case 1:
                    db.execSQL(ALTER_ADD_ICON_ASSET);
                case 2:
                    db.execSQL(ALTER_ADD_NOTES);
                case 3:
                    db.execSQL(ALTER_ADD_INTERVAL);
                case 4:
                    db.execSQL(UPGRADE_CREATE_TABLE_PROFILE);
                case 5:
                    // Version 5 databases gain name and title profile rows. The values are then
                    // copied from default SharedPreferences when they are set there.
                    db.execSQL("INSERT INTO " + TABLE_PROFILE +
                            " VALUES (?, ?)", new String[]{
                            "name",
                            ""
                    });
                    db.execSQL("INSERT INTO " + TABLE_PROFILE +
                            " VALUES (?, ?)", new String[]{
                            "title",
                            ""
                    });
                    SharedPreferences sharedPreferences =
                            PreferenceManager.getDefaultSharedPreferences(context);
                    String name = sharedPreferences.getString("name", "");
                    String title = sharedPreferences.getString("title", "");
                    if (!name.isEmpty()) {
                        db.execSQL("UPDATE " + TABLE_PROFILE + " SET " +
                                KEY_VALUE + " = ? WHERE " +
                                KEY_SETTING + " = ?", new String[]{
                                name, "name"
                        });
                    }
                    if (!title.isEmpty()) {
                        db.execSQL("UPDATE " + TABLE_PROFILE + " SET " +
                                KEY_VALUE + " = ? WHERE " +
                                KEY_SETTING + " = ?", new String[]{
                                title, "title"
                        });
                    }
                case 6:
                    db.execSQL("INSERT INTO " + TABLE_PROFILE +
                            " VALUES (?, ?)", new String[]{
                            "avatar",
                            ""
                    });
                    db.execSQL("INSERT INTO " + TABLE_PROFILE +
                            " VALUES (?, ?)", new String[]{
                            "description",
                            ""
                    });

                case 7:
                    db.execSQL(ALTER_ADD_DURATION);
                    db.execSQL(ALTER_ADD_DURATION_UNITS);
                case 8:
                    db.execSQL(ALTER_ADD_REWARD_POINTS);
                    db.execSQL("INSERT INTO " + TABLE_PROFILE +
                            " VALUES (?, ?)", new String[]{
                            KEY_REWARD_POINTS,
                            "0"
                    });
                // Creates rewards in their older shape; steps 15 and 16 below add the remaining
                // columns as the switch falls through.
                case 9:
                    db.execSQL(UPGRADE_CREATE_TABLE_REWARDS);
                case 10:
                    db.execSQL(ALTER_ADD_SERIES_ID);
                case 11:
                    // The new column is filled immediately so that existing missions get a
                    // distinct order before any move.
                    db.execSQL(ALTER_ADD_REL_POS_COLUMN);
                    db.execSQL(INIT_REL_POS_COLUMN);
                case 12:
                    db.execSQL(ALTER_ADD_SPECIFIC_TIME_COLUMN);
                case 13:
                    db.execSQL(UPGRADE_CREATE_TABLE_REMINDERS);
                case 14:
                    db.execSQL(ALTER_ADD_HAS_REMINDERS_COLUMN);
                case 15:
                    db.execSQL(REWARDS_ALTER_ADD_COLUMN_IS_COST_INCREMENTING);
                    db.execSQL(REWARDS_ALTER_ADD_COLUMN_COST_INCREMENT);
                    db.execSQL(REWARDS_ALTER_ADD_COLUMN_ADDS_TO_INVENTORY);
                case 16:
                    db.execSQL(ALTER_REWARDS_ADD_COLUMN_CATEGORY);
                case 17:
                    db.execSQL(UPGRADE_CREATE_TABLE_SKILL_DETAILS);
                case 18:
                    db.execSQL(UPGRADE_CREATE_TABLE_INVENTORY);
                case 19:
                    db.execSQL(ALTER_ADD_COL_HAS_LOCATION);
                    db.execSQL(ALTER_ADD_COL_HAS_LATITUDE);
                    db.execSQL(ALTER_ADD_COL_HAS_LONGITUDE);
                    // Ends the fall-through after the last step; an unknown old version reaches
                    // default and changes nothing.
                    break;
                default:
                    break;
            }
        }
    }
}
