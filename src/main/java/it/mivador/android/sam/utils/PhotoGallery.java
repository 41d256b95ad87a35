/*
 * Fetches an XML photo list over HTTP and hands the parsed photos to a caller-supplied observer.
 * getPhotoGallery stores the observer in a static field and starts an AsyncTask. The task
 * downloads and parses the document on a background thread, returning null on failure. Its
 * onPostExecute then builds one PhotoElement per photo element and calls either onGalleryReady or
 * onGalleryError on the observer, if it is still reachable.
 */
package it.mivador.android.sam.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.androidquery.util.XmlDom;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.SAXException;

public class PhotoGallery {

	/**
	 * Both callbacks come from onPostExecute, so they run on the UI thread. A finished task calls
	 * at most one of them.
	 */
	public interface PhotoGalleryObserver {
		void onGalleryReady(ArrayList<PhotoElement> photos);
		void onGalleryError(String err);
	}
	
	public static class PhotoElement implements Parcelable{
		public String caption;
		public String url_large;
		public String url_small;
		public String url_thumb;
		public PhotoElement(){
			
		}
		/**
		 * Fields must be read in exactly the order writeToParcel writes them; swapping any two
		 * would silently mix up caption and URLs.
		 */
		public PhotoElement(Parcel in) {  
			caption = in.readString();
			url_large = in.readString();
			url_small=  in.readString();
			url_thumb=  in.readString();
		}
		/**
		 * Returns 0 because the element holds only strings and no file descriptors.
		 */
		public int describeContents(){
			return 0;
		}
		public void writeToParcel(Parcel dest, int flags){
			dest.writeString(caption) ;
			dest.writeString(url_large) ;
			dest.writeString(url_small);
			dest.writeString(url_thumb);
		}
		/**
		 * Android's unmarshalling looks up this static CREATOR field by name, so it must stay
		 * public, static and final.
		 */
		public static final Parcelable.Creator<PhotoElement> CREATOR = new Parcelable.Creator<PhotoElement>() {
			public PhotoElement createFromParcel(Parcel in) {  
				return new PhotoElement(in);
			}
			public PhotoElement[] newArray(int size) {  
				return new PhotoElement[size];
			}
		};

	}
	
	private static final String TAG = "PhotoGallery";
	
	/**
	 * Shared by every call. A new call replaces it, so a task still running from an earlier call
	 * reports to the newest observer.
	 */
	private static WeakReference< PhotoGalleryObserver > _photoGalleryObs;
	/**
	 * The WeakReference must not be null, because onPostExecute calls get() on it without a check.
	 * The weak reference lets the observer be garbage collected while the download runs.
	 */
	public static void getPhotoGallery(Context app_context,String xml_url, WeakReference<PhotoGalleryObserver> obs){
		Log.i(TAG,"Getting xml def file...");
		_photoGalleryObs = obs;

		PhotoGallery.AsyncTaskPhotoGallery async_task_PhotoGallery = new AsyncTaskPhotoGallery();
		async_task_PhotoGallery.execute(xml_url);
	}

	
	static class AsyncTaskPhotoGallery extends AsyncTask <String, Void, XmlDom> {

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
	    		Log.d (TAG, "AsyncTaskPhotoGallery URL:" + params[0]);
	    		HttpURLConnection connection = (HttpURLConnection) urlFeed.openConnection();
	            
	            connection.setRequestMethod("GET");
	            connection.setRequestProperty("Accept", "application/xml");
	            // An HTTP error status surfaces here as an IOException, which takes the
	            // null-result path below.
	            InputStream xmlStream = connection.getInputStream();
	            // Parses the whole stream into a DOM; malformed XML raises SAXException.
	            dom = new XmlDom(xmlStream);
	        } catch (MalformedURLException ex) {
	            Log.e (TAG, "Feed MalformedURLException: " + ex.toString());
	            // Null is the only failure signal onPostExecute checks, so every catch branch must
	            // set it.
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
	    		Log.i(TAG,"onPostExecute: parsing photo xml file...");
	    		
	    		ArrayList<PhotoElement> photos = new ArrayList<PhotoElement>();
	    		// Collects every photo element in the document. A child tag missing from an entry
	    		// leaves the matching field null.
	    		List<XmlDom> entries = result.tags("photo");
	    		for (XmlDom entry : entries) {
	    			PhotoElement photo_el = new PhotoElement();
	    			photo_el.caption = entry.text("caption");
	    			photo_el.url_large = entry.text("urlLarge");
	    			photo_el.url_small = entry.text("urlSmall");
	    			photo_el.url_thumb = entry.text("urlThumb");
	    			
	    			photos.add(photo_el);
	    		}

	    		Log.i(TAG,"Found " + photos.size() + " photos");
	    		// If the observer has been collected, the parsed list is dropped without any
	    		// callback.
	    		if (_photoGalleryObs.get() != null)
	    			_photoGalleryObs.get().onGalleryReady(photos);
	        } else {
	    		Log.e(TAG,"onPostExecute: Error getting xml file");
	    		if (_photoGalleryObs.get() != null)
	    			_photoGalleryObs.get().onGalleryError("Error retrieving gallery");
	        }
	    }
	}

}
