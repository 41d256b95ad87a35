/*
 * Shows one downloaded satellite product as a horizontally panned bar chart and a 3D model, with
 * both views kept in step. onCreate builds the views and starts AsyncTaskUnzip, which downloads
 * the gzip product, decompresses it in memory and passes the bytes to the native controller for
 * parsing. After that, prepareVariableValuesAndStats and initializeChart turn the selected
 * variable into chart points, and the three native update calls redraw the 3D model and its
 * cursor. Every native update reads the shared fields _variable_index, _min_value, _max_value,
 * _zoom_value and _current_value_index, so the 2D pass must run before the 3D calls that depend on
 * its minimum and maximum. Panning or flinging the chart moves a centre cursor, which is mapped
 * back to a sample index that drives the date, position and value labels. Mail sharing saves PNG
 * snapshots to the files directory, and an optional cloud socket sends a download request.
 */
package it.mivador.android.esaersapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Parcelable;
import android.os.StrictMode;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import it.mivador.android.sam.SceneGLSurfaceView;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.BufferOverflowException;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.BarChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.achartengine.tools.PanListener;

public class DataVisualizationActivity extends Activity {

    private static String TAG = "DataVisualizationActivity";

    private SceneGLSurfaceView 				_gl_surface;
    private UtilsActivity 					_utils_activity;
    /**
     * Native-backed controller that holds the parsed product; every name, threshold, value, time
     * and coordinate shown here is read back through it by variable index and sample index.
     */
    private NativeInterface.AndroidDataVisualizationInterface _data_visualization_controller;

    /**
     * Both values default to 0 when the intent lacks the extras; _datetime_from is the base that
     * updateLabelsWithValueIndex adds each sample's scaled time offset to.
     */
    private long _datetime_from = 0, _datetime_to = 0;
    private ProgressBar _unzip_progress_bar;
    private TextView _unzip_text_v;
    private TextView _data_variable_name_v, _data_product_name_v,  _data_product_date, _data_product_lat, _data_product_lon;

    private TextView _variable_min_value;
    private TextView _variable_max_value;
    private TextView _variable_average_value;


    private XYSeries _valuesSeries;
    private XYMultipleSeriesDataset 	_dataset; 			// Our dataset placeholder
    private XYMultipleSeriesRenderer _multiSeriesRenderer;	// Multi-series Chart Renderer
    private XYSeriesRenderer 			_seriesRenderer;		// An object to pass multi-series chart properties to
    /**
     * Overwritten with 50 in onCreate before any listener or native call can read it.
     */
    private float	_zoom_value = 5.f;
    private TextView 	_variable_zoom_label;
    private SeekBar 	_variable_zoom_seekbar;
    /**
     * _current_value_index is the sample under the chart's centre cursor. _variable_index is the
     * selected variable and matches the id given to its radio button in createVariableDialog.
     */
    private int     _current_value_index = 0, _variable_index = 0;
    /**
     * Min and max are the scaled extremes over non-fill samples, recomputed on each 2D update. The
     * time fields hold the first and last sample's absolute time in seconds, as read from the
     * controller.
     */
    private float   _min_value = 0, _max_value = 0, _max_time_in_seconds = 0,  _min_time_in_seconds = 0;
    private GraphicalView	_data_chart = null;	// The view that displays the chart.
    RelativeLayout 		_chartContainer;

    /**
     * Width of the visible x window in chart units, set in initializeChart to the screen width
     * divided by 3.5.
     */
    private int _chart_axis_max = 0;

    /**
     * Half the visible window: the offset of the centre cursor from the window's left edge, and
     * the overshoot allowed past each end when panning.
     */
    private int _chart_axis_mid = 0;
    /**
     * Set by the chart's pan listener and consumed on ACTION_UP, so a fling starts only after a
     * real pan has happened.
     */
    private boolean _chart_panning_done = false;
    /**
     * True while a fling timer is running; a new touch during that time sets _stop_scrolling
     * instead.
     */
    private boolean _is_scrolling = false;
    /**
     * Direction of the latest fling; an older timer sees a different value and stops moving the
     * window.
     */
    private boolean _scrolling_to_right = false;
    private boolean _stop_scrolling = false;
    /**
     * Per-tick step of the fling in chart x units; it decays each tick down to a floor of 1.
     */
    private float _smooth_factor = 0;

    // Used to make sure the same 3D View is drawn when the activity is loaded.
    private boolean _product_variable_created = false;
    /**
     * Set before the mail flow leaves this screen so onResume knows to rebuild the 3D model and
     * cursor when the user returns.
     */
    private boolean _sending_mail = false;
    /**
     * Both clearScreenshotFolder and saveBitmap use this folder, so each mail starts with an empty
     * folder.
     */
    private String _screenshot_folder_path = "";

    private ProgressDialog _progress_mail_dialog;
    int _screen_width, _screen_height;
    /**
     * Kept after createVariableDialog so onConfigurationChanged can resize the open dialog's
     * content to 60% of the new screen height.
     */
    LinearLayout _layout_dialog_title;

    private String _satellite_name;
    private String _product_name;

    private Bitmap _gl_surface_3d_bitmap,  _plot_bitmap;
    /**
     * Static, and compared by saveBitmap against the name it receives to decide which of the two
     * bitmaps to write.
     */
    private static String _3d_bitmap_name = "", _plot_bitmap_name = "";

    private boolean _cloud_enabled = false;
    /**
     * Static and replaced on each onResume when cloud mode is on; onPause closes it.
     */
    private static SocketClient _socket_client_cloud = null;

