package com.talvefen.liferpgmissions;
import android.os.Handler;
import android.view.HapticFeedbackConstants;
import android.view.View;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.listeners.ActionClickListener;
import com.nispok.snackbar.listeners.EventListener;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.ocpsoft.prettytime.PrettyTime;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Mission list for one tab. It implements OnParentMissionSelected so the batch move picker started
 * in moveMissions can report the chosen parent back here.
 */
public class MissionsFragment extends Fragment
        implements BatchEnabledMissionPickerDialogFragment.OnParentMissionSelected {
    private ActionMode mActionMode;
    private MissionListCallbacks mCallbacks;
    private DatabaseAdapter mDatabaseAdapter;
    public String mSortOption;
    public RecyclerView mMissionsRecyclerView;
    public RecyclerViewMissionsAdapter mRecyclerViewMissionsAdapter;
    public ArrayList<Mission> mMissions = new ArrayList<>();
    public int mTabNumber;
    public LinearLayoutManager mLinearLayoutManager;
    public SearchView mSearchView;
    boolean mSearchViewHasFocus;
    /**
     * Stack of scroll positions as {first visible adapter position, pixel top of the first visible
     * child}. openSublevel pushes one entry each time it descends a level.
     */
    ArrayList<int[]> mNavigationPositions = new ArrayList<>();
    /**
     * Id of the mission whose children are listed. 0 stands for the top level, which is how the
     * row animation check in rescheduleMission reads it.
     */
    long mSelectedParentId;

    /**
     * Reschedules one mission, saves it off the main thread and offers undo. The new date counts
     * from midnight today, not from the old due date. For example, option 1 with reschedule 3
     * gives midnight three days from today. Options 1 to 4 add days, weeks, months or years, and 5
     * takes the next repetition. Any other option leaves the mission due at midnight today.
     */
    public void rescheduleMission(final Mission missionToReschedule, int rescheduleOption,
                                  int reschedule, final String text) {
        // Captured before any change, because undo and the animation direction both compare
        // against it.
        final long originalTime = missionToReschedule.getTimeDue();
        DateTime rescheduledDateTime = new DateTime().withTimeAtStartOfDay();
        switch (rescheduleOption) {
            case 1:
                rescheduledDateTime = rescheduledDateTime.plusDays(reschedule);
                break;
            case 2:
                rescheduledDateTime = rescheduledDateTime.plusWeeks(reschedule);
                break;
            case 3:
                rescheduledDateTime = rescheduledDateTime.plusMonths(reschedule);
                break;
            case 4:
                rescheduledDateTime = rescheduledDateTime.plusYears(reschedule);
                break;
            case 5:
                rescheduledDateTime = new DateTime(calculateNextMissionRepetition(missionToReschedule));
                break;
        }

        // Keeps the old hour and minute on the new day. Seconds stay zero because the base is
        // midnight. Hourly missions are left out, since their next repetition already carries its
        // own time.
        if (missionToReschedule.isDueAtSpecificTime() && !missionToReschedule
                .getContinuity().equals("Hourly")) {
            DateTime originalTimeDateTime = new DateTime(originalTime);
            rescheduledDateTime = rescheduledDateTime.withHourOfDay
                    (originalTimeDateTime.getHourOfDay()).withMinuteOfHour
                    (originalTimeDateTime.getMinuteOfHour());
        }

        missionToReschedule.setTimeDue(rescheduledDateTime.getMillis());
        missionToReschedule.setTimeUpdated(System.currentTimeMillis());

        final long startOfDay = new DateTime().withTimeAtStartOfDay().getMillis();
        // Rows only animate where the moved mission will drop out of the visible list. That means
        // tabs 4 and 5 at the top level, or tab 3 when the new due time is today or later.
        if (((mTabNumber == 4 || mTabNumber == 5) && mSelectedParentId == 0)
                || (mTabNumber == 3 && missionToReschedule.getTimeDue() >= startOfDay)) {
            if (missionToReschedule.getContinuity().equals("Hourly") && rescheduleOption == 5) {
                // hourly missions only animate when their next due time is after today
                if (missionToReschedule.getTimeDue() > new DateTime().withTimeAtStartOfDay().plusDays(1).getMillis()) {
                    // Direction 1 means the mission moved later and 2 means earlier or unchanged.
                    animateRow(missionToReschedule,
                            (missionToReschedule.getTimeDue() > originalTime) ? 1 : 2);
                }
            } else {
                animateRow(missionToReschedule,
                        (missionToReschedule.getTimeDue() > originalTime) ? 1 : 2);
            }
        }

        // Read after the hour and minute have been restored, so option 5 can show the exact time
        // in the snackbar.
        final long rescheduledTime = rescheduledDateTime.getMillis();

        // The database write and the reminder update run on an io thread. Everything in onNext
        // runs on the main thread.
        Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
                boolean updateSuccessful = mDatabaseAdapter.editMission
                        (missionToReschedule);
                // Reminders are only rebuilt after a successful write.
                if (updateSuccessful) {
                    Reminder.updateMissionReminders(getActivity(),
                            missionToReschedule);
                }
                subscriber.onNext(updateSuccessful);
                subscriber.onCompleted();
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Boolean>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(Boolean editSuccessful) {
                        final PrettyTime p = new PrettyTime();
                        // Relative wording is measured from midnight today rather than from now,
                        // so a new date of tomorrow reads as one day away at any hour.
                        p.setReference(new LocalDate().toDate());

                        if (mTabNumber == 0 || mTabNumber == 1 ||
                                (mTabNumber == 3 && missionToReschedule.getTimeDue() < startOfDay)) {
                            // These tabs keep the mission in place, so the current list is only
                            // re-prioritised and re-sorted.
                            updatePrioritiesForPlanView(mMissions);
                            sortList(mSortOption, null);
                            reloadAllTabsExceptCurrent();
                        } else if (mTabNumber == 4 || mTabNumber == 5
                                || (mTabNumber == 3 && missionToReschedule.getTimeDue() >= startOfDay)) {
                            // Waits 500 ms so the row animation can finish before the other tabs
                            // reload.
                            mMissionsRecyclerView.postDelayed
                                    (new Runnable() {
                                        public void run() {
                                            reloadAllTabsExceptCurrent();
                                        }
                                    }, 500);
                        } else {
                            reloadAllTabs();
                        }

                        // The exact time is shown only when option 5 produced it for a mission due
                        // at a specific time. Otherwise the date is shown at midnight.
                        Date time = (rescheduleOption == 5 &&
                                missionToReschedule.isDueAtSpecificTime()) ?
                                new Date(rescheduledTime)
                                : new DateTime(rescheduledTime).withTimeAtStartOfDay().toDate();

                        Snackbar.with(getActivity().getApplicationContext())
                                .animation(true)
                                .text((rescheduleOption == 5 &&
                                        !missionToReschedule.getContinuity().equals("Hourly")) ?
                                        String.format(getString(R.string.mission_moved_to_new_time_notification),
                                                p.format(time)) : text)
                                .actionLabel(R.string.undo)
                                .actionColor(ContextCompat.getColor(getActivity(), R.color.snackBarActionColor))
                                .eventListener(new EventListener() {
                                    @Override
                                    public void onShow(Snackbar snackbar) {
                                        // getActivity() is null once the fragment has been
                                        // detached, which can happen before the snackbar callbacks
                                        // fire.
                                        MainActivity activity = (MainActivity) getActivity();
                                        if (activity != null) {
                                            activity.incrementSnackbarCount(snackbar);
                                        }
                                    }

                                    @Override
                                    public void onDismiss(Snackbar snackbar) {

                                    }

                                    @Override
                                    public void onDismissed(Snackbar snackbar) {
                                        MainActivity activity = (MainActivity) getActivity();
                                        if (activity != null) {
                                            activity.decrementSnackbarCount();
                                        }
                                    }

                                    @Override
                                    public void onShown(Snackbar snackbar) {

                                    }
                                })
                                .actionListener(new ActionClickListener() {
                                    @Override
                                    public void onActionClicked(Snackbar snackbar) {
                                        // Undo restores only the due time, and it writes on the
                                        // main thread.
                                        missionToReschedule.setTimeDue(originalTime);
                                        mDatabaseAdapter.editMission(missionToReschedule);
                                        Reminder.updateMissionReminders(getActivity(),
                                                missionToReschedule);
                                        reloadAllTabs();
                                    }
                                }).show(getActivity()); // activity where it is displayed
                    }
                });
    }

    /**
     * Synchronous variant with no UI. It writes to the database on the calling thread and returns
     * the stored due time.
     */
    public long rescheduleMission(Mission missionToReschedule, int rescheduleOption,
                                  int reschedule) {
        DateTime rescheduledDateTime = new DateTime().withTimeAtStartOfDay();

        switch (rescheduleOption) {
            case 1:
                rescheduledDateTime = rescheduledDateTime.plusDays(reschedule);
                break;
            case 2:
                rescheduledDateTime = rescheduledDateTime.plusWeeks(reschedule);
                break;
            case 3:
                rescheduledDateTime = rescheduledDateTime.plusMonths(reschedule);
                break;
            case 4:
                rescheduledDateTime = rescheduledDateTime.plusYears(reschedule);
                break;
            case 5:
                rescheduledDateTime = new DateTime(calculateNextMissionRepetition(missionToReschedule));
                break;
        }

        // A reschedule of -1 means clear the due date, whatever the option. So this method cannot
        // express a step of one unit back.
        if (reschedule == -1) {
            missionToReschedule.setIsDueAtSpecificTime(false);
        }

        if (missionToReschedule.isDueAtSpecificTime() && !missionToReschedule
                .getContinuity().equals("Hourly")) {
            // The old due time is read before setTimeDue below overwrites it.
            DateTime originalTimeDateTime = new DateTime(missionToReschedule.getTimeDue());
            rescheduledDateTime = rescheduledDateTime.withHourOfDay
                    (originalTimeDateTime.getHourOfDay()).withMinuteOfHour
                    (originalTimeDateTime.getMinuteOfHour());
        }

        // 0 is stored for a mission with no due date, and that 0 is what gets returned.
        missionToReschedule.setTimeDue(reschedule == -1 ?
                0L : rescheduledDateTime.getMillis());
        missionToReschedule.setTimeUpdated(System.currentTimeMillis());

        mDatabaseAdapter.editMission(missionToReschedule);

        return missionToReschedule.getTimeDue();
    }

    public void openSublevel(Mission clickedMission, View view) {
        // Only missions with children open a sublevel. A click on any other mission does nothing
        // here.
        if (mDatabaseAdapter.checkMissionHasChildren(clickedMission.getId(), true)) {
            view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            mCallbacks.showFAB();
            mRecyclerViewMissionsAdapter.setExpandedRow(-1);
            mSelectedParentId = clickedMission.getId();
            clearSearchQuery();
            if (mSearchViewHasFocus) {
                // Posted so the list clear and query reset run after the current event. The false
                // argument keeps the empty query from being submitted.
                mMissionsRecyclerView.post
                        (new Runnable() {
                            public void run() {
                                mMissions.clear();
                                mRecyclerViewMissionsAdapter.notifyDataSetChanged();
                                mSearchView.setQuery("", false);
                            }
                        });
            }

            // The clicked row is on screen, so child 0 exists. The pair is pushed so the scroll
            // position can be restored when navigating back.
            int[] currentPosition = {mLinearLayoutManager.findFirstVisibleItemPosition(),
                    mLinearLayoutManager.getChildAt(0).getTop()};
            mNavigationPositions.add(currentPosition);
            loadMissions(1);
        }
    }

    /**
     * Lets the user pick one date for every selected mission. The picker opens on today, or on
     * tomorrow in tab 5.
     */
    public void showSetDateDialog(final ArrayList<Mission> selectedMissions) {
        Calendar now = Calendar.getInstance();
        if (mTabNumber == 5) {
            now.add(Calendar.DAY_OF_YEAR, 1);
        }

        int initialYear = now.get(Calendar.YEAR);
        int initialMonth = now.get(Calendar.MONTH);
        int initialDay = now.get(Calendar.DAY_OF_MONTH);

        // Index-aligned with selectedMissions and captured before the dialog opens, so undo
        // restores each mission's own old date.
        final long[] originalMissionDueDates = new long[selectedMissions.size()];

        for (int j = 0; j < selectedMissions.size(); j++) {
            originalMissionDueDates[j] = selectedMissions.get(j).getTimeDue();
        }

        DatePickerDialog.newInstance(
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePickerDialog dialog,
                                          int year, int monthOfYear, int dayOfMonth) {

                        mActionMode.finish();
                        Calendar calendar = Calendar.getInstance();
                        // monthOfYear is zero-based, like Calendar.MONTH. The time of day stays at
                        // the current time, but withTimeAtStartOfDay below drops it for each
                        // mission.
                        calendar.set(year, monthOfYear, dayOfMonth);
                        long chosenDate = calendar.getTimeInMillis();

                        for (Mission mission : selectedMissions) {
                            DateTime chosenTime = new DateTime(chosenDate)
                                    .withTimeAtStartOfDay();
                            // Missions due at a specific time keep their hour and minute on the
                            // new day.
                            if (mission.isDueAtSpecificTime()) {
                                DateTime dueTime = new DateTime(mission.getTimeDue());
                                chosenTime = chosenTime.withHourOfDay(dueTime.getHourOfDay()).
                                        withMinuteOfHour(dueTime.getMinuteOfHour());
                            }
                            // A chosen date at or before the epoch stores 0, meaning no due date.
                            if (chosenDate > 0) {
                                mission.setTimeDue(chosenTime.getMillis());
                            } else {
                                mission.setTimeDue(0L);
                            }
                            mission.setTimeUpdated(System.currentTimeMillis());

                            mDatabaseAdapter.editMission(mission);
                        }

                        if (mTabNumber == 0 || mTabNumber == 1 ||
                                (mTabNumber == 3 && chosenDate < new DateTime()
                                        .withTimeAtStartOfDay().getMillis())) {
                            updatePrioritiesForPlanView(mMissions);
                            sortList(mSortOption, null);
                            reloadAllTabsExceptCurrent();
                        } else if (mTabNumber == 4 || mTabNumber == 5
                                || (mTabNumber == 3 && chosenDate >= new DateTime()
                                .withTimeAtStartOfDay().getMillis())) {
                            // Each row animates in the direction of its own change, 1 for later
                            // and 2 for earlier or unchanged.
                            for (int k = 0; k < selectedMissions.size(); k++) {
                                batchAnimateRow(selectedMissions.get(k),
                                        selectedMissions.get(k).getTimeDue() > originalMissionDueDates[k] ? 1 : 2);
                            }

                            mMissionsRecyclerView.postDelayed
                                    (new Runnable() {
                                        public void run() {
                                            // Runs after the 500 ms animation and removes the
                                            // animator that batchAnimateRow uses, so later list
                                            // updates are not animated.
                                            mMissionsRecyclerView.setItemAnimator(null);
                                            mRecyclerViewMissionsAdapter.setExpandedRow(-1);
                                        }
                                    }, 500);

                            reloadAllTabsExceptCurrent();
                        } else {
                            reloadAllTabs();
                        }

                        Snackbar.with(getActivity())
                                .animation(true)
                                .eventListener(new EventListener() {
                                    @Override
                                    public void onShow(Snackbar snackbar) {
                                        ((MainActivity) getActivity()).showFABwithSnackbar
                                                (snackbar.getHeight());
                                    }

                                    @Override
                                    public void onDismiss(Snackbar snackbar) {

                                    }

                                    @Override
                                    public void onDismissed(Snackbar snackbar) {
                                        ((MainActivity) getActivity()).showFABwithSnackbar(0);
                                        // Reminders are rebuilt only once the snackbar is gone.
                                        // They follow whatever due time each mission holds at that
                                        // point, including one restored by undo.
                                        for (Mission selectedMission : selectedMissions) {
                                            if (selectedMission.hasReminders()) {
                                                Reminder.updateMissionReminders(getActivity(),
                                                        selectedMission);
                                            }
                                        }
                                    }

                                    @Override
                                    public void onShown(Snackbar snackbar) {

                                    }
                                })
                                .text(String.format(getString(R.string.rescheduled_multiple_missions_notification), selectedMissions.size()))
                                .actionLabel(R.string.undo)
                                .actionColor(ContextCompat.getColor(getActivity(), R.color.snackBarActionColor))
                                .actionListener(new ActionClickListener() {
                                    @Override
                                    public void onActionClicked(Snackbar snackbar) {
                                        // Undo restores only the due times.
                                        for (int i = 0; i < selectedMissions.size(); i++) {
                                            Mission mission = selectedMissions.get(i);
                                            mission.setTimeDue(originalMissionDueDates[i]);
                                            mDatabaseAdapter.editMission(mission);
                                        }
                                        reloadAllTabs();
                                    }
                                }).show(getActivity());
                    }
                },
                initialYear, initialMonth, initialDay
        )
                .show(getActivity().getSupportFragmentManager(),
                        "set_date_picker");
    }

    public void setMissionSkills(long[] selectedMissionIds) {
        BatchSetSkillsDialogFragment.newInstance(selectedMissionIds)
                .show(getParentFragmentManager(), "batch_set_skills_dialog_fragment");
    }

    public void setMissionDuration(long selectedId) {
        DurationDialogFragment.newInstance(selectedId).show
                (getParentFragmentManager(), "duration_dialog_fragment");
    }

    public void setMissionReward(long selectedMissionId) {
        RewardPointsDialogFragment.newInstance(selectedMissionId).show
                (getParentFragmentManager(), "reward_dialog_fragment");
    }

    public void setMissionRepetition(Long id) {
        RepetitionFragment.newInstance(id).show
                (getParentFragmentManager(), "repetition_dialog_fragment");
    }

    public void moveMissions(long[] selectedIds) {
        BatchEnabledMissionPickerDialogFragment fragment = BatchEnabledMissionPickerDialogFragment
                .newInstance(selectedIds);
        // Request code 1. The picker reports back through OnParentMissionSelected on this
        // fragment.
        fragment.setTargetFragment(this, 1);
        fragment.show(getParentFragmentManager(), "batch_move_dialog_fragment");
    }

    /**
     * Batch form of rescheduling. Each mission goes through the synchronous rescheduleMission,
     * then one list update and one snackbar with undo follow.
     */
    public void rescheduleMissions(final ArrayList<Mission> selectedMissions, int rescheduleBy, int amount) {
        if (mActionMode != null) {
            mActionMode.finish();
        }

        final long[] originalMissionDueDates = new long[selectedMissions.size()];
        // Kept because an amount of -1 clears isDueAtSpecificTime, and undo has to restore it.
        final boolean[] isDueAtSpecificTime = new boolean[selectedMissions.size()];
        final long[] rescheduledTimes = new long[selectedMissions.size()];

        FragmentActivity context = getActivity();

        for (int j = 0; j < selectedMissions.size(); j++) {
            originalMissionDueDates[j] = selectedMissions.get(j).getTimeDue();
            isDueAtSpecificTime[j] = selectedMissions.get(j).isDueAtSpecificTime();
            // Pending notifications are cleared before any due time changes.
            NotificationDeletedReceiver.clearNotificationsForMission(context, (selectedMissions.get(j).getId()));
        }

        // Stays 0 when the list is empty or every mission was cleared with -1.
        long latestRescheduledTime = 0;

        for (int k = 0; k < selectedMissions.size(); k++) {
            rescheduledTimes[k] = rescheduleMission(selectedMissions.get(k), rescheduleBy, amount);
            if (rescheduledTimes[k] > latestRescheduledTime) {
                latestRescheduledTime = rescheduledTimes[k];
            }
        }

        if (mTabNumber == 0 || mTabNumber == 1 ||
                (mTabNumber == 3 && latestRescheduledTime != 0
                        && latestRescheduledTime < new DateTime().withTimeAtStartOfDay().getMillis())) {
            updatePrioritiesForPlanView(mMissions);
            sortList(mSortOption, null);
            reloadAllTabsExceptCurrent();
        } else if (mTabNumber == 4 || mTabNumber == 5 ||
                (mTabNumber == 3 && latestRescheduledTime == 0)
                || latestRescheduledTime >= new DateTime().withTimeAtStartOfDay().getMillis()) {
            for (int k = 0; k < selectedMissions.size(); k++) {
                Mission currentMission = selectedMissions.get(k);
                findPositionById(currentMission.getId());
                // Hourly missions moved to their next repetition only animate when the new time
                // falls after today, matching the single-mission method.
                if (!currentMission.getContinuity().equals("Hourly") || rescheduleBy != 5) {
                    batchAnimateRow(selectedMissions.get(k),
                            selectedMissions.get(k).getTimeDue() > originalMissionDueDates[k] ? 1 : 2);
                } else if (rescheduledTimes[k] > new DateTime().withTimeAtStartOfDay().plusDays(1).getMillis()) {
                    batchAnimateRow(selectedMissions.get(k),
                            selectedMissions.get(k).getTimeDue() > originalMissionDueDates[k] ? 1 : 2);
                }
            }

            mMissionsRecyclerView.postDelayed
                    (new Runnable() {
                        public void run() {
                            mMissionsRecyclerView.setItemAnimator(null);
                            mRecyclerViewMissionsAdapter.setExpandedRow(-1);
                        }
                    }, 500);

            // Other tabs reload after the same 500 ms delay, so the row animations finish first.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    reloadAllTabsExceptCurrent();
                }
            }, 500);
        } else {
            reloadAllTabs();
        }

        Snackbar.with(getActivity())
                .animation(true)
                .eventListener(new EventListener() {
                    @Override
                    public void onShow(Snackbar snackbar) {
                        ((MainActivity) getActivity()).incrementSnackbarCount(snackbar);
                    }

                    @Override
                    public void onDismiss(Snackbar snackbar) {

                    }

                    @Override
                    public void onDismissed(Snackbar snackbar) {
                        ((MainActivity) getActivity()).decrementSnackbarCount();
                        // Reminders are rebuilt on dismissal, not when the edit happens.
                        for (Mission selectedMission : selectedMissions) {
                            if (selectedMission.hasReminders()) {
                                Reminder.updateMissionReminders(getActivity(),
                                        selectedMission);
                            }
                        }
                    }

                    @Override
                    public void onShown(Snackbar snackbar) {

                    }
                })
                .text(String.format(getString(R.string.rescheduled_multiple_missions_notification), selectedMissions.size()))
                .actionLabel(R.string.undo)
                .actionColor(ContextCompat.getColor(getActivity(), R.color.snackBarActionColor))
                .actionListener(new ActionClickListener() {
                    @Override
                    public void onActionClicked(Snackbar snackbar) {
                        for (int i = 0; i < selectedMissions.size(); i++) {
                            Mission mission = selectedMissions.get(i);
                            mission.setTimeDue(originalMissionDueDates[i]);
                            // Undo only sets the flag back to true and never clears it.
                            if (isDueAtSpecificTime[i]) {
                                mission.setIsDueAtSpecificTime(true);
                            }
                            mDatabaseAdapter.editMission(mission);
                        }
                        reloadAllTabs();
                    }
                }).show(getActivity());
    }
}
