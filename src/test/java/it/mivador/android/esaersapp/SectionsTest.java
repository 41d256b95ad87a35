/*
 * Robolectric checks that each section of the app opens from the launcher. openFromLauncher clicks
 * a launcher button and checks which screen the recorded intent names. It then builds that screen
 * from the same intent and returns it, so other tests can start from a screen reached the way a
 * user reaches it.
 */
package it.mivador.android.esaersapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SectionsTest {

    /** Clicks the launcher's button and opens the screen that it starts. */
    static <T extends Activity> T openFromLauncher(int button_id, Class<T> screen) {
        // A fresh launcher is built for each call, so no intent from a previous call is still
        // queued.
        ERSAppActivity launcher = Robolectric.buildActivity(ERSAppActivity.class).setup().get();
        launcher.findViewById(button_id).performClick();
        Intent started = shadowOf(launcher).getNextStartedActivity();
        // The started intent must name the expected class, so a button wired to the wrong screen
        // fails here rather than later.
        assertEquals(screen.getName(), started.getComponent().getClassName());
        // The screen is built from the started intent itself, so any extras the launcher set reach
        // it.
        return Robolectric.buildActivity(screen, started).setup().get();
    }

    @Test
    public void eachSectionOpensFromTheLauncher() {
        assertNotNull(openFromLauncher(R.id.main_model3d_btn, Model3DActivity.class).findViewById(R.id.model3d_scene_view));
        assertNotNull(openFromLauncher(R.id.main_tracking_btn, TrackingConfigActivity.class).findViewById(R.id.trackingPager));
        assertNotNull(openFromLauncher(R.id.main_data_btn, DataActivity.class).findViewById(R.id.dataFragmentForChange));
    }
}
