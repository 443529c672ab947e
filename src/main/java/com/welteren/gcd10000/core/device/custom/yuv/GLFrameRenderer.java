/*
 * Draws video frames onto a GLSurfaceView through a ShaderProgram, either as planar Y, U and V
 * data (mode 2) or as an RGB Bitmap (mode 1). Callers first call init with the mode and frame
 * size, which allocates the plane buffers and texture names, then push frames with updateYuv or
 * updateBmp; each update stores the data under the renderer's lock and asks the surface to render.
 * onDrawFrame runs on the GL thread, takes the same lock, copies the public zoom and pan fields
 * into the program through change, and passes the current frame to ShaderProgram.draw.
 */
package com.welteren.gcd10000.core.device.custom.yuv;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.text.TextUtils;

import com.welteren.gcd10000.core.util.LogUtil;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GLFrameRenderer implements GLSurfaceView.Renderer {
    /**
     * Holds the shaders, textures, quad choice and transform that every draw uses.
     */
    private ShaderProgram glProgram = new ShaderProgram(0);

    private GLSurfaceView mTargetSurface;

    /**
     * Luma plane of width * height bytes; the U and V buffers below each hold a quarter of that.
     */
    private ByteBuffer yBuff;

    private ByteBuffer vBuff;

    private ByteBuffer uBuff;

    /**
     * Most recent bitmap from updateBmp, drawn only while the mode is 1.
     */
    private Bitmap m_lastBmp;
    private int m_frag_mode;
    private int mVideoWidth, mVideoHeight;
    /**
     * The three planes in Y, U, V order as draw expects them; null until init runs in mode 2, and
     * onDrawFrame then logs instead of drawing.
     */
    private Buffer[] yuvBuffer;

    public GLFrameRenderer(android.opengl.GLSurfaceView surface) {
        mTargetSurface = surface;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        // The program is built once; a later surface creation with an initialized program skips
        // the build and the vertex setup.
        if (!glProgram.isInitialized()) {
            glProgram.init();
            glProgram.setVertices(ShaderProgram.fullQuadVertices);
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
    }

    /**
     * Copies zoom and pan into the program only when one value differs, so draw rebuilds the MVP
     * matrix only on a real change.
     */
    private final void change() {
        if (glProgram.rate != m_rate || glProgram.transX != m_transX || glProgram.transY != m_transY) {
            glProgram.matrixChanged = true;
            glProgram.rate = m_rate;
            glProgram.transX = m_transX;
            glProgram.transY = m_transY;
        }
    }

    /**
     * A null or empty clip becomes "", which draw treats as the full quad; zoom and pan are reset
     * to 0, so if they were nonzero the next draw rebuilds the matrix.
     */
    public void setClip(String clip) {
        if (TextUtils.isEmpty(clip)) {
            clip = "";
        }

        glProgram.clip = clip;

        m_rate = 0;
        m_transX = 0;
        m_transY = 0;
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Same lock as init and updateYuv, so the buffers are not replaced or refilled while draw
        // uploads them.
        synchronized (this) {
            // mode 2: planar YUV frame, mode 1: RGB bitmap
            if (m_frag_mode == 2) {
                if (yuvBuffer != null) {
                    // updateYuv's puts leave each position at the end of the data; texture upload
                    // reads from the current position, so all three are rewound first.
                    yBuff.position(0);
                    uBuff.position(0);
                    vBuff.position(0);
                    change();
                    glProgram.draw(m_frag_mode, null, yuvBuffer, mVideoWidth, mVideoHeight);
                } else {
                    android.util.Log.e("updateMoreYUVFrame", "GLFrameRenderer yuvBuffer = null");
                }
            } else {
                if (m_frag_mode == 1 && m_lastBmp != null) {
                    change();
                    glProgram.draw(m_frag_mode, m_lastBmp, null, mVideoWidth, mVideoHeight);
                }
            }
        }
    }

    /**
     * Example: 640 x 480 in mode 2 gives a 307200-byte Y buffer and 76800-byte U and V buffers. A
     * zero or negative size only stores the mode. In mode 2 the size and buffers change together
     * inside the lock, so a draw never pairs a new size with old buffers.
     */
    public void init(int frag_mode, int width, int height) {
        LogUtil.info("core_", "init_mode:" + frag_mode + " w:" + width + " h:" + height);
        m_frag_mode = frag_mode;
        if (width > 0 && height > 0) {
            if (frag_mode != 2) {
                mVideoWidth = width;
                mVideoHeight = height;
            }

            if (frag_mode == 2) {
                int yarraySize = width * height;
                int uvarraySize = yarraySize / 4;
                synchronized (this) {
                    mVideoWidth = width;
                    mVideoHeight = height;
                    yBuff = ByteBuffer.allocate(yarraySize);
                    uBuff = ByteBuffer.allocate(uvarraySize);
                    vBuff = ByteBuffer.allocate(uvarraySize);
                    // Generates only texture names that are still negative, so repeated init calls
                    // keep the existing textures.
                    glProgram.createTextures();
                    yuvBuffer = new Buffer[]{yBuff, uBuff, vBuff};
                }
            } else if (this.m_frag_mode == 1) {
                synchronized (this) {
                    glProgram.createTextures();
                }
            }
        }
    }

    /**
     * 更新yuv数据
     */
    public void updateYuv(byte[] ydata, byte[] udata, byte[] vdata) {
        synchronized (this) {
            if (yBuff != null) {
                yBuff.clear();
                uBuff.clear();
                vBuff.clear();
                yBuff.put(ydata, 0, ydata.length);
                uBuff.put(udata, 0, udata.length);
                vBuff.put(vdata, 0, vdata.length);
            }
        }
        mTargetSurface.requestRender();
    }

    public void updateBmp(Bitmap bitmap) {
        synchronized (this) {
            m_lastBmp = bitmap;
        }
        mTargetSurface.requestRender();
    }


    /**
     * Switches to bitmap mode with a 1 x 1 bitmap, so the next frame paints that pixel stretched
     * over the quad instead of the last video frame.
     */
    public void clearRenderer(boolean requestRenderer) {
        m_frag_mode = 1;
        updateBmp(Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565));
        glProgram.clear();
    }

    /**
     * Zoom in degrees, subtracted from the 90-degree field of view; m_transX and m_transY are the
     * pan values.
     */
    public float m_rate;
    public float m_transX;
    public float m_transY;
}
