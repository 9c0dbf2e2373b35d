/*
 * Lets the user pick a parent mission from a filterable list that leaves out the mission being
 * edited and all its descendants. onCreateDialog sets up a MissionsAdapter for compact rows, wires
 * the filter box, scroll and click listeners, then calls startLoadingMissions. That subscribes to
 * getObservable on an io thread, which reads missions from the DatabaseAdapter, removes the
 * excluded ones and sorts them by title. getObserver then receives the list on the main thread,
 * fills the adapter and hides the progress bar. The subscription is kept in mSubscription and
 * cancelled by the Cancel button and by onDestroyView, and a tap reports the row id to the hosting
 * activity.
 */
package com.talvefen.liferpgmissions;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.apache.commons.lang3.StringUtils;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Dialog to choose the parent Mission of a Mission.
 */
public class MissionPickerDialogFragment extends DialogFragment {
    View mMissionPickerDialogView;
    MissionsAdapter mMissionsAdapter;
    DatabaseAdapter mDatabaseHandler;

    ProgressBar mLoadingView;
    TextView mNoMissionsText;
    ListView mListView;
    ArrayList<Long> mDescendantIds;

    /**
     * Id of the mission whose parent is being chosen; 0 or less turns off the exclusion in
     * getObservable.
     */
    long mId;

    ArrayList<Mission> mMissions = new ArrayList<>();

    /**
     * Kept so a load still in progress can be stopped when the dialog is cancelled or its view is
     * destroyed.
     */
    Subscription mSubscription;

