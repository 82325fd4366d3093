/*
 * Declares two-byte command codes as interface constants, each named after its own bytes in hex. A
 * Packet subclass stores one in commandType, and buildHeader writes it right after the head
 * marker. CardPacket uses code0c01.
 */
package com.telvozo.access.command;

/**
 * 指令编码，字段名为编码的十六进制值
 */
public interface CommandCodes {
  byte[] code0460 = new byte[] {0x04, 0x60};
  byte[] code0063 = new byte[] {0x00, 0x63};
  byte[] code0260 = new byte[] {0x02, 0x60};
  byte[] code0360 = new byte[] {0x03, 0x60};
  byte[] code1060 = new byte[] {0x10, 0x60};
  byte[] code0860 = new byte[] {0x08, 0x60};
  byte[] code0161 = new byte[] {0x01, 0x61};
  byte[] code0062 = new byte[] {0x00, 0x62};
  byte[] code0e01 = new byte[] {0x0E, 0x01};
  byte[] code0c60 = new byte[] {0x0C, 0x60};
  byte[] code0505 = new byte[] {0x05, 0x05};
  /** 卡片封包使用的指令编码 */
  byte[] code0c01 = new byte[] {0x0C, 0x01};
  byte[] code6601 = new byte[] {0x66, 0x01};
  byte[] code6102 = new byte[] {0x61, 0x02};
  byte[] code1366 = new byte[] {0x13, 0x66};
}
