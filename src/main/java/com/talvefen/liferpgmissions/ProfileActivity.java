/*
 * Shows a profile screen with a line chart of the experience points earned on each of the last
 * seven days, read from a DatabaseAdapter that onCreate opens. onCreate works out a seven-day
 * window ending today and asks the adapter for each day's XP using that day's start time. It pairs
 * each total with a short weekday label, then styles the axes and animates the chart. The back key
 * and the toolbar up arrow both close the screen through overrideTransition's animations.
 */
package com.talvefen.liferpgmissions;

import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import android.view.MenuItem;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.utils.ValueFormatter;
import com.github.mikephil.charting.utils.XLabels;
import com.github.mikephil.charting.utils.YLabels;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class ProfileActivity extends AppCompatActivity {

    DatabaseAdapter mDatabaseAdapter;
    /**
     * Sets the window length for both the label/value loop and the window start.
     */
    private static int NUMBER_OF_DAYS = 7;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        mDatabaseAdapter = new DatabaseAdapter(getApplicationContext());
        mDatabaseAdapter.open();

        LineChart weeklyPointsLineChart = (LineChart) findViewById(R.id.weeklyPointsLineChart);
        weeklyPointsLineChart.setUnit(" XP");
        weeklyPointsLineChart.setDrawBorder(false);
        weeklyPointsLineChart.setDrawLegend(false);
        weeklyPointsLineChart.setDescription("");
        weeklyPointsLineChart.setDrawGridBackground(false);
        weeklyPointsLineChart.setDrawVerticalGrid(false);
        weeklyPointsLineChart.setDrawHorizontalGrid(true);
        weeklyPointsLineChart.setValueTextColor(getResources().getColor(R.color.white60P));
        weeklyPointsLineChart.setHighlightEnabled(false);
        weeklyPointsLineChart.setTouchEnabled(false);
        weeklyPointsLineChart.setValueTextSize(8);
        // This is the start of tomorrow, so subtracting seven days covers the six previous days
        // plus today. For example, on Wednesday afternoon the window starts last Thursday at
        // midnight, with labels running Thu to Wed.
        DateTime currentDayStart = new DateTime().plusDays(1).withTimeAtStartOfDay();
        DateTime weekStartDay = currentDayStart.minusDays(NUMBER_OF_DAYS);
        ArrayList<Entry> yValues = new ArrayList<>();
        ArrayList<String> xValues = new ArrayList<>();

        // Pattern "E" yields the short weekday name in the default locale.
        DateTimeFormatter dateTimeFormatter = DateTimeFormat.forPattern("E");

        for (int i = 0; i < NUMBER_OF_DAYS; i++) {
            xValues.add(weekStartDay.plusDays(i).toString(dateTimeFormatter));
            // Entry index i lines up with label i in xValues, and intValue drops any fractional
            // XP.
            yValues.add(new Entry(mDatabaseAdapter.getXPforDay(weekStartDay.plusDays(i).getMillis()).intValue(), i));
        }

        LineDataSet lineDataSet = new LineDataSet(yValues, "Points");
        int lineColor = getResources().getColor(R.color.colorAccent);

        lineDataSet.setCircleColor(lineColor);
        lineDataSet.setColor(lineColor);

        ArrayList<LineDataSet> dataSetArrayList = new ArrayList<>();
        dataSetArrayList.add(lineDataSet);

        LineData lineData = new LineData(xValues, dataSetArrayList);
        weeklyPointsLineChart.setData(lineData);
        XLabels xLabels = weeklyPointsLineChart.getXLabels();
        xLabels.setPosition(XLabels.XLabelPosition.BOTTOM);
        xLabels.setTextColor(getResources().getColor(R.color.white60P));
        xLabels.setSpaceBetweenLabels(2);

        YLabels yLabels = weeklyPointsLineChart.getYLabels();
        yLabels.setTextColor(getResources().getColor(R.color.white60P));
        yLabels.setFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float v) {
                // Prints axis values as whole numbers with locale grouping, so 1234.0 becomes
                // "1,234" in English.
                NumberFormat nf = NumberFormat.getIntegerInstance(Locale.getDefault());
                return nf.format(v);
            }
        });

        // When the chart maximum is at most 1, for example a week with no XP, the integer
        // formatter would print fractional steps as repeated 0 or 1 labels, so only the ends are
        // shown.
        if (weeklyPointsLineChart.getYChartMax() <= 1) {
            yLabels.setShowOnlyMinMax(true);
        }
        weeklyPointsLineChart.animateY(1000);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overrideTransition();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Handles the up arrow enabled when the toolbar was set up.
            case android.R.id.home:
                // The case falls through to the superclass call after finishing.
                finish();
                overrideTransition();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Plays fade_in for the screen being revealed and slide_up for this closing one.
     */
    public void overrideTransition() {
        overridePendingTransition(R.anim.fade_in, R.anim.slide_up);
    }
}
