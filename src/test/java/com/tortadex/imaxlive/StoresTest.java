/*
 * Tests the stores and the portal client without any activity: ServerDatabase's servers, last
 * channel and per-server channels, the Server registry as shown by ServerListAdapter,
 * StalkerThread's login outcomes and single StalkerProtocol requests against the local stub. setUp
 * calls reset before every test.
 */
package com.tortadex.imaxlive;

import static com.tortadex.imaxlive.AppDriver.*;
import static org.junit.Assert.*;

import android.content.Context;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** ServerDatabase, the Server registry with its list adapter, FavouriteDB and the portal client. */
@RunWith(RobolectricTestRunner.class)
public class StoresTest {

	Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		reset();
	}

	@Test
	public void serverDatabaseKeepsServersCredentialsAndLastChannel() {
		ServerDatabase db = ServerDatabase.createInstance(context);
		// A fresh database holds one server with an empty host, and the Server registry shows the
		// same single entry.
		assertEquals(1, db.getServers().size());
		assertEquals(1, Server.count());
		assertEquals("", Server.getServer(0).getHost());

		// After the update the host and active state come from the arguments; "viewer" with an
		// empty password does not yet count as a credential.
		db.updateServer(1, PORTAL, "00:1A:79:00:00:02", "viewer", "", 1, 1);
		Server s = db.getServers().get(0);
		assertEquals(PORTAL, s.getHost());
		assertTrue(s.isActive());
		assertFalse(s.isCredetialUsed()); // a credential counts only with both parts
		db.updateServer(1, PORTAL, "00:1A:79:00:00:02", "viewer", "secret", 1, 1);
		assertTrue(db.getServers().get(0).isCredetialUsed());

		assertNull(db.getLastPlayedChannel());
		db.setLastPlayedChannel("World News");
		// Only the latest value is kept.
		db.setLastPlayedChannel("City News");
		assertEquals("City News", db.getLastPlayedChannel());

		db.insertChannel(1, "World News");
		db.insertChannel(2, "City News");
		assertEquals("World News", db.getChannels(1).get(0).channel);
		// deleteChannels removes only the given server's channels, so server 2 keeps its one.
		db.deleteChannels(1);
		assertTrue(db.getChannels(1).isEmpty());
		assertEquals(1, db.getChannels(2).size());
	}

	@Test
	public void serverListChecksTheActiveServer() {
		Server.clear();
		Server.addServer(new Server(1, "first.example/c/", "00:1A:79:00:00:01"));
		Server.addServer(new Server(2, "second.example/c/", "00:1A:79:00:00:02"));
		// getServer takes an index, so index 1 is the server with id 2; updateServer changes that
		// server by id, here to a new host.
		Server.updateServer(2, "other.example/c/", "00:1A:79:00:00:03", "", "", false, true);
		StalkerThread.setServer(Server.getServer(1));
		ServerListAdapter adapter = new ServerListAdapter(context);
		ListView parent = new ListView(context);
		View row = adapter.getView(1, null, parent);
		assertEquals("SERVER 2", ((TextView) row.findViewById(R.id.server_text)).getText().toString());
		assertEquals("URL: other.example/c/", ((TextView) row.findViewById(R.id.server_url)).getText().toString());
		// Only the row of the server set on StalkerThread is checked.
		assertTrue(((CheckBox) row.findViewById(R.id.server_check)).isChecked());
		assertFalse(((CheckBox) adapter.getView(0, null, parent).findViewById(R.id.server_check)).isChecked());
	}

	@Test
	public void portalLoginWithCredentialsOnlyWhenAsked() throws Exception {
		Server server = new Server(1, PORTAL, "00:1A:79:00:00:02");
		StalkerThread.setServer(server);
		ChannelManager.clearAll();
		// run is called directly, so the connection completes on the test thread before the
		// assertions.
		new StalkerThread(context, connecting -> { }).run();
		// Without credentials this MAC gets status 2, an error and no channels.
		assertEquals(2, Constants.stalkerProtocolStatus);
		assertNotEquals(0, StalkerProtocol.getLastError());
		assertTrue(ChannelManager.getChannelList().isEmpty());

		server.setCredential("viewer", "wrong");
		server.useCredential(true);
		new StalkerThread(context, connecting -> { }).run();
		// Once credentials are in use, a wrong password gives ERROR_REFUSED.
		assertEquals(StalkerProtocol.ERROR_REFUSED, StalkerProtocol.getLastError());

		server.setCredential("viewer", "secret");
		new StalkerThread(context, connecting -> { }).run();
		assertEquals(0, StalkerProtocol.getLastError());
		assertEquals("4321", StalkerProtocol.getParentPassword());
		// The right password loads the parent password and the six channels.
		assertEquals(6, ChannelManager.getChannelList().size());
	}

	@Test
	public void portalRequestsReportTheirOutcome() {
		String mac = "00:1A:79:00:00:09";
		// Each request leaves its outcome in getLastError: 404 for a missing path, 403 for an
		// unknown token and ERROR_CONNECT for a refused port.
		assertNull(StalkerProtocol.getBearer(mac, "localhost:18089/missing/c/"));
		assertEquals(404, StalkerProtocol.getLastError());
		assertEquals("", StalkerProtocol.createTmpUrl(mac, PORTAL, "unknown", "http://localhost/ch/2_"));
		assertEquals(403, StalkerProtocol.getLastError());
		assertNull(StalkerProtocol.getBearer(mac, "localhost:1/c/"));
		assertEquals(StalkerProtocol.ERROR_CONNECT, StalkerProtocol.getLastError());

		String token = StalkerProtocol.getBearer(mac, "localhost:18089/stalker_portal/c/");
		// An address given without a scheme is reached over http, and that scheme is recorded.
		assertEquals("http", StalkerProtocol.getPortalScheme());
		assertTrue(StalkerProtocol.createTmpUrl(mac, PORTAL, token, "http://localhost/ch/4_").startsWith("http://localhost:18089/live/4.ts?token="));
		StalkerProtocol.getAccountInfo(mac, PORTAL, token);
		// The subscription expiry is kept as the portal's raw value, while the device expiry is
		// stored already formatted.
		assertEquals("1735732800", Constants.subExpiryDate);
		assertEquals("31 December 2027", Constants.deviceExpiryDate);
		assertEquals(0, StalkerProtocol.getLastError());
	}

	@Test
	public void serialIsHexMd5AndSchemeComesFromTheAddress() {
		// The serial for "abc" is upper-case hex, 13 characters long.
		assertEquals("900150983CD24", StalkerProtocol.generateSerial("abc"));
		assertNull(StalkerProtocol.getBearer("00:1A:79:00:00:09", "https://localhost:1/portal/c/"));
		// An https address sets the scheme to https, even though the request itself fails.
		assertEquals("https", StalkerProtocol.getPortalScheme());
	}
}
