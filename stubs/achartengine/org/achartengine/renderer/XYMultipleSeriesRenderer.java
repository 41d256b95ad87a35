/*
 * Stand-in for the chart library (achartengine), which no registry here serves: only the classes
 * and members that the app calls, written from its calls.
 */
package org.achartengine.renderer;

import java.util.ArrayList;
import java.util.List;

/** How a chart is drawn: the axis ranges shown, pan limits, grid, labels and bars. */
public class XYMultipleSeriesRenderer {
    private final List<XYSeriesRenderer> _renderers = new ArrayList<XYSeriesRenderer>();
    private double _x_min = 0, _x_max = 10, _y_min = 0, _y_max = 10;
    private double[] _pan_limits;
    private boolean _pan_x = true, _pan_y = true, _zoom_x = true, _zoom_y = true;
    private boolean _in_scroll, _zoom_buttons_visible, _antialiasing = true, _display_values;
    private boolean _show_legend = true, _show_labels = true, _show_grid;
    private float _labels_text_size = 10;
    private double _bar_spacing = 0;

    public void addSeriesRenderer(XYSeriesRenderer renderer) {
        _renderers.add(renderer);
    }

    public int getSeriesRendererCount() {
        return _renderers.size();
    }

    public XYSeriesRenderer getSeriesRendererAt(int index) {
        return _renderers.get(index);
    }

    public double getXAxisMin() { return _x_min; }
    public void setXAxisMin(double min) { _x_min = min; }
    public double getXAxisMax() { return _x_max; }
    public void setXAxisMax(double max) { _x_max = max; }
    public double getYAxisMin() { return _y_min; }
    public void setYAxisMin(double min) { _y_min = min; }
    public double getYAxisMax() { return _y_max; }
    public void setYAxisMax(double max) { _y_max = max; }

    /** x min, x max, y min, y max that panning may not pass; null for none. */
    public double[] getPanLimits() { return _pan_limits; }
    public void setPanLimits(double[] limits) { _pan_limits = limits; }

    public void setPanEnabled(boolean x, boolean y) { _pan_x = x; _pan_y = y; }
    public boolean isPanXEnabled() { return _pan_x; }
    public boolean isPanYEnabled() { return _pan_y; }
    public void setZoomEnabled(boolean x, boolean y) { _zoom_x = x; _zoom_y = y; }
    public void setZoomButtonsVisible(boolean visible) { _zoom_buttons_visible = visible; }
    public void setInScroll(boolean in_scroll) { _in_scroll = in_scroll; }
    public boolean isInScroll() { return _in_scroll; }
    public void setAntialiasing(boolean antialiasing) { _antialiasing = antialiasing; }
    public boolean isAntialiasing() { return _antialiasing; }
    public void setDisplayValues(boolean display) { _display_values = display; }
    public boolean isDisplayValues() { return _display_values; }
    public void setShowLegend(boolean show) { _show_legend = show; }
    public void setShowLabels(boolean show) { _show_labels = show; }
    public boolean isShowLabels() { return _show_labels; }
    public void setShowGrid(boolean show) { _show_grid = show; }
    public boolean isShowGrid() { return _show_grid; }
    public void setLabelsTextSize(float size) { _labels_text_size = size; }
    public float getLabelsTextSize() { return _labels_text_size; }
    /** The gap between bars, as a fraction of a bar's width. */
    public void setBarSpacing(double spacing) { _bar_spacing = spacing; }
    public double getBarSpacing() { return _bar_spacing; }
}
