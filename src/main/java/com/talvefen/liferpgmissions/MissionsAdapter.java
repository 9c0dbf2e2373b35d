/*
 * Binds Mission objects to rows of a missions list. Row views are reused through a holder, and
 * each row shows its due or completion time, repetition, duration, reward, priority color, icon,
 * child indicator with completion percentage, and ancestor path. getView reads the displayed list
 * mMissions. Child checks and ancestor paths come from binary searches over mEveryMission (sorted
 * by id) and mEveryMissionSortedByParentId (sorted by parent id), so refreshTotalMissions must run
 * before those features give results. One expanded-row index, mExpandedRow, is shared by the row
 * buttons, the overflow popup and the dimming of other rows. The filter narrows mAllMissions into
 * mMissions, and popup actions are passed to MainActivity.
 */
package com.talvefen.liferpgmissions;

import android.animation.ArgbEvaluator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.widget.TextViewCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.sleepbot.datetimepicker.time.RadialPickerLayout;
import com.sleepbot.datetimepicker.time.TimePickerDialog;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.ocpsoft.prettytime.PrettyTime;

public class MissionsAdapter extends ArrayAdapter<Mission> {
    /**
     * Probe objects for the binary searches; only the parent id set on them just before each
     * search matters to the comparators. Being static, they are shared by every adapter instance.
     */
    private static Mission find = new Mission();
    private static Mission findC = new Mission();
    /**
     * Holder taken from the most recently recycled row in getView.
     */
    private MissionHolder mHolder;
    private ListView mListView;
    Context mContext = null;
    int mLayout = 0;
    public static final float DENSITY_HDPI = 1.5f;
    /**
     * Unfiltered source for the filter, refilled by copying through updateAllMissions.
     */
    ArrayList<Mission> mAllMissions = new ArrayList<>();
    private Filter mMissionFilter;
    public static final String TAG = "MissionsAdapter";
    private boolean mShowDueDate = true;
    private boolean mShowPriorityColors = true;
    private boolean mShowAncestorPath = false;
    private boolean mShowCompletionBar = false;
    public boolean mShowIcon = false;
    public boolean mCheckMissionForChildren = true;
    public boolean mShowMissionNotesIcon = true;
	private int mPosition;
    /**
     * Fade from full to 30% opacity and back; the constructor gives each 300 ms and keeps the end
     * state after the animation finishes.
     */
    private final AlphaAnimation mFadeOut = new AlphaAnimation(1.0f, 0.3f);
    private final AlphaAnimation mFadeIn = new AlphaAnimation(0.3f, 1f);
    public boolean mShowExpandButton = true ;
    public boolean mShowButtonsLayout = true;
    public boolean mShowDurationText = true;
    private boolean mIsIconPickerEnabled = true;
    /**
     * Index in mMissions of the row whose button bar is open, or -1 when none. The bar buttons
     * read it at click time, so they act on the expanded row rather than on the row they were
     * first inflated for.
     */
    int mExpandedRow = -1 ;
    /**
     * The list actually displayed, the same object handed to the ArrayAdapter superclass; the
     * filter clears and refills it in place.
     */
    ArrayList<Mission> mMissions;
    /**
     * Bottom padding of the duration view as inflated. It is captured each time a new row is
     * created and reapplied whenever the duration padding is reset.
     */
    private int mDurationDefaultBottomPadding;
    private String mSortingType;
    private int mTabNumber;

    private DatabaseAdapter mDatabaseAdapter;
    int mHighPriorityColor;
    int mLowPriorityColor;
    private int mNoPriorityAccentColor;
    private int mNoBackgroundNoIconColor;
    private float[] decomposedHighPriorityColor;
    private float[] mDecomposedLowPriorityColor;
    /**
     * All missions sorted ascending by id, so a parent can be found by binary search on its id.
     */
    ArrayList<Mission> mEveryMission;
    /**
     * The same missions sorted by parent id, so one binary search tells whether any mission names
     * a given id as its parent.
     */
    ArrayList<Mission> mEveryMissionSortedByParentId ;
    /**
     * Titles of the ancestors of the row being bound, root first; rebuilt for every row whose path
     * is not yet cached.
     */
    ArrayList<String> mAncestorChain;
    ArrayList<Long> mNodesAlreadyVisited;
    private boolean mShowOverflowMenu;
    private boolean mShowRowSuggestionColoringSetting;
    /**
     * Maps a priority on a 0..100 scale to a color between the low and high priority colors; used
     * for icon tinting.
     */
    private ColorInterpolator mColorInterpolator;
    public boolean mShowIconColoring;
    private Animation mFadeInAnimation;
    private float mDensity;
    private int mDensityDPI;
    private int mDurationRepeatingTopPadding;
    private int mDurationRepeatingLeftPadding;
    private int mExpandImageRightMargin;
    private int mLowDensityButtonsLeftPadding;
    private int mRewardTextViewPaddingWithDuration;
    private int mRewardTextViewPaddingWithoutDuration;
    private int mEmojiIconTopPadding;
    private int mTimeInFutureBackgroundColor;
    private int mTimeLayoutBackgroundColor;
    /**
     * Blends the two overdue colors below according to how many days a mission is past due.
     */
    ArgbEvaluator mArgbEvaluator;
    int mMissionDueRecentlyColor;
    int mMissionDueLongAgoColor;
    /**
     * Background of the time label for completed missions; applied after every other time color so
     * it always wins.
     */
    private final int mCompletedMissionIndicatorColor;

    /**
     * Holds the views of a mission row so that recycled rows don't have to look them up again.
     */
    static class MissionHolder {

        LinearLayout rootContainer;
        View background;
        TextView timeText;
        TextView title;
        TextView description;
        ImageView expandImage;
        ImageView doneImage;
        FrameLayout iconContainer;

        ImageView iconImage;
        TextView parentMissionText;
        ImageButton notesImage;
        ImageButton overflowMenuButton;
        LinearLayout additionalIconsContainer;
        LinearLayout missionRowSelectorLayout;
        LinearLayout completionBarLayout;
        ProgressBar completionBar;
        TextView completionBarText;
        TextView durationTextView;
        TextView rewardTextView;
        LinearLayout timeLayout;
        LinearLayout buttonLayout;
        ImageButton editButton;
        ImageButton tuneAttributesButton;
        ImageButton breakDownButton;
        ImageButton completeButton;
        ImageButton reopenButton;
        ImageButton notesButton;
        ImageButton expandButton;
        RelativeLayout missionStateIconsLayout;
        ImageView continuousRepetitionImage;
        LinearLayout repetitionIndicatorLayout;
        TextView repetitionIndicatorText;
        FrameLayout repetitionIndicatorsContainer;
        /**
         * Mission bound to this row on the latest getView call.
         */
        Mission mission;
        /**
         * Title padding gathered before the expand image width is added, kept so the child check
         * can add to it.
         */
        int leftMargin;
        String parentString;
        /**
         * Adapter position of the latest bind, used to fetch the mission again when building its
         * ancestor path.
         */
        int position;
        int[] children;
        FrameLayout dragHandle;
    }

    public MissionsAdapter(Context context, int textViewResourceId, ArrayList<Mission> missions, int tabNumber) {
        super(context, textViewResourceId, missions);

        // Colors, dimensions and preferences are resolved once here so that binding a row only
        // reads fields.
        mContext = context;
        mLayout = textViewResourceId;
        mMissions = missions;
        mTimeLayoutBackgroundColor = ContextCompat.getColor(context, R.color.redA700);
        mTimeInFutureBackgroundColor = ContextCompat.getColor(mContext, R.color.lightBlueA400);
        mHighPriorityColor = ContextCompat.getColor(mContext, R.color.colorHighPriority) ;
        mLowPriorityColor = ContextCompat.getColor(mContext, R.color.colorLowPriority) ;
        mNoPriorityAccentColor = ContextCompat.getColor(mContext, R.color.colorAccentNoPriorityBackground) ;
        mNoBackgroundNoIconColor = ContextCompat.getColor(mContext, R.color.noBackgroundNoIconColor);
        // Both priority colors are split into RGB channels once, so each row's blend in
        // interpolateRGB is only arithmetic.
        decomposedHighPriorityColor = decomposeRGB(mHighPriorityColor);
        mDecomposedLowPriorityColor = decomposeRGB(mLowPriorityColor);
        mDatabaseAdapter = new DatabaseAdapter(context);
        // The database adapter is opened here and kept open for the adapter's lifetime.
        mDatabaseAdapter.open();
        mTabNumber = tabNumber;

        mFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_in);

