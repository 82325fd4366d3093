/*
 * Simulates a Bluetooth LE door on Robolectric's shadow adapter so the access code can scan for
 * it, connect, write a request and read a reply. The constructor installs a connection
 * interceptor, so each GATT connection to its device runs accept, which publishes the door service
 * and wraps the phone's callback. Written frames are reassembled in received. Once the announced
 * length is reached, the packet is stored in packets and a reply built by reply goes back through
 * frame and notify on the main looper. result, replyLength and writeStatus let a test change how
 * the next exchange goes.
 */
package com.telvozo.access;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Plays a Bluetooth LE door device: it advertises the door service, accepts the GATT connection,
 * reassembles the packet the phone writes (A5/A6/A7 frames) and answers with a binary reply packet
 * whose byte 27 is its result (1 = done), notified in C5/C7 frames.
 */
public final class Door {
    /**
     * CONFIG is the standard Client Characteristic Configuration descriptor UUID, added so
     * notifications on the characteristic can be configured.
     */
    static final UUID SERVICE = UUID.fromString("039FA342-34C1-11E4-99E2-7845C4A6DF7D");
    static final UUID CHARACTERISTIC = UUID.fromString("039FA343-34C1-11E4-99E3-7845C4A6DF7D");
    private static final UUID CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final BluetoothDevice device;
    /** the result the door answers with: 1 done, anything else refused */
    public byte result = 1;
    /** the length of its reply packet */
    public int replyLength = 31;
    /** the status it answers each write with: a refused write is not taken */
    public int writeStatus = BluetoothGatt.GATT_SUCCESS;
    /** each whole packet the phone wrote */
    public final List<byte[]> packets = new ArrayList<>();
    /**
     * Bytes of the packet being reassembled and its announced total; expected is 0 when no packet
     * is in progress, including right after one completes.
     */
    private final ByteArrayOutputStream writing = new ByteArrayOutputStream();
    private int expected;

