/*
 * Covers the launcher's stored device id, the credits screen and the resource manager's asset
 * cache. Each test builds fresh activities through Robolectric and reads the results from shared
 * preferences, shadows or the cache directory.
 */
package it.mivador.android.esaersapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.WebView;
import android.widget.Button;

import org.robolectric.RuntimeEnvironment;

import it.mivador.android.sam.SamApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    /**
     * Reads UUID_cloud from the cloud settings, and gives an empty string if it was never stored.
     */
    private String storedDeviceId() {
        SharedPreferences settings = RuntimeEnvironment.getApplication()
                .getSharedPreferences(UtilsActivity.CLOUD_SETTINGS, Context.MODE_PRIVATE);
        return settings.getString("UUID_cloud", "");
    }

    @Test
    public void startStoresTheDeviceIdOnceAndOpensCredits() {
        ERSAppActivity launcher = Robolectric.buildActivity(ERSAppActivity.class).setup().get();
        String device_id = storedDeviceId();
        // 36 is the length of a UUID string, hyphens included.
        assertEquals(36, device_id.length());

        // A second launcher must keep the first id rather than write a new one.
        Robolectric.buildActivity(ERSAppActivity.class).setup();
        assertEquals(device_id, storedDeviceId());

        ((Button) launcher.findViewById(R.id.main_credits_btn)).performClick();
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(CreditsActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void creditsLoadsItsPageAndItsButtonCloses() {
        CreditsActivity credits = Robolectric.buildActivity(CreditsActivity.class).setup().get();
        WebView web_view = (WebView) credits.findViewById(R.id.creditsWebView);
        // The page comes from the bundled assets, not from the network.
        assertEquals("file:///android_asset/html/credits.html", shadowOf(web_view).getLastLoadedUrl());

        credits.findViewById(R.id.credits_ers_btn).performClick();
        assertTrue(credits.isFinishing());
    }

    @Test
    public void resourcePathCopiesTheAssetOnceToTheCache() throws Exception {
        SamApp app = (SamApp) RuntimeEnvironment.getApplication();

        String path = app.getResourceManager().getResourcePath("html/credits.html");
        File cached = new File(path);
        assertEquals(new File(app.getCacheDir(), "html/credits.html"), cached);
        assertTrue(new String(Files.readAllBytes(cached.toPath()), "UTF-8").contains("<h1>Credits</h1>"));

        // Overwrites the cached copy. If the asset were copied again, the next lookup would
        // restore the credits page and the check for "kept" would fail.
        try (FileWriter writer = new FileWriter(cached)) {
            writer.write("kept");
        }
        assertEquals(path, app.getResourceManager().getResourcePath("html/credits.html"));
        assertEquals("kept", new String(Files.readAllBytes(cached.toPath()), "UTF-8"));
    }
}
