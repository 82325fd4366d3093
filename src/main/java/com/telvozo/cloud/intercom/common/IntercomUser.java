/*
 * Keeps the intercom user's account, session and server details in one shared instance, saved by
 * Java serialization to a file named after TAG under the data directory. getInstance restores it
 * from that file on first use, or creates an empty user and writes it at once. Setters change only
 * memory, so save must follow any change that should survive a restart. The directory getters
 * build per-user folders under external storage and create each one on demand, with smarthome and
 * scene nested under the user folder.
 */
package com.telvozo.cloud.intercom.common;

import android.text.TextUtils;

import com.telvozo.cloud.intercom.engine.BaseUtils;
import com.telvozo.core.utils.LogUtils;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

/**
 * Intercom user object.
 * <p>
 * 对讲模块用户信息封装类
 */
public class IntercomUser implements Serializable, Cloneable {

    public static final String TAG = "IntercomUser";
    private static final long serialVersionUID = 1;
    /**
     * Stays null until the first getInstance call; every later call returns this same object, even
     * if the file changes.
     */
    private static IntercomUser instance;
    private long accountId;
    private String deviceNo;
    private String inputPwd;
    private long lastLoginTime;
    private boolean loginStatus;
    private String neighNo;
    private String normalServer;
    private String password;
    private String sessionId;
    private String sipServer;
    private String username;

    private IntercomUser() {

    }

    /**
     * 从文件系统恢复用户信息, 获取用户对象
     *
     * @return IntercomUser this
     */
    public static synchronized IntercomUser getInstance() {
        if (instance == null) {
            // A null result counts as no saved user; this path must match the one save() writes.
            Object savedUser = BaseUtils.loadObject(IntercomConstants.PKG_FILE_DIR + "/" + TAG);
            if (savedUser == null) {
                savedUser = new IntercomUser();
                // The empty user is written straight away, so the next process start finds a file.
                BaseUtils.saveObject(IntercomConstants.PKG_FILE_DIR + "/" + TAG, savedUser);
            }
            LogUtils.e(TAG, savedUser.toString());
            // The cast assumes the file holds an IntercomUser; any other stored type throws
            // ClassCastException here.
            instance = (IntercomUser) savedUser;
        }
        return instance;
    }

    // 从流中恢复对象
    private void readObject(ObjectInputStream in) throws IOException,
            ClassNotFoundException {
        // Only default field restoration runs; serialVersionUID must stay 1 or files already
        // written will not load.
        in.defaultReadObject();
    }

    // 浅度克隆
    public Object Clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public long getAccountId() {
        return this.accountId;
    }

    public String getDeviceNo() {
        return this.deviceNo;
    }

    public String getInputPwd() {
        return this.inputPwd;
    }

    public long getLastLoginTime() {
        return this.lastLoginTime;
    }

    public String getNeighNo() {
        return this.neighNo;
    }

    public String getNormalServer() {
        return this.normalServer;
    }

    public String getPassword() {
        return this.password;
    }

    public String getSessionId() {
        return this.sessionId;
    }

    public String getSipServer() {
        return this.sipServer;
    }

    /**
     * 获取智能视频用的SmartHome根目录
     *
     * @return 文件路径
     */
    public String getSmartDir() {
        // Goes through getUserDir, so this call also creates the user folder; for example it gives
        // PKG_USER_DIR/u100/smarthome.
        String pathStr = getUserDir() + File.separator + "smarthome";
        File f = new File(pathStr);
        if (!f.exists()) {
            f.mkdirs();
        }
        return pathStr;
    }

    /**
     * 获取智能视频用的SmartScene根目录
     *
     * @return 文件路径
     */
    public String getSmartSceneDir() {
        // Chains through getSmartDir and getUserDir, so all three levels are created as needed.
        String pathStr = getSmartDir() + File.separator + "scene";
        File f = new File(pathStr);
        if (!f.exists()) {
            f.mkdirs();
        }
        return pathStr;
    }

    /**
     * 获取用户磁盘位置
     *
     * @return 用户所属路径
     */
    public String getUserDir() {
        // A null or empty username falls back to folder "0": username "u100" gives
        // PKG_USER_DIR/u100, and a user with no name uses PKG_USER_DIR/0.
        String tempName = !TextUtils.isEmpty(username) ? username : "0";
        String pathStr = IntercomConstants.PKG_USER_DIR + File.separator + tempName;
        File f = new File(pathStr);
        if (!f.exists()) {
            f.mkdirs();
        }
        return pathStr;
    }

    /**
     * 获取用户临时存储位置
     *
     * @return 用户所属的临时存储路径
     */
    public String getUserTempDir() {
        String pathStr = getUserDir() + File.separator + "temp";
        File f = new File(pathStr);
        if (!f.exists()) {
            f.mkdirs();
        }
        return pathStr;
    }

    public String getUsername() {
        return this.username;
    }

    public boolean isLogin() {
        return this.loginStatus;
    }

    /**
     * Returns a shallow copy made by Object.clone, which works because the class implements
     * Cloneable.
     */
    public IntercomUser readResolve() throws CloneNotSupportedException {
        return (IntercomUser) clone();
    }

    /**
     * Clears the session, credentials, servers and login state in memory only; accountId and
     * inputPwd are kept, and save() must follow for the cleared state to persist.
     */
    public void reset() {
        this.sessionId = null;
        this.username = null;
        this.password = null;
        this.sipServer = null;
        this.normalServer = null;
        this.deviceNo = null;
        this.neighNo = null;
        this.loginStatus = false;
        this.lastLoginTime = 0L;
    }

    /**
     * Overwrites the file that getInstance reads, so the next process restores whatever this
     * object holds now.
     */
    public void save() {
        BaseUtils.saveObject(IntercomConstants.PKG_FILE_DIR + "/" + TAG, this);
    }

    public void setAccountId(long accountId) {
        this.accountId = accountId;
    }

    public void setDeviceNo(String deviceNo) {
        this.deviceNo = deviceNo;
    }

    public void setInputPwd(String inputPwd) {
        this.inputPwd = inputPwd;
    }

    public void setLastLoginTime(long lastLoginTime) {
        this.lastLoginTime = lastLoginTime;
    }

    public void setLoginStatus(boolean loginStatus) {
        this.loginStatus = loginStatus;
    }

    public void setNeighNo(String neighNo) {
        this.neighNo = neighNo;
    }

    public void setNormalServer(String normalServer) {
        this.normalServer = normalServer;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setSipServer(String sipServer) {
        this.sipServer = sipServer;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
