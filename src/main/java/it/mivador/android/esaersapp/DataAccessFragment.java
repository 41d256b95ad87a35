/*
 * Shows and manages account settings for one data-access type, RA or ATSR, which is fixed before
 * the view is created, and keeps its state in the shared preferences file esaersapp.esa_account
 * under keys suffixed with that type. The login dialog checks a username and password with an FTP
 * login on a worker thread, then saves or clears them. The Cloud button either starts Dropbox
 * OAuth in another activity, whose token is collected in onResume, or revokes the token. On resume
 * two SocketClient connections are opened and report back through connectProcessFinish, and the
 * Cloud switch sends the stored credentials over both. refresh() rebuilds the labels, the switch
 * and the activity's products button from the stored values.
 */
package it.mivador.android.esaersapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.dropbox.core.DbxApiException;
import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.android.AuthActivity;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.users.FullAccount;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

/**
 * Acts as the SocketTaskResponse callback for both SocketClient instances it creates, so
 * connection results arrive in connectProcessFinish tagged with the names given at connect time.
 */
public class DataAccessFragment extends Fragment implements SocketTaskResponse {

    // TextView for the ESA account
    private TextView _esa_user;

    // TextView for the Dropbox account
    private TextView _dropbox_user;

    // Button to connect to or disconnect from the Cloud (Dropbox)
    private Button _cloud_connect_btn;

    /**
     * Dropbox client built from an access token, either right after OAuth in onResume or from the
     * stored token in checkDropboxConnection; null means no Dropbox session, and several methods
     * use that to pick their labels and results.
     */
    DbxClientV2 _dbxClient;

    /**
     * Label mirroring the Cloud_enabled_ preference, written only by doEnableCloudFeature.
     */
    private TextView _cloud_feature_state;

    /**
     * Set from code by doEnableCloudFeature; its listener acts only on user presses.
     */
    private Switch _cloud_switch;

    private final String TAG = "DataAccessFragment";

    /**
     * Used as the suffix of every preference key and in labels, e.g. ESA_Username_RA or
     * Cloud_enabled_ATSR, so the RA and ATSR fragments keep separate state in one file.
     */
    private String _access_type = "RA"; // "RA" or "ATSR"

    // Helper global pointer to _data_activity
    private DataActivity _data_activity;
    // Common class manager for getting common functions
    protected UtilsActivity _utils_activity = null;

    /**
     * True between starting OAuth and the next onResume; it stops onPause from closing the sockets
     * while the Dropbox activity is in front, and tells onResume to collect the token.
     */
    private boolean _DropboxAuthentication_running = false;

    public boolean _do_update;

    // Set via setAccessRA(): true for RA, false for ATSR
    private boolean _access_RA;

    // Dropbox Account DisplayName
    private String _mDB_account_displayName = "";

    /**
     * One client per server port of the selected access type; both are recreated in
     * cloudInitNetworkCommunication and both receive the message sent by the Cloud switch.
     */
    private SocketClient _socket_client_cloud_ers1 = null;
    private SocketClient _socket_client_cloud_ers2 = null;

    /**
     * Set from connectProcessFinish; at least one must be true for the Cloud switch to act, and
     * either one being true makes onResume skip reconnection.
     */
    private boolean _socket_ers1_connected = false;
    private boolean _socket_ers2_connected = false;
    /**
     * True from cloudInitNetworkCommunication until both sockets report the same state; meanwhile
     * it blocks the switch and a second connection attempt.
     */
    private boolean _socket_connecting = false;


    public DataAccessFragment() {

        _do_update = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.d(TAG, "Data Access onCreateView");

        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_data_access, container, false);

        // Assign pointer to _data_activity
        _data_activity = ((DataActivity) getActivity());
        // Get common class manager
        _utils_activity = UtilsActivity.getInstance();

        // Select the account type handled by this fragment
        if ( !_access_RA ) {
            // _access_type starts as RA, so only the ATSR case needs setting; because _access_RA
            // defaults to false, a fragment whose setAccessRA was never called ends up as ATSR.
            _access_type = "ATSR";
        }

        // Get the TextView to the fragment
        _esa_user = (TextView) v.findViewById(R.id.esa_user_textv);

        // Get the TextView to the fragment
        _dropbox_user = (TextView) v.findViewById(R.id.dropbox_user_textv);

