package com.talvefen.liferpgmissions;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.github.florent37.viewanimator.AnimationListener;
import com.github.florent37.viewanimator.ViewAnimator;
import com.squareup.picasso.Picasso;

import java.text.NumberFormat;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.Interval;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ProgressFragment extends Fragment {

    public static final String
            CACHE_DISPLAY_LEVEL = "levelDisplay",
            CACHE_DISPLAY_XP = "xpDisplay",
            CACHE_DISPLAY_XP_UNTIL_NEXT_LEVEL = "nextLevelXPDisplay",
            CACHE_PERCENTAGE_PROGRESS = "percentageProgress";

    public static final String
            PREFERENCE_MANUAL_ENERGY_VALUE = "manualEnergyValue",
            PREFERENCE_SHOW_LIFE_BAR = "showLifeBar",
            PREFERENCE_ENERGY_SORTING_ENABLED = "enableEnergySorting";

    public static final String ENERGY_SUFFIX = "/100";
    public static final int PROFILE_EDITED = 1;
    public int mTotalXP, mRewardPoints;
    /**
     * Static, so every instance shares one value. It is written by loadEnergy each second, by the
     * seek bar, and by the energy dialog's result.
     */
    public static int mEnergyLevel;
    /**
     * Handles animation of the Progress Views.
     */
    public boolean mAnimateFlag;
    int mSleepHour, mSleepMinutes, mWakeHour, mWakeMinutes;
    String mEnergyType;
    boolean mShowAvatar;
    TextView mAvatarTextView;
    ImageView mAvatarImageView;
    Subscription mLoadProgressSubscription;
    Handler mEnergyBarHandler = new Handler();
    Runnable mUpdateEnergyBar = new Runnable() {
        @Override
        public void run() {
            loadEnergy();
            // Reposts itself every second, so the chain runs until onPause or a hidden life bar
            // removes it.
            mEnergyBarHandler.postDelayed(this, 1000);
        }
    };
    /**
     * Formats the time left until the user sleeps, or the time spent resting.
     */
    PeriodFormatter mPeriodFormatter = new PeriodFormatterBuilder()
            .printZeroRarelyFirst()
            .minimumPrintedDigits(2)
            .appendHours()
            .appendSeparator(":")
            .printZeroAlways()
            .minimumPrintedDigits(2)
            .appendMinutes()
            .appendSeparator(":")
            .printZeroAlways()
            .minimumPrintedDigits(2)
            .appendSeconds()
            .toFormatter();
    boolean mIsLoadingInProgress = false;
    Handler mExpansionHandler = new Handler();
    Runnable mExpansionRunnable = new Runnable() {
        @Override
        public void run() {
            MainActivity activity = (MainActivity) getActivity();
            // Collapses only when the activity exists and mWereTopViewsExpanded is false.
            // mIsLoadingInProgress is cleared only on this path.
            if (activity != null && !activity.mWereTopViewsExpanded) {
                activity.collapseTopViews();
                mIsLoadingInProgress = false;
            }
        }
    };
    boolean mIsEnergyTypeManual;
    private ProgressBar mLevelProgressBar, mEnergyProgressBar;
    private FrameLayout mAvatarFrame;
    private SeekBar mEnergySeekBar;
    private DatabaseAdapter mDatabaseAdapter;
    private TextView mUserNameDisplay, mUserLevelDisplay, mXPDisplay,
            mXPUntilNextLevelDisplay, mUserTitleDisplay, mEnergyLeftText,
            mEnergyRightText, mRewardPointsDisplay;
    private boolean mIsCustomAvatarEnabled, mFirstRun = true, mShowLifeBar;
    /**
     * Groups digits by the default locale, for example "12,345" in English.
     */
    private NumberFormat mNumberFormat = NumberFormat.getInstance(Locale.getDefault());
    private int mPreviousTotalXP, mPreviousNextLevelXP, mCurrentLevel, mNextLevelXP,
            mPreviousLevel = 0, mPreviousLevelProgressBarPercentage = 0, mLevelProgressBarPercentage,
            mPreviousRewardPoints;
    private String mName = "", mTitle = "", mAvatar;
    private Handler mAnimationHandler = new Handler();
    private Runnable mAnimationRunnable = new Runnable() {
        @Override
        public void run() {
            // The animation ends only once the bar has caught up within the same level. The bar
            // then reloads exact values, because the ticks below count XP one by one and can stop
            // short of or past the real total.
            if (mPreviousLevelProgressBarPercentage >= mLevelProgressBarPercentage
                    && mPreviousLevel == mCurrentLevel) {
                //Stop animation
                mAnimationHandler.removeCallbacks(mAnimationRunnable);
                // loadProgress snapshots the current values as "previous", so this reload takes
                // the non-animated branch and stops the tick chain.
                loadProgress();
                mAnimateFlag = false;
            }

            //Level increased: notify the user and restart the bar from zero.
            else if (mCurrentLevel > mPreviousLevel && mPreviousLevelProgressBarPercentage >= 100) {
                // The bar has passed 100 while a higher level is pending. Show the new level,
                // queue the level-up notice, and restart the bar at 0 for the next level's share.
                mUserLevelDisplay.setText(String.valueOf(mCurrentLevel));
                ((MainActivity) getActivity())
                        .enqueueNotification(new Progress(mCurrentLevel, mAvatar),
                                AnimatedNotification.NOTIFY_LEVEL_UP, R.color.snackBarGray, null);
                mPreviousLevel = mCurrentLevel;
                mPreviousLevelProgressBarPercentage = 0;
                mLevelProgressBar.setProgress(0);
                mAnimateFlag = true;
                mAnimationHandler.postDelayed(this, 30);
            } else {
                mAnimateFlag = true;
                mAnimationHandler.postDelayed(this, 30);
            }

            // Each 30 ms tick adds 1 XP to the shown total and 1 percent to the bar, so the text
            // and the bar advance at the same rate regardless of how much XP was gained.
            if (mAnimateFlag) {
                //Update XP TextViews
                mPreviousTotalXP++;
                mPreviousLevelProgressBarPercentage++;
                mLevelProgressBar.setProgress(mPreviousLevelProgressBarPercentage);

                //Formatting the strings
                String currentXP = mNumberFormat.format(mPreviousTotalXP),
                        nextLevelXP = mNumberFormat.format(mPreviousNextLevelXP);
                mXPDisplay.setText(currentXP + "/" + nextLevelXP);
                mXPUntilNextLevelDisplay.setText(mNumberFormat.format(mPreviousNextLevelXP - mPreviousTotalXP));
            } else {
                closeProgressAreaAfterDelay();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDatabaseAdapter = new DatabaseAdapter(getActivity());
        mDatabaseAdapter.open();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.fragment_progress, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mAvatarImageView = (ImageView) view.findViewById(R.id.avatarImage);
        mAvatarTextView = (TextView) view.findViewById(R.id.avatarTextView);
        mAvatarFrame = (FrameLayout) view.findViewById(R.id.avatarFrameLayout);

        //Make Touch Events of the FrameLayout redirect to the Profile Editor
        mAvatarFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).mNavigationSpinner.setSelection(MainActivity.SECTION_PROFILE);
            }
        });

        mEnergyLeftText = (TextView) view.findViewById(R.id.energyLeftText);
        mEnergyRightText = (TextView) view.findViewById(R.id.energyRightText);
        mEnergyProgressBar = (ProgressBar) view.findViewById(R.id.energyProgressBar);
        mEnergySeekBar = (SeekBar) view.findViewById(R.id.energySeekBar);
        mEnergySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                mEnergyRightText.setText(SetEnergyLevelDialogFragment
                        .getEnergyLevelDescription(getActivity(), progress));
                mEnergyLeftText.setText(progress + ENERGY_SUFFIX);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                //Do not do anything when tracking touch.
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The value is persisted only when the touch ends, not on every change. commit
                // writes synchronously.
                mEnergyLevel = seekBar.getProgress();
                SharedPreferences.Editor editor =
                        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                editor.putInt(PREFERENCE_MANUAL_ENERGY_VALUE, mEnergyLevel);
                editor.commit();
            }
        });
        mUserNameDisplay = (TextView) view.findViewById(R.id.userNameDisplayText);
        mUserTitleDisplay = (TextView) view.findViewById(R.id.userTitleDisplayText);
        mUserLevelDisplay = (TextView) view.findViewById(R.id.levelDisplayText);
        mLevelProgressBar = (ProgressBar) view.findViewById(R.id.levelProgressBar);
        mXPDisplay = (TextView) view.findViewById(R.id.xpDisplay);
        mXPUntilNextLevelDisplay = (TextView) view.findViewById(R.id.xpUntilNextLevelDisplay);
        mRewardPointsDisplay = (TextView) view.findViewById(R.id.userRPDisplay);
        mIsCustomAvatarEnabled = ((MainActivity) getActivity()).mIsCustomAvatarEnabled;

        loadProfile();
    }

    /**
     * Reads the Life Bar Fragment SharedPreferences and then sets the values to the
     * member fields.
     */
    public void loadLifeBarPreferences() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        mWakeHour = sp.getInt("wakeHour", SleepParamsDialogFragment.DEFAULT_WAKE_HOUR);
        mWakeMinutes = sp.getInt("wakeMinutes", SleepParamsDialogFragment.DEFAULT_WAKE_MINUTES);
        mSleepHour = sp.getInt("sleepHour", SleepParamsDialogFragment.DEFAULT_SLEEP_HOUR);
        mSleepMinutes = sp.getInt("sleepMinutes", SleepParamsDialogFragment.DEFAULT_SLEEP_MINUTES);
    }

    /**
     * Shows the Sleep Schedule Preference Dialog Fragment
     */
    public void showSleepSettingsDialogFragment() {
        FragmentManager fm = getFragmentManager();
        SleepParamsDialogFragment sleepParamsDialogFragment = SleepParamsDialogFragment.newInstance();
        sleepParamsDialogFragment.setTargetFragment(this, SleepParamsDialogFragment.REQUEST_SET_SLEEP_WAKE_TIMES);
        sleepParamsDialogFragment.show(fm, "sleep_params_dialog");
    }

    /**
     * Shows the EnergyLevel prompt.
     */
    public void showSetEnergyLevelDialogFragment() {
        FragmentManager fm = getFragmentManager();
        SetEnergyLevelDialogFragment setEnergyFrag = SetEnergyLevelDialogFragment.newInstance();
        setEnergyFrag.setTargetFragment(this, SetEnergyLevelDialogFragment.REQUEST_SET_ENERGY_LEVEL);
        setEnergyFrag.show(fm, "set_energy_level_dialog");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 comes from the sleep dialog and 2 from the energy dialog, as set by
        // setTargetFragment. Result code 1 means a new value was chosen.
        if (requestCode == SleepParamsDialogFragment.REQUEST_SET_SLEEP_WAKE_TIMES) {
            if (resultCode == SleepParamsDialogFragment.RESULT_SLEEP_WAKE_TIMES_SET) {
                loadLifeBarPreferences();
            }
        } else if (requestCode == SetEnergyLevelDialogFragment.REQUEST_SET_ENERGY_LEVEL) {
            if (resultCode == SetEnergyLevelDialogFragment.RESULT_ENERGY_LEVEL_SET) {
                mEnergyLevel = data.getIntExtra("newEnergyLevel", mEnergyLevel);
                updateManualEnergyLevel();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        loadEnergySettings();

        if (mShowLifeBar) {
            // Manual mode shows the seek bar instead of the progress bar and drops the
            // sleep-settings click. Automatic mode starts the per-second energy updates.
            mIsEnergyTypeManual = mEnergyType.equals("energyTypeManual");
            showEnergyBarViews(true);

            if (mIsEnergyTypeManual) {
                mEnergyProgressBar.setVisibility(View.GONE);
                mEnergySeekBar.setVisibility(View.VISIBLE);
                updateManualEnergyLevel();
                mEnergyProgressBar.setOnClickListener(null);
            } else {
                loadLifeBarPreferences();
                mEnergyProgressBar.setVisibility(View.VISIBLE);
                mEnergySeekBar.setVisibility(View.GONE);

                mEnergyBarHandler.post(mUpdateEnergyBar);
                mEnergyProgressBar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showSleepSettingsDialogFragment();
                    }
                });
            }
        } else {
            showEnergyBarViews(false);
            mEnergyBarHandler.removeCallbacks(mUpdateEnergyBar);
        }
    }

    /**
     * Shows/Hides the Energy views.
     *
     * @param setVisible true if we want to set the views to visible.
     *                   False if we want to set them to GONE.
     */
    private void showEnergyBarViews(boolean setVisible) {
        mEnergyProgressBar.setVisibility(setVisible ? View.VISIBLE : View.GONE);
        mEnergySeekBar.setVisibility(setVisible ? View.VISIBLE : View.GONE);
        mEnergyLeftText.setVisibility(setVisible ? View.VISIBLE : View.GONE);
        mEnergyRightText.setVisibility(setVisible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onPause() {
        super.onPause();
        mEnergyBarHandler.removeCallbacks(mUpdateEnergyBar);
    }

    /**
     * Updates the manual Energy level.
     */
    public void updateManualEnergyLevel() {
        mEnergySeekBar.setProgress(mEnergyLevel);
        mEnergyRightText.setText(SetEnergyLevelDialogFragment
                .getEnergyLevelDescription(getActivity(), mEnergyLevel));
        mEnergyLeftText.setText(mEnergyLevel + ENERGY_SUFFIX);
    }

    /**
     * Calculates the current Energy and sets the progress bar.
     */
    public void loadEnergy() {
        DateTime currentTime = new DateTime();
        DateTime wakeTime = new DateTime().withTime(mWakeHour, mWakeMinutes, 0, 0);
        DateTime sleepTime = new DateTime().withTime(mSleepHour, mSleepMinutes, 0, 0);
        // When sleep is earlier on the clock than wake (default wake 09:00, sleep 01:00), sleep
        // falls on the next day.
        if (sleepTime.isBefore(wakeTime)) sleepTime = sleepTime.plusDays(1);

        //Check if current time is actually in the past, and not the date of waking up.
        if (currentTime.isBefore(sleepTime) && currentTime.isBefore(wakeTime)) {
            // Before both times, the current awake period began yesterday. Example: at 00:30 with
            // the defaults, the window becomes yesterday 09:00 to today 01:00.
            wakeTime = wakeTime.minusDays(1);
            sleepTime = sleepTime.minusDays(1);
        }

        // Despite its name, this interval spans wake to sleep, which is the awake period (16 h
        // with the defaults).
        Interval totalSleepInterval = new Interval(wakeTime, sleepTime);

        if (currentTime.isAfter(wakeTime) && currentTime.isBefore(sleepTime)) {
            Interval leftAwakeInterval = new Interval(currentTime, sleepTime);
            // Energy is the share of the awake period still left. Example: at 00:30, 30 min of 960
            // min gives 3.125, which rounds to 3.
            int percentage = Math.round(
                    ((float) leftAwakeInterval.toDurationMillis() / totalSleepInterval.toDurationMillis()) * 100);

            mEnergyLevel = percentage;
            mEnergyProgressBar.setProgressDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.progress_energy));
            mEnergyProgressBar.setProgress(percentage);
            // The formatter omits hours when they are zero. For example, 1 h 5 min 7 s prints
            // "01:05:07" and 5 min 7 s prints "05:07".
            mEnergyRightText.setText(getString(R.string.time_left, mPeriodFormatter.print(leftAwakeInterval.toPeriod())));
            mEnergyLeftText.setText(percentage + ENERGY_SUFFIX);
        } else {
            //We are resting.

            //Set wakeTime to be the day after sleepTime, so that duration can be measured:
            DateTime wakeTimeAfter = wakeTime;
            // Moving wake past sleep gives the rest period a positive length. With the defaults it
            // runs from today 01:00 to today 09:00.
            if (wakeTime.isBefore(sleepTime)) wakeTimeAfter = wakeTimeAfter.plusDays(1);
            Interval totalRestIntervalUntilNextDay = new Interval(sleepTime, wakeTimeAfter);
            Interval rightNowUntilSleepTime = new Interval(sleepTime, currentTime);

            // Resting percentage is the share of the rest period already elapsed. Example: at
            // 03:00, 2 h of 8 h gives 25.
            int percentage = Math.round(
                    ((float) rightNowUntilSleepTime.toDurationMillis() / totalRestIntervalUntilNextDay.toDurationMillis()) * 100);

            mEnergyLevel = percentage;
            mEnergyProgressBar.setProgressDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.progress_resting));
            mEnergyProgressBar.setProgress(percentage);
            mEnergyRightText.setText(getString(R.string.time_resting, mPeriodFormatter.print(rightNowUntilSleepTime.toPeriod())));
            mEnergyLeftText.setText(percentage + ENERGY_SUFFIX);
        }
    }

    /**
     * Loads the Profile details such as the User's Name, Title, Level, and the
     * image linked to the user's Avatar.
     */
    public void loadProfile() {
        loadName();
        loadTitle();
        loadAvatar();
    }

    /**
     * Loads the user's Name from the SQLite Database and displays it to the
     * UI. In case no text could be loaded, will display "Edit Profile"
     */
    public void loadName() {
        mName = mDatabaseAdapter.getProfileString("name");

        // An empty name falls back to the edit-profile text.
        if (mName.isEmpty()) mName = getString(R.string.edit_profile);
        mUserNameDisplay.setText(mName);
    }

    /**
     * Loads the user's Title from the SQLite Database and displays it to the
     * UI. In case no text could be loaded, will display "Edit Profile."
     */
    public void loadTitle() {
        mTitle = mDatabaseAdapter.getProfileString("title");

        if (mTitle.isEmpty()) mTitle = getString(R.string.edit_profile);
        mUserTitleDisplay.setText(mTitle);
        // Shows mCurrentLevel as it stands, which is 0 until the first progress load completes.
        mUserLevelDisplay.setText(String.valueOf(mCurrentLevel));
    }

    /**
     * Loads the avatar image from the "icons" assets folder (or a custom file),
     * or shows the avatar text, depending on the stored avatar.
     */
    public void loadAvatar() {
        // Without an activity, mShowAvatar keeps its previous value; it starts as false.
        if (getActivity() != null)
            mShowAvatar = PreferenceManager.getDefaultSharedPreferences(getActivity())
                    .getBoolean("com.talvefen.liferpgmissions.showAvatar", true);

        if (mShowAvatar) {
            mAvatar = mDatabaseAdapter.getProfileString("avatar");

            if (mAvatar != null && !mAvatar.isEmpty()) {
                mAvatarFrame.setVisibility(View.VISIBLE);
                // A ".png" name is an asset under icons. A "file:" value is a custom image, shown
                // only while custom avatars are enabled. Any other text is shown as-is in the
                // TextView.
                if (mAvatar.endsWith(".png") || mAvatar.startsWith("file:")) {
                    //Load an avatar image from the assets folder
                    mAvatarImageView.setVisibility(View.VISIBLE);
                    mAvatarTextView.setVisibility(View.GONE);
                    // 48 dp in pixels, for example 96 px at a density of 2.0.
                    int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                            48, getResources().getDisplayMetrics());
                    Picasso picasso = Picasso.with(getActivity());
                    if (!mAvatar.startsWith("file:")) {
                        picasso.load("file:///android_asset/icons/" + mAvatar)
                                .resize(size, size).centerInside().into(mAvatarImageView);
                    } else {
                        if (mIsCustomAvatarEnabled)
                            picasso.load(mAvatar).resize(size, size).centerInside().into(mAvatarImageView);
                        else
                            picasso.load("file:///android_asset/icons/Account.png")
                                    .resize(size, size).centerInside().into(mAvatarImageView);
                    }
                } else {
                    //Set the TextView to show only the user's emoji and hide the ImageView
                    mAvatarImageView.setVisibility(View.GONE);
                    mAvatarTextView.setVisibility(View.VISIBLE);
                    mAvatarTextView.setText(mAvatar);
                }
            } else {
                //Load the default avatar from the assets folder.
                mAvatarFrame.setVisibility(View.VISIBLE);
                mAvatarImageView.setVisibility(View.VISIBLE);
                mAvatarTextView.setVisibility(View.GONE);
                Picasso.with(getActivity())
                        .load("file:///android_asset/icons/Account.png")
                        .into(mAvatarImageView);
            }
        } else {
            //Hide the avatar
            mAvatarImageView.setVisibility(View.GONE);
            mAvatarTextView.setVisibility(View.GONE);
            mAvatarFrame.setVisibility(View.GONE);
        }
    }

    /**
     * Load the SharedPreferences of the Energy Fragment.
     */
    private void loadEnergySettings() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());

        mShowLifeBar = sp.getBoolean(PREFERENCE_SHOW_LIFE_BAR, true);
        mEnergyType = sp.getString("energyType", "energyTypeWakeRestTimes");
        // The stored manual value is read only in manual mode, defaulting to 100.
        if (mEnergyType.equals("energyTypeManual"))
            mEnergyLevel = sp.getInt(PREFERENCE_MANUAL_ENERGY_VALUE, 100);
    }

    /**
     * Updates all progress home screen widgets.
     */
    public static void updateProgressWidgets(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(context, ProgressWidgetProvider.class));
        ProgressWidgetProvider widgetProvider = new ProgressWidgetProvider();
        // Calls onUpdate directly on a new provider for every placed widget, so the refresh
        // happens on the caller's thread.
        widgetProvider.onUpdate(context, appWidgetManager, ids);
    }

    /**
     * Loads the XP and reward points and updates the progress views. This can be
     * called in the MainActivity to update the progress bar after a change made by
     * the user.
     */
    public void loadProgress() {
        mIsLoadingInProgress = true;
        // On the first run there is nothing earlier to animate from, so the previous values stay
        // as they are.
        if (!mFirstRun) {
            mPreviousTotalXP = mTotalXP;
            mPreviousNextLevelXP = mNextLevelXP;
            mPreviousLevelProgressBarPercentage = mLevelProgressBarPercentage;
            mPreviousLevel = mCurrentLevel;
            mPreviousRewardPoints = mRewardPoints;
        }

        // The database read runs on the io scheduler; the observer's view updates run on the main
        // thread.
        mLoadProgressSubscription = getObservable().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(getObserver());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        //Release the subscription.
        if (mLoadProgressSubscription != null) mLoadProgressSubscription.unsubscribe();
        mAnimationHandler.removeCallbacks(mAnimationRunnable);
    }

    /**
     * This Observable Loads the XP and the reward points asynchronously.
     *
     * @return Observable that loads XP and reward points.
     */
    private Observable<Progress> getObservable() {
        return Observable.create(new Observable.OnSubscribe<Progress>() {
            @Override
            public void call(Subscriber<? super Progress> subscriber) {
                int totalXP = mDatabaseAdapter.getTotalXP(),
                        rewardPoints = mDatabaseAdapter.getProfileInt("rewardPoints");
                // Values go through onNext; views are touched only in onCompleted.
                subscriber.onNext(new Progress(totalXP, rewardPoints));
                subscriber.onCompleted();
            }
        });
    }

    /**
     * The observer that updates the progress views from the loaded XP data and sets
     * the current level and other relevant data to the member fields.
     *
     * @return An observer for the Observable returned by getObservable().
     */
    private Observer<Progress> getObserver() {
        return new Observer<Progress>() {
            @Override
            public void onCompleted() {
                //Update the progress bar and other views with the loaded data.
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
                mUserNameDisplay.setText(mName);
                SharedPreferences.Editor editor = sp.edit();

                StringBuilder levelDisplayBuilder = new StringBuilder();
                mCurrentLevel = getCurrentLevel(mTotalXP);
                levelDisplayBuilder.append(mCurrentLevel);
                editor.putString(CACHE_DISPLAY_LEVEL, levelDisplayBuilder.toString());
                //Set the percentage progress
                mLevelProgressBarPercentage = getPercentageProgress(mTotalXP, mCurrentLevel);
                editor.putInt(CACHE_PERCENTAGE_PROGRESS, mLevelProgressBarPercentage);

                StringBuilder xpDisplayBuilder = new StringBuilder();
                xpDisplayBuilder.append(mNumberFormat.format(mTotalXP));
                xpDisplayBuilder.append("/");
                mNextLevelXP = getNextLevelXP(mCurrentLevel);
                xpDisplayBuilder.append(mNumberFormat.format(mNextLevelXP));
                editor.putString(CACHE_DISPLAY_XP, xpDisplayBuilder.toString());

                StringBuilder xpUntilNextLevelDisplayBuilder = new StringBuilder();
                xpUntilNextLevelDisplayBuilder.append(mNumberFormat.format(mNextLevelXP - mTotalXP));
                editor.putString(CACHE_DISPLAY_XP_UNTIL_NEXT_LEVEL, xpUntilNextLevelDisplayBuilder.toString());
                // The cached strings are committed synchronously before the widget refresh at the
                // end of this method.
                editor.commit();

                if (mTotalXP != mPreviousTotalXP && !mFirstRun) {
                    //Expand the top views only if the current level's total XP
                    // is not equal to the previous saved values.
                    ((MainActivity) getActivity()).expandTopViews();
                }

                //Animate an increase in XP.
                if (mTotalXP > mPreviousTotalXP && !mFirstRun) {
                    // First loads and XP decreases set the views directly. Only a gain after the
                    // first load counts up.
                    animate();
                } else {
                    //If there is a decrease in the XP, no animation
                    // is to be done we simply set the progress.
                    //Stop animation
                    mAnimationHandler.removeCallbacks(mAnimationRunnable);
                    mLevelProgressBar.setProgress(mLevelProgressBarPercentage);
                    mXPDisplay.setText(xpDisplayBuilder.toString());
                    mXPUntilNextLevelDisplay.setText(xpUntilNextLevelDisplayBuilder.toString());
                    mUserLevelDisplay.setText(levelDisplayBuilder.toString());
                    closeProgressAreaAfterDelay();
                }

                // Reward points count from the snapshot to the new value over 800 ms, except on
                // the first load.
                if (!mFirstRun) {
                    ViewAnimator.animate(mRewardPointsDisplay)
                            .custom(new AnimationListener.Update<TextView>() {
                                @Override
                                public void update(TextView view, float value) {
                                    view.setText(String.valueOf((int) value));
                                }
                            }, mPreviousRewardPoints, mRewardPoints)
                            .duration(800)
                            .start();
                } else {
                    mRewardPointsDisplay.setText(String.valueOf(mRewardPoints));
                }
                // From here on, each load compares against the snapshot taken in loadProgress.
                if (mFirstRun) mFirstRun = false;

                updateProgressWidgets(getActivity().getApplication());
            }

            @Override
            public void onError(Throwable e) {
                Toast.makeText(getActivity(), "Error: " + e, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onNext(Progress progress) {
                // Stores only the loaded values. onCompleted derives level, percentage and display
                // strings from them.
                mTotalXP = progress.mXP;
                mRewardPoints = progress.mRewardPoints;
            }
        };
    }

    /**
     * Performs a reward points counter.
     */
    public void animateRewardPointsCounter(float prevPoints, float newPoints) {
        if (mRewardPointsDisplay != null) {
            ViewAnimator.animate(mRewardPointsDisplay)
                    .custom(new AnimationListener.Update<TextView>() {
                        @Override
                        public void update(TextView view, float value) {
                            view.setText(String.valueOf((int) value));
                        }
                    }, prevPoints, newPoints)
                    .duration(800)
                    .onStop(new AnimationListener.Stop() {
                        @Override
                        public void onStop() {
                            updateProgressWidgets(getActivity());
                        }
                    })
                    .start();
        }
    }

    /**
     * Reloads the Reward Points from the database.
     */
    public void updateRewardPoints() {
        mRewardPoints = mDatabaseAdapter.getProfileInt("rewardPoints");
    }

    /**
     * Collapses the top views after a delay.
     */
    private void closeProgressAreaAfterDelay() {
        mExpansionHandler.postDelayed(mExpansionRunnable, 3000);
    }

    /**
     * Removes the expansion callback.
     */
    private void removeExpansionCallback() {
        mExpansionHandler.removeCallbacks(mExpansionRunnable);
    }

    /**
     * Animate the level progress.
     */
    private void animate() {
        // Cancels a pending collapse so the area stays open during the count. Removing pending
        // ticks keeps only one tick chain running.
        removeExpansionCallback();
        mAnimationHandler.removeCallbacks(mAnimationRunnable);
        mAnimationHandler.postDelayed(mAnimationRunnable, 30);
    }

    /**
     * Returns the current Level of the user from their
     * Total XP, based on the formula:
     * Floor((Square root(Total XP/125 + 1) + 1)/2)
     *
     * @param totalXP Total XP of the current Mission.
     * @return current Level of the user.
     */
    public static int getCurrentLevel(int totalXP) {
        // Worked values: 0 XP gives sqrt(1) = 1, so (1 + 1) / 2 = 1, level 1. 1000 XP gives sqrt(8
        // + 1) = 3, so level 2. 3000 XP gives sqrt(24 + 1) = 5, so level 3. Any negative totalXP
        // yields level 0, since the root is below 1 or NaN, and (int) of NaN is 0.
        double sqrt = Math.sqrt((double) totalXP / 125 + 1);
        double div = (sqrt + 1) / 2;
        return (int) Math.floor(div);
    }

    /**
     * Returns the percentage progress of the current level.
     *
     * @param totalXP        The total XP of the user.
     * @param currentLevelNo The level of the user
     * @return percentage progress within the current level.
     */
    public static int getPercentageProgress(int totalXP, int currentLevelNo) {
        //Get the previous level of XP
        int prevLevelXP = getPrevLevelXP(currentLevelNo);

        //Get the next level XP
        int nextLevelXP = getNextLevelXP(currentLevelNo);

        //Calculate the percentage progress thus far.
        float percentage = ((float) (totalXP - prevLevelXP) / (nextLevelXP - prevLevelXP)) * 100;
        // Example: 2000 XP at level 2 gives (2000 - 1000) / (3000 - 1000) = 50. Values just below
        // the next threshold can round up to 100; for example, 999 XP at level 1 gives 99.9, which
        // rounds to 100.
        return Math.round(percentage);
    }

    /**
     * Gets the next level XP based on the formula that is a product of
     * 500, the current level of the user, and the sum of the current level and 1.
     *
     * @param currentLevel Current level of the user.
     * @return Next level XP
     */
    public static int getNextLevelXP(int currentLevel) {
        // Level n ends at 500·n·(n+1): level 1 ends at 1000 and level 2 at 3000, matching the
        // thresholds getCurrentLevel produces. The int product stays in range only for levels up
        // to 2071.
        return 500 * currentLevel * (currentLevel + 1);
    }

    /**
     * Gets the previous level XP required, based on the formula that is a product
     * of 500, the current level of the user, and the current level minus 1.
     *
     * @param currentLevel Current level of the user.
     * @return Previous level XP
     */
    public static int getPrevLevelXP(int currentLevel) {
        // Level n starts at 500·n·(n-1), which is the previous level's getNextLevelXP. Example:
        // level 2 starts at 1000 and level 1 starts at 0.
        return 500 * currentLevel * (currentLevel - 1);
    }

    /**
     * This method is to be called in MainActivity whenever a mission is created, edited
     * or deleted.
     */
    public void onMissionChanged() {
        loadProgress();
    }

    /**
     * Get the profile information (name, title, level) in String[3] fashion.
     */
    public String[] getProfileInfo() {
        // Order: name, title, level.
        String[] profileInfo = new String[3];
        profileInfo[0] = mName;
        profileInfo[1] = mTitle;
        profileInfo[2] = String.valueOf(mCurrentLevel);
        return profileInfo;
    }

    /**
     * Performs a reload in the UI if the database was opened or changed.
     */
    public void onDatabaseChanged() {
        // Makes the next progress load set values directly instead of animating from figures that
        // belong to the old data.
        mFirstRun = true;
        loadProfile();
    }

    /**
     * Enable custom avatar.
     */
    public void enableCustomAvatar(boolean isEnabled) {
        // Reloads the avatar only when the in-memory flag changes.
        if (mIsCustomAvatarEnabled != isEnabled) {
            mIsCustomAvatarEnabled = isEnabled;
            loadAvatar();
        }

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The stored flag and the widgets are updated only when the stored value differs,
        // independently of the check above.
        if (isEnabled != sp.getBoolean("com.talvefen.liferpgmissions.isCustomAvatarEnabled", false)) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean("com.talvefen.liferpgmissions.isCustomAvatarEnabled", isEnabled);
            editor.commit();
            updateProgressWidgets(getActivity());
        }
    }

    /**
     * Class that is used by the Observer to set the UI views and
     * handle other data that needs to be handled on receiving data
     * from the Model.
     */
    public static class Progress {

        /**
         * Each constructor fills only its own fields. A level-up instance has XP and points at 0;
         * a loaded-data instance has level 0 and an empty avatar.
         */
        int mCurrentLevel, mXP, mRewardPoints;
        String mAvatar = "";

        Progress(int currentLevel, String avatar) {
            mCurrentLevel = currentLevel;
            mAvatar = avatar;
        }

        Progress(int currentXP, int rewardPoints) {
            mXP = currentXP;
            mRewardPoints = rewardPoints;
        }
    }
}
