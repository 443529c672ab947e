/*
 * Sends the owning search thread's packet as a UDP broadcast to broadcastAddress on the owner's
 * port, once per second. It sends at most broadcastCount times and ends early when the owner's
 * running flag clears. The socket, packet, port and flag all live on the WifiSearchThread that
 * starts this thread.
 */
package com.welteren.gcd10000.core.wifi;

import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

class BroadcastThread extends Thread {

    final WifiSearchThread owner;

    BroadcastThread(WifiSearchThread owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        try {
            int times = 0;
            //发送UDP包
            owner.broadcastSocket = new DatagramSocket();
            owner.broadcastSocket.setSoTimeout(3000);
            owner.broadcastSocket.setBroadcast(true);
            while (true) {
                // With the default count of 10 and a packet set, there are 10 sends spaced one
                // second apart.
                if (times >= owner.broadcastCount) {
                    Log.e("my", "wifi thread broadcast end.");
                    break;
                }
                if (!owner.running) {
                    break;
                }
                // times is counted before the packet check. A null packet therefore uses up the
                // whole count at once, and the loop ends almost immediately.
                times++;
                Log.e("my", "wifi thread send broadcast.");
                if (owner.packet == null) {
                    //没有数据包时不等待，直接进入下一次
                    continue;
                }
                //把每个数据写到缓存中
                byte[] sendPacker = owner.packet.toBytes();
                DatagramPacket dp =
                        new DatagramPacket(sendPacker, sendPacker.length,
                                InetAddress.getByName(WifiSearchThread.broadcastAddress)
                                , owner.port);
                owner.broadcastSocket.send(dp);
                // The running flag is checked only between sends, so a cancel can take up to a
                // second to stop the loop.
                Thread.sleep(1000);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // On every exit path, including a send failure, the socket is closed; the manager
            // is stopped unless this search has already been stopped.
            try {
                owner.broadcastSocket.close();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            //退出
            if (owner.running) {
                WifiSearchManager.getInstance().stop();
            }
        }

    }
}
