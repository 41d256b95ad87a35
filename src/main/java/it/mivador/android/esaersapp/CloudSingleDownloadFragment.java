/*
 * Hosts two child fragments, one for ERS-1 and one for ERS-2, in one container, and switches
 * between them with two tab-like buttons. In single-download mode it also fetches both satellites'
 * acquisition time ranges. onCreateView adds both children but leaves only ERS-1 attached. When
 * the activity's _fragment_single is set, it shows a progress dialog and starts HttpIntentService
 * once per satellite, with a pending result under request code 133 or 134, choosing radar or ATSR
 * sources from the activity's RA flag. getDateTimeLabelFromString turns a fetched time string into
 * a display label and stores its milliseconds in the matching public range field. Showing a child
 * sets its do_update flag; the ERS-2 child reads that flag on resume, copies those range fields
 * and clears it.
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
import android.widget.LinearLayout;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class CloudSingleDownloadFragment extends Fragment
{
	private static final String TAG = "CloudSingleDownloadFragment";
	/**
	 * Set in onCreateView; the switch and query methods use it, so they only work once the view
	 * has been created.
	 */
	private FragmentManager childFragmentManager;
  protected UtilsActivity _utils_activity;
  private Button _RA_button; 
  public Button _ATSR_button;
  /**
   * True selects ATSR sources and the underscore date format, false the radar sources and the 'T'
   * format; it is derived from the activity's RA flag.
   */
  public boolean _optical_data_selection; 
  // Single downloading
  private CloudActivity _cloud_activity;

  private Button _data_config_ers1;
  private Button _data_config_ers2;
  /**
   * Created only in single-download mode, so publishProgress depends on that mode.
   */
  ProgressDialog _progress_frag_dialog = null; 
  //Http request
  public Intent _http_intent_service;
  //Http activity request codes
  public int HTTP_REQUEST_CODE_SINGLE_ERS1 = 133; 
  /**
   * Each request code comes back with its pending result, so the handler can tell the ERS-1 and
   * ERS-2 time-range downloads apart.
   */
  public int HTTP_REQUEST_CODE_SINGLE_ERS2 = 134;
  // Date value
  public String _ERS1_datetime_from;
  public String _ERS1_datetime_to; 
  /**
   * Range bounds in epoch milliseconds, filled by getDateTimeLabelFromString and copied by a child
   * when its do_update flag is set; they stay 0 until then.
   */
  public long _ERS1_dt_from = 0;
  public long _ERS1_dt_to = 0;
  public String _ERS2_datetime_from;
  public String _ERS2_datetime_to; 
  public long _ERS2_dt_from = 0;
  public long _ERS2_dt_to = 0;
  // Date change
  public boolean do_update_ers1 = false; 
  /**
   * Set when a child is shown; the ERS-2 child clears its flag after reloading the range in
   * onResume.
   */
  public boolean do_update_ers2 = false; 
  
  public CloudSingleDownERS1Fragment _fragment_ers1;
  public CloudSingleDownERS2Fragment _fragment_ers2;
  
  /**
   * Holds "ers1" or "ers2", naming the child that the last switch showed.
   */
  public String _current_fragment = "ers1";
	
	public CloudSingleDownloadFragment() 
	{
		super();
	}
	
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Log.d(TAG, "Cloud Single onCreateView");
		View v = inflater.inflate(R.layout.fragment_data_view, container, false);
		
		_utils_activity = UtilsActivity.getInstance();
		_cloud_activity = (CloudActivity) getActivity();

		childFragmentManager = getChildFragmentManager();
		//Creating Child fragment and attaching to this fragment.
		FragmentTransaction childFragmentTransaction = childFragmentManager.beginTransaction();
		
    _fragment_ers1 = new CloudSingleDownERS1Fragment();
    // Each child gets the back reference before being added, because the ERS-2 child reads this
    // fragment's fields and flag in onResume.
    _fragment_ers1.setCloudSingleDownloadFragment(this);
		_fragment_ers2 = new CloudSingleDownERS2Fragment();
		_fragment_ers2.setCloudSingleDownloadFragment(this);
		
		// Both children share one container, and ERS-2 is added detached, so only ERS-1 shows
		// until a button swaps them. The whole add goes on the back stack, so Back pops both
		// children.
		childFragmentTransaction.add(R.id.dataConfigFragmentForChange, _fragment_ers2, "FRAGMENT_DATA_ERS2");
		childFragmentTransaction.add(R.id.dataConfigFragmentForChange, _fragment_ers1, "FRAGMENT_DATA_ERS1");
		childFragmentTransaction.detach(_fragment_ers2);
		
		childFragmentTransaction.addToBackStack(null);

		childFragmentTransaction.commit();
		
		_data_config_ers1 = (Button) v.findViewById(R.id.dataview_ers1_btn);
		_data_config_ers2 = (Button) v.findViewById(R.id.dataview_ers2_btn);

		// Sets default selected button.
		_data_config_ers2.setTextColor(Color.rgb(120, 120, 120));  
		_data_config_ers1.setSelected(true);

		_data_config_ers1.setOnClickListener( new View.OnClickListener() 
		{
			public void onClick(View v) 
			{			
				Log.i(TAG, "ERS-1");
				// Flags the ERS-1 child to reload the range when it resumes after being attached.
				do_update_ers1 = true;

				//  Sets label color and selection.
				_data_config_ers1.setTextColor(Color.rgb(250, 250, 250)); 
				_data_config_ers2.setTextColor(Color.rgb(120, 120, 120));
				_data_config_ers1.setSelected(true);
				_data_config_ers2.setSelected(false);

				// Attach and detach go into one faded transaction, so the swap happens as a single
				// step.
				FragmentTransaction fragmentTransaction = childFragmentManager.beginTransaction();
				fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				fragmentTransaction.attach(_fragment_ers1);
				fragmentTransaction.detach(_fragment_ers2);
				fragmentTransaction.commit();
				_current_fragment = "ers1";
			}
		});

		_data_config_ers2.setOnClickListener( new View.OnClickListener() 
		{
			public void onClick(View v) 
			{			
				Log.i(TAG, "ERS-2");
				doShowERS2Fragment();
			}			
		});

		//Hide RA and ATSR buttons
		_RA_button = (Button) v.findViewById(R.id.data_AR_button);
    _ATSR_button = (Button) v.findViewById(R.id.data_ATSR_button); 
    _RA_button.setVisibility(View.GONE);
    _ATSR_button.setVisibility(View.GONE);
    
    // The data type button is relabelled "ATSR" only for optical data; otherwise it keeps its
    // layout text.
    _optical_data_selection = !_cloud_activity._data_fragment_accessRA_on;
      LinearLayout layoutTypeButton = (LinearLayout) v.findViewById(R.id.layoutTypeBtn);
      layoutTypeButton.setVisibility(View.VISIBLE);
      Button dataTypeButton = (Button) v.findViewById(R.id.data_type_button);
      if(_optical_data_selection) dataTypeButton.setText("ATSR");
      dataTypeButton.setVisibility(View.VISIBLE);  
   
    if(_cloud_activity._fragment_single)
    {    
      // When the activity was opened for ERS-2, that child is shown before the downloads start.
      if(_cloud_activity._satellite_name.contentEquals("ERS-2"))
      {
        doShowERS2Fragment();
      }
      
      // Cloud downloading
      _progress_frag_dialog = new ProgressDialog(getActivity());  
      _progress_frag_dialog.setMessage("Downloading ERS-1 and ERS-2 range data time ...");
      _progress_frag_dialog.setIndeterminate(false);
      _progress_frag_dialog.setMax(100);
      _progress_frag_dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
      _progress_frag_dialog.show();
      
    // Send operation to HTTP service
      _http_intent_service = new Intent(getActivity().getApplicationContext(), HttpIntentService.class);
      
      if(!_optical_data_selection)
      {
        String timeRangeERS1_url = "http://ftp.data-provider.example/webiphone/ERSApp/data/ERS1/Data/TimeRange.txt";
        // createPendingResult sends the service's reply to the activity's onActivityResult under
        // request code 133 for ERS-1; the ERS-2 request uses 134.
        PendingIntent pendingResult_1 = getActivity().createPendingResult(HTTP_REQUEST_CODE_SINGLE_ERS1, new Intent(), 0);
        _http_intent_service.putExtra("url", timeRangeERS1_url);
        _http_intent_service.putExtra("pending_result", pendingResult_1);
        getActivity().startService(_http_intent_service);     
        Log.i(TAG, "DataConfig: Http request ERS1 started");
        
        String timeRangeERS2_url = "http://ftp.data-provider.example/webiphone/ERSApp/data/ERS2/Data/TimeRange.txt";
        PendingIntent pendingResult_2 = getActivity().createPendingResult(HTTP_REQUEST_CODE_SINGLE_ERS2, new Intent(), 0);
        _http_intent_service.putExtra("url", timeRangeERS2_url);
        _http_intent_service.putExtra("pending_result", pendingResult_2);
        getActivity().startService(_http_intent_service);       
        Log.i(TAG, "DataConfig: Http request ERS2 started");
      }
      else 
      { 
        String optical_timeRangeERS1_url = "http://ftp.data-provider.example/webiphone/ERSApp/data/ATSR_ERS1/Data/TimeRange.txt";
        PendingIntent optical_pendingResult_1 = getActivity().createPendingResult(HTTP_REQUEST_CODE_SINGLE_ERS1, new Intent(), 0);
        _http_intent_service.putExtra("url", optical_timeRangeERS1_url);
        _http_intent_service.putExtra("pending_result", optical_pendingResult_1);
        getActivity().startService(_http_intent_service);     
        Log.i(TAG, "DataConfig: Http request optical ERS1 started");
        
        String optical_timeRangeERS2_url = "http://ftp.data-provider.example/webiphone/ERSApp/data/ATSR_ERS2/Data/TimeRange.txt";
        PendingIntent optical_pendingResult_2 = getActivity().createPendingResult(HTTP_REQUEST_CODE_SINGLE_ERS2, new Intent(), 0);
        _http_intent_service.putExtra("url", optical_timeRangeERS2_url);
        _http_intent_service.putExtra("pending_result", optical_pendingResult_2);
        getActivity().startService(_http_intent_service);       
        Log.i(TAG, "DataConfig: Http request optical ERS2 started");        
      }

	  } 
		
    Log.d(TAG, "Cloud Single Download onCreateView end");
    		
		return v;
	}
	
	  private void doShowERS2Fragment()
	  {
	    // Set before the attach so that the ERS-2 child copies the current range in its onResume.
	    do_update_ers2 = true;
      // Set label color and selection.
      _data_config_ers2.setTextColor(Color.rgb(250, 250, 250)); 
      _data_config_ers1.setTextColor(Color.rgb(120, 120, 120));
      _data_config_ers2.setSelected(true);
      _data_config_ers1.setSelected(false);

      FragmentTransaction fragmentTransaction = childFragmentManager.beginTransaction();
      fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
      fragmentTransaction.attach(_fragment_ers2);
      fragmentTransaction.detach(_fragment_ers1);
      fragmentTransaction.commit();  
      
      _current_fragment = "ers2";
	  }
	
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean retval = true;
		
		switch (item.getItemId()) 
		{
		case (android.R.id.home): 
      // The Up button goes back to the parent activity; every other item gets the default
      // handling.
      NavUtils.navigateUpFromSameTask(getActivity());
      retval = true;
      break;
		default:
      retval = super.onOptionsItemSelected(item);
		}
		return retval;
	}
	
	public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    Log.d(TAG, "On state saved");
  }
	
	public void onPause() 
	{
		super.onPause();
	}

	public void onResume() 
	{
		super.onResume();
		Log.i(TAG, "Cloud Single Download onResume");
	}

	
	public void onDestroy() 
	{
		super.onDestroy();
		Log.d(TAG, "Cloud Single Download onDestroy");
	}
 
  /**
   * Reads the first argument as a percentage for the dialog, whose maximum is 100. A value that is
   * not a number throws NumberFormatException, and the dialog must already exist, which only
   * happens in single-download mode.
   */
  protected void publishProgress(String... progress) 
  {
    _progress_frag_dialog.setProgress(Integer.parseInt(progress[0]));
  }
  
	// Parses a date-time string into a label and stores its time in the range field named by sat_name
	public String getDateTimeLabelFromString(final String dt, final String sat_name)
	{
	  Log.d(TAG, "Data parsing str: " + dt);
	  SimpleDateFormat input_format;
	  // Example on the radar path: "19910717T014600" gives "July 17, 1991, 01:46:00 AM" under an
	  // English locale, and its milliseconds are stored in the field named by sat_name.
	  if(!_optical_data_selection) input_format = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
	  else input_format = new SimpleDateFormat("yyyyMMdd_HHmmss");
	  
	  String date_str = "";
    try 
    {
      Date date = input_format.parse(dt);
      SimpleDateFormat sdf = new SimpleDateFormat("MMMM dd, yyyy, hh:mm:ss aa");
      date_str = sdf.format(date);
      Calendar cal = Calendar.getInstance();
      cal.setTime(date);
      // Keys are matched with contains, in this order. A key holding "ERS1_from" therefore always
      // goes to the ERS-1 start, and a key matching none stores nothing but still gets its label.
      if(sat_name.contains("ERS1_from"))     
      {
        _ERS1_dt_from = cal.getTimeInMillis();
      }
      else if(sat_name.contains("ERS1_to"))
      {
        _ERS1_dt_to = cal.getTimeInMillis();
      }
      else if(sat_name.contains("ERS2_from"))
      {
        _ERS2_dt_from = cal.getTimeInMillis();
      }
      else if(sat_name.contains("ERS2_to"))
      {
        _ERS2_dt_to = cal.getTimeInMillis();
      }
    }
    catch (ParseException e) 
    {e.printStackTrace();  }
    
    return(date_str);
	}
	
  public boolean currentFragmentIsDataERS1() 
  {
    boolean is_data_ers1_fragment_on = false;
    // A detached child has no view, so isVisible is false for it and only the attached child
    // reports true; a failed lookup returns null and gives false.
    Fragment current_fragment = childFragmentManager.findFragmentByTag("FRAGMENT_DATA_ERS1");
    
    if ((current_fragment != null) && current_fragment.isVisible()) 
    {
      is_data_ers1_fragment_on = true;
    }
    return (is_data_ers1_fragment_on);
  }
  
  public boolean currentFragmentIsDataERS2()
  {
    boolean is_data_ers2_fragment_on = false;
    Fragment current_fragment = childFragmentManager.findFragmentByTag("FRAGMENT_DATA_ERS2");
    
    if ((current_fragment != null) && current_fragment.isVisible()) 
    {
      is_data_ers2_fragment_on = true;
    }
    return (is_data_ers2_fragment_on);
  }	

}
