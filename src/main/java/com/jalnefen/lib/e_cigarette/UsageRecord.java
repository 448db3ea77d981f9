/*
 * Packet holding counters, a sample array, timings, a label and a timestamp in public fields;
 * nothing is computed or checked here.
 */
package com.jalnefen.lib.e_cigarette;

import com.a.transport.Packet;

import java.util.Date;

public class UsageRecord extends Packet {

    public int count;
    public int flags;
    public int mode;
    public int sequence;
    public int[] samples;
    public int puffCount;
    public float totalTime;
    public String label;
    public Date timestamp;
    public int mouth;

}
