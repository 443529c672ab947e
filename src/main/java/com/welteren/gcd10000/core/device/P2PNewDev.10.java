package com.welteren.gcd10000.core.device;

import com.welteren.core.FfmpegIF;
import com.welteren.gcd10000.core.P2PInterface.IAVListener;
import com.welteren.gcd10000.core.P2PInterface.P2POfflineListener;
import com.welteren.gcd10000.core.entity.RealMediaHeader;
import com.welteren.gcd10000.core.global.ConstantsCore;
import com.welteren.gcd10000.core.util.ByteUtils;
import com.welteren.gcd10000.core.util.LogUtil;
import com.p2p.h265_api.HWH265_APIs;
import com.p2p.h265_api.HWH265_GetWidth_APIs;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.concurrent.ConcurrentHashMap;

public class P2PNewDev {
	private static final String TAG = P2PNewDev.class.getSimpleName();

	public final static int MAX_MEMORY = (int)ConstantsCore.lMaxMemory; 
	public final static int MAX_VIDEO_BUFF = (int)ConstantsCore.lMaxVideoBuff; 
    public static final String CONN_SERVER_TYPE = "CONN_SERVER";
	public static final int BUFFER_OVERFLOW_ERROR = -5000;
	public final static int INVALID_HANDLE = -1 ;
	public static final byte DEFAULT_SEARCH_CODE = 2;
	private final static int DEFAULT_SPEED = 1;
	private static final byte[] HEADER_PREFIX = ByteUtils.toBytes(-16776797);
	private RemoteSpeakPlayThread duplexThread;
	private Class callbackClass;
	private Method dataCallbackMethod;
	private Method callbackMethod;
	public String currentDid;
	private LinkedHashMap<String, Integer> channelIndexMap;
	private LinkedHashMap<String, DeviceSession> deviceSessions= new LinkedHashMap<>();
	private LinkedHashMap<String, IAVListener> avListeners = new LinkedHashMap<>();
	/**存放解码任务的队列*/
	public ConcurrentHashMap<String, FifoDecodeThread> decodeTasks = new ConcurrentHashMap<>(16);
	public ConcurrentHashMap<String, EasyCamFifoDecoder> audioPlayers = new ConcurrentHashMap<>(16);
	public ConcurrentHashMap<String, StreamReader> connectionMap = new ConcurrentHashMap<>(4);
	/**离线监听**/
	public ConcurrentHashMap<String, P2POfflineListener> offlineListeners = new ConcurrentHashMap<>(4);
	public ConcurrentHashMap<String, P2PReadThread> avSenders = new ConcurrentHashMap<>(4);
	private boolean connecting = false;
	private PlayAudioThread audioThread = null;
	public boolean enabled = true;
	private String backChannelNo = "0";
	private boolean audioSendReady = false;
	private AudioSendThread sessionHandler = null;
	private boolean isPaused = false;
	private boolean isNotPlay = false;
	private boolean audioPlaying = false;
	private boolean isFinished = false;
	private int audioChannel = -1;
	private int audioLimitChannel = -1;
	private AudioFrameFifo backChannelBuffer = new AudioFrameFifo();
    private AudioFrameFifo audioBuffer = new AudioFrameFifo();
	private int playMode= 0; //0为直播，1为回放

	public boolean isPlaybackMode = false;
	public boolean isLive = true;
	public boolean paused = false;
	public boolean closed = false;

	private int playbackSpeed2 = DEFAULT_SPEED;
	public boolean aovSeek = false;
	private boolean highLatency = false;
    private long aovSeekTime = 0L;


