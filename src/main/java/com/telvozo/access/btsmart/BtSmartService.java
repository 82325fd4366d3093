/*
 * Runs one Bluetooth LE GATT connection and reports its events as Handler messages. connect()
 * drops any earlier connection, and the GATT callback then stores the connection, reports it and
 * starts service discovery once. Characteristic writes and configuration-descriptor writes are
 * queued and run strictly one at a time: next() starts queued requests until one is in flight, and
 * each write callback clears the current request and calls next() again. Notification data goes to
 * the handler registered for the characteristic's UUID, or else to the connection handler. The
 * queue, the current request and the connection are shared with the callback thread under the
 * service's own lock, and close() resets all of them.
 */
package com.telvozo.access.btsmart;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.ParcelUuid;
import android.util.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.UUID;

/**
 * 蓝牙BLE服务：管理一个GATT连接，GATT操作逐个排队执行，结果通过Handler消息上报。
 * 连接Handler收到：已连接、服务发现完成（可以通信）、写入、读取、通知设置结果、断开；
 * 通知数据和失败的请求（ACTION_REQUEST_FAILED，带请求号）发给该特征值enableNotify登记的Handler，未登记时发给连接Handler。
 */
public class BtSmartService extends Service {
    private static final String TAG = "BtSmartService";

    /**
     * Message.what codes for the messages sent here; the disconnect message carries the GATT
     * status in arg1, and data messages carry a Bundle from characteristicData.
     */
    public static final int ACTION_GATT_CONNECTED = 1;
    public static final int ACTION_BLE_SERVICES_DISCOVERED = 2;
    public static final int ACTION_DATA_NOTIFY = 3;
    public static final int ACTION_GATT_DISCONNECTED = 4;
    public static final int ACTION_REQUEST_FAILED = 5;
    public static final int ACTION_DATA_READ = 6;
    public static final int ACTION_DATA_NOTIFY_IND = 7;
    public static final int ACTION_DATA_WRITE = 8;
    public static final int ACTION_DATA_CHARACTERISTIC_CHANGE_IND = 9;
    public static final int ACTION_DATA_CHARACTERISTIC_CHANGE = 10;

    /**
     * Bundle keys under which characteristicData stores the characteristic UUID as text and its
     * value bytes.
     */
    public static final String EXTRA_BLE_UUID_VALUE = "CVALUE";
    public static final String EXTRA_BLE_UUID_FROM = "UUIDFROM";

    /** 注册通知失败时上报的请求号 */
    private static final int REQUEST_NOTIFY = 4;
    /**
     * The standard client characteristic configuration descriptor (0x2902), whose value turns
     * notifications or indications on or off at the peripheral.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * The same binder is returned for every bind.
     */
    private final IBinder mBinder = new LocalBinder(this);
    /**
     * Set by connect and again by the connected callback, and null after close; next() starts
     * nothing while it is null, so requests wait in the queue.
     */
    private BluetoothGatt mGatt;
    /**
     * Makes discoverServices start discovery at most once per connection; close resets it.
     */
    private boolean mDiscoveryStarted;
    /**
     * Receives connection events and is the fallback target for failures and notifications that
     * have no registered handler; close does not clear it, so it still gets the disconnect
     * message.
     */
    private Handler mDeviceHandler;
    /**
     * Keyed only by characteristic UUID, so a later enableNotify for the same UUID replaces the
     * earlier handler; it is read in onCharacteristicChanged without the service lock, hence the
     * synchronized map.
     */
    private final Map<UUID, Handler> mNotifyHandlers = Collections.synchronizedMap(new HashMap<UUID, Handler>());
    /**
     * Pending requests in call order, guarded by the service lock.
     */
    private final LinkedList<Request> mRequests = new LinkedList<Request>();
    /**
     * The request whose write callback is awaited; while it is non-null, next() starts nothing.
     */
    private Request mCurrent;

    /**
     * Binder handed to clients in onBind, built from this service instance.
     */
    public static class LocalBinder extends BtSmartBinder {
        LocalBinder(BtSmartService service) {
            super(service);
        }
    }

    /** 一次GATT操作：写特征值，或写通知/指示描述符 */
    private static final class Request {
        /**
         * id is what ACTION_REQUEST_FAILED reports, descriptor picks the descriptor-write path in
         * start, and handler (possibly null) is where a failure is sent.
         */
        final int id;
        final UUID service;
        final UUID characteristic;
        final byte[] value;
        final boolean descriptor;
        final Handler handler;

        Request(int id, UUID service, UUID characteristic, byte[] value, boolean descriptor, Handler handler) {
            this.id = id;
            this.service = service;
            this.characteristic = characteristic;
            this.value = value;
            this.descriptor = descriptor;
            this.handler = handler;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Unbinding closes the GATT connection and discards every pending request.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        close();
        return super.onUnbind(intent);
    }

