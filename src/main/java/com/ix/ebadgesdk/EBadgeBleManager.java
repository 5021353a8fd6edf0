/*
 * Drives an e-badge over Bluetooth Low Energy on top of the Nordic BleManager. During discovery
 * the GATT callback finds the badge's command and notify characteristics, plus the standard
 * battery and device-information ones, then raises the MTU and turns on notifications. Most public
 * commands build a byte frame through CmdController, write it to the command characteristic with
 * split() so long frames go out in MTU-sized chunks, and queue it. Query commands instead wait for
 * the notification the write triggers and read fixed byte offsets from it. The characteristic
 * fields are shared state filled in during discovery, and most commands return silently until the
 * command characteristic has been found.
 */
package com.ix.ebadgesdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Size;
import android.util.Log;

import com.ix.ebadgesdk.bean.ImageConfig;
import com.ix.ebadgesdk.bean.ImageData;
import com.ix.ebadgesdk.struct.NotifyData;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import no.nordicsemi.android.ble.BleManager;
import no.nordicsemi.android.ble.ConnectRequest;
import no.nordicsemi.android.ble.WriteRequest;
import no.nordicsemi.android.ble.callback.DataReceivedCallback;
import no.nordicsemi.android.ble.data.Data;

/**
 * 低功耗蓝牙管理器
 */
public class EBadgeBleManager extends BleManager<EBadgeBleManagerCallback> {
    private static final String TAG = "EBadgeBleManager";

    /**
     * Vendor service with the characteristic every command is written to and the characteristic
     * whose notifications carry the badge's replies.
     */
    private final static UUID
            EBD_UUID_SERVICE = UUID.fromString("0000a000-0000-1000-8000-00805f9b34fb"),
            EBD_UUID_COMMAND = UUID.fromString("0000a101-0000-1000-8000-00805f9b34fb"),
            EBD_UUID_NOTIFY  = UUID.fromString("0000a102-0000-1000-8000-00805f9b34fb");


    /**
     * Bluetooth SIG Battery Service (0x180F) and its Battery Level characteristic (0x2A19),
     * expanded onto the standard base UUID.
     */
    private final static UUID
            BATTERY_SERVICE                      = UUID.fromString("0000180F-0000-1000-8000-00805f9b34fb"),
            BATTERY_LEVEL_CHARACTERISTIC         = UUID.fromString("00002A19-0000-1000-8000-00805f9b34fb");

    /**
     * Bluetooth SIG Device Information Service (0x180A) and its Software Revision String
     * characteristic (0x2A26).
     */
    private final static UUID
            DEVICE_INFO_SERVICE                  = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb"),
            SOFTWARE_VERSION_CHARACTERISTIC      = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");

    /**
     * Fixed command frame, as hex, that clean() writes unchanged.
     */
    private final static String cleanData = "0500000021";

    /**
     * Filled in by isRequiredServiceSupported, and left null when the badge lacks that service or
     * characteristic. Only mCommandCharacteristic is cleared on disconnect, and the commands test
     * it as their readiness guard.
     */
    private BluetoothGattCharacteristic
            mCommandCharacteristic,
            mNotifyCharacteristic,
            mBatteryCharacteristic,
            mSoftwareVersionCharacteristic;

    /**
     * Holds the outcome of the latest isRequiredServiceSupported check.
     */
    private boolean mSupported;

    /**
     * Creates a new instance of the manager.
     *
     * @param context context used to initialize the BleManager.
     */
    public EBadgeBleManager(@NonNull Context context) {
        super(context);
    }

    @NonNull
    @Override
    protected BleManagerGattCallback getGattCallback() {
        // Returns the single callback instance that BleManager uses to run discovery and
        // initialization for this manager.
        return mGattCallback;
    }

