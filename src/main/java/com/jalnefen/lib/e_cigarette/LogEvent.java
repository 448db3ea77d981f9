package com.jalnefen.lib.e_cigarette;

import com.a.transport.Packet;

import java.util.Date;

/**
 * One log entry read from the device: settings, puff count, times, cartridge serial and date.
 */
public class LogEvent extends Packet {
    /**
     * Public fields with no checks of their own; whoever decodes the entry fills them, and readers
     * take them as set.
     */
    public int mode;
    public int level;
    public int type;
    public int status;
    public int puffCount;
    public float duration;
    public float totalTime;
    public String serial;
    public Date date;
    public int state;
}