	class FifoDecodeThread implements Runnable
    {
		/**帧类型*/
		private int m_nFrameType;
		/**YUV图片的尺寸.单位：字节*/
		private int yuvSize;
		/**帧数据的长度*/
		private int m_nFrameSize;
		private int timeUsed;
		private IAVListener listener;
		private IAVListener subListener;
		private long frameInterval;
		private long lastArriveTime;
		private long arriveTime;
		private int m_nTV_Sec;					/**秒数*/
		private int m_nTvMSec;					/**毫秒数*/
		/** 是否正常运行  	 */
		public boolean running = true;
		private int m_nWidth = 0;
		private int m_nHeight = 0;
		/** 解码得到的图片的尺寸   */
		private int[] codecInfo = new int[4];
		/** 解码后写入的数据 */
		private byte[] yuvBuffer = new byte[0];
		/** 解码失败后等待I帧 */
		private boolean needReset = false;
		private long m_StartTime = 0L;
		private long lastDecodeEnd = 0L;
		private int m_nReSleepTime = 0;
		/**多余帧的延迟时间*/
		private int nLiveRemainTime = 0;
		/**解码端休眠时间*/
		private int m_nSleepTime = 0;
		/**上次解码帧的时间*/
		private long lastDecodeTime = 0L;
		/**视频帧帧序号  应用层丢帧使用*/
		private int lastFrameNo = 0;
		private int[] spsSize = new int[2];
		private byte reserved = -1;
		/**帧头的时间值 */
		private long m_nCurrentFramenTime = 0L;
		private int ret264 = -1;
		private Integer spsWidth = new Integer(0);
		private Integer spsHeight = new Integer(0);
		private Integer spsDepth = new Integer(0);
		private int[] spsInfo = new int[3];
		private int codeRate = 0;
		private int errorCount2 = 0;
		/**翻倍休眠时间 */
		private boolean doubleSleep = false;
		boolean resetStartTime = true;
        /**解码缓冲区*/
        public VideoNodeBuffer frameQueue;
		private String key;
		private String did;
		private int channel;
		/**设备在m_nInitH265DecoderMore的下标*/
		private int decoderIndex;
		private String decoderKey;

