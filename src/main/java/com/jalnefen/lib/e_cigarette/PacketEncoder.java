/*
 * Scrambles a byte array one position at a time with a key supplied by the caller. Each output
 * byte starts from the input byte and is XORed with the first 28 key bytes. It is then either
 * shifted by a constant that depends on its position, taken from one of three tables, or XORed
 * with the bytes of one of two fixed words. Key byte 19 picks the table once per call. The work
 * runs through a shared checksum field: scramble resets it for each byte and mixParityKey updates
 * it, so for every position they run in that order.
 */
package com.jalnefen.lib.e_cigarette;

public class PacketEncoder {

    /**
     * Held by reference, not copied; scramble reads indexes 0 through 27, so a key shorter than 28
     * bytes throws ArrayIndexOutOfBoundsException.
     */
    private byte[] key;
    /**
     * The bytes of these two words are XORed into even and odd positions respectively whenever a
     * position has no table entry.
     */
    private String prefix = "Smartchip";
    private String suffix = "Bluetooth";

    /**
     * indexA is the key byte that selects the offset table; indexB is how many leading key bytes
     * are XORed into every output byte.
     */
    private int indexA = 19, indexB = 28, indexC = 61;
    /**
     * offsetH supplies the shift for position 15 in the first table.
     */
    private int offsetH = 35, offsetI = 88;

    /**
     * Working value for the byte being built; as an int it may leave the byte range until the
     * final cast keeps only the low 8 bits.
     */
    private int checksum;

    public PacketEncoder(byte[] bytes) {
        key = bytes;
    }

    /**
     * Returns the byte as 0 to 255 by masking and round-tripping through a hex string, e.g. (byte)
     * -1 masks to 255, prints as ff and parses back to 255.
     */
    private static int toUnsignedValue(byte value) {
        return Integer.parseInt(Long.toString((value) & 255, 16), 16);
    }

    /**
     * The loop bound is the string length, which matches the byte count only while each character
     * encodes to a single byte.
     */
    private void mixParityKey(int index) {
        byte[] buffer;

        if (index % 2 == 0) {
            buffer = prefix.getBytes();
            for (int i = 0; i < prefix.length(); i++) {
                checksum ^= toUnsignedValue(buffer[i]);
            }
        } else {
            buffer = suffix.getBytes();
            for (int i = 0; i < suffix.length(); i++) {
                checksum ^= toUnsignedValue(buffer[i]);
            }
        }

    }

    /**
     * Java's % keeps the sign of its input, so negative inputs give 0, -1 or -2; scramble only
     * passes values from 0 to 255.
     */
    public int modulo3(int input) {
        return input % 3;
    }


