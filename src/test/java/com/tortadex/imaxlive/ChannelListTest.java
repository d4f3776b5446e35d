/*
 * Drives ChannelListActivity under Robolectric against a connected portal and checks the category
 * and channel lists, favourites, the locked category, back handling, the menus and the update
 * paths. Before each test, setUp resets shared state, connects with a fixed MAC and builds the
 * activity with an empty "lastPlay" extra, then lets the main looper run. The static helpers read
 * list rows, click or long-press an item and find an EditText inside a dialog. PlayerTest also
 * calls click, so its signature is shared.
 */
package com.tortadex.imaxlive;

import static com.tortadex.imaxlive.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChannelListTest {

	ChannelListActivity list;

	@Before
	public void setUp() throws Exception {
		reset();
		connect(RuntimeEnvironment.getApplication(), "00:1A:79:00:00:09");
		// Set before the activity is built, so the value is already in place when the activity
		// starts.
		Constants.showUpdateDialogueOnlyOnce = true;
		list = Robolectric.buildActivity(ChannelListActivity.class, new Intent().putExtra("lastPlay", "")).setup().get();
		// Runs posted main-looper work for 1200 ms of virtual time so that both lists are filled
		// before any test reads them.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
	}

	/**
	 * Reads each adapter item through String.valueOf, so rows compare by the items' string form
	 * and not by what the row views display.
	 */
	static List<String> rows(ListView view) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < view.getAdapter().getCount(); i++) rows.add(String.valueOf(view.getAdapter().getItem(i)));
		return rows;
	}

	static void click(ListView view, int position) {
		// Builds a fresh row view with a null convertView and passes the position as both position
		// and id, which is what performItemClick hands to the item-click listener.
		view.performItemClick(view.getAdapter().getView(position, null, view), position, position);
	}

	static AlertDialog longPress(ListView view, int position) throws Exception {
		// Calls the long-click listener directly instead of simulating a touch, then returns the
		// dialog it opened; a dialog of another type fails the cast.
		view.getOnItemLongClickListener().onItemLongClick(view, view.getAdapter().getView(position, null, view), position, position);
		return (AlertDialog) dialog();
	}

	/**
	 * Depth-first search: returns the view itself if it is an EditText, otherwise the first
	 * EditText among its descendants in child order, or null when there is none.
	 */
	static EditText editText(View v) {
		if (v instanceof EditText) return (EditText) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			EditText e = editText(((ViewGroup) v).getChildAt(i));
			if (e != null) return e;
		}
		return null;
	}

	@Test
	public void categoriesFillTheChannelList() throws Exception {
		// ALL, FAVOURITES and LOCKED come first, followed by the portal's four named categories in
		// order.
		assertEquals(Arrays.asList("ALL", "FAVOURITES", "LOCKED", "NEWS", "SPORTS", "MOVIES", "MUSIC"), rows(list.catList));
		assertEquals(Arrays.asList("World News", "City News", "Sports One", "Sports Two", "Cinema Classic", "Music Hits"), rows(list.chanList));
		View row = list.chanList.getAdapter().getView(0, null, list.chanList);
		// A numbered channel's row shows its number, two spaces and then the name.
		assertEquals("1  World News", ((TextView) row.findViewById(R.id.chan_name)).getText().toString());
		// Registers a channel that is then added to the adapter by name, at index 6; its row shows
		// only the name, with no number prefix.
		Channel.fromData(9, "http://streams.example/live/unnumbered.ts", "NEWS", "1", "Unnumbered", "");
		list.chanAdapter.addValue("Unnumbered");
		row = list.chanAdapter.getView(6, null, list.chanList);
		assertEquals("Unnumbered", ((TextView) row.findViewById(R.id.chan_name)).getText().toString());

		// Index 4 of the category list is SPORTS, so only its two channels remain.
		click(list.catList, 4);
		assertEquals(Arrays.asList("Sports One", "Sports Two"), rows(list.chanList));

		list.findViewById(R.id.user_id_iv).performClick();
		String mac = NetworkUtility.getMacAddresses(list)[0];
		// The serial is generated from the MAC with each colon replaced by %3A, its URL-encoded
		// form.
		assertTrue(texts(dialog()).contains("APP ID " + mac + "\nSERIAL " + StalkerProtocol.generateSerial(mac.replace(":", "%3A"))));
	}

	@Test
	public void longPressAddsAndRemovesFavouritesOfThisPortal() throws Exception {
		click(list.catList, 4);
		// Position 1 in the SPORTS list is Sports Two, and the positive button of the long-press
		// dialog adds it.
		longPress(list.chanList, 1).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// A favourite is stored as the portal address followed by the channel name, so the same
		// name on another portal is a separate entry.
		assertEquals(Arrays.asList(PORTAL + "Sports Two"), new FavouriteDB(list).allChannels());

		// This stored favourite matches no listed channel, so the FAVOURITES view leaves it out,
		// yet it survives in the database.
		new FavouriteDB(list).addChannel(PORTAL + "No Longer Listed");
		click(list.catList, 1);
		assertEquals(Arrays.asList("Sports Two"), rows(list.chanList));
		AlertDialog remove = longPress(list.chanList, 0);
		assertTrue(texts(remove).contains("Remove Sports Two from your favourite channels?"));
		// In this dialog the negative button confirms the removal; afterwards the adapter and
		// currentChannels are both empty.
		remove.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(rows(list.chanList).isEmpty());
		assertTrue(list.currentChannels.isEmpty());
		assertEquals(Arrays.asList(PORTAL + "No Longer Listed"), new FavouriteDB(list).allChannels());
	}

	@Test
	public void lockedCategoryShowsCensoredChannelsForParentPasswordOnly() throws Exception {
		// Index 2 is LOCKED, which asks for a PIN before it shows anything.
		click(list.catList, 2);
		AlertDialog pin = (AlertDialog) dialog();
		editText(pin.getWindow().getDecorView()).setText("1111");
		pin.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// A wrong PIN leaves the list empty rather than showing the previous category.
		assertTrue(rows(list.chanList).isEmpty());

		click(list.catList, 2);
		pin = (AlertDialog) dialog();
		editText(pin.getWindow().getDecorView()).setText("0000");
		pin.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// These two channels are not among the six in the ALL list; they appear only behind the
		// accepted PIN.
		assertEquals(Arrays.asList("Late Night", "Night Club"), rows(list.chanList));
	}

	@Test
	public void backTwiceWithinThreeSecondsLeaves() throws Exception {
		list.onBackPressed();
		assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
		assertFalse(list.isFinishing());
		list.onBackPressed();
		assertTrue(list.isFinishing());
	}

	@Test
	public void backAfterThreeSecondsAsksAgain() throws Exception {
		list.onBackPressed();
		// 3100 ms is just past the three-second window, so the second press shows the hint again
		// instead of finishing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
		list.onBackPressed();
		assertFalse(list.isFinishing());
	}

	@Test
	public void menuShowsAccountInfoVersionAndHelp() throws Exception {
		list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_registrationdate));
		AlertDialog d = (AlertDialog) dialog();
		assertTrue(texts(d), texts(d).contains("Registration Date: Wednesday, 1 Jan 2025\nExpiry Date: 31 December 2027"));
		d.dismiss();

		list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_appversion));
		d = (AlertDialog) dialog();
		assertTrue(texts(d).contains("Version Name: 1.0 \nVersion Code: 1"));
		d.dismiss();

		NavigationView nav = (NavigationView) list.findViewById(R.id.nav_view);
		list.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_help));
		assertTrue(texts(dialog()).contains("For help write to"));
	}

	@Test
	public void checkForUpdateOpensUpdateScreen() throws Exception {
		// Granted first so the update check is not stopped by a permission request.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		NavigationView nav = (NavigationView) list.findViewById(R.id.nav_view);
		list.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_checkforupdate));
		// The test waits until updateShown is set before it reads the dialog.
		runUntil(() -> list.updateShown, 10000);
		AlertDialog update = (AlertDialog) dialog();
		assertTrue(texts(update).contains("A new version of the app is available"));
		assertEquals("1.1", list.su.getVersion());
		update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(started(list, MyForceUpdateActivity.class));
	}

	@Test
	public void directUpdateRefusesApkNotSignedLikeThisApp() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		NavigationView nav = (NavigationView) list.findViewById(R.id.nav_view);
		list.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_forceupdate));
		// Waits for any toast: the downloaded package is rejected, the toast reports an error and
		// no update screen is started.
		until(() -> ShadowToast.getLatestToast() != null, 10000);
		assertEquals("Error: Try Again", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(list).getNextStartedActivity());
	}
}
