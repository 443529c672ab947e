/*
 * Compiles and runs one GLES 2.0 shader pair that draws a textured quad, either sampling an RGB
 * bitmap texture or converting three single-channel Y, U and V textures to RGB in the fragment
 * shader. init must run on the GL thread with a current context: it links the program, looks up
 * attribute and uniform locations and generates textures, and setVertices must then fill the
 * vertex and texture-coordinate buffers before draw is called. Each draw clears the screen, picks
 * the full, left or right quad from clip, uploads the frame, rebuilds the MVP matrix from rate,
 * transX and transY only when matrixChanged is set, and draws a four-vertex triangle strip.
 */
package com.welteren.gcd10000.core.device.custom.yuv;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.welteren.gcd10000.core.util.ByteUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.microedition.khronos.opengles.GL10;

public class ShaderProgram {

    /**
     * Positions are multiplied by the MVP matrix; texture coordinates pass through unchanged to
     * the fragment shader as tc.
     */
    private static final String vertexShaderSource = "uniform mat4 uMVPMatrix;\n" +
            "attribute vec4 vPosition;\n" +
            "attribute vec2 a_texCoord;\n" +
            "varying vec2 tc;\n" +
            "void main() {\n" +
            "\t\tgl_Position = uMVPMatrix * vPosition;\n" +
            "\t\ttc = a_texCoord;\n" +
            "}\n";


    /**
     * Fragment shader: fragMode 1 samples an RGB bitmap texture,
     * fragMode 2 converts separate Y, U and V planes to RGB.
     */
    private static final String fragmentShaderSource =
            "precision mediump float;\n" +
                    "uniform   highp int       fragMode;\n" +
                    "uniform   highp sampler2D colorRGB;\n" +
                    "uniform sampler2D tex_y;\n" +
                    "uniform sampler2D tex_u;\n" +
                    "uniform sampler2D tex_v;\n" +
                    "varying vec2 tc;\n" +
                    "void main() {\n" +
                    "\t \thighp vec4 pixelColor;\n" +
                    "  \tif(fragMode == 1){ //CGImageRef->RGB565\n" +
                    "        pixelColor = texture2D(colorRGB, tc);\n" +
                    "    \t} else if(fragMode == 2){//Y-U-V\n" +
                    "\t\t\tvec4 c = vec4((texture2D(tex_y, tc).r - 16./255.) * 1.164);\n" +
                    "\t\t\tvec4 U = vec4(texture2D(tex_u, tc).r - 128./255.);\n" +
                    "\t\t\tvec4 V = vec4(texture2D(tex_v, tc).r - 128./255.);\n" +
                    "\t\t\tc += V * vec4(1.596, -0.813, 0, 0);\n" +
                    "\t\t\tc += U * vec4(0, -0.392, 2.017, 0);\n" +
                    "\t\t\tc.a = 1.0;\n" +
                    "\t\t\tpixelColor = c;\n" +
                    "\t\t}\n" +
                    "\t\tgl_FragColor = pixelColor;\n" +
                    "}\n";


    /**
     * Two floats (x, y) per vertex in triangle-strip order: bottom-left, bottom-right, top-left,
     * top-right.
     */
    static float[] fullQuadVertices = new float[]{
            -1, -1, 1, -1, -1, 1, 1, 1
    };

    /**
     * Same order as the full quad but with the right edge at x = 2.3, so the texture is spread
     * across a wider quad; the left quad mirrors this with its left edge at -2.3.
     */
    static float[] rightQuadVertices = new float[]{
            -1, -1, 2.3f, -1, -1, 1, 2.3f, 1
    };

    static float[] leftQuadVertices = new float[]{
            -2.3f, -1, 1, -1, -2.3f, 1, 1, 1
    };


    /**
     * t is 1 at the bottom vertices and 0 at the top, so the first uploaded row, the top of a
     * bitmap, lands at the top of the quad.
     */
    private static float[] texCoords = new float[]{
            0.0f, 1.0f, 1.0f, 1.0f,
            0.0f, 0.0f, 1.0f, 0.0f
    };

    /**
     * Direct, native-order buffers, as glVertexAttribPointer needs for client-side arrays.
     */
    private ByteBuffer vertexBuf;
    private ByteBuffer rightVertexBuf;
    private ByteBuffer leftVertexBuf;

    private ByteBuffer texCoordBuf;

    /**
     * Stays 0 until createProgram links successfully; draw returns early while it is 0.
     */
    private int program;

    private int positionHandle = -1;
    private int texCoordHandle = -1;
    private int mvpMatrixHandle = -1;

    private int fragModeHandle = -1;
    private int colorRGBHandle = -1;
    private int texYHandle = -1;
    private int texUHandle = -1;
    private int texVHandle = -1;
    /**
     * Texture names; -1 means not yet generated, and createTextures fills only those.
     */
    private int texY = -1;
    private int texU = -1;
    private int texV = -1;

