package com.telvozo.cloud.intercom.event;

import com.telvozo.cloud.intercom.entity.EventPacket;

/**
 * 事件表: 每项为 状态, 命令字, 处理函数.
 */
public final class EventTable {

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
            new com.telvozo.cloud.intercom.event.RingingCancelHandler()),

            new EventPacket(2,
            258,
            new com.telvozo.cloud.intercom.event.RingingCmd258Handler()),

            new EventPacket(2,
            274,
            new com.telvozo.cloud.intercom.event.RingingAckNoHandler()),

            new EventPacket(2,
            272,
            new com.telvozo.cloud.intercom.event.RingingAckOkHandler()),

            new EventPacket(2,
            273,
            new com.telvozo.cloud.intercom.event.RingingAckBusyHandler()),

            new EventPacket(2,
            512,
            new com.telvozo.cloud.intercom.event.RingingTimeOutHandler()),

            new EventPacket(2,
            288,
            new com.telvozo.cloud.intercom.event.RingingCmd288Handler()),

            new EventPacket(2,
            289,
            new com.telvozo.cloud.intercom.event.RingingCmd289Handler()),

            new EventPacket(2,
            290,
            new com.telvozo.cloud.intercom.event.RingingCmd290Handler()),

            new EventPacket(2,
            293,
            new com.telvozo.cloud.intercom.event.RingingAliveHandler()),

            new EventPacket(2,
            260,
            new com.telvozo.cloud.intercom.event.RingingCmd260Handler()),

            new EventPacket(3,
            258,
            new com.telvozo.cloud.intercom.event.MonitorCmd258Handler()),

            new EventPacket(3,
            290,
            new com.telvozo.cloud.intercom.event.MonitorCmd290Handler()),

            new EventPacket(3,
            261,
            new com.telvozo.cloud.intercom.event.MonitorCancelHandler()),

            new EventPacket(3,
            274,
            new MonitorAckNoHandler()),

            new EventPacket(3,
            272,
            new com.telvozo.cloud.intercom.event.MonitorAckOkHandler()),

            new EventPacket(3,
            273,
            new MonitorAckBusyHandler()),

            new EventPacket(3,
            512,
            new com.telvozo.cloud.intercom.event.MonitorTimeOutHandler()),

            new EventPacket(3,
            259,
            new com.telvozo.cloud.intercom.event.MonitorCmd259Handler()),

            new EventPacket(3,
            293,
            new com.telvozo.cloud.intercom.event.MonitorAliveHandler()),

            new EventPacket(3,
            260,
            new com.telvozo.cloud.intercom.event.MonitorCmd260Handler()),

            new EventPacket(4,
            261,
            new ConnectingCancelHandler()),

            new EventPacket(4,
            272,
            new ConnectingAckOkHandler()),

            new EventPacket(4,
            274,
            new com.telvozo.cloud.intercom.event.ConnectingAckNoHandler()),

            new EventPacket(4,
            512,
            new ConnectingTimeOutHandler()),

            new EventPacket(4,
            293,
            new ConnectingAliveHandler()),

            new EventPacket(5,
            261,
            new com.telvozo.cloud.intercom.event.ConnectedCancelHandler()),

            new EventPacket(5,
            274,
            new com.telvozo.cloud.intercom.event.ConnectedAckNoHandler()),

            new EventPacket(5,
            272,
            new com.telvozo.cloud.intercom.event.ConnectedAckOkHandler()),

            new EventPacket(5,
            273,
            new com.telvozo.cloud.intercom.event.ConnectedAckBusyHandler()),

            new EventPacket(5,
            512,
            new com.telvozo.cloud.intercom.event.ConnectedTimeOutHandler()),

            new EventPacket(5,
            288,
            new com.telvozo.cloud.intercom.event.ConnectedCmd288Handler()),

            new EventPacket(5,
            289,
            new com.telvozo.cloud.intercom.event.ConnectedCmd289Handler()),

            new EventPacket(5,
            290,
            new com.telvozo.cloud.intercom.event.ConnectedCmd290Handler()),

            new EventPacket(5,
            293,
            new com.telvozo.cloud.intercom.event.ConnectedAliveHandler()),

            new EventPacket(5,
            260,
            new com.telvozo.cloud.intercom.event.ConnectedCmd260Handler()),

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
