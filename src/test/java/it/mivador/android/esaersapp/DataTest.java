/*
 * Checks the data screen: opening it from the launcher, the time ranges it fetches per satellite
 * and instrument, how date and time picks are held within them, and the intent its Products button
 * sends. It also drives ESA login, Dropbox sign-in and cloud registration, and reads the cloud
 * servers' order lists over sockets; CloudTest reuses the text and order helpers. Service requests
 * run through AppHost, and tests wait with until wherever the screen updates later.
 */
package it.mivador.android.esaersapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import stubs.DataServer;

@RunWith(RobolectricTestRunner.class)
public class DataTest {

    @Before
    public void startServers() throws Exception {
        stubs.StandIns.startAll();
    }

    /** Opens the data screen from the launcher and does the host's part for its four range requests. */
    static ActivityController<DataActivity> openData() throws Exception {
        // The launcher's Data button only records an intent, so the data screen is built from it.
        // Its range requests then run and their results are delivered before it is returned.
        ERSAppActivity launcher = Robolectric.buildActivity(ERSAppActivity.class).setup().get();
        launcher.findViewById(R.id.main_data_btn).performClick();
        ActivityController<DataActivity> data = Robolectric.buildActivity(DataActivity.class, shadowOf(launcher).getNextStartedActivity()).setup();
        AppHost.runStartedServices();
        AppHost.deliverResults(data);
        return data;
    }

    static String text(android.app.Activity activity, int id) {
        // A view of another type makes the cast fail.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void rangesShowPerSatelliteAndInstrumentAndProductsOpensWithThePickedDate() throws Exception {
        DataActivity data = openData().get();
        // The Products button is enabled once the ranges have been delivered.
        assertTrue(data.findViewById(R.id.data_products_btn).isEnabled());
        assertEquals("May 31, 1996, 11:59:59 PM", text(data, R.id.data_ERS1_acquisition_from_label));
        assertEquals("June 02, 1996, 11:59:59 PM", text(data, R.id.data_ERS1_acquisition_to_label));
        assertEquals("June 22, 2003, 11:59:59 PM", text(data, R.id.data_ERS2_acquisition_to_label));

        // The ATSR button switches the labels to the optical ranges, which end earlier.
        data.findViewById(R.id.data_ATSR_button).performClick();
        assertEquals("June 01, 1996, 11:59:59 PM", text(data, R.id.data_ERS1_acquisition_to_label));
        assertEquals("June 20, 2003, 11:59:59 PM", text(data, R.id.data_ERS2_acquisition_to_label));

        // The user's first pick after the ranges load is taken, and so is the next one after an out-of-range pick is pulled back.
        data.findViewById(R.id.dataview_ers2_btn).performClick();
        // The ERS-2 fragment appears only once the main looper runs.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        android.widget.DatePicker ers2 = (android.widget.DatePicker) data.findViewById(R.id.datePickerERS2);
        // Month 1 is February, so this picks 2 February 2000 at the kept 23:59.
        ers2.updateDate(2000, 1, 2);
        assertEquals("February 04, 2000, 11:59:00 PM", text(data, R.id.data_ERS2_acquisition_to_label));
        // 1 January 2010 lies past the ERS-2 optical range, which ends on 20 June 2003; the pick
        // is pulled back to 18 June, two days before the end.
        ers2.updateDate(2010, 0, 1);
        assertEquals("June 18, 2003, 11:59:59 PM", text(data, R.id.data_ERS2_acquisition_from_label));
        // After the pull-back, the next pick is taken as it is.
        ers2.updateDate(2000, 1, 2);
        assertEquals("February 02, 2000, 11:59:00 PM", text(data, R.id.data_ERS2_acquisition_from_label));
        ((android.widget.TimePicker) data.findViewById(R.id.timePickerERS2)).setCurrentHour(10);
        // Setting the hour to 10 keeps the minutes, giving 10:59 AM.
        assertEquals("February 02, 2000, 10:59:00 AM", text(data, R.id.data_ERS2_acquisition_from_label));
        ((android.widget.TimePicker) data.findViewById(R.id.timePickerERS2)).setCurrentHour(23);
        // The hour is back at 23, which is why the extra below reads 23:59.
        data.findViewById(R.id.data_products_btn).performClick();
        Intent products = shadowOf(data).getNextStartedActivity();
        assertEquals(DataProductsActivity.class.getName(), products.getComponent().getClassName());
        assertEquals("ERS-2", products.getStringExtra("active_sat"));
        assertTrue(products.getBooleanExtra("ATSR_on", false));
        assertEquals("2000-02-02 23:59", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(products.getLongExtra("picker_date", 0)));
    }

