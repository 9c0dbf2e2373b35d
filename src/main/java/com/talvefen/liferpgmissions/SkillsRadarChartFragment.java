/*
 * Plots skill levels on a radar chart and lets the user pick which skills appear. drawChart reads
 * all skills from DatabaseAdapter on an IO thread. On the main thread it matches them against the
 * name set that SkillSelectDialogFragment stores in default SharedPreferences, and falls back to
 * the highest-level skills when fewer than three match. The result feeds both the custom
 * RadarChartView and the MPAndroidChart RadarChart. The options-menu action view opens the
 * selection dialog with this fragment as target, and a confirmed selection, a database change or
 * view creation each start a fresh drawChart.
 */
package com.talvefen.liferpgmissions;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.dzaitsev.android.widget.RadarChartView;
import com.github.florent37.viewanimator.ViewAnimator;
import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.RadarChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.RadarData;
import com.github.mikephil.charting.data.RadarDataSet;
import com.github.mikephil.charting.interfaces.datasets.IRadarDataSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

@SuppressWarnings("WeakerAccess")
public class SkillsRadarChartFragment extends Fragment
        implements SkillsSectionFragment.SkillActions, SectionActions {

    public static final String TAG = "RadarChart";

    public void SkillsRadarChartFragment() {
    }

    /*Action view that opens the skill selection dialog*/
    private ImageView mCheckBoxImageView;

    /*Source of the skills plotted on the chart*/
    private DatabaseAdapter mDatabaseAdapter;

    /**
     * Caps the number of axes only on the fallback path, where the highest-level skills are
     * picked; a user selection of three or more is drawn at its full size.
     */
    private int mSkillLimit = 10;

    /*RadarChart to draw chart*/
    private RadarChart mRadarChart;

    /*Custom radar chart view*/
    private RadarChartView mRadarChartView;

    /*TextView to display that chart can't be drawn because of insufficient data*/
    private TextView mInfoText;

    /*Number of skills to draw on the graph*/
    private int mSkillCount;

    /*Shows until radar chart is being drawn*/
    private ProgressBar mRadarChartLoadingProgressBar;

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment SkillsRadarChartFragment.
     */
    public static SkillsRadarChartFragment newInstance() {
        SkillsRadarChartFragment fragment = new SkillsRadarChartFragment();
        return fragment;
    }

    @Override
    public boolean addsItem() {
        return false;
    }

    @Override
    public void addItem() {

    }

    @Override
    public String getCategory() {
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onCreateOptionsMenu is called and the skill-selection action appears in the
        // toolbar.
        setHasOptionsMenu(true);

        // Opened once here and held for the fragment's lifetime; drawChart reads from it on an IO
        // thread, so it must be open before onViewCreated triggers the first draw.
        mDatabaseAdapter = new DatabaseAdapter(getActivity());
        mDatabaseAdapter.open();
    }

    @Override
    public void loadSkills() {

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Add the radar chart option
        inflater.inflate(R.menu.skills_chart, menu);
        // mCheckBoxImageView is inflated in onCreateView, so this relies on the view existing
        // before the menu is built; the action view replaces the item's default look and gets its
        // own click listener below.
        menu.findItem(R.id.option_radar_chart_select_skills).setActionView(mCheckBoxImageView);
        ViewAnimator.animate(mCheckBoxImageView).fadeIn().duration(200).start();
        mCheckBoxImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Add the skill select dialog
                FragmentManager fragmentManager = getFragmentManager();
                SkillSelectDialogFragment fragment =
                        SkillSelectDialogFragment.newInstance(getString(R.string.select_skills));
                // The target and request code let the dialog's Ok button call onActivityResult on
                // this fragment directly, instead of routing through the activity.
                fragment.setTargetFragment(SkillsRadarChartFragment.this, SkillSelectDialogFragment.REQUEST_SELECT_SKILLS);
                fragment.show(fragmentManager, "skill_select_dialog");
            }
        });
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.option_radar_chart_select_skills) {
            // Add the skill select dialog
            FragmentManager fragmentManager = getChildFragmentManager();
            SkillSelectDialogFragment fragment =
                    SkillSelectDialogFragment.newInstance(getString(R.string.select_skills));
            fragment.setTargetFragment(this, SkillSelectDialogFragment.REQUEST_SELECT_SKILLS);
            fragment.show(fragmentManager, "skill_select_dialog");
        }
        // Returns true for every item, so all menu selections are reported as handled here,
        // including ones the branch above ignores.
        return true;
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onDatabaseChanged() {
        drawChart();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both codes are sent only by the dialog's Ok button; its Cancel button has no listener,
        // so cancelling leaves the chart as it was. The cast below requires the parent fragment to
        // be a SkillsSectionFragment.
        if (requestCode == SkillSelectDialogFragment.REQUEST_SELECT_SKILLS
                && resultCode == SkillSelectDialogFragment.RESULT_USER_SELECTED_SKILLS) {
            // Redraw the chart
            drawChart();
            // Update the radar chart tab title
            ((SkillsSectionFragment) getParentFragment()).updateRadarChartTab();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the checkbox image view (Used for better animation)
        mCheckBoxImageView = (ImageView) inflater.inflate(R.layout.menu_item_check, null);
        return inflater.inflate(R.layout.fragment_skills_radar, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Get the custom radar chart view
        mRadarChartView = (RadarChartView) view.findViewById(R.id.radar_chart);
        // Hidden until drawChart has data; onNext then decides whether the info text or this view
        // is shown.
        mRadarChartView.setVisibility(View.GONE); // Hide it for the time being
        // Get the TextView
        mInfoText = (TextView) view.findViewById(R.id.chartNotDrawnText);

        mRadarChartLoadingProgressBar = (ProgressBar) view.findViewById(R.id.skillsChartProgressCircle);

        mRadarChart = (RadarChart) view.findViewById(R.id.skillsRadarChart);
        mRadarChart.setVisibility(View.GONE);
        mRadarChart.animateXY(1000, 1000, Easing.EasingOption.EaseInOutQuad, Easing.EasingOption.EaseInOutQuad);
        XAxis xAxis = mRadarChart.getXAxis();
        xAxis.setDrawLabels(true);

        YAxis yAxis = mRadarChart.getYAxis();
        yAxis.setDrawLabels(false);

        mRadarChart.setDescription("");

        // the color of the inner webs
        mRadarChart.setWebColor(ContextCompat.getColor(getActivity(), R.color.white));
        mRadarChart.setRotationEnabled(false);
        mRadarChart.setWebLineWidth(1.5f);
        mRadarChart.setWebLineWidthInner(0.75f);
        mRadarChart.setWebAlpha(100);
        // drawChart only schedules work: the read runs on an IO thread and onNext is posted to the
        // main thread later, so the layer type is back to none before any data reaches the chart.
        mRadarChart.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        drawChart();
        mRadarChart.setLayerType(View.LAYER_TYPE_NONE, null);
    }

    /**
     * Rebuilds both charts from the current database contents and the saved selection; each call
     * starts a new subscription.
     */
    public void drawChart() {
        Observable.create(new Observable.OnSubscribe<ArrayList<Skill>>() {
            @Override
            public void call(Subscriber<? super ArrayList<Skill>> subscriber) {
                // Emits the full, unsorted skill list once; filtering, sorting and picking all
                // happen on the main thread in onNext.
                subscriber.onNext(mDatabaseAdapter.getAllSkills(null));
                subscriber.onCompleted();
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<ArrayList<Skill>>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        // On a failed read only the spinner is hidden; the info text and chart
                        // views keep whatever visibility they had.
                        mRadarChartLoadingProgressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onNext(ArrayList<Skill> skills) {
                        ArrayList<Skill> mSkills;

                        /*The set of skill objects to plot on the chart*/
                        ArrayList<Skill> mSelectedSkillObjects;

                        // Init
                        mSelectedSkillObjects = new ArrayList<>();
                        /*
                        If there are already preferences for a skill set to plot the chart, it retrieves those from the preferences and stores the corresponding Skill Objects in 'selectedSkillObjects'
                         */
                        SharedPreferences sharedPreferences = PreferenceManager.
                                getDefaultSharedPreferences(getActivity());
                        // Null when the dialog has never been confirmed, which leaves the
                        // selection empty and leads to the top-level fallback below.
                        Set<String> selectedSkills = sharedPreferences.
                                getStringSet(SkillSelectDialogFragment.
                                        PREFERENCES_KEY_SKILLS_RADAR_SELECTION, null);
                        if (selectedSkills != null) {
                            for (Skill s : skills) {
                                // Matching is by exact name, so a stored name that no longer
                                // belongs to any skill is simply not matched.
                                if (selectedSkills.contains(s.getName())) {
                                    mSelectedSkillObjects.add(s);
                                }
                            }
                        }
                        /*Reset the 'not drawn' text, chart and chart view visibility*/
                        mInfoText.setVisibility(View.GONE);
                        mRadarChart.setVisibility(View.GONE);
                        // Only the custom view is made visible; mRadarChart stays hidden on every
                        // path, though it still receives data below.
                        mRadarChartView.setVisibility(View.VISIBLE);

                        // A radar plot needs at least three axes, so with fewer than three skills
                        // in the database the info text replaces both charts.
                        if (skills.size() < 3) {
                            mInfoText.setVisibility(View.VISIBLE);
                            mRadarChart.setVisibility(View.GONE);
                            mRadarChartView.setVisibility(View.GONE);
                            mRadarChartLoadingProgressBar.setVisibility(View.GONE);
                        } else {
                            // Fewer than three matched selections, including none, falls back to
                            // the highest-level skills.
                            if (mSelectedSkillObjects.size() < 3) {
                                /*The more skills you have, the more polygons you'll get
                                Thus to ensure the graph isn't too complicated*/
                                // The skill limit is 10 by default
                                if (skills.size() > mSkillLimit) {
                                    // mSkillCount becomes the smaller of the skill count and
                                    // mSkillLimit: 14 skills give 10, 5 skills give 5.
                                    mSkillCount = mSkillLimit;
                                } else {
                                    mSkillCount = skills.size();
                                }
                                Collections.sort(skills, new Comparator<Skill>() {
                                    @Override
                                    public int compare(Skill lhs, Skill rhs) {
                                        Integer l = lhs.getLevel();
                                        Integer r = rhs.getLevel();
                                        // Comparing r against l sorts by level in descending
                                        // order, so the highest levels come first.
                                        return r.compareTo(l);
                                    }
                                });
                                ArrayList<Skill> topSkills = new ArrayList<>();
                                for (int i = 0; i < skills.size(); i++) {
                                    topSkills.add(skills.get(i));
                                    // Stops after mSkillCount items: with 14 skills and a limit of
                                    // 10, indices 0 to 9 are added and the loop breaks at i == 9.
                                    if (i == mSkillCount - 1) {
                                        break;
                                    }
                                }
                                mSelectedSkillObjects = new ArrayList<>(topSkills);
                            } else {
                                // A selection of three or more is drawn as-is, with no mSkillLimit
                                // cap.
                                mSkillCount = mSelectedSkillObjects.size();
                            }

                            ArrayList<Entry> levelEntries;

                            levelEntries = new ArrayList<>();
                            /*Shuffle a copy of skills so that order of skills in charts keeps
                            varying*/
                            mSkills = new ArrayList<>(mSelectedSkillObjects);
                            // Shuffling the copy changes axis order between redraws, even when the
                            // selection is unchanged.
                            Collections.shuffle(mSkills);

                            /*
                            Prepare the xAxisValues array containing labels for x-axisvalues
                            for chart (presently random from available skills)
                             */

                            final Map<String, Float> skillLevelMap = new LinkedHashMap<>(mSkillCount);

                            for (int i = 0; i < mSkillCount; i++) {
                                // Entry takes the level as the value and i as the x index, which
                                // pairs each point with xAxisValues.get(i) below; levels are
                                // truncated to int first.
                                levelEntries.add(new Entry(mSkills.get(i).getLevel().intValue(), i));
                                // The LinkedHashMap keeps the shuffled order for RadarChartView.
                                // Names shortened to 12 characters are the keys, so two long names
                                // with the same abbreviation share one key and the later level
                                // replaces the earlier one.
                                skillLevelMap.put(StringUtils.abbreviate(mSkills.get(i).getName(), 12),
                                        mSkills.get(i).getLevel().floatValue());
                            }

                            mRadarChartView.setAxis(skillLevelMap);

                            // Prepare data
                            ArrayList<String> xAxisValues = new ArrayList<>();

                            for (int i = 0; i < mSkillCount; i++) {
                                // Uses the same abbreviation as the map keys, so both charts label
                                // their axes identically.
                                xAxisValues.add(StringUtils.abbreviate(mSkills.get(i).getName(), 12));
                            }

                            RadarDataSet radarDataSet = new RadarDataSet(levelEntries, "Skill Levels");
                            radarDataSet.setLineWidth(2);
                            int chartColor = ContextCompat.getColor(getActivity(),
                                    R.color.skillsRadarChartWebLineColor);
                            radarDataSet.setColor(chartColor);
                            radarDataSet.setFillColor(chartColor);
                            radarDataSet.setDrawFilled(true);
                            radarDataSet.setDrawValues(false);

                            List<IRadarDataSet> dataSets = new ArrayList<>();
                            dataSets.add(radarDataSet);

                            // RadarData pairs x labels with entries by index, so xAxisValues and
                            // levelEntries must both hold mSkillCount items in the same shuffled
                            // order.
                            RadarData radarData = new RadarData(xAxisValues, dataSets);

                            mRadarChart.setData(radarData);

                            mRadarChart.invalidate();

                            /*Make certain modifications*/
                            if (!mRadarChart.isEmpty()) {
                                mRadarChart.getXAxis().setTextColor(Color.WHITE);
                                mRadarChart.getYAxis().setTextColor(Color.WHITE);
                                mRadarChart.getLegend().setEnabled(false);
                            }
                            // The spinner is also hidden on the too-few-skills and error paths, so
                            // it stays visible until one of the three ends is reached.
                            mRadarChartLoadingProgressBar.setVisibility(View.GONE);
                        }
                    }
                });
    }
}
