/*
 * Plays channels picked in ChannelListActivity and checks how the player screens behave over
 * virtual time on the main looper. setUp connects, creates the ServerDatabase instance that
 * records the last played channel and builds the channel list. play then clicks a row and builds
 * whichever player activity the click started. The default configuration yields ChannelsPlayer,
 * while the sw600dp qualifier yields TvVlcPlayerActivity.
 */
package com.tortadex.imaxlive;

import static com.tortadex.imaxlive.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.widget.IjkVideoView;

/** Playing from the channel list: ChannelsPlayer on phones, TvVlcPlayerActivity on TVs and tablets. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

	/**
	 * World News plays from this address directly.
	 */
	static final String WORLD_NEWS = "http://streams.example/live/world-news.ts";
	/**
	 * City News plays through a temporary link from the local portal; tests compare only this
	 * prefix, which ends before the token value.
	 */
	static final String CITY_NEWS_LINK = "http://localhost:18089/live/2.ts?token=";

	ChannelListActivity list;

	@Before
	public void setUp() throws Exception {
		reset();
		connect(RuntimeEnvironment.getApplication(), "00:1A:79:00:00:09");
		// Created here so the player can record the last played channel.
		ServerDatabase.createInstance(RuntimeEnvironment.getApplication());
		Constants.showUpdateDialogueOnlyOnce = true;
		list = Robolectric.buildActivity(ChannelListActivity.class, new Intent().putExtra("lastPlay", "")).setup().get();
		idleFor(1200);
	}

	static void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Clicks a channel of the list and builds the player it starts. */
	<T extends android.app.Activity> T play(int position, Class<T> player) {
		ChannelListTest.click(list.chanList, position);
		// The intent the list started is handed to the player, so the player sees the same extras.
		return Robolectric.buildActivity(player, started(list, player)).setup().get();
	}

	static void untilPlaying(IjkVideoView video, String prefix) throws Exception {
		// The URI must start with the prefix and the view must be playing, which covers temporary
		// links that resolve only after the click.
		until(() -> video.getVideoURI() != null && video.getVideoURI().toString().startsWith(prefix) && video.isPlaying(), 10000);
	}

	@Test
	public void phonePlaysChannelsAndStepsThroughTheCategory() throws Exception {
		ChannelsPlayer player = play(0, ChannelsPlayer.class);
		assertEquals(WORLD_NEWS, player.videoView.getVideoURI().toString());
		// The request headers carry a User-Agent that contains MAG200.
		assertTrue(player.videoView.getHeaders().get("User-Agent").contains("MAG200"));
		assertEquals("World News", player.channelFullText.getText().toString());

		idleFor(1000);
		player.next.performClick();
		untilPlaying(player.videoView, CITY_NEWS_LINK);
		assertEquals("City News", player.channelFullText.getText().toString());
		// Stepping to a channel records its name as the last played one.
		assertEquals("City News", ServerDatabase.getInstance().getLastPlayedChannel());

		idleFor(1000);
		player.prev.performClick();
		assertEquals(WORLD_NEWS, player.videoView.getVideoURI().toString());
	}

	@Test
	public void phoneOverlayHidesAndShowsOnTouch() throws Exception {
		ChannelsPlayer player = play(0, ChannelsPlayer.class);
		// After 3100 ms without a touch the overlay controls are hidden.
		idleFor(3100);
		assertEquals(View.GONE, player.next.getVisibility());
		player.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		assertEquals(View.VISIBLE, player.next.getVisibility());
		assertEquals(View.VISIBLE, player.logo_info.getVisibility());
	}

	@Test
	public void stalledOrEndedStreamIsPlayedAgain() throws Exception {
		ChannelListTest.click(list.chanList, 0);
		ActivityController<ChannelsPlayer> screen = Robolectric.buildActivity(ChannelsPlayer.class, started(list, ChannelsPlayer.class)).setup();
		IjkVideoView video = screen.get().videoView;

		video.info(IMediaPlayer.MEDIA_INFO_BUFFERING_START);
		// The URI is cleared after each event, so any later non-null URI can only come from a
		// replay.
		video.setVideoURI(null, null);
		// Nothing at 9 s but the stream again by 10.1 s: a buffering start with no end triggers a
		// replay after about ten seconds.
		idleFor(9000);
		assertNull(video.getVideoURI());
		idleFor(1100);
		assertEquals(WORLD_NEWS, video.getVideoURI().toString());

		video.info(IMediaPlayer.MEDIA_INFO_BUFFERING_START);
		// A buffering end cancels that replay, so nothing is set even after 11 s.
		video.info(IMediaPlayer.MEDIA_INFO_BUFFERING_END);
		video.setVideoURI(null, null);
		idleFor(11000);
		assertNull(video.getVideoURI());

		// complete(0) replays at once, while complete(1) does not.
		video.complete(0);
		idleFor(0);
		assertEquals(WORLD_NEWS, video.getVideoURI().toString());
		video.setVideoURI(null, null);
		video.complete(1);
		idleFor(0);
		assertNull(video.getVideoURI());

		screen.get().playChannel(screen.get().getPlayingChannel());
		video.info(IMediaPlayer.MEDIA_INFO_BUFFERING_START);
		// Leaving the screen stops the pending replay.
		screen.pause().stop();
		video.setVideoURI(null, null);
		idleFor(11000);
		assertNull(video.getVideoURI()); // no replay once the player is left
	}

	@Test
	public void refusedTokenIsRenewedOnceForTemporaryLink() throws Exception {
		// With a stale token the portal refuses at first; a new token is fetched and the temporary
		// link then works with no error left.
		StalkerThread.setAuth("stale");
		ChannelsPlayer player = play(1, ChannelsPlayer.class);
		untilPlaying(player.videoView, CITY_NEWS_LINK);
		assertEquals(0, StalkerProtocol.getLastError());
		assertNotEquals("stale", StalkerThread.getAuth());
	}

	@Test
	public void inactiveAccountGetsNoTemporaryLink() throws Exception {
		// With a server for an inactive MAC the temporary link fails, an error dialog appears and
		// nothing plays.
		StalkerThread.setServer(new Server(1, PORTAL, "00:1A:79:00:00:01"));
		ChannelsPlayer player = play(1, ChannelsPlayer.class);
		until(() -> texts(dialog()).contains("Error"), 10000);
		assertFalse(player.videoView.isPlaying());
	}

	@Test
	@Config(qualifiers = "sw600dp")
	public void tvPlaysSwitchesTunesByNumberAndListsChannels() throws Exception {
		TvVlcPlayerActivity tv = play(0, TvVlcPlayerActivity.class);
		assertEquals(WORLD_NEWS, tv.videoView.getVideoURI().toString());
		assertEquals(View.VISIBLE, tv.channelInfo.getVisibility());
		// The channel info panel hides after about six seconds.
		idleFor(6100);
		assertEquals(View.GONE, tv.channelInfo.getVisibility());

		// DPAD_UP moves to the next channel in the list, here City News with number 2.
		tv.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
		untilPlaying(tv.videoView, CITY_NEWS_LINK);
		assertEquals("2", tv.channelFullNumber.getText().toString());

		// A digit shows at once but tuning waits: City News still plays after 1 s, and channel 5
		// is on by 3 s.
		tv.onKeyUp(KeyEvent.KEYCODE_5, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_5));
		assertEquals("5", tv.numberView.getText().toString());
		idleFor(1000);
		assertEquals(CITY_NEWS_LINK, tv.videoView.getVideoURI().toString().substring(0, CITY_NEWS_LINK.length()));
		idleFor(2000);
		assertEquals("Cinema Classic", tv.channelFullText.getText().toString());

		// The centre key opens the channel dialog on the playing channel's category, and
		// DPAD_RIGHT moves to the next category.
		tv.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
		assertTrue(tv.episodeDialog.isShowing());
		assertEquals("MOVIES", tv.categoryListNameIs.getText().toString());
		tv.episodeDialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		assertEquals("MUSIC", tv.categoryListNameIs.getText().toString());
		ChannelListTest.click(tv.episodelist, 0);
		assertEquals("http://streams.example/live/music-hits.ts", tv.videoView.getVideoURI().toString());
	}

	@Test
	@Config(qualifiers = "sw600dp")
	public void tvIgnoresLeadingZeroAndUnknownNumbers() throws Exception {
		TvVlcPlayerActivity tv = play(0, TvVlcPlayerActivity.class);
		// A leading zero is dropped, so the entry reads 99; there is no channel 99, so the entry
		// times out and World News keeps playing.
		tv.onKeyUp(KeyEvent.KEYCODE_0, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_0));
		tv.onKeyUp(KeyEvent.KEYCODE_9, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_9));
		tv.onKeyUp(KeyEvent.KEYCODE_9, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_9));
		assertEquals("99", tv.numberView.getText().toString());
		idleFor(3100);
		assertEquals(View.GONE, tv.numberView.getVisibility());
		assertEquals(WORLD_NEWS, tv.videoView.getVideoURI().toString());
	}
}
