package it.mivador.android.esaersapp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;

import java.util.UUID;

/**
 * Launcher: a button for each section of the app and a container for the mission pages.
 */
public class ERSAppActivity extends ActionBarActivity {

	//Load the .so
	static
	{
	    System.loadLibrary("ERSApp");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ersapp);

		// Every cloud request identifies this device by the id stored under UUID_cloud
		SharedPreferences settings = getSharedPreferences(UtilsActivity.CLOUD_SETTINGS, MODE_PRIVATE);
		if (settings.getString("UUID_cloud", "").isEmpty())
			UtilsActivity.getInstance().writeToSharedPref(this, UtilsActivity.CLOUD_SETTINGS, "UUID_cloud", UUID.randomUUID().toString());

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
