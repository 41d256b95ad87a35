/*
 * Lets the user pick a date and time within a fixed range for one satellite and combines the two
 * pickers into a single millisecond timestamp. Each picker's listener reads the other picker's
 * current value, builds a Calendar with seconds set to zero, keeps the result and pushes it to the
 * hosting TrackingConfigActivity, so this fragment must be attached to that activity. Both pickers
 * start at the lower bound's day, hour and minute.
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

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TrackingConfigERS1Fragment extends Fragment {

    private static final String TAG = "TrackingConfigERS1Fragment";

    CustomDatePicker    _date_picker_ers1;
    TimePicker          _time_picker_ers1;
    private long _current_date;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.d(TAG, "ERS1 frag onCreateView");
        View v = inflater.inflate(R.layout.fragment_tracking_config_ers1, container, false);

        // Calendar months are zero-based, so 6 here and in init below means the seventh month. set
        // leaves the millisecond field as getInstance filled it, so both bounds carry the current
        // instant's milliseconds.
        Calendar calendar_start = Calendar.getInstance();
        calendar_start.set(1991, 6, 17, 1, 46, 00);
        long startTime = calendar_start.getTimeInMillis();

        Calendar calendar_end = Calendar.getInstance();
        // The upper bound is the last second of that day in the device's time zone; the picker
        // refuses dates outside the two bounds.
        calendar_end.set(2000, 2, 10, 23, 59,59);
        long endTime = calendar_end.getTimeInMillis();

        _date_picker_ers1 = (CustomDatePicker) v.findViewById(R.id.datePickerERS1);
        _date_picker_ers1.setBackgroundColor(Color.parseColor("#FFFFFF"));
        _date_picker_ers1.setCalendarViewShown(false);
        DatePicker.OnDateChangedListener date_listener = new OnDateChangedListenerERS1();
        // init sets the starting date and attaches the listener before the range is applied; the
        // start date equals the lower bound's day.
        _date_picker_ers1.init(1991,6,17,date_listener);
        _date_picker_ers1.setMinDate(startTime);
        _date_picker_ers1.setMaxDate(endTime);

        _time_picker_ers1 = (TimePicker) v.findViewById(R.id.timePickerERS1);
        _time_picker_ers1.setBackgroundColor(Color.parseColor("#FFFFFF"));
        TimePicker.OnTimeChangedListener time_listener = new OnTimeChangedListenerERS1();
        _time_picker_ers1.setOnTimeChangedListener(time_listener);
        // Matches the lower bound's hour and minute, so the initial selection is the start of the
        // range.
        _time_picker_ers1.setCurrentHour(1);
        _time_picker_ers1.setCurrentMinute(46);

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
    public void onDestroyView()
    {
        super.onDestroyView();
        Log.d(TAG, "onDestroyView");
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
    }

    public void onDateSet(DatePicker view, int year, int month, int day) { }

    /**
     * Formats in the default time zone and locale as a two-digit month, a space, a two-digit day,
     * a comma and a four-digit year.
     */
    public static String getFormattedDateFromTimestamp(long timestampInMilliSeconds) {
        Date date = new Date();
        date.setTime(timestampInMilliSeconds);
        String formattedDate = new SimpleDateFormat("MM dd, yyyy").format(date);
        return formattedDate;
    }

    /**
     * 0 until one of the picker listeners first runs.
     */
    public long getCurrentDate() {
        return _current_date;
    }

    public class OnDateChangedListenerERS1 implements DatePicker.OnDateChangedListener {
        @Override
        public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // Guards against a date event that arrives before the time picker field is assigned in
            // onCreateView.
            if( _time_picker_ers1 != null ) {
                Calendar calendar_current = Calendar.getInstance();
                // Seconds are forced to zero, but milliseconds stay those of the current instant
                // from getInstance.
                calendar_current.set(year,monthOfYear, dayOfMonth, _time_picker_ers1.getCurrentHour(), _time_picker_ers1.getCurrentMinute(), 0);
                _current_date = calendar_current.getTimeInMillis();
                ((TrackingConfigActivity) getActivity()).setERS1PickerDate(_current_date);
            }
        }
    }

    public class OnTimeChangedListenerERS1 implements TimePicker.OnTimeChangedListener {
        @Override
        public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
            // The date picker's month is already zero-based, which is the form Calendar.set
            // expects.
            if( _date_picker_ers1 != null ) {
                Calendar calendar_current = Calendar.getInstance();
                calendar_current.set(_date_picker_ers1.getYear(), _date_picker_ers1.getMonth(), _date_picker_ers1.getDayOfMonth(), hourOfDay, minute, 0);
                _current_date = calendar_current.getTimeInMillis();
                ((TrackingConfigActivity) getActivity()).setERS1PickerDate(_current_date);
            }
        }
    }
}
