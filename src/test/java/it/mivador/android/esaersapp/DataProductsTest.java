/*
 * Checks the products screen: the index of a day's products is fetched through services, shown one
 * product at a time, walked with previous and next, and handed to the matching viewer. Tests
 * either open the screen with the services already run, or start it and interleave lifecycle steps
 * between single service runs. Stopping the data server checks the warnings. Dates are built from
 * compact stamps in the local zone and compared with labels in the screen's format.
 */
package it.mivador.android.esaersapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import stubs.DataServer;

@RunWith(RobolectricTestRunner.class)
public class DataProductsTest {

    @Before
    public void startServers() throws Exception {
        stubs.StandIns.startAll();
    }

    /**
     * Parses stamps such as "19960301T120000" as local time, giving the epoch milliseconds of
     * noon, 1 March 1996; a malformed stamp throws ParseException.
     */
    static long millis(String stamp) throws Exception {
        return new SimpleDateFormat("yyyyMMdd'T'HHmmss").parse(stamp).getTime();
    }

    /**
     * Formats the way the products labels show dates, for example "Mar 01, 1996, 11:40:00 AM" in
     * an English locale.
     */
    static String shown(long millis) {
        return new SimpleDateFormat("MMM dd, yyyy, hh:mm:ss aa").format(millis);
    }

