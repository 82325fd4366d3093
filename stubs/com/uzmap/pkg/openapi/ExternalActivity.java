/*
 * Stand-in for APICloud's ExternalActivity, the SuperWebview host Activity. There is no HTML5 engine
 * here: the listeners are kept by event name, deliverHtml5Event() is the engine's side (a page event
 * arriving), and every event sent to the page is logged and kept in html5Events, in order.
 */
package com.uzmap.pkg.openapi;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ExternalActivity extends Activity {
    private final List<Html5EventListener> listeners = new ArrayList<Html5EventListener>();
    /** "eventName json" of each event sent to the page */
    public final List<String> html5Events = Collections.synchronizedList(new ArrayList<String>());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public final void addHtml5EventListener(Html5EventListener listener) {
        listeners.add(listener);
    }

    public final void sendEventToHtml5(String eventName, JSONObject extra) {
        String event = eventName + " " + extra;
        Log.i("APICloud", "sendEventToHtml5: " + event);
        html5Events.add(event);
    }

    /** The page sent an event: hands it to the listeners of that name; false when none listens. */
    public final boolean deliverHtml5Event(String eventName, Object extra) {
        boolean delivered = false;
        for (Html5EventListener listener : new ArrayList<Html5EventListener>(listeners)) {
            if (listener.eventName.equals(eventName)) {
                listener.onReceive(null, extra);
                delivered = true;
            }
        }
        return delivered;
    }
}
