package com.talvefen.liferpgmissions;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.listeners.ActionClickListener;
import com.nispok.snackbar.listeners.EventListener;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import org.joda.time.DateTime;

/**
 * MissionsFragment for listing the missions of the selected parent mission.
 */
public class MissionsFragment extends Fragment implements
        BatchEnabledMissionPickerDialogFragment.OnParentMissionSelected {

    private String TAG = "MissionsFragment";

    // Adapters
    private DatabaseAdapter mDatabaseAdapter;
    public RecyclerViewMissionsAdapter mRecyclerViewMissionsAdapter;

    // Data
    public ArrayList<Mission> mMissions = new ArrayList<>(); // this list is the one populated at any given instant
    private ArrayList<Mission> mFilterArrayList;  // missions matching a search query

    // View selectors for the different scenarios
    public int mTabNumber;
    public boolean mViewCompletedFilter;

    // Views
    public RecyclerView mMissionsRecyclerView;
    public LinearLayoutManager mLinearLayoutManager;

    protected String mLastParentMissionDescription;
    ArrayList<int[]> mNavigationPositions = new ArrayList<>();

    public String mSortOption;
    public String mSelectedSkill;
    private boolean mViewDueTodayFilter;
    long mFocusedMissionId = 0;
    int mTop;
    int mScrollPos;
    private ActionMode mActionMode;

    long mSelectedParentId;
    boolean mIsSearchViewExpanded = false;


    /**
     * Moves every mission in ids under parentId and offers an undo. Parent 0 means top level. The
     * old parent and old update time of each mission are kept at the same index as its id, so the
     * undo can restore both exactly.
     */
    @Override
    public void onParentMissionSelected(long parentId, final long[] ids) {

        cancelActionMode();

        // Filled before any edit is written; the undo listener reads these arrays after this
        // method has returned.
        final long[] originalIds = new long[ids.length];
        final long[] oldTimeUpdated = new long[ids.length];

        for (int i = 0; i < ids.length; i++) {

            final long id = ids[i];
            Mission tempMission = mDatabaseAdapter.getMission(id);

            originalIds[i] = tempMission.getParentId();
            tempMission.setParentId(parentId);
            oldTimeUpdated[i] = tempMission.getTimeUpdated();
            // The move counts as an edit, so the update time is bumped. The undo puts back the old
            // value instead of stamping a new one.
            tempMission.setTimeUpdated(System.currentTimeMillis());
            mDatabaseAdapter.editMission(tempMission);
        }

        reloadAllTabs();

        Snackbar.with(getActivity())
                .text(parentId == 0 ?
                        getString(R.string.missions_moved_to_top_level) :
                        String.format(getString(R.string.missions_moved_to_new_parent),
                                mDatabaseAdapter.getMission(parentId)))
                .animation(true)
                .eventListener(new EventListener() {
                    // Lifts the floating action button by the snackbar height while it is visible
                    // and drops it back to 0 once dismissed.
                    @Override
                    public void onShow(Snackbar snackbar) {

                        ((MainActivity) getActivity())
                                .showFABwithSnackbar(snackbar.getHeight());
                    }

                    @Override
                    public void onShown(Snackbar snackbar) {

                    }

                    @Override
                    public void onDismiss(Snackbar snackbar) {

                    }

                    @Override
                    public void onDismissed(Snackbar snackbar) {

                        ((MainActivity) getActivity()).showFABwithSnackbar(0);
                    }
                })
                .actionLabel(R.string.undo)
                .actionColor(ContextCompat.getColor(getActivity(), R.color.snackBarActionColor))
                .actionListener(new ActionClickListener() {
                    @Override
                    public void onActionClicked(Snackbar snackbar) {

                        // Each mission is read again from the database, so the undo writes over
                        // whatever is stored at that moment.
                        for (int i = 0; i < ids.length; i++) {

                            long id = ids[i];
                            Mission tempMission = mDatabaseAdapter.getMission(id);
                            tempMission.setParentId(originalIds[i]);
                            tempMission.setTimeUpdated(oldTimeUpdated[i]);
                            mDatabaseAdapter.editMission(tempMission);
                        }
                        reloadAllTabs();
                    }
                })
                .show(getActivity());
    }


    public interface MissionListCallbacks {

        void startScratchpadActivity(long missionId);

        boolean isDrawerOpen();

        void closeDrawer();

        void showFAB();

        void loadAllTabs(boolean scheduleIsDue);

        void showFABwithSnackbar(int snackbarHeight);

        void loadAllTabsExceptCurrent();

        void loadProgress();

        void jumpToPlan(Mission mission);

        void setFloatingActionButtonDefaultState();

        void toggleLayoutTop();
    }

    /**
     * Handles potential deletions from the mMissions list depending on the mode
     *
     * @param deletedMission The mission that was just deleted or completed
     */
    public int removeCompletedMissionFromList(Mission deletedMission) {

        // In the completed view a completed mission stays listed, so nothing is removed and -1 is
        // returned.
        if (!mViewCompletedFilter) {
            return removeDeletedMission(deletedMission);
        }

        return -1; // Return a negative index
    }


    /**
     * Calculates the time of the next repetition of the specified mission. If the mission is due
     * at a specific time, that time of day is kept for all but hourly missions.
     *
     * @return A long representing the mission's next time due.
     */
    public static long calculateNextMissionRepetition(Mission mission) {

        // Stays 0 only when no branch below sets it, e.g. an unknown continuity value or a weekly
        // pattern where loopDate finds no day.
        long newDate = 0;

        int hoursOfDay = 0;
        int minutesOfHour = 0;
        boolean preserveTimeOfDay = false;

        if (mission.isDueAtSpecificTime()) {

            DateTime oldDate = new DateTime(mission.getTimeDue());
            hoursOfDay = oldDate.getHourOfDay();
            minutesOfHour = oldDate.getMinuteOfHour();
            preserveTimeOfDay = true;
        }

        String continuity = mission.getContinuity();
        int interval = mission.getInterval();
        // A zero or negative interval is treated as 1.
        if (interval <= 0) {
            interval = 1;
        }

        if (!continuity.equals("Once")) { // Not once

            long timeDue = mission.getTimeDue();

            if (continuity.equals("Daily")) { // Daily

                // A due date still ahead advances from that date. E.g. due in two days with
                // interval 3 gives five days from now.
                if (timeDue > 0 && timeDue > System.currentTimeMillis()) { // Due date still in the future

                    newDate = new DateTime(timeDue).plusDays(interval).getMillis();

                } else { // Due date already passed or unset

                    // Past or unset due dates restart from the current moment rather than adding
                    // intervals to the old date.
                    if (interval > 1) {
                        newDate = new DateTime().plusDays(interval).getMillis();
                    } else if (interval == 1) {
                        if (mission.getTimeDue() <= 0) {
                            newDate = new DateTime().plusDays(1).getMillis();
                        } else {
                            // With interval 1, an overdue mission gets today and any other gets
                            // tomorrow. The time of day, if any, is reapplied below.
                            newDate = new DateTime()
                                    .plusDays(mission.daysUntilDue() < 0 ?
                                            0 : interval)
                                    .getMillis();
                        }
                    }

                }

            } else if (continuity.equals("Weekly")) { // Weekly

                int[] days = mission.getRepetitionArray();
                DateTime time;

                if (timeDue > 0) {
                    time = new DateTime(timeDue);
                } else {
                    time = new DateTime();
                }

                // Picks the next chosen weekday after the due date, or after now when unset. E.g.
                // days {1, 3} and a Monday due date give the Wednesday after it.
                if (days.length > 0) { // Has days of the week
                    Calendar calendar = Calendar.getInstance(Locale.getDefault());
                    calendar.setTimeInMillis(time.getMillis());
                    int week = calendar.get(Calendar.WEEK_OF_YEAR);

                    newDate = loopDate(days, time);

                    /* Skip the weeks of the interval once the next day falls into a later week */
                    calendar.setTimeInMillis(newDate);
                    // The interval is applied only when the next matching day falls in a later
                    // week; then interval - 1 extra weeks are skipped and the search runs again.
                    // E.g. days {5}, interval 2, due on a Friday: the result is the Friday two
                    // weeks later.
                    if (calendar.get(Calendar.WEEK_OF_YEAR) > week) {
                        if (interval > 1) {
                            newDate = loopDate(days, time.plusWeeks(interval - 1));
                        }
                    }

                } else { // No days of the week

                    if (interval > 1) {
                        time = time.plusWeeks(interval);

                        newDate = loopDate(days, time);
                    } else {
                        newDate = loopDate(days, time);
                    }
                }

            } else if (continuity.equals("Monthly")) {

                if (timeDue > 0) {

                    // Joda clamps to the last valid day, so 31 January plus one month gives the
                    // last day of February.
                    newDate = new DateTime(timeDue).plusMonths(interval).getMillis();

                } else {

                    newDate = new DateTime().plusMonths(interval).getMillis();

                }

            } else if (continuity.equals("Yearly")) {

                if (timeDue > 0) {

                    newDate = new DateTime(timeDue).plusYears(interval).getMillis();

                } else {

                    newDate = new DateTime().plusYears(interval).getMillis();

                }

            } else if (continuity.equals("Hourly")) {

                // Unlike Daily, a due time equal to now still counts as upcoming here.
                if (timeDue > 0 && timeDue >= System.currentTimeMillis()) {
                    newDate = new DateTime(timeDue).plusHours(interval).getMillis();
                } else {
                    newDate = new DateTime().plusHours(interval).getMillis();
                }
            }

            // Hourly missions keep the computed time, since restoring the old hour would cancel
            // the hours just added.
            if (preserveTimeOfDay) {
                if (!continuity.equals("Hourly")) {
                    newDate = new DateTime(newDate)
                            .withHourOfDay(hoursOfDay)
                            .withMinuteOfHour(minutesOfHour)
                            .getMillis();
                }
            }

        } else {
            // A one-time mission gets the current time rather than a future date.
            return System.currentTimeMillis();
        }

        return newDate;
    }

    /**
     * Returns the first day strictly after time, within the next seven days, whose weekday is in
     * days (0 = Sunday through 6 = Saturday). The time of day is kept. Returns 0 when days is
     * empty or holds no value from 0 to 6.
     */
    public static long loopDate(int[] days, DateTime time) {

        int dateNumber;
        for (int i = 0; i < 7; i++) {

            time = time.plusDays(1);
            dateNumber = time.toLocalDate().getDayOfWeek();

            /* Joda time numbers Sunday as 7, not 0, so we transform the Joda time
            number to match the numbers in the repetition array */
            if (dateNumber == 7) {
                dateNumber = 0;
            }

            for (int i1 = 0; i1 < days.length; i1++) {
                if (dateNumber == days[i1]) {
                    return time.getMillis();
                }
            }

        }
        return 0;
    }

    public void breakDownMission(long parentId) {

        Intent intent = new Intent(getActivity(), MissionEditActivity.class);
        intent.putExtra("activeParentId", parentId);
        if (mViewDueTodayFilter) {
            intent.putExtra("viewingDueToday", true);
        }
        startActivityForResult(intent, 1);
        overrideTransition();
    }

    /**
     * Keeps at most one mission per parent: the first in the given order that is due now or
     * overdue (daysUntilDue() <= 0) and has no children. The input order therefore decides which
     * mission of a parent is chosen.
     */
    private ArrayList<Mission> calculateNextMissions(ArrayList<Mission> missions) {

        ArrayList<Mission> nextMissions = new ArrayList<>();
        ArrayList<Long> parents = new ArrayList<>();

        for (Mission m : missions) {

            if (parents.contains(m.getParentId()) || m.daysUntilDue() > 0 ||
                    mDatabaseAdapter.checkMissionHasChildren(m.getId(), false)) {
                continue;
            }

            nextMissions.add(m);
            parents.add(m.getParentId());
        }

        return nextMissions;
    }

    /**
     * Switching parent clears the description and the saved navigation positions before reloading.
     */
    public void setParentMission(long id) {
        mSelectedParentId = id;
        mLastParentMissionDescription = "";
        mNavigationPositions.clear();
        loadMissions(1);
    }

    public String getSelectedSkill() {
        return mSelectedSkill;
    }

    /**
     * Updates a child mission's icon
     *
     * @param missionId the id of the updated mission
     * @param iconPath  the path of the updated icon mission
     */
    public void updateMissionIcon(long missionId, String iconPath) {
        // Only writes the new icon to the database; the listed copy is updated through
        // refreshIcon.
        Mission m = mDatabaseAdapter.getMission(missionId);
        m.setIconFileName(iconPath);
        mDatabaseAdapter.editMission(m);

    }


    public void refreshIcon(long id, String iconPath) {

        // Changes the in-memory mission only; nothing is written to the database here.
        for (int i = 0; i < mMissions.size(); i++) {

            Mission m = mMissions.get(i);
            if (m.getId() == id) {
                m.setIconFileName(iconPath);
                mRecyclerViewMissionsAdapter.notifyDataSetChanged();
                break;
            }
        }
    }


    /**
     * Removes an array of missions from this fragment
     *
     * @param missions an array of missions to be removed
     */
    public void removeMissions(ArrayList<Mission> missions) {

        // Only the first mission with a matching id is removed from each list.
        for (Mission deleted : missions) {

            for (int i = 0; i < mMissions.size(); i++) {
                if (deleted.getId().equals(mMissions.get(i).getId())) {
                    mMissions.remove(i);
                    break;
                }
            }

            if (mIsSearchViewExpanded) { // If search is expanded also remove this mission from the filtered items

                Log.e(TAG, "Deleting missions while SearchView expanded");

                for (int i = 0; i < mFilterArrayList.size(); i++) {
                    if (deleted.getId().equals(mFilterArrayList.get(i).getId())) {
                        mFilterArrayList.remove(i);
                        break;
                    }
                }
            }
        }

        mRecyclerViewMissionsAdapter.notifyDataSetChanged();
        updateHeaderViews();

    }


    static String formatXP(int XP) {

        // Groups digits by the default locale, e.g. 12345 gives "12,345" under US English.
        NumberFormat numberFormat = NumberFormat.getInstance(Locale.getDefault());
        return numberFormat.format(XP);
    }

    /**
     * Loads a {@link AlertDialog} used to quickly set the attributes of a mission
     *
     * @param mission the {@link Mission} to tune
     */

    public void tuneMissionParametersFromList(final Mission mission) {

        // Indexed by getMissionParameterDescriptionLevel, so the order must stay none, low,
        // medium, high, extreme (levels 0 to 4).
        final String[] missionParameterLevelDescriptions = {
                getString(R.string.none),
                getString(R.string.low),
                getString(R.string.medium),
                getString(R.string.high),
                getString(R.string.extreme)
        };

        AlertDialog.Builder zIndexBuilder = new AlertDialog.Builder(getActivity());

        View root =
                LayoutInflater.from(getActivity()).inflate(R.layout.dialog_quick_edit, null);

        final Toolbar toolbar = (Toolbar) root.findViewById(R.id.quickEditToolbar);
        toolbar.setNavigationIcon(null);

        final SeekBar difficultySeekBar =
                (SeekBar) root.findViewById(R.id.quickEditDifficultySeekBar);

        final TextView difficultyPercentageText =
                (TextView) root.findViewById(R.id.quickEditDifficultyPercentageText);

        final TextView difficultyDescriptionText =
                (TextView) root.findViewById(R.id.quickEditDifficultyDescriptionText);

        final SeekBar urgencySeekBar =
                (SeekBar) root.findViewById(R.id.quickEditUrgencySeekBar);

        final TextView urgencyPercentageText =
                (TextView) root.findViewById(R.id.quickEditUrgencyPercentageText);

        final TextView urgencyDescriptionText =
                (TextView) root.findViewById(R.id.quickEditUrgencyDescriptionText);

        final SeekBar fearSeekBar =
                (SeekBar) root.findViewById(R.id.quickEditFearSeekBar);

        final TextView fearPercentageText =
                (TextView) root.findViewById(R.id.quickEditFearPercentageText);

        final TextView fearDescriptionText =
                (TextView) root.findViewById(R.id.quickEditFearDescriptionText);

        toolbar.setTitle(mission.getTitle());
        toolbar.setSubtitle(formatXP(mission.getXP()) + " " + getString(R.string.xp_suffix));

        // Set directly because setProgress does not notify the listener when the value is
        // unchanged, e.g. a parameter already at 0.
        difficultyPercentageText.setText(mission.getDifficulty() + "%");
        urgencyPercentageText.setText(mission.getUrgency() + "%");
        fearPercentageText.setText(mission.getFear() + "%");

        difficultySeekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                        difficultyPercentageText
                                .setText(progress + "%");

                        difficultyDescriptionText.setText(missionParameterLevelDescriptions[
                                getMissionParameterDescriptionLevel(progress)
                                ]);

                        // XP is computed from all three bars. During the initial setProgress calls
                        // the later bars are not yet at the mission's values, so the subtitle is
                        // right only once the fear bar is set last.
                        int XP = Mission.setXP(difficultySeekBar.getProgress(),
                                urgencySeekBar.getProgress(),
                                fearSeekBar.getProgress());

                        toolbar.setSubtitle(formatXP(XP) + " " + getString(R.string.xp_suffix));
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });

        // The listener is attached before setProgress so that this call fills the description text
        // and subtitle.
        difficultySeekBar.setProgress(mission.getDifficulty());

        urgencySeekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                        urgencyPercentageText.setText(progress + "%");

                        urgencyDescriptionText.setText(missionParameterLevelDescriptions[
                                getMissionParameterDescriptionLevel(progress)
                                ]);

                        int XP = Mission.setXP(difficultySeekBar.getProgress(),
                                urgencySeekBar.getProgress(),
                                fearSeekBar.getProgress());

                        toolbar.setSubtitle(formatXP(XP) + " " + getString(R.string.xp_suffix));
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });

        urgencySeekBar.setProgress(mission.getUrgency());

        fearSeekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {

                        fearPercentageText.setText(progress + "%");

                        fearDescriptionText.setText(missionParameterLevelDescriptions[
                                getMissionParameterDescriptionLevel(progress)
                                ]);

                        int XP = Mission.setXP(difficultySeekBar.getProgress(),
                                urgencySeekBar.getProgress(),
                                fearSeekBar.getProgress());

                        toolbar.setSubtitle(formatXP(XP) + " " + getString(R.string.xp_suffix));
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });

        fearSeekBar.setProgress(mission.getFear());

        zIndexBuilder.setView(root);

        zIndexBuilder.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                mission.setDifficulty(difficultySeekBar.getProgress());
                mission.setUrgency(urgencySeekBar.getProgress());
                mission.setFear(fearSeekBar.getProgress());
                mission.setTimeUpdated(System.currentTimeMillis());

                mDatabaseAdapter.editMission(mission);

                if (mActionMode != null) {
                    mActionMode.finish();
                }

                // Tab 2 is fully reloaded. On other tabs the current list is re-sorted in place,
                // keeping its scroll position.
                if (mTabNumber == 2) {

                    reloadAllTabs();

                } else {

                    reloadAllTabsExceptCurrent();
                    // Recomputed in memory so the sort below uses the new values without a reload.
                    mission.updateXP();
                    mission.updatePriority();

                    // For sorts that depend on the edited values the mission may move, so the
                    // focused mission and the expanded row are cleared.
                    if (mSortOption.equals("priority") ||
                            mSortOption.equals("difficulty") ||
                            mSortOption.equals(" difficultyDesc") ||
                            mSortOption.equals("urgency") ||
                            mSortOption.equals("urgencyAsc") ||
                            mSortOption.equals("sortByFearAsc") ||
                            mSortOption.equals("sortByFearDesc")) {
                        mFocusedMissionId = 0;
                        mRecyclerViewMissionsAdapter.mExpandedRow = -1;
                    }

                    // The scroll offset is cached before sorting and restored after, so the list
                    // does not jump.
                    cacheListViewPosition();
                    sortList(mSortOption, null);
                    restoreListViewPosition();

                    Toast.makeText(getActivity(), R.string.mission_updated, Toast.LENGTH_SHORT).show();
                }

                if (mission.isCompleted() == 1) {
                    loadProgress();
                }

                updateCollectionWidgets();
                
                int position = findPositionById(mission.getId());
                int first = mLinearLayoutManager.findFirstVisibleItemPosition();
                int last = mLinearLayoutManager.findLastVisibleItemPosition();

                // Expands the edited mission only when it is on screen at its new position.
                if (position >= first && position <= last) {

                    mRecyclerViewMissionsAdapter.mExpandedRow = position;
                    mRecyclerViewMissionsAdapter.notifyDataSetChanged();
                }
            }
        });

        zIndexBuilder.setNegativeButton(R.string.cancel, null);

        zIndexBuilder.show();
    }

    private void restoreListViewPosition() {

        mLinearLayoutManager.scrollToPositionWithOffset(mScrollPos, mTop);
    }

    public void repositionMission(int pos, int action) {

        // A single mission has nowhere to move; this also keeps the get(0) below from running on
        // an empty list.
        if (mMissions.size() == 1) {
            return;
        }

        Mission temp = mMissions.get(pos);
        int adapterPosition = 0;

        // Read before the removal, while pos still refers to the old order.
        boolean isExpanded = mRecyclerViewMissionsAdapter.mExpandedRow == pos;

        mMissions.remove(pos);
        // target ends up as the mission that was first or last before the move. Nothing is
        // persisted when both already share a relative position.
        Mission target = temp;

        switch (action) {

            case 1: { // Move to top

                target = mMissions.get(0);
                mMissions.add(0, temp);
                break;
            }

            case 2: { // Move to bottom

                // Equals the new last index, since the list is one shorter after the removal.
                adapterPosition = mMissions.size();
                target = mMissions.get(mMissions.size() - 1);
                mMissions.add(temp);
                break;
            }
        }

        mRecyclerViewMissionsAdapter.notifyDataSetChanged();

        if (!temp.getRelativePosition().equals(target.getRelativePosition())) {

            applyNewRelativePosition(temp, target, adapterPosition, isExpanded);
        }
    }

    /**
     * Removes the given mission from the displayed list with an animation.
     *
     * @param deletedMission The mission to be deleted
     * @return the position the mission had in the list, or -1 if it was not found
     */

    public int removeDeletedMission(Mission deletedMission) {

        // Returns the position the mission had, or -1 if it is not listed.
        int position = findPositionById(deletedMission.getId());

        if (position == -1) {
            return -1;
        }

        // An animator is set only for this removal. It is cleared after 500 ms, together with
        // collapsing the expanded row, so later refreshes are not animated.
        mMissionsRecyclerView.setItemAnimator(new DefaultItemAnimator());

        mMissions.remove(position);
        mRecyclerViewMissionsAdapter.notifyItemRemoved(position);

        mMissionsRecyclerView.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {

                        mMissionsRecyclerView.setItemAnimator(null);
                        mRecyclerViewMissionsAdapter.setExpandedRow(-1);
                    }
                }, 500);

        return position;
    }

    /**
     * This static method returns the description level of a mission parameter given its
     * percentage.
     *
     * @param progress The progress of the parameter's seekbar.
     * @return An integer representing the level. 0: None, 1: Low, 2: Medium, 3: High, 4: Extreme
     */

    static int getMissionParameterDescriptionLevel(int progress) {

        // Ranges: 0 gives 0, 1 to 25 gives 1, 26 to 50 gives 2, 51 to 75 gives 3, 76 to 100 gives
        // 4. Anything outside 0 to 100 falls back to 0.
        if (progress == 0) {
            return 0;
        } else if (progress > 0 && progress <= 25) {
            return 1;
        } else if (progress > 25 && progress <= 50) {
            return 2;
        } else if (progress > 50 && progress <= 75) {
            return 3;
        } else if (progress > 75 && progress <= 100) {
            return 4;
        }

        return 0;
    }

}
