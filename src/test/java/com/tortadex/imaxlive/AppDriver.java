package com.tortadex.imaxlive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/**
 * Does the host's part for the tests and the start: runs the main looper while background work
 * goes on, starts the activities the app asks for and reads what a screen shows.
 */
class AppDriver {

	static final String PORTAL = "http://localhost:18089/stalker_portal/c/";

	/** Runs the main looper's due work, its clock standing, until the condition holds. */
	static void until(Callable<Boolean> condition, long ms) throws Exception {
		wait(condition, ms, 0);
	}

	/** Runs the main looper until the condition holds, its clock five times as fast as real time. */
	static void runUntil(Callable<Boolean> condition, long ms) throws Exception {
		wait(condition, ms, 100);
	}

	private static void wait(Callable<Boolean> condition, long ms, long step) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
			if (condition.call()) return;
			Thread.sleep(20);
		}
		fail("timed out");
	}

	/** Fresh stores for each test, and the stub server. */
	static void reset() throws Exception {
		StubServer.start();
		ServerDatabase.instance = null;
		ChannelListActivity.fav = null;
		ChannelsPlayer.fav = null;
		TvVlcPlayerActivity.fav = null;
	}

	/** The dialog shown last, once it shows; progress dialogs are passed over. */
	static Dialog dialog() throws Exception {
		until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& !(ShadowDialog.getLatestDialog() instanceof ProgressDialog), 10000);
		return ShadowDialog.getLatestDialog();
	}

	/** The activity of the given class that from started, skipping others it started before. */
	static Intent started(Activity from, Class<?> type) {
		for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; ) {
			if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) return i;
		}
		return null;
	}

	/** Lets the main looper's clock run along with real time for ms milliseconds. */
	static void runFor(long ms) throws Exception {
		for (long t = 0; t < ms; t += 50) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	/**
	 * Connects to the stub portal as Launcher.onConnecting and its StalkerClient do, and waits
	 * until the connection has ended.
	 */
	static Server connect(Context context, String mac) throws Exception {
		Launcher.resolve();
		Constants.connectedServerName = PORTAL;
		Server server = new Server(1, PORTAL, mac);
		server.setActive(true);
		StalkerThread.setServer(server);
		ChannelManager.clearAll();
		Channel.clear();
		final boolean[] done = {false};
		new StalkerClient(context, new StalkerThreadListener() {
			public void setConnecting(boolean connecting) {
				done[0] = !connecting;
			}
		}).start();
		until(() -> done[0], 10000);
		return server;
	}

	/** Builds the activity that from started last, checking its class. */
	static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no activity started", intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The texts a screen or dialog shows, one per line, with list rows. */
	static String texts(View view) {
		StringBuilder sb = new StringBuilder();
		collect(view, sb);
		return sb.toString();
	}

	static String texts(Dialog dialog) {
		return texts(dialog.getWindow().getDecorView());
	}

	private static void collect(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			sb.append(((TextView) v).getText()).append('\n');
		}
		if (v instanceof AdapterView && ((AdapterView<?>) v).getAdapter() != null) {
			Adapter a = ((AdapterView<?>) v).getAdapter();
			for (int i = 0; i < a.getCount(); i++) sb.append("  - ").append(a.getItem(i)).append('\n');
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
		}
	}
}
