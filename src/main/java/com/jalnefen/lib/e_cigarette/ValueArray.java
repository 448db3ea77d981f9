/*
 * Packet wrapping one int array, which the constructor stores as given.
 */
package com.jalnefen.lib.e_cigarette;

import com.a.transport.Packet;

public class ValueArray extends Packet {
    public int[]values;

    public ValueArray(int[] values) {
        this.values = values;
    }
}
