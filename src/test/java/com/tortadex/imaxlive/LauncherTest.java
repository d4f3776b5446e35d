/*
 * Runs Launcher through its start-up outcomes: a refused device report, a normal connection ending
 * in the channel list, a fallback portal address, no network, an inactive account and repeated
 * connection failures. Launcher hands the portal page to WebViewActivity and waits for its result.
 * The tests play the host's part, either by building that activity or by answering it through
 * receiveResult. Setting count to 5 skips the device report, and connectAs goes further by calling
 * onConnecting and the timer itself.
 */
package com.tortadex.imaxlive;

import static com.tortadex.imaxlive.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

	@Before
	public void setUp() throws Exception {
		reset();
	}

	@Test
	public void refusedDeviceReportOpensAccountExpiredScreen() throws Exception {
		Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
		String mac = NetworkUtility.getMacAddresses(launcher)[0];
		// Shown at start, built from the first MAC the device reports.
		assertEquals("APP ID " + mac, ((TextView) launcher.findViewById(R.id.user_mac_id)).getText().toString());

		runUntil(launcher::isFinishing, 15000);
		// When the device report is refused, Launcher finishes, starts the expiry screen and does
		// not store "yes" under "accepted".
		assertNotNull(started(launcher, AccountExpireNewActivity.class));
		assertNotEquals("yes", launcher.getSharedPreferences("Preferences", Context.MODE_PRIVATE).getString("accepted", ""));
	}

	@Test
	public void connectionOpensChannelList() throws Exception {
		Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
		launcher.count = 5; // past the device report of tick 1
		Intent[] web = new Intent[1];
		runUntil(() -> (web[0] = started(launcher, WebViewActivity.class)) != null, 15000);
		assertEquals(PORTAL, web[0].getStringExtra("portalUrl"));

		WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, web[0]).setup().get();
		// Reporting the page as finished is enough for WebViewActivity to finish; its result code
		// is then passed back to Launcher by hand.
		shadowOf(page.webView).getWebViewClient().onPageFinished(page.webView, PORTAL);
		assertTrue(page.isFinishing());
		shadowOf(launcher).receiveResult(web[0], shadowOf(page).getResultCode(), null);

		runUntil(launcher::isFinishing, 15000);
		Intent list = started(launcher, ChannelListActivity.class);
		assertEquals("", list.getStringExtra("lastPlay"));
		assertEquals(0, StalkerProtocol.getLastError());
		// Four named categories; ChannelListTest shows them after ALL, FAVOURITES and LOCKED,
		// which gives its seven rows.
		assertEquals(4, ChannelManager.getCategoriesString().size());
		assertEquals("ALL", ChannelManager.getAllCategory().getTitle());
		assertEquals(6, ChannelManager.getChannelList().size());
	}

	@Test
	public void portalAddressComesFromSecondSourceWhenFirstFails() throws Exception {
		// Resolves the first source's address so it can be saved and restored after being replaced
		// below.
		Launcher.resolve();
		String first = Constants.getServerName;
		// Port 1 on localhost refuses connections, so the first source fails and the address has
		// to come from the second.
		Constants.getServerName = "http://localhost:1/";
		// Cleared so the assertion below can pass only if the launcher sets the address again.
		Constants.connectedServerName = "";
		try {
			Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
			launcher.count = 5;
			runUntil(() -> started(launcher, WebViewActivity.class) != null, 15000);
			assertEquals(PORTAL, Constants.connectedServerName);
		} finally {
			// Constants is static, so the first source is restored for the tests that follow.
			Constants.getServerName = first;
		}
	}

	@Test
	public void noConnectionOpensWifiScreenUntilOnline() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, Launcher finishes during setup and starts WifiActivity instead.
		shadowOf(cm).setActiveNetworkInfo(null);
		Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
		assertTrue(launcher.isFinishing());
		ActivityController<WifiActivity> wifi = Robolectric.buildActivity(WifiActivity.class, started(launcher, WifiActivity.class)).setup();
		assertFalse(wifi.get().isFinishing());

		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// The connectivity check runs again on resume, so a pause and resume after the network
		// comes up sends the user back to Launcher.
		wifi.pause().resume();
		assertTrue(wifi.get().isFinishing());
		assertNotNull(started(wifi.get(), Launcher.class));
	}

	@Test
	public void helpButtonShowsContactNote() throws Exception {
		Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
		launcher.count = 5;
		launcher.helpButtonClicked(null);
		assertTrue(texts(dialog()).contains("For help write to"));
	}

	/** Drives the connection and the timer's outcome directly, past the device report. */
	private Launcher connectAs(String mac) throws Exception {
		Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
		launcher.count = 5;
		// Set here because calling onConnecting directly skips the address lookup.
		Constants.connectedServerName = PORTAL;
		launcher.onConnecting(new Server(1, PORTAL, mac));
		// Answers the page step with RESULT_OK straight away, without building WebViewActivity.
		shadowOf(launcher).receiveResult(started(launcher, WebViewActivity.class), Activity.RESULT_OK, null);
		until(() -> !launcher.isConnecting, 10000);
		// The timer is run by hand once the connection has ended, instead of waiting for it to
		// fire.
		launcher.timer.run();
		return launcher;
	}

	@Test
	public void inactiveAccountShowsDialogWithoutRetry() throws Exception {
		Launcher launcher = connectAs("00:1A:79:00:00:01");
		// Status 1 with a non-zero error is the inactive-account case: a dialog is shown, no toast
		// appears and Launcher stays open.
		assertEquals(1, Constants.stalkerProtocolStatus);
		assertNotEquals(0, StalkerProtocol.getLastError());
		Dialog d = dialog();
		assertTrue(texts(d).contains("Your account is inactive"));
		assertFalse(launcher.isFinishing());
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void failedConnectionRetriesThreeTimesThenConnectAgainFetchesAddressAnew() throws Exception {
		String dead = "http://localhost:18089/missing/c/";
		Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
		launcher.count = 5;
		Intent[] web = new Intent[1];
		runUntil(() -> (web[0] = started(launcher, WebViewActivity.class)) != null, 15000);
		// the portal is gone once its address has been looked up
		Constants.connectedServerName = dead;
		// The thread's server is swapped as well, so every later attempt goes to the missing path.
		StalkerThread.setServer(new Server(1, dead, "00:1A:79:00:00:09"));
		int[] attempts = {0};
		// Each pass answers the latest WebViewActivity with RESULT_OK, counts it as an attempt and
		// picks up the next one; the loop stops once any dialog appears.
		runUntil(() -> {
			if (web[0] != null) {
				attempts[0]++;
				shadowOf(launcher).receiveResult(web[0], Activity.RESULT_OK, null);
			}
			web[0] = started(launcher, WebViewActivity.class);
			return ShadowDialog.getLatestDialog() != null;
		}, 30000);
		// Four attempts means the first connection plus three retries, each ending with 404 from
		// the missing path.
		assertEquals(4, attempts[0]);
		assertEquals(404, StalkerProtocol.getLastError());
		AlertDialog error = (AlertDialog) dialog();
		assertTrue(texts(error).contains("Connect Again"));

		// The negative button is Connect Again: it returns to the never-connected state, looks the
		// address up anew and starts another page.
		error.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		until(() -> launcher.neverConnected, 10000);
		assertEquals(PORTAL, Constants.connectedServerName);
		runUntil(() -> started(launcher, WebViewActivity.class) != null, 10000);
	}
}
