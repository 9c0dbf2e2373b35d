/*
 * Profile editor that loads name, title, description and avatar from DatabaseAdapter profile
 * strings into its views and writes edits back. Text edits are saved through per-field delayed
 * runnables on one Handler, tracked in mPendingSaves, run at once in onPause and dropped in
 * onDestroy. An avatar comes either from the icon dialog (an asset .png name or emoji text) or
 * from a gallery pick cropped by UCrop into a file: URI. Every save calls
 * MainActivity.updateProfileViews with the changed key so the host refreshes. The database must be
 * opened in onViewCreated before any load or save, and the show-avatar flag lives in default
 * SharedPreferences.
 */
package com.talvefen.liferpgmissions;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentResultListener;

import com.jakewharton.rxbinding.view.RxView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.tbruyelle.rxpermissions.RxPermissions;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.model.AspectRatio;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import rx.functions.Action1;

public class UserDetailsFragment extends Fragment implements IconSelectDialogFragment.OnIconSelectedListener {

    public static final String KEY_NAME = "name";
    public static final String KEY_TITLE = "title";
    public static final String KEY_AVATAR = "avatar";
    public static final String KEY_DESCRIPTION = "description";
    public static final String KEY_REWARD_POINTS = "rewardPoints";
    public static final String FILE_AVATAR = "LifeRPG_Avatar.png";
    /**
     * With this code, onActivityResult only shows the picked image in the view and stores nothing.
     */
    public static final int REQUEST_SELECT_IMAGE = 1;
    /**
     * With this code, the picked image is sent to UCrop, and the result returns as
     * UCrop.REQUEST_CROP.
     */
    public static final int REQUEST_SELECT_AND_CROP = 2;
    private DatabaseAdapter mDatabaseAdapter;
    private EditText mNameEditText;
    private EditText mTitleEditText;
    private ImageView mAvatarImageView;
    private TextView mEmojiAvatarTextView;
    private EditText mDescriptionEditText;
    private Button mSetCustomAvatarButton;
    /**
     * Debounce delay in ms. Typing "abc" quickly produces one save of "abc" 500 ms after the last
     * keystroke.
     */
    private int mSaveDelayMillis = 500;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment, and
     * every save runnable runs there.
     */
    private Handler mHandler = new Handler();
    /**
     * Holds at most one unsent save per profile key. An entry is replaced on each edit and removed
     * when its save runs.
     */
    private final Map<String, Runnable> mPendingSaves = new HashMap<>();
    private View.OnClickListener mSelectAvatarOnClickListener;
    public CheckBox mShowAvatarCheckBox;
    /**
     * Mirrors the stored preference so the checkbox listener writes only on a real change.
     */
    public boolean mIsAvatarShowing;
    /**
     * Copied from MainActivity once per view creation. It gates the crop button and decides
     * whether a stored file: avatar is shown.
     */
    private boolean mIsCustomAvatarEnabled;

