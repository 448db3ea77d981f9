package com.jalnefen.lib.e_cigarette;

import com.a.transport.Packet;

/**
 * The device's system settings, with its child lock and activation state.
 */
public class SettingsInfo extends Packet {
    /**
     * Plain public fields; nothing here checks their ranges.
     */
    public int mode;
    public int level;
    public int power;
    public int voltage;
    public int temperature;
    public int childLock;
    public int activation;
}
