/*
 * Puts images into ImageViews in the background, checking a memory cache first, then a disk cache,
 * then downloading over HTTP and decoding the bytes, with optional subsampling to a required size.
 * Each view's current request is tracked through an AsyncDrawable placeholder that weakly holds
 * its task. A new request for a different key cancels the running one, and a finished task sets
 * its result only if it is still the view's task. All tasks share a pause flag guarded by one lock
 * and an exit flag that stops work early. Cache calls run as background tasks chosen by message
 * codes, and until addImageCache is called no caching happens.
 */
package it.mivador.android.sam.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.widget.ImageView;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.util.ByteArrayBuffer;

public class BitmapManager {
    private static final String TAG = "BitmapManager";
    /**
     * Message codes passed as the first parameter to CacheAsyncTask; a value outside these four
     * does nothing.
     */
    private static final int MESSAGE_CLEAR = 0;
    private static final int MESSAGE_INIT_DISK_CACHE = 1;
    private static final int MESSAGE_FLUSH = 2;
    private static final int MESSAGE_CLOSE = 3;

    private ImageCache.ImageCacheParams _img_cache_params;
    private ImageCache _img_cache;
    private Bitmap _placeholder;
    private Resources _resources;
    protected boolean _pause_work = false;
    /**
     * Guards _pause_work: loading tasks wait on this monitor while paused, and both resuming and
     * cancelling a task call notifyAll on it.
     */
    private final Object _pause_work_lock = new Object();
    /**
     * When true, tasks skip the disk cache and the network, a running download stops, and
     * onPostExecute drops any result.
     */
    private boolean _exit_running_tasks = false;

    // Loading tasks are keyed on the ImageView they target

