/*
 * Shows, in a table, the product orders a cloud server reports for two satellites, ERS1 and ERS2,
 * over two sockets whose ports depend on whether the hosting activity is in RA or ATSR mode.
 * onResume opens both sockets, and connectProcessFinish waits until both report connected.
 * doCloudRefresh then sends the same list request to both, and processFinish collects the two
 * replies before doRefreshMonitorTable rebuilds the rows. Tapping a row sends a re-download or
 * delete request for that row's operation and refreshes again. "Clear All" queues one delete per
 * row for each satellite; processFinish and doDeleteAction pass the queued deletes along one reply
 * at a time until both queues are done, then refresh.
 */
package it.mivador.android.esaersapp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;

public class CloudMonitorFragment extends Fragment implements SocketTaskResponse {

	
	private static final String TAG = "CloudMonitorFragment";

	/**
	 * Shared helper, fetched in onCreateView; used for connection checks and for writing the
	 * cloud-enabled preference.
	 */
	protected UtilsActivity _utils_activity;
	
	ProgressDialog _progress_dialog = null;
	/**
	 * Options dialog built by doMonitorShowOptions; its item handler dismisses it after acting.
	 */
	AlertDialog _sort_dialog;
	
	private static int _sort_type = 0; //static to permeth the persist of this type across the fragments changes happen in the Activity
	/**
	 * Account UUID read from preferences in onCreateView; sent as the second field of every
	 * request.
	 */
	private String _str_UUID = "";
	
	//client socket
	private SocketClient _socket_client_cloud_ers1 = null;
	/**
	 * Both clients are created anew in each onResume and closed in onPause; before the first
	 * onResume they are null, which doCloudRefresh tests for.
	 */
	private SocketClient _socket_client_cloud_ers2 = null;
	/**
	 * Latest reply lines per satellite; processFinish replaces each list with the one it receives,
	 * and doRefreshMonitorTable draws rows from them.
	 */
	ArrayList<String> _socket_output_messages_ers1;
	ArrayList<String> _socket_output_messages_ers2;
	/**
	 * Connection state per socket as last reported to connectProcessFinish; cleared in
	 * onCreateView and onPause, so a refresh waits for both sockets to reconnect.
	 */
	private boolean _socket_ers1_connected = false;
	private boolean _socket_ers2_connected = false;
	/**
	 * Set when a socket's list reply has arrived; processFinish redraws only once both are set and
	 * then clears both, so each redraw needs one reply from each socket.
	 */
	private boolean _socket_ers1_read = false;
	private boolean _socket_ers2_read = false;
	
	/**
	 * Queued delete requests per satellite for Clear All; the head is the next one to send and is
	 * removed only after a successful write.
	 */
	private ArrayList<String> message_list_ers1 = new ArrayList<String>();
	private ArrayList<String> message_list_ers2 = new ArrayList<String>();
	/**
	 * True while a delete chain runs on that socket; while set, a reply on that socket triggers
	 * the next delete instead of being stored as list data. A true flag implies a non-empty queue,
	 * since every path that empties the queue or fails a write clears the flag.
	 */
	private boolean writing_to_socket_ers1 = false;
	private boolean writing_to_socket_ers2 = false;
	
	//outlets
	private TableLayout _monitor_table_layout;

	/**
	 * Hosting activity, cached in onCreateView; its flag picks RA or ATSR, and it owns the
	 * progress and alert dialogs.
	 */
	private CloudActivity _cloud_activity;
	private String _monitor_type; 


