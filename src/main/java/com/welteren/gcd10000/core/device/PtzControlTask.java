package com.welteren.gcd10000.core.device;

import com.p2p.protocol.Protocol_APIs;

class PtzControlTask implements Runnable {

    final P2PNewDevProtocol owner;
    final String direction;
    final P2PNewDevProtocol.DeviceSession session;
    final String channel;
    final String speed;
    final String duration;
    final boolean stop;

    PtzControlTask(P2PNewDevProtocol owner, String direction, P2PNewDevProtocol.DeviceSession session, String channel, String speed, String duration, String action) {
        this.owner = owner;
        this.direction = direction;
        this.session = session;
        this.channel = channel;
        this.speed = speed;
        this.duration = duration;
        this.stop = "1".equals(action);
    }

    @Override
    public void run() {
        // ptzBusy stays true for the whole move, including the sleep.
        owner.ptzBusy = true;
        // Directions come as words or as "0".."3" (up, down, left, right). Any unrecognised
        // direction falls back to 21, the same code as "up".
        int ptzCodeStart = 21;
        if (direction.equals("up") || direction.equals("0")) {
            ptzCodeStart = 21;
        } else if (direction.equals("down") || direction.equals("1")) {
            ptzCodeStart = 22;
        } else if (direction.equals("left") || direction.equals("2")) {
            ptzCodeStart = 23;
        } else if (direction.equals("right") || direction.equals("3")) {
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
        // A move sends the code with 1, then with 0 after duration milliseconds; a stop (action
        // "1") sends only the 0. channel and speed are parsed as ints on each call.
        if (!stop) {
            Protocol_APIs.videoNetClientPTZControl(session.hUser, Integer.parseInt(channel), ptzCodeStart, 1, Integer.parseInt(speed));
            try {
                Thread.sleep(Long.parseLong(duration));
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        Protocol_APIs.videoNetClientPTZControl(session.hUser, Integer.parseInt(channel), ptzCodeStart, 0, Integer.parseInt(speed));
        owner.ptzBusy = false;
    }
}
