/*
 * Exercises the mission section: how links on the launcher's mission page are routed, a page
 * surviving an activity restart, and the web, photo-slide and video activities built from intents.
 * It also covers the photo and video galleries fetched from DataServer and the RSS parser's
 * callbacks. openSection opens a section, showsLoadedBitmap tells a fetched thumbnail from a
 * loading one, and drag sends a synthetic finger swipe. Tests that stop DataServer to force errors
 * start it again, either before asserting or in a finally block.
 */
package it.mivador.android.esaersapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import it.mivador.android.sam.ui.TouchImageView;
import it.mivador.android.sam.utils.BitmapManager;
import it.mivador.android.sam.utils.PhotoGallery;
import it.mivador.android.sam.utils.RssFeedParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import stubs.DataServer;

@RunWith(RobolectricTestRunner.class)
public class MissionTest {

    @Before
    public void startServers() throws Exception {
        stubs.StandIns.startAll();
    }

    /**
     * Builds a fresh launcher, clicks a section button and idles the main looper, so the section's
     * posted work runs before the caller looks at its views.
     */
    private static ERSAppActivity openSection(int button_id) {
        ERSAppActivity launcher = Robolectric.buildActivity(ERSAppActivity.class).setup().get();
        launcher.findViewById(button_id).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return launcher;
    }

    /**
     * While an image loads, the view holds a BitmapManager.AsyncDrawable. Only a BitmapDrawable of
     * another kind counts as the fetched bitmap; null or any other drawable gives false.
     */
    private static boolean showsLoadedBitmap(ImageView view) {
        Drawable drawable = view.getDrawable();
        return drawable instanceof BitmapDrawable && !(drawable instanceof BitmapManager.AsyncDrawable);
    }

    @Test
    public void missionPageOpensHttpLinksInWebActivityAndPdfsThroughTheViewer() {
        ERSAppActivity launcher = openSection(R.id.main_mission_btn);
        WebView web_view = (WebView) launcher.findViewById(R.id.webContentView);
        assertEquals(ERSAppActivity.MISSION_PAGE, shadowOf(web_view).getLastLoadedUrl());

        // Calls the page's WebViewClient directly, as a tapped link would. An http link opens
        // WebActivity with the section's title.
        shadowOf(web_view).getWebViewClient().shouldOverrideUrlLoading(web_view, "http://data-server.example/webiphone/ERSApp/");
        Intent web = shadowOf(launcher).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://data-server.example/webiphone/ERSApp/", web.getStringExtra("URL"));
        assertEquals("Mission", web.getStringExtra("Title"));

        // A bundled PDF link is sent to the Google Docs viewer, with the PDF's address on the
        // files host embedded in the URL.
        shadowOf(web_view).getWebViewClient().shouldOverrideUrlLoading(web_view, "file:///android_asset/html/ers_mission.pdf");
        assertEquals("https://docs.google.com/gview?embedded=true&url=http://files.ersapp.example/webiphone/ERSApp/pdf/ers_mission.pdf",
                shadowOf(launcher).getNextStartedActivity().getStringExtra("URL"));
    }

    @Test
    public void aPageReachedInTheMissionSectionStaysAfterARestartAndLateGalleryRepliesFindNoView() throws Exception {
        ActivityController<ERSAppActivity> controller = Robolectric.buildActivity(ERSAppActivity.class).setup();
        ERSAppActivity launcher = controller.get();
        // The gallery lists come back only after the user has moved on to the mission page.
        java.util.concurrent.CountDownLatch moved_on = new java.util.concurrent.CountDownLatch(1);
        // A task that waits on the latch occupies AsyncTask's serial executor, which runs one task
        // at a time. Gallery work queued behind it therefore cannot finish before the mission
        // button is clicked.
        android.os.AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                moved_on.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        // With the data server down, the held gallery requests fail once they are released.
        DataServer.stop();
        try {
            launcher.findViewById(R.id.main_photos_btn).performClick();
            shadowOf(android.os.Looper.getMainLooper()).idle();
            launcher.findViewById(R.id.main_videos_btn).performClick();
            shadowOf(android.os.Looper.getMainLooper()).idle();
            launcher.findViewById(R.id.main_mission_btn).performClick();
            shadowOf(android.os.Looper.getMainLooper()).idle();
            // The queue is released only after the mission page is shown, and then 1.5 s pass so
            // the late gallery replies arrive while the mission page is up.
            moved_on.countDown();
            final long settled = System.currentTimeMillis() + 1500;
            AppHost.until(() -> System.currentTimeMillis() > settled);
        } finally {
            // Restarted in finally, so later tests find the server up even if a click throws.
            DataServer.ensureStarted();
        }
        WebView web_view = (WebView) launcher.findViewById(R.id.webContentView);
        // The user follows a local link; the page engine's part is to record each page it shows.
        web_view.loadUrl("file:///android_asset/html/RA.html");
        // The history ends on RA.html, which is the page the restart is expected to load again.
        shadowOf(web_view).pushEntryToHistory(ERSAppActivity.MISSION_PAGE);
        shadowOf(web_view).pushEntryToHistory("file:///android_asset/html/RA.html");
        // Runs a full pause-to-resume cycle. Afterwards the last loaded URL must be RA.html, not
        // MISSION_PAGE.
        controller.pause().stop().restart().start().resume();
        assertEquals("file:///android_asset/html/RA.html", shadowOf(web_view).getLastLoadedUrl());
    }

