/*
 * Hosts three fragments in one container, a data view and two access screens, and switches among
 * them by attaching and detaching them in fragment transactions. The two access screens are
 * instances of one class: one is built with the RA flag set and one without. The launching intent
 * picks the fragment shown first; the three tab buttons and onResume switch later, keeping
 * _fragment_accessRA_on and _fragment_accessATSR_on in step. The view fragment's four HTTP range
 * requests report through onActivityResult, which parses date ranges into that fragment and, at
 * the fourth result, dismisses its progress dialog, stops the service and enables buttons. The
 * Products button then forwards to DataProductsActivity or CloudActivity depending on the visible
 * fragment.
 */
package it.mivador.android.esaersapp;

import android.app.ProgressDialog;
import android.content.DialogInterface;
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

public class DataActivity extends ActionBarActivity {
	private static final String TAG = "DataActivity";	
	
	DataViewFragment _fragment_view;
	/**
	 * setAccessRA in onCreate makes this instance the RA screen and the next one the ATSR screen;
	 * the home button closes each one's socket.
	 */
	DataAccessFragment _fragment_ra_access;
	DataAccessFragment _fragment_atsr_access;
	
	protected UtilsActivity _utils_activity;
	
	FragmentManager mFragmentManager;
	
	
	/**
	 * Raw first line returned by the ERS-1 and ERS-2 range requests; characters 0-14 are parsed as
	 * the start and 19-33 as the end.
	 */
	private String _ERS1_datetime_range;
	private String _ERS2_datetime_range;
	
	/**
	 * Only set by showProgressDialog; publishProgress and showProgressDialog(false) use it
	 * directly, so calling either before a dialog was shown throws NullPointerException.
	 */
	ProgressDialog _progress_dialog = null;
	
	/**
	 * Read from the active_sat extra; becomes null if the intent has no such key, since
	 * getStringExtra returns null for a missing extra.
	 */
	public String _satellite_name = "";	
	/**
	 * These record which access fragment is meant to be shown; doShowFragmentAccess sets one and
	 * clears the other, and onResume uses them to restore that fragment.
	 */
	public boolean _fragment_accessRA_on = false;
	public boolean _fragment_accessATSR_on = false;
	
	private Button _products_button;	
	
	/**
	 * These count the results delivered to onActivityResult and how many of them had result code
	 * 2; each tab click resets both, so a new round of four requests can be counted.
	 */
	private int _http_request_done = 0;
	private int _http_request_error = 0;

