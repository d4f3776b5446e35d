/*
 * Turns portal programme-guide replies into a list of Program entries. fromJSON reads a flat array
 * under "js", while fromJSON2 reads a paged object under "js" with page counters and a "data"
 * array. Entries that fail to parse are skipped one by one, so the list can be shorter than the
 * array.
 */
package com.tortadex.imaxlive;

import java.io.Serializable;
import java.util.Date;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChannelEPG implements Serializable
{
    /**
     * A non-static inner class, so each Program holds a reference to its ChannelEPG, and
     * serializing a Program also serializes the whole guide.
     */
    public class Program implements Serializable
    {
        public String name;
        public String descr;
        public int id;
        public int ch_id;
        public String time;
        public String time_to;
        public int duration;
        public String real_id;
        public String category;
        public int start_ts;
        public int stop_ts;
        public String t_time;
        public String t_time_to;

        protected Program()
        {

        }
    };

    public int currentPage;
    public int selectedItem;
    public int totalItems;
    public int maxPageItems;
    public int epgPageInc;

    Vector<Program> programs = new Vector<Program>();
    /**
     * Set when the guide object is constructed, so getCreated tells when this reply was parsed.
     */
    public Date date = new Date();

    public Vector<Program> getPrograms() { return programs; }
    public Date getCreated() { return date; }

    /**
     * Every key is required, and the numeric fields arrive as strings, so a missing key or a
     * non-numeric value throws. The program is added only after all fields have been read.
     */
    protected void addProgramFromJSON(JSONObject p) throws JSONException
    {
        Program prog = new Program();
        prog.name = p.getString("name");
        prog.descr = p.getString("descr");
        prog.id = Integer.parseInt(p.getString("id"));
        prog.ch_id = Integer.parseInt(p.getString("ch_id"));
        prog.time = p.getString("time");
        prog.time_to = p.getString("time_to");
        prog.duration = Integer.parseInt(p.getString("duration"));
        prog.real_id = p.getString("real_id");
        prog.category = p.getString("category");
        prog.start_ts = Integer.parseInt(p.getString("start_timestamp"));
        prog.stop_ts = Integer.parseInt(p.getString("stop_timestamp"));
        prog.t_time = p.getString("t_time");
        prog.t_time_to = p.getString("t_time_to");
        programs.add(prog);
    }

    public static ChannelEPG fromJSON(JSONObject json) throws JSONException
    {
        ChannelEPG epg = new ChannelEPG();

        // A missing or non-array "js" throws out of fromJSON to the caller, unlike per-entry
        // errors, which are swallowed below.
        JSONArray programList = json.getJSONArray("js");
        for (int i = 0; i < programList.length(); ++i)
        {
            try
            {
                JSONObject p = programList.getJSONObject(i);
                epg.addProgramFromJSON(p);
            }
            catch (Exception ex)
            {
            }
        }

        return epg;
    }

    public static ChannelEPG fromJSON2(JSONObject json) throws JSONException
    {
        ChannelEPG epg = new ChannelEPG();

        JSONObject js = json.getJSONObject("js");
        // getInt throws if any paging key is missing, which aborts the whole parse.
        epg.currentPage = js.getInt("cur_page");
        epg.selectedItem = js.getInt("selected_item");
        epg.totalItems = js.getInt("total_items");
        epg.maxPageItems = js.getInt("max_page_items");

        JSONArray programList = js.getJSONArray("data");
        for (int i = 0; i < programList.length(); ++i)
        {
            try
            {
                JSONObject p = programList.getJSONObject(i);
                epg.addProgramFromJSON(p);
            }
            catch (Exception ex)
            {
            }
        }

        // The page increment starts at the page the portal reported.
        epg.epgPageInc = epg.currentPage;

        return epg;
    }
}
