/*
 * Robolectric tests of AccountExpireNewActivity running against the stub server. Each test starts
 * with reset and Launcher.resolve, so the stores are fresh and the endpoint constants hold their
 * usable form. The tests then click the screen's buttons and check the result in a dialog, a
 * toast, a field error or the stub server's recorded registrations.
 */
package com.tortadex.imaxlive;

import static com.tortadex.imaxlive.AppDriver.*;
import static org.junit.Assert.*;

import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** The screen Launcher opens when the device report is refused. */
@RunWith(RobolectricTestRunner.class)
public class AccountExpireTest {

	AccountExpireNewActivity screen;
	EditText email;

	@Before
	public void setUp() throws Exception {
		reset();
		// This must run before the screen sends anything, because the registration request reads
		// Constants.sendUserEmailUrl.
		Launcher.resolve();
		screen = Robolectric.buildActivity(AccountExpireNewActivity.class).setup().get();
		email = (EditText) screen.findViewById(R.id.user_email);
	}

	@Test
	public void registersEmailWithThisDevice() throws Exception {
		String mac = NetworkUtility.getMacAddresses(screen)[0];
		assertEquals("APP ID: " + mac, ((TextView) screen.findViewById(R.id.mac_id)).getText().toString());
		// Counting the registrations first lets the test pick out the one this click adds,
		// whatever earlier tests stored.
		int before = StubServer.start().registrations.size();
		email.setText("viewer@example.com");
		screen.findViewById(R.id.reg_button).performClick();
		// dialog() waits until the reply dialog shows, so the lookups below see the stored entry.
		assertTrue(texts(dialog()).contains("We have received your email address."));
		assertEquals(mac, StubServer.start().registrations.get(before).get("macid"));
		assertEquals("FreeBasic", StubServer.start().registrations.get(before).get("plan"));
	}

	@Test
	public void emptyOrMalformedEmailIsNotSent() {
		screen.findViewById(R.id.reg_button).performClick();
		assertEquals("Email is required!", email.getError().toString());
		// Together these cover three refusals: an empty field, a domain without a dot, and a
		// leading space.
		email.setText("viewer@mail");
		screen.findViewById(R.id.reg_button).performClick();
		assertEquals("Email address is not valid", email.getError().toString());
		email.setText(" viewer@example.com");
		screen.findViewById(R.id.reg_button).performClick();
		assertEquals("Email address is not valid", email.getError().toString());
	}

	@Test
	public void unansweredRegistrationShowsToast() throws Exception {
		String url = Constants.sendUserEmailUrl;
		// Nothing is expected to listen on port 1, so the request fails and the not-responding
		// toast should follow. The finally block restores the address for the other tests.
		Constants.sendUserEmailUrl = "http://localhost:1/";
		try {
			email.setText("viewer@example.com");
			screen.findViewById(R.id.reg_button).performClick();
			// until keeps the main looper running, so the toast posted after the background
			// failure can appear.
			until(() -> ShadowToast.getLatestToast() != null, 10000);
			assertEquals("Sorry, server is not responding at this time. Please try later", ShadowToast.getTextOfLatestToast());
		} finally {
			Constants.sendUserEmailUrl = url;
		}
	}

	@Test
	public void helpButtonShowsContactNote() throws Exception {
		screen.findViewById(R.id.help_button).performClick();
		assertTrue(texts(dialog()).contains("For help write to"));
	}
}
