/*
 * Robolectric tests of the mission tabs in MainActivity. They check which missions each tab holds
 * and in what order, opening a parent's children from its row, the sort menu and its stored
 * preference, the random-mission action, and MissionsFragment's static next-repetition
 * calculation. Missions are seeded by add with a due date counted in days from today at noon, and
 * the activity is launched with onboarding marked done. Tabs are found by mTabNumber among the
 * activity's fragments. Titles are read from a tab's mMissions, and sorted is used wherever a
 * tab's order is not what the test checks.
 */
package com.talvefen.liferpgmissions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.LocalDate;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jonathanfinerty.once.Once;

@RunWith(RobolectricTestRunner.class)
public class MissionsListTest {
    private DatabaseAdapter mDb;
    /**
     * Set by start; tab looks fragments up through it, so start must run first.
     */
    private MainActivity mActivity;

    @Before
    public void setUp() {
        mDb = new DatabaseAdapter(RuntimeEnvironment.getApplication());
        mDb.resetDatabaseSingleton();
        mDb.open();
    }

    /**
     * 40 rounds of a 15 ms sleep and a main-looper drain, about 600 ms, letting asynchronous
     * loading finish.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            Thread.sleep(15);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** A top-level or child mission due that many days from today at noon (null: no due date). */
    private long add(String title, long parentId, Integer dueInDays, int urgency, boolean completed) {
        // Noon keeps the due time well inside its calendar day; for dueInDays -1 it is yesterday
        // at 12:00, and null gives 0, the no-due-date value.
        long due = dueInDays == null ? 0 : new LocalDate().plusDays(dueInDays).toDateTimeAtStartOfDay().plusHours(12).getMillis();
        // Urgency 100 sets the preceding argument to 0, otherwise it is 50; completed missions
        // also get a completion time of now.
        return mDb.addMission(new Mission(completed, parentId, title, "", urgency == 100 ? 0 : 50, urgency, 0,
                System.currentTimeMillis(), due, completed ? System.currentTimeMillis() : 0, "Once", "", null, 0, 0, 0, 0, false, false));
    }

    private void start() throws InterruptedException {
        Once.markDone(MainActivity.ONCE_SHOW_ONBOARDING);
        // Built without a launch intent, and all tabs read their missions during setup and settle.
        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
    }

    private MissionsFragment tab(int number) {
        for (Fragment fragment : mActivity.getSupportFragmentManager().getFragments()) {
            // Returns the first MissionsFragment with that tab number, failing the test if none is
            // attached yet.
            if (fragment instanceof MissionsFragment && ((MissionsFragment) fragment).mTabNumber == number) {
                return (MissionsFragment) fragment;
            }
        }
        throw new AssertionError("no tab " + number);
    }

    private static List<String> titles(MissionsFragment fragment) {
        List<String> titles = new ArrayList<>();
        for (Mission mission : fragment.mMissions) titles.add(mission.getTitle());
        return titles;
    }

    private static List<String> sorted(List<String> list) {
        List<String> copy = new ArrayList<>(list);
        Collections.sort(copy);
        return copy;
    }

