package com.talvefen.liferpgmissions;

import android.os.Bundle;

/**
 * Hosts ScratchpadFragment, the notes of the mission in the "missionId" extra. The fragment reads
 * the extras from this activity's intent and sets its result.
 */
public class ScratchpadActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle(R.string.notes);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.containerLayout, new ScratchpadFragment())
                    .commit();
        }
    }
}
