/*
 * Holds a packet header: three raw bytes, a kind byte and a sequence number.
 */
package com.telvozo.cloud.intercom.manager;

/**
 * 数据包头
 */
final class PacketHeader {
    protected byte[] header = new byte[3];
    protected byte kind;
    protected short sequence;

}
