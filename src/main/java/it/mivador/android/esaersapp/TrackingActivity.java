/*
 * Runs the satellite tracking screen. A native library is loaded when the class loads. onCreate
 * configures a native tracking controller with the satellite and start time taken from the
 * launching intent, then binds it to the GL scene view. Buttons and the seek bar pass user actions
 * to that controller: time scale, previous or next station, and navigation center.
 * updateTrackingLabels is the public way in for position updates and formats latitude, longitude,
 * azimuth, elevation, station and a Julian-date time onto labels on the UI thread. The committed
 * time factor lives in a field so onResume can send it again, and a one-shot layout listener, also
 * registered again on configuration change, picks short or long captions.
 */
package it.mivador.android.esaersapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import it.mivador.android.sam.SceneGLSurfaceView;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class TrackingActivity extends Activity {

    // load native libraries
    static {
        // Runs once when the class is first loaded, before any instance exists, so code in the
        // ERSApp library is available before onCreate constructs the controller.
        System.loadLibrary("ERSApp");
    }

    private static String TAG = "TrackingActivity";
    private TextView _tracking_elevation_label;
    private TextView _tracking_azimuth_label;
    private TextView _tracking_texView;
    private TextView _tracking_latitude_label;
    private TextView _tracking_longitude_label;
    private TextView _tracking_station_label;
    private TextView _tracking_sim_time_label;
    private SeekBar _tracking_seekBar;
    /**
     * Last committed simulation speed. It is written only when a drag on the seek bar ends or
     * reset is pressed, and onResume sends it to the controller again.
     */
    private double _time_scale_factor = 1.0;
    private SceneGLSurfaceView _gl_surface;
    private String _active_satellite;
    private NativeInterface.AndroidTrackingInterface _tracking_controller;
    /**
     * Name and list index of the chosen navigation center. They start as "Earth" and 0, which
     * match the first entry createOptionsDialog builds, so that entry is checked the first time
     * the dialog opens.
     */
    private String _current_center_obj = "Earth";
    private int _current_center_id = 0;
    // screen dimensions
    int _screen_width;
    int _screen_height;
    /**
     * Body of the most recently built options dialog, kept so onConfigurationChanged can resize
     * it. It stays null until the dialog is first opened.
     */
    LinearLayout _layout_dialog_title;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tracking);

        _gl_surface = (SceneGLSurfaceView) findViewById(R.id.tracking_scene_view);

        // Display size in pixels at creation. Only the height is read later, to size the options
        // dialog body.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        _screen_height = size.y;
        _screen_width = size.x;


        // With no picker_date extra the start time is epoch millisecond 0, read in the device's
        // time zone.
        long picker_date = 0;
        // obtain the active satellite
        Intent intent = getIntent();
        _active_satellite = "ERS1";
        if (intent != null)
        {
            _active_satellite = intent.getStringExtra("active_sat");
            picker_date  = intent.getLongExtra("picker_date", 0);
        }
        Calendar start_cal = Calendar.getInstance();
        start_cal.setTimeInMillis(picker_date);
        Log.i(TAG, "Tracking: creating controller");
        _tracking_controller = new NativeInterface.AndroidTrackingInterface(this);
        _tracking_controller.setCurrentSceneController("Tracking");
        // Calendar.MONTH counts from 0, so the start-time call below adds 1 to pass months 1 to
        // 12, and it always sends 0 seconds. The controller gets its scene controller, satellite
        // and start time before setSceneView attaches it to the view.
        _tracking_controller.setTrackingSceneControllerActiveSatellite(_active_satellite);
        // set the simulation start time from the picked date
        _tracking_controller.setTrackingSceneControllerStartSimulationTime(start_cal.get(Calendar.YEAR), start_cal.get(Calendar.MONTH)+1, start_cal.get(Calendar.DAY_OF_MONTH), start_cal.get(Calendar.HOUR_OF_DAY), start_cal.get(Calendar.MINUTE), 0);


        Log.i(TAG, "Tracking: init scene");
        _tracking_controller.setSceneView(_gl_surface.getSceneView());
        TextView satellite_name = (TextView) findViewById(R.id.tracking_sat_name_label);
        // display the active satellite name
        satellite_name.setText(_active_satellite);

        _tracking_latitude_label  = (TextView) findViewById(R.id.tracking_latitude_label);
        _tracking_longitude_label  = (TextView) findViewById(R.id.tracking_longitude_label);
        _tracking_azimuth_label = (TextView) findViewById(R.id.tracking_azimuth_label);
        _tracking_elevation_label = (TextView) findViewById(R.id.tracking_elevation_label);
        _tracking_station_label = (TextView) findViewById(R.id.tracking_station_label);
        // The station name is drawn in RGB(250, 0, 150), unlike the other readouts.
        _tracking_station_label.setTextColor(Color.rgb(250, 0, 150));
        _tracking_sim_time_label = (TextView) findViewById(R.id.tracking_sim_time_label);

        final Button tracking_back_button = (Button) findViewById(R.id.tracking_back_btn);
        tracking_back_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG,"Tracking back btn");
                v.setSelected(true);
                TrackingActivity.this.finish();
            }
        });

        // define text label in front of seek bar
        _tracking_texView = (TextView) findViewById(R.id.tracking_seek_label);

        _tracking_seekBar = (SeekBar) findViewById(R.id.tracking_seek_bar);
        // Progress 1010 encodes a factor of 1.0 (see convertSeekProgressToIntValue), and the label
        // is set to match.
        _tracking_seekBar.setProgress(convertSeekProgressToIntValue(1.0f));
        _tracking_texView.setText("Time: 1.00x");
        _tracking_seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            // set text label while seeking, without updating the model
            @Override
            public void onProgressChanged(SeekBar seek_bar, int progress, boolean from_user) {
                // This also fires for setProgress calls made in code, such as the reset button, so
                // the label always follows the bar.
                float seek_progress_f = convertSeekProgressToFloatValue(progress);
                String seek_progress = String.format("%.2f", seek_progress_f);
                _tracking_texView.setText("Time: " + seek_progress + "x");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seek_bar) {

            }

            // set the value of the time factor
            @Override
            public void onStopTrackingTouch(SeekBar seek_bar) {
                // Only the value at release is committed, so the simulation keeps its old speed
                // while the thumb is being dragged.
                _time_scale_factor = convertSeekProgressToFloatValue(seek_bar.getProgress());
                _tracking_controller.setTrackingSceneControllerTrackingTimeScaleFactor(_time_scale_factor);
            }
        });

        ImageButton reset_btn = (ImageButton) findViewById(R.id.tracking_seek_btn);
        reset_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setProgress(1010) triggers onProgressChanged, which rewrites the label to 1.00x.
                // The factor is sent to the controller here because onStopTrackingTouch only runs
                // for touch drags, not for changes made in code.
                int seek_progress_i = convertSeekProgressToIntValue(1.0f);
                _tracking_seekBar.setProgress(seek_progress_i);
                _tracking_controller.setTrackingSceneControllerTrackingTimeScaleFactor(1.0);
                _time_scale_factor = 1.0;
            }
        });

        // define button to go to previous station
        ImageButton sim_prev_btn = (ImageButton) findViewById(R.id.tracking_sim_prev_btn);
        sim_prev_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Station stepping is held inside the controller. The activity keeps no station
                // index, and the station label changes only when updateTrackingLabels is next
                // called.
                _tracking_controller.setTrackingSceneControllerPreviousStationActive();
            }
        });

        // define button to go to next station
        ImageButton sim_next_btn = (ImageButton) findViewById(R.id.tracking_sim_next_btn);
        sim_next_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _tracking_controller.setTrackingSceneControllerNextStationActive();
            }
        });


        final Button tracking_next_btn = (Button) findViewById(R.id.tracking_next_btn);
        tracking_next_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG,"Tracking options btn");

                // A new dialog is built on every press, so the station list is read from the
                // controller again and the last chosen center is checked again.
                final AlertDialog center_alert_dialog = createOptionsDialog();

                // style the positive button and the dialog background
                center_alert_dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {

                        // AlertDialog creates its buttons when it is shown, which is why the
                        // styling is done in the show listener and not right after create.
                        Button positiveButton = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
                        Drawable positiveButtonDrawable = getResources().getDrawable(R.drawable.item_color_black);

                        // setBackground exists from API 16, and older versions need the deprecated
                        // setBackgroundDrawable.
                        if (Build.VERSION.SDK_INT >= 16) {
                            positiveButton.setBackground(positiveButtonDrawable);
                        }
                        else {
                            positiveButton.setBackgroundDrawable(positiveButtonDrawable);
                        }
                        int text_color = getResources().getColor(R.color.button_text_white);
                        positiveButton.setTextColor(text_color);
                        positiveButton.invalidate();
                        center_alert_dialog.getWindow().setBackgroundDrawableResource(R.drawable.black_bg);
                    }
                });
                center_alert_dialog.show();

            }
        });

        // The listener waits for a layout pass so the TextView line counts are known. Before
        // layout, getLineCount reports 0 and could never detect wrapping.
        final View view_bottom_view = findViewById(R.id.layoutTrackingBottomCentral);
        ViewTreeObserver view_tree_observer = view_bottom_view.getViewTreeObserver();
        view_tree_observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                LinearLayout layout_latlon_text = (LinearLayout) findViewById(R.id.trackingLatLonText);
                LinearLayout layout_latlon_label =  (LinearLayout) findViewById(R.id.trackingLatLonLabel);
                LinearLayout layout_aziele_text = (LinearLayout) findViewById(R.id.trackingAziEleText);
                LinearLayout layout_aziele_label =  (LinearLayout) findViewById(R.id.trackingAziEleLabel);

                LinearLayout.LayoutParams layout_params_50 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.50f);
                LinearLayout.LayoutParams layout_params_30 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.30f);
                LinearLayout.LayoutParams layout_params_70 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.70f);
                TextView tracking_lat_text = (TextView) findViewById(R.id.tracking_latitude_text);
                TextView tracking_lon_text = (TextView) findViewById(R.id.tracking_longitude_text);
                TextView tracking_azi_text = (TextView) findViewById(R.id.tracking_azimuth_text);
                TextView tracking_ele_text = (TextView) findViewById(R.id.tracking_elevation_text);

                // If either full caption wraps onto a second line, all four captions are shortened
                // and the caption layouts get weight 0.30 against 0.70 for the value layouts.
                // Otherwise the full captions are used with 0.50 each. Width 0 lets the weights
                // divide the row.
                if (tracking_lat_text.getLineCount() > 1 || tracking_lon_text.getLineCount() > 1) {
                    tracking_lat_text.setText("Lat:");
                    tracking_lon_text.setText("Lon:");
                    tracking_azi_text.setText("Az:");
                    tracking_ele_text.setText("El:");

                    layout_latlon_text.setLayoutParams(layout_params_30);
                    layout_latlon_label.setLayoutParams(layout_params_70);
                    layout_aziele_text.setLayoutParams(layout_params_30);
                    layout_aziele_label.setLayoutParams(layout_params_70);
                }
                else {
                    tracking_lat_text.setText("Latitude: ");
                    tracking_lon_text.setText("Longitude: ");
                    tracking_azi_text.setText("Azimuth: ");
                    tracking_ele_text.setText("Elevation: ");

                    layout_latlon_text.setLayoutParams(layout_params_50);
                    layout_latlon_label.setLayoutParams(layout_params_50);
                    layout_aziele_text.setLayoutParams(layout_params_50);
                    layout_aziele_label.setLayoutParams(layout_params_50);
                }
                // The listener removes itself after one run so the caption choice is made once per
                // registration. removeGlobalOnLayoutListener is the name this call has before API
                // 16.
                if (Build.VERSION.SDK_INT < 16) {
                    view_bottom_view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                else {view_bottom_view.getViewTreeObserver().removeOnGlobalLayoutListener(this);}
            }
        });


        // First-run notes, until "do not show" leaves its marker file
        if (!howToFileExist(this))
            showHowToFile();

        Log.i(TAG,"Tracking: onCreate end");

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.sam, menu);
        // Returning true lets the inflated menu be displayed.
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        // The screen size is read again because rotation swaps width and height.
        super.onConfigurationChanged(newConfig);
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        _screen_height = size.y;
        _screen_width = size.x;

        // Null until createOptionsDialog has run once. After that the stored body is set to 44% of
        // the new height, for example 844 px on a 1920 px tall screen.
        if (_layout_dialog_title != null) {
            LinearLayout.LayoutParams params =  (LinearLayout.LayoutParams) _layout_dialog_title.getLayoutParams();
            params.height = (int) (_screen_height * 0.44);
        }

    // A fresh one-shot listener repeats the caption choice made in onCreate, since the new width
    // may make the captions wrap or fit differently.
    final View view_bottom_view = findViewById(R.id.layoutTrackingBottomCentral);
    ViewTreeObserver view_tree_observer = view_bottom_view.getViewTreeObserver();
    view_tree_observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                LinearLayout layout_latlon_text = (LinearLayout) findViewById(R.id.trackingLatLonText);
                LinearLayout layout_latlon_label =  (LinearLayout) findViewById(R.id.trackingLatLonLabel);
                LinearLayout layout_aziele_text = (LinearLayout) findViewById(R.id.trackingAziEleText);
                LinearLayout layout_aziele_label =  (LinearLayout) findViewById(R.id.trackingAziEleLabel);

                LinearLayout.LayoutParams layout_params_50 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.50f);
                LinearLayout.LayoutParams layout_params_30 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.30f);
                LinearLayout.LayoutParams layout_params_70 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.70f);
                TextView tracking_lat_text = (TextView) findViewById(R.id.tracking_latitude_text);
                TextView tracking_lon_text = (TextView) findViewById(R.id.tracking_longitude_text);
                TextView tracking_azi_text = (TextView) findViewById(R.id.tracking_azimuth_text);
                TextView tracking_ele_text = (TextView) findViewById(R.id.tracking_elevation_text);

                if (tracking_lat_text.getLineCount() > 1 || tracking_lon_text.getLineCount() > 1) {
                    tracking_lat_text.setText("Lat:");
                    tracking_lon_text.setText("Lon:");
                    tracking_azi_text.setText("Az:");
                    tracking_ele_text.setText("El:");

                    layout_latlon_text.setLayoutParams(layout_params_30);
                    layout_latlon_label.setLayoutParams(layout_params_70);
                    layout_aziele_text.setLayoutParams(layout_params_30);
                    layout_aziele_label.setLayoutParams(layout_params_70);
                }
                else {
                    tracking_lat_text.setText("Latitude: ");
                    tracking_lon_text.setText("Longitude: ");
                    tracking_azi_text.setText("Azimuth: ");
                    tracking_ele_text.setText("Elevation: ");

                    layout_latlon_text.setLayoutParams(layout_params_50);
                    layout_latlon_label.setLayoutParams(layout_params_50);
                    layout_aziele_text.setLayoutParams(layout_params_50);
                    layout_aziele_label.setLayoutParams(layout_params_50);
                }
                if (Build.VERSION.SDK_INT < 16) {
                    view_bottom_view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                else {view_bottom_view.getViewTreeObserver().removeOnGlobalLayoutListener(this);}
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i(TAG,"Tracking onPause");
        // Pauses the GL surface together with the activity. onResume undoes this.
        _gl_surface.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG,"Tracking onResume (" + _time_scale_factor);
        _gl_surface.onResume();
        // restore the time scale factor value on the render thread
        _gl_surface.queueEvent(new Runnable() {
            @Override
            public void run() {
                _tracking_controller.setTrackingSceneControllerTrackingTimeScaleFactor(_time_scale_factor);
            }
        });
        // Clears the options button's selected state each time the screen resumes.
        Button tracking_next_button = (Button) findViewById(R.id.tracking_next_btn);
        tracking_next_button.setSelected(false);


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(TAG,"Tracking onDestroy");

    }

    /**
     * Inverse of convertSeekProgressToIntValue, since progress counts tenths above -100. For
     * example, 1010 gives 1.0, 1025 gives 2.5, 985 gives -1.5 and 0 gives -100.
     */
    private float convertSeekProgressToFloatValue(int progress_i) {
        float value = ((float) progress_i) / 10 - 100;
        return value;
    }

    /**
     * Maps a factor to progress as (f + 100) * 10. The int cast truncates, so 1.0 gives 1010 while
     * 0.37 gives 1003.7 and then 1003, which reads back as about 0.3.
     */
    private int convertSeekProgressToIntValue(float progress_f) {
        float value = (progress_f + 100) * 10;
        return (int) value;
    }

    /**
     * May be called from any thread. runOnUiThread runs the update at once if already on the UI
     * thread and posts it otherwise. The parameters are final so the Runnable can capture them.
     */
    public void updateTrackingLabels(final double latitude, final double longitude, final double azimuth, final double elevation, final String station_name, final double simulation_time) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _tracking_latitude_label.setText(getLatitudeString(latitude));
                _tracking_longitude_label.setText(getLongitudeString(longitude));
                _tracking_azimuth_label.setText(getAzimuthString(azimuth));
                // Elevation is printed as given, with two decimals and a degree sign and no
                // wrapping into a range.
                String elevation_str = String.format(" %.2f\u00b0", elevation);
                _tracking_elevation_label.setText(elevation_str);
                _tracking_station_label.setText(station_name);
                String jdate_str = getDateStringFromJulianDate(simulation_time);
                _tracking_sim_time_label.setText(jdate_str);
            }
        });
    }

    // convert a julian date to a formatted calendar date
    private String getDateStringFromJulianDate(double jd) {

        // Turns a Julian date into Calendar fields, then formats them. Julian days start at noon,
        // and the steps below rebuild day, month and year from the day number.
        Date date;
        date=new Date();

        // Adding 0.5 moves the day boundary from noon to midnight. Z is the whole day number and F
        // the part of the day elapsed; jd 2451545.0 gives Z 2451545 and F 0.5.
        double Z = Math.floor(jd + 0.5);

        double F = jd + 0.5 - Z;

        double A = Z;

        // Day numbers at or above 2299161 get the century leap-year correction through alpha. For
        // Z 2451545, alpha is 15 and A = 2451545 + 1 + 15 - 3 = 2451558.
        if (Z >= 2299161) {
            double alpha = Math.floor((Z - 1867216.25) / 36524.25);

            A = Z + 1 + alpha - Math.floor(alpha / 4);
        }

        // With B = 2453082 the example gives C = 6715, D = 2452653 and E = floor(429 / 30.6001) =
        // 14. d is the day of month plus F, here 1.5.
        double B = A + 1524;

        double C = Math.floor((B - 122.1) / 365.25);

        double D = Math.floor(365.25 * C);

        double E = Math.floor((B - D) / 30.6001);

        double d = B - D - Math.floor(30.6001 * E) + F;

        Calendar cal = new GregorianCalendar();
        // Fields are overwritten on a calendar set to the current time. Milliseconds stay those of
        // now, but the output format does not show them.
        cal.setTime(date);
        // A 31-day month while the day is worked out, so no day number rolls into the next month.
        cal.set(Calendar.MONTH, Calendar.JANUARY);

        cal.set(Calendar.DAY_OF_MONTH, (int) d);
        double dd = d - cal.get(Calendar.DAY_OF_MONTH);
        // The fraction of d becomes hours, minutes and seconds, each truncated rather than
        // rounded: d = 1.5 gives hour 12, minute 0 and second 0.
        double Hours = (d - cal.get(Calendar.DAY_OF_MONTH)) * 24;
        cal.set(Calendar.HOUR_OF_DAY, (int) Hours);
        cal.set(Calendar.MINUTE, (int) ((Hours - cal.get(Calendar.HOUR_OF_DAY)) * 60));
        double hd = 24 * dd - cal.get(Calendar.HOUR_OF_DAY);
        double Minutes = 60 * hd - cal.get(Calendar.MINUTE);
        int seconds = (int) (60 * Minutes);
        cal.set(Calendar.SECOND, seconds);



        double m;

        // An E of 14 or 15 means January or February (m = 1 or 2), and smaller E values give March
        // to December. The example's E of 14 gives m = 1, which is Calendar month 0.
        if (E < 13.5) {
            m = E - 1;
        } else {
            m = E - 13;
        }

        cal.set(Calendar.MONTH, (int) m - 1);

        // January and February belong to the next year's count, hence C - 4715 rather than C -
        // 4716. The example gives 6715 - 4715 = 2000, so it prints Jan 01, 2000, 12:00:00 PM.
        if (m > 2.5) {
            cal.set(Calendar.YEAR, (int) (C - 4716));
        } else {
            cal.set(Calendar.YEAR, (int) (C - 4715));
        }


        //Now we have the Calendar's fields set correctly

        SimpleDateFormat sdf;
        // Uses a 12-hour clock with an AM/PM marker, and month names follow the default locale.
        // The Calendar and the formatter share the default time zone, so the fields set above are
        // printed as they are.
        sdf = new SimpleDateFormat("MMM dd, yyyy, hh:mm:ss aa");
        return sdf.format(cal.getTime());
    }





    /**
     * Wraps the longitude by whole turns into -180 to 180 and prints its magnitude, with W for
     * negative values and E otherwise. For example, 190 becomes -170 and shows as 170.00° W, and 0
     * shows as E.
     */
    private String getLongitudeString(double longitude)
    {
        double lon = longitude;
        while (lon > 180.0)
        {
            lon -= 360.0;
        }
        while (lon < -180.0)
        {
            lon += 360.0;
        }
        String longitude_suffix;
        if (lon < 0){ longitude_suffix = "W";}
        else {longitude_suffix = "E";}
        String longitude_str = String.format(" %.2f\u00b0 %s", Math.abs(lon), longitude_suffix);
        return longitude_str;
    }

    /**
     * Steps of 180 bring the latitude into -90 to 90. For example, 100 becomes -80 and shows as
     * 80.00° S, and zero and positive values get N.
     */
    private String getLatitudeString(double latitude)
    {
        double lat = latitude;
        while (lat > 90.0)
        {
            lat -= 180.0;
        }
        while (lat < -90.0)
        {
            lat += 180.0;
        }
        String latitude_suffix;
        if (lat < 0){ latitude_suffix = "S";}
        else {latitude_suffix = "N";}
        String latitude_str = String.format(" %.2f\u00b0 %s", Math.abs(lat), latitude_suffix);
        return latitude_str;
    }

    /**
     * Picks one of eight 45-degree compass sectors, each centred on its point: 100 gives E and 350
     * gives N. Values below 0, or at 360 and above, match no branch and keep the default N, and
     * the number itself is printed unwrapped.
     */
    private String getAzimuthString (double azimuth)
    {
        String azimuth_suffix = "N";
        if (azimuth >= 0.0 && azimuth < 22.5){azimuth_suffix = "N";}
        else if (azimuth >= 22.5 && azimuth < 67.5){azimuth_suffix = "NE";}
        else if (azimuth >= 67.5 && azimuth < 112.5){azimuth_suffix = "E";}
        else if (azimuth >= 112.5 && azimuth < 157.5){azimuth_suffix = "SE";}
        else if (azimuth >= 157.5 && azimuth < 202.5){azimuth_suffix = "S";}
        else if (azimuth >= 202.5 && azimuth < 247.5){azimuth_suffix = "SW";}
        else if (azimuth >= 247.5 && azimuth < 292.5){azimuth_suffix = "W";}
        else if (azimuth >= 292.5 && azimuth < 337.5){azimuth_suffix = "NW";}
        else if (azimuth >= 337.5 && azimuth < 360.0){azimuth_suffix = "N";}
        String azimuth_str = String.format(" %.2f\u00b0 %s", azimuth, azimuth_suffix);
       return azimuth_str;
    }


    // check if the txt file with info has already been shown
    private boolean howToFileExist(Context context)
    {
        // Looks for the marker by exact name in the app cache directory. A missing cache
        // directory, or one that is not a directory, counts as no marker, so the notes are shown.
        // The system may clear the cache, and then the notes appear again.
        boolean file_exists = false;
        File cacheDir = context.getCacheDir();
        if (cacheDir != null && cacheDir.isDirectory())
        {

            FilenameFilter howtoFilter = new FilenameFilter()
            {
                @Override
                public boolean accept(File dir, String name) {
                    return name.contentEquals("tracking_howto.txt");
                }
            };

            // list returns only the names the filter accepts, so any non-empty result means the
            // marker exists.
            String[] fileNames = cacheDir.list(howtoFilter);

            if (fileNames.length != 0) {

                file_exists = true;
            }
        }
        return file_exists;

    }

    // show a txt file with usage info
    private void showHowToFile()
    {
        // A touch that no view inside the dialog handles dismisses it without writing the marker,
        // so the notes return on the next launch. Only the button below stops them.
        final Dialog dialog = new Dialog(this, R.style.TransparentTheme){
            //dismiss dialog when touching screen
            @Override
            public boolean onTouchEvent(MotionEvent event){
                dismiss();
                return true;
            }
        };
        dialog.setContentView(R.layout.dialog_trackinghowto);
        TextView dialog_title = (TextView) dialog.findViewById(R.id.howto_title);
        dialog_title.setText("NOTES");
        TextView dialog_text = (TextView) dialog.findViewById(R.id.howto_text_view);
        dialog_text.setText("- swipe/pinch to rotate/zoom the scene\n\n- triple touch to reset");
        RelativeLayout tracking_dialog_how_to = (RelativeLayout) dialog.findViewById(R.id.tracking_dialog_how_to);
        // An alpha of 140 out of 255 leaves the notes background partly see-through over the
        // scene.
        tracking_dialog_how_to.getBackground().setAlpha(140);
        Button howto_dismiss_button = (Button) dialog.findViewById(R.id.howto_dismiss_btn);
        howto_dismiss_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG,"Tracking: do not show clicked");

                // create a marker file so the notes are not shown again
                File cacheDir = v.getContext().getCacheDir();
                File howtoFile = new File(cacheDir, "tracking_howto.txt");
                try {
                    // createNewFile returns false if the file already exists. An IOException is
                    // ignored, and in that case no marker exists, so the notes show again next
                    // time even though the log below still runs.
                    howtoFile.createNewFile();
                } catch (IOException e) {
                }
                Log.i(TAG,"Tracking Howto file created");

                dialog.dismiss();
            }
        });


        dialog.show();
    }


    // create a dialog with user options
    public AlertDialog createOptionsDialog()
    {
        // set the possible items for change of observer
        final List<String> navigation_center_list = new ArrayList<String>();
        // Index 0 is Earth, index 1 the active satellite, then one entry per station in controller
        // order. Each radio button's id is its index, which the check listener uses to map back to
        // a name.
        navigation_center_list.add("Earth");
        navigation_center_list.add(_active_satellite);
        // The controller reports the station count as a long, so the loop and the name lookup use
        // long indices.
        long number_of_stations = _tracking_controller.getTrackingSceneControllerNumberOfStations();
        for (long n=0; n<number_of_stations; ++n) {
            navigation_center_list.add(_tracking_controller.getTrackingSceneControllerStationName(n));
        }

        // initialize the dialog item
        AlertDialog.Builder builder = new AlertDialog.Builder(TrackingActivity.this);

        // define the view for the dialog title
        LinearLayout layout_title = new LinearLayout(builder.getContext());


        // inflate with a non-null root attaches the layout and returns that root, so this value is
        // the wrapper layout_title. The inner views are found through it.
        LinearLayout visualization_dialog_title = (LinearLayout)  getLayoutInflater().inflate(R.layout.tracking_station_dialog, layout_title);

        // set the custom title
        builder.setCustomTitle(visualization_dialog_title);

        _layout_dialog_title = (LinearLayout) visualization_dialog_title.findViewById(R.id.layoutTrackingStationDialog);
        LinearLayout.LayoutParams params =  (LinearLayout.LayoutParams) _layout_dialog_title.getLayoutParams();
        // The body height is fixed at 44% of the screen height, for example 844 px on a 1920 px
        // screen. onConfigurationChanged recomputes it through _layout_dialog_title.
        params.height = (int) (_screen_height * 0.44);

        // define the radio slider layout
        RadioButton[] rb = new RadioButton[navigation_center_list.size()];
        // A vertical group keeps only one of its RadioButton children checked at a time.
        RadioGroup radio_group = new RadioGroup(this);
        radio_group.setOrientation(RadioGroup.VERTICAL);

        int widget_id = 0;
        // allows to resize parameter when using pixel as dimension
        final float scale = getResources().getDisplayMetrics().density;
        // define margins value
        int margin = (int) (5 * scale);

        // Children alternate: a 1 px line at index 0, then button i at index 2i + 1 and its line
        // at 2i + 2, so 4 entries give 9 children. All lines share line_layoutParams, whose 5 dp
        // side margins are 10 px at density 2.
        View line_view = new View(this);
        LinearLayout.LayoutParams line_layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 1);
        line_layoutParams.setMargins(margin, 0, margin, 0);
        line_view.setLayoutParams(line_layoutParams);
        line_view.setBackgroundColor(Color.parseColor("#4e4e4e"));
        radio_group.addView(line_view, widget_id, line_layoutParams);
        widget_id++;

        // fill the list with possible choices
        for(int i=0;i<navigation_center_list.size();i++){
            rb[i]  = new RadioButton(this);
            rb[i].setTextColor(Color.parseColor("#ffffff"));
            rb[i].setBackgroundColor(Color.parseColor("#000000"));
            // Looks up the platform's dark holo radio drawable by name in the system resources at
            // runtime.
            int id = Resources.getSystem().getIdentifier("btn_radio_holo_dark", "drawable", "android");
            rb[i].setButtonDrawable(id);
            rb[i].setText(navigation_center_list.get(i));
            rb[i].setTextSize(16);
            rb[i].setId(i);
            // define layout parameters for margins
            LinearLayout.LayoutParams layoutParams = new RadioGroup.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(margin, margin, margin, margin);

            // The button is checked before its listener is attached, so restoring the previous
            // choice does not send the navigation center to the controller again.
            if (i==_current_center_id)
                rb[i].setChecked(true);

            radio_group.addView(rb[i], widget_id, layoutParams);

            View line_v = new View(this);
            line_v.setLayoutParams(line_layoutParams);
            line_v.setBackgroundColor(Color.parseColor("#4e4e4e"));
            radio_group.addView(line_v, widget_id + 1, line_layoutParams);

            widget_id +=2;

            rb[i].setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // If the radiobutton that has changed in check state is now checked...
                    if (isChecked)
                    {
                        // Get the id of the corresponding radio button
                        _current_center_id = buttonView.getId();
                        _current_center_obj = navigation_center_list.get(_current_center_id);

                        // The choice takes effect at once, not on DONE. The callback for the
                        // previously checked button arrives with isChecked false and does nothing.
                        _tracking_controller.setTrackingSceneControllerNavigationCenter(_current_center_obj);

                        }
                }
            });
        }
        radio_group.invalidate();

        // add the dialog layout in the dialog item
        LinearLayout dialog_data_layout = (LinearLayout) visualization_dialog_title.findViewById(R.id.dialog_trackingvar_layout);
        dialog_data_layout.addView(radio_group);

        // add the "DONE" option and the listener
        builder.setPositiveButton("DONE", new DialogInterface.OnClickListener(){

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // DONE only closes the dialog, because the center was already applied when a radio
                // button was checked.
                dialog.cancel();
            }
        });

        // return the created dialog
        return builder.create();
    }
}
