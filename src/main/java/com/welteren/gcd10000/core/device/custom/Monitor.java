/*
 * Shows one device channel's live video on an OpenGL ES 2 surface that redraws only on request,
 * and lets the user pan and zoom it. Frames arrive through the IAVListener callbacks and are kept
 * only when their DID and channel match this view or its extra channel. YUV frames are split into
 * Y, U and V planes for GLFrameRenderer, and bitmap frames are passed to it whole. The renderer's
 * m_rate (zoom, capped at 60) and m_transX/m_transY (pan) hold the zoom state. Pinch, scroll,
 * double tap and zoomWithoutMotionEvent all change these fields, and the double-tap animation
 * changes them from its own thread.
 */
package com.welteren.gcd10000.core.device.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.welteren.core.FfmpegIF;
import com.welteren.gcd10000.core.P2PInterface.IAVListener;
import com.welteren.gcd10000.core.util.LogUtil;
import com.welteren.gcd10000.core.device.custom.yuv.GLFrameRenderer;
import com.welteren.gcd10000.core.widget.device.GestureDetector;

import java.nio.ByteBuffer;

public class Monitor extends BaseMonitor implements SurfaceHolder.Callback,IAVListener{

	/**
	 * When true, touches go to the base class first and reach the gesture detector only if it
	 * declines them; zoomInListener also acts only while this is true, and setZoomOut clears it.
	 */
	public boolean support_zoom = true;
	/**
	 * Gates the two-finger pinch handling in onZoom, independently of support_zoom.
	 */
	public boolean support_zoom_temp = true;
	/**
	 * True after construction and after clearDraw, so the next frame re-initialises the renderer
	 * and reallocates the planes even when its size has not changed.
	 */
	private boolean bIsDisplayFinished = true;
	public boolean isPTZCap = false;
	private static final int BORDER_UP = 1;
	private static final int BORDER_DOWN = 2;
	private static final int BORDER_LEFT = 3;
	private static final int BORDER_RIGHT = 4;
	/**
	 * Finger spacing seen on the previous two-pointer event; two-pointer events that are not moves
	 * store 0 here.
	 */
	private float mPreviousDistance = 0;

	protected GestureDetector mGestureDetector;
	
	public int m_width;
	public int m_height;
	public byte[] m_yuvDatas;
	protected static final String TAG = Monitor.class.getSimpleName();
	
	/**
	 * Set when a scroll of more than 70 px pushes against an edge, and cleared by
	 * zoomWithoutMotionEvent and on ACTION_UP.
	 */
	private boolean isDistan = false;
    
    /**
     * Y plane length in bytes, width * height; U and V are a quarter of it each, as in 4:2:0
     * layout.
     */
    private int planeSize;
    private int uvPlaneSize = 0;
    /**
     * Offset of the V plane, Y plus U; for 640x480 the values are 307200, 76800, 384000, and
     * yuvSize is 460800.
     */
    private int yuPlaneSize = 0;
    private int yuvSize;
    private byte[] y;
    private byte[] u;
    private byte[] v;

    private long lastDoubleTime = 0;

    /**
     * Last non-zero code rate reported with a frame; NotDataTime is reset to 0 on every accepted
     * YUV frame.
     */
    public int codeRate = 0;
    public int NotDataTime = 0;
    
    public GLFrameRenderer glRenderer;
    
    public Monitor(Context context) {
        super(context);

        setEGLContextClientVersion(2);
        // The renderer receives this view and shares its zoom fields with the touch handlers
        // below.
        glRenderer = new GLFrameRenderer(this);
		setRenderer(glRenderer);
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

        mGestureDetector = new GestureDetector(context,gestureListener);

    }

    public Monitor(Context context, AttributeSet attrs) {
        super(context, attrs);

        setEGLContextClientVersion(2);
        glRenderer = new GLFrameRenderer(this);
        setRenderer(glRenderer);
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

        mGestureDetector = new GestureDetector(context,gestureListener);

    }

