/*
 * Result callback delivering IntercomMonitorBean devices or an error message; getWatchList reaches
 * it through WatchListCallback.
 */
package com.telvozo.cloud.intercom.listener;

import com.telvozo.cloud.intercom.entity.IntercomMonitorBean;

import java.util.List;

public interface WatchResponseListener {
    void onSuccess(List<IntercomMonitorBean> devices);

    void onError(String errorMessage);
}
