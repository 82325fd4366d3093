/*
 * Extends JPush's JCommonService unchanged, giving the app its own subclass of that service.
 */
package com.telvozo.talk.push;

import cn.jpush.android.service.JCommonService;

public class JPushService extends JCommonService {
}
