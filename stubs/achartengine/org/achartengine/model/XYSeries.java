/*
 * Stand-in for the chart library (achartengine), which no registry here serves: only the classes
 * and members that the app calls, written from its calls.
 */
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

/** A titled list of (x, y) points. */
public class XYSeries {
    private final String _title;
    private final List<double[]> _points = new ArrayList<double[]>();

    public XYSeries(String title) {
        _title = title;
    }

    public String getTitle() {
        return _title;
    }

    public synchronized void add(double x, double y) {
        _points.add(new double[] { x, y });
    }

    public synchronized void clear() {
        _points.clear();
    }

    public synchronized int getItemCount() {
        return _points.size();
    }

    public synchronized double getX(int index) {
        return _points.get(index)[0];
    }

    public synchronized double getY(int index) {
        return _points.get(index)[1];
    }
}
