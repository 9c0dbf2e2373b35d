/*
 * Robolectric tests that drive the map section of MainActivity and the location picker opened from
 * MissionEditActivity, checking both the views and what lands in the database. Each test seeds
 * missions through addMission on a freshly opened DatabaseAdapter. It then launches MainActivity
 * with start and reaches the GoogleMap through openMap, or, for the picker, through mapOf. Some
 * results arrive asynchronously, so every UI step is followed by settle, and awaitMarkers repeats
 * settle until the marker count matches. The two picker tests share pickLocation and pass a
 * PickerAction for the one step that differs: a tap on the map or a geocoded search.
 */
package com.talvefen.liferpgmissions;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import jonathanfinerty.once.Once;

/** The map section on the map stand-in, and the editor's location picker. */
@RunWith(RobolectricTestRunner.class)
public class MapTest {
    /**
     * Opened afresh before each test; tests use it both to seed missions and to read back what the
     * UI saved.
     */
    private DatabaseAdapter mDb;

    @Before
    public void openDatabase() {
        mDb = new DatabaseAdapter(RuntimeEnvironment.getApplication());
        // The reset comes before open; marker and mission counts below assume only what each test
        // seeds itself is present.
        mDb.resetDatabaseSingleton();
        mDb.open();
    }

    /** Starts the launcher activity, past the first-start onboarding. */
    static MainActivity start() throws InterruptedException {
        // Done before the activity is built so the launch goes straight to the sections.
        Once.markDone(MainActivity.ONCE_SHOW_ONBOARDING);
        Application app = RuntimeEnvironment.getApplication();
        // Built with the package's own launch intent, so the activity receives the same intent as
        // a launcher start; setup takes it through create, start and resume.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        settle();
        return activity;
    }

    /**
     * Drains the main looper 40 times with 15 ms sleeps in between, about 600 ms in all, giving
     * asynchronous work time to post results that a later idle then runs; a single idle would only
     * run what is already queued.
     */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            Thread.sleep(15);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Seeds a 'Once' mission straight into the database and returns its row id; with a null
     * location the mission has no location and is expected to get no marker.
     */
    private long addMission(String title, LatLng location, boolean completed) {
        Mission mission = new Mission(completed, 0, title, "", 50, 40, 10, System.currentTimeMillis(),
                0, 0, "Once", "", "", 1, 0, 0, 0, false, false);
        if (location != null) {
            mission.mHasLocation = true;
            mission.setLatLng(location);
        }
        return mDb.addMission(mission);
    }

    /** The map of a SupportMapFragment once it is ready. */
    private static GoogleMap mapOf(SupportMapFragment fragment) throws InterruptedException {
        // A one-element array lets the lambda store the map, since a local captured by a lambda
        // must be effectively final; it stays null if the callback has not run by the end of
        // settle.
        final GoogleMap[] map = new GoogleMap[1];
        fragment.getMapAsync(googleMap -> map[0] = googleMap);
        settle();
        return map[0];
    }

    /** Waits (markers load on background threads) until the map holds that many markers. */
    private static void awaitMarkers(GoogleMap map, int count) throws InterruptedException {
        // Up to 60 rounds of settle, roughly 36 seconds at most, ending early once the count
        // matches; if it never does, the assert reports the final count.
        for (int i = 0; i < 60 && map.getMarkers().size() != count; i++) settle();
        assertEquals(count, map.getMarkers().size());
    }

    private static HashSet<String> titles(GoogleMap map) {
        HashSet<String> titles = new HashSet<>();
        // Each marker's tag is expected to be its Mission; any other tag would throw
        // ClassCastException here.
        for (Marker marker : map.getMarkers()) titles.add(((Mission) marker.getTag()).getTitle());
        return titles;
    }

    /** Opens the map section, unlocked by the test (a purchase the billing host cannot make). */
    private static GoogleMap openMap(MainActivity activity) throws InterruptedException {
        activity.mIsMapEnabled = true;
        // Position 4 of the navigation spinner selects the map section, the same index the locked
        // case uses.
        activity.mNavigationSpinner.setSelection(4);
        settle();
        MapSectionFragment section = (MapSectionFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.sectionContainer);
        // The section's map arrives asynchronously, so up to 10 more settle rounds wait for it;
        // null is returned if it never comes.
        for (int i = 0; i < 10 && section.mGoogleMap == null; i++) settle();
        return section.mGoogleMap;
    }

