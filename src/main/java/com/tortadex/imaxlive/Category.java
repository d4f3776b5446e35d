/*
 * Builds a Category from portal JSON and registers it in two static lookup maps, one keyed by
 * upper-cased title and one by id. Channel.fromJSON later appends channels to it. fromJSON
 * registers every category it parses successfully, so clear() has to run before a reload to drop
 * entries from the earlier load.
 */
package com.tortadex.imaxlive;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.json.JSONObject;

public class Category
{
    /**
     * Keys are upper-cased titles, so lookupCategory finds a category only by its upper-case name.
     * numberMap is keyed by the id string.
     */
    static Map<String, Category> categoryMap = new HashMap<String, Category>();
    static Map<String, Category> numberMap = new HashMap<String, Category>();

    protected String id;
    protected String title;
    protected String alias;
    protected int totalItems;
    protected int maxPageItems;

    protected Vector<Channel> channels;

    protected Category()
    {
        // Default page size used until setMaxPageItems changes it.
        maxPageItems = 14;
        channels = new Vector<Channel>();
    }

    public String getTitle()       { return title; }
    public String getAlias()       { return alias; }
    public String getId()          { return id; }
    public Vector<Channel> getChannels() { return channels; }
    public void addChannel(Channel ch) { channels.add(ch); }

    public int getTotalItems() { return totalItems; }
    public void setTotalItems(int totalItems) { this.totalItems = totalItems; }

    public int getMaxPageItems() { return maxPageItems; }
    public void setMaxPageItems(int maxPageItems) { this.maxPageItems = maxPageItems; }

    public static void clear()
    {
        categoryMap.clear();
        numberMap.clear();
    }

    public static Category fromJSON(JSONObject json)
    {
        Category c = new Category();

        try
        {
            c.id = json.getString("id");
            c.title = json.getString("title");
            // Upper-casing happens before the alias fallback and before the map key is set, so
            // "Sports" with no alias gets alias "SPORTS" and key "SPORTS".
            c.title = c.title.toUpperCase();
            if (json.has("alias")) c.alias = json.getString("alias");
            else                   c.alias = c.title;

            categoryMap.put(c.title, c);
            numberMap.put(c.id, c);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            // A missing id or title returns null. Both map puts come after those reads, so a
            // failed entry is never registered.
            c = null;
        }

        return c;
    }

    public static Category lookupCategory(String name) { return categoryMap.get(name); }
    public static Category lookupCategoryByNumber(String number) { return numberMap.get(number); }
}
