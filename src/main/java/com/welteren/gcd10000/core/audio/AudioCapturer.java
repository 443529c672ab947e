/*
 * Records microphone audio as 8 kHz mono 16-bit PCM and writes it twice: the raw bytes go back
 * into the source file, and each buffer passed through AdpcmCodec.G711U_AudioEncode goes into a
 * sibling file whose extension is replaced by .g711u. The constructor fixes that output path once,
 * and only when the source file already exists. startRecording blocks its calling thread in a read
 * loop, so stopRecording has to be called from another thread. The volatile recording flag is the
 * only state the two methods share.
 */
package com.welteren.gcd10000.core.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.welteren.core.AdpcmCodec;
import com.welteren.gcd10000.core.util.LogUtil;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/***
 * 用AudioRecord录音并获取PCM数据
 */

public class AudioCapturer {

    private static final String TAG = "AudioCapturer";

    private static final int AUDIO_SOURCE = MediaRecorder.AudioSource.MIC;
    private static final int SAMPLE_RATE = 8000; // 采样率
    private static final int CHANNEL_CONFIG_MONO = AudioFormat.CHANNEL_IN_MONO; // 单声道输入
    private static final int ENCODING_PCM_16BIT = AudioFormat.ENCODING_PCM_16BIT; // 16位PCM编码

    private AudioRecord recorder; // 录音对象
    private int status = 0; // 录音状态
    private volatile boolean running = false;
    private volatile boolean recording = false; // 录音循环标记
    public byte[] audioData = {};
    private File sourceFile; // 源文件
    private File outputFile; // 录音时转码生成的文件


    // 构造方法根据源文件路径生成转码文件路径
    public AudioCapturer(String filePath) {
        // The output path is derived only when the source exists; otherwise outputFile stays null
        // and startRecording returns at once. The path is cut at its last dot, so
        // /sdcard/rec/voice.pcm gives /sdcard/rec/voice.g711u, and a path with no dot makes
        // substring(0, -1) throw.
        this.sourceFile = new File(filePath);

        if (sourceFile.exists()) {
            // 替换扩展名生成g711u文件
            int endIndex = filePath.lastIndexOf(".");
            String fileName = filePath.substring(0, endIndex);
            String desPath = fileName + ".g711u";
            this.outputFile = new File(desPath);
        }
    }

    /***
     * 开始录音，循环读取并写入文件，直到调用stopRecording
     */
    public void startRecording() {
        audioData = new byte[]{};
        Log.i(TAG, "开始录音");
        int audioSource = AUDIO_SOURCE; // 输入源
        int sampleRate = SAMPLE_RATE;
        int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
        int audioFormat = ENCODING_PCM_16BIT;

        BufferedOutputStream bos;
        DataOutputStream dos = null;
        DataOutputStream dd = null;
        AudioRecord audioRecord = null;

        if (this.outputFile == null) {
            Log.e(TAG, "pcm未创建");
            return;
        }
        // 如果存在 先删除
        if (this.outputFile.exists()) {
            Log.e(TAG, "删除文件");
            this.outputFile.delete();
        }
        try {
            // 目标文件
            this.outputFile.createNewFile();
            Log.e(TAG, "创建文件");
        } catch (IOException e) {
            Log.e(TAG, "未能创建");
            throw new IllegalStateException("未能创建" + this.outputFile.toString());
        }
        try {
            OutputStream os = new FileOutputStream(this.outputFile);
            bos = new BufferedOutputStream(os);
            dos = new DataOutputStream(bos);

            // Opening a FileOutputStream on the source truncates it, so the file's previous
            // contents are replaced by this session's raw PCM.
            OutputStream sourceOs = new FileOutputStream(this.sourceFile);
            BufferedOutputStream bbos = new BufferedOutputStream(sourceOs);
            dd = new DataOutputStream(bbos);

            int bufferSize = AudioRecord.getMinBufferSize(sampleRate,
                    channelConfig, audioFormat);

            audioRecord = new AudioRecord(audioSource, sampleRate,
                    channelConfig, audioFormat, bufferSize);

            audioRecord.startRecording();
            Log.i(TAG, "开始录音");

            recording = true;

            while (recording) {

                byte[] buf = new byte[bufferSize];

                int bufferReadResult = audioRecord.read(buf, 0, buf.length);

                int[] out_pOutLen = new int[1];

                byte[] out_buf = new byte[buf.length];

                AdpcmCodec.G711U_AudioEncode(out_buf, out_pOutLen, buf, buf.length);
                LogUtil.error("core_", out_buf.length + "/out_pOutLen" + out_pOutLen[0]);

                // The encoder fills a buffer as long as the input, and only its first half is
                // kept: for a 640-byte buffer, 320 encoded bytes reach the output file.
                byte[] halfbytes = new byte[out_buf.length / 2];

                System.arraycopy(out_buf, 0, halfbytes, 0, halfbytes.length);

                for (int i = 0; i < halfbytes.length; i++) {
                    dos.write(halfbytes[i]);
                }

                // Only the count reported by the read is written raw, so a short read writes fewer
                // bytes and a negative error code writes none.
                for (int i = 0; i < bufferReadResult; i++) {
                    dd.write(buf[i]);
                }
            }

            audioRecord.stop();
            dos.close();
            dd.close();
        } catch (Throwable t) {
            // Any failure, including a recorder that could not start, is only logged and the
            // caller gets no signal; the finally block still releases the recorder and closes both
            // streams.
            Log.e(TAG, "录音失败");
        } finally {
            if (audioRecord != null) {
                audioRecord.release();
            }
            closeQuietly(dos);
            closeQuietly(dd);
        }
    }

    /**
     * Ignores null and IOException; it also runs after the loop's own close calls on a normal
     * exit, so a stream can be closed twice.
     */
    private static void closeQuietly(OutputStream out) {
        if (out == null) {
            return;
        }
        try {
            out.close();
        } catch (IOException ignored) {
        }
    }

    /***
     * 停止录音，返回转码文件路径
     */
    public String stopRecording() {
        // Only the flag is cleared, so the path can come back while startRecording is still
        // finishing its last read and closing the files; a caller that needs the complete file
        // must wait for startRecording to return. An empty string means no output file was set up
        // or it no longer exists.
        recording = false;
        if (this.outputFile != null && this.outputFile.exists()) {
            return this.outputFile.getAbsolutePath();
        }
        return "";
    }
}
