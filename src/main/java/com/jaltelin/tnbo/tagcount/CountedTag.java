/*
 * Pairs a string key with an int count, both public and mutable.
 */
package com.jaltelin.tnbo.tagcount;

public class CountedTag {
    public String key;
    public int count;
    public CountedTag(String k, int c) {
        key = k;
        count = c;
    }
}