        // Row options start from the default shared preferences; the setters below can change them
        // later without rereading.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        mShowOverflowMenu = preferences.getBoolean("showRowOverflowMenu", true);
        mShowCompletionBar = preferences.getBoolean("showMissionRowDifficultyMeter", false);
        mShowRowSuggestionColoringSetting = preferences.getBoolean("showMissionRowSuggestionColors", false);
        mColorInterpolator = new ColorInterpolator();
        mColorInterpolator.setStartColor(mLowPriorityColor);
        mColorInterpolator.setEndColor(mHighPriorityColor);
        mShowIconColoring = preferences.getBoolean("com.talvefen.liferpgmissions.showMissionIconSuggestionColors", false);

        mFadeOut.setDuration(300);
        mFadeOut.setFillAfter(true);
        mFadeIn.setDuration(300);
        mFadeIn.setFillAfter(true);
        mDensity = context.getResources().getDisplayMetrics().density;
        mDensityDPI = context.getResources().getDisplayMetrics().densityDpi;
        mDurationRepeatingTopPadding = context.getResources().getDimensionPixelSize(
                R.dimen.mission_is_repeating_duration_text_top_padding);

        mDurationRepeatingLeftPadding = context.getResources().getDimensionPixelSize(
                R.dimen.mission_is_repeating_duration_text_left_padding);

        mExpandImageRightMargin = context.getResources().getDimensionPixelSize(
                R.dimen.mission_row_has_children_image_right_margin);

        mLowDensityButtonsLeftPadding = context.getResources().getDimensionPixelSize(
                R.dimen.sub_hdpi_buttons_left_padding);

        mRewardTextViewPaddingWithDuration = context.getResources().getDimensionPixelSize(
                R.dimen.reward_text_padding_with_duration);

