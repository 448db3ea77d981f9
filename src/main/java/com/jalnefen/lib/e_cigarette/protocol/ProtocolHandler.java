/*
 * Runs a byte-frame protocol with a BLE device on top of BleService: it builds command frames,
 * sends them and turns the frames it receives into event objects. Every outgoing frame goes
 * through sendCommand, which adds a checksum and the 38 terminator; incoming bytes go from onData
 * into buffer, processBuffer cuts them into frames, and handleResponse posts an event for each one
 * through sendPacket(actionDataAvailable, ...). The handshake starts in onConnected and reaches
 * super.onConnected only when the device replies, either with a session key or with challengeB
 * after sendRandomBytes has sent challengeA. Encrypted commands mix both challenges and a fresh
 * nonce into the key, then send that nonce after the ciphertext. The fields busy, awaitingStatus
 * and pendingAction carry state from a send to the reply that follows it.
 */
package com.jalnefen.lib.e_cigarette.protocol;

import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.a.transport.HexUtil;
import com.a.transport.Padder;
import com.a.transport.ble.BleService;
import com.jalnefen.lib.e_cigarette.DeviceInfo;
import com.jalnefen.lib.e_cigarette.NameInfo;
import com.jalnefen.lib.e_cigarette.LockCommand;
import com.jalnefen.lib.e_cigarette.NameCommand;
import com.jalnefen.lib.e_cigarette.ClearCommand;
import com.jalnefen.lib.e_cigarette.DeviceStatus;
import com.jalnefen.lib.e_cigarette.SyncCommand;
import com.jalnefen.lib.e_cigarette.IntArrayQuery;
import com.jalnefen.lib.e_cigarette.ValueArray;
import com.jalnefen.lib.e_cigarette.StatusResponse;
import com.jalnefen.lib.e_cigarette.LevelInfo;
import com.jalnefen.lib.e_cigarette.SettingsResponse;
import com.jalnefen.lib.e_cigarette.CountedArray;
import com.jalnefen.lib.e_cigarette.TextInfo;
import com.jalnefen.lib.e_cigarette.LogEvent;
import com.jalnefen.lib.e_cigarette.StringCommand;
import com.jalnefen.lib.e_cigarette.TagCommand;
import com.jalnefen.lib.e_cigarette.TextMessage;
import com.jalnefen.lib.e_cigarette.PacketEncoder;
import com.jalnefen.lib.e_cigarette.SettingsInfo;
import com.jalnefen.lib.e_cigarette.PowerCommand;
import com.jalnefen.lib.e_cigarette.IntArrayCommand;
import com.jalnefen.lib.e_cigarette.RawDataPayload;
import com.jalnefen.lib.e_cigarette.QueryCommand;
import com.jalnefen.lib.e_cigarette.FlagCommand;
import com.jalnefen.lib.e_cigarette.SessionInfo;
import com.jalnefen.lib.e_cigarette.ProfileInfo;
import com.jalnefen.lib.e_cigarette.ToggleSetting;
import com.jalnefen.lib.e_cigarette.UsageRecord;
import com.jalnefen.lib.e_cigarette.StatusFlags;
import com.jalnefen.lib.e_cigarette.SwitchCommand;
import com.jalnefen.lib.e_cigarette.TimeCommand;
import com.jalnefen.lib.e_cigarette.TemperatureSetting;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Every outgoing byte passes through sendCommand and every incoming byte through processBuffer;
 * the two Handlers time the refresh task and the busy window.
 */
public class ProtocolHandler extends BleService {

    /**
     * Goes before the greeting text that onConnected sends.
     */
    private static final byte[] connectCmd = {};
    /**
     * Prefix of the device commands from sendMode through sendActivationSmokeBomb, except
     * sendPassword; the requests built on protocolHeader do not use it.
     */
    private static final byte[] smokeCmd = {0x2a, 0x45};

    /**
     * Command codes that follow smokeCmd: settingsCmd in sendSettingValues, presetCmd in
     * sendPreset, timeCmd in sendTime, scheduleCmd in sendSchedule, resetCmd in sendPower, modeCmd
     * in sendMode and lockCmd in sendLock.
     */
    private static final byte[] settingsCmd = {};
    private static final byte[] presetCmd = {};
    private static final byte[] timeCmd = {};
    private static final byte[] scheduleCmd = {};
    private static final byte[] resetCmd = {};
    private static final byte[] modeCmd = {};
    /**
     * Used by sendPin.
     */
    private static final byte[] pinCmd = {0x6c, 0x52};
    /**
     * Used by sendReset.
     */
    private static final byte[] unlockCmd2 = {0x6c, 0x44};
    private static final byte[] lockCmd = {};

    /**
     * Prefix for requestStatus, sendQuery, sendTimeSync and sendRandomBytes; received frames whose
     * first three bytes equal it go to the two-byte command branch of handleResponse.
     */
    private static final byte[] protocolHeader = new byte[]{};
    /**
     * Two-byte command codes. macHeader, statusHeader and queryHeader are both sent and matched
     * against replies, readTimeHeader and readMacHeader are only matched, and timeSyncHeader is
     * only sent.
     */
    private static final byte[] macHeader = new byte[]{0x52, 0x43};
    private static final byte[] readTimeHeader = new byte[]{0x52, 0x54};
    private static final byte[] timeSyncHeader = new byte[]{0x57, 0x54};
    private static final byte[] statusHeader = new byte[]{0x52, 0x4E};
    private static final byte[] writeNameHeader = new byte[]{0x57, 0x4E};
    private static final byte[] readMacHeader = new byte[]{0x52, 0x4D};
    private static final byte[] writeMacHeader = new byte[]{0x57, 0x4D};
    private static final byte[] queryHeader = new byte[]{0x52, 0x41};

    static {
        byte[] altCommandPrefix = {0x2a, 0x4d};
        byte[] altHeader = {0x4b, 0x4d};
    }

