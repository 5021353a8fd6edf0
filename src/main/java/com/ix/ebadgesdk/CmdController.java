/*
 * Builds the byte packets for commands sent to an e-paper badge. Each public static method fills
 * struct objects, starting with a CmdHeader and followed by a payload such as ScreenObj,
 * PageHeaderInfo or PaperExpiredTime. It copies each struct's byte buffer into an array and joins
 * the arrays with ByteBuffer into one packet. Every packet begins with a CmdHeader that holds a
 * package length and one command code from the constants. Dates are split by Calendar into a year
 * offset from 2000, month, day, hour, minute and second. The class keeps no mutable state, so the
 * builders can be called in any order.
 */
package com.ix.ebadgesdk;

import com.ix.ebadgesdk.bean.ImageConfig;
import com.ix.ebadgesdk.bean.ImageData;
import com.ix.ebadgesdk.struct.CmdHeader;
import com.ix.ebadgesdk.struct.PageHeaderInfo;
import com.ix.ebadgesdk.struct.PageImageObj;
import com.ix.ebadgesdk.struct.PaperExpiredTime;
import com.ix.ebadgesdk.struct.ScreenObj;
import com.ix.ebadgesdk.struct.SetImage;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 命令封装类,实现命令封装为byte字符串
 */
public class CmdController {
    private static final String batteryIcon = "0009EDE90000009EDE90005AACDDDCAA5DEFEEEEEEEDDCAAAAAAACDEB0000000BDEB0000000BEDC7777777CDDDBBBBBBBDDEB0000000BDEB0000000BEDC7777777CDDDBBBBBBBDDEB0000000BDEB0000000BEDC7777777CDDDBBBBBBBDDEB0000000BDEB0000000BDDC6666666CDDEEEEEEEEED6CCCCCCCCC6";
    private static final String batteryIconV2 = "000bfdfb000000bfffb0006bbdfffdbb4ffffffffffffdbbbbbbbdffd0000000dffd0000000dffd9999999dfffdddddddfffd0000000dffd0000000dffd9999999dfffdddddddfffd0000000dffd0000000dffd9999999dfffdddddddfffd0000000dffd0000000dffd6666666dffffffffffff6ddddddddd6";
    /**
     * Hex text that addFlashImageTest turns into bytes; convert4Bit treats each byte as one 8-bit
     * sample and keeps only its high nibble.
     */
    private static final String battery8Bit = "000000b6ffdbffb6000000000000b6ffffffb60000006db7b6dbffffffdbb6b749ffffffffffffffffffffffffdbb7b7b7b7b7b7b7dbffffdb00000000000000dbffffdb00000000000000dbffffdb92929292929292dbffffffdbdbdbdbdbdbdbffffffdb00000000000000dbffffdb00000000000000dbffffdb92929292929292dbffffffdbdbdbdbdbdbdbffffffdb00000000000000dbffffdb00000000000000dbffffdb92929292929292dbffffffdbdbdbdbdbdbdbffffffdb00000000000000dbffffdb00000000000000dbffffdb6e6e6e6e6e6e6edbffffffffffffffffffffffff6edbdbdbdbdbdbdbdbdb6e";

    /**
     * One-byte command codes written into CmdHeader.cmd; each builder below uses exactly one of
     * them, which tells the device how to read the payload that follows.
     */
    private static final byte EPAPER_ADD_FLASH_IMAGE_CMD = 0x0014;
    private static final byte EPAPER_ADD_PAGE_CMD = 0x0015;
    private static final byte EPAPER_REFRESH_CMD = 0x0006;
    private static final byte EPAPER_GET_FREE_FLASH_CMD = 0x0013;
    private static final byte EPAPER_NFC_UID_CMD = 0x0004;
    private static final byte EPAPER_NFC_NDEF_CMD = 0x0007;
    private static final byte EPAPER_SET_ACCOUNT_CMD = 0x0016;
    private static final byte EPAPER_GET_ACCOUNT_CMD = 0x0017;
    private static final byte EPAPER_SET_REMOVE_LINKKEY_CMD = 0x0018;
    private static final byte EPAPER_GET_REMOVE_LINKKEY_CMD = 0x0019;
    private static final byte EPAPER_ERASE_IMAGE_CMD = 0x0022;
    private static final byte EPAPER_SYSTEM_TIME_CMD = 0x0005;

