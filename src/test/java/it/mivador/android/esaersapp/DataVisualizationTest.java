/*
 * Checks the data visualization screen against a product file the test decodes itself from the
 * same URL. read pulls one variable's records out of the gzipped file, and range and latitude turn
 * them into the texts the screen should show. openProduct starts the activity and waits for
 * loading to end. The tests compare the labels, the panning cursor, the variable dialog, the mail
 * intent, the cloud order and the failure alert with those expectations. StandIns.startAll runs
 * before every test, ahead of any fetch.
 */
package it.mivador.android.esaersapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.DataInputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

@RunWith(RobolectricTestRunner.class)
public class DataVisualizationTest {
    static final String PRODUCT = "E1_RA_GDR_19960301T114000_19960301T131959_iOS";

    @Before
    public void startServers() throws Exception {
        stubs.StandIns.startAll();
    }

    /** One variable of a product file, read as the format says. */
    static class Variable {
        /**
         * Read from a single byte. 's' marks a variable whose record values are 16-bit shorts; any
         * other type means 32-bit ints.
         */
        char type;
        /**
         * Multiplies a raw value to give the measured one.
         */
        float scale;
        /**
         * Raw value that marks a record with no measurement; range skips it.
         */
        int fill;
        String name, unit;
        /**
         * values, times, latitudes and longitudes are parallel, one entry per record, and are
         * filled only on the variable that read returns.
         */
        int[] values;
        int[] times;
        float[] latitudes, longitudes;

        /** Min and max of the scaled measured values, the fill records left out. */
        float[] range() {
            // Starts inverted so the first kept value sets both ends. If every value is fill, the
            // result stays {Float.MAX_VALUE, -Float.MAX_VALUE}. Example: scale 0.01 and values
            // {150, fill, 230} give {1.5, 2.3}.
            float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
            for (int value : values) {
                if (value == fill)
                    continue;
                min = Math.min(min, value * scale);
                max = Math.max(max, value * scale);
            }
            return new float[] {min, max};
        }
    }

    /**
     * Decodes a short variable count, then one header per variable, then an int record count, then
     * per record a time, a latitude, a longitude and one value for each variable in header order.
     * wanted must be below the count or the lookup throws. The stream closes on return or on
     * failure.
     */
    static Variable read(String url, int wanted) throws Exception {
        try (DataInputStream in = new DataInputStream(new GZIPInputStream(new URL(url).openStream()))) {
            int count = in.readShort();
            Variable[] variables = new Variable[count];
            for (int v = 0; v < count; v++) {
                Variable variable = variables[v] = new Variable();
                variable.type = (char) in.readByte();
                variable.scale = in.readFloat();
                variable.fill = in.readInt();
                // Two ints of each header go unused, but they must still be read to stay aligned
                // with the next field.
                in.readInt();
                in.readInt();
                variable.name = in.readUTF();
                variable.unit = in.readUTF();
                // A third string per header is skipped the same way.
                in.readUTF();
            }
            Variable variable = variables[wanted];
            int n = in.readInt();
            variable.values = new int[n];
            variable.times = new int[n];
            variable.latitudes = new float[n];
            variable.longitudes = new float[n];
            for (int i = 0; i < n; i++) {
                variable.times[i] = in.readInt();
                variable.latitudes[i] = in.readFloat();
                variable.longitudes[i] = in.readFloat();
                // Every variable's value is read, as a short or an int by its type, because the
                // next record starts only after all of them. Only the wanted one is stored.
                for (int v = 0; v < count; v++) {
                    int value = variables[v].type == 's' ? in.readShort() : in.readInt();
                    if (v == wanted)
                        variable.values[i] = value;
                }
            }
            return variable;
        }
    }

