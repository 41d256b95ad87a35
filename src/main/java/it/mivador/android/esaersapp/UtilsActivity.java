package it.mivador.android.esaersapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Holds shared helpers for dialogs, date conversion and shared preferences. It does not extend
 * Activity.
 */
public class UtilsActivity
{
	 public static final String TAG = "UtilsActivity";
	 public static final String CLOUD_SETTINGS = "esaersapp.esa_account";
     public static final String CLOUD_SERVER_IP = "cloudserver.example";

	 // Singleton used to share instance between different context as Activities else.
	 protected UtilsActivity(){ };
	 private static UtilsActivity instance = null;
	 /**
	  * The instance is created lazily without synchronization. Only calls from a single thread
	  * guarantee one instance.
	  */
	 public static UtilsActivity getInstance(){
	 	if (instance == null){
	 		instance = new UtilsActivity();
	 	}
		 return instance;
	 }

    // some common variables
    public static final int CLOUD_SERVER_PORT_ERS1_RA =  8011;
    /**
     * There is one cloud port for each satellite and instrument pair (RA or ATSR on ERS-1 or
     * ERS-2).
     */
    public static final int CLOUD_SERVER_PORT_ERS2_RA =  8012;
    public static final int CLOUD_SERVER_PORT_ERS1_ATSR =  8013;
    public static final int CLOUD_SERVER_PORT_ERS2_ATSR =  8014;




    /**
	 * Function used to show Alert Dialog
     * @param mtitle
     * @param message
     * @param con
     */
	public void showAlertDialog(String mtitle, String message, Context con) {

		AlertDialog.Builder alert_builder = new AlertDialog.Builder(con);

		// An empty title leaves the dialog untitled. A null title throws.
		if (!mtitle.isEmpty ()) alert_builder.setTitle(mtitle);
		alert_builder.setMessage(message);

		alert_builder.setPositiveButton (
			"OK",
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					// Close dialog and keep text
					dialog.cancel();
				}
			}
		);


        AlertDialog alertDialog = alert_builder.create();
        alertDialog.show();

	}

    /**
     * Function used to format a date/time given in milliseconds as a string
     * @param dt
     * @param dt_output_format
     * @return
     */
    public String getDateTimeStringFromDateTime(long dt, String dt_output_format) {

		// Formats in the default time zone and locale. For example, 0 with "yyyy-MM-dd" gives
		// "1970-01-01" on a UTC device.
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(dt);
		SimpleDateFormat sdf = new SimpleDateFormat(dt_output_format);
		String datetime = sdf.format(calendar.getTime());


        return datetime;
    }

    /**
     * Function used to convert a date/time string from an input format to an output format
     * @param dt
     * @param dt_input_format
     * @param dt_output_format
     * @return
     */
    public String getDateTimeStringFromString(String dt, String dt_input_format, String dt_output_format) {

        // CHeck the input format
        SimpleDateFormat input_format = new SimpleDateFormat(dt_input_format);
		// Returns "" when dt does not match dt_input_format.
		String datetime_str = "";
		try {
			Date date = input_format.parse(dt);
			SimpleDateFormat sdf = new SimpleDateFormat(dt_output_format);
			datetime_str = sdf.format(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}

        return datetime_str;
    }


    /**
     * Function used to convert a date/time string to milliseconds
     * @param dt
     * @param dt_format
     * @return
     */
    public long getDateTimeMillisFromString(String dt, String dt_format) {

        // CHeck the input format
        SimpleDateFormat input_format = new SimpleDateFormat(dt_format);
        // Returns 0 when parsing fails, and that cannot be told apart from the epoch itself.
        long datetime_ms = 0;
        try {
            Date date = input_format.parse(dt);

            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            datetime_ms = cal.getTimeInMillis();


        } catch (ParseException e) {
            e.printStackTrace();
        }


        return datetime_ms;
    }

	/**
	 * Function used to parse a date/time string into a Date (current time if parsing fails)
	 * @param dtstr
	 * @param dt_input_format
	 * @return
	 */
	public  Date getDateFromString(String dtstr, String dt_input_format)
	{
		// CHeck the input format
		SimpleDateFormat input_format = new SimpleDateFormat(dt_input_format);
		// Falls back to the current time when parsing fails.
		Date date = new Date(System.currentTimeMillis());

		try
		{
			date = input_format.parse(dtstr);

		} catch (ParseException e)
		{
			e.printStackTrace();
		}



		return date;
	}




	/**
	 * Write data into shared preferences
	 * @param con
	 * @param shared_pref_name
	 * @param key_string
	 * @param value_string
	 */
	public void writeToSharedPref(Context con, String shared_pref_name, String key_string, String value_string)
											   {
		SharedPreferences shared_pref = con.getSharedPreferences(shared_pref_name, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = shared_pref.edit();
		editor.putString(key_string, value_string);

		// Commit the edits!
		editor.commit();
	}


	/**
	 * Stores the server type (RA when ra_on is true, otherwise ATSR) and the satellite. Any sat
	 * other than exactly "ERS-1" is stored as ERS-2.
	 */
	public void doWriteToSharedPref(Context con, String shared_pref_name, String sat, boolean ra_on)
	{
		SharedPreferences shared_pref = con.getSharedPreferences(shared_pref_name, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = shared_pref.edit();
		if (ra_on)
			editor.putString("CloudServerType", "RA");
		else
			editor.putString("CloudServerType", "ATSR");
		if (sat.contentEquals("ERS-1"))
			editor.putString("CloudServerSatellite", "ERS-1");
		else
			editor.putString("CloudServerSatellite", "ERS-2");
		// Commit the edits!
		editor.commit();
	}



	public boolean checkCloudConnection(Context con, String type_product) {

		// Check if current device is authenticated to the cloud
		// If not returns false value
		SharedPreferences settings;
		boolean is_cloud_authenticated = false;
		settings = con.getSharedPreferences(CLOUD_SETTINGS, Context.MODE_PRIVATE);
		// There is one flag per product type. Only the exact value "TRUE" counts; a missing key
		// reads as "", which shows the dialog and returns false.
		String cloud_enabled = settings.getString("Cloud_enabled_"+type_product, "");
		if(cloud_enabled.contentEquals("TRUE")) {
			is_cloud_authenticated = true;
		} else {
			this.showAlertDialog("Account Disconnected!", "Your device is NOT connected to the Cloud.", con);
		}
		return is_cloud_authenticated;
	}

}