    /**
     * 创建存储图片bit流
     *
     * @param imageData 图片数据
     * @return 图片bit流
     */
    public static byte[] addFlashImage(ImageData imageData) {
        // bitmode is fixed at 1 and encode at 0 because the pixel data is always packed by
        // convert4Bit before it is sent.
        ScreenObj screenObj = new ScreenObj();
        screenObj.imageId.set(imageData.id);
        screenObj.bitmode.set(1L);
        screenObj.encode.set(0L);
        screenObj.widthOrScale.set(imageData.width);
        screenObj.heightOrBorder.set(imageData.height);
        screenObj.img = convert4Bit(imageData.data);

        // 页尾补0,按4字节对齐
        int screenObjSizeImg = screenObj.size() + screenObj.img.length;
        // Pads only when the screen object plus image is not already 4-byte aligned. Example: a
        // total of 13 gets 4 - 13 % 4 = 3 zero bytes, giving 16, while a total of 16 gets none.
        if (screenObjSizeImg % 4 != 0) {
            byte[] zeroImg = new byte[4 - screenObjSizeImg % 4];
            byte[] img = new byte[screenObj.img.length + zeroImg.length];
            System.arraycopy(screenObj.img, 0, img, 0, screenObj.img.length);
            System.arraycopy(zeroImg, 0, img, screenObj.img.length, zeroImg.length);
            screenObj.img = img;

        }

        // This must be set after padding so that dataLen counts the padded image, and before the
        // screenObj bytes are read below so that the value appears in the serialized struct.
        screenObj.dataLen.set(screenObj.size() + screenObj.img.length);

        CmdHeader cmdHeader = new CmdHeader();
        // The package length is 8 plus the screen object and the padded image. It therefore grows
        // with the same padding that dataLen includes.
        cmdHeader.packageLen.set(8 + screenObj.size() + screenObj.img.length);
        cmdHeader.cmd.set(EPAPER_ADD_FLASH_IMAGE_CMD);
        byte[] cmdHeaderByteArray = new byte[cmdHeader.size()];
        cmdHeader.getByteBuffer().get(cmdHeaderByteArray);


        // Only one image is declared per packet, matching the single ScreenObj appended after it.
        SetImage setImage = new SetImage();
        setImage.numberOfImages.set(1);
        byte[] setImageByteArray = new byte[setImage.size()];
        setImage.getByteBuffer().get(setImageByteArray);


        // Only the struct fields are taken from the buffer; the image bytes are held separately in
        // screenObj.img and are appended last.
        byte[] screenObjByteArray = new byte[screenObj.size()];
        screenObj.getByteBuffer().get(screenObjByteArray);


        // Packet order is header, image count, screen object fields, then the packed and padded
        // pixels.
        return ByteBuffer.allocate(
                cmdHeaderByteArray.length + setImageByteArray.length + screenObjByteArray.length + screenObj.img.length)
                .put(cmdHeaderByteArray).put(setImageByteArray).put(screenObjByteArray).put(screenObj.img).array();
    }

