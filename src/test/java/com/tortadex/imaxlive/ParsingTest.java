/*
 * Checks, with no server involved, how portal JSON becomes categories, channels, the channel
 * manager's lists and EPG programs, and also checks Utilities' time helpers. setUp empties the
 * static registries of Category, Channel and ChannelManager, so every parse in a test registers
 * into a clean state. It also fixes the scheme used to build logo URLs. The channel helper passes
 * host "tv.example" and path "/stalker_portal" and uses the id as the channel number.
 */
package com.tortadex.imaxlive;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Vector;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Category, Channel and ChannelManager, ChannelEPG and Utilities. */
@RunWith(RobolectricTestRunner.class)
public class ParsingTest {

	@Before
	public void setUp() {
		Category.clear();
		Channel.clear();
		ChannelManager.clearAll();
		// Logo and poster URLs start with this scheme, which is why the expected ones begin with
		// https.
		StalkerProtocol.portalScheme = "https";
	}

	static Category category(String id, String title) throws Exception {
		return Category.fromJSON(new JSONObject().put("id", id).put("title", title));
	}

	static Channel channel(String id, String name, String genre, String cmd, String logo, String censored, String tmp) throws Exception {
		// The number is set equal to the id, and cur_playing carries the placeholder text that the
		// parser blanks out.
		return Channel.fromJSON(new JSONObject().put("id", id).put("name", name).put("number", id).put("tv_genre_id", genre)
				.put("cmd", cmd).put("logo", logo).put("censored", censored).put("use_http_tmp_link", tmp)
				.put("cur_playing", "No channel info is available"), "tv.example", "/stalker_portal");
	}

	@Test
	public void categoriesAreKeyedByUpperCaseTitleAndId() throws Exception {
		Category news = category("1", "News");
		assertEquals("NEWS", news.getTitle());
		assertEquals("NEWS", news.getAlias());
		// Categories are looked up by the upper-cased title and by id; title lookup is
		// case-sensitive, so "News" finds nothing.
		assertSame(news, Category.lookupCategory("NEWS"));
		assertSame(news, Category.lookupCategoryByNumber("1"));
		assertNull(Category.lookupCategory("News"));
		// A category without a title is not created.
		assertNull(Category.fromJSON(new JSONObject().put("id", "2")));
	}

	@Test
	public void channelRulesForCensorshipTemporaryLinksAndLogos() throws Exception {
		category("1", "News");
		category("5", "For adults");
		Channel news = channel("1", "News 1", "1", "ffmpeg http://streams.example/1", "news.png", "0", "0");
		assertEquals("NEWS", news.channelCategory());
		assertFalse(news.isCensored());
		assertFalse(news.useTmpLink());
		// A relative logo becomes scheme, host and path plus /misc/logos/120/ for the logo, and
		// /240/ for the poster.
		assertEquals("https://tv.example/stalker_portal/misc/logos/120/news.png", news.logoUrl());
		assertEquals("https://tv.example/stalker_portal/misc/logos/240/news.png", news.posterUrl());
		assertEquals("", news.getCurPlaying());
		// Parsing a channel also adds it to its category's channel list and to the number
		// registry.
		assertSame(news, Category.lookupCategory("NEWS").getChannels().get(0));
		assertSame(news, Channel.lookupChannelByNumber("1"));

		// A temporary link is used for a cmd like this one, or when use_http_tmp_link is "1".
		assertTrue(channel("2", "Tmp", "1", "ffrt http://localhost/ch/2_", "", "0", "0").useTmpLink());
		assertTrue(channel("3", "Flag", "1", "ffmpeg http://streams.example/3", "", "0", "1").useTmpLink());
		assertTrue(channel("4", "Censored", "1", "x", "", "1", "0").isCensored());
		// A channel is censored through its censored flag or through its genre, here 5, which is
		// the "For adults" category.
		assertTrue(channel("5", "Adult", "5", "x", "", "0", "0").isCensored());
		Channel absolute = channel("6", "Logo", "9", "x", "http://logos.example/6.png", "0", "0");
		assertEquals("http://logos.example/6.png", absolute.logoUrl());
		// An absolute logo is kept as it is, and a genre with no registered category falls into
		// "All".
		assertEquals("All", absolute.channelCategory());
		assertEquals("", channel("7", "NoLogo", "1", "x", "", "0", "0").logoUrl());

		// Built from a JSON string because its id is "null"; a lock of "1" also marks it censored,
		// and channelId then reads 8, the number field.
		Channel locked = Channel.fromJSON(new JSONObject(channelJson("null", "Locked")).put("lock", "1"), "tv.example", "");
		assertTrue(locked.isCensored());
		assertEquals(8, locked.channelId());
	}

