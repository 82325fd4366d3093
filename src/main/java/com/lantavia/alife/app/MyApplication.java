/*
 * Application entry point. onCreate stores the instance for getApp(), then initialises the cloud
 * intercom before adding an intercom listener. The static fields hold security settings shared
 * across the app.
 */
package com.lantavia.alife.app;

import android.content.Context;

import com.lantavia.alife.utils.HApplication;
import com.telvozo.cloud.intercom.manager.IntercomManager;
import com.telvozo.talk.impl.IntercomListenerImpl;

import java.util.List;

/**
 * 应用入口：初始化云对讲，注册对讲监听
 */
public class MyApplication extends HApplication {
    //安防：类型、萤石token、摄像头序列号列表、房屋名称列表
    public static String type;
    public static String ezOpen_token;
    public static List<String> cameraNumberList;
    public static List<String> apartmentNameList;
    private static MyApplication app;

    @Override
    public void onCreate() {
        super.onCreate();
        // getApp() returns null until onCreate has run.
        app = this;
        IntercomManager.initIntercom(this);
        IntercomManager.addListener(new IntercomListenerImpl());
    }

    public static Context getApp() {
        return app;
    }
}
