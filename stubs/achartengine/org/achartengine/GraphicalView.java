/*
 * Stand-in for the chart library (achartengine), which no registry here serves: only the classes
 * and members that the app calls, written from its calls.
 */
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

import org.achartengine.chart.BarChart;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.tools.PanListener;

import java.util.ArrayList;
import java.util.List;

/** The view of a chart. A drag pans the x range (where the renderer allows), within the pan limits. */
public class GraphicalView extends View {
    private final BarChart _chart;
    private final List<PanListener> _pan_listeners = new ArrayList<PanListener>();
    private float _last_x;

    public GraphicalView(Context context, BarChart chart) {
        super(context);
        _chart = chart;
    }

    public void addPanListener(PanListener listener) {
        _pan_listeners.add(listener);
    }

    public void repaint() {
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        _chart.draw(canvas, getWidth(), getHeight());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        XYMultipleSeriesRenderer renderer = _chart.getRenderer();
        if (event.getAction() == MotionEvent.ACTION_MOVE && renderer.isPanXEnabled() && getWidth() > 0) {
            double range = renderer.getXAxisMax() - renderer.getXAxisMin();
            double shift = (_last_x - event.getX()) * range / getWidth();
            double[] limits = renderer.getPanLimits();
            if (limits != null) {
                shift = Math.max(shift, limits[0] - renderer.getXAxisMin());
                shift = Math.min(shift, limits[1] - renderer.getXAxisMax());
            }
            renderer.setXAxisMin(renderer.getXAxisMin() + shift);
            renderer.setXAxisMax(renderer.getXAxisMax() + shift);
            for (PanListener listener : _pan_listeners)
                listener.panApplied();
            repaint();
        }
        _last_x = event.getX();
        return true;
    }
}