    public static UserDetailsFragment newInstance() {
        UserDetailsFragment fragment = new UserDetailsFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_user_details, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The listener uses this fragment as lifecycle owner. The "icon" string of a "setIcon"
        // result is wrapped as a MissionIcon, and id 0 is passed because onIconSelected does not
        // read the id.
        getActivity().getSupportFragmentManager().setFragmentResultListener("setIcon", this, new FragmentResultListener() {
            @Override
            public void onFragmentResult(String s, Bundle bundle) {
                onIconSelected(0, new MissionIcon(bundle.getString("icon")));
            }
        });

        // Open database
        mDatabaseAdapter = new DatabaseAdapter(getActivity());
        // Opened before loadProfileDetails and before any watcher save can reach the adapter.
        mDatabaseAdapter.open();

        // Find views, set up edit text listeners, and set up click listeners
        mNameEditText = (EditText) view.findViewById(R.id.profileNameEditText);
        mTitleEditText = (EditText) view.findViewById(R.id.profileTitleEditText);
        mAvatarImageView = (ImageView) view.findViewById(R.id.profileAvatarImageView);
        // One listener serves both the image and the emoji view, because loadAvatar and
        // onIconSelected keep only one of them visible.
        mSelectAvatarOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startIconPicker();
            }
        };
        mAvatarImageView.setOnClickListener(mSelectAvatarOnClickListener);
        mEmojiAvatarTextView = (TextView) view.findViewById(R.id.emojiAvatarTextView);
        mEmojiAvatarTextView.setOnClickListener(mSelectAvatarOnClickListener);
        mDescriptionEditText = (EditText) view.findViewById(R.id.profileDescriptionEditText);

        // The watchers are attached before loadProfileDetails runs, so its setText calls also
        // schedule saves. Each field's save rewrites the loaded value after 500 ms.
        mNameEditText.addTextChangedListener(getUpdateDatabaseTextWatcher(KEY_NAME));
        mTitleEditText.addTextChangedListener(getUpdateDatabaseTextWatcher(KEY_TITLE));
        mDescriptionEditText.addTextChangedListener(getUpdateDatabaseTextWatcher(KEY_DESCRIPTION));

        mShowAvatarCheckBox = (CheckBox) view.findViewById(R.id.profileSectionShowAvatarCheckBox);
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        mIsAvatarShowing = preferences.getBoolean("com.talvefen.liferpgmissions.showAvatar", false);
        // Set before the listener is attached, so this initial check does not trigger a write.
        mShowAvatarCheckBox.setChecked(mIsAvatarShowing);
        mShowAvatarCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // setChecked(true) in onIconSelected also lands here. The comparison skips the
                // write when the box was already on.
                if (b != mIsAvatarShowing) {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean("com.talvefen.liferpgmissions.showAvatar", b);
                    // commit writes synchronously, so the flag is stored before the field updates.
                    editor.commit();
                    mIsAvatarShowing = b;
                }
            }
        });

        mSetCustomAvatarButton = view.findViewById(R.id.setCustomAvatarButton);
        mIsCustomAvatarEnabled = ((MainActivity)getActivity()).mIsCustomAvatarEnabled;
        // Each click requests the permission and emits whether it was granted. From API 33,
        // READ_MEDIA_IMAGES is requested instead of READ_EXTERNAL_STORAGE. The request happens
        // even when custom avatars are disabled, and the toast follows.
        RxView.clicks(mSetCustomAvatarButton).compose(RxPermissions.getInstance(getActivity()).ensure(
                Build.VERSION.SDK_INT >= 33 ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE)
        ).subscribe(new Action1<Boolean>() {
            @Override
            public void call(final Boolean granted) {
                if(mIsCustomAvatarEnabled) {
                    if (granted) {
                        startImagePicker(REQUEST_SELECT_AND_CROP);
                    }
                }
                else {
                    Toast.makeText(getActivity(), R.string.item_not_owned, Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Runs last, after every view it fills has been found.
        loadProfileDetails();
    }

    /**
     * Start the image picker and save cropped image to user account if a new image is selected
     * @param request_id Allows the calling function to specify whether to crop or not
     */
    private void startImagePicker(int request_id) {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // The chooser's result comes back to onActivityResult with request_id as the request code.
        startActivityForResult(Intent.createChooser(intent, getString(R.string.select_image)), request_id);
    }

    @Override
    public void onActivityResult(
            int requestCode,
            int resultCode,
            Intent intent
    ) {
        super.onActivityResult(requestCode, resultCode, intent);

        // A new image has been selected from gallery, set as avatar
        if (resultCode == Activity.RESULT_OK) {
            Uri imageUri = intent.getData();
            if (requestCode == REQUEST_SELECT_IMAGE) {
                Picasso.with(getActivity()).load(imageUri).into(mAvatarImageView);
            }
            else if (requestCode == REQUEST_SELECT_AND_CROP) {
                // The destination is a fixed file in the app's external files dir, so each crop
                // overwrites the previous avatar file.
                Uri destinationUri = Uri.fromFile(new File(requireContext().getExternalFilesDir(null), FILE_AVATAR));

                if (imageUri != null) {
                    UCrop.Options options = new UCrop.Options();

                    options.setToolbarTitle(getString(R.string.edit_avatar));
                    options.setToolbarColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
                    options.setStatusBarColor(ContextCompat.getColor(getActivity(), R.color.black));
                    options.setToolbarWidgetColor(ContextCompat.getColor(getActivity(), R.color.colorSelector));

                    // Index 0 preselects the first entry, a square 1:1. The second entry is
                    // labelled with the original-aspect-ratio string.
                    options.setAspectRatioOptions(0,
                            new AspectRatio(null, 1, 1),
                            new AspectRatio(getString(R.string.original_aspect_ratio), 0, 0));

                    // Starting with the fragment routes UCrop's result to this fragment's
                    // onActivityResult rather than the activity's.
                    UCrop.of(imageUri, destinationUri)
                            .withOptions(options)
                            .start(getActivity(), this);
                }
            }
            else if (requestCode == UCrop.REQUEST_CROP) {
                Uri resultUri = UCrop.getOutput(intent);

                if (resultUri != null) {
                    // The crop always lands at the same URI, so its Picasso cache entry is dropped
                    // to avoid showing the previous crop.
                    Picasso.with(getActivity()).invalidate(resultUri);
                    // Stored as a file: URI string, which loadAvatar recognises by its prefix.
                    mDatabaseAdapter.setProfileString(KEY_AVATAR, resultUri.toString());
                    loadAvatar();
                    ((MainActivity)getActivity()).updateProfileViews(KEY_AVATAR);
                }
            }
        }

        // Checked outside the RESULT_OK branch because UCrop reports errors with its own result
        // code.
        if (resultCode == UCrop.RESULT_ERROR) {
            Toast.makeText(getActivity(), R.string.cropping_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Load existing values from the database to fill in details
     */
    public void loadProfileDetails() {
        String name = mDatabaseAdapter.getProfileString(KEY_NAME);
        mNameEditText.setText(name);

        String title = mDatabaseAdapter.getProfileString(KEY_TITLE);
        mTitleEditText.setText(title);

        // Set up avatar
        loadAvatar();

        String description = mDatabaseAdapter.getProfileString(KEY_DESCRIPTION);
        mDescriptionEditText.setText(description);
    }

    /**
     * Generates a text watcher to track when the edit text has been edited
     * @param key Key under which database value is stored
     * @return TextWatcher to be bound to the edit text
     */
    private TextWatcher getUpdateDatabaseTextWatcher(final String key) {
        // Saves are debounced. Each edit cancels this field's pending save and schedules its own.
        TextWatcher updateDatabaseTextWatcher = new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                Runnable pendingSave = mPendingSaves.remove(key);
                if (pendingSave != null) {
                    mHandler.removeCallbacks(pendingSave);
                }
                // The text is captured now, so the delayed save writes the value as of this edit.
                Runnable saveRunnable = getUpdateDatabaseRunnable(key, editable.toString());
                mPendingSaves.put(key, saveRunnable);
                mHandler.postDelayed(saveRunnable, mSaveDelayMillis);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        };
        return updateDatabaseTextWatcher;
    }

    /**
     * Generate runnable to save data to a ProfileString in the database
     * @param key Key under which database value is stored
     * @param string Value to be saved to the database
     * @return UpdateDatabaseRunnable which can be used to save data to the database in future
     */
    private Runnable getUpdateDatabaseRunnable(final String key, final String string) {
        Runnable updateDatabaseRunnable = new Runnable() {
            @Override
            public void run() {
                // Removes itself first, so onPause cannot run it again and the map holds only
                // unsent saves.
                mPendingSaves.remove(key);
                mDatabaseAdapter.setProfileString(key, string);
                ((MainActivity) getActivity()).updateProfileViews(key);
            }
        };
        return updateDatabaseRunnable;
    }

    @Override
    public void onPause() {
        // Runs pending saves now, while the activity and the header are still there.
        for (Runnable pendingSave : new ArrayList<>(mPendingSaves.values())) {
            // The values were copied into a list because each run() removes its own map entry.
            // Removing the callback before running stops the handler from running it a second
            // time.
            mHandler.removeCallbacks(pendingSave);
            pendingSave.run();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // A null token removes every callback and message on this handler, including saves posted
        // after onPause.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void loadAvatar() {
        // Picks one of three displays. Null or empty shows the collections placeholder, a ".png"
        // or "file:" value is loaded as an image, and anything else is shown as emoji text.
        String avatarFileName = mDatabaseAdapter.getProfileString(KEY_AVATAR);

        // If the avatarFileName is empty or null, display the collections icon
        if (avatarFileName == null || avatarFileName.isEmpty()) {
            mAvatarImageView.setVisibility(View.VISIBLE);
            mEmojiAvatarTextView.setVisibility(View.GONE);
            mAvatarImageView.setImageResource(R.drawable.ic_collections_white_36dp);
        }
        // An image is displayed as avatar
        else if (avatarFileName.endsWith(".png") || avatarFileName.startsWith("file:")) {
            mAvatarImageView.setVisibility(View.VISIBLE);
            mEmojiAvatarTextView.setVisibility(View.GONE);
            // 48 dp in pixels, for example 144 px at density 3.
            int dimensionAvatarSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, getResources().getDisplayMetrics());
            Picasso picasso = Picasso.with(getActivity());
            if(avatarFileName.startsWith("file:")){
                if(!mIsCustomAvatarEnabled){
                    avatarFileName = "file:///android_asset/icons/Account.png";
                }
            }
            else {
                avatarFileName = "file:///android_asset/icons/" + avatarFileName;
            }
            // centerInside keeps the image's aspect ratio within the 48 dp square.
            picasso.load(avatarFileName).resize(dimensionAvatarSize,dimensionAvatarSize).centerInside().into(mAvatarImageView);
        }
        // Emoji is displayed as avatar
        else {
            mAvatarImageView.setVisibility(View.GONE);
            mEmojiAvatarTextView.setVisibility(View.VISIBLE);
            mEmojiAvatarTextView.setText(avatarFileName);
        }
    }

    /**
     * Open the icon picker so user can choose an avatar. When choosing is done, this will load the icon details.
     */
    private void startIconPicker() {
        IconSelectDialogFragment fragment = IconSelectDialogFragment.newInstance(0L, getString(R.string.select_avatar));
        Bundle fragmentArguments = fragment.getArguments();
        // Adds an int "request" of 1 to the dialog's argument bundle before it is shown.
        fragmentArguments.putInt("request", 1);

        fragment.setArguments(fragmentArguments);
        fragment.show(getActivity().getSupportFragmentManager(), "select_icon_dialog");
    }

    @Override
    public void onIconSelected(long iconId, MissionIcon icon) {
        // The name is either an asset ".png" or emoji text. It is saved and the host refreshed
        // before the views change. The views are updated here directly instead of through
        // loadAvatar.
        String avatarFileName = icon.getFilename();
        mDatabaseAdapter.setProfileString(KEY_AVATAR, avatarFileName);
        ((MainActivity) getActivity()).updateProfileViews(KEY_AVATAR);

        // An image has been selected from asset library
        if (avatarFileName.endsWith(".png")) {
            mAvatarImageView.setVisibility(View.VISIBLE);
            mEmojiAvatarTextView.setVisibility(View.GONE);
            Picasso.with(getActivity())
                    .load("file:///android_asset/icons/" + icon.getFilename())
                    .into(mAvatarImageView, new Callback() {
                        @Override
                        public void onSuccess() {
                        }

                        @Override
                        public void onError() {
                        }
                    });
        }
        // An emoji has been selected as avatar
        else {
            mAvatarImageView.setVisibility(View.GONE);
            mEmojiAvatarTextView.setVisibility(View.VISIBLE);
            mEmojiAvatarTextView.setText(avatarFileName);
        }
        // Checking the box fires the checkbox listener, which stores showAvatar as true if it was
        // off.
        mShowAvatarCheckBox.setChecked(true);
    }

}
