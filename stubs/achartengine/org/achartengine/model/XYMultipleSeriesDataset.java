/*
 * Stand-in for the chart library (achartengine), which no registry here serves: only the classes
 * and members that the app calls, written from its calls.
 */
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

/** The series that one chart shows. */
public class XYMultipleSeriesDataset {
    private final List<XYSeries> _series = new ArrayList<XYSeries>();

    public synchronized void addSeries(XYSeries series) {
        _series.add(series);
    }

    public synchronized void clear() {
        _series.clear();
    }

    public synchronized int getSeriesCount() {
        return _series.size();
    }

    public synchronized XYSeries getSeriesAt(int index) {
        return _series.get(index);
    }
}