    /**
     * 创建添加页面bit流
     *
     * @param pageId        页面id
     * @param background    背景id
     * @param expiredTime   过期时间
     * @param timeout       超时时间
     * @param imageConfigs  图片列表
     * @return 页面bit流
     */
    public static byte[] addPage(int pageId, int background, Date expiredTime, int timeout, List<ImageConfig> imageConfigs) {
        // One Calendar is reused to split the expiry Date into fields; it is only consulted when
        // expiredTime is non-null.
        Calendar cal = Calendar.getInstance();

        PageHeaderInfo pageHeaderInfo = new PageHeaderInfo();
        pageHeaderInfo.bkg.set(background);
        // The image count comes from the list size, so it always matches the number of
        // PageImageObj entries appended below. An empty list gives a page with zero images and no
        // image entries.
        pageHeaderInfo.numberOfImg.set(imageConfigs.size());
        pageHeaderInfo.pageId.set(pageId);
        pageHeaderInfo.timeout.set(timeout);
        PaperExpiredTime paperExpiredTime = new PaperExpiredTime();
        // With a null expiredTime the PaperExpiredTime is serialized with whatever defaults its
        // fields hold, so the packet length does not change.
        if (expiredTime != null) {
            cal.setTime(expiredTime);
            // The year is sent as an offset from 2000, so 2031 becomes 31. Calendar.MONTH is
            // zero-based, so October is sent as 9.
            paperExpiredTime.year.set(cal.get(Calendar.YEAR) - 2000);
            paperExpiredTime.month.set(cal.get(Calendar.MONTH));
            paperExpiredTime.day.set(cal.get(Calendar.DATE));
            paperExpiredTime.hour.set(cal.get(Calendar.HOUR_OF_DAY));
            paperExpiredTime.min.set(cal.get(Calendar.MINUTE));
            paperExpiredTime.sec.set(cal.get(Calendar.SECOND));
        }

        // Four bytes are reserved per image config, so each serialized PageImageObj must be
        // exactly four bytes to fill the buffer without overflow or gaps.
        ByteBuffer imageConfigsByteBuffer = ByteBuffer.allocate(4 * imageConfigs.size());
        for (ImageConfig imageConfig : imageConfigs) {
            PageImageObj pageImageObj = new PageImageObj();
            pageImageObj.imageId.set(imageConfig.imageId);
            pageImageObj.x.set(imageConfig.x);
            pageImageObj.y.set(imageConfig.y);
            // The invert flag is stored as 1 or 0 in the image object's invert field.
            pageImageObj.invert.set(imageConfig.invert ? 1L : 0L);
            byte[] pageImageObjByteArray = new byte[pageImageObj.size()];
            pageImageObj.getByteBuffer().get(pageImageObjByteArray);
            imageConfigsByteBuffer.put(pageImageObjByteArray);
        }
        byte[] imageConfigByteArray = imageConfigsByteBuffer.array();

        CmdHeader cmdHeader = new CmdHeader();
        // The package length grows by 4 per image. Example: two images give 12 + 8 = 20.
        cmdHeader.packageLen.set(12 + (4 * imageConfigs.size()));
        cmdHeader.cmd.set(EPAPER_ADD_PAGE_CMD);
        byte[] cmdHeaderByteArray = new byte[cmdHeader.size()];
        cmdHeader.getByteBuffer().get(cmdHeaderByteArray);

        byte[] pageHeaderInfoByteArray = new byte[pageHeaderInfo.size()];
        pageHeaderInfo.getByteBuffer().get(pageHeaderInfoByteArray);

        byte[] paperExpiredTimeByteArray = new byte[paperExpiredTime.size()];
        paperExpiredTime.getByteBuffer().get(paperExpiredTimeByteArray);

        // Packet order is header, page header, expiry time, then one PageImageObj per image in
        // list order.
        return ByteBuffer.allocate(cmdHeaderByteArray.length + pageHeaderInfoByteArray.length + paperExpiredTimeByteArray.length + imageConfigByteArray.length)
                .put(cmdHeaderByteArray).put(pageHeaderInfoByteArray).put(paperExpiredTimeByteArray).put(imageConfigByteArray).array();
    }

    /**
     * 创建刷新命令bit流
     *
     * @param pageId 页面id
     * @return 刷新命令bit流
     */
    public static byte[] refresh(int pageId) {
        CmdHeader cmdHeader = new CmdHeader();
        // The length is 6 because the page id adds a single byte after the header.
        cmdHeader.packageLen.set(6);
        cmdHeader.cmd.set(EPAPER_REFRESH_CMD);
        byte[] cmdHeaderByteArray = new byte[cmdHeader.size()];
        cmdHeader.getByteBuffer().get(cmdHeaderByteArray);

        // The page id is cast to a byte, keeping only its low 8 bits. Example: 257 is sent as 1.
        return ByteBuffer.allocate(6).put(cmdHeaderByteArray).put((byte) pageId).array();
    }

