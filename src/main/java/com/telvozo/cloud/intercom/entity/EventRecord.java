/*
 * Pairs an event type with a numeric rid; toString prints both.
 */
package com.telvozo.cloud.intercom.entity;

public final class EventRecord {

    public int eventType;

    public long rid;

    @Override
    public final String toString() {
        return "EventRecord [eventType=" + eventType + ", rid=" + rid + "]";
    }

}
