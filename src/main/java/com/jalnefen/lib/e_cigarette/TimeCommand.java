/*
 * Packet keeping the given Date by reference, so later changes show through.
 */
package com.jalnefen.lib.e_cigarette;

import com.a.transport.Packet;

import java.util.Date;

public class TimeCommand extends Packet {

    public Date time;

    public TimeCommand(Date date) {
        time = date;
    }

}
