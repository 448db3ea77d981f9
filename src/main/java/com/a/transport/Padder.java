/*
 * Extends strings or byte arrays to at least a set length, on the left or right, and leaves longer
 * input as it is. Strings are padded with padString and byte arrays with padByte.
 */
package com.a.transport;

public final class Padder {

  private int length;
  private boolean padLeft;
  private String padString = "";
  private byte padByte = 0;

  public Padder(int length) {
    // This constructor pads on the right with spaces, in pad() as in padBytes (0x20).
    this(length, false, " ", (byte) 0x20);
  }

  /**
   * Byte padding from this constructor uses zero bytes, whatever padString is.
   */
  public Padder(int length, boolean padLeft, String padString) {
    this(length, padLeft, padString, (byte) 0);
  }

  private Padder(int length, boolean padLeft, String padString, byte padDigit) {
    this.length = length;
    this.padLeft = padLeft;
    this.padString = padString;
    padByte = padDigit;
  }

  /**
   * padString is repeated once per missing character, so a pad string longer than one character
   * overshoots the length. For example, length 5, "ab", padString "0" and left padding give
   * "000ab".
   */
  public final String pad(String text) {
    String result = "";
    for (int i = 0; i < length - text.length(); i++) {
      result += padString;
    }
    if (padLeft) {
      return result + text;
    } else {
      return text + result;
    }
  }

  /**
   * The padding length is max(length, bytes.length) - bytes.length, so input at or over the length
   * gets none.
   */
  public final byte[] padBytes(byte[] bytes) {
    int padLength = length;
    if (length - bytes.length < 0) {
      padLength = bytes.length;
    }
    padLength = padLength - bytes.length;
    byte[] padding = new byte[padLength];
    for (int i = 0; i < padding.length; i++) {
      padding[i] = padByte;
    }
    if (padLeft) {
      return HexUtil.concat(padding, bytes);
    } else {
      return HexUtil.concat(bytes, padding);
    }
  }

  /**
   * Encodes with the platform default charset.
   */
  public final byte[] padToBytes(String text) {
    return pad(text).getBytes();
  }
}