	static String channelJson(String id, String name) {
		return "{\"id\":\"" + id + "\",\"name\":\"" + name + "\",\"number\":\"8\",\"tv_genre_id\":\"1\",\"cmd\":\"x\",\"logo\":\"\","
				+ "\"censored\":\"0\",\"use_http_tmp_link\":\"0\",\"cur_playing\":\"Now\"}";
	}

	@Test
	public void channelManagerKeepsAllApartAndHidesCensored() throws Exception {
		Category all = category("*", "All");
		Category news = category("1", "News");
		Category adult = category("5", "For adults");
		Category empty = category("6", "Empty");
		Channel n = channel("1", "News 1", "1", "x", "", "0", "0");
		Channel a = channel("2", "Adult 1", "5", "x", "", "0", "0");
		ChannelManager.updateCategories(new Vector<Category>(Arrays.asList(all, news, adult, empty)));
		ChannelManager.updateChannelList(new Vector<Channel>(Arrays.asList(n, a)));

		assertSame(all, ChannelManager.getAllCategory());
		// The category list leaves out ALL and the adult category; the string list has only NEWS,
		// so it drops Empty as well.
		assertEquals(Arrays.asList(news, empty), ChannelManager.getCategoriess());
		assertEquals(Arrays.asList("NEWS"), ChannelManager.getCategoriesString());
		assertEquals(Arrays.asList(n), ChannelManager.getChannelList());
		// Censored channels are kept in their own list, apart from the main one.
		assertEquals(Arrays.asList(a), ChannelManager.getCensoredChannelList());
		assertSame(news, ChannelManager.getNamedCategory("NEWS"));
	}

	static String program(String id) {
		return "{\"name\":\"P" + id + "\",\"descr\":\"d\",\"id\":\"" + id + "\",\"ch_id\":\"1\",\"time\":\"t\",\"time_to\":\"t\","
				+ "\"duration\":\"60\",\"real_id\":\"r\",\"category\":\"c\",\"start_timestamp\":\"100\",\"stop_timestamp\":\"160\","
				+ "\"t_time\":\"10:00\",\"t_time_to\":\"11:00\"}";
	}

	@Test
	public void epgParsesBothShapesAndSkipsBadPrograms() throws Exception {
		ChannelEPG plain = ChannelEPG.fromJSON(new JSONObject("{\"js\":[" + program("1") + "," + program("x") + "]}"));
		// The program with id "x" is skipped, while the rest of the array is kept.
		assertEquals(1, plain.getPrograms().size());
		assertEquals("P1", plain.getPrograms().get(0).name);
		assertEquals(160, plain.getPrograms().get(0).stop_ts);

		// fromJSON2 reads the paged shape, where the paging fields sit beside the data array.
		ChannelEPG paged = ChannelEPG.fromJSON2(new JSONObject("{\"js\":{\"cur_page\":2,\"selected_item\":3,\"total_items\":20,"
				+ "\"max_page_items\":10,\"data\":[" + program("2") + "]}}"));
		assertEquals(2, paged.epgPageInc);
		assertEquals(20, paged.totalItems);
		assertEquals("P2", paged.getPrograms().get(0).name);
		try {
			// Without the paging fields the paged parser throws JSONException rather than
			// returning an empty guide.
			ChannelEPG.fromJSON2(new JSONObject("{\"js\":{\"data\":[]}}"));
			fail();
		} catch (org.json.JSONException expected) {
		}
	}

	@Test
	public void utilitiesTimerTextAndProgress() {
		Utilities u = new Utilities();
		// 3725000 ms is 3725 s, that is 1 h 2 min 5 s: hours and minutes are not padded but
		// seconds are, and with no hours only minutes:seconds is shown.
		assertEquals("1:2:05", u.milliSecondsToTimer(3725000));
		assertEquals("0:59", u.milliSecondsToTimer(59000));
		// 45500 of 180000 is about 25.3%, which gives 25.
		assertEquals(25, u.getProgressPercentage(45500, 180000));
		// 25% of 180500 would be 45125 ms; the result of 45000 shows the time comes back in whole
		// seconds.
		assertEquals(45000, u.progressToTimer(25, 180500));
	}
}