    /**
     * Set to the padded password in sendPassword or to bytes 8 to 15 of a reply frame;
     * sendSetting, sendAltSetting and sendChangePassword read it through encryptCommand.
     */
    private byte[] sessionKey;
    /**
     * One instance reused across three reply types; fields set by the first two are sent only when
     * the third arrives, and each send hands over the same object.
     */
    private StatusFlags statusFlags = new StatusFlags();
    /**
     * Shared padder for password fields and the fixed key parts in encryptWithKey and
     * encryptCommand.
     */
    private Padder padder8 = new Padder(8, false, "0");
    private Padder padder20 = new Padder(20);
    /**
     * challengeA is filled by sendRandomBytes and challengeB by the reply with macHeader;
     * encryptPacket folds each into four key bytes, so both must hold at least 20 bytes.
     */
    private byte[] challengeA = new byte[20];
    private byte[] challengeB = new byte[20];
    /**
     * Four random bytes drawn fresh by each encryptPacket call; callers send it after the
     * ciphertext. sendRandomBytes also uses it as scratch space.
     */
    private byte[] nonce = new byte[4];
    /**
     * Chooses how the shared sign-in reply is reported: 0 is set by sendPassword, 1 by
     * sendChangePassword and 2 by sendAltSetting. The reply does not reset it.
     */
    private int pendingAction = 0;
    /**
     * Holds received bytes until a whole frame is present; emptied on disconnect, on a bad frame
     * and on any exception while parsing.
     */
    private byte[] buffer = new byte[0];
    /**
     * onData drops every byte while this is false; onConnected sets it and onDisconnected clears
     * it.
     */
    private boolean ready = false;
    /**
     * The no-argument Handler binds to the Looper of the thread that creates this object, so
     * timeoutTask runs on that thread.
     */
    Handler handler = new Handler();
    /**
     * Posted by scheduleTimeout after 4000 ms and by the name reply after 9000 ms; removed on
     * disconnect, on the first history frame and before busy-wait sends.
     */
    private Runnable timeoutTask = new PeriodicRefreshTask(this);
    /**
     * Set by requestStatus(silent). While true, onWriteDone does not pass writes to the base
     * class, and the next status reply is consumed with no event, which clears it.
     */
    private boolean awaitingStatus = false;
    /**
     * While true, sendCommand drops every command with no error or queueing.
     */
    boolean busy = false;
    private Handler busyHandler = new Handler();
    /**
     * Posted by startBusyWait after 1000 ms, or at once by one reply branch in handleResponse.
     */
    private Runnable busyTask = new BusyResetTask(this);

    /**
     * Sent in plain form: four fixed bytes, then duration, level and stageIndex, each cast to one
     * byte, so 300 is sent as 44 (300 - 256).
     */
    protected void sendMode(int duration, int level, int stageIndex) {
        sendCommand(false,
                HexUtil.concat(smokeCmd,
                        new byte[]{},
                        modeCmd,
                        new byte[]{
                                0x43, 0x3f, (byte) 0xb5, (byte) 0xaa, (byte) duration, (byte) level, (byte) stageIndex
                        }));
    }

    /**
     * Sign-in: the padded password becomes the new sessionKey and is then encrypted with that same
     * key. The frame is the ciphertext followed by the nonce, with no smokeCmd prefix.
     * pendingAction 0 makes the reply appear as a FlagCommand.
     */
    protected void sendPassword(String password) {
        pendingAction = 0;
        // Has to be assigned before encryptCommand, which reads sessionKey as its key.
        sessionKey = padder8.padToBytes(password);
        byte[] encrypted = encryptCommand(HexUtil.concat(new byte[]{},
                sessionKey));
        sendCommand(false,
                HexUtil.concat(new byte[]{},
                        encrypted,
                        nonce));
    }

    protected void sendPin(String value) {
        // An empty value sends 1; text that is not a number throws NumberFormatException from
        // Integer.parseInt before anything is sent.
        String hex = Integer.toHexString(!TextUtils.isEmpty(value) ? Integer.parseInt(value) : 1);
        if (hex.length() < 4)
            hex = new Padder(4, true, "0").pad(hex);
        // the value is sent low byte first
        byte[] valueBytes = HexUtil.hexToBytes(hex.substring(2) + hex.substring(0, 2));
        // Busy-wait send: the refresh timeout is cancelled and other commands are dropped for the
        // next 1000 ms.
        sendCommand(true, HexUtil.concat(smokeCmd,
                new byte[]{},
                pinCmd,
                new byte[]{},
                valueBytes));
    }

    /**
     * Plain text is sessionKey followed by one index byte, encrypted with sessionKey.
     * pendingAction is left as it was, so the reply is reported by whichever action was set last.
     */
    protected void sendSetting(int index) {
        byte[] encrypted = encryptCommand(HexUtil.concat(new byte[]{},
                sessionKey, new byte[]{
                        (byte) index
                }));
        sendCommand(false, HexUtil.concat(smokeCmd,
                new byte[]{},
                encrypted,
                nonce));
    }

    /**
     * Same frame as sendSetting, but pendingAction 2 makes the shared reply appear as a
     * LockCommand logged as bind or unbind.
     */
    protected void sendAltSetting(int flags) {
        pendingAction = 2;
        byte[] encrypted = encryptCommand(HexUtil.concat(new byte[]{},
                sessionKey, new byte[]{
                        (byte) flags
                }));
        sendCommand(false, HexUtil.concat(smokeCmd,
                new byte[]{},
                encrypted,
                nonce));
    }

    /**
     * Plain text is the old and new padded passwords, encrypted with the current sessionKey rather
     * than the old-password argument; sessionKey is not changed here.
     */
    protected void sendChangePassword(String password, String newPassword) {
        pendingAction = 1;
        byte[] encrypted = encryptCommand(HexUtil.concat(new byte[]{}, padder8.padToBytes(password), padder8.padToBytes(newPassword)));
        sendCommand(false, HexUtil.concat(smokeCmd,
                new byte[]{},
                encrypted,
                nonce));
    }

    /**
     * Key without sessionKey, used by both activation commands so they work before sign-in.
     */
    private byte[] encryptWithKey(byte[] data) {
        return encryptPacket(data, padder8.padToBytes(""), padder8.padToBytes(""));
    }

    /**
     * Needs sessionKey to be set first, by sendPassword or by a session-key reply.
     */
    private byte[] encryptCommand(byte[] data) {
        return encryptPacket(data, sessionKey, padder8.padToBytes(""));
    }

    /**
     * The key stream is key, padding, the fresh nonce, then challengeA and challengeB each folded
     * to four bytes by reverseHexBytes and hexStringToBytes, so it changes with every call and
     * every handshake.
     */
    private byte[] encryptPacket(byte[] data, byte[] key, byte[] padding) {
        // Drawn before the key stream is built; callers read nonce after this returns, so the
        // nonce they send is the one mixed into the key.
        new SecureRandom().nextBytes(nonce);
        byte[] keyStream = HexUtil.concat(key,
                padding,
                nonce,
                hexStringToBytes(reverseHexBytes(challengeA)),
                hexStringToBytes(reverseHexBytes(challengeB)));
        if (keyStream.length == 0)
            return new byte[0];
        // PacketEncoder, keyed by this stream, produces the bytes that are sent.
        return new PacketEncoder(keyStream).scramble(data);
    }

    /**
     * smokeCmd followed by resetCmd, sent in plain form.
     */
    protected void sendPower() {
        sendCommand(false,
                HexUtil.concat(smokeCmd,
                        new byte[]{},
                        resetCmd,
                        new byte[]{}));
    }

    /**
     * smokeCmd followed by unlockCmd2, sent in plain form.
     */
    protected void sendReset() {
        sendCommand(false,
                HexUtil.concat(smokeCmd,
                        new byte[]{},
                        unlockCmd2,
                        new byte[]{}));
    }

    /**
     * Only the smokeCmd prefix and trailer, sent as a busy-wait command.
     */
    protected void sendUnlock() {
        sendCommand(true,
                HexUtil.concat(smokeCmd,
                        new byte[][]{}));
    }

