/*
 * Extends the core's Monitor so the view can be pointed at a device and channel, fires a one-shot
 * first-frame callback and hands out the latest frame as a Bitmap. Frames arrive through
 * updateMoreYUVFrame. Its superclass call must run first so the frame fields are current before
 * they are checked.
 */
package com.example.oy.p2pdemo.view;

import android.content.Context;
import android.graphics.Bitmap;

import com.welteren.gcd10000.core.device.custom.Monitor;

/**
 * The live view's video view: the core's Monitor bound to one channel of a device, which tells once when the
 * first frame of that channel has come and gives the last frame it received as a picture.
 */
public class LiveMonitor extends Monitor {

    public interface OnFrameListener {
        void onFirstFrame();
    }

    private OnFrameListener onFrameListener;
    private boolean firstFrameSeen;

    public LiveMonitor(Context context) {
        super(context);
    }

    public void setMchannel(int channel) {
        // Writes the superclass field mchannel directly.
        this.mchannel = channel;
    }

    /** Shows the frames of this device and channel from now on. */
    public void bind(String did, int channel) {
        setDID(did);
        setMchannel(channel);
        // Clearing the flag means the first frame after every bind is reported again.
        firstFrameSeen = false;
    }

    public void setOnFrameListener(OnFrameListener listener) {
        this.onFrameListener = listener;
    }

    @Override
    public void updateMoreYUVFrame(String DID, int channel, byte[] yuvDatas, int nwidth, int nheight, int codeRate, String phoneNumber) {
        super.updateMoreYUVFrame(DID, channel, yuvDatas, nwidth, nheight, codeRate, phoneNumber);
        // m_yuvDatas is set only by a frame the monitor took as its own
        if (!firstFrameSeen && m_yuvDatas != null) {
            // The flag is set before the listener runs, so each bind reports at most once.
            firstFrameSeen = true;
            if (onFrameListener != null) onFrameListener.onFirstFrame();
        }
    }

    /** The last frame received, as a picture (drawn from its YUV, since the GL surface can't be read back); null before the first. */
    public Bitmap grabFrame() {
        // The array is read once into a local so a frame arriving during the call cannot swap it
        // between the null check and the conversion. m_width and m_height are still read
        // separately.
        byte[] yuv = m_yuvDatas;
        return yuv == null ? null : convertBitmap(yuv, m_width, m_height);
    }
}
