/*
 * Packet carrying one boolean, fixed at construction in a public field.
 */
package com.jalnefen.lib.e_cigarette;

import com.a.transport.Packet;

public class FlagCommand extends Packet {

    public boolean enabled;

    public FlagCommand(boolean state) {
        enabled = state;
    }

}
