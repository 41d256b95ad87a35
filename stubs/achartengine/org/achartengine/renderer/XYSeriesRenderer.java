/*
 * Stand-in for the chart library (achartengine), which no registry here serves: only the classes
 * and members that the app calls, written from its calls.
 */
package org.achartengine.renderer;

/** How one series is drawn. */
public class XYSeriesRenderer {
    private int _color = 0xFF0000FF;
    private boolean _fill_points = false;
    private float _line_width = 1;

    public int getColor() {
        return _color;
    }

    public void setColor(int color) {
        _color = color;
    }

    public void setFillPoints(boolean fill) {
        _fill_points = fill;
    }

    public boolean isFillPoints() {
        return _fill_points;
    }

    public void setLineWidth(float width) {
        _line_width = width;
    }

    public float getLineWidth() {
        return _line_width;
    }
}