    /**
     * BluetoothGatt callbacks for connection/disconnection, service discovery, receiving indication, etc.
     */
    private final BleManagerGattCallback mGattCallback = new BleManagerGattCallback() {
        @Override
        protected void initialize() {
            // Asks for a 512-byte MTU, though the badge may grant less. Later split() writes chunk
            // their data to whatever MTU was negotiated.
            requestMtu(512).enqueue();
            // The handler is attached before notifications are enabled, so the first notification
            // after enabling already has a receiver.
            setNotificationCallback(mNotifyCharacteristic).with(mNotifyCallback);
            enableNotifications(mNotifyCharacteristic).enqueue();
        }

        @Override
        public boolean isRequiredServiceSupported(@NonNull BluetoothGatt gatt) {
            // Each of the three services is looked up on its own. A missing battery or
            // device-information service only leaves its characteristic null.
            BluetoothGattService service = gatt.getService(EBD_UUID_SERVICE);
            if (service != null) {
                mCommandCharacteristic = service.getCharacteristic(EBD_UUID_COMMAND);
                mNotifyCharacteristic = service.getCharacteristic(EBD_UUID_NOTIFY);
            }

            BluetoothGattService batteryService = gatt.getService(BATTERY_SERVICE);
            if (batteryService != null) {
                mBatteryCharacteristic = batteryService.getCharacteristic(BATTERY_LEVEL_CHARACTERISTIC);
            }

            BluetoothGattService softwareService = gatt.getService(DEVICE_INFO_SERVICE);
            if (softwareService != null) {
                mSoftwareVersionCharacteristic = softwareService.getCharacteristic(SOFTWARE_VERSION_CHARACTERISTIC);
            }

            boolean writeRequest = false;
            if (mCommandCharacteristic != null) {
                final int rxProperties = mCommandCharacteristic.getProperties();
                // PROPERTY_WRITE is write-with-response, so a characteristic that offers only
                // write-without-response fails this test.
                writeRequest = (rxProperties & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0;
            }

            // Only the command characteristic decides support. The notify, battery and version
            // characteristics may still be null when this returns true.
            mSupported = mCommandCharacteristic != null && writeRequest;

            return mSupported;
        }

        @Override
        protected void onDeviceDisconnected() {
            // Clearing this one field is enough to make the guarded commands return early until
            // the next discovery. The other fields keep their old references until discovery
            // assigns them again.
            mCommandCharacteristic = null;
        }
    };

    /**
     * Handles each notification from the notify characteristic and forwards it to the callbacks
     * object.
     */
    private DataReceivedCallback mNotifyCallback = new DataReceivedCallback() {
        @Override
        public void onDataReceived(@NonNull BluetoothDevice device, @NonNull Data data) {
            Log.d(TAG, "onDataReceived: " + Utils.byteArrayToHexString(data.getValue()));
            NotifyData notifyData = new NotifyData();
            ByteBuffer byteBuffer = ByteBuffer.wrap(data.getValue());
            // Badge fields are little-endian, so the byte order is set before the buffer is handed
            // to NotifyData at offset 0.
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
            notifyData.setByteBuffer(byteBuffer, 0);

            // Listeners receive both the parsed struct and the original Data.
            callbacks.onNotificationDataReceive(device, notifyData, data);
        }
    };

    /**
     * 连接电子标签
     * @param address Tag mac address
     */
    public ConnectRequest titaniumConnect(String address) {
        // Only bonded devices are searched, so the badge must already be paired with the phone.
        // The address comparison is case-sensitive, so the given string must match getAddress
        // exactly, e.g. upper-case hex pairs separated by colons.
        Iterable<BluetoothDevice> devices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
        for(BluetoothDevice d : devices) {
            if(d.getAddress().equals(address)) {
                return connect(d);
            }
        }

        // When the address is not among the bonded devices, this throws NullPointerException
        // instead of returning, so callers must be ready to catch it.
        throw new NullPointerException("Bluetooth device not found: "+address);
    }

    /**
     * 向设备发送自定义数据
     * @param hexCmd Command Data
     */
    public void customCmd(String hexCmd) {
        if(mCommandCharacteristic == null) {
            return;
        }
        // The caller's hex is converted to bytes and written without any further wrapping here,
        // then split to the MTU.
        writeCharacteristic(mCommandCharacteristic, Utils.hexStringToByteArray(hexCmd))
                .split().enqueue();
    }

    public void clean() {
        if(mCommandCharacteristic == null) {
            return;
        }
        // The write is the trigger of a wait-for-notification request, so the queue holds later
        // requests until the badge notifies. The reply itself is not parsed here.
        waitForNotification(mNotifyCharacteristic)
                .trigger(
                        writeCharacteristic(mCommandCharacteristic, Utils.hexStringToByteArray(cleanData))
                                .split()
                )
                .enqueue();
    }

    /**
     * 获取设备电量
     */
    public void getDeviceBatteryLevel() {
        // A reply is reported only when it is exactly one byte, read as an unsigned value, e.g.
        // 0x64 gives 100. Replies of any other length produce no callback.
        readCharacteristic(mBatteryCharacteristic)
                .with(new DataReceivedCallback() {
                    @Override
                    public void onDataReceived(@NonNull BluetoothDevice device, @NonNull Data data) {
                        if (data.size() == 1) {
                            final int batteryLevel = data.getIntValue(Data.FORMAT_UINT8, 0);
                            log(Log.INFO, "Battery Level received: " + batteryLevel + "%");

                            if (callbacks != null) {
                                callbacks.onDeviceBatteryReceived(device, batteryLevel);
                            }
                        }
                    }
                })
                .enqueue();
    }

    public void getFirmwareVersion() {
        readCharacteristic(mSoftwareVersionCharacteristic)
                .with(new DataReceivedCallback() {
                    @Override
                    public void onDataReceived(@NonNull BluetoothDevice device, @NonNull Data data) {
                        // Decodes the whole value from offset 0 as text. A null result is not
                        // reported, but an empty string is.
                        final String swVersion = data.getStringValue(0);
                        log(Log.INFO, "Software Version received: " + swVersion);

                        if (callbacks !=null && swVersion != null) {
                            callbacks.onDeviceFirmwareVersionReceived(device, swVersion);
                        }
                    }
                })
                .enqueue();
    }

    /**
     * 获取电子标签可用容量
     */
    public void getAvailableSpaceInBytes() {
        // The query frame comes from CmdController, and the answer is the notification this write
        // triggers. For example, reply bytes 6–9 of 00 10 00 00 read as 0x1000, which is 4096
        // bytes.
        byte[] getFreeflash = CmdController.getFreeflash();
        waitForNotification(mNotifyCharacteristic)
                .trigger(writeCharacteristic(mCommandCharacteristic, getFreeflash))
                .with(new DataReceivedCallback() {
                    @Override
                    public void onDataReceived(@NonNull BluetoothDevice device, @NonNull Data data) {
                        // The free-space field is a little-endian uint32 starting at byte 6;
                        // values above Integer.MAX_VALUE would not fit the int returned here.
                        // A reply too short to hold it gives null and is not reported.
                        Integer size = data.getIntValue(Data.FORMAT_UINT32, 6);
                        Log.d(TAG, "Size:" + size);
                        if (callbacks !=null && size != null) {
                            callbacks.onDeviceAvailableSpaceInBytesReceived(device, size);
                        }
                    }
                })
                .enqueue();

    }

    @Override
    public void log(int priority, @NonNull String message) {
        super.log(priority, message);
        // Every log line from the library is also passed to the callbacks object, which must
        // therefore be set before anything logs.
        callbacks.log(priority, message);
    }

    /**
     * 发送图片数据
     * @param imageData The Image Data
     */
    public void sendImageBuffer(ImageData imageData) {
        if(mCommandCharacteristic == null) {
            return;
        }
        byte[] writeData = CmdController.addFlashImage(imageData);
        WriteRequest request = writeCharacteristic(mCommandCharacteristic, writeData).split();
        // The split write runs inside an atomic request queue, so no other queued request runs in
        // the middle of it.
        beginAtomicRequestQueue().add(request)
                .enqueue();
    }


    /**
     * 设置页面参数
     * @param pageId The Page
     * @param configs  image configs
     */
    public void setImageConfig(@IntRange(from = 0, to = 2) int pageId, @IntRange(from = 0, to = 1) int background, Date expiredTime, int timeout, @Size(min = 1) List<ImageConfig> configs) {
        // The range and size annotations on the parameters are lint hints only. No value is
        // checked here before it reaches CmdController.addPage.
        if(mCommandCharacteristic == null) {
            return;
        }

        byte[] writeData = CmdController.addPage(pageId, background, expiredTime, timeout, configs);

        writeCharacteristic(mCommandCharacteristic, writeData)
                .split().enqueue();
    }

    /**
     * 设置小牌id
     * @param id  NFC id ， only 4 bytes ,  7bytes or 10 bytes
     */
    public void setNFCId(byte[] id, Date startTime, Date endTime) {
        if(mCommandCharacteristic == null) {
            return;
        }

        int idSize = id.length;
        // Only 4, 7 and 10 bytes are accepted, so a 6-byte id, for example, throws before anything
        // is written. The readiness check runs first, so with no command characteristic even a bad
        // id returns silently.
        if(idSize != 4 && idSize != 7 && idSize != 10) {
            throw new IllegalArgumentException("id length must be 4, 7 or 10");
        }
        byte[] writeData = CmdController.setNFCId(id, startTime, endTime);

        writeCharacteristic(mCommandCharacteristic, writeData)
                .split().enqueue();
    }

    /**
     * 设置NFC标签NDEF参数
     * @param text  at most 100 bytes
     * @param language  IANA language code, at most 2 bytes
     */
    public void setNDEF(String text, Date startTime, Date endTime, int encode, String language) {
        if(mCommandCharacteristic == null) {
            return;
        }

        // The limit counts bytes in the default charset, UTF-8 on Android, not characters. For
        // example, 40 Chinese characters make 120 bytes and are rejected.
        int len = text.getBytes().length;
        if(len > 100) {
            throw new IllegalArgumentException("Max data length 100 bytes.");
        }

        // Two-byte codes such as "en" pass, while a three-letter code throws.
        if (language.getBytes().length > 2) {
            throw new IllegalArgumentException("Please input iana language code. for example: en, zh...");
        }
        byte[] cmd = CmdController.setNDEF(text, startTime, endTime, encode, language);

        writeCharacteristic(mCommandCharacteristic, cmd)
                .split().enqueue();

    }

    /**
     * 设备时间校准命令，设置设备当前时间
     */
    public void setDeviceTime(Date systemTime) {
        if(mCommandCharacteristic == null) {
            return;
        }

        byte[] writeData = CmdController.setDeviceTime(systemTime);

        writeCharacteristic(mCommandCharacteristic, writeData)
                .split().enqueue();
    }

    /**
     * 删除 flash 中的图片, support multiple delete.
     * @param imageIds  image id array
     */
    public void deleteImage(int[] imageIds) {
        if(mCommandCharacteristic == null) {
            return;
        }

        // The whole id array is handed over in one call and sent as a single write.
        byte[] writeData = CmdController.deleteImage(imageIds);

        writeCharacteristic(mCommandCharacteristic, writeData)
                .split().enqueue();
    }

    public void setAccount(byte[] accountId) {
        if(mCommandCharacteristic == null) {
            return;
        }

        byte[] writeData = CmdController.setAccount(accountId);

        writeCharacteristic(mCommandCharacteristic, writeData)
                .split().enqueue();
    }

    public void getAccount() {
        if(mCommandCharacteristic == null) {
            return;
        }

        byte[] cmd = CmdController.getAccount();
        // Once the badge replies to this write, everything from byte 6 on is taken as the account
        // id.
        waitForNotification(mNotifyCharacteristic)
                .trigger(
                        writeCharacteristic(mCommandCharacteristic, cmd)

                )
                .with(new DataReceivedCallback() {
                    @Override
                    public void onDataReceived(@NonNull BluetoothDevice device, @NonNull Data data) {
                        byte[] dataValue = data.getValue();
                        if(dataValue != null) {
                            Log.d(TAG, "getAccount Result: " + Utils.byteArrayToHexString(dataValue));
                            // For example, a 10-byte reply yields a 4-byte id, and a reply of
                            // exactly 6 bytes yields an empty id.
                            byte[] accountId = Arrays.copyOfRange(dataValue, 6, dataValue.length);
                            Log.d(TAG, "getAccount Id: " + Utils.byteArrayToHexString(accountId));
                            if (callbacks != null) {
                                callbacks.onDeviceAccountIdReceived(device, accountId);
                            }
                        }
                    }
                })
                .enqueue();
    }

    /**
     * 保持配对命令配置
     */
    public void setRemoveLinkKey(boolean removeLinkkey) {
        if(mCommandCharacteristic == null) {
            return;
        }

        // The boolean is passed to CmdController.setKeepLinkKey unchanged.
        byte[] writeData = CmdController.setKeepLinkKey(removeLinkkey);

        writeCharacteristic(mCommandCharacteristic, writeData)
                .split().enqueue();
    }

    /**
     * 获取保持配对命令配置
     */
    public void getRemoveLinkKeyStatus() {
        if(mCommandCharacteristic == null) {
            return;
        }

        byte[] cmd = CmdController.getKeepLinkKey();
        waitForNotification(mNotifyCharacteristic)
                .trigger(
                        writeCharacteristic(mCommandCharacteristic, cmd)
                )
                .with(new DataReceivedCallback() {
                    @Override
                    public void onDataReceived(@NonNull BluetoothDevice device, @NonNull Data data) {
                        byte[] dataValue = data.getValue();
                        if(dataValue != null) {
                            Log.d(TAG, "get RemoveLinkKey Result: " + Utils.byteArrayToHexString(dataValue));
                            // Byte 5 holds a status. Only 0 leads to a callback, and any other
                            // status is logged and dropped.
                            int resultStatus = data.getIntValue(Data.FORMAT_UINT8, 5);
                            Log.d(TAG, "get RemoveLinkKey ResultStatus: " + resultStatus);
                            if(resultStatus == 0) {
                                int keeplinkKeyInt = data.getIntValue(Data.FORMAT_UINT8, 6);
                                // Only 0x01 gives true. Any other byte, e.g. 0x00 or 0x02, gives
                                // false.
                                boolean isRemoveKey = keeplinkKeyInt == 0x01;
                                Log.d(TAG, "get RemoveLinkKey Int: " + keeplinkKeyInt);
                                if(callbacks != null) {
                                    callbacks.onDeviceKeepLinkKeyStatusReceived(device, isRemoveKey);
                                }
                            }

                        }
                    }
                })
                .enqueue();
    }

    /**
     * 刷新页面
     * @param pageId
     */
    public void refresh(int pageId) {
        if(mCommandCharacteristic == null) {
            return;
        }

        byte[] data = CmdController.refresh(pageId);
        // As in clean(), the queue waits for the notification that this write triggers before
        // moving on, and the reply is not parsed here.
        waitForNotification(mNotifyCharacteristic)
                .trigger(
                        writeCharacteristic(mCommandCharacteristic, data).split()
                )
                .enqueue();
    }

}
