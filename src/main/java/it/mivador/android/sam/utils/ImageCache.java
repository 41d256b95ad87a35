/*
 * Caches decoded bitmaps in two levels keyed by a string. Reads go to getBitmapFromMemCache, then
 * getBitmapFromDiskCache; addBitmapToCache writes to memory and, once initDiskCache has set the
 * folder, to a PNG file named by the key's MD5. Bitmaps leaving the memory cache, other than
 * recycling drawables, go into a set of soft references that getBitmapFromReusableSet hands out
 * for decoding. One instance per cache name lives in a retained fragment, and every disk access
 * holds _disk_cache_lock.
 */
package it.mivador.android.sam.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.util.LruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Bitmap cache with a memory level (an LruCache of drawables) and a disk level (one file a key in
 * a folder of the app's cache). Bitmaps evicted from memory are kept softly for reuse as inBitmap.
 */
public class ImageCache {
    private static final String TAG = "ImageCache";

    public static class ImageCacheParams {
        /**
         * The LruCache limit is in kilobytes, because sizeOf counts each bitmap in kilobytes.
         */
        public int memCacheSize = 5 * 1024;             // kilobytes
        public int diskCacheSize = 10 * 1024 * 1024;    // bytes
        public boolean memoryCacheEnabled = true;
        public File diskCacheDir;
        public String uniqueName;

        public ImageCacheParams(Context context, String unique_name) {
            uniqueName = unique_name;
            diskCacheDir = new File(context.getCacheDir(), unique_name);
        }

        /** Sets the memory cache size as a fraction (0.01 to 0.8) of the VM's maximum memory. */
        public void setMemCacheSizePercent(float percent) {
            if (percent < 0.01f || percent > 0.8f)
                throw new IllegalArgumentException("setMemCacheSizePercent - percent must be between 0.01 and 0.8");
            // Example: 0.25 of a 64 MiB heap is 0.25 × 67108864 / 1024 = 16384 KB.
            memCacheSize = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
        }
    }

    private final ImageCacheParams _params;
    private LruCache<String, BitmapDrawable> _memory_cache;
    /**
     * A synchronized set; iterating it must still hold its lock, as getBitmapFromReusableSet does.
     */
    private final Set<SoftReference<Bitmap>> _reusable_bitmaps =
            Collections.synchronizedSet(new HashSet<SoftReference<Bitmap>>());
    /**
     * Null until initDiskCache and again after close; while null, disk reads return null and adds
     * go to memory only.
     */
    private File _disk_cache_dir;
    private final Object _disk_cache_lock = new Object();

    private ImageCache(ImageCacheParams params) {
        _params = params;
        if (params.memoryCacheEnabled) {
            _memory_cache = new LruCache<String, BitmapDrawable>(params.memCacheSize) {
                @Override
                protected void entryRemoved(boolean evicted, String key, BitmapDrawable old_value, BitmapDrawable new_value) {
                    // Called on eviction and on replacement of a key. A recycling drawable is
                    // marked as no longer cached; any other bitmap is kept softly for reuse.
                    if (old_value instanceof BitmapManager.RecyclingBitmapDrawable)
                        ((BitmapManager.RecyclingBitmapDrawable) old_value).setIsCached(false);
                    else
                        _reusable_bitmaps.add(new SoftReference<Bitmap>(old_value.getBitmap()));
                }

                @Override
                protected int sizeOf(String key, BitmapDrawable value) {
                    // Kilobytes, at least 1 so small bitmaps still count: a 100 × 100 ARGB_8888
                    // bitmap is 40000 bytes, counted as 39.
                    return Math.max(1, value.getBitmap().getByteCount() / 1024);
                }
            };
        }
    }

    /**
     * Returns the cache kept by a retained fragment of this manager (one for each cache folder),
     * so that it outlives the re-creation of its activity; makes it on the first call.
     */
    public static ImageCache getInstance(FragmentManager fragment_manager, ImageCacheParams params) {
        // The tag includes the cache name, so each cache gets its own fragment.
        String tag = TAG + "_" + params.uniqueName;
        RetainFragment retain_fragment = (RetainFragment) fragment_manager.findFragmentByTag(tag);
        if (retain_fragment == null) {
            retain_fragment = new RetainFragment();
            // Allowing state loss lets this run after the activity has saved its state.
            fragment_manager.beginTransaction().add(retain_fragment, tag).commitAllowingStateLoss();
        }
        // A fragment found after re-creation keeps its cache, and the params passed then are
        // ignored.
        if (retain_fragment._cache == null)
            retain_fragment._cache = new ImageCache(params);
        return retain_fragment._cache;
    }

    /** Opens the disk cache folder; call it off the main thread. */
    public void initDiskCache() {
        synchronized (_disk_cache_lock) {
            if (_disk_cache_dir == null) {
                _params.diskCacheDir.mkdirs();
                _disk_cache_dir = _params.diskCacheDir;
            }
            // Wakes any thread waiting on the lock once the folder is set.
            _disk_cache_lock.notifyAll();
        }
    }

    public void addBitmapToCache(String data, BitmapDrawable value) {
        if (data == null || value == null)
            return;
        if (_memory_cache != null) {
            if (value instanceof BitmapManager.RecyclingBitmapDrawable)
                ((BitmapManager.RecyclingBitmapDrawable) value).setIsCached(true);
            _memory_cache.put(data, value);
        }
        synchronized (_disk_cache_lock) {
            if (_disk_cache_dir == null)
                return;
            File file = new File(_disk_cache_dir, hashKey(data));
            // An existing file for the key is kept and not rewritten.
            if (file.exists())
                return;
            try (FileOutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality value has no effect on the output.
                value.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (IOException e) {
                Log.e(TAG, "addBitmapToCache - " + e);
            }
            // Trims after each write, so the folder goes over diskCacheSize only until this
            // returns.
            trimDiskCache();
        }
    }

    public BitmapDrawable getBitmapFromMemCache(String data) {
        return _memory_cache == null ? null : _memory_cache.get(data);
    }

    public Bitmap getBitmapFromDiskCache(String data) {
        synchronized (_disk_cache_lock) {
            if (_disk_cache_dir == null)
                return null;
            File file = new File(_disk_cache_dir, hashKey(data));
            if (!file.exists())
                return null;
            // Touching the file's time marks it as recently used, which is the order trimDiskCache
            // deletes by.
            file.setLastModified(System.currentTimeMillis());
            return BitmapFactory.decodeFile(file.getPath());
        }
    }

    /** A bitmap evicted from memory that can hold the image described by options, or null. */
    public Bitmap getBitmapFromReusableSet(BitmapFactory.Options options) {
        synchronized (_reusable_bitmaps) {
            Iterator<SoftReference<Bitmap>> iterator = _reusable_bitmaps.iterator();
            while (iterator.hasNext()) {
                Bitmap item = iterator.next().get();
                // Cleared references and immutable bitmaps are dropped, as only mutable bitmaps
                // can be decoded into.
                if (item == null || !item.isMutable()) {
                    iterator.remove();
                } else if (canUseForInBitmap(item, options)) {
                    // Removed before returning, so one bitmap goes to one decoder.
                    iterator.remove();
                    return item;
                }
            }
        }
        return null;
    }

    private static boolean canUseForInBitmap(Bitmap candidate, BitmapFactory.Options options) {
        // Sizes the decoded image: 1000 × 800 at sample 2 is 500 × 400, which needs 800000 bytes
        // at 4 bytes a pixel (2 for an RGB_565 candidate), and any candidate with at least that
        // many bytes fits.
        int sample = Math.max(1, options.inSampleSize);
        int width = options.outWidth / sample;
        int height = options.outHeight / sample;
        int bytes_per_pixel = candidate.getConfig() == Bitmap.Config.RGB_565 ? 2 : 4;
        return width * height * bytes_per_pixel <= candidate.getAllocationByteCount();
    }

    public void clearMemoryCache() {
        if (_memory_cache != null)
            _memory_cache.evictAll();
    }

    public void clearCache() {
        clearMemoryCache();
        synchronized (_disk_cache_lock) {
            if (_disk_cache_dir != null) {
                File[] files = _disk_cache_dir.listFiles();
                if (files != null)
                    for (File file : files)
                        file.delete();
            }
        }
    }

    /** Files are written as they are added; flushing keeps the disk cache within its size. */
    public void flush() {
        synchronized (_disk_cache_lock) {
            if (_disk_cache_dir != null)
                trimDiskCache();
        }
    }

    /**
     * After close the disk level is off until initDiskCache runs again; the memory cache stays.
     */
    public void close() {
        flush();
        synchronized (_disk_cache_lock) {
            _disk_cache_dir = null;
        }
    }

    /** Deletes the least recently used files past diskCacheSize. */
    private void trimDiskCache() {
        File[] files = _disk_cache_dir.listFiles();
        if (files == null)
            return;
        long size = 0;
        for (File file : files)
            size += file.length();
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        // Deletes oldest first until the total fits: files of 6, 3 and 4 MB, oldest first, under a
        // 10 MB limit lose only the 6 MB file.
        for (int i = 0; size > _params.diskCacheSize && i < files.length; i++) {
            size -= files[i].length();
            files[i].delete();
        }
    }

    private static String hashKey(String key) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
            // %032x pads with leading zeros so every name has 32 hex digits.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            // Falls back to the key's hashCode, which can be negative and then gives a name with a
            // minus sign.
            return String.valueOf(key.hashCode());
        }
    }

    /** Keeps the cache across the re-creation of the activity that owns the fragment manager. */
    public static class RetainFragment extends Fragment {
        private ImageCache _cache;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The instance, and so its cache, is kept when the activity is re-created.
            setRetainInstance(true);
        }
    }
}
