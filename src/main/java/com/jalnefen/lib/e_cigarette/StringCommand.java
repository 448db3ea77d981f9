/*
 * Packet carrying one string, stored as given, including null.
 */
package com.jalnefen.lib.e_cigarette;

import com.a.transport.Packet;

public class StringCommand extends Packet {

    public String value;

    public StringCommand(String str) {
        value = str;
    }

}
