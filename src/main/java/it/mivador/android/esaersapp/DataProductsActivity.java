/*
 * Shows the orbits of ERS data products found in a 48-hour window that starts at the date passed
 * in by the caller. onCreate computes the window, registers a broadcast receiver and starts one
 * index-download service request per day. The receiver appends each returned product name and
 * counts finished and failed requests; once every request has answered, it configures the native
 * scene controller, unregisters itself and calls onResume. With _broadcast_waiting now false,
 * onResume parses two timestamps from each name and queues an orbit per name on the GL thread.
 * Stopping while requests are pending drops the receiver, and the next resume sends the requests
 * again.
 */
package it.mivador.android.esaersapp;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import it.mivador.android.sam.SceneGLSurfaceView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DataProductsActivity extends Activity {
	private static String 						TAG = "DataProductsActivity";
	/**
	 * Kept as fields so onResume can register the same receiver and filter again after onStop has
	 * removed them.
	 */
	private BroadcastResponseReceiver			_receiver;
	private IntentFilter						_filter_receiver;
	/**
	 * True only when the "ProductsFrom" preference equals "ProductsFromCloud"; it decides which
	 * screen the back button opens.
	 */
	private boolean								_cloud_enabled = false;
	/**
	 * Set by onStop when it removes the receiver while replies are pending; onResume restarts the
	 * requests only when this is set.
	 */
	private boolean								_receiver_unregistered = false;
	private String								_active_satellite;
	private UtilsActivity						_utils_activity;
	private ProgressBar							_products_progress_bar;
	private TextView							_products_text_v;
	// Date and Time positioned on the current ERS page
	private TextView							_data_from_label;
	private TextView							_data_to_label;
	/**
	 * Search window in epoch milliseconds; _datetime_to is always 48 hours after _datetime_from.
	 */
	private long								_datetime_from = 0;
	private long								_datetime_to = 0;
	/**
	 * Time span of the selected product, handed to the visualization activities by the next
	 * button.
	 */
	private long								_product_datetime_from = 0;
	private long								_product_datetime_to = 0;
	// Broadcast
	private boolean								_broadcast_waiting = true;
	/**
	 * Set together with _broadcast_waiting = false; onResume rebuilds orbits only after this.
	 */
	private boolean								_orbits_created = false;
	public int									HTTP_REQUEST_CODE_INDEX = 110;
	// Active satellite Data
	private TextView							_data_product_name_label;
	/**
	 * Static, so the value outlives a single instance; while it is empty, buildOrbitByProductName
	 * selects the first product it keeps.
	 */
	private static String						_data_product_name = "";
	private SceneGLSurfaceView 					_gl_surface;
	private NativeInterface.AndroidDataProductsInterface		_data_products_controller;
	/**
	 * Lines gathered from all successful index replies, in arrival order; each updateProductOrbits
	 * call replaces it with a fresh list.
	 */
	private ArrayList<String>					_data_products_names = null;
	// Http requests
	private int									_http_request_n = 0;
	private int									_http_request_error_n = 0;
	private int									_http_request_done_n = 0;
	/**
	 * From the "ATSR_on" extra; selects the URL prefix, timestamp pattern, label format and target
	 * visualization activity.
	 */
	private boolean								_optical_data;

	static {
		System.loadLibrary("ERSApp");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// open Utils
		_utils_activity = UtilsActivity.getInstance();
		// Replaced by the "active_sat" extra whenever an intent is present.
		_active_satellite = "ERS-1";
		SharedPreferences shared_pref = getSharedPreferences("esaersapp.esa_account", 0);

		Intent intent = getIntent();
		if(intent != null) {
			_active_satellite = intent.getStringExtra("active_sat");
			_datetime_from = intent.getLongExtra("picker_date", 0);
			_optical_data = intent.getBooleanExtra("ATSR_on", false);
		}
		String date_f_string = _utils_activity.getDateTimeStringFromDateTime(_datetime_from, "MMM dd, yyyy, hh:mm:ss aa");
		// Example: a picked time of 10:00 on day D gives a window ending at 10:00 on day D+2.
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(_datetime_from);
		cal.add(Calendar.HOUR_OF_DAY, 48);
		_datetime_to = cal.getTimeInMillis();
		String date_t_string = _utils_activity.getDateTimeStringFromDateTime(_datetime_to, "MMM dd, yyyy, hh:mm:ss aa");

		Log.d(TAG, "Data products date from: " + date_f_string);
		Log.d(TAG, "Data products date to: " + date_t_string);
		
		String cloud_settings = shared_pref.getString("ProductsFrom", "");
		if (cloud_settings.contentEquals("ProductsFromCloud")) {
			_cloud_enabled = true;
		} else {
			_cloud_enabled = false;
		}
		// The receiver is registered before updateProductOrbits starts the services, so the first
		// replies have a listener.
		_filter_receiver = new IntentFilter(BroadcastResponseReceiver.ACTION_RESP);
		_filter_receiver.addCategory(Intent.CATEGORY_DEFAULT);
		_receiver = new BroadcastResponseReceiver(this);
		registerReceiver(_receiver, _filter_receiver);
		setContentView(R.layout.activity_data_products);
		_gl_surface = (SceneGLSurfaceView) findViewById(R.id.data_products_scene_view);
		Log.i(TAG, "Data products: creating controller");
		// Created before the requests go out, because the receiver drives this controller once all
		// replies arrive.
		_data_products_controller = new NativeInterface.AndroidDataProductsInterface(this);
		updateProductOrbits();
		_products_progress_bar = (ProgressBar)findViewById(R.id.products_progressBar);
		_products_text_v = (TextView) findViewById(R.id.products_textView);
		_data_from_label = (TextView) findViewById(R.id.data_products_from_label);
		_data_from_label.setText(date_f_string);
		_data_to_label = (TextView) findViewById(R.id.data_products_to_label);
		_data_to_label.setText(date_t_string);
	    Button data_back_button = (Button) findViewById(R.id.data_products_back_btn);
	    data_back_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.setSelected(true);
	    		// Without cloud, go back to DataActivity; with cloud, go to CloudActivity, with
	    		// "CloudServerRA" true only for non-optical data. Both paths finish this activity.
	    		if (!_cloud_enabled) {
					Log.d(TAG, "Opening Data Activity");
					Intent data_products_i = new Intent(DataProductsActivity.this,
							DataActivity.class);
					data_products_i.putExtra("access_fragment_on", false);
	     			startActivity(data_products_i);
	     			finish();
	    		} else {
					Log.d(TAG, "Opening Cloud Activity");
					Intent cloud_i = new Intent(DataProductsActivity.this, CloudActivity.class);
					cloud_i.putExtra("CloudServerSatellite", _active_satellite);
					if (_optical_data) {
						cloud_i.putExtra("CloudServerRA", false);
					} else {
						cloud_i.putExtra("CloudServerRA", true);
					}
					startActivity(cloud_i);
					finish();
	    		}
				return;
			}
		});
	    _data_product_name_label = (TextView) findViewById(R.id.data_products_name);
	    _data_product_name_label.setText("");
	    ImageButton range_prev_btn = (ImageButton) findViewById(R.id.data_products_range_prev_btn);
	    // Both range buttons stay disabled until doHideProgressBar enables them after the orbits
	    // are built.
	    range_prev_btn.setEnabled(false);
		range_prev_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_data_products_controller.selectDataProductsSceneControllerPreviousDataProducts();
			}
		});
	    ImageButton range_next_btn = (ImageButton) findViewById(R.id.data_products_range_next_btn);
	    range_next_btn.setEnabled(false);
		range_next_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_data_products_controller.selectDataProductsSceneControllerNextDataProducts();
			}
		});
	    Button data_products_next_btn = (Button) findViewById(R.id.data_products_next_btn);
	    // Disabled until doHideProgressBar, or a re-request in onResume, enables it.
	    data_products_next_btn.setEnabled(false);
	        // selected is used to draw the correct style for the selected state
	    data_products_next_btn.setSelected(true);
	    data_products_next_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.setSelected(true);
				// Non-optical products open DataVisualizationActivity and optical ones
				// DataVisualizationOpticalActivity, each with the same four extras.
				if (!_optical_data) {
					Intent data_visualization_i = new Intent(DataProductsActivity.this,
							DataVisualizationActivity.class);
					data_visualization_i.putExtra("satellite_name", _active_satellite);
					data_visualization_i.putExtra("product_name", _data_product_name);
					data_visualization_i.putExtra("product_datetime_from", _product_datetime_from);
					data_visualization_i.putExtra("product_datetime_to", _product_datetime_to);
					startActivity(data_visualization_i);
				} else {
					Intent data_visualization_opt_i = new Intent(DataProductsActivity.this,
							DataVisualizationOpticalActivity.class);
					data_visualization_opt_i.putExtra("satellite_name", _active_satellite);
					data_visualization_opt_i.putExtra("product_name", _data_product_name);
					data_visualization_opt_i.putExtra("product_datetime_from", _product_datetime_from);
					data_visualization_opt_i.putExtra("product_datetime_to", _product_datetime_to);
					Log.d(TAG, "-- Intent from=" + _product_datetime_from + " to=" + _product_datetime_to);
					startActivity(data_visualization_opt_i);
				}
			}
		});
		Log.i(TAG, "Data Products: onCreate end");
	} 

	
	/**
	 * With this empty override, the on-screen back button, which also finishes the activity, is
	 * the only way out.
	 */
	@Override
	public void onBackPressed() {
		// Back button is disabled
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
		Log.i(TAG, "Data Products onPause");
		// Only the GL surface is paused here; the receiver is handled in onStop.
		_gl_surface.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// While replies are pending, the GL surface is not resumed; a resume just restarts the
		// requests if onStop dropped the receiver.
		if (_broadcast_waiting) {
			if (_receiver_unregistered) {
				_receiver_unregistered = false;
				registerReceiver(_receiver, _filter_receiver);
				// Counters restart at zero because updateProductOrbits counts the new requests
				// again and replies sent while unregistered are lost.
				_http_request_n = 0;
				_http_request_error_n = 0;
				_http_request_done_n = 0;
				updateProductOrbits();
			    Button data_products_next_btn = (Button) findViewById(R.id.data_products_next_btn);
			    data_products_next_btn.setEnabled(true);
			    // selected is used to draw the correct style for the selected state
			    data_products_next_btn.setSelected(false);				
				Log.i(TAG, "Data Products onResume: receiver registered");
			}
		} else {
			// Runs after all replies are in, including the direct call from the receiver. It
			// clears the selection so the rebuild selects the first kept product again, and it
			// adds every orbit anew.
			_gl_surface.onResume();
			if (_orbits_created) {
				Log.i(TAG, "Data Products onResume building " + _data_products_names.size() + " orbits");
				if(_data_products_names.size() > 0) {
					_data_product_name = "";
					for (int i = 0; i < _data_products_names.size(); i++) {	
						buildOrbitByProductName(_data_products_names.get(i), i);
					}
				}
			}
			Log.i(TAG, "Data Products onResume ");
		}
	}

	@Override
	protected void onStop() {
		// Only unregister while waiting; after completion the receiver has already unregistered
		// itself, and unregistering twice throws IllegalArgumentException.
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

	private void updateProductOrbits() {
		// Example: optical data for a satellite other than ERS-1 gives
		// ".../data/ATSR_ERS2/Data/Index/", and each day then appends "yyyyMMdd.idx".
		String url_string = "http://data-server.example/webiphone/ERSApp/data/";
		if(_optical_data) {
			url_string = url_string.concat("ATSR_");
		}
		if (_active_satellite.contains("ERS-1")) {
			url_string = url_string.concat("ERS1/Data/Index/");
		} else {
			url_string = url_string.concat("ERS2/Data/Index/");
		}
    	long datetime_current = _datetime_from;
		SimpleDateFormat date_f = new SimpleDateFormat("yyyyMMdd");
		_data_products_names = new ArrayList<String>();
		Calendar current_cal = Calendar.getInstance();
		// One intent is reused; each startService call carries the url extra set just before it.
		Intent intent = new Intent(DataProductsActivity.this, BroadcastIntentService.class);
		// The bound is inclusive, so the 48-hour window from D 10:00 requests three files, for
		// days D, D+1 and D+2.
		while (datetime_current <= _datetime_to) {
			String data_index_string = date_f.format(datetime_current);
			String url_idx_string = url_string.concat(data_index_string + ".idx");
			intent.putExtra("url", url_idx_string);
			startService(intent);
			// Setting this on every request keeps the lifecycle in waiting mode, also on the
			// re-request path from onResume.
			_broadcast_waiting = true;
			_http_request_n ++;
			// increment day
			current_cal.setTimeInMillis(datetime_current);
			current_cal.add(Calendar.HOUR_OF_DAY, 24);
			datetime_current = current_cal.getTimeInMillis();
		}
		Log.i(TAG, "DataProducts: Broadcast request data index n = " + _http_request_n);
	}

	private void buildOrbitByProductName(String product_name, int product_id) {
		Pattern pattern;
		// Optical names carry timestamps like yyyyMMdd_HHmmss and the others like yyyyMMddTHHmmss;
		// find() collects every match in order.
		if( _optical_data ) {
			pattern = Pattern.compile("\\d{8}_\\d{6}");
		} else {
			pattern = Pattern.compile("\\d{8}T\\d{6}");
		}
		Matcher matcher = pattern.matcher(product_name);
		if (matcher != null) {
			// The first name shows the progress indicator; hiding it is queued for the last name.
			if(product_id == 0) {
				_products_progress_bar.setVisibility(View.VISIBLE);
				_products_text_v.setVisibility(View.VISIBLE);
			}
			ArrayList<String> product_names = new ArrayList<String>();
			boolean has_next = matcher.find();
			while (has_next) {
				String current_product_name = matcher.group();
				product_names.add(current_product_name);
				has_next = matcher.find();
			}
			// Only names with exactly two timestamps give an orbit: the first is its start and the
			// second its end.
			if(product_names.size() == 2) {
				long product_dt_from;
				long product_dt_to;
				if( _optical_data ) {
					product_dt_from = _utils_activity.getDateTimeMillisFromString(product_names.get(0), "yyyyMMdd_HHmmss");
					product_dt_to = _utils_activity.getDateTimeMillisFromString(product_names.get(1), "yyyyMMdd_HHmmss");
				} else {
					product_dt_from = _utils_activity.getDateTimeMillisFromString(product_names.get(0), "yyyyMMdd'T'HHmmss");
					product_dt_to = _utils_activity.getDateTimeMillisFromString(product_names.get(1), "yyyyMMdd'T'HHmmss");	
				}
				// Since _datetime_from < _datetime_to, this holds only when start and end both lie
				// strictly before the window start. Example: with the window starting at 10:00,
				// 08:00–09:30 is skipped while 09:00–11:00 is kept.
				if(_datetime_from >= product_dt_from && _datetime_from != product_dt_from && product_dt_from < _datetime_to &&
						_datetime_from >= product_dt_to && _datetime_from != product_dt_to && product_dt_to < _datetime_to) {
					// Product not inside the time range
				} else {
					if (_data_product_name.isEmpty()) {
						String product_dt_from_string = _utils_activity.getDateTimeStringFromDateTime(product_dt_from, "MMM dd, yyyy, hh:mm:ss aa");
						String product_dt_to_string = _utils_activity.getDateTimeStringFromDateTime(product_dt_to, "MMM dd, yyyy, hh:mm:ss aa");
						_data_product_name = product_name;
						updateProductNameLabel(_data_product_name);
						_product_datetime_from = product_dt_from;
						_data_from_label.setText(product_dt_from_string);
						_product_datetime_to = product_dt_to;
						_data_to_label.setText(product_dt_to_string);
					}
					// Final copies are needed so the Runnable can capture them.
					final long dt_from = product_dt_from;
					final long dt_to = product_dt_to;
					// Runs on the GL thread; Calendar.MONTH is zero-based, so 1 is added to pass
					// months 1–12 to the controller.
					_gl_surface.queueEvent(new Runnable() {
						public void run() {
							Calendar calendar_from = Calendar.getInstance();
							calendar_from.setTimeInMillis(dt_from);
							Calendar calendar_to = Calendar.getInstance();
							calendar_to.setTimeInMillis(dt_to);
							_data_products_controller.addDataProductsSceneControllerOrbit(product_name,
									calendar_from.get(Calendar.YEAR), calendar_from.get(Calendar.MONTH)+1, calendar_from.get(Calendar.DAY_OF_MONTH), calendar_from.get(Calendar.HOUR_OF_DAY), calendar_from.get(Calendar.MINUTE), calendar_from.get(Calendar.SECOND),
									calendar_to.get(Calendar.YEAR), calendar_to.get(Calendar.MONTH)+1, calendar_to.get(Calendar.DAY_OF_MONTH), calendar_to.get(Calendar.HOUR_OF_DAY), calendar_to.get(Calendar.MINUTE), calendar_to.get(Calendar.SECOND));
							// The orbit for the last list index hides the progress indicator after
							// it has been added.
							if(product_id == _data_products_names.size() - 1) {
								doHideProgressBar();
							}
						}
					});
				}
			} else if (product_id == _data_products_names.size() - 1) {
				// Queued on the GL thread so the hide runs after orbits queued before it.
				_gl_surface.queueEvent(new Runnable() {
					public void run() {
						doHideProgressBar();
					}
				});
			}
		}
	}
	
	private void doHideProgressBar() {
		// Posted to the UI thread because callers run on the GL thread.
		runOnUiThread(new Runnable() {
			public void run() {
				_products_progress_bar.setVisibility(View.INVISIBLE);
				_products_text_v.setVisibility(View.INVISIBLE);
			    Button data_products_next_btn = (Button) findViewById(R.id.data_products_next_btn);
			    data_products_next_btn.setEnabled(true);
			    // selected is used to draw the correct style for the selected state
			    data_products_next_btn.setSelected(false);
			    // The range buttons are enabled only when at least one name was received.
			    if(_data_products_names.size() > 0) {
				    ImageButton range_prev_btn = (ImageButton) findViewById(R.id.data_products_range_prev_btn);
				    range_prev_btn.setEnabled(true);
				    ImageButton range_next_btn = (ImageButton) findViewById(R.id.data_products_range_next_btn);
				    range_next_btn.setEnabled(true);				    
			    }
			}
		});
	}
	
	public void selectedDataProductChanged(final String product_name, final int start_year, final int start_month, final int start_day, final int start_hour, final int start_minute, final int start_second,
			final int finish_year, final int finish_month, final int finish_day, final int finish_hour, final int finish_minute, final int finish_second) {
		// Work is posted to the UI thread, so this may be called from any thread; the months
		// arrive as 1–12 and are converted to Calendar's zero-based months.
		runOnUiThread(new Runnable() {
			public void run() {
				_data_product_name = product_name;
				updateProductNameLabel(_data_product_name);
				Calendar calendar_start = Calendar.getInstance();
				calendar_start.set(start_year, start_month-1, start_day, start_hour, start_minute, start_second);
				_product_datetime_from = calendar_start.getTimeInMillis();
				String start = _utils_activity.getDateTimeStringFromDateTime(calendar_start.getTimeInMillis(), "MMM dd, yyyy, hh:mm:ss aa");
				_data_from_label.setText(start);
				Calendar calendar_finish = Calendar.getInstance();
				calendar_finish.set(finish_year, finish_month - 1, finish_day, finish_hour, finish_minute, finish_second);
				_product_datetime_to = calendar_finish.getTimeInMillis();
				String finish = _utils_activity.getDateTimeStringFromDateTime(calendar_finish.getTimeInMillis(), "MMM dd, yyyy, hh:mm:ss aa");
				_data_to_label.setText(finish);
			}
		});
	}

	private void updateProductNameLabel(String data_product_name) {
		String product_name_label;
		if(_optical_data) {
	    	// For optical names, the last 23 characters are dropped and ".E1" or ".E2" is appended
	    	// depending on an exact "ERS-1" match. A name shorter than 23 characters throws
	    	// StringIndexOutOfBoundsException.
	    	product_name_label = data_product_name.substring(0, data_product_name.length() - 23);
	    	if(_active_satellite.contentEquals("ERS-1")) {
	    		product_name_label = product_name_label.concat(".E1");
	    	} else {
	    		product_name_label = product_name_label.concat(".E2");
	    	}
    	} else {
    		// Every "_iOS" occurrence is removed.
    		product_name_label = data_product_name.replaceAll("_iOS", "");
    	}
		_data_product_name_label.setText(product_name_label);
	}
	
	/**
	 * An inner class, so it reads and updates the activity's fields directly.
	 */
	public class BroadcastResponseReceiver extends BroadcastReceiver {
		public static final String		ACTION_RESP = "http.intent.action.MESSAGE_PROCESSED";
		/**
		 * Used as the owner of the alert dialogs.
		 */
		private Context					data_products_context;

		public BroadcastResponseReceiver (Context context) {
			data_products_context = context;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
	    	// A missing "result" extra defaults to 2 and counts as a failure; 0 means success, and
	    	// its lines come from "read_lines_l".
	    	int result_code = intent.getIntExtra("result", 2);
	    	if(result_code == 0) {
		    	ArrayList<String> data_products_names = intent.getStringArrayListExtra("read_lines_l");
		    	for(int i = 0; i < data_products_names.size(); i++) {
		    		_data_products_names.add(data_products_names.get(i));
		    	}
	    	} else if(result_code == 1) {
				Log.d(TAG, "onActivityResult: INVALID_URL_CODE");
				_http_request_error_n ++;
	    	} else if (result_code == 2) {
				Log.d(TAG, "onActivityResult: " + _active_satellite + " data range ERROR_CODE");
				_http_request_error_n ++;
	    	}
			// Every reply counts as done whatever its result code, so completion is reached even
			// when all requests fail.
			_http_request_done_n ++;
			Log.d(TAG, "onActivityResult: Check reqDone " + _http_request_done_n + " VS reqTot " + _http_request_n);
			// Warns when every request failed, for example 3 errors out of 3 requests.
			if (_http_request_error_n == _http_request_n) {
				_products_progress_bar.setVisibility(View.INVISIBLE);
				_products_text_v.setVisibility(View.INVISIBLE);
				_utils_activity.showAlertDialog("Warning", "Unable to request " + _active_satellite + 
						" data index informations.", data_products_context);
			}
			// Once all replies are in, the controller is set up in this order: scene, view, then
			// satellite. Orbits are added only later from onResume.
			if (_http_request_done_n == _http_request_n) {
				_data_products_controller.setCurrentSceneController("DataProducts");
				_data_products_controller.setSceneView(_gl_surface.getSceneView());
				_data_products_controller.setDataProductsSceneControllerActiveSatellite(_active_satellite);
				if (_data_products_names.size() == 0) {
					_products_progress_bar.setVisibility(View.INVISIBLE);
					_products_text_v.setVisibility(View.INVISIBLE);
					_utils_activity.showAlertDialog("Warning", 
							"Unable to request ERS data index information.",	data_products_context);
				}
				// Clearing the waiting flag before unregistering stops onStop from unregistering
				// again. Calling onResume directly then takes its orbit-building branch at once.
				_broadcast_waiting = false;
				_orbits_created = true;
				unregisterReceiver(_receiver);
				onResume();
			}
		}
	}
}