    /**
     * 查询空闲flash大小命令
     *
     * @return 查询空闲flash命令bit流
     */
    public static byte[] getFreeflash() {
        CmdHeader cmdHeader = new CmdHeader();
        // No payload follows, so the package length equals the header size.
        cmdHeader.packageLen.set(cmdHeader.size());
        cmdHeader.cmd.set(EPAPER_GET_FREE_FLASH_CMD);
        byte[] cmdHeaderByteArray = new byte[cmdHeader.size()];
        cmdHeader.getByteBuffer().get(cmdHeaderByteArray);

        return ByteBuffer.allocate(cmdHeader.size()).put(cmdHeaderByteArray).array();
    }

    /**
     * 封装设置自定义id命令
     *
     * @param idBytes   自定义id
     * @param startTime 开始时间
     * @param endTime   结束时间
     */
    public static byte[] setNFCId(byte[] idBytes, Date startTime, Date endTime) {
        // The length counts the header as 5 bytes, each time object as 4 bytes, plus the raw id.
        // Example: an 8-byte id gives 5 + 4 + 4 + 8 = 21.
        int pkgLen = 5 + 4 + 4 + idBytes.length;

        CmdHeader cmdHeader = new CmdHeader();
        cmdHeader.packageLen.set(pkgLen);
        cmdHeader.cmd.set(EPAPER_NFC_UID_CMD);
        byte[] cmdHeaderByteArray = new byte[cmdHeader.size()];
        cmdHeader.getByteBuffer().get(cmdHeaderByteArray);

        PaperExpiredTime startTimeObj = new PaperExpiredTime();
        // A null startTime leaves the start time object at its default field values. endTime, by
        // contrast, is always read from the Date.
        if (startTime != null) {
            Calendar startCalendar = Calendar.getInstance();
            startCalendar.setTime(startTime);
            startTimeObj.year.set(startCalendar.get(Calendar.YEAR) - 2000);
            startTimeObj.month.set(startCalendar.get(Calendar.MONTH));
            startTimeObj.day.set(startCalendar.get(Calendar.DATE));
            startTimeObj.hour.set(startCalendar.get(Calendar.HOUR_OF_DAY));
            startTimeObj.min.set(startCalendar.get(Calendar.MINUTE));
            startTimeObj.sec.set(startCalendar.get(Calendar.SECOND));
        }
        byte[] startTimeObjByteArray = new byte[startTimeObj.size()];
        startTimeObj.getByteBuffer().get(startTimeObjByteArray);

        Calendar endCalendar = Calendar.getInstance();
        // The end time goes through the same field split as the start time: the year minus 2000
        // and the zero-based Calendar month.
        endCalendar.setTime(endTime);
        PaperExpiredTime endTimeObj = new PaperExpiredTime();
        endTimeObj.year.set(endCalendar.get(Calendar.YEAR) - 2000);
        endTimeObj.month.set(endCalendar.get(Calendar.MONTH));
        endTimeObj.day.set(endCalendar.get(Calendar.DATE));
        endTimeObj.hour.set(endCalendar.get(Calendar.HOUR_OF_DAY));
        endTimeObj.min.set(endCalendar.get(Calendar.MINUTE));
        endTimeObj.sec.set(endCalendar.get(Calendar.SECOND));
        byte[] endTimeObjByteArray = new byte[endTimeObj.size()];
        endTimeObj.getByteBuffer().get(endTimeObjByteArray);

        // The buffer is sized from pkgLen, so the header and both time objects must serialize to
        // 13 bytes in total for the id to fit exactly after them.
        return ByteBuffer.allocate(pkgLen).put(cmdHeaderByteArray).put(startTimeObjByteArray).put(endTimeObjByteArray).put(idBytes).array();
    }

