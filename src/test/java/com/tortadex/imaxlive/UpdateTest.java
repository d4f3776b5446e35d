package com.tortadex.imaxlive;

import static com.tortadex.imaxlive.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

	@Before
	public void setUp() throws Exception {
		reset();
		Launcher.resolve();
		Constants.softwareVersion = "1.0";
	}

	@Test
	public void updateScreenDownloadsAndRefusesApkNotSignedLikeThisApp() throws Exception {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		new SoftwareUpdate().showUpdate(host);
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		MyForceUpdateActivity screen = Robolectric.buildActivity(MyForceUpdateActivity.class,
				shadowOf(host).getNextStartedActivity()).setup().get();

		until(() -> ShadowToast.getLatestToast() != null, 10000);
		assertEquals("Error: Try Again", ShadowToast.getTextOfLatestToast());
		assertEquals("Finishing... ", shadowOf(screen.bar).getMessage().toString()); // the file came in whole
		assertEquals("Error: Try Again", ((TextView) screen.findViewById(R.id.update_status)).getText().toString());
		assertFalse(new File(screen.getCacheDir(), "app.apk").exists());
		assertNull(shadowOf(screen).getNextStartedActivity());
	}

	@Test
	public void updateScriptAnswersOnlyOlderVersions() {
		SoftwareUpdate su = (SoftwareUpdate) new CheckUpdateTask().getUpdate();
		assertEquals("1.1", su.getVersion());
		assertFalse(su.isForceUpdate());
		assertEquals("http://localhost:18089/files/app-1.1.apk", su.getFiles().get(0).source);
		assertEquals("app.apk", su.getFiles().get(0).destination);

		Constants.softwareVersion = "1.1";
		assertNull(new CheckUpdateTask().getUpdate());
	}

	@Test
	public void deviceUpdateNamesThisDevicesVersion() {
		SoftwareUpdate su = (SoftwareUpdate) new CheckIndivisualUpdateTask().getUpdate();
		assertEquals("1.1", su.getVersion());
	}

	@Test
	public void fromJsonRules() throws Exception {
		assertNull(SoftwareUpdate.fromJSON(""));
		assertNull(SoftwareUpdate.fromJSON(" [] "));
		SoftwareUpdate forced = SoftwareUpdate.fromJSON("{\"version\":\"2\",\"flags\":255,\"description\":\"d\","
				+ "\"files\":\"[{\\\"source\\\":\\\"s\\\",\\\"destination\\\":\\\"d\\\"}]\"}");
		assertTrue(forced.isForceUpdate());
		assertEquals("s", forced.getFiles().get(0).source);
		try {
			SoftwareUpdate.fromJSON("{\"version\":\"2\"}");
			fail();
		} catch (org.json.JSONException expected) {
		}
	}

	@Test
	public void forceUpdateOffersNoCancel() {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		new SoftwareUpdate().showForceUpdate(host);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(started(host, MyForceUpdateActivity.class));
	}
}
