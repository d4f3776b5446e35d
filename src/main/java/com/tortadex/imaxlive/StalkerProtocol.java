package com.tortadex.imaxlive;

import android.content.Context;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Client of the Stalker middleware portal. The portal address may come with or without a scheme
 * and ends in the web client's "/c/"; the API is server/load.php under the path before it. Every
 * request records its outcome, which getLastError returns.
 */
public class StalkerProtocol {

	static final String TAG = "StalkerProtocol";
	static final String USER_AGENT = "Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 (KHTML, like Gecko) MAG200 stbapp ver: 4 rev: 874 Mobile Safari/533.3";
	static final String X_USER_AGENT = "Model: MAG250; Link: Ethernet";
	/** The portal could not be reached or its answer could not be read. */
	static final int ERROR_CONNECT = -1;
	/** The portal answered but refused the account or the login. */
	static final int ERROR_REFUSED = -2;

	static volatile int lastError = 0;
	static String portalScheme = "http";
	static String parentPassword = "";

	public static int getLastError() {
		return lastError;
	}

	public static String getPortalScheme() {
		return portalScheme;
	}

	public static String getParentPassword() {
		return parentPassword;
	}

	/**
	 * Upper-case hex MD5 of the text, first 13 characters.
	 */
	public static String generateSerial(String text) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
				sb.append(String.format("%02X", b));
			}
			return sb.substring(0, 13);
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Scheme, host and API path of a portal address: "tv.example:8080/stalker_portal/c/" gives
	 * http, tv.example:8080 and /stalker_portal.
	 */
	static String[] splitAddress(String address) {
		String scheme = "http";
		int i = address.indexOf("://");
		if (i > 0) {
			scheme = address.substring(0, i);
			address = address.substring(i + 3);
		}
		int slash = address.indexOf('/');
		String host = slash < 0 ? address : address.substring(0, slash);
		String path = slash < 0 ? "" : address.substring(slash);
		int c = path.indexOf("/c/");
		if (c >= 0) {
			path = path.substring(0, c);
		} else if (path.endsWith("/")) {
			path = path.substring(0, path.length() - 1);
		}
		return new String[] {scheme, host, path};
	}

	/**
	 * One load.php call; returns the answer's "js" value, or null with lastError set.
	 */
	static Object request(String mac, String address, String token, String query) {
		String[] portal = splitAddress(address);
		portalScheme = portal[0];
		try {
			URL url = new URL(portal[0] + "://" + portal[1] + portal[2] + "/server/load.php?" + query + "&JsHttpRequest=1-xml");
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setConnectTimeout(5000);
			con.setReadTimeout(10000);
			con.setRequestProperty("User-Agent", USER_AGENT);
			con.setRequestProperty("X-User-Agent", X_USER_AGENT);
			con.setRequestProperty("Cookie", "mac=" + URLEncoder.encode(mac, "UTF-8") + "; stb_lang=en");
			if (token != null) {
				con.setRequestProperty("Authorization", "Bearer " + token);
			}
			int code = con.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				con.disconnect();
				lastError = code;
				return null;
			}
			Object js = new JSONObject(JSONParser.readBody(con)).get("js");
			lastError = 0;
			return js;
		} catch (Exception e) {
			Log.d(TAG, "request failed: " + e);
			lastError = ERROR_CONNECT;
			return null;
		}
	}

	static String enc(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (Exception e) {
			return value;
		}
	}

	/**
	 * Handshake: returns the token for later requests, or null.
	 */
	public static String getBearer(String mac, String host) {
		Object js = request(mac, host, null, "type=stb&action=handshake&token=&prehash=0");
		if (js instanceof JSONObject && ((JSONObject) js).has("token")) {
			return ((JSONObject) js).optString("token");
		}
		if (js != null) lastError = ERROR_CONNECT;
		return null;
	}

	/**
	 * Returns the profile status, 0 ok, 1 account inactive, 2 login needed, or -1 when the request
	 * failed; keeps the parent password and records the status in Constants.
	 */
	public static int getProfiles(String mac, String host, String token, Context context) {
		Object js = request(mac, host, token, "type=stb&action=get_profile&hd=1&stb_type=MAG250&sn="
				+ generateSerial(mac.replace(":", "%3A")) + "&ver=" + enc(Constants.softwareVersion));
		int status = -1;
		if (js instanceof JSONObject) {
			JSONObject profile = (JSONObject) js;
			status = profile.optInt("status", 0);
			parentPassword = profile.optString("parent_password", parentPassword);
			if (status != 0) lastError = ERROR_REFUSED;
		} else if (js != null) {
			lastError = ERROR_CONNECT;
		}
		Constants.stalkerProtocolStatus = status;
		return status;
	}

	public static boolean doAuth(String mac, String host, String token, String login, String password) {
		Object js = request(mac, host, token, "type=stb&action=do_auth&login=" + enc(login) + "&password=" + enc(password));
		if (Boolean.TRUE.equals(js)) {
			return true;
		}
		if (js != null) lastError = ERROR_REFUSED;
		return false;
	}

	public static Vector<Category> getGenres(String mac, String host, String token) {
		Object js = request(mac, host, token, "type=itv&action=get_genres");
		if (!(js instanceof JSONArray)) {
			if (js != null) lastError = ERROR_CONNECT;
			return null;
		}
		Vector<Category> categories = new Vector<Category>();
		JSONArray genres = (JSONArray) js;
		for (int i = 0; i < genres.length(); i++) {
			Category cat = Category.fromJSON(genres.optJSONObject(i));
			if (cat != null) categories.add(cat);
		}
		return categories;
	}

	public static Vector<Channel> getChannels(String mac, String host, String token) {
		Object js = request(mac, host, token, "type=itv&action=get_all_channels");
		JSONArray data = js instanceof JSONObject ? ((JSONObject) js).optJSONArray("data") : null;
		if (data == null) {
			if (js != null) lastError = ERROR_CONNECT;
			return null;
		}
		String[] portal = splitAddress(host);
		Vector<Channel> channels = new Vector<Channel>();
		for (int i = 0; i < data.length(); i++) {
			channels.add(Channel.fromJSON(data.optJSONObject(i), portal[1], portal[2]));
		}
		return channels;
	}

	/**
	 * create_link: returns the playable address, the answer's cmd after its first space, or "".
	 */
	public static String createTmpUrl(String mac, String host, String token, String cmd) {
		Object js = request(mac, host, token, "type=itv&action=create_link&cmd=" + enc(cmd) + "&forced_storage=undefined&disable_ad=0");
		if (!(js instanceof JSONObject) || !((JSONObject) js).has("cmd")) {
			if (js != null) lastError = ERROR_CONNECT;
			return "";
		}
		String link = ((JSONObject) js).optString("cmd");
		int sp = link.indexOf(' ');
		return sp >= 0 ? link.substring(sp + 1) : link;
	}

	/**
	 * Sets Constants.subExpiryDate (registration date, Unix seconds) and deviceExpiryDate.
	 */
	public static void getAccountInfo(String mac, String host, String token) {
		Object js = request(mac, host, token, "type=account_info&action=get_main_info");
		JSONObject info = js instanceof JSONObject ? (JSONObject) js : new JSONObject();
		Constants.subExpiryDate = info.optString("created", "No Info Available!");
		Constants.deviceExpiryDate = info.optString("end_date", "No Info Available!");
	}
}
