// Stand-in for the chart library's legend (the charting library is not served, see README).
// The stand-in charts draw no legend; it keeps only whether one is wanted.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
