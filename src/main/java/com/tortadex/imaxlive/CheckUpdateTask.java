/*
 * Runs Launcher.resolve, then requests Constants.updateScriptUrl with the software version added
 * as a last path segment. It reads at most 10000 bytes of the reply and parses them into a
 * SoftwareUpdate, or returns null if any step throws.
 */
package com.tortadex.imaxlive;

import android.os.AsyncTask;

import java.net.HttpURLConnection;
import java.net.URL;

public class CheckUpdateTask extends AsyncTask {

	public static String TAG = "CheckUpdateTask";
	
	@Override
	protected Object doInBackground(Object... arg0) {
		return getUpdate();
	}
	
	
	public Object getUpdate() {
		HttpURLConnection connection = null;
		try{
		
		Launcher.resolve();
		
		// For example, version 12 requests updateScriptUrl followed by "/12".
		URL tmpUrl = new URL(Constants.updateScriptUrl + "/" + Constants.softwareVersion);
		connection = (HttpURLConnection) tmpUrl.openConnection();
		// 5 seconds timeout to connect
		connection.setConnectTimeout(5000);
		connection.connect();

		byte[] buffer = new byte[10000];
		int pos = 0;
		int read = 0;
		// Stops at end of stream or when the 10000-byte buffer is full; any longer reply is cut
		// off.
		while ((read = connection.getInputStream().read(buffer, pos, buffer.length - pos)) > 0) {
			pos += read;
		}

		String jsonStr = new String(buffer);

		SoftwareUpdate su = SoftwareUpdate.fromJSON(jsonStr);
		
		return su;
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		finally {
			// Releases the connection, also when the connect or a read failed.
			if (connection != null) connection.disconnect();
		}
		// Reached only when an exception was caught above.
		return null;
	}
}
