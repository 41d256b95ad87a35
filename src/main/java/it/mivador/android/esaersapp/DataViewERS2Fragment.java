/*
 * Lets the user choose where a two-day span starts within a fixed ERS2 acquisition window, keeping
 * both the start and the start plus two days inside it, and displays the span in two labels. All
 * state is held in static fields, so every instance shares the window, the pickers and the flags
 * that mute programmatic picker echoes. onResume pulls a new window from the parent fragment set
 * by setDataViewFragment, but only when both of the parent's ERS2 update flags are set.
 * setDateTimeValues pushes a window in directly. Both paths then select the latest allowed span.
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

public class DataViewERS2Fragment extends Fragment
{
    private static final String TAG = "DataViewERS2Fragment";
    private static DataViewFragment _data_view_fragment;

    /**
     * Text views for the span's start and end, written only by updateDateTimeLabels.
     */
    private static TextView _data_ERS2_acquisition_from_label;
    private static TextView _data_ERS2_acquisition_to_label;
    /**
     * Window limits in epoch milliseconds, used by both listeners for clamping.
     */
    private static long _acquisition_date_from;
    private static long _acquisition_date_to;
    /**
     * Start of the currently accepted span, returned by getCurrentDate; it is 0 until a reset or
     * an accepted pick sets it.
     */
    private static long _current_date;
    /**
     * Precomputed window start plus two days and window end minus two days, used as the fallback
     * spans when a pick is clamped.
     */
    private static long _acquisition_date_from_and_2_days = 0;
    private static long _acquisition_date_to_minus_2_days = 0;

    private static CustomDatePicker _date_picker_ers2;
    private static TimePicker _time_picker_ers2;

    /**
     * Cleared by resetDateTimePicker so that the next callback from each picker is swallowed
     * instead of being clamped again.
     */
    private static boolean _do_propagate_date = true;
    private static boolean _do_propagate_time = true;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.d(TAG, "ERS2 Data frag onCreateView");
        View v = inflater.inflate(R.layout.fragment_data_view_ers2, container, false);

        _data_ERS2_acquisition_from_label = (TextView) v.findViewById(R.id.data_ERS2_acquisition_from_label);
        _data_ERS2_acquisition_to_label = (TextView) v.findViewById(R.id.data_ERS2_acquisition_to_label);

        Calendar calendar_start = Calendar.getInstance();
        // With zero-based months, 3 is April and 8 is September. The default window is April 21,
        // 1995 01:44:00 to September 5, 2011 23:59:59.
        calendar_start.set(1995, 3, 21, 1, 44, 0);
        Calendar calendar_end = Calendar.getInstance();
        calendar_end.set(2011, 8, 5, 23, 59, 59);

        _acquisition_date_from = calendar_start.getTimeInMillis();
        _acquisition_date_to   = calendar_end.getTimeInMillis();
        // This must follow the two bound assignments, since the listeners use the derived edges
        // without recomputing them.
        calculateERS2AuxDate(_acquisition_date_from, _acquisition_date_to);

        // Init date picker
        _date_picker_ers2 = (CustomDatePicker) v.findViewById(R.id.datePickerERS2);
        _date_picker_ers2.setBackgroundColor(Color.parseColor("#FFFFFF"));
        _date_picker_ers2.setCalendarViewShown(false);

        OnDateChangedListenerERS2 date_listener = new OnDateChangedListenerERS2();
        // Starts the date picker on the window's first day and attaches the clamping listener.
        _date_picker_ers2.init(1995, 3, 21, date_listener);

        // Init time picker
        _time_picker_ers2 = (TimePicker) v.findViewById(R.id.timePickerERS2);
        _time_picker_ers2.setBackgroundColor(Color.parseColor("#FFFFFF"));

        OnTimeChangedListenerERS2 time_listener = new OnTimeChangedListenerERS2();
        _time_picker_ers2.setOnTimeChangedListener(time_listener);
        _time_picker_ers2.setCurrentHour(1);
        _time_picker_ers2.setCurrentMinute(44);

        return v;
    }


    public void setDataViewFragment(DataViewFragment view_fragment)
    {
        _data_view_fragment = view_fragment;
    }


    private void doUpdateDateTimeLabels(final long datetime_from, final long datetime_to)
    {
        // runOnUiThread lets onResume refresh the labels on the UI thread; it runs the runnable
        // immediately if already there.
        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                updateDateTimeLabels(datetime_from, datetime_to);
            }
        });
    }


    private void updateDateTimeLabels(long datetime_from, long datetime_to)
    {
        // 12-hour output with an AM/PM marker in the default locale, e.g. "September 03, 2011,
        // 11:59:59 PM".
        String datetime_from_str = getDateTimeStringFromDateTime(datetime_from, "MMMM dd, yyyy, hh:mm:ss aa");
        String datetime_to_str = getDateTimeStringFromDateTime(datetime_to, "MMMM dd, yyyy, hh:mm:ss aa");

        _data_ERS2_acquisition_from_label.setText(datetime_from_str);
        _data_ERS2_acquisition_to_label.setText(datetime_to_str);
    }


    /**
     * Sets both pickers to dt_from and stores it in _current_date. The flags are cleared
     * beforehand so this programmatic change is not fed back through the clamping listeners.
     */
    private void resetDateTimePicker(long dt_from)
    {
        // The next listener callbacks come from this programmatic update and are skipped
        _do_propagate_date = false;
        _do_propagate_time = false;

        Calendar cal_from = Calendar.getInstance();
        cal_from.setTimeInMillis(dt_from);

        OnDateChangedListenerERS2 date_listener = new OnDateChangedListenerERS2();
        // A new OnDateChangedListenerERS2 is supplied because init installs the listener together
        // with the date.
        _date_picker_ers2.init(cal_from.get(Calendar.YEAR), cal_from.get(Calendar.MONTH),
                cal_from.get(Calendar.DAY_OF_MONTH), date_listener);

        _time_picker_ers2.setCurrentHour(cal_from.get(Calendar.HOUR_OF_DAY));
        _do_propagate_time = false;
        _time_picker_ers2.setCurrentMinute(cal_from.get(Calendar.MINUTE));
        _do_propagate_time = true;

        _current_date = dt_from;
    }


    @Override
    public void onPause()
    {
        super.onPause();
    }


    @Override
    public void onResume()
    {
        super.onResume();

        // Both parent flags must be true for a reload; resetting them afterwards keeps the current
        // pick on subsequent resumes.
        if (_data_view_fragment.do_update_ers2 && _data_view_fragment.do_update_opt_ers2)
        {
            Log.d(TAG, "ERS2 frag onResume");

            // Selects between the parent's optical and non-optical ERS2 ranges as the new window.
            if (_data_view_fragment._optical_data_selection)
            {
                _acquisition_date_from = _data_view_fragment._optical_ERS2_dt_from;
                _acquisition_date_to   = _data_view_fragment._optical_ERS2_dt_to;
                calculateERS2AuxDate(_acquisition_date_from, _acquisition_date_to);
            }
            else
            {
                _acquisition_date_from = _data_view_fragment._ERS2_dt_from;
                _acquisition_date_to   = _data_view_fragment._ERS2_dt_to;
                calculateERS2AuxDate(_acquisition_date_from, _acquisition_date_to);
            }

            // Picks the last span that fits, ending exactly at the window end.
            resetDateTimePicker(_acquisition_date_to_minus_2_days);

            doUpdateDateTimeLabels(_acquisition_date_to_minus_2_days, _acquisition_date_to);

            _data_view_fragment.do_update_ers2 = false;
            _data_view_fragment.do_update_opt_ers2 = false;
        }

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


	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
	{
	}


    /**
     * Sets the window directly and jumps to its latest span. The label update here is synchronous,
     * so call it on the UI thread once the view exists.
     */
    public void setDateTimeValues(String ERS2_dt_from_str, String ERS2_dt_to_str, long ERS2_dt_from, long ERS2_dt_to)
    {
        _acquisition_date_from = ERS2_dt_from;
        _acquisition_date_to   = ERS2_dt_to;

        calculateERS2AuxDate(_acquisition_date_from, _acquisition_date_to);
        resetDateTimePicker(_acquisition_date_to_minus_2_days);
        updateDateTimeLabels(_acquisition_date_to_minus_2_days, _acquisition_date_to);
    }


    /**
     * Shifting by calendar days rather than a fixed 48 hours keeps the clock time. Around a
     * daylight-saving switch, the real gap can be one hour longer or shorter.
     */
    private void calculateERS2AuxDate(long dt_from, long dt_to)
    {
        Calendar cal_from = Calendar.getInstance();
        cal_from.setTimeInMillis(dt_from);
        cal_from.add(Calendar.DATE, 2);
        _acquisition_date_from_and_2_days = cal_from.getTimeInMillis();

        Calendar cal_to = Calendar.getInstance();
        cal_to.setTimeInMillis(dt_to);
        cal_to.add(Calendar.DATE, -2);
        _acquisition_date_to_minus_2_days = cal_to.getTimeInMillis();
    }


    public long getCurrentDate()
    {
        return _current_date;
    }


    private String getDateTimeStringFromDateTime(long datetime, String dt_output_format)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(datetime);
        SimpleDateFormat sdf = new SimpleDateFormat(dt_output_format);

        return sdf.format(calendar.getTime());
    }


    /**
     * Reads the date from the date picker, combines it with the chosen hour and minute, and checks
     * the resulting span against the window.
     */
    public class OnTimeChangedListenerERS2 implements TimePicker.OnTimeChangedListener
    {
        public void onTimeChanged(TimePicker view, int hour, int minute)
        {
            if (_date_picker_ers2 != null)
            {
                if (!_do_propagate_time)
                {
                    _do_propagate_time = true;
                    return;
                }

                Calendar calendar_current = Calendar.getInstance();
                calendar_current.set(_date_picker_ers2.getYear(), _date_picker_ers2.getMonth(),
                        _date_picker_ers2.getDayOfMonth(), hour, minute, 00);
                long user_date = calendar_current.getTimeInMillis();

                // The `<=` means a pick equal to the window start is also reset, to the same
                // value, with labels from that start to two days later.
                if (user_date <= _acquisition_date_from)
                {
                    resetDateTimePicker(_acquisition_date_from);
                    updateDateTimeLabels(_acquisition_date_from, _acquisition_date_from_and_2_days);
                    return;
                }

                // Example with the default window: choosing September 4, 2011 10:00 gives
                // September 6 10:00, which is past September 5 23:59:59. The pickers reset to
                // September 3, 2011 23:59:59.
                calendar_current.add(Calendar.DATE, 2);
                long user_date_to = calendar_current.getTimeInMillis();

                if (user_date_to > _acquisition_date_to)
                {
                    resetDateTimePicker(_acquisition_date_to_minus_2_days);
                    updateDateTimeLabels(_acquisition_date_to_minus_2_days, _acquisition_date_to);
                    return;
                }

                // Reached only when the whole span lies in the window; the pick is shown and kept
                // as _current_date.
                updateDateTimeLabels(user_date, user_date_to);
                _current_date = user_date;
            }
        }
    }


    /**
     * Same clamp as the time listener, with the date from the callback and the hour and minute
     * read from the time picker.
     */
    public class OnDateChangedListenerERS2 implements DatePicker.OnDateChangedListener
    {
        public void onDateChanged(DatePicker view, int year, int month, int day)
        {
            if (_time_picker_ers2 != null)
            {
                if (!_do_propagate_date)
                {
                    _do_propagate_date = true;
                    return;
                }

                Calendar calendar_current = Calendar.getInstance();
                calendar_current.set(year, month, day, _time_picker_ers2.getCurrentHour(),
                        _time_picker_ers2.getCurrentMinute(), 00);
                long user_date = calendar_current.getTimeInMillis();

                // Example: choosing April 20, 1995 with the default window snaps to April 21, 1995
                // 01:44, and the labels end at April 23, 1995 01:44.
                if (user_date <= _acquisition_date_from)
                {
                    resetDateTimePicker(_acquisition_date_from);
                    updateDateTimeLabels(_acquisition_date_from, _acquisition_date_from_and_2_days);
                    return;
                }

                calendar_current.add(Calendar.DATE, 2);
                long user_date_to = calendar_current.getTimeInMillis();

                if (user_date_to > _acquisition_date_to)
                {
                    resetDateTimePicker(_acquisition_date_to_minus_2_days);
                    updateDateTimeLabels(_acquisition_date_to_minus_2_days, _acquisition_date_to);
                    return;
                }

                updateDateTimeLabels(user_date, user_date_to);
                _current_date = user_date;
            }
        }
    }

}
