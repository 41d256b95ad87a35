package it.mivador.android.esaersapp;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import it.mivador.android.sam.utils.BitmapManager;
import it.mivador.android.sam.utils.ImageCache;
import it.mivador.android.sam.utils.PhotoGallery;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class MissionPhotoGalleryFragment extends Fragment implements 
    PhotoGallery.PhotoGalleryObserver {

	private BitmapManager _bitmap_loader;
	
	// Width of thumb image views
	private int _image_height = 0;
	
	private static final String TAG = "PhotoGalleryActivity";
	private static final String IMAGE_CACHE_DIR = "thumbs";

	// Thumb size and spacing settings. they're saved here for later usage
	private int _thumb_size;
	private int _thumb_spacing;
	private int _num_columns = 0;
	
	private GridView _grid;
	/**
	 * Static, so the list outlives this fragment instance. A recreated fragment reuses it in
	 * onCreateView instead of fetching the gallery XML again. startImageSlide also passes it on.
	 */
	private static ArrayList<PhotoGallery.PhotoElement> _photos = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	// Load images
    	_bitmap_loader = new BitmapManager(getActivity());
    	_bitmap_loader.setPlaceholder(R.drawable.thumb_loading);
    	
		// Thumb size and spacing settings. they're saved here for later usage
		_thumb_size = getResources().getDimensionPixelSize(R.dimen.image_thumb_size);
		_thumb_spacing = getResources().getDimensionPixelSize(R.dimen.image_thumb_spacing);
		
		ImageCache.ImageCacheParams cache_params = new ImageCache.ImageCacheParams(getActivity(), IMAGE_CACHE_DIR);
		cache_params.setMemCacheSizePercent(0.25f); // Set memory cache to 25% of app memory	
	    _bitmap_loader.addImageCache(getActivity().getSupportFragmentManager(), cache_params);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, 
    		Bundle savedInstanceState) 
    {
	    Log.d(TAG, "onCreateView");
		View v = inflater.inflate(R.layout.fragment_photo_gallery, container, false);
		View progress_bar = v.findViewById(R.id.galleryLoading);
		progress_bar.setVisibility(View.VISIBLE);
		
		if (_photos != null)
			initGalleryView(_photos, v);
		else
			initPhotoGallery();
		
		return v;
    }
    
    public void initPhotoGallery() {
		
    	// Start loading the photo gallery
		PhotoGallery.getPhotoGallery(getActivity().getApplicationContext(),
			"http://ftp.photos.example/gallery/xml/images.xml",
			new WeakReference<PhotoGallery.PhotoGalleryObserver>(this));
    }
    
    @Override
	public void onGalleryReady(ArrayList<PhotoGallery.PhotoElement> photos) {
		_photos = photos;
		if (getView() != null)
			initGalleryView(photos, getView());
	}

    @Override
	public void onGalleryError(String message) {
		final ViewGroup container = (ViewGroup)getView();
		if (container == null)
			return;
	    container.findViewById(R.id.galleryLoading).setVisibility(View.INVISIBLE);
	    final LayoutInflater inflater = (LayoutInflater)getActivity()
	    	.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    final View error_view = inflater.inflate(R.layout.loading_error_view, container, false);
		    	
		// Set the specified error message to the error text view
		TextView error_txt = (TextView)error_view.findViewById(R.id.errorMsg);
		error_txt.setText(message);
		 
		// Defines the callback for the "Retry button"
		Button retry_btn = (Button)error_view.findViewById(R.id.retryBtn);
		retry_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Remove the overlay and show the spinner again before refetching, so a second
				// failure adds only one new overlay.
				container.removeView(error_view);
				container.findViewById(R.id.galleryLoading).setVisibility(View.VISIBLE);
				initPhotoGallery();
			}
		});
		
		// Add overlay error view
		container.addView(error_view);
	}
    
    public void initGalleryView(ArrayList<PhotoGallery.PhotoElement> photos, View v) {
    	Log.d(TAG, "initGalleryView");
		
		// Initialize the grid and set the photo adapter
		final ArrayAdapter<PhotoGallery.PhotoElement> pga = new ArrayAdapter<PhotoGallery.PhotoElement>(getActivity(),
				R.layout.photo_gallery_element, R.id.photoThumb, photos) 
		{
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ImageView img_view;
				
				if (convertView == null) {
				    img_view = new ImageView(getContext());
				    img_view.setScaleType(ImageView.ScaleType.CENTER_CROP);
				    // New cells start at _thumb_size height. Once _image_height is known, they are
				    // relaid out to the square column size below.
				    img_view.setLayoutParams(new GridView.LayoutParams(
						GridView.LayoutParams.MATCH_PARENT, 
						_thumb_size));
				}
				else {
				    img_view = (ImageView)convertView;
				}
				
				PhotoGallery.PhotoElement photo = getItem(position);
				
				// Bitmaps are requested only at the final cell size, so each thumbnail is decoded
				// once at that size.
				if (_image_height != 0) {
					if (img_view.getLayoutParams().height != _image_height)
						img_view.setLayoutParams(
								new GridView.LayoutParams(GridView.LayoutParams.MATCH_PARENT, 
								_image_height)
						);
					
					// Load and set the thumbnail image
					_bitmap_loader.loadBitmapFromUrl(photo.url_thumb, 
							img_view, _image_height, _image_height);
				}
				
				return img_view;
			}
		};
			
		v.findViewById(R.id.galleryLoading).setVisibility(View.INVISIBLE);
		
		final GridView grid = (GridView)v.findViewById(R.id.photoGalleryGrid);
		_grid = grid;
		grid.setAdapter(pga);
			
		// This listener starts a new ImageSlideActivity activity when an image is 
		// clicked
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) 
	    	{
				startImageSlide(position);
			}
		});
		
		// Pause fetcher to ensure smoother scrolling when flinging.
		grid.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView absListView, int scrollState) {
				// Pause fetcher to ensure smoother scrolling when flinging
				if (scrollState == SCROLL_STATE_FLING) {
					_bitmap_loader.setPauseWork(true);
				} else {
					_bitmap_loader.setPauseWork(false);
				}
			}

			@Override
			public void onScroll(AbsListView absListView, int firstVisibleItem, 
					int visibleItemCount, int totalItemCount)
	    	{
			}
		});
		
		
		// This listener is used to get the width and the height of the thumbnails. Those
		// values will be used to avoid the same thumbnails to be resized twice
		// (one time inside BitmapFactory.decodeXXX(...) and a second time inside
		//  View.onDraw()).
		grid.getViewTreeObserver().addOnGlobalLayoutListener(
			new ViewTreeObserver.OnGlobalLayoutListener() {
			public void onGlobalLayout() {
				// The listener fires on every layout pass, but this block runs once. If the grid
				// is narrower than one thumb plus spacing (or still 0 wide), num_columns is 0 and
				// the next layout retries.
				if (_num_columns == 0) {
					// Calculate the number of columns that can be shown inside the view
					// and calculate the right column width because is the space is not
					// divisible for a integer number of times, the last column has
					// no place
					int width = _grid.getWidth() - _grid.getPaddingLeft() - _grid.getPaddingRight();
					// Integer division. Example: width 1000, thumb 200, spacing 10 gives
					// 1000 / 210 = 4 columns. The column width is then 1000/4 - 10 - 10/4 =
					// 250 - 10 - 2 = 238.
					int num_columns = width / (_thumb_size + _thumb_spacing);
					if (num_columns > 0) {
						int column_width = (width / num_columns) - 
							_thumb_spacing - (_thumb_spacing / num_columns);				
						
						_num_columns = num_columns;
						_image_height = column_width;
						
						// Set the right the right size for the grid columns
						grid.setColumnWidth(column_width);
						grid.setNumColumns(num_columns);
						
						Log.d(TAG, "Thumb size set to: " + _image_height);
						// Rebinds the visible cells so they pick up _image_height and start
						// loading bitmaps.
						pga.notifyDataSetChanged();
					}
				}
			}
		});
    }
    
	public void startImageSlide(int position) {
		Intent intent = new Intent(getActivity(), MissionPhotoSlideActivity.class);
		// The keys "START_INDEX" and "PHOTOS" must match those read in
		// MissionPhotoSlideActivity.onCreate.
		intent.putExtra("START_INDEX", position);
		intent.putParcelableArrayListExtra("PHOTOS", 
				_photos);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
	}
	
	@Override
    public void onPause() {
    	super.onPause();
    	
		// Ensure pending tasks are immediately finished
		_bitmap_loader.setExitRunningTasks(true);
		_bitmap_loader.setPauseWork(false);
		
		Log.d(TAG, "Flushing cache");
		_bitmap_loader.flushCache();
    }
	
	@Override
    public void onResume() {
        super.onResume();
		// Undoes the exit flag set in onPause so loads run again.
		_bitmap_loader.setExitRunningTasks(false);
    }
	
	@Override
	public void onLowMemory() {
		 _bitmap_loader.freeMemory();
	}
    
	@Override
	public void onDestroyView() {
	    super.onDestroyView();
	    Log.d(TAG, "onDestroyView");
	}
	
	@Override 
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "Closing cache");
		_bitmap_loader.closeCache();
		// Dropped after closing so the closed cache is not reused.
		_bitmap_loader = null;
	}
}
