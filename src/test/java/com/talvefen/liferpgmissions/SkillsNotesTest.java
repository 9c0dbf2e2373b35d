/*
 * Tests the skill notes editor under Robolectric against a reset database, opening
 * SkillNotesEditorActivity for a skill named in the "key_skill" extra. A skill's notes are stored
 * as one newline-joined string and read back through getSkillDetails. Every change also sets a
 * result for the caller. Adding or clearing notes gives RESULT_SKILL_NOTES_STATUS_CHANGED with a
 * KEY_HAS_NOTES flag and the skill name. RESULT_MISSION_ADDED follows once a promoted note is
 * saved as a mission.
 */
package com.talvefen.liferpgmissions;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The skill notes editor: SkillNotesEditorActivity hosting SkillNotesEditorFragment. */
@RunWith(RobolectricTestRunner.class)
public class SkillsNotesTest {
    private DatabaseAdapter mDb;

    @Before
    public void setUp() {
        mDb = new DatabaseAdapter(RuntimeEnvironment.getApplication());
        // Resets the singleton so that each test starts with no stored skill notes.
        mDb.resetDatabaseSingleton();
        mDb.open();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SkillNotesEditorActivity open(String skill) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SkillNotesEditorActivity.class)
                .putExtra("key_skill", skill);
        // setup() brings the activity to resume, and idle runs the work it posted while loading.
        SkillNotesEditorActivity a = Robolectric.buildActivity(SkillNotesEditorActivity.class, intent).setup().get();
        idle();
        return a;
    }

    private static String notesOf(DatabaseAdapter db, String skill) {
        // A Skill built from the name alone serves as the lookup key.
        return db.getSkillDetails(new Skill(skill)).getNotes();
    }

    @Test
    public void addedNotesAreSavedAndReportedToTheSkillsList() {
        SkillNotesEditorActivity a = open("Running");
        EditText input = a.findViewById(R.id.newNoteItemEditText);
        input.setText("Warm up first");
        a.findViewById(R.id.addNewNoteButton).performClick();
        input.setText("   ");
        a.findViewById(R.id.addNewNoteButton).performClick(); // blank input is ignored
        input.setText("Stretch after");
        a.findViewById(R.id.addNewNoteButton).performClick();
        idle();

        // Only the two non-blank notes are stored, joined by a newline in the order they were
        // added.
        assertEquals("Warm up first\nStretch after", notesOf(mDb, "Running"));
        assertEquals(2, ((RecyclerView) a.findViewById(R.id.notesRecyclerView)).getAdapter().getItemCount());
        assertEquals(SkillNotesEditorFragment.RESULT_SKILL_NOTES_STATUS_CHANGED, shadowOf(a).getResultCode());
        // The result intent's default is false, so only an explicit true passes; it also names the
        // skill.
        assertTrue(shadowOf(a).getResultIntent().getBooleanExtra(SkillNotesEditorFragment.KEY_HAS_NOTES, false));
        assertEquals("Running", shadowOf(a).getResultIntent().getStringExtra("key_skill"));
    }

    @Test
    public void clearingLoadedNotesEmptiesThemAndReportsNoNotes() {
        Skill skill = new Skill("Reading");
        skill.setNotes("Chapter 1\nChapter 2");
        // Notes saved before opening load as two rows, split at the newline.
        mDb.saveSkillNotes(skill);
        SkillNotesEditorActivity a = open("Reading");
        assertEquals(2, ((RecyclerView) a.findViewById(R.id.notesRecyclerView)).getAdapter().getItemCount());

        ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.option_scratchpad_clear, 0);
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals("", notesOf(mDb, "Reading"));
        assertEquals(SkillNotesEditorFragment.RESULT_SKILL_NOTES_STATUS_CHANGED, shadowOf(a).getResultCode());
        // Here the default is true, so only an explicit false passes.
        assertFalse(shadowOf(a).getResultIntent().getBooleanExtra(SkillNotesEditorFragment.KEY_HAS_NOTES, true));
    }

    @Test
    public void promotingANoteOpensTheMissionEditorWithItsTextAndSkill() {
        Skill skill = new Skill("Cooking");
        skill.setNotes("Bake bread");
        mDb.saveSkillNotes(skill);
        SkillNotesEditorActivity a = open("Cooking");
        RecyclerView list = a.findViewById(R.id.notesRecyclerView);
        // Measures and lays out the list at 1000 by 1000 so that row 0 gets a view holder; without
        // layout the lookup below gives null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.scratchpadItemContainer).performLongClick();
        idle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(menu.getListView()).performItemClick(1); // promote to mission
        idle();

        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(MissionEditActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Intent.ACTION_SEND, started.getAction());
        assertEquals("Bake bread", started.getStringExtra(Intent.EXTRA_TEXT));
        // Besides the note text, the editor is told which skill the new mission belongs to.
        assertEquals("Cooking", started.getStringExtra(MissionEditActivity.EXTRA_SKILL));

        // The editor saved the mission: the notes screen reports a mission added, notes unchanged
        shadowOf(a).receiveResult(started, Activity.RESULT_OK, new Intent());
        idle();
        // After the editor answers RESULT_OK, the screen reports a mission added instead of a
        // notes change.
        assertEquals(SkillNotesEditorFragment.RESULT_MISSION_ADDED, shadowOf(a).getResultCode());
    }
}
