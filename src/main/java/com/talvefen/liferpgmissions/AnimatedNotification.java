/*
 * Shows an in-app notification card that slides up from the bottom, animates its contents for one
 * of four events (a mission completed or failed, a level reached, a skill raised, a reward bought)
 * and then slides away. The constructor inflates the layout, hides the three event sections and
 * leaves the card transparent. show picks a section from the runtime type of the object passed in,
 * fills it, optionally plays a sound chosen in the default shared preferences, and runs
 * ViewAnimator chains. Every branch ends its entrance by scheduling animateNotificationCardAway
 * after mDuration, and a tap on the card runs it at once. Callers can store arguments with
 * makeText and show them later with show(), and hear about each stage through OnAppearListener and
 * OnDismissListener.
 */
package com.talvefen.liferpgmissions;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.github.florent37.viewanimator.AnimationBuilder;
import com.github.florent37.viewanimator.AnimationListener;
import com.github.florent37.viewanimator.ViewAnimator;
import com.squareup.picasso.Picasso;

import java.io.IOException;

public class AnimatedNotification extends LinearLayout
{

    /**
     * Resource id, resolved to a colour in the constructor.
     */
    public static final int DEFAULT_CARD_COLOR_ID = R.color.redA700;
    private static final int DEFAULT_BOTTOM_MARGIN_DP = 100;
    /**
     * In milliseconds; the default for mDuration.
     */
    private static final int DEFAULT_DISPLAY_DURATION = 2500;
    /**
     * Event codes for the notificationType argument. The object's class chooses the branch; only
     * NOTIFY_MISSION_COMPLETED is ever compared, inside the mission branch.
     */
    public static final int NOTIFY_LEVEL_UP = 1;
    public static final int NOTIFY_MISSION_COMPLETED = 2;
    public static final int NOTIFY_MISSION_FAILED = 3;
    public static final int NOTIFY_SKILL_INCREASED = 4;
    public static final int NOTIFY_REWARD_CLAIMED = 5;
    /**
     * Sections for the events; the reward branch reuses the mission section. All start GONE, and
     * show makes one VISIBLE.
     */
    private final LinearLayout mMissionEventViews;
    private final LinearLayout mLevelEventViews;
    private final LinearLayout mSkillEventViews;
    private final ImageView mIconView;
    private final Context mContext;
    private final LinearLayout mContainerLayout;
    private final CardView mNotificationCardView;
    private final TextView mMissionTitleText;
    private final TextView mHeaderText;
    /**
     * Drawn over mHeaderText with its text and background in the card colour, so it hides the
     * header until an animation slides it 300 dp aside.
     */
    private final TextView mHeaderRevealer;
    private final TextView mRPCounter;
    private final TextView mXPCounter;
    /**
     * Milliseconds the card stays after its entrance chain ends before the exit animation starts.
     */
    private long mDuration = DEFAULT_DISPLAY_DURATION;
    private OnDismissListener mOnDismissListener;
    private OnAppearListener mOnAppearListener;
    public int mNotificationType;
    /**
     * Colour for the level and skill revealers. Only setColorId assigns it, so setColor alone,
     * including the constructor's call, leaves it at its previous value (0 if setColorId never
     * ran).
     */
    private int mCardColor;
    /**
     * Each playEventSound call replaces this; an earlier player still releases itself through its
     * own completion listener.
     */
    private MediaPlayer mMediaPlayer;
    private boolean mWithSound;
    /**
     * Stored by makeText for the no-argument show.
     */
    private Object mObject;

