/*
 * Lets the user pick the start of a two-day window inside the ERS-2 acquisition range with a date
 * picker and a time picker, and shows the window's start and end in two labels. The range comes
 * from defaults in onCreateView, or from the parent download fragment, either on resume when its
 * do_update_ers2 flag is set or through setDateTimeValues. Each time, calculateERS2AuxDate derives
 * the inward-shifted bounds and the pickers are reset to the last allowed start. Both listeners
 * clamp the same way: a start at or before the range start snaps to it, and a start whose end
 * would pass the range end snaps to two days before the end. Every field is static, so all
 * instances and both inner listeners share one state.
 */
package it.mivador.android.esaersapp;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import it.mivador.android.sam.ui.CustomDatePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class CloudSingleDownERS2Fragment extends Fragment
{
	private static final String TAG = "CloudSingleDownERS2Fragment";
  private static TextView _data_ERS2_acquisition_from_label;
  private static TextView _data_ERS2_acquisition_to_label;
  /**
   * Range bounds in epoch milliseconds; the listeners clamp the chosen window against them.
   */
  private static long _acquisition_date_from;
  private static long _acquisition_date_to;
  private static CustomDatePicker _date_picker_ers2 = null;
  private static TimePicker _time_picker_ers2 = null;
  private static CloudSingleDownloadFragment _cloud_single_fragment;
 // Range bounds shifted inwards by 2 days
  private static long _acquisition_date_from_and_2_days = 0;
  private static long _acquisition_date_to_minus_2_days = 0;
  /**
   * Start of the currently chosen window, returned by getCurrentDate; it stays 0 until
   * resetDateTimePicker runs or a listener accepts an in-range choice.
   */
  private static long _current_date;
  /**
   * One-shot flags: when false, the next date or time callback is swallowed and the flag turns
   * back to true, so picker changes made by resetDateTimePicker do not rerun the range check.
   */
  private static boolean _do_propagate_date = true;
  private static boolean _do_propagate_time = true;

	public CloudSingleDownERS2Fragment()
	{
		super();
	}
	
	public void onCreate(Bundle savedInstanceState) 
  {
     super.onCreate(savedInstanceState);       
  }

  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
		Log.d(TAG, "ERS2 Data frag onCreateView");
    View v = inflater.inflate(R.layout.fragment_data_view_ers2, container, false);

    _data_ERS2_acquisition_from_label = (TextView) v.findViewById(R.id.data_ERS2_acquisition_from_label);
	  _data_ERS2_acquisition_to_label = (TextView) v.findViewById(R.id.data_ERS2_acquisition_to_label);
    Calendar calendar_start = Calendar.getInstance();
    calendar_start.set(1991, 6, 17, 1, 46, 0); // Set calendar to 17 July 1991 01:46:00 (Java Month January is 0)
    Calendar calendar_end = Calendar.getInstance();
    calendar_end.set(2000, 2, 10, 23, 59, 59); // Set calendar to 10 March 2000 23:59:59
    _acquisition_date_from = calendar_start.getTimeInMillis();
    _acquisition_date_to = calendar_end.getTimeInMillis();
    calculateERS2AuxDate(_acquisition_date_from, _acquisition_date_to);
    _date_picker_ers2 = (CustomDatePicker) v.findViewById(R.id.datePickerERS2);
    _date_picker_ers2.setBackgroundColor(Color.parseColor("#FFFFFF"));
    _date_picker_ers2.setCalendarViewShown(false);
    OnDateChangedListenerERS2 date_listener = new OnDateChangedListenerERS2();
    // Month 6 is July, so the picker opens on the default range start, and init registers the
    // listener in the same call.
    _date_picker_ers2.init(1991,6,17,date_listener);

    _time_picker_ers2 = (TimePicker) v.findViewById(R.id.timePickerERS2);
    _time_picker_ers2.setBackgroundColor(Color.parseColor("#FFFFFF"));
    OnTimeChangedListenerERS2 time_listener = new OnTimeChangedListenerERS2();
    _time_picker_ers2.setOnTimeChangedListener(time_listener);     
    // Hour 1 and minute 46 match the 01:46 default start; each set may fire the time listener,
    // which then checks the date picker's day against the range.
    _time_picker_ers2.setCurrentHour(1);
    _time_picker_ers2.setCurrentMinute(46); 


    return(v);
	}
	
	public void setCloudSingleDownloadFragment(CloudSingleDownloadFragment cloud_fragment)
	{
	  _cloud_single_fragment = cloud_fragment;
	}

  /**
   * Posts the label update to the activity's UI thread so lifecycle code can call it; getActivity
   * must be non-null at that point.
   */
  private void doUpdateDateTimeLabels(final long datetime_from, final long datetime_to)
  {
    getActivity().runOnUiThread(new Runnable() 
    {
      public void run() 
      {
        updateDateTimeLabels(datetime_from, datetime_to);
      }
    });

  }
	
	/**
	 * Formats both instants with a 12-hour pattern and writes them straight to the static labels,
	 * so it must run on the UI thread after onCreateView has assigned them.
	 */
	private void updateDateTimeLabels(final long datetime_from, final long datetime_to)
  {
    String datetime_from_str = getDateTimeStringFromDateTime(datetime_from, "MMMM dd, yyyy, hh:mm:ss aa");
    String datetime_to_str = getDateTimeStringFromDateTime(datetime_to, "MMMM dd, yyyy, hh:mm:ss aa");

    _data_ERS2_acquisition_from_label.setText(datetime_from_str);
    _data_ERS2_acquisition_to_label.setText(datetime_to_str);
	}
	
  /**
   * Moves both pickers to dt_from and records it as the current date. The propagation flags are
   * cleared first so that callbacks fired by these changes are skipped instead of clamping again.
   */
  private void resetDateTimePicker(final long dt_from)
  {
    _do_propagate_date = false;
    _do_propagate_time = false;
    Calendar cal_from = Calendar.getInstance(); 
    cal_from.setTimeInMillis(dt_from);
    OnDateChangedListenerERS2 date_listener = new OnDateChangedListenerERS2();
    _date_picker_ers2.init(cal_from.get(Calendar.YEAR), cal_from.get(Calendar.MONTH), cal_from.get(Calendar.DATE), date_listener);
    _time_picker_ers2.setCurrentHour(cal_from.get(Calendar.HOUR_OF_DAY));
    // setCurrentHour may have fired the time listener, which turns the flag back to true; clearing
    // it again keeps the minute change from propagating too.
    _do_propagate_time = false;
    _time_picker_ers2.setCurrentMinute(cal_from.get(Calendar.MINUTE));
    // Turned back on here in case the minute did not change and no callback consumed the flag, so
    // the user's next edit is checked.
    _do_propagate_time = true;
    _current_date = dt_from;
  }
  
  public void onPause()
  {
    super.onPause();
  }
  
  public void onResume()
  {
    super.onResume();
    Log.i(TAG, "ERS2 Single onResume");
    // setCloudSingleDownloadFragment must have been called before this. The parent sets
    // do_update_ers2 when it shows this fragment; the range is then copied from the parent's ERS-2
    // fields, the pickers jump to two days before the end, and the flag is cleared so later
    // resumes keep the user's choice.
    if(_cloud_single_fragment.do_update_ers2) 
    {
      Log.d(TAG, "ERS2 Single frag onResume");
      _acquisition_date_from = _cloud_single_fragment._ERS2_dt_from;
      _acquisition_date_to = _cloud_single_fragment._ERS2_dt_to;
      calculateERS2AuxDate(_acquisition_date_from, _acquisition_date_to); 
      resetDateTimePicker(_acquisition_date_to_minus_2_days);
      doUpdateDateTimeLabels(_acquisition_date_to_minus_2_days, _acquisition_date_to);
      _cloud_single_fragment.do_update_ers2 = false;
    }
  }

	public void onDestroyView() 
	{
		super.onDestroyView();
		Log.d(TAG, "onDestroyView");
	}

	public void onDestroy() 
	{
		super.onDestroy();
		Log.d(TAG, "onDestroy");
	}
	
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
  {    
  }	
	
	/**
	 * Same path as the resume update, but with the range passed in and the labels written
	 * directly, so the caller must be on the UI thread.
	 */
	public void setDateTimeValues(final String ERS2_dt_from_str, final String ERS2_dt_to_str, final long ERS2_dt_from, final long ERS2_dt_to)
  {
    _acquisition_date_from = ERS2_dt_from;
    _acquisition_date_to = ERS2_dt_to;
    calculateERS2AuxDate(_acquisition_date_from, _acquisition_date_to); 
    resetDateTimePicker(_acquisition_date_to_minus_2_days);
	  updateDateTimeLabels(_acquisition_date_to_minus_2_days, _acquisition_date_to);
	}

  /**
   * Example: a start of 17 July 1991 01:46:00 gives 19 July 1991 01:46:00, and an end of 10 March
   * 2000 23:59:59 gives 8 March 2000 23:59:59. Adding days through Calendar keeps the local clock
   * time across daylight-saving changes.
   */
  private void calculateERS2AuxDate(long dt_from, long dt_to)
  {
    Calendar cal_from = Calendar.getInstance(); 
    cal_from.setTimeInMillis(dt_from);
    cal_from.add(Calendar.DAY_OF_MONTH, 2);
    _acquisition_date_from_and_2_days = cal_from.getTimeInMillis();
    Calendar cal_to = Calendar.getInstance(); 
    cal_to.setTimeInMillis(dt_to);
    cal_to.add(Calendar.DAY_OF_MONTH, -2);
    _acquisition_date_to_minus_2_days = cal_to.getTimeInMillis(); 
  }
	
	public long getCurrentDate()
	{
	  return(_current_date);
	}
	
	/**
	 * SimpleDateFormat here uses the default locale and time zone, so month names and AM/PM
	 * markers follow the device settings.
	 */
	private String getDateTimeStringFromDateTime(long datetime, String dt_output_format)
  {
    // Set up calendar
    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(datetime);

    // Set date format.
    SimpleDateFormat sdf = new SimpleDateFormat(dt_output_format);
    return(sdf.format(calendar.getTime()));
  }
  
  /**
   * Rebuilds the chosen start from the new day plus the time picker's hour and minute, with
   * seconds set to zero.
   */
  public class OnDateChangedListenerERS2 implements DatePicker.OnDateChangedListener
  {
      public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth)
      {      
         // This listener is registered in onCreateView before the time picker field is first
         // assigned, so callbacks that arrive while it is still null are ignored.
         if(_time_picker_ers2 != null)      // wait that the time_picker_ers is not null
         {
           if(!_do_propagate_date) 
           {
             _do_propagate_date = true;
           } 
           else
           {
             Calendar calendar_current = Calendar.getInstance();
             calendar_current.set(year, monthOfYear, dayOfMonth, _time_picker_ers2.getCurrentHour(), _time_picker_ers2.getCurrentMinute(),0);
             long user_date = calendar_current.getTimeInMillis();
             // A start on or before the range start snaps the window to the range start and the
             // bound two days after it.
             if(user_date <=_acquisition_date_from)
             {
               resetDateTimePicker(_acquisition_date_from);
               updateDateTimeLabels(_acquisition_date_from, _acquisition_date_from_and_2_days);
             }
             else
             { 
               calendar_current.add(Calendar.DAY_OF_MONTH, 2);
               long user_date_to = calendar_current.getTimeInMillis();
               // Example with the default range: picking 9 March 2000 at 12:00 gives an end of 11
               // March 12:00, past 10 March 23:59:59, so the window snaps to 8 March 2000 23:59:59
               // through the range end.
               if(user_date_to > _acquisition_date_to)
               {
                 resetDateTimePicker(_acquisition_date_to_minus_2_days);
                 updateDateTimeLabels(_acquisition_date_to_minus_2_days, _acquisition_date_to); 
               }
               else
               {
                 updateDateTimeLabels(user_date, user_date_to);
                 // Only accepted choices are stored here; clamped choices set the current date
                 // inside resetDateTimePicker.
                 _current_date = user_date;
               }
             } 
           }
         }
      } 
  }
  
  /**
   * Mirrors the date listener, taking the day from the date picker and the hour and minute from
   * the callback.
   */
  public class OnTimeChangedListenerERS2 implements TimePicker.OnTimeChangedListener
  {
        public void onTimeChanged(TimePicker view, int hour, int minute)
        {
          // Callbacks are ignored until the date picker field has been assigned.
          if(_date_picker_ers2 != null)   // wait that the _date_picker_ers is not null
          {
            if(!_do_propagate_time) 
            {
              _do_propagate_time = true;
            } 
            else
            {
              Calendar calendar_current = Calendar.getInstance();
              calendar_current.set(_date_picker_ers2.getYear(),_date_picker_ers2.getMonth(),_date_picker_ers2.getDayOfMonth(),hour,minute,0);
              long user_date = calendar_current.getTimeInMillis();             
              if(user_date <=_acquisition_date_from)
              {
                resetDateTimePicker(_acquisition_date_from);
                updateDateTimeLabels(_acquisition_date_from, _acquisition_date_from_and_2_days);
              }
              else
              { 
                calendar_current.add(Calendar.DAY_OF_MONTH, 2); 
                long user_date_to = calendar_current.getTimeInMillis();  

                if(user_date_to > _acquisition_date_to)
                {
                  resetDateTimePicker(_acquisition_date_to_minus_2_days);
                  updateDateTimeLabels(_acquisition_date_to_minus_2_days, _acquisition_date_to); 
                } 
                else
                {
                  updateDateTimeLabels(user_date, user_date_to);
                  _current_date = user_date;
                }
              }
            }
          }
        } 
  }

}