    @Test
    public void aPickBeforeTheRangesArriveIsKeptInTheDefaultRange() throws Exception {
        // Built without the launcher and with no services run, so no ranges arrive and the screen
        // keeps its default range.
        DataActivity data = Robolectric.buildActivity(DataActivity.class).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ((android.widget.DatePicker) data.findViewById(R.id.datePickerERS2)).updateDate(1990, 0, 1);
        // A pick in 1990 is held at 21 April 1995, 01:44, and the end label reads two days later.
        assertEquals("April 21, 1995, 01:44:00 AM", text(data, R.id.data_ERS2_acquisition_from_label));
        assertEquals("April 23, 1995, 01:44:00 AM", text(data, R.id.data_ERS2_acquisition_to_label));
    }

    @Test
    public void rangesThatCantBeHadWarnAndLeaveProductsOff() throws Exception {
        // finally restarts the data server even if opening throws, so later tests find it running.
        DataServer.stop();
        DataActivity data;
        try {
            data = openData().get();
        } finally {
            DataServer.ensureStarted();
        }
        // Without ranges the Products button stays off, and each failed request shows its own
        // alert.
        assertFalse(data.findViewById(R.id.data_products_btn).isEnabled());
        List<String> messages = AppHost.shownAlertMessages();
        assertTrue(messages.contains("Unable to download ERS-1 RA data time range information."));
        assertTrue(messages.contains("Unable to download ERS-2 optical data time range information."));
    }

