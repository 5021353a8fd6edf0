/*
 * Drives EBadgeBleManager against a BadgeStub under Robolectric and checks what reaches the
 * callback. The callback files connection events and decoded values in events, the code, status
 * and length of each notification in replies, and log messages in logs. Each test compares these
 * lists after run() has let the main looper deliver the writes and the badge's answers. connect()
 * builds a badge with battery 87, firmware "1.2.3" and 4096 bytes of flash, so most tests start
 * from a ready manager. Tests that clear events afterwards drop the connected and ready entries.
 * Connecting itself adds no replies.
 */
package com.ix.ebadgesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.os.Looper;
import android.support.annotation.NonNull;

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
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import no.nordicsemi.android.ble.data.Data;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BadgeStub.Gatt.class)
public class EBadgeBleManagerTest {
    /**
     * Must equal the address the BadgeStub is built with, since that is the only device made
     * bonded.
     */
    private static final String MAC = "12:34:56:78:9A:BC";

    /** Every event the manager reports but replies and log lines, one line each. */
    private final List<String> events = new ArrayList<>();
    /**
     * A reply without payload is 6 bytes (4 for length, 1 for code, 1 for status), and the
     * free-flash reply adds a 4-byte count, giving length 10.
     */
    private final List<String> replies = new ArrayList<>();
    private final List<String> logs = new ArrayList<>();

    private final EBadgeBleManagerCallback callback = new EBadgeBleManagerCallback() {
        @Override
        public void onDeviceConnected(@NonNull BluetoothDevice device) {
            events.add("connected");
        }

        @Override
        public void onDeviceReady(@NonNull BluetoothDevice device) {
            events.add("ready");
        }

        @Override
        public void onDeviceNotSupported(@NonNull BluetoothDevice device) {
            events.add("not supported");
        }

        @Override
        public void onNotificationDataReceive(@NonNull BluetoothDevice device, @NonNull NotifyData data, @NonNull Data srcData) {
            super.onNotificationDataReceive(device, data, srcData);
            replies.add(String.format("%02X status %d length %d", data.cmd.get(), data.status.get(), data.packageLen.get()));
        }

        @Override
        public void log(int priority, @NonNull String message) {
            logs.add(message);
        }

        @Override
        public void onDeviceBatteryReceived(@NonNull BluetoothDevice device, int value) {
            events.add("battery " + value);
        }

        @Override
        public void onDeviceFirmwareVersionReceived(@NonNull BluetoothDevice device, @NonNull String version) {
            events.add("version " + version);
        }

        @Override
        public void onDeviceAvailableSpaceInBytesReceived(@NonNull BluetoothDevice device, int value) {
            events.add("free " + value);
        }

        @Override
        public void onDeviceAccountIdReceived(@NonNull BluetoothDevice device, byte[] accountId) {
            // Hex keeps the account comparable as text, so bytes {1, 2, 3} become "account
            // 010203".
            events.add("account " + Utils.byteArrayToHexString(accountId));
        }

        @Override
        public void onDeviceKeepLinkKeyStatusReceived(@NonNull BluetoothDevice device, boolean keepLinkKey) {
            events.add("link key " + keepLinkKey);
        }
    };

    /**
     * The badge is built before the manager so that bonding and the gatt interceptor are in place
     * when the connection starts; badgeService false leaves out service 0000a000.
     */
    private EBadgeBleManager connect(boolean badgeService) {
        new BadgeStub(MAC, 87, "1.2.3", 4096, badgeService);
        EBadgeBleManager manager = new EBadgeBleManager(RuntimeEnvironment.getApplication());
        manager.setGattCallbacks(callback);
        manager.titaniumConnect(MAC).enqueue();
        run();
        return manager;
    }

