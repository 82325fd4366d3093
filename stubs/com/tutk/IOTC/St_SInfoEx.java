/*
 * Stand-in for TUTK's St_SInfoEx (session information with the NAT types of both ends).
 */
package com.tutk.IOTC;

public class St_SInfoEx {
    public byte Mode;
    public byte RemoteNatType;
    public byte LocalNatType;
}
