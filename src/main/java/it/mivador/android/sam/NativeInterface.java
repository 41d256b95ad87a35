package it.mivador.android.sam;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Java wrappers for objects that live in the native library; each instance keeps the address of
 * its native counterpart in _ptr.
 */
public class NativeInterface {

    /** Helper class used to inherit from a java object allocated in the native world.
     *  example: public class ClassName extends NativeObject {...}  */
    public static abstract class NativeObject {
        /**
         * Native address returned by _new and passed back to every native call of the subclass; it
         * reads 0 after finalize has run.
         */
        protected long _ptr;
        static private native void _classLoaded();
        static {
            // Registers the natives of this class, so the native library must already be loaded
            // when NativeObject is first used, or the call fails with UnsatisfiedLinkError.
            _classLoaded();
        }
        protected NativeObject() {
            // Runs inside the superclass constructor, before subclass fields are assigned, so _new
            // must not rely on them (for example, _context is still null here).
            _ptr = _new(this);
        }
        protected abstract long _new(NativeObject obj);
        protected abstract void _delete(long ptr);

        @Override
        protected void finalize() {
            Log.i("NativeObject", "Native object finalize");
            // Only the Java-side pointer is zeroed here; _delete is not called.
            _ptr = 0;
        }
        public long getNativePtr() { return _ptr; }
    }



    /** Java side of the native resource manager. Asset files requested by the native code
     *  are extracted to the cache directory and their path is returned. */
    public static class AndroidResourceManager extends NativeObject {
        private static final String TAG = "AndroidResourceManager";
        private Context _context;
        static {
            // Each subclass registers its own natives; the NativeObject block has already run by
            // then.
            _classLoaded();
        }

        public AndroidResourceManager(Context context) {
            super();
            _context = context;
        }

        static private native void _classLoaded();
        @Override
        protected native long _new(NativeObject obj);
        @Override
        protected native void _delete(long ptr);

        /**
         * Extracts the asset on the first request; later calls reuse the existing cache file as
         * is. Failures surface as RuntimeException, never as a null path.
         */
        public String getResourcePath(String resource) {
            File resource_file = new File(_context.getCacheDir() + "/" + resource);
            if (!resource_file.exists()) {
                try {
                    Log.i(TAG, "Extracting resource file " + resource);
                    InputStream is = _context.getAssets().open(resource);
                    // available() and a single read may cover only part of a large or compressed
                    // asset, so the stream is read to its end.
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    byte[] chunk = new byte[8192];
                    for (int read; (read = is.read(chunk)) != -1; )
                        buffer.write(chunk, 0, read);
                    is.close();
                    resource_file.getParentFile().mkdirs();
                    FileOutputStream fos = new FileOutputStream(resource_file);
                    fos.write(buffer.toByteArray());
                    fos.close();
                } catch (Exception e) {
                    // A partly written file would be taken for the asset by every later call.
                    resource_file.delete();
                    throw new RuntimeException(e);
                }
            }
            return resource_file.getPath();
        }
    }






    /** Helper class used to manage a SceneView in the native code from java. */
    public static class AndroidSceneView extends NativeObject {
        static {
            _classLoaded();
        }

        public AndroidSceneView() {
            super();
        }

        static private native void _classLoaded();
        @Override
        protected native long _new(NativeObject obj);
        @Override
        protected native void _delete(long ptr);

        public void init(int width, int height, float dpi) {
            // Every wrapper passes _ptr so the static native method acts on this instance's native
            // object.
            _init(_ptr, width, height, dpi);
        }
        static private native void _init(long ptr, int width, int height, float dpi);

        public void frame() {
            _frame(_ptr);
        }
        static private native void _frame(long ptr);

        public void resize(int width, int height) {
            _resize(_ptr, width, height);
        }
        static private native void _resize(long ptr, int width, int height);

        public void destroy() {
            _destroy(_ptr);
        }
        static private native void _destroy(long ptr);

        public void touchBegan(int pointer_id, int action, float x, float y) {
            _touchBegan(_ptr, pointer_id, action, x, y);
        }
        static private native void _touchBegan(long ptr, int pointer_id, int action, float x, float y);

        public void touchMoved(int pointer_id, int action, float x, float y) {
            _touchMoved(_ptr, pointer_id, action, x, y);
        }
        static private native void _touchMoved(long ptr, int pointer_id, int action, float x, float y);

        public void touchEnded(int pointer_id, int action, float x, float y, int tap_count) {
            _touchEnded(_ptr, pointer_id, action, x, y, tap_count);
        }
        static private native void _touchEnded(long ptr, int pointer_id, int action,
                                              float x, float y, int tap_count);

        public void touchSubmit() {
            _touchSubmit(_ptr);
        }
        static private native void _touchSubmit(long ptr);
    }

}
