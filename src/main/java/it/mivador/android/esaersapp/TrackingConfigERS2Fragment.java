/*
 * Shows a date picker limited to a fixed mission interval and a time picker, and combines their
 * values into one epoch-millisecond timestamp. Each picker's change listener reads the other
 * picker's current value and builds a Calendar in the default time zone with seconds set to zero.
 * It stores the result in _current_date and pushes it to the hosting TrackingConfigActivity
 * through setERS2PickerDate. The host can also read the last value with getCurrentDate.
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
import android.widget.TimePicker;

import it.mivador.android.sam.ui.CustomDatePicker;

import java.util.Calendar;

public class TrackingConfigERS2Fragment extends Fragment {

    private static final String TAG = "TrackingConfigERS2Fragment";

    /**
     * Both pickers are shared with the listener classes, and each listener checks the other picker
     * for null before reading it.
     */
    CustomDatePicker _date_picker_ers2;
    TimePicker _time_picker_ers2;

    /**
     * Last combined timestamp in milliseconds; it stays 0 until one of the listeners has fired.
     */
    private long _current_date;


    // -----------------------------------------------------------------------------------------------------------------
    // FRAGMENT ROUTINES
    // -----------------------------------------------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
         Log.d(TAG, "ERS2 frag onCreateView");

        // Inflate the layout
        View v = inflater.inflate(R.layout.fragment_tracking_config_ers2, container, false);

        // ERS-2 Data
        // Date Picker limited to the ERS-2 mission period
        Calendar calendar_start = Calendar.getInstance();
        // Calendar months are zero-based, so the lower bound is 21 April 1995 at 01:44:00 and the
        // upper bound below is 5 September 2011 at 23:59:59, both in the device's default time
        // zone.
        calendar_start.set(1995, 3, 21, 1, 44, 00);
        long startTime = calendar_start.getTimeInMillis();

        Calendar calendar_end = Calendar.getInstance();
        calendar_end.set(2011, 8, 5, 23, 59, 59);
        long endTime = calendar_end.getTimeInMillis();

        _date_picker_ers2 = (CustomDatePicker)v.findViewById(R.id.datePickerERS2);
        _date_picker_ers2.setBackgroundColor(Color.parseColor("#FFFFFF"));
        _date_picker_ers2.setCalendarViewShown(false);
        OnDateChangedListenerERS2 date_listener = new OnDateChangedListenerERS2();
        // The initial date, 17 July 1991 (month 6 is July), lies before startTime, so the limits
        // set next decide which date is shown. On the first creation the time picker field is
        // still null here, so a date change fired now would be skipped by the listener's null
        // check.
        _date_picker_ers2.init(1991, 6, 17, date_listener);
        _date_picker_ers2.setMinDate(startTime);
        _date_picker_ers2.setMaxDate(endTime);

        // Time Picker
        _time_picker_ers2 = (TimePicker)v.findViewById(R.id.timePickerERS2);
        _time_picker_ers2.setBackgroundColor(Color.parseColor("#FFFFFF"));
        OnTimeChangedListenerERS2 time_listener = new OnTimeChangedListenerERS2();

        // The listener is attached before the hour and minute are set, so setting 01:44 can fire
        // onTimeChanged, which reads the date picker and forwards the combined value to the
        // activity.
        _time_picker_ers2.setOnTimeChangedListener(time_listener);
        _time_picker_ers2.setCurrentHour(1);
        _time_picker_ers2.setCurrentMinute(44);

       return v;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
         Log.d(TAG, "onDestroyView");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
    }

    // -----------------------------------------------------------------------------------------------------------------
    // PICKERS MANAGEMENT
    // -----------------------------------------------------------------------------------------------------------------
    public void onDateSet(DatePicker view, int year, int month, int day) {

    }


    /**
     * Updates the current date when the date changes and forwards it to the activity.
     */
    public class OnDateChangedListenerERS2 implements DatePicker.OnDateChangedListener {
        @Override
        public void onDateChanged(DatePicker view, int year, int month, int day) {
            if (_time_picker_ers2 != null) {
                Calendar calendar_current = Calendar.getInstance();
                calendar_current.set(year, month, day,
                        _time_picker_ers2.getCurrentHour(),
                        _time_picker_ers2.getCurrentMinute(), 0);
                // Example: choosing 3 May 2000 with the time picker at 01:44 gives 3 May 2000
                // 01:44:00 local time. The cast below needs a non-null host that is a
                // TrackingConfigActivity.
                _current_date = calendar_current.getTimeInMillis();

                ((TrackingConfigActivity) getActivity()).setERS2PickerDate(_current_date);

            }
        }
    }

    /**
     * Updates the current date when the time changes and forwards it to the activity.
     */
    public class OnTimeChangedListenerERS2 implements TimePicker.OnTimeChangedListener {
        @Override
        public void onTimeChanged(TimePicker view, int hour, int minute) {
                if (_date_picker_ers2 != null) {
                    Calendar calendar_current = Calendar.getInstance();
                    calendar_current.set(_date_picker_ers2.getYear(),
                            _date_picker_ers2.getMonth(),
                            _date_picker_ers2.getDayOfMonth(),
                            hour, minute, 0);
                    _current_date = calendar_current.getTimeInMillis();

                    ((TrackingConfigActivity) getActivity()).setERS2PickerDate(_current_date);
                }

        }
    }


    public long getCurrentDate() {

        return _current_date;
    }

}