    /**
     * Only checks that the Bluetooth system service and its adapter exist; nothing is kept or
     * connected.
     */
    public boolean initialize() {
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        return manager != null && manager.getAdapter() != null;
    }

    /**
     * 连接设备，服务发现完成后向deviceHandler发送ACTION_BLE_SERVICES_DISCOVERED
     */
    public synchronized void connect(BluetoothDevice device, Handler deviceHandler) {
        // Closing first means a second connect discards the earlier connection's queue, in-flight
        // request and notify handlers.
        close();
        mDeviceHandler = deviceHandler;
        // autoConnect is false, so this is a direct connection attempt; all events come back
        // through mGattCallback.
        mGatt = device.connectGatt(this, false, mGattCallback);
        // A null result is reported right away as a disconnect with status 0 in arg1.
        if (mGatt == null) {
            send(deviceHandler, ACTION_GATT_DISCONNECTED, 0, null, null);
        }
    }

    public synchronized void discoverServices() {
        // The connected callback also calls this, so the flag keeps a manual call and the callback
        // from starting discovery twice.
        if (mGatt != null && !mDiscoveryStarted) {
            mDiscoveryStarted = true;
            mGatt.discoverServices();
        }
    }

    /**
     * 打开特征值通知，通知数据发给notifyHandler，失败时发送ACTION_REQUEST_FAILED
     */
    public synchronized void enableNotify(UUID service, UUID characteristic, Handler notifyHandler) {
        // Registered before queueing, so a writeCharacteristic made after this call routes its
        // failures to the same handler; a successful descriptor write with a handler sends no
        // message at all.
        mNotifyHandlers.put(characteristic, notifyHandler);
        queue(new Request(REQUEST_NOTIFY, service, characteristic, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, true, notifyHandler));
    }

    /**
     * 打开/关闭特征值指示，结果以ACTION_DATA_CHARACTERISTIC_CHANGE_IND发给连接Handler
     */
    public synchronized void setCharacteristicIndication(UUID service, UUID characteristic, boolean enable) {
        // The handler is null, so reportDescriptor sends the outcome to the connection handler:
        // ACTION_DATA_CHARACTERISTIC_CHANGE_IND when enabling, ACTION_DATA_CHARACTERISTIC_CHANGE
        // when disabling, with a Boolean success in obj.
        queue(new Request(REQUEST_NOTIFY, service, characteristic, enable ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, true, null));
    }

    /**
     * The failure handler is looked up now, at queue time; success is always reported to the
     * connection handler as ACTION_DATA_WRITE.
     */
    public synchronized void writeCharacteristic(int requestId, UUID service, UUID characteristic, byte[] value) {
        queue(new Request(requestId, service, characteristic, value, false, mNotifyHandlers.get(characteristic)));
    }

    public synchronized void disconnect() {
        // Only asks for disconnection; state is cleared later by close() when the callback reports
        // STATE_DISCONNECTED.
        if (mGatt != null) {
            mGatt.disconnect();
        }
    }

    public synchronized void close() {
        // Pending requests are dropped without any failure message; clearing mCurrent makes a late
        // write callback's finish() return null.
        mRequests.clear();
        mCurrent = null;
        mNotifyHandlers.clear();
        mDiscoveryStarted = false;
        if (mGatt != null) {
            mGatt.close();
            mGatt = null;
        }
    }

    /**
     * Called only from synchronized methods, so the queue and next() run under the service lock.
     */
    private void queue(Request request) {
        mRequests.add(request);
        next();
    }

    /** 当前没有进行中的操作时执行下一个 */
    private void next() {
        // Keeps going after a failed start. For example, with queue [notify on a missing
        // characteristic, write B], the first request is reported as ACTION_REQUEST_FAILED with id
        // 4, and then B starts and becomes current.
        while (mCurrent == null && mGatt != null && !mRequests.isEmpty()) {
            Request request = mRequests.poll();
            // Set before start so that the write callback, which blocks on finish() until this
            // lock is released, finds the request.
            mCurrent = request;
            if (!start(request)) {
                Log.w(TAG, "GATT request failed: " + request.characteristic);
                mCurrent = null;
                if (request.descriptor) {
                    reportDescriptor(request, false);
                } else {
                    reportFailure(request);
                }
            }
        }
    }

