package com.welteren.gcd10000.core.global;

/**
 * Values shared by the whole core. The memory limits are read once, when P2PNewDev is first
 * used, so they are set before DevicesManage.initAll.
 */
public class ConstantsCore {

    /** Limit of buffered audio and command data, in bytes. */
    public static long lMaxMemory = 1024 * 1024;

    /** Limit of buffered video data per stream, in bytes. */
    public static long lMaxVideoBuff = 2 * 1024 * 1024;

    /**
     * H.265 decoder of each of the 16 decode slots; -1 means none is open. DevicesManage.initAll
     * sets them all to -1.
     */
    public static int[] m_nInitH265DecoderMore = new int[16];

    /** H.264 decoder of each of the 16 decode slots. */
    public static int[] m_nInitH264DecoderMore = new int[16];

    /** The 19-byte head of a local recording, filled by DevicesManage.initLocalHead. */
    public static byte[] LOCAL_FILE_HEAD = new byte[19];

    /** Folder under the app's files folder where device snapshots go. */
    public static String SCREENSHOT_DIR = "/p2pviewcam/screenshotByDevice";
}
