/*
 * Handler for one EventInfo at a time; it may throw IOException.
 */
package com.telvozo.cloud.intercom.listener;

import com.telvozo.cloud.intercom.entity.EventInfo;

import java.io.IOException;

public interface EventListener {

    void eventHandle(EventInfo event) throws IOException;

}
