/*
 * Hosts the app's web page and connects it to native features: each named HTML5 event bound in
 * bindSomething parses a JSON payload with Gson, calls intercom, camera, door-access or permission
 * code, and answers with a {code, msg[, data]} object from getJson sent back as a callback event.
 * At start it also initialises push, registers a receiver for payment and door-open broadcasts
 * and, once storage permission is granted, checks for a new version on a worker thread. The check
 * result travels through netHandler to updateViewForNet, which may show the upgrade dialog.
 * Accepting it downloads the APK on another thread, and mHandler then installs it or reports
 * failure and offers the dialog again. The static telvozoAccessName and the instance monitor list
 * carry state between separate web events.
 */
package com.lantavia.alife.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import cn.jpush.android.api.JPushInterface;

import com.lantavia.alife.R;
import com.lantavia.alife.baseActivity.BaseActivity;
import com.lantavia.alife.baseActivity.PermissionListener;
import com.lantavia.alife.utils.BaseInfo;
import com.lantavia.alife.utils.FileUtils;
import com.lantavia.alife.utils.HApplication;
import com.lantavia.alife.utils.HttpConstant;
import com.lantavia.alife.utils.HttpResult;
import com.lantavia.alife.utils.StringUtils;
import com.lantavia.alife.utils.ToastUtil;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telvozo.access.linaccess.BLEActivity;
import com.telvozo.access.linaccess.QRCodeActivity;
import com.telvozo.cloud.intercom.common.IntercomUser;
import com.telvozo.cloud.intercom.entity.IntercomMonitorBean;
import com.telvozo.cloud.intercom.listener.IntercomResponseListener;
import com.telvozo.cloud.intercom.listener.WatchResponseListener;
import com.telvozo.cloud.intercom.manager.IntercomManager;
import com.uzmap.pkg.openapi.Html5EventListener;
import com.uzmap.pkg.openapi.WebViewProvider;
import com.videogo.ui.cameralist.EZCameraListActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class WebPageModule extends BaseActivity {
    /**
     * Static, so shared by every instance: set to the login name when an intercom login succeeds,
     * set to null on logout, and checked by the QR-code door handler, which refuses to open the QR
     * screen while it is blank.
     */
    public static String telvozoAccessName = "";
    /**
     * Push registration ID read in onCreate; the intercom login handler passes it to setJPushToken
     * before logging in.
     */
    private String JPushToken;
    /**
     * Upgrade text and download address saved by updateViewForNet; mHandler reuses both to show
     * the upgrade dialog again after a failed download.
     */
    private String description;
    private String url;
    /**
     * Last monitor list returned by getMonitor; toMonitor searches it by device number, so
     * toMonitor matches nothing until getMonitor has succeeded at least once.
     */
    private List<IntercomMonitorBean> intercomMonitorBeanList = new ArrayList<IntercomMonitorBean>();
    /**
     * One Gson instance parses every incoming event payload and serialises the monitor list.
     */
    private final Gson gson = new Gson();
    /**
     * Registered in onCreate and unregistered in onDestroy; the two calls must stay paired,
     * because unregistering a receiver that is not registered throws.
     */
    private WeChatPayReceiver wxReceiver = new WeChatPayReceiver();
    /**
     * Spinner shown while a repeated update check runs; loadingDialog replaces it and
     * dismissLoadDialog clears it to null.
     */
    protected Dialog loadingDialog;
    /**
     * Reset to 0 by showProgressDialog and increased by each chunk read in downLoadFile, so it
     * holds the bytes received so far.
     */
    long m_count = 0;            //进度条计数器
    /**
     * Created by showProgressDialog before the download thread starts; downLoadFile sets its
     * maximum and progress, and mHandler dismisses it.
     */
    ProgressDialog m_pDialog;    //进度条对话框



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers every HTML5 event handler before the rest of the setup runs.
        bindSomething();
        // The push SDK is initialised before the registration ID is read; the ID is kept for the
        // intercom login.
        JPushInterface.init(WebPageModule.this);                                        //初始化极光推送
        JPushToken = JPushInterface.getRegistrationID(WebPageModule.this);              //获取当前设备的极光推送Token
        //注册广播(接收微信支付状态，门禁开门状态)
        IntentFilter filter = new IntentFilter();
        filter.addAction("pay_callback");
        filter.addAction("openDoor_callback");
        // Only senders holding this permission can deliver the two actions, which
        // WeChatPayReceiver turns into events for the page.
        registerReceiver(wxReceiver, filter, "com.lantavia.alife.permission.CALLBACK", null);
        //请求权限
        doRequestStoragePermisssion();
    }

    /**
     * 请求存储权限，授权后检测更新
     */
    private void doRequestStoragePermisssion() {
        // Only storage permissions are requested here; the update check starts after they are
        // granted, and a denial skips the check without any message.
        String[] permissions = new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE,             //读取文件
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };

        requestRunPermisssion(permissions, new PermissionListener() {
            @Override
            public void onGranted() {
                //权限已全部授权，执行检测更新
                chkUpdateRunnable sr1 = new chkUpdateRunnable();
                // checkVersion does network work, so it runs on its own thread; the result comes
                // back through netHandler on the main thread.
                Thread td1 = new Thread(sr1, "chkUpdate");
                td1.start();
            }

            @Override
            public void onDenied(List<String> deniedPermission) {
                //未授权的权限，无操作
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(wxReceiver);
    }

    /**
     * 绑定监听的事件
     */
    private void bindSomething() {
        //申请权限
        addHtml5EventListener(new Html5EventListener("applyPermission") {
            @Override
            public void onReceive(WebViewProvider provider, Object extra) {
                // The payload is flat JSON, for example
                // {"permissionCount":2,"permission0":"A","permission1":"B"}, which yields the
                // two-element array [A, B]; every key from permission0 to permission(count-1) must
                // be present.
                final String jsonStr = String.valueOf(extra);
                JsonObject obj = gson.fromJson(jsonStr, JsonObject.class);
                int size = obj.get("permissionCount").getAsInt();              //获取发送权限的个数
                String[] permissions = new String[size];                       //声明字符串数组用于接收权限字符串
                for (int i = 0; i < size; i++) {
                    String p = obj.get("permission" + i).getAsString();
                    permissions[i] = p;
                }

                requestRunPermisssion(permissions, new PermissionListener() {
                    // The answer goes out as the requestPermission event, not applyPermission,
                    // with code 200 when the listener reports granted and 201 when it reports
                    // denied.
                    JSONObject json = new JSONObject();

                    @Override
                    public void onGranted() {
                        json = getJson(200, "申请授权成功");
                        sendEventToHtml5("requestPermission", json);
                    }

                    @Override
                    public void onDenied(List<String> deniedPermission) {
                        json = getJson(201, "申请授权失败失败");
                        sendEventToHtml5("requestPermission", json);
                    }
                });
            }
        });

        //登陆云对讲
        addHtml5EventListener(new Html5EventListener("TelvoZoTalkLogin") {
            @Override
            public void onReceive(WebViewProvider provider, Object extra) {
                final String jsonStr = String.valueOf(extra);
                final JsonObject obj = gson.fromJson(jsonStr, JsonObject.class);
                final String loginName = obj.get("loginName").getAsString();               //获取登陆name
                // The push token must be accepted before login; if setJPushToken returns false,
                // the page gets code 201 at once and no login is attempted.
                boolean JPush = setJPushToken(JPushToken);                           //初始化极光推送
                if (JPush) {
                    // Login runs on a new thread; its callbacks send TelvoZoTalkLogin_Callback
                    // with 200, or 201 carrying the intercom's error text.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            IntercomManager.login(WebPageModule.this, loginName, new IntercomResponseListener() {
                                JSONObject returnJson = new JSONObject();

                                @Override
                                public void onSuccess() {
                                    // Recording the name here is what later lets the QR-code door
                                    // handler proceed.
                                    telvozoAccessName = loginName;
                                    returnJson = getJson(200, "登录成功");
                                    sendEventToHtml5("TelvoZoTalkLogin_Callback", returnJson);
                                }

                                @Override
                                public void onError(String errMsg) {
                                    returnJson = getJson(201, errMsg);
                                    sendEventToHtml5("TelvoZoTalkLogin_Callback", returnJson);
                                }
                            });
                        }
                    }).start();
                } else {
                    JSONObject returnJson = new JSONObject();
                    returnJson = getJson(201, "极光推送初始化失败");
                    sendEventToHtml5("TelvoZoTalkLogin_Callback", returnJson);
                }
            }
        });

        //登出云对讲
        addHtml5EventListener(new Html5EventListener("TelvoZoTalkLoginLogout") {
            @Override
            public void onReceive(WebViewProvider provider, Object extra) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Logout also runs on a worker thread; success clears telvozoAccessName,
                        // and any failure is reported as code 202 with a fixed message rather than
                        // the intercom's error text.
                        IntercomManager.logout(new IntercomResponseListener() {
                            JSONObject returnJson = new JSONObject();

                            @Override
                            public void onSuccess() {
				                 /*清空云对讲登陆用户记录*/
                                telvozoAccessName = null;
                                returnJson = getJson(200, "登出成功");
                                sendEventToHtml5("TelvoZoTalkLoginLogout_Callback", returnJson);
                            }

                            @Override
                            public void onError(String errMsg) {
                                returnJson = getJson(202, "登出失败");
                                sendEventToHtml5("TelvoZoTalkLoginLogout_Callback", returnJson);
                            }
                        });
                    }
                }).start();
            }
        });

        //跳转安防
        addHtml5EventListener(new Html5EventListener("safe") {
            @Override
            public void onReceive(WebViewProvider provider, Object extra) {
                String jsonStr = String.valueOf(extra);
                JsonObject obj = gson.fromJson(jsonStr, JsonObject.class);
                String cameraNumber = obj.get("cameraNumber").getAsString();
                String apartmentName = obj.get("apartmentName").getAsString();
                String type = obj.get("type").getAsString();
                String accessToken = obj.get("accessToken").getAsString();
                // Type and token go into static MyApplication fields for the camera list screen to
                // read, as do the camera and apartment lists below.
                MyApplication.type = type;
                MyApplication.ezOpen_token = accessToken;
                // A blank camera number clears both lists to null before opening the camera list;
                // otherwise both strings are split at commas, so "c1,c2" with "home,office" gives
                // [c1, c2] and [home, office].
                if (StringUtils.isBlank(cameraNumber)) {
                    MyApplication.cameraNumberList = null;
                    MyApplication.apartmentNameList = null;
                    Intent intent = new Intent(WebPageModule.this, EZCameraListActivity.class);
                    startActivity(intent);
                } else {
                    List<String> cameraList = Arrays.asList(cameraNumber.split(","));
                    List<String> apartmentList = Arrays.asList(apartmentName.split(","));
                    MyApplication.cameraNumberList = cameraList;
                    MyApplication.apartmentNameList = apartmentList;
                    Intent intent = new Intent(WebPageModule.this, EZCameraListActivity.class);
                    startActivity(intent);
                }
            }
        });

        //门禁二维码
        addHtml5EventListener(new Html5EventListener("openDoor_QRCode") {
            @Override
            public void onReceive(WebViewProvider provider, Object extra) {
                JSONObject returnJson = new JSONObject();
                // Opening the door by QR code requires a prior successful intercom login; without
                // it the page gets code 201 and no screen opens.
                if (StringUtils.isBlank(telvozoAccessName)) {
                    returnJson = getJson(201, "未登录云对讲");
                    sendEventToHtml5("openDoor_QRCode_Callback", returnJson);
                } else {
                    Intent intent = new Intent(WebPageModule.this, QRCodeActivity.class);
                    startActivity(intent);
                }
            }
        });

        //门禁蓝牙
        addHtml5EventListener(new Html5EventListener("openDoor_Bluetooth") {
            @Override
            public void onReceive(WebViewProvider provider, Object extra) {
                String jsonStr = String.valueOf(extra);
                JsonObject obj = gson.fromJson(jsonStr, JsonObject.class);
                String deviceNames = obj.get("deviceNames").getAsString();
                // The fixed-size list from Arrays.asList is copied into an ArrayList because
                // putStringArrayListExtra takes an ArrayList; "d1,d2" becomes [d1, d2] under the
                // deviceName extra.
                ArrayList<String> deviceNameList = new ArrayList<String>(Arrays.asList(deviceNames.split(",")));
                Intent intent = new Intent(WebPageModule.this, BLEActivity.class);
                intent.putStringArrayListExtra("deviceName", deviceNameList);
                startActivity(intent);
            }
        });

        //查询监视列表
        addHtml5EventListener(new Html5EventListener("getMonitor") {
            @Override
            public void onReceive(WebViewProvider provider, Object extra) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The list query runs on a worker thread, using the device and
                        // neighbourhood numbers held by the IntercomUser singleton.
                        IntercomManager.getWatchList(new WatchResponseListener() {
                            JSONObject returnJson = new JSONObject();

                            @Override
                            public void onError(String err) {
                                returnJson = getJson(201, "请求失败");
                                sendEventToHtml5("getMonitor_Callback", returnJson);
                            }

                            @Override
                            public void onSuccess(List<IntercomMonitorBean> list) {
                                // Saving the list here is what toMonitor later searches.
                                intercomMonitorBeanList = list;
                                // The beans are serialised with Gson and parsed back into a
                                // JsonArray, which is then placed under data in the reply.
                                String listJson = gson.toJson(intercomMonitorBeanList);
                                JsonArray jsonArray = new JsonParser().parse(listJson).getAsJsonArray();
                                returnJson = getJson(200, "请求成功", jsonArray);
                                sendEventToHtml5("getMonitor_Callback", returnJson);
                            }
                        }, IntercomUser.getInstance().getDeviceNo(), IntercomUser.getInstance().getNeighNo());
                    }
                }).start();
            }
        });

		/* 查询可视对讲视频信息,跳转页面 */
        addHtml5EventListener(new Html5EventListener("toMonitor") {
            @Override
            public void onReceive(WebViewProvider provider, Object extra) {
                String jsonStr = String.valueOf(extra);
                JsonObject obj = gson.fromJson(jsonStr, JsonObject.class);
                JSONObject returnJson = new JSONObject();
                String deviceNo = obj.get("deviceNo").getAsString();
                boolean isFind = false;
                // Stops at the first bean whose deviceNo matches; with no match, including before
                // any getMonitor result, the page gets code 201.
                for (IntercomMonitorBean list : intercomMonitorBeanList) {
                    if (list.deviceNo.equals(deviceNo)) {
                        toMonitor(WebPageModule.this, list);
                        isFind = true;
                        break;
                    }
                }
                if (!isFind) {
                    returnJson = getJson(201, "设备暂时无法使用");
                    sendEventToHtml5("toMonitor_Callback", returnJson);
                }

            }
        });

        //查看房间列表，无操作
        addHtml5EventListener(new Html5EventListener("getRoomList") {
            // The event is received but has no native action.
            @Override
            public void onReceive(WebViewProvider provider, Object extra) {

            }
        });

        //其他人跳转我授权权限管理页面，无操作（我授权）
        addHtml5EventListener(new Html5EventListener("toGrant") {
            // Received with no native action.
            @Override
            public void onReceive(WebViewProvider provider, Object extra) {

            }
        });

        //我跳转其他人授权权限管理页面，无操作
        addHtml5EventListener(new Html5EventListener("toApplyGrant") {
            // Received with no native action.
            @Override
            public void onReceive(WebViewProvider provider, Object extra) {

            }
        });

    }

    /**
     * 返回结果,参数（状态,结果）
     */
    private JSONObject getJson(int code, String msg) {
        // Builds the basic reply shape, for example getJson(200, "ok") gives
        // {"code":200,"msg":"ok"}; a JSONException is only printed, so the caller still gets an
        // object.
        JSONObject successJson = new JSONObject();
        try {
            successJson.put("code", code);
            successJson.put("msg", msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return successJson;
    }

    /**
     * 返回结果,参数（状态,结果,获取的数据）
     */
    private JSONObject getJson(int code, String msg, Object object) {
        // Same reply with a data field added; the object is stored as given, such as the JsonArray
        // from getMonitor or the door type string.
        JSONObject successJson = new JSONObject();
        try {
            successJson.put("code", code);
            successJson.put("msg", msg);
            successJson.put("data", object);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return successJson;
    }

    /**
     * 显示版本升级的提示框
     */
    private void showUpdataDialog(final String description, final String url, final String versionShort) {
        // Shown from updateViewForNet and again from mHandler after a failed download; a touch
        // outside does not close it, so the user must choose update or exit.
        AlertDialog.Builder builer = new AlertDialog.Builder(this);
        builer.setTitle("版本升级");
        builer.setMessage(description);
        //当点确定按钮时从服务器上下载新的apk,然后安装
        builer.setPositiveButton("更新", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // 进入更新进程
                showProgressDialog(description);
                // The download blocks on the network, so it runs on a new thread after a 300 ms
                // pause, and the download folder is cleared with FileUtils.deleteFile before the
                // new file is written.
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            Thread.sleep(300);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // 删除下载目录中的文件
                        FileUtils.deleteFile(HApplication.getInstance().getHttpConstant()
                                .GetDownLoadFolder());
                        downLoadFile(url, versionShort);
                    }
                }).start();
            }
        });
        // Declining the update closes this activity instead of continuing with the current
        // version.
        builer.setNegativeButton("取消退出", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // 关闭当前页面
                finish();
            }
        });
        //生成对话框
        AlertDialog dialog = builer.create();
        //点击对话框外部不可取消
        dialog.setCanceledOnTouchOutside(false);
        //显示弹窗
        dialog.show();
    }

    /**
     * 显示下载安装包的进度条框
     */
    private void showProgressDialog(String description) {
        // Restarting the counter keeps a new download's percentage from including bytes of an
        // earlier attempt.
        m_count = 0;
        //设置这个progress dialog 为水平进度条
        m_pDialog = new ProgressDialog(this);
        m_pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        m_pDialog.setTitle("版本升级");
        m_pDialog.setMessage(description);
        m_pDialog.setProgress(0);
        m_pDialog.setIndeterminate(false);//设置进度条是否明确
        // Not cancelable, so the bar stays until mHandler dismisses it on message 2 or 3.
        m_pDialog.setCancelable(false);
        m_pDialog.show();   //显示进度条
    }

    /**
     * 下载安装包
     */
    protected String downLoadFile(String httpUrl, String versionShort) {
        FileOutputStream fos = null;
        InputStream is = null;
        HttpURLConnection conn = null;
        int numRead = 0;
        //保存的文件名
        String saveFileName = "";
        // Dots in the version become underscores: 2.3.1 gives aiLife2_3_1.apk, and the empty
        // version passed on a retry gives aiLife.apk.
        saveFileName = "aiLife"
                + versionShort.replace('.', '_') + ".apk";
        // tmpFile作为下载文件的保存目录
        File tmpFile = new File(HApplication.getInstance().getHttpConstant()
                .GetDownLoadFolder());
        if (!tmpFile.exists()) {
            // 如果文件夹不存在，则创建文件夹
            tmpFile.mkdirs();
        }
        //找到文件所在的路径并在之后的输出流中将文件写到该路径下
        String path = HApplication.getInstance().getHttpConstant().GetDownLoadFolder() + saveFileName;
        // The folder and file name are joined directly, so the folder string must already end with
        // a path separator.
        File file = new File(path);

        // Data is copied in 256-byte chunks.
        byte[] buf = new byte[256];
        long sum = 0;
        try {
            // An address lacking the text http gets the http scheme prefixed; one starting with
            // https already contains it and is left alone.
            if (!httpUrl.contains("http")) {
                httpUrl = "http://" + httpUrl;
            }
            //	url对象接收服务器提供的下载地址
            URL url = new URL(httpUrl);

            //对服务器端下载进行连接，得到连接对象conn
            conn = (HttpURLConnection) url.openConnection();
            // A status of 400 or above sends message 3 and returns before any file is opened.
            if (conn.getResponseCode() >= 400) {
                mHandler.sendEmptyMessage(3);
                return path;
            }
            //通过connection得到输入流
            is = conn.getInputStream();
            //将文件输出到file这个路径下
            fos = new FileOutputStream(file);
            conn.connect(); //打开连接
            //conn.getContentLength() 可以得到下载文件的大小，用于计算进度百分比
            sum = conn.getContentLength();
            // The bar runs from 0 to 100 and shows the share of the content length reported by the
            // response header.
            m_pDialog.setMax(100); // 设置进度条最大值为100
            double large = 0;
            // large stays at 0, so the loop ends only through one of the breaks: a null stream or
            // a read that returns no more data.
            while (large <= 100) {
                if (is == null) {
                    break;
                }
                numRead = is.read(buf);

                //判断是否下载完成
                if (numRead <= 0) {
                    //下载完成,发送消息
                    Message msg = new Message();
                    // Message 2 carries the saved path for mHandler to install.
                    msg.obj = path;
                    msg.what = 2;
                    mHandler.sendMessage(msg);
                    break;
                }
                m_count += numRead;        //计算当前下载文件的大小
                // 将进度对话框显示进度变成大小的百分比
                int value = (int) (m_count * 100 / sum);
                // For example 250,000 of 1,000,000 bytes gives 25; a value of 0 is not applied, so
                // the bar stays at its start until the first whole percent.
                if (value > 0) {
                    m_pDialog.setProgress(value);
                }
                // The chunk is written after the progress update; only the first numRead bytes of
                // the buffer are valid.
                fos.write(buf, 0, numRead);
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
            // Both failures send message 3, which dismisses the progress bar and offers the update
            // again.
            mHandler.sendEmptyMessage(3);
        } catch (IOException e) {
            e.printStackTrace();
            mHandler.sendEmptyMessage(3);
        } finally {
            // Cleanup runs on every path, including the early return for an error status.
            if (conn != null) {
                conn.disconnect();
            }

            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return path;
    }

    /**
     * 处理下载结果：2 安装下载的文件，3 更新失败
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Built with the no-argument Handler constructor while the activity is created, so
            // messages from the worker threads run on the main thread where dialogs can be
            // touched; 1 comes from the no-update branch and does nothing.
            switch (msg.what) {
                case 1:
                    break;
                case 2:
                    // 结束进度条
                    if (m_pDialog != null) {
                        m_pDialog.dismiss();
                    }
                    //  安装应用程序
                    openFile(msg.obj.toString());
                    break;
                case 3:
                    // 结束进度条
                    if (m_pDialog != null) {
                        m_pDialog.dismiss();
                    }
                    // After the failure toast the dialog is shown again with the saved description
                    // and url but an empty version, so the retried download is saved as
                    // aiLife.apk.
                    ToastUtil.showMessage("更新失败");
                    // 再次弹出版本升级窗口
                    showUpdataDialog(description, url, "");
                    break;
            }
        }
    };

    /**
     * 安装下载文件
     */
    private void openFile(String filePath) {
        Log.e("OpenFile", "filePath:" + filePath);
        Intent intent = new Intent(
                "android.intent.action.VIEW");
        // NEW_TASK starts the installer in its own task, and finish closes this screen once the
        // install is launched.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction("android.intent.action.VIEW");
        // The APK is passed as a file URI with the package-archive MIME type.
        intent.setDataAndType(Uri.parse("file://" + filePath),
                "application/vnd.android.package-archive");
        startActivity(intent);
        finish();
    }

    /**
     * 检测应用版本更新服务器返回信息
     */
    protected void updateViewForNet(int what, HttpResult httpResult) {
        // ResultObject3 holds the update flag as text; Boolean.valueOf reads only "true" in any
        // letter case as true, and anything else takes the no-update branch.
        if (Boolean.valueOf(httpResult.getResultObject3().toString())) {
            // ResultObject2 holds the description and ResultObject the download address; both are
            // kept in fields for a later retry.
            description = httpResult.getResultObject2().toString();
            url = httpResult.getResultObject().toString();
            String versionShort = "";
            try {
                // The version is read from the raw response JSON; if it cannot be read, the
                // exception is printed and no dialog is shown.
                versionShort = new JSONObject(httpResult.getJsonData()).getString("version");
                //  显示版本升级提示框
                showUpdataDialog(description, url, versionShort);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // With no update, message 1 is posted to mHandler after three seconds; mHandler takes
            // no action for it.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    mHandler.sendEmptyMessage(1);
                }
            }).start();
        }
    }

    /**
     * 检测应用版本更新失败提醒
     */
    protected void updateViewForNetErr(int what, HttpResult httpResult) {
        //弹出检查更新失败对话框
        showCheckUpdataDialog();
    }

    /**
     * 弹出检查更新对话框
     */
    private void showCheckUpdataDialog() {
        // Shown after a failed version check; retrying shows the loading dialog and starts a new
        // check thread whose result closes it in netHandler, while cancelling closes the activity.
        AlertDialog.Builder builer = new AlertDialog.Builder(this);
        builer.setTitle("检查更新提示");
        builer.setMessage("检查更新失败，请查看网络");
        //当点确定按钮时重新检测更新
        builer.setPositiveButton("再检查更新", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // 显示加载框
                loadingDialog();
                // 开启线程，检测更新
                chkUpdateRunnable sr1 = new chkUpdateRunnable();
                Thread td1 = new Thread(sr1, "chkUpdate");
                td1.start();
            }
        });
        builer.setNegativeButton("取消退出", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        //	对话框生成
        AlertDialog dialog = builer.create();
        dialog.show();
    }

    /**
     * 加载dialog
     */
    protected void loadingDialog() {
        // Both shorter overloads turn a resource into text and call the String version.
        loadingDialog(getString(R.string.processing));
    }

    protected void loadingDialog(int resId) {
        loadingDialog(getString(resId));
    }

    /*	展示dialog	*/
    protected void loadingDialog(String showtext) {
        // Any earlier dialog is closed first so only one is held in loadingDialog; any failure
        // while building or showing is printed and ignored.
        try {
            // 先关闭已开启的dialog
            dismissLoadDialog();
            View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.view_loading, null);
            loadingDialog = new Dialog(WebPageModule.this,
                    R.style.loading_dialog);
            loadingDialog.setContentView(view, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            // The back key can cancel it, a touch outside cannot.
            loadingDialog.setCancelable(true);
            loadingDialog.setCanceledOnTouchOutside(false);
            loadingDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 隐藏加载对话框
     */
    protected void dismissLoadDialog() {
        try {
            // Setting the field to null makes a second call do nothing and lets loadingDialog
            // create a fresh dialog.
            if (loadingDialog != null) {
                loadingDialog.hide();
                loadingDialog.dismiss();
                loadingDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the version check off the main thread and posts the whole HttpResult to netHandler as
     * msg.obj, with what left at 0.
     */
    public class chkUpdateRunnable implements Runnable {
        @Override
        public void run() {
            // Locks on this runnable; each check creates its own instance.
            synchronized (this) {
                HttpResult httpResult = HApplication.getInstance()
                        .getHttpManager().checkVersion(WebPageModule.this);
                //把整个httpResult对象当做一条消息来发送
                Message msg = new Message();
                msg.obj = httpResult;
                netHandler.sendMessage(msg);
            }
        }
    }

	
	/* 处理检测更新的返回结果，判断是否有新版本需要更新 */

    protected Handler netHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The loading dialog is dismissed first, whatever the outcome, which closes the
            // spinner shown by a retry.
            dismissLoadDialog();
            HttpResult httpResult = (HttpResult) msg.obj;
            switch (httpResult.getStatus()) {
                case HttpConstant.HTTP_SUCCESS:
                    // Only an info status of 0 goes on to updateViewForNet; any other status in a
                    // successful reply is ignored.
                    switch (((BaseInfo) httpResult.getInfo()).getStatus()) {
                        case 0:
                            updateViewForNet(msg.what, httpResult);
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    String err = "";
                    // Known error codes map to short English texts and any other status uses the
                    // result's own error message; the text is shown as a toast before the retry
                    // dialog.
                    switch (httpResult.getStatus()) {
                        case HttpConstant.ERROR_HTTP_EXCEPTION:
                            err = "Http error!";
                            break;
                        case HttpConstant.ERROR_JSON_EXCEPTION:
                            err = "Json error!";
                            break;
                        case HttpConstant.ERROR_SQL_EXCEPTION:
                            err = "Sql error!";
                            break;
                        default:
                            err = httpResult.getErrorMsg();
                            break;
                    }
                    ToastUtil.showMessage(getApplicationContext(), err);
                    updateViewForNetErr(msg.what, httpResult);
                    break;
            }
        }
    };

    /**
     * 一个用户接收微信支付的回调的广播,还有门禁开门回调
     */
    public class WeChatPayReceiver extends BroadcastReceiver {
        /**
         * These match the two actions added to the filter in onCreate.
         */
        public static final String PAY_STATUS = "pay_callback";
        public static final String DOOR_STATUS = "openDoor_callback";

        @Override
        public void onReceive(Context context, Intent intent) {
            JSONObject returnJson = new JSONObject();
            String action = intent.getAction();
            // A code extra of exactly "200" reports success; any other value, or none at all,
            // reports code 201.
            if (PAY_STATUS.equals(action)) {
                String code = intent.getStringExtra("code");
                if ("200".equals(code)) {
                    returnJson = getJson(200, "支付成功");
                } else {
                    returnJson = getJson(201, "支付失败");
                }
                sendEventToHtml5("wxPay_Callback", returnJson);
            } else if (DOOR_STATUS.equals(action)) {
                // The door result is always reported as 200, with the type extra sent as data.
                String type = intent.getStringExtra("type");
                returnJson = getJson(200, "开门成功", type);
                sendEventToHtml5("openDoor_Callback", returnJson);
            }
        }
    }
}
