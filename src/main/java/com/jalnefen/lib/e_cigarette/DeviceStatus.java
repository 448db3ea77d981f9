/*
 * Packet bundling an enabled flag, level, count and label as public fields.
 */
package com.jalnefen.lib.e_cigarette;

import com.a.transport.Packet;

public class DeviceStatus extends Packet {
    public boolean enabled;
    public int level;
    public int count;
    public String label;
}
