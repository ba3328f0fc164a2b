/*
 * Stand-in for MascotCapsule micro3d v3 AffineTrans: a 3x4 fixed-point matrix (4096 is 1.0,
 * angles 4096 a full turn).
 */
package com.mascotcapsule.micro3d.v3;

/**
 * Fixed-point with 4096 as 1.0: multiply shifts each sum right by 12 (4096*4096>>12 gives 4096),
 * and rotations round Math.sin and Math.cos scaled by 4096, so angle 1024 gives 4096.
 */
public class AffineTrans {
    public int m00, m01, m02, m03;
    public int m10, m11, m12, m13;
    public int m20, m21, m22, m23;

    public AffineTrans() {
    }

    public AffineTrans(AffineTrans a) {
        set(a);
    }

    public final void setIdentity() {
        m00 = m11 = m22 = 4096;
        m01 = m02 = m03 = m10 = m12 = m13 = m20 = m21 = m23 = 0;
    }

    public final void set(AffineTrans a) {
        m00 = a.m00; m01 = a.m01; m02 = a.m02; m03 = a.m03;
        m10 = a.m10; m11 = a.m11; m12 = a.m12; m13 = a.m13;
        m20 = a.m20; m21 = a.m21; m22 = a.m22; m23 = a.m23;
    }

    /** this = this * a */
    public final void multiply(AffineTrans a) {
        int[] r = new int[12];
        int[][] m = {{m00, m01, m02, m03}, {m10, m11, m12, m13}, {m20, m21, m22, m23}};
        for (int i = 0; i < 3; i++) {
            r[i * 4] = (m[i][0] * a.m00 + m[i][1] * a.m10 + m[i][2] * a.m20) >> 12;
            r[i * 4 + 1] = (m[i][0] * a.m01 + m[i][1] * a.m11 + m[i][2] * a.m21) >> 12;
            r[i * 4 + 2] = (m[i][0] * a.m02 + m[i][1] * a.m12 + m[i][2] * a.m22) >> 12;
            r[i * 4 + 3] = ((m[i][0] * a.m03 + m[i][1] * a.m13 + m[i][2] * a.m23) >> 12) + m[i][3];
        }
        m00 = r[0]; m01 = r[1]; m02 = r[2]; m03 = r[3];
        m10 = r[4]; m11 = r[5]; m12 = r[6]; m13 = r[7];
        m20 = r[8]; m21 = r[9]; m22 = r[10]; m23 = r[11];
    }

    public final void rotationX(int angle) {
        int c = cos(angle), s = sin(angle);
        setIdentity();
        m11 = c; m12 = -s;
        m21 = s; m22 = c;
    }

    public final void rotationZ(int angle) {
        int c = cos(angle), s = sin(angle);
        setIdentity();
        m00 = c; m01 = -s;
        m10 = s; m11 = c;
    }

    private static int sin(int angle) {
        return (int) Math.round(Math.sin(angle * Math.PI / 2048) * 4096);
    }

    private static int cos(int angle) {
        return (int) Math.round(Math.cos(angle * Math.PI / 2048) * 4096);
    }
}
