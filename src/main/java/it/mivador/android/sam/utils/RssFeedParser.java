/*
 * Downloads an RSS document over HTTP and delivers its items to a weakly referenced reader.
 * parseRssFeed stores the reader in a static field and starts an AsyncTask. That task fetches and
 * parses the XML off the UI thread, then turns each item into an RssFeed with trimmed text and a
 * reformatted publication date in onPostExecute. trimmedText is also used by VideoGallery to read
 * entry fields.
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
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.xml.sax.SAXException;

public class RssFeedParser {

	/**
	 * Every field is non-null, because each is filled through trimmedText. pub_date holds the
	 * reformatted date, or the raw trimmed text when that text does not parse.
	 */
	public static class RssFeed {
		public String title;
		public String description;
		public String link;
		public String pub_date;
		
	}
	public interface RssFeedReader {
		void onRssParsed(ArrayList<RssFeed> rss_feed);
		void onRssError(String err);
	}
	
	private static final String TAG = "RssFeedParser";
	
	/**
	 * Static and shared across calls; each parseRssFeed call overwrites it, so results from an
	 * earlier pending task go to the latest reader.
	 */
	private static WeakReference< RssFeedReader > _rssReader;
	public static void parseRssFeed(Context app_context, String url, WeakReference<RssFeedReader> reader){

		_rssReader = reader;

		RssFeedParser.AsyncTaskRssFeedParser async_task_Rss = new AsyncTaskRssFeedParser();
		async_task_Rss.execute(url);
	}
	
	/**
	 * Reads until read returns -1, copying only the len bytes actually filled each time. For
	 * example, a 2500-byte stream takes at least three reads of at most 1024 bytes each. The
	 * stream is left open for the caller.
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
		
	static class AsyncTaskRssFeedParser extends AsyncTask <String, Void, XmlDom> {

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
	    		Log.d (TAG, "AsyncTaskRssFeedParser URL:" + params[0]);
	    		HttpURLConnection connection = (HttpURLConnection) urlFeed.openConnection();
	            
	            connection.setRequestMethod("GET");
	            connection.setRequestProperty("Accept", "application/xml");
	            InputStream xmlStream = connection.getInputStream();
	            // An HTTP error status or unreadable stream ends up in the IOException branch;
	            // either way the method returns null.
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
	        if (result != null){
	    		//
	    		// Parsing XML
	    		//
	    		Log.i(TAG,"onPostExecute: parsing xml file...");
	    		// English locale is fixed so day and month names parse whatever the device
	    		// language. Z accepts a numeric offset such as +0100.
	    		DateFormat dateFormatterRssPubDate = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
	    	    // Uses the device's default locale and time zone, so the shown time is the parsed
	    	    // instant converted to local time.
	    	    SimpleDateFormat outFormat = new SimpleDateFormat("dd MMM yyyy HH:mm");
	    	    

	    		ArrayList<RssFeed> feeds = new ArrayList<RssFeed>();
	    		// Takes every item element in the document, in document order.
	    		List<XmlDom> entries = result.tags("item");
	    		for (XmlDom entry : entries) {
	    			RssFeed feed = new RssFeed();
	    			feed.title = trimmedText(entry, "title");
	    			feed.description = trimmedText(entry, "description");
	    			feed.link = trimmedText(entry, "link");
	    			feed.pub_date = trimmedText(entry, "pubDate");
	    			// Parsing an empty or non-standard pubDate throws. The catch keeps the trimmed
	    			// raw text, so one bad date never drops the item.
	    			try {
	    				feed.pub_date = outFormat.format(dateFormatterRssPubDate.parse(feed.pub_date));
	    			} catch (Exception ex) {
	    				Log.i(TAG,"parseRssFeed ex: " + ex.toString());
	    			}
	    			feeds.add(feed);
	    		}
	            
	    		Log.i(TAG,"Found " + feeds.size() + " items");
	    		// The reader may have been collected since the call; then the list is discarded
	    		// without any callback.
	    		if (_rssReader.get() != null) {
                    Log.i(TAG,"Calling onRssParsed ");
	    			_rssReader.get().onRssParsed(feeds);
                }
	        }   else {
	    		Log.e(TAG,"onPostExecute: Error getting xml file ");
	    		if (_rssReader.get() != null)
	    			_rssReader.get().onRssError("Error getting RSS feed");
	        }
	    }
	}

	/** The trimmed text of the entry's child element, or "" when the entry has no such element. */
	static String trimmedText(XmlDom entry, String tag) {
		// XmlDom.text returns null when the child is absent. Mapping it to "" lets callers chain
		// string methods without null checks.
		String text = entry.text(tag);
		return text == null ? "" : text.trim();
	}
}
