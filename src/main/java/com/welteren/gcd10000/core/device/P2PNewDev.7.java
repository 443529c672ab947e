package com.welteren.gcd10000.core.device;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.welteren.core.AdpcmCodec;
import com.welteren.gcd10000.core.entity.LocalAudioNode;
import com.welteren.gcd10000.core.entity.RealMediaHeader;
import com.welteren.gcd10000.core.entity.TalkHeader;
import com.welteren.gcd10000.core.entity.VideoNodeByLocalPlayBack;
import com.welteren.gcd10000.core.global.ConstantsCore;
import com.welteren.gcd10000.core.util.LogUtil;
import com.linkwil.audio_process.Apm;
import com.p2p.pppp_api.PPCS_APIs;
import com.p2p.protocol.Protocol_APIs;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.concurrent.ConcurrentHashMap;

public class P2PNewDev {

    public static final int INVALID_HANDLE = -1;
    public static final int BUFFER_OVERFLOW_ERROR = -5000;
    private static final String TAG = P2PNewDev.class.getSimpleName();
    public static final String loginConnType = "CONN_LOGIN";
    public static final String CONN_SERVER_TYPE = "CONN_SERVER";

    public ConcurrentHashMap<String, FifoDecodeThread> decodeTasks = new ConcurrentHashMap<>(16);

    public static final int MAX_MEMORY=(int)ConstantsCore.lMaxMemory;
    public static final int MAX_VIDEO_BUFF_SIZE =(int) ConstantsCore.lMaxVideoBuff;

    private boolean audioSendReady = false;
    private boolean isPaused = false;

    LocalPlaybackReader localPlaybackReader;



    private boolean playbackStopRequested;
    private boolean audioPlayWanted;
    private int playbackSeekTime;
    private boolean paused3;
    private PlaybackState audioSource;
    private byte[] audioBuffer3;
    private Apm audioProcessor;

    /**
     * Reads a local recording of 28-byte headers and payloads, queues video frames (types 1 and 2)
     * on the feeder and audio frames (type 8) on audioSource.
     */
    class LocalPlaybackReader extends Thread {
        private String deviceId;
        private String fileName;
        private DecodeThread feeder;
        private AudioPlayThread ticker;


        private long readPosition;

        private byte[] headerBuf = new byte[28];
        private byte[] mediaBuf = new byte[MAX_VIDEO_BUFF_SIZE];
        private FileInputStream fileStream;

        public LocalPlaybackReader(String did, String name) {
            this.deviceId = did;
            this.fileName = name;
        }

