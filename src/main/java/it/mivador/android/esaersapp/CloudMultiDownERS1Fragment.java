package it.mivador.android.esaersapp;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;

import it.mivador.android.sam.ui.CustomDatePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/* Fragment to enter the data acquisition range of ERS-1 data in Cloud Multi-downloads
 *
 */
public class CloudMultiDownERS1Fragment extends Fragment {

    // log tag
    private static final String TAG = "CloudMultiDownERS1Fragment";
    // Cloud Multi Downloads fragment
    CloudMultiDownloadsFragment _cloud_multi_fragment;
    // optical or radar data
    private boolean _optical_data = false;
    // Progress dialog
    ProgressDialog _progress_dialog = null;
    // Http Multi Download Code
    public int HTTP_MULTI_D_ERS1_REQUEST_CODE = 212;

    // ERS-1
    // Data Acquisition DateTime Range User labels
    private TextView _data_acquisition_from_label;
    private TextView _data_acquisition_to_label;
    private String _datetime_range;
    public String _datetime_from_str;
    public String _datetime_to_str;
    // range in millis
    public long _dt_from = 0;
    public long _dt_to = 0;
    public long _dt_from_and_2_days = 0;
    public long _dt_to_minus_2_days = 0;
    public long _start_picker_date_ers1 = 0;
    public long _end_picker_date_ers1 = 0;

    public boolean _do_update_frag_ers1 = false;

    /* start date and end date Picker */
    CustomDatePicker _start_date_picker = null;
    CustomDatePicker _end_date_picker = null;

