/*
 * Empty listener for EBadgeBleManager: it gives every BleManagerCallbacks method an empty body and
 * adds hooks for the badge replies and the log lines the manager forwards. A subclass therefore
 * overrides only the events it needs. The manager calls these hooks from its notification and read
 * handlers.
 */
package com.ix.ebadgesdk;

import android.bluetooth.BluetoothDevice;
import android.support.annotation.CallSuper;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;

import com.ix.ebadgesdk.struct.NotifyData;

import no.nordicsemi.android.ble.BleManagerCallbacks;
import no.nordicsemi.android.ble.data.Data;

public class EBadgeBleManagerCallback implements BleManagerCallbacks {

    @Override
    public void onError(@NonNull BluetoothDevice device, @NonNull String message, int errorCode) {

    }

    @Override
    public void onDeviceConnecting(@NonNull BluetoothDevice device) {

    }

    @Override
    public void onDeviceConnected(@NonNull BluetoothDevice device) {

    }

    @Override
    public void onDeviceDisconnecting(@NonNull BluetoothDevice device) {

    }

    @Override
    public void onDeviceDisconnected(@NonNull BluetoothDevice device) {

    }

    @Override
    public void onLinkLossOccurred(@NonNull BluetoothDevice device) {

    }

    @Override
    public void onServicesDiscovered(@NonNull BluetoothDevice device, boolean optionalServicesFound) {

    }

    @Override
    public void onDeviceReady(@NonNull BluetoothDevice device) {

    }

    @Override
    public void onBondingRequired(@NonNull BluetoothDevice device) {

    }

    @Override
    public void onBonded(@NonNull BluetoothDevice device) {

    }

    @Override
    public void onBondingFailed(@NonNull BluetoothDevice device) {

    }

    @CallSuper
    public void onNotificationDataReceive(@NonNull BluetoothDevice device, @NonNull NotifyData data, @NonNull Data srcData) {

    }

    @Override
    public void onDeviceNotSupported(@NonNull BluetoothDevice device) {

    }

    public void log(int priority, @NonNull String message) {

    }

    /**
     * The value is the single battery byte read as unsigned, and the manager does not enforce the
     * 0–100 range.
     */
    public void onDeviceBatteryReceived(@NonNull BluetoothDevice device,
                                             @IntRange(from = 0L, to = 100L) int value) {

    }

    public void onDeviceFirmwareVersionReceived(@NonNull BluetoothDevice device,
                                                          @NonNull String version) {

    }

    /**
     * The free space is read as a uint32 starting at byte 6 of the reply.
     */
    public void onDeviceAvailableSpaceInBytesReceived(@NonNull BluetoothDevice device, int value) {

    }

    public void onDeviceAccountIdReceived(@NonNull BluetoothDevice device, byte[] accountId) {

    }

    /**
     * Receives true only when the reply had status 0 and byte 6 equal to 0x01.
     */
    public void onDeviceKeepLinkKeyStatusReceived(@NonNull BluetoothDevice device, boolean keepLinkKey) {

    }
}
