/*
 * Binds each Mission in mMissions to a row_mission row, colouring it by priority and by how late
 * it is, showing its ancestor path and how many of its children are done, and sending row buttons
 * and popup-menu choices on to MainActivity. The ancestor and child lookups binary-search two
 * lists shared from MainActivity by refreshTotalMissions: mEveryMission must be sorted by id and
 * mEveryMissionSortedByParentId by parent id. The derived ancestor path and child completion are
 * cached on each Mission through its wasChecked flags. mExpandedRow holds the single expanded row
 * and is committed only after the arrow animation in resizeRow ends. The Filter rebuilds mMissions
 * from the unfiltered mAllMissions, which updateAllMissions fills.
 */
package com.talvefen.liferpgmissions;

import android.animation.ArgbEvaluator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.view.ViewCompat;
import androidx.core.widget.TextViewCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemConstants;
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemState;
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemViewHolder;
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;
import com.sleepbot.datetimepicker.time.RadialPickerLayout;
import com.sleepbot.datetimepicker.time.TimePickerDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import net.cachapa.expandablelayout.ExpandableLayout;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.ocpsoft.prettytime.PrettyTime;

/**
 * The adapter also implements DraggableItemAdapter, so a touch on the drag handle can start a
 * drag, and Filterable, so search text can narrow the shown list. The lint suppression covers the
 * full-list notifyDataSetChanged calls that the expanded-row, selection and filter changes make.
 */
@SuppressLint("NotifyDataSetChanged")
public class RecyclerViewMissionsAdapter extends RecyclerView.Adapter<RecyclerViewMissionsAdapter.ViewHolder> implements DraggableItemAdapter<RecyclerViewMissionsAdapter.ViewHolder>, Filterable {

	public static final String TAG = "RvMissionsAdapter";
	/**
	 * Length in milliseconds of the expand-arrow rotation in resizeRow; the expanded row is stored
	 * only when this animation ends.
	 */
	public static final long ROW_RESIZE_DURATION_MS = 150;
	/**
	 * Lateness in whole days at which the overdue indicator reaches the full long-ago colour;
	 * fewer days blend linearly from the recently-due colour.
	 */
	public static final int DAYS_MISSION_DUE_LONG_AGO = 7;
	public static final float DENSITY_HDPI = 1.5f;
	/**
	 * Static probe passed to the binary search by parent id in onBindViewHolder; only its parent
	 * id is set before each search, and because the field is static every adapter instance shares
	 * it.
	 */
	private static Mission find = new Mission();
	/**
	 * Only the value "sortByManualOrder" is tested: it shows the drag handle on rows and keeps the
	 * repositioning submenu in the popup. While this is null the handle stays hidden and the
	 * submenu stays visible.
	 */
	public String mSortOption;
	public MissionsFragment mMissionsFragment;
	/**
	 * Holds the popup most recently opened by showPopUpMenu.
	 */
	public PopupMenu mPopupMenu;

	private final Context mContext;
	private final ArgbEvaluator mArgbEvaluator;
	/**
	 * Endpoint colours, resolved once from the theme, for both the colour block and the icon tint;
	 * priorities between 1 and 99 are blended between the low and high colours.
	 */
	private final int mHighPriorityColor;
	private final int mLowPriorityColor;
	private final int mTimeLayoutBackgroundColor;
	private final int mTimeInFutureBackgroundColor;
	/**
	 * These two colours are the ends of the overdue gradient painted behind the time text.
	 */
	private final int mMissionDueRecentlyColor;
	private final int mMissionDueLongAgoColor;
	private final int mCompletedMissionIndicatorColor;
	private final RecyclerView mRecyclerView;
	public final LinearLayoutManager mLinearLayoutManager;
	private final int mTabNumber;
	/**
	 * The list actually shown; adapter positions index into it, and the Filter clears and refills
	 * this same object instead of replacing it.
	 */
	private ArrayList<Mission> mMissions;
	private int mExpandImageRightMargin;
	private int mNoBackgroundNoIconColor;
	/**
	 * Read from the inflated row's padding in the ViewHolder constructor, so it is zero until the
	 * first holder has been created.
	 */
	private int mDurationDefaultBottomPadding;
	private final int mDurationRepeatingTopPadding;
	private final int mDurationRepeatingLeftPadding;
	private int mRewardTextViewPaddingWithDuration;
	private int mRewardTextViewPaddingWithoutDuration;
	/**
	 * Scale factor from dp to px, used for the button padding on dense screens.
	 */
	private float mDensity;
	private int mDensityDPI;
	private int mLowDensityButtonsLeftPadding;
	/**
	 * 40dp converted to pixels in the constructor, e.g. 80px at density 2.0.
	 */
	int mButtonsContainerLayoutHeight;
	private final int mHasNotesExpandHeight;
	private int mPreferredItemHeight;
	private int mMissionHasAncestorTextIconTopPadding;
	/**
	 * Prints the bare clock time for specific-time missions due today; whether it uses 24-hour or
	 * 12-hour form is fixed when the adapter is built.
	 */
	private final DateTimeFormatter mDateTimeFormatter;
	/**
	 * Used only through withMillis, which returns a new instance, so this field keeps the
	 * construction-time value and serves as a zone-aware template.
	 */
	private final DateTime mDateTime;
	private int mOriginalNotesIndicatorHeight;
	private ArrayList<Integer> mPrefadedViewIds = new ArrayList<>();
	private ArrayList<Integer> mLastAnimatedPositions = new ArrayList<>();
	int bindCount = 0;
	/**
	 * Position of the one expanded row, or -1 when none is; while a row is expanded every other
	 * row is drawn at 0.3 alpha.
	 */
	public int mExpandedRow = -1;
	/**
	 * Selection is keyed by adapter position, not mission id, so selections stay on positions when
	 * the list is reordered or filtered.
	 */
	public SparseBooleanArray mSelectedItems = new SparseBooleanArray();
	public boolean mShowIcon = true;
	public boolean mShowDueDate = true;
	public boolean mShowDurationText = true;
	public boolean mShowExpandButton = true;
	public boolean mCheckMissionForChildren = true;
	public boolean mShowCompletionBar = true;
	public boolean mShowMissionNotesIcon = true;
	public boolean mShowAncestorPath = true;
	public boolean mShowIconColoring = true;
	public boolean mShowPriorityColors = true;
	public boolean mShowRowSuggestionColoring = true;
	public boolean mShowOverflowMenu = true;
	public boolean mIsIconPickerEnabled = true;
	/**
	 * When true, a specific-time mission due today shows only its clock time, e.g. "11:30 AM",
	 * instead of a relative phrase.
	 */
	boolean mIsShowingSpecificTimeDueToday = false;
	/**
	 * Unfiltered source the Filter searches; it is a separate list from mMissions, so clearing
	 * mMissions in publishResults leaves it intact.
	 */
	ArrayList<Mission> mAllMissions = new ArrayList<>();
	private Filter mMissionFilter;
	/**
	 * Shared from MainActivity by reference in refreshTotalMissions; both lists must keep their
	 * sort order (this one by parent id, mEveryMission by id) for the binary searches to work.
	 */
	ArrayList<Mission> mEveryMissionSortedByParentId;
	ArrayList<Mission> mEveryMission;
	/**
	 * Per-bind scratch: getAncestorId prepends ancestor titles here, so the chain reads from root
	 * to direct parent.
	 */
	ArrayList<String> mAncestorChain;
	ArrayList<Long> mNodesAlreadyVisited;
	/**
	 * Assigned by the owning screen; getItemCount shows it only when there are no rows.
	 */
	TextView mEmptyTextView;
	boolean mIsReschedulingMenuOpen = false;