        mRewardTextViewPaddingWithoutDuration = context.getResources().getDimensionPixelSize(
                R.dimen.reward_text_padding_without_duration);
        // 26 dp converted to pixels for the current screen; for example, density 2.0 gives 52 px.
        mEmojiIconTopPadding =
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 26, mContext.getResources()
                        .getDisplayMetrics());
        mMissionDueRecentlyColor = Utils.getColorFromAttributes(context,
                R.style.AppTheme, R.attr.missionDueRecentlyIndicator);
        mMissionDueLongAgoColor = Utils.getColorFromAttributes(context,
                R.style.AppTheme, R.attr.missionDueLongAgoIndicator);
        mCompletedMissionIndicatorColor = Utils.getColorFromAttributes(context,
                R.style.AppTheme, R.attr.completedMissionIndicatorColor);
        mArgbEvaluator = new ArgbEvaluator();
    }

    /**
     * Only the value "sortByManualOrder" changes behavior: it shows the drag handle and keeps the
     * repositioning submenu.
     */
    public void setSortingType(String sortingType) {
        mSortingType = sortingType ;
    }

    /**
     * Sorts the given list in place by id, so the caller's list is reordered, and keeps that same
     * list object as mEveryMission. The parent-id copy is built only when child checks are on;
     * otherwise the previous copy or null stays, and null makes every row report no children.
     */
    public void refreshTotalMissions(ArrayList<Mission> missions) {
        Collections.sort(missions, new Comparator<Mission >() {
            @Override
            public int compare(Mission lhs, Mission rhs) {
                return lhs.getId().compareTo(rhs.getId());
            }
        });

        mEveryMission = missions ;
        if (mCheckMissionForChildren) {
            Collections.sort(mEveryMissionSortedByParentId = new ArrayList<>(mEveryMission), new Comparator<Mission >() {
                @Override
                public int compare(Mission lhs, Mission rhs) {
                    return lhs.getParentId().compareTo(rhs.getParentId());
                }
            });
        }
    }

    /**
     * Takes MainActivity's shared lists as they are, without sorting. The binary searches in
     * getView and getAncestorId assume they are already in id order and parent-id order.
     */
    public void refreshTotalMissions() {
        mEveryMission = MainActivity.mEveryMission;
        mEveryMissionSortedByParentId  = MainActivity.mEveryMissionSortedByParentId;
    }

    public void setShowRowSuggestionColoring(boolean showColors) {
        mShowRowSuggestionColoringSetting = showColors;
    }

    public void setShowColorsInIcons(boolean showColors) {
        mShowIconColoring = showColors;
    }

    /**
     * Copies the entries, so later changes to the passed list do not reach the filter source.
     */
    public void updateAllMissions(ArrayList<Mission> missions) {
        mAllMissions.clear();
        mAllMissions.addAll(missions);
    }

    public void clearAll() {
        mAllMissions.clear();
    }

    public void showAncestorPath(boolean showPath) {
        mShowAncestorPath = showPath;
    }

    public void showPriorityColors(boolean showColors) {
        mShowPriorityColors = showColors;
    }

    public void showDueDate(boolean show) {
        mShowDueDate = show;
    }

    /**
     * Built once and cached. Per the Filter contract, performFiltering runs on a worker thread and
     * publishResults on the UI thread.
     */
    public Filter getFilter() {
        if (mMissionFilter != null) {
            return mMissionFilter;
        }
        mMissionFilter = new Filter() {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                // A null or empty constraint returns mAllMissions itself, unfiltered.
                if (constraint == null || constraint.length() == 0) {
                    synchronized (this) {
                        results.values = mAllMissions;
                        results.count = mAllMissions.size();
                    }
                } else {
                    // A new list is built, so mAllMissions is never altered by filtering.
                    ArrayList<Mission> filteredMissions = new ArrayList<>();
                    for (Mission mission : mAllMissions) {
                        // Case-insensitive substring match on title or description using the
                        // default locale; for example, "gym" matches the title "Go to the Gym".
                        if (mission.getTitle().toLowerCase(Locale.getDefault()).contains(
                                constraint.toString().toLowerCase(Locale.getDefault())) || mission.getDescription().toLowerCase(Locale.getDefault()).contains(
                                constraint.toString().toLowerCase(Locale.getDefault()))) {
                            filteredMissions.add(mission);
                        }

                    }
                    results.values = filteredMissions;
                    results.count = filteredMissions.size();

                }
                return results;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Replaces the displayed entries in place and rebinds, so the ListView sees the
                // new count.
                mMissions.clear();
                mMissions.addAll((ArrayList<Mission>) results.values);
                notifyDataSetChanged();
            }
        };
        return mMissionFilter;
    }

    /**
     * Returns the mission's database id, so ids follow the data rather than the row. An empty list
     * returns 0 instead of indexing into it.
     */
    public long getItemId(int position) {
        if (mMissions.size() > 0) {
            return mMissions.get(position).getId();
        } else {
            return 0;
        }
    }

    /**
     * Needs mContext to be the MainActivity, for its fragment manager. Opens the icon selection
     * dialog for the mission at that position, passing its id and title.
     */
    private void startIconPicker (int position) {
        FragmentManager fragmentManager = ((MainActivity) mContext).getSupportFragmentManager();
        DialogFragment dialogFragment = IconSelectDialogFragment.newInstance(
                mMissions.get(position).getId(), mMissions.get(position).getTitle());
        dialogFragment.show(fragmentManager, "dialog_fragment_select_icon");
    }

    /**
     * Binds one row. A new view gets a holder with its views and the bar button listeners; both
     * new and recycled views then get every visible property set again, because a recycled view
     * still shows the previous mission's state. The steps run in order: expansion state, time
     * label, title padding, duration and repetition, child check, priority color, icon, ancestor
     * path, dimming.
     */
    @SuppressLint("SetTextI18n")
    @Override
    public View getView(int position, View row, ViewGroup parent) {

        // The parent is cast to ListView and stored, so the expand button can scroll the last row
        // into view.
        final ListView listView = mListView = (ListView) parent ;
        MissionHolder holder;
        // Recycling views/ holder pattern
        // Check if we can recycle the view
        if (row == null) {

            // No view to recycle, create a new view and a new MissionHolder
            row = ((Activity) mContext).getLayoutInflater().inflate(mLayout, parent, false);
            // Views are looked up once per inflated row and kept in the tag, so recycled rows skip
            // findViewById.
            holder = new MissionHolder();
            holder.rootContainer = (LinearLayout) row.findViewById(R.id.missionRowBackground);
            // The container takes neither clicks nor focus, leaving those to the ListView row and
            // its buttons.
            holder.rootContainer.setClickable(false);
            holder.rootContainer.setFocusable(false);
            holder.rootContainer.setFocusableInTouchMode(false);
            holder.background = row.findViewById(R.id.colorBlock);
            holder.timeLayout = (LinearLayout) row.findViewById(R.id.timeLayout);
            holder.timeText = (TextView) row.findViewById(R.id.missionRowTimeText);
            holder.title = (TextView) row.findViewById(R.id.missionRowTitleText);
            holder.description = (TextView) row.findViewById(R.id.missionRowDescriptionText);
            holder.expandImage = (ImageView) row.findViewById(R.id.missionHasChildrenFolderImage);
            holder.doneImage = (ImageView) row.findViewById(R.id.missionDoneImage);
            holder.iconContainer = (FrameLayout) row.findViewById(R.id.iconContainer);
            holder.iconImage = (ImageView) row.findViewById(R.id.missionIconImage);
            holder.parentMissionText = (TextView) row.findViewById(R.id.parentMissionNameTextView);
            holder.notesImage = (ImageButton) row.findViewById(R.id.missionHasNotesImage);
            holder.overflowMenuButton = (ImageButton) row.findViewById(R.id.missionRowOverflowButton);
            holder.additionalIconsContainer = (LinearLayout) row.findViewById(R.id.additionalMissionIconsContainer);
            holder.missionRowSelectorLayout = (LinearLayout) row.findViewById(R.id.missionRowSelectorLayout);
            holder.completionBarLayout = (LinearLayout) row.findViewById(R.id.completionBarContainer);
            holder.completionBar = (ProgressBar) row.findViewById(R.id.completionBar);
            holder.completionBarText = (TextView) row.findViewById(R.id.completionBarText);
            holder.durationTextView = (TextView) row.findViewById(R.id.durationTextView);
            holder.rewardTextView = (TextView) row.findViewById(R.id.rewardPointsTextView);
            // Taken from the freshly inflated layout, so it holds the padding as declared before
            // any binding changes it.
            mDurationDefaultBottomPadding = holder.durationTextView.getPaddingBottom();
            holder.buttonLayout = (LinearLayout) row.findViewById(R.id.missionRowAdditionalButtons);
            holder.editButton = (ImageButton) row.findViewById(R.id.editMissionButton);
            // Bar button listeners are attached only once per inflated view. They fetch the
            // mission through mExpandedRow when clicked, which stays correct after recycling
            // because only the expanded row shows the bar.
            holder.editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Ignores the click when no row is expanded.
                    if (mExpandedRow > -1) {
                        ((MainActivity) mContext).editMission(mMissions.get(mExpandedRow).getId());
                    }
                }
            });
            holder.tuneAttributesButton = (ImageButton) row.findViewById(R.id.tuneMissionAttributesButton);
            holder.tuneAttributesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mExpandedRow > -1) {
                        ((MainActivity) mContext).tuneMissionAttributes(
                                mMissions.get(mExpandedRow));
                    }
                }
            });
            holder.breakDownButton = (ImageButton) row.findViewById(R.id.breakDownMissionButton);
            holder.breakDownButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mExpandedRow > -1) {
                        ((MainActivity) mContext).breakDownMission(
                                mMissions.get(mExpandedRow).getId());
                    }
                }
            });
            holder.completeButton = (ImageButton) row.findViewById(R.id.completeMissionButton);
            // Completes the expanded mission, then collapses the bar. expandButtonsRow(-1) always
            // leaves mExpandedRow at -1, whatever its previous value.
            holder.completeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MainActivity) mContext).completeMission(mMissions.get(mExpandedRow));
                    expandButtonsRow(-1);
                }
            });
            holder.reopenButton = (ImageButton) row.findViewById(R.id.reopenMissionButton);
            // Like the complete button, this indexes by mExpandedRow directly, which depends on
            // the bar being shown only on an expanded row.
            holder.reopenButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MainActivity) mContext).reopenMission(mMissions.get(mExpandedRow));
                }
            });
            holder.notesButton = (ImageButton) row.findViewById(R.id.notesMissionButton);
            holder.notesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MainActivity) mContext).startScratchpadActivity(mMissions.get(mExpandedRow).getId());
                }
            });
            holder.expandButton = (ImageButton) row.findViewById(R.id.missionRowExpandButton);
            holder.missionStateIconsLayout = (RelativeLayout) row.findViewById(R.id.missionStateIconsContainer);
            holder.continuousRepetitionImage = (ImageView) row.findViewById(R.id.continuousRepetitionImage);
            holder.repetitionIndicatorLayout = (LinearLayout) row.findViewById(R.id.repetitionIndicatorLayout);
            holder.repetitionIndicatorText = (TextView) row.findViewById(R.id.repetitionIndicatorText);
            // Both repetition indicators start hidden; the repetition step in binding shows the
            // one that applies.
            holder.continuousRepetitionImage.setVisibility(View.GONE);
            holder.repetitionIndicatorLayout.setVisibility(View.GONE);
            holder.repetitionIndicatorsContainer = (FrameLayout) row.findViewById(R.id.repetitionIndicatorsContainer);
            holder.dragHandle = (FrameLayout) row.findViewById(R.id.dragHandle);
            row.setTag(holder);

        } else {
            // A recycled row keeps its holder in the tag.
            holder = (MissionHolder) row.getTag();
            mHolder = holder;
        }

        // Updated on every bind, because a recycled holder may have belonged to another position.
        holder.position = position ;

        // With an empty list, nothing is bound and the row is returned as inflated or recycled.
        if (mMissions.size() > 0) {
            Mission mission = mMissions.get(position);
            // Replaced on every bind, because these listeners capture this row's position and
            // mission.
            holder.iconImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Checked at click time, so enableIconPicker takes effect without rebinding.
                    if (mIsIconPickerEnabled) {
                        startIconPicker(position);
                    }
                }
            });
            holder.expandButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    expandButtonsRow(position);
                    // Expanding the last row also selects it, so the list scrolls to show the bar;
                    // for example, with 10 rows, position 9 matches a count of 10 and
                    // setSelection(9) runs.
                    if ((position + 1) == mListView.getCount()) {
                        mListView.setSelection(position);
                    }
                }
            });
            holder.overflowMenuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showPopUpMenu(view, listView, position, mission);
                }
            });
            holder.overflowMenuButton.setVisibility(mShowOverflowMenu ? View.VISIBLE : View.GONE);

            // Only the expanded row gets the up arrow and a visible bar; every other row is reset
            // explicitly, because recycled views keep the old state.
            if (mExpandedRow == position) {
                holder.expandButton.setImageResource(R.drawable.ic_keyboard_arrow_up_white_24dp);
                holder.buttonLayout.setVisibility(LinearLayout.VISIBLE);
            } else {
                holder.expandButton.setImageResource(R.drawable.ic_keyboard_arrow_down_white_24dp);
                holder.buttonLayout.setVisibility(LinearLayout.GONE);
            }
            // At XHIGH density or higher, the left padding is computed from dp, 58 with an icon or
            // 15 without, rounded by adding 0.5; for example, density 2.0 with an icon gives 116
            // px. Lower densities use a fixed dimension resource.
            if (mDensityDPI >= DisplayMetrics.DENSITY_XHIGH) {
                int leftPadding = mShowIcon? 58 : 15;
                holder.buttonLayout.setPadding((int)(mDensity * leftPadding + 0.5f), 0, 0, 0);
            } else if(mDensityDPI < DisplayMetrics.DENSITY_XHIGH){
                holder.buttonLayout.setPadding(mLowDensityButtonsLeftPadding, 0, 0, 0);
            }

            // Hiding the expand button also hides the bar, even on the expanded row.
            if (!mShowExpandButton) {
                holder.expandButton.setVisibility(View.GONE);
                holder.buttonLayout.setVisibility(View.GONE);
            }
            StringBuilder timeText = new StringBuilder();
            // The reference is the start of today, because LocalDate converts to midnight, so days
            // before or after are phrased relative to the day rather than the current clock time.
            PrettyTime time = new PrettyTime();
            long timeCompleted = mission.getTimeCompleted();
            time.setReference((new LocalDate()).toDate());
            if (timeCompleted > 0 || mission.getTimeDue() > 0) {
                holder.timeLayout.setVisibility(View.VISIBLE);
                // A completion time takes precedence over a due time when choosing the text.
                if (timeCompleted > 0) {
                    DateTime dateTime = new DateTime(timeCompleted);
                    if (Utils.isYesterday(dateTime)) {
                        timeText.append(mContext.getString(R.string.mission_done_yesterday));
                    } else if (Utils.isTomorrow(dateTime)) {
                        timeText.append("Done tomorrow");
                    } else if (Utils.isToday(timeCompleted)) {
                        // For a mission completed today, the reference is reset to now, so the
                        // text counts minutes or hours instead of days.
                        time.setReference((new DateTime()).toDate());
                        timeText.append(mContext.getString(R.string.mission_done_other, time.format(dateTime.toDate())));
                    } else {
                        timeText.append(mContext.getString(R.string.mission_done_other, time.format(dateTime.toLocalDate().toDate())));
                    }
                    holder.timeLayout.setBackgroundColor(mTimeLayoutBackgroundColor);
                } else {
                    // Check if this mission has a due date. If no, don't show the due date
                    if (mission.getTimeDue() > 0 && mission.isCompleted() == 0 && mShowDueDate) {
                        String dueTime;
                        long dueTimeTimeStamp = mission.getTimeDue();
                        DateTime dateTime = new DateTime(dueTimeTimeStamp);
                        LocalDate dueDate = dateTime.toLocalDate();

                        if (Utils.isYesterday(dateTime)) {
                            timeText.append(mContext.getString(R.string.mission_due_yesterday));
                        } else if (Utils.isTomorrow(dateTime)) {
                            timeText.append(mContext.getString(R.string.mission_due_tomorrow));
                        } else if (DateUtils.isToday(dateTime.getMillis())) {
                            timeText.append(mContext.getString(R.string.mission_due_today));
                        } else {
                            dueTime = time.format(dueDate.toDate());
                            // PrettyTime phrases future dates like "3 days from now"; for dates
                            // after today the suffix is cut to "3 days" before it is placed into
                            // the due string.
                            int fromNowIndex = dueTime.indexOf(" from now");
                            if (dueDate.isAfter(new LocalDate()) && fromNowIndex != -1) {
                                // Remove ' from now' if in relative time
                                dueTime = dueTime.substring(0, fromNowIndex);
                            }
                            // Future due times use the capitalized mission_due_other string; past
                            // ones use due_time unchanged.
                            if (mission.getTimeDue() > System.currentTimeMillis()) {
                                timeText.append(StringUtils.capitalize(mContext.getString(
                                        R.string.mission_due_other, dueTime)));
                            } else {
                                timeText.append(mContext.getString(
                                        R.string.due_time, dueTime));
                            }
                        }
                        // A positive number of days until due gets the future color; due or
                        // overdue gets the red background.
                        if (mission.daysUntilDue() > 0) {
                            holder.timeLayout.setBackgroundColor(mTimeInFutureBackgroundColor);
                        } else {
                            holder.timeLayout.setBackgroundColor(mTimeLayoutBackgroundColor);
                        }
                    } else {
                        holder.timeLayout.setVisibility(View.GONE);
                    }
                }
                holder.timeText.setText(timeText.toString());
            } else {
                holder.timeLayout.setVisibility(View.GONE);
            }

            // A mission due at a specific time replaces the text built above. Here the reference
            // is now rather than midnight, so hours and minutes appear in the phrase.
            if (mission.isDueAtSpecificTime() && mission.getTimeDue() > 0) {
                holder.timeLayout.setVisibility(View.VISIBLE);
                StringBuilder text = new StringBuilder();
                if(mission.isCompleted() == 1) {
                    holder.timeLayout.setBackgroundColor(mTimeLayoutBackgroundColor);
                    // Completed missions show their completion time relative to now, with the done
                    // background.
                    text.append(mContext.getString(
                            R.string.mission_done_other, time.setReference(new DateTime().toDate()).format(new DateTime(mission.getTimeCompleted()).toDate())));
                } else {
                    if (mission.getTimeDue() > System.currentTimeMillis()) {
                        holder.timeLayout.setBackgroundColor(mTimeInFutureBackgroundColor);
                    } else {
                        holder.timeLayout.setBackgroundColor(mTimeLayoutBackgroundColor);
                    }
                    String relativeTime = time.setReference(new DateTime().toDate()).format(new DateTime(mission.getTimeDue()).toDate());
                    int fromNowIndex = relativeTime.indexOf(" from now");
                    // Here the suffix is cut whenever present; past phrases have no " from now"
                    // and pass unchanged.
                    if (fromNowIndex != -1) {
                        // Remove ' from now' if in relative time
                        relativeTime = relativeTime.substring(0, fromNowIndex);
                    }
                    if (mission.getTimeDue() > System.currentTimeMillis()) {
                        text.append(StringUtils.capitalize(mContext.getString(
                                R.string.mission_due_other, relativeTime)));
                    } else {
                        text.append(StringUtils.capitalize(mContext.getString(
                                R.string.due_time, relativeTime)));
                    }
                }
                holder.timeText.setText(text.toString());
            }

            // Text color is reset to white first, because a recycled row may have been set to
            // black below.
            holder.timeText.setTextColor(Color.WHITE);
            // Overdue tint. toDays truncates, so a mission due earlier today counts as 0 days and
            // gets the recently-due color. Below 7 days the colors blend by daysDue/7, for example
            // 3 days gives about 0.43; from 7 days on, the long-ago color is used. Text turns
            // black when the background luminance exceeds 0.5.
            if (mission.getTimeDue() < System.currentTimeMillis() && mArgbEvaluator != null) {
                long daysDue = TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - mission.getTimeDue());
                int interpolatedColor;
                if (daysDue < 7) {
                    interpolatedColor = (int) mArgbEvaluator.evaluate(daysDue / 7f, mMissionDueRecentlyColor, mMissionDueLongAgoColor);
                } else {
                    interpolatedColor = mMissionDueLongAgoColor;
                }
                holder.timeLayout.setBackgroundColor(interpolatedColor);
                double luminance = ColorUtils.calculateLuminance(interpolatedColor);
                holder.timeText.setTextColor((luminance > 0.5) ? Color.BLACK : Color.WHITE);
            }
            // Runs after the overdue tint, so completed missions always end with the completed
            // color and white text.
            if (mission.isCompleted() == 1) {
                holder.timeLayout.setBackgroundColor(mCompletedMissionIndicatorColor);
                holder.timeText.setTextColor(Color.WHITE);
            }

            // Build the title text of the row
            holder.mission = mission;
            StringBuilder titleTextBuilder = new StringBuilder();
            // A blank or whitespace-only title is shown as the unknown-title string.
            titleTextBuilder.append(holder.mission.getTitle().trim().isEmpty() ?
                    mContext.getString(R.string.mission_title_unknown) : mission.getTitle());
            // Padding adds up the pixel width of the images drawn at the start of the title: the
            // done mark plus 4, then the folder image with its margin. The total becomes the
            // title's leading margin.
            int padding = 0;
            if (mission.isCompleted() == 1) {
                holder.completeButton.setVisibility(View.GONE);
                holder.reopenButton.setVisibility(View.VISIBLE);
                holder.doneImage.setVisibility(View.VISIBLE);
                // For example, a done drawable 48 px wide makes the padding 52.
                padding = padding + 4 + holder.doneImage.getDrawable().getIntrinsicWidth();
            } else {
                holder.doneImage.setVisibility(View.GONE);
                holder.completeButton.setVisibility(View.VISIBLE);
                holder.reopenButton.setVisibility(View.GONE);
            }
            if (mission.getDuration() > 0 && mShowDurationText) {
                holder.durationTextView.setVisibility(View.VISIBLE);
                holder.durationTextView.setText(mission.getDurationString(mContext));
            } else {
                holder.durationTextView.setVisibility(View.GONE);
            }
            if (mission.getRewardPoints() > 0) {
                holder.rewardTextView.setVisibility(View.VISIBLE);
                holder.rewardTextView.setText(String.valueOf(mission.getRewardPoints()));
            } else {
                holder.rewardTextView.setVisibility(View.GONE);
            }
            // Duration padding is reset to the non-repeating layout before the repetition switch,
            // because a recycled view keeps whatever padding it had last.
            holder.durationTextView.setPadding(0, mDurationRepeatingTopPadding, 0, mDurationDefaultBottomPadding);
            String repetitionType = mission.getContinuity();
            // "Once" hides both indicators and "Continuous" shows only the continuous image. Any
            // other value shows the text indicator and shifts the duration right to make room for
            // it. A null continuity skips this step.
            if (repetitionType != null) {
                switch (repetitionType) {
                    case "Once" :
                        holder.continuousRepetitionImage.setVisibility(View.GONE);
                        holder.repetitionIndicatorLayout.setVisibility(View.GONE);
                        holder.durationTextView.setPadding(0, mDurationRepeatingTopPadding, 0,
                                mDurationDefaultBottomPadding);
                        break;
                    case "Continuous" :
                        holder.continuousRepetitionImage.setVisibility(View.VISIBLE);
                        holder.repetitionIndicatorLayout.setVisibility(View.GONE);
                        holder.durationTextView.setPadding(mDurationRepeatingLeftPadding,
                                mDurationRepeatingTopPadding, 0, mDurationDefaultBottomPadding);
                        break;
                    default:
                        holder.durationTextView.setPadding(mDurationRepeatingLeftPadding,
                                mDurationRepeatingTopPadding, 0, mDurationDefaultBottomPadding);
                        String repetitionTypeText = "";
                        switch (repetitionType) {
                            case "Hourly" :
                                repetitionTypeText = mContext.getString(R.string.repeat_hourly_abbrev);
                                break;
                            case "Daily" :
                                repetitionTypeText = mContext.getString(R.string.repeat_daily_abbrev);
                                break;
                            case "Weekly" :
                                repetitionTypeText = mContext.getString(R.string.repeat_weekly_abbrev);
                                break;
                            case "Monthly" :
                                repetitionTypeText = mContext.getString(R.string.repeat_monthly_abbrev);
                                break;
                            case "Yearly" :
                                repetitionTypeText = mContext.getString(R.string.repeat_yearly_abbrev);
                                break;
                        }
                        // The interval is prefixed only when it is above 1: interval 3 with
                        // "Weekly" gives "3" plus the weekly abbreviation, and interval 1 gives
                        // the abbreviation alone. An unlisted type yields just the number or empty
                        // text.
                        int interval = mission.getInterval();
                        String text = interval > 1 ? String.valueOf(interval) : "";

                        holder.repetitionIndicatorText.setText(text + repetitionTypeText);

                        holder.continuousRepetitionImage.setVisibility(View.GONE);
                        holder.repetitionIndicatorLayout.setVisibility(View.VISIBLE);
                }
            }
            // The reward's left padding depends on whether the duration is visible, so the reward
            // sits after it or in its place.
            int leftMargin = holder.durationTextView.getVisibility() == View.VISIBLE ? mRewardTextViewPaddingWithDuration :
                    mRewardTextViewPaddingWithoutDuration;
            holder.rewardTextView.setPadding(leftMargin, mDurationRepeatingTopPadding, 0, 0);
            // The completion bar is hidden by default and shown below only for missions with
            // children when the bar option is on.
            holder.completionBarLayout.setVisibility(View.GONE);
            if (!mCheckMissionForChildren) {
                // Checking whether a mission has children is disabled

            } else {
                // The child check result is cached on the Mission. The cached branch reuses
                // mCompletedRate, which was stored when the check first ran.
                if (mission.wasCheckedForChildren()) {
                    if (mission.hasChildren()) {
                        holder.expandImage.setVisibility(View.VISIBLE);
                        padding = padding + holder.expandImage.getDrawable().getIntrinsicWidth() + mExpandImageRightMargin;
                        if (mShowCompletionBar) {
                            holder.completionBarLayout.setVisibility(View.VISIBLE);
                            holder.completionBar.setProgress(mission.mCompletedRate);
                            holder.completionBarText.setText(String.valueOf(mission.mCompletedRate) + "%");
                        } else {
                            holder.completionBarLayout.setVisibility(View.GONE);
                        }
                    } else {
                        holder.expandImage.setVisibility(View.GONE);
                    }
                } else {
                    // If we haven't checked if this mission has children yet...
                    mPosition = position;
                    // The padding so far, from the done mark only, is kept so the expand image
                    // width can be added on top of it.
                    holder.leftMargin = padding;
                    // The probe's parent id is set to this mission's id, so a match in the
                    // parent-sorted list means some mission is its child. For example, with parent
                    // ids [0,0,5,5,9], id 5 finds index 2 or 3, while id 7 gets a negative
                    // insertion point.
                    find.setParentId(mission.getId());
                    int resultIndex = -1;

                    if (mEveryMissionSortedByParentId != null) {
                        resultIndex = Collections.binarySearch(mEveryMissionSortedByParentId, find, new Comparator<Mission>() {
                            @Override
                            public int compare(Mission entry1, Mission entry2) {
                                return entry1.getParentId().compareTo(entry2.getParentId());
                            }
                        });
                    }

                    boolean hasChildren = false;

                    if (resultIndex > -1) {
                        // Found atleast one child!
                        hasChildren = true;
                    }
                    // Cached on the mission, so later binds take the cheaper branch above.
                    mission.setHasChildren(hasChildren);
                    mission.setWasCheckedForChildren(true);
                    if (hasChildren) { // If this Mission has children...
                        holder.expandImage.setVisibility(View.VISIBLE);
                        // Same total as the cached branch: the done-mark part, plus the expand
                        // image width, plus its margin.
                        padding = holder.expandImage.getDrawable().getIntrinsicWidth() + mExpandImageRightMargin + holder.leftMargin;
                        // This title is replaced further down, when the final title span is set
                        // with the same padding.
                        SpannableString title = new SpannableString(holder.mission.getTitle().trim().isEmpty() ? mContext.getString(R.string.mission_title_unknown) : holder.mission.getTitle());
                        title.setSpan(new MyLeadingMarginSpan(1, padding), 0, title.length(), 0);
                        holder.title.setText(title);
                        if (mShowCompletionBar) {
                            holder.completionBarLayout.setVisibility(View.VISIBLE);
                            // Computed only on the first check and stored on the mission for the
                            // cached branch to reuse.
                            int completionRate = calculateCompletionRate(mission);
                            mission.setCompletedRate(completionRate);
                            holder.completionBar.setProgress(completionRate);
                            holder.completionBarText.setText(String.valueOf(completionRate) + "%");
                        } else {
                            holder.completionBarLayout.setVisibility(View.GONE);
                        }
                    } else {
                        holder.expandImage.setVisibility(View.GONE);
                    }
                }
            }

            // Final title: one leading-margin span over the whole text, built from the accumulated
            // padding, so the text starts after the images.
            SpannableString titleText = new SpannableString(titleTextBuilder.toString());
            titleText.setSpan(new MyLeadingMarginSpan(1, padding), 0, titleText.length(), 0);
            holder.title.setText(titleText);

            // The title is 16 sp on XXHIGH screens and above, 18 sp otherwise; setTextSize with a
            // float uses sp.
            float titleSize = mContext.getResources().getDisplayMetrics().densityDpi >= DisplayMetrics.DENSITY_XXHIGH ? 16 : 18;
            holder.title.setTextSize(titleSize);

            // Write description
            holder.description.setText(mission.getDescription());

            // Check if attached notes have been found and that the notes icon should be shown
            if (mission.hasNotes() && mShowMissionNotesIcon &&
                     mExpandedRow != position) {
                holder.notesImage.setVisibility(View.VISIBLE);
                holder.notesImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startScratchpadActivity(mission.getId());
                    }
                });
            } else {
                holder.notesImage.setVisibility(View.GONE);
            }

            // Show priority colors in the color block of the row ?
            if (mShowPriorityColors && mShowRowSuggestionColoringSetting) {
                holder.background.setVisibility(View.VISIBLE);
                int priority = mission.getPriority();
                if (priority >= 100) {
                    holder.background.setBackgroundColor(mHighPriorityColor);
                } else if (priority > 0 && priority < 100) {
                    holder.background.setBackgroundColor(
                            interpolateRGB(mDecomposedLowPriorityColor, decomposedHighPriorityColor, priority));
                } else {
                    holder.background.setBackgroundColor(mLowPriorityColor);
                }
                TextViewCompat.setTextAppearance(holder.parentMissionText,
                        R.style.MissionRowAncestorPath);
                holder.expandImage.setColorFilter(null);
                TextViewCompat.setTextAppearance(holder.title,
                        R.style.MissionRowTitleWithBackground);
                // White icon tint on the colored block; the icon step below may replace it.
                holder.iconImage.setColorFilter(Color.WHITE);
            } else {
                holder.background.setVisibility(View.GONE);
                holder.expandImage.setColorFilter(mNoBackgroundNoIconColor);
                TextViewCompat.setTextAppearance(holder.title, R.style.MissionRowTitleNoBackground);
            }

            MissionIcon icon = new MissionIcon(mission.getIconFileName());

            // Icon mode sets the title appearance after the priority step, so it overrides what
            // that step chose.
            if (mShowIcon) {
                TextViewCompat.setTextAppearance(holder.title,
                        R.style.MissionRowTitleWithBackground);
                holder.expandImage.setColorFilter(null);
                // The priority is clamped to 0..100 before tinting; for example, 150 is tinted as
                // 100 and -20 as 0. Emoji icons keep their own colors and get no filter.
                if (mShowIconColoring) {
                    int priority = holder.mission.getPriority() ;
                    int iconColor = mColorInterpolator.getInterpolatedColor(holder.mission.getPriority());
                    if (priority > 100) {
                        iconColor = mColorInterpolator.getInterpolatedColor(100.0f);
                    } else if (priority < 0) {
                        iconColor = mColorInterpolator.getInterpolatedColor(0.0f);
                    }
                    if (!icon.isEmoji()) {
                         holder.iconImage.setColorFilter(iconColor);
                    } else {
                        holder.iconImage.setColorFilter(null);
                    }
                    holder.expandImage.setColorFilter(Color.WHITE);
                } else {
                    holder.iconImage.setColorFilter(null);
                }
            }

            // Check if the setting to find and show the path of the Mission's ancestors is enabled
            if (mShowAncestorPath) {
                holder.parentMissionText.setVisibility(View.VISIBLE);
                // The path is computed once per mission and cached on it. An empty or blank path
                // hides the label.
                if (mission.wasCheckedForAncestors()) {
                    String ancestorString = mission.getAncestorPath();
                    if (ancestorString != null && !ancestorString.trim().matches("")) {
                        holder.parentMissionText.setText(ancestorString);
                    } else {
                        holder.parentMissionText.setVisibility(View.GONE);
                    }
                } else {
                    // Fresh lists for each uncached row, because getAncestorId appends to the
                    // shared field.
                    mAncestorChain = new ArrayList<String>();
                    mNodesAlreadyVisited = new ArrayList<Long>();
                    getAncestorId(mMissions.get(holder.position));

                    StringBuilder parentTitle = new StringBuilder();

                    if (mAncestorChain != null) {
                        // Titles are joined with "/"; for example, the chain ["Home", "Garden"]
                        // gives "Home/Garden".
                        for (int i = 0; i < mAncestorChain.size(); i++) {
                            if (i != (mAncestorChain.size() - 1)) {
                                parentTitle.append(mAncestorChain.get(i) + "/");
                            } else {
                                parentTitle.append(mAncestorChain.get(i));
                            }
                        }
                    }

                    String parentTitleToString = parentTitle.toString();
                    // An empty path is stored too, and the mission is marked checked, so missions
                    // without ancestors are not searched again.
                    mMissions.get(holder.position).setAncestorPath(parentTitleToString);
                    Mission mission1 = mMissions.get(holder.position);
                    mission1.setWasCheckedForAncestors(true);
                    String ancestorString = mission1.getAncestorPath();
                    if (ancestorString != null && !ancestorString.trim().matches("")) {
                        holder.parentMissionText.setVisibility(View.VISIBLE);
                        holder.parentMissionText.setText(ancestorString);
                    } else {
                        holder.parentMissionText.setText("");
                        holder.parentMissionText.setVisibility(View.GONE);
                    }
                }
            } else {
                holder.parentMissionText.setVisibility(View.GONE);
            }

            if (mShowIcon) {
                holder.iconImage.setVisibility(View.VISIBLE);
                holder.iconContainer.setVisibility(View.VISIBLE);
                // The mission title is passed along with the icon when loading it into the image
                // view.
                MissionIcon.loadObjectIcon(mContext, icon, holder.iconImage, holder.mission.getTitle());
            } else {
                holder.iconImage.setVisibility(View.GONE);
                holder.iconContainer.setVisibility(View.GONE);
            }

            // If another row is expanded, decrease the opacity of this row
            if (mExpandedRow != position && mExpandedRow != -1) {
                row.setAlpha(0.3f);
            } else {
                row.setAlpha(1f);
            }
            // The drag handle is reset to hidden on every bind and shown only for manual ordering.
            holder.dragHandle.setVisibility(View.GONE);
            if (mSortingType != null && mSortingType.equals("sortByManualOrder")) {
                holder.dragHandle.setVisibility(View.VISIBLE);
            }
        }
        return row;
    }

    /**
     * Toggles the bar: the already expanded position closes (-1), and any other position opens and
     * closes the previous one. For example, with 2 expanded, expandButtonsRow(2) gives -1 and
     * expandButtonsRow(5) gives 5. notifyDataSetChanged rebinds every visible row, so arrows, bars
     * and opacity update together.
     */
    public void expandButtonsRow(int position) {
        if (mExpandedRow == position) {
            mExpandedRow = -1;
        } else {
            mExpandedRow = position;
        }
        notifyDataSetChanged();
    }

    private void dimOutOtherViews(int newExpandedRow, boolean dimOut) {
        if (mListView != null && newExpandedRow != -1) {
            int firstListItemPosition = mListView.getFirstVisiblePosition();
            int listPosition = getPosition(mMissions.get(newExpandedRow));
            int childCount = mListView.getChildCount();

            for (int i = 0; i < childCount; i++) {
            }
        }
    }

    /**
     * Builds a new popup on each tap. It first sets item visibility from the tab, due date,
     * repetition and sort type, then installs a click listener that passes each action to
     * MainActivity or the current fragment.
     */
    public void showPopUpMenu(View view, ListView listView, final int position, final Mission mission) {
        PopupMenu popupMenu = new PopupMenu(mContext, view);
        popupMenu.inflate(R.menu.actions_missions);
        Menu menu = popupMenu.getMenu();
        // "Jump to plan" is hidden only on the plan tab.
        if (mTabNumber == MissionsFragment.TAB_PLAN) {
            // Don't show the 'Jump to plan' action
            menu.findItem(R.id.action_mission_jump_to_plan).setVisible(false);
        } else {
            menu.findItem(R.id.action_mission_jump_to_plan).setVisible(true);
        }

        // "Reschedule today" is hidden on the today tab or when the mission is due today.
        // Otherwise, "tomorrow" is hidden on the tomorrow tab or when due in one day. At most one
        // of the two is hidden, so a mission due tomorrow seen on the today tab keeps "tomorrow"
        // visible.
        if (mTabNumber != MissionsFragment.TAB_TODAY && !mission.isDueToday()) {
            if (mTabNumber != MissionsFragment.TAB_TOMORROW && mission.daysUntilDue() != 1) {

            } else {
                // Don't show the 'Reschedule -> tomorrow' action
                menu.findItem(R.id.reschedule_tomorrow).setVisible(false);
            }
        } else {
            // Don't show the 'Reschedule -> today' action
            menu.findItem(R.id.reschedule_today).setVisible(false);
        }

        // Don't show the 'Share', 'Complete', 'Edit', 'Break down' and 'Scratchpad' menu items
        menu.findItem(R.id.action_mission_share).setVisible(false);
        // These items stay hidden here, but their cases remain in the click switch below.
        menu.findItem(R.id.action_mission_complete).setVisible(false);
        menu.findItem(R.id.action_mission_edit).setVisible(false);
        menu.findItem(R.id.action_mission_break_down).setVisible(false);
        menu.findItem(R.id.action_mission_scratchpad).setVisible(false);
        // "Fail" is hidden for completed missions.
        if (mission.isCompleted() == 1) {
            menu.findItem(R.id.action_mission_fail).setVisible(false);
        }

        MenuItem rescheduleTodayItem = menu.findItem(R.id.reschedule_today);
        MenuItem rescheduleTomorrowItem = menu.findItem(R.id.reschedule_tomorrow);
        String rescheduleTodayText = rescheduleTodayItem.getTitle().toString();
        String rescheduleTomorrowText = rescheduleTomorrowItem.getTitle().toString();
        DateTime today = new DateTime();
        // "EE" gives the abbreviated weekday in the default locale; it is added in parentheses
        // after the item's existing title, for example "(Mon)".
        String todayDayOfWeek = new SimpleDateFormat("EE", Locale.getDefault()).format(today.getMillis());
        String tomorrowDayOfWeek = new SimpleDateFormat("EE", Locale.getDefault()).format(today.plusDays(1).getMillis());
        rescheduleTodayItem.setTitle(rescheduleTodayText + " (" +todayDayOfWeek + ")");
        rescheduleTomorrowItem.setTitle(rescheduleTomorrowText + " (" +tomorrowDayOfWeek + ")");
        MenuItem rescheduleNextRep = menu.findItem(R.id.reschedule_next_rep);
        // "Next repetition" is offered only for missions with a repeating type, not for null,
        // "Once" or "Continuous".
        if (mission.getContinuity() == null || mission.getContinuity().equals("Once")
                || mission.getContinuity().equals("Continuous")) {
            rescheduleNextRep.setVisible(false);
        }

        MenuItem removeDueDateItem = menu.findItem(R.id.reschedule_remove_date);
        // Without a due date, there is nothing to remove and no date to set a time on.
        if (mission.getTimeDue() <= 0) {
            removeDueDateItem.setVisible(false);
            menu.findItem(R.id.reschedule_set_time).setVisible(false);
        }

        // Repositioning applies only to manual ordering; a null sort type leaves it visible.
        if (mSortingType != null && !mSortingType.equals("sortByManualOrder")) {
            menu.findItem(R.id.action_repositioning_submenu).setVisible(false);
        }

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            // Per-popup flag: while true, dismissing the popup collapses the expanded row. Actions
            // that open a follow-up dialog set it to false, so the row stays expanded while that
            // dialog is in use.
            boolean mUnfocusRowOnDismiss = true;

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int id = item.getItemId();

                final MainActivity mainActivity = ((MainActivity) mContext);
                // Installed only when an item is clicked, so dismissing the popup without choosing
                // anything leaves mExpandedRow unchanged.
                popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
                    @Override
                    public void onDismiss(PopupMenu menu) {
                        if (mUnfocusRowOnDismiss) {
                            mExpandedRow = -1;
                            notifyDataSetChanged();
                        }
                    }
                });

                switch (id) {

                    case R.id.action_mission_complete:
                        mainActivity.completeMission(mission);
                        return true;

                    case R.id.action_mission_reopen:
                        mainActivity.reopenMission(mission);
                        return true;

                    case R.id.action_mission_fail:
                        mainActivity.failMission(mission);
                        return true;

                    case R.id.action_mission_edit:
                        mainActivity.editMission(mission.getId());
                        return true;

                    case R.id.action_mission_break_down:
                        mainActivity.breakDownMission(mission.getId());
                        return true;

                    case R.id.action_mission_delete:
                        mainActivity.deleteMission(mission);
                        return true;

                    case R.id.action_mission_set_repetition:
                        mUnfocusRowOnDismiss = false;
                        mainActivity.currentFragment().setMissionRepetition(mission.getId());
                        return true;

                    case R.id.action_mission_set_duration:
                        mUnfocusRowOnDismiss = false;
                        mainActivity.currentFragment().setMissionDuration(mission.getId());
                        return true;

                    case R.id.action_mission_set_reward:
                        mUnfocusRowOnDismiss = false;
                        mainActivity.currentFragment().setMissionReward(mission.getId());
                        return true;
                    case R.id.action_mission_set_skills:
                        mUnfocusRowOnDismiss = false;
                        mainActivity.currentFragment().setMissionSkills(new long[] {mission.getId()});

                        return true;
                    case R.id.action_mission_move:
                        mUnfocusRowOnDismiss = false;
                        mainActivity.currentFragment().moveMissions(new long[]{mission.getId()});
                        // Cases ending in break fall through to the final return true.
                        break;
                    case R.id.action_mission_duplicate:
                        mainActivity.duplicateMission(mission.getId());
                        break;
                    case R.id.action_move_mission_to_bottom:
                        mainActivity.repositionMission(position, MissionsFragment.SEND_TO_BOTTOM);
                        return true;
                    case R.id.action_move_mission_to_top:
                        mainActivity.repositionMission(position, MissionsFragment.SEND_TO_TOP);
                        return true;
                    case R.id.action_mission_jump_to_plan:
                        mainActivity.jumpToPlan(mission);
                        break;
                    case R.id.action_repositioning_submenu:
                        // Submenu headers remove the dismiss listener just installed and return
                        // false, leaving the popup to open the submenu. An item picked inside the
                        // submenu installs the listener again.
                        popupMenu.setOnDismissListener(null);
                        return false;
                    case R.id.action_mission_reschedule:
                        popupMenu.setOnDismissListener(null);
                        return false;
                    case R.id.action_mission_scratchpad:
                        startScratchpadActivity(mission.getId());
                        return true;
                    case R.id.reschedule_next_rep:
                        mainActivity.rescheduleMission(mission, MissionsFragment.NEXT_REP, 0,
                                mContext.getString(R.string.moved_to_next_rep));
                        return true;
                    case R.id.reschedule_one_week:
                        mainActivity.rescheduleMission(mission, MissionsFragment.WEEKS, 1,
                                mContext.getString(R.string.moved_to_next_week));
                        return true;
                    case R.id.reschedule_one_month:
                        mainActivity.rescheduleMission(mission, MissionsFragment.MONTHS, 1,
                                mContext.getString(R.string.moved_to_next_month));
                        return true;
                    case R.id.reschedule_set_date:
                        mUnfocusRowOnDismiss = false;
                        Calendar initialCalendar = Calendar.getInstance();
                        // The picker opens on today unless the mission has a due date in the
                        // future.
                        if (mission.getTimeDue() > 0 && mission.getTimeDue() > System.currentTimeMillis()) {
                            initialCalendar.setTimeInMillis(mission.getTimeDue());
                        }
                        DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(
                                new DatePickerDialog.OnDateSetListener() {
                                    @Override
                                    public void onDateSet(DatePickerDialog dialog, int year, int month, int day) {
                                        // getInstance then set(year, month, day) keeps the current
                                        // time of day. The month uses the same zero-based
                                        // convention as the Calendar.MONTH value given to the
                                        // picker.
                                        Calendar calendar = Calendar.getInstance();
                                        calendar.set(year, month, day);
                                        long timeDueInMillis = calendar.getTimeInMillis();
                                        mainActivity.rescheduleMission(mission, timeDueInMillis, null);
                                    }
                                },
                                initialCalendar.get(Calendar.YEAR),
                                initialCalendar.get(Calendar.MONTH),
                                initialCalendar.get(Calendar.DAY_OF_MONTH)
                        );
                        datePickerDialog.show(mainActivity.getSupportFragmentManager(), "setDatePicker");
                        return true;

                    case R.id.reschedule_set_time:
                        mUnfocusRowOnDismiss = false;
                        DateTime currentDateTime = new DateTime();
                        // The picker starts at the due time only for missions due at a specific
                        // time; otherwise it starts at now.
                        if (mission.getTimeDue() > 0 && mission.isDueAtSpecificTime()) {
                            currentDateTime = new DateTime(mission.getTimeDue());
                        }
                        int currentHour = currentDateTime.getHourOfDay();
                        int currentMinute = currentDateTime.getMinuteOfHour();
                        // Follows the device's 12- or 24-hour setting.
                        boolean is24HourFormat = DateFormat.is24HourFormat(mContext);
                        TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(
                                new TimePickerDialog.OnTimeSetListener() {
                                    @Override
                                    public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {
                                        mainActivity.setMissionTime(mission, hourOfDay, minute);
                                    }
                                },
                                currentHour,
                                currentMinute,
                                is24HourFormat);
                        timePickerDialog.show(mainActivity.getSupportFragmentManager(), "setTimePicker");
                        return true;
                    // Today and tomorrow are both DAYS reschedules, with offsets 0 and 1.
                    case R.id.reschedule_today:
                        mainActivity.rescheduleMission(mission, MissionsFragment.DAYS, 0,
                                mContext.getString(R.string.moved_to_today));
                        return true;
                    case R.id.reschedule_tomorrow:
                        mainActivity.rescheduleMission(mission, MissionsFragment.DAYS, 1,
                                mContext.getString(R.string.moved_to_tomorrow));
                        return true;
                    case R.id.reschedule_remove_date:
                        mainActivity.rescheduleMission(mission, 0, mContext.getString(R.string.removed_due_date));
                        return true;
                    case R.id.action_export_branch:
                        // Exports the mission's branch as text with export format 1 and starts an
                        // ACTION_SEND intent with it as plain text.
                        MissionTraverser traverser = new MissionTraverser(mContext);
                        traverser.setExportFormat(1);
                        String textToShare = traverser.exportMission(mission.getId());
                        final Intent intent =new Intent();
                        intent.setAction(Intent.ACTION_SEND);
                        intent.putExtra(Intent.EXTRA_TEXT, textToShare);
                        intent.setType("text/plain");
                        mContext.startActivity(intent);
                        return true;
                    default:
                        return false;

                }
                // Reached only by cases that end with break.
                return true;
            }
        });
        popupMenu.show();
    }

    /**
     * Returns a dismiss listener that fades every attached child of listView back in, except the
     * one at index clickedPosition. The indexes count children currently on screen, not adapter
     * positions.
     */
    public PopupMenu.OnDismissListener getDismissPopUpListener(final int clickedPosition, final ListView listView) {
        return new  PopupMenu.OnDismissListener() {

            @Override
            public void onDismiss(PopupMenu menu) {
                int childCount = listView.getChildCount();
                for (int j = 0; j < childCount; j++) {
                    if (j != clickedPosition) {
                        View view = listView.getChildAt(j);
                        if (view != null) {
                            view.startAnimation(mFadeIn);
                        }
                    }
                }
            }
        };
    }

    /**
     * Clears each mission's cached child check, so the next bind recomputes children and the
     * completion rate. The cached branch shows a rate that is computed only while the bar is
     * enabled.
     */
    public void setShowCompletionBar(boolean show) {
        mShowCompletionBar = show;
        if (mMissions != null) {
            for (Mission mission : mMissions) {
                mission.setWasCheckedForChildren(false);
            }
        }
    }

    /**
     * Passes the mission id to MainActivity, so mContext must be that activity.
     */
    protected void startScratchpadActivity(long extra) {
        ((MainActivity) mContext).startScratchpadActivity(extra);
    }

    /**
     * Returns the red, green and blue channels as floats from 0 to 255; alpha is dropped.
     */
    public static float[] decomposeRGB (int color) {
        float redPortion = Color.red(color);
        float greenPortion = Color.green(color);
        float bluePortion = Color.blue(color);
        float[] decomposedColor = {redPortion, greenPortion, bluePortion};
        return decomposedColor;
    }

    /**
     * Blends each channel linearly by percentage/100 and truncates toward zero; the result is
     * opaque. For example, from (0,0,255) to (255,0,0) at 25 gives a ratio of 0.25, so red 63.75
     * becomes 63 and blue 191.25 becomes 191.
     */
    public static int interpolateRGB(float[] initialColor, float[] finalColor, float percentage) {
        float redInitial = initialColor[0];
        float greenInitial = initialColor[1];
        float blueInitial = initialColor[2];

        float redFinal = finalColor[0];
        float greenFinal = finalColor[1];
        float blueFinal = finalColor[2];

        float ratio = percentage/100f;

        int red = (int)((redFinal - redInitial) * (ratio) + redInitial);
        int green = (int)((greenFinal - greenInitial) * (ratio) + greenInitial);
        int blue = (int)((blueFinal - blueInitial) * (ratio) + blueInitial);

        return Color.rgb(red, green, blue);
    }

    public Drawable loadDataFromAsset(String filename) {
        // try-with-resources closes the stream. A missing or unreadable asset gives a transparent
        // drawable instead of an exception.
        try (InputStream inputStream = getContext().getAssets().open(filename)) {
            return Drawable.createFromStream(inputStream, null);
        } catch (IOException e) {
            return new ColorDrawable(Color.TRANSPARENT);
        }
    }

    /**
     * Prepends parent titles to mAncestorChain by recursion. It stops at a parent id of 0 or less,
     * or when the parent is not in mEveryMission or that list is null. It needs mEveryMission
     * sorted by id; for example, C under B under A gives [A, B].
     */
    private void getAncestorId(Mission mission) {

        if (mission.getParentId() > 0) {
            // If the current Mission is not a root Mission and has a parent...
            Mission missionToFind = new Mission();
            missionToFind.setId(mission.getParentId());
            int index = -1;
            if (mEveryMission != null) {
                index = Collections.binarySearch(mEveryMission, missionToFind, new Comparator<Mission>() {
                    @Override
                    public int compare(Mission entry1, Mission entry2) {
                        return entry1.getId().compareTo(entry2.getId());
                    }
                });
            }

            if (index > -1) {
                Mission parentMission = mEveryMission.get(index);
                // Inserting at the front puts the root first after the recursion finishes.
                mAncestorChain.add(0, parentMission.getTitle());
                if (parentMission.getParentId() > 0) {
                    getAncestorId(parentMission);
                }
            }
        }
    }

    /**
     * Scans all missions for those whose parent id equals this id and returns
     * completed*100/children, rounded. For example, 1 of 3 gives 33.33, rounded to 33, and 2 of 3
     * gives 66.67, rounded to 67. It is called only after the binary search found a child, so the
     * divisor is at least 1.
     */
    private int calculateCompletionRate(Mission mission) {
        int childCount = 0;
        int completedCount = 0;
        for (int i = 0; i < mEveryMissionSortedByParentId.size(); i++) {
            if (mEveryMissionSortedByParentId.get(i).getParentId().equals(mission.getId())) {
                childCount++;
                if (mEveryMissionSortedByParentId.get(i).isCompleted() == 1) {
                    completedCount++;
                }
            }
        }
        float completionRate = (float) (completedCount * 100) / childCount;
        return Math.round(completionRate);
    }

    /**
     * counts[0] is completed children and counts[1] is all children. Each call binary-searches
     * tempArray, which must be sorted by parent id, for one child of id, counts it, removes it and
     * recurses until none is found. Removal keeps the order sorted but changes the caller's list,
     * and the recursion depth equals the number of children. For example, two children with one
     * completed turn {0,0} into {1,2}.
     */
    private int[] updateCounts(long id, ArrayList<Mission> tempArray, int[] counts) {
        int resultIndex = -1;
        Mission missionToFind = findC;
        missionToFind.setParentId(id);

        if (tempArray != null) {
            resultIndex = Collections.binarySearch(tempArray, missionToFind, new Comparator<Mission>() {
                @Override
                public int compare(Mission entry1, Mission entry2) {
                    return entry1.getParentId().compareTo(entry2.getParentId());
                }
            });
        }
        if (resultIndex > -1) {
            counts[1] = counts[1] + 1;
            if (tempArray.get(resultIndex).isCompleted() == 1) {
                counts[0] = counts[0] + 1;
            }
            tempArray.remove(resultIndex);
            updateCounts(id, tempArray, counts);
        }
        return counts;
    }

    /**
     * Returns the live filter source, not a copy.
     */
    public ArrayList<Mission> getAllMissions() {
        return mAllMissions;
    }
    
    public boolean getShowOverFlowMenu() {
        return mShowOverflowMenu;
    }

    /**
     * The flag is read on each bind, so rows change the next time they are bound.
     */
    public void setShowOverflowMenu(boolean show) {
        mShowOverflowMenu = show;
    }

    /**
     * Rows show or hide their icon the next time they are bound.
     */
    public void showMissionIcons(boolean showIcons) {
        mShowIcon = showIcons;
    }

    public void enableIconPicker(boolean enable) {
        mIsIconPickerEnabled = enable;
    }
}