    /**
     * Returns false when the service or characteristic is missing, or when the platform refuses
     * the call.
     */
    private boolean start(Request request) {
        BluetoothGattService service = mGatt.getService(request.service);
        BluetoothGattCharacteristic characteristic = service == null ? null : service.getCharacteristic(request.characteristic);
        if (characteristic == null) {
            return false;
        }
        if (!request.descriptor) {
            // The value goes into the characteristic object first; writeCharacteristic sends
            // whatever value it holds.
            characteristic.setValue(request.value);
            return mGatt.writeCharacteristic(characteristic);
        }
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        // Reference comparison with the platform constant works because request.value is that very
        // array; local notification is switched before the descriptor is checked, so it changes
        // even when the descriptor is missing.
        if (!mGatt.setCharacteristicNotification(characteristic, request.value != BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)
                || descriptor == null) {
            return false;
        }
        descriptor.setValue(request.value);
        // Completion arrives in onDescriptorWrite.
        return mGatt.writeDescriptor(descriptor);
    }

    private void reportFailure(Request request) {
        Bundle data = new Bundle();
        // The caller's request number travels in the Bundle under CLIENTREQUESTID.
        data.putInt("CLIENTREQUESTID", request.id);
        send(request.handler != null ? request.handler : mDeviceHandler, ACTION_REQUEST_FAILED, 0, null, data);
    }

    private void reportDescriptor(Request request, boolean success) {
        // Requests from enableNotify carry a handler and report only failure; requests from
        // setCharacteristicIndication report either outcome to the connection handler.
        if (request.handler != null) {
            if (!success) {
                reportFailure(request);
            }
        } else {
            // The identity check against ENABLE_INDICATION_VALUE separates enabling from
            // disabling.
            send(mDeviceHandler, request.value == BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                    ? ACTION_DATA_CHARACTERISTIC_CHANGE_IND : ACTION_DATA_CHARACTERISTIC_CHANGE, 0, success, null);
        }
    }

    /**
     * Synchronized so it cannot interleave with next(); returns null when close() ran after the
     * request started.
     */
    private synchronized Request finish() {
        Request done = mCurrent;
        mCurrent = null;
        return done;
    }

    private static void send(Handler handler, int what, int arg1, Object obj, Bundle data) {
        // A null handler drops the message without any error.
        if (handler != null) {
            // obj carries the payload, and arg2 is always 0.
            Message msg = Message.obtain(handler, what, arg1, 0, obj);
            if (data != null) {
                msg.setData(data);
            }
            msg.sendToTarget();
        }
    }

    private static Bundle characteristicData(BluetoothGattCharacteristic characteristic) {
        Bundle data = new Bundle();
        data.putParcelable("SERVUUID", new ParcelUuid(characteristic.getService().getUuid()));
        data.putParcelable("CHARUUID", new ParcelUuid(characteristic.getUuid()));
        data.putString(EXTRA_BLE_UUID_FROM, characteristic.getUuid().toString());
        // Copies the value the characteristic holds at send time.
        data.putByteArray(EXTRA_BLE_UUID_VALUE, characteristic.getValue());
        return data;
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.i(TAG, "onConnectionStateChange status " + status + ", state " + newState);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Stored under the lock because next() and start() read mGatt while holding it.
                synchronized (BtSmartService.this) {
                    mGatt = gatt;
                }
                // Sent before discovery starts, so the connection handler always sees CONNECTED
                // before SERVICES_DISCOVERED.
                send(mDeviceHandler, ACTION_GATT_CONNECTED, 0, null, null);
                discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // close() runs first, so the queue is gone and the GATT is closed before the
                // handler hears of the disconnect.
                close();
                send(mDeviceHandler, ACTION_GATT_DISCONNECTED, status, null, null);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Log.i(TAG, "onServicesDiscovered status " + status);
            // Only success tells the handler it can communicate; a failed discovery disconnects,
            // which leads back to STATE_DISCONNECTED and close().
            if (status == BluetoothGatt.GATT_SUCCESS) {
                send(mDeviceHandler, ACTION_BLE_SERVICES_DISCOVERED, 0, null, null);
            } else {
                gatt.disconnect();
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // The result is reported outside the lock, then the next request starts under it.
            Request done = finish();
            if (done != null) {
                reportDescriptor(done, status == BluetoothGatt.GATT_SUCCESS);
            }
            synchronized (BtSmartService.this) {
                next();
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Request done = finish();
            // Success is reported even when close() has already cleared the request; failure is
            // reported only while the request is still current.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                send(mDeviceHandler, ACTION_DATA_WRITE, 0, null, characteristicData(characteristic));
            } else if (done != null) {
                reportFailure(done);
            }
            synchronized (BtSmartService.this) {
                next();
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Sent whatever the status is, with the characteristic's current value.
            send(mDeviceHandler, ACTION_DATA_READ, 0, null, characteristicData(characteristic));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Routes by characteristic UUID only, ignoring which service the characteristic
            // belongs to.
            Handler handler = mNotifyHandlers.get(characteristic.getUuid());
            send(handler != null ? handler : mDeviceHandler, ACTION_DATA_NOTIFY, 0, null, characteristicData(characteristic));
        }
    };
}
