/*
 * Holds process-wide connection and audio settings in one instance reached through
 * SingletonHolder.getInstance(); its public fields start from the IntercomConstants defaults and
 * callers change them directly.
 */
package com.telvozo.cloud.intercom.common;

/**
 * 对讲模块配置类
 *
 */
public final class IntercomConfig {

    private IntercomConfig() {
        // nothing to do
    }

    public static final class SingletonHolder {
        private static final IntercomConfig INSTANCE = new IntercomConfig();
        public static IntercomConfig getInstance() {
            return INSTANCE;
        }
    }

    /**
     * 网络连接服务地址
     */
    public String host = IntercomConstants.DEFAULT_RELEASE_SERVER;

    public int audioRate = IntercomConstants.DEFAULT_AUDIO_RATE;

    public int audioChannel = IntercomConstants.DEFAULT_AUDIO_CHANNEL;
}
