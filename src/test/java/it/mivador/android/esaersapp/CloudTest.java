package it.mivador.android.esaersapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.DatePicker;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import it.mivador.android.sam.SceneGLSurfaceView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.PrintWriter;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CloudTest {
    /**
     * Cloud settings of the application: the same preferences file that the screens read and
     * write.
     */
    private SharedPreferences _settings;
    /**
     * Device id written to the settings before each test; the servers are asked for the orders of
     * this id.
     */
    private String _uuid;

    @Before
    public void startServers() throws Exception {
        stubs.StandIns.startAll();
        _settings = RuntimeEnvironment.getApplication().getSharedPreferences(UtilsActivity.CLOUD_SETTINGS, 0);
        // A random id per test keeps orders placed by earlier tests out of this test's lists.
        _uuid = java.util.UUID.randomUUID().toString();
        // commit writes at once, so the activities built later in the test already read the id and
        // the cloud flag.
        _settings.edit().putString("UUID_cloud", _uuid).putString("Cloud_enabled_RA", "TRUE").commit();
    }

    /** Opens the cloud screen as the data screen's Download does, and does the host's part for its range requests. */
    static ActivityController<CloudActivity> openCloud() throws Exception {
        // The extra tells the cloud screen that it was opened with RA access.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CloudActivity.class).putExtra("access_fragmentRA_on", true);
        // setup takes the activity through create, start and resume, which queues its range
        // requests as services.
        ActivityController<CloudActivity> cloud = Robolectric.buildActivity(CloudActivity.class, intent).setup();
        // Services run first because they send the results that deliverResults then hands to
        // onActivityResult; in the other order there would be nothing to deliver.
        AppHost.runStartedServices();
        AppHost.deliverResults(cloud);
        return cloud;
    }

    /**
     * Text of an alert dialog's message; a dialog without a message makes toString throw.
     */
    static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    /**
     * Runs the main looper after the click so that work the click posts is done before the next
     * assertion.
     */
    static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void singleDownloadOpensTheProductsFromTheCloud() throws Exception {
        // Opening alone is enough here: openCloud has already delivered the ranges, so Next is
        // enabled.
        CloudActivity cloud = openCloud().get();
        assertTrue(cloud.findViewById(R.id.cloud_next_btn).isEnabled());
        assertEquals("June 02, 1996, 11:59:59 PM", DataTest.text(cloud, R.id.data_ERS1_acquisition_to_label));
        ((DatePicker) cloud.findViewById(R.id.datePickerERS1)).updateDate(1995, 2, 10);
        // DatePicker months count from zero, so (1995, 2, 10) is March 10; the time of day stays
        // at 23:59.
        assertEquals("March 10, 1995, 11:59:00 PM", DataTest.text(cloud, R.id.data_ERS1_acquisition_from_label));
        cloud.findViewById(R.id.cloud_next_btn).performClick();
        // Robolectric records the products intent rather than starting the activity, so its extras
        // can be checked.
        Intent products = shadowOf(cloud).getNextStartedActivity();
        assertEquals(DataProductsActivity.class.getName(), products.getComponent().getClassName());
        assertEquals("ERS-1", products.getStringExtra("active_sat"));
        assertFalse(products.getBooleanExtra("ATSR_on", true));
        // The extra holds epoch milliseconds; formatted in the local zone, they give back the
        // picked date and the kept 23:59.
        assertEquals("1995-03-10 23:59", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(products.getLongExtra("picker_date", 0)));
        // Choosing the cloud as the products' source is kept in the shared cloud settings.
        assertEquals("ProductsFromCloud", _settings.getString("ProductsFrom", ""));
        CloudSingleDownloadFragment single = (CloudSingleDownloadFragment) cloud.getSupportFragmentManager().findFragmentByTag("FRAGMENT_CLOUD_SINGLE_DOWN");
        assertFalse(single.currentFragmentIsDataERS2());
        // The ERS-2 button swaps the child fragment, and the swap completes only once the main
        // looper runs.
        cloud.findViewById(R.id.dataview_ers2_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("June 22, 2003, 11:59:59 PM", DataTest.text(cloud, R.id.data_ERS2_acquisition_to_label));
        assertTrue(single.currentFragmentIsDataERS2() && !single.currentFragmentIsDataERS1());
    }

    /** The count that the area selection's download dialog gives, after the orbits are shown. */
    static int downloadCount(final CloudMultiAreaSelectionActivity area) throws Exception {
        // Kept so the wait below ends when a different dialog object appears, not merely when some
        // dialog exists.
        final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        area.findViewById(R.id.cloud_area_sel_download_button).performClick();
        AppHost.until(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        String message = message(ShadowAlertDialog.getLatestAlertDialog());
        // The count is the text between the prefix and the first line break: for "Number of
        // products: 7\n…" it is 7. A message without a line break makes substring throw.
        return Integer.parseInt(message.substring("Number of products: ".length(), message.indexOf('\n')));
    }

    @Test
    public void multiDownloadChecksTheDatesAndOrdersTheProductsOfTheArea() throws Exception {
        ActivityController<CloudActivity> controller = openCloud();
        CloudActivity cloud = controller.get();
        // The multi button queues range requests of its own, which go through the same
        // run-then-deliver steps as opening.
        cloud.findViewById(R.id.cloud_multi_download_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AppHost.runStartedServices();
        AppHost.deliverResults(controller);
        CloudMultiDownloadsFragment multi = (CloudMultiDownloadsFragment) cloud.getSupportFragmentManager().findFragmentByTag("FRAGMENT_CLOUD_MULTI_DOWN");
        assertFalse(multi.currentFragmentIsDataERS2());
        android.view.View ers1 = multi.getChildFragmentManager().findFragmentByTag("FRAGMENT_MULTI_ERS1").getView();
        assertEquals("June 02, 1996, 11:59:59 PM", ((TextView) ers1.findViewById(R.id.cloud_acquisition_to_label)).getText().toString());

        DatePicker end = (DatePicker) ers1.findViewById(R.id.endDatePicker);
        // Month 4 is May: an end of May 20, 1996 is refused with an alert, while June 2 (month 5)
        // lets Next go on.
        end.updateDate(1996, 4, 20);
        cloud.findViewById(R.id.cloud_next_btn).performClick();
        assertEquals("Please, check that End range date is greater than Start range date", message(ShadowAlertDialog.getLatestAlertDialog()));
        end.updateDate(1996, 5, 2);
        cloud.findViewById(R.id.cloud_next_btn).performClick();
        Intent selection = shadowOf(cloud).getNextStartedActivity();
        assertEquals(CloudMultiAreaSelectionActivity.class.getName(), selection.getComponent().getClassName());

        // Robolectric does not start the area screen, so it is built from the recorded intent; its
        // own requests are run next.
        final CloudMultiAreaSelectionActivity area = Robolectric.buildActivity(CloudMultiAreaSelectionActivity.class, selection).setup().get();
        AppHost.runStartedServices();
        assertTrue(area.findViewById(R.id.area_zoom_seekBar).isEnabled());

        // Around 0 N 0 E, 15 degrees: few of the day's fifteen orbits pass.
        int around_equator = downloadCount(area);
        // Cancelling leaves the orders unplaced; only the count is kept for the comparison below.
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertEquals("Select", DataTest.text(area, R.id.cloud_area_sel_orbits_button));
        // The orbits button toggles its label from Select to Orbits once pressed.
        area.findViewById(R.id.cloud_area_sel_orbits_button).performClick();
        assertEquals("Orbits", DataTest.text(area, R.id.cloud_area_sel_orbits_button));

        // Moved by touch near the pole and widened, the area takes every orbit.
        SceneGLSurfaceView scene = (SceneGLSurfaceView) area.findViewById(R.id.cloud_area_selection_scene_view);
        // The scene view is initialised by hand before touches are sent to it.
        scene.getSceneView().init(360, 360, 160);
        // A drag at a fixed x from y=200 up to y=40, released 900 ms after the press.
        scene.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 200, 0));
        scene.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100, 40, 0));
        scene.dispatchTouchEvent(MotionEvent.obtain(0, 900, MotionEvent.ACTION_UP, 100, 40, 0));
        // The latitude label changes only after the drag is handled; until runs the looper until
        // it reads 80.00° N.
        AppHost.until(() -> DataTest.text(area, R.id.area_selection_latitude_textv).equals("80.00\u00b0 N"));
        ((SeekBar) area.findViewById(R.id.area_zoom_seekBar)).setProgress(100);
        int near_pole = downloadCount(area);
        assertTrue(around_equator < near_pole);

        Thread.sleep(300);
        // The positive button places the orders counted in the dialog.
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        // The device's orders on the ERS-1 server reach the dialog's count. The list is by date,
        // so its first entry is the earliest product of the range.
        AppHost.until(() -> DataTest.listOrders(8011, _uuid, null).size() == near_pole);
        assertTrue(DataTest.listOrders(8011, _uuid, null).get(0).contains("E1_RA_GDR_19960601T000000_19960601T013959"));
    }

    /**
     * Opens the area selection directly with ERS-1, the range and ATSR off as extras. The stamps
     * go through DataProductsTest.millis, so they are local time.
     */
    static ActivityController<CloudMultiAreaSelectionActivity> areaSelection(String from, String to) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CloudMultiAreaSelectionActivity.class).putExtra("active_satellite", "ERS-1")
                .putExtra("from_picker_date", DataProductsTest.millis(from)).putExtra("to_picker_date", DataProductsTest.millis(to)).putExtra("cloudATSR", false);
        return Robolectric.buildActivity(CloudMultiAreaSelectionActivity.class, intent).setup();
    }

    @Test
    public void areaSelectionCountsEveryDayAfterAStopAndNoProductInAShortRange() throws Exception {
        // An uninterrupted run gives the reference count for the same two days.
        ActivityController<CloudMultiAreaSelectionActivity> whole = areaSelection("19960601T000000", "19960603T000000");
        AppHost.runStartedServices();
        int whole_count = downloadCount(whole.get());
        ActivityController<CloudMultiAreaSelectionActivity> stopped = areaSelection("19960601T000000", "19960603T000000");
        // Only the first request runs before the screen stops. The rest run while it is stopped,
        // and those queued after restarting run too; the count must still match the uninterrupted
        // one.
        AppHost.runNextStartedService();
        stopped.pause().stop();
        AppHost.runStartedServices();
        stopped.restart().start().resume();
        AppHost.runStartedServices();
        assertEquals(whole_count, downloadCount(stopped.get()));

        // A ten-minute range holds no product, so the dialog reports zero.
        ActivityController<CloudMultiAreaSelectionActivity> short_range = areaSelection("19960601T001000", "19960601T002000");
        AppHost.runStartedServices();
        assertEquals(0, downloadCount(short_range.get()));
    }

    /** The rows of the monitor's orders: their text and background colour. */
    static List<TableRow> orderRows(CloudActivity cloud) {
        // Every row must carry an Integer tag under cloud_monitor_operationStatus, or the unboxing
        // throws; rows tagged -20 are left out.
        TableLayout table = (TableLayout) cloud.findViewById(R.id.monitorTableLayout);
        List<TableRow> rows = new ArrayList<>();
        for (int r = 0; r < table.getChildCount(); r++) {
            TableRow row = (TableRow) table.getChildAt(r);
            if ((Integer) row.getTag(R.string.cloud_monitor_operationStatus) != -20)
                rows.add(row);
        }
        return rows;
    }

    /**
     * The first cell holds the row's text, and row() matches the product name against its start.
     */
    static String rowText(TableRow row) {
        return ((TextView) row.getChildAt(0)).getText().toString();
    }

    /**
     * Expects the first cell's background to be a ColorDrawable, and reads its colour as an ARGB
     * int.
     */
    static int rowColour(TableRow row) {
        return ((ColorDrawable) row.getChildAt(0).getBackground()).getColor();
    }

    static void send(int port, String request) throws Exception {
        try (Socket socket = new Socket("cloud.example", port)) {
            PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
            out.print(request);
            out.flush();
            Thread.sleep(300);
        }
    }

    @Test
    public void monitorListsSortsDeletesRedownloadsAndClearsTheOrdersOfBothServers() throws Exception {
        // Registers this device on the ERS-1 server with a token, a user and a password.
        send(8011, "0:" + _uuid + ":sl.ers-tester-token   esa_tester tandem-1995");
        // Two orders go in one write: a product the server has, and one dated 1900 that it reports
        // as missing.
        send(8011, "1:" + _uuid + ":E1_RA_GDR_19960301T132000_19960301T145959"
                + "1:" + _uuid + ":E1_RA_GDR_19000101T000000_19000101T013959");
        // The ERS-2 server gets an order before the device is registered there, so that order
        // shows as in error.
        send(8012, "1:" + _uuid + ":E2_RA_GDR_19990301T000000_19990301T013959");

        final CloudActivity cloud = openCloud().get();
        cloud.findViewById(R.id.cloud_monitor_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Rows from both servers arrive later; the wait runs the looper until all three are in the
        // table.
        AppHost.until(() -> orderRows(cloud).size() == 3);
        final String done = "E1_RA_GDR_19960301T132000_19960301T145959", missing = "E1_RA_GDR_19000101T000000_19000101T013959";
        final String ers2 = "E2_RA_GDR_19990301T000000_19990301T013959";
        assertTrue(rowText(row(cloud, done)).endsWith("(ers1)"));
        assertEquals(0xFFA8D9DD, rowColour(row(cloud, done)));
        assertTrue(rowText(row(cloud, missing)).contains("no product on server"));
        assertTrue(rowText(row(cloud, ers2)).contains("no ESA connection") && rowText(row(cloud, ers2)).endsWith("(ers2)"));
        assertEquals(android.graphics.Color.GRAY, rowColour(row(cloud, ers2)));
        // In the default order, the product with data is listed before the missing one.
        assertTrue(orderRows(cloud).indexOf(row(cloud, done)) < orderRows(cloud).indexOf(row(cloud, missing)));

        // Sorted by type, the two ERS-1 products swap; the order in progress has moved on.
        cloud.findViewById(R.id.cloud_monitor_option_button).performClick();
        // Item 1 of the options list sorts the rows by type.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        AppHost.until(() -> orderRows(cloud).indexOf(row(cloud, done)) > orderRows(cloud).indexOf(row(cloud, missing)));
        assertEquals(0xFFF4F884, rowColour(row(cloud, done)));

        // Registered on the ERS-2 server, the order in error is downloaded again.
        send(8012, "0:" + _uuid + ":sl.ers-tester-token   esa_tester tandem-1995");
        // Clicking the row in error and confirming orders it again; the wait ends when its row
        // takes the same colour the finished ERS-1 order had.
        row(cloud, ers2).performClick();
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        AppHost.until(() -> rowColour(row(cloud, ers2)) == 0xFFA8D9DD);

        // A finished order's dialog offers Delete, and confirming removes its row, leaving two.
        row(cloud, done).performClick();
        assertEquals("Delete", ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        AppHost.until(() -> orderRows(cloud).size() == 2 && row(cloud, done) == null);

        cloud.findViewById(R.id.cloud_monitor_option_button).performClick();
        // Item 2 clears every order: the table empties and both servers list none for this device.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        AppHost.until(() -> orderRows(cloud).isEmpty() && DataTest.listOrders(8011, _uuid, null).isEmpty()
                && DataTest.listOrders(8012, _uuid, null).isEmpty());
    }

    /**
     * The first row whose text starts with the product name, or null if none does; rowColour and
     * rowText on null throw.
     */
    static TableRow row(CloudActivity cloud, String product) {
        for (TableRow row : orderRows(cloud))
            if (rowText(row).startsWith(product))
                return row;
        return null;
    }
}
