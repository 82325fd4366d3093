/*
 * Converts the watch-list response into a list of IntercomMonitorBean and passes it to a
 * WatchResponseListener. Text that is not a JSON object is reported through onError, and onSuccess
 * is then not called. Otherwise onSuccess receives a list, which is empty when the watchList array
 * is absent. Each field of an entry is read in its own try block, so a missing or mistyped field
 * is logged and keeps the bean's default while the other fields are still filled.
 */
package com.telvozo.cloud.intercom.engine;

import com.telvozo.cloud.intercom.entity.IntercomMonitorBean;
import com.telvozo.cloud.intercom.listener.JsonResponseListener;
import com.telvozo.cloud.intercom.listener.WatchResponseListener;
import com.telvozo.core.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WatchListCallback implements JsonResponseListener {
    final WatchResponseListener listener;

    public WatchListCallback(WatchResponseListener listener) {
        this.listener = listener;
    }

    @Override
    public final void onError(String e) {
        listener.onError(e);
        LogUtils.e("HttpPostUtil", "getWatchListerror:" + e);

    }

    @Override
    public final void onSuccess(String json) {
        LogUtils.e("HttpPostUtil", "getWatchListSuccess:" + json);
        // One bean is added per array element, even when none of its fields could be read.
        List<IntercomMonitorBean> devicesByNeighNo = new ArrayList<IntercomMonitorBean>();
        JSONObject jObj = null;
        try {
            jObj = new JSONObject(json);
        } catch (JSONException e1) {
            LogUtils.e("HttpPostUtil", "neighNoE" + e1);
            // After this error jObj stays null, and the method ends without calling onSuccess.
            listener.onError(e1.toString());
        }
        if (jObj != null) {
            // optJSONArray gives null for a missing or non-array key; that skips the loop, and an
            // empty list is reported.
            JSONArray jArray = jObj.optJSONArray("watchList");
            if (jArray != null) {
                for (int j = 0; j < jArray.length(); j++) {
                    IntercomMonitorBean dbq = new IntercomMonitorBean();
                    JSONObject jObj2 = null;
                    try {
                        jObj2 = jArray.getJSONObject(j);
                        dbq.neighNo = jObj2.getString("neighNo");
                    } catch (JSONException e) {
                        LogUtils.e("HttpPostUtil", "neighNoE" + e);
                    }
                    try {
                        dbq.deviceNo = jObj2.getString("deviceNo");
                    } catch (JSONException e) {
                        LogUtils.e("HttpPostUtil", "deviceNoE" + e);
                    }
                    try {
                        dbq.deviceName = jObj2.getString("deviceName");
                    } catch (JSONException e) {
                        LogUtils.e("HttpPostUtil", "deviceNameE" + e);
                    }
                    try {
                        // org.json converts numeric strings for getLong and getInt; any other
                        // value throws and leaves the default.
                        dbq.deviceId = jObj2.getLong("deviceId");
                    } catch (JSONException e) {
                        LogUtils.e("HttpPostUtil", "deviceIdE" + e);
                    }
                    try {
                        dbq.isOpened = jObj2.getInt("isOpened");
                    } catch (JSONException e) {
                        LogUtils.e("HttpPostUtil", "isOpenedE" + e);
                    }
                    try {
                        dbq.sn = jObj2.getString("sn");
                    } catch (JSONException e) {
                        LogUtils.e("HttpPostUtil", "" + e);
                    }
                    try {
                        dbq.deviceMark = jObj2.getString("deviceMark");
                    } catch (JSONException e) {
                        LogUtils.e("HttpPostUtil", "deviceMarkE" + e);
                    }
                    // Beans keep the array order, so the listener sees devices in the order the
                    // server listed them.
                    devicesByNeighNo.add(dbq);
                }
            }
            listener.onSuccess(devicesByNeighNo);
        }
    }
}