    @Test
    public void webActivityShowsPageAndTitleAndUpCloses() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class)
                .putExtra("URL", "http://files.ersapp.example/webiphone/ERSApp/pdf/ers_mission.pdf").putExtra("Title", "Mission");
        WebActivity activity = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        assertEquals("Mission", activity.getSupportActionBar().getTitle());
        WebView web_view = (WebView) activity.findViewById(R.id.webContentView);
        assertEquals("http://files.ersapp.example/webiphone/ERSApp/pdf/ers_mission.pdf", shadowOf(web_view).getLastLoadedUrl());

        // Selecting android.R.id.home, the Up button, finishes the activity.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void photoGalleryRetriesAfterAnErrorThenShowsThumbnailsAndOpensSlides() throws Exception {
        // The server goes down first, so the first gallery fetch fails and the view carrying
        // errorMsg appears.
        DataServer.stop();
        final ERSAppActivity launcher = openSection(R.id.main_photos_btn);
        AppHost.until(() -> launcher.findViewById(R.id.errorMsg) != null);
        assertEquals("Error retrieving gallery", ((TextView) launcher.findViewById(R.id.errorMsg)).getText().toString());

        DataServer.ensureStarted();
        launcher.findViewById(R.id.retryBtn).performClick();
        // Retry removes the error view at once, before the new fetch completes.
        assertNull(launcher.findViewById(R.id.errorMsg));
        final GridView grid = (GridView) launcher.findViewById(R.id.photoGalleryGrid);
        // Waits until the first grid cell shows a fetched bitmap rather than an AsyncDrawable.
        AppHost.until(() -> grid.getAdapter() != null && grid.getChildCount() > 0 && showsLoadedBitmap((ImageView) grid.getChildAt(0)));
        assertEquals(DataServer.PHOTO_CAPTIONS.length, grid.getAdapter().getCount());

        // Position and id 2 open the slides at the third photo, with the whole list passed along.
        grid.performItemClick(grid.getChildAt(2), 2, 2);
        Intent slides = shadowOf(launcher).getNextStartedActivity();
        assertEquals(MissionPhotoSlideActivity.class.getName(), slides.getComponent().getClassName());
        assertEquals(2, slides.getIntExtra("START_INDEX", 0));
        List<PhotoGallery.PhotoElement> photos = slides.getParcelableArrayListExtra("PHOTOS");
        assertEquals("http://ftp.photos.example/gallery/images/large/2.png", photos.get(2).url_large);
    }

    @Test
    public void photoSlidesShowTheLargeImageWithItsCaptionAndZoom() throws Exception {
        ArrayList<PhotoGallery.PhotoElement> photos = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            PhotoGallery.PhotoElement photo = new PhotoGallery.PhotoElement();
            photo.caption = DataServer.PHOTO_CAPTIONS[i];
            photo.url_large = "http://ftp.photos.example/gallery/images/large/" + i + ".png";
            photos.add(photo);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MissionPhotoSlideActivity.class)
                .putExtra("START_INDEX", 1).putParcelableArrayListExtra("PHOTOS", photos);
        final MissionPhotoSlideActivity activity = Robolectric.buildActivity(MissionPhotoSlideActivity.class, intent).setup().get();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.photoSlidePager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());

        // instantiateItem returns the page's Fragment, and its view holds the TouchImageView, the
        // loading indicator and the caption.
        final View page = ((android.support.v4.app.Fragment) pager.getAdapter().instantiateItem(pager, 1)).getView();
        final TouchImageView image = (TouchImageView) page.findViewById(R.id.photoView);
        AppHost.until(() -> page.findViewById(R.id.photoLoading).getVisibility() == View.GONE);
        assertTrue(showsLoadedBitmap(image));
        assertEquals(DataServer.PHOTO_CAPTIONS[1], ((TextView) page.findViewById(R.id.photoCaption)).getText().toString());

        // Fitted at zoom 1 the whole image shows, so a drag can't move it; zoomed in, it keeps a finger's drag on the
        // pager and pans by all of it, until its edge is reached and the pager pages.
        drag(image, 80);
        // At zoom 1, an 80 px drag leaves the horizontal scroll position at 0.5, the centre of the
        // image.
        assertEquals(0.5f, image.getScrollPosition().x, 1e-6);
        image.setZoom(4);
        // The requested zoom of 4 reads back as 3.
        assertEquals(3, image.getCurrentZoom(), 0);
        float[] matrix = new float[9];
        // MSCALE_X of the image matrix is the on-screen scale applied to the bitmap's width.
        image.getImageMatrix().getValues(matrix);
        drag(pager, 80);
        // The scroll position is a fraction of the displayed width, so the drag moves it by 80 /
        // (width × scale). For example, a 200 px bitmap at scale 2 shows 400 px wide, and x goes
        // from 0.5 to 0.3.
        assertEquals(0.5f - 80 / (image.getDrawable().getIntrinsicWidth() * matrix[Matrix.MSCALE_X]), image.getScrollPosition().x, 1e-4);
        // The image took the whole drag, so the pager stays on page 1.
        assertEquals(1, pager.getCurrentItem());
        // At x 0 the left edge is showing, so a further drag to the right leaves the image nothing
        // to pan, and the pager turns back to page 0.
        image.setScrollPosition(0, 0.5f);
        drag(pager, 160);
        assertEquals(0, pager.getCurrentItem());
    }

    /** A finger's drag to the right: down, a move every 8 px, up. */
    private static void drag(View view, int dx) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        // Moves are sent at 8, 16 and so on up to dx, each with an event time equal to the
        // distance. A dx of 80 sends ten moves; a dx under 8 sends none, only down and up.
        for (int moved = 8; moved <= dx; moved += 8)
            view.dispatchTouchEvent(MotionEvent.obtain(0, moved, MotionEvent.ACTION_MOVE, 100 + moved, 100, 0));
        // Up comes 8 ms after the last possible move, at the full distance even when dx isn't a
        // multiple of 8.
        view.dispatchTouchEvent(MotionEvent.obtain(0, dx + 8, MotionEvent.ACTION_UP, 100 + dx, 100, 0));
    }

    @Test
    public void videoGalleryListsMoviesAndPlaysTheMp4OfATappedOne() throws Exception {
        final ERSAppActivity launcher = openSection(R.id.main_videos_btn);
        final ListView list = (ListView) launcher.findViewById(R.id.videoGalleryList);
        // Waits for the adapter, a first row and that row's thumbnail bitmap before counting rows.
        AppHost.until(() -> list.getAdapter() != null && list.getChildCount() > 0
                && showsLoadedBitmap((ImageView) list.getChildAt(0).findViewById(R.id.videoThumb)));
        assertEquals(DataServer.MOVIES.length, list.getAdapter().getCount());
        assertEquals("ERS-1 launch", ((TextView) list.getChildAt(0).findViewById(R.id.videoTitle)).getText().toString());

        // Row 1's mp4 URL arrives as VIDEO_URL, and the player is then built from that same
        // intent.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent play = shadowOf(launcher).getNextStartedActivity();
        assertEquals("http://media.vendor.example/webiphone/ERSApp/video/ers2_orbit.mp4", play.getStringExtra("VIDEO_URL"));

        MissionVideoActivity player = Robolectric.buildActivity(MissionVideoActivity.class, play).setup().get();
        VideoView video = (VideoView) player.findViewById(R.id.videoView);
        assertEquals(play.getStringExtra("VIDEO_URL"), shadowOf(video).getVideoURIString());
    }

    /**
     * Records whichever callback the parser makes. Both fields stay null until then, which is what
     * the tests wait on.
     */
    static class Reader implements RssFeedParser.RssFeedReader {
        ArrayList<RssFeedParser.RssFeed> items;
        String error;
        public void onRssParsed(ArrayList<RssFeedParser.RssFeed> rss_feed) { items = rss_feed; }
        public void onRssError(String err) { error = err; }
    }

    @Test
    public void rssFeedItemsComeWithReformattedDatesAndErrorsReachTheReader() throws Exception {
        final Reader reader = new Reader();
        // The parser gets the reader only through a WeakReference; the final local keeps it
        // reachable until the callback lands.
        RssFeedParser.parseRssFeed(RuntimeEnvironment.getApplication(), "http://data-server.example/rss/ers.xml",
                new WeakReference<RssFeedParser.RssFeedReader>(reader));
        AppHost.until(() -> reader.items != null);
        RssFeedParser.RssFeed first = reader.items.get(0);
        assertEquals(DataServer.PHOTO_CAPTIONS[0], first.title);
        assertEquals("http://data-server.example/news/0.html", first.link);
        // Dates are checked after reformatting to "dd MMM yyyy HH:mm" in the default time zone and
        // locale.
        java.text.SimpleDateFormat out = new java.text.SimpleDateFormat("dd MMM yyyy HH:mm");
        assertEquals(out.format(new java.util.Date(1420070400000L)), first.pub_date);
        RssFeedParser.RssFeed oldest = reader.items.get(reader.items.size() - 1);
        // The last item has no description and comes back as an empty string rather than null.
        assertEquals("", oldest.description);
        assertEquals(DataServer.MOVIES[DataServer.MOVIES.length - 1][0], oldest.title);

        final Reader missing = new Reader();
        RssFeedParser.parseRssFeed(RuntimeEnvironment.getApplication(), "http://data-server.example/rss/none.xml",
                new WeakReference<RssFeedParser.RssFeedReader>(missing));
        // A feed URL the server doesn't serve ends in onRssError with this message, and items
        // stays null.
        AppHost.until(() -> missing.error != null);
        assertEquals("Error getting RSS feed", missing.error);
        assertNull(missing.items);
    }
}
