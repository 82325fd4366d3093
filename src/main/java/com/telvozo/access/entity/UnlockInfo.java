/*
 * Mutable, serializable bundle of unlock parameters and outcome: card id, card use type, the
 * permitted device list, one chosen gate plus a gate list, a success flag, the lock's MAC address
 * and a verification code. Each field is set and read on its own; no method checks or derives one
 * value from another.
 */
package com.telvozo.access.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 类说明: APP向MCU蓝牙开锁需要的参数
 */
public class UnlockInfo implements Serializable {
    /**
     * 标识开锁的卡号ID
     */
    private long mCardId;
    /**
     * 卡用途;
     * 0:最高权限卡；
     * 1:业主用卡；
     * 2:访客用卡
     */
    private byte mUseType = 1;

    /**
     * 手机在开锁时拥有权限的设备列表
     */
    private List<DeviceInfo> mRightDevcies = new ArrayList<>();

    /**
     * Stays null until setGateInfo is called.
     */
    private TelvozoGateInfo mGateInfo = null;
    /**
     * Starts empty, so its getter returns a list even before any setter call.
     */
    private List<TelvozoGateInfo> telvozoGateInfos = new ArrayList<>();
    /**
     * 标识是否成功开锁
     */
    private boolean isUnlock;
    /**
     * 开锁设备的MAC地址
     */
    private String mMacAddress;
    /**
     * 开锁验证码
     */
    private String mVerficationCode;

    public void setMacAddress(String macAddress) {
        this.mMacAddress = macAddress;
    }

    public String getVerficationCode() {
        return mVerficationCode;
    }

    public TelvozoGateInfo getGateInfo() {
        return mGateInfo;
    }

    public void setGateInfo(TelvozoGateInfo TelvozoGateInfo) {
        this.mGateInfo = TelvozoGateInfo;
    }

    public List<TelvozoGateInfo> getTelvozoGateInfos() {
        return telvozoGateInfos;
    }

    public void setTelvozoGateInfos(List<TelvozoGateInfo> telvozoGateInfos) {
        this.telvozoGateInfos = telvozoGateInfos;
    }

    /**
     * Returns the stored list itself, so a caller that adds to it changes this object.
     */
    public List<DeviceInfo> getRightDevcies() {
        return mRightDevcies;
    }

    /**
     * Replaces the list reference; a null argument makes getRightDevcies return null, and the
     * getter and setter spell the name differently.
     */
    public void setRightDevices(List<DeviceInfo> rightDevcies) {
        this.mRightDevcies = rightDevcies;
    }

    public boolean isUnlock() {
        return isUnlock;
    }

    public void setUnlock(boolean unlock) {
        this.isUnlock = unlock;
    }

    public byte getUseType() {
        return mUseType;
    }

    public void setUseType(byte useType) {
        this.mUseType = useType;
    }

    public long getCardId() {
        return mCardId;
    }

    public void setCardId(long cardId) {
        this.mCardId = cardId;
    }
}
