package com.tortadex.imaxlive;

import android.content.Context;
import android.util.Log;

import java.util.Vector;

/**
 * Connects to the active server: token, profile (with a login when the portal asks for one and
 * the server has credentials), then genres and channels into ChannelManager. The listener always
 * hears setConnecting(false) at the end; StalkerProtocol.getLastError tells how it went.
 */
public class StalkerThread implements Runnable {

	static final String TAG = "StalkerThread";
	static Server activeServer;
	static volatile String auth;

	Context context;
	StalkerThreadListener listener;
	volatile boolean running = true;

	public StalkerThread(Context context, StalkerThreadListener listener) {
		this.context = context;
		this.listener = listener;
	}

	/**
	 * A new server drops the token of the previous one.
	 */
	public static void setServer(Server server) {
		activeServer = server;
		auth = null;
	}

	public static Server getActiveServer() {
		return activeServer;
	}

	public static String getMac() {
		return activeServer.getMac();
	}

	public static String getHost() {
		return activeServer.getHost();
	}

	public static String getAuth() {
		return auth;
	}

	public static void setAuth(String token) {
		auth = token;
	}

	public void stop() {
		running = false;
	}

	@Override
	public void run() {
		try {
			connect();
		} catch (Exception e) {
			Log.d(TAG, "connection failed: " + e);
		} finally {
			listener.setConnecting(false);
		}
	}

	private void connect() {
		String mac = getMac();
		String host = getHost();
		String token = StalkerProtocol.getBearer(mac, host);
		if (!running || token == null) {
			return;
		}
		setAuth(token);
		int status = StalkerProtocol.getProfiles(mac, host, token, context);
		if (status == 2 && activeServer.isCredetialUsed()) {
			if (!StalkerProtocol.doAuth(mac, host, token, activeServer.getUsername(), activeServer.getPassword())) {
				return;
			}
			status = StalkerProtocol.getProfiles(mac, host, token, context);
		}
		if (!running || status != 0) {
			return;
		}
		Vector<Category> categories = StalkerProtocol.getGenres(mac, host, token);
		if (!running || categories == null) {
			return;
		}
		ChannelManager.updateCategories(categories);
		Vector<Channel> channels = StalkerProtocol.getChannels(mac, host, token);
		if (running) {
			ChannelManager.updateChannelList(channels);
		}
	}
}