    /**
     * Arguments use the keys "title" and "id", which onCreateDialog reads back; a missing id
     * becomes 0, so every mission is offered.
     */
    public static MissionPickerDialogFragment getInstance(String title, long id) {
        MissionPickerDialogFragment frag = new MissionPickerDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putLong("id", id);
        frag.setArguments(args);
        return frag;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        String title = getArguments().getString("title");
        long id = getArguments().getLong("id");

        mId = id;

        final AlertDialog.Builder missionPickerDialog = new AlertDialog.Builder(getActivity());

        mMissionPickerDialogView = (getActivity().getLayoutInflater().inflate(R.layout.dialog_parent_selector, null));
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        missionPickerDialog.setView(mMissionPickerDialogView);

        if(StringUtils.isNotBlank(title)) {
            missionPickerDialog.setTitle(title);
        }

        mDatabaseHandler = new DatabaseAdapter(getActivity());
        // This connection is later read from the io thread inside getObservable.
        mDatabaseHandler.open();

        mListView = (ListView) mMissionPickerDialogView.findViewById(R.id.parentMissionFilterListView);
        // The adapter is built on mMissions, which is empty until onNext fills it.
        mMissionsAdapter = new MissionsAdapter(getActivity(), R.layout.row_mission, mMissions, 1);
        // Do not show priority colors on mission rows
        mMissionsAdapter.showPriorityColors(false);
        // Hide the overflow menu
        mMissionsAdapter.setShowOverflowMenu(false);
        // Show the ancestor path.
        mMissionsAdapter.showAncestorPath(true);
        // Hide the due date
        mMissionsAdapter.showDueDate(false);

        // Do not show the icon.
        mMissionsAdapter.mShowIcon = false;
        // Do not show icon coloring.
        mMissionsAdapter.mShowIconColoring = false;

        // Dont check for children.
        mMissionsAdapter.mCheckMissionForChildren = false;

        // Dont show mission notes icon
        mMissionsAdapter.mShowMissionNotesIcon = false;

        // Dont show expand button
        mMissionsAdapter.mShowExpandButton = false;

        // Dont show difficulty meter
        mMissionsAdapter.setShowDifficultyMeter(false);

        mListView.setAdapter(mMissionsAdapter);

        mMissionsAdapter.notifyDataSetChanged();

        ViewTreeObserver vto = mMissionPickerDialogView.getViewTreeObserver();

        // After the first layout pass the window keeps its measured width but is stretched to full
        // height, then the listener removes itself so the resize runs only once.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {

                Dialog d = getDialog();
                int width = d.getWindow().getDecorView().getWidth();
                int height = d.getWindow().getDecorView().getHeight();

                d.getWindow().setLayout(width, ViewGroup.LayoutParams.MATCH_PARENT);

                ViewTreeObserver vto = mMissionPickerDialogView.getViewTreeObserver();
                // removeOnGlobalLayoutListener exists only from Jelly Bean on; older versions need
                // the earlier removeGlobalOnLayoutListener name.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    vto.removeOnGlobalLayoutListener(this);
                } else {
                    vto.removeGlobalOnLayoutListener(this);
                }
            }
        });

        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // Set the state of the listview
                // Redraw the rows once the listview is idle
                mMissionsAdapter.setListViewIsIdle(scrollState == SCROLL_STATE_IDLE);

                if (scrollState == SCROLL_STATE_IDLE) {
                    // Redrawing every visible row when scrolling stops lets the adapter draw them
                    // again with the idle flag set.
                    mListView.invalidateViews();
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {

            }
        });

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Hide the keyboard
                InputMethodManager inputMethodManager =
                        (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);

                if (inputMethodManager.isActive()) {
                    inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                dismiss();
                ((OnMissionSelectedListener) getActivity()).onMissionSelected(id);

            }
        });

        mNoMissionsText = (TextView) mMissionPickerDialogView.findViewById(R.id.missionPickerNoMissionFoundText);
        mLoadingView = (ProgressBar) mMissionPickerDialogView.findViewById(R.id.missionPickerEmptyView);
        mLoadingView.setVisibility(View.VISIBLE);

        final EditText missionFilterEditText = (EditText) mMissionPickerDialogView
                .findViewById(R.id.parentMissionFilterEditText);
        missionFilterEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // To filter missions on EditText change
                try {
                    String filterText = editable.toString();
                    mMissionsAdapter.getFilter().filter(filterText);
                    // The no-missions text becomes the empty view only once filtering starts, so a
                    // filter that matches nothing shows it; any exception raised while filtering
                    // is swallowed.
                    mListView.setEmptyView(mNoMissionsText);
                } catch (Exception ex) {
                    // Filtering failures are ignored
                }
            }
        });

        mLoadingView.setVisibility(View.VISIBLE);

        // Start loading missions
        startLoadingMissions();
        // Add action buttons
        missionPickerDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Stops a load that is still running so its results are not delivered after the
                // dialog closes.
                if (mSubscription != null) {
                    mSubscription.unsubscribe();
                }
            }
        });
        return missionPickerDialog.create();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void startLoadingMissions() {
        // subscribeOn runs the OnSubscribe body, including the database reads, on an io thread;
        // observeOn delivers onNext, onCompleted and onError on the main thread, where views may
        // be changed.
        mSubscription = getObservable(mId).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(getObserver());

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unsubscribing here stops results from arriving after the views the observer updates are
        // gone.
        if (mSubscription != null)
            mSubscription.unsubscribe();
    }

    private Observable<ArrayList<Mission>> getObservable(final long id) {
        return Observable.create(new Observable.OnSubscribe<ArrayList<Mission>>() {
            @Override
            public void call(Subscriber<? super ArrayList<Mission>> subscriber) {
                mMissionsAdapter.refreshTotalMissions();
                ArrayList<Mission> allOpenMissions = mDatabaseHandler.getAllMissions(false);

                ArrayList<Mission> possibleParents = new ArrayList<>();
                // The mission itself and its descendants cant be parent
                if (id > 0) {
                    MissionTraverser traverser = new MissionTraverser(allOpenMissions);
                    ArrayList<Mission> descendants = traverser.getDescendants(id);

                    ArrayList<Long> descendantIds = new ArrayList<>();
                    // Create an array of Ids of Missions that are descendants of current mission.
                    descendantIds.add(id);
                    for (Mission mission : descendants) {
                        descendantIds.add(mission.getId());
                    }
                    // Stored on the fragment as well, but only set when id is greater than 0.
                    mDescendantIds = descendantIds;
                    // All missions expect those that are descendants of current mission & current mission
                    // is possible candidates of parent missions
                    for (Mission mission : allOpenMissions) {
                        if (!descendantIds.contains(mission.getId())) {
                            possibleParents.add(mission);
                        }
                    }
                } else {
                    // Every mission is possible candidate mission of parent missions
                    possibleParents = allOpenMissions;
                }

                Collections.sort(possibleParents, new Comparator<Mission>() {
                    @Override
                    public int compare(Mission mission, Mission t1) {
                        // Double quotes and case are ignored, so a title written as "Beta" in
                        // quotes sorts after Alpha and before gamma.
                        return mission.getTitle().replace("\"", "")
                                .toLowerCase().compareTo(t1.getTitle()
                                .replace("\"", "")
                                .toLowerCase());
                    }
                });


                // Emits the whole list once, then completes.
                subscriber.onNext(possibleParents);
                subscriber.onCompleted();
            }
        });
    }

    private Observer<ArrayList<Mission>> getObserver() {
        return (new Observer<ArrayList<Mission>>() {
            @Override
            public void onCompleted() {
                // onNext has already swapped in the data, so this refresh draws the new rows.
                mMissionsAdapter.notifyDataSetChanged();
            }

            @Override
            public void onError(Throwable e) {
                mLoadingView.setVisibility(View.GONE);
                // On failure the progress bar is hidden and the list falls back to the no-missions
                // text.
                mListView.setEmptyView(mNoMissionsText);
            }

            @Override
            public void onNext(ArrayList<Mission> missions) {
                mLoadingView.setVisibility(View.GONE);

                // The adapter receives the list first, then mMissions, which the adapter was
                // constructed with, is refilled in place with the same missions.
                mMissionsAdapter.updateAllMissions(missions);

                mMissions.clear();
                mMissions.addAll(missions);
            }
        });
    }

    public interface OnMissionSelectedListener {
        public void onMissionSelected(long missionId);
    }
}