    public AnimatedNotification(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mContext = context;
        final LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so the inflated views become children of this layout and the
        // lookups below can find them.
        layoutInflater.inflate(R.layout.view_animated_notification, this, true);

        mContainerLayout = findViewById(R.id.containerLayout);
        mNotificationCardView = findViewById(R.id.missionCompleteViews);
        mMissionEventViews = findViewById(R.id.missionEventViews);
        mLevelEventViews = findViewById(R.id.levelEventViews);
        mSkillEventViews = findViewById(R.id.skillEventViews);
        mIconView = findViewById(R.id.icon);
        mHeaderText = findViewById(R.id.missionComplete);
        mHeaderRevealer = findViewById(R.id.missionCompleteRevealer);
        mMissionTitleText = findViewById(R.id.title);
        mXPCounter = findViewById(R.id.xpCounter);
        mRPCounter = findViewById(R.id.rpCounter);

        // Replaces the card's layout params, so this must run after the card has been looked up.
        setBottomMargin(DEFAULT_BOTTOM_MARGIN_DP);

        // Default color
        setColor(ContextCompat.getColor(mContext, DEFAULT_CARD_COLOR_ID));

        // Leaves the card visible but fully transparent, so the entrance fade can start from 0.
        setInitialAttributes();

        // Each section stays hidden until show chooses it, so only the section for the shown event
        // takes space.
        mMissionEventViews.setVisibility(GONE);
        mLevelEventViews.setVisibility(GONE);
        mSkillEventViews.setVisibility(GONE);
    }

    /**
     * Start state for the entrance animations: every animated piece is transparent except the
     * header and its revealer. Those sit at full alpha so the revealer covers the header text.
     * This runs only from the constructor.
     */
    private void setInitialAttributes()
    {
        mNotificationCardView.setVisibility(VISIBLE);
        mNotificationCardView.setAlpha(0);
        mIconView.setAlpha(0);
        mHeaderText.setAlpha(1);
        mHeaderRevealer.setVisibility(VISIBLE);
        mHeaderRevealer.setAlpha(1);
        mMissionTitleText.setAlpha(0);
        mXPCounter.setAlpha(0);
        mRPCounter.setAlpha(0);
    }

    public AnimatedNotification(Context context)
    {
        this(context, null);
    }

    /**
     * Paints the card and gives the header revealer the same colour for both text and background,
     * which is what lets it mask the header.
     */
    public void setColor(int color)
    {
        mNotificationCardView.setCardBackgroundColor(color);
        mHeaderRevealer.setTextColor(color);
        mHeaderRevealer.setBackgroundColor(color);
    }

    /**
     * Resolves a colour resource and also stores it in mCardColor for the level and skill
     * revealers, which setColor does not touch.
     */
    public void setColorId(int res)
    {
        final int color = ContextCompat.getColor(mContext, res);
        mCardColor = color;
        setColor(color);
    }

    /**
     * Only stores the arguments; nothing is drawn until show() is called.
     */
    public void makeText(Object notificationObject, int notificationType, boolean playSound)
    {
        mObject = notificationObject;
        mNotificationType = notificationType;
        mWithSound = playSound;
    }

    public void show()
    {
        // Without a prior makeText, mObject is null, matches no branch, and nothing is shown.
        show(mObject, mNotificationType, mWithSound);
    }