    private void run() {
        // Advances the paused main looper by five seconds so that queued requests, the badge's
        // posted notifications and the callbacks all run before the asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    @Test
    public void connectsToABondedBadgeAndForwardsLogLines() {
        connect(true);

        assertEquals(List.of("connected", "ready"), events);
        // Checks only that the manager forwarded at least one log line through log() while
        // connecting.
        assertFalse(logs.isEmpty());
    }

    @Test
    public void anAddressThatIsNotBondedThrows() {
        new BadgeStub(MAC, 87, "1.2.3", 4096, true);
        EBadgeBleManager manager = new EBadgeBleManager(RuntimeEnvironment.getApplication());
        manager.setGattCallbacks(callback);

        // The lambda catches the exception that titaniumConnect throws at once for an address that
        // is not bonded, before any enqueue.
        assertThrows(NullPointerException.class, () -> manager.titaniumConnect("12:34:56:78:9A:BD"));
    }

    @Test
    public void aDeviceWithoutTheBadgeServiceIsNotSupported() {
        connect(false);

        // Without service 0000a000 the manager reports not supported and never reaches ready.
        assertTrue(events.contains("not supported"));
        assertFalse(events.contains("ready"));
    }

    @Test
    public void batteryAndFirmwareVersionAreRead() {
        EBadgeBleManager manager = connect(true);
        events.clear();

        // Both reads are queued before a single run(), and the expected list shows they are
        // answered in call order.
        manager.getDeviceBatteryLevel();
        manager.getFirmwareVersion();
        run();

        assertEquals(List.of("battery 87", "version 1.2.3"), events);
        // The manager also logs the battery value it passes to onDeviceBatteryReceived.
        assertTrue(logs.contains("Battery Level received: 87%"));
    }

    @Test
    public void freeSpaceFollowsStoredAndDeletedImages() {
        EBadgeBleManager manager = connect(true);
        events.clear();
        ImageData image = new ImageData();
        image.id = 5;
        image.width = 40;
        image.height = 40;
        // 1600 zero gray bytes, which pack to 800 bytes at two pixels per byte.
        image.data = new byte[40 * 40];

        manager.getAvailableSpaceInBytes();
        run();
        // 800 packed bytes and more do not fit one packet of the 512-byte MTU: the badge joins them.
        manager.sendImageBuffer(image);
        manager.getAvailableSpaceInBytes();
        run();
        // The second reading is 812 bytes lower, and deleting id 5 brings the third back to the
        // full 4096; replies show 14 and 22 between the 13 reads.
        manager.deleteImage(new int[]{5});
        manager.getAvailableSpaceInBytes();
        run();

        // The image takes its 10-byte ScreenObj, 801 packed bytes and 1 byte of padding.
        assertEquals(List.of("free 4096", "free 3284", "free 4096"), events);
        assertEquals(List.of("13 status 0 length 10", "14 status 0 length 6", "13 status 0 length 10",
                "22 status 0 length 6", "13 status 0 length 10"), replies);
    }

    @Test
    public void aPageRefreshesOnlyOnceItIsSet() {
        EBadgeBleManager manager = connect(true);
        ImageConfig config = new ImageConfig();
        config.imageId = 5;
        config.x = 10;
        config.y = 20;

        // Page 1 is not stored yet, so this refresh gets status 1.
        manager.refresh(1);
        run();
        // The badge keeps page 1 and answers 15 with status 0, so the refresh(1) that follows gets
        // status 0.
        manager.setImageConfig(1, 0, new Date(), 30, List.of(config));
        run();
        manager.refresh(1);
        run();

        assertEquals(List.of("06 status 1 length 6", "15 status 0 length 6", "06 status 0 length 6"), replies);
    }

    @Test
    public void accountAndLinkKeyFlagAreReadBack() {
        EBadgeBleManager manager = connect(true);
        events.clear();

        manager.setAccount(new byte[]{1, 2, 3});
        run();
        manager.getAccount();
        run();
        manager.setRemoveLinkKey(true);
        run();
        manager.getRemoveLinkKeyStatus();
        run();

        // Only the two reads add events: 1, 2, 3 come back as set, and setRemoveLinkKey(true)
        // makes the flag read back as true. The two writes show up only in replies.
        assertEquals(List.of("account 010203", "link key true"), events);
    }

    @Test
    public void nfcTimeCleanAndRawCommandsReachTheBadge() {
        EBadgeBleManager manager = connect(true);
        Date now = new Date();

        manager.setNFCId(new byte[]{1, 2, 3, 4}, now, now);
        manager.setNDEF("hello", now, now, 1, "en");
        manager.setDeviceTime(now);
        // The four commands are queued before one run(), and their replies 04, 07, 05 and 21
        // arrive in that order.
        manager.clean();
        run();
        // The hex string is sent as raw bytes: length 5 and code 0x13, the free-flash read, so its
        // reply is 10 bytes long.
        manager.customCmd("0500000013");
        run();

        assertEquals(List.of("04 status 0 length 6", "07 status 0 length 6", "05 status 0 length 6",
                "21 status 0 length 6", "13 status 0 length 10"), replies);
    }

    @Test
    public void nfcArgumentsOutOfRangeThrow() {
        EBadgeBleManager manager = connect(true);
        Date now = new Date();

        // These are rejected as the call is made, before anything is queued: a 5-byte id, 101
        // characters of text and a 3-letter language. The previous test passes 4 bytes, "hello"
        // and "en".
        assertThrows(IllegalArgumentException.class, () -> manager.setNFCId(new byte[5], now, now));
        assertThrows(IllegalArgumentException.class, () -> manager.setNDEF("x".repeat(101), now, now, 1, "en"));
        assertThrows(IllegalArgumentException.class, () -> manager.setNDEF("hello", now, now, 1, "eng"));
    }

    @Test
    public void commandsDoNothingAfterDisconnect() {
        EBadgeBleManager manager = connect(true);
        // The disconnect request is queued and run before the commands below.
        manager.disconnect().enqueue();
        run();

        // Not even the id's length is checked any more.
        manager.setNFCId(new byte[5], new Date(), new Date());
        manager.setAccount(new byte[]{1});
        manager.getAccount();
        manager.refresh(1);
        manager.clean();
        manager.customCmd("0500000013");
        run();

        // Connecting sends no commands, so replies is empty before these calls and any entry could
        // only come from them.
        assertEquals(List.of(), replies);
    }
}
