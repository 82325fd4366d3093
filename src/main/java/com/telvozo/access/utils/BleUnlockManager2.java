/*
 * Runs Bluetooth gate unlocking as a process-wide singleton. There are two entry paths.
 * unlockByGate connects straight to a known gate address. unlockByDeviceNames runs a short LE
 * scan, falls back to classic discovery when nothing is found, matches scanned names against the
 * requested names, and then either connects to the single match or posts the match list to
 * bleHandler. Outgoing packets are cut into 20-byte frames by transmitBlePacket. Incoming frames
 * are reassembled by handleResponsePacket, which posts the unlock result and disconnects. The
 * unlocking flag, unlockInfo, callback, scan lists and the sequence and receive counters are
 * shared instance state that these paths read and reset.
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
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.telvozo.access.btsmart.BtSmartService;
import com.telvozo.access.entity.BleScanInfo;
import com.telvozo.access.entity.DeviceInfo;
import com.telvozo.access.entity.TelvozoGateInfo;
import com.telvozo.access.entity.UnlockInfo;
import com.telvozo.access.interfaces.TelvozoBluetoothAccessListener;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class BleUnlockManager2 {
    /** tag */
    final String tag = BleUnlockManager2.class.getSimpleName();
    /** Context */
    private Context context;
    /** BtSmartService */
    BtSmartService smartService = null;
    /** BluetoothAdapter */
    BluetoothAdapter bluetoothAdapter;
    /** BluetoothManager */
    private BluetoothManager bluetoothManager;
    /** 正在进行蓝牙开门 */
    boolean unlocking = false;
    /** 回调借口 */
    TelvozoBluetoothAccessListener callback;
    /** unlockInfo */
    UnlockInfo unlockInfo;
    /** set when connecting directly to a gate */
    boolean unlockRequested;
    /** rssi threshold */
    private final int rssiThreshold = -90;
    /** instance */
    private static BleUnlockManager2 instance;

    // GATT service and characteristic of the gate
    /** serviceUuid */
    protected static final UUID serviceUuid =
            UUID.fromString("039FA342-34C1-11E4-99E2-7845C4A6DF7D");
    /** characteristicUuid */
    protected static final UUID characteristicUuid =
            UUID.fromString("039FA343-34C1-11E4-99E3-7845C4A6DF7D");

    /** BleUnlockHandler */
    Handler bleHandler;
    /** BleTimeoutTask */
    Runnable openTimeoutTask;

    /**
     * Built with the no-argument Handler constructor, so it binds to the Looper of whichever
     * thread first loads this class. It is static and shared, and close() clears every task queued
     * on it, both scanStopTask and discoveryTask.
     */
    static Handler scanHandler = new Handler();
    /** scan result list */
    CopyOnWriteArrayList<BleScanInfo> scanResults;
    /** cleared at the start of each scan */
    HashSet<String> scannedAddresses = new HashSet<String>();
    /** scan duration,Millisecond */
    protected long scanPeriod = 500;

    /** singleton Constructor */
    private BleUnlockManager2(Context context) {
        // Field initializers such as serviceConnection, discoveryReceiver, connectCallback and
        // packetHandler have already run by this point, so they exist before bindService and
        // registerReceiver below use them.
        scanResults = new CopyOnWriteArrayList<BleScanInfo>();
        bleHandler = new BleUnlockHandler(this, Looper.getMainLooper());
        openTimeoutTask = new BleTimeoutTask(this);
        scanStopTask = new ScanStopTask(this);
        scanCallback = new BleScanCallback(this);
        discoveryTask = new BleCancelTask(this);

        // 绑定服务
        this.context = context;

        // Binding is asynchronous, and smartService stays null until it is assigned elsewhere.
        // Until then connectDevice skips the connect, and transmitBlePacket and
        // handleResponsePacket dereference it.
        this.context.bindService(new Intent(context, BtSmartService.class), serviceConnection,
                Context.BIND_AUTO_CREATE);
        // 初始化bluetooth
        bluetoothManager = (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);
        // The adapter can be null on hardware without Bluetooth; scanLeDevice and the unlock
        // methods fetch it again when it is missing.
        bluetoothAdapter = bluetoothManager.getAdapter();

        // 监听蓝牙搜索广播,FOUND(发现设备) STARTED，FINISHED
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
        // The receiver stays registered for the lifetime of the instance and is unregistered only
        // in close().
        this.context.registerReceiver(discoveryReceiver, intentFilter);

    }

    /**
     * get Instance
     *
     * @param context Context
     * @return BleUnlockManager2
     */
    public static BleUnlockManager2 getInstance(Context context) {
        // There is no synchronization, and the context from the first call is kept; contexts
        // passed on later calls are ignored until close() clears instance.
        if (instance == null) {
            instance = new BleUnlockManager2(context);
        }
        return instance;
    }

    /**
     * BtSmartService ServiceConnection
     */
    private ServiceConnection serviceConnection = new BleServiceConnection(this);

    /**
     * scan task
     */
    private Runnable scanStopTask;

    /**
     * scan call back
     */
    private BluetoothAdapter.LeScanCallback scanCallback;

    /**
     * discovery Cancel
     */
    Runnable discoveryTask;

    /**
     * Receives the classic Bluetooth discovery broadcasts
     */
    private BroadcastReceiver discoveryReceiver = new BleDiscoveryReceiver(this);

    /**
     * Callback passed to BtSmartService when connecting to a gate
     */
    private final DeviceHandler connectCallback = new DeviceHandler(this);

    /** packetHandler */
    final Handler packetHandler = new BleLinkHandler(this);

    //----------------------------------------private-----------------------------------------------

    /**
     * Parse data to UUID
     *
     * @param advertisedData advertised data
     * @return a list of uuids
     */
    private List<UUID> parseServiceUuids(byte[] advertisedData) {
        List<UUID> uuids = new ArrayList<UUID>();
        int offset = 0;
        // Walks the advertisement as length, type, data structures, where each length counts the
        // type byte plus the data. The walk stops when fewer than three bytes remain or a zero
        // length is met.
        while (offset < (advertisedData.length - 2)) {
            int len = advertisedData[offset++];
            if (len == 0) {
                break;
            }
            // The type byte selects how the data is read: 0x02/0x03 hold 16-bit UUIDs, 0x06/0x07
            // hold 128-bit UUIDs, and any other type is skipped.
            switch (advertisedData[offset++]) {
                case 0x02: // Partial list of 16-bit UUIDs
                case 0x03: // Complete list of 16-bit UUIDs
                    while (len > 1) {
                        // Two little-endian bytes form the short UUID. For example, 0x34,0x12
                        // gives 0x1234, which is formatted into the base UUID as
                        // 00001234-0000-1000-8000-00805f9b34fb. A structure with len 3 yields
                        // exactly one UUID.
                        int uuid16 = advertisedData[offset++] & 0xFF;
                        uuid16 += ((advertisedData[offset++] & 0xFF) << 8);
                        len -= 2;
                        uuids.add(UUID.fromString(String
                                .format("%08x-0000-1000-8000-00805f9b34fb", uuid16)));
                    }
                    break;
                case 0x06:// Partial list of 128-bit UUIDs
                case 0x07:// Complete list of 128-bit UUIDs
                    while (len >= 16) {
                        try {
                            // wrap the advertised bits and order them.
                            ByteBuffer buffer = ByteBuffer.wrap(advertisedData,
                                    offset++, 16).order(
                                    ByteOrder.LITTLE_ENDIAN);
                            // In little-endian order the first long read holds the low 64 bits of
                            // the value. Passing it as the second constructor argument therefore
                            // builds the correct UUID, whatever the variable names suggest.
                            long mostSignificantBit = buffer.getLong();
                            long leastSignificantBit = buffer.getLong();
                            uuids.add(new UUID(leastSignificantBit,
                                    mostSignificantBit));
                        } catch (IndexOutOfBoundsException e) {
                            // Defensive programming.
                            Log.e(tag, e.toString());
                            // continue still runs the finally block, so offset and len advance
                            // past the bad entry and the loop cannot stall.
                            continue;
                        } finally {
                            // Move the offset to read the next uuid.
                            offset += 15;
                            // offset++ in the wrap call plus 15 here moves offset by 16 bytes in
                            // total, one full UUID.
                            len -= 16;
                        }
                    }
                    break;
                default:
                    // len includes the type byte, which has already been consumed, so len - 1 data
                    // bytes are skipped.
                    offset += (len - 1);
                    break;
            }
        }
        for (UUID uuid : uuids) {
            Log.i(tag, uuid.toString());
        }

        return uuids;
    }

    static List<UUID> uuidsFromAdvertisement(BleUnlockManager2 manager, byte[] advertisedData) {
        return manager.parseServiceUuids(advertisedData);
    }

    /**
     * 连接蓝牙设备
     *
     * @param deviceToConnect BluetoothDevice
     * @see #connectCallback
     */
    private void connectDevice(final String deviceToConnect) {

        // The address must already be a valid Bluetooth address string, as getRemoteDevice
        // requires.
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(deviceToConnect);
        Log.i(tag, "deviceToConnect!=null:" + (device != null));
        // If the service is not bound yet, no connection is attempted and nothing is reported; the
        // attempt then ends only when openTimeoutTask fires.
        if (device != null && smartService != null) {
            smartService.connect(device, connectCallback);
        }
    }

    static void connectTo(BleUnlockManager2 manager, String address) {
        manager.connectDevice(address);
    }

    /**
     * Device scan callback.
     * Searching method of Bluetooth equipment
     *
     * @param enable flag to enable
     */
    private void scanLeDevice(final boolean enable) {

        if (bluetoothAdapter != null) {
            Log.i(tag,"scanLeDevice "+enable);
            if (enable) {
                // clean result
                scannedAddresses.clear();
                // Both collections are emptied so results from an earlier scan never reach
                // matchGateDevices.
                scanResults.clear();
                // 设置超时停止搜索
                scanHandler.removeCallbacks(scanStopTask);
                // The LE scan lasts scanPeriod, 500 ms. Any pending stop task is removed first so
                // that only one timer runs.
                scanHandler.postDelayed(scanStopTask, scanPeriod);
                // 开启搜索
                bluetoothAdapter.startLeScan(scanCallback);
            } else {
                // cancel scanStopTask
                scanHandler.removeCallbacks(scanStopTask);
                // stop scan
                bluetoothAdapter.stopLeScan(scanCallback);

            }
        } else {
            // With no adapter, this call only fetches it and does not scan, so the caller must
            // enable scanning again.
            bluetoothAdapter = bluetoothManager.getAdapter();
        }
    }

    /**
     * Splits a packet into 20-byte frames and writes them to the gate:
     * a first frame with sequence number and total length, middle frames
     * of 18 bytes and a last frame with the rest.
     */
    static void transmitBlePacket(BleUnlockManager2 manager, byte[] packet) {
        Log.i(manager.tag, "transmitBlePacket");
        if (packet != null && packet.length != 0) {
            int remaining = packet.length;
            ByteBuffer source = ByteBuffer.wrap(packet);
            if (remaining > 0) {
                // First frame layout: 0xA5, 18, the sequence number, the total packet length, then
                // 16 data bytes, which makes 20 bytes.
                if (remaining > 16) {
                    ByteBuffer firstFrame = ByteBuffer.allocate(20);
                    firstFrame.put((byte) 0xA5);
                    firstFrame.put((byte) 18);
                    // Only the low 8 bits of sendSequence fit in the byte, so the value on the
                    // wire wraps after 255.
                    firstFrame.put((byte) manager.sendSequence);
                    firstFrame.put((byte) remaining);
                    byte[] firstData = new byte[16];
                    source.get(firstData);
                    firstFrame.put(firstData);
                    manager.smartService.writeCharacteristic(5, serviceUuid, characteristicUuid, firstFrame.array());
                    remaining -= 16;
                    // Each middle frame is 0xA6, 18, then 18 data bytes. For example, a 40-byte
                    // packet sends a first frame with 16 bytes, which leaves 24. One middle frame
                    // then carries 18 bytes and leaves 6, and a final 8-byte frame carries those
                    // 6.
                    for (; remaining >= 18; remaining -= 18) {
                        byte[] frameData = new byte[18];
                        ByteBuffer frame = ByteBuffer.allocate(20);
                        frame.put((byte) 0xA6);
                        frame.put((byte) 18);
                        source.get(frameData);
                        frame.put(frameData);
                        manager.smartService.writeCharacteristic(5, serviceUuid, characteristicUuid, frame.array());
                    }
                    // The last frame is sized to fit, 0xA7 then the count and the rest. When the
                    // remainder divides evenly, as with 34 bytes (16 + 18), no last frame is sent.
                    if (remaining > 0) {
                        ByteBuffer lastFrame = ByteBuffer.allocate(remaining + 2);
                        byte[] lastData = new byte[remaining];
                        lastFrame.put((byte) 0xA7);
                        lastFrame.put((byte) remaining);
                        source.get(lastData);
                        lastFrame.put(lastData);
                        manager.smartService.writeCharacteristic(5, serviceUuid, characteristicUuid, lastFrame.array());
                    }
                }
                manager.sendSequence++;
            } else {
                Log.w(manager.tag, "Invalid packet!");
            }
        } else {
            Log.w(manager.tag, "Invalid parameter!");
        }
    }

    /**
     * convert received data to string
     */
    StringBuilder responseBuffer = new StringBuilder();
    /**
     * sendSequence starts at 1 and increases after each packet passed to transmitBlePacket.
     */
    int sendSequence = 1;
    int packetIndex = 0;
    /**
     * totalPackets holds the length byte from a 0xC5 frame and is compared with receivedCount,
     * which counts payload bytes.
     */
    int totalPackets = 0;
    int receivedCount = 0;
    boolean hexEncoded = false;
    final void handleReceivedData(byte[] data) {
        Log.i(tag,Arrays.toString(data));
        // receivedCount adds the raw payload length of every frame, before any text or hex
        // conversion.
        receivedCount += data.length;
        // check the received data
        String strResultData = null;
        boolean isASCII = false;
        if (!hexEncoded) {
            try {
                // A chunk is kept as text only if every byte lies between ' ' and '~'. Signed
                // bytes above 0x7F are negative and fail this test.
                boolean bIsHex = true;
                for (byte value : data) {
                    int temp = value;
                    if (temp < ' ' || temp > '~') {
                        bIsHex = false;
                        break;
                    }
                }
                if (bIsHex) {
                    strResultData = new String(data, "UTF-8");
                    isASCII = true;
                }
            } catch (UnsupportedEncodingException e) {
                // falls back to hexadecimal below
            }
        }
        // hexToString，Convert binary to hexadecimal
        if (!isASCII) {
            StringBuilder contentBuilder = new StringBuilder();
            for (byte aData : data) {
                String strhex = String.format("%02x", aData);
                contentBuilder.append(strhex);
            }
            strResultData = contentBuilder.toString();
            // Once any chunk of a response has been hex-encoded, hexEncoded stays true and all
            // later chunks are hex-encoded too, until the next 0xC5 frame resets it. For example,
            // {0x01,(byte)0xFF} becomes "01ff", while {'0','A'} would have stayed "0A".
            hexEncoded = true;
        }
        responseBuffer.append(strResultData);
    }

    /**
     * Collects response frames from the gate; after the last frame the
     * unlock result is reported, otherwise the packet status is sent back.
     */
    static void handleResponsePacket(BleUnlockManager2 manager, byte[] packet) {
        // Frame types are 0xC5 for the first frame, with index at byte 2, length at byte 3 and
        // payload from byte 4; 0xC6 for middle frames, with payload from byte 2; and 0xC7 for the
        // last frame, also with payload from byte 2.
        if (packet[0] == (byte) 0xC5) {
            manager.packetIndex = packet[2] & 0xff;
            manager.totalPackets = packet[3] & 0xff;
            manager.receivedCount = 0;
            manager.hexEncoded = false;
            manager.handleReceivedData(Arrays.copyOfRange(packet, 4, packet.length));
        } else if (packet[0] == (byte) 0xC6) {
            manager.handleReceivedData(Arrays.copyOfRange(packet, 2, packet.length));
        } else if (packet[0] == (byte) 0xC7) {
            manager.handleReceivedData(Arrays.copyOfRange(packet, 2, packet.length));
            // The response is complete only when the declared length matches the payload bytes
            // actually received.
            if (manager.totalPackets == manager.receivedCount) {
                String response = manager.responseBuffer.toString().replace(" ", "");
                int length = response.length();
                byte[] responseBytes;
                // Without a 0x prefix the text is read as hex digit pairs, so "a50102" becomes
                // {0xA5,0x01,0x02}. With the prefix it is read as four-character groups, so
                // "0x010x02" becomes {1,2}. An empty text, or one whose length does not fit the
                // grouping, gives null.
                if (!response.startsWith("0x") && !response.startsWith("0X")) {
                    if (length > 0 && length % 2 == 0) {
                        responseBytes = new byte[length / 2];
                        for (int i = 0; i < length / 2; i++) {
                            responseBytes[i] = (byte) Integer.parseInt(response.substring(i * 2, (i + 1) * 2), 16);
                        }
                    } else {
                        responseBytes = null;
                    }
                } else if (length > 0 && length % 4 == 0) {
                    responseBytes = new byte[length / 4];
                    for (int i = 0; i < length / 4; i++) {
                        responseBytes[i] = Integer.decode(response.substring(i * 4, (i + 1) * 4)).byteValue();
                    }
                } else {
                    responseBytes = null;
                }
                Log.i(manager.tag, "debuglog data = " + manager.responseBuffer.toString());
                Log.i(manager.tag, "debuglog data(byte) = " + Arrays.toString(responseBytes));
                // The unlock outcome is byte 27 of the decoded response. A null or shorter
                // response counts as 0.
                byte result = responseBytes != null && responseBytes.length > 27 ? responseBytes[27] : 0;
                Log.i(manager.tag, "resp:" + result);
                // A result of 1 posts message 0 with unlockInfo, and every other value posts
                // message 1.
                if (result == 1) {
                    if (manager.bleHandler != null) {
                        Message msg = new Message();
                        msg.what = 0;
                        msg.obj = manager.unlockInfo;
                        manager.bleHandler.sendMessage(msg);
                    } else {
                        Log.w(manager.tag, "ble handler is null");
                    }
                } else if (manager.bleHandler != null) {
                    Message msg = new Message();
                    msg.what = 1;
                    msg.obj = manager.unlockInfo;
                    manager.bleHandler.sendMessage(msg);
                } else {
                    Log.w(manager.tag, "ble handler is null");
                }
                // The link is dropped after the result has been posted, whatever the outcome.
                manager.smartService.disconnect();
            } else {
                int index = manager.packetIndex;
                int received = manager.receivedCount;
                Log.i(manager.tag, "reportPacketStatus packet_flag = 68");
                // When the lengths differ, a 4-byte status frame goes back to the gate: 0xA8, the
                // frame index, the received byte count (low 8 bits) and 68.
                byte[] status = {(byte) 0xA8, (byte) index, (byte) received, 68};
                manager.smartService.writeCharacteristic(7, serviceUuid, characteristicUuid, status);
            }
            // In both branches the buffer and the count are cleared after a 0xC7 frame, so the
            // next response starts empty.
            manager.responseBuffer.delete(0, manager.responseBuffer.length());
            manager.receivedCount = 0;
        }
    }

    /**
     * A new one-element array is built on each call, so callers never share or alter one array.
     */
    static UUID[] getServiceUuids() {
        return new UUID[]{serviceUuid};
    }

    /**
     * matchGateDevices
     */
    final void matchGateDevices() {
        // Classic discovery is cancelled before matching, because results are taken as they stand
        // at this moment.
        if (bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }
        List<DeviceInfo> rightDevcies = unlockInfo.getRightDevcies();
        // match result devices
        List<TelvozoGateInfo> deviceList = new ArrayList<TelvozoGateInfo>();

        for (BleScanInfo bleScanInfo : scanResults) {
            for (DeviceInfo deviceInfo : rightDevcies) {
                // Names are compared exactly. The break stops at the first matching entry for each
                // scan result, but one name seen at two addresses still yields two gates.
                if (deviceInfo.getDeviceName().equals(bleScanInfo.name)) {
                    // 设备匹配成功
                    TelvozoGateInfo telvozoGateInfo = new TelvozoGateInfo();
                    telvozoGateInfo.setId(deviceInfo.getDeviceId());
                    telvozoGateInfo.setName(deviceInfo.getDeviceName());
                    telvozoGateInfo.setMacAddress(bleScanInfo.address);
                    telvozoGateInfo.setRssi(bleScanInfo.getRssi());

                    deviceList.add(telvozoGateInfo);
                    break;
                }
            }
        }
        unlockInfo.setTelvozoGateInfos(deviceList);
        // An automatic connect happens only for an unlock request with exactly one matched gate.
        // Lock requests, and zero or several matches, report the list instead.
        if (unlockInfo.isUnlock() && deviceList.size() == 1) {
            // 直接连接门禁
            TelvozoGateInfo telvozoGateInfo = deviceList.get(0);
            unlockInfo.setGateInfo(telvozoGateInfo);
            unlockRequested = true;
            connectDevice(telvozoGateInfo
                    .getMacAddress());

        } else {
            if (bleHandler != null) {

                Message msg = new Message();
                msg.what = 3;
                // Message 3 carries null when nothing at all was scanned. It carries a possibly
                // empty list when devices were seen but none matched.
                if (scanResults.size() == 0) {
                    msg.obj = null;
                } else {
                    msg.obj = deviceList;
                }
                bleHandler.sendMessage(msg);
            } else {
                Log.w(tag, "bleHandler is null");
            }
        }
    }

    /**
     * Resets the flag and always returns false.
     */
    static boolean clearUnlockRequested(BleUnlockManager2 manager) {
        manager.unlockRequested = false;
        return false;
    }

    /**
     * Resets the in-progress flag so a new unlock can start, and always returns false.
     */
    static boolean clearUnlocking(BleUnlockManager2 manager) {
        manager.unlocking = false;
        return false;
    }

    static void stopScan(BleUnlockManager2 manager) {
        manager.scanLeDevice(false);
    }

    static void doAfterSearch(BleUnlockManager2 manager) {
        Log.i(manager.tag,
                "doAfterSearch mScanResults.size = " + manager.scanResults.size() + " mBluetoothAdapter.isDiscovering():"
                + manager.bluetoothAdapter.isDiscovering());
        // Classic discovery is the fallback only when the LE scan found nothing and discovery is
        // not already running. If discovery is already running, matching proceeds at once and
        // cancels it.
        if (manager.scanResults.size() <= 0 && !manager.bluetoothAdapter.isDiscovering()) {
            // nothing found by the LE scan, fall back to classic discovery
            manager.bluetoothAdapter.startDiscovery();
            // discoveryTask runs one second after discovery starts, replacing any earlier schedule
            // of it.
            scanHandler.removeCallbacks(manager.discoveryTask);
            scanHandler.postDelayed(manager.discoveryTask, 1000L);
        } else {
            manager.matchGateDevices();
        }
    }

    // ----------------------------------------public----------------------------------------------

    /**
     * 释放
     */
    public final void close() {
        // The steps run in order, and an exception at any step skips the ones after it, including
        // the reset of instance.
        try {
            unlocking = false;
            scanLeDevice(false);
            scanHandler.removeCallbacksAndMessages(null);
            bluetoothAdapter.cancelDiscovery();
            context.unregisterReceiver(discoveryReceiver);
            context.unbindService(serviceConnection);
            // Clearing instance makes the next getInstance build a fresh manager, which binds and
            // registers again.
            instance = null;
        } catch (Exception e) {
            // ignored, receiver or service may already be released
        }
    }



    /**
     * Unlocks the given gate
     *
     * @param gateInfo TelvozoGateInfo
     * @param timeout  timeout in seconds
     * @param callback 蓝牙开关锁回调接口
     */
    public final void unlockByGate(String cardId, TelvozoGateInfo gateInfo,
                                   int timeout, TelvozoBluetoothAccessListener callback) {
        // The listener is stored before any check, so even a rejected call replaces the one used
        // for later results.
        this.callback = callback;
        long id;
        try {
            // A "6" is prefixed to the card id, so "12345" becomes 612345. A null id gives
            // "6null", and an id that is not numeric or is too long fails parsing; each case ends
            // with 10005.
            id = Long.parseLong(6 + cardId);
        } catch (Exception e) {
            if (this.callback != null) {
                this.callback.onFailure(true, "10005");
            }
            return;
        }

        // These checks report 10005 through the listener only when one was given; with no listener
        // the call simply returns.
        if (id == 0 || gateInfo == null || TextUtils.isEmpty(gateInfo.getMacAddress())
                || timeout <= 0 || this.callback == null) {
            Log.i(tag, "parameter error!");
            if (this.callback != null) {
                this.callback.onFailure(true, "10005");
            }
            return;
        }

        // Only one attempt may run at a time. A second call gets 10008 and leaves the running
        // attempt untouched.
        if (unlocking) {
            Log.i(tag, "try to open now!");
            this.callback.onFailure(true, "10008");
            return;
        }
        unlocking = true;
        //------------检测蓝牙------------
        if (BluetoothAdapter.getDefaultAdapter() == null
                || !BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            Log.i(tag, "bluetooth disable");
            callback.onFailure(true, "10001");
            unlocking = false;
            return;
        }
        // The rebinding is asynchronous, so connectDevice below may still find smartService null
        // and skip the connect.
        if (smartService == null) {
            // 绑定服务
            Intent bindIntent = new Intent(context,
                    BtSmartService.class);
            context.bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (bluetoothAdapter == null) {
            // 初始化bluetooth
            bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            bluetoothAdapter = bluetoothManager.getAdapter();
        }

        unlockInfo = new UnlockInfo();
        unlockInfo.setCardId(id);
        List<TelvozoGateInfo> gateList = new ArrayList<TelvozoGateInfo>();
        gateList.add(gateInfo);
        unlockInfo.setTelvozoGateInfos(gateList);
        unlockInfo.setGateInfo(gateInfo);
        unlockInfo.setUnlock(true);
        // unlockRequested marks a direct connection to a gate. The single-element gate list
        // mirrors what matchGateDevices would have built.
        unlockRequested = true;

        bleHandler.removeCallbacks(openTimeoutTask);
        // timeout is in seconds, so 10 schedules the task after 10000 ms; any earlier timeout task
        // is removed first.
        bleHandler.postDelayed(openTimeoutTask, timeout * 1000);
        connectDevice(gateInfo
                .getMacAddress());
    }

    /**
     * LOCK and UNLOCK
     *
     * @param deviceNames  devcieName(设备id)
     * @param isUnlock     开锁or闭锁
     * @param scanDuration timeout in seconds
     * @param callback     蓝牙开关锁回调接口
     */
    public final void unlockByDeviceNames(String cardId, List<String> deviceNames,
                                          boolean isUnlock, int scanDuration, TelvozoBluetoothAccessListener callback) {
        // The listener is stored before validation, just as in unlockByGate.
        this.callback = callback;
        long id;
        try {
            id = Long.parseLong(6 + cardId);
        } catch (Exception e) {
            if (this.callback != null) {
                this.callback.onFailure(isUnlock, "10005");
            }
            return;
        }

        if (id == 0 || deviceNames == null || deviceNames.size() <= 0
                || scanDuration <= 0 || this.callback == null) {
            Log.i(tag, "parameter error!");
            if (this.callback != null) {
                this.callback.onFailure(isUnlock, "10005");
            }
            return;
        }

        if (unlocking) {
            Log.i(tag, "try to open now!");
            this.callback.onFailure(isUnlock, "10008");
            return;
        }
        unlocking = true;
        //------------检测蓝牙------------
        if (BluetoothAdapter.getDefaultAdapter() == null
                || !BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            Log.i(tag, "bluetooth disable");
            this.callback.onFailure(isUnlock, "10001");
            unlocking = false;
            return;
        }
        if (smartService == null) {
            // 绑定服务
            Intent bindIntent = new Intent(context,
                    BtSmartService.class);
            context.bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (bluetoothAdapter == null) {
            // 初始化bluetooth
            bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            bluetoothAdapter = bluetoothManager.getAdapter();
        }

        unlockInfo = new UnlockInfo();
        unlockInfo.setCardId(id);

        // Each DeviceInfo carries only a name, which is all that matchGateDevices compares against
        // scanned names.
        List<DeviceInfo> deviceList = new ArrayList<DeviceInfo>();
        for (int i = 0; i < deviceNames.size(); i++) {
            DeviceInfo d = new DeviceInfo();
            d.setDeviceName(deviceNames.get(i));
            deviceList.add(d);
        }
        unlockInfo.setRightDevices(deviceList);
        // With isUnlock false, matchGateDevices never connects automatically and only reports the
        // matched gates.
        unlockInfo.setUnlock(isUnlock);

        bleHandler.removeCallbacks(openTimeoutTask);
        // scanDuration bounds the whole attempt in seconds. The LE scan itself still stops after
        // scanPeriod.
        bleHandler.postDelayed(openTimeoutTask, scanDuration * 1000);
        // The flow continues asynchronously: the scan stop task and doAfterSearch lead to
        // matching, a connect, or a list report.
        scanLeDevice(true);
    }

}