	/**
	 * Reads theme colours, dimensions and display metrics once so that binding rows does no
	 * resource lookups for them; the RecyclerView must already have a LinearLayoutManager, because
	 * its layout manager is cast to that type.
	 */
	public RecyclerViewMissionsAdapter(Context context, ArrayList<Mission> missions, int tabNumber, RecyclerView recyclerView) {
		this.mContext = context;
		this.mMissions = missions;
		this.mTabNumber = tabNumber;
		this.mRecyclerView = recyclerView;
		this.mLinearLayoutManager = (LinearLayoutManager) this.mRecyclerView.getLayoutManager();
		this.mArgbEvaluator = new ArgbEvaluator();
		this.mHighPriorityColor = Utils.getColorFromAttributes(context,R.style.AppTheme, R.attr.missionHighPriorityColor);
		this.mLowPriorityColor = Utils.getColorFromAttributes(context,R.style.AppTheme, R.attr.missionLowPriorityColor);
		this.mTimeLayoutBackgroundColor = Utils.getColorFromAttributes(context,R.style.AppTheme, R.attr.colorMissionRowTimeDueBackground);
		this.mTimeInFutureBackgroundColor = Utils.getColorFromAttributes(context,R.style.AppTheme, R.attr.colorMissionRowTimeInFutureBackground);
		this.mMissionDueRecentlyColor = Utils.getColorFromAttributes(context,R.style.AppTheme, R.attr.missionDueRecentlyIndicator);
		this.mMissionDueLongAgoColor = Utils.getColorFromAttributes(context,R.style.AppTheme, R.attr.missionDueLongAgoIndicator);
		this.mCompletedMissionIndicatorColor = Utils.getColorFromAttributes(context,R.style.AppTheme, R.attr.completedMissionIndicatorColor);
		this.mExpandImageRightMargin = context.getResources().getDimensionPixelSize(R.dimen.mission_row_has_children_image_right_margin);
		this.mNoBackgroundNoIconColor = ContextCompat.getColor(context, R.color.noBackgroundNoIconColor);
		this.mDurationRepeatingTopPadding = context.getResources().getDimensionPixelSize(R.dimen.mission_is_repeating_duration_text_top_padding);
		this.mDurationRepeatingLeftPadding = context.getResources().getDimensionPixelSize(R.dimen.mission_is_repeating_duration_text_left_padding);
		this.mRewardTextViewPaddingWithDuration = context.getResources().getDimensionPixelSize(R.dimen.reward_text_padding_with_duration);
		this.mRewardTextViewPaddingWithoutDuration = context.getResources().getDimensionPixelSize(R.dimen.reward_text_padding_without_duration);
		DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		this.mDensity = displayMetrics.density;
		this.mDensityDPI = displayMetrics.densityDpi;
		this.mLowDensityButtonsLeftPadding = context.getResources().getDimensionPixelSize(R.dimen.sub_hdpi_buttons_left_padding);
		this.mButtonsContainerLayoutHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, displayMetrics);
		// 20dp in pixels, e.g. 40px at density 2.0.
		this.mHasNotesExpandHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, displayMetrics);
		// Resolve ?attr/listPreferredItemHeight to compute how many pixels tall each list item should be
		TypedValue tv = new TypedValue();
		DisplayMetrics outDisplayMetrics = new DisplayMetrics();
		context.getTheme().resolveAttribute(android.R.attr.listPreferredItemHeight, tv, true);
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		display.getMetrics(outDisplayMetrics);
		// complexToDimension decodes the attribute's unit (usually dp) using the default display's
		// metrics, giving the height in pixels.
		mPreferredItemHeight = (int) TypedValue.complexToDimension(tv.data, outDisplayMetrics);
		// 14sp in pixels; this is the top padding given to the icon when an ancestor-path line is
		// shown above the title.
		this.mMissionHasAncestorTextIconTopPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, displayMetrics);
		this.mDateTime = new DateTime();
		this.mOriginalNotesIndicatorHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36, displayMetrics);
		String pattern = (DateFormat.is24HourFormat(mContext)) ? "HH:mm" : "h:mm a"; // h:mm a is 12-hour view, HH:mm is 24-hour view
		mDateTimeFormatter = DateTimeFormat.forPattern(pattern).withLocale(Locale.getDefault());
	}

	/**
	 * There is a single view type; inflating with attachToRoot false lets the RecyclerView attach
	 * the row itself while still applying the parent's layout params.
	 */
	@NonNull
	@Override
	public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		View view = inflater.inflate(R.layout.row_mission, parent, false);
		return new ViewHolder(view);
	}

	/**
	 * Linear scan over every mission, counting those whose parent is this mission and how many of
	 * them are completed, then returning the rounded percentage. Example: 2 of 3 children done
	 * gives 200 / 3 = 66.67, rounded to 67. With no children the float division is 0/0, which is
	 * NaN, and Math.round(NaN) returns 0.
	 */
	private int calculateCompletionRate(Mission mission) {
		int totalNumberOfChildren = 0;
		int totalNumberOfDoneChildren = 0;
		for (int j = 0; j < mEveryMissionSortedByParentId.size(); j++) {
			// equals compares the Long values; == on two boxed Longs would compare object identity
			// instead.
			if (mEveryMissionSortedByParentId.get(j).getParentId().equals(mission.getId())) {
				totalNumberOfChildren++;
				if (mEveryMissionSortedByParentId.get(j).isCompleted() == 1) {
					totalNumberOfDoneChildren++;
				}
			}
		}

		return Math.round((float) (totalNumberOfDoneChildren * 100) / totalNumberOfChildren);
	}


	/**
	 * Rebuilds every part of the row from the mission and the display flags. Later steps overwrite
	 * earlier ones: the time indicator background is set by the date text, then by the
	 * specific-time text, then by the overdue gradient, and finally by the completed colour.
	 * Reordering these blocks changes which colour wins.
	 */
	@SuppressLint("SetTextI18n")
	@Override
	public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
		final Mission mission = mMissions.get(position);
		final String continuity = mission.getContinuity();
		// Selection is looked up by position, matching how toggleSelection stores it.
		holder.itemView.setSelected(mSelectedItems.get(position, false));
		int initialHeight = RecyclerView.LayoutParams.WRAP_CONTENT; // set initial mission row height
		ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
		// A recycled row may carry a fixed height from an earlier use, so each bind resets it to
		// wrap content.
		params.height = initialHeight;
		holder.itemView.setLayoutParams(params);

		if (mShowPriorityColors && mShowRowSuggestionColoring) {
			holder.colorBlock.setVisibility(View.VISIBLE);
			// Priority 100 or more takes the high colour; 1 to 99 blends, e.g. 25 gives
			// evaluate(0.25, low, high), a quarter of the way to high; 0 or below takes the low
			// colour.
			if (mission.getPriority() >= 100) {
				holder.colorBlock.setBackgroundColor(mHighPriorityColor);
			} else if ((mission.getPriority() > 0) && (mission.getPriority() < 100)) {
				int evalColor = (int) mArgbEvaluator.evaluate((float) mission.getPriority() / 100, mLowPriorityColor, mHighPriorityColor);
				holder.colorBlock.setBackgroundColor(evalColor);
			} else {
				holder.colorBlock.setBackgroundColor(mLowPriorityColor);
			}
			TextViewCompat.setTextAppearance(holder.parentMissionText, R.style.MissionRowAncestorPath);
			holder.expandImage.setColorFilter(null);
			TextViewCompat.setTextAppearance(holder.missionTitle, R.style.MissionRowTitleWithBackground);
			holder.iconImage.setColorFilter(Color.WHITE);
		} else {
			holder.colorBlock.setVisibility(View.GONE);
			holder.expandImage.setColorFilter(mNoBackgroundNoIconColor);
			TextViewCompat.setTextAppearance(holder.missionTitle, R.style.MissionRowTitleNoBackground);
		}

		if (mShowIcon) {
			// MissionIcon loads the image named by the mission's icon file into the row.
			MissionIcon icon = new MissionIcon(mission.getIconFileName());
			holder.iconImage.setVisibility(View.VISIBLE);
			holder.iconContainer.setVisibility(View.VISIBLE);
			MissionIcon.loadObjectIcon(mContext, icon, holder.iconImage, mission.getTitle());
			TextViewCompat.setTextAppearance(holder.missionTitle, R.style.MissionRowTitleWithBackground);
			holder.expandImage.setColorFilter(null);
			if (mShowIconColoring) {
				// Same priority blend as the colour block, e.g. priority 50 tints halfway between
				// the low and high colours.
				int iconColor = mLowPriorityColor;
				if (mission.getPriority() >= 100) {
					iconColor = mHighPriorityColor;
				} else if ((mission.getPriority() > 0) && (mission.getPriority() < 100)) {
					iconColor = (int)
							mArgbEvaluator
									.evaluate((float) mission.getPriority() / 100, mLowPriorityColor, mHighPriorityColor);
				}
				// Don't apply color filter to emoji icons
				if (!icon.isEmoji()) {
					holder.iconImage.setColorFilter(iconColor);
				} else {
					holder.iconImage.setColorFilter(null);
				}
				holder.expandImage.setColorFilter(Color.WHITE);
			} else {
				holder.iconImage.setColorFilter(null);
			}
		} else {
			holder.iconImage.setVisibility(View.GONE);
			holder.iconContainer.setVisibility(View.GONE);
		}

		// Left padding of the action buttons depends on screen density and whether the icon is shown
		int leftPadding = 0;
		// At xhdpi and above the left padding is computed in dp, 58dp with the icon and 15dp
		// without, with +0.5 rounding to the nearest pixel; e.g. density 3.0 with the icon gives
		// 174.5, truncated to 174px. Lower densities use a fixed dimension resource.
		if (mDensityDPI >= DisplayMetrics.DENSITY_XHIGH) {

			if (mShowIcon) {
				leftPadding = (int) (58 * mDensity + 0.5f);
			}  else {
				leftPadding = (int) (15 * mDensity + 0.5f);
			}
			holder.buttonLayout.setPadding(leftPadding, 0, 0, 0);
		} else if (mDensityDPI < DisplayMetrics.DENSITY_XHIGH) {
			leftPadding = mLowDensityButtonsLeftPadding;
			holder.buttonLayout.setPadding(leftPadding, 0, 0, 0);
		}

		// Expand or collapse button view (per row)
		final boolean isThisRowExpandedRow = (position == mExpandedRow);
		// An up arrow marks the expanded row and a down arrow the others; resizeRow rotates the
		// current arrow before the row is rebound with the new one.
		holder.expandButton.setImageResource(isThisRowExpandedRow ? R.drawable.ic_keyboard_arrow_up_white_24dp : R.drawable.ic_keyboard_arrow_down_white_24dp);

		// If this row is expanded row, then automatically expand it. Otherwise, collapse it
		if (isThisRowExpandedRow) {
			// No animation here: this bind comes from the full refresh after resizeRow has already
			// animated the toggle, so the rows only need to snap to the stored state.
			holder.expandableLayout.expand(false);
		} else {
			holder.expandableLayout.collapse(false);
		}

		// When any row is expanded (mExpandedRow is not -1), every other row is dimmed to 0.3
		// alpha; with no row expanded all rows are fully opaque.
		float alpha = (!isThisRowExpandedRow && mExpandedRow != -1) ? 0.3f : 1f;
		holder.itemView.setAlpha(alpha);

		if (!mShowExpandButton) {
			holder.expandButton.setVisibility(View.GONE);
			holder.buttonLayout.setVisibility(View.GONE);
		}

		StringBuilder timeText = new StringBuilder();
		PrettyTime prettyTime = new PrettyTime();
		long timeCompleted = mission.getTimeCompleted();
		// The reference starts at midnight today, so relative phrases for dates count whole days;
		// branches that need minute precision reset the reference to the current instant.
		prettyTime.setReference(new LocalDate().toDate());
		// If the mission has a completion time or a due time, then show the completion text or due text for it
		if (timeCompleted > 0 || mission.getTimeDue() > 0) {
			holder.timeLayout.setVisibility(View.VISIBLE);
			// A completion time takes precedence over a due time; the branches are tried in the
			// order yesterday, tomorrow, today, then any other day.
			if (timeCompleted > 0) {
				DateTime dateTimeCompletion = new DateTime(timeCompleted);
				if (Utils.isYesterday(dateTimeCompletion)) {
					timeText.append(mContext.getString(R.string.mission_done_yesterday));
				} else if (Utils.isTomorrow(dateTimeCompletion)) {
					timeText.append("Done tomorrow");
				} else if (Utils.isToday(timeCompleted)) {
					prettyTime.setReference(new DateTime().toDate());
					timeText.append(mContext.getString(R.string.mission_done_other, prettyTime.format(dateTimeCompletion.toDate())));
				} else {
					// Other days format the completion date at midnight against midnight today, so
					// the phrase reflects the day difference and ignores the hour.
					timeText.append(mContext.getString(R.string.mission_done_other, prettyTime.format(dateTimeCompletion.toLocalDate().toDate())));
				}
				holder.timeLayout.setBackgroundColor(mTimeLayoutBackgroundColor);
			} else if (mission.getTimeDue() > 0 && mission.isCompleted() == 0 && mShowDueDate) {
				long timeDue = mission.getTimeDue();
				DateTime dateTimeDue = new DateTime(timeDue);
				LocalDate localDateDue = dateTimeDue.toLocalDate();
				if (Utils.isYesterday(dateTimeDue)) {
					timeText.append(mContext.getString(R.string.mission_due_yesterday));
				} else if (Utils.isTomorrow(dateTimeDue)) {
					timeText.append(mContext.getString(R.string.mission_due_tomorrow));
				} else if (DateUtils.isToday(dateTimeDue.getMillis())) {
					timeText.append(mContext.getString(R.string.mission_due_today));
				} else {
					// For future dates the trailing " from now" is cut so the phrase fits the due
					// string, e.g. "3 days from now" becomes "3 days"; past phrases such as "2
					// days ago" are kept whole and go into the due_time string.
					String formattedTime = prettyTime.format(localDateDue.toDate());
					int indexOfFromNow = formattedTime.indexOf(" from now");
					formattedTime = (localDateDue.isAfter(new LocalDate()) && indexOfFromNow != -1) ? formattedTime.substring(0, indexOfFromNow) : formattedTime;
					if (mission.getTimeDue() > System.currentTimeMillis()) {
						timeText.append(StringUtils.capitalize(mContext.getString(R.string.mission_due_other, formattedTime)));
					} else {
						timeText.append(StringUtils.capitalize(mContext.getString(R.string.due_time, formattedTime)));
					}
				}
				// A due date on a later day gets the future background; today or earlier gets the
				// standard time background.
				if (mission.daysUntilDue() > 0) {
					holder.timeLayout.setBackgroundColor(mTimeInFutureBackgroundColor);
				} else {
					holder.timeLayout.setBackgroundColor(mTimeLayoutBackgroundColor);
				}
			} else {
				holder.timeLayout.setVisibility(View.GONE);
			}
			holder.timeText.setText(timeText.toString());
		} else {
			holder.timeLayout.setVisibility(View.GONE);
		}

		// If mission is due at a specific time, then show the due time relative to now
		if (mission.isDueAtSpecificTime() && mission.getTimeDue() > 0) {
			// For specific-time missions, the text built above is replaced by a time relative to
			// the current instant rather than to midnight.
			holder.timeLayout.setVisibility(View.VISIBLE);
			StringBuilder dueTimeText = new StringBuilder();
			if (mission.isCompleted() == 1) {
				holder.timeLayout.setBackgroundColor(mTimeLayoutBackgroundColor);
				prettyTime.setReference(new DateTime().toDate());
				// A completed specific-time mission shows how long ago it was completed, measured
				// from now.
				dueTimeText.append(mContext.getString(R.string.mission_done_other, prettyTime.format(new DateTime(mission.getTimeCompleted()).toDate())));
			} else {
				if (mission.getTimeDue() > System.currentTimeMillis()) {
					holder.timeLayout.setBackgroundColor(mTimeInFutureBackgroundColor);
				} else {
					holder.timeLayout.setBackgroundColor(mTimeLayoutBackgroundColor);
				}

				prettyTime.setReference(new DateTime().toDate());
				String formattedTime = prettyTime.format(new DateTime(mission.getTimeDue()).toDate());
				int indexOfFromNow = formattedTime.indexOf(" from now");
				// The " from now" suffix is removed for any due time that has it, e.g. "2 hours
				// from now" becomes "2 hours".
				formattedTime = (indexOfFromNow != -1) ? formattedTime.substring(0, indexOfFromNow) : formattedTime;

				// If mission is due today and specific times are shown for today, then just show the time, e.g. "11:30 AM"
				if (!mission.isDueToday() || !mIsShowingSpecificTimeDueToday) {
					if (mission.getTimeDue() > System.currentTimeMillis()) {
						dueTimeText.append(StringUtils.capitalize(mContext.getString(R.string.mission_due_other, formattedTime)));
					} else {
						dueTimeText.append(StringUtils.capitalize(mContext.getString(R.string.due_time, formattedTime)));
					}
				} else {
					dueTimeText.append(mDateTimeFormatter.print(new DateTime(mission.getTimeDue())));
				}
			}
			holder.timeText.setText(dueTimeText.toString());
		}

		holder.timeText.setTextColor(Color.WHITE); // default time indicator text color
		// The overdue gradient applies when the start of the due day is before now. daysLate
		// counts whole days, truncated toward zero: 3.5 days late gives 3, so the colour is 3/7 ≈
		// 0.43 of the way from recently-due to long-ago, and 7 or more days gives the long-ago
		// colour. A mission due five hours from now today gives -5 hours, truncated to 0 days, so
		// it gets the recently-due colour. Text switches to black when the background luminance is
		// above 0.5.
		if (mDateTime.withMillis(mission.getTimeDue()).withTimeAtStartOfDay().getMillis() < System.currentTimeMillis() && mArgbEvaluator != null) {
			long daysLate = TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - mission.getTimeDue());
			int indicatorColor;
			if (daysLate < DAYS_MISSION_DUE_LONG_AGO) {
				indicatorColor = (int) mArgbEvaluator.evaluate((daysLate / ((float) DAYS_MISSION_DUE_LONG_AGO)), mMissionDueRecentlyColor, mMissionDueLongAgoColor);
			} else {
				indicatorColor = mMissionDueLongAgoColor;
			}
			holder.timeLayout.setBackgroundColor(indicatorColor);
			holder.timeText.setTextColor(ColorUtils.calculateLuminance(indicatorColor) > 0.5 ? (Color.BLACK) : (Color.WHITE));
		}

		// Show 'check mark' if completed
		int doneImageWidth = 0;
		// Completion overrides any earlier indicator colour and swaps the complete button for the
		// reopen button. The done image's width plus 4px becomes the start of the title's leading
		// margin.
		if (mission.isCompleted() == 1) {
			holder.timeLayout.setBackgroundColor(mCompletedMissionIndicatorColor);
			holder.timeText.setTextColor(Color.WHITE);
			holder.completeButton.setVisibility(View.GONE);
			holder.reopenButton.setVisibility(View.VISIBLE);
			holder.doneImage.setVisibility(View.VISIBLE);
			doneImageWidth = holder.doneImage.getDrawable().getIntrinsicWidth() + 4;
		} else {
			holder.doneImage.setVisibility(View.GONE);
			holder.completeButton.setVisibility(View.VISIBLE);
			holder.reopenButton.setVisibility(View.GONE);
		}

		// Mission ancestor path
		if (mShowAncestorPath) {
			holder.parentMissionText.setVisibility(View.VISIBLE);
			// Uses the path cached on the mission by an earlier bind.
			if (mission.wasCheckedForAncestors()) {
				String ancestorText = mission.getAncestorPath();
				// matches("") is true only for the empty string, so after the trim a blank or
				// missing path hides the line.
				if (ancestorText == null || ancestorText.trim().matches("")) {
					holder.parentMissionText.setVisibility(View.GONE);
				} else {
					holder.parentMissionText.setText(ancestorText);
				}
			} else {
				// First bind for this mission: getAncestorId fills the chain root-first, and the
				// titles are joined with "/", e.g. [Home, Kitchen] gives "Home/Kitchen". The
				// result and the checked flag are stored on the mission, so later binds take the
				// cached branch.
				mAncestorChain = new ArrayList<>();
				mNodesAlreadyVisited = new ArrayList<>();
				getAncestorId(mission);
				StringBuilder stringBuilder = new StringBuilder();
				if (mAncestorChain != null) {
					for (int i = 0; i < mAncestorChain.size(); i++) {
						stringBuilder.append(mAncestorChain.get(i));
						// If not last item in ancestor chain, append "/"
						if (i != mAncestorChain.size() - 1) {
							stringBuilder.append("/");
						}
					}
				}
				mission.setAncestorPath(stringBuilder.toString());
				mission.setWasCheckedForAncestors(true);
				String ancestorText = mission.getAncestorPath();
				if (ancestorText == null || ancestorText.trim().matches("")) {
					holder.parentMissionText.setText("");
					holder.parentMissionText.setVisibility(View.GONE);
				} else {
					holder.parentMissionText.setVisibility(View.VISIBLE);
					holder.parentMissionText.setText(ancestorText);
				}
			}

			// When the path line is visible and not empty, the icon is pushed down by the 14sp
			// padding so it lines up with the title rather than with the path.
			boolean ancestorPathFilled = mission.getAncestorPath() != null && (!mission.getAncestorPath().matches("") && holder.parentMissionText.getVisibility() == View.VISIBLE);
			holder.iconContainer.setPadding(0, (ancestorPathFilled) ? mMissionHasAncestorTextIconTopPadding : 0, 0, 0);
		} else {
			holder.parentMissionText.setVisibility(View.GONE);
		}

		// Set mission title and description text
		holder.missionTitle.setText(mission.getTitle());
		// Missions with an empty description show a placeholder string instead.
		if (mission.getDescription().isEmpty()) {
			holder.missionDescription.setText(mContext.getString(R.string.no_description_available));
		} else {
			holder.missionDescription.setText(mission.getDescription());
		}

		// Get mission rate of completion for this node in tree hierarchy (done children / total children)
		holder.completionBarLayout.setVisibility(View.GONE);
		// Starts at the done image's width; missions with children add the folder image's width
		// and its right margin, and the total becomes the title's leading margin.
		int leftMargin = doneImageWidth;
		if (mCheckMissionForChildren) {
			// Cached branch: it reuses the completion rate stored on the mission by an earlier
			// bind instead of scanning again.
			if (mission.wasCheckedForChildren()) {
				if (mission.hasChildren()) {
					holder.expandImage.setVisibility(View.VISIBLE);
					leftMargin += holder.expandImage.getDrawable().getIntrinsicWidth() + mExpandImageRightMargin;
					if (mShowCompletionBar) {
						// Set mission completion percentage and text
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
				// The margin computed so far is kept on the holder so the children branch can add
				// the folder image's width to it.
				holder.leftMargin = leftMargin;
				// The search finds missions whose parent id equals this mission's id; it needs
				// mEveryMissionSortedByParentId sorted ascending by parent id.
				// Collections.binarySearch returns a negative insertion point when there is no
				// match, so any index above -1 means at least one child exists.
				find.setParentId(mission.getId());
				int lowIndex = -1;
				if (mEveryMissionSortedByParentId != null) {
					Comparator<Mission> comparator = new Comparator<Mission>() {
						@Override
						public int compare(Mission a, Mission b) {
							return a.getParentId().compareTo(b.getParentId());
						}
					};
					lowIndex = Collections.binarySearch(mEveryMissionSortedByParentId, find, comparator);
				}
				boolean hasChildren = lowIndex > -1;
				mission.setHasChildren(hasChildren);
				mission.setWasCheckedForChildren(true);
				if (hasChildren) {
					holder.expandImage.setVisibility(View.VISIBLE);
					leftMargin = holder.expandImage.getDrawable().getIntrinsicWidth() + mExpandImageRightMargin;
					leftMargin += holder.leftMargin;
					boolean isMissionTitleWithoutContent = mission.getTitle().trim().isEmpty();
					SpannableString s = new SpannableString((isMissionTitleWithoutContent) ? mContext.getString(R.string.mission_title_unknown) : mission.getTitle());
					s.setSpan(new MyLeadingMarginSpan(1, leftMargin), 0, s.length(), 0);
					holder.missionTitle.setText(s);
					if (mShowCompletionBar) {
						// Set mission completion percentage and text
						holder.completionBarLayout.setVisibility(View.VISIBLE);
						// Only reached when a child was found, so the denominator in
						// calculateCompletionRate is at least 1; the rate is cached on the mission
						// for later binds.
						int percentCompletion = calculateCompletionRate(mission);
						mission.setCompletedRate(percentCompletion);
						holder.completionBar.setProgress(percentCompletion);
						holder.completionBarText.setText(String.valueOf(percentCompletion) + "%");
					} else {
						holder.completionBarLayout.setVisibility(View.GONE);
					}
				} else {
					holder.expandImage.setVisibility(View.GONE);
				}
			}
		}

		// The title is rebuilt on every bind through MyLeadingMarginSpan with the final
		// leftMargin, so the text is positioned relative to the done and folder images; a blank
		// title shows the unknown-title string instead.
		boolean isMissionTitleWithoutContent = mission.getTitle().trim().isEmpty();
		SpannableString s = new SpannableString((isMissionTitleWithoutContent) ? mContext.getString(R.string.mission_unknown_title) : mission.getTitle());
		s.setSpan(new MyLeadingMarginSpan(1, leftMargin), 0, s.length(), 0);
		holder.missionTitle.setText(s);

		// Set mission duration
		if (mission.getDuration() > 0 && mShowDurationText) {
			holder.durationTextView.setVisibility(View.VISIBLE);
			holder.durationTextView.setText(mission.getDurationString(mContext));
		} else {
			holder.durationTextView.setVisibility(View.GONE);
		}
		// Default padding with no left inset; the continuity switch below adds the left inset for
		// repeating missions.
		holder.durationTextView.setPadding(0, mDurationRepeatingTopPadding, 0, mDurationDefaultBottomPadding);

		// Set reward points
		if (mission.getRewardPoints() > 0) {
			holder.rewardTextView.setVisibility(View.VISIBLE);
			holder.rewardTextView.setText(String.valueOf(mission.getRewardPoints()));
		} else {
			holder.rewardTextView.setVisibility(View.GONE);
		}
		// The reward text is offset by a different amount depending on whether the duration text
		// sits beside it.
		holder.rewardTextView.setPadding(((holder.durationTextView.getVisibility() == View.VISIBLE)) ? mRewardTextViewPaddingWithDuration : mRewardTextViewPaddingWithoutDuration, mDurationRepeatingTopPadding, 0, 0);

		// "Once" hides both repetition indicators, "Continuous" shows the loop image, and every
		// other value shows the interval followed by an abbreviation. Example: a weekly mission
		// with interval 3 shows "3" followed by the weekly abbreviation, while interval 1 shows
		// the abbreviation alone. A value not listed in the inner switch gets an empty
		// abbreviation. A null continuity leaves the indicators as the recycled view had them.
		if (continuity != null) {
			switch (continuity) {
				// Set icons and text depending on repetition frequency
				case "Once":
					holder.continuousRepetitionImage.setVisibility(View.GONE);
					holder.repetitionIndicatorLayout.setVisibility(View.GONE);
					holder.durationTextView.setPadding(0, mDurationRepeatingTopPadding, 0, mDurationDefaultBottomPadding);
					break;
				case "Continuous":
					holder.continuousRepetitionImage.setVisibility(View.VISIBLE);
					holder.repetitionIndicatorLayout.setVisibility(View.GONE);
					holder.durationTextView.setPadding(mDurationRepeatingLeftPadding, mDurationRepeatingTopPadding, 0, mDurationDefaultBottomPadding);
					break;
				default:
					holder.durationTextView.setPadding(mDurationRepeatingLeftPadding, mDurationRepeatingTopPadding, 0, mDurationDefaultBottomPadding);
					String continuityAbbrev = "";
					switch (continuity) {
						case "Hourly":
							continuityAbbrev = mContext.getString(R.string.repeat_hourly_abbrev);
							break;
						case "Daily":
							continuityAbbrev = mContext.getString(R.string.repeat_daily_abbrev);
							break;
						case "Weekly":
							continuityAbbrev = mContext.getString(R.string.repeat_weekly_abbrev);
							break;
						case "Monthly":
							continuityAbbrev = mContext.getString(R.string.repeat_monthly_abbrev);
							break;
						case "Yearly":
							continuityAbbrev = mContext.getString(R.string.repeat_yearly_abbrev);
							break;
					}
					int repeatInterval = mission.getInterval();
					String textRepeatInterval = (repeatInterval > 1) ? String.valueOf(repeatInterval) : "";
					textRepeatInterval = textRepeatInterval + continuityAbbrev;
					holder.repetitionIndicatorText.setText(textRepeatInterval);
					holder.continuousRepetitionImage.setVisibility(View.GONE);
					holder.repetitionIndicatorLayout.setVisibility(View.VISIBLE);
					break;
			}
		}

		// If not expanded, show notes indicator
		if (mission.hasNotes() && mShowMissionNotesIcon && mExpandedRow != position) {
			// Tapping the notes indicator opens the scratchpad for this mission; the context must
			// be a MainActivity for the cast to succeed.
			holder.notesIndicator.setVisibility(View.VISIBLE);
			holder.notesIndicator.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MainActivity mainActivity = ((MainActivity) mContext);
					mainActivity.startScratchpadActivity(mission.getId());
				}
			});
		} else {
			// INVISIBLE rather than GONE keeps the indicator's space, so the row layout does not
			// shift between missions that have notes and those that do not.
			holder.notesIndicator.setVisibility(View.INVISIBLE);
		}

		holder.overflowMenuButton.setVisibility(mShowOverflowMenu ? View.VISIBLE : View.GONE);
		// The handle is hidden by default; it is shown only when the sort option is manual order.
		holder.dragHandle.setVisibility(View.GONE);
		if (mSortOption != null) {
			// Drag handle is only shown when sorted by manual order
			if (mSortOption.equals("sortByManualOrder")) {
				holder.dragHandle.setVisibility(View.VISIBLE);
			} else {
				holder.dragHandle.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public int getItemCount() {
		// RecyclerView calls this often, so the empty-list text stays in step with the list size,
		// for example right after a filter empties mMissions.
		int itemCount = mMissions.size();
		if (mEmptyTextView != null) {
			mEmptyTextView.setVisibility((itemCount == 0) ? View.VISIBLE : View.GONE); // Show 'No missions' text if no items
		}
		return itemCount;
	}

	@Override
	public long getItemId(int position) {
		// The row id is the mission's database id, not its position.
		return mMissions.get(position).getId();
	}

	public void setExpandedRow(int position) {
		// Toggle semantics: with row 4 expanded, setExpandedRow(4) gives -1 and collapses it,
		// while setExpandedRow(6) moves the expansion to row 6; passing -1 always gives -1. A full
		// refresh is needed because every row's alpha depends on which row is expanded.
		mExpandedRow = (mExpandedRow == position) ? -1 : position; // If clicking an item twice to collapse, then *-1* indicates we aren't expanding any row
		this.notifyDataSetChanged();
	}

	@Override
	public boolean onCheckCanStartDrag(@NonNull ViewHolder holder, int position, int x, int y) {

		final View containerView = holder.container;
		final View dragHandleView = holder.dragHandle;

		// The touch point arrives in item coordinates, so the container's left and top offsets
		// plus its rounded translation are subtracted. A drag starts only if the handle is visible
		// and the adjusted point hits it according to Utils.hitTest.
		final int offsetX = containerView.getLeft() + (int) (ViewCompat.getTranslationX(containerView) + 0.5f);
		final int offsetY = containerView.getTop() + (int) (ViewCompat.getTranslationY(containerView) + 0.5f);

		return (dragHandleView.getVisibility() == View.VISIBLE) && Utils.hitTest(dragHandleView, x - offsetX, y - offsetY);
	}

	@Override
	public ItemDraggableRange onGetItemDraggableRange(@NonNull ViewHolder holder, int position) {
		return null;
	}

	@Override
	public void onMoveItem(int fromPosition, int toPosition) {
	}

	@Override
	public boolean onCheckCanDrop(int draggingPosition, int dropPosition) {
		return false;
	}

	// The fragment's drag listener moves the mission in the list once the drag finishes.
	@Override
	public void onItemDragStarted(int position) {
	}

	@Override
	public void onItemDragFinished(int fromPosition, int toPosition, boolean result) {
	}

	public void animateRowExpansion(final View view, final int position) {
	}

	/**
	 * Walks up the parent chain recursively, binary-searching mEveryMission by id, which must be
	 * sorted by id. Each parent found is inserted at index 0, so the chain ends up root-first; the
	 * mission's own title is never added. Example: C's parent is B and B's parent is A; calling
	 * this on C adds B and then A, giving [A, B]. The walk stops at a parent id of 0 or below, or
	 * when a parent is not in the list.
	 */
	private void getAncestorId(Mission currentMission) {
		long parentId = currentMission.getParentId();
		if (parentId > 0) {
			Mission parentMission = new Mission();
			parentMission.setId(parentId);
			int lowIndex = -1;
			if (mEveryMission != null) {
				Comparator<Mission> comparator = new Comparator<Mission>() {
					@Override
					public int compare(Mission a, Mission b) {
						return a.getId().compareTo(b.getId());
					}
				};
				lowIndex = Collections.binarySearch(mEveryMission, parentMission, comparator);
			}

			if (lowIndex > -1) {
				parentMission = mEveryMission.get(lowIndex);
				mAncestorChain.add(0, parentMission.getTitle());
				if (parentMission.getParentId() > 0) {
					getAncestorId(parentMission);
				}
			}
		}
	}

	/**
	 * Clearing wasCheckedForChildren forces the next bind to recompute children and completion.
	 * This method does not notify the adapter, so rows change only when they are next bound.
	 */
	public void setShowCompletionBar(boolean showCompletionBar) {
		mShowCompletionBar = showCompletionBar;
		// Clear completion percentage cache memory
		if (mMissions != null) {
			for (Mission mission : mMissions) {
				mission.setWasCheckedForChildren(false);
			}
		}
	}

    public void updateAllMissions(ArrayList<Mission> allMissions) {
		// The adapter keeps its own list of references, so later changes to the caller's list do
		// not alter what the Filter searches.
		mAllMissions.clear();
        mAllMissions.addAll(allMissions);
    }

    public void refreshTotalMissions() {
        // Shares MainActivity's static lists by reference and must be called before binding for
        // the children and ancestor lookups to find anything; while they are null, no children or
        // ancestors are found.
        this.mEveryMission = MainActivity.mEveryMission;
        this.mEveryMissionSortedByParentId = MainActivity.mEveryMissionSortedByParentId;
    }

    public void clearAll() {
		// Only the Filter's source is emptied; the rows currently shown stay until the next filter
		// pass.
		mAllMissions.clear();
	}

	/**
	 * Looks up each row view once. Its click listeners resolve the row's current adapter position
	 * when clicked and pass the mission to MainActivity, so the adapter's context must be a
	 * MainActivity.
	 */
	public class ViewHolder extends RecyclerView.ViewHolder implements DraggableItemViewHolder {
		View colorBlock;
        LinearLayout container;
        FrameLayout dragHandle;
		LinearLayout timeLayout;
		TextView timeText;
		ImageView doneImage;
        TextView missionTitle;
        TextView missionDescription;
		ImageView continuousRepetitionImage;
		LinearLayout repetitionIndicatorLayout;
		FrameLayout repetitionIndicatorsContainer;
		TextView repetitionIndicatorText;
        TextView durationTextView;
        TextView rewardTextView;
        ImageButton expandButton;
        LinearLayout buttonLayout;
		LinearLayout completionBarLayout;
		ProgressBar completionBar;
		TextView completionBarText;
		ImageView expandImage;
	    ImageView notesIndicator;
		TextView parentMissionText;
		ImageView iconImage;
		FrameLayout iconContainer;
	    ImageButton completeButton;
	    ImageButton reopenButton;
	    ImageButton editButton;
	    ImageButton breakDownButton;
		ImageButton tuneParametersButton;
	    ImageButton editNotesButton;
	    ImageButton overflowMenuButton;
        ExpandableLayout expandableLayout;
		int leftMargin;
		private final View.OnClickListener onClickListener;
		private final DraggableItemState dragState = new DraggableItemState();

        public ViewHolder(final View itemView) {
            super(itemView);
			colorBlock = itemView.findViewById(R.id.colorBlock);
            container = (LinearLayout) itemView.findViewById(R.id.container);
            dragHandle = (FrameLayout) itemView.findViewById(R.id.dragHandle);
			timeLayout = (LinearLayout) itemView.findViewById(R.id.timeLayout);
			timeText = (TextView) itemView.findViewById(R.id.missionRowTimeText);
			doneImage = (ImageView) itemView.findViewById(R.id.missionDoneImage);
            missionTitle = (TextView) itemView.findViewById(R.id.missionRowTitleText);
            missionDescription = (TextView) itemView.findViewById(R.id.missionRowDescriptionText);
			continuousRepetitionImage = (ImageView) itemView.findViewById(R.id.continuousRepetitionImage);
			repetitionIndicatorLayout = (LinearLayout) itemView.findViewById(R.id.repetitionIndicatorLayout);
			repetitionIndicatorsContainer = (FrameLayout) itemView.findViewById(R.id.repetitionIndicatorsContainer);
			repetitionIndicatorText = (TextView) itemView.findViewById(R.id.repetitionIndicatorText);
            durationTextView = (TextView) itemView.findViewById(R.id.durationTextView);
			// The constructor sets an adapter field from the row layout's bottom padding; each new
			// holder writes the same layout value again.
			mDurationDefaultBottomPadding = durationTextView.getPaddingBottom();
            rewardTextView = (TextView) itemView.findViewById(R.id.rewardPointsTextView);
            expandButton = (ImageButton) itemView.findViewById(R.id.missionRowExpandButton);
            buttonLayout = (LinearLayout) itemView.findViewById(R.id.missionRowAdditionalButtons);
			completionBarLayout = (LinearLayout) itemView.findViewById(R.id.completionBarContainer);
			completionBar = (ProgressBar) itemView.findViewById(R.id.completionBar);
			completionBarText = (TextView) itemView.findViewById(R.id.completionBarText);
			expandImage = (ImageView) itemView.findViewById(R.id.missionHasChildrenFolderImage);
            notesIndicator = (ImageButton) itemView.findViewById(R.id.missionHasNotesImage);
			parentMissionText = (TextView) itemView.findViewById(R.id.parentMissionNameTextView);
			iconImage = (ImageView) itemView.findViewById(R.id.missionIconImage);
			iconContainer = (FrameLayout) itemView.findViewById(R.id.iconContainer);
            completeButton = (ImageButton) itemView.findViewById(R.id.completeMissionButton);
            reopenButton = (ImageButton) itemView.findViewById(R.id.reopenMissionButton);
            editButton = (ImageButton) itemView.findViewById(R.id.editMissionButton);
            breakDownButton = (ImageButton) itemView.findViewById(R.id.breakDownMissionButton);
			tuneParametersButton = (ImageButton) itemView.findViewById(R.id.tuneMissionAttributesButton);
            editNotesButton = (ImageButton) itemView.findViewById(R.id.notesMissionButton);
            overflowMenuButton = (ImageButton) itemView.findViewById(R.id.missionRowOverflowButton);
            expandableLayout = (ExpandableLayout) itemView.findViewById(R.id.actionButtonsExpandableLayout);


			// The expand button and the drag handle both toggle the row's expansion through
			// resizeRow.
			onClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					resizeRow(itemView);
				}
			};

			expandButton.setOnClickListener(onClickListener);

			dragHandle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					resizeRow(itemView);
				}
			});

            completeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read at click time because the row may have moved since it
                    // was bound; NO_POSITION means the item was removed before the layout updated.
                    int position = getAdapterPosition();
                    // Check if an item was deleted, but the user clicked it before the UI removed it
                    if (position != RecyclerView.NO_POSITION) {
                        ((MainActivity) mContext).completeMission(mMissions.get(position));
						// After completing a mission, any expanded row is collapsed and all rows
						// are rebound.
						setExpandedRow(-1);
					}
                }
            });

			reopenButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					int position = getAdapterPosition();
					// Check if an item was deleted, but the user clicked it before the UI removed it
					if (position != RecyclerView.NO_POSITION) {
						((MainActivity) mContext).reopenMission(mMissions.get(position));
					}
				}
			});

            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = getAdapterPosition();
                    // Check if an item was deleted, but the user clicked it before the UI removed it
                    if (position != RecyclerView.NO_POSITION) {
                        ((MainActivity) mContext).editMission(mMissions.get(position).getId());
                    }
                }
            });

            breakDownButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = getAdapterPosition();
                    // Check if an item was deleted, but the user clicked it before the UI removed it
                    if (position != RecyclerView.NO_POSITION) {
                        ((MainActivity) mContext).breakDownMission(mMissions.get(position).getId());
                    }
                }
            });

			tuneParametersButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					int position = getAdapterPosition();
					// Check if an item was deleted, but the user clicked it before the UI removed it
					if (position != RecyclerView.NO_POSITION) {
						((MainActivity) mContext).tuneMissionAttributes(mMissions.get(position));
					}
				}
			});

            editNotesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = getAdapterPosition();
                    // Check if an item was deleted, but the user clicked it before the UI removed it
                    if (position != RecyclerView.NO_POSITION) {
                        ((MainActivity) mContext).startScratchpadActivity(mMissions.get(position).getId());
                    }
                }
            });

			iconImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The icon picker opens only while enabled, and receives the mission's id and
					// title.
					if (mIsIconPickerEnabled) {
						int position = getAdapterPosition();
						if (position != RecyclerView.NO_POSITION) {
							FragmentManager fragmentManager = ((MainActivity) mContext).getSupportFragmentManager();
							IconSelectDialogFragment iconSelectDialogFragment = IconSelectDialogFragment.newInstance(mMissions.get(position).getId(), mMissions.get(position).getTitle());
							iconSelectDialogFragment.show(fragmentManager, "dialog_fragment_select_icon");
						}
					}
				}
			});

            overflowMenuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    // Check if an item was deleted, but the user clicked it before the UI removed it
                    if (position != RecyclerView.NO_POSITION) {
						Mission mission = mMissions.get(position);
						// Passes the current position so that reposition actions in the popup act
						// on the row's current place.
						showPopUpMenu(v, position, mission);
                    }
                }
            });
        }

		/**
		 * Toggles the ExpandableLayout at once, then rotates the arrow. Only when the rotation
		 * ends is mExpandedRow committed, which rebinds every row. A negative position
		 * (NO_POSITION) is ignored.
		 */
		public void resizeRow(final View itemView) {
			final int position = getAdapterPosition();
			if (position < 0) return; // do nothing

			expandableLayout.toggle();

			// animate expand image view expand and collapse
			final boolean isDown = (mExpandedRow != position);
			RotateAnimation buttonAnimation = new RotateAnimation(0, isDown ? -180 : 180, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
			buttonAnimation.setDuration(ROW_RESIZE_DURATION_MS);
			// Fill-before applies the starting rotation from the first frame, so the arrow does
			// not flash at its final angle.
			buttonAnimation.setFillEnabled(true);
			buttonAnimation.setFillBefore(true);
			buttonAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// Committing only after the rotation ends keeps the full rebind from cutting
					// the arrow animation short.
					setExpandedRow(position); // set expanded row after the arrow animation has finished
					mRecyclerView.post(new Runnable() {
						@Override
						public void run() {
							mPrefadedViewIds.clear();
							// Scroll to bottom if expanded row is last item
							if (position + 1 == getItemCount()) {
								mRecyclerView.post(new Runnable() {
									@Override
									public void run() {
										mRecyclerView.smoothScrollToPosition(position);
									}
								});
							}
						}
					});

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}
			});
			expandButton.startAnimation(buttonAnimation);
		}

		@Override
		public void setDragStateFlags(int flags) {
		}

		@Override
		public int getDragStateFlags() {
			return 0;
		}

		@Override
		public DraggableItemState getDragState() {
			// One DraggableItemState per holder, kept for the drag library to read.
			return dragState;
		}
	}

	/**
	 * Selecting a position stores true and deselecting removes the key, so the array holds only
	 * selected positions; only this row is rebound, which refreshes its selected state.
	 */
	public void toggleSelection(int position) {
		// If item is not selected, then add it. Else, remove it.
		if (mSelectedItems.get(position, false)) {
			mSelectedItems.delete(position);
		} else {
			mSelectedItems.put(position, true);
		}
		this.notifyItemChanged(position);
	}

	public void clearSelections() {
		// Every row is rebound so all selected highlights are cleared at once.
		mSelectedItems.clear();
		this.notifyDataSetChanged();
	}

	public int getSelectedItemCount() {
		return mSelectedItems.size();
	}

	/**
	 * SparseBooleanArray keeps its keys in ascending order, so the returned positions are sorted,
	 * e.g. selecting 5 and then 2 returns [2, 5].
	 */
	public ArrayList<Integer> getSelectedItems() {
		ArrayList<Integer> items = new ArrayList<>(mSelectedItems.size());
		for (int i = 0; i < mSelectedItems.size(); i++) {
			items.add(mSelectedItems.keyAt(i));
		}
		return items;
	}

	/**
	 * Builds a fresh menu each time it opens: items are hidden according to the tab, the mission's
	 * state and the sort option, the weekday is added to the today and tomorrow titles, and each
	 * choice is sent to MainActivity or the current fragment.
	 */
	public void showPopUpMenu(View view, final int position, final Mission mission) {
		final PopupMenu popupMenu = new PopupMenu(mContext, view);
		mPopupMenu = popupMenu;
		popupMenu.inflate(R.menu.actions_missions);
		Menu menu = popupMenu.getMenu();

		// The jump-to-plan action is offered on every tab except the plan tab.
		if (mTabNumber == MissionsFragment.TAB_PLAN) {
			menu.findItem(R.id.action_mission_jump_to_plan).setVisible(false);
		} else {
			menu.findItem(R.id.action_mission_jump_to_plan).setVisible(true);
		}

		boolean hasParent = false;
		// When the current fragment shows the children of a mission (its selected parent id is
		// positive), the tab-based hiding of today and tomorrow is skipped.
		if (((MainActivity) mContext).currentFragment().mSelectedParentId > 0) {
			hasParent = true;
		}

		// Hide the reschedule option for the day the mission is already due on
		if ((mTabNumber == MissionsFragment.TAB_TODAY || mission.isDueToday()) && !hasParent) {
			menu.findItem(R.id.reschedule_today).setVisible(false);
		} else if ((mTabNumber == MissionsFragment.TAB_TOMORROW || mission.daysUntilDue() == 1) && !hasParent) {
			menu.findItem(R.id.reschedule_tomorrow).setVisible(false);
		}

		// These actions are always hidden in this menu; complete, edit, break down and notes are
		// also reachable from row buttons.
		menu.findItem(R.id.action_mission_share).setVisible(false);
		menu.findItem(R.id.action_mission_complete).setVisible(false);
		menu.findItem(R.id.action_mission_edit).setVisible(false);
		menu.findItem(R.id.action_mission_break_down).setVisible(false);
		menu.findItem(R.id.action_mission_scratchpad).setVisible(false);
		if (mission.isCompleted() == 1) {
			menu.findItem(R.id.action_mission_fail).setVisible(false);
		}
		MenuItem optionToday = menu.findItem(R.id.reschedule_today);
		MenuItem optionTomorrow = menu.findItem(R.id.reschedule_tomorrow);
		String titleToday = optionToday.getTitle().toString();
		String titleTomorrow = optionTomorrow.getTitle().toString();
		DateTime dateTime = new DateTime();
		// "EE" gives the short weekday in the default locale, so in English the today item reads
		// like "<title> (Mon)" and the tomorrow item "<title> (Tue)".
		String dayToday = new SimpleDateFormat("EE", Locale.getDefault()).format(dateTime.getMillis());
		String dayTomorrow = new SimpleDateFormat("EE", Locale.getDefault()).format(dateTime.plusDays(1).getMillis());

		optionToday.setTitle(titleToday + " (" + dayToday + ")");
		optionTomorrow.setTitle(titleTomorrow + " (" + dayTomorrow + ")");

		MenuItem rescheduleNextRep = menu.findItem(R.id.reschedule_next_rep);
		// Rescheduling to the next repetition is offered only for continuities other than null,
		// "Once" and "Continuous".
		if (mission.getContinuity() == null || mission.getContinuity().equals("Once") || mission.getContinuity().equals("Continuous")) {
			rescheduleNextRep.setVisible(false);
		}

		MenuItem clearDueDate = menu.findItem(R.id.reschedule_remove_date);
		// Without a due date there is nothing to remove and no date to set a time on, so both
		// items are hidden.
		if (mission.getTimeDue() <= 0) {
			clearDueDate.setVisible(false);
			menu.findItem(R.id.reschedule_set_time).setVisible(false);
		}

		// Hide the repositioning submenu unless sorted by manual order
		if (mSortOption != null) {
			if (!mSortOption.equals("sortByManualOrder")) {
				menu.findItem(R.id.action_repositioning_submenu).setVisible(false);
			}
		}

		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			// This flag belongs to the listener of this one menu; actions that open a follow-up
			// dialog set it to false so the row stays expanded while that dialog is shown.
			boolean mUnfocusRowOnDismiss = true;

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				int mid = item.getItemId();
				final MainActivity mainActivity = ((MainActivity) mContext);
				// Installed on the first item click: when the menu is dismissed, the expanded row
				// is collapsed and all rows are rebound, unless the chosen action cleared the
				// flag.
				popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
					@Override
					public void onDismiss(PopupMenu menu) {
						if (mUnfocusRowOnDismiss) {
							mExpandedRow = RecyclerView.NO_POSITION;
							notifyDataSetChanged();
						}
					}
				});
				switch (mid) {
					// Returning false lets the PopupMenu handle these submenu items itself; the
					// dismiss listener is cleared for them so the row is not collapsed on their
					// account.
					case R.id.action_repositioning_submenu:
						popupMenu.setOnDismissListener(null);
						return false;
					case R.id.action_mission_reschedule:
						mIsReschedulingMenuOpen = true;
						popupMenu.setOnDismissListener(null);
						return false;
					case R.id.action_move_mission_to_top:
						mainActivity.repositionMission(position, MissionsFragment.SEND_TO_TOP);
						break;
					case R.id.action_move_mission_to_bottom:
						mainActivity.repositionMission(position, MissionsFragment.SEND_TO_BOTTOM);
						break;
					case R.id.action_mission_complete:
						mainActivity.completeMission(mission);
						break;
					case R.id.action_mission_reopen:
						mainActivity.reopenMission(mission);
						break;
					case R.id.action_mission_fail:
						mainActivity.failMission(mission);
						break;
					case R.id.action_mission_edit:
						mainActivity.editMission(mission.getId());
						break;
					case R.id.action_mission_duplicate:
						mainActivity.duplicateMission(mission.getId());
						break;
					case R.id.action_export_branch:
						// Exports the mission's branch as text and sends it as plain text through
						// an ACTION_SEND intent.
						MissionTraverser missionTraverser = new MissionTraverser(mContext);
						missionTraverser.setExportFormat(1);
						String missionString = missionTraverser.exportMission(mission.getId());
						Intent mainIntent = new Intent();
						mainIntent.setAction(Intent.ACTION_SEND);
						mainIntent.putExtra(Intent.EXTRA_TEXT, missionString);
						mainIntent.setType("text/plain");
						mContext.startActivity(mainIntent);
						break;
					case R.id.action_mission_move:
						mUnfocusRowOnDismiss = false;
						mainActivity.currentFragment().moveMissions(new long[]{mission.getId()});
						break;
					case R.id.action_mission_set_duration:
						mUnfocusRowOnDismiss = false;
						mainActivity.currentFragment().setMissionDuration(mission.getId());
						break;
					case R.id.action_mission_set_skills:
						mUnfocusRowOnDismiss = false;
						mainActivity.currentFragment().setMissionSkills(new long[]{mission.getId()});
						break;
					case R.id.action_mission_scratchpad:
						((MainActivity) mContext).startScratchpadActivity(mission.getId());
						break;
					case R.id.action_mission_set_repetition:
						mUnfocusRowOnDismiss = false;
						mainActivity.currentFragment().setMissionRepetition(mission.getId());
						break;
					case R.id.action_mission_set_reward:
						mUnfocusRowOnDismiss = false;
						mainActivity.currentFragment().setMissionReward(mission.getId());
						break;
					case R.id.action_mission_break_down:
						mainActivity.breakDownMission(mission.getId());
						break;
					case R.id.action_mission_delete:
						mainActivity.deleteMission(mission);
						break;
					case R.id.action_mission_jump_to_plan:
						mainActivity.jumpToPlan(mission);
						break;
					case R.id.reschedule_one_week:
						// rescheduleMission takes a unit, an amount and the message to show, e.g.
						// WEEKS and 1 moves the mission one week.
						mainActivity.rescheduleMission(mission, MissionsFragment.WEEKS, 1, mContext.getString(R.string.moved_to_next_week));
						break;
					case R.id.reschedule_one_month:
						mainActivity.rescheduleMission(mission, MissionsFragment.MONTHS, 1, mContext.getString(R.string.moved_to_next_month));
						break;
					case R.id.reschedule_next_rep:
						mainActivity.rescheduleMission(mission, MissionsFragment.NEXT_REP, 0, mContext.getString(R.string.moved_to_next_rep));
						break;
					case R.id.reschedule_today:
						mainActivity.rescheduleMission(mission, MissionsFragment.DAYS, 0, mContext.getString(R.string.moved_to_today));
						break;
					case R.id.reschedule_tomorrow:
						mainActivity.rescheduleMission(mission, MissionsFragment.DAYS, 1, mContext.getString(R.string.moved_to_tomorrow));
						break;
					case R.id.reschedule_remove_date:
						// A due time of 0 clears the mission's due date.
						mainActivity.rescheduleMission(mission, 0L, mContext.getString(R.string.removed_due_date));
						break;
					case R.id.reschedule_set_time:
						mUnfocusRowOnDismiss = false;
						// The picker starts at the mission's existing specific time if it has one,
						// and otherwise at the current time.
						DateTime timeDueToPassAlongSpecificTime = new DateTime();
						if (mission.getTimeDue() > 0 && mission.isDueAtSpecificTime()) {
							timeDueToPassAlongSpecificTime = new DateTime(mission.getTimeDue());
						}

						final int hourOfDay = timeDueToPassAlongSpecificTime.getHourOfDay();
						final int minOfHour = timeDueToPassAlongSpecificTime.getMinuteOfHour();
						boolean is24HourView = DateFormat.is24HourFormat(mContext);
						TimePickerDialog timePicker = TimePickerDialog.newInstance(new TimePickerDialog.OnTimeSetListener() {
							@Override
							public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {
								mainActivity.setMissionTime(mission, hourOfDay, minute);
							}
						}, hourOfDay, minOfHour, is24HourView);
						timePicker.show(mainActivity.getSupportFragmentManager(), "setTimePicker");
						break;
					case R.id.reschedule_set_date:
						mUnfocusRowOnDismiss = false;
						Calendar calendar = Calendar.getInstance();
						// The picker starts at the due date only when that date is in the future;
						// otherwise it starts at today.
						if (mission.getTimeDue() > 0 && mission.getTimeDue() > System.currentTimeMillis()) {
							calendar.setTimeInMillis(mission.getTimeDue());
						}
						int year = calendar.get(Calendar.YEAR);
						int month = calendar.get(Calendar.MONTH);
						int day = calendar.get(Calendar.DAY_OF_MONTH);
						DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
							@Override
							public void onDateSet(DatePickerDialog view, int year, int month, int day) {
								Calendar newDueCalendar = Calendar.getInstance();
								// Calendar.set(year, month, day) keeps the current time of day,
								// and the month is zero-based, matching the Calendar.MONTH value
								// given to the picker. Both dates are then reduced to the start of
								// their day, so choosing the same day as the current due date does
								// nothing.
								newDueCalendar.set(year, month, day);
								long newTimeDue = newDueCalendar.getTimeInMillis();
								long newTimeDueTrunctacedMidnight = new DateTime(newTimeDue).withTimeAtStartOfDay().getMillis();
								boolean isTheSameDueDate = newTimeDueTrunctacedMidnight == new DateTime(mission.getTimeDue()).withTimeAtStartOfDay().getMillis();
								if (!isTheSameDueDate) {
									mainActivity.rescheduleMission(mission, newTimeDue, null);
								}
							}
						}, year, month, day);
						datePickerDialog.show(mainActivity.getSupportFragmentManager(), "setDatePicker");
						break;
					default:
						// Ids not handled here return false so the menu processes them by default.
						return false;
				}
				return true;
			}
		});
		popupMenu.show();
	}

	/**
	 * Created once and cached. performFiltering runs on the Filter's worker thread: an empty or
	 * null query returns mAllMissions itself, and any other query keeps missions whose title or
	 * description contains it, ignoring case in the default locale, e.g. "gym" matches "Go to
	 * Gym". publishResults runs on the UI thread, copies the result into mMissions and rebinds
	 * every row.
	 */
	@Override
	public Filter getFilter() {
		if (mMissionFilter != null) {
			return mMissionFilter;
		}
		mMissionFilter = new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence charSequence) {
				FilterResults filterResults = new FilterResults();
				if (charSequence == null || charSequence.length() == 0) {
					synchronized (this) {
						filterResults.values = mAllMissions;
						filterResults.count = mAllMissions.size();
					}
				} else {
					ArrayList<Mission> filteredList = new ArrayList<>();
					for (Mission mission : mAllMissions) {
						if (mission.getTitle().toLowerCase(Locale.getDefault()).contains(charSequence.toString().toLowerCase(Locale.getDefault()))
								|| mission.getDescription().toLowerCase(Locale.getDefault()).contains(charSequence.toString().toLowerCase(Locale.getDefault()))) {
							filteredList.add(mission);
						}
					}
					filterResults.values = filteredList;
					filterResults.count = filteredList.size();
				}
				return filterResults;
			}

			@Override
			protected void publishResults(CharSequence constraint, FilterResults filterResults) {
				mMissions.clear();
				mMissions.addAll((ArrayList<Mission>) filterResults.values);
				notifyDataSetChanged();
			}
		};
		return mMissionFilter;
	}

	private interface Draggable extends DraggableItemConstants {
	}
}
