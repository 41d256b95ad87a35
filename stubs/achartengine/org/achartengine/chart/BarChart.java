/*
 * Stand-in for the chart library (achartengine), which no registry here serves: only the classes
 * and members that the app calls, written from its calls.
 */
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

/** Draws each series as bars from the bottom of the y range, over the x range that the renderer shows. */
public class BarChart {
    public enum Type { DEFAULT, STACKED }

    private final XYMultipleSeriesDataset _dataset;
    private final XYMultipleSeriesRenderer _renderer;
    private final Paint _paint = new Paint();

    /**
     * The type is ignored in this stub, so a STACKED chart is drawn like a DEFAULT one, unlike
     * achartengine, which stacks the series.
     */
    public BarChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, Type type) {
        _dataset = dataset;
        _renderer = renderer;
    }

    public XYMultipleSeriesRenderer getRenderer() {
        return _renderer;
    }

    /**
     * Only the grid and the bars are drawn here, with no axes, labels or legend, unlike
     * achartengine.
     */
    public void draw(Canvas canvas, int width, int height) {
        double x_min = _renderer.getXAxisMin(), x_max = _renderer.getXAxisMax();
        double y_min = _renderer.getYAxisMin(), y_max = _renderer.getYAxisMax();
        if (x_max <= x_min || y_max <= y_min || width == 0 || height == 0)
            return;
        float x_scale = (float) (width / (x_max - x_min)), y_scale = (float) (height / (y_max - y_min));
        _paint.setAntiAlias(_renderer.isAntialiasing());
        if (_renderer.isShowGrid()) {
            _paint.setColor(Color.LTGRAY);
            for (int i = 1; i < 4; i++) {
                canvas.drawLine(0, height * i / 4f, width, height * i / 4f, _paint);
                canvas.drawLine(width * i / 4f, 0, width * i / 4f, height, _paint);
            }
        }
        float bar_width = x_scale / (float) (1 + _renderer.getBarSpacing());
        for (int s = 0; s < _dataset.getSeriesCount(); s++) {
            XYSeries series = _dataset.getSeriesAt(s);
            _paint.setColor(s < _renderer.getSeriesRendererCount() ? _renderer.getSeriesRendererAt(s).getColor() : Color.BLUE);
            for (int i = 0; i < series.getItemCount(); i++) {
                double x = series.getX(i);
                if (x < x_min - 1 || x > x_max + 1)
                    continue;
                float center = (float) ((x - x_min) * x_scale);
                float top = (float) (height - (series.getY(i) - y_min) * y_scale);
                canvas.drawRect(center - bar_width / 2, Math.min(top, height), center + bar_width / 2, height, _paint);
            }
        }
    }
}
