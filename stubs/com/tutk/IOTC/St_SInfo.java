/*
 * Stand-in for TUTK's St_SInfo (session information).
 */
package com.tutk.IOTC;

public class St_SInfo {
    /** 0 P2P, 1 relay, 2 LAN */
    public byte Mode;
}
