/*
 * Asks Constants.indivisualUpdateURL whether an update exists for this device, sending the
 * software version and the device's first MAC address as query parameters. It reads at most 10000
 * bytes of the reply and parses them into a SoftwareUpdate, or returns null if any step throws.
 */
package com.tortadex.imaxlive;

import android.os.AsyncTask;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;

public class CheckIndivisualUpdateTask extends AsyncTask {

	public static String TAG = "CheckIndivisualUpdate";
	
	@Override
	protected Object doInBackground(Object... arg0) {
		return getUpdate();
	}
	
	
	public Object getUpdate() {
		HttpURLConnection connection = null;
		try{
		// A device with several interfaces reports its first address.
		String macAddr = NetworkUtility.getMacAddresses(Launcher.getInstance())[0];
		String url = Constants.indivisualUpdateURL+"?ver="+Constants.softwareVersion+"&macid="+macAddr;
		
		Log.d(TAG, url);
		URL tmpUrl = new URL(url);
		connection = (HttpURLConnection) tmpUrl.openConnection();
		// 5 seconds timeout to connect
		connection.setConnectTimeout(5000);
		connection.connect();

		byte[] buffer = new byte[10000];
		int pos = 0;
		int read = 0;
		// Reads until the stream ends or the 10000-byte buffer is full, at which point a read of
		// length 0 returns 0; a longer reply is cut off there.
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
		// Reached only after an exception, so the caller receives null instead of an update.
		return null;
	}
}
