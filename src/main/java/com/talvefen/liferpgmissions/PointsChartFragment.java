/*
 * Shows a line chart of the points earned on each of the last seven days, ending today, read day
 * by day from the mission database. onViewCreated opens the database adapter and sets up the
 * chart's look, then calls loadWeeklyChartData, which fills the chart and attaches a tap listener.
 * Tapping a point works the day back out from its x index and opens a dialog listing that day's
 * missions, using the same today-last layout the loader builds.
 */
package com.talvefen.liferpgmissions;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.YAxisValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Class for the line chart with the weekly points progress made
 */
public class PointsChartFragment extends Fragment {

    /**
     * Opened in onViewCreated; loadWeeklyChartData queries it for each day, so it must run after
     * that setup.
     */
    DatabaseAdapter mDatabaseAdapter;
    private static final String TAG_VIEW_MISSIONS_DIALOG_FRAGMENT = "tag_view_missions_dialog_fragment";
    private LineChart mWeeklyPointsLineChart;
    private XAxis mXAxis;
    private YAxis mYAxis;

    private LineChart weeklyPointsLineChart;
    /**
     * Sets how many days the chart covers and how many entries the loop builds.
     */
    private static int NUMBER_OF_DAYS = 7;

    public static PointsChartFragment newInstance() {
        return new PointsChartFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_stats, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Opened here rather than in onCreate, so the adapter exists before loadWeeklyChartData
        // runs at the end of this method.
        mDatabaseAdapter = new DatabaseAdapter(getActivity());
        mDatabaseAdapter.open();

        mWeeklyPointsLineChart = (LineChart)view.findViewById(R.id.weeklyPointsLineChart);
        mXAxis = mWeeklyPointsLineChart.getXAxis();
        mYAxis = mWeeklyPointsLineChart.getAxisLeft();
        mWeeklyPointsLineChart.getAxisRight().setEnabled(false);
        mWeeklyPointsLineChart.setDrawBorders(false);
        mWeeklyPointsLineChart.getLegend().setEnabled(false);
        mWeeklyPointsLineChart.setDescription("");

        mXAxis.setDrawGridLines(false);
        mYAxis.setDrawAxisLine(false);
        mYAxis.setXOffset(20);
        mXAxis.setAvoidFirstLastClipping(true);

        mWeeklyPointsLineChart.setTouchEnabled(true);
        mWeeklyPointsLineChart.setHighlightPerDragEnabled(false);
        loadWeeklyChartData();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void loadWeeklyChartData() {
        // Use a hardware layer while the chart is being set up
        mWeeklyPointsLineChart.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        // Start of tomorrow minus seven days is the start of the day six days ago, so index 0 is
        // six days back and index 6 is today.
        DateTime tomorrow = new DateTime().plusDays(1);
        DateTime weeklyDate = tomorrow.withTimeAtStartOfDay();
        weeklyDate = weeklyDate.minusDays(NUMBER_OF_DAYS);
        ArrayList<Entry> chartEntries = new ArrayList<>();
        ArrayList<String> chartEntryXAxisDayNames = new ArrayList<>();
        DateTimeFormatter dateForDayName = DateTimeFormat.forPattern("E");

        for (int i = 0; i < NUMBER_OF_DAYS; i++) {
            // Add day name in short form (e.g., "Wed")
            chartEntryXAxisDayNames.add(weeklyDate.plusDays(i).toString(dateForDayName));
            Entry statsDayEntry;
            // Each point uses the start-of-day millis as the day key, and the points are truncated
            // to an int for the y value; the x index is the loop counter.
            statsDayEntry = new Entry(mDatabaseAdapter.getXPforDay(weeklyDate.plusDays(i).getMillis()).intValue(), i);

            // Add the entry
            chartEntries.add(statsDayEntry);
        }

        LineDataSet statsDay = new LineDataSet(chartEntries, "Points");
        int chartLineColor = ContextCompat.getColor(getActivity(), R.color.statsProgressHistoryChartLineColor);
        statsDay.setCircleColor(chartLineColor);
        statsDay.setColor(chartLineColor);
        statsDay.setValueTextColor(Color.WHITE);
        statsDay.setValueTextSize(9);
        statsDay.setDrawHighlightIndicators(false);

        ArrayList<ILineDataSet> chartData = new ArrayList<>();
        chartData.add(statsDay);

        // Day names and entries share the same index order, so label i sits above point i.
        LineData lineData = new LineData(chartEntryXAxisDayNames, chartData);
        mWeeklyPointsLineChart.setData(lineData);
        mXAxis.setPosition(XAxis.XAxisPosition.BOTTOM);

        mXAxis.setTextColor(Color.WHITE);
        mXAxis.setSpaceBetweenLabels(2);

        mYAxis.setTextColor(Color.WHITE);
        mYAxis.setValueFormatter(new YAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, YAxis yAxis) {
                // Formats axis values as whole numbers in the device locale, so 1234.0 shows as
                // "1,234" in an English locale.
                return ""+ NumberFormat.getIntegerInstance(Locale.getDefault()).format(value);
            }
        });

        // A top value of 1 or less, as in a week with no points, makes the axis show only its
        // minimum and maximum and start at 0. Otherwise the library chooses the labels and the
        // minimum again, which clears a 0 left over from an earlier load.
        if (mWeeklyPointsLineChart.getYChartMax() <= 1) {
            mYAxis.setShowOnlyMinMax(true);
            mYAxis.setAxisMinValue(0);
        } else {
            mYAxis.setShowOnlyMinMax(false);
            mYAxis.resetAxisMinValue();
        }

        int chartAnimationDuration = 1000;
        mWeeklyPointsLineChart.animateY(chartAnimationDuration);

        // The hardware layer set at the top is dropped again once the data and animation are in
        // place.
        mWeeklyPointsLineChart.setLayerType(View.LAYER_TYPE_NONE, null);

        mWeeklyPointsLineChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, int dataSetIndex, Highlight h) {
                // Assumes today is index 6, as the loop builds it; for example, tapping index 4
                // gives a day two days before today.
                int daysBeforeToday = 6 - e.getXIndex();
                DateTime missionsForDate = new DateTime().withTimeAtStartOfDay();
                missionsForDate = missionsForDate.minusDays(daysBeforeToday);
                long startTime = missionsForDate.getMillis();

                // The dialog covers one full day, from that day's start up to the start of the
                // next day.
                MissionViewerDialogFragment missionViewerDialogFragment = MissionViewerDialogFragment.newInstance(startTime, new DateTime(startTime).plusDays(1).getMillis());
                missionViewerDialogFragment.show(getChildFragmentManager(), TAG_VIEW_MISSIONS_DIALOG_FRAGMENT);
            }

            @Override
            public void onNothingSelected() {
            }
        });
    }
}
