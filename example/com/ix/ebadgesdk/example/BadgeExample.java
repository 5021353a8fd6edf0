/*
 * Builds a simulated badge, connects an EBadgeBleManager to it, sends a dithered gray ramp as
 * image 1, places it on page 0, refreshes that page, and reads battery, firmware and free flash,
 * printing each callback. Every manager call only queues work. The idle() after each step runs the
 * main looper so that the writes go out and the badge's posted notifications come back before the
 * next step starts. The callback is set before connecting so that the connected and ready events
 * are seen too.
 */
package com.ix.ebadgesdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.ix.ebadgesdk.EBadgeBleManager;
import com.ix.ebadgesdk.EBadgeBleManagerCallback;
import com.ix.ebadgesdk.bean.ImageConfig;
import com.ix.ebadgesdk.bean.ImageData;
import com.ix.ebadgesdk.stub.BadgeStub;
import com.ix.ebadgesdk.struct.NotifyData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.List;

import no.nordicsemi.android.ble.data.Data;

/**
 * An app's part: connect, send an image, show it on a page, read battery, version and free space.
 * It runs under Robolectric against the badge stand-in (not one of the tests):
 * {@code mvn -B -q test -Dtest=BadgeExample}
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BadgeStub.Gatt.class)
public class BadgeExample {
    /**
     * Must be the address given to BadgeStub, because only that device is made bonded and gets the
     * gatt interceptor; EBadgeBleManagerTest shows that another address makes titaniumConnect
     * throw NullPointerException.
     */
    private static final String MAC = "12:34:56:78:9A:BC";

    @Test
    public void run() {
        // Battery 76 percent, firmware "2.0.1", 65536 bytes of image flash and the badge service
        // present. The constructor registers itself with the Bluetooth shadows, so the object
        // needs no variable.
        new BadgeStub(MAC, 76, "2.0.1", 65536, true);

        EBadgeBleManager manager = new EBadgeBleManager(RuntimeEnvironment.getApplication());
        manager.setGattCallbacks(new EBadgeBleManagerCallback() {
            @Override
            public void onDeviceConnected(@NonNull BluetoothDevice device) {
                System.out.println("connected to " + device.getAddress());
            }

            @Override
            public void onDeviceReady(@NonNull BluetoothDevice device) {
                System.out.println("ready");
            }

            @Override
            public void onNotificationDataReceive(@NonNull BluetoothDevice device, @NonNull NotifyData data, @NonNull Data srcData) {
                super.onNotificationDataReceive(device, data, srcData);
                // cmd is printed as two hex digits, so the free-flash reply shows as 13; the badge
                // answers status 1 for a code it does not know or for refreshing a page it has not
                // stored.
                System.out.printf("reply to command %02X: status %d%n", data.cmd.get(), data.status.get());
            }

            @Override
            public void onDeviceBatteryReceived(@NonNull BluetoothDevice device, int value) {
                System.out.println("battery: " + value + "%");
            }

            @Override
            public void onDeviceFirmwareVersionReceived(@NonNull BluetoothDevice device, @NonNull String version) {
                System.out.println("firmware: " + version);
            }

            @Override
            public void onDeviceAvailableSpaceInBytesReceived(@NonNull BluetoothDevice device, int value) {
                System.out.println("free flash: " + value + " bytes");
            }
        });
        // titaniumConnect returns a request that does nothing until enqueue(), and the connected
        // and ready callbacks fire only once idle() runs the looper.
        manager.titaniumConnect(MAC).enqueue();
        idle();

        // A left-to-right gray ramp, dithered to the badge's 16 levels.
        Bitmap bitmap = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 32; y++) {
                // 4 * x runs from 0 in column 0 to 252 in column 63, so the 64 columns span almost
                // the whole gray range before dithering.
                bitmap.setPixel(x, y, Color.rgb(4 * x, 4 * x, 4 * x));
            }
        }
        // true dithers to multiples of 16 capped at 240, as ImageDataTest shows, so neighbouring
        // pixels mix two levels to keep the ramp's tone.
        manager.sendImageBuffer(ImageData.createFromBitmap(1, bitmap, true));
        idle();

        ImageConfig config = new ImageConfig();
        // Must match the id sent by sendImageBuffer above; x 16 and y 8 are where the image is
        // placed on the page.
        config.imageId = 1;
        config.x = 16;
        config.y = 8;
        // Page 0, the same page that refresh(0) names below; a refresh of a page the badge has not
        // stored gets status 1.
        manager.setImageConfig(0, 0, null, 0, List.of(config));
        idle();
        manager.refresh(0);
        idle();

        // The three reads are queued together and answered in call order by the one idle() below,
        // through the battery, firmware and free-space callbacks.
        manager.getDeviceBatteryLevel();
        manager.getFirmwareVersion();
        manager.getAvailableSpaceInBytes();
        idle();
    }

    /** Lets the main looper run the manager's queue and the badge's replies. */
    private static void idle() {
        // idleFor advances the paused main looper's clock by five seconds and runs every task that
        // falls due, including the notifications the badge posts after each write.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }
}
