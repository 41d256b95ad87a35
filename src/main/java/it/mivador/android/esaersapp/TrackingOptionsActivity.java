/*
 * Lets the user pick a navigation center from a list supplied by the caller and returns the choice
 * as the activity result. The launching intent supplies the center names, the current center's
 * name and its index, which marks the preselected dialog item. Tapping the button opens a
 * single-choice dialog; a selection updates the button text and sets RESULT_OK with the name and
 * index. The back button only finishes, so without a selection the result keeps its default.
 */
package it.mivador.android.esaersapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;

import java.util.ArrayList;

public class TrackingOptionsActivity extends Activity {

    private static String TAG = "TrackingOptionsActivity";

    AlertDialog _center_dialog;
    private int _center_dialog_checked;



    // Load the native library
    static {
        // Runs when the class is first loaded; if the ERSApp native library cannot be found, an
        // UnsatisfiedLinkError is thrown before any activity code runs.
        System.loadLibrary("ERSApp");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tracking_options);

        Intent intent = getIntent();
        // The center list extra must be present, since toArray is called on it below; the index
        // defaults to 0 when its extra is absent.
        final ArrayList<String> navigation_center_list = intent.getStringArrayListExtra("navigation_center_obj");
        final String current_center_object = intent.getStringExtra("current_center_object");
        _center_dialog_checked = intent.getIntExtra("current_center_id", 0);

        // Navigation button
        final Button center_navigation_btn = (Button) findViewById(R.id.center_nav_btn);
        center_navigation_btn.setText(current_center_object);

        // Dialog box for navigation center selection
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setSingleChoiceItems(navigation_center_list.toArray(new String[navigation_center_list.size()]),
                _center_dialog_checked,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        center_navigation_btn.setText(navigation_center_list.get(item));
                        // Each choice overwrites the pending result, so only the last selection
                        // made before finishing is returned.
                        _center_dialog_checked = item;

                        Intent tracking_i = new Intent();
                        tracking_i.putExtra("center_object", center_navigation_btn.getText());
                        tracking_i.putExtra("center_id", _center_dialog_checked);
                        setResult(RESULT_OK, tracking_i);

                        // _center_dialog is assigned after this listener is built, but a choice
                        // can only be made once the button has shown the dialog, so it is set by
                        // then.
                        _center_dialog.dismiss();
                    }
                }
        );

        _center_dialog = builder.create();
        center_navigation_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _center_dialog.show();
            }
        });

        // Back button
        Button tracking_opt_back_button = (Button) findViewById(R.id.tracking_opt_back_btn);
        tracking_opt_back_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Log.i(TAG, "Tracking Options back btn " + _center_dialog_checked);
                v.setSelected(true);
                finish();
            }

        });


        Log.i(TAG, "Tracking Options: onCreate end");
    }




    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.sam, menu);

        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }


    @Override
    protected void onPause() {
        super.onPause();
        Log.i(TAG, "Tracking onPause");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "Tracking onResume");
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        Log.i(TAG, "Tracking onDestroy");
    }


}
