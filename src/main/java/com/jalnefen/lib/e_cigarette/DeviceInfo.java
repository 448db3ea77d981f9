/*
 * Packet holding descriptive device fields, all public, with no logic or validation of its own.
 */
package com.jalnefen.lib.e_cigarette;

import com.a.transport.Packet;

import java.util.Date;

public class DeviceInfo extends Packet {

    public String model;
    public String version;
    public String serial;
    public boolean connected;
    public Date lastSeen;
    public int rssi;

}
