/*
 * Lets the user pick a geographic area and a set of satellite orbit products on a GL scene, then
 * asks a cloud server to collect the selected products. On creation it starts one background index
 * request per day of the chosen date range. The inner receiver gathers the returned product names
 * and counts completions and errors. Once every request has answered, it hands the native scene
 * controller its view and satellite and enables the area seek bar. Switching to orbit view filters
 * the names to those inside the range and queues each onto the GL thread; confirming a download
 * writes one socket line per selected product to a static client that is reopened on every resume
 * and closed on pause.
 */
package it.mivador.android.esaersapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import it.mivador.android.sam.SceneGLSurfaceView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CloudMultiAreaSelectionActivity extends Activity {
    
    static {
        // Runs once at class initialisation, so the library is loaded before any instance of the
        // activity exists.
        System.loadLibrary("ERSApp");
    }
    
    private static String TAG = "CloudMultiAreaSelectionActivity";
    
    /**
     * Replaced in onCreate by the intent extra. Network setup and the index path treat "ERS-1" as
     * one case and every other value as the second satellite.
     */
    private String _active_satellite = "ERS-1";
    /**
     * True selects the optical variant throughout: index path prefix, timestamp pattern, server
     * port, size factor in the estimate and the preference key checked before download.
     */
    private boolean _optical_data = false;
    /**
     * Empty when no account is stored; it is sent unchanged as the second field of every download
     * line.
     */
    private String _str_UUID = "";
    /**
     * Set only when onStop drops the receiver while responses are still pending, so that onResume
     * registers it again exactly once.
     */
    private boolean _receiver_unregistered = false;
    
    /**
     * Both ends are in epoch milliseconds; from is inclusive and to is exclusive when the daily
     * index requests are generated.
     */
    private long _datetime_from = 0l;
    private long _datetime_to = 0l;
    /**
     * Static, so one connection is shared by all instances; onResume closes whatever client is
     * present before creating a new one.
     */
    private static SocketClient _socket_client_cloud = null;
    
    private TextView _latitude_textv;
    private TextView _longitude_textv;
    private SeekBar _area_zoom_seekbar;
    /**
     * Radius percentage passed to the native controller; 50 matches the seek bar's initial
     * progress.
     */
    private float _area_zoom_value = 50.0f;
    
    private ProgressBar _area_selection_progress_bar;
    private TextView _area_selection_text_v;
    
    private Button _area_selection_orbits_button;
    private Button _area_selection_download_button;
    
    /**
     * True while orbits are shown and false while the area is being placed; both buttons toggle
     * it.
     */
    private boolean _show = false;
    /**
     * Starts true and stays true until the last index response arrives; onStop and onResume branch
     * on it.
     */
    private boolean _broadcast_waiting = true;
    /**
     * Set when the download button has to switch to orbit view first, so that the dialog appears
     * once the last product has been queued.
     */
    private boolean _updating_orbits = false;
    /**
     * Accumulates names from every index response, then is filtered in place each time orbit view
     * is entered.
     */
    private ArrayList<String> _cloud_products_names = null;
    
    /**
     * Requests sent, requests that failed, and responses of any kind; loading ends when the done
     * count reaches the sent count.
     */
    private int _http_request_n = 0;
    private int _http_request_error_n = 0;
    private int _http_request_done_n = 0;
    
    /**
     * Records the first product that yielded two timestamps during the latest rebuild and is
     * cleared before each rebuild.
     */
    private static String _data_product_name = "";
    private NativeInterface.AndroidCloudAreaSelectionInterface _cloud_area_selection;
    
    private UtilsActivity _utils_activity;
    private BroadcastResponseReceiver _receiver;
    private IntentFilter _filter_receiver;
    SharedPreferences _shared_preferences;
    
    private SceneGLSurfaceView _gl_surface;
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        _utils_activity = UtilsActivity.getInstance();
        
        // Getting global shared preferences
        _shared_preferences = getSharedPreferences("esaersapp.esa_account", MODE_PRIVATE);
        
        // Getting account UUID
        _str_UUID = _shared_preferences.getString("UUID_cloud", "");
        
        // retrieving dates and active satellite
        Intent intent = getIntent();
        // Missing date extras default to 0; with both at 0 the request loop runs zero times.
        if (intent != null) {
            _datetime_from = intent.getLongExtra("from_picker_date", 0l);
            _datetime_to = intent.getLongExtra("to_picker_date", 0l);
            _active_satellite = intent.getStringExtra("active_satellite");
            _optical_data = intent.getBooleanExtra("cloudATSR", false);
        }
        
        // registering receiver filter
        _filter_receiver = new IntentFilter(BroadcastResponseReceiver.ACTION_RESP);
        _filter_receiver.addCategory(Intent.CATEGORY_DEFAULT);
        _receiver = new BroadcastResponseReceiver(this);
        // Registered before any request is started, so no response can arrive without a receiver.
        registerReceiver(_receiver, _filter_receiver);
        
        // Setting layout
        setContentView(R.layout.activity_cloud_multi_area_selection);
        
        // Retrieving the scene view
        _gl_surface = (SceneGLSurfaceView) findViewById(R.id.cloud_area_selection_scene_view);
        
        // Getting the scene view controller
        Log.d(TAG, "CloudAreaSelectionSceneController: creating controller");
        // Must exist before the first response, because the receiver configures it when loading
        // ends.
        _cloud_area_selection = new NativeInterface.AndroidCloudAreaSelectionInterface(CloudMultiAreaSelectionActivity.this);
        
        // Getting text views to display latitude and longitude
        _latitude_textv = (TextView) findViewById(R.id.area_selection_latitude_textv);
        _longitude_textv = (TextView) findViewById(R.id.area_selection_longitude_textv);
        
        // ERS product orbits
        updateProductOrbits();
        
        // Setting seek bar to select area extension
        _area_zoom_seekbar = (SeekBar) findViewById(R.id.area_zoom_seekBar);
        _area_zoom_seekbar.setProgress((int) _area_zoom_value);
        // Kept disabled until every index response is in; the receiver enables it.
        _area_zoom_seekbar.setEnabled(false);
        _area_zoom_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seek_bar) {
                // Sends the final value again on release, although onProgressChanged already
                // forwarded each step.
                _cloud_area_selection.setCloudAreaSelectionAreaRadiusInPercentage(_area_zoom_value);
            }
            
            @Override
            public void onStartTrackingTouch(SeekBar seek_bar) {
            }
            
            @Override
            public void onProgressChanged(SeekBar seek_bar, int progress, boolean from_user) {
                // The integer progress is used directly as a percentage, so a progress of 30 gives
                // a radius of 30.0.
                _area_zoom_value = progress;
                _cloud_area_selection.setCloudAreaSelectionAreaRadiusInPercentage(_area_zoom_value);
            }
        });
        
        _area_selection_progress_bar = (ProgressBar) findViewById(R.id.cloud_area_selection_progressBar);
        _area_selection_text_v = (TextView) findViewById(R.id.cloud_area_selection_textView);
        
        // Hidden until orbit view is requested.
        _area_selection_progress_bar.setVisibility(View.INVISIBLE);
        _area_selection_text_v.setVisibility(View.INVISIBLE);
        
        _area_selection_orbits_button = (Button) findViewById(R.id.cloud_area_sel_orbits_button);
        _area_selection_download_button = (Button) findViewById(R.id.cloud_area_sel_download_button);
        
        _area_selection_orbits_button.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Does nothing when no product names were indexed.
                if (_cloud_products_names.size() != 0) {
                    _show = !_show;
                    updateShowHideOrbits();
                }
            }
        });
        
        _area_selection_download_button.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if (_cloud_products_names.size() != 0) {
                    // The first press outside orbit view only switches views and defers the dialog
                    // to doHideProgressBar; a press while orbits are shown opens it at once.
                    if (!_show) {
                        _show = !_show;
                        _updating_orbits = true;
                        updateShowHideOrbits();
                    } else {
                        
                        // The estimate is the count times a fixed factor; for example, 3 products
                        // gives "26.70Mb" in the standard case and "168.00Mb" in the optical case.
                        int prod_count = _cloud_area_selection.getcloudAreaSelectionSelectedProductNamesCount();
                        String dialog_message;
                        if (_optical_data)
                            dialog_message = "Number of optical products: " + prod_count + "\nMemory stimated: " + String.format("%.2fMb", prod_count * 56.0f);
                        else
                            dialog_message = "Number of products: " + prod_count + "\nMemory stimated: " + String.format("%.2fMb", prod_count * 8.9);
                        
                        showDownloadAlert(dialog_message);
                    }
                }
            }
        });
        
        Button data_back_button = (Button) findViewById(R.id.cloud_area_selection_back_btn);
        data_back_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setSelected(true);
                CloudMultiAreaSelectionActivity.this.finish();
            }
        });
        
        Log.i(TAG, "Data Products: onCreate end");
        
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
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
        
        Log.i(TAG, "Data Products onPause");
        
        // Closes the static client that onResume opened; a fresh one is created on the next
        // resume.
        _socket_client_cloud.closeSocket();
        
        // The GL surface is resumed only after loading has finished, in the else branch of
        // onResume.
        _gl_surface.onPause();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        // A new connection is made on every resume, including the direct call from the receiver.
        cloudInitNetworkCommunication();
        
        // While index requests are still pending, a receiver dropped in onStop is registered again
        // and every request is re-sent. The request counts are reset first so the totals match the
        // new batch.
        if (_broadcast_waiting) {
            // Re-sending replaces the product list, because updateProductOrbits allocates a new
            // one.
            if (_receiver_unregistered) {
                _receiver_unregistered = false;
                registerReceiver(_receiver, _filter_receiver);
                _http_request_n = 0;
                _http_request_error_n = 0;
                _http_request_done_n = 0;
                updateProductOrbits();
                Log.i(TAG, "Multi Area onResume: receiver registered");
            }
        } else {
            // Reached after loading, either on a normal resume or when the receiver calls onResume
            // directly.
            _gl_surface.onResume();
            Log.i(TAG, "Multi Area onResume ");
        }
    }
    
    @Override
    protected void onStop() {
        
        // Only while waiting; after loading, the receiver has already unregistered itself, and
        // unregistering twice is avoided.
        if (_broadcast_waiting) {
            _receiver_unregistered = true;
            unregisterReceiver(_receiver);
            if (_receiver.isOrderedBroadcast())
                _receiver.abortBroadcast();
            Log.i(TAG, "Data Products onStop: receiver unregistered");
        }
        
        super.onStop();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "Data Products onDestroy");
    }
    
    private void cloudInitNetworkCommunication() {
        // Closes the client left by an earlier resume or another instance before replacing it.
        if (_socket_client_cloud != null)
            _socket_client_cloud.closeSocket();
        _socket_client_cloud = new SocketClient();
        
        // Four ports, chosen by satellite (ERS-1 or the other) and by the optical flag.
        if (_active_satellite.contentEquals("ERS-1")) {
            if (!_optical_data)
                _socket_client_cloud.connect("cryosatcloud.example", UtilsActivity.CLOUD_SERVER_PORT_ERS1_RA);
            else
                _socket_client_cloud.connect("cryosatcloud.example", UtilsActivity.CLOUD_SERVER_PORT_ERS1_ATSR);
        } else {
            if (!_optical_data)
                _socket_client_cloud.connect("cryosatcloud.example", UtilsActivity.CLOUD_SERVER_PORT_ERS2_RA);
            else
                _socket_client_cloud.connect("cryosatcloud.example", UtilsActivity.CLOUD_SERVER_PORT_ERS2_ATSR);
        }
    }
    
    /**
     * Clears the orbit model and sets the area model's visibility from _show. Orbit view filters
     * and rebuilds the products with a progress indicator; area view re-enables the seek bar and
     * refreshes the coordinate labels.
     */
    private void updateShowHideOrbits() {
        
        updateOrbitsButton();
        
        _cloud_area_selection.clearCloudAreaSelectionOrbitsModel();
        _cloud_area_selection.showCloudAreaSelectionGeoAreaModel(_show);
        
        if (_show) {
            _area_zoom_seekbar.setEnabled(false);
            
            _area_selection_progress_bar.setVisibility(View.VISIBLE);
            _area_selection_text_v.setVisibility(View.VISIBLE);
            
            // walk backwards so removals don't shift the products still to check
            for (int i = _cloud_products_names.size() - 1; i >= 0; --i) {
                // Only the parsed copy has "_iOS" removed; the list keeps the stored name, and
                // removal is done by index.
                String product_name = _cloud_products_names.get(i).replaceAll("_iOS", "");
                removeOrbitByProductNameFromProducts(product_name, i); // product orbits
            }
            
            // Cleared so that the first product built in this pass is recorded.
            _data_product_name = "";
            
            // Indexes refer to the filtered list, and the last index signals completion to the
            // queued runnables.
            for (int i = 0; i < _cloud_products_names.size(); ++i) {
                String product_name = _cloud_products_names.get(i).replaceAll("_iOS", "");
                buildOrbitByProductName(product_name, i); // product orbits
            }
            // With no products, no queued runnable would hide the indicator, so it is hidden here.
            if (_cloud_products_names.isEmpty())
                doHideProgressBar();
        } else {
            _area_zoom_seekbar.setEnabled(true);
            // Area view shows the current position of the native area model.
            float area_latitude = _cloud_area_selection.getCloudAreaSelectionGeoAreaLatitude();
            float area_longitude = _cloud_area_selection.getCloudAreaSelectionGeoAreaLongitude();
            
            updateGeoAreaLatLonLabels(area_latitude, area_longitude);
        }
    }
    
    private void updateOrbitsButton() {
        if (_show)
            _area_selection_orbits_button.setText("Select");
        else
            _area_selection_orbits_button.setText("Orbits");
    }
    
    // /////////////////////////////////////////////////////
    // get all products names of the time range specified
    private void updateProductOrbits() {
        
        // Base path that receives an "ATSR_" prefix for optical data and a satellite folder chosen
        // by whether the name contains "ERS-1".
        String url_string = "http://ftp.ersapp.example/webiphone/ERSApp/data/";
        
        if (_optical_data)
            url_string = url_string.concat("ATSR_");
        
        if (_active_satellite.contains("ERS-1"))
            url_string = url_string.concat("ERS1/Data/Index/");
        else
            url_string = url_string.concat("ERS2/Data/Index/");
        
        long datetime_current = _datetime_from;
        
        // Formats in the device's default time zone, so the day file names follow local dates.
        SimpleDateFormat date_f = new SimpleDateFormat("yyyyMMdd");
        String data_index_string = null;
        String url_idx_string = null;
        
        // A fresh list discards names from any earlier batch, which the re-send in onResume relies
        // on.
        _cloud_products_names = new ArrayList<String>();
        
        Calendar current_cal = Calendar.getInstance();
        
        Intent intent = new Intent(CloudMultiAreaSelectionActivity.this, BroadcastIntentService.class);
        
        // Compares whole seconds and advances 24 hours per step. For example, from day 1 at 00:00
        // to day 3 at 00:00 gives requests for day 1 and day 2 only.
        for (; ((datetime_current / 1000) < (_datetime_to / 1000)); datetime_current = current_cal.getTimeInMillis()) {
            
            data_index_string = date_f.format(datetime_current);
            url_idx_string = url_string.concat(data_index_string + ".idx");
            
            // Calling the intent service
            intent.putExtra("url", url_idx_string);
            startService(intent);
            // Set on each iteration; it stays true until the receiver sees the last response.
            _broadcast_waiting = true;
            
            Log.i(TAG, "Cloud Area Selection: Broadcast request data index " + _http_request_n + " started");
            _http_request_n++;
            
            // The calendar is reset from the current value each pass, and the loop update reads
            // the advanced time back from it.
            current_cal.setTimeInMillis(datetime_current);
            current_cal.add(Calendar.HOUR_OF_DAY, 24);
            
        }
        
        Log.i(TAG, "Cloud Area Selection: Broadcast request data index n = " + _http_request_n);
    }
    
    // //////////////////////////////////
    // remove product outside date range
    private void removeOrbitByProductNameFromProducts(String product_name, int product_id) {
        Pattern p;
        if (_optical_data)
            p = Pattern.compile("\\d{8}_\\d{6}");
        else
            p = Pattern.compile("\\d{8}T\\d{6}");
        Matcher m = p.matcher(product_name);
        
        if (m != null) {
            ArrayList<String> product_names = new ArrayList<String>();
            while (m.find()) {
                product_names.add(m.group());
            }
            if (product_names.size() == 2) {
                long product_dt_from, product_dt_to;
                if (_optical_data) {
                    product_dt_from = _utils_activity.getDateTimeMillisFromString(product_names.get(0), "yyyyMMdd_HHmmss");
                    product_dt_to = _utils_activity.getDateTimeMillisFromString(product_names.get(1), "yyyyMMdd_HHmmss");
                } else {
                    product_dt_from = _utils_activity.getDateTimeMillisFromString(product_names.get(0), "yyyyMMdd'T'HHmmss");
                    product_dt_to = _utils_activity.getDateTimeMillisFromString(product_names.get(1), "yyyyMMdd'T'HHmmss");
                }
                
                // Keeps the product when its start lies in [from, to) and its end in (from, to].
                // With a range of one day, a product starting at 23:50 and ending at 00:40 the
                // next day is removed.
                if (_datetime_from <= product_dt_from && product_dt_from < _datetime_to && _datetime_from < product_dt_to && product_dt_to <= _datetime_to)
                    return;
                
                // Removal by index is correct only because the caller iterates from the end of the
                // list.
                _cloud_products_names.remove(product_id);
            }
        }
    }
    
    /**
     * Parses start and end like the filter does, records the first product, and queues the product
     * onto the GL thread. The runnable for the last index hides the progress indicator.
     */
    private void buildOrbitByProductName(final String product_name, final int product_id) {
        Pattern p;
        if (_optical_data)
            p = Pattern.compile("\\d{8}_\\d{6}");
        else
            p = Pattern.compile("\\d{8}T\\d{6}");
        Matcher m = p.matcher(product_name);
        
        if (m != null) {
            ArrayList<String> product_names = new ArrayList<String>();
            while (m.find()) {
                product_names.add(m.group());
            }
            
            if (product_names.size() == 2) {
                long product_dt_from, product_dt_to;
                if (_optical_data) {
                    product_dt_from = _utils_activity.getDateTimeMillisFromString(product_names.get(0), "yyyyMMdd_HHmmss");
                    product_dt_to = _utils_activity.getDateTimeMillisFromString(product_names.get(1), "yyyyMMdd_HHmmss");
                } else {
                    product_dt_from = _utils_activity.getDateTimeMillisFromString(product_names.get(0), "yyyyMMdd'T'HHmmss");
                    product_dt_to = _utils_activity.getDateTimeMillisFromString(product_names.get(1), "yyyyMMdd'T'HHmmss");
                }
                
                if (_data_product_name.isEmpty())
                    _data_product_name = product_name;
                
                final long dt_from = product_dt_from;
                final long dt_to = product_dt_to;
                
                _gl_surface.queueEvent(new Runnable() {
                    public void run() {
                        // runs on the GL thread
                        _cloud_area_selection.addCloudAreaSelectionProduct(product_name, dt_from * 0.001f, dt_to * 0.001f);
                        // Compares against the list size when the runnable runs; the list is not
                        // changed again until the next rebuild.
                        if (product_id == _cloud_products_names.size() - 1)
                            doHideProgressBar();
                    }
                });
            } else if (product_id == _cloud_products_names.size() - 1) {
                _gl_surface.queueEvent(new Runnable() {
                    public void run() {
                        doHideProgressBar();
                    }
                });
            }
        }
    }
    
    private void doHideProgressBar() {
        // Callers run on the GL thread, so the view changes are posted to the UI thread.
        runOnUiThread(new Runnable() {
            public void run() {
                _area_selection_progress_bar.setVisibility(View.INVISIBLE);
                _area_selection_text_v.setVisibility(View.INVISIBLE);
                // Cleared before the dialog is shown, so a deferred download dialog appears only
                // once.
                if (_updating_orbits) {
                    _updating_orbits = false;
                    int prod_count = _cloud_area_selection.getcloudAreaSelectionSelectedProductNamesCount();
                    String dialog_message;
                    if (_optical_data)
                        dialog_message = "Number of optical products: " + prod_count + "\nMemory stimated: " + String.format("%.2fMb", prod_count * 56.0f);
                    else
                        dialog_message = "Number of products: " + prod_count + "\nMemory stimated: " + String.format("%.2fMb", prod_count * 8.9f);
                    
                    showDownloadAlert(dialog_message);
                }
                
            }
        });
    }
    
    // /////////////////////////////
    // Update latitude and longitude seek-bar labels
    public void updateGeoAreaLatLonLabels(final float latitude, final float longitude) {
        
        // Only updates while the seek bar is enabled, which is area view after loading has
        // finished; otherwise calls are ignored.
        if (_area_zoom_seekbar.isEnabled()) {
            runOnUiThread(new Runnable() {
                public void run() {
                    String lat;
                    String latitude_suffix;
                    
                    if (latitude < 0.0f)
                        latitude_suffix = "S";
                    else
                        latitude_suffix = "N";
                    
                    String longitude_suffix;
                    if (longitude < 0.0f)
                        longitude_suffix = "W";
                    else
                        longitude_suffix = "E";
                    
                    // Signs become hemisphere letters; for example, latitude -12.5 gives "12.50°
                    // S" and longitude 0 gives "0.00° E".
                    lat = String.format("%.2f° %s", Math.abs(latitude), latitude_suffix);
                    
                    String lon = String.format("%.2f° %s", Math.abs(longitude), longitude_suffix);
                    
                    _latitude_textv.setText(lat);
                    _longitude_textv.setText(lon);
                }
            });
        }
    }
    
    // @@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@
    // @@@@@ Broadcast Response Receiver @@@@@@@@@
    public class BroadcastResponseReceiver extends BroadcastReceiver {
        
        /**
         * The intent filter built in onCreate listens for this action.
         */
        public static final String ACTION_RESP = "http.intent.action.MESSAGE_PROCESSED";
        private Context cloud_products_context;
        
        public BroadcastResponseReceiver(Context c) {
            super();
            cloud_products_context = c;
        }
        
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "Broadcast response received");
            
            // parsing received data
            int result_code = intent.getIntExtra("result", 2);
            // Code 0 appends the returned lines, codes 1 and 2 count as errors, and any other
            // value is counted only as done.
            if (result_code == 0) {
                // Read products data index
                ArrayList<String> cloud_products_names = intent.getStringArrayListExtra("read_lines_l");
                for (int i = 0; i < cloud_products_names.size(); ++i)
                    _cloud_products_names.add(cloud_products_names.get(i));
                Log.d(TAG, "onActivityResult: read_URL_CODE - Products n: " + _cloud_products_names.size());
            } else if (result_code == 1) {
                Log.d(TAG, "onActivityResult: INVALID_URL_CODE"); // Error Message
                _http_request_error_n++;
            } else if (result_code == 2) {
                Log.d(TAG, "onActivityResult: " + _active_satellite + " data range ERROR_CODE");
                _http_request_error_n++;
            }
            
            _http_request_done_n++;
            
            Log.d(TAG, "onActivityResult: Check reqDone " + _http_request_done_n + " VS reqTot " + _http_request_n);
            
            // Checked on every response; the warning appears when every request sent has failed.
            if (_http_request_error_n == _http_request_n) {
                _area_selection_progress_bar.setVisibility(View.INVISIBLE);
                _area_selection_text_v.setVisibility(View.INVISIBLE);
                _utils_activity.showAlertDialog("Warning", "Unable to request " + _active_satellite + " data index informations.", cloud_products_context);
            }
            
            // On the last response, the native controller receives its scene, view and satellite,
            // waiting ends and the receiver unregisters itself. onResume is then called so the GL
            // surface resumes and the socket reconnects, and the seek bar is enabled.
            if (_http_request_done_n == _http_request_n) {
                _cloud_area_selection.setCurrentSceneController("CloudAreaSelection");
                _cloud_area_selection.setSceneView(_gl_surface.getSceneView());
                _cloud_area_selection.setCloudAreaSelectionActiveSatellite(_active_satellite);
                
                if (_cloud_products_names.size() == 0) {
                    _area_selection_progress_bar.setVisibility(View.INVISIBLE);
                    _area_selection_text_v.setVisibility(View.INVISIBLE);
                    _utils_activity.showAlertDialog("Warning", "Unable to request ERS data index information.", cloud_products_context);
                }
                
                _broadcast_waiting = false;
                unregisterReceiver(_receiver);
                
                onResume();
                _area_zoom_seekbar.setEnabled(true);
            }
        }
    }
    
    /**
     * Builds a cancelable confirmation dialog. Download proceeds only when the preference flag for
     * the current data type is exactly "TRUE"; otherwise an account warning is shown.
     */
    private void showDownloadAlert(String dialog_message) {
        
        // Download Dialog
        AlertDialog.Builder downloadDialogBuilder = new AlertDialog.Builder(this);
        downloadDialogBuilder.setTitle("Confirm download");
        downloadDialogBuilder.setMessage(dialog_message);
        // set cancelable to true
        downloadDialogBuilder.setCancelable(true);
        // set positive button: Download
        downloadDialogBuilder.setPositiveButton("Download", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Check if connected to esa cloud
                String cloud_enabled;
                if (_optical_data)
                    cloud_enabled = _shared_preferences.getString("Cloud_enabled_ATSR", "");
                else
                    cloud_enabled = _shared_preferences.getString("Cloud_enabled_RA", "");
                if (cloud_enabled.contentEquals("TRUE")) {
                    // The collection name is the local time formatted with this pattern followed
                    // by "Collection", so each confirmation gets a new name.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss-");
                    String now_string = sdf.format(new Date());
                    String nameDir = now_string + "Collection";
                    
                    Log.d(TAG, "Sending request to server: |" + nameDir + "|");
                    int index = 1;
                    
                    int n = _cloud_area_selection.getcloudAreaSelectionSelectedProductNamesCount();
                    for (int i = 0; i < n; i++) {
                        String prod = _cloud_area_selection.getCloudAreaSelectionSelectedProductName(i).replaceAll("_iOS", "");
                        // Each line has the form "2:UUID:name index total product|"; with two
                        // products, index runs 1 then 2, and total is 2 on both lines.
                        String response = "2:" + _str_UUID + ":" + nameDir + " " + index + " " + n + " " + prod + "|";
                        // A failed write is only logged, and the loop continues with the next
                        // product.
                        if (!_socket_client_cloud.writeToStream(response))
                            Log.d(TAG, "Problem writing to socket :(");
                        index++;
                    }
                } else {
                    // show alert pop up
                    _utils_activity.showAlertDialog("Account Disconnected!", "Your device is NOT connected to the Cloud.", CloudMultiAreaSelectionActivity.this);
                }
            }
        });
        
        // set negative button: Cancel
        downloadDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            // Cancel only dismisses the dialog; no request is sent.
            public void onClick(DialogInterface dialog, int id) {
                // cancel dialog box
                dialog.cancel();
            }
        });
        
        // Creating and showing download dialog
        downloadDialogBuilder.show();
    }
    
}
