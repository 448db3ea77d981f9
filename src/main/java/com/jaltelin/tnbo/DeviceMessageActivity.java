/*
 * Shows the device name and address that the scan screen saved, read once from preferences in
 * onCreate; with nothing saved, both fields show the empty default.
 */
package com.jaltelin.tnbo;

import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows the paired device's name and address.
 */
public class DeviceMessageActivity extends NavigationActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_message_activity);
        ((TextView) findViewById(R.id.deviceName)).setText(Prefs.getPreference(this, "DEVICE_NAME", ""));
        ((TextView) findViewById(R.id.deviceAddress)).setText(Prefs.getPreference(this, "DEVICE_ADDRESS", ""));
    }
}
