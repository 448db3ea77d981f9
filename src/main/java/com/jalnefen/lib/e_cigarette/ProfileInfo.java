/*
 * Packet with public fields for an id, a time, a value range, a count, two strings, a status and a
 * value array; no logic.
 */
package com.jalnefen.lib.e_cigarette;

import com.a.transport.Packet;

import java.util.Date;

public class ProfileInfo extends Packet {

    public int id;
    public Date time;
    public float maxValue;
    public float minValue;
    public int count;
    public String name;
    public String note;
    public int status;
    public int[] values;

}
