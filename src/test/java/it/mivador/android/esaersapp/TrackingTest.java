/*
 * Robolectric tests of the tracking section. They cover the set-up screen, where each mission's
 * date picker keeps its own dates within limits, and the Next button, which sends the visible
 * tab's satellite and its date. They also cover the tracking screen: its labels, station stepping,
 * time scale, centre choice and notes dialog. The last test checks that the options screen returns
 * the chosen centre. Times are built in the default time zone with Calendar, whose months count
 * from zero.
 */
package it.mivador.android.esaersapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import it.mivador.android.sam.SceneGLSurfaceView;
import it.mivador.android.sam.ui.SlidingTabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {

    /**
     * Seconds and milliseconds are zeroed so two calls with the same fields give the same value.
     */
    private static long millis(int year, int month, int day, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day, hour, minute, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    private static void assertDate(DatePicker picker, int year, int month, int day) {
        // The three fields are compared as one string, so a failure shows the whole date; months
        // are zero-based, so 2 is March.
        assertEquals(year + "-" + month + "-" + day, picker.getYear() + "-" + picker.getMonth() + "-" + picker.getDayOfMonth());
    }

    @Test
    public void setUpKeepsEachMissionsDatesAndNextPassesTheVisibleTabsChoice() {
        TrackingConfigActivity config = SectionsTest.openFromLauncher(R.id.main_tracking_btn, TrackingConfigActivity.class);
        DatePicker ers1 = (DatePicker) config.findViewById(R.id.datePickerERS1);
        DatePicker ers2 = (DatePicker) config.findViewById(R.id.datePickerERS2);
        // A date past the mission's end clamps to the latest date allowed: 2005 becomes 2000-03-10
        // for ERS-1, and 1990 becomes the earliest, 1991-07-17.
        ers1.updateDate(2005, 0, 1);
        assertDate(ers1, 2000, 2, 10);
        ers1.updateDate(1990, 0, 1);
        assertDate(ers1, 1991, 6, 17);
        // ERS-2's picker keeps its own date, untouched by changes to ERS-1's. 2012 then clamps to
        // 2011-09-05.
        assertDate(ers2, 1995, 3, 21);
        ers2.updateDate(2012, 0, 1);
        assertDate(ers2, 2011, 8, 5);

        ers1.updateDate(1996, 5, 15);
        config.findViewById(R.id.tracking_config_next_btn).performClick();
        Intent tracking = shadowOf(config).getNextStartedActivity();
        assertEquals(TrackingActivity.class.getName(), tracking.getComponent().getClassName());
        assertEquals("ERS-1", tracking.getStringExtra("active_sat"));
        // The picked day is combined with the time 01:46. Comparing in whole seconds drops any
        // milliseconds left in the sent value.
        assertEquals(millis(1996, 5, 15, 1, 46) / 1000, tracking.getLongExtra("picker_date", 0) / 1000);

        ViewGroup tabs = (ViewGroup) ((SlidingTabLayout) config.findViewById(R.id.trackingTabs)).getChildAt(0);
        // Clicking the second tab makes ERS-2 the visible mission, and Next then sends ERS-2 with
        // its own picker's date.
        tabs.getChildAt(1).performClick();
        ers2.updateDate(2003, 1, 2);
        config.findViewById(R.id.tracking_config_next_btn).performClick();
        tracking = shadowOf(config).getNextStartedActivity();
        assertEquals("ERS-2", tracking.getStringExtra("active_sat"));
        assertEquals(2003, dateOf(tracking.getLongExtra("picker_date", 0)).get(Calendar.YEAR));
    }

    private static Calendar dateOf(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        return calendar;
    }

    private static TrackingActivity openTracking(long start) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TrackingActivity.class)
                .putExtra("picker_date", start).putExtra("active_sat", "ERS-1");
        return Robolectric.buildActivity(TrackingActivity.class, intent).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static long shownTime(Activity tracking) throws Exception {
        // The label is parsed with the default locale, so month names and AM/PM must match it.
        return new SimpleDateFormat("MMM dd, yyyy, hh:mm:ss aa").parse(text(tracking, R.id.tracking_sim_time_label)).getTime();
    }

    @Test
    public void trackingShowsTheEnginesLabelsAndDrivesStationsTimeScaleAndCentre() throws Exception {
        long start = millis(1996, 5, 15, 12, 0);
        final TrackingActivity tracking = openTracking(start);
        // The label stays empty until the tracking screen first fills it.
        AppHost.until(() -> !text(tracking, R.id.tracking_sim_time_label).isEmpty());
        // The shown time equals the start passed in picker_date exactly, to the second.
        assertEquals(start, shownTime(tracking));
        assertEquals("ERS-1", text(tracking, R.id.tracking_sat_name_label));
        // Latitude and longitude are a space, a number with two decimals, a degree sign and one
        // hemisphere letter. Azimuth allows compound directions such as NE.
        assertTrue(text(tracking, R.id.tracking_latitude_label).matches(" \\d+\\.\\d\\d\u00b0 [NS]"));
        assertTrue(text(tracking, R.id.tracking_longitude_label).matches(" \\d+\\.\\d\\d\u00b0 [EW]"));
        assertTrue(text(tracking, R.id.tracking_azimuth_label).matches(" \\d+\\.\\d\\d\u00b0 [NESW]+"));
        assertEquals("Kiruna", text(tracking, R.id.tracking_station_label));

        // Stations step in the order of the centre list below: next from Kiruna gives Maspalomas.
        // Two steps back from there pass Kiruna and wrap to the last, Prince Albert.
        tracking.findViewById(R.id.tracking_sim_next_btn).performClick();
        assertEquals("Maspalomas", text(tracking, R.id.tracking_station_label));
        tracking.findViewById(R.id.tracking_sim_prev_btn).performClick();
        tracking.findViewById(R.id.tracking_sim_prev_btn).performClick();
        assertEquals("Prince Albert", text(tracking, R.id.tracking_station_label));

        // The seek bar's factor reaches the engine: frames (the host's part) advance the clock by it.
        SeekBar seek_bar = (SeekBar) tracking.findViewById(R.id.tracking_seek_bar);
        seek_bar.setProgress(2000);
        // setProgress alone does not call onStopTrackingTouch, so the listener is invoked by hand,
        // as when a user releases the bar. Progress 2000 shows as 100.00x.
        shadowOf(seek_bar).getOnSeekBarChangeListener().onStopTrackingTouch(seek_bar);
        assertEquals("Time: 100.00x", text(tracking, R.id.tracking_seek_label));
        SceneGLSurfaceView scene = (SceneGLSurfaceView) tracking.findViewById(R.id.tracking_scene_view);
        // The first frame sets a baseline. At 100x, 300 ms of real time is about 30 s of simulated
        // time, and 29000 allows for slack in the sleep and the whole-second label.
        scene.getSceneView().frame();
        long before = shownTime(tracking);
        Thread.sleep(300);
        scene.getSceneView().frame();
        assertTrue(shownTime(tracking) - before >= 29000);

        tracking.findViewById(R.id.tracking_seek_btn).performClick();
        // The reset button returns the factor to 1.00x, so 300 ms now advances the clock well
        // under the 5 s bound.
        assertEquals("Time: 1.00x", text(tracking, R.id.tracking_seek_label));
        before = shownTime(tracking);
        Thread.sleep(300);
        scene.getSceneView().frame();
        assertTrue(shownTime(tracking) - before < 5000);

        tracking.findViewById(R.id.tracking_next_btn).performClick();
        List<RadioButton> centres = radioButtons(ShadowAlertDialog.getLatestAlertDialog());
        List<String> names = new ArrayList<>();
        for (RadioButton centre : centres)
            names.add(centre.getText().toString());
        // The centre list is Earth, the active satellite, then each station; Earth is checked
        // first.
        assertEquals(Arrays.asList("Earth", "ERS-1", "Kiruna", "Maspalomas", "Fucino", "Gatineau", "Prince Albert"), names);
        assertTrue(centres.get(0).isChecked());
        // Index 4 is Fucino, and the reopened dialog shows it still checked, so the choice
        // persists.
        centres.get(4).performClick();

        tracking.findViewById(R.id.tracking_next_btn).performClick();
        assertTrue(radioButtons(ShadowAlertDialog.getLatestAlertDialog()).get(4).isChecked());
    }

    /**
     * Radio buttons are gathered depth first from the dialog's custom title view, in layout order.
     */
    private static List<RadioButton> radioButtons(AlertDialog dialog) {
        List<RadioButton> found = new ArrayList<>();
        collect(shadowOf(dialog).getCustomTitleView(), found);
        return found;
    }

    private static void collect(android.view.View view, List<RadioButton> found) {
        // A RadioButton is taken without looking inside it; other view groups are searched child
        // by child.
        if (view instanceof RadioButton)
            found.add((RadioButton) view);
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), found);
    }

    @Test
    public void notesShowUntilTheyAreDismissed() {
        openTracking(millis(1996, 5, 15, 12, 0));
        // The notes dialog shows on the first open and closes on dismiss. After that, a second
        // open shows no new dialog, so the latest one is still the same object.
        Dialog notes = ShadowDialog.getLatestDialog();
        assertTrue(notes.isShowing());
        assertEquals("NOTES", ((TextView) notes.findViewById(R.id.howto_title)).getText().toString());
        notes.findViewById(R.id.howto_dismiss_btn).performClick();
        assertFalse(notes.isShowing());

        openTracking(millis(1996, 5, 15, 12, 0));
        assertSame(notes, ShadowDialog.getLatestDialog());
    }

    @Test
    public void optionsReturnTheChosenCentre() {
        // The options screen gets the centre names and the current centre. Picking item 2 sets
        // RESULT_OK with Kiruna and id 2, and the button text changes to the choice.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TrackingOptionsActivity.class)
                .putStringArrayListExtra("navigation_center_obj", new ArrayList<>(Arrays.asList("Earth", "ERS-2", "Kiruna")))
                .putExtra("current_center_object", "Earth").putExtra("current_center_id", 0);
        TrackingOptionsActivity options = Robolectric.buildActivity(TrackingOptionsActivity.class, intent).setup().get();
        options.findViewById(R.id.center_nav_btn).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals(Activity.RESULT_OK, shadowOf(options).getResultCode());
        assertEquals("Kiruna", shadowOf(options).getResultIntent().getCharSequenceExtra("center_object").toString());
        assertEquals(2, shadowOf(options).getResultIntent().getIntExtra("center_id", 0));
        assertEquals("Kiruna", text(options, R.id.center_nav_btn));
    }
}
