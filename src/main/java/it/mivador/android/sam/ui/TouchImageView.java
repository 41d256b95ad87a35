package it.mivador.android.sam.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that zooms (pinch) and pans (drag). The image is fitted to the view at zoom 1; the
 * scroll position is the point of the image at the centre of the view, normalised to 0..1.
 */
public class TouchImageView extends ImageView {

    public interface OnTouchImageViewListener {
        void onMove();
    }

    private final Matrix _matrix = new Matrix();
    private float _zoom = 1, _min_zoom = 1, _max_zoom = 3;
    private float _center_x = 0.5f, _center_y = 0.5f;
    private boolean _anti_aliasing_off = false;
    private float _last_x, _last_y;
    private OnTouchImageViewListener _touch_listener;
    private GestureDetector.OnDoubleTapListener _double_tap_listener;
    private final ScaleGestureDetector _scale_detector;
    private final GestureDetector _gesture_detector;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        _scale_detector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                setZoom(_zoom * detector.getScaleFactor());
                moved();
                return true;
            }
        });
        _gesture_detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return _double_tap_listener != null ? _double_tap_listener.onSingleTapConfirmed(e) : performClick();
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                return _double_tap_listener != null && _double_tap_listener.onDoubleTap(e);
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                return _double_tap_listener != null && _double_tap_listener.onDoubleTapEvent(e);
            }
        });
    }

    public void setOnTouchImageViewListener(OnTouchImageViewListener listener) {
        _touch_listener = listener;
    }

    public void setOnDoubleTapListener(GestureDetector.OnDoubleTapListener listener) {
        _double_tap_listener = listener;
    }

    /** With anti-aliasing off, bitmaps are drawn unfiltered: zoomed pixels stay sharp squares. */
    public void setAntiAliasingOff(boolean off) {
        _anti_aliasing_off = off;
        invalidate();
    }

    /** Sets the zoom, kept between the minimum and the maximum zoom. */
    public void setZoom(float zoom) {
        _zoom = Math.max(_min_zoom, Math.min(_max_zoom, zoom));
        fitImage();
    }

    public float getCurrentZoom() {
        return _zoom;
    }

    public void setMinZoom(float min_zoom) {
        _min_zoom = min_zoom;
    }

    public void setMaxZoom(float max_zoom) {
        _max_zoom = max_zoom;
    }

    /** The point of the image at the centre of the view, each coordinate from 0 to 1. */
    public PointF getScrollPosition() {
        return new PointF(_center_x, _center_y);
    }

    public void setScrollPosition(float x, float y) {
        _center_x = x;
        _center_y = y;
        fitImage();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int old_w, int old_h) {
        super.onSizeChanged(w, h, old_w, old_h);
        fitImage();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        if (drawable instanceof BitmapDrawable)
            ((BitmapDrawable) drawable).setFilterBitmap(!_anti_aliasing_off);
        super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        _scale_detector.onTouchEvent(event);
        _gesture_detector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                _last_x = event.getX();
                _last_y = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() == 1 && !_scale_detector.isInProgress() && getDrawable() != null) {
                    float scale = imageScale();
                    _center_x -= (event.getX() - _last_x) / (getDrawable().getIntrinsicWidth() * scale);
                    _center_y -= (event.getY() - _last_y) / (getDrawable().getIntrinsicHeight() * scale);
                    fitImage();
                    moved();
                }
                _last_x = event.getX();
                _last_y = event.getY();
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Whether the image goes on beyond the view's edge in the direction (negative: left), as a parent such as a
     * ViewPager asks before it takes a drag: a zoomed image pans, and the pager pages once the edge is reached.
     */
    @Override
    public boolean canScrollHorizontally(int direction) {
        Drawable d = getDrawable();
        if (d == null || getWidth() == 0 || d.getIntrinsicWidth() <= 0)
            return false;
        float visible = getWidth() / (d.getIntrinsicWidth() * imageScale());
        if (visible >= 1)
            return false;
        return direction < 0 ? _center_x > visible / 2 : _center_x < 1 - visible / 2;
    }

    private void moved() {
        if (_touch_listener != null)
            _touch_listener.onMove();
    }

    /** Screen pixels per image pixel: the fit-to-view scale times the zoom. */
    private float imageScale() {
        Drawable d = getDrawable();
        return Math.min((float) getWidth() / d.getIntrinsicWidth(), (float) getHeight() / d.getIntrinsicHeight()) * _zoom;
    }

    /** Keeps the centre inside the image (or in its middle where the image is smaller than the view) and sets the matrix. */
    private void fitImage() {
        Drawable d = getDrawable();
        if (d == null || getWidth() == 0 || getHeight() == 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0)
            return;
        float scale = imageScale();
        float width = d.getIntrinsicWidth() * scale, height = d.getIntrinsicHeight() * scale;
        _center_x = clampCenter(_center_x, getWidth() / width);
        _center_y = clampCenter(_center_y, getHeight() / height);
        _matrix.setScale(scale, scale);
        _matrix.postTranslate(getWidth() / 2f - _center_x * width, getHeight() / 2f - _center_y * height);
        setImageMatrix(_matrix);
    }

    /** visible: the part of the image that the view shows along one axis. */
    private static float clampCenter(float center, float visible) {
        if (visible >= 1)
            return 0.5f;
        return Math.max(visible / 2, Math.min(1 - visible / 2, center));
    }
}
