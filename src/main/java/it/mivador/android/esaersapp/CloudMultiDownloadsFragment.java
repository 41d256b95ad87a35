/*
 * Shows ERS-1 and ERS-2 download settings as two child fragments on one screen, switched by tab
 * buttons that attach one child and detach the other. The choice between radar and optical (ATSR)
 * products comes from the host CloudActivity and is handed to both children when they are created.
 * When the activity's `_fragment_multi` flag is set, a progress dialog opens and HttpIntentService
 * is started twice. Each request gets a time-range URL and a PendingIntent, so the replies come
 * back to the activity tagged with request code 131 for ERS-1 or 132 for ERS-2. `publishProgress`
 * moves the dialog's bar.
 */
package it.mivador.android.esaersapp;

import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NavUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

public class CloudMultiDownloadsFragment extends Fragment
{
    private static final String TAG = "CloudMultiDownloadsFragment";
    private Button _RA_button;
    public Button _ATSR_button;
    private CloudActivity _cloud_activity;
    protected UtilsActivity _utils_activity;
    ProgressDialog _progress_frag_dialog = null;

    public String _ERS1_datetime_from;
    public String _ERS2_datetime_from;
    public String _ERS1_datetime_to;
    public String _ERS2_datetime_to;

    /**
     * Request codes given to `createPendingResult`, so the activity's result callback can tell the
     * ERS-1 time-range reply (131) from the ERS-2 reply (132). Both codes are used for radar and
     * for optical products alike.
     */
    public int HTTP_REQUEST_CODE_MULTI_ERS1 = 131;
    public int HTTP_REQUEST_CODE_MULTI_ERS2 = 132;

    public long _ERS1_dt_from = 0;
    public long _ERS1_dt_to = 0;
    public long _ERS2_dt_from = 0;
    public long _ERS2_dt_to = 0;

    public Intent _http_intent_service;
    public CloudMultiDownERS1Fragment _fragment_multi_ers1;
    public CloudMultiDownERS2Fragment _fragment_multi_ers2;
    /**
     * Holds "ers1" or "ers2" and is set by whichever tab was last shown; it starts as "ers1" to
     * match the initial tab state.
     */
    public String _current_fragment = "ers1";

    private FragmentManager childFragmentManager;
    private Button _multi_down_tab_ers1, _multi_down_tab_ers2;

    //Choice between Comb & Optical products
    public boolean _optical_data_selection;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.d(TAG, "Cloud Multi onCreateView");

        // The view is inflated, not attached (`false`), because the fragment manager adds it to
        // `container` itself.
        View v = inflater.inflate(R.layout.fragment_data_view, container, false);
        _utils_activity = UtilsActivity.getInstance();

        // The host must be a CloudActivity, or this cast throws ClassCastException; its flags
        // decide the product type, the start tab and whether downloads run.
        _cloud_activity = (CloudActivity) getActivity();

        _RA_button = (Button)v.findViewById(R.id.data_AR_button);
        _ATSR_button = (Button)v.findViewById(R.id.data_ATSR_button);
        // Both product buttons are disabled, so here they only show which product was chosen and
        // cannot be pressed.
        _RA_button.setEnabled(false);
        _ATSR_button.setEnabled(false);
        // Optical is chosen when RA access is off; for example, `_data_fragment_accessRA_on` true
        // gives false here, which selects the RA button and clears the ATSR button.
        _optical_data_selection = !_cloud_activity._data_fragment_accessRA_on;
        _RA_button.setSelected(!_optical_data_selection);
        _ATSR_button.setSelected(_optical_data_selection);

        // Child fragments
        childFragmentManager = getChildFragmentManager();
        FragmentTransaction childFragmentTransaction =  childFragmentManager.beginTransaction();
        _fragment_multi_ers1 = new CloudMultiDownERS1Fragment();
        // Each child gets this fragment and the product flag before the transaction commits, so
        // the value is in place when the child's own lifecycle runs.
        _fragment_multi_ers1.setCloudMultiDownloadsFragment(this, _optical_data_selection);
        _fragment_multi_ers2 = new CloudMultiDownERS2Fragment();
        _fragment_multi_ers2.setCloudMultiDownloadsFragment(this, _optical_data_selection);
        // ERS2 is added detached, so only ERS1 is shown and visible. This matches the initial tab
        // state below, where ERS1 is selected.
        childFragmentTransaction.add(R.id.dataConfigFragmentForChange, _fragment_multi_ers2, "FRAGMENT_MULTI_ERS2");
        childFragmentTransaction.add(R.id.dataConfigFragmentForChange, _fragment_multi_ers1, "FRAGMENT_MULTI_ERS1");
        childFragmentTransaction.detach(_fragment_multi_ers2);
        childFragmentTransaction.addToBackStack(null);
        childFragmentTransaction.commit();

