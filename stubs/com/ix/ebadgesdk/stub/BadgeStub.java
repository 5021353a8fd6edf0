/*
 * Stand-in for the e-paper badge, a device: it plays a bonded badge for Robolectric's Bluetooth
 * shadows so that EBadgeBleManager's jobs can run in tests and in the example. It is not the
 * badge's firmware; it keeps what the commands set and answers from that.
 */
package com.ix.ebadgesdk.stub;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import com.ix.ebadgesdk.struct.CmdHeader;
import com.ix.ebadgesdk.struct.NotifyData;
import com.ix.ebadgesdk.struct.PageHeaderInfo;
import com.ix.ebadgesdk.struct.ScreenObj;

import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * A badge at the given address, bonded, with Bluetooth on. Tests and the example name
 * {@link Gatt} in {@code @Config(shadows = ...)} so that the badge sees what is written to it.
 */
public class BadgeStub {
    public static final UUID SERVICE = UUID.fromString("0000a000-0000-1000-8000-00805f9b34fb");
    public static final UUID COMMAND = UUID.fromString("0000a101-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY = UUID.fromString("0000a102-0000-1000-8000-00805f9b34fb");
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final UUID BATTERY_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    private static final UUID BATTERY_LEVEL = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    private static final UUID DEVICE_INFO = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    private static final UUID SOFTWARE_VERSION = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");

    private final String address;
    private final int capacity;
    private final Set<BluetoothGattService> services = new HashSet<>();
    private final BluetoothGattCharacteristic notify =
            new BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private final Map<Integer, byte[]> images = new HashMap<>();
    private final Map<Integer, byte[]> pages = new HashMap<>();
    private byte[] account = new byte[0];
    private byte linkKeyFlag;
    private BluetoothGatt gatt;
    private Gatt shadowGatt;

    /**
     * @param capacity       flash bytes for images
     * @param badgeService   false leaves out service 0000a000, as on a device that is no badge
     */
    public BadgeStub(String address, int batteryLevel, String firmwareVersion, int capacity, boolean badgeService) {
        this.address = address;
        this.capacity = capacity;

        if (badgeService) {
            BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            service.addCharacteristic(new BluetoothGattCharacteristic(COMMAND,
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
            notify.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(notify);
            services.add(service);
        }
        services.add(readable(BATTERY_SERVICE, BATTERY_LEVEL, new byte[]{(byte) batteryLevel}));
        services.add(readable(DEVICE_INFO, SOFTWARE_VERSION, firmwareVersion.getBytes()));

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ShadowBluetoothAdapter shadowAdapter = shadowOf(adapter);
        shadowAdapter.setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.add(device);
        shadowAdapter.setBondedDevices(bonded);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGattConnection);
    }

    private static BluetoothGattService readable(UUID serviceUuid, UUID characteristicUuid, byte[] value) {
        BluetoothGattService service = new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(characteristicUuid,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        characteristic.setValue(value);
        service.addCharacteristic(characteristic);
        return service;
    }

    private void onNewGattConnection(BluetoothGatt newGatt) {
        gatt = newGatt;
        shadowGatt = Shadow.extract(newGatt);
        shadowGatt.badge = this;
        for (BluetoothGattService service : services) {
            shadowGatt.addDiscoverableService(service);
        }
        shadowGatt.allowCharacteristicNotification(notify);
        post(() -> shadowGatt.notifyConnection(address));
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * Carries out the command once its packets, joined in pending, reach the header's packageLen.
     */
    private void receive() {
        byte[] bytes = pending.toByteArray();
        CmdHeader header = new CmdHeader();
        if (bytes.length < header.size()) {
            return;
        }
        ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        header.setByteBuffer(buffer, 0);
        int length = header.packageLen.get();
        if (bytes.length < length) {
            return;
        }
        pending.reset();
        int cmd = header.cmd.get() & 0xFF;
        int body = header.size();
        switch (cmd) {
            case 0x14: {
                // The header and the 3 bytes of SetImage come before the image's ScreenObj.
                ScreenObj screenObj = new ScreenObj();
                screenObj.setByteBuffer(buffer, body + 3);
                images.put(screenObj.imageId.get() & 0xFF,
                        Arrays.copyOfRange(bytes, body + 3, body + 3 + screenObj.dataLen.get()));
                answer(cmd, 0);
                break;
            }
            case 0x22:
                for (int i = body; i < length; i++) {
                    images.remove(bytes[i] & 0xFF);
                }
                answer(cmd, 0);
                break;
            case 0x21:
                images.clear();
                pages.clear();
                answer(cmd, 0);
                break;
            case 0x13: {
                int used = 0;
                for (byte[] image : images.values()) {
                    used += image.length;
                }
                answer(cmd, 0, ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(capacity - used).array());
                break;
            }
            case 0x15: {
                PageHeaderInfo page = new PageHeaderInfo();
                page.setByteBuffer(buffer, body);
                pages.put(page.pageId.get() & 0xFF, Arrays.copyOfRange(bytes, body, length));
                answer(cmd, 0);
                break;
            }
            case 0x06:
                answer(cmd, pages.containsKey(bytes[body] & 0xFF) ? 0 : 1);
                break;
            case 0x16:
                account = Arrays.copyOfRange(bytes, body, length);
                answer(cmd, 0);
                break;
            case 0x17:
                answer(cmd, 0, account);
                break;
            case 0x18:
                linkKeyFlag = bytes[body];
                answer(cmd, 0);
                break;
            case 0x19:
                answer(cmd, 0, new byte[]{linkKeyFlag});
                break;
            case 0x04:
            case 0x05:
            case 0x07:
                answer(cmd, 0);
                break;
            default:
                answer(cmd, 1);
        }
    }

    /**
     * Notifies header, status and payload on 0000a102, posted so that it comes after the write.
     */
    private void answer(int cmd, int status, byte... payload) {
        NotifyData reply = new NotifyData();
        ByteBuffer buffer = ByteBuffer.allocate(reply.size() + payload.length);
        reply.setByteBuffer(buffer, 0);
        reply.packageLen.set(buffer.capacity());
        reply.cmd.set(cmd);
        reply.status.set(status);
        buffer.position(reply.size());
        buffer.put(payload);
        BluetoothGatt target = gatt;
        post(() -> {
            notify.setValue(buffer.array());
            shadowGatt.getGattCallback().onCharacteristicChanged(target, notify);
        });
    }

    /**
     * Robolectric's gatt shadow, handing each packet written to 0000a101 to the badge.
     */
    @Implements(BluetoothGatt.class)
    public static class Gatt extends ShadowBluetoothGatt {
        private BadgeStub badge;

        @Override
        public boolean writeIncomingCharacteristic(BluetoothGattCharacteristic characteristic) {
            boolean command = badge != null && COMMAND.equals(characteristic.getUuid());
            if (command) {
                // Joined before the write completes, as the library may write its next packet
                // from there; answered after, as the library waits for a reply only from then on.
                badge.pending.write(characteristic.getValue(), 0, characteristic.getValue().length);
            }
            boolean written = super.writeIncomingCharacteristic(characteristic);
            if (command) {
                badge.receive();
            }
            return written;
        }
    }
}
