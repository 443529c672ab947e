/*
 * Downloads the files in a list of OBS_FILE entries, in ranged chunks, from the bucket named by
 * ObsOkhttpManager.OBS_bucket, and feeds the bytes to the ObsStreamParse channel numbered
 * parseIndex. The constructor picks the starting file, either by play time or by matching an
 * I-frame file's begin time, and the byte offset inside it. run then moves forward file by file
 * until the list ends, running is cleared, or an error other than 403/404 occurs. While paused is
 * set, a file's chunks are collected in fileBuffer, ObsPlayManager is told the file is done, and
 * the thread waits on itself until another thread clears paused and notifies it, after which it
 * feeds the whole file. Other threads drive it through the public fields.
 */
package com.welteren.gcd10000.core.audio.obs;

import com.welteren.core.ObsStreamParse;
import com.welteren.gcd10000.core.device.ObsPlayManager;
import com.welteren.gcd10000.core.entity.OBS_FILE;
import com.welteren.gcd10000.core.entity.ObsOkhttpManager;
import com.welteren.gcd10000.core.util.LogUtil;
import com.obs.services.exception.ObsException;
import com.obs.services.model.GetObjectRequest;
import com.obs.services.model.ObsObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

public class ObsDownloadThread extends Thread {
    /**
     * One less than 50 KiB because range ends are inclusive: each middle request covers readOffset
     * to readOffset + 51199, which is 51200 bytes.
     */
    private final int chunkSize =  50*1024 - 1  ;
    public boolean running = true;
    public int fileIndex = 0;
    /**
     * 当前文件最后一个字节的索引
     */
    private long fileLastByte = 0;
    /**
     * 开始断点
     */
    private long readOffset = 0;
    /***
     * 是否开始下载新文件
     */
    private boolean firstChunk = true;
    private boolean ended = false;
    private List<OBS_FILE> files;
    /**
     * Set when a 403 or 404 skip moves on to the next file; nothing here clears it.
     */
    public boolean switched = false;
    /**
     * While false, run checks again every 500 ms without downloading.
     */
    public boolean downloadEnabled = true;
    /**
     * A negative value makes inputVideoData return -1 without calling the parser. A 403/404 skip
     * replaces this value with a recreated channel.
     */
    public int parseIndex = -1;
    /**
     * While true, chunks are copied into fileBuffer instead of being parsed. After a file's last
     * chunk, run blocks in wait() on this object until the flag is cleared and the thread is
     * notified.
     */
    public boolean paused = false;
    /**
     * Holds one file from readOffset to its end and is sized on the file's first chunk; it is
     * zero-filled and dropped once the paused feed has parsed it.
     */
    private byte[] fileBuffer;
    private OBS_FILE currentFile;
    private int bufferOffset = 0;

    public ObsDownloadThread(List<OBS_FILE> allFile,int newParseIndex, OBS_FILE IFrameFile, long playtime ) {
        files = allFile;
        // Without an I-frame file the start is chosen by time. A null or empty list gives -1,
        // which returns before parseIndex is set and makes run exit at once.
        if (IFrameFile == null) {
            fileIndex = findIndexByTime(playtime);
            if(fileIndex==-1){
                return;
            }
            currentFile = files.get(fileIndex);
            readOffset = files.get(fileIndex).pos ;
            LogUtil.error("core_","download thread IFrameFile null begin: curIndex:"+fileIndex+" pos::" +readOffset);
        }else {
            currentFile = IFrameFile;
            fileIndex = findIndexByFile(IFrameFile);
            // readOffset is read after findIndexByFile, so with no match it comes from the last
            // file that method put in currentFile, and with a match it comes from the I-frame
            // file's own pos.
            readOffset = currentFile.pos;
        }
        this.parseIndex = newParseIndex;
        LogUtil.error("core_","download thread begin: curIndex:"+fileIndex+" readIndex:" +readOffset);
    }