    // Load the native library on application startup.
    static {

        // Runs once, when the class is initialised, so the native library is loaded before any
        // controller call.
        System.loadLibrary("ERSApp");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        _utils_activity = UtilsActivity.getInstance();

        // Populate the layout
        setContentView(R.layout.activity_data_visualization);

        // Screen size is read once here; onConfigurationChanged refreshes only the height.
        _gl_surface     = (SceneGLSurfaceView) findViewById(R.id.data_visualization_scene_view);
        Display display = getWindowManager().getDefaultDisplay();
        Point size      = new Point();
        display.getSize(size);
        _screen_width  = size.x;
        _screen_height = size.y;
        // Private files directory plus a subfolder, created on demand by saveBitmap.
        _screenshot_folder_path = getApplicationContext().getFilesDir() + "/screenIm/";
        // A builder with no detections produces a VM policy that checks nothing, and setting it
        // replaces any VM policy already active in the process.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        // Used only when there is no intent; when an intent exists, its extra overwrites this
        // value.
        _satellite_name = "ERS-1";

        Intent intent = getIntent();
        if(intent != null) {

            _satellite_name = intent.getStringExtra("satellite_name");
            _product_name = intent.getStringExtra("product_name");
            _datetime_from = intent.getLongExtra("product_datetime_from", 0);
            _datetime_to   = intent.getLongExtra("product_datetime_to", 0);

            Log.d(TAG," _satellite_name: " + _satellite_name );
            Log.d(TAG," _product_name: " + _product_name );
            Log.d(TAG," _datetime_from: " + _datetime_from );
            Log.d(TAG," _datetime_to: " + _datetime_to );
        }

        String date_string = _utils_activity.getDateTimeStringFromDateTime( _datetime_from, "yyyy MMMM dd, hh:mm:ss aa" );
        Log.d(TAG, "Data Visualization date from: " + date_string );
        date_string = _utils_activity.getDateTimeStringFromDateTime( _datetime_to, "yyyy MMMM dd, hh:mm:ss aa" );
        Log.d(TAG, "Data Visualization date to: " + date_string );

        Log.i(TAG, "Data visualization: creating controller");
        // Create 'native' controller below
        // Every time we change the scene we change the controller in the native part
        _data_visualization_controller = new NativeInterface.AndroidDataVisualizationInterface(this);
        // Set the scene name
        _data_visualization_controller.setCurrentSceneController("DataVisualization");

        Log.i(TAG, "Data Visualization: init scene");
        _data_visualization_controller.setSceneView(_gl_surface.getSceneView());


        _unzip_progress_bar = (ProgressBar) findViewById(R.id.unzip_progressBar);
        _unzip_text_v = (TextView) findViewById(R.id.unzip_textView);

        _data_variable_name_v = (TextView) findViewById(R.id.data_variable_name);
        _data_product_name_v = (TextView) findViewById(R.id.data_product_name);
        _data_product_name_v.setText(_product_name);
        _data_product_date  = (TextView) findViewById(R.id.product_date_textView);
        _data_product_lat   = (TextView) findViewById(R.id.product_latitude_textView);
        _data_product_lon   = (TextView) findViewById(R.id.product_longitude_textView);

        // The chart view is created around these same dataset and renderer objects, so
        // initializeChart can fill them later and a repaint shows the result.
        _dataset = new XYMultipleSeriesDataset();
        _multiSeriesRenderer = new XYMultipleSeriesRenderer();
        // Puts the renderer in scroll mode because the chart sits inside a scrolling layout.
        _multiSeriesRenderer.setInScroll(true);
        _seriesRenderer = new XYSeriesRenderer();

        _data_chart = ChartFactory.getBarChartView(getBaseContext(), _dataset, _multiSeriesRenderer, BarChart.Type.DEFAULT );
        _chartContainer = (RelativeLayout) findViewById(R.id.dataChartContainer);
        _chartContainer.addView(_data_chart);

        // Turns a quick release after a pan into a decaying auto-scroll (fling); slow or tiny
        // drags do not trigger it.
        _data_chart.setOnTouchListener(new View.OnTouchListener() {

            // These live in the listener instance, so they persist between the DOWN, MOVE and UP
            // events of one gesture.
            float pointer_x_start = 0, pointer_x_end = 0, pointer_x_last = 0;
            boolean smooth_disabled = false;
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch(event.getAction()) {

                    case MotionEvent.ACTION_DOWN:
                        // Touching the chart during a fling halts the running timer on its next
                        // tick.
                        if( _is_scrolling ) {

                            _stop_scrolling = true;
                        }

                        pointer_x_start = event.getX();
                        pointer_x_last  = event.getX();
                        break;

                    case MotionEvent.ACTION_MOVE:

                        // Movement above 14 px since the last recorded point counts as real motion
                        // and re-arms the fling. Smaller steps set smooth_disabled, so a finger
                        // that slows down before lifting does not fling.
                        if ( Math.abs(event.getX() - pointer_x_last) > 14 ||
                                Math.abs(pointer_x_last - event.getX()) > 14 ) {
                            pointer_x_last = event.getX();
                            smooth_disabled = false;
                            _stop_scrolling = false;
                        } else {

                            smooth_disabled = true;
                        }

                        break;
                    case MotionEvent.ACTION_UP:
                        // A stopped fling or a slow final movement ends the gesture without
                        // starting a new scroll.
                        if( _stop_scrolling || smooth_disabled) break;
                        pointer_x_end   = event.getX();

                        if( _chart_panning_done ) {

                            _chart_panning_done = false;
                            // Example: start 100, end 350 gives a gap of 250 and to_right true.
                            // Velocity is 250*8/100 = 20 and the step is 20*0.4 = 8 chart units
                            // per tick.
                            float gap = Math.abs(pointer_x_start-pointer_x_end);

                            if( gap > 8) {

                                boolean to_right = false;
                                if( pointer_x_start < pointer_x_end ) to_right = true;
                                _smooth_factor = gap * 8.f / 100 * 0.4f;
                                _is_scrolling = true;
                                doSmoothPanScrolling(to_right, gap * 8.f / 100 );
                            }
                        }

                        break;

                }
                // Returning false lets the chart handle the event itself; that is where panning
                // happens and panApplied is called.
                return false;
            }
        });

        _variable_min_value 		= (TextView) findViewById(R.id.variable_min_value_textv);
        _variable_max_value 		= (TextView) findViewById(R.id.variable_max_value_textv);
        _variable_average_value 	= (TextView) findViewById(R.id.variable_average_value_textv);

        // The cursor line marks the window centre and stays hidden until initializeChart has drawn
        // data.
        View cursor_line = findViewById(R.id.visualization_cursor_line);
        cursor_line.bringToFront();
        cursor_line.setVisibility(View.INVISIBLE);


        _variable_min_value.bringToFront();
        _variable_max_value.bringToFront();
        _variable_average_value.bringToFront();


        String product_url = "http://ftp.products.example/webiphone/ERSApp/data/ERS1/Data/Products/";
        // The base path depends on the satellite name; the product file name plus the .gz suffix
        // are then appended.
        if (_satellite_name.contentEquals("ERS-2"))
            product_url = "http://ftp.products.example/webiphone/ERSApp/data/ERS2/Data/Products/";

        product_url = product_url.concat( _product_name );
        product_url = product_url.concat(".gz");
        // Download and decompression run off the main thread; onPostExecute then parses the data
        // and enables the controls.
        AsyncTaskUnzip async_task =  new AsyncTaskUnzip();
        async_task.execute( product_url );

        // Zoom seekbar
        _variable_zoom_label    = (TextView) findViewById(R.id.variable_zoom_label);
        _variable_zoom_seekbar  = (SeekBar) findViewById(R.id.variable_zoom_seekbar);
        // Zoom stays disabled until a product is parsed. The range 0..100000 maps to
        // 0.00..1000.00, so 50 becomes progress 5000.
        _variable_zoom_seekbar.setEnabled(false);
        _zoom_value = 50.f;
        _variable_zoom_seekbar.setMax(100000);
        _variable_zoom_seekbar.setProgress( convertSeekProgressToIntValue( _zoom_value ) );
        _variable_zoom_label.setText( "x: 50.00" );

