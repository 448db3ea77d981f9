package com.jaltelin.tnbo;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.LinearLayout;

import com.a.transport.Packet;
import com.jalnefen.lib.e_cigarette.LevelInfo;

/**
 * Home screen and launcher: the ten segments light up while the device reports a puff.
 */
public class HomeScreenActivity extends NavigationActivity {
    /**
     * The running home screen, so that login and device release can close it.
     */
    public static Activity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set on every create; a newer home screen replaces the reference, and nothing here clears
        // it.
        activity = this;
        setContentView(R.layout.home_screen_activity);
        SegmentView.attachSegments((LinearLayout) findViewById(R.id.segmentContainer), this);
        // Nobody signed in: the login screen opens over the home screen.
        if (TextUtils.isEmpty(Prefs.getPreference(this, "LOGIN_ACCOUNT", ""))) {
            openScreen(LoginActivity.class);
        }
    }

    @Override
    public void onPacket(Packet packet) {
        if (packet instanceof LevelInfo) {
            // Only LevelInfo drives the segments; every other packet is ignored here.
            SegmentView.startCycle(((LevelInfo) packet).index);
        }
    }
}