    @Override
    public void run() {
        if(fileIndex ==-1){
            return;
        }
        while (running) {
            if (!downloadEnabled) {
                try {
                    sleep(500);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                continue;
            }
            // Without a client, authentication is started and the loop retries after 200 ms
            // without using up a range.
            if(ObsOkhttpManager.obsClient==null){
                ObsOkhttpManager.obs_auth();
                try {
                    sleep(200);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                continue;
            }
            // The list ends here also when the last chunk of the last file failed.
            if (fileIndex > files.size() - 1) {
                break;
            }
            OBS_FILE obs_file = files.get(fileIndex);
            if (firstChunk) {
                // The last byte depends only on the file size, while the first range starts at
                // readOffset, which is the file's pos only for the starting file and 0 for every
                // later file.
                this.fileLastByte = (0 +obs_file.size) -1;
                firstChunk = false;
                this.fileBuffer = new byte[(int) (obs_file.size - readOffset)];
                this.bufferOffset = 0;
            }

            GetObjectRequest getObjectRequest = new GetObjectRequest(ObsOkhttpManager.OBS_bucket, obs_file.fileUrl);

            getObjectRequest.setRangeStart(readOffset);

            LogUtil.warn("download_1","parseIndex" + parseIndex + " curIndex:" + fileIndex + " obs readIndex:" + readOffset + " curFileLastByteIndex:" + fileLastByte + " size:" + files.size() + " len:" + obs_file.size);

            // Example for a 120000-byte file read from offset 0: the ranges are 0 to 51199 and
            // 51200 to 102399; then 102400 + 51199 reaches the last byte 119999, so the final
            // range is 102400 to 119999. In that case fileIndex moves on and firstChunk is set
            // before the request, so later code reads firstChunk as meaning this request finished
            // a file, while obs_file still names that file.
            if ((readOffset + chunkSize) >= fileLastByte)   //下载当前文件最后一块
            {
                this.readOffset = fileLastByte;
                getObjectRequest.setRangeEnd(fileLastByte);
                fileIndex++;
                this.readOffset = 0;
                this.firstChunk = true;
            } else {
                getObjectRequest.setRangeEnd(readOffset + chunkSize);
                readOffset = readOffset + chunkSize + 1;
            }

            final ObsObject obsObject;
            try {
                obsObject = ObsOkhttpManager.obsClient.getObject(getObjectRequest);
            } catch (ObsException e) {
                //文件无权限或不存在时跳到下一个文件，其他错误结束下载
                LogUtil.warn("core_", "obs download error. index:" + fileIndex + "responsecode:" + e.getResponseCode() + "e:" + e.toString());
                // 403 and 404 skip to the next file and recreate the parser index. Any other error
                // ends the thread. A failed last chunk has already moved fileIndex on (firstChunk).
                if ("403".equals(e.getErrorCode()) || 404 == e.getResponseCode() || 403 == e.getResponseCode()) {
                    if (!firstChunk) {
                        fileIndex++;
                    }
                    readOffset = 0;
                    firstChunk = true;
                    if (fileIndex > files.size() - 1) {
                        LogUtil.warn("core_", "obs download break curIndex:" + fileIndex);
                        break;
                    }
                    switched = true;
                    parseIndex = resolveParseIndex(parseIndex);
                } else {
                    LogUtil.error("core_", "obs download break curIndex:" + fileIndex);
                    break;
                }
                continue;
            }

            final InputStream in;
            try {
                in = obsObject.getObjectContent();
                final ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
                final byte[] buf = new byte[1024];
                int ch;
                while ((ch = in.read(buf)) != -1) {
                    bytestream.write(buf, 0, ch);
                }
                final byte[] videoData = bytestream.toByteArray();
                bytestream.close();
                in.close();
                int parseRet = -1;
                byte[] lastInput = videoData;
                if (paused) {
                    // In paused mode each chunk lands in fileBuffer at bufferOffset. Chunks before
                    // the last one only accumulate and leave parseRet at -1, so no retry follows
                    // them.
                    System.arraycopy(videoData, 0, this.fileBuffer, this.bufferOffset, videoData.length);
                    this.bufferOffset += videoData.length;
                    if (firstChunk) {
                        // Reached only after the file's final chunk, when fileBuffer is complete;
                        // ObsPlayManager is notified before this thread blocks.
                        ObsPlayManager.getInstance().onChannelDone(this.parseIndex);
                        try {
                            if (paused){
                                LogUtil.warn("download_3", "obsStreamParseIndex" + parseIndex + " download fist");
                                synchronized (this) {
                                    // The flag is checked again after every wakeup; an interrupt
                                    // during the wait ends the thread with a RuntimeException.
                                    while (paused) {
                                        this.wait();
                                    }
                                }
                            }else {
                                LogUtil.warn("download_3", "obsStreamParseIndex" + parseIndex + " download last");
                            }

                        } catch (InterruptedException e) {
                            throw new RuntimeException(e);
                        }
                        paused = false;
                        LogUtil.warn("download_3", "obsStreamParseIndex" + parseIndex + " download end before parse size:");
                        // Large files go to the parser in slices of at most 512000 bytes. For
                        // example, 1300000 bytes go as 512000, 512000 and 276000. A slice the
                        // parser refuses as busy (6) is sent again a second later, before the next.
                        if (fileBuffer.length >= 500 * 1024) {
                            int srcPos = 0;
                            for (;;) {
                                if (srcPos >= fileBuffer.length) {break;}
                                int copyLen = Math.min(500 * 1024, fileBuffer.length - srcPos);
                                byte[] dst = new byte[copyLen];
                                System.arraycopy(this.fileBuffer, srcPos, dst, 0, copyLen);
                                LogUtil.error("core_", "obs download copy and input :" + copyLen);
                                parseRet = this.inputVideoData(dst, dst.length);
                                // Once running has been cleared, a busy slice is not retried:
                                // srcPos still advances, so each remaining slice is sent once.
                                if (parseRet == 6 && this.running) {
                                    try {
                                        Thread.sleep(1000);
                                    } catch (InterruptedException e) {
                                        throw new RuntimeException(e);
                                    }
                                    continue;
                                }
                                srcPos += copyLen;
                                lastInput = dst;
                            }
                        } else {
                            parseRet = this.inputVideoData(this.fileBuffer, this.fileBuffer.length);
                            if (parseRet == 6) {
                                // The copy is needed because fileBuffer is zero-filled and
                                // released just below, while the retry loop still resends
                                // lastInput.
                                lastInput = Arrays.copyOf(this.fileBuffer, this.fileBuffer.length);
                            }
                        }
                        Arrays.fill(this.fileBuffer, (byte) 0);
                        this.fileBuffer = null;
                    }
                } else {
                    LogUtil.error("download_4", "before input:" + parseIndex);
                    parseRet = this.inputVideoData(videoData, videoData.length);
                    LogUtil.error("download_4", "end input:" + parseIndex + " parseRet:" + parseRet);
                }

                // A result of 6 makes the thread resend the same input data every second until input
                // returns 0 or running is cleared.
                if (parseRet == 6) {
                    // This local flag shadows the field. The loop condition also checks
                    // this.running, the shared stop flag, so a stop request still ends the
                    // retries.
                    boolean running = true;
                    while (running && this.running) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e){
                            throw new RuntimeException(e);
                        }
                        LogUtil.error("download_4", "obs download: while parse: before input:" + parseIndex);
                        int whileRet = this.inputVideoData(lastInput, lastInput.length);
                        LogUtil.error("download_4", "obs download: while parse: end input:" + parseIndex + " parseRet:" + whileRet);
                        if (whileRet == 0) {
                            running = false;
                        }
                    }
                }


                LogUtil.warn("download_2", "parseIndex" + parseIndex + "curIndex:" + fileIndex + " file:" + obs_file.fileUrl + " download:" + videoData.length
                        + " parseRet:" + parseRet);

                // After the final chunk of the last file, fileIndex is past the end, so the loop
                // stops here, before updateMainChannel is called for that file.
                if (fileIndex > files.size() - 1) {
                    LogUtil.error("core_", "obs download break curIndex:" + fileIndex);
                    break;
                }
                if (firstChunk) {
                    // Called once per completed file, with the parse channel and the end time of
                    // the file just finished plus 1000.
                    ObsPlayManager.getInstance().updateMainChannel(parseIndex,obs_file.endtime+1000);
                }
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } catch (IOException e) {
                // A read failure is only logged. The offsets already point past this range, so the
                // next pass requests the following range or file.
                LogUtil.error("core_", "obs download error. index:" + fileIndex + " readIndex:" + readOffset);
            }
        }

    }

