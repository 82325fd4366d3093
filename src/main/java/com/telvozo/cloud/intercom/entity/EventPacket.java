/*
 * Bundles a state type and a command type with the EventListener to notify. The constructor sets
 * all three, and toString leaves out the listener.
 */
package com.telvozo.cloud.intercom.entity;

import com.telvozo.cloud.intercom.listener.EventListener;

public final class EventPacket {

    public int stateType;

    public int cmdType;

    public EventListener listener;

    public EventPacket(int stateType, int cmdType, EventListener listener) {
        this.stateType = stateType;
        this.cmdType = cmdType;
        this.listener = listener;
    }

    @Override
    public final String toString() {
        return "EventPacket [" + "stateType=" + stateType + ", cmdType=" + cmdType + "]";
    }

}
