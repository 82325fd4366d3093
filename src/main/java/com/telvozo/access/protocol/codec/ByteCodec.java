/*
 * Converts between long values and 8-byte little-endian arrays, and formats bytes as uppercase
 * hex.
 */
package com.telvozo.access.protocol.codec;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 字节转换工具类
 */
public final class ByteCodec {
  private static final ByteOrder byteOrder = ByteOrder.LITTLE_ENDIAN;

  /**
   * Reads the first 8 bytes as little-endian; an array shorter than 8 throws
   * BufferUnderflowException.
   */
  public static long bytesToLong(byte[] bytes) {
    ByteBuffer buffer = ByteBuffer.wrap(bytes);
    buffer.order(byteOrder);
    return buffer.getLong();
  }

  /**
   * For example, 1 becomes {01,00,00,00,00,00,00,00}.
   */
  public static byte[] longToBytes(long num) {
    ByteBuffer buffer = ByteBuffer.allocate(Long.SIZE / Byte.SIZE);
    buffer.order(byteOrder);
    buffer.putLong(num);
    return buffer.array();
  }

  /**
   * Each byte becomes two uppercase digits, with negative bytes shown as their unsigned value, so
   * {0x0A,(byte)0xFF} gives "0AFF".
   */
  public static String bytesToHex(byte[] bytes) {
    StringBuffer sb = new StringBuffer();
    for (byte b : bytes) {
      sb.append( String.format("%02X", b));
    }
    return sb.toString();
  }
}
