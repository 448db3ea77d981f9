/*
 * Static helpers for byte arrays: each byte maps to two lowercase hex digits and back, text
 * converts to and from bytes in the platform default charset, arrays are sliced and joined, and
 * the text helpers go through hex (bytesToHex, then a pair-by-pair decode) without changing the
 * bytes.
 */
package com.a.transport;

import java.io.ByteArrayOutputStream;

public final class HexUtil {

  private static String HEX_DIGITS = "0123456789abcdef";

  public static String bytesToText(byte[] ba) {
    return bytesToTextTrimmed(ba, false);
  }

  /**
   * Each hex pair is decoded back to an unsigned value from 0 to 255, so the bytes come out
   * unchanged. With isTrimmed, every 0 and 32 byte is dropped wherever it stands, not only at the
   * ends; for example {0x41, 0x20, 0x00, 0x42} gives "AB".
   */
  public static String bytesToTextTrimmed(byte[] ba, boolean isTrimmed) {
    String hex = bytesToHex(ba);
    ByteArrayOutputStream baos = new ByteArrayOutputStream(hex.length() / 2);
    for (int i = 0; i < hex.length(); i += 2) {
      int k = (HEX_DIGITS.indexOf(hex.charAt(i)) << 4)
          | (HEX_DIGITS.indexOf(hex.charAt(i + 1)));
      if (!isTrimmed) {
        baos.write(k);
      } else if (k != 0 && k != 32) {
        baos.write(k);
      }
    }
    return new String(baos.toByteArray());
  }

  /**
   * The result equals the default-charset encoding of s, passed through hex and parseHex.
   */
  public static byte[] textToBytes(String s) {
    byte[] ba = s.getBytes();
    StringBuilder sb = new StringBuilder(ba.length << 1);
    for (int i = 0; i < ba.length; i++) {
      sb.append(HEX_DIGITS.charAt((ba[i] & 0xF0) >> 4));
      sb.append(HEX_DIGITS.charAt((ba[i] & 0x0F)));
    }
    return parseHex(sb.toString());
  }

  /**
   * The result has end - start bytes, copied from the last index down. When end is before start,
   * or the range is longer than the whole source, an empty array is returned; for example (b, 20,
   * 40) gives b[20] to b[39].
   */
  public static byte[] copyRange(byte[] bytes, int start, int end) {
    int length = end - start;
    if (length < 0 || bytes.length < length) {
      length = 0;
    }
    byte[] result = new byte[length];
    for (int i = length; i > 0; i--) {
      result[i - 1] = bytes[i - 1 + start];
    }
    return result;
  }

  /**
   * A null first yields an empty array even when rest has arrays. Otherwise each later array is
   * appended in order, with a new array allocated per step.
   */
  public static byte[] concat(byte[] first, byte[]... rest) {
    if (first == null) {
      return new byte[0];
    }
    byte[] result = first;
    for (byte[] aRest : rest) {
      byte[] combined = new byte[result.length + aRest.length];
      System.arraycopy(result, 0, combined, 0, result.length);
      System.arraycopy(aRest, 0, combined, result.length, aRest.length);
      result = combined;
    }
    return result;
  }

  public static String bytesToHex(byte[] bytes) {
    char[] chars = new char[bytes.length << 1];
    for (int i = 0; i < bytes.length; i++) {
      // Masking with 0xFF stops sign extension, so 0xAB becomes "ab" and not a negative index.
      int x = bytes[i] & 0xFF;
      chars[i << 1] = HEX_DIGITS.charAt(x >>> 4);
      chars[(i << 1) + 1] = HEX_DIGITS.charAt(x & 0xF);
    }
    return new String(chars);
  }

  public static byte[] hexToBytes(String data) {
    return parseHex(data);
  }

  /**
   * The length is halved with integer division, so a trailing odd digit is ignored. Each pair is
   * parsed as a short and cast to byte, so "ff" gives 255 and then -1. The first pair that does
   * not parse prints its stack trace and makes the method return null.
   */
  private static byte[] parseHex(String data) {
    byte[] result = new byte[data.length() / 2];
    int i = 0;
    for (int position = 0; i < result.length; i++) {
      String element = data.substring(position, position + 2);
      position += 2;

      try {
        result[i] = (byte) Short.parseShort(element, 16);
      } catch (NumberFormatException e) {
        e.printStackTrace();
        return null;
      }
    }
    return result;
  }

  /**
   * Sources shorter than three bytes give an empty array, because copyRange clamps an oversized
   * range to zero.
   */
  public static byte[] firstThreeBytes(byte[] bytes) {
    return copyRange(bytes, 0, 3);
  }

}
