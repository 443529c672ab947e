package com.welteren.gcd10000.core.device;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.text.TextUtils;

import com.welteren.core.AdpcmCodec;
import com.welteren.core.Mp4V2Converter;
import com.welteren.gcd10000.core.P2PInterface.IFileDownloadListener;
import com.welteren.gcd10000.core.P2PInterface.P2POfflineListener;
import com.welteren.gcd10000.core.entity.LocalAudioNode;
import com.welteren.gcd10000.core.entity.RealMediaHeader;
import com.welteren.gcd10000.core.global.ConstantsCore;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.core.util.ByteUtils;
import com.welteren.gcd10000.core.util.LogUtil;
import com.linkwil.easycamsdk.IEasyCamMp4Stream;
import com.linkwil.easycamsdk.IEasyCamStreamListener;
import com.p2p.pppp_api.PPCS_APIs;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds P2P device sessions keyed by device id, MP4 playback output, file downloads over a session
 * and local audio playback.
 */
public class P2PNewDev {

    private static final String TAG = P2PNewDev.class.getSimpleName();
    public static final String CONN_SERVER_TYPE = "CONN_SERVER";
    public static final byte DEFAULT_SEARCH_CODE = 2;
    public static final int MAX_MEMORY_SIZE = (int) ConstantsCore.lMaxMemory;
    public static final int MAX_VIDEO_BUFF_SIZE = (int) ConstantsCore.lMaxVideoBuff;
    public static final int INVALID_HANDLE = -1;
    public static final int BUFFER_OVERFLOW_ERROR = -5000;

