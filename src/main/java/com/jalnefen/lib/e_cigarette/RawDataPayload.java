/*
 * Packet keeping the given byte array by reference, so later changes show through.
 */
package com.jalnefen.lib.e_cigarette;

import com.a.transport.Packet;

public class RawDataPayload extends Packet {

    public byte[] data;

    public RawDataPayload(byte[] bytes) {
        data = bytes;
    }

}
