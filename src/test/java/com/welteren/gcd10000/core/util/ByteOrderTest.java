package com.welteren.gcd10000.core.util;

import static org.junit.Assert.assertEquals;

import com.welteren.core.utils.PublicFunction;
import com.welteren.gcd10000.core.shake.ShakePacket;

import org.junit.Test;

public class ByteOrderTest {

    /** A command head as P2PNewDev.sendCommand writes it and DevicesManage.receiveCommand reads it. */
    @Test
    public void aCommandHeadReadsBackFieldByField() {
        byte[] head = new byte[16];
        System.arraycopy(ByteUtils.intToBytes(-16776797), 0, head, 0, 4);
        head[4] = (byte) 902;
        head[5] = (byte) (902 >>> 8);
        System.arraycopy(ByteUtils.shortToBytes((short) 23000), 0, head, 6, 2);
        System.arraycopy(ByteUtils.intToBytes(70000), 0, head, 12, 4);

        assertEquals(0xA3, head[0] & 0xFF);
        assertEquals(-16776797, PublicFunction.getLong(head, 0, 3));
        assertEquals(902, PublicFunction.getLong(head, 4, 5));
        assertEquals(23000, ByteUtils.toShort(new byte[]{head[6], head[7]}));
        assertEquals(70000, PublicFunction.getLong(head, 12, 15));
    }

    @Test
    public void aShakeHeadHoldsEachFieldLowestByteFirst() {
        ShakePacket packet = new ShakePacket();
        packet.setVersion(0x01020304);
        packet.setLen(0x0506);
        packet.setMainCmd(7);
        packet.setAssistCmd(8);

        byte[] head = ShakePacket.toBytes(packet);

        assertEquals(4, head[0]);
        assertEquals(0x01020304, PublicFunction.byteToInt(head));
        assertEquals(0x0506, PublicFunction.getLong(head, 4, 5));
        assertEquals(7, head[6]);
        assertEquals(8, head[7]);
    }
}
