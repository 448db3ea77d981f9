/*
 * Android bound service that hands each binding client a ServiceBinder around this instance and
 * passes every send call straight to ProtocolHandler. The overrides add no logic of their own, so
 * what gets sent and in what format is decided entirely in the superclass.
 */
package com.jalnefen.lib.e_cigarette;

import android.content.Intent;
import android.os.IBinder;

import com.jalnefen.lib.e_cigarette.protocol.ProtocolHandler;
import com.a.transport.ServiceBinder;

import java.util.List;

public class BluetoothLeService extends ProtocolHandler {

    @Override
    public IBinder onBind(Intent intent) {
        // The superclass's onBind still runs for its side effects, but its return value is dropped
        // in favor of the binder built below.
        super.onBind(intent);
        // Each bind gets a new ServiceBinder, and every one of them refers to this same service
        // instance.
        return new ServiceBinder(this);
    }

    @Override
    public void sendSetting(int index) {
        super.sendSetting(index);
    }

    @Override
    public void sendSettingValues(int rawLow, int rawHigh, int rawStep) {
        super.sendSettingValues(rawLow, rawHigh, rawStep);
    }

    /**
     * Arguments pass through in the same order and unchecked, so callers must match
     * ProtocolHandler's parameter order exactly.
     */
    @Override
    public void sendActivation(int flags, String name, String phone, int stageIndex, int variant, String date) {
        super.sendActivation(flags, name, phone, stageIndex, variant, date);
    }

    @Override
    public void sendActivationSmokeBomb(String tag, int variant, int duration, int mouth, int limit, long totalTime) {
        super.sendActivationSmokeBomb(tag, variant, duration, mouth, limit, totalTime);
    }

    @Override
    public void sendChangePassword(String password, String newPassword) {
        super.sendChangePassword(password, newPassword);
    }

    @Override
    public void sendSchedule(String tag, List<String> labels) {
        super.sendSchedule(tag, labels);
    }

    @Override
    public void sendPreset(List<String> labels) {
        super.sendPreset(labels);
    }

    @Override
    public void sendAltSetting(int flags) {
        super.sendAltSetting(flags);
    }

    @Override
    public void sendMode(int duration, int level, int stageIndex) {
        super.sendMode(duration, level, stageIndex);
    }

    @Override
    public void sendTime(int duration, int rawValue, int enabled) {
        super.sendTime(duration, rawValue, enabled);
    }

    @Override
    public void sendPin(String value) {
        super.sendPin(value);
    }

    @Override
    public void sendPassword(String password) {
        super.sendPassword(password);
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
    public void sendTimeSync() {
        super.sendTimeSync();
    }

    @Override
    public void sendQuery() {
        super.sendQuery();
    }
}