    /**
     * The result has the same length as data, and data itself is not modified; an empty array
     * yields an empty result, though key byte 19 is still read first.
     */
    public byte[] scramble(byte[] data) {
        int modulo;
        byte[] result = new byte[data.length];

        // Chosen once per call, so every position in one call uses the same table; e.g. an
        // unsigned value of 200 gives 200 % 3 = 2 and selects the last table.
        modulo = toUnsignedValue(key[indexA]);

        for(int i = 0; i < result.length; i++) {
            // Resetting from the input byte means nothing carries over between positions or
            // between calls; the byte is sign-extended, so 0xF0 starts as -16.
            checksum = data[i];

            // The same XOR over key bytes 0 to 27 is applied at every position, whichever table is
            // chosen.
            for(int j = 0; j < indexB; j++) {
                checksum ^= toUnsignedValue(key[j]);
            }

            // Each byte position gets its own offset; unlisted positions are mixed with the parity key.
            if(modulo3(modulo) == 0) {
                // Example: in this table, position 0 holding 250 after the XOR becomes 258, and
                // the final cast stores 2.
                switch(i) {
                    case 0:
                        checksum += 8;
                        break;
                    case 2:
                        checksum -= 16;
                        break;
                    case 6:
                    case 56:
                        checksum += 24;
                        break;
                    case 7:
                    case 57:
                        checksum -= 32;
                        break;
                    case 9:
                    case 60:
                        checksum += 48;
                        break;
                    case 10:
                    case 63:
                        checksum -= 2;
                        break;
                    case 11:
                        checksum -= 99;
                        break;
                    case 12:
                        checksum -= 5;
                        break;
                    case 13:
                        checksum -= 12;
                        break;
                    case 15:
                        checksum += offsetH;
                        break;
                    case 16:
                    case 24:
                    case 37:
                    case 48:
                        checksum += 99;
                        break;
                    case 17:
                    case 28:
                    case 39:
                    case 50:
                        checksum -= 120;
                        break;
                    case 20:
                    case 30:
                    case 43:
                    case 54:
                        checksum += 28;
                        break;
                    case 23:
                    case 35:
                    case 44:
                        checksum += 35;
                        break;
                    default:
                        mixParityKey(i);
                        break;
                }
            } else if(modulo3(modulo) == 1) {
                switch(i) {
                    case 0:
                        checksum += 3;
                        break;
                    case 1:
                        checksum -= 99;
                        break;
                    case 3:
                    case 20:
                        checksum += 22;
                        break;
                    case 5:
                        checksum -= 77;
                        break;
                    case 7:
                        checksum += 55;
                        break;
                    case 9:
                    case 11:
                    case 15:
                        checksum -= 12;
                        break;
                    case 13:
                        checksum -= 22;
                        break;
                    case 16:
                        checksum += 33;
                        break;
                    case 17:
                        checksum += 12;
                        break;
                    case 18:
                        checksum -= 88;
                        break;
                    case 19:
                    case 42:
                        checksum += 44;
                        break;
                    case 24:
                    case 57:
                        checksum += 99;
                        break;
                    case 25:
                        checksum -= 4;
                        break;
                    case 27:
                    case 28:
                        checksum += 78;
                        break;
                    case 32:
                        checksum += 34;
                        break;
                    case 33:
                        checksum -= 32;
                        break;
                    case 36:
                        checksum += 9;
                        break;
                    case 43:
                        checksum += 49;
                        break;
                    case 46:
                        checksum -= 87;
                        break;
                    case 52:
                        checksum += 81;
                        break;
                    case 58:
                        checksum -= 65;
                        break;
                    case 61:
                        checksum += 120;
                        break;
                    case 62:
                        checksum -= 2;
                        break;
                    default:
                        mixParityKey(i);
                        break;
                }
            } else {
                // Reached only when key byte 19 leaves remainder 2, since the value passed in is
                // never negative.
                switch(i) {
                    case 0:
                        checksum -= 6;
                        break;
                    case 1:
                    case 16:
                    case 28:
                        checksum += 99;
                        break;
                    case 3:
                        checksum += 22;
                        break;
                    case 5:
                    case 13:
                    case 24:
                        checksum += 12;
                        break;
                    case 7:
                        checksum += 45;
                        break;
                    case 9:
                        checksum -= 98;
                        break;
                    case 11:
                        checksum -= 123;
                        break;
                    case 15:
                        checksum -= 87;
                        break;
                    case 17:
                        checksum += 100;
                        break;
                    case 18:
                        checksum -= 55;
                        break;
                    case 19:
                        checksum -= 94;
                        break;
                    case 20:
                        checksum += 48;
                        break;
                    case 25:
                        checksum -= 43;
                        break;
                    case 27:
                        checksum -= 77;
                        break;
                    case 32:
                        checksum += 9;
                        break;
                    case 33:
                        checksum -= 34;
                        break;
                    case 36:
                        checksum -= 65;
                        break;
                    case 42:
                    case 57:
                        checksum += 87;
                        break;
                    case 43:
                        checksum += 21;
                        break;
                    case 46:
                        checksum -= 53;
                        break;
                    case 52:
                        checksum += 77;
                        break;
                    case 58:
                        checksum += 88;
                        break;
                    case 61:
                        checksum += 10;
                        break;
                    case 62:
                        checksum -= 23;
                        break;
                    default:
                        mixParityKey(i);
                        break;
                }
            }

            // Only the low 8 bits survive, so adding or subtracting 256 at any step would yield
            // the same output byte.
            result[i] = (byte) checksum;
        }

        return result;
    }

}
