/*
 * Drives the real launcher activity under Robolectric against a freshly reset database and checks
 * what the skills section's pager, tabs, list rows, dialogs and charts show after each user
 * action. Each test seeds skills or missions through the DatabaseAdapter before start(), then
 * clicks views reached through the activity's and fragments' fields. It calls settle() after each
 * action so database callbacks and layout finish before it asserts. The helpers page, names and
 * row bind or scroll the list themselves, so assertions see every row and not only those on
 * screen. Results are checked both on screen and by reading the database back.
 */
package com.talvefen.liferpgmissions;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dzaitsev.android.widget.RadarChartView;
import com.github.mikephil.charting.charts.RadarChart;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import jonathanfinerty.once.Once;

/** The skills section of the navigation spinner, its pages, rows, editor and charts. */
@RunWith(RobolectricTestRunner.class)
public class SkillsSectionTest {
    /**
     * The adapter each test seeds and reads back; the exact-list assertions below depend on it
     * starting without skills or missions.
     */
    private DatabaseAdapter mDb;

    /**
     * Runs before each test: resetting the shared database instance before open() keeps rows
     * written by an earlier test out of this one.
     */
    @Before
    public void openDatabase() {
        mDb = new DatabaseAdapter(RuntimeEnvironment.getApplication());
        mDb.resetDatabaseSingleton();
        mDb.open();
    }

    /**
     * Stores the skill under its own name, with the same name as old and new key, which the tests
     * use to add a skill; an empty category puts it under the "No category" heading on the All
     * page.
     */
    private void skill(String name, String category) {
        Skill skill = new Skill(name);
        skill.setCategory(category);
        mDb.editSkill(name, skill);
    }

    /** Starts the launcher activity of the manifest, past the first-start onboarding. */
    private static MainActivity start() throws InterruptedException {
        Once.markDone(MainActivity.ONCE_SHOW_ONBOARDING);
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        settle();
        return activity;
    }

    /** A mission of difficulty 50, urgency 40 and fear 10. */
    private long addMission(String title) {
        // Returns the new row id that saveSkills and getMission take; the 50, 40 and 10 here are
        // the values the XP test passes to Mission.setXP.
        return mDb.addMission(new Mission(false, 0, title, "", 50, 40, 10, System.currentTimeMillis(),
                0, 0, "Once", "", null, 1, 0, 0, 0, false, false));
    }

    /** Lets the database threads deliver and the views lay out. */
    private static void settle() throws InterruptedException {
        // Each of the twenty rounds sleeps 10 ms of real time for worker threads, then advances
        // the paused main looper 20 ms so their posted results and any delayed layout run, about
        // 200 ms of wall time per call.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    private static SkillsSectionFragment openSection(MainActivity activity) throws InterruptedException {
        // Spinner position 1 is the skills section, while position 0 is the missions section the
        // Missions button returns to; the cast fails if the container holds another fragment.
        activity.mNavigationSpinner.setSelection(1);
        settle();
        return (SkillsSectionFragment) activity.getSupportFragmentManager().findFragmentById(R.id.sectionContainer);
    }

    private static Object page(SkillsSectionFragment section, int position) throws InterruptedException {
        // The page is jumped to without smooth scrolling, and settle() must run before
        // getFragment, which returns only pages the pager holds; a page far from the current one
        // can come back null, as the last test shows for page 0. Position 0 is All, 1 the radar,
        // and 2 onwards one per category.
        section.mSkillsSectionViewPager.setCurrentItem(position, false);
        settle();
        return ((SkillsSectionFragment.SkillSectionFragmentStatePagerAdapter)
                section.mSkillsSectionViewPager.getAdapter()).getFragment(position);
    }

    /**
     * Reads the tab titles in order: "All" and "Top skills" (or "Selected"), then one tab per
     * category.
     */
    private static ArrayList<String> tabs(SkillsSectionFragment section) {
        TabLayout tabLayout = section.getView().findViewById(R.id.skillsSectionTabLayout);
        ArrayList<String> titles = new ArrayList<>();
        for (int i = 0; i < tabLayout.getTabCount(); i++) titles.add(tabLayout.getTabAt(i).getText().toString());
        return titles;
    }