    /**
     * smokeCmd followed by lockCmd, sent in plain form.
     */
    protected void sendLock() {
        sendCommand(false,
                HexUtil.concat(smokeCmd,
                        new byte[]{},
                        lockCmd,
                        new byte[]{}));
    }

    /**
     * Removing before posting keeps at most one pending run, so each call restarts the 4-second
     * countdown.
     */
    final void scheduleTimeout() {
        handler.removeCallbacks(timeoutTask);
        handler.postDelayed(timeoutTask, 4000L);
    }

    /**
     * Each value becomes two hex digits and then one byte; for example 25 gives "19", which is
     * byte 0x19.
     */
    protected void sendSettingValues(int rawLow, int rawHigh, int rawStep) {
        byte[] lowByte = HexUtil.hexToBytes(new Padder(2, true, "0").pad(Integer.toHexString(rawLow)));
        byte[] highByte = HexUtil.hexToBytes(new Padder(2, true, "0").pad(Integer.toHexString(rawHigh)));
        byte[] stepByte = HexUtil.hexToBytes(new Padder(2, true, "0").pad(Integer.toHexString(rawStep)));
        sendCommand(false,
                HexUtil.concat(smokeCmd,
                        new byte[]{},
                        settingsCmd,
                        new byte[]{},
                        lowByte,
                        highByte,
                        stepByte));
    }

    /**
     * silent is stored in awaitingStatus; when true, the write is not reported to the base class
     * and the reply produces no NameCommand. The 20 zero bytes fill the request body.
     */
    void requestStatus(boolean silent) {
        awaitingStatus = silent;
        sendCommand(false,
                HexUtil.concat(protocolHeader,
                        statusHeader,
                        new byte[20]));
    }

    /**
     * The reply matches queryHeader and comes back as a TemperatureSetting.
     */
    protected void sendQuery() {
        sendCommand(false,
                HexUtil.concat(protocolHeader,
                        queryHeader,
                        new byte[20]));
    }

    /**
     * Packs three single bytes in the same way as sendSettingValues.
     */
    protected void sendTime(int duration, int rawValue, int enabled) {
        byte[] durationByte = HexUtil.hexToBytes(new Padder(2, true, "0").pad(Integer.toHexString(duration)));
        byte[] valueByte = HexUtil.hexToBytes(new Padder(2, true, "0").pad(Integer.toHexString(rawValue)));
        byte[] enabledByte = HexUtil.hexToBytes(new Padder(2, true, "0").pad(Integer.toHexString(enabled)));
        sendCommand(false,
                HexUtil.concat(smokeCmd,
                        new byte[]{},
                        timeCmd,
                        new byte[]{},
                        durationByte,
                        valueByte,
                        enabledByte));
    }

    /**
     * Needs at least ten labels, or List.get throws. Each label is a decimal number written as one
     * byte, and an empty label writes 00, so the payload is always ten bytes.
     */
    protected void sendSchedule(String tag, List<String> labels) {
        int i = parseIntOrZero(tag);
        String hex = "";
        for (int j = 0; j < 10; j++) {
            String label = labels.get(j);
            if (!TextUtils.isEmpty(label))
                hex = hex + new Padder(2, true, "0").pad(Integer.toHexString(Integer.parseInt(label)));
            else
                hex = hex + "00";
        }
        sendCommand(false,
                HexUtil.concat(smokeCmd,
                        new byte[]{},
                        scheduleCmd,
                        new byte[]{},
                        HexUtil.hexToBytes(hex)));
    }

    /**
     * Builds the same ten-byte payload as sendSchedule, under presetCmd.
     */
    protected void sendPreset(List<String> labels) {
        String hex = "";
        for (int i = 0; i < 10; i++) {
            String label = labels.get(i);
            if (!TextUtils.isEmpty(label))
                hex = hex + new Padder(2, true, "0").pad(Integer.toHexString(Integer.parseInt(label)));
            else
                hex = hex + "00";
        }
        sendCommand(false,
                HexUtil.concat(smokeCmd,
                        new byte[]{},
                        presetCmd,
                        new byte[]{},
                        HexUtil.hexToBytes(hex)));
    }

    /**
     * Body: four zero bytes, the year modulo 100, a zero byte, the month (1 added because Calendar
     * months start at 0), day, hour, minute, second, then nine zero bytes.
     */
    protected void sendTimeSync() {
        Calendar localCalendar = Calendar.getInstance();
        sendCommand(false,
                HexUtil.concat(protocolHeader,
                        timeSyncHeader,
                        new byte[4],
                        new byte[]{
                                (byte) (localCalendar.get(Calendar.YEAR) % 100),
                                (byte) 0,
                                (byte) (1 + localCalendar
                                        .get(Calendar.MONTH)),
                                (byte) localCalendar
                                        .get(Calendar.DATE),
                                (byte) localCalendar
                                        .get(Calendar.HOUR_OF_DAY),
                                (byte) localCalendar
                                        .get(Calendar.MINUTE),
                                (byte) localCalendar
                                        .get(Calendar.SECOND)
                        }, new byte[9]));
    }

