/*
 * Shows a credits screen: the native library is loaded once when the class is first used, onCreate
 * fills a WebView with an HTML page packaged in the app assets and wires a button that closes the
 * screen, and the other lifecycle callbacks only log.
 */
package it.mivador.android.esaersapp;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

public class CreditsActivity extends Activity {
	
	 
	//Load the .so
	static
	{
	    // Runs once at class initialization, before any instance exists; if the library is
	    // missing, UnsatisfiedLinkError is thrown and the activity cannot start.
	    System.loadLibrary("ERSApp");
	}
    
    
    private static String TAG = "CreditsActivity";	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_credits);
		
		//set the html file to read
		// Get a reference to the WebView in the layout
		WebView web_view = (WebView) findViewById(R.id.creditsWebView);
		//  Load the HTML page from our application's assets folder
		String url = "file:///android_asset/html/credits.html";
		web_view.loadUrl(url);

	    Button ers_button = (Button) findViewById(R.id.credits_ers_btn);
		
	    // Listening to ERS button click
	    ers_button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Finishing returns to the activity below this one on the back stack.
				finish();							// exit activity
			}
		});
	
		
		Log.i(TAG, "Credits: onCreate end");	      
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.sam, menu);	    
	    // Returning true makes the inflated menu show.
	    return true;
	}
	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	}


	@Override
	protected void onPause() {
		super.onPause();
		Log.i(TAG, "Credits Node onPause");
	}
	
	
	
	@Override
	protected void onResume() {
		super.onResume();
		Log.i(TAG, "Credits Node onResume");
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.i(TAG, "Credits Node onDestroy");
		
	}



}
