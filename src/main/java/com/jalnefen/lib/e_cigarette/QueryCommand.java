/*
 * Packet type with no fields of its own beyond what Packet supplies.
 */
package com.jalnefen.lib.e_cigarette;

import com.a.transport.Packet;

public class QueryCommand extends Packet {

}
