package com.telvozo.cloud.intercom.common;

import android.os.Environment;

/**
 * 对讲模块常量接口类
 *
 */
public interface IntercomConstants {

    /**
     * 测试环境地址
     */
    String DEFAULT_TEST_SERVER = "test.iot.intercom.example";

    /**
     * 生产环境地址
     */
    String DEFAULT_RELEASE_SERVER = "rd.iot.intercom.example";

    /**
     * 服务端TCP连接端口
     */
    int SERVER_TCP_PORT = 17700;

    /**
     * 心跳间隔时间，每30秒心跳一次
     */
    int HEARTBEAT_INTERVAL_SERVICE = 30000;

    /**
     * 字符串与字节转换使用的字符集
     */
    String GETBYTES_CHARSETNAME = "ISO-8859-1";

    /**
     * 协议版本号,第一位主版本,第二位子版本
     */
    byte[] PROTOCOL_VER = new byte[]{1, 0};

    /**
     * 移动侧应用ID
     */
    String APP = "0001";

    /**
     * 服务器ID
     */
    String SERVER = "0000";

    /**
     * 登陆验证
     */
    byte[] APP_LOGON = new byte[]{0x02, 0x60};

    /**
     * 心跳检测
     */
    byte[] HEARTBEAT = new byte[]{0x04, 0x60};

    /**
     * 推送消息
     */
    byte[] PUSH_MSG = new byte[]{0x00, 0x63};

    /**
     * 重复登陆
     */
    byte[] REPEAT_LOGIN = new byte[]{0x0C, 0x60};

    /**
     * 默认音视频参数，位速率
     */
    int DEFAULT_AUDIO_RATE = 8;

    /**
     * 默认音视频参数，音频通道
     */
    // 1单声道，2立体声
    int DEFAULT_AUDIO_CHANNEL = 1;

    /**
     * 用户信息文件存放目录
     */
    String PKG_FILE_DIR = Environment.getDataDirectory().getPath();

    /**
     * 用户目录的根路径
     */
    String PKG_USER_DIR = Environment.getExternalStorageDirectory().getPath();

    /**
     * 项目编号
     */
    String projectNum = "InC-1801";

}
