/*
 * Packet carrying one boolean, fixed at construction in a public field.
 */
package com.jalnefen.lib.e_cigarette;

import com.a.transport.Packet;

public class SwitchCommand extends Packet {

    public boolean switchOn;

    public SwitchCommand(boolean state) {
        switchOn = state;
    }

}
