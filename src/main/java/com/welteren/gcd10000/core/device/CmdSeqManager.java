/*
 * Hands out command sequence numbers from one counter shared by all callers. The counter steps 1,
 * 2, … up to SEQ_MAX and then wraps back to SEQ_MIN.
 */
package com.welteren.gcd10000.core.device;

import com.welteren.gcd10000.core.util.LogUtil;

/**
 * 命令操作序号自增长管理类
 *
 */
public class CmdSeqManager {
	public static final String SERIAL = "serialNo";
	private static volatile CmdSeqManager instance = null;
	/**
	 * Starts at 0, so the first call returns 1.
	 */
	private static short sequence = 0;
	public static final short SEQ_MIN = 1;
	public static final short SEQ_MAX = 23767;

	private CmdSeqManager(){
	}

	public static CmdSeqManager getInstance(){
		if (instance==null) {
			synchronized (CmdSeqManager.class) {
				if (instance==null) {
					instance = new CmdSeqManager();
				}
			}
		}
		return instance;
	}

	/**
	 * 获取下一个操作序号
	 * @return
	 */
	public short nextSequence(){
		synchronized (CmdSeqManager.class) {
			// Runs under the class lock. After 23767 is returned, the next call returns 1, and 0
			// is never handed out again.
			if (SEQ_MAX==sequence) {
				sequence = SEQ_MIN;
			}else{
				++sequence;
			}
			LogUtil.debug("core_", "seq getAndIncrement:" + sequence);
			return sequence;
		}
	}
}
