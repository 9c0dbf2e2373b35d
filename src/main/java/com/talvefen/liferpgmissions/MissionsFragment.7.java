package com.talvefen.liferpgmissions;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.support.PersistableBundleCompat;
import com.google.android.gms.maps.model.LatLng;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.listeners.ActionClickListener;
import com.nispok.snackbar.listeners.EventListener;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.ocpsoft.prettytime.PrettyTime;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class MissionsFragment extends Fragment implements BatchEnabledMissionPickerDialogFragment.OnParentMissionSelected {
    private String TAG = MissionsFragment.class.getSimpleName();

    public static String[] TAB_LISTING = {"Plan", "All", "Next", "Overdue", "Today", "Tomorrow" };
    private TextView mMissionListHeaderSortText;
    public String mSortOption;
    public int mTabNumber;
    private long mSelectedMissionId;
    private ActionMode mActionMode;
    long mSelectedParentId;

    private MissionListCallbacks mCallbacks;
    private boolean mViewDueTodayFilter;
    private boolean mViewTomorrowFilter;

    public ArrayList<Mission> mMissions = new ArrayList<>();
    public RecyclerView mMissionsRecyclerView;
    public RecyclerViewMissionsAdapter mRecyclerViewMissionsAdapter;

    HashMap<String, MenuItem> mSortOptionsCheckboxes = new HashMap<>();

    SharedPreferences mSharedPreferences;
    private DatabaseAdapter mDatabaseAdapter;

    SlideInOutLeftAnimator mSlideOutLeftAnimator;
    SlideInOutRightAnimator mSlideOutRightAnimator;

    public SearchView mSearchView;
    private MenuItem mSearchMenuItem;
    boolean mIsSearchViewExpanded = false;
    boolean mSearchViewHasFocus;

    /**
     * Priority and manual order hide the header. Any other key not matched below leaves the header
     * visible with its previous text, because a zero resource id skips setText.
     */
    private void updateSortHeader(){
        mMissionListHeaderSortText.setVisibility(View.VISIBLE);
        int sortTextResId = 0;
        switch (mSortOption){
            case "priority":
                mMissionListHeaderSortText.setVisibility(View.GONE);
                break;
            case "shuffle":
                sortTextResId = R.string.sort_description_shuffle;
                break;
            case "sortByFearDesc":
                sortTextResId = R.string.sort_description_most_fear;
                break;
            case "sortByFearAsc":
                sortTextResId = R.string.sort_description_least_fear;
                break;
            case "sortByRewardDesc":
                sortTextResId = R.string.sort_description_most_reward;
                break;
            case "sortByRewardAsc":
                sortTextResId = R.string.sort_description_least_reward;
                break;
            case "sortByManualOrder":
                mMissionListHeaderSortText.setVisibility(View.GONE);
                break;
            case "durationAsc":
                sortTextResId = R.string.sort_by_duration_asc;
                break;
            case "dueDateEarlier":
                sortTextResId = R.string.sort_description_due_date_earlier;
                break;
            case "urgency":
                sortTextResId = R.string.sort_description_urgency_most;
                break;
            case "urgencyAsc":
                sortTextResId = R.string.sort_description_urgency_least;
                break;
            case "difficulty":
                sortTextResId = R.string.sort_description_difficulty_easiest;
                break;
            case " difficultyDesc":
                sortTextResId = R.string.sort_description_difficulty_hardest;
                break;
            case "xpAsc":
                sortTextResId = R.string.sort_description_xp_lowest;
                break;
            case "xp":
                sortTextResId = R.string.sort_description_xp_highest;
                break;
            case "durationDesc":
                sortTextResId = R.string.sort_by_duration_desc;
                break;
            case "dueDate":
                sortTextResId = R.string.sort_description_due_date_later;
                break;
            case "timeCreated":
                sortTextResId = R.string.sort_description_added_recently;
                break;
            case "timeCreatedEarlier":
                sortTextResId = R.string.sort_description_added_earlier;
                break;
            case "lastWorkedOn":
                sortTextResId = R.string.last_worked_on;
                break;
            case "lastWorkedOnAsc":
                sortTextResId = R.string.earlier_worked_on;
                break;
            case "timeCompleted":
                sortTextResId = R.string.sort_description_completed_recently;
                break;
            case "timeCompletedEarlier":
                sortTextResId = R.string.sort_description_completed_earlier;
                break;
            case "timeUpdated":
                sortTextResId = R.string.sort_description_updated_recently;
                break;
            case "timeUpdatedEarlier":
                sortTextResId = R.string.sort_description_updated_earlier;
                break;
            case "name":
                sortTextResId = R.string.sort_description_alphabetical;
                break;
            case "nameDesc":
                sortTextResId = R.string.sort_description_alphabetical_reverse;
                break;
        }
        if(sortTextResId > 0){
            mMissionListHeaderSortText.setText(sortTextResId);
        }
    }

    /**
     * Acts like a radio group: only the given item ends up checked. If the item is not in the map,
     * every checkbox is cleared.
     */
    private void selectSortOption(MenuItem item) {
        if (mSortOptionsCheckboxes != null) {
            for (HashMap.Entry<String, MenuItem> entry : mSortOptionsCheckboxes.entrySet()) {
                MenuItem menuItem = entry.getValue();
                if (menuItem != item && menuItem.isChecked()) {
                    menuItem.setChecked(false);
                }else if(menuItem == item && !menuItem.isChecked()){
                    menuItem.setChecked(true);
                }
            }
        }
    }

    /**
     * Sort choices are stored per tab under "sortOption" plus the tab name, e.g. tab 4 uses
     * "sortOptionToday". commit() writes synchronously, so the value is on disk before this
     * returns.
     */
    private void saveSortOption() {
        SharedPreferences.Editor sharedPreferencesEditor = mSharedPreferences.edit();
        sharedPreferencesEditor.putString("sortOption" + TAB_LISTING[mTabNumber], mSortOption);
        sharedPreferencesEditor.commit();
    }

    /**
     * Request code 1 is the one onActivityResult reacts to. The Today filter takes precedence over
     * the Tomorrow filter.
     */
    public void addMission(LatLng location) {
        Intent intent = new Intent(getActivity(), MissionEditActivity.class);
        if (mSelectedParentId > 0) {
            intent.putExtra("activeParentId", mSelectedParentId);
        }
        if (mViewDueTodayFilter) {
            intent.putExtra("viewingDueToday", true);
        } else if (mViewTomorrowFilter) {
            intent.putExtra("viewingDueTomorrow", true);
        }
        if (location != null) {
            intent.putExtra("location", location);
        }
        startActivityForResult(intent, 1);
        overrideTransition();
    }

    private void overrideTransition() {
        getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.fade_out);
    }

    /**
     * Both bounds are inclusive, e.g. randInt(1, 3) returns 1, 2 or 3. max - min + 1 must be
     * positive and fit in an int, or nextInt throws.
     */
    public static int randInt(int min, int max) {

        // NOTE: Usually this should be a field rather than a method
        // variable so that it is not re-seeded every call.
        Random rand = new Random();

        // nextInt is normally exclusive of the top value,
        // so add 1 to make it inclusive
        int randomNum = rand.nextInt((max - min) + 1) + min;

        return randomNum;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result code 2: the mission was completed in the editor
        if (requestCode == 1 && (resultCode == Activity.RESULT_OK || resultCode == 2)) {
            Log.e(TAG, "onActivityResult: SearchView has focus: " + mSearchViewHasFocus);
            Log.e(TAG, "onActivityResult: SearchView expanded: " + mIsSearchViewExpanded);
            Log.e(TAG, "Mission Edited");
            boolean wereTopViewsExpanded = ((MainActivity) mCallbacks).mWereTopViewsExpanded;
            Log.e(TAG, "mWereTopViewsExpanded: " + wereTopViewsExpanded);
            if (mIsSearchViewExpanded) {
                Log.e(TAG, "ATTEMPTING TO COLLAPSE SEARCHVIEW");
                MenuItemCompat.collapseActionView(mSearchMenuItem);
            }
            // wasCompleted defaults to true, so a result without that extra never awards points.
            // Points are added only on the change from not completed to completed.
            if (resultCode == 2 && data != null) {
                boolean isCompleted = data.getBooleanExtra("is_completed", false);
                boolean wasCompleted = data.getBooleanExtra("was_completed", true);
                int rewardPoints = data.getIntExtra("reward_points", 0);
                if (isCompleted && !wasCompleted && rewardPoints > 0) {
                    int totalRewardPoints = ((MainActivity) getActivity()).mProgressFragment.mRewardPoints + rewardPoints;
                    mDatabaseAdapter.setProfileInt("rewardPoints", totalRewardPoints);
                }
            }
            // The query is read before reloadAllTabs, which rebuilds the list under the same
            // query.
            String searchQuery = "";
            if (mSearchView != null) {
                loadProgress();
                searchQuery = mSearchView.getQuery().toString();
            }
            reloadAllTabs();
            if (searchQuery != null && StringUtils.isNotBlank(searchQuery)) {
                // After the reload, the ancestor flags are cleared and the adapter refreshed 500
                // ms later, so each row's ancestors are checked again against the new data.
                mMissionsRecyclerView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        for (Mission m : mMissions) {
                            m.setWasCheckedForAncestors(false);
                        }
                        mRecyclerViewMissionsAdapter.notifyDataSetChanged();
                    }
                }, 500);
            }
            // Tab 2 is the "Next" tab
            if (resultCode == 2 || (mTabNumber == 2 && mSelectedParentId == 0)) {
                mRecyclerViewMissionsAdapter.setExpandedRow(-1);
                if (mActionMode != null) {
                    mActionMode.finish();
                }
            }
            cancelActionMode();
            ((MainActivity) getActivity()).updateMap(false);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void updateActionMode() {
        String subtitle;
        String title;
        // Missions with children show "Mission:" instead of an XP total. The XP or "Mission:" text
        // goes in the title slot and the mission title in the subtitle.
        if (mActionMode != null && mSelectedMissionId != 0) {
            Mission mission = mDatabaseAdapter.getMission(mSelectedMissionId);
            boolean hasChildren = mDatabaseAdapter.checkMissionHasChildren(mission.getId(), false);
            title = mission.getTitle();
            if (hasChildren) {
                subtitle = "Mission:";
            } else {
                subtitle = NumberFormat.getInstance(Locale.getDefault()).format(mission.getXP()) + " XP";
            }
            mActionMode.setTitle(subtitle);
            mActionMode.setSubtitle(title);
        }
    }

    public void editMission(long missionId) {
        Intent intent = new Intent(getActivity(), MissionEditActivity.class);
        intent.putExtra("missionId", missionId);

        if (mViewDueTodayFilter) {
            intent.putExtra("viewingDueToday", true);
        } else if (mViewTomorrowFilter) {
            intent.putExtra("viewingDueTomorrow", true);
        }
        startActivityForResult(intent, 1);
        overrideTransition();
    }

    /**
     * Rows on screen are returned as attached children. Rows off screen get a new, detached view
     * from the adapter. Example: first visible 10 with 5 children covers 10..14, and pos 12 maps
     * to child 2.
     */
    public View getViewByPosition(int pos, ListView listView) {
        final int firstListItemPosition = listView.getFirstVisiblePosition();
        final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

        if (pos < firstListItemPosition || pos > lastListItemPosition) {
            return listView.getAdapter().getView(pos, null, listView);
        } else {
            final int childIndex = pos - firstListItemPosition;
            return listView.getChildAt(childIndex);
        }
    }

    /**
     * The mission must be in mMissions, because its position is removed directly. The slide
     * animator is cleared after 500 ms so later list changes are not animated as slides.
     */
    public void animateRow(Mission mission, int direction) {
        int position = findPositionById(mission.getId());
        mMissionsRecyclerView.setItemAnimator((direction == 1) ? mSlideOutRightAnimator : mSlideOutLeftAnimator);
        mMissions.remove(position);
        mRecyclerViewMissionsAdapter.notifyItemRemoved(position);
        mMissionsRecyclerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                mMissionsRecyclerView.setItemAnimator(null);
                mRecyclerViewMissionsAdapter.setExpandedRow(-1);
            }
        }, 500);
    }

    /**
     * Unlike animateRow, this leaves the slide animator installed so several removals in a batch
     * all animate.
     */
    public void batchAnimateRow(Mission mission, int direction) {
        int position = findPositionById(mission.getId());
        mMissionsRecyclerView.setItemAnimator((direction == 1) ? mSlideOutRightAnimator : mSlideOutLeftAnimator);
        mMissions.remove(position);
        mRecyclerViewMissionsAdapter.notifyItemRemoved(position);
    }

    public void rescheduleMission(Mission missionToReschedule, long newTimeDue, String snackBarMessage) {
        boolean isDueAtSpecificTime = false;
        long originalTimeDue = missionToReschedule.getTimeDue();
        // The new due time is cut to midnight of its day. Timed missions then get the original
        // hour and minute back, e.g. originally due at 14:30, moved to another day, now due that
        // day at 14:30 with seconds dropped.
        DateTime newTimeDueDateTime = new DateTime(newTimeDue).withTimeAtStartOfDay();
        if (missionToReschedule.isDueAtSpecificTime()) {
            DateTime originalDateTime = new DateTime(originalTimeDue);
            newTimeDueDateTime = newTimeDueDateTime.withHourOfDay(originalDateTime.getHourOfDay()).withMinuteOfHour(originalDateTime.getMinuteOfHour());
        }
        PrettyTime prettyTime = new PrettyTime();
        // Timed missions are described relative to now. Date-only missions are described relative
        // to midnight today, so a due date of today does not read as hours ago.
        Date referenceDate = missionToReschedule.isDueAtSpecificTime() ? new DateTime().toDate() : new LocalDate().toDate();
        prettyTime.setReference(referenceDate);
        String deadlinePretty = prettyTime.format(newTimeDueDateTime.toDate());
        if (newTimeDue > 0) {
            missionToReschedule.setTimeDue(newTimeDueDateTime.getMillis());
        } else {
            // A non-positive new time clears the due date. The specific-time flag is remembered
            // only in this case, so undo can restore it.
            isDueAtSpecificTime = missionToReschedule.isDueAtSpecificTime();
            missionToReschedule.setIsDueAtSpecificTime(false);
            missionToReschedule.setTimeDue(0L);
        }
        missionToReschedule.setTimeUpdated(System.currentTimeMillis());
        long millisMidnightToday = new DateTime().withTimeAtStartOfDay().getMillis();
        // Tabs: 3 = Overdue, 4 = Today, 5 = Tomorrow
        if (((mTabNumber == 4 || mTabNumber == 5) && mSelectedParentId == 0)
                || (mTabNumber == 3
                && (missionToReschedule.getTimeDue() == 0 || missionToReschedule.getTimeDue() >= millisMidnightToday))) {
            animateRow(missionToReschedule, (missionToReschedule.getTimeDue() > originalTimeDue) ? 1 : 2);
        }
        boolean finalIsDueAtSpecificTime = isDueAtSpecificTime;
        Observable.create(new Observable.OnSubscribe<ArrayList<Reminder>>() {
            @Override
            public void call(Subscriber<? super ArrayList<Reminder>> subscriber) {
                // Reminders are read before editMission replaces them, so undo can rebuild them
                // from this list. Reminders are rescheduled only if the edit succeeded.
                ArrayList<Reminder> reminders = mDatabaseAdapter.getReminders(1, missionToReschedule.getId());
                if (mDatabaseAdapter.editMission(missionToReschedule)) {
                    Reminder.updateMissionReminders(getActivity(), missionToReschedule);
                }
                subscriber.onNext(reminders);
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<ArrayList<Reminder>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(final ArrayList<Reminder> reminders) {
                        // Tabs: 0 = Plan, 1 = All, 3 = Overdue, 4 = Today, 5 = Tomorrow
                        if (mTabNumber == 0 || mTabNumber == 1
                                || (mTabNumber == 3
                                && missionToReschedule.getTimeDue() != 0 && missionToReschedule.getTimeDue() < millisMidnightToday)) {
                            updatePrioritiesForPlanView(mMissions);
                            sortList(mSortOption, null);
                            reloadAllTabsExceptCurrent();
                        } else if (mTabNumber == 4 || mTabNumber == 5
                                || (mTabNumber == 3 && missionToReschedule.getTimeDue() == 0)
                                || missionToReschedule.getTimeDue() >= millisMidnightToday) {
                            // The row was already animated out here, so only the other tabs are
                            // reloaded, after a short delay.
                            mMissionsRecyclerView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    reloadAllTabsExceptCurrent();
                                }
                            }, 200);
                        } else reloadAllTabs();
                        Snackbar snackbar = Snackbar.with(getActivity().getApplicationContext())
                                .animation(true)
                                .text(snackBarMessage != null ? snackBarMessage :
                                        String.format(getString(R.string.mission_moved_to_new_time_notification), deadlinePretty))
                                .actionLabel(R.string.undo)
                                .actionColor(ContextCompat.getColor(getActivity(), R.color.snackBarActionColor))
                                .eventListener(new EventListener() {
                                    @Override
                                    public void onShow(Snackbar snackbar) {
                                        // getActivity() is null once the fragment is detached,
                                        // which can happen before the snackbar shows or closes.
                                        // Each show is paired with one decrement on dismissal.
                                        MainActivity mainActivity = ((MainActivity) getActivity());
                                        if (mainActivity != null) {
                                            mainActivity.incrementSnackbarCount(snackbar);
                                        }
                                    }

                                    @Override
                                    public void onShown(Snackbar snackbar) {
                                    }

                                    @Override
                                    public void onDismiss(Snackbar snackbar) {
                                    }

                                    @Override
                                    public void onDismissed(Snackbar snackbar) {
                                        MainActivity mainActivity = ((MainActivity) getActivity());
                                        if (mainActivity != null) {
                                            mainActivity.decrementSnackbarCount();
                                        }
                                    }
                                }).actionListener(new ActionClickListener() {
                                    @Override
                                    public void onActionClicked(Snackbar snackbar) {
                                        // The flag is set back only if the reschedule cleared it.
                                        if (finalIsDueAtSpecificTime) {
                                            missionToReschedule.setIsDueAtSpecificTime(true);
                                        }
                                        long timeDue = missionToReschedule.getTimeDue();
                                        missionToReschedule.setTimeDue(originalTimeDue);
                                        mDatabaseAdapter.editMission(missionToReschedule);
                                        // If the reschedule had removed the due date, there was
                                        // nothing for updateMissionReminders to work from, so each
                                        // saved reminder is rescheduled against the restored due
                                        // time and saved again with its new job id.
                                        if (timeDue == 0) {
                                            if (originalTimeDue > 0) {
                                                for (Reminder reminder : reminders) {
                                                    long newScheduledReminderOffset = Reminder.getExactOffset(
                                                            getActivity(),
                                                            missionToReschedule.getTimeDue(),
                                                            missionToReschedule.isDueAtSpecificTime(),
                                                            reminder
                                                    );
                                                    PersistableBundleCompat extras = new PersistableBundleCompat();
                                                    extras.putLong("missionId", missionToReschedule.getId());
                                                    // With setUpdateCurrent(false), jobs already pending
                                                    // under the same tag are kept alongside this one, so
                                                    // each reminder gets its own job.
                                                    int jobId = new JobRequest.Builder("job_reminder_tag")
                                                            .setExtras(extras)
                                                            .setExact(newScheduledReminderOffset)
                                                            .setUpdateCurrent(false)
                                                            .build()
                                                            .schedule();
                                                    Log.e("MissionFragment", "Reminder: in " + newScheduledReminderOffset + ", job ID: " + jobId);
                                                    mDatabaseAdapter.saveReminder(1,
                                                            missionToReschedule.getId(),
                                                            reminder.getAmount(),
                                                            reminder.getUnits(),
                                                            jobId);
                                                }
                                            }
                                        } else {
                                            // The mission still had a due date, so the standard
                                            // update recomputes its reminders for the restored
                                            // time.
                                            Reminder.updateMissionReminders(getActivity(), missionToReschedule);
                                        }
                                        reloadAllTabs();
                                    }
                                });
                        snackbar.show(getActivity());
                    }
                });
    }
}
