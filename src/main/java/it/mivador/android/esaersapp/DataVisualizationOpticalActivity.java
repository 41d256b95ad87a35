package it.mivador.android.esaersapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.StrictMode;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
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
import android.widget.TextView;

import it.mivador.android.sam.SceneGLSurfaceView;
import it.mivador.android.sam.ui.TouchImageView;
import it.mivador.android.sam.utils.BitmapManager;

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
import java.util.Iterator;
import java.util.zip.GZIPInputStream;

/**
 * Fields below are shared by UI callbacks, the GL thread (work posted through
 * _gl_surface.queueEvent), the AsyncTask and the mail worker thread. Steps that read _min_value
 * and _max_value are queued after prepareVariableValuesAndStats has set them.
 */
public class DataVisualizationOpticalActivity extends Activity {

    static {
        // Loads the native ERSApp library once, when the class is initialised, so the native code
        // it provides is available before onCreate runs.
        System.loadLibrary("ERSApp");
    }

    private static String TAG = "DataVisualizationOpticalActivity";
    /**
     * Bound to this activity in onCreate. The downloaded bytes are parsed through it, and every
     * later per-sample query (values, times, coordinates, colours) goes through it by variable
     * index and sample index.
     */
    private NativeInterface.AndroidDataVisualizationInterface _data_visualization_controller;

    private String _satellite_name;
    private String _product_name;

    /**
     * Product start and end taken from the launching intent, 0 when the extras are missing. They
     * are treated as milliseconds, since updateLabelsWithValueIndex adds seconds times 1000 to
     * _datetime_from.
     */
    private long _datetime_from = 0;
    private long _datetime_to = 0;

    private SceneGLSurfaceView _gl_surface;

    private TextView _variable_min_value;
    private TextView _variable_max_value;
    private TextView _variable_current_value;

    private ProgressBar _creating_data_progress_bar;
    private TextView _creating_data_text_v;

    private TextView _data_variable_name_v;
    private TextView _data_product_name_v;
    private TextView _data_product_date;
    private TextView _data_product_lon;
    private TextView _data_product_lat;

    /**
     * Sample index that the 3D cursor is placed on after a build or rebuild. This class only reads
     * it after initialisation, so the cursor starts on sample 0.
     */
    private int _current_value_index = 0;
    /**
     * Variable within the parsed product that supplies values, thresholds and scale. onPostExecute
     * resets it to 0 after every parse; _optical_variable_index decides which product file is
     * downloaded and parsed.
     */
    private int _variable_index = 0;
    private int _optical_variable_index = 0;
    /**
     * Copy of _optical_variable_index taken when the variable dialog opens. DONE compares against
     * it to decide whether to reload, and a failed download restores the index from it.
     */
    private int _aux_optical_variable_ind = -1;

    /**
     * Scaled range over non-fill samples, set by prepareVariableValuesAndStats. The colour
     * normalisation in make2dMapImage and updateDataVisualizationControllerProduct uses this same
     * pair, and so do the native value and cursor updates.
     */
    private float _min_value = 0;
    private float _max_value = 0;
    /**
     * Absolute times of the first and last sample, in the controller's seconds. Relative times
     * everywhere are computed as a sample's time minus _min_time_in_seconds.
     */
    private float _max_time_in_seconds = 0;
    private float _min_time_in_seconds = 0;

    /**
     * Size of the resized earth map: 720 x 360 gives two pixels per degree, which is where the
     * factor 2 in make2dMapImage's coordinate mapping comes from.
     */
    private int _map_width = 720;
    private int _map_height = 360;

    /**
     * Zoom applied to the 2D map whenever it is built. It depends on orientation and screen width
     * (see onCreate and onConfigurationChanged).
     */
    private float _zoom_map = 1;

    private TouchImageView _image_view_map;

    /**
     * Zoom and scroll position of the 2D map, captured when mail is pressed. onResume restores
     * them if the GL surface was destroyed while the chooser was in front. The image matrix is
     * captured at the same moment.
     */
    private float _current_zoom_map = 1;
    private float _image_zoom_x;
    private float _image_zoom_y;
    private Matrix _image_matrix;

    /**
     * Set on the GL thread once the first model is built. A plain onResume rebuilds the 3D model
     * only when this is true, so resuming before the download finished leaves the scene alone.
     */
    private boolean _product_variable_created = false;

    private ProgressDialog _progress_mail_dialog;
    /**
     * True from a mail button press until the next onResume, which then takes the mail-specific
     * path that may also rebuild the 2D map.
     */
    private boolean _sending_mail = false;

    private String _screenshot_folder_path = "";
    /**
     * Static, so they outlive the instance. saveBitmap chooses which bitmap to write by comparing
     * its argument with these two names.
     */
    private static String _3d_bitmap_name = "";
    private static String _map2d_bitmap_name = "";

    /**
     * Updated on rotation. Half of _screen_height sets the content height of the variable dialog.
     */
    int _screen_width;
    int _screen_height;

    LinearLayout _layout_dialog_title;

    /**
     * Written on the mail worker thread and read by saveBitmap: the drawn bottom layout and the GL
     * snapshot, respectively.
     */
    private Bitmap _plot_bitmap;
    private Bitmap _gl_surface_3d_bitmap;

    private boolean _cloud_enabled = false;
    /**
     * Static and replaced on each onResume when cloud mode is on. onPause closes it, which relies
     * on onResume running before onPause in the activity lifecycle.
     */
    private static SocketClient _socket_client_cloud = null;

    private UtilsActivity _utils_activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        _utils_activity = UtilsActivity.getInstance();

        setContentView(R.layout.activity_data_visualization_optical);

        _gl_surface = (SceneGLSurfaceView) findViewById(R.id.data_visualization_opt_scene_view);
        // Display size in pixels at creation. Its width drives the landscape zoom below.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        _screen_height = size.y;
        _screen_width = size.x;

        // Screenshots go to an app-private folder under getFilesDir. clearScreenshotFolder empties
        // it before each mail, and saveBitmap creates it on demand.
        _screenshot_folder_path = getApplicationContext().getFilesDir() + "/screenIm/";
        // Installs a VM policy built with no detections, replacing whichever VM policy the process
        // had before.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        final Rect rect = new Rect();
        display.getRectSize(rect);
        Log.d(TAG, "Rect w:" + rect.width() + " h:" + rect.height());