    public Door(String name, String address) {
        // The name and service UUID are set on the device's shadow, and the interceptor sends each
        // GATT connection to this device through accept.
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setUuids(new ParcelUuid[]{new ParcelUuid(SERVICE)});
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    /** its advertisement reaches the LE scans running: the door service UUID in a 128-bit list */
    public void advertise(int rssi) {
        // A record padded to 31 bytes: length 17 (one type byte plus 16 UUID bytes), AD type 0x07
        // for a complete list of 128-bit service UUIDs, then the UUID; the rest stays zero. The
        // callbacks are copied first so the loop is unaffected if one of them stops its scan.
        byte[] record = ByteBuffer.allocate(31).put((byte) 17).put((byte) 0x07)
                .put(reversed(SERVICE)).array();
        for (BluetoothAdapter.LeScanCallback scan
                : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
            scan.onLeScan(device, rssi, record);
        }
    }

    /** found by classic discovery */
    public void discovered(short rssi) {
        // The same ACTION_FOUND broadcast a classic discovery sends, with the RSSI as a short
        // extra.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothDevice.EXTRA_RSSI, rssi));
    }

    private static byte[] reversed(UUID uuid) {
        // Writing the low 64 bits and then the high 64 bits, each little-endian, gives the UUID's
        // 16 bytes fully reversed, the order used in advertising data.
        return ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
                .putLong(uuid.getLeastSignificantBits()).putLong(uuid.getMostSignificantBits()).array();
    }

    /**
     * Exposes one primary service with one write-and-notify characteristic, then replaces the
     * phone's callback with a wrapper that forwards every event but looks at writes first.
     */
    private void accept(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(characteristic);
        BluetoothGattCallback phone = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                phone.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                phone.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                phone.onDescriptorWrite(g, d, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                // A write goes into the packet only when the door accepts it, yet the phone is
                // told writeStatus either way, so a refused write still reaches its callback as an
                // error.
                if (writeStatus == BluetoothGatt.GATT_SUCCESS) {
                    received(g, c, phone);
                }
                phone.onCharacteristicWrite(g, c, writeStatus);
            }
        });
        // The connection is announced on a later main-looper turn, after the connect call has
        // returned.
        new Handler(Looper.getMainLooper()).post(() -> shadow.notifyConnection(device.getAddress()));
    }

    private void received(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, BluetoothGattCallback phone) {
        byte[] frame = characteristic.getValue();
        // An A5 frame starts a packet: byte 3 holds its total length and data begins at byte 4; A6
        // and A7 frames add data from byte 2. A new A5 throws away any half-built packet.
        if (frame[0] == (byte) 0xA5) {
            writing.reset();
            expected = frame[3] & 0xFF;
            writing.write(frame, 4, frame.length - 4);
        } else if (frame[0] == (byte) 0xA6 || frame[0] == (byte) 0xA7) {
            writing.write(frame, 2, frame.length - 2);
        }
        // Complete only when the collected bytes equal the announced length, e.g. 54 for the open
        // packet, after the A6/A7 frames have topped up the A5 frame's data.
        if (expected > 0 && writing.size() == expected) {
            expected = 0;
            byte[] packet = writing.toByteArray();
            packets.add(packet);
            byte[] reply = reply(packet);
            // Posted, so the reply reaches the phone after the write callback below has run; the
            // first 16 bytes go in a C5 frame and the rest in a C7 frame.
            new Handler(Looper.getMainLooper()).post(() -> {
                notify(gatt, characteristic, phone, frame((byte) 0xC5, reply, 0, 16, true));
                notify(gatt, characteristic, phone, frame((byte) 0xC7, reply, 16, reply.length, false));
            });
        }
    }

    /** a reply packet to the request's command: header, the result, FF FF and the checksum */
    private byte[] reply(byte[] request) {
        // Bytes 5 and 6 of a request starting with D1 are echoed as the reply's command; any other
        // request gets 0E 01.
        byte[] command = request[0] == (byte) 0xD1 ? Arrays.copyOfRange(request, 5, 7) : new byte[]{0x0E, 0x01};
        // Little-endian layout: bytes 0-4 a fixed header, 5-6 the command, 7-10 the int 1, 11-12
        // zero, 13-16 the int 31, 17-26 zero; bytes 27 to 30 are filled below.
        byte[] reply = ByteBuffer.allocate(31).order(ByteOrder.LITTLE_ENDIAN)
                .put(new byte[]{(byte) 0xD1, (byte) 0xD2, (byte) 0xD5, 0x02, 0x03}).put(command).putInt(1)
                .put(new byte[2]).putInt(31).put(new byte[10]).array();
        reply[27] = result;
        reply[28] = (byte) 0xFF;
        reply[29] = (byte) 0xFF;
        // Byte 30 is minus the sum of bytes 0 to 29, so all 31 bytes add up to 0 modulo 256: if
        // bytes 0 to 29 summed to 0x37, byte 30 would be 0xC9.
        byte sum = 0;
        for (int i = 0; i < 30; i++) {
            sum += reply[i];
        }
        reply[30] = (byte) -sum;
        // Cut or zero-padded to replyLength; at 20 bytes the result in byte 27 is lost.
        return Arrays.copyOf(reply, replyLength);
    }

    private static byte[] frame(byte kind, byte[] reply, int from, int to, boolean first) {
        // A first frame holds kind, its data length, 1 and the whole reply length before the data;
        // later frames hold only kind and data length. For a 31-byte reply that is C5 10 01 1F
        // plus 16 bytes, then C7 0F plus 15 bytes.
        ByteBuffer frame = ByteBuffer.allocate((first ? 4 : 2) + to - from).put(kind).put((byte) (to - from));
        if (first) {
            frame.put((byte) 1).put((byte) reply.length);
        }
        return frame.put(reply, from, to - from).array();
    }

    private static void notify(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                               BluetoothGattCallback phone, byte[] frame) {
        // Sets the value on the shared characteristic and calls the phone's callback directly, as
        // a delivered notification would.
        characteristic.setValue(frame);
        phone.onCharacteristicChanged(gatt, characteristic);
    }
}
