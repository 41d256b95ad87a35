/*
 * Robolectric test of the 3D model screen, opened from the launcher as a user would open it. The
 * payload button picks a node and shows the info button, and clicking info starts the node page
 * with the picked node's name as the node_name extra. Taps on the scene then step through the
 * payload nodes one by one, and each node is checked for its own HTML page among the assets. The
 * platform and whole-satellite buttons change what is picked.
 */
package it.mivador.android.esaersapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Model3DTest {

    /** Clicks info and answers the node whose page it opens. */
    private static String infoNode(Model3DActivity model) {
        // The info button's click is expected to start an activity; the helper reads the node_name
        // of the next intent Robolectric recorded, and if no activity was started that intent is
        // null and the call throws.
        model.findViewById(R.id.info_btn).performClick();
        return shadowOf(model).getNextStartedActivity().getStringExtra("node_name");
    }

    /**
     * A down and an up at the same point 50 ms apart, so the view sees a tap rather than a drag.
     */
    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 50, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 50, 50, 0));
    }

    @Test
    public void payloadShowsInfoForThePickedNodeAndTapsPickTheOthers() throws Exception {
        final Model3DActivity model = SectionsTest.openFromLauncher(R.id.main_model3d_btn, Model3DActivity.class);
        View info = model.findViewById(R.id.info_btn);
        // Info stays hidden until something is picked.
        assertEquals(View.INVISIBLE, info.getVisibility());

        model.findViewById(R.id.payload_btn).performClick();
        assertEquals(View.VISIBLE, info.getVisibility());
        model.findViewById(R.id.info_btn).performClick();
        Intent node_page = shadowOf(model).getNextStartedActivity();
        assertEquals("SAR", node_page.getStringExtra("node_name"));
        Model3DNodeActivity page = Robolectric.buildActivity(Model3DNodeActivity.class, node_page).setup().get();
        assertEquals("SAR", ((TextView) page.findViewById(R.id.model3dnode_title_textv)).getText().toString());
        assertEquals("file:///android_asset/html/SAR.html", shadowOf((WebView) page.findViewById(R.id.model3dWebView)).getLastLoadedUrl());

        // Each tap on the scene picks the next payload node; every node has its page.
        String[] payload = {"RA", "ATSR", "PRARE", "LRR", "SAR"};
        // The payload button already picked SAR, so the first tap moves to RA and the fifth wraps
        // back to SAR, which shows the order cycles.
        for (final String node : payload) {
            tap(model.findViewById(R.id.model3d_scene_view));
            AppHost.until(() -> node.equals(infoNode(model)));
            // Opening and closing the asset only proves it exists; a missing page makes open throw
            // and fails the test.
            model.getAssets().open("html/" + node + ".html").close();
        }

        model.findViewById(R.id.platform_btn).performClick();
        assertEquals("SolarArray", infoNode(model));
        model.findViewById(R.id.satellite_btn).performClick();
        assertEquals(View.INVISIBLE, info.getVisibility());
        // In the whole-satellite view, info is hidden and nothing is picked, yet a click on it
        // still starts a page, with an empty node name.
        assertEquals("", infoNode(model));

        // In the whole satellite a tap picks a module, and the engine shows the info button.
        tap(model.findViewById(R.id.model3d_scene_view));
        AppHost.until(() -> model.findViewById(R.id.info_btn).getVisibility() == View.VISIBLE);
        assertEquals("PayloadModule", infoNode(model));
        model.getAssets().open("html/PayloadModule.html").close();
    }
}
