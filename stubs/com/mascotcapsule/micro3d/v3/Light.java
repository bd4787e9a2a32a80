/*
 * Stand-in for the phone's Mascot Capsule v3 3D library (com.mascotcapsule.micro3d.v3).
 * A plain stand-in written from the game's calls: drawing calls draw nothing, only the
 * fixed-point math the game reads is real.
 */
package com.mascotcapsule.micro3d.v3;

public class Light
{
  public Light(Vector3D direction, int directional, int ambient)
  {
  }
}
