/*
 * Retrieves an XML list of movies over HTTP and passes the parsed videos to a weakly held
 * observer. getVideoGallery saves the observer statically and launches an AsyncTask. The task
 * downloads and parses the document in the background, returning null on any caught failure.
 * onPostExecute reads each movie entry through RssFeedParser.trimmedText and reports either the
 * list or an error.
 */
package it.mivador.android.sam.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.androidquery.util.XmlDom;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.SAXException;

public class VideoGallery {

	public interface VideoGalleryObserver {
		void onGalleryReady(ArrayList<VideoElement> videos);
		void onGalleryError(String err);
	}
	
	/**
	 * All fields are non-null after parsing, since each comes from trimmedText. Unlike
	 * PhotoElement, this class is not Parcelable.
	 */
	public static class VideoElement {
		public String caption;
		public String date;
		public String title;
		public String url_thumb;
		public String video_link;
	}
	
	private static final String TAG = "VideoGallery";
	
	/**
	 * One static slot for all calls: a later getVideoGallery call redirects the result of any task
	 * still running to its own observer.
	 */
	private static WeakReference< VideoGalleryObserver > _videoGalleryObs;
	/**
	 * obs itself must be non-null, because onPostExecute calls get() on it directly.
	 */
	public static void getVideoGallery(Context app_context, String xml_url, WeakReference<VideoGalleryObserver> obs){
		Log.i(TAG,"Getting video xml def file...");
		_videoGalleryObs = obs;

		VideoGallery.AsyncTaskVideoGallery async_task_VideoGallery = new AsyncTaskVideoGallery();
		async_task_VideoGallery.execute(xml_url);
	}
	
	/**
	 * Same byte-draining loop as RssFeedParser.readBytes: it keeps writing the len bytes of each
	 * read until read returns -1, and leaves the stream open.
	 */
	protected static byte[] readBytes(InputStream inputStream) throws IOException {
        // this dynamically extends to take the bytes you read
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

        // this is storage overwritten on each iteration with bytes
        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];

        // we need to know how may bytes were read to write them to the byteBuffer
        int len = 0;
        while ((len = inputStream.read(buffer)) != -1) {
            byteBuffer.write(buffer, 0, len);
        }

        // and then we can return your byte array.
        return byteBuffer.toByteArray();
    }
		
	static class AsyncTaskVideoGallery extends AsyncTask <String, Void, XmlDom> {

	    protected void onPreExecute() {
	        super.onPreExecute();
	    }

	    @Override
	    protected XmlDom doInBackground(String... params) {
	    	XmlDom dom;
	        //
	        // Retrieving XML
	        //
	        try {
	        	URL urlFeed = new URL(params[0]);
	    		Log.d (TAG, "AsyncTaskVideoGallery URL:" + params[0]);
	    		HttpURLConnection connection = (HttpURLConnection) urlFeed.openConnection();
	            
	            connection.setRequestMethod("GET");
	            connection.setRequestProperty("Accept", "application/xml");
	            InputStream xmlStream = connection.getInputStream();
	            // Any HTTP error status or SAX parse failure lands in one of the catch branches
	            // below, and the task then returns null.
	            dom = new XmlDom(xmlStream);
	        } catch (MalformedURLException ex) {
	            Log.e (TAG, "Feed MalformedURLException: " + ex.toString());
	            dom = null;
	        } catch (IOException ex) {
	            Log.e (TAG, "Feed open connection IOEx: " + ex.toString());
	            dom = null;
	        } catch (SAXException ex) {
	            Log.e (TAG, "Feed open connection SAXEx: " + ex.toString());
	            dom = null;
	        }
	        return dom;
	    }

	    @Override
	    protected void onPostExecute(XmlDom result) {

	        // A null result means the fetch or parse failed and always leads to onGalleryError.
	        if (result != null){
	    		//
	    		// Parsing XML
	    		//
	    		Log.i(TAG,"onPostExecute: parsing video xml file...");
	    		
	    		ArrayList<VideoElement> videos = new ArrayList<VideoElement>();
	    		// Each movie element anywhere in the document becomes one VideoElement.
	    		List<XmlDom> entries = result.tags("movie");
	    		for (XmlDom entry : entries) {
	    			VideoElement video_el = new VideoElement();
	    			video_el.title = RssFeedParser.trimmedText(entry, "title");
	    			video_el.date = RssFeedParser.trimmedText(entry, "date");
	    			video_el.caption = RssFeedParser.trimmedText(entry, "caption");
	    			// replace rewrites every occurrence, not just the suffix: clip.mov becomes
	    			// clip.mp4, and a.movie.mov becomes a.mp4ie.mp4. A missing videoLink yields
	    			// "", which passes through unchanged.
	    			video_el.video_link = RssFeedParser.trimmedText(entry, "videoLink").replace(".mov", ".mp4"); 
	    			video_el.url_thumb = RssFeedParser.trimmedText(entry, "urlThumb");
	    			
	    			videos.add(video_el);
	    		}
	            
	    		Log.i(TAG,"Found " + videos.size() + " videos");
	    		// If the observer was garbage collected, the list is discarded without a callback.
	    		if (_videoGalleryObs.get() != null)
	    			_videoGalleryObs.get().onGalleryReady(videos);
	        }   else {
	    		Log.e(TAG,"onPostExecute: Error getting xml file ");
	    		if (_videoGalleryObs.get() != null)
	    			_videoGalleryObs.get().onGalleryError("Error retrieving gallery");
	        }
	    }
	}
}
