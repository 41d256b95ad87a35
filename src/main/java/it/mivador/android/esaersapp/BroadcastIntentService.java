package it.mivador.android.esaersapp;

import android.content.Intent;

import java.util.ArrayList;

/**
 * Reads the text lines at the "url" extra like HttpIntentService, and answers by a broadcast
 * (action http.intent.action.MESSAGE_PROCESSED, category DEFAULT) with the extras "result" and
 * "read_lines_l".
 */
public class BroadcastIntentService extends HttpIntentService {
	public static final String ACTION_RESP = "http.intent.action.MESSAGE_PROCESSED";

	public BroadcastIntentService() {
		super("BroadcastIntentService");
	}

	@Override
	protected void reply(Intent request, int result, ArrayList<String> read_lines_l) {
		Intent broadcast = new Intent(ACTION_RESP);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.setPackage(getPackageName());
		broadcast.putExtra("result", result);
		broadcast.putStringArrayListExtra("read_lines_l", read_lines_l);
		sendBroadcast(broadcast);
	}
}