    /**
     * 封装设置NFCText命令
     *
     * @param text      NFCText
     * @param startTime 开始时间
     * @param endTime   结束时间
     * @param encode    编码方式
     * @param language  language-code
     * @return NFCText命令bit流
     */
    public static byte[] setNDEF(String text, Date startTime, Date endTime, int encode, String language) {
        // getBytes() with no argument uses the platform default charset, so the text byte count,
        // and with it pkgLen, depends on that charset.
        byte[] textBytes = text.getBytes();
        // language-code按2字节计入包长
        int pkgLen = 5 + 4 + 4 + 1 + 2 + textBytes.length;

        CmdHeader cmdHeader = new CmdHeader();
        cmdHeader.packageLen.set(pkgLen);
        cmdHeader.cmd.set(EPAPER_NFC_NDEF_CMD);
        byte[] cmdHeaderByteArray = new byte[cmdHeader.size()];
        cmdHeader.getByteBuffer().get(cmdHeaderByteArray);

        PaperExpiredTime startTimeObj = new PaperExpiredTime();
        // As in setNFCId, a null startTime sends default time fields, while endTime is always
        // converted.
        if (startTime != null) {
            Calendar startCalendar = Calendar.getInstance();
            startCalendar.setTime(startTime);
            startTimeObj.year.set(startCalendar.get(Calendar.YEAR) - 2000);
            startTimeObj.month.set(startCalendar.get(Calendar.MONTH));
            startTimeObj.day.set(startCalendar.get(Calendar.DATE));
            startTimeObj.hour.set(startCalendar.get(Calendar.HOUR_OF_DAY));
            startTimeObj.min.set(startCalendar.get(Calendar.MINUTE));
            startTimeObj.sec.set(startCalendar.get(Calendar.SECOND));

        }
        byte[] startTimeObjByteArray = new byte[startTimeObj.size()];
        startTimeObj.getByteBuffer().get(startTimeObjByteArray);

        Calendar endCalendar = Calendar.getInstance();
        endCalendar.setTime(endTime);
        PaperExpiredTime endTimeObj = new PaperExpiredTime();
        endTimeObj.year.set(endCalendar.get(Calendar.YEAR) - 2000);
        endTimeObj.month.set(endCalendar.get(Calendar.MONTH));
        endTimeObj.day.set(endCalendar.get(Calendar.DATE));
        endTimeObj.hour.set(endCalendar.get(Calendar.HOUR_OF_DAY));
        endTimeObj.min.set(endCalendar.get(Calendar.MINUTE));
        endTimeObj.sec.set(endCalendar.get(Calendar.SECOND));
        byte[] endTimeObjByteArray = new byte[endTimeObj.size()];
        endTimeObj.getByteBuffer().get(endTimeObjByteArray);

        // The encoding is cast to one byte. The language bytes fill the 2 slots reserved in
        // pkgLen, so a language that encodes to more than 2 bytes overflows the buffer. Example: 4
        // bytes of text give 5 + 4 + 4 + 1 + 2 + 4 = 20.
        return ByteBuffer.allocate(pkgLen)
                .put(cmdHeaderByteArray)
                .put(startTimeObjByteArray)
                .put(endTimeObjByteArray)
                .put((byte) encode)
                .put(language.getBytes())
                .put(textBytes).array();
    }

