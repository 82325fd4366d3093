/*
 * Assembles a framed command in three parts: a header (prefix, head marker, command code, running
 * sequence number, two flags, length, and sender and receiver identifiers), then the payload, then
 * a trailer of tail marker and checksum. Subclasses override prepare to fill payload and may
 * replace headerLength and commandType. build calls prepare first because the header's length
 * field depends on payload.length. The sequence counter is static, so every build across all
 * subclasses takes the next number.
 */
package com.telvozo.access.packet;

import com.telvozo.access.utils.ByteConverter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 封包基类，作为其它指令实现类的基类。
 */
public class Packet {
  /** 前缀 */
  public static final byte[] PREFIX = {-47, -46, -43};

  /** 计数器（处理包序号递增） */
  private static int sequence = 1;

  /** 头部标志 */
  public byte[] headMarker;
  /** 尾部标识 */
  public byte[] tailMarker;

  /** 标志字节A */
  public byte flagA;
  /** 标志字节B */
  public byte flagB;

  /** 包长度 */
  public int length;
  /** 发送者标识 */
  public byte[] senderId;
  /** 接收者标识 */
  public byte[] receiverId;
  /** 指令编码 */
  public byte[] commandType;
  /** 负载信息 */
  public byte[] payload;
  /** 校验和 */
  public byte checksum;

  /** 头部长度 */
  protected int headerLength;
  /** 尾部长度 */
  protected int trailerLength;
  /** 总长度 */
  protected int totalLength;
  /** 头部 */
  public byte[] header;
  /** 尾部 */
  public byte[] trailer;

  public Packet() {
    headerLength = 33;
    trailerLength = 3;
    totalLength = headerLength + trailerLength + 1;
    headMarker = new byte[] {0x02, 0x03};
    tailMarker = new byte[] {(byte) 0xFF, (byte) 0xFF};
    flagA = 0x00;
    flagB = 0x00;
  }

  /**
   * Synchronized on the class so that concurrent builds get distinct numbers. The int wraps to a
   * negative value after Integer.MAX_VALUE.
   */
  private static synchronized int nextSequence() {
    return sequence++;
  }

  private synchronized boolean buildHeader(byte[] senderId, byte[] receiverId) {
    // The fixed fields take 3+2+2+1+1+5+5 = 19 bytes, leaving headerLength - 19 bytes for the two
    // intToBytes results (8 bytes when headerLength is 27).
    ByteBuffer buffer  = ByteBuffer.allocate(headerLength);
    this.senderId = senderId;
    this.receiverId = receiverId;
    this.length = headerLength + trailerLength + payload.length;

    buffer.put(PREFIX);
    buffer.put(headMarker);
    buffer.put(commandType);
    buffer.put(ByteConverter.intToBytes(nextSequence()));
    buffer.put(flagA);
    buffer.put(flagB);
    buffer.put(ByteConverter.intToBytes(length, ByteOrder.LITTLE_ENDIAN));
    buffer.put(this.senderId);
    buffer.put(this.receiverId);

    header = buffer.array();
    return true;
  }

  public final byte[] build(byte[] senderId, byte[] receiverId) {
    if (!prepare()) {
      // Returning here means a failed prepare consumes no sequence number.
      return null;
    }
    buildHeader(senderId, receiverId);
    ByteBuffer buffer = ByteBuffer.allocate(trailerLength);
    byte[][] fields = new byte[3][];
    fields[0] = header;
    fields[1] = payload;
    fields[2] = tailMarker;
    int bytesSum = 0;
    for (byte[] field : fields) {
      for (byte value : field) {
        bytesSum += value;
      }
    }
    // Negating the sum makes header, payload, tail marker and checksum add to zero modulo 256. For
    // example, a byte sum of 499 gives checksum 13, and 499 + 13 = 512.
    checksum = (byte) (0 - bytesSum);
    buffer.put(tailMarker);
    buffer.put(checksum);
    trailer = buffer.array();

    ByteBuffer bb = ByteBuffer.allocate(header.length + payload.length + trailer.length);

    bb.put(header);
    bb.put(payload);
    bb.put(trailer);

    return bb.array();
  }

  protected synchronized boolean prepare() {
    payload = new byte[0];
    return true;
  }
}