		private void decodeAV(RealMediaHeader m_header, byte[] mCompletePacket, int mCompletePacketLen)
		{
			recordFrame(m_header, mCompletePacket, mCompletePacketLen);
			m_nTV_Sec = m_header.tv_sec;
			m_nTvMSec = m_header.tv_msec;
			m_nFrameType = m_header.frametype;
			String sync_codeStr = Integer.toHexString(m_header.sync_code);

			// toHexString gives the unsigned lowercase hex of the whole 32-bit sync code. Live
			// mode drops frames marked "ff0001a6" and playback mode drops frames marked "ff0001a5"
			// before any state is touched.
			if ((playMode == 0 && "ff0001a6".equalsIgnoreCase(sync_codeStr)) || (1 == playMode && "ff0001a5".equalsIgnoreCase(sync_codeStr)))
			{
				return;
			}

			// 播放历史视频
			if (1 == playMode)
			{
				// Playback timestamp in ms: tv_sec 5 and tv_msec 250 give 5250.
				m_nCurrentFramenTime = m_nTvMSec + m_nTV_Sec * 1000L;

				if(isPlaybackMode){
					// While isPlaybackMode is set, a frame with the same resevered[0] as the last
					// one seen empties the queue and is dropped. Only an I-frame (type 1) with a
					// new value ends that state.
					if(reserved==m_header.resevered[0]){
						frameQueue.clear();
						return;
					}
					if(m_nFrameType!=1){
						return;
					}
					reserved = m_header.resevered[0];
					isPlaybackMode = false;
				}else{
					reserved = m_header.resevered[0];
				}

				// In playback, a non-I frame that does not directly follow lastFrameNo is dropped.
				// An I-frame always restarts the sequence.
				if (lastFrameNo + 1!= m_header.frameno && m_nFrameType != 1) {
					return;
				}
			}
			else
			{
				// Live mode divides tv_msec by 1000 before adding: tv_sec 5 and tv_msec 250000
				// give 5250. The int is truncated by the division.
				m_nCurrentFramenTime = m_nTvMSec / 1000L + m_nTV_Sec * 1000L;
			}

			arriveTime = System.currentTimeMillis();
			frameInterval = arriveTime - lastArriveTime;

			int codec_id = m_header.codec_id;
			if (codec_id == 80)
			{
				// Decoder slot -1 means no decoder has been created yet. It is only created from
				// an I-frame's SPS, so earlier P-frames are skipped.
				if (ConstantsCore.m_nInitH265DecoderMore[decoderIndex] == -1 && m_nFrameType != 1)
				{
					LogUtil.d(TAG, "clear not I frame data key=" + key + ",framteType=" + m_nFrameType);
				}
				//清除当前未解码成功的数据，直到I帧到来
				else if (!needReset || m_nFrameType == 1)
				{
					needReset = false;
					if (m_nFrameType == 1)
					{
						/** 根据i帧获取图片的尺寸 */
						int Ret = HWH265_GetWidth_APIs.getSpsInfoFromFrame(mCompletePacket, mCompletePacketLen, spsInfo, 80);
						spsWidth = spsInfo[0];
						spsHeight = spsInfo[1];
						spsDepth = spsInfo[2];
						if (Ret < 0) {
							writeLog("265_getSpsInfoFromFrame:" + Ret);
							LogUtil.e("core_", "getSpsInfoFromFrame 265_I Ret:" + Ret);
							return;
						}
						Arrays.fill(spsSize, 0);
						int ret2 = HWH265_GetWidth_APIs.h265ParseSequenceParameterSet(mCompletePacket, spsHeight, spsSize, spsWidth);
						if (ret2 < 0) {
							writeLog("265_h265ParseSequenceParameterSet:" + ret2);
						}
						// If SPS parsing leaves no usable size, the decoder is built at 1920x1080.
						if (spsSize[0] <= 0 || spsSize[1] <= 0) {
							spsSize[0] = 1920;
							spsSize[1] = 1080;
							LogUtil.w("core_", "dataSize <= 0 resize 1920:1080");
						}

						// Each decoderIndex slot gets one decoder. It is deleted and recreated
						// only when an I-frame reports a different width or height.
						if (ConstantsCore.m_nInitH265DecoderMore[decoderIndex] == -1)
						{
							ConstantsCore.m_nInitH265DecoderMore[decoderIndex] = HWH265_APIs.createWithChannel(decoderIndex, spsSize[0], spsSize[1]);
							this.m_nWidth = spsSize[0];
							this.m_nHeight = spsSize[1];
						}
						else if (spsSize[0] != m_nWidth || spsSize[1] != m_nHeight)
						{//h265前后宽高分辨率不同重建解码器
							LogUtil.e("core_", "h265 w h change decode reinit");

							HWH265_APIs.delete(decoderIndex);
							ConstantsCore.m_nInitH265DecoderMore[decoderIndex] = -1;
							ConstantsCore.m_nInitH265DecoderMore[decoderIndex] = HWH265_APIs.createWithChannel(decoderIndex, spsSize[0], spsSize[1]);

							this.m_nWidth = spsSize[0];
							this.m_nHeight = spsSize[1];
						}

						// m_StartTime is seeded only before the first decoded frame; afterwards it
						// is reset after each frame below.
						if (lastDecodeTime == 0L)
						{
							m_StartTime = System.currentTimeMillis();
						}
					}

					if(playMode == 0){
						// lastFrameNo 0 means nothing has been decoded, so the gap check is
						// skipped. After a gap in live mode, only an I-frame is decoded.
						if (m_header.frameno != lastFrameNo + 1 && lastFrameNo != 0){
							LogUtil.e("core_", "丢帧或窜帧后从I帧开始解码m_nLastFrameNo:" + lastFrameNo +"cur frameno:"+m_header.frameno + "frametype:" + m_header.frametype+"key:"+key);

							//p帧到来不进行处理，等待i帧出现
							if (m_nFrameType != 1){
								return;
							}
						}
					}

					// After an aov seek, frames more than 5000 ms older than the seek target are
					// dropped. The first frame that passes clears aovSeekTime, so later frames are
					// not checked.
					if (aovSeek && aovSeekTime > 0L && aovSeekTime - m_nCurrentFramenTime > 5000L)
					{
						LogUtil.e("core_", "aov 定位后丢帧:" + m_nCurrentFramenTime);
						writeLog("aovSeekTime - CurrentFramenTime > 5 * 1000");
						return;
					}
					aovSeekTime = 0L;

					int nFrameSizeH265 = m_header.media_length;
					if (nFrameSizeH265 > 0 && nFrameSizeH265 <= mCompletePacket.length)
					{
						try
						{
							if (m_nWidth <= 0 || m_nHeight <= 0)
							{
								return;
							}
							// Sizes beyond 19200x10800 fall back to 1920x1080.
							if (m_nWidth > 1920 * 10 || m_nHeight > 1080 * 10)
							{
								m_nWidth = 1920;
								m_nHeight = 1080;
							}

							// A full-size plane plus two quarter planes, so 1920x1080 needs
							// 3110400 bytes. The buffer is reallocated only when this size
							// changes.
							int b1 = m_nWidth * m_nHeight * 3 / 2;
							this.yuvSize = b1;
							if (this.yuvBuffer.length != b1)
							{
								this.yuvBuffer = new byte[b1];
							}

							int retH265 = HWH265_APIs.decodeAU(decoderIndex, mCompletePacket, nFrameSizeH265, this.yuvBuffer, b1, this.codecInfo);
							if (retH265 <= 0)
							{
								writeLog("265_decodeAU:" + retH265 + " type:" + m_nFrameType);
								LogUtil.e("core_", "decodeAU 265_ Ret:" + retH265);
								needReset = true;//解码失败，需要重置为I帧来刷新
								return;
							}

							// The size reported by the decoder replaces the SPS size for dispatch
							// and the next buffer.
							if (m_nWidth != codecInfo[0] || m_nHeight != codecInfo[1])
							{
								LogUtil.e(TAG, "retH265 yuv width or height is chang: " + m_nWidth + " " + m_nHeight + " " + codecInfo[0] + " " + codecInfo[1] + " " + key);

								m_nWidth = codecInfo[0];
								m_nHeight = codecInfo[1];
							}
							lastDecodeEnd = System.currentTimeMillis();
							if (lastDecodeTime != 0L)//第1次解码不用计算时间
							{
								// The target sleep is the timestamp gap to the previously decoded
								// frame. A zero or negative gap becomes 40 ms.
								m_nSleepTime = (int) (m_nCurrentFramenTime - lastDecodeTime);
								if (m_nSleepTime <= 0)
								{
									m_nSleepTime = 40;
								}
							}

							// At speed 1, the first frame or a gap over 1000 ms uses 40 ms, so a
							// pause in the stream does not stall playback.
							if (!aovSeek && (lastDecodeTime == 0L || m_nSleepTime > 1000) && playbackSpeed2 == 1)
							{
								LogUtil.w("core_", "playbackSpeed:1 m_nSleepTime:40");
								m_nSleepTime = 40;
							}
							if (m_nSleepTime > 8 * 1000 && playbackSpeed2 > 1)
							{
								m_nSleepTime = 40;
							}

							//p帧不连续，有丢帧，重置延迟
							if (!aovSeek && m_header.frameno != lastFrameNo + 1 && playbackSpeed2 == 1)
							{
								m_nSleepTime = 0;
								nLiveRemainTime = 0;
							}

							lastFrameNo = m_header.frameno;
							lastDecodeTime = m_nCurrentFramenTime;

							// Time spent since the last frame minus the previous sleep scaled by
							// speed. Start 1000, end 1065, previous sleep 40 at speed 1 gives 25.
							// Values outside 1..1000, or an unset start, become 40.
							timeUsed = (int) (lastDecodeEnd - m_StartTime - m_nReSleepTime / playbackSpeed2);
							if (timeUsed > 1000 || m_StartTime == 0L || timeUsed <= 0)
							{
								timeUsed = 40;
							}

							// m_StartTime 0 forces timeUsed to 40 on the next frame.
							if(highLatency && resetStartTime){
								m_StartTime = 0L;
							}else{
								m_StartTime = System.currentTimeMillis();
							}

							LogUtil.w("H265_", "m_nSleepTime:" + m_nSleepTime + " nTimeUsed:" + timeUsed + " m_nRemainTime:" + nLiveRemainTime + " sleep m_nReSleepTime: " + m_nReSleepTime + " m_nReSleepTime / playbackSpeed:" + (m_nReSleepTime / playbackSpeed2)+"type:"+m_nFrameType+"size:"+frameQueue.size() + " no:" + m_header.frameno + " type:" + m_header.frametype);

							if(playMode != 0)
							{
								// Playback sleeps the gap minus work time and carried lag, divided
								// by speed. Gap 40, used 10, lag 5 give 25 ms, or 12 ms at speed
								// 2. Otherwise the overrun is carried as lag and dropped once it
								// exceeds 1000.
								if (m_nSleepTime > timeUsed + nLiveRemainTime)
								{
									// During an aov seek, gaps of 900 ms or more are shortened to
									// a 250 ms budget, never below zero.
									if(aovSeek && m_nSleepTime >= 900){
										m_nReSleepTime = 250 - timeUsed - nLiveRemainTime;
										if(m_nReSleepTime < 0){
											m_nReSleepTime = 0;
										}
									}else{
										m_nReSleepTime = m_nSleepTime - timeUsed - nLiveRemainTime;
									}
									// An interrupt here reaches the outer catch, so this frame is
									// not dispatched.
									Thread.sleep(m_nReSleepTime / playbackSpeed2);
									nLiveRemainTime = 0;
								}
								else
								{
									nLiveRemainTime = timeUsed + nLiveRemainTime - m_nSleepTime;
									m_nReSleepTime = 0;
									if (nLiveRemainTime > 1000)
									{
										nLiveRemainTime = 0;
									}
								}
							}
							else if (frameQueue.size() > (highLatency ? 30 : 15))
							{
								nLiveRemainTime = 0;
								m_nReSleepTime = 0;
							}
							else if (m_nSleepTime <= timeUsed + nLiveRemainTime)
							{
								nLiveRemainTime = timeUsed + nLiveRemainTime - m_nSleepTime;
								m_nReSleepTime = 0;
							}
							else
							{
								m_nReSleepTime = m_nSleepTime - timeUsed - nLiveRemainTime;

								// doubleSleep switches on at 3 or fewer queued frames and off at 6
								// or more. Between those levels it keeps its state, so sleeps are
								// doubled until the queue refills.
								if(highLatency && frameQueue.size() <= 3 && !doubleSleep){
									LogUtil.d("live_H264_", "doubleSleep:" + doubleSleep);
									doubleSleep = true;
								}

								if (highLatency && frameQueue.size() >= 6 && doubleSleep){
									LogUtil.d("live_H264_", "doubleSleep:" + doubleSleep);
									doubleSleep = false;
								}

								if(doubleSleep){
									m_nReSleepTime *= 2;
								}
								Thread.sleep(m_nReSleepTime);
								nLiveRemainTime = 0;
							}

							/** h265视频数据回调接口 */
							dispatchYuv(did, channel, m_nWidth, m_nHeight, m_nTV_Sec, codeRate, yuvBuffer);
						}
						catch (Exception e)
						{
							LogUtil.e(TAG, e.toString());
						}
					}
				}
			}
			else if (codec_id == 78)
			{
				//清除当前未解码成功的数据，直到I帧到来
				if (needReset && m_nFrameType != 1)
				{
					return;
				}
				needReset = false;

				m_nFrameSize = m_header.media_length;
				if (m_nFrameSize > 0 && m_nFrameSize <= mCompletePacket.length)
				{
					if(m_nFrameType == 1)
					{
						/** 根据i帧获取图片的尺寸 */
						int Ret = HWH265_GetWidth_APIs.getSpsInfoFromFrame(mCompletePacket, mCompletePacketLen, spsInfo, 78);
						spsWidth = spsInfo[0];
						spsHeight = spsInfo[1];
						spsDepth = spsInfo[2];

						if(Ret < 0){
							writeLog("264_getSpsInfoFromFrame:" + Ret);
							LogUtil.e("core_", "getSpsInfoFromFrame 264_I Ret:" + ret264);
							return;
						}
						Arrays.fill(spsSize, 0);
						int ret2 = HWH265_GetWidth_APIs.h264ParseSequenceParameterSet(mCompletePacket, spsHeight, spsSize, spsWidth);

						if(ret2 < 0){
							LogUtil.e("core_", "h264ParseSequenceParameterSet 264_I Ret:" + ret264);
							writeLog("264_h264ParseSequenceParameterSet:" + ret2);
						}

						// In this path the width and height are taken from every I-frame's SPS,
						// and no decoder is recreated on a size change.
						m_nWidth = spsSize[0];
						m_nHeight = spsSize[1];
						if(lastDecodeTime == 0L){
							m_StartTime = System.currentTimeMillis();
						}

						if (m_nWidth <= 0 || m_nHeight <= 0){
							m_nWidth = 1920;
							m_nHeight = 1080;
						}

						if (m_nWidth > 1920 * 10  || m_nHeight > 1080 * 10) {
							m_nWidth = 1920;
							m_nHeight = 1080;
						}
					}

					if (m_nWidth <= 0 || m_nHeight <= 0)
					{
						writeLog("264_m_width <= 0 || m_height <= 0");
						return;
					}

					if(playMode == 0){
						if (m_header.frameno != lastFrameNo + 1 && lastFrameNo != 0){
							LogUtil.e("core_", "丢帧或窜帧后从I帧开始解码m_nLastFrameNo:" + lastFrameNo +"cur frameno:"+m_header.frameno + "frametype:" + m_header.frametype+"key:"+key);

							//p帧到来不进行处理，等待i帧出现
							if (m_nFrameType != 1){
								return;
							}
						}
					}

					if (aovSeek && aovSeekTime > 0L && aovSeekTime - m_nCurrentFramenTime > 5000L){
						LogUtil.e("core_", "aov 定位后丢帧:" + m_nCurrentFramenTime);
						writeLog("264_ovSeekTime - CurrentFramenTime > 5 * 1000");
						return;
					}
					aovSeekTime = 0L;

					int b1 = m_nWidth * m_nHeight * 3 / 2;
					this.yuvSize = b1;
					if (yuvBuffer.length != b1){
						yuvBuffer = new byte[b1];
					}

					// Only a return of 1 counts as success; any other value sets needReset.
					this.ret264 = FfmpegIF.DecodingNewYUVWithStringChannel(decoderKey, yuvBuffer, b1, mCompletePacket, m_nFrameSize, this.codecInfo);

					if (ret264 != 1)
					{
						writeLog("264_DecodingNewYUVWithStringChannel:" + ret264 + " type:" + m_nFrameType);
						LogUtil.e("doVideoData264", " ret=" + ret264
								+ " m_width=" + m_nWidth + " m_height=" + m_nHeight + " key=" + key
								+ " arrDataSize[0]=" + codecInfo[0]
								+ "  arrDataSize[1]=" + codecInfo[1]
								+ " m_location=" + decoderIndex
								+ " frametype=" + m_nFrameType
						);
						needReset = true;//解码失败，需要重置为I帧来刷新

						errorCount2 ++;
						// After more than 5 consecutive failures the decoder is released and
						// re-initialised at 640x360. errorCount2 is only cleared on success, so
						// each further failure re-initialises it again.
						if(errorCount2 > 5){
							FfmpegIF.DecodeReleaseWithStringChannel(decoderKey);
							ConstantsCore.m_nInitH264DecoderMore[decoderIndex] =
									FfmpegIF.DecodeInitWithStringChannel(decoderKey, 640, 360, 28);
							LogUtil.e("doVideoData", "销毁解码器  m_location=" + decoderIndex+" key="+key);
						}
						return;
					}
					errorCount2 = 0;

					if (m_nWidth != codecInfo[0] || m_nHeight != codecInfo[1]){
						LogUtil.e("doVideoData", "yuv width and height is change: " + m_nWidth + " " + m_nHeight + " " + codecInfo[0] + " " + codecInfo[1] + " " + key);

						m_nWidth = codecInfo[0];
						m_nHeight = codecInfo[1];
					}

					lastDecodeEnd = System.currentTimeMillis();
					if (lastDecodeTime != 0L)//第1次解码不用计算时间
					{
						m_nSleepTime = (int) (m_nCurrentFramenTime - lastDecodeTime);
						if (m_nSleepTime <= 0)
						{
							m_nSleepTime = 40;
						}
					}

					if (!aovSeek && (lastDecodeTime == 0L || m_nSleepTime > 1000) && playbackSpeed2 == 1)
					{
						m_nSleepTime = 40;
					}
					if (m_nSleepTime > 8 * 1000 && playbackSpeed2 > 1)
					{
						m_nSleepTime = 40;
					}

					//p帧不连续，有丢帧，重置延迟
					if (!aovSeek && m_header.frameno != lastFrameNo + 1 && playbackSpeed2 == 1){
						m_nSleepTime = 0;
						nLiveRemainTime = 0;
					}
					lastFrameNo = m_header.frameno;
					lastDecodeTime = m_nCurrentFramenTime;
					timeUsed = (int) (lastDecodeEnd - m_StartTime - m_nReSleepTime / playbackSpeed2);
					if (timeUsed > 1000 || m_StartTime == 0L || timeUsed <= 0)
					{
						LogUtil.e("core_", "nTimeUsed:" + timeUsed);
						timeUsed = 40;
					}

					LogUtil.w("264_", " m_nSleepTime" + m_nSleepTime + " nTimeUsed:" + timeUsed + " m_nRemainTime:" + nLiveRemainTime + " key:   m_width:" + m_nWidth + " m_height:" + m_nHeight + "type:" + m_nFrameType + "size:" + frameQueue.size() + " no:" + m_header.frameno + " type:" + m_header.frametype);

					if(highLatency && resetStartTime){
						m_StartTime = 0L;
					}else{
						m_StartTime = System.currentTimeMillis();
					}

					if (playMode == 0)
					{
						// Live pacing matches the codec 80 path: no sleep above 15 (or 30) queued
						// frames, otherwise sleep the remaining gap or carry the overrun.
						if (frameQueue.size() <= (highLatency ? 30 : 15))
						{
							if (m_nSleepTime > timeUsed + nLiveRemainTime)
							{
								m_nReSleepTime = m_nSleepTime - timeUsed - nLiveRemainTime;

								if(highLatency && frameQueue.size() <= 3 && !doubleSleep){
									LogUtil.d("live_H264_", "doubleSleep:" + doubleSleep);
									doubleSleep = true;
								}

								if (highLatency && frameQueue.size() >= 6 && doubleSleep){
									LogUtil.d("live_H264_", "doubleSleep:" + doubleSleep);
									doubleSleep = false;
								}

								try
								{
									if(doubleSleep){
										m_nReSleepTime *= 2;
									}
									// Here an interrupt is caught locally, so the frame is still
									// dispatched.
									Thread.sleep(m_nReSleepTime);
								}
								catch (InterruptedException e)
								{
									e.printStackTrace();
								}

								nLiveRemainTime = 0;
							}
							else
							{
								nLiveRemainTime = timeUsed + nLiveRemainTime - m_nSleepTime;
								LogUtil.d("live_H264_", "m_nRemainTime: "+nLiveRemainTime+" nTimeUsed:" + timeUsed + " m_nSleepTime" + m_nSleepTime);
								m_nReSleepTime = 0;
							}
						}
						else
						{
							nLiveRemainTime = 0;
							m_nReSleepTime = 0;
						}
					}
					else
					{
						if (m_nSleepTime > timeUsed + nLiveRemainTime)
						{
							if(aovSeek && m_nSleepTime >= 900){
								m_nReSleepTime = 250 - timeUsed - nLiveRemainTime;

								if(m_nReSleepTime < 0){
									m_nReSleepTime = 0;
								}
							}else{
								m_nReSleepTime = m_nSleepTime - timeUsed - nLiveRemainTime;
							}

							try
							{
								// Playback sleep is divided by speed, as in the codec 80 path.
								Thread.sleep(m_nReSleepTime / playbackSpeed2);
							}
							catch (InterruptedException e)
							{
								e.printStackTrace();
							}

							nLiveRemainTime = 0;
						}else{
							nLiveRemainTime = timeUsed + nLiveRemainTime - m_nSleepTime;
							m_nReSleepTime = 0;
							if (nLiveRemainTime > 1000){
								nLiveRemainTime = 0;
							}
						}
					}

					dispatchYuv(did, channel, m_nWidth, m_nHeight, m_nTV_Sec, codeRate, yuvBuffer);
				}
			}
		}
	}
}
