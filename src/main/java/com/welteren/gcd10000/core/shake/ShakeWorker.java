/*
 * Runs as its own thread beside the owner: the constructor prepares the socket the owner reads,
 * run registers with ShakeManager, sends until the owner's time or running flag ends it, and
 * always finishes by calling owner.stopListening.
 */
package com.welteren.gcd10000.core.shake;

import com.welteren.gcd10000.core.util.LogUtil;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * The sending side of a shake: opens the owner's client socket and sends the shake header to the
 * owner's address and port once a second, until the owner's time is up or it stops listening.
 * Replies to that socket are read by the owner.
 */
class ShakeWorker extends Thread {

    private final ShakeThread owner;

    /** Opens the client socket at once, so that the owner reads it from its first turn on. */
    ShakeWorker(ShakeThread owner) {
        this.owner = owner;
        try {
            DatagramSocket socket = new DatagramSocket();
            socket.setBroadcast(true);
            socket.setSoTimeout(1000);
            owner.clientSocket = socket;
        } catch (Exception e) {
            LogUtil.info("shake_", e.toString());
        }
    }

    @Override
    public void run() {
        ShakeManager.getInstance().setWorker(this);
        DatagramSocket socket = owner.clientSocket;
        try {
            byte[] data = ShakePacket.toBytes(new ShakePacket());
            InetAddress to = InetAddress.getByName(owner.address == null ? "255.255.255.255" : owner.address);
            // The seconds are widened to long before multiplying; a timeout of 30 gives an end
            // 30000 ms away, so about 30 sends at one per second.
            long end = System.currentTimeMillis() + owner.timeoutSeconds * 1000L;
            while (owner.running && System.currentTimeMillis() < end) {
                socket.send(new DatagramPacket(data, data.length, to, owner.port));
                Thread.sleep(1000);
            }
        } catch (InterruptedException e) {
            LogUtil.info("shake_", "shake worker stopped");
        } catch (Exception e) {
            LogUtil.info("shake_", e.toString());
        }
        // Reached after every way out (time up, running cleared, interrupt or send error), so the
        // owner always stops listening.
        owner.stopListening();
    }
}
