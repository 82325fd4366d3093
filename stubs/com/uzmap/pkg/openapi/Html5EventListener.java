/*
 * Stand-in for APICloud's Html5EventListener: a listener for one event the page sends with api.sendEvent.
 */
package com.uzmap.pkg.openapi;

public abstract class Html5EventListener {
    final String eventName;

    public Html5EventListener(String eventName) {
        if (eventName == null || eventName.length() == 0) {
            throw new IllegalArgumentException("eventName can not be empty");
        }
        this.eventName = eventName;
    }

    public abstract void onReceive(WebViewProvider provider, Object extra);
}
