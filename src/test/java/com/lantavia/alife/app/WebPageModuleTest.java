package com.lantavia.alife.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.content.Intent;

import com.lantavia.alife.Host;
import com.lantavia.alife.utils.HApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebPageModuleTest {

    @Test
    public void startsAsTheLauncherOfTheManifestApplication() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertSame(app, MyApplication.getApp());
        assertSame(app, HApplication.getInstance());
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(WebPageModule.class.getName(), launch.getComponent().getClassName());

        Host host = new Host();
        host.grantManifestPermissions();
        WebPageModule page = host.start(WebPageModule.class, launch);
        page.deliverHtml5Event("applyPermission", "{\"permissionCount\":1,\"permission0\":\"android.permission.CAMERA\"}");
        assertEquals("requestPermission {\"code\":200,\"msg\":\"申请授权成功\"}", page.html5Events.get(0));
    }
}