        //正常情况下读取本地流
        @Override
        public void run() {

            FileChannel fc = null;

            try {
                fileStream = new FileInputStream(this.fileName);

                // The file starts with a 19-byte header; readPosition counts bytes from the start
                // of the file.
                fileStream.skip(19);
                readPosition = 19;
                fc = fileStream.getChannel();
                long m_size=fc.size();
                String key = deviceId + "_" + 0;

                feeder = new DecodeThread(key, deviceId, 0, 20);
                feeder.start();
                ticker = new AudioPlayThread();
                ticker.start();

                while (readPosition < m_size) {

                     // The finally block also runs after this return and closes both streams a
                     // second time.
                     if (playbackStopRequested) {
                        if(fc !=null){
                            fc.close();
                        }
                        if(fileStream != null){
                            fileStream.close();
                        }
                        this.release();
                        return;
                    }
                    // While paused, sleep 20ms and try again,
                    // dropping any buffered video frames and buffered audio data.
                    while (paused3) {
                        // Pending audio is drained only while video frames are still queued.
                        if (feeder.frameBuffer.size() > 0) {
                            feeder.frameBuffer.clear();
                            audioSource.drain();
                        }
                        Thread.sleep(20);
                    }
                    // If we recently seeked, jump to the requested location and start feeding frames again.
                    // Only dump frames once we see an I-frame
                    if (playbackSeekTime != -1) {
                        feeder.startingUp = true;
                        feeder.waitingForIFrame = true;

                        // A negative skip moves the stream back to byte 19, just past the file
                        // header, so a seek always scans forward from the first record whatever
                        // the current position.
                        fileStream.skip(-readPosition + 19);
                        int m_readLength = 19;

                        while (m_readLength < m_size) {
                            fileStream.read(headerBuf);
                            RealMediaHeader m_realHeader = Protocol_APIs.getLocalPlayHead(headerBuf);
                            // The length is checked before any read into mediaBuf; an out-of-range
                            // value throws, which ends the thread through the catch and finally
                            // blocks.
                            validateMediaLength(m_realHeader);
                            // A seek lands only on an I-frame (frametype 1) at or after the
                            // requested second; every earlier record is skipped by its length.
                            if (m_realHeader.tv_sec >= playbackSeekTime && m_realHeader.frametype == 1) // I帧
                            {
                                fileStream.read(mediaBuf, 0, m_realHeader.media_length);
                                // Each record is a 28-byte header plus its payload, so a 4000-byte
                                // frame moves the offset on by 4028.
                                m_readLength += 28 + m_realHeader.media_length;

                                if (audioPlayWanted) {
                                    if (m_realHeader.frametype == 1 || m_realHeader.frametype == 2) {
                                        feeder.frameBuffer.add((new VideoNodeByLocalPlayBack(m_realHeader, mediaBuf, m_realHeader.media_length)));
                                    } else if (m_realHeader.frametype == 8) {
                                        audioSource.add(new LocalAudioNode(mediaBuf, m_realHeader.media_length, 0x89));
                                    }
                                } else {
                                    if (m_realHeader.frametype == 1 || m_realHeader.frametype == 2) {
                                        feeder.frameBuffer.add((new VideoNodeByLocalPlayBack(m_realHeader, mediaBuf, m_realHeader.media_length)));
                                    }
                                }
                                readPosition = m_readLength;
                                // -1 marks that no seek is pending; clearing it here lets the
                                // check after the loop tell a found frame from a failed scan.
                                playbackSeekTime = -1;
                                feeder.lastFrameTimestamp = 0;
                                break;
                            }
                            else {
                                fileStream.skip(m_realHeader.media_length);
                                m_readLength += 28 + m_realHeader.media_length;
                                continue;
                            }
                        }
                        // No matching I-frame was found before the end of the file
                        if(playbackSeekTime != -1)
                        {
                            playbackSeekTime = -1;
                            this.release();
                            return;
                        }

                    }

                    // While there is a backup of frames, limit the number of frames
                    // we allow to accumulate in the frameBuffer
                    while (feeder.frameBuffer.size() > 10) {
                        Thread.sleep(20);
                    }
                    // Get an entire Real Stream frame and its headers
                    fileStream.read(headerBuf);
                    RealMediaHeader m_realHeader = Protocol_APIs.getLocalPlayHead(headerBuf);
                    validateMediaLength(m_realHeader);

                    fileStream.read(mediaBuf, 0, m_realHeader.media_length);
                    readPosition += 28 + m_realHeader.media_length;
                    // If audio is requested, play the audio frame
                    if (m_realHeader.frametype == 1 || m_realHeader.frametype == 2) {
                        feeder.frameBuffer.add((new VideoNodeByLocalPlayBack(m_realHeader,
                                mediaBuf, m_realHeader.media_length)));
                    } else if (m_realHeader.frametype == 8 && audioPlayWanted) {
                        audioSource.add(new LocalAudioNode(mediaBuf, m_realHeader.media_length, 0x89));
                    }
                }
                // End of file: wait until the buffered frames are consumed, unless a stop is requested
                while (feeder.frameBuffer.size() > 0) {
                    if (playbackStopRequested) {
                        this.release();
                        playbackStopRequested = false;
                        return;
                    }
                    Thread.sleep(20);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if(fc !=null){
                    try {
                        fc.close();
                        LogUtil.error("ThreadReadLocalStream"," fc is close ");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if(fileStream != null){
                    try {
                        fileStream.close();
                        LogUtil.error("ThreadReadLocalStream"," fileInputStream is close ");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            this.release();
        }

        private void validateMediaLength(RealMediaHeader header) throws IOException {
            if (header.media_length < 0 || header.media_length > mediaBuf.length) {
                throw new IOException("Invalid media length: " + header.media_length);
            }
        }

        /**
         * The null checks let this run more than once; it is called on stop, on a failed seek and
         * after the finally block.
         */
        public void release() {
            if (feeder != null)
                feeder.stopLoop();
            if (ticker != null)
                ticker.stopPlaying();

            localPlaybackReader = null;
            feeder =null;
            ticker =null;
        }
    }

    class AudioSendThread extends Thread {
        public boolean running = true;
        private boolean capturing = true;
        private AudioRecord recorder;
        public boolean aecEnabled = false;
        public boolean aecActive = true;

        private int talkHandle = INVALID_HANDLE;

        public AudioSendThread() {
        }

        @Override
        public void run() {

            int tmpIndex = 0;
            byte[] out_pOutput;
            int[] out_pOutLen = new int[1];
            byte[] tmp = new byte[320];

            while (running) {
                // Until audioSendReady is set, the loop polls once a second.
                if (!audioSendReady) {
                    try {
                        LogUtil.error("core_", "send audio sleep");
                        sleep(1000);
                        continue;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Microphone data is read and sent only while isPaused is set and both the
                // recorder and audioBuffer3 exist.
                if (P2PNewDev.this.isPaused && this.recorder != null && audioBuffer3 != null) {
                    this.recorder.read(audioBuffer3, 0, audioBuffer3.length);

                    if (this.aecEnabled && this.aecActive) {
                        if (P2PNewDev.this.audioProcessor == null) continue;
                        // 160 samples at 8000 Hz is 20 ms, the 320 bytes of 16-bit mono PCM that
                        // the echo canceller processes per call.
                        short[] aecIn = new short[160];
                        // Little-endian matches the byte order that readSample and scaleVolume use
                        // for the same buffer.
                        ByteBuffer.wrap(P2PNewDev.this.audioBuffer3).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(aecIn);
                        P2PNewDev.this.audioProcessor.SetStreamDelay(30);
                        P2PNewDev.this.audioProcessor.ProcessCaptureStream(aecIn, 0);
                        ByteBuffer.wrap(P2PNewDev.this.audioBuffer3).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(aecIn);
                        tmpIndex++;
                    }

                    byte[] volumeUpOutput = new byte[audioBuffer3.length];
                    // 10^(20/100) is about 1.585, a gain of about 4 dB.
                    double multiple = Math.pow(10.0, 20 / 100.0);
                    scaleVolume(audioBuffer3, audioBuffer3.length, volumeUpOutput, 16, multiple);
                    out_pOutput = new byte[audioBuffer3.length];
                    // G.711 mu-law turns each 16-bit sample into one byte, so 320 PCM bytes encode
                    // to 160.
                    AdpcmCodec.G711U_AudioEncode(out_pOutput, out_pOutLen, volumeUpOutput, volumeUpOutput.length);
                    TalkHeader talkHeader = new TalkHeader();

                    if (this.aecEnabled && this.aecActive) {
                        // With AEC, two 160-byte encoded blocks are sent together
                        if (tmpIndex == 1 || tmpIndex == 2) {
                            System.arraycopy(out_pOutput, 0, tmp, (tmpIndex - 1) * 160, 160);
                            if (tmpIndex == 2) {
                                tmpIndex = 0;
                                byte[] data = talkHeader.getData(tmp, tmp.length);
                                // Nothing is written until a talk handle is set; INVALID_HANDLE is
                                // -1.
                                if (talkHandle > -1) PPCS_APIs.PPCS_Write(talkHandle, (byte) 0x03, data, data.length);
                            }
                        } else
                            tmpIndex = 0;
                    } else {
                        byte[] data = talkHeader.getData(out_pOutput, out_pOutLen[0]);
                        if (talkHandle > -1) PPCS_APIs.PPCS_Write(talkHandle, (byte) 0x03, data, data.length);
                    }
                }
            }
        }
        /**
         * Scales 16-bit PCM samples by the given factor, clamping to the 16-bit range.
         */
        public int scaleVolume(byte[] srcData, int len, byte[] destData,
                               int bitsPerSample, double multiple)
        {
            // Only 16-bit samples are scaled; for any other width destData is left untouched. len
            // must be even and fit both arrays.
            if (16 == bitsPerSample) {
                for (int i = 0 ; i < len ; i += 2) {
                    int result = this.readSample(srcData, i);

                    // Products past the 16-bit range are clamped; 30000 * 1.585 = 47550 becomes
                    // 32767.
                    result = (int)(result * multiple);
                    if (result > 32767) {
                        result = 32767;
                    } else if (result < -32768) {
                        result = -32768;
                    }

                    destData[i] = (byte)(result & 0xff);
                    destData[i + 1] = (byte)((result >> 8) & 0xff);
                }
            }
            return 0;
        }
        private short readSample(byte[] data, int offset) {
            // The low byte is masked to stay unsigned; the high byte keeps its sign, so bytes
            // 0x00, 0xFF read as -256.
            return (short)((data[offset] & 0xFF) | (data[offset + 1] << 8));
        }

        public synchronized void startRecording() {
            int audioSampleRate = 8000;
            int audioChannel = AudioFormat.CHANNEL_CONFIGURATION_MONO;
            int audioEncodingBit = AudioFormat.ENCODING_PCM_16BIT;
            int bufferSize = AudioRecord.getMinBufferSize(audioSampleRate, audioChannel, audioEncodingBit);
            recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, audioSampleRate, audioChannel, audioEncodingBit, bufferSize);
            LogUtil.error("core_", "send audio bufferSize:" + bufferSize);
            recorder.startRecording();
        }

        public synchronized void startRecordingDuplex(boolean supportsDuplex) {
            int sampleRate = 8000;
            int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
            int encoding = AudioFormat.ENCODING_PCM_16BIT;
            int audioSource = MediaRecorder.AudioSource.MIC;

            int bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, encoding);

            // VOICE_COMMUNICATION lets the platform apply its own voice processing to the captured
            // audio.
            if (supportsDuplex) {
                audioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
            }
            recorder = new AudioRecord(audioSource, sampleRate, channelConfig, encoding, bufferSize);
            LogUtil.error("core_", "send audio bufferSize:" + bufferSize);
            recorder.startRecording();
        }


        public synchronized void stopRecording() {
            if (recorder != null) {
                try {
                    // recorder is cleared only when stop and release both succeed; after a failure
                    // it keeps the old instance.
                    recorder.stop();
                    recorder.release();
                    recorder = null;
                } catch (Exception e) {
                    LogUtil.error("core_", "releaseAudioRecord fail");
                }
            }
        }
    }
}
