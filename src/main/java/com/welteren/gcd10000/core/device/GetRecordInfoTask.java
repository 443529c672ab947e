/*
 * Asks the device whether recordings exist for one month and reports the int it fills in, with the
 * request id.
 */
package com.welteren.gcd10000.core.device;

import com.welteren.gcd10000.core.global.DevicesManage;
import com.p2p.protocol.Protocol_APIs;

class GetRecordInfoTask implements Runnable {

    final P2PNewDevProtocol owner;
    final String yearText;
    final String monthText;
    final P2PNewDevProtocol.DeviceSession session;
    final String requestId;

    GetRecordInfoTask(P2PNewDevProtocol owner, String yearText, String monthText, P2PNewDevProtocol.DeviceSession session, String requestId) {
        this.owner = owner;
        this.yearText = yearText;
        this.monthText = monthText;
        this.session = session;
        this.requestId = requestId;
    }

    @Override
    public void run() {
        // The year and month texts are joined as given, with no separator or padding. The month
        // must therefore already be in the form the device expects.
        String text = yearText + monthText;
        int[] valid =new int[1];
        // getBytes uses the platform default charset.
        int i = Protocol_APIs.videoNetClientDataExistCheck(session.hUser, text.getBytes(), valid);
        // On failure -1 is reported, which sets it apart from the value the device call fills in
        // on success.
        if (i == 0) {
            DevicesManage.getInstance();
            DevicesManage.mSettingListenerByProtocol.retGetRecordInfoByMonth(requestId, valid[0], "ok");
        } else {
            DevicesManage.getInstance();
            DevicesManage.mSettingListenerByProtocol.retGetRecordInfoByMonth(requestId, -1, "failed");
        }
    }
}
