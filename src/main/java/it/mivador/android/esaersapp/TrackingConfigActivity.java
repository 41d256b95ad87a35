/*
 * Hosts a two-page tab pager, one page per satellite; setERS1PickerDate and setERS2PickerDate
 * store the timestamp each page fragment reports. The Next button uses the current page title to
 * choose which stored timestamp and satellite name go to TrackingActivity as the "picker_date" and
 * "active_sat" extras. The selected tab survives recreation through "SELECTED_TAB" in the saved
 * state, and Home simply finishes the activity.
 */
package it.mivador.android.esaersapp;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.NavUtils;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import it.mivador.android.sam.ui.SlidingTabLayout;

import java.lang.ref.WeakReference;

public class TrackingConfigActivity extends ActionBarActivity {

    private static final String TAG = "TrackingConfigActivity";

    SectionsPagerAdapter mSectionsPagerAdapter;
    ViewPager mViewPager;

    /**
     * Milliseconds since the epoch for each satellite's picked instant; each stays 0 until the
     * matching fragment reports a change, and 0 is then what Next sends.
     */
    private long _ers1_picker_date = 0;
    private long _ers2_picker_date = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tracking_config);

        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager(), this);
        mViewPager = (ViewPager) findViewById(R.id.trackingPager);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        SlidingTabLayout mPagerTab = (SlidingTabLayout) findViewById(R.id.trackingTabs);
        mPagerTab.setDistributeEvenly(true);
        mPagerTab.setCustomTabView(R.layout.tracking_config_tab_item, R.id.trackingConfigTabText);
        // Returns the same color for every position, matching setSelectedIndicatorColors below.
        SlidingTabLayout.TabColorizer tab_colorizer = new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                return Color.parseColor("#4444FF");
            }
        };
        mPagerTab.setCustomTabColorizer(tab_colorizer);
        mPagerTab.setSelectedIndicatorColors(Color.parseColor("#4444FF"));
        mPagerTab.setViewPager(mViewPager);
        Log.d(TAG, "Tracking activity created");

        // The key read here must match the one written in onSaveInstanceState; on a first launch
        // there is no bundle and the pager stays on page 0.
        if( savedInstanceState != null ) {
            int tab_idx = savedInstanceState.getInt("SELECTED_TAB");
            mViewPager.setCurrentItem(tab_idx);
            Log.d(TAG, "State restored");
        }
        Button home_button = (Button) findViewById(R.id.tracking_config_home_btn);
        home_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "Tracking configuration home btn");
                // Marks the tapped button; onResume clears the selection for the Next button when
                // the user comes back.
                v.setSelected(true);
                finish();
            }
        });

        Button next_button = (Button) findViewById(R.id.tracking_config_next_btn);
        next_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "Tracking configuration next btn");
                v.setSelected(true);
                Intent tracking_i = new Intent(TrackingConfigActivity.this, TrackingActivity.class);
                // Titles are " \n" plus the name, so trim is needed before comparing; page 1 gives
                // " \nERS-2", which trims to "ERS-2". If neither name matches, TrackingActivity
                // starts with no extras.
                String page_title = mSectionsPagerAdapter.getPageTitle(mViewPager.getCurrentItem()).toString();
                if (page_title.trim().equals("ERS-1")) {
                    tracking_i.putExtra("picker_date", _ers1_picker_date);
                    tracking_i.putExtra("active_sat", "ERS-1");
                }else if (page_title.trim().contentEquals("ERS-2")) {
                    tracking_i.putExtra("picker_date", _ers2_picker_date);
                    tracking_i.putExtra("active_sat", "ERS-2");
                }
                startActivity(tracking_i);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed;
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                // Uses the parent activity declared for this activity rather than just finishing
                // it, unlike the Home button.
                NavUtils.navigateUpFromSameTask(this);
                processed = true;
                break;
            default:
                processed = super.onOptionsItemSelected(item);
        }
        return processed;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("SELECTED_TAB",mViewPager.getCurrentItem() );
        Log.d(TAG, "On state saved");
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        Log.i(TAG, "Tracking Config onResume");
        // Undoes the setSelected(true) from the Next click, because the same instance is resumed
        // when the user leaves TrackingActivity.
        Button next_button = (Button) findViewById(R.id.tracking_config_next_btn);
        next_button.setSelected(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "Tracking Config onDestroy");
    }

    /**
     * Static and holding the activity through a WeakReference, so the adapter does not keep a
     * destroyed activity reachable.
     */
    public static class SectionsPagerAdapter extends FragmentPagerAdapter {

        private final WeakReference<FragmentActivity> _activity;

        public SectionsPagerAdapter(FragmentManager fm, FragmentActivity activity) {
            super(fm);
            _activity = new WeakReference<>(activity);
        }

        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            Fragment fragment = null;
            // Positions 0 and 1 map to the two satellite fragments and any other position yields
            // null; getCount keeps the pager within those two.
            switch(position) {
                case 0:
                    fragment = new TrackingConfigERS1Fragment();
                    break;
                case 1:
                    fragment = new TrackingConfigERS2Fragment();
                     break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String title = "";
            switch( position ) {
                case 0:
                    title = "ERS-1";
                    break;
                case 1:
                    title = "ERS-2";
                    break;
            }

            // The leading space and newline put the name on a second line inside the tab; the bold
            // span covers the whole string.
            SpannableString sb = new SpannableString(" \n" + title);
            sb.setSpan(new StyleSpan(Typeface.BOLD), 0, sb.length(), 0);

            return sb;
        }
    }

    /**
     * Called from the page fragment's listeners; the value is read on the next Next click.
     */
    public void setERS1PickerDate(long date) {
        _ers1_picker_date = date;
    }
    public void setERS2PickerDate(long date) {
        _ers2_picker_date = date;
    }

}
