/*
 * Packet carrying one string, stored as given, including null.
 */
package com.jalnefen.lib.e_cigarette;

import com.a.transport.Packet;

public class NameCommand extends Packet {

    public String text;

    public NameCommand(String content) {
        text = content;
    }

}
