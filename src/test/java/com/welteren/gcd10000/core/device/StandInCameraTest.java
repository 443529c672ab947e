package com.welteren.gcd10000.core.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.welteren.gcd10000.core.P2PInterface.IAVListener;
import com.welteren.gcd10000.core.P2PInterface.ISettingListener;
import com.welteren.gcd10000.core.global.DevicesManage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class StandInCameraTest {

    /** A listener of the given type that hands the arguments of one of its methods to call. */
    @SuppressWarnings("unchecked")
    private static <T> T on(Class<T> type, String method, Consumer<Object[]> call) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, m, args) -> {
            if (m.getName().equals(method)) call.accept(args);
            if (m.getName().equals("equals")) return proxy == args[0];
            if (m.getName().equals("hashCode")) return System.identityHashCode(proxy);
            return m.getName().equals("toString") ? method : null;
        });
    }

    @Test
    public void theCameraAnswersALoginAndItsFramesReachTheListener() throws Exception {
        DevicesManage dm = DevicesManage.getInstance();
        dm.initAll();
        BlockingQueue<String> replies = new LinkedBlockingQueue<>();
        dm.setCallBack(on(ISettingListener.class, "retAuth", args -> replies.add((String) args[1])));
        String did = "TEST-000001-ABCDE";
        assertEquals(0, DevicesManage.connectDevice(did, false));

        dm.verification(did, "admin", "");
        assertEquals("ok", new JSONObject(replies.poll(5, TimeUnit.SECONDS)).getString("auth"));

        BlockingQueue<int[]> frames = new LinkedBlockingQueue<>();
        dm.regAVListener(did, 0, on(IAVListener.class, "updateMoreYUVFrame",
                args -> frames.add(new int[]{(int) args[3], (int) args[4], ((byte[]) args[2]).length})));
        dm.openVideoStream(did, "0", "5", null);
        assertArrayEquals(new int[]{320, 180, 320 * 180 * 3 / 2}, frames.poll(10, TimeUnit.SECONDS));
    }
}
