/*
 * Displays a dialog with a radar chart of skill levels, titled from a "profile" argument array
 * holding name, level and title. onCreateDialog opens the database adapter, styles the chart and
 * calls drawChart. drawChart plots the skills named in the "selectedRadarChartSkills" preference
 * or, when fewer than three of those match, up to mSkillLimit skills with the highest levels. The
 * toolbar item opens SkillSelectDialogFragment with this fragment as its target, and
 * onActivityResult clears and redraws the chart when that selector reports a selection.
 */
package com.talvefen.liferpgmissions;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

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
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class SkillChartDialogFragment extends DialogFragment {

    private Toolbar mToolbar;
    private MenuItem mSelectSkillsMenuItem;

    private ProgressBar mLoadingSkillsChartProgressCircle;

    private DatabaseAdapter mDatabaseAdapter;

    private RadarChart mChart;
    private TextView mInfoText;

    private ArrayList<Skill> mSkills = new ArrayList<>();

    /**
     * Number of points plotted. drawChart sets it on both of its paths before the loops that read
     * it.
     */
    private int mSkillCount = 0;
    /**
     * Cap on the number of skills used when falling back to the highest levels.
     */
    private int mSkillLimit = 10;

    Toolbar.OnMenuItemClickListener mOnMenuItemClickListener =
            new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    if (item.getItemId() == R.id.option_radar_chart_select_skills) {
                        startSkillSelector();
                    }
                    // Returns true for every item, so each click counts as handled.
                    return true;
                }
            };

    public static SkillChartDialogFragment newInstance() {
        SkillChartDialogFragment skillChartDialogFragment = new SkillChartDialogFragment();
        return skillChartDialogFragment;
    }

    public void SkillChartDialogFragment() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Redraw a new chart if the skills were properly selected
        if (requestCode == SkillSelectDialogFragment.REQUEST_SELECT_SKILLS && resultCode == SkillSelectDialogFragment.RESULT_USER_SELECTED_SKILLS) {
            // Clearing first drops the previous data set before drawChart builds a new one from
            // the updated preference.
            mChart.clear(); // Clear everything first
            drawChart();
            data.getIntExtra("skillsChartNumberSelected", 0);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        mDatabaseAdapter = new DatabaseAdapter(getActivity());
        // Must be opened before drawChart runs, because drawChart queries it for all skills.
        mDatabaseAdapter.open();

        // Build the dialog and its view
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.fragment_dialog_skill_chart, null);
        dialogBuilder.setView(dialogView);

        mToolbar = (Toolbar) dialogView.findViewById(R.id.toolbar);
        mToolbar.inflateMenu(R.menu.skills_chart);
        mToolbar.setNavigationIcon(null);
        mSelectSkillsMenuItem = mToolbar.getMenu().findItem(R.id.option_radar_chart_select_skills);
        mToolbar.setOnMenuItemClickListener(mOnMenuItemClickListener);

        mLoadingSkillsChartProgressCircle = (ProgressBar) dialogView.findViewById(R.id.skillsChartProgressCircle);
        mInfoText = (TextView) dialogView.findViewById(R.id.chartNotDrawnText);

        mChart = (RadarChart) dialogView.findViewById(R.id.skillsRadarChart);
        mChart.setVisibility(View.GONE);
        mLoadingSkillsChartProgressCircle.setVisibility(View.VISIBLE);

        StringBuilder titleText = new StringBuilder();
        StringBuilder subtitle = new StringBuilder("Level ");

        // newInstance sets no arguments, so the caller must supply a "profile" array with at least
        // three entries, or this line fails.
        String profile[] = this.getArguments().getStringArray("profile");
        String name = profile[0];
        String level = profile[1];
        String title = profile[2];

        if (name != null) {
            titleText.append(name);
            mToolbar.setTitle(titleText.toString());
        }

        // The check is on the level entry but the title is appended too: title "Novice" and level
        // "5" give "Level Novice 5".
        if (profile[1] != null) {
            subtitle.append(title)
                .append(" ")
                .append(level);
            mToolbar.setSubtitle(subtitle.toString());
        }

        mChart.animateXY(1000, 1000, Easing.EasingOption.EaseInOutQuad, Easing.EasingOption.EaseInOutQuad);

        XAxis xAxis = mChart.getXAxis();
        xAxis.setDrawLabels(true);

        YAxis yAxis = mChart.getYAxis();
        yAxis.setDrawLabels(false);
        mChart.setDescription("");
        mChart.setWebColor(getResources().getColor(R.color.white));
        mChart.setWebLineWidth(1.5f);
        mChart.setWebLineWidthInner(0.75f);
        mChart.setWebAlpha(100);

        // Draw the chart on a hardware layer, then remove the layer
        mChart.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        drawChart();
        mChart.setLayerType(View.LAYER_TYPE_NONE, null);

        dialogBuilder.setPositiveButton(R.string.done_label, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Nothing to do; the button only closes the dialog
            }
        });

        return dialogBuilder.create();
    }

    private void drawChart() {

        ArrayList<Skill> skillsForChart = new ArrayList<>();

        // Selected names are matched exactly against skill names, so a renamed skill drops out of
        // the selection.
        ArrayList<Skill> skills = mDatabaseAdapter.getAllSkills(null);
        Set<String> skillNames = PreferenceManager
                .getDefaultSharedPreferences(getActivity())
                .getStringSet("selectedRadarChartSkills", null);

        // Add user selected skills to the skillsForChart list
        if (skillNames != null) {
            for (Skill skill : skills) {
                if (skillNames.contains(skill.getName())) {
                    skillsForChart.add(skill);
                }
            }
        }

        // Make the info text invisible and the chart visible when the dialog is reopened
        mInfoText.setVisibility(View.GONE);
        mChart.setVisibility(View.VISIBLE);

        // Hide skill selector menu item if we don't have enough skills
        mSelectSkillsMenuItem.setVisible(skills.size() > 3);

        // With exactly three skills the chart is drawn but the selector stays hidden, since the
        // menu item needs more than three.
        if (skills.size() < 3) {
            mInfoText.setVisibility(View.VISIBLE);
            mChart.setVisibility(View.GONE);
            // The progress circle is hidden on this early return as well as at the end, so it
            // never stays spinning.
            mLoadingSkillsChartProgressCircle.setVisibility(View.GONE);
            return;
        }

        // Choose skills with the top 10 levels if we have more than 10 skills and still don't have any user selected skills
        if (skillsForChart.size() < 3) {
            // Example: 14 skills plot 10, and 6 skills plot all 6.
            if (skills.size() > mSkillLimit) {
                mSkillCount = mSkillLimit;
            } else {
                mSkillCount = skills.size();
            }

            // Sort skills in descending order
            Collections.sort(skills, new Comparator<Skill>() {
                @Override
                public int compare(Skill skill1, Skill skill2) {
                    // Comparing skill2 to skill1 puts higher levels first. This sorts the database
                    // list in place, and ties keep their database order because Collections.sort
                    // is stable.
                    return skill2.getLevel().compareTo(skill1.getLevel());
                }
            });

            ArrayList<Skill> limitedSkills= new ArrayList<>();

            // Stops after mSkillCount skills have been copied.
            for (int i = 0; i < skills.size(); i++) {
                limitedSkills.add(skills.get(i));

                if (i + 1 == mSkillCount) {
                    break;
                }
            }

            skillsForChart = new ArrayList<>(limitedSkills);
        } else {
            // Every selected skill is plotted; mSkillLimit does not cap a user selection.
            mSkillCount = skillsForChart.size();
        }

        // The axis order is randomised on every draw.
        Collections.shuffle(skillsForChart);

        // Add Skill Levels
        ArrayList<Entry> skillLevels = new ArrayList<>();

        for (int i = 0; i < mSkillCount; i++) {
            // Each Entry takes the level as its value and i as its x index, pairing it with the
            // label at the same index below.
            skillLevels.add(new Entry(skillsForChart.get(i).getLevel(), i));
        }

        // Add Skill Names
        ArrayList<String> skillNamesForChart = new ArrayList<>();

        for (int i = 0; i < mSkillCount; i++) {
            // Names longer than 12 characters keep 9 characters plus "...", so "Photography
            // Basics" becomes "Photograp...".
            skillNamesForChart.add(
                    StringUtils.abbreviate(
                            skillsForChart.get(i).getName(), 12
                    )
            );
        }

        RadarDataSet skillsDataSet = new RadarDataSet(skillLevels, "Skill Levels");
        skillsDataSet.setLineWidth(2f);

        int chartPrimaryColor = ContextCompat.getColor(this.getActivity(), R.color.skillsRadarChartWebLineColor);

        skillsDataSet.setColor(chartPrimaryColor);
        skillsDataSet.setFillColor(chartPrimaryColor);
        skillsDataSet.setDrawFilled(true);
        skillsDataSet.setDrawValues(false); // Don't draw values/text within the graph

        // Add all the data sets together
        List<IRadarDataSet> dataSets = new ArrayList<>();
        dataSets.add(skillsDataSet);

        // Set the skill names
        RadarData radarData = new RadarData(skillNamesForChart, dataSets);

        // Set the skill levels
        mChart.setData(radarData);

        // Set the chart text colors
        if (!mChart.isEmpty()) {
            // Only change the axis text color if the chart isn't empty
            mChart.getXAxis().setTextColor(Color.WHITE);
            mChart.getYAxis().setTextColor(Color.WHITE);
            mChart.getLegend().setEnabled(false);
        }

        // Hidden only after the data is set, so it covers the time the chart takes to build.
        mLoadingSkillsChartProgressCircle.setVisibility(View.GONE);
    }

    private void startSkillSelector() {
        // Show the skill selector dialog
        FragmentManager dialogFragmentManager = getFragmentManager();
        // The target fragment and request code route the selector's result back to
        // onActivityResult here.
        SkillSelectDialogFragment skillSelector = SkillSelectDialogFragment.newInstance(getString(R.string.select_skills));
        skillSelector.setTargetFragment(this, SkillSelectDialogFragment.REQUEST_SELECT_SKILLS);
        skillSelector.show(dialogFragmentManager, "skill_select_dialog");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
