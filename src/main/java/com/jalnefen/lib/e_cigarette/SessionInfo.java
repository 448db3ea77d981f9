/*
 * Packet with public session fields and no logic; the array stays null until assigned.
 */
package com.jalnefen.lib.e_cigarette;

import com.a.transport.Packet;

public class SessionInfo extends Packet {

    public int sessionId;
    public int[] puffTimes;
    public float batteryLevel;

}
