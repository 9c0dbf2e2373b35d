/*
 * Checks that the app's Application starts with its job manager, focus provider and reminder
 * channel in place, and the data rules of DatabaseAdapter for skills, sub-missions, rewards and
 * profile values. Every test reads back straight from the database after each write, with no
 * screen involved. The shared helper that adds a mission is also used by other tests in the
 * package.
 */
package com.talvefen.liferpgmissions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;

import com.evernote.android.job.JobManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

/** The Application as Android starts it, and the data rules of DatabaseAdapter that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class AppDataTest {
    private DatabaseAdapter mDb;

    @Before
    public void openDatabase() {
        // resetDatabaseSingleton comes before open, so open does not start from a singleton held
        // in static state by an earlier test.
        mDb = new DatabaseAdapter(RuntimeEnvironment.getApplication());
        mDb.resetDatabaseSingleton();
        mDb.open();
    }

    /**
     * A completed mission gets the current time as its completion time and an open one gets 0; the
     * other fields stay fixed so only title, parent and completion vary.
     */
    static long addMission(DatabaseAdapter db, String title, long parentId, boolean completed) {
        return db.addMission(new Mission(completed, parentId, title, "", 2, 2, 1,
                System.currentTimeMillis(), 0, completed ? System.currentTimeMillis() : 0,
                "", "", "", 0, 0, 0, 0, false, false));
    }

    @Test
    public void applicationStartsAndKeepsAMissionWithItsSkills() {
        Context app = RuntimeEnvironment.getApplication();
        // Robolectric builds the Application class named in the manifest, so this proves the
        // manifest points at LifeRPG.
        assertTrue(app instanceof LifeRPG);
        assertNotNull(JobManager.instance());
        assertNotNull(LifeRPG.mAppFocusProvider);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Getting the channel by id proves it was created during start-up; without it the lookup
        // gives null.
        assertNotNull(nm.getNotificationChannel(LifeRPG.CHANNEL_ID_REMINDERS));

        long id = addMission(mDb, "Run 5k", 0, true);
        mDb.saveSkills("Fitness, Stamina", id);
        Mission m = mDb.getMission(id);
        assertEquals("Run 5k", m.getTitle());
        // Both sides are compared as sets because the order of the saved skills in the joined
        // string is not part of the rule.
        assertEquals(new HashSet<>(Arrays.asList("Fitness", "Stamina")),
                new HashSet<>(Arrays.asList(mDb.getMissionSkills(id).split(", "))));
        ArrayList<Skill> skills = mDb.getAllSkills(null);
        assertEquals(2, skills.size());
        // Each skill of a completed mission takes the mission's XP, so whichever skill comes first
        // must equal it.
        assertEquals(m.getXP(), skills.get(0).getXP());
    }

    @Test
    public void skillNamesDropLabelsBlanksAndDuplicates() {
        long id = addMission(mDb, "Read", 0, false);
        // Of "Reading, All, , None, Reading", the labels All and None, the blank entry and the
        // second Reading are all dropped, leaving one name.
        mDb.saveSkills("Reading, All, , None, Reading", id);
        assertEquals("Reading", mDb.getMissionSkills(id));
        // Saving a second time replaces the mission's skills rather than adding to them.
        mDb.saveSkills("Focus", id);
        assertEquals("Focus", mDb.getMissionSkills(id));
    }

    @Test
    public void childrenAreCountedAndOutliveTheirParent() {
        long parent = addMission(mDb, "Move house", 0, false);
        long done = addMission(mDb, "Pack books", parent, true);
        long open = addMission(mDb, "Pack kitchen", parent, false);
        // With one child done and one open, the counts come back as {1, 2}: one completed out of
        // two.
        assertTrue(Arrays.equals(new int[]{1, 2}, mDb.getMissionChildrenCounts(parent)));
        assertTrue(mDb.checkMissionHasChildren(parent, false));

        assertTrue(mDb.deleteMission(parent));
        assertNull(mDb.getMission(parent));
        // Deleting the parent moves its children to parent id 0, the top level, instead of
        // deleting them.
        assertEquals(0L, (long) mDb.getMission(done).getParentId());
        assertEquals(0L, (long) mDb.getMission(open).getParentId());
        assertFalse(mDb.checkMissionHasChildren(parent, true));
    }

    @Test
    public void rewardsInventoryAndPoints() {
        Reward r = new Reward("Cinema", "", 50, 3, "Gift.png", false, 0, true);
        long rewardId = mDb.addReward(r);
        Reward stored = mDb.getReward(rewardId);
        assertEquals(50, (int) stored.getCost());
        assertEquals(3, stored.getQuantityAvailable());
        // A reward has no inventory item until one is added with its id as the reward id.
        assertNull(mDb.getInventoryItemForReward(stored));

        InventoryItem item = new InventoryItem(0, rewardId, "Cinema", "", "Gift.png", null,
                1, 0, 0, true, 0, 0, 0, false, 0, 0, 0, true);
        long itemId = mDb.addInventoryItem(item);
        assertEquals(itemId, mDb.getInventoryItemForReward(stored).getId());

        assertTrue(mDb.deleteReward(rewardId));
        assertNull(mDb.getReward(rewardId));

        // An unset profile value reads as 0.
        assertEquals(0, mDb.getProfileInt("rewardPoints"));
        mDb.setProfileInt("rewardPoints", 120);
        assertEquals(120, mDb.getProfileInt("rewardPoints"));
    }
}
