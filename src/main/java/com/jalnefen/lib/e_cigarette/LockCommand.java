/*
 * Packet carrying one boolean state, set at construction in a public field.
 */
package com.jalnefen.lib.e_cigarette;

import com.a.transport.Packet;

public class LockCommand extends Packet {

    public boolean state;

    public LockCommand(boolean newState) {
        state = newState;
    }

}