    /**
     * The date text must match yyyy-MM-dd HH:mm:ss in the default time zone; when it does not, the
     * fields keep the current time from Calendar.getInstance.
     */
    protected void sendActivation(int flags, String name, String phone, int stageIndex, int variant, String date) {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            calendar.setTime(format.parse(date));
        } catch (ParseException e) {
            // an unparsable date keeps the current time
        }
        int year = calendar.get(Calendar.YEAR) % 100;
        int month = 1 + calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DATE);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);
        // Plain text: a flags byte, name padded to 22 bytes, phone padded to 14, stageIndex,
        // variant, then eight time bytes ending in 32. It is encrypted with encryptWithKey, so no
        // sign-in is needed.
        byte[] encrypted = encryptWithKey(HexUtil.concat(new byte[]{},
                new byte[]{
                        (byte) flags
                },
                new Padder(22).padBytes(HexUtil.textToBytes(name)),
                new Padder(14).padBytes(HexUtil.textToBytes(phone)),
                new byte[]{
                        (byte) stageIndex
                },
                new byte[]{
                        (byte) variant
                },
                new byte[]{
                        (byte) year,
                        0,
                        (byte) month,
                        (byte) day,
                        (byte) hour,
                        (byte) minute,
                        (byte) second,
                        32
                }));
        // The nonce comes after the ciphertext so the device can rebuild the same key stream.
        sendCommand(false,
                HexUtil.concat(smokeCmd,
                        new byte[]{},
                        encrypted,
                        nonce));
    }

    /**
     * mouth and limit go out as two bytes each, low byte first. totalTime is multiplied by 10 and
     * sent as four bytes, low byte first, so the reader multiplies it by 0.1 again.
     */
    protected void sendActivationSmokeBomb(String tag, int variant, int duration, int mouth, int limit, long totalTime) {
        String mouthHex = new Padder(4, true, "0").pad(Integer.toHexString(mouth));
        Log.v("1", "activationSmokeBomb mouthString " + mouthHex.length() + " " + mouthHex);
        String limitHex = new Padder(4, true, "0").pad(Integer.toHexString(limit));
        String timeHex = new Padder(8, true, "0").pad(Long.toHexString(10 * totalTime));
        // Rotating each four-digit half and putting the low half first gives full little-endian
        // order: 100 becomes 1000, "000003e8", then "e803" + "0000", which is bytes e8 03 00 00.
        String totalTimeHex = rotateHexString(timeHex.substring(4)) + rotateHexString(timeHex.substring(0, 4));
        Log.v("1", "activationSmokeBomb totalTimeString " + totalTimeHex.length() + " " + totalTimeHex);
        // tag must be an even-length hex string, because it is converted to bytes directly.
        byte[] encrypted = encryptWithKey(HexUtil.concat(new byte[]{},
                HexUtil.hexToBytes(tag),
                new byte[]{
                        (byte) variant
                },
                new byte[]{
                        (byte) duration
                },
                HexUtil.hexToBytes(rotateHexString(mouthHex)),
                HexUtil.hexToBytes(rotateHexString(limitHex)),
                HexUtil.hexToBytes(totalTimeHex)));
        Log.v("1", "activationSmokeBomb ----- " + HexUtil.hexToBytes(mouthHex).length);
        Log.v("1", "activationSmokeBomb ----- " + HexUtil.hexToBytes(totalTimeHex).length);
        sendCommand(false,
                HexUtil.concat(smokeCmd,
                        new byte[]{},
                        encrypted,
                        nonce));
    }

    // Sums five 32-bit hex words and returns the sum in little-endian byte order.
    private static byte[] hexStringToBytes(String paramString) {
        // Each word is read as eight hex digits, so it is never negative, and the sum is kept in a
        // long so it does not overflow inside the loop.
        long l = 0L;
        for (int i = 0; i < 5; i++) {
            int j = i << 3;
            l += Long.parseLong(paramString.substring(j, j + 8), 16);
        }

        // The int cast keeps only the low 32 bits: five words of ffffffff add up to 4fffffffb,
        // which is kept as fffffffb. Five words of 00000001 give 00000005, which is returned as
        // bytes 05 00 00 00.
        String str = HexUtil.bytesToHex(ByteBuffer.allocate(4).putInt((int) l).array());
        // The order 6,7,4,5,2,3,0,1 reverses the four bytes, so the sum comes out little-endian.
        char[] arrayOfChar = {
                str.charAt(6), str.charAt(7), str.charAt(4), str.charAt(5), str.charAt(2), str.charAt(3),
                str.charAt(0), str.charAt(1)
        };
        return HexUtil.hexToBytes(new String(arrayOfChar));
    }

    // Reverses the byte order inside each of the five 4-byte words.
    private static String reverseHexBytes(byte[] paramArrayOfByte) {
        String str1 = "";
        for (int i = 0; i < 5; i++) {
            String str2 = HexUtil.bytesToHex(paramArrayOfByte);
            int j = i << 3;
            // Needs at least 20 bytes, and bytes past 20 are ignored. With hexStringToBytes, each
            // word is read little-endian: bytes 01 00 00 00 become "00000001", which is 1.
            String word = str2.substring(j, j + 8);
            char[] arrayOfChar = {
                    word.charAt(6), word.charAt(7), word.charAt(4), word.charAt(5), word.charAt(2), word.charAt(3),
                    word.charAt(0), word.charAt(1)
            };
            str1 = str1 + new String(arrayOfChar);
        }
        return str1;
    }

    /**
     * Moves the first two hex digits to the end, so "012c" becomes "2c01"; for a four-digit string
     * this swaps its two bytes. A string shorter than two characters throws.
     */
    private static String rotateHexString(String hex) {
        return hex.substring(2) + hex.substring(0, 2);
    }

    /**
     * Builds a new 20-byte challengeA from five 4-byte draws and sends it after macHeader; the
     * device's reply with the same code supplies challengeB.
     */
    private void sendRandomBytes() {
        challengeA = new byte[0];
        SecureRandom random = new SecureRandom();
        for (int i = 0; i < 5; i++) {
            random.nextBytes(nonce);
            challengeA = HexUtil.concat(challengeA,
                    nonce);
        }
        sendCommand(false,
                HexUtil.concat(protocolHeader,
                        macHeader,
                        challengeA));
    }

    @Override
    public void onData(byte[] data) {
        // Null or empty notifications, and any data that arrives before onConnected, are dropped.
        if (data != null) {
            if (data.length == 0) return;
            if (ready) {
                try {
                    Log.v("1", "@@@ : " + data.length);
                    // Appending before parsing joins a frame that arrives split over several
                    // notifications.
                    buffer = HexUtil.concat(buffer, data);
                    processBuffer();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * The base class is not told about the connection here; super.onConnected runs only when the
     * session-key reply or the macHeader reply arrives.
     */
    @Override
    public void onConnected() {
        ready = true;
        sendCommand(false,
                HexUtil.concat(connectCmd,
                        HexUtil.textToBytes("SMARTCHIP "),
                        new byte[5]));
    }

    @Override
    public void onDisconnected() {
        // The base class runs first; then the timeout stops and further data is dropped until the
        // next onConnected.
        super.onDisconnected();
        handler.removeCallbacks(timeoutTask);
        ready = false;
        // A frame cut off by the drop is not joined to the next link's data.
        buffer = new byte[0];
    }

    @Override
    public void onWriteDone(byte[] sent) {

        if (sent != null) {
            Log.v("1", "" + HexUtil.bytesToHex(sent) + " - " + sent.length + " - " + new String(sent));
        }

        // While a silent status request is pending, no write reaches the base class, and this
        // lasts until the status reply clears the flag.
        if (awaitingStatus) {
            return;
        }

        super.onWriteDone(sent);
    }

    // The third byte of a frame holds its length; a valid frame ends with 38.
    private void processBuffer() {
        try {
            if (buffer.length > 2) {
                // The byte is signed, so lengths 0x80 to 0xff read as negative and fail the 10 to
                // 80 range check, which empties the buffer.
                byte frameLength = buffer[2];

                if (frameLength <= 80 && frameLength >= 10) {
                    int length = buffer.length;
                    boolean valid = true;
                    // Only the length byte and the last byte of a frame are checked here. Example:
                    // 25 bytes buffered with length 20 give a 20-byte frame, and the other 5 bytes
                    // stay for the next pass.
                    if (length > frameLength) {
                        byte[] frame = HexUtil.copyRange(buffer, 0, frameLength);
                        if (frame[frameLength - 1] != 38)
                            valid = false;
                        Log.v("1", "" + valid);
                        if (valid) {
                            handleResponse(frame);
                            buffer = HexUtil.copyRange(buffer, frameLength, buffer.length);
                            // Recursion handles each further complete frame already in the buffer,
                            // one call per frame.
                            processBuffer();
                            return;
                        }
                        // A frame with a bad end byte drops the whole buffer, so parsing starts
                        // again from the next notification.
                        buffer = new byte[0];
                        return;
                    }
                    // Fewer bytes than the frame length means the frame is incomplete, and the
                    // buffer is kept until more arrives.
                    if (buffer.length == frameLength) {
                        if (buffer[frameLength - 1] != 38)
                            valid = false;
                        Log.v("1", "" + valid);
                        if (valid)
                            handleResponse(buffer);
                        buffer = new byte[0];
                    }
                    return;
                }
                buffer = new byte[0];
                return;
            }
            // Two bytes or fewer hold no length yet: they wait for the rest of the frame.
            Log.v("1", "");
        } catch (Exception e) {
            // Exceptions from handleResponse, such as reading past the end of a short frame, land
            // here and drop the whole buffer, frames after the bad one included.
            e.printStackTrace();
            buffer = new byte[0];
        }
    }

    private void handleResponse(byte[] paramArrayOfByte) {
        // Usually the whole frame; the read-MAC and name branches replace it with the payload
        // slice, which is what the final RawDataPayload carries.
        byte[] rawData = paramArrayOfByte;

        if (paramArrayOfByte == null || paramArrayOfByte.length == 0) {
            return;
        }
        Log.v("1", "### " + paramArrayOfByte.length);

        // Branches compare a fixed part of the frame (bytes 3 to 7, 0 to 7, 0 to 6, 3 to 6 or the
        // whole frame) with a code. In this else-if chain the first match wins, so order matters.
        if (Arrays.equals(HexUtil.copyRange(paramArrayOfByte, 3, 8), new byte[]{})) {
            // parseHexBytes takes the count before the offset: here 3 values from byte 8, below 10
            // values from byte 8.
            sendPacket(actionDataAvailable, new IntArrayQuery(parseHexBytes(paramArrayOfByte, 3, 8)));
        } else if (Arrays.equals(HexUtil.copyRange(paramArrayOfByte, 3, 8), new byte[]{})) {
            // no event for this response
        } else if (Arrays.equals(HexUtil.copyRange(paramArrayOfByte, 3, 8), new byte[]{})) {
            sendPacket(actionDataAvailable, new IntArrayCommand(parseHexBytes(paramArrayOfByte, 10, 8)));
        } else if (Arrays.equals(HexUtil.copyRange(paramArrayOfByte, 3, 8), new byte[]{})) {
            // no event for this response
        } else if (Arrays.equals(HexUtil.copyRange(paramArrayOfByte, 3, 8), new byte[]{})) {
            sendPacket(actionDataAvailable, new ValueArray(parseHexBytes(paramArrayOfByte, 3, 8)));
        } else if (Arrays.equals(HexUtil.copyRange(paramArrayOfByte, 3, 8), new byte[]{})) {
            // no event for this response
        } else if (Arrays.equals(HexUtil.copyRange(paramArrayOfByte, 3, 8), new byte[]{})) {
            // Byte 8 is read as an unsigned count, and 10 values follow from byte 9.
            int count = Integer.parseInt(HexUtil.bytesToHex(new byte[]{paramArrayOfByte[8]}), 16);
            sendPacket(actionDataAvailable, new CountedArray(count, parseHexBytes(paramArrayOfByte, 10, 9)));
        } else if (Arrays.equals(HexUtil.copyRange(paramArrayOfByte, 3, 8), new byte[]{})) {
            // no event for this response
        } else if (Arrays.equals(HexUtil.copyRange(paramArrayOfByte, 3, 8), new byte[]{})) {
            // Byte 8 equal to 2 gives a ProfileInfo; any other value gives a ToggleSetting with
            // the same layout from byte 10 on.
            if (paramArrayOfByte[8] == 2) {
                boolean hasRecord = paramArrayOfByte[9] == 1;
                ProfileInfo record = new ProfileInfo();
                if (hasRecord) {
                    record.id = Integer.parseInt(HexUtil.bytesToHex(new byte[]{paramArrayOfByte[10]}), 16);
                    record.values = parseHexBytes(paramArrayOfByte, 10, 11);
                    // Multi-byte fields are little-endian: byte 22 is the high byte and byte 21
                    // the low one.
                    record.count = Integer.parseInt(HexUtil.bytesToHex(new byte[]{paramArrayOfByte[22], paramArrayOfByte[21]}), 16);
                    // Four bytes in tenths, so e8 03 00 00 at bytes 23 to 26 gives 1000 × 0.1 =
                    // 100.0.
                    record.maxValue = Long.parseLong(HexUtil.bytesToHex(new byte[]{paramArrayOfByte[26], paramArrayOfByte[25], paramArrayOfByte[24], paramArrayOfByte[23]}), 16) * 0.1F;
                    record.minValue = Integer.parseInt(HexUtil.bytesToHex(new byte[]{paramArrayOfByte[28], paramArrayOfByte[27]}), 16) * 0.1F;
                    record.name = HexUtil.bytesToTextTrimmed(HexUtil.copyRange(paramArrayOfByte, 29, 44), true);
                    record.time = parseDate(HexUtil.copyRange(paramArrayOfByte, 44, 51), false);
                    record.status = Integer.parseInt(HexUtil.bytesToHex(new byte[]{paramArrayOfByte[51]}), 16);
                } else {
                    record.values = new int[10];
                }
                // Bytes 52 to 59 are read only from frames longer than 60 bytes; shorter frames
                // leave note unset.
                if (paramArrayOfByte.length > 60) {
                    record.note = HexUtil.bytesToHex(HexUtil.copyRange(paramArrayOfByte, 52, 60));
                }
                sendPacket(actionDataAvailable, record);
            } else {
                ToggleSetting toggle = new ToggleSetting();
                // Only byte value 10 counts as enabled.
                toggle.enabled = paramArrayOfByte[9] == 10;
                toggle.values = parseHexBytes(paramArrayOfByte, 10, 11);
                toggle.level = Integer.parseInt(HexUtil.bytesToHex(new byte[]{paramArrayOfByte[22], paramArrayOfByte[21]}), 16);
                toggle.ratio = 0.1F * Long.parseLong(HexUtil.bytesToHex(new byte[]{paramArrayOfByte[26], paramArrayOfByte[25], paramArrayOfByte[24], paramArrayOfByte[23]}), 16);
                sendPacket(actionDataAvailable, toggle);
            }
        } else if (Arrays.equals(HexUtil.copyRange(paramArrayOfByte, 3, 8), new byte[]{})) {
            SettingsInfo settings = new SettingsInfo();
            // Seven single-byte settings in bytes 8 to 14, each read as unsigned.
            settings.mode = Integer.parseInt(HexUtil.bytesToHex(new byte[]{paramArrayOfByte[8]}), 16);
            settings.level = Integer.parseInt(HexUtil.bytesToHex(new byte[]{paramArrayOfByte[9]}), 16);
            settings.power = Integer.parseInt(HexUtil.bytesToHex(new byte[]{paramArrayOfByte[10]}), 16);
            settings.voltage = Integer.parseInt(HexUtil.bytesToHex(new byte[]{paramArrayOfByte[11]}), 16);
            settings.temperature = Integer.parseInt(HexUtil.bytesToHex(new byte[]{paramArrayOfByte[12]}), 16);
            settings.childLock = Integer.parseInt(HexUtil.bytesToHex(new byte[]{paramArrayOfByte[13]}), 16);
            settings.activation = Integer.parseInt(HexUtil.bytesToHex(new byte[]{paramArrayOfByte[14]}), 16);
            sendPacket(actionDataAvailable, settings);
        } else if (Arrays.equals(HexUtil.copyRange(paramArrayOfByte, 0, 8), new byte[]{})) {
            // Byte 8 equal to 2 gives a UsageRecord; any other value gives a SessionInfo.
            if (paramArrayOfByte[8] == 2) {
                Log.v("1", "objectTagDataBaseSpecial ");
                UsageRecord usage = new UsageRecord();
                usage.mode = Integer.parseInt(HexUtil.bytesToHex(new byte[]{paramArrayOfByte[9]}), 16);
                usage.flags = Integer.parseInt(HexUtil.bytesToHex(new byte[]{paramArrayOfByte[10]}), 16);
                usage.label = HexUtil.bytesToHex(HexUtil.copyRange(paramArrayOfByte, 11, 19));
                usage.sequence = Integer.parseInt(HexUtil.bytesToHex(new byte[]{paramArrayOfByte[19]}), 16);
                usage.puffCount = Integer.parseInt(HexUtil.bytesToHex(new byte[]{paramArrayOfByte[21], paramArrayOfByte[20]}), 16);
                usage.mouth = Integer.parseInt(HexUtil.bytesToHex(new byte[]{paramArrayOfByte[23], paramArrayOfByte[22]}), 16);
                // Four-byte little-endian value in tenths, the reverse of the encoding in
                // sendActivationSmokeBomb.
                usage.totalTime = 0.1F * Long.parseLong(HexUtil.bytesToHex(new byte[]{paramArrayOfByte[27], paramArrayOfByte[26], paramArrayOfByte[25], paramArrayOfByte[24]}), 16);
                usage.samples = parseHexBytes(paramArrayOfByte, 10, 28);
                usage.timestamp = parseDate(HexUtil.copyRange(paramArrayOfByte, 38, 46), false);
                usage.count = Integer.parseInt(HexUtil.bytesToHex(new byte[]{paramArrayOfByte[31]}), 16);
                sendPacket(actionDataAvailable, usage);
            } else {
                SessionInfo session = new SessionInfo();
                session.puffTimes = parseHexBytes(paramArrayOfByte, 10, 11);
                session.sessionId = Integer.parseInt(HexUtil.bytesToHex(new byte[]{paramArrayOfByte[22], paramArrayOfByte[21]}), 16);
                session.batteryLevel = 0.1F * Long.parseLong(HexUtil.bytesToHex(new byte[]{paramArrayOfByte[26], paramArrayOfByte[25], paramArrayOfByte[24], paramArrayOfByte[23]}), 16);
                sendPacket(actionDataAvailable, session);
            }
        } else if (Arrays.equals(HexUtil.copyRange(paramArrayOfByte, 0, 8), new byte[]{})) {
            // Only stored; it is sent later inside statusFlags with the third frame type.
            statusFlags.flagA = paramArrayOfByte[8] == 1;
        } else if (Arrays.equals(HexUtil.copyRange(paramArrayOfByte, 0, 8), new byte[]{})) {
            statusFlags.flagB = paramArrayOfByte[8] == 1;
        } else if (Arrays.equals(HexUtil.copyRange(paramArrayOfByte, 0, 8), new byte[]{})) {
            statusFlags.flagC = paramArrayOfByte[8] == 1;
            // Little-endian pairs through parseScaled: bytes 10 0e give 0x0e10 = 3600, which
            // becomes 7.2.
            statusFlags.voltage = parseScaled(HexUtil.bytesToHex(new byte[]{paramArrayOfByte[10], paramArrayOfByte[9]}));
            statusFlags.current = parseScaled(HexUtil.bytesToHex(new byte[]{paramArrayOfByte[12], paramArrayOfByte[11]}));
            statusFlags.flagF = paramArrayOfByte[13] == 1;
            statusFlags.text = HexUtil.bytesToHex(HexUtil.copyRange(paramArrayOfByte, 14, 22));
            sendPacket(actionDataAvailable, statusFlags);
        } else if (Arrays.equals(HexUtil.copyRange(paramArrayOfByte, 0, 7), new byte[]{})) {
            // Opens a 1-second busy window, so commands sent while this report is handled are
            // dropped.
            startBusyWait();
            sendPacket(actionDataAvailable, parseDeviceInfo(HexUtil.copyRange(paramArrayOfByte, 7, paramArrayOfByte.length)));
        } else if (Arrays.equals(HexUtil.copyRange(paramArrayOfByte, 0, 7), new byte[]{})) {
            // Cancels the delayed busyTask and posts it to run at once, ending the wait early.
            busyHandler.removeCallbacks(busyTask);
            busyHandler.post(busyTask);
            sendPacket(actionDataAvailable, new QueryCommand());
        } else if (Arrays.equals(HexUtil.copyRange(paramArrayOfByte, 0, 7), new byte[]{})) {
            sendPacket(actionDataAvailable, new SwitchCommand(paramArrayOfByte[8] == 1));
        } else if (Arrays.equals(HexUtil.copyRange(paramArrayOfByte, 3, 8), new byte[]{})) {
            // Produces an event only when byte 8 is 2; other values yield only the raw payload.
            if (paramArrayOfByte[8] == 2) {
                DeviceStatus status = new DeviceStatus();
                status.enabled = paramArrayOfByte[9] == 1;
                status.level = Integer.parseInt(HexUtil.bytesToHex(new byte[]{paramArrayOfByte[10]}), 16);
                status.count = Integer.parseInt(HexUtil.bytesToHex(new byte[]{paramArrayOfByte[12], paramArrayOfByte[11]}), 16);
                status.label = HexUtil.bytesToHex(HexUtil.copyRange(paramArrayOfByte, 13, 21));
                sendPacket(actionDataAvailable, status);
            }
        } else if (Arrays.equals(HexUtil.copyRange(paramArrayOfByte, 3, 7), new byte[]{})) {
            // index 0 starts the history, 65535 ends it
            int index = Integer.parseInt(HexUtil.bytesToHex(new byte[]{paramArrayOfByte[8], paramArrayOfByte[7]}), 16);

            // Index 0 stops the refresh timeout and 65535 restarts it, so the refresh is held back
            // while history frames arrive.
            if (index == 0) {
                handler.removeCallbacks(timeoutTask);
                SettingsResponse first = new SettingsResponse();
                first.settings = parseDeviceInfo(HexUtil.copyRange(paramArrayOfByte, 9, paramArrayOfByte.length));
                sendPacket(actionDataAvailable, first);
            } else if (index == 65535) {
                scheduleTimeout();
                StatusResponse last = new StatusResponse();
                last.status = parseDeviceInfo(HexUtil.copyRange(paramArrayOfByte, 9, paramArrayOfByte.length));
                sendPacket(actionDataAvailable, last);
            } else {
                LevelInfo entry = new LevelInfo();
                entry.index = index;
                entry.count = Integer.parseInt(HexUtil.bytesToHex(new byte[]{paramArrayOfByte[8]}), 16);
                entry.level = Integer.parseInt(HexUtil.bytesToHex(new byte[]{paramArrayOfByte[9]}), 16);
                // Bytes 10 and 11 are little-endian tenths.
                entry.ratio = 0.1F * Integer.parseInt(HexUtil.bytesToHex(new byte[]{paramArrayOfByte[11], paramArrayOfByte[10]}), 16);
                sendPacket(actionDataAvailable, entry);
            }
        } else if (Arrays.equals(HexUtil.copyRange(paramArrayOfByte, 3, 8), new byte[]{})) {
            TextInfo lockState = new TextInfo();
            String str;
            // Byte 8: 1 is lock, 2 is unlock, anything else is fail.
            if (paramArrayOfByte[8] == 1)
                str = "lock";
            else if (paramArrayOfByte[8] == 2)
                str = "unlock";
            else
                str = "fail";
            lockState.text = str;
            sendPacket(actionDataAvailable, lockState);
        } else if (Arrays.equals(HexUtil.copyRange(paramArrayOfByte, 3, 8), new byte[]{})) {
            NameInfo activationState = new NameInfo();
            String str;
            // Byte 8 values 1 and 2 are the success results; anything else sets fail.
            if (paramArrayOfByte[8] == 1) {
                str = "";
            } else {
                if (paramArrayOfByte[8] == 2) {
                    str = "";
                } else {
                    str = "fail";
                }
            }
            activationState.deviceName = str;
            sendPacket(actionDataAvailable, activationState);
        } else if (Arrays.equals(HexUtil.copyRange(paramArrayOfByte, 3, 8), new byte[]{})) {
            DeviceInfo activationInfo = new DeviceInfo();
            String str;
            // Here success is byte 8 equal to 1 or 0, unlike the branch above.
            if (paramArrayOfByte[8] == 1) {
                str = "";
            } else {
                if (paramArrayOfByte[8] == 0) {
                    str = "";
                } else {
                    str = "fail";
                }
            }
            activationInfo.model = str;
            activationInfo.version = HexUtil.bytesToTextTrimmed(HexUtil.copyRange(paramArrayOfByte, 9, 31), true);
            activationInfo.serial = HexUtil.bytesToTextTrimmed(HexUtil.copyRange(paramArrayOfByte, 31, 45), true);
            // Only byte value 1 counts as connected.
            activationInfo.connected = paramArrayOfByte[45] == 1;
            activationInfo.rssi = Integer.parseInt(HexUtil.bytesToHex(new byte[]{paramArrayOfByte[46]}), 16);
            activationInfo.lastSeen = parseDate(HexUtil.copyRange(paramArrayOfByte, 47, 55), false);
            sendPacket(actionDataAvailable, activationInfo);
        } else if (Arrays.equals(HexUtil.copyRange(paramArrayOfByte, 3, 8), new byte[]{})) {
            String str;
            // Byte 8 values 1, 2 and 3 are the success results; anything else is fail.
            if (paramArrayOfByte[8] == 1) {
                str = "";
            } else if (paramArrayOfByte[8] == 2) {
                str = "";
            } else if (paramArrayOfByte[8] == 3) {
                str = "";
            } else {
                str = "fail";
            }
            TextMessage modeResult = new TextMessage();
            modeResult.message = str;
            sendPacket(actionDataAvailable, modeResult);
        } else if (Arrays.equals(HexUtil.copyRange(paramArrayOfByte, 3, 8), new byte[]{})) {
            // Eight key bytes from 8 to 15; this is one of the two points where the base class
            // learns of the connection and the 4-second refresh timer starts.
            sessionKey = HexUtil.copyRange(paramArrayOfByte, 8, 16);
            super.onConnected();
            scheduleTimeout();
        } else if (Arrays.equals(paramArrayOfByte, new byte[]{})) {
            // A match on the whole frame starts the challenge exchange.
            sendRandomBytes();
        } else if (Arrays.equals(paramArrayOfByte, new byte[]{})) {
            sendPacket(actionDataAvailable, new SyncCommand());
        } else if (Arrays.equals(HexUtil.copyRange(paramArrayOfByte, 3, 7), new byte[]{})) {
            String str;
            // Sign-out replies are told apart by their fifth code byte; the other replies in this
            // group are read by pendingAction. Byte 8 equal to 1 means success.
            if (Arrays.equals(HexUtil.copyRange(paramArrayOfByte, 3, 8), new byte[]{})) {
                if (paramArrayOfByte[8] == 1)
                    str = "signOut pass";
                else
                    str = "signOut fail";
                sendLog(str);
            } else if (pendingAction == 0) {
                if (paramArrayOfByte[8] == 1)
                    str = "signIn pass";
                else
                    str = "signIn fail";
                sendLog(str);
                sendPacket(actionDataAvailable, new FlagCommand(paramArrayOfByte[8] == 1));
            } else if (pendingAction == 1) {
                if (paramArrayOfByte[8] == 1)
                    str = "change password pass";
                else
                    str = "change password fail";
                sendLog(str);
                sendPacket(actionDataAvailable, new PowerCommand(paramArrayOfByte[8] == 1));
            } else {
                if (paramArrayOfByte[8] == 1)
                    str = "bind connect mac";
                else
                    str = "unbind connect mac";
                sendLog(str);
                sendPacket(actionDataAvailable, new LockCommand(paramArrayOfByte[8] == 1));
            }
        } else if (Arrays.equals(paramArrayOfByte, new byte[]{})) {
            sendPacket(actionDataAvailable, new ClearCommand());
        } else if (Arrays.equals(protocolHeader, HexUtil.firstThreeBytes(paramArrayOfByte))) {
            byte[] command = HexUtil.copyRange(paramArrayOfByte, 3, 5);
            if (matchesCommand(command, macHeader)) {
                // Twenty bytes, 5 to 24; with challengeA now known, encrypted commands can be
                // built.
                challengeB = HexUtil.copyRange(paramArrayOfByte, 5, 25);
                super.onConnected();
                scheduleTimeout();
            } else if (matchesCommand(command, readTimeHeader)) {
                sendLog("ReadTime OK");
                // The date starts at byte 9 and uses a short year, so 2000 is added.
                sendPacket(actionDataAvailable, new TimeCommand(parseDate(HexUtil.copyRange(paramArrayOfByte, 9, 16), true)));
            } else if (matchesCommand(command, readMacHeader)) {
                sendLog("ReadMAC OK");
                rawData = HexUtil.copyRange(paramArrayOfByte, 5, 17);
                sendPacket(actionDataAvailable, new TagCommand(HexUtil.bytesToTextTrimmed(rawData, true)));
            } else if (matchesCommand(command, statusHeader)) {
                // This reply answers a silent requestStatus: it is consumed with no events, not
                // even RawDataPayload, and the flag is cleared.
                if (awaitingStatus) {
                    awaitingStatus = false;
                    return;
                }
                handler.removeCallbacks(timeoutTask);
                // Restarts the refresh timer with 9000 ms instead of the usual 4000.
                handler.postDelayed(timeoutTask, 9000L);
                sendLog("ReadBleName OK");
                rawData = HexUtil.copyRange(paramArrayOfByte, 5, 25);
                sendPacket(actionDataAvailable, new NameCommand(HexUtil.bytesToText(rawData).trim()));
            } else if (matchesCommand(command, queryHeader)) {
                sendLog("");
                // Two little-endian values from bytes 5-6 and 7-8, scaled by parseScaled; the flag
                // is true when byte 12 is zero.
                String str = HexUtil.bytesToHex(new byte[]{paramArrayOfByte[6], paramArrayOfByte[5]});
                String str1 = HexUtil.bytesToHex(new byte[]{paramArrayOfByte[8], paramArrayOfByte[7]});
                sendPacket(actionDataAvailable, new TemperatureSetting(parseScaled(str), parseScaled(str1), paramArrayOfByte[12] == 0));
            }
        }

        // Posted after every branch; only the empty-frame and silent-status returns skip it.
        sendPacket(actionDataAvailable, new RawDataPayload(rawData));
    }

    /**
     * Reads count bytes starting at offset, each as 0 to 255 through a hex round trip, which is
     * the same as b & 0xff. A short frame throws, and processBuffer catches it.
     */
    private static int[] parseHexBytes(byte[] bytes, int count, int offset) {
        int[] values = new int[count];
        for (int i = 0; i < values.length; i++)
            values[i] = Integer.parseInt(HexUtil.bytesToHex(new byte[]{bytes[(i + offset)]}), 16);
        return values;
    }

    /**
     * Needs at least 32 bytes: multi-byte fields are little-endian, bytes 20 to 23 are skipped,
     * and the date at 24 to 30 has a two-byte year with nothing added.
     */
    private static LogEvent parseDeviceInfo(byte[] paramArrayOfByte) {
        LogEvent localLogEvent = new LogEvent();
        localLogEvent.mode = Integer.parseInt(HexUtil.bytesToHex(new byte[]{paramArrayOfByte[0]}), 16);
        localLogEvent.level = Integer.parseInt(HexUtil.bytesToHex(new byte[]{paramArrayOfByte[1]}), 16);
        localLogEvent.type = Integer.parseInt(HexUtil.bytesToHex(new byte[]{paramArrayOfByte[2]}), 16);
        localLogEvent.status = Integer.parseInt(HexUtil.bytesToHex(new byte[]{paramArrayOfByte[3]}), 16);
        localLogEvent.puffCount = Integer.parseInt(HexUtil.bytesToHex(new byte[]{paramArrayOfByte[5], paramArrayOfByte[4]}), 16);
        localLogEvent.duration = 0.1F * Integer.parseInt(HexUtil.bytesToHex(new byte[]{paramArrayOfByte[7], paramArrayOfByte[6]}), 16);
        localLogEvent.totalTime = 0.1F * (float) Long.parseLong(HexUtil.bytesToHex(new byte[]{paramArrayOfByte[11], paramArrayOfByte[10], paramArrayOfByte[9], paramArrayOfByte[8]}), 16);
        localLogEvent.serial = HexUtil.bytesToHex(HexUtil.copyRange(paramArrayOfByte, 12, 20));
        localLogEvent.date = parseDate(HexUtil.copyRange(paramArrayOfByte, 24, 31), false);
        localLogEvent.state = Integer.parseInt(HexUtil.bytesToHex(new byte[]{paramArrayOfByte[31]}), 16);
        return localLogEvent;
    }

    private void sendLog(String message) {
        sendPacket(actionDataAvailable, new StringCommand(message));
    }

    private static float parseScaled(String hex) {
        // 3600 × 0.002F is about 7.2000003 as a float; BigDecimal with HALF_UP to two places
        // removes that float noise before the value is returned.
        return new BigDecimal(Integer.parseInt(hex, 16) * 0.002F).setScale(2, RoundingMode.HALF_UP).floatValue();
    }

    private static Date parseDate(byte[] bytes, boolean shortYear) {
        // The year is read little-endian from bytes 0 and 1; shortYear adds 2000 for devices that
        // send only two digits.
        int year = Integer.parseInt(HexUtil.bytesToHex(new byte[]{bytes[1], bytes[0]}), 16);
        int month = Integer.parseInt(HexUtil.bytesToHex(new byte[]{bytes[2]}), 16);
        int day = Integer.parseInt(HexUtil.bytesToHex(new byte[]{bytes[3]}), 16);
        int hour = Integer.parseInt(HexUtil.bytesToHex(new byte[]{bytes[4]}), 16);
        int minute = Integer.parseInt(HexUtil.bytesToHex(new byte[]{bytes[5]}), 16);
        int second = Integer.parseInt(HexUtil.bytesToHex(new byte[]{bytes[6]}), 16);
        Calendar calendar = Calendar.getInstance();
        Log.v("111", month + "");
        // Calendar months start at 0, hence month - 1. set does not touch milliseconds, so the
        // result keeps the milliseconds of the current time.
        calendar.set(year + (shortYear ? 2000 : 0), month - 1, day, hour, minute, second);
        return calendar.getTime();
    }

    // A reply starting with lowercase 'r' matches the uppercase command.
    private static boolean matchesCommand(byte[] reply, byte[] command) {
        // Only the first byte is shifted: 'r' minus 32 is 'R', and the second byte must match
        // exactly. The reply must have at least two bytes.
        if (reply[0] == 'r') {
            byte[] upper = new byte[]{(byte) (reply[0] - 32), reply[1]};
            return Arrays.equals(upper, command);
        }
        if (Arrays.equals(reply, command))
            return true;
        return false;
    }

    private static int parseIntOrZero(String value) {
        // Null or empty gives 0; any other text goes to Integer.parseInt and throws if it is not a
        // number.
        if (!TextUtils.isEmpty(value))
            return Integer.parseInt(value);
        return 0;
    }

    // Appends a checksum byte and the 38 terminator before sending.
    private void sendCommand(boolean busyWait, byte[] command) {

        // Commands are dropped while busy, even the one that would start a new busy window.
        if (busy) return;

        if (busyWait) {
            handler.removeCallbacks(timeoutTask);
            startBusyWait();
        }
        // Byte addition wraps modulo 256. Example: command bytes 01 02 add to 3, so the trailer is
        // 41 then 38.
        byte b = 0;
        for (int i = 0; i < command.length; i++)
            b = (byte) (b + command[i]);

        byte[] trailer = {(byte) (b + 38), 38};
        send(HexUtil.concat(command, trailer));
    }

    private void startBusyWait() {
        // Marks the link busy and restarts the 1000 ms countdown of busyTask, so each call extends
        // the window rather than adding a second one.
        busy = true;
        busyHandler.removeCallbacks(busyTask);
        busyHandler.postDelayed(busyTask, 1000L);
    }

}