	private Button view_frag_button;
	private Button access_ra_frag_button;
	private Button access_atsr_frag_button;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_data);
		
		// Getting passed parameters
		Intent i = getIntent();
	        
	    // True when the caller asks for an access fragment instead of the data view;
	    // access_fragmentRA_on then picks RA, and otherwise ATSR is used.
	    boolean fragmentOn = false;

	    if (i != null) {    	
        	fragmentOn = i.getBooleanExtra("access_fragment_on", false);        	
        	_fragment_accessRA_on = i.getBooleanExtra("access_fragmentRA_on", false);
        	
        	// For example, access_fragment_on=true with access_fragmentRA_on=false sets the ATSR
        	// flag; access_fragment_on=false leaves both flags false and the view is shown.
        	if (fragmentOn && !_fragment_accessRA_on){
        		_fragment_accessATSR_on = true;
        	}
        	
        	_satellite_name = i.getStringExtra("active_sat");	            	            
	    }

	    // util for writing to shared pref
        _utils_activity = UtilsActivity.getInstance();
        
		// The support-library manager is used, matching the v4 Fragment type used in the
		// visibility checks below.
		mFragmentManager = getSupportFragmentManager();
		
		FragmentTransaction FT = mFragmentManager.beginTransaction();

		// Add the fragments to the FragmentManager
		
		_fragment_view = new DataViewFragment();
		
		_fragment_ra_access = new DataAccessFragment();
		_fragment_ra_access.setAccessRA(true);
		
		_fragment_atsr_access = new DataAccessFragment();
		_fragment_atsr_access.setAccessRA(false);
				
		// All three share one container but have distinct tags; the currentFragmentIs methods find
		// the fragments by these tags, so the strings must match there.
		FT.add(R.id.dataFragmentForChange, _fragment_atsr_access, "FRAGMENT_DATA_ACCESS_ATSR");
		FT.add(R.id.dataFragmentForChange, _fragment_ra_access, "FRAGMENT_DATA_ACCESS_RA");
		FT.add(R.id.dataFragmentForChange, _fragment_view, "FRAGMENT_DATA_VIEW");
		
        
		// Recorded on the back stack, although onBackPressed below ignores the Back key.
		FT.addToBackStack(null);
		FT.commit();
		
        // pause minor fragments
		if (!fragmentOn) {
			// pause RA/ATSR access
			FT.detach(_fragment_ra_access);			
			FT.detach(_fragment_atsr_access);
		} 
		else {
			// pause global view
			FT.detach(_fragment_view);
			// In access mode the view is detached along with whichever access fragment was not
			// requested; in view mode both access fragments are detached.
			if (_fragment_accessRA_on){
				FT.detach(_fragment_atsr_access);
			}
			else {
				FT.detach(_fragment_ra_access);
			}
		}
		
		// Home button: finish activity and fragments
	    Button home_button = (Button) findViewById(R.id.data_home_btn);	    	    	    
	    // Both access fragments are asked to close their sockets before the activity finishes;
	    // because Back is ignored, this button is one of the few ways out.
	    home_button.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					v.setSelected(true);
					
					// CLOSE SOCKET
					if (_fragment_ra_access != null){
						_fragment_ra_access.doCloseSocket();
					}
					
					if (_fragment_atsr_access != null){
						_fragment_atsr_access.doCloseSocket();
					}
					
					finish();							// exit activity
				}
			});
	    
	    
	    
	    // Next Button
	    _products_button = (Button) findViewById(R.id.data_products_btn);
	    // Stays disabled until four range results have arrived with at least one not failing, or
	    // until an access fragment enables it through setProductsButtonEnabled.
	    _products_button.setEnabled(false);
	    
	    // Listening to Products button click
	    _products_button.setOnClickListener(new View.OnClickListener() {
			
	    	@Override
			public void onClick(View v) {				
	    		v.setSelected(true);
	    		
	    		// The visible fragment decides the destination: the data view leads to
	    		// DataProductsActivity and either access fragment to CloudActivity; if none is
	    		// visible, the click only marks the button selected.
	    		if (currentFragmentIsView()){				
					Log.d(TAG, "Next - Current item is: Data View");
					
					// reset the stored "ProductsFrom" preference
					_utils_activity.writeToSharedPref(getApplicationContext(), 
													  "esaersapp.esa_account", 
													  "ProductsFrom", "");
					
					// ERS-1 with date 0 is the fallback when neither ERS sub-fragment of the view
					// is current; otherwise the satellite and date come from the current one.
					String active_satellite = "ERS-1";
					long current_date = 0;
					
					if (_fragment_view.currentFragmentIsDataERS1()){
						current_date = _fragment_view._fragment_ers1.getCurrentDate();
					}else if (_fragment_view.currentFragmentIsDataERS2()){
						active_satellite = "ERS-2";
						current_date = _fragment_view._fragment_ers2.getCurrentDate();
					}
					
					//Here the picker value has to be passed to the DataProductsActivity
					Intent data_products_i = new Intent(
							DataActivity.this, DataProductsActivity.class);
					data_products_i.putExtra("active_sat", active_satellite);
					data_products_i.putExtra("picker_date", current_date);
					
					//Also the image display mode has to be passed
					if (_fragment_view._ATSR_button.isSelected()){
						data_products_i.putExtra("ATSR_on", true);
					}else {
						data_products_i.putExtra("ATSR_on", false);
					}
					
					startActivity(data_products_i);
					finish();
				}
				// DataAccessRA Fragment
				else if (currentFragmentIsAccessRA()){
					Log.d(TAG, "Next - Current item is: Data Access RA");
					
					// passing current fragment data
					Intent data_cloud_i = new Intent(
							DataActivity.this, CloudActivity.class);
					
					// Only the RA or ATSR choice is passed; CloudActivity gets no satellite or
					// date from here.
					data_cloud_i.putExtra("access_fragmentRA_on", true);

					startActivity(data_cloud_i);
					finish();
				}
				else if (currentFragmentIsAccessATSR()){
					Log.d(TAG, "Next - Current item is: Data Access ATSR");
					
					// passing current fragment data
					Intent data_cloud_i = new Intent(
							DataActivity.this, CloudActivity.class);
					
					data_cloud_i.putExtra("access_fragmentRA_on", false);

					startActivity(data_cloud_i);
					finish();
				}
			}
		});

	    /******************************
		 * FRAGMENTS BUTTONS CONTROLS *
		 ******************************/
	    
	    view_frag_button = (Button)findViewById(R.id.data_view_btn);
	    access_ra_frag_button = (Button)findViewById(R.id.data_access_ra_btn);
	    access_atsr_frag_button = (Button)findViewById(R.id.data_access_atsr_btn);
	    
	    // Grey 120 marks an unselected tab and 250 the selected one; every handler below uses the
	    // same two values.
	    access_ra_frag_button.setTextColor(Color.rgb(120, 120, 120));
		access_atsr_frag_button.setTextColor(Color.rgb(120, 120, 120));

	    
	    view_frag_button.setSelected(true);
	    access_ra_frag_button.setSelected(false);
	    access_atsr_frag_button.setSelected(false);
	    
	    // disable for the time being buttons
	    if (!fragmentOn){	    	 
	    	// With no access request these tabs stay disabled until onActivityResult has counted
	    	// four results.
	    	access_ra_frag_button.setEnabled(false);
	    	access_atsr_frag_button.setEnabled(false);
	    }
	    
	    // view button controller
	    view_frag_button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.i(TAG, "View");
				
				// reset needed params
				_http_request_done = 0;
				// Clearing both counters lets the next round of results reach the completion block
				// again, which only runs when the count is exactly 4.
				_http_request_error = 0;
				
				// Restores the label that doShowFragmentAccess changes to Download.
				_products_button.setText("Products");
								
				view_frag_button.setTextColor(Color.rgb(250, 250, 250));
				access_ra_frag_button.setTextColor(Color.rgb(120, 120, 120));
				access_atsr_frag_button.setTextColor(Color.rgb(120, 120, 120));

				
				view_frag_button.setSelected(true);
			    access_ra_frag_button.setSelected(false);
			    access_atsr_frag_button.setSelected(false);
			    
				FragmentTransaction FT = mFragmentManager.beginTransaction();				
				FT.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				
				// The view is attached, and the flags, not visibility, choose which access
				// fragment to detach; if both flags were set, only RA is detached and cleared.
				FT.attach(_fragment_view);				
				if (_fragment_accessRA_on){
					FT.detach(_fragment_ra_access);
					_fragment_accessRA_on = false;
				}
				else if (_fragment_accessATSR_on){
					FT.detach(_fragment_atsr_access);
					_fragment_accessATSR_on = false;
				}
				
				FT.commit();		
			}
		});
    
	    
	    // access RA button controller
	    access_ra_frag_button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.i(TAG, "Access RA");
				
				// reset needed params
				_http_request_done = 0;
				_http_request_error = 0;
																
				// true selects the RA fragment; the ATSR handler below passes false.
				doShowFragmentAccess(true);	
			}
		});
	    
	    // access ATSR button controller
	    access_atsr_frag_button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.i(TAG, "Access ATSR");
				
				// reset needed params
				_http_request_done = 0;
				_http_request_error = 0;
																
				doShowFragmentAccess(false);
			}
		});
		
		Log.i(TAG, "Data: onCreate end");	      
	}
	
	
	
	// back button is ignored
	@Override
    public void onBackPressed() {
    }
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    return super.onCreateOptionsMenu(menu);
	}
	
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.i(TAG, "Data: onOptionsItemSelected");
		
	    switch (item.getItemId()) {
	    // back to home activity
	        case android.R.id.home:
	            // app icon in action bar clicked; go home
	        	NavUtils.navigateUpFromSameTask(this);
	            return true;
	            
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	
	

	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    Log.d(TAG, "On state saved");	    	    
	}
	
	
	
	@Override
	public void onPause() {
		super.onPause();	    
		Log.d(TAG, "Data onPause");	    	    
	}
	
	
	
	@Override
	protected void onResume() {
		super.onResume();
		Log.i(TAG, "Data onResume");	    
		
		// on activity restore
		if (_fragment_accessRA_on || _fragment_accessATSR_on){
			
			// The flags outlive a pause of this instance, so resuming re-selects the access
			// fragment last shown; a false RA flag selects ATSR.
			doShowFragmentAccess(_fragment_accessRA_on);
		}
		
	}
		
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "Data onDestroy");	    	    
	}	
	
	

	
