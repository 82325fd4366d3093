/*
 * Builds door-open command frames as complete Packet byte arrays, using command code 0E01 and a
 * 27-byte header. Each public method fills all seven payload fields on the shared singleton and
 * then calls the inherited build. build runs prepare, which checks the widths and packs a 24-byte
 * payload before the header and checksum are added. Sender and receiver identifiers are always
 * five 0xFF bytes.
 */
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
  /** 卡号 */
  private byte[] cardId;
  /** 子类型 */
  private byte[] subType;
  /** 使用类型 */
  private byte[] useType;
  /** 有效期开始时间 */
  private byte[] validFrom;
  /** 有效期结束时间 */
  private byte[] validTo;
  /** 备用 */
  private byte[] reserved;

  private BleCommandBuilder() {
    super();
    // Holds the same bytes as CommandCodes.code0e01, written here as a literal.
    commandType = new byte[] {0x0E, 0x01};
    headerLength = 27;
  }

  public static synchronized BleCommandBuilder getInstance() {
    if (instance == null) {
      instance = new BleCommandBuilder();
    }
    return (BleCommandBuilder) instance;
  }

  /**
   * The untimed variant uses opcode 0x06 and fills both validity fields with six 0xFF bytes rather
   * than encoded dates.
   */
  public final byte[] buildOpenPacket(long cardId, byte useType) {
    byte[] senderId = new byte[] {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
    byte[] receiverId = new byte[] {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
    byte[] cardIdBytes = ByteConverter.longToBytes(cardId);
    this.opCode = new byte[] {0x06};
    this.useType = new byte[] {useType};
    this.subType = new byte[] {0x02};
    this.cardId = cardIdBytes;
    this.reserved = new byte[] {(byte) 0xFF};
    this.validFrom = new byte[] {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
    this.validTo = new byte[] {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
    return build(senderId, receiverId);
  }

  /**
   * The timed variant uses opcode 0x03 and encodes both bounds with ByteConverter.dateToBytes.
   * prepare rejects the packet unless each result is exactly 6 bytes, in which case build returns
   * null.
   */
  public final byte[] buildTimedOpenPacket(long cardId, long validFrom, long validTo, byte useType) {
    byte[] senderId = new byte[] {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
    byte[] receiverId = new byte[] {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
    byte[] cardIdBytes = ByteConverter.longToBytes(cardId);
    this.opCode = new byte[] {0x03};
    this.useType = new byte[] {useType};
    this.subType = new byte[] {0x02};
    this.cardId = cardIdBytes;
    this.reserved = new byte[] {(byte) 0xFF};
    this.validFrom = ByteConverter.dateToBytes(validFrom);
    this.validTo = ByteConverter.dateToBytes(validTo);
    return build(senderId, receiverId);
  }

  @Override
  protected final boolean prepare() {
    // A failed width check returns false without logging, and build then returns null.
    if (opCode == null || opCode.length != 1) {
      return false;
    }
    if (cardId == null || cardId.length != 8) {
      return false;
    }
    if (this.subType == null || this.subType.length != 1) {
      return false;
    }
    if (this.useType == null || this.useType.length != 1) {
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

    // The payload is 1 opcode + 8 card id + 1 sub type + 1 use type + 6 + 6 validity + 1 reserved
    // = 24 bytes, so the frame's length field becomes 27 + 3 + 24 = 54.
    ByteBuffer buffer = ByteBuffer.allocate(1 + 8 + 1 + 1 + 6 + 6 + 1);
    buffer.put(opCode);
    buffer.put(cardId);
    buffer.put(subType);
    buffer.put(useType);
    buffer.put(validFrom);
    buffer.put(validTo);
    buffer.put(reserved);
    payload = buffer.array();
    return true;
  }
}
