/*
 * Runs one WiFi device search. It binds a receive socket on port+1, starts a BroadcastThread that
 * sends on port, and waits for the first reply. That reply goes to the handler as MSG_RESULT with
 * its 16-byte header stripped. In every case, finally stops the manager and sends MSG_ERROR.
 */
package com.welteren.gcd10000.core.wifi;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class WifiSearchThread extends Thread{

	int port = DEFAULT_PORT;
	public static final int NO_ERROR =0;
	public static final int MAX_COUNT = 999;
	public static final int DEFAULT_PORT = 7777;
	
	public int broadcastCount = 10;

	/**
	 * Where the search is broadcast and where replies are taken: the limited broadcast by
	 * default; runs and tests point it at this machine.
	 */
	public static String broadcastAddress = "255.255.255.255";
	
	boolean running;

	private Handler handler;

	/**
	 * 广播设置绑定方式
	 */
	WifiPacket packet;
	/**
	 * 广播发送端
	 */
	DatagramSocket broadcastSocket;
	/**
	 * 接收端
	 */
	private DatagramSocket receiveSocket;

	public WifiSearchThread(Handler handler,WifiPacket data) {
		this.handler = handler;
		this.packet=data;
	}
	
	public void setDuration(long time){
		// Integer division gives whole seconds: 10000 gives 10, 2500 gives 2, and anything under
		// 1000 gives 0, so no broadcast is sent.
		this.broadcastCount=(int)(time/1000);
	}

	public  void run() {
		running = true;
		try {
				// With the default port the reply socket binds 7778, at broadcastAddress.
				receiveSocket = new DatagramSocket(port+1,InetAddress.getByName(broadcastAddress));
				// The 5-second timeout makes receive return so that running is checked again. A
				// timeout is caught and logged below, and the loop continues.
				receiveSocket.setSoTimeout(5000);
				//用来承载所收到的数据包的拷贝，缓冲区大小为1024字节
				byte[] buffer = new byte[1024];
				//创建数据包载体
				DatagramPacket dpReceive = new DatagramPacket(buffer, buffer.length);
				
				new BroadcastThread(this).start();
				while (running) {
					try {
						receiveSocket.receive(dpReceive);
						// The first packet ends the search, so only one reply is ever handled.
						// Clearing running also stops the BroadcastThread at its next check.
						running = false;
						//获取返回的数据
						byte[] data = dpReceive.getData();
						String dataReceive = new String(data);
						if(!android.text.TextUtils.isEmpty(dataReceive)){
							dataReceive = dataReceive.substring(16, dataReceive.length()).trim();
						}
						Message msg = new Message();
						msg.what = WifiSearchManager.MSG_RESULT;
						msg.obj=dataReceive;
						handler.sendMessage(msg);
						Log.e("WifiThread", "result:"+dataReceive);
					} catch (Exception e) {
						Log.e("WifiThread", e.toString(), e);
					}
				}
				Log.e("my", "wifi thread end.");
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}finally{
			// This runs after a result as well, so the handler receives MSG_ERROR even after
			// MSG_RESULT.
			WifiSearchManager.getInstance().stop();
			if(handler!=null){
				Message msg = new Message();
				msg.what = WifiSearchManager.MSG_ERROR;
				handler.sendMessage(msg);
			}
			try {
				receiveSocket.close();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
	}
	
	/**
	 * 取消数据获取
	 */
	public void cancel(){
		// Only clears the flag. A receive already blocked can keep waiting for up to 5 seconds.
		if(running){
			running = false;
		}
	}
}
