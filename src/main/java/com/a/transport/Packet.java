package com.a.transport;

import java.io.Serializable;

/**
 * Helper class to send data thru intent.
 */
public class Packet implements Serializable {

}
