package com.jalnefen.lib.e_cigarette;

import android.content.Intent;
import android.os.IBinder;

import com.jalnefen.lib.e_cigarette.protocol.ProtocolHandler;
import com.a.transport.ServiceBinder;

import java.util.List;

/**
 * Every send method only forwards to ProtocolHandler; overriding here keeps the calls visible on
 * this service class.
 */
public class BluetoothLeService extends ProtocolHandler {

    /**
     * The super call runs first so ProtocolHandler sees the bind before the binder wrapping this
     * service is returned.
     */
    @Override
    public IBinder onBind(Intent intent) {
        super.onBind(intent);
        return new ServiceBinder(this);
    }

    @Override
    public void sendSetting(int index) {
        super.sendSetting(index);
    }

    @Override
    public void sendThreshold(int rawLow, int rawHigh, int rawStep) {
        super.sendThreshold(rawLow, rawHigh, rawStep);
    }

    @Override
    public void sendUsageRecord(int flags, String note, String tag, int stageIndex, int variant, String label) {
        super.sendUsageRecord(flags, note, tag, stageIndex, variant, label);
    }

    @Override
    public void sendLogEntry(String tag, int variant, int duration, int level, int stageIndex, long timestamp) {
        super.sendLogEntry(tag, variant, duration, level, stageIndex, timestamp);
    }

    @Override
    public void sendPair(String tag, String note) {
        super.sendPair(tag, note);
    }

    @Override
    public void sendTags(String tag, List<String> labels) {
        super.sendTags(tag, labels);
    }

    @Override
    public void sendTagList(List<String> labels) {
        super.sendTagList(labels);
    }

    @Override
    public void sendMode(int flags) {
        super.sendMode(flags);
    }

    @Override
    public void sendLevel(int duration, int level, int stageIndex) {
        super.sendLevel(duration, level, stageIndex);
    }

    @Override
    public void sendRatio(int duration, int rawValue, int enabled) {
        super.sendRatio(duration, rawValue, enabled);
    }

    @Override
    public void sendPin(String flags) {
        super.sendPin(flags);
    }

    @Override
    public void sendPassword(String charset) {
        super.sendPassword(charset);
    }

    @Override
    public void sendLock() {
        super.sendLock();
    }

    @Override
    public void sendUnlock() {
        super.sendUnlock();
    }

    @Override
    public void sendReset() {
        super.sendReset();
    }

    @Override
    public void sendPower() {
        super.sendPower();
    }

    @Override
    public void sendTime() {
        super.sendTime();
    }

    @Override
    public void sendQuery() {
        super.sendQuery();
    }
}
