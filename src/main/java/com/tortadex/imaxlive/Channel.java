/*
 * Builds Channel objects from portal JSON or from plain values and registers each one in static
 * maps keyed by name and by number. fromJSON resolves the category through
 * Category.lookupCategoryByNumber and appends the channel to it, so categories must be parsed
 * first; otherwise the channel falls back to "All". A channel is censored if its "censored" flag
 * is set, if its "lock" flag is set, or if its category is "for adults". Channels without an id
 * continue numbering from prevChId, which is shared across all calls.
 */
package com.tortadex.imaxlive;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Channel implements Serializable
{
	static final String TAG = "Channel";
    private static final long serialVersionUID = -2385882616451670852L;

	protected String streamUrl;
	protected String streamUrl2;
	protected String streamUrl3;
	protected int id;
	protected boolean censored;
	protected String number;
	protected String name;
	protected String categoryNum;
	protected String category;
	protected String description;
	protected String logoUrl;
	protected String posterUrl;
	protected String iconUrl;
	protected boolean useTmpLink;
	String curPlaying = "";
	public ChannelEPG epg;
	/**
	 * The last id assigned by fromJSON. An id of "null" becomes this plus one, so after id 41 a
	 * null id gives 42.
	 */
	static int prevChId;
	static Map<String, Channel> channelMap = new HashMap<String, Channel>();
	static Map<String, Channel> numberMap = new HashMap<String, Channel>();

	public String channelName() {
		return name;
	}

	public String channelDescription() {
		return description;
	}

	public int channelId() {
		return id;
	}

	public String logoUrl() {
		return logoUrl;
	}

	public String posterUrl() {
		return posterUrl;
	}

	public String channelCategory() {
		return category;
	}

	public String categoryNumber() {
		return categoryNum;
	}

	public String streamUrl() {
		return streamUrl;
	}

	public String streamUrl2() {
		return streamUrl2;
	}

	public String streamUrl3() {
		return streamUrl3;
	}

	public String iconUrl() {
		return iconUrl;
	}

	public boolean useTmpLink() {
		return useTmpLink;
	}


	public static Channel fromData(int chID, String sURL, String cat, String catNum, String chName, String chNo) {
		Channel ch = new Channel();
		ch.id = chID;
		ch.streamUrl = sURL;
		ch.category = cat;
		ch.categoryNum = catNum;
		ch.name = chName;
		ch.number = chNo;
		// A later channel with the same name or number replaces the earlier map entry.
		channelMap.put(ch.name, ch);
		try {
			numberMap.put(ch.number, ch);
		} catch (Exception e) {
		}

		return ch;
	}

	public boolean isCensored() {
		return censored;
	}

	protected Channel() {

	}

	public static Channel fromJSON(JSONObject json, String host, String path) {
		Channel ch = new Channel();

		try {
			// Only a literal "null" string triggers the fallback. A missing "id" key makes
			// getString throw and stops parsing.
			if (json.getString("id") != null && !json.getString("id").equals("null"))
				ch.id = Integer.parseInt(json.getString("id"));
			else
				ch.id = prevChId + 1;
			prevChId = ch.id;
			ch.streamUrl = json.getString("cmd");
			ch.categoryNum = json.getString("tv_genre_id");
			ch.name = json.getString("name");
			int tmplink = Integer.parseInt(json.getString("use_http_tmp_link"));
			if (tmplink == 1)
				ch.useTmpLink = true;
			else
				ch.useTmpLink = false;
			if(ch.streamUrl.contains("http://localhost")){
				ch.useTmpLink = true;
			}
			if (json.getString("censored").equals("1")) {
				ch.censored = true;
			} else {
				ch.censored = false;
			}
			// "lock" is consulted only when "censored" was not "1", and the key is optional.
			if(!ch.censored){
				if(json.has("lock")){
					if (json.getString("lock").equals("1")) {
						ch.censored = true;
					} else {
						ch.censored = false;
					}
				}
			}

			Category cat = Category.lookupCategoryByNumber(ch.categoryNum);
			if (cat != null) {
				ch.category = cat.getTitle();
			} else {
				ch.category = "All";
			}
			// channels in the adult category are always censored
			if (ch.category.equalsIgnoreCase("for adults"))
				ch.censored = true;

			String logoStr = json.getString("logo");
			if (logoStr != null && !logoStr.isEmpty()) {
				if (logoStr.startsWith("http://") || logoStr.startsWith("https://")) {
					ch.logoUrl = logoStr;
					ch.posterUrl = logoStr;
				} else {
					ch.logoUrl = StalkerProtocol.getPortalScheme() + "://" + host + path + "/misc/logos/120/" + logoStr;
					ch.posterUrl = StalkerProtocol.getPortalScheme() + "://" + host + path + "/misc/logos/240/" + logoStr;
				}
			} else {
				ch.logoUrl = "";
				ch.posterUrl = "";
			}

			ch.number = json.getString("number");
			ch.curPlaying = json.getString("cur_playing");
			// Placeholder text for a missing programme is blanked so callers can test for an empty
			// string.
			if(ch.curPlaying.contains("No channel info")){
				ch.curPlaying = "";
			}

			try {
				channelMap.put(ch.name, ch);
			} catch (Exception e) {}

			try {
				numberMap.put(ch.number, ch);
			} catch (Exception e) {
			}

			if (cat != null)
				cat.addChannel(ch);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return ch;
	}

	public String channelNumber() {
		return number;
	}

	public static Channel lookupChannel(String name) {
		return channelMap.get(name);
	}

	public static Channel lookupChannelByNumber(String number) {
		return numberMap.get(number);
	}

	public static void clear() {
		channelMap.clear();
		numberMap.clear();
	}

	@Override
	public String toString() {
		return id + " " + name;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this)
			return true;
		if (!(obj instanceof Channel))
			return false;
		Channel ch = (Channel) obj;
		// Equality uses only the name, matching hashCode, so two channels with the same name but
		// different numbers are equal.
		return channelName() == null ? ch.channelName() == null : channelName().equals(ch.channelName());
	}

	@Override
	public int hashCode() {
		return channelName() == null ? 0 : channelName().hashCode();
	}

	public String getCurPlaying() {
		return curPlaying;
	}

	public String number(){
		return number;
	}
}