    /**
     * Returns the parser's result unchanged; run ends a retry on 0 and retries on 6. While
     * parseIndex is negative, -1 comes back without any parser call.
     */
    public int inputVideoData(byte[] video_data, int data_len) {
        int res = -1;
        if (parseIndex < 0) {
            return res;
        } else {
            return ObsStreamParse.getInstance().syncInput(parseIndex, video_data, data_len);
        }
    }


    /**
     * 按时间查找文件索引：优先返回包含该时间的文件，
     * 否则返回第一个开始时间不早于该时间的文件，都没有时返回0
     * @param timestamp
     * @return
     */
    private int findIndexByTime(long timestamp) {
        // Example with files spanning 100 to 200 and 300 to 400: time 150 returns 0 because that
        // file contains it, 250 returns 1 as the first later start, and 500 finds neither and
        // falls back to 0. A null or empty list returns -1.
        int fadingIndex = -1;
        if(files!=null&& files.size()>0)
        {

            for (int i = 0; i < files.size(); i++) {
                if(files.get(i).beginTime>=timestamp&&fadingIndex==-1){
                    fadingIndex = i;
                }
                 if(files.get(i).beginTime<= timestamp && files.get(i).endtime>=timestamp){
                    return i;
                }
            }

            if(fadingIndex ==-1)
                fadingIndex = 0;
        }
        return fadingIndex;
    }

    /**
     * Matches on beginTime only. Besides returning an index, it resets currentFile on the null
     * path (index 0) and on the no-match path (last index).
     */
    private int findIndexByFile(OBS_FILE currentObsFile)
    {
        if (currentObsFile == null) {
            currentFile = files.get(0);
            return 0;
        }else {
            for (int i = 0; i < files.size(); i++) {
                OBS_FILE obs_file = files.get(i);
                if(obs_file.beginTime == currentObsFile.beginTime){
                    return i;
                }
            }

            LogUtil.error("core_","desFile not match");
            currentFile = files.get(files.size()-1);
            return files.size()-1;
        }
    }

    /**
     * Asks ObsPlayManager to recreate the parse channel and takes element 1 of the returned array
     * as the new parseIndex.
     */
    private int resolveParseIndex(int newIndex) {
        ObsPlayManager manager = ObsPlayManager.getInstance();
        return manager.recreateStreamParse(newIndex)[1];
    }

}
