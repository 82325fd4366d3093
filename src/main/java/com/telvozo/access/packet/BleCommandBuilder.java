package com.telvozo.access.packet;

import com.telvozo.access.utils.ByteConverter;

import java.nio.ByteBuffer;

/**
 * 开门指令生成类
 */
public final class BleCommandBuilder extends Packet {
  protected static Packet instance = null;
  private final String logTag = getClass().getSimpleName();

  /** 操作码 */
  private byte[] opCode;
  /** 时间戳 */
  private byte[] timestamp;
  /** 子类型 */
  private byte[] subType;
  /** 门设备参数 */
  private byte[] doorParam;
  /** 有效期开始时间 */
  private byte[] validFrom;
  /** 有效期结束时间 */
  private byte[] validTo;
  /** 备用 */
  private byte[] reserved;

  private BleCommandBuilder() {
    super();
    commandType = new byte[] {0x0E, 0x01};
    headerLength = 27;
  }

  public static synchronized BleCommandBuilder getInstance() {
    if (instance == null) {
      instance = new BleCommandBuilder();
    }
    return (BleCommandBuilder) instance;
  }

  public final byte[] buildOpenPacket(long timestamp, byte timeout) {
    byte[] senderId = new byte[] {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
    byte[] receiverId = new byte[] {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
    byte[] timeBytes = ByteConverter.longToBytes(timestamp);
    this.opCode = new byte[] {0x06};
    this.doorParam = new byte[] {timeout};
    this.subType = new byte[] {0x02};
    this.timestamp = timeBytes;
    this.reserved = new byte[] {(byte) 0xFF};
    this.validFrom = new byte[] {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
    this.validTo = new byte[] {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
    return build(senderId, receiverId);
  }

  public final byte[] buildTimedOpenPacket(long timestamp, long validFrom, long validTo, byte timeout) {
    byte[] senderId = new byte[] {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
    byte[] receiverId = new byte[] {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
    byte[] timeBytes = ByteConverter.longToBytes(timestamp);
    this.opCode = new byte[] {0x03};
    this.doorParam = new byte[] {timeout};
    this.subType = new byte[] {0x02};
    this.timestamp = timeBytes;
    this.reserved = new byte[] {(byte) 0xFF};
    this.validFrom = ByteConverter.dateToBytes(validFrom);
    this.validTo = ByteConverter.dateToBytes(validTo);
    return build(senderId, receiverId);
  }

  @Override
  protected final boolean prepare() {
    if (opCode == null || opCode.length != 1) {
      return false;
    }
    if (timestamp == null || timestamp.length != 8) {
      return false;
    }
    if (this.subType == null || this.subType.length != 1) {
      return false;
    }
    if (this.doorParam == null || this.doorParam.length != 1) {
      return false;
    }
    if (this.validFrom == null || this.validFrom.length != 6) {
      return false;
    }
    if (this.validTo == null || this.validTo.length != 6) {
      return false;
    }
    if (this.reserved == null || this.reserved.length != 1) {
      return false;
    }

    ByteBuffer buffer = ByteBuffer.allocate(1 + 8 + 1 + 1 + 6 + 6 + 1);
    buffer.put(opCode);
    buffer.put(timestamp);
    buffer.put(subType);
    buffer.put(doorParam);
    buffer.put(validFrom);
    buffer.put(validTo);
    buffer.put(reserved);
    payload = buffer.array();
    return true;
  }
}
