/*
 * Sends the same request to each listed server in turn and returns the first byte of the first
 * non-empty answer; serverHost and serverPort are static, so they redirect every instance's
 * queries.
 */
package com.welteren.gcd10000.core.util;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Asks the wake-up servers of a low-power device whether it is awake. The servers' own message
 * format is not known to this project, so the query is its own plain one over UDP: the request
 * is the text "did:key", and the first byte of the first answer is the device's state.
 */
public class WakeupQuery {

    /**
     * Host that every query goes to instead of the device's wake-up servers, when set: runs and
     * tests point it at this machine.
     */
    public static String serverHost = null;

    /** Port of the wake-up servers; a setting may point it elsewhere. */
    public static int serverPort = 12305;

    /** How long each server is waited for, in milliseconds. */
    private static final int TIMEOUT_MS = 3000;

    /**
     * @return the state that the first answering server gives (0-255), or -1 when no server
     * answers
     */
    public int query(String did, String key, List<String> serverIps) {
        byte[] request = (did + ":" + key).getBytes(StandardCharsets.UTF_8);
        // Servers are tried in list order, each with a fresh socket; a timeout or error is logged
        // and the next is tried, so three silent servers block about 9 s. An empty list gives -1
        // at once.
        for (String ip : serverIps) {
            try (DatagramSocket socket = new DatagramSocket()) {
                socket.setSoTimeout(TIMEOUT_MS);
                socket.send(new DatagramPacket(request, request.length, InetAddress.getByName(serverHost != null ? serverHost : ip), serverPort));
                // A 64-byte buffer cuts longer replies short; only byte 0 is read.
                DatagramPacket reply = new DatagramPacket(new byte[64], 64);
                socket.receive(reply);
                // An empty datagram falls through to the next server rather than returning.
                if (reply.getLength() > 0) {
                    // Masking maps a signed byte to 0-255 (byte -1 gives 255), so -1 stays free to
                    // mean no answer.
                    return reply.getData()[0] & 0xFF;
                }
            } catch (Exception e) {
                LogUtil.warn("WakeupQuery", "server " + ip + ": " + e);
            }
        }
        return -1;
    }
}
