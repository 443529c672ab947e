/*
 * Runs one media-control command on a device session's history stream as a Runnable, so the native
 * call happens on whichever thread executes the task.
 */
package com.welteren.gcd10000.core.device;

import com.p2p.protocol.Protocol_APIs;

class MediaControlTask implements Runnable {
    final P2PNewDevProtocol protocol;
    final String control;
    final P2PNewDevProtocol.DeviceSession params;

    MediaControlTask(P2PNewDevProtocol protocol, String control, P2PNewDevProtocol.DeviceSession params) {
        this.protocol = protocol;
        this.control = control;
        this.params = params;
    }

    @Override
    public void run() {
        // "false" selects control 1, anything else control 2
        int eTaskControl = control.equals("false") ? 1 : 2;
        // Passes the chosen control value to the native client against the session's hHistory
        // handle. A null control string throws before this call is reached.
        Protocol_APIs.videoNetClientStreamMediaControl(params.hHistory, eTaskControl);
    }
}
