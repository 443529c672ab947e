/*
 * Opens a voice stream for the session, registers its callback and starts it with control value 1.
 * It then marks the owner as talking and launches a TalkSendThread named after the request id. A
 * failed connect does nothing and reports nothing.
 */
package com.welteren.gcd10000.core.device;

import com.p2p.protocol.Protocol_APIs;

class StartAudioTask implements Runnable {

    final P2PNewDevProtocol owner;
    final P2PNewDevProtocol.DeviceSession session;
    final String requestId;

    StartAudioTask(P2PNewDevProtocol owner, P2PNewDevProtocol.DeviceSession session, String requestId) {
        this.owner = owner;
        this.session = session;
        this.requestId = requestId;
    }

    @Override
    public void run() {
        int[] ss = new int[1];
        int i = Protocol_APIs.videoNetClientVoiceStreamConnect(ss, session.hUser);
        if (i == 0) {
            // The handle is kept on the session so that StopAudioTask can stop and disconnect it
            // later.
            session.hTalk = ss[0];
            Protocol_APIs.videoNetClientVoiceStreamCB(ss[0]);
            Protocol_APIs.videoNetClientStreamMediaControl(ss[0], 1);
            owner.talking = true;
            // 开启语音发送线程
            owner.talkSendThread = owner.new TalkSendThread();
            owner.talkSendThread.setName("ThreadSendAudio_" + requestId);
            owner.talkSendThread.start();
        }
    }
}