        _multi_down_tab_ers1 = (Button)v.findViewById(R.id.dataview_ers1_btn);
        _multi_down_tab_ers2 = (Button)v.findViewById(R.id.dataview_ers2_btn);

        // Grey (120,120,120) marks the inactive tab and near-white (250,250,250) marks the active
        // one; ERS-1 starts active.
        _multi_down_tab_ers2.setTextColor(Color.rgb(120, 120, 120));
        _multi_down_tab_ers1.setSelected(true);

        _multi_down_tab_ers1.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Log.i(TAG, "ERS-1");
                // The ERS-1 child's update flag is raised before it is re-attached, so the child
                // sees it when its view is rebuilt.
                _fragment_multi_ers1._do_update_frag_ers1 = true;
                _multi_down_tab_ers1.setTextColor(Color.rgb(250, 250, 250));
                _multi_down_tab_ers2.setTextColor(Color.rgb(120, 120, 120));
                _multi_down_tab_ers1.setSelected(true);
                _multi_down_tab_ers2.setSelected(false);
                FragmentTransaction fragmentTransaction = childFragmentManager.beginTransaction();
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                // Detach keeps a fragment instance in the child manager but drops its view, and
                // attach rebuilds that view, so switching tabs never creates new fragments.
                fragmentTransaction.attach(_fragment_multi_ers1);
                fragmentTransaction.detach(_fragment_multi_ers2);
                fragmentTransaction.commit();
                _current_fragment = "ers1";
            }
        });

        _multi_down_tab_ers2.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Log.i(TAG, "ERS-2");
                doShowERS2MultiFragment();
            }
        });

        // The time ranges are downloaded only in multi mode; otherwise the screen shows just the
        // tabs and pickers.
        if (_cloud_activity._fragment_multi)
        {
            // When the activity's current satellite is "ERS-2", that tab opens first instead of
            // the default ERS-1 tab.
            if (_cloud_activity._satellite_name.contentEquals("ERS-2"))
                doShowERS2MultiFragment();

            // The horizontal bar runs from 0 to 100 and is moved by `publishProgress`; this dialog
            // is created only on this branch.
            _progress_frag_dialog = new ProgressDialog(getActivity());
            _progress_frag_dialog.setMessage("Downloading ERS-1 and ERS-2 range data time ... ");
            _progress_frag_dialog.setIndeterminate(false);
            _progress_frag_dialog.setMax(100);
            _progress_frag_dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            _progress_frag_dialog.show();
            // One Intent is reused for both requests. `startService` takes the extras as they are
            // at the moment of the call, so the second pair of `putExtra` calls does not change
            // the first request that was already sent.
            _http_intent_service = new Intent(getActivity().getApplicationContext(), HttpIntentService.class);

            // The radar and optical branches differ only in the data folder of the URL; both use
            // the same two request codes, so a reply is told apart by mission, not by product.
            if (!_optical_data_selection)
            {
                // --------------------------------------------------
                // ERS1 ranges
                // --------------------------------------------------
                String timeRangeERS1_url = "http://ftp.ersdata.example/webiphone/ERSApp/data/ERS1/Data/TimeRange.txt";
                // `createPendingResult` lets the service deliver its result to the host activity's
                // `onActivityResult` with request code 131.
                PendingIntent pendingResult_1 = getActivity().createPendingResult(HTTP_REQUEST_CODE_MULTI_ERS1, new Intent(), 0);
                _http_intent_service.putExtra("url", timeRangeERS1_url);
                _http_intent_service.putExtra("pending_result", pendingResult_1);
                getActivity().startService(_http_intent_service);
                Log.i(TAG, "DataConfig: Http request ERS1 started");

                // --------------------------------------------------
                // ERS2 ranges
                // --------------------------------------------------
                String timeRangeERS2_url = "http://ftp.ersdata.example/webiphone/ERSApp/data/ERS2/Data/TimeRange.txt";
                PendingIntent pendingResult_2 = getActivity().createPendingResult(HTTP_REQUEST_CODE_MULTI_ERS2, new Intent(), 0);
                _http_intent_service.putExtra("url", timeRangeERS2_url);
                _http_intent_service.putExtra("pending_result", pendingResult_2);
                getActivity().startService(_http_intent_service);
                Log.i(TAG, "DataConfig: Http request ERS2 started");
            }
            else
            {
                // --------------------------------------------------
                // ERS1 Optical ranges
                // --------------------------------------------------
                String optical_timeRangeERS1_url = "http://ftp.ersdata.example/webiphone/ERSApp/data/ATSR_ERS1/Data/TimeRange.txt";
                PendingIntent optical_pendingResult_1 = getActivity().createPendingResult(HTTP_REQUEST_CODE_MULTI_ERS1, new Intent(), 0);
                _http_intent_service.putExtra("url", optical_timeRangeERS1_url);
                _http_intent_service.putExtra("pending_result", optical_pendingResult_1);
                getActivity().startService(_http_intent_service);
                Log.i(TAG, "DataConfig: Http request optical ERS1 started");

                // --------------------------------------------------
                // ERS2 Optical ranges
                // --------------------------------------------------
                String optical_timeRangeERS2_url = "http://ftp.ersdata.example/webiphone/ERSApp/data/ATSR_ERS2/Data/TimeRange.txt";
                PendingIntent optical_pendingResult_2 = getActivity().createPendingResult(HTTP_REQUEST_CODE_MULTI_ERS2, new Intent(), 0);
                _http_intent_service.putExtra("url", optical_timeRangeERS2_url);
                _http_intent_service.putExtra("pending_result", optical_pendingResult_2);
                getActivity().startService(_http_intent_service);
                Log.i(TAG, "DataConfig: Http request optical ERS2 started");
            }
        }

        Log.d(TAG, "Cloud Multi Downloads onCreateView end");

        return v;
    }

    /**
     * Used by the ERS-2 tab and by the start-up case for ERS-2. It mirrors the ERS-1 click handler
     * with the roles swapped: it raises ERS-2's update flag, recolours the tabs, swaps attach and
     * detach, and records "ers2".
     */
    private void doShowERS2MultiFragment()
    {
        _fragment_multi_ers2._do_update_frag_ers2 = true;
        _multi_down_tab_ers2.setTextColor(Color.rgb(250, 250, 250));
        _multi_down_tab_ers1.setTextColor(Color.rgb(120, 120, 120));
        _multi_down_tab_ers2.setSelected(true);
        _multi_down_tab_ers1.setSelected(false);
        FragmentTransaction fragmentTransaction = childFragmentManager.beginTransaction();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        fragmentTransaction.attach(_fragment_multi_ers2);
        fragmentTransaction.detach(_fragment_multi_ers1);
        fragmentTransaction.commit();
        _current_fragment = "ers2";
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // The action-bar Home button goes up to the parent activity declared for the host
            // activity, instead of popping fragments.
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(getActivity());
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        Log.d(TAG, "On state saved");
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
        Log.i(TAG, "Cloud Multi Downloads onResume");
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        Log.d(TAG, "Cloud Multi Downloads onDestroy");
    }

    /**
     * The first argument is parsed as a whole percent; for example, "42" moves the bar to 42 of
     * 100. A non-numeric value throws NumberFormatException, and the dialog must already exist,
     * which happens only in multi mode.
     */
    protected void publishProgress(String... progress)
    {
        _progress_frag_dialog.setProgress(Integer.parseInt(progress[0]));
    }

    /**
     * Returns true only if the ERS-1 child is found, attached and visible. A detached child, or
     * one whose view is not yet built, gives false.
     */
    public boolean currentFragmentIsDataERS1()
    {
        boolean is_ERS1_data_frag_on = false;
        Fragment current_fragment = childFragmentManager.findFragmentByTag("FRAGMENT_MULTI_ERS1");
        if (current_fragment != null)
        {
            if (current_fragment.isVisible())
                is_ERS1_data_frag_on = true;
        }
        return is_ERS1_data_frag_on;
    }

    /**
     * Same test as for ERS-1, applied to the child tagged "FRAGMENT_MULTI_ERS2".
     */
    public boolean currentFragmentIsDataERS2()
    {
        boolean is_ERS2_data_frag_on = false;
        Fragment current_fragment = childFragmentManager.findFragmentByTag("FRAGMENT_MULTI_ERS2");
        if (current_fragment != null)
        {
            if (current_fragment.isVisible())
                is_ERS2_data_frag_on = true;
        }
        return is_ERS2_data_frag_on;
    }
}