    private static final ThreadFactory _thread_factory = new ThreadFactory() {
        // Starts at 1, so worker threads are named BitmapLoadTask #1, #2 and so on, across every
        // manager.
        private final AtomicInteger _count = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, "BitmapLoadTask #" + _count.getAndIncrement());
        }
    };
    /**
     * Static, so every manager shares it: on HONEYCOMB and later at most two URL loads run at
     * once, and further tasks queue.
     */
    public static final Executor FIXED_THREAD_EXECUTOR = Executors.newFixedThreadPool(2, _thread_factory);

    public BitmapManager(Context c) {
        // Only the resources are kept, to decode placeholder ids and to wrap decoded bitmaps in
        // drawables.
        _resources = c.getResources();
    }

    public void setPlaceholder(Bitmap bitmap) {
        _placeholder = bitmap;
    }

    public void setPlaceholder(int id) {
        // Decoded at call time; each later load shows this bitmap inside its AsyncDrawable until
        // the real image arrives.
        _placeholder = BitmapFactory.decodeResource(_resources, id);
    }

    /**
     * Until this runs _img_cache is null and every load goes straight to the network; disk cache
     * setup is queued on a background task rather than run on the caller's thread.
     */
    public void addImageCache(FragmentManager fragment_manager, ImageCache.ImageCacheParams cache_params) {
        _img_cache_params = cache_params;
        _img_cache = ImageCache.getInstance(fragment_manager, cache_params);
        new CacheAsyncTask().execute(MESSAGE_INIT_DISK_CACHE);
    }

    /**
     * Pausing only blocks tasks at the start of doInBackground; a download already under way keeps
     * going. Resuming wakes every waiting task.
     */
    public void setPauseWork(boolean pause_work) {
        synchronized (_pause_work_lock) {
            _pause_work = pause_work;
            if (!_pause_work) {
                _pause_work_lock.notifyAll();
            }
        }
    }

    public void setExitRunningTasks(boolean exit_running_tasks) {
        // Unpausing here wakes paused tasks so they see the exit flag and return without loading
        // anything.
        _exit_running_tasks = exit_running_tasks;
        setPauseWork(false);
    }


    /**
     * Returns the started task, or null when the url is null, when the memory cache already has
     * the image (set at once on this thread), or when this view is already loading the same url.
     */
    public BitmapUrlLoadTask loadBitmapFromUrl(final String url,
                                               final ImageView image_view) {
        BitmapUrlLoadTask task = null;
        if (url != null) {
            BitmapDrawable value = null;
            if (_img_cache != null)
                value = _img_cache.getBitmapFromMemCache(url);

            if (value != null) {
                // Bitmap found in memory cache
                image_view.setImageDrawable(value);
            } else if (cancelPotentialWork(url, image_view)) {
                // The placeholder drawable is set before the task starts, so the new task is at
                // once the view's attached task and any older task for this view sees it is
                // detached.
                task = new BitmapUrlLoadTask(image_view, this);
                final AsyncDrawable asyncDrawable = new AsyncDrawable(_resources, _placeholder, task);
                image_view.setImageDrawable(asyncDrawable);
                // Below HONEYCOMB the plain execute uses AsyncTask's default executor instead of
                // the two-thread pool.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    task.executeOnExecutor(FIXED_THREAD_EXECUTOR, url);
                else
                    task.execute(url);
            }
        }
        return task;
    }

    /**
     * Same as the other overload but subsamples to the given size; the memory and disk caches are
     * keyed by url alone, so a bitmap cached at another size is reused as is.
     */
    public BitmapUrlLoadTask loadBitmapFromUrl(final String url,
                                               final ImageView image_view,
                                               final int out_width, final int out_height) {
        BitmapUrlLoadTask task = null;
        if (url != null) {
            BitmapDrawable value = null;
            if (_img_cache != null)
                value = _img_cache.getBitmapFromMemCache(url);

            if (value != null) {
                // Bitmap found in memory cache
                image_view.setImageDrawable(value);
            } else if (cancelPotentialWork(url, image_view)) {
                task = new BitmapUrlLoadTask(image_view, this);
                task.setRequiredSize(out_width, out_height);
                final AsyncDrawable asyncDrawable = new AsyncDrawable(_resources, _placeholder, task);
                image_view.setImageDrawable(asyncDrawable);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    task.executeOnExecutor(FIXED_THREAD_EXECUTOR, url);
                else
                    task.execute(url);
            }
        }
        return task;
    }


    /**
     * Example: a 4000x3000 image with a 1000x1000 request gives heightRatio round(3.0)=3 and
     * widthRatio round(4.0)=4, so 3 is chosen and the decode is about 1333x1000.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int req_width, int req_height) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // An image already within both requested bounds keeps a sample size of 1, so it is never
        // scaled up.
        if (height > req_height || width > req_width) {

            // Calculate ratios of height and width to requested height and width
            final int heightRatio = Math.round((float) height / req_height);
            final int widthRatio = Math.round((float) width / req_width);

            // Choose the smallest ratio as inSampleSize value, this will guarantee
            // a final image with both dimensions larger than or equal to the requested height and width.
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }
        Log.d(TAG, "Subsample size: " + inSampleSize);
        return inSampleSize;
    }


    /**
     * Decodes twice: the bounds-only pass fills outWidth and outHeight without allocating pixels,
     * then the real pass uses the computed sample size and, where allowed, a reusable bitmap from
     * the cache.
     */
    public static Bitmap decodeSampledBitmapFromDescriptor(FileDescriptor fileDescriptor,
                                                           int requested_width, int requested_height,
                                                           ImageCache cache) {

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, requested_width, requested_height);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            addInBitmapOptions(options, cache);

        return BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
    }

    /**
     * The reusable bitmap comes from the cache's reusable set for these options; with no cache or
     * no match the decoder allocates a new bitmap.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static void addInBitmapOptions(BitmapFactory.Options options,
                                           ImageCache cache) {
        // inBitmap only works with mutable bitmaps so force the decoder to
        // return mutable bitmaps.
        options.inMutable = true;

        if (cache != null) {
            // Try and find a bitmap to use for inBitmap
            Bitmap inBitmap = cache.getBitmapFromReusableSet(options);

            if (inBitmap != null) {
                Log.d(TAG, "Found bitmap to use for inBitmap");
                options.inBitmap = inBitmap;
            }
        }
    }


    /**
     * Returns false only when the view's current task already holds data equal to the new request;
     * a task whose data is still null (its doInBackground has not started) is cancelled, and any
     * exception during the comparison also ends in cancelling.
     */
    private static <T> boolean cancelPotentialWork(T data, final ImageView image_view) {
        final BitmapLoadTask<?> generic_load_task = getBitmapLoadTask(image_view);
        if (generic_load_task != null) {
            final BitmapLoadTask<T> load_task = (BitmapLoadTask<T>) generic_load_task;
            if (load_task != null) {
                try {
                    final T task_data = load_task.data;
                    // If bitmapData is not yet set or it differs from the new data
                    if (task_data == null || !task_data.equals(data)) {
                        // cancel(true) interrupts the worker if it is running and makes
                        // isCancelled true, which the pause wait, the cache lookup and the
                        // download loop all check.
                        load_task.cancel(true);
                    } else {
                        // The same work is already in progress
                        return false;
                    }
                } catch (Exception e) {
                    generic_load_task.cancel(true);
                }
            }
        }
        // No task associated with the ImageView, or an existing task was
        // cancelled
        return true;
    }

    /**
     * Does nothing when the view shows no AsyncDrawable or its task has already been collected.
     */
    public static void cancelWork(ImageView image_view) {
        final BitmapLoadTask<?> load_task = getBitmapLoadTask(image_view);
        if (load_task != null) {
            load_task.cancel(true);
        }
    }

    /**
     * Null is returned for a null view, for any drawable that is not an AsyncDrawable, and when
     * the weakly held task is gone.
     */
    static private BitmapLoadTask<?> getBitmapLoadTask(ImageView image_view) {
        if (image_view != null) {
            final Drawable drawable = image_view.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return asyncDrawable.getBitmapLoadTask();
            }
        }
        return null;
    }


    /*************************************************************************/
    /*                             Cache methods                             */
    /*************************************************************************/


    protected void initDiskCacheInternal() {
        // Each of these cache methods returns without effect when no cache is set, so a message
        // queued before addImageCache or after closing is harmless.
        if (_img_cache != null) {
            _img_cache.initDiskCache();
        }
    }

    protected void clearCacheInternal() {
        if (_img_cache != null) {
            _img_cache.clearCache();
        }
    }

    protected void flushCacheInternal() {
        if (_img_cache != null) {
            _img_cache.flush();
        }
    }

    protected void closeCacheInternal() {
        if (_img_cache != null) {
            _img_cache.close();
            // Clearing the field makes later loads and cache messages skip caching; running tasks
            // keep the reference they read earlier.
            _img_cache = null;
        }
    }

    /**
     * Runs a single cache operation off the calling thread; the first parameter must be an Integer
     * message code or the unboxing cast fails.
     */
    protected class CacheAsyncTask extends AsyncTask<Object, Void, Void> {

        @Override
        protected Void doInBackground(Object... params) {
            switch ((Integer) params[0]) {
                case MESSAGE_CLEAR:
                    clearCacheInternal();
                    break;
                case MESSAGE_INIT_DISK_CACHE:
                    initDiskCacheInternal();
                    break;
                case MESSAGE_FLUSH:
                    flushCacheInternal();
                    break;
                case MESSAGE_CLOSE:
                    closeCacheInternal();
                    break;
                default:break;
            }
            return null;
        }
    }

    public void clearCache() {
        new CacheAsyncTask().execute(MESSAGE_CLEAR);
    }

    public void flushCache() {
        new CacheAsyncTask().execute(MESSAGE_FLUSH);
    }

    public void closeCache() {
        new CacheAsyncTask().execute(MESSAGE_CLOSE);
    }

    /**
     * Unlike the other cache calls this uses the cache directly, so it may only be called after
     * addImageCache and before the cache is closed.
     */
    public void freeMemory() {
        _img_cache.clearMemoryCache();
    }

    /**
     * Subclasses supply processRequest to make a bitmap from data; this base waits out pauses,
     * tries the disk cache, caches any new result and gives it to the view if the view still
     * belongs to this task.
     */
    public abstract static class BitmapLoadTask<T>
            extends AsyncTask<T, Void, BitmapDrawable> {
        public interface OnBitmapReadyListener {
            void onBitmapReady(ImageView image_view, boolean result_ok);
        }

        /**
         * Both references are weak so a pending task keeps neither the view nor the manager alive.
         */
        protected final WeakReference<ImageView> _image_view;
        protected final WeakReference<BitmapManager> _manager;
        /**
         * Set from the first execute parameter when doInBackground starts and used, through
         * String.valueOf, as the cache key.
         */
        public T data;
        protected int _subsample_width;
        protected int _subsample_height;
        protected boolean _subsample_bitmap = false;
        protected OnBitmapReadyListener _ready_listener = null;

        public BitmapLoadTask(ImageView image_view, BitmapManager manager) {
            _image_view = new WeakReference<ImageView>(image_view);
            _manager = new WeakReference<BitmapManager>(manager);
        }

        public void setOnBitmapReadyListener(OnBitmapReadyListener listener) {
            _ready_listener = listener;
        }

        /**
         * Must be called before execute, since processRequest reads these fields on the worker
         * thread.
         */
        public void setRequiredSize(int w, int h) {
            _subsample_width = w;
            _subsample_height = h;
            _subsample_bitmap = true;
        }

        // Abstract method
        protected abstract Bitmap processRequest();

        @Override
        protected BitmapDrawable doInBackground(T... params) {
            // Only the first parameter is used; further parameters are ignored.
            data = params[0];
            final BitmapManager manager = _manager.get();
            BitmapDrawable drawable = null;
            Bitmap bitmap = null;

            // The isCancelled check lets a cancelled task leave the wait; an interrupt from
            // cancel(true) is swallowed and the loop condition is checked again.
            synchronized (manager._pause_work_lock) {
                while (manager._pause_work && !isCancelled()) {
                    try {
                        manager._pause_work_lock.wait();
                    } catch (InterruptedException e) {
                    }
                }
            }

            // Read once: closeCache may clear the field on the cache thread while this task runs.
            final ImageCache img_cache = manager._img_cache;

            // The disk lookup is skipped once the view shows another task's drawable, since the
            // result could not be shown anyway.
            if (img_cache != null && !isCancelled() && getAttachedImageView() != null && !manager._exit_running_tasks) {
                bitmap = img_cache.getBitmapFromDiskCache(String.valueOf(data));
            }

            if (bitmap == null && !isCancelled() && getAttachedImageView() != null && !manager._exit_running_tasks) {
                bitmap = processRequest();
            }

            if (bitmap != null) {
                // Below HONEYCOMB the bitmap is wrapped in a ref-counted drawable so it can be
                // recycled once it is neither cached nor shown.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    drawable = new BitmapDrawable(manager._resources, bitmap);
                else
                    drawable = new RecyclingBitmapDrawable(manager._resources, bitmap);

                if (img_cache != null) {
                    // The result is cached even when the task was cancelled after decoding, so a
                    // later request for the same key can find it.
                    img_cache.addBitmapToCache(String.valueOf(data), drawable);

                }
            }

            return drawable;
        }

        @Override
        protected void onPostExecute(BitmapDrawable bitmap) {
            // A dropped result still reaches the listener, as a failure, if the view is still
            // attached to this task.
            if (isCancelled() || _manager.get()._exit_running_tasks) {
                bitmap = null;
            }

            // Only the view's current task may set its image, so a slow older task cannot
            // overwrite a newer request.
            final ImageView image_view = getAttachedImageView();
            if (image_view != null) {
                if (bitmap != null) {
                    image_view.setImageDrawable(bitmap);
                }
                if (_ready_listener != null) {
                    _ready_listener.onBitmapReady(image_view, bitmap != null);
                }
            }
        }

        @Override
        protected void onCancelled(BitmapDrawable drawable) {
            // Wakes every waiter on the lock; tasks that are not cancelled check the pause flag
            // again and wait once more if it is still set.
            synchronized (_manager.get()._pause_work_lock) {
                _manager.get()._pause_work_lock.notifyAll();
            }
        }

        /**
         * Returns the view only while its drawable still points back to this task, and null once
         * the view is gone or now holds another request.
         */
        private ImageView getAttachedImageView() {
            final ImageView image_view = _image_view.get();
            final BitmapLoadTask<?> load_task = getBitmapLoadTask(image_view);

            if (this == load_task) {
                return image_view;
            }

            return null;
        }
    }

     /*************************************************************************/
    /*                                Inner Classes                          */
    /*************************************************************************/

    public static class AsyncDrawable extends BitmapDrawable {
        /**
         * Weak, so the drawable does not keep a finished task alive; once it is collected the view
         * counts as having no task.
         */
        private final WeakReference<BitmapLoadTask<?>> _load_task;

        public AsyncDrawable(Resources res, Bitmap bitmap,
                             BitmapLoadTask<?> load_task) {
            super(res, bitmap);
            _load_task = new WeakReference<BitmapLoadTask<?>>(load_task);
        }

        public BitmapLoadTask<?> getBitmapLoadTask() {
            return _load_task.get();
        }
    }

    /**
     * The data is a url string; the body is downloaded whole into memory before decoding.
     */
    public static class BitmapUrlLoadTask extends BitmapLoadTask<String> {
        private static final String TAG = "BitmapUrlLoadTask";
        private InputStream _is = null;

        public BitmapUrlLoadTask(ImageView image_view, BitmapManager manager) {
            super(image_view, manager);
        }

        @Override
        protected Bitmap processRequest() {
            HttpURLConnection urlConnection = null;
            BitmapManager manager = _manager.get();
            try {
                URL url = new URL(data);
                urlConnection = (HttpURLConnection) url.openConnection();
                // Only the read timeout is set, five seconds per blocking read; a timeout is
                // raised as SocketTimeoutException and handled below.
                urlConnection.setReadTimeout(5 * 1000);
                Log.d(TAG, "Connection opened for url: " + data);

                int retry_count = 0;

                // Opening the stream is tried again after each timeout, giving up on the third
                // timeout or at once if the task is cancelled or told to exit.
                while (true) {
                    try {
                        _is = urlConnection.getInputStream();
                    } catch (SocketTimeoutException e) {
                        if (isCancelled() || manager._exit_running_tasks || (++retry_count == 3)) {
                            Log.d(TAG, "Cancelled url opening for: " + data);
                            return null;
                        } else if (retry_count == 3) {
                            Log.d(TAG, "Error opening url: " + data);
                            return null;
                        }
                        continue;
                    }
                    break;
                }
                if (_is != null) {
                    Log.d(TAG, "Stream opened for url: " + data);
                    int bytes_read = 0;
                    // The buffer grows from 1024 bytes as chunks are appended, so the size of the
                    // body need not be known in advance.
                    final ByteArrayBuffer byte_array = new ByteArrayBuffer(1024);
                    byte[] buf = new byte[1024];
                    // Reads that time out are retried, up to three times in total
                    retry_count = 0;
                    // A timed-out read jumps to the loop condition, so cancellation is still
                    // checked between tries; retry_count is not reset after a good read, so three
                    // timeouts anywhere in the download end it.
                    do {
                        try {
                            bytes_read = _is.read(buf, 0, buf.length);
                        } catch (SocketTimeoutException e) {
                            if (++retry_count == 3) {
                                Log.d(TAG, "Download failed: " + data);
                                return null;
                            }
                            continue;
                        }
                        if (bytes_read > 0 ) byte_array.append(buf, 0, bytes_read);
                    } while (bytes_read >= 0 && !isCancelled() && !manager._exit_running_tasks);
                    // The loop also stops on cancel or exit, so this check tells those cases apart
                    // from a normal end of stream.
                    if (isCancelled() || manager._exit_running_tasks) {
                        Log.d(TAG, "Stopping image downloading for " + data);
                        return null;
                    }
                    Log.d(TAG, "Finished downloading image " + data);

                    final BitmapFactory.Options options = new BitmapFactory.Options();
                    // The bounds-only decode fills outWidth and outHeight without pixels, which
                    // calculateInSampleSize needs.
                    if (_subsample_bitmap) {
                        // Decode bitmap with inJustDecodeBounds=true to check dimensions
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeByteArray(byte_array.toByteArray(), 0, byte_array.length(), options);
                        options.inSampleSize = calculateInSampleSize(options, _subsample_width, _subsample_height);
                    }
                    // Decode bitmap with inSampleSize set
                    options.inJustDecodeBounds = false;

                    // Reuse candidates come from the manager's current cache, which may already be
                    // null after closing.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                        addInBitmapOptions(options, manager._img_cache);

                    // BitmapFactory returns null when the bytes are not a decodable image, and
                    // that null reaches doInBackground as no bitmap.
                    return BitmapFactory.decodeByteArray(byte_array.toByteArray(), 0, byte_array.length(), options);
                }

            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Runs on every path, the early returns included, so the connection is always
                // released and any opened stream closed.
                if (urlConnection != null)
                    urlConnection.disconnect();
                if (_is != null) {
                    try {
                        _is.close();
                    } catch (IOException e) {
                    }
                }
            }

            return null;
        }
    }

    /**
     * Recycles its bitmap once it is neither cached nor displayed; whoever caches or shows it must
     * pair each true call with a later false.
     */
    public static class RecyclingBitmapDrawable extends BitmapDrawable {
        static final String LOG_TAG = "CountingBitmapDrawable";

        private int mCacheRefCount = 0;
        private int mDisplayRefCount = 0;

        /**
         * A drawable never shown is not recycled even with both counts at zero, so one dropped
         * from the cache before display keeps a usable bitmap.
         */
        private boolean mHasBeenDisplayed;

        public RecyclingBitmapDrawable(Resources res, Bitmap bitmap) {
            super(res, bitmap);
        }

        /**
         * Notify the drawable that the displayed state has changed. Internally a
         * count is kept so that the drawable knows when it is no longer being
         * displayed.
         *
         * @param isDisplayed - Whether the drawable is being displayed or not
         */
        public void setIsDisplayed(boolean isDisplayed) {
            synchronized (this) {
                if (isDisplayed) {
                    mDisplayRefCount++;
                    mHasBeenDisplayed = true;
                } else {
                    mDisplayRefCount--;
                }
            }
            // Check to see if recycle() can be called
            checkState();
        }

        /**
         * Notify the drawable that the cache state has changed. Internally a count
         * is kept so that the drawable knows when it is no longer being cached.
         *
         * @param isCached - Whether the drawable is being cached or not
         */
        public void setIsCached(boolean isCached) {
            synchronized (this) {
                if (isCached) {
                    mCacheRefCount++;
                } else {
                    mCacheRefCount--;
                }
            }
            // Check to see if recycle() can be called
            checkState();
        }

        /**
         * Example: cached (cache 1), shown (display 1), removed from view (display 0), then
         * evicted (cache 0), so the fourth call recycles the bitmap.
         */
        private synchronized void checkState() {
            // If the drawable cache and display ref counts = 0, and this drawable
            // has been displayed, then recycle
            if (mCacheRefCount <= 0 && mDisplayRefCount <= 0 && mHasBeenDisplayed
                    && hasValidBitmap()) {
                Log.d(LOG_TAG, "No longer being used or cached so recycling. "
                        + toString());

                getBitmap().recycle();
            }
        }

        /**
         * Checked before recycling so a bitmap already recycled is never recycled again.
         */
        private synchronized boolean hasValidBitmap() {
            Bitmap bitmap = getBitmap();
            return bitmap != null && !bitmap.isRecycled();

        }
    }
}
