/*
 * Exposes static entry points for opening a door over Bluetooth, registering a Bluetooth unlock
 * device, and producing or reading QR codes. Each one forwards its arguments unchanged to a helper
 * object. Unlock calls go to BleUnlockManager2, registration goes to BleUnlockManager, and QR work
 * goes to TelvozoQRCodeOperation. Each helper is fetched through its getInstance method on every
 * call rather than kept in a field. The class holds no state of its own; the two destroy methods
 * reach the same helper types to call close or release.
 */
package com.telvozo.access;

import android.content.Context;

import com.telvozo.access.entity.TelvozoGateInfo;
import com.telvozo.access.entity.QRCodeInfo;
import com.telvozo.access.interfaces.TelvozoBluetoothAccessListener;
import com.telvozo.access.interfaces.TelvozoBtUnlockRegisterListener;
import com.telvozo.access.utils.BleUnlockManager;
import com.telvozo.access.utils.BleUnlockManager2;
import com.telvozo.access.utils.TelvozoQRCodeOperation;

import java.util.List;

/**
* 开门操作类
*/
public class TelvoZoAccess {

    //--------------------------------------------------------------------------------
    // 蓝牙开门
    //--------------------------------------------------------------------------------
    /**
     * 通过蓝牙开门
     * @param sn 标示，该次开门返回时使用
     * @param scanTimeout 扫描超时
     * @param gateInfo 闸机信息
     * @param listener 开门返回
     */
    public static void bluetoothOpenDoor(final Context context,
        String sn, TelvozoGateInfo gateInfo,
        int scanTimeout, TelvozoBluetoothAccessListener listener) {
        // The sn, gate info, timeout and listener are passed through as given. The method returns
        // nothing, so any outcome must reach the caller through the listener.
        BleUnlockManager2 manager = BleUnlockManager2.getInstance(context);
        manager.unlockByGate(sn, gateInfo, scanTimeout, listener);
    }

    /**
     * 通过蓝牙开门
     * @param sn 标示，该次开门返回时使用
     * @param deviceNames 设备列表
     * @param connectTimeout 连接超时
     * @param listener 开门返回
     */
    public static void bluetoothOpenDoor(final Context context,
        String sn, List<String> deviceNames,
        boolean unlockAll, int connectTimeout,
        TelvozoBluetoothAccessListener listener) {
        // Unlike the gate overload, this one targets a list of device names. unlockAll and
        // connectTimeout go straight through to unlockByDeviceNames.
        BleUnlockManager2 manager = BleUnlockManager2.getInstance(context);
        manager.unlockByDeviceNames(sn, deviceNames, unlockAll, connectTimeout,
            listener);
    }

    /**
     * 关闭蓝牙开门功能
     */
    public static void bluetoothOpenDoorDestroy(final Context context) {
        // Calls close on the helper that getInstance returns for this context. Registration uses a
        // different helper type and is shut down by bluetoothRegisterDestroy instead.
        BleUnlockManager2 manager = BleUnlockManager2.getInstance(context);
        manager.close();
    }

    //--------------------------------------------------------------------------------
    // 蓝牙注册
    //--------------------------------------------------------------------------------
        
    /**
     * 添加蓝牙开门设备
     * @param macAddress 设备mac
     * @param userName 用户名
     * @param scanTimeout 扫描超时
     * @param listener 注册回调
     */
    public static void bluetoothRegister(final Context context,
        String macAddress, String userName, int scanTimeout,
        TelvozoBtUnlockRegisterListener listener) {
        // Registration runs through BleUnlockManager, not the unlock helper, so
        // bluetoothRegisterDestroy is its counterpart rather than bluetoothOpenDoorDestroy.
        BleUnlockManager.getInstance(context).startScan(macAddress, userName,
            scanTimeout, listener);
    }
    
    /**
     * 关闭蓝牙注册功能
     */
    public static void bluetoothRegisterDestroy(final Context context) {
        BleUnlockManager.getInstance(context).release();
    }
    
    //--------------------------------------------------------------------------------
    // 二维码开门
    //--------------------------------------------------------------------------------
    
    /**
     * 获取二维码
     * @param content 需要编码的数据
     * @param startTime 开始时间
     * @param endTime 结束时间
     * @return 二维码内容
     */
    public static String getQRCode(String content,
        long startTime, long endTime) {
        // Returns whatever generateQRCode yields for the content and the two time bounds. Nothing
        // here checks the order of startTime and endTime.
        return TelvozoQRCodeOperation.getInstance().generateQRCode(
            content, startTime, endTime);
    }

    /**
     * 解码获取二维码内容
     * @param qrcode 二维码数据
     * @return 二维码内容
     */
    public static QRCodeInfo getQRCodeInfo(String qrcode) {
        // Always passes true as the second argument of getQRCodeInfo, so callers of this method
        // cannot choose another value.
        return TelvozoQRCodeOperation.getInstance().getQRCodeInfo(qrcode, true);
    }
}
