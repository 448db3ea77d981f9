/*
 * Packet carrying one boolean, fixed at construction in a public field.
 */
package com.jalnefen.lib.e_cigarette;

import com.a.transport.Packet;

public class PowerCommand extends Packet {

    public boolean enabled;

    public PowerCommand(boolean state) {
        enabled = state;
    }

}