    /**
     * 封装设置时间命令
     *
     * @param systemTime 系统时间
     * @return 系统时间bit流
     */
    public static byte[] setDeviceTime(Date systemTime) {
        // 9 covers the header plus one 4-byte time object.
        int pkgLen = 9;

        CmdHeader cmdHeader = new CmdHeader();
        cmdHeader.packageLen.set(pkgLen);
        cmdHeader.cmd.set(EPAPER_SYSTEM_TIME_CMD);
        byte[] cmdHeaderByteArray = new byte[cmdHeader.size()];
        cmdHeader.getByteBuffer().get(cmdHeaderByteArray);

        Calendar cal = Calendar.getInstance();
        cal.setTime(systemTime);
        // The clock is encoded with the same PaperExpiredTime layout as the expiry and NFC times,
        // so the device reads all of them the same way.
        PaperExpiredTime systemTimeObj = new PaperExpiredTime();
        systemTimeObj.year.set(cal.get(Calendar.YEAR) - 2000);
        systemTimeObj.month.set(cal.get(Calendar.MONTH));
        systemTimeObj.day.set(cal.get(Calendar.DATE));
        systemTimeObj.hour.set(cal.get(Calendar.HOUR_OF_DAY));
        systemTimeObj.min.set(cal.get(Calendar.MINUTE));
        systemTimeObj.sec.set(cal.get(Calendar.SECOND));
        byte[] systemTimeObjByteArray = new byte[systemTimeObj.size()];
        systemTimeObj.getByteBuffer().get(systemTimeObjByteArray);
        return ByteBuffer.allocate(pkgLen).put(cmdHeaderByteArray).put(systemTimeObjByteArray).array();
    }

    /**
     * 创建删除图片命令
     *
     * @param imageIds 图片的id
     * @return 删除图片命令bit流
     */
    public static byte[] deleteImage(int[] imageIds) {
        // One byte per image id after the header. Example: ids {3, 7} give a length of 7, and an
        // empty array sends the header alone.
        int pkgLen = 5 + imageIds.length;

        CmdHeader cmdHeader = new CmdHeader();
        cmdHeader.packageLen.set(pkgLen);
        cmdHeader.cmd.set(EPAPER_ERASE_IMAGE_CMD);
        byte[] cmdHeaderByteArray = new byte[cmdHeader.size()];
        cmdHeader.getByteBuffer().get(cmdHeaderByteArray);

        ByteBuffer imageIdsByteBuffer = ByteBuffer.allocate(imageIds.length);
        for (int imageId : imageIds) {
            // Each id is cast to a byte, so only the low 8 bits are sent; 300 becomes 44.
            imageIdsByteBuffer.put((byte) imageId);
        }
        byte[] imageIdsByteArray = imageIdsByteBuffer.array();

        return ByteBuffer.allocate(pkgLen).put(cmdHeaderByteArray).put(imageIdsByteArray).array();
    }

    /**
     * 封装设置账号命令
     *
     * @param accountId 账号id
     * @return 设置账号命令bit流
     */
    public static byte[] setAccount(byte[] accountId) {
        // The account id bytes are appended after the header without change, and the length grows
        // by their count.
        int pkgLen = 5 + accountId.length;

        CmdHeader cmdHeader = new CmdHeader();
        cmdHeader.packageLen.set(pkgLen);
        cmdHeader.cmd.set(EPAPER_SET_ACCOUNT_CMD);
        byte[] cmdHeaderByteArray = new byte[cmdHeader.size()];
        cmdHeader.getByteBuffer().get(cmdHeaderByteArray);

        return ByteBuffer.allocate(pkgLen).put(cmdHeaderByteArray).put(accountId).array();
    }

    /**
     * 封装获取账号命令
     *
     * @return 获取账号命令bit流
     */
    public static byte[] getAccount() {
        int pkgLen = 5;

        CmdHeader cmdHeader = new CmdHeader();
        cmdHeader.packageLen.set(pkgLen);
        cmdHeader.cmd.set(EPAPER_GET_ACCOUNT_CMD);
        byte[] cmdHeaderByteArray = new byte[cmdHeader.size()];
        cmdHeader.getByteBuffer().get(cmdHeaderByteArray);

        return ByteBuffer.allocate(pkgLen).put(cmdHeaderByteArray).array();
    }

