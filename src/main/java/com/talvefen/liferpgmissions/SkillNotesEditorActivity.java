package com.talvefen.liferpgmissions;

import android.os.Bundle;

/**
 * Hosts SkillNotesEditorFragment, the notes of the skill in the "key_skill" extra. The fragment
 * reads the extra from this activity's intent and sets its result.
 */
public class SkillNotesEditorActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle(getIntent().getStringExtra("key_skill"));
        getSupportActionBar().setSubtitle(R.string.notes);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.containerLayout, new SkillNotesEditorFragment())
                    .commit();
        }
    }
}