    private int bmpTexture=-1;
    private boolean initialized = false;
    /**
     * Half the frame size with integer division, set in draw on a size change: 640 x 480 gives 320
     * x 240, and an odd width of 641 gives 320.
     */
    private int chromaWidth;
    private int chromaHeight;

    public float rate = 0;
    private float aspectRatio;
    /**
     * -1 so the first YUV draw always counts as a size change and sets the matrix flag.
     */
    private int lastWidth = -1;
    private int lastHeight = -1;
    /**
     * Set by the renderer's change or by a frame size change; draw clears it after rebuilding the
     * matrix.
     */
    public boolean matrixChanged = false;

    /**
     * "right" and "left" select the widened quads, any other value the full quad; lastClip is the
     * value used on the last frame whose matrix did not change.
     */
    public String clip = "";
    private String lastClip = "";


    public ShaderProgram(int position) {
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void init() {
        // Reuses an existing program when one is already linked.
        if (program <= 0)
            program = createProgram(vertexShaderSource, fragmentShaderSource);

        // A missing location is only logged; the handle stays -1, and GL ignores uniform calls
        // made with location -1.
        this.positionHandle = GLES20.glGetAttribLocation(this.program, "vPosition");
        if (this.positionHandle == -1)
            ByteUtils.log("Could not get attribute location for vPosition");

        this.texCoordHandle = GLES20.glGetAttribLocation(this.program, "a_texCoord");
        if (this.texCoordHandle == -1)
            ByteUtils.log("Could not get attribute location for a_texCoord");

        this.mvpMatrixHandle = GLES20.glGetUniformLocation(this.program, "uMVPMatrix");
        if (this.mvpMatrixHandle == -1)
            ByteUtils.log("Could not get attrib location for uMVPMatrix");

        this.fragModeHandle = GLES20.glGetUniformLocation(this.program, "fragMode");
        if (this.fragModeHandle == -1)
            ByteUtils.log("Could not get uniform location for m_fragModeHandle");

        this.colorRGBHandle = GLES20.glGetUniformLocation(this.program, "colorRGB");
        if (this.colorRGBHandle == -1)
            ByteUtils.log("Could not get uniform location for m_colorRGBHandle");

        this.texYHandle = GLES20.glGetUniformLocation(this.program, "tex_y");
        if (this.texYHandle == -1)
            ByteUtils.log("Could not get uniform location for tex_y");

        this.texUHandle = GLES20.glGetUniformLocation(this.program, "tex_u");
        if (this.texUHandle == -1)
            ByteUtils.log("Could not get uniform location for tex_u");

        this.texVHandle = GLES20.glGetUniformLocation(this.program, "tex_v");
        if (this.texVHandle == -1)
            ByteUtils.log("Could not get uniform location for tex_v");

        this.initialized = true;
        createTextures();

    }

    /**
     * Generates a name for each of the four slots (bitmap, Y, U, V) that is still negative and
     * leaves the others unchanged.
     */
    public void createTextures() {
        if (this.bmpTexture < 0) {
            if (this.bmpTexture >= 0)
                GLES20.glDeleteTextures(1, new int[]{this.bmpTexture}, 0);
            int[] textureIDs = new int[1];
            GLES20.glGenTextures(1, textureIDs, 0);
            this.bmpTexture = textureIDs[0];
        }

        if (this.texY < 0) {
            if (this.texY >= 0)
                GLES20.glDeleteTextures(1, new int[]{this.texY}, 0);
            int[] textureIDs = new int[1];
            GLES20.glGenTextures(1, textureIDs, 0);
            this.texY = textureIDs[0];
        }

        if (this.texU < 0) {
            if (this.texU >= 0)
                GLES20.glDeleteTextures(1, new int[]{this.texU}, 0);
            int[] textureIDs = new int[1];
            GLES20.glGenTextures(1, textureIDs, 0);
            this.texU = textureIDs[0];
        }

        if (this.texV < 0) {
            if (this.texV >= 0)
                GLES20.glDeleteTextures(1, new int[]{this.texV}, 0);
            int[] textureIDs = new int[1];
            GLES20.glGenTextures(1, textureIDs, 0);
            this.texV = textureIDs[0];
        }

    }

    public void loadBitmapTexture(int bmpTexture, Bitmap bitmap) {
        // A null or recycled bitmap leaves the texture as it was.
        if (bitmap == null || bitmap.isRecycled()) return;
        GLES20.glDisable(GL10.GL_TEXTURE_2D);
        // Unit 0, which draw binds the colorRGB sampler to.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, bmpTexture);
        GLES20.glTexParameteri(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        GLES20.glTexParameteri(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        GLES20.glTexParameteri(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        // Uploads level 0 using the bitmap's own size and pixel format.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
    }

    /**
     * TEXTUREUINDEX is a texture unit constant such as GL_TEXTURE1. The buffer must hold at least
     * width * height bytes from its position, one byte per texel.
     */
    public void loadYuvPlane(int TEXTUREUINDEX, int yuvTextureIndex, Buffer buffer, int width, int height) {
        GLES20.glDisable(GL10.GL_TEXTURE_2D);
        GLES20.glActiveTexture(TEXTUREUINDEX);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, yuvTextureIndex);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, width, height, 0,
                GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, buffer);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    }


    /**
     * The YUV path is chosen by buffer being non-null, not by FragMode, which is only passed to
     * the shader's fragMode uniform.
     */
    public void draw(int FragMode, Bitmap bmp, Buffer[] buffer, int width, int height) {

        if (this.program <= 0) return;
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        GLES20.glUseProgram(this.program);

        // With no matrix change the current clip is used and remembered; on a frame that rebuilds
        // the matrix, the quad of lastClip is kept. setClip zeroes the zoom, so after a zoom a new
        // clip takes effect one frame later.
        if (!matrixChanged) {
            if ("right".equals(clip)) {
                GLES20.glVertexAttribPointer(this.positionHandle, 2, GLES20.GL_FLOAT, false,
                        8, this.rightVertexBuf);
            } else if ("left".equals(clip)) {
                GLES20.glVertexAttribPointer(this.positionHandle, 2, GLES20.GL_FLOAT, false,
                        8, this.leftVertexBuf);
            } else {
                GLES20.glVertexAttribPointer(this.positionHandle, 2, GLES20.GL_FLOAT, false,
                        8, this.vertexBuf);
            }
            lastClip = clip;
        } else {
            if ("right".equals(lastClip)) {
                GLES20.glVertexAttribPointer(this.positionHandle, 2, GLES20.GL_FLOAT, false,
                        8, this.rightVertexBuf);
            } else if ("left".equals(lastClip)) {
                GLES20.glVertexAttribPointer(this.positionHandle, 2, GLES20.GL_FLOAT, false,
                        8, this.leftVertexBuf);
            } else {
                GLES20.glVertexAttribPointer(this.positionHandle, 2, GLES20.GL_FLOAT, false,
                        8, this.vertexBuf);
            }
        }

        GLES20.glEnableVertexAttribArray(this.positionHandle);

        GLES20.glVertexAttribPointer(this.texCoordHandle, 2, GLES20.GL_FLOAT, false,
                8, this.texCoordBuf);
        GLES20.glEnableVertexAttribArray(this.texCoordHandle);

        if (buffer != null) {
            // all plane textures are 0: recreate them
            if (texY == 0 && texU == 0 && texV == 0) {
                texV = -1;
                texU = -1;
                texY = -1;
                createTextures();
            }

            if (lastWidth != width || lastHeight != height) {
                lastWidth = width;
                lastHeight = height;
                chromaWidth = width / 2;
                chromaHeight = height / 2;
                // Landscape frames end with an aspect ratio of 1; others use height / width as a
                // float, so 480 x 640 gives 1.333.
                if (width > height) {
                    aspectRatio = (float) height > 0 ? width / height : 0;
                    aspectRatio=1;
                } else {
                    aspectRatio = width > 0 ? (float) height / width : 0;
                }
                matrixChanged = true;
            }
            // Y goes at full size to unit 0, U and V at chroma size to units 1 and 2; the three
            // uniforms below point the samplers at those units.
            loadYuvPlane(GLES20.GL_TEXTURE0, this.texY, buffer[0], width, height);
            loadYuvPlane(GLES20.GL_TEXTURE1, this.texU, buffer[1], chromaWidth, chromaHeight);
            loadYuvPlane(GLES20.GL_TEXTURE2, this.texV, buffer[2], chromaWidth, chromaHeight);
            GLES20.glUniform1i(texYHandle, 0);
            GLES20.glUniform1i(texUHandle, 1);
            GLES20.glUniform1i(texVHandle, 2);
        } else if (FragMode == 1){
            if(bmp != null){
                loadBitmapTexture(this.bmpTexture, bmp);
                GLES20.glUniform1i(this.colorRGBHandle, 0);
            }
        }
        GLES20.glUniform1i(this.fragModeHandle, FragMode);

        // The translation uses -transX and transY; the field of view is 90 - rate degrees, so rate
        // 30 gives 60 degrees, a narrower view that enlarges the quad. The view is combined with
        // the translation first, then the projection with that result.
        if (matrixChanged) {
            MatrixUtils.setIdentity(this.translateMatrix, 0);
            MatrixUtils.translate(this.translateMatrix, 0, -transX, transY, 0f);

            MatrixUtils.perspective(this.projectionMatrix, 0, 90.0f - rate, this.aspectRatio, 0.001f, 1000f);

            MatrixUtils.setLookAt(this.viewMatrix, 0, 0, 0, 1.0f, 0, 0, 0.0f, 0.0f, 1.0f, 0.0f);

            MatrixUtils.multiply(this.mvpMatrix, this.viewMatrix, this.translateMatrix);
            MatrixUtils.multiply(this.mvpMatrix, this.projectionMatrix, this.mvpMatrix);
            android.util.Log.e("test_monitor", "mMVPMatrix is change");
            matrixChanged = false;
        }
        // Uploaded on every draw; between rebuilds the stored matrix is reused.
        GLES20.glUniformMatrix4fv(this.mvpMatrixHandle, 1, false, this.mvpMatrix, 0);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        // Blocks until GL has executed all issued commands.
        GLES20.glFinish();
        GLES20.glDisableVertexAttribArray(this.positionHandle);
        GLES20.glDisableVertexAttribArray(this.texCoordHandle);
    }

    /**
     * Needs the GL context to be current on the calling thread.
     */
    public void clear() {
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
    }

    /**
     * 16-float scratch matrices kept between frames, so an unchanged transform needs no rebuild.
     */
    float[] mvpMatrix = new float[16];
    float[] translateMatrix = new float[16];
    float[] viewMatrix = new float[16];
    float[] projectionMatrix = new float[16];
    public float transX = 0f;
    public float transY = 0f;

    /**
     * Returns 0 and logs the link log when linking fails; a shader that failed to compile is
     * handle 0, which makes the link fail.
     */
    public int createProgram(String vertexSource, String fragmentSource) {
        int vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        int pixelShader = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);

        int program = GLES20.glCreateProgram();
        if (program != 0) {
            GLES20.glAttachShader(program, vertexShader);
            GLES20.glAttachShader(program, pixelShader);
            GLES20.glLinkProgram(program);
            int[] linkStatus = new int[1];
            GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
            if (linkStatus[0] != GLES20.GL_TRUE) {
                ByteUtils.log("Could not link program: ");
                ByteUtils.log(GLES20.glGetProgramInfoLog(program));
                GLES20.glDeleteProgram(program);
                program = 0;
            }
        }
        return program;
    }

    /**
     * Returns 0 after logging the compile log on failure, or when GL could not create the shader.
     */
    private int compileShader(int shaderType, String source) {
        int shader = GLES20.glCreateShader(shaderType);
        if (shader != 0) {
            GLES20.glShaderSource(shader, source);
            GLES20.glCompileShader(shader);
            int[] compiled = new int[1];
            GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
            if (compiled[0] == 0) {
                ByteUtils.log("Could not compile shader " + shaderType);
                ByteUtils.log(GLES20.glGetShaderInfoLog(shader));
                GLES20.glDeleteShader(shader);
                shader = 0;
            }
        }
        return shader;
    }

    /**
     * The right and left buffers are sized from vertices.length, so vertices must hold the same 8
     * floats as the quads. vertexBuf is rebuilt on each call, while the left, right and
     * texture-coordinate buffers are built only on the first.
     */
    void setVertices(float[] vertices) {
        vertexBuf = ByteBuffer.allocateDirect(vertices.length * 4);    // (# of coordinate values * 4 bytes per float)
        vertexBuf.order(ByteOrder.nativeOrder());
        // The float view writes through to the bytes without moving vertexBuf's own position,
        // which stays 0.
        vertexBuf.asFloatBuffer().put(vertices);
        vertexBuf.position(0);

        if (rightVertexBuf == null) {
            rightVertexBuf = ByteBuffer.allocateDirect(vertices.length * 4);    // (# of coordinate values * 4 bytes per float)
            rightVertexBuf.order(ByteOrder.nativeOrder());
            rightVertexBuf.asFloatBuffer().put(rightQuadVertices);
            rightVertexBuf.position(0);
        }


        if (leftVertexBuf == null) {
            leftVertexBuf = ByteBuffer.allocateDirect(vertices.length * 4);    // (# of coordinate values * 4 bytes per float)
            leftVertexBuf.order(ByteOrder.nativeOrder());
            leftVertexBuf.asFloatBuffer().put(leftQuadVertices);
            leftVertexBuf.position(0);
        }

        if (texCoordBuf == null) {
            texCoordBuf = ByteBuffer.allocateDirect(texCoords.length * 4);
            texCoordBuf.order(ByteOrder.nativeOrder());
            texCoordBuf.asFloatBuffer().put(texCoords);
            texCoordBuf.position(0);
        }
    }
}