    @Test
    public void sectionShowsItsNoticeWhileLockedAndThenOneMarkerPerLocatedOpenMission() throws Exception {
        // Four missions cover the cases: two open with a location, one completed with a location
        // and one open without, so only the first two should become markers.
        addMission("Post office", new LatLng(48.85, 2.35), false);
        addMission("Gym", new LatLng(48.86, 2.34), false);
        addMission("Old errand", new LatLng(48.87, 2.33), true);
        addMission("Read", null, false);
        MainActivity activity = start();

        // Selecting the section while the flag is still off shows the not-purchased notice and
        // leaves the section with no child fragments, so no map exists yet.
        activity.mNavigationSpinner.setSelection(4);
        settle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.itemNotPurchasedText).getVisibility());
        Fragment locked = activity.getSupportFragmentManager().findFragmentById(R.id.sectionContainer);
        assertTrue(locked.getChildFragmentManager().getFragments().isEmpty());

        // Moving to section 0 first makes the later selection of 4 a real change, since a Spinner
        // does not report reselecting the position it already holds.
        activity.mNavigationSpinner.setSelection(0);
        GoogleMap map = openMap(activity);
        assertEquals(View.GONE, activity.findViewById(R.id.itemNotPurchasedText).getVisibility());
        awaitMarkers(map, 2);
        assertEquals(new HashSet<>(Arrays.asList("Post office", "Gym")), titles(map));
        // A non-null style shows the section applied a map style.
        assertNotNull(map.getMapStyle());
    }

    @Test
    public void longPressAddsAMissionAtThatPoint() throws Exception {
        MainActivity activity = start();
        GoogleMap map = openMap(activity);
        LatLng point = new LatLng(51.5, -0.12);
        // A long press on an empty point should start the mission editor for a result, with the
        // pressed point as the 'location' extra.
        map.longClick(point);

        ShadowActivity.IntentForResult editorIntent = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MissionEditActivity.class.getName(), editorIntent.intent.getComponent().getClassName());
        assertEquals(point, editorIntent.intent.getParcelableExtra("location"));

        // The editor is built from that same intent, given a title and saved; its result code and
        // intent are then delivered to the activity as if the editor had returned.
        MissionEditActivity editor = Robolectric.buildActivity(MissionEditActivity.class, editorIntent.intent).setup().get();
        ((EditText) editor.findViewById(R.id.missionTitleEdit)).setText("Buy tea");
        editor.findViewById(R.id.actionbar_done).performClick();
        settle();
        shadowOf(activity).receiveResult(editorIntent.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());

        awaitMarkers(map, 1);
        Mission added = (Mission) map.getMarkers().get(0).getTag();
        assertEquals("Buy tea", added.getTitle());
        // LatLng compares latitude and longitude by value, so the saved coordinates must equal the
        // pressed point exactly.
        assertEquals(point, new LatLng(added.mLatitude, added.mLongitude));
    }

    @Test
    public void draggingAMarkerMovesTheMissionAndUndoMovesItBack() throws Exception {
        long id = addMission("Post office", new LatLng(48.85, 2.35), false);
        MainActivity activity = start();
        GoogleMap map = openMap(activity);
        awaitMarkers(map, 1);

        // Dragging to (48.9, 2.4) should write the new latitude to the database once settled.
        map.dragMarker(map.getMarkers().get(0), new LatLng(48.9, 2.4));
        settle();
        assertEquals(48.9, mDb.getMission(id).mLatitude, 1e-9);

        // Undo is the snackbar's action button, found through the window's decor view; after it,
        // both the stored latitude and the marker are back at (48.85, 2.35).
        activity.getWindow().getDecorView().findViewById(com.nispok.snackbar.R.id.sb__action).performClick();
        settle();
        assertEquals(48.85, mDb.getMission(id).mLatitude, 1e-9);
        assertEquals(new LatLng(48.85, 2.35), map.getMarkers().get(0).getPosition());
    }

    @Test
    public void theInfoBoxOfATappedMarkerCompletesTheMission() throws Exception {
        long id = addMission("Post office", new LatLng(48.85, 2.35), false);
        MainActivity activity = start();
        GoogleMap map = openMap(activity);
        awaitMarkers(map, 1);

        // Tapping the marker shows the info box with that mission's title; its complete button
        // marks the mission done, and since only open missions get markers, the map then empties.
        map.clickMarker(map.getMarkers().get(0));
        settle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.missionInfoBox).getVisibility());
        assertEquals("Post office", ((android.widget.TextView) activity.findViewById(R.id.missionTitleText)).getText().toString());

        activity.findViewById(R.id.completeMissionButton).performClick();
        settle();
        assertEquals(1, mDb.getMission(id).isCompleted());
        awaitMarkers(map, 0);
    }

    /** The editor's location row opens the picker; its result is saved on the mission. */
    private Mission pickLocation(long missionId, PickerAction action) throws Exception {
        MissionEditActivity editor = Robolectric.buildActivity(MissionEditActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MissionEditActivity.class)
                        .putExtra("missionId", missionId)).setup().get();
        editor.findViewById(R.id.locationSelectButton).performClick();
        // The location button's started intent is taken from the editor's shadow and used as-is to
        // build the picker.
        ShadowActivity.IntentForResult pickerIntent = shadowOf(editor).getNextStartedActivityForResult();
        LocationSelectionActivity picker = Robolectric.buildActivity(LocationSelectionActivity.class, pickerIntent.intent).setup().get();
        settle();
        // The picker's map is the R.id.map child of the fragment tagged
        // 'tag_fragment_location_selection'; mapOf waits until it is ready.
        GoogleMap map = mapOf((SupportMapFragment) picker.getSupportFragmentManager()
                .findFragmentByTag("tag_fragment_location_selection").getChildFragmentManager().findFragmentById(R.id.map));

        // The action must leave exactly one marker, and the select button must then finish the
        // picker with RESULT_OK.
        action.pick(picker, map);
        awaitMarkers(map, 1);
        picker.findViewById(R.id.selectButton).performClick();
        settle();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());

        // The picker's result goes back to the editor, and the editor's done button saves the
        // mission, which is then read back fresh from the database.
        shadowOf(editor).receiveResult(pickerIntent.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        editor.findViewById(R.id.actionbar_done).performClick();
        settle();
        return mDb.getMission(missionId);
    }

    /**
     * The one step that differs between picker tests; it may settle and assert on its own, hence
     * throws Exception.
     */
    private interface PickerAction {
        void pick(LocationSelectionActivity picker, GoogleMap map) throws Exception;
    }

    @Test
    public void aPointTappedInTheLocationPickerIsSavedOnTheMission() throws Exception {
        long id = addMission("Gym", null, false);
        // A plain tap at (40.7, -74.0) is the picked point; it must be stored exactly, with the
        // location flag set.
        Mission saved = pickLocation(id, (picker, map) -> map.click(new LatLng(40.7, -74.0)));
        assertTrue(saved.mHasLocation);
        assertEquals(new LatLng(40.7, -74.0), new LatLng(saved.mLatitude, saved.mLongitude));
    }

    /** The device's geocoder, answering what the test sets. */
    @Implements(Geocoder.class)
    public static class PlacesGeocoder {
        /**
         * Set by the test before the search; every lookup returns this same list whatever name or
         * max it is given.
         */
        static List<Address> sAddresses;

        /**
         * Answers true, so any presence check in the picker takes the geocoder path.
         */
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected void getFromLocationName(String name, int max, Geocoder.GeocodeListener listener) {
            // The listener is called synchronously on the caller's thread, so the result is in
            // place before the test's settle.
            listener.onGeocode(sAddresses);
        }
    }

    @Test
    @Config(shadows = PlacesGeocoder.class)
    public void aPlaceSearchedInTheLocationPickerIsSavedOnTheMission() throws Exception {
        long id = addMission("Museum visit", null, false);
        // One address, feature name 'Louvre' at (48.8606, 2.3376), is what every lookup returns.
        Address louvre = new Address(Locale.FRANCE);
        louvre.setFeatureName("Louvre");
        louvre.setLatitude(48.8606);
        louvre.setLongitude(2.3376);
        PlacesGeocoder.sAddresses = Arrays.asList(louvre);

        Mission saved = pickLocation(id, (picker, map) -> {
            // The search field is the view of the placeAutoCompleteFragment, itself an EditText;
            // the search IME action starts the lookup.
            EditText search = (EditText) picker.getSupportFragmentManager()
                    .findFragmentById(R.id.placeAutoCompleteFragment).getView();
            search.setText("louvre");
            search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            settle();
            // The info title showing the feature name shows the lookup result reached the picker
            // before the select button is pressed.
            assertEquals("Louvre", ((android.widget.TextView) picker.findViewById(R.id.infoTitleTextView)).getText().toString());
        });
        // The saved coordinates are the address's own, since no point was tapped.
        assertEquals(new LatLng(48.8606, 2.3376), new LatLng(saved.mLatitude, saved.mLongitude));
    }
}
