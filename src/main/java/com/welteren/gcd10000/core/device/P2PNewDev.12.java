package com.welteren.gcd10000.core.device;

import android.text.TextUtils;

import com.welteren.core.utils.PublicFunction;
import com.welteren.gcd10000.core.P2PInterface.IAVListener;
import com.welteren.gcd10000.core.P2PInterface.OnMp4ConvertOver;
import com.welteren.gcd10000.core.P2PInterface.P2POfflineListener;
import com.welteren.gcd10000.core.entity.CodeRate;
import com.welteren.gcd10000.core.entity.RealMediaHeader;
import com.welteren.gcd10000.core.entity.VideoNode;
import com.welteren.gcd10000.core.global.ConstantsCore;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.core.util.LogUtil;
import com.p2p.pppp_api.PPCS_APIs;
import com.p2p.pppp_api.st_PPCS_Session;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class P2PNewDev {

	public static final String CONN_SERVER = "CONN_SERVER";

	public static final byte DEFAULT_LAN_SEARCH = 2;

	private static final String TAG = P2PNewDev.class.getSimpleName();

	private static P2PNewDev instance = null;

	private LinkedHashMap<String, Integer> deviceStates;

	private LinkedHashMap<String, DeviceSession> deviceSessions = new LinkedHashMap<>();

	public ConcurrentHashMap<String, FifoDecodeThread> decodeTasks = new ConcurrentHashMap<>((16));

	public ConcurrentHashMap<String, StreamReader> connectionMap = new ConcurrentHashMap<>((4));

	public ConcurrentHashMap<String, P2POfflineListener> offlineListeners = new ConcurrentHashMap<>((4));

	public static final int MAX_MEMORY = (int) ConstantsCore.lMaxMemory;

    public static final int MAX_VIDEO_BUFF = (int) ConstantsCore.lMaxVideoBuff;

	public String recordPath;

	OnMp4ConvertOver mp4ConvertListener;

	private String backChannelNo = "0";

	private AudioFrameBuffer backChannelBuffer = new AudioFrameBuffer();

	// 播放模式: 0 实时, 1 回放
	private int playMode = 0;

	public boolean paused = false;

	public ConcurrentHashMap<String, Integer> channelBufferSizes = new ConcurrentHashMap<>((16));

	public int playbackSpeed = 1;

	private int playbackSpeed2 = 1;

	public final static int BUFFER_OVERFLOW_ERROR = -5000;
	
	public final static int INVALID_HANDLE = -1;

	private Method dataCallbackMethod;

	private Method callbackMethod;

	private Class callbackClass;

	class ReceiveThread implements Runnable {

		private DeviceSession session;
		private String did;
		private int requestSize;
		private int[] readLength = new int[1];
		private int readOffset;
		private int timeoutCount;
		private int lastReadResult;
		private Object[] callArgs = new Object[2];

		private static final int BUFFER_SIZE = 1024 * 250;

		public ReceiveThread(String _did) {
			LogUtil.error(getTag(), "---ThreadReceive create.  " + _did);
			this.did = _did;
		}

		/**
		 * 把接收的信令数据通过反射回调分发出去
		 *
		 * @param strDID      摄像机DID
		 * @param byteCMDData 返回的指令内容
		 */
		protected void dispatchData(String strDID, byte[] byteCMDData) {
			// The argument array is reused, so each ReceiveThread must dispatch from its own
			// thread only.
			callArgs[0] = strDID;
			callArgs[1] = byteCMDData;

			try {
				dataCallbackMethod.invoke(callbackClass, callArgs);
			} catch (IllegalAccessException e) {
				LogUtil.error(getTag(), "---ThreadReceive is IllegalAccessException.");
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				LogUtil.error(getTag(), "---ThreadReceive is InvocationTargetException.");
				e.printStackTrace();
			}
		}

		int readPPCSData(int in_iSessionHandle, byte in_bChannel, byte[] out_DataBuf, int in_iDestStartPos, byte[] in_ReadBuff, int[] io_DataSize, int in_iTimeOut_ms) {
			requestSize = io_DataSize[0];
			readLength[0] = io_DataSize[0];
			readOffset = 0;
			timeoutCount = 0;

			// Loops until requestSize bytes are gathered. A size of 0 or less skips the loop and
			// returns 0. Each chunk is capped at MAX_MEMORY and at the read buffer length, because
			// PPCS_Read writes the actual byte count back into readLength.
			while (readOffset < requestSize) {
				if (readLength[0] > MAX_MEMORY) {
					readLength[0] = MAX_MEMORY;
				}
				if (readLength[0] > in_ReadBuff.length) {
					readLength[0] = in_ReadBuff.length;
				}

				lastReadResult = PPCS_APIs.PPCS_Read(in_iSessionHandle, in_bChannel, in_ReadBuff, readLength, in_iTimeOut_ms);

				// Any negative code other than -3 ends the read. io_DataSize then reports how many
				// bytes were copied so far.
				if (lastReadResult < 0 && lastReadResult != -3) {
					io_DataSize[0] = readOffset;
					return lastReadResult;
				}

				// -3 with no data counts as a timeout. With a 20 ms timeout, 400 of them allow
				// roughly 8000 ms of silence before giving up. Clearing isLoadThread ends the wait
				// early.
				if (readLength[0] == 0 && -3 == lastReadResult) {
					timeoutCount++;
					if (timeoutCount > 400) {
						io_DataSize[0] = readOffset;
						return lastReadResult;
					} else {
						if (!session.isLoadThread) {
							LogUtil.error("ThreadReceiveAction", "readP2PVideoData is Run isReadRun=" + session.isLoadThread + " in_iTimeOut_ms=" + in_iTimeOut_ms);
							return lastReadResult;
						}
					}
				}

				if (readLength[0] > 0) {
					// On overflow, io_DataSize is left as the caller set it. Callers must use only
					// the return code.
					if (readOffset + in_iDestStartPos + readLength[0] > MAX_VIDEO_BUFF
							|| readLength[0] > in_ReadBuff.length
							|| readOffset + in_iDestStartPos + readLength[0] > out_DataBuf.length) {
						LogUtil.error(getTag(), "====nRecvSize>1024000");
						return BUFFER_OVERFLOW_ERROR;

					} else {
						System.arraycopy(in_ReadBuff, 0, out_DataBuf, readOffset + in_iDestStartPos, readLength[0]);
						readOffset += readLength[0];
					}
					readLength[0] = requestSize - readOffset;

				} else {
					readLength[0] = requestSize - readOffset;
				}

			}

			io_DataSize[0] = readOffset;
			return 0;
		}

		@Override
		public void run() {
			// The session and its handle are read once. A handle changed later does not reach this
			// running thread.
			session = deviceSessions.get(did);
			if (session == null) {
				return;
			} // 无对应did的会话
			int handleSession = session.handleSession;
			if (handleSession == INVALID_HANDLE) {
				return;
			} // session handle 无效

			int[] tmp_iReadLength;
			byte[] mDestBuff = new byte[BUFFER_SIZE];
			byte[] mReadBuff = new byte[BUFFER_SIZE];
			tmp_iReadLength = new int[1];

			// 信令头部长度
			int tmp_iHeadLength = 16;

			int nRet;

			while (session.isLoadThread) {

				try {
					// Interruption is swallowed. Only isLoadThread stops the loop.
					Thread.sleep(40);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				tmp_iReadLength[0] = tmp_iHeadLength;

				nRet = readPPCSData(handleSession, (byte) 0, mDestBuff, 0, mReadBuff, tmp_iReadLength, 20);

				if (nRet == 0) {
					// The body length sits at byte 12 of the 16-byte header. The body is read
					// right after the header, so a body larger than the 250 KB buffer minus 16
					// returns BUFFER_OVERFLOW_ERROR.
					int length = PublicFunction.byteToInt(mDestBuff, 12);
					tmp_iReadLength[0] = length;

					nRet = readPPCSData(handleSession, (byte) 0, mDestBuff, tmp_iHeadLength, mReadBuff, tmp_iReadLength, 20);

					if (nRet == 0) {
						// The whole 250 KB buffer is passed on, not trimmed. Receivers must take
						// the length from byte 12.
						dispatchData(session.did, mDestBuff);

					} else {

						if (-12 == nRet || -13 == nRet) {
							// Timeout-type codes -12 and -13 also update the search code cache
							// before the normal error handling.
							SearchCodeCache.getInstance().updateOnTimeout(did);
						}

						if (handleReceiveError(nRet)) {
							break;
						}
					}
				} else {

					if (-12 == nRet || -13 == nRet) {
						SearchCodeCache.getInstance().updateOnTimeout(did);
					}

					if (handleReceiveError(nRet)) {
						break;
					}
				}
			}

			LogUtil.error(getTag(), "---ThreadReceive is exit.  " + did);
			// Dropping the listener on exit keeps it from being called for a session whose receive
			// thread is gone.
			if (offlineListeners.containsKey(did)) {
				offlineListeners.remove(did);
			}

		}

		/**
		 * 处理采集数据时出现的异常，处理完成时，需要通知主控掉线
		 * 
		 * @param nRet 返回的错误码(负数)
		 * @return 错误导致需要结束当前线程，返回true，超时返回false
		 */
		private boolean handleReceiveError(int nRet) {

			// -3 is only a timeout and keeps the loop running. Any other code ends the thread and
			// fires the offline listener at most once, because it is removed right after. Locking
			// on instance stops this thread and the stream reader from both firing it.
			if (nRet != -3) {
				synchronized (instance) {
					if (offlineListeners.containsKey(did)) {
						LogUtil.error("core_", "offlineCallbackByError : " + nRet);
						offlineListeners.get(did).onOffline(nRet);
						offlineListeners.remove(did);
					} else {
						LogUtil.error("core_", "offlineCallbackByError null ");
					}

					// Returns true even when no listener is registered, so the thread still exits.
					return true;
				}
			} else {
				return false;
			}

		}

	}

	public class DeviceSession implements Serializable {

		private static final long serialVersionUID = -4742548729710406686L;

		public String did;

		public st_PPCS_Session ppcsSession;

		public int handleSession = INVALID_HANDLE;

		/**
		 * 音视频回调Map
		 */
		public ConcurrentHashMap<String, IAVListener> avListeners = new ConcurrentHashMap<>();

		public boolean isLoadThread = false;

		public ReceiveThread receiveThread = null;

		public void clearData() {
			// Clearing isLoadThread makes the receive loop exit after its current read.
			handleSession = -1;
			ppcsSession = null;
			isLoadThread = false;
		}

		/**
		 * Same as clearData, but also drops the audio/video listeners.
		 */
		public void clear() {
			handleSession = -1;
			ppcsSession = null;
			isLoadThread = false;
			avListeners.clear();
		}

		@Override
		public String toString() {
			return "P2PVO [did=" + did + ", handleSession=" + handleSession + ", ppcsSession=" + ppcsSession + ", avListeners=" + avListeners + "]";
		}

		@Override
		public boolean equals(Object o) {
			// Two sessions are equal when their did values match. Nothing else is compared.
			if (did == null || o == null) {
				return false;
			}
			DeviceSession p2p = (DeviceSession) o;

			return did.equals(p2p.did);
		}

	}

	/**
	 * 码流读取的线程
	 */
	class StreamReader implements Runnable {

		private int requestSize;

		private int[] readLength = new int[1];

		private int readOffset;

		private int lastReturnCode;

		public boolean isReadRunning = true;

		private long lastRecvTime = 0;
		private long lastSaveTime = 0;
		private int sampleCount = 0;
		private int errorCount = 0;
		private long lastBytes = 0;
		private long totalBytes = 0;

		private Object[] callArgs = new Object[1];

		private int timeoutCount;

		private byte[] tempBuffer;
		
		private BufferedOutputStream recordStream; 

		public boolean needSync = false;

		private String deviceId;
		
		private String decodeKeyPrefix;

		public Map<Integer, CodeRate> channelCodeRates;
		
		public StreamReader(String did) {
			deviceId = did;
			// This prefix is passed to every decoder this reader creates, one per channel.
			decodeKeyPrefix = did + "_10000";
			channelCodeRates = new HashMap<>();
		}

		protected void sendLog(String log) {
			callArgs[0] = log;
			try {
				if (callbackMethod != null) {
					callbackMethod.invoke(callbackClass, callArgs);
				}
			} catch (IllegalAccessException e) {
				LogUtil.error(getTag(), "---ThreadReceive is IllegalAccessException.");
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				LogUtil.error(getTag(), "---ThreadReceive is InvocationTargetException.");
				e.printStackTrace();
			} catch(Exception e1) {
				e1.printStackTrace();
			}
		}

		@Override
		public void run() {

			LogUtil.error("ThreadReadStream", "test_location 创建了码流接收线程: " + deviceId);

			DeviceSession connection = deviceSessions.get(deviceId);
			if (connection == null) {
				LogUtil.error(getTag(), "test_location ThreadReadStream P2PVO is null" + ",0006" + ",DID=" + deviceId);
				isReadRunning = false;
				connectionMap.remove(deviceId);
				return;
			}

			int handleSession = deviceSessions.get(deviceId).handleSession;
			if (handleSession == INVALID_HANDLE) {
				LogUtil.error(getTag(), "test_location ThreadReadStream handleSession is -1 " + deviceId);
				isReadRunning = false;
				connectionMap.remove(deviceId);
				return;
			}

			int[] tmp_iReadLength;
			tmp_iReadLength = new int[1];
			byte[] mReadBuff = new byte[MAX_MEMORY];
			byte[] mDestBuff = new byte[MAX_VIDEO_BUFF];

			HashMap<Integer, String> channelsMap = new HashMap<>();
			
			while (isReadRunning) {

				// 码流头部长度
				final int tmp_iHeadLength = 32;
				tmp_iReadLength[0] = tmp_iHeadLength;
				int nRet = readVideoData(handleSession, (byte) 1, mDestBuff, 0, mReadBuff, tmp_iReadLength, 20);

				// 使用头部buff mDestBuff 读取出来头部信息
				if (nRet == 0) {
					RealMediaHeader m_realHeader = new RealMediaHeader();
					m_realHeader.setData(mDestBuff);
					
					String sync_codeStr = Integer.toHexString(m_realHeader.sync_code);
					if ("ff0001a5".equalsIgnoreCase(sync_codeStr) || "ff0001a6".equalsIgnoreCase(sync_codeStr)) {
						// 如果在正常范围内，则什么也不做
					} else {
						int syncCodeOffset = findSyncOffset(mDestBuff);
						// 偏移为0时不做补读, 直接进入下一次读取
						if (syncCodeOffset == 0) {
							continue;
						}
						// 扔掉不同步的部分，再补读剩余的头部
						tmp_iReadLength[0] = syncCodeOffset;

						// A full MAX_VIDEO_BUFF-sized array is allocated on every resync.
						byte[] tmpByte = new byte[mDestBuff.length];
						// Resync worked example with the 32-byte header and a sync offset of 8:
						// bytes 8..31 (24 bytes) move to the front, then 8 more bytes are read
						// into position 24, so the buffer again holds one full 32-byte header.
						System.arraycopy(mDestBuff, syncCodeOffset, tmpByte, 0, tmp_iHeadLength - syncCodeOffset - 4 + 4);
						System.arraycopy(tmpByte, 0, mDestBuff, 0, tmpByte.length);

						nRet = readVideoData(handleSession, (byte) 1, mDestBuff, tmp_iHeadLength - syncCodeOffset - 4 + 4, mReadBuff, tmp_iReadLength, 20);

						if (nRet != 0) {
							sendLog("head error:" + nRet);

							if (handleReadError(nRet)) {
								break;
							}
							continue;
						}

						m_realHeader.setData(mDestBuff);
					}

					tmp_iReadLength[0] = m_realHeader.media_length;

					nRet = readVideoData(handleSession, (byte) 1, mDestBuff, tmp_iHeadLength, mReadBuff, tmp_iReadLength, 150);

					// Only fatal codes end the thread here. A -3 timeout falls through, and the
					// frame is then dropped at the nRet check below.
					if (handleReadError(nRet)) {
						break;
					}

					int channel_index = m_realHeader.channel;

					String decodeKey = channelsMap.get(channel_index);

					if (decodeKey == null) {
						decodeKey = deviceId + "_" + channel_index;
						channelsMap.put(channel_index, decodeKey);
					}

					Integer bufferSize = channelBufferSizes.get(decodeKey);
					
					// A channel with no registered buffer size is treated as unsubscribed. Its
					// frame is dropped only after the body has been read, so the stream stays
					// aligned on the next header.
					if (bufferSize == null) {
						continue;
					}

					if (nRet != 0) {
						sendLog("body error:" + nRet);
						continue;

					} else if (tmp_iReadLength[0] <= 0) {
						continue;

					} else if (tmp_iReadLength[0] >= MAX_VIDEO_BUFF) {
						continue;
					}

					// 正常接收
					if (decodeKey != null) {
						FifoDecodeThread decode = decodeTasks.get(decodeKey);
						if (decode != null) {
							// 回放模式发生码流同步时
							if (1 == playMode && needSync) {
								decode.frameQueue.removeAll();
								needSync = false;
								setPlaybackSpeed(playbackSpeed);
								playbackSpeed = 1;
								LogUtil.error(getTag(), "m_fifoVideo.removeAll() and playbackSpeed:" + playbackSpeed2);
							}
						}
					}

					int dataLength = 0;
					int frametype = m_realHeader.frametype;
					switch (frametype) {
                        case 1:
                        case 2:
                            // 解码任务完成初始化
                            FifoDecodeThread decode = decodeTasks.get(decodeKey);
                            if (decode == null) {
                                String cameraType = "core_";
                                sendLog("decode create");
                                try {
                                    if (1 == playMode) {
                                        // 回放
                                        decode = new FifoDecodeThread(decodeKey, deviceId, channel_index, 300,
                                                channelBufferSizes.get(decodeKey), decodeKeyPrefix);
                                    } else {
                                        // 实时
                                        LogUtil.error(cameraType, "FIFODecode create");
                                        // Playback decoders get 300 and live decoders get 60 as
                                        // this argument.
                                        decode = new FifoDecodeThread(decodeKey, deviceId, channel_index, 60,
                                                channelBufferSizes.get(decodeKey), decodeKeyPrefix);
                                    }
                                    decodeTasks.put(decodeKey, decode);
                                    DevicesManage.getInstance().cachedThreadPool.execute(decode);
                                } catch (Exception e) {
                                    // If the buffer size entry is removed after the check above,
                                    // unboxing it throws. The frame is then not queued, and
                                    // creation is retried on the next video frame.
                                    LogUtil.error(cameraType, "FIFODecode Integer.intvalue error");
                                }
                            }

                            // 视频流数据添加到解码线程的队列
                            if (decode != null) {
                                // 实时模式对应实时同步码, 回放模式对应回放同步码
                                if ((0 == playMode && "ff0001a5".equalsIgnoreCase(sync_codeStr))
                                        || (1 == playMode && "ff0001a6".equalsIgnoreCase(sync_codeStr))) {
                                    decode.frameQueue.add((new VideoNode(m_realHeader, mDestBuff, tmp_iReadLength[0])));

                                } else {
                                    String camera1 = "core_";
                                    LogUtil.error(camera1, "receive sync not match " + "cur playback:" + playMode);
                                }
                            }
                            dataLength = tmp_iHeadLength + tmp_iReadLength[0];

                            // While paused, video is also handed out directly, besides going to
                            // the decoder queue.
                            if (paused) {
                                dispatchVideoNode(m_realHeader, mDestBuff, tmp_iReadLength);
                            }
                            break;

                        case 8:
                            if (1 == playMode) {
                                // 回放: 只接收对应通道的语音
                                if (!TextUtils.isEmpty(backChannelNo)) {
                                    try {
                                        // A back channel that is not a number drops all playback
                                        // audio without any error.
                                        int backChannel = Integer.parseInt(backChannelNo);
                                        if (backChannel == m_realHeader.channel) {
                                            // 返回语音数据
                                            backChannelBuffer.add(mDestBuff, tmp_iHeadLength + tmp_iReadLength[0]);
                                        }
                                    } catch (Exception e) {
                                        // 通道号无效时忽略
                                    }
                                }
                            } else {
                                // 实时
                                backChannelBuffer.add(mDestBuff, tmp_iHeadLength + tmp_iReadLength[0]);
                            }

                            // Only video and audio frames add to dataLength. Other frame types
                            // still create a rate entry, with 0 bytes.
                            dataLength = tmp_iHeadLength + tmp_iReadLength[0];
                            if (paused) {
                                handleAudioFrame(mDestBuff, tmp_iReadLength);
                            }
                            break;

                        default:
                            break;
                    }

					// 查看通道本身的码流信息(获取码流大小)
					CodeRate codeRate = channelCodeRates.get(channel_index);
					if (null == codeRate) {
						codeRate = new CodeRate();
						codeRate.setSumSize(dataLength);
						codeRate.setLastLong(System.currentTimeMillis());
						channelCodeRates.put(channel_index, codeRate);
					} else {
						// 有累计
						int sum = codeRate.getSumSize();
						codeRate.setSumSize(sum + dataLength);
					}

					if (channel_index == 0x1) {
						// 通道1的码流另外累计一份
						CodeRate codeRate2 = channelCodeRates.get(10003);
						if (null == codeRate2) {
							codeRate2 = new CodeRate();
							codeRate2.setSumSize(dataLength);
							codeRate2.setLastLong(System.currentTimeMillis());
							channelCodeRates.put(10003, codeRate2);
						} else {
							// 有累计
							int sum = codeRate2.getSumSize();
							codeRate2.setSumSize(sum + dataLength);
						}
					}

				} else {
					if (!handleReadError(nRet)) {
						sendLog("head error:" + nRet);
						continue;	
					} else {
						break;
					}

				}

			}

			if (offlineListeners.contains(deviceId)) {
				offlineListeners.remove(deviceId);
			}

			// Removing the entry lets a new reader be registered for this device.
			connectionMap.remove(deviceId);

			LogUtil.error("ThreadReadStream", "test_location 码流接收线程销毁了: " + deviceId);
		}


		/**
		 * 处理码流读取异常，需要关闭对应主控
		 * 
		 * @param nRet 返回码错误 负数
		 * @return 错误有错，需要结束当前线程返回true，正常或不必处理，返回false；
		 */
		private boolean handleReadError(int nRet) {

			// 0 and -3 keep the loop going. Every other code, including BUFFER_OVERFLOW_ERROR,
			// ends the thread.
			if (nRet != -3 && nRet != 0) {
				synchronized (instance) {
					if (offlineListeners.containsKey(deviceId)) {
						LogUtil.error("core_", "offlineCallbackByError : " + nRet);
						offlineListeners.get(deviceId).onOffline(nRet);
						offlineListeners.remove(deviceId);
					}

					return true;
				}
			}

			return false;
		}

		/**
		 * 把码流写入文件流
		 * 
		 * @param data 流数据
		 * @param offset 起始内容
		 * @param len 数据长度
		 */
		private void writeRecording(byte[] data, int offset, int len) {
			// Writes only while recordPath is set. Each write is flushed, so the file holds every
			// frame written so far.
			if (recordPath != null) {
				LogUtil.debug("core_", "saveRecord");
				try {
					recordStream.write(data, offset, len);
					recordStream.flush();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		/**
		 * 开启录像 - 写入文件头
		 */
        private void startRecording() {
            try {
                LogUtil.debug("core_", "recorePrepare");
                // The file is opened in append mode, and LOCAL_FILE_HEAD is written again on every
                // start.
                recordStream = new BufferedOutputStream(new FileOutputStream(recordPath, true));
                recordStream.write(ConstantsCore.LOCAL_FILE_HEAD);
                recordStream.flush();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

		/**
		 * 关闭录像文件, 并转换为MP4
		 */
		private void stopRecording() {
			// With no open stream there is nothing to convert, so the listener gets onFail
			// instead.
			if (recordStream != null) {
				LogUtil.debug("core_", "saveRecordOver");

				try {
					recordStream.close();

					// 开始转换视频
					P2PNewDev.this.convertToMp4(recordPath, false);

				} catch (IOException e) {
					e.printStackTrace();
				}

			} else {
				LogUtil.error("core_", "saveRecordOver mp4OverListener onFail");

				if (mp4ConvertListener != null) {
					mp4ConvertListener.onFail();
				}
			}

		}

		/**
		 * @param in_iSessionHandle 连接Handel
		 * @param in_bChannel       PPCS_APIs.PPCS_Channel
		 *            - 0:tunnel command
		 *            - 1:audio and video
		 * @param out_DataBuf       存放数据
		 * @param in_iDestStartPos  数据存放的起始位置
		 * @param in_ReadBuff       临时buff 读取rec缓冲区用
		 * @param io_DataSize       长度 mDestBuff和mReadBuff 指定读取数据的长度
		 * @param in_iTimeOut_ms    超时时长 如果所需数据未收到的话，等待的最大时间(毫秒)
		 * @return 0 为正确, 其余的见错误码
		 */
		private int readVideoData(int in_iSessionHandle, byte in_bChannel, byte[] out_DataBuf, int in_iDestStartPos, byte[] in_ReadBuff, int[] io_DataSize,
				int in_iTimeOut_ms) {
			// Read state lives in fields, so each StreamReader must call this from one thread
			// only.
			requestSize = io_DataSize[0];
			readLength[0] = io_DataSize[0];
			readOffset = 0;
			timeoutCount = 0;

			while (readOffset < requestSize) {
				if (readLength[0] > MAX_MEMORY) {
					readLength[0] = MAX_MEMORY;
					LogUtil.error(getTag(), "readP2PVideoData:  " + readLength[0] + "  " + MAX_MEMORY + " nRet=" + lastReturnCode + " in_iTimeOut_ms=" + in_iTimeOut_ms);

					// Clearing isReadRunning interrupts a read only after a chunk gets capped or a
					// timeout occurs. A read that keeps returning data finishes first.
					if (!isReadRunning) {
						LogUtil.warn("test_location", "readP2PVideoData is Run isReadRun=" + isReadRunning);
						return lastReturnCode;
					}
				}

				lastReturnCode = PPCS_APIs.PPCS_Read(in_iSessionHandle, in_bChannel, in_ReadBuff, readLength, in_iTimeOut_ms);

				// 出错判断
				if (lastReturnCode < 0 && lastReturnCode != -3) {
					io_DataSize[0] = readOffset;
					LogUtil.warn("test_location", "readP2PVideoData nRet=" + lastReturnCode);
					return lastReturnCode;

				} else if (readLength[0] == 0 && -3 == lastReturnCode) { // 超时
					// 超时判断
					timeoutCount++;
					if (timeoutCount > 400) {
						io_DataSize[0] = readOffset;
						LogUtil.warn("test_location", "readP2PVideoData ERROR_PPCS_TIME_OUT " + "400");
						return lastReturnCode;

					} else {
						// 判断此读取线程是否在使用
						if (!isReadRunning) {
							LogUtil.warn("test_location", "readP2PVideoData is Run isReadRun=" + isReadRunning + " in_iTimeOut_ms=" + in_iTimeOut_ms);
							return lastReturnCode;
						}
					}
				}

				if (readLength[0] > 0) {
					// The limit matches the size of mDestBuff. The returned -5000 is not -3, so
					// handleReadError treats it as fatal and the reader stops.
					if (readOffset + in_iDestStartPos + readLength[0] > MAX_VIDEO_BUFF) { // 如果数据超过本地缓冲，返回错误
						LogUtil.error(getTag(), "====nRecvSize>1024000");
						return BUFFER_OVERFLOW_ERROR;

					} else {
						System.arraycopy(in_ReadBuff, 0, out_DataBuf, readOffset + in_iDestStartPos, readLength[0]);
						readOffset += readLength[0];
					}
					readLength[0] = requestSize - readOffset;
				} else {
					readLength[0] = requestSize - readOffset;
				}
			}
			io_DataSize[0] = readOffset;
			return 0;
		}

	}

}
