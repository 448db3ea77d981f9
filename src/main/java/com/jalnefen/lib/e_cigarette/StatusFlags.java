/*
 * Packet with a text field, four booleans and two floats, all public, with no logic of its own.
 */
package com.jalnefen.lib.e_cigarette;

import com.a.transport.Packet;

public class StatusFlags extends Packet {

    public String text;
    public boolean flagA;
    public boolean flagB;
    public boolean flagC;
    public boolean flagF;
    public float voltage;
    public float current;

}
