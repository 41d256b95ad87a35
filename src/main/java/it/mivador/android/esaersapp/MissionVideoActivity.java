/*
 * Plays the video named by the VIDEO_URL intent extra full screen in a VideoView with a
 * MediaController, and navigates up when playback completes. Playback starts in onPrepared, which
 * also hides the action bar and the loading indicator. Touching the video shows or hides the
 * action bar; each time the bar is shown, a delayed message to ActionBarVisibiltyHandler hides it
 * again after 3 seconds.
 */
package it.mivador.android.esaersapp;

import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

import java.lang.ref.WeakReference;

public class MissionVideoActivity extends ActionBarActivity 
	implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, View.OnTouchListener
{
	private final String TAG = "MissionVideoActivity";
    private MediaController _media_controller;
    private String _video_url; 
    
    /**
     * The delayed-hide handler holds the activity only through a WeakReference, so a message still
     * queued after the activity is gone does nothing.
     */
    private ActionBarVisibiltyHandler _handler = new ActionBarVisibiltyHandler(this);
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	// Fullscreen mode
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_video);
        
		// Sets the Support Action Bar
		Toolbar toolbar = (Toolbar)findViewById(R.id.videoToolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        ActionBar action_bar = getSupportActionBar();
        action_bar.setDisplayHomeAsUpEnabled(true);
        
        _video_url = getIntent().getStringExtra("VIDEO_URL");
        
        VideoView video_view = (VideoView)findViewById(R.id.videoView);
        
        //Create media controller
        _media_controller = new MediaController(this);
        _media_controller.setAnchorView(video_view.getRootView());
        
        // Set media and media controller
        video_view.setMediaController(_media_controller);
        video_view.setVideoURI(Uri.parse(_video_url));
        video_view.requestFocus();
        video_view.setOnCompletionListener(this);
        video_view.setOnPreparedListener(this);
        video_view.setOnTouchListener(this);
    }

    // Start playback once the video is ready
    @Override
    public void onPrepared(MediaPlayer mp) {
    	// Hide action bar
    	ActionBar action_bar = getSupportActionBar();
    	// The bar is hidden here rather than in onCreate, so it stays visible while the video is
    	// still loading.
    	action_bar.hide();
    	mp.start();
    	findViewById(R.id.videoLoading).setVisibility(View.GONE);
    }
    
    @Override
    public void onCompletion(MediaPlayer mp) {
    	// Finishing playback leaves the screen the same way the Up button does.
    	NavUtils.navigateUpFromSameTask(this);
    }
    
    // Toggle the Action bar on touch
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only the press toggles the bar. The release is forwarded to performClick so click
		// handling and accessibility services still see a click.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			ActionBar action_bar = getSupportActionBar();	
			
			if (!action_bar.isShowing()) {
				action_bar.show();
				
				// Hide it after 3 seconds
				_handler.sendMessageDelayed(Message.obtain(), 3000);
			}
			else {
				action_bar.hide();
			}
		}
		else if(event.getAction() == MotionEvent.ACTION_UP)
		{
			v.performClick();
		}
		
		// Returning false leaves the event to the VideoView's own touch handling, which can show
		// its MediaController.
		return false;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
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
    
    @Override
    public void onPause() {
    	super.onPause();
    	
    	VideoView video_view = (VideoView)findViewById(R.id.videoView);
    	// Pausing here and resuming in onResume keeps playback from running while the activity is
    	// in the background.
    	video_view.pause();
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	
    	VideoView video_view = (VideoView)findViewById(R.id.videoView);
    	video_view.resume();
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	Log.i(TAG, "onDestroy");
    }
    
    //<editor-fold desc="ActionBarVisibiltyHandler Class">
    private static class ActionBarVisibiltyHandler extends Handler {
        
        private final WeakReference<ActionBarActivity> _activity; 

        ActionBarVisibiltyHandler(ActionBarActivity activity) { 
        	_activity = new WeakReference<ActionBarActivity>(activity); 
        }

        @Override
        public void handleMessage(Message msg) {
            // The hide is skipped once the activity has been collected.
            if( _activity.get() != null ) {
                ActionBar action_bar = _activity.get().getSupportActionBar();
                action_bar.hide();
            }
        }
    }
	//</editor-fold>
}