        // The listener is attached after the initial setProgress, so setting the starting value
        // makes no native calls before any data exists.
        _variable_zoom_seekbar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seek_bar, int progress, boolean fromUser) {

                _zoom_value = convertSeekProgressToFloatValue(progress);
                String seek_progress = String.format("%.2f", _zoom_value);
                _variable_zoom_label.setText("x " + seek_progress);
                // Rebuilds the 3D values and the cursor with the new zoom, keeping the current
                // variable, range and cursor index.
                _data_visualization_controller.updateDataVisualization3dProductVariableValues(_variable_index, _min_value, _max_value, _zoom_value);
                _data_visualization_controller.updateDataVisualizationProductVariable3dCursor(_current_value_index, _min_value, _max_value, _zoom_value);
            }

            @Override    public void onStartTrackingTouch(SeekBar seek_bar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seek_bar) {

                _zoom_value = convertSeekProgressToFloatValue(seek_bar.getProgress());
                Log.d(TAG, "Stop - Zoom value = " + _zoom_value);
                _data_visualization_controller.updateDataVisualization3dProductVariableValues(_variable_index, _min_value, _max_value, _zoom_value);
                _data_visualization_controller.updateDataVisualizationProductVariable3dCursor(_current_value_index, _min_value, _max_value, _zoom_value);

            }
        });

        ImageButton mail_button = (ImageButton) findViewById(R.id.variable_mail_btn);
        mail_button.setEnabled(false);
        mail_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Old snapshots are removed, and the GL surface is flagged to capture its next
                // frame for doSendScreenshot to collect.
                clearScreenshotFolder();
                SceneGLSurfaceView.setDoTakeSnapshot( true );

                Log.i(TAG, "Data Visualization mail btn");
                String var_name = _data_variable_name_v.getText().toString();
                // Example: "Wave Height / m" becomes "WaveHeightm" (10 characters, kept whole),
                // giving a prefix plus "WaveHeightm_3D.png" and "WaveHeightm_Plot.png". Longer
                // names are cut to 12 characters.
                var_name = var_name.replace(" ","");
                var_name = var_name.replace("/","");
                int name_length = Math.min( 12, var_name.length() );
                var_name = var_name.substring(0, name_length);
                _3d_bitmap_name = "ERS_" +  var_name + "_3D.png";
                _plot_bitmap_name = "ERS_" +  var_name + "_Plot.png";

                _sending_mail = true;
                doSendScreenshot();
            }
        });


        // Cloud enabled ?
        android.content.SharedPreferences shared_pref = getSharedPreferences( "esaersapp.esa_account", Context.MODE_PRIVATE );
        // The cloud button is shown only when the stored source preference equals
        // "ProductsFromCloud"; cloud mode also controls socket setup in onResume and closing in
        // onPause.
        String products_from = shared_pref.getString("ProductsFrom", "");

        if ( products_from.contentEquals("ProductsFromCloud") ) {

            _cloud_enabled = true;
            Log.i(TAG, "Cloud is on");
            ImageButton cloud_button = (ImageButton) findViewById(R.id.cloud_btn);
            cloud_button.setVisibility(View.VISIBLE);
            cloud_button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    // Cloud enabled ?

                    Log.i(TAG, "Cloud is on");
                    android.content.SharedPreferences shared_pref = getSharedPreferences( "esaersapp.esa_account", Context.MODE_PRIVATE );
                    // The account state is read again at click time, so a disconnect made
                    // elsewhere is noticed without recreating this screen.
                    String account_state = shared_pref.getString( "Cloud_enabled_RA", "" );

                    if (account_state.contentEquals("TRUE")) {

                        showConfirmDialog();
                    } else {

                        _utils_activity.showAlertDialog("Account disconnected!", "Your device is NOT connected to the cloud.", v.getContext());
                    }
                }
            });

        } else {

            _cloud_enabled = false;
        }

        // Button back
        Button data_vis_back_button = (Button) findViewById(R.id.data_visualization_back_btn);

        data_vis_back_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.i(TAG, "Data Visualization back btn");
                v.setSelected(true);
                finish();

            }
        });


        // Button 3D options
        Button data_vis_variable_btn = (Button) findViewById(R.id.data_visualization_options_btn);
        // Stays disabled until onPostExecute, because the variable list comes from the parsed
        // product.
        data_vis_variable_btn.setEnabled(false);
        data_vis_variable_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {



                final AlertDialog variable_dialog = createVariableDialog();

                // Styling is applied in onShow because the dialog's buttons are available only
                // once it is shown.
                variable_dialog.setOnShowListener(new DialogInterface.OnShowListener() {

                    @Override
                    public void onShow(DialogInterface dialog) {

                        Button positiveButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);

                        Resources resources = DataVisualizationActivity.this.getResources();
                        Drawable positiveButtonDrawable = resources.getDrawable(R.drawable.item_color_black);
                        // setBackground exists from API 16; older devices use the deprecated
                        // setBackgroundDrawable.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

                            positiveButton.setBackground(positiveButtonDrawable);
                        } else {

                            positiveButton.setBackgroundDrawable(positiveButtonDrawable);
                        }

                        int text_color = resources.getColor(R.color.button_text_white);
                        positiveButton.setTextColor(text_color);
                        positiveButton.invalidate();

                        variable_dialog.getWindow().setBackgroundDrawableResource(R.drawable.black_bg);
                    }
                });

                variable_dialog.show();
            }
        });


        final View view_bottom_view = findViewById(R.id.layoutDataProductsAttributes);
        // Runs on the first layout pass only: if the date label wraps to more than one line, the
        // date and both coordinate labels are shrunk to 11 and made bold.
        view_bottom_view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 
            @Override
            @SuppressWarnings("deprecation")
            public void onGlobalLayout() {

                if( _data_product_date.getLineCount() >1) {
                    _data_product_lat.setTextSize(11);
                    _data_product_lon.setTextSize(11);
                    _data_product_date.setTextSize(11);
                    _data_product_lat.setTypeface(null, Typeface.BOLD);
                    _data_product_lon.setTypeface(null, Typeface.BOLD);
                    _data_product_date.setTypeface(null, Typeface.BOLD);
                }

                // removeOnGlobalLayoutListener was added in API 16; older versions need the
                // deprecated name.
                if (Build.VERSION.SDK_INT < 16) {
                    view_bottom_view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    view_bottom_view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } 
            } 
        }); 

        Log.i(TAG, "Data Visualization: onCreate end");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.sam, menu);
        return true;
    }

    /**
     * Refreshes only the screen height and, when the variable dialog has been built, resets its
     * content height to 60% of the new height.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

        Display display = getWindowManager().getDefaultDisplay();
        Point size      = new Point();
        display.getSize(size);
        _screen_height = size.y;

        if(_layout_dialog_title != null) {

            ViewGroup.LayoutParams params =  _layout_dialog_title.getLayoutParams();
            params.height = (int) (_screen_height *0.6);
        }
    }

    /**
     * Pauses GL rendering. In cloud mode the socket is closed here and opened again by onResume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Log.i(TAG, "Data Visualization onPause");
        _gl_surface.onPause();
        if(_cloud_enabled)
            _socket_client_cloud.closeSocket();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "Data Visualization onResume");


        // After a mail, the surface resumes first and then the model, values and cursor are
        // rebuilt. With a loaded product, the model is rebuilt before resuming. Before any data,
        // the surface just resumes.
        if (_sending_mail) {

            _sending_mail = false;
            _gl_surface.onResume();

            _data_visualization_controller.makeDataVisualization3dProductVariableModel(_variable_index);
            _data_visualization_controller.updateDataVisualization3dProductVariableValues(_variable_index, _min_value, _max_value, _zoom_value);
            _data_visualization_controller.updateDataVisualizationProductVariable3dCursor(_current_value_index, _min_value, _max_value, _zoom_value);

        } else if(_product_variable_created) {

            _data_visualization_controller.makeDataVisualization3dProductVariableModel(_variable_index);
            _data_visualization_controller.updateDataVisualization3dProductVariableValues(_variable_index, _min_value, _max_value, _zoom_value);
            _gl_surface.onResume();
        } else {
            _gl_surface.onResume();
        }

        // A new socket client is created on every resume while cloud mode is on.
        if(_cloud_enabled)
            cloudInitNetworkCommunication();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "Data Visualization onDestroy");

    }

    /**
     * Inverse of the int conversion: progress 5000 gives 50.0, and the maximum 100000 gives
     * 1000.0.
     */
    private float convertSeekProgressToFloatValue(int progress_i) {

        return progress_i / 100.f;
    }

    private int convertSeekProgressToIntValue(float progress_f) {

        // Truncates, so 12.345 becomes 1234 and reading it back gives 12.34.
        return (int) (progress_f * 100);
    }

    /**
     * Reads until end of stream in 1 KB chunks and returns everything as one array; the whole
     * decompressed product is held in memory. The caller closes the stream.
     */
    protected byte[] readBytes(InputStream inputStream) throws IOException {

        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];

        while (true) {
            int len = inputStream.read(buffer);
            if (len == -1) {
                break;
            }
            byteBuffer.write(buffer, 0, len);
        }

        return byteBuffer.toByteArray();
    }

    /**
     * The variable's description updates as soon as a radio button is checked. DONE resets the
     * cursor to sample 0, recomputes the chart, then queues the 3D rebuild on the GL thread.
     */
    public AlertDialog createVariableDialog() {

        ArrayList<String> product_variable_list = new ArrayList<String>();

        // The count comes from the controller, so it reflects the currently parsed product.
        for (int index = 0; index < _data_visualization_controller.getDataVisualizationProductVariableTypeCount(); index++) {

            product_variable_list.add(_data_visualization_controller.getDataVisualizationProductVariableName(index));
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Set custom layout (title + one or more controls)

        LinearLayout layout_title = new LinearLayout(builder.getContext());

        // With a non-null root, inflate attaches the layout to layout_title and returns that root,
        // which is why the result is cast to LinearLayout.
        LinearLayout visualization_dialog_title = (LinearLayout) getLayoutInflater().inflate(R.layout.data_visualization_var_dialog, layout_title);
        // Set the custom title
        builder.setCustomTitle(visualization_dialog_title);

        final TextView variable_description = (TextView) visualization_dialog_title.findViewById(R.id.data_dialog_description);
        variable_description.setText( _data_visualization_controller.getDataVisualizationProductVariableDescription(_variable_index) );

        // Example: a screen height of 1920 gives a content height of 1152 px.
        _layout_dialog_title = (LinearLayout) visualization_dialog_title.findViewById(R.id.layoutDataVisualizationDialog);

        ViewGroup.LayoutParams params =  _layout_dialog_title.getLayoutParams();
        params.height = (int) (_screen_height *0.6);

        RadioButton[] rb = new RadioButton[ _data_visualization_controller.getDataVisualizationProductVariableTypeCount()  ];

        RadioGroup var_radio_group = new RadioGroup(this); //create the RadioGroup
        var_radio_group.setOrientation(RadioGroup.VERTICAL);

        // Each variable takes two child slots, its radio button and then a separator, so button i
        // sits at position 2i and its separator at 2i+1.
        int widget_id = 0;
        float density = getResources().getDisplayMetrics().density;
        // 5 dp in pixels; at density 3.0 this is 15 px.
        int margin = (int) (5.0f * density);

        View line_view = new View(this);
        // These 1 px tall layout params are shared by every separator added in the loop below.
        LinearLayout.LayoutParams line_layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 1);
        line_layoutParams.setMargins(margin, 0, margin, 0);
        line_view.setLayoutParams(line_layoutParams);
        line_view.setBackgroundColor(Color.parseColor("#4e4e4e"));


        for (int i = 0; i < _data_visualization_controller.getDataVisualizationProductVariableTypeCount(); i++) {

            rb[i] = new RadioButton(this);
            rb[i].setTextColor(Color.parseColor("#ffffff"));
            rb[i].setBackgroundColor(Color.parseColor("#000000"));
            // Hack to access hidden android drawable
            int id = Resources.getSystem().getIdentifier( "btn_radio_holo_dark", "drawable", "android" );
            rb[i].setButtonDrawable( id );
            rb[i].setText( product_variable_list.get(i) );
            rb[i].setTextSize(14);
            // The id equals the variable index, so the check listener reads the index back with
            // getId.
            rb[i].setId( i );
            RadioGroup.LayoutParams layoutParams;

            layoutParams = new RadioGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT );
            layoutParams.setMargins(margin, margin, margin, margin);

            // Pre-checks the variable that is currently shown.
            if (i == _variable_index)
                rb[i].setChecked(true);

            var_radio_group.addView(rb[i], widget_id, layoutParams);

            View line_v = new View(this);
            line_v.setLayoutParams(line_layoutParams);
            line_v.setBackgroundColor(Color.parseColor("#4e4e4e"));

            // Each radio button is followed by a separator line
            var_radio_group.addView(line_v, widget_id + 1, line_layoutParams);
            widget_id += 2;

            rb[i].setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    if (isChecked) {

                        // _variable_index changes as soon as a button is checked, before DONE is
                        // pressed.
                        _variable_index = buttonView.getId();
                        variable_description.setText(_data_visualization_controller.getDataVisualizationProductVariableDescription(_variable_index));
                    }
                }
            });
        }

        var_radio_group.invalidate();
        LinearLayout dialog_data_layout = (LinearLayout) visualization_dialog_title.findViewById(R.id.dialog_dataopt_layout);
        dialog_data_layout.addView(var_radio_group);


        // OK button
        builder.setPositiveButton("DONE", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();

                // The new variable's chart starts at sample 0. doUpdate2DView also recomputes
                // _min_value and _max_value, which the queued 3D calls then use.
                _current_value_index = 0;
                doUpdate2DView();

                // queueEvent runs the native model calls on the GL renderer thread instead of the
                // UI thread.
                _gl_surface.queueEvent(new Runnable() {

                    @Override
                    public void run() {

                        _data_visualization_controller.makeDataVisualization3dProductVariableModel(_variable_index);
                        _data_visualization_controller.updateDataVisualization3dProductVariableValues(_variable_index, _min_value, _max_value, _zoom_value);
                        _data_visualization_controller.updateDataVisualizationProductVariable3dCursor(_current_value_index, _min_value, _max_value, _zoom_value);

                    }
                });
            }
        });

        return builder.create();
    }



    /**
     * Reads the first 8 bytes as a big-endian value; numb is both the byte count and the shift
     * width. Example: {0,0,0,0,0,0,1,2} gives (1<<8)|2 = 258. Arrays shorter than 8 bytes throw.
     */
    public static long bytesToLong(byte[] b) {

        int numb = 8;

        long result_long = 0;
        for (int i = 0; i < numb; i++) {
            result_long <<= numb;
            result_long |= (b[i] & 0xFF);
        }

        return result_long;
    }


    /**
     * Builds two parallel lists, x (seconds since the first sample) and y (scaled value), for the
     * selected variable. It also sets the min, max and time-range fields that the chart, labels
     * and 3D calls read.
     */
    private ArrayList<ArrayList<Float>> prepareVariableValuesAndStats( ) {

        int n = _data_visualization_controller.getDataVisualizationProductValueCount();

        Log.d(TAG, "prepareVariableValuesAndStats: product Vcount: " + n );
        float new_x = -1, x01 = -1;
        int   maxThresh           = 0,
              minThresh           = 0,
              fill_value          = 0;

        Log.d(TAG, " product _variable_index: " + _variable_index );

        // Only the 's' and 'i' descriptors load thresholds and values; any other type leaves them
        // all at 0.
        char variable_type = _data_visualization_controller.getDataVisualizationProductVariableTypeDescriptor(_variable_index);

        if (variable_type == 's') {

            maxThresh   = _data_visualization_controller.getDataVisualizationProductVariableMaxThresholdParseShortAsInt(_variable_index);
            minThresh   = _data_visualization_controller.getDataVisualizationProductVariableMinThresholdParseShortAsInt(_variable_index);
            fill_value  = _data_visualization_controller.getDataVisualizationProductVariableFillValueParseShortAsInt(_variable_index);

        } else if (variable_type == 'i') {

            maxThresh   = _data_visualization_controller.getDataVisualizationProductVariableMaxThresholdAsInt(_variable_index);
            minThresh   = _data_visualization_controller.getDataVisualizationProductVariableMinThresholdAsInt(_variable_index);
            fill_value  = _data_visualization_controller.getDataVisualizationProductVariableFillValueAsInt(_variable_index);
        }

        Log.d(TAG, " product MaxThresholdAsInt: " + maxThresh );
        Log.d(TAG, " product MinThresholdAsInt: " + minThresh );
        Log.d(TAG, " product Fill value: " + fill_value );


        boolean first_time = true;
        ArrayList<Float> values_x = new ArrayList<Float>();
        ArrayList<Float> values_y = new ArrayList<Float>();

        float x_null = 0;

        for (int i=0; i < n; i++) {

            int variable_value = 0;

            if (variable_type == 's') {

                variable_value = _data_visualization_controller.getDataVisualizationProductVariableValueParseShortAsInt( _variable_index, i );

            } else if (variable_type == 'i') {

                variable_value = _data_visualization_controller.getDataVisualizationProductVariableValueAsInt( _variable_index, i );
            }

            float variable_scale_unit    = _data_visualization_controller.getDataVisualizationProductVariableScaleUnitAsFloat(_variable_index);

            // Values are clamped only when the thresholds differ, so equal thresholds (such as
            // both 0) turn clamping off. Example: with min 10 and max 100, a raw 150 becomes 100
            // before scaling.
            if( maxThresh != minThresh) {

                if( variable_value < minThresh  )  variable_value = minThresh;
                if( variable_value > maxThresh )  variable_value = maxThresh;
            }

            float y = variable_value * variable_scale_unit;

            // A sample counts as fill only when fill_value is positive and equals the raw value.
            // Min and max are seeded from the first non-fill sample, so fill samples never affect
            // the range.
            if ( first_time ) {

                if( fill_value <= 0 || fill_value != variable_value) {

                    _min_value      = y;
                    _max_value      = y;
                    first_time = false;
                }
            }

            if ((fill_value <= 0 || fill_value != variable_value) && y > _max_value) {

                _max_value = y;
            }

            if ((fill_value <= 0 || fill_value != variable_value) && y < _min_value) {

                _min_value = y;
            }

            new_x = _data_visualization_controller.getDataVisualizationProductValueTimeInSeconds(i);

            // x is stored relative to the first sample's time, and x01 keeps that first time.
            // Example: times 5000, 5001, 5003 give x values 0, 1, 3.
            if (i == 0) {

                x01 = new_x;
                new_x = 0;

            } else {

                new_x = new_x - x01;
            }

            // Fill samples take x_null, which starts one past the last real x and counts up.
            // Example: real x 3, then two fill samples, gives x 4 and 5.
            if (fill_value > 0 && fill_value == variable_value) {

                values_x.add(x_null);

                // Placeholder for fill values, replaced below
                values_y.add( -888.f);

                x_null++;

            } else {

                values_x.add(new_x);
                values_y.add(y);
                x_null = new_x +1;
            }
        }

        // Fill placeholders become the range minimum when it is negative, and 0 otherwise. After
        // initializeChart subtracts its offset, they draw as zero-height bars.
        float min_aux_y = 0;
        if ( _min_value <0 ) min_aux_y = _min_value;

        Log.d(TAG, "Min aux y == " + min_aux_y);
        // Set Fill_value
        for (int y = 0; y < values_y.size(); y++) {

            if ( values_y.get(y) == -888.f) {
                 values_y.set(y, min_aux_y);
            }

        }


        // Index 0 holds the x list and index 1 the y list; callers rely on that order.
        ArrayList<ArrayList<Float>> values_map = new ArrayList<ArrayList<Float>>();
        values_map.add( values_x );
        values_map.add( values_y );

        // Max_time_in_seconds == last value
        _max_time_in_seconds = new_x + x01;
        _min_time_in_seconds = x01;

        Log.d(TAG, " _max_time_in_seconds = " +  _max_time_in_seconds);
        Log.d(TAG, " _min_time_in_seconds = " +  _min_time_in_seconds);
        return values_map;

    }




    /**
     * Recomputes values and range, updates the variable-name label and rebuilds the chart. The
     * list always has two entries; the chart is skipped when the last time is not positive, for
     * example with no samples.
     */
    private void doUpdate2DView() {

        Log.i(TAG, "Data Visualization doUpdate2DView");

        ArrayList<ArrayList<Float>> variable_map_values = prepareVariableValuesAndStats();


        if ( variable_map_values.size() >= 2 ) {

            String min_value = String.format("%.2f %s", _min_value, _data_visualization_controller.getDataVisualizationProductVariableUnitName(_variable_index));
            String max_value = String.format("%.2f %s", _max_value, _data_visualization_controller.getDataVisualizationProductVariableUnitName(_variable_index));

            Log.d(TAG, "Min v = " + min_value + "  Max v = " +max_value);
            Log.d(TAG, "Variable INDEX = " +_variable_index);

            String product_var_name = _data_visualization_controller.getDataVisualizationProductVariableName(_variable_index);
            _data_variable_name_v.setText(product_var_name);

            if (_max_time_in_seconds > 0)
                initializeChart(variable_map_values, min_value, max_value);
        }
    }


    /**
     * Shifts all y values up by the negative minimum, if any, so the axis starts at 0. Example:
     * min -3 and max 7 become an axis from 0 to 10.
     */
    private void initializeChart(ArrayList<ArrayList<Float>> var_values, String min_value, String max_value) {

        float y_offset = 0;

        if (_min_value < 0) y_offset = _min_value;

        _valuesSeries = new XYSeries("Data Visualization");
        _valuesSeries.clear();

        _variable_min_value.setText(min_value);

        _variable_max_value.setText(max_value);
        // Clearing the dataset first leaves the new series as the only one drawn.
        _dataset.clear();
        _dataset.addSeries(_valuesSeries);

        _seriesRenderer.setColor(Color.RED);
        _seriesRenderer.setFillPoints(false);
        _seriesRenderer.setLineWidth(1);


        _multiSeriesRenderer.setZoomButtonsVisible(false);
        _multiSeriesRenderer.setAntialiasing(false);

        // Example: a 1080 px screen gives a 308-unit wide window (1080/3.5 = 308.57, truncated)
        // and a centre offset of 154.
        _chart_axis_max = (int) (_screen_width / 3.5);
        _chart_axis_mid = _chart_axis_max / 2;

        // The x pan range goes from -mid to sample count + mid, so the first and last bars can
        // reach the centre cursor; y panning is kept within the shifted value range.
        _multiSeriesRenderer.setPanLimits(new double[]{-_chart_axis_mid, var_values.get(0).size() + _chart_axis_mid, _min_value - y_offset, _max_value - y_offset});

        Log.d(TAG, "Pan limits: -" +_chart_axis_mid  + " - " + (var_values.get(0).size()  + _chart_axis_mid) );
        Log.d(TAG, "Min vY = " + (_min_value - y_offset) + "  Max vY = " +  (_max_value - y_offset) );
        _multiSeriesRenderer.setYAxisMin(_min_value - y_offset);
        _multiSeriesRenderer.setYAxisMax(_max_value - y_offset);

        _multiSeriesRenderer.setXAxisMin(0);
        _multiSeriesRenderer.setXAxisMax(_chart_axis_max);
        _multiSeriesRenderer.setDisplayValues( true );
        _multiSeriesRenderer.setShowLegend(false);
        _multiSeriesRenderer.setShowLabels(false);

        _multiSeriesRenderer.setLabelsTextSize(22);

        _multiSeriesRenderer.setShowGrid(true);

        // Panning is allowed only horizontally, and zoom is turned off, so the window width stays
        // at _chart_axis_max.
        _multiSeriesRenderer.setPanEnabled(true, false);
        _multiSeriesRenderer.setZoomEnabled(false, false);
        _multiSeriesRenderer.setZoomButtonsVisible(false);

        _multiSeriesRenderer.setBarSpacing(0.5);

        _multiSeriesRenderer.addSeriesRenderer(_seriesRenderer);

        // The first window spans 0.._chart_axis_max, and its centre _chart_axis_mid is passed as
        // the index for the initial 3D cursor and labels.
        _data_visualization_controller.updateDataVisualizationProductVariable3dCursor(_chart_axis_mid, _min_value,  _max_value, _zoom_value);
        updateLabelsWithValueIndex( _chart_axis_mid );

        // Keep the cursor in sync while the chart is panned
        _data_chart.addPanListener(new PanListener() {

            @Override
            public void panApplied() {

                doUpdateCurrentChartCursor();
                _chart_panning_done = true;
            }
        });


        _chartContainer.requestLayout();
        _chartContainer.invalidate();

        // Points are added after the renderer setup; each y is shifted by the same offset used for
        // the axis limits.
        for (int i = 0; i < var_values.get(0).size(); i++) {

            _valuesSeries.add( var_values.get(0).get(i), var_values.get(1).get(i) - y_offset );
        }

        View cursor_line = findViewById(R.id.visualization_cursor_line);
        cursor_line.setVisibility(View.VISIBLE);
        _data_chart.repaint();
    }


    /**
     * Converts a chart x position to a sample index by matching its rounded value, plus the first
     * sample's time, exactly against sample times. If nothing matches it returns the sample count
     * as an out-of-range marker. Example: first time 5000 and x 154.4 give 5154.0, which matches
     * the sample stamped 5154.
     */
    int valueIndexFromTimeInterval(float time_interval) {

        // Server Seconds: round time_interval + server start_seconds (_min_time_in_seconds)
        float float_value = Math.round( time_interval ) + _min_time_in_seconds;

        int count = _data_visualization_controller.getDataVisualizationProductValueCount();
        int value_in_seconds = _data_visualization_controller.getDataVisualizationProductValueTimeInSeconds( _current_value_index );

        // It is the same value_index as the current
        if (float_value == value_in_seconds) {

            return _current_value_index;
        }

        // Find value_index for the current value_in_seconds

        for (int index = 0; index < count; index++) {

            if (float_value ==_data_visualization_controller.getDataVisualizationProductValueTimeInSeconds(index)) {

                return index;
            }
        }

        // Return value out of range and do not update labels
        return count;
    }


    /**
     * Posts to the UI thread so callers on any thread can use it. An index at or past the sample
     * count, such as the not-found marker, leaves all labels unchanged.
     */
    void updateLabelsWithValueIndex( final int index_value ) {

        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if( index_value <  _data_visualization_controller.getDataVisualizationProductValueCount() ) {

                    int time_in_seconds = _data_visualization_controller.getDataVisualizationProductValueTimeInSeconds( index_value );

                    // Example: sample time 5154 with first time 5000 gives 154, scaled by 1000 and
                    // added to _datetime_from to make the displayed date.
                    time_in_seconds = (int) (time_in_seconds - _min_time_in_seconds); // Start secs from min
                    String picker_date_string = _utils_activity.getDateTimeStringFromDateTime(time_in_seconds*1000 + _datetime_from, "MMM dd, yyyy, hh:mm:ss aa" );
                    _data_product_date.setText(picker_date_string);

                    // LAT & LON
                    float latitude = _data_visualization_controller.getDataVisualizationProductValueLatitude(index_value);
                    float longitude = _data_visualization_controller.getDataVisualizationProductValueLongitude(index_value);

                    // The sign becomes a hemisphere letter and the absolute value is shown.
                    // Example: latitude -12.5 is shown as "Lat:12.50° S".
                    String latitude_suffix = "N", longitude_suffix = "E";

                    if (latitude < 0) {

                        latitude_suffix = "S";
                    }


                    if (longitude < 0) {

                        longitude_suffix = "W";
                    }

                    // Display the data of the current picked date
                    String lat = String.format("Lat:%.2f\u00b0 %s", Math.abs(latitude), latitude_suffix);
                    String lon = String.format("Lon:%.2f\u00b0 %s", Math.abs(longitude), longitude_suffix);

                    _data_product_lat.setText(lat);
                    _data_product_lon.setText(lon);

                    char variable_type = _data_visualization_controller.getDataVisualizationProductVariableTypeDescriptor(_variable_index);
                    int variable_value = 0;

                    if (variable_type == 's') {

                        variable_value = _data_visualization_controller.getDataVisualizationProductVariableValueParseShortAsInt( _variable_index, index_value );

                    } else if (variable_type == 'i') {

                        variable_value = _data_visualization_controller.getDataVisualizationProductVariableValueAsInt( _variable_index, index_value );
                    }

                    float variable_scale_unit    = _data_visualization_controller.getDataVisualizationProductVariableScaleUnitAsFloat(_variable_index);

                    // The value label shows this sample's scaled value to 4 decimals, unclamped,
                    // unlike the chart values.
                    float y = variable_value * variable_scale_unit;

                    String average_value = String.format("%.4f %s", y, _data_visualization_controller.getDataVisualizationProductVariableUnitName(_variable_index));
                    _variable_average_value.setText(average_value);

                }
            }
        });

    }


    /**
     * Deletes only the files directly inside the screenshot folder and does nothing if the folder
     * does not exist yet.
     */
    private void clearScreenshotFolder() {

        String stringPath = _screenshot_folder_path;
        File imagesDir = new File(stringPath);

        if (imagesDir.exists()) {

            Log.d(TAG, "Clearing folder :" + imagesDir.getAbsolutePath());
            String[] children = imagesDir.list();

            for (int i = 0; i < children.length; i++) {

                File file = new File(imagesDir, children[i]);
                file.delete();
            }
        }
    }


    /**
     * Shows a progress dialog, then on a worker thread draws the plot layout into a bitmap and
     * saves it, prepends the 3D snapshot when one is ready, and hands the paths to the mail step.
     * On any exception the dialog is dismissed and nothing is sent.
     */
    private void doSendScreenshot() {

        _progress_mail_dialog = ProgressDialog.show(this, "", "Composing mail. Please wait ...", false);

        Thread thread = new Thread() {

            @Override
            public void run() {

                try {

                    ArrayList<String> bitmap_list = new ArrayList<String>();

                    // LAYOUT BITMAP
                    LinearLayout layout_plot = (LinearLayout) findViewById(R.id.layoutDataProductsRange);
                    layout_plot.setDrawingCacheEnabled(true);

                    // A layout with zero width or height makes createBitmap throw; the catch below
                    // handles it by dismissing the dialog.
                    _plot_bitmap = Bitmap.createBitmap(layout_plot.getWidth(), layout_plot.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(_plot_bitmap);
                    layout_plot.draw(canvas);

                    String plot_filepath = saveBitmap(_plot_bitmap_name);
                    // Add the PNG file (plot_bitmap) to the list
                    bitmap_list.add(plot_filepath);

                    // The snapshot may still be null if the GL surface has not captured a frame
                    // since the flag was set; sendEmailWithMultipleAttachments tries again.
                    // Inserting at index 0 makes the 3D image the first attachment.
                    _gl_surface_3d_bitmap = SceneGLSurfaceView.getSnapshotBitmap();

                    if (_gl_surface_3d_bitmap != null) {
                        String gl_surface_filepath = saveBitmap(_3d_bitmap_name);
                        bitmap_list.add(0, gl_surface_filepath);
                    }

                    sendEmailWithMultipleAttachments(bitmap_list);

                } catch (Exception e) {

                    Log.e(TAG, "doSendScreenshot ex:" + e.toString());
                    _progress_mail_dialog.dismiss();
                }


            }
        };
        thread.start();
    }


    /**
     * Creates the folder when missing, writes the bitmap whose static name matches bitmap_name as
     * PNG, and returns the absolute path even when writing failed; the mail step keeps only files
     * that exist.
     */
    private String saveBitmap(String bitmap_name) throws IOException{

        File imageFile = null;

        File imagesDir = new File(_screenshot_folder_path);

        if (!imagesDir.exists()) {

            imagesDir.mkdir();
            Log.d(TAG, "Screenshot folder created:" + imagesDir.getAbsolutePath());
        }

        imageFile = new File(_screenshot_folder_path, bitmap_name);

        try {

            FileOutputStream fos = new FileOutputStream(imageFile);

            // PNG is lossless, so the quality value of 100 has no effect on the output.
            if (bitmap_name.contentEquals(_3d_bitmap_name)) _gl_surface_3d_bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            else if (bitmap_name.contentEquals(_plot_bitmap_name)) _plot_bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);

            fos.flush();
            fos.close();

        } catch (FileNotFoundException e) {

            Log.d(TAG, "FileNotFoundException: " + imageFile.getAbsolutePath() + " not found; " + e.toString());

        } catch (IOException e) {

            Log.e(TAG, "IOException e:" + e.toString());
        }

        return imageFile.getAbsolutePath();
    }


    /**
     * Tries the 3D snapshot once more if it was missing, then builds a multi-attachment send
     * intent. The subject names the satellite and product; the body is copied from the labels on
     * screen. Attachments are content URIs for files that exist. The progress dialog is dismissed
     * before the chooser opens, and the method always returns true.
     */
    public boolean sendEmailWithMultipleAttachments(ArrayList<String> filePaths) {


        if (_gl_surface_3d_bitmap == null) {

            _gl_surface_3d_bitmap = SceneGLSurfaceView.getSnapshotBitmap();

            if (_gl_surface_3d_bitmap != null) {

                try {

                    String gl_surface_filepath = saveBitmap( _3d_bitmap_name );
                    filePaths.add(0, gl_surface_filepath);

                } catch (Exception e) {

                    Log.e(TAG, "sendEmailWithMultipleAttachments files ex:" + e.toString() );
                }
            }
        }

        Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);

        // A single empty recipient leaves the address for the user to fill in.
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "ESA " + _satellite_name + " product: " + _product_name);
        // Lets the receiving mail app read the content URIs attached below.
        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        String email_text = _satellite_name + " data" + "\n\n - Product Name: "  + _data_product_name_v.getText() + "\n\n - Variable: " + _data_variable_name_v.getText();
        email_text = email_text + "\n\n - Date: " + _data_product_date.getText() + "\n\n - Latitude: " + _data_product_lat.getText() + "\n\n - Longitude: " + _data_product_lon.getText();
        email_text = email_text + "\n\n - Value: " + _variable_average_value.getText() + "\n\n\n\n Mail from ESA ers app";
        emailIntent.putExtra(Intent.EXTRA_TEXT, email_text);


        if (filePaths != null) {

            ArrayList<Parcelable> urisParcelable = new ArrayList<Parcelable>();

            for (String file : filePaths) {

                Log.d(TAG, "sendMail(): adding " + file);

                File fileIn = new File(file);

                if (fileIn.exists()) {

                    // The authority is the package name plus ".provider", and it has to match a
                    // FileProvider declared for the app, otherwise getUriForFile throws.
                    Uri photoURI = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", fileIn);
                    fileIn.setReadable(true, false);
                    urisParcelable.add(photoURI);
                }

            }

            emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, urisParcelable);
        }

        emailIntent.setType("image/png");
        // The second setType replaces the first, so the intent goes out typed as message/rfc822.
        emailIntent.setType("message/rfc822");
        _progress_mail_dialog.dismiss();

        startActivity(Intent.createChooser(emailIntent, "Send mail"));

        return true;
    }

    //##################################################
    //	 Scroll smoothly
    //################################################## //

    private void doSmoothPanScrolling(final boolean to_right, float velocity) {

        // The step shrinks by 1/30 of its starting value per tick, down to 1. Example: a start of
        // 8 gives a damper of 0.267, reaching 1 after about 26 ticks.
        float damper_factor = _smooth_factor / 30;

        _scrolling_to_right = to_right;

        // Ticks every 10 ms for one second, about 100 moves of the visible window.
        new CountDownTimer(1000, 10) {

            public void onTick(long millisUntilFinished) {

                // A tick does nothing once scrolling is stopped, or when a newer fling in the
                // other direction has replaced this one.
                if(_stop_scrolling || to_right != _scrolling_to_right ) return;

                // A leftward drag (to_right false) moves the window toward higher x. Reaching the
                // upper pan limit snaps the window to end there and stops the fling.
                if( !to_right  ) {

                    if( _multiSeriesRenderer.getXAxisMax() + _smooth_factor < _multiSeriesRenderer.getPanLimits()[1] ) {

                        _multiSeriesRenderer.setXAxisMin(_multiSeriesRenderer.getXAxisMin() + _smooth_factor);
                        _multiSeriesRenderer.setXAxisMax(_multiSeriesRenderer.getXAxisMax() + _smooth_factor);
                    } else {

                        _multiSeriesRenderer.setXAxisMin(_multiSeriesRenderer.getPanLimits()[1] - _chart_axis_max);
                        _multiSeriesRenderer.setXAxisMax(_multiSeriesRenderer.getPanLimits()[1]);
                        _stop_scrolling = true;
                    }

                } else {

                    // A rightward drag moves the window toward lower x; reaching the lower limit
                    // snaps the window to start there and stops the fling.
                    if(_multiSeriesRenderer.getXAxisMin() - _smooth_factor > _multiSeriesRenderer.getPanLimits()[0]) {

                        _multiSeriesRenderer.setXAxisMin( _multiSeriesRenderer.getXAxisMin() - _smooth_factor );
                        _multiSeriesRenderer.setXAxisMax( _multiSeriesRenderer.getXAxisMax() - _smooth_factor );
                    } else {

                        _multiSeriesRenderer.setXAxisMin(_multiSeriesRenderer.getPanLimits()[0]);
                        _multiSeriesRenderer.setXAxisMax(_multiSeriesRenderer.getPanLimits()[0] + _chart_axis_max);
                        _stop_scrolling = true;
                    }
                }

                _smooth_factor = Math.max(1, _smooth_factor -damper_factor );

                // Each tick recomputes the centre cursor so the labels and 3D cursor follow the
                // scrolling chart.
                doUpdateCurrentChartCursor();
                _chartContainer.invalidate();
                _data_chart.repaint();
            }

            public void onFinish() {

                // Resets both flags so the next touch can start a fresh fling.
                _stop_scrolling = false;
                _is_scrolling = false;
            }

        }.start();
    }

    // ## CHART SCROLLING ## //

    private void doUpdateCurrentChartCursor() {

        // The cursor is the middle of the visible x window. Example: a window of 100..408 gives
        // 254.
        float cursor = (float) (_multiSeriesRenderer.getXAxisMin() + ( _multiSeriesRenderer.getXAxisMax() - _multiSeriesRenderer.getXAxisMin() ) / 2  ) ;
        int value_index = valueIndexFromTimeInterval(cursor);

        // Only valid indices are stored. The not-found marker is still passed to the 3D cursor and
        // the label update, and the label update ignores it.
        if (value_index < _data_visualization_controller.getDataVisualizationProductValueCount()) {

            _current_value_index = value_index;
        }

        _data_visualization_controller.updateDataVisualizationProductVariable3dCursor(value_index, _min_value,  _max_value, _zoom_value);
        updateLabelsWithValueIndex(value_index);
    }


    //****************** CLOUD **********************************

    private void cloudInitNetworkCommunication() {

        // The port depends on the satellite name, using constants from UtilsActivity; every other
        // name gets the second port.
        Log.d( TAG, "cloudInitNetworkCommunication" );

        _socket_client_cloud = new SocketClient();
        // Connect to the host
        if (_satellite_name.contentEquals("ERS-1")) {

            _socket_client_cloud.connect("cloud.products.example", UtilsActivity.CLOUD_SERVER_PORT_ERS1_RA);

        } else {

            _socket_client_cloud.connect("cloud.products.example", UtilsActivity.CLOUD_SERVER_PORT_ERS2_RA);
        }
    }


    /**
     * Asks for confirmation. On Download it checks the account preference again and sends "1:" +
     * device UUID + ":" + product name with every "_iOS" removed through the cloud socket. A
     * failed write shows a connection alert.
     */
    public void showConfirmDialog(){

        AlertDialog.Builder confirmDialogBuilder = new AlertDialog.Builder(this);
        confirmDialogBuilder.setTitle("Confirm download");
        confirmDialogBuilder.setMessage("Are you sure to download this product on the Cloud ?");
        confirmDialogBuilder.setCancelable(true);

        confirmDialogBuilder.setPositiveButton("Download",new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog,int id) {

                // Cloud connected ?
                android.content.SharedPreferences shared_pref = getSharedPreferences( "esaersapp.esa_account", Context.MODE_PRIVATE );
                String account_state = shared_pref.getString( "Cloud_enabled_RA", "" );

                if (account_state.contentEquals("TRUE")) {

                    String str_UUID = shared_pref.getString( "UUID_cloud", "" );
                    // Example: a product label "P123_iOS" is sent as "P123".
                    String str_product_name = _data_product_name_v.getText().toString().replaceAll("_iOS", "");

                    String request = "1:" + str_UUID + ":" + str_product_name;

                    if (!_socket_client_cloud.writeToStream(request) ) {

                        _utils_activity.showAlertDialog("No Cloud server connection!", "You have to be connected to the Cloud server to use this feature.", DataVisualizationActivity.this);
                    } else {

                        Log.d(TAG, "Cloud request sent : " + request);
                    }
                }
            }
        });

        confirmDialogBuilder.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // if this button is clicked, just close
                        // the dialog box and do nothing
                        dialog.cancel();
                    }
                });

        confirmDialogBuilder.show();
    }


    // Download and unzip the .gz product in background; it is parsed afterwards
    class AsyncTaskUnzip extends AsyncTask<String, Void, byte[]> {

        public AsyncTaskUnzip() {
            super();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        // Download and unzip the product
        @Override
        protected byte[] doInBackground(String... urls) {

            // Returns the fully decompressed product, or null on any read or decompression
            // failure; onPostExecute treats null as a failed download.
            byte[] uncompressed_buffer = null;

            try {

                Log.d( TAG, "AsyncTaskUnzip: " + urls[0]);
                URL url = new URL(urls[0]);
                URLConnection connection = url.openConnection();

                InputStream stream = connection.getInputStream();
                // GZIPInputStream decompresses as it reads, and the buffer wrapper cuts down the
                // number of small reads on it.
                InputStream input = new BufferedInputStream(new GZIPInputStream(stream));
                uncompressed_buffer = readBytes( input );
                input.close();
                Log.d( TAG, "AsyncTaskUnzip: readed "  + uncompressed_buffer.length);


            } catch (BufferOverflowException ex) {

                uncompressed_buffer = null;

            } catch (IOException e) {

                Log.d(TAG, "AsyncTaskUnzip - IOException: error.");
                return null;
            }

            return uncompressed_buffer;

        }


        @Override
        protected void onPostExecute(byte[] result) {

            // The progress indicator is hidden whether or not the download succeeded.
            _unzip_progress_bar.setVisibility(View.INVISIBLE);
            _unzip_text_v.setVisibility(View.INVISIBLE);

            if ( result != null ) {


                // Parsing must come before doUpdate2DView, which reads the parsed values and
                // computes the range that the three 3D calls below use.
                _data_visualization_controller.parseDataVisualizationProductData( result, result.length );
                doUpdate2DView();

                Log.d( TAG, "onPostExecute: (result:" + result.length + ") done" );

                _data_visualization_controller.makeDataVisualization3dProductVariableModel(_variable_index);
                _data_visualization_controller.updateDataVisualization3dProductVariableValues(_variable_index, _min_value, _max_value, _zoom_value);
                _data_visualization_controller.updateDataVisualizationProductVariable3dCursor(_current_value_index, _min_value, _max_value, _zoom_value);

                Log.d( TAG, "PostExecute _current_value_index=" +  _current_value_index + " Min=" + _min_value + " Max=" + _max_value);

                // Controls are enabled only after parsing and drawing succeed, because each one
                // reads product data.
                _variable_zoom_seekbar.setEnabled(true);

                Button data_vis_variable_btn = (Button) findViewById(R.id.data_visualization_options_btn);
                data_vis_variable_btn.setEnabled(true);

                ImageButton mail_button = (ImageButton) findViewById(R.id.variable_mail_btn);
                mail_button.setEnabled(true);

                // Lets onResume rebuild the 3D model after the surface is paused and resumed.
                _product_variable_created = true;

            } else {

                Log.d( TAG, "onPostExecute: ftp connection problem." );
                _utils_activity.showAlertDialog("Warning", "Unable to retrieve " + _satellite_name + " data products.", DataVisualizationActivity.this);
            }
        }

    }
}
