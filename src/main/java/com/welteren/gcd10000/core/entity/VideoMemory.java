/*
 * Preallocated decode target for one frame size. It holds an RGB565 byte array, a ByteBuffer that
 * shares storage with that array, and a Bitmap of the same size in RGB_565.
 */
package com.welteren.gcd10000.core.entity;

import android.graphics.Bitmap;
import android.util.Log;

import java.nio.ByteBuffer;

public class VideoMemory {

    public int[] out_4para = new int[4];
    public int positionId = 0;
    public boolean bIsFirstFrame = true;
    //解码后的数据
    public byte out_datas[];
    public int m_width;
    public int m_height;
    public int bmpSizeInBytes;//解码后数据的字节数
    public ByteBuffer bmp565Buffer;
    public Bitmap bmpLast;

    public VideoMemory(int width, int height) {
        // On any exception, such as dimensions that createBitmap rejects, the error is logged and
        // the fields not yet assigned stay null.
        try {
            this.m_width = width;
            this.m_height = height;
            
            // RGB565 takes 2 bytes per pixel; for example, 640 × 480 gives 614400 bytes.
            this.bmpSizeInBytes = width * height * 2;
            this.out_datas = new byte[bmpSizeInBytes];
            bmp565Buffer = ByteBuffer.wrap(out_datas);
            
            bmpLast = Bitmap.createBitmap(this.m_width, this.m_height, Bitmap.Config.RGB_565);
            
        } catch (Exception e) {
            Log.e("VideoMemory", e.toString(), e);
        }
    }
}
