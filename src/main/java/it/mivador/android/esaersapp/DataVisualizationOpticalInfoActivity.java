/*
 * Shows a fixed screen titled "ATSR" whose body is an HTML page bundled in the app's assets,
 * loaded into a WebView. A back button closes the activity. The static block loads the native
 * library "ERSApp" when the class first loads, so a missing library throws UnsatisfiedLinkError
 * before onCreate runs.
 */
package it.mivador.android.esaersapp;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

public class DataVisualizationOpticalInfoActivity extends Activity {

	private static String TAG  = "DataVisualizationOpticalInfoActivity";

	static {
		System.loadLibrary("ERSApp");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_data_visualization_optical_info);

		WebView web_view = (WebView)findViewById(R.id.datavisualizationoptInfoWebView);

		// The android_asset path reads from the APK's assets folder, so the page loads without
		// network access.
		String url = "file:///android_asset/html/LST.html";		
		TextView sat_name_text_v = (TextView)findViewById(R.id.datavisualizationopt_info_title_textv);

		sat_name_text_v.setText("ATSR");
		web_view.loadUrl(url);

		Button back_button = (Button)findViewById(R.id.datavisualizationopt_info_back_btn);
		back_button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The selected state only gives visual feedback before finish closes the activity.
				v.setSelected(true);
				finish();
			}
		});

		Log.i(TAG, "DataVisualizationOpticalInfo : onCreate end");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.sam, menu);
		return true;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.i(TAG, "DataVisualizationOpticalInfo onPause");
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.i(TAG, "DataVisualizationOpticalInfo onResume");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.i(TAG, "DataVisualizationOpticalInfo onDestroy");
	}
}
