/*
 * Shows a dialog that lets the user pick a new parent for one or more missions whose IDs arrive in
 * the fragment arguments. onCreateDialog builds the list, the filter box and the title, then calls
 * loadMissions. loadMissions reads every mission on an IO thread, removes the moved missions, all
 * their descendants and every completed mission, sorts the rest by title, and hands the result to
 * the adapter on the main thread. Tapping a row dismisses the dialog and reports the row id
 * together with the original IDs to the target fragment when the request code is
 * REQUEST_PARENT_ID, and otherwise to the host activity. The single Rx subscription is shared by
 * loadMissions, the cancel button and onDestroy, and each of them unsubscribes it.
 */
package com.talvefen.liferpgmissions;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class BatchEnabledMissionPickerDialogFragment extends DialogFragment {

	private static final String TAG = "MissionPicker";
	private View mMissionPickerDialogView;
	private DatabaseAdapter mDatabaseHandler;
	private ListView mListView;
	private TextView mNoMissionsText;
	private EditText mMissionFilterEditText;
	private TextWatcher mTextWatcher;
	private ArrayList<Mission> mMissions;
	private MissionsAdapter mMissionsAdapter;
	private ProgressBar mLoadingView;
	/**
	 * IDs of the missions being moved, read from the "mission_ids" argument and passed back
	 * unchanged with the chosen row id.
	 */
	private long[] mMissionIds;
	/**
	 * Pseudo-mission with id 0 and parent 0 titled "move to top"; it is never saved, only put at
	 * the head of the list in onNext.
	 */
	private Mission mTopLevel;
	/**
	 * Missions that exist for mMissionIds, filled during loadMissions; onNext reads their parents
	 * to decide whether to offer mTopLevel.
	 */
	private ArrayList<Mission> mSelectedMissions;
	/**
	 * Current background load; unsubscribing it before a reload, on cancel and in onDestroy stops
	 * its results from reaching a closed dialog.
	 */
	private Subscription mSubscription;
	private ViewTreeObserver.OnGlobalLayoutListener mOnGlobalLayoutListener;

	/**
	 * Request code a caller sets with setTargetFragment so that the selection goes to that
	 * fragment instead of the activity.
	 */
	public static final int REQUEST_PARENT_ID = 1;

	public interface OnParentMissionSelected {
		void onParentMissionSelected(long parentId, long[] missionIds);
	}

	public BatchEnabledMissionPickerDialogFragment() {
	}

	/**
	 * Stores the IDs under "mission_ids", which onCreateDialog reads back; the array must not be
	 * null because its length is used for the title.
	 */
	public static BatchEnabledMissionPickerDialogFragment newInstance(long[] missionIds) {

		BatchEnabledMissionPickerDialogFragment dialog = new BatchEnabledMissionPickerDialogFragment();
		Bundle args = new Bundle();
		args.putLongArray("mission_ids", missionIds);
		dialog.setArguments(args);

		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		super.onCreateDialog(savedInstanceState);

		// getArguments() is only set when the fragment was built through newInstance, so other
		// construction paths fail here.
		mMissionIds = getArguments().getLongArray("mission_ids");
		mSelectedMissions = new ArrayList<>();

		mTopLevel = new Mission(0L, 0L, false, getString(R.string.move_to_top),
				"", 0, 0, 0, 0L, 0L, 0L, 0, "Once", "", null);

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
				getActivity());
		mMissionPickerDialogView = getActivity().getLayoutInflater().inflate(
				R.layout.dialog_parent_selector, null);
		
		// set view container to dialog builder
		dialogBuilder.setView(mMissionPickerDialogView);

		mDatabaseHandler = new DatabaseAdapter(getActivity());
		mDatabaseHandler.open();
		mMissions = new ArrayList<>();
		mListView = (ListView) mMissionPickerDialogView
				.findViewById(R.id.parentMissionFilterListView);
		mMissionsAdapter = new MissionsAdapter(getActivity(),
				R.layout.row_mission, mMissions, MissionsFragment.TAB_ALL);


        // Turns off the row decorations so each row shows the title with its ancestor path.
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

        // Runs on the first layout pass, when the window has a measured width, keeps that width
        // and stretches the height to match the parent, then removes itself so it runs only once.
        mOnGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
			public void onGlobalLayout() {

                Dialog dialog = getDialog();
                int width = dialog.getWindow().getDecorView().getWidth();
                int height = dialog.getWindow().getDecorView().getHeight();

                dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.MATCH_PARENT);
                mMissionPickerDialogView.getViewTreeObserver()
                        .removeOnGlobalLayoutListener(this);

			}
		};
		mMissionPickerDialogView.getViewTreeObserver().addOnGlobalLayoutListener(mOnGlobalLayoutListener);
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

				Log.e(TAG, "Clicked row");

				// Hides the keyboard opened by the filter box, using the clicked row's window
				// token, before the dialog closes.
				InputMethodManager imm = (InputMethodManager) getActivity()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm.isActive()) {
					imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
				}

				dismiss();

				// The target fragment or the activity is cast to OnParentMissionSelected; if the
				// receiver doesn't implement it, the cast throws ClassCastException.
				if (getTargetRequestCode() == REQUEST_PARENT_ID) {
					((OnParentMissionSelected) getTargetFragment())
							.onParentMissionSelected(id, mMissionIds);
				} else {
					((OnParentMissionSelected) getActivity())
							.onParentMissionSelected(id, mMissionIds);
				}
			}
		});

		mNoMissionsText = (TextView) mMissionPickerDialogView
				.findViewById(R.id.missionPickerNoMissionFoundText);
		mLoadingView = (ProgressBar) mMissionPickerDialogView
				.findViewById(R.id.missionPickerEmptyView);
		// The spinner stays visible until onNext or onError hides it.
		mLoadingView.setVisibility(View.VISIBLE);

		mMissionFilterEditText = (EditText) mMissionPickerDialogView
				.findViewById(R.id.parentMissionFilterEditText);
		mTextWatcher = new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
                try {
                    // Filtering goes through the adapter's Filter. The empty view is attached only
                    // after a filter has run, so the "no missions" text doesn't show while the
                    // first load is still in progress.
                    mMissionsAdapter.getFilter().filter(s.toString());
                    mListView.setEmptyView(mNoMissionsText);
                } catch (Exception e) {

                }
			}
		};
		mMissionFilterEditText.addTextChangedListener(mTextWatcher);
		
		mLoadingView.setVisibility(View.VISIBLE);
		// loadMissions reads mMissionIds, mDatabaseHandler and the adapter, so it must run after
		// all three are set above.
		loadMissions();
		
		String title = "";
		
		// With one ID the title names that mission, or falls back to the generic text if the
		// mission is gone; with several IDs it shows the count, for example "move n missions"
		// filled with 3.
		if(mMissionIds.length == 1) {
			Mission mission = mDatabaseHandler.getMission(mMissionIds[0]);
			if (mission != null) {
				title = getString(R.string.move_mission, mission.getTitle());
			} else {
				title = getString(R.string.select_parent_mission);
			}
		} else {
			title = getString(R.string.move_n_missions, mMissionIds.length);
		}
		

		dialogBuilder
				.setTitle(title)
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {

                                // Cancel also stops a load that is still running.
                                if (mSubscription != null) {
                                    mSubscription.unsubscribe();
                                }
							}
						});

		return dialogBuilder.create();
	}
	
	/**
	 * Cancels any earlier load, then builds the list on Schedulers.io(). For example, moving
	 * mission 5, whose child is 7 and grandchild 9, removes 5, 7 and 9, so none of them can become
	 * the new parent, which would otherwise create a cycle.
	 */
	private void loadMissions() {

        if (mSubscription != null) {
            mSubscription.unsubscribe();
        }

        mSubscription = Observable.create(new Observable.OnSubscribe<ArrayList<Mission>>() {

            @Override
            public void call(Subscriber<? super ArrayList<Mission>> subscriber) {

                ArrayList<Mission> allMissions = mDatabaseHandler.getMissions(null, 0L, true,
                        "All", true, false, false, false);

                // The adapter gets its own copy of the full list, so the removals and sorting
                // below don't change it.
                mMissionsAdapter.refreshTotalMissions(new ArrayList<>(allMissions));

                ArrayList<Mission> descendants = new ArrayList<>();

                if (mMissionIds.length > 0) {

                    // Put all the selected missions and its descendants together
                    // so you don't allow the selected missions and their descendants to be selected
                    for (long missionId : mMissionIds) {

                        // IDs of zero or below are not real missions
                        if (missionId <= 0) {
                            continue;
                        }

                        Mission mission = mDatabaseHandler.getMission(missionId);
                        if (mission == null) {
                            continue;
                        }
                        descendants.add(mission);
                        mSelectedMissions.add(mission);
                        // Each traverser gets a fresh copy of the full list; no removal has
                        // happened yet, because removal only starts after this loop.
                        descendants.addAll(new MissionTraverser(getActivity(),
                                new ArrayList<>(allMissions), true).getDescendants(missionId));
                    }
                    // Sorting by id here is required for the binarySearch below, which uses the
                    // same id comparator.
                    Collections.sort(allMissions, new Comparator<Mission>() {

                        @Override
                        public int compare(Mission lhs, Mission rhs) {

                            return lhs.getId().compareTo(rhs.getId());
                        }
                    });

                    // A mission collected twice, for example a selected mission that is also a
                    // descendant of another selected one, is removed the first time; the second
                    // search returns a negative index and is skipped.
                    for (int i = 0; i < descendants.size(); i++) {

                        int index = Collections.binarySearch(allMissions,
                                descendants.get(i), new Comparator<Mission>() {

                                    @Override
                                    public int compare(Mission lhs, Mission rhs) {

                                        return lhs.getId().compareTo(rhs.getId());
                                    }
                                });
                        if (index > -1) {
                            allMissions.remove(index);
                        }
                    }
                }
                // Sorts by title, ignoring case and double quotes, so a title written with quotes,
                // such as "Gym" in quotation marks, sorts as gym.
                Collections.sort(allMissions, new Comparator<Mission>() {

                    @Override
                    public int compare(Mission lhs, Mission rhs) {

                        return lhs.getTitle().replace("\"", "").toLowerCase()
                                .compareTo(rhs.getTitle().replace("\"", "").toLowerCase());
                    }
                });


                // Remove all completed missions from list. This prevents selection of completed
                // parents when moving missions
                ArrayList<Mission> allSelectableMissions = new ArrayList<>();

                for (Mission mission : allMissions) {

                    if (mission.isCompleted() == 0) {

                        allSelectableMissions.add(mission);
                    }
                }

                // Emits once and then completes: onNext fills the lists, and onCompleted refreshes
                // the view afterwards.
                subscriber.onNext(allSelectableMissions);
                subscriber.onCompleted();
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<ArrayList<Mission>>() {
                    @Override
                    public void onCompleted() {

                        mMissionsAdapter.notifyDataSetChanged();
                    }


                    @Override
                    public void onError(Throwable e) {

                        Log.e(TAG, "Failed to load missions", e);
                        mLoadingView.setVisibility(View.GONE);
                        mListView.setEmptyView(mNoMissionsText);
                    }

                    @Override
                    public void onNext(ArrayList<Mission> allSelectableMissions) {

                        mLoadingView.setVisibility(View.GONE);

                        // The "move to top" row is offered only in MainActivity, and the flag
                        // becomes true as soon as any one moved mission has a nonzero parent; if
                        // every moved mission is already top-level, no such row is added.
                        if (getActivity() instanceof MainActivity) {
                            boolean hasMoreThanOneSelectedChildren = false;
                            for (Mission mission : mSelectedMissions) {
                                if (mission.getParentId() != 0) {
                                    hasMoreThanOneSelectedChildren = true;
                                    break;
                                }
                            }

                            if (hasMoreThanOneSelectedChildren) {
                                allSelectableMissions.add(0, mTopLevel);
                            }
                        }

                        // Both the adapter's full list and mMissions, the backing list given to
                        // the adapter's constructor, are replaced with the new result.
                        mMissionsAdapter.updateAllMissions(allSelectableMissions);
                        mMissions.clear();
                        mMissions.addAll(allSelectableMissions);
                    }
                });
	}
	
	@Override
	public void dismiss() {
		// Hides the filter cursor before the dialog closes.
		mMissionFilterEditText.setCursorVisible(false);
		
		super.dismiss();
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onDestroy() {
		mMissionFilterEditText.removeTextChangedListener(mTextWatcher);
		mListView.setOnItemClickListener(null);
        // Only called above JELLY_BEAN; the listener normally has already removed itself after the
        // first layout.
        if  (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            mMissionPickerDialogView.getViewTreeObserver().removeOnGlobalLayoutListener(mOnGlobalLayoutListener);
        }

        if (mSubscription != null) {
            mSubscription.unsubscribe();
        }
		super.onDestroy();
	}

}
