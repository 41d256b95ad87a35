/*
 * Fetches a list of mission videos, shows it as a scrolling list of rows with title, date, caption
 * and a thumbnail, and opens a player activity when a row is tapped. The first creation starts the
 * fetch; the result comes back through onGalleryReady or onGalleryError, and is stored in a static
 * list so later instances skip the fetch. Thumbnails are loaded through one BitmapManager made in
 * onCreate. The lifecycle methods toggle that loader's work and cache, and onDestroy closes the
 * cache.
 */
package it.mivador.android.esaersapp;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import it.mivador.android.sam.utils.BitmapManager;
import it.mivador.android.sam.utils.ImageCache;
import it.mivador.android.sam.utils.VideoGallery;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class MissionVideoGalleryFragment extends Fragment implements VideoGallery.VideoGalleryObserver {

    private BitmapManager _bitmap_loader = null;
    /**
     * Static, so the fetched list outlives this fragment instance and is reused by any later
     * instance in the same process.
     */
    private static ArrayList<VideoGallery.VideoElement> _videos = null;
    private int _thumb_size = 0;

    /* log tag */
    private static final String TAG = "VideoGalleryActivity";

    private static final String IMAGE_CACHE_DIR = "video";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Setting strict mode policy allowing net communication on main thread
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);


        // One dimension is used for both width and height, so each thumbnail is requested as a
        // square.
        _thumb_size = getResources().getDimensionPixelSize(R.dimen.video_thumb_size);

        // Initialize image loader with a placeholder shown while thumbnails load
        _bitmap_loader = new BitmapManager(getActivity());
        _bitmap_loader.setPlaceholder(R.drawable.thumb_loading);

        final ImageCache.ImageCacheParams cache_params = new ImageCache.ImageCacheParams(getActivity(), IMAGE_CACHE_DIR);
        // Sizes are in bytes: 2 * 1024 * 1024 = 2,097,152 for disk, 1,048,576 for memory.
        cache_params.diskCacheSize = 2 * 1024 * 1024;
        cache_params.memCacheSize = 1 * 1024 * 1024;
        cache_params.setMemCacheSizePercent(0.25f); // Set memory cache to 25% of app memory

        _bitmap_loader.addImageCache(getActivity().getSupportFragmentManager(), cache_params);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.d(TAG, "onCreateView");
        View v = inflater.inflate(R.layout.fragment_video_gallery, container, false);
        View progress_bar = v.findViewById(R.id.galleryLoading);
        progress_bar.setVisibility(View.VISIBLE);

        // With a list already fetched, the rows are built at once; otherwise the spinner stays
        // visible until a gallery callback arrives.
        if(_videos != null)
            initGalleryView(_videos, v);
        else
            initVideoGallery();

        return v;
    }

    /**
     * Can be called again by the retry button after an error.
     */
    public void initVideoGallery()
    {
        // The observer is held weakly, so a pending request does not by itself keep this fragment
        // reachable.
        VideoGallery.getVideoGallery(this.getActivity().getApplicationContext(), "http://media.vendor.example/webiphone/ERSApp/xml/movies.xml", new WeakReference<VideoGallery.VideoGalleryObserver>(this));
    }

    public void onGalleryReady(ArrayList<VideoGallery.VideoElement> videos)
    {
        // Stored before the view check so that, if the view is gone, the next onCreateView still
        // finds the list.
        _videos = videos;
        if (getView() != null)
            initGalleryView(videos, getView());
    }

    public void onGalleryError(final String message)
    {
        final ViewGroup container = (ViewGroup)getView();
        // No view means the fragment is no longer showing, so there is nothing to put the error
        // into.
        if (container == null)
            return;
        container.findViewById(R.id.galleryLoading).setVisibility(View.INVISIBLE);
        LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with the container only for its layout parameters; it is attached explicitly
        // below so that retry can remove it again.
        final View error_view = inflater.inflate(R.layout.loading_error_view, container, false);

        TextView error_txt = (TextView)error_view.findViewById(R.id.errorMsg);
        error_txt.setText(message);

        Button retry_btn = (Button)error_view.findViewById(R.id.retryBtn);
        retry_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the new attempt fails too, onGalleryError adds a fresh error view.
                container.removeView(error_view);
                container.findViewById(R.id.galleryLoading).setVisibility(View.VISIBLE);
                initVideoGallery();
            }
        });

        container.addView(error_view);
    }

    public void initGalleryView(ArrayList<VideoGallery.VideoElement> videos, View v)
    {

        // Each row binds one VideoElement; the adapter shares the same list object that the click
        // handler indexes.
        ArrayAdapter<VideoGallery.VideoElement> adapter = new ArrayAdapter<VideoGallery.VideoElement>(getActivity(), R.layout.video_gallery_element, R.id.videoItem, videos) {
                public View getView(int position, View convertView, ViewGroup parent) {
                    final VideoItemViewHolder holder;

                    // A new row gets its child views looked up once and stored in its tag; a
                    // recycled row reuses that holder.
                    if (convertView == null) {
                        final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        convertView = inflater.inflate(R.layout.video_gallery_element, null);
                        holder = new VideoItemViewHolder();

                        holder.title = (TextView) convertView.findViewById(R.id.videoTitle);
                        holder.date = (TextView) convertView.findViewById(R.id.videoDate);
                        holder.description = (TextView) convertView.findViewById(R.id.videoDescription);
                        holder.thumb_view = (ImageView) convertView.findViewById(R.id.videoThumb);
                        convertView.setTag(holder);

                    } else {
                        holder = (VideoItemViewHolder) convertView.getTag();
                    }

                    final VideoGallery.VideoElement video = getItem(position);
                    holder.title.setText(video.title);
                    holder.date.setText(video.date);
                    holder.description.setText(video.caption);
                    // Requested on every bind, since a recycled row may have shown another video's
                    // thumbnail.
                    _bitmap_loader.loadBitmapFromUrl(video.url_thumb, holder.thumb_view, _thumb_size, _thumb_size);

                    return convertView;
                }
            };

        // Hides the spinner shown by onCreateView or by the retry button.
        View gallery_loading_view = v.findViewById(R.id.galleryLoading);
        gallery_loading_view.setVisibility(View.INVISIBLE);
        ListView gallery_view = (ListView) v.findViewById(R.id.videoGalleryList);
        gallery_view.setAdapter(adapter);

        // Pause disk loading operation when fast scrolling
        gallery_view.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // Loading is paused only during a fling; any other scroll state, including idle,
                // resumes it.
                if (scrollState == SCROLL_STATE_FLING)
                    _bitmap_loader.setPauseWork(true);
                else
                    _bitmap_loader.setPauseWork(false);
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        gallery_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Uses the row position as an index into the static list, which is the list the
                // adapter was built on.
                startVideoPlayback(_videos.get(position).video_link);
            }
        });
    }

    /**
     * Start video playback
     */
    public void startVideoPlayback(final String video_url)
    {
        final Intent video_intent = new Intent(getActivity(), MissionVideoActivity.class);
        video_intent.putExtra("VIDEO_URL", video_url);
        // If the player is already on top of the task, it is reused rather than stacked again.
        video_intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(video_intent);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Running loads are told to stop. The pause flag set by a fling is cleared too, since no
        // further scroll-state change may come to clear it.
        _bitmap_loader.setExitRunningTasks(true);
        _bitmap_loader.setPauseWork(false);
        _bitmap_loader.flushCache();

    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Lets thumbnail loads run again after onPause stopped them.
        _bitmap_loader.setExitRunningTasks(false);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        Log.d(TAG, "Closing cache");
        _bitmap_loader.closeCache();
        // After this, the lifecycle methods that use the loader must not run on this instance.
        _bitmap_loader = null;
    }


    @Override
    public void onLowMemory()
    {
        _bitmap_loader.freeMemory();
    }


    /**
     * View Holder class for the ListView optimization
     */
    private static class VideoItemViewHolder
    {
        TextView title;
        TextView date;
        TextView description;
        ImageView thumb_view;
    }
}
