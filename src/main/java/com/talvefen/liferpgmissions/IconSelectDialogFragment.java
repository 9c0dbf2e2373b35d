/*
 * Shows a dialog with a searchable grid of the icons bundled in the app's icons asset folder and
 * hands the picked icon back to whoever opened it. onCreateDialog locks orientation, inflates the
 * grid, wires the search box and starts an asynchronous asset listing, which builds the grid
 * adapter on the main thread and applies whatever has been typed so far. Typing filters the grid
 * by name, and when nothing matches, a short symbol entry is offered as an emoji icon. A pick from
 * the grid or the emoji dismisses the dialog and goes through sendIcon, which either posts a
 * fragment result or calls the hosting activity's listener. onDestroy undoes the orientation lock,
 * the listeners and the subscription.
 */
package com.talvefen.liferpgmissions;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class IconSelectDialogFragment extends DialogFragment {

    /**
     * These argument keys are written by the mission factory and read in onCreateDialog.
     */
    public static final String DATA_KEY_DIALOG_TITLE = "iconSelectDialogTitle";
    public static final String ICON_KEY_MISSION_ID = "selectIconMissionId";
    public static final int REQUEST_ICON = 1;
    private static final String ASSETS_MISSION_ICONS_PATH = "icons";
    /**
     * When this argument is present, the dialog works for a skill instead of a mission.
     */
    private static final String ARG_KEY_SKILL = "arg_skill";
    GridView mIconGridView;
    IconAdapter mIconAdapter;
    ArrayList<MissionIcon> mMissionIcons;
    long mMissionId;
    EditText mIconFilteringEditText;
    /**
     * The text watcher writes this on the main thread and loadMissionIcons reads it on the io
     * thread, so volatile makes the latest text visible there.
     */
    volatile String mIconFilterText = "";
    /**
     * This is the hosting activity, used for system services and assets, and cast to
     * OnIconSelectedListener on the listener path.
     */
    Activity mContext;

    private TextWatcher mTextWatcher;
    private TextView mIconEmptyTextView;
    private String mSkill;

    /**
     * Kept so that a new load or onDestroy can cancel an asset listing still in flight.
     */
    Subscription mLoadIconsSubscription;


    /**
     * The mission variant stores the title and mission id; sendIcon later returns the id with the
     * icon.
     */
    public static IconSelectDialogFragment newInstance(long missionId, String title) {
        IconSelectDialogFragment iconSelectDialogFragment = new IconSelectDialogFragment();
        Bundle args = new Bundle();
        args.putString(DATA_KEY_DIALOG_TITLE, title);
        args.putLong(ICON_KEY_MISSION_ID, missionId);
        iconSelectDialogFragment.setArguments(args);
        return iconSelectDialogFragment;
    }

    /**
     * The skill variant stores only the skill, which onCreateDialog also uses as the title.
     */
    public static IconSelectDialogFragment newInstance(String skill){
        IconSelectDialogFragment iconSelectDialogFragment = new IconSelectDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_KEY_SKILL, skill);
        iconSelectDialogFragment.setArguments(args);
        return iconSelectDialogFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        Activity activity = getActivity();
        // The lock is released in onDestroy.
        Utils.lockOrientation(activity);
        mContext = activity;

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();

        View iconView = inflater.inflate(R.layout.dialog_icon_select, null);

        alertDialogBuilder.setView(iconView);

        mIconGridView = (GridView) iconView.findViewById(R.id.iconGridView);
        mIconEmptyTextView = (TextView) iconView.findViewById(R.id.iconGridViewEmptyText);

        mMissionIcons = new ArrayList<>();
        // The load is asynchronous, and the adapter does not exist until it delivers, so typing
        // before then only records the filter text.
        loadMissionIcons();

        mIconFilteringEditText = (EditText) iconView.findViewById(R.id.iconsFilterEditText);
        mIconFilteringEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Index 2 of getCompoundDrawables is the right drawable, which must be set.
                    // With a 400 px wide box and a 48 px drawable, a release at x 352 or more
                    // clears the box.
                    if (event.getX() >= (mIconFilteringEditText.getWidth() - mIconFilteringEditText.getCompoundDrawables()[2].getBounds().width())) {
                        mIconFilteringEditText.clearFocus();
                        mIconFilteringEditText.getText().clear();
                        // Returning true consumes the release, so the box does not also handle it.
                        return true;
                    }
                }
                return false;
            }
        });

        mTextWatcher = new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            // offer the typed text as an emoji icon if it is at most
            // four chars long and starts with a symbol or surrogate char
            @Override
            public void onTextChanged(CharSequence sequence, int i, int i1, int i2) {
                // Saves the text as it is after this edit; loadMissionIcons filters file names by it.
                mIconFilterText = sequence.toString();

                // An empty box leaves the empty view as it was.
                if (sequence.length() > 0) {
                    int charType = Character.getType(sequence.charAt(0));
                    // A character above the basic plane takes two surrogate chars, so the
                    // four-char limit allows up to two such characters.
                    if ((charType == Character.SURROGATE || charType == Character.OTHER_SYMBOL) && sequence.length() <= 4) {
                        final String emoji = sequence.toString();
                        // The grid's empty view doubles as the emoji offer, so it is seen only
                        // when no icon name matches.
                        mIconEmptyTextView.setText(emoji);
                        mIconEmptyTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 48);
                        mIconEmptyTextView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                                if (imm.isActive()) {
                                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                                }
                                dismiss();
                                MissionIcon icon = new MissionIcon(emoji,null);
                                // Routed as a grid pick is, so each opener gets its emoji.
                                sendIcon(icon);
                            }
                        });
                    } else {
                        // Any other text restores the plain no-result message and removes the
                        // emoji click.
                        mIconEmptyTextView.setText(R.string.no_icons_found);
                        mIconEmptyTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                        mIconEmptyTextView.setOnClickListener(null);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The adapter is null until the asset listing arrives, and the listing applies the
                // stored text itself.
                if (mIconAdapter != null) {
                    mIconAdapter.getFilter().filter(editable.toString());
                }
            }
        };
        mIconFilteringEditText.addTextChangedListener(mTextWatcher);

        mIconGridView.setEmptyView(mIconEmptyTextView);
        mIconGridView.setFocusable(false);

        // getItem reads the adapter's current filtered list, so the position matches the cell
        // shown.
        mIconGridView.setOnItemClickListener((parent, view, position, id) -> {
            InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm.isActive()) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
            dismiss();
            MissionIcon icon = (MissionIcon) parent.getAdapter().getItem(position);
            sendIcon(icon);
        });

        // A null listener makes the button simply dismiss the dialog.
        alertDialogBuilder.setNegativeButton(R.string.cancel, null);

        // The skill argument decides the mode. Without it, the title (if not blank) and the
        // mission id are read. With it, the skill name becomes both the title and mSkill.
        String skillTitle = getArguments().getString(ARG_KEY_SKILL);

        if (skillTitle == null) {
            String title = getArguments().getString(DATA_KEY_DIALOG_TITLE, "");
            if (!StringUtils.isBlank(title)) {
                alertDialogBuilder.setTitle(title);
            }
            mMissionId = getArguments().getLong(ICON_KEY_MISSION_ID);
            Log.e("IconSelectDialog", "Argument ID: " + mMissionId);
        } else {
            alertDialogBuilder.setTitle(skillTitle);
            mSkill = skillTitle;
        }
        return alertDialogBuilder.create();
    }

    /**
     * The request argument picks the route. When it is 1, the icon's filename goes out as a
     * fragment result on the activity's manager, carrying the skill name if one was set and
     * otherwise the mission id. The result key is setIconFromEditor when the source argument is
     * editor and setIcon otherwise. Neither factory sets request, and getInt returns 0 for an
     * absent key, which takes the listener path.
     */
    private void sendIcon(MissionIcon icon) {
        Log.e("IconSelectDialog", "Setting icon 1");
        if(getArguments().getInt("request") == 1) {
            if (mSkill != null) {
                Log.e("IconSelectDialog", "Setting icon 2");
                Bundle result = new Bundle();
                result.putString("skill", mSkill);
                result.putString("icon", icon.getFilename());
                String requestKey = "setIcon";

                if (getArguments().getString("source") != null)
                {
                    if (getArguments().getString("source").equals("editor")) {
                        requestKey = "setIconFromEditor";
                    }
                } else {
                    requestKey = "setIcon";
                }
                Log.e("IconSelectDialog", "requestKey: " + requestKey);
                getActivity().getSupportFragmentManager().setFragmentResult(requestKey, result);
            } else {
                Log.e("IconSelectDialog", "Setting icon 3");
                Bundle result = new Bundle();
                Log.e("IconSelectDialog", "Object ID: " + mMissionId);
                result.putLong("id", mMissionId);
                result.putString("icon", icon.getFilename());
                String requestKey = "setIcon";

                if (getArguments().getString("source") != null)
                {
                    if (getArguments().getString("source").equals("editor")) {
                        requestKey = "setIconFromEditor";
                    }
                } else {
                    requestKey = "setIcon";
                }
                Log.e("IconSelectDialog", "requestKey: " + requestKey);
                getActivity().getSupportFragmentManager().setFragmentResult(requestKey, result);
            }
        } else {
            ((OnIconSelectedListener) mContext).onIconSelected(mMissionId, icon);
        }
    }



    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Opens the keyboard with the dialog so the search box can be typed into at once.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Undoes what onCreateDialog set up; cancelling the subscription keeps a late listing from
     * touching the grid after destruction.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Utils.unlockOrientation(getActivity());
        mIconFilteringEditText.removeTextChangedListener(mTextWatcher);
        mIconFilteringEditText.setCursorVisible(false);
        mIconGridView.setOnItemClickListener(null);
        if(mLoadIconsSubscription != null) {
            mLoadIconsSubscription.unsubscribe();
        }
    }

    /**
     * Lists the icons asset folder on the io thread, keeps files whose lowercased name contains
     * the filter text, and delivers the result on the main thread. Any earlier load is cancelled
     * first so that only one load feeds the grid.
     */
    private void loadMissionIcons() {
        if(mLoadIconsSubscription != null) {
            mLoadIconsSubscription.unsubscribe();
        }
        mLoadIconsSubscription = rx.Observable.create(new rx.Observable.OnSubscribe<ArrayList<MissionIcon>>() {
            @Override
            public void call(Subscriber<? super ArrayList<MissionIcon>> subscriber) {
                ArrayList<MissionIcon> missionIcons = new ArrayList<>();
                try {
                    String filterText = mIconFilterText;
                    for (String filename : mContext.getAssets().list(ASSETS_MISSION_ICONS_PATH)) {
                        // An empty filter keeps every file; the filter "Star" keeps
                        // "star_gold.png".
                        if (filterText.matches("") || filename.toLowerCase(Locale.getDefault()).contains(filterText.toLowerCase(Locale.getDefault()))) {
                            MissionIcon missionIcon = new MissionIcon(filename, ASSETS_MISSION_ICONS_PATH);
                            missionIcons.add(missionIcon);
                        }
                    }
                } catch (IOException ioException) {
                    subscriber.onError(ioException);
                }
                subscriber.onNext(missionIcons);
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new rx.Observer<ArrayList<MissionIcon>>() {
                    @Override
                    public void onError(Throwable throwable) {
                        throwable.printStackTrace();
                    }

                    @Override
                    public void onNext(ArrayList<MissionIcon> missionIcons) {
                        // The adapter is built over this same list, so its filter later clears and
                        // refills it in place.
                        mMissionIcons.addAll(missionIcons);
                        mIconAdapter = new IconAdapter(mContext, R.layout.icon_grid_item, mMissionIcons);
                        mIconGridView.setAdapter(mIconAdapter);
                        mIconAdapter.notifyDataSetChanged();
                        // Applies text typed while the listing ran, which afterTextChanged could
                        // not filter without an adapter.
                        mIconAdapter.getFilter().filter(mIconFilterText);
                    }

                    @Override
                    public void onCompleted() {

                    }
                });
    }


    /**
     * The hosting activity must implement this whenever the request argument is not 1.
     */
    public interface OnIconSelectedListener {
        void onIconSelected(long missionId, MissionIcon missionIcon);
    }

    public interface OnSkillIconSelectedListener {
        void onSkillIconSelected(String skill, MissionIcon missionIcon);
    }

}
