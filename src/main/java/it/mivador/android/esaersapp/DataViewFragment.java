/*
 * Hosts two child fragments, one per satellite, switched by two toggle buttons, plus an AR/ATSR
 * selector that picks which set of time ranges both children display. When neither of
 * DataActivity's two flags is set, it shows a progress dialog and starts HttpIntentService four
 * times. Each start carries a time-range URL and a PendingIntent with its own request code, so
 * each reply reaches the host activity's onActivityResult under a distinct code.
 * getDateTimeLabelFromString turns fetched timestamps into display labels and stores their
 * millisecond values. setFragmentsDateTimeValues then hands the stored labels and values to both
 * children.
 */
package it.mivador.android.esaersapp;

import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NavUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DataViewFragment extends Fragment {
	private static final String TAG = "DataViewFragment";

	/**
	 * Holds both child fragments; the toggle listeners and the currentFragmentIsDataERS lookups
	 * all go through it, so it must be set in onCreateView before any of them run.
	 */
	private FragmentManager childFragmentManager ; 
	
	private Button _data_config_ers1;
	private Button _data_config_ers2;

	public DataViewERS1Fragment _fragment_ers1;
	public DataViewERS2Fragment _fragment_ers2;


	ProgressDialog _progress_frag_dialog = null;

	public Intent _http_intent_service;

    /**
     * Request codes given to createPendingResult; the result handler tells the four downloads
     * apart only by these values.
     */
    public int HTTP_REQUEST_CODE_ERS1       = 101;
    public int HTTP_REQUEST_CODE_ERS2       = 102;
	public 	int HTTP_REQUEST_CODE_ERS1_OPT	= 103;
	public 	int HTTP_REQUEST_CODE_ERS2_OPT	= 104;

    /**
     * Millisecond bounds written by getDateTimeLabelFromString; each stays 0 until a matching
     * timestamp parses.
     */
    public long _ERS1_dt_from = 0;
    public long _ERS1_dt_to   = 0;

    public long _ERS2_dt_from = 0;
    public long _ERS2_dt_to   = 0;

	public long _optical_ERS1_dt_from = 0;
	public long _optical_ERS1_dt_to   = 0;

	public long _optical_ERS2_dt_from = 0;
	public long _optical_ERS2_dt_to   = 0;

    /**
     * Display labels that pair with the millisecond fields of the same name;
     * setFragmentsDateTimeValues passes each label with its value.
     */
    public String _ERS1_datetime_from;
    public String _ERS1_datetime_to;

    public String _ERS2_datetime_from;
    public String _ERS2_datetime_to;

	public String _optical_ERS1_datetime_from;
	public String _optical_ERS1_datetime_to;

	public String _optical_ERS2_datetime_from;
	public String _optical_ERS2_datetime_to;

	protected UtilsActivity _utils_activity;

    /**
     * Set to true by the satellite toggle buttons; nothing in this class reads them or resets
     * them.
     */
    public boolean do_update_ers1 = false;
    public boolean do_update_ers2 = false;

	public boolean do_update_opt_ers1 = false;
	public boolean do_update_opt_ers2 = false;

	private Button _AR_button;
	public Button _ATSR_button;
	/**
	 * false selects the non-optical ranges and true the optical ones; it decides which fields
	 * setFragmentsDateTimeValues sends.
	 */
	public  boolean _optical_data_selection;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		Log.d(TAG, "DataConfig frag onCreateView");
		View v = inflater.inflate(R.layout.fragment_data_view, container,
				false);

		// Fragment 
		childFragmentManager = getChildFragmentManager() ;
		// Both children go into the same container in one transaction, and neither is detached
		// here, so both stay attached until the first toggle click.
		FragmentTransaction childFragmentTransaction = childFragmentManager.beginTransaction();

		_fragment_ers1 = new DataViewERS1Fragment();
		_fragment_ers1.setDataViewFragment(this);

		_fragment_ers2 = new DataViewERS2Fragment();
		_fragment_ers2.setDataViewFragment(this);

		childFragmentTransaction.add(R.id.dataConfigFragmentForChange, _fragment_ers2, "FRAGMENT_DATA_ERS2");			
		childFragmentTransaction.add(R.id.dataConfigFragmentForChange, _fragment_ers1, "FRAGMENT_DATA_ERS1");	
		
		// Because this transaction is on the back stack, a back press can pop it and remove both
		// children.
		childFragmentTransaction.addToBackStack(null);

		childFragmentTransaction.commit();

		// Data Config
		_data_config_ers1 = (Button) v.findViewById(R.id.dataview_ers1_btn);
		_data_config_ers2 = (Button) v.findViewById(R.id.dataview_ers2_btn);
		// Grey text marks the unselected button; the listeners use near-white (250) for the
		// selected one.
		_data_config_ers2.setTextColor(Color.rgb(120, 120, 120));

		_data_config_ers1.setSelected(true);
		

		// ERS1 onclick
		_data_config_ers1.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Log.i(TAG, "ERS-1");
				// Only set here; any code that consumes these flags must also clear them.
				do_update_ers1     	  = true;
				do_update_opt_ers1 	  = true;

				_data_config_ers1.setTextColor(Color.rgb(250, 250, 250));
				_data_config_ers2.setTextColor(Color.rgb(120, 120, 120));

				_data_config_ers1.setSelected(true);
				_data_config_ers2.setSelected(false);

				// Gestione dei Fragment 
				FragmentTransaction fragmentTransaction = childFragmentManager.beginTransaction() ; 
				fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				// Attach and detach keep the child instances and their state, and rebuild only
				// their views, so switching never recreates a child.
				fragmentTransaction.attach(_fragment_ers1) ; 
				fragmentTransaction.detach(_fragment_ers2) ; 	

				fragmentTransaction.commit() ;
			}
		});

		// ERS2 onclick
		_data_config_ers2.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Log.i(TAG, "ERS-2");
				do_update_ers2     	   = true;
				do_update_opt_ers2     = true;

				_data_config_ers2.setTextColor(Color.rgb(250, 250, 250));
				_data_config_ers1.setTextColor(Color.rgb(120, 120, 120));

				_data_config_ers2.setSelected(true);
				_data_config_ers1.setSelected(false);


				// Gestione dei Fragment
                FragmentTransaction fragmentTransaction = childFragmentManager.beginTransaction() ;
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);

                fragmentTransaction.attach(_fragment_ers2) ;
                fragmentTransaction.detach(_fragment_ers1) ;
                fragmentTransaction.commit() ;
            }
		});

		_utils_activity = UtilsActivity.getInstance();

		// AR - ATSR Buttons 
		_AR_button   = (Button)v.findViewById(R.id.data_AR_button);
		_ATSR_button = (Button)v.findViewById(R.id.data_ATSR_button);
		
		_AR_button.setSelected(true);
		_ATSR_button.setSelected(false);
		// Initial state 
		_optical_data_selection = false;

		// One listener serves both buttons, and any view id other than the AR button counts as
		// ATSR.
		final View.OnClickListener topButtonsListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (view.getId() == R.id.data_AR_button) {
					_ATSR_button.setSelected(false);
					_AR_button.setSelected(true);
					_optical_data_selection = false;
				}
				else {
					_ATSR_button.setSelected(true);
					_AR_button.setSelected(false);
					_optical_data_selection = true;
				}

				// Pushes the ranges for the new selection into both children at once, including
				// any still at 0 or null if their downloads have not finished.
				setFragmentsDateTimeValues();
			}
		};

		_AR_button.setOnClickListener(topButtonsListener);
		_ATSR_button.setOnClickListener(topButtonsListener);


		// The cast requires DataActivity as the host; any other activity throws ClassCastException
		// here.
		DataActivity data_activity = (DataActivity)getActivity();

		// Downloads start only when neither access flag is set, and the progress dialog is created
		// only on this path.
		if (!data_activity._fragment_accessRA_on && !data_activity._fragment_accessATSR_on) {

			_progress_frag_dialog =  new ProgressDialog(getActivity());
			_progress_frag_dialog.setMessage("Downloading ERS-1 and ERS-2 range data time ...");
			_progress_frag_dialog.setIndeterminate(false);
			_progress_frag_dialog.setMax(100);
			_progress_frag_dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			_progress_frag_dialog.show();

			// One Intent is reused for all four starts; url and pending_result are overwritten
			// before each startService call, so each request carries its own pair.
			_http_intent_service = new Intent(getActivity().getApplicationContext(), HttpIntentService.class);

			String timeRangeERS1_url = "http://ftp.data-host.example/webiphone/ERSApp/data/ERS1/Data/TimeRange.txt";
			// createPendingResult sends the service's reply to the host activity under code 101;
			// the later calls use 102, 103 and 104.
			PendingIntent pendingResult_1  = getActivity().createPendingResult(HTTP_REQUEST_CODE_ERS1, new Intent(), 0);
			_http_intent_service.putExtra("url"     , timeRangeERS1_url);
			_http_intent_service.putExtra("pending_result" , pendingResult_1);

			getActivity().startService(_http_intent_service);
			Log.i(TAG, "DataConfig: Http request ERS1 started");


			String timeRangeERS2_url = "http://ftp.data-host.example/webiphone/ERSApp/data/ERS2/Data/TimeRange.txt";
			PendingIntent pendingResult_2  = getActivity().createPendingResult(HTTP_REQUEST_CODE_ERS2, new Intent(), 0);
			_http_intent_service.putExtra("url"     ,timeRangeERS2_url);
			_http_intent_service.putExtra("pending_result"   , pendingResult_2);

			getActivity().startService(_http_intent_service);
			Log.i(TAG, "DataConfig: Http request ERS2 started");

			String optical_timeRangeERS1_url = "http://ftp.data-host.example/webiphone/ERSApp/data/ATSR_ERS1/Data/TimeRange.txt";
			PendingIntent optical_pendingResult_1  = getActivity().createPendingResult(HTTP_REQUEST_CODE_ERS1_OPT, new Intent(), 0);
			_http_intent_service.putExtra("url"     , optical_timeRangeERS1_url);
			_http_intent_service.putExtra("pending_result" , optical_pendingResult_1);

			getActivity().startService(_http_intent_service);
			Log.i(TAG, "DataConfig: Http request optical ERS1 started");

			String optical_timeRangeERS2_url = "http://ftp.data-host.example/webiphone/ERSApp/data/ATSR_ERS2/Data/TimeRange.txt";
			PendingIntent optical_pendingResult_2  = getActivity().createPendingResult(HTTP_REQUEST_CODE_ERS2_OPT, new Intent(), 0);
			_http_intent_service.putExtra("url"     ,optical_timeRangeERS2_url);
			_http_intent_service.putExtra("pending_result"   , optical_pendingResult_2);

			getActivity().startService(_http_intent_service);
			Log.i(TAG, "DataConfig: Http request optical ERS2 started");
		}

		return v;
	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean out;
		switch (item.getItemId()) {
		case android.R.id.home:
			NavUtils.navigateUpFromSameTask(getActivity());
			out = true ;
			break;

		default:
			out = super.onOptionsItemSelected(item) ;
		}
		return out ;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Log.d(TAG,"On state saved");
	}

	@Override
	public void onPause() {
		super.onPause(); 
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Log.i(TAG, "Data Config onResume");
	}

    @Override
    public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "Data Config onDestroy");
    }


	/**
	 * progress[0] must be a decimal integer string, or parseInt throws NumberFormatException. With
	 * a maximum of 100, "45" fills the bar to 45. The dialog exists only if onCreateView took the
	 * download path.
	 */
	protected void publishProgress(String... progress) {
		_progress_frag_dialog.setProgress(Integer.parseInt(progress[0]));
	}
	
	/**
	 * Each child gets its own satellite's label and millisecond pair, both taken from the set
	 * chosen by _optical_data_selection.
	 */
	private void setFragmentsDateTimeValues() {
		if (!_optical_data_selection)
			_fragment_ers1.setDateTimeValues(_ERS1_datetime_from, _ERS1_datetime_to, _ERS1_dt_from, _ERS1_dt_to);
		else
			_fragment_ers1.setDateTimeValues(_optical_ERS1_datetime_from, _optical_ERS1_datetime_to, _optical_ERS1_dt_from, _optical_ERS1_dt_to);

		if (!_optical_data_selection)
			_fragment_ers2.setDateTimeValues(_ERS2_datetime_from, _ERS2_datetime_to, _ERS2_dt_from, _ERS2_dt_to);
		else
			_fragment_ers2.setDateTimeValues(_optical_ERS2_datetime_from, _optical_ERS2_datetime_to, _optical_ERS2_dt_from, _optical_ERS2_dt_to);
	}

    /**
     * Optical timestamps use an underscore, as in yyyyMMdd_HHmmss, and the others a literal T.
     * Parsing uses the default time zone and locale, so "...T133000" becomes a label ending
     * "01:30:00 PM". sat_name picks the field to store by substring.
     */
    public String getDateTimeLabelFromString(String dt, String sat_name, boolean optical_d) {
        Log.d(TAG, "Data parsing str: " + dt);
		SimpleDateFormat input_format;
		if (optical_d == false)
			input_format = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
		else 
			input_format = new SimpleDateFormat("yyyyMMdd_HHmmss");

		String date_str = "";
		try {
			Date date = input_format.parse(dt);
			SimpleDateFormat sdf = new SimpleDateFormat("MMMM dd, yyyy, hh:mm:ss aa");
			date_str = sdf.format(date);

			Calendar cal = Calendar.getInstance();
			cal.setTime(date);


			if (optical_d == false) {
				// contains means a prefixed name such as "opt_ERS1_from" also matches, and the
				// first matching branch wins.
				if (sat_name.contains("ERS1_from")) {
					_ERS1_dt_from = cal.getTimeInMillis();        
				}
				else if (sat_name.contains("ERS1_to")) {
					_ERS1_dt_to = cal.getTimeInMillis();        
				}
				else if (sat_name.contains("ERS2_from")) {
					_ERS2_dt_from = cal.getTimeInMillis();        	
				}
				else if (sat_name.contains("ERS2_to")){
					_ERS2_dt_to = cal.getTimeInMillis();        
				}
			}
			else {
				if (sat_name.contains("ERS1_from")) {
					_optical_ERS1_dt_from = cal.getTimeInMillis();        
				}
				else if (sat_name.contains("ERS1_to")) {
					_optical_ERS1_dt_to = cal.getTimeInMillis();        
				}
				else if (sat_name.contains("ERS2_from")) {
					_optical_ERS2_dt_from = cal.getTimeInMillis();
				}
				else if (sat_name.contains("ERS2_to")){
					_optical_ERS2_dt_to = cal.getTimeInMillis();
				}	
			}

		} catch (ParseException e) {
			e.printStackTrace();
		}
		return date_str;
	}

	/**
	 * isVisible is true only while the child is added and its view is shown, so a detached child
	 * reports false.
	 */
	public boolean currentFragmentIsDataERS1() {
		Fragment current_fragment = childFragmentManager.findFragmentByTag("FRAGMENT_DATA_ERS1");
		if (current_fragment != null && current_fragment.isVisible())
			return true;
		else
			return false;
	}

	public boolean currentFragmentIsDataERS2() {
		Fragment current_fragment = childFragmentManager.findFragmentByTag("FRAGMENT_DATA_ERS2");
		if (current_fragment != null && current_fragment.isVisible())
			return true;
			else
		return false;
	}	
	
}
