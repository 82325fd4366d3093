/*
 * Singleton that runs an LE lock-opening attempt and its framed data exchange. startScan checks
 * the lock id, password, timeout and listener, binds BtSmartService if needed, starts an LE scan
 * and schedules a discovery restart plus a stop task. transmitBlePacket splits outgoing bytes into
 * frames of at most 20 bytes and writes them to UUID_CHARACTERISTIC. Incoming frames pass through
 * handleReceivedPacket, which gathers payload text with onDataReceived. On a complete end frame it
 * decodes the text, posts a result message to mBleHandler and disconnects. The counters and
 * mReceivedData are shared across frames, so frames must arrive as start, middles, end; release
 * undoes the setup.
 */
package com.telvozo.access.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.telvozo.access.btsmart.BtSmartService;
import com.telvozo.access.interfaces.TelvozoBtUnlockRegisterListener;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 *  功能：处理开锁逻辑
 */
public class BleUnlockManager {

    /**
     * Created when the class is initialized and bound to that thread's Looper; it runs the
     * discovery restart task, and release clears everything queued on it.
     */
    static Handler sMainHandler = new Handler();

    private static BleUnlockManager sInstance;

    //服务的Id
    protected final static UUID UUID_SERVICE = UUID.fromString("039FA342-34C1-11E4-99E2-7845C4A6DF7D");
    protected final static UUID UUID_CHARACTERISTIC = UUID.fromString("039FA343-34C1-11E4-99E3-7845C4A6DF7D");
    protected final static UUID UUID_ALT_1 = UUID.fromString("A08F7710-C37C-11E3-99CC-0228AC012A70");
    protected final static UUID UUID_ALT_2 = UUID.fromString("B34AE89E-C37C-11E3-940E-0228AC012A70");
    protected final static UUID UUID_ALT_3 = UUID.fromString("BB8A27E0-C37C-11E3-B953-0228AC012A70");
    protected final static UUID UUID_ALT_4 = UUID.fromString("BB8A27E2-C37C-11E3-B954-0228AC012A70");
    protected final static UUID UUID_ALT_5 = UUID.fromString("BB8A27E3-C37C-11E3-B954-0228AC012A70");
    /**
     * Holds the same value as UUID_SERVICE, as UUID_ALT_CHARACTERISTIC does UUID_CHARACTERISTIC.
     */
    protected final static UUID UUID_ALT_SERVICE = UUID.fromString("039FA342-34C1-11E4-99E2-7845C4A6DF7D");
    protected final static UUID UUID_ALT_CHARACTERISTIC = UUID.fromString("039FA343-34C1-11E4-99E3-7845C4A6DF7D");

    //TAG
    final String TAG = BleUnlockManager.class.getSimpleName();
    //蓝牙服务
    BtSmartService mSmartService = null;
    //开锁请求标志位
    boolean mIsRequesting = false;
    //锁的序列号
    String mSerialNumber;
    //锁的Id
    String mLockId;
    //锁的设备密码
    String mPassword;
    //开门回调
    TelvozoBtUnlockRegisterListener mListener;
    //发送包序号
    int mSendSequence = 1;
    /**
     * Packet number from byte 2 of the latest 0xC5 start frame, echoed back in the 0xA8 status
     * frame.
     */
    int mCurrentPacketNo = 0;
    /**
     * Expected total payload length from byte 3 of the start frame, compared with
     * mReceivedPacketCount on the 0xC7 frame.
     */
    int mExpectedPacketCount = 0;
    /**
     * Counts payload bytes, not frames: onDataReceived adds each chunk's length. It is reset on a
     * start frame and after every end frame.
     */
    int mReceivedPacketCount = 0;
    /**
     * Set once a chunk holds a non-printable byte; from then on every later chunk of the message
     * is appended as hex.
     */
    boolean mIsHexData = false;
    /**
     * Text of the message being reassembled; cleared only after an end frame is handled.
     */
    StringBuilder mReceivedData = new StringBuilder();
    BluetoothAdapter mBluetoothAdapter = null;
    //开始扫描后延时执行重启扫描任务的时间，默认1秒
    private long mScanTimeoutMs = 1 * 1000;
    //信号强度阈值
    private final int mRssiThreshold = -90;
    private Context mContext;
    private BluetoothManager mBluetoothManager = null;

    //Boolean变量来保存当前蓝牙是否开启
    boolean mIsReady = false;

    //低功耗蓝牙搜索回调
    BluetoothAdapter.LeScanCallback mScanCallback = new DeviceScanCallback(this);

    //经典蓝牙搜索,当设备找到或搜索结束时发送Intent到该广播接收器进行处理数据
    private BroadcastReceiver mDiscoveryReceiver = new DiscoveryReceiver(this);
    final BleServiceDeviceHandler mConnectCallback = new BleServiceDeviceHandler(this);
    final Handler mTransmitHandler = new BleServiceLinkHandler(this);

