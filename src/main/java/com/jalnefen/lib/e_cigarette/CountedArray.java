/*
 * Packet holding an int array and a separate count, both stored by the constructor as given.
 */
package com.jalnefen.lib.e_cigarette;

import com.a.transport.Packet;

public class CountedArray extends Packet {
    public int count;
    public int[]values;

    public CountedArray(int count, int[] values) {
        this.count = count;
        this.values = values;
    }
}
