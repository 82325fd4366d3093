/*
 * Stand-in for APICloud's UZModuleContext: the parameters of one jsmethod call and its JS callback.
 * success() hands a result to the callback (kept in results, and logged); once a result is sent with
 * deleteJsFunction the callback is gone, as in the engine, and later results are dropped.
 */
package com.uzmap.pkg.uzcore.uzmodule;

import android.util.Log;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UZModuleContext {
    private final JSONObject params;
    private boolean deleted;
    public final List<JSONObject> results = Collections.synchronizedList(new ArrayList<JSONObject>());

    public UZModuleContext(JSONObject params) {
        this.params = params;
    }

    public String optString(String name) {
        return params.optString(name);
    }

    public String optString(String name, String fallback) {
        return params.optString(name, fallback);
    }

    public int optInt(String name) {
        return params.optInt(name);
    }

    public int optInt(String name, int fallback) {
        return params.optInt(name, fallback);
    }

    public boolean optBoolean(String name, boolean fallback) {
        return params.optBoolean(name, fallback);
    }

    public double optDouble(String name) {
        return params.optDouble(name);
    }

    public synchronized void success(JSONObject ret, boolean deleteJsFunction) {
        if (deleted) {
            return;
        }
        Log.i("APICloud", "module callback: " + ret);
        results.add(ret);
        deleted = deleteJsFunction;
    }
}