    /** Opens the products of the date, as the data screen's Products does; its index requests are still pending. */
    static ActivityController<DataProductsActivity> startProducts(String satellite, long date, boolean atsr) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DataProductsActivity.class)
                .putExtra("active_sat", satellite).putExtra("picker_date", date).putExtra("ATSR_on", atsr);
        // setup takes the screen through create, start and resume; the requests it queues stay
        // unrun until a caller runs them.
        return Robolectric.buildActivity(DataProductsActivity.class, intent).setup();
    }

    /** Opens the products of the date and does the host's part for its index requests. */
    static ActivityController<DataProductsActivity> openProducts(String satellite, long date, boolean atsr) throws Exception {
        ActivityController<DataProductsActivity> products = startProducts(satellite, date, atsr);
        // Running the services delivers the index, so callers only need to wait for the screen to
        // show it.
        AppHost.runStartedServices();
        return products;
    }

    /** Presses next until a product comes round again, and gives the names shown on the way. */
    static Set<String> walkWithNext(DataProductsActivity products) {
        // Starting on the last product L, the first click shows the first product F and adds it.
        // Clicks go on until F shows again and add returns false, so the set holds each product
        // once and the screen is left on F. A one-product list gives a set of one.
        Set<String> walked = new HashSet<>();
        do {
            products.findViewById(R.id.data_products_range_next_btn).performClick();
        } while (walked.add(DataTest.text(products, R.id.data_products_name)));
        return walked;
    }

    @Test
    public void theDaysProductsGoToTheEngineAndPreviousNextAndNextShowThem() throws Exception {
        ActivityController<DataProductsActivity> controller = openProducts("ERS-1", millis("19960301T120000"), false);
        final DataProductsActivity products = controller.get();
        // Both buttons are enabled only once the index has reached the screen.
        AppHost.until(() -> products.findViewById(R.id.data_products_next_btn).isEnabled()
                && products.findViewById(R.id.data_products_range_next_btn).isEnabled());
        // The product shown first spans 11:40 to 13:19:59, which holds the picked noon.
        assertEquals("E1_RA_GDR_19960301T114000_19960301T131959", DataTest.text(products, R.id.data_products_name));
        assertEquals(shown(millis("19960301T114000")), DataTest.text(products, R.id.data_products_from_label));
        assertEquals(shown(millis("19960301T131959")), DataTest.text(products, R.id.data_products_to_label));
        assertEquals(View.INVISIBLE, products.findViewById(R.id.products_progressBar).getVisibility());

        // From 11:40, next shows 13:20; previous goes back to 11:40, and previous again wraps
        // round to the last product, 23:20 on 3 March.
        products.findViewById(R.id.data_products_range_next_btn).performClick();
        assertEquals("E1_RA_GDR_19960301T132000_19960301T145959", DataTest.text(products, R.id.data_products_name));
        assertEquals(shown(millis("19960301T132000")), DataTest.text(products, R.id.data_products_from_label));
        products.findViewById(R.id.data_products_range_prev_btn).performClick();
        products.findViewById(R.id.data_products_range_prev_btn).performClick();
        assertEquals("E1_RA_GDR_19960303T232000_19960303T235959", DataTest.text(products, R.id.data_products_name));

        // Next opens the viewer for the product now shown, with its name, satellite and time span
        // as extras.
        products.findViewById(R.id.data_products_next_btn).performClick();
        Intent view = shadowOf(products).getNextStartedActivity();
        assertEquals(DataVisualizationActivity.class.getName(), view.getComponent().getClassName());
        assertEquals("E1_RA_GDR_19960303T232000_19960303T235959", view.getStringExtra("product_name"));
        assertEquals("ERS-1", view.getStringExtra("satellite_name"));
        // Compared in whole seconds, so any milliseconds in the extras don't matter.
        assertEquals(millis("19960303T232000") / 1000, view.getLongExtra("product_datetime_from", 0) / 1000);
        assertEquals(millis("19960303T235959") / 1000, view.getLongExtra("product_datetime_to", 0) / 1000);

        // Back from the view, the first product shows again, and previous and next walk the list once from it.
        controller.pause().stop().restart().start().resume();
        AppHost.until(() -> products.findViewById(R.id.products_progressBar).getVisibility() == View.INVISIBLE);
        assertEquals("E1_RA_GDR_19960301T114000_19960301T131959", DataTest.text(products, R.id.data_products_name));
        products.findViewById(R.id.data_products_range_prev_btn).performClick();
        assertEquals("E1_RA_GDR_19960303T232000_19960303T235959", DataTest.text(products, R.id.data_products_name));
        // The walk's set size is the list's length, 38 products.
        Set<String> walked = walkWithNext(products);
        assertEquals("E1_RA_GDR_19960301T114000_19960301T131959", DataTest.text(products, R.id.data_products_name));
        assertEquals(8 + 15 + 15, walked.size());
    }

    @Test
    public void leavingWhileTheIndexLoadsAsksForItAgainOnReturn() throws Exception {
        // Started without running services, so its index requests are still queued.
        ActivityController<DataProductsActivity> controller = startProducts("ERS-1", millis("19960301T120000"), false);
        // Only one index request runs before the screen stops. The rest run while it is stopped,
        // and the requests made on return run after resume.
        AppHost.runNextStartedService();
        controller.pause().stop();
        AppHost.runStartedServices();
        controller.restart().start().resume();
        AppHost.runStartedServices();
        final DataProductsActivity products = controller.get();
        AppHost.until(() -> products.findViewById(R.id.data_products_range_next_btn).isEnabled()
                && products.findViewById(R.id.products_progressBar).getVisibility() == View.INVISIBLE);
        // Despite the interruption, the whole list of 38 is reachable.
        assertEquals(8 + 15 + 15, walkWithNext(products).size());
    }

    @Test
    public void atsrProductsOpenTheOpticalView() throws Exception {
        final DataProductsActivity products = openProducts("ERS-2", millis("20000615T000000"), true).get();
        AppHost.until(() -> products.findViewById(R.id.data_products_next_btn).isEnabled());
        // The label shows a short name, while the intent below carries one with start and end
        // times, and ATSR opens the optical viewer.
        assertEquals("ATS_NR__2P_E2_20000615.E2", DataTest.text(products, R.id.data_products_name));
        products.findViewById(R.id.data_products_next_btn).performClick();
        Intent view = shadowOf(products).getNextStartedActivity();
        assertEquals(DataVisualizationOpticalActivity.class.getName(), view.getComponent().getClassName());
        assertEquals("ATS_NR__2P_E2_20000615_000000_20000615_013959", view.getStringExtra("product_name"));
    }

    @Test
    public void productsThatCantBeHadWarn() throws Exception {
        // With the data server stopped, the index requests fail. finally restarts it even if
        // opening throws, so later tests find it running.
        DataServer.stop();
        try {
            openProducts("ERS-1", millis("19960301T120000"), false);
        } finally {
            DataServer.ensureStarted();
        }
        // Each failed request shows its own alert, and both messages must be among those shown.
        List<String> messages = AppHost.shownAlertMessages();
        assertTrue(messages.contains("Unable to request ERS-1 data index informations."));
        assertTrue(messages.contains("Unable to request ERS data index information."));
    }
}
