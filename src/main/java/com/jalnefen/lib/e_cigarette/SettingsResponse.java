/*
 * Packet wrapping a single LogEvent in a public field, null until assigned.
 */
package com.jalnefen.lib.e_cigarette;

import com.a.transport.Packet;

public class SettingsResponse extends Packet {

    public LogEvent settings;

}
