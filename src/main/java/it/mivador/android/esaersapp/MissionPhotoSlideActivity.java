/*
 * Shows gallery photos full screen in a swipeable ViewPager, with one PhotoFragment per page built
 * by PhotoPagerAdapter from each element's large-image URL and caption. The list and starting
 * position normally come from the launching intent; when the list is missing, it is fetched
 * through PhotoGallery and the pager is built in onGalleryReady. The activity owns one
 * BitmapManager that every page borrows, and pauses, flushes and closes it along with the
 * activity's lifecycle.
 */
package it.mivador.android.esaersapp;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.NavUtils;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import it.mivador.android.sam.ui.TouchImageView;
import it.mivador.android.sam.utils.BitmapManager;
import it.mivador.android.sam.utils.ImageCache;
import it.mivador.android.sam.utils.PhotoGallery;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class MissionPhotoSlideActivity extends ActionBarActivity implements 
	PhotoGallery.PhotoGalleryObserver 
{
	private static final String IMAGE_CACHE_DIR = "images";
	private static final String TAG = "MissionPhotoSlideActivity";
	
	/**
	 * PhotoFragment.onCreateView reads this field directly, so it has to be set before any page
	 * view is created.
	 */
	private BitmapManager _bitmap_loader;
	/**
	 * Page shown first: START_INDEX from the intent, replaced by the saved CURR_IDX after
	 * recreation, 0 when neither is present.
	 */
	private int _curr_idx;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo_slider);
		
		// Set the support Action Bar
		Toolbar toolbar = (Toolbar)findViewById(R.id.photoSlideToolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// Get starting image position and the photo list from parameters
		Intent intent = getIntent();
		_curr_idx = intent.getIntExtra("START_INDEX", 0);
		ArrayList<PhotoGallery.PhotoElement> photos = intent.getParcelableArrayListExtra(
				"PHOTOS");
		
		// Check to see if we have a frozen state and eventually get it
		if (savedInstanceState != null) {
			// A saved position wins over START_INDEX, so after a rotation the pager reopens on the
			// photo last viewed rather than the one first tapped.
			_curr_idx = savedInstanceState.getInt("CURR_IDX");
		}
		
		// With a list in the intent the pager is built at once; otherwise onGalleryReady builds it
		// once the fetch ends. The observer is passed as a WeakReference, so the pending fetch
		// does not by itself keep this activity reachable.
		if (photos != null)
			initPagerAdapter(photos);
		else {
			// Start loading the photo gallery
			PhotoGallery.getPhotoGallery(getApplicationContext(),
				"http://ftp.photos.example/gallery/xml/images.xml",
				new WeakReference<PhotoGallery.PhotoGalleryObserver>(this));
		}
		
		// Load Images
		ImageCache.ImageCacheParams cache_params = new ImageCache.ImageCacheParams(this, IMAGE_CACHE_DIR);
		// Full-size photos are not held in the in-memory cache.
		cache_params.memoryCacheEnabled = false;
		_bitmap_loader = new BitmapManager(this);
	    _bitmap_loader.addImageCache(getSupportFragmentManager(), cache_params);
	}
	 	
	@Override
	public void onGalleryReady(ArrayList<PhotoGallery.PhotoElement> photos) {
		initPagerAdapter(photos);
	}

	@Override
	public void onGalleryError(String message) {}
	
	@Override 
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The pager's current page is read back into _curr_idx by onCreate.
		outState.putInt("CURR_IDX", ((ViewPager)findViewById(R.id.photoSlidePager)).getCurrentItem());
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret;
		
	    switch (item.getItemId()) {
	    // Respond to the action bar's Up/Home button
	        case android.R.id.home:
	            NavUtils.navigateUpFromSameTask(this);
	            ret = true;
	            break;
	            
	        default:
	        	ret = super.onOptionsItemSelected(item);
	    }
	    
	    return ret;
	}
	
    /**
     * Runs from onCreate or from onGalleryReady. The adapter is set before setCurrentItem because
     * ViewPager ignores the index while it has no adapter. The toolbar starts hidden; a single tap
     * on a photo shows it.
     */
    public void initPagerAdapter(ArrayList<PhotoGallery.PhotoElement> photos) {		
	    // Register the adapter
		PhotoPagerAdapter pager_adapter = new PhotoPagerAdapter(getSupportFragmentManager(), photos);
	    ViewPager photo_pager = (ViewPager)findViewById(R.id.photoSlidePager);
	    photo_pager.setAdapter(pager_adapter);
	    photo_pager.setCurrentItem(_curr_idx);
	    
	    // Hide action bar at the beginning
	    findViewById(R.id.photoSlideToolbar).setVisibility(View.GONE);
	}
    
    @Override
    public void onResume() {
        super.onResume();
        
		_bitmap_loader.setExitRunningTasks(false);
    }
    
    @Override
	protected void onPause() {
        super.onPause();
        
		// Pending loads are told to stop while the activity is in the background; onResume clears
		// the flag again.
		_bitmap_loader.setExitRunningTasks(true);
		_bitmap_loader.flushCache();
	}
    
	@Override 
	protected void onDestroy() {
		super.onDestroy();

		_bitmap_loader.closeCache();
	}
    
    public static class PhotoFragment extends Fragment {
    	private BitmapManager _bitmap_loader;
    	TouchImageView _img_view;

		@Override
		public void onCreate(Bundle savedInstanceState)
        {
			super.onCreate(savedInstanceState);
		}
        
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        	View rootView = inflater.inflate(R.layout.fragment_photo, container, false);
        	Bundle args = getArguments();
        	
        	MissionPhotoSlideActivity activity = (MissionPhotoSlideActivity)getActivity();
        	// Borrowing the activity's loader means all pages share one cache and one set of pause
        	// and exit flags.
        	_bitmap_loader = activity._bitmap_loader;
        	
        	final Toolbar toolbar = (Toolbar)activity.findViewById(R.id.photoSlideToolbar);
        	// Every new page view hides the shared toolbar, including neighbouring pages the pager
        	// prepares offscreen.
        	toolbar.setVisibility(View.GONE);
 
            // Get Photo caption
            final TextView caption = (TextView)rootView.findViewById(R.id.photoCaption);
            caption.setText(args.getString("CAPTION"));
            caption.setVisibility(View.GONE);
            
            // A single tap on the photo view toggles toolbar and caption
            _img_view = (TouchImageView)rootView.findViewById(R.id.photoView);
            
            _img_view.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
				@Override
				public boolean onSingleTapConfirmed(MotionEvent evt) {
					// The toolbar's visibility decides the direction. When it is hidden, toolbar
					// and caption appear, the caption only if its text is non-empty; when it is
					// shown, both are hidden.
					if (toolbar.getVisibility() == View.GONE) {
						toolbar.setVisibility(View.VISIBLE);
						if (caption.getText().length() > 0)
							caption.setVisibility(View.VISIBLE);
					}
					else {
						toolbar.setVisibility(View.GONE);
						caption.setVisibility(View.GONE);
					}	
					return true;
				}
				
				@Override
				public boolean onDoubleTap(MotionEvent evt) {
					// Double tap is not handled
					return false;
				}
				
				@Override
				public boolean onDoubleTapEvent(MotionEvent evt) {
					return false;
				}
            	
            });
            
            startImageLoading(args.getString("URL"));
            
            return rootView;
        }

        public void startImageLoading(final String url) {
        	Point screen_size = new Point();
        	// The screen's width and height are passed to loadBitmapFromUrl as the requested size
        	// of the decoded image.
        	screen_size.x = getActivity().getWindowManager().getDefaultDisplay().getWidth();
        	screen_size.y = getActivity().getWindowManager().getDefaultDisplay().getHeight();

            BitmapManager.BitmapUrlLoadTask task = _bitmap_loader.loadBitmapFromUrl(url, 
				_img_view, screen_size.x, screen_size.y);
        	// The listener, and with it the error overlay and the hiding of the progress bar, is
        	// attached only when the loader returns a task.
        	if (task != null) {
	            task.setOnBitmapReadyListener(new BitmapManager.BitmapLoadTask.OnBitmapReadyListener() {
					@Override
					public void onBitmapReady(ImageView v, boolean success) {
						if (!success) {
							final LayoutInflater inflater = (LayoutInflater)getActivity()
								.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
							final View error_view = inflater.inflate(R.layout.loading_error_view, 
										(ViewGroup)getView(), false);
									    	
							// Set the specified error message to the error text view
							TextView error_txt = (TextView)error_view.findViewById(R.id.errorMsg);
							error_txt.setText("Error loading image");
						
							// Define the callback for the "Retry button"
							Button retry_btn = (Button)error_view.findViewById(R.id.retryBtn);
							retry_btn.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									// Retry clears the current drawable, removes this overlay,
									// then reloads the same URL, which attaches a fresh listener
									// to the new task.
									_img_view.setImageDrawable(null);
									((ViewGroup)PhotoFragment.this.getView()).removeView(error_view);
									startImageLoading(url);
								}
							});
						
							// Add overlay error view
							((ViewGroup)PhotoFragment.this.getView()).addView(error_view);
						}

						// Remove the progress bar in every case
						PhotoFragment.this.getView().findViewById(R.id.photoLoading).setVisibility(
								View.GONE);
					}
	            });
        	}
        }
        
        @Override
        public void onDestroy() 
        {
            super.onDestroy();
        	if (_img_view != null) {
	       	 	// When the page fragment is destroyed, for instance after the pager discards an
	       	 	// offscreen page, any load still bound to this view is stopped and its drawable is
	       	 	// dropped.
	       	 	BitmapManager.cancelWork(_img_view);
	       	 	_img_view.setImageDrawable(null);
	       	 	Log.d(TAG, "Image destroyed");
        	}
        }
        
        @Override
        public void onPause() 
        {
            super.onPause();
            Log.d(TAG, "Image view pause");
        }
    }
    
	/**
	 * FragmentStatePagerAdapter can destroy pages that leave the screen and call getItem again
	 * later. Each page therefore takes its data only from its arguments.
	 */
	public static class PhotoPagerAdapter extends FragmentStatePagerAdapter {
		private final ArrayList<PhotoGallery.PhotoElement> _photos;
		
        public PhotoPagerAdapter(FragmentManager fm, ArrayList<PhotoGallery.PhotoElement> photos) {
            super(fm);
            _photos = photos;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = new PhotoFragment();
            Bundle args = new Bundle();
            args.putString("URL", _photos.get(position).url_large);
            args.putString("CAPTION", _photos.get(position).caption);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() {
            return _photos.size();
        }
    }
}