    /**
     * 封装设置蓝牙linkkey标志命令
     *
     * @param removeLinkkey 标志,true写入1,false写入0
     * @return 设置命令bit流
     */
    public static byte[] setKeepLinkKey(boolean removeLinkkey) {
        // The single payload byte is the flag: true is sent as 1, false as 0.
        int pkgLen = 6;

        CmdHeader cmdHeader = new CmdHeader();
        cmdHeader.packageLen.set(pkgLen);
        cmdHeader.cmd.set(EPAPER_SET_REMOVE_LINKKEY_CMD);
        byte[] cmdHeaderByteArray = new byte[cmdHeader.size()];
        cmdHeader.getByteBuffer().get(cmdHeaderByteArray);

        return ByteBuffer.allocate(pkgLen).put(cmdHeaderByteArray).put((byte) (removeLinkkey ? 1 : 0)).array();
    }

    /**
     * 封装获取蓝牙linkkey标志命令
     *
     * @return 获取命令bit流
     */
    public static byte[] getKeepLinkKey() {
        // A header-only query; the device replies with the flag that setKeepLinkKey writes.
        int pkgLen = 5;

        CmdHeader cmdHeader = new CmdHeader();
        cmdHeader.packageLen.set(pkgLen);
        cmdHeader.cmd.set(EPAPER_GET_REMOVE_LINKKEY_CMD);
        byte[] cmdHeaderByteArray = new byte[cmdHeader.size()];
        cmdHeader.getByteBuffer().get(cmdHeaderByteArray);

        return ByteBuffer.allocate(pkgLen).put(cmdHeaderByteArray).array();
    }

    /*******************************测试命令******************************/
    public static byte[] addFlashImageTest() {
        // Sample image with id 1. The decoded hex supplies the pixel bytes, which addFlashImage
        // packs and pads like any other image.
        ImageData imageData = new ImageData();
        imageData.id = 1;
        imageData.width = 11;
        imageData.height = 22;
        // 8-bit data that convert4Bit packs into 4 bits per pixel.
        imageData.data = Utils.hexStringToByteArray(battery8Bit);

        return addFlashImage(imageData);
    }

    public static byte[] addPageTest() {
        // One image at (100, 200) without inversion, referencing the image id used by
        // addFlashImageTest.
        ImageConfig imageConfig = new ImageConfig();
        imageConfig.imageId = 1;
        imageConfig.x = 100;
        imageConfig.y = 200;
        imageConfig.invert = false;
        List<ImageConfig> imageConfigList = new ArrayList<>();
        imageConfigList.add(imageConfig);


        Date date = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // The calendar fields are overwritten so the expiry no longer depends on the current time.
        // MONTH 9 is sent as 9 because addPage passes on the zero-based value.
        calendar.set(Calendar.HOUR_OF_DAY, 11);
        calendar.set(Calendar.MINUTE, 12);
        calendar.set(Calendar.SECOND, 13);
        calendar.set(Calendar.YEAR, 2019);
        calendar.set(Calendar.MONTH, 9);
        calendar.set(Calendar.DAY_OF_MONTH, 10);

        return addPage(1, 0, calendar.getTime(), 0, imageConfigList);
    }

    /**
     * Refreshes page 1, the page id that addPageTest creates.
     */
    public static byte[] refreshTest() {
        return refresh(1);
    }

    /**
     * 图片转4bit模式
     */
    private static byte[] convert4Bit(byte[] imageArray) {
        // The packed bytes hold half the input rounded up. Example: 10 input bytes give 5 packed
        // bytes.
        ByteBuffer fourbitByteBuffer = ByteBuffer.allocate((imageArray.length + 1) / 2);
        // Walks the input in pairs. The first byte's high nibble becomes the output's high nibble,
        // and the second byte's high nibble becomes its low nibble. Example: 0x3A and 0xC5 give
        // 0x30 | 0x0C = 0x3C.
        for (int i = 0; i < imageArray.length; i += 2) {
            int c = imageArray[i] & 0xf0;
            int d = 0;
            // For an odd-length input the last byte has no partner, so its output byte has a zero
            // low nibble.
            if (i + 1 < imageArray.length) {
                d = imageArray[i + 1] & 0xf0;
            }
            byte f = (byte) (d >> 4);
            fourbitByteBuffer.put((byte) (c | f));
        }
        return fourbitByteBuffer.array();
    }
}
