/*
 * Drives the app's BLE service against a peripheral that Robolectric plays, and checks the bytes
 * sent and received. setUp saves a login, so the home screen stays in front, and builds the
 * recording Front. It then connects the peripheral and wraps the app's GATT callback, so every
 * written chunk is copied into writes before the app sees it. Send tests run a command through
 * frame or chunks, which idle the main looper until enough bytes have arrived, and compare the
 * result against withChecksum of the expected body. Receive tests push notifications through
 * AppHost.notifyFrame and read back the RawDataPayload frames that Front recorded.
 */
package com.jalnefen.lib.e_cigarette;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Looper;

import com.a.transport.HexUtil;
import com.a.transport.Packet;
import com.jaltelin.tnbo.AppHost;
import com.jaltelin.tnbo.HomeScreenActivity;
import com.jaltelin.tnbo.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * Device commands and reply framing through the app's bound BLE service, the peripheral played by
 * Robolectric: each send method's frame, the write rules, chunking, and notified bytes cut into
 * frames that reach the front activity.
 */
@RunWith(RobolectricTestRunner.class)
public class ProtocolFrameTest {
    /**
     * The two-byte prefix that several commands start with. Power, lock and unlock send only this
     * prefix plus the checksum and terminator.
     */
    private static final byte[] SMOKE = {0x2a, 0x45};
    private BluetoothLeService service;
    private BluetoothGatt gatt;
    private Front home;
    /** Every chunk the app writes, as the peripheral receives it. */
    private final List<byte[]> writes = Collections.synchronizedList(new ArrayList<>());

    /** The home screen in front, recording what DeviceManager hands to onPacket. */
    public static class Front extends HomeScreenActivity {
        final List<Packet> packets = new ArrayList<>();

