/*
 * Receives UDP datagrams on port 5556, bound to the broadcast address, and turns each into a JSON
 * device record posted to the Handler as message 18. run opens the socket, takes the optional
 * multicast lock and starts a ShakeWorker holding this thread. It then reads the client socket
 * when set, and the server socket, until stopListening clears running. On exit or setup failure
 * the finally block stops ShakeManager, closes both sockets and posts message 17.
 */
package com.welteren.gcd10000.core.shake;

import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.welteren.core.utils.PublicFunction;
import com.welteren.gcd10000.core.util.LogUtil;

import java.io.FileOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.json.JSONException;
import org.json.JSONObject;

public class ShakeThread extends Thread {
    public final static int DEFAULT_PORT = 5555;
    public final static int INITIAL_VALUE = 0;
    public final static int MAX_COUNT = 999;
    public final static int SERVER_PORT = 5556;
    DatagramSocket clientSocket;
    String address;
    private DatagramSocket serverSocket;
    boolean running;
    int port = DEFAULT_PORT;
    public int timeoutSeconds = 10;
    private Handler handler;
    private WifiManager.MulticastLock multicastLock;

    public ShakeThread(Handler handler) {
        this.handler = handler;
    }

    /**
     * Converts milliseconds to whole seconds by integer division, e.g. 2500 becomes 2 and anything
     * under 1000 becomes 0.
     */
    public void setTimeout(long intervalValue) {
        timeoutSeconds = (int) (intervalValue / 1000);
    }

    public void setMulticastLock(WifiManager.MulticastLock multicastLock) {
        this.multicastLock = multicastLock;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    @Override
    public void run() {

        // Set here rather than in the constructor, so running only turns false through a
        // stopListening call made after run has begun.
        running = true;

        try {
            try {
                InetAddress inetAddress = InetAddress.getByName("255.255.255.255");
                serverSocket = new DatagramSocket(SERVER_PORT, inetAddress);
                // receive blocks at most 5 seconds; the timeout exception is caught inside the
                // loop, which lets it recheck running.
                serverSocket.setSoTimeout(5000);
                // Both packets share this 2048-byte buffer; parsePacket copies the bytes out
                // before the next receive overwrites them.
                byte[] buffer = new byte[2048];
                DatagramPacket receivePacket = new DatagramPacket(buffer, buffer.length);
                DatagramPacket serverReceivePacket = new DatagramPacket(buffer, buffer.length);

                if (null != multicastLock) {
                    multicastLock.acquire();
                }

                ShakeWorker shakeWorker = new ShakeWorker(this);
                shakeWorker.start();
                while (running) {
                    try {
                        if (null != clientSocket) {
                            clientSocket.receive(receivePacket);
                            parsePacket(receivePacket);
                        }
                        if (null != serverSocket) {
                            serverSocket.receive(serverReceivePacket);
                        }
                        parsePacket(serverReceivePacket);
                    } catch (Exception e) {
                        LogUtil.info("ShakeThread", e.toString());
                    }
                }
                LogUtil.info("shake_", "shake thread end.");

            } catch (Exception ee) {
                ee.printStackTrace();
                LogUtil.info("shake_", "shake thread server socked exception");
            }
        } finally {
            // Runs after both a normal exit and a setup failure; each close has its own try, so a
            // null or failing socket does not skip the rest.
            ShakeManager.getInstance().stopShaking();
            try {
                clientSocket.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            try {
                serverSocket.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (handler != null) {
                Message msg = new Message();
                msg.what = 17;
                handler.sendMessage(msg);
            }
        }
    }

    private void parsePacket(DatagramPacket packet) throws JSONException {
        // The copy is sized to the whole buffer, not the datagram, so the fixed offsets below stay
        // in bounds and read zeros past a short datagram.
        byte[] data = new byte[packet.getData().length];
        System.arraycopy(packet.getData(), packet.getOffset(), data, 0, packet.getLength());

        String ip, did, mac, firmVersion, qrKey;
        int sid;

        byte[] macBytes = PublicFunction.subByte(data, 17, 6);
        byte[] ipBytes = PublicFunction.subByte(data, 24, 16);
        byte[] didBytes = PublicFunction.subByte(data, 139, 32);
        byte[] sidBytes = PublicFunction.subByte(data, 97, 4);
        byte[] qrKeyBytes = PublicFunction.subByte(data, 463, 5);
        byte[] firmVersionBytes = PublicFunction.subByte(data, 171, 32);
        ip = new String(ipBytes);
        did = new String(didBytes);
        mac = toMacString(macBytes);
        qrKey = new String(qrKeyBytes);
        firmVersion = new String(firmVersionBytes);
        sid = PublicFunction.byteToInt(sidBytes);

        if (!TextUtils.isEmpty(ip)) {
            ip = ip.trim();
        }
        if (!TextUtils.isEmpty(did)) {
            did = did.trim().split(",")[0];
        }

        JSONObject deviceInfo = new JSONObject();
        deviceInfo.accumulate("ip", ip);
        deviceInfo.accumulate("DID", did);
        deviceInfo.accumulate("mac", mac);
        deviceInfo.accumulate("sid", String.valueOf(sid));
        deviceInfo.accumulate("qrKey", qrKey);
        deviceInfo.accumulate("firmVersion", firmVersion);

        Message msg = Message.obtain();
        msg.what = 18;
        msg.obj = deviceInfo.toString();
        handler.sendMessage(msg);
    }

    /**
     * Convert byte[] to hex string. 这里我们可以将byte转换成int，然后利用Integer.toHexString(int)
     * 来转换成16进制字符串。
     *
     * @param src byte[] data
     * @return hex string
     */
    private static String toMacString(byte[] src) {
        // Integer.toHexString sign-extends negative bytes, so 0xAB yields FFFFFFAB and
        // substring(6) keeps AB. Single digits are padded, so 0x05 becomes 05, and the bytes are
        // joined with colons.
        String str = "";
        int count = 0;
        for (byte b : src) {
            String hex = Integer.toHexString(b);
            hex = hex.toUpperCase();
            if (hex.length() == 8) hex = hex.substring(6);
            if (hex.length() <= 1) hex = "0" + hex;
            if (count == 0) str = hex;
            else str += ":" + hex;
            count++;
        }
        return str;
    }

    public void stopListening() {
        // The loop notices the cleared flag only after its current receive returns or times out,
        // up to 5 seconds on the server socket.
        if (running) {
            running = false;
        }
        try {
            if (null != multicastLock && multicastLock.isHeld()) {
                LogUtil.error("shake_", "lock release");
                multicastLock.release();
            }
        } catch (Exception e) {
            LogUtil.error("shake_", "under-locked");
        }
    }

    /**
     * Creates or overwrites the file at path; any failure is rethrown unchecked through
     * sneakyThrow, so callers need not declare IOException.
     */
    public static void writeFile(String path, byte[] data) {
        try {
            FileOutputStream out = new FileOutputStream(path);
            out.write(data);
            out.close();
        } catch (Exception e) {
            ShakeThread.<RuntimeException>sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> void sneakyThrow(Throwable t) throws E {
        // The cast is erased at runtime, so t is thrown with its own type, while E bound to
        // RuntimeException needs no throws clause.
        throw (E) t;
    }
}
