/*
 * Stand-in for the phone's Mascot Capsule v3 3D library (com.mascotcapsule.micro3d.v3).
 * A plain stand-in written from the game's calls: drawing calls draw nothing, only the
 * fixed-point math the game reads is real.
 */
package com.mascotcapsule.micro3d.v3;

/**
 * 3x4 matrix: the 3x3 part in 4096 = 1.0, the translation m03, m13, m23 raw.
 */
public class AffineTrans
{
  public int m00, m01, m02, m03;
  public int m10, m11, m12, m13;
  public int m20, m21, m22, m23;

  public AffineTrans()
  {
  }

  public final void setIdentity()
  {
    m00 = m11 = m22 = 4096;
    m01 = m02 = m03 = m10 = m12 = m13 = m20 = m21 = m23 = 0;
  }

  public final void set(AffineTrans a)
  {
    m00 = a.m00; m01 = a.m01; m02 = a.m02; m03 = a.m03;
    m10 = a.m10; m11 = a.m11; m12 = a.m12; m13 = a.m13;
    m20 = a.m20; m21 = a.m21; m22 = a.m22; m23 = a.m23;
  }

  /** this = this * a */
  public final void mul(AffineTrans a)
  {
    mul(this, a);
  }

  /** this = a * b; all operands are read before anything is written, so either may be this. */
  public final void mul(AffineTrans a, AffineTrans b)
  {
    int r00 = dot(a.m00, a.m01, a.m02, b.m00, b.m10, b.m20);
    int r01 = dot(a.m00, a.m01, a.m02, b.m01, b.m11, b.m21);
    int r02 = dot(a.m00, a.m01, a.m02, b.m02, b.m12, b.m22);
    int r03 = dot(a.m00, a.m01, a.m02, b.m03, b.m13, b.m23) + a.m03;
    int r10 = dot(a.m10, a.m11, a.m12, b.m00, b.m10, b.m20);
    int r11 = dot(a.m10, a.m11, a.m12, b.m01, b.m11, b.m21);
    int r12 = dot(a.m10, a.m11, a.m12, b.m02, b.m12, b.m22);
    int r13 = dot(a.m10, a.m11, a.m12, b.m03, b.m13, b.m23) + a.m13;
    int r20 = dot(a.m20, a.m21, a.m22, b.m00, b.m10, b.m20);
    int r21 = dot(a.m20, a.m21, a.m22, b.m01, b.m11, b.m21);
    int r22 = dot(a.m20, a.m21, a.m22, b.m02, b.m12, b.m22);
    int r23 = dot(a.m20, a.m21, a.m22, b.m03, b.m13, b.m23) + a.m23;
    m00 = r00; m01 = r01; m02 = r02; m03 = r03;
    m10 = r10; m11 = r11; m12 = r12; m13 = r13;
    m20 = r20; m21 = r21; m22 = r22; m23 = r23;
  }

  /** Sets the 3x3 part to a rotation about x; the translation is left alone. */
  public final void rotationX(int angle)
  {
    int c = Util3D.cos(angle), s = Util3D.sin(angle);
    m00 = 4096; m01 = 0; m02 = 0;
    m10 = 0;    m11 = c; m12 = -s;
    m20 = 0;    m21 = s; m22 = c;
  }

  /** Sets the 3x3 part to a rotation about z; the translation is left alone. */
  public final void rotationZ(int angle)
  {
    int c = Util3D.cos(angle), s = Util3D.sin(angle);
    m00 = c; m01 = -s; m02 = 0;
    m10 = s; m11 = c;  m12 = 0;
    m20 = 0; m21 = 0;  m22 = 4096;
  }

  /** Sets the 3x3 part to a rotation about a unit axis (4096 = 1.0); the translation is left alone. */
  public final void setRotation(Vector3D axis, int angle)
  {
    int c = Util3D.cos(angle), s = Util3D.sin(angle);
    long t = 4096 - c;
    int x = axis.x, y = axis.y, z = axis.z;
    m00 = c + part(t, x, x, 0); m01 = part(t, x, y, -s * z); m02 = part(t, x, z, s * y);
    m10 = part(t, y, x, s * z); m11 = c + part(t, y, y, 0); m12 = part(t, y, z, -s * x);
    m20 = part(t, z, x, -s * y); m21 = part(t, z, y, s * x); m22 = c + part(t, z, z, 0);
  }

  /** Returns a new vector: the 3x3 part times v, plus the translation. v is not changed. */
  public final Vector3D transform(Vector3D v)
  {
    return new Vector3D(dot(m00, m01, m02, v.x, v.y, v.z) + m03,
                        dot(m10, m11, m12, v.x, v.y, v.z) + m13,
                        dot(m20, m21, m22, v.x, v.y, v.z) + m23);
  }

  private static int dot(int a0, int a1, int a2, int b0, int b1, int b2)
  {
    return (int)(((long)a0 * b0 + (long)a1 * b1 + (long)a2 * b2 + 2048) >> 12);
  }

  /** (t*u*v + k*4096) / 2^24, rounded */
  private static int part(long t, int u, int v, int k)
  {
    return (int)((t * u * v + ((long)k << 12) + (1 << 23)) >> 24);
  }
}