    private static P2PNewDev instance = null;
    private static final byte[] HEADER_PREFIX = ByteUtils.toBytes(-16776797);
    private LinkedHashMap<String, DeviceSession> deviceSessions = new LinkedHashMap<String, DeviceSession>();
    private LinkedHashMap<String, Integer> channelIndexMap;
    private PlaybackState audioSource;
    public ConcurrentHashMap<String, P2POfflineListener> offlineListeners = new ConcurrentHashMap<String, P2POfflineListener>(4);
    private IEasyCamStreamListener easyCamStreamListener;
    private boolean isNotPlay = false;
    private static final int PRIMARY_INDEX = 0;
    private int audioChannel = -1;
    private int audioLimitChannel = -1;
    public int playbackSpeed = 1;
    private int playbackSpeed2 = 1;
    private boolean isMp4Converting = false;
    private boolean isSeeking = false;
    public boolean isEasyCamPlaybackEnd = false;
    public String currentMp4Path = "";
    public boolean aovSeek = false;
    private boolean highLatency = false;
    private FileDownloadThread commandThread;
    public void onMp4Stream(int index, double progress, byte[] data, long len, long endTime) {
        LogUtil.error(TAG, "onMp4Stream index:" + index + " len:" + len);
        try {
            // Chunks are written and flushed as they arrive, but only until isEasyCamPlaybackEnd
            // is set.
            if(mp4OutputStream != null && !isEasyCamPlaybackEnd) {
                mp4OutputStream.write(data, 0, data.length);
                mp4OutputStream.flush();
            }
        }catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Once the end flag is set, every call clears currentMp4Path, destroys converter state for
        // index, notifies mp4Stream and closes the file.
        if(isEasyCamPlaybackEnd) {
            LogUtil.error(TAG, "onMp4Stream index:" + index + " end");
            currentMp4Path = "";
            Mp4V2Converter.destroy(index);
            if (mp4Stream != null) {
                mp4Stream.onMp4End(true);
            }
            if(mp4OutputStream != null) {
                try {
                    mp4OutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public IEasyCamMp4Stream mp4Stream;
    private BufferedOutputStream mp4OutputStream;

    public void setNotPlay(boolean notPlay) {
        isNotPlay = notPlay;
    }

    public int getPlaybackSpeed() {
        return playbackSpeed2;
    }

    /**
     * Only playbackSpeed2 is used here; the public playbackSpeed is reset only by
     * resetPlaybackState.
     */
    public void setPlaybackSpeed(int playbackSpeed) {
        this.playbackSpeed2 = playbackSpeed;
    }

    private static final int DEFAULT_SPEED = 1;

    public void resetPlaybackState() {
        this.playbackSpeed2 = DEFAULT_SPEED;
        this.playbackSpeed = DEFAULT_SPEED;
        isSeeking = false;
        isMp4Converting = false;
    }

    public int getAudioChannel() {
        return audioChannel;
    }

    public void setAudioChannel(int audioChannel) {
        this.audioChannel = audioChannel;
    }

    public void setEasyCamStreamListener(IEasyCamStreamListener mEasyCamIvpListener) {
        this.easyCamStreamListener = mEasyCamIvpListener;
    }

    public void setMp4Stream(IEasyCamMp4Stream mp4StreamListener) {
        this.mp4Stream = mp4StreamListener;
    }

    public IEasyCamStreamListener getEasyCamStreamListener() {
        return easyCamStreamListener;
    }

    public void registerOfflineListener(String did, P2POfflineListener listener) {
        // ConcurrentHashMap rejects null values, so a null listener unregisters the device instead
        // of being stored.
        if(listener == null) {
            offlineListeners.remove(did);
        }else {
            offlineListeners.put(did, listener);
        }
    }

    public int getAudioLimitChannel() {
        return audioLimitChannel;
    }

    public void setAudioLimitChannel(int audioLimitChannel) {
        this.audioLimitChannel = audioLimitChannel;
    }

    public static String toBinaryString(byte param) {
        String result="";
        byte a=param;
        for(int i=0;i<8;i++){
            byte b=a;
            // Shifting right then left clears bit 0; if the value changed, bit 0 was 1. Bits are
            // prepended, so (byte)5 gives "00000101" and (byte)-1 gives "11111111".
            a=(byte) ((byte) (a>>1)<<1);
            if(a==b){
                result="0"+result;
            }
            else{
                result="1"+result;
            }
            a=(byte)(a >> 1);
        }
        return result;
    }

    public static String formatSeekTime(int sec, int mSec) {
        SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);
        // sec * 1000 is computed in int before widening, so sec must stay below 2,147,484.
        // Formatting uses the default time zone; in UTC, (3661, 250) gives "01:01:01 mSec:250".
        long showTime = sec * 1000;
        String time = format.format(new Date(showTime)) + " mSec:" + mSec;
        return time;
    }

    public static String formatTime(long mill) {
        SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);
        String time = format.format(new Date(mill));
        return time;
    }

    public static String formatTimeWithMillis(long mill) {
        String millTime = String.valueOf(mill);
        SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);
        // Appends the last three decimal digits of the raw value, e.g. 1234567 ends in ":567";
        // values from -9 to 99 are shorter than three characters and make substring throw.
        String time = format.format(new Date(mill)) + ":" + millTime.substring(millTime.length() - 3);
        return time;
    }

    public static String formatFileTime(long time) {
        // Underscores keep the result usable in a file name; default locale and time zone apply.
        SimpleDateFormat format = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
        String fileTime = format.format(Long.valueOf(time));
        return fileTime;
    }

    public static long parseDateToMillis(String time) {
        Calendar aovCalendar = Calendar.getInstance();
        try {
            aovCalendar.setTime(new SimpleDateFormat("yyyyMMdd HH:mm:ss", Locale.ENGLISH).parse(time));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // After a parse failure the calendar still holds its creation time, so the current time is
        // returned.
        return aovCalendar.getTimeInMillis();
    }
    private long aovSeekTime = 0L;

    public void setAovSeekTime(long aovStringTime) {
        // Ignored unless aovSeek is set.
        if (aovSeek) {
            aovSeekTime = aovStringTime;
            LogUtil.error("core_", "back aovSeekTime:" + aovSeekTime);
        }
    }

    public void setIs4GLive(boolean is4GLive) {
        highLatency = is4GLive;
    }

    // Returns the part of the device id before the first "-".
    public static String getDidPrefix(String did) {
        if (TextUtils.isEmpty(did)) {
            return "";
        }
        String[] didArray = did.split("-");
        if (didArray != null && didArray.length > 0) {
            return didArray[0];
        }
        return "";
    }
    public ConcurrentHashMap<String, IFileDownloadListener> fileDownloadListeners;

    class FileDownloadThread implements Runnable {
        // fields
        private int[] readSizeHolder = new int[1];
        private int readResult;
        private int sessionDataSize;
        private int readOffset;
        private int timeoutCount;
        private IFileDownloadListener progressListener;
        BufferedOutputStream fileOutputStream;
        public boolean isReadRunning = true;
        public boolean isCanceled = false;
        private String did;
        private String filePath;
        int retryCount = 0;

        public FileDownloadThread(String did, String filePath) {
            this.did = did;
            this.filePath = filePath;
            // The listener is captured once here; fileDownloadListeners must already be set, and a
            // listener registered later is not seen by this download.
            this.progressListener = fileDownloadListeners.get(did);
        }

        @Override
        public void run() {
            if (deviceSessions.get(this.did) == null) {
                LogUtil.error(getTag(), " ThreadReadFile test_fileDownload P2PVO is null,0006,DID=" + this.did);
                isReadRunning = false;
                return;
            }
            int handleSession = deviceSessions.get(this.did).handleSession;
            if (handleSession == -1) {
                LogUtil.error(getTag(), " ThreadReadFile handleSession is -1 " + this.did);
                isReadRunning = false;
                return;
            }

            LogUtil.error("ThreadReadFile", "test_fileDownload 创建了码流接收线程: " + this.did + "  handleSession=" + handleSession);
            int[] tmp_iReadLength = new int[1];
            byte[] mReadBuff = new byte[MAX_MEMORY_SIZE];
            byte[] mDestBuff = new byte[MAX_VIDEO_BUFF_SIZE];
            int iRet = 0;
            openOutputFile();
            while (isReadRunning) {
                // Each record is a 32-byte RealMediaHeader followed by media_length payload bytes,
                // read into the same buffer right after the header.
                tmp_iReadLength[0] = 32;
                iRet = readFromP2P(handleSession, (byte) 4, mDestBuff, 0, mReadBuff, tmp_iReadLength, 20);
                if (iRet == 0) {
                    RealMediaHeader m_realHeader = new RealMediaHeader();
                    m_realHeader.setData(mDestBuff);
                    tmp_iReadLength[0] = m_realHeader.media_length;
                    iRet = readFromP2P(handleSession, (byte) 4, mDestBuff, 32, mReadBuff, tmp_iReadLength, 150);

                    if (iRet != 0) {
                        continue;
                    }
                    // An empty payload with frametype 129 ends the download; other empty payloads
                    // are skipped.
                    if (tmp_iReadLength[0] <= 0) {
                        if (m_realHeader.frametype == 129) {
                            LogUtil.error("test_fileDownload", "m_realHeader.frametype == 129");
                            isReadRunning = false;
                        }
                        LogUtil.error("test_fileDownload", "tmp_iReadLength[0] <= 0 continue isReadRun:" + isReadRunning);
                        continue;
                    }

                    if (tmp_iReadLength[0] >= MAX_VIDEO_BUFF_SIZE) {
                        LogUtil.error("test_fileDownload", "tmp_iReadLength[0] >= MAX_SIZE_BUF continue");
                        continue;
                    }

                    // Only the payload is saved; the 32-byte header stays out of the file.
                    writeToFile(mDestBuff, 32, tmp_iReadLength[0]);
                } else {
                    LogUtil.error("test_fileDownload", "read head ret:" + iRet);
                    // A header timeout (-3) is tolerated once per download; retryCount is never
                    // reset, so the second one stops the loop. Any other error stops it at once.
                    if (-3 == iRet) {
                        retryCount++;
                        if (retryCount > 1) {
                            isReadRunning = false;
                        }
                    } else {
                        isReadRunning = false;
                    }
                }
                // Closing nulls the stream, so later payloads in this loop are not written even
                // while isReadRunning stays true.
                if (isCanceled) {
                    closeOutputFile();
                }
            }
            closeOutputFile();
            // The finish callback fires only when the download was not canceled, and only after
            // the file is closed.
            if (!isCanceled) {
                DevicesManage.getInstance().mSettingListener.retRemoteImageDownloadFinish();
            }
            commandThread = null;
            LogUtil.error("ThreadReadFile", "test_fileDownload 码流接收线程销毁了: " + this.did);
        }

        /**
         * Reads exactly io_DataSize[0] bytes into out_DataBuf from in_iDestStartPos, in chunks,
         * and returns 0 with io_DataSize set to the count. The counters are fields of this thread,
         * so only this thread may call it.
         */
        private int readFromP2P(int in_iSessionHandle, byte in_bChannel, byte[] out_DataBuf, int in_iDestStartPos, byte[] in_ReadBuff, int[] io_DataSize, int in_iTimeOut_ms) {
            sessionDataSize = io_DataSize[0];
            readSizeHolder[0] = io_DataSize[0];
            readOffset = 0;
            timeoutCount = 0;

            while (readOffset < sessionDataSize) {
                // mReadBuff is MAX_MEMORY_SIZE bytes, so each PPCS_Read asks for at most that much
                // and larger payloads arrive over several passes.
                if (readSizeHolder[0] > MAX_MEMORY_SIZE) {
                    readSizeHolder[0] = MAX_MEMORY_SIZE;
                    LogUtil.error(getTag(), "readP2PVideoData:  " + readSizeHolder[0] + "  " + MAX_MEMORY_SIZE + " nRet=" + readResult + " in_iTimeOut_ms=" + in_iTimeOut_ms);
                    if (!isReadRunning) {
                        return readResult;
                    }
                }

                readResult = PPCS_APIs.PPCS_Read(in_iSessionHandle, in_bChannel, in_ReadBuff, readSizeHolder, in_iTimeOut_ms);

                LogUtil.error(getTag(), "readP2PVideoData:  nRet:" + readResult);
                // Any other negative result aborts, and io_DataSize reports how many bytes had
                // arrived so far.
                if (readResult < 0 && readResult != -3) {
                    // 已经读取的大小
                    io_DataSize[0] = readOffset;
                    return readResult;
                }

                // -3 is treated as a read timeout and the loop keeps trying; it gives up after 401
                // empty timeouts in one call, about 8 s at the 20 ms header timeout and about 60 s
                // at the 150 ms payload timeout.
                if (readSizeHolder[0] == 0 && -3 == readResult) {
                    timeoutCount++;
                    LogUtil.error(getTag(), "readP2PVideoData:  tmp_iTimeOutCount:" + timeoutCount);
                    if (timeoutCount > 400) {
                        // 已经读取的大小
                        io_DataSize[0] = readOffset;
                        return readResult;
                    }

                    if (!isReadRunning) {
                        return readResult;
                    }
                }

                if (readSizeHolder[0] > 0) {
                    // The bound check runs before the copy, so a chunk that would pass
                    // MAX_VIDEO_BUFF_SIZE is never written into out_DataBuf; the caller gets
                    // BUFFER_OVERFLOW_ERROR and io_DataSize is left as it was.
                    if (((in_iDestStartPos + readOffset) + readSizeHolder[0]) > MAX_VIDEO_BUFF_SIZE) {
                        LogUtil.error(getTag(), "====nRecvSize>1024000");
                        return BUFFER_OVERFLOW_ERROR;
                    }
                    System.arraycopy(in_ReadBuff, 0, out_DataBuf, readOffset + in_iDestStartPos, readSizeHolder[0]);
                    readOffset += readSizeHolder[0];
                    // The next pass asks only for the remainder, e.g. 3000 requested with 1200
                    // received asks for 1800.
                    readSizeHolder[0] = sessionDataSize - readOffset;
                } else {
                    readSizeHolder[0] = sessionDataSize - readOffset;
                }
            }

            io_DataSize[0] = readOffset;
            return 0;
        }

        // functions
        private void openOutputFile() {
            try {
                // Opens in append mode, so an existing file at filePath is extended, not replaced.
                // If opening fails the stream stays null and every write is skipped.
                fileOutputStream = new BufferedOutputStream(new FileOutputStream(filePath, true));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }

        private void writeToFile(byte[] source, int p, int len) {
            if (filePath != null && fileOutputStream != null) {
                try {
                    fileOutputStream.write(source, p, len);
                    fileOutputStream.flush();
                    // Progress counts payload bytes only.
                    if (progressListener != null)
                        progressListener.updateFileDownProgress(did, len);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        private void closeOutputFile() {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                    // Nulled only after a successful close; a second call then does nothing.
                    fileOutputStream = null;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Each 320-byte G.711 frame decodes to 640 bytes of 16-bit PCM, 40 ms at 8000 Hz.
     */
    class AudioPlayThread extends Thread {
        /**
         * Holds 8 decoded frames (8 x 640 = 5120) per AudioTrack write.
         */
        public static final int PCM_BUFFER_SIZE = 5 * 1024;
        public static final int FRAME_SIZE = 320;
        public static final int OUT_FRAME_SIZE = 2 * FRAME_SIZE;


        private int decodedLength;
        private int frameCount;
        private AudioTrack audioTrack = null;
        private boolean isTrackStarted = false;
        private boolean isRunning = true;
        byte[] pcmBuffer = new byte[PCM_BUFFER_SIZE];
        byte[] decodedFrame = new byte[OUT_FRAME_SIZE];
        private int[] decodeSizeHolder = new int[1];
        private int inputOffset = 0;
        ArrayList<byte[]> frameList = new ArrayList<byte[]>();

        @Override
        public void run() {
            while (isRunning) {
                try {
                    if (audioSource.isQueueEmpty()) {
                        Thread.sleep(20);
                        continue;
                    }

                    LocalAudioNode audioNode = audioSource.pollAudioNode();
                    if (audioNode == null)
                        continue;

                    if (!isTrackStarted) {
                        // The track is opened on the first node as 8000 Hz, mono (channel 0),
                        // 16-bit (dataBit 1).
                        startAudioTrack(8000, 0, 1);
                    }
                    decodeAudioFrame(audioNode.codeId, audioNode.audioData, audioNode.nAudioDataSize);
                } catch (Exception e) {
                    LogUtil.error(getTag(), e.getMessage());
                }
            }
            // On exit, pending audio is discarded and the track released.
            audioSource.clearQueue();
            stopAudioTrack();
        }


        public void stopPlaying() {
            isRunning = false;
        }

        // 137 is G.711 u-law, 138 is G.711 A-law
        private void decodeAudioFrame(int nCodecID, byte[] bytAudioData, int nAudioDataSize) {
            if (nCodecID == 137 || nCodecID == 138) {

                byte[] m_audioBuff = unpackAudioFrames(bytAudioData, nAudioDataSize);

                int m_audioSize = m_audioBuff.length;
                decodedLength = 0;
                Arrays.fill(decodeSizeHolder, 0);

                // Only whole 320-byte frames are decoded, e.g. 980 bytes give 3 frames and the
                // last 20 bytes are dropped. Codecs other than 137 and 138 produce no sound.
                m_audioSize = m_audioSize / FRAME_SIZE;
                for (int i = 0; i < m_audioSize; i++) {
                    // The decoder reads from index 0, so frame i is moved there first; this only
                    // overwrites frame 0, which is already decoded.
                    System.arraycopy(m_audioBuff, i * FRAME_SIZE, m_audioBuff, 0, FRAME_SIZE);
                    if (nCodecID == 138) {
                        AdpcmCodec.G711A_AudioDecode(decodedFrame, decodeSizeHolder, m_audioBuff, FRAME_SIZE);
                    } else if (nCodecID == 137) {
                        AdpcmCodec.G711U_AudioDecode(decodedFrame, decodeSizeHolder, m_audioBuff, FRAME_SIZE);
                    }

                    // Assumes each decode yields exactly OUT_FRAME_SIZE bytes; the buffer is
                    // written out before the next frame would overflow it.
                    if (decodedLength + OUT_FRAME_SIZE > pcmBuffer.length) {
                        audioTrack.write(pcmBuffer, 0, decodedLength);
                        decodedLength = 0;
                    }

                    /* Append single frame into decoded PCM buffer*/
                    System.arraycopy(decodedFrame, 0, pcmBuffer, decodedLength, OUT_FRAME_SIZE);
                    decodedLength += OUT_FRAME_SIZE;
                }
                audioTrack.write(pcmBuffer, 0, decodedLength);
            }
        }

        private byte[] unpackAudioFrames(byte[] in_datas, int nAudioDataSize) {
            byte[] ouPuts;
            // Longer inputs are read as 320 audio bytes followed by 28 skipped bytes, a stride of
            // 348; e.g. 696 bytes give frames at 0 and 348, 640 bytes out. Shorter inputs are
            // returned as the same array.
            if (nAudioDataSize > FRAME_SIZE) {
                // clear Lists
                frameList.clear();
                inputOffset = 0;
                // Also stops before a frame would run past the end of in_datas.
                while (inputOffset < nAudioDataSize && inputOffset + FRAME_SIZE <= in_datas.length) {
                    byte[] outs = new byte[FRAME_SIZE];
                    System.arraycopy(in_datas, inputOffset, outs, 0, FRAME_SIZE);
                    frameList.add(outs);
                    inputOffset += FRAME_SIZE + 28;
                }

                frameCount = frameList.size();
                ouPuts = new byte[frameCount * FRAME_SIZE];

                int i = 0;
                for (byte[] item : frameList) {
                    System.arraycopy(item, 0, ouPuts, i * FRAME_SIZE, FRAME_SIZE);
                    i++;
                }
            } else {
                ouPuts = in_datas;
            }
            return ouPuts;
        }

        /**
         * Returns false if already started, if the parameters give no valid minimum buffer size,
         * or if AudioTrack rejects them. Synchronized with stopAudioTrack so start and stop do not
         * interleave.
         */
        public synchronized boolean startAudioTrack(int sampleRateInHz, int channel, int dataBit) {
            if (isTrackStarted == true) {
                return false;
            }
            int channelConfig;
            if (channel == 1) {
                channelConfig = AudioFormat.CHANNEL_CONFIGURATION_STEREO;
            } else {
                channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
            }

            int audioFormat;
            if (dataBit == 1) {
                audioFormat = AudioFormat.ENCODING_PCM_16BIT;
            } else {
                audioFormat = AudioFormat.ENCODING_PCM_8BIT;
            }

            int mMinBufSize = AudioTrack.getMinBufferSize(sampleRateInHz, channelConfig, audioFormat);

            if (mMinBufSize == AudioTrack.ERROR_BAD_VALUE || mMinBufSize == AudioTrack.ERROR) {
                return false;
            }

            try {
                audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRateInHz, channelConfig,
                        audioFormat, mMinBufSize, AudioTrack.MODE_STREAM);

            } catch (IllegalArgumentException iae) {
                iae.printStackTrace();
                return false;
            }
            audioTrack.play();
            isTrackStarted = true;
            return true;
        }


        /**
         * Stops before releasing; does nothing when not started.
         */
        public synchronized void stopAudioTrack() {
            if (isTrackStarted == false)
                return;

            if (audioTrack != null) {
                audioTrack.stop();
                audioTrack.release();
                audioTrack = null;
            }
            isTrackStarted = false;

        }
    }
}
