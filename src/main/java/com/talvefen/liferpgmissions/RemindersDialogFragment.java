/*
 * Dialog for editing one mission's list of reminder offsets. The mission id, due-time flag and
 * current list arrive as arguments. Toolbar menu items add preset offsets, and the custom item
 * opens DurationDialogFragment, whose result arrives in onDurationSelected; both paths drop a
 * reminder whose getAmountMillis matches one already listed. Save passes the edited list and
 * Cancel passes a copy taken when the dialog was built. The result goes to the target fragment
 * when a positive request code was set, otherwise to the host activity, and the receiver must
 * implement OnRemindersSavedListener.
 */
package com.talvefen.liferpgmissions;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class RemindersDialogFragment extends DialogFragment implements DurationDialogFragment.OnDurationSelectedListener {

    private String TAG = "RemindersDialogFragment";
    /**
     * Argument keys written by newInstance and read back in onCreate.
     */
    private static final String ARG_MISSION_ID = "missionId";
    private static final String ARG_HAS_DUE_TIME = "hasDueTime";
    private static final String ARG_REMINDERS = "reminders";
    private long mMissionId;
    /**
     * Working list that the adapter shows and that is edited in place; onCreate replaces it with
     * the list from the arguments.
     */
    private ArrayList<Reminder> mReminders = new ArrayList<>();
    private RemindersAdapter mRemindersAdapter;
    private TextView mRemindersListEmptyText;
    private RecyclerView mRemindersListRecyclerView;
    /**
     * True when the mission has an exact due time; it switches the label of the zero-offset item
     * and how rows render amounts.
     */
    private boolean mHasSpecificDueTime;

    public RemindersDialogFragment() {
        // Required empty public constructor
    }

    /**
     * Stores every value in the arguments bundle so the values survive the fragment being
     * recreated.
     */
    public static RemindersDialogFragment newInstance(long missionId, boolean hasSpecificDueTime, ArrayList<Reminder> reminders) {
        RemindersDialogFragment fragment = new RemindersDialogFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_MISSION_ID, missionId);
        args.putBoolean(ARG_HAS_DUE_TIME,hasSpecificDueTime);
        args.putParcelableArrayList(ARG_REMINDERS,reminders);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mMissionId = getArguments().getLong(ARG_MISSION_ID);
            mHasSpecificDueTime = getArguments().getBoolean(ARG_HAS_DUE_TIME);
            mReminders = getArguments().getParcelableArrayList(ARG_REMINDERS);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View customView = getActivity().getLayoutInflater().inflate(R.layout.fragment_reminders_list,null);

        // Shallow copy of the list as it stands now, returned by Cancel so edits made in this
        // dialog are discarded.
        final ArrayList<Reminder> startingReminders = new ArrayList<>(mReminders);

        mRemindersListEmptyText = (TextView) customView.findViewById(R.id.remindersListEmptyText);
        mRemindersListRecyclerView = (RecyclerView) customView.findViewById(R.id.remindersListRecyclerView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        mRemindersListRecyclerView.setLayoutManager(linearLayoutManager);
        mRemindersAdapter = new RemindersAdapter();

        mRemindersListRecyclerView.setAdapter(mRemindersAdapter);

        Toolbar toolbar = (Toolbar) customView.findViewById(R.id.remindersToolbar);
        // The menu is inflated into the toolbar itself rather than the activity's options menu, so
        // item clicks go to the listener below.
        toolbar.setNavigationIcon(null);
        toolbar.inflateMenu(R.menu.actions_reminders);
        // The zero-offset item reads "at time due" or "on date due", depending on whether the
        // mission has a specific time.
        toolbar.getMenu().findItem(R.id.action_add_reminder_at_time).setTitle(mHasSpecificDueTime ? R.string.at_time_due : R.string.on_date_due);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Reminder reminder;
                switch (item.getItemId()) {
                    // Zero minutes means the reminder fires at the due moment itself.
                    case R.id.action_add_reminder_at_time:
                        // Arguments are quantity then unit.
                        reminder = new Reminder(0, Reminder.MINUTES);
                        break;
                    case R.id.action_add_reminder_5_minutes:
                        reminder = new Reminder(5, Reminder.MINUTES);
                        break;
                    case R.id.action_add_reminder_10_minutes:
                        reminder = new Reminder(10, Reminder.MINUTES);
                        break;
                    case R.id.action_add_reminder_15_minutes:
                        reminder = new Reminder(15, Reminder.MINUTES);
                        break;
                    case R.id.action_add_reminder_20_minutes:
                        reminder = new Reminder(20, Reminder.MINUTES);
                        break;
                    case R.id.action_add_reminder_30_minutes:
                        reminder = new Reminder(30, Reminder.MINUTES);
                        break;
                    case R.id.action_add_reminder_45_minutes:
                        reminder = new Reminder(45, Reminder.MINUTES);
                        break;
                    case R.id.action_add_reminder_1_hour:
                        reminder = new Reminder(1, Reminder.HOURS);
                        break;
                    case R.id.action_add_reminder_2_hours:
                        reminder = new Reminder(2, Reminder.HOURS);
                        break;
                    case R.id.action_add_reminder_3_hours:
                        reminder = new Reminder(3, Reminder.HOURS);
                        break;
                    case R.id.action_add_reminder_1_day:
                        reminder = new Reminder(1, Reminder.DAYS);
                        break;
                    case R.id.action_add_reminder_2_days:
                        reminder = new Reminder(2, Reminder.DAYS);
                        break;
                    case R.id.action_add_reminder_3_days:
                        reminder = new Reminder(3, Reminder.DAYS);
                        break;
                    case R.id.action_add_reminder_1_week:
                        reminder = new Reminder(1, Reminder.WEEKS);
                        break;
                    case R.id.action_add_reminder_2_weeks:
                        reminder = new Reminder(2, Reminder.WEEKS);
                        break;
                    case R.id.action_add_reminder_3_weeks:
                        reminder = new Reminder(3, Reminder.WEEKS);
                        break;
                    case R.id.action_add_reminder_1_month:
                        reminder = new Reminder(1, Reminder.MONTHS);
                        break;
                    case R.id.action_add_reminder_2_months:
                        reminder = new Reminder(2, Reminder.MONTHS);
                        break;
                    case R.id.action_add_reminder_3_months:
                        reminder = new Reminder(3, Reminder.MONTHS);
                        break;
                    case R.id.action_add_reminder_6_months:
                        reminder = new Reminder(6, Reminder.MONTHS);
                        break;
                    case R.id.action_add_custom_reminder:
                        // The custom amount comes back through onDurationSelected, using this
                        // fragment as target with request code 2. A target must share the
                        // dialog's FragmentManager, so it is shown in this fragment's own.
                        DurationDialogFragment durationDialogFragment = DurationDialogFragment.newInstance(0L);
                        durationDialogFragment.setTargetFragment(RemindersDialogFragment.this, DurationDialogFragment.REQUEST_REMINDER_AMOUNT);
                        durationDialogFragment.show(getFragmentManager(), "set_reminder_amount");
                        // Returns before the duplicate check, which runs in onDurationSelected
                        // once a value is chosen.
                        return true;

                    // Unrecognised items are consumed without adding anything.
                    default:
                        return true;
                }

                //Check for duplicate reminder amount
                for (Reminder reminder1 : mReminders) {
                    // Equal getAmountMillis counts as a duplicate even across units, so the list
                    // never holds two reminders at the same offset.
                    if (reminder.getAmountMillis() == reminder1.getAmountMillis()) {
                        //swallow it
                        return true;
                    }
                }

                //Create new reminder
                mReminders.add(reminder);
                // Only the new last row is inserted, so the existing rows keep their views.
                mRemindersAdapter.notifyItemInserted(mReminders.size() - 1);

                return true;
            }
        });
        toolbar.setTitle(R.string.reminders);

        builder.setView(customView)
        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A positive request code means a target fragment was set, and that fragment
                // receives the result instead of the activity. Whichever receives it must
                // implement OnRemindersSavedListener, or the cast throws.
                if (getTargetRequestCode() > 0){
                    ((OnRemindersSavedListener) getTargetFragment()).onRemindersSet(startingReminders);
                }
                else
                    ((OnRemindersSavedListener)getActivity()).onRemindersSet(startingReminders);
            }
        })
        .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Save passes the working list itself, not a copy.
                if (getTargetRequestCode() > 0){
                    ((OnRemindersSavedListener) getTargetFragment()).onRemindersSet(mReminders);
                }
                else
                    ((OnRemindersSavedListener)getActivity()).onRemindersSet(mReminders);
            }
        });

        AlertDialog dialog = builder.create();
        // A touch outside would close the dialog without calling either button listener, so
        // closing that way is turned off.
        dialog.setCanceledOnTouchOutside(false);
        
        return dialog;
    }

    /**
     * Callback from DurationDialogFragment for the custom item. The mission parameter is not used
     * here, and the same duplicate rule as the preset items applies.
     */
    @Override
    public void onDurationSelected(Mission mission, int quantity, int durationUnit) {
        Reminder reminder = new Reminder(quantity, durationUnit);

        //Check for duplicate reminder amount
        for (Reminder reminder1 : mReminders) {
            if (reminder.getAmountMillis() == reminder1.getAmountMillis()) {
                //swallow it
                return;
            }
        }

        //Create new reminder
        mReminders.add(reminder);
        mRemindersAdapter.notifyItemInserted(mReminders.size() - 1);
    }

    /**
     * Receiver for the final list, implemented by the target fragment or the host activity.
     */
    public interface OnRemindersSavedListener{
        void onRemindersSet(ArrayList<Reminder> mReminders);
    }

    /**
     * Reads the fragment's list and views directly, so it works only while this dialog's views
     * exist.
     */
    public class RemindersAdapter extends RecyclerView.Adapter<RemindersAdapter.ViewHolder>{

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_reminder, parent, false);
            ViewHolder holder = new ViewHolder(v);
            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            // The due-time flag is passed so the row text matches whether the mission has an exact
            // time.
            holder.reminderDisplayText.setText(mReminders.get(position).getAmountString(getActivity(),mHasSpecificDueTime));
        }

        /**
         * Besides returning the size, shows the empty message and hides the list when the size is
         * zero. INVISIBLE keeps the list's layout space while it is hidden.
         */
        @Override
        public int getItemCount() {
            int numReminders = mReminders.size();
            mRemindersListEmptyText.setVisibility(numReminders == 0 ? View.VISIBLE : View.GONE);
            mRemindersListRecyclerView.setVisibility(numReminders == 0 ? View.INVISIBLE : View.VISIBLE);
            return numReminders;
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            TextView reminderDisplayText;
            ImageButton reminderDeleteButton;

            public ViewHolder(View itemView) {
                super(itemView);
                reminderDisplayText = (TextView) itemView.findViewById(R.id.reminderDisplayText);
                reminderDeleteButton = (ImageButton) itemView.findViewById(R.id.reminderDeleteButton);


                reminderDeleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // NO_POSITION occurs when the holder is no longer bound to an item, for
                        // example during a removal animation; removing then would use an invalid
                        // index.
                        int pos = getAdapterPosition();
                        if (pos == RecyclerView.NO_POSITION) {
                            return;
                        }
                        mReminders.remove(pos);
                        notifyItemRemoved(pos);
                        // Called only for its visibility side effect, so the empty text appears
                        // after the last reminder is removed.
                        getItemCount();
                    }
                });
            }
        }
    }
}