    /**
     * The output buffers are made here, before onResume first calls doRefreshMonitorTable, so that
     * call finds empty lists rather than null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	//prepare socket output buffers
    	_socket_output_messages_ers1 = new ArrayList<String>();
    	_socket_output_messages_ers2 = new ArrayList<String>();
    }
    
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "Cloud Monitor onCreateView");
  	
		View v = inflater.inflate(R.layout.fragment_cloud_monitor, container, false);
		
		_utils_activity = UtilsActivity.getInstance();

		_socket_ers1_connected = false;
		_socket_ers2_connected = false;
		
		//cloud_asset
		SharedPreferences settings = getActivity().getSharedPreferences("esaersapp.esa_account", 0);
		_str_UUID = settings.getString("UUID_cloud", "");
		
		//outlets
		_monitor_table_layout = (TableLayout) v.findViewById(R.id.monitorTableLayout);
	
		//RA or ATSR
		_cloud_activity = (CloudActivity)getActivity();
		// _monitor_type selects the preference key "Cloud_enabled_RA" or "Cloud_enabled_ATSR" and the
		// mode passed to the connection check.
		if( _cloud_activity._data_fragment_accessRA_on )
			_monitor_type = "RA";
    	else
    		_monitor_type = "ATSR";
		
		Log.d(TAG, "Cloud Monitor onCreateView end");
        return v;
	
	} //onCreateView
	
	
	/**
	 * Closes both sockets and marks them disconnected; onResume builds new clients, so no client
	 * outlives a pause.
	 */
	@Override
	public void onPause() {
		super.onPause();
	
		Log.d(TAG, "Cloud Monitor onPause");  
		
		_socket_client_cloud_ers1.closeSocket();
		_socket_client_cloud_ers2.closeSocket();
		
		_socket_ers1_connected = false;
		_socket_ers2_connected = false;
	}

	
	@Override
	public void onResume() {
		super.onResume(); 
		
		Log.i(TAG, "Cloud Monitor onResume");
		
		//on return to this Activity let's set again the selection to false
		CloudActivity cloud_activity = (CloudActivity)this.getActivity();
		if(cloud_activity != null)
			cloud_activity.setNextButtonSelected(false);

		//open the sockets; the refresh from the server follows once both are connected
		cloudInitNetworkCommunication();
		
		// Draws rows from the replies held now; fresh server data replaces them once processFinish
		// has both replies.
		doRefreshMonitorTable();
	}
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		Log.d(TAG, "Cloud Monitor onDestroy");
	}
	

	/* ***************************************************************************************
	 * SOCKET CLIENT METHODS ...
	 *****************************************************************************************/
	
	//messaging ...
	private void cloudInitNetworkCommunication() {
		
		// Makes two new clients and starts a connection for each on a port chosen by the RA/ATSR
		// flag. The name passed with each connect comes back in connectProcessFinish and
		// processFinish and is how those callbacks tell the sockets apart.
		Log.d(TAG, "cloudInitNetworkCommunication");

		_socket_client_cloud_ers1 = new SocketClient();
		_socket_client_cloud_ers2 = new SocketClient();
		
		if(_cloud_activity._data_fragment_accessRA_on) {
			_socket_client_cloud_ers1.connect("cloud.example", UtilsActivity.CLOUD_SERVER_PORT_ERS1_RA, this, "SocketERS1");
			_socket_client_cloud_ers2.connect("cloud.example", UtilsActivity.CLOUD_SERVER_PORT_ERS2_RA, this, "SocketERS2");
		} else {
			_socket_client_cloud_ers1.connect("cloud.example", UtilsActivity.CLOUD_SERVER_PORT_ERS1_ATSR, this, "SocketERS1");
			_socket_client_cloud_ers2.connect("cloud.example", UtilsActivity.CLOUD_SERVER_PORT_ERS2_ATSR, this, "SocketERS2");
		}
		
	}//cloudInitNetworkCommunication
	
	
	/**
	 * Sends the list request "3:<UUID>:<sort>" to both sockets and starts reading both; with UUID
	 * u and _sort_type 1 the request is "3:u:1". The progress dialog opened here is closed by
	 * processFinish once both replies are in, or here if the connection check or a write fails. If
	 * the first write fails the second is not tried, and this mode's cloud preference is set to
	 * FALSE.
	 */
	public void doCloudRefresh() {
		
		if( (_socket_client_cloud_ers1 != null) && (_socket_client_cloud_ers2 != null) ) {
			
			Log.i(TAG, "doCloudRefresh");
		
			//show progress
			_cloud_activity.showProgressDialog(true, "Updating products ...");
			
			//check cloud connection
			if( _utils_activity.checkCloudConnection(getActivity(), _monitor_type) ) {
			
				//check orders request
				String request = "3:" + _str_UUID + ":" + _sort_type; 
	            Log.d(TAG, "Sending request to server: " + request);
	            
	            //write check orders request
	            if( _socket_client_cloud_ers1.writeToStream(request) && _socket_client_cloud_ers2.writeToStream(request) ) {
	            	
	            	//read output from server
	            	doMonitorSocketRead();
	            
	            } else { //request to server problems ...
	            	Log.d(TAG, "Request to server problems.");
	            	//show connection LOST
					_utils_activity.writeToSharedPref(this.getActivity(), "esaersapp.esa_account", "Cloud_enabled_" + _monitor_type, "FALSE");
					//remove progress
					_cloud_activity.showProgressDialog(false, "");
   
	            }

			} else {
				//NO CLOUD CONNECTION
				//remove progress
				_cloud_activity.showProgressDialog(false, "");
			}   
			
			
		}
		
	} //doCloudRefresh
	
	
	//read the server answers from both sockets
	public void doMonitorSocketRead() {
		//can read from socket ERS1 and ERS2 as time between one and other is negligible ...
		_socket_client_cloud_ers1.readFromStream(this);
		// Each read reports separately through processFinish, in whichever order the replies
		// arrive.
		_socket_client_cloud_ers2.readFromStream(this);
	}
	
	
	/**
	 * Reads only ERS1; the delete chain uses it so that this socket's reply drives its next
	 * delete.
	 */
	public void doMonitorSocketReadERS1() {
		//can read from socket 
		_socket_client_cloud_ers1.readFromStream(this);
	}
	
	
	/**
	 * Reads only ERS2, for the same role in the ERS2 delete chain.
	 */
	public void doMonitorSocketReadERS2() {
		//can read from socket 
		_socket_client_cloud_ers2.readFromStream(this);
	}
	

	/**
	 * Called once per socket after its connect attempt. Each call updates only its own flag, so
	 * the refresh starts on the call that completes the pair, whichever socket reports second; a
	 * failed connect leaves its flag false and no refresh follows.
	 */
	@Override
	public void connectProcessFinish(String satellite_name, boolean socket_connected) {
		Log.d(TAG, "cloudInitNetworkCommunication:connectProcessFinish " + _monitor_type + " |||");
		//set sockets bolean 
		if( satellite_name.contentEquals("SocketERS1") )
			_socket_ers1_connected = socket_connected;
		else if( satellite_name.contentEquals("SocketERS2") )
			_socket_ers2_connected = socket_connected;
		
		if( _socket_ers1_connected && _socket_ers2_connected ) {
			//we connect to cloud !
			//write cloud enabled
			_utils_activity.writeToSharedPref(this.getActivity(), "esaersapp.esa_account", "Cloud_enabled_" + _monitor_type, "TRUE");

			doCloudRefresh(); //here check MONITOR LIST at each connection ...
		}
	} //connectProcessFinish
	

	//here process all monitor list in case of cloud connection ...
	@Override
	public void processFinish(ArrayList<String> task_output, String satellite_name) {
		// Routes each reply by socket name. During a Clear All chain on that socket the reply
		// content is ignored and the next queued delete is sent. Otherwise the reply replaces that
		// satellite's buffer, and the table is rebuilt only when both satellites have answered
		// since the last rebuild.
		Log.d(TAG, "doMonitorSocketRead:processFinish " + satellite_name + "|||");
		
		if( writing_to_socket_ers1 && satellite_name.contentEquals("SocketERS1") ) { //this is the purge at refresh OK of satellite ERS1
		
			//delete item also from list
			doDeleteAction("message_ers1", message_list_ers1.get(0));

		} else if( writing_to_socket_ers2 && satellite_name.contentEquals("SocketERS2") ) { //delete from ERS2
		
			//delete item also from list
			doDeleteAction("message_ers2", message_list_ers2.get(0));
			
		} else {
		
			//fill output object buffer 
			if( satellite_name.contentEquals("SocketERS1") ) {
				_socket_ers1_read = true;
				_socket_output_messages_ers1 = task_output;
			} else if( satellite_name.contentEquals("SocketERS2") ) {
				_socket_ers2_read = true;
				_socket_output_messages_ers2 = task_output;
			}
			
			if( _socket_ers1_read && _socket_ers2_read ) {
				Log.d(TAG, "cloudInitNetworkCommunication:connectProcessFinish ers1-2 Read !!!");
		
				//reset variables
				_socket_ers1_read = false;
				_socket_ers2_read = false;	
		
				//refresh the table
				doRefreshMonitorTable();
				//remove progress
				_cloud_activity.showProgressDialog(false, "");
			}
		}
	} //processFinish
	
	//
	//prepare table 
	public void doRefreshMonitorTable() {
		// Rebuilds the table from scratch out of both buffers, then appends ten filler rows.
		Log.d(TAG, "doRefreshMonitorTable");
		
		//clear table
		_monitor_table_layout.removeViews(0, _monitor_table_layout.getChildCount());

		//tablelayout params
		TableLayout.LayoutParams table_layoutParams = new TableLayout.LayoutParams( TableLayout.LayoutParams.MATCH_PARENT, 
												 TableLayout.LayoutParams.WRAP_CONTENT);
		//
		TableRow.LayoutParams textv_layoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,
				TableRow.LayoutParams.WRAP_CONTENT, 1.0f); //weight
		
		//fill table for ers1
		fillTableWithOutputMessages("ers1", _socket_output_messages_ers1, table_layoutParams, textv_layoutParams);

		//fill table for ers2
		fillTableWithOutputMessages("ers2", _socket_output_messages_ers2, table_layoutParams, textv_layoutParams);

		// Counted after both fills, so fillers follow every data row; with 3 ERS1 and 2 ERS2 rows,
		// fillers take indexes 5 to 14.
		int table_rows = _monitor_table_layout.getChildCount();
		for( int r = table_rows; r < table_rows + 10; r++ ) {
			
			//filler rows
			TableRow row = new TableRow(getActivity());
			// -20 marks a filler row, and Clear All stops at the first row with it. Filler rows
			// carry no operation id or satellite tag.
			row.setTag(R.string.cloud_monitor_operationStatus, -20); //-20 ends monitor ...
			row.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
			row.setPadding(0, 1, 0, 1);
			
				TextView text_view = new TextView(getActivity());
				text_view.setPadding(14, 8, 14, 8);
		
				// Text and background share one colour, so the placeholder text is not visible and
				// the row only pads the table.
				text_view.setTextColor(Color.parseColor("#dddddd"));
				text_view.setBackgroundColor(Color.parseColor("#dddddd"));
			
				text_view.setText(Html.fromHtml("<b>CS_OFFL_SIR_GDR_2A_20110701T050501_20110701T064415_B002.DBL</b><br /><small>\ndate</small>"));
				row.addView(text_view, textv_layoutParams);
			
			_monitor_table_layout.addView(row, r, table_layoutParams);
		}
		
	} //doRefreshMonitorTable
	
	/**
	 * Turns each reply line into one clickable row. A line is split on commas: field 0 is the
	 * detail text, and fields 1 to 3 are read from their second character on, with fields 2 and 3
	 * parsed as integers. For "d, P, 2, 57" this gives detail "d", product "P", state 2, operation
	 * 57. Missing fields keep state 1 and operation 0, extra fields are ignored, and a non-numeric
	 * state or id throws NumberFormatException.
	 */
	private void fillTableWithOutputMessages(String sat, ArrayList<String> output_messages, TableLayout.LayoutParams table_layoutParams, 
			TableRow.LayoutParams textv_layoutParams) {
		Log.i(TAG, "fillTableWithOutputMessages ... " + sat);
		
		for( int r = 0; r < output_messages.size(); r++ ) {
				
			//comma separated message: detail, product, state, operation id
			String[] message_split = output_messages.get(r).split(",");
			String date = "";
			String product = "";
			String collection_name = "";
			int state = 1;
			int operation_id = 0;
			
			for(int i = 0; i < message_split.length; i++) 
				if(i == 0) date = message_split[i];
				else if(i == 1) product = message_split[i].substring(1);
				else if(i == 2) {
					//split status
					state = Integer.parseInt(message_split[i].substring(1));
				} else if(i == 3) {
					operation_id = Integer.parseInt(message_split[i].substring(1));
				} 
			
			//TABLE
			//new row for monitor
			TableRow row = new TableRow(getActivity());
			// Id is the position within this satellite's list, so ERS1 and ERS2 rows can share
			// ids; the click handler only logs it.
			row.setId(r);
			
			// The click handler and Clear All read these tags back through toString and parse
			// them, instead of using the loop's local values.
			row.setTag(R.string.cloud_monitor_operationId, operation_id);
			row.setTag(R.string.cloud_monitor_operationStatus, state); //1, 2, 3: progress states; negative: errors
			row.setTag(R.string.cloud_monitor_satellite, sat); //ers1 or ers2
			
			row.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
			row.setPadding(0, 1, 0, 1);
			
				TextView text_view = new TextView(getActivity());
				text_view.setPadding(14, 8, 14, 8);
		
				text_view.setTextColor(Color.parseColor("#000000"));
				// States 1 to 3 each get a colour; a state of 0 or above 3 leaves the default
				// background.
				if(state == 1) text_view.setBackgroundColor(Color.parseColor("#a8d9dd"));
				else if(state == 2) text_view.setBackgroundColor(Color.parseColor("#f4f884"));
				else if(state == 3) text_view.setBackgroundColor(Color.parseColor("#aefbc0"));
				
				//state < 0 (ERRORS)
				else if(state < 0) {
					text_view.setBackgroundColor(Color.GRAY);
					// For codes -1 to -5 the detail line is replaced by a message; any other
					// negative state keeps the server's detail text.
					if(state == -1) date = "no ESA connection          " + collection_name;
					else if(state == -2) date = "no correct ESA credential  "+ collection_name;
					else if(state == -3) date = "no product on server       " + collection_name;
					else if(state == -4) date = "no Dropbox connection      " + collection_name;
					else if(state == -5) date = "over Dropbox storage quota " + collection_name;
				}

				// Product in bold, then the detail and satellite in small text.
				text_view.setText(Html.fromHtml("<b>" + product + "</b><br /><small>\n" + date + "(" + sat + ")</small>"));
				
				row.setClickable(true);
				row.setOnClickListener(new View.OnClickListener() {
					
					@Override	
					public void onClick(View v) {
						
						// Without a cloud connection the tap does nothing.
						if( _utils_activity.checkCloudConnection(getActivity(), _monitor_type) ) {
						
							AlertDialog.Builder rowDialogBuilder = new AlertDialog.Builder(getActivity());
							rowDialogBuilder.setTitle("Action");
					        rowDialogBuilder.setMessage("Apply action to product");
					        rowDialogBuilder.setCancelable(true);
					        
					        TableRow table_row = (TableRow) v;
					        final int operation_id = Integer.parseInt( table_row.getTag(R.string.cloud_monitor_operationId).toString() );
					        final int status = Integer.parseInt( table_row.getTag(R.string.cloud_monitor_operationStatus).toString() );
					        final String satellite = table_row.getTag(R.string.cloud_monitor_satellite).toString(); 
					        
					        Log.d(TAG, "Action on ROW: " + table_row.getId() + " with tag:" + operation_id + " with STATUS:" + status + " SAT:" + satellite);
					        
					        //build and show dialog
				        	//positive is set conditionally (REDOWNLOAD) OR NO (DELETE ONLY) -------------------------------------
				        	if(status < 0)
				        		//only redownload
				        		 rowDialogBuilder.setPositiveButton("Re-Download", new DialogInterface.OnClickListener() {
									
				        			 // Offered only for rows in an error state. Writes
				        			 // "4:<UUID>:<op>", e.g. "4:u:57", to the row's own socket,
				        			 // where any tag other than "ers1" selects ERS2. A successful
				        			 // write is followed by a full refresh; a failed one alerts
				        			 // and sets this mode's cloud preference to FALSE.
				        			 public void onClick(DialogInterface dialog, int id) {
									
				        				 //redownload request
				        				 String request = "4:" + _str_UUID + ":" + operation_id; 
				        				 Log.d(TAG, "Sending request to server: " + request);
				        
				        				 boolean write_done = true;
				        				 if( satellite.contentEquals("ers1") )
				        					 write_done = _socket_client_cloud_ers1.writeToStream(request);
				        				 else
				        					 write_done = _socket_client_cloud_ers2.writeToStream(request);
				        				 
				        				 if ( write_done ) {
				        					 doCloudRefresh();
				        				 } else {
				        					 _cloud_activity.showAlertDialogMessage("Account Disconnected!", "Your device is NOT connected to the Cloud.");
				        					 //write cloud NOT enabled
				        					 _utils_activity.writeToSharedPref(CloudMonitorFragment.this.getActivity(), "esaersapp.esa_account", "Cloud_enabled_" + _monitor_type, "FALSE");
				        				 }
									
				        			 } // onClick 
				        		 });
				        	else 
				        		//only delete
				        		 rowDialogBuilder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
									
				        			 // Offered for rows not in an error state; sends
				        			 // "5:<UUID>:<op>" with the same socket choice and failure
				        			 // handling as Re-Download.
				        			 public void onClick(DialogInterface dialog, int id) {
									
				        				 //delete request
				        				 String request = "5:" + _str_UUID + ":" + operation_id; 
				        				 Log.d(TAG, "Sending request to server: " + request);
					        
				        				 boolean write_done = true;
				        				 if( satellite.contentEquals("ers1") )
				        					 write_done = _socket_client_cloud_ers1.writeToStream(request);
				        				 else
				        					 write_done = _socket_client_cloud_ers2.writeToStream(request);
				        				 
				        				 if ( write_done ) {
				        					 doCloudRefresh();
				        				 } else {
				        					 _cloud_activity.showAlertDialogMessage("Account Disconnected!", "Your device is NOT connected to the Cloud.");
				        					 //write cloud NOT enabled
				        					 _utils_activity.writeToSharedPref(CloudMonitorFragment.this.getActivity(), "esaersapp.esa_account", "Cloud_enabled_" + _monitor_type, "FALSE");
				        				 }
					        	
				        			 } // onClick 
				        		 });

				        	//both POS END and NEG CANCEL -------------------------------------
					        rowDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						
				        		public void onClick(DialogInterface dialog, int id) {
					            	//dismiss the rowDialogBuilder
				        			dialog.cancel();
				        		}
				        	});
					       
					        AlertDialog rowDialog = rowDialogBuilder.create();
					        rowDialog.show();
					}
					} //onClick
		        
				});
			
			row.addView(text_view, textv_layoutParams);
		
			_monitor_table_layout.addView(row, r, table_layoutParams);
		}
	} //fillTableWithOutputMessages


	//SORTING
	public void doMonitorShowOptions() {
		
		// Does nothing without a cloud connection. Items 0 and 1 store their index as the sort
		// code and refresh; item 2 starts Clear All.
		if( _utils_activity.checkCloudConnection(getActivity(), _monitor_type) ) {
		
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("Action");
			ArrayList<String> sort_list = new ArrayList<String>();
			sort_list.add("Sort by Date");
			sort_list.add("Sort by Type");
			sort_list.add("Clear All");
			builder.setItems(sort_list.toArray(new String[sort_list.size()]),
					new DialogInterface.OnClickListener() {
				
					public void onClick(DialogInterface dialog, int item) {
						if (item == 2) {
							//now the user wants to CLEAR ALL !!!
							Log.i(TAG, "Clear ALL !!!");
							
							// Emptied first, so deletes left queued by an earlier chain whose
							// write failed are not sent again.
							message_list_ers1.clear();
	    					message_list_ers2.clear();
	    					
	    					//sending messages directly to delete CHAIN
							for ( int r = 0; r < _monitor_table_layout.getChildCount(); r++ ) {
								
								// Walks rows from the top and stops at the first filler row, which
								// doRefreshMonitorTable places after every data row.
								TableRow table_row = (TableRow) _monitor_table_layout.getChildAt(r);
								
								//after that search a dedicated tableRowTag
								int status = Integer.parseInt( table_row.getTag(R.string.cloud_monitor_operationStatus).toString() );
								//avoid the tablenil row
								if(status != -20) {
									// Deletes queued here end with ":" and a newline, e.g.
									// "5:u:57:\n", unlike the single-row delete.
									int operation_id = Integer.parseInt( table_row.getTag(R.string.cloud_monitor_operationId).toString() );
					        		
									//delete request for this operation
			        				String request = "5:" + _str_UUID + ":" + operation_id + ":" + "\n";
									
									//prepare true cloud string MODES
									String satellite = (String) table_row.getTag(R.string.cloud_monitor_satellite); 
									
						        	// Rows tagged anything other than "ers1" are queued for ERS2.
						        	if( satellite.contentEquals("ers1") ) message_list_ers1.add(request);
					        	
					        		else message_list_ers2.add(request);
								}
								else
									break;
							}
	    					
	    					//ATTEMPT !!!
	    					if( !(message_list_ers1.isEmpty()) || !(message_list_ers2.isEmpty()) ) {
	    						
	    						//show progress
	    	        			_cloud_activity.showProgressDialog(true, "Deleting all products ...");
	    						
	    						// Both chains count as running before either starts, so the first to end
	    						// does not take itself for the last.
	    						writing_to_socket_ers2 = !message_list_ers2.isEmpty();
	    						// Sends the first delete of each chain; later ones go out from
	    						// processFinish when the socket answers the list request that
	    						// doDeleteAction writes after each delete.
	    						if( !message_list_ers1.isEmpty() ) {
	    							writing_to_socket_ers1 = true;
	    							doDeleteAction("message_ers1", message_list_ers1.get(0));
	    						}
					        	if( !message_list_ers2.isEmpty() ) {
					        		writing_to_socket_ers2 = true;
					        		doDeleteAction("message_ers2", message_list_ers2.get(0));
					        	}
	    					}
	    					
						} else {
							//sorting
							_sort_type = item;
							// The index, 0 for date or 1 for type, becomes the third field of
							// every later list request, delete chains included; being static it
							// outlasts this fragment instance.
							doCloudRefresh();
						}
						_sort_dialog.dismiss();
	           	}
			});
			
			builder.setCancelable(true);
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});

			_sort_dialog = builder.create();
        	_sort_dialog.show();
		}
	} //doMonitorShowOptions
	
	//SHARED CODE
	void doDeleteAction(String message_ers, String message) {
		// Sends one queued delete on the chosen socket and drops the queue head, which is what
		// callers pass. If more remain, it writes a list request and reads, so the reply reaching
		// processFinish triggers the next delete. A failed write at either step ends that chain
		// with its queue left as is. With two queued deletes: delete 1, list request, then on the
		// reply delete 2, after which the flag clears.
		Log.i(TAG, "doDeleteAction " + message_ers + " M:" + message);
		
		if( message_ers.contentEquals("message_ers1") ) {
			
			if( _socket_client_cloud_ers1.writeToStream(message) ) {
				
				//remove message
				message_list_ers1.remove(0);
				
				if( message_list_ers1.isEmpty() ) writing_to_socket_ers1 = false;
				else {
					//check orders request
					String request = "3:" + _str_UUID + ":" + _sort_type; 
					Log.d(TAG, "Sending request to server: " + request);
					//write check orders request
					if( !_socket_client_cloud_ers1.writeToStream(request) )  writing_to_socket_ers1 = false;
					else  doMonitorSocketReadERS1();
				}
			} else writing_to_socket_ers1 = false;
		
		} else {
			
			if( _socket_client_cloud_ers2.writeToStream(message) ) {
				
				//remove message
				message_list_ers2.remove(0);
				
				if( message_list_ers2.isEmpty() ) writing_to_socket_ers2 = false;
				else {
					//check orders request
					String request = "3:" + _str_UUID + ":" + _sort_type; 
					//write check orders request
					if ( !_socket_client_cloud_ers2.writeToStream(request) )  writing_to_socket_ers2 = false;
					else doMonitorSocketReadERS2();
				}
				
			} else writing_to_socket_ers2 = false;
			
		}
    	
		// Reached after every step of either chain, but acts only once neither chain runs: it
		// closes the progress dialog and reloads the list, whose replies processFinish then treats
		// as normal data because both flags are false.
		if( !writing_to_socket_ers1 && !writing_to_socket_ers2 ) { //so END !!!
			//avoid to update everywhere !!!
			_cloud_activity.showProgressDialog(false, "");
			
			//reset all
			doCloudRefresh();
		}
	}
	

}