/******************************************************************************
 * 							Fragments manager                  				  *
 ******************************************************************************/
	
	private void doShowFragmentAccess(boolean access_ra_on){
		
		// While an access fragment is shown, the Products button reads Download, and the view tab
		// is dimmed and deselected.
		_products_button.setText("Download");
		
		view_frag_button.setTextColor(Color.rgb(120, 120, 120));		
		view_frag_button.setSelected(false);
		
		FragmentTransaction FT = mFragmentManager.beginTransaction();				
		FT.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		
		// detach the visible fragment
		if (currentFragmentIsAccessATSR()){
			// Visibility, not the flags, picks what to detach; if the requested fragment is
			// already visible, it is detached and attached again in the same transaction.
			FT.detach(_fragment_atsr_access);
		}
		
		if (currentFragmentIsAccessRA()){
			FT.detach(_fragment_ra_access);
		}  
		
		if (currentFragmentIsView()){
			FT.detach(_fragment_view);
		} 
		
		// reattach current
		if (access_ra_on){
			FT.attach(_fragment_ra_access);
		}
		else {
			FT.attach(_fragment_atsr_access);
		} 
		
		FT.commit();	
		
		// Flags and tab styles are set after commit, which runs asynchronously, so a visibility
		// check made right away may still see the old fragment.
		if (access_ra_on){
			_fragment_accessRA_on = true;
			_fragment_accessATSR_on = false;
					
			/**** buttons controller ****/
						
			access_ra_frag_button.setTextColor(Color.rgb(250, 250, 250));
			access_ra_frag_button.setSelected(true);
		    
		    access_atsr_frag_button.setTextColor(Color.rgb(120, 120, 120));
			access_atsr_frag_button.setSelected(false);
		}
		else{
			_fragment_accessATSR_on = true;
			_fragment_accessRA_on = false;
					
			/**** buttons controller ****/
			
			access_atsr_frag_button.setTextColor(Color.rgb(250, 250, 250));
			access_atsr_frag_button.setSelected(true);
		    
		    access_ra_frag_button.setTextColor(Color.rgb(120, 120, 120));
			access_ra_frag_button.setSelected(false);
		}
		
	}
	
	
	
	/****************************
	 * progress_dialog_manager  *
	 ***************************/
	public void showProgressDialog(boolean on, String dialog_message, boolean is_cancelable) {
        // With on=true each call builds a new dialog and drops the reference to any earlier one;
        // with on=false only the last one built is dismissed.
        if(on){
        	if (is_cancelable){
         	   _progress_dialog = new ProgressDialog(DataActivity.this);
         	   _progress_dialog.setMessage(dialog_message);
         	   // Back and touches outside the dialog are blocked, so the Cancel button added below
         	   // is the only way the user can close it.
         	   _progress_dialog.setCancelable(false);         	  
         	   _progress_dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int which) {
                      dialog.dismiss();                      
                   }
               });
         	   
         	   _progress_dialog.show();
            }        	
        	else{
        		// Without is_cancelable the static show builds and displays the dialog in one
        		// step, with an empty title and no button.
        		_progress_dialog = ProgressDialog.show(
            			DataActivity.this, // context
            			"", // title
            			dialog_message, // message
            			false); // indeterminate
        	}
        }
        else{
         	_progress_dialog.dismiss();
        } 		
	} 
	
	
	
