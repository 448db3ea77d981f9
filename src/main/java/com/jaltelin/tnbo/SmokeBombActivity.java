/*
 * Waits for UsageRecord packets in onPacket, shows each record's label in the cartridge text, and
 * passes the record to the inherited sessionManager for upload. Other packet types are ignored.
 */
package com.jaltelin.tnbo;

import android.os.Bundle;
import android.widget.TextView;

import com.a.transport.Packet;
import com.jalnefen.lib.e_cigarette.UsageRecord;

/**
 * Cartridge screen: the cartridge's data from the device is synced with the server.
 */
public class SmokeBombActivity extends NavigationActivity {
    private TextView cartridgeText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.smoke_bomb_activity);
        cartridgeText = (TextView) findViewById(R.id.cartridgeText);
    }

    @Override
    public void onPacket(Packet packet) {
        if (packet instanceof UsageRecord) {
            UsageRecord record = (UsageRecord) packet;
            // The text is replaced by each new record, so the screen shows the latest cartridge
            // received.
            cartridgeText.setText(record.label);
            sessionManager.uploadDevice(record);
        }
    }
}
