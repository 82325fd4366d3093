/*
 * Maps each pair of send state and command code to the handler that runs for it, with the state
 * first, the command second and the handler last in each EventPacket. The 46 rows cover states 0
 * to 6 and 8, with no row for state 7, and no pair appears twice. Handlers change
 * CallManager.sendState, and that value decides which rows apply to the next command. A command
 * with no row for the current state matches nothing here, for example 256 outside state 0 or 293
 * in state 1.
 */
package com.telvozo.cloud.intercom.event;

import com.telvozo.cloud.intercom.entity.EventPacket;

/**
 * 事件表: 每项为 状态, 命令字, 处理函数.
 */
public final class EventTable {

    /**
     * Example: in state 1, command 272 selects TryingAckOkHandler, which sets state 2 for
     * eventType 1 or state 3 for eventType 2, so a later 272 resolves to RingAckOkEventHandler or
     * MonitorAckOkEventHandler instead. Teardown runs through three rows. A 272 in state 6 runs
     * TerminatingAckOkHandler, which sets state 8 and creates a 272 send event. A 272 in state 8
     * runs EndAckOkHandler, which sends the state back to 0. A 512 in state 6 runs
     * TerminatingTimeOutHandler, which creates a 272 send event and so feeds the same state 6 row
     * again.
     */
    public static final EventPacket[] entries = {
            new EventPacket(0,
            256,
            new IdleInviteHandler()),

            new EventPacket(0,
            257,
            new IdleMonitorHandler()),

            new EventPacket(1,
            261,
            new TryingCancelHandler()),

            new EventPacket(1,
            273,
            new TryingBusyHandler()),

            new EventPacket(1,
            274,
            new TryingAckNoHandler()),

            new EventPacket(1,
            272,
            new TryingAckOkHandler()),

            new EventPacket(1,
            512,
            new TryingTimeOutHandler()),

            new EventPacket(2,
            261,
            new RingCancelEventHandler()),

            new EventPacket(2,
            258,
            new RingHookEventHandler()),

            new EventPacket(2,
            274,
            new RingAckNoEventHandler()),

            new EventPacket(2,
            272,
            new RingAckOkEventHandler()),

            new EventPacket(2,
            273,
            new RingAckBusyEventHandler()),

            new EventPacket(2,
            512,
            new RingTimeOutEventListener()),

            new EventPacket(2,
            288,
            new RingOpenVideoEventListener()),

            new EventPacket(2,
            289,
            new RingCloseVideoEventHandler()),

            new EventPacket(2,
            290,
            new RingOpenDoorEventListener()),

            new EventPacket(2,
            293,
            new RingAliveEventHandler()),

            new EventPacket(2,
            260,
            new RingReconnectEventListener()),

            new EventPacket(3,
            258,
            new MonitorHookEventHandler()),

            new EventPacket(3,
            290,
            new MonitorOpenDoorEventHandler()),

            new EventPacket(3,
            261,
            new MonitorCancelEventHandler()),

            new EventPacket(3,
            274,
            new MonitorAckNoHandler()),

            new EventPacket(3,
            272,
            new MonitorAckOkEventHandler()),

            new EventPacket(3,
            273,
            new MonitorAckBusyHandler()),

            new EventPacket(3,
            512,
            new MonitorTimeOutEventHandler()),

            new EventPacket(3,
            259,
            new MonitorHookNotifyEventHandler()),

            new EventPacket(3,
            293,
            new MonitorAliveEventHandler()),

            new EventPacket(3,
            260,
            new MonitorReconnectEventHandler()),

            new EventPacket(4,
            261,
            new ConnectingCancelHandler()),

            new EventPacket(4,
            272,
            new ConnectingAckOkHandler()),

            new EventPacket(4,
            274,
            new ConnectingAckNoEventListener()),

            new EventPacket(4,
            512,
            new ConnectingTimeOutHandler()),

            new EventPacket(4,
            293,
            new ConnectingAliveHandler()),

            new EventPacket(5,
            261,
            new StreamRunningCancelEventListener()),

            new EventPacket(5,
            274,
            new StreamRunningAckNoEventListener()),

            new EventPacket(5,
            272,
            new StreamRunningAckOkEventListener()),

            new EventPacket(5,
            273,
            new StreamRunningAckBusyEventListener()),

            new EventPacket(5,
            512,
            new StreamRunningTimeOutEventListener()),

            new EventPacket(5,
            288,
            new StreamRunningOpenVideoEventListener()),

            new EventPacket(5,
            289,
            new StreamRunningCloseVideoEventListener()),

            new EventPacket(5,
            290,
            new StreamRunningOpenDoorEventListener()),

            new EventPacket(5,
            293,
            new StreamRunningAliveEventListener()),

            new EventPacket(5,
            260,
            new StreamRunningReconnectEventListener()),

            new EventPacket(6,
            272,
            new TerminatingAckOkHandler()),

            new EventPacket(6,
            512,
            new TerminatingTimeOutHandler()),

            new EventPacket(8,
            272,
            new EndAckOkHandler()),};
}