    @Test
    public void eachTabShowsItsMissionsAndARowWithChildrenOpensThem() throws Exception {
        // Nine missions: undated, overdue, due today with urgency 100, tomorrow, in a week, one
        // completed, and a parent with an overdue child and a due-today child.
        add("Loose", 0, null, 40, false);
        add("Late", 0, -1, 40, false);
        add("Now", 0, 0, 100, false);
        add("Soon", 0, 1, 40, false);
        add("Later", 0, 7, 40, false);
        add("Done", 0, 0, 40, true);
        long parent = add("Parent", 0, null, 40, false);
        add("Kid late", parent, -1, 40, false);
        add("Kid now", parent, 0, 100, false);
        start();

        // Plan: top level only, overdue first, then due today, then by days left.
        List<String> plan = titles(tab(MissionsFragment.TAB_PLAN));
        // The four dated ones lead in that order; the two undated ones follow in an order the test
        // leaves open, so they are compared sorted.
        assertEquals(Arrays.asList("Late", "Now", "Soon", "Later"), plan.subList(0, 4));
        assertEquals(Arrays.asList("Loose", "Parent"), sorted(plan.subList(4, plan.size())));
        // The All tab holds every open mission, children included, and not 'Done'.
        assertEquals(Arrays.asList("Kid late", "Kid now", "Late", "Later", "Loose", "Now", "Parent", "Soon"),
                sorted(titles(tab(MissionsFragment.TAB_ALL))));
        // Next: per parent, the most pressing mission that is due and has no children.
        assertEquals(Arrays.asList("Kid now", "Now"), sorted(titles(tab(MissionsFragment.TAB_NEXT))));
        // Overdue and Today take children too; Tomorrow holds only 'Soon'.
        assertEquals(Arrays.asList("Kid late", "Late"), sorted(titles(tab(MissionsFragment.TAB_OVERDUE))));
        assertEquals(Arrays.asList("Kid now", "Now"), sorted(titles(tab(MissionsFragment.TAB_TODAY))));
        assertEquals(Collections.singletonList("Soon"), titles(tab(MissionsFragment.TAB_TOMORROW)));

        MissionsFragment planTab = tab(MissionsFragment.TAB_PLAN);
        RecyclerView list = planTab.mMissionsRecyclerView;
        // Scrolling first lays out the 'Parent' row so findViewHolderForAdapterPosition returns a
        // holder to click; the click narrows the tab to that parent's children.
        list.scrollToPosition(plan.indexOf("Parent"));
        settle();
        list.findViewHolderForAdapterPosition(plan.indexOf("Parent")).itemView.performClick();
        settle();
        assertEquals(Arrays.asList("Kid late", "Kid now"), sorted(titles(planTab)));
    }

    @Test
    public void sortMenuOrdersTheTabAndRemembersTheChoice() throws Exception {
        add("b undated", 0, null, 40, false);
        add("c in two days", 0, 2, 40, false);
        add("a tomorrow", 0, 1, 40, false);
        start();
        ((ViewPager) mActivity.findViewById(R.id.missionsViewPager)).setCurrentItem(MissionsFragment.TAB_ALL);
        settle();
        MissionsFragment all = tab(MissionsFragment.TAB_ALL);

        // The first name sort is ascending and a second tap on the same item flips it to
        // descending, saved under 'sortOptionAll' as 'nameDesc'.
        mActivity.mToolbar.getMenu().performIdentifierAction(R.id.action_sort_by_name, 0);
        assertEquals(Arrays.asList("a tomorrow", "b undated", "c in two days"), titles(all));
        mActivity.mToolbar.getMenu().performIdentifierAction(R.id.action_sort_by_name, 0);
        assertEquals(Arrays.asList("c in two days", "b undated", "a tomorrow"), titles(all));
        assertEquals("nameDesc", PreferenceManager.getDefaultSharedPreferences(mActivity).getString("sortOptionAll", null));

        // Earliest due first; missions without a due date go last.
        mActivity.mToolbar.getMenu().performIdentifierAction(R.id.action_sort_by_due_date, 0);
        assertEquals(Arrays.asList("a tomorrow", "c in two days", "b undated"), titles(all));
    }

    @Test
    public void randomMissionExpandsAnExistingRow() throws Exception {
        start();
        MissionsFragment plan = tab(MissionsFragment.TAB_PLAN);
        // With no missions the random action leaves mExpandedRow at -1.
        mActivity.mToolbar.getMenu().performIdentifierAction(R.id.action_random_mission, 0);
        assertEquals(-1, plan.mRecyclerViewMissionsAdapter.mExpandedRow);

        add("Only one", 0, null, 40, false);
        // The reload with argument 3 brings the one new mission into the plan tab, so the random
        // action can only pick row 0, and it expands it.
        plan.loadMissions(3);
        settle();
        mActivity.mToolbar.getMenu().performIdentifierAction(R.id.action_random_mission, 0);
        settle();
        assertEquals(0, plan.mRecyclerViewMissionsAdapter.mExpandedRow);
        assertTrue(((RecyclerViewMissionsAdapter.ViewHolder) plan.mMissionsRecyclerView
                .findViewHolderForAdapterPosition(0)).expandableLayout.isExpanded());
    }

