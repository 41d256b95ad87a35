/*
 * Lets the user pick the start moment of a two-day span inside a fixed acquisition window, and
 * shows that span's start and end in two labels. The window, its two derived edge values, the
 * pickers and the suppression flags are static fields shared by every instance. The picker
 * listeners, the lifecycle callbacks and setDateTimeValues therefore all read and write the same
 * state. onCreateView must run before any picker reset, and setDataViewFragment must run before
 * onResume, which dereferences the stored parent. Each picker change builds a candidate moment,
 * clamps it into the window and refreshes the labels.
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

public class DataViewERS1Fragment extends Fragment
{
    private static final String TAG = "DataViewERS1Fragment";
    private static DataViewFragment _data_view_fragment;

    /**
     * Labels for the start and end of the chosen span, filled by updateDateTimeLabels.
     */
    private static TextView _data_ERS1_acquisition_from_label;
    private static TextView _data_ERS1_acquisition_to_label;
    /**
     * Window bounds in epoch milliseconds. Picks are clamped so the start stays after
     * _acquisition_date_from and the start plus two days stays at or before _acquisition_date_to.
     */
    private static long _acquisition_date_from;
    private static long _acquisition_date_to;
    /**
     * Last accepted span start, returned by getCurrentDate. It stays 0 until resetDateTimePicker
     * or an accepted listener event sets it.
     */
    private static long _current_date;
    /**
     * Set by calculateERS1AuxDate: the end of the earliest span and the start of the latest span,
     * reused whenever a pick falls outside the window.
     */
    private static long _acquisition_date_from_and_2_days = 0;
    private static long _acquisition_date_to_minus_2_days = 0;

    private static CustomDatePicker _date_picker_ers1;
    private static TimePicker _time_picker_ers1;

    /**
     * When false, the next date or time callback is treated as an echo of a programmatic picker
     * update; it only sets the flag back to true and returns.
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
        Log.d(TAG, "ERS1 Data frag onCreateView");
        View v = inflater.inflate(R.layout.fragment_data_view_ers1, container, false);

        _data_ERS1_acquisition_from_label = (TextView) v.findViewById(R.id.data_ERS1_acquisition_from_label);
        _data_ERS1_acquisition_to_label = (TextView) v.findViewById(R.id.data_ERS1_acquisition_to_label);

        // Calendar months are zero-based, so 6 is July and 2 is March. The default window runs
        // from July 17, 1991 01:46:00 to March 10, 2000 23:59:59 in the default time zone.
        Calendar calendar_start = Calendar.getInstance();
        calendar_start.set(1991, 6, 17, 1, 46, 0);
        Calendar calendar_end = Calendar.getInstance();
        calendar_end.set(2000, 2, 10, 23, 59, 59);

        _acquisition_date_from = calendar_start.getTimeInMillis();
        _acquisition_date_to   = calendar_end.getTimeInMillis();
        // The derived edges must be recomputed whenever the bounds change, because the listeners
        // compare against them without recomputing.
        calculateERS1AuxDate(_acquisition_date_from, _acquisition_date_to);

        // Init date picker
        _date_picker_ers1 = (CustomDatePicker) v.findViewById(R.id.datePickerERS1);
        _date_picker_ers1.setBackgroundColor(Color.parseColor("#FFFFFF"));
        _date_picker_ers1.setCalendarViewShown(false);

        OnDateChangedListenerERS1 date_listener = new OnDateChangedListenerERS1();
        // The initial picker date matches the window start. Registering the listener here routes
        // later user changes through the clamp in OnDateChangedListenerERS1.
        _date_picker_ers1.init(1991, 6, 17, date_listener);

        // Init time picker
        _time_picker_ers1 = (TimePicker) v.findViewById(R.id.timePickerERS1);
        _time_picker_ers1.setBackgroundColor(Color.parseColor("#FFFFFF"));

        OnTimeChangedListenerERS1 time_listener = new OnTimeChangedListenerERS1();
        _time_picker_ers1.setOnTimeChangedListener(time_listener);
        _time_picker_ers1.setCurrentHour(1);
        _time_picker_ers1.setCurrentMinute(46);

        return v;
    }


    public void setDataViewFragment(DataViewFragment view_fragment)
    {
        _data_view_fragment = view_fragment;
    }


    private void doUpdateDateTimeLabels(final long datetime_from, final long datetime_to)
    {
        // Posts the label update to the UI thread, where TextView changes must happen. When the
        // caller is already on that thread, the runnable runs at once.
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
        // The pattern gives a 12-hour clock with an AM/PM marker, e.g. "March 08, 2000, 11:59:59
        // PM".
        String datetime_from_str = getDateTimeStringFromDateTime(datetime_from, "MMMM dd, yyyy, hh:mm:ss aa");
        String datetime_to_str = getDateTimeStringFromDateTime(datetime_to, "MMMM dd, yyyy, hh:mm:ss aa");

        _data_ERS1_acquisition_from_label.setText(datetime_from_str);
        _data_ERS1_acquisition_to_label.setText(datetime_to_str);
    }


    /**
     * Moves both pickers to dt_from and records it as _current_date. Both flags are cleared first,
     * so the callbacks fired by init and the setters do not re-run the clamp and trigger another
     * reset.
     */
    private void resetDateTimePicker(long dt_from)
    {
        // The next listener callbacks come from this programmatic update and are skipped
        _do_propagate_date = false;
        _do_propagate_time = false;

        Calendar cal_from = Calendar.getInstance();
        cal_from.setTimeInMillis(dt_from);

        OnDateChangedListenerERS1 date_listener = new OnDateChangedListenerERS1();
        // init replaces the listener as well as the date, so a fresh listener is passed each time.
        _date_picker_ers1.init(cal_from.get(Calendar.YEAR), cal_from.get(Calendar.MONTH),
                cal_from.get(Calendar.DAY_OF_MONTH), date_listener);

        _time_picker_ers1.setCurrentHour(cal_from.get(Calendar.HOUR_OF_DAY));
        _do_propagate_time = false;
        _time_picker_ers1.setCurrentMinute(cal_from.get(Calendar.MINUTE));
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

        Log.i(TAG, "DataConfigERS1");

        // The window is reloaded from the parent only when both ERS1 flags are true. Clearing them
        // at the end leaves the user's pick untouched on later resumes.
        if (_data_view_fragment.do_update_ers1 && _data_view_fragment.do_update_opt_ers1)
        {
            Log.d(TAG, "ERS1 frag onResume");

            // The parent's _optical_data_selection decides which of its two ERS1 ranges becomes
            // the window.
            if (_data_view_fragment._optical_data_selection)
            {
                _acquisition_date_from = _data_view_fragment._optical_ERS1_dt_from;
                _acquisition_date_to   = _data_view_fragment._optical_ERS1_dt_to;
                calculateERS1AuxDate(_acquisition_date_from, _acquisition_date_to);
            }
            else
            {
                _acquisition_date_from = _data_view_fragment._ERS1_dt_from;
                _acquisition_date_to   = _data_view_fragment._ERS1_dt_to;
                calculateERS1AuxDate(_acquisition_date_from, _acquisition_date_to);
            }

            // The default selection is the latest allowed span, which ends exactly at the window
            // end.
            resetDateTimePicker(_acquisition_date_to_minus_2_days);

            doUpdateDateTimeLabels(_acquisition_date_to_minus_2_days, _acquisition_date_to);

            _data_view_fragment.do_update_ers1 = false;
            _data_view_fragment.do_update_opt_ers1 = false;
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
     * Applies a new window without checking the parent flags and selects its latest span. Unlike
     * onResume, it sets the labels synchronously, so it needs the UI thread and an already created
     * view.
     */
    public void setDateTimeValues(String ERS1_dt_from_str, String ERS1_dt_to_str, long ERS1_dt_from, long ERS1_dt_to)
    {
        _acquisition_date_from = ERS1_dt_from;
        _acquisition_date_to   = ERS1_dt_to;

        calculateERS1AuxDate(_acquisition_date_from, _acquisition_date_to);
        resetDateTimePicker(_acquisition_date_to_minus_2_days);
        updateDateTimeLabels(_acquisition_date_to_minus_2_days, _acquisition_date_to);
    }


    /**
     * Calendar.add on DATE keeps the wall-clock time. Across a daylight-saving change, the shifted
     * value can therefore differ from the input by 47 or 49 hours instead of 48.
     */
    private void calculateERS1AuxDate(long dt_from, long dt_to)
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
     * Combines the new hour and minute with the date shown in the date picker, then clamps the
     * resulting span start.
     */
    public class OnTimeChangedListenerERS1 implements TimePicker.OnTimeChangedListener
    {
        public void onTimeChanged(TimePicker view, int hour, int minute)
        {
            if (_date_picker_ers1 != null)
            {
                if (!_do_propagate_time)
                {
                    _do_propagate_time = true;
                    return;
                }

                Calendar calendar_current = Calendar.getInstance();
                calendar_current.set(_date_picker_ers1.getYear(), _date_picker_ers1.getMonth(),
                        _date_picker_ers1.getDayOfMonth(), hour, minute, 00);
                long user_date = calendar_current.getTimeInMillis();

                // A start at or before the window start snaps to the window start, and the labels
                // show that start and two days after it. Picking exactly the window start also
                // takes this path.
                if (user_date <= _acquisition_date_from)
                {
                    resetDateTimePicker(_acquisition_date_from);
                    updateDateTimeLabels(_acquisition_date_from, _acquisition_date_from_and_2_days);
                    return;
                }

                // Example with the default window: a pick of March 9, 2000 12:00 gives an end of
                // March 11 12:00, which is past March 10 23:59:59. The pickers therefore snap to
                // March 8, 2000 23:59:59.
                calendar_current.add(Calendar.DATE, 2);
                long user_date_to = calendar_current.getTimeInMillis();

                if (user_date_to > _acquisition_date_to)
                {
                    resetDateTimePicker(_acquisition_date_to_minus_2_days);
                    updateDateTimeLabels(_acquisition_date_to_minus_2_days, _acquisition_date_to);
                    return;
                }

                // Only an in-window pick shows the chosen span and becomes _current_date.
                updateDateTimeLabels(user_date, user_date_to);
                _current_date = user_date;
            }
        }
    }


    /**
     * Mirrors the time listener, but takes the date from the callback and the hour and minute from
     * the time picker.
     */
    public class OnDateChangedListenerERS1 implements DatePicker.OnDateChangedListener
    {
        public void onDateChanged(DatePicker view, int year, int month, int day)
        {
            if (_time_picker_ers1 != null)
            {
                if (!_do_propagate_date)
                {
                    _do_propagate_date = true;
                    return;
                }

                Calendar calendar_current = Calendar.getInstance();
                calendar_current.set(year, month, day, _time_picker_ers1.getCurrentHour(),
                        _time_picker_ers1.getCurrentMinute(), 00);
                long user_date = calendar_current.getTimeInMillis();

                // Example: choosing July 16, 1991 with the default window resets to July 17, 1991
                // 01:46, and the labels run to July 19, 1991 01:46.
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
