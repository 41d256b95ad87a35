/*
 * Hosts a native scene view on an OpenGL ES 2 surface. The renderer, on the GL thread, initialises
 * the scene view at the first surface size, resizes it afterwards, draws each frame and, when the
 * static flag is set, reads that frame into a bitmap. Touches are read on the UI thread, where tap
 * counts are worked out, and then replayed to the scene view on the GL thread through queueEvent,
 * each replayed event closed by touchSubmit.
 */
package it.mivador.android.sam;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.ViewConfiguration;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * GL surface that shows a native scene view: its renderer initialises, resizes and draws the scene
 * view, and touches reach the scene view on the GL thread. A snapshot of the next frame can be
 * asked for (setDoTakeSnapshot) and read afterwards (getSnapshotBitmap).
 */
public class SceneGLSurfaceView extends GLSurfaceView {

    /**
     * Static and volatile: written from the UI side and read on the GL thread, and shared by every
     * instance of this view.
     */
    private static volatile boolean _do_take_snapshot = false;
    private static volatile Bitmap _snapshot_bitmap = null;

    private final NativeInterface.AndroidSceneView _scene_view = new NativeInterface.AndroidSceneView();
    private boolean _surface_destroyed = false;
    private long _last_tap_time = 0;
    private int _tap_count = 0;

    public SceneGLSurfaceView(Context context) {
        this(context, null);
    }

    public SceneGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Must come before setRenderer, which starts the GL thread; it asks for an OpenGL ES 2
        // context.
        setEGLContextClientVersion(2);
        setRenderer(new SceneRenderer());
    }

    public NativeInterface.AndroidSceneView getSceneView() {
        return _scene_view;
    }

    public static void setDoTakeSnapshot(boolean do_take_snapshot) {
        _do_take_snapshot = do_take_snapshot;
    }

    /** The frame taken after setDoTakeSnapshot(true), or null until one was taken. */
    public static Bitmap getSnapshotBitmap() {
        return _snapshot_bitmap;
    }

    public boolean getSurfaceDestroyed() {
        return _surface_destroyed;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        _surface_destroyed = false;
        super.surfaceCreated(holder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        _surface_destroyed = true;
        super.surfaceDestroyed(holder);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        final int action = event.getActionMasked();
        final int index = event.getActionIndex();
        final int pointer_id = event.getPointerId(index);
        final float x = event.getX(index), y = event.getY(index);
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) {
            // A short press is a tap; taps that follow each other quickly are counted together.
            boolean tap = event.getEventTime() - event.getDownTime() < ViewConfiguration.getLongPressTimeout();
            // If the long-press timeout were 500 ms and the double-tap timeout 300 ms: a 100 ms
            // press ending 200 ms after the last release raises the count from 1 to 2, a press
            // held over 500 ms resets it to 0, and a tap after a longer gap starts again at 1.
            if (!tap)
                _tap_count = 0;
            else if (event.getEventTime() - _last_tap_time < ViewConfiguration.getDoubleTapTimeout())
                _tap_count++;
            else
                _tap_count = 1;
            // Stored for every up event, tap or not, so the next tap measures its gap from this
            // release.
            _last_tap_time = event.getEventTime();
        }
        // Everything the GL thread needs is copied into finals now, since the MotionEvent is
        // reused by the system after onTouchEvent returns and _tap_count may change before the
        // queued task runs.
        final int tap_count = _tap_count;
        final float[][] moves = new float[event.getPointerCount()][];
        for (int i = 0; i < moves.length; i++)
            moves[i] = new float[] { event.getPointerId(i), event.getX(i), event.getY(i) };

        queueEvent(new Runnable() {
            @Override
            public void run() {
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_POINTER_DOWN:
                        _scene_view.touchBegan(pointer_id, action, x, y);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // A move event carries every pointer, so each one is reported, not only
                        // the action pointer.
                        for (float[] move : moves)
                            _scene_view.touchMoved((int) move[0], action, move[1], move[2]);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_POINTER_UP:
                    case MotionEvent.ACTION_CANCEL:
                        _scene_view.touchEnded(pointer_id, action, x, y, tap_count);
                        break;
                    default:
                        // Other actions are dropped without a submit.
                        return;
                }
                _scene_view.touchSubmit();
            }
        });
        // Consuming every event keeps the rest of the gesture coming to this view.
        return true;
    }

    private class SceneRenderer implements GLSurfaceView.Renderer {
        private boolean _initialised = false;
        private int _width, _height;

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            _width = width;
            _height = height;
            // Only the first size change initialises the scene view; later ones, such as after a
            // rotation, only resize it.
            if (_initialised) {
                _scene_view.resize(width, height);
            } else {
                _scene_view.init(width, height, getResources().getDisplayMetrics().densityDpi);
                _initialised = true;
            }
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            _scene_view.frame();
            // Cleared before reading, so one request yields one snapshot; the new bitmap replaces
            // any earlier one.
            if (_do_take_snapshot) {
                _do_take_snapshot = false;
                _snapshot_bitmap = readFrame(_width, _height);
            }
        }
    }

    /** The frame buffer as a bitmap, its rows turned from GL's bottom-up order. */
    private static Bitmap readFrame(int width, int height) {
        // Four bytes per pixel in RGBA order; a 2 by 2 frame needs 16 bytes.
        ByteBuffer pixels = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
        int[] argb = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int i = (y * width + x) * 4;
                int r = pixels.get(i) & 0xff, g = pixels.get(i + 1) & 0xff, b = pixels.get(i + 2) & 0xff, a = pixels.get(i + 3) & 0xff;
                // GL row 0 is the bottom of the frame: with height 4, source row 0 lands in bitmap
                // row 3. The RGBA bytes are repacked into ARGB ints.
                argb[(height - 1 - y) * width + x] = (a << 24) | (r << 16) | (g << 8) | b;
            }
        }
        return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
    }
}
