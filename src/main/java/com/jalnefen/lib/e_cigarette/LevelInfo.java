/*
 * Packet with public numeric fields and no constructor logic, so all start at zero.
 */
package com.jalnefen.lib.e_cigarette;

import com.a.transport.Packet;

public class LevelInfo extends Packet {

    public int level;
    public int count;
    public int index;
    public float ratio;

}
