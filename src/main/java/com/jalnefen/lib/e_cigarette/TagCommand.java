/*
 * Packet carrying one string tag, stored as given, including null.
 */
package com.jalnefen.lib.e_cigarette;

import com.a.transport.Packet;

public class TagCommand extends Packet {

    public String tag;

    public TagCommand(String value) {
        tag = value;
    }

}
