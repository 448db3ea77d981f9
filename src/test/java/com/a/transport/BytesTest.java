package com.a.transport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.jalnefen.lib.e_cigarette.PacketEncoder;

import org.junit.Test;

import java.util.Arrays;

/**
 * The byte helpers the device frames are built from: hex text, ranges and joins, padding, and the
 * protocol's scrambling. Plain Java, so no Android host.
 */
public class BytesTest {

    @Test
    public void hexTextAndBytesConvertBothWaysAndBadInputGivesNullOrEmpty() {
        byte[] bytes = {0x00, 0x7f, (byte) 0x80, (byte) 0xff};
        assertEquals("007f80ff", HexUtil.bytesToHex(bytes));
        assertArrayEquals(bytes, HexUtil.hexToBytes("007f80ff"));
        // "g" is not a hex digit, so the whole conversion gives null.
        assertNull(HexUtil.hexToBytes("010g"));
        // A start after the end gives an empty array, not an exception.
        assertArrayEquals(new byte[0], HexUtil.copyRange(bytes, 3, 1));
        // A null part gives an empty result, not the other part.
        assertArrayEquals(new byte[0], HexUtil.concat(null, bytes));
        byte[] text = {'A', ' ', 'B', 0, 'C'};
        // With true, spaces and zero bytes are dropped; bytesToText keeps both.
        assertEquals("ABC", HexUtil.bytesToTextTrimmed(text, true));
        assertEquals("A B\0C", HexUtil.bytesToText(text));
    }

    @Test
    public void padderPadsOnItsSideAndNeverTruncates() {
        // true pads on the left; false pads on the right, as the next line shows.
        assertEquals("03e8", new Padder(4, true, "0").pad("3e8"));
        assertEquals("12340000", new Padder(8, false, "0").pad("1234"));
        // Input longer than the width comes back whole.
        assertEquals("123456789", new Padder(8, false, "0").pad("123456789"));
        // Padder(6) pads bytes with spaces.
        assertArrayEquals("Alex  ".getBytes(), new Padder(6).padBytes("Alex".getBytes()));
        assertArrayEquals("Alexander".getBytes(), new Padder(6).padBytes("Alexander".getBytes()));
    }

    @Test
    public void scrambleIsRepeatableKeepsTheLengthAndKeyByte19Mod3PicksTheTable() {
        // i * 17 gives 16 distinct values from 0 to 255 (15 * 17 = 255).
        byte[] data = new byte[16];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 17);
        }
        byte[] out = new PacketEncoder(key(3)).scramble(data);
        assertEquals(data.length, out.length);
        // A length-preserving scramble still has to change the data.
        assertFalse(Arrays.equals(data, out));
        assertArrayEquals(out, new PacketEncoder(key(3)).scramble(data));
        // key(v) XORs the same into every byte whatever v, so only the table can differ.
        assertArrayEquals(out, new PacketEncoder(key(6)).scramble(data));
        // 3, 4 and 5 leave 0, 1 and 2 mod 3, so the three outputs come from three tables.
        byte[] out1 = new PacketEncoder(key(4)).scramble(data);
        byte[] out2 = new PacketEncoder(key(5)).scramble(data);
        assertFalse(Arrays.equals(out, out1));
        assertFalse(Arrays.equals(out, out2));
        assertFalse(Arrays.equals(out1, out2));
    }

    /** A 28-byte key with v at bytes 0 and 19, so their XOR cancels out. */
    private static byte[] key(int v) {
        byte[] key = new byte[28];
        // 0x41 everywhere else, so only bytes 0 and 19 vary between keys.
        Arrays.fill(key, (byte) 0x41);
        key[0] = (byte) v;
        key[19] = (byte) v;
        return key;
    }
}