        @Override
        public void onPacket(Packet packet) {
            packets.add(packet);
            super.onPacket(packet);
        }
    }

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        Context app = RuntimeEnvironment.getApplication();
        // With an account saved, HomeScreenActivity does not open the login screen, so Front stays
        // the front activity.
        Prefs.savePreference(app, "LOGIN_ACCOUNT", "a@example.com");
        Prefs.savePreference(app, "DEVICE_ADDRESS", AppHost.ADDRESS);
        home = Robolectric.buildActivity(Front.class).setup().get();
        AppHost.idleFor(200);
        gatt = AppHost.connectPeripheral();
        service = home.bluetoothManager.service;
        // The app's own callback is taken before it is replaced, so the wrapper can forward to it.
        final BluetoothGattCallback appCallback = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                // Cloned so a later write through the same characteristic cannot change the
                // recorded bytes.
                writes.add(c.getValue().clone());
                // Forwarded so the app still sees each of its writes complete.
                appCallback.onCharacteristicWrite(g, c, status);
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
                appCallback.onCharacteristicChanged(g, c);
            }
        });
        AppHost.idleFor(150); // the opening frame releases the write slot
    }

    @Test
    public void plainCommandsWriteTheirFrameWithChecksumAndTerminator() throws Exception {
        // Each string becomes one byte, with the empty string as 0. For example, "16" becomes 0x10
        // and "255" becomes 0xff, matching tenBytes.
        List<String> ten = Arrays.asList("1", "2", "", "16", "255", "0", "7", "8", "9", "10");
        byte[] tenBytes = bytes(1, 2, 0, 0x10, 0xff, 0, 7, 8, 9, 10);
        // In the pin rows, "1000" is 0x03e8, written low byte first as 0xe8 0x03, and the empty
        // pin is written as 1, 0.
        Object[][] table = {
                {"reset", (Runnable) () -> service.sendReset(), bytes(0x2a, 0x45, 0x6c, 0x44)},
                {"power", (Runnable) () -> service.sendPower(), SMOKE},
                {"lock", (Runnable) () -> service.sendLock(), SMOKE},
                {"mode", (Runnable) () -> service.sendMode(3, 1, 0), bytes(0x2a, 0x45, 0x43, 0x3f, 0xb5, 0xaa, 3, 1, 0)},
                {"setting values", (Runnable) () -> service.sendSettingValues(1, 16, 200), bytes(0x2a, 0x45, 1, 0x10, 0xc8)},
                {"time", (Runnable) () -> service.sendTime(12, 30, 5), bytes(0x2a, 0x45, 12, 30, 5)},
                {"schedule", (Runnable) () -> service.sendSchedule("5", ten), HexUtil.concat(SMOKE, tenBytes)},
                {"preset", (Runnable) () -> service.sendPreset(ten), HexUtil.concat(SMOKE, tenBytes)},
                {"pin", (Runnable) () -> service.sendPin("1000"), bytes(0x2a, 0x45, 0x6c, 0x52, 0xe8, 0x03)},
                {"empty pin", (Runnable) () -> service.sendPin(""), bytes(0x2a, 0x45, 0x6c, 0x52, 1, 0)},
                {"unlock", (Runnable) () -> service.sendUnlock(), SMOKE},
        };
        for (Object[] row : table) {
            // Only the body is listed in the table; withChecksum adds the two closing bytes every
            // frame ends with.
            byte[] expected = withChecksum((byte[]) row[2]);
            assertArrayEquals((String) row[0], expected, frame((Runnable) row[1], expected.length));
            AppHost.idleFor(1000); // pin and unlock hold further commands for a second
        }
        // A worked checksum: 0x2a+0x45+0x6c+0x52+0xe8+0x03 = 536, which is 24 mod 256, and 24 + 38
        // = 62 = 0x3e, followed by 38 = 0x26.
        assertArrayEquals(bytes(0x2a, 0x45, 0x6c, 0x52, 0xe8, 0x03, 0x3e, 0x26), withChecksum(bytes(0x2a, 0x45, 0x6c, 0x52, 0xe8, 0x03)));
    }

    @Test
    public void timeSyncCarriesTheDateAndTimeOfTheCall() throws Exception {
        Calendar before = Calendar.getInstance();
        Calendar[] after = new Calendar[1];
        byte[] frame = frame(() -> {
            service.sendTimeSync();
            after[0] = Calendar.getInstance();
        }, 24);
        // The clock can tick during the call, so either the time taken before or the time taken
        // after is accepted.
        assertTrue(HexUtil.bytesToHex(frame), Arrays.equals(timeSync(before), frame) || Arrays.equals(timeSync(after[0]), frame));
    }

    @Test
    public void encryptedCommandsScrambleTheirPayloadWithTheNonceAppended() throws Exception {
        byte[] session = "12340000".getBytes(); // sendPassword pads the password to 8 with '0'
        byte[] zeros = "00000000".getBytes();
        // The name and phone are padded with spaces to fixed widths. The date appears as 19, 0,
        // 11, 11, 12, 0, 0.
        byte[] activation = HexUtil.concat(bytes(1), "Alex                  ".getBytes(), "0900000000    ".getBytes(),
                bytes(1, 40, 19, 0, 11, 11, 12, 0, 0, 0x20));
        // The hex serial becomes bytes 1 to 8, then 2 and 120, then 5 and 3 each as two bytes, and
        // 100L as e8 03 00 00, which is 1000 written low byte first.
        byte[] smokeBomb = bytes(1, 2, 3, 4, 5, 6, 7, 8, 2, 120, 5, 0, 3, 0, 0xe8, 0x03, 0, 0);
        Object[][] table = { // call, prefix, first key part, plain payload
                {(Runnable) () -> service.sendPassword("1234"), new byte[0], session, session},
                {(Runnable) () -> service.sendSetting(2), SMOKE, session, HexUtil.concat(session, bytes(2))},
                {(Runnable) () -> service.sendAltSetting(1), SMOKE, session, HexUtil.concat(session, bytes(1))},
                {(Runnable) () -> service.sendChangePassword("1234", "5678"), SMOKE, session, HexUtil.concat(session, "56780000".getBytes())},
                {(Runnable) () -> service.sendActivation(1, "Alex", "0900000000", 1, 40, "2019-11-11 12:00:00"), SMOKE, zeros, activation},
                {(Runnable) () -> service.sendActivationSmokeBomb("0102030405060708", 2, 120, 5, 3, 100L), SMOKE, zeros, smokeBomb},
        };
        for (Object[] row : table) {
            byte[] prefix = (byte[]) row[1];
            byte[] plain = (byte[]) row[3];
            // Prefix, scrambled payload, a 4-byte nonce, then checksum and terminator. For the
            // password row that is 0 + 8 + 4 + 2 = 14 bytes.
            int length = prefix.length + plain.length + 4 + 2;
            byte[] frame = frame((Runnable) row[0], length);
            assertEquals(length, frame.length);
            assertArrayEquals(prefix, Arrays.copyOfRange(frame, 0, prefix.length));
            byte[] scrambled = Arrays.copyOfRange(frame, prefix.length, prefix.length + plain.length);
            // The nonce sits just before the two closing bytes.
            byte[] nonce = Arrays.copyOfRange(frame, length - 6, length - 2);
            assertFalse(Arrays.equals(plain, scrambled));
            // The key: first part, eight '0', the nonce written at the end, two zero challenge sums.
            byte[] key = HexUtil.concat((byte[]) row[2], zeros, nonce, new byte[8]);
            // Scrambling the plain payload under the rebuilt key must give exactly the bytes that
            // were sent.
            assertArrayEquals(new PacketEncoder(key).scramble(plain), scrambled);
            // The checksum covers the prefix, the scrambled payload and the nonce.
            assertArrayEquals(withChecksum(Arrays.copyOfRange(frame, 0, length - 2)), frame);
        }
    }

    @Test
    public void aFrameOver20BytesIsWrittenIn20ByteChunks() throws Exception {
        // The query frame is 0x52 0x41, 20 zero bytes, then the checksum and terminator, 24 bytes
        // in all, so it goes out as chunks of 20 and 4.
        List<byte[]> chunks = chunks(() -> service.sendQuery(), 24);
        assertEquals(2, chunks.size());
        assertEquals(20, chunks.get(0).length);
        assertArrayEquals(withChecksum(HexUtil.concat(bytes(0x52, 0x41), new byte[20])),
                HexUtil.concat(chunks.get(0), chunks.get(1)));
    }

    @Test
    public void aSendWhileTheWriteSlotIsHeldIsDropped() {
        writes.clear();
        service.sendReset();
        // The reset still holds the write slot, so this lock never reaches the peripheral.
        service.sendLock();
        assertEquals(1, writes.size());
        // Idling lets the slot be released, as after setUp's opening frame.
        AppHost.idleFor(150);
        service.sendLock();
        // The second recorded write is this later lock, with no trace of the dropped one.
        assertArrayEquals(withChecksum(SMOKE), writes.get(1));
    }

    @Test
    public void aPinHoldsCommandsBackForASecond() throws Exception {
        // frame already idles 150 ms after the pin, so the extra 900 ms below brings the wait past
        // one second.
        frame(() -> service.sendPin("1000"), 8);
        writes.clear();
        service.sendReset();
        assertTrue(writes.isEmpty());
        AppHost.idleFor(900);
        service.sendReset();
        assertEquals(1, writes.size());
    }

    @Test
    public void aReplyFrameReachesTheFrontActivityAsRawData() {
        // 10 is the shortest length accepted, as the rejected lengths 9 and 81 show.
        byte[] frame = reply(10, 1);
        AppHost.notifyFrame(gatt, frame);
        assertEquals(1, received().size());
        assertArrayEquals(frame, received().get(0));
    }

    @Test
    public void notificationsAreJoinedAndCutIntoFrames() {
        byte[] a = reply(80, 1), b = reply(10, 2), c = reply(12, 3);
        // The 80-byte frame arrives in four 20-byte notifications, and nothing is delivered until
        // its last byte arrives.
        for (int i = 0; i < 80; i += 20) {
            assertTrue(received().isEmpty());
            AppHost.notifyFrame(gatt, Arrays.copyOfRange(a, i, i + 20));
        }
        // Two frames in one notification are split apart by the length in each frame's third byte.
        AppHost.notifyFrame(gatt, HexUtil.concat(b, c));
        assertEquals(3, received().size());
        assertArrayEquals(a, received().get(0));
        assertArrayEquals(b, received().get(1));
        assertArrayEquals(c, received().get(2));
    }

    @Test
    public void aBadFrameDropsTheBufferAndTheNextFrameStillArrives() {
        byte[] badEnd = reply(10, 1);
        // The last byte is no longer 0x26, so the frame is rejected.
        badEnd[9] = 0x25;
        byte[] good = reply(10, 4);
        AppHost.notifyFrame(gatt, badEnd);
        // The whole buffer is dropped, so the good frame that follows in the same notification is
        // lost as well.
        AppHost.notifyFrame(gatt, HexUtil.concat(badEnd, good)); // the frame after it goes too
        AppHost.notifyFrame(gatt, bytes(0x55, 0xaa, 9, 1, 2)); // lengths outside 10..80
        AppHost.notifyFrame(gatt, bytes(0x55, 0xaa, 81, 1, 2));
        // None of the malformed inputs produced a frame.
        assertTrue(received().isEmpty());
        AppHost.notifyFrame(gatt, good);
        assertEquals(1, received().size());
        assertArrayEquals(good, received().get(0));
    }

    /**
     * Front also receives other packet types; only raw frames are compared.
     */
    private List<byte[]> received() {
        List<byte[]> frames = new ArrayList<>();
        for (Packet packet : home.packets) {
            if (packet instanceof RawDataPayload) {
                frames.add(((RawDataPayload) packet).data);
            }
        }
        return frames;
    }

    /** Runs a send, lets the looper and the chunk thread run until length bytes are written. */
    private List<byte[]> chunks(Runnable send, int length) throws Exception {
        writes.clear();
        send.run();
        // The 5-second deadline keeps a send that never writes from hanging; the assertion on the
        // bytes then fails instead. The sleep gives the chunk-writing thread time to run.
        long end = System.currentTimeMillis() + 5000;
        while (HexUtil.concat(new byte[0], writes.toArray(new byte[0][])).length < length
                && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // The trailing idle releases the write slot, so the next send is not dropped.
        AppHost.idleFor(150);
        return new ArrayList<>(writes);
    }

    private byte[] frame(Runnable send, int length) throws Exception {
        return HexUtil.concat(new byte[0], chunks(send, length).toArray(new byte[0][]));
    }

    private static byte[] timeSync(Calendar c) {
        // Months are zero-based in Calendar, hence the +1. The frame is 13 listed bytes plus 9
        // zero bytes plus 2 closing bytes, 24 in all, the length the test waits for.
        return withChecksum(HexUtil.concat(bytes(0x57, 0x54, 0, 0, 0, 0, c.get(Calendar.YEAR) % 100, 0,
                c.get(Calendar.MONTH) + 1, c.get(Calendar.DATE), c.get(Calendar.HOUR_OF_DAY),
                c.get(Calendar.MINUTE), c.get(Calendar.SECOND)), new byte[9]));
    }

    /** A reply frame: its length in the third byte, 0x26 last. */
    private static byte[] reply(int length, int fill) {
        byte[] frame = new byte[length];
        Arrays.fill(frame, (byte) fill);
        // Reply frames carry their own length at index 2 and end with 0x26, as the notification
        // splitter expects.
        frame[2] = (byte) length;
        frame[length - 1] = 0x26;
        return frame;
    }

    private static byte[] withChecksum(byte[] body) {
        byte sum = 0;
        for (byte b : body) {
            // The byte sum wraps mod 256, as in the worked example in the first test.
            sum += b;
        }
        // 38 is 0x26, which is both added to the sum and used as the terminator.
        return HexUtil.concat(body, new byte[]{(byte) (sum + 38), 38});
    }

    private static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            out[i] = (byte) values[i];
        }
        return out;
    }
}