    //运行在主线程的蓝牙事件Handler
    Handler mBleHandler = new BleEventHandler(this, Looper.getMainLooper());
    /**
     * Posted on mBleHandler by startScan with the caller's timeout.
     */
    Runnable mScanStopTask = new BleTimeoutTask2(this);

    /**
     * BtSmartService service state interface connection
     */
    private ServiceConnection mServiceConnection = new BtServiceConnection(this);

    /**
     * Binds BtSmartService with BIND_AUTO_CREATE, so mSmartService is filled asynchronously
     * through mServiceConnection. The adapter stays null when no BluetoothManager is available.
     */
    private BleUnlockManager(Context context) {
        super();

        mContext = context;

        //开启蓝牙服务
        mContext.bindService(new Intent(context, BtSmartService.class), mServiceConnection, Context.BIND_AUTO_CREATE);

        //尝试获取BLE管理器，Android4.3以上支持该服务，低版本返回为null
        mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        //获取蓝牙适配器
        mBluetoothAdapter = mBluetoothManager == null ? null : mBluetoothManager.getAdapter();

        // Discovery start, finish and each found device reach mDiscoveryReceiver; release
        // unregisters it.
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothDevice.ACTION_FOUND);

        // Don't forget to unregister the ACTION_FOUND receiver.
        mContext.registerReceiver(mDiscoveryReceiver, filter);
    }

    //获取实例
    public static BleUnlockManager getInstance(Context context) {
        // Created on the first call; the context passed to later calls is ignored.
        if (sInstance == null) {
            sInstance = new BleUnlockManager(context);
        }

        return sInstance;
    }

    /**
     * Reads advertisement data as AD structures, each one length byte, one type byte and length-1
     * data bytes, collecting 16-bit and 128-bit service UUIDs.
     */
    List<UUID> parseServiceUuids(byte[] advData) {
        List<UUID> serviceUuids = new ArrayList<>();

        int offset = 0;
        // Needs the length byte, the type byte and at least one more byte ahead; a trailing
        // fragment of two bytes or fewer is ignored.
        while (offset < (advData.length - 2)) {
            int len = advData[offset++];
            // A zero length byte marks the padding after the last structure, so parsing stops
            // there.
            if (len == 0) break;

            int type = advData[offset++];
            switch (type) {
                case 0x02: // Partial list of 16-bit UUIDs
                case 0x03: // Complete list of 16-bit UUIDs
                    // len still counts the type byte, so two data bytes give len 3 and one pass.
                    // Data 0D 18 gives 0x180D, expanded on the Bluetooth base UUID to
                    // 0000180d-0000-1000-8000-00805f9b34fb.
                    while (len > 1) {
                        int uuid16 = advData[offset++] & 0xFF;
                        uuid16 += ((advData[offset++] & 0xFF) << 8);
                        len -= 2;
                        serviceUuids.add(UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", uuid16)));
                    }
                    break;
                case 0x06:// Partial list of 128-bit UUIDs
                case 0x07:// Complete list of 128-bit UUIDs
                    // Loop through the advertised 128-bit UUID's.
                    while (len >= 16) {
                        try {
                            // Wrap the advData bytes in a UUID object
                            ByteBuffer buffer = ByteBuffer.wrap(advData, offset++, 16).order(ByteOrder.LITTLE_ENDIAN);
                            long most = buffer.getLong();
                            long least = buffer.getLong();
                            UUID uuid128 = new UUID(least, most);
                            serviceUuids.add(uuid128);
                        } catch (IndexOutOfBoundsException e) {
                            // Defensive programming.
                            Log.e(TAG, e.toString());
                            // continue still runs the finally block, so offset and len move past
                            // the truncated entry.
                            continue;
                        } finally {
                            // Move the offset to read the next uuid.
                            offset += 15;
                            len -= 16;
                        }
                    }
                    break;
                default:
                    // The type byte is already consumed, so len-1 skips exactly the data of any
                    // other AD type.
                    offset += (len-1);
                    break;
            }
        }
        for (UUID uuid : serviceUuids) {
            Log.i(TAG, uuid.toString());
        }
        return serviceUuids;
    }

    //连接指定地址的设备
    void connectDevice(String address) {
        // Requires a non-null adapter and a bound mSmartService; getRemoteDevice throws
        // IllegalArgumentException for a malformed address. mConnectCallback is handed to the
        // service's connect.
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        Log.i(TAG, "deviceToConnect!=null:" + (device != null));
        if (device != null) {
            mSmartService.connect(device, mConnectCallback);
        }
    }

    //分包发送数据：首包0xA5，中间包0xA6，末包0xA7
    void transmitBlePacket(byte[] packet) {
        Log.i(TAG, "transmitBlePacket");
        if (packet == null || packet.length == 0) {
            Log.w(TAG, "Invalid parameter!");
            return;
        }
        int remaining = packet.length;
        ByteBuffer source = ByteBuffer.wrap(packet);
        if (remaining > 0) {
            if (remaining > 16) {
                ByteBuffer first = ByteBuffer.allocate(20);
                first.put((byte) 0xA5);
                first.put((byte) 18);
                // Sequence and total length are cast to one byte each, so values above 255 keep
                // only their low 8 bits.
                first.put((byte) mSendSequence);
                first.put((byte) remaining);
                byte[] head = new byte[16];
                source.get(head);
                first.put(head);
                mSmartService.writeCharacteristic(5, UUID_SERVICE, UUID_CHARACTERISTIC, first.array());
                remaining -= 16;
                // Middle frames go out while at least 18 bytes remain; when the rest is an exact
                // multiple of 18, no 0xA7 frame follows.
                for (; remaining >= 18; remaining -= 18) {
                    byte[] body = new byte[18];
                    ByteBuffer middle = ByteBuffer.allocate(20);
                    middle.put((byte) 0xA6);
                    middle.put((byte) 18);
                    source.get(body);
                    middle.put(body);
                    mSmartService.writeCharacteristic(5, UUID_SERVICE, UUID_CHARACTERISTIC, middle.array());
                }
                if (remaining > 0) {
                    ByteBuffer last = ByteBuffer.allocate(remaining + 2);
                    byte[] tail = new byte[remaining];
                    last.put((byte) 0xA7);
                    last.put((byte) remaining);
                    source.get(tail);
                    last.put(tail);
                    mSmartService.writeCharacteristic(5, UUID_SERVICE, UUID_CHARACTERISTIC, last.array());
                }
            }
            // The sequence advances once per call, after its frames are written.
            mSendSequence++;
        } else {
            Log.w(TAG, "Invalid packet!");
        }
    }

    //处理数据,将数据转换成字符型进行处理
    final void onDataReceived(final byte[] data) {
        Log.i(TAG, Arrays.toString(data));
        // Counted before the text or hex choice, so the total is in bytes, the unit compared with
        // mExpectedPacketCount.
        mReceivedPacketCount += data.length;
        String chunk = null;
        // Starts false once hex mode is set, skipping the printable check for later chunks.
        boolean isAscii = !mIsHexData;
        if (!mIsHexData) {
            for (byte b : data) {
                if (b < 0x20 || b > 0x7e) {
                    isAscii = false;
                    break;
                }
            }
            if (isAscii) {
                try {
                    chunk = new String(data, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    isAscii = false;
                }
            }
        }

        if (!isAscii) {
            StringBuilder sb = new StringBuilder();
            for (byte b : data) {
                // For a byte argument %02x prints the unsigned value, so 0xFF gives ff rather than
                // a signed form.
                sb.append(String.format("%02x", b));
            }
            chunk = sb.toString();
            mIsHexData = true;
        }
        mReceivedData.append(chunk);
    }

    protected static UUID[] getServiceUuids() {
        // A new array on each call, so a caller can change it without affecting others.
        return new UUID[]{ UUID_SERVICE};
    }

    //处理收到的分包：首包0xC5，中间包0xC6，末包0xC7
    void handleReceivedPacket(byte[] data) {
        if (data[0] == (byte) 0xC5) {
            mCurrentPacketNo = data[2] & 0xff;
            mExpectedPacketCount = data[3] & 0xff;
            // A start frame resets the byte count and hex mode so the new message is read from
            // scratch.
            mReceivedPacketCount = 0;
            mIsHexData = false;
            onDataReceived(Arrays.copyOfRange(data, 4, data.length));
        } else if (data[0] == (byte) 0xC6) {
            onDataReceived(Arrays.copyOfRange(data, 2, data.length));
        } else if (data[0] == (byte) 0xC7) {
            onDataReceived(Arrays.copyOfRange(data, 2, data.length));
            // Only a complete message is decoded; otherwise a 0xA8 status frame reports the packet
            // number and the received byte count.
            if (mExpectedPacketCount == mReceivedPacketCount) {
                // If the payload arrived as raw bytes, onDataReceived hex-encoded it, so this step
                // recovers those bytes; a printable payload must itself be hex text.
                String text = mReceivedData.toString().replace(" ", "");
                int length = text.length();
                byte[] result;
                if (!text.startsWith("0x") && !text.startsWith("0X")) {
                    // Plain hex needs a non-zero even length: 0a1b gives 0A 1B, while an odd or
                    // empty text yields null. A non-hex character makes parseInt throw
                    // NumberFormatException out of this method.
                    if (length > 0 && length % 2 == 0) {
                        result = new byte[length / 2];
                        for (int i = 0; i < length / 2; i++) {
                            result[i] = (byte) Integer.parseInt(text.substring(i * 2, (i + 1) * 2), 16);
                        }
                    } else {
                        result = null;
                    }
                } else if (length > 0 && length % 4 == 0) {
                    result = new byte[length / 4];
                    for (int i = 0; i < length / 4; i++) {
                        result[i] = Integer.decode(text.substring(i * 4, (i + 1) * 4)).byteValue();
                    }
                } else {
                    result = null;
                }
                Log.i(TAG, "liumhlog data = " + mReceivedData.toString());
                // what 0 is sent only when the decoded result has more than 27 bytes and byte 27
                // equals 1. A null or shorter result, or any other value, sends what 1. The
                // service is disconnected in both cases.
                if (result != null && result.length > 27 && result[27] == 1) {
                    if (mBleHandler != null) {
                        Message message = new Message();
                        message.what = 0;
                        mBleHandler.sendMessage(message);
                    } else {
                        Log.w(TAG, "ble handler is null");
                    }
                } else if (mBleHandler != null) {
                    Message message = new Message();
                    message.what = 1;
                    mBleHandler.sendMessage(message);
                } else {
                    Log.w(TAG, "ble handler is null");
                }
                mSmartService.disconnect();
            } else {
                Log.i(TAG, "reportPacketStatus packet_flag = 68");
                byte[] status = {(byte) 0xA8, (byte) mCurrentPacketNo, (byte) mReceivedPacketCount, 68};
                mSmartService.writeCharacteristic(7, UUID_SERVICE, UUID_CHARACTERISTIC, status);
            }
            // Buffer and count are cleared after every end frame, complete or not.
            mReceivedData.delete(0, mReceivedData.length());
            mReceivedPacketCount = 0;
        }
    }

    //销毁服务
    public final void release() {
        mIsRequesting = false;
        try{
            mBluetoothAdapter.stopLeScan(mScanCallback);
            sMainHandler.removeCallbacksAndMessages(null);
            mContext.unregisterReceiver(mDiscoveryReceiver);
            mContext.unbindService(mServiceConnection);
            sInstance = null;
        }catch(Exception e){

        }
    }

    //启动扫描线程
    public final void startScan(String lockId, String password, int timeout, TelvozoBtUnlockRegisterListener listener){
        mListener = listener;
        mLockId = lockId;
        mPassword = password;
        long temp;

        //检查门锁序列号是否正确
        try {
            // The 6 prefix lets the parse succeed only when lockId holds nothing but digits, at
            // most 18 of them so the result fits a long. A null id becomes 6null and fails,
            // reporting 10005.
            temp = Long.parseLong("6" + lockId);
        } catch (Exception ex) {
            if (mListener != null) {
                mListener.onFailure("10005");
                return;
            }
            return;
        }
        //检查参数是否有效
        if (temp == 0 || TextUtils.isEmpty(mPassword) || timeout <= 0 || mListener == null) {
            Log.i(TAG, "parameter error!");
            if (mListener != null) {
                mListener.onFailure("10005");
            }
            return;
        }

        //检查是否正在请求开锁
        if (mIsRequesting) {
            Log.i(TAG, "try to open now!");
            mListener.onFailure("10008");
            return;
        }

        // 设置开锁请求标志位为真
        mIsRequesting = true;

        //检查安卓当前版本是否支持低功耗蓝牙
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Log.w(TAG, "build version = " + Build.VERSION.SDK_INT + " ,ble no support!");
            mListener.onFailure("10007");
            mIsRequesting = false;
            return;
        }

        //检查蓝牙是否打开
        if(BluetoothAdapter.getDefaultAdapter() != null
                && BluetoothAdapter.getDefaultAdapter().isEnabled()){
            //服务未绑定则重新绑定
            if (mSmartService == null) {
                Intent bindIntent = new Intent(mContext, BtSmartService.class);
                // 绑定服务回调
                mContext.bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
            }

            // Fills in an adapter the constructor could not get.
            if (mBluetoothAdapter == null) {
                mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
                mBluetoothAdapter = mBluetoothManager.getAdapter();
            }

            //Android 4.3之后使用新的扫描API
            //开始低功耗扫描
            mBluetoothAdapter.startLeScan(mScanCallback);

            // Queued on sMainHandler so release can remove it with the other pending work.
            sMainHandler.postDelayed(new RestartDiscoveryTask(this), mScanTimeoutMs);
            // start scan timeout
            mBleHandler.postDelayed(mScanStopTask, timeout * 1000);
        }else{
            Log.i(TAG, "bluetooth disable");
            mListener.onFailure("10001");
            mIsRequesting = false;
            return;
        }
    }
}
