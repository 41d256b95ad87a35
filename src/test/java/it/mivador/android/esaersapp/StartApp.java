package it.mivador.android.esaersapp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;

import stubs.StandIns;

/**
 * The start command (README): starts the stand-in servers, opens the launcher under Robolectric, the app's host here, and
 * writes a PNG of its screen to target/launcher.png. Run only by the start profile.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        StandIns.startAll();
        ERSAppActivity launcher = Robolectric.buildActivity(ERSAppActivity.class).setup().get();
        View screen = launcher.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream png = new FileOutputStream("target/launcher.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
    }
}
