package com.tortadex.imaxlive;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONObject;

/**
 * Sends a form request and parses the JSON object it answers with.
 */
public class JSONParser {

	static final String TAG = "JSONParser";

	/**
	 * POST sends params as a URL-encoded form, GET as the query string. Returns null when the
	 * request or the parse fails.
	 */
	public JSONObject makeHttpRequest(String url, String method, Map<String, String> params) {
		try {
			StringBuilder form = new StringBuilder();
			for (Map.Entry<String, String> p : params.entrySet()) {
				if (form.length() > 0) form.append('&');
				form.append(URLEncoder.encode(p.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(p.getValue(), "UTF-8"));
			}
			boolean post = method.equalsIgnoreCase("POST");
			if (!post && form.length() > 0) {
				url += (url.contains("?") ? "&" : "?") + form;
			}
			HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
			con.setConnectTimeout(5000);
			con.setReadTimeout(10000);
			con.setRequestMethod(post ? "POST" : "GET");
			if (post) {
				con.setDoOutput(true);
				con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream os = con.getOutputStream();
				os.write(form.toString().getBytes("UTF-8"));
				os.close();
			}
			return new JSONObject(readBody(con));
		} catch (Exception e) {
			Log.d(TAG, "request failed: " + e);
			return null;
		}
	}

	/**
	 * Reads the whole answer as UTF-8 and closes the connection.
	 */
	static String readBody(HttpURLConnection con) throws IOException {
		InputStream is = con.getInputStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = is.read(buf)) > 0) {
			body.write(buf, 0, n);
		}
		is.close();
		con.disconnect();
		return body.toString("UTF-8");
	}
}
