/*
 * Stand-in for the phone's Mascot Capsule v3 3D library (com.mascotcapsule.micro3d.v3).
 * A plain stand-in written from the game's calls: drawing calls draw nothing, only the
 * fixed-point math the game reads is real.
 */
package com.mascotcapsule.micro3d.v3;

public class Vector3D
{
  public int x, y, z;

  public Vector3D()
  {
  }

  public Vector3D(int x, int y, int z)
  {
    set(x, y, z);
  }

  public final void set(int x, int y, int z)
  {
    this.x = x;
    this.y = y;
    this.z = z;
  }
}
