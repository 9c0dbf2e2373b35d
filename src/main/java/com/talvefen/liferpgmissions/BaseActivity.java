package com.talvefen.liferpgmissions;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * Base of the secondary screens: a toolbar with an up button above containerLayout, where the
 * subclass puts its fragment. Leaving the screen runs overrideTransition().
 */
public class BaseActivity extends AppCompatActivity implements ActivityIdentifier {

    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(LocaleHelper.onAttach(context));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overrideTransition();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            // Must follow finish() to replace that exit's animation.
            overrideTransition();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The exit animation: the previous screen fades in while this one slides out to the right.
     * Subclasses may call this and then set their own.
     */
    public void overrideTransition() {
        overridePendingTransition(R.anim.fade_in, R.anim.slide_out_right);
    }

    @Override
    public int getActivityIdentifier() {
        return ACTIVITY_BASE;
    }

    @Override
    public void onCompleteMissionFromNotification(long missionID) {
        // Not needed here.
    }

    @Override
    public void onEditMissionFromNotification(long missionID) {
        // Not needed here.
    }
}