    /** The rows' texts, bound by the list's own adapter (the screen shows only the first few). */
    private static ArrayList<String> names(SkillsListFragment list) {
        RecyclerView recyclerView = list.getView().findViewById(R.id.skillsListRecyclerView);
        SkillsListFragment.SkillsListAdapter adapter = list.mSkillsListAdapter;
        ArrayList<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(recyclerView, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            TextView name = holder.itemView.findViewById(holder instanceof SkillsListFragment.SkillsListAdapter.SkillViewHolder
                    ? R.id.skillNameTextView : R.id.categoryText);
            names.add(name.getText().toString());
        }
        return names;
    }

    /**
     * scrollToPosition and settle bring the row into layout because
     * findViewHolderForAdapterPosition finds only attached holders; the view returned is the real
     * row, so clicks on its buttons reach the fragment's listeners, unlike the detached holders
     * names() builds.
     */
    private static View row(SkillsListFragment list, String name) throws InterruptedException {
        RecyclerView recyclerView = list.getView().findViewById(R.id.skillsListRecyclerView);
        recyclerView.scrollToPosition(names(list).indexOf(name));
        settle();
        return recyclerView.findViewHolderForAdapterPosition(names(list).indexOf(name)).itemView;
    }

    /**
     * Reads straight from the database, not the screen; the tests pass null to get every skill
     * across all categories.
     */
    private ArrayList<String> skillsIn(String category) {
        ArrayList<String> names = new ArrayList<>();
        for (Skill skill : mDb.getAllSkills(category)) names.add(skill.getName());
        return names;
    }

    /**
     * Finds the dialog fragment by the tag it was shown under and returns its AlertDialog so the
     * tests can fill its fields and press its buttons.
     */
    private static AlertDialog dialog(FragmentManager fragmentManager, String tag) {
        return (AlertDialog) ((DialogFragment) fragmentManager.findFragmentByTag(tag)).getDialog();
    }

    @Test
    public void theFabAddsASkillThroughTheEditorWithTheCategoryOfItsPage() throws Exception {
        skill("Running", "Body");
        MainActivity activity = start();
        SkillsSectionFragment section = openSection(activity);
        assertEquals(Arrays.asList("All", "Top skills", "Body"), tabs(section));
        assertEquals(Arrays.asList("Body", "Running"), names((SkillsListFragment) page(section, 0)));

        // Opening the Body page (position 2) before tapping the button is what pre-fills the
        // editor's category with "Body".
        page(section, 2);
        activity.mFloatingActionButton.performClick();
        settle();
        AlertDialog editor = dialog(activity.getSupportFragmentManager(), "add_skill_dialog_fragment");
        assertEquals("Body", ((EditText) editor.findViewById(R.id.skillCategoryInput)).getText().toString());
        ((EditText) editor.findViewById(R.id.skillTitleEditText)).setText("Yoga");
        editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();

        // A set, because only membership is checked in the database, while the Body page lists the
        // two skills by name.
        assertEquals(new HashSet<>(Arrays.asList("Running", "Yoga")), new HashSet<>(skillsIn("Body")));
        assertEquals(Arrays.asList("Running", "Yoga"), names((SkillsListFragment) page(section, 2)));

        // A new category typed on the All page gets its own tab
        page(section, 0);
        activity.mFloatingActionButton.performClick();
        settle();
        editor = dialog(activity.getSupportFragmentManager(), "add_skill_dialog_fragment");
        ((EditText) editor.findViewById(R.id.skillTitleEditText)).setText("Baking");
        ((EditText) editor.findViewById(R.id.skillCategoryInput)).setText("Kitchen");
        editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(Arrays.asList("Baking"), skillsIn("Kitchen"));
        assertEquals(Arrays.asList("All", "Top skills", "Body", "Kitchen"), tabs(section));
    }

    @Test
    public void completingAMissionWithTheSkillRaisesItsXpAndLevel() throws Exception {
        // Fitness exists only through its link to this mission, without a skill() call, yet it
        // shows level 1 before it has any XP.
        long run = addMission("Run");
        mDb.saveSkills("Fitness", run);
        MainActivity activity = start();
        SkillsListFragment all = (SkillsListFragment) page(openSection(activity), 0);
        TextView level = row(all, "Fitness").findViewById(R.id.skillLevelIndicator);
        assertEquals("1", level.getText().toString());

        activity.mNavigationSpinner.setSelection(0);
        settle();
        // The mission is reloaded from the database and completed through the activity; opening
        // the section again afterwards rebuilds the list so the row reads the new XP.
        activity.completeMission(mDb.getMission(run));
        settle();
        all = (SkillsListFragment) page(openSection(activity), 0);

        // 1000^(1 + 10/150) = 1585 XP; level n needs 500n(n-1) XP, so 1585 XP is level 2
        Skill fitness = mDb.getAllSkills(null).get(0);
        // The stored XP is exactly what Mission.setXP gives for the mission's difficulty, urgency
        // and fear.
        assertEquals(Mission.setXP(50, 40, 10), (int) fitness.getXP());
        assertEquals(1585, (int) fitness.getXP());
        level = row(all, "Fitness").findViewById(R.id.skillLevelIndicator);
        assertEquals("2", level.getText().toString());
    }

