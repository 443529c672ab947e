/*
 * Thin wrappers over android.opengl.Matrix for 4x4 float matrices stored at an offset in an array.
 * Only multiply adds a step of its own: it copies the product so that the output may alias an
 * input.
 */
package com.welteren.gcd10000.core.device.custom.yuv;

import android.opengl.Matrix;

/** The 4x4 matrix steps of ShaderProgram, on android.opengl.Matrix. */
public class MatrixUtils {

    public static void setIdentity(float[] m, int offset) {
        Matrix.setIdentityM(m, offset);
    }

    public static void translate(float[] m, int offset, float x, float y, float z) {
        Matrix.translateM(m, offset, x, y, z);
    }

    public static void perspective(float[] m, int offset, float fovy, float aspect, float zNear, float zFar) {
        // fovy is in degrees, as perspectiveM expects, and the matrix at offset is overwritten
        // rather than combined.
        Matrix.perspectiveM(m, offset, fovy, aspect, zNear, zFar);
    }

    public static void setLookAt(float[] m, int offset, float eyeX, float eyeY, float eyeZ,
                                 float centerX, float centerY, float centerZ, float upX, float upY, float upZ) {
        Matrix.setLookAtM(m, offset, eyeX, eyeY, eyeZ, centerX, centerY, centerZ, upX, upY, upZ);
    }

    /** out = lhs x rhs; out may be one of the inputs. */
    public static void multiply(float[] out, float[] lhs, float[] rhs) {
        // Builds the product in a fresh array apart from both inputs, then copies it into out. All
        // three arrays are read or written from index 0.
        float[] result = new float[16];
        Matrix.multiplyMM(result, 0, lhs, 0, rhs, 0);
        System.arraycopy(result, 0, out, 0, 16);
    }
}
