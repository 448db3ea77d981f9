/*
 * Packet with a single public string field, null until assigned.
 */
package com.jalnefen.lib.e_cigarette;

import com.a.transport.Packet;

public class TextInfo extends Packet {
    public String text;

}
