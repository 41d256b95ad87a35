/*
 * Starts the app's main screen: loads the native library once for the class, gives the device a
 * random cloud id the first time none is stored, and wires the buttons. The mission, photos and
 * videos buttons swap a fragment into the main container, while the other four each start their
 * own activity.
 */
package it.mivador.android.esaersapp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.View;

import java.util.UUID;

/**
 * Launcher: a button for each section of the app and a container for the mission pages.
 */
public class ERSAppActivity extends ActionBarActivity {

	public static final String MISSION_PAGE = "file:///android_asset/html/mission.html";

	private NativeInterface.AndroidBaseInterface _base_interface;

	//Load the .so
	static
	{
	    // Runs once, when the class is loaded, so the library is in place before any instance of
	    // the activity runs.
	    System.loadLibrary("ERSApp");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ersapp);
		_base_interface = new NativeInterface.AndroidBaseInterface(this);

		// Every cloud request identifies this device by the id stored under UUID_cloud
		SharedPreferences settings = getSharedPreferences(UtilsActivity.CLOUD_SETTINGS, MODE_PRIVATE);
		// An empty string marks a missing id, so an id is written only on the first start and then
		// kept on every later one.
		if (settings.getString("UUID_cloud", "").isEmpty())
			UtilsActivity.getInstance().writeToSharedPref(this, UtilsActivity.CLOUD_SETTINGS, "UUID_cloud", UUID.randomUUID().toString());

		// One listener serves three buttons and picks the fragment by the clicked view's id; any
		// id other than photos or videos, here the mission button, shows the mission page.
		View.OnClickListener show_mission_section = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Fragment fragment;
				if (v.getId() == R.id.main_photos_btn)
					fragment = new MissionPhotoGalleryFragment();
				else if (v.getId() == R.id.main_videos_btn)
					fragment = new MissionVideoGalleryFragment();
				else
					fragment = WebContentFragment.newInstance(MISSION_PAGE);
				// replace drops the fragment shown before, so only one section is in the container
				// at a time.
				getSupportFragmentManager().beginTransaction().replace(R.id.main_container, fragment).commit();
			}
		};
		findViewById(R.id.main_mission_btn).setOnClickListener(show_mission_section);
		findViewById(R.id.main_photos_btn).setOnClickListener(show_mission_section);
		findViewById(R.id.main_videos_btn).setOnClickListener(show_mission_section);
		openOnClick(R.id.main_model3d_btn, Model3DActivity.class);
		openOnClick(R.id.main_tracking_btn, TrackingConfigActivity.class);
		openOnClick(R.id.main_data_btn, DataActivity.class);
		openOnClick(R.id.main_credits_btn, CreditsActivity.class);
	}

	private void openOnClick(int button_id, final Class<?> activity_class) {
		findViewById(button_id).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(ERSAppActivity.this, activity_class));
			}
		});
	}
}
