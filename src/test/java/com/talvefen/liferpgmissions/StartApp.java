/*
 * Starts the launcher activity in Robolectric with native graphics on a fixed small screen,
 * optionally over a copied database file, and reports what the main screen shows. start() copies
 * the file and resets the database singleton, builds whichever activity the launch intent names,
 * and taps the onboarding's skip button if the onboarding shows, printing the screen before and
 * after. print() writes the selected section, the progress header, the mission tabs and the
 * laid-out rows to standard output, then renders the window into a PNG.
 */
package com.talvefen.liferpgmissions;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The start command (mvn test -Dtest=StartApp): Robolectric starts the Application, then the
 * launcher activity the manifest names, brings it to resumed, prints what the screen shows and
 * saves screenshots under target/. With -Dliferpg.db=FILE that database file is the app's data.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String database = System.getProperty("liferpg.db");
        if (database != null) {
            // The copy goes to the app's "LifeRPGMissions" database path; the reset comes after it
            // so a later open is not served by a shared instance made before the copy.
            File target = app.getDatabasePath("LifeRPGMissions");
            target.getParentFile().mkdirs();
            Files.copy(new File(database).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            new DatabaseAdapter(app).resetDatabaseSingleton();
        }
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        System.out.println("Launcher: " + launch.getComponent().getClassName());
        // The class is loaded by the launcher name the manifest gives, and the cast fails if that
        // launcher is not MainActivity.
        MainActivity activity = (MainActivity) Robolectric.buildActivity(Class.forName(
                launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        settle();

        // Unlike the tests, this does not mark the onboarding done, so on a first start the
        // container holds the intro fragment; null means the intro is not showing.
        Fragment onboarding = activity.getSupportFragmentManager().findFragmentById(R.id.onboardingContainer);
        if (onboarding != null) {
            print(activity, "start");
            System.out.println("First start: the onboarding shows; its Skip button is tapped, as a new user would.");
            onboarding.getView().findViewById(R.id.intro_btn_skip).performClick();
            settle();
        }
        print(activity, "main");
    }

    private static void settle() throws InterruptedException {
        // Sixty rounds of a 20 ms sleep and idle(), about 1.2 s; idle() runs only tasks already
        // due and does not move the looper clock forward.
        for (int i = 0; i < 60; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void print(MainActivity activity, String name) throws Exception {
        System.out.println("Screen '" + name + "': section " + activity.mNavigationSpinner.getSelectedItem());
        // text() yields an empty string for a missing view, so the header line still prints.
        View header = activity.mProgressFragment.getView();
        System.out.println("  Header: level " + text(header, R.id.levelDisplayText) + ", XP "
                + text(header, R.id.xpDisplay) + ", reward points " + text(header, R.id.userRPDisplay));
        TabLayout tabs = activity.findViewById(R.id.missionsTabLayout);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles.append(tabs.getTabAt(i).isSelected() ? " [" : " ").append(tabs.getTabAt(i).getText())
                    .append(tabs.getTabAt(i).isSelected() ? "]" : "");
        }
        System.out.println("  Tabs:" + titles);
        // getItemCount counts every row, while the loop prints only the rows laid out as child
        // views.
        RecyclerView rows = activity.currentFragment().mMissionsRecyclerView;
        System.out.println("  Rows: " + rows.getAdapter().getItemCount());
        for (int i = 0; i < rows.getChildCount(); i++) {
            System.out.println("    " + text(rows.getChildAt(i), R.id.missionRowTitleText));
        }

        // The decor view was sized by layout at the configured qualifiers, and native graphics
        // mode gives real pixels; the PNG goes under target/ relative to the working directory.
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screenshots/" + name + ".png");
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("  Screenshot: " + out.getAbsolutePath());
    }

    private static CharSequence text(View parent, int id) {
        TextView view = parent.findViewById(id);
        return view == null ? "" : view.getText();
    }
}
