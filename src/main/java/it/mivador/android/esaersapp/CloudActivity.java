/*
 * Hosts three cloud fragments (single download, multi download and monitor) in one container and
 * switches between them with tab buttons that detach the attached fragment and attach the chosen
 * one, tracked by three boolean flags. The fragments start HTTP requests for the ERS-1 and ERS-2
 * data time ranges, and their results come back through onActivityResult. That method hands the
 * parsed ranges to the visible fragment and counts completions and errors. After two completions
 * it dismisses the fragment's progress dialog, stops its service and unlocks the Next,
 * multi-download and monitor buttons. The Next button then reads the visible fragment's satellite
 * and picker dates and launches DataProductsActivity or CloudMultiAreaSelectionActivity, while
 * Home returns to DataActivity. Fragment code reaches back into this activity through its public
 * fields and helper methods.
 */
package it.mivador.android.esaersapp;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import java.util.ArrayList;

/**
 * This Activity create a main container for three Fragments:
 * - CloudSingleDownloadFragment
 * - CloudMultiDownloadsFragment
 * - CloudMonitorFragment
 */
public class CloudActivity extends ActionBarActivity {

	/**
	 * Log tag shared by every message this activity writes.
	 */
	final private static String TAG = "CloudActivity";
	
	// ************************************************************************
	// Attributes
	protected UtilsActivity _utils_activity;

	// if true, data fragment is RA mode
	public boolean _data_fragment_accessRA_on = false;

	/**
	 * Dialog shown and dismissed by showProgressDialog; it stays null until that method is called
	 * with on set to true.
	 */
	ProgressDialog _progress_dialog = null;

	//to be sure about satellite data to show and download
	public String 	_satellite_name = "";
	
	// fragment manager reference
	FragmentManager mFragmentManager;
	
	// Fragments references
	CloudSingleDownloadFragment _fragment_cloud_single_d = null;
	CloudMultiDownloadsFragment _fragment_cloud_multi_d = null;
	CloudMonitorFragment _fragment_cloud_monitor = null;

	/**
	 * These three flags record which fragment is attached. The single fragment starts attached,
	 * and each tab handler clears the flag of the fragment it detaches and sets the flag of the
	 * one it attaches, so one flag is true after each switch.
	 */
	public boolean _fragment_single = true;
	public boolean _fragment_multi = false;
	public boolean _fragment_monitor = false;

	// the current date of selected Single Download Fragment
	public long _single_picker_date = 0;

	// variable to condition the progress dialog management
	private int _http_request_done = 0;
	/**
	 * Together with _http_request_done, counts the range replies received and how many failed.
	 * Both counters are reset to 0 when the single or multi tab is chosen, and onActivityResult
	 * acts once the done count reaches 2.
	 */
	private int _http_request_error = 0;
	
	// internal buttons reference
	private Button _cloud_next_button;
	private Button _monitor_refresh_button;
	private Button _monitor_option_button;
	
	// downloaded data time ranges
	private String _ERS1_datetime_range;
	/**
	 * Raw first line of each downloaded time-range reply in single mode, cut into from and to
	 * stamps in onActivityResult.
	 */
	private String _ERS2_datetime_range;
	
