package it.mivador.android.esaersapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.PointF;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RadioButton;

import it.mivador.android.sam.ui.TouchImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class OpticalTest {
    /**
     * The product's start and end times match the product_datetime_from and product_datetime_to
     * extras given in openOptical.
     */
    static final String PRODUCT = "ATS_NR__2P_E1_19920301_000000_19920301_013959";
    static final String DATA = "http://ftp.ersdata.example/webiphone/ERSApp/data/";

    @Before
    public void startServers() throws Exception {
        // Runs before each test, so the activity's downloads and the test's own reads of the
        // product both have a server to reach.
        stubs.StandIns.startAll();
    }

    static DataVisualizationOpticalActivity openOptical() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DataVisualizationOpticalActivity.class)
                .putExtra("satellite_name", "ERS-1").putExtra("product_name", PRODUCT)
                .putExtra("product_datetime_from", DataProductsTest.millis("19920301T000000"))
                .putExtra("product_datetime_to", DataProductsTest.millis("19920301T013959"));
        final DataVisualizationOpticalActivity view = Robolectric.buildActivity(DataVisualizationOpticalActivity.class, intent).setup().get();
        // Returns only once the map has a drawable, which is taken as the product having loaded.
        AppHost.until(() -> ((TouchImageView) view.findViewById(R.id.imageViewMap)).getDrawable() != null);
        return view;
    }

    static void assertRange(DataVisualizationOpticalActivity view, DataVisualizationTest.Variable variable) {
        float[] range = variable.range();
        assertEquals(variable.name, DataTest.text(view, R.id.data_variable_opt_name));
        // The range comes in kelvin and is shown in Celsius: a minimum of 290.00 is expected as
        // "16.85" followed by the unit.
        assertEquals(String.format("%.2f %s", range[0] - 273.15, variable.unit), DataTest.text(view, R.id.variable_opt_min_value_textv));
        assertEquals(String.format("%.2f %s", range[1] - 273.15, variable.unit), DataTest.text(view, R.id.variable_opt_max_value_textv));
    }

    @Test
    public void labelsMapMovesAndVariablesComeFromTheServedProducts() throws Exception {
        // The expected values come from reading the served product directly, not from the
        // activity.
        DataVisualizationTest.Variable lst = DataVisualizationTest.read(DATA + "ATSR_ERS1_LST_SST/Data/Products/" + PRODUCT + ".gz", 0);
        final DataVisualizationOpticalActivity view = openOptical();
        assertRange(view, lst);

        // A move on the map shows the place and the value of the product's nearest point.
        TouchImageView map = (TouchImageView) view.findViewById(R.id.imageViewMap);
        // Zooming in lets the map scroll, so the drag from x 200 to x 100 moves the view and
        // changes the point under the centre.
        map.setZoom(4);
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 80, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100, 60, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 100, 60, 0));
        // The longitude label holds only its "Lon: " prefix until a point has been resolved.
        AppHost.until(() -> !DataTest.text(view, R.id.product_opt_longitude_textView).equals("Lon: "));
        PointF at = map.getScrollPosition();
        // The scroll position is a fraction of the image: x 0.5 gives longitude 720*0.5-360 = 0,
        // and y 0.5 gives latitude -(179.5-180) = 0.5.
        double longitude = 720 * at.x - 360, latitude = -(359 * at.y - 180);
        // Longitude is shown as an absolute value with W for negative and E otherwise, so -12.3
        // reads "Lon: 12.30° W".
        assertEquals(String.format("Lon: %.2f\u00b0 %s", Math.abs(longitude), longitude < 0 ? "W" : "E"), DataTest.text(view, R.id.product_opt_longitude_textView));
        // A linear scan finds the product point closest to the map point. The strict comparison
        // keeps the first index on ties.
        int nearest = 0;
        for (int i = 0; i < lst.values.length; i++)
            if (distance(lst, i, latitude, longitude) < distance(lst, nearest, latitude, longitude))
                nearest = i;
        // The fill value shows as "None". Any other value is scaled, then converted from kelvin to
        // Celsius.
        String value = lst.values[nearest] == lst.fill ? "None" : String.format("%.2f %s", lst.values[nearest] * lst.scale - 273.15, lst.unit);
        assertEquals(value, DataTest.text(view, R.id.variable_opt_current_value_textv));

        // Another variable comes from its own folder.
        DataVisualizationTest.Variable sst = DataVisualizationTest.read(DATA + "ATSR_ERS1_SST/Data/Products/" + PRODUCT + ".gz", 1);
        view.findViewById(R.id.data_visualization_opt_options_btn).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The variable choices sit in the first child of the dialog's layout, which is set as the
        // dialog's custom title view.
        ViewGroup list = (ViewGroup) ((ViewGroup) shadowOf(dialog).getCustomTitleView().findViewById(R.id.dialog_dataopt_layout)).getChildAt(0);
        // Every radio button labelled SST is clicked; other choices are left as they are.
        for (int i = 0; i < list.getChildCount(); i++)
            if (list.getChildAt(i) instanceof RadioButton && ((RadioButton) list.getChildAt(i)).getText().toString().equals("SST"))
                list.getChildAt(i).performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The variable switch finishes later, so the test waits until the name label reads SST
        // before checking the range.
        AppHost.until(() -> DataTest.text(view, R.id.data_variable_opt_name).equals("SST"));
        assertRange(view, sst);
    }

    /**
     * Central angle in radians, from the spherical law of cosines. The result is only used for
     * comparisons, so no Earth radius is needed.
     */
    static double distance(DataVisualizationTest.Variable product, int i, double latitude, double longitude) {
        double la1 = Math.toRadians(latitude), la2 = Math.toRadians(product.latitudes[i]);
        // Rounding can push the cosine just above 1 for nearly equal points, and acos would then
        // give NaN. Clamping to 1 gives 0 instead.
        return Math.acos(Math.min(1, Math.sin(la1) * Math.sin(la2) + Math.cos(la1) * Math.cos(la2) * Math.cos(Math.toRadians(longitude - product.longitudes[i]))));
    }

    @Test
    public void infoPageAndCloudOrder() throws Exception {
        // Cloud mode with ATSR enabled, plus a random UUID, so orders from this run can be told
        // apart when they are listed from the order server on port 8013.
        android.content.SharedPreferences settings = RuntimeEnvironment.getApplication().getSharedPreferences(UtilsActivity.CLOUD_SETTINGS, 0);
        final String uuid = java.util.UUID.randomUUID().toString();
        settings.edit().putString("ProductsFrom", "ProductsFromCloud").putString("Cloud_enabled_ATSR", "TRUE").putString("UUID_cloud", uuid).commit();
        DataVisualizationOpticalActivity view = openOptical();

        view.findViewById(R.id.data_visualization_opt_info_btn).performClick();
        Intent info = shadowOf(view).getNextStartedActivity();
        DataVisualizationOpticalInfoActivity page = Robolectric.buildActivity(DataVisualizationOpticalInfoActivity.class, info).setup().get();
        // The default variable is LST, so its page is the one loaded.
        assertEquals("file:///android_asset/html/LST.html", shadowOf((WebView) page.findViewById(R.id.datavisualizationoptInfoWebView)).getLastLoadedUrl());
        page.getAssets().open("html/LST.html").close();

        view.findViewById(R.id.cloud_btn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the tasks posted to the main thread by the confirmation, so the order is sent
        // before polling starts.
        shadowOf(Looper.getMainLooper()).idle();
        AppHost.until(() -> !DataTest.listOrders(8013, uuid, null).isEmpty());
        // The second comma-separated field of the order is the product name cut after its start
        // date, with .E1 appended.
        assertEquals("ATS_NR__2P_E1_19920301.E1", DataTest.listOrders(8013, uuid, null).get(0).split(", ")[1]);
    }
}
