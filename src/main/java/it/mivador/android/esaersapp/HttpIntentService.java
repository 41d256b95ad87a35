/*
 * Downloads a text resource on the IntentService worker thread and hands its lines back.
 * onHandleIntent opens the "url" extra, keeps every line of a 200 response, maps the outcome to
 * one of three result codes and then calls reply, which a subclass can override to answer another
 * way.
 */
package it.mivador.android.esaersapp;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

/**
 * Reads the text lines at the "url" extra and answers through the "pending_result" PendingIntent:
 * result 0 with the lines in "read_lines_l", 1 for a malformed URL, 2 when the download fails.
 */
public class HttpIntentService extends IntentService {
	private static final String TAG = "HttpIntentService";
	public static final int RESULT_OK = 0;
	public static final int RESULT_INVALID_URL = 1;
	public static final int RESULT_ERROR = 2;

	public HttpIntentService() {
		super(TAG);
	}

	protected HttpIntentService(String name) {
		super(name);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		ArrayList<String> read_lines_l = new ArrayList<String>();
		int result;
		try {
			// A URL that cannot be parsed throws MalformedURLException, caught below as
			// RESULT_INVALID_URL; connection and read failures are IOExceptions and give
			// RESULT_ERROR.
			HttpURLConnection connection = (HttpURLConnection) new URL(intent.getStringExtra("url")).openConnection();
			try {
				// Any status but 200, 404 for example, is turned into an IOException before any
				// line is read, so it ends as RESULT_ERROR with an empty list.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
					throw new IOException("HTTP " + connection.getResponseCode());
				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
				for (String line = reader.readLine(); line != null; line = reader.readLine())
					read_lines_l.add(line);
				reader.close();
				result = RESULT_OK;
			} finally {
				// Runs on success and on a caught failure alike, so the connection is released
				// before the reply is sent.
				connection.disconnect();
			}
		} catch (MalformedURLException e) {
			Log.e(TAG, "Invalid url: " + e);
			result = RESULT_INVALID_URL;
		} catch (IOException e) {
			Log.e(TAG, "Download error: " + e);
			result = RESULT_ERROR;
		}
		// Reached after success and after either caught failure, so the requester gets an answer
		// in both cases.
		reply(intent, result, read_lines_l);
	}

	protected void reply(Intent request, int result, ArrayList<String> read_lines_l) {
		PendingIntent pending_result = request.getParcelableExtra("pending_result");
		try {
			// The result code travels as the PendingIntent's code and the lines as the
			// "read_lines_l" extra of the fill-in intent.
			pending_result.send(this, result, new Intent().putStringArrayListExtra("read_lines_l", read_lines_l));
		} catch (PendingIntent.CanceledException e) {
			Log.e(TAG, "Reply cancelled: " + e);
		}
	}
}
