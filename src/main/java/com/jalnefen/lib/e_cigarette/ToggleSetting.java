/*
 * Packet with public toggle, level, ratio and array fields, no logic.
 */
package com.jalnefen.lib.e_cigarette;

import com.a.transport.Packet;

public class ToggleSetting extends Packet {

    public boolean enabled;
    public int level;
    public float ratio;
    public int[] values;

}