	// ************************************************************************
	// Activity interface implementation
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cloud);

		//intent sent from DataProductsActivity
		Intent intent = getIntent();
		if (null != intent) {
			//intent sent from DataProductsActivity option menu
			String satellite = intent.getStringExtra("CloudServerSatellite");
			// With no CloudServerSatellite extra, the RA flag is read from access_fragmentRA_on.
			// With that extra, the activity came from the DataProductsActivity menu, the satellite
			// name is kept, and the RA flag arrives as CloudServerRA.
			if (satellite == null) {
				_data_fragment_accessRA_on = intent.getBooleanExtra("access_fragmentRA_on",false);
			} else {
				Log.i(TAG, "Intent from DataProducts");
				_satellite_name = satellite;
				_data_fragment_accessRA_on = intent.getBooleanExtra("CloudServerRA",false);
			}
		}
		
		// Shared helper for preferences, date formatting and alert dialogs, used by the Next
		// button and onActivityResult.
		_utils_activity = UtilsActivity.getInstance(); 	
		
		// here we initialize the default fragments (using the FragmentManager)
		mFragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
			
		// The three fragments are created once here and only attached or detached afterwards, so
		// the same instances, and the fields the buttons read from them, persist across tab
		// switches.
		_fragment_cloud_single_d = new CloudSingleDownloadFragment();
		_fragment_cloud_multi_d = new CloudMultiDownloadsFragment();
		_fragment_cloud_monitor = new CloudMonitorFragment();

		// fragment added to be detached
		fragmentTransaction.add(R.id.cloudFragmentForChange, _fragment_cloud_single_d,
				"FRAGMENT_CLOUD_SINGLE_DOWN");
		// Each fragment goes into the same container under a fixed tag, which the
		// currentFragmentIs* helpers look up later.
		fragmentTransaction.add(R.id.cloudFragmentForChange, _fragment_cloud_multi_d,
				"FRAGMENT_CLOUD_MULTI_DOWN");
		fragmentTransaction.add(R.id.cloudFragmentForChange, _fragment_cloud_monitor,
				"FRAGMENT_CLOUD_MONITOR");

		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
		// Only the single-download fragment is meant to remain attached at start, matching the
		// initial flag values.
		fragmentTransaction.detach(_fragment_cloud_multi_d);
		fragmentTransaction.detach(_fragment_cloud_monitor);
		
		// ************************************************************************
		// Interface: Home button
		//		1. The dedicated Home Button
		final Button cloud_home_button = (Button) findViewById(R.id.cloud_home_btn);
		// Returns to DataActivity, always sending access_fragment_on and mirroring the RA flag.
		// When a download fragment is visible, it also sends the satellite of that fragment's
		// inner page; with the monitor visible, no active_sat extra is sent. This activity then
		// finishes.
		cloud_home_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.setSelected(true);

				Intent data_i = new Intent(CloudActivity.this, DataActivity.class);
				data_i.putExtra("access_fragment_on", true);
				
				if (_data_fragment_accessRA_on) {
					data_i.putExtra("access_fragmentRA_on", true);
				}
				else {
					data_i.putExtra("access_fragmentRA_on", false);
				}
				//Intent request "active_sat" extra sent from current fragment
				 if (currentFragmentIsSingleDownload()) {
					 // A _current_fragment value containing "ers1" maps to ERS-1; any other value
					 // maps to ERS-2.
					 if (_fragment_cloud_single_d._current_fragment.contains("ers1")) {
						 data_i.putExtra("active_sat","ERS-1");
					 }
					 else {
						data_i.putExtra("active_sat","ERS-2");
					 }
				 }
				 else if (currentFragmentIsMultiDownloads()) {
					 if (_fragment_cloud_multi_d._current_fragment.contains("ers1")) {
						 data_i.putExtra("active_sat","ERS-1");
					 } 
					 else {
						 data_i.putExtra("active_sat","ERS-2");
					 }	 
				 }
				startActivity(data_i);
				finish();
			}
		});

		// ************************************************************************
		// Interface: Download panel
		//		1. The dedicated Single Download Button
		_cloud_next_button = (Button) findViewById(R.id.cloud_next_btn);
		
		// Next starts disabled. onActivityResult enables it only after both range requests are in,
		// with fewer than two errors.
		_cloud_next_button.setVisibility(View.VISIBLE);
		_cloud_next_button.setEnabled(false);
		// ************************************************************************
		// Cloud next button starts relative cloud activity
		_cloud_next_button.setOnClickListener(new View.OnClickListener() {			
			// Acts on whichever download fragment is visible. The button is hidden while the
			// monitor tab shows, and if neither download fragment is visible the click does
			// nothing.
			@Override
			public void onClick(View v) {
				
				//Cloud single download
				if (currentFragmentIsSingleDownload()) {
					// update shared preferences with Products from Cloud
					_utils_activity.writeToSharedPref(getApplicationContext(), "esaersapp.esa_account", 
						"ProductsFrom","ProductsFromCloud");

					// Single path: sends the satellite, the fragment's ATSR choice and the date
					// picked on that satellite's page, which is also kept in _single_picker_date,
					// and then finishes this activity.
					Intent data_products_i = new Intent(CloudActivity.this, DataProductsActivity.class);
					//Intent request "active_sat" extra sent from current fragment
					if (_fragment_cloud_single_d._current_fragment.contains("ers1")) {
						_single_picker_date = _fragment_cloud_single_d._fragment_ers1.getCurrentDate();
						data_products_i.putExtra("active_sat","ERS-1");
						data_products_i.putExtra("ATSR_on",_fragment_cloud_single_d._optical_data_selection);
					}
					else {
						_single_picker_date = _fragment_cloud_single_d._fragment_ers2.getCurrentDate();
						data_products_i.putExtra("active_sat","ERS-2");
						data_products_i.putExtra("ATSR_on",_fragment_cloud_single_d._optical_data_selection);
					}
					data_products_i.putExtra("picker_date",_single_picker_date);
					startActivity(data_products_i);
					//activity not longer needed
					finish();
				} //Multi-download
				else if (currentFragmentIsMultiDownloads()) {
					long start_picker_date;
					long end_picker_date;
					String active_satellite;
					if (_fragment_cloud_multi_d._current_fragment.contains("ers1")) {
						Log.i(TAG,"MULTI Start ers1");
						start_picker_date = _fragment_cloud_multi_d._fragment_multi_ers1._start_picker_date_ers1;
						end_picker_date = _fragment_cloud_multi_d._fragment_multi_ers1._end_picker_date_ers1;
						active_satellite = "ERS-1";
					}
					else {
						Log.i(TAG,"MULTI Start ers2");
						start_picker_date = _fragment_cloud_multi_d._fragment_multi_ers2._start_picker_date_ers2;
						end_picker_date = _fragment_cloud_multi_d._fragment_multi_ers2._end_picker_date_ers2;
						active_satellite = "ERS-2";
					}
					// Equal start and end dates are accepted. Only an end strictly before the
					// start shows the warning and stops the launch.
					if (end_picker_date < start_picker_date) {
						showAlertDialogMessage("Warning","Please, check that End range date " +
								"is greater than Start range date");
					}
					else {
						// Both dates are formatted only for the log line; the extras carry the raw
						// long values.
						String startP = _utils_activity.getDateTimeStringFromDateTime(start_picker_date, "MMMM dd, yyyy, hh:mm:ss aa");
						String endP = _utils_activity.getDateTimeStringFromDateTime(end_picker_date, "MMMM dd, yyyy, hh:mm:ss aa");
						Log.i(TAG,"MULTI Start:"+startP+" End:"+endP);
						
						Intent cloud_multiarea_i = new Intent(CloudActivity.this, CloudMultiAreaSelectionActivity.class);
						cloud_multiarea_i.putExtra("from_picker_date",start_picker_date);
						cloud_multiarea_i.putExtra("to_picker_date",end_picker_date);
						// cloudATSR is always the inverse of the RA flag: RA mode sends false, and
						// any other mode sends true.
						if (_data_fragment_accessRA_on) {
							cloud_multiarea_i.putExtra("cloudATSR",false);
						}
						else {
							cloud_multiarea_i.putExtra("cloudATSR",true);
						}
						cloud_multiarea_i.putExtra("active_satellite",active_satellite);	
						// Unlike the single path, this path does not call finish, so this activity
						// stays in the task under the area selection screen.
						startActivity(cloud_multiarea_i);
					}
				} 
			}
		});

		// ************************************************************************
		// Interface: Monitor button
		//		1. The dedicated Monitor Refresh Button
		_monitor_refresh_button = (Button) findViewById(R.id.cloud_monitor_refresh_button);
		//		2. The dedicated Monitor Option Button
		_monitor_option_button = (Button) findViewById(R.id.cloud_monitor_option_button);
		//Not visible at the beginnin
		_monitor_refresh_button.setVisibility(View.GONE);
		// The monitor controls stay hidden until the monitor tab is chosen, and the Next button is
		// hidden while that tab shows.
		_monitor_option_button.setVisibility(View.GONE);
		
		//Selection Buttons
		final Button single_download_frag_button = (Button) findViewById(R.id.cloud_single_download_btn);
		final Button multi_download_frag_button = (Button) findViewById(R.id.cloud_multi_download_btn);
		final Button monitor_frag_button = (Button) findViewById(R.id.cloud_monitor_btn);
		//Initial Button status
		single_download_frag_button.setSelected(true);
		multi_download_frag_button.setSelected(false);
		monitor_frag_button.setSelected(false);
		// -- multi download frag button
		multi_download_frag_button.setTextColor(Color.rgb(120, 120, 120));
		// The multi and monitor tabs start grey and disabled. onActivityResult enables them once
		// both range requests are complete.
		multi_download_frag_button.setEnabled(false);
		multi_download_frag_button.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Resetting the counters makes the next pair of range replies count from zero, so
				// the progress value and the two-completion check in onActivityResult start over.
				_http_request_done = 0;
				_http_request_error = 0;
				_cloud_next_button.setVisibility(View.VISIBLE);
				_monitor_refresh_button.setVisibility(View.GONE);
				_monitor_option_button.setVisibility(View.GONE);
				_cloud_next_button.setText("Selection");
				multi_download_frag_button.setTextColor(Color.rgb(250, 250, 250));
				single_download_frag_button.setTextColor(Color.rgb(120, 120, 120));
				monitor_frag_button.setTextColor(Color.rgb(120, 120, 120));
				multi_download_frag_button.setSelected(true);
				single_download_frag_button.setSelected(false);
				monitor_frag_button.setSelected(false);
				FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
				fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				// detach old fragment and attach new fragment
				if (_fragment_single) {
					fragmentTransaction.detach(_fragment_cloud_single_d);
					_fragment_single = false;
				} else if (_fragment_monitor) {
					fragmentTransaction.detach(_fragment_cloud_monitor);
					_fragment_monitor = false;
				}
				fragmentTransaction.attach(_fragment_cloud_multi_d);
				fragmentTransaction.commit();
				_fragment_multi = true;
			}
		});
		
		// -- single download frag button
		single_download_frag_button.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Same counter reset and fragment swap as the multi handler, with Next labelled
				// "Products" for the single path.
				_http_request_done = 0;
				_http_request_error = 0;
				_cloud_next_button.setVisibility(View.VISIBLE);
				_monitor_refresh_button.setVisibility(View.GONE);
				_monitor_option_button.setVisibility(View.GONE);
				_cloud_next_button.setText("Products");
				single_download_frag_button.setTextColor(Color.rgb(250, 250, 250));
				multi_download_frag_button.setTextColor(Color.rgb(120, 120, 120));
				monitor_frag_button.setTextColor(Color.rgb(120, 120, 120));
				single_download_frag_button.setSelected(true);
				multi_download_frag_button.setSelected(false);
				monitor_frag_button.setSelected(false);
				FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
				fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				// detach old fragment and attach new fragment
				if (_fragment_multi) {
					fragmentTransaction.detach(_fragment_cloud_multi_d);
					_fragment_multi = false;
				} else if (_fragment_monitor) {
					fragmentTransaction.detach(_fragment_cloud_monitor);
					_fragment_monitor = false;
				}
				fragmentTransaction.attach(_fragment_cloud_single_d);
				fragmentTransaction.commit();
				_fragment_single = true;
			}
		});
		
		// -- monitor frag button
		monitor_frag_button.setTextColor(Color.rgb(120, 120, 120));
		monitor_frag_button.setEnabled(false);
		monitor_frag_button.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Unlike the two download tabs, this handler leaves the request counters
				// unchanged.
				_cloud_next_button.setVisibility(View.GONE);
				_monitor_refresh_button.setVisibility(View.VISIBLE);
				_monitor_option_button.setVisibility(View.VISIBLE);
				monitor_frag_button.setTextColor(Color.rgb(250, 250, 250));
				single_download_frag_button.setTextColor(Color.rgb(120, 120, 120));
				multi_download_frag_button.setTextColor(Color.rgb(120, 120, 120));
				monitor_frag_button.setSelected(true);
				single_download_frag_button.setSelected(false);
				multi_download_frag_button.setSelected(false);
				FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
				fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				// detach old fragment and attach new fragment
				if (_fragment_multi) {
					fragmentTransaction.detach(_fragment_cloud_multi_d);
					_fragment_multi = false;
				} else if (_fragment_single) {
					fragmentTransaction.detach(_fragment_cloud_single_d);
					_fragment_single = false;
				}
				fragmentTransaction.attach(_fragment_cloud_monitor);
				fragmentTransaction.commit();
				_fragment_monitor = true;
			}
		});
		
		// ************************************************************************
		// Monitor panel: refresh button
		_monitor_refresh_button.setOnClickListener(new View.OnClickListener() {			
			// Both monitor buttons delegate directly to the monitor fragment, and they are visible
			// only while its tab is selected.
			@Override
			public void onClick(View v) {
				//refresh activity fragment
				_fragment_cloud_monitor.doCloudRefresh();
			}
		});
		// Monitor panel: monitor options button
		_monitor_option_button.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				//show options fragment in activity
				_fragment_cloud_monitor.doMonitorShowOptions();
			}
		});
		
		Log.i(TAG,"Cloud: onCreate end");
	}

	// this activity ignores the back event 
	@Override
	public void onBackPressed() {
		// nothing to do
		return;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * The Up/Home item navigates to this activity's declared parent through NavUtils. All other
	 * items go to the superclass, whose answer is returned.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean action_taken = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			// Respond to the action bar's Up/Home button
			NavUtils.navigateUpFromSameTask(this);
			action_taken = true;
			break;
		default:
			action_taken = super.onOptionsItemSelected(item);
			break;
		}
		return action_taken;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Log.d(TAG, "On state saved");
	}

	@Override
	public void onPause(){
		super.onPause();
		Log.d(TAG, "Cloud onPause");
	}
	@Override
	protected void onResume(){
		super.onResume();
		Log.i(TAG, "Cloud onResume");
	}
	@Override
	protected void onDestroy(){
		super.onDestroy();
		Log.d(TAG, "Cloud onDestroy");
	}

	// ************************************************************************
	// Activity utils
	/**
	 * Show progress dialog when starting Cloud activity and close when activity finished
	 * 
	 * @param on = true: show progress dialog, false dismiss progress dialog
	 * @param dialog_message
	 */
	public void showProgressDialog(boolean on, String dialog_message){
		// When on is true, shows a dialog with an empty title and indeterminate set to false. When
		// on is false, dismisses the dialog from the last show, so a call with false needs an
		// earlier call with true.
		if (on) {
			_progress_dialog = ProgressDialog.show(this, "", dialog_message, false);
		}
		else {
			_progress_dialog.dismiss();
		}
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Each returning range request lands here. The visible download fragment decides which
		// block runs, and within that block each request code matches one satellite.
		super.onActivityResult(requestCode, resultCode, data);
		Log.d(TAG,"Cloud onActivityResult");
		if (currentFragmentIsSingleDownload()) {
			Log.d(TAG,"Cloud onActivityResult: SINGLE download");
			
			// progress dialog management (1: request start)
			_http_request_done++;
			// The progress value is 400 divided by the replies received so far: 400 after the
			// first, 200 after the second, and 133 by integer division if a third arrives before a
			// reset.
			_fragment_cloud_single_d.publishProgress(""+(400/_http_request_done));
			
			//Check that RequestCode match with progress dialog request
			if (requestCode == _fragment_cloud_single_d.HTTP_REQUEST_CODE_SINGLE_ERS1) {
				switch (resultCode) {
				// Result 0 means success and needs data carrying a read_lines_l list. An empty
				// list still flags the ERS-1 page for update but leaves the old range labels
				// unchanged.
				case 0:
					// Successful download
					ArrayList<String> read_lines;
					read_lines = data.getStringArrayListExtra("read_lines_l");
					if (read_lines.size() > 0) {
						_ERS1_datetime_range = read_lines.get(0);
						
						//convert string to datetime label for ers1 fragment
						_fragment_cloud_single_d._ERS1_datetime_from = _fragment_cloud_single_d.getDateTimeLabelFromString(
								_ERS1_datetime_range.substring(0, 15),"ERS1_from");
						// The first line is cut into two 15-character stamps, characters 0 to 14
						// and 19 to 33, and the four characters between them are skipped. A line
						// shorter than 34 characters throws StringIndexOutOfBoundsException here.
						_fragment_cloud_single_d._ERS1_datetime_to = _fragment_cloud_single_d.getDateTimeLabelFromString(
								_ERS1_datetime_range.substring(19, 34),"ERS1_to");
						Log.d(TAG,"Data datetime ERS1 st: "+_fragment_cloud_single_d._ERS1_datetime_from);
						Log.d(TAG,"Data datetime ERS1 end: "+_fragment_cloud_single_d._ERS1_datetime_to);
					}
					_fragment_cloud_single_d.do_update_ers1 = true;	
					break;
				// Result 1 is only logged. It does not count as an error and does not keep Next
				// disabled.
				case 1:
					//	INVALID_URL_CODE
					Log.d(TAG,"onActivityResult : INVALID_URL_CODE");
					break;
				// Result 2 counts an error and alerts the user, and the reply still counts toward
				// the two completions.
				case 2:
					//	ERROR_CODE
					Log.d(TAG,"onActivityResult :ERS1 data range ERROR_CODE");
					// handle error request from ERS1 single
					_http_request_error++;
					_utils_activity.showAlertDialog("Warning","Unable to download ERS-1 data time range information.",this);
					break;
				default:
					break;
				}
			}
			// Same handling as the ERS-1 case, writing the ERS-2 range labels and update flag.
			if (requestCode == _fragment_cloud_single_d.HTTP_REQUEST_CODE_SINGLE_ERS2) {
				switch (resultCode) {
				case 0:
					// Successful download
					ArrayList<String> read_lines;
					read_lines = data.getStringArrayListExtra("read_lines_l");
					if (read_lines.size() > 0) {
						_ERS2_datetime_range = read_lines.get(0);
						
						_fragment_cloud_single_d._ERS2_datetime_from = _fragment_cloud_single_d.getDateTimeLabelFromString(
								_ERS2_datetime_range.substring(0, 15),"ERS2_from");
						_fragment_cloud_single_d._ERS2_datetime_to = _fragment_cloud_single_d.getDateTimeLabelFromString(
								_ERS2_datetime_range.substring(19, 34),"ERS2_to");
						Log.d(TAG,"Data datetime ERS2 st: "+_fragment_cloud_single_d._ERS2_datetime_from);
						Log.d(TAG,"Data datetime ERS2 end: "+_fragment_cloud_single_d._ERS2_datetime_to);
					}
					_fragment_cloud_single_d.do_update_ers2 = true;	
					break;
				case 1:
					//	INVALID_URL_CODE
					Log.d(TAG,"onActivityResult : INVALID_URL_CODE");
					break;
				case 2:
					//	ERROR_CODE
					Log.d(TAG,"onActivityResult :ERS2 data range ERROR_CODE");
					// handle error request from ERS2 single
					_http_request_error++;
					_utils_activity.showAlertDialog("Warning","Unable to download ERS-2 data time range information.",this);
					break;
				default:
					break;
				}
			}

			Log.i(TAG,"Request _http_request_done = "+_http_request_done+" (error:"+_http_request_error);
			
			// Runs once both replies are in, whatever their outcome: it closes the fragment's
			// progress dialog, stops the service it started and unlocks the other tabs. Next is
			// enabled with zero or one error; for example, ERS-1 succeeding and ERS-2 failing
			// gives 1 error and Next on, while two failures leave it off.
			if (_http_request_done == 2) { // both requests completed
				_fragment_cloud_single_d._progress_frag_dialog.dismiss();
				stopService(_fragment_cloud_single_d._http_intent_service);
				if (_http_request_error < 2) {
					_cloud_next_button.setEnabled(true);
				}
				findViewById(R.id.cloud_multi_download_btn).setEnabled(true);
				findViewById(R.id.cloud_monitor_btn).setEnabled(true);
			}
		}
		
		// Same counting as the single block, but here the raw first line goes to the satellite
		// page's setDateTimeRangeStrings for parsing instead of being cut in this method.
		if (currentFragmentIsMultiDownloads()) {
			Log.d(TAG,"Cloud onActivityResult: MULTI download");
			// progress dialog management
			_http_request_done++;
			_fragment_cloud_multi_d.publishProgress(""+(400/_http_request_done));
			
			// multi-ers1
			if (requestCode == _fragment_cloud_multi_d.HTTP_REQUEST_CODE_MULTI_ERS1) {
				switch (resultCode) {
				case 0:
					// Successful download
					ArrayList<String> read_lines;
					read_lines = data.getStringArrayListExtra("read_lines_l");
					if (read_lines.size() > 0) {
						_fragment_cloud_multi_d._fragment_multi_ers1.setDateTimeRangeStrings(read_lines.get(0));
					}
					_fragment_cloud_multi_d._fragment_multi_ers1._do_update_frag_ers1 = true;
					break;
				case 1:
					//	INVALID_URL_CODE
					Log.d(TAG,"onActivityResult : INVALID_URL_CODE");
					break;
				case 2:
					//	ERROR_CODE
					Log.d(TAG,"onActivityResult :ERS1 data range ERROR_CODE");
					// handle error request from ERS1 multi
					_http_request_error++;
					_utils_activity.showAlertDialog("Warning","Unable to download ERS-1 data time range information.",this);
					break;
				default:
					break;
				}
			}
			// multi-ers2
			if (requestCode == _fragment_cloud_multi_d.HTTP_REQUEST_CODE_MULTI_ERS2) {
				switch (resultCode) {
				case 0:
					// Successful download
					ArrayList<String> read_lines;
					read_lines = data.getStringArrayListExtra("read_lines_l");
					if (read_lines.size() > 0) {
						_fragment_cloud_multi_d._fragment_multi_ers2.setDateTimeRangeStrings(read_lines.get(0));
					}
					_fragment_cloud_multi_d._fragment_multi_ers2._do_update_frag_ers2 = true;
					break;
				case 1:
					//	INVALID_URL_CODE
					Log.d(TAG,"onActivityResult : INVALID_URL_CODE");
					break;
				case 2:
					//	ERROR_CODE
					Log.d(TAG,"onActivityResult :ERS2 data range ERROR_CODE");
					// handle error request from ERS2 multi
					_http_request_error++;
					_utils_activity.showAlertDialog("Warning","Unable to download ERS-2 data time range information.",this);
					break;
				default:
					break;
				}
			}

			Log.i(TAG,"Request _http_request_done = "+_http_request_done+" (error:"+_http_request_error);

			// Same completion rule as the single block, applied to the multi fragment's progress
			// dialog and service.
			if (_http_request_done == 2) { // both requests completed
				_fragment_cloud_multi_d._progress_frag_dialog.dismiss();
				stopService(_fragment_cloud_multi_d._http_intent_service);
				if (_http_request_error < 2) {
					_cloud_next_button.setEnabled(true);
				}
				findViewById(R.id.cloud_multi_download_btn).setEnabled(true);
				findViewById(R.id.cloud_monitor_btn).setEnabled(true);
			}	
		}	
	}

	//Utility methods
	public void setNextButtonEnabled(boolean on) {
		// Public hooks that fragment code uses to set the Next button's enabled and selected
		// state.
		_cloud_next_button.setEnabled(on);
	}
	public void setNextButtonSelected(boolean on) {
		_cloud_next_button.setSelected(on);
	}

	//Wrapper for message
	public void showAlertDialogMessage(String title, String message){
		//basic alert dialog wrapper from UtilsActivity
		_utils_activity.showAlertDialog(title,message,CloudActivity.this);
	}


	// ************************************************************************
	// Cloud Fragment utils
	public boolean currentFragmentIsSingleDownload() {
		//Check for single download fragment
		Fragment current_fragment = mFragmentManager.findFragmentByTag("FRAGMENT_CLOUD_SINGLE_DOWN");
		// A fragment counts as current only if it is found by its tag and is visible. A detached
		// fragment has no view, so isVisible returns false for it and only the attached one
		// matches.
		return ((current_fragment != null) && current_fragment.isVisible());
	}
	public boolean currentFragmentIsMultiDownloads() {
		//Check for multi download fragment
		Fragment current_fragment = mFragmentManager.findFragmentByTag("FRAGMENT_CLOUD_MULTI_DOWN");
		return ((current_fragment != null) && current_fragment.isVisible());
	}
	public boolean currentFragmentIsMonitor() {
		//Check for monitor download fragment
		Fragment current_fragment = mFragmentManager.findFragmentByTag("FRAGMENT_CLOUD_MONITOR");
		return ((current_fragment != null) && current_fragment.isVisible());
	}
}
