/*
 * Tallies how often tag ids come up and ranks them from most to least frequent. Counts live in a
 * raw Hashtable from tag id to Integer, seeded by the constructor. record reads a tag id from
 * Prefs and raises its count, while getRanking and getTopTag read the tallies back in descending
 * order.
 */
package com.jaltelin.tnbo.tagcount;

import android.content.Context;
import android.util.Log;

import com.jaltelin.tnbo.Prefs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * @描述:标签统计
 */
public class TagCounter {
    /**
     * Raw type, so record has to unbox values with a cast; Hashtable rejects null keys, so a null
     * tag id throws NullPointerException on lookup.
     */
    private Hashtable counts;

    public TagCounter() {
        this(null);
    }

    public TagCounter(Hashtable<String, String> tags) {
        counts = new Hashtable();
        if (tags != null) {
            Iterator<String> keys = tags.keySet().iterator();
            while (keys.hasNext()) {
                String key = keys.next();
                // The map's values, not its keys, become counter keys, so two keys with the same
                // value produce a single entry.
                counts.put(tags.get(key), 0);
            }
        }
    }

    /**
     * Builds a new list on each call; the sort runs ascending and is then reversed, and tied
     * counts have no defined order because Hashtable iteration order is unspecified.
     */
    public List<Map.Entry<String, Integer>> getRanking() {
        if(counts.size() > 0) {
            List<Entry<String, Integer>> c = new ArrayList<Entry<String, Integer>>(counts.entrySet());
            Collections.sort(c, new Comparator<Map.Entry<String, Integer>>() {

                @Override
                public int compare(Entry<String, Integer> left, Entry<String, Integer> right) {
                    return left.getValue().compareTo(right.getValue());
                }
            });
            //倒序排列
            Collections.reverse(c);
            // Logs the whole ranking at verbose level on every call.
            Log.v("1", "oooooooo c " + c);
            return c;
        } else {
            return new ArrayList<Map.Entry<String, Integer>>();
        }
    }

    public void record(Context context, String prefsKey) {
        String tagId = Prefs.loadRecordValue(context, prefsKey);
        if (counts.get(tagId) != null) {
            // An existing tag's count goes up by one, e.g. 4 becomes 5.
            int intCounts = (int) counts.get(tagId);
            counts.put(tagId, intCounts + 1);
        } else {
            counts.put(tagId, 0);
        }
    }

    /**
     * Returns the key with the highest count, or an empty string when nothing has been counted; on
     * a tie, any of the tied keys may be returned.
     */
    public String getTopTag() {
        List<Map.Entry<String, Integer>> ranking = getRanking();
        if (ranking.size() > 0) {
            Entry<String, Integer> first = ranking.get(0);
            return first.getKey();
        } else {
            return "";
        }
    }
}