/**********************************************************
 * This overridden method handles the web service results  
 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // Every result is counted, even one that arrives while an access fragment is visible, but
	    // only results arriving while the data view is visible are parsed or can reach the
	    // completion check.
	    super.onActivityResult(requestCode, resultCode, data);
	    
	    // count completed requests
	    _http_request_done++;
	    
	    // View fragment 
	    if (currentFragmentIsView()){
	    	Log.d(TAG, "Opt - Current item is: Data View");
	    	
	    	// Integer division turns the count into the progress value: the 1st to 4th results
	    	// give 400, 200, 133 and 100.
	    	_fragment_view.publishProgress(""+(400 / _http_request_done));
		    
		    // 1st request: ERS-1 Data Range
		    if (requestCode == _fragment_view.HTTP_REQUEST_CODE_ERS1) {
		        // Result code 0 parses the range, 1 is only logged, and 2 counts an error and
		        // shows an alert; any other code is ignored.
		        switch (resultCode) {		            
		            case 0:
		            	// update ERS1 datetime strings            	
	            		ArrayList <String> read_lines_l = data.getStringArrayListExtra("read_lines_l");
	            		
	            		// Only the first line is used, and it must have at least 34 characters or
	            		// substring throws StringIndexOutOfBoundsException; for a 34-character
	            		// line, characters 0-14 become the start label and 19-33 the end, and the
	            		// four characters between are skipped.
	            		if (read_lines_l.size() > 0){
	            			_ERS1_datetime_range = read_lines_l.get(0);         		            		
	            			// show update
	            			_fragment_view._ERS1_datetime_from = _fragment_view.getDateTimeLabelFromString(_ERS1_datetime_range.substring(0, 15),"ERS1_from",  false);
	    	        		_fragment_view._ERS1_datetime_to = _fragment_view.getDateTimeLabelFromString(_ERS1_datetime_range.substring(19, 34),"ERS1_to",  false);
	    	        		
	    	        		Log.d(TAG, "Data datetime ERS1 st: " + _fragment_view._ERS1_datetime_from);
	    	        		Log.d(TAG, "Data datetime ERS1 end: " + _fragment_view._ERS1_datetime_to);		            			
	            		}
		            	
		            	// Set even when the list is empty, so the view fragment is flagged to
		            	// update ERS-1 whether or not new labels were parsed.
		            	_fragment_view.do_update_ers1 = true;
		                break;
		                
		            case 1:
		                Log.d(TAG, "onActivityResult : INVALID_URL_CODE");
		                break;
		                
		            case 2:
		                Log.d(TAG, "onActivityResult :ERS1 data range ERROR_CODE");
		                _http_request_error++;
		                
		                _utils_activity.showAlertDialog("Warning", 
		                								"Unable to download ERS-1 RA data time range information."
		                 							    , DataActivity.this);		                
		                break;
		                
		            default:
		                break;
		        }
		    }
		    
		    // 2nd request: ERS-2 Data Range
		    if (requestCode == _fragment_view.HTTP_REQUEST_CODE_ERS2) {
		        switch (resultCode) {
		            case 0:
		            	// update ERS2 datetime strings            	
	            		ArrayList <String> read_lines_l = data.getStringArrayListExtra("read_lines_l");
	            		
	            		// Same parsing as for ERS-1; only the label keys and the target fields
	            		// differ.
	            		if (read_lines_l.size() > 0){
	            			_ERS2_datetime_range = read_lines_l.get(0);         		            		
	            			// show update
	            			_fragment_view._ERS2_datetime_from = _fragment_view.getDateTimeLabelFromString(_ERS2_datetime_range.substring(0, 15),"ERS2_from", false);
	    	        		_fragment_view._ERS2_datetime_to = _fragment_view.getDateTimeLabelFromString(_ERS2_datetime_range.substring(19, 34),"ERS2_to", false);
	    	        		
	    	        		Log.d(TAG, "Data datetime ERS2 st: " + _fragment_view._ERS2_datetime_from);
	    	        		Log.d(TAG, "Data datetime ERS2 end: " + _fragment_view._ERS2_datetime_to);		            			
	            		}
		            	
		            	_fragment_view.do_update_ers2 = true;
		                break;
		                
		            case 1:
		                Log.d(TAG, "onActivityResult : INVALID_URL_CODE");
		                break;
		                
		            case 2:
		                Log.d(TAG, "onActivityResult :ERS2 data range ERROR_CODE");
		                _http_request_error++;
		                
		                _utils_activity.showAlertDialog("Warning", 
                								"Unable to download ERS-2 RA data time range information."
                 							    , DataActivity.this);
		                break;
		                
		            default:
		                break;
		        }
		    }
		    
		 // 3rd request: ERS-1 OPTICAL Data Range
		    if (requestCode == _fragment_view.HTTP_REQUEST_CODE_ERS1_OPT) {
		        switch (resultCode) {		            
		            case 0:
		            	// update ERS1 optical datetime strings            	
	            		ArrayList <String> read_lines_l = data.getStringArrayListExtra("read_lines_l");
	            		
	            		if (read_lines_l.size() > 0){
	            			// Optical ranges are kept in a local variable and the view's fields
	            			// only, and the last argument passed to the label builder is true
	            			// here, unlike for the two RA ranges.
	            			String _optical_ERS1_datetime_range = read_lines_l.get(0);         		            		
	            			// show update
	            			_fragment_view._optical_ERS1_datetime_from = _fragment_view.getDateTimeLabelFromString(_optical_ERS1_datetime_range.substring(0, 15),"ERS1_from", true);
	    	        		_fragment_view._optical_ERS1_datetime_to = _fragment_view.getDateTimeLabelFromString(_optical_ERS1_datetime_range.substring(19, 34),"ERS1_to",true);
	    	        		
	    	        		Log.d(TAG, "Data datetime ERS1 opt st: " + _fragment_view._optical_ERS1_datetime_from);
	    	        		Log.d(TAG, "Data datetime ERS1 opt end: " + _fragment_view._optical_ERS1_datetime_to);		            			
	            		}
		            	
		            	_fragment_view.do_update_opt_ers1 = true;
		                break;
		                
		            case 1:
		                Log.d(TAG, "onActivityResult ERS1 opt: INVALID_URL_CODE");
		                break;
		                
		            case 2:
		                Log.d(TAG, "onActivityResult :ERS1 opt data range ERROR_CODE");
		                _http_request_error++;
		                
		                _utils_activity.showAlertDialog("Warning", 
                								"Unable to download ERS-1 optical data time range information."
                 							    , DataActivity.this);
		                break;
		                
		            default:
		                break;
		        }
		    }
		    
		 // 4th request: ERS-2 OPTICAL Data Range
		    if (requestCode == _fragment_view.HTTP_REQUEST_CODE_ERS2_OPT) {
		        switch (resultCode) {		            
		            case 0:
		            	// update ERS2 optical datetime strings            	
	            		ArrayList <String> read_lines_l = data.getStringArrayListExtra("read_lines_l");
	            		
	            		if (read_lines_l.size() > 0){
	            			// ERS-2 optical follows the same steps as ERS-1 optical.
	            			String _optical_ERS2_datetime_range = read_lines_l.get(0);         		            		
	            			// show update
	            			_fragment_view._optical_ERS2_datetime_from = _fragment_view.getDateTimeLabelFromString(_optical_ERS2_datetime_range.substring(0, 15),"ERS2_from", true);
	    	        		_fragment_view._optical_ERS2_datetime_to = _fragment_view.getDateTimeLabelFromString(_optical_ERS2_datetime_range.substring(19, 34),"ERS2_to", true);
	    	        		
	    	        		Log.d(TAG, "Data datetime ERS2 st: " + _fragment_view._optical_ERS2_datetime_from);
	    	        		Log.d(TAG, "Data datetime ERS2 end: " + _fragment_view._optical_ERS2_datetime_to);		            			
	            		}
		            	
		            	_fragment_view.do_update_opt_ers2 = true;
		                break;
		                
		            case 1:
		                Log.d(TAG, "onActivityResult ERS2 opt: INVALID_URL_CODE");
		                break;
		                
		            case 2:
		                Log.d(TAG, "onActivityResult :ERS2 opt data range ERROR_CODE");
		                _http_request_error++;
		                
		                _utils_activity.showAlertDialog("Warning", 
                								"Unable to download ERS-2 optical data time range information."
                 							    , DataActivity.this);
		                break;
		                
		            default:
		                break;
		        }
		    }
		    
		    
		    // The completion block below needs the count to equal 4 exactly; a fifth result before
		    // a tab click resets the counter does not run it again.
		    Log.i(TAG, "Request _http_request_done = " + _http_request_done + " (error:" + _http_request_error);
		    
		    // if 4th and last request
		    if (_http_request_done == 4){		    	
		    	// hide progress dialog 
		    	_fragment_view._progress_frag_dialog.dismiss();
		    	
		    	// stop http service
		    	stopService(_fragment_view._http_intent_service);
		    	
		    	// enable products button unless all requests failed
			    if (_http_request_error < 4){			    	
			    	// Enabled if at least one of the four results was not code 2; code 1 results
			    	// are not counted as errors.
			    	_products_button.setEnabled(true);
			    }
			    
			    // enable access fragment ctrl buttons
			    access_ra_frag_button.setEnabled(true);
			    // When the activity started in view mode, this is where the access tabs first
			    // become usable.
			    access_atsr_frag_button.setEnabled(true);
		    }
	    }
	}
	
	
	// updating progress bar
    protected void publishProgress(String... progress) {
    	// Only the first argument is parsed as an int, so a non-numeric string throws
    	// NumberFormatException; _progress_dialog must already exist.
    	_progress_dialog.setProgress(Integer.parseInt(progress[0]));
    }
    

    public void setProductsButtonEnabled(boolean on){
    	// Ignored while neither access flag is set, so a call made while the data view is shown
    	// does not change the button.
    	if (_fragment_accessRA_on || _fragment_accessATSR_on){
    		_products_button.setEnabled(on);
    	}    	
    }
    
    
    public void setProductsButtonSelected(boolean on){
    	// Unlike setProductsButtonEnabled, this applies whichever fragment is shown.
    	_products_button.setSelected(on);    	
    }    

    
    /**
     * Show message using AlertDialog
     **/
    public void showAlertDialogMessage(String title, String message){
    	_utils_activity.showAlertDialog(title, message, DataActivity.this);
    }
    
    
    public boolean currentFragmentIsView() {		
	 	// determine if current fragment is visible
		Fragment current_fragment = mFragmentManager.findFragmentByTag("FRAGMENT_DATA_VIEW");
		// A fragment counts as current only when it is found by tag, is visible and has its menu
		// visible; detached fragments fail the visibility test, and a commit still pending is not
		// yet reflected.
		return (current_fragment != null) && (current_fragment.isVisible()) && (current_fragment.isMenuVisible());				
	}
	
	
	public boolean currentFragmentIsAccessRA() {		
	 	// determine if current fragment is visible
		Fragment current_fragment = mFragmentManager.findFragmentByTag("FRAGMENT_DATA_ACCESS_RA");
		// Same test as currentFragmentIsView, applied to the RA access tag.
		return (current_fragment != null) && (current_fragment.isVisible()) && (current_fragment.isMenuVisible());				
	}
    
    
	public boolean currentFragmentIsAccessATSR() {		
	 	// determine if current fragment is visible
		Fragment current_fragment = mFragmentManager.findFragmentByTag("FRAGMENT_DATA_ACCESS_ATSR");
		// Same test again, applied to the ATSR access tag.
		return (current_fragment != null) && (current_fragment.isVisible()) && (current_fragment.isMenuVisible());				
	}
}
