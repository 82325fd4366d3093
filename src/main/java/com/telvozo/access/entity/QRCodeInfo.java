package com.telvozo.access.entity;

/**
 * MainActivity displays cardNo, startTime and endTime from this; cardUseType is never shown there.
 */
public class QRCodeInfo {
    public long cardNo;     //开门卡号
    public long startTime;  //开始时间
    public long endTime;    //结束时间
    public int cardUseType; //使用类型，0:业主，1:访客
}
