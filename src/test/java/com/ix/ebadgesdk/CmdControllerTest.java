/*
 * Checks the exact bytes that CmdController builds for each command, compared as upper-case hex.
 * Every command starts with a 4-byte little-endian length, which counts the whole command
 * including itself, followed by a one-byte code. The packed structs that follow fill bits from the
 * lowest bit of each byte upward.
 */
package com.ix.ebadgesdk;

import static org.junit.Assert.assertEquals;

import com.ix.ebadgesdk.bean.ImageData;

import org.junit.Test;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class CmdControllerTest {

    // 2020-01-01 00:00:00 and 2020-12-31 23:59:59 packed as year 6, month 4, day 5, hour 5,
    // min 6 and sec 6 bits.
    private static final Date START = new GregorianCalendar(2020, Calendar.JANUARY, 1).getTime();
    private static final Date END = new GregorianCalendar(2020, Calendar.DECEMBER, 31, 23, 59, 59).getTime();
    /**
     * 2020 is year 20 and day 1 sits 10 bits up, so START is 20 + 1024 = 1044 = 0x414, stored
     * little-endian as 14 04 00 00.
     */
    private static final String START_BYTES = "14040000";
    /**
     * Year 20, month 11, day 31, hour 23, min 59 and sec 59 give 0xEFBBFED4, and the little-endian
     * order reverses its bytes.
     */
    private static final String END_BYTES = "D4FEBBEF";

    private static String hex(byte[] bytes) {
        return Utils.byteArrayToHexString(bytes);
    }

    @Test
    public void addFlashImagePacksFourBitPixelsAndPadsToFourBytes() {
        ImageData image = new ImageData();
        image.id = 2;
        image.width = 3;
        image.height = 2;
        // Packing keeps each gray byte's high nibble, two pixels per byte with the first pixel in
        // the high half, so 0x12 and 0x34 become 0x13. dataLen 0x10 counts the 10-byte ScreenObj
        // as well, and 5 + 3 + 16 gives the command length 0x18.
        image.data = new byte[]{0x12, 0x34, 0x56, 0x78, (byte) 0x9A, (byte) 0xBC};

        // 10 struct bytes and 3 packed bytes are padded to 16.
        assertEquals("1800000014" + "010000" + "10000000" + "02" + "01" + "0300" + "0200" + "13579B" + "000000",
                hex(CmdController.addFlashImage(image)));
    }

    @Test
    public void addFlashImageTestSendsTheBatteryIcon() {
        String bytes = hex(CmdController.addFlashImageTest());

        // 242 gray bytes pack into 121, and one zero byte pads the 10 struct bytes and the image.
        assertEquals(2 * 140, bytes.length());
        // The icon is 11 by 22 (0x0B, 0x16). dataLen 0x84 = 132 = 10 + 121 + 1, and adding the
        // 5-byte header and the 3-byte SetImage gives 0x8C = 140.
        assertEquals("8C00000014" + "010000" + "84000000" + "01" + "01" + "0B00" + "1600" + "000B",
                bytes.substring(0, 2 * 20));
        assertEquals("00", bytes.substring(bytes.length() - 2));
    }

    /**
     * In 100100, bkg 0 takes the low nibble of the first byte and numberOfImg 1 the high one. In
     * 0164800C, the three bytes after image id 1 read as 0x0C8064: its low 12 bits give x 100, the
     * next 11 give y 200 and the top bit gives invert 0.
     */
    @Test
    public void addPageTestLaysOutHeaderTimeAndImage() {
        // Page 1, background 0 and one image; 2019-10-10 11:12:13 with the month from 0; image 1
        // at x 100, y 200.
        assertEquals("1000000015" + "100100" + "53AAC534" + "0164800C", hex(CmdController.addPageTest()));
    }

    @Test
    public void shortCommandsCarryLengthCodeAndArgument() {
        // The length is 5 header bytes plus the arguments, so a command with no argument is 5, one
        // flag or page id makes 6, and deleteImage's two ids make 7.
        assertEquals("060000000601", hex(CmdController.refreshTest()));
        assertEquals("0500000013", hex(CmdController.getFreeflash()));
        assertEquals("07000000220304", hex(CmdController.deleteImage(new int[]{3, 4})));
        assertEquals("0800000016010203", hex(CmdController.setAccount(new byte[]{1, 2, 3})));
        assertEquals("0500000017", hex(CmdController.getAccount()));
        assertEquals("060000001801", hex(CmdController.setKeepLinkKey(true)));
        assertEquals("0500000019", hex(CmdController.getKeepLinkKey()));
    }

    @Test
    public void timedCommandsPackTheirDates() {
        // 0x11 = 17 is the header, two times and the 4-byte id. In setNDEF the times are followed
        // by the argument 1, then the language "en" and then the text "hi" as ASCII, 18 bytes in
        // all.
        assertEquals("1100000004" + START_BYTES + END_BYTES + "01020304",
                hex(CmdController.setNFCId(new byte[]{1, 2, 3, 4}, START, END)));
        // A missing start time is sent as zeros.
        assertEquals("1200000007" + "00000000" + END_BYTES + "01" + "656E" + "6869",
                hex(CmdController.setNDEF("hi", null, END, 1, "en")));
        // Only the header and one packed time; these are the same date bytes that addPageTest
        // expects.
        assertEquals("0900000005" + "53AAC534",
                hex(CmdController.setDeviceTime(new GregorianCalendar(2019, Calendar.OCTOBER, 10, 11, 12, 13).getTime())));
    }
}
