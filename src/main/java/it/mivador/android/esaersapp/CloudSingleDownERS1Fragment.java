/*
 * Lets the user pick the start date and time of an ERS-1 download; the window always ends two days
 * later and must stay inside the ERS-1 acquisition range. Date and time listeners rebuild the
 * chosen instant, clamp it to the earliest or latest allowed start, and refresh the two labels. A
 * programmatic reset raises one-shot flags, so the callbacks fired by setting the pickers are
 * swallowed instead of clamped again. The real range comes from the parent
 * CloudSingleDownloadFragment, either on resume when its `do_update_ers1` flag is set or through
 * `setDateTimeValues`. The chosen start is read back with `getCurrentDate`. All state is static,
 * so every instance shares it.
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

public class CloudSingleDownERS1Fragment extends Fragment
{
    private static final String TAG = "CloudSingleDownERS1Fragment";

    /**
     * These fields are static, so they outlive the view and are shared by all instances; each
     * `onCreateView` points them at the newest views.
     */
    private static TextView _data_ERS1_acquisition_from_label;
    private static TextView _data_ERS1_acquisition_to_label;

    private static long _acquisition_date_from;
    private static long _acquisition_date_to;
    /**
     * Derived bounds set by `calculateERS1AuxDate`: the end of the earliest window, and the latest
     * start whose two-day window still fits.
     */
    private static long _acquisition_date_from_and_2_days = 0;
    private static long _acquisition_date_to_minus_2_days = 0;
    /**
     * One-shot flags: when one is false, the next matching listener callback only sets it back to
     * true, so a picker change made by the code is not clamped again.
     */
    private static boolean _do_propagate_date = true;
    private static boolean _do_propagate_time = true;
    private static CustomDatePicker _date_picker_ers1;
    private static TimePicker _time_picker_ers1;
    /**
     * The accepted start in milliseconds; it is set only by `resetDateTimePicker` or by a picker
     * change that passes both range checks.
     */
    private static long _current_date;
    private static CloudSingleDownloadFragment _cloud_single_fragment;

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

        _data_ERS1_acquisition_from_label = (TextView)v.findViewById(R.id.data_ERS1_acquisition_from_label);
        _data_ERS1_acquisition_to_label = (TextView)v.findViewById(R.id.data_ERS1_acquisition_to_label);

        // Init acquisition range
        Calendar calendar_start = Calendar.getInstance();
        // A built-in default range, used until the parent supplies one. `Calendar.set` does not
        // clear the milliseconds, so they keep the current time's value.
        calendar_start.set(1991, Calendar.JULY, 17, 1, 46, 0);
        Calendar calendar_end = Calendar.getInstance();
        calendar_end.set(2000, Calendar.MARCH, 10, 23, 59, 59);
        _acquisition_date_from = calendar_start.getTimeInMillis();
        _acquisition_date_to = calendar_end.getTimeInMillis();
        calculateERS1AuxDate(_acquisition_date_from, _acquisition_date_to);

        // Init date picker
        _date_picker_ers1 = (CustomDatePicker) v.findViewById(R.id.datePickerERS1);
        _date_picker_ers1.setBackgroundColor(Color.parseColor("#FFFFFF"));
        _date_picker_ers1.setCalendarViewShown(false);
        OnDateChangedListenerERS1 date_listener = new OnDateChangedListenerERS1();
        // The date listener ignores this first callback, because `_time_picker_ers1` is not yet
        // assigned for this view.
        _date_picker_ers1.init(1991, Calendar.JULY, 17, date_listener);

        // Init time picker
        _time_picker_ers1 = (TimePicker) v.findViewById(R.id.timePickerERS1);
        _time_picker_ers1.setBackgroundColor(Color.parseColor("#FFFFFF"));
        OnTimeChangedListenerERS1 time_listener = new OnTimeChangedListenerERS1();
        _time_picker_ers1.setOnTimeChangedListener(time_listener);
        // Setting the hour and minute may fire the time listener, which then checks the default
        // start against the range.
        _time_picker_ers1.setCurrentHour(1);
        _time_picker_ers1.setCurrentMinute(46);

        return v;
    }

    public void setCloudSingleDownloadFragment(CloudSingleDownloadFragment cloud_fragment)
    {
        _cloud_single_fragment = cloud_fragment;
    }

    public class OnDateChangedListenerERS1 implements DatePicker.OnDateChangedListener
    {
        @Override
        public void onDateChanged(DatePicker view, int year, int month, int day)
        {
            // Guards the start-up case where the date picker fires before the time picker exists.
            if (_time_picker_ers1 != null)
            {
                // Uses up one callback that was suppressed by `resetDateTimePicker` and re-arms
                // the normal checks.
                if (!_do_propagate_date)
                    _do_propagate_date = true;
                else
                {
                    // check input date
                    Calendar calendar_current = Calendar.getInstance();
                    calendar_current.set(year, month, day, _time_picker_ers1.getCurrentHour(), _time_picker_ers1.getCurrentMinute(), 0);
                    long user_date = calendar_current.getTimeInMillis();

                    // if out of range, clamp to the acquisition range
                    if (user_date <= _acquisition_date_from)
                    {
                        resetDateTimePicker(_acquisition_date_from);
                        updateDateTimeLabels(_acquisition_date_from, _acquisition_date_from_and_2_days);
                    }
                    else
                    {
                        // The window is two calendar days long. For example, a start of 9 Mar 2000
                        // 12:00 ends 11 Mar 12:00, which is past 10 Mar 23:59:59, so the pickers
                        // snap to 8 Mar 2000 23:59:59.
                        calendar_current.add(Calendar.DAY_OF_MONTH, 2);
                        long user_date_to = calendar_current.getTimeInMillis();

                        if (user_date_to > _acquisition_date_to)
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

    public class OnTimeChangedListenerERS1 implements TimePicker.OnTimeChangedListener
    {
        @Override
        public void onTimeChanged(TimePicker view, int hour, int minute)
        {
            if (_date_picker_ers1 != null)
            {
                if (!_do_propagate_time)
                    _do_propagate_time = true;
                else
                {
                    // Same clamping as the date listener, but the date is read from the picker and
                    // the hour and minute come from the callback.
                    Calendar calendar_current = Calendar.getInstance();
                    calendar_current.set(_date_picker_ers1.getYear(), _date_picker_ers1.getMonth(), _date_picker_ers1.getDayOfMonth(), hour, minute, 0);
                    long user_date = calendar_current.getTimeInMillis();

                    if (user_date <= _acquisition_date_from)
                    {
                        resetDateTimePicker(_acquisition_date_from);
                        updateDateTimeLabels(_acquisition_date_from, _acquisition_date_from_and_2_days);
                    }
                    else
                    {
                        calendar_current.add(Calendar.DAY_OF_MONTH, 2);
                        long user_date_to = calendar_current.getTimeInMillis();

                        if (user_date_to > _acquisition_date_to)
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

    /**
     * Posts the label update to the UI thread through the host activity, which therefore must be
     * attached.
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

    private void updateDateTimeLabels(long datetime_from, long datetime_to)
    {
        // Full month name and 12-hour time with an AM/PM marker, in the default locale, for
        // example "March 08, 2000, 11:59:59 PM".
        String datetime_from_str = getDateTimeStringFromDateTime(datetime_from, "MMMM dd, yyyy, hh:mm:ss aa");
        String datetime_to_str = getDateTimeStringFromDateTime(datetime_to, "MMMM dd, yyyy, hh:mm:ss aa");

        _data_ERS1_acquisition_from_label.setText(datetime_from_str);
        _data_ERS1_acquisition_to_label.setText(datetime_to_str);
    }

    /**
     * Both flags go down before the pickers are set, so their callbacks do not re-run clamping.
     * The time flag is lowered again before the minute is set, because setting the hour may
     * already have used it up, and it is raised afterwards so the user's next time change is
     * checked.
     */
    private void resetDateTimePicker(long dt_from)
    {
        _do_propagate_date = false;
        _do_propagate_time = false;

        Calendar cal_from = Calendar.getInstance();
        cal_from.setTimeInMillis(dt_from);

        OnDateChangedListenerERS1 date_listener = new OnDateChangedListenerERS1();
        // `init` both sets the date and attaches a fresh listener.
        _date_picker_ers1.init(cal_from.get(Calendar.YEAR), cal_from.get(Calendar.MONTH), cal_from.get(Calendar.DAY_OF_MONTH), date_listener);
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
        Log.i(TAG, "ERS1 Single onResume");
        // A parent must be set through `setCloudSingleDownloadFragment` before resume. Its update
        // flag is handled once and then cleared, and the pickers move to the latest allowed start.
        if (_cloud_single_fragment.do_update_ers1)
        {
            Log.d(TAG, "ERS1 Single frag onResume");

            _acquisition_date_from = _cloud_single_fragment._ERS1_dt_from;
            _acquisition_date_to = _cloud_single_fragment._ERS1_dt_to;
            calculateERS1AuxDate(_acquisition_date_from, _acquisition_date_to);
            resetDateTimePicker(_acquisition_date_to_minus_2_days);
            doUpdateDateTimeLabels(_acquisition_date_to_minus_2_days, _acquisition_date_to);

            _cloud_single_fragment.do_update_ers1 = false;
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

    public void onDateSet(DatePicker view, int year, int month, int day)
    {
    }

    /**
     * Does the same update as the resume path, but writes the labels on the caller's thread
     * instead of posting them; the two string arguments are not read.
     */
    public void setDateTimeValues(String ERS1_dt_from_str, String ERS1_dt_to_str, long ERS1_dt_from, long ERS1_dt_to)
    {
        _acquisition_date_from = ERS1_dt_from;
        _acquisition_date_to = ERS1_dt_to;
        calculateERS1AuxDate(_acquisition_date_from, _acquisition_date_to);
        resetDateTimePicker(_acquisition_date_to_minus_2_days);
        updateDateTimeLabels(_acquisition_date_to_minus_2_days, _acquisition_date_to);
    }

    /**
     * Calendar arithmetic crosses month ends correctly. For example, 10 Mar 2000 23:59:59 minus
     * two days gives 8 Mar, and 1 Mar 2000 minus two days gives 28 Feb.
     */
    private void calculateERS1AuxDate(long dt_from, long dt_to)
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
        return _current_date;
    }

    // From miliseconds to string date and time
    private String getDateTimeStringFromDateTime(long datetime, String dt_output_format)
    {
        // A new formatter is built on each call, and it uses the default time zone and locale.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(datetime);
        SimpleDateFormat sdf = new SimpleDateFormat(dt_output_format);
        return sdf.format(calendar.getTime());
    }
}