        // Landscape zoom is one more than the number of whole map widths that fit across the
        // screen. With a 1920-pixel width, 1920 / 720 is 2 by integer division, so the zoom is 3.
        // Portrait uses a fixed 2.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // We are in landscape mode, so...
            _zoom_map = (size.x / _map_width) + 1;
        } else {
            // We are in portrait mode so...
            _zoom_map = 2;
        }

        // Fallback only: the intent extra below overwrites it, and getStringExtra returns null
        // when that extra is absent.
        _satellite_name = "ERS-1";

        Intent dataVisualizationIntent = getIntent();
        if (dataVisualizationIntent != null) {
            _satellite_name = dataVisualizationIntent.getStringExtra("satellite_name");
            _product_name = dataVisualizationIntent.getStringExtra("product_name");

            // Missing extras leave both times at 0.
            _datetime_from = dataVisualizationIntent.getLongExtra("product_datetime_from", 0);
            _datetime_to = dataVisualizationIntent.getLongExtra("product_datetime_to", 0);

            Log.d(TAG, " _satellite_name: " + _satellite_name);
            Log.d(TAG, " _product_name: " + _product_name);
            Log.d(TAG, " _datetime_from: " + _datetime_from);
            Log.d(TAG, " _datetime_to: " + _datetime_to);
        }

        // Debug:
        String date_string = _utils_activity.getDateTimeStringFromDateTime(_datetime_from, "MMMM dd, yyyy, hh:mm:ss aa");
        Log.d(TAG, "Data Visualization Opt date from: " + date_string);

        date_string = _utils_activity.getDateTimeStringFromDateTime(_datetime_to, "MMMM dd, yyyy, hh:mm:ss aa");
        Log.d(TAG, "Data Visualization Opt date to: " + date_string);

        Log.i(TAG, "Data visualization: creating controller");
        // The controller is created and told which scene to drive before it receives the GL scene
        // view. The remaining calls in this class assume both steps are done.
        _data_visualization_controller = new NativeInterface.AndroidDataVisualizationInterface(this);
        _data_visualization_controller.setCurrentSceneController("DataVisualization");

        Log.i(TAG, "Data Visualization: init scene");
        _data_visualization_controller.setSceneView(_gl_surface.getSceneView());

        _creating_data_progress_bar = (ProgressBar) findViewById(R.id.unzip_opt_progressBar);
        _creating_data_text_v = (TextView) findViewById(R.id.unzip_opt_textView);

        _data_variable_name_v = (TextView) findViewById(R.id.data_variable_opt_name);
        _data_product_name_v = (TextView) findViewById(R.id.data_product_opt_name);
        // The label drops the last 23 characters of the product name and appends a satellite
        // suffix; for example, a 40-character name keeps its first 17 characters. An empty name
        // gives a cut position of 0, so the label is just the suffix.
        int substr_pos = 0;
        if (_product_name.length() > 0) {
            substr_pos = _product_name.length() - 23;
        }

        String product_name_label = _product_name.substring(0, substr_pos);
        // Any satellite name other than exactly ERS-1 gets the .E2 suffix.
        if (_satellite_name.contentEquals("ERS-1")) {
            product_name_label = product_name_label.concat(".E1");
        } else {
            product_name_label = product_name_label.concat(".E2");
        }

        _data_product_name_v.setText(product_name_label);
        _data_product_date = (TextView) findViewById(R.id.product_opt_date_textView);
        _data_product_lat = (TextView) findViewById(R.id.product_opt_latitude_textView);
        _data_product_lon = (TextView) findViewById(R.id.product_opt_longitude_textView);
        _variable_current_value = (TextView) findViewById(R.id.variable_opt_current_value_textv);

        // Location and value labels start blank; updateLabelsWithValueIndex fills them once the
        // map is moved.
        _data_product_lat.setText("Lat: ");
        _data_product_lon.setText("Lon: ");
        _variable_current_value.setText("");

        _image_view_map = (TouchImageView) findViewById(R.id.imageViewMap);
        _image_view_map.setAntiAliasingOff(true);

        _variable_min_value = (TextView) findViewById(R.id.variable_opt_min_value_textv);
        _variable_max_value = (TextView) findViewById(R.id.variable_opt_max_value_textv);

        // The crosshair views are raised above the map so they stay visible over it.
        View cursor_line_hor = findViewById(R.id.visualization_opt_cursor_horizontal);
        cursor_line_hor.bringToFront();
        cursor_line_hor.setVisibility(View.VISIBLE);

        View cursor_line_ver = findViewById(R.id.visualization_opt_cursor_vertical);
        cursor_line_ver.bringToFront();
        cursor_line_ver.setVisibility(View.VISIBLE);

        ImageButton mail_button = (ImageButton) findViewById(R.id.variable_opt_mail_btn);
        // Disabled until onPostExecute enables it after a successful load. The click handler reads
        // labels and snapshots that are filled only by that load.
        mail_button.setEnabled(false);

        mail_button.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                //Clean before take snapshot and create images
                clearScreenshotFolder();

                // Order matters here. The folder is emptied first, then the snapshot flag is
                // raised, then the names and map view state are captured. Only after that does the
                // worker thread in doSendScreenshot write new files.
                Log.i(TAG, "Data Visualization mail btn");
                // Raises the static snapshot flag on SceneGLSurfaceView before doSendScreenshot
                // asks getSnapshotBitmap for the image. If the image is not ready then,
                // sendEmailWithMultipleAttachments asks once more.
                SceneGLSurfaceView.setDoTakeSnapshot(true);

                // File names come from the shown variable name with spaces and slashes removed,
                // cut to 12 characters. For example, "Sea Surface Temp" becomes "SeaSurfaceTe",
                // giving ERS_SeaSurfaceTe_3D.png and ERS_SeaSurfaceTe_Map2D.png.
                String var_name = _data_variable_name_v.getText().toString().replace(" ", "").replace("/", "");
                var_name = var_name.substring(0, Math.min(12, var_name.length()));

                _3d_bitmap_name = "ERS_" + var_name + "_3D.png";
                _map2d_bitmap_name = "ERS_" + var_name + "_Map2D.png";

                // Captured here so onResume can restore the same zoom and scroll if the map has to
                // be rebuilt after returning from the chooser.
                _current_zoom_map = _image_view_map.getCurrentZoom();
                _image_matrix = _image_view_map.getImageMatrix();
                _image_zoom_x = _image_view_map.getScrollPosition().x;
                _image_zoom_y = _image_view_map.getScrollPosition().y;

                // Must be set before the activity is left, so that the following onResume takes
                // the mail path.
                _sending_mail = true;
                doSendScreenshot();
            }
        });

        // Cloud mode is decided once, at creation, from the account preferences; only the exact
        // value ProductsFromCloud enables it.
        SharedPreferences shared_pref = getSharedPreferences("esaersapp.esa_account", Context.MODE_PRIVATE);
        String products_from = shared_pref.getString("ProductsFrom", "");
        if (products_from.contentEquals("ProductsFromCloud")) {
            _cloud_enabled = true;

            // In cloud mode the range and current-value labels switch to black text, and the
            // current value gets a white shadow.
            _variable_max_value.setTextColor(Color.parseColor("#000000"));
            _variable_current_value.setTextColor(Color.parseColor("#000000"));
            _variable_current_value.setShadowLayer(5, 0.5f, 0.5f, Color.parseColor("#FFFFFF"));
            _variable_min_value.setTextColor(Color.parseColor("#000000"));

            ImageButton cloud_button = (ImageButton) findViewById(R.id.cloud_btn);
            cloud_button.setVisibility(View.VISIBLE);

            cloud_button.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    Log.i(TAG, "Cloud is on");

                    // The preference is read again at click time, so connecting or disconnecting
                    // the account after creation still takes effect here.
                    SharedPreferences shared_pref = getSharedPreferences("esaersapp.esa_account", Context.MODE_PRIVATE);
                    String is_cloud_enabled = shared_pref.getString("Cloud_enabled_ATSR", "");
                    if (is_cloud_enabled.contentEquals("TRUE")) {
                        showConfirmDialog();
                    } else {
                        _utils_activity.showAlertDialog("Account disconnected!", "Your device is NOT connected to the cloud.", v.getContext());
                    }
                }
            });
        } else {

            _cloud_enabled = false;
        }

        // Back button
        Button data_vis_back_button = (Button) findViewById(R.id.data_visualization_opt_back_btn);
        // setSelected shows the pressed state before finish() closes the activity. onPause and
        // onDestroy then pause the GL surface, close the socket and drop the map image.
        data_vis_back_button.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                Log.i(TAG, "Data Visualization Opt back btn");
                v.setSelected(true);

                finish();
            }
        });

        // Info: the page about the ATSR products
        findViewById(R.id.data_visualization_opt_info_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(DataVisualizationOpticalActivity.this, DataVisualizationOpticalInfoActivity.class));
            }
        });

        // Variable(option) button
        final Button data_vis_variable_btn = (Button) findViewById(R.id.data_visualization_opt_options_btn);
        // Disabled until a product is loaded, because the dialog lists variables from the parsed
        // product.
        data_vis_variable_btn.setEnabled(false);

        data_vis_variable_btn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                Log.i(TAG, "Data Visualization options btn");
                // A fresh dialog is built on every click, so its list and description follow the
                // current product and selection.
                final AlertDialog variable_dialog = createVariableDialog();
                variable_dialog.setOnShowListener(new DialogInterface.OnShowListener() {

                    @Override
                    public void onShow(DialogInterface dialog) {

                        // Styling needs the actual positive button, and AlertDialog creates its
                        // buttons only when shown; hence the OnShowListener.
                        Button positiveButton = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);

                        Drawable positiveButtonDrawable = getResources().getDrawable(R.drawable.item_color_black);
                        // setBackground exists from API 16; older versions use the deprecated
                        // setBackgroundDrawable.
                        if (Build.VERSION.SDK_INT >= 16) {
                            positiveButton.setBackground(positiveButtonDrawable);
                        } else {
                            positiveButton.setBackgroundDrawable(positiveButtonDrawable);
                        }

                        int text_color = getResources().getColor(R.color.button_text_white);
                        positiveButton.setTextColor(text_color);

                        positiveButton.invalidate();

                        variable_dialog.getWindow().setBackgroundDrawableResource(R.drawable.black_bg);
                    }
                });
                variable_dialog.show();
            }
        });

        // Hack to adjust product attributes in 1 row
        final View view_bottom_view = findViewById(R.id.layoutDataProductsAttributes);
        // Runs once, after the first layout pass. If the date label has wrapped onto more than one
        // line, the three attribute labels shrink to size 11 and turn bold so they fit on one row.
        // The listener then removes itself.
        view_bottom_view.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {

                        if (_data_product_date.getLineCount() > 1) {

                            _data_product_lat.setTextSize(11);
                            _data_product_lon.setTextSize(11);
                            _data_product_date.setTextSize(11);

                            _data_product_lat.setTypeface(null, Typeface.BOLD);
                            _data_product_lon.setTypeface(null, Typeface.BOLD);
                            _data_product_date.setTypeface(null, Typeface.BOLD);
                        }

                        // Debug:
                        _data_product_date.setText("");

                        // Before API 16 the removal method was named removeGlobalOnLayoutListener;
                        // later versions use removeOnGlobalLayoutListener.
                        if (Build.VERSION.SDK_INT < 16) {
                            view_bottom_view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        } else {
                            view_bottom_view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    }
                });

        // The product file is the satellite's folder, then the product name, then .gz. Only ERS-2
        // switches folders; any other name keeps the first. This first load uses the folder that
        // the variable dialog maps to _optical_variable_index 0.
        String product_url = "http://ftp.ersdata.example/webiphone/ERSApp/data/ATSR_ERS1_LST_SST/Data/Products/";
        if (_satellite_name.contentEquals("ERS-2")) {
            product_url = "http://ftp.ersdata.example/webiphone/ERSApp/data/ATSR_ERS2_LST_SST/Data/Products/";
        }

        product_url = product_url.concat(_product_name);
        product_url = product_url.concat(".gz");

        // Download and decompression run in doInBackground; onPostExecute then parses the bytes
        // and builds both views.
        AsyncTaskUnzip async_task = new AsyncTaskUnzip();
        async_task.execute(product_url);

        Log.i(TAG, "Data Visualization Opt: onCreate end");
    }

    /**
     * Inflates the sam menu resource; returning true makes the menu show.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.sam, menu);
        return true;
    }

    //This will get called when you rotate your device (orientation)
    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        // action to do on rotation
        super.onConfigurationChanged(newConfig);
        // The screen size is read again because rotation swaps width and height.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Log.d(TAG, "ORIENTATION_LANDSCAPE");
            _zoom_map = Math.round(size.x / _map_width) + 1;
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            // We are in portrait mode so...
            Log.d(TAG, "ORIENTATION_PORTRAIT");
            _zoom_map = 2;
        }

        // The zoom applied to the map is the width divided by 720 with integer division, then
        // rounded. A 1920-pixel width gives 2, and the minimum zoom becomes max(2 - 1, 1) = 1.
        _zoom_map = Math.round(size.x / _map_width);
        _image_view_map.setZoom(_zoom_map);
        _image_view_map.setMinZoom(Math.max(_zoom_map - 1, 1));
        Log.d(TAG, "Zoom = " + _zoom_map + " Screen width=" + size.x);

        _screen_height = size.y;
        _screen_width = size.x;

        // Runs only once the variable dialog has been built at least once; its content height
        // follows the new screen height at one half.
        if (_layout_dialog_title != null) {
            ViewGroup.LayoutParams params = _layout_dialog_title.getLayoutParams();
            params.height = (int) (_screen_height * 0.5);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        Log.i(TAG, "Data Visualization onPause");

        // The GL surface is paused together with the activity.
        _gl_surface.onPause();

        // Closes the cloud socket opened in onResume, so each resume starts a fresh connection.
        if (_cloud_enabled)
            _socket_client_cloud.closeSocket();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Returning from the mail chooser. The GL surface may have been destroyed meanwhile; in
        // that case the model is rebuilt and the 2D map is recreated with the zoom and scroll
        // saved at the mail click.
        if (_sending_mail) {
            Log.i(TAG, "Data Visualization onResume (mail)");
            _sending_mail = false;
            _gl_surface.onResume();

            // Progress is shown only when the surface was destroyed. This matches the map rebuild
            // below, which hides the progress again.
            if (_gl_surface.getSurfaceDestroyed()) {

                _creating_data_progress_bar.setVisibility(ProgressBar.VISIBLE);
                _creating_data_text_v.setVisibility(TextView.VISIBLE);
            }

            boolean reset_map = false;
            if (_gl_surface.getSurfaceDestroyed()) {
                reset_map = true;
            }

            _gl_surface.onResume();
            // Copied into a final local so the GL-thread runnable can read it.
            final boolean do_reset_map = reset_map;
            // Model, values, colours and cursor are rebuilt on the GL thread in the same order as
            // in onPostExecute. The 2D map work is then posted back to the UI thread because it
            // touches views.
            _gl_surface.queueEvent(new Runnable() {

                @Override
                public void run() {
                    _data_visualization_controller.makeDataVisualization3dOpticalProductVariableModel(0);

                    _data_visualization_controller.updateDataVisualization3dOpticalProductVariableValues(
                            0, _min_value, _max_value, 0f);

                    updateDataVisualizationControllerProduct();
                    _data_visualization_controller.updateDataVisualizationOpticalProductVariable3dCursor(
                            _current_value_index, _min_value, _max_value, 0);

                    if (do_reset_map) {
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                // Make the 2D map
                                Bitmap bitmap_2d = make2dMapImage();

                                Drawable d = new BitmapDrawable(getResources(), bitmap_2d);
                                _image_view_map.setScrollPosition(_image_zoom_x, _image_zoom_y);
                                _image_view_map.setZoom(_current_zoom_map);
                                _image_view_map.setImageDrawable(d);

                                _creating_data_progress_bar.setVisibility(ProgressBar.INVISIBLE);
                                _creating_data_text_v.setVisibility(TextView.INVISIBLE);
                            }
                        });
                    }
                }
            });

        } else if (_product_variable_created) {
            // Plain resume after a product was loaded: the model and colours are rebuilt here on
            // the UI thread, not through queueEvent.
            Log.i(TAG, "Data Visualization onResume");
            _gl_surface.onResume();

            _data_visualization_controller.makeDataVisualization3dOpticalProductVariableModel(0);

            _data_visualization_controller.updateDataVisualization3dOpticalProductVariableValues(
                    0, _min_value, _max_value, 0f);
            updateDataVisualizationControllerProduct();
        }

        // Cloud mode opens a new socket on every resume, paired with the close in onPause.
        if (_cloud_enabled)
            cloudInitNetworkCommunication();
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        Log.i(TAG, "Data Visualization onDestroy");

        // Cancels any pending BitmapManager work for the map view and clears its drawable, so the
        // view no longer references the large map bitmap.
        if (_image_view_map != null) {
            BitmapManager.cancelWork(_image_view_map);
            _image_view_map.setImageDrawable(null);

            Log.d(TAG, "Image destroyed");
        }
    }

    /**
     * Reads the whole stream into memory in 1024-byte chunks until read returns -1, then returns
     * the bytes. The stream is left open for the caller to close. An empty stream yields an empty
     * array.
     */
    protected byte[] readBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];

        int len = 0;
        while ((len = inputStream.read(buffer)) != -1) {
            byteBuffer.write(buffer, 0, len);
        }

        return byteBuffer.toByteArray();
    }

    // Variable (option) dialog
    public AlertDialog createVariableDialog() {

        // Variable names come from the controller in index order, so list position i is variable
        // index i.
        ArrayList<String> product_variable_list = new ArrayList<String>();
        for (int i = 0;
             i < _data_visualization_controller.getDataVisualizationOpticalProductVariableTypeCount();
             ++i) {
            String product_var = _data_visualization_controller.getDataVisualizationOpticalProductVariableName(i);
            product_variable_list.add(product_var);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // All of the dialog's content, the description and the radio list, lives in the custom
        // title view; the dialog has no message or item list of its own.
        LinearLayout layout_title = new LinearLayout(builder.getContext());
        LinearLayout visualization_dialog_title = (LinearLayout) getLayoutInflater().inflate(
                R.layout.data_visualization_var_dialog, layout_title);
        builder.setCustomTitle(visualization_dialog_title);

        final TextView variable_description = (TextView) visualization_dialog_title.findViewById(R.id.data_dialog_description);
        // Shows the description of the currently selected variable and remembers that index for
        // the DONE comparison.
        variable_description.setText(_data_visualization_controller.getDataVisualizationOpticalProductVariableDescription(_optical_variable_index));
        _aux_optical_variable_ind = _optical_variable_index;

        _layout_dialog_title = (LinearLayout) visualization_dialog_title.findViewById(R.id.layoutDataVisualizationDialog);
        // Content height is half the screen; onConfigurationChanged updates it on rotation.
        ViewGroup.LayoutParams params = _layout_dialog_title.getLayoutParams();
        params.height = (int) (_screen_height * 0.5);

        //Dialog inflated Layout
        RadioButton[] rb = new RadioButton[_data_visualization_controller.getDataVisualizationOpticalProductVariableTypeCount()];

        RadioGroup var_radio_group = new RadioGroup(this);
        var_radio_group.setOrientation(RadioGroup.VERTICAL);

        int widget_id = 0;
        float density = this.getResources().getDisplayMetrics().density;
        // A 5 dp margin converted to pixels: a density of 2.0 gives 10 px.
        int margin = (int) (5.0f * density);
        View line_view = new View(DataVisualizationOpticalActivity.this);

        LinearLayout.LayoutParams line_layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
        line_layoutParams.setMargins(margin, 0, margin, 0);
        line_view.setLayoutParams(line_layoutParams);
        line_view.setBackgroundColor(Color.parseColor("#4e4e4e"));

        for (int i = 0;
             i < _data_visualization_controller.getDataVisualizationOpticalProductVariableTypeCount();
             i++) {

            rb[i] = new RadioButton(DataVisualizationOpticalActivity.this);
            rb[i].setTextColor(Color.parseColor("#ffffff"));
            rb[i].setBackgroundColor(Color.parseColor("#000000"));

            // Uses the platform's dark radio drawable, looked up by name in the android package.
            int id = Resources.getSystem().getIdentifier("btn_radio_holo_dark", "drawable", "android");
            rb[i].setButtonDrawable(id);

            rb[i].setText(product_variable_list.get(i));
            rb[i].setTextSize(14);
            rb[i].setId(i);

            RadioGroup.LayoutParams layoutParams = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(margin, margin, margin, margin);

            // Pre-checks the button for the variable currently selected.
            if (i == _optical_variable_index) {
                rb[i].setChecked(true);
            }

            // Children alternate between button and separator line. Button i sits at position 2i
            // and its line at 2i + 1; widget_id tracks the next free position.
            var_radio_group.addView(rb[i], widget_id, layoutParams);
            widget_id++;

            View line_v = new View(DataVisualizationOpticalActivity.this);
            line_v.setLayoutParams(line_layoutParams);
            line_v.setBackgroundColor(Color.parseColor("#4e4e4e"));
            var_radio_group.addView(line_v, widget_id, line_layoutParams);
            widget_id++;

            // Selecting a button changes _optical_variable_index at once and updates the
            // description. Nothing is reloaded until DONE.
            rb[i].setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    if (isChecked) {
                        _optical_variable_index = buttonView.getId();
                        variable_description.setText(_data_visualization_controller.getDataVisualizationOpticalProductVariableDescription(_optical_variable_index));
                    }
                }
            });
        }

        var_radio_group.invalidate();

        LinearLayout dialog_data_layout = (LinearLayout) visualization_dialog_title.findViewById(R.id.dialog_dataopt_layout);
        dialog_data_layout.addView(var_radio_group);

        // DONE reloads the product when the selected variable changed
        builder.setPositiveButton("DONE", new DialogInterface.OnClickListener() {
            // DONE reloads only when the selection differs from the one saved when the dialog
            // opened; the dialog is dismissed first.
            public void onClick(DialogInterface dialog, int id) {

                dialog.cancel();

                if (_aux_optical_variable_ind != _optical_variable_index) {

                    _creating_data_progress_bar.setVisibility(ProgressBar.VISIBLE);
                    _creating_data_text_v.setVisibility(TextView.VISIBLE);

                    // Folder choice per satellite: index 0 uses the LST_SST folder, 1 the SST
                    // folder, and 2 the folder without a suffix. Any other index or satellite name
                    // keeps the default ERS-1 LST_SST folder.
                    String product_url = "http://ftp.ersdata.example/webiphone/ERSApp/data/ATSR_ERS1_LST_SST/Data/Products/";

                    if (_satellite_name.contentEquals("ERS-1")) {
                        if (_optical_variable_index == 0) {
                            product_url = "http://ftp.ersdata.example/webiphone/ERSApp/data/ATSR_ERS1_LST_SST/Data/Products/";
                        } else if (_optical_variable_index == 1) {
                            product_url = "http://ftp.ersdata.example/webiphone/ERSApp/data/ATSR_ERS1_SST/Data/Products/";
                        } else if (_optical_variable_index == 2) {
                            product_url = "http://ftp.ersdata.example/webiphone/ERSApp/data/ATSR_ERS1/Data/Products/";
                        }
                    } else if (_satellite_name.contentEquals("ERS-2")) {
                        if (_optical_variable_index == 0) {
                            product_url = "http://ftp.ersdata.example/webiphone/ERSApp/data/ATSR_ERS2_LST_SST/Data/Products/";
                        } else if (_optical_variable_index == 1) {
                            product_url = "http://ftp.ersdata.example/webiphone/ERSApp/data/ATSR_ERS2_SST/Data/Products/";
                        } else if (_optical_variable_index == 2) {
                            product_url = "http://ftp.ersdata.example/webiphone/ERSApp/data/ATSR_ERS2/Data/Products/";
                        }
                    }

                    // Same naming as in onCreate: the product name plus .gz, appended to the
                    // chosen folder.
                    product_url = product_url.concat(_product_name).concat(".gz");

                    // Progress stays visible until onPostExecute hides it, on success or on
                    // failure.
                    AsyncTaskUnzip async_task = new AsyncTaskUnzip();
                    async_task.execute(product_url);
                }
            }
        });

        // Do nothing on cancel

        // create alert dialog
        AlertDialog alertDialog = builder.create();

        return alertDialog;
    }

    /**
     * Packs the first 8 bytes big-endian into a long, shifting left by 8 bits before each byte; &
     * 0xFF stops negative bytes from sign-extending. Example: {0,0,0,0,0,0,1,2} gives 1 * 256 + 2
     * = 258. Arrays shorter than 8 throw ArrayIndexOutOfBoundsException, and extra bytes are
     * ignored.
     */
    public static long bytesToLong(byte[] b) {
        int numb = 8;
        long result_long = 0;

        for (int i = 0; i < numb; ++i) {
            result_long <<= numb;
            result_long |= (b[i] & 0xFF);
        }

        return result_long;
    }

    /**
     * Walks every sample of _variable_index once. It clamps raw values to the thresholds, scales
     * them, tracks _min_value and _max_value over non-fill samples, and collects time/value pairs.
     * It returns [times, values] and sets the two time-range fields.
     */
    private ArrayList<ArrayList<Float>> prepareVariableValuesAndStats() {

        int n = _data_visualization_controller.getDataVisualizationProductValueCount();

        float min_time_in_seconds = -1;
        float time_in_seconds = -1;

        int max_value_threshold = 0;
        int min_value_threshold = 0;
        int fill_value = 0;

        Log.d(TAG, " product _variable_index: " + _variable_index);
        // 's' values are read as shorts widened to int, and 'i' values as ints. Any other
        // descriptor leaves the thresholds, the fill value and every sample at 0.
        char variable_type = _data_visualization_controller.getDataVisualizationOpticalProductVariableTypeDescriptor(_variable_index);
        if (variable_type == 's') {
            max_value_threshold = _data_visualization_controller.getDataVisualizationProductVariableMaxThresholdParseShortAsInt(_variable_index);
            min_value_threshold = _data_visualization_controller.getDataVisualizationProductVariableMinThresholdParseShortAsInt(_variable_index);
            fill_value = _data_visualization_controller.getDataVisualizationOpticalProductVariableFillValueParseShortAsInt(_variable_index);
        } else if (variable_type == 'i') {
            max_value_threshold = _data_visualization_controller.getDataVisualizationProductVariableMaxThresholdAsInt(_variable_index);
            min_value_threshold = _data_visualization_controller.getDataVisualizationProductVariableMinThresholdAsInt(_variable_index);
            fill_value = _data_visualization_controller.getDataVisualizationOpticalProductVariableFillValueAsInt(_variable_index);
        }

        Log.d(TAG, " product MaxThresholdAsInt: " + max_value_threshold);
        Log.d(TAG, " product MinThresholdAsInt: " + min_value_threshold);
        Log.d(TAG, " product Fill value: " + fill_value);

        ArrayList<Float> values_x = new ArrayList<Float>();
        ArrayList<Float> values_y = new ArrayList<Float>();

        boolean first_time = true;
        for (int i = 0; i < n; i++) {

            int value = 0;
            if (variable_type == 's') {
                value = _data_visualization_controller.getDataVisualizationProductVariableValueParseShortAsInt(_variable_index, i);
            } else if (variable_type == 'i') {
                value = _data_visualization_controller.getDataVisualizationProductVariableValueAsInt(_variable_index, i);
            }

            float scale_unit = _data_visualization_controller.getDataVisualizationOpticalProductVariableScaleUnit(_variable_index);

            // Clamping is skipped when the two thresholds are equal, which includes the case where
            // neither was read. With thresholds 0 and 5000, a raw 6000 becomes 5000 before
            // scaling.
            if (max_value_threshold != min_value_threshold) {
                if (value < min_value_threshold) {
                    value = min_value_threshold;
                }

                if (value > max_value_threshold) {
                    value = max_value_threshold;
                }
            }

            // Scaling example: a raw 15000 with a scale of 0.02 gives 300.0.
            float scaled_value = value * scale_unit;
            // The first non-fill sample seeds both ends of the range. If every sample is fill, the
            // previous _min_value and _max_value are kept.
            if (first_time && value != fill_value) {

                // init max/min value
                _min_value = scaled_value;
                _max_value = scaled_value;

                first_time = false;
            }

            if (scaled_value > _max_value && value != fill_value && !first_time) {
                _max_value = scaled_value;
            }

            if (scaled_value < _min_value && value != fill_value && !first_time) {
                _min_value = scaled_value;
            }

            // Times become offsets from the first sample, whether or not that sample is fill:
            // absolute times 1000, 1004 and 1010 give 0, 4 and 10.
            time_in_seconds = _data_visualization_controller.getDataVisualizationProductValueTimeInSeconds(i);
            if (i == 0) {
                min_time_in_seconds = time_in_seconds;
                time_in_seconds = 0;
            } else {
                time_in_seconds = time_in_seconds - min_time_in_seconds;
            }

            // A fill value of 0 or below never excludes a sample from the pairs. The min/max
            // tracking above, by contrast, skips fills of any sign.
            if (fill_value <= 0 || fill_value != value) {

                values_x.add(time_in_seconds);
                values_y.add(scaled_value);
            }
        }

        ArrayList<ArrayList<Float>> values_map = new ArrayList<ArrayList<Float>>();
        values_map.add(values_x);
        values_map.add(values_y);

        // Adding the first time back makes _max_time_in_seconds the absolute time of the last
        // sample. With no samples the fields end at -1 + -1 = -2 and -1.
        _max_time_in_seconds = time_in_seconds + min_time_in_seconds;
        _min_time_in_seconds = min_time_in_seconds;

        Log.d(TAG, " _max_time_in_seconds = " + _max_time_in_seconds);
        Log.d(TAG, " _min_time_in_seconds = " + _min_time_in_seconds);

        return values_map;
    }

    // Method to update 2D optical view
    private void doUpdate2DOpticalView() {

        Log.i(TAG, "Data Visualization doUpdate2DOpticalView");

        ArrayList<ArrayList<Float>> variable_map_values = prepareVariableValuesAndStats();

        // Range labels subtract 273.15: a _max_value of 300.15 shows as 27.00, followed by the
        // variable's unit name.
        if (variable_map_values.size() >= 2) {
            // From Kelvin to Celsius: v - 273.15
            String min_value = String.format("%.2f %s", _min_value - 273.15,
                    _data_visualization_controller.getDataVisualizationProductVariableUnitName(_variable_index));
            String max_value = String.format("%.2f %s", _max_value - 273.15,
                    _data_visualization_controller.getDataVisualizationProductVariableUnitName(_variable_index));

            Log.d(TAG, "MIN v = " + min_value + "  MAX v = " + max_value);

            _variable_min_value.setText(min_value);
            _variable_max_value.setText(max_value);


            Log.d(TAG, "Variable INDEX = " + _variable_index);
            // The title shows the name for _optical_variable_index, the chosen product, while the
            // values come from _variable_index within it.
            String product_var_name = _data_visualization_controller.getDataVisualizationOpticalProductVariableName(_optical_variable_index);
            _data_variable_name_v.setText(product_var_name);
        }
    }

    /**
     * Scales with separate x and y factors, so the aspect ratio is not kept; a 504 x 56 source
     * resized to 252 x 28 uses 0.5 for both. filter false means no bilinear smoothing, and the
     * source bitmap is left as it is.
     */
    public Bitmap getResizedBitmap(Bitmap bm, int new_width, int new_height) {
        int width = bm.getWidth();
        int height = bm.getHeight();
        float scaleWidth = ((float) new_width) / width;
        float scaleHeight = ((float) new_height) / height;
        // CREATE A MATRIX FOR THE MANIPULATION
        Matrix matrix = new Matrix();
        // RESIZE THE BIT MAP
        matrix.postScale(scaleWidth, scaleHeight);

        // "RECREATE" THE NEW BITMAP
        Bitmap resizedBitmap = Bitmap.createBitmap(
                bm, 0, 0, width, height, matrix, false);

        return resizedBitmap;
    }

    /**
     * Builds the 2D map. Each sample's pixel on a 720 x 360 earth image is coloured from the
     * lookup strip, and the same colour is sent to the controller for 3D. The earth is then
     * centred on a canvas twice its size, with a border colour around it. Also installs the touch
     * listener that maps the scroll position back to coordinates. Needs _min_value and _max_value
     * already set.
     */
    private Bitmap make2dMapImage() {

        // Load lut bitmap
        Bitmap bitmap_lut = BitmapFactory.decodeResource(this.getResources(), R.drawable.lut);
        // The lookup strip is resized to 252 x 28, and only its top row is sampled; the colour
        // lookups read the mutable copy.
        Bitmap bitmap_lut_res = getResizedBitmap(bitmap_lut, 252, 28);
        Bitmap mutableBitmap_lut = bitmap_lut_res.copy(Bitmap.Config.ARGB_8888, true);

        // Load earth map bitmap
        Bitmap bitmap_earth = BitmapFactory.decodeResource(this.getResources(), R.drawable.earth_map);
        // The earth map is resized to two pixels per degree; its mutable copy receives the sample
        // pixels.
        Bitmap bitmap_earth_res = getResizedBitmap(bitmap_earth, _map_width, _map_height);
        Bitmap mutableBitmap_earth = bitmap_earth_res.copy(Bitmap.Config.ARGB_8888, true);

        Log.d(TAG, "intrW=" + bitmap_earth.getWidth());

        // Each rebuild replaces the listener. The composite map is 1440 x 720 with the earth
        // centred, so a scroll x of 0.5 maps to longitude 720 * 0.5 - 360 = 0, 0.25 to -180 and
        // 0.75 to 180. Positions over the border fall outside the valid ranges and are ignored.
        _image_view_map.setOnTouchImageViewListener(new TouchImageView.OnTouchImageViewListener() {

            @Override
            public void onMove() {
                PointF pos = _image_view_map.getScrollPosition();

                int frame_w = _map_width * 2;
                int frame_h = _map_height * 2;

                final double longitude = frame_w / 2.f * pos.x - 180.f - 180.f;
                // Latitude is 359 * pos.y - 180 with the sign flipped, so latitude falls as y
                // grows down the map: a pos.y of 0.5 gives -(179.5 - 180) = 0.5.
                final double latitude = -1.f * ((frame_h - 2) / 2.f * pos.y - 90.f - 90.f);

                if (longitude < -180. || longitude > 180. || latitude < -90. || latitude > 90.) {
                    return;
                }

                // The controller lookup and the cursor move run on the GL thread;
                // updateLabelsWithValueIndex posts its view changes back to the UI thread.
                _gl_surface.queueEvent(new Runnable() {

                    @Override
                    public void run() {

                        int value_index = _data_visualization_controller.getDataVisualizationOpticalValueIndexFromGeoCoords(latitude, longitude);

                        updateLabelsWithValueIndex(value_index, (float) latitude, (float) longitude);

                        _data_visualization_controller.updateDataVisualizationOpticalProductVariable3dCursor(
                                value_index,
                                _min_value, _max_value, 50.f);
                    }
                });
            }
        });

        // Set TouchImageView preferences
        _image_view_map.setZoom(_zoom_map);
        // The minimum zoom is one step below the starting zoom but never below 1; the maximum zoom
        // is fixed at 90.
        _image_view_map.setMinZoom(Math.max(_zoom_map - 1, 1));
        _image_view_map.setMaxZoom(90);

        int n = _data_visualization_controller.getDataVisualizationProductValueCount();
        float scale_unit = _data_visualization_controller.getDataVisualizationOpticalProductVariableScaleUnit(_variable_index);

        Log.d(TAG, "Product Value count= " + n +
                " VarIndex=" + _variable_index +
                " scale_unit=" + scale_unit);

        int fill_value = 0;
        int red_value = 0;
        int green_value = 0;
        int blue_value = 0;
        int alpha_value = 127;

        char variable_type = _data_visualization_controller.getDataVisualizationOpticalProductVariableTypeDescriptor(_variable_index);
        // fill_value_ptr is true only for a non-zero fill value. With a fill of 0, every sample
        // enters the colour block below, yet a raw 0 still fails the fill_value != value test
        // there and keeps the no-data colour.
        boolean fill_value_ptr = false;
        if (variable_type == 's') {
            fill_value = _data_visualization_controller.getDataVisualizationOpticalProductVariableFillValueParseShortAsInt(_variable_index);
            if (fill_value != 0) {
                fill_value_ptr = true;
            }
        } else if (variable_type == 'i') {
            fill_value = _data_visualization_controller.getDataVisualizationOpticalProductVariableFillValueAsInt(_variable_index);
            if (fill_value != 0) {
                fill_value_ptr = true;
            }
        }

        for (int i = 0; i < n; i++) {

            int value = 0;
            if (variable_type == 's') {
                value = _data_visualization_controller.getDataVisualizationProductVariableValueParseShortAsInt(_variable_index, i);
            } else if (variable_type == 'i') {
                value = _data_visualization_controller.getDataVisualizationProductVariableValueAsInt(_variable_index, i);
            }

            // These defaults mean no data: black at alpha 127, which later darkens the map pixel
            // instead of replacing it.
            red_value = 0;
            green_value = 0;
            blue_value = 0;
            alpha_value = 127;

            if (!fill_value_ptr || fill_value != value) {

                float scaled_value = value * scale_unit;
                float normalized_value = 0;

                // A flat range or a fill sample maps to 0, which avoids dividing by zero.
                if (_min_value == _max_value || value == fill_value) {
                    normalized_value = 0.f;
                } else {
                    normalized_value = (scaled_value - _min_value) / (_max_value - _min_value);
                }

                if (fill_value != value) {

                    // Linear lookup across the 252-wide strip. A normalised 0.3 gives x = 75.6, so
                    // the colours at 75 and 76 are mixed with fraction 0.6. A normalised 1.0 gives
                    // x = 252; both ends are clamped to 251, and the fraction is 0.
                    float x = normalized_value * mutableBitmap_lut.getWidth();
                    int x0 = Math.max(0, (int) Math.floor(x));
                    int x1 = Math.min((int) Math.ceil(x), mutableBitmap_lut.getWidth() - 1);

                    float x_fraction = x - x0;

                    if (x0 >= mutableBitmap_lut.getWidth()) {
                        x0 = mutableBitmap_lut.getWidth() - 1;
                    }

                    if (x1 >= mutableBitmap_lut.getWidth()) {
                        x1 = mutableBitmap_lut.getWidth() - 1;
                    }

                    int pixel_c0 = mutableBitmap_lut.getPixel(x0, 0);
                    int red_c0 = Color.red(pixel_c0);
                    int green_c0 = Color.green(pixel_c0);
                    int blue_c0 = Color.blue(pixel_c0);

                    int pixel_c1 = mutableBitmap_lut.getPixel(x1, 0);
                    int red_c1 = Color.red(pixel_c1);
                    int green_c1 = Color.green(pixel_c1);
                    int blue_c1 = Color.blue(pixel_c1);

                    red_value = (int) (red_c0 + (red_c1 - red_c0) * x_fraction);
                    green_value = (int) (green_c0 + (green_c1 - green_c0) * x_fraction);
                    blue_value = (int) (blue_c0 + (blue_c1 - blue_c0) * x_fraction);
                    // Full alpha marks a coloured sample; the pixel step below tests the alpha to
                    // choose between overwriting and darkening.
                    alpha_value = 255;
                }
            }

            float latitude = _data_visualization_controller.getDataVisualizationProductValueLatitude(i);
            float longitude = _data_visualization_controller.getDataVisualizationProductValueLongitude(i);

            // Longitude to x, latitude to y
            int y_2d_map = Math.round((90.f + latitude) * 2.f);
            int x_2d_map = Math.round((180.f + longitude) * 2.f);

            if (x_2d_map >= mutableBitmap_earth.getWidth()) {
                x_2d_map = mutableBitmap_earth.getWidth() - 1;
            }

            if (x_2d_map < 0) {
                x_2d_map = 0;
            }

            if (y_2d_map > mutableBitmap_earth.getHeight()) {
                y_2d_map = mutableBitmap_earth.getHeight() - 1;
            }

            // Row index is (_map_height - y_2d_map), so keep y_2d_map within [1, _map_height]
            if (y_2d_map > _map_height) {
                y_2d_map = _map_height;
            }

            if (y_2d_map < 1) {
                y_2d_map = 1;
            }

            // Coloured samples overwrite the pixel. No-data samples keep the earth pixel at alpha
            // 250, with each channel divided by 1.2; for example, 120 becomes 100.
            if (alpha_value == 255) {
                mutableBitmap_earth.setPixel(x_2d_map, _map_height - y_2d_map,
                        Color.argb(alpha_value, red_value, green_value, blue_value));
            } else {
                int pixel_to_grey = mutableBitmap_earth.getPixel(x_2d_map, _map_height - y_2d_map);

                mutableBitmap_earth.setPixel(x_2d_map, _map_height - y_2d_map,
                        Color.argb(250, (int) Math.round(Color.red(pixel_to_grey) / 1.2),
                                (int) Math.round(Color.green(pixel_to_grey) / 1.2),
                                (int) Math.round(Color.blue(pixel_to_grey) / 1.2)));
            }

            // The same per-sample colour, scaled to 0..1, goes to the controller for the 3D
            // variable colours.
            _data_visualization_controller.setDataVisualization3dOpticalVariableColorsItem(i, red_value / 255.0f, green_value / 255.0f, blue_value / 255.0f, alpha_value / 255.0f);
        }

        // The composite canvas is twice the earth size. The earth sits at offset (360, 180),
        // covering x 360..1079 and y 180..539, and the surrounding border is what the touch
        // listener rejects as out of range.
        Bitmap bitmap_map = Bitmap.createBitmap(mutableBitmap_earth.getWidth() * 2,
                mutableBitmap_earth.getHeight() * 2, Bitmap.Config.ARGB_8888);

        // bitmap_map is recycled below; this copy is the one returned.
        Bitmap mutableBitmap_map = bitmap_map.copy(Bitmap.Config.ARGB_8888, true);

        int border_x = mutableBitmap_earth.getWidth() / 2;
        int border_y = mutableBitmap_earth.getHeight() / 2;

        Log.d(TAG, "Map BorderX=" + border_x + " BorderY=" + border_y);

        for (int x = 0; x < mutableBitmap_map.getWidth(); x++) {
            for (int y = 0; y < mutableBitmap_map.getHeight(); y++) {
                if (x >= border_x && x <= mutableBitmap_earth.getWidth() + border_x &&
                        y >= border_y && y <= mutableBitmap_earth.getHeight() + border_y &&
                        ((y - border_y) < mutableBitmap_earth.getHeight()) &&
                        ((x - border_x) < mutableBitmap_earth.getWidth())) {
                    mutableBitmap_map.setPixel(x, y, mutableBitmap_earth.getPixel(x - border_x, y - border_y));
                } else {
                    // Background color around the earth map
                    mutableBitmap_map.setPixel(x, y, Color.argb(220, 33, 56, 84));
                }
            }
        }

        // Be sure to recycle the Bitmap so it can be collected
        bitmap_lut.recycle();
        bitmap_lut_res.recycle();
        bitmap_earth.recycle();
        bitmap_earth_res.recycle();
        bitmap_map.recycle();

        return mutableBitmap_map;
    }

    // Method to update 3D optical view
    void updateDataVisualizationControllerProduct() {

        // Load lut bitmap
        Bitmap bitmap_lut = BitmapFactory.decodeResource(this.getResources(), R.drawable.lut);
        // Same lookup and interpolation as make2dMapImage, but only the controller colours are
        // set; no map pixels are written. Runs on the GL thread from onPostExecute and from the
        // mail resume path, and directly on the UI thread from a plain onResume.
        Bitmap bitmap_lut_res = getResizedBitmap(bitmap_lut, 252, 28);

        // Load earth map bitmap
        BitmapFactory.Options options_btm_earth = new BitmapFactory.Options();
        Bitmap bitmap_earth = BitmapFactory.decodeResource(this.getResources(), R.drawable.earth_map, options_btm_earth);
        Bitmap bitmap_earth_res = getResizedBitmap(bitmap_earth, _map_width, _map_height);

        Log.d(TAG, "intrW=" + bitmap_earth_res.getWidth());

        int n = _data_visualization_controller.getDataVisualizationProductValueCount();
        float scale_unit = _data_visualization_controller.getDataVisualizationOpticalProductVariableScaleUnit(_variable_index);

        Log.d(TAG, "Product Value count upd = " + n);

        int fill_value = 0;
        int red_value = 0;
        int green_value = 0;
        int blue_value = 0;
        int alpha_value = 127;

        char variable_type = _data_visualization_controller.getDataVisualizationProductVariableTypeDescriptor(_variable_index);
        boolean fill_value_ptr = false;
        if (variable_type == 's') {
            fill_value = _data_visualization_controller.getDataVisualizationOpticalProductVariableFillValueParseShortAsInt(_variable_index);
            if (fill_value != 0) {
                fill_value_ptr = true;
            }
        } else if (variable_type == 'i') {
            fill_value = _data_visualization_controller.getDataVisualizationOpticalProductVariableFillValueAsInt(_variable_index);
            if (fill_value != 0) {
                fill_value_ptr = true;
            }
        }

        for (int i = 0; i < n; i++) {

            int value = 0;
            if (variable_type == 's') {
                value = _data_visualization_controller.getDataVisualizationProductVariableValueParseShortAsInt(_variable_index, i);
            } else if (variable_type == 'i') {
                value = _data_visualization_controller.getDataVisualizationProductVariableValueAsInt(_variable_index, i);
            }

            red_value = 0;
            green_value = 0;
            blue_value = 0;
            alpha_value = 127;

            if (!fill_value_ptr || fill_value != value) {

                float scaled_value = value * scale_unit;
                float normalized_value = 0;

                if (_min_value == _max_value || value == fill_value) {
                    normalized_value = 0.f;
                } else {
                    normalized_value = (scaled_value - _min_value) / (_max_value - _min_value);
                }

                if (fill_value != value) {

                    // Reads the resized strip directly rather than a mutable copy; clamping and
                    // interpolation work as in make2dMapImage.
                    float x = normalized_value * bitmap_lut_res.getWidth();
                    int x0 = Math.max(0, (int) Math.floor(x));
                    int x1 = Math.min((int) Math.ceil(x), bitmap_lut_res.getWidth() - 1);

                    float x_fraction = x - x0;

                    if (x0 >= bitmap_lut_res.getWidth()) {
                        x0 = bitmap_lut_res.getWidth() - 1;
                    }

                    if (x1 >= bitmap_lut_res.getWidth()) {
                        x1 = bitmap_lut_res.getWidth() - 1;
                    }

                    int pixel_c0 = bitmap_lut_res.getPixel(x0, 0);
                    int red_c0 = Color.red(pixel_c0);
                    int green_c0 = Color.green(pixel_c0);
                    int blue_c0 = Color.blue(pixel_c0);

                    int pixel_c1 = bitmap_lut_res.getPixel(x1, 0);
                    int red_c1 = Color.red(pixel_c1);
                    int green_c1 = Color.green(pixel_c1);
                    int blue_c1 = Color.blue(pixel_c1);

                    red_value = (int) (red_c0 + (red_c1 - red_c0) * x_fraction);
                    green_value = (int) (green_c0 + (green_c1 - green_c0) * x_fraction);
                    blue_value = (int) (blue_c0 + (blue_c1 - blue_c0) * x_fraction);
                    alpha_value = 255;
                }
            }

            // No-data samples are sent as black at alpha 127 / 255, about 0.5.
            _data_visualization_controller.setDataVisualization3dOpticalVariableColorsItem(i, red_value / 255.0f, green_value / 255.0f, blue_value / 255.0f, alpha_value / 255.0f);
        }

        // Be sure to recycle the Bitmap so it can be collected

        bitmap_lut.recycle();
        bitmap_lut_res.recycle();
        bitmap_earth.recycle();
        bitmap_earth_res.recycle();
    }

    /**
     * Converts an offset in seconds from the first sample into a sample index. The offset is
     * rounded and the first sample time added back; for example, 12.4 with a first time of 1000
     * looks for 1012. The current cursor sample is checked first, then samples are scanned in
     * order for an exact match. If samples exist but none matches, n is returned, which
     * updateLabelsWithValueIndex treats as out of range.
     */
    int valueIndexFromTimeInterval(float time_interval) {

        int index_value = 0;
        float time_from_seconds = Math.round(time_interval) + _min_time_in_seconds;
        int n = _data_visualization_controller.getDataVisualizationProductValueCount();
        int time_in_seconds = _data_visualization_controller.getDataVisualizationProductValueTimeInSeconds(_current_value_index);

        if (time_from_seconds == time_in_seconds) {

            index_value = _current_value_index;

        } else {

            for (int i = 0; i < n; i++) {

                time_in_seconds = _data_visualization_controller.getDataVisualizationProductValueTimeInSeconds(i);
                if (time_from_seconds == time_in_seconds) {
                    index_value = i;
                    break;
                }

                index_value = n;
            }
        }

        return index_value;
    }

    /**
     * Posts to the UI thread because it is called from the GL thread. An index at or beyond the
     * sample count clears the labels.
     */
    void updateLabelsWithValueIndex(final int index_value, final float latitude, final float longitude) {

        runOnUiThread(new Runnable() {

            public void run() {

                if (index_value < _data_visualization_controller.getDataVisualizationProductValueCount()) {

                    int time_in_seconds = _data_visualization_controller.getDataVisualizationProductValueTimeInSeconds(index_value);
                    // Date shown = product start plus the sample's offset from the first sample. A
                    // sample at 1060 s, with a first time of 1000 s, adds 60 * 1000 ms to
                    // _datetime_from.
                    time_in_seconds = (int) (time_in_seconds - _min_time_in_seconds);

                    String product_date_string = _utils_activity.getDateTimeStringFromDateTime(time_in_seconds * 1000 + _datetime_from, "MMM dd, yyyy, hh:mm:ss aa");
                    _data_product_date.setText(product_date_string);

                    // Hemisphere letters replace the sign: -33.5 shows as 33.50° S, and 0 counts
                    // as N or E.
                    String latitude_suffix;
                    if (latitude < 0) {
                        latitude_suffix = "S";
                    } else {
                        latitude_suffix = "N";
                    }
                    String longitude_suffix;
                    if (longitude < 0) {
                        longitude_suffix = "W";
                    } else {
                        longitude_suffix = "E";
                    }

                    String lat = String.format("Lat: %.2f\u00b0 %s", Math.abs(latitude), latitude_suffix);
                    String lon = String.format("Lon: %.2f\u00b0 %s", Math.abs(longitude), longitude_suffix);
                    _data_product_lat.setText(lat);
                    _data_product_lon.setText(lon);

                    int value = 0;
                    char variable_type = _data_visualization_controller.getDataVisualizationOpticalProductVariableTypeDescriptor(_variable_index);
                    if (variable_type == 's') {
                        value = _data_visualization_controller.getDataVisualizationProductVariableValueParseShortAsInt(_variable_index, index_value);
                    } else if (variable_type == 'i') {
                        value = _data_visualization_controller.getDataVisualizationProductVariableValueAsInt(_variable_index, index_value);
                    }

                    float scale_unit = _data_visualization_controller.getDataVisualizationOpticalProductVariableScaleUnit(_variable_index);
                    float scaled_value = value * scale_unit;

                    // Fill values show None; other values are converted from Kelvin, like the
                    // range labels.
                    int fill_value = variable_type == 'i' ? _data_visualization_controller.getDataVisualizationOpticalProductVariableFillValueAsInt(_variable_index)
                            : _data_visualization_controller.getDataVisualizationOpticalProductVariableFillValueParseShortAsInt(_variable_index);
                    if (value != fill_value) {
                        String current_value = String.format("%.2f %s", scaled_value - 273.15,
                                _data_visualization_controller.getDataVisualizationProductVariableUnitName(_variable_index));

                        _variable_current_value.setText(current_value);
                    } else {
                        _variable_current_value.setText("None");
                    }

                } else {

                    _data_product_lat.setText("Lat: ");
                    _data_product_lon.setText("Lon: ");
                    _variable_current_value.setText("");

                    // Debug:
                    _data_product_date.setText("");
                }
            }
        });
    }

    /**
     * Deletes each entry directly inside the screenshot folder with File.delete, which does not
     * remove a non-empty subfolder. Does nothing when the folder does not exist.
     */
    private void clearScreenshotFolder() {

        File imagesDir = new File(_screenshot_folder_path);
        // Check if the Path exists in the File.
        boolean isDirectoryExists = imagesDir.exists();

        if (isDirectoryExists) {
            Log.d(TAG, "Clearing folder :" + imagesDir.getAbsolutePath());
            String[] children = imagesDir.list();
            for (int i = 0; i < children.length; i++) {
                new File(imagesDir, children[i]).delete();
            }
        }
    }

    /**
     * Shows a progress dialog, then starts a new thread that draws the bottom layout into
     * _plot_bitmap. The thread saves that bitmap and the GL snapshot as PNGs, then hands the paths
     * to sendEmailWithMultipleAttachments, which dismisses the dialog. Exceptions are caught and
     * logged.
     */
    private void doSendScreenshot() {

        //show a progress dialog while we get the screenshot
        _progress_mail_dialog = ProgressDialog.show(this, "", "Composing mail. Please wait ...", false);
        new Thread() {

            @Override
            public void run() {

                try {

                    // take screenshot
                    ArrayList<String> bitmap_list = new ArrayList<String>();

                    // The bottom layout is drawn through a Canvas into a bitmap of the layout's
                    // own size.
                    RelativeLayout layout_map = (RelativeLayout) findViewById(R.id.bottomLayoutDataVariableOpt);
                    layout_map.setDrawingCacheEnabled(true);

                    _plot_bitmap = Bitmap.createBitmap(layout_map.getWidth(), layout_map.getHeight(), Bitmap.Config.ARGB_8888);

                    // Notice some changes here to draw to the bitmap defined above.
                    Canvas canvas = new Canvas(_plot_bitmap);
                    layout_map.draw(canvas);

                    String map_filepath = saveBitmap(_map2d_bitmap_name);
                    bitmap_list.add(map_filepath);

                    // 3D snapshot goes first in the list - order is important
                    _gl_surface_3d_bitmap = SceneGLSurfaceView.getSnapshotBitmap();
                    // A missing snapshot is left to sendEmailWithMultipleAttachments, which asks
                    // for it once more.
                    if (_gl_surface_3d_bitmap != null) {

                        String gl_surface_filepath = saveBitmap(_3d_bitmap_name);
                        bitmap_list.add(0, gl_surface_filepath);
                    }

                    sendEmailWithMultipleAttachments(bitmap_list);
                } catch (Exception e) {
                    Log.e(TAG, "doSendScreenshot ex:" + e.toString());
                }
            }
        }.start();
    }

    /**
     * Writes the bitmap matching the given name as a PNG into the screenshot folder, creating the
     * folder if needed. Write errors are logged and the path is still returned, which is why the
     * sender checks File.exists before attaching. A name matching neither stored name leaves an
     * empty file.
     */
    private String saveBitmap(String bitmap_name) throws IOException {

        Log.d(TAG, "saveBitmap(): " + bitmap_name);

        File imagesDir = new File(_screenshot_folder_path);
        // Check if the Path exists in the File.
        boolean isDirectoryExists = imagesDir.exists();

        // If not then Create it.
        if (!isDirectoryExists) {
            // Create the Directory using the File object.
            imagesDir.mkdir();
            Log.d(TAG, "Screenshot folder created:" + imagesDir.getAbsolutePath());
        }

        // Create the Path or File using the final Directory Path, and the Image name.
        File imageFile = new File(_screenshot_folder_path, bitmap_name);

        // Compress the 'Bitmap/screenshot' & save as 'image compressed as PNG.'

        try {

            //Write file
            FileOutputStream fos = new FileOutputStream(imageFile);
            // The quality argument of 100 has no effect for PNG, which is lossless.
            if (bitmap_name.contentEquals(_3d_bitmap_name)) {
                _gl_surface_3d_bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            } else if (bitmap_name.contentEquals(_map2d_bitmap_name)) {
                _plot_bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            }

            fos.flush();
            fos.close();
        } catch (FileNotFoundException e) {
            Log.d(TAG, "FileNotFoundException: " + imageFile.getAbsolutePath() + " not found; " + e.toString());
        } catch (IOException e) {

            //Print e IOExcetpion
            Log.e(TAG, "IOException e:" + e.toString());
        }

        return imageFile.getAbsolutePath();
    }

    /**
     * This is called after taking a screenshot
     * (asynchronous because is time consuming)
     */
    public boolean sendEmailWithMultipleAttachments(ArrayList<String> filePaths) {

        //Use gl_surface snapshot:
        if (_gl_surface_3d_bitmap == null) {

            // Second try for the 3D snapshot when it was not ready during doSendScreenshot. The
            // path is inserted first so the 3D image stays ahead of the map.
            _gl_surface_3d_bitmap = SceneGLSurfaceView.getSnapshotBitmap();

            if (_gl_surface_3d_bitmap != null) {
                try {
                    String gl_surface_filepath = saveBitmap(_3d_bitmap_name);
                    filePaths.add(0, gl_surface_filepath);
                } catch (Exception e) {
                    Log.e(TAG, "sendEmailWithMultipleAttachments files ex:" + e.toString());
                }
            }
        }

        // ACTION_SEND_MULTIPLE carries all attachments in EXTRA_STREAM. The recipient list holds
        // one empty string, so the user fills in the address.
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
        // Put data in email Intent here
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{""});
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "ESA " + _satellite_name + " product: " + _product_name);
        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // The body repeats the labels as currently shown, so it reflects the last map position the
        // user moved to.
        String email_text = _satellite_name + " data"
                + "\n\n - Product Name: " + _data_product_name_v.getText()
                + "\n\n - Variable: " + _data_variable_name_v.getText()
                + "\n\n - Date: " + _data_product_date.getText()
                + "\n\n - Latitude: " + _data_product_lat.getText()
                + "\n\n - Longitude: " + _data_product_lon.getText()
                + "\n\n - Value: " + _variable_current_value.getText()
                + "\n\n\n\n Mail from ESA ers app";

        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, email_text);

        if (filePaths != null) {
            ArrayList<Parcelable> urisParcelable = new ArrayList<Parcelable>();
            Iterator<String> it = filePaths.iterator();
            while (it.hasNext()) {
                String file = it.next();
                Log.d(TAG, "sendMail(): adding " + file);
                File fileIn = new File(file);
                // Only existing files are attached, shared through FileProvider with the authority
                // packageName + ".provider". The read-permission flag lets the chosen app open
                // them.
                if (fileIn.exists()) {
                    Uri photoURI = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", fileIn);
                    fileIn.setReadable(true, false);
                    urisParcelable.add(photoURI);
                }
            }
            emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, urisParcelable);
        }

        // Each setType call replaces the previous type, so the type sent is
        // vnd.android.cursor.item/email.
        emailIntent.setType("image/png");
        emailIntent.setType("message/rfc822");
        emailIntent.setType("vnd.android.cursor.item/email");

        //close progress dialog
        _progress_mail_dialog.dismiss();

        // The chooser lets the user pick an app; returning from it triggers onResume, which takes
        // the _sending_mail path.
        startActivity(Intent.createChooser(emailIntent, "Send mail"));

        return true;
    }

    /// <<<<<-----NETWORK OPTICAL CLOUD METHODS----->>>>>
    private void cloudInitNetworkCommunication() {

        Log.d(TAG, "cloudInitNetworkCommunication");

        // Replaces the static client and connects to the cloud host on the ERS-1 port, or on the
        // ERS-2 port for any other satellite name.
        _socket_client_cloud = new SocketClient();
        if (_satellite_name.contentEquals("ERS-1"))
            _socket_client_cloud.connect("cloud.ersdata.example", UtilsActivity.CLOUD_SERVER_PORT_ERS1_ATSR);
        else
            _socket_client_cloud.connect("cloud.ersdata.example", UtilsActivity.CLOUD_SERVER_PORT_ERS2_ATSR);
    }

    /**
     * Asks for confirmation, then sends a download request for the shown product label over the
     * cloud socket.
     */
    public void showConfirmDialog() {

        AlertDialog.Builder confirmDialogBuilder = new AlertDialog.Builder(this);

        confirmDialogBuilder.setTitle("Confirm download");
        confirmDialogBuilder.setMessage("Are you sure to download this product on the Cloud ?");
        confirmDialogBuilder.setCancelable(true);

        confirmDialogBuilder.setPositiveButton("Download", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                SharedPreferences shared_pref = getSharedPreferences("esaersapp.esa_account", Context.MODE_PRIVATE);

                // Checks the account flag again at confirmation time; if it was cleared meanwhile,
                // nothing is sent.
                String is_cloud_enabled = shared_pref.getString("Cloud_enabled_ATSR", "");
                if (is_cloud_enabled.contentEquals("TRUE")) {

                    String str_UUID = shared_pref.getString("UUID_cloud", "");
                    String str_product_name = _data_product_name_v.getText().toString();

                    // The request text is 1:<UUID>:<label>, where the label is the shown product
                    // name with its .E1 or .E2 suffix, not the raw product name.
                    String request = "1:";
                    request = request.concat(str_UUID).concat(":");
                    request = request.concat(str_product_name);

                    // A false return from writeToStream is reported to the user as no server
                    // connection.
                    if (!_socket_client_cloud.writeToStream(request)) {

                        _utils_activity.showAlertDialog("No Cloud server connection!", "You have to be connected to the Cloud server to use this feature.", DataVisualizationOpticalActivity.this);
                    } else {

                        Log.d(TAG, "Cloud request sent : " + request);
                    }
                }
            }
        });

        confirmDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        confirmDialogBuilder.show();
    }

    /// <<<<<-----UNZIP AsynTask----->>>>>
    class AsyncTaskUnzip extends AsyncTask<String, Void, byte[]> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Runs off the UI thread: opens the URL, wraps the stream in GZIP decompression and
         * buffering, and reads everything into memory. IO and buffer-overflow failures return
         * null, which onPostExecute treats as a failed download.
         */
        @Override
        protected byte[] doInBackground(String... args) {

            Log.d(TAG, "AsyncTaskUnzip: " + args[0]);

            byte[] buffer = null;

            try {

                // Create a URL for the desired page
                URL url = new URL(args[0]);
                URLConnection connection = url.openConnection();

                // Get URL stream
                InputStream in_stream = connection.getInputStream();

                // Decompress GZIP stream
                InputStream gzipIS = new GZIPInputStream(in_stream);

                // Read decompressed bytes
                InputStream in = new BufferedInputStream(gzipIS);
                buffer = readBytes(in);
                // Closing the outer stream also closes the gzip and connection streams it wraps.
                in.close();

                Log.d(TAG, "AsyncTaskUnzip: readed " + buffer.length);
            } catch (BufferOverflowException e) {
                buffer = null;
            } catch (IOException e) {
                Log.d(TAG, "AsyncTaskUnzip - IOException: error.");
                buffer = null;
            }

            return buffer;
        }

        @Override
        protected void onPostExecute(byte[] result) {

            // Runs on the UI thread. On success it parses the bytes, sets the range and labels,
            // then queues the 3D build, which in turn posts the 2D map build back to the UI
            // thread.
            if (result != null) {

                // Create run time model (Successfully connected to ftp server).
                _data_visualization_controller.parseDataVisualizationOpticalProductData(result, result.length, _optical_variable_index);
                _variable_index = 0;

                // Update generic info in 2D view (Variable, min-max range, product name)
                doUpdate2DOpticalView();

                Log.d(TAG, "onPostExecute Opt: (result:" + result.length + ") done");
                Log.d(TAG, "PostExecute _current_value_index:" + _current_value_index + " Min=" + _min_value + " Max=" + _max_value + "  Opt var index=" + _optical_variable_index);

                // Queued after doUpdate2DOpticalView, so the GL thread reads the new _min_value
                // and _max_value.
                _gl_surface.queueEvent(new Runnable() {

                    @Override
                    public void run() {
                        _data_visualization_controller.makeDataVisualization3dOpticalProductVariableModel(0);

                        _data_visualization_controller.updateDataVisualization3dOpticalProductVariableValues(
                                0, _min_value, _max_value, 0f);

                        // This method updates all visualization structures
                        updateDataVisualizationControllerProduct();

                        _data_visualization_controller.updateDataVisualizationOpticalProductVariable3dCursor(
                                _current_value_index, _min_value, _max_value, 0);

                        // Save flag to flush reinit after screen rotation.
                        _product_variable_created = true;

                        // make2dMapImage touches views, so it is posted back to the UI thread. It
                        // needs the range set above and replaces the map image; it also pushes the
                        // same colours to the controller again.
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {

                                // Make the 2D map
                                Bitmap bitmap_2d = make2dMapImage();

                                Drawable d = new BitmapDrawable(getResources(), bitmap_2d);
                                _image_view_map.setImageDrawable(d);

                                _creating_data_progress_bar.setVisibility(ProgressBar.INVISIBLE);
                                _creating_data_text_v.setVisibility(TextView.INVISIBLE);
                            }
                        });
                    }
                });

                // Both buttons are enabled right after the 3D work is queued, not after the map
                // has been built.
                final Button data_vis_variable_btn = (Button) findViewById(R.id.data_visualization_opt_options_btn);
                data_vis_variable_btn.setEnabled(true);
                final ImageButton mail_button = (ImageButton) findViewById(R.id.variable_opt_mail_btn);
                mail_button.setEnabled(true);

            } else {

                // On failure the progress is hidden and a warning shown, and the index saved when
                // the dialog opened is restored, so the selection matches the product still
                // loaded.
                _creating_data_progress_bar.setVisibility(ProgressBar.INVISIBLE);
                _creating_data_text_v.setVisibility(TextView.INVISIBLE);

                Log.d(TAG, "onPostExecute: ftp connection problem.");
                _utils_activity.showAlertDialog("Warning", "Unable to retrieve " + _satellite_name + " data products.", DataVisualizationOpticalActivity.this);

                _optical_variable_index = _aux_optical_variable_ind;
            }
        }
    }
}
