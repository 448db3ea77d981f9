/*
 * Packet keeping the given int array by reference, so later changes show through.
 */
package com.jalnefen.lib.e_cigarette;

import com.a.transport.Packet;

public class IntArrayCommand extends Packet {

    public int[] values;

    public IntArrayCommand(int[] array) {
        values = array;
    }

}