    /**
     * Builds a mission of the given continuity and interval; a null due gives 0, and days is the
     * weekday list Weekly reads.
     */
    private static Mission repeating(String continuity, int interval, DateTime due, boolean atTime, String days) {
        return new Mission(false, 0, "r", "", 0, 0, 0, 0, due == null ? 0 : due.getMillis(), 0, continuity, days,
                null, interval, 0, 0, 0, atTime, false);
    }

    private static DateTime next(Mission mission) {
        // Wraps the computed millis in a DateTime so results compare with Joda dates.
        return new DateTime(MissionsFragment.calculateNextMissionRepetition(mission));
    }

    @Test
    public void nextRepetitionFollowsContinuityAndInterval() {
        DateTime inTwoDays = new LocalDate().plusDays(2).toDateTime(new org.joda.time.LocalTime(14, 30));
        // Daily every 3 days from 14:30 two days ahead lands five days ahead, still at 14:30.
        assertEquals(inTwoDays.plusDays(3), next(repeating("Daily", 3, inTwoDays, true, null)));
        // An overdue daily mission comes back today, keeping its time of day.
        DateTime twoDaysAgo = new LocalDate().minusDays(2).toDateTime(new org.joda.time.LocalTime(9, 0));
        assertEquals(new LocalDate().toDateTime(new org.joda.time.LocalTime(9, 0)),
                next(repeating("Daily", 1, twoDaysAgo, true, null)).withSecondOfMinute(0).withMillisOfSecond(0));

        // June 2, 2031 is a Monday; with days '1, 3' the next one is Wednesday, two days later.
        DateTime monday = new LocalDate(2031, 6, 2).toDateTimeAtStartOfDay();
        assertEquals(DateTimeConstants.MONDAY, monday.getDayOfWeek());
        assertEquals(monday.plusDays(2), next(repeating("Weekly", 1, monday, false, "1, 3")));
        DateTime friday = monday.plusDays(4);
        // A Friday with interval 2 and day '5' moves to the Friday two weeks on.
        assertEquals(friday.plusWeeks(2), next(repeating("Weekly", 2, friday, false, "5")));
        // Every other Friday also across the turn of the year.
        DateTime lastFriday = new LocalDate(2031, 12, 26).toDateTimeAtStartOfDay();
        assertEquals(DateTimeConstants.FRIDAY, lastFriday.getDayOfWeek());
        assertEquals(lastFriday.plusWeeks(2), next(repeating("Weekly", 2, lastFriday, false, "5")));
        // The repetition dialog stores Weekly with no day ticked as "": it repeats on the due weekday.
        assertEquals(friday.plusWeeks(2), next(repeating("Weekly", 2, friday, false, "")));

        DateTime endOfJanuary = new LocalDate(2031, 1, 31).toDateTimeAtStartOfDay();
        // Monthly from January 31 clamps to February 28, since 2031 is not a leap year.
        assertEquals(new LocalDate(2031, 2, 28).toDateTimeAtStartOfDay(), next(repeating("Monthly", 1, endOfJanuary, false, null)));
        // Millis are dropped so the expected value matches; Hourly every 4 adds exactly 4 hours.
        DateTime inAnHour = new DateTime().plusHours(1).withMillisOfSecond(0);
        assertEquals(inAnHour.plusHours(4), next(repeating("Hourly", 4, inAnHour, true, null)));
    }
}
