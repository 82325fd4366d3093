/*
 * Plain holder for one packet's type, payload length and payload bytes.
 */
package com.telvozo.cloud.intercom.entity;

public final class DataPacket {

    // 包类型
    public int packetType;

    // 荷载长度
    public int packetLength;

    // 荷载内容
    public byte[] payload;

}