    /**
     * Branches on the object's runtime class, in the order Mission, ProgressFragment.Progress,
     * Skill, Reward; any other object, or null, shows nothing. playSound only requests a sound,
     * since playEventSound still checks the playSounds preference. Each branch fades the card up
     * from 500 px below, attaches the tap-to-dismiss handler when its chain starts, and schedules
     * the timed exit when it stops.
     */
    public void show(Object notificationObject, int notificationType, boolean playSound)
    {
        final String missionCompleteMessage;
        final String missionFailedMessage;
        mNotificationType = notificationType;

        if (notificationObject instanceof Mission)
        {
            mMissionEventViews.setVisibility(VISIBLE);
            final Mission mission = (Mission) notificationObject;
            mMissionTitleText.setText(mission.getTitle());

            // Any type other than NOTIFY_MISSION_COMPLETED takes the failed path below, not just
            // NOTIFY_MISSION_FAILED.
            if (notificationType == NOTIFY_MISSION_COMPLETED)
            {
                if (playSound)
                {
                    playEventSound("missionCompleteSound");
                }

                missionCompleteMessage = mContext.getString(R.string.mission_complete);
                setHeader(missionCompleteMessage);

                // With no icon file name, the icon view keeps whatever image it already holds.
                if (mission.getIconFileName() != null)
                {
                    final com.talvefen.liferpgmissions.MissionIcon missionIcon = new com.talvefen.liferpgmissions.MissionIcon(mission.getIconFileName());
                    //In case icon is of an emoji, clear the color filter
                    if (missionIcon.isEmoji())
                    {
                        mIconView.setColorFilter(null);
                    }

                    com.talvefen.liferpgmissions.MissionIcon.loadObjectIcon(mContext, missionIcon, mIconView, "");
                }
            } else
            {
                if (playSound)
                {
                    playEventSound("com.talvefen.liferpgmissions.missionFailSound");
                }
                missionFailedMessage = mContext.getString(R.string.mission_failed);
                setHeader(missionFailedMessage);
                // A failed mission always shows this drawable instead of the mission's own icon.
                mIconView.setImageResource(R.drawable.ic_failed_mission_black_24dp);
            }

            // The card and icon fade in together over 350 ms. Then the revealer slides 300 dp
            // right while the title fades to 0.85 over 400 ms, so the chain ends at about 750 ms.
            // The counters below are separate animations outside this chain, so the dismissal
            // delay counts from 750 ms.
            ViewAnimator.animate(mNotificationCardView).
                    translationY(500, 0).
                    alpha(0, 1).
                    andAnimate(mIconView).
                        alpha(0, 1).
                        duration(350).
                    thenAnimate(mHeaderRevealer).
                        dp().translationX(0, 300).
                        alpha(1, 0.5f).
                    andAnimate(mMissionTitleText).
                        alpha(0, 0.85f).
                        duration(400).
                    onStart(new AnimationListener.Start() {
                @Override
                public void onStart()
                {
                    // onAppear fires as the entrance begins, before any counter has run.
                    if (mOnAppearListener != null)
                        mOnAppearListener.onAppear();

                    // The click handler is attached only when the entrance starts, so an earlier
                    // tap does nothing. A tap starts the exit at once, independently of the timed
                    // exit scheduled in onStop.
                    mNotificationCardView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v)
                        {
                            animateNotificationCardAway().start();
                        }
                    });
                }
            }).onStop(new AnimationListener.Stop() {
                @Override
                public void onStop()
                {
                    // With the default duration, the exit begins about 750 + 2500 = 3250 ms after
                    // show.
                    animateNotificationCardAway().startDelay(mDuration).start();
                }
            }).start();

            if (notificationType == NOTIFY_MISSION_COMPLETED)
            {
                // The XP counter starts at 450 ms and rises into place over 250 ms. It then counts
                // from 0 to the mission's XP over 500 ms, finishing at 1200 ms. For 40 XP, the
                // value halfway through the count is 20, and 20 is the string's argument.
                ViewAnimator.animate(mXPCounter).
                        startDelay(450).
                        translationY(500, 0).
                        alpha(0, 1).
                        duration(250).
                        thenAnimate(mXPCounter).
                            custom(new AnimationListener.Update<TextView>() {
                                @Override
                                public void update(TextView view, float value)
                                {
                                    // The animated float is truncated to int before formatting.
                                    view.setText(mContext.getString(R.string.plus_experience_points, (int) value));

                                }
                            }, 0, mission.getXP()).duration(500).
                start();

                // With reward points, the RP counter runs the same way from 700 ms, ends at 700 +
                // 250 + 500 = 1450 ms, and fires onAppeared there.
                if (mission.getRewardPoints() > 0)
                {
                    ViewAnimator.animate(mRPCounter).
                            startDelay(700).
                            translationY(500, 0).
                            alpha(0, 1).
                            duration(250).
                            thenAnimate(mRPCounter).
                                custom(new AnimationListener.Update<TextView>() {
                                    @Override
                                    public void update(TextView view, float value)
                                    {
                                        view.setText(mContext.getString(R.string.plus_reward_points, (int) value));
                                    }
                                }, 0, mission.getRewardPoints()).duration(500).onStop(new AnimationListener.Stop() {
                        @Override
                        public void onStop()
                        {
                            if (mOnAppearListener != null)
                                mOnAppearListener.onAppeared();
                        }
                    }).start();
                }
                else
                {
                    // With no reward points, this zero-length, invisible animation exists only to
                    // call onAppeared at 1200 ms, when the XP count finishes.
                    ViewAnimator.animate(mRPCounter).startDelay(1200).alpha(0,0).duration(0).onStop(new AnimationListener.Stop() {
                        @Override
                        public void onStop()
                        {
                            if (mOnAppearListener != null)
                                mOnAppearListener.onAppeared();
                        }
                    }).start();
                }
            }
            else
            {
                // A failed mission shows no XP, only a reward-point loss.
                mXPCounter.setVisibility(GONE);
                if (mission.getRewardPoints() > 0)
                {
                    mRPCounter.setText(mContext.getString(R.string.minus_reward_points, mission.getRewardPoints()));
                    // The loss slides up from 550 ms and ends at 850 ms, where onAppeared fires.
                    ViewAnimator.animate(mRPCounter).
                            startDelay(550).
                            alpha(0,1).
                            translationY(500, 0).
                            duration(300).onStop(new AnimationListener.Stop() {
                        @Override
                        public void onStop()
                        {
                            if (mOnAppearListener != null)
                                mOnAppearListener.onAppeared();
                        }
                    }).start();

                }
                else
                {
                    // With no points lost, onAppeared fires at 750 ms, when the card's entrance
                    // chain ends.
                    ViewAnimator.animate(mRPCounter).startDelay(750).alpha(0,0).duration(0).onStop(new AnimationListener.Stop() {
                        @Override
                        public void onStop()
                        {
                            if (mOnAppearListener != null)
                                mOnAppearListener.onAppeared();
                        }
                    }).start();
                }
            }

        }
        else if (notificationObject instanceof ProgressFragment.Progress)
        {
            if (playSound)
            {
                playEventSound("levelUpSound");
            }
            mLevelEventViews.setVisibility(VISIBLE);
            final ProgressFragment.Progress progress = (ProgressFragment.Progress) notificationObject;
            final ImageView avatarImageView = findViewById(R.id.avatarImage);
            // Starts transparent because the chain below fades it in.
            avatarImageView.setAlpha(0);

            //Load avatar
            if (progress.mAvatar != null)
            {
                if (progress.mAvatar.endsWith(".png") || progress.mAvatar.startsWith("file:"))
                {
                    Picasso.with(mContext).load(progress.mAvatar.startsWith("file:") ? progress.mAvatar : "file:///android_asset/icons/" + progress.mAvatar).into(avatarImageView);
                }
                else if (!progress.mAvatar.trim().isEmpty())
                {
                    com.talvefen.liferpgmissions.MissionIcon.loadObjectIcon(mContext, new com.talvefen.liferpgmissions.MissionIcon(progress.mAvatar), avatarImageView, "");
                }
            }


            final TextView levelUpIndicatorTextView = findViewById(R.id.levelUpIndicator);
            levelUpIndicatorTextView.setAlpha(0);
            levelUpIndicatorTextView.setText(mContext.getString(R.string.level_indicator, progress.mCurrentLevel));


            final TextView levelUpMessageRevealer = findViewById(R.id.levelUpMessageRevealer);
            // Uses mCardColor, so the revealer matches the card only after setColorId has been
            // called.
            levelUpMessageRevealer.setTextColor(mCardColor);
            levelUpMessageRevealer.setBackgroundColor(mCardColor);

            // Four steps run one after another: the card over 350 ms, the avatar slide and fade
            // over 300 ms, the level indicator growing from 0.3 scale over 300 ms, and the
            // revealer over 300 ms. That is about 1250 ms before the timed exit is scheduled.
            ViewAnimator.animate(mNotificationCardView).
                         translationY(500, 0).
                         alpha(0, 1).
                         duration(350).
                    thenAnimate(avatarImageView).
                        alpha(0, 1).
                    dp().
                        translationX(-20, 0).
                        duration(300).
                    thenAnimate(levelUpIndicatorTextView).
                        alpha(0, 1).
                        scale(0.3f, 1).
                        duration(300).
                    thenAnimate(levelUpMessageRevealer).
                    dp().
                        translationX(0, 300).
                        alpha(1, 0.5f).
                        duration(300).
                    onStart(new AnimationListener.Start() {
                    @Override
                    public void onStart()
                    {

                        // This branch calls only onAppear; it does not call onAppeared for a
                        // level-up.
                        if (mOnAppearListener != null)
                            mOnAppearListener.onAppear();
                        mNotificationCardView.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v)
                            {
                                animateNotificationCardAway().start();
                            }
                        });
                    }
                }).onStop(new AnimationListener.Stop() {
                    @Override
                    public void onStop()
                    {
                        animateNotificationCardAway().startDelay(mDuration).start();
                    }
                }).start();
        }
        else if (notificationObject instanceof Skill)
        {
            if (playSound)
            {
                playEventSound("skillIncreasedSound");
            }
            mSkillEventViews.setVisibility(VISIBLE);

            // The same message goes into both the text and its revealer, so the revealer masks it
            // exactly until it slides away.
            final TextView skillMessageTextView = findViewById(R.id.skillMessage);
            final TextView skillMessageRevealer = findViewById(R.id.skillMessageRevealer);
            final Skill skillIncreased = (Skill) notificationObject;
            final String skillMessage =
                    mContext.getString(R.string.skill_increased_to_level, skillIncreased.getName(), skillIncreased.getLevel());
            skillMessageTextView.setText(skillMessage);
            skillMessageRevealer.setText(skillMessage);
            skillMessageRevealer.setTextColor(mCardColor);
            skillMessageRevealer.setBackgroundColor(mCardColor);

            // The card entrance takes 350 ms, then the revealer slides over 300 ms. onAppeared and
            // the timed exit both follow the end of this 650 ms chain.
            ViewAnimator.animate(mNotificationCardView)
                    .translationY(500, 0)
                    .alpha(0, 1)
                    .duration(350)
                    .thenAnimate(skillMessageRevealer)
                        .dp()
                        .translationX(0, 300)
                        .alpha(1, 0.5f)
                        .duration(300)
                    .onStart(new AnimationListener.Start() {
                        @Override
                        public void onStart()
                        {
                            if (mOnAppearListener != null)
                                mOnAppearListener.onAppear();
                            mNotificationCardView.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v)
                                {
                                    animateNotificationCardAway().start();
                                }
                            });
                        }
                    }).onStop(new AnimationListener.Stop() {
                        @Override
                        public void onStop()
                        {
                            if (mOnAppearListener != null)
                                mOnAppearListener.onAppeared();
                            animateNotificationCardAway().startDelay(mDuration).start();
                        }
                    }).start();
        }
        else if (notificationObject instanceof Reward)
        {
            if (playSound)
            {
                playEventSound("com.talvefen.liferpgmissions.rewardPurchasedSound");
            }
            mMissionEventViews.setVisibility(VISIBLE);
            final Reward purchasedReward = (Reward) notificationObject;
            final String rewardPurchasedMessage = mContext.getString(R.string.reward_purchased);

            // Example: a reward now costing 60 with an increment of 10 shows 50 points spent.
            int cost = purchasedReward.getCost();
            // Because when a reward is purchased, its cost is increased
            if (purchasedReward.isCostIncrementing())
            {
                cost -= purchasedReward.getCostIncrement();
            }


            //Load Image
            mIconView.setAlpha(1);
            // Icon and title are made opaque directly, because this chain does not fade them in.
            mMissionTitleText.setAlpha(1);
            //In case icon is of an emoji, clear the color filter
            if (purchasedReward.getMIcon().isEmoji())
            {
                mIconView.setColorFilter(null);
            }
            // A reward with an empty icon string falls back to the Gift.png icon. The emoji check
            // above still looks at the reward's own icon.
            com.talvefen.liferpgmissions.MissionIcon.loadObjectIcon(mContext,
                    purchasedReward.getIcon().isEmpty() ? new com.talvefen.liferpgmissions.MissionIcon("Gift.png") :
                            purchasedReward.getMIcon(),
                    mIconView,
                    purchasedReward.getName());

            mHeaderText.setText(rewardPurchasedMessage);
            mHeaderRevealer.setText(rewardPurchasedMessage);
            // A blank name shows the unknown-reward string instead.
            mMissionTitleText.setText(purchasedReward.getName().trim().isEmpty() ? mContext.getString(R.string.unknown_reward) :
                    purchasedReward.getName());
            // A purchase gains no XP, so only the cost line is shown.
            mXPCounter.setVisibility(GONE);
            mRPCounter.setText(mContext.getString(R.string.minus_reward_points, cost));

            // The card takes 350 ms and the header revealer 300 ms. The cost then slides up after
            // a further 250 ms delay, over 300 ms. onAppeared and the timed exit follow the end of
            // this chain.
            ViewAnimator.animate(mNotificationCardView)
                    .translationY(500, 0)
                    .alpha(0,1)
                    .duration(350)
                    .thenAnimate(mHeaderRevealer)
                        .dp()
                        .translationX(0, 300)
                        .alpha(1, 0.5f)
                        .duration(300)
                    .thenAnimate(mRPCounter)
                        .startDelay(250)
                        .alpha(0, 1)
                        .translationY(500, 0)
                        .duration(300)
                    .onStart(new AnimationListener.Start() {
                        @Override
                        public void onStart()
                        {
                            if (mOnAppearListener != null)
                                mOnAppearListener.onAppear();
                            mNotificationCardView.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v)
                                {
                                    animateNotificationCardAway().start();
                                }
                            });
                        }
                    }).onStop(new AnimationListener.Stop() {
                @Override
                public void onStop()
                {
                    if (mOnAppearListener != null)
                        mOnAppearListener.onAppeared();
                    animateNotificationCardAway().startDelay(mDuration).start();
                }
            }).start();
        }
    }

    /**
     * Builds the exit without starting it: the card moves down 500 px and fades out over 300 ms,
     * then onDismiss fires. Returning the builder lets callers add startDelay before start. Each
     * call builds a new animation.
     */
    private AnimationBuilder animateNotificationCardAway()
    {
        return ViewAnimator.animate(mNotificationCardView).translationY(0, 500).alpha(1, 0).duration(300).onStop(new AnimationListener.Stop() {
            @Override
            public void onStop()
            {
                if (mOnDismissListener != null)
                {
                    mOnDismissListener.onDismiss();
                }
            }
        });
    }

    /**
     * Interface for callback when notification is about to dismiss
     */
    public interface OnDismissListener
    {
        /**
         * Called when the exit animation has finished.
         */
        void onDismiss();
    }

    /**
     * Interface for callback when notification is showing
     */
    public interface OnAppearListener
    {
        /**
         * Called when the entrance animation starts.
         */
        void onAppear();

        /**
         * Called once the counters or the entrance chain have finished, depending on the event.
         */
        void onAppeared();
    }

    public void setOnDismissListener(OnDismissListener listener)
    {
        // Only one listener is kept: a new one replaces the old, and null turns the callbacks off.
        mOnDismissListener = listener;
    }

    public void setOnAppearListener(OnAppearListener listener)
    {
        mOnAppearListener = listener;
    }

    public void setMission(Mission mission)
    {
    }

    /**
     * Converts dp to pixels using the display density, truncating, so 100 dp at density 2.0 gives
     * 200 px. It replaces the card's layout params with new WRAP_CONTENT ones, so any other
     * margins are dropped.
     */
    public void setBottomMargin(float marginDp)
    {

        final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
        );

        layoutParams.setMargins(
                0,
                0,
                0,
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, marginDp, mContext.getResources().getDisplayMetrics())
        );

        mNotificationCardView.setLayoutParams(layoutParams);
    }

    /**
     * Sets the header and its revealer together, so the revealer keeps masking the same text.
     */
    public void setHeader(String text)
    {
        mHeaderText.setText(text);
        mHeaderRevealer.setText(text);
    }

    public void setSound()
    {

    }

    /**
     * Does nothing unless the playSounds preference is true; it counts as false when unset.
     * preferenceKey names another preference whose string becomes the player's data source.
     * prepare runs synchronously on the calling thread.
     */
    public void playEventSound(String preferenceKey)
    {
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        if (sharedPreferences.getBoolean("playSounds", false))
        {
            final String sound = sharedPreferences.getString(preferenceKey, "");
            // Each call makes a new player, which releases itself when playback completes. A
            // failure to set the source or to prepare is logged and the player released, and the
            // notification goes on without sound.
            mMediaPlayer = new MediaPlayer();
            // Plays on the music stream, so the media volume applies.
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

            try
            {
                mMediaPlayer.setDataSource(sound);
                mMediaPlayer.prepare();

                mMediaPlayer.start();

                mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp)
                    {
                        mp.release();
                    }
                });
            } catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException e)
            {
                e.printStackTrace();
                mMediaPlayer.release();
            }
        }

    }
}