    @Test
    public void renamingACategoryTabMovesItsSkills() throws Exception {
        skill("Running", "Body");
        skill("Lifting", "Body");
        skill("Reading", "Mind");
        MainActivity activity = start();
        SkillsSectionFragment section = openSection(activity);
        TabLayout tabLayout = section.getView().findViewById(R.id.skillsSectionTabLayout);
        // Tab 1 is the radar page; getLatestDialog stays null only because no dialog has been
        // shown yet in this test.
        tabLayout.getTabAt(1).view.performLongClick();
        assertNull(ShadowDialog.getLatestDialog()); // the fixed pages keep their names

        tabLayout.getTabAt(2).view.performLongClick();
        settle();
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        // The rename field has no id of its own, so it is taken as the first child of the
        // AlertDialog's custom view container.
        EditText name = (EditText) ((android.view.ViewGroup) rename.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        // Surrounding spaces and a trailing comma are typed on purpose: the assertions expect the
        // stored category to be plain "Health".
        name.setText(" Health, ");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();

        assertEquals(new HashSet<>(Arrays.asList("Running", "Lifting")), new HashSet<>(skillsIn("Health")));
        assertTrue(skillsIn("Body").isEmpty());
        // Health takes Body's place ahead of Mind, and Body's tab is gone.
        assertEquals(Arrays.asList("All", "Top skills", "Health", "Mind"), tabs(section));
        assertEquals(Arrays.asList("Lifting", "Running"), names((SkillsListFragment) page(section, 2)));
    }

    @Test
    public void editingASkillFromItsRowRenamesItOnItsMissions() throws Exception {
        // The mission link is saved first; skill() then adds the Running row with no category.
        mDb.saveSkills("Running", addMission("Run"));
        skill("Running", "");
        MainActivity activity = start();
        SkillsListFragment all = (SkillsListFragment) page(openSection(activity), 0);

        row(all, "Running").findViewById(R.id.editSkillButton).performClick();
        settle();
        AlertDialog editor = dialog(activity.getSupportFragmentManager(), "skill_edit_dialog_fragment");
        EditText title = editor.findViewById(R.id.skillTitleEditText);
        assertEquals("Running", title.getText().toString());
        title.setText("Jogging");
        ((EditText) editor.findViewById(R.id.skillDescriptionEditText)).setText("Slowly");
        editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();

        // Only Jogging is left, so saving the edit replaced Running instead of adding a second
        // skill.
        assertEquals(Arrays.asList("Jogging"), skillsIn(null));
        assertEquals("Slowly", mDb.getSkillDetails(new Skill("Jogging")).getDescription());
        // names() binds straight from the adapter, so this shows the open list took the rename
        // without the section being reopened.
        assertTrue(names(all).contains("Jogging"));
    }

    @Test
    public void sortingByNameAgainReversesItWithinTheCategoriesUntilTheyAreHidden() throws Exception {
        skill("Running", "Body");
        skill("Lifting", "Body");
        skill("Reading", "Mind");
        skill("Art", "");
        MainActivity activity = start();
        SkillsListFragment all = (SkillsListFragment) page(openSection(activity), 0);
        // With categories shown, the no-category group comes first, and within Body the skills
        // rise by name: Lifting before Running.
        assertEquals(Arrays.asList("No category", "Art", "Body", "Lifting", "Running", "Mind", "Reading"), names(all));

        android.view.Menu menu = activity.mToolbar.getMenu();
        // Choosing sort by name while the list is already sorted by name flips it to descending
        // inside each category, so Running now precedes Lifting, and the one-skill groups are
        // unchanged.
        menu.performIdentifierAction(R.id.action_sort_by_name, 0);
        settle();
        assertEquals(Arrays.asList("No category", "Art", "Body", "Running", "Lifting", "Mind", "Reading"), names(all));

        // Hiding categories drops every heading and orders the whole list by the descending name
        // order still in force; the choice is saved as false in the default shared preferences.
        menu.performIdentifierAction(R.id.action_show_categories, 0);
        settle();
        assertEquals(Arrays.asList("Running", "Reading", "Lifting", "Art"), names(all));
        assertFalse(android.preference.PreferenceManager.getDefaultSharedPreferences(activity)
                .getBoolean(SkillsListFragment.KEY_SHOW_SKILL_CATEGORIES, true));
    }

    @Test
    public void theRowsMissionsButtonShowsTheMissionsOfTheSkill() throws Exception {
        mDb.saveSkills("Fitness", addMission("Run"));
        // Read has no skill linked, so it must be filtered out of the missions shown.
        addMission("Read");
        MainActivity activity = start();
        SkillsListFragment all = (SkillsListFragment) page(openSection(activity), 0);

        row(all, "Fitness").findViewById(R.id.viewSkillMissionsButton).performClick();
        settle();

        // The button switches the spinner back to the missions section, whose current fragment
        // holds only the skill's missions.
        assertEquals(0, activity.mNavigationSpinner.getSelectedItemPosition());
        ArrayList<String> titles = new ArrayList<>();
        for (Mission mission : activity.currentFragment().mMissions) titles.add(mission.getTitle());
        assertEquals(Arrays.asList("Run"), titles);
    }

    @Test
    public void theRowIconOpensTheIconPickerAndSavesThePick() throws Exception {
        skill("Running", "");
        MainActivity activity = start();
        SkillsListFragment all = (SkillsListFragment) page(openSection(activity), 0);

        row(all, "Running").findViewById(R.id.skillIconImageView).performClick();
        settle();
        android.widget.GridView icons = dialog(activity.getSupportFragmentManager(), "select_icon_fragment")
                .findViewById(R.id.iconGridView);
        // The expected pick is read from the grid's own adapter before the click, so it matches
        // the list the dialog shows.
        MissionIcon picked = (MissionIcon) icons.getAdapter().getItem(1);
        shadowOf(icons).performItemClick(1);
        settle();

        assertEquals(picked.getFilename(), mDb.getSkillDetails(new Skill("Running")).getIconFileName());
    }

    @Test
    public void deletingTheLastSkillOfACategoryRemovesItsHeading() throws Exception {
        skill("Running", "Body");
        skill("Reading", "Mind");
        MainActivity activity = start();
        SkillsListFragment all = (SkillsListFragment) page(openSection(activity), 0);
        assertEquals(Arrays.asList("Body", "Running", "Mind", "Reading"), names(all));

        // Delete asks for confirmation first, and the positive button of that dialog confirms it.
        row(all, "Running").findViewById(R.id.deleteSkillButton).performClick();
        settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();

        assertEquals(Arrays.asList("Reading"), skillsIn(null));
        // Running was Body's only skill, so Body's heading goes with it while Mind's stays.
        assertEquals(Arrays.asList("Mind", "Reading"), names(all));
    }

    @Test
    public void theNotesButtonOpensTheNotesEditorAndItsResultMarksTheRow() throws Exception {
        skill("Running", "");
        MainActivity activity = start();
        SkillsListFragment all = (SkillsListFragment) page(openSection(activity), 0);
        // The has-notes marker is hidden for a skill without notes.
        assertEquals(View.GONE, row(all, "Running").findViewById(R.id.skillHasNotesButton).getVisibility());

        row(all, "Running").findViewById(R.id.setSkillNotesButton).performClick();
        // The notes button starts SkillNotesEditorActivity with the skill's name under
        // "key_skill"; getNextStartedActivity returns that intent, which receiveResult needs to
        // match the request.
        Intent notes = shadowOf(activity).getNextStartedActivity();
        assertEquals(SkillNotesEditorActivity.class.getName(), notes.getComponent().getClassName());
        assertEquals("Running", notes.getStringExtra("key_skill"));

        // The result is delivered as the notes editor would send it, naming the skill and
        // reporting that it now has notes, and the row's marker must then show.
        shadowOf(activity).receiveResult(notes, SkillNotesEditorFragment.RESULT_SKILL_NOTES_STATUS_CHANGED,
                new Intent().putExtra("key_skill", "Running").putExtra(SkillNotesEditorFragment.KEY_HAS_NOTES, true));
        settle();
        assertEquals(View.VISIBLE, row(all, "Running").findViewById(R.id.skillHasNotesButton).getVisibility());
    }

    @Test
    public void theRadarShowsTheChosenSkillsOrElseTheTopOnes() throws Exception {
        // Eleven skills in alphabetical order: one more than the radar plots by default, and the
        // select dialog lists them in this order.
        for (String name : new String[]{"Art", "Baking", "Chess", "Dance", "Eating", "Fishing",
                "Golf", "Hiking", "Ironing", "Juggling", "Knitting"}) {
            skill(name, "");
        }
        MainActivity activity = start();
        SkillsSectionFragment section = openSection(activity);
        SkillsRadarChartFragment radar = (SkillsRadarChartFragment) page(section, 1);
        RadarChartView chart = radar.getView().findViewById(R.id.radar_chart);
        assertEquals(10, chart.getAxis().size()); // 11 skills, none chosen: the top 10

        // The select option is a toolbar action view, so the click goes to that view, not through
        // the menu item.
        activity.mToolbar.getMenu().findItem(R.id.option_radar_chart_select_skills).getActionView().performClick();
        settle();
        AlertDialog select = dialog(radar.getParentFragmentManager(), "skill_select_dialog");
        // Positions 1, 2 and 4 are Baking, Chess and Eating in that list, which index 0 (Art)
        // starts.
        for (int i : new int[]{1, 2, 4}) shadowOf(select.getListView()).performItemClick(i);
        select.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();

        assertEquals(new HashSet<>(Arrays.asList("Baking", "Chess", "Eating")), chart.getAxis().keySet());
        // Once skills are chosen, the radar tab is titled "Selected" instead of "Top skills".
        assertEquals("Selected", tabs(section).get(1));
    }

    @Test
    public void theDrawerChartDialogPlotsTheSkillsOnlyFromThree() throws Exception {
        skill("Art", "");
        skill("Baking", "");
        MainActivity activity = start();
        activity.findViewById(R.id.skills_menu_chart).performClick();
        settle();
        AlertDialog chartDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // With only two skills, the dialog shows the not-drawn text and hides the chart.
        assertEquals(View.VISIBLE, chartDialog.findViewById(R.id.chartNotDrawnText).getVisibility());
        assertEquals(View.GONE, chartDialog.findViewById(R.id.skillsRadarChart).getVisibility());
        chartDialog.dismiss();

        // The third skill is written while the activity runs; the dialog built on the next click
        // reads it.
        skill("Chess", "");
        activity.findViewById(R.id.skills_menu_chart).performClick();
        settle();
        RadarChart chart = ShadowDialog.getLatestDialog().findViewById(R.id.skillsRadarChart);
        assertEquals(View.VISIBLE, chart.getVisibility());
        // getXVals gives the chart's axis labels, compared as a set because their order is not
        // checked.
        assertEquals(new HashSet<>(Arrays.asList("Art", "Baking", "Chess")), new HashSet<>(chart.getData().getXVals()));
    }

    @Test
    public void aDatabaseChangeSeenFromAFarCategoryPageReloadsWithoutCrashing() throws Exception {
        skill("Running", "Body");
        skill("Reading", "Mind");
        MainActivity activity = start();
        SkillsSectionFragment section = openSection(activity);
        // Page 3 is the Mind tab: All, Top skills, Body, Mind.
        SkillsListFragment mind = (SkillsListFragment) page(section, 3);
        assertNull(((SkillsSectionFragment.SkillSectionFragmentStatePagerAdapter)
                section.mSkillsSectionViewPager.getAdapter()).getFragment(0)); // the All page is not held

        // The settings come back with an imported database
        activity.mToolbar.getMenu().performIdentifierAction(R.id.action_settings, 0);
        // getNextStartedActivity returns the settings intent so the result below can be matched to
        // its request.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        // The database changes while the settings screen is open.
        skill("Lifting", "Body");
        // RESULT_DATABASE_CHANGED makes the activity reload: the held Mind page shows only
        // Reading, and the All page, which was not held when the result came, shows the new
        // Lifting row once it is opened again.
        shadowOf(activity).receiveResult(settings, MainActivity.RESULT_DATABASE_CHANGED, new Intent());
        settle();

        assertEquals(Arrays.asList("Reading"), names(mind));
        assertEquals(Arrays.asList("Body", "Lifting", "Running", "Mind", "Reading"),
                names((SkillsListFragment) page(section, 0)));
    }
}
