package com.telvozo.cloud.intercom.listener;

import com.telvozo.cloud.intercom.entity.EventInfo;

public interface EventListener {

    void eventHandle(EventInfo event);

}
