package it.mivador.android.sam.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.DatePicker;

/**
 * A DatePicker for scrolling containers (view pagers, scroll views): while it is touched, its
 * parents leave the gesture to it, so spinning a field does not scroll the page.
 */
public class CustomDatePicker extends DatePicker {
    private boolean _reporting_init = false;

    public CustomDatePicker(Context context) {
        super(context);
    }

    public CustomDatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets the date and listener as DatePicker does, then reports the new date once to that listener: the callers'
     * one-shot guards drop that event. An init made by the listener while it handles the report is not reported again.
     */
    @Override
    public void init(int year, int month, int day, OnDateChangedListener listener) {
        super.init(year, month, day, listener);
        if (listener == null || _reporting_init)
            return;
        _reporting_init = true;
        try {
            listener.onDateChanged(this, year, month, day);
        } finally {
            _reporting_init = false;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && getParent() != null)
            getParent().requestDisallowInterceptTouchEvent(true);
        return super.onInterceptTouchEvent(event);
    }
}