    protected UtilsActivity _utils_activity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.d(TAG, "Cloud Multi Downloads onCreateView");
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_cloud_multi_downloads, container, false);
        // Get utilities
        _utils_activity = UtilsActivity.getInstance();
        // labels to inform the user about the sat fragments
        _data_acquisition_from_label = (TextView) v.findViewById(R.id.cloud_acquisition_from_label);
        _data_acquisition_to_label = (TextView) v.findViewById(R.id.cloud_acquisition_to_label);

        // get start date and end date picker objects
        _start_date_picker = (CustomDatePicker) v.findViewById(R.id.startDatePicker);
        _start_date_picker.setBackgroundColor(Color.parseColor("#FFFFFF"));
        _start_date_picker.setCalendarViewShown(false);
        // end date picker
        _end_date_picker = (CustomDatePicker) v.findViewById(R.id.endDatePicker);
        _end_date_picker.setBackgroundColor(Color.parseColor("#FFFFFF"));
        _end_date_picker.setCalendarViewShown(false);

        // restore previously picked dates
        if(this._start_picker_date_ers1 != 0) {
            // 0 means nothing was picked yet. This runs before onResume, which replaces these
            // dates when a new range is pending.
            this.resetStartDateTimePicker(this._start_picker_date_ers1);
            this.doUpdateStartDateTimeLabel(this._start_picker_date_ers1);
        }

        if(this._end_picker_date_ers1 != 0) {
            this.resetEndDateTimePicker(this._end_picker_date_ers1);
            this.doUpdateEndDateTimeLabel(this._end_picker_date_ers1);
        }
        Log.d(TAG, "Cloud Multi Downloads onCreateView end");
        return v;
    }

    /* Set the cloud multi downloads parent fragments */
    public void setCloudMultiDownloadsFragment(CloudMultiDownloadsFragment cloud_fragment, boolean opt_data) {
        this._cloud_multi_fragment = cloud_fragment;
        this._optical_data = opt_data;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.i(TAG, "Cloud Multi Downloads onResume");
        // The host must be a CloudActivity or the cast throws. It is null while detached.
        CloudActivity cloud_activity = (CloudActivity) this.getActivity();
        if(cloud_activity != null) {
            cloud_activity.setNextButtonSelected(false);
        }

        // (re)set the pickers after a new range was received
        if(this._do_update_frag_ers1) {
            // A new range opens both pickers on its last two days: start at _dt_to minus 2 days,
            // end at _dt_to. Each reset also stores its value as the picked date.
            this.resetStartDateTimePicker(this._dt_to_minus_2_days);
            this.resetEndDateTimePicker(this._dt_to);
            this.doUpdateStartDateTimeLabel(this._dt_to_minus_2_days);
            this.doUpdateEndDateTimeLabel(this._dt_to);
            // Clearing the flag keeps later resumes from overwriting dates the user picked.
            this._do_update_frag_ers1 = false;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.d(TAG, "Cloud Multi Downloads onDestroy");
    }


    /** Utilities Methods **/

    /* Updates the label on the main thread
     */
    public void doUpdateStartDateTimeLabel(final long datetime) {
        // Needs the fragment attached, since getActivity() returns null otherwise. When called on
        // the UI thread, the runnable runs at once.
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                String datetime_str = _utils_activity.getDateTimeStringFromDateTime(datetime, "MMMM dd, yyyy, hh:mm:ss aa");
                _data_acquisition_from_label.setText(datetime_str);
            }
        });
    }

    public void doUpdateEndDateTimeLabel(final long datetime) {
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                String datetime_str = _utils_activity.getDateTimeStringFromDateTime(datetime, "MMMM dd, yyyy, hh:mm:ss aa");
                _data_acquisition_to_label.setText(datetime_str);
            }
        });
    }

    public void doUpdateDateTimeLabelsWithString(final String datetime_acquisition_from_str,
                                                 final String datetime_acquisition_to_str) {
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                _data_acquisition_from_label.setText(datetime_acquisition_from_str);
                _data_acquisition_to_label.setText(datetime_acquisition_to_str);
            }
        });
    }

    /** Show start date picker with updated date from */
    private void resetStartDateTimePicker(long dt_from) {
        // Each init installs a fresh listener in place of the previous one.
        OnStartDateChangedListenerERS1 date_listener = new OnStartDateChangedListenerERS1();

        Calendar cal_from = Calendar.getInstance();
        // The picker takes only year, month and day, so the time of day survives only in the
        // stored millis. Calendar.MONTH is zero-based like the picker's month.
        cal_from.setTimeInMillis(dt_from);

        _start_date_picker.init(cal_from.get(Calendar.YEAR),
                cal_from.get(Calendar.MONTH),
                cal_from.get(Calendar.DAY_OF_MONTH),
                date_listener);

        _start_picker_date_ers1 = dt_from;
    }

    /** Show end date picker with updated date to */
    private void resetEndDateTimePicker(long dt_to) {
        OnEndDateChangedListenerERS1 date_listener = new OnEndDateChangedListenerERS1();

        Calendar cal_to = Calendar.getInstance();
        cal_to.setTimeInMillis(dt_to);

        _end_date_picker.init(cal_to.get(Calendar.YEAR),
                cal_to.get(Calendar.MONTH),
                cal_to.get(Calendar.DAY_OF_MONTH),
                date_listener);

        _end_picker_date_ers1 = dt_to;
    }

    /* Retrieve the Acquisition (from/to) data labels */
    public void setDateTimeRangeStrings(String datetime_range) {
        // The range string needs at least 34 characters. The start is read from characters 0 to 14
        // and the end from 19 to 33, so a shorter string throws StringIndexOutOfBoundsException
        // before any field changes. Each 15-character part fits the radar pattern, e.g.
        // "20000101T000000".
        _datetime_range = datetime_range;
        Log.d(TAG, "Data datetime Range: " + this._datetime_range);

        // for each part of the Acquisition (to/from) String retrieve datetime in format
        String from = _datetime_range.substring(0, 15);
        _datetime_from_str = getDateTimeLabelFromString(from, "ERS1_from");
        // The four characters between the two parts are skipped without being checked.
        String to = _datetime_range.substring(19, 34);
        _datetime_to_str = getDateTimeLabelFromString(to, "ERS1_to");
        Log.d(TAG, "Data datetime ERS-1 start: " + _datetime_from_str);
        Log.d(TAG, "Data datetime ERS-1 end: " + _datetime_to_str);

        // trigger update
        this._do_update_frag_ers1 = true;
    }

    /* Retrieve (and parse) the date string in millisec */
    public String getDateTimeLabelFromString(String dt, String sat_date) {

        Log.d(TAG, "Data parsing str: " + dt);

        SimpleDateFormat input_format = null;
        // Radar data uses the 'T' separator and optical data an underscore. The flag comes from
        // setCloudMultiDownloadsFragment, which must run before setDateTimeRangeStrings or the
        // radar pattern is used.
        if (! this._optical_data) {
            input_format = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
        }
        else {
            input_format = new SimpleDateFormat("yyyyMMdd_HHmmss");
        }

        // On a ParseException the label stays empty and _dt_from or _dt_to keeps its previous
        // value, 0 if nothing was parsed yet. setDateTimeRangeStrings still raises the update
        // flag.
        String date_str = "";
        try {

            // Parsing and formatting use the default locale and time zone. The label uses a
            // 12-hour clock, e.g. "20000110T120000" gives "January 10, 2000, 12:00:00 PM".
            Date date = input_format.parse(dt);
            SimpleDateFormat sdf = new SimpleDateFormat("MMMM dd, yyyy, hh:mm:ss aa");
            date_str = sdf.format(date);

            // The tag only needs to contain "ERS1_from" or "ERS1_to". Any other tag returns the
            // label and sets no millis.
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);

            // Get/Set the Archive range in millisec
            if (sat_date.contains("ERS1_from") ) {
                _dt_from = cal.getTimeInMillis();
                // add 2 days
                cal.add(Calendar.DATE, 2);
                _dt_from_and_2_days = cal.getTimeInMillis();
            }
            else if(sat_date.contains("ERS1_to")) {
                // Calendar.add moves whole calendar days and keeps the wall-clock time, so across
                // a daylight saving change the gap is not exactly 48 hours. An end of January 10,
                // 2000, 12:00:00 gives January 8, 12:00:00.
                _dt_to = cal.getTimeInMillis();
                // minus 2 days
                cal.add(Calendar.DATE, -2);
                _dt_to_minus_2_days = cal.getTimeInMillis();
            }

        } catch (ParseException e) {
            e.printStackTrace();
        }

        return date_str;
    }


    /** Listener reacting to day changes of the end date picker
     *
     * */
    public class OnEndDateChangedListenerERS1 implements DatePicker.OnDateChangedListener {

        public OnEndDateChangedListenerERS1() {
            super();
        }

        /** called when the user changes a date of the date picker
         *
         */
        @Override
        public void onDateChanged(DatePicker view, int year, int month, int day) {

            // set date and time
            Calendar calendar_current = Calendar.getInstance();
            // set() leaves MILLISECOND untouched, so user_date is midnight in the default time
            // zone plus the current millisecond value. Start and end are clamped on their own and
            // never compared with each other.
            calendar_current.set(year, month, day, 0, 0, 0);
            long user_date = calendar_current.getTimeInMillis();

            // if less than the dt_from: set to dt_from
            if(user_date <= _dt_from) {
                // Picking the first day of the range or earlier snaps to the exact start time.
                // Before any range is received all bounds are 0, so every later date snaps to 0.
                resetEndDateTimePicker(_dt_from);
                doUpdateEndDateTimeLabel(_dt_from);
            }
            // if greater than the dt_to: set to dt_to - 2 days
            else if(user_date > _dt_to) {
                resetEndDateTimePicker(_dt_to_minus_2_days);
                doUpdateEndDateTimeLabel(_dt_to_minus_2_days);
            }
            else {
                // Update the shown date and time
                doUpdateEndDateTimeLabel(user_date);
                // save the picked date
                _end_picker_date_ers1 = user_date;
            }
        }
    }

    public class OnStartDateChangedListenerERS1 implements DatePicker.OnDateChangedListener {

        public OnStartDateChangedListenerERS1() {
            super();
        }

        /** called when the user changes a date of the date picker
         *
         */
        @Override
        public void onDateChanged(DatePicker view, int year, int month, int day) {

            // set date and time
            Calendar calendar_current = Calendar.getInstance();
            calendar_current.set(year, month, day, 0, 0, 0);

            long user_date = calendar_current.getTimeInMillis();

            // if less than the dt_from: set to dt_from
            if(user_date <= _dt_from) {
                resetStartDateTimePicker(_dt_from);
                doUpdateStartDateTimeLabel(_dt_from);
            }
            // if greater than the dt_to: set to dt_to - 2 days
            else if(user_date > _dt_to) {
                resetStartDateTimePicker(_dt_to_minus_2_days);
                doUpdateStartDateTimeLabel(_dt_to_minus_2_days);
            }
            else {
                // Update the shown date and time
                doUpdateStartDateTimeLabel(user_date);
                // save the picked date
                _start_picker_date_ers1 = user_date;
            }
        }
    }
}
