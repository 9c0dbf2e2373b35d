/*
 * Shows a dialog listing the missions that fall inside a time range passed in through the fragment
 * arguments, titled with the range's start date. onCreateDialog inflates the layout, sets up a
 * stripped-down MissionsAdapter over the mMissions list, wires a text filter, and then calls
 * loadMissions. loadMissions reads the database on an IO thread through RxJava and hands the
 * result to the adapter and mMissions on the main thread. The same subscription is cancelled by
 * the Done button and again in onDestroy, so no callback touches the views after the dialog is
 * gone.
 */
package com.talvefen.liferpgmissions;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

import net.danlew.android.joda.DateUtils;

import org.joda.time.DateTime;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class MissionViewerDialogFragment extends DialogFragment {

    /**
     * Opened in onCreateDialog and then queried from the IO thread inside loadMissions, so it must
     * be opened before loadMissions runs.
     */
    private DatabaseAdapter mDatabaseHandler;
    /**
     * The same list object given to the MissionsAdapter constructor; onNext clears and refills it
     * in place instead of assigning a new list.
     */
    private ArrayList<Mission> mMissions;
    private MissionsAdapter mMissionsAdapter;
    private ListView mListView;
    private EditText mMissionFilterEditText;
    private View mMissionPickerDialogView;
    private TextView mNoMissionsText;
    /**
     * Kept in a field so onDestroy can remove it if the first layout pass never happened.
     */
    private ViewTreeObserver.OnGlobalLayoutListener mOnGlobalLayoutListener;
    /**
     * Kept in a field so onDestroy can detach it from the filter EditText.
     */
    private TextWatcher mTextWatcher;
    private Mission mTopLevel
            = new Mission(
            0L,
            0L,
            false,
            "Move to Top",
            "",
            0,
            0,
            0,
            0L,
            0L,
            0L,
            0,
            "Once",
            "",
            null
    );
    private ProgressBar mLoadingView;
    /**
     * Range bounds read from the arguments; mStartTime is also turned into a Joda DateTime for the
     * title, so both are epoch milliseconds.
     */
    private long mStartTime;

    private long mEndTime;
    /**
     * The current database load, or null before the first one; it is unsubscribed before a reload,
     * on Done and in onDestroy.
     */
    private Subscription mSubscription;
    private static String ARG_START_TIME = "arg_start_time";
    private static String ARG_END_TIME = "arg_end_time";

    public static final int REQUEST_PARENT_ID = 1;

    public interface OnParentMissionSelected {

        void onParentMissionSelected(long parentMissionId, long[] adjacentMissionIds);

    }

    /**
     * The range is stored in the arguments bundle rather than in fields, so onCreateDialog can
     * read it again when the framework recreates the fragment; create this fragment only through
     * this method, because onCreateDialog reads the arguments without a null check.
     */
    public static MissionViewerDialogFragment newInstance(long startTime, long endTime) {
        MissionViewerDialogFragment fragment = new MissionViewerDialogFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_START_TIME, startTime);
        args.putLong(ARG_END_TIME, endTime);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        Bundle bundle = getArguments();
        mStartTime = bundle.getLong(ARG_START_TIME);
        mEndTime = bundle.getLong(ARG_END_TIME);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated with no parent because the AlertDialog supplies the container once setView is
        // called.
        mMissionPickerDialogView = inflater.inflate(R.layout.dialog_parent_selector, null);
        builder.setView(mMissionPickerDialogView);
        mDatabaseHandler = new DatabaseAdapter(getActivity());
        mDatabaseHandler.open();
        mMissions = new ArrayList<>();
        mListView = mMissionPickerDialogView.findViewById(R.id.parentMissionFilterListView);
        // Most display features are switched off below, so each row shows the mission with its
        // ancestor path and little else.
        mMissionsAdapter = new MissionsAdapter(getActivity(),
                R.layout.row_mission, mMissions, MissionsFragment.TAB_ALL);
        mMissionsAdapter.showPriorityColors(false);
        mMissionsAdapter.setShowOverflowMenu(false);
        mMissionsAdapter.showAncestorPath(true);
        mMissionsAdapter.showDueDate(false);
        mMissionsAdapter.mShowIcon = false;
        mMissionsAdapter.mShowIconColoring = false;
        mMissionsAdapter.mCheckMissionForChildren = false;
        mMissionsAdapter.mShowMissionNotesIcon = false;
        mMissionsAdapter.mShowExpandButton = false;
        mMissionsAdapter.mShowDurationText = false;
        mMissionsAdapter.setShowCompletionBar(false);
        mListView.setAdapter(mMissionsAdapter);

        mMissionsAdapter.notifyDataSetChanged();
        // Runs once, after the first layout. It keeps the window's current decor width and
        // stretches the height to MATCH_PARENT, then removes itself so later layouts don't resize
        // the window again.
        mOnGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Dialog dialog = getDialog();
                int width = dialog.getWindow().getDecorView().getWidth();
                dialog.getWindow().getDecorView().getHeight();
                dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.MATCH_PARENT);
                mMissionPickerDialogView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        };
        mMissionPickerDialogView.getViewTreeObserver()
                .addOnGlobalLayoutListener(mOnGlobalLayoutListener);

        mNoMissionsText = mMissionPickerDialogView
                .findViewById(R.id.missionPickerNoMissionFoundText);
        mLoadingView = mMissionPickerDialogView.findViewById(R.id.missionPickerEmptyView);
        mLoadingView.setVisibility(View.VISIBLE);
        mMissionFilterEditText
                = mMissionPickerDialogView.findViewById(R.id.parentMissionFilterEditText);

        // Every edit re-runs the adapter's filter on the full text. The no-missions text only
        // becomes the list's empty view here or on a load error, so it is not shown while the list
        // is empty during the first load.
        mTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Any exception thrown by the filter is swallowed, and the list keeps its previous
                // contents.
                try {
                    mMissionsAdapter.getFilter().filter(editable.toString());
                    mListView.setEmptyView(mNoMissionsText);
                } catch (Exception e) {
                    //do nothing
                }
            }
        };
        mMissionFilterEditText.addTextChangedListener(mTextWatcher);
        mLoadingView.setVisibility(View.VISIBLE);
        // Called only after the adapter, list and spinner exist, because the load's callbacks use
        // all three.
        loadMissions();
        // The title shows the start date with weekday and year, for example "Monday, 3 June 2024"
        // in an English locale.
        builder.setTitle(DateUtils.formatDateTime(null, new DateTime(mStartTime),
                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_WEEKDAY))
                .setNegativeButton(R.string.done, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancels a load still in flight; the AlertDialog closes the dialog itself
                        // after this listener returns.
                        if (mSubscription != null) {
                            mSubscription.unsubscribe();
                        }
                    }
                });
        AlertDialog dialog = builder.create();
        return dialog;
    }

    /**
     * Cancels any earlier load first, so only one subscription runs at a time. The body runs on
     * Schedulers.io(): it passes a copy of every mission to the adapter through
     * refreshTotalMissions, then emits one list (the missions in the range) and completes. onNext
     * and onCompleted are delivered on the main thread in that order.
     */
    private void loadMissions() {
        if (mSubscription != null)
            mSubscription.unsubscribe();
        mSubscription = Observable.create(new Observable.OnSubscribe<ArrayList<Mission>>() {
            @Override
            public void call(Subscriber<? super ArrayList<Mission>> subscriber) {

                ArrayList<Mission> allMissions = mDatabaseHandler
                        .getMissions(null, 0L, true, "All",
                                true, false, false, false);
                // A new ArrayList wraps allMissions, so the adapter gets its own list object
                // holding the same Mission references.
                mMissionsAdapter.refreshTotalMissions(new ArrayList<Mission>(allMissions));

                subscriber.onNext(mDatabaseHandler.getMissionsForTimeRange(mStartTime, mEndTime));
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<ArrayList<Mission>>() {

                    @Override
                    public void onCompleted() {
                        mMissionsAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        // On failure the spinner is hidden and the no-missions text becomes the
                        // empty view, so the user sees an empty result instead of a spinner that
                        // never stops.
                        mLoadingView.setVisibility(View.GONE);
                        mListView.setEmptyView(mNoMissionsText);
                    }

                    @Override
                    public void onNext(ArrayList<Mission> missions) {
                        mLoadingView.setVisibility(View.GONE);
                        mMissionsAdapter.updateAllMissions(missions);
                        // Refilled in place so the adapter's reference to mMissions stays valid;
                        // onCompleted then calls notifyDataSetChanged to redraw.
                        mMissions.clear();
                        mMissions.addAll(missions);
                    }
                });
    }

    @Override
    public void dismiss() {
        // Hides the text cursor before the window goes away.
        mMissionFilterEditText.setCursorVisible(false);
        super.dismiss();
    }

    @Override
    public void onDestroy() {
        // Detaches the listeners that onCreateDialog registered, so they do not outlive the
        // fragment.
        mMissionFilterEditText.removeTextChangedListener(mTextWatcher);
        mListView.setOnItemClickListener(null);
        if (Build.VERSION.SDK_INT > 16) {
            mMissionPickerDialogView.getViewTreeObserver()
                    .removeOnGlobalLayoutListener(mOnGlobalLayoutListener);
        }
        // Without this, a load that finishes late would deliver onNext to views that belong to a
        // destroyed fragment.
        if (mSubscription != null)
            mSubscription.unsubscribe();
        super.onDestroy();
    }
}
