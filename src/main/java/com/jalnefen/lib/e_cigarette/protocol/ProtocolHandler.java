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
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ProtocolHandler extends BleService {

    private static final byte[] connectCmd = {};
    private static final byte[] smokeCmd = {0x2a, 0x45};

    private static final byte[] settingsCmd = {};
    private static final byte[] presetCmd = {};
    private static final byte[] timeCmd = {};
    private static final byte[] scheduleCmd = {};
    private static final byte[] resetCmd = {};
    private static final byte[] modeCmd = {};
    private static final byte[] pinCmd = {0x6c, 0x52};
    private static final byte[] unlockCmd2 = {0x6c, 0x44};
    private static final byte[] lockCmd = {};

    private static final byte[] protocolHeader = new byte[]{};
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

    private byte[] sessionKey;
    private StatusFlags statusFlags = new StatusFlags();
    private Padder padder8 = new Padder(8, false, "0");
    private Padder padder20 = new Padder(20);
    private byte[] challengeA = new byte[20];
    private byte[] challengeB = new byte[20];
    private byte[] nonce = new byte[4];
    private int pendingAction = 0;
    private byte[] buffer = new byte[0];
    private boolean ready = false;
    Handler handler = new Handler();
    private Runnable timeoutTask = new PeriodicRefreshTask(this);
    private boolean awaitingStatus = false;
    boolean busy = false;
    private Handler busyHandler = new Handler();
    private Runnable busyTask = new BusyResetTask(this);

    protected void sendMode(int i, int i2, int i3) {
        sendCommand(false,
                HexUtil.concat(smokeCmd,
                        new byte[]{},
                        modeCmd,
                        new byte[]{
                                (byte) 0x43, (byte) 0x3f, (byte) 0xb5, (byte) 0xaa, (byte) i, (byte) i2, (byte) i3
                        }));
    }

    protected void sendPassword(String paramString) {
        pendingAction = 0;
        sessionKey = padder8.padToBytes(paramString);
        byte[] arrayOfByte = encryptCommand(HexUtil.concat(new byte[]{},
                sessionKey));
        sendCommand(false,
                HexUtil.concat(new byte[]{},
                        arrayOfByte,
                        nonce));
    }

    protected void sendPin(String paramString) {
        String str = Integer.toHexString(!TextUtils.isEmpty(paramString) ? Integer.parseInt(paramString) : 1);
        if (str.length() < 4)
            str = new Padder(4, true, "0").pad(str);
        // the value is sent low byte first
        byte[] arrayOfByte = HexUtil.hexToBytes(str.substring(2) + str.substring(0, 2));
        sendCommand(true, HexUtil.concat(smokeCmd,
                new byte[]{},
                pinCmd,
                new byte[]{},
                arrayOfByte));
    }

    protected void sendSetting(int paramInt) {
        byte[] arrayOfByte = encryptCommand(HexUtil.concat(new byte[]{},
                sessionKey, new byte[]{
                        (byte) paramInt
                }));
        sendCommand(false, HexUtil.concat(smokeCmd,
                new byte[]{},
                arrayOfByte,
                nonce));
    }

    protected void sendAltSetting(int paramInt) {
        pendingAction = 2;
        byte[] arrayOfByte = encryptCommand(HexUtil.concat(new byte[]{},
                sessionKey, new byte[]{
                        (byte) paramInt
                }));
        sendCommand(false, HexUtil.concat(smokeCmd,
                new byte[]{},
                arrayOfByte,
                nonce));
    }

    protected void sendChangePassword(String paramString1, String paramString2) {
        pendingAction = 1;
        byte[] arrayOfByte = encryptCommand(HexUtil.concat(new byte[]{}, new byte[][]{padder8.padToBytes(paramString1), padder8.padToBytes(paramString2)}));
        sendCommand(false, HexUtil.concat(smokeCmd,
                new byte[]{},
                arrayOfByte,
                nonce));
    }

    private byte[] encryptWithKey(byte[] paramArrayOfByte) {
        return encryptPacket(paramArrayOfByte, padder8.padToBytes(""), padder8.padToBytes(""));
    }

    private byte[] encryptCommand(byte[] paramArrayOfByte) {
        return encryptPacket(paramArrayOfByte, sessionKey, padder8.padToBytes(""));
    }

    private byte[] encryptPacket(byte[] paramArrayOfByte1, byte[] paramArrayOfByte2, byte[] paramArrayOfByte3) {
        new SecureRandom().nextBytes(nonce);
        byte[] arrayOfByte = HexUtil.concat(paramArrayOfByte2,
                paramArrayOfByte3,
                nonce,
                hexStringToBytes(reverseHexBytes(challengeA)),
                hexStringToBytes(reverseHexBytes(challengeB)));
        if (arrayOfByte.length == 0)
            return new byte[0];
        return new PacketEncoder(arrayOfByte).scramble(paramArrayOfByte1);
    }

    protected void sendPower() {
        sendCommand(false,
                HexUtil.concat(smokeCmd,
                        new byte[]{},
                        resetCmd,
                        new byte[]{}));
    }

    protected void sendReset() {
        sendCommand(false,
                HexUtil.concat(smokeCmd,
                        new byte[]{},
                        unlockCmd2,
                        new byte[]{}));
    }

    protected void sendUnlock() {
        sendCommand(true,
                HexUtil.concat(smokeCmd,
                        new byte[][]{}));
    }

    protected void sendLock() {
        sendCommand(false,
                HexUtil.concat(smokeCmd,
                        new byte[]{},
                        lockCmd,
                        new byte[]{}));
    }

    final void scheduleTimeout() {
        handler.removeCallbacks(timeoutTask);
        handler.postDelayed(timeoutTask, 4000L);
    }

    protected void sendSettingValues(int i, int i2, int i3) {
        byte[] arrayOfByte1 = HexUtil.hexToBytes(new Padder(2, true, "0").pad(Integer.toHexString(i)));
        byte[] arrayOfByte2 = HexUtil.hexToBytes(new Padder(2, true, "0").pad(Integer.toHexString(i2)));
        byte[] arrayOfByte3 = HexUtil.hexToBytes(new Padder(2, true, "0").pad(Integer.toHexString(i3)));
        sendCommand(false,
                HexUtil.concat(smokeCmd,
                        new byte[]{},
                        settingsCmd,
                        new byte[]{},
                        arrayOfByte1,
                        arrayOfByte2,
                        arrayOfByte3));
    }

    void requestStatus(boolean paramBoolean) {
        awaitingStatus = paramBoolean;
        sendCommand(false,
                HexUtil.concat(protocolHeader,
                        statusHeader,
                        new byte[20]));
    }

    protected void sendQuery() {
        sendCommand(false,
                HexUtil.concat(protocolHeader,
                        queryHeader,
                        new byte[20]));
    }

    protected void sendTime(int i, int i2, int i3) {
        byte[] arrayOfByte1 = HexUtil.hexToBytes(new Padder(2, true, "0").pad(Integer.toHexString(i)));
        byte[] arrayOfByte2 = HexUtil.hexToBytes(new Padder(2, true, "0").pad(Integer.toHexString(i2)));
        byte[] arrayOfByte3 = HexUtil.hexToBytes(new Padder(2, true, "0").pad(Integer.toHexString(i3)));
        sendCommand(false,
                HexUtil.concat(smokeCmd,
                        new byte[]{},
                        timeCmd,
                        new byte[]{},
                        arrayOfByte1,
                        arrayOfByte2,
                        arrayOfByte3));
    }

    protected void sendSchedule(String paramString, List<String> paramList) {
        int i = parseIntOrZero(paramString);
        String str = "";
        for (int j = 0; j < 10; j++) {
            paramString = paramList.get(j);
            if (!TextUtils.isEmpty(paramString))
                str = str + new Padder(2, true, "0").pad(Integer.toHexString(Integer.parseInt(paramString)));
            else
                str = str + "00";
        }
        sendCommand(false,
                HexUtil.concat(smokeCmd,
                        new byte[]{},
                        scheduleCmd,
                        new byte[]{},
                        HexUtil.hexToBytes(str)));
    }

    protected void sendPreset(List<String> paramList) {
        String str = "";
        for (int i = 0; i < 10; i++) {
            String str1 = paramList.get(i);
            if (!TextUtils.isEmpty(str1))
                str = str + new Padder(2, true, "0").pad(Integer.toHexString(Integer.parseInt(str1)));
            else
                str = str + "00";
        }
        sendCommand(false,
                HexUtil.concat(smokeCmd,
                        new byte[]{},
                        presetCmd,
                        new byte[]{},
                        HexUtil.hexToBytes(str)));
    }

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

    protected void sendActivation(int i, String paramString1, String paramString2, int j, int k, String paramString3) {
        Calendar localCalendar = Calendar.getInstance();
        SimpleDateFormat localSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            localCalendar.setTime(localSimpleDateFormat.parse(paramString3));
        } catch (ParseException localParseException) {
            // an unparsable date keeps the current time
        }
        int i1 = localCalendar.get(Calendar.YEAR) % 100;
        int i2 = 1 + localCalendar.get(Calendar.MONTH);
        int i3 = localCalendar.get(Calendar.DATE);
        int i4 = localCalendar.get(Calendar.HOUR_OF_DAY);
        int i5 = localCalendar.get(Calendar.MINUTE);
        int i6 = localCalendar.get(Calendar.SECOND);
        byte[] arrayOfByte = encryptWithKey(HexUtil.concat(new byte[]{},
                new byte[]{
                        (byte) i
                },
                new Padder(22).padBytes(HexUtil.textToBytes(paramString1)),
                new Padder(14).padBytes(HexUtil.textToBytes(paramString2)),
                new byte[]{
                        (byte) j
                },
                new byte[]{
                        (byte) k
                },
                new byte[]{
                        ((byte) i1),
                        ((byte) 0),
                        ((byte) i2),
                        ((byte) i3),
                        ((byte) i4),
                        ((byte) i5),
                        ((byte) i6),
                        ((byte) 32)
                }));
        sendCommand(false,
                HexUtil.concat(smokeCmd,
                        new byte[]{},
                        arrayOfByte,
                        nonce));
    }

    protected void sendActivationSmokeBomb(String paramString, int i, int j, int k, int l, long l1) {
        String str1 = new Padder(4, true, "0").pad(Integer.toHexString(k));
        Log.v("1", "activationSmokeBomb mouthString " + str1.length() + " " + str1);
        String str2 = new Padder(4, true, "0").pad(Integer.toHexString(l));
        String str3 = new Padder(8, true, "0").pad(Long.toHexString(10 * l1));
        String str4 = rotateHexString(str3.substring(4)) + rotateHexString(str3.substring(0, 4));
        Log.v("1", "activationSmokeBomb totalTimeString " + str4.length() + " " + str4);
        byte[] arrayOfByte = encryptWithKey(HexUtil.concat(new byte[]{},
                HexUtil.hexToBytes(paramString),
                new byte[]{
                        (byte) i
                },
                new byte[]{
                        (byte) j
                },
                HexUtil.hexToBytes(rotateHexString(str1)),
                HexUtil.hexToBytes(rotateHexString(str2)),
                HexUtil.hexToBytes(str4)));
        Log.v("1", "activationSmokeBomb ----- " + HexUtil.hexToBytes(str1).length);
        Log.v("1", "activationSmokeBomb ----- " + HexUtil.hexToBytes(str4).length);
        sendCommand(false,
                HexUtil.concat(smokeCmd,
                        new byte[]{},
                        arrayOfByte,
                        nonce));
    }

    // Sums five 32-bit hex words and returns the sum in little-endian byte order.
    private static byte[] hexStringToBytes(String paramString) {
        long l = 0L;
        for (int i = 0; i < 5; i++) {
            int j = i << 3;
            l += Long.parseLong(paramString.substring(j, j + 8), 16);
        }

        String str = HexUtil.bytesToHex(ByteBuffer.allocate(4).putInt((int) l).array());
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
            String word = str2.substring(j, j + 8);
            char[] arrayOfChar = {
                    word.charAt(6), word.charAt(7), word.charAt(4), word.charAt(5), word.charAt(2), word.charAt(3),
                    word.charAt(0), word.charAt(1)
            };
            str1 = str1 + new String(arrayOfChar);
        }
        return str1;
    }

    private static String rotateHexString(String paramString) {
        return paramString.substring(2) + paramString.substring(0, 2);
    }

    private void sendRandomBytes() {
        challengeA = new byte[0];
        SecureRandom localRandom = new SecureRandom();
        for (int i = 0; i < 5; i++) {
            localRandom.nextBytes(nonce);
            challengeA = HexUtil.concat(challengeA,
                    new byte[][]{nonce});
        }
        sendCommand(false,
                HexUtil.concat(protocolHeader,
                        macHeader,
                        challengeA));
    }

    @Override
    public void onData(byte[] paramArrayOfByte) {
        if (paramArrayOfByte != null) {
            if (paramArrayOfByte.length == 0) return;
            if (ready) {
                try {
                    Log.v("1", "@@@ : " + paramArrayOfByte.length);
                    buffer = HexUtil.concat(buffer, new byte[][]{paramArrayOfByte});
                    processBuffer();
                } catch (Exception localException) {
                }
            }
        }
    }

    @Override
    public void onConnected() {
        ready = true;
        sendCommand(false,
                HexUtil.concat(connectCmd,
                        new byte[][]{HexUtil.textToBytes("SMARTCHIP "),
                        new byte[5]}));
    }

    @Override
    public void onDisconnected() {
        super.onDisconnected();
        handler.removeCallbacks(timeoutTask);
        ready = false;
        // A frame cut off by the drop is not joined to the next link's data.
        buffer = new byte[0];
    }

    @Override
    public void onWriteDone(byte[] paramArrayOfByte) {

        if (paramArrayOfByte != null) {
            Log.v("1", "" + HexUtil.bytesToHex(paramArrayOfByte) + " - " + paramArrayOfByte.length + " - " + new String(paramArrayOfByte));
        }

        if (awaitingStatus) {
            return;
        }

        super.onWriteDone(paramArrayOfByte);
    }

    // The third byte of a frame holds its length; a valid frame ends with 38.
    private void processBuffer() {
        try {
            if (buffer.length > 2) {
                byte frameLength = buffer[2];

                if (frameLength <= 80 && frameLength >= 10) {
                    int length = buffer.length;
                    boolean bool = true;
                    if (length > frameLength) {
                        byte[] arrayOfByte = HexUtil.copyRange(buffer, 0, frameLength);
                        if (arrayOfByte[frameLength - 1] != 38)
                            bool = false;
                        Log.v("1", "" + bool);
                        if (bool) {
                            handleResponse(arrayOfByte);
                            buffer = HexUtil.copyRange(buffer, frameLength, buffer.length);
                            processBuffer();
                            return;
                        }
                        buffer = new byte[0];
                        return;
                    }
                    if (buffer.length == frameLength) {
                        if (buffer[frameLength - 1] != 38)
                            bool = false;
                        Log.v("1", "" + bool);
                        if (bool)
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
            e.printStackTrace();
            buffer = new byte[0];
        }
    }

    private void handleResponse(byte[] paramArrayOfByte) {
        byte[] rawData = paramArrayOfByte;

        if (paramArrayOfByte == null || paramArrayOfByte.length == 0) {
            return;
        }
        Log.v("1", "### " + paramArrayOfByte.length);

        if (Arrays.equals(HexUtil.copyRange(paramArrayOfByte, 3, 8), new byte[]{})) {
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
            int i = Integer.parseInt(HexUtil.bytesToHex(new byte[]{paramArrayOfByte[8]}), 16);
            sendPacket(actionDataAvailable, new CountedArray(i, parseHexBytes(paramArrayOfByte, 10, 9)));
        } else if (Arrays.equals(HexUtil.copyRange(paramArrayOfByte, 3, 8), new byte[]{})) {
            // no event for this response
        } else if (Arrays.equals(HexUtil.copyRange(paramArrayOfByte, 3, 8), new byte[]{})) {
            if (paramArrayOfByte[8] == 2) {
                boolean hasRecord = paramArrayOfByte[9] == 1;
                ProfileInfo localRecord = new ProfileInfo();
                if (hasRecord) {
                    localRecord.id = Integer.parseInt(HexUtil.bytesToHex(new byte[]{paramArrayOfByte[10]}), 16);
                    localRecord.values = parseHexBytes(paramArrayOfByte, 10, 11);
                    localRecord.count = Integer.parseInt(HexUtil.bytesToHex(new byte[]{paramArrayOfByte[22], paramArrayOfByte[21]}), 16);
                    localRecord.maxValue = Long.parseLong(HexUtil.bytesToHex(new byte[]{paramArrayOfByte[26], paramArrayOfByte[25], paramArrayOfByte[24], paramArrayOfByte[23]}), 16) * 0.1F;
                    localRecord.minValue = Integer.parseInt(HexUtil.bytesToHex(new byte[]{paramArrayOfByte[28], paramArrayOfByte[27]}), 16) * 0.1F;
                    localRecord.name = HexUtil.bytesToTextTrimmed(HexUtil.copyRange(paramArrayOfByte, 29, 44), true);
                    localRecord.time = parseDate(HexUtil.copyRange(paramArrayOfByte, 44, 51), false);
                    localRecord.status = Integer.parseInt(HexUtil.bytesToHex(new byte[]{paramArrayOfByte[51]}), 16);
                } else {
                    localRecord.values = new int[10];
                }
                if (paramArrayOfByte.length > 60) {
                    localRecord.note = HexUtil.bytesToHex(HexUtil.copyRange(paramArrayOfByte, 52, 60));
                }
                sendPacket(actionDataAvailable, localRecord);
            } else {
                ToggleSetting localac = new ToggleSetting();
                localac.enabled = paramArrayOfByte[9] == (byte) 10;
                localac.values = parseHexBytes(paramArrayOfByte, 10, 11);
                localac.level = Integer.parseInt(HexUtil.bytesToHex(new byte[]{paramArrayOfByte[22], paramArrayOfByte[21]}), 16);
                localac.ratio = 0.1F * (float) Long.parseLong(HexUtil.bytesToHex(new byte[]{paramArrayOfByte[26], paramArrayOfByte[25], paramArrayOfByte[24], paramArrayOfByte[23]}), 16);
                sendPacket(actionDataAvailable, localac);
            }
        } else if (Arrays.equals(HexUtil.copyRange(paramArrayOfByte, 3, 8), new byte[]{})) {
            SettingsInfo localObject = new SettingsInfo();
            localObject.mode = Integer.parseInt(HexUtil.bytesToHex(new byte[]{paramArrayOfByte[8]}), 16);
            localObject.level = Integer.parseInt(HexUtil.bytesToHex(new byte[]{paramArrayOfByte[9]}), 16);
            localObject.power = Integer.parseInt(HexUtil.bytesToHex(new byte[]{paramArrayOfByte[10]}), 16);
            localObject.voltage = Integer.parseInt(HexUtil.bytesToHex(new byte[]{paramArrayOfByte[11]}), 16);
            localObject.temperature = Integer.parseInt(HexUtil.bytesToHex(new byte[]{paramArrayOfByte[12]}), 16);
            localObject.childLock = Integer.parseInt(HexUtil.bytesToHex(new byte[]{paramArrayOfByte[13]}), 16);
            localObject.activation = Integer.parseInt(HexUtil.bytesToHex(new byte[]{paramArrayOfByte[14]}), 16);
            sendPacket(actionDataAvailable, localObject);
        } else if (Arrays.equals(HexUtil.copyRange(paramArrayOfByte, 0, 8), new byte[]{})) {
            if (paramArrayOfByte[8] == 2) {
                Log.v("1", "objectTagDataBaseSpecial ");
                UsageRecord localab = new UsageRecord();
                localab.mode = Integer.parseInt(HexUtil.bytesToHex(new byte[]{paramArrayOfByte[9]}), 16);
                localab.flags = Integer.parseInt(HexUtil.bytesToHex(new byte[]{paramArrayOfByte[10]}), 16);
                localab.label = HexUtil.bytesToHex(HexUtil.copyRange(paramArrayOfByte, 11, 19));
                localab.sequence = Integer.parseInt(HexUtil.bytesToHex(new byte[]{paramArrayOfByte[19]}), 16);
                localab.power = Integer.parseInt(HexUtil.bytesToHex(new byte[]{paramArrayOfByte[21], paramArrayOfByte[20]}), 16);
                localab.mouth = Integer.parseInt(HexUtil.bytesToHex(new byte[]{paramArrayOfByte[23], paramArrayOfByte[22]}), 16);
                localab.resistance = 0.1F * (float) Long.parseLong(HexUtil.bytesToHex(new byte[]{paramArrayOfByte[27], paramArrayOfByte[26], paramArrayOfByte[25], paramArrayOfByte[24]}), 16);
                localab.samples = parseHexBytes(paramArrayOfByte, 10, 28);
                localab.timestamp = parseDate(HexUtil.copyRange(paramArrayOfByte, 38, 46), false);
                localab.count = Integer.parseInt(HexUtil.bytesToHex(new byte[]{paramArrayOfByte[31]}), 16);
                sendPacket(actionDataAvailable, localab);
            } else {
                SessionInfo localaa = new SessionInfo();
                localaa.puffTimes = parseHexBytes(paramArrayOfByte, 10, 11);
                localaa.sessionId = Integer.parseInt(HexUtil.bytesToHex(new byte[]{paramArrayOfByte[22], paramArrayOfByte[21]}), 16);
                localaa.batteryLevel = 0.1F * (float) Long.parseLong(HexUtil.bytesToHex(new byte[]{paramArrayOfByte[26], paramArrayOfByte[25], paramArrayOfByte[24], paramArrayOfByte[23]}), 16);
                sendPacket(actionDataAvailable, localaa);
            }
        } else if (Arrays.equals(HexUtil.copyRange(paramArrayOfByte, 0, 8), new byte[]{})) {
            statusFlags.flagA = paramArrayOfByte[8] == 1;
        } else if (Arrays.equals(HexUtil.copyRange(paramArrayOfByte, 0, 8), new byte[]{})) {
            statusFlags.flagB = paramArrayOfByte[8] == 1;
        } else if (Arrays.equals(HexUtil.copyRange(paramArrayOfByte, 0, 8), new byte[]{})) {
            statusFlags.flagC = paramArrayOfByte[8] == 1;
            statusFlags.voltage = parseScaled(HexUtil.bytesToHex(new byte[]{paramArrayOfByte[10], paramArrayOfByte[9]}));
            statusFlags.current = parseScaled(HexUtil.bytesToHex(new byte[]{paramArrayOfByte[12], paramArrayOfByte[11]}));
            statusFlags.flagF = paramArrayOfByte[13] == 1;
            statusFlags.text = HexUtil.bytesToHex(HexUtil.copyRange(paramArrayOfByte, 14, 22));
            sendPacket(actionDataAvailable, statusFlags);
        } else if (Arrays.equals(HexUtil.copyRange(paramArrayOfByte, 0, 7), new byte[]{})) {
            startBusyWait();
            sendPacket(actionDataAvailable, parseDeviceInfo(HexUtil.copyRange(paramArrayOfByte, 7, paramArrayOfByte.length)));
        } else if (Arrays.equals(HexUtil.copyRange(paramArrayOfByte, 0, 7), new byte[]{})) {
            busyHandler.removeCallbacks(busyTask);
            busyHandler.post(busyTask);
            sendPacket(actionDataAvailable, new QueryCommand());
        } else if (Arrays.equals(HexUtil.copyRange(paramArrayOfByte, 0, 7), new byte[]{})) {
            sendPacket(actionDataAvailable, new SwitchCommand(paramArrayOfByte[8] == 1));
        } else if (Arrays.equals(HexUtil.copyRange(paramArrayOfByte, 3, 8), new byte[]{})) {
            if (paramArrayOfByte[8] == 2) {
                DeviceStatus localx = new DeviceStatus();
                localx.enabled = paramArrayOfByte[9] == 1;
                localx.level = Integer.parseInt(HexUtil.bytesToHex(new byte[]{paramArrayOfByte[10]}), 16);
                localx.count = Integer.parseInt(HexUtil.bytesToHex(new byte[]{paramArrayOfByte[12], paramArrayOfByte[11]}), 16);
                localx.label = HexUtil.bytesToHex(HexUtil.copyRange(paramArrayOfByte, 13, 21));
                sendPacket(actionDataAvailable, localx);
            }
        } else if (Arrays.equals(HexUtil.copyRange(paramArrayOfByte, 3, 7), new byte[]{})) {
            // index 0 starts the history, 65535 ends it
            int j = Integer.parseInt(HexUtil.bytesToHex(new byte[]{paramArrayOfByte[8], paramArrayOfByte[7]}), 16);

            if (j == 0) {
                handler.removeCallbacks(timeoutTask);
                SettingsResponse localo = new SettingsResponse();
                localo.settings = parseDeviceInfo(HexUtil.copyRange(paramArrayOfByte, 9, paramArrayOfByte.length));
                sendPacket(actionDataAvailable, localo);
            } else if (j == 65535) {
                scheduleTimeout();
                StatusResponse localp = new StatusResponse();
                localp.status = parseDeviceInfo(HexUtil.copyRange(paramArrayOfByte, 9, paramArrayOfByte.length));
                sendPacket(actionDataAvailable, localp);
            } else {
                LevelInfo localn = new LevelInfo();
                localn.index = j;
                localn.count = Integer.parseInt(HexUtil.bytesToHex(new byte[]{paramArrayOfByte[8]}), 16);
                localn.level = Integer.parseInt(HexUtil.bytesToHex(new byte[]{paramArrayOfByte[9]}), 16);
                localn.ratio = 0.1F * Integer.parseInt(HexUtil.bytesToHex(new byte[]{paramArrayOfByte[11], paramArrayOfByte[10]}), 16);
                sendPacket(actionDataAvailable, localn);
            }
        } else if (Arrays.equals(HexUtil.copyRange(paramArrayOfByte, 3, 8), new byte[]{})) {
            TextInfo locali = new TextInfo();
            String str;
            if (paramArrayOfByte[8] == 1)
                str = "lock";
            else if (paramArrayOfByte[8] == 2)
                str = "unlock";
            else
                str = "fail";
            locali.text = str;
            sendPacket(actionDataAvailable, locali);
        } else if (Arrays.equals(HexUtil.copyRange(paramArrayOfByte, 3, 8), new byte[]{})) {
            NameInfo localc = new NameInfo();
            String str;
            if (paramArrayOfByte[8] == 1) {
                str = "";
            } else {
                if (paramArrayOfByte[8] == 2) {
                    str = "";
                } else {
                    str = "fail";
                }
            }
            localc.deviceName = str;
            sendPacket(actionDataAvailable, localc);
        } else if (Arrays.equals(HexUtil.copyRange(paramArrayOfByte, 3, 8), new byte[]{})) {
            DeviceInfo locald = new DeviceInfo();
            String str;
            if (paramArrayOfByte[8] == 1) {
                str = "";
            } else {
                if (paramArrayOfByte[8] == 0) {
                    str = "";
                } else {
                    str = "fail";
                }
            }
            locald.model = str;
            locald.version = HexUtil.bytesToTextTrimmed(HexUtil.copyRange(paramArrayOfByte, 9, 31), true);
            locald.serial = HexUtil.bytesToTextTrimmed(HexUtil.copyRange(paramArrayOfByte, 31, 45), true);
            locald.connected = paramArrayOfByte[45] == 1;
            locald.rssi = Integer.parseInt(HexUtil.bytesToHex(new byte[]{paramArrayOfByte[46]}), 16);
            locald.lastSeen = parseDate(HexUtil.copyRange(paramArrayOfByte, 47, 55), false);
            sendPacket(actionDataAvailable, locald);
        } else if (Arrays.equals(HexUtil.copyRange(paramArrayOfByte, 3, 8), new byte[]{})) {
            String str;
            if (paramArrayOfByte[8] == 1) {
                str = "";
            } else if (paramArrayOfByte[8] == 2) {
                str = "";
            } else if (paramArrayOfByte[8] == 3) {
                str = "";
            } else {
                str = "fail";
            }
            TextMessage locale = new TextMessage();
            locale.message = str;
            sendPacket(actionDataAvailable, locale);
        } else if (Arrays.equals(HexUtil.copyRange(paramArrayOfByte, 3, 8), new byte[]{})) {
            sessionKey = HexUtil.copyRange(paramArrayOfByte, 8, 16);
            super.onConnected();
            scheduleTimeout();
        } else if (Arrays.equals(paramArrayOfByte, new byte[]{})) {
            sendRandomBytes();
        } else if (Arrays.equals(paramArrayOfByte, new byte[]{})) {
            sendPacket(actionDataAvailable, new SyncCommand());
        } else if (Arrays.equals(HexUtil.copyRange(paramArrayOfByte, 3, 7), new byte[]{})) {
            String str;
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
                FlagCommand localw = new FlagCommand(paramArrayOfByte[8] == 1);
                sendPacket(actionDataAvailable, localw);
            } else if (pendingAction == 1) {
                if (paramArrayOfByte[8] == 1)
                    str = "change password pass";
                else
                    str = "change password fail";
                sendLog(str);
                PowerCommand localh = new PowerCommand(paramArrayOfByte[8] == 1);
                sendPacket(actionDataAvailable, localh);
            } else {
                if (paramArrayOfByte[8] == 1)
                    str = "bind connect mac";
                else
                    str = "unbind connect mac";
                sendLog(str);
                LockCommand localg = new LockCommand(paramArrayOfByte[8] == 1);
                sendPacket(actionDataAvailable, localg);
            }
        } else if (Arrays.equals(paramArrayOfByte, new byte[]{})) {
            sendPacket(actionDataAvailable, new ClearCommand());
        } else if (Arrays.equals(protocolHeader, HexUtil.firstThreeBytes(paramArrayOfByte))) {
            byte[] arrayOfByte2 = HexUtil.copyRange(paramArrayOfByte, 3, 5);
            if (matchesCommand(arrayOfByte2, macHeader)) {
                challengeB = HexUtil.copyRange(paramArrayOfByte, 5, 25);
                super.onConnected();
                scheduleTimeout();
            } else if (matchesCommand(arrayOfByte2, readTimeHeader)) {
                sendLog("ReadTime OK");
                sendPacket(actionDataAvailable, new TimeCommand(parseDate(HexUtil.copyRange(paramArrayOfByte, 9, 16), true)));
            } else if (matchesCommand(arrayOfByte2, readMacHeader)) {
                sendLog("ReadMAC OK");
                rawData = HexUtil.copyRange(paramArrayOfByte, 5, 17);
                sendPacket(actionDataAvailable, new TagCommand(HexUtil.bytesToTextTrimmed(rawData, true)));
            } else if (matchesCommand(arrayOfByte2, statusHeader)) {
                if (awaitingStatus) {
                    awaitingStatus = false;
                    return;
                }
                handler.removeCallbacks(timeoutTask);
                handler.postDelayed(timeoutTask, 9000L);
                sendLog("ReadBleName OK");
                rawData = HexUtil.copyRange(paramArrayOfByte, 5, 25);
                sendPacket(actionDataAvailable, new NameCommand(HexUtil.bytesToText(rawData).trim()));
            } else if (matchesCommand(arrayOfByte2, queryHeader)) {
                sendLog("");
                String str = HexUtil.bytesToHex(new byte[]{paramArrayOfByte[6], paramArrayOfByte[5]});
                String str1 = HexUtil.bytesToHex(new byte[]{paramArrayOfByte[8], paramArrayOfByte[7]});
                sendPacket(actionDataAvailable, new TemperatureSetting(parseScaled(str), parseScaled(str1), paramArrayOfByte[12] == 0));
            }
        }

        sendPacket(actionDataAvailable, new RawDataPayload(rawData));
    }

    private static int[] parseHexBytes(byte[] paramArrayOfByte, int paramInt1, int paramInt2) {
        int[] arrayOfInt = new int[paramInt1];
        for (int i = 0; i < arrayOfInt.length; i++)
            arrayOfInt[i] = Integer.parseInt(HexUtil.bytesToHex(new byte[]{paramArrayOfByte[(i + paramInt2)]}), 16);
        return arrayOfInt;
    }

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

    private void sendLog(String paramString) {
        sendPacket(actionDataAvailable, new StringCommand(paramString));
    }

    private static float parseScaled(String paramString) {
        return new BigDecimal(Integer.parseInt(paramString, 16) * 0.002F).setScale(2, 4).floatValue();
    }

    private static Date parseDate(byte[] paramArrayOfByte, boolean paramBoolean) {
        int i = Integer.parseInt(HexUtil.bytesToHex(new byte[]{paramArrayOfByte[1], paramArrayOfByte[0]}), 16);
        int j = Integer.parseInt(HexUtil.bytesToHex(new byte[]{paramArrayOfByte[2]}), 16);
        int k = Integer.parseInt(HexUtil.bytesToHex(new byte[]{paramArrayOfByte[3]}), 16);
        int l = Integer.parseInt(HexUtil.bytesToHex(new byte[]{paramArrayOfByte[4]}), 16);
        int i1 = Integer.parseInt(HexUtil.bytesToHex(new byte[]{paramArrayOfByte[5]}), 16);
        int i2 = Integer.parseInt(HexUtil.bytesToHex(new byte[]{paramArrayOfByte[6]}), 16);
        Calendar localCalendar = Calendar.getInstance();
        Log.v("111", j + "");
        localCalendar.set(i + (paramBoolean ? 2000 : 0), j - 1, k, l, i1, i2);
        return localCalendar.getTime();
    }

    // A reply starting with lowercase 'r' matches the uppercase command.
    private static boolean matchesCommand(byte[] paramArrayOfByte1, byte[] paramArrayOfByte2) {
        if (paramArrayOfByte1[0] == 114) {
            byte[] arrayOfByte = new byte[]{(byte) (paramArrayOfByte1[0] - 32), paramArrayOfByte1[1]};
            return Arrays.equals(arrayOfByte, paramArrayOfByte2);
        }
        if (Arrays.equals(paramArrayOfByte1, paramArrayOfByte2))
            return true;
        return false;
    }

    private static int parseIntOrZero(String paramString) {
        if (!TextUtils.isEmpty(paramString))
            return Integer.parseInt(paramString);
        return 0;
    }

    // Appends a checksum byte and the 38 terminator before sending.
    private void sendCommand(boolean paramBoolean, byte[] paramArrayOfByte) {

        if (busy) return;

        if (paramBoolean) {
            handler.removeCallbacks(timeoutTask);
            startBusyWait();
        }
        byte b = 0;
        for (int i = 0; i < paramArrayOfByte.length; i++)
            b = (byte) (b + paramArrayOfByte[i]);

        byte[] arrayOfByte1 = {(byte) (b + 38), 38};
        byte[] arrayOfByte2 = HexUtil.concat(paramArrayOfByte, new byte[][]{arrayOfByte1});
        send(arrayOfByte2);
    }

    private void startBusyWait() {
        busy = true;
        busyHandler.removeCallbacks(busyTask);
        busyHandler.postDelayed(busyTask, 1000L);
    }

}
