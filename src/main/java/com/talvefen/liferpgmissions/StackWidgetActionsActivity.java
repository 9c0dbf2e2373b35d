/*
 * Presents a transparent overlay of mission actions, opened from a home-screen stack widget or
 * from a notification, and carries out completing, failing, editing, noting and rescheduling
 * against the database. Without notification extras, onCreate shows the main options dialog, whose
 * choices lead to completeMission, failMission, the editor, the notes screen or
 * showRescheduleDialog. With them, it either performs the command itself or hands it to the app's
 * focused main or edit screen. Database writes for complete and fail run on an IO thread, then the
 * animated banner shows on the main thread and its dismissal finishes the activity. Successful
 * actions refresh widgets and clear or rebuild the mission's reminders, and finish suppresses the
 * transition animation.
 */
package com.talvefen.liferpgmissions;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.util.Pair;
import androidx.fragment.app.DialogFragment;

import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.ixtalio.rxappfocus.AppFocusProvider;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.joda.time.DateTime;
import org.ocpsoft.prettytime.PrettyTime;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Implements OnDismissListener so the date picker's back-key listener can call onDismiss directly,
 * and ActivityIdentifier so it reports ACTIVITY_OTHER when this overlay is the visible activity.
 */
@SuppressWarnings("deprecation")
public class StackWidgetActionsActivity extends AppCompatActivity
        implements DialogInterface.OnDismissListener, ActivityIdentifier
{
    /**
     * Intent extra key, put as true on the editor and notes intents started from here.
     */
    public static final String REQUEST_WIDGET_UPDATE = "requestWidgetUpdate";

    /**
     * Positions in the main options list: showMainOptionsDialog builds mMainOptions in this same
     * order and its click switch reads the clicked index, so reordering the array needs matching
     * values here. OPTION_RESCHEDULE also serves as the reschedule code in launchActivities.
     */
    private static final int OPTION_COMPLETED = 0;
    private static final int OPTION_FAILED = 1;
    private static final int OPTION_EDIT = 2;
    private static final int OPTION_RESCHEDULE = 3;
    private static final int OPTION_NOTES = 4;

    /**
     * Colour resources handed to the animated banner: gray for a completed mission, red for a
     * failed one.
     */
    private static int COLOR_ID_COMPLETED = R.color.gray900;
    private static int COLOR_ID_FAILURE = R.color.redA700;

    /**
     * Same object as this; lets inner listeners build dialogs and toasts without qualifying the
     * outer class.
     */
    private Context mContext;
    private DatabaseAdapter mDatabaseAdapter;
    /**
     * Localised label for the next-repetition choice, loaded in onCreate; the reschedule click
     * handler matches options by comparing labels, so it must be set before showRescheduleDialog
     * runs.
     */
    private String OPTION_RESCHEDULE_NEXT_REPETITION;
    /**
     * Dialog built in showRescheduleDialog; the set-date branch dismisses it before showing the
     * date picker.
     */
    private AlertDialog mRescheduleDialog;
    /**
     * True only when the date picker was left with the back key; onDismiss then reopens the
     * reschedule list instead of finishing.
     */
    private boolean mPressedBackOnDatePicker;
    /**
     * Label for choosing an explicit date, always added as the first reschedule option.
     */
    private String OPTION_RESCHEDULE_SET_DATE;
    /**
     * Labels of the reschedule list as last shown; the clicked index is resolved against this
     * list.
     */
    ArrayList<String> mReschedulingOptions;
    /**
     * Entries of the main options dialog, indexed by the OPTION_ constants.
     */
    DialogOption[] mMainOptions;
    /**
     * Set when a notification asked only to reschedule: the reschedule dialog then has no Back
     * button and the back key finishes instead of returning to the main options.
     */
    private boolean mIsForRescheduleMission = false;
    /**
     * Mission loaded in onCreate; every dialog and action works on this one instance and writes it
     * back through the database adapter.
     */
    private Mission mMission;
    /**
     * Banner bound in bindViews; its dismissal finishes the activity.
     */
    private AnimatedNotification mAnimatedNotification;
    private MediaPlayer mMediaPlayer;


    @Override
    protected void attachBaseContext(Context context)
    {
        // Wraps the base context with whatever LocaleHelper.onAttach returns, so this activity's
        // resources resolve through that context.
        super.attachBaseContext(LocaleHelper.onAttach(context));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stack_widget_actions);

        mContext = this;

        bindViews();

        // Transparent window background, so only the dialogs and the banner are drawn over
        // whatever is behind.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // On KitKat and later the window may extend past the screen decorations, so the overlay
        // covers the full display.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);


        // Labels are read here, before any dialog is shown, because showRescheduleDialog adds them
        // to its list and its click handler compares against them.
        OPTION_RESCHEDULE_SET_DATE = getString(R.string.set_date_ellipsis);
        OPTION_RESCHEDULE_NEXT_REPETITION = getString(R.string.reschedule_next_rep);

        // Get the mission ID passed to this activity
        boolean isFromNotification = getIntent().getBooleanExtra("is_from_notif", false);
        getIntent().getBooleanExtra("self_complete_mission", false);

        // Default id source for widget launches; a notification intent carries its id under
        // mission_id instead, which replaces this value.
        long missionId = MainActivity.getMissionIdFromIntent(getIntent());

        if (isFromNotification)
            missionId = getIntent().getLongExtra("mission_id", -1);

        //Connect to the database
        mDatabaseAdapter = new DatabaseAdapter(mContext);
        // Opened once here and shared by every action below, including the background completion
        // and failure work.
        mDatabaseAdapter.open();

        // Get the mission object
        Mission mission = mDatabaseAdapter.getMission(missionId);
        // Kept in a field so dialogs and Rx callbacks, which run after onCreate returns, see the
        // same mission.
        mMission = mission;

        if (isFromNotification)
        {

            // Only one command is acted on, checked in the order complete, edit, reschedule.
            boolean sendCompleteCommand = getIntent().getBooleanExtra("complete_mission", false);
            boolean sendEditCommand = getIntent().getBooleanExtra("edit_mission", false);
            boolean sendRescheduleCommand = getIntent().getBooleanExtra("reschedule_mission",
                    false);

            // One-element array so the anonymous focus callback, which can capture only
            // effectively final locals, can still clear the flag.
            final boolean[] cancelNotification = {true};

            // Copy of missionId, which is reassigned above and so cannot be captured by the inner
            // class.
            final long finalId = missionId;

            final AppFocusProvider appFocusProvider = LifeRPG.mAppFocusProvider;

            // Without a focus provider no command runs here; only the notification cleanup below
            // happens.
            if (appFocusProvider != null)
            {
                Observable<Boolean> appFocus = appFocusProvider.getAppFocus();
                Activity visibleActivity = appFocusProvider.getVisibleActivity();

                // No activity of the app is visible
                if (visibleActivity == null)
                {
                    // With no app screen visible, the command is carried out from this overlay
                    // itself.
                    if (sendCompleteCommand)
                        completeMission(mMission);
                    else if (sendEditCommand)
                    {
                        // 1: open the mission editor
                        launchActivities(finalId, 1);
                    }
                    else if (sendRescheduleCommand)
                    {
                        // Opened only to reschedule; the notification stays until a date is picked.
                        mIsForRescheduleMission = true;
                        cancelNotification[0] = false;
                        showRescheduleDialog();
                    }
                } else
                {
                    // Takes only the first focus value and reacts to the screen visible at that
                    // moment; first() unsubscribes after it, so later focus changes are not seen.
                    appFocus.first().subscribe(new Action1<Boolean>()
                    {
                        @Override
                        public void call(Boolean aBoolean)
                        {
                            // Read again inside the callback because the visible activity can
                            // change between the check above and this emission.
                            Activity visibleActivity = appFocusProvider.getVisibleActivity();
                            // The visible activity must implement ActivityIdentifier for this cast
                            // to succeed.
                            ActivityIdentifier activityIdentifier = (ActivityIdentifier) visibleActivity;

                            int activityIdentifierValue = activityIdentifier.getActivityIdentifier();

                            if (aBoolean)
                            {
                                // Main screen visible: the command is forwarded to it rather than
                                // performed here.
                                if (activityIdentifierValue == ACTIVITY_MAIN)
                                {
                                    MainActivity mainActivity = (MainActivity) visibleActivity;

                                    Intent intent = new Intent(StackWidgetActionsActivity.this,
                                            MainActivity.class);

                                    // Brings the main screen to the front before it is asked to
                                    // complete, edit or reschedule: singleTop with CLEAR_TOP
                                    // reuses the open one instead of stacking a second.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);

                                    if (sendCompleteCommand)
                                    {
                                        mainActivity.completeMissionById(finalId);
                                    } else if (sendEditCommand)
                                    {
                                        mainActivity.editMission(finalId);
                                    } else if (sendRescheduleCommand)
                                    {
                                        mainActivity.getCurrentMissionsFragment();
                                        // Reschedule is handed over as two steps: jump to the
                                        // mission's due position, then open its rescheduling
                                        // submenu for the same id.
                                        mainActivity.jumpToMissionDue(finalId);
                                        mainActivity.openReschedulingSubmenu(finalId);
                                    }

                                } else if (activityIdentifierValue == ACTIVITY_EDIT)
                                {
                                    //Update the current activity itself
                                    if (sendCompleteCommand)
                                        activityIdentifier.onCompleteMissionFromNotification(finalId);

                                    //Launch new Stack actions
                                    if (((MissionEditActivity) visibleActivity).mMissionId
                                            != finalId)
                                    {
                                        // The editor shows a different mission, so the command is
                                        // carried out here: complete directly, open the editor for
                                        // this mission, or relaunch this activity in
                                        // reschedule-only mode.
                                        if (sendCompleteCommand)
                                        {
                                            completeMission(mMission);
                                        } else if (sendEditCommand)
                                        {
                                            launchActivities(finalId, 1);
                                        }
                                        else if(sendRescheduleCommand)
                                        {
                                            launchActivities(finalId, OPTION_RESCHEDULE);
                                        }
                                    } else
                                    {
                                        // The editor already shows this mission: a toast names it
                                        // and the overlay closes.
                                        Toast.makeText(getApplicationContext(), "Editing: " +
                                                        mMission.getTitle(),
                                                Toast.LENGTH_SHORT).show();
                                        finish();
                                    }
                                } else if (activityIdentifierValue > 0)
                                {
                                    //Just avoid closing the notification
                                    cancelNotification[0] = false;
                                    finish();
                                }
                            }
                        }
                    }, new Action1<Throwable>()
                    {
                        @Override
                        public void call(Throwable throwable)
                        {
                            // Any error from the focus stream closes the overlay.
                            finish();
                        }
                    });
                }
            }

            // Read right after the branch above; the reschedule-only case clears it synchronously,
            // so that notification stays until a date is picked.
            if (cancelNotification[0])
            {
                // Dismiss the notification when done
                final int notificationId = getIntent().getIntExtra("notif_id", 0);
                final NotificationManager manager = (NotificationManager)
                        getApplicationContext()
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                // Cancels the tapped notification by id (0 when notif_id is absent), then the
                // receiver clears any other notifications recorded for this mission.
                manager.cancel(notificationId);

                //Clear all previous notifications for the same mission
                NotificationDeletedReceiver.clearNotificationsForMission(
                        getApplicationContext(), missionId);
            }

        } else
        {
            // Widget launch: the full options list is shown for the mission.
            showMainOptionsDialog();
        }
    }

    /**
     * Must run after setContentView, since it looks up the banner in the inflated layout.
     */
    private void bindViews()
    {
        mAnimatedNotification = findViewById(R.id.animatedNotification);

        mAnimatedNotification.setOnDismissListener(new AnimatedNotification.OnDismissListener()
        {
            @Override
            public void onDismiss()
            {
                // Once the completed or failed banner has played and dismissed, the overlay
                // closes; this is how completeMission and failMission end the activity.
                finish();
            }
        });
    }

    /**
     * Launch an activity for the mission: 1 edits it, 2 completes it, 3 reschedules it
     */
    private void launchActivities(long missionId, int option)
    {
        // Any option value other than the three handled here starts nothing.
        if (option == 1)
        {
            Intent intent = new Intent(this, MissionEditActivity.class);
            // NEW_TASK with CLEAR_TASK clears the task the editor lands in and makes it the root,
            // replacing this overlay's stack.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("missionId", missionId);
            intent.putExtra(REQUEST_WIDGET_UPDATE, true);
            startActivity(intent);

        } else if (option == 2)
        {
            // Relaunches this activity in a fresh task, carrying the complete-mission extras and
            // the id under mission_id.
            Intent intentCompletedMission = new Intent(this,
                    StackWidgetActionsActivity.class);

            intentCompletedMission.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intentCompletedMission.putExtra("self_complete_mission", true);
            intentCompletedMission.putExtra("complete_mission", true);
            intentCompletedMission.putExtra("mission_id", missionId);
            startActivity(intentCompletedMission);
        }
        else if (option == OPTION_RESCHEDULE)
        {
            // Relaunches this activity with notification extras, so onCreate reads them as a
            // reschedule command for this id.
            Intent intent = new Intent(this, StackWidgetActionsActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("is_from_notif", true);
            intent.putExtra("reschedule_mission", true);
            intent.putExtra("mission_id", missionId);
            startActivity(intent);
        }
    }

    private void showMainOptionsDialog()
    {
        // Order must match the OPTION_ constants: completed, failed, edit, reschedule, notes.
        mMainOptions = new DialogOption[]{
                new DialogOption(getString(R.string.completed),
                        R.drawable.ic_verified_user_white_24dp),
                new DialogOption(getString(R.string.failed),
                        R.drawable.ic_mission_failed_white_24dp),
                new DialogOption(getString(R.string.edit),
                        R.drawable.ic_create_white_24dp),
                new DialogOption(getString(R.string.reschedule_ellipsis),
                        R.drawable.ic_event_white_24dp),
                new DialogOption(getString(R.string.notes),
                        R.drawable.ic_description_white_24dp)
        };

        // ArrayAdapter shows each option's toString, which is its label; getView adds the icon and
        // a notes count.
        ArrayAdapter<DialogOption> adapter = new ArrayAdapter<DialogOption>(mContext,
                android.R.layout.simple_list_item_1, android.R.id.text1, mMainOptions)
        {

            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                // super sets the row text from the option's label on every call, so on a recycled
                // row the notes count is recomputed rather than appended twice.
                View view = super.getView(position, convertView, parent);

                TextView textView = view.findViewById(android.R.id.text1);

                // The notes row is found by its label rather than its position, and gets a count
                // only when the mission has notes.
                if (textView.getText().equals(getString(R.string.notes)) && mMission.hasNotes())
                {
                    String notes = mMission.getNotes();
                    // Counts lines across \r\n, \r and \n breaks: notes "buy milk\ncall back" give
                    // 2, so the row reads Notes (2). split drops trailing empty pieces, so notes
                    // made only of line breaks count 0 and keep the plain label.
                    int numLines = notes.split("\r\n|\r|\n").length;

                    textView.setText(numLines > 0 ?
                            getString(R.string.notes) + " (" + numLines + ")" :
                            getString(R.string.notes));
                }

                // Put the image on the TextView
                textView.setCompoundDrawablesWithIntrinsicBounds(
                        mMainOptions[position].mIcon, 0, 0, 0);

                // Add padding between the icon and the text -- 8dp
                textView.setCompoundDrawablePadding(
                        (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                                getResources().getDisplayMetrics()));

                return view;
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

        builder.setAdapter(adapter,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        // i is the clicked row index, matched against the OPTION_ positions.
                        switch (i)
                        {
                            case OPTION_COMPLETED:
                                // Completion asks for no confirmation; the database work runs in
                                // the background.
                                completeMission(mMission);
                                break;

                            case OPTION_FAILED:
                                // Failing lowers reward points, so it is confirmed first;
                                // cancelling returns to the main options.
                                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                                String title = getString(R.string.fail_mission_confirm);

                                // With an empty title the generic confirmation text is used
                                // instead of one naming the mission.
                                if (!mMission.getTitle().isEmpty())
                                    title = getString(R.string.fail_mission_confirm_title,
                                            mMission.getTitle());

                                //noinspection ConstantConditions
                                builder.setTitle(title)
                                        .setPositiveButton(android.R.string.yes,
                                                new DialogInterface.OnClickListener()
                                                {
                                                    @Override
                                                    public void onClick(
                                                            DialogInterface dialogInterface,
                                                            int i)
                                                    {
                                                        failMission(mMission);
                                                    }
                                                })
                                        .setNegativeButton(android.R.string.cancel,
                                                new DialogInterface.OnClickListener()
                                                {
                                                    @Override
                                                    public void onClick(
                                                            DialogInterface dialogInterface,
                                                            int i)
                                                    {
                                                        //Go back
                                                        showMainOptionsDialog();
                                                    }
                                                })
                                        .show();
                                break;

                            case OPTION_EDIT:
                                Intent intent = new Intent(StackWidgetActionsActivity.this,
                                        MissionEditActivity.class);
                                // The editor gets the id and the widget-update request, started
                                // for a result under REQUEST_EDIT_MISSION.
                                intent.putExtra("missionId", mMission.getId());
                                intent.putExtra(REQUEST_WIDGET_UPDATE, true);
                                startActivityForResult(intent, MissionEditActivity.REQUEST_EDIT_MISSION);
                                break;

                            case OPTION_NOTES:
                                Intent intentNotes = new Intent(StackWidgetActionsActivity.this,
                                        ScratchpadActivity.class);
                                intentNotes.putExtra("missionId",
                                        mMission.getId());
                                intentNotes.putExtra(REQUEST_WIDGET_UPDATE, true);
                                // Notes screen started with request code 0 and the same
                                // widget-update request.
                                startActivityForResult(intentNotes, 0);
                                break;

                            case OPTION_RESCHEDULE:
                                // The options dialog is dismissed before the reschedule list
                                // replaces it.
                                dialogInterface.dismiss();
                                showRescheduleDialog();
                                break;
                        }
                    }
                }).setCancelable(true)
                .setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i)
                            {
                                // The Cancel button closes the overlay as well as the dialog.
                                finish();
                            }
                        });

        // The custom header shows the mission's title, description, due text, repetition, parent
        // path and reward points.
        builder.setCustomTitle(getCustomTitle(mMission));
        builder.create();

        // Tapping outside or pressing back cancels the dialog, which also ends the activity.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                dialog.dismiss();
                finish();
            }
        });

        builder.show();
    }

    private void failMission(final Mission mission)
    {
        // Fails the mission off the main thread: saveFailedMission runs on an IO scheduler, and
        // only after it completes do the red banner and the widget refresh happen on the main
        // thread.
        Observable.create(new Observable.OnSubscribe<Mission>()
        {
            @Override
            public void call(Subscriber<? super Mission> subscriber)
            {
                saveFailedMission(StackWidgetActionsActivity.this, mDatabaseAdapter, mission);

                subscriber.onNext(mission);
                subscriber.onCompleted();
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Mission>()
                {
                    @Override
                    public void onCompleted()
                    {
                        // The colour is set before show so the banner appears in the failure
                        // colour.
                        mAnimatedNotification.setColorId(COLOR_ID_FAILURE);
                        mAnimatedNotification.show(mMission, 3, true);

                        updateWidgets();
                    }

                    @Override
                    public void onError(Throwable e)
                    {
                    }

                    @Override
                    public void onNext(Mission mission)
                    {
                    }
                });
    }

    public void completeMission(final Mission completedMission)
    {
        // Same pattern as failMission: saveCompletedMission on an IO thread, then the gray banner,
        // widget refresh and notification clearing on the main thread.
        Observable.create(new Observable.OnSubscribe<Long>()
        {
            @Override
            public void call(Subscriber<? super Long> subscriber)
            {
                long duplicateMissionId = saveCompletedMission(StackWidgetActionsActivity.this,
                        mDatabaseAdapter, completedMission);

                // The id of the new occurrence is emitted, but onNext does nothing with it.
                subscriber.onNext(duplicateMissionId);
                subscriber.onCompleted();
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Long>()
                {
                    @Override
                    public void onCompleted()
                    {
                        mAnimatedNotification.setColorId(COLOR_ID_COMPLETED);
                        mAnimatedNotification.show(mMission, 2, true);

                        updateWidgets();

                        // Clears notifications still recorded for the completed mission's id.
                        NotificationDeletedReceiver
                                .clearNotificationsForMission(getApplicationContext(),
                                        mMission.getId());
                    }

                    @Override
                    public void onError(Throwable e)
                    {
                    }

                    @Override
                    public void onNext(Long aLong)
                    {
                    }
                });
    }

    /**
     * The database steps of failing a mission, shared with MainActivity: the reward points go
     * down, and a dated mission rolls over with its reminders.
     */
    static void saveFailedMission(Context context, DatabaseAdapter mDatabaseAdapter, Mission mission)
    {
        // Subtracts the mission's points but never goes below zero: 10 points minus a 15-point
        // mission gives 0, while minus a 4-point mission gives 6.
        int rewardPoints = mDatabaseAdapter.getProfileInt("rewardPoints");

        if (rewardPoints - mission.getRewardPoints() >= 0)
            rewardPoints -= mission.getRewardPoints();
        else
            rewardPoints = 0;

        mDatabaseAdapter.setProfileInt("rewardPoints", rewardPoints);

        long dueTime;
        // Undated missions (due time 0 or less) only lose points; their due time and reminders are
        // untouched.
        if (mission.getTimeDue() > 0)
        {
            // A dated mission not due today moves to now; one due today moves to the same moment
            // tomorrow.
            long today = new DateTime().getMillis();
            dueTime = today;

            if (mission.isDueToday())
            {
                DateTime tomorrow = new DateTime().plusDays(1);
                dueTime = tomorrow.getMillis();
            }

            // Missions with a set time keep their hour and minute on the new day: due today at
            // 18:30 and failed at 10:00 becomes tomorrow 18:30; due three days ago at 09:15
            // becomes today 09:15, which may already be past.
            if (mission.isDueAtSpecificTime())
            {
                DateTime currentTime = new DateTime(mission.getTimeDue());
                DateTime dueDateTime = new DateTime(dueTime)
                        .withHourOfDay(currentTime.getHourOfDay())
                        .withMinuteOfHour(currentTime.getMinuteOfHour());
                dueTime = dueDateTime.getMillis();
            }

            //Roll over the mission's due time
            mission.setTimeDue(dueTime);
            // Saved first, then the reminders are rebuilt from the same updated mission object.
            mDatabaseAdapter.editMission(mission);

            // Reset the alarm for the mission
            Reminder.updateMissionReminders(context, mission);
        }
    }

    /**
     * The database steps of completing a mission, shared with MainActivity. Returns the id of the
     * next occurrence of a repeating mission, or 0.
     */
    static long saveCompletedMission(Context context, DatabaseAdapter mDatabaseAdapter,
                                     Mission completedMission)
    {
        // Marks this row complete before anything else; the object is then reused as the template
        // for the next occurrence.
        mDatabaseAdapter.completeMission(completedMission);

        //Update the user's profile
        int rewardPoints = mDatabaseAdapter.getProfileInt("rewardPoints");
        // Adds the mission's points with no upper cap.
        rewardPoints += completedMission.getRewardPoints();
        mDatabaseAdapter.setProfileInt("rewardPoints", rewardPoints);

        // Stays 0 for missions with no continuity or continuity "Once"; any other continuity,
        // "Continuous" included, creates a new occurrence.
        long duplicateMissionId = 0;

        // If the mission is repeating, duplicate the mission here.
        // An exact duplicate is created, but the completion state is toggled
        // Thus, it can be treated as a regular mission again.
        if (completedMission.getContinuity() != null &&
                !completedMission.getContinuity().equals("Once"))
        {
            // Toggle the completion state of the old mission
            completedMission.setCompletionState(false);

            // Update time created to current time value
            completedMission.setTimeCreated(System.currentTimeMillis());

            //Set a seriesId, if one isn't already set
            if (completedMission.getSeriesId() <= 0)
                completedMission.setSeriesId(completedMission.getId());

            // Check repetition type
            long dueTime;
            String continuity = completedMission.getContinuity();

            // Computed after the completion state, creation time and seriesId have been changed on
            // the object; addMission below then inserts this mutated object as a new row.
            dueTime = MissionsFragment.calculateNextMissionRepetition(completedMission);

            //Roll over the mission's due time
            completedMission.setTimeDue(dueTime);

            // Hourly repeats are forced to be due at a specific time, whatever the completed
            // mission had.
            if (continuity.equals("Hourly"))
                completedMission.setIsDueAtSpecificTime(true);

            // Create a new mission from the completed mission.
            duplicateMissionId = mDatabaseAdapter.addMission(completedMission);

            // Duplicate the skills for the new mission
            mDatabaseAdapter.duplicateSkills(completedMission.getId(),
                    duplicateMissionId);

            //Duplicate the branch to which this mission is connected (if any)
            MissionTraverser traverser = new MissionTraverser(context);

            // Copies the branch attached to the old id onto the new occurrence.
            traverser.duplicateBranch(context,
                    completedMission.getId(), duplicateMissionId, true);

            //Duplicate the reminders
            final long oldMissionId = completedMission.getId();

            // Reset the alarm for the new mission
            Reminder.updateMissionReminders(
                    context,
                    duplicateMissionId,
                    mDatabaseAdapter.getReminders(1, oldMissionId));

            // Reminders of type 1 are read for the old id before they are cancelled, so the new
            // occurrence takes them over and the completed mission keeps none.
            mDatabaseAdapter.cancelReminders(1, oldMissionId);
        }

        return duplicateMissionId;
    }

    private Toolbar getToolbar(String titleText, String subtitleText)
    {
        // Builds a plain Toolbar to serve as a dialog header with wrapping title and subtitle.
        final Toolbar toolbar = new Toolbar(mContext);
        // The index relies on Toolbar adding its title and then its subtitle view as children once
        // each text is set, so the subtitle is child 0 with no title and child 1 with one.
        int childCount = 0;

        if (!titleText.isEmpty())
        {
            toolbar.setTitle(titleText);
            // Enable line breaking in case the text is too long to fit on one line
            TextView titleView = (TextView) toolbar.getChildAt(childCount);
            titleView.setSingleLine(false);
            childCount++;
        }

        if (!subtitleText.isEmpty())
        {
            toolbar.setSubtitle(subtitleText);
            // Enable line breaking in case the text is too long to fit in one line
            TextView subtitleView = (TextView) toolbar.getChildAt(childCount);
            subtitleView.setSingleLine(false);
            // 4dp of bottom padding under the subtitle, converted to pixels for the screen
            // density.
            subtitleView.setPadding(0, 0, 0, (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 4,
                    mContext.getResources().getDisplayMetrics()));
        }

        return toolbar;
    }

    private View getCustomTitle(Mission mission)
    {
        // Inflated with no parent since the view becomes the dialog's custom title.
        View view = getLayoutInflater().inflate(R.layout.stack_widget_dialog_title, null);

        // An empty title shows as "?".
        String missionTitle = mission.getTitle().isEmpty() ?
                "?" :
                mission.getTitle();

        TextView titleTextView = view.findViewById(R.id.missionTitle);
        titleTextView.setText(missionTitle);

        TextView descriptionTextView = view.findViewById(R.id.missionDescription);

        // The description row is hidden rather than left blank when empty.
        if (mission.getDescription().isEmpty())
        {
            descriptionTextView.setVisibility(View.GONE);
        } else
        {
            descriptionTextView.setText(mission.getDescription());
        }

        LinearLayout repeatLayout = view.findViewById(R.id.repetitionIndicatorLayout);
        TextView repetitionText = view.findViewById(R.id.repetitionIndicatorText);
        ImageView inifiniteImage = view.findViewById(R.id.continuousRepetitionImage);

        TextView dueTextView = view.findViewById(R.id.missionDueTimeAgoIndicator);

        // PrettyTime is anchored at the start of today and given the due date's start of day, so
        // only whole-day differences appear, not hours.
        DateTime today = new DateTime().withTimeAtStartOfDay();

        PrettyTime prettyTime = new PrettyTime(today.toDate());

        int daysUntilDue = mission.daysUntilDue();

        // Due today gives the due-today text, one day overdue (daysUntilDue of -1) the yesterday
        // text, and anything else a relative PrettyTime phrase inside the due_time string, for
        // instance for a mission due in three days.
        String timeDueString = mission.isDueToday() ?
                getString(R.string.due_today) :
                daysUntilDue == -1 ?
                        getString(R.string.due_yesterday) :
                        getString(R.string.due_time, prettyTime.format(
                                new DateTime(mission.getTimeDue()).withTimeAtStartOfDay().toDate()
                        ));

        dueTextView.setText(timeDueString);

        // Set the recurrence indicator
        String continuity = mission.getContinuity();
        // A null continuity leaves the repetition views and the ancestor path as the layout
        // defines them.
        if (continuity != null)
        {
            // One-time mission: hide the repetition indicators
            if (continuity.equals("Once"))
            {
                inifiniteImage.setVisibility(View.GONE);
                repeatLayout.setVisibility(View.GONE);

            } else if (continuity.equals("Continuous"))
            {
                // "Continuous" shows only the infinity image, with no interval text.
                inifiniteImage.setVisibility(View.VISIBLE);
                repeatLayout.setVisibility(View.GONE);
            }
            // Non-one-time repeat exists
            else
            {
                String repeatString = "";

                // An unknown continuity leaves the abbreviation empty, so only an interval above 1
                // would be shown.
                switch (continuity)
                {
                    case "Hourly":
                        repeatString = getString(R.string.repeat_hourly_abbrev);
                        break;
                    case "Daily":
                        repeatString = getString(R.string.repeat_daily_abbrev);
                        break;
                    case "Weekly":
                        repeatString = getString(R.string.repeat_weekly_abbrev);
                        break;
                    case "Monthly":
                        repeatString = getString(R.string.repeat_monthly_abbrev);
                        break;
                    case "Yearly":
                        repeatString = getString(R.string.repeat_yearly_abbrev);
                        break;
                }

                int interval = mission.getInterval();

                // The interval prefixes the abbreviation only when above 1: interval 3 with
                // "Daily" shows 3 followed by the daily abbreviation, while interval 1 shows the
                // abbreviation alone.
                repeatString = interval > 1 ?
                        String.valueOf(interval) + repeatString :
                        repeatString;

                repetitionText.setText(repeatString);

                inifiniteImage.setVisibility(View.GONE);
                repeatLayout.setVisibility(View.VISIBLE);
            }

            //Show the ancestors of this mission as a path
            final TextView ancestorPathTextView = view.findViewById(R.id.parentMissionPath);

            // Add the parent path to this mission
            if (mMission.getParentId() > 0)
            {
                // Shown at once; the background result below hides it again if the path turns out
                // empty.
                ancestorPathTextView.setVisibility(View.VISIBLE);

                Observable.create(new Observable.OnSubscribe<String>()
                {
                    @Override
                    public void call(Subscriber<? super String> subscriber)
                    {
                        // Walks up from the direct parent: each lookup returns that parent's own
                        // parent id and its name, until an id of 0 or less ends the walk. A
                        // mission under B, which sits under A, gives "B/A/", nearest ancestor
                        // first.
                        long currParentId = mMission.getParentId();

                        String ancestorPath = "";

                        while (currParentId > 0)
                        {
                            if (currParentId > 0)
                            {
                                Pair<Long, String> parentIdAndName = mDatabaseAdapter
                                        .getMissionParentName(currParentId);

                                ancestorPath = ancestorPath + parentIdAndName.second + "/";
                                currParentId = parentIdAndName.first;
                            }
                        }

                        // Emitted once on the IO thread; onNext then updates the view on the main
                        // thread.
                        subscriber.onNext(ancestorPath);
                        subscriber.onCompleted();
                    }
                }).subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Observer<String>()
                        {
                            @Override
                            public void onNext(String ancestorPath)
                            {
                                if (ancestorPath != null)
                                {
                                    if (!ancestorPath.isEmpty())
                                    {
                                        ancestorPathTextView.setVisibility(View.VISIBLE);
                                        ancestorPathTextView.setText(ancestorPath);
                                    } else
                                    {
                                        ancestorPathTextView.setVisibility(View.GONE);
                                    }
                                }
                            }

                            @Override
                            public void onCompleted()
                            {

                            }

                            @Override
                            public void onError(Throwable e)
                            {

                            }
                        });

            }
            // Remove the path
            else
            {
                // Missions without a parent show no path.
                ancestorPathTextView.setVisibility(View.GONE);
            }
        }

        // Add the reward points to this chip
        TextView rewardPointsView = view.findViewById(R.id.rewardPointsDisplay);
        // The reward chip is hidden for 0 or negative points.
        int rewardPoints = mission.getRewardPoints();
        rewardPointsView.setText(String.valueOf(rewardPoints));
        rewardPointsView.setVisibility(rewardPoints > 0 ? View.VISIBLE : View.GONE);

        return view;
    }

    /**
     * Called directly by the date picker's back-key listener after it sets the flag, which decides
     * between reopening the reschedule list and closing.
     */
    @Override
    public void onDismiss(DialogInterface dialog)
    {
        // If the user just backed out of the date picker,
        // show the previous rescheduling dialog again
        if (mPressedBackOnDatePicker)
            showRescheduleDialog();
            // Otherwise, the user tapped okay on the date picker to send a reschedule
            // command. We can simply dismiss.
        else
            finish();
    }

    /**
     * Show a dialog where the user can reschedule a mission
     */
    private void showRescheduleDialog()
    {
        // Builds the list fresh on each call, since the weekday labels and which options apply
        // depend on the current date and the mission.
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

        // Show rescheduling options for the mission
        final ArrayList<String> reschedulingOptions = new ArrayList<>();

        // Display day of week where applicable
        DateTime dateTime = new DateTime();
        // "EE" gives the short weekday name in the default locale, appended to the today and
        // tomorrow labels.
        String timeDueTodayDayOfWeek = new SimpleDateFormat("EE", Locale.getDefault())
                .format(dateTime.getMillis());
        String timeDueTomorrowDayOfWeek = new SimpleDateFormat("EE", Locale.getDefault())
                .format(dateTime.plusDays(1).getMillis());

        final String OPTION_RESCHEDULE_TODAY =
                getString(R.string.today) + " (" + timeDueTodayDayOfWeek + ")";
        final String OPTION_RESCHEDULE_TOMORROW = getString(R.string.tomorrow) + " (" +
                timeDueTomorrowDayOfWeek + ")";

        final String OPTION_REMOVE_DUE_DATE = getString(R.string.reschedule_remove_due_date);

        // Set date
        reschedulingOptions.add(OPTION_RESCHEDULE_SET_DATE);

        // Offer "today" (with its day of week) unless the mission is already due today
        if (!mMission.isDueToday())
            reschedulingOptions.add(OPTION_RESCHEDULE_TODAY);

        // Offer "tomorrow" (with its day of week) unless the mission is already due tomorrow
        if (!mMission.isDueTomorrow())
            reschedulingOptions.add(OPTION_RESCHEDULE_TOMORROW);

        // Add next repetition reschedule time
        reschedulingOptions.add(OPTION_RESCHEDULE_NEXT_REPETITION);

        // Next repetition is added and then removed again when the mission has no continuity, is
        // one-time or is continuous; remove drops the first matching label.
        if (mMission.getContinuity() == null ||
                mMission.getContinuity().equals("Once") ||
                mMission.getContinuity().equals("Continuous"))
            reschedulingOptions.remove(OPTION_RESCHEDULE_NEXT_REPETITION);

        // Remove due date
        reschedulingOptions.add(OPTION_REMOVE_DUE_DATE);

        // Save this result
        this.mReschedulingOptions = reschedulingOptions;

        // Options are plain strings, so the click handler tells them apart by label equality
        // against the same local constants.
        builder.setAdapter(new ArrayAdapter<>(mContext,
                        android.R.layout.simple_list_item_1, reschedulingOptions),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        // Starts at now; the set-date branch replaces it with the due time only
                        // when that is in the future.
                        Calendar timeDue = Calendar.getInstance();
                        // Index i maps into the list that was shown, saved in
                        // mReschedulingOptions.
                        String selectedOption = mReschedulingOptions.get(i);

                        if (selectedOption.equals(OPTION_RESCHEDULE_TODAY))
                        {
                            // Moves to today at the current time, or at the mission's own hour and
                            // minute when it is due at a specific time: a 07:45 mission
                            // rescheduled at 14:00 becomes today 07:45.
                            DateTime today = new DateTime();

                            // Set the due time according to how the user has set it
                            if (mMission.isDueAtSpecificTime())
                            {
                                DateTime origDueTime = new DateTime(mMission.getTimeDue());
                                today = today.withHourOfDay(origDueTime.getHourOfDay())
                                        .withMinuteOfHour(origDueTime.getMinuteOfHour());
                            }

                            long dueTodayTimeMillis = today.getMillis();

                            // Each branch keeps the same order: set due and updated times, save,
                            // clear shown notifications, rebuild reminders, refresh widgets,
                            // toast, finish.
                            mMission.setTimeDue(dueTodayTimeMillis);
                            mMission.setTimeUpdated(System.currentTimeMillis());

                            // Update in database
                            mDatabaseAdapter.editMission(mMission);

                            // Clear previous pending reminders for this mission
                            NotificationDeletedReceiver
                                    .clearNotificationsForMission(
                                            StackWidgetActionsActivity.this, mMission.getId());
                            // Update futureReminders for this mission
                            Reminder.updateMissionReminders(StackWidgetActionsActivity.this,
                                    mMission);

                            updateWidgets();

                            //Toast the new mission due time
                            Toast.makeText(mContext, R.string.moved_to_today,
                                    Toast.LENGTH_SHORT).show();

                            finish();

                        }
                        // Remove due date
                        else if (selectedOption.equals(OPTION_REMOVE_DUE_DATE))
                        {
                            // Clearing the due time also drops the specific-time flag, so the
                            // mission becomes undated.
                            mMission.setTimeDue(0);
                            mMission.setIsDueAtSpecificTime(false);
                            mMission.setTimeDue(0);
                            mMission.setTimeUpdated(System.currentTimeMillis());

                            // Update in database
                            mDatabaseAdapter.editMission(mMission);

                            // Clear previous pending reminders for this mission
                            NotificationDeletedReceiver
                                    .clearNotificationsForMission(
                                            StackWidgetActionsActivity.this, mMission.getId());
                            // Update futureReminders for this mission
                            Reminder.updateMissionReminders(
                                    StackWidgetActionsActivity.this, mMission);

                            updateWidgets();

                            //Toast the new mission due time
                            Toast.makeText(mContext, R.string.removed_due_date,
                                    Toast.LENGTH_SHORT).show();

                            finish();
                        }
                        // Clicked on "Tomorrow"
                        else if (selectedOption.equals(OPTION_RESCHEDULE_TOMORROW))
                        {
                            // Tomorrow at this moment, or at the mission's hour and minute when it
                            // has a set time.
                            DateTime tomorrow = new DateTime().plusDays(1);

                            // Set the due time according to how the user has set it
                            if (mMission.isDueAtSpecificTime())
                            {
                                DateTime origDueTime = new DateTime(mMission.getTimeDue());
                                tomorrow = tomorrow.withHourOfDay(origDueTime.getHourOfDay())
                                        .withMinuteOfHour(origDueTime.getMinuteOfHour());
                            }

                            long dueTomorrowTime = tomorrow.getMillis();

                            mMission.setTimeDue(dueTomorrowTime);
                            mMission.setTimeUpdated(System.currentTimeMillis());

                            // Update in database
                            mDatabaseAdapter.editMission(mMission);
                            // Clear previous pending reminders for this mission
                            NotificationDeletedReceiver
                                    .clearNotificationsForMission(
                                            StackWidgetActionsActivity.this,
                                            mMission.getId());
                            // Update futureReminders for this mission
                            Reminder.updateMissionReminders(StackWidgetActionsActivity.this,
                                    mMission);

                            updateWidgets();

                            // Toast the new mission due time
                            Toast.makeText(mContext, R.string.moved_to_tomorrow,
                                    Toast.LENGTH_SHORT).show();

                            finish();

                        }
                        // Clicked on "Next repetition"
                        else if (selectedOption.equals(OPTION_RESCHEDULE_NEXT_REPETITION))
                        {
                            // The next date comes from the mission's repetition rule and is then
                            // toasted as a relative phrase.
                            long dueTime = MissionsFragment
                                    .calculateNextMissionRepetition(mMission);

                            // Move the mission to next repetition
                            mMission.setTimeDue(dueTime);
                            mMission.setTimeUpdated(System.currentTimeMillis());

                            // Update in database
                            mDatabaseAdapter.editMission(mMission);
                            // Clear previous pending reminders for this mission
                            NotificationDeletedReceiver
                                    .clearNotificationsForMission(
                                            StackWidgetActionsActivity.this,
                                            mMission.getId());
                            // Update futureReminders for this mission
                            Reminder.updateMissionReminders(StackWidgetActionsActivity.this,
                                    mMission);

                            updateWidgets();

                            // Toast the new mission due time
                            Toast.makeText(mContext, getNewMissionTimePrettyString(dueTime),
                                    Toast.LENGTH_SHORT).show();

                            finish();
                        }
                        // If the user chose "Set due date", show a date picker
                        else if (selectedOption.equals(OPTION_RESCHEDULE_SET_DATE))
                        {
                            // Dismiss the previous reschedule dialog
                            mRescheduleDialog.dismiss();

                            // Get the date for the dateTime picker
                            if (mMission.getTimeDue() > System.currentTimeMillis())
                                timeDue.setTimeInMillis(mMission.getTimeDue());

                            // Calendar months are zero-based, January being 0, and are passed to
                            // the picker as they are, with the day of month.
                            final int dueYear = timeDue.get(Calendar.YEAR);
                            final int dueMonth = timeDue.get(Calendar.MONTH);
                            final int dueDayOfMonth = timeDue.get(Calendar.DATE);

                            // Show the date picker dialog
                            mPressedBackOnDatePicker = false;

                            // mPressedBackOnDatePicker was reset to false just above, so only a
                            // back press on this picker can set it again.
                            DatePickerDialog datePickerDialog =
                                    DatePickerDialog.newInstance(
                                            new DatePickerDialog.OnDateSetListener()
                                            {
                                                @Override
                                                public void onDateSet(DatePickerDialog dialog,
                                                                      int year, int month,
                                                                      int day)
                                                {
                                                    // getInstance holds the current clock time and set
                                                    // changes only year, month and day, so a mission
                                                    // without a set time becomes due on the picked day
                                                    // at this moment's time.
                                                    Calendar date = Calendar.getInstance();
                                                    date.set(year, month, day);

                                                    long dueDate = date.getTimeInMillis();

                                                    /*
                                                    If the mission is due at a specific time,
                                                    retain the
                                                    previous hour and minute of the
                                                    mission.
                                                    */
                                                    if (mMission.isDueAtSpecificTime())
                                                    {
                                                        DateTime origDueTime = new DateTime(
                                                                mMission.getTimeDue());

                                                        // For a mission with a set time only hour and minute
                                                        // are copied; seconds and milliseconds stay from
                                                        // now.
                                                        DateTime pickedDateTime =
                                                                new DateTime(dueDate)
                                                                        .withHourOfDay(
                                                                                origDueTime.getHourOfDay())
                                                                        .withMinuteOfHour(
                                                                                origDueTime.getMinuteOfHour());

                                                        dueDate = pickedDateTime.getMillis();
                                                    }

                                                    // Move the mission to the date and time
                                                    // picked
                                                    // by the user
                                                    mMission.setTimeDue(dueDate);
                                                    mMission.setTimeUpdated(
                                                            System.currentTimeMillis());

                                                    // Update in database
                                                    mDatabaseAdapter.editMission(mMission);
                                                    // Clear previous pending reminders for
                                                    // this mission
                                                    NotificationDeletedReceiver
                                                            .clearNotificationsForMission(
                                                                    StackWidgetActionsActivity.this,
                                                                    mMission.getId());
                                                    // Update futureReminders for this mission
                                                    Reminder.updateMissionReminders(
                                                            StackWidgetActionsActivity.this,
                                                            mMission);

                                                    // Only the collection widgets refresh here, not the
                                                    // progress widgets that updateWidgets also covers.
                                                    MissionsFragment.updateCollectionWidgets(
                                                            getApplicationContext());

                                                    // Toast the new mission due time
                                                    Toast.makeText(mContext,
                                                            getNewMissionTimePrettyString(
                                                                    dueDate),
                                                            Toast.LENGTH_SHORT).show();

                                                    finish();
                                                }
                                            }, dueYear,
                                            dueMonth, dueDayOfMonth);

                            // Dark dialog theme: Material on Lollipop and later, Holo before.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                                // Show dark style on Lollipop
                                datePickerDialog.setStyle(
                                        DialogFragment.STYLE_NORMAL,
                                        android.R.style.Theme_Material_Dialog);
                            else
                                // Show dark style on older versions
                                datePickerDialog.setStyle(
                                        DialogFragment.STYLE_NORMAL,
                                        android.R.style.Theme_Holo_Dialog);

                            // Setup the listener to the date picker
                            mRescheduleDialog.setOnKeyListener(null);
                            // The picker is a DialogFragment: its dialog exists once it is shown.
                            datePickerDialog.show(getSupportFragmentManager(),
                                    "date_picker_fragment");
                            // Runs the pending show transaction now so getDialog below returns the
                            // created dialog.
                            getSupportFragmentManager().executePendingTransactions();
                            datePickerDialog.getDialog().setOnKeyListener(
                                    new DialogInterface.OnKeyListener()
                                    {
                                        @Override
                                        public boolean onKey(DialogInterface dialog, int keyCode,
                                                             KeyEvent event)
                                        {
                                            // Only the release of back is handled, so one press
                                            // acts once: the picker closes and onDismiss reopens
                                            // the reschedule list.
                                            if (event.getAction() == KeyEvent.ACTION_UP &&
                                                    keyCode == KeyEvent.KEYCODE_BACK)
                                            {
                                                mPressedBackOnDatePicker = true;
                                                dialog.dismiss();
                                                onDismiss(dialog);
                                                return true;
                                            }
                                            // Other keys fall through to the default handling.
                                            return false;
                                        }
                                    });
                        }

                    }
                }).setCancelable(true);

        // Add the back button for the rescheduling dialog
        if (!mIsForRescheduleMission)
            builder.setNeutralButton(R.string.back, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialogInterface, int i)
                {
                    // Back returns to the main options; the button is not added when opened only
                    // to reschedule.
                    dialogInterface.dismiss();
                    showMainOptionsDialog();
                }
            });

        // Add buttons and show the dialog
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                // Cancel ends the whole overlay.
                dialogInterface.dismiss();
                finish();
            }
        });

        // The header is a Toolbar with the reschedule title and no subtitle; getToolbar skips the
        // empty subtitle.
        builder.setCustomTitle(getToolbar(getString(R.string.reschedule_item, mMission.getTitle()),
                ""));

        // Kept so the set-date branch can dismiss it.
        mRescheduleDialog = builder.create();
        builder.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                dialog.dismiss();
                finish();
            }
        });
        builder.setOnKeyListener(new DialogInterface.OnKeyListener()
        {
            @Override
            public boolean onKey(DialogInterface dialog,
                                 int keyCode, KeyEvent event)
            {
                // Back on the list closes it, then finishes when opened only to reschedule or
                // returns to the main options otherwise.
                if (event.getAction() == KeyEvent.ACTION_UP &&
                        keyCode == KeyEvent.KEYCODE_BACK)
                {
                    dialog.dismiss();

                    if (mIsForRescheduleMission)
                        finish();
                    else
                        showMainOptionsDialog();

                    return true;
                }
                return false;
            }
        });
        builder.show();
    }

    /**
     * Get a formatted string representing the new mission time
     *
     * @param dueTime - the mission's new due time in milliseconds
     * @return - a formatted string for Toast-ing
     */
    private String getNewMissionTimePrettyString(long dueTime)
    {
        // Relative phrase anchored at the start of today against the new date's start of day, so
        // it names days, not hours.
        PrettyTime prettyTime = new PrettyTime();

        DateTime today = new DateTime().withTimeAtStartOfDay();

        prettyTime.setReference(today.toDate());

        String newDueTimeString = prettyTime.format(
                new DateTime(dueTime).withTimeAtStartOfDay().toDate());

        // Callers set the new due time on mMission before calling, so these checks see the moved
        // date: today and tomorrow get fixed texts, anything else the relative phrase.
        String timeText = mMission.isDueToday() ?
                getString(R.string.moved_to_today) :
                mMission.isDueTomorrow() ?
                        getString(R.string.moved_to_tomorrow) :
                        getString(R.string.moved_to_time, newDueTimeString);
        return timeText;
    }

    @Override
    public void finish()
    {
        super.finish();
        // Zero resources for both enter and exit remove the transition, so the transparent overlay
        // disappears without an animation.
        overridePendingTransition(0, 0);
    }

    private void updateWidgets()
    {
        // Refreshes both the mission-list and the progress widgets, since points and due dates can
        // change.
        MissionsFragment.updateCollectionWidgets(getApplication());
        ProgressFragment.updateProgressWidgets(getApplication());
    }

    @Override
    public int getActivityIdentifier()
    {
        // Reports ACTIVITY_OTHER, which the notification path in onCreate does not treat as the
        // main or the edit screen.
        return ACTIVITY_OTHER;
    }

    /**
     * Empty: this overlay does nothing with complete requests forwarded from notifications.
     */
    @Override
    public void onCompleteMissionFromNotification(long missionId)
    {

    }

    @Override
    public void onEditMissionFromNotification(long missionId)
    {

    }

    /**
     * One row of the main options: its label and icon resource.
     */
    public static class DialogOption
    {
        public final String mText;
        public final int mIcon;

        /**
         * The Integer icon is unboxed into mIcon, so it must not be null.
         */
        public DialogOption(String text, Integer icon)
        {

            mText = text;
            mIcon = icon;
        }

        @Override
        public String toString()
        {
            // ArrayAdapter displays this text as the row's label.
            return mText;
        }
    }
}
