/*
 * Packet holding a temperature, a threshold and an on/off flag; the constructor takes them in that
 * order, which differs from the order the fields are declared in.
 */
package com.jalnefen.lib.e_cigarette;

import com.a.transport.Packet;

public class TemperatureSetting extends Packet {

    public boolean enabled;
    public float temperature;
    public float threshold;

    public TemperatureSetting(float temperature, float threshold, boolean enabled) {
        this.temperature = temperature;
        this.threshold = threshold;
        this.enabled = enabled;
    }

}
