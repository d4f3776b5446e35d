/*
 * ChannelManager appends the categories and channels handed to it into static vectors and sets
 * aside the category titled ALL as allCat. Whether a category counts as censored depends only on
 * its first channel. Updates append rather than replace, so clearAll must run before a reload to
 * avoid duplicates, and clearAll leaves allCat as it was.
 */
package com.tortadex.imaxlive;

import java.util.Iterator;
import java.util.Vector;

/**
 * Static store of categories and uncensored channels. Most access is guarded by padLock, except
 * getChannelList, getAllCategory and setCategory.
 */
public class ChannelManager {

	static Vector<Channel> channelList = new Vector<Channel>();
	static Vector<Category> categories = new Vector<Category>();
	static String category = "All";
	static Category allCat;

	static Object padLock = new Object();

	public static void clearAll() {
		synchronized (padLock) {
			categories.clear();
			channelList.clear();
			category = "All";
		}
	}

	/**
	 * The title comparison ignores case. If several categories are titled ALL, the last one
	 * becomes allCat.
	 */
	public static void updateCategories(Vector<Category> cat) {
		if (cat == null) {
			return;
		}
		synchronized (padLock) {
			for (Category category : cat) {
				if (!category.getTitle().equalsIgnoreCase("ALL"))
					categories.add(category);
				else
					allCat = category;
			}
		}
	}

	public static Category getAllCategory() {
		return allCat;
	}

	/**
	 * Unlike getCategoriesString, this keeps empty categories: a category with no channels is
	 * returned here but left out of the string list.
	 */
	public static Vector<Category> getCategoriess() {
		synchronized (padLock) {
			Vector<Category> retVal = new Vector<Category>();
			for (Category category : categories) {
				// a category is skipped only when its channels are censored
				if (!((category.getChannels().size() > 0)
						&& (category.getChannels().get(0).isCensored()))
					)
					retVal.add(category);

			}
			return retVal;
		}
	}

	public static Category getNamedCategory(String name) {
		synchronized (padLock) {
			Iterator<Category> iterator = categories.iterator();
			while (iterator.hasNext()) {
				Category category = iterator.next();
				if (category.getTitle().equals(name)) {
					return category;
				}
			}
			return null;
		}
	}

	public static Vector<String> getCategoriesString() {
		synchronized (padLock) {
			Vector<String> retVal = new Vector<String>();
			for (Category category : categories) {
				// only non-empty, uncensored categories are listed
				if ((category.getChannels().size() > 0)
						&& (category.getChannels().get(0).isCensored() == false))
					retVal.add(category.getTitle());
			}
			return retVal;
		}
	}

	/**
	 * Channels are appended, so passing the same list twice adds each uncensored channel twice.
	 */
	public static void updateChannelList(Vector<Channel> chls) {
		if (chls == null) {
			return;
		}
		synchronized (padLock) {
			for (Channel channel : chls) {
				if(!channel.isCensored())// censored channels are silently hidden
					channelList.add(channel);
			}
		}
	}

	/**
	 * Returns the shared vector itself rather than a copy, so any change a caller makes alters the
	 * store.
	 */
	public static Vector<Channel> getChannelList() {
		return channelList;
	}

	/**
	 * Collects every channel of each category whose first channel is censored. The whole category
	 * goes in, including any uncensored channels after the first.
	 */
	public static Vector<Channel> getCensoredChannelList() {
		Vector<Channel> retVal = new Vector<Channel>();
		synchronized (padLock) {
			for (Category category : categories) {
				if ((category.getChannels().size() > 0)
						&& (category.getChannels().get(0).isCensored()))
					retVal.addAll(category.getChannels());
			}
		}
		return retVal;
	}

	public static void setCategory(String categoryName) {
		category = categoryName;
	}

}
