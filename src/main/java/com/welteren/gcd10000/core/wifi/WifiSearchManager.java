/*
 * A singleton that holds the handler, packet and timeout for a search and owns at most one
 * WifiSearchThread at a time. start creates a thread only when none is held, and stop cancels it
 * and drops it. The thread calls stop itself when it finishes, which turns isRunning false again.
 */
package com.welteren.gcd10000.core.wifi;

import android.os.Handler;

/**
 * WIFI搜索管理类
 *
 */
public class WifiSearchManager {
	
	private Handler handler;
	private WifiSearchThread searchThread;
	private WifiPacket packet;
	
	private long timeout=10000;   //默认超时时间 10秒
	
	//搜索wifi设备消息通知
	public static final int MSG_ERROR=161;
	public static final int MSG_RESULT=162;
	public static final int MSG_EXTRA=163;
	
	//单例实例
	private static WifiSearchManager instance=null;
	
	private WifiSearchManager(){}
	
	public static synchronized WifiSearchManager getInstance(){
		if(instance==null){
			synchronized (WifiSearchManager.class) {
				instance=new WifiSearchManager();
			}
		}
		return instance;
	}
	
	//设置消息句柄Handler
	public void setHandler(Handler handler){
		this.handler=handler;
	}
	/**
	 * 设置超时时间,单位毫秒，超过时间关掉socket,1秒进行一次数据包发送
	 * @param time
	 */
	public void setTimeout(long time){
		this.timeout=time;
	}

	public void setPacket(WifiPacket data){
		this.packet=data;
	}

	//开启搜索线程
	public boolean start(){
		// Returns false while a search is held. The handler, packet and timeout are handed over
		// only here, so setters called afterwards affect only the next search.
		if(searchThread==null){
			searchThread=new WifiSearchThread(handler, packet);
			// The default timeout of 10000 becomes 10 broadcasts.
			searchThread.setDuration(timeout);
			searchThread.start();			
		}else{
			return false;
		}
		return true;
	}
	
	//停止搜索
	public void stop(){
		if(searchThread!=null){
			searchThread.cancel();
			searchThread=null;
		}
	}
	
	public boolean isRunning(){
		return searchThread!=null;
	}

}
