/*
 * Logs in to a device whose address is a "p6s---" prefix, a host, a colon and a port. On success
 * it registers a new DeviceSession in the owner's devices map under the full address. Either way
 * the listener gets retAuth with the raw status code, and the address is then removed from
 * authPending.
 */
package com.welteren.gcd10000.core.device;

import com.welteren.gcd10000.core.global.DevicesManage;
import com.p2p.protocol.Protocol_APIs;

class LoginTask implements Runnable {

    final P2PNewDevProtocol owner;
    final String address;
    final String userName;
    final String password;

    LoginTask(P2PNewDevProtocol owner, String address, String userName, String password) {
        this.owner = owner;
        this.address = address;
        this.userName = userName;
        this.password = password;
    }

    @Override
    public void run() {
        // lastIndexOf splits at the final colon. The six-character prefix is skipped by length and
        // never checked. For example, "p6s---host:8000" gives ip "host" and port "8000".
        int index = address.lastIndexOf(":");
        String ip = address.substring("p6s---".length(), index);
        String port = address.substring(index + 1);
        int[] user = new int[1];
        int i = Protocol_APIs.transmitUserLoginInfo(ip, Integer.parseInt(port), userName, password, user);
        if (i == 0) {
            P2PNewDevProtocol.DeviceSession protocolVO = owner.new DeviceSession();
            protocolVO.did = address;
            protocolVO.ip = ip.getBytes();
            protocolVO.port = Integer.parseInt(port);
            protocolVO.hUser = user[0];
            protocolVO.userName = userName;
            protocolVO.password = password;
            owner.devices.put(address, protocolVO);
            DevicesManage.getInstance();
            DevicesManage.mSettingListenerByProtocol.retAuth(address, i, "ok");
        } else {
            DevicesManage.getInstance();
            DevicesManage.mSettingListenerByProtocol.retAuth(address, i, "failed");
        }
        // Runs on both branches, after the result has been published.
        owner.authPending.remove(address);
    }
}