    /**
     * Passes the satellite, the product name and the time span as millisecond extras, then waits
     * until the unzip progress bar is INVISIBLE, which is taken here as the product being loaded.
     */
    static DataVisualizationActivity openProduct(String product) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DataVisualizationActivity.class)
                .putExtra("satellite_name", "ERS-1").putExtra("product_name", product)
                .putExtra("product_datetime_from", DataProductsTest.millis("19960301T114000"))
                .putExtra("product_datetime_to", DataProductsTest.millis("19960301T131959"));
        final DataVisualizationActivity view = Robolectric.buildActivity(DataVisualizationActivity.class, intent).setup().get();
        AppHost.until(() -> view.findViewById(R.id.unzip_progressBar).getVisibility() == View.INVISIBLE);
        return view;
    }

    static String text(DataVisualizationActivity view, int id) {
        return DataTest.text(view, id);
    }

    /** The place shown for a value index, as the view formats it. */
    static String latitude(Variable variable, int index) {
        float latitude = variable.latitudes[index];
        return String.format("Lat:%.2f\u00b0 %s", Math.abs(latitude), latitude < 0 ? "S" : "N");
    }

    @Test
    public void labelsComeFromTheServedValuesAndPanningMovesTheCursor() throws Exception {
        String url = "http://ftp.products.example/webiphone/ERSApp/data/ERS1/Data/Products/" + PRODUCT + ".gz";
        // Variable 0 is the one the screen shows when it opens.
        Variable wave = read(url, 0);
        final DataVisualizationActivity view = openProduct(PRODUCT);
        float[] range = wave.range();
        assertEquals(wave.name, text(view, R.id.data_variable_name));
        assertEquals(String.format("%.2f %s", range[0], wave.unit), text(view, R.id.variable_min_value_textv));
        assertEquals(String.format("%.2f %s", range[1], wave.unit), text(view, R.id.variable_max_value_textv));
        // With integer division, 640 / 7 is 91, and halved that is 45, so the cursor sits on
        // record 45.
        int cursor = 320 * 2 / 7 / 2;   // the middle of the chart's first window, as wide as the screen / 3.5
        assertEquals(String.format("%.4f %s", wave.values[cursor] * wave.scale, wave.unit), text(view, R.id.variable_average_value_textv));
        assertEquals(latitude(wave, cursor), text(view, R.id.product_latitude_textView));

        // A drag to the left pans the chart on: the cursor's date, place and value follow.
        ViewGroup container = (ViewGroup) view.findViewById(R.id.dataChartContainer);
        // Keeps the last GraphicalView child of the container. If there is none, chart stays null
        // and the touch below throws.
        View chart = null;
        for (int i = 0; i < container.getChildCount(); i++)
            if (container.getChildAt(i) instanceof org.achartengine.GraphicalView)
                chart = container.getChildAt(i);
        // Down at x 300, then move and up at x 100: a 200 px drag to the left, with event times of
        // 0, 10 and 20 ms.
        chart.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 50, 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100, 50, 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 100, 50, 0));
        // Runs what the gesture posted to the main looper before the labels are read.
        shadowOf(Looper.getMainLooper()).idle();
        long shown = new java.text.SimpleDateFormat("MMM dd, yyyy, hh:mm:ss aa").parse(text(view, R.id.product_date_textView)).getTime();
        // Counts whole seconds from the product start to get a record index, so a date 90 s in
        // maps to record 90. This relies on one record per second.
        int index = (int) ((shown - DataProductsTest.millis("19960301T114000")) / 1000);
        // The pan must move the cursor past its starting record.
        assertTrue(index > cursor);
        assertEquals(latitude(wave, index), text(view, R.id.product_latitude_textView));
        assertEquals(String.format("%.4f %s", wave.values[index] * wave.scale, wave.unit), text(view, R.id.variable_average_value_textv));
    }

    @Test
    public void theVariableDialogSwitchesTheVariable() throws Exception {
        // Variable 2 matches the third radio button picked below.
        Variable wind = read("http://ftp.products.example/webiphone/ERSApp/data/ERS1/Data/Products/" + PRODUCT + ".gz", 2);
        DataVisualizationActivity view = openProduct(PRODUCT);
        view.findViewById(R.id.data_visualization_options_btn).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ArrayList<RadioButton> variables = new ArrayList<>();
        // The radio buttons sit in the first child of dialog_dataopt_layout, inside the dialog's
        // custom title view; any other children are skipped.
        ViewGroup list = (ViewGroup) ((ViewGroup) shadowOf(dialog).getCustomTitleView().findViewById(R.id.dialog_dataopt_layout)).getChildAt(0);
        for (int i = 0; i < list.getChildCount(); i++)
            if (list.getChildAt(i) instanceof RadioButton)
                variables.add((RadioButton) list.getChildAt(i));
        assertEquals(3, variables.size());
        variables.get(2).performClick();
        // Confirming applies the choice, and idling the looper lets the labels update before they
        // are read.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        float[] range = wind.range();
        assertEquals("Wind speed", text(view, R.id.data_variable_name));
        assertEquals(String.format("%.2f %s", range[1], wind.unit), text(view, R.id.variable_max_value_textv));
    }

    @Test
    public void mailCarriesThePlotAndTheCursorsText() throws Exception {
        final DataVisualizationActivity view = openProduct(PRODUCT);
        view.findViewById(R.id.variable_mail_btn).performClick();
        // The click starts a chooser, and the send intent it wraps is read back from EXTRA_INTENT.
        AppHost.until(() -> shadowOf(view).peekNextStartedActivity() != null);
        Intent mail = shadowOf(view).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        ArrayList<Uri> attachments = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, attachments.size());
        assertEquals("content://it.mivador.android.esaersapp.provider/screenshots/ERS_Significantw_Plot.png", attachments.get(0).toString());
        // Reading one byte through the content resolver shows that the attachment URI opens to a
        // non-empty stream.
        assertTrue(view.getContentResolver().openInputStream(attachments.get(0)).read() >= 0);
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.contains(" - Product Name: " + PRODUCT));
        assertTrue(text.contains(" - Variable: Significant wave height"));
        assertTrue(text.contains(" - Latitude: " + text(view, R.id.product_latitude_textView)));
    }

    @Test
    public void theCloudButtonOrdersTheProductForTheDevice() throws Exception {
        android.content.SharedPreferences settings = RuntimeEnvironment.getApplication().getSharedPreferences(UtilsActivity.CLOUD_SETTINGS, 0);
        String uuid = java.util.UUID.randomUUID().toString();
        // Turns on cloud mode and RA cloud and stores a fresh UUID, so any order listed for that
        // UUID can only come from this test.
        settings.edit().putString("ProductsFrom", "ProductsFromCloud").putString("Cloud_enabled_RA", "TRUE").putString("UUID_cloud", uuid).commit();
        DataVisualizationActivity view = openProduct(PRODUCT);
        Thread.sleep(300);
        view.findViewById(R.id.cloud_btn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Waits until the order list on port 8011 has an entry for this UUID. Fields are split on
        // ", ", and the second one is the product name without its _iOS suffix.
        AppHost.until(() -> !DataTest.listOrders(8011, uuid, null).isEmpty());
        String[] order = DataTest.listOrders(8011, uuid, null).get(0).split(", ");
        assertEquals(PRODUCT.replace("_iOS", ""), order[1]);
        assertEquals("-1", order[2]);
    }

    @Test
    public void aProductThatCantBeHadWarns() throws Exception {
        // openProduct returns only after the progress bar hides, so the alert is already up when
        // its message is read.
        openProduct("E1_RA_GDR_19000101T000000_19000101T013959");
        assertEquals("Unable to retrieve ERS-1 data products.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