        // Get the Cloud Connect Button to the fragment
        _cloud_connect_btn = (Button) v.findViewById(R.id.cloud_connect_btn);

        // Get the TextView to the fragment
        _cloud_feature_state = (TextView) v.findViewById(R.id.cloud_feature_textv);

        // Get the Switch to the fragment
        _cloud_switch = (Switch) v.findViewById(R.id.cloud_switch);
        // The listener also fires when doEnableCloudFeature calls setChecked from refresh;
        // isPressed filters out those calls, so only a user toggle sends anything.
        _cloud_switch.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if ( buttonView.isPressed() ) {
                    // A refused or failed toggle snaps the switch back to off; switching off by
                    // hand also returns false, so in that case this only confirms the off state.
                    if (!doOnCloudSwitchToggleClicked(isChecked)) {
                        buttonView.setChecked(false);
                    }
                }
            }
        });

        final Button esa_authorize_button = (Button) v.findViewById(R.id.esa_authorize_btn);
        esa_authorize_button.setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.i(TAG, "ESA authorize btn");
                // The credentials are checked later and asynchronously by connectingWithFTP, not
                // inside this click.
                showLoginDialog();
            }
        });

        _cloud_connect_btn.setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The button label doubles as the connection state: checkDropboxConnection,
                // refresh and the OAuth result set it to Cloud Disconnect when a client exists,
                // and this text comparison picks the action.
                if ( _cloud_connect_btn.getText().toString().contentEquals("Cloud Connect") ) {
                    // Start Dropbox Request
                    _DropboxAuthentication_running = true;
                    // The flag set just above must come before this call, because the OAuth
                    // activity pauses this fragment at once; onPause then keeps the sockets open
                    // and onResume reads the token on return.
                    Auth.startOAuth2Authentication(_data_activity, getString(R.string.APP_KEY));

                } else {

                    // Disconnecting asks for confirmation first; only OK clears the label and runs
                    // doCloudDisconnect, while Cancel leaves all state unchanged.
                    AlertDialog.Builder confirm_builder = new AlertDialog.Builder(_data_activity);
                    confirm_builder.setTitle("Cloud Authentication");
                    confirm_builder.setMessage("Are you sure to disconnect from the Cloud?");
                    confirm_builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();

                            // Clear TextView content for the Dropbox user name
                            _dropbox_user.setText("DropBox User: none");
                            doCloudDisconnect();
                        }
                    });
                    confirm_builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

                    AlertDialog alert_dialog = confirm_builder.create();
                    alert_dialog.show();
                }
            }
        });

        Log.d(TAG, "Data Access onCreateView" +_access_type+ " end");

        return v;
    }

    /**
     * Must be called before onCreateView, which turns this flag into _access_type; the flag also
     * selects the FTP host in showLoginDialog and the server ports in
     * cloudInitNetworkCommunication.
     */
    public void setAccessRA(boolean on) {

        _access_RA = on;
    }

    /**
     * Handles a user toggle of the Cloud switch and returns whether the switch may stay on.
     * Switching on needs a finished connection attempt with at least one socket up, a Dropbox
     * client and a stored username; the stored credentials are then written to both sockets, and
     * Cloud_enabled_ becomes TRUE only if both writes succeed.
     */
    private boolean doOnCloudSwitchToggleClicked(boolean is_checked) {

        boolean ret = false;

        // These early returns skip refresh(), so their only visible effect is the listener turning
        // the switch back off.
        if ( _socket_connecting ) return ret;
        if ( !_socket_ers1_connected && !_socket_ers2_connected ) return ret;

        Log.d(TAG, "DataAccessFr: doOnCloudSwitchToggleClicked ...");

        if ( _dbxClient != null ) {

            SharedPreferences shared_pref =
                    getActivity().getSharedPreferences("esaersapp.esa_account", 0);

            // The empty default means that a username that was never verified, or that was cleared
            // after a failed FTP login, counts as missing.
            String str_ESA_username = shared_pref.getString("ESA_Username_" +_access_type, "");

            if ( !str_ESA_username.isEmpty() ) {

                if ( is_checked ) {

                    // Read the device UUID registered for the Cloud
                    String str_UUID = shared_pref.getString("UUID_cloud", "");
                    // Get the access token that identifies the user in Dropbox
                    String str_dropbox_access_token = shared_pref.getString("Dropbox_AccessToken_" +_access_type, "");
                    // Push token is left empty
                    String str_push_token = "";
                    String str_ESA_pwd  = shared_pref.getString("ESA_Password_" +_access_type, "");

                    // Layout: 0:, the UUID, a colon, the token, two spaces, the push token, then
                    // the username and the password, each after one space. For UUID u1, token t1,
                    // user bob and password pw it reads 0:u1:t1   bob pw, with three spaces
                    // because the push token is empty.
                    String response = "0:" + str_UUID + ":" + str_dropbox_access_token + "  " + str_push_token +" " + str_ESA_username +" " + str_ESA_pwd;

                    Log.d(TAG, "Sending response to server for user: " + str_ESA_username);

                    // Both servers must accept the write; && stops at the first failure, so if the
                    // first write fails the second socket is not written and the feature is stored
                    // as FALSE.
                    if (_socket_client_cloud_ers1.writeToStream(response) &&
                        _socket_client_cloud_ers2.writeToStream(response)) {

                        // Write success to SharedPreferences
                        _utils_activity.writeToSharedPref(getActivity(), "esaersapp.esa_account", "Cloud_enabled_" + _access_type, "TRUE");

                        ret = true;
                    } else {

                        // Write failure to SharedPreferences
                        _utils_activity.writeToSharedPref(getActivity(), "esaersapp.esa_account", "Cloud_enabled_" + _access_type, "FALSE");
                    }

                } else {

                    // Write disabled state to SharedPreferences
                    _utils_activity.writeToSharedPref(getActivity(), "esaersapp.esa_account", "Cloud_enabled_" + _access_type, "FALSE");
                }

            } else {

                _data_activity.showAlertDialogMessage("Account Disconnected!", "ESA Account NOT specified.");
            }

        } else {

            // With no client, checkDropboxConnection may rebuild one from the stored token; the
            // alert appears only when it returns false, and ret stays false either way, so a
            // rebuilt client needs a second toggle.
            if ( !checkDropboxConnection() ) {
                _data_activity.showAlertDialogMessage("Account Disconnected!", "Your device is NOT connected to DropBox.");
            }
        }

        // Re-reads the preferences written above and resets the label, the switch and the products
        // button to match.
        refresh();

        return ret;
    }

    /**
     * Sockets are closed when the fragment leaves the screen, except during Dropbox OAuth, which
     * pauses the fragment while the external activity runs and then returns here.
     */
    public void onPause() {
        super.onPause();
        Log.i(TAG, "Data Access onPause " + _access_type);

        if ( (_socket_ers1_connected || _socket_ers2_connected) && !_DropboxAuthentication_running) {

            doCloseSocket();
        }
    }

    public void onResume() {
        super.onResume();
        Log.i(TAG, "Data Access onResume " + _access_type);

        // Below, a new connection starts only when no attempt is running, no socket is up and
        // OAuth is not pending; on return from OAuth the flag is still set at that check, so the
        // sockets kept open by onPause are reused.
        _data_activity.setProductsButtonSelected(false);

        // Start the networking communication
        if ( !_socket_connecting && !_DropboxAuthentication_running && !_socket_ers1_connected && !_socket_ers2_connected) {

            // Socket communication with the Cloud Servers
            // needed to enable the Cloud feature (i.e. Cloud switch when the user has credentials to access DropBox and DATA ACCESS account)
            cloudInitNetworkCommunication();
        }

        // Returning from the Dropbox authentication
        if ( _DropboxAuthentication_running ) {

            // Reset flag
            _DropboxAuthentication_running = false;

            // On the way back from OAuth this branch replaces refresh(); the other branch
            // refreshes only when DataActivity marks this fragment's type as on through
            // _fragment_accessRA_on or _fragment_accessATSR_on.
            Log.i(TAG, "Data Access Dropbox " + _access_type + " authenticated!");

            // getOAuth2Token returns null when the flow produced no token; the stored token is
            // then cleared in the else branch.
            String accessToken = Auth.getOAuth2Token();
            if (accessToken != null) {

                // Store access token
                _utils_activity.writeToSharedPref(getActivity(), "esaersapp.esa_account", "Dropbox_AccessToken_" +_access_type, accessToken);
                Log.d(TAG, "Dropbox_AccessToken_" +_access_type+ " stored");
                // Create Dropbox client
                DbxRequestConfig requestConfig = DbxRequestConfig.newBuilder("dropbox/ersapp").build();
                // The client is set before the account lookup, so refresh and the switch already
                // see a session while the display name is still being fetched.
                _dbxClient = new DbxClientV2(requestConfig, accessToken);

                // Get the account displayName
                ExecutorService executorService = Executors.newSingleThreadExecutor();
                // getCurrentAccount is a network call, so it runs on a single worker thread; the
                // name is stored under Dropbox_account_user_ and then copied to the views on the
                // UI thread.
                executorService.execute(new Runnable() {
                    @Override
                    public void run() {
                        System.out.println("Asynchronous task");
                        try {
                            FullAccount account = _dbxClient.users().getCurrentAccount();
                            if (account != null) {

                                // Utente valido
                                _mDB_account_displayName = account.getName().getDisplayName();
                                Log.d(TAG, "Account is: " + _mDB_account_displayName + " UserID:" + account.getAccountId() + " Type:" + account.getAccountType().name());
                            } else {

                                // Utente NON valido
                                _mDB_account_displayName = "";
                                Log.d(TAG, "Account is NULL");
                            }

                            // Store Dropbox user to the SharedPreference
                            _utils_activity.writeToSharedPref(getActivity(), "esaersapp.esa_account", "Dropbox_account_user_" +_access_type, _mDB_account_displayName);

                            // View updates must go back to the UI thread; _mDB_account_displayName
                            // is read there after being assigned above.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    // Update TextView content for the Dropbox user name
                                    _dropbox_user.setText("DropBox User: " +_mDB_account_displayName);
                                    // Set cloud button label
                                    _cloud_connect_btn.setText("Cloud Disconnect");
                                }
                            });

                        } catch (DbxException e) {
                            // On a Dropbox error the name is neither stored nor shown, and the
                            // button keeps whatever label refresh or checkDropboxConnection last
                            // set.
                            e.printStackTrace();
                            Log.d(TAG, "Dropbox Account exc ");
                        }
                    }
                });
                // shutdown lets the queued lookup finish and then lets the thread end; it does not
                // wait for the lookup.
                executorService.shutdown();

            } else {
                Log.d(TAG, "Access token NO session. ");
                // An empty token makes the next refresh treat this type as having no Dropbox
                // session.
                _utils_activity.writeToSharedPref(getActivity(), "esaersapp.esa_account", "Dropbox_AccessToken_" +_access_type, "");
            }

        } else if ( _access_RA   && _data_activity._fragment_accessRA_on ||
                   !_access_RA  && _data_activity._fragment_accessATSR_on ) {
            // Read data from the shared preferences file
            refresh();
        }
    }

    /**
     * Closes any socket still open; doCloseSocket also clears both connected flags.
     */
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "Data Access onDestroy " + _access_type);

        if ( _socket_ers1_connected || _socket_ers2_connected ) {

            doCloseSocket();
        }
    }

    // Close the socket to the server
    public void doCloseSocket() {

        // Either client may be null if no connection was ever started; the connected flags are
        // reset regardless, so the next onResume starts a fresh connection.
        Log.d(TAG, "Data Access doCloseSocket "+_access_type);

        // Close the socket and reset the flag
        if ( _socket_client_cloud_ers1 != null ) _socket_client_cloud_ers1.closeSocket();
        if ( _socket_client_cloud_ers2 != null ) _socket_client_cloud_ers2.closeSocket();
        _socket_ers1_connected = false;
        _socket_ers2_connected = false;
    }

    /**
     * Rebuilds the screen from the preference file and sets the products button, which ends up
     * enabled only when checkDropboxConnection returns true, a stored token has a client, and
     * Cloud_enabled_ is exactly TRUE. For example, a stored user, token and client with
     * Cloud_enabled_RA set to FALSE gives an unchecked switch and a disabled button.
     */
    public void refresh() {

        Log.d(TAG, "Data Access " +_access_type+ " refresh() !");

        SharedPreferences shared_pref =
                getActivity().getSharedPreferences("esaersapp.esa_account", 0);

        // Account ESA
        String esa_account_user =  shared_pref.getString("ESA_Username_" +_access_type, "");

        if ( esa_account_user.contentEquals("") ) {

            _esa_user.setText("ESA User " +_access_type+ ": none");
        } else {

            _esa_user.setText("ESA User " +_access_type+ ": "+esa_account_user);
        }

        // Account Dropbox: Value which is validated
        boolean do_enable_next = checkDropboxConnection();
        String dropbox_account_user =  shared_pref.getString("Dropbox_account_user_" +_access_type, "");
        String dropbox_access_token =  shared_pref.getString("Dropbox_AccessToken_" +_access_type, "");

        Log.d(TAG, "Data Access " +_access_type+ ": dropbox_account_user = " + dropbox_account_user);
        Log.d(TAG, "Data Access " +_access_type+ ": dropbox_access_token set = " + !dropbox_access_token.isEmpty());

        // A stored token with no client at this point means checkDropboxConnection did not build
        // one, which happens when the stored user is empty; token and user are then wiped and the
        // button returns to Cloud Connect.
        if ( !dropbox_access_token.isEmpty() ) {

            if ( _dbxClient != null ) {

                Log.d(TAG, "Data Access " +_access_type+ ": _dbxClient != null, dropbox_account_user = " + dropbox_account_user);
                // Set cloud button's label
                _cloud_connect_btn.setText("Cloud Disconnect");
                // Update TextView content for the Dropbox user name
                _dropbox_user.setText("DropBox User: " +dropbox_account_user);

            } else {

                Log.d(TAG, "refresh : Dbx client doesn't exist !!!");
                // Clear TextView content for the Dropbox user name
                _dropbox_user.setText("DropBox User: none");
                // Set cloud button's label
                _cloud_connect_btn.setText("Cloud Connect");
                // Remove key from Shared preferences
                _utils_activity.writeToSharedPref(getActivity(), "esaersapp.esa_account", "Dropbox_AccessToken_" +_access_type, "");
                // Remove value from Shared preferences
                _utils_activity.writeToSharedPref(getActivity(), "esaersapp.esa_account", "Dropbox_account_user_" +_access_type, "");

                do_enable_next = false;
            }
        }


        // Cloud procedure
        String cloud_enabled =  shared_pref.getString("Cloud_enabled_" +_access_type, "");
        Log.d(TAG, "Data Access " +_access_type+ ": cloud_enabled = " + cloud_enabled);
        // Only the exact string TRUE turns the feature on; an empty or FALSE value also forces the
        // products button off.
        if ( cloud_enabled.contentEquals("TRUE") ) {

            Log.d(TAG, "Data Access " +_access_type+ ": doEnableCloudFeature(true)");
            doEnableCloudFeature(true);
        } else {

            Log.d(TAG, "Data Access " +_access_type+ ": doEnableCloudFeature(false)");
            doEnableCloudFeature(false);
            do_enable_next = false;
        }

        // Set flag
        _data_activity.setProductsButtonEnabled(do_enable_next);
    }

    /**
     * Updates the Dropbox label and button and returns false when no client exists and no Dropbox
     * user is stored. With no client, a stored user and a stored token, it builds a client from
     * the token; with a stored user but an empty token it returns true and leaves the labels
     * unchanged.
     */
    private boolean checkDropboxConnection() {

        boolean do_enable_next = true;

        SharedPreferences shared_pref =
                getActivity().getSharedPreferences("esaersapp.esa_account", 0);

        String dropbox_account_user =  shared_pref.getString("Dropbox_account_user_" +_access_type, "");
        String dropbox_access_token =  shared_pref.getString("Dropbox_AccessToken_" +_access_type, "");

        // An existing client takes precedence over the stored values: the label shows the stored
        // user name even when that name is empty.
        if ( _dbxClient != null ) {

            // Set cloud button's label
            _cloud_connect_btn.setText("Cloud Disconnect");
            // Update TextView content for the Dropbox user name
            _dropbox_user.setText("DropBox User: " + dropbox_account_user);

        } else {

            if ( dropbox_account_user.contentEquals("") ) {

                // Clear TextView content for the Dropbox user name
                _dropbox_user.setText("DropBox User: none");

                do_enable_next = false;
            } else {

                // Recreate the client from the stored access token
                if ( !dropbox_access_token.isEmpty() ) {

                    // Create Dropbox client
                    DbxRequestConfig requestConfig = DbxRequestConfig.newBuilder("dropbox/ersapp").build();
                    _dbxClient = new DbxClientV2(requestConfig, dropbox_access_token);

                    if ( _dbxClient == null ) {

                        Log.d(TAG, "refresh : Dbx client doesn't exist !!!");
                        // Clear TextView content for the Dropbox user name
                        _dropbox_user.setText("DropBox User: none");
                        // Set cloud button's label
                        _cloud_connect_btn.setText("Cloud Connect");
                        // Remove key from Shared preferences
                        _utils_activity.writeToSharedPref(getActivity(), "esaersapp.esa_account", "Dropbox_AccessToken_" +_access_type, "");
                        // Remove value from Shared preferences
                        _utils_activity.writeToSharedPref(getActivity(), "esaersapp.esa_account", "Dropbox_account_user_" +_access_type, "");

                        do_enable_next = false;
                    } else {

                        // Set cloud button's label
                        _cloud_connect_btn.setText("Cloud Disconnect");
                        // Update TextView content for the Dropbox user name
                        _dropbox_user.setText("DropBox User: " + dropbox_account_user);
                    }
                }
            }
        }

        return do_enable_next;
    }

    /**
     * Collects credentials and hands them to connectingWithFTP on a background thread; a failed
     * local check opens a fresh dialog instead of keeping this one, so the earlier input is lost.
     */
    private void showLoginDialog() {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(_data_activity);
        View prompt = getActivity().getLayoutInflater().inflate(R.layout.dialog_login, null);
        alertDialogBuilder.setView(prompt);
        final EditText user = (EditText)prompt.findViewById(R.id.login_name);
        final EditText pass = (EditText)prompt.findViewById(R.id.login_password);

        alertDialogBuilder.setTitle("Username and password");
        alertDialogBuilder.setCancelable(true);
        alertDialogBuilder.setPositiveButton("Enter", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {

                // Connectivity is checked on any network type, not Wi-Fi only; without it the
                // dialog is shown again.
                if(!hasConnectivity(_data_activity, false)) {
                    Toast.makeText(_data_activity, "No internet access... please connect.",Toast.LENGTH_LONG).show();
                    showLoginDialog();
                } else {
                    String password   = pass.getText().toString();
                    // All spaces are removed from the username, while the password is used as
                    // typed; a username typed as a b becomes ab and passes the two-character
                    // minimum below.
                    String username   = user.getText().toString().replaceAll(" ","");

                    try {
                        if (username.length() < 2 || password.length()  < 2 ) {
                            Toast.makeText(_data_activity, "Invalid username or password", Toast.LENGTH_LONG).show();
                            showLoginDialog();
                            return;
                        }

                        // open progress dialog
                        Log.d(TAG,"Checking user and pwd "+ _access_type +"...");
                        // The progress dialog opened here is dismissed by connectingWithFTP in
                        // both its login-result and exception paths.
                        _data_activity.showProgressDialog(true, "Checking " + _access_type + " user and password ...", false);

                        // RA and ATSR credentials are verified against different FTP hosts.
                        if ( _access_RA ) {
                            connectingWithFTP("ra-ftp-ds.eo.esa.int", username, password);
                        } else {
                            connectingWithFTP("ats-ftp-ds.eo.esa.int", username, password);
                        }

                        // The dialog closes as soon as the check has started; the outcome arrives
                        // later as an alert from the worker thread.
                        dialog.cancel();
                    }
                    catch(Exception e) {
                        Toast.makeText(_data_activity, "Msg exc: "+e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        alertDialogBuilder.show();
    }

    /**
     * Scans every network reported by ConnectivityManager by type name, WIFI or MOBILE, and
     * returns whether a matching one is connected; wifiOnly ignores mobile links. Any exception,
     * including a missing service, makes it return true.
     */
    public static boolean hasConnectivity(Context context, boolean wifiOnly) {
        try{
            boolean connected = false, connectedWifi = false, connectedMobile= false;
            ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo[] netInfo = cm.getAllNetworkInfo();
            for (NetworkInfo ni : netInfo) {
                if (ni.getTypeName().equalsIgnoreCase("WIFI"))
                    if (ni.isConnected())
                        connectedWifi = true;
                if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
                    if (ni.isConnected())
                        connectedMobile = true;
            }

            if (wifiOnly)
                connected = connectedWifi;
            else
                connected = connectedWifi || connectedMobile;
            return connected;
        }
        catch(Exception e) {
            // assume connectivity when it cannot be determined
            return true;
        }
    }

    /**
     * Verifies credentials with an FTP login on a new thread, because Android does not allow
     * network access on the main thread. An accepted login stores username and password under the
     * current type's keys; a rejected one clears them and sets Cloud_enabled_ to FALSE; a
     * connection error only dismisses the progress dialog and disables the products button,
     * leaving stored values as they were.
     */
    private void connectingWithFTP(final String ip, final String userName, final String pass) {
        new Thread(
            new Runnable() {

                @Override
                public void run() {

                    FTPClient ftpClient = new FTPClient();

                    try {

                        ftpClient.connect(ip);
                        Log.d(TAG, "User: "+ userName);

                        ftpClient.enterLocalPassiveMode();

                        // login returns false for rejected credentials instead of throwing;
                        // exceptions here come from connection or I/O problems and go to the catch
                        // block.
                        boolean status = ftpClient.login(userName, pass);
                        Log.d(TAG, " - User: "+ userName);

                        // dismiss progress dialog
                        _data_activity.showProgressDialog( false, "", false );

                        if (status) {

                            // The label and the alert touch views, so they run on the UI thread,
                            // while the preference writes below stay on this worker thread.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    _esa_user.setText("ESA User " +_access_type + ": "+ userName);

                                    // Alert Dialog Manager
                                    _data_activity.showAlertDialogMessage( "ESA Credential Verification", "Check passed." );

                                }
                            });

                            // Write username and password to shared preferences
                            _utils_activity.writeToSharedPref(getActivity(), "esaersapp.esa_account", "ESA_Username_" + _access_type, userName);
                            _utils_activity.writeToSharedPref(getActivity(), "esaersapp.esa_account", "ESA_Password_" + _access_type, pass);

                        } else {

                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    _esa_user.setText("ESA User " +_access_type + ": none");

                                    // Alert Dialog Manager
                                    _data_activity.showAlertDialogMessage( "ESA Credential Verification", "Check failed." );

                                }
                            });

                            // First clear current credentials and Cloud flag
                            _utils_activity.writeToSharedPref(getActivity(), "esaersapp.esa_account", "ESA_Username_" +_access_type, "");
                            _utils_activity.writeToSharedPref(getActivity(), "esaersapp.esa_account", "ESA_Password_" +_access_type, "");
                            // Cloud_enabled_ is also set to FALSE, so the next refresh unchecks
                            // the switch and keeps the products button disabled.
                            _utils_activity.writeToSharedPref(getActivity(), "esaersapp.esa_account", "Cloud_enabled_" +_access_type, "FALSE");

                            _data_activity.setProductsButtonEnabled(false);
                        }

                        ftpClient.changeWorkingDirectory("android");
                        ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
                        ftpClient.enterLocalPassiveMode();

                    } catch (Exception e) {
                        Log.d(TAG," Exc --");

                        // dismiss progress dialog
                        _data_activity.showProgressDialog( false, "", false );

                        _data_activity.setProductsButtonEnabled(false);
                    }
                }
            }
        ).start();
    }

    /**
     * Starts the two socket connections for the current access type; results come back through
     * connectProcessFinish, which clears _socket_connecting and dismisses the progress dialog
     * opened here. The clients are replaced on every call, so doCloseSocket reaches only the
     * latest pair.
     */
    private void cloudInitNetworkCommunication() {

        Log.d(TAG, "cloudInitNetworkCommunication");

        _socket_connecting = true;

        // open progress dialog
        _data_activity.showProgressDialog( true, "Enabling cloud access ...", true );

        _socket_client_cloud_ers1 = new SocketClient();
        _socket_client_cloud_ers2 = new SocketClient();

        // Connect to the server
        if ( _access_RA ) {

            // The tags SocketERS1 and SocketERS2 must match the names compared in
            // connectProcessFinish; only the port constants differ between RA and ATSR.
            _socket_client_cloud_ers1.connect("cloud-server.example", UtilsActivity.CLOUD_SERVER_PORT_ERS1_RA, this, "SocketERS1");
            _socket_client_cloud_ers2.connect("cloud-server.example", UtilsActivity.CLOUD_SERVER_PORT_ERS2_RA, this, "SocketERS2");
        } else {

            _socket_client_cloud_ers1.connect("cloud-server.example", UtilsActivity.CLOUD_SERVER_PORT_ERS1_ATSR, this, "SocketERS1");
            _socket_client_cloud_ers2.connect("cloud-server.example", UtilsActivity.CLOUD_SERVER_PORT_ERS2_ATSR, this, "SocketERS2");
        }
    }

    // SocketTaskResponse interface implemented
    public void connectProcessFinish(final String satellite_name, final boolean socket_connected){

        // Called once per socket with its tag and result; an unknown tag changes no flag but still
        // reaches the check below.
        Log.d(TAG, "cloudInitNetworkCommunication:connectProcessFinish " + _access_type + " " + satellite_name +" |||");

        if ( satellite_name.contentEquals("SocketERS1") ) {

            _socket_ers1_connected = socket_connected;
        } else if ( satellite_name.contentEquals("SocketERS2") ){

            _socket_ers2_connected = socket_connected;
        }

        // The wait ends when both sockets agree, both up or both down. If ERS1 reports true before
        // ERS2 has reported, the flags differ and the dialog stays; when ERS2 then reports true,
        // they match and it closes. A mixed final result leaves _socket_connecting true.
        if ( _socket_ers1_connected && _socket_ers2_connected ||
            !_socket_ers1_connected && !_socket_ers2_connected    ) {

            // dismiss progress dialog
            _data_activity.showProgressDialog( false, "", false );
            _socket_connecting = false;
        }
    }

    // SocketTaskResponse callback, nothing to do here
    public void processFinish(ArrayList<String> output, String satellite_name) {}

    /**
     * Revokes the Dropbox token on a worker thread and, without waiting, clears the stored token,
     * user and Cloud_enabled_ flag, resets the button, label and switch, shows an alert and
     * disables the products button. _dbxClient becomes null only if revocation succeeds; after a
     * Dropbox error the client stays set while the stored token is gone.
     */
    private void doCloudDisconnect() {

        // Revoke token in the background
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    _dbxClient.auth().tokenRevoke();
                    _dbxClient = null;
                    AuthActivity.result = null; // reset the stored authentication result
                } catch (DbxApiException e) {
                    e.printStackTrace();
                    Log.d(TAG, "Dropbox disconnecting Api exc " + e.getMessage());
                } catch (DbxException e) {
                    e.printStackTrace();
                    Log.d(TAG, "Dropbox disconnecting Dbx exc " + e.getMessage());
                }

            }
        });
        // The executor ends after its single task; the preference writes below can run before the
        // revocation has finished.
        executorService.shutdown();

        // Remove Dropbox "access token"
        _utils_activity.writeToSharedPref(getActivity(), "esaersapp.esa_account", "Dropbox_AccessToken_" + _access_type, "");
        // Remove Dropbox "user"
        _utils_activity.writeToSharedPref(getActivity(), "esaersapp.esa_account", "Dropbox_account_user_" + _access_type, "");
        // Set cloud button text !!
        _cloud_connect_btn.setText("Cloud Connect");
        // Reset cloud feature
        _utils_activity.writeToSharedPref(getActivity(), "esaersapp.esa_account", "Cloud_enabled_" + _access_type, "FALSE");
        doEnableCloudFeature(false);

        // Alert Dialog Manager
        _data_activity.showAlertDialogMessage("Account Disconnected!", "Your device is NOT connected to the Cloud.");

        // Set flag
        _data_activity.setProductsButtonEnabled(false);
    }

    /**
     * Sets only the label and the switch, not the preference, so callers write Cloud_enabled_
     * themselves. setChecked here fires the switch listener, which ignores the change because the
     * switch is not pressed.
     */
    private void doEnableCloudFeature(boolean on) {

        if ( on ) {

            // Cloud label update
            _cloud_feature_state.setText("Cloud feature ENABLED");

        } else {

            // Cloud label update
            _cloud_feature_state.setText("Cloud feature DISABLED");
        }

        // Update Cloud Switch
        _cloud_switch.setChecked(on);
    }
}