    /** The device's orders as the cloud server lists them by date: "<date>, <product>, <state>, <id>". */
    static List<String> listOrders(int port, String uuid, String request) throws Exception {
        // The optional request is sent first and given 300 ms before the list query.
        try (java.net.Socket socket = new java.net.Socket("cloud-server.example", port)) {
            java.io.PrintWriter out = new java.io.PrintWriter(socket.getOutputStream(), true);
            java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(socket.getInputStream()));
            if (request != null) {
                out.print(request);
                out.flush();
                Thread.sleep(300);
            }
            // Lines are read up to the "endmonitor" line, which is not added to the list.
            out.print("3:" + uuid + ":0");
            out.flush();
            List<String> orders = new ArrayList<>();
            for (String line = in.readLine(); !"endmonitor".equals(line); line = in.readLine())
                orders.add(line);
            return orders;
        }
    }

    /** The state of a new order of an existing product by the device. */
    static String orderState(int port, String uuid) throws Exception {
        // Places an order for a product of 1 March 1996 on the server's satellite, E1 on port 8011
        // and E2 otherwise. It returns the third field of the last, newest, listed order: for
        // "<date>, E1_RA_GDR_…, 1, <id>" it gives "1".
        List<String> orders = listOrders(port, uuid, "1:" + uuid + ":" + (port == 8011 ? "E1" : "E2") + "_RA_GDR_19960301T000000_19960301T013959");
        return orders.get(orders.size() - 1).split(", ")[2];
    }

    static void login(DataActivity data, String user, String password) {
        // Clicking authorize shows the login dialog; its fields are filled and its positive button
        // pressed.
        data.findViewById(R.id.esa_authorize_btn).performClick();
        AlertDialog login = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) login.findViewById(R.id.login_name)).setText(user);
        ((TextView) login.findViewById(R.id.login_password)).setText(password);
        login.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void accessChecksEsaCredentialsConnectsDropboxAndRegistersWithTheCloud() throws Exception {
        ActivityController<DataActivity> controller = openData();
        final DataActivity data = controller.get();
        data.findViewById(R.id.data_access_ra_btn).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Opening RA access shows a dialog, and login waits until it is no longer showing.
        AppHost.until(() -> !ShadowDialog.getLatestDialog().isShowing());
        final android.content.SharedPreferences settings = data.getSharedPreferences(UtilsActivity.CLOUD_SETTINGS, 0);

        login(data, "esa_tester", "wrong");
        // A wrong password leaves the user as none, and the latest alert reports the failed check.
        AppHost.until(() -> text(data, R.id.esa_user_textv).equals("ESA User RA: none")
                && "Check failed.".equals(String.valueOf(shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        login(data, "esa_tester", "tandem-1995");
        // Correct credentials are saved in the cloud settings, and the label follows.
        AppHost.until(() -> "esa_tester".equals(settings.getString("ESA_Username_RA", "")));
        assertEquals("ESA User RA: esa_tester", text(data, R.id.esa_user_textv));

        // Dropbox sign-in: the browser's part is the host's, it leaves the token in AuthActivity.result.
        data.findViewById(R.id.cloud_connect_btn).performClick();
        // Connecting starts the Dropbox sign-in activity, which Robolectric only records.
        assertEquals(com.dropbox.core.android.AuthActivity.class.getName(), shadowOf(data).getNextStartedActivity().getComponent().getClassName());
        com.dropbox.core.android.AuthActivity.result = new Intent().putExtra("ACCESS_TOKEN", "oauth2:")
                .putExtra("ACCESS_SECRET", "sl.guest-token").putExtra("UID", "1001").putExtra("CONSUMER_KEY", data.getString(R.string.APP_KEY));
        // The pause and resume make the screen read the sign-in result, as it would on return.
        controller.pause().resume();
        AppHost.until(() -> text(data, R.id.dropbox_user_textv).equals("DropBox User: ERS Guest"));
        assertEquals("Cloud Disconnect", text(data, R.id.cloud_connect_btn));

        android.widget.Switch cloud = (android.widget.Switch) data.findViewById(R.id.cloud_switch);
        // The switch is held pressed during the click, as under a finger.
        cloud.setPressed(true);
        cloud.performClick();
        cloud.setPressed(false);
        assertTrue(cloud.isChecked());
        assertEquals("TRUE", settings.getString("Cloud_enabled_RA", ""));
        String uuid = settings.getString("UUID_cloud", "");
        // Switching the cloud on registers the device on both servers; orderState places a test
        // order on each, and the wait ends when both report state 1.
        AppHost.until(() -> "1".equals(orderState(8011, uuid)) && "1".equals(orderState(8012, uuid)));

        controller.pause().resume();
        // With the cloud on, Products opens the cloud screen with RA access rather than the
        // products list.
        assertTrue(data.findViewById(R.id.data_products_btn).isEnabled());
        data.findViewById(R.id.data_products_btn).performClick();
        Intent cloud_screen = shadowOf(data).getNextStartedActivity();
        assertEquals(CloudActivity.class.getName(), cloud_screen.getComponent().getClassName());
        assertTrue(cloud_screen.getBooleanExtra("access_fragmentRA_on", false));

        data.findViewById(R.id.cloud_connect_btn).performClick();
        // Disconnecting asks for confirmation; the positive button confirms it, and the looper
        // then updates the labels.
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("DropBox User: none", text(data, R.id.dropbox_user_textv));
        assertEquals("Cloud Connect", text(data, R.id.cloud_connect_btn));
        assertEquals("FALSE", settings.getString("Cloud_enabled_RA", ""));
        AppHost.until(() -> !stubs.DropboxServer.knows("sl.guest-token"));
    }
}
