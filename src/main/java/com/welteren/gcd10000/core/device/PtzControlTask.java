package com.welteren.gcd10000.core.device;

import com.p2p.protocol.Protocol_APIs;

class PtzControlTask implements Runnable {

    final P2PNewDevProtocol owner;
    final String direction;
    final P2PNewDevProtocol.DeviceSession session;
    final String channel;
    final String speed;
    final String duration;

    PtzControlTask(P2PNewDevProtocol owner, String direction, P2PNewDevProtocol.DeviceSession session, String channel, String speed, String duration) {
        this.owner = owner;
        this.direction = direction;
        this.session = session;
        this.channel = channel;
        this.speed = speed;
        this.duration = duration;
    }

    @Override
    public void run() {
        // ptzBusy stays true for the whole move, including the sleep.
        owner.ptzBusy = true;
        // Any unrecognised direction falls back to 21, the same code as "up".
        int ptzCodeStart = 21;
        if (direction.equals("up")) {
            ptzCodeStart = 21;
        } else if (direction.equals("down")) {
            ptzCodeStart = 22;
        } else if (direction.equals("left")) {
            ptzCodeStart = 23;
        } else if (direction.equals("right")) {
            ptzCodeStart = 24;
        } else if (direction.equals("zoomin")) {
            ptzCodeStart = 11;
        } else if (direction.equals("zoomout")) {
            ptzCodeStart = 12;
        } else if (direction.equals("focus_near")) {
            ptzCodeStart = 13;
        } else if (direction.equals("focus_far")) {
            ptzCodeStart = 14;
        }
        // The same code is sent with 1 here, then with 0 after duration milliseconds. channel and
        // speed are parsed as ints on each call.
        Protocol_APIs.videoNetClientPTZControl(session.hUser, Integer.parseInt(channel), ptzCodeStart, 1, Integer.parseInt(speed));
        try {
            Thread.sleep(Long.parseLong(duration));
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Protocol_APIs.videoNetClientPTZControl(session.hUser, Integer.parseInt(channel), ptzCodeStart, 0, Integer.parseInt(speed));
        owner.ptzBusy = false;
    }
}