	public GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return true;
		}
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,float distanceX, float distanceY) {
			float rate = glRenderer.m_rate;

			float m_transX = glRenderer.m_transX;
			float m_transY = glRenderer.m_transY;
			
			if(distanceX > 5){
				if(isBorder(BORDER_LEFT, m_transX, rate)){
					if(distanceX > 70){
						if(!isDistan){
							isDistan = true;
						}
					}
				}else{
					glRenderer.m_transX+=0.04f;
				}
			}else if(distanceX < -5){
				if(isBorder(BORDER_RIGHT, m_transX, rate)){
					if(distanceX < -70){
						if(!isDistan){
							isDistan = true;
						}
					}
				}else{
					glRenderer.m_transX-=0.04f;
				}
			}
			
			if(distanceY > 5){
				if(isBorder(BORDER_DOWN, m_transY, rate)){
					if(distanceY > 70){
						if(!isDistan){
							isDistan = true;
						}
					}
				}else{
					glRenderer.m_transY+=0.04f;
				}
			}else if(distanceY < -5){
				if(isBorder(BORDER_UP, m_transY, rate)){
					if(distanceY < -70){
						if(!isDistan){
							isDistan = true;
						}
					}
				}else{
					glRenderer.m_transY-=0.04f;
				}
			}
			return true;
		}
		
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2,float velocityX, float velocityY) {

			return true;
		}
		
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			// Double taps less than 1000 ms after the last accepted one are swallowed, so two zoom
			// threads do not start together.
			long curTime = System.currentTimeMillis();
			if(curTime - lastDoubleTime < 1000){
				return true;
			}else{
				lastDoubleTime = curTime;
			}
			float rate = glRenderer.m_rate;
			// Below full zoom, a double tap raises the rate by up to 25, capped at 60. At exactly
			// 60 it steps back to 0 and recenters. The steps run on their own thread, 20 ms apart,
			// and each one is drawn.
			new Thread(() -> {
			if(rate != 60){
				// Example: from rate 50 the target is 75, capped to 60, so the loop adds 1 ten
				// times over about 200 ms.
				float fDistance = rate + 25;
				if(fDistance >= 60){
					fDistance = 60;
				}
				for(float i = rate;i < fDistance;i++){
					glRenderer.m_rate+=1;
					requestRender();
					try {
						Thread.sleep(20);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
				}
			}else{
				for(float i = rate;i > 0;i--){
					glRenderer.m_rate-=1;

					float m_transX = glRenderer.m_transX;
					float m_transY = glRenderer.m_transY;
					
					// Each zoom-out step also moves the pan 0.04 toward zero on both axes.
					if(m_transY != 0){
						if(m_transY < 0){
							glRenderer.m_transY+=0.04f;
						}else if(m_transY > 0){
							glRenderer.m_transY-=0.04f;
						}
						
					}
					if(m_transX != 0){
						if(m_transX < 0){
							glRenderer.m_transX+=0.04f;
						}else if(m_transX > 0){
							glRenderer.m_transX-=0.04f;
						}
					}
					requestRender();
					try {
						Thread.sleep(20);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
				}
				// The 0.04 steps need not land exactly on zero, so the pan is forced to 0 and
				// drawn once more.
				glRenderer.m_transX = 0;
				glRenderer.m_transY = 0;
				requestRender();
			}
			}).start();

			return super.onDoubleTap(e);
		}
		
	};

	/**
	 * A pan is at an edge once its value times 80 reaches the rate, positive for down and left and
	 * negative for up and right. At rate 0 with pan 0, 0 >= 0 and 0 <= -0 both hold, so panning is
	 * blocked when not zoomed; at rate 60 the pan can reach 0.75.
	 */
	private static boolean isBorder(int type,float sign,float rate){
		boolean iSbORDER = false;
		
		sign = sign * 80;
		
		switch(type){
		case BORDER_DOWN:
			if(sign >= rate){
				iSbORDER = true;
			}

			break;
		case BORDER_LEFT:
			if(sign >= rate){
				iSbORDER = true;
			}
			break;
		case BORDER_RIGHT:
			if(sign <= -rate){
				iSbORDER = true;
			}
			break;
		case BORDER_UP:
			if(sign <= -rate){
				iSbORDER = true;
			}

			break;
		}
		return iSbORDER;
	}
	
	/**
	 * Expects y, u and v to have been sized by operateYUVData for the current frame size: Y is
	 * copied from offset 0, U from planeSize and V from yuPlaneSize.
	 */
	private final void renderData(byte[] yuvData){
        System.arraycopy(yuvData, 0, y, 0, planeSize);
        System.arraycopy(yuvData, planeSize,u, 0, uvPlaneSize);
        System.arraycopy(yuvData, yuPlaneSize, v, 0, uvPlaneSize);
        glRenderer.updateYuv(y,u,v);
	}

	/**
	 * 清空画面<br>
	 * params[0]：是否仅仅清屏，为true仅仅清屏，为false初始化相关数据再清屏
	 */
	public void clearDraw(boolean...params){
		// With channel -1 and no DID, later frames fail the match checks in the update callbacks
		// until both are set again.
		this.mchannel = -1;
		this.setDID(null);
		m_yuvDatas = null;
		m_width = 0;
		m_height = 0;
		this.bIsDisplayFinished = true;
		boolean isOnlyClear = false;
		// Called with no argument, isOnlyClear stays false.
		if(params != null && params.length > 0){
			isOnlyClear = params[0];
		}
        glRenderer.clearRenderer(isOnlyClear);
	}
	
	public void setClip(String format){
        glRenderer.setClip(format);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// Returning false leaves the event unconsumed while touch is disabled.
		if(!mTouchAble){
			return false;
		}

		// Pinch zoom runs first on every event, whatever mode the rest of the handling takes.
		onZoom(event);
		if(support_zoom){
			if(!super.onTouchEvent(event)){
				if(mGestureDetector!=null){
					mGestureDetector.setOnZoomInListener(zoomInListener);
					mGestureDetector.onTouchEvent(event);
				}
			}
		}else{
			if(mGestureDetector!=null){
				mGestureDetector.setOnZoomInListener(zoomInListener);
				mGestureDetector.onTouchEvent(event);
			}
		}

		// Every event is consumed while touch is enabled, so the gesture stream keeps arriving
		// here.
		return true;
	}
	

	/**
	 * Switches the base class into ZOOM mode and hands it the event directly, bypassing this
	 * class's onTouchEvent.
	 */
	private GestureDetector.OnZoomInListener zoomInListener = new GestureDetector.OnZoomInListener() {
		@Override
		public void onZoom(MotionEvent event) {
			if(support_zoom ){
				mode = MODE.ZOOM;
				touchSuper(event);
			}
		}
		
	};

	/**
	 * Steps below 1 become 1. Zooming in caps the rate at 60; zooming out floors it at 0, then
	 * moves each pan axis one 0.04 step back toward rate / 80. Example: rate 30, step 10, m_transX
	 * 0.3 gives rate 20, then 0.3 * 80 = 24 > 20, so m_transX becomes 0.26. The new rate is
	 * returned after the listener is told.
	 */
	public float zoomWithoutMotionEvent(boolean bEnlarge,int step){

		if(step < 1) {
			step = 1;
		}
		if(bEnlarge){
			glRenderer.m_rate += step;
			if(glRenderer.m_rate >= 60){
				glRenderer.m_rate = 60;
			}
		}else{
			glRenderer.m_rate-= step;
			if(glRenderer.m_rate <= 0){
				glRenderer.m_rate = 0;
			}

			float m_transX = glRenderer.m_transX;
			float m_transY = glRenderer.m_transY;
			
			float rate = glRenderer.m_rate;

			if(m_transX * 80 > rate){
				glRenderer.m_transX-=0.04f;
			}else if(m_transX * 80 < -rate){
				glRenderer.m_transX+=0.04f;
			}
			
			if(m_transY * 80 > rate){
				glRenderer.m_transY-=0.04f;
			}else if(m_transY * 80 < -rate){
				glRenderer.m_transY+=0.04f;
			}
		}
		
		if(this.zoomChangedListener != null){
			this.zoomChangedListener.onZoomChanged();
		}
		this.isDistan = false;
		
		return glRenderer.m_rate;
	}

    /**
     * 两点放大缩小
     *
     */
	private void onZoom(MotionEvent e){
		// On a two-finger move, spacing that grows by more than 10 px since the last event adds 1
		// to the rate, and spacing that shrinks by more than 10 px subtracts 1 and pulls the pan
		// inward.
		if(!support_zoom_temp ) {
			return;
		}
		int nCnt = e.getPointerCount();
		int action = e.getAction();
		float mNowDistance = 0;
        if(nCnt == 2) {
            if(action == MotionEvent.ACTION_MOVE){

                // Coordinates are cut to int before the difference is taken.
                int x = Math.abs((int) e.getX(0) - (int) e.getX(1));
                int y = Math.abs((int) e.getY(0) - (int) e.getY(1));
                mNowDistance = (float) Math.sqrt(x * x + y * y);

                float rate = mNowDistance - mPreviousDistance;
                if(rate > 10){
                    glRenderer.m_rate+=1;
                    if(glRenderer.m_rate >= 60){
                        glRenderer.m_rate = 60;
                    }
                }else if(rate < -10){
                    // The bound checks below compare against the rate as it was before this
                    // decrement.
                    rate = glRenderer.m_rate;
                    glRenderer.m_rate-=1;
                    if(rate <= 0){
                        glRenderer.m_rate = 0;
                    }

                    float m_transX = glRenderer.m_transX;
                    float m_transY = glRenderer.m_transY;

                    if(m_transX * 80 > rate){
                        glRenderer.m_transX-=0.04f;
                    }else if(m_transX * 80 < -rate){
                        glRenderer.m_transX+=0.04f;
                    }

                    if(m_transY * 80 > rate){
                        glRenderer.m_transY-=0.04f;
                    }else if(m_transY * 80 < -rate){
                        glRenderer.m_transY+=0.04f;
                    }
                }
                if(this.zoomChangedListener != null){
                    this.zoomChangedListener.onZoomChanged();
                }
            }
            mPreviousDistance = mNowDistance;
        }
        if(action == MotionEvent.ACTION_UP) {
            this.isDistan = false;
        }
    }
	
	public OnZoomChangedListener zoomChangedListener;
	
	public void touchSuper(MotionEvent event){
		 super.onTouchEvent(event);
	}
	
	public interface OnZoomChangedListener{
		 void onZoomChanged();
	}

	@Override
	public void updateMoreVFrame(String DID, int channel, Bitmap bmp) {
		// Bitmap frames are ignored until a DID and a non-negative channel are set; the DID match
		// here ignores case, while the YUV path uses equals.
		if(this.DID == null || !(this.mchannel >= 0)){
			return;
		}
		if (this.DID.equalsIgnoreCase(DID)) {
			if(channel == this.mchannel || mFakerChannel == channel ){
				operateBmpData(bmp);
			}
		}
	}

	@Override
	public void updateMoreYUVFrame(String DID, int channel, byte[] yuvDatas, int nwidth , int nheight, int codeRate, String phoneNumber ) {
        if((channel == this.mchannel || mFakerChannel == channel) && DID.equals(this.DID)){
        	// Null data or a negative size is logged and dropped; zero width or height still
        	// passes.
        	if(yuvDatas != null && nwidth >= 0 && nheight >= 0){
        		operateYUVData(yuvDatas, nwidth, nheight);
                if(codeRate != 0){
                    this.codeRate = codeRate;
                }
                NotDataTime = 0;
            }else{
            	LogUtil.error("updateMoreYUVFrame", "Monitor 接收到错误的数据的数据: "+phoneNumber+" width="+nwidth+" height="+nheight);
            }
        }else{
        	LogUtil.info("updateMoreYUVFrame", "Monitor 接收到其他通道的数据: "+phoneNumber+"  channel="+this.mchannel+" DID:"+this.DID);
        }
    }
	
	@Override
	public void updateAVInfo(String did, int channel,
			int codeInfo, int errCode, String strInfo) {
	}

	@Override
	public void updateMoreDataAVInfo(String did, int channel, byte[] datas,
			int nAVDataSize, int iAVflag, int bmpWidth, int bmpHeight,
			int fps, int codec_id) {
		
	}

	@Override
	public void updateMoreDataAVInfoDate(String DID, int mchannel,
			int in_iMsec, byte cPositionId) {
		
	}
	
	
	/**
	 * 解析bmp,并判断是否需要更新画面的宽高<br>
	 * @param bitmap
	 */
	public void operateBmpData(Bitmap bitmap) {
		if(bitmap == null){
			return;
		}
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
        // The renderer is re-initialised only when the size changes or after a clear, not on every
        // frame.
        if (this.bIsDisplayFinished || this.m_width != width || this.m_height != height) {
        	this.m_width = width;
            this.m_height = height;
            this.bIsDisplayFinished = false;
            glRenderer.init(1, width, height);
        }
		try {
			glRenderer.updateBmp(bitmap);
			// Requests a garbage collection after each bitmap is handed to the renderer.
			System.gc();
		}catch( Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	private void operateYUVData(byte[] yuvDatas, int width, int height) {

        // A size change or clear rebuilds the plane sizes and reallocates the y, u and v buffers
        // before copying.
        if (this.bIsDisplayFinished || this.m_width != width || this.m_height != height) {
        	this.m_width = width;
            this.m_height = height;
            this.bIsDisplayFinished = false;

            //YUV存储类型
            glRenderer.init(2, width, height);

            planeSize = width * height;
            uvPlaneSize = planeSize / 4;
            yuvSize = width * height * 3 / 2;
            yuPlaneSize = planeSize + uvPlaneSize;

            y = new byte[planeSize];
            u = new byte[uvPlaneSize];
            v = new byte[uvPlaneSize];
        }
		// Stored even when the length check below rejects the frame.
		m_yuvDatas = yuvDatas;
		// Frames shorter than width * height * 3 / 2 are logged and not drawn, so renderData never
		// reads past the array.
		if(yuvDatas.length < yuvSize){
			Log.e("updateMoreYUVFrame", "Wrong arrays size: "+yuvDatas.length+"  yuvSize: "+yuvSize);
			return;
		}

        renderData(yuvDatas);
	}

	/**
	 * Converts a YUV frame to RGB565 through the native converter, two bytes per pixel. For the
	 * listed sizes the width is doubled, so 960x1080 becomes 1920x1080. Null or empty input
	 * returns null, and on an exception the result is whatever bitmap was built so far, possibly
	 * null.
	 */
	public static Bitmap convertBitmap(byte[] iYuvData, int iWidth, int iHeight) {
		Bitmap bitmap = null;
		if(iYuvData ==null || iYuvData.length == 0){
			return null;
		}
        try {    	
			 byte[] out_bmp565 = new byte[iWidth * iHeight * 2];	
		     FfmpegIF.changeYUV2RGB565(iYuvData,out_bmp565,iWidth,iHeight);
			
			bitmap = Bitmap.createBitmap (iWidth, iHeight, Bitmap.Config.RGB_565);
			ByteBuffer bmp565Buf = ByteBuffer.wrap(out_bmp565);
			bitmap.copyPixelsFromBuffer(bmp565Buf);
			if((960 == iWidth && 1080 == iHeight)||(944 == iWidth && 1080 == iHeight)||
				(1024 == iWidth && 1536 == iHeight)||(1280 == iWidth && 1440 == iHeight)||
				(1296 == iWidth && 1944 == iHeight)||(1280 == iWidth && 1944 == iHeight)||
			   (1920 == iWidth && 2160 == iHeight)){
				 bitmap = Bitmap.createScaledBitmap(bitmap, iWidth * 2, iHeight, true);
			}
        } catch (Exception e) {
        	Log.e("BaseMonitor", e.getMessage(), e);
        }
        return bitmap;
    }

	/**
	 * Disables zoom and resets rate and pan; no render is requested here, so the picture updates
	 * with the next frame.
	 */
	public void setZoomOut(){
		support_zoom = false;
		glRenderer.m_rate=0;
		glRenderer.m_transX=0;
		glRenderer.m_transY=0;
	}
	
    /**
     * Checked first in onTouchEvent; false makes the view ignore all touches.
     */
    private boolean mTouchAble = true;
    public void setTouchAble(boolean touchAble){
    	mTouchAble = touchAble;
    }
    
    public boolean isTouchAble(){
    	return mTouchAble;
    }
    
    public void setZoomChangedListener(OnZoomChangedListener zoomChangedListener){
    	this.zoomChangedListener = zoomChangedListener;
    }


	/**
	 * 虚拟通道：该通道的数据也会显示在此画面上
	 */
	private int mFakerChannel = -1;

	public int getFakerChannel() {
		return mFakerChannel;
	}

	public void setFakerChannel(int mFakerChannel) {
		this.mFakerChannel = mFakerChannel;
	}
}
